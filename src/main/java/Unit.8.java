public final class Unit {

	private static int ANGLE_UNIT = Engine.toFixed(5120);
	private static int bitMask = Engine.toFixed(3355443);
	public int side;
	public int direction;
	public int bitPos;
	public int armorLevel;
	public int appearance;
	public int group;
	public byte kind;
	public int flags;
	public int posX;
	public int posY;
	public int aimX2;
	public int aimY2;
	public int velX;
	public int velY;
	public int speed;
	public int heading;
	private int homeX;
	private int homeY;
	public int range;
	private static int nextFireTick;
	public boolean dead;
	public final static int[] frameTable2 = new int[2];
	public static byte[] mapData2;
	private static final byte[][] mapData = new byte[2][];
	private static final int[][] pathCache = new int[2][];
	public static final int[][] sideStats = new int[2][4];
	public int anchorX;
	public int anchorY;
	public int abilities;
	private static Unit leadUnit;
	private static int shotDx;
	private static int shotDy;
	public int aimX;
	private static Unit pickedUnit;
	private static Unit heldUnit;
	public boolean selected;
	public Animator abilities2;
	private static byte[] sharedBytes;
	public int state = -1;
	public int action = -1;
	private int nextState = -1;
	public int actionParam;
	private int damage;
	private int flagMask;
	private int blockedMask;
	private static int[] allowedMasks = new int[2];
	private Unit target;
	private int pointX;
	private int pointY;
	private int aiState;
	private int animFrame;
	private static int speedCap;
	private int targetX;
	private int targetY;
	private boolean engaged;
	private boolean arriving;
	private int dist2;
	private int contactTimer;
	private int impulseX;
	private int impulseY;
	private int gustX;
	private int gustY;
	private int driftX;
	private int driftY;
	private static final int[][] trackLines = new int[2][4];
	private static int cooldown;
	private static final int[] borderLimits = new int[2];
	private static int edgeFlags;

	public final void applyAction(int tick, int action, int state) {

		// Repeating the action that is already playing in state 38 is ignored, so it does not
		// restart its animation or overwrite nextState.
		if (this.state == 38 && action == this.actionParam) {
			return;
		}

		switch (action) {

		case 0:
			// If the animation cannot start, only the heading is realigned to the current
			// velocity, and the state and action are left untouched.
			if (!abilities2.start(6, 0)) {
				heading = Engine.angleTo(velX, velY);
				return;
			}
			abilities2.setFrameDelay(1, true);
			if ((abilities & 4) != 0) {
				tryBlockAttackers(17);
				RaceCamera.focus = this;
				RaceCamera.cameraZ = 0x24;
				Unit.nextFireTick = GameScreen.frameTick;
			}
			break;

		case 1:
			if (!abilities2.start(8, 0)) {
				heading = Engine.angleTo(velX, velY);
				return;
			}
			abilities2.setFrameDelay(1, true);
			if ((abilities & 4) != 0) {
				RaceCamera.focus = this;
				RaceCamera.cameraZ = 0x24;
				Unit.nextFireTick = GameScreen.frameTick;
			}
			break;

		case 2:
		case 3:
			// Chooses one of two animations from whether the unit faces left (negative cosine),
			// inverted for action 2.
			int t = Engine.cos(heading) < 0 ? 1 : 0;
			t ^= (action == 2 ? 1 : 0);

			int am = (t != 0 ? 29 : 30);
			if (!abilities2.start(am, 0)) {
				heading = Engine.angleTo(velX, velY);
				return;
			}
			abilities2.setFrameDelay(1, true);
			if ((abilities & 4) != 0) {
				tryBlockAttackers(17);
				RaceCamera.focus = this;
				RaceCamera.cameraZ = 0x24;
				Unit.nextFireTick = GameScreen.frameTick;
			}
			break;

		case 4:
		case 5:
			abilities2.start(11, 0);
			abilities2.setFrameDelay(1, true);
			break;

		case 6:
			// The sign of the cross product of heading and shot vector, XORed with facing left,
			// picks the mirrored animation.
			if (((Engine.cos(heading) * Unit.shotDy > Engine
					.sin(heading)
					* Unit.shotDx ? 1 : 0) ^ (Engine.cos(heading) < 0 ? 1 : 0)) != 0) {
				abilities2.start(17, 0);
			} else {
				abilities2.start(18, 0);
			}
			abilities2.setFrameDelay(1, true);
			break;

		case 7:
			abilities2.start(19, 0);
			abilities2.setFrameDelay(1, true);
			break;

		case 8:
			if (((Engine.cos(heading) * Unit.shotDy > Engine
					.sin(heading)
					* Unit.shotDx ? 1 : 0) ^ (Engine.cos(heading) < 0 ? 1 : 0)) != 0) {
				abilities2.start(20, 0);
			} else {
				abilities2.start(21, 0);
			}
			abilities2.setFrameDelay(1, true);
			break;

		case 9:
			abilities2.start(10, 0);
			abilities2.setFrameDelay(1, true);
			break;

		case 10:
			if (!abilities2.start(13, 0)) {
				return;
			}
			abilities2.setFrameDelay(2, true);
			break;

		case 11:
			abilities2.start(50, 0);
			abilities2.setFrameDelay(1, true);
			break;

		case 12:
			abilities2.start(51, 0);
			abilities2.setFrameDelay(1, true);
			break;

		case 13:
			abilities2.start(61, 0);
			abilities2.setFrameDelay(1, true);
			break;

		case 14:
			if (!abilities2.start(14, 0)) {
				return;
			}
			abilities2.setFrameDelay(2, true);
			// Speed is clamped to 37..93 and then scaled by 16/18, so 93 becomes 82 and 37 becomes
			// 32. Velocity is then rebuilt along the heading.
			if (speed < 37) {
				speed = 37;
			} else if (speed > 93) {
				speed = 93;
			}
			speed = speed * 16 / 18;
			velX = Engine.cos(heading) * speed >> 8;
			velY = Engine.sin(heading) * speed >> 8;
			break;

		case 15:
			abilities2.start(9, 0);
			abilities2.setFrameDelay(1, true);
			break;

		case 16:
			if (((Engine.cos(heading) >= 0 ? 1 : 0) ^ (aimX < 0 ? 1 : 0)) != 0) {
				abilities2.start(25, 0);
			} else {
				abilities2.start(26, 0);
			}
			abilities2.setFrameDelay(1, true);
			break;

		case 17:
			if (((Engine.cos(heading) >= 0 ? 1 : 0) ^ (aimX < 0 ? 1 : 0)) != 0) {
				abilities2.start(24, 0);
			} else {
				abilities2.start(27, 0);
			}
			abilities2.setFrameDelay(1, true);
			break;

		case 18:
			RaceCamera.sampleTrack(4);
			// Velocity points at the sampled track target with magnitude about 93. For dx=1000,
			// dy=0 the factor is 23808/1000=23, giving velX=89 because of truncation. A zero
			// distance falls back to the heading.
			int dx2 = RaceCamera.targetX - posX;
			int dy2 = RaceCamera.targetY - posY;
			int d = Engine.distance(dx2, dy2);
			if (d == 0) {
				velX = 93 * Engine.cos(heading) >> 8;
				velY = 93 * Engine.sin(heading) >> 8;
			} else {
				d = 93 * 256 / d;
				velX = dx2 * d >> 8;
				velY = dy2 * d >> 8;
			}
			speed = 93;
			abilities2.start(28, 0);
			abilities2.setFrameDelay(1, true);
			break;

		case 19:
			abilities2.start(35, 0);
			abilities2.setFrameDelay(1, true);
			break;

		case 20:
			abilities2.start(36, 0);
			abilities2.setFrameDelay(1, true);
			break;

		case 21:
			abilities2.start(37, 0);
			int si = Engine.cos(heading);
			int sj = Engine.sin(heading);
			// nearest opposing unit in front of this one
			Unit o = null;
			int md = 0x7fffff;
			// Scans the 11 units from index 11-direction. Only units strictly ahead (positive dot
			// product with the heading) are candidates.
			for (int i2 = 11 - this.direction, m = i2 + 11; i2 != m; i2++) {
				Unit u = GameState.units[i2];
				int ox = u.posX - posX;
				int oy = u.posY - posY;
				if (ox * si + oy * sj <= 0) {
					continue;
				}
				int p = Engine.distance(ox, oy);
				if (o == null || p < md) {
					md = p;
					o = u;
				}
			}
			if (o == null) {
				// With no candidate, the turn side comes from the sign of posY.
				t = posY < 0 ? 1 : 0;
			} else {
				t = (o.posX - posX) * -sj + (o.posY - posY) * si < 0 ? 1 : 0;
			}
			if ((t ^ (Engine.cos(heading) < 0 ? 1 : 0)) != 0) {
				abilities2.start(37, 0);
			} else {
				abilities2.start(38, 0);
			}
			abilities2.setFrameDelay(1, true);
			break;

		case 22:
			if (!abilities2.start(34, 0)) {
				return;
			}
			abilities2.setFrameDelay(0, true);
			break;

		case 23:
			abilities2.start(33, 0);
			abilities2.setFrameDelay(1, true);
			if (speed != 0 && range >= 0xf0) {
				// Advances position by velocity times 46080/speed, shifted by 8. At speed 93,
				// st=495, so velX 93 moves posX by 179. The speed != 0 test guards the division.
				int st = 46080 / speed;
				posX += velX * st >> 8;
				posY += velY * st >> 8;
				updateTargeting();
			}
			break;

		case 24:
			abilities2.start(12, 0);
			abilities2.setFrameDelay(1, true);
			if (speed > 93) {
				speed = 93;
			}
			// With speed capped at 93, damage ranges from 111 at speed 0 to 235 at speed 93, and
			// becomes the new speed.
			damage = 111 + (speed * 344 >> 8);
			speed = damage;
			velX = Engine.cos(heading) * speed >> 8;
			velY = Engine.sin(heading) * speed >> 8;
			nextFireTick = GameScreen.frameTick;
			break;

		case 25:
		case 26:
			if (speed > 93) {
				speed = 93;
			}
			damage = 111 + (speed * 344 >> 8);
			speed = damage;
			velX = Engine.cos(heading) * speed >> 8;
			velY = Engine.sin(heading) * speed >> 8;
			t = action == 25 ? 1 : 0;
			t ^= (Engine.cos(heading) < 0 ? 1 : 0);
			if (t != 0) {
				abilities2.start(15, 0);
			} else {
				abilities2.start(16, 0);
			}
			abilities2.setFrameDelay(1, true);
			Unit.nextFireTick = GameScreen.frameTick;
			break;

		case 27:
			abilities2.start(23, 0);
			abilities2.setFrameDelay(1, true);
			break;

		case 28:
			abilities2.start(48, 0);
			abilities2.setFrameDelay(1, true);
			break;

		case 29:
			abilities2.start(49, 0);
			abilities2.setFrameDelay(1, true);
			break;

		case 30:
			if ((flags & 1) == 0) {
				abilities2.start(32, 0);
				abilities2.setFrameDelay(2, true);
			} else {
				abilities2.start(56, 0);
				abilities2.setFrameDelay(1, true);
				if (RaceCamera.focus == this) {
					RaceCamera.cameraZ = 218;
				}
			}
			break;

		case 31:
			abilities2.start(54, 0);
			abilities2.setFrameDelay(1, true);
			break;

		case 32:
			abilities2.start(55, 0);
			abilities2.setFrameDelay(1, true);
			break;

		case 33:
			abilities2.start(58, 0);
			abilities2.setFrameDelay(1, true);
			break;

		case 34:
			abilities2.start(59, 0);
			abilities2.setFrameDelay(1, true);
			break;

		case 35:
			abilities2.start(60, 0);
			abilities2.setFrameDelay(1, true);
			break;

		case 36:
			abilities2.start(57, 0);
			abilities2.setFrameDelay(1, true);
			break;

		default:
			return;
		}

		// An action already in progress is finished first. If the state passed in is 38, the unit
		// returns afterwards to its current state, unless that state is also 38.
		if (this.state == 38) {
			finishState();
		}

		this.action = 38;
		this.actionParam = action;

		if (state != 38) {
			this.nextState = state;
		} else if (this.state != 38) {
			this.nextState = this.state;
		}

		updateState();

	}

	private final void setFlagMask(int mask) {
		flagMask = mask;
	}

	public final void setBlockedMask(int mask) {
		blockedMask = mask;
	}

	public static final void setAllowedMask(int mask, int action) {
		allowedMasks[action] = mask;
	}

	public final void stopMoving() {
		aiState = 2;
	}

	private final void chaseUnit(Unit u) {
		if (u != null && u != this) {
			target = u;
			aiState = 1;
		}
	}

	private final void setMovePoint(int x, int y) {
		pointX = x;
		pointY = y;
		aiState = 4;
	}

	// Turns the heading one step toward (dx, dy) unless that step overshoots.
	private final void turnToward(int dx, int dy) {
		int k = Engine.cos(heading) * dy - Engine.sin(heading) * dx;

		int h = heading;
		if (k > 0) {
			h += 16;
		} else {
			h -= 16;
		}

		int k2 = Engine.cos(h) * dy - Engine.sin(h) * dx;
		if ((k > 0 && (k2 > 0 || -k2 < k))
				|| (k <= 0 && (k2 < 0 || k2 < -k))) {
			heading = h;
		}
	}

	private final void faceGoal() {

		if (aiState == 1) {
			turnToward(target.posX - posX, target.posY - posY);
		} else if (aiState == 4) {
			turnToward(pointX - posX, pointY - posY);
		} else {
			turnToward(homeX, homeY);
		}

	}

	private final void setAnimFrame(int frame) {
		animFrame = frame;
	}

	public static final void setSpeedCap(int speed) {
		speedCap = speed;
	}

	private final void setTargetPoint(int x, int y, boolean straight,
			boolean forced) {

		targetX = x;
		targetY = y;

		engaged = straight;
		arriving = forced;

		// Sentinel so that the first measured distance always counts as closer.
		dist2 = 0x7fffff;

	}

	private final void targetCell(int cell, boolean topmost) {

		GameState.setCameraCell(cell);
		targetX = GameState.cameraLeft;
		if (topmost) {
			targetY = GameState.cameraTop;
		} else {
			targetY = anchorY;
		}
		engaged = true;
		arriving = true;

		dist2 = 0X7FFFFF;

	}

	public static final void resolveCollisions() {

		int i = 11 << 1;
		while (i-- > 0) {
			Unit u = GameState.units[i];
			u.impulseX = 0;
			u.impulseY = 0;
			u.gustX = 0;
			u.gustY = 0;
			// After contact the timer is -1 and resets to 0, so the unit is tested next frame.
			// Without contact it cycles 0→2→1→0. Pairs where both timers are positive are skipped,
			// so isolated units are tested only every third frame.
			if (u.contactTimer < 0) {
				u.contactTimer = 0;
			} else if (u.contactTimer > 0) {
				--u.contactTimer;
			} else {
				u.contactTimer = 2;
			}
		}

		boolean collect = ((Unit.allowedMasks[0] | Unit.allowedMasks[1])
				& 4) != 0;

		// Visits each unordered pair once: i from 21 down to 1, j below i.
		for (i = 22; i-- > 1;) {

			Unit u1 = GameState.units[i];
			if (u1.dead) {
				continue;
			}
			boolean u1non_ship_stationary = u1.state == 0
					|| u1.state == 13;

			for (int j = 0; j < i; j++) {

				Unit u2 = GameState.units[j];
				if (u2.dead) {
					continue;
				}
				if (u1.contactTimer > 0 && u2.contactTimer > 0) {
					continue;
				}

				int dx = u2.posX - u1.posX;
				int dy = u2.posY - u1.posY;
				int dd = Engine.distance(dx, dy);

				if (dd == 0) {
					continue;
				}

				boolean u2non_ship_stationary = u2.state == 0
						|| u2.state == 13;

				// Overlap push falls off as 16000/dd. At dd=400 it is 40, so the offset is 62. Up
				// to 1600 there is no push, but both units are still marked as in contact.
				if (dd <= 400) {

					int push = 16000 / dd;
					int dx2 = dx * push >> 8;
					int dy2 = dy * push >> 8;

					u1.impulseX -= dx2;
					u1.impulseY -= dy2;
					u2.impulseX += dx2;
					u2.impulseY += dy2;
					u1.contactTimer = -1;
					u2.contactTimer = -1;

				} else if (dd <= 1600) {
					u1.contactTimer = -1;
					u2.contactTimer = -1;
				}

				if (u1.side == u2.side) {
					// a stationary unit pushes its moving team mate away
					if (dd <= 2048 && ((u1.flags | u2.flags) & 1) == 0
							&& u1non_ship_stationary ^ u2non_ship_stationary) {
						int push = 32000 / dd;
						int dx2 = dx * push >> 8;
						int dy2 = dy * push >> 8;
						if (u1non_ship_stationary) {
							u2.impulseX += dx2;
							u2.impulseY += dy2;
						} else {
							u1.impulseX -= dx2;
							u1.impulseY -= dy2;
						}
						u1.contactTimer = -1;
						u2.contactTimer = -1;
					}
				} else if (collect || ((u1.flagMask | u2.flagMask) & 4) != 0) {

					int push;
					// The two formulas meet at dd=1024, where both give 23. Beyond that the push
					// falls with the square of the distance and becomes 0 past about 4940, where
					// no contact is recorded.
					if (dd <= 1024) {
						push = 23808 / dd;
					} else {
						push = 95232 / (dd * dd >> 8);
					}

					if (push != 0) {
						int dx2 = dx * push >> 8;
						int dy2 = dy * push >> 8;
						u1.gustX -= dx2;
						u1.gustY -= dy2;
						u2.gustX += dx2;
						u2.gustY += dy2;
						u1.contactTimer = -1;
						u2.contactTimer = -1;
					}

				}
			}
		}

	}

	public static final void buildSide(int side) {
		int i, pi, si;
		if (side == 0) {
			i = 0;
			// The first unit of each side has flag bit 0 and a fixed anchor. alignUnits does not
			// reposition it.
			GameState.units[0].anchorX = -47 * 256;
		} else {
			i = 1 * 11;
			GameState.units[11].anchorX = 47 * 256;
		}
		GameState.units[i].anchorY = 0;
		GameState.units[i].flags = 1;

		// mapData2 holds two signed bytes (x, y) per unit, at index unit*2.
		pi = i << 1;
		mapData2[pi++] = -47;
		mapData2[pi++] = 0;

		int slot = GameScreen.slotData[side][2];
		si = GameScreen.getTileValue(slot);
		int width, t, min_x, max_x, min_y, max_y, d;
		// Each tile record is 32 bytes: ten (x, y, type) triples, then a big-endian 16-bit offset
		// into assetData at byte 30.
		si <<= 5;
		// The span between the first and tenth x values is scaled to 40, and y is scaled from 254
		// to 68. For example, y=127 becomes 34.
		width = GameScreen.bitTable[si + 27] - GameScreen.bitTable[si + 0];
		min_x = min_y = 0x7fffff;
		max_x = max_y = -0x7fffff;

		for (int j = 1; j < 11; j++) {
			int x, y;

			x = GameScreen.bitTable[si++];
			x = x * 40 / width;

			y = GameScreen.bitTable[si++];
			y = y * 68 / 254;

			t = GameScreen.bitTable[si++];
			GameState.units[i + j].flags = 1 << t;

			if (side == 1 ^ GameState.flipped) {
				y = -y;
			}

			if (max_x < x) {
				max_x = x;
			} else if (min_x > x) {
				min_x = x;
			}

			if (max_y < y) {
				max_y = y;
			} else if (min_y > y) {
				min_y = y;
			}

			mapData2[pi++] = (byte) x;
			mapData2[pi++] = (byte) y;

		}

		// Per side: x span, min x, y span, min y.
		sideStats[side][0] = max_x - min_x;
		sideStats[side][1] = min_x;
		sideStats[side][2] = max_y - min_y;
		sideStats[side][3] = min_y;

		si = ((GameScreen.bitTable[si + 0] & 0xff) << 8)
				| (GameScreen.bitTable[si + 1] & 0xff);

		int numFormationPairs = GameScreen.assetData[si];
		byte tempMapData[] = new byte[numFormationPairs];
		int tempCacheData[] = new int[numFormationPairs];
		int dx, dy;

		int frAutoIndex = 0;
		while (frAutoIndex < numFormationPairs) {
			byte bt = GameScreen.assetData[++si];
			// Each byte links two units of the side, one index in each nibble. Its rest length is
			// the distance between their formation points.
			t = i + ((bt & 0x0f)); /* low 4 bits of bt */
			dx = i + ((bt & 0xf0) >> 4); /* high 4 bits of bt */
			// Subtraction binds tighter than the shift, so the difference is scaled by 256.
			dy = mapData2[dx << 1] - mapData2[t << 1] << 8;
			d = mapData2[(dx << 1) + 1] - mapData2[(t << 1) + 1] << 8;

			tempMapData[frAutoIndex] = bt;
			tempCacheData[frAutoIndex] = Engine.distance(dy, d);
			frAutoIndex++;
		}

		mapData[side] = tempMapData;
		pathCache[side] = tempCacheData;
		frameTable2[side] = slot;

	}

	public static final void flipSides() {
		int i = 1;
		// Negates every y byte of mapData2. Min y becomes minus the old max: min -10 with span 30
		// becomes -20.
		for (int j = GameState.units.length; j-- > 0; i += 2) {
			mapData2[i] = (byte) -mapData2[i];
			Unit u = GameState.units[j];
			if ((u.flags & 1) != 0) {
				u.anchorY = -u.anchorY;
			}
		}
		sideStats[0][3] = -(sideStats[0][2] + sideStats[0][3]);
		sideStats[1][3] = -(sideStats[1][2] + sideStats[1][3]);
	}

	public static final void alignUnits(int side, int x1, int x2, int y1,
			int y2) {

		int[] st = sideStats[side];

		int fx, fy, gx, gy;

		if (side == 0) {
			// Maps formation coordinates linearly into the given rectangle, mirrored in x for side
			// 1. A zero span in sideStats throws ArithmeticException.
			fx = (x2 - x1) / st[0];
			gx = x1 - fx * st[1];
		} else {
			fx = (x1 - x2) / st[0];
			gx = x2 - fx * st[1];
		}

		fy = (y2 - y1) / st[2];
		gy = y1 - fy * st[3];

		int i = 0;
		if (side != 0) {
			i = i + 1 * 11;
		}

		for (int j = i + 11; j-- > i;) {

			Unit u = GameState.units[j];

			if ((u.flags & 1) == 0) {
				u.anchorX = gx + mapData2[(i + u.bitPos) << 1] * fx;
				u.anchorY = gy + mapData2[((i + u.bitPos) << 1) + 1] * fy;
			}
		}

	}

	public static final void resetPositions() {

		for (int i = GameState.units.length; i-- > 0;) {

			Unit u = GameState.units[i];
			if (u.dead) {
				continue;
			}

			u.posX = u.anchorX;
			u.posY = u.anchorY;

			// Jitters the anchor by random(0,128)-64 and turns the unit to face the camera point.
			u.posX += Engine.random(0, 128) - 64;
			u.posY += Engine.random(0, 128) - 64;

			u.velX = 0;
			u.velY = 0;

			int dxa = RaceCamera.cameraX - u.posX;
			int dya = RaceCamera.cameraY - u.posY;

			u.heading = Engine.angleTo(dxa, dya);

		}

	}

	public static final void applyForces(int side) {

		int i, j;
		if (side == 0) {
			i = 0;
		} else {
			i = 11;
		}

		for (j = i + 11; j-- > i;) {
			GameState.units[j].driftX = 0;
			GameState.units[j].driftY = 0;
		}

		byte[] md = mapData[side];
		int[] cd = pathCache[side];

		for (j = md.length; j-- > 0;) {

			Unit u1 = GameState.units[i + (md[j] & 0x0f)];
			Unit u2 = GameState.units[i + ((md[j] & 0xf0) >> 4)];

			if (u1.dead || u2.dead) {
				continue;
			}

			int dx = u2.posX - u1.posX;
			int dy = u2.posY - u1.posY;

			int dd = Engine.distance(dx, dy);

			if (dd == 0) {
				continue;
			}

			// spring force: damping on relative velocity plus stretch from rest length
			int itv = 32 * (((u2.velX - u1.velX) * dx + (u2.velY - u1.velY) * dy)
					/ dd);

			itv += 6 * 32 * (dd - cd[j]);
			// After this division, itv*dx and itv*dy point along the link. Equal and opposite
			// drift keeps the pair's sum at zero.
			itv /= dd;

			int vx = itv * dx;
			int vy = itv * dy;

			u1.driftX += vx;
			u1.driftY += vy;
			u2.driftX -= vx;
			u2.driftY -= vy;

		}

	}

	public static final void setTrackLine(int x1, int y1, int x2, int y2,
			int direction) {

		if (direction == 0) {
			cooldown |= 0x7ff; /* 0,1,2,3,4,5,6,7,8,9,10 */
		} else {
			cooldown |= 0x3ff800; /* 11,12,13,14,15,16,17,18,19,20,21 */
		}

		trackLines[direction][0] = x1;
		trackLines[direction][1] = y1;

		int xo = x2 - x1;
		int yo = y2 - y1;
		// Stores the direction as a unit vector scaled by 256: (3,4) gives (153,204). Coincident
		// endpoints divide by zero.
		int d = Engine.distance(xo, yo);
		trackLines[direction][2] = (xo << 8) / d;
		trackLines[direction][3] = (yo << 8) / d;

	}
	
	public static final void setBorderLimit(int limit, int direction) {

		if (direction == 0) {
			edgeFlags |= 0x7ff;
		} else {
			edgeFlags |= 0x3ff800;
		}
		borderLimits[direction] = limit;

	}
	
	
}
