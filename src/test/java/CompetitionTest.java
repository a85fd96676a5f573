/*
 * Drives the game through a league round, a cup round and a European cup draw, checking the state
 * reached after each menu step and reading the game's fields and saved records through Phone. Each
 * competition is entered with toCompetition, a team is picked with pickTeamAndDraw, and playRound
 * walks from the hub through toPreMatch to a played match and the round's results. The private
 * toMainMenu leaves through the pre-match menu. Tables and orders read after a round are cloned,
 * so they can later be compared with what Continue reloads after the live arrays have been dropped
 * at the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/**
 * A league round and a cup round: played, the other fixtures simulated, the tables updated, the
 * round saved, and both competitions continued through Continue/New (28) after the main menu.
 */
public class CompetitionTest {
    @Test
    public void leagueAndCupRoundsArePlayedSimulatedSavedAndContinued() throws Throwable {
        Phone.toMainMenu();

        // League, default pool of 16 teams: 15 rounds, 8 fixtures a round.
        toCompetition(24);
        // From the settings screen that toCompetition reaches for a fresh league, the left soft
        // key must lead to the format choice (29).
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("format", 29, Phone.waitForState(29, 3000));
        Phone.select(30);
        pickTeamAndDraw(37);
        assertEquals(256, Phone.getInt("GameScreen", "gameType"));
        // blinkTimer holds the league's round count: with 16 teams each meeting every other once,
        // 16 - 1 = 15.
        assertEquals("rounds", 15, Phone.getInt("GameScreen", "blinkTimer"));
        playRound();
        short[] league = (short[]) Phone.get("GameScreen", "cellWeights");
        for (int team = 0; team < 16; team++) {
            // Each team owns seven shorts in cellWeights: index 0 holds points and indexes 1..3
            // hold three result counters, so after one round exactly one counter is 1. The first
            // counter scores 3 points and the second 1.
            int row = team * 7;
            assertEquals("team " + team + " played once", 1, league[row + 1] + league[row + 2] + league[row + 3]);
            assertEquals("points", league[row + 1] * 3 + league[row + 2], league[row]);
        }
        // Eight fixtures filling 64 bytes gives 8 bytes per result.
        assertEquals("eight results", 64, ((byte[]) Phone.get("GameScreen", "nameBuffer")).length);
        byte[] saved = Phone.record("lg", 1);
        // saved[1] is the index of the next round: 1 after the first round, which is index 0.
        assertEquals("next round saved", 1, saved[1]);
        assertEquals("our team saved", Phone.getInt("GameScreen", "fadeDelay"), saved[3]);
        Phone.press(Phone.FIRE);
        assertEquals("league table", 37, Phone.waitForState(37, 3000));
        // Cloned because these arrays are dropped at the main menu (checked for the cup below),
        // and the copies are compared with what Continue reloads.
        byte[] leagueOrder = ((byte[]) Phone.get("GameScreen", "levelBytes")).clone();
        league = ((short[]) Phone.get("GameScreen", "cellWeights")).clone();
        toMainMenu();

        // Cup, 32 teams in groups of four then knockouts: 3 group rounds of 7.
        toCompetition(25);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("format", 29, Phone.waitForState(29, 3000));
        // Row 37 on the format screen opens a second choice of group formats (33), where row 39 is
        // picked.
        Phone.select(37);
        assertEquals("group formats", 33, Phone.waitForState(33, 3000));
        Phone.select(39);
        pickTeamAndDraw(38);
        assertEquals(512, Phone.getInt("GameScreen", "gameType"));
        // countdown holds the group rounds: four teams per group meet each other in 3 rounds.
        assertEquals("group rounds", 3, Phone.getInt("GameScreen", "countdown"));
        playRound();
        short[] cup = (short[]) Phone.get("GameScreen", "cellWeights");
        byte[] cupOrder = (byte[]) Phone.get("GameScreen", "levelBytes");
        // With all 32 teams playing once, 16 fixtures were played or simulated.
        for (int team = 0; team < 32; team++) {
            int row = team * 7;
            assertEquals("team " + team + " played once", 1, cup[row + 1] + cup[row + 2] + cup[row + 3]);
        }
        // levelBytes lists the teams group by group, four places each: place >> 2 is the group,
        // and the team index >> 2 must match it, so teams 0..3 sit in group 0. The (place & 3) !=
        // 0 test skips each group's first place, which has no predecessor in its group; place 5,
        // for example, is compared with place 4 and must not have more points.
        for (int place = 0; place < 32; place++) {
            assertEquals("a group's order holds its own four teams", place >> 2, cupOrder[place] >> 2);
            if ((place & 3) != 0) {
                assertTrue("group order by points", cup[cupOrder[place - 1] * 7] >= cup[cupOrder[place] * 7]);
            }
        }
        assertEquals("next round saved", 1, Phone.record("cup", 1)[1]);
        Phone.press(Phone.FIRE);
        assertEquals("group tables", 38, Phone.waitForState(38, 3000));
        cupOrder = ((byte[]) Phone.get("GameScreen", "levelBytes")).clone();
        cup = ((short[]) Phone.get("GameScreen", "cellWeights")).clone();
        toMainMenu();
        // The tables must be released at the main menu, which is why the clones above are kept.
        assertNull("tables dropped at the main menu", Phone.get("GameScreen", "cellWeights"));

        // Continue brings back each round and its tables from the record.
        toCompetition(24);
        assertEquals("league saved: continue or new", 28, Phone.waitForState(28, 3000));
        // Row 29 is Continue; the round index fadeMax must be 1, the second round, and both arrays
        // must equal the copies taken before leaving.
        Phone.select(29);
        assertEquals("league table", 37, Phone.waitForState(37, 5000));
        assertEquals("round 2", 1, Phone.getInt("GameScreen", "fadeMax"));
        assertArrayEquals(league, (short[]) Phone.get("GameScreen", "cellWeights"));
        assertArrayEquals(leagueOrder, (byte[]) Phone.get("GameScreen", "levelBytes"));
        toMainMenu();
        toCompetition(25);
        assertEquals("cup saved: continue or new", 28, Phone.waitForState(28, 3000));
        Phone.select(29);
        assertEquals("group tables", 38, Phone.waitForState(38, 5000));
        assertEquals("round 2", 1, Phone.getInt("GameScreen", "fadeMax"));
        assertArrayEquals(cup, (short[]) Phone.get("GameScreen", "cellWeights"));
        assertArrayEquals(cupOrder, (byte[]) Phone.get("GameScreen", "levelBytes"));
        toMainMenu();

        // New deletes the save and starts over at the settings.
        toCompetition(24);
        assertEquals(28, Phone.waitForState(28, 3000));
        // Row 28 is New, which must lead to the settings of a fresh league.
        Phone.select(28);
        assertEquals("settings of a new league", 27, Phone.waitForState(27, 3000));
        // Reading a deleted record store raises RecordStoreNotFoundException, so reaching fail
        // means the save survived.
        try {
            Phone.record("lg", 1);
            fail("the league save is deleted");
        } catch (RecordStoreNotFoundException expected) {
        }

        // European cup, 32 teams: its group rounds follow the stored round patterns.
        assertEquals("back to the main menu", 5, Phone.pressUntil(Phone.RIGHT_SOFT, 5));
        // The trophy room frees its own picture, not the European cup's format pictures.
        Phone.select(55);
        // Visits the trophy room and backs out to the main menu before the European cup, so that
        // its format pictures are opened after the trophy room has freed its own.
        assertEquals("records", 58, Phone.waitForState(58, 3000));
        Phone.select(88);
        assertEquals("trophy room", 76, Phone.waitForState(76, 3000));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(58, Phone.waitForState(58, 3000));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, Phone.waitForState(5, 3000));
        Phone.select(27);
        assertEquals("settings", 27, Phone.waitForState(27, 3000));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("format", 29, Phone.waitForState(29, 3000));
        Phone.select(41);
        assertEquals("country grid", 41, Phone.waitForState(41, 3000));
        // FIRE on the country grid accepts the highlighted country; the team grid and draw then
        // follow as for the other competitions.
        Phone.press(Phone.FIRE);
        pickTeamAndDraw(38);
        Phone.press(Phone.FIRE);
        assertEquals("fixtures", 39, Phone.waitForState(39, 3000));
        // dataBytes stores each fixture as a home and away byte pair, fixture m at 2m and 2m + 1,
        // so 16 fixtures fill 32 bytes; a team index >> 2 names its group, as in the cup order.
        byte[] fixtures = (byte[]) Phone.get("GameScreen", "dataBytes");
        assertEquals("16 group fixtures", 32, fixtures.length);
        for (int match = 0; match < 16; match++) {
            byte home = fixtures[match << 1];
            byte away = fixtures[(match << 1) + 1];
            assertTrue("two teams of one group: " + home + "-" + away, home != away && home >> 2 == away >> 2);
        }
    }

    /** Main menu -> Play -> Competitions -> the competition's row. */
    private static void toCompetition(int row) throws Throwable {
        Phone.select(1);
        assertEquals("play menu", 6, Phone.waitForState(6, 3000));
        Phone.select(4);
        assertEquals("competitions", 9, Phone.waitForState(9, 3000));
        Phone.select(row);
        // Any state above 9 counts, because a saved competition opens continue-or-new (28) while a
        // fresh one opens its settings (27).
        assertTrue("settings or continue", Phone.waitForStateOtherThan(9, 3000) > 9);
    }

    /** Picks the second team of the first league (42), then the draw (35) leads to the hub. */
    private static void pickTeamAndDraw(int hub) throws Throwable {
        assertEquals("team grid", 42, Phone.waitForState(42, 3000));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // Up to 20 s are allowed, since the draw runs before the hub appears.
        assertEquals("draw, then the tables", hub, Phone.waitForState(hub, 20000));
    }

    /** From a hub screen through the fixtures (39) and kits (43) to the pre-match menu (44). */
    private static void toPreMatch() throws Throwable {
        // Takes at most ten screen steps: on screen 31 row 47 is picked and on any other screen
        // FIRE is pressed, each time waiting for the state to change; the assert after the loop
        // catches a run that never reached 44.
        for (int tries = 0; Phone.state() != 44 && tries < 10; tries++) {
            int state = Phone.state();
            if (state == 31) {
                Phone.select(47);
            } else {
                Phone.press(Phone.FIRE);
            }
            Phone.waitForStateOtherThan(state, 5000);
        }
        assertEquals("pre-match menu", 44, Phone.state());
        // Its rows (kick-off ... main menu) are set by the entry that follows the state change.
        for (long end = System.currentTimeMillis() + 3000; Phone.getInt("GameScreen", "cubeTypes", 0) != 20
                && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
    }

    /** Plays our fixture of the round and continues from the post-match menu to the results. */
    private static void playRound() throws Throwable {
        toPreMatch();
        Phone.select(20);
        assertEquals("match", 63, Phone.waitForState(63, 30000));
        // playMatch gets up to 240 s to play the match out and returns the state reached, which
        // must be the match stats (49).
        assertEquals("match stats", 49, Phone.playMatch(240000));
        Phone.press(Phone.FIRE);
        assertEquals("post-match menu", 52, Phone.waitForState(52, 5000));
        // Row 78 on the post-match menu must lead to the round's results (39) rather than the end
        // of the competition.
        Phone.select(78);
        assertEquals("results of the round, not the end", 39, Phone.waitForState(39, 10000));
    }

    private static void toMainMenu() throws Throwable {
        // Reuses toPreMatch because the pre-match menu carries a main-menu row (23), which is
        // reachable from any hub.
        toPreMatch();
        Phone.select(23);
        assertEquals("main menu", 5, Phone.waitForState(5, 5000));
    }
}
