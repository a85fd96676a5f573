/*
 * Plays a whole friendly. From the match settings it turns extra time off, picks both teams on the
 * league and team grids, and plays the match with Phone.playMatch. It then checks the post-match
 * menu's rows and that a rematch keeps the picks. The picks are read back from
 * GameScreen.defenseStats (leagues) and attackStats (teams), so the RIGHT presses before each FIRE
 * decide the expected arrays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A friendly from its settings (27) through both team picks to the post-match menu (52). */
public class FriendlyTest {
    @Test
    public void friendlyPlaysTheChosenTeamsToItsPostMatchMenu() throws Throwable {
        Phone.toMainMenu();
        Phone.select(1);
        assertEquals("play menu", 6, Phone.waitForState(6, 3000));
        Phone.select(3);
        assertEquals("match settings", 27, Phone.waitForState(27, 3000));
        assertEquals("friendly", 2, Phone.getInt("GameScreen", "gameType"));
        // Row 17 cycles extra time and penalties (settings[14]) off.
        while (Phone.getInt("GameScreen", "cubeTypes", Phone.getInt("GameScreen", "winType")) != 17) {
            // cubeTypes holds row ids and winType the cursor index, as in Phone.moveTo; the loop
            // steps down until the cursor's row has id 17.
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.RIGHT);
        assertEquals("no extra time", 0, Phone.getInt("GameScreen", "settings", 14));

        Phone.press(Phone.LEFT_SOFT);
        assertEquals("league grid for our team", 41, Phone.waitForState(41, 3000));
        // One RIGHT then FIRE picks league 1, the first entry of defenseStats asserted below.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("team grid", 42, Phone.waitForState(42, 3000));
        // Two RIGHTs give team 2, and the opponent's three give team 3, the {2, 3} in attackStats.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("league grid for the opponent", 41, Phone.waitForState(41, 3000));
        // FIRE with no move picks league 0 for the opponent.
        Phone.press(Phone.FIRE);
        assertEquals("team grid", 42, Phone.waitForState(42, 3000));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("kits", 43, Phone.waitForState(43, 5000));
        Phone.press(Phone.FIRE);
        assertEquals("pre-match menu", 44, Phone.waitForState(44, 3000));
        Phone.select(20);
        assertEquals("match", 63, Phone.waitForState(63, 30000));

        assertEquals("match stats", 49, Phone.playMatch(240000));
        // MatchTest reads frameCounter 1 in the second half, so 1 here means the match ended there
        // without another period.
        assertEquals("two halves, no extra time", 1, Phone.getInt("GameState", "frameCounter"));
        Phone.press(Phone.FIRE);
        assertEquals("post-match menu", 52, Phone.waitForState(52, 5000));
        assertEquals("still a friendly", 2, Phone.getInt("GameScreen", "gameType"));
        assertArrayEquals("leagues picked", new int[] {1, 0}, (int[]) Phone.get("GameScreen", "defenseStats"));
        assertArrayEquals("teams picked", new int[] {2, 3}, (int[]) Phone.get("GameScreen", "attackStats"));
        // Rematch, change teams, statistics, scorers, main menu.
        short[] rows = (short[]) Phone.get("GameScreen", "cubeTypes");
        // altOffsetY is the number of rows on screen, so copyOf trims cubeTypes to the rows shown.
        assertArrayEquals(new short[] {72, 74, 69, 70, 23}, java.util.Arrays.copyOf(rows, Phone.getInt("GameScreen", "altOffsetY")));

        Phone.select(72);
        assertEquals("rematch goes back to the pre-match menu", 44, Phone.waitForState(44, 3000));
        assertArrayEquals("with the same teams", new int[] {2, 3}, (int[]) Phone.get("GameScreen", "attackStats"));
    }
}
