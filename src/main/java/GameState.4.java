import javax.microedition.lcdui.Image;

/**
 * Static render and replay state; renderFrame draws one 320x240 frame, live or from the 160-slot
 * history.
 */
public final class GameState {

    private static final int[] slotOffsetsA = {4, -2, 4, -3, 4, -4, 4, -5, 3, -2, 3, -3, 3, -4};
    private static final int[] slotOffsetsB = {-2, -2, -2, -3, -2, -4, -1, -2, -1, -3, -1, -4, -1, -5};

    public static final int[] stepDeltas = {2, 1, 0, 1, -2, 1};
    public static final int[] counters = new int[6];
    private static int[] pairBuffer = new int[2];
    private static final int[] boardCells = {0x335566, 0xCC2211, 0xEE6699, 0xDDAA00, 0xFFFFBB};
    private static final int paletteSize = boardCells.length;
    /**
     * Threshold for the heading-versus-velocity test in the camera hold.
     */
    private static final int horizonLimit = Engine.cos(12);
    private static short[] shortBuffer;
    private static final int[] curveA = {14450, 12506, 8, 14979, 12381, 1, 14739, 12124, 1, 14440, 11743, 1, 14320, 11400, 4};
    private static final int[] curveB = {17149, 11181, 0, 16868, 10812, 0, 16591, 10447, 0, 16085, 10267, 2, 16058, 9382, 6, 15544, 9440, 7, 17300, 10300, 3, 16000, 8864, 5, 14788, 8188, 2};
    private static final int[] curveC = {-384, 7725, 9, 0, 7725, 9, 360, 7725, 9};
    private static final int[] curveD = {7000, 13000, 7000, 13500, 7600, 13100, 7400, 13500, 8000, 14000, 8000, 14200, 8300, 14000, 8300, 14400};
    private static final int[] trackPoints2 = {-5500, 19500, 5700, 19500, -9200, 20000, 8000, 20000, -13000, 20500, 13250, 20500, -4000, 16000, 2600, 16000, -7000, 16500, 8500, 16500, -10000, 16000, 11000, 16000, -14700, 15500, 13500, 15500};
    public static final int[][] anchorPoints = {{931, 737}, {1668, 760}, {2428, 855}, {3283, 732}};
    private static final int[] colorTable = {0x990000, 0xFF4400, 0xFF9900, 0xFFFF44};
    public static final int[] colorCodes = {0x224466, 0x0055FF, 0x000000, 0x000000};
    private static final int laneCount = GameScreen.paletteColors.length;

    public static final int[] levelCounts = new int[4];
    public static final int[] dimensions = new int[2];
    public static boolean paused;
    public static int frameCounter;
    public static boolean flipped;
    public static Unit[] entities;
    public static byte[] entityFlags;
    public static String statusText;
    public static int displayFlags;
    private static String currentText;
    public static int cursorX;
    public static int cursorY;
    private static int[] hudCoords;
    private static int anchorX;
    private static int anchorY;
    public static int cameraX;
    public static int cameraY;
    private static boolean collisionFlag;
    private static int lastTargetX;
    private static int lastTargetY;
    private static Unit focusCar;
    private static int[] anchorPos;
    private static int focusOffsetX;
    private static int cameraSpeed;
    private static int lastSide;
    public static int activeSide2;
    public static Unit[] units;
    public static String[] labels;
    public static Unit activePiece;
    public static Unit cursorEntity;
    public static int[] moveDeltas;
    private static byte flag;
    private static int[][] drawQueue;
    private static int bufferCount;
    private static int fadeStep;
    private static boolean gridReady;
    public static boolean focusLocked;
    public static boolean autoTarget;
    private static Image arrowImageUp;
    private static Image arrowImageDown;
    private static Image boostBarFrame;
    private static Image boostBarFill;
    private static Image barImage;
    public static Image fontImage;
    public static Image hudImage;
    private static Image imageA;
    private static Image imageB;
    private static Image gearImage;
    private static Image imgEffectB;
    private static Image imgEffectC;
    public static Image arrowImage;
    private static Image imageC;
    private static AnimatedSprite animator;
    public static int maxCombo;
    private static int[] cellCosts;
    private static int[] randomOffsets;
    private static int fadeStep2;
    private static Image[] frames;
    private static int counterB;
    private static int animFrame;
    private static Image backImage;
    private static int burstCount;
    private static int cardY;

    /**
     * Ring of 160 recorded frames: historyWrite is the next slot to fill, historyRead the slot
     * shown in replay.
     */
    public static int[][] frameHistory;
    private static int historyRead;
    private static int historyWrite;
    public static int historyCount;
    private static boolean turnFlag;
    public static boolean forceFlag;
    private static boolean cameraLocked;
    private static int holdTime;
    private static int holdTimer;
    private static boolean holdingFlag;
    private static int[] particleOffsets;
    private static boolean bossActive;
    public static Unit[] enemies;

    public static int currentMode = -1;
    private static int focusX;
    public static int flags;
    private static Unit aimedCar;
    private static Unit aimTarget;
    public static int selected;
    public static int angle;

    public static int divisor;

    public static final void renderFrame() {
        if (forceFlag) {
            // Replay of a recorded frame from the history ring buffer
            GameScreen.graphics.setClip(0, 0, 320, 240);
            int[] frame = frameHistory[historyRead];
            // Everything the replay overwrites is saved here and restored after drawing, so
            // leaving replay resumes the live camera unchanged.
            int savedCameraX = cameraX;
            int savedCameraY = cameraY;
            boolean savedFocusLocked = focusLocked;
            boolean savedAutoTarget = autoTarget;
            Unit savedFocus = RaceCamera.focus;
            int savedRaceX = RaceCamera.cameraX;
            int savedRaceY = RaceCamera.cameraY;
            int savedRaceZ = RaceCamera.cameraZ;
            int savedOffset = RaceCamera.animation.currentOffset;
            cameraX = frame[0];
            cameraY = frame[1];
            TileMapRenderer.render();
            if (aimedCar != null) {
                int lineX;
                projectPoint(lineX = levelCounts[aimedCar.side + 2], 8704, 0, flipped);
                int startX = cursorX;
                int startY = cursorY;
                projectPoint(lineX, -8704, 0, flipped);
                GameScreen.graphics.setColor(16776960);
                GameScreen.graphics.drawLine(startX, startY, cursorX, cursorY);
            }

            focusLocked = false;
            autoTarget = false;
            int focusIndex = frame[2];
            if (-1 == focusIndex) {
                RaceCamera.focus = null;
            } else {
                RaceCamera.focus = units[focusIndex];
            }

            RaceCamera.cameraX = frame[3];
            RaceCamera.cameraY = frame[4];
            RaceCamera.cameraZ = frame[5];
            RaceCamera.animation.currentOffset = frame[6];
            int length = frame.length;
            int pos = 7;
            // Both passes must walk the same layout: three ints per entry plus one for kinds 0 and
            // 1 and for units. This first pass sets animation state before anything is drawn, and
            // skips the animator value since only the draw pass uses it.
            while (pos != length) {
                int type = frame[pos++];
                int x = frame[pos++];
                int y = frame[pos++];
                int kind;
                switch (kind = type & 0x3f) {
                    case 0:
                    case 1:
                        pos++;
                        continue;
                    case 2:
                        continue;
                    case 3:
                        RaceCamera.update();
                        continue;
                    default: {
                        // Masking with 0x1f undoes the 0x20 | index type, so at most 32 units can
                        // be recorded.
                        int unitIndex = kind & 0x1f;
                        int packed = frame[pos++];
                        Unit unit;
                        // The recorded frame and transform apply only to this call and the live
                        // values are put back, so replay leaves each unit's animation as it was.
                        int savedFrame = (unit = units[unitIndex]).abilities2.currentOffset;
                        int savedTransform = unit.abilities2.transform;
                        unit.abilities2.currentOffset = packed >> 3;
                        unit.abilities2.transform = packed & 7;
                        unit.startAnimation(x, y);
                        unit.abilities2.currentOffset = savedFrame;
                        unit.abilities2.transform = savedTransform;
                        continue;
                    }
                }
            }

            pos = 7;
            while (pos != length) {
                int type = frame[pos++];
                int x = frame[pos++];
                int y = frame[pos++];
                int kind = type & 0x3f;
                int transform = 0 == (type & 0x40) ? 2 : 0;
                switch (kind) {
                    case 0:
                    case 1: {
                        int savedFrame = animator.currentOffset;
                        animator.currentOffset = frame[pos++];
                        animator.transform = transform;
                        animator.draw(x, y, 1 - kind, true);
                        animator.currentOffset = savedFrame;
                        continue;
                    }
                    case 2:
                        GameScreen.graphics.drawImage(barImage, x, y, 36);
                        continue;
                    case 3:
                        RaceCamera.draw(x, y);
                        continue;
                    default: {
                        int unitIndex = kind & 0x1f;
                        int packed = frame[pos++];
                        Unit unit;
                        int savedFrame = (unit = units[unitIndex]).abilities2.currentOffset;
                        int savedTransform = unit.abilities2.transform;
                        unit.abilities2.currentOffset = packed >> 3;
                        unit.abilities2.transform = packed & 7;
                        unit.draw(x, y);
                        unit.abilities2.currentOffset = savedFrame;
                        unit.abilities2.transform = savedTransform;
                        continue;
                    }
                }
            }

            drawParticles();
            cameraX = savedCameraX;
            cameraY = savedCameraY;
            focusLocked = savedFocusLocked;
            autoTarget = savedAutoTarget;
            RaceCamera.focus = savedFocus;
            RaceCamera.cameraX = savedRaceX;
            RaceCamera.cameraY = savedRaceY;
            RaceCamera.cameraZ = savedRaceZ;
            RaceCamera.animation.currentOffset = savedOffset;
            GameScreen.graphics.setClip(0, 0, 320, 240);
            GameScreen.nextState2 = 3;
            GameScreen.awayShots = turnFlag ? 331 : 309;
            GameScreen.drawMessages();
            GameScreen.graphics.setColor(4473924);
            GameScreen.graphics.drawRect(59, 224, 201, laneCount + 1);

            // laneCount rows, one per palette colour, are first striped on every other line with
            // frames[1], then filled up to barWidth.
            for (int lineY = 225; lineY < 225 + laneCount; lineY += 2) {
                GameScreen.graphics.drawRegion(frames[1], 0, 0, 200, 2, 0, 60, lineY, 20);
            }

            // Width of the replay progress bar
            int barWidth;
            if (historyCount > 1) {
                // Distance from the read slot to the newest one, turned into a position from 0 to
                // historyCount-1. Example: count 100, write 100, read 40 gives (99-40+100)%100 =
                // 59, position 40, bar 40*200/99 = 80 pixels.
                int position = historyCount - 1 - (historyWrite - 1 - historyRead + historyCount) % historyCount;
                barWidth = position * 200 / (historyCount - 1);
            } else {
                barWidth = 200;
            }

            int barY = 225;

            for (int i = 0; i < GameScreen.paletteColors.length; i++) {
                GameScreen.graphics.setColor(GameScreen.paletteColors[i]);
                GameScreen.graphics.fillRect(60, barY++, barWidth, 1);
            }

            int textY;
            if (0 != (flags & 0xc) && statusText != null) {
                textY = 26;
                drawHud();
                GameScreen.drawText(statusText, 8, 220, 36);
            } else {
                textY = 8;
            }

            if (0 == (GameScreen.frameTick & 8)) {
                GameScreen.drawText(GameScreen.labels[330], 8, textY, 20);
            }

            GameScreen.graphics.setColor(0);
            GameScreen.graphics.fillRect(287, textY, 25, 7);
            boolean rewindKey = 0 != (GameScreen.keyState[0] & 0x804);
            boolean forwardKey = 0 != (GameScreen.keyState[0] & 0x2008);
            // Pause lights when turnFlag holds and no key is down, play when it does not; a held
            // key lights only its own icon.
            boolean pauseIcon = !rewindKey && !forwardKey && turnFlag;
            boolean playIcon = !rewindKey && !forwardKey && !turnFlag;
            GameScreen.graphics.setColor(rewindKey ? 16777215 : 7829367);
            GameScreen.graphics.fillRect(288, textY + 3, 1, 1);
            GameScreen.graphics.fillRect(289, textY + 2, 1, 3);
            GameScreen.graphics.fillRect(290, textY + 1, 1, 5);
            GameScreen.graphics.setColor(pauseIcon ? 16777215 : 7829367);
            GameScreen.graphics.fillRect(294, textY + 1, 1, 5);
            GameScreen.graphics.fillRect(296, textY + 1, 1, 5);
            GameScreen.graphics.setColor(playIcon ? 16777215 : 7829367);
            GameScreen.graphics.fillRect(300, textY + 1, 1, 5);
            GameScreen.graphics.fillRect(301, textY + 2, 1, 3);
            GameScreen.graphics.fillRect(302, textY + 3, 1, 1);
            GameScreen.graphics.setColor(forwardKey ? 16777215 : 7829367);
            GameScreen.graphics.fillRect(306, textY + 1, 1, 5);
            GameScreen.graphics.fillRect(308, textY + 1, 1, 5);
            GameScreen.graphics.fillRect(309, textY + 2, 1, 3);
            GameScreen.graphics.fillRect(310, textY + 3, 1, 1);
            if (!pauseIcon) {
                if (!playIcon && !forwardKey) {
                    // A historyCount of 159 marks a saturated ring whose oldest slot is taken as
                    // historyWrite; before that the oldest is slot 0.
                    int oldest = 159 == historyCount ? historyWrite : 0;
                    if (historyRead != oldest) {
                        // Adding 159 before % 160 steps back one slot without a negative
                        // remainder.
                        historyRead = (historyRead + 160 - 1) % 160;
                    }
                } else {
                    int next;
                    // While forward is held the read slot moves only on odd frameTick, one step
                    // every two frames; plain play moves every frame.
                    if (forwardKey && 0 == (GameScreen.frameTick & 1)) {
                        next = historyRead;
                    } else {
                        next = (historyRead + 1) % 160;
                    }

                    // Reaching historyWrite means the newest record is shown. With holdingFlag set
                    // the replay waits 32 frames and then exits; otherwise it pauses via turnFlag.
                    if (next != historyWrite) {
                        historyRead = next;
                    } else if (holdingFlag) {
                        if (32 == ++holdTimer) {
                            if (paused) {
                                forceFlag = false;
                            } else {
                                holdingFlag = false;
                                fadeStep2 = 8;
                            }
                        }
                    } else {
                        turnFlag = true;
                    }
                }
            }

            if (0 != (GameScreen.keyState[4] & 0x40)) {
                if (paused) {
                    forceFlag = false;
                } else if (0 >= fadeStep2) {
                    holdingFlag = false;
                    fadeStep2 = 8;
                }
            } else if (0 == (GameScreen.keyState[4] & 0x1030)) {
                // Holding rewind or forward leaves the replay paused once the key is released.
                turnFlag |= rewindKey | forwardKey;
            } else {
                turnFlag = !turnFlag;
                // Toggling play while on the newest frame starts again from the oldest.
                if ((historyRead + 1) % 160 == historyWrite) {
                    historyRead = 159 == historyCount ? historyWrite : 0;
                }

                holdingFlag = false;
            }

            if (!paused) {
                updateFade();
                // The replay ends on the frame where fadeStep2 equals 4 after an exit set it to 8;
                // while paused no fade runs and exit goes straight through forceFlag.
                if (!holdingFlag && 4 == fadeStep2) {
                    forceFlag = false;
                }
            }
            return;
        }

        GameScreen.graphics.setClip(0, 0, 320, 240);
        if (!paused) {
            if (focusCar != null && !focusCar.dead) {
                moveCamera(focusCar.posX, focusCar.posY, focusOffsetX, 8388607, false, false);
            } else if (anchorPos != null) {
                moveCamera(anchorPos[0], anchorPos[1], cameraSpeed, 8388607, false, false);
            } else if (currentMode != 1 && currentMode != 9 && activePiece != null && !activePiece.dead
                    && ((activePiece.flags & 1) == 0 && (activePiece.abilities & 2) != 0
                    && (activePiece.state != 38 || (0x3f8270L & 1L << activePiece.actionParam) == 0L)
                    || (activePiece.flags & 1) != 0 && RaceCamera.focus != null)) {
                int cos = Engine.cos(activePiece.heading);
                int sin = Engine.sin(activePiece.heading);
                int forwardSpeed = activePiece.velX * cos + activePiece.velY * sin;
                int speed = Engine.length(activePiece.velX, activePiece.velY);
                int dx = activePiece.posX - lastTargetX;
                int dy = activePiece.posY - lastTargetY;
                projectPoint(activePiece.posX, activePiece.posY, 0, flipped);
                // Hold the camera when velocity points away from the heading by more than the
                // angle whose cosine is horizonLimit, or in the listed actionParam states.
                // Shifting 1L keeps bit positions up to 63 meaningful.
                if ((activePiece.flags & 1) == 0 && forwardSpeed < speed * horizonLimit
                        || (activePiece.flags & 1) != 0 && activePiece.state == 38 && (0x1fd0002000L & 1L << activePiece.actionParam) != 0L) {
                    collisionFlag = true;
                }

                // The hold is dropped when the piece projects within 45 pixels of a screen edge or
                // has moved more than 512 units (512 squared is 262144) from the last target.
                if (cursorX < 45 || cursorX > 275 || cursorY < 45 || cursorY > 195 || dx * dx + dy * dy > 262144) {
                    collisionFlag = false;
                }

                // While collisionFlag stays set the camera is not re-aimed.
                if (!collisionFlag) {
                    lastTargetX = activePiece.posX;
                    lastTargetY = activePiece.posY;
                    cursorY = 0;
                    if (activePiece.side == 0) {
                        cursorX = 32;
                    } else {
                        cursorX = -32;
                    }

                    int range;
                    int limit;
                    if ((activePiece.flags & 1) != 0 && RaceCamera.focus != null) {
                        if (activePiece.abilities2.animationId >> 1 == 53 || activePiece.abilities2.animationId >> 1 == 47
                                || activePiece.abilities2.animationId >> 1 == 52) {
                            range = 32;
                            limit = 8388607;
                        } else {
                            range = 160;
                            limit = 58;
                        }
                    } else {
                        range = 160;
                        limit = 58;
                    }

                    lastSide = activePiece.side;
                    moveCamera(activePiece.posX, activePiece.posY, range, limit, true, true);
                }
            } else if (currentMode != 1 && currentMode != 9) {
                if (lastSide == 0) {
                    cursorX = 32;
                } else {
                    cursorX = -32;
                }

                cursorY = 0;
                boolean follow = (flags & 0xc3) == 0 && (RaceCamera.searchClearance(32) & 0xc3) == 0;
                moveCamera(RaceCamera.cameraX, RaceCamera.cameraY, 400, 144, true, follow);
            } else {
                moveCamera(RaceCamera.cameraX, RaceCamera.cameraY, 400, 144, false, true);
            }

            int offsetX;
            if (!flipped) {
                offsetX = anchorX;
            } else {
                offsetX = -anchorX;
            }

            // depth and height are anchorY scaled by 208/256 and 149/256, and scale shrinks as
            // depth grows. With anchorY 0, scale is 133124608/37744 = 3527, and offsetX 0 gives
            // cameraX 160, cameraY 120, the screen centre. A depth of -37744 would divide by zero.
            int depth = anchorY * 208 >> 8;
            int height = anchorY * 149 >> 8;
            int scale = 133124608 / (depth - -37744);
            cameraX = 160 - (scale * offsetX >> 16);
            cameraY = 120 + (scale * height >> 16);
            TileMapRenderer.clampScroll();
        }

        TileMapRenderer.render();
        if (currentMode == 0) {
            if (maxCombo == 0) {
                drawSprites(curveA);
            } else {
                drawSprites(altCurveA);
            }

            drawEntities();
        } else if (currentMode == 16 && (displayFlags & 3) == GameScreen.activePlayer) {
            drawEntities();
        }

        bufferCount = 0;
        int spriteEntries = 0;
        if (currentMode == 0) {
            tryAddEntry(4, 0, 14000, 0, 33, 130, 71);
            tryAddEntry(4, 16900, 14000, 0, 33, 130, 71);
        }

        // Queue the visible static scenery entries
        int spawnIndex = spawnTable.length;
        while (spawnIndex-- > 0) {
            short[] entry;
            // Entry layout: 0 type, 1-3 world x, y, z, 4 anchor bits, 5-6 offset from the
            // projected point, 7-8 width and height. Anchor bits follow MIDP Graphics: 8 RIGHT, 1
            // HCENTER, 0x20 BOTTOM, 2 VCENTER; without them the offset point is the left or top
            // edge.
            projectPoint((entry = spawnTable[spawnIndex])[1], entry[2], entry[3], false);
            short anchor = entry[4];
            int left = cursorX + entry[5];
            if ((anchor & 8) != 0) {
                left -= entry[7];
            } else if ((anchor & 1) != 0) {
                left -= entry[7] >> 1;
            }

            boolean added;
            // Cull against the 320x240 screen; only overlapping entries are queued.
            if (left < 320 && left + entry[7] >= 0) {
                int top = cursorY + entry[6];
                if ((anchor & 0x20) != 0) {
                    top -= entry[8];
                } else if ((anchor & 2) != 0) {
                    top -= entry[8] >> 1;
                }

                if (top < 240 && top + entry[8] >= 0) {
                    int[] slot;
                    (slot = drawQueue[bufferCount])[0] = entry[0];
                    slot[1] = entry[1];
                    slot[2] = entry[2];
                    slot[3] = entry[3];
                    slot[4] = cursorX;
                    slot[5] = cursorY;
                    bufferCount++;
                    added = true;
                } else {
                    added = false;
                }
            } else {
                added = false;
            }

            // Only queued static entries of type 0 or 1 need the extra record int counted here.
            if (added) {
                switch (drawQueue[bufferCount - 1][0]) {
                    case 0:
                    case 1:
                        spriteEntries++;
                        continue;
                    default:
                        continue;
                }
            }
        }

        int focusIndex = -1;
        int firstUnitEntry = bufferCount;
        int unitIndex = units.length;
        while (unitIndex-- > 0) {
            Unit unit;
            if (!(unit = units[unitIndex]).dead && unit.canMove) {
                // focusIndex is set before the visibility test, so an off-screen focused unit is
                // still recorded as focus.
                if (RaceCamera.focus == unit) {
                    focusIndex = unitIndex;
                }

                if (tryAddEntry(0x20 | unitIndex, unit.posX, unit.posY, 0, unit.abilities2.anchor, 36, 36)) {
                    unit.updateAnimState();
                    unit.startAnimation(drawQueue[bufferCount - 1][4], drawQueue[bufferCount - 1][5]);
                    continue;
                }

                // Units off screen still step their movement but get no animation update.
                unit.stepMovement();
                // Off-screen unit: draw an edge arrow pointing at it
                boolean isCursor;
                boolean isPosed;
                if (focusLocked && unit == cursorEntity) {
                    isCursor = true;
                    isPosed = false;
                } else {
                    if (!autoTarget || unit != enemies[GameScreen.activePlayer]) {
                        continue;
                    }

                    isCursor = false;
                    isPosed = (unit.pose & 1) != 0;
                }

                int transform;
                int arrowX;
                int arrowY;
                int arrowAnchor;
                // Edges are tested top, bottom, left, right in that order, so a corner target gets
                // a top or bottom arrow and one inside the screen gets none. Transforms 1, 0, 5
                // and 6 are the MIDP Sprite mirror-rot180, none, rot90 and rot270; anchors 17, 33
                // and 6 are TOP|HCENTER, BOTTOM|HCENTER and VCENTER|LEFT.
                if (cursorY < 0) {
                    transform = 1;
                    arrowX = Engine.min(315, Engine.max(5, cursorX));
                    arrowY = 0;
                    arrowAnchor = 17;
                } else if (cursorY > 240) {
                    transform = 0;
                    arrowX = Engine.min(315, Engine.max(5, cursorX));
                    arrowY = 240;
                    arrowAnchor = 33;
                } else if (cursorX < 0) {
                    transform = 5;
                    arrowX = 0;
                    arrowY = -20 + Engine.min(235, Engine.max(5, cursorY));
                    arrowAnchor = 6;
                } else {
                    if (cursorX <= 320) {
                        continue;
                    }

                    transform = 6;
                    arrowX = 315;
                    arrowY = -20 + Engine.min(235, Engine.max(5, cursorY));
                    arrowAnchor = 6;
                }

                // arrowImage holds 6-pixel rows: 0 for the cursor entity, 6 for the target, 12
                // when the target's pose bit 0 is set.
                int frameY;
                if (isCursor) {
                    frameY = 0;
                } else if (!isPosed) {
                    frameY = 6;
                } else {
                    frameY = 12;
                }

                GameScreen.graphics.drawRegion(arrowImage, 0, frameY, 10, 6, transform, arrowX, arrowY, arrowAnchor);
            }
        }

        int unitEntries = bufferCount - firstUnitEntry;
        if (RaceCamera.focus == null && RaceCamera.isOnTrack()) {
            tryAddEntry(3, RaceCamera.cameraX, RaceCamera.cameraY, RaceCamera.cameraZ, 3, 0, 0);
            RaceCamera.update();
        }

        int writePos = 7;
        // Record layout: slots 0-1 tile scroll, 2 the focused unit index or -1, 3-6 race camera x,
        // y, z and animation offset, then per queued entry its type, screen x and screen y, plus
        // one extra int for static type 0/1 entries and for units. Example: 5 entries, 2 of them
        // units and 1 a static sprite, need 7+15+2+1 = 25 ints. The race camera entry is queued
        // after unitEntries is taken and needs no extra int.
        int[] record = new int[7 + bufferCount * 3 + unitEntries + spriteEntries];
        boolean recording = !paused && cameraLocked;
        if (recording) {
            // holdTime counts recorded frames down and stops recording by clearing cameraLocked at
            // zero; a holdTime already at 0 records with no limit.
            if (0 != holdTime) {
                holdTime--;
                if (0 == holdTime) {
                    cameraLocked = false;
                }
            }

            record[0] = cameraX;
            record[1] = cameraY;
            record[2] = focusIndex;
        }

        if (bufferCount > 0) {
            int lastSprite = -1;
            int lastTrack = -1;
            int end;
            // Scanning downwards leaves lastSprite and lastTrack at the lowest index of each type.
            int i = end = bufferCount;
            while (i-- > 0) {
                int type;
                if ((type = drawQueue[i][0]) == 1) {
                    lastSprite = i;
                    continue;
                }

                if (type == 3) {
                    lastTrack = i;
                }
            }

            // Move these entries to the end of the queue so they are drawn last
            if (lastSprite != -1) {
                // The race camera entry goes just before the type 1 entry when its z is at least
                // as large, so the sprite is drawn over it; otherwise it is depth-sorted with the
                // rest.
                if (lastTrack != -1 && drawQueue[lastTrack][3] >= drawQueue[lastSprite][3]) {
                    int[] swap = drawQueue[--end];
                    drawQueue[end] = drawQueue[lastTrack];
                    drawQueue[lastTrack] = swap;
                }

                int[] swap = drawQueue[--end];
                drawQueue[end] = drawQueue[lastSprite];
                drawQueue[lastSprite] = swap;
            }

            // Sort the rest by depth, farthest first
            while (end-- > 1) {
                // Each pass leaves the smallest [2] of 0..end at end, so [2] falls from index 0
                // upwards; entries already moved past end are not sorted.
                int j = end;
                while (j-- > 0) {
                    if (drawQueue[j][2] < drawQueue[end][2]) {
                        int[] swap = drawQueue[j];
                        drawQueue[j] = drawQueue[end];
                        drawQueue[end] = swap;
                    }
                }
            }

            for (int entry = 0; entry < bufferCount; entry++) {
                if (recording) {
                    // Bit 0x40 records whether world x was <= 0, the test that picks the animator
                    // transform; replay masks the type with 0x3f and rebuilds the transform from
                    // this bit. Unit entries may carry it too, and replay ignores it for them.
                    record[writePos++] = drawQueue[entry][0] | (drawQueue[entry][1] <= 0 ? 64 : 0);
                    record[writePos++] = drawQueue[entry][4];
                    record[writePos++] = drawQueue[entry][5];
                }

                int type;
                switch (type = drawQueue[entry][0]) {
                    case 0:
                    case 1:
                        if (drawQueue[entry][1] <= 0) {
                            animator.transform = 0;
                        } else {
                            animator.transform = 2;
                        }

                        animator.draw(drawQueue[entry][4], drawQueue[entry][5], 1 - type, true);
                        if (recording) {
                            record[writePos++] = animator.currentOffset;
                        }
                        break;
                    case 2:
                        GameScreen.graphics.drawImage(barImage, drawQueue[entry][4], drawQueue[entry][5], 36);
                        break;
                    case 3:
                        RaceCamera.draw(drawQueue[entry][4], drawQueue[entry][5]);
                        break;
                    case 4:
                        GameScreen.graphics.drawImage(imageC, drawQueue[entry][4], drawQueue[entry][5], 33);
                        break;
                    default: {
                        int index = drawQueue[entry][0] & 0x1f;
                        Unit unit = units[index];
                        if (recording) {
                            // Frame offset shifted left 3 with the transform in the low 3 bits;
                            // replay splits it with >> 3 and & 7, so the transform must stay below
                            // 8.
                            record[writePos++] = unit.abilities2.currentOffset << 3 | unit.abilities2.transform;
                        }

                        unit.draw(drawQueue[entry][4], drawQueue[entry][5]);
                        break;
                    }
                }
            }
        }

        if (gridReady && !paused) {
            if (animator.isFinished()) {
                animator.setAnimation(0, 0);
                gridReady = false;
            } else {
                animator.advance();
            }
        }

        if (recording) {
            frameHistory[historyWrite] = record;
            // historyCount is the larger of the wrapped write index and itself, so it climbs to
            // 159 and stays there. record is already stored, so filling slots 3-6 after this still
            // lands in the history; they are read after RaceCamera.update and draw, so they hold
            // this frame's race camera state.
            historyCount = Engine.max(historyWrite = (historyWrite + 1) % 160, historyCount);
            record[3] = RaceCamera.cameraX;
            record[4] = RaceCamera.cameraY;
            record[5] = RaceCamera.cameraZ;
            record[6] = RaceCamera.animation.currentOffset;
        }

        if (currentMode == 0) {
            if (maxCombo == 0) {
                drawSprites(curveB);
            }

            drawSprites(curveC);
            projectPoint(80, 6200, 350, flipped);
            GameScreen.graphics.drawRegion(RaceCamera.hudImage, 0, 0, 4, 4, 0, cursorX, cursorY, 20);
        }

        if (imageA != null && aimTarget != null) {
            projectPoint(RaceCamera.cameraX, RaceCamera.cameraY + 128, 0, flipped);
            Image sprite;
            int step;
            // imageA plays frames 0, 1, 2, 3 from steps 0, 18, 21, 24. With imageB present, imageA
            // runs on to animFrame 40, where imageB starts at step 16 and holds on frame 3 from
            // animFrame 48; without it imageA holds at step 24.
            if (imageB != null && animFrame >= 40) {
                sprite = imageB;
                step = animFrame - 42 + 18;
            } else {
                sprite = imageA;
                step = animFrame;
            }

            int frameIndex;
            if (step < 18) {
                frameIndex = 0;
            } else if (step >= 21) {
                if (step < 24) {
                    frameIndex = 2;
                } else if (step < 34) {
                    frameIndex = 3;
                } else if (step < 37) {
                    frameIndex = 2;
                } else {
                    frameIndex = 1;
                }
            } else {
                frameIndex = 1;
            }

            if (!paused && (frameIndex < 3 || imageB != null && sprite != imageB)) {
                animFrame++;
            }

            int mirror;
            // The XOR keeps the facing correct in both screen orientations; 2 is the MIDP mirror
            // transform.
            if (focusX > 0 ^ flipped) {
                mirror = 0;
            } else {
                mirror = 2;
            }

            GameScreen.graphics.drawRegion(sprite, frameIndex * 15, 0, 15, 37, mirror, cursorX, cursorY, 36);
        }

        if ((displayFlags & 8) == 0 && GameScreen.settings[12] != 2) {
            int bottom;
            if ((displayFlags & 4) == 0) {
                bottom = cameraY - 200;
            } else {
                bottom = fadeStep;
                if (!paused) {
                    fadeStep += 3;
                }
            }

            // The particle field never reaches below the 240-pixel screen.
            if (bottom > 240) {
                bottom = 240;
            }

            // Particles keep moving during replay even when paused.
            boolean animate = !paused | forceFlag;
            for (int i = 0; i < 32; i += 2) {
                if (animate) {
                    randomOffsets[i] += Engine.random(1, 3) - 1;
                    randomOffsets[i + 1] += Engine.random(1, 3);
                }

                // + binds tighter than &, so this is (offset + camera) mod 64: a start inside the
                // first 64 pixels that scrolls with the camera.
                int startX = randomOffsets[i] + cameraX & 0x3f;
                int startY = randomOffsets[i + 1] + cameraY & 0x3f;
                int stepY;
                // Layer i has rows i+64 apart and columns 2i+64 apart; i = 4 gives 68 and 72.
                // Colours cycle through boardCells by layer.
                int stepX = (stepY = i + 64) + i;
                GameScreen.graphics.setColor(boardCells[(i >> 1) % paletteSize]);
                for (int py = startY; py < bottom; py += stepY) {
                    for (int px = startX; px < 320; px += stepX) {
                        int size = 1 + (px + py & 1);
                        GameScreen.graphics.fillRect(px - 1, py - 1, size, size);
                    }
                }
            }
        } else {
            // Reset so the growing limit starts from 0 the next time the field shows.
            fadeStep = 0;
        }

        drawParticles();
        GameScreen.graphics.setClip(0, 0, 320, 240);
        if ((displayFlags & 8) != 0) {
            drawHud();
            GameScreen.graphics.setColor(1127219);
            GameScreen.graphics.fillRect(hudCoords[21], hudCoords[22], 104, 14);
            if (focusLocked && cursorEntity != null) {
                GameScreen.drawText(cursorEntity.label, hudCoords[23], hudCoords[24], 6);
                if ((cursorEntity.fireState & 8) != 0) {
                    GameScreen.graphics.setColor(16768256);
                    GameScreen.graphics.fillRect(hudCoords[25], hudCoords[26], 6, GameScreen.lineHeight);
                    GameScreen.graphics.setColor(0);
                    GameScreen.graphics.drawRect(hudCoords[25], hudCoords[26], 6, GameScreen.lineHeight - 1);
                }
            }

            if (focusLocked && cursorEntity != null && Unit.aiState2[3] > 0) {
                int barX = hudCoords[18];
                int barY = hudCoords[19];
                GameScreen.graphics.drawImage(boostBarFrame, barX, barY, 20);
                // aiState2[3] is used as a fraction of 256: 128 fills half of hudCoords[20].
                GameScreen.graphics.drawRegion(boostBarFill, 0, 0, hudCoords[20] * Unit.aiState2[3] >> 8, 3, 0, barX + 1, barY + 1, 20);
            }

            if (frameCounter == 4 && gearImage != null) {
                GameScreen.graphics.drawRegion(imgEffectB, 0, 0, 88, 15, 1, hudCoords[27], hudCoords[29], 40);
                GameScreen.graphics.drawRegion(imgEffectB, 0, 0, 88, 15, 0, hudCoords[27], hudCoords[30], 40);
                int arrowX = hudCoords[28] + 8;
                GameScreen.graphics.drawImage(arrowImageUp, arrowX, hudCoords[32], 3);
                GameScreen.graphics.drawImage(arrowImageDown, arrowX, hudCoords[31], 3);
                int slotX = hudCoords[28] + 18;
                for (int slot = 0; slot < 5; slot++) {
                    // >> binds looser than +, so slot s reads the 2-bit field at bits 8+2s; five
                    // slots use bits 8-17 and the frameCounter 5 display reads bits 18-19. Values
                    // 1 and 2 pick the 8x8 icon at x 0 or 8; 0 and 3 draw nothing.
                    int upperState = counters[2] >> 8 + (slot << 1) & 3;
                    int lowerState = counters[3] >> 8 + (slot << 1) & 3;
                    int iconX = slotX + 6;
                    if (upperState == 1) {
                        GameScreen.graphics.drawRegion(gearImage, 0, 0, 8, 8, 0, iconX, hudCoords[32], 3);
                    } else if (upperState == 2) {
                        GameScreen.graphics.drawRegion(gearImage, 8, 0, 8, 8, 0, iconX, hudCoords[32], 3);
                    }

                    if (lowerState == 1) {
                        GameScreen.graphics.drawRegion(gearImage, 0, 0, 8, 8, 0, iconX, hudCoords[31], 3);
                    } else if (lowerState == 2) {
                        GameScreen.graphics.drawRegion(gearImage, 8, 0, 8, 8, 0, iconX, hudCoords[31], 3);
                    }

                    slotX += 14;
                }
            } else if (frameCounter == 5 && gearImage != null) {
                GameScreen.graphics.drawRegion(imgEffectC, 0, 0, 32, 15, 1, hudCoords[33], hudCoords[35], 40);
                GameScreen.graphics.drawRegion(imgEffectC, 0, 0, 32, 15, 0, hudCoords[33], hudCoords[36], 40);
                int arrowX = hudCoords[34] + 8;
                GameScreen.graphics.drawImage(arrowImageUp, arrowX, hudCoords[38], 3);
                GameScreen.graphics.drawImage(arrowImageDown, arrowX, hudCoords[37], 3);
                int iconX = hudCoords[34] + 18 + 6;
                int upperState = counters[2] >> 18 & 3;
                int lowerState = counters[3] >> 18 & 3;
                if (upperState == 1) {
                    GameScreen.graphics.drawRegion(gearImage, 0, 0, 8, 8, 0, iconX, hudCoords[38], 3);
                } else if (upperState == 2) {
                    GameScreen.graphics.drawRegion(gearImage, 8, 0, 8, 8, 0, iconX, hudCoords[38], 3);
                }

                if (lowerState == 1) {
                    GameScreen.graphics.drawRegion(gearImage, 0, 0, 8, 8, 0, iconX, hudCoords[37], 3);
                } else if (lowerState == 2) {
                    GameScreen.graphics.drawRegion(gearImage, 8, 0, 8, 8, 0, iconX, hudCoords[37], 3);
                }
            } else if (GameScreen.settings[8] == 1) {
                GameScreen.graphics.drawRegion(backImage, 0, 0, 36, 26, 2, hudCoords[39] + 1, hudCoords[40] + 1, 40);
                GameScreen.graphics.drawRegion(backImage, 0, 0, 36, 26, 0, hudCoords[39], hudCoords[40] + 1, 36);
                GameScreen.graphics.drawRegion(backImage, 0, 0, 36, 25, 3, hudCoords[39] + 1, hudCoords[40] + 1, 24);
                GameScreen.graphics.drawRegion(backImage, 0, 0, 36, 25, 1, hudCoords[39], hudCoords[40] + 1, 20);
                if (!paused && 0 != (GameScreen.frameTick & 0x10)) {
                    drawUnits(0);
                    drawUnits(1);
                } else {
                    drawUnits(1);
                    drawUnits(0);
                }

                computeScreenPos(RaceCamera.cameraX, RaceCamera.cameraY);
                drawHandle(burstCount, cardY);
            }
        }

        GameScreen.updateCountdown(120, true);
        if (0 != counterB) {
            if (counterB <= 64) {
                int bandHeight;
                // counterB counts down from 64: the band opens over 64..60, stays 17 high, and
                // closes over 4..0. Example: counterB 62 gives (64-62)*17/4 = 8.
                if (counterB >= 60) {
                    bandHeight = (64 - counterB) * 17 / 4;
                } else if (4 < counterB) {
                    bandHeight = 17;
                } else {
                    bandHeight = counterB * 17 / 4;
                }

                int bandTop;
                int bandBottom = (bandTop = 180 - (bandHeight >> 1)) + bandHeight;
                for (int lineY = bandTop; lineY < bandBottom; lineY++) {
                    // Alternate lines shift the background by one pixel.
                    GameScreen.graphics.drawImage(GameScreen.background, lineY & 1, lineY, 20);
                }

                if (4 < counterB && counterB < 60) {
                    int textX = 0;
                    int textWidth = GameScreen.measureText(statusText) + 2;
                    int lineWidth;
                    // Lines and label slide in over 60..56 and out over 8..4; counterB 58 gives
                    // lineWidth (60-58)*320/4 = 160.
                    if (counterB > 56) {
                        lineWidth = (60 - counterB) * 320 / 4;
                        if (GameScreen.gameType != 128) {
                            textX = (60 - counterB) * textWidth / 4;
                        }
                    } else if (counterB > 8) {
                        lineWidth = 320;
                        if (GameScreen.gameType != 128) {
                            textX = textWidth;
                        }
                    } else {
                        lineWidth = (counterB - 4) * 320 / 4;
                        if (GameScreen.gameType != 128) {
                            textX = (counterB - 4) * textWidth / 4;
                        }
                    }

                    GameScreen.graphics.setColor(13421772);
                    GameScreen.graphics.fillRect(320 - lineWidth, bandTop - 1, lineWidth, 1);
                    GameScreen.graphics.fillRect(0, bandBottom, lineWidth, 1);
                    if (GameScreen.gameType != 128) {
                        // With flags bit 4 the label is measured from the right edge; otherwise it
                        // sits left of textX.
                        if ((flags & 4) != 0) {
                            textX = 320 - textX;
                        } else {
                            textX -= textWidth;
                        }

                        for (int lineY = bandBottom + 6; lineY < bandBottom + 6 + 13; lineY++) {
                            int shift = lineY & 1;
                            GameScreen.graphics.drawRegion(GameScreen.background, 0, 0, textWidth - shift, 1, 0, textX + shift, lineY, 20);
                        }
                    }

                    if (lineWidth == 320) {
                        GameScreen.graphics.drawImage(GameScreen.cornerImages[0], 20, 180, 6);
                        GameScreen.graphics.drawImage(GameScreen.cornerImages[1], 300, 180, 10);
                        if (GameScreen.gameType == 128) {
                            // gameType 128 shows the low bytes of counters[2] and [3], adding
                            // counters[4] and [5] when frameCounter is 5.
                            int leftScore = counters[2] & 0xff;
                            int rightScore = counters[3] & 0xff;
                            if (frameCounter == 5) {
                                leftScore += counters[4];
                                rightScore += counters[5];
                            }

                            GameScreen.setFontAndCharMap(GameScreen.backgroundLayer, GameScreen.backgroundData);
                            GameScreen.drawText(String.valueOf(leftScore), 130, 180, 10);
                            GameScreen.drawText(String.valueOf(rightScore), 190, 180, 6);
                            GameScreen.setFontAndCharMap(GameScreen.fontRenderer, GameScreen.decodeTableA);
                            GameScreen.drawText("-", 160, 180, 3);
                        } else {
                            GameScreen.setFontAndCharMap(GameScreen.backgroundLayer, GameScreen.backgroundData);
                            // A side flagged in flags (8 left, 4 right) blinks its score on
                            // frameTick bit 4 unless paused.
                            if (paused || 0 == (flags & 8) || 0 == (GameScreen.frameTick & 4)) {
                                GameScreen.drawText(String.valueOf(counters[0]), 130, 180, 10);
                            }

                            if (paused || 0 == (flags & 4) || 0 == (GameScreen.frameTick & 4)) {
                                GameScreen.drawText(String.valueOf(counters[1]), 190, 180, 6);
                            }

                            GameScreen.setFontAndCharMap(GameScreen.fontRenderer, GameScreen.decodeTableA);
                            GameScreen.drawText("-", 160, 180, 3);
                            GameScreen.drawText(statusText, textX + 1, bandBottom + 6 + 2, 20);
                        }
                    }
                }
            }

            if (!paused) {
                counterB--;
            }
        }

        updateFade();
        if (!paused && !forceFlag) {
            if ((displayFlags & 8) == 0) {
                GameScreen.awayShots = 347;
                GameScreen.nextState2 = -1;
                GameScreen.drawMessages();
            }

            if (0 == (GameScreen.frameTick & 8)) {
                GameScreen.graphics.setColor(1127219);
                GameScreen.graphics.fillRect(315, 238, 1, 1);
                GameScreen.graphics.fillRect(314, 237, 3, 1);
                GameScreen.graphics.fillRect(313, 236, 5, 1);
                GameScreen.graphics.fillRect(312, 235, 7, 1);
            }
        }

        if (paused) {
            // Stripe frames[1] over every other line and return, skipping the pause-key check
            // below.
            for (int lineY = 0; lineY < 240; lineY += 2) {
                GameScreen.graphics.drawImage(frames[1], 0, lineY, 20);
            }
            return;
        }

        // The pause key takes effect from the next frame, after this one is fully drawn.
        if ((GameScreen.keyState[4] & 0x40) != 0) {
            paused = true;
        }
    }
}
