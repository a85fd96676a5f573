import javax.microedition.lcdui.Image;

public final class GameState {
    private static final int[] slotOffsetsA = { 4, -2, 4, -3, 4, -4, 4, -5, 3, -2, 3, -3, 3, -4 };
    private static final int[] slotOffsetsB = { -2, -2, -2, -3, -2, -4, -1, -2, -1, -3, -1, -4, -1, -5 };
    public static final int[] counters = new int[6];
    private static int[] pairBuffer;
    private static final int[] trackPoints2 = { -5500, 19500, 5700, 19500, -9200, 20000, 8000, 20000, -13000, 20500, 13250, 20500, -4000, 16000, 2600, 16000, -7000, 16500, 8500, 16500, -10000, 16000, 11000, 16000, -14700, 15500, 13500, 15500 };
    public static final int[][] anchorPoints = { { 931, 737 }, { 1668, 760 }, { 2428, 855 }, { 3283, 732 } };
    public static final int[] dimensions = new int[2];
    public static int currentMode;
    public static int flags;
    public static int divisor;
    public static int frameCounter;
    public static boolean flipped;
    public static byte[] entityFlags;
    private static int anchorX;
    private static int anchorY;
    private static Unit focusCar;
    private static int[] anchorPos;
    public static int activeSide2;
    private static int otherSide;
    public static Unit[] units;
    public static String[] labels;
    public static Unit playerCar;
    public static Unit activePiece;
    private static int roundCount;
    private static byte flag;
    public static Image[] imageArray;
    private static int messageTimer;
    public static Unit[] bestPieces;
    private static int activeSide;
    private static int bossPhase;
    private static int bossHp;
    private static int bossMaxHp;
    private static int bossShots;
    public static int[][] laneOffsets;

    private static final void updateUnitStates(final boolean force) {
        // Only re-pair every 16 frames unless the side changed or it is forced
        if (GameState.activeSide == GameState.otherSide && !force && (GameScreen.frameTick & 0xF) != 0x0) {
            return;
        }
        int n;
        int n2;
        if ((GameState.activeSide = GameState.otherSide) == 0) {
            n = 0;
            n2 = 11;
        }
        else {
            n = 11;
            n2 = 0;
        }
        if (GameState.activeSide == 0) {
            computeClip(GameState.activeSide, 1);
        }
        else {
            computeClip(GameState.activeSide, 0);
        }
        // All leader links are cleared before re-pairing, otherwise stale partners would fail the
        // leader == null test in pairClosestUnit.
        for (int i = GameState.units.length; i-- > 0; GameState.units[i].leader = null) {}
        Unit leader;
        // The active piece is paired first, with the direction filter, so that partner already has
        // a leader and the loop below skips it.
        if (GameState.activePiece != null && GameState.activePiece == GameState.bestPieces[1 - GameState.activeSide] && ((GameState.activeSide == 1) ^ GameState.activePiece.posX < GameState.laneOffsets[GameState.activeSide][2])) {
            pairClosestUnit(n, leader = GameState.activePiece, true, true);
        }
        else {
            leader = null;
        }
        final boolean b = GameState.currentMode == 2;
        for (int j = 11; j-- > 0; ) {
            final Unit unit;
            // Only unit flag bit 0 clear, pose bit 0 clear and alive, inside the box
            // bossPhase..bossHp on X and bossShots..bossMaxHp on Y, are paired.
            if (((unit = GameState.units[n2 + j]).flags & 0x1) == 0x0 && unit.posX >= GameState.bossPhase && unit.posX <= GameState.bossHp && unit.posY >= GameState.bossShots && unit.posY <= GameState.bossMaxHp && (unit.pose & 0x1) == 0x0 && !unit.dead && unit != leader) {
                pairClosestUnit(n, unit, b, false);
            }
        }
        // The leader is re-paired last without the direction filter; its first partner still
        // points back to it and so remains reserved.
        if (leader != null) {
            leader.leader = null;
            pairClosestUnit(n, leader, true, false);
        }
    }

    // Links the unit with the nearest free unit of the team starting at index n
    private static final void pairClosestUnit(final int n, final Unit unit, final boolean b, final boolean b2) {
        // 8388607 is 2^23 - 1, a start value larger than any distance expected here; if no
        // candidate qualifies, unit.leader stays null.
        int max = 8388607;
        for (int i = 0; i < 11; ++i) {
            final Unit unit2;
            // For side 0 the b2 filter keeps partners with posX at or below the unit's posX, for
            // side 1 those strictly above it; b further requires the unit to lie inside the
            // partner's aim and fire masks around the partner's anchor.
            if ((unit2 = GameState.units[n + i]).state == 17 && unit2.leader == null && (unit2.flags & 0x1) == 0x0 && !unit2.dead && (!b2 || !((unit2.side == 1) ^ unit2.posX > unit.posX)) && (!b || (Engine.abs(unit.posX - unit2.anchorX) <= unit2.getAimMask() && Engine.abs(unit.posY - unit2.anchorY) <= unit2.getFireMask()))) {
                final int distance;
                if ((distance = Engine.distance(unit.posX - unit2.posX, unit.posY - unit2.posY)) < max) {
                    // A closer candidate releases the previous partner, so at most one unit stays
                    // linked back to this unit and the links remain symmetric.
                    if (unit.leader != null) {
                        unit.leader.leader = null;
                    }
                    unit.leader = unit2;
                    unit2.leader = unit;
                    max = distance;
                }
            }
        }
    }

    private static Unit getPlayerCar() {
        int n;
        if (GameState.activeSide2 == 0) {
            n = 0;
        }
        else {
            n = 11;
        }
        // Search steps downward from 11 - roundCount % 11 past dead units; roundCount 3 starts at
        // 8 and tries index 7 first.
        int n2 = 11 - GameState.roundCount % 11;
        Unit unit;
        do {
            if (n2 == 0) {
                n2 = 11;
            }
            else {
                --n2;
            }
        } while ((unit = GameState.units[n2 + n]).dead);
        return unit;
    }

    private static final void chooseFocusUnit() {
        Unit.setDelay(125);
        if (GameState.currentMode == 16) {
            Unit.activeUnit = findNearest(GameScreen.activePlayer, 1, true, true);
            for (int length = GameState.units.length; length-- > 0; ) {
                final Unit unit = GameState.units[length];
                if ((unit.flags & 0x1) == 0x0) {
                    GameState.units[length].rollMood(false);
                    GameState.units[length].setAction(37, false);
                }
            }
            if (Unit.activeUnit.posX < 0) {
                Unit.focusX = -6720;
            }
            else {
                Unit.focusX = 6720;
            }
            Unit.focusY = 8704;
            return;
        }
        // Bit 2 of flags selects the side in focus: clear means side 0, set means side 1.
        if ((GameState.flags & 0x4) == 0x0 ^ GameState.activePiece.side == 1) {
            Unit.activeUnit = GameState.activePiece;
        }
        else if (GameState.playerCar != null && ((GameState.flags & 0x4) == 0x0 ^ GameState.playerCar.side == 1)) {
            Unit.activeUnit = GameState.playerCar;
        }
        else {
            Unit.activeUnit = findNearest(1 - GameState.activePiece.side, 1, true, true);
        }
        Unit.activeUnit.rollMood(true);
        Unit.activeUnit.setAction(37, false);
        int n;
        // Teammates copy the focus unit's aimDelay, except that 5 is passed on as 3.
        if (Unit.activeUnit.aimDelay == 5) {
            n = 3;
        }
        else {
            n = Unit.activeUnit.aimDelay;
        }
        final Unit[] array;
        for (int length = (array = findNearestList(Unit.activeUnit.side, 4, 1, true, true)).length; length-- > 0; ) {
            if (array[length] != Unit.activeUnit) {
                array[length].aimDelay = n;
                array[length].setAction(37, false);
            }
        }
        // direction is a team base (0 or 11), as in cloneUnit, so this walks indices 1..10 of the
        // other team; direction 0 gives 21 down to 12.
        int n2 = 11 - Unit.activeUnit.direction + 1;
        for (int n3 = 11 - Unit.activeUnit.direction + 11; n3-- > n2; GameState.units[n3].setAction(37, false)) {}
        if (Unit.activeUnit.aimDelay == 0) {
            Unit.focusY = Unit.activeUnit.posY;
        }
        else if (Unit.activeUnit.posY > 0) {
            Unit.focusY = 7904;
        }
        else {
            Unit.focusY = -7904;
        }
        // Focus X is clamped to -11840..11840.
        if (Unit.activeUnit.posX < -11840) {
            Unit.focusX = -11840;
        }
        else if (Unit.activeUnit.posX > 11840) {
            Unit.focusX = 11840;
        }
        else {
            Unit.focusX = Unit.activeUnit.posX;
        }
        Unit.focusOffset = 0;
    }

    private static final void setupLeaders(final Unit activePiece) {
        if (GameState.activeSide2 == 0) {
            GameState.anchorX = 11904;
            RaceCamera.setCamera(10624, 0, 36, true);
        }
        else {
            GameState.anchorX = -11904;
            RaceCamera.setCamera(-10624, 0, 36, true);
        }
        GameState.anchorY = 0;
        GameState.focusCar = null;
        (GameState.anchorPos = new int[2])[0] = GameState.anchorX;
        GameState.anchorPos[1] = GameState.anchorY;
        Unit.setDelay(93);
        final Unit unit;
        // The other side's first unit (index otherSide * 11) is the second leader, placed at the
        // opposite end facing the other way.
        final Unit activePiece2 = (unit = GameState.units[GameState.otherSide * 11]);
        if (GameState.activeSide2 == 0) {
            activePiece.posX = RaceCamera.cameraX - 512;
            activePiece.posY = 256;
            activePiece.heading = 0;
            activePiece2.posX = 13440;
            activePiece2.posY = 0;
            activePiece2.heading = 128;
        }
        else {
            activePiece.posX = RaceCamera.cameraX + 512;
            activePiece.posY = 256;
            activePiece.heading = 128;
            activePiece2.posX = -13440;
            activePiece2.posY = 0;
            activePiece2.heading = 0;
        }
        GameState.bestPieces[GameState.activeSide2] = activePiece;
        GameState.bestPieces[GameState.otherSide] = unit;
        if (activePiece.side == GameScreen.activePlayer) {
            activePiece.setAction(7, true);
            unit.setAction(36, true);
            setFocus(activePiece);
        }
        else {
            activePiece.setAction(28, true);
            unit.setAction(11, true);
            setFocus(unit);
        }
        Unit.setSlotState(66, 0);
        Unit.setSlotState(66, 1);
    }

    public static final Unit cloneUnit(final Unit unit) {
        final Unit lead;
        (lead = unit.lead).bitPos = unit.bitPos;
        lead.flags = unit.flags;
        lead.posX = unit.posX;
        lead.posY = unit.posY;
        lead.anchorX = unit.anchorX;
        lead.anchorY = unit.anchorY;
        lead.frame = unit.frame;
        lead.canMove = unit.canMove;
        lead.moveDir = 0;
        lead.lead = null;
        if ((lead.flags & 0x1) != 0x0) {
            lead.setAction(32, true);
        }
        else {
            lead.setAction(17, true);
        }
        lead.refreshFlags();
        unit.abilities2 = null;
        lead.initSprites();
        GameState.units[lead.bitPos + lead.direction] = lead;
        GameScreen.swapSlots(unit.armorLevel, lead.armorLevel);
        return lead;
    }

    public static final void resetUnitFlags(final boolean dead, final boolean b) {
        int n;
        if (GameScreen.activePlayer == 0) {
            n = 11;
        }
        else {
            n = 0;
        }
        for (int i = 0; i < 11; ++i) {
            final Unit unit = GameState.units[i + n];
            // When dead is false, units at or beyond settings[22] in the opposite team are marked
            // dead, which caps how many take part.
            if (!dead && i >= GameScreen.settings[22]) {
                unit.dead = true;
            }
            else if (unit.dead) {
                unit.dead = false;
                if (b) {
                    // A revived unit resumes its pending action unless none is set or it is 38 or
                    // 19; then it takes 32 or 17 by flag bit 0.
                    if (unit.action == -1) {
                        if (unit.nextAction != -1 && unit.nextAction != 38 && unit.nextAction != 19) {
                            unit.setAction(unit.nextAction, true);
                        }
                        else if ((unit.flags & 0x1) != 0x0) {
                            unit.setAction(32, true);
                        }
                        else {
                            unit.setAction(17, true);
                        }
                    }
                    // With no pending action the unit is put back on its anchor point.
                    if (unit.nextAction == -1) {
                        unit.posX = unit.anchorX;
                        unit.posY = unit.anchorY;
                    }
                }
            }
        }
    }

    private static final void restoreFormation(final int n) {
        // slots holds 16 entries per side while units holds 11, so the two bases differ.
        final int n2 = n << 4;
        final int n3 = n * 11;
        final int[][] array = new int[11][];
        int n4 = 0;
        // Each clone adds two labels, so six entries allow at most three clones per call.
        final String[] array2 = new String[6];
        for (int i = 0; i < 11; ++i) {
            final Unit unit = GameScreen.slots[i + n2];
            final Unit unit2 = GameState.units[i + n3];
            if (unit != unit2) {
                if (i < 10) {
                    final int[] array3;
                    (array3 = new int[6])[0] = unit.flags;
                    array3[1] = unit.posX;
                    array3[2] = unit.posY;
                    array3[3] = unit.anchorX;
                    array3[4] = unit.anchorY;
                    array3[5] = unit.frame;
                    // State is saved under the unit's old bitPos and read back when the loop
                    // reaches that index; a unit whose index has no saved state takes the previous
                    // occupant's state.
                    array[unit.bitPos] = array3;
                }
                final int flags = unit.flags;
                final int[] array4;
                if ((array4 = array[i]) == null) {
                    unit.flags = unit2.flags;
                    unit.posX = unit2.posX;
                    unit.posY = unit2.posY;
                    unit.anchorX = unit2.anchorX;
                    unit.anchorY = unit2.anchorY;
                    unit.frame = unit2.frame;
                }
                else {
                    unit.flags = array4[0];
                    unit.posX = array4[1];
                    unit.posY = array4[2];
                    unit.anchorX = array4[3];
                    unit.anchorY = array4[4];
                    unit.frame = array4[5];
                }
                unit.bitPos = i;
                if (unit.moveDir != 2) {
                    GameState.units[i + n3] = unit;
                    // flags now holds the new value; the local flags holds the old one, so action
                    // 17 runs only when bit 0 goes from set to clear.
                    if ((unit.flags & 0x1) != 0x0) {
                        unit.initSprites();
                        unit.setAction(32, true);
                    }
                    else if ((flags & 0x1) != 0x0) {
                        unit.initSprites();
                        unit.setAction(17, true);
                    }
                    continue;
                }
            }
            if (unit.moveDir == 2) {
                final Unit cloneUnit = cloneUnit(unit);
                array2[n4++] = unit.label;
                array2[n4++] = cloneUnit.label;
            }
        }
        if (n4 > 0 && GameState.frameCounter != 4 && GameState.frameCounter != 5) {
            GameState.labels = new String[n4];
            // Clone labels go first, originals second; two clones give clone0, clone1, orig0,
            // orig1.
            for (int n6 = n4 >> 1, j = 0; j < n6; ++j) {
                GameState.labels[j] = array2[(j << 1) + 1];
                GameState.labels[j + n6] = array2[j << 1];
            }
            GameState.messageTimer = 48;
        }
    }

    public static final void syncScoreboard(final boolean b) {
        if (b) {
            // 0xFC0 keeps bits 6..11 and clears the low six bits and everything from bit 12 up
            // before the code for the score difference is ORed in.
            GameScreen.slotData[GameScreen.awaySide][2] &= 0xFC0;
            final int n2;
            // The difference is away score minus active player's score, so -2 or lower means the
            // away side trails by two or more.
            final int n = (n2 = GameState.counters[GameScreen.awaySide] - GameState.counters[GameScreen.activePlayer]);
            if (n2 <= -2) {
                final int[] i = GameScreen.slotData[GameScreen.awaySide];
                final int n3 = 2;
                i[n3] |= 0x9;
            }
            else if (n == -1) {
                final int[] j = GameScreen.slotData[GameScreen.awaySide];
                final int n4 = 2;
                j[n4] |= 0x19;
            }
            else if (n == 0) {
                final int[] k = GameScreen.slotData[GameScreen.awaySide];
                final int n5 = 2;
                k[n5] |= 4096;
            }
            else if (n == 1) {
                final int[] l = GameScreen.slotData[GameScreen.awaySide];
                final int n6 = 2;
                l[n6] |= 38;
            }
            else {
                final int[] i2 = GameScreen.slotData[GameScreen.awaySide];
                final int n7 = 2;
                i2[n7] |= 29;
            }
        }
        final boolean b2 = Unit.frameTable2[GameScreen.activePlayer] != GameScreen.slotData[GameScreen.activePlayer][2];
        final boolean b3 = Unit.frameTable2[GameScreen.awaySide] != GameScreen.slotData[GameScreen.awaySide][2];
        // The "/s" resource is read only when a side's table entry differs from the new value, and
        // the buffers are released straight after.
        if (b2 || b3) {
            if (!b) {
                GameScreen.loadResources();
            }
            GameScreen.openResource("/s");
            GameScreen.readBufferA(0, 366);
            GameScreen.closeStream();
            if (b2) {
                Unit.refreshSide(GameScreen.activePlayer);
            }
            if (b3) {
                Unit.refreshSide(GameScreen.awaySide);
            }
            GameScreen.releaseBuffers();
            GameScreen.bitTable = null;
            GameScreen.bufferB = null;
            GameScreen.bufferA = null;
        }
    }

    // For side 0 the smaller of n2 and n3, otherwise the larger of n2 and -n3
    private static final int minWithSign(final int n, final int n2, final int n3) {
        if (n == 0) {
            if (n2 < n3) {
                return n2;
            }
            return n3;
        }
        else {
            if (n2 > -n3) {
                return n2;
            }
            return -n3;
        }
    }

    // For side 0 the larger of n2 and n3, otherwise the smaller of n2 and -n3
    private static final int maxWithSign(final int n, final int n2, final int n3) {
        if (n == 0) {
            if (n2 > n3) {
                return n2;
            }
            return n3;
        }
        else {
            if (n2 < -n3) {
                return n2;
            }
            return -n3;
        }
    }

    public static final void setCurrentSide(final int n, final boolean b) {
        // n == 0 selects side 0 unless b is set, which swaps the two sides.
        if (n == 0 ^ b) {
            GameState.activeSide2 = 0;
            GameState.otherSide = 1;
        }
        else {
            GameState.activeSide2 = 1;
            GameState.otherSide = 0;
        }
    }

    private static final void setFlipped(final boolean flipped2) {
        // The cache is cleared only when the orientation actually changes; the two values below
        // swap on every call.
        if (GameState.flipped != flipped2) {
            GameState.flipped = flipped2;
            Unit.clearCache();
        }
        if (GameState.flipped) {
            Unit.cursorX = 74760;
            Unit.count = 18692;
        }
        else {
            Unit.cursorX = 18692;
            Unit.count = 74760;
        }
    }

    static {
        // -1 matches none of the modes tested here (2 and 16).
        currentMode = -1;
        GameState.pairBuffer = new int[2];
    }
}
