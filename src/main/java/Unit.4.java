public final class Unit {
    private static int ANGLE_UNIT = Engine.sqrt(5120);
    private static int bitMask = Engine.sqrt(3355443);
    private static final int nearClearance = Engine.cos(80);
    private static final int farClearance = Engine.cos(32);
    private static final int SPEED_SCALE;
    private static final int lockDistance = Engine.cos(32);
    public int side;
    public int direction;
    public int bitPos;
    public int armorLevel;
    public byte[] ammo = new byte[6];
    public int appearance;
    public int group;
    public Unit lead;

    public static int cursorX;
    public static int count;

    public int flags;
    public int posX, posY;
    public int aimX2;
    public int aimY2;
    public int speed;
    public int heading;

    public Unit leader;

    public boolean dead;

    private static final byte[][] mapData = new byte[2][];
    public int abilities;

    /**
     * Shared scratch for all units: each planning method fills these just before calling
     * tryManeuver, which reads them and may rescale them in place. They must be set right before
     * each use.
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

    private static Unit lastTarget;
    private static int[] anchorPoint = new int[2];

    public boolean canMove;
    public AnimatedSprite abilities2;
    public int state = -1;
    private static short[][][] frameData;
    private int animFrame;

    /**
     * Picks a motion for the current state and shot, possibly shifting posX/posY toward the
     * sampled target, then applies state 38. On false, aim and state are untouched, but the shared
     * shot values may already have been rescaled.
     */
    private final boolean tryManeuver(int phase) {
        int cosH = Engine.cos(heading);
        int sinH = Engine.sin(heading);
        int motor;
        // States 5, 25, 35 and 10 choose a fixed motor and skip the track checks, projection and
        // repositioning below.
        if (state == 5 || state == 25) {
            motor = 27;
        } else if (state == 35 || state == 10) {
            if (planarSpeed <= 400 && shotLead <= 48) {
                motor = 12;
            } else {
                motor = 11;
            }
        } else {
            Unit self;
            int cosV;
            boolean flag;
            int n;
            int bn;
            int sinA;
            int k;
            int l;
            int nb;
            sinA = sinH;
            cosV = cosH;
            self = this;
            // The !(a ^ b) sign test holds only when heading and shotDx point the same way along
            // x. |sin| < |2·cos| keeps the heading within about 63 degrees of the x axis.
            if ((self.posX <= -9216 || self.posX >= 9216)
                    && self.posY <= 5161 && self.posY >= -5161
                    && !((cosV >= 0) ^ (shotDx > 0))
                    && Engine.abs(sinA) < Engine.abs(cosV << 1)
                    && (!((cosV >= 0) ^ (RaceCamera.velX > 0))
                    || Engine.abs(RaceCamera.velY) > Engine.abs(RaceCamera.velX))
                    && self.abilities2.hasFrame(28)) {
                RaceCamera.sampleTrack(4);
                k = RaceCamera.targetX - self.posX;
                l = RaceCamera.targetY - self.posY;
                int dist = Engine.distance(k, l);
                if (dist >= 240 && !((k >= 0) ^ (shotDx > 0)) && Engine.abs(l) < Engine.abs(k << 1)) {
                    nb = 0;
                    // 23808 is 93 << 8, so (k, l) becomes a step vector about 93 long. For k 480,
                    // l 0, dist 480: bn = 49 and k = 480*49 >> 8 = 91.
                    bn = 23808 / dist;
                    k = k * bn >> 8;
                    l = l * bn >> 8;
                    // The first probe sits 4 + 660/256 (about 6.6) steps ahead. Each pass moves it
                    // one more step and resamples the track one further out.
                    bn = self.posX + (k << 2) + ((k * 660) >> 8);
                    int probeY = self.posY + (l << 2) + ((l * 660) >> 8);
                    // Probes at steps 4 and 5 accept a track height of 312..405, later ones
                    // 140..312. The first probe within 160 of the sampled point ends the search.
                    for (int step = 4; step < 8; step++) {
                        int probeDist = Engine.distance(RaceCamera.targetX - bn, RaceCamera.targetY - probeY);
                        boolean matched = false;
                        if (probeDist <= 160) {
                            if (step < 6) {
                                if (RaceCamera.targetZ >= 312 && RaceCamera.targetZ <= 405) {
                                    nb = 1;
                                    break;
                                }
                            } else if (RaceCamera.targetZ >= 140 && RaceCamera.targetZ <= 312) {
                                nb = 1;
                                break;
                            }
                        }
                        if (step < 8) {
                            RaceCamera.sampleTrack(step + 1);
                            bn += k;
                            probeY += l;
                        }
                    }

                    if (nb != 0) {
                        k = Engine.distance3D(RaceCamera.velX, RaceCamera.velY, RaceCamera.velZ) + 160;
                        if (planarSpeed > k) {
                            // Shrinks the shot vector so planarSpeed becomes k with direction
                            // kept, in 8-bit fixed point. planarSpeed 500 and k 400 give l = 204,
                            // and shotDx 500 becomes 398.
                            l = (k << 8) / planarSpeed;
                            shotDx = shotDx * l >> 8;
                            shotDy = shotDy * l >> 8;
                            shotLead = shotLead * l >> 8;
                            planarSpeed = k;
                        }
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else {
                    flag = false;
                }
            } else {
                flag = false;
            }
            if (flag) {
                motor = 18;
            } else {
                self = this;
                if (this.posX > -4480 && self.posX < 4480) {
                    flag = false;
                } else if (!self.abilities2.hasFrame(36)) {
                    flag = false;
                } else if (self.ammo[0] + self.ammo[1] < 28 || planarSpeed <= 400 || ((cosH >= 0) ^ (shotDx < 0))) {
                    flag = false;
                } else {
                    RaceCamera.sampleTrack(6);
                    if (RaceCamera.targetZ < 405 || RaceCamera.targetZ > 468) {
                        flag = false;
                    } else {
                        flag = true;
                    }
                }
                if (flag) {
                    n = 6;
                    motor = 20;
                } else {
                    self = this;
                    if (abilities2.hasFrame(25) && self.abilities2.hasFrame(26)) {
                        // Rejected whenever the camera velocity has a positive component along the
                        // heading.
                        if (sinH * RaceCamera.velY + cosH * RaceCamera.velX > 0) {
                            flag = false;
                        } else {
                            RaceCamera.sampleTrack(3);
                            if (RaceCamera.targetZ < 405 || RaceCamera.targetZ > 468) {
                                flag = false;
                            } else {
                                k = Engine.distance3D(RaceCamera.velX, RaceCamera.velY, RaceCamera.velZ);
                                // The margin is 160 when heading and aimX agree in x sign or the
                                // heading is steep, 80 otherwise. The capped sum never exceeds
                                // 400.
                                if (((cosH >= 0) ^ (self.aimX < 0)) || Engine.abs(sinH) >= Engine.abs(cosH << 1)) {
                                    k += 160;
                                } else {
                                    k += 80;
                                }

                                if (k > 400) {
                                    k = 400;
                                }

                                if (planarSpeed > k) {
                                    l = (k << 8) / planarSpeed;
                                    shotDx = shotDx * l >> 8;
                                    shotDy = shotDy * l >> 8;
                                    shotLead = shotLead * l >> 8;
                                    planarSpeed = k;
                                }

                                flag = true;
                            }
                        }
                    } else {
                        flag = false;
                    }

                    if (flag) {
                        n = 3;
                        motor = 16;
                    } else {
                        self = this;
                        if (abilities2.hasFrame(24) && self.abilities2.hasFrame(27)) {
                            if (sinH * RaceCamera.velY + cosH * RaceCamera.velX > 0) {
                                flag = false;
                            } else {
                                RaceCamera.sampleTrack(3);
                                if (RaceCamera.targetZ < 468 || RaceCamera.targetZ > 530) {
                                    flag = false;
                                } else {
                                    k = Engine.distance3D(RaceCamera.velX, RaceCamera.velY, RaceCamera.velZ);
                                    if (((cosH >= 0) ^ (self.aimX < 0)) || Engine.abs(sinH) >= Engine.abs(cosH << 1)) {
                                        k += 160;
                                    } else {
                                        k += 80;
                                    }

                                    if (k > 400) {
                                        k = 400;
                                    }
                                    if (planarSpeed > k) {
                                        l = (k << 8) / planarSpeed;
                                        shotDx = shotDx * l >> 8;
                                        shotDy = shotDy * l >> 8;
                                        shotLead = shotLead * l >> 8;
                                        planarSpeed = k;
                                    }

                                    flag = true;
                                }
                            }
                        } else {
                            flag = false;
                        }
                        if (flag) {
                            n = 3;
                            motor = 17;
                        } else {
                            self = this;
                            if (planarSpeed > 400 && !((cosH >= 0) ^ (shotDx > 0))) {
                                if (!self.abilities2.hasFrame(35)) {
                                    flag = false;
                                } else {
                                    RaceCamera.sampleTrack(3);
                                    if (RaceCamera.targetZ < 140 || RaceCamera.targetZ > 312) {
                                        flag = false;
                                    } else {
                                        flag = true;
                                    }
                                }
                            } else {
                                flag = false;
                            }
                            if (flag) {
                                n = 3;
                                motor = 19;
                            } else {
                                // With shotLead above 48 the motor follows the angle between shot
                                // and heading. A cosine above SPEED_SCALE/256 means ahead (7 or
                                // 5), below minus that means behind (fail), anything else is
                                // sideways.
                                if (shotLead > 48) {
                                    bn = shotDx * cosH + shotDy * sinH;
                                    k = Engine.distance(shotDx, shotDy);
                                    if (bn > k * SPEED_SCALE) {
                                        if (planarSpeed < 400 && abilities2.hasFrame(19)) {
                                            n = 4;
                                            motor = 7;
                                        } else if (abilities2.hasFrame(11)) {
                                            n = 3;
                                            motor = 5;
                                        } else {
                                            return false;
                                        }
                                    } else if (bn < -k * SPEED_SCALE) {
                                        return false;
                                    } else if (planarSpeed < 400 && Engine.abs(sinH) < Engine.abs(cosH >> 1)
                                            && abilities2.hasFrame(20) && abilities2.hasFrame(21)) {
                                        n = 5;
                                        motor = 8;
                                    } else if (abilities2.hasFrame(17) && abilities2.hasFrame(18)) {
                                        n = 4;
                                        motor = 6;
                                    } else {
                                        return false;
                                    }
                                } else if (speed > 37 && abilities2.hasFrame(10)) {
                                    n = 1;
                                    motor = 9;
                                } else if (abilities2.hasFrame(9)) {
                                    n = 1;
                                    motor = 15;
                                } else {
                                    return false;
                                }
                                // Every motor chosen in this branch fails if the track height n
                                // samples ahead is above 140.
                                RaceCamera.sampleTrack(n);
                                if (RaceCamera.targetZ > 140) {
                                    return false;
                                }
                            }
                        }
                    }
                }
                // Project the start point along the first frames of the chosen motion
                k = posX;
                l = posY;
                // Only motors up to 13 index frameData. The summed offsets of the first n frames
                // are rotated by the heading (cos and sin scaled by 256) to predict where the
                // motion starts.
                if (motor <= 13) {
                    bn = 0;
                    nb = 0;
                    short frames[][] = frameData[motor];

                    for (int frame = 0; frame < n; frame++) {
                        nb += frames[frame][0];
                        bn += frames[frame][1];
                    }

                    k += (cosH * nb - bn * sinH) >> 8;
                    l += (bn * cosH + sinH * nb) >> 8;
                }
                n = RaceCamera.targetX - k;
                bn = RaceCamera.targetY - l;

                // A target behind the heading must lie within 120, one ahead within 240.
                if (n * cosH + bn * sinH < 0) {
                    nb = 120;
                } else {
                    nb = 240;
                }

                k = Engine.distance(n, bn);
                // Beyond nb - 20 the unit slides toward the target until the gap is nb - 20.
                // Beyond nb + 150 the motion is refused. With k 300 and nb 240, l = (80 << 8)/300
                // = 68, a 27% shift leaving about 220.
                if (k > nb - 20) {
                    if (k > nb + 150) {
                        return false;
                    }
                    self = this;
                    l = (k - nb + 20 << 8) / k;
                    self.posX += (n * l) >> 8;
                    self.posY += (bn * l) >> 8;
                    // Position has changed, so updateTargeting runs before the aim is stored.
                    updateTargeting();
                }
            }
        }
        // Only these three shared values are copied into the unit; planarSpeed stays shared.
        aimX = shotDx;
        aimY = shotDy;
        aimZ = shotLead;
        applyState(38, motor, phase);
        return true;
    }

    /**
     * Scans up to 11 candidates in the side's order. On a non-null result the shared shot values
     * are those planned for the returned unit.
     */
    public final Unit findTarget(int limitA, int limitB, boolean strict, boolean precise) {
        Unit best = null;
        int bestDist = 0x7fffff;
        boolean bestFound = false;
        int bestDx = 0;
        int bestDy = 0;
        int bestLead = 0;
        int bestFallout = 0;
        byte[] order = GameState.candidateTable[side];
        // A dead unit ends the scan. In strict mode, so does reaching this unit.
        for (int slot = 0; slot < 11; slot++) {
            Unit cand;
            if ((cand = GameState.units[order[slot]]) == this) {
                if (strict) {
                    break;
                }
            } else if (cand.dead) {
                break;
            } else if (cand.state != 29 &&
                    (!strict || (cand.flags & 1) == 0) && cand.aimX2 <= 13440
                    && cand.aimX2 >= -13440 && cand.aimY2 <= 8704 && cand.aimY2 >= -8704) {
                int result;
                if ((result = planShot(cand.aimX2, cand.aimY2, 0, limitA, limitB, precise)) == 0) {
                    boolean clear;
                    // A candidate with a clear path wins at once. In non-strict mode it also needs
                    // cosAim above lockDistance, which holds a cosine.
                    if ((clear = hasClearPath(1024)) && (strict || cosAim > lockDistance)) {
                        return cand;
                    }
                    // Once a clear-path fallback is stored, later candidates cannot replace it.
                    // Unclear ones compete on targetDist only outside strict mode.
                    if (!bestFound && (clear || !strict && targetDist < bestDist)) {
                        best = cand;
                        bestDist = targetDist;
                        bestFound = clear;
                        bestDx = shotDx;
                        bestDy = shotDy;
                        bestLead = shotLead;
                        bestFallout = planarSpeed;
                    }
                } else if (result == 3 && !bestFound && !strict && targetDist < bestDist) {
                    best = cand;
                    bestDist = targetDist;
                    // Result-3 candidates are stored rescaled so their planar speed equals limitB.
                    int scale = (limitB << 8) / planarSpeed;
                    bestDx = shotDx * scale >> 8;
                    bestDy = shotDy * scale >> 8;
                    bestLead = shotLead * scale >> 8;
                    bestFallout = limitB;
                }
            }
        }
        // The shared values belong to the last candidate examined, so the chosen one's are put
        // back.
        if (best != null) {
            shotDx = bestDx;
            shotDy = bestDy;
            shotLead = bestLead;
            planarSpeed = bestFallout;
        }
        return best;
    }

    private final boolean moveTowardPoint(int tx, int ty) {
        if (!isVisible()) return false;
        shotDx = tx;
        shotDy = ty;
        shotLead = 0;
        planarSpeed = Engine.distance3D(tx, ty, 0);
        return tryManeuver(24);
    }

    private final boolean moveAtSpeed(int dist, int speed, int phase) {
        if (!isVisible()) return false;
        int forward;
        if (dist <= RaceCamera.cameraZ) {
            forward = speed;
            shotLead = 0;
        } else {
            // Pull the altitude out of the requested speed. The remainder drives the dive/climb
            int lift = ((dist - RaceCamera.cameraZ) * 10) << 1;
            // forward² + shotLead² = speed², with lift = 20·(dist - cameraZ). Speed 288 with a 100
            // excess gives lift 2000, shotLead 44 and forward 284. The split holds only while lift
            // does not exceed speed².
            forward = Engine.sqrt(speed * speed - lift);
            shotLead = Engine.sqrt(lift);

        }
        shotDx = (forward * Engine.cos(heading)) >> 8;
        shotDy = (forward * Engine.sin(heading)) >> 8;
        planarSpeed = speed;
        return tryManeuver(phase);
    }

    /**
     * Searches the cell grid for a qualifying cell in a cone ahead and within range, then aims at
     * it.
     */
    private final boolean orbit(int phase, boolean flag) {
        if (!isVisible()) return false;
        int maxH;
        int radius;
        if ((flags & 1) != 0) {
            maxH = 2000;
            radius = 576;
        } else if (RaceCamera.cameraZ > 405) {
            maxH = 950;
            radius = 288;
        } else {
            maxH = 1100;
            radius = 400;
        }

        int heightTerm = Engine.sqrt((maxH - RaceCamera.cameraZ) << 8);
        int sweep = ((heightTerm + Engine.sqrt((maxH - 467) << 8)) * bitMask) >> 8;
        int lateralTerm = (heightTerm * ANGLE_UNIT) >> 8;
        int cross = Engine.sqrt(radius * radius - lateralTerm * lateralTerm);
        int latX = (sweep * cross) >> 8;
        short bestA, bestB, bestC;
        int cutA, cutB;
        if (side == 0) {
            // Starting thresholds at the short extremes let the first cell in range always
            // qualify.
            bestA = bestB = bestC = -32767;
            cutA = 225;
            cutB = 257;
        } else {
            bestA = bestB = bestC = 32767;
            cutA = 254;
            cutB = 286;
        }

        int bestX = 0;
        int bestY = 0;
        int bestDist = 0;
        int cosH = Engine.cos(heading);
        int sinH = Engine.sin(heading);
        int idx;
        // Cells run in rows of 32. Columns 0 and 31 and the two per-side cut indices are never
        // considered.
        for (idx = 32; idx < 480; idx++) {
            short cell;
            if (idx == cutA || idx == cutB || (cell = (short) (idx & 31)) == 0 || cell == 31) continue;
            short weight = (short) (GameState.cellWeights[idx] + 512);
            if (side == 0) {
                if (!((cell >= bestC && weight > bestA) || (cell <= bestC && weight > bestB))) continue;
            } else if (side != 1 || !((cell <= bestC && weight < bestB) || (cell >= bestC && weight < bestA))) {
                continue;
            }
            GameState.setCameraCell(idx);
            int tx = GameState.cameraLeft - posX;
            int ty = GameState.cameraTop - posY;
            int dist = Engine.distance(tx, ty);
            if (dist < latX) {
                int margin;
                if (flag) {
                    margin = farClearance;
                } else {
                    margin = nearClearance;
                }
                // Only cells whose direction has a cosine with the heading above margin/256 count.
                // flag selects farClearance over nearClearance.
                if (tx * cosH + ty * sinH > dist * margin) {
                    // After a hit, later cells must beat 3/4 or 4/3 of its weight, depending on
                    // side and on which side of column bestC they lie. Weight 400 sets 300 and
                    // 533.
                    bestA = (short) (weight * 3 / 4);
                    bestB = (short) ((weight << 2) / 3);
                    bestC = cell;
                    bestX = tx;
                    bestY = ty;
                    bestDist = dist;
                }
            }
        }
        // A zero bestDist means no cell qualified.
        if (bestDist == 0) return false;
        // If flag is false and planShot returns 0, the shot values from that call stay. Otherwise
        // the vector to the best cell is scaled to length cross with lead lateralTerm.
        if (flag || planShot(posX + bestX, posY + bestY, 468, maxH, radius, false) != 0) {
            idx = (cross << 8) / bestDist;
            shotDx = (idx * bestX) >> 8;
            shotDy = (idx * bestY) >> 8;
            shotLead = lateralTerm;
            planarSpeed = radius;
        }
        return tryManeuver(phase);
    }

    private final boolean tryRetreat(int phase) {
        // Only for units with ability bit 4 and a camera planar speed of at most 288. Aim and
        // animFrame are cleared before the camera takes over.
        if ((abilities & 4) != 0 && Engine.distance(RaceCamera.velX, RaceCamera.velY) <= 288) {
            animFrame = 0;
            aimX = 0;
            aimY = 0;
            aimZ = 0;
            RaceCamera.followActor(this, false);
            setAction(phase, true);
            return true;
        }
        return false;
    }

    /**
     * Result 0 keeps the planned shot and result 3 rescales it to speed. Any other result, or no
     * usable target, falls back to moveAtSpeed(0, 288) unless strict.
     */
    private final boolean engageShip(Unit target, int limitA, int speed, boolean strict, int phase) {
        if (!isVisible()) return false;
        if (target == null || target == this) {
            if (strict) return false;
        } else {
            int res;
            if ((res = planShot(target.aimX2, target.aimY2, 0, limitA, speed, true)) == 0) {
                if (strict && !hasClearPath(1024)) {
                    return false;
                }
                return tryManeuver(phase) ? true : false;
            }
            if (strict) {
                return false;
            }
            if (res == 3) {
                int scale = (speed << 8) / planarSpeed;
                shotDx = shotDx * scale >> 8;
                shotDy = shotDy * scale >> 8;
                shotLead = shotLead * scale >> 8;
                planarSpeed = speed;
                return tryManeuver(phase) ? true : false;
            }
        }
        return moveAtSpeed(0, 288, phase) ? true : false;
    }

    private final boolean evade(Unit ref, boolean strict, int phase) {
        if (!isVisible()) return false;
        int tx, ty;
        if (ref == null || ref == this) {
            if (strict) return false;
            tx = posX;
            ty = posY;
        } else {
            tx = ref.posX;
            ty = ref.posY;
        }
        // Candidates form a 3 by 5 grid, 768 apart, starting 1792 from ref in the side's direction
        // and 1536 above it. Points are clamped to ±11904 on x (one bound per side) and ±7168 on
        // y.
        int px;
        if (side == 0) {
            px = tx + 1792;
        } else {
            px = tx - 1792;
        }
        int rowY = ty + 1536;
        int bestX = 0;
        int bestY = 0;
        int bestScore = -0x7fffff;
        for (int row = 0; row < 3; row++) {
            int colY = rowY;
            for (int col = 0; col < 5; col++) {
                if (side == 0 && px > 11904) {
                    px = 11904;
                } else if (side == 1 && px < -11904) {
                    px = -11904;
                }

                if (colY > 7168) {
                    colY = 7168;
                } else if (colY < -7168) {
                    colY = -7168;
                }

                int dNow = Engine.distance(px - posX, colY - posY);
                int dRef = Engine.distance(px - tx, colY - ty);
                // Only points farther from this unit than from ref, and with planShot result 0 at
                // speed 288, are scored.
                if (dNow > dRef && planShot(px, colY, 0, 0, 288, true) == 0) {
                    int pointY = colY;
                    int pointX = px;
                    int minT = 0x7fffff;
                    Unit owner = this;
                    // 0x3d09 is 125*125 and 57600 is 240*240. k is the smaller root of
                    // lateralLimit·t² - 2·dot·t + cross2 = 0, or cross2/(2·dot) when lateralLimit
                    // is 0.
                    int lateralLimit = planarSpeed * planarSpeed - 0x3d09 >> 8;
                    Unit m;
                    int k;
                    // Checks 11 consecutive units starting at index 11 - direction, skipping dead
                    // ones.
                    for (int i = 11 - owner.direction, j = i + 11; i != j; i++)
                        if (!(m = GameState.units[i]).dead) {
                            int t = Engine.distance(pointX - m.posX, pointY - m.posY) / 125;
                            if (t < minT) minT = t;
                            int dx = m.posX - owner.posX;
                            int dy = m.posY - owner.posY;
                            int dot = (dx * shotDx + dy * shotDy + 30000) >> 8;
                            if (dot >= 0 || lateralLimit <= 0) {
                                int cross2 = (dx * dx + dy * dy - 57600) >> 8;
                                if (lateralLimit == 0) {
                                    if (dot == 0) continue;
                                    k = cross2 / (dot << 1);
                                } else {
                                    if ((k = dot * dot - lateralLimit * cross2) < 0) continue;
                                    k = (dot - Engine.sqrt(k)) / lateralLimit;
                                }
                                if (k > 0 && k < minT) minT = k;
                            }
                        }
                    // Score is minT minus the mismatch between dRef/93 and targetDist/planarSpeed.
                    // Ties go to the later point.
                    if ((k = minT - Engine.absDiff(dRef / 93, targetDist / planarSpeed)) >= bestScore) {
                        bestScore = k;
                        bestX = px;
                        bestY = colY;
                    }
                }
                colY -= 768;
            }
            if (side == 0) px += 768;
            else px -= 768;

        }

        if (strict && bestScore <= 0) return false;
        int res;
        if (bestScore != -0x7fffff) {
            if ((res = planShot(bestX, bestY, 0, 0, 288, true)) == 0) {
                if (!tryManeuver(phase)) {
                    return false;
                }
                // ref and the chosen point are recorded only after a successful maneuver with a
                // non-null ref.
                if (ref != null) {
                    lastTarget = ref;
                    anchorPoint[0] = bestX;
                    anchorPoint[1] = bestY;
                }
                return true;
            }
            if (strict) {
                return false;
            }
            if (res == 3) {
                // 73728 is 288 << 8, so the shot is rescaled to planar speed 288.
                res = 73728 / planarSpeed;
                shotDx = shotDx * res >> 8;
                shotDy = shotDy * res >> 8;
                shotLead = shotLead * res >> 8;
                planarSpeed = 288;
                return tryManeuver(phase) ? true : false;
            }
        }
        return engageShip(ref, 0, 288, strict, phase) ? true : false;
    }

    /**
     * Mode 2 searches strictly. Only mode 0 falls back to moveAtSpeed when no target is found.
     */
    private final boolean navigateTo(int x, int y, int mode, int phase) {
        if (!isVisible()) return false;
        if (findTarget(x, y, mode == 2, true) != null) return tryManeuver(phase) ? true : false;
        if (mode != 0) return false;
        return moveAtSpeed(0, 288, phase) ? true : false;
    }

    private final boolean patrol(int phase) {
        if (!isVisible()) return false;
        int res;
        // With no item for this side, or when this unit is the item, the goal is the fixed point
        // ±10624 on the x axis.
        if (GameState.items[side] == null || GameState.items[side] == this) {
            int sx;
            if (side == 0) sx = 10624;
            else sx = -10624;

            res = planShot(sx, 0, 467, 900, 448, false);
        } else {
            res = planShot(GameState.items[side].aimX2, GameState.items[side].aimY2, 467, 900, 448, false);
        }

        if (res == 3) {
            // 114688 is 448 << 8, so the shot is rescaled to planar speed 448.
            res = 114688 / planarSpeed;
            shotDx = shotDx * res >> 8;
            shotDy = shotDy * res >> 8;
            shotLead = shotLead * res >> 8;
            planarSpeed = 448;
        } else if (cosAim < -SPEED_SCALE && GameState.cursorEntity == this) {
            return moveAtSpeed(900, 448, phase) ? true : false;
        }
        return tryManeuver(phase) ? true : false;
    }

    private final boolean intercept(int dist, int speed, int phase) {
        if (!isVisible()) return false;
        int dist_square = Engine.sqrt((dist - RaceCamera.cameraZ) << 8);
        int first = ((dist_square + Engine.sqrt((dist - 468) << 8)) * bitMask) >> 8;
        shotLead = (dist_square * ANGLE_UNIT) >> 8;
        planarSpeed = speed;
        int speed_square = Engine.sqrt(speed * speed - shotLead * shotLead);
        int cross3 = (first * speed_square) >> 8;
        int cosH = Engine.cos(heading);
        int sinH = Engine.sin(heading);
        byte[] order = GameState.candidateTable[side];
        Unit target;
        // Takes the first live candidate in side order whose distance is within 512 of cross3 and
        // ahead within the SPEED_SCALE cone. The scan stops at the first dead unit.
        for (int idx = 0; idx < 11 && !(target = GameState.units[order[idx]]).dead; idx++) {
            shotDx = target.posX - posX;
            shotDy = target.posY - posY;
            // A zero distance is skipped, which keeps the division below nonzero.
            if ((targetDist = Engine.distance(shotDx, shotDy)) != 0
                    && Engine.abs(targetDist - cross3) <= 512
                    && shotDx * cosH + shotDy * sinH >= targetDist * SPEED_SCALE) {
                int scale;
                // Scales the planar part to length speed_square so that, with shotLead, the total
                // stays near speed.
                shotDx = (scale = (speed_square << 8) / targetDist) * shotDx >> 8;
                shotDy = scale * shotDy >> 8;
                return tryManeuver(phase) ? true : false;
            }
        }
        shotDx = (speed_square * cosH) >> 8;
        shotDy = (speed_square * sinH) >> 8;
        return tryManeuver(phase) ? true : false;
    }

    private final boolean pursue(Unit target, boolean strict, int phase) {
        int res;
        // Sides other than the active player act here only when rollChance(0) passes.
        if (side != GameScreen.activePlayer && !rollChance(0)) return false;
        if (!isVisible()) return false;
        if (target == null || target == this) {
            if (strict) return false;
        } else {
            if ((res = planShot(target.aimX2, target.aimY2, 0, 0, 400, true)) == 0) {
                if (strict && !hasClearPath(1024)) {
                    return false;
                }
                if (!tryManeuver(phase)) {
                    return false;
                }
                tryLockTarget(target);
                return true;
            }
            if (strict) return false;
            if (res == 3) {
                // 102400 is 400 << 8, so the shot is rescaled to planar speed 400.
                res = 102400 / planarSpeed;
                shotDx = shotDx * res >> 8;
                shotDy = shotDy * res >> 8;
                shotLead = shotLead * res >> 8;
                planarSpeed = 400;
                return tryManeuver(phase) ? true : false;
            }
        }
        if (strict) return false;
        return moveAtSpeed(0, 288, phase) ? true : false;
    }
}
