public final class Unit {
	private static int maxReach = Engine.sqrt(3355443);
	private static final int sideCone = Engine.cos(80);
	private static final int sizeX = Engine.cos(36);
	public int side;
	public int direction;
	public int bitPos;
	public int armorLevel;
	public byte[] ammo = new byte[6];
	public int group;
	public byte kind;
	public static int sharedCount;
	public static int sharedIndex;
	public int flags;
	public int posX;
	public int posY;
	public int velX;
	public int velY;
	public int speed;
	public int heading;
	private int homeX;
	private int homeY;
	public int range;
	private static final byte[][] sideTables = new byte[2][];
	private boolean marked;
	public int abilities;
	public int delay;
	public AnimatedSprite abilities2;
	private static byte[] sharedBytes;
	public int state = -1;
	public static Unit inst2;
	public int aimDelay;
	private int flagMask;
	private int blockedMask;
	private static int[] allowedMasks = new int[2];
	private int animFrame;
	private static int speedCap;
	private int targetX;
	private int targetY;
	private boolean engaged;
	private boolean arriving;
	private int dist2;
	private int impulseX;
	private int impulseY;
	private int gustX;
	private int gustY;
	private int driftX;
	private int driftY;
	private static final int[][] trackLine = new int[2][4];
	private static int lineFlags;
	private static final int[] borderLimits = new int[2];
	private static int edgeFlags;
	private static int boundsFlags;

	/**
	 * Rebuilds velocity from zero each tick out of the forces enabled in the mask, limits it,
	 * picks an animation and then moves. The previous velocity is kept only to limit the change
	 * per tick.
	 */
	private final void applyPhysics() {
		boolean vtol = (this.abilities & 4) != 0;
		int prevVelX = this.velX;
		int prevVelY = this.velY;
		this.velX = 0;
		this.velY = 0;
		int mask;
		// steering toward the target
		if (((mask = (this.flagMask | allowedMasks[this.side]) & ~this.blockedMask) & 0x1) != 0) {
			if (this.animFrame != 0) {
				int deltaX;
				int deltaY;
				// When engaged, the target is a point to reach. Otherwise targetX/targetY is used
				// directly as a direction.
				if (this.engaged) {
					deltaX = this.targetX - this.posX;
					deltaY = this.targetY - this.posY;
				} else {
					deltaX = this.targetX;
					deltaY = this.targetY;
				}
				this.dist2 = Engine.distance(deltaX, deltaY);
				int scale;
				if (!this.engaged) {
					if (this.dist2 != 0) {
						// This is 8.8 fixed point that gives a velocity of length animFrame along
						// the delta. For example, animFrame 40 and dist2 160 give scale 64, and a
						// deltaX of 160 gives 64*160>>8 = 40.
						scale = (this.animFrame << 8) / this.dist2;
						this.velX += scale * deltaX >> 8;
						this.velY += scale * deltaY >> 8;
					}
				} else if (!this.arriving) {
					// Steering stops once the target is closer than one step, so the unit does not
					// overshoot.
					if (this.dist2 >= this.animFrame) {
						scale = (this.animFrame << 8) / this.dist2;
						this.velX += scale * deltaX >> 8;
						this.velY += scale * deltaY >> 8;
					}
				} else if (this.dist2 >= 37) {
					int speed;
					if ((speed = this.dist2 * 34) > this.animFrame * this.animFrame) {
						scale = (this.animFrame << 8) / this.dist2;
					} else {
						scale = (Engine.sqrt(speed) << 8) / this.dist2;
					}
					this.velX += scale * deltaX >> 8;
					this.velY += scale * deltaY >> 8;
				}
			}
		}
		if ((mask & 0x2) != 0) {
			this.velX += this.impulseX;
			this.velY += this.impulseY;
		}
		if ((mask & 0x4) != 0) {
			this.velX += this.gustX;
			this.velY += this.gustY;
		}
		int dist;
		if ((mask & 0x8) != 0) {
			// 6094848 is 93<<16, and 23808>>8 is 93. So drift caps at 93, and the two branches
			// agree at the threshold.
			if ((dist = Engine.distance(this.driftX, this.driftY)) > 23808) {
				int scale = 6094848 / dist;
				this.velX += this.driftX * scale >> 16;
				this.velY += this.driftY * scale >> 16;
			} else {
				this.velX += this.driftX >> 8;
				this.velY += this.driftY >> 8;
			}
		}
		boolean loc;
		int deltaX;
		int deltaY;
		if ((mask & 0x10) != 0) {
			loc = false;
			deltaX = this.posX - Unit.trackLine[this.side][0];
			deltaY = this.posY - Unit.trackLine[this.side][1];
			int cross;
			// This is the cross product of the offset with the line direction. Only a positive
			// side is pushed back, perpendicular to the line.
			if ((cross = deltaX * Unit.trackLine[this.side][3] - deltaY * Unit.trackLine[this.side][2]) > 0) {
				this.velX -= cross * Unit.trackLine[this.side][3] >> 8;
				this.velY += cross * Unit.trackLine[this.side][2] >> 8;
				if (cross > 144) {
					loc = true;
				}
			}
			if (loc) {
				// Each unit owns bit bitPos+direction, which must stay below 32. The bit is
				// cleared whenever the force is off, so no stale bit survives.
				Unit.lineFlags |= 1 << this.bitPos + this.direction;
			} else {
				Unit.lineFlags &= ~(1 << this.bitPos + this.direction);
			}
		} else {
			Unit.lineFlags &= ~(1 << this.bitPos + this.direction);
		}
		if ((mask & 0x20) != 0) {
			loc = false;
			// The range != 0 test guards the division. The flag is set only when the unit is more
			// than 144 inside the limit.
			if (this.range < Unit.borderLimits[this.side] && this.range != 0) {
				int scale = (Unit.borderLimits[this.side] - this.range << 8) / this.range;
				this.velX -= scale * this.homeX >> 8;
				this.velY -= scale * this.homeY >> 8;
				loc = this.range < Unit.borderLimits[this.side] - 144;
			}
			if (loc) {
				Unit.edgeFlags |= 1 << this.bitPos + this.direction;
			} else {
				Unit.edgeFlags &= ~(1 << this.bitPos + this.direction);
			}
		} else {
			Unit.edgeFlags &= ~(1 << this.bitPos + this.direction);
		}
		if ((mask & 0x40) != 0) {
			loc = false;
			// The soft box is ±13440 by ±8704. The flag is set only once the unit is 144 past an
			// edge.
			if (this.posX < -13440) {
				this.velX = Engine.clampLow(-13440 - this.posX, this.velX);
				loc = this.posX < -13584;
			} else if (this.posX > 13440) {
				this.velX = Engine.clampHigh(13440 - this.posX, this.velX);
				loc = this.posX > 13584;
			}
			if (this.posY < -8704) {
				this.velY = Engine.clampLow(-8704 - this.posY, this.velY);
				loc |= this.posY < -8848;
			} else if (this.posY > 8704) {
				this.velY = Engine.clampHigh(8704 - this.posY, this.velY);
				loc |= this.posY > 8848;
			}
			if (loc) {
				Unit.boundsFlags |= 1 << this.bitPos + this.direction;
			} else {
				Unit.boundsFlags &= ~(1 << this.bitPos + this.direction);
			}
		} else {
			Unit.boundsFlags &= ~(1 << this.bitPos + this.direction);
		}
		if (!vtol) {
			// Without vtol, the change in velocity is cut to length 17. A change of 34 gives scale
			// 128 and removes half. With vtol, velocity is instead damped to 3/4.
			if ((dist = Engine.distance(deltaX = this.velX - prevVelX, deltaY = this.velY - prevVelY)) > 17) {
				int scale = (dist - 17 << 8) / dist;
				this.velX -= deltaX * scale >> 8;
				this.velY -= deltaY * scale >> 8;
			}
		} else {
			this.velX -= this.velX >> 2;
			this.velY -= this.velY >> 2;
		}
		this.speed = Engine.distance(this.velX, this.velY);
		if (this.speed != 0) {
			int maxSpeed;
			// The base cap is 156*(49+ammo[4])>>6, which is 119 for ammo[4] 0. It is then capped
			// by speedCap and scaled by (768+(delay>>8))/1024, which is 75% at delay 0.
			if ((maxSpeed = 156 * (48 + (1 + this.ammo[4])) >> 6) > this.speed) {
				maxSpeed = this.speed;
			}
			if (maxSpeed > speedCap) {
				maxSpeed = speedCap;
			}
			int newSpeed = maxSpeed * (768 + (this.delay >> 8)) >> 10;
			// speed is non-zero here, so the division is defined. newSpeed may round to 0.
			int scale = (newSpeed << 8) / this.speed;
			this.velX = this.velX * scale >> 8;
			this.velY = this.velY * scale >> 8;
			this.speed = newSpeed;
		}
		if (this.speed > 93) {
			adjustStamina(-20);
		} else if (this.speed < 37) {
			adjustStamina(4);
		}
		// A stationary unit only picks an idle animation and returns before the position update.
		if (this.speed == 0) {
			if (this.state != 5 && this.state != 25) {
				if (this.state != 35 && this.state != 10) {
					if (this.state == 37) {
						boolean sideMatches;
						if (GameState.currentMode == 16) {
							sideMatches = this.side == (GameState.displayFlags & 0x3);
						} else if (GameState.frameCounter != 4 && GameState.frameCounter != 5) {
							sideMatches = (this.side == 0) ^ ((GameState.flags & 0x4) != 0);
						} else {
							sideMatches = this.side == GameState.activeSide2 && (GameState.flags & 0xc) != 0;
						}
						boolean setAnim;
						if (sideMatches) {
							// dataOffset>>1 is the id of the animation currently playing.
							if (this.abilities2.dataOffset >> 1 == 40) {
								return;
							}
							if (this.abilities2.dataOffset >> 1 != 39) {
								setAnim = this.abilities2.start(39, 0);
								this.abilities2.setPlayback(1, true);
							} else {
								setAnim = true;
							}
						} else {
							if (this.abilities2.dataOffset >> 1 != 45 && this.abilities2.dataOffset >> 1 != 46) {
								if (GameState.currentMode == 16 && Engine.randomInt(0, 2) == 0) {
									setAnim = this.abilities2.start(46, 0);
								} else {
									setAnim = this.abilities2.start(45, 0);
								}
								this.abilities2.setPlayback(1, true);
							} else {
								setAnim = true;
							}
						}
						if (!setAnim) {
							this.abilities2.start(0, 0);
						}
					} else if (vtol && Engine.distance(Ball.velX, Ball.velY) < 32 && this.abilities2.start(31, 1)) {
						this.abilities2.setPlayback(0, false);
						Ball.owner = this;
						Ball.velX = 0;
						Ball.velY = 0;
						Ball.velZ = 0;
						Ball.holdTimer = 36;
					} else if (this.range < 2560) {
						this.abilities2.start(1, 1);
						this.abilities2.setPlayback(0, false);
					} else {
						this.abilities2.start(0, 1);
						this.abilities2.setPlayback(0, false);
					}
				} else {
					this.abilities2.start(47, 0);
					this.abilities2.setPlayback(0, true);
				}
			} else {
				this.abilities2.start(22, 0);
				this.abilities2.setPlayback(0, true);
			}
			finishMove();
			return;
		}
		// pick the animation from the angle between heading and velocity
		int dot = Engine.cos(this.heading) * this.velX + Engine.sin(this.heading) * this.velY;
		int cone = sizeX * this.speed;
		int playback;
		int animId;
		int startMode;
		if (dot >= cone) {
			if ((this.flags & 1) != 0) {
				if (GameState.currentMode != 15 && GameState.currentMode != 14) {
					if (this.state != 10 && this.state != 35) {
						// These thresholds have hysteresis: 41 to enter animation 3 and 32 to keep
						// it. Once 2 is entered, it is kept at any speed.
						if (this.abilities2.dataOffset >> 1 != 3 && this.speed >= 41 || this.abilities2.dataOffset >> 1 == 3 && this.speed >= 32) {
							playback = 1;
							animId = 3;
							startMode = 1;
						} else if (this.abilities2.dataOffset >> 1 != 2 && this.speed >= 19 || this.abilities2.dataOffset >> 1 == 2) {
							playback = 1;
							animId = 2;
							startMode = 1;
						} else {
							playback = 0;
							animId = 1;
							startMode = 1;
						}
					} else {
						playback = 1;
						animId = 53;
						startMode = 1;
					}
				} else {
					playback = 1;
					animId = 5;
					startMode = 1;
				}
				if (this.state == 12) {
					finishMoveAt(this.velX, this.velY);
				} else {
					finishMove();
				}
			} else if (this.state == 37 && (this.side == (GameState.displayFlags & 3) || ((this.side == 0) ^ ((GameState.flags & 4) != 0)))) {
				if (this.aimDelay == 1 && this.dist2 < 1280 && (inst2 == null || inst2 == this || inst2.blockedMask == -1)) {
					playback = 1;
					animId = 40;
					startMode = 0;
				} else {
					if (this.abilities2.dataOffset >> 1 >= 41 && this.abilities2.dataOffset >> 1 <= 44) {
						if (this.abilities2.isFinished()) {
							playback = 1;
							animId = (this.abilities2.dataOffset >> 1) + 1;
							startMode = 1;
						} else {
							playback = 1;
							animId = this.abilities2.dataOffset >> 1;
							startMode = 1;
						}
					} else {
						if (this.aimDelay != 5) {
							animId = 41;
						} else {
							animId = 43;
						}
						playback = 1;
						startMode = 0;
					}
					finishMoveAt(this.velX, this.velY);
				}
			} else if (this.abilities2.dataOffset >> 1 != 4 && this.speed >= 104 || this.abilities2.dataOffset >> 1 == 4 && this.speed >= 87) {
				playback = 1;
				animId = 4;
				startMode = 1;
				finishMoveAt(this.velX, this.velY);
			} else if (this.abilities2.dataOffset >> 1 != 3 && this.speed >= 41 || this.abilities2.dataOffset >> 1 == 3 && this.speed >= 32) {
				playback = 1;
				animId = 3;
				startMode = 1;
				finishMoveAt(this.velX, this.velY);
			} else if (this.abilities2.dataOffset >> 1 != 2 && this.speed >= 19 || this.abilities2.dataOffset >> 1 == 2) {
				playback = 1;
				animId = 2;
				startMode = 1;
				finishMove();
			} else {
				playback = 0;
				animId = 1;
				startMode = 1;
				finishMove();
			}
		} else if (dot > -cone) {
			if ((this.flags & 1) == 0) {
				if (this.speed >= 109 || vtol && this.speed >= 81) {
					// The sign of the heading×velocity cross product picks the left or right
					// reaction.
					if (Engine.cos(this.heading) * this.velY > Engine.sin(this.heading) * this.velX) {
						playReaction(38, 2, this.state);
						return;
					}
					playReaction(38, 3, this.state);
					return;
				}
				if (this.speed < 81 && !vtol) {
					playback = 1;
					animId = 5;
					startMode = 1;
					finishMove();
				} else {
					playback = 1;
					animId = 3;
					startMode = 1;
					finishMoveAt(this.velX, this.velY);
				}
			} else if (this.state == 12) {
				playback = 1;
				animId = 3;
				startMode = 1;
				finishMoveAt(this.velX, this.velY);
			} else {
				playback = 1;
				animId = 5;
				startMode = 1;
				finishMove();
			}
		} else if ((this.flags & 1) == 0) {
			if (this.speed >= 109) {
				// Reaction paths return before the position update, so the unit does not move on
				// that tick.
				playReaction(38, 0, this.state);
				return;
			}
			if (vtol) {
				playReaction(38, 1, this.state);
				return;
			}
			if (this.speed >= 81) {
				playback = 1;
				animId = 3;
				startMode = 1;
				finishMoveAt(this.velX, this.velY);
			} else {
				playback = 1;
				animId = 7;
				startMode = 1;
				finishMove();
			}
		} else if (this.state != 35 && this.state != 10) {
			playback = 1;
			animId = 7;
			startMode = 1;
			finishMove();
		} else {
			playback = 1;
			animId = 52;
			startMode = 1;
			finishMove();
		}
		this.posX += this.velX;
		this.posY += this.velY;
		if (animId != this.abilities2.dataOffset >> 1) {
			if (this.abilities2.start(animId, startMode)) {
				this.abilities2.setPlayback(playback, false);
				return;
			}
			// If animation 2 cannot start, it falls back to 3.
			if (animId == 2) {
				this.abilities2.start(3, 1);
				this.abilities2.setPlayback(1, false);
				return;
			}
		} else if (playback != this.abilities2.playback) {
			this.abilities2.setPlayback(playback, false);
		}
	}
}
