import javax.microedition.lcdui.Image;

/*
 * Match flow state machine and shot scoring.
 */
public final class GameState {
    /**
     * Eight (dx, dy) pairs, one for each cell around a centre cell, in row order from the
     * top-left. The centre (0, 0) is not included.
     */
    private static final int[] neighborOffsets = {-1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1};
    private static final int[] rightGridOffsets = {4, -2, 4, -3, 4, -4, 4, -5, 3, -2, 3, -3, 3, -4};
    private static final int[] leftGridOffsets = {-2, -2, -2, -3, -2, -4, -1, -2, -1, -3, -1, -4, -1, -5};
    /**
     * These are per-side tallies. changeState increments index 9, 12 or 15 plus a side number (0
     * or 1), so each tally takes two adjacent slots.
     */
    public static final int[] bonusValues = {0, 0, 4, 0, 0, 344, 0, 0, 345, 0, 0, 87, 0, 0, 139, 0, 0, 306};
    /**
     * counters[0] and [1] are compared as the two sides' totals. In counters[2] and [3] the low 8
     * bits count phase-4 successes, and bits from 8 upward hold two result bits per round. Bits 18
     * and 19 hold the phase-5 result. counters[4] and [5] count the attempts left in phase 4 and
     * the successes in phase 5.
     */
    public static final int[] counters = new int[6];
    /**
     * This is the second camera target for states 6 and 10. It is swapped with anchorPos so the
     * camera visits it and then swaps back.
     */
    private static int[] pairBuffer = new int[2];
    /**
     * Only the pair count is used here: 16 values make 8 blinkTimers.
     */
    private static final int[] curveD = {7000, 13000, 7000, 13500, 7600, 13100, 7400, 13500, 8000, 14000, 8000, 14200, 8300,
            14000, 8300, 14400};
    /**
     * The 28 values form 14 (x, y) pairs, and cellCosts gets one entry per pair.
     */
    private static final int[] trackPoints2 = {-5500, 19500, 5700, 19500, -9200, 20000, 8000, 20000, -13000, 20500, 13250, 20500,
            -4000, 16000, 2600, 16000, -7000, 16500, 8500, 16500, -10000, 16000, 11000, 16000, -14700, 15500, 13500,
            15500};
    public static final int[] teamColors = {2245734, 22015, 0, 0};
    public static final int[] auxPair = new int[2];
    /**
     * Indexed by settings[16], so that setting must be 0..5. Bit 0 picks the bodyPoints row, and a
     * clear bit 1 means flipped.
     */
    private static final byte[] sequenceBytes = {0, 2, 1, 2, 3, 0};
    /**
     * maxCombo picks one of the two rows. Each row holds six (x, y) pairs. Pair 0 is the starting
     * anchor; pairs 1 to 5 are the camera targets that the state 0 steps load one after another.
     */
    private static final int[][] bodyPoints = {{6582, 15784, 10378, 15784, 15500, 11658, 2048, 10240, -2048, 10240, 0, 10240},
            {-6582, 15784, 6582, 15784, 0, 11658, -2048, 10240, 2048, 10240, 0, 10240}};
    public static final int[][] courseTable;
    private static boolean flagPending;
    private static int travelled;
    private static int minDelay;
    private static int speedScale;
    public static int frameCounter;
    public static boolean flipped;
    public static Unit[] entities;
    public static String sourceName;
    public static int displayFlags;
    private static int anchorX;
    private static int anchorY;
    private static Unit focusCar;
    private static int[] anchorPos;
    private static int focusOffsetX;
    private static int cameraSpeed;
    private static int lastSide;
    private static int sideFlags;
    public static int activeSide2;
    private static int otherSide;
    public static Unit[] units;
    public static Unit aimedCar;
    public static Unit activePiece;
    public static Unit kickTaker;
    public static int focusTimer;
    public static int[] moveDeltas;
    private static int roundCount;
    public static int currentStage;
    public static boolean focusLocked;
    public static boolean autoTarget;
    private static Image imageA;
    private static Image imageB;
    private static Image imageC;
    private static Image statusText;
    private static Image coinImage;
    public static Image cachedBoardImage;
    private static Image glowImage;
    private static Image fishImage;
    public static int maxCombo;
    private static int[] buffer;
    private static int[] blinkTimers;
    private static int[] cellCosts;
    private static int fadeCounter;
    private static int holdTime;
    private static int animFrame;
    private static boolean cameraLocked;
    private static int pauseTicks;
    private static boolean bossActive;
    public static int[][] laneOffsets;
    /**
     * lastLane is the requested state and currentMode is the running one. Exit and entry work runs
     * only while they differ. All three start at -1, so nothing runs until a state is requested.
     */
    public static int previousMode = -1;
    public static int currentMode = -1;
    public static int lastLane = -1;
    private static int cooldown;
    /**
     * This is the sub-step inside the current state. It goes up by one when execution reaches the
     * end of changeState's tick switch.
     */
    public static int mode;
    private static int focusX;
    private static int focusY;
    public static int flags;
    private static Unit offender;
    private static Unit aimTarget;
    public static Unit leader;
    private static int hoverIndex;
    public static int elapsedTime;
    public static int courseIndex;
    public static int distanceScore;
    public static int distance;
    public static int selected;
    public static int angle;
    public static int menuStep;
    /**
     * updateScore divides by this, so it must be at least 1. State 13 resets it to 1 when moving
     * to the next course and adds one after a failed attempt.
     */
    public static int divisor;
    public static int scoreA;
    public static int baseValue;
    public static int adjustedValue;
    public static int finalScore;
    public static int totalPoints;

    /**
     * Called once per tick. If a different state was requested, it undoes the old state's setup,
     * then sets up the new one, then runs the tick for currentMode. A state that sets lastLane
     * during its tick is only switched on the next call.
     */
    private static final void changeState() {
        if (lastLane != currentMode) {
            // leave the current state
            switch (currentMode) {
                case 0:
                    setFlipped(MathUtil.randomRange(0, 2) == 0);
                    displayFlags |= 8;
                    // Drops the buffers and images that only the intro uses. State 16 entry
                    // reloads the same set when it needs it.
                    buffer = null;
                    statusText = null;
                    cellCosts = null;
                    glowImage = null;
                    blinkTimers = null;
                    coinImage = null;
                    imageC = null;
                    fishImage = null;
                    GameScreen.collectGarbage();
                    cameraSpeed = 128;
                    syncScoreboard(false);
                    break;
                case 1:
                    focusTimer = 0;
                    // hoverIndex records frameTick only while the away tally is still 0.
                    if (GameScreen.gameType == 64 && counters[GameScreen.awaySide] == 0) {
                        hoverIndex = GameScreen.frameTick;
                    }
                    break;
                case 2:
                    if (16 == GameScreen.gameType && 0 == GameScreen.countdown) {
                        // In game type 16 at countdown 0, stage 6 fails when the active player's
                        // flag bit is set: bit 8 for player 0, bit 4 for player 1.
                        if (6 == currentStage && ((0 == GameScreen.activePlayer && 0 != (flags & 8)) || (1 == GameScreen.activePlayer && 0 != (flags & 4)))) {
                            checkStageFail();
                            break;
                        }
                        if (8 != lastLane) {
                            fadeCounter = 8;
                        }
                    }
                    break;
                case 3:
                    lastSide = activeSide2;
                    Unit.resetState();
                    resetFormation();
                    // Skipped when heading to state 16 or 4. State 4's own exit restores both
                    // formations.
                    if (lastLane != 16 && lastLane != 4) {
                        restoreFormation(0);
                        restoreFormation(1);
                    }
                    syncScoreboard(false);
                    displayFlags |= 8;
                    break;
                case 4:
                    lastSide = activeSide2;
                    // A unit is removed on bit 4096, or on bit 2048 when fireState bit 8 was
                    // already set by an earlier event. Otherwise only bit 8 is set, in the else
                    // branch.
                    if ((flags & 4096) != 0 || ((flags & 2048) != 0 && (aimTarget.fireState & 8) != 0)) {
                        aimTarget.fireState |= 16;
                        aimTarget.dead = true;
                        // a side left with fewer than seven players forfeits
                        int p = 11;
                        // Walks the eleven units from aimTarget.direction + 10 down to
                        // aimTarget.direction. The short-circuit decrements p only for dead units,
                        // so the fifth dead unit takes p from 7 to 6 and ends the match.
                        int i = aimTarget.direction + 11;
                        while (i-- > aimTarget.direction) {
                            if (!units[i].dead || --p >= 7) {
                                continue;
                            }
                            // The forfeiting side gets 0 and the other side 3. The low two bits of
                            // displayFlags become the winning side, and the bits with values 4 to
                            // 32 are kept.
                            counters[aimTarget.side] = 0;
                            counters[1 - aimTarget.side] = 3;
                            displayFlags = (displayFlags & 60) | (1 - aimTarget.side);
                            entities[0] = null;
                            // The lastLane set here is already used by the entry switch in this
                            // same call, because currentMode is copied from lastLane after the
                            // exit switch.
                            if (GameScreen.gameType != 64) {
                                lastLane = 16;
                            } else {
                                GameScreen.setState(70);
                            }
                            break;
                        }
                        // moveDir 2 means two units are linked through lead. Both ends are cleared
                        // so neither keeps the removed unit.
                        if (aimTarget.moveDir == 2) {
                            aimTarget.lead.lead = null;
                            aimTarget.lead.moveDir = 0;
                            aimTarget.lead = null;
                            aimTarget.moveDir = 0;
                            GameScreen.keyCodesCount++;
                        }
                        // A removed unit with flag bit 1 hands its slot to the first live unit in
                        // slots 0..10 (side 0) or 16..26 (side 1).
                        if ((aimTarget.flags & 1) != 0) {
                            int i2;
                            if (aimTarget.side == 0) {
                                i2 = 0;
                            } else {
                                i2 = 16;
                            }
                            for (int i3 = 0; i3 < 11; i3++) {
                                Unit user = GameScreen.slots[i3 + i2];
                                if (!user.dead) {
                                    GameScreen.swapSlots(aimTarget.slotId, user.slotId);
                                    break;
                                }
                            }
                        }
                    } else {
                        aimTarget.fireState |= 8;
                        if ((aimTarget.flags & 1) != 0) {
                            aimTarget.setAction(32, true);
                        } else {
                            aimTarget.setAction(17, true);
                        }
                    }
                    // Releases the images that state 4 entry loaded.
                    imageA = null;
                    imageB = null;
                    GameScreen.collectGarbage();
                    focusCar = null;
                    restoreFormation(0);
                    restoreFormation(1);
                    cameraLocked = true;
                    break;
                case 5:
                    lastSide = activeSide2;
                    break;
                case 6:
                    leader = null;
                    break;
                case 9:
                    bossActive = false;
                    break;
                case 10:
                    if (GameScreen.gameType != 32) {
                        leader = null;
                    }
                    anchorPos = null;
                    cameraSpeed = 128;
                    break;
                case 13:
                    // Moves to the next course only on success (flags bits 4 or 8) and never past
                    // the last course. divisor resets so the new course scores at full value.
                    if (courseIndex < courseCount - 1 && (flags & 12) != 0) {
                        divisor = 1;
                        courseIndex++;
                    }
                    leader.setFrameCounter(0);
                    break;
                case 14:
                    leader = null;
                    break;
                case 16:
                    displayFlags |= 8;
                    buffer = null;
                    statusText = null;
                    cellCosts = null;
                    blinkTimers = null;
                    coinImage = null;
                    GameScreen.collectGarbage();
                    break;
                default:
                    break;
            }
            // The entry switch follows lastLane as it stands after the exit work, which may have
            // redirected it.
            previousMode = currentMode;
            currentMode = lastLane;
            // enter the new state
            switch (currentMode) {
                case 0:
                    GameScreen.setMode(0, 3);
                    byte flagBits = sequenceBytes[GameScreen.settings[16]];
                    maxCombo = flagBits & 1;
                    setFlipped((flagBits & 2) != 2);
                    buffer = new int[150];
                    // 14 cells, one per trackPoints2 pair. blinkTimers exists only when
                    // randomRange(0, 10) returns 0, and coinImage is loaded only then, so both may
                    // stay null.
                    cellCosts = new int[(trackPoints2.length >> 1)];
                    if (MathUtil.randomRange(0, 10) == 0) {
                        blinkTimers = new int[(curveD.length >> 1)];
                    }
                    GameScreen.openResource("/u");
                    // Each load takes (offset, length) in the opened resource, and the ranges sit
                    // back to back: 146 + 390 = 536 and 536 + 991 = 1527. When coinImage is not
                    // loaded, its range is skipped, not closed up.
                    statusText = GameScreen.loadImageAt(0, 146);
                    if (blinkTimers != null) {
                        coinImage = GameScreen.loadImageAt(146, 390);
                    }
                    imageC = GameScreen.loadImageAt(536, 991);
                    fishImage = GameScreen.loadImageAt(1527, 1492);
                    // Buffers are released after the last read from "/u". The board image is
                    // loaded on its own after that.
                    GameScreen.releaseBuffers();
                    glowImage = GameScreen.loadBoardImage(1);
                    int i4 = cellCosts.length;
                    while (i4-- > 0) {
                        cellCosts[i4] = MathUtil.randomRange(1, 10);
                    }
                    anchorX = bodyPoints[maxCombo][0];
                    anchorY = bodyPoints[maxCombo][1];
                    focusCar = null;
                    anchorPos = new int[2];
                    anchorPos[0] = bodyPoints[maxCombo][2];
                    anchorPos[1] = bodyPoints[maxCombo][3];
                    setPauseState(false);
                    mode = 0;
                    RaceCamera.setCamera(0, 0, 36, true);
                    Unit.setOrientation(93);
                    int i5 = units.length;
                    while (i5-- > 0) {
                        units[i5].setAction(12, true);
                    }
                    // Keeps only the two winner bits.
                    displayFlags &= 3;
                    AudioMidlet.playTrack(9, true);
                    focusLocked = false;
                    autoTarget = false;
                    break;
                case 1:
                    if (16 == GameScreen.gameType) {
                        // From stage 7 the away side starts. Before that, the active player's side
                        // starts.
                        if (7 <= currentStage) {
                            GameScreen.settings[22] = 3;
                            activeSide2 = GameScreen.awaySide;
                            sideFlags = GameScreen.awaySide;
                            otherSide = GameScreen.activePlayer;
                        } else {
                            GameScreen.settings[22] = 1;
                            activeSide2 = GameScreen.activePlayer;
                            sideFlags = GameScreen.activePlayer;
                            otherSide = GameScreen.awaySide;
                        }
                        resetUnitFlags(false, true);
                        units[11 * GameScreen.awaySide].ammo[5] = 0;
                    }
                    RaceCamera.setCamera(0, 0, 36, true);
                    focusCar = null;
                    anchorPos = null;
                    anchorX = 0;
                    anchorY = 0;
                    // Bit 2 is set when a phase ends and play goes on (state 3 tick). XOR with 3
                    // turns 2 into 1 and 3 into 0, which swaps the starting side and clears the
                    // bit in one step.
                    if ((sideFlags & 2) != 0) {
                        int temp = sideFlags ^ 3;
                        sideFlags = temp;
                        setCurrentSide(temp, false);
                        setFlipped(!flipped);
                    }
                    Unit.setAxisPoint(0, -8704, 0, 8704, 0);
                    Unit.setAxisPoint(0, 8704, 0, -8704, 1);
                    Unit.setRotation(2342, 0);
                    Unit.setRotation(2342, 1);
                    Unit.setTilt(80, 0);
                    Unit.setTilt(80, 1);
                    Unit.setOrientation(93);
                    // The limits are sideStats[side][3] scaled by 256, one positive and one
                    // negative.
                    Unit.setPathLimits(0, -6720, 0, Unit.sideStats[0][3] << 8, (-Unit.sideStats[0][3]) << 8);
                    Unit.setPathLimits(1, 0, 6720, Unit.sideStats[1][3] << 8, (-Unit.sideStats[1][3]) << 8);
                    int j = units.length;
                    while (j-- > 0) {
                        units[j].setAction(24, true);
                        units[j].canMove = true;
                    }
                    Unit[] defenders = findNearestList(activeSide2, 2, 63, false, true);
                    // After the swap, defenders[0] has the smaller formationY and gets the action
                    // that depends on who controls the side.
                    if (defenders[0].formationY > defenders[1].formationY) {
                        Unit tmp5 = defenders[0];
                        defenders[0] = defenders[1];
                        defenders[1] = tmp5;
                    }
                    if (GameScreen.activePlayer == activeSide2) {
                        defenders[0].setAction(4, true);
                    } else {
                        defenders[0].setAction(22, true);
                    }
                    defenders[1].setAction(23, true);
                    setFocus(defenders[0]);
                    setFocus(findNearest(otherSide, 1, false, true));
                    Unit[] attackers = findNearestList(otherSide, 2, 63, false, true);
                    // Moved only when both attackers exist and neither has flag bit 1. They are
                    // then set at y ±2854, 512 and 768 from the centre line on their own half.
                    if (!(attackers[0] == null || attackers[1] == null || ((attackers[0].flags | attackers[1].flags) & 1) != 0)) {
                        if (attackers[0].formationY > attackers[1].formationY) {
                            Unit temp3 = attackers[0];
                            attackers[0] = attackers[1];
                            attackers[1] = temp3;
                        }
                        if (otherSide == 0) {
                            attackers[0].formationX = -768;
                            attackers[1].formationX = -512;
                        } else {
                            attackers[0].formationX = 768;
                            attackers[1].formationX = 512;
                        }
                        attackers[0].formationY = -2854;
                        attackers[1].formationY = 2854;
                    }
                    if (GameScreen.activePlayer == activeSide2) {
                        Unit temp4 = findNearest(otherSide, 193, false, false);
                        if (temp4 != null) {
                            temp4.formationY = 0;
                        }
                    }
                    if (GameScreen.gameType != 16) {
                        if (frameCounter != 2 || travelled != 0) {
                            GameScreen.setMode(240, 0);
                        } else {
                            GameScreen.setMode(126, 0);
                        }
                        AudioMidlet.playTrack(3, false);
                        cameraLocked = true;
                    }
                    focusLocked = true;
                    autoTarget = true;
                    break;
                case 2:
                    flags = 0;
                    aimTarget = null;
                    Unit.setTilt(66, 0);
                    Unit.setTilt(66, 1);
                    Unit.setOrientation(moveDeltas[0]);
                    if ((GameScreen.gameType & 20) != 0) {
                        resetFormation();
                    } else {
                        flagPending = true;
                    }
                    focusLocked = true;
                    autoTarget = true;
                    break;
                case 3:
                    flagPending = false;
                    if (0 != (flags & 12)) {
                        if ((GameScreen.gameType & 20) != 0) {
                            cooldown = 64;
                            setCurrentSide(GameScreen.activePlayer, false);
                            break;
                        }
                        pauseTicks = 16;
                        // The clock value comes from the scaled time. min(travelled, minDelay) *
                        // speedScale peaks at 43200 in phase 0, 86400 in phase 1, and 14400 /
                        // 28800 in phases 2 / 3. Dividing by 960 gives at most 45, 90, 15 and 30,
                        // and phases above 1 add 90 (15 becomes 105). Integer division can leave
                        // the top value one lower: with speedScale 7, 43200 / 7 = 6171, 6171 * 7 =
                        // 43197, and 43197 / 960 = 44.
                        int thisTimeAtBat = Math.min(travelled, minDelay) * speedScale;
                        int speed = thisTimeAtBat / 960;
                        if (frameCounter > 1) {
                            speed += 90;
                        }
                        // Before the limit, one is added (22 becomes 23). At or past the limit,
                        // bit 128 is set instead.
                        if (travelled < minDelay) {
                            speed++;
                        } else {
                            speed |= 128;
                        }
                        // Credit goes to aimedCar if set, otherwise to activePiece.
                        Unit direction = aimedCar != null ? aimedCar : activePiece;
                        if ((flags & 4) != 0) {
                            addEntity(1, direction, speed);
                        } else {
                            addEntity(0, direction, speed);
                        }
                        // The 144 ticks drive the timed steps of the state 3 tick at 120, 96 and
                        // 80.
                        cooldown = 144;
                        AudioMidlet.stopPlayback();
                        AudioMidlet.playTrack(9, false);
                        chooseFocusUnit();
                        break;
                    }
                    // Outcomes are tested in priority order, and only the first match sets the
                    // message and cooldown. If none matches, cooldown keeps its earlier value.
                    if (0 != (flags & 1536)) {
                        AudioMidlet.playTrack(4, false);
                        GameScreen.setMode(138, 0);
                        cooldown = 64;
                        bonusValues[12 + aimTarget.side]++;
                    } else if (GameScreen.gameType != 64 && travelled >= minDelay) {
                        if (frameCounter == 3 || frameCounter == 1) {
                            AudioMidlet.playTrack(6, false);
                            GameScreen.setMode(122, 0);
                        } else {
                            AudioMidlet.playTrack(5, false);
                            GameScreen.setMode(168, 0);
                        }
                        cooldown = 72;
                    } else if (GameScreen.gameType == 64 && elapsedTime > 4800) {
                        GameScreen.setMode(13, 0);
                        cooldown = 72;
                    } else if (0 != (flags & 256)) {
                        AudioMidlet.playTrack(4, false);
                        GameScreen.setMode(305, 0);
                        cooldown = 64;
                        bonusValues[15 + offender.side]++;
                    } else if (0 != (flags & 3)) {
                        if ((GameScreen.gameType & 20) != 0) {
                            aimTarget = units[GameScreen.awaySide * 11];
                            cooldown = 64;
                        } else {
                            aimTarget = activePiece;
                            cooldown = 64;
                        }
                        AudioMidlet.playTrack(4, false);
                        GameScreen.setMode(369, 0);
                    } else if (0 != (flags & 48)) {
                        if ((GameScreen.gameType & 20) != 0) {
                            aimTarget = units[GameScreen.awaySide * 11];
                            cooldown = 64;
                        } else {
                            aimTarget = activePiece;
                            cooldown = 64;
                        }
                        AudioMidlet.playTrack(4, false);
                        // Message 86 is shown when bit 16 is set with side 0, or bit 16 is clear
                        // (so bit 32) with side 1.
                        if ((0 != (flags & 16)) ^ (0 != aimTarget.side)) {
                            GameScreen.setMode(86, 0);
                        } else {
                            GameScreen.setMode(164, 0);
                        }
                    }
                    Unit.setOrientation(37);
                    break;
                case 4:
                    cameraLocked = false;
                    focusCar = aimTarget;
                    aimTarget.setFrameCounter(-1);
                    aimTarget.velX = 0;
                    aimTarget.velY = 0;
                    // Places the unit 768 beyond focusX, away from the centre line. A focusX of 0
                    // counts as the negative side.
                    if (focusX > 0) {
                        aimTarget.posX = focusX + 768;
                    } else {
                        aimTarget.posX = focusX - 768;
                    }
                    aimTarget.posY = focusY;
                    aimTarget.setAction(29, true);
                    Unit.setRotation(1280, 0);
                    Unit.setRotation(1280, 1);
                    Unit.setTilt(98, 0);
                    Unit.setTilt(98, 1);
                    Unit.setOrientation(37);
                    setFocus(aimTarget);
                    GameScreen.openResource("/u");
                    // The asset offsets run on: 3379 + 389 = 3768, which is where the six-byte
                    // patch read below starts. Copying it into assetData at 77 before
                    // createCrcImage changes the image built next.
                    GameScreen.readBufferA(3379, 389);
                    // Without bit 4096, imageA is unpatched, and imageB is the patched image only
                    // if fireState bit 8 was already set. With bit 4096, imageA itself is patched.
                    if (0 == (flags & 4096)) {
                        imageA = GameScreen.createCrcImage(83);
                        if (0 != (aimTarget.fireState & 8)) {
                            GameScreen.readBufferB(3768, 6);
                            System.arraycopy(GameScreen.auxBuffer, 0, GameScreen.assetData, 77, 6);
                            imageB = GameScreen.createCrcImage(83);
                        }
                    } else {
                        GameScreen.readBufferB(3768, 6);
                        System.arraycopy(GameScreen.auxBuffer, 0, GameScreen.assetData, 77, 6);
                        imageA = GameScreen.createCrcImage(83);
                    }
                    GameScreen.releaseBuffers();
                    animFrame = 0;
                    cooldown = 64;
                    break;
                case 5:
                    cooldown = 48;
                    // In phase 4, each attempt lowers the side's remaining count. A success adds 1
                    // to the low byte plus 1 << (roundCount * 2 + 8); a miss adds 2 << that shift.
                    // For example, roundCount 2 gives shift 12, so 4096 for a success and 8192 for
                    // a miss.
                    if (frameCounter == 4) {
                        counters[activeSide2 + 4]--;
                        if ((flags & 12) != 0) {
                            counters[activeSide2 + 2]++;
                            counters[activeSide2 + 2] += 1 << ((roundCount << 1) + 8);
                        } else {
                            counters[activeSide2 + 2] += 2 << ((roundCount << 1) + 8);
                        }
                        // The result is decided early once one side's successes exceed the other
                        // side's successes plus all its remaining attempts, e.g. 3 against 1 with
                        // 1 left.
                        if ((counters[2] & 255) > (counters[3] & 255) + counters[5]) {
                            displayFlags = (displayFlags & 8) | 16;
                        } else if ((counters[2] & 255) + counters[4] < (counters[3] & 255)) {
                            displayFlags = (displayFlags & 8) | 1 | 16;
                        }
                    } else {
                        // In phase 5, a success counts in counters[4 + side] and sets bit 18, and
                        // a miss sets bit 19. A result is checked only after side 1 has gone and
                        // the counts differ.
                        if ((flags & 12) != 0) {
                            counters[activeSide2 + 4]++;
                            counters[activeSide2 + 2] |= 262144;
                        } else {
                            counters[activeSide2 + 2] |= 524288;
                        }
                        if (activeSide2 == 1 && counters[4] != counters[5]) {
                            if (counters[4] > counters[5]) {
                                displayFlags = (displayFlags & 8) | 16;
                            } else {
                                displayFlags = (displayFlags & 8) | 1 | 16;
                            }
                        }
                    }
                    if (GameScreen.gameType != 128 && (displayFlags & 2) == 0) {
                        lastLane = 16;
                        break;
                    } else {
                        getPlayerCar().setAction(37, true);
                        focusLocked = true;
                        autoTarget = false;
                        break;
                    }
                case 6:
                    anchorPos = new int[2];
                    // The camera offset is mirrored in x by flags bit 16 and in y by bit 64.
                    int dx = 13259;
                    if ((flags & 16) != 0) {
                        dx = -dx;
                    }
                    int dy = -8523;
                    if ((flags & 64) != 0) {
                        dy = -dy;
                    }
                    RaceCamera.setCamera(dx, dy, 36, true);
                    bonusValues[activeSide2 + 9]++;
                    setupCorner(null);
                    AudioMidlet.playTrack(4, false);
                    focusLocked = true;
                    autoTarget = true;
                    break;
                case 7:
                    int dx2 = 12032;
                    if ((flags & 16) != 0) {
                        dx2 = -dx2;
                    }
                    int dy2 = -2345;
                    if ((flags & 64) != 0) {
                        dy2 = -dy2;
                    }
                    RaceCamera.setCamera(dx2, dy2, 36, true);
                    Unit.setOrientation(125);
                    Unit focus = findNearest(activeSide2, 254, false, true);
                    int i6 = units.length;
                    while (i6-- > 0) {
                        if (units[i6] != focus) {
                            units[i6].setAction(21, true);
                        } else if (activeSide2 == GameScreen.activePlayer) {
                            units[i6].setAction(9, true);
                            setFocus(units[i6]);
                        } else {
                            units[i6].setAction(34, true);
                        }
                    }
                    Unit.setPathLimits(0, -4480, 2240, Unit.sideStats[0][3] << 8, (-Unit.sideStats[0][3]) << 8);
                    Unit.setPathLimits(1, -2240, 4480, Unit.sideStats[1][3] << 8, (-Unit.sideStats[1][3]) << 8);
                    Unit.resetAll();
                    Unit other = findNearest(activeSide2, 251, false, true);
                    // A second unit, if different, goes to x ±8064 on its side and y ±4352,
                    // keeping the sign of its y (0 counts as negative).
                    if (other != focus) {
                        if (activeSide2 == 0) {
                            other.posX = -8064;
                        } else {
                            other.posX = 8064;
                        }
                        if (other.posY > 0) {
                            other.posY = 4352;
                        } else {
                            other.posY = -4352;
                        }
                    }
                    AudioMidlet.playTrack(4, false);
                    focusLocked = true;
                    autoTarget = true;
                    break;
                case 8:
                    lastSide = activeSide2;
                    // laneOffsets[side][0] gives the x of the axis. Its direction flips with the
                    // side.
                    int x = laneOffsets[activeSide2][0];
                    if (activeSide2 == 0) {
                        Unit.setAxisPoint(x, 8704, x, -8704, 0);
                        Unit.setAxisPoint(x, 8704, x, -8704, 1);
                    } else {
                        Unit.setAxisPoint(x, -8704, x, 8704, 0);
                        Unit.setAxisPoint(x, -8704, x, 8704, 1);
                    }
                    Unit.setTilt(82, 0);
                    Unit.setTilt(82, 1);
                    focusLocked = true;
                    autoTarget = true;
                    break;
                case 9:
                    if ((flags & 2) != 0) {
                        // Flags bit 2 picks the negative-y end. The clip window starts 3360 left
                        // of focusX.
                        RaceCamera.setCamera(focusX, -8864, 512, true);
                        Unit.setAxisPoint(-13440, -8448, 13440, -8448, activeSide2);
                        setClipWindow(focusX - 3360, -4352);
                    } else {
                        RaceCamera.setCamera(focusX, 9120, 512, true);
                        Unit.setAxisPoint(13440, 8192, -13440, 8192, activeSide2);
                        setClipWindow(focusX - 3360, 8704);
                    }
                    Unit.setRotation(2432, otherSide);
                    Unit.setTilt(98, otherSide);
                    Unit.setRotation(1792, activeSide2);
                    Unit.setTilt(114, activeSide2);
                    Unit.setOrientation(65);
                    if (activeSide2 == GameScreen.activePlayer) {
                        Unit[] defenders2 = findNearestList(activeSide2, 3, 193, false, true);
                        defenders2[0].setAction(5, true);
                        setFocus(defenders2[1]);
                        // kickTaker is used without a check, so it must be set before state 9 is
                        // entered.
                        kickTaker.setPosition(768, 1280);
                        kickTaker.setAction(6, true);
                        defenders2[2].setPosition(-768, 3840);
                        defenders2[2].setAction(26, true);
                        Unit[] attackers2 = findNearestList(otherSide, 2, 193, false, false);
                        if (attackers2[0] != null) {
                            // These positions are one unit off the ones given to kickTaker and
                            // defenders2[2] above.
                            attackers2[0].setPosition(768, 1281);
                        }
                        if (attackers2[1] != null) {
                            attackers2[1].setPosition(-768, 3841);
                        }
                    } else {
                        Unit[] attackers3 = findNearestList(activeSide2, 3, 193, false, true);
                        attackers3[0].setAction(25, true);
                        attackers3[1].setPosition(768, 1280);
                        attackers3[1].setAction(27, true);
                        attackers3[2].setPosition(-768, 3840);
                        attackers3[2].setAction(26, true);
                        setFocus(findNearest(otherSide, 193, false, true));
                        kickTaker.setPosition(0, 2432);
                        kickTaker.setAction(6, true);
                    }
                    AudioMidlet.playTrack(4, false);
                    focusLocked = true;
                    autoTarget = false;
                    break;
                case 10:
                    layoutSpecial(leader);
                    GameScreen.setMode(152, 0);
                    AudioMidlet.playTrack(4, false);
                    focusLocked = true;
                    autoTarget = true;
                    break;
                case 11:
                    cameraLocked = false;
                    activePiece = null;
                    aimedCar = null;
                    Unit.setAxisPoint(0, -8704, 0, 8704, 0);
                    Unit.setAxisPoint(0, 8704, 0, -8704, 1);
                    setFlipped(false);
                    // In a courseTable row, [0] and [1] are the start point, and [2] and [3] are
                    // the two flags read by updateScore.
                    anchorX = courseTable[courseIndex][0];
                    anchorY = courseTable[courseIndex][1];
                    focusX = anchorX;
                    focusY = anchorY;
                    Unit.resetState();
                    setCurrentSide(0, false);
                    resetFormation();
                    syncScoreboard(false);
                    int j2 = units.length;
                    while (j2-- > 0) {
                        Unit user2 = units[j2];
                        if ((user2.flags & 1) != 0) {
                            user2.setAction(32, true);
                        } else {
                            user2.setAction(17, true);
                        }
                    }
                    hoverIndex = 0;
                    elapsedTime = 0;
                    flagPending = true;
                    break;
                case 12:
                    flags = 0;
                    aimTarget = null;
                    Unit.setTilt(66, 0);
                    Unit.setTilt(66, 1);
                    Unit.setOrientation(moveDeltas[0]);
                    resetFormation();
                    focusLocked = true;
                    autoTarget = true;
                    leader.setFrameCounter(-1);
                    break;
                case 13:
                    cooldown = 64;
                    break;
                case 14:
                    lastSide = activeSide2;
                    setupLeaders(null);
                    GameScreen.setMode(153, 0);
                    AudioMidlet.playTrack(4, false);
                    focusLocked = true;
                    autoTarget = false;
                    break;
                case 15:
                    lastSide = activeSide2;
                    flags = 0;
                    aimTarget = null;
                    setFlipped(activeSide2 == 1);
                    int k = units.length;
                    while (k-- > 0) {
                        Unit current = units[k];
                        // Units are spread along x by speed: speed 3 gives 768 - 1536 = -768, plus
                        // randomRange(0, 256). Side 0 goes to positive y, and side 1 is mirrored.
                        current.posX = (current.speed << 8) - 1536 + MathUtil.randomRange(0, 256);
                        if (current.side == 0) {
                            current.posY = 256 + MathUtil.randomRange(0, 1024);
                        } else {
                            current.posY = -256 - MathUtil.randomRange(0, 1024);
                        }
                        current.setAction(29, true);
                    }
                    Unit user3 = getPlayerCar();
                    placeAroundUnit(user3);
                    // Shown only once: for side 0, in round 0 of phase 4, outside game type 128.
                    if (GameScreen.gameType != 128 && frameCounter == 4 && activeSide2 == 0 && roundCount == 0) {
                        GameScreen.setMode(310, 0);
                    }
                    AudioMidlet.playTrack(4, false);
                    sourceName = user3.label;
                    setPauseState(true);
                    focusLocked = true;
                    autoTarget = false;
                    break;
                case 16:
                    if (GameScreen.gameType == 128) {
                        holdTime = 64;
                        cooldown = 64;
                        mode = 7;
                        displayFlags |= 2;
                    } else if ((displayFlags & 2) != 0) {
                        AudioMidlet.playTrack(9, true);
                        cooldown = 16;
                        mode = 7;
                    } else {
                        AudioMidlet.playTrack(9, true);
                        chooseFocusUnit();
                        focusCar = Unit.cursorCommon;
                        focusOffsetX = 80;
                        // When the winner bits match the active player, the intro set is reloaded.
                        // glowImage reuses cachedBoardImage instead of being read again.
                        if ((displayFlags & 3) == GameScreen.activePlayer) {
                            mode = 0;
                            buffer = new int[150];
                            cellCosts = new int[(trackPoints2.length >> 1)];
                            if (MathUtil.randomRange(0, 10) == 0) {
                                blinkTimers = new int[(curveD.length >> 1)];
                            }
                            glowImage = cachedBoardImage;
                            GameScreen.openResource("/u");
                            statusText = GameScreen.loadImageAt(0, 146);
                            if (blinkTimers != null) {
                                coinImage = GameScreen.loadImageAt(146, 390);
                            }
                            GameScreen.releaseBuffers();
                            int i8 = cellCosts.length;
                            while (i8-- > 0) {
                                cellCosts[i8] = MathUtil.randomRange(1, 10);
                            }
                        } else if (frameCounter == 4 || frameCounter == 5) {
                            mode = 1;
                        } else {
                            mode = 2;
                        }
                        // Mask 51 keeps the bits 1, 2, 16 and 32 and clears 4 and 8.
                        displayFlags &= 51;
                        focusLocked = false;
                        autoTarget = false;
                    }
                    break;
                default:
                    break;
            }
        }
        // per-tick update; leaving the switch by "break tick" advances the sub-step
        tick: switch (currentMode) {
            case 0:
                // Key bit 32 skips to step 9 with cooldown 3, so the fade at 2 still plays. Once
                // in step 9 with cooldown at 3 or less, the key no longer resets it.
                if ((mode < 9 || cooldown > 3) && (GameScreen.keyState[4] & 32) != 0) {
                    cooldown = 3;
                    mode = 9;
                }
                switch (mode) {
                    case 0:
                    case 1:
                    case 5:
                    case 8:
                        // Waits until the camera is within 128 of anchorPos. Because of the &&,
                        // mode only advances when close. Only the step 0 to 1 advance loads the
                        // next target here.
                        if (MathUtil.approxDistance(anchorPos[0] - anchorX, anchorPos[1] - anchorY) < 128 && ++mode == 1) {
                            anchorPos[0] = bodyPoints[maxCombo][4];
                            anchorPos[1] = bodyPoints[maxCombo][5];
                            return;
                        }
                        break;
                    case 2: {
                        // Watches the first live side-1 unit in Unit.order. Dead ones are skipped,
                        // and if all are dead the step never advances.
                        int i9 = 0;
                        while (i9 < Unit.order.length) {
                            Unit candidate = units[11 + Unit.order[i9]];
                            if (candidate.dead) {
                                i9++;
                                continue;
                            }
                            if (candidate.frameIndex > 1) {
                                anchorPos[0] = bodyPoints[maxCombo][6];
                                anchorPos[1] = bodyPoints[maxCombo][7];
                                cameraSpeed = 96;
                                mode++;
                                return;
                            }
                            break;
                        }
                        return;
                    }
                    case 3:
                    case 6: {
                        // Step 3 watches side 1 (base 11), and step 6 watches side 0.
                        int q2 = 0;
                        if (mode == 3) {
                            q2 = 11;
                        }
                        int j3 = 0;
                        while (j3 < Unit.order.length) {
                            Unit candidate = units[q2 + Unit.order[j3]];
                            if (candidate.dead) {
                                j3++;
                                continue;
                            }
                            if (candidate.moveTimer == 0) {
                                cooldown = 32;
                                mode++;
                                return;
                            }
                            break;
                        }
                        return;
                    }
                    case 4:
                        if (cooldown != 0) {
                            cooldown--;
                            return;
                        }
                        anchorPos[0] = bodyPoints[maxCombo][8];
                        anchorPos[1] = bodyPoints[maxCombo][9];
                        break tick;
                    case 7:
                        if (cooldown != 0) {
                            cooldown--;
                            return;
                        }
                        anchorPos[0] = bodyPoints[maxCombo][10];
                        anchorPos[1] = bodyPoints[maxCombo][11];
                        cooldown = 32;
                        break tick;
                    default:
                        // From step 9 on: count down, fade at 2, and at 0 move to state 1.
                        if (cooldown != 0) {
                            if (--cooldown == 2) {
                                fadeCounter = 8;
                                return;
                            }
                            break;
                        }
                        AudioMidlet.stopPlayback();
                        lastLane = 1;
                        break;
                }
                // A plain break out of the step switch only returns. Steps advance through "break
                // tick" or by setting mode directly.
                return;
            case 1:
                return;
            case 2:
                updateAim();
                return;
            case 3:
                // While cooldown runs, only timed events play. The decisions below run once it
                // reaches 0.
                if (cooldown != 0) {
                    cooldown--;
                    // These events are keyed to the 144 set on entry: focus at 120, scoreboard
                    // mode at 96, holdTime at 80. Key bit 32 cuts cooldown to 2 so the fade still
                    // plays.
                    if ((flags & 12) != 0 && (GameScreen.gameType & 20) == 0) {
                        if (cooldown == 120) {
                            focusCar = Unit.cursorCommon;
                        } else if (cooldown == 96) {
                            GameScreen.setMode(0, 1);
                            displayFlags = (displayFlags & 3) | 4;
                            focusLocked = false;
                            autoTarget = false;
                        } else if (cooldown == 80) {
                            holdTime = 64;
                        }
                        if (cooldown > 2 && (GameScreen.keyState[4] & 32) != 0) {
                            cooldown = 2;
                            holdTime = 0;
                        }
                    } else if ((flags & 1536) == 0 && (frameCounter == 1 || frameCounter == 3) && travelled >= minDelay && cooldown == 40) {
                        int winner = -1;
                        if (GameScreen.isFinished()) {
                            winner = GameScreen.compareEntries(GameScreen.sortedA[GameScreen.ballIndex << 1] * 3, GameScreen.sortedA[(GameScreen.ballIndex << 1) + 1] * 3, counters);
                        } else if (counters[0] > counters[1]) {
                            winner = 0;
                        } else if (counters[0] < counters[1]) {
                            winner = 1;
                        } else if (GameScreen.settings[14] == 0) {
                            winner = 2;
                        }
                        if (winner != -1) {
                            // A draw ORs 2 in without clearing the low bits first.
                            if (winner != 2) {
                                displayFlags &= 60;
                            }
                            displayFlags |= winner;
                            lastLane = 16;
                            return;
                        }
                    }
                    if (cooldown == 2) {
                        fadeCounter = 8;
                    }
                    return;
                }
                if (GameScreen.gameType == 64 && elapsedTime > 4800) {
                    GameScreen.setState(70);
                    return;
                }
                if ((flags & 12) != 0) {
                    AudioMidlet.stopPlayback();
                    if (GameScreen.gameType == 64 && (flags & 8) != 0) {
                        GameScreen.setState(70);
                        return;
                    }
                    if ((GameScreen.gameType & 20) == 0) {
                        changeTrack(true);
                    }
                    lastLane = 1;
                    return;
                }
                if ((flags & 6144) != 0) {
                    lastLane = 4;
                    return;
                }
                if ((flags & 512) != 0) {
                    setCurrentSide(aimTarget.side, true);
                    lastLane = 14;
                    return;
                }
                if ((flags & 1024) != 0) {
                    setCurrentSide(aimTarget.side, true);
                    lastLane = 10;
                    return;
                }
                // Each phase end sets the next phase through setRaceMode. Phase 3 goes straight to
                // state 15.
                if (GameScreen.gameType != 64 && travelled >= minDelay) {
                    setPauseState(false);
                    switch (frameCounter) {
                        case 0:
                            setRaceMode(1);
                            Unit.advanceAllUnits(15);
                            GameScreen.homeScore = 168;
                            GameScreen.awayScore = 358;
                            break;
                        case 1:
                            setRaceMode(2);
                            Unit.advanceAllUnits(1);
                            GameScreen.homeScore = 273;
                            GameScreen.awayScore = 356;
                            break;
                        case 2:
                            setRaceMode(3);
                            GameScreen.homeScore = 168;
                            GameScreen.awayScore = 358;
                            break;
                        case 3:
                            setRaceMode(4);
                            setCurrentSide(0, false);
                            lastLane = 15;
                            if (!GameScreen.checkSlotReady(false)) {
                                GameScreen.homeScore = 273;
                                GameScreen.awayScore = 357;
                                GameScreen.setState(48);
                            }
                            return;
                        default:
                            setRaceMode(frameCounter + 1);
                            break;
                    }
                    // If checkSlotReady is false, bit 2 marks a side swap for the next state 1
                    // entry, and state 48 is shown first.
                    if (GameScreen.checkSlotReady(false)) {
                        lastLane = 17;
                        return;
                    }
                    sideFlags |= 2;
                    lastLane = 1;
                    GameScreen.setState(48);
                    return;
                }
                if ((flags & 256) != 0) {
                    setCurrentSide(offender.side, true);
                    lastLane = 10;
                    offender.foulState = 0;
                    offender = null;
                    return;
                }
                if ((flags & 3) != 0) {
                    setCurrentSide(aimTarget.side, true);
                    lastLane = 9;
                    return;
                }
                // Bits 16 and 32 both hand the restart to the side opposite aimTarget's. Whether
                // state 6 or 7 follows depends on the bit and that side.
                if ((flags & 16) != 0) {
                    if (aimTarget.side != 0) {
                        setCurrentSide(0, false);
                        lastLane = 7;
                        return;
                    }
                    setCurrentSide(1, false);
                    lastLane = 6;
                    return;
                }
                if ((flags & 32) != 0) {
                    if (aimTarget.side == 0) {
                        setCurrentSide(1, false);
                        lastLane = 7;
                        return;
                    }
                    setCurrentSide(0, false);
                    lastLane = 6;
                    return;
                }
                if ((flags & 17) == 0) {
                    lastLane = 2;
                }
                return;
            case 4:
                RaceCamera.setCamera(focusX, focusY, 36, true);
                // The camera holds on the focus point until cooldown ends. Then flags bits 512 and
                // 1024 pick the next state.
                if (cooldown == 0) {
                    setCurrentSide(aimTarget.side, true);
                    if ((flags & 512) != 0) {
                        lastLane = 14;
                        return;
                    } else if ((flags & 1024) != 0) {
                        lastLane = 10;
                        return;
                    } else {
                        lastLane = 2;
                        return;
                    }
                }
                if (--cooldown == 2) {
                    fadeCounter = 8;
                }
                return;
            case 5:
                if (cooldown != 0) {
                    // The fade plays only when another round follows (display bit 2).
                    if (--cooldown == 2 && (displayFlags & 2) != 0) {
                        fadeCounter = 8;
                    }
                    return;
                } else if ((displayFlags & 2) == 0) {
                    getPlayerCar().setAction(29, true);
                    lastLane = 16;
                    return;
                } else {
                    setCurrentSide(activeSide2, true);
                    if (activeSide2 == 0) {
                        roundCount++;
                        // Phase 5 clears bits 18 and 19 of both tallies (-786433 is ~0xC0000) so
                        // each round starts blank. In phase 4, the fifth round switches to phase
                        // 5; rounds 0..4 fill bits 8..17 exactly.
                        if (frameCounter == 5) {
                            counters[2] &= -786433;
                            counters[3] &= -786433;
                        } else if (roundCount == 5) {
                            setRaceMode(5);
                        }
                    }
                    lastLane = 15;
                    return;
                }
            case 6:
                switch (mode) {
                    case 0:
                        if (cooldown != 0) {
                            cooldown--;
                            if ((GameScreen.gameType & 20) == 0 && cooldown == 8) {
                                AudioMidlet.playTrack(9, false);
                                return;
                            }
                            break;
                        }
                        // Swapping with pairBuffer sends the camera to the second target. Step 1
                        // swaps back after 40 ticks spent within 128 of it, or on any key but bit
                        // 64. The other side skips to step 3.
                        if (activeSide2 == GameScreen.activePlayer) {
                            int tmp = pairBuffer[0];
                            pairBuffer[0] = anchorPos[0];
                            anchorPos[0] = tmp;
                            int tmp2 = pairBuffer[1];
                            pairBuffer[1] = anchorPos[1];
                            anchorPos[1] = tmp2;
                            cameraSpeed = 240;
                            cooldown = 40;
                            break tick;
                        }
                        mode = 3;
                        return;
                    case 1:
                        if (cooldown != 0 && (GameScreen.keyState[4] & -65) == 0) {
                            if (MathUtil.absValue(anchorPos[0] - anchorX) < 128 && MathUtil.absValue(anchorPos[1] - anchorY) < 128) {
                                cooldown--;
                                return;
                            }
                            break;
                        }
                        anchorPos[0] = pairBuffer[0];
                        anchorPos[1] = pairBuffer[1];
                        break tick;
                    case 2:
                        if (MathUtil.absValue(anchorPos[0] - anchorX) < 128 && MathUtil.absValue(anchorPos[1] - anchorY) < 128) {
                            break tick;
                        }
                        break;
                    case 3:
                        // Waits for aimedCar, then releases the camera and clears flags.
                        // flagPending is set only outside game types with mask 20.
                        if (aimedCar != null) {
                            anchorPos = null;
                            cameraSpeed = 128;
                            Unit.setTilt(66, 0);
                            Unit.setTilt(66, 1);
                            flags = 0;
                            aimTarget = null;
                            if ((GameScreen.gameType & 20) == 0) {
                                flagPending = true;
                            }
                            mode++;
                            return;
                        }
                        break;
                    default:
                        updateAim();
                        // Goes to state 2 when camera x is within ±10624, or anywhere on the
                        // active side's own half.
                        if ((RaceCamera.cameraX < 10624 && RaceCamera.cameraX > -10624) || (RaceCamera.cameraX > 0 && activeSide2 == 1) || (RaceCamera.cameraX < 0 && activeSide2 == 0)) {
                            lastLane = 2;
                        }
                        break;
                }
                return;
            case 7:
                if (RaceCamera.velX != 0) {
                    lastLane = 2;
                }
                return;
            case 8:
                updateFocus();
                return;
            case 9:
                if ((RaceCamera.cameraY < 8704 && RaceCamera.cameraY > -8704) || RaceCamera.cameraZ <= 36) {
                    lastLane = 2;
                }
                return;
            case 10:
                switch (mode) {
                    case 0:
                        if (cooldown != 0) {
                            cooldown--;
                            // Mask 52 here, against 20 in state 6, so game type 32 also skips this
                            // music cue.
                            if ((GameScreen.gameType & 52) == 0 && cooldown == 8) {
                                AudioMidlet.playTrack(9, false);
                                return;
                            }
                            break;
                        }
                        if (activeSide2 == GameScreen.activePlayer) {
                            int tmp3 = pairBuffer[0];
                            pairBuffer[0] = anchorPos[0];
                            anchorPos[0] = tmp3;
                            int tmp4 = pairBuffer[1];
                            pairBuffer[1] = anchorPos[1];
                            anchorPos[1] = tmp4;
                            cameraSpeed = 240;
                            cooldown = 40;
                            break tick;
                        }
                        mode = 3;
                        return;
                    case 1:
                        if (cooldown != 0 && (GameScreen.keyState[4] & -65) == 0) {
                            if (MathUtil.absValue(anchorPos[0] - anchorX) < 128 && MathUtil.absValue(anchorPos[1] - anchorY) < 128) {
                                cooldown--;
                                return;
                            }
                            break;
                        }
                        anchorPos[0] = pairBuffer[0];
                        anchorPos[1] = pairBuffer[1];
                        break tick;
                    case 2:
                        if (MathUtil.absValue(anchorPos[0] - anchorX) < 128 && MathUtil.absValue(anchorPos[1] - anchorY) < 128 && GameScreen.countdown == 0) {
                            // In game type 32 the timer starts once the camera settles, and
                            // elapsedTime counts from hoverIndex.
                            if (GameScreen.gameType == 32) {
                                hoverIndex = travelled;
                            }
                            mode++;
                            return;
                        }
                        break;
                    default:
                        if (GameScreen.gameType == 32) {
                            elapsedTime = travelled - hoverIndex;
                        }
                        if (aimedCar != null) {
                            if (GameScreen.gameType == 32) {
                                lastLane = 12;
                                return;
                            }
                            lastLane = 2;
                            return;
                        }
                        resetSide(0);
                        resetSide(1);
                        updateSlotsA(0);
                        updateSlotsA(1);
                        break;
                }
                return;
            case 11:
                lastLane = 10;
                return;
            case 12:
                elapsedTime = travelled - hoverIndex;
                // lastState bits 4 or 8 end the attempt with that result. Otherwise the attempt
                // ends, with bit 16384 added, when the camera stops, reports any state, or a unit
                // other than leader (or units[11], for activePiece) takes over.
                if ((RaceCamera.lastState & 12) != 0) {
                    flags |= RaceCamera.lastState;
                    lastLane = 13;
                    return;
                }
                if ((RaceCamera.velX == 0 && RaceCamera.velY == 0 && RaceCamera.velZ == 0) || RaceCamera.lastState != 0 || (aimedCar != null && aimedCar != leader) || (activePiece != null && activePiece != leader && activePiece != units[11])) {
                    flags |= RaceCamera.lastState | 16384;
                    lastLane = 13;
                }
                return;
            case 13:
                // Counts down from the 64 set on entry. The fade at 2 runs only on failure.
                // Success goes to state 69; failure adds one to divisor. Both pass through state
                // 11, which hands straight back to state 10.
                cooldown--;
                if ((flags & 12) == 0 && cooldown == 2) {
                    fadeCounter = 8;
                }
                if (cooldown <= 0) {
                    if ((flags & 12) != 0) {
                        GameScreen.setState(69);
                    } else {
                        divisor++;
                    }
                    lastLane = 11;
                }
                return;
            case 14:
                if (RaceCamera.velX != 0) {
                    anchorPos = null;
                    lastLane = 2;
                    return;
                }
                resetSide(0);
                resetSide(1);
                updateSlotsA(0);
                updateSlotsA(1);
                return;
            case 15:
                if (RaceCamera.velX != 0) {
                    // Once the camera moves, its target becomes x = 12416 for side 0 and -12416
                    // for side 1.
                    anchorPos[1] = 0;
                    if (activeSide2 == 0) {
                        anchorPos[0] = 12416;
                    } else {
                        anchorPos[0] = -12416;
                    }
                }
                if (RaceCamera.lastState != 0 || (activePiece != null && MathUtil.approxDistance(RaceCamera.velX, RaceCamera.velY) < 32)) {
                    flags |= RaceCamera.lastState;
                    lastLane = 5;
                }
                return;
            case 16:
                // Key bit 32 jumps to step 7 with cooldown 0, from any step up to 7.
                if (mode <= 7 && (GameScreen.keyState[4] & 32) != 0) {
                    cooldown = 0;
                    mode = 7;
                }
                switch (mode) {
                    case 0:
                        // Steps 0 to 6 wait until focusCar is within 768 of a point. In this
                        // state, a plain break out of the step switch also advances the step,
                        // unlike states 0, 6 and 10.
                        if (MathUtil.approxDistance(focusCar.posX - Unit.focusX, focusCar.posY - Unit.focusY) <= 768) {
                            anchorPos = new int[2];
                            anchorPos[0] = focusCar.posX;
                            anchorPos[1] = focusCar.posY + 2235;
                            focusCar = null;
                            cooldown = 64;
                            mode = 7;
                            return;
                        }
                        return;
                    case 1:
                        if (MathUtil.approxDistance(focusCar.posX - anchorX, focusCar.posY - anchorY) <= 768) {
                            cooldown = 32;
                            mode = 7;
                            return;
                        }
                        return;
                    case 2:
                    case 4:
                    case 6:
                        if (MathUtil.approxDistance(focusCar.posX - anchorX, focusCar.posY - anchorY) <= 768) {
                            cooldown = 16;
                            break;
                        }
                        return;
                    case 3:
                        if (cooldown != 0) {
                            cooldown--;
                            return;
                        }
                        focusCar = findNearest(GameScreen.activePlayer, focusCar.flags, true, true);
                        break;
                    case 5:
                        if (cooldown != 0) {
                            cooldown--;
                            return;
                        }
                        focusCar = findNearest(GameScreen.activePlayer, 254, true, true);
                        break;
                    case 7:
                        if (cooldown != 0) {
                            cooldown--;
                            return;
                        }
                        AudioMidlet.stopPlayback();
                        // Game type 128 goes to state 52. Otherwise state 49 follows only when
                        // checkSlotReady(true) fails.
                        if (GameScreen.gameType == 128) {
                            GameScreen.setState(52);
                            break;
                        }
                        if (!GameScreen.checkSlotReady(true)) {
                            GameScreen.setState(49);
                        }
                        break;
                    default:
                        return;
                }
                break;
            default:
                return;
        }
        mode++;
    }

    /**
     * Stores the phase in frameCounter and sets the window travelled..minDelay. Phases 0 and 1
     * take 43200 / speedScale each, with phase 1 continuing where phase 0 ended. Phases 2 and 3
     * take 14400 / speedScale each. speedScale must not be 0. For example, speedScale 60 gives
     * 0..720, 720..1440, 0..240 and 240..480. Phases 4 and up leave both values as they were.
     */
    private static void setRaceMode(int round) {
        frameCounter = round;
        switch (round) {
            case 0:
                travelled = 0;
                minDelay = 43200 / speedScale;
                return;
            case 1:
                travelled = 43200 / speedScale;
                minDelay = 86400 / speedScale;
                return;
            case 2:
                travelled = 0;
                minDelay = 14400 / speedScale;
                return;
            case 3:
                travelled = 14400 / speedScale;
                minDelay = 28800 / speedScale;
                break;
            default:
                break;
        }
    }

    /**
     * Adds one attempt's score to totalPoints from distance, angle and time. Each part is at least
     * 100, and the sum is divided by divisor and then scaled by the course flags and settings[2].
     */
    public static final void updateScore() {
        // Distance is measured from (13440, 0), with 6400 as the break point. At 3840, 2560 * 105
        // >> 8 = 1050 gives 1150; at 8960, 2560 * 60 >> 8 = 600 gives 700.
        distance = MathUtil.polarRadius(focusX - 13440, focusY);
        if (distance > 6400) {
            distanceScore = 100 + (((distance - 6400) * 60) >> 8);
        } else {
            distanceScore = 100 + (((6400 - distance) * 105) >> 8);
        }
        scoreA = distanceScore;
        angle = MathUtil.polarAngle(13440 - focusX, -focusY);
        // Angles over 128 are mirrored: 200 becomes 56, which scores 100 + 56 * 14 = 884.
        if (angle > 128) {
            angle = 256 - angle;
        }
        selected = 100 + (angle * 14);
        scoreA += selected;
        // Time adds 100 + (128 - t) * 2400 / 256: 1300 at t = 0, 700 at t = 64, and a flat 100
        // from 128 on.
        if (elapsedTime >= 128) {
            menuStep = 100;
        } else {
            menuStep = 100 + (((128 - elapsedTime) * 2400) >> 8);
        }
        scoreA += menuStep;
        baseValue = scoreA / divisor;
        // Courses are scaled in 256ths by flags [3] and [2]: 1/1 full, 1/0 by 179, 0/1 by 128, 0/0
        // by 76. A baseValue of 1000 gives 1000, 699, 500 and 296.
        if (courseTable[courseIndex][3] == 1 && courseTable[courseIndex][2] == 1) {
            adjustedValue = baseValue;
        } else if (courseTable[courseIndex][3] == 1 && courseTable[courseIndex][2] == 0) {
            adjustedValue = (baseValue * 179) >> 8;
        } else if (courseTable[courseIndex][3] == 0 && courseTable[courseIndex][2] == 1) {
            adjustedValue = (baseValue << 7) >> 8;
        } else {
            adjustedValue = (baseValue * 76) >> 8;
        }
        finalScore = adjustedValue;
        // settings[2] values 0, 2 and 3 scale by 204, 307 and 358 in 256ths, and any other value
        // leaves the score as is. A score of 500 gives 398, 599 and 699.
        switch (GameScreen.settings[2]) {
            case 0:
                finalScore = (finalScore * 204) >> 8;
                break;
            case 2:
                finalScore = (finalScore * 307) >> 8;
                break;
            case 3:
                finalScore = (finalScore * 358) >> 8;
                break;
            default:
                break;
        }
        // Accumulates across calls, and nothing here resets it.
        totalPoints += finalScore;
    }
}
