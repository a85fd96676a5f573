public final class Unit {
    private static int ANGLE_UNIT = Engine.sqrt(5120);
    private static int bitMask = Engine.sqrt(3355443);
    private static final int ANGLE_BASE = Engine.cos(80);
    private static final int SPEED_SCALE = Engine.cos(32);
    /**
     * Operator precedence makes this ((SPEED_SCALE - ANGLE_BASE) << 8) / 160. 160 is the 240 to
     * 400 speed span in isWithinRange, so rangeSlope is the 8.8 fixed-point rise of the limit per
     * unit of speed.
     */
    private static final int rangeSlope = (SPEED_SCALE - ANGLE_BASE << 8) / 160;
    public int side;
    public int direction;
    public int bitPos;
    public int armorLevel;
    public byte[] ammo = new byte[6];
    public int group;
    public byte kind;
    public byte moveDir;
    public Unit lead;
    public static int leftKeyMask;
    public static int rightKeyMask;
    public int flags;
    public int posX;
    public int posY;
    public int aimX2;
    public int aimY2;
    public int velX;
    public int velY;
    public int speed;
    public int heading;
    private static int idleCounter;
    private int homeX; // Offset x to the camera target
    private int homeY; // Offset y to the camera target
    public int range;  // Distance to the camera target
    public Unit leader;
    public byte statusByte;
    public boolean dead;
    private static final byte[][] mapData = new byte[2][];
    public static int flatShotRange;
    public static int lowShotRange;
    public static int lobSpeedBias;
    public static int elapsedTime;
    public int abilities;
    /**
     * Shared control menu: [0] frame tick of the last change, [1] selected action as a single bit,
     * [2] press count, [3] charge clamped to 0..256, [4] and [5] offsets from updateCounters.
     */
    public static final int[] aiState2 = new int[6];
    /**
     * Per-frame cache for isVisible. It holds the result for one unit only, so calls for different
     * units in the same frame each recompute.
     */
    private static int lastTick;
    private static Unit lastUnit;
    private static boolean cachedVisible;
    /**
     * Scratch results of the last planShot, shared by all units. hasClearPath and isWithinRange
     * read them, so no planShot for another unit may run in between.
     */
    private static int shotDx;
    private static int shotDy;
    private static int shotLead;
    private static int planarSpeed;
    private static int targetDist;
    private static int cosAim;
    public int aimX;
    public int aimY;
    public int aimZ;
    public boolean canMove;
    public AnimatedSprite abilities2;
    private int animState = 2;
    public int state = -1;
    public static Unit activeUnit;
    private int animFrame;
    private int targetX;
    private int targetY;
    // Whether targetX/targetY are absolute positions rather than offsets
    private boolean engaged;
    private int dist2;

    /**
     * Returns a level in the low bits (1, 2, 4, 8 or 16) plus exactly one situation bit: 0x100,
     * 0x20, 0x40 or 0x80.
     */
    private final int computeThreatFlags() {
        // Mirrors x for side 1 so the same thresholds serve both sides.
        int dirX = side == 0 ? posX : -posX;

        int level;

        if (dirX < -6720)
            level = 1;
        else if (dirX > 6400 &&
                (posY < -5161 ||
                        posY > 5161))
            level = 4;
        else if (dirX > 8320)
            level = 16;
        else if (dirX > 4480)
            level = 8;
        else
            level = 2;

        int ei = 1 - side;
        Unit enemy = GameState.bestPieces[ei];
        // The score gap times 125 must be at most 1792, which allows a gap of at most 14 (14 * 125
        // = 1750, 15 * 125 = 1875).
        boolean hasVisibleEnemy = enemy != null
                && enemy.state != 18
                && (GameState.pathScores[ei][3] - GameState.pathScores[side][3]) * 125 <= 1792;

        if (level == 1 && (hasVisibleEnemy || RaceCamera.cameraZ >= 405))
            return level | (1 << 8);

        if (!hasVisibleEnemy)
            return level | (1 << 5);

        // Facing toward enemy?
        int dx = enemy.posX - posX;
        int dy = enemy.posY - posY;
        // A zero dot product, with the enemy perpendicular to the heading, falls through to 0x80.
        int dot = Engine.cos(heading) * dx + Engine.sin(heading) * dy;
        if (dot > 0)
            return level | (1 << 6);
        return level | (1 << 7);
    }

    // Looks up the launch offset for the given phase in the shot table
    private final int[] computeLaunchPoint(int phase, int baseX, int baseY, boolean wine, boolean cut) {
        int[] result = new int[3];
        int pad = 0;

        // animState maps to a table level: 0 stays 0, 1 to 3 become 0 to 2, and 4 and up drop by
        // 2, so 3 and 4 both read level 2.
        int level;
        if (animState == 0)
            level = animState;
        else if (animState < 4)
            level = animState - 1;
        else
            level = animState - 2;

        int index;
        // Entries are 6 bytes per phase. Tables with cut use 60 bytes per level (ten phases), the
        // others 48 (eight phases).
        if (wine && cut)
            index = 288 +
                    level * 60 +
                    phase * 6;
        else if (!wine && cut)
            index = 108 +
                    level * 60 +
                    phase * 6;
        else if (wine && !cut)
            index = 612 +
                    level * 48 +
                    phase * 6;
        else
            index = 468 +
                    level * 48 +
                    phase * 6;

        // Only bytes 3 to 5 of the entry are read, as signed bytes.
        int entry = index + 3;
        int tableValue = GameState.saveData[entry];
        byte lat = GameState.saveData[entry + 1];
        byte alt = GameState.saveData[entry + 2];
        // Side 1 mirrors the x offset.
        if (side == 1)
            tableValue = -tableValue;

        result[2] = (alt << 16) / 4197;

        // result[1] is computed before result[0] because result[0] scales with it.
        result[1] = baseY + (lat * -37744 << 8) / (lat * 208 + 77482682 >> 8);

        result[0] = baseX + tableValue * (result[1] * 208 + 9662464) / 520018;

        return result;
    }

    /**
     * This rule applies only while the round runs, and only to the active player's side while path
     * score slot 5 is zero.
     */
    private final boolean shouldRetreat() {
        if (!GameState.finished && (GameScreen.keyState[0] & 0x20000) != 0 &&
                side == GameScreen.activePlayer &&
                GameState.pathScores[side][5] == 0)
            return true;

        // Reference point on the x axis, at 13440 for side 1 and -13440 for side 0. If the target
        // is nearer to it than this unit, the unit retreats, unless the side's best piece is
        // another unit with proximity bit 4.
        int offset = side == 1 ?
                13440 :
                -13440;
        if (Engine.hypot(RaceCamera.cameraX - offset,
                RaceCamera.cameraY) < Engine.hypot(posX - offset, posY) &&
                (GameState.bestPieces[side] == null ||
                        GameState.bestPieces[side] == this ||
                        (GameState.bestPieces[side].abilities & 4) == 0)
        )
            return true;

        if (GameState.bestPieces[side] == this) {
            int ahead = side == 0 ?
                    GameState.bestPieces[side].posX - -13440 :
                    GameState.bestPieces[side].posX - 13440;
            int ly = GameState.bestPieces[side].posY;
            int dist = Engine.hypot(ahead, ly);

            // Staying needs an enemy best piece and a score not behind it, with ties at 40 settled
            // by slot 4. It also needs one of: the offset from the reference point passing the
            // cos(32) test for this side, a non-negative dot of that offset with the enemy
            // heading, or, in game types with bits 0x14, a distance of at least 1536 plus a
            // settings-based margin.
            if (GameState.bestPieces[1 - side] != null &&
                    GameState.pathScores[side][3] >= GameState.pathScores[1 - side][3] &&
                    (GameState.pathScores[side][3] != 40 ||
                            GameState.pathScores[side][4] >= GameState.pathScores[1 - side][4]) &&
                    (((ahead << 8) >= -dist * Engine.cos(32) || side != 1) &&
                            ((ahead << 8) <= dist * Engine.cos(32) || side != 0) ||
                            ahead * Engine.cos(GameState.bestPieces[1 - side].heading) +
                                    ly * Engine.sin(GameState.bestPieces[1 - side].heading) >= 0 ||
                            (GameScreen.gameType & 0x14) != 0 && dist >= 1536 + GameScreen.settings[22] * 6144 / 11)
            )
                return false;
            return true;
        }
        if (GameState.bestPieces[1 - side] != null) {
            int ahead = side == 0 ?
                    -(GameState.bestPieces[1 - side].posX - -13440) :
                    GameState.bestPieces[1 - side].posX - 13440;
            int dist = Engine.hypot(ahead, GameState.bestPieces[1 - side].posY);

            // A unit that is not the best piece retreats only if the target lies beyond 7808
            // toward its own end, within 256 of the other side's levelCounts, and the enemy best
            // piece is nearer to it than its own.
            if (GameState.bestPieces[side] != this &&
                    GameState.bestPieces[side] != null &&
                    ((side == 0 && RaceCamera.cameraX < -7808) ||
                            (side == 1 && RaceCamera.cameraX > 7808)) &&
                    (GameState.bestPieces[1 - side].abilities & 2) != 0 &&
                    ((ahead << 8) < -dist * Engine.cos(32) &&
                            side == 1 ||
                            (ahead << 8) > dist * Engine.cos(32) &&
                                    side == 0) &&
                    RaceCamera.cameraX < GameState.levelCounts[1 - side] + 256 &&
                    RaceCamera.cameraX > GameState.levelCounts[1 - side] - 256 &&
                    Engine.hypot(GameState.bestPieces[1 - side].posX - posX,
                            GameState.bestPieces[1 - side].posY - posY) <
                            Engine.hypot(GameState.bestPieces[side].posX - posX,
                                    GameState.bestPieces[side].posY - posY))
                return true;
            return false;
        }
        return false;
    }

    // Refreshes the offset to the camera target and the proximity bits in abilities
    private final void updateTargeting() {
        homeX = RaceCamera.cameraX - posX;
        homeY = RaceCamera.cameraY - posY;
        range = Engine.hypot(homeX, homeY);

        // abilities is rebuilt on every call. Bit 1 means the target is ahead or within 240. Bit 2
        // means within 960, or 480 when behind. Bit 4 means within 240 (120 behind), with cameraZ
        // at most 202 and no other unit in focus. Bit 4 implies bits 1 and 2.
        abilities = 0;
        aimX2 = posX;
        aimY2 = posY;
        if (animFrame != 0) {
            int dx;
            int dy;
            if (engaged) {
                dx = targetX - posX;
                dy = targetY - posY;
            } else {
                dx = targetX;
                dy = targetY;
            }
            dist2 = Engine.hypot(dx, dy);
            if (dist2 != 0) {
                // step is an 8.8 fraction that moves the aim point animFrame * 6 units toward the
                // target; animFrame 125 gives 750 units. A zero distance leaves the aim on the
                // unit.
                int step = ((animFrame * 6) << 8) / dist2;
                aimX2 += (dx * step) >> 8;
                aimY2 += (dy * step) >> 8;
            }
        }

        int dot;
        if ((dot = homeX * Engine.cos(heading) + homeY * Engine.sin(heading)) >= 0 ||
                range <= 240
        )
            abilities |= 1;
        if (range > 960 || (dot < 0 && range > 480))
            return;

        abilities |= 2;
        if (RaceCamera.cameraZ > 202 || range > 240 ||
                (dot < 0 && range > 120) ||
                (RaceCamera.focus != null && RaceCamera.focus != this)
        )
            return;

        abilities |= 4;
    }

    /**
     * Flag groups 0x6 and 0x38 give 0xF00 and 0xC0 gives 0x500. The first matching group wins.
     */
    public final int getAimMask() {
        if ((flags & 6) != 0)
            return 0xF00;
        if ((flags & 0x38) != 0)
            return 0xF00;
        if ((flags & 0xc0) != 0)
            return 0x500;
        return 0;
    }

    public final int getFireMask() {
        if ((flags & 6) != 0)
            return 0x1100;
        if ((flags & 0x38) != 0)
            return 0x1100;
        if ((flags & 0xc0) != 0)
            return 0x1100;
        return 0;
    }

    // Chooses the run boost of the controlled unit from the pressed keys
    private final void updateAttackState() {
        if (GameState.cursorEntity != this)
            return;

        // With no key from mask 0x1ef0f held, there is no boost while the menu is at 1, the target
        // is outside bit-2 reach, or it is already within bit-4 reach.
        if ((GameScreen.keyState[1] & 0x1ef0f) == 0 &&
                (aiState2[1] == 1 ||
                        (abilities & 2) == 0 ||
                        (abilities & 4) != 0)
        ) {
            animFrame = 0;
            return;
        }
        // A fresh press sets the full value 125 and restarts the hold counter.
        if ((GameScreen.keyState[6] & 0x1ef0f) != 0) {
            idleCounter = 0;
            animFrame = 125;
            GameState.advanceRound(2);
            return;
        }
        // After a press, 125 is kept for up to 16 more calls while keys stay held, then it drops
        // to 93. idleCounter is shared by all units.
        if (animFrame >= 125 &&
                idleCounter < 16
        ) {
            idleCounter++;
            animFrame = 125;
            return;
        }
        animFrame = 93;
    }

    private final void applySteering() {
        if (GameState.cursorEntity != this || aiState2[1] != 1 ||
                (GameScreen.keyState[1] & 0x1ef0f) == 0
        )
            return;

        int dx;
        if ((GameScreen.keyState[1] & leftKeyMask) != 0)
            dx = -256;
        else if ((GameScreen.keyState[1] & rightKeyMask) != 0)
            dx = 256;
        else
            dx = 0;

        int dy;
        // These masks match the ones updateCounters uses for aiState2[4].
        if ((GameScreen.keyState[1] & 0x1c002) != 0)
            dy = -256;
        else if ((GameScreen.keyState[1] & 0x701) != 0)
            dy = 256;
        else
            dy = 0;

        if (0 == dx && 0 == dy)
            return;

        steerBy(dx, dy, false, false);
        if (16 == GameScreen.gameType &&
                1 == GameState.currentStage
        ) {
            // Records each of the eight directions steered in
            int previousCombo = GameState.combo;
            // Each of the eight dx/dy sign pairs sets its own bit from 1 to 128. Zero input has
            // already returned.
            if (0 < dx) {
                if (0 < dy)
                    GameState.combo |= 1;
                else if (dy < 0)
                    GameState.combo |= 2;
                else
                    GameState.combo |= 4;
            } else if (dx < 0) {
                if (0 < dy)
                    GameState.combo |= 8;
                else if (dy < 0)
                    GameState.combo |= 16;
                else
                    GameState.combo |= 32;
            } else {
                if (0 < dy)
                    GameState.combo |= 64;
                else if (dy < 0)
                    GameState.combo |= 128;
            }
            // Counts the set bits from 1 to 128. A newly added bit plays track 0, and five or more
            // distinct directions call checkStageFail.
            int directions = 0;
            int bit = 1;
            while (256 != bit) {
                if (0 != (GameState.combo & bit))
                    directions++;
                bit <<= 1;
            }
            if (previousCombo != GameState.combo)
                AudioMidlet.playTrack(0, false);
            if (5 <= directions)
                GameState.checkStageFail();
        }
    }

    private final void updateBehaviour(int input) {
        if (GameState.cursorEntity != this &&
                state != 5
        )
            return;

        if (GameState.finished) {
            if ((GameScreen.keyState[4] & 0x1010) != 0) {
                if (aiState2[1] == 4 &&
                        (GameScreen.keyState[6] & 0x1010) != 0 &&
                        (input & 0x10) != 0)
                    aiState2[1] = 16;
                else if (aiState2[1] != 256 &&
                        aiState2[1] != 512 &&
                        aiState2[1] != 32 &&
                        aiState2[1] != 64
                ) {
                    aiState2[1] = 2;
                    aiState2[3] = 0;
                    aiState2[2] = 0;
                } else {
                    aiState2[1] = 1;
                    aiState2[3] = 0;
                    aiState2[2] = 0;
                }
                aiState2[0] = GameScreen.frameTick;
            } else if (aiState2[1] == 2) {
                if ((GameScreen.keyState[0] & 0x1010) != 0) {
                    int hasItem = (GameState.items[side] == null ||
                            (input & 0x80) == 0) ? 0 : 1;
                    int threat = (side == 0 &&
                            posX < 4480 &&
                            (posX > -4480 ||
                                    Engine.cos(heading) >= 0) ||
                            side == 1 &&
                                    posX > -4480 &&
                                    (posX < 4480 ||
                                            Engine.cos(heading) <= 0) ||
                            (input & 0x200) == 0) &&
                            (input & 0x40) != 0 ? 1 : 0;
                    // Two presses are counted before choosing, or three when an item or threat
                    // applies, so with need 3 the fourth press selects. If no option applies, the
                    // state stays at 2.
                    int need = 2;
                    if (hasItem != 0 || threat != 0)
                        need++;
                    if (aiState2[2] < need) {
                        aiState2[2]++;
                    } else if (hasItem != 0) {
                        aiState2[1] = 128;
                    } else if (threat != 0) {
                        aiState2[1] = 32;
                    } else if ((input & 0x200) != 0) {
                        aiState2[1] = 256;
                    }
                    aiState2[0] = GameScreen.frameTick;
                } else if ((GameScreen.keyState[9] & 0x1010) != 0 &&
                        (input & 4) != 0
                ) {
                    aiState2[1] = 4;
                    aiState2[0] = GameScreen.frameTick;
                }
            } else if (aiState2[1] == 32) {
                if ((GameScreen.keyState[9] & 0x1010) != 0 || aiState2[3] >= 256) {
                    aiState2[1] = 64;
                    aiState2[0] = GameScreen.frameTick;
                } else if ((GameScreen.keyState[0] & 0x1010) != 0) {
                    // 25 per press reaches the 256 cap on the eleventh press, since ten presses
                    // give 250.
                    aiState2[3] += 25;
                    if (aiState2[3] > 256)
                        aiState2[3] = 256;
                    aiState2[0] = GameScreen.frameTick;
                }
            } else if (aiState2[1] == 256) {
                if ((GameScreen.keyState[9] & 0x1010) == 0 && aiState2[3] < 256) {
                    if ((GameScreen.keyState[0] & 0x1010) != 0) {
                        // 51 per press reaches the cap on the sixth press, since five presses give
                        // 255.
                        aiState2[3] += 51;
                        if (aiState2[3] > 256)
                            aiState2[3] = 256;
                        aiState2[0] = GameScreen.frameTick;
                    }
                } else {
                    aiState2[1] = 512;
                    aiState2[0] = GameScreen.frameTick;
                }
                updateCounters();
            }
            return;
        }

        if ((GameScreen.keyState[4] & 0x1010) != 0) {
            if (aiState2[1] == 4 &&
                    (GameScreen.keyState[6] & 0x1010) != 0 &&
                    (input & 8) != 0) {
                aiState2[1] = 8;
            } else if ((aiState2[1] == 256 ||
                    aiState2[1] == 512) &&
                    (abilities & 2) != 0 &&
                    RaceCamera.cameraZ < 72 &&
                    (input & 0x400) != 0) {
                aiState2[1] = 1024;
            } else if (aiState2[1] == 512 ||
                    aiState2[1] == 256 ||
                    aiState2[1] == 32 ||
                    aiState2[1] == 64) {
                aiState2[1] = 1;
                aiState2[3] = 0;
                aiState2[2] = 0;
            } else {
                aiState2[1] = 2;
                aiState2[3] = 0;
                aiState2[2] = 0;
            }
            aiState2[0] = GameScreen.frameTick;
            return;
        }
        if ((GameScreen.keyState[4] & 0x80) != 0 &&
                (input & 0x200) != 0) {
            aiState2[1] = 256;
            aiState2[3] = 0;
            aiState2[2] = 0;
            aiState2[0] = GameScreen.frameTick;
            return;
        }
        if ((GameScreen.keyState[4] & 0x60000) != 0 &&
                (input & 0x10) != 0) {
            aiState2[1] = 16;
            aiState2[3] = 0;
            aiState2[2] = 0;
            aiState2[0] = GameScreen.frameTick;
            return;
        }
        if (aiState2[1] == 2) {
            if ((GameScreen.keyState[9] & 0x1010) != 0 &&
                    (input & 4) != 0) {
                aiState2[1] = 4;
                aiState2[0] = GameScreen.frameTick;
            } else if ((GameScreen.keyState[0] & 0x1010) != 0) {
                // Outside the finished state, the choice always waits for three counted presses.
                if (aiState2[2] < 3) {
                    aiState2[2]++;
                } else if (GameState.items[side] != null &&
                        (input & 0x80) != 0) {
                    aiState2[1] = 128;
                } else if ((input & 0x40) != 0) {
                    aiState2[1] = 32;
                    aiState2[3] = 0;
                }
                aiState2[0] = GameScreen.frameTick;
            }
        } else if (aiState2[1] == 32) {
            if ((GameScreen.keyState[9] & 0x1010) != 0 || aiState2[3] >= 256) {
                aiState2[1] = 64;
                aiState2[0] = GameScreen.frameTick;
            } else if ((GameScreen.keyState[0] & 0x1010) != 0) {
                aiState2[3] += 25;
                if (aiState2[3] > 256)
                    aiState2[3] = 256;
                aiState2[0] = GameScreen.frameTick;
            }
        } else if (aiState2[1] == 256) {
            if ((GameScreen.keyState[9] & 0x80) == 0 && aiState2[3] < 256) {
                if ((GameScreen.keyState[0] & 0x1090) != 0) {
                    aiState2[3] += 51;
                    if (aiState2[3] > 256)
                        aiState2[3] = 256;
                    aiState2[0] = GameScreen.frameTick;
                }
            } else {
                aiState2[1] = 512;
                aiState2[0] = GameScreen.frameTick;
            }
            updateCounters();
        }
    }

    // Triggers tryLockTarget when the action key is pressed in menu state 4
    private final void tryFire() {
        if (GameState.cursorEntity != this)
            return;

        if (aiState2[1] != 4)
            return;

        if (!GameState.finished &&
                (GameScreen.keyState[6] & 0x1010) != 0)
            tryLockTarget(GameState.enemies[side]);
    }

    // Adjusts the shared offsets from the held direction keys
    public static void updateCounters() {
        // Each call moves each offset by at most one, and down wins over up when both masks are
        // held.
        if ((GameScreen.keyState[0] & 0x701) != 0)
            aiState2[4]++;
        else if ((GameScreen.keyState[0] & 0x1c002) != 0)
            aiState2[4]--;

        if ((GameScreen.keyState[0] & rightKeyMask) != 0)
            aiState2[5]++;
        else if ((GameScreen.keyState[0] & leftKeyMask) != 0)
            aiState2[5]--;
    }

    // Carries out the selected action of the controlled unit; true if one was taken
    private final boolean tryAttack(int input) {
        if (GameState.cursorEntity != this)
            return false;

        switch (aiState2[1]) {
            case 4:
                if (engageShip(GameState.enemies[side],
                        0, 400, false, input)
                ) {
                    GameState.tallyRound(3);
                    return true;
                }
                break;
            case 8:
                if (pursue(GameState.enemies[side], false, input))
                    return true;
                break;
            case 16:
                if (evade(GameState.enemies[side], false, input)) {
                    GameState.tallyRound(4);
                    return true;
                }
                break;
            case 64:
                // Charge 0..256 maps linearly to 288..400, so half charge gives 344.
                if (intercept(
                        950,
                        288 + (aiState2[3] * 112 >> 8),
                        input)) {
                    GameState.tallyRound(5);
                    return true;
                }
                break;
            case 128:
                if (patrol(input)) {
                    GameState.tallyRound(5);
                    return true;
                }
                break;
            case 512:
                if (tryIntercept(input))
                    return true;
                break;
            case 1024:
                if (tryAmbush(input)) {
                    setPose(38, 21, input);
                    return true;
                }
                break;
            default:
                break;
        }

        Unit other;
        // A stationary unit skips aiming unless the menu is at its base state 1.
        if (speed == 0 &&
                aiState2[1] != 1
        )
            return false;

        boolean result;
        other = this;
        if (isVisible() && (other.abilities & 4) != 0) {
            int tx;
            int ty;
            if (other.engaged) {
                tx = other.targetX - other.posX;
                ty = other.targetY - other.posY;
            } else {
                tx = other.targetX;
                ty = other.targetY;
            }

            int dist = Engine.hypot(tx, ty);
            if (dist == 0) {
                result = false;
            } else {
                boolean ready;
                int speedLimit;
                if ((GameScreen.keyState[0] & 0x1ef0f) == 0) {
                    // With no key held, the limit is sqrt(2 * coinCount * speed * keyState[2]) and
                    // must reach 38 to act.
                    speedLimit = Engine.sqrt(
                            (GameState.coinCount << 1)
                                    * other.speed
                                    * GameScreen.keyState[2]);
                    ready = speedLimit >= 38;
                } else {
                    // With keys held, speed 109 and up gives 176, 38 to 108 gives 128, 18 to 37
                    // gives 64, and 17 or less gives 0, which still acts with a zero aim.
                    if (other.speed >= 109)
                        speedLimit = 176;
                    else if (other.speed > 37)
                        speedLimit = 128;
                    else if (other.speed > 17)
                        speedLimit = 64;
                    else
                        speedLimit = 0;
                    ready = true;
                }

                if (ready) {
                    // Scales the target offset to length speedLimit. An offset of (300, 400) at
                    // distance 500 with limit 128 gives step 65 and aim (76, 101).
                    int step = (speedLimit << 8) / dist;
                    other.aimX = (tx * step) >> 8;
                    other.aimY = (ty * step) >> 8;
                    other.aimZ = 0;
                    other.tryBlockAttackers(17);
                    RaceCamera.followActor(other, false);
                    other.setAction(input, true);
                    result = true;
                } else {
                    result = false;
                }
            }
        } else {
            result = false;
        }

        if (result)
            return true;

        return false;
    }

    public static final void resetIfExpired() {
        // Resets the menu once 24 frames pass without a change. Every state change refreshes
        // aiState2[0].
        if (aiState2[0] + 24 <= GameScreen.frameTick)
            resetState();
    }

    // Resets the shared control menu state
    public static final void resetState() {
        aiState2[1] = 1;
        aiState2[3] = 0;
        aiState2[2] = 0;
        aiState2[0] = GameScreen.frameTick;
        aiState2[4] = 0;
        aiState2[5] = 0;
        GameState.focusTimer = 0;
    }

    // Plans a shot from the unit to (tx, ty); leaves the velocity in shotDx, shotDy and shotLead
    // and returns 0 on success or a non-zero failure code
    public final int planShot(int tx, int ty, int depth, int reach, int speedCap, boolean checkPath) {
        // Return codes: 4 zero distance, 2 no usable apex, 3 flat shot needed or speed cap
        // exceeded, 1 aim check failed, 0 planned. On the first 3 result shotDx and shotDy still
        // hold the raw offset; on the second they hold the scaled velocity.
        shotDx = tx - posX;
        shotDy = ty - posY;

        targetDist = Engine.hypot(shotDx, shotDy);
        if (targetDist == 0) {
            shotLead = 0;
            planarSpeed = 0;
            return 4;
        }

        cosAim = (shotDx * Engine.cos(heading) + shotDy * Engine.sin(heading)) / targetDist;

        int camZ = RaceCamera.cameraZ;
        // A lobbed arc is used when the target is past lowShotRange or either camZ or depth
        // exceeds 36.
        if (targetDist > lowShotRange ||
                camZ > 36 ||
                depth > 36
        ) {
            int extra;
            if (targetDist <= lowShotRange &&
                    depth <= 36
            )
                reach = camZ + 64;
            else {
                if (reach <= 36) {
                    if (camZ <= 36 &&
                            depth <= 36
                    ) {
                        if (checkPath && !isWithinRange(speedCap))
                            return 1;
                        shotLead = 0;
                        planarSpeed = targetDist;
                        return 3;
                    }
                    return 2;
                }
                // reach must be at least both camZ and depth, otherwise the square roots below
                // would get negative arguments.
                if (reach < camZ ||
                        reach < depth
                )
                    return 2;
            }

            // scale sums the square roots of the climbs from camZ and from depth up to reach,
            // times bitMask. The planar offsets are divided by it.
            extra = Engine.sqrt((reach - camZ) << 8);
            int scale = (((extra
                    + Engine.sqrt((reach - depth) << 8))
                    * Unit.bitMask) >> 8);
            shotDx = (shotDx << 8) / scale;
            shotDy = (shotDy << 8) / scale;
            shotLead = (extra * ANGLE_UNIT) >> 8;
            planarSpeed = Engine.length3(shotDx, shotDy, shotLead);
            if (planarSpeed > speedCap) {
                if (checkPath && !isWithinRange(speedCap))
                    return 1;
                return 3;
            }
        } else {
            if (targetDist > flatShotRange) {
                int scale = ((
                        (Engine.sqrt((GameState.coinCount << 1) * targetDist + lobSpeedBias) - Unit.elapsedTime) << 8) / targetDist);
                shotDx = (shotDx * scale) >> 8;
                shotDy = (shotDy * scale) >> 8;
                shotLead = 48;
                planarSpeed = Engine.length3(shotDx, shotDy, shotLead);
            } else {
                // 20736 is 144 squared, so the speed is 144 when the coinCount term is zero and
                // grows with distance.
                planarSpeed = Engine.sqrt(
                        (GameState.coinCount << 1)
                                * targetDist
                                + 20736);
                int scale = (planarSpeed << 8) / targetDist;
                shotDx = (shotDx * scale) >> 8;
                shotDy = (shotDy * scale) >> 8;
                shotLead = 0;
            }
        }

        // isWithinRange reads the cosAim set above for this shot.
        if (checkPath &&
                !isWithinRange(planarSpeed))
            return 1;

        return 0;
    }

    // Whether this unit is close enough to the camera target to act on it; cached once per frame
    private final boolean isVisible() {
        if (lastTick != GameScreen.frameTick)
            lastTick = GameScreen.frameTick;
        else if (lastUnit == this)
            return cachedVisible;

        lastUnit = this;
        if (GameScreen.countdown == 0 && GameState.labels == null) {
            // A camera focus overrides distance, so only the focused unit is visible. Otherwise a
            // target speed of 10 widens the reach from 646 to 796.
            if (RaceCamera.focus != null)
                cachedVisible = RaceCamera.focus == this;
            else if (homeX * RaceCamera.velX + homeY * RaceCamera.velY > 0)
                // Target moving away from the unit: fixed reach
                cachedVisible = range <= 646;
            else
                // Target moving toward the unit: reach grows with its speed
                cachedVisible = range <= 646 + Engine.hypot(RaceCamera.velX, RaceCamera.velY) * 15;
        } else
            cachedVisible = false;

        return cachedVisible;
    }

    // Whether none of the eleven units checked can reach the planned shot's path
    // before it passes, by at least the given margin
    public final boolean hasClearPath(int clearance) {
        // Divides by planarSpeed, so call this only after a planShot that did not return 4, since
        // that result leaves planarSpeed at 0.
        int leadTime = targetDist / planarSpeed;
        // 15625 is 125 squared, so radius is negative for shot speeds below 125 and zero at
        // exactly 125. The zero case solves the linear form below instead of the quadratic.
        int radius = ((planarSpeed * planarSpeed) - 15625) >> 8;
        int idx;
        // Checks the eleven entries from 11 - direction up to but excluding 22 - direction;
        // direction 0 gives indices 11 to 21.
        int end = (idx = 11 - direction) + 11;
        for (; idx != end; idx++) {
            Unit other;
            if (!(other = GameState.units[idx]).dead) {
                int dxO = other.posX - posX;
                int dyO = other.posY - posY;

                int dot;
                // The +30000 bias before the shift keeps units slightly behind the shot direction
                // in the test. When radius is not positive, every living unit is tested.
                if ((dot = ((dxO * shotDx + dyO * shotDy) + 30000) >> 8) >= 0 ||
                        radius <= 0
                ) {
                    // 57600 is 240 squared, subtracted from the squared distance before the
                    // fixed-point shift.
                    int dist = ((dxO * dxO + dyO * dyO) - 57600) >> 8;

                    int t;
                    if (radius == 0) {
                        if (dot == 0)
                            continue;
                        t = dist / (dot << 1);
                    } else {
                        // A negative discriminant means no crossing, so the unit is skipped.
                        int disc = (dot * dot) - (radius * dist);
                        if (disc < 0)
                            continue;
                        t = (dot - Engine.sqrt(disc)) / radius;
                    }
                    // The crossing time t, less the shot's lead time and scaled by 125, must reach
                    // the clearance. A single unit falling short fails the whole path.
                    if ((t - leadTime) * 125 < clearance)
                        return false;
                }
            }
        }
        return true;
    }

    // Whether the unit faces the last target closely enough for a shot of the given speed;
    // faster shots need a larger aim cosine, rising from ANGLE_BASE to SPEED_SCALE
    private static boolean isWithinRange(int shotSpeed) {
        int limit;
        if (shotSpeed < 192)
            return true;

        if (shotSpeed > 400)
            limit = SPEED_SCALE;
        else {
            limit = ANGLE_BASE;
            // Between 192 and 240 the limit stays at ANGLE_BASE. For example, speed 320 adds (80 *
            // rangeSlope) >> 8, about half of SPEED_SCALE - ANGLE_BASE.
            if (shotSpeed > 240)
                limit += ((shotSpeed - 240)
                        * rangeSlope) >> 8;
        }

        // cosAim comes from the most recent planShot on any unit, so this must follow planShot for
        // the same shot.
        if (cosAim < limit)
            return false;

        return true;
    }
}
