import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Challenges (67): the free-kick challenge saved from its pause menu and continued on 28, then
 * finished on its last course (69 -> 73 table -> 72 end menu); the penalty shoot-out (-> 52);
 * the timed goal locked while no match has been won.
 */
public class ChallengeTest {
    @Test
    public void challengesReachTheirEndScreensAndTables() throws Throwable {
        // Each step begins from the main menu, state 5.
        Phone.toMainMenu();
        Phone.select(1);
        assertEquals(6, Phone.waitForState(6, 5000));
        Phone.select(85);
        assertEquals("challenges", 67, Phone.waitForState(67, 5000));
        // The lock is bit 0x8000 of entry 86 * 3 + 2 in shortTable.
        assertTrue("timed goal locked before a first win",
            (Phone.getInt("GameScreen", "shortTable", 86 * 3 + 2) & 0x8000) != 0);

        // Free kick with a substitute (row 12) as the kicker: he takes slot 10.
        Phone.select(49);
        assertEquals(41, Phone.waitForState(41, 5000));
        assertEquals("free-kick challenge", 32, Phone.getInt("GameScreen", "gameType"));
        Phone.press(Phone.FIRE);
        assertEquals(42, Phone.waitForState(42, 5000));
        Phone.press(Phone.FIRE);
        assertEquals("kicker", 68, Phone.waitForState(68, 5000));
        // UP moves the cursor until row 12 is selected. The 20-press cap ends the loop if the row
        // is missing, and the kicker check below then fails.
        for (int i = 0; i < 20 && Phone.getInt("GameScreen", "winType") != 12; i++) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        assertEquals(13, Phone.waitForState(13, 5000));
        Phone.press(Phone.FIRE);
        // The long wait covers loading the match, state 63.
        assertEquals(63, Phone.waitForState(63, 30000));
        assertEquals("the substitute kicks", 12, kicker());

        // Pause -> Save writes fkcp; quit, and Continue on 28 resumes with the same kicker.
        waitForKick();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(62, Phone.waitForState(62, 3000));
        Phone.select(91);
        // Read straight after Save: byte 0 holds the course and byte 7 the kicker.
        byte[] fkcp = Phone.record("fkcp", 1);
        assertEquals("saved course", 0, fkcp[0]);
        assertEquals("saved kicker", 12, fkcp[7]);
        Thread.sleep(2000);
        Phone.select(67);
        assertEquals(51, Phone.waitForState(51, 3000));
        Phone.select(12);
        assertEquals(5, Phone.waitForState(5, 10000));
        Phone.select(1);
        assertEquals(6, Phone.waitForState(6, 5000));
        Phone.select(85);
        assertEquals(67, Phone.waitForState(67, 5000));
        Phone.select(49);
        // With a save present, the challenge opens Continue/New (28) instead of screen 41.
        assertEquals("continue or new", 28, Phone.waitForState(28, 5000));
        Phone.select(29);
        assertEquals(63, Phone.waitForState(63, 30000));
        assertEquals("the saved kicker is back", 12, kicker());
        // adjustedValue holds the zero-based course index.
        assertEquals("the saved course is back", 0, Phone.getInt("GameState", "adjustedValue"));

        // The wait is shortened to the last course, which is then played to a goal.
        Phone.set("GameState", "adjustedValue", Phone.getInt("GameState", "pageCount") - 1);
        // Each kick, until one goes in, gets its own time.
        for (int kicks = 0; Phone.state() == 63 && kicks < 30; kicks++) {
            // One 30-second budget per kick, shared by both waits below.
            long end = System.currentTimeMillis() + 30000;
            waitForKick();
            // Aimed as a user aims it, DOWN held through the charge: a shot at the middle of the
            // goal is mostly stopped.
            Phone.hold(Phone.FIRE, 4, Phone.DOWN);
            // Mode 10 is the aim. Waiting for it to end and then return spans one whole kick. When
            // the challenge ends, state 63 is left and both waits stop.
            while (Phone.state() == 63 && Phone.getInt("GameState", "currentMode") == 10
                && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            while (Phone.state() == 63 && Phone.getInt("GameState", "currentMode") != 10
                && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
        assertEquals("course result", 69, Phone.waitForState(69, 5000));
        Phone.press(Phone.FIRE);
        assertEquals("table after the last course", 73, Phone.waitForState(73, 5000));
        byte[] fkc = Phone.record("fkc", 1);
        for (int i = 0; i < 5; i++) {
            // Each saved row is 5 bytes, with a big-endian score in bytes 3 and 4. The screen
            // keeps 3 values a row, the score third.
            assertEquals("table row " + i, (fkc[5 * i + 3] & 0xff) << 8 | fkc[5 * i + 4] & 0xff,
                Phone.getInt("GameScreen", "colorDeltas", 3 * i + 2));
        }
        assertTrue("no record against the default table",
            Phone.getInt("GameState", "bestTotal") <= Phone.getInt("GameScreen", "colorDeltas", 14));
        Phone.press(Phone.FIRE);
        assertEquals("end menu", 72, Phone.waitForState(72, 5000));
        assertEquals("end menu rows", 4, Phone.getInt("GameScreen", "altOffsetY"));

        // Penalty shoot-out: two team picks, 43, 13, the shoot-out, 52.
        Phone.select(23);
        assertEquals(5, Phone.waitForState(5, 10000));
        Phone.select(1);
        assertEquals(6, Phone.waitForState(6, 5000));
        Phone.select(85);
        assertEquals(67, Phone.waitForState(67, 5000));
        Phone.select(50);
        assertEquals(41, Phone.waitForState(41, 5000));
        assertEquals("penalty shoot-out", 128, Phone.getInt("GameScreen", "gameType"));
        // Two team picks (42, 41, 42), then 43 and 13.
        for (int next : new int[] {42, 41, 42, 43, 13}) {
            Phone.press(Phone.FIRE);
            assertEquals(next, Phone.waitForState(next, 5000));
        }
        Phone.press(Phone.FIRE);
        assertEquals("post-match menu after the shoot-out", 52, Phone.playMatch(180000));
    }

    private static int kicker() throws Exception {
        Object leader = Phone.get("GameState", "leader");
        // leader's index is read by reflection; setAccessible lets a non-public field be read.
        java.lang.reflect.Field index = leader.getClass().getDeclaredField("index");
        index.setAccessible(true);
        return index.getInt(leader);
    }

    /** Waits until the kicker may shoot: the course banner is gone and the aim is shown. */
    private static void waitForKick() throws Exception {
        // Gives up after 20 seconds without failing; the caller's next check reports it.
        long end = System.currentTimeMillis() + 20000;
        while (!(Phone.getInt("GameState", "currentMode") == 10 && Phone.getInt("GameState", "focusCount") == 3
            && Phone.getInt("GameScreen", "awayScore") == 0) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }
}
