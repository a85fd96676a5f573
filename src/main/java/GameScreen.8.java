import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs the tournament screens. All state is static, so every screen reads and changes
 * the same fields. Each update method handles input, may switch state, and repaints when
 * repaintFlags is set.
 */
public final class GameScreen extends Canvas
implements Runnable {
    private static byte[] dataBytes;
    private static byte[] groupPatterns;
    private static final int[][] layoutTable;
    private static final int[] offsetTable;
    private static int savedState;
    private static int stateTimer;
    private static short[] spriteOffsets;
    private static int[] palette;
    public static final int[] gameFlags;
    private static short[][] frameSets;
    private static final int[] keyCodes;
    public static final int[] inputState;
    public static Graphics graphics;
    private static String statusText;
    private static Image backgroundImage;
    private static Image panelImage;
    private static Image iconStrip;
    public static byte[] unitData;
    public static byte[] stringData;
    public static int gameLevel;
    public static String[] texts;
    public static Controller controller;
    private static int playerId;
    public static int playerMatch;
    private static int round;
    private static int finalRound;
    private static int groupRound;
    private static int[] teamInfo;
    private static int teamCount;
    private static int extraTeams;
    private static short[] teamRecords;
    private static byte[] teamOrder;
    public static byte[] matchPairs;
    private static byte[] matchResults;
    private static int matchCount;
    private static byte formatFlags;
    private static boolean eliminated;
    private static int bracketDepth;
    private static byte[] groupCache;
    private static boolean firstLeg;
    private static int[] highScores;
    private static short[] activeFrameSet;
    private static int listTop;
    private static long scheduleMask;
    private static int listExtent;
    private static String listTitle;
    public static short gameMode;
    private static String[] teamNames;
    public static int playerSide;
    private static int selectedRow;
    public static int opponentSide;
    private static int[] sideTeams;
    public static int[][] slotGrid;
    private static int menuTop;
    private static int menuBottom;
    private static int menuLeft;
    private static int menuRight;
    private static int menuWidth;
    private static int menuHeight;
    private static int scrollTop;
    private static int scrollEnd;
    private static int lastKey;
    private static int keyRepeat;
    private static int menuAction;
    private static int headerStyle;
    private static int treeHeaderStyle;
    private static int pauseTicks;
    private static int helpTitle;
    public static int softKeyRight;
    public static int softKeyLeft;
    private static int repaintFlags;

    private static final void drawSelectionScreen() {
        handleInput();
        if (menuAction == 1) {
            setState(-1);
        } else if (menuAction == 0) {
            if (highScores != null && !eliminated) {
                setState(31);
            } else {
                setState(39);
            }
        }
        if (repaintFlags != 0) {
            drawBackground(0, 6715272);
            drawHeader(93, treeHeaderStyle);
            // Each bracket level adds 14 px of width and half the previous height. With
            // bracketDepth 3 the box is 166 wide and 20 + 80 + 40 + 20 = 160 high, centered on the
            // 320 by 240 screen.
            int width = bracketDepth * 14 + 124;
            int height = 20;
            for (int depth = 0; depth < bracketDepth; depth++) {
                height += 80 >> depth;
            }
            int left = 160 - (width >> 1);
            int top = 120 - (height >> 1);
            drawPanelBox(left, top, width, height);
            graphics.setColor(2236962);
            graphics.fillRect(left, top, width, height);
            graphics.setColor(6710886);
            graphics.fillRect(123, 120, 74, 1);
            drawBracket(123, 120, 0, 0, bracketDepth, false);
            drawBracket(197, 120, 0, 0, bracketDepth, true);
            // The clip shows one 44 px frame of the strip. The image is shifted up by frame * 44
            // so that frame lands in the clip, and the clip is then reset to the full screen.
            graphics.setClip(140, 98, 39, 44);
            Graphics target = graphics;
            Image image = iconStrip;
            // the icon strip holds one 44 pixel high frame per level
            int frame;
            switch (gameLevel) {
                case 2:
                    frame = 2;
                    break;
                case 3:
                    frame = 3;
                    break;
                case 4:
                    frame = 0;
                    break;
                case 5:
                    frame = 1;
                    break;
                default:
                    frame = 4;
                    break;
            }
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP.
            target.drawImage(image, 160, 98 - frame * 44, 17);
            graphics.setClip(0, 0, 320, 240);
        }
        drawMessages();
    }

    private static final void initBoardLayout() {
        if (gameMode == 256) {
            listExtent = 5;
        } else {
            listExtent = 4;
        }
        // If playerId is not in teamOrder, the list starts at the top.
        int playerIndex = 0;
        for (int index = 0; index < teamCount; index++) {
            if (teamOrder[index] == playerId) {
                playerIndex = index;
                break;
            }
        }
        scrollTop = 0;
        // half is the row the player is kept on: 2 for five rows, 1 for four. Example with four
        // rows and 20 teams: player 10 gives scrollTop 9, and player 19 gives scrollTop 16, the
        // last full page.
        int half = listExtent >> 1;
        if ((listExtent & 1) == 0) {
            half--;
        }
        if (playerIndex >= half) {
            if (playerIndex < teamCount - 1 - half) {
                scrollTop = playerIndex - half;
            } else {
                scrollTop = teamCount - listExtent;
            }
        }
        scrollEnd = scrollTop + listExtent;
        softKeyRight = 3;
        // On the final round with no results yet, there is no left soft key.
        if (round == finalRound && matchResults == null) {
            softKeyLeft = -1;
        } else {
            softKeyLeft = 301;
        }
        updateSoftKeys();
    }

    private static final void drawTurnScreen() {
        handleInput();
        if (menuAction == 1) {
            setState(-1);
        } else if (menuAction == 0) {
            // Bits 23 and up of the first entry hold its score. A nonzero score before the final
            // round leads to state 31.
            if (highScores != null && (highScores[0] & ~0x7fffff) >>> 23 != 0 && round < finalRound) {
                setState(31);
            } else {
                setState(39);
            }
        } else if ((inputState[4] & 0x201) != 0 && scrollTop > 0) {
            scrollEnd = --scrollTop + listExtent;
        } else if ((inputState[4] & 0x8002) != 0 && scrollEnd < teamCount) {
            scrollEnd = ++scrollTop + listExtent;
        }
        // Bit 0 alone does not redraw the background, header and table.
        if ((repaintFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            drawHeader(259, headerStyle);
            int tableTop;
            int arrowTop;
            int arrowHeight;
            // Mode 1024 adds a leg title band, so the table starts 16 px lower and the arrows are
            // 12 px shorter.
            if (gameMode == 1024) {
                String prefix = new StringBuffer().append(texts[109]).append(' ').toString();
                String title;
                if (firstLeg) {
                    title = new StringBuffer().append(prefix).append(String.valueOf(1)).toString();
                } else {
                    title = new StringBuffer().append(prefix).append(String.valueOf(2)).toString();
                }
                drawButton(1, 0, 32, 292, 0, false);
                drawText(title, 160, 40, 3);
                tableTop = 48;
                arrowTop = 38;
                arrowHeight = 181;
            } else {
                tableTop = 32;
                arrowTop = 22;
                arrowHeight = 193;
            }
            drawTable(listExtent, tableTop);
            drawScrollArrows(teamCount, 314, arrowTop, arrowHeight, 1);
        }
        drawMessages();
    }

    private static final void updateGridScreen() {
        int groupCount = teamCount >> 2;
        handleInput();
        if (menuAction == 1) {
            setState(-1);
        } else if (menuAction == 0) {
            if (round != groupRound) {
                if (highScores != null && !eliminated) {
                    setState(31);
                } else {
                    setState(39);
                }
            } else {
                if (!eliminated) {
                    if ((formatFlags & 2) != 0) {
                        // draw the knockout pairings from the group winners and runners-up
                        int slotCount = (teamCount >> 1) + extraTeams;
                        int groups = teamCount >> 2;
                        int poolSize;
                        // Each pool holds one team per group, and the index is the group.
                        // firstPool takes position 0 of the group's ordering and secondPool takes
                        // position 1. Extra teams follow in pairs, the even one in the first pool
                        // and the odd one in the second.
                        int[] firstPool = new int[poolSize = slotCount >> 1];
                        int[] secondPool = new int[poolSize];
                        for (int group = 0; group < groups; group++) {
                            firstPool[group] = teamOrder[group << 2];
                            secondPool[group] = teamOrder[(group << 2) + 1];
                        }
                        for (int extra = 0; extra < extraTeams >> 1; extra++) {
                            firstPool[groups + extra] = teamCount + (extra << 1);
                            secondPool[groups + extra] = teamCount + (extra << 1) + 1;
                        }
                        int pairCount = slotCount >> 1;
                        String[] names = new String[slotCount];
                        int[] info = new int[slotCount * 3];
                        // teamOrder is rebuilt as byte slots, so slotCount must stay below 128.
                        teamOrder = new byte[slotCount];
                        int player = playerId;
                        // Seeding with playerId gives the same draw every time for the same player
                        // id.
                        RandomSource.setSeed((long) playerId);
                        // Only pairCount - 2 pairs are drawn at random, so at least two teams stay
                        // in each pool. With two left, the retry below can always find a
                        // second-pool team at a different index and cannot loop forever.
                        for (int pair = 0; pair < pairCount - 2; pair++) {
                            int slot = pair << 1;
                            int firstPick;
                            int firstTeam;
                            do {
                                firstPick = RandomSource.nextInt(0, poolSize);
                            } while ((firstTeam = firstPool[firstPick]) == -1);
                            firstPool[firstPick] = -1;
                            int secondPick;
                            int secondTeam;
                            do {
                                secondPick = RandomSource.nextInt(0, poolSize);
                            } while ((secondTeam = secondPool[secondPick]) == -1 || firstPick == secondPick);
                            secondPool[secondPick] = -1;
                            teamOrder[slot] = (byte) slot;
                            copyTeam(firstTeam, slot, names, info, player);
                            teamOrder[slot + 1] = (byte) (slot + 1);
                            copyTeam(secondTeam, slot + 1, names, info, player);
                        }
                        // the last two pairs are built from the teams still left in the pools
                        int[] lastFirst = {-1, -1};
                        int firstFound = 0;
                        int[] lastSecond = {-1, -1};
                        int secondFound = 0;
                        // When a group still has both teams left, its second-pool team goes into
                        // the other pair's second slot, moving any team already there. This keeps
                        // partners apart in the last two pairs too.
                        for (int index = 0; index < pairCount; index++) {
                            if (firstPool[index] != -1) {
                                lastFirst[firstFound] = firstPool[index];
                                firstPool[index] = -1;
                                if (secondPool[index] != -1) {
                                    if (lastSecond[1 - firstFound] != -1) {
                                        lastSecond[firstFound] = lastSecond[1 - firstFound];
                                    } else {
                                        secondFound = firstFound;
                                    }
                                    lastSecond[1 - firstFound] = secondPool[index];
                                    secondPool[index] = -1;
                                }
                                firstFound++;
                            } else if (secondPool[index] != -1) {
                                lastSecond[secondFound++] = secondPool[index];
                                secondPool[index] = -1;
                            }
                        }
                        int last = 0;
                        for (int pair = pairCount - 2; pair < pairCount; pair++) {
                            int slot = pair << 1;
                            teamOrder[slot] = (byte) slot;
                            copyTeam(lastFirst[last], slot, names, info, player);
                            teamOrder[slot + 1] = (byte) (slot + 1);
                            copyTeam(lastSecond[last++], slot + 1, names, info, player);
                        }
                        applyTeams(slotCount, names, info);
                        groupCache = null;
                        // Clears bits 1 and 8 and sets 0x10 and 0x20. teamOrder now lists slots in
                        // pair order.
                        formatFlags = (byte) (formatFlags & ~9 | 0x10 | 0x20);
                    } else {
                        gameFlags[14] = 1;
                        int slotCount;
                        int[] order = new int[slotCount = (teamCount >> 1) + extraTeams];
                        int slot = 0;
                        // Takes two groups of four at a time. Example with teamCount 16 and no
                        // extras, so slotCount is 8: order[0] is the first of group A, order[1]
                        // the second of group B, order[4] the second of A and order[5] the first
                        // of B. Teams from one group start in opposite halves.
                        for (int group = 0; group < teamCount; group += 8) {
                            order[slot] = teamOrder[group];
                            order[slot + 1] = teamOrder[group + 5];
                            order[slot + (slotCount >> 1)] = teamOrder[group + 1];
                            order[slot + (slotCount >> 1) + 1] = teamOrder[group + 4];
                            slot += 2;
                        }
                        String[] names = new String[slotCount];
                        int[] info = new int[slotCount * 3];
                        int player = playerId;
                        for (int index = 0; index < slotCount; index++) {
                            copyTeam(order[index], index, names, info, player);
                        }
                        applyTeams(slotCount, names, info);
                        teamOrder = null;
                        formatFlags &= ~9;
                    }
                    if ((formatFlags & 0x10) != 0) {
                        setState(30);
                    } else {
                        setState(36);
                    }
                    refreshStandings(true);
                    resetView();
                    return;
                }
                setState(39);
            }
        } else if ((inputState[4] & 0x804) != 0) {
            // 0x804 steps back one group of four and 0x2008 steps forward, both wrapping. Back
            // from 0 goes to (groupCount - 1) * 4, and forward past that goes to 0.
            if ((scrollTop -= 4) < 0) {
                scrollTop = groupCount - 1 << 2;
            }
        } else if ((inputState[4] & 0x2008) != 0 && (scrollTop += 4) > groupCount - 1 << 2) {
            scrollTop = 0;
        }
        if ((repaintFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            drawHeader(93, headerStyle);
            drawButton(1, 0, 50, 292, 0, false);
            // scrollTop / 4 picks the letter: 0 gives 'A' and 4 gives 'B'.
            char groupLetter = (char) (65 + (scrollTop >> 2));
            drawText(new StringBuffer().append(texts[167]).append(' ').append(groupLetter).toString(), 160, 58, 3);
            drawCursorMarker(0, 99, 210, 54);
            drawTable(4, 66);
        }
        drawMessages();
    }

    private static final void updatePauseScreen() {
        if (repaintFlags != 0) {
            drawBackground(0, 6715272);
            drawMarker(0, 120, 6);
            drawText(texts[110], 160, 120, 3);
        }
        // The screen stays for pauseTicks calls, then moves to state 31 or 36 depending on bit
        // 0x10.
        if (pauseTicks != 0) {
            pauseTicks--;
            return;
        }
        if ((formatFlags & 0x10) != 0) {
            setState(31);
        } else {
            setState(36);
        }
        resetView();
    }

    private static final void drawHelpScreen() {
        handleInput();
        handleMenuKeys(true);
        if ((repaintFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            drawHeader(helpTitle, headerStyle);
        }
        drawItemList((String[]) null);
        drawMessages();
    }

    private static final void drawLevelList() {
        handleInput();
        if (menuAction == 1) {
            setState(-1);
        }
        if (repaintFlags != 0) {
            drawBackground(0, 6715272);
            drawHeader(337, headerStyle);
            int rowY = 60;
            drawSeparator(57);
            int rows;
            if (highScores.length > 5) {
                rows = 5;
            } else {
                rows = highScores.length;
            }
            int entry;
            // Each entry packs the score in bits 23 to 31, a unitData offset in bits 4 to 19 and a
            // name index in bits 0 to 3. The list stops at the first entry whose score is zero.
            for (int index = 0; index < rows && ((entry = highScores[index]) & ~0x7fffff) >>> 23 != 0; index++) {
                int unitOffset;
                // Example: unit offset 100 with name index 3 reads the big-endian name pointer at
                // unitData[100 + 116 + 6].
                int nameSlot = (unitOffset = (entry & 0xffff0) >> 4) + 116 + ((entry & 0xf) << 1);
                int nameOffset = ((unitData[nameSlot] & 0xff) << 8 | unitData[nameSlot + 1] & 0xff) + 5;
                try {
                    // The extra 2 covers the length prefix that readUTF reads before the
                    // characters.
                    int nameLength = ((stringData[nameOffset] & 0xff) << 8 | stringData[nameOffset + 1] & 0xff) + 2;
                    String name = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(stringData, nameOffset, nameLength)));
                    rowY = drawScoreRow(rowY, index + 1, unitData[unitOffset] & 0xff, name, Integer.toString((entry & ~0x7fffff) >>> 23), 7829367,
                            13421772);
                } catch (Throwable ignored) {}
            }
            drawSeparator(rowY - 1);
        }
        drawMessages();
    }

    private static final void prepareBoard() {
        if (!eliminated && round != finalRound) {
            softKeyLeft = 301;
        } else {
            softKeyLeft = -1;
        }
        if (scheduleMask != 0L) {
            if (matchPairs == null) {
                if ((gameMode & 0xa00) != 0) {
                    int groupSize;
                    if ((formatFlags & 0x11) != 0) {
                        matchCount = teamCount >> 1;
                        // A groupSize of -1 is never used as a stride. With bit 1 or 0x10 set, one
                        // of the first two branches below is always taken.
                        groupSize = -1;
                    } else {
                        // Each block of size teams yields one team. Example: teamCount 32,
                        // finalRound 4 and round 2 give size 8, four blocks and matchCount 2.
                        // Round 3 gives size 16 and one match.
                        int size = teamCount >> finalRound - round;
                        matchCount = (byte) (teamCount / (size << 1));
                        groupSize = size;
                    }
                    int stride = groupSize;
                    if ((formatFlags & 1) != 0) {
                        int groups = teamCount >> 2;
                        matchPairs = new byte[matchCount << 1];
                        byte[] pattern;
                        if ((formatFlags & 2) != 0) {
                            int base = round << 2;
                            // Each group of four plays the two pairs in its four-byte pattern,
                            // shifted by the group's first index. groupPatterns holds four bytes
                            // per round.
                            byte[] roundPattern = {groupPatterns[base], groupPatterns[base + 1], groupPatterns[base + 2], groupPatterns[base + 3]};
                            pattern = roundPattern;
                        } else {
                            pattern = generatePairs(2);
                        }
                        for (int group = 0; groups != group; group++) {
                            int base = group << 2;
                            for (int offset = 0; 4 != offset; offset++) {
                                matchPairs[base + offset] = (byte) (pattern[offset] + base);
                            }
                        }
                    } else if ((formatFlags & 0x10) != 0) {
                        matchPairs = new byte[matchCount << 1];
                        for (int match = 0; match < matchCount; match++) {
                            int slot = match << 1;
                            // Bit 8 swaps home and away within each pair.
                            if ((formatFlags & 8) != 0) {
                                matchPairs[slot] = teamOrder[slot + 1];
                                matchPairs[slot + 1] = teamOrder[slot];
                            } else {
                                matchPairs[slot] = teamOrder[slot];
                                matchPairs[slot + 1] = teamOrder[slot + 1];
                            }
                        }
                    } else {
                        // take from each group the first team whose record reaches the current stage
                        int pairLength;
                        matchPairs = new byte[pairLength = matchCount << 1];
                        // A team qualifies from its block once teamRecords[team * 3] reaches round
                        // - groupRound. Bit 0x20 walks the block through teamOrder instead of
                        // plain index order.
                        int minRecord = round - groupRound;
                        int groupStart = 0;
                        int slot = 0;
                        while (pairLength != slot) {
                            int member = 0;
                            while (stride != member) {
                                int team;
                                if ((formatFlags & 0x20) != 0) {
                                    team = teamOrder[groupStart + member];
                                } else {
                                    team = groupStart + member;
                                }
                                if (teamRecords[team * 3] < minRecord) {
                                    member++;
                                    continue;
                                }
                                // With bit 8, the team found second goes first, the same swap as
                                // above.
                                if ((formatFlags & 8) != 0 && (slot & 1) != 0) {
                                    matchPairs[slot] = matchPairs[slot - 1];
                                    matchPairs[slot - 1] = (byte) team;
                                } else {
                                    matchPairs[slot] = (byte) team;
                                }
                                slot++;
                                break;
                            }
                            groupStart += stride;
                        }
                    }
                } else {
                    if (gameMode == 256) {
                        if (gameLevel >= 6) {
                            matchCount = 10;
                        } else {
                            matchCount = 8;
                        }
                    } else {
                        matchCount = 8;
                    }
                    matchPairs = generatePairs(matchCount);
                }
                // Takes the first match that includes playerId. If none does, playerMatch keeps
                // its old value.
                for (int match = 0; match < matchCount; match++) {
                    if (matchPairs[match << 1] == playerId || matchPairs[(match << 1) + 1] == playerId) {
                        playerMatch = match;
                        break;
                    }
                }
            }
            softKeyRight = 3;
        } else {
            softKeyRight = -1;
        }
        int maxRows;
        int rowHeight;
        if (matchResults != null && matchResults[0] != -1) {
            // Row heights match the bands drawn in updateBoardScreen. Each extra 22 px band takes
            // 23 px and the row ends with 28. That gives 23 + 23 + 28 = 74 with bit 2, 23 + 28 =
            // 51 without it, and 28 for a single band.
            if ((formatFlags & 2) != 0) {
                maxRows = 3;
                rowHeight = 74;
            } else {
                maxRows = 4;
                rowHeight = 51;
            }
        } else if (matchResults == null && (formatFlags & 0xe) == 14) {
            maxRows = 4;
            rowHeight = 51;
        } else {
            maxRows = 6;
            rowHeight = 28;
        }
        scrollTop = 0;
        int rows;
        if (matchCount > maxRows) {
            rows = maxRows;
            // Same centering as initBoardLayout: the player's match is kept at row half whenever
            // the list can scroll that far.
            int half = maxRows >> 1;
            if ((rows & 1) == 0) {
                half--;
            }
            if (playerMatch >= half) {
                if (playerMatch < matchCount - 1 - half) {
                    scrollTop = playerMatch - half;
                } else {
                    scrollTop = matchCount - rows;
                }
            }
        } else {
            rows = matchCount;
        }
        scrollEnd = scrollTop + rows;
        // listExtent here holds the list's bottom edge in pixels, not a row count. The 6 drops the
        // gap after the last 22 px band. Example with 6 rows of 28: the block is 162 px, listTop
        // is 56 and the bottom is 218, centered on y 137.
        listExtent = (listTop = 137 - (rows * rowHeight - 6 >> 1)) + rows * rowHeight - 6;
        // Rounds are shown counting from 1.
        String roundTitle = new StringBuffer().append(texts[99]).append(' ').append(String.valueOf(round + 1)).toString();
        switch (gameMode) {
            case 512:
            case 2048:
                listTitle = formatRoundTitle(matchCount, groupRound, roundTitle);
                break;
            case 1024:
                listTitle = new StringBuffer().append(texts[109]).append(' ').toString();
                if (firstLeg) {
                    listTitle = new StringBuffer().append(listTitle).append(String.valueOf(1)).toString();
                } else {
                    listTitle = new StringBuffer().append(listTitle).append(String.valueOf(2)).toString();
                }
                listTitle = new StringBuffer().append(listTitle).append(" - ").append(roundTitle).toString();
                break;
            default:
                listTitle = roundTitle;
                break;
        }
        updateSoftKeys();
    }

    private static final void updateBoardScreen() {
        int visibleRows = scrollEnd - scrollTop;
        handleInput();
        if (menuAction == 1) {
            setState(-1);
        } else {
            if (menuAction == 0) {
                // A zero scheduleMask ends the round. matchPairs and matchResults are cleared so
                // prepareBoard builds the next pairs.
                if (scheduleMask == 0L) {
                    if ((gameMode & 0x500) != 0) {
                        setState(37);
                        round++;
                    } else if ((formatFlags & 1) != 0) {
                        setState(38);
                        round++;
                    } else {
                        if ((formatFlags & 0x10) != 0) {
                            if ((formatFlags & 8) != 0) {
                                setState(30);
                            } else {
                                setState(31);
                            }
                        } else {
                            setState(36);
                        }
                        advanceRound(false);
                    }
                    matchPairs = null;
                    matchResults = null;
                    resetView();
                    return;
                }
                // The player is on side 1 when listed second in the pair, otherwise on side 0.
                int slot = playerMatch << 1;
                playerSide = 0;
                if (matchPairs[slot + 1] == playerId) {
                    playerSide = 1;
                }
                opponentSide = 1 - playerSide;
                sideTeams[playerSide] = matchPairs[slot + playerSide];
                sideTeams[opponentSide] = matchPairs[slot + opponentSide];
                openResource("/o");
                loadResource(0, 23252);
                closeResource();
                readSlotEntry(playerSide, teamInfo[playerId * 3]);
                readSlotEntry(opponentSide, teamInfo[sideTeams[opponentSide] * 3]);
                loadMatchAssets();
                prepareSide(playerSide);
                prepareSide(opponentSide);
                setState(43);
                return;
            }
            // 0x8203 is the union of the up and down bits. The number of visible rows stays fixed
            // while scrolling.
            if ((inputState[4] & 0x8203) != 0) {
                if ((inputState[4] & 0x201) != 0 && scrollTop > 0) {
                    scrollTop--;
                } else if ((inputState[4] & 0x8002) != 0 && scrollEnd < matchCount) {
                    scrollTop++;
                }
                scrollEnd = scrollTop + visibleRows;
            }
        }
        if ((repaintFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            drawHeader(272, headerStyle);
            drawButton(1, 0, listTop - 25, 292, 0, false);
            drawText(listTitle, 160, listTop - 17, 3);
            drawScrollArrows(matchCount, 160, listTop - 10, listExtent + 2, 1);
            int rowY = listTop;
            for (int row = 0; row < visibleRows; row++) {
                int match;
                // matchResults holds eight bytes per match. Byte 0 is the qualifying team or -1,
                // byte 1 is a status, and bytes 2 to 7 are three value pairs for drawRange.
                int resultOffset = (match = row + scrollTop) << 3;
                byte homeTeam = matchPairs[match << 1];
                byte awayTeam = matchPairs[(match << 1) + 1];
                if (match == playerMatch) {
                    graphics.setColor(10083822);
                } else if (matchResults != null && matchResults[0] != -1 || (formatFlags & 0xe) == 14) {
                    graphics.setColor(7829367);
                } else {
                    graphics.setColor(13421772);
                }
                graphics.fillRect(0, rowY, 320, 22);
                drawCardSlot(30, rowY + 4, teamInfo[homeTeam * 3 + 1], 0);
                drawText(teamNames[homeTeam], 55, rowY + 11, 6);
                drawCardSlot(269, rowY + 4, teamInfo[awayTeam * 3 + 1], 0);
                drawText(teamNames[awayTeam], 265, rowY + 11, 10);
                if (matchResults != null) {
                    drawRange(rowY, matchResults[resultOffset + 2], matchResults[resultOffset + 3]);
                    // The qualifying band is skipped when there is only one match.
                    if (matchResults[resultOffset] != -1 && matchCount != 1) {
                        graphics.setColor(13421772);
                        if ((formatFlags & 2) != 0) {
                            rowY += 23;
                            graphics.fillRect(0, rowY, 320, 22);
                            drawText(texts[1], 130, rowY + 11, 10);
                            drawRange(rowY, matchResults[resultOffset + 6], matchResults[resultOffset + 7]);
                        }
                        rowY += 23;
                        graphics.fillRect(0, rowY, 320, 22);
                        String qualified = new StringBuffer().append(teamNames[matchResults[resultOffset]]).append(" (Q)").toString();
                        if (matchResults[resultOffset + 1] != 0) {
                            // Status 16 adds a third value pair after texts[329]. Any other
                            // nonzero status shows texts[2].
                            if (matchResults[resultOffset + 1] == 16) {
                                drawText(qualified, 130, rowY + 11, 10);
                                drawText(texts[329], 190, rowY + 11, 6);
                                drawRange(rowY, matchResults[resultOffset + 4], matchResults[resultOffset + 5]);
                            } else {
                                drawText("-", 160, rowY + 11, 3);
                                drawText(qualified, 145, rowY + 11, 10);
                                drawText(texts[2], 175, rowY + 11, 6);
                            }
                        } else {
                            drawText(qualified, 160, rowY + 11, 3);
                        }
                    }
                } else {
                    drawText("-", 160, rowY + 11, 3);
                    if ((formatFlags & 0xe) == 14) {
                        rowY += 23;
                        graphics.setColor(13421772);
                        graphics.fillRect(0, rowY, 320, 22);
                        drawText(texts[1], 130, rowY + 11, 10);
                        drawRange(rowY, teamRecords[homeTeam * 3 + 2], teamRecords[awayTeam * 3 + 1]);
                    }
                }
                rowY += 28;
            }
        }
        drawMessages();
    }

    private static final void drawCreditsScreen() {
        handleInput();
        handleMenuKeys(true);
        drawBackground(0, 6715272);
        drawHeader(374, headerStyle);
        drawItemList((String[]) null);
        drawMessages();
    }

    private static final void loadFrameSet() {
        // Mode bit 4 uses frame set 12 and bit 0x10 uses set 13. Any other mode uses set 14, after
        // queuing resources when scheduleMask is zero.
        if ((gameMode & 4) != 0) {
            activeFrameSet = frameSets[12];
        } else if ((gameMode & 0x10) != 0) {
            activeFrameSet = frameSets[13];
        } else {
            if (scheduleMask == 0L) {
                resetView();
                queueResource(67);
                queueResource(41);
                queueResource(42);
                if (gameMode == 32) {
                    queueResource(68);
                } else {
                    queueResource(41);
                    queueResource(42);
                    queueResource(43);
                }
                loadQueued();
            }
            activeFrameSet = frameSets[14];
        }
        initItemList(60);
        softKeyLeft = 301;
        softKeyRight = 3;
    }

    private static final void updateOptionsScreen() {
        handleInput();
        if (menuAction == 0) {
            // Mode 32 resets the GameState turn counters before entering state 7.
            if (gameMode == 32) {
                GameState.turnIndex = 0;
                GameState.periodNumber = 1;
                GameState.moveCount = 0;
            }
            setState(7);
        } else {
            handleMenuKeys(false);
        }
        if ((repaintFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            drawHeader(158, headerStyle);
        }
        drawItemList((String[]) null);
        drawMessages();
    }

    private static final void updateQuitScreen() {
        handleInput();
        handleMenuKeys(true);
        if ((repaintFlags & ~1) != 0) {
            if (gameMode == 0) {
                drawBackground(0, 6715272);
                drawHeader(308, headerStyle);
                drawPanelIfActive();
            } else {
                GameState.refresh();
                drawOptionScreen(308);
            }
        }
        drawItemList((String[]) null);
        drawMessages();
    }

    private static final void updateScoreScreen() {
        handleInput();
        handleMenuKeys(true);
        if ((repaintFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            // listExtent is passed here as the header text index.
            drawHeader(listExtent, headerStyle);
            drawPanelIfActive();
        }
        drawItemList((String[]) null);
        drawMessages();
    }
}
