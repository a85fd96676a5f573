import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Records/Extras: the trophy room's 16 slots, the free-kick records, the locked time records. */
public class RecordsTest {
    @Test
    public void trophyRoomAndRecordTablesOpenAndTheLockedTableIsSkipped() throws Throwable {
        Phone.toMainMenu();
        Phone.select(55);
        assertEquals(58, Phone.waitForState(58, 3000));

        Phone.select(88);
        assertEquals(76, Phone.waitForState(76, 3000));
        Phone.press(Phone.LEFT);
        // The trophy index wraps at both ends: LEFT from 0 gives 15, and RIGHT from 15 gives 0.
        assertEquals("LEFT from the first trophy shows the last of 16", 15, Phone.getInt("GameScreen", "progressMax"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.getInt("GameScreen", "progressMax"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(58, 3000);

        Phone.select(89);
        assertEquals(73, Phone.waitForState(73, 3000));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(58, 3000);
        // Read after leaving the table. The default record is 25 bytes long.
        assertEquals("the default free-kick records are written", 25, Phone.record("fkc", 1).length);

        // The time records (row 90) stay locked: the cursor goes round the other two rows.
        Phone.moveTo(89);
        Phone.press(Phone.DOWN);
        // winType is the cursor's row. DOWN from row 1 skips the locked row and wraps to 0, and UP
        // returns to 1.
        assertEquals(0, Phone.getInt("GameScreen", "winType"));
        Phone.press(Phone.UP);
        assertEquals(1, Phone.getInt("GameScreen", "winType"));
    }
}
