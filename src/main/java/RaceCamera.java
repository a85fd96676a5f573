/*
 * Simulates, predicts and draws one ball in fixed-point world units, with ground level at z 36.
 * kickBall and saveBall set the ball's velocity, and kickBall also arms spin steering. moveBall
 * advances one tick: it builds the next point in targetX/Y/Z, reflects it off boundary segments,
 * the goal frame and units, then applies drag, gravity and spin in the air or friction on the
 * ground before committing it. applySteering turns player input into spin for a few ticks after a
 * kick. predictBall caches the expected flight once per GameScreen.bonusIndex value and evaluates
 * it ahead, and predictZone searches those predictions; both overwrite the targetX/Y/Z scratch
 * that moveBall also uses.
 */
import javax.microedition.lcdui.Image;

public final class RaceCamera {
  /**
   * The shadow strip is 36 pixels wide and split into shadowFrameCount frames, so each frame is 9
   * wide.
   */
  private static int shadowFrameCount = 4;
  private static int shadowFrameWidth = 36 / shadowFrameCount;

  /**
   * Current ball position; z 36 is resting on the ground, the height that initialize, moveBall and
   * predictBall clamp to.
   */
  public static int cameraX, cameraY, cameraZ;
  public static int ballGridCell;
  /**
   * Zone code: 0, 1 or 2 by y band, or goal-end bits where 4 or 8 mean inside a mouth and 16/32 (x
   * side) plus 64 (y > 0) or 128 (y <= 0) mean outside it.
   */
  public static int ballZone;
  public static int velX, velY, velZ;
  /**
   * Unit holding the ball; while it is set and alive, moveBall leaves the ball in place and
   * predictBall reports the current position.
   */
  public static Unit focus;
  // [0] = frame tick of the cached path, then 10 ints per flight segment, then the rolling tail
  private static int[] pathCache;

  /**
   * Spin written by applySteering and applied by moveBall only while the ball is airborne.
   */
  private static int sideSpin;
  private static int topSpin;
  /**
   * Sign pattern of the kick velocity, so applySteering can orient the input.
   */
  private static int quadrant;
  /**
   * Spin bounds fixed at kick time from the kicker's ratings[1].
   */
  private static int minSideSpin, maxSideSpin, maxTopSpin;

  /**
   * Scratch point: moveBall's proposed next position, or predictBall's predicted position.
   */
  public static int targetX, targetY, targetZ;
  /**
   * Set by any reflection during a clampBounds pass so that another pass runs.
   */
  private static boolean collided;

  /**
   * Loaded only once and kept until release, while the images are reloaded on every initialize.
   */
  private static byte[] spriteData;
  private static short[] spriteMap;
  private static Image shadowImage;

  public static Image ballSheet;
  public static byte[] ballRects;
  public static AnimatedSprite animation;
  // Set to 36 by Unit when a unit stops the ball and takes it (focus); nothing reads it.
  public static int holdTimer;
  
  /**
   * Places the ball at rest at the origin on the ground, clears the holder and allocates the path
   * cache. It then reads graphics at fixed offsets from the resource opened by openResource,
   * releasing the buffers afterwards.
   */
  public static final void initialize() {
    cameraX = 0;
    cameraY = 0;
    cameraZ = 36;
    ballZone = 0;
    velZ = velY = velX = 0;
    focus = null;
    pathCache = new int[60];

    ballGridCell = GameState.cellAt(cameraX, cameraY);
    GameState.applyLight(ballGridCell, (short) 32);
    GameScreen.openResource("/u");

    // With settings[12] equal to 2 the sheet is built from two buffers through loadImage2;
    // otherwise it is read as one image.
    if (GameScreen.settings[12] == 2) {
      GameScreen.readBufferA(3019, 164);
      GameScreen.readBufferB(3183, 15);
      ballSheet = GameState.loadImage2(41, 0, 15);
    } else {
      ballSheet = GameState.loadImage(3019, 164);
    }
    ballRects = GameState.readBytes(3198, 32);
    if (spriteData == null) {
      spriteData = GameState.readBytes(3230, 20);
      spriteMap = GameState.readShorts(3250, 4);
    }
    shadowImage = GameScreen.loadImageAt(3254, 125);
    GameScreen.releaseBuffers();

    // The sprite cuts ballSheet by ballRects and starts on sequence 0; renderFrame later sets its
    // frame delay from the ball speed.
    animation = new AnimatedSprite(1, spriteData, spriteMap);
    animation.images[0] = ballSheet;
    animation.sourceRects[0] = ballRects;
    animation.setFrameDelay(0, true);
    animation.start(0, 1);
  }

  /**
   * After this, pathCache and animation are null, so initialize must run again before predictBall,
   * kickBall or renderFrame is used.
   */
  public static final void release() {
    focus = null;
    pathCache = null;
    spriteData = null;
    shadowImage = null;
    spriteMap = null;
    animation = null;
    ballSheet = null;
    ballRects = null;
  }

  /**
   * Puts the ball at rest at the given spot, releases any holder and recomputes ballZone with the
   * narrow goal bounds; resetFlags also clears the kick bookkeeping in GameState.
   */
  public static final void placeBall(int spotX, int spotY, int spotZ, boolean resetFlags) {
    focus = null;
    cameraX = spotX;
    cameraY = spotY;
    cameraZ = spotZ;
    velX = velY = velZ = 0;
    ballZone = classifyZone(cameraX, cameraY, cameraZ, false);
    if (resetFlags) {
      GameState.activePiece = null;
      GameState.lastKicker = null;
      GameState.focusReady = false;
    }
  }

  /**
   * Starts a kick from kickingUnit's kickVel, caps the speed by ratings[3] and spreads the
   * direction by ratings[1]. A forced kick with raw speed 400 or more plays track 7. A shot that
   * passes the mode, speed and position gates and heads across the opposing goal line adds to
   * bonusValues[3 + side], and also to [6 + side] when the predicted flight reaches a goal mouth.
   */
  public static final void kickBall(Unit kickingUnit, boolean force) {
    // A different holder (focus) with flag bit 1, a keeper, keeps the ball, and this call is then
    // ignored.
    if (focus != null && focus != kickingUnit && (focus.flags & 1) != 0) {
      return;
    }
    // Spin is reset on every kick, steerable or not.
    velX = kickingUnit.kickVelX;
    velY = kickingUnit.kickVelY;
    velZ = kickingUnit.kickVelZ;
    sideSpin = 0;
    topSpin = 0;
    // Only the cursor unit kicking from height 312 or lower gets steerable spin; quadrant is 1 for
    // (+,+), 8 for (+,-), 2 for (-,+) and 4 for (-,-) signs of velX and velY.
    if (kickingUnit == GameState.cursorEntity && cameraZ <= 312) {
      if (velX >= 0) {
        if (velY >= 0) {
          quadrant = 1;
        } else {
          quadrant = 8;
        }
      } else if (velY >= 0) {
        quadrant = 2;
      } else {
        quadrant = 4;
      }
      // The random upper bound rises with ratings[1], and the result is capped at 8.
      int spin = Engine.min(8, Engine.randomRange(0, kickingUnit.ratings[1] - 4));
      if (kickingUnit.side == 0 ^ GameState.flipped) {
        // The spin bounds are asymmetric and depend on facing xor flipped. For example, spin 8
        // gives -1..4 or -4..1, and maxTopSpin is 7.
        minSideSpin = -spin >> 3;
        maxSideSpin = spin << 2 >> 3;
      } else {
        minSideSpin = -(spin << 2) >> 3;
        maxSideSpin = spin >> 3;
      }
      maxTopSpin = spin * 7 >> 3;
      // applySteering applies input while cooldown counts down from 7, which gives 7 ticks.
      cooldown = 7;
    } else {
      cooldown = 0;
    }
    int dist;
    // dist is the speed before the cap, and the later 400 and 288 tests use this raw value; a
    // zero-length kick leaves focus unchanged.
    if ((dist = Engine.distance3D(velX, velY, velZ)) != 0) {
      focus = null;
      // This caps the speed by ratings[3]. For example, ratings[3] = 15 gives 576*64/64 = 576, and a
      // vector over the cap is scaled down by limit/dist in 8.8 fixed point.
      int limit = 576 * (49 + kickingUnit.ratings[3]) >> 6;
      if (dist > limit) {
        int scale = (limit << 8) / dist;
        velX = velX * scale >> 8;
        velY = velY * scale >> 8;
        velZ = velZ * scale >> 8;
      }
      // The deviation is random, centred on zero, with a width of 16 - ratings[1], and is scaled
      // up for fast or high kicks. It is taken from the uncapped kickVel: offset 2 with kickVelY
      // 256 adds 4 to velX.
      int spread = 16 - kickingUnit.ratings[1];
      int offset = Engine.randomRange(0, (spread << 1) + 1) - spread;
      if (dist > 400) {
        offset *= 3;
      } else if (dist > 288 || cameraZ > 140) {
        offset <<= 1;
      }
      // sideways deviation, perpendicular to the aim direction
      velX += kickingUnit.kickVelY * offset >> 7;
      velY -= kickingUnit.kickVelX * offset >> 7;
    }

    GameState.onEntityTouched(kickingUnit);
    GameState.lastKicker = kickingUnit;
    // lessonProgress moves from 0 to 1, with track 0, only when every game type, state, side,
    // stage and action condition matches this kicker.
    if (16 == GameScreen.gameType && 38 == kickingUnit.currentState && GameScreen.activePlayer == kickingUnit.side && (8 == GameState.currentStage && 23 == kickingUnit.currentAction || 10 == GameState.currentStage && 24 <= kickingUnit.currentAction && kickingUnit.currentAction <= 26) && 0 == GameState.lessonProgress) {
      GameState.lessonProgress = 1;
      AudioMidlet.playTrack(0, false);
    }
    GameState.focusReady = false;
    GameState.markOffsideAtKick(kickingUnit);
    // Zeroing the cached tick makes the next predictBall rebuild the path for the new velocity,
    // unless bonusIndex is 0 at that moment.
    pathCache[0] = 0;
    if (force && dist >= 400) {
      AudioMidlet.playTrack(7, false);
    }
    if (GameState.currentMode == 14 || GameState.currentMode == 15) {
      return;
    }
    if (dist < 288) {
      return;
    }
    int goalX;
    if (kickingUnit.side == 0) {
      if (kickingUnit.posX < 4480) {
        return;
      }
      goalX = 13440;
    } else {
      if (kickingUnit.posX > -4480) {
        return;
      }
      goalX = -13440;
    }
    // The goal line lies at x = +/-13440 and spans y +/-5161. Counting needs dist of at least 288
    // and a kicker at least 4480 into the half it attacks.
    if (Engine.rayCrossesSegment(goalX, -5161, goalX, 5161, cameraX, cameraY, velX, velY)) {
      GameState.bonusValues[3 + kickingUnit.side]++;
      if ((predictZone(32) & 12) != 0) {
        GameState.bonusValues[6 + kickingUnit.side]++;
      }
    }
  }

  /**
   * Acts only for a unit with flag bit 1 and only while GameState.flags has neither bit 16 nor bit
   * 32. Below speed 368 the unit takes the ball at rest; otherwise the ball keeps its horizontal
   * direction but gets a raised elevation and less speed.
   */
  public static final void saveBall(Unit goalie) {
    if ((goalie.flags & 1) == 0 || (GameState.flags & 48) != 0) {
      return;
    }
    int dist;
    if ((dist = Engine.distance3D(velX, velY, velZ)) < 368) {
      focus = goalie;
      velX = 0;
      velY = 0;
      velZ = 0;
    } else {
      int angle = 16;
      int mag = 192;
      // Slower deflections turn more and keep less speed: dist 380 gives angle 16 + 10 = 26 and
      // mag 152 (59 percent), dist 368 gives 32 and 128 (half), and 400 or more gives 16 and 192
      // (75 percent).
      if (dist < 400) {
        angle = 16 - ((400 - dist) * -32768 >> 16);
        mag = 192 - (400 - dist << 9 >> 8);
      }
      // arcSine of velZ/dist in 8.8 is the incoming elevation, which the offset is added to. depth
      // is the new speed: velZ takes its vertical share, and the remaining horizontal length
      // rescales velX and velY by axis/dist, keeping their direction.
      angle += Engine.arcSine((velZ << 8) / dist);
      int depth = dist * mag >> 8;
      velZ = depth * Engine.sin(angle) >> 8;
      int axis = Engine.sqrt(depth * depth - velZ * velZ);
      axis = (axis << 8) / dist;
      velX = axis * velX >> 8;
      velY = axis * velY >> 8;
    }
    GameState.onEntityTouched(goalie);
    GameState.focusReady = false;
    GameState.markOffsideAtKick(goalie);
  }

  /**
   * Returns 1 or 2 beyond y +/-8704 and 0 within x +/-13466; otherwise the end is folded to
   * positive x. The point counts as inside the mouth (4 or 8) only below heightLimit, short of x
   * 14040 and within +/-widthLimit in y. wide enlarges both limits by 256 for predictions.
   */
  private static final int classifyZone(int x, int y, int pointZ, boolean wide) {
    if (y > 8704) {
      return 1;
    }
    if (y < -8704) {
      return 2;
    }
    boolean negX;
    if (x >= 13466) {
      negX = false;
    } else {
      if (x > -13466) {
        return 0;
      }
      x = -x;
      negX = true;
    }
    int heightLimit;
    int widthLimit;
    if (wide) {
      heightLimit = 881;
      widthLimit = 1349;
    } else {
      heightLimit = 625;
      widthLimit = 1093;
    }
    if (pointZ >= heightLimit || x >= 14040 || y <= -widthLimit || y >= widthLimit) {
      if (y > 0) {
        if (negX) {
          return 80;
        }
        return 96;
      }
      if (negX) {
        return 144;
      }
      return 160;
    }
    if (negX) {
      return 4;
    }
    return 8;
  }

  /**
   * Returns the zone of the ball progress ticks ahead and writes the point to targetX/Y/Z. The
   * path is rebuilt at most once per bonusIndex value, so calls in the same tick share it.
   */
  public static final int predictBall(int progress) {
    if (progress < 1 || focus != null) {
      targetX = cameraX;
      targetY = cameraY;
      targetZ = cameraZ;
      return ballZone;
    }
    if (pathCache[0] != GameScreen.bonusIndex) {
      pathCache[0] = GameScreen.bonusIndex;
      // The first segment starts one tick ahead, after the same position step moveBall takes, with
      // an immediate bounce if that step reaches the ground.
      int idx = 1;
      int vx = velX;
      int vy = velY;
      int vz = velZ;

      int px = cameraX + vx;
      int py = cameraY + vy;
      int pz;
      if ((pz = cameraZ + vz) <= 36) {
        pz = 36;
        vz = -(vz * GameState.markerY) >> 8;
      }

      int speed;
      // Only a ball in the air or rebounding at 10 or more gets flight segments; otherwise the
      // path is just the rolling tail.
      if (pz > 36 || vz >= 10) {
        int ax, ay, az;
        // Acceleration copies moveBall's drag of 6 along the velocity plus gravity 10 on z, held
        // constant over each segment.
        if ((speed = Engine.distance3D(vx, vy, vz)) != 0) {
          ax = 6 * vx / speed;
          ay = 6 * vy / speed;
          az = 6 * vz / speed + 10;
        } else {
          ax = 0;
          ay = 0;
          az = 10;
        }

        // vertical speed at the first ground contact and the time until it
        int nextVz = Engine.sqrt(vz * vz + (az * (pz - 36) << 1));
        // Time to landing in 8.8 ticks: with vz 0, az 10 and a height of 500 above the ground,
        // nextVz is 100 and step is 2560, which is 10 ticks.
        int step = (vz + nextVz << 8) / az;

        // Stops while 16 slots remain, which fits at most five 10-int segments plus the sentinel
        // and the 5-int rolling tail.
        int limit = pathCache.length - 16;
        while (idx < limit) {
          pathCache[idx++] = step;

          pathCache[idx++] = px;
          pathCache[idx++] = py;
          pathCache[idx++] = pz;

          pathCache[idx++] = vx;
          pathCache[idx++] = vy;
          pathCache[idx++] = vz;

          pathCache[idx++] = ax;
          pathCache[idx++] = ay;
          pathCache[idx++] = az;

          // sq is step squared in 8.8, and the >> 9 halves a*t*t.
          int sq = step * step >> 8;
          px += (vx * step >> 8) - (ax * sq >> 9);
          py += (vy * step >> 8) - (ay * sq >> 9);

          vx -= ax * step >> 8;
          vy -= ay * step >> 8;
          if (pz > 36) {
            pz = 36;
            // After the first segment the ball starts each hop on the ground, so the hop time is
            // 2*vz/az. The vertical speed and the hop time are both scaled by GameState.markerY/256
            // on every bounce.
            step = ((vz = nextVz * GameState.markerY >> 8) << 9) / az;
          } else {
            vz = vz * GameState.markerY >> 8;
            step = step * GameState.markerY >> 8;
          }
          // This is the same settle threshold as moveBall's bounce, so the cached path stops
          // bouncing where the simulation would.
          if (vz < 10) break;

          speed = Engine.distance3D(vx, vy, vz);
          ax = 6 * vx / speed;
          ay = 6 * vy / speed;
          az = 6 * vz / speed + 10;
        }
      }

      // Tail: sentinel -1, rolling start point, rolling velocity and its planar length.
      pathCache[idx++] = -1;
      pathCache[idx++] = px;
      pathCache[idx++] = py;
      pathCache[idx++] = vx;
      pathCache[idx++] = vy;
      pathCache[idx] = Engine.distance(vx, vy);
    }

    // Ticks in 8.8, minus one because segment 0 already starts a tick ahead.
    int remaining = (progress - 1) << 8;
    int segIdx = 1;
    int segLen;
    // Subtracts each segment length until the time falls inside a segment, then evaluates p + v*t
    // - a*t*t/2 there and classifies the point with the wide mouth.
    while ((segLen = pathCache[segIdx]) != -1) {
      if (remaining <= segLen) {
        targetX = pathCache[++segIdx];
        targetY = pathCache[++segIdx];
        targetZ = pathCache[++segIdx];

        int ox = pathCache[++segIdx];
        int oy = pathCache[++segIdx];
        int oz = pathCache[++segIdx];

        int dx = pathCache[++segIdx];
        int dy = pathCache[++segIdx];
        int dz = pathCache[++segIdx];

        int sq = remaining * remaining >> 8;
        targetX += ox * remaining >> 8;
        targetX -= dx * sq >> 9;
        targetY += oy * remaining >> 8;
        targetY -= dy * sq >> 9;
        targetZ += oz * remaining >> 8;
        targetZ -= dz * sq >> 9;
        return classifyZone(targetX, targetY, targetZ, true);
      }
      remaining -= segLen;
      segIdx += 10;
    }

    // rolling on the ground after the last bounce
    targetX = pathCache[++segIdx];
    targetY = pathCache[++segIdx];

    int ox = pathCache[++segIdx];
    int oy = pathCache[++segIdx];
    int oz;
    if ((oz = pathCache[++segIdx]) != 0) {
      int scaled;
      // Rolling loses GameState.markerX of planar speed per tick, and the tail's last int is the
      // starting planar speed. While the speed lost is below it, the ball moves
      // v*t - v*t*lost/(2*speed). After that it stays at the full stopping distance
      // speed*speed/(2*GameState.markerX).
      if ((scaled = remaining * GameState.markerX >> 8) < oz) {
        // For example, with planar speed 100, markerX 5 and 10 ticks, 50 of the speed is lost, so
        // the ball covers 7.5 ticks' worth of its starting velocity.
        ox = ox * remaining >> 8;
        targetX += ox;
        targetX -= ox * (scaled >>= 1) / oz;

        oy = oy * remaining >> 8;
        targetY += oy;
        targetY -= oy * scaled / oz;
      } else {
        ox *= oz;
        ox /= GameState.markerX << 1;
        targetX += ox;

        oy *= oz;
        oy /= GameState.markerX << 1;
        targetY += oy;
      }
    }

    targetZ = 36;
    return classifyZone(targetX, targetY, targetZ, true);
  }

  /**
   * Predicts 32 ticks ahead and returns that zone at once if it has none of bits 1, 2, 64 or 128.
   * Otherwise it bisects ticks 0..32 for a zone with bit 4 or 8, moving down on a nonzero midpoint
   * zone and up on 0, and returns first if the interval closes without finding one.
   */
  public static final int predictZone(int range) {
    int first;
    if (((first = predictBall(32)) & 195) == 0) {
      return first;
    }

    int mid;
    int lo = 0;
    int hi = 32;
    while (((mid = predictBall((lo + hi) >> 1)) & 12) == 0) {
      if (lo == ((lo + hi) >> 1)) {
        return first;
      }
      if (mid != 0) {
        hi = (lo + hi) >> 1;
      } else {
        lo = (lo + hi) >> 1;
      }
    }
    return mid;
  }

  /**
   * A live holder pins the ball and only refreshes ballZone; a dead holder is dropped and the free
   * ball is simulated.
   */
  public static final void moveBall() {
    int zone;
    if (focus != null) {
      if (!focus.dead) {
        GameState.activePiece = focus;
        GameState.focusReady = false;
        ballZone = classifyZone(cameraX, cameraY, cameraZ, false);
        return;
      }
      focus = null;
    }

    // Every reflection below rewrites this proposed point, and only the final assignments commit
    // it.
    targetX = cameraX + velX;
    targetY = cameraY + velY;
    targetZ = cameraZ + velZ;
    // Beyond y -8704 the boundary at y -9870, up to height 304, counts over x spans chosen by
    // gameType and selectedIndex. A hit mirrors targetY about -9870 and reverses and halves velY.
    if (targetY <= 8704 && cameraY <= 8704) {
      if (targetY < -8704 || cameraY < -8704) {
        if (Engine.crossesSegment(-9870, -256, -9870, 304, cameraY, cameraZ, targetY, targetZ) && (GameScreen.gameType != 2048 && Engine.crossesSegment(-13340, -9870, 13590, -9870, cameraX, cameraY, targetX, targetY) || GameScreen.selectedIndex == 4 && Engine.crossesSegment(-11870, -9870, 12715, -9870, cameraX, cameraY, targetX, targetY) || GameScreen.selectedIndex == 5 && Engine.crossesSegment(-12450, -9870, 11845, -9870, cameraX, cameraY, targetX, targetY))) {
          targetY = -19740 - targetY;
          velY = -(velY << 7) >> 8;
        }
        zone = 2;
      } else {
        zone = 0;
      }
    } else {
      // Beyond y 8704 the lines at y 9510 (height 304) and 9741 (height 530) reflect the same way.
      // Past y 11450, points within x +/-2100 and up to y 13950 meet the slanted wall, mirrored
      // for negative x; any other point there loses its horizontal speed and gets velZ 10.
      if (Engine.crossesSegment(9510, -256, 9510, 304, cameraY, cameraZ, targetY, targetZ) && (Engine.crossesSegment(13800, 9510, 8330, 9510, cameraX, cameraY, targetX, targetY) || Engine.crossesSegment(-13800, 9510, -8330, 9510, cameraX, cameraY, targetX, targetY) || GameScreen.selectedIndex == 4 && (Engine.crossesSegment(4200, 9510, 2010, 9510, cameraX, cameraY, targetX, targetY) || Engine.crossesSegment(-4200, 9510, -2010, 9510, cameraX, cameraY, targetX, targetY)) || GameScreen.gameType != 2048 && (Engine.crossesSegment(4200, 9510, 2450, 9510, cameraX, cameraY, targetX, targetY) || Engine.crossesSegment(-4200, 9510, -2450, 9510, cameraX, cameraY, targetX, targetY)))) {
        targetY = 19020 - targetY;
        velY = -(velY << 7) >> 8;
      }
      if (Engine.crossesSegment(9741, -256, 9741, 530, cameraY, cameraZ, targetY, targetZ) && (Engine.crossesSegment(7375, 9741, 4720, 9741, cameraX, cameraY, targetX, targetY) || Engine.crossesSegment(-7375, 9741, -4720, 9741, cameraX, cameraY, targetX, targetY))) {
        targetY = 19482 - targetY;
        velY = -(velY << 7) >> 8;
      }
      if (targetY > 11450) {
        if (targetY <= 13950 && Engine.abs(targetX) <= 2100) {
          if (targetX > 0) {
            reflectOffWall();
          } else {
            cameraX = -cameraX;
            targetX = -targetX;
            velX = -velX;
            reflectOffWall();
            cameraX = -cameraX;
            targetX = -targetX;
            velX = -velX;
          }
        } else {
          velX = velY = 0;
          velZ = 10;
        }
      }
      zone = 1;
    }

    ballZone = zone;
    // Past x +/-13404, clampBounds ORs the goal-end bits into the y-band zone, and its flag makes
    // the codes name the real end.
    if (targetX <= 13404 && cameraX <= 13404) {
      if (targetX < -13404 || cameraX < -13404) {
        // mirror to reuse the positive-side bounds check
        cameraX = -cameraX;
        targetX = -targetX;
        velX = -velX;
        ballZone |= clampBounds(true);
        cameraX = -cameraX;
        targetX = -targetX;
        velX = -velX;
      }
    } else {
      ballZone |= clampBounds(false);
    }

    // Contact is tested only when the ball is at or below 468 at either end of the tick. The loop
    // does not stop at a contact, so later units test the already reversed velocity and the moved
    // target.
    if (cameraZ <= 468 || targetZ <= 468) {
      for (int i = GameState.units.length; i-- > 0;) {
        Unit u = GameState.units[i];
        if (GameState.lastKicker == u && GameState.activePiece == u || u.dead) {
          continue;
        }

        // Offsets use each unit's previous position, so ball and unit share a time base; a
        // positive dot product means they are separating.
        int rx = cameraX - (u.posX - u.velX);
        int ry = cameraY - (u.posY2 - u.velY);
        int rvx = velX - u.velX;
        int rvy = velY - u.velY;
        long dot;

        if ((dot = rx * rvx + ry * rvy >> 8) > 0) {
          continue;
        }

        long dist2;
        int tHit, projZ;
        // 25600 is 160 squared, the contact radius. Inside it the hit is immediate; otherwise the
        // earliest t with |r + rv*t| = 160 is solved, skipping when there is no root or the hit
        // comes after this tick (disc > len2, t above 1.0 in 8.8).
        if ((dist2 = rx * rx + ry * ry - 25600 >> 8) <= 0) {
          tHit = 0;
          projZ = targetZ;
        } else {
          long len2;
          long disc;
          if ((len2 = rvx * rvx + rvy * rvy >> 8) == 0 || (disc = dot * dot - len2 * dist2) < 0 || (disc = -dot - Engine.sqrt(disc)) > len2) {
            continue;
          }
          tHit = (int) ((disc << 8) / len2);
          projZ = cameraZ + (tHit * velZ >> 8);
        }

        if (projZ > 468) {
          continue;
        }

        GameState.checkOffside(u);
        // Only balls above 140 at contact, and units without ballReach bit 8, are handled here. A
        // ball in front of the unit up to height 405 is turned with damp 20 unless the unit has
        // flag bit 1, has no same-side last kicker, and stands within y +/-3753 and beyond x
        // +/-10624. A ball from behind gets damp 80.
        if (projZ > 140 && (u.ballReach & 8) == 0) {
          int damp;
          if (rx * Engine.cos(u.headingAngle) + ry * Engine.sin(u.headingAngle) >= 0) {
            if (projZ <= 405 && ((u.flags & 1) == 0 || (GameState.lastKicker != null && GameState.lastKicker.side == u.side) || u.posY2 >= 3753 || u.posY2 <= -3753 || u.posX <= 10624 && u.posX >= -10624)) {
              damp = 20;
              if (Engine.distance(rvx, rvy) >= 128) {
                // A relative planar speed of 128 or more also starts action 38/22 on the unit.
                u.startAction(38, 22, u.currentState);
              }
            } else continue;
          } else {
            damp = 80;
          }

          // An overlapping ball is pushed out to 160 from the unit along r (40960 = 160 * 256), or
          // along the heading at zero distance; otherwise it is placed at the contact point.
          if (dist2 <= 0) {
            int len;
            if ((len = Engine.distance(rx, ry)) != 0) {
              int scale = 40960 / len;
              targetX = u.posX + (rx * scale >> 8);
              targetY = u.posY2 + (ry * scale >> 8);
            } else {
              targetX = u.posX + (160 * Engine.cos(u.headingAngle) >> 8);
              targetY = u.posY2 + (160 * Engine.sin(u.headingAngle) >> 8);
            }
          } else {
            targetX = cameraX + (tHit * velX >> 8);
            targetY = cameraY + (tHit * velY >> 8);
            targetZ = projZ;
          }

          // Planar velocity reverses and keeps damp/256, about 8 percent for 20 and 31 percent for
          // 80; rising velZ is damped, falling velZ is kept.
          velX = -(velX * damp) >> 8;
          velY = -(velY * damp) >> 8;
          if (velZ > 0) {
            velZ = velZ * damp >> 8;
          }
          GameState.onEntityTouched(u);
          GameState.focusReady = false;
          // Clearing lastKicker also makes the next applySteering call end the steering window.
          if ((u.flags & 1) == 0) {
            GameState.lastKicker = null;
          }
        }
      }
    }

    if (targetZ > 36) {
      // Each airborne tick applies gravity 10 and drag 6 along the velocity. sideSpin then
      // bends x/y and topSpin lowers z, both in proportion to speed. Renormalising keeps the speed
      // after drag.
      velZ -= 10;
      int speed;
      if ((speed = Engine.distance3D(velX, velY, velZ)) > 6) {
        velX -= 6 * velX / speed;
        velY -= 6 * velY / speed;
        velZ -= 6 * velZ / speed;

        speed -= 6;
        // For example, sideSpin 4, speed 300 and velY 200 change velX by 4*200*300 >> 15 = 7.
        int ox = velX;
        velX -= sideSpin * velY * speed >> 15;
        velY += sideSpin * ox * speed >> 15;
        velZ -= topSpin * velZ * speed >> 15;

        int norm;
        if ((norm = Engine.distance3D(velX, velY, velZ)) != 0) {
          velX = speed * velX / norm;
          velY = speed * velY / norm;
          velZ = speed * velZ / norm;
        }
      } else {
        velX = 0;
        velY = 0;
        velZ = 0;
      }
    } else {
      // Touching the ground ends steering until kickBall sets cooldown again.
      cooldown = -9;
      targetZ = 36;
      // Bounce restitution is GameState.markerY/256, and a rebound under 10 settles. Planar speed then
      // loses GameState.markerX per tick.
      if ((velZ = -(velZ * GameState.markerY) >> 8) < 10) {
        velZ = 0;
      }

      int planar;
      if ((planar = Engine.distance(velX, velY)) > GameState.markerX) {
        velX -= velX * GameState.markerX / planar;
        velY -= velY * GameState.markerX / planar;
      } else {
        velX = 0;
        velY = 0;
      }
    }

    // Committing last lets every check above compare the old position in cameraX/Y/Z with the
    // proposed one.
    cameraX = targetX;
    cameraY = targetY;
    cameraZ = targetZ;
  }

  /**
   * 7 after a steerable kick, 0 after any other kick, and -9 once the ball touches the ground.
   */
  private static int cooldown;

  /**
   * Each call decrements cooldown, and while it stays 0 or more with lastKicker set, reads input
   * into the spin. Once cooldown is negative but above -9, the spin keeps its last value for the
   * rest of the flight.
   */
  public static final void applySteering() {
    if (cooldown <= -9) {
      sideSpin = 0;
      topSpin = 0;
      return;
    }
    if (--cooldown < 0) {
      return;
    }
    if (GameState.lastKicker == null) {
      cooldown = 0;
      return;
    }
    // Unit.updateCounters runs before sharedTable[4] and [5] are read.
    Unit.updateCounters();

    int mask = 4112;
    if (!GameState.oneButtonControls) {
      mask = 4240;
    }
    // topSpin grows by one for each tick a masked key is held; without oneButtonControls the mask
    // adds bit 128.
    if ((GameScreen.keyState[0] & mask) != 0) {
      topSpin++;
    }

    // sideSpin takes whichever of sharedTable[4] and [5] is larger in magnitude, with its sign
    // chosen per quadrant (4 is the default case).
    switch (quadrant) {
    case 8:
      if (Engine.abs(Unit.sharedTable[4]) > Engine.abs(Unit.sharedTable[5])) {
        sideSpin = Unit.sharedTable[4];
      } else {
        sideSpin = Unit.sharedTable[5];
      }
      break;
    case 2:
      if (Engine.abs(Unit.sharedTable[4]) > Engine.abs(Unit.sharedTable[5])) {
        sideSpin = -Unit.sharedTable[4];
      } else {
        sideSpin = -Unit.sharedTable[5];
      }
      break;
    case 1:
      if (Engine.abs(Unit.sharedTable[4]) > Engine.abs(Unit.sharedTable[5])) {
        sideSpin = Unit.sharedTable[4];
      } else {
        sideSpin = -Unit.sharedTable[5];
      }
      break;
    default:
      if (Engine.abs(Unit.sharedTable[4]) > Engine.abs(Unit.sharedTable[5])) {
        sideSpin = -Unit.sharedTable[4];
      } else {
        sideSpin = Unit.sharedTable[5];
      }
      break;
    }

    if (sideSpin < minSideSpin) {
      sideSpin = minSideSpin;
    } else if (sideSpin > maxSideSpin) {
      sideSpin = maxSideSpin;
    }
    // topSpin is capped from above only and never decreases within the window.
    if (topSpin > maxTopSpin) {
      topSpin = maxTopSpin;
    }
  }

  /**
   * Handles the post at (13440, 1093) and the side from there to x 14040, for a path crossing y
   * 1093 below height 625. Passing within 62 of the post reflects x about 13440 or y about 1093,
   * whichever offset is larger, keeps 100/256 of that velocity, clears lastKicker and plays track
   * 8. Crossing the side reflects y, keeps the ball 36 off the plane on its incoming side and
   * keeps 26/256 of velY.
   */
  private static final void clampWalls() {
    if (Engine.crossesSegment(1093, -256, 1093, 625, cameraY, cameraZ, targetY, targetZ)) {
      if (Engine.passesNear(13440, 1093, cameraX, cameraY, targetX, targetY, 62)) {
        collided = true;
        if (Engine.abs(cameraX - 13440) > Engine.abs(cameraY - 1093)) {
          targetX = 26880 - targetX;
          velX = -(velX * 100) >> 8;
        } else {
          targetY = 2186 - targetY;
          velY = -(velY * 100) >> 8;
        }
        GameState.lastKicker = null;
        AudioMidlet.playTrack(8, false);
      }
      if (Engine.crossesSegment(13440, 1093, 14040, 1093, cameraX, cameraY, targetX, targetY)) {
        collided = true;
        targetY = 2186 - targetY;
        if (velY < 0) {
          if (targetY < 1129) {
            targetY = 1129;
          }
        } else if (velY > 0 && targetY > 1057) {
          targetY = 1057;
        }
        velY = -(velY * 26) >> 8;
      }
    }
  }

  /**
   * Resolves the positive goal end for this tick and returns its zone code, using the
   * onNegativeSide variants when the caller mirrored x. Up to four passes run while a pass
   * reflects something: the bar at z 625 with its post corner, both sides through the y mirror,
   * and the back plane at x 14040.
   */
  private static final int clampBounds(boolean onNegativeSide) {
    int hitBackNet = 0;
    boolean fastShot = false;
    int tries = 3;
    do {
      collided = false;
      if (Engine.crossesSegment(-1093, 625, 1093, 625, cameraY, cameraZ, targetY, targetZ)) {
        if (Engine.passesNear(13440, 625, cameraX, cameraZ, targetX, targetZ, 62)) {
          collided = true;
          if (Engine.abs(cameraX - 13440) > Engine.abs(cameraZ - 625)) {
            targetX = 26880 - targetX;
            velX = -(velX * 100) >> 8;
          } else {
            targetZ = 1250 - targetZ;
            velZ = -(velZ * 100) >> 8;
          }
          GameState.lastKicker = null;
          AudioMidlet.playTrack(8, false);
        }
        // Same treatment as the side in clampWalls, but in the x-z plane: the bar reflects z and
        // keeps the ball 36 clear.
        if (Engine.crossesSegment(13440, 625, 14040, 625, cameraX, cameraZ, targetX, targetZ)) {
          collided = true;
          targetZ = 1250 - targetZ;
          if (velZ < 0) {
            if (targetZ < 661) {
              targetZ = 661;
            }
          } else if (velZ > 0 && targetZ > 589) {
            targetZ = 589;
          }
          velZ = -(velZ * 26) >> 8;
        }
      }

      // check both side walls by mirroring the y axis
      clampWalls();
      cameraY = -cameraY;
      targetY = -targetY;
      velY = -velY;
      clampWalls();
      cameraY = -cameraY;
      targetY = -targetY;
      velY = -velY;

      if (Engine.crossesSegment(14040, -256, 14040, 625, cameraX, cameraZ, targetX,
              targetZ) && Engine.crossesSegment(14040, -1093, 14040, 1093, cameraX, cameraY,
              targetX, targetY)) {
        hitBackNet = 1;
        // Records whether the ball met the back plane faster than 160 in x, before the reflection.
        fastShot = velX > 160;
        collided = true;
        targetX = 28080 - targetX;
        if (velX < 0) {
          if (targetX < 14076) {
            targetX = 14076;
          }
        } else if (velX > 0 && targetX > 14004) {
          targetX = 14004;
        }
        velX = -(velX * 26) >> 8;
      }
    } while (collided && tries-- > 0);

    // After the passes, the slanted segment from (14950, 7130) to (14560, -7730), up to height
    // 304, mirrors targetX about the hit point's x and halves velX.
    int[] hitPoint;
    if (Engine.crossesSegment(14950, 7130, 14560, -7730, cameraX, cameraY, targetX,
            targetY) && Engine.crossesSegment((hitPoint = Engine.intersectPoint(14950, 7130,
            14560, -7730, cameraX, cameraY, targetX, targetY))[0], 0, hitPoint[0], 304,
            cameraX, cameraZ, targetX, targetZ)) {
      targetX = (hitPoint[0] << 1) - targetX;
      velX = -(velX << 7) >> 8;
    }

    // Codes match classifyZone's narrow bounds at the resolved target; only a ball left inside the
    // mouth after a back-plane hit calls beginTransition.
    if (targetX < 13466) {
      return 0;
    }
    if (targetZ >= 625 || targetX >= 14040 || targetY <= -1093 || targetY >= 1093) {
      if (targetY > 0) {
        return onNegativeSide ? 80 : 96;
      }
      return onNegativeSide ? 144 : 160;
    }

    if (hitBackNet != 0) {
      GameState.beginTransition(fastShot);
    }
    return onNegativeSide ? 4 : 8;
  }

  /**
   * Mirrors targetX about the point where the path meets the slanted wall from (2100, 11450) to
   * (1560, 13950) below height 550. velX is reversed at full magnitude, since the shift left then
   * right by 8 leaves it unchanged.
   */
  private static final void reflectOffWall() {
    int[] hitPoint;
    if (Engine.crossesSegment(2100, 11450, 1560, 13950, cameraX, cameraY, targetX,
            targetY) && Engine.crossesSegment((hitPoint = Engine.intersectPoint(2100,
            11450, 1560, 13950, cameraX, cameraY, targetX, targetY))[0], 0, hitPoint[0],
            550, cameraX, cameraZ, targetX, targetZ)) {
      targetX = (hitPoint[0] << 1) - targetX;
      velX = -(velX << 8) >> 8;
    }
  }

  /**
   * Hides the ball past y 13950 below height 640 within x +/-1560, and in the band -9870 < y <
   * -9470 under a slope from height 0 at -9470 to 304 at -9870. The band applies when gameType is
   * not 2048 or cameraX lies in the span for selectedIndex 4 or 5; at y -9670 the ball is hidden
   * below z 152.
   */
  public static final boolean isBallVisible() {
    if (cameraY > 13950 && cameraZ < 640 && Engine.abs(cameraX) < 1560) {
      return false;
    }
    if (cameraY < -9470 && cameraY > -9870) {
      if (cameraZ * 400 < 304 * (-9470 - cameraY)) {
        if (GameScreen.selectedIndex == 4 && cameraX > -11870 && cameraX < 12715 || GameScreen.selectedIndex == 5 && cameraX > -12450 && cameraX < 11845 || GameScreen.gameType != 2048) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * The sprite spins faster as the ball moves faster, with a random frame delay below 400 / planar
   * speed; speed 100 gives randomRange(0, 3). A still or paused ball keeps its frame but is still
   * drawn.
   */
  public static final void renderFrame(int drawX, int drawY) {
    if (!GameState.paused) {
      int delayRange;
      if ((delayRange = Engine.distance(velX, velY)) != 0) {
        delayRange = 400 / delayRange;
        animation.setFrameDelay(Engine.randomRange(0, delayRange - 1), false);
        animation.advance();
      }
    }
    animation.draw(drawX, drawY, 0, true);
  }

  /**
   * Skips the band -9870 < y < -9470 and the area past y 11450, except within x +/-2100 up to y
   * 13950.
   */
  public static final void drawShadow() {
    if (cameraY > -9870 && cameraY < -9470) {
      return;
    }
    if (cameraY > 13950 || cameraY > 11450 && Engine.abs(cameraX) > 2100) {
      return;
    }
    // The projection uses z 0, not the ball height, and its result is read back from
    // GameState.targetX/Y.
    GameState.projectPoint(cameraX, cameraY, 0, GameState.flipped);
    int shadowX = GameState.targetX - (shadowFrameWidth >> 1);
    int shadowY = GameState.targetY - 3;
    // shadow frame chosen by height above the ground
    int shadowFrame = Engine.min(shadowFrameCount * cameraZ / 1280, shadowFrameCount - 1);
    // Anchor 20 is TOP|LEFT, and the offsets above centre the 6-high frame on the projected point.
    GameScreen.graphics.drawRegion(shadowImage, shadowFrame * shadowFrameWidth, 0, shadowFrameWidth, 6,
            0, shadowX, shadowY, 20);
  }
}
