import javax.microedition.lcdui.Image;

public final class GameState {
    private static final int[] neighborOffsets = {-1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1};
    private static final int[] offsetPairs = {-2, -2, -2, -3, -2, -4, -1, -2, -1, -3, -1, -4, -1, -5};
    public static final int[] stepTable = {2, 1, 0, 1, -2, 1};
    private static int[] tempPair = new int[2];
    private static short[] shortBuffer;
    private static final int[] colorTable = {10027008, 16729088, 16750848, 16777028};
    public static final int[] colorCodes = {2245734, 22015, 0, 0};
    private static int[] tierValues = {3, 5, 10};
    public static final int[] pairValues = new int[2];
    public static boolean paused;
    public static boolean fxFlipped;
    public static Unit[] unitPool;
    public static byte[] byteTable;
    public static String statusText;
    private static int[] hudCoords;
    public static int cameraX;
    public static int cameraY;
    private static int[] rowValues;
    public static int currentIndex;
    public static Unit[] units;
    public static String[] labels;
    public static Unit activePiece;
    public static Unit cursorEntity;
    public static int focusTimer;
    public static boolean forceFocus;
    public static int[][] pieceDeltas = new int[2][];
    public static boolean focusLocked;
    public static boolean autoTarget;
    private static Image cursorImage;
    private static byte[] cursorBytes;
    private static AnimatedSprite animator;
    private static int[] auxTable;
    private static int starCount;
    private static int menuStartY;
    private static int playerCountX;
    private static int powerupTimerY;
    public static int[][] tileQueue;
    private static int tileReadIndex;
    private static int tileWriteIndex;
    public static int tileCount;
    private static boolean autoProgress;
    public static boolean autoMoving;
    private static boolean cameraLocked;
    private static int autoZoom;
    private static boolean isHillDash;
    private static int[] rCloudTiles;
    public static int[][] pathScores;
    public static Unit[] bestPieces;
    public static byte[][] candidateTable;
    public static short[] cellWeights;
    public static byte[] cellOccupancy;
    public static int cameraLeft;
    public static int cameraTop;
    private static int bossPhase;
    private static int bossHp;
    private static int bossMaxHp;
    private static int bossShots;
    private static boolean bossActive;
    public static Unit[] enemies;
    public static Unit[] bullets;
    public static int[] pathTargets;
    public static Unit[] items;
    public static int[][] laneOffsets;
    public static int currentMode = -1;
    public static int elapsedTime;
    public static int auxValue;
    public static int auxLimit;

    public static final String formatTime() {
        // Ticks run at 16 per second, so 1000 ticks give 6250 centiseconds, which formats as
        // "01'02''50". Minutes are not capped, and elapsedTime * 100 overflows int above about 21
        // million ticks.
        int centiseconds = elapsedTime * 100 / 16;
        int seconds = (centiseconds / 100) % 60;
        int minutes = centiseconds / 6000;
        centiseconds %= 100;
        StringBuffer result = new StringBuffer();
        // A char plus a String concatenates, so this pads single digits with a leading zero.
        String centisecondsStr =  centiseconds < 10 ? '0' + Integer.toString(centiseconds) : Integer.toString(centiseconds);
        String secondsStr = seconds < 10 ? '0' + Integer.toString(seconds) : Integer.toString(seconds);
        String minutesStr = minutes < 10 ? '0' + Integer.toString(minutes) : Integer.toString(minutes);
        result.append(minutesStr).append("'").append(secondsStr).append("''").append(centisecondsStr);
        return result.toString();
    }

    public static final String formatClock(int ticks) {
        // This overwrites the shared elapsedTime as a side effect, so a later formatTime() call
        // reports these ticks.
        elapsedTime = ticks;
        return formatTime();
    }

    public static final byte[] readBytes(int offset, int count) {
        return GameScreen.readBytes(offset, count);
    }

    public static final short[] readShorts(int offset, int count) {
        short[] result;
        // readA must fill assetData before it is read below. count is in bytes, and an odd count
        // drops the last byte.
        GameScreen.readA(offset, count);
        result = new short[count >> 1];
        // Big-endian pairs of bytes
        for (int i = 0; i < result.length; i++)
            result[i] = (short)((GameScreen.assetData[i << 1] & 255) << 8 | GameScreen.assetData[(i << 1) + 1] & 255);
        return result;
    }

    public static final Image loadImage(int offset, int size) {
        return GameScreen.loadImage(offset, size);
    }

    public static final Image loadImage2(int index, int flags, int size) {
        return GameScreen.loadImage2(index, flags, size);
    }

    public static void loadScene() {
        GameScreen.openResource("/t");
        // settings[12] picks a variant of the cursor image. Variants 1 and 2 differ only in the
        // 36-byte block read through readB before building the image.
        if (GameScreen.settings[12] == 2) {
            GameScreen.readA(1474, 3764);
            GameScreen.readB(5274, 36);
            cursorImage = GameScreen.loadImage2(41, 0, 36);
        }
        else if (GameScreen.settings[12] == 1) {
            GameScreen.readA(1474, 3764);
            GameScreen.readB(5238, 36);
            cursorImage = GameScreen.loadImage2(41, 0, 36);
        } else {
            cursorImage = GameScreen.loadImage(1474, 3764);
        }
        cursorBytes = GameScreen.readBytes(5310, 24);
        byte[] numFTabs = GameScreen.readBytes(5334, 40);
        shortBuffer = readShorts(5374, 12);
        animator = new AnimatedSprite(2,numFTabs,shortBuffer);
        // Both animator slots share one image and one byte table.
        animator.images[0] = cursorImage;
        animator.pixelData[0] = cursorBytes;
        animator.images[1] = cursorImage;
        animator.pixelData[1] = cursorBytes;
        animator.start(0, 0);
        animator.setFrameDelay(1,true);
        // Buffers are released only after every read from the open resource is done.
        GameScreen.releaseBuffers();
        int xOffset;
        int yOfset = 0;
        int currW = animator.getSourceWidth(1);
        int currH = animator.getSourceHeight(1);
        // Spawn rows 4 to 7 take their size from frame 1. Rows 8 and 9 below use frame 0 and
        // mirror each other's x offset.
        for (int i = 4; i < 8; i++) {
            spawnTable[i][7] = (short)currW;
            spawnTable[i][8] = (short)currH;
        }
        currW = animator.getSourceWidth(0);
        currH = animator.getSourceHeight(0);
        xOffset = animator.getOffsetX(0);
        xOffset = currW - Engine.scale(xOffset);
        spawnTable[8][5] = (short)xOffset;
        spawnTable[9][5] = (short)-xOffset;
        yOfset = animator.getOffsetY(0);
        yOfset = Engine.scale(yOfset);
        for (int i = 8; i < 10; i++) {
            spawnTable[i][6] = (short)-yOfset;
            spawnTable[i][7] = (short)currW;
            spawnTable[i][8] = (short)currH;
        }
    }

    private static final void computeScreenPos(int x, int y) {
        if (fxFlipped) x = -x;
        // Coordinates shift by 128 and are scaled in 16.16 fixed point. Y is subtracted because
        // screen y grows downward, and fxFlipped mirrors x about the origin.
        playerCountX = hudCoords[39] + ((x + 128) * starCount >> 16);
        powerupTimerY = hudCoords[40] - ((y + 128) * menuStartY >> 16);
    }

    public static final void drawHandle(int x, int y) {
        // Colour pair 0 is used while paused (unless defaultState is 21) or while bit 3 of
        // frameTick is clear. Otherwise the handle blinks to pair 2 every 8 frames.
        int idx = paused && 21 != GameScreen.defaultState || (GameScreen.frameTick & 8) == 0 ? 0 : 2;
        GameScreen.graphics.setColor(colorTable[idx]);
        GameScreen.graphics.drawRect(x - 2, y - 2, 4, 4);
        GameScreen.graphics.setColor(colorTable[idx + 1]);
        GameScreen.graphics.fillRect(x - 1, y - 1, 3, 3);
    }

    public static final void drawMarker(int x, int y, int variant) {
        int idx;
        if (variant == 0) {
            // Variant 0 takes the active player's colour pair. Variant n takes pair n - 1, so
            // colorCodes only covers variants 0 to 2.
            idx = GameScreen.activePlayer << 1;
            GameScreen.graphics.setColor(colorCodes[idx]);
            GameScreen.graphics.drawRect(x - 1, y - 2, 2, 4);
            GameScreen.graphics.drawRect(x - 2, y - 1, 4, 2);
            GameScreen.graphics.setColor(colorCodes[idx + 1]);
            GameScreen.graphics.fillRect(x - 1, y - 1, 3, 3);
        } else {
            idx = variant - 1 << 1;
            GameScreen.graphics.setColor(colorCodes[idx]);
            GameScreen.graphics.drawRect(x - 1, y - 1, 2, 2);
            GameScreen.graphics.setColor(colorCodes[idx + 1]);
            GameScreen.graphics.fillRect(x, y, 1, 1);
        }
    }

    private static final void drawUnits(int side) {
        // units holds 22 pieces: side 0 in slots 0 to 10, side 1 in slots 11 to 21.
        int half = 11;
        int idx = side == 0 ? 0 : half;
        Unit unit;
        int marker;
        while (half-- > 0) {
            if (!(unit = units[idx]).dead) {
                computeScreenPos(unit.posX, unit.posY);
                if ((focusLocked && unit == cursorEntity)
                    || (autoTarget && unit == enemies[GameScreen.activePlayer]))
                    marker = 0;
                else
                    marker = unit.side + 1;
                drawMarker(playerCountX, powerupTimerY, marker);
            }
            idx++;
        }
    }

    public static final void resetGrid() {
        tileQueue = new int[160][];
        setPauseState(false);
    }

    public static final void setPauseState(boolean paused) {
        cameraLocked = paused;
        tileWriteIndex = 0;
        tileCount = 0;
    }

    public static final void startScroll(boolean isHill) {
        autoMoving = true;
        autoProgress = false;
        // tileQueue acts as a ring. When tileCount is 159, reading starts at the write index, the
        // oldest entry; otherwise it starts at 0.
        tileReadIndex = 159 == tileCount ? tileWriteIndex : 0;
        isHillDash = isHill;
        autoZoom = 0;
    }

    // Weather overlay on a 320x240 screen: slanted lines in mode 1, square flakes in mode 2
    private static final void drawParticles() {
        boolean moving;
        int j;
        int xVel;
        int yVel;
        int startX;
        switch(GameScreen.settings[12]) {
            case 1:
                GameScreen.graphics.setColor(11184827);
                moving = !paused | autoMoving;
                for (int i = 0; 10 != i; i++) {
                    yVel = 5 + (i >> 1);
                    // Positions are linear pixel indices (y * 320 + x) on a 320x240 screen, 76800
                    // pixels. Adding yVel * 320 moves a streak down yVel rows, and camera movement
                    // adds horizontal drift.
                    xVel = (yVel * cameraX) >> 11;
                    if (moving) {
                        rCloudTiles[i] += Engine.randomRange(1, 3) - 1 + xVel + yVel * 320;
                    }
                    // Slots 10 to 19 hold the repeat spacing for streak i, which must be nonzero
                    // for the modulo.
                    j = rCloudTiles[i + 10];
                    for (int x = (rCloudTiles[i] + cameraX + cameraY * 320) % j; x < 76800; x += j) {
                        startX = x % 320;
                        int y = x / 320;
                        GameScreen.graphics.drawLine(startX, y, startX + xVel, y + yVel);
                    }
                }
                break;
            case 2:
                GameScreen.graphics.setColor(16777215);
                xVel = cameraX >> 9;
                moving = !paused | autoMoving;
                for (int i = 0; 32 != i; i++) {
                    if (moving) {
                        rCloudTiles[i] += Engine.randomRange(1, 3) - 1 + xVel + Engine.randomRange(1, 3) * 320;
                    }
                    // Flakes whose index has bits 1 to 3 clear (0, 1, 16, 17) are 2 pixels; the
                    // rest are 1.
                    j = 0 == (i & 14) ? 2 : 1;
                    // Slots 32 to 63 hold the repeat spacing for flake i.
                    yVel = rCloudTiles[i + 32];
                    for (int x = (rCloudTiles[i] + cameraX + cameraY * 320) % yVel; x < 76800; x += yVel)
                        GameScreen.graphics.fillRect(x % 320, x / 320, j, j);
                }
                break;
        }
    }

    public static final void initArrays() {
        pathScores = new int[2][6];
        bestPieces = new Unit[2];
        candidateTable = new byte[2][11];
        // 512 cells make a 32-column by 16-row grid, indexed column + row * 32.
        cellWeights = new short[512];
        cellOccupancy = new byte[512];
        bossActive = false;
        laneOffsets = new int[2][3];
        enemies = new Unit[2];
        bullets = new Unit[2];
        pathTargets = new int[2];
        // -1 marks no path target.
        pathTargets[0] = -1;
        pathTargets[1] = -1;
        items = new Unit[2];
    }

    // Mirrors the weights of one quarter into all four quarters of the 32x16 grid
    public static final void buildLightMap() {
        for (int i = 0; spriteFrames.length != i; i++) {
            int r = i >> 4;
            // i >> 4 is a source row and i & 15 a column. The right half (columns 16 to 31) gets
            // the weight, and the mirrored left half gets its negation.
            cellWeights[i + 16 + (r << 4)] = spriteFrames[i];
            cellWeights[15 + (r << 5) - (i & 15)] = (short)-spriteFrames[i];
            r = 15 - (i >> 4);
            cellWeights[16 + (r << 5) + (i & 15)] = spriteFrames[i];
            cellWeights[15 + (r << 5) - (i & 15)] = (short)-spriteFrames[i];
        }
    }

    private static final void spreadLight(int k, short value) {
        if(k == -1) return;
        // Halving rounds toward zero: 5 gives 2, and -5 gives -2.
        int half = value < 0 ? (short)(value+1>> 1) : (short)(value>>1);
        int gy, dy;
        int j;
        cellWeights[k] += value;
        gy = k >> 5;
        int i = neighborOffsets.length;
        // Neighbours that would wrap into another row are skipped
        while (i >= 2) {
            // neighborOffsets holds (dx, dy) pairs read from the end, so dy is taken first.
            dy = neighborOffsets[--i];
            // The row test rejects neighbours that wrap across a row edge. k of -1 is what cellAt
            // returns outside the grid.
            if ((j = k + neighborOffsets[--i] + (dy << 5)) >= 0 && j < 512 && (j >> 5) == gy + dy)
                cellWeights[j] += half;
        }
    }

    // Apply light with 8-way spread; cells with bit 4 set gain, the others lose
    public static final void applyLight(int k, short value) {
        if (k == -1) return;
        int half = value < 0 ? (short)(value + 1 >> 1) : (short)(value >> 1);
        int gy, dy, j;
        // Bit 4 of the index selects columns 16 to 31, the same half that buildLightMap fills with
        // positive weights.
        if ((k & 16) != 0) {
            cellWeights[k] += value;
        } else {
            cellWeights[k] -= value;
        }
        gy = k >> 5;
        int i = neighborOffsets.length;
        while (i >= 2) {
            dy = neighborOffsets[--i];
            if ((j = k + neighborOffsets[--i] + (dy << 5)) >= 0 && j < 512 && (j >> 5) == gy + dy) {
                if ((j & 16) != 0) {
                    cellWeights[j] += half;
                } else {
                    cellWeights[j] -= half;
                }
            }
        }
    }

    public static final void setFocus(Unit piece) {
        if (piece != null && piece.side == GameScreen.activePlayer && cursorEntity != piece) {
            // Slot two is cleared only when the focus actually changes. The new focus is then held
            // for 8 updates.
            GameScreen.clearSlotTwo();
            cursorEntity = piece;
            focusTimer = 8;
        }
    }

    private static final void updateFocus() {
        // Focus is kept while the hold timer runs or forceFocus is set. The timer keeps decreasing
        // while forced.
        if (null != cursorEntity && (forceFocus || 0 < focusTimer))
            focusTimer--;
        else {
            Unit active = bestPieces[GameScreen.activePlayer];
            Unit[] pair;
            if (active != null && (((active.flags & 1) == 0) || (currentMode == 8))) {
                if(cursorEntity == null || pathScores[GameScreen.activePlayer][5] == 0
                        || ((cursorEntity.abilities & 4) == 0 && (active.range < (cursorEntity.range << 1)))
                        || (cursorEntity.abilities & 2) == 0
                        || RaceCamera.cameraZ >= 72)
                    setFocus(active);
            } else {
                // Falls back to the two nearest own pieces. The nearest is skipped when its flag
                // bit 0 is set, unless mode is 8.
                pair = findNearestList(GameScreen.activePlayer, 2, 0, true, true);
                if (pair[0] != null) {
                    if (pair[1] != null && (pair[0].flags & 1) != 0
                            && (currentMode != 8))
                        setFocus(pair[1]);
                    else
                        setFocus(pair[0]);
                }
            }
        }
    }

    private static final void computeClip(int side, int range)  {
        // setClipWindow sets bossActive, so this is skipped until something else clears it.
        if (bossActive) return;
        int d2;
        // range 0 spans from 400 behind the camera to the piece width ahead, range 1 is the
        // reverse, and any other value centres the window.
        if (range == 0) {
            d2 = RaceCamera.cameraX - 400;
            bossPhase = d2;
            d2 = RaceCamera.cameraX + pieceDeltas[side][0];
            bossHp = d2;
        }
        else {
            if (range == 1) {
                d2 = RaceCamera.cameraX - pieceDeltas[side][0];
                bossPhase = d2;
                d2 = RaceCamera.cameraX + 400;
                bossHp = d2;
            } else {
                d2 = pieceDeltas[side][0] >> 1;
                d2 = RaceCamera.cameraX - d2;
                bossPhase = d2;
                d2 = pieceDeltas[side][0] >> 1;
                d2 = RaceCamera.cameraX + d2;
                bossHp = d2;
            }
        }
        bossMaxHp = 8704;
        bossShots = -bossMaxHp;
        // Clamping to ±13440 shifts the window back inside while keeping its width.
        if (bossPhase < -13440) {
            bossPhase = -13440;
            bossHp = bossPhase + pieceDeltas[side][0];
        } else if (bossHp > 13440) {
            bossPhase = 13440 - pieceDeltas[side][0];
            bossHp = 13440;
        }
        // Clearing bossActive here lets later computeClip calls update the window again.
        bossActive = false;
    }

    private static final void setClipWindow(int clipPhase, int clipHp) {
        if (bossActive) return;
        bossPhase = clipPhase;
        // The fixed window is 6720 wide and 4352 tall. Clamping keeps the width, so -13440 pairs
        // with -6720 and 6720 pairs with 13440.
        bossHp = clipPhase + 6720;
        bossMaxHp = clipHp;
        bossShots = clipHp - 4352;
        if (bossPhase < -13440) {
            bossPhase = -13440;
            bossHp = -6720;
        } else if (bossHp > 13440) {
            bossPhase = 6720;
            bossHp = 13440;
        }
        bossActive = true;
    }

    public static final void setCameraCell(int k) {
        // This is the inverse of cellAt, giving the cell centre. k = 33 (column 1, row 1) gives a
        // left of -12992 and a top of 8080.
        int y = (k & 31) * 896 - 14336 + 448;
        int x = 9944 - (k >> 5) * 1243 - 621;
        cameraLeft = y;
        cameraTop = x;
    }

    // Find tile cell for a world position
    public static final int cellAt(int x, int y) {
        // 32 columns of 896 start at -14336, and 16 rows of 1243 run down from 9944. cellAt(0, 0)
        // is column 16, row 8, so it returns 272.
        int gx = (x + 14336) / 896;
        int gy = (9944 - y) / 1243;
        // Bounds check
        if (gx < 0 || gx >= 32 || gy < 0 || gy >= 16) return -1;
        return gx + (gy << 5);
    }

    // Returns nearest piece of a given side whose flags avoid mask
    private static final Unit findNearest(int side, int mask, boolean useAnchor, boolean fallback) {
        int base = side == 0 ? 0 : 11;
        Unit result = null;
        boolean ignoreActive = (mask & 0x200) != 0;
        Unit candidate;
        // 8388607 (2^23 - 1) works as "no distance yet".
        int dx, dy, bestDist = 8388607, dist, cameraX = RaceCamera.cameraX, cameraY = RaceCamera.cameraY;
        int i = base + 11;
        while (i-- > base) {
            candidate = units[i];
            if (((candidate.flags & mask) == 0) && !candidate.dead && (!ignoreActive || candidate != activePiece)) {
                // Distance is always measured from the camera. useAnchor true uses posX/posY, and
                // false uses anchorX/anchorY.
                if (useAnchor) {
                    dx = cameraX - candidate.posX;
                    dy = cameraY - candidate.posY;
                } else {
                    dx = cameraX - candidate.anchorX;
                    dy = cameraY - candidate.anchorY;
                }
                if ((dist = Engine.distance(dx, dy)) < bestDist) {
                    bestDist = dist;
                    result = candidate;
                }
            }
        }
        // This retries once with the inverted mask, which also flips the 0x200 bit that excludes
        // activePiece.
        if (result == null && fallback) result = findNearest(side, ~mask, useAnchor, false);
        return result;
    }

    // Returns N nearest pieces of a given side whose flags avoid mask, sorted nearest-first
    public static final Unit[] findNearestList(int side, int n, int mask, boolean useAnchor, boolean fallback) {
        Unit[] list = new Unit[n];
        int[] dist = new int[n];
        int base = side == 0 ? 0 : 11;
        Unit candidate;
        int dx, dy, listLength = 0, d, cameraX = RaceCamera.cameraX, cameraY = RaceCamera.cameraY;
        boolean ignoreActive = (mask & 0x200) != 0;
        int i = base + 11;
        for (int j = 0; j < n; j++)
            dist[j] = 8388607;
        while (i-- > base) {
            candidate = units[i];
            if (((candidate.flags & mask) != 0) || candidate.dead || (ignoreActive && candidate == activePiece)) continue;
            if (listLength < n) listLength++;
            if (useAnchor) {
                dx = cameraX - candidate.posX;
                dy = cameraY - candidate.posY;
            } else {
                dx = cameraX - candidate.anchorX;
                dy = cameraY - candidate.anchorY;
            }
            d = Engine.distance(dx, dy);
            int j = listLength;
            // This is an insertion sort step. Entries shift right while the new distance is
            // smaller, and the farthest drops off once n are held.
            while (j-- > 0 && d < dist[j]) {
                if (j + 1 < n) {
                    dist[j + 1] = dist[j];
                    list[j + 1] = list[j];
                }
                dist[j] = d;
                list[j] = candidate;
            }
        }
        // Unfilled slots come from one inverted-mask search and may still be null.
        if (listLength < n && fallback) {
            int remaining = n - listLength;
            Unit[] fill = findNearestList(side, remaining, ~mask, useAnchor, false);
            for (int j = 0; j < remaining; j++)
                list[listLength++] = fill[j];
        }
        return list;
    }

    private static final void updateSlot(int side) {
        Unit anchor = bestPieces[side];
        if (anchor == null) {
            items[side] = null;
            return;
        }
        int cameraX = anchor.posX;
        int cameraY = anchor.posY;
        // There is no slot while the best piece sits in the central band or has not passed 6400
        // toward its side's x edge.
        if ((cameraY > -5161 && cameraY < 5161)
                || side == 0 && cameraX < 6400
                || side == 1 && cameraX > -6400) {
            items[side] = null;
            return;
        }
        byte[] candidates = candidateTable[side];
        int anchorX = side == 0 ? 10624 : -10624;
        // The target point is 8704 back toward the centre line from the anchor's y.
        int anchorY = cameraY < 0 ? cameraY + 8704 : cameraY - 8704;
        Unit candidate;
        for (int i = 0; i < 11; i++) {
            // The scan stops at the first dead entry, so live candidates must come first in
            // candidateTable.
            if ((candidate = units[candidates[i]]).dead)
                break;
            if (Engine.approxDistance(candidate.posX - anchorX, candidate.posY - anchorY) < 3072) {
                items[side] = candidate;
                return;
            }
        }
        // If no candidate is within 3072 of the target, the best piece itself fills the slot.
        items[side] = anchor;
    }
}
