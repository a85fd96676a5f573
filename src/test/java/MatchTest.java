import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A quick match on one phone: the first test plays the first half and starts the second, the
 * second test plays on from there to the shoot-out and its end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    /**
     * Screen states of GameScreen.activeIndex that still belong to the match.
     */
    private static final int MATCH = 63, HALF_TIME = 48, REPLAY = 64;

    @BeforeClass
    public static void quickMatch() throws Throwable {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE); // Play
        Phone.waitForState(6, 5000);
        Phone.press(Phone.FIRE); // Quick match: the forced tutorial comes first
        assertEquals(MATCH, Phone.waitForState(MATCH, 30000));
        Phone.idle(24);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("pause", 62, Phone.waitForState(62, 5000));
        Phone.select(66); // skip the tutorial
        // The first state after the pause must be the match itself.
        assertEquals(MATCH, Phone.waitForStateOtherThan(62, 30000));
        Phone.waitForState(MATCH, 30000);
    }

    private static int mode() throws Exception {
        return Phone.getInt("GameState", "currentMode");
    }

    private static Object controlled() throws Exception {
        return Phone.get("GameState", "cursorEntity");
    }

    /**
     * getField finds public fields only, so the unit's posY2 must be public.
     */
    private static int field(Object unit, String name) throws Exception {
        return unit.getClass().getField(name).getInt(unit);
    }

    /**
     * In open play (a restart of ours taken first), lets the controlled player stop, then holds the
     * key: how far it went along y once the first ticks of the hold have turned it must pass 40
     * in the key's direction (sign). A hold that play stopped during (the ball out), that control
     * passed to another player during (it follows the ball while the computer has it), or that
     * went less far, is tried again for up to 640 of the game's ticks; a failure lists each try.
     */
    private static void move(String name, int key, int sign) throws Throwable {
        int moved = 0;
        StringBuilder tries = new StringBuilder();
        int first = Phone.getInt("GameScreen", "bonusIndex");
        // Ends after a hold that went more than 40 in the key's direction, or 640 ticks after the
        // first try.
        while (moved * sign <= 40 && Phone.getInt("GameScreen", "bonusIndex") - first < 640) {
            Phone.kickOff();
            Phone.idle(16);
            Object player = controlled();
            int start = Phone.getInt("GameScreen", "bonusIndex");
            // MIN_VALUE marks y as not yet read; it stays so when the hold ended before its fifth
            // tick.
            int[] y = {Integer.MIN_VALUE};
            Phone.holdUntil(key, 12, () -> {
                // y is read 5 ticks into the hold, after the turn, so the turn does not count
                // toward the distance.
                if (y[0] == Integer.MIN_VALUE && Phone.getInt("GameScreen", "bonusIndex") - start >= 5) {
                    y[0] = field(player, "posY2");
                }
                // Ends the hold at once when control passes to another player.
                return controlled() != player;
            });
            if (mode() != 2) {
                tries.append(", play stopped (mode ").append(mode()).append(')');
            } else if (controlled() != player || y[0] == Integer.MIN_VALUE) {
                tries.append(", control passed (ball with side ").append(Phone.getInt("GameState", "slotCount")).append(')');
            } else {
                // Example: posY2 from 100 to 150 is 50, enough for up (sign 1); from 100 to 70 is
                // -30, too little for down, which needs below -40.
                moved = field(player, "posY2") - y[0];
                tries.append(", moved ").append(moved);
            }
        }
        assertTrue(name + " " + moved + " after tries" + tries, moved * sign > 40);
    }

    /**
     * The ball's tick, height, rise, whether it is held (1) and its last kick's tick, then the tick,
     * first step and rise of the path foreseen for it (RaceCamera.pathCache); null when a tick
     * passed as it was read.
     */
    private static int[] ball() throws Exception {
        int tick = Phone.getInt("GameScreen", "bonusIndex");
        // Cloned so later reads in this tick cannot see the path change underneath.
        int[] path = ((int[]) Phone.get("RaceCamera", "pathCache")).clone();
        int[] ball = {tick, Phone.getInt("RaceCamera", "cameraZ"), Phone.getInt("RaceCamera", "velZ"),
            Phone.get("RaceCamera", "focus") == null ? 0 : 1, Phone.getInt("Unit", "nextFireTick"), path[0], path[1], path[7]};
        return Phone.getInt("GameScreen", "bonusIndex") == tick ? ball : null;
    }

    /**
     * Watches open play (restarts taken) for the first tick on which the free ball comes down from
     * the air and bounces, untouched: the path foreseen on the tick before must hold that hop (a
     * first step, not the -1 that starts a roll) and the rise the ball then took.
     */
    private static void bounceForeseen() throws Throwable {
        int[] before = null;
        int first = Phone.getInt("GameScreen", "bonusIndex");
        while (Phone.getInt("GameScreen", "bonusIndex") - first < 960) {
            if (mode() != 2) {
                Phone.kickOff();
                // A restart breaks the run of ticks, so the last sample is dropped.
                before = null;
                continue;
            }
            int[] now = ball();
            // A sample of the same tick is skipped, so two samples are always of different ticks.
            if (now == null || before != null && now[0] == before[0]) {
                Thread.sleep(3);
                continue;
            }
            // Consecutive ticks, path worked out on the earlier one, height from above 36 down to
            // 36 with rise 10 or more, free on both ticks and not kicked this tick.
            if (before != null && before[0] == now[0] - 1 && before[5] == before[0] && before[1] > 36
                && now[1] == 36 && now[2] >= 10 && before[3] == 0 && now[3] == 0 && now[4] != now[0]) {
                assertTrue("the bounce of rise " + now[2] + " is foreseen: first step " + before[6] + ", rise " + before[7],
                    before[6] != -1 && before[7] == now[2]);
                return;
            }
            before = now;
        }
        throw new AssertionError("no bounce in 960 ticks");
    }

    @Test
    public void a_firstHalfFromTheWalkOnToTheSecondHalf() throws Throwable {
        assertEquals("a quick match", 1, Phone.getInt("GameScreen", "gameType"));
        assertEquals("walk-on", 0, mode());
        Phone.press(Phone.LEFT_SOFT);
        // Wait up to 3 s for the game to leave the walk-on (mode 0).
        for (long end = System.currentTimeMillis() + 3000; mode() == 0 && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        assertEquals("LSK skips the walk-on to the kick-off", 1, mode());

        Object taker = controlled();
        Phone.kickOff();
        assertEquals("FIRE takes the kick-off", 2, mode());
        // Control changes hands once the ball has left the taker and reached the receiver.
        Phone.waitTicks(48, () -> Phone.get("GameState", "activePiece") != taker);
        assertNotSame("the pass hands control to the receiver", taker, controlled());

        int clock = Phone.getInt("GameState", "rangeR");
        Thread.sleep(2000);
        int ticks = Phone.getInt("GameState", "rangeR") - clock;
        // 16 ticks a second over 2 s is 32; 24 to 40 allows a quarter either way for timing noise.
        assertTrue("16 ticks a second: " + ticks, ticks >= 24 && ticks <= 40);

        // The clock is moved 200 past minDelay so half-time comes without playing the half out.
        Phone.set("GameState", "rangeR", Phone.getInt("GameState", "minDelay") + 200);
        assertEquals("half-time", HALF_TIME, Phone.waitForState(HALF_TIME, 30000));
        Phone.select(63); // Continue
        assertEquals(MATCH, Phone.waitForState(MATCH, 10000));
        assertEquals("second half", 1, Phone.getInt("GameState", "frameCounter"));
        Phone.kickOff();
        long end = System.currentTimeMillis() + 10000;
        while (mode() != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("second half under way", 2, mode());
        bounceForeseen();

        // 8-way movement of the controlled player: '2' up (+y), '8' down (-y).
        move("up", '2', 1);
        move("down", '8', -1);
    }

    /**
     * Every shoot-out kick is taken: the computer's takers run up to the ball even when their last
     * state left them standing (set-piece takes enable steering), and the shoot-out ends. A goal
     * before the second half's end (its clock brought forward, it ends once the ball is back in
     * the middle third) decides the match at full time: a new quick match is then played. Each
     * period, and each of our kicks (taken as Phone.playMatch takes them), gives the match time.
     */
    @Test
    public void b_extraTimeAndAShootOutPlayedToTheEnd() throws Throwable {
        long end;
        // A second match is played only if the first never reached mode 15, that is it was decided
        // at full time.
        for (int match = 0; match < 2 && mode() != 15; match++) {
            if (match > 0) {
                newQuickMatch();
            }
            // 90 s per period; the limit is renewed at half-time.
            end = System.currentTimeMillis() + 90000;
            int state;
            while ((state = Phone.state()) == MATCH || state == HALF_TIME || state == REPLAY) {
                assertTrue("periods end", System.currentTimeMillis() < end);
                if (state == HALF_TIME) {
                    end = System.currentTimeMillis() + 90000;
                    Phone.select(63);
                    Phone.waitForState(MATCH, 10000);
                } else if (state == REPLAY) {
                    Phone.press(Phone.RIGHT_SOFT);
                } else if (mode() == 15) {
                    break;
                } else if (mode() == 0 || mode() == 1) {
                    Phone.kickOff();
                } else if (mode() == 2 && Phone.getInt("GameState", "rangeR") < Phone.getInt("GameState", "minDelay")) {
                    Phone.set("GameState", "rangeR", Phone.getInt("GameState", "minDelay") + 200);
                }
                Thread.sleep(300);
            }
        }
        // Mode 15 is the shoot-out that playMatch then plays through.
        assertEquals("level after extra time", 15, mode());

        assertEquals("the shoot-out ends on the statistics", 49, Phone.playMatch(60000));
        int[] counters = (int[]) Phone.get("GameState", "counters");
        assertTrue("both sides kicked", (counters[2] >> 8) != 0 && (counters[3] >> 8) != 0);
    }

    /** From the statistics of a match decided at full time, back to the menu and a quick match. */
    private static void newQuickMatch() throws Throwable {
        // FIRE is pressed until the post-match menu, however many statistics screens come before
        // it.
        assertEquals("post-match menu", 52, Phone.pressUntil(Phone.FIRE, 52));
        Phone.select(23);
        assertEquals("main menu", 5, Phone.waitForState(5, 10000));
        Phone.select(1);
        Phone.waitForState(6, 5000);
        Phone.select(2);
        assertEquals(MATCH, Phone.waitForState(MATCH, 30000));
        Phone.skipTutorial();
    }
}
