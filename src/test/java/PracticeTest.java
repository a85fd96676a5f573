import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

/** Practice (83): free practice with the opponents and hints picked on 13, and the tutorial. */
public class PracticeTest {
    @Test
    public void practiceTakesItsSettingsAndTheTutorialPassesALesson() throws Throwable {
        Phone.toMainMenu();
        Phone.select(108);
        assertEquals("practice menu", 83, Phone.waitForState(83, 5000));

        // Free practice: 41 -> 42 -> 13, three opponents and hints on, as a user sets them.
        Phone.select(5);
        assertEquals(41, Phone.waitForState(41, 5000));
        assertEquals("free practice", 4, Phone.getInt("GameScreen", "gameType"));
        Phone.press(Phone.FIRE);
        assertEquals(42, Phone.waitForState(42, 5000));
        Phone.press(Phone.FIRE);
        assertEquals("kick-off options", 13, Phone.waitForState(13, 5000));
        // Row 51 (opponents) is the third row; RIGHT raises the count.
        for (int i = 0; i < 10 && Phone.getInt("GameScreen", "winType") != 2; i++) {
            Phone.press(Phone.DOWN);
        }
        // At most 12 presses. If 3 is never reached, the assertion below reports the value that
        // was reached.
        for (int i = 0; i < 12 && Phone.getInt("GameScreen", "settings", 22) != 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals("three opponents picked", 3, Phone.getInt("GameScreen", "settings", 22));
        assertEquals("hints on", 1, Phone.getInt("GameScreen", "settings", 20));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(63, Phone.waitForState(63, 30000));
        int alive = 0;
        Object[] units = (Object[]) Phone.get("GameState", "units");
        // Indices 11 to 21 are the opponent side's eleven units. The ones not picked stay in the
        // array but are dead, so exactly three must be alive.
        for (int i = 11; i < 22; i++) {
            // getDeclaredField finds only a field declared in the unit's own class, not an
            // inherited one.
            java.lang.reflect.Field dead = units[i].getClass().getDeclaredField("dead");
            dead.setAccessible(true);
            if (!dead.getBoolean(units[i])) {
                alive++;
            }
        }
        assertEquals("three opponents on the pitch", 3, alive);
        String hint = (String) Phone.get("GameState", "currentText");
        assertNotNull("a hint is shown", hint);
        // The hint's banner fills the screen's top rows, its text's height and 10 more; the most
        // rows of a few frames are taken, as a frame can be read while it is drawn.
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // One entry per row of a 240-pixel-high screen. getRGB with width 1 and scanlength 1 reads
        // column x = 0 from top to bottom.
        int[] column = new int[240];
        int rows = 0;
        for (int frame = 0; frame < 5; frame++) {
            Phone.idle(1);
            screen.getRGB(column, 0, 1, 0, 0, 1, 240);
            int y = 0;
            // The mask drops the alpha byte. The count stops at the first pixel that is not in the
            // banner colour.
            while (y < 240 && (column[y] & 0xffffff) == 0x113333) {
                y++;
            }
            rows = Math.max(rows, y);
        }
        // The target is null, so textHeight must be a static method of the screen object's class.
        Object textHeight = Phone.get("AudioMidlet", "screen").getClass().getMethod("textHeight", String.class).invoke(null, hint);
        // For example, a hint whose text is 30 pixels high gives a banner of 40 rows.
        assertEquals("the hint's banner", (Integer) textHeight + 10, rows);
        // Up to ten FIREs dismiss the hint until play resumes, which is mode 2.
        for (int i = 0; i < 10 && Phone.getInt("GameState", "currentMode") != 2; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals("practice plays on from the kick-off", 2, Phone.getInt("GameState", "currentMode"));
        // After two seconds of play, a running clock would have moved rangeR off 0.
        Thread.sleep(2000);
        assertEquals("practice has no match clock", 0, Phone.getInt("GameState", "rangeR"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("pause", 62, Phone.waitForState(62, 3000));
        Phone.select(67);
        assertEquals("quit?", 51, Phone.waitForState(51, 3000));
        Phone.select(12);
        assertEquals("main menu", 5, Phone.waitForState(5, 10000));

        // The tutorial from 83: the first lesson is the intro, the second is passed by steering
        // in five of the eight directions, the third by running with the ball.
        Phone.select(108);
        assertEquals(83, Phone.waitForState(83, 5000));
        Phone.select(109);
        assertEquals(13, Phone.waitForState(13, 5000));
        assertEquals("tutorial", 16, Phone.getInt("GameScreen", "gameType"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(63, Phone.waitForState(63, 30000));
        waitForStage(0);
        confirmLessonText();
        waitForStage(1);
        confirmLessonText();
        for (int i = 0; i < 10 && Phone.getInt("GameState", "currentMode") != 2; i++) {
            Phone.press(Phone.FIRE);
        }
        // The directions count only while the player is steered, so the user steers on until then.
        int[] directions = {Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, '3', '7'};
        // The lessons' tries are counted in the game's ticks (about 30 s and 2 min on a quiet machine).
        int start = Phone.getInt("GameScreen", "bonusIndex");
        // Three limits end the loop: the lesson changes, 480 ticks pass, or 2 minutes of wall time
        // pass. waitForStage then reports the stage that was reached.
        long end = System.currentTimeMillis() + 120000;
        for (int i = 0; Phone.getInt("GameState", "currentStage") == 1 && Phone.getInt("GameScreen", "bonusIndex") - start < 480
            && System.currentTimeMillis() < end; i++) {
            // i cycles through the six keys, each held 7 ticks, so more directions come round than
            // the five the lesson asks for.
            Phone.hold(directions[i % directions.length], 7);
        }
        waitForStage(2);
        assertEquals("lesson 2's text", Phone.get("GameScreen", "pendingText"),
            ((String[]) Phone.get("GameScreen", "menuTexts"))[419]);

        // Lesson 2 is passed by running with the ball: a direction tapped twice gives the burst,
        // the touches that follow count, three bursts end it. A run that takes the ball out of
        // play starts the lesson again, text first.
        start = Phone.getInt("GameScreen", "bonusIndex");
        end = System.currentTimeMillis() + 300000;
        // 1920 ticks is four times lesson 1's 480, about 2 minutes at the rate of 480 ticks to 30
        // s given above.
        for (int i = 0; Phone.getInt("GameState", "currentStage") == 2 && Phone.getInt("GameScreen", "bonusIndex") - start < 1920
            && System.currentTimeMillis() < end; i++) {
            // A non-zero awayScore means the lesson text is back after a restart. It has to be
            // confirmed before steering again.
            if (Phone.getInt("GameScreen", "awayScore") != 0) {
                confirmLessonText();
            } else if (Phone.getInt("GameState", "currentMode") != 2) {
                Phone.hold(Phone.FIRE, 3);
            } else {
                // The same key is tapped twice, for 2 and then 5 ticks, to give the burst. The
                // side alternates each round.
                int key = i % 2 == 0 ? Phone.LEFT : Phone.RIGHT;
                Phone.hold(key, 2);
                Phone.hold(key, 5);
            }
        }
        waitForStage(3);
        assertEquals("lesson 3's text", Phone.get("GameScreen", "pendingText"),
            ((String[]) Phone.get("GameScreen", "menuTexts"))[420]);
    }

    /** A lesson's text holds its countdown at 9 until FIRE. */
    private static void confirmLessonText() throws Throwable {
        long end = System.currentTimeMillis() + 10000;
        // Waits at most 10 s. FIRE is held even if 9 was never seen, so the failure shows later in
        // waitForStage.
        while (Phone.getInt("GameScreen", "awayScore") != 9 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Phone.hold(Phone.FIRE, 3);
    }

    private static void waitForStage(int stage) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (Phone.getInt("GameState", "currentStage") != stage && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("tutorial lesson", stage, Phone.getInt("GameState", "currentStage"));
    }
}
