/*
 * Builds a squad from the first preset, plays ladder matches until one is won or three tries are
 * used, and checks that the "et" record saves the ladder step and the squad's point pool. After
 * the win it leaves and comes back through Continue, checks which opponents are open, and spends
 * two points in the player editor, expecting the remaining three in both the screen and the
 * record. pool joins et[1] and et[2] into one unsigned 16-bit count, high byte first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import org.junit.Test;

/**
 * Create-a-team (78 -> 79 -> 82 -> 43 -> 44 -> match): a win advances the ladder and adds five
 * points to the squad's pool, both saved in "et" and back through Continue (28) and Edit.
 */
public class CreateTeamTest {
    @Test
    public void ladderWinIsSavedAndItsPointsComeBackToSpend() throws Throwable {
        Phone.toMainMenu();
        Phone.select(1);
        assertEquals(6, Phone.waitForState(6, 5000));
        Phone.select(92);
        assertEquals("new squad", 78, Phone.waitForState(78, 5000));
        Phone.press(Phone.FIRE);
        assertEquals("first preset squad", 79, Phone.waitForState(79, 5000));
        // Leaving the preset with the left soft key back to the squad menu is what writes "et",
        // which is read right after.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(78, Phone.waitForState(78, 5000));
        byte[] et = Phone.record("et", 1);
        assertEquals("ladder start", 0, et[0]);
        assertEquals("a preset squad has no points", 0, pool(et));

        // A shoot-out after a goalless match decides; a lost one is played again from 52.
        Phone.select(95);
        assertEquals("opponents", 82, Phone.waitForState(82, 5000));
        Phone.press(Phone.FIRE);
        assertEquals(43, Phone.waitForState(43, 5000));
        Phone.press(Phone.FIRE);
        assertEquals(44, Phone.waitForState(44, 5000));
        boolean won = false;
        for (int attempt = 0; attempt < 3 && !won; attempt++) {
            // Up to ten FIRE presses leave the pre-match menu (44) and start the match.
            for (int i = 0; i < 10 && Phone.state() == 44; i++) {
                Phone.press(Phone.FIRE);
            }
            assertEquals("match stats", 49, Phone.playMatch(240000));
            // A win is taken as the low two bits of displayFlags equalling activePlayer.
            won = (Phone.getInt("GameState", "displayFlags") & 3) == Phone.getInt("GameScreen", "activePlayer");
            assertEquals("post-match menu", 52, Phone.pressUntil(Phone.FIRE, 52));
            if (!won) {
                // Row 72 replays the same opponent, and the record must still show ladder step 0.
                Phone.select(72);
                assertEquals("the same opponent again", 44, Phone.waitForState(44, 5000));
                assertEquals("no advance after a loss", 0, Phone.record("et", 1)[0]);
            }
        }
        // A shoot-out is lost only when one of our kicks goes wide first: three losses in a row
        // leave the win path untried this run.
        assumeTrue("a ladder match won in three tries", won);
        Phone.select(107);
        assertEquals("ladder advance screen", 53, Phone.waitForState(53, 5000));
        assertEquals(78, Phone.pressUntil(Phone.FIRE, 78));
        et = Phone.record("et", 1);
        assertEquals("ladder advanced", 1, et[0]);
        assertEquals("five points for the win", 5, pool(et));

        // Continue brings the ladder and the pool back; Edit spends two of the five points.
        for (int i = 0; i < 5 && Phone.state() == 78; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        assertEquals(6, Phone.waitForState(6, 5000));
        Phone.select(92);
        assertEquals("continue or new", 28, Phone.waitForState(28, 5000));
        Phone.select(29);
        assertEquals(78, Phone.waitForState(78, 5000));
        Phone.select(95);
        assertEquals(82, Phone.waitForState(82, 5000));
        // cubeTypes holds the opponent rows' ids: after one win the second opponent shows the
        // reachable id 106 and the third the locked id 105.
        assertEquals("second opponent reachable", 106, Phone.getInt("GameScreen", "cubeTypes", 1));
        assertEquals("third opponent locked", 105, Phone.getInt("GameScreen", "cubeTypes", 2));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(78, Phone.waitForState(78, 5000));
        Phone.select(94);
        assertEquals("edit", 79, Phone.waitForState(79, 5000));
        assertEquals("pool shown on the squad", 5, Phone.getInt("GameScreen", "heldKey"));
        Phone.press(Phone.FIRE);
        assertEquals("player editor", 80, Phone.waitForState(80, 5000));
        // settings[24] is the stat changed by RIGHT; two presses raise it by 2 and leave 5 - 2 = 3
        // points, shown in heldKey and saved.
        int stat = Phone.getInt("GameScreen", "settings", 24);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals("two points spent", stat + 2, Phone.getInt("GameScreen", "settings", 24));
        Phone.select(104);
        assertEquals(79, Phone.waitForState(79, 5000));
        assertEquals(3, Phone.getInt("GameScreen", "heldKey"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(78, Phone.waitForState(78, 5000));
        assertEquals("the rest of the pool is saved", 3, pool(Phone.record("et", 1)));
    }

    private static int pool(byte[] et) {
        // The & 0xff masks stop bytes above 127 from turning negative; et[1] = 0 and et[2] = 5
        // give 5.
        return (et[1] & 0xff) << 8 | et[2] & 0xff;
    }
}
