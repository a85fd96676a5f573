/*
 * Pauses a quick match with RSK and works through the pause menu. It checks that the clock stops
 * while paused, drives the replay, swaps two players, queues three substitutions, and sets a
 * formation and tactic. At half-time it checks that these changes reached the match's units. It
 * then changes and saves the radar setting, opens Help and quits to the main menu. After each
 * visit, resumeAndSeeTheClockRun proves the match runs again. The line-up is compared by object
 * identity between GameScreen.slots before half-time and GameState.units after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.Test;

/** RSK in a match pauses it (62); each item of the pause menu, and Resume brings the match back. */
public class PauseTest {
    private static Object slot(int i) throws Exception {
        // indexBase offsets into GameScreen.slots, so slot(i) is line-up row i; the swaps and
        // substitutions below are checked against these entries.
        return Array.get(Phone.get("GameScreen", "slots"), Phone.getInt("GameScreen", "indexBase") + i);
    }

    private static Object unit(int i) throws Exception {
        // units holds 11 entries per side, so unit(i) of side activePlayer sits at 11 *
        // activePlayer + i; with activePlayer 1, unit(2) reads index 13.
        return Array.get(Phone.get("GameState", "units"), 11 * Phone.getInt("GameScreen", "activePlayer") + i);
    }

    private static int history() throws Exception {
        // historyRead is where the replay reads, and it wraps at 160, as the distance arithmetic
        // below relies on.
        return Phone.getInt("GameState", "historyRead");
    }

    /** Moves the line-up cursor one row a tick (a short hold is one press). */
    private static void cursorTo(int row) throws Throwable {
        // Stops after 20 holds without failing; a cursor that never arrives shows up in the later
        // identity asserts.
        for (int tries = 0; tries < 20; tries++) {
            int at = Phone.getInt("GameScreen", "winType");
            if (at == row) {
                return;
            }
            // A 2-tick hold counts as one press, so each pass moves the cursor one row toward the
            // target.
            Phone.hold(at < row ? Phone.DOWN : Phone.UP, 2);
        }
    }

    private static void pick(int first, int second) throws Throwable {
        cursorTo(first);
        // FIRE on one row then on another pairs them: two starters swap, while a starter and a
        // bench row (11 and up) queue a substitution.
        Phone.hold(Phone.FIRE, 2);
        cursorTo(second);
        Phone.hold(Phone.FIRE, 2);
    }

    private static void pause() throws Throwable {
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("paused", 62, Phone.waitForState(62, 3000));
    }

    private static void resumeAndSeeTheClockRun() throws Throwable {
        Phone.select(63);
        assertEquals("resumed", 63, Phone.waitForState(63, 3000));
        // The clock waits for the restart, so the kick-off is taken before the clock's one-second
        // advance is measured.
        Phone.kickOff();
        int clock = Phone.getInt("GameState", "rangeR");
        Thread.sleep(1000);
        assertTrue("the clock runs again", Phone.getInt("GameState", "rangeR") > clock);
    }

    @Test
    public void pauseMenuResumesReplaysManagesTheTeamAndQuits() throws Throwable {
        Phone.toMainMenu();
        Phone.select(1);
        Phone.waitForState(6, 3000);
        Phone.select(2);
        Phone.skipTutorial();
        Phone.kickOff();

        pause();
        int clock = Phone.getInt("GameState", "rangeR");
        Thread.sleep(500);
        // rangeR is the match clock; an unchanged value after 500 ms shows the pause holds it.
        assertEquals("the clock stops in the pause", clock, Phone.getInt("GameState", "rangeR"));
        resumeAndSeeTheClockRun();

        // Replay: it plays from the oldest frame, FIRE pauses it, LEFT rewinds, RIGHT forwards.
        pause();
        Phone.select(64);
        assertEquals("replay", 64, Phone.waitForState(64, 3000));
        int start = history();
        Phone.idle(10);
        assertNotEquals("it plays", start, history());
        Phone.press(Phone.FIRE);
        int stopped = history();
        Phone.idle(5);
        assertEquals("FIRE pauses it", stopped, history());
        Phone.hold(Phone.LEFT, 10);
        // Adding 160 before % keeps the wrapped distance positive; stopped 3 and now 158 give (3 -
        // 158 + 160) % 160 = 5.
        int back = (stopped - history() + 160) % 160;
        assertTrue("LEFT rewinds: " + back, back > 0 && back < 20);
        stopped = history();
        Phone.hold(Phone.RIGHT, 10);
        int forward = (history() - stopped + 160) % 160;
        assertTrue("RIGHT forwards: " + forward, forward > 0 && forward < 20);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("RSK leaves the replay", 62, Phone.waitForState(62, 3000));
        resumeAndSeeTheClockRun();

        // Team management: a swap, three substitutions and no fourth, and a new formation.
        pause();
        Phone.select(65);
        assertEquals(47, Phone.waitForState(47, 3000));
        Phone.select(21);
        assertEquals("line-up", 45, Phone.waitForState(45, 3000));
        Object two = slot(2);
        Object three = slot(3);
        pick(2, 3);
        assertSame("swapped", three, slot(2));
        assertSame("swapped", two, slot(3));
        // Rows 8 to 10 go off and rows 11 to 13 come on, in the order of the picks below.
        Object[] off = {slot(10), slot(9), slot(8)};
        Object[] on = {slot(11), slot(12), slot(13)};
        pick(10, 11);
        pick(9, 12);
        pick(8, 13);
        // ballIndex counts queued substitutions, and the pick of rows 7 and 14 must leave it at 3.
        assertEquals("three substitutions queued", 3, Phone.getInt("GameScreen", "ballIndex"));
        pick(7, 14);
        assertEquals("no fourth", 3, Phone.getInt("GameScreen", "ballIndex"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(47, Phone.waitForState(47, 3000));
        Phone.select(22);
        assertEquals("formation", 46, Phone.waitForState(46, 3000));
        int side = Phone.getInt("GameScreen", "activePlayer");
        // slotData[side][2] holds the formation, with the tactic in its two low bits, as the & 3
        // check below reads it.
        int formation = ((int[][]) Phone.get("GameScreen", "slotData"))[side][2];
        Phone.hold(Phone.DOWN, 2);
        Phone.hold(Phone.DOWN, 2);
        Phone.hold(Phone.RIGHT, 2);
        int chosen = ((int[][]) Phone.get("GameScreen", "slotData"))[side][2];
        assertNotEquals("a formation and tactic chosen", formation, chosen);
        assertEquals("tactic B", 1, chosen & 3);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(47, 3000);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(62, Phone.waitForState(62, 3000));
        resumeAndSeeTheClockRun();

        // They take effect at the next stoppage, here half-time.
        assertEquals("half-time", 48, Phone.endPeriod());
        Phone.press(Phone.FIRE);
        assertEquals("continue", 63, Phone.waitForState(63, 3000));
        // The swap made in slots now shows in GameState.units.
        assertSame(three, unit(2));
        assertSame(two, unit(3));
        for (int i = 0; i < 3; i++) {
            // on[0] replaced row 10, on[1] row 9 and on[2] row 8, hence unit(10 - i).
            assertSame("substitute " + i + " on", on[i], unit(10 - i));
            assertFalse("player " + i + " off", Arrays.asList((Object[]) Phone.get("GameState", "units")).contains(off[i]));
        }
        // Unit.frameTable2 holds each side's formation for play.
        assertEquals("the new formation is played", chosen, Phone.getInt("Unit", "frameTable2", side));
        Phone.kickOff();

        // Options over the match: the radar setting is changed and saved.
        pause();
        Phone.select(6);
        assertEquals("options", 14, Phone.waitForState(14, 3000));
        int radar = Phone.getInt("GameScreen", "settings", 8);
        Phone.hold(Phone.DOWN, 2);
        Phone.hold(Phone.RIGHT, 2);
        assertNotEquals("radar changed", radar, Phone.getInt("GameScreen", "settings", 8));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(62, Phone.waitForState(62, 3000));
        // cnf byte 6 holds the radar setting in bit 1, as in OptionsTest's packing (settings[8] <<
        // 1).
        assertEquals("saved", Phone.getInt("GameScreen", "settings", 8), Phone.record("cnf", 1)[6] >> 1 & 1);

        // Help over the match.
        Phone.select(7);
        assertEquals("help", 16, Phone.waitForState(16, 3000));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(62, Phone.waitForState(62, 3000));
        resumeAndSeeTheClockRun();

        // Quit to menu ends the match.
        pause();
        Phone.select(67);
        assertEquals("quit?", 51, Phone.waitForState(51, 3000));
        Phone.select(12);
        assertEquals("main menu", 5, Phone.waitForState(5, 3000));
        // Quitting drops the match's arrays, so both statics read null.
        assertNull("match cleared", Phone.get("GameState", "units"));
        assertNull(Phone.get("GameScreen", "slots"));
    }
}
