import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/** Options: the settings rows, saved to cnf and read back at boot; Language; Reset. */
public class OptionsTest {
    private static int setting(int index) throws Exception {
        return Phone.getInt("GameScreen", "settings", index);
    }

    @Test
    public void settingsLanguageAndResetAreSavedAndReadBack() throws Throwable {
        Phone.toMainMenu();
        // A saved create-a-team squad, for Reset to delete.
        Phone.select(1);
        Phone.select(92);
        Phone.waitForState(78, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(79, 3000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(78, 5000);
        // Throws if no squad was saved, so Reset below has a save to delete.
        Phone.record("et", 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);

        Phone.select(6);
        assertEquals(14, Phone.waitForState(14, 3000));
        // Match length, controls, radar and sound cycle their values with RIGHT.
        int[][] rows = {{13, 0}, {15, 10}, {53, 8}, {84, 6}};
        for (int[] row : rows) {
            int before = setting(row[1]);
            Phone.moveTo(row[0]);
            Phone.press(Phone.RIGHT);
            // The count of values is kept at the next index: a setting at 1 of 2 values goes to (1
            // + 1) % 2 = 0.
            assertEquals("setting " + row[1], (before + 1) % setting(row[1] + 1), setting(row[1]));
        }
        // Difficulty has three values; the fourth waits for its unlock.
        Phone.moveTo(14);
        // Indexed by the difficulty value, so a value of 4 or more would throw here.
        boolean[] seen = new boolean[4];
        // Four RIGHTs pass over every reachable value, for example 1, 2, 0, 1.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.RIGHT);
            seen[setting(2)] = true;
        }
        assertArrayEquals(new boolean[] {true, true, true, false}, seen);
        int[] chosen = {setting(0), setting(2), setting(8), setting(10)};

        // Language 61: the third language, saved on the way out.
        Phone.select(54);
        Phone.waitForState(61, 3000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(14, Phone.waitForState(14, 3000));
        assertEquals(2, setting(4));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(5, 3000);
        byte[] cnf = Phone.record("cnf", 1);
        // cnf[5] holds the language index.
        assertEquals(2, cnf[5]);
        // cnf[6] packs settings 10 (bit 0), 8 (bit 1), 2 (bits 2-3) and 0 (bit 4 up): 0, 1, 2, 1
        // gives 0 + 2 + 8 + 16 = 26.
        assertEquals(chosen[3] + (chosen[2] << 1) + (chosen[1] << 2) + (chosen[0] << 4), cnf[6]);

        // Read back at boot: the setup is not asked again and the settings come back.
        Phone.restart();
        assertEquals("sound question, the setup is done", 1, Phone.waitForState(1, 30000));
        assertArrayEquals(chosen, new int[] {setting(0), setting(2), setting(8), setting(10)});
        assertEquals(2, setting(4));

        // Reset 59 -> 60: default records rewritten, the squad save deleted.
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 5000);
        Phone.select(6);
        Phone.select(56);
        assertEquals(59, Phone.waitForState(59, 3000));
        Phone.select(12);
        assertEquals(14, Phone.waitForState(14, 5000));
        assertEquals(25, Phone.record("fkc", 1).length);
        assertEquals(25, Phone.record("fgc", 1).length);
        // Reset clears bit 5 of cnf[10].
        assertEquals(0, Phone.record("cnf", 1)[10] & 32);
        boolean squadKept = true;
        // Opening a store that is missing throws RecordStoreNotFoundException, which proves the
        // delete.
        try {
            Phone.record("et", 1);
        } catch (RecordStoreNotFoundException deleted) {
            squadKept = false;
        }
        assertFalse("reset deletes the squad", squadKept);
    }
}
