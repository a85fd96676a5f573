import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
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
        Headless.main(new String[] {"--resizableDevice", "320", "240", "--rms", "memory",
            jar.length > 0 ? jar[0] : "target/football.jar"});
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Class<?> midletClass = MIDletBridge.getCurrentMIDlet().getClass();
        loader = midletClass.getClassLoader();
        Object screen = midletClass.getField("screen").get(null);
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        keyPressed = lookup.unreflect(screen.getClass().getMethod("keyPressed", int.class)).bindTo(screen);
        keyReleased = lookup.unreflect(screen.getClass().getMethod("keyReleased", int.class)).bindTo(screen);
    }

    /** Starts the game and walks the first run (language, controls, sound, title) to the main menu. */
    static void toMainMenu() throws Throwable {
        start();
        waitForState(0, 30000);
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

    /** Holds a key down; the game reads keys once a tick (62 ms), so shorter taps are lost. */
    static void hold(int keyCode, int millis) throws Throwable {
        keyPressed.invoke(keyCode);
        Thread.sleep(millis);
        keyReleased.invoke(keyCode);
        Thread.sleep(100);
    }

    /** A key pressed as a user would, once the screen shows its soft labels and takes keys. */
    static void press(int keyCode) throws Throwable {
        Thread.sleep(400);
        hold(keyCode, 150);
    }

    /** Moves the menu cursor to the row with this id and selects it. */
    static void select(int rowId) throws Throwable {
        Thread.sleep(400);
        int target = -1;
        for (int i = 0; i < getInt("GameScreen", "altOffsetY"); i++) {
            if (getInt("GameScreen", "cubeTypes", i) == rowId) {
                target = i;
            }
        }
        if (target < 0) {
            throw new AssertionError("row " + rowId + " is not on screen " + state());
        }
        for (int tries = 0; getInt("GameScreen", "winType") != target && tries < 20; tries++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Plays the match on screen to its statistics (49) as a user would: a forced tutorial is
     * skipped from the pause menu (row 66), the walk-on with LSK, a kick-off of ours with FIRE,
     * half-time with Continue, shoot-out kicks with a held FIRE. Only the wait is shortened: the
     * clock is moved near the end of each period.
     */
    static void playMatch() throws Throwable {
        long end = System.currentTimeMillis() + 240000;
        while (state() != 49 && System.currentTimeMillis() < end) {
            int state = state();
            if (state == 48) {
                press(FIRE);
                waitForStateOtherThan(48, 5000);
            } else if (state != 63) {
                Thread.sleep(100);
            } else if (getInt("GameScreen", "gameType") == 16) {
                press(RIGHT_SOFT);
                waitForState(62, 3000);
                select(66);
                waitForStateOtherThan(62, 5000);
            } else {
                int mode = getInt("GameState", "currentMode");
                if (mode == 0) {
                    press(LEFT_SOFT);
                } else if (mode == 1) {
                    press(FIRE);
                } else if (mode == 15) {
                    hold(FIRE, 800);
                } else {
                    int periodEnd = getInt("GameState", "minDelay") + getInt("GameState", "randomDelay");
                    if (mode == 2 && getInt("GameState", "rangeR") < periodEnd - 30) {
                        set("GameState", "rangeR", periodEnd - 8);
                    }
                    Thread.sleep(200);
                }
            }
        }
    }

    private static Field field(String className, String name) throws Exception {
        Field f = loader.loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    static int getInt(String className, String name) throws Exception {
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
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }
}
