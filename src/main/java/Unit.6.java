import javax.microedition.lcdui.Image;

public final class Unit {
    public int side;
    public int direction;
    public int lane;
    public int slot;
    public final int index;
    public byte[] ammo = new byte[6];
    public int appearance;
    public int group;
    public String name;
    public int flags;
    public int posX;
    public int posY;
    public int lead;
    public int velX;
    public int velY;
    public int range;
    public int heading;
    public int frame;
    private int homeX;
    private int homeY;
    public int tick;
    private static int nextFireTick;
    public boolean dead;
    public int pose;
    public static byte[] directionTable;
    private static final int[][] pathCache = new int[2][];
    public static final int[][] sideTable = new int[2][4];
    public int anchorX;
    public int anchorY;
    private boolean engaged;
    private boolean arriving;
    private boolean waiting;
    private static boolean suspended;
    public static int sharedCounter;
    public int abilities;
    private static Unit firstUnit;
    private static Unit secondUnit;
    public byte accelClass;
    public int delay;
    public boolean canMove;
    public AnimatedSprite abilities2;
    private int animState = 2;
    private static byte[] buffer;
    private static byte[] spriteMeta;
    private static short[] frameTable;
    private static short[] frameOffsets;
    private int stateTimer;
    public static Unit activeUnit;
    private static int moveAngle;
    private int flagMask;
    private int blockedMask;
    private Unit target;
    private int aiState;
    private int animFrame;

    public static final void advanceAllUnits(int i_speed) {
        // Post-decrement visits indices length-1 down to 0; an empty array does nothing.
        for (int i_rem = GameState.units.length; 0 < i_rem--;) {
            Unit un_cur = GameState.units[i_rem];
            // Example: i_speed 1 with a counter of 0 adds 4 * 256 = 1024 to delay.
            int i_spd = (i_speed << 2) * (256 + GameState.playerCounters[un_cur.side][un_cur.accelClass]);
            un_cur.delay = Engine.bound(65536, un_cur.delay + i_spd);
        }
    }

    public final void draw(int i_offX, int i_offY) {
        for (int i_part = 1; i_part < 6; i_part++) {
            this.abilities2.drawLayer(i_offX, i_offY, i_part, true);
        }
        // Layer 6 holds the camera HUD and is drawn only while this unit is the camera focus and
        // its part 6 is still moving; the call may also release the focus and move the camera.
        if (updateFlightPath(true)) {
            this.abilities2.drawLayer(i_offX, i_offY, 6, true);
        }
        this.abilities2.drawLayer(i_offX, i_offY, 7, true);
        // Only the flags-bit-1 variant built in initSprites has the extra last layer backed by
        // imgSprites.
        if ((this.flags & 1) != 0) {
            this.abilities2.drawLayer(i_offX, i_offY, this.abilities2.layerCount - 1, true);
        }
        // draw and stepMovement each advance the sprite once when not paused, so calling both in
        // one tick advances it twice.
        if (!GameState.paused) {
            this.abilities2.advance();
        }
        if (GameState.focusLocked && this == GameState.cursorEntity) {
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP; the 10x6 arrow comes from row 0, 6 or
            // 12 of arrowImage and sits 36 pixels above the unit.
            GameScreen.graphics.drawRegion(GameState.arrowImage, 0, 0, 10, 6, 0, i_offX, i_offY - 36, 17);
        } else if (GameState.autoTarget && this == GameState.enemies[GameScreen.activePlayer]) {
            if ((this.pose & 1) == 0) {
                GameScreen.graphics.drawRegion(GameState.arrowImage, 0, 6, 10, 6, 0, i_offX, i_offY - 36, 17);
            } else {
                GameScreen.graphics.drawRegion(GameState.arrowImage, 0, 12, 10, 6, 0, i_offX, i_offY - 36, 17);
            }
        }
    }

    public final void stepMovement() {
        updateFlightPath(false);
        if (!GameState.paused) {
            this.abilities2.advance();
        }
    }

    private final boolean updateFlightPath(boolean updateCursor) {
        // Only the unit that owns RaceCamera.focus drives the camera.
        if (RaceCamera.focus != this) {
            return false;
        }
        // When part 6 has stopped moving, focus is dropped, and when drawing, the final camera
        // position is projected and rendered once.
        if (this.abilities2.partDx(6) == 0) {
            RaceCamera.focus = null;
            if (updateCursor) {
                GameState.projectPoint(RaceCamera.cameraX, RaceCamera.cameraY, RaceCamera.cameraZ, GameState.flipped);
                RaceCamera.renderFrame(GameState.cursorX, GameState.cursorY);
            }
            return false;
        }
        // The part position is doubled before its delta is added.
        int i_offX = (this.abilities2.partX(6) << 1) + this.abilities2.partDx(6);
        int i_offY = (this.abilities2.partY(6) << 1) + this.abilities2.partDy(6);
        // project the layer offset back into world coordinates for the camera
        int i_projY2 = ((RaceCamera.cameraZ * 4197) >> 8) + (i_offY << 7);
        int i_projY = (i_projY2 * -37744) / (((i_projY2 * 208) + 77482682) >> 8);
        int i_heightRatio = (i_offX * ((i_projY * 208) + 9662464)) / 1040036;
        // In a flipped scene the horizontal offset is mirrored.
        if (GameState.flipped) {
            RaceCamera.cameraX = this.posX - i_heightRatio;
        } else {
            RaceCamera.cameraX = this.posX + i_heightRatio;
        }
        RaceCamera.cameraY = this.posY + i_projY;
        return true;
    }

    public final void startAnimation(int i_anim, int i_time) {
        // animState is whatever updateAnimState last computed, so call that first to match the
        // current heading.
        this.abilities2.setPose(this.animState);
        this.abilities2.drawLayer(i_anim, i_time, 0, true);
    }

    public final void updateAnimState() {
        int i_cos = Engine.cos(this.heading);
        int i_sin = Engine.sin(this.heading);
        // frames are grouped by bit masks over half the current frame index
        long i_absIndex2 = 1L << (this.abilities2.frame >> 1);
        // These frame-group masks override the heading test: dir2 frames always leave the level
        // state, dir1 frames always take the steep state, and dir0 frames never take it unless
        // they are also in dir1.
        boolean z_inDir0 = (0x3fd3017010000000L & i_absIndex2) != 0L;
        boolean z_inDir1 = (0x11c181800000000L & i_absIndex2) != 0L;
        boolean z_inDir2 = (0x180800c00000L & i_absIndex2) != 0L;
        int i_ref = Engine.abs(i_cos);
        if (i_sin >= 0) {
            // sin >= |cos|/2 is roughly 27 degrees or more from horizontal; the inner sin >=
            // 2|cos| test is roughly 63 degrees or more.
            if (i_sin >= (i_ref >> 1) && !z_inDir1 || z_inDir2) {
                if (i_sin >= (i_ref << 1) && !z_inDir0 || z_inDir1) {
                    this.animState = 4;
                    // Steep states keep flip 0 for frames outside this mask and return early,
                    // skipping the facing-based flip below.
                    if ((0x787f378000L & i_absIndex2) == 0L) {
                        this.abilities2.flip = 0;
                        return;
                    }
                } else {
                    this.animState = 3;
                }
            } else {
                this.animState = 2;
            }
        } else if (i_sin <= -(i_ref >> 1) && !z_inDir1 || z_inDir2) {
            if (i_sin <= -(i_ref << 1) && !z_inDir0 || z_inDir1) {
                this.animState = 0;
                if ((0x787f378000L & i_absIndex2) == 0L) {
                    this.abilities2.flip = 0;
                    return;
                }
            } else {
                this.animState = 1;
            }
        } else {
            this.animState = 2;
        }
        // Mirror when facing left, inverted again when the whole scene is flipped.
        if ((i_cos >= 0) ^ GameState.flipped) {
            this.abilities2.flip = 0;
            return;
        }
        this.abilities2.flip = 2;
    }

    public final void initSprites() {
        int i_var;
        int i_atlas;
        if ((this.flags & 1) != 0) {
            i_var = 2;
            // The frame data is loaded once and shared by every unit of the same variant.
            if (spriteMeta == null && frameOffsets == null) {
                spriteMeta = GameState.readBytes(57137, 19980);
                frameOffsets = GameState.readShorts(77117, 248);
            }
            this.abilities2 = new AnimatedSprite(9, spriteMeta, frameOffsets);
            AnimatedSprite ac_sprite = this.abilities2;
            int i_idx = this.abilities2.layerCount;
            int i_idx2 = i_idx - 1;
            Image i_sprites = GameState.imgSprites;
            ac_sprite.images[i_idx2] = i_sprites;
            AnimatedSprite ac_sprite2 = this.abilities2;
            int i_idx3 = this.abilities2.layerCount;
            int i_idx4 = i_idx3 - 1;
            byte[] by_sprites = GameState.mapData;
            ac_sprite2.pixelData[i_idx4] = by_sprites;
        } else {
            // Normal units use their side's background set; the flagged variant uses index 2, so
            // backgroundImages needs at least three entries.
            i_var = this.side;
            if (buffer == null) {
                buffer = GameState.readBytes(19797, 37152);
                frameTable = GameState.readShorts(56949, 188);
            }
            this.abilities2 = new AnimatedSprite(8, buffer, frameTable);
        }
        // 33 matches Graphics.HCENTER | Graphics.BOTTOM.
        this.abilities2.anchor = 33;
        // appearance bits 2-3 pick the sprite sheet and bits 0-1 the atlas, with 3 clamped to 2;
        // appearance 11 gives sheet 2, atlas 2.
        int i_np = (this.appearance & 12) >> 2;
        if ((i_atlas = this.appearance & 3) >= 3) {
            i_atlas = 2;
        }
        // Layer indices must match those used by draw: 1-5 body, 6 camera HUD, 7 overlay.
        this.abilities2.images[0] = GameState.hudImage;
        this.abilities2.images[1] = GameState.backgroundImages[i_var];
        this.abilities2.images[2] = GameState.imageArray[i_atlas];
        this.abilities2.images[3] = GameState.backgroundImages[i_var];
        this.abilities2.images[4] = GameState.spriteImages[i_np];
        this.abilities2.images[5] = GameState.imageArray[i_atlas];
        this.abilities2.images[6] = RaceCamera.hudImage;
        this.abilities2.images[7] = GameState.imageArray[i_atlas];
        this.abilities2.pixelData[0] = GameState.hudData;
        this.abilities2.pixelData[1] = GameState.animationData[i_var];
        this.abilities2.pixelData[2] = GameState.tileData;
        this.abilities2.pixelData[3] = GameState.animationData[i_var];
        this.abilities2.pixelData[4] = GameState.spriteData;
        this.abilities2.pixelData[5] = GameState.tileData;
        this.abilities2.pixelData[6] = RaceCamera.hudData;
        this.abilities2.pixelData[7] = GameState.tileData;
    }

    private final void initAtCameraAngled() {
        this.blockedMask = 0x60;
        this.velX = 0;
        this.velY = 0;
        if ((GameState.flags & 0x10) != 0) {
            // Angles use 256 per turn; with flag 0x40 set, -48 masked to 0xff becomes 208.
            moveAngle = 0x50;
        } else {
            moveAngle = 0x30;
        }
        if ((GameState.flags & 0x40) != 0) {
            moveAngle = -moveAngle;
        }
        moveAngle &= 0xff;
        // The unit is placed 512 units back along moveAngle from the camera; a cos of 256 gives
        // the full 512.
        this.posX = RaceCamera.cameraX - ((512 * Engine.cos(moveAngle)) >> 8);
        this.posY = RaceCamera.cameraY - ((512 * Engine.sin(moveAngle)) >> 8);
        updateTargeting();
    }

    private final void spawnAtEdge() {
        this.velX = 0;
        this.velY = 0;
        if ((GameState.flags & 0x10) != 0) {
            this.posX = RaceCamera.cameraX - 960;
            moveAngle = 0;
        } else {
            this.posX = RaceCamera.cameraX + 960;
            // 128 is a half turn, so the unit faces back toward the camera from its side.
            moveAngle = 128;
        }
        this.posY = RaceCamera.cameraY;
        updateTargeting();
    }

    private final void spawnOnSide() {
        this.blockedMask = -1;
        this.velX = 0;
        this.velY = 0;
        if (this.side == 0) {
            this.posX = -160;
            this.heading = 0;
        } else {
            this.posX = 160;
            this.heading = 128;
        }
        this.posY = 0;
        updateTargeting();
    }

    private final void spawnCentered() {
        this.blockedMask = -1;
        this.velX = 0;
        this.velY = 0;
        this.posX = RaceCamera.cameraX;
        this.posY = RaceCamera.cameraY;
        updateTargeting();
        // This unit now drives the camera through updateFlightPath until its part 6 stops.
        RaceCamera.focus = this;
        RaceCamera.cameraZ = 512;
        if ((GameState.flags & 2) != 0) {
            // A quarter turn, matching the 256-unit headTo step along y on the same line.
            this.heading = 64;
        } else {
            this.heading = -64;
        }
        if ((GameState.flags & 2) != 0) {
            headTo(this.posX, this.posY + 256);
        } else {
            headTo(this.posX, this.posY - 256);
        }
    }

    public final void offsetFromCamera(int i_offX, int i_dist) {
        this.posX = RaceCamera.cameraX + i_offX;
        this.posY = RaceCamera.cameraY;
        // The offset moves y toward zero: cameraY -300 with distance 100 gives -200; a cameraY of
        // 0 is moved to negative.
        if (this.posY < 0) {
            this.posY += i_dist;
        } else {
            this.posY -= i_dist;
        }
        updateTargeting();
    }

    private final void decideAction2() {
        // The cursor and non-active checks come first so those units never run threat logic or
        // advance stateTimer.
        if (GameState.cursorEntity == this) {
            setAction(0, true);
            return;
        }
        if (GameState.activePiece != this) {
            if (GameState.activeSide2 == this.side) {
                setAction(16, true);
                return;
            } else {
                setAction(17, true);
                return;
            }
        }
        if (GameState.currentMode == 3) {
            this.animFrame = 0;
            return;
        }
        if (GameState.currentMode == 9) {
            return;
        }
        this.stateTimer++;
        int i_score = computeThreatFlags();
        boolean z_longArm = GameState.enemies[this.side] != null && GameState.enemies[this.side] != this;
        // A negative stateTimer holds the AI back until it counts up to zero, unless score bit 256
        // is set; the human player's side never enters.
        if ((this.stateTimer >= 0 || (i_score & 256) != 0) && this.side != GameScreen.activePlayer) {
            boolean z_isTriggered = this.stateTimer >= 8388607;
            int i_navMode = z_isTriggered ? 1 : 2;
            boolean z_kunaiThreat = z_isTriggered || (i_score & 256) != 0;
            // Unlike its neighbours, this is true when bit 32 is clear.
            boolean z_shurikenThreat = z_isTriggered || (i_score & 32) == 0;
            boolean z_aoeThreat = z_isTriggered || (i_score & 64) != 0;
            // Only the branch for the lowest set score bit among 1, 2, 4, 8 and 16 runs; if every
            // option in it declines, control falls through to the default movement below.
            if ((i_score & 1) != 0) {
                if (z_kunaiThreat && orbit(16, false)) {
                    return;
                }
                if (z_longArm && (engageShip(GameState.enemies[this.side], 0, 448, !z_isTriggered, 16) || evade(GameState.enemies[this.side], true, 16))) {
                    return;
                }
                Unit un_targetShip = findTarget(0, 448, true, true);
                if (un_targetShip != null && (engageShip(un_targetShip, 0, 448, !z_isTriggered, 16) || evade(un_targetShip, true, 16))) {
                    return;
                }
            } else if ((i_score & 2) != 0) {
                if (z_longArm && (evade(GameState.enemies[this.side], true, 16) || engageShip(GameState.enemies[this.side], 0, 448, true, 16))) {
                    return;
                }
                Unit un_ship2 = findTarget(0, 448, true, true);
                if (un_ship2 != null) {
                    if (evade(un_ship2, true, 16)) {
                        return;
                    }
                    if (z_aoeThreat && pursue(un_ship2, true, 16)) {
                        return;
                    }
                }
                if (navigateTo(0, 448, 2, 16)) {
                    return;
                }
                if (z_aoeThreat && navigateTo(1100, 448, i_navMode, 16)) {
                    return;
                }
                if (z_shurikenThreat && this.range >= 62 && ((this.side == 1) ^ (this.velX < 0))
                        && navigateTo(1100, 448, 1, 16)) {
                    return;
                }
            } else if ((i_score & 4) != 0) {
                if (GameState.items[this.side] != null && GameState.items[this.side] != this && patrol(16)) {
                    return;
                }
                if (z_longArm && (evade(GameState.enemies[this.side], true, 16) || engageShip(GameState.enemies[this.side], 0, 448, true, 16))) {
                    return;
                }
                Unit un_targetShip2 = findTarget(0, 448, true, true);
                if (un_targetShip2 != null) {
                    if (evade(un_targetShip2, true, 16)) {
                        return;
                    }
                    if (z_aoeThreat && pursue(un_targetShip2, true, 16)) {
                        return;
                    }
                }
                if (navigateTo(0, 448, 2, 16)) {
                    return;
                }
                if (z_aoeThreat && navigateTo(1100, 448, i_navMode, 16)) {
                    return;
                }
            } else if ((i_score & 8) != 0) {
                if (z_longArm && (evade(GameState.enemies[this.side], true, 16) || engageShip(GameState.enemies[this.side], 0, 448, true, 16))) {
                    return;
                }
                Unit un_targetShip3 = findTarget(0, 448, true, true);
                if (un_targetShip3 != null && (evade(un_targetShip3, true, 16) || pursue(un_targetShip3, true, 16))) {
                    return;
                }
                if (navigateTo(0, 448, 2, 16)) {
                    return;
                }
                if (z_shurikenThreat && navigateTo(1100, 448, i_navMode, 16)) {
                    return;
                }
                if (z_aoeThreat && this.ammo[3] >= 12 && tryBombardment(true, 1024, 16)) {
                    return;
                }
            } else if ((i_score & 16) != 0) {
                if (tryBombardment(true, 0, 16)) {
                    return;
                }
                if (z_aoeThreat) {
                    boolean z_shot;
                    if (this.ammo[0] < 10) {
                        z_shot = false;
                    } else if (this.side == 0 && this.posX > 12032 || this.side == 1 && this.posX < -12032) {
                        z_shot = false;
                    } else {
                        int i_cos = Engine.cos(this.heading);
                        int i_sin = Engine.sin(this.heading);
                        // Fires only when facing the side's forward direction, side 1 toward
                        // negative x, and within about 63 degrees of horizontal, because |sin| <
                        // 2|cos|.
                        z_shot = (this.side == 1) == (i_cos < 0) && Engine.abs(i_sin) < Engine.abs(i_cos << 1) && attemptShot(15);
                    }
                    if (z_shot) {
                        return;
                    }
                }
                if (z_longArm && (evade(GameState.enemies[this.side], true, 16) || engageShip(GameState.enemies[this.side], 1100, 448, true, 16))) {
                    return;
                }
                Unit un_targetShip4 = findTarget(0, 448, true, true);
                if (un_targetShip4 != null && evade(un_targetShip4, true, 16)) {
                    return;
                }
                if ((z_shurikenThreat || (Engine.abs(this.posX) > 10624 && Engine.abs(this.posY) < 2345)) && tryBombardment(true, -1, 16)) {
                    return;
                }
            }
        }
        // Tests the point 9 heading-units ahead against the box |x| <= 13440, |y| <= 8704.
        if (Engine.abs(this.posX + (9 * Engine.cos(this.heading))) <= 13440 && Engine.abs(this.posY + (9 * Engine.sin(this.heading))) <= 8704 && (i_score & 64) == 0) {
            this.animFrame = 125;
        } else {
            this.animFrame = 93;
        }
        if (canUseItem()) {
            return;
        }
        if ((this.abilities & 4) != 0) {
            this.animFrame = 0;
            if ((i_score & 16) != 0) {
                if (this.side == 0) {
                    headTo(13440, 0);
                } else {
                    headTo(-13440, 0);
                }
            } else if (z_longArm) {
                setTarget(GameState.enemies[this.side]);
            } else {
                setTarget(findTarget(1100, 448, false, false));
            }
            // Right after this, the next call's increment reaches 8388607, so that call runs with
            // z_isTriggered set and every threat option enabled.
            this.stateTimer = 0x7FFFFF;
            return;
        }
        this.aiState = 2;
        if (GameState.bestPieces[this.side] == this) {
            moveTo(GameState.pathScores[this.side][0] - this.posX, GameState.pathScores[this.side][1] - this.posY, false, false);
        } else {
            moveTo(this.homeX, this.homeY, false, false);
        }
    }

    private final void decideMove() {
        if ((this.flags & 1) != 0) {
            setAction(32, true);
            return;
        }
        if (GameState.cursorEntity == this) {
            setAction(2, true);
            return;
        }
        if (attackLockedTarget()) {
            return;
        }
        if (isWithinRange(13)) {
            return;
        }
        if (GameState.bestPieces[this.side] != this) {
            if (GameState.activeSide2 == this.side) {
                setAction(16, true);
                return;
            } else {
                setAction(17, true);
                return;
            }
        }
        if (chaseLockedTarget()) {
            return;
        }
        // The unit waits while the opponent's car is still inside this side's firing cooldown.
        if (GameState.playerCar != null && GameState.playerCar.side != this.side && nextFireTick + GameState.pieceDeltas[this.side][9] > GameScreen.fadeLevel2) {
            return;
        }
        if (GameState.activePiece != null && GameState.activePiece.side != this.side && !GameState.activePiece.dead
                && (GameState.activePiece.abilities & 2) != 0) {
            setAction(14, true);
            return;
        } else if (this.side != GameScreen.activePlayer) {
            int i_score = computeThreatFlags();
            if ((i_score & 16) != 0 || (RaceCamera.cameraZ >= 140 && (i_score & 8) != 0)) {
                int i_distance = 0;
                if ((i_score & 16) != 0) {
                    i_distance = -1;
                }
                if (tryBombardment(true, i_distance, 16)) {
                    return;
                }
            }
            if ((i_score & 256) != 0 && orbit(16, false)) {
                return;
            }
            // Above camera height 405 the navigation distance grows with the height plus 256.
            if (RaceCamera.cameraZ > 405 && navigateTo(RaceCamera.cameraZ + 256, 288, 1, 16)) {
                return;
            }
        }
        moveTo(GameState.pathScores[this.side][0], GameState.pathScores[this.side][1], true, true);
        this.aiState = 2;
        this.animFrame = 125;
    }

    private final void decidePatrol() {
        if (GameState.cursorEntity == this) {
            setAction(2, true);
        } else if (GameState.bestPieces[this.side] == this) {
            setAction(15, true);
        } else if (GameState.activeSide2 != this.side) {
            setAction(17, true);
        } else if (!chaseLockedTarget()) {
            int i_heading0 = GameState.heading[this.side];
            int i_heading1 = this.frame & 31;
            int i_range = this.frame & -32;
            int i_light = this.direction == 0 ? -1 : 1;
            // Past its side's level limit the unit only turns to the column next to
            // GameState.heading in its current row.
            if (!(this.side == 0 && this.posX > GameState.levelCounts[this.side]) && !(this.side == 1 && this.posX < GameState.levelCounts[this.side])) {
                if (GameState.bullets[0] == this || GameState.bullets[1] == this) {
                    int i_shortestPath;
                    if (GameState.bullets[0] == this) {
                        i_shortestPath = GameState.pathTargets[0];
                    } else {
                        i_shortestPath = GameState.pathTargets[1];
                    }
                    // Bullet-slot units keep turning toward their path target until frame equals
                    // it, then settle with animFrame 37.
                    if (this.frame != i_shortestPath) {
                        turnTo(i_shortestPath, true);
                        if (Engine.distance(GameState.cameraLeft - this.posX, GameState.cameraTop - this.posY) < 1280 && GameState.items[this.side] == null && GameState.focusPiece.animFrame != 125) {
                            this.animFrame = 93;
                        } else {
                            this.animFrame = 125;
                        }
                        this.flagMask = 1;
                        return;
                    }
                    this.animFrame = 37;
                    this.flagMask = 4;
                } else if ((this.flags & 192) != 0 && GameState.activePiece != null) {
                    // -1 means no cell; returning here leaves animFrame and flagMask as they were.
                    if (this.frame == -1) {
                        return;
                    }
                    boolean z_rightSideImportant = this.side == 0;
                    int i_shortestPath = this.frame;
                    boolean z_1stLap = false;
                    int i_rear = this.direction == 0 ? 1 : -1;
                    if (i_heading1 != i_heading0 + i_light) {
                        // Side 0 scans toward the row's last column and side 1 toward its first;
                        // the end cell itself is never checked.
                        int i_end = (z_rightSideImportant?(i_range + 32 - 1):i_range);
                        int i_limitX = GameState.items[this.side] != null?12032:10624;
                        for (int i_arrival = this.frame; i_end != i_arrival; i_arrival += i_rear) {
                            // frame packs a cell as row*32 + column; column 0 maps to x -14336,
                            // column 16 to 0, column 31 to 13440.
                            int i_curX2 = 896 * (i_arrival & 31) - 14336;
                            // Only free cells (occupancy <= 0) inside the x limit qualify; the
                            // limit widens from 10624 to 12032 while the side holds an item.
                            if (i_arrival != this.frame && GameState.cellOccupancy[i_arrival] <= 0 && (!z_rightSideImportant || i_curX2 <= i_limitX)
                                    && (this.side != 1 || i_curX2 >= (-i_limitX))) {
                                int i_choiceScore = z_rightSideImportant?GameState.cellWeights[i_arrival]:GameState.cellWeights[this.frame];
                                int i_curScore = z_rightSideImportant?GameState.cellWeights[this.frame]:GameState.cellWeights[i_arrival];
                                int i_heading2 = z_rightSideImportant?(i_arrival & 31):(i_heading0 + 4);
                                int i_heading3 = z_rightSideImportant?(i_heading0 - 4):(i_arrival & 31);
                                // Side 0 moves to a cell weighted higher than its own, side 1 to
                                // one weighted lower, with the same column comparison mirrored.
                                if (i_choiceScore > i_curScore && i_heading2 > i_heading3) {
                                    i_shortestPath = i_arrival;
                                    z_1stLap = false;
                                    break;
                                }
                            }
                        }
                    }
                    // The sign in directionTable picks which band of rows is scanned in the
                    // current column: rows 1..7 above it when positive, otherwise rows 8..14, so
                    // the cell arrays must cover index 511.
                    boolean z_forward = directionTable[((this.direction + this.lane) << 1) + 1] > 0;
                    int i_start = i_heading1 + (z_forward?32:256);
                    int i_end2 = i_heading1 + (z_forward?256:512 - 32);
                    while (i_end2 != i_start) {
                        if (i_start != this.frame && GameState.cellOccupancy[i_start] <= 0
                                && GameState.cellWeights[i_start] != GameState.cellWeights[i_shortestPath]
                                && (GameState.cellWeights[i_start] > GameState.cellWeights[i_shortestPath] ^ !z_rightSideImportant)) {
                            i_shortestPath = i_start;
                            z_1stLap = true;
                            break;
                        } else {
                            i_start += 32;
                        }
                    }
                    // flagMask 1 marks a unit that is turning toward a new cell and 4 one that
                    // stays put.
                    if (i_shortestPath != this.frame) {
                        turnTo(i_shortestPath, z_1stLap);
                        this.flagMask = 1;
                    } else {
                        this.flagMask = 4;
                    }
                    if (GameState.items[this.side] == null && (this.side != 0 || this.posX >= GameState.levelCounts[this.side] - 1280)
                            && (this.side != 1 || this.posX <= GameState.levelCounts[this.side] + 1280)) {
                        this.animFrame = 93;
                        return;
                    }
                    this.animFrame = 125;
                    return;
                } else {
                    int i_curX;
                    if ((this.flags & 4) != 0) {
                        i_curX = GameState.laneOffsets[this.side][1];
                    } else if ((this.flags & 16) != 0) {
                        i_curX = GameState.laneOffsets[this.side][2];
                    } else {
                        i_curX = this.anchorX;
                    }
                    moveTo(i_curX, this.anchorY, true, true);
                    // Within 1280 of the anchor the unit counts as arrived and gets flagMask 9.
                    if (Engine.distance(i_curX - this.posX, this.anchorY - this.posY) < 1280) {
                        this.flagMask = 9;
                        this.animFrame = 37;
                        return;
                    }
                    this.flagMask = 1;
                    this.animFrame = 93;
                }
            } else {
                turnTo((i_range + i_heading0) + i_light, false);
                this.animFrame = 125;
                this.flagMask = 1;
            }
        }
    }
}
