import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable {
    private static byte[] gameData;
    private static byte[] fontData;
    private static final int[][] levelTable;
    private static final int[] borderSizes;
    private static int valueQ;
    private static int menuIndex;
    private static final String[] labelsA;
    private static final String[] contributorNames;
    private static final int[] altIds;
    private static final int valueT;
    private static short[] shortTable;
    private static int[] indexTable;
    public static final int[] settings;
    private static short[][] actionTables;
    private static final int[] keyCodes;
    private static int frameCounter;
    public static final int[] keyState;
    private static MIDlet midlet;
    public static Graphics graphics;
    public static boolean demoMode;
    private static String lastText;
    private static byte demoType;
    private static Image stateO;
    private static Image[] animationFrames;
    private static Image valueV;
    public static Image[] valueW;
    private static Image cursorImage;
    private static Image frameImage;
    public static byte[] assetData;
    private static int flags;
    private static short score;
    private static byte saveFlags;
    public static byte difficulty;
    private static byte gameSpeed;
    public static String[] labels;
    public static BitmapFont fontRenderer;
    private static BitmapFont auxDeck;
    public static final byte[] decodeTableA;
    private static byte[] decodeTableC;
    public static int lineHeight;
    private static int currentPage;
    private static int globalN;
    private static int detailCount;
    private static short[] activeFrames;
    private static int scaleB;
    private static int selectS;
    private static long animStartTime;
    private static int tableT;
    public static int defaultState;
    private static int valueU;
    private static int sizeV;
    private static String headerText;
    public static short gameType;
    private static int sizeX;
    private static String[] names;
    public static int activePlayer;
    private static int countZ;
    private static int[] slotIds;
    public static int[][] slotData;
    private static int scrollTop;
    private static int scrollBottom;
    private static boolean isDirty;
    private static int highlightColor;
    private static int activeSlot;
    public static byte[] byteTable;
    private static int[][] bufferRows;
    private static int inputMode;
    private static int flagsS;
    private static int animCounter;
    private static int timer;
    private static int extraOffset;
    public static int nextState2;
    public static int awayShots;
    public static Unit[] slots;
    private static int[] colorDeltas;
    private static int blinkTimer;
    private static short aimCode;
    private static short colorBaseIndex;
    private static int[] hashes;
    private static String[] cellLabels;
    private static char[] charBuffer;
    private static int dirtyCount;

    private static final void drawDifficultyMenu() {
        handleInput();
        if (1 == inputMode) {
            setState(-1);
            return;
        }
        if (moveSelection(16)) {
            loadOverlay();
            return;
        }
        if (dirtyCount != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(141, flagsS);
            drawButton(1, 0, 31, 297, 0, false);
            drawText(labels[keyCodes[sizeX]], 160, 39, 3);
            drawCursorMarker(selectS, 74, 235, 35);
            drawMarker(160, 50, 17);
            graphics.drawImage(cursorImage, 160, 124, 3);
            graphics.setColor(13421772);
            graphics.fillRect(0, 206, 320, 14);
            drawRowFrame(206, 220, (byte)0);
            int slotX = 19;

            for (int slot = 0; slot < 16; ++slot) {
                int fill;
                if (sizeX == slot) {
                    graphics.setColor(10031377);
                    fill = 15636753;
                } else if ((score & 1 << slot) != 0) {
                    graphics.setColor(4500189);
                    fill = 30651;
                } else {
                    graphics.setColor(8952200);
                    fill = 7829367;
                }

                // The 16 boxes are 18 px apart, starting at x 19. The last box starts at 289 and
                // ends at 301.
                graphics.drawRect(slotX, 207, 11, 11);
                graphics.setColor(fill);
                graphics.fillRect(slotX + 1, 208, 10, 10);
                slotX += 18;
            }
        }

        drawMessages();
    }

    private static final void initFrameList() {
        activeFrames = actionTables[16];
        setRowValue(12, 60);
        extraOffset = getTextWidth(labels[332]) + 10;
        initItemList(-1);
        nextState2 = 3;
    }

    private static final void drawTrackMenu() {
        handleInput();
        stepInstruction(true);
        // Bit 0 of dirtyCount alone does not trigger the full redraw; any higher bit does.
        if ((dirtyCount & -2) != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(123, flagsS);
            drawBanner(labels[332], 63);
        }

        drawItemList((String[])null);
        drawMessages();
    }

    private static final void resetGame() {
        score = 0;
        flags = 0;
        difficulty = 0;
        gameSpeed = 0;
        if (settings[2] == 3) {
            settings[2] = 0;
        }

        settings[3] = 3;
        setRowSelected(86, true);
        setRowSelected(90, true);
        // Clears save flag bit 16, as startRace also does.
        saveFlags = (byte)(saveFlags & -17);
        // Both ranking records are rewritten from loadSlotData before the saves are deleted.
        saveRecord("fgc", loadSlotData(true), 25);
        saveRecord("fkc", loadSlotData(false), 25);
        deleteSaves(true);
        deleteSave();
        timer = 24;
        popState();
    }

    private static final void drawCountdown() {
        if (dirtyCount != 0) {
            drawBackground(0, 6715272);
            drawMarker(0, 120, 6);
            drawWrappedText(labels[97], '|', 160, 120, 3, -1);
        }

        // resetGame sets timer to 24, so this screen leaves on the 25th call.
        if (timer != 0) {
            --timer;
        } else {
            setState(-1);
        }
    }

    private static final void initCursor() {
        activeFrames = actionTables[0];
        initItemList(60);
        int selected = settings[4];
        sizeV = selected;
        selectS = selected;
        // The saved choice is scrolled into view only when it lies past the visible window, and it
        // then becomes the window's last row. Example: selection 10 gives scrollTop 4 and
        // scrollBottom 11.
        if (selected >= scrollBottom) {
            scrollTop = selectS - 7 + 1;
            scrollBottom = selectS + 1;
        }

        nextState2 = 3;
    }

    private static final void drawCarMenu() {
        handleInput();
        stepInstruction(true);
        if ((dirtyCount & -2) != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(241, flagsS);
            drawPanelIfActive();
        }

        drawItemList((String[])null);
        drawMessages();
    }

    private static final void initCarInfo() {
        activeFrames = actionTables[43];
        setRowState(49, (byte)16, 41);
        initItemList(60);
        // Only selections below detailCount have a header.
        if (selectS < detailCount) {
            // altIds holds pairs starting at index 16, and the first value of pair selectS is the
            // label index. Example: selectS 3 reads altIds[22].
            headerText = labels[altIds[16 + (selectS << 1)]];
            extraOffset = getTextWidth(headerText) + 10;
        }

        nextState2 = 3;
    }

    private static final void drawCarDetail() {
        handleInput();
        stepInstruction(true);
        if ((keyState[4] & 33283) != 0 && selectS < detailCount) {
            headerText = labels[altIds[16 + (selectS << 1)]];
            extraOffset = getTextWidth(headerText) + 10;
            // Setting bit 32 forces the redraw below, so the header for the new selection is
            // drawn.
            dirtyCount |= 32;
        }

        if ((dirtyCount & -2) != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(10, flagsS);
            drawPanelIfActive();
            if (selectS < detailCount) {
                graphics.setColor(7829367);
                graphics.fillRect(0, 150, 320, extraOffset);
                drawRowFrame(150, 150 + extraOffset, (byte)0);
                drawWrappedText(headerText, '|', 160, 150 + (extraOffset >> 1), 3, -1);
            }
        }

        drawItemList((String[])null);
        drawMessages();
    }

    private static final void enterCarSelect() {
        // With currentMode -1, the selection starts at 0 and a level is built. Otherwise the
        // selection resumes from the current unit: selectedUnit for type 32, otherwise
        // leader.bitPos.
        if (GameState.currentMode != -1) {
            if (gameType == 32) {
                selectS = GameState.selectedUnit;
            } else {
                selectS = GameState.leader.bitPos;
            }

            reloadAssets(true);
        } else {
            selectS = 0;
            initLevel();
        }

        awayShots = 301;
        nextState2 = 3;
        scrollTop = 0;
        scrollBottom = 8;
        highlightColor = 14483473;
        isDirty = false;
    }

    private static final void updateCarSelect() {
        handleInput();
        if ((keyState[4] & 64) != 0) {
            if (GameState.currentMode == -1) {
                clearSlots2();
            }

            setState(-1);
            return;
        }
        if ((keyState[4] & 4144) != 0) {
            if (gameType == 32) {
                highlightColor = 8960972;
                if (GameState.currentMode == -1) {
                    // Selections 11 and up are handled specially: 11 is placed in slot 0, and
                    // anything higher is placed in slot 10.
                    if (selectS >= 11) {
                        if (selectS == 11) {
                            activeSlot = 0;
                        } else {
                            activeSlot = 10;
                        }

                        assignSlot(activeSlot, selectS);
                        GameState.selectedUnit = activeSlot;
                    } else {
                        GameState.selectedUnit = selectS;
                    }
                    setState(13);
                } else {
                    if (selectS >= 11) {
                        if (selectS == 11) {
                            activeSlot = 0;
                        } else {
                            activeSlot = 10;
                        }

                        slots[countZ + activeSlot].lead = slots[countZ + selectS];
                        GameState.cloneUnit(slots[countZ + activeSlot]);
                        GameState.selectedUnit = activeSlot;
                    } else {
                        GameState.selectedUnit = selectS;
                    }

                    // The old leader is marked dead before the new one is revived. Because of this
                    // order, reselecting the current leader leaves that unit alive.
                    GameState.leader.dead = true;
                    GameState.needsRedraw = true;
                    GameState.leader = GameState.units[GameState.selectedUnit];
                    GameState.leader.dead = false;
                    setState(-1);
                }
            } else if (selectS != 0 && selectS < 11 && !slots[selectS + countZ].dead) {
                highlightColor = 8960972;
                // Choosing the unit that is already at armorLevel only closes the screen.
                if (selectS != GameState.leader.armorLevel) {
                    if (GameState.currentMode == 10) {
                        GameState.layoutFormation(slots[selectS + countZ]);
                    } else if (GameState.currentMode == 6) {
                        GameState.layoutSpecial(slots[selectS + countZ]);
                    } else if (GameState.currentMode == 14) {
                        GameState.repositionWingmen(slots[selectS + countZ]);
                    }

                    GameState.setPauseState(true);
                }

                setState(-1);
            }
        }

        drawSlideSelection();
        if (gameType != 32) {
            if (selectS != 0 && selectS < 11) {
                awayShots = 301;
            } else {
                awayShots = -1;
            }
        }

        if (dirtyCount != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(339, animCounter);
        }

        drawDeckScreen((byte)1);
        drawSkillIcons(activePlayer, 43, 73, 1 << selectS, false);
        drawMessages();
    }

    private static final void startRace() {
        reloadAssets(true);
        awayShots = 301;
        nextState2 = -1;
        GameState.updateScore();
        blinkTimer = -1;
        saveFlags &= -17;
        saveSettings();
    }

    private static final void drawRaceResults() {
        handleInput();
        if (inputMode == 0) {
            // The counter shows killCount+1 of pageCount, so this condition holds on the last
            // course.
            if (GameState.killCount >= GameState.pageCount - 1) {
                commitResults(true);
                loadStatTable(false);
                setState(73);
                // colorDeltas[14] is the fifth entry's score, so this checks whether the result
                // beats it. colorDeltas is cleared only after this comparison.
                if (GameState.totalPoints > colorDeltas[14]) {
                    pushState(valueU);
                    pushState(57);
                    valueU = 71;
                }

                colorDeltas = null;
            } else {
                setState(-1);
            }
        }

        if (dirtyCount != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(17, flagsS);
            int panelHeight = 16 + lineHeight * 3;
            drawButton(1, 0, 40, 292, 0, false);
            drawText(labels[152], 20, 48, 6);
            drawText(new StringBuffer().append(Integer.toString(GameState.killCount + 1)).append('/').append(Integer.toString(GameState.pageCount)).toString(), 150, 48, 10);
            graphics.setColor(7829367);
            graphics.fillRect(0, 60, 320, panelHeight);
            drawRowFrame(60, panelHeight + 60, (byte)0);
            drawText(labels[23], 20, 64, 20);
            // comboMultiplier has 8 fraction bits, and only the whole part is shown. Example: 384
            // shows 1.
            drawText(new StringBuffer().append(Integer.toString(GameState.comboMultiplier >> 8)).append(labels[25]).toString(), 90, 64, 20);
            drawText(Integer.toString(GameState.distanceScore), 195, 64, 24);
            int rowB = 64 + lineHeight + 4;
            drawText(labels[15], 20, rowB, 20);
            // Maps an angle of 0..64 to 90..0 degrees using integer division. Example: angle 32
            // shows 45°, and angle 1 shows 89°.
            drawText(new StringBuffer().append(Integer.toString(90 - GameState.angle * 90 / 64)).append('\u00b0').toString(), 90, rowB, 20);
            drawText(Integer.toString(GameState.selected), 195, rowB, 24);
            int rowC = rowB + (lineHeight + 4);
            drawText(labels[45], 20, rowC, 20);
            drawText(GameState.formatTime(), 90, rowC, 20);
            drawText(Integer.toString(GameState.menuStep), 195, rowC, 24);
            int boxY = panelHeight + 65;
            drawButton(0, 320, boxY, 292, 0, true);
            drawText(labels[32], 60, boxY + 8, 6);
            drawText(Integer.toString(GameState.scoreA), 195, boxY + 8, 10);
            drawText(new StringBuffer().append(' ').append(labels[27]).toString(), 195, boxY + 8, 6);
            boxY += 20;
            int boxH = 20 + (lineHeight << 2);
            graphics.setColor(7829367);
            graphics.fillRect(0, boxY, 320, boxH);
            drawRowFrame(boxY, boxY + boxH, (byte)0);
            boxY += 4;
            drawText(labels[35], 20, boxY, 20);
            drawText(new StringBuffer().append('#').append(Integer.toString(GameState.divisor)).toString(), 90, boxY, 20);
            drawText(new StringBuffer().append("/ ").append(Integer.toString(GameState.divisor)).toString(), 145, boxY, 20);
            drawText(Integer.toString(GameState.baseValue), 195, boxY, 24);
            int rowD = boxY + (4 + lineHeight);
            int labelA;
            int labelB;
            String multText;
            // The course's [3] and [2] flags pick the two labels and the multiplier text. The text
            // itself takes no part in any calculation here.
            if (GameState.courseTable[GameState.killCount][3] == 1 && GameState.courseTable[GameState.killCount][2] == 1) {
                labelA = 38;
                labelB = 38;
                multText = "x 1.0";
            } else if (GameState.courseTable[GameState.killCount][3] == 1 && GameState.courseTable[GameState.killCount][2] == 0) {
                labelA = 38;
                labelB = 39;
                multText = "x 0.7";
            } else if (GameState.courseTable[GameState.killCount][3] == 0 && GameState.courseTable[GameState.killCount][2] == 1) {
                labelA = 39;
                labelB = 38;
                multText = "x 0.5";
            } else {
                labelA = 39;
                labelB = 39;
                multText = "x 0.3";
            }

            drawText(labels[51], 20, rowD, 20);
            drawText(labels[labelA], 90, rowD, 20);
            // Half-line steps place the multiplier text between the rows of labels[51] and
            // labels[36].
            int rowE = rowD + (lineHeight + 4 >> 1);
            drawText(multText, 145, rowE, 20);
            drawText(Integer.toString(GameState.conditionScore), 195, rowE, 24);
            int rowF = rowE + (lineHeight + 4 >> 1);
            drawText(labels[36], 20, rowF, 20);
            drawText(labels[labelB], 90, rowF, 20);
            int speedY = rowF + (4 + lineHeight);
            String speedText;
            // settings[2] is expected to be 0..3, because labels[19 + settings[2]] reads one of
            // four labels. Any other value shows "x 1.4".
            switch (settings[2]) {
                case 0:
                    speedText = "x 0.8";
                    break;
                case 1:
                    speedText = "x 1.0";
                    break;
                case 2:
                    speedText = "x 1.2";
                    break;
                default:
                    speedText = "x 1.4";
                    break;
            }

            drawText(labels[18], 20, speedY, 20);
            drawText(labels[19 + settings[2]], 90, speedY, 20);
            drawText(speedText, 145, speedY, 20);
            drawText(Integer.toString(GameState.finalScore), 195, speedY, 24);
            int footY = speedY + (lineHeight + 9);
            drawButton(0, 320, footY, 292, 0, true);
            drawText(labels[33], 60, footY + 8, 6);
            drawText(Integer.toString(GameState.finalScore), 195, footY + 8, 10);
            drawText(new StringBuffer().append(' ').append(labels[27]).toString(), 195, footY + 8, 6);
            footY += 17;
            drawButton(1, 320, footY, 292, 0, true);
            footY += 8;
            drawText(labels[34], 60, footY, 6);
            drawText(Integer.toString(GameState.totalPoints), 195, footY, 10);
            drawText(new StringBuffer().append(' ').append(labels[27]).toString(), 195, footY, 6);
        }

        drawMessages();
    }

    private static final void enterPausedMenu() {
        commitResults(true);
        awayShots = 301;
        nextState2 = -1;
        blinkTimer = -1;
        loadGameImage();
    }

    private static final void drawPurchase() {
        handleInput();
        if (inputMode == 0) {
            if (GameState.counters[activePlayer] == 0) {
                setState(72);
            } else {
                setState(74);
                loadStatTable(true);
                // The same check for the time table, where a lower time ranks higher.
                if (GameState.elapsedTime < colorDeltas[14]) {
                    pushState(valueU);
                    pushState(57);
                    valueU = 71;
                }

                colorDeltas = null;
            }
        }

        if (dirtyCount != 0) {
            drawBackground(0, 6715272);
            drawMarker(0, 120, 6);
            drawHintScreen(154, flagsS);
            if (GameState.counters[activePlayer] == 0) {
                setFontAndCharMap(auxDeck, decodeTableC);
                drawText(labels[13], 160, 115, 33);
                setFontAndCharMap(fontRenderer, decodeTableA);
                drawWrappedText(labels[11], '|', 160, 119, 17, -1);
            } else {
                setFontAndCharMap(auxDeck, decodeTableC);
                drawText(labels[437], 160, 115, 33);
                setFontAndCharMap(fontRenderer, decodeTableA);
                drawText(GameState.formatTime(), 160, 119, 17);
            }
        }

        drawMessages();
    }

    private static final void saveRanking() {
        int result;
        if (gameType == 64) {
            loadStatTable(true);
            result = GameState.elapsedTime;
        } else {
            loadStatTable(false);
            result = GameState.totalPoints;
        }

        // Shift worse entries down (three ints per entry) to make room for the new result.
        int pos;
        // The table is five entries of three ints each (code, slot value, score) in
        // colorDeltas[0..14]. Starting at pos 9 means the fifth entry is overwritten first, so it
        // drops off the table. For gameType 64 a lower score ranks higher; otherwise a higher
        // score ranks higher. A tie does not stop the loop, so the new result goes above equal
        // entries.
        for (pos = 9; pos >= 0; pos -= 3) {
            int entryScore = colorDeltas[pos + 2];
            if (gameType == 64 && result > entryScore || gameType == 32 && result < entryScore) {
                break;
            }

            colorDeltas[pos + 3] = colorDeltas[pos];
            colorDeltas[pos + 3 + 1] = colorDeltas[pos + 1];
            colorDeltas[pos + 3 + 2] = entryScore;
        }

        // If no entry stopped the loop, pos ends at -3 and the result lands at index 0. Code 5
        // marks this entry, and drawRankings shows it with labels[46] instead of looking up a
        // name.
        colorDeltas[pos + 3] = 5;
        colorDeltas[pos + 3 + 1] = slotData[activePlayer][0];
        colorDeltas[pos + 3 + 2] = result;
        // This is the row number (0..4) of the new entry, which drawRankings highlights. Example:
        // pos 3 gives (3+3)/3 = 2.
        blinkTimer = (pos + 3) / 3;
        // Pack each entry into 5 bytes: one byte, then two 16-bit values.
        byte[] packed = new byte[25];
        int outIdx = 0;
        int inIdx = 0;

        // Fifteen ints become 25 bytes. The first int of each entry keeps only its low byte. The
        // other two keep their low 16 bits, high byte first, so larger values are cut. Example: a
        // score of 1000 is stored as 0x03, 0xE8.
        while (inIdx < 15) {
            packed[outIdx] = (byte)colorDeltas[inIdx++];
            packed[outIdx + 1] = (byte)(colorDeltas[inIdx] >> 8);
            packed[outIdx + 2] = (byte)colorDeltas[inIdx++];
            packed[outIdx + 3] = (byte)(colorDeltas[inIdx] >> 8);
            packed[outIdx + 4] = (byte)colorDeltas[inIdx++];
            outIdx += 5;
        }

        if (gameType == 64) {
            saveRecord("fgc", packed, 25);
            sizeV = 154;
        } else {
            saveRecord("fkc", packed, 25);
            sizeV = 28;
        }

        colorDeltas = null;
        awayShots = 301;
        nextState2 = -1;
        loadGameImage();
    }

    private static final void drawConfirm() {
        handleInput();
        if (inputMode == 0) {
            setState(-1);
        }

        if (dirtyCount != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(sizeV, flagsS);
            drawMarker(0, 120, 6);
            setFontAndCharMap(auxDeck, decodeTableC);
            drawText(labels[81], 160, 115, 33);
            setFontAndCharMap(fontRenderer, decodeTableA);
            // The trailing '|' makes drawWrappedText break the line before the score or time.
            String prefix = new StringBuffer().append(labels[26]).append('|').toString();
            String message;
            if (gameType == 64) {
                message = new StringBuffer().append(prefix).append(GameState.formatTime()).toString();
            } else {
                message = new StringBuffer().append(prefix).append(Integer.toString(GameState.totalPoints)).append(' ').append(labels[27]).toString();
            }
            drawWrappedText(message, '|', 160, 119, 17, -1);
        }

        drawMessages();
    }

    private static final void initSetup() {
        activeFrames = actionTables[44];
        if (gameType == 32) {
            setRowValue(73, 13);
            // activeFrames refers to actionTables[44] itself, so this write stays in that table.
            activeFrames[2] = 89;
            sizeV = 152;
        } else {
            setRowValue(73, 44);
            activeFrames[2] = 90;
            sizeV = 154;
        }

        initItemList(60);
        nextState2 = -1;
    }

    private static final void drawSettings() {
        handleInput();
        stepInstruction(true);
        if ((dirtyCount & -2) != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(sizeV, flagsS);
        }

        drawItemList((String[])null);
        drawMessages();
    }

    private static final void enterResultMenu() {
        if (defaultState == 74) {
            sizeV = 154;
            loadStatTable(true);
        } else {
            sizeV = 30;
            loadStatTable(false);
        }

        if (tableT != 58 && tableT != 72) {
            awayShots = 301;
            nextState2 = -1;
        } else {
            blinkTimer = -1;
            awayShots = -1;
            nextState2 = 3;
        }

        openResource("/o");
        readBufferA(0, 23252);
        closeStream();
    }

    private static final void drawRankings() {
        handleInput();
        if (inputMode == 0) {
            setState(72);
            return;
        }
        if (inputMode == 1) {
            setState(-1);
            return;
        }
        if (dirtyCount != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(sizeV, flagsS);
            int rowY = 60;
            drawSeparator(57);

            for (int row = 0; row < 5; ++row) {
                int base = row * 3;
                int code;
                String name;
                if ((code = colorDeltas[base]) == 5) {
                    name = labels[46];
                } else if (defaultState == 74) {
                    name = labelsA[code];
                } else {
                    name = contributorNames[code];
                }

                String detail;
                if (defaultState == 74) {
                    detail = GameState.formatClock(colorDeltas[base + 2]);
                } else {
                    detail = new StringBuffer().append(Integer.toString(colorDeltas[base + 2])).append(' ').append(labels[27]).toString();
                }

                int fg;
                int bg;
                // blinkTimer is -1 everywhere except after saveRanking, so otherwise no row is
                // highlighted.
                if (row == blinkTimer) {
                    fg = 12312029;
                    bg = 6723993;
                } else {
                    fg = 7829367;
                    bg = 13421772;
                }

                // The stored slot value is used as an index into assetData, and the byte is read
                // unsigned.
                rowY = drawUnitHeader(rowY, row + 1, assetData[colorDeltas[base + 1]] & 255, name, detail, fg, bg);
            }

            drawSeparator(rowY - 1);
        }

        drawMessages();
    }

    private static final void initMessage() {
        activeFrames = actionTables[16];
        if (gameType == 32) {
            setRowValue(12, 13);
        } else {
            setRowValue(12, 44);
        }

        extraOffset = getTextWidth(labels[42]) + 10;
        initItemList(-1);
        // Moves scaleB down by half the banner height. drawMessage then places the banner at
        // scaleB - extraOffset - 5.
        scaleB += extraOffset + 8 >> 1;
        nextState2 = 3;
    }

    private static final void drawMessage() {
        handleInput();
        stepInstruction(true);
        if ((dirtyCount & -2) != 0) {
            GameState.renderFrame();
            drawOptionScreen(43);
            drawBanner(labels[42], scaleB - extraOffset - 5);
        }

        drawItemList((String[])null);
        drawMessages();
    }

    private static final void resetSession() {
        // The state stack is initialised only while animStartTime is still 0.
        if (animStartTime == 0L) {
            initStateStack();
        }

        activeSlot = 0;
        slots = null;
        names = null;
        // slots and names are cleared first so the collection can reclaim them.
        System.gc();
        if ((saveFlags & 32) != 0) {
            activeFrames = actionTables[52];
        } else {
            // Without save flag 32, the page and the 16 stored shapes and labels start empty.
            currentPage = 0;
            hashes = new int[16];
            cellLabels = new String[16];
            activeFrames = actionTables[51];
        }

        initItemList(60);
        nextState2 = 3;
    }

    private static final void drawLoadingGrid() {
        handleInput();
        stepInstruction(true);
        if (inputMode == 0) {
            if (activeFrames[selectS] != 95) {
                openResource("/m");
                if (activeFrames[selectS] == 93) {
                    if (selectS == 3) {
                        aimCode = 540;
                    } else {
                        readBufferA(2430, 219);
                        // Palette entries are stored as 3 bytes (RGB) each.
                        int paletteOffset = 75 + selectS * 48;

                        for (int entry = 0; entry < 16; ++entry) {
                            hashes[entry] = (assetData[paletteOffset++] & 255) << 16 | (assetData[paletteOffset++] & 255) << 8 | assetData[paletteOffset++] & 255;
                        }

                        aimCode = 0;
                    }
                }

                // This read replaces the contents of assetData, so the palette must already be
                // copied into hashes.
                readBufferA(2649, 56);
                charBuffer = new char[56];

                // Each byte is read unsigned, so the chars range from 0 to 255.
                for (int charIdx = 0; charIdx < 56; ++charIdx) {
                    charBuffer[charIdx] = (char)(assetData[charIdx] & 255);
                }

                releaseBuffers();
                colorBaseIndex = aimCode;
                loadSpriteCells(false, false);
                bufferRows[0] = buildPathData(0);
            }
        }

        if ((dirtyCount & -2) != 0) {
            drawBackground(0, 6715272);
            if ((saveFlags & 32) != 0) {
                drawHintScreen(155, flagsS);
            } else {
                drawHintScreen(323, flagsS);
            }
        }

        drawItemList((String[])null);
        drawMessages();
    }

    private static final void initScroll() {
        // Centres an 8-row window on activeSlot, within 16 entries. Example: activeSlot 2 gives
        // -2..6, clamped to 0..8; activeSlot 14 gives 10..18, clamped to 8..16.
        scrollBottom = (scrollTop = (selectS = activeSlot) - 4) + 8;
        if (scrollTop < 0) {
            scrollTop = 0;
            scrollBottom = 8;
        } else if (scrollBottom > 16) {
            scrollBottom = 16;
            scrollTop = 8;
        }

        highlightColor = 14483473;
        isDirty = false;
        awayShots = 301;
        nextState2 = 3;
    }

    private static final void updateGameMenu() {
        handleInput();
        if ((keyState[4] & 64) != 0) {
            setState(-1);
        } else if ((keyState[4] & 32) != 0) {
            // Restores the value that drawLoadingGrid stored in colorBaseIndex.
            aimCode = colorBaseIndex;

            for (int slot = 0; slot < 16; ++slot) {
                byte[] shape = slots[countZ + slot].ammo;
                int packedShape = 0;

                // The low nibble of each of the first 6 ammo values is packed at bits 4i..4i+3,
                // giving 24 bits in all. Example: ammo values 3, 5, 0, ... pack to 0x53.
                for (int lane = 0; lane < 6; ++lane) {
                    packedShape |= (shape[lane] & 15) << (lane << 2);
                }

                hashes[slot] = packedShape;
                cellLabels[slot] = slots[countZ + slot].label;
            }

            openResource("/m");
            readBufferA(2430, 219);
            closeStream();
            // For each of the 5 stats, count how many of 15 thresholds the team total reaches; one nibble per stat.
            int bytePos = 0;
            int ratings = 0;

            // Each stat is summed across all 16 slots. The sum is then compared with that stat's
            // 15 threshold bytes, and the level is how many of them are <= the total. A level of
            // 0..15 fits in one nibble, and stat s goes at bits 4s..4s+3. Example: levels 3, 0, 0,
            // 0, 2 give 0x20003.
            for (int stat = 0; 5 != stat; ++stat) {
                int total = 0;

                for (int col = 0; 16 != col; ++col) {
                    total += slots[countZ + col].ammo[stat];
                }

                int level = 0;

                int end;
                // bytePos is never reset, so stat s reads bytes 15s..15s+14, and the five stats
                // together use the first 75 bytes of the block.
                for (end = bytePos + 15; end != bytePos; ++bytePos) {
                    if ((assetData[bytePos] & 255) <= total) {
                        ++level;
                    }
                }

                ratings |= level << (stat << 2);
            }

            slotData[activePlayer][3] = ratings;
            releaseBuffers();
            applyTeamStats();
            setState(-1);
            // The current valueU is saved on the state stack before it is replaced with 57.
            pushState(valueU);
            valueU = 57;
        } else if ((keyState[4] & 4112) != 0) {
            activeSlot = selectS;
            setState(80);
        } else {
            drawSlideSelection();
        }

        if (dirtyCount != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(155, animCounter);
        }

        drawDeckScreen((byte)4);
        drawSkillIcons(activePlayer, 43, 73, 1 << selectS, false);
        drawMessages();
    }
}
