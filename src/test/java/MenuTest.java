import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu and the Play submenu: each item opens its screen, and back returns. */
public class MenuTest {
    private static void eachItemOpensItsScreen(int menu, int[][] items) throws Throwable {
        for (int[] item : items) {
            Phone.select(item[0]);
            // Waiting for any other state catches a wrong screen at once instead of only at the
            // timeout.
            assertEquals("row " + item[0] + " of menu " + menu, item[1], Phone.waitForStateOtherThan(menu, 3000));
            // State 7 (Quick match) loads a match that RSK would not leave, so it has no back step
            // and comes last in its list.
            if (item[1] != 7) {
                Phone.press(Phone.RIGHT_SOFT);
                assertEquals("back from " + item[1], menu, Phone.waitForState(menu, 3000));
            }
        }
    }

    @Test
    public void mainMenuAndPlayMenuItemsOpenTheirScreens() throws Throwable {
        Phone.toMainMenu();
        // Row ids: Play, European cup, Practice, Records/Extras, Options, Help, Exit.
        eachItemOpensItsScreen(5, new int[][] {{1, 6}, {27, 27}, {108, 83}, {55, 58}, {6, 14}, {7, 16}, {10, 26}});
        Phone.select(1);
        Phone.waitForState(6, 3000);
        // Friendly, Competitions, Scenarios, Create-a-team, Challenges; Quick match loads a match.
        eachItemOpensItsScreen(6, new int[][] {{3, 27}, {4, 9}, {110, 84}, {92, 78}, {85, 67}, {2, 7}});
    }
}
