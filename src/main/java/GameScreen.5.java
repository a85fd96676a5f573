import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    private static byte[] globalI;
    private static byte[] flagsJ;
    private static final int[][] levelTable;
    private static final int[] borderSizes;
    private static final int[] entryTable;
    private static final int valueT;
    private static short[] shortTable;
    private static int[] indexTable;
    public static final int[] settings;
    private static final int[] keyCodes;
    public static final int[] keyState;
    public static Graphics graphics;
    public static boolean demoMode;
    private static String lastText;
    public static Image background;
    private static Image logoImage;
    private static Image buttonImage2;
    private static Image fontImage;
    private static Image hudImage;
    private static Image activeLeft;
    private static Image activeRight;
    private static Image axeImage;
    private static Image backImage;
    private static Image arrowImage2;
    private static Image markerImage;
    public static Image[] cornerImages;
    private static Image bannerImage;
    private static Image headerImage;
    private static Image cursorImage;
    private static byte saveFlags;
    public static String[] labels;
    public static AnimatedSprite fontRenderer;
    public static AnimatedSprite backgroundLayer;
    private static AnimatedSprite auxDeck;
    public static final byte[] decodeTableA;
    public static final byte[] backgroundData;
    private static byte[] decodeTableC;
    public static int lineHeight;
    private static int[] cellInfo;
    private static int cellTotal;
    private static short[] cellWeights;
    private static int[] ballPositions;
    public static int countdown;
    private static int divisionId;
    public static String currentLabel;
    public static int fadeLevel2;
    private static int mode;
    private static int itemCount;
    private static boolean halfFinished;
    private static short[] activeFrames;
    private static byte[] formationBytes;
    private static int cursorX;
    private static int selectedIndex;
    public static short gameType;
    public static int activePlayer;
    private static int indexBase;
    public static int awaySide;
    public static int[][] slotData;
    private static String[] slotNames;
    private static int scrollTop;
    private static int scrollBottom;
    private static int extraOffset;
    public static int nextState2;
    public static int awayShots;
    public static Unit[] slots;

    /**
     * Writes six bytes per cell from fields 1, 2, 4 and 5 of each 7-short record. Fields 1 and 2
     * go as single bytes, 4 and 5 as big-endian pairs. Returns the offset after the last byte;
     * e.g. two cells from offset 10 return 22.
     */
    private static final int packEntries(byte[] bArr, int i) {
        for (int i2 = 0; cellTotal != i2; i2++) {
            int i3 = i2 * 7;
            int i4 = i + 1;
            bArr[i] = (byte) cellWeights[i3 + 1];
            int i5 = i4 + 1;
            bArr[i4] = (byte) cellWeights[i3 + 2];
            bArr[i5] = (byte) (cellWeights[i3 + 4] >> 8);
            bArr[i5 + 1] = (byte) cellWeights[i3 + 4];
            bArr[i5 + 2] = (byte) (cellWeights[i3 + 5] >> 8);
            i = i5 + 3 + 1;
            bArr[i5 + 3] = (byte) cellWeights[i3 + 5];
        }
        return i;
    }

    // Each packed entry holds a position key in the low 20 bits, state flags in bits 20-22
    // and a count from bit 23 up.
    private static final void compactPackedEntries(boolean z) {
        if (ballPositions == null) {
            return;
        }
        int length = ballPositions.length;
        int i = 0;
        for (int i2 = 0; i2 < length; i2++) {
            int i3 = ballPositions[i2];
            byte b;
            // Clears the state bits unless bit 22 is set or bits 20 and 21 are both set.
            if (z && ((b = (byte) ((i3 & 7340032) >> 20)) & 4) != 4 && (b & 3) != 3) {
                i3 &= -7340033;
            }
            // Keeps only entries that still carry state or a nonzero count; the array is trimmed
            // to the kept length and becomes empty, not null, when nothing is kept.
            if ((i3 & -1048576) != 0) {
                ballPositions[i] = i3;
                i++;
            }
        }
        int[] iArr = new int[i];
        System.arraycopy(ballPositions, 0, iArr, 0, i);
        ballPositions = iArr;
    }

    private static final void rebuildPackedEntries() {
        int i;
        int i2 = slotData[activePlayer][0];
        int i3 = slotData[awaySide][0];
        if (GameState.entities[0] != null) {
            i = GameState.counters[0] + GameState.counters[1];
        } else {
            i = 0;
        }
        // Visits the 16 slots first, then one extra pass per counted entity, but only when
        // GameState.entities[0] is present.
        for (int i4 = 0; i + 16 != i4; i4++) {
            int key;
            int bits;
            if (i4 < 16) {
                int i6 = slots[indexBase + i4].fireState;
                if (i6 == 0) {
                    continue;
                }
                // The key is the side's slotData value shifted left 4 plus the unit index,
                // matching the low 20 bits of a packed entry.
                key = (i2 << 4) + slots[indexBase + i4].index;
                int i5;
                // Worked mapping: fireState 1 gives 2, 9 gives 3, 16 gives 4, and any value with
                // bit 2 set or both low bits set gives 0.
                if (4 == (i6 & 4) || 3 == (i6 & 3)) {
                    i5 = 0;
                } else if ((i6 & 16) != 0) {
                    i5 = 4;
                } else {
                    if ((i6 & 1) != 0) {
                        i6 |= 2;
                    }
                    i5 = ((i6 & 8) == 0) ? i6 & -2 : i6 | 1;
                }
                // Masking with -25 clears bits 3 and 4, so only a 3-bit state lands in bits 20-22.
                bits = (i5 & -25) << 20;
            } else {
                Unit unit = GameState.entities[i4 - 16];
                if (unit.side == activePlayer) {
                    key = (i2 << 4) + unit.index;
                } else {
                    key = (i3 << 4) + unit.index;
                }
                // An entity adds one to the count field (1 << 23) rather than setting a state.
                bits = 8388608;
            }
            if (ballPositions != null) {
                int length = ballPositions.length;
                int i8 = length;
                while (i8-- > 0) {
                    if ((ballPositions[i8] & 1048575) != key) {
                        continue;
                    }
                    // A slot replaces the old state bits; an entity adds to the count and leaves
                    // the state untouched.
                    if (i4 < 16) {
                        ballPositions[i8] = ballPositions[i8] & -7340033;
                        ballPositions[i8] = ballPositions[i8] | bits;
                    } else {
                        ballPositions[i8] = ballPositions[i8] + bits;
                    }
                    break;
                }
                // When no entry has this key, the array grows by one and the new entry goes at the
                // end.
                if (i8 < 0) {
                    int[] iArr = ballPositions;
                    ballPositions = new int[length + 1];
                    System.arraycopy(iArr, 0, ballPositions, 0, length);
                    ballPositions[length] = bits | key;
                }
            } else {
                ballPositions = new int[1];
                ballPositions[0] = bits | key;
            }
        }
    }

    private static final void addCounts(int[] iArr, int i, int i2) {
        int length;
        // Nothing is added when iArr[0] and iArr[1] are both zero, even if later elements hold
        // counts.
        if (iArr[0] == 0 && iArr[1] == 0) {
            return;
        }
        if (ballPositions == null) {
            length = 0;
        } else {
            length = ballPositions.length;
        }
        int i3 = cellInfo[i * 3];
        int i4 = cellInfo[i2 * 3];
        for (int i5 = 0; i5 < 6; i5++) {
            int i6 = iArr[i5 + 4];
            if (i6 != 0) {
                // iArr[4..6] add to keys at offsets 10, 9, 8 under cell i, and iArr[7..9] to the
                // same offsets under cell i2. For example, iArr[5] = 2 adds 2 << 23 to key
                // (cellInfo[i*3] << 4) + 9.
                int i7 = i5 < 3 ? (i3 << 4) + 10 - i5 : (i4 << 4) + 10 - (i5 - 3);
                int i8 = 0;
                while (i8 < length && (ballPositions[i8] & 1048575) != i7) {
                    i8++;
                }
                if (i8 == length) {
                    int[] iArr2 = new int[length + 1];
                    if (i8 != 0) {
                        System.arraycopy(ballPositions, 0, iArr2, 0, i8);
                    }
                    ballPositions = iArr2;
                    ballPositions[i8] = i7 | (i6 << 23);
                    length++;
                } else {
                    int[] iArr3 = ballPositions;
                    // The count lives in bits 23-31, so it is read modulo 512.
                    iArr3[i8] = iArr3[i8] + (i6 << 23);
                }
            }
        }
    }

    // Orders the entries by their count (bits 23 and up), largest first.
    private static final void sortPackedEntries() {
        if (ballPositions == null) {
            return;
        }
        int length = ballPositions.length;
        while (length-- > 1) {
            // The unsigned shift reads the 9-bit count as 0 to 511, including the sign bit.
            int i = ballPositions[length] >>> 23;
            int i2 = length;
            while (i2-- > 0) {
                int i3 = ballPositions[i2] >>> 23;
                // Each pass moves the smallest remaining count to the current end. Entries with
                // equal counts may change their relative order.
                if (i > i3) {
                    i = i3;
                    int i4 = ballPositions[length];
                    ballPositions[length] = ballPositions[i2];
                    ballPositions[i2] = i4;
                }
            }
        }
    }

    /**
     * i selects currentLabel from labels, with -1 keeping the current one. i2 picks the banner
     * mode, which sets the frame count and the band height divisionId.
     */
    public static final void setMode(int i, int i2) {
        if (i != -1) {
            currentLabel = labels[i];
        }
        mode = i2;
        switch (i2) {
            case 1:
                countdown = 32;
                divisionId = 28;
                return;
            case 2:
                countdown = 32;
                divisionId = 17;
                return;
            case 3:
                countdown = 72;
                divisionId = 26;
                return;
            case 4:
                countdown = 32;
                // Mode 4's band height is the width of labels[fadeLevel2] plus 33.
                divisionId = getTextWidth(labels[fadeLevel2]) + 16 + 17;
                return;
            default:
                countdown = 48;
                divisionId = 17;
                return;
        }
    }

    public static final void updateCountdown(int i, boolean z) {
        int i2;
        int i3;
        int i4;
        int i5;
        int i8;
        if (0 == countdown) {
            return;
        }
        if (mode == 3) {
            i2 = 32;
        } else if (mode == 4) {
            i2 = -14;
        } else {
            i2 = 0;
        }
        // i2 shifts the band's timeline. Mode 3 starts at 72, so nothing is drawn for the first 8
        // frames (72 - 32 = 40 > 32). Mode 4 starts at 32 with i2 = -14, so drawing begins only at
        // countdown 18.
        if (countdown - i2 <= 32) {
            // The band opens over 4 frames, stays at full height divisionId until countdown 4,
            // then closes over the last 4 frames; e.g. divisionId 28 gives heights 0, 7, 14, 21,
            // 28.
            if (countdown - i2 >= 28) {
                i3 = ((32 - countdown) + i2) * divisionId / 4;
            } else if (4 < countdown) {
                i3 = divisionId;
            } else {
                i3 = countdown * divisionId / 4;
            }
            i4 = 120 - (i3 >> 1);
            i5 = i4 + i3;
            for (int i7 = i4; i7 < i5; i7++) {
                // Rows are drawn with x alternating 0 and 1, so every odd row is shifted one
                // pixel.
                graphics.drawImage(background, 1 & i7, i7, 20);
            }
            // The stripes slide in from opposite edges, reaching 128 pixels four frames after the
            // band is fully open, and retract between countdown 8 and 4.
            if (4 < countdown && countdown - i2 < 28) {
                if (countdown - i2 >= 24) {
                    i8 = (((28 - countdown) + i2) << 7) / 4;
                } else if (8 < countdown) {
                    i8 = 128;
                } else {
                    i8 = ((countdown - 4) << 7) / 4;
                }
                graphics.setColor(13421772);
                graphics.fillRect(320 - i8, i4 - 1, i8, 1);
                graphics.fillRect((320 - i8) + 2, i4 - 3, i8, 1);
                graphics.fillRect(0, i5, i8, 1);
                graphics.fillRect(0, i5 + 2, i8 - 2, 1);
                graphics.setColor(13369361);
                graphics.fillRect((320 - i8) + 1, i4 - 2, i8, 1);
                graphics.fillRect(0, i5 + 1, i8 - 1, 1);
                // Text is drawn only while the band and the stripes are fully out.
                if (8 < countdown && countdown - i2 < 24) {
                    switch (mode) {
                        case 1:
                            graphics.drawImage(GameState.fontImage, 160, 120, 3);
                            break;
                        case 3:
                            int i9 = 1 | lineHeight;
                            int i10 = (i5 - 1) - lineHeight;
                            graphics.drawImage(cornerImages[0], 15, i4 + i9, 3);
                            graphics.drawImage(cornerImages[1], 305, i10, 3);
                            drawText(slotNames[0], 30, i9 + i4, 6);
                            drawText(slotNames[2], 290, i10, 10);
                            break;
                        case 4:
                            int i11 = i4 + 16 + lineHeight;
                            setFontAndCharMap(auxDeck, decodeTableC);
                            try {
                                drawText(currentLabel, 160, i4 + 8, 17);
                            } catch (Throwable th) {
                                drawText("HERZLICHEN GLUCKWUNSCH", 160, i4 + 8, 17);
                            }
                            setFontAndCharMap(fontRenderer, decodeTableA);
                            drawWrappedText(labels[fadeLevel2], '|', 160, i11, 17, -1);
                            break;
                        default:
                            setFontAndCharMap(auxDeck, decodeTableC);
                            drawText(currentLabel, 160, 120, 3);
                            setFontAndCharMap(fontRenderer, decodeTableA);
                            break;
                    }
                }
            }
        }
        // When z is set and the game is paused, the frame is still drawn but the countdown does
        // not advance.
        if (!z || !GameState.paused) {
            // In mode 4 the countdown holds at 9 without decrementing until one of the key bits in
            // 4144 is set for the active player; each held frame sets awayShots and nextState2
            // again.
            if (4 == mode && 9 == countdown && 0 == (keyState[4 + activePlayer] & 4144)) {
                awayShots = 301;
                nextState2 = -1;
                return;
            } else if (4 == mode && 9 == countdown) {
                AudioMidlet.playTrack(2, false);
            }
            countdown--;
            if (16 == gameType) {
                if (0 == countdown) {
                    if (4 == mode) {
                        // When the mode-4 countdown runs out, only stages 0, 7 and 11 move on to
                        // the next stage.
                        if (0 == GameState.currentStage || 7 == GameState.currentStage || 11 == GameState.currentStage) {
                            GameState.nextStage();
                            return;
                        }
                        return;
                    } else if (labels[400] == currentLabel) {
                        // The stage counter and attackCharges both take the new stage; past stage
                        // 7 the final phase starts instead of another stage.
                        GameState.attackCharges = ++GameState.currentStage;
                        GameState.lastStageIndex = GameState.currentStage;
                        if (7 < GameState.currentStage) {
                            GameState.setFinalPhase();
                            return;
                        }
                        GameState.startStage();
                        return;
                    } else {
                        return;
                    }
                } else if (24 == countdown && labels[400] == currentLabel) {
                    AudioMidlet.playTrack(9, false);
                }
            }
        }
    }

    /**
     * The second value of each entryTable pair groups the entries. The visible range runs from i
     * to the first entry with a larger group value, or to valueT.
     */
    private static final void computeVisibleEnd(int i) {
        scrollTop = i;
        int i2 = entryTable[(scrollTop << 1) + 1];
        int i3 = scrollTop;
        while (i3 < valueT) {
            if (entryTable[(i3 << 1) + 1] > i2) {
                scrollBottom = i3;
                return;
            } else {
                i3++;
            }
        }
        scrollBottom = valueT;
    }

    /**
     * i must be at least 1, since the group value of entry i-1 is read.
     */
    private static final void computeVisibleStart(int i) {
        scrollBottom = i;
        int i2 = entryTable[(scrollBottom << 1) - 1];
        int i3 = scrollBottom;
        while (i3-- > 0) {
            if (entryTable[(i3 << 1) + 1] < i2) {
                scrollTop = i3 + 1;
                return;
            }
        }
        scrollTop = 0;
    }

    /**
     * i is the item count, i2 the columns per row and i3 the number of rows.
     */
    private static final void moveCursor(int i, int i2, int i3, boolean z) {
        if ((keyState[4] & 8200) != 0) {
            selectedIndex++;
            // Stepping right past a row's end wraps to its start. With 10 items in 3 columns, 8
            // wraps to 6, and 9, alone in the last row, stays at 9.
            if (selectedIndex % i2 == 0) {
                selectedIndex -= i2;
            } else if (selectedIndex >= i) {
                selectedIndex -= i % i2;
            }
        } else if ((keyState[4] & 2052) != 0) {
            if (selectedIndex % i2 != 0) {
                selectedIndex--;
            } else {
                // At column 0, left jumps to the row's end, clamped to the last item.
                selectedIndex += i2 - 1;
                if (selectedIndex >= i) {
                    selectedIndex = i - 1;
                }
            }
        } else if ((keyState[4] & 33283) != 0) {
            if ((keyState[4] & 513) != 0) {
                if (selectedIndex >= i2) {
                    selectedIndex -= i2;
                    if (selectedIndex < scrollTop) {
                        scrollTop -= i2;
                    }
                } else {
                    // Up from the first row wraps to the bottom row. If that cell is empty, z or
                    // more than four rows picks the last item; otherwise the cursor goes to the
                    // row above.
                    selectedIndex += i2 * (i3 - 1);
                    if (selectedIndex >= i) {
                        if (z || i3 > 4) {
                            selectedIndex = i - 1;
                        } else {
                            selectedIndex -= i2;
                        }
                    }
                    if (i3 > 4) {
                        scrollTop = (i3 - 4) * i2;
                    }
                }
            } else {
                selectedIndex += i2;
                if (selectedIndex < i) {
                    if (selectedIndex >= scrollBottom) {
                        scrollTop += i2;
                    }
                } else if (!z && i3 <= 4 || selectedIndex >= i3 * i2) {
                    selectedIndex %= i2;
                    scrollTop = 0;
                } else {
                    selectedIndex = i - 1;
                    if (i3 > 4) {
                        scrollTop = (i3 - 4) * i2;
                    }
                }
            }
            // The view always spans four rows.
            scrollBottom = scrollTop + (i2 << 2);
        }
    }

    /**
     * Draws a 19-pixel bar across the 320-pixel width. The right pill, of inner width i3, ends i2
     * pixels from the right edge; the left pill is drawn only when z is set. Each end rotates or
     * mirrors the 15x19 cap image.
     */
    private static final void drawHeaderBar(int i, int i2, int i3, boolean z) {
        graphics.setColor(13421772);
        graphics.fillRect(0, i, 320, 19);
        graphics.setColor(7829367);
        graphics.fillRect(0, i, 320, 1);
        graphics.fillRect(0, (i + 19) - 1, 320, 1);
        graphics.setColor(2236962);
        if (z) {
            graphics.drawImage(buttonImage2, i2, i, 20);
            graphics.fillRect(i2 + 15, i + 2, i3, 15);
            graphics.drawRegion(buttonImage2, 0, 0, 15, 19, 3, i2 + 15 + i3, i, 20);
        }
        graphics.drawRegion(buttonImage2, 0, 0, 15, 19, 2, 305 - i2, i, 20);
        graphics.fillRect((305 - i2) - i3, i + 2, i3, 15);
        graphics.drawRegion(buttonImage2, 0, 0, 15, 19, 1, (290 - i2) - i3, i, 20);
    }

    private static final void drawSeparator(int i) {
        graphics.setColor(6710869);
        graphics.fillRect(0, i, 320, 3);
        graphics.setColor(15658734);
        graphics.fillRect(0, 1 + i, 320, 1);
    }

    private static final void drawButton(int i, int i2, int i3, int i4, int i5, boolean z) {
        Image image;
        Image image2;
        int i6;
        int i7;
        int i8;
        int i9;
        int i10;
        switch (i) {
            case 1:
                image = axeImage;
                image2 = backImage;
                i6 = 15658734;
                i7 = 12255317;
                i8 = 14483558;
                i9 = 16716168;
                i10 = 10027076;
                break;
            case 2:
                image = activeLeft;
                image2 = activeRight;
                i6 = 1118481;
                i7 = 4473924;
                i8 = 5592405;
                i9 = 6710886;
                i10 = 3355443;
                break;
            default:
                image = fontImage;
                image2 = hudImage;
                i6 = 2236962;
                i7 = 11184810;
                i8 = 13421772;
                i9 = 15658734;
                i10 = 7829367;
                break;
        }
        // The total width is the indent i5 plus i4. When z is set, the button is right-aligned to
        // x = i2 and grows leftward.
        int i11 = i4 + i5;
        int i12 = 0;
        int i13 = i2;
        if (z) {
            i12 = i5;
            i13 -= i11;
        }
        graphics.setColor(i6);
        graphics.fillRect(i13, i3, i11, 1);
        graphics.setColor(i7);
        graphics.fillRect(i13, i3 + 1, i11, 11);
        graphics.setColor(i8);
        graphics.fillRect(i13, i3 + 3, i11, 7);
        graphics.setColor(i9);
        graphics.fillRect(i13, i3 + 5, i11, 3);
        graphics.setColor(i7);
        graphics.fillRect(i2 - i12, i3 + 7, i5, 1);
        graphics.setColor(i10);
        graphics.fillRect(i2 - i12, i3 + 8, i5, 6);
        graphics.fillRect(i13, i3 + 12, i11, 2);
        graphics.setColor(i6);
        graphics.fillRect(i13, i3 + 14, i11, 1);
        if (!z) {
            graphics.drawImage(image, i13 + i5, i3, 20);
            graphics.drawImage(image2, i13 + i11, i3, 20);
            return;
        }
        graphics.drawRegion(image, 0, 0, 17, 15, 2, (i2 - 17) - i5, i3, 20);
        graphics.drawRegion(image2, 0, 0, 13, 15, 2, i13 - 13, i3, 20);
    }

    private static final void drawScrollArrows(int i, int i2, int i3, int i4, int i5) {
        if (scrollTop > 0) {
            graphics.drawRegion(arrowImage2, 0, 0, 11, 8, 1, i2, i3, 16 | i5);
        }
        if (scrollBottom < i) {
            graphics.drawImage(arrowImage2, i2, i4, 16 | i5);
        }
    }

    /**
     * markerImage holds two 11x8 frames, and the second is used for the selected row. The left
     * marker is clipped out of the strip and the right one is mirrored.
     */
    private static final void drawCursorMarker(int i, int i2, int i3, int i4) {
        int i5 = 0;
        if (i == selectedIndex) {
            i5 = 1;
        }
        graphics.setClip(i2, i4, 11, 8);
        graphics.drawImage(markerImage, i2 - (i5 * 11), i4, 20);
        // Restores the full 320x240 clip for later drawing.
        graphics.setClip(0, 0, 320, 240);
        graphics.drawRegion(markerImage, i5 * 11, 0, 11, 8, 2, i3, i4, 20);
    }

    private static final void drawBackground(int i, int i2) {
        if (logoImage == null) {
            int i4 = (i2 >> 16) & 255;
            int i5 = (i2 >> 8) & 255;
            int i6 = i2 & 255;
            int i7 = ((i >> 16) & 255) - i4;
            int i8 = ((i >> 8) & 255) - i5;
            int i9 = (i & 255) - i6;
            for (int i10 = 0; i10 < 55; i10++) {
                // i11 runs from 0 to 251 over the 55 rows, so the gradient goes from i2 at both
                // screen edges to just short of i. Rows 55-184 are filled with i itself.
                int i11 = (i10 << 8) / 55;
                graphics.setColor(((i11 * i7) >> 8) + i4, ((i11 * i8) >> 8) + i5, ((i11 * i9) >> 8) + i6);
                graphics.fillRect(0, i10, 320, 1);
                graphics.fillRect(0, 239 - i10, 320, 1);
            }
            graphics.setColor(i);
            graphics.fillRect(0, 55, 320, 130);
            return;
        }
        graphics.drawImage(logoImage, 0, 0, 20);
    }

    private static final void drawHintScreen(int i, int i2) {
        setFontAndCharMap(backgroundLayer, backgroundData);
        drawText(labels[i], 160, i2, 3);
        setFontAndCharMap(fontRenderer, decodeTableA);
    }

    private static final void drawOptionScreen(int i) {
        // The bar sits 22 pixels above itemCount, or 29 plus extraOffset above when extraOffset is
        // nonzero.
        int i2 = itemCount - 19;
        if (extraOffset != 0) {
            i2 = (i2 - extraOffset) - 8;
            i2 -= 2;
        } else {
            i2 -= 3;
        }
        drawHeaderBar(i2, 15, 11, true);
        setFontAndCharMap(backgroundLayer, backgroundData);
        drawText(labels[i], 160, 9 + i2, 3);
        setFontAndCharMap(fontRenderer, decodeTableA);
    }

    private static final void setFlagBits(int i) {
        // Only bits 0-1 are cleared, so an i outside 0-3 also sets higher bits.
        shortTable[239] = (short) ((shortTable[239] & (-4)) | i);
    }

    private static final void setRowValue(int i, int i2) {
        // Each row is three shorts: a label index, a label base or -1, and a flag word. -2033
        // clears bits 4-10, which drawItemList reads as an index into settings; a value above 127
        // spills into higher flags.
        shortTable[(i * 3) + 2] = (short) ((shortTable[(i * 3) + 2] & (-2033)) | (i2 << 4));
    }

    private static final void setRowKey(int i, int i2) {
        shortTable[i * 3] = (short) i2;
    }

    private static final void setRowSelected(int i, boolean z) {
        if (z) {
            int i2 = (i * 3) + 2;
            // Bit 15 is the sign bit, which is why MIN_VALUE sets it and MAX_VALUE clears it.
            shortTable[i2] = (short) (shortTable[i2] | Short.MIN_VALUE);
            return;
        }
        int i3 = (i * 3) + 2;
        shortTable[i3] = (short) (shortTable[i3] & Short.MAX_VALUE);
    }

    private static final void setRowState(int i, byte b, int i2) {
        // Rows whose flag b is set in saveFlags get the value 28 instead of i2.
        if ((saveFlags & b) == 0) {
            setRowValue(i, i2);
        } else {
            setRowValue(i, 28);
        }
    }

    private static final void initItemList(int i) {
        int i2;
        int i3;
        // A list starting with -1 is shorthand for {-1, count, row}: count copies of the same row.
        // halfFinished then makes each copy's label index step by its position.
        if (activeFrames[0] == -1) {
            halfFinished = true;
            itemCount = activeFrames[1];
            short s = activeFrames[2];
            activeFrames = new short[itemCount];
            for (int i4 = 0; i4 < itemCount; i4++) {
                activeFrames[i4] = s;
            }
        } else {
            halfFinished = false;
            itemCount = activeFrames.length;
        }
        formationBytes = new byte[itemCount];
        selectedIndex = 0;
        for (int i5 = 0; i5 < itemCount; i5++) {
            int i6 = activeFrames[i5] * 3;
            // Leading rows with bit 15 set are skipped. The first row without it starts with an
            // indent of 4 if it has a value column, otherwise 20.
            if (selectedIndex != i5 || (shortTable[i6 + 2] & 32768) == 0) {
                if (selectedIndex == i5 && (shortTable[i6 + 2] & 1) != 0) {
                    formationBytes[i5] = 4;
                } else if (selectedIndex == i5) {
                    formationBytes[i5] = 20;
                } else {
                    formationBytes[i5] = 0;
                }
            } else {
                formationBytes[i5] = 0;
                selectedIndex++;
            }
        }
        // awayShots is -1 when every row was skipped or when the chosen row's low two flag bits
        // equal 1.
        if (selectedIndex >= itemCount || (shortTable[(activeFrames[selectedIndex] * 3) + 2] & 3) == 1) {
            awayShots = -1;
        } else {
            awayShots = 301;
        }
        scrollTop = 0;
        if (itemCount > 7) {
            i2 = 7;
            scrollBottom = scrollTop + 7;
        } else {
            i2 = itemCount;
            scrollBottom = itemCount;
        }
        if (i == -1) {
            // -1 centres the list vertically with 15-pixel rows; e.g. seven rows start at y 67.
            i3 = (240 - (i2 * 15)) >> 1;
        } else {
            i3 = i;
        }
        cursorX = i3;
    }

    private static final void drawPanelIfActive() {
        if (demoMode) {
            drawButton(0, 320, 31, 110, 0, true);
            drawText(labels[140], 305, 39, 10);
        }
    }

    private static final void drawItemList(String[] strArr) {
        String[] strArr2;
        int i;
        int i7;
        if (strArr == null) {
            strArr2 = labels;
        } else {
            strArr2 = strArr;
        }
        int i2 = cursorX;
        for (int i3 = scrollTop; i3 < scrollBottom; i3++) {
            int i4 = activeFrames[i3];
            int i5 = i4 * 3;
            int i6 = formationBytes[i3];
            // Rows with a value column (bit 0) aim for indent 4 and width 303; the others aim for
            // 20 and 272.
            if ((shortTable[i5 + 2] & 1) != 0) {
                i = 4;
                i7 = 303;
            } else {
                i = 20;
                i7 = 272;
            }
            int i9 = 0;
            if ((shortTable[i5 + 2] & Short.MIN_VALUE) != 0) {
                i9 = 2;
            } else if (i3 == selectedIndex) {
                if (i6 < i) {
                    i9 = 1;
                    // Each frame the selected row closes 133/256 of the remaining gap. From 0
                    // toward 20 it goes 10, 15, 17, 18, 19 and rests at 19 once the gap rounds to
                    // zero.
                    i6 += ((i - i6) * 133) >> 8;
                } else {
                    i9 = 1;
                }
            } else {
                // Unselected rows lose 2 pixels of indent per frame while the indent is positive.
                i6 = i6 > 0 ? i6 - 2 : i6;
            }
            drawButton(i9, 0, i2, i7, i6, false);
            int i10 = 0;
            if (strArr == null) {
                // With strArr null, the label index comes from the row's first short; otherwise it
                // starts at 0. Shorthand lists then add the row's position.
                i10 = shortTable[i5];
            }
            if (halfFinished) {
                i10 += i3;
            }
            drawText(strArr2[i10], i6 + 15, i2 + 8, 6);
            if ((shortTable[i5 + 2] & 1) != 0) {
                drawCursorMarker(i3, 149, 250, i2 + 4);
                String str;
                int i11 = (shortTable[i5 + 2] >> 4) & 127;
                // The value is shown as labels[base + setting], or as the setting's number when
                // the base is -1.
                if (shortTable[i5 + 1] != -1) {
                    str = labels[shortTable[i5 + 1] + settings[i11]];
                } else {
                    str = String.valueOf(settings[i11]);
                }
                drawText(str, 205, i2 + 8, 3);
            }
            formationBytes[i3] = (byte) i6;
            i2 += 15;
        }
        if (itemCount > 7) {
            drawScrollArrows(itemCount, 308, cursorX - 8, i2, 4);
        }
    }
}
