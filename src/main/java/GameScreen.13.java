import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game screen that handles all game states and rendering
 */
public final class GameScreen extends Canvas implements Runnable {

    private static byte[] gameData;
    private static byte[] fontData;
    private static final int[][] lookupTables;
    private static final int[] frameOffsets;
    private static int tickCount;
    private static final String[] fixedStrings;
    private static final int[] altIds;
    private static short[] shortTable;
    private static int[] indexTable;
    /**
     * settings[0], [2], [8] and [10] are saved packed into one cnf byte. [0] and [2] must stay
     * within 0–3, and [8] and [10] within 0–1.
     */
    public static final int[] settings;
    private static short[][] actionTables;
    private static final int[] rowData;
    private static int pressedKeys;
    /**
     * Key bookkeeping is rebuilt every tick. [0] holds the keys held and [3] its complement. [4]
     * holds pressed keys still held, [7] the last pressed mask and [8] idle ticks. [5] and [6] are
     * one-tick events, and [1] and [2] are the repeat mask and its countdown.
     */
    public static final int[] keyState;
    private static MIDlet midlet;
    public static Graphics graphics;
    public static boolean demoMode;
    private static String lastText;
    private static byte demoType;
    private static boolean hasSaveData;
    private static Image bootImage;
    private static Image introImage;
    private static Image backdropImage;
    private static Image logoImage;
    private static Image arrowImage;
    private static Image panelImage;
    private static Image frameImage;
    private static Image buttonImage;
    private static Image barImage;
    private static Image pitchImage;
    private static Image ballImage;
    private static Image kitImage;
    private static Image headerImage;
    private static Image badgeImage;
    public static byte[] assetData;
    /**
     * Unlock bits saved in cnf. 1 and 2 come from competition and match wins, and 4 is set at page
     * 31 in gameType 4096.
     */
    private static int flags;
    private static byte colorMode;
    private static short score;
    /**
     * One bit per stored record: 1 for lg, 2 for cup, 4 for sc and 8 for uefa. Bit 16 is cleared
     * when the stored version hash differs.
     */
    private static byte saveFlags;
    public static byte difficulty;
    private static int cupProgress;
    private static int leagueRecordSize;
    private static int attackStat;
    private static int defenseStat;
    private static String bodyText;
    public static int activeIndex;
    private static final int[] offsets;
    private static byte gameSpeed;
    private static int pendingCount;
    private static int[] listData;
    public static String[] labels;
    private static String[] buttonLabels;
    private static int savedFrameTick;
    private static int ballPosition;
    public static int playerMatchIndex;
    private static int currentPage;
    private static int roundCount;
    private static int groupRoundCount;
    /**
     * Three ints per team: the id (saved as 16 bits), a byte from assetData at that id, and packed
     * 4-bit skills.
     */
    private static int[] cellInfo;
    private static int cellTotal;
    private static int listOffset;
    private static int entryCount;
    /**
     * In knockout play, three shorts per team: rounds won, then goals as first and second fixture
     * slot. Both goal counts return to 0 when the team advances.
     */
    private static short[] cellWeights;
    /**
     * Team index at each table position, with [0] the leader. It is reset to identity for a new
     * season.
     */
    private static byte[] ballBytes;
    /**
     * Two team indices per fixture: [2m] is home and [2m+1] is away.
     */
    public static byte[] fixtures;
    private static byte[] roundResults;
    private static int fixtureCount;
    private static byte modeFlags;
    private static boolean seasonFinished;
    private static int menuOffset;
    private static byte[] knockoutData;
    private static int[] order;
    private static boolean firstPlayer;
    private static boolean bonusFlag;
    private static int[] ballPositions;
    private static int scrollOffset;
    public static String infoText;
    private static int listTop;
    private static int itemCount;
    private static short[] activeFrames;
    private static String[] menuItems;
    private static int highlightRow;
    private static int selectedIndex;
    private static boolean exiting;
    private static int cursorCounter;
    private static long animStartTime;
    private static int previousState;
    public static int defaultState;
    /**
     * Setting this away from defaultState makes the next tick run the old state's exit handler and
     * the new state's entry handler.
     */
    private static int nextState;
    private static int actionCount;
    private static String headerText;
    public static short gameType;
    public static short deviceMode;
    private static int columnWidth;
    private static int pageIndex;
    private static String[] names;
    private static int tableRow;
    public static int activePlayer;
    private static int tableColumn;
    public static int awaySide;
    private static int[] slotIds;
    private static int[] actionResult;
    public static int[][] slotData;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTarget;
    private static int scrollSpeed;
    private static int panelX;
    private static int panelY;
    private static int itemOffset;
    private static int bannerY;
    private static int bannerX;
    private static int bannerWidth;
    private static int inputMode;
    private static int inputX;
    private static int inputY;
    private static int timer;
    private static long clockStart;
    private static int messageId;
    private static int extraOffset;
    public static int backState;
    public static int awayShots;
    private static int[] lineBreaks;
    private static int tickerX;
    private static int tickerWidth;
    private static int tickerIndex;
    private static int tickerDelay;
    private static short extraCode;
    private static byte[] newsData;
    private static byte[] liveData;
    public static int frameTick;
    private static int blinkTicks;
    private static long renderStart;
    private static int fadeStep;

    /**
     * One game tick: key bookkeeping, any pending state change (exit of the old state, then entry
     * of the new), the current state's update, and then the next tick is queued.
     */
    public final void paint(Graphics gfx) {
        graphics = gfx;

        frameTick++;

        // Takes one snapshot per tick, so every step below sees the same mask.
        keyState[0] = pressedKeys;
        keyState[3] = ~keyState[0];
        // Pressed bits drop out as soon as their key is no longer held. [9], in turn, keeps only
        // the bits of keys not held this tick.
        keyState[4] &= keyState[0];
        keyState[9] &= keyState[3];

        // [5] and [6] are one-tick events and are cleared on every tick.
        keyState[5] = 0;
        keyState[6] = 0;

        // If the same mask is pressed again before five idle ticks have passed, [6] is raised. A
        // different mask only replaces [7]. Every press restarts the idle count.
        if (keyState[4] != 0) {
            if (keyState[4] != keyState[7]) {
                keyState[7] = keyState[4];
            } else if (keyState[8] < 5) {
                keyState[6] = keyState[7];
            }
            keyState[8] = 0;
        } else {
            // Counts ticks with nothing pressed. On exactly the fifth, [5] reports the last mask
            // once. The counter keeps growing after that, so it cannot fire again until a press
            // resets it.
            keyState[8]++;
            if (keyState[8] == 5) {
                keyState[5] = keyState[7];
            }
        }

        int repeatKeys;
        // Any held key in mask 0x1ef0f refreshes [1] and starts a 12-tick hold-over. Example: a
        // key held until tick 100 keeps [1] set through tick 112, and it is cleared on tick 113.
        if ((repeatKeys = keyState[0] & 0x1ef0f) != 0) {
            keyState[1] = repeatKeys;
            keyState[2] = 12;
        } else if (keyState[2] != 0) {
            keyState[2]--;
        } else {
            keyState[1] = 0;
        }

        // A change requested through nextState is applied before the current state's update.
        if (nextState != defaultState) {

            new StringBuffer().append("Exit state: ").append(defaultState).toString();

            // Slow-loading target states first get one frame with the busy indicator
            if (!exiting && (0x80000000000L & 1L << nextState) != 0L) {
                // Records that the busy frame was shown, so the next tick carries out the change
                // instead of drawing it again.
                exiting = true;

                // Anchor 24 is TOP | RIGHT, which puts the indicator's top-right corner at (319,
                // 1).
                graphics.drawImage(arrowImage, 319, 1, 24);

                // The tick ends here, skipping the state update and resetSlotPairs.
                GameMidlet.display.callSerially(this);

                return;
            }
            exiting = false;

            // Exit handlers for the state being left run here. Several free images or buffers and
            // call System.gc so the entry handler has room. Some replace nextState.
            switch (defaultState) {
                case 0:
                    // Picks the strings block by the language setting. Char 49 is '1', so
                    // settings[4] of 2 reads block '3'.
                    labels = readStrings((char) (49 + settings[4]), 438);
                    setRowKey(79, 242);
                    setFlagBits(2);
                    setRowValue(79, 0);
                    break;
                case 2:
                    colorMode = 1;
                    saveSettings();
                    break;
                case 3:
                    // The boot image references are dropped before the menu images load.
                    bootImage = null;
                    introImage = null;

                    loadImages();
                    loadPanelImages(true);

                    System.gc();
                    break;
                case 4:
                    backdropImage = null;
                    System.gc();
                    break;
                case 6:
                    exitInfoScreen();
                    break;
                case 7:
                    headerText = null;
                    pressedKeys = 0;
                    break;
                case 14:
                    saveSettings();
                    break;
                case 16:
                    if (nextState == 62) {
                        releaseAll();
                    }
                    break;
                case 20:
                case 21:
                    listData = null;
                    break;
                case 22:
                    listData = null;
                    break;
                case 26:
                case 51:
                    headerText = null;
                    // Runs only on inputMode 0, and only when the state was not entered from state
                    // 5.
                    if (inputMode == 0 && previousState != 5) {
                        resetGame(true);
                        // In demo mode, except demoType 2, state 24 comes first and the requested
                        // target is pushed.
                        if (demoMode && demoType != 2) {
                            pushState(nextState);
                            nextState = 24;
                        }
                    }
                    break;
                case 27:
                    saveSettings();
                    if ((gameType & 0xf00) == 0) {
                        barImage = null;
                        System.gc();
                    }
                    break;
                case 28:
                    exitDivisionSelect();
                    break;
                case 29:
                    if (inputMode == 0) {
                        if (activeIndex == 0) {
                            actionResult[activePlayer] = 0;
                            break;
                        }
                        if (gameType == 2048) {
                            if (4 == activeIndex) {
                                // Blocks the event thread for 350 ms before the jingle, so no tick
                                // runs meanwhile.
                                try {
                                    Thread.sleep(350L);
                                } catch (Exception e) {
                                }

                                GameMidlet.playJingle(11);
                            }

                            logoImage = null;
                            loadGameImage();
                        }
                    }
                    break;
                case 32:
                    releaseBuffers();
                    break;
                case 33:
                case 34:
                    if (inputMode == 0) {
                        // shortTable holds three entries per frame id, and the first of them is
                        // the message id.
                        messageId = shortTable[activeFrames[selectedIndex] * 3];
                        actionResult[activePlayer] = getModeCode();
                        currentPage = 0;
                    }
                    break;
                case 35:
                    if (inputMode == 0) {
                        initStateStack();
                    }
                    headerImage = null;
                    System.gc();
                    break;
                case 36:
                    badgeImage = null;
                    System.gc();
                    break;
                case 41:
                    if (inputMode == 0) {
                        int choice;
                        if (!demoMode) {
                            // offsets holds pairs, and the even entry of pair actionCount is the
                            // choice.
                            choice = offsets[actionCount << 1];
                        } else if (demoType != 1) {
                            choice = 9;
                        } else {
                            choice = 10;
                        }

                        // With no slot data for the active player, the choice is stored for that
                        // side. Otherwise it goes to awaySide.
                        if (slotData[activePlayer] == null) {
                            actionResult[activePlayer] = choice;
                            break;
                        }
                        actionResult[awaySide] = choice;
                    }
                    break;
                case 44:
                    if (inputMode == 0 && activeFrames[selectedIndex] == 77) {
                        Match.startLevel(3);
                    }
                    break;
                case 46:
                    listData = null;
                    break;
                case 47:
                    if (nextState == 62) {
                        releaseAll();
                    }
                    break;
                case 48:
                    setRowSelected(63, false);
                    if (inputMode == 1) {
                        Match.syncScoreboard(true);
                        releaseAll();
                    }
                    break;
                case 52:
                    {
                        short action;
                        // Actions 0, 69 and 70 leave without recording the match.
                        if ((action = activeFrames[selectedIndex]) != 69 && action != 70 && action != 0) {
                            animStartTime = 0L;
                            if (demoMode) {
                                pushState(nextState);
                                nextState = 24;
                            }
                            if (gameType == 4096) {
                                // The page advances only when bit 4 is still clear, the active
                                // side won per displayFlags, and awaySide's slot id equals the
                                // current page. At page 31 it stops, and bit 4 is set instead.
                                if ((flags & 4) == 0 && (Match.displayFlags & 1) == activePlayer
                                        && slotIds[awaySide] == currentPage) {
                                    if (currentPage < 31) {
                                        currentPage++;
                                    } else {
                                        flags |= 4;
                                    }

                                    extraCode += 5;
                                    saveProgress();
                                    // The original target is pushed first, then 57, and state 53
                                    // is entered now.
                                    pushState(nextState);
                                    pushState(57);
                                    nextState = 53;
                                }
                            } else if ((gameType & 0xf00) != 0) {
                                int savedRound = currentPage;
                                byte savedModeFlags = 0;
                                int outcome;
                                // The knockout branch runs only when bits 0x500 of gameType are
                                // clear and the group bit (modeFlags & 1) is off. Every other
                                // competition, including group play, goes to the table branch.
                                if ((gameType & 0x500) == 0 && (modeFlags & 1) == 0) {
                                    // Knockout round
                                    savedModeFlags = modeFlags;
                                    int result = 0;
                                    // Each fixture gets eight bytes. 0 holds the winning team or
                                    // -1, 1 holds the 0x30 outcome bits, 2–3 the goals, 4–5 the
                                    // shootout or extra score, and 6–7 the goal totals from
                                    // cellWeights.
                                    roundResults = new byte[fixtureCount << 3];
                                    for (int match = 0; fixtureCount != match; match++) {
                                        int base = match << 3;
                                        byte homeTeam = fixtures[match << 1];
                                        byte awayTeam = fixtures[(match << 1) + 1];
                                        int winner = -1;
                                        if (playerMatchIndex == match) {
                                            byte opponent = fixtures[(playerMatchIndex << 1) + awaySide];
                                            int playerRow = ballPosition * 3;
                                            int opponentRow = opponent * 3;
                                            // Results are indexed by side: +2/+3 hold the goals,
                                            // and +4/+5 hold the low byte of counters[2 + side]
                                            // plus counters[4 + side].
                                            roundResults[base + 2 + activePlayer] = (byte) Match.counters[activePlayer];
                                            roundResults[base + 4 + activePlayer] = (byte) ((Match.counters[2 + activePlayer] & 0xff)
                                                    + Match.counters[4 + activePlayer]);
                                            // The goals go to the slot for the side the player had
                                            // in this leg.
                                            cellWeights[playerRow + 1 + activePlayer] += (short) Match.counters[activePlayer];
                                            roundResults[base + 2 + awaySide] = (byte) Match.counters[awaySide];
                                            roundResults[base + 4 + awaySide] = (byte) ((Match.counters[2 + awaySide] & 0xff)
                                                    + Match.counters[4 + awaySide]);
                                            cellWeights[opponentRow + 1 + awaySide] += (short) Match.counters[awaySide];
                                            // A winner is set only in a single-leg tie (bit 4
                                            // clear) or when bit 8 is set. Otherwise the leg is
                                            // recorded with no winner.
                                            if ((modeFlags & 4) == 0 || (modeFlags & 8) != 0) {
                                                int winnerRow;
                                                if ((Match.displayFlags & 1) == activePlayer) {
                                                    winnerRow = playerRow;
                                                    winner = ballPosition;
                                                } else {
                                                    winnerRow = opponentRow;
                                                    winner = opponent;
                                                    result = 1;
                                                }
                                                roundResults[base + 1] = (byte) (Match.displayFlags & 0x30);
                                                roundResults[base + 6 + activePlayer] = (byte) (cellWeights[playerRow + 1]
                                                        + cellWeights[playerRow + 2]);
                                                roundResults[base + 6 + awaySide] = (byte) (cellWeights[opponentRow + 1]
                                                        + cellWeights[opponentRow + 2]);
                                                // The winner gains one round won, and its leg goals
                                                // restart at zero.
                                                cellWeights[winnerRow]++;
                                                cellWeights[winnerRow + 1] = 0;
                                                cellWeights[winnerRow + 2] = 0;
                                            }
                                            finishPlayerMatch();
                                        } else {
                                            int[] matchStats = new int[10];
                                            int homeRow = homeTeam * 3;
                                            int awayRow = awayTeam * 3;
                                            simulateMatch(homeTeam, awayTeam, matchStats);
                                            roundResults[base + 2] = (byte) matchStats[0];
                                            cellWeights[homeRow + 1] += (short) matchStats[0];
                                            roundResults[base + 3] = (byte) matchStats[1];
                                            cellWeights[awayRow + 2] += (short) matchStats[1];
                                            // A deciding leg is settled on aggregate. A -1 from
                                            // aggregateWinner counts as level and goes to a
                                            // shootout.
                                            if (isDecidingLeg()) {
                                                if ((winner = aggregateWinner(homeRow, awayRow, null)) == -1) {
                                                    winner = 2;
                                                }
                                            } else if ((modeFlags & 4) == 0) {
                                                if (matchStats[0] > matchStats[1]) {
                                                    winner = 0;
                                                } else if (matchStats[0] < matchStats[1]) {
                                                    winner = 1;
                                                } else {
                                                    winner = 2;
                                                }
                                            }
                                            if (winner == 2) {
                                                // Penalty shootout, weighted by the teams' skill nibbles
                                                int[] stats = matchStats;
                                                byte away = awayTeam;
                                                int homeSkills = cellInfo[homeTeam * 3 + 2];
                                                int awaySkills = cellInfo[away * 3 + 2];
                                                // Each weight is 5 plus five 4-bit skill values, so
                                                // it lies between 5 and 80. Example: skills 0x12345
                                                // give 5 + 5 + 4 + 3 + 2 + 1 = 20.
                                                int homeWeight = 5;
                                                int awayWeight = 5;
                                                for (int nibble = 0; nibble < 5; nibble++) {
                                                    homeWeight += homeSkills >> (nibble << 2) & 0xf;
                                                    awayWeight += awaySkills >> (nibble << 2) & 0xf;
                                                }
                                                // The home side wins the shootout when the pick
                                                // falls below its weight, so a higher skill sum
                                                // raises its chance.
                                                int pick = Rand.nextInt(0, homeWeight + awayWeight);
                                                int loserGoals;
                                                // The winner's score starts one above the loser's,
                                                // so a shootout cannot end level. A loser score
                                                // below 4 may add one more.
                                                int winnerGoals = (loserGoals = Rand.nextInt(0, 8)) + 1;
                                                if (loserGoals < 4) {
                                                    winnerGoals += Rand.nextInt(0, 2);
                                                }
                                                if (pick < homeWeight) {
                                                    stats[3] = loserGoals;
                                                    stats[2] = winnerGoals;
                                                } else {
                                                    stats[2] = loserGoals;
                                                    stats[3] = winnerGoals;
                                                }
                                                roundResults[base + 4] = (byte) matchStats[2];
                                                roundResults[base + 5] = (byte) matchStats[3];
                                                if (matchStats[2] > matchStats[3]) {
                                                    // Outcome codes are 0 for a home win, 1 for an away
                                                    // win and 2 for level. 16 and 17 are home and away
                                                    // wins on penalties. Bit 0 picks the side, and the
                                                    // 0x30 bits mark a shootout.
                                                    winner = 16;
                                                } else {
                                                    winner = 17;
                                                }
                                            }
                                            if (winner != -1) {
                                                roundResults[base + 6] = (byte) (cellWeights[homeRow + 1] + cellWeights[homeRow + 2]);
                                                roundResults[base + 7] = (byte) (cellWeights[awayRow + 1] + cellWeights[awayRow + 2]);
                                                // The 0x30 bits are stored before winner is replaced
                                                // by the team index below.
                                                roundResults[base + 1] = (byte) (winner & 0x30);
                                                int winnerRow;
                                                if ((winner & 1) == 0) {
                                                    winner = homeTeam;
                                                    winnerRow = homeRow;
                                                } else {
                                                    winner = awayTeam;
                                                    winnerRow = awayRow;
                                                }
                                                cellWeights[winnerRow]++;
                                                cellWeights[winnerRow + 1] = 0;
                                                cellWeights[winnerRow + 2] = 0;
                                            }
                                            applyMatchResult(matchStats, homeTeam, awayTeam);
                                        }
                                        // This stays -1 when no team went through in this fixture.
                                        roundResults[base] = (byte) winner;
                                    }
                                    // The round advances only while the player is still in.
                                    // Reaching roundCount means the competition is won (2).
                                    if (result == 0) {
                                        advanceRound(true);
                                        if (currentPage == roundCount) {
                                            result = 2;
                                        }
                                    }
                                    sortStandings();
                                    refreshStandings(false);
                                    // outcome is 0 when the competition goes on, 1 when the
                                    // player's team is out, and 2 when the competition is won.
                                    outcome = result;
                                } else {
                                    // League or group round
                                    roundResults = new byte[fixtureCount << 3];
                                    for (int match = 0; fixtureCount != match; match++) {
                                        int base = match << 3;
                                        byte homeTeam = fixtures[match << 1];
                                        byte awayTeam = fixtures[(match << 1) + 1];
                                        // League fixtures have no winner entry.
                                        roundResults[base] = -1;
                                        if (playerMatchIndex == match) {
                                            roundResults[base + 2] = (byte) Match.counters[0];
                                            roundResults[base + 3] = (byte) Match.counters[1];
                                            // League rows are 7 wide, unlike the 3-wide knockout
                                            // rows in cellWeights.
                                            addLeagueResult(homeTeam * 7, awayTeam * 7, (short) Match.counters[0], (short) Match.counters[1]);
                                            finishPlayerMatch();
                                            if ((modeFlags & 2) != 0) {
                                                recordHeadToHead(homeTeam, awayTeam, (short) Match.counters[0], (short) Match.counters[1]);
                                            }
                                        } else {
                                            int[] matchStats = new int[10];
                                            simulateMatch(homeTeam, awayTeam, matchStats);
                                            roundResults[base + 2] = (byte) matchStats[0];
                                            roundResults[base + 3] = (byte) matchStats[1];
                                            addLeagueResult(homeTeam * 7, awayTeam * 7, (short) matchStats[0], (short) matchStats[1]);
                                            applyMatchResult(matchStats, homeTeam, awayTeam);
                                            if ((modeFlags & 2) != 0) {
                                                recordHeadToHead(homeTeam, awayTeam, (short) matchStats[0], (short) matchStats[1]);
                                            }
                                        }
                                    }
                                    int result = 0;
                                    if ((modeFlags & 1) != 0) {
                                        // Groups hold four teams each, so a cellTotal of 16 gives
                                        // four groups that are sorted separately.
                                        int groupCount = cellTotal >> 2;
                                        for (int group = 0; groupCount != group; group++) {
                                            int first = group << 2;
                                            int moved = 0;
                                            sortTable(first, first + 4);
                                        }
                                        // This is the start of the player's group of four.
                                        // Example: position 13 gives 12.
                                        int groupStart = ballPosition >> 2 << 2;
                                        // On the last group round, the player's team is out unless
                                        // it is in one of the top two places of its group.
                                        if (currentPage == groupRoundCount - 1 && ballBytes[groupStart] != ballPosition
                                                && ballBytes[groupStart + 1] != ballPosition) {
                                            result = 1;
                                        }
                                    } else {
                                        sortTable(0, cellTotal);
                                    }
                                    if (result == 0) {
                                        if ((gameType & 0x100) != 0 && (modeFlags & 4) != 0) {
                                            // Precedence is & before ^ before |, so this flips bit
                                            // 8 and leaves the rest. Example: 0x0C becomes 0x04
                                            // and 0x04 becomes 0x0C.
                                            modeFlags = (byte) (modeFlags & ~8 | modeFlags & 8 ^ 8);
                                        }
                                        // currentPage counts played rounds and is compared after
                                        // the increment.
                                        if (++currentPage == roundCount) {
                                            // Finishing top wins the competition, except in
                                            // gameType 1024 while firstPlayer is false.
                                            if (ballBytes[0] == ballPosition && (gameType != 1024 || firstPlayer)) {
                                                result = 2;
                                            } else if (gameType == 1024) {
                                                // In gameType 1024, bonusFlag is set by finishing in
                                                // places 0–1 with firstPlayer false, or in places
                                                // 14–15 with it true. It then decides which teams
                                                // swap when state 55 is left.
                                                if (!firstPlayer && (ballBytes[0] == ballPosition || ballBytes[1] == ballPosition)
                                                        || firstPlayer && (ballBytes[15] == ballPosition || ballBytes[14] == ballPosition)) {
                                                    bonusFlag = true;
                                                }
                                            } else {
                                                result = 1;
                                            }
                                        }
                                    }
                                    sortStandings();
                                    refreshStandings(false);
                                    outcome = result;
                                }
                                // Any final outcome ends the season and calls deleteSaves(false).
                                if (outcome != 0) {
                                    seasonFinished = true;
                                    deleteSaves(false);
                                }
                                // When the player is out, state 55 follows the turn screen.
                                if (outcome == 1) {
                                    nextState = 55;
                                }
                                // In every case the target is pushed and state 57 is entered
                                // first.
                                pushState(nextState);
                                nextState = 57;
                                if (outcome != 1) {
                                    if (outcome == 0) {
                                        // Save the competition record
                                        int extraCount;
                                        if (ballPositions == null) {
                                            extraCount = 0;
                                        } else {
                                            extraCount = ballPositions.length;
                                        }
                                        // The header holds 4 fixed bytes, 2 per entry id, 1 count
                                        // byte and 4 per extra int. Example: 16 entries and 2
                                        // extras give 4 + 32 + 1 + 8 = 45 bytes.
                                        int headerSize = 4 + (entryCount << 1) + 1 + (extraCount << 2);
                                        int recordSize;
                                        int recordFlag;
                                        String recordName;
                                        if (gameType == 256) {
                                            // writeTable is given 6 bytes per team.
                                            recordSize = headerSize + cellTotal * 6;
                                            recordFlag = 1;
                                            recordName = "lg";
                                        } else if (gameType == 1024) {
                                            // Each team gets 2 bytes of order and 6 of table, plus
                                            // one marker byte at the end.
                                            recordSize = headerSize + ((cellTotal << 3) + 1);
                                            recordFlag = 4;
                                            recordName = "sc";
                                        } else {
                                            if ((modeFlags & 1) != 0) {
                                                if ((modeFlags & 2) != 0) {
                                                    // These sizes must match the bytes written below,
                                                    // because the record is saved at exactly recordSize.
                                                    headerSize += knockoutData.length;
                                                }
                                                recordSize = headerSize + cellTotal * 6;
                                            } else {
                                                if ((modeFlags & 0x20) != 0) {
                                                    headerSize += ballBytes.length;
                                                }
                                                recordSize = headerSize + entryCount * 3;
                                            }
                                            if (gameType == 512) {
                                                recordFlag = 2;
                                                recordName = "cup";
                                            } else {
                                                recordFlag = 8;
                                                recordName = "uefa";
                                            }
                                        }
                                        byte[] record = new byte[recordSize];
                                        int pos = 0;
                                        pos++;
                                        // Byte 0 packs activeIndex into the high nibble and
                                        // settings[2] into the low one; settings[2] is a two-bit
                                        // field. Example: activeIndex 5 and settings[2] 2 give
                                        // 0x52.
                                        record[0] = (byte) (((activeIndex & 0xf) << 4) + settings[2]);
                                        pos++;
                                        record[1] = (byte) currentPage;
                                        pos++;
                                        record[2] = modeFlags;
                                        pos++;
                                        record[3] = (byte) ballPosition;
                                        // Team ids are written as 16 bits, high byte first.
                                        for (int team = 0; entryCount != team; team++) {
                                            int row = team * 3;
                                            record[pos++] = (byte) (cellInfo[row] >> 8);
                                            record[pos++] = (byte) cellInfo[row];
                                        }
                                        int end;
                                        if (gameType == 256) {
                                            end = writeTable(record, pos);
                                            // The record size is kept and later stored in cnf as
                                            // 16 bits, so records must stay under 65536 bytes.
                                            leagueRecordSize = recordSize;
                                        } else if (gameType == 1024) {
                                            int at = pos;
                                            byte[] out = record;
                                            for (int team = 0; cellTotal != team; team++) {
                                                out[at++] = (byte) (order[team] >> 8);
                                                out[at++] = (byte) order[team];
                                            }
                                            if (firstPlayer) {
                                                // The marker byte is 15 when firstPlayer is set,
                                                // otherwise 0.
                                                out[at++] = 15;
                                            } else {
                                                out[at++] = 0;
                                            }
                                            end = writeTable(out, at);
                                            attackStat = recordSize;
                                        } else {
                                            int at = pos;
                                            byte[] out = record;
                                            int tableEnd;
                                            if ((modeFlags & 1) != 0) {
                                                if ((modeFlags & 3) == 3) {
                                                    for (int k = 0; k < knockoutData.length; k++) {
                                                        out[at++] = knockoutData[k];
                                                    }
                                                }
                                                tableEnd = writeTable(out, at);
                                            } else {
                                                if ((modeFlags & 0x20) != 0) {
                                                    for (int k = 0; k < ballBytes.length; k++) {
                                                        out[at++] = ballBytes[k];
                                                    }
                                                }
                                                for (int team = 0; entryCount != team; team++) {
                                                    int row = team * 3;
                                                    // Each cellWeights value is cut to one byte.
                                                    out[at++] = (byte) cellWeights[row];
                                                    out[at++] = (byte) cellWeights[row + 1];
                                                    out[at++] = (byte) cellWeights[row + 2];
                                                }
                                                tableEnd = at;
                                            }
                                            end = tableEnd;
                                            if (gameType == 512) {
                                                cupProgress = recordSize;
                                            } else {
                                                defenseStat = recordSize;
                                            }
                                        }
                                        // Extras come last: a count byte, then each int high byte
                                        // first.
                                        record[end++] = (byte) extraCount;
                                        for (int k = 0; extraCount != k; k++) {
                                            record[end++] = (byte) (ballPositions[k] >> 24);
                                            record[end++] = (byte) (ballPositions[k] >> 16);
                                            record[end++] = (byte) (ballPositions[k] >> 8);
                                            record[end++] = (byte) ballPositions[k];
                                        }
                                        // Marks this record type as present in the saved
                                        // saveFlags.
                                        saveFlags |= recordFlag;
                                        saveRecord(recordName, record, recordSize);
                                        saveSettings();
                                        if ((gameType & 0xa00) != 0 && (modeFlags & 1) == 0) {
                                            modeFlags = savedModeFlags;
                                        }
                                        // The record keeps the advanced round. The in-memory round
                                        // goes back to its pre-round value, except in gameType
                                        // 1024 once the season has ended.
                                        if (gameType != 1024 || currentPage < roundCount) {
                                            currentPage = savedRound;
                                        }
                                    } else {
                                        pushState(nextState);
                                        nextState = 53;
                                    }
                                    int oldFlags = flags;
                                    String unlocked = "";
                                    if (seasonFinished) {
                                        int won;
                                        if ((gameType & 0x500) != 0) {
                                            won = ballBytes[0] == ballPosition ? 1 : 0;
                                        } else {
                                            // Winning a competition with groups means winning
                                            // every knockout round. Example: 7 rounds with 3 group
                                            // rounds needs 4 wins.
                                            won = cellWeights[ballPosition * 3] == roundCount - groupRoundCount ? 1 : 0;
                                        }
                                        if (won != 0) {
                                            // Bit 1 is granted once, only when settings[2] is 2,
                                            // and it sets settings[3] to 4. The boot state
                                            // reapplies this from the saved flags.
                                            if ((flags & 1) == 0 && settings[2] == 2) {
                                                flags |= 1;
                                                settings[3] = 4;
                                                unlocked = new StringBuffer().append(unlocked).append(labels[8]).append('|')
                                                        .toString();
                                            }
                                            messageId = 81;
                                        }
                                    } else if (gameType == 1024 && bonusFlag) {
                                        if (!firstPlayer) {
                                            messageId = 81;
                                        } else {
                                            messageId = 399;
                                        }
                                        pushState(nextState);
                                        nextState = 53;
                                    }
                                    // The unlock text is built only when this tick set a new bit.
                                    if (flags != oldFlags) {
                                        bodyText = new StringBuffer().append(labels[6]).append('|').append(unlocked).toString();
                                    }
                                }
                            } else if (!demoMode) {
                                int oldFlags = flags;
                                String unlocked = "";
                                // Bit 2 is granted on the first win by the active side. Rows 86
                                // and 90 get the same change the boot state makes when the bit is
                                // loaded.
                                if ((flags & 2) == 0 && Match.counters[activePlayer] > Match.counters[awaySide]) {
                                    flags |= 2;
                                    unlocked = new StringBuffer().append(unlocked).append(labels[7]).append('|').toString();

                                    setRowSelected(86, false);
                                    setRowSelected(90, false);
                                }
                                if (flags != oldFlags) {
                                    // The first unlock queues state 57 and then state 54 with the
                                    // headline. Later unlocks only append their label.
                                    if (bodyText == null) {
                                        if (animStartTime == 0L) {
                                            pushState(nextState);
                                            nextState = 57;
                                        }
                                        pushState(nextState);
                                        nextState = 54;

                                        messageId = 81;
                                        bodyText = new StringBuffer().append(labels[6]).append('|').toString();
                                    }

                                    bodyText = new StringBuffer().append(bodyText).append(unlocked).toString();
                                }
                            }
                            resetGame(false);
                        }
                        break;
                    }
                case 53:
                    headerImage = null;
                    bodyText = null;
                    System.gc();
                    break;
                case 54:
                    bodyText = null;

                    System.gc();
                    break;
                case 55:
                    if (activeFrames[selectedIndex] == 75) {
                        initStateStack();

                        int offset;
                        // These are the teams at table places 14–15 when firstPlayer is set, and
                        // at places 0–1 otherwise.
                        if (firstPlayer) {
                            offset = 14;
                        } else {
                            offset = 0;
                        }

                        byte team1 = ballBytes[offset];
                        byte team2 = ballBytes[offset + 1];

                        if (bonusFlag) {
                            firstPlayer = !firstPlayer;
                        }

                        // The loop below reads team bytes from assetData, so the /o block is read
                        // first and released after the loop.
                        openResource("/o");

                        readBufferA(0, 23252);
                        closeStream();

                        int row = 0;
                        for (int team = 0; team < cellTotal; team++) {
                            int previous = cellInfo[row];
                            // Without bonusFlag, only those two teams swap ids with their entries
                            // in order. With bonusFlag, every other team swaps instead. The
                            // replaced id goes back into order.
                            if (bonusFlag ^ (team1 == team || team2 == team)) {
                                int replacement = order[team];
                                cellInfo[row++] = replacement;
                                cellInfo[row++] = assetData[replacement] & 0xff;
                                // The low five nibbles of this 24-bit value are the skills that
                                // the shootout reads.
                                cellInfo[row++] = (assetData[replacement + 113] & 0xff) << 16
                                        | (assetData[replacement + 113 + 1] & 0xff) << 8
                                        | assetData[replacement + 113 + 2] & 0xff;
                                names[team] = readTeamName(replacement);

                                order[team] = previous;
                            } else {
                                row += 3;
                            }

                            ballBytes[team] = (byte) team;
                        }

                        releaseBuffers();

                        currentPage = 0;
                        // 112 shorts equals 16 rows of 7, the width used for league rows.
                        cellWeights = new short[112];
                        bonusFlag = false;

                        ballPositions = null;
                    }
                    break;
                case 61:
                    if (actionCount != settings[4]) {
                        // Strings are reloaded only when settings[4] differs from actionCount.
                        labels = readStrings((char) (49 + settings[4]), 438);
                        saveSettings();
                    }
                    break;
                case 62:
                    if (inputMode == 1) {
                        if (gameType == 32 && Match.needsRedraw) {
                            Match.startStage(11);
                            Match.needsRedraw = false;
                            break;
                        }
                        if (gameType == 64) {
                            frameTick = savedFrameTick;
                            break;
                        }
                        if (gameType == 4) {
                            Match.resetUnitFlags(false, true);
                            break;
                        }
                        if (gameType == 16) {
                            Match.finished = settings[10] == 0;

                            Match.applySettings();
                        }
                        break;
                    }
                    if (activeFrames[selectedIndex] == 64) {
                        Match.setActive(false);
                    }
                    break;
                case 63:
                    keyState[4] = 0;
                    GameMidlet.stopPlayback();
                    break;
                case 66:
                    headerText = null;
                    break;
                case 67:
                    headerText = null;
                    break;
                case 68:
                    if (Match.currentMode != -1) {
                        releaseAll();
                    }
                    break;
                case 69:
                    if (Match.killCount < Match.pageCount - 1) {
                        releaseAll();
                    }
                    break;
                case 72:
                    if (activeFrames[selectedIndex] != 73 && activeFrames[selectedIndex] != 74) {
                        break;
                    }
                    animStartTime = 0L;
                    break;
                case 73:
                case 74:
                    releaseBuffers();
                    lineBreaks = null;
                    break;
                case 75:
                    if (inputMode == 0) {
                        resetGame(true);
                        animStartTime = 0L;
                    }
                    break;
                case 76:
                    headerImage = null;
                    System.gc();
                    break;
                case 80:
                    if (inputMode == 1) {
                        liveData = null;
                        collectGarbage();
                    }
                    break;
                case 81:
                    newsData = null;
                    break;
                case 82:
                    menuItems = null;
                    break;
                case 84:
                    menuItems = null;
                    break;
                case 85:
                    if (backState == -1) {
                        resetGame(false);
                    }
                    break;
                default:
                    break;
            }

            // Later exit handlers read this. State 26, for example, checks that it was not entered
            // from state 5.
            previousState = defaultState;

            new StringBuffer().append("Enter state: ").append(nextState).toString();

            // nextState may differ here from the value that started the change, because exit
            // handlers above can replace it.
            switch (defaultState = nextState) {
                case 0:
                    labels = buttonLabels;

                    activeFrames = actionTables[0];
                    setRowKey(79, 26);
                    setFlagBits(0);
                    setRowValue(79, 2);

                    initItemList(-1);
                    awayShots = 38;
                    backState = -1;
                    break;
                case 1:
                    animStartTime = 0L;
                    activeFrames = actionTables[2];
                    initItemList(-1);
                    selectedIndex = 0;
                    backState = -1;
                    break;
                case 2:
                    animStartTime = 0L;
                    activeFrames = actionTables[1];
                    initItemList(-1);
                    backState = -1;
                    break;
                case 3:
                    {
                        openResource("/0");

                        bootImage = loadImageAt(0, 329);
                        introImage = loadImageAt(329, 681);

                        releaseBuffers();

                        byte[] recordData;
                        // The cnf record starts with the hash of the MIDlet-Version property, high
                        // byte first. On a mismatch the stored data is dropped instead of read.
                        if (midlet.getAppProperty("MIDlet-Version").hashCode() != (((recordData = loadRecord("cnf"))[0] & 0xff) << 24)
                                + ((recordData[1] & 0xff) << 16) + ((recordData[2] & 0xff) << 8) + (recordData[3] & 0xff)) {
                            // Clears only bit 16 of saveFlags: 1 << 4 XOR all ones is every bit
                            // except that one.
                            saveFlags = (byte) (saveFlags & (1 << 4 ^ 0xffffffff));
                            deleteRecord("fgc");
                            deleteRecord("fkc");

                            deleteSaves(true);
                        } else {
                            // Bytes 4 to 20 hold colorMode, settings[4], the packed byte,
                            // difficulty, gameSpeed, flags and saveFlags. Then come four 16-bit
                            // record sizes and score, each high byte first.
                            colorMode = recordData[4];
                            settings[4] = recordData[5];
                            // Byte 6 packs four settings: bit 0 is settings[10], bit 1 is
                            // settings[8], bits 2–3 are settings[2] and bits 4–5 are settings[0].
                            // Example: 0x2B gives 1, 1, 2 and 2.
                            settings[10] = (recordData[6] & 1);
                            settings[8] = recordData[6] >> 1 & 1;
                            settings[2] = recordData[6] >> 2 & 0x3;
                            settings[0] = recordData[6] >> 4 & 0x3;
                            difficulty = recordData[7];
                            gameSpeed = recordData[8];
                            flags = recordData[9] & 0xff;
                            saveFlags = recordData[10];
                            cupProgress = ((recordData[11] & 0xff) << 8) + (recordData[12] & 0xff);
                            leagueRecordSize = ((recordData[13] & 0xff) << 8) + (recordData[14] & 0xff);
                            attackStat = ((recordData[15] & 0xff) << 8) + (recordData[16] & 0xff);
                            defenseStat = ((recordData[17] & 0xff) << 8) + (recordData[18] & 0xff);
                            score = (short) (((recordData[19] & 0xff) << 8) + (recordData[20] & 0xff));

                            // Unlocks are reapplied only outside demo mode.
                            if (!demoMode) {
                                if ((flags & 1) != 0) {
                                    settings[3] = 4;
                                }

                                if ((flags & 2) != 0) {
                                    setRowSelected(86, false);
                                    setRowSelected(90, false);
                                }
                            }
                        }

                        collectGarbage();

                        timer = -1;
                        // The boot screen runs against a deadline 1500 ms after renderStart.
                        clockStart = renderStart + 1500L;
                        break;
                    }
                case 4:
                    GameMidlet.playJingle(10);
                    break;
                case 5:
                    if (4 == activeIndex) {
                        GameMidlet.stopPlayback();
                    }

                    animStartTime = 0L;

                    // Menu table 3 is used without save data and 4 without save data in demo mode.
                    // 5 is used with save data and 6 with save data in demo mode.
                    activeFrames = actionTables[hasSaveData ? demoMode ? 6 : 5 : demoMode ? 4 : 3];
                    initItemList(60);
                    setRowState(27, (byte) 8, 27);
                    backState = -1;
                    resetRowStates();
                    break;
                case 6:
                    resetRowStates();
                    setRowState(24, (byte) 1, 27);
                    setRowState(25, (byte) 2, 27);
                    setRowState(26, (byte) 4, 27);
                    setRowState(92, (byte) 32, 78);

                    activeFrames = actionTables[7];
                    initItemList(60);

                    if (selectedIndex < itemCount && (activeFrames[selectedIndex] == 92 || activeFrames[selectedIndex] == 110)) {
                        if (activeFrames[selectedIndex] == 94) {
                            headerText = labels[altIds[22]];
                        } else {
                            headerText = labels[altIds[24]];
                        }
                        extraOffset = getTextWidth(headerText) + 10;
                    } else {
                        headerText = null;
                    }
                    backState = 3;
                    break;
                case 7:
                    columnWidth = -1;
                    if (GameMidlet.getCurrentTrack() >= 10) {
                        GameMidlet.stopPlayback();
                    }
                    animStartTime = 0L;
                    // State 63 is queued to follow this one.
                    pushState(63);

                    if (1 == gameType) {
                        // settings[2] and settings[0] are two-bit fields, so these pick labels
                        // 105–108 and 275–278.
                        headerText = labels[104] + ' ' + labels[105 + settings[2]] + '|' + labels[142] + ' ' + labels[275 + settings[0]];
                    } else {
                        headerText = null;
                    }

                    // Mask 0x1f0b covers gameType 1, 2, 8 and 256 to 4096. The previous type is
                    // kept in deviceMode while type 16 runs. Outside demo mode, difficulty only
                    // rises from values below 3.
                    if (demoType != 2 && (demoMode || (gameType & 0x1f0b) != 0 && difficulty < 3)) {
                        deviceMode = gameType;
                        gameType = 16;
                        difficulty++;
                        saveSettings();
                    }

                    logoImage = null;
                    break;
                case 9:
                    activeFrames = actionTables[8];

                    initItemList(60);

                    awayShots = -1;
                    backState = 3;
                    break;
                case 13:
                    initHeader();
                    break;
                case 14:
                    if (gameType == 0) {
                        activeFrames = actionTables[15];
                        initItemList(60);
                    } else {
                        if (gameType == 4) {
                            activeFrames = actionTables[24];
                        } else if (gameType == 128) {
                            activeFrames = actionTables[25];
                        } else {
                            activeFrames = actionTables[23];
                        }
                        initItemList(-1);
                    }
                    backState = 3;
                    break;
                case 16:
                    initConfirm();
                    break;
                case 17:
                case 18:
                case 19:
                    // defaultState already holds the new state here.
                    if (defaultState == 19) {
                        activeFrames = actionTables[48];
                        actionCount = 83;
                    } else if (defaultState == 17) {
                        activeFrames = actionTables[47];
                        actionCount = 143;
                    } else {
                        activeFrames = actionTables[49];
                        actionCount = 238;
                    }

                    initItemList(60);
                    backState = 3;
                    break;
                case 20:
                case 21:
                    initList();
                    break;
                case 22:
                    initGrid();
                    break;
                case 23:
                    pageIndex = 0;
                    selectedIndex = 0;
                    awayShots = -1;
                    backState = 3;

                    computeVisibleEnd(0);
                    break;
                case 24:
                case 25:
                    initTeamSelect();
                    break;
                case 26:
                case 51:
                    initSetup();
                    break;
                case 27:
                    // The bar image is loaded only for gameType 128 and below.
                    if (gameType > 128) {
                        activeFrames = actionTables[10];
                    } else {
                        activeFrames = actionTables[9];

                        openResource("/k");
                        barImage = loadImageAt(0, 3616);

                        releaseBuffers();
                    }
                    initItemList(60);
                    backState = 3;
                    awayShots = 301;
                    break;
                case 28:
                    initDivisionSelect();
                    break;
                case 29:
                    if (4 == activeIndex) {
                        GameMidlet.stopPlayback();
                    }

                    currentPage = 0;
                    if (gameType == 2048) {
                        logoImage = null;
                    }
                    // -1 means no choice yet; the exit handler acts on 0 and 4.
                    activeIndex = -1;
                    loadGameImage();

                    updateFadeColor();

                    actionResult[activePlayer] = -1;
                    switch (gameType) {
                        case 256:
                            activeFrames = actionTables[34];
                            break;
                        case 512:
                            activeFrames = actionTables[33];
                            break;
                        case 1024:
                            activeFrames = actionTables[35];
                            break;
                        case 2048:
                            activeFrames = actionTables[36];
                            actionCount = 0;
                            break;
                        default:
                            break;
                    }

                    initItemList(60);
                    cursorCounter = selectedIndex;
                    backState = 3;
                    break;
                case 30:
                    timer = 24;
                    break;
                case 31:
                    updateFadeColor();

                    activeFrames = actionTables[40];
                    initItemList(60);
                    backState = 3;
                    break;
                case 32:
                    awayShots = -1;
                    backState = 3;

                    // Both blocks stay loaded until the exit handler of state 32 calls
                    // releaseBuffers.
                    openResource("/o");

                    readBufferA(0, 23252);

                    closeStream();

                    openResource("/p");

                    readBufferB(0, 28099);

                    closeStream();
                    break;
                case 33:
                case 34:
                    actionResult[activePlayer] = -1;
                    if (defaultState == 34) {
                        if (gameType == 512) {
                            activeFrames = actionTables[38];
                        } else {
                            activeFrames = actionTables[39];
                        }
                    } else {
                        activeFrames = actionTables[37];
                    }

                    initItemList(60);
                    backState = 3;
                    actionCount = 0;
                    break;
                case 35:
                    initGameSetup();
                    break;
                case 36:
                    awayShots = 301;
                    backState = 3;

                    openResource("/k");

                    badgeImage = loadImageAt(15143, 1840);

                    releaseBuffers();

                    collectGarbage();
                    break;
                case 37:
                    initBoardLayout();
                    break;
                case 38:
                    selectedIndex = 0;
                    // First team of the player's group of four.
                    itemOffset = ballPosition >> 2 << 2;
                    awayShots = 301;
                    backState = 3;

                    ensureLoaded();
                    break;
                case 39:
                    initBoard();
                    break;
                case 41:
                    initTeamChoice();
                    break;
                case 42:
                    initPageView();
                    break;
                case 43:
                    initNetworkStandings();
                    break;
                case 44:
                    initPenaltySelect();
                    break;
                case 45:
                    initResetScreen();
                    break;
                case 46:
                    initSquadManage();
                    break;
                case 47:
                    initTitleScreen();
                    break;
                case 48:
                    initMessage();
                    break;
                case 49:
                    initCupHistory();
                    break;
                case 50:
                    awayShots = -1;
                    backState = 3;
                    itemOffset = 0;
                    bannerY = 6;
                    break;
                case 52:
                    initPlayerList();
                    break;
                case 53:
                    initMessageScreen();
                    break;
                case 54:
                    initPromptScreen();
                    break;
                case 55:
                    initContinue();
                    break;
                case 57:
                    timer = 24;

                    loadGameImage();
                    break;
                case 58:
                    initHelp();
                    break;
                case 59:
                    initStatistics();
                    break;
                case 60:
                    initGameStart();
                    break;
                case 61:
                    initLoadWait();
                    break;
                case 62:
                    initHud();
                    break;
                case 63:
                    initResult();
                    break;
                case 64:
                    blinkTicks = 16;
                    break;
                case 65:
                    saveSettings();
                    break;
                case 66:
                    initCodeEntry();
                    break;
                case 67:
                    initDifficulty();
                    break;
                case 68:
                    initModeSelect();
                    break;
                case 69:
                    initPageList();
                    break;
                case 70:
                    initPausedMenu();
                    break;
                case 71:
                    initRanking();
                    break;
                case 72:
                    initConfirmExit();
                    break;
                case 73:
                case 74:
                    initMessageView();
                    break;
                case 75:
                    initItemRemoval();
                    break;
                case 76:
                    initPartSelect();
                    break;
                case 77:
                    extraOffset = getTextWidth(labels[102]) + 10;
                    awayShots = 301;
                    backState = 3;
                    break;
                case 78:
                    initDashboard();
                    break;
                case 79:
                    initScoreboard();
                    break;
                case 80:
                    initLiveScoreboard();
                    break;
                case 81:
                    initNews();
                    break;
                case 82:
                    initEventMenu();
                    break;
                case 83:
                    activeFrames = actionTables[57];
                    initItemList(60);
                    awayShots = -1;
                    backState = 3;
                    break;
                case 84:
                    initTeamInfo();
                    break;
                case 85:
                    initSeasonEnd();
                    break;
                default:
                    break;
            }
            // Cleared on every entry. The exit handlers above check it for 0 and 1.
            inputMode = -1;
        }

        switch (defaultState) {
            case 0:
                updateMainMenu();
                break;
            case 1:
                updateSubMenu();
                break;
            case 2:
                updateSettings();
                break;
            case 3:
                updateBoot();
                break;
            case 4:
                updateSplash();
                break;
            case 5:
                updateActivation();
                break;
            case 6:
                updateInfoScreen();
                break;
            case 7:
                updateLoading();
                break;
            case 9:
                updateOptions();
                break;
            case 13:
                updateHeader();
                break;
            case 14:
                updateTournamentMenu();
                break;
            case 16:
                updateConfirm();
                break;
            case 17:
            case 18:
            case 19:
                updateMenu();
                break;
            case 20:
            case 21:
                updateList();
                break;
            case 22:
                updateGrid();
                break;
            case 23:
                updateLevelSelect();
                break;
            case 24:
            case 25:
                updateTeamSelect();
                break;
            case 26:
            case 51:
                updateSetup();
                break;
            case 27:
                updateMatchList();
                break;
            case 28:
                updateDivisionSelect();
                break;
            case 29:
                updateTournament();
                break;
            case 30:
                updateStandings();
                break;
            case 31:
                updateNotice();
                break;
            case 32:
                updateFormation();
                break;
            case 33:
            case 34:
                updateScoring();
                break;
            case 35:
                updateGameSetup();
                break;
            case 36:
                updateNetworkStart();
                break;
            case 37:
                updateBoardLayout();
                break;
            case 38:
                updateFixtureSelect();
                break;
            case 39:
                updateBoard();
                break;
            case 41:
                updateTeamChoice();
                break;
            case 42:
                updatePageView();
                break;
            case 43:
                updateNetworkStandings();
                break;
            case 44:
                updatePenaltySelect();
                break;
            case 45:
                updateResetScreen();
                break;
            case 46:
                updateSquadManage();
                break;
            case 47:
                updateTitleScreen();
                break;
            case 48:
                updateMessage();
                break;
            case 49:
                updateCupHistory();
                break;
            case 50:
                updateCupTable();
                break;
            case 52:
                updatePlayerList();
                break;
            case 53:
                updateMessageScreen();
                break;
            case 54:
                updatePromptScreen();
                break;
            case 55:
                updateContinue();
                break;
            case 57:
                updateTurnScreen();
                break;
            case 58:
                updateHelp();
                break;
            case 59:
                updateStatistics();
                break;
            case 60:
                updateGameStart();
                break;
            case 61:
                updateLoadWait();
                break;
            case 62:
                updateHud();
                break;
            case 63:
                updateResult();
                break;
            case 64:
                updateCredits();
                break;
            case 65:
                midlet.notifyDestroyed();
                break;
            case 66:
                updateCodeEntry();
                break;
            case 67:
                updateDifficulty();
                break;
            case 68:
                updateModeSelect();
                break;
            case 69:
                updatePageList();
                break;
            case 70:
                updatePausedMenu();
                break;
            case 71:
                updateRanking();
                break;
            case 72:
                updateConfirmExit();
                break;
            case 73:
            case 74:
                updateMessageView();
                break;
            case 75:
                updateItemRemoval();
                break;
            case 76:
                updatePartSelect();
                break;
            case 77:
                updateTimedGame();
                break;
            case 78:
                updateDashboard();
                break;
            case 79:
                updateScoreboard();
                break;
            case 80:
                updateLiveScoreboard();
                break;
            case 81:
                updateNews();
                break;
            case 82:
                updateEventMenu();
                break;
            case 83:
                updateEventSetup();
                break;
            case 84:
                updateTeamInfo();
                break;
            case 85:
                updateSeasonEnd();
                break;
            default:
                break;
        }

        resetSlotPairs();

        // Display.callSerially runs this object after pending repaints finish, so ticks do not
        // overlap a paint.
        GameMidlet.display.callSerially(this);
    }

    public final void hideNotify() {
        GameMidlet.stopPlayback();

        // Music stops in every state. In state 63, being hidden also pauses the match.
        if (defaultState == 63) {
            Match.paused = true;
        }
    }

    public final void showNotify() {
        GameMidlet.resumeJingle();

        // Keys held when the canvas was hidden may never report a release, so the mask starts
        // empty.
        pressedKeys = 0;

        // Paints at once, which runs a tick straight away.
        repaint();
        serviceRepaints();
    }
}
