import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import org.junit.Test;

/** Scenarios (84 -> 85 briefing -> match -> 85 result): a won level opens the next one. */
public class ScenarioTest {
    @Test
    public void wonScenarioIsSavedAndOpensTheNextLevel() throws Throwable {
        Phone.toMainMenu();
        Phone.select(1);
        assertEquals("play menu", 6, Phone.waitForState(6, 5000));
        Phone.select(110);
        assertEquals("level list", 84, Phone.waitForState(84, 5000));
        assertEquals("level 1 playable", 111, Phone.getInt("GameScreen", "cubeTypes", 0));
        assertEquals("level 2 locked", 105, Phone.getInt("GameScreen", "cubeTypes", 1));

        // A level's result is the shoot-out that ends a goalless match; a lost one takes the
        // failure path and the level is played again.
        boolean won = false;
        // Up to three attempts, since a level can be lost. Every attempt, won or lost, must still
        // return to the list and save.
        for (int attempt = 0; attempt < 3 && !won; attempt++) {
            Phone.press(Phone.FIRE);
            assertEquals("briefing", 85, Phone.waitForState(85, 5000));
            Phone.press(Phone.FIRE);
            assertEquals("the scenario ends on its result screen", 85, Phone.playMatch(240000));
            // halfFinished holds whether this level was won.
            won = (Boolean) Phone.get("GameScreen", "halfFinished");
            for (int i = 0; i < 10 && Phone.state() == 85; i++) {
                Phone.press(Phone.FIRE);
            }
            assertEquals("back to the level list", 84, Phone.waitForState(84, 15000));
            // Byte 8 of record 1 of "cnf" holds the progress: 1 after a win, 0 while none.
            assertEquals("saved progress", won ? 1 : 0, Phone.record("cnf", 1)[8]);
            assertEquals("level 2 after " + (won ? "a win" : "a loss"), won ? 111 : 105,
                Phone.getInt("GameScreen", "cubeTypes", 1));
        }
        // A shoot-out is lost only when one of our kicks goes wide first: three losses in a row
        // leave the win path untried this run.
        assumeTrue("a scenario won in three tries", won);
        assertEquals("the list opens on the next level", 1, Phone.getInt("GameScreen", "winType"));
        assertEquals("level 3 still locked", 105, Phone.getInt("GameScreen", "cubeTypes", 2));
    }
}
