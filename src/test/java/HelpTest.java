import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help: the game modes, the controls and the screens, each topic to its page, and About. */
public class HelpTest {
    @Test
    public void eachTopicListOpensItsPagesAndAboutOpens() throws Throwable {
        Phone.toMainMenu();
        Phone.select(7);
        assertEquals(16, Phone.waitForState(16, 3000));
        // Topic list row -> list state -> page state: game modes (13), controls (18), screens.
        int[][] topics = {{57, 17, 20, 13}, {58, 19, 22, 18}, {59, 18, 21, 4}};
        for (int[] topic : topics) {
            Phone.select(topic[0]);
            assertEquals(topic[1], Phone.waitForState(topic[1], 3000));
            assertEquals("topics on " + topic[1], topic[3], Phone.getInt("GameScreen", "altOffsetY"));
            // DOWN then FIRE opens the second row's page, so each list needs two rows at least.
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            assertEquals(topic[2], Phone.waitForState(topic[2], 3000));
            // RSK goes back one level at a time: page to list, then list to the help menu.
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(topic[1], Phone.waitForState(topic[1], 3000));
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(16, Phone.waitForState(16, 3000));
        }
        Phone.select(9);
        assertEquals("About", 23, Phone.waitForState(23, 3000));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(16, Phone.waitForState(16, 3000));
    }
}
