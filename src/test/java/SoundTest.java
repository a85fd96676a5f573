import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Sound follows the sound question: the title jingle, a menu move, a select and a back start their
 * tracks when it is on, and nothing plays when it is off. Needs an audio output: on machines without
 * one, the stand-in in stubs/ is on the test classpath.
 */
public class SoundTest {
    private static int track() throws Exception {
        return Phone.getInt("AudioMidlet", "currentTrack");
    }

    /** From the sound question: the title, then a move, a select and a back in the main menu. */
    private static int[] tracksWithSound(int answerRow) throws Throwable {
        Phone.select(answerRow);
        Phone.waitForState(4, 5000);
        // Half a second for the title jingle to start before its track is read.
        Thread.sleep(500);
        int title = track();
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 3000);
        Phone.press(Phone.DOWN);
        // Read straight after the press, with no wait, so the move's track must start at once.
        int move = track();
        Phone.select(6);
        Phone.waitForState(14, 3000);
        int select = track();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(5, 3000);
        // Read after returning to the main menu, so this is the back's track.
        return new int[] {title, move, select, track()};
    }

    @Test
    public void tracksPlayOnlyWhenSoundIsOn() throws Throwable {
        Phone.start();
        Phone.waitForState(0, 30000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(2, 5000);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.waitForState(1, 5000));
        // -1 means no track is playing.
        assertArrayEquals("sound off", new int[] {-1, -1, -1, -1}, tracksWithSound(83));

        // The restarted game keeps the saved setup and opens on the sound question (1), so the
        // other answer can be given.
        Phone.restart();
        Phone.waitForState(1, 30000);
        assertArrayEquals("sound on: jingle 10, then tracks 1, 0 and 2", new int[] {10, 1, 0, 2}, tracksWithSound(82));
    }
}
