/*
 * Walks the main menu's Exit row (10) to its question (26). No (11) returns to the main menu, and
 * Yes (12) reaches state 65. The test then waits for the MIDlet to end and restarts it on the same
 * record stores, where reaching state 1 shows that the setup was kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit: No goes back, Yes ends the MIDlet; the setup saved in cnf is there at the next start. */
public class ExitTest {
    private static boolean isGame(Object midlet) {
        // A null MIDlet counts as not the game, so the wait below ends whether the bridge holds
        // nothing or another MIDlet.
        return midlet != null && midlet.getClass().getName().equals("AudioMidlet");
    }

    @Test
    public void exitAsksThenEndsTheGame() throws Throwable {
        Phone.toMainMenu();
        Phone.select(10);
        assertEquals(26, Phone.waitForState(26, 3000));
        Phone.select(11);
        assertEquals("No", 5, Phone.waitForState(5, 3000));
        Phone.select(10);
        Phone.waitForState(26, 3000);
        Phone.select(12);
        assertEquals("Yes", 65, Phone.waitForState(65, 3000));
        // Polls every 20 ms for up to 5 s; a game still running after that fails the assert below.
        long end = System.currentTimeMillis() + 5000;
        while (isGame(MIDletBridge.getCurrentMIDlet()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse("the MIDlet is destroyed", isGame(MIDletBridge.getCurrentMIDlet()));
        Phone.restart();
        assertEquals("the next start skips the setup", 1, Phone.waitForState(1, 30000));
    }
}
