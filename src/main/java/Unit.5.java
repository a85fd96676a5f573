public final class Unit {
    public int state = -1;
    public int actionParam;
    private int flagMask;
    private int animFrame;
    public Unit leader;
    public Unit linkedUnit;
    private boolean engaged;
    private static int nextFireTick;
    private static Unit lastUnit;
    private static boolean cachedVisible;
    private static int shotDx;
    private static int shotDy;
    private static int shotLead;
    private static int planarSpeed;
    private static int targetDist;
    private static Unit lastActor;
    private static Unit lastTarget;
    private static int[] anchorPoint = new int[2];
    public AnimatedSprite abilities2;
    private int aimAngle;
    private int aimRatio;
    private boolean canAttack;
    private boolean blocked;
    private boolean canUseItem;
    private static final int SPEED_SCALE;

    /**
     * Records this unit as the one holding the lock and places a shared anchor point for
     * chaseLockedTarget. Returns false, changing nothing, when other is null or is this unit. The
     * anchor is static, so a later call by any unit replaces it.
     */
    private final boolean tryLockTarget(Unit other) {
        if (other != null && other != this) {
            lastActor = this;
            if (side == 0) {
                // Side 0 moves the anchor 3840 forward along +X and side 1 along -X. It is then
                // capped at the side's advanceLimit so it never goes past it.
                anchorPoint[0] = (posX + 3840);
                if (anchorPoint[0] > GameState.advanceLimit[side])
                    anchorPoint[0] = GameState.advanceLimit[side];
            } else if (side == 1) {
                anchorPoint[0] = (posX - 3840);
                if (anchorPoint[0] < GameState.advanceLimit[side])
                    anchorPoint[0] = GameState.advanceLimit[side];
            }
            // Puts the anchor 2560 from the other unit's Y, on this unit's side of it. For
            // example, with other.posY 1000 and posY 0 the anchor Y is -1560.
            if (((other.posY) - posY) >= 0)
                anchorPoint[1] = (other.posY) - 2560;
            else
                anchorPoint[1] = ((other.posY) + 2560);
            // Keeps the anchor Y within plus or minus 8704.
            if (anchorPoint[1] > 8704)
                anchorPoint[1] = 8704;
            else if (anchorPoint[1] < -8704)
                anchorPoint[1] = -8704;
            lastTarget = this;
            return true;
        }
        return false;
    }

    /**
     * Only a different unit on the same side as the lock holder acts here. When evade succeeds the
     * lock is released and true is returned. Otherwise the unit moves toward the side's path point
     * if it is the side's best piece, or toward the camera if not, and false is still returned.
     */
    private final boolean attackLockedTarget() {
        if (lastActor != null && lastActor.side == side
                && lastActor != this) {
            if (evade(lastActor, false, 16)) {
                lastActor = null;
                return true;
            }
            animFrame = 125;
            if (GameState.bestPieces[side] == this)
                moveToPoint(GameState.pathScores[side][0],
                        GameState.pathScores[side][1], true, true);
            else
                moveToPoint(RaceCamera.cameraX, RaceCamera.cameraY, true, true);
        }
        return false;
    }

    /**
     * Only the unit that last called tryLockTarget follows the anchor. It keeps moving while the
     * anchor is at least 1024 away and either lies ahead of the camera's velocity (dot product of
     * 0 or more) or a lock holder is still set. Otherwise the anchor is given up.
     */
    private final boolean chaseLockedTarget() {
        if (lastTarget == this) {
            if (Engine.distance(((anchorPoint[0]) - posX),
                    (anchorPoint[1]) - posY) >= 1024) {
                int dx = (anchorPoint[0]) - (RaceCamera.cameraX);
                int dy = (anchorPoint[1]) - (RaceCamera.cameraY);
                if (dx * RaceCamera.velX + dy * RaceCamera.velY >= 0
                        || lastActor != null) {
                    moveToPoint(anchorPoint[0], anchorPoint[1], true, false);
                    animFrame = 125;
                    flagMask = 1;
                    return true;
                }
            }
            lastTarget = null;
        }
        return false;
    }

    private final boolean tryTargetUnit(Unit other, boolean clearPathFirst,
                                        int margin) {
        int i;
        if (!isVisible())
            return false;
        if (other != null) {
            if (planShot(other.posX, other.posY, 202, 528, 224, true) == 0) {
                if (clearPathFirst && !hasClearPath(1024))
                    return false;
                if (!tryManeuver(29))
                    return false;
                return true;
            }
        } else {
            Unit unit;
            // Checks at most 11 candidates. The loop stops at the first dead one, so any
            // candidates listed after it are never tried.
            byte[] candidates = GameState.candidateTable[side];
            for (i = 0; i < 11; i++) {
                unit = GameState.units[candidates[i]];
                if (unit.dead)
                    break;
                if ((unit.aimX2) <= 13440 && (unit.aimX2) >= -13440
                        && unit != this
                        && planShot(unit.posX, unit.posY, 202, 528, 224, true)
                        == 0
                        && (!clearPathFirst || hasClearPath(1024)))
                    return tryManeuver(29);
            }
        }
        // With clearPathFirst set, a failed search returns false instead of falling back to
        // moveAtSpeed.
        if (clearPathFirst)
            return false;
        return moveAtSpeed(528, 224, 29);
    }

    private final boolean tryIntercept(int maneuverChance) {
        if (!isVisible())
            return false;
        int goalX = 13440;
        if (side == 1)
            goalX = -13440;
        int offsetY = 0;
        // On difficulty 0 the lateral offset is rolled once and kept until a successful maneuver
        // resets it. The offset is plus or minus 0x345 around Y 0.
        if (GameState.difficultyIndex == 0 && aiState2[4] == 0)
            aiState2[4] = Engine.random(0, 3) - 1;
        if (aiState2[4] > 0)
            offsetY += 0x345;
        else if (aiState2[4] < 0)
            offsetY -= 0x345;
        int speedLimit = 0;
        // These are 8.8 fixed-point ramps. aiState2[3] of 0 gives speed 400 and lift 28. At 152
        // the speed is 478, and from 153 up it is 480. Lift reaches 56 at 153 and jumps to 66 just
        // above.
        if (aiState2[3] < 153)
            speedLimit = 400 + (((aiState2[3]) * 133) >> 8);
        else
            speedLimit = 480;
        shotDx = goalX - posX;
        shotDy = offsetY - posY;
        // A zero distance would divide by zero in the scale below.
        if ((targetDist = Engine.distance(shotDx, shotDy)) == 0)
            return false;
        // Refuses when the goal lies well behind the current heading and range is above animFrame.
        if (((shotDx) * Engine.cos(heading)
                + (shotDy) * Engine.sin(heading)) < -targetDist * SPEED_SCALE
                && range > animFrame)
            return false;
        int lift = 0;
        if (aiState2[3] <= 153)
            lift = 28 + ((aiState2[3] * 47) >> 8);
        else
            lift = 66 + (((aiState2[3] - 153) * 69) >> 8);
        if (RaceCamera.cameraZ > 405)
            lift -= 28;
        // Scales the ground vector to speedLimit, adds a vertical part of lift*speedLimit/256,
        // then rescales the whole 3D vector back to length speedLimit.
        int scale = (speedLimit << 8) / targetDist;
        shotDx = (shotDx * scale) >> 8;
        shotDy = (shotDy * scale) >> 8;
        shotLead = (lift * speedLimit) >> 8;
        int length;
        if ((length = Engine.length3d(shotDx, shotDy, shotLead)) == 0)
            return false;
        scale = (speedLimit << 8) / length;
        shotDx = (shotDx * scale) >> 8;
        shotDy = (shotDy * scale) >> 8;
        shotLead = (shotLead * scale) >> 8;
        planarSpeed = speedLimit;
        if (tryManeuver(maneuverChance)) {
            aiState2[4] = 0;
            aiState2[5] = 0;
            return true;
        }
        return false;
    }

    /**
     * When minChance is negative, both the rollChance gate and the hasClearPath check are skipped.
     */
    private final boolean tryBombardment(boolean cautious, int minChance,
                                         int maneuverChance) {
        int height;
        if (minChance >= 0 && !rollChance(0))
            return false;
        if (!isVisible())
            return false;
        int goalX = 0;
        if (side == 0)
            goalX = 13440;
        else
            goalX = -13440;
        // Side 0 continues only while posX is below 13440, and side 1 only while posX is at least
        // -13440.
        if (((goalX) > (posX)) ^ (side == 0))
            return false;
        int y0 = 0;
        if (cautious) {
            if (Engine.random(0, 2) == 0)
                y0 = 546 + Engine.random(0, 546);
            else
                y0 = -546 - Engine.random(0, 546);
        } else
            y0 = Engine.random(0, 2186) - 1093;
        shotDx = (goalX) - posX;
        shotDy = (y0) - posY;
        // Targets farther than 1408 get a higher arc.
        if ((targetDist = Engine.distance(shotDx, shotDy)) > 1408)
            height = 36 + (156 + Engine.random(0, 468));
        else
            height = 36 + (Engine.random(0, 156));
        shotLead = (height) - RaceCamera.cameraZ;
        int distTerm = (targetDist * 10) >> 8;
        int heightTerm = (shotLead * 10) >> 7;
        int discriminant;
        // A negative discriminant means no arc reaches the target with this launch, so the shot is
        // dropped.
        if ((discriminant = 900 * (900 - heightTerm) - distTerm * distTerm) < 0)
            return false;
        int planarSq = ((900 - (heightTerm >> 1) + Engine.sqrt(discriminant)) << 7);
        int planar = Engine.sqrt(planarSq);
        shotDx = (shotDx * planar) / targetDist;
        shotDy = (shotDy * planar) / targetDist;
        // 230400 is 480 squared, so the ground and vertical parts together make a launch of speed
        // 480, matching planarSpeed.
        shotLead = Engine.sqrt(230400 - planarSq);
        planarSpeed = 480;
        if (minChance >= 0) {
            if (!hasClearPath(minChance))
                return false;
        }
        if (tryManeuver(maneuverChance))
            return true;
        return false;
    }

    private final boolean tryAmbush(int chance) {
        if (!isVisible())
            return false;
        Unit unit = this;
        // unit is this unit. The ambush needs both frames 37 and 38 and a sampled track point no
        // higher than 72.
        if (abilities2.hasFrame(37)
                && unit.abilities2.hasFrame(38)) {
            RaceCamera.sampleTrack(4);
            if (RaceCamera.targetZ <= 72) {
                // Compares against where the unit will be two velocity steps ahead (velocity
                // shifted left by 1).
                if (Engine.distance((((RaceCamera.targetX) - unit.posX)
                                - ((unit.velX) << 1)),
                        (RaceCamera.targetY - unit.posY)
                                - ((unit.velY) << 1)) < 240) {
                    unit.setTask(38, 21, chance);
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    private final boolean tryAimedFire() {
        if (!isVisible() || (abilities & 4) == 0)
            return false;
        int pushX = 0;
        int pushY = 0;
        int goalX = 0;
        if (side == 0)
            goalX = 13440;
        else
            goalX = -13440;
        int goalDist;
        if ((goalDist = Engine.distance(goalX - RaceCamera.cameraX,
                RaceCamera.cameraY)) != 0) {
            // Gives a pull of about 128 toward the goal at Y 0. A goal 4096 away gives scale 8, so
            // a dx of 4096 becomes 128.
            int scale = 32768 / goalDist;
            pushX = 0 + ((((goalX) - RaceCamera.cameraX) * scale) >> 8);
            pushY = 0 - ((RaceCamera.cameraY * scale) >> 8);
        }
        int idx;
        int end;
        int dy;
        int weight;
        int dx;
        // push away from every unit of the opposing range
        for (idx = 11 - direction, end = idx + 11; idx != end; idx++) {
            Unit unit;
            dx = ((unit = GameState.units[idx]).posX) - posX;
            dy = ((unit.posY) - posY);
            int distSq;
            // The repulsion magnitude is about 131072/distance. A unit 1024 away pushes with about
            // 128 and one 512 away with about 256. A unit at the same spot (distSq 0) is skipped.
            if ((distSq = (dx * dx + dy * dy) >> 8) != 0) {
                weight = 131072 / distSq;
                pushX -= (dx * weight) >> 8;
                pushY -= (dy * weight) >> 8;
            }
        }
        // Near the X edges at plus or minus 12416, and the Y edges at plus or minus 7680, the push
        // is never allowed to point further outward.
        if (RaceCamera.cameraX <= -12416)
            pushX = Engine.max(pushX, 0);
        else if (RaceCamera.cameraX >= 12416)
            pushX = Engine.min(pushX, 0);
        if (RaceCamera.cameraY <= -7680)
            pushY = Engine.max(pushY, 0);
        else if (RaceCamera.cameraY >= 7680)
            pushY = Engine.min(pushY, 0);
        int length;
        // Pushes shorter than 38 are too weak to act on.
        if ((length = Engine.distance(pushX, pushY)) < 38)
            return false;
        // A push against the current heading gets speed 64. Otherwise it gets 128 below speed 109
        // and 176 at or above it.
        int kickSpeed = ((((pushX) * Engine.cos(heading) + (pushY) * Engine.sin(heading)) < 0)
                ? 64 : ((speed < 109) ? 128 : 176));
        int scale = ((kickSpeed << 8) / length);
        aimX = (pushX * scale) >> 8;
        aimY = (pushY * scale) >> 8;
        aimZ = 0;
        tryBlockAttackers(17);
        RaceCamera.followActor(this, false);
        return true;
    }

    /**
     * Once the guard passes this always returns true. A flank task 25 or 26 is set when the active
     * piece is 200 to 480 ahead and facing nearly the same way, and task 24 is set otherwise.
     */
    private final boolean tryFlankTarget(int chance) {
        int dist;
        if (GameState.activePiece != null
                && GameState.activePiece.side != side
                && GameState.pathScores[side][5] != 1
                && (abilities & 4) == 0 && (flags & 1) == 0
                && (abilities & 1) != 0) {
            // When the heading's pull toward home is larger than 32*range, the unit turns to face
            // home and its velocity is rebuilt at its current speed.
            if (Engine.cos(heading) * (homeX) +
                    Engine.sin(heading) * (homeY) > 32 * (range)) {
                heading = Engine.atan2(homeX, homeY);
                velX = Engine.cos(heading) * (speed) >> 8;
                velY = Engine.sin(heading) * (speed) >> 8;
            }
            if (range > 240 && range < 540) {
                int dx = (GameState.activePiece).posX - (posX);
                int dy = (GameState.activePiece).posY - (posY);
                if ((dist = Engine.distance(dx, dy)) > 200 &&
                        dist < 480) {
                    int cosH = Engine.cos(heading);
                    int sinH = Engine.sin(heading);
                    if ((cosH * dx + sinH * dy) > 0
                            && ((cosH * Engine.cos((GameState.activePiece).heading) +
                            sinH * Engine.sin((GameState.activePiece).heading))
                            >> 8) > Engine.cos(32)) {
                        // The sign of the cross product of heading and offset decides which side
                        // to flank.
                        if (Engine.cos(heading) * dy <
                                Engine.sin(heading) * dx)
                            setTask(38, 26, chance);
                        else
                            setTask(38, 25, chance);
                        return true;
                    }
                }
            }
            setTask(38, 24, chance);
            return true;
        }
        return false;
    }

    /**
     * Visits every unit except this one, skipping units with flag bit 1 and units already on task
     * 38 with parameter 14 or 10. Only units within 160 of (tx, ty) are affected.
     */
    private final boolean tryEngageNearby(int tx, int ty) {
        if (16 == GameScreen.gameType)
            return false;
        boolean flag = false;
        int ballDist = Engine.distance(tx - RaceCamera.cameraX,
                ty - RaceCamera.cameraY);
        for (int idx = GameState.units.length; idx > 0;) {
            Unit unit;
            if ((unit = GameState.units[--idx]) == this
                    || (unit.flags & 1) != 0)
                continue;
            if (unit.state == 38
                    && (unit.actionParam == 14
                    || unit.actionParam == 10))
                continue;
            int dist = Engine.distance(tx -
                    (unit.posX),
                    ty - (unit.posY));
            if (dist >= 160)
                continue;
            int facing = (Engine.cos(heading) * Engine.cos(unit.heading)
                    + Engine.sin(heading) * Engine.sin(unit.heading)) >> 8;
            // facing is the cosine between the two headings, so larger means more aligned. Attack
            // type 2 is used for the most aligned, then 1, then 0 for the least aligned.
            // startAttack runs once for each matching opponent.
            if (unit.side != side
                    && (GameState.activePiece != this || facing > Engine.cos(16))) {
                flag = true;
                if (facing <= Engine.cos(21)
                        && (GameState.activePiece == this || ballDist <= 240)) {
                    if (facing > Engine.cos(42))
                        GameState.startAttack(this, tx, ty, 1);
                    else
                        GameState.startAttack(this, tx, ty, 0);
                } else {
                    GameState.startAttack(this, tx, ty, 2);
                }
                unit.setTask(38, 14, 18);
                continue;
            }
            // Units on the same side, and opponents that fail the test above, get task 10.
            unit.setTask(38, 10, 18);
        }
        return flag;
    }

    private final boolean tryBlockAttackers(int chance) {
        boolean flag = false;
        int idx;
        int end;
        // Covers 11 consecutive unit slots starting at 11 - direction.
        for (idx = 11 - direction,
                     end = idx + 11; idx != end; idx++) {
            Unit unit;
            if ((unit = GameState.units[idx]).dead)
                continue;
            boolean marked = false;
            Unit attacker = unit;
            Unit self = this;
            if (attacker == null)
                continue;
            if (attacker.side != self.side
                    && (attacker.abilities & 4) != 0) {
                if (attacker.dead)
                    continue;
                if ((attacker.flags & 1) != 0)
                    continue;
                if (attacker.state == 38
                        && (attacker.actionParam == 10
                        || attacker.actionParam == 14
                        || attacker.actionParam == 24
                        || attacker.actionParam == 25
                        || attacker.actionParam == 26))
                    continue;
                // Marks an opponent within 480 when this unit's ammo[3]/4 is at least the
                // attacker's.
                if (Engine.distance(((attacker.posX) - self.posX),
                        (attacker.posY) - self.posY) <= 480 &&
                        (self.ammo[3] >> 2) >= (attacker.ammo[3] >> 2)) {
                    attacker.setTask(38, 10, 17);
                    marked = true;
                }
            }
            if (marked)
                flag = true;
        }
        return flag;
    }

    private final boolean tryDefendBase(int chance) {
        if (GameState.activePiece != null
                && GameState.activePiece.side != side
                && (GameState.activePiece.abilities & 2) != 0
                && RaceCamera.cameraZ <= 72 &&
                (abilities & 1) != 0) {
            if (range < 420 && Engine.cos(heading) * (homeX) +
                    Engine.sin(heading) * (homeY) >
                    Engine.cos(42) * (range)) {
                heading = Engine.atan2(homeX, homeY);
                velX = Engine.cos(heading) * (speed) >> 8;
                velY = Engine.sin(heading) * (speed) >> 8;
                setTask(38, 23, chance);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Each sampleTrack call replaces RaceCamera.target*, so each height band must be tested right
     * after its own sample. The bands are 140 to 405, at most 140, above 405 up to 546, and above
     * 546 up to 687. Each also needs a horizontal distance under 240.
     */
    private final boolean tryDodgeFlak() {
        if (GameState.playerCar != null
                && GameState.playerCar.side == side)
            return false;
        RaceCamera.sampleTrack(2);
        if (RaceCamera.targetZ <= 405 &&
                RaceCamera.targetZ >= 140) {
            if (Engine.distance(posX - RaceCamera.targetX,
                    posY - RaceCamera.targetY) < 240) {
                setTask(38, 29, 35);
                return true;
            }
        }
        RaceCamera.sampleTrack(4);
        if (RaceCamera.targetZ <= 140) {
            if (Engine.distance(posX - RaceCamera.targetX,
                    posY - RaceCamera.targetY) < 240) {
                setTask(38, 28, 35);
                return true;
            }
        }
        RaceCamera.sampleTrack(2);
        if (RaceCamera.targetZ > 405 &&
                RaceCamera.targetZ <= 546) {
            if (Engine.distance(posX - RaceCamera.targetX,
                    posY - RaceCamera.targetY) < 240) {
                setTask(38, 31, 35);
                return true;
            }
        }
        RaceCamera.sampleTrack(6);
        if (RaceCamera.targetZ > 546 &&
                RaceCamera.targetZ <= 687) {
            if (Engine.distance(posX - RaceCamera.targetX,
                    posY - RaceCamera.targetY) < 240) {
                setTask(38, 32, 35);
                return true;
            }
        }
        return false;
    }

    private final boolean decideAction() {
        // Side 0 acts only while cameraX is negative, and side 1 only while it is 0 or more.
        if (((RaceCamera.cameraX < 0) ^ (side == 0)))
            return false;
        if (posY < 3753 && posY > -3753 && (posX > 10624 || posX < -10624) &&
                (GameState.playerCar == null || GameState.playerCar.side != side)) {
            if (tryDodgeFlak())
                return true;
            // A plan found here is kept in aimAngle, aimRatio, canAttack and blocked, with
            // canUseItem set. It fires on a later call once frameTick reaches nextFireTick plus
            // (15 - ammo[5])/4, for example 3 ticks when ammo[5] is 3.
            if (!canUseItem && (RaceCamera.searchClearance(32) & 0xc) != 0 &&
                    (side != 0 || Engine.cos(heading) > 0) &&
                    (side != 1 || Engine.cos(heading) < 0)) {
                int dirX;
                int dirY;
                if ((side == 0 && posX < -12032 && posX > -13440 ||
                        side == 1 && posX > 12032 && posX < 13440) &&
                        posY < 2345 && posY > -2345) {
                    dirX = Engine.cos(64);
                    dirY = Engine.sin(64);
                } else {
                    dirX = Engine.cos(heading + 64);
                    dirY = Engine.sin(heading + 64);
                }
                int[] crossPoint = new int[3];
                int gate = -1;
                RaceCamera.sampleTrack(0);
                int worldX1 = RaceCamera.targetX;
                int worldY1 = RaceCamera.targetY;
                int worldZ1 = RaceCamera.targetZ;
                // find the first track segment crossed by the unit's line of sight
                for (int i = 0; i < 15; i++) {
                    RaceCamera.sampleTrack(i + 1);
                    int worldX2 = RaceCamera.targetX;
                    int worldY2 = RaceCamera.targetY;
                    int worldZ2 = RaceCamera.targetZ;
                    if (Engine.segmentCrosses(worldX1, worldY1, worldX2, worldY2, posX, posY, dirX, dirY)) {
                        crossPoint[0] = (worldX1 + worldX2) >> 1;
                        crossPoint[1] = (worldY1 + worldY2) >> 1;
                        crossPoint[2] = (worldZ1 + worldZ2) >> 1;
                        gate = i;
                        break;
                    }
                    worldX1 = worldX2;
                    worldY1 = worldY2;
                    worldZ1 = worldZ2;
                }

                if (gate != -1) {
                    int dx = crossPoint[0] - posX;
                    int dy = crossPoint[1] - posY;
                    int dist = Engine.distance(dx, dy);
                    int reachX = posX;
                    int reachY = posY;
                    if (dist != 0) {
                        // Moves the reach estimate pieceDeltas[side][13]*gate along the direction.
                        // The crossing must be at least that far away and at least 240 away.
                        int step = GameState.pieceDeltas[side][13] << 8;
                        step = (step * gate) / dist;
                        reachX += (dx * step) >> 8;
                        reachY += (dy * step) >> 8;
                    }
                    if (crossPoint[0] <= 13440 && crossPoint[0] >= -13440 &&
                            dist >= 240 &&
                            dist >= Engine.distance(posX - reachX, posY - reachY)) {
                        int angle = Engine.atan2(dx, dy);
                        boolean mirrored = (Engine.sin(angle - heading) < 0);
                        mirrored ^= (side == 0);
                        int dirCos = Engine.cos(angle);
                        int dirSin = Engine.sin(angle);
                        int absCos = dirCos < 0 ? -dirCos : dirCos;
                        // Sorts the direction into one of three bands by comparing the sine with
                        // half the cosine. The following line maps 1 to 3 onto 0 to 2, which
                        // selects a row of saveData.
                        int sector = dirSin < 0 ? (dirSin > -(absCos >> 1) ? 2 : 1)
                                : (dirSin < absCos >> 1 ? 2 : 3);
                        sector = sector == 0 ? 0 : sector >= 4 ? sector - 2 : sector - 1;
                        int stepX = posX;
                        int stepY = posY;
                        int bestDiff = 0x7fffff;
                        int bestStep = -1;
                        int launchDist = -1;
                        int crossDist = -1;
                        boolean lob = false;
                        // Straight plans use saveData entries 60+16*sector up to +9. Lob plans
                        // below use 20*sector+4 to +9 and must end below the crossing height. Both
                        // keep the launch point past the crossing and closest to it in height.
                        for (int step = 0; step < 10; step++) {
                            int entry = step + 60 + (sector << 4);
                            stepX += (GameState.saveData[entry] * dirCos) >> 8;
                            stepY += (GameState.saveData[entry] * dirSin) >> 8;
                            int[] launch = computeLaunchPoint(step >> 1, stepX, stepY, mirrored, false);
                            if (Engine.distance(posX - launch[0], posY - launch[1]) > Engine.distance(posX - crossPoint[0], posY - crossPoint[1]) &&
                                    Engine.abs(launch[2] - crossPoint[2]) < bestDiff) {
                                bestDiff = Engine.abs(launch[2] - crossPoint[2]);
                                bestStep = step;
                                launchDist = Engine.distance(launch[0] - posX, launch[1] - posY);
                                crossDist = Engine.distance(crossPoint[0] - posX, crossPoint[1] - posY);
                                lob = false;
                            }
                        }

                        int lobX = posX;
                        int lobY = posY;
                        for (int step = 4; step < 10; step++) {
                            int entry = step + 0 + sector * 20;
                            lobX += (GameState.saveData[entry] * dirCos) >> 8;
                            lobY += (GameState.saveData[entry] * dirSin) >> 8;
                            int[] launch = computeLaunchPoint(step >> 1, lobX, lobY, mirrored, true);
                            if (Engine.distance(posX - launch[0], posY - launch[1]) > Engine.distance(posX - crossPoint[0], posY - crossPoint[1]) &&
                                    crossPoint[2] > launch[2] &&
                                    Engine.abs(launch[2] - crossPoint[2]) < bestDiff) {
                                bestDiff = Engine.abs(launch[2] - crossPoint[2]);
                                bestStep = step;
                                launchDist = Engine.distance(launch[0] - posX, launch[1] - posY);
                                crossDist = Engine.distance(crossPoint[0] - posX, crossPoint[1] - posY);
                                lob = true;
                            }
                        }

                        // bestStep stays -1 when nothing matched, so no plan is stored in that
                        // case.
                        if (gate < bestStep) {
                            aimAngle = angle;
                            if (launchDist != -1)
                                aimRatio = (crossDist << 8) / launchDist;
                            canAttack = lob;
                            blocked = mirrored;
                            canUseItem = true;
                        }
                    }
                }
            }
            if (canUseItem && GameScreen.frameTick >=
                    nextFireTick + (1 * (15 - ammo[5]) >> 2)) {
                if (canAttack) {
                    if (blocked)
                        setTask(38, 34, 38);
                    else
                        setTask(38, 33, 38);
                } else if (blocked)
                    setTask(38, 35, 38);
                else
                    setTask(38, 36, 38);
                canUseItem = false;
                return true;
            }
            Unit playerCar;
            boolean flag = false;
            if ((playerCar = GameState.playerCar) != null &&
                    playerCar.side != side && (playerCar.abilities & 2) != 0 &&
                    RaceCamera.cameraZ <= 140 &&
                    RaceCamera.cameraY <= 5161 && RaceCamera.cameraY >= -5161 &&
                    (RaceCamera.cameraX <= -9216 || RaceCamera.cameraX >= 9216)) {
                Unit self = this;
                if (self.posY <= 3753 && self.posY >= -3753 &&
                        (self.side != 0 || self.posX <= -10624) &&
                        (self.side != 1 || self.posX >= 10624)) {
                    // Predicts the player car at velocity steps 0 to 6 and takes the nearest of
                    // those points. The 6-step point must lie ahead of this unit.
                    int aheadX = RaceCamera.cameraX + 6 * (playerCar.velX) -
                            self.posX;
                    int aheadY = RaceCamera.cameraY + 6 * (playerCar.velY) -
                            self.posY;
                    if (aheadX * Engine.cos(self.heading) +
                            aheadY * Engine.sin(self.heading) >= 0) {
                        int nearest = 0x7fffff;
                        for (int step = 0; step <= 6; step++) {
                            int px;
                            int py;
                            if (step == 6) {
                                px = aheadX;
                                py = aheadY;
                            } else {
                                px = RaceCamera.cameraX +
                                        step * (playerCar.velX) -
                                        self.posX;
                                py = RaceCamera.cameraY +
                                        step * (playerCar.velY) -
                                        self.posY;
                            }
                            int dist;
                            if ((dist = Engine.distance(px, py)) < nearest)
                                nearest = dist;
                        }

                        if (nearest <= 558) {
                            self.setTask(38, 13, 38);
                            flag = true;
                        }
                    }
                }
            }
            if (flag)
                return true;
        }
        // Any nonzero GameState.flags skips all fallback behaviour.
        if (GameState.flags != 0)
            return false;
        if (navigateTo(1100, 400, 2, 32))
            return true;
        if (GameState.bestPieces[1 - side] != null &&
                GameState.bestPieces[side] != null &&
                GameState.activePiece != null &&
                GameState.activePiece.side == side &&
                (GameState.pathScores[1 - side][3] -
                        GameState.pathScores[side][3]) < 15 &&
                orbit(32, true))
            return true;
        if (((side == 0 && posX > -10624) || (side == 1 && posX < 10624) ||
                posY > 4649 || posY < -4649) && orbit(32, false))
            return true;
        return tryAimedFire();
    }

    private final boolean rollChance(int d) {
        // A higher ammo[d] makes the range smaller, so the roll passes more often. For example,
        // ammo 0 gives range 4 and ammo 12 gives range 1.
        int range = 4 - ((ammo[d]) >> 2);
        if (Engine.random(0, range) == 0)
            return true;
        return false;
    }

    private final void accelerate(int dt) {
        // delay takes dt and then an extra |dt|*counter/256 on top. If the result is negative it
        // is reset to 0. It is also capped at 65536.
        dt *= GameState.scaleFactor;
        delay += dt;
        if ((delay += Engine.abs(dt) *
                GameState.playerCounters[side][accelClass] >> 8) < 0) {
            delay = 0;
            return;
        }
        if (delay > 65536)
            delay = 65536;
    }

    public int side, direction, bitPos, armorLevel;
    public final int index;
    public byte[] ammo = new byte[6];
    public int appearance, group;
    public static int sharedCounter;
    public int flags, posX, posY, aimX2, velX, velY, speed, heading;
    private int homeX, homeY;
    public int range;
    public boolean dead;
    private static final byte[][] mapData = new byte[2][];
    public static final int[][] sideStats = new int[2][4];
    public int abilities;
    public static final int[] aiState2 = new int[6];
    public int aimX, aimY, aimZ;
    public byte accelClass;
    public int delay;
    public boolean canMove;
    private static short[] frameOffsets;
}
