public final class Unit
{
	private static int reach = Engine.sqrt(5120);
	private static final int COS_80 = Engine.cos(80);
	private static final int FACING_LIMIT;
	private static final int SIN_32 = Engine.sin(32);

	public int team, teamBase, slot;
	public byte[] stats = new byte[6];
	public int moveMode;

	public byte kind;

	public static int leftMask, rightMask;
	public int status, posX, posY, targetX, targetY, velX, velY, charge, angle, stamina;
	private int dirX, dirY;
	public int speed;
	private static int lastEventTime;
	public byte number;
	public boolean disabled;
	public int energy;
	private static final byte spriteData[][] = new byte[2][];
	public static final int teamStats[][] = new int[2][4];
	public int homeX, homeY;
	private int moveAngle, moveSpeed;
	private boolean busy, blocked;
	private static int diveDirection;
	private static boolean shotTaken;
	public static int x, y, z, level;
	public int flags;
	public static final int inputState[] = new int[6];
	private static Unit cachedUnit;
	private static int threatX, threatY, threatDist;
	public int rating;
	public int skill;
	public int role;
	private static Unit chaser;
	private static Unit supporter;

	private static int teamCounters[] = new int[2];
	public byte pose;
	public int bonus;

	public boolean onPitch;
	public AnimatedSprite sprite;
	private static byte[] buffer;

	private static short[] shortTable;

	public int prevState = -1, state = -1, nextState = -1;
	private int timer;
	public int step;

	private static final int offsets[] =
	{
		1024, 0,
		-512, 512,
		0, -1024,
		-512, 512
	};

	public static Unit leader;

	public int variant;

	public static int gatherX, gatherY, gatherOffset;

	public static final int entryOrder[] =
	{
		9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 10
	};

	// waypoint pairs (x, y), one route per entry
	private static final int entryPaths[][] =
	{
		{
			16700, 16500,
			17400, 16500,
			16500, 15000,
			17200, 15000,
			15800, 11500,
			16500, 11500,
			14200, 9000,
			14700, 8500
		},

		{
			-650, 16500,
			 650, 16500,
			-650, 15250,
			 650, 15250,
			-650, 8022,
			 650, 8022
		}
	};

	private static int markIndex;

	private static int aimAngle;

	public int lastAction;

	private int physFlags;
	private int physMask;

	private static int[] teamPhysFlags = new int[2];

	private Unit partner;

	private int recovery;
	private int frame;
	private boolean turning, jumping;

	private static int waitMask;

	private static final int[] minDistance = new int[2];
	private static int kickMask;

	private static int holdMask;

	public final void updateState2()
	{
		if (disabled)
		{
			if (state == -1)
			{
				// The + binds tighter than <<, so this clears bit (slot + teamBase). Each unit
				// therefore owns one bit in the shared masks, and that index must stay below 32.
				// Clearing it stops states 3, 4, 5, 20 and 22 from waiting on a unit that no
				// longer acts.
				int mask = ~(1 << slot + teamBase);

				waitMask &= mask;
				kickMask &= mask;
				holdMask &= mask;
				return;
			}

			setAction(-1, true);
		}

		updateDirection();

		if (nextState != state)
		{
			// leave the current state
			switch (state)
			{
			case 0:
			case 2:
				recovery = 2;
				break;

			case 3:
			case 4:
				physMask = 0;
				break;

			case 5:
				resetGlobals();
				stop();
				setStance(0);
				break;

			case 6:
				Match.highlighted = null;
				break;

			case 7:
			case 8:
				setStance(0);
				break;

			case 10:
				exitState35();
				break;

			case 11:
			case 12:
				setStance(0);
				break;

			case 13:
			case 18:
				stop();
				break;

			case 19:
				markIndex = -1;
				setStance(0);
				break;

			case 20:
			case 21:
			case 22:
			case 23:
				setStance(0);
				break;

			case 25:
				stop();
				setStance(0);
				break;

			case 27:
				Match.highlighted = null;
				break;

			case 28:
			case 29:
			case 30:
			case 31:
				setStance(0);
				break;

			case 32:
				stop();
				setStance(0);
				break;

			case 33:
				stop();
				break;

			case 35:
				exitState35();
				break;

			case 36:
				setStance(0);
				break;

			case 37:
				stop();
				setStance(0);
				break;

			case 38:
				leaveState38();
				break;
			}

			// prevState is recorded before the enter switch, because entering 10 depends on it.
			prevState = state;
			state = nextState;

			// enter the new state
			switch (state)
			{
			case 0:
				setMoveMode(1);
				break;

			case 1:
				setMoveMode(1);
				setFrame(0);
				resetGlobals();

				// Only this team's supporter and chaser are cleared; the other team's stay set.
				if (supporter != null && supporter.team == team)
					supporter = null;

				if (chaser != null && chaser.team == team)
					chaser = null;
				break;

			case 2:
				setMoveMode(1);
				break;

			case 3:
				initState3();
				setMoveMode(1);
				setFrame(37);
				setTarget(posX, posY, true, true);
				timer = 0;
				break;

			case 4:
				initState4();
				timer = 0;
				break;

			case 5:
				initState5();
				timer = 0;
				break;

			case 6:
				setMoveMode(1);
				Match.highlighted = this;
				break;

			case 7:
				setStance(-1);
				velX = velY = 0;
				resetGlobals();
				break;

			case 8:
				setStance(96);
				velX = velY = 0;
				setMoveMode(1);
				setFrame(37);
				setTarget(posX, posY, true, true);
				aimAngle = angle;
				break;

			case 9:
				initState9();
				setMoveMode(1);
				setFrame(37);
				setTarget(posX, posY, true, true);
				break;

			case 10:
				// Entering 10 other than from 35 is redirected straight into 35. Both nextState
				// and state are set, so no further transition happens on the next tick. The run-up
				// set below is only reached when 35 hands over to 10.
				if (prevState != 35)
				{
					nextState = 35;
					state = nextState;
					enterState35();
				}
				else
				{
					resetGlobals();
					setStance(-2);
					setFrame(37);
				}
				break;

			case 11:
				setStance(-1);
				setMoveMode(1);
				setFrame(37);
				velX = velY = 0;
				diveDirection = 0;
				timer = 32;
				shotTaken = false;
				break;

			case 12:
				setStance(-1);
				onPitch = false;
				step = 0;
				// Units line up 256 apart from x = -11 << 8 = -2816 for index 0, at y = 8704.
				posX = (slot + teamBase - 11) << 8;
				posY = 34 << 8;
				break;

			case 13:
				setMoveMode(1);
				setFrame(93);
				timer = -Match.teamParams[team][10];

				if (16 == Game.mode && 7 <= Match.scriptStep)
					Match.nextScriptStep();
				break;

			case 14:
				setMoveMode(1);
				stop();
				timer = Match.teamParams[team][8];

				if (supporter != null && supporter.team == team)
					supporter = null;

				if (chaser != null && chaser.team == team)
					chaser = null;
				break;

			case 15:
			case 17:
				setMoveMode(1);
				break;

			case 18:
				{
					timer = 8;

					// A higher stats[3] shortens the pause. For example, 0 gives a shift of 4 and
					// a timer of 8, while 12 gives a shift of 1 and a timer of 4.
					int shift = 4 - (stats[3] >> 2);

					timer -= 8 >> shift;
					setFrame(0);
					setMoveMode(1);
					setPosition
					(
						posX + Engine.cos(angle),
						posY + Engine.sin(angle)
					);
				}
				break;

			case 19:
				setMoveMode(1);
				setStance(-1);
				setTarget(Ball.x, Ball.y, true, true);
				setFrame(93);
				break;

			case 20:
				initState3();
				setMoveMode(0);
				timer = 40;
				break;

			case 21:
				setStance(-1);
				velX = velY = 0;
				break;

			case 22:
				initState4();
				timer = 40;
				break;

			case 23:
				setMoveMode(0);
				setStance(16);
				posX = 0;

				if (team == 0)
				{
					posY = 960;
					angle = -64;
				}
				else
				{
					posY = -960;
					angle = 64;
				}

				updateDirection();
				velX = velY = 0;
				timer = 0;
				break;

			case 24:
				setStance(0);
				setMoveMode(32);

				if (Match.setPieceUnit == null)
				{
					// The home position gets a random offset of about 64 on each axis.
					posX = homeX + Engine.random(0, 128) - 64;
					posY = homeY + Engine.random(0, 128) - 64;
					velX = velY = 0;

					// Per-unit and team flags are combined, minus any bits masked out by physMask.
					// Leaving states 3 and 4 resets physMask.
					int phys = (physFlags | teamPhysFlags[team]) & ~physMask;

					// keep clear of the centre when this flag is set
					if ((phys & 0x20) != 0 && Engine.hypot(posX, posY) < minDistance[team])
						posX = team == 0 ? -minDistance[team] : minDistance[team];

					updateDirection();
					angle = Engine.atan2(dirX, dirY);
				}
				break;

			case 25:
				initState5();
				timer = 40;
				break;

			case 26:
				setMoveMode(1);
				setFrame(37);
				setStance(0);
				timer = 8;
				setTarget(0, 0, false, false);
				break;

			case 27:
				setMoveMode(1);
				setFrame(93);
				setStance(0);
				setTarget(0, 0, false, false);
				Match.highlighted = this;
				break;

			case 28:
				setStance(-1);
				velX = velY = 0;
				timer = 40;
				break;

			case 29:
				setStance(-1);
				velX = velY = 0;
				timer = 16;
				break;

			case 30:
				setMoveMode(1);
				setStance(8);
				setFrame(93);
				// Clearing the low bit keeps step even, so it indexes an (x, y) pair in offsets.
				step = Engine.random(0, offsets.length) & ~1;
				timer = Engine.random(0, 16);
				break;

			case 31:
				setStance(-1);
				timer = 40;
				break;

			case 32:
				setMoveMode(1);
				setStance(64);
				break;

			case 33:
				setMoveMode(1);
				timer = 0;
				break;

			case 34:
				initState9();
				setMoveMode(0);
				timer = 40;
				break;

			case 35:
				enterState35();
				break;

			case 36:
				setStance(-1);
				setMoveMode(1);
				setFrame(37);
				velX = velY = 0;
				diveDirection = Engine.random(0, 5);
				timer = 32;
				shotTaken = false;
				break;

			case 37:
				if (Match.phase == 16)
				{
					// The low two bits of restartInfo hold the team number.
					if (team == (Match.restartInfo & 3))
					{
						int tx, ty;

						if (leader == this)
						{
							tx = gatherX;
							ty = gatherY;

							setMoveMode(1);
							setStance(66);
						}
						else
						{
							// A non-leader goes either 256 to 1280 to the left of gatherX or 256
							// to about 1536 to the right, and up to 2560 below gatherY.
							if (Engine.random(0, 2) == 0)
								tx = gatherX - 1280 + Engine.random(0, 1024);
							else
								tx = gatherX + 256 + Engine.random(0, 1280);

							ty = gatherY - Engine.random(0, 2560);

							setMoveMode(3);
							setStance(64);
						}

						setTarget(tx, ty, true, true);
						setPosition(tx, ty << 1);
						setFrame(125);
					}
					else
					{
						setStance(-1);
						velX = velY = 0;
					}
					break;
				}

				// Team 0 gathers unless Match.flags bit 4 is set, and team 1 gathers only when it
				// is set. Restart types 4 and 5 never gather.
				if (Match.restartType != 4 && Match.restartType != 5 && ((team == 0) ^ ((Match.flags & 4) != 0)))
				{
					setMoveMode(3);
					setStance(64);

					if (leader == this)
						setTarget(gatherX, gatherY, true, true);
					else
					{
						// Each non-leader flips the sign, and every non-negative value also grows
						// by 800. Starting from 0, the offsets go 800, -800, 1600, -1600,
						// spreading units to alternate sides of the gather point.
						gatherOffset = -gatherOffset;

						if (gatherOffset >= 0)
							gatherOffset += 800;

						setTarget(gatherX + gatherOffset, gatherY, true, true);
					}

					setPosition(gatherX, gatherY << 1);
					setFrame(125);
				}
				else
				{
					setStance(-1);
					velX = velY = 0;
				}
				break;
			}
		}

		// per-tick behaviour of the current state
		switch (state)
		{
		case 0:
			if (Match.controlled != this)
			{
				if ((status & 1) != 0)
				{
					setAction(32, true);
					break;
				}

				if (Match.attackingTeam == team)
					setAction(16, true);
				else
					setAction(17, true);

				break;
			}

			if (Match.phase != 3)
			{
				if (Match.attackingTeam != team)
				{
					setAction(1, true);
					break;
				}

				if ((flags & 2) == 0)
				{
					setAction(2, true);
					break;
				}
			}

			if (16 == Game.mode)
			{
				if (0 != Game.menuState)
					break;

				if (8 == Match.scriptStep || 10 == Match.scriptStep)
				{
					if (1 == Match.scriptChoice)
						Match.altScriptStep();
					else
						Match.nextScriptStep();
				}
				else if (9 == Match.scriptStep)
					Match.nextScriptStep();
			}

			pollInput(-1);
			slowDown();
			idle();

			if (Match.phase == 3)
			{
				inputState[1] = 1;
				break;
			}

			if (!tryAutoMove(state))
			{
				int d = dirY;

				if (inputState[1] == 512 && (threatX * Engine.cos(angle) + threatY * Engine.sin(angle)) < -(threatDist * FACING_LIMIT))
				{
					if (threatY > 0)
						d -= 120;
					else
						d += 120;

					if (team == 0)
						setPosition(13440, 0);
					else
						setPosition(-13440, 0);

					flags &= ~4;
				}

				setTarget(dirX, d, false, false);
			}
			break;

		case 1:
			if (Match.controlled != this)
			{
				if ((status & 1) != 0)
				{
					setAction(32, true);
					break;
				}

				if (Match.attackingTeam == team)
					setAction(16, true);
				else
					setAction(17, true);

				break;
			}

			if (Ball.height >= 405)
			{
				setAction(2, true);
				break;
			}

			if (Match.altControls && (Game.input[6] & 0x1010) != 0 ||
				!Match.altControls && (Game.input[4] & 0x80) != 0)
			{
				if (tryPass(2))
				{
					inputState[1] = 1;
					break;
				}
			}

			if (team == Game.humanTeam && !Match.altControls && (Game.input[4] & 0x40000) != 0)
			{
				Match.postEvent(9);
				Unit v[] = Match.findUnits(team, 2, 0, true, true);
				Unit u = this == v[0] ? v[1] : v[0];

				if (null != u)
				{
					Match.selectUnit(u);
					Match.switchedUnit = true;
					Match.switchDelay = 8;
				}

				break;
			}

			if ((Game.input[0] & 0x1010) == 0)
			{
				if (!tryShot(0))
				{
					slowDown();
					idle();
				}

				break;
			}

			if (Match.ballCarrier == null ||
				Match.ballCarrier.team == team ||
				Match.ballCarrier.disabled ||
				(Match.ballCarrier.flags & 2) == 0)
			{
				if (tryShot(0))
					break;

				if (Match.markers[team] == this)
					setTarget(Match.teamData[team][0], Match.teamData[team][1], true, false);
				else
					setTarget(dirX, dirY, false, false);

				setFrame(125);
			}
			else
			{
				if (tryTackle(2))
					break;

				// solve for the time at which the carrier can be intercepted at speed 125
				int dx = Match.ballCarrier.posX - posX;
				int dy = Match.ballCarrier.posY - posY;
				int t = (Match.ballCarrier.velX * Match.ballCarrier.velX + Match.ballCarrier.velY * Match.ballCarrier.velY - 15625) >> 8;
				int u = (Match.ballCarrier.velX * dx + Match.ballCarrier.velY * dy) >> 8;
				int v = (dx * dx + dy * dy) >> 8;
				int d = -1;

				// With t == 0 the equation is linear, so d = -v/u. If u is also 0, d stays -1.
				if (t == 0)
				{
					if (u != 0)
						d = -v / u;
				}
				else
				{
					// If s < 0 there is no real root, and d stays -1 so the unit heads along
					// dirX/dirY. For t > 0 the larger root is taken. For t < 0 the roots have
					// opposite signs, and the -sqrt branch divided by the negative 2t gives the
					// positive one.
					int s = u * u - ((t * v) << 2);

					if (s < 0)
						d = -1;
					else if (s == 0)
						d = -u / (t << 1);
					else if (t > 0)
						d = (-u + Engine.sqrt(s)) / (t << 1);
					else
						d = (-u - Engine.sqrt(s)) / (t << 1);
				}

				int fx, fy;

				// Only a positive time gives a predicted meeting point. It is stored relative to
				// this unit, like dirX/dirY.
				if (d > 0)
				{
					fx = Match.ballCarrier.posX + Match.ballCarrier.velX * d - posX;
					fy = Match.ballCarrier.posY + Match.ballCarrier.velY * d - posY;
				}
				else
				{
					fx = dirX;
					fy = dirY;
				}

				int cx = Match.ballCarrier.posX - posX;
				int cy = Match.ballCarrier.posY - posY;

				// This applies only when the carrier is moving and heading toward this unit. The
				// target is then pushed sideways, perpendicular to the carrier's heading, by
				// 51200/speed, so a slower carrier gives a wider offset: speed 256 gives 200. The
				// sign of the cross product picks the side. The speed != 0 test guards the
				// division.
				if (Match.ballCarrier.dirX * cx + Match.ballCarrier.dirY * cy > 0 && Match.ballCarrier.speed != 0)
				{
					d = 51200 / Match.ballCarrier.speed;

					if (Match.ballCarrier.dirX * cy < Match.ballCarrier.dirY * cx)
					{
						fx -= (Match.ballCarrier.dirY * d) >> 8;
						fy += (Match.ballCarrier.dirX * d) >> 8;
					}
					else
					{
						fx += (Match.ballCarrier.dirY * d) >> 8;
						fy -= (Match.ballCarrier.dirX * d) >> 8;
					}
				}

				setTarget(fx, fy, false, false);

				if (Engine.hypot(fx, fy) < 1024)
					setFrame(Match.speeds[0]);
				else
					setFrame(125);
			}

			limitTurn(-8);
			break;

		case 2:
			if (Match.controlled != this)
			{
				if ((status & 1) != 0)
				{
					setAction(32, true);
					break;
				}

				if (Match.attackingTeam == team)
					setAction(16, true);
				else
					setAction(17, true);

				break;
			}

			if (Match.phase == 3)
			{
				setAction(0, true);
				break;
			}

			if (Match.markers[team] != null && (Match.markers[team].status & 1) != 0)
			{
				setAction(1, true);
				break;
			}

			if (tryScriptedMove())
				break;

			if (Match.teamData[1 - team][5] == 1 && Ball.height < 405)
			{
				setAction(1, true);
				break;
			}

			pollInput(-1);

			if ((flags & 1) != 0 && (inputState[1] == 256 || inputState[1] == 512))
			{
				int goalX;

				if (team == 0)
					goalX = 13440;
				else
					goalX = -13440;

				int toBall = Engine.atan2(Ball.x - posX, Ball.y - posY);
				int toGoal = Engine.atan2(goalX - posX, 0 - posY);

				setPosition
				(
					posX + Engine.cos(toBall) + Engine.cos(toGoal),
					posY + Engine.sin(toBall) + Engine.sin(toGoal)
				);
			}
			else
				stop();

			if ((inputState[1] == 1 || inputState[1] == 2 || inputState[1] == 32 || inputState[1] == 256) &&
				tryShot(0))
				break;

			if (tryAutoMove(0))
				break;

			setFrame(125);

			if (inputState[1] == 1 && (Game.input[0] & 0x1ef0f) != 0)
			{
				int dx = 0;
				int dy = 0;

				if ((Game.input[0] & leftMask) != 0)
					dx = -256;
				else if ((Game.input[0] & rightMask) != 0)
					dx = 256;

				if ((Game.input[0] & 0x701) != 0)
					dy = 256;
				else if ((Game.input[0] & 0x1c002) != 0)
					dy = -256;

				// Each XOR is true when the input's sign on that axis matches the current heading,
				// with a zero input counted as positive. A match on either axis sends the unit
				// straight to the ball.
				if (((dirX > 0) ^ (dx < 0)) || ((dirY > 0) ^ (dy < 0)))
				{
					setTarget(Ball.x, Ball.y, true, true);
					break;
				}
			}

			if (tryDribble())
				break;

			if (Match.markers[team] == this)
				setTarget(Match.teamData[team][0], Match.teamData[team][1], true, true);
			else
				setTarget(Ball.x, Ball.y, true, true);

			break;

		case 3:
			if (Match.stage >= 3 && Game.menuState == 0)
			{
				if ((Game.input[0] & leftMask) != 0)
				{
					if (posY > 0)
					{
						if (posX < 0 && aimAngle < 192 || posX > 0 && aimAngle < 224)
							aimAngle += 4;
					}
					else if (posX < 0 && aimAngle > 64 || posX > 0 && aimAngle > 32)
						aimAngle -= 4;
				}
				else if ((Game.input[0] & rightMask) != 0)
				{
					if (posY > 0)
					{
						if (posX < 0 && aimAngle > 160 || posX > 0 && aimAngle > 192)
							aimAngle -= 4;
					}
					else if (posX < 0 && aimAngle < 96 || posX > 0 && aimAngle < 64)
						aimAngle += 4;
				}

				// The target sits 512 behind the ball along the aim, so the unit lines up on the
				// aim line.
				setTarget(Ball.x - ((512 * Engine.cos(aimAngle)) >> 8), Ball.y - ((512 * Engine.sin(aimAngle)) >> 8), true, true);

				// With no kick bits pending, the timer is reset to 12 and input is polled every
				// tick. While bits are pending, polling continues for at most 12 more ticks, then
				// stops until the mask clears.
				if (kickMask == 0)
					timer = 12;
				else
				{
					if (timer == 0)
						break;

					timer--;
				}

				pollInput(68);

				if (inputState[1] == 4)
					performMove(0);
				else if (inputState[1] == 64)
					performMove(3);
			}
			break;

		case 4:
			if (0 == Game.menuState)
			{
				// This is the same 12-tick grace rule as state 3, but it waits on all three masks.
				if (waitMask != 0 || kickMask != 0 || holdMask != 0)
				{
					if (timer == 0)
						break;

					timer--;
				}
				else
					timer = 12;

				pollInput(4);

				if (inputState[1] == 4 || 16 == Game.mode)
				{
					if (team == 0)
						releaseBall(43, 106);
					else
						releaseBall(-43, -106);
				}
			}
			break;

		case 5:
			markTarget(Match.controlled);

			if (kickMask == 0)
				timer = 12;
			else
			{
				if (timer == 0)
					break;

				timer--;
			}

			pollInput(68);

			if (inputState[1] == 4)
			{
				tryPassTo(Match.controlled, false, 29);
			}
			else
			{
				if (inputState[1] == 64)
					passBall(712, 144 + ((inputState[3] * 208) >> 8), 29);
			}
			break;

		case 6:
			if (Match.phase == 2)
			{
				setAction(0, true);
				break;
			}

			if ((Game.input[1] & 0x1ef0f) == 0)
				setFrame(0);
			else if ((Game.input[6] & 0x1ef0f) != 0)
				setFrame(125);
			else if (frame < 93)
				setFrame(93);

			if ((Game.input[1] & 0x1ef0f) != 0)
			{
				int dx, dy;

				// Sideways movement is limited to within 2560 of the ball's x.
				if ((Game.input[1] & leftMask) != 0 && posX > Ball.x - 2560)
					dx = -256;
				else if ((Game.input[1] & rightMask) != 0 && posX < Ball.x + 2560)
					dx = 256;
				else
					dx = 0;

				if ((Game.input[1] & 0x1c002) != 0)
					dy = -256;
				else if ((Game.input[1] & 0x701) != 0)
					dy = 256;
				else
					dy = 0;

				setTarget(dx, dy, false, false);
			}
			break;

		case 7:
			if (0 == Game.menuState)
			{
				pollInput(512);

				if (inputState[1] == 512)
				{
					shotTaken = true;
					performMove(5);
				}
			}
			break;

		case 8:
			if (Match.stage >= 3 && Game.menuState == 0)
			{
				int gx;

				if (team == 0)
					gx = Ball.x - 13440;
				else
					gx = Ball.x + 13440;

				int aim = aimAngle;

				if (Ball.y > 0 && Engine.abs(gx) < Ball.y)
				{
					if ((Game.input[0] & leftMask) != 0)
						aim += 2;
					else if ((Game.input[0] & rightMask) != 0)
						aim -= 2;
				}
				else if (Ball.y < 0 && Engine.abs(gx) < -Ball.y)
				{
					if ((Game.input[0] & leftMask) != 0)
						aim -= 2;
					else if ((Game.input[0] & rightMask) != 0)
						aim += 2;
				}
				else if (team == 0)
				{
					if ((Game.input[0] & 0x1c002) != 0)
						aim += 2;
					else if ((Game.input[0] & 0x701) != 0)
						aim -= 2;
				}
				else if ((Game.input[0] & 0x1c002) != 0)
					aim -= 2;
				else if ((Game.input[0] & 0x701) != 0)
					aim += 2;

				int cs = Engine.cos(aim);
				int sn = Engine.sin(aim);

				// Angles run 0..255 with 64 as a quarter turn. A new aim is kept only if it points
				// from the ball within 32 (45 degrees) of the goal direction. Otherwise aimAngle
				// keeps its old value.
				if (gx * cs + Ball.y * sn < -Engine.cos(32) * Engine.hypot(gx, Ball.y))
				{
					int ty = Ball.y - ((sn * 1280) >> 8);

					// The run-up point's y is clamped to the range -9270..9310.
					if (ty < -9270)
						ty = -9270;
					else if (ty > 9310)
						ty = 9310;

					setTarget(Ball.x - ((cs * 1280) >> 8), ty, true, true);
					aimAngle = aim;
				}

				pollInput(580);

				if (inputState[1] == 4)
					performMove(8);
				else if (inputState[1] == 64)
					performMove(9);
				else if (inputState[1] == 512)
					performMove(7);
			}
			break;

		case 9:
			{
				int sn = Engine.sin(aimAngle);

				// The aim stays within 32 of horizontal, and team 1 turns the opposite way.
				if ((Game.input[0] & 0x701) != 0 && sn > -SIN_32)
				{
					if (team != 0)
						aimAngle += 4;
					else
						aimAngle -= 4;
				}
				else if ((Game.input[0] & 0x1c002) != 0 && sn < SIN_32)
				{
					if (team == 0)
						aimAngle += 4;
					else
						aimAngle -= 4;
				}

				// The target sits 240/64 of a cosine step behind the ball along the aim.
				setTarget(Ball.x - ((240 * Engine.cos(aimAngle)) >> 6), Ball.y - ((240 * Engine.sin(aimAngle)) >> 6), true, true);
				pollInput(516);

				if (inputState[1] == 4)
					performMove(0);
				else if (inputState[1] == 512)
					performMove(1);
			}
			break;

		case 10:
			timer++;

			// The state ends when control moves away or the timer passes 96.
			if (Match.controlled != this || timer > 96)
			{
				setAction(35, true);
				break;
			}

			if ((Game.input[0] & leftMask) != 0)
			{
				// Sideways steps of 256 are allowed only within x -12672..-10624 for team 0 and
				// 10624..12672 for team 1.
				if (team == 0 && posX > -12672 ||
					team == 1 && posX > 10624)
				{
					setTarget(posX - 256, posY, true, true);
				}
			}
			else if ((Game.input[0] & rightMask) != 0)
			{
				if (team == 0 && posX < -10624 ||
					team == 1 && posX < 12672)
				{
					setTarget(posX + 256, posY, true, true);
				}
			}

			if (Match.phase == 8)
			{
				pollInput(516);

				if (inputState[1] == 4)
					chipBall(Ball.height, 224, 0, 32);
				else
				{
					if (inputState[1] == 512)
					{
						// inputState[3] scales the power from 288 upward; 128 gives 432. Power
						// over 400, which needs inputState[3] of at least 100, picks the 2000
						// distance instead of 1100.
						int power = 288 + ((inputState[3] * 288) >> 8);
						int distance = power > 400 ? 2000 : 1100;
						driveBall(distance, power, 32);
					}
				}
			}
			break;

		case 11:
			if (shotTaken)
			{
				setStance(-2);

				if (team == 0)
					setTarget(-13184, 0, true, true);
				else
					setTarget(13184, 0, true, true);
			}

			if (Match.ballCarrier == null)
			{
				if ((Game.input[4] & 0x701) != 0)
					diveDirection = 1 + Engine.random(0, 2);
				else if ((Game.input[4] & 0x1c002) != 0)
					diveDirection = 3 + Engine.random(0, 2);

				break;
			}

			if (diveDirection == 0)
			{
				if (timer != 0)
				{
					timer--;
					continueMove();
					break;
				}

				setAction(32, true);
				break;
			}

			// Directions 1 and 2 dive to one side and 3 and 4 to the other, and the team mirrors
			// the side. The expression parses as (angle -/+ 64) & 0xff, a quarter turn kept within
			// 0..255.
			if ((diveDirection == 1 || diveDirection == 2) ^ (team == 0))
				moveAngle = angle - 64 & 0xff;
			else
				moveAngle = angle + 64 & 0xff;

			moveSpeed = 256;

			switch (diveDirection)
			{
			case 1:
				startDive(38, 35, 38);
				break;

			case 2:
				startDive(38, 34, 38);
				break;

			case 3:
				startDive(38, 36, 38);
				break;

			case 4:
				startDive(38, 33, 38);
				break;
			}
			break;

		case 12:
			if (Match.stage >= 2)
			{
				int index = entryOrder.length;
				Unit other;

				// wait until the units ahead in the entry order are on their way
				do
				{
					// The walk runs through entryOrder backwards, so unit 10 comes first, then 0,
					// 1 and so on. The loop exits early, doing nothing, at the first earlier unit
					// that is enabled and still at step 0 or 1. Reaching this unit leaves its own
					// position in index, which is used below.
					if (index-- <= 0 || (other = Match.units[teamBase + entryOrder[index]]) == this)
					{
						if (step != entryPaths[Match.routeIndex].length >> 2)
						{
							// Each waypoint row holds x, y for team 0 and then x, y for team 1, so
							// a step is 4 ints and a route has length>>2 steps. Example: team 1,
							// step 1 gives index 6.
							int j_2 = (team << 1) + (step << 2);

							if (step == 0)
							{
								onPitch = true;
								posX = entryPaths[Match.routeIndex][j_2];
								posY = entryPaths[Match.routeIndex][j_2 + 1];
								setMoveMode(1);
								setStance(-2);
								setFrame(93);
							}

							// Being within 93 on both axes counts as reaching the waypoint.
							if (Engine.abs(posX - entryPaths[Match.routeIndex][j_2]) < 93 &&
								Engine.abs(posY - entryPaths[Match.routeIndex][j_2 + 1]) < 93)
							{
								step++;

								if (step < entryPaths[Match.routeIndex].length >> 2)
								{
									j_2 = (team << 1) + (step << 2);
									setTarget(entryPaths[Match.routeIndex][j_2], entryPaths[Match.routeIndex][j_2 + 1], true, false);
									break;
								}

								// The final line-up slot comes from the entry index: index 0 gives
								// x = -3328 and index 10 gives -768, mirrored for team 1.
								if (team == 0)
									setTarget((index << 8) - 3328, 6400, true, true);
								else
									setTarget(3328 - (index << 8), 6400, true, true);
							}
						}

						break;
					}
				}
				while (other.disabled || other.step >= 2);
			}
			break;

		case 13:
			tickState13();
			break;

		case 14:
			if (Match.controlled == this)
			{
				setAction(0, true);
				break;
			}

			if (Match.ballCarrier == this)
			{
				setAction(13, true);
				break;
			}

			if (Match.markers[team] != this)
			{
				if (Match.attackingTeam == team)
					setAction(16, true);
				else
					setAction(17, true);

				break;
			}

			if (Ball.holder != null && (Ball.holder.status & 1) != 0)
			{
				timer = Match.teamParams[team][8];
				break;
			}

			// After an opposing set piece, the marker waits teamParams[team][9] ticks from
			// lastEventTime.
			if (Match.setPieceUnit != null && Match.setPieceUnit.team != team && (lastEventTime + Match.teamParams[team][9] > Game.ticks))
				break;

			if ((flags & 1) == 0)
			{
				setFrame(0);
				stop();
				break;
			}

			if (Match.ballCarrier != null &&
				Match.ballCarrier.team != team &&
				!Match.ballCarrier.disabled &&
				(Match.ballCarrier.flags & 2) != 0)
			{
				if (timer != 0)
				{
					timer--;

					int v = team == 0 ? -13440 : 13440;
					int dx = Match.ballCarrier.posX - posX;
					int dy = Match.ballCarrier.posY - posY;

					// This applies only when the dot product with the vector to the carrier is
					// positive. Here v is the end opposite to the goalX used in state 2.
					if ((Match.ballCarrier.posX - v) * dx + Match.ballCarrier.posY * dy > 0)
					{
						int dot = Match.ballCarrier.dirX * dx + Match.ballCarrier.dirY * dy;

						if (dot > 0)
						{
							if (speed > 1024)
							{
								setTarget(Match.teamData[team][0], Match.teamData[team][1], true, true);
								setFrame(93);
								timer = Match.teamParams[team][8];
								break;
							}

							setFrame(0);
							break;
						}

						int d = (Engine.hypot(dx, dy) * Match.ballCarrier.speed) >> 8;

						// This compares dir against |D| * speed / 256, treating dir as
						// speed-scaled. A carrier heading at this unit within 32 makes it hold
						// still.
						if (dot < -Engine.cos(32) * d)
						{
							setFrame(0);
							break;
						}

						// The chase point leads the carrier along its facing by
						// teamParams[team][7].
						int ox = Engine.cos(Match.ballCarrier.angle) * Match.teamParams[team][7] >> 8;
						int oy = Engine.sin(Match.ballCarrier.angle) * Match.teamParams[team][7] >> 8;

						setTarget(Match.ballCarrier.posX + ox, Match.ballCarrier.posY + oy, true, true);
						setFrame(93);
						timer = Match.teamParams[team][8];
						break;
					}
				}

				if (isInRange(2) && ((flags & 4) != 0 || Match.ballCarrier == null || Match.ballCarrier.charge <= 0))
				{
					if (tryTackle(15))
						break;
				}

				if
				(
					team != Game.humanTeam &&
					Match.teamData[1 - team][5] != 0 &&
					speed <= 540 &&
					Ball.height <= 72 &&
					lastEventTime + Match.teamParams[team][11] <= Game.ticks &&
					isInRange(2) &&
					(Engine.cos(angle) * dirX + Engine.sin(angle) * dirY >= 32 * speed)
				)
				{
					if (tryPass(15))
						break;
				}

				if (tryShot(13))
					break;

				int fx = dirX;
				int fy = dirY;

				int dx = Match.ballCarrier.posX - posX;
				int dy = Match.ballCarrier.posY - posY;

				if (Match.ballCarrier.dirX * dx + Match.ballCarrier.dirY * dy > 0 && Match.ballCarrier.speed != 0)
				{
					int d = 51200 / Match.ballCarrier.speed;

					if (Match.ballCarrier.dirX * dy < Match.ballCarrier.dirY * dx)
					{
						fx -= (d * Match.ballCarrier.dirY) >> 8;
						fy += (d * Match.ballCarrier.dirX) >> 8;
					}
					else
					{
						fx += (d * Match.ballCarrier.dirY) >> 8;
						fy -= (d * Match.ballCarrier.dirX) >> 8;
					}
				}

				setTarget(fx, fy, false, false);
				setFrame(Match.teamParams[team][6]);
				limitTurn(-8);
			}
			else
				setAction(15, true);
			break;

		case 15:
			tickState15();
			break;

		case 16:
			tickState16();
			break;

		case 17:
			tickState17();
			break;

		case 18:
			timer--;

			if (timer <= 0)
			{
				if ((status & 1) != 0)
				{
					setAction(32, true);
					break;
				}

				if (Match.controlled == this)
				{
					setAction(1, true);
					break;
				}

				setAction(17, true);
			}
			break;

		case 19:
			tickState19();
			break;

		case 20:
			if (timer != 0)
			{
				timer--;
				break;
			}

			if (Match.stage >= 3 && kickMask == 0)
				performMove(4);
			break;

		case 21:
			if (Match.setPieceUnit != null)
			{
				if ((status & 1) != 0)
				{
					setAction(32, true);
					break;
				}

				if (Match.attackingTeam == team)
					setAction(16, true);
				else
					setAction(17, true);
			}
			break;

		case 22:
			if (timer != 0)
				timer--;
			else if (waitMask == 0 && kickMask == 0 && holdMask == 0)
			{
				if (team == 0)
					releaseBall(43, 106);
				else
					releaseBall(-43, -106);
			}
			break;

		case 23:
			if ((flags & 4) != 0)
			{
				setAction(13, true);
				Match.triggerEvent(2);
			}
			else if (timer == 0 && Match.setPieceUnit != null)
			{
				// Setting timer to 1 latches this branch so it runs only once.
				timer = 1;
				physFlags = 1;
				frame = 93;
			}

			setTarget(Ball.x, Ball.y, true, false);
			Match.entering[team] = this;
			break;

		case 24:
			if (Match.phase == 2)
			{
				if ((status & 1) != 0)
				{
					setAction(32, true);
					break;
				}

				setAction(17, true);
			}
			break;

		case 25:
			if (timer != 0)
			{
				timer--;

				if (timer < 16 && kickMask == 0 && tryPassTo(null, true, 29))
					break;

				markTarget(findTeammate(528, 224, false, false));
			}
			else
			{
				if (kickMask == 0)
					tryPassTo(null, false, 29);
			}
			break;

		case 26:
			tickState26();
			break;

		case 27:
			tickState27();
			break;

		case 28:
			tickState28();
			break;

		case 29:
			tickState29();
			break;

		case 30:
			tickState30();
			break;

		case 31:
			tickState31();
			break;

		case 32:
			tickState32();
			break;

		case 33:
			tickState33();
			break;

		case 34:
			tickState34();
			break;

		case 35:
			tickState35();
			break;

		case 36:
			tickState36();
			break;

		case 37:
			tickState37();
			break;

		case 38:
			tickState38();
			break;
		}

		// No advance is done while in state 38 or about to enter it.
		if (state != 38 && nextState != 38)
			advance();
	}
}
