import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Starts the game in MicroEmulator as a phone would and walks the first run to the main menu. */
public class StartupTest {
    @Test
    public void firstRunReachesTheMainMenuAndSavesTheSetup() throws Throwable {
        Phone.start();
        // Waiting for a state other than -1 gives the first state the game enters.
        assertEquals("disclaimer first", 66, Phone.waitForStateOtherThan(-1, 5000));
        assertEquals("boot after the disclaimer", 3, Phone.waitForStateOtherThan(66, 10000));
        // Boot may take up to 15 s before it leaves state 3.
        int state = Phone.waitForStateOtherThan(3, 15000);
        assertEquals("language list on the first run", 0, state);
        // FIRE takes each first-run screen on to the next one.
        int[] next = {2, 1, 4, 5};
        String[] names = {"control scheme", "sound question", "title", "main menu"};
        for (int i = 0; i < next.length; i++) {
            Phone.press(Phone.FIRE);
            state = Phone.waitForStateOtherThan(state, 5000);
            assertEquals(names[i], next[i], state);
        }

        // Read only after the main menu is reached, by which time the setup has been saved.
        byte[] record = Phone.record("cnf", 1);
        assertEquals(21, record.length);
        assertEquals("setup done is saved", 1, record[4]);
    }
}
