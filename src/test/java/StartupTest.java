import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator as a phone would and walks the first run to the main menu. */
public class StartupTest {
    private Class<?> screenClass;
    private Object screen;

    private int state() throws Exception {
        Field f = screenClass.getDeclaredField("activeIndex");
        f.setAccessible(true);
        return f.getInt(null);
    }

    private int waitForStateOtherThan(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() == state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return state();
    }

    private void press(int keyCode) throws Exception {
        Method down = screenClass.getMethod("keyPressed", int.class);
        Method up = screenClass.getMethod("keyReleased", int.class);
        // A screen shows its soft labels, and takes keys, a few ticks after it is entered.
        Thread.sleep(500);
        down.invoke(screen, keyCode);
        Thread.sleep(200);
        up.invoke(screen, keyCode);
    }

    @Test
    public void firstRunReachesTheMainMenuAndSavesTheSetup() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "320", "240", "target/football.jar"});
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Class<?> midletClass = MIDletBridge.getCurrentMIDlet().getClass();
        screen = midletClass.getField("screen").get(null);
        screenClass = screen.getClass();

        int state = waitForStateOtherThan(-1, 5000);
        assertEquals("disclaimer first", 66, state);
        state = waitForStateOtherThan(66, 10000);
        assertEquals("boot after the disclaimer", 3, state);
        state = waitForStateOtherThan(3, 15000);
        assertEquals("language list on the first run", 0, state);
        // FIRE takes each first-run screen on to the next one.
        int[] next = {2, 1, 4, 5};
        String[] names = {"control scheme", "sound question", "title", "main menu"};
        for (int i = 0; i < next.length; i++) {
            press(-5);
            state = waitForStateOtherThan(state, 5000);
            assertEquals(names[i], next[i], state);
        }

        RecordStore store = RecordStore.openRecordStore("cnf", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(21, record.length);
        assertEquals("setup done is saved", 1, record[4]);
    }
}
