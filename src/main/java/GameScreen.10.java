import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable {
    public static final int[] keyState;
    public static boolean demoMode;
    public static Graphics graphics;
    public static String[] labels;
    public static final byte[] decodeTableA;
    public static short gameType;
    public static int activePlayer;
    public static int awaySide;
    public static int[][] slotData;
    public static int pairCount;
    public static byte[] bufferA;
    public static byte[] bufferB;
    public static Image[] cornerImages;
    public static int homeScore;
    public static int awayScore;
    public static int nextState2;
    public static int awayShots;
    public static Unit[] slots;
    public static int frameTick;
    public static int countdown;
    private static byte[] rawBytes;
    private static final int[][] levelTable;
    private static final int[] borderSizes;
    private static int pageCount;
    private static final String[] labelsA;
    private static final int tableCount;
    private static short[][] actionTables;
    private static final int[] keyCodes;
    private static MIDlet midlet;
    private static String lastText;
    private static byte demoType;
    private static boolean answered;
    private static Image activeRight;
    private static Image backImage;
    private static Image[] animationFrames;
    private static Image backgroundImage2;
    private static Image cursorImage;
    private static Image badgeImage;
    private static Image buttonImage;
    private static Image overlayImage;
    private static String bodyText;
    private static int[] layoutTable;
    public static AnimatedSprite fontRenderer;
    private static AnimatedSprite auxDeck;
    private static byte[] decodeTableC;
    private static int currentPage;
    private static int gameIndex;
    private static int entryCount2;
    private static byte modeFlags;
    private static boolean firstPlayer;
    private static boolean bonusFlag;
    private static int[] indexTable;
    private static short[] activeFrames;
    private static int selection;
    private static long animStartTime;
    private static int cursorX2;
    private static int actionCount;
    private static String headerText;
    private static int pageIndex;
    private static int indexBase;
    private static int[] slotIds;
    private static int[] colTable;
    private static int animFrame;
    private static int scrollTop;
    private static int scrollBottom;
    private static boolean isPaused;
    private static int highlightColor;
    private static int currentSlot;
    private static int[][] bufferRows;
    private static int inputMode;
    private static int centerY;
    private static int animCounter;
    private static int timer;
    private static int bonusPoints;
    private static int dirtyCount;

    private static final void updateSelectorScreen() {
        handleInput();
        if (inputMode == 1) {
            // Drop the frame images and units before gc so the memory can be reclaimed before the
            // previous state resumes.
            animationFrames = null;
            slots = null;
            System.gc();
            // For gameTypes above 128 the away side's data, image and id are also discarded, with
            // -1 marking the id slot empty.
            if (gameType > 128) {
                slotData[awaySide] = null;
                cornerImages[awaySide] = null;
                slotIds[awaySide] = -1;
            }
            setState(-1);
            return;
        }
        if (inputMode == 0) {
            if (gameType == 128) {
                setState(13);
            }
            else {
                setState(44);
            }
        }
        else if ((keyState[4] & 0x280C) != 0x0) {
            if ((keyState[4] & 0x2008) != 0x0) {
                --GameScreen.animFrame;
            }
            else if ((keyState[4] & 0x804) != 0x0) {
                ++GameScreen.animFrame;
            }
            // colTable[0] is bit 1 of animFrame and colTable[1] is bit 1 of animFrame+1, so
            // stepping animFrame 0,1,2,3 gives the pairs 0/0, 0/1, 1/1, 1/0 and then repeats. The
            // arithmetic shift keeps this working for negative animFrame too.
            GameScreen.colTable[0] = (GameScreen.animFrame >> 1 & 0x1);
            GameScreen.colTable[1] = (GameScreen.animFrame + 1 >> 1 & 0x1);
        }
        if (frameTick % 2 == 0) {
            // Advances once every second frame and wraps 0..5, matching the six frames per strip
            // drawn below.
            GameScreen.actionCount = ++GameScreen.actionCount % 6;
        }
        if (GameScreen.dirtyCount != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(343, GameScreen.centerY);
            drawHeaderBar(30, 18, 35, true);
            drawStatPanel();
            drawUnitRow(0, 32, -1, false, true);
            drawUnitRow(1, 32, -1, false, true);
            drawButton(1, 0, 105, 292, 0, false);
            drawText(GameScreen.labels[431], 160, 113, 3);
            drawCursorMarker(GameScreen.selection, 85, 224, 109);
            GameScreen.graphics.setColor(7829367);
            GameScreen.graphics.fillRect(0, 124, 320, 60);
            drawRowFrame(124, 184, (byte)3);
        }
        drawText(GameScreen.labels[363 + GameScreen.colTable[0]], 50, 144 - 10, 24);
        drawText(GameScreen.labels[363 + GameScreen.colTable[1]], 270, 144 - 10, 20);
        GameScreen.graphics.setColor(15654331);
        GameScreen.graphics.fillRect(70, 130, 32, 40);
        GameScreen.graphics.fillRect(218, 130, 32, 40);
        GameScreen.graphics.setColor(12298888);
        GameScreen.graphics.drawRect(70, 130, 32, 40);
        GameScreen.graphics.drawRect(218, 130, 32, 40);
        GameScreen.graphics.drawImage(animationFrames[2 + GameScreen.colTable[0]], 40, 149, 17);
        GameScreen.graphics.drawRegion(animationFrames[6 + GameScreen.colTable[1]], 0, 0, 19, 28, 2, 280, 149, 17);
        // animated strips: clip to one 33 px frame and shift the strip upward
        GameScreen.graphics.setClip(77, 133, 17, 33);
        GameScreen.graphics.drawImage(animationFrames[0 + GameScreen.colTable[0]], 77, 133 - GameScreen.actionCount * 33, 20);
        GameScreen.graphics.setClip(226, 133, 17, 33);
        GameScreen.graphics.drawImage(animationFrames[4 + GameScreen.colTable[1]], 226, 133 - GameScreen.actionCount * 33, 20);
        // Restore the full 320x240 clip, or the later drawing would stay confined to the last
        // strip window.
        GameScreen.graphics.setClip(0, 0, 320, 240);
        drawMessages();
    }

    private static final void initLevelMenu() {
        // The state stack is built only on the first entry (animStartTime 0). Later entries keep
        // the states already pushed.
        if (GameScreen.animStartTime == 0L) {
            initStateStack();
            if (gameType == 4096) {
                pushState(78);
                pushState(82);
                pushState(43);
            }
            else {
                if (gameType == 64) {
                    pushState(67);
                }
                else {
                    pushState(27);
                }
                pushState(41);
                pushState(42);
                if (gameType != 64) {
                    pushState(41);
                    pushState(42);
                    pushState(43);
                }
            }
        }
        if (GameScreen.slots == null) {
            initLevel();
        }
        setRowValue(20, 7);
        GameScreen.activeFrames = actionTables[11];
        boolean enough;
        if ((gameType & 0xF00) != 0x0) {
            int alive = 0;
            // Counts live units among the 11 slots starting at indexBase. With fewer than 7 alive,
            // row 0 switches to action 77 instead of 20.
            int t = 11;
            while (t-- > 0) {
                if (!GameScreen.slots[GameScreen.indexBase + t].dead) {
                    ++alive;
                }
            }
            enough = (alive >= 7);
        }
        else {
            enough = true;
        }
        if (enough) {
            GameScreen.activeFrames[0] = 20;
        }
        else {
            GameScreen.activeFrames[0] = 77;
        }
        initItemList(60);
        nextState2 = 3;
    }

    private static final void updateConfirmPage() {
        handleInput();
        if (gameType == 64 && (keyState[4] & 0x40) != 0x0) {
            clearSlots2();
            setState(-1);
            return;
        }
        stepInstruction(true);
        // Masking off bit 0 means the full backdrop is redrawn only when dirtyCount is 2 or more
        // (or negative), not when it is exactly 1.
        if ((dirtyCount & 0xFFFFFFFE) != 0x0) {
            drawBackground(0, 6715272);
            drawHintScreen(274, GameScreen.centerY);
            drawPanelIfActive();
        }
        drawItemList(null);
        drawMessages();
    }

    private static final void resetState() {
        GameScreen.selection = 0;
        GameScreen.awayShots = -1;
        nextState2 = 3;
        GameScreen.scrollTop = 0;
        GameScreen.scrollBottom = 8;
        // -1 means no first pick is held, and the highlight color matches that unheld state.
        GameScreen.currentSlot = -1;
        GameScreen.highlightColor = 14483473;
        GameScreen.isPaused = false;
    }

    private static final void handleTileSelection() {
        handleInput();
        if ((keyState[4] & 0x40) != 0x0) {
            setState(-1);
        }
        else if ((keyState[4] & 0x1010) != 0x0) {
            if (GameScreen.currentSlot == -1) {
                GameScreen.currentSlot = GameScreen.selection;
                GameScreen.highlightColor = 8960972;
            }
            else {
                if (GameScreen.currentSlot != GameScreen.selection) {
                    final int slotR = GameScreen.selection + GameScreen.indexBase;
                    final int slotA = GameScreen.currentSlot + GameScreen.indexBase;
                    // both picks on the same side of the 11-slot boundary: plain swap
                    if (GameScreen.currentSlot < 11 ^ GameScreen.selection >= 11) {
                        swapSlots(slotA, slotR);
                    }
                    else {
                        Unit first;
                        Unit second;
                        // From here on, first is always the pick below 11 and second the pick at
                        // 11 or above, whichever was chosen first.
                        if (GameScreen.currentSlot < 11) {
                            first = GameScreen.slots[slotA];
                            second = GameScreen.slots[slotR];
                        }
                        else {
                            first = GameScreen.slots[slotR];
                            second = GameScreen.slots[slotA];
                        }
                        // Returning early keeps the first pick held, because currentSlot is reset
                        // only after a completed action.
                        if (second.moveDir == 2) {
                            return;
                        }
                        if (first.dead || second.dead) {
                            return;
                        }
                        // With no GameState units, cross-side picks are also plain swaps and
                        // pairing is not used.
                        if (GameState.units == null) {
                            swapSlots(slotA, slotR);
                        }
                        else if (first.lead != null) {
                            if (second.lead != first) {
                                return;
                            }
                            first.moveDir = 0;
                            first.lead = null;
                            second.moveDir = 0;
                            second.lead = null;
                            --GameScreen.pairCount;
                        }
                        else {
                            // A new pair needs both units unpaired and at most three pairs
                            // already. Links are set both ways, with moveDir 2 on first and 1 on
                            // second.
                            if (second.lead != null) {
                                return;
                            }
                            if (GameScreen.pairCount >= 3) {
                                return;
                            }
                            first.moveDir = 2;
                            first.lead = second;
                            second.moveDir = 1;
                            second.lead = first;
                            ++GameScreen.pairCount;
                        }
                    }
                }
                GameScreen.currentSlot = -1;
                GameScreen.highlightColor = 14483473;
            }
        }
        else {
            moveGridCursor();
        }
        if (GameScreen.dirtyCount != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(48, GameScreen.animCounter);
        }
        drawDeckScreen((byte)3);
        // Highlight mask for the current and held picks. With currentSlot -1, Java masks the shift
        // count, so 1 << -1 is 1 << 31 and only the sign bit is added.
        drawSkillIcons(activePlayer, 43, 73, 1 << GameScreen.selection | 1 << GameScreen.currentSlot, false);
        drawMessages();
    }

    private static final void initEditState() {
        // Entry word layout used here: bit 12 flags the header row, bits 8-11 and 2-5 are 4-bit
        // values, bits 6-7 are shown as row 0 option, and bits 0-1 are the selected option.
        // Example: 0x0105 has bit 12 clear, gives level (0x105 >> 2) & 0xF = 1, selects row 2 and
        // option 1.
        int entry = GameScreen.slotData[activePlayer][2];
        int level;
        if ((entry & 0x1000) != 0x0) {
            level = (entry >> 8 & 0xF);
            GameScreen.selection = 0;
        }
        else {
            level = (entry >> 2 & 0xF);
            GameScreen.selection = level + 1;
        }
        // Eleven rows of five shorts each: label index (-1 means build the text from bufferA), id,
        // option count, current option, and slide offset. Row 0 is the header, and rows 1..10
        // start at (i+1)*5.
        GameScreen.activeFrames = new short[55];
        GameScreen.activeFrames[0] = 101;
        GameScreen.activeFrames[1] = (short)(entry >> 8 & 0xF);
        GameScreen.activeFrames[2] = 1;
        GameScreen.activeFrames[3] = (short)(entry >> 6 & 0x3);
        GameScreen.activeFrames[4] = 0;
        for (int i = 0; i < 10; ++i) {
            final int mi = (i + 1) * 5;
            GameScreen.activeFrames[mi] = -1;
            GameScreen.activeFrames[mi + 1] = (short)i;
            GameScreen.activeFrames[mi + 2] = (short)GameScreen.bufferB[i];
            if (GameScreen.selection == i + 1) {
                GameScreen.activeFrames[mi + 3] = (short)(entry & 0x3);
            }
            else {
                GameScreen.activeFrames[mi + 3] = 0;
            }
            GameScreen.activeFrames[mi + 4] = 0;
        }
        // Seven rows are visible and the selected row is kept inside the window. For example,
        // selection 10 gives scrollTop 4 and scrollBottom 11.
        GameScreen.scrollBottom = (GameScreen.scrollTop = MathUtil.max(0, GameScreen.selection - 6)) + 7;
        (GameScreen.layoutTable = new int[7])[0] = level + 128;
        GameScreen.layoutTable[1] = 163;
        GameScreen.layoutTable[2] = 135;
        GameScreen.layoutTable[3] = 20;
        GameScreen.layoutTable[4] = getTextWidth(GameScreen.labels[GameScreen.layoutTable[0]]);
        GameScreen.layoutTable[5] = 135;
        GameScreen.layoutTable[6] = 82;
        GameScreen.timer = 40;
        GameScreen.awayShots = -1;
        nextState2 = 3;
    }

    private static final void updateListSelection() {
        final int base = 5 * GameScreen.selection;
        handleInput();
        if (inputMode == 1) {
            setState(-1);
        }
        else if (((keyState[4] & 0x201) != 0x0 && GameScreen.selection > 0) || ((keyState[4] & 0x8002) != 0x0 && GameScreen.selection < 10)) {
            AudioMidlet.playTrack(1, false);
            if (GameScreen.selection != 0) {
                // The old row's option is reset to 0 when leaving it, and the low-bit field was
                // cleared with it above, so the two stay in step.
                GameScreen.activeFrames[base + 3] = 0;
            }
            if ((keyState[4] & 0x8002) != 0x0 && GameScreen.selection < 10) {
                ++GameScreen.selection;
                // Rows run 0..10. The window scrolls only while its bottom is below 11, so it
                // stops at rows 4..10.
                if (GameScreen.scrollBottom < 11 && GameScreen.selection == GameScreen.scrollBottom) {
                    GameScreen.scrollBottom = ++GameScreen.scrollTop + 7;
                }
            }
            else if ((keyState[4] & 0x201) != 0x0 && GameScreen.selection > 0) {
                --GameScreen.selection;
                if (GameScreen.scrollTop > 0 && GameScreen.selection < GameScreen.scrollTop) {
                    --GameScreen.scrollTop;
                    GameScreen.scrollBottom = GameScreen.scrollTop + 7;
                }
            }
            final int pos = 5 * GameScreen.selection;
            final int id = GameScreen.activeFrames[pos + 1];
            final int[] array = GameScreen.slotData[activePlayer];
            final int n = 2;
            // Keeps only bits 6-11 of the entry. This clears both the bit-12 flag and the bits 0-5
            // field before the new row is encoded.
            array[n] &= 0xFC0;
            if (GameScreen.selection == 0) {
                final int[] slotData = GameScreen.slotData[activePlayer];
                final int n2 = 2;
                slotData[n2] |= 0x1000;
            }
            else {
                final int[] slotData2 = GameScreen.slotData[activePlayer];
                final int n3 = 2;
                // The row id goes into bits 2-5, so ids must stay below 16 or they spill into bits
                // 6-7.
                slotData2[n3] |= id << 2;
            }
            GameScreen.bufferRows[activePlayer] = buildPathData(activePlayer);
            GameScreen.layoutTable[0] = id + 128;
            GameScreen.layoutTable[2] = 135;
            GameScreen.layoutTable[4] = getTextWidth(GameScreen.labels[GameScreen.layoutTable[0]]);
            GameScreen.timer = 40;
        }
        else if ((keyState[4] & 0x280C) != 0x0 && GameScreen.activeFrames[base + 2] > 1) {
            int step = GameScreen.activeFrames[base + 3];
            if ((keyState[4] & 0x804) != 0x0) {
                if (step > 0) {
                    --step;
                }
                else {
                    // Stepping back from option 0 wraps to the last option. For example, with 3
                    // options, 0 becomes 2.
                    step = GameScreen.activeFrames[base + 2] - 1;
                }
            }
            else {
                ++step;
                step %= GameScreen.activeFrames[base + 2];
            }
            // Only the two low bits are replaced, so option counts above 4 would carry into the id
            // field.
            GameScreen.slotData[activePlayer][2] = (GameScreen.slotData[activePlayer][2] & 0xFFFFFFFC | step);
            GameScreen.bufferRows[activePlayer] = buildPathData(activePlayer);
            GameScreen.activeFrames[base + 3] = (short)step;
        }
        else {
            scrollMenuEntry(0);
        }
        if ((GameScreen.dirtyCount & 0xFFFFFFFE) != 0x0) {
            drawBackground(0, 6715272);
            drawHintScreen(47, GameScreen.animCounter);
            drawHeaderBar(25, 18, 35, true);
            drawUnitRow(0, 27, -1, false, false);
            drawUnitRow(1, 27, -1, false, false);
            GameScreen.graphics.setColor(7829367);
            GameScreen.graphics.fillRect(0, 47, 320, 53);
            drawRowFrame(47, 100, (byte)0);
            drawButton(1, 320, 115, 141, 6, true);
            drawText(GameScreen.labels[103], 234, 122, 3);
            drawPanelBox(162, 134, 156, 84);
        }
        int y = 115;
        int r = GameScreen.scrollTop;
        while (r < GameScreen.scrollBottom) {
            final int off = r * 5;
            int val = GameScreen.activeFrames[off + 4];
            int mode;
            // Rows with no options are drawn in the disabled style (mode 2) and never animate.
            if (GameScreen.activeFrames[off + 2] == 0) {
                mode = 2;
            }
            else if (r == GameScreen.selection) {
                mode = 1;
                if (val < 6) {
                    // The selected row slides out toward 6 by about 52% of the remaining gap each
                    // frame: 0 -> 3 -> 4 -> 5, and there it stays, since (6-5)*133 >> 8 is 0.
                    val += (6 - val) * 133 >> 8;
                }
            }
            else {
                mode = 0;
                if (val > 0) {
                    // Rows that are not selected slide back by 2 per frame while their offset is
                    // positive.
                    val -= 2;
                }
            }
            drawButton(mode, 0, y, 141, val, false);
            String text;
            if (GameScreen.activeFrames[off] != -1) {
                text = GameScreen.labels[GameScreen.activeFrames[off]];
            }
            else {
                // Rows without a label show the three bufferA bytes at id*3 joined by '-'.
                final int k = GameScreen.activeFrames[off + 1] * 3;
                text = new StringBuffer().append(String.valueOf((int)GameScreen.bufferA[k])).append('-').append(String.valueOf((int)GameScreen.bufferA[k + 1])).append('-').append(String.valueOf((int)GameScreen.bufferA[k + 2])).toString();
            }
            if (GameScreen.activeFrames[off + 2] > 1) {
                int k2 = 0;
                // Multi-option rows append the option as a letter, so option 0 shows as 'A' and
                // option 2 as 'C'.
                final char letter = (char)('A' + GameScreen.activeFrames[off + 3]);
                final String s = new StringBuffer().append(text).append(' ').toString();
                text = new StringBuffer().append(s).append(letter).toString();
                drawCursorMarker(r, val + 49, val + 100, y + 4);
            }
            drawText(text, val + 80, y + 8, 3);
            // The offset is stored back per row so the slide continues on the next frame.
            GameScreen.activeFrames[off + 4] = (short)val;
            y += 15;
            ++r;
        }
        if (GameScreen.dirtyCount != 0) {
            drawSkillIcons(0, 44, 73, 0, false);
            drawSkillIcons(1, 276, 73, 0, true);
            drawScrollArrows(11, 160, 106, 221, 1);
        }
        GameScreen.graphics.setColor(2236962);
        GameScreen.graphics.fillRect(162, 134, 156, 84);
        drawMenuItem(0);
        drawMessages();
    }

    private static final void initTitleScreen() {
        if (GameScreen.cursorX2 == 62) {
            resetMenuState(true);
        }
        GameScreen.activeFrames = actionTables[26];
        initItemList(60);
        nextState2 = 3;
    }

    private static final void updateMenuPage() {
        handleInput();
        stepInstruction(true);
        if ((GameScreen.dirtyCount & 0xFFFFFFFE) != 0x0) {
            drawBackground(0, 6715272);
            drawHintScreen(127, GameScreen.centerY);
        }
        drawItemList(null);
        drawMessages();
    }

    private static final void initOptionsScreen() {
        if (GameScreen.inputMode == -1) {
            resetMenuState(true);
        }
        if (GameScreen.demoMode && GameScreen.demoType != 2) {
            GameScreen.activeFrames = actionTables[28];
        }
        else {
            GameScreen.activeFrames = actionTables[27];
        }
        setRowSelected(63, GameScreen.demoMode && GameScreen.demoType == 0);
        setRowKey(63, GameScreen.awayScore);
        initItemList(90);
        nextState2 = -1;
    }

    private static final void updateLinkScreen() {
        handleInput();
        if (lastText != null && GameScreen.inputMode == 0 && GameScreen.activeFrames[GameScreen.selection] == 0) {
            try {
                // Playback stops before the platform request. Any failure is ignored, and the
                // screen moves to state 65 either way.
                AudioMidlet.stopPlayback();
                GameScreen.midlet.platformRequest(lastText);
            }
            catch (Throwable t) {}
            setState(65);
        }
        else {
            stepInstruction(true);
        }
        if ((GameScreen.dirtyCount & 0xFFFFFFFE) != 0x0) {
            drawBackground(0, 6715272);
            drawHintScreen(GameScreen.homeScore, GameScreen.centerY);
            drawTeamScreen();
            drawScoreBox();
        }
        drawItemList(null);
        drawMessages();
    }

    private static final void finishTransition() {
        if (GameScreen.inputMode == -1) {
            // Only when displayFlags bit 1 is clear: jingle 12 plays if bit 0 equals activePlayer,
            // otherwise 13.
            if (gameType != 128 && (GameState.displayFlags & 0x2) == 0x0) {
                if ((GameState.displayFlags & 0x3) == GameScreen.activePlayer) {
                    AudioMidlet.playJingle(12);
                }
                else {
                    AudioMidlet.playJingle(13);
                }
            }
            resetMenuState(true);
            GameScreen.awayShots = 0x12D;
            nextState2 = -1;
        }
        else {
            GameScreen.awayShots = -1;
            nextState2 = 3;
        }
    }

    private static final void drawScoreTable() {
        handleInput();
        if (GameScreen.inputMode == 0) {
            setState(52);
        }
        else if (GameScreen.inputMode == 1) {
            setState(-1);
        }
        if (GameScreen.dirtyCount != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(271, GameScreen.centerY);
            drawTeamScreen();
            drawScoreBox();
            drawSeparator(87);
            int y = 90;
            int k = 0;
            while (k < 18) {
                // bonusValues holds triples of home count, away count and label index, and six
                // rows are read (k = 0, 3 ... 15).
                int countA = GameState.bonusValues[k];
                int countB = GameState.bonusValues[k + 1];
                String suffix;
                if (k != 0) {
                    suffix = "";
                }
                else {
                    // first row is shown as percentages
                    if (countA == 0 && countB == 0) {
                        // When both counts are zero, 50/50 is shown, which avoids dividing by
                        // zero. Otherwise 3 and 1 become 75 and 25, and the away share is taken as
                        // the remainder so the pair always sums to 100.
                        countB = (countA = 50);
                    }
                    else {
                        countA = countA * 100 / (countA + countB);
                        countB = 100 - countA;
                    }
                    suffix = " %";
                }
                // Because k steps by 3, its low bit alternates from row to row and gives striped
                // rows.
                if ((k & 0x1) != 0x0) {
                    GameScreen.graphics.setColor(7829367);
                }
                else {
                    GameScreen.graphics.setColor(13421772);
                }
                GameScreen.graphics.fillRect(0, y, 320, 20);
                // Each row is 20 px tall, and the text is centred 10 px down.
                y += 10;
                drawText(GameScreen.labels[GameState.bonusValues[k + 2]], 160, y, 3);
                drawText(new StringBuffer().append(countA).append(suffix).toString(), 40, y, 3);
                drawText(new StringBuffer().append(countB).append(suffix).toString(), 280, y, 3);
                y += 10;
                k += 3;
            }
            drawSeparator(y);
        }
        drawMessages();
    }

    private static final void drawPlayerList() {
        handleInput();
        if (GameScreen.inputMode == 1) {
            setState(-1);
            return;
        }
        // The list shows six entries at a time, bounded by the sum of the two counters.
        if ((keyState[4] & 0x201) != 0x0 && GameScreen.scrollTop > 0) {
            --GameScreen.scrollTop;
            GameScreen.scrollBottom = GameScreen.scrollTop + 6;
        }
        else if ((keyState[4] & 0x8002) != 0x0 && GameScreen.scrollBottom < GameState.counters[0] + GameState.counters[1]) {
            ++GameScreen.scrollTop;
            GameScreen.scrollBottom = GameScreen.scrollTop + 6;
        }
        if (GameScreen.dirtyCount != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(165, GameScreen.centerY);
            drawTeamScreen();
            drawScoreBox();
            int i = GameScreen.scrollTop;
            if (GameState.entities[i] != null) {
                drawSeparator(95);
                int y = 98;
                while (true) {
                    // entityFlags holds two bytes per entity: a code read unsigned, and the side
                    // it is listed under.
                    final int code = GameState.entityFlags[i << 1] & 0xFF;
                    final byte side = GameState.entityFlags[(i << 1) + 1];
                    GameScreen.graphics.setColor(13421772);
                    GameScreen.graphics.fillRect(0, y, 180, 18);
                    GameScreen.graphics.setColor(7829367);
                    GameScreen.graphics.fillRect(180, y, 140, 18);
                    GameScreen.graphics.drawImage(cornerImages[side], 22, y + 2, 20);
                    String entryLabel = GameState.entities[i].label;
                    // When the listed side differs from the entity's own side, label 166 is
                    // appended in brackets.
                    if (side != GameState.entities[i].side) {
                        entryLabel = new StringBuffer().append(entryLabel).append(" ( ").append(GameScreen.labels[166]).append(" )").toString();
                    }
                    drawText(entryLabel, 50, y + 9, 6);
                    String countText;
                    // Codes of 128 and up are shown as code-128 followed by " +". For example, 131
                    // shows "3 ' +".
                    if (code >= 128) {
                        countText = new StringBuffer().append(code - 128).append(" ' +").toString();
                    }
                    else {
                        countText = new StringBuffer().append(code).append(" '").toString();
                    }
                    drawText(countText, 250, y + 9, 3);
                    y += 18;
                    GameScreen.graphics.setColor(2236962);
                    GameScreen.graphics.fillRect(0, y, 320, 1);
                    ++y;
                    ++i;
                    // Stops at the array end, at the first null entry, or after six rows, then
                    // draws the closing separator and arrows.
                    if (i >= GameState.entities.length || GameState.entities[i] == null || i >= GameScreen.scrollTop + 6) {
                        drawSeparator(y - 1);
                        drawScrollArrows(GameState.counters[0] + GameState.counters[1], 316, 85, y - 1 + 3 + 2, 8);
                        break;
                    }
                }
            }
        }
        drawMessages();
    }

    private static final void initMainMenu() {
        if (GameScreen.inputMode == -1) {
            resetMenuState(true);
        }
        if (GameScreen.demoMode) {
            GameScreen.activeFrames = actionTables[29];
        }
        else if (gameType == 2) {
            GameScreen.activeFrames = actionTables[30];
            setRowValue(72, 44);
        }
        else if (gameType == 128) {
            GameScreen.activeFrames = actionTables[31];
            setRowValue(72, 13);
        }
        else if (gameType == 4096) {
            if ((GameState.displayFlags & 0x1) == GameScreen.activePlayer) {
                GameScreen.activeFrames = actionTables[56];
            }
            else {
                GameScreen.activeFrames = actionTables[55];
            }
        }
        else {
            GameScreen.activeFrames = actionTables[29];
            if ((gameType & 0xF00) != 0x0) {
                GameScreen.activeFrames[0] = 78;
                if ((gameType & 0xA00) != 0x0) {
                    setRowKey(78, 96);
                }
                else {
                    setRowKey(78, 258);
                }
                // Every entry but the last gets value 39, and the last gets 55.
                if (gameIndex < entryCount2 - 1) {
                    setRowValue(78, 39);
                }
                else {
                    setRowValue(78, 55);
                }
            }
            else {
                GameScreen.activeFrames[0] = 71;
                setRowValue(71, 7);
            }
        }
        initItemList(90);
        GameScreen.awayShots = 0x12D;
        nextState2 = -1;
    }

    private static final void updateStoreScreen() {
        handleInput();
        if (lastText != null && GameScreen.inputMode == 0 && GameScreen.activeFrames[GameScreen.selection] == 0) {
            try {
                AudioMidlet.stopPlayback();
                GameScreen.midlet.platformRequest(lastText);
            }
            catch (Throwable t) {}
            setState(65);
        }
        else {
            stepInstruction(true);
        }
        if ((GameScreen.dirtyCount & 0xFFFFFFFE) != 0x0) {
            drawBackground(0, 6715272);
            drawHintScreen(273, GameScreen.centerY);
            drawTeamScreen();
            drawScoreBox();
        }
        drawItemList(null);
        drawMessages();
    }

    private static final void startNewGame() {
        AudioMidlet.playJingle(14);
        GameScreen.awayShots = 0x12D;
        nextState2 = -1;
        GameScreen.pageIndex = 0;
        if (gameType == 4096) {
            setMode(81, 2);
            GameScreen.headerText = GameScreen.labels[112];
        }
        else {
            setMode(bonusPoints, 2);
            buildStageMenu(true);
            if (!bonusFlag) {
                // '|' separates lines for drawWrappedText. The header shows label 80 above the
                // label chosen in bonusPoints.
                GameScreen.headerText = new StringBuffer().append(GameScreen.labels[80]).append('|').append(GameScreen.labels[bonusPoints]).toString();
            }
            else if (!firstPlayer) {
                GameScreen.headerText = GameScreen.labels[76];
            }
            else {
                GameScreen.headerText = GameScreen.labels[75];
            }
        }
        saveSettings();
        loadGameImage();
    }

    private static final void drawMessageScreen() {
        handleInput();
        if (GameScreen.inputMode == 0) {
            // First confirm cuts the countdown short, the next one turns to the body page if there
            // is one, and a further one leaves. Setting inputMode to -1 stops the same press from
            // acting twice.
            if (GameScreen.countdown > 0) {
                GameScreen.countdown = 0;
                GameScreen.inputMode = -1;
            }
            else if (GameScreen.bodyText != null && GameScreen.pageIndex == 0) {
                ++GameScreen.pageIndex;
                GameScreen.inputMode = -1;
            }
            else {
                setState(-1);
            }
        }
        if (GameScreen.dirtyCount != 0) {
            drawBackground(0, 6715272);
        }
        drawMarker(0, 120, 6);
        if (GameScreen.cursorImage != null) {
            GameScreen.graphics.drawImage(GameScreen.cursorImage, 160, 120, 3);
        }
        if (GameScreen.countdown > 0) {
            // The countdown and title use the aux font, and the main font and map must be restored
            // afterwards for all later text.
            setFontAndCharMap(GameScreen.auxDeck, GameScreen.decodeTableC);
            updateCountdown(120, false);
            setFontAndCharMap(GameScreen.fontRenderer, GameScreen.decodeTableA);
        }
        else if (GameScreen.pageIndex == 0) {
            drawWrappedText(GameScreen.headerText, '|', 160, 120, 3, -1);
        }
        else if (GameScreen.bodyText != null) {
            setFontAndCharMap(GameScreen.auxDeck, GameScreen.decodeTableC);
            drawText(GameScreen.labels[5], 160, 110, 33);
            setFontAndCharMap(GameScreen.fontRenderer, GameScreen.decodeTableA);
            drawWrappedText(GameScreen.bodyText, '|', 160, 114, 17, -1);
        }
        drawMessages();
    }

    private static final void resetToMenu() {
        saveSettings();
        AudioMidlet.playJingle(14);
        GameScreen.awayShots = 0x12D;
        nextState2 = -1;
        GameScreen.pageIndex = 0;
        loadGameImage();
    }

    private static final void drawPromptScreen() {
        handleInput();
        if (GameScreen.inputMode == 0) {
            setState(-1);
        }
        if (GameScreen.dirtyCount != 0) {
            drawBackground(0, 6715272);
            drawMarker(0, 120, 6);
            setFontAndCharMap(GameScreen.auxDeck, GameScreen.decodeTableC);
            drawText(GameScreen.labels[5], 160, 110, 33);
            setFontAndCharMap(GameScreen.fontRenderer, GameScreen.decodeTableA);
            drawWrappedText(GameScreen.bodyText, '|', 160, 114, 17, -1);
        }
        drawMessages();
    }

    private static final void initSettingsScreen() {
        ensureLoaded();
        // bonusPoints holds a label index (96 or 258) that is reused as the hint id and in the
        // new-game header.
        if ((gameType & 0xA00) != 0x0) {
            bonusPoints = 96;
        }
        else {
            bonusPoints = 258;
        }
        // For gameType 1024, until answered, a separate table is shown with fixed key 259 and
        // value 37.
        if (gameType == 1024 && !GameScreen.answered) {
            GameScreen.activeFrames = actionTables[42];
            setRowKey(76, 259);
            setRowValue(76, 37);
        }
        else {
            GameScreen.activeFrames = actionTables[41];
            if ((gameType & 0xA00) != 0x0) {
                // Bit 0 of modeFlags takes priority over bit 4 when choosing the row value.
                if ((GameScreen.modeFlags & 0x1) != 0x0) {
                    setRowValue(76, 38);
                }
                else if ((GameScreen.modeFlags & 0x10) != 0x0) {
                    setRowValue(76, 39);
                }
                else {
                    setRowValue(76, 36);
                }
                setRowKey(76, 93);
            }
            else {
                setRowKey(76, 259);
                setRowValue(76, 37);
            }
        }
        initItemList(60);
        nextState2 = -1;
        loadGameImage();
    }

    private static final void updateNavigation() {
        handleInput();
        stepInstruction(true);
        if ((GameScreen.dirtyCount & 0xFFFFFFFE) != 0x0) {
            drawBackground(0, 6715272);
            drawHintScreen(bonusPoints, GameScreen.centerY);
        }
        drawItemList(null);
        drawMessages();
    }

    private static final void updateWaitTimer() {
        if (GameScreen.dirtyCount != 0) {
            drawBackground(0, 6715272);
            drawMarker(0, 120, 6);
            drawText(GameScreen.labels[98], 160, 120, 3);
        }
        // Counts down one per call and leaves the state once it reaches 0.
        if (GameScreen.timer != 0) {
            --GameScreen.timer;
        }
        else {
            setState(-1);
        }
    }

    private static final void initHelpScreen() {
        GameScreen.activeFrames = actionTables[50];
        initItemList(60);
        nextState2 = 3;
    }

    private static final void updateHelpPage() {
        handleInput();
        stepInstruction(true);
        if ((GameScreen.dirtyCount & 0xFFFFFFFE) != 0x0) {
            drawBackground(0, 6715272);
            drawHintScreen(269, GameScreen.centerY);
            drawPanelIfActive();
        }
        drawItemList(null);
        drawMessages();
    }

    private static final void resetCursor() {
        GameScreen.awayShots = -1;
        nextState2 = 3;
        GameScreen.pageIndex = 0;
        loadOverlay();
    }
}
