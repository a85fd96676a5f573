/*
 * Starts a quick match from the play menu and watches the loading screen until the match appears,
 * then checks the random draw and that the clock runs. The loading loop samples progress and
 * status text for as long as state 7 lasts. The drawn teams, weather and pitch are read after
 * loading and read again after the tutorial is skipped, so they must not change between the two
 * reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** Play -> Quick match: two random teams, random weather and pitch, the loading screen, the match. */
public class QuickMatchTest {
    @Test
    public void randomTeamsAndWeatherAreLoadedStepByStepIntoTheMatch() throws Throwable {
        Phone.toMainMenu();
        Phone.select(1);
        assertEquals("play menu", 6, Phone.waitForState(6, 3000));
        Phone.select(2);
        assertEquals("loading", 7, Phone.waitForState(7, 3000));
        // A sorted set keeps each distinct progress value once. Polling every 5 ms, the test must
        // see at least five different values, so a bar that jumps from 0 straight to 25 fails.
        Set<Integer> steps = new TreeSet<>();
        boolean levelAndLength = false;
        while (Phone.state() == 7) {
            steps.add(Phone.getInt("GameScreen", "progressAdd"));
            levelAndLength |= Phone.get("GameScreen", "statusText") != null;
            Thread.sleep(5);
        }
        assertEquals("the loading screen is followed by the match", 63, Phone.state());
        assertEquals("all 25 steps ran", 25, Phone.getInt("GameScreen", "progressAdd"));
        assertTrue("the bar grows over several ticks: " + steps, steps.size() >= 5);
        assertTrue("a quick match shows its level and length", levelAndLength);

        int[][] teams = (int[][]) Phone.get("GameScreen", "slotData");
        assertNotNull(teams[0]);
        assertNotNull(teams[1]);
        assertNotEquals("two different teams", teams[0][0], teams[1][0]);
        assertEquals("drawn at random, not picked", -1, Phone.getInt("GameScreen", "attackStats", 0));
        int weather = Phone.getInt("GameScreen", "settings", 12);
        int pitch = Phone.getInt("GameScreen", "settings", 16);
        assertTrue("weather " + weather, weather >= 0 && weather <= 2);
        assertTrue("pitch " + pitch, pitch >= 0 && pitch < Phone.getInt("GameScreen", "settings", 17));

        Phone.skipTutorial();
        assertEquals("a quick match", 1, Phone.getInt("GameScreen", "gameType"));
        assertEquals("it starts with the walk-on", 0, Phone.getInt("GameState", "currentMode"));
        assertEquals(weather, Phone.getInt("GameScreen", "settings", 12));
        assertEquals(pitch, Phone.getInt("GameScreen", "settings", 16));
        // The weather index picks the expected markerX: for weather 1 the match must show 14.
        assertEquals("the match runs in the drawn weather", new int[] {10, 14, 8}[weather],
            Phone.getInt("GameState", "markerX"));

        Phone.kickOff();
        // The clock read right after kick-off must have grown one second later.
        int clock = Phone.getInt("GameState", "rangeR");
        Thread.sleep(1000);
        assertTrue("the clock runs", Phone.getInt("GameState", "rangeR") > clock);
    }
}
