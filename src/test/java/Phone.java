import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The phone every game test runs on: starts AudioMidlet in MicroEmulator (headless, record stores
 * in memory), sends key codes to GameScreen.keyPressed/keyReleased and reads the game's statics.
 * MicroEmulator keeps the running MIDlet in statics, so each test class runs in a JVM of its own.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static ClassLoader loader;
    private static MethodHandle keyPressed, keyReleased;

    private Phone() {}

    /** Starts the game from the built jar, or from the jar or jad given. */
    static void start(String... jar) throws Throwable {
        // In-memory record stores last as long as this JVM, so restart sees them but the next test
        // class does not.
        Headless.main(new String[] {"--resizableDevice", "320", "240", "--rms", "memory",
            jar.length > 0 ? jar[0] : "target/football.jar"});
        attach(null);
    }

    /** Starts the game again on the same phone, with the record stores the last run left. */
    static void restart() throws Throwable {
        // Kept so attach waits for a new MIDlet instead of taking the one still registered.
        MIDlet last = MIDletBridge.getCurrentMIDlet();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach(last);
    }

    private static void attach(MIDlet last) throws Throwable {
        long end = System.currentTimeMillis() + 10000;
        while ((MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == last)
            && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Class<?> midletClass = MIDletBridge.getCurrentMIDlet().getClass();
        // Statics are read through the MIDlet's own loader, so they are the ones the running game
        // uses.
        loader = midletClass.getClassLoader();
        Object screen = midletClass.getField("screen").get(null);
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        // Handles are bound to this start's screen and rebuilt on every start.
        keyPressed = lookup.unreflect(screen.getClass().getMethod("keyPressed", int.class)).bindTo(screen);
        keyReleased = lookup.unreflect(screen.getClass().getMethod("keyReleased", int.class)).bindTo(screen);
    }

    /** Starts the game and walks the first run (language, controls, sound, title) to the main menu. */
    static void toMainMenu() throws Throwable {
        start();
        waitForState(0, 30000);
        // One FIRE each takes states 0, 2, 1 and 4 to the main menu (5).
        for (int next : new int[] {2, 1, 4, 5}) {
            press(FIRE);
            waitForState(next, 5000);
        }
    }

    /** The state GameScreen runs: its entry, update and exit all follow this number. */
    static int state() throws Exception {
        return getInt("GameScreen", "activeIndex");
    }

    static int waitForState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // On timeout the current state is returned, so callers assert the result rather than
        // assume it.
        while (state() != state && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return state();
    }

    static int waitForStateOtherThan(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() == state && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return state();
    }

    /** A condition on the game's state that a wait waits for. */
    interface Check {
        boolean met() throws Exception;
    }

    private static final Check NEVER = () -> false;

    /**
     * Lets the game run until the check is met or this many of its ticks (62 ms each on a quiet
     * machine, GameScreen.bonusIndex) have passed; true if the check was met.
     */
    static boolean waitTicks(int ticks, Check check) throws Exception {
        int start = getInt("GameScreen", "bonusIndex");
        // A game that stops ticking altogether does not hold the test forever.
        long end = System.currentTimeMillis() + 3000 + 250L * ticks;
        while (!check.met()) {
            if (getInt("GameScreen", "bonusIndex") - start >= ticks || System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
        return true;
    }

    /** Lets the game run this many ticks. */
    static void idle(int ticks) throws Exception {
        waitTicks(ticks, NEVER);
    }

    /** Holds a key down for this many ticks; the game reads keys once a tick, so shorter taps are lost. */
    static void hold(int keyCode, int ticks) throws Throwable {
        holdUntil(keyCode, ticks, NEVER);
    }

    /** Holds a key down for this many ticks while another one, such as a shot's aim, is held too. */
    static void hold(int keyCode, int ticks, int alsoHeld) throws Throwable {
        // The other key is pressed first and released last, so it spans the whole hold.
        keyPressed.invoke(alsoHeld);
        hold(keyCode, ticks);
        keyReleased.invoke(alsoHeld);
    }

    /** Holds a key down until the check is met, for two ticks at least and this many at most. */
    static void holdUntil(int keyCode, int ticks, Check check) throws Throwable {
        keyPressed.invoke(keyCode);
        // The press and the release are each seen by a tick of their own.
        idle(2);
        // Example: 12 ticks is 2 pressed, up to 10 more until the check, then 2 after the release.
        waitTicks(ticks - 2, check);
        keyReleased.invoke(keyCode);
        idle(2);
    }

    /** A key pressed as a user would, once the screen shows its soft labels and takes keys. */
    static void press(int keyCode) throws Throwable {
        // Seven ticks before every press let the screen's soft labels and key handling come up.
        idle(7);
        hold(keyCode, 3);
    }

    /**
     * Presses the key until the screen with this state shows: the state is checked just before each
     * press, and each press waits for the screen it leaves, so none lands on the screen reached.
     */
    static int pressUntil(int keyCode, int state) throws Throwable {
        for (int tries = 0; tries < 10; tries++) {
            idle(7);
            int shown = state();
            if (shown == state) {
                break;
            }
            hold(keyCode, 3);
            waitForStateOtherThan(shown, 2000);
        }
        return state();
    }

    /** Moves the menu cursor to the row with this id and selects it. */
    static void select(int rowId) throws Throwable {
        moveTo(rowId);
        press(FIRE);
    }

    /** Moves the menu cursor down to the row with this id. */
    static void moveTo(int rowId) throws Throwable {
        idle(7);
        int target = -1;
        // A screen sets up its rows on its first tick, which can come late after a slow load.
        for (long end = System.currentTimeMillis() + 3000; target < 0 && System.currentTimeMillis() < end;) {
            // If an id shows twice, the last row with it is the target.
            for (int i = 0; i < getInt("GameScreen", "altOffsetY"); i++) {
                if (getInt("GameScreen", "cubeTypes", i) == rowId) {
                    target = i;
                }
            }
            Thread.sleep(target < 0 ? 50 : 0);
        }
        if (target < 0) {
            throw new AssertionError("row " + rowId + " is not on screen " + state());
        }
        // Only DOWN is pressed, at most 20 times; callers check the state reached.
        for (int tries = 0; getInt("GameScreen", "winType") != target && tries < 20; tries++) {
            press(DOWN);
        }
    }

    /**
     * Plays the match on screen to its end as quickly as a user can: skips a forced tutorial
     * (pause, "skip") and the walk-on, ends each period at its kick-off (the clock brought to the
     * period's end, a shortened wait), goes on from the break screens and replays, and in a
     * shoot-out takes its own kicks low and aimed, giving the match time for each break and kick.
     * Returns the first state outside the match screens, or -1 when the time is up.
     */
    static int playMatch(long millis) throws Throwable {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            int state = state();
            if (state == 48) {
                // Each break gives the match time, as only a level match goes on to extra time.
                end = Math.max(end, System.currentTimeMillis() + 60000);
                press(FIRE);
                waitForStateOtherThan(48, 5000);
            } else if (state == 64) {
                press(RIGHT_SOFT);
            } else if (state != 63 && state != 7) {
                return state;
            } else if (getInt("GameScreen", "gameType") == 16 && state == 63) {
                press(RIGHT_SOFT);
                waitForState(62, 3000);
                select(66);
                waitForState(63, 3000);
            } else {
                int mode = getInt("GameState", "currentMode");
                // Ours when the side with the ball (slotCount) is the user's side (activePlayer).
                boolean ours = getInt("GameState", "slotCount") == getInt("GameScreen", "activePlayer");
                if (mode == 0) {
                    press(LEFT_SOFT);
                } else if (mode == 1 && getInt("GameState", "frameCounter") < 4) {
                    int periodEnd = getInt("GameState", "minDelay") + getInt("GameState", "randomDelay");
                    // The clock is only moved forward, never back.
                    if (getInt("GameState", "rangeR") < periodEnd) {
                        set("GameState", "rangeR", periodEnd);
                    }
                    if (ours) {
                        press(FIRE);
                    }
                } else if (mode == 15) {
                    boolean taken = !ours;
                    if (ours) {
                        idle(10);
                        // A low shot to one side: UP held, FIRE let go as the charge starts. A firm
                        // one strays three times as far from its aim and often goes wide; with the
                        // shipped data the keepers stop none, so a shoot-out goes on to the first miss.
                        keyPressed.invoke(UP);
                        // FIRE is let go as soon as sharedTable[1] reaches 256, or after 24 ticks
                        // at most.
                        holdUntil(FIRE, 24, () -> getInt("Unit", "sharedTable", 1) == 256);
                        keyReleased.invoke(UP);
                        // A press before the taker is ready is not taken: it is tried again.
                        taken = getInt("Unit", "sharedTable", 1) == 512;
                        if (taken) {
                            end = Math.max(end, System.currentTimeMillis() + 60000);
                        }
                    }
                    // Also waits out the computer's kicks, since taken starts true when the kick
                    // is not ours; 10 s at most.
                    long kick = System.currentTimeMillis() + 10000;
                    while (taken && getInt("GameState", "currentMode") == 15 && System.currentTimeMillis() < kick) {
                        Thread.sleep(50);
                    }
                }
                Thread.sleep(100);
            }
        }
        return -1;
    }

    private static Field field(String className, String name) throws Exception {
        // Declared fields with setAccessible reach private statics; loader is only set once start
        // or restart has run.
        Field f = loader.loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    static int getInt(String className, String name) throws Exception {
        // Number lets byte, short and int fields all be read as int.
        return ((Number) get(className, name)).intValue();
    }

    static int getInt(String className, String name, int index) throws Exception {
        return ((Number) Array.get(get(className, name), index)).intValue();
    }

    /** Only to shorten a wait, such as moving the match clock near the end of a period. */
    static void set(String className, String name, int value) throws Exception {
        field(className, name).setInt(null, value);
    }

    static byte[] record(String store, int id) throws Exception {
        // false opens without creating, so a missing store throws instead of being made empty.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            // Closed in finally, so the store is never left open, even when the record id is
            // missing.
            rs.closeRecordStore();
        }
    }

    /** The first matches are the forced tutorial: pause it and pick skip, as a user would. */
    static void skipTutorial() throws Throwable {
        waitForState(63, 20000);
        if (getInt("GameScreen", "gameType") != 16) {
            return;
        }
        // pressUntil, since the first press may come before the match takes keys.
        pressUntil(RIGHT_SOFT, 62);
        select(66);
        long end = System.currentTimeMillis() + 5000;
        // Up to 5 s for the match that follows the tutorial to start.
        while (getInt("GameScreen", "gameType") == 16 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        waitForState(63, 3000);
    }

    /**
     * LSK skips the walk-on, FIRE takes a kick-off or a restart of ours (the clock waits for them),
     * RSK leaves a goal's replay: returns once the ball is in open play.
     */
    static void kickOff() throws Throwable {
        long end = System.currentTimeMillis() + 15000;
        int mode;
        while ((mode = getInt("GameState", "currentMode")) != 2 && System.currentTimeMillis() < end) {
            // The key matches the screen: RSK in a replay, LSK in the walk-on, otherwise FIRE.
            press(state() == 64 ? RIGHT_SOFT : mode == 0 ? LEFT_SOFT : FIRE);
        }
    }

    /**
     * Shortens the period: the clock is set just before it runs out, then the match plays on (FIRE
     * takes any restart that waits for us) until the break; returns the break's state.
     */
    static int endPeriod() throws Throwable {
        set("GameState", "rangeR", getInt("GameState", "minDelay") + getInt("GameState", "randomDelay") - 8);
        long end = System.currentTimeMillis() + 30000;
        while (state() == 63 && System.currentTimeMillis() < end) {
            int mode = getInt("GameState", "currentMode");
            // Modes 2, 3 and 16 are left to run; any other mode gets FIRE to take its restart.
            if (mode != 2 && mode != 3 && mode != 16) {
                hold(FIRE, 3);
            }
            Thread.sleep(200);
        }
        // The loop can also end on its 30 s limit; one more second is allowed for the break to
        // show.
        return waitForStateOtherThan(63, 1000);
    }
}
