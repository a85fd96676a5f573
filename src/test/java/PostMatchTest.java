/*
 * Drives one friendly through the emulated phone twice and checks the post-match screens in
 * between. The setup picks the match settings, teams and kits. playToFullTime then runs both
 * halves and stops at the statistics. selectAndBack visits one post-match entry and returns to
 * that menu. The first match ends in Rematch, and the second in Main menu, and each exit is
 * checked by whether the match data in GameState and GameScreen is present or null.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * After the match: statistics (49), scorers (50) and the post-match menu (52) of a friendly
 * played without extra time, its Rematch into a new match and its Main menu.
 */
public class PostMatchTest {
    /** Plays both halves with the clock shortened; returns at the statistics after full time. */
    private static void playToFullTime() throws Throwable {
        // Assumes a match has just loaded. Each endPeriod result must equal the screen expected at
        // that whistle, or the run stops there.
        Phone.skipTutorial();
        Phone.kickOff();
        assertEquals("half-time", 48, Phone.endPeriod());
        Phone.press(Phone.FIRE);
        assertEquals("second half", 63, Phone.waitForState(63, 3000));
        Phone.kickOff();
        assertEquals("full time: statistics", 49, Phone.endPeriod());
    }

    /**
     * Opens a post-match entry by its row id, requires that entry's screen, and backs out with the
     * right soft key. It starts and ends on state 52, so calls can follow one another.
     */
    private static void selectAndBack(int row, int state) throws Throwable {
        Phone.select(row);
        assertEquals(state, Phone.waitForState(state, 3000));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back to the post-match menu", 52, Phone.waitForState(52, 3000));
    }

    @Test
    public void statisticsScorersRematchAndMainMenu() throws Throwable {
        Phone.toMainMenu();
        Phone.select(1);
        Phone.waitForState(6, 3000);
        Phone.select(3);
        assertEquals("match settings", 27, Phone.waitForState(27, 3000));
        // Extra time and penalties off, so that a draw ends at full time.
        while (Phone.getInt("GameScreen", "winType") != 4) {
            Phone.hold(Phone.DOWN, 2);
        }
        Phone.hold(Phone.RIGHT, 2);
        // Your team, then the opponent (the next one in the grid), then the kits.
        int[] next = {41, 42, 41, 42, 43, 44};
        // Each FIRE must reach the listed state within 5 s. The picks alternate 41 and 42 twice,
        // and RIGHT is held only before the step to 43.
        for (int i = 0; i < next.length; i++) {
            if (next[i] == 43) {
                Phone.hold(Phone.RIGHT, 2);
            }
            Phone.press(Phone.FIRE);
            assertEquals(next[i], Phone.waitForState(next[i], 5000));
        }
        Phone.select(20);
        assertEquals(7, Phone.waitForState(7, 3000));

        playToFullTime();
        assertNotNull("the match stays for the statistics", Phone.get("GameState", "units"));
        assertNotNull("and for the scorers", Phone.get("GameState", "entities"));
        // The two possession values are summed, so the check passes if either side has any.
        assertTrue("possession counted", Phone.getInt("GameState", "bonusValues", 0)
            + Phone.getInt("GameState", "bonusValues", 1) > 0);
        Phone.press(Phone.FIRE);
        assertEquals("post-match menu", 52, Phone.waitForState(52, 3000));
        assertArrayEquals("rematch, change teams, stats, scorers, main menu", new short[] {72, 74, 69, 70, 23},
            (short[]) Phone.get("GameScreen", "cubeTypes"));
        selectAndBack(69, 49);
        selectAndBack(70, 50);

        Phone.select(72);
        assertEquals("rematch: the pre-match menu", 44, Phone.waitForState(44, 3000));
        // Between the rematch and its loading, units must already be null. The new match then has
        // to finish all 25 loading steps and start with both counters at zero.
        assertNull("the old match is cleared", Phone.get("GameState", "units"));
        Phone.select(20);
        assertEquals(7, Phone.waitForState(7, 3000));
        assertEquals("a new match is loaded", 63, Phone.waitForState(63, 20000));
        assertEquals(25, Phone.getInt("GameScreen", "progressAdd"));
        assertEquals(0, Phone.getInt("GameState", "counters", 0) + Phone.getInt("GameState", "counters", 1));

        playToFullTime();
        Phone.press(Phone.FIRE);
        assertEquals(52, Phone.waitForState(52, 3000));
        Phone.select(23);
        assertEquals("main menu", 5, Phone.waitForState(5, 5000));
        assertNull("the match is cleared", Phone.get("GameState", "units"));
        assertNull(Phone.get("GameScreen", "slots"));
    }
}
