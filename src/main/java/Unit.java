/**
 * Models one unit of GameState.units (a side's units start at index 0 or 11) and drives it each
 * tick. updateAi first carries out any state change queued by requestState, running the exit case
 * of the old state and then the entry case of the new one. It then runs the current state's logic,
 * and finally advance turns the enabled forces into velocity, moves the unit and picks its
 * animation. State 38 is special: startAction starts an animation-driven action, updateAction
 * steps it, and it hands over to returnState when done. Many static fields are shared scratch: the
 * pass and shot planners leave a kick in shotDx/shotDy/shotDz/planarSpeed for tryManeuver,
 * sharedTable holds the controlled unit's input menu, and overLineMask, tooCloseMask and
 * boundsFlags keep one bit per unit. Static builders load the formation points, spring links and
 * root motion that advance and updateAction read later.
 */
public final class Unit {

    /**
     * scaleA and scaleB are fixed multipliers taken once from Engine.sqrt. planShot, clearUpfield
     * and loftPass multiply square roots of height differences by them in 8.8 fixed point: scaleA
     * gives the vertical kick speed, and scaleB the flight-time factor that the planar distance is
     * divided or multiplied by.
     */
    private static int scaleA = Engine.sqrt(0x1400);
    private static int scaleB = Engine.sqrt(0x333333);
    /**
     * sizeR and sizeS hold Engine.cos values, that is cosines scaled by 256. clearUpfield compares
     * a dot product against the distance times one of them, so it accepts only cells inside a cone
     * around the heading. isWithinRange starts its aim limit at sizeR.
     */
    private static final int sizeR = Engine.cos(0x50);
    private static final int sizeS = Engine.cos(0x20);
    /**
     * tableT is the cosine behind the "ahead of the heading" tests across the class (loftPass,
     * crossBall, tryChargedShot, tryManeuver and state 0). tableU spreads tableT - sizeR over 160
     * speed units, so at speed 400 isWithinRange's limit of sizeR + ((160 * tableU) >> 8) comes
     * back to about tableT.
     */
    private static final int tableT;
    // tableT is assigned inside this initializer so that Engine.cos is called only once for it
    private static final int tableU = ((tableT = Engine.cos(0x20)) - sizeR << 8) / 160;
    /**
     * Three more cosine and sine constants. findTarget requires sizeV in non-strict mode before a
     * clear candidate wins at once, and sizeW bounds the sine of setPieceAim in state 9. sizeX
     * times moveSpeed is the cone that advance uses to tell forward, sideways and backward running
     * apart.
     */
    private static final int sizeV = Engine.cos(0x20);
    private static final int sizeW = Engine.sin(0x20);
    private static final int sizeX = Engine.cos(0x24);
    /**
     * side is 0 or 1. Side 0 attacks toward x = 13440 and side 1 toward -13440, so most of the
     * geometry below mirrors on it.
     */
    public int side;
    /**
     * teamBase is the index of this side's first unit in GameState.units, which buildSide lays out
     * as 0 and 11. The opponents are the eleven entries from 11 - teamBase, and teamSlot +
     * teamBase is this unit's bit in the shared masks.
     */
    public int teamBase;
    public int teamSlot;
    public int squadSlot;
    public final int index;
    /**
     * Six rating bytes. The code reads ratings[0] and ratings[1] together in tryManeuver, and
     * ratings[0] alone through rollChance and ratings[1] in action 21. ratings[2] is read through
     * isInRange, ratings[3] for the pause of state 18 and for marking, ratings[4] for the speed
     * cap in advance, and ratings[5] for the keeper's dive delay.
     */
    public byte[] ratings;
    /**
     * initSprites reads appearance: bits 2 and 3 pick the GameState.spriteImages entry, and bits 0
     * and 1 pick the atlas in GameState.imageArray, with 3 clamped to 2.
     */
    public int appearance;
    public int group;
    public byte kind;
    public byte substitutionRole;
    public Unit substitutionPartner;
    public String label;
    /**
     * Key masks for left and right, assigned outside this class. Every left/right test ANDs them
     * with one GameScreen.keyState entry.
     */
    public static int leftKeys;
    public static int rightKeys;
    /**
     * Bit 1 marks the side's first unit, to which buildSide gives flags 1. That unit goes to state
     * 32 where others go to 16 or 17, gets the nine-layer sprite, and is skipped by contacts,
     * tackles and markers. The other units get a single bit 1 << t from the formation data, which
     * tickState16, getAimMask and getFireMask read in groups (4, 16, 0xc0, 6, 0x38).
     */
    public int flags;
    /**
     * World position. When its bit is on, the bounds force in advance holds units inside x
     * -13440..13440 and y -8704..8704.
     */
    public int posX;
    public int posY2;
    /**
     * The point where updateTargeting expects the unit to be: runSpeed * 6 along its current
     * target, or the unit itself when runSpeed is 0. The pass planners aim at this point rather
     * than at posX/posY2.
     */
    public int aimPointX;
    public int aimPointY;
    /**
     * Velocity in world units per tick. Every advance call rebuilds it from the forces and then
     * limits it.
     */
    public int velX;
    public int velY;
    /**
     * Length of the velocity after advance's limits. Actions such as 14, 18, 24 and 25 set it
     * themselves.
     */
    public int moveSpeed;
    public int headingAngle;
    /**
     * Assigned outside this class. setMode resets it to -1, and tickState16 reads it as row * 32 +
     * column.
     */
    public int cellIndex;
    private static int boostHoldCount;
    /**
     * Offset and distance from this unit to RaceCamera.cameraX/cameraY. updateTargeting refreshes
     * them at the start of each updateAi and after any repositioning.
     */
    private int ballDx;
    private int ballDy;
    public int ballDistance;
    /**
     * GameScreen.bonusIndex stamped when a kick, slide or feint happens. The keeper's dive delay
     * and the waits in states 14 and 15 count ticks from it. It is static, so any unit's kick
     * restarts the count.
     */
    private static int nextFireTick;
    /**
     * The opponent this unit follows in state 17. It is assigned outside this class.
     */
    public Unit markPartner;
    public byte cardFlags;
    /**
     * Every scan in this class skips dead units. updateAi drives a dead unit to state -1 and then
     * only clears its mask bits.
     */
    public boolean dead;
    /**
     * draw reads bit 1 to choose the row of the arrow shown over the pass target.
     */
    public int offsideFlags;
    /**
     * buildSide stores each side's formation slot here.
     */
    public static final int[] frameTable2 = new int[2];
    public static byte[] formationPoints;
    /**
     * The formation's spring links, per side. Each byte names two units of the side, one by its
     * low nibble and one by its high nibble. linkLengths holds each link's rest length, which
     * buildSide computes from formationPoints scaled by 256.
     */
    private static final byte[][] formationLinks = new byte[2][];
    private static final int[][] linkLengths = new int[2][];
    /**
     * Per side: the x span, minimum x, y span and minimum y of the formation points. setBounds
     * uses them to stretch the formation into a rectangle.
     */
    public static final int[][] formationBounds = new int[2][4];
    /**
     * Home position, from setBounds or fixed by buildSide for the first unit. States 16, 17, 24
     * and 32 and resetPositions send the unit back to it.
     */
    public int anchorX;
    public int anchorY;
    /**
     * The keeper's planned dive. diveAngle is the direction (0..255) and diveStepScale an 8.8
     * factor on the table steps, where 256 leaves them unscaled. diveLob and diveMirrored pick one
     * of the actions 33 to 36.
     */
    private int diveAngle;
    private int diveStepScale;
    private boolean diveLob;
    private boolean diveMirrored;
    private boolean divePlanned;
    /**
     * Static, so both keepers share it. 0 means stay, and 1 to 4 pick a dive action in states 11
     * and 36.
     */
    private static int diveDirection;
    /**
     * The taker sets it in states 7 and 28. Keepers in states 11 and 36 read it to start moving
     * toward the goal line.
     */
    private static boolean penaltyKicked;
    /**
     * Distance and speed thresholds for planShot's low branch, assigned outside this class.
     */
    public static int rollPassRange;
    public static int lowShotRange;
    public static int lowShotSpeedSq;
    public static int lowShotSpeedCut;
    /**
     * The proximity bits rebuilt by updateTargeting (1, 2 and 4), plus bit 8, which several
     * actions OR in while they run.
     */
    public int ballReach;
    /**
     * The controlled unit's input menu, shared by all units. [0] is the tick of the last change
     * and [1] the current choice. tryAutoMove acts on the choices 4 (passToReceiver), 8
     * (playGiveAndGo), 16 (playThroughBall), 64 (loftPass), 128 (crossBall), 512 (tryChargedShot)
     * and 1024 (tryFeint). 1 is idle, 2 means fire is held, and 32 and 256 are charging. [2]
     * counts presses, [3] is the charge 0..256, and [4] and [5] are aim steps.
     */
    public static final int[] sharedTable = new int[6];
    /**
     * A one-entry cache for isVisible: the tick, the unit and the result of the last evaluation.
     */
    private static int visibleTick;
    private static Unit visibleUnit;
    private static boolean visibleResult;
    /**
     * Scratch for the kick being planned. planShot, findTarget and the pass and shot helpers fill
     * shotDx/shotDy/shotDz, planarSpeed (the speed used for checks and caps), targetDist and
     * cosAim (the cosine between heading and target, times 256). tryManeuver copies the vector
     * into kickVelX/Y/Z. Because these fields are static, a later plan by any unit overwrites
     * them.
     */
    private static int shotDx;
    private static int shotDy;
    private static int shotDz;
    private static int planarSpeed;
    private static int targetDist;
    private static int cosAim;
    /**
     * The kick velocity that RaceCamera.kickBall receives together with this unit.
     */
    public int kickVelX;
    public int kickVelY;
    public int kickVelZ;
    /**
     * A shared run-to point. tryLockTarget and playThroughBall write it, and chaseLockedTarget
     * follows it.
     */
    private static int[] anchorPoint = new int[2];
    /**
     * Index into GameState.playerCounters[side], which scales stamina use and recovery.
     */
    public byte accelClass;
    /**
     * Stamina, 0..65536. advance scales the capped speed by (768 + (stamina >> 8)) / 1024, so full
     * stamina gives 1024/1024 and a tired unit loses up to a quarter of its speed.
     */
    public int stamina;
    public boolean onPitch;
    public AnimatedSprite unitSprite;
    /**
     * Direction bucket 0..4, set by updateAnimState from the heading. computeLaunchPoint and the
     * dive code fold it into three pose rows.
     */
    private int animState;
    /**
     * Sprite data that initSprites loads once, on first use, and every unit shares. releaseCaches
     * drops it.
     */
    private static byte[] buffer;
    private static byte[] spriteMeta;
    private static short[] frameTable;
    private static short[] frameOffsets;
    /**
     * -1 means none. updateAi applies a transition whenever requestedState differs from
     * currentState.
     */
    public int previousState;
    public int currentState;
    public int requestedState;
    /**
     * The state entered when the running action (state 38) finishes.
     */
    private int returnState;
    /**
     * A per-state counter. Most states count it down to 0, while states 10, 13 and 33 count it up.
     */
    private int stateTimer;
    /**
     * Reused per state: the waypoint number in state 12 and an even index into scanOffsets in
     * state 30.
     */
    public int focusY;
    private static final int[] scanOffsets = {
        1024, 0, -512, 512, 0, -1024, -512, 512
    };
    /**
     * The unit that leads the celebration. The others gather around gatherX/gatherY, with
     * gatherOffset spreading them.
     */
    public static Unit gatherLeader;
    /**
     * Celebration variant, set by rollMood. advance plays animation 40 for mood 1 near its target,
     * and starts 43 instead of 41 for mood 5.
     */
    public int mood;
    public static int gatherX;
    public static int gatherY;
    public static int gatherOffset;
    /**
     * The team slots in the order in which state 12 lets them walk out.
     */
    public static final int[] entryOrder = {
        9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 10
    };
    /**
     * One row per GameState.stadiumLayout. Each waypoint takes four values, x and y for side 0 and
     * then x and y for side 1, read at (side << 1) + (focusY << 2). The first row holds four
     * waypoints and the second three.
     */
    private static final int[][] entryWaypoints = {
        {
            16700, 16500, 17400, 16500, 16500, 15000, 17200, 15000, 15800, 11500, 
            16500, 11500, 14200, 9000, 14700, 8500
        }, {
            -650, 16500, 650, 16500, -650, 15250, 650, 15250, -650, 8022, 
            650, 8022
        }
    };
    private static int pendingAction;
    /**
     * The set-piece taker's aim, 0..255. It is static and so shared; states 3, 8 and 9 turn it
     * with the keys and keep the taker behind the point along it.
     */
    private static int setPieceAim;
    /**
     * The action played in state 38; finishAction leaves it at -1.
     */
    public int currentAction;
    /**
     * For each action 0 to 13, one (x, y) root motion offset per tick, filled by loadRootMotion.
     */
    private static short[][][] rootMotion;
    /**
     * The speed at the start of a slide (actions 24 to 26). Each tick the slide loses damage / 6
     * or damage / 5 of it.
     */
    private int damage;
    /**
     * Force bits for advance: 1 steering to the target, 2 contact impulse, 4 opponent gust, 8
     * formation drift, 0x10 hold line, 0x20 keep away from the point, 0x40 pitch bounds. The
     * active set is (flagMask | allowedMasks[side]) & ~blockedMask, so setMoveMode adds per-unit
     * forces, setTeamForces adds team-wide ones and setStance removes them.
     */
    private int flagMask;
    private int blockedMask;
    private static int[] allowedMasks = new int[2];
    /**
     * What finishMove turns toward: faceMode 1 faces facedUnit, 4 faces facePointX/facePointY, and
     * any other value faces the point.
     */
    private Unit facedUnit;
    private int facePointX;
    private int facePointY;
    private int faceMode;
    /**
     * The requested run speed, where 0 stops steering. The code uses 37, 93 and 125, or a team
     * parameter.
     */
    private int runSpeed;
    /**
     * Upper bound that advance applies to every unit's speed, set by setSpeedCap.
     */
    private static int speedCap;
    /**
     * Steering target. With targetIsPoint it is a point to reach; otherwise it is a direction
     * whose length does not matter. slowOnApproach makes advance brake near the point.
     */
    private int targetX;
    private int targetY;
    private boolean targetIsPoint;
    private boolean slowOnApproach;
    /**
     * Distance to the target from the last updateTargeting or advance call. setTarget and turnTo
     * reset it to 0x7fffff.
     */
    private int dist2;
    /**
     * Throttle for computeContacts: -1 after a contact, then 0, 2, 1, 0 and so on, so a unit
     * without contacts is checked one tick in three.
     */
    private int contactTimer;
    /**
     * Per-tick forces. computeContacts writes the impulse (push from a nearby unit) and the gust
     * (push between opponents), and applyFormationSprings writes the drift. advance adds each to
     * the velocity when its bit is on.
     */
    private int impulseX;
    private int impulseY;
    private int gustX;
    private int gustY;
    private int driftX;
    private int driftY;
    /**
     * Per side, a point on the hold line and the line's direction as an 8.8 unit vector, set by
     * setHoldLine.
     */
    private static final int[][] holdLines = new int[2][4];
    /**
     * One bit per unit (teamSlot + teamBase), set while it is over the hold line; tooCloseMask and
     * boundsFlags work the same way for the keep-away ring and the pitch bounds. The waiting
     * states 3, 4, 5, 20, 22, 25 and 31 hold until the masks they test are 0.
     */
    private static int overLineMask;
    /**
     * The radius, per side, that the keep-away force holds units outside, set by
     * setKeepAwayRadius.
     */
    private static final int[] keepAwayRadius = new int[2];
    private static int tooCloseMask;
    private static int boundsFlags;

    /**
     * Starts with no state (-1 in all four state fields), direction bucket 2 and full stamina.
     * side, teamBase and the rating values are not set here.
     */
    public Unit(int index) {
        this.ratings = new byte[6];
        this.animState = 2;
        this.previousState = -1;
        this.currentState = -1;
        this.requestedState = -1;
        this.returnState = -1;
        this.index = index;
        stamina = 65536;
    }

    /**
     * Sets teamSlot from mode and rebuilds the sprite. It then parks the unit at a fixed start
     * point, stopped and facing the point.
     */
    public final void setMode(int mode) {
        // Modes 11 and up fold onto 0 and up, so 3 and 14 both give teamSlot 3. There is no range
        // check: 25 gives 14 and -1 stays -1.
        if (mode < 11) {
            teamSlot = mode;
        } else {
            teamSlot = mode - 11;
        }
        if (teamSlot == 0) {
            // This only sets bit 1 and never clears it, so a later call with a nonzero teamSlot
            // leaves it set.
            flags |= 1;
        }
        // This runs after flag bit 1 is set because initSprites chooses the sprite variant from
        // that bit.
        initSprites();
        posX = 14592;
        posY2 = 10200;
        cellIndex = -1;
        velX = 0;
        velY = 0;
        faceMode = 2;
    }

    /**
     * Drops the static caches. initSprites reloads its data on demand, but rootMotion,
     * formationPoints and the link arrays stay null until loadRootMotion and buildSide run again,
     * and updateAction and applyFormationSprings read them.
     */
    public static final void releaseCaches() {
        visibleUnit = null;
        lastActor = null;
        lastTarget = null;
        gatherLeader = null;
        buffer = null;
        frameTable = null;
        spriteMeta = null;
        frameOffsets = null;
        // formationLinks and linkLengths are final, so their slots are nulled instead of the arrays
        // being replaced.
        formationLinks[0] = null;
        formationLinks[1] = null;
        linkLengths[0] = null;
        linkLengths[1] = null;
        formationPoints = null;
        rootMotion = null;
    }

    /**
     * The give-and-go lock. lastActor is the unit that played the pass, and lastTarget the unit
     * that should run to anchorPoint. tryLockTarget sets both to the passer, playThroughBall sets
     * lastTarget to the receiver, and entering state 1 or 14 drops whichever belongs to this
     * unit's side.
     */
    private static Unit lastActor;
    private static Unit lastTarget;

	/**
	 * One tick of this unit. A dead unit first falls to state -1. updateTargeting then refreshes
	 * ballDx/ballDy/ballReach, so the transition code and the per-tick code both see current
	 * values. The per-tick switch runs in the same call as a transition, so a new state already
	 * acts on its first tick.
	 */
	public final void updateAi()
	{
		if (dead)
		{
			if (currentState == -1)
			{
				// The + binds tighter than <<, so this clears bit (teamSlot + teamBase). Each unit
				// therefore owns one bit in the shared masks, and that index must stay below 32.
				// Clearing it stops states 3, 4, 5, 20 and 22 from waiting on a unit that no
				// longer acts.
				int mask = ~(1 << teamSlot + teamBase);

				overLineMask &= mask;
				tooCloseMask &= mask;
				boundsFlags &= mask;
				return;
			}

			// A dead unit still in a state is sent to -1 here. The transition below runs the old
			// state's exit case this same tick, and the next call takes the early return above.
			requestState(-1, true);
		}

		updateTargeting();

		if (requestedState != currentState)
		{
			// leave the current state
			switch (currentState)
			{
			case 0:
			case 2:
				faceMode = 2;
				break;

			case 3:
			case 4:
				blockedMask = 0;
				break;

			case 5:
				resetInput();
				faceBall();
				setStance(0);
				break;

			case 6:
				GameState.lastKicker = null;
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
				faceBall();
				break;

			case 19:
				pendingAction = -1;
				setStance(0);
				break;

			case 20:
			case 21:
			case 22:
			case 23:
				setStance(0);
				break;

			case 25:
				faceBall();
				setStance(0);
				break;

			case 27:
				GameState.lastKicker = null;
				break;

			case 28:
			case 29:
			case 30:
			case 31:
				setStance(0);
				break;

			case 32:
				faceBall();
				setStance(0);
				break;

			case 33:
				faceBall();
				break;

			case 35:
				exitState35();
				break;

			case 36:
				setStance(0);
				break;

			case 37:
				faceBall();
				setStance(0);
				break;

			case 38:
				finishAction();
				break;
			}

			// previousState lets the entry of state 10 tell whether it comes from 35, and lets
			// tickState35 avoid sending the unit back to 10.
			previousState = currentState;
			currentState = requestedState;

			// enter the new state
			switch (currentState)
			{
			case 0:
				setMoveMode(1);
				break;

			case 1:
				setMoveMode(1);
				setRunSpeed(0);
				resetInput();

				// Team mates may hold the give-and-go lock. When it belongs to this unit's side it
				// is dropped, so chaseLockedTarget and attackLockedTarget stop acting on that
				// side.
				if (lastTarget != null && lastTarget.side == side)
					lastTarget = null;

				if (lastActor != null && lastActor.side == side)
					lastActor = null;
				break;

			case 2:
				setMoveMode(1);
				break;

			case 3:
				initState3();
				setMoveMode(1);
				setRunSpeed(37);
				// A point target at the unit's own position, with slow approach, keeps it where
				// initState3 put it until the keys move the aim.
				setTarget(posX, posY2, true, true);
				stateTimer = 0;
				break;

			case 4:
				initState4();
				stateTimer = 0;
				break;

			case 5:
				initState5();
				stateTimer = 0;
				break;

			case 6:
				setMoveMode(1);
				// lastKicker marks this unit as the taker; leaving state 6 clears it again.
				GameState.lastKicker = this;
				break;

			case 7:
				setStance(-1);
				velX = velY = 0;
				resetInput();
				break;

			case 8:
				setStance(96);
				velX = velY = 0;
				setMoveMode(1);
				setRunSpeed(37);
				setTarget(posX, posY2, true, true);
				// The aim starts from the current heading, and the per-tick case turns it with the
				// keys.
				setPieceAim = headingAngle;
				break;

			case 9:
				initState9();
				setMoveMode(1);
				setRunSpeed(37);
				setTarget(posX, posY2, true, true);
				break;

			case 10:
				// Entering 10 other than from 35 is redirected straight into 35. Both requestedState
				// and currentState are set, so no further transition happens on the next tick. The
				// run-up set below is only reached when 35 hands over to 10.
				if (previousState != 35)
				{
					requestedState = 35;
					currentState = requestedState;
					enterState35();
				}
				else
				{
					resetInput();
					setStance(-2);
					setRunSpeed(37);
				}
				break;

			case 11:
				setStance(-1);
				setMoveMode(1);
				setRunSpeed(37);
				velX = velY = 0;
				// diveDirection 0 means no dive is chosen yet; the keys choose one in the per-tick
				// case.
				diveDirection = 0;
				stateTimer = 32;
				penaltyKicked = false;
				break;

			case 12:
				setStance(-1);
				onPitch = false;
				focusY = 0;
				// Lines the units up off the pitch along y = 8704 (34 << 8), one every 256 in x:
				// the unit with slot index 0 stands at -2816 and index 21 at 2560.
				posX = (teamSlot + teamBase - 11) << 8;
				posY2 = 34 << 8;
				break;

			case 13:
				setMoveMode(1);
				setRunSpeed(93);
				// A negative timer that tickState13 counts up. The computer's carrier takes no
				// passing decision until it reaches 0, unless its threat flags include 0x100.
				stateTimer = -GameState.teamAiParams[side][10];

				if (16 == GameScreen.gameType && 7 <= GameState.currentStage)
					GameState.completeLesson();
				break;

			case 14:
				setMoveMode(1);
				faceBall();
				stateTimer = GameState.teamAiParams[side][8];

				if (lastTarget != null && lastTarget.side == side)
					lastTarget = null;

				if (lastActor != null && lastActor.side == side)
					lastActor = null;
				break;

			case 15:
			case 17:
				setMoveMode(1);
				break;

			case 18:
				{
					stateTimer = 8;

					// A higher ratings[3] shortens the pause. For example, 0 gives a shift of 4 and
					// a timer of 8, while 12 gives a shift of 1 and a timer of 4.
					int shift = 4 - (ratings[3] >> 2);

					stateTimer -= 8 >> shift;
					setRunSpeed(0);
					setMoveMode(1);
					// The face point lies one step along the heading (cos and sin scaled by 256),
					// so the unit keeps its present facing through the pause.
					setFacePoint
					(
						posX + Engine.cos(headingAngle),
						posY2 + Engine.sin(headingAngle)
					);
				}
				break;

			case 19:
				setMoveMode(1);
				setStance(-1);
				setTarget(RaceCamera.cameraX, RaceCamera.cameraY, true, true);
				setRunSpeed(93);
				break;

			case 20:
				initState3();
				setMoveMode(0);
				// 40 ticks pass before the per-tick case lets the kick happen.
				stateTimer = 40;
				break;

			case 21:
				setStance(-1);
				velX = velY = 0;
				break;

			case 22:
				initState4();
				stateTimer = 40;
				break;

			case 23:
				setMoveMode(0);
				setStance(16);
				// The unit is placed at x 0 and 960 off the centre line, facing the line.
				// updateTargeting then recomputes ballReach for the new place.
				posX = 0;

				if (side == 0)
				{
					posY2 = 960;
					headingAngle = -64;
				}
				else
				{
					posY2 = -960;
					headingAngle = 64;
				}

				updateTargeting();
				velX = velY = 0;
				stateTimer = 0;
				break;

			case 24:
				setStance(0);
				setMoveMode(32);

				if (GameState.lastKicker == null)
				{
					// With no taker yet, the unit is scattered up to 64 around its anchor and then
					// faced toward the point.
					posX = anchorX + Engine.randomRange(0, 128) - 64;
					posY2 = anchorY + Engine.randomRange(0, 128) - 64;
					velX = velY = 0;

					// Per-unit and team flags are combined, minus any bits masked out by blockedMask.
					// Leaving states 3 and 4 resets blockedMask.
					int phys = (flagMask | allowedMasks[side]) & ~blockedMask;

					// keep clear of the centre when this flag is set
					if ((phys & 0x20) != 0 && Engine.distance(posX, posY2) < keepAwayRadius[side])
						posX = side == 0 ? -keepAwayRadius[side] : keepAwayRadius[side];

					updateTargeting();
					headingAngle = Engine.angleOf(ballDx, ballDy);
				}
				break;

			case 25:
				initState5();
				stateTimer = 40;
				break;

			case 26:
				setMoveMode(1);
				setRunSpeed(37);
				setStance(0);
				stateTimer = 8;
				// A zero direction target: advance finds dist2 0 and adds no steering velocity, so
				// the unit stands.
				setTarget(0, 0, false, false);
				break;

			case 27:
				setMoveMode(1);
				setRunSpeed(93);
				setStance(0);
				setTarget(0, 0, false, false);
				GameState.lastKicker = this;
				break;

			case 28:
				setStance(-1);
				velX = velY = 0;
				stateTimer = 40;
				break;

			case 29:
				setStance(-1);
				velX = velY = 0;
				stateTimer = 16;
				break;

			case 30:
				setMoveMode(1);
				setStance(8);
				setRunSpeed(93);
				// randomRange(0, 8) with the low bit cleared gives an even start index into
				// scanOffsets.
				focusY = Engine.randomRange(0, scanOffsets.length) & ~1;
				stateTimer = Engine.randomRange(0, 16);
				break;

			case 31:
				setStance(-1);
				stateTimer = 40;
				break;

			case 32:
				setMoveMode(1);
				setStance(64);
				break;

			case 33:
				setMoveMode(1);
				stateTimer = 0;
				break;

			case 34:
				initState9();
				setMoveMode(0);
				stateTimer = 40;
				break;

			case 35:
				enterState35();
				break;

			case 36:
				setStance(-1);
				setMoveMode(1);
				setRunSpeed(37);
				velX = velY = 0;
				// A random dive for the computer's keeper; 0 keeps it in the middle.
				diveDirection = Engine.randomRange(0, 5);
				stateTimer = 32;
				penaltyKicked = false;
				break;

			case 37:
				if (GameState.currentMode == 16)
				{
					// The low two bits of GameState.displayFlags hold the team number.
					if (side == (GameState.displayFlags & 3))
					{
						int tx, ty;

						// The leader runs to the gather point itself. The others pick a random
						// spot to the left or right of it and up to 2560 lower in y.
						if (gatherLeader == this)
						{
							tx = gatherX;
							ty = gatherY;

							setMoveMode(1);
							setStance(66);
						}
						else
						{
							if (Engine.randomRange(0, 2) == 0)
								tx = gatherX - 1280 + Engine.randomRange(0, 1024);
							else
								tx = gatherX + 256 + Engine.randomRange(0, 1280);

							ty = gatherY - Engine.randomRange(0, 2560);

							setMoveMode(3);
							setStance(64);
						}

						setTarget(tx, ty, true, true);
						setFacePoint(tx, ty << 1);
						setRunSpeed(125);
					}
					else
					{
						setStance(-1);
						velX = velY = 0;
					}
					break;
				}

				// Team 0 gathers unless GameState.flags bit 4 is set, and team 1 gathers only when it
				// is set. Restart types 4 and 5 never gather.
				if (GameState.frameCounter != 4 && GameState.frameCounter != 5 && ((side == 0) ^ ((GameState.flags & 4) != 0)))
				{
					setMoveMode(3);
					setStance(64);

					if (gatherLeader == this)
						setTarget(gatherX, gatherY, true, true);
					else
					{
						// gatherOffset flips sign for each non-leader and grows by 800 each time
						// it turns non-negative. Starting from 0, the offsets handed out are 800,
						// -800, 1600, -1600 and so on.
						gatherOffset = -gatherOffset;

						if (gatherOffset >= 0)
							gatherOffset += 800;

						setTarget(gatherX + gatherOffset, gatherY, true, true);
					}

					setFacePoint(gatherX, gatherY << 1);
					setRunSpeed(125);
				}
				else
				{
					// The other team stands still with every force blocked.
					setStance(-1);
					velX = velY = 0;
				}
				break;
			}
		}

		// per-tick behaviour of the current state
		switch (currentState)
		{
		// Case 0: the controlled unit with the point in reach. If it loses the cursor it is handed
		// over: to 32 for the flag-1 unit, to 16 when its side is GameState.slotCount, and to 17
		// otherwise.
		case 0:
			if (GameState.cursorEntity != this)
			{
				if ((flags & 1) != 0)
				{
					requestState(32, true);
					break;
				}

				if (GameState.slotCount == side)
					requestState(16, true);
				else
					requestState(17, true);

				break;
			}

			// Outside mode 3, losing GameState.slotCount to the other side sends it to 1, and
			// losing reach (ballReach bit 2) sends it to 2.
			if (GameState.currentMode != 3)
			{
				if (GameState.slotCount != side)
				{
					requestState(1, true);
					break;
				}

				if ((ballReach & 2) == 0)
				{
					requestState(2, true);
					break;
				}
			}

			if (16 == GameScreen.gameType)
			{
				if (0 != GameScreen.awayScore)
					break;

				if (8 == GameState.currentStage || 10 == GameState.currentStage)
				{
					if (1 == GameState.lessonProgress)
						GameState.requestExit();
					else
						GameState.completeLesson();
				}
				else if (9 == GameState.currentStage)
					GameState.completeLesson();
			}

			updateBehaviour(-1);
			updateRunBoost();
			steerByKeys();

			if (GameState.currentMode == 3)
			{
				sharedTable[1] = 1;
				break;
			}

			// tryAutoMove carries out a chosen menu action or a dribble touch. Only when it
			// declines does the unit steer by direction toward the point.
			if (!tryAutoMove(currentState))
			{
				int d = ballDy;

				// While a shot is charged, and the last planned shot vector points backward out of
				// the tableT cone, three things happen. The unit aims 120 to one side of the point
				// in y, turns toward x = ±13440, and drops bit 4 of ballReach for the rest of this
				// tick.
				if (sharedTable[1] == 512 && (shotDx * Engine.cos(headingAngle) + shotDy * Engine.sin(headingAngle)) < -(targetDist * tableT))
				{
					if (shotDy > 0)
						d -= 120;
					else
						d += 120;

					if (side == 0)
						setFacePoint(13440, 0);
					else
						setFacePoint(-13440, 0);

					ballReach &= ~4;
				}

				setTarget(ballDx, d, false, false);
			}
			break;

		// Case 1: the controlled unit without the point. It hands over as in case 0, goes to 2
		// once RaceCamera.cameraZ reaches 405, and otherwise chases.
		case 1:
			if (GameState.cursorEntity != this)
			{
				if ((flags & 1) != 0)
				{
					requestState(32, true);
					break;
				}

				if (GameState.slotCount == side)
					requestState(16, true);
				else
					requestState(17, true);

				break;
			}

			if (RaceCamera.cameraZ >= 405)
			{
				requestState(2, true);
				break;
			}

			// The tackle key is keyState[6] 0x1010 with one-button controls and keyState[4] 0x80
			// otherwise. A successful trySlideTackle resets the menu to 1.
			if (GameState.oneButtonControls && (GameScreen.keyState[6] & 0x1010) != 0 ||
				!GameState.oneButtonControls && (GameScreen.keyState[4] & 0x80) != 0)
			{
				if (trySlideTackle(2))
				{
					sharedTable[1] = 1;
					break;
				}
			}

			// Without one-button controls, keyState[4] 0x40000 moves the cursor to the nearer of
			// the two closest team mates that is not this unit.
			if (side == GameScreen.activePlayer && !GameState.oneButtonControls && (GameScreen.keyState[4] & 0x40000) != 0)
			{
				GameState.completeLessonStep(9);
				Unit v[] = GameState.findNearestList(side, 2, 0, true, true);
				Unit u = this == v[0] ? v[1] : v[0];

				if (null != u)
				{
					GameState.setFocus(u);
					GameState.focusReady = true;
					GameState.focusTimer = 8;
				}

				break;
			}

			// With fire (keyState[0] 0x1010) not held, the unit traps the point if it can, or else
			// runs by the keys.
			if ((GameScreen.keyState[0] & 0x1010) == 0)
			{
				if (!tryShot(0))
				{
					updateRunBoost();
					steerByKeys();
				}

				break;
			}

			// With no opposing carrier in reach, the unit chases: to its side's intercept point
			// when it is GameState.interceptors[side], or else straight at the point.
			if (GameState.activePiece == null ||
				GameState.activePiece.side == side ||
				GameState.activePiece.dead ||
				(GameState.activePiece.ballReach & 2) == 0)
			{
				if (tryShot(0))
					break;

				if (GameState.interceptors[side] == this)
					setTarget(GameState.interceptInfo[side][0], GameState.interceptInfo[side][1], true, false);
				else
					setTarget(ballDx, ballDy, false, false);

				setRunSpeed(125);
			}
			else
			{
				if (tryTackle(2))
					break;

				// solve for the time at which the carrier can be intercepted at speed 125
				int dx = GameState.activePiece.posX - posX;
				int dy = GameState.activePiece.posY2 - posY2;
				// t, u and v are the coefficients of a quadratic in the meeting time. They come
				// from the carrier's squared speed less 15625 (125 squared), the projection of its
				// velocity on the offset, and the squared offset, each shifted down 8. t == 0,
				// when the carrier runs at 125, leaves a linear equation.
				int t = (GameState.activePiece.velX * GameState.activePiece.velX + GameState.activePiece.velY * GameState.activePiece.velY - 15625) >> 8;
				int u = (GameState.activePiece.velX * dx + GameState.activePiece.velY * dy) >> 8;
				int v = (dx * dx + dy * dy) >> 8;
				int d = -1;

				if (t == 0)
				{
					if (u != 0)
						d = -v / u;
				}
				else
				{
					// If s < 0 there is no real root, and d stays -1 so the unit heads along
					// ballDx/ballDy. For t > 0 the larger root is taken. For t < 0 the roots have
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
				// this unit, like ballDx/ballDy.
				if (d > 0)
				{
					fx = GameState.activePiece.posX + GameState.activePiece.velX * d - posX;
					fy = GameState.activePiece.posY2 + GameState.activePiece.velY * d - posY2;
				}
				else
				{
					fx = ballDx;
					fy = ballDy;
				}

				int cx = GameState.activePiece.posX - posX;
				int cy = GameState.activePiece.posY2 - posY2;

				// If the carrier's point lies on this unit's side of it (positive dot), the target
				// moves along the perpendicular of the carrier's offset by (offset * 51200 /
				// ballDistance) >> 8. That is about 200 whatever the carrier's distance: 200 at
				// ballDistance 200, and still 200 at 400. The sign of the cross product picks
				// which way.
				if (GameState.activePiece.ballDx * cx + GameState.activePiece.ballDy * cy > 0 && GameState.activePiece.ballDistance != 0)
				{
					d = 51200 / GameState.activePiece.ballDistance;

					if (GameState.activePiece.ballDx * cy < GameState.activePiece.ballDy * cx)
					{
						fx -= (GameState.activePiece.ballDy * d) >> 8;
						fy += (GameState.activePiece.ballDx * d) >> 8;
					}
					else
					{
						fx += (GameState.activePiece.ballDy * d) >> 8;
						fy -= (GameState.activePiece.ballDx * d) >> 8;
					}
				}

				setTarget(fx, fy, false, false);

				// Within 1024 of the meeting point the unit slows to GameState.moveDeltas[0].
				if (Engine.distance(fx, fy) < 1024)
					setRunSpeed(GameState.moveDeltas[0]);
				else
					setRunSpeed(125);
			}

			// -8 keeps only the blockedMask bits from 8 upward, so steering, impulse and gust all
			// act while chasing.
			limitTurn(-8);
			break;

		// Case 2: the controlled unit on the side in possession without reach bit 2. It runs to
		// the point and can still trap it or act on the menu.
		case 2:
			if (GameState.cursorEntity != this)
			{
				if ((flags & 1) != 0)
				{
					requestState(32, true);
					break;
				}

				if (GameState.slotCount == side)
					requestState(16, true);
				else
					requestState(17, true);

				break;
			}

			if (GameState.currentMode == 3)
			{
				requestState(0, true);
				break;
			}

			// When the side's interceptor is the flag-1 unit, this unit switches to state 1.
			if (GameState.interceptors[side] != null && (GameState.interceptors[side].flags & 1) != 0)
			{
				requestState(1, true);
				break;
			}

			if (tryScriptedMove())
				break;

			// interceptInfo[1 - side][5] == 1 with the point below 405 also sends it to state 1.
			if (GameState.interceptInfo[1 - side][5] == 1 && RaceCamera.cameraZ < 405)
			{
				requestState(1, true);
				break;
			}

			updateBehaviour(-1);

			// With the point ahead and a shot choice pending, the face point is the sum of the
			// unit vectors toward the point and toward the goal line, so the unit faces between
			// them.
			if ((ballReach & 1) != 0 && (sharedTable[1] == 256 || sharedTable[1] == 512))
			{
				int goalX;

				if (side == 0)
					goalX = 13440;
				else
					goalX = -13440;

				int toBall = Engine.angleOf(RaceCamera.cameraX - posX, RaceCamera.cameraY - posY2);
				int toGoal = Engine.angleOf(goalX - posX, 0 - posY2);

				setFacePoint
				(
					posX + Engine.cos(toBall) + Engine.cos(toGoal),
					posY2 + Engine.sin(toBall) + Engine.sin(toGoal)
				);
			}
			else
				faceBall();

			if ((sharedTable[1] == 1 || sharedTable[1] == 2 || sharedTable[1] == 32 || sharedTable[1] == 256) &&
				tryShot(0))
				break;

			if (tryAutoMove(0))
				break;

			setRunSpeed(125);

			// While idle with a direction held, each XOR is true when the key on that axis has the
			// same sign as the offset to the point, a zero key counting as positive. If either
			// axis agrees, the unit runs straight at the point and skips tryDribble.
			if (sharedTable[1] == 1 && (GameScreen.keyState[0] & 0x1ef0f) != 0)
			{
				int dx = 0;
				int dy = 0;

				if ((GameScreen.keyState[0] & leftKeys) != 0)
					dx = -256;
				else if ((GameScreen.keyState[0] & rightKeys) != 0)
					dx = 256;

				if ((GameScreen.keyState[0] & 0x701) != 0)
					dy = 256;
				else if ((GameScreen.keyState[0] & 0x1c002) != 0)
					dy = -256;

				if (((ballDx > 0) ^ (dx < 0)) || ((ballDy > 0) ^ (dy < 0)))
				{
					setTarget(RaceCamera.cameraX, RaceCamera.cameraY, true, true);
					break;
				}
			}

			if (tryDribble())
				break;

			// Otherwise it runs to its side's intercept point when it is the interceptor, or else
			// to the point.
			if (GameState.interceptors[side] == this)
				setTarget(GameState.interceptInfo[side][0], GameState.interceptInfo[side][1], true, true);
			else
				setTarget(RaceCamera.cameraX, RaceCamera.cameraY, true, true);

			break;

		case 3:
			// Case 3: the corner taker, whom initState3 placed 512 behind the point. It acts only
			// when GameState.focusCount is at least 3 and GameScreen.awayScore is 0.
			if (GameState.focusCount >= 3 && GameScreen.awayScore == 0)
			{
				// Left and right turn setPieceAim by 4 per tick, within limits that depend on the
				// corner the taker stands at (the signs of posX and posY2).
				if ((GameScreen.keyState[0] & leftKeys) != 0)
				{
					if (posY2 > 0)
					{
						if (posX < 0 && setPieceAim < 192 || posX > 0 && setPieceAim < 224)
							setPieceAim += 4;
					}
					else if (posX < 0 && setPieceAim > 64 || posX > 0 && setPieceAim > 32)
						setPieceAim -= 4;
				}
				else if ((GameScreen.keyState[0] & rightKeys) != 0)
				{
					if (posY2 > 0)
					{
						if (posX < 0 && setPieceAim > 160 || posX > 0 && setPieceAim > 192)
							setPieceAim -= 4;
					}
					else if (posX < 0 && setPieceAim < 96 || posX > 0 && setPieceAim < 64)
						setPieceAim += 4;
				}

				setTarget(RaceCamera.cameraX - ((512 * Engine.cos(setPieceAim)) >> 8), RaceCamera.cameraY - ((512 * Engine.sin(setPieceAim)) >> 8), true, true);

				// With no unit too close to the ball (tooCloseMask 0), the timer is reset to 12 and
				// input is polled every tick. While bits are set, polling continues for at most 12 more
				// ticks, then stops until the mask clears.
				if (tooCloseMask == 0)
					stateTimer = 12;
				else
				{
					if (stateTimer == 0)
						break;

					stateTimer--;
				}

				updateBehaviour(68);

				if (sharedTable[1] == 4)
					performMove(0);
				else if (sharedTable[1] == 64)
					performMove(3);
			}
			break;

		case 4:
			// Case 4: the unit initState4 placed at x ±160 on the centre line. The 12-tick rule of
			// case 3 applies, but here all three masks are checked, and updateBehaviour(4) allows
			// only the pass choice.
			if (0 == GameScreen.awayScore)
			{
				if (overLineMask != 0 || tooCloseMask != 0 || boundsFlags != 0)
				{
					if (stateTimer == 0)
						break;

					stateTimer--;
				}
				else
					stateTimer = 12;

				updateBehaviour(4);

				// releaseBall plays the short fixed vector (43, 106), mirrored for side 1. In game
				// type 16 it goes without a key.
				if (sharedTable[1] == 4 || 16 == GameScreen.gameType)
				{
					if (side == 0)
						releaseBall(43, 106);
					else
						releaseBall(-43, -106);
				}
			}
			break;

		case 5:
			faceUnit(GameState.cursorEntity);

			if (tooCloseMask == 0)
				stateTimer = 12;
			else
			{
				if (stateTimer == 0)
					break;

				stateTimer--;
			}

			updateBehaviour(68);

			if (sharedTable[1] == 4)
			{
				tryPassTo(GameState.cursorEntity, false, 29);
			}
			else
			{
				if (sharedTable[1] == 64)
					passBall(712, 144 + ((sharedTable[3] * 208) >> 8), 29);
			}
			break;

		case 6:
			// Case 6: a unit moved by keyState[1] until play resumes in mode 2. A direction on
			// keyState[6] gives 125; any other direction gives at least 93.
			if (GameState.currentMode == 2)
			{
				requestState(0, true);
				break;
			}

			if ((GameScreen.keyState[1] & 0x1ef0f) == 0)
				setRunSpeed(0);
			else if ((GameScreen.keyState[6] & 0x1ef0f) != 0)
				setRunSpeed(125);
			else if (runSpeed < 93)
				setRunSpeed(93);

			if ((GameScreen.keyState[1] & 0x1ef0f) != 0)
			{
				int dx, dy;

				// The unit may not go more than 2560 from the point in x.
				if ((GameScreen.keyState[1] & leftKeys) != 0 && posX > RaceCamera.cameraX - 2560)
					dx = -256;
				else if ((GameScreen.keyState[1] & rightKeys) != 0 && posX < RaceCamera.cameraX + 2560)
					dx = 256;
				else
					dx = 0;

				if ((GameScreen.keyState[1] & 0x1c002) != 0)
					dy = -256;
				else if ((GameScreen.keyState[1] & 0x701) != 0)
					dy = 256;
				else
					dy = 0;

				setTarget(dx, dy, false, false);
			}
			break;

		case 7:
			if (0 == GameScreen.awayScore)
			{
				// The only menu choice allowed here is 512, the charged shot.
				updateBehaviour(512);

				if (sharedTable[1] == 512)
				{
					penaltyKicked = true;
					performMove(5);
				}
			}
			break;

		case 8:
			if (GameState.focusCount >= 3 && GameScreen.awayScore == 0)
			{
				// gx is the point's x measured from the goal line the taker aims at.
				int gx;

				if (side == 0)
					gx = RaceCamera.cameraX - 13440;
				else
					gx = RaceCamera.cameraX + 13440;

				int aim = setPieceAim;

				// Where the point's y distance from the centre exceeds its x distance from that
				// goal line, left and right turn the aim. Otherwise up and down do, mirrored by
				// side.
				if (RaceCamera.cameraY > 0 && Engine.abs(gx) < RaceCamera.cameraY)
				{
					if ((GameScreen.keyState[0] & leftKeys) != 0)
						aim += 2;
					else if ((GameScreen.keyState[0] & rightKeys) != 0)
						aim -= 2;
				}
				else if (RaceCamera.cameraY < 0 && Engine.abs(gx) < -RaceCamera.cameraY)
				{
					if ((GameScreen.keyState[0] & leftKeys) != 0)
						aim -= 2;
					else if ((GameScreen.keyState[0] & rightKeys) != 0)
						aim += 2;
				}
				else if (side == 0)
				{
					if ((GameScreen.keyState[0] & 0x1c002) != 0)
						aim += 2;
					else if ((GameScreen.keyState[0] & 0x701) != 0)
						aim -= 2;
				}
				else if ((GameScreen.keyState[0] & 0x1c002) != 0)
					aim -= 2;
				else if ((GameScreen.keyState[0] & 0x701) != 0)
					aim += 2;

				int cs = Engine.cos(aim);
				int sn = Engine.sin(aim);

				// Angles run 0..255 with 64 as a quarter turn. A new aim is kept only if it points
				// from the ball within 32 (45 degrees) of the goal direction. Otherwise setPieceAim
				// keeps its old value.
				if (gx * cs + RaceCamera.cameraY * sn < -Engine.cos(32) * Engine.distance(gx, RaceCamera.cameraY))
				{
					// The taker stands 1280 back from the point along the aim, with its y kept
					// between -9270 and 9310.
					int ty = RaceCamera.cameraY - ((sn * 1280) >> 8);

					if (ty < -9270)
						ty = -9270;
					else if (ty > 9310)
						ty = 9310;

					setTarget(RaceCamera.cameraX - ((cs * 1280) >> 8), ty, true, true);
					setPieceAim = aim;
				}

				// 580 is 0x244: the pass (4), the lofted pass (0x40) and the shot (0x200).
				updateBehaviour(580);

				if (sharedTable[1] == 4)
					performMove(8);
				else if (sharedTable[1] == 64)
					performMove(9);
				else if (sharedTable[1] == 512)
					performMove(7);
			}
			break;

		case 9:
			{
				// Case 9: the goal-kick taker placed by initState9. Up and down turn the aim by 4
				// while its sine stays within ±sizeW.
				int sn = Engine.sin(setPieceAim);

				if ((GameScreen.keyState[0] & 0x701) != 0 && sn > -sizeW)
				{
					if (side != 0)
						setPieceAim += 4;
					else
						setPieceAim -= 4;
				}
				else if ((GameScreen.keyState[0] & 0x1c002) != 0 && sn < sizeW)
				{
					if (side == 0)
						setPieceAim += 4;
					else
						setPieceAim -= 4;
				}

				// (240 * cos) >> 6 equals (960 * cos) >> 8, so the taker stays 960 from the point,
				// the distance initState9 used.
				setTarget(RaceCamera.cameraX - ((240 * Engine.cos(setPieceAim)) >> 6), RaceCamera.cameraY - ((240 * Engine.sin(setPieceAim)) >> 6), true, true);
				// 516 is 0x204: the pass or the shot.
				updateBehaviour(516);

				if (sharedTable[1] == 4)
					performMove(0);
				else if (sharedTable[1] == 512)
					performMove(1);
			}
			break;

		case 10:
			// Case 10: the human keeper holding the point after state 35. It returns to 35 after
			// 96 ticks or once it loses the cursor. Left and right slide it by 256 inside its
			// band: between -12672 and -10624 for side 0, and between 10624 and 12672 for side 1.
			stateTimer++;

			if (GameState.cursorEntity != this || stateTimer > 96)
			{
				requestState(35, true);
				break;
			}

			if ((GameScreen.keyState[0] & leftKeys) != 0)
			{
				if (side == 0 && posX > -12672 ||
					side == 1 && posX > 10624)
				{
					setTarget(posX - 256, posY2, true, true);
				}
			}
			else if ((GameScreen.keyState[0] & rightKeys) != 0)
			{
				if (side == 0 && posX < -10624 ||
					side == 1 && posX < 12672)
				{
					setTarget(posX + 256, posY2, true, true);
				}
			}

			if (GameState.currentMode == 8)
			{
				updateBehaviour(516);

				// chipBall with dist equal to cameraZ takes its flat branch: a 224 kick along the
				// heading.
				if (sharedTable[1] == 4)
					chipBall(RaceCamera.cameraZ, 224, 0, 32);
				else
				{
					if (sharedTable[1] == 512)
					{
						// sharedTable[3] scales the power from 288 upward; 128 gives 432. Power
						// over 400, which needs sharedTable[3] of at least 100, picks the 2000
						// distance instead of 1100.
						int power = 288 + ((sharedTable[3] * 288) >> 8);
						int distance = power > 400 ? 2000 : 1100;
						driveBall(distance, power, 32);
					}
				}
			}
			break;

		case 11:
			// Case 11: the human keeper at a penalty. Once the kick is taken it steers toward the
			// goal-line point x = ±13184.
			if (penaltyKicked)
			{
				setStance(-2);

				if (side == 0)
					setTarget(-13184, 0, true, true);
				else
					setTarget(13184, 0, true, true);
			}

			if (GameState.activePiece == null)
			{
				// Before the shot, while there is no GameState.activePiece, keyState[4] 0x701
				// picks dive 1 or 2 and 0x1c002 picks 3 or 4.
				if ((GameScreen.keyState[4] & 0x701) != 0)
					diveDirection = 1 + Engine.randomRange(0, 2);
				else if ((GameScreen.keyState[4] & 0x1c002) != 0)
					diveDirection = 3 + Engine.randomRange(0, 2);

				break;
			}

			// With no dive chosen, the keeper tries catches for stateTimer ticks and then returns
			// to 32.
			if (diveDirection == 0)
			{
				if (stateTimer != 0)
				{
					stateTimer--;
					continueMove();
					break;
				}

				requestState(32, true);
				break;
			}

			// The dive goes a quarter turn to one side of the heading. Dives 1 and 2 take one side
			// and 3 and 4 the other, swapped for side 1.
			if ((diveDirection == 1 || diveDirection == 2) ^ (side == 0))
				diveAngle = headingAngle - 64 & 0xff;
			else
				diveAngle = headingAngle + 64 & 0xff;

			diveStepScale = 256;

			switch (diveDirection)
			{
			case 1:
				startAction(38, 35, 38);
				break;

			case 2:
				startAction(38, 34, 38);
				break;

			case 3:
				startAction(38, 36, 38);
				break;

			case 4:
				startAction(38, 33, 38);
				break;
			}
			break;

		case 12:
			// Case 12: the walk-out from the line-up. Nothing happens until GameState.focusCount
			// reaches 2.
			if (GameState.focusCount >= 2)
			{
				int index = entryOrder.length;
				Unit other;

				// wait until the units ahead in the entry order are on their way
				do
				{
					// The scan runs from the last entryOrder slot down to this unit. Meeting a
					// live unit that has not yet passed its second waypoint (focusY < 2) ends the
					// loop without moving.
					if (index-- <= 0 || (other = GameState.units[teamBase + entryOrder[index]]) == this)
					{
						if (focusY != entryWaypoints[GameState.stadiumLayout].length >> 2)
						{
							// j_2 indexes this side's x in the focusY-th waypoint of the layout.
							int j_2 = (side << 1) + (focusY << 2);

							if (focusY == 0)
							{
								// At the first waypoint the unit is put on the pitch directly at
								// it.
								onPitch = true;
								posX = entryWaypoints[GameState.stadiumLayout][j_2];
								posY2 = entryWaypoints[GameState.stadiumLayout][j_2 + 1];
								setMoveMode(1);
								setStance(-2);
								setRunSpeed(93);
							}

							// Within 93 on both axes the waypoint counts as reached, and the next
							// one becomes the target.
							if (Engine.abs(posX - entryWaypoints[GameState.stadiumLayout][j_2]) < 93 &&
								Engine.abs(posY2 - entryWaypoints[GameState.stadiumLayout][j_2 + 1]) < 93)
							{
								focusY++;

								if (focusY < entryWaypoints[GameState.stadiumLayout].length >> 2)
								{
									j_2 = (side << 1) + (focusY << 2);
									setTarget(entryWaypoints[GameState.stadiumLayout][j_2], entryWaypoints[GameState.stadiumLayout][j_2 + 1], true, false);
									break;
								}

								// After the last waypoint, each unit takes a spot along y = 6400,
								// 256 apart. For side 0, the unit at entryOrder index 0 goes to x
								// -3328 and index 10 to -768; side 1 is mirrored.
								if (side == 0)
									setTarget((index << 8) - 3328, 6400, true, true);
								else
									setTarget(3328 - (index << 8), 6400, true, true);
							}
						}

						break;
					}
				}
				while (other.dead || other.focusY >= 2);
			}
			break;

		case 13:
			tickState13();
			break;

		case 14:
			// Case 14: the marker who presses the carrier. It leaves when it gets the cursor (to
			// 0), gets the point (to 13), or stops being the side's interceptor (to 16 or 17).
			if (GameState.cursorEntity == this)
			{
				requestState(0, true);
				break;
			}

			if (GameState.activePiece == this)
			{
				requestState(13, true);
				break;
			}

			if (GameState.interceptors[side] != this)
			{
				if (GameState.slotCount == side)
					requestState(16, true);
				else
					requestState(17, true);

				break;
			}

			// While the flag-1 unit holds the point, the marker's timer is reset and it does
			// nothing.
			if (RaceCamera.focus != null && (RaceCamera.focus.flags & 1) != 0)
			{
				stateTimer = GameState.teamAiParams[side][8];
				break;
			}

			// After an opposing set piece, the marker waits GameState.teamAiParams[side][9] ticks from
			// nextFireTick.
			if (GameState.lastKicker != null && GameState.lastKicker.side != side && (nextFireTick + GameState.teamAiParams[side][9] > GameScreen.bonusIndex))
				break;

			if ((ballReach & 1) == 0)
			{
				setRunSpeed(0);
				faceBall();
				break;
			}

			// The marker works only against a live opposing carrier with the point in reach;
			// otherwise it goes to 15.
			if (GameState.activePiece != null &&
				GameState.activePiece.side != side &&
				!GameState.activePiece.dead &&
				(GameState.activePiece.ballReach & 2) != 0)
			{
				if (stateTimer != 0)
				{
					stateTimer--;

					int v = side == 0 ? -13440 : 13440;
					int dx = GameState.activePiece.posX - posX;
					int dy = GameState.activePiece.posY2 - posY2;

					// Positive when this unit is between its own goal-line point and the carrier,
					// that is, goal side of it. While stateTimer runs the marker then holds off
					// rather than committing.
					if ((GameState.activePiece.posX - v) * dx + GameState.activePiece.posY2 * dy > 0)
					{
						// dot > 0 means the point lies beyond the carrier as seen from this unit.
						// From over 1024 away the marker runs to the intercept point; closer than
						// that it stands.
						int dot = GameState.activePiece.ballDx * dx + GameState.activePiece.ballDy * dy;

						if (dot > 0)
						{
							if (ballDistance > 1024)
							{
								setTarget(GameState.interceptInfo[side][0], GameState.interceptInfo[side][1], true, true);
								setRunSpeed(93);
								stateTimer = GameState.teamAiParams[side][8];
								break;
							}

							setRunSpeed(0);
							break;
						}

						// d is the product of the two distances, scaled by 256. A dot below
						// -cos(32) times d means the point sits on the marker's side of the
						// carrier within 45 degrees, and the marker waits for it.
						int d = (Engine.distance(dx, dy) * GameState.activePiece.ballDistance) >> 8;

						if (dot < -Engine.cos(32) * d)
						{
							setRunSpeed(0);
							break;
						}

						// The chase point leads the carrier along its facing by
						// GameState.teamAiParams[side][7].
						int ox = Engine.cos(GameState.activePiece.headingAngle) * GameState.teamAiParams[side][7] >> 8;
						int oy = Engine.sin(GameState.activePiece.headingAngle) * GameState.teamAiParams[side][7] >> 8;

						setTarget(GameState.activePiece.posX + ox, GameState.activePiece.posY2 + oy, true, true);
						setRunSpeed(93);
						stateTimer = GameState.teamAiParams[side][8];
						break;
					}
				}

				// isInRange(2) rolls on ratings[2]. The standing tackle is tried only with the
				// point at this unit's feet, with no carrier, or with the carrier standing still.
				if (isInRange(2) && ((ballReach & 4) != 0 || GameState.activePiece == null || GameState.activePiece.moveSpeed <= 0))
				{
					if (tryTackle(15))
						break;
				}

				// The computer's slide tackle needs all of these: an opposing possession flag, the
				// point within 540 and at most 72 high, teamAiParams[side][11] ticks since the
				// last kick, a rating roll, and the point within about 83 degrees of the heading
				// (dot at least 32 times the distance).
				if
				(
					side != GameScreen.activePlayer &&
					GameState.interceptInfo[1 - side][5] != 0 &&
					ballDistance <= 540 &&
					RaceCamera.cameraZ <= 72 &&
					nextFireTick + GameState.teamAiParams[side][11] <= GameScreen.bonusIndex &&
					isInRange(2) &&
					(Engine.cos(headingAngle) * ballDx + Engine.sin(headingAngle) * ballDy >= 32 * ballDistance)
				)
				{
					if (trySlideTackle(15))
						break;
				}

				if (tryShot(13))
					break;

				// As in case 1, the chase point moves about 200 to the side of the carrier when
				// the carrier's point faces this unit.
				int fx = ballDx;
				int fy = ballDy;

				int dx = GameState.activePiece.posX - posX;
				int dy = GameState.activePiece.posY2 - posY2;

				if (GameState.activePiece.ballDx * dx + GameState.activePiece.ballDy * dy > 0 && GameState.activePiece.ballDistance != 0)
				{
					int d = 51200 / GameState.activePiece.ballDistance;

					if (GameState.activePiece.ballDx * dy < GameState.activePiece.ballDy * dx)
					{
						fx -= (d * GameState.activePiece.ballDy) >> 8;
						fy += (d * GameState.activePiece.ballDx) >> 8;
					}
					else
					{
						fx += (d * GameState.activePiece.ballDy) >> 8;
						fy -= (d * GameState.activePiece.ballDx) >> 8;
					}
				}

				setTarget(fx, fy, false, false);
				setRunSpeed(GameState.teamAiParams[side][6]);
				limitTurn(-8);
			}
			else
				requestState(15, true);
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
			// Case 18: the pause set on entry, then 32, 1 or 17 by role.
			stateTimer--;

			if (stateTimer <= 0)
			{
				if ((flags & 1) != 0)
				{
					requestState(32, true);
					break;
				}

				if (GameState.cursorEntity == this)
				{
					requestState(1, true);
					break;
				}

				requestState(17, true);
			}
			break;

		case 19:
			tickState19();
			break;

		case 20:
			// Case 20: the computer's corner taker waits its 40 ticks, then kicks with
			// performMove(4) once nobody is inside the keep-away ring.
			if (stateTimer != 0)
			{
				stateTimer--;
				break;
			}

			if (GameState.focusCount >= 3 && tooCloseMask == 0)
				performMove(4);
			break;

		case 21:
			// Case 21: stands until a taker exists, then goes back to open play by role.
			if (GameState.lastKicker != null)
			{
				if ((flags & 1) != 0)
				{
					requestState(32, true);
					break;
				}

				if (GameState.slotCount == side)
					requestState(16, true);
				else
					requestState(17, true);
			}
			break;

		case 22:
			// Case 22: the computer's counterpart of case 4, with a 40-tick wait and then all
			// three masks clear.
			if (stateTimer != 0)
				stateTimer--;
			else if (overLineMask == 0 && tooCloseMask == 0 && boundsFlags == 0)
			{
				if (side == 0)
					releaseBall(43, 106);
				else
					releaseBall(-43, -106);
			}
			break;

		case 23:
			// Case 23: waits at the centre until the point reaches its feet, then goes to 13 and
			// GameState state 2. The first tick with a taker starts the run; stateTimer 1 makes
			// that happen once, and flagMask 1 enables steering.
			if ((ballReach & 4) != 0)
			{
				requestState(13, true);
				GameState.setState(2);
			}
			else if (stateTimer == 0 && GameState.lastKicker != null)
			{
				stateTimer = 1;
				flagMask = 1;
				runSpeed = 93;
			}

			setTarget(RaceCamera.cameraX, RaceCamera.cameraY, true, false);
			// This unit stays its side's pass target for the whole state.
			GameState.passTargets[side] = this;
			break;

		case 24:
			// Case 24: stands at its scattered anchor spot until play resumes.
			if (GameState.currentMode == 2)
			{
				if ((flags & 1) != 0)
				{
					requestState(32, true);
					break;
				}

				requestState(17, true);
			}
			break;

		case 25:
			// Case 25: the computer's counterpart of case 5. In the last 16 ticks of the wait it
			// passes only along a clear path; after the wait it takes any pass once the ring is
			// clear.
			if (stateTimer != 0)
			{
				stateTimer--;

				if (stateTimer < 16 && tooCloseMask == 0 && tryPassTo(null, true, 29))
					break;

				faceUnit(findTarget(528, 224, false, false));
			}
			else
			{
				if (tooCloseMask == 0)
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
			updateAction();
			break;
		}

		// An action moves the unit itself, through root motion or slide velocity, so advance is
		// skipped while state 38 runs or has just been requested.
		if (currentState != 38 && requestedState != 38)
			advance();
	}

    /**
     * Classifies the carrier's situation. The low bits give one zone: 1 deep in its own half, 4
     * wide in the attacking part, 16 close to goal, 8 the rest of the attacking part, and 2 the
     * middle. One more bit gives the pressure: 0x100 in zone 1 when the rival interceptor is near
     * or the point is 405 or higher, 0x20 when no rival is near, 0x40 when the rival is ahead of
     * the heading, and 0x80 otherwise.
     */
    private final int computeThreatFlags() {
        // dirX is posX mirrored so that positive means toward the goal this side attacks. For
        // example, side 1 at posX -7000 and posY2 0 gives dirX 7000, which is neither wide nor
        // above 8320, so the zone is 8.
        int dirX = side == 0 ? posX : -posX;

        int pitchZone;

        if (dirX < -6720)
            pitchZone = 1;
        else if (dirX > 6400 &&
                (posY2 < -5161 ||
                        posY2 > 5161))
            pitchZone = 4;
        else if (dirX > 8320)
            pitchZone = 16;
        else if (dirX > 4480)
            pitchZone = 8;
        else
            pitchZone = 2;

        int ei = 1 - side;
        Unit rival = GameState.interceptors[ei];
        // The tick gap (interceptInfo[..][3]) times 125 must be at most 1792, which allows a gap of at
        // most 14 (14 * 125 = 1750, 15 * 125 = 1875).
        boolean rivalNear = rival != null
                && rival.currentState != 18
                && (GameState.interceptInfo[ei][3] - GameState.interceptInfo[side][3]) * 125 <= 1792;

        if (pitchZone == 1 && (rivalNear || RaceCamera.cameraZ >= 405))
            return pitchZone | (1 << 8);

        if (!rivalNear)
            return pitchZone | (1 << 5);

        // Is the rival ahead of the heading?
        int dx = rival.posX - posX;
        int dy = rival.posY2 - posY2;
        // A zero dot product, with the rival perpendicular to the heading, falls through to 0x80.
        int dot = Engine.cos(headingAngle) * dx + Engine.sin(headingAngle) * dy;
        if (dot > 0)
            return pitchZone | (1 << 6);
        return pitchZone | (1 << 7);
    }

    // Looks up the launch offset for the given phase in the shot table
    private final int[] computeLaunchPoint(int phase, int baseX, int baseY, boolean flipX, boolean useLob) {
        // Returns {x, y, z} in world units. level folds the five direction buckets into three
        // rows: animState 0 and 1 give 0, 2 gives 1, and 3 and 4 give 2.
        int[] result = new int[3];
        int pad = 0;

        int level;
        if (animState == 0)
            level = animState;
        else if (animState < 4)
            level = animState - 1;
        else
            level = animState - 2;

        int index;
        // Four tables of 6-byte entries, one entry per phase. The lob tables hold 10 phases per
        // row (60 bytes) and the ground tables 8 (48 bytes); flipX picks the mirrored table of
        // each pair.
        if (flipX && useLob)
            index = 288 +
                    level * 60 +
                    phase * 6;
        else if (!flipX && useLob)
            index = 108 +
                    level * 60 +
                    phase * 6;
        else if (flipX && !useLob)
            index = 612 +
                    level * 48 +
                    phase * 6;
        else
            index = 468 +
                    level * 48 +
                    phase * 6;

        int entry = index + 3;
        // Bytes 3 to 5 of the entry become world coordinates through the same formulas
        // updateAction uses for the tip of the striking segment, with x negated for side 1.
        int tableValue = GameState.saveData[entry];
        byte lat = GameState.saveData[entry + 1];
        byte alt = GameState.saveData[entry + 2];
        if (side == 1)
            tableValue = -tableValue;

        result[2] = (alt << 16) / 4197;

        result[1] = baseY + (lat * -37744 << 8) / (lat * 208 + 77482682 >> 8);

        result[0] = baseX + tableValue * (result[1] * 208 + 9662464) / 520018;

        return result;
    }

    /**
     * Decides whether a marker in state 17 drops back to its anchor instead of following
     * markPartner.
     */
    private final boolean shouldRetreat() {
        // On the human side without one-button controls, keyState[0] 0x20000 forces the retreat
        // while the side has no possession flag.
        if (!GameState.oneButtonControls && (GameScreen.keyState[0] & 0x20000) != 0 &&
                side == GameScreen.activePlayer &&
                GameState.interceptInfo[side][5] == 0)
            return true;

        int offset = side == 1 ?
                13440 :
                -13440;
        // offset is this side's own goal-line x. The unit retreats if the point is nearer that
        // line than the unit is, unless a different team mate is the interceptor and has the point
        // at its feet.
        if (Engine.distance(RaceCamera.cameraX - offset,
                RaceCamera.cameraY) < Engine.distance(posX - offset, posY2) &&
                (GameState.interceptors[side] == null ||
                        GameState.interceptors[side] == this ||
                        (GameState.interceptors[side].ballReach & 4) == 0)
        )
            return true;

        if (GameState.interceptors[side] == this) {
            int ahead = side == 0 ?
                    GameState.interceptors[side].posX - -13440 :
                    GameState.interceptors[side].posX - 13440;
            int ly = GameState.interceptors[side].posY2;
            int dist = Engine.distance(ahead, ly);

            // Staying needs an opposing interceptor that reaches the ball no later than this side's,
            // with ties at 40 settled by slot 4. It also needs one of: the offset from the reference
            // point passing the cos(32) test for this side, a non-negative dot of that offset with the
            // rival's heading, or, in game types with bits 0x14, a distance of at least 1536 plus a
            // settings-based margin.
            if (GameState.interceptors[1 - side] != null &&
                    GameState.interceptInfo[side][3] >= GameState.interceptInfo[1 - side][3] &&
                    (GameState.interceptInfo[side][3] != 40 ||
                            GameState.interceptInfo[side][4] >= GameState.interceptInfo[1 - side][4]) &&
                    (((ahead << 8) >= -dist * Engine.cos(32) || side != 1) &&
                            ((ahead << 8) <= dist * Engine.cos(32) || side != 0) ||
                            ahead * Engine.cos(GameState.interceptors[1 - side].headingAngle) +
                                    ly * Engine.sin(GameState.interceptors[1 - side].headingAngle) >= 0 ||
                            (GameScreen.gameType & 0x14) != 0 && dist >= 1536 + GameScreen.settings[22] * 6144 / 11)
            )
                return false;
            return true;
        }
        if (GameState.interceptors[1 - side] != null) {
            int ahead = side == 0 ?
                    -(GameState.interceptors[1 - side].posX - -13440) :
                    GameState.interceptors[1 - side].posX - 13440;
            int dist = Engine.distance(ahead, GameState.interceptors[1 - side].posY2);

            // A unit that is not the best piece retreats only if the target lies beyond 7808
            // toward its own end, within 256 of the other side's offsideLineX, and the opposing
            // interceptor is nearer to it than its own.
            if (GameState.interceptors[side] != this &&
                    GameState.interceptors[side] != null &&
                    ((side == 0 && RaceCamera.cameraX < -7808) ||
                            (side == 1 && RaceCamera.cameraX > 7808)) &&
                    (GameState.interceptors[1 - side].ballReach & 2) != 0 &&
                    ((ahead << 8) < -dist * Engine.cos(32) &&
                            side == 1 ||
                            (ahead << 8) > dist * Engine.cos(32) &&
                                    side == 0) &&
                    RaceCamera.cameraX < GameState.offsideLineX[1 - side] + 256 &&
                    RaceCamera.cameraX > GameState.offsideLineX[1 - side] - 256 &&
                    Engine.distance(GameState.interceptors[1 - side].posX - posX,
                            GameState.interceptors[1 - side].posY2 - posY2) <
                            Engine.distance(GameState.interceptors[side].posX - posX,
                                    GameState.interceptors[side].posY2 - posY2))
                return true;
            return false;
        }
        return false;
    }

    // Refreshes the offset to the camera target and the proximity bits in ballReach
    private final void updateTargeting() {
        ballDx = RaceCamera.cameraX - posX;
        ballDy = RaceCamera.cameraY - posY2;
        ballDistance = Engine.distance(ballDx, ballDy);

        // ballReach is rebuilt on every call. Bit 1 means the target is ahead or within 240. Bit 2
        // means within 960, or 480 when behind. Bit 4 means within 240 (120 behind), with cameraZ
        // at most 202 and no other unit in focus. Bit 4 implies bits 1 and 2.
        ballReach = 0;
        aimPointX = posX;
        aimPointY = posY2;
        if (runSpeed != 0) {
            int dx;
            int dy;
            if (targetIsPoint) {
                dx = targetX - posX;
                dy = targetY - posY2;
            } else {
                dx = targetX;
                dy = targetY;
            }
            dist2 = Engine.distance(dx, dy);
            if (dist2 != 0) {
                // step is an 8.8 fraction that moves the aim point runSpeed * 6 units toward the
                // target; runSpeed 125 gives 750 units. A zero distance leaves the aim on the
                // unit.
                int step = ((runSpeed * 6) << 8) / dist2;
                aimPointX += (dx * step) >> 8;
                aimPointY += (dy * step) >> 8;
            }
        }

        int dot;
        if ((dot = ballDx * Engine.cos(headingAngle) + ballDy * Engine.sin(headingAngle)) >= 0 ||
                ballDistance <= 240
        )
            ballReach |= 1;
        if (ballDistance > 960 || (dot < 0 && ballDistance > 480))
            return;

        ballReach |= 2;
        if (RaceCamera.cameraZ > 202 || ballDistance > 240 ||
                (dot < 0 && ballDistance > 120) ||
                (RaceCamera.focus != null && RaceCamera.focus != this)
        )
            return;

        ballReach |= 4;
    }

    /**
     * Maps the formation group bits: 6 and 0x38 give 0xF00, and 0xc0 gives 0x500. The flag-1 unit,
     * whose flags are exactly 1, and units without those bits give 0.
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

    /**
     * Each formation group bit (6, 0x38, 0xc0) gives 0x1100. The flag-1 unit and units without
     * those bits give 0.
     */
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
    private final void updateRunBoost() {
        if (GameState.cursorEntity != this)
            return;

        // With no direction on keyState[1], the unit stops when the menu is idle, when the point
        // is out of reach (no bit 2), or when it is already at its feet (bit 4).
        if ((GameScreen.keyState[1] & 0x1ef0f) == 0 &&
                (sharedTable[1] == 1 ||
                        (ballReach & 2) == 0 ||
                        (ballReach & 4) != 0)
        ) {
            runSpeed = 0;
            return;
        }
        // A direction on keyState[6] gives the full 125, restarts boostHoldCount and advances
        // lesson step 2.
        if ((GameScreen.keyState[6] & 0x1ef0f) != 0) {
            boostHoldCount = 0;
            runSpeed = 125;
            GameState.advanceLessonStep(2);
            return;
        }
        // After a press, 125 is kept for up to 16 more calls while keys stay held, then it drops
        // to 93. boostHoldCount is shared by all units.
        if (runSpeed >= 125 &&
                boostHoldCount < 16
        ) {
            boostHoldCount++;
            runSpeed = 125;
            return;
        }
        runSpeed = 93;
    }

    /**
     * Steers the controlled unit by the keys while the menu is idle. dx and dy are ±256 or 0 and
     * are used as a direction target (targetIsPoint false), so only their signs matter.
     */
    private final void steerByKeys() {
        if (GameState.cursorEntity != this || sharedTable[1] != 1 ||
                (GameScreen.keyState[1] & 0x1ef0f) == 0
        )
            return;

        int dx;
        if ((GameScreen.keyState[1] & leftKeys) != 0)
            dx = -256;
        else if ((GameScreen.keyState[1] & rightKeys) != 0)
            dx = 256;
        else
            dx = 0;

        int dy;
        // These masks match the ones updateCounters uses for sharedTable[4].
        if ((GameScreen.keyState[1] & 0x1c002) != 0)
            dy = -256;
        else if ((GameScreen.keyState[1] & 0x701) != 0)
            dy = 256;
        else
            dy = 0;

        if (0 == dx && 0 == dy)
            return;

        setTarget(dx, dy, false, false);
        if (16 == GameScreen.gameType &&
                1 == GameState.currentStage
        ) {
            // Records each of the eight directions steered in
            int previousCombo = GameState.lessonProgress;
            if (0 < dx) {
                if (0 < dy)
                    GameState.lessonProgress |= 1;
                else if (dy < 0)
                    GameState.lessonProgress |= 2;
                else
                    GameState.lessonProgress |= 4;
            } else if (dx < 0) {
                if (0 < dy)
                    GameState.lessonProgress |= 8;
                else if (dy < 0)
                    GameState.lessonProgress |= 16;
                else
                    GameState.lessonProgress |= 32;
            } else {
                if (0 < dy)
                    GameState.lessonProgress |= 64;
                else if (dy < 0)
                    GameState.lessonProgress |= 128;
            }
            // Counts the set bits from 1 to 128. A newly added bit plays track 0, and five or more
            // distinct directions call completeLesson.
            int directions = 0;
            int bit = 1;
            while (256 != bit) {
                if (0 != (GameState.lessonProgress & bit))
                    directions++;
                bit <<= 1;
            }
            if (previousCombo != GameState.lessonProgress)
                AudioMidlet.playTrack(0, false);
            if (5 <= directions)
                GameState.completeLesson();
        }
    }

    /**
     * Advances the shared input menu (sharedTable) from the keys, for the controlled unit or for
     * the state-5 unit. input lists the choices the caller allows, with the bits of
     * sharedTable[1]: 4, 8, 0x10, 0x40, 0x80, 0x200 and 0x400; -1 allows them all. A keyState[4]
     * fire bit opens a choice, each tick of keyState[0] fire adds to the count or the charge, and
     * keyState[9] fire picks the pass or releases a charge.
     */
    private final void updateBehaviour(int input) {
        if (GameState.cursorEntity != this &&
                currentState != 5
        )
            return;

        // One-button mode: a single fire key (0x1010) does everything, so how long it is held
        // makes the choice.
        if (GameState.oneButtonControls) {
            if ((GameScreen.keyState[4] & 0x1010) != 0) {
                // A second press while a pass is pending, with keyState[6] set, turns it into a
                // through ball (16) if input allows it.
                if (sharedTable[1] == 4 &&
                        (GameScreen.keyState[6] & 0x1010) != 0 &&
                        (input & 0x10) != 0)
                    sharedTable[1] = 16;
                else if (sharedTable[1] != 256 &&
                        sharedTable[1] != 512 &&
                        sharedTable[1] != 32 &&
                        sharedTable[1] != 64
                ) {
                    // A fresh press starts counting (2); a press during a loft or shot charge
                    // cancels back to idle (1).
                    sharedTable[1] = 2;
                    sharedTable[3] = 0;
                    sharedTable[2] = 0;
                } else {
                    sharedTable[1] = 1;
                    sharedTable[3] = 0;
                    sharedTable[2] = 0;
                }
                sharedTable[0] = GameScreen.bonusIndex;
            } else if (sharedTable[1] == 2) {
                if ((GameScreen.keyState[0] & 0x1010) != 0) {
                    int canCross = (GameState.crossTargets[side] == null ||
                            (input & 0x80) == 0) ? 0 : 1;
                    int canLoft = (side == 0 &&
                            posX < 4480 &&
                            (posX > -4480 ||
                                    Engine.cos(headingAngle) >= 0) ||
                            side == 1 &&
                                    posX > -4480 &&
                                    (posX < 4480 ||
                                            Engine.cos(headingAngle) <= 0) ||
                            (input & 0x200) == 0) &&
                            (input & 0x40) != 0 ? 1 : 0;
                    // Two presses are counted before choosing, or three when a cross (canCross) or a
                    // lofted pass (canLoft) applies, so with need 3 the fourth press selects. If no
                    // option applies, the state stays at 2.
                    int need = 2;
                    if (canCross != 0 || canLoft != 0)
                        need++;
                    // Without a cross or loft option, the third held tick starts a shot charge
                    // (256) if input allows 0x200.
                    if (sharedTable[2] < need) {
                        sharedTable[2]++;
                    } else if (canCross != 0) {
                        sharedTable[1] = 128;
                    } else if (canLoft != 0) {
                        sharedTable[1] = 32;
                    } else if ((input & 0x200) != 0) {
                        sharedTable[1] = 256;
                    }
                    sharedTable[0] = GameScreen.bonusIndex;
                } else if ((GameScreen.keyState[9] & 0x1010) != 0 &&
                        (input & 4) != 0
                ) {
                    // Releasing fire on keyState[9] before any choice is made picks the plain pass
                    // (4).
                    sharedTable[1] = 4;
                    sharedTable[0] = GameScreen.bonusIndex;
                }
            } else if (sharedTable[1] == 32) {
                // The lofted-pass charge adds 25 per held tick up to 256, so 11 ticks fill it (275
                // is capped). A keyState[9] release or a full charge fires it as 64.
                if ((GameScreen.keyState[9] & 0x1010) != 0 || sharedTable[3] >= 256) {
                    sharedTable[1] = 64;
                    sharedTable[0] = GameScreen.bonusIndex;
                } else if ((GameScreen.keyState[0] & 0x1010) != 0) {
                    sharedTable[3] += 25;
                    if (sharedTable[3] > 256)
                        sharedTable[3] = 256;
                    sharedTable[0] = GameScreen.bonusIndex;
                }
            } else if (sharedTable[1] == 256) {
                // The shot charge adds 51 per held tick: 5 ticks give 255, and the sixth caps it
                // at 256. A release or a full charge fires it as 512.
                if ((GameScreen.keyState[9] & 0x1010) == 0 && sharedTable[3] < 256) {
                    if ((GameScreen.keyState[0] & 0x1010) != 0) {
                        sharedTable[3] += 51;
                        if (sharedTable[3] > 256)
                            sharedTable[3] = 256;
                        sharedTable[0] = GameScreen.bonusIndex;
                    }
                } else {
                    sharedTable[1] = 512;
                    sharedTable[0] = GameScreen.bonusIndex;
                }
                // While the shot charges, the direction keys move the aim steps through
                // updateCounters.
                updateCounters();
            }
            return;
        }

        // Two-button mode: keyState[4] fire opens a choice.
        if ((GameScreen.keyState[4] & 0x1010) != 0) {
            // Fire during a pending pass with keyState[6] set makes it a give-and-go (8).
            if (sharedTable[1] == 4 &&
                    (GameScreen.keyState[6] & 0x1010) != 0 &&
                    (input & 8) != 0) {
                sharedTable[1] = 8;
            } else if ((sharedTable[1] == 256 ||
                    sharedTable[1] == 512) &&
                    (ballReach & 2) != 0 &&
                    RaceCamera.cameraZ < 72 &&
                    (input & 0x400) != 0) {
                // A feint (1024) replaces a shot charge when the point is in reach and below 72.
                sharedTable[1] = 1024;
            } else if (sharedTable[1] == 512 ||
                    sharedTable[1] == 256 ||
                    sharedTable[1] == 32 ||
                    sharedTable[1] == 64) {
                sharedTable[1] = 1;
                sharedTable[3] = 0;
                sharedTable[2] = 0;
            } else {
                sharedTable[1] = 2;
                sharedTable[3] = 0;
                sharedTable[2] = 0;
            }
            sharedTable[0] = GameScreen.bonusIndex;
            return;
        }
        // keyState[4] 0x80 opens a shot charge directly.
        if ((GameScreen.keyState[4] & 0x80) != 0 &&
                (input & 0x200) != 0) {
            sharedTable[1] = 256;
            sharedTable[3] = 0;
            sharedTable[2] = 0;
            sharedTable[0] = GameScreen.bonusIndex;
            return;
        }
        // keyState[4] 0x60000 picks the through ball at once.
        if ((GameScreen.keyState[4] & 0x60000) != 0 &&
                (input & 0x10) != 0) {
            sharedTable[1] = 16;
            sharedTable[3] = 0;
            sharedTable[2] = 0;
            sharedTable[0] = GameScreen.bonusIndex;
            return;
        }
        if (sharedTable[1] == 2) {
            if ((GameScreen.keyState[9] & 0x1010) != 0 &&
                    (input & 4) != 0) {
                sharedTable[1] = 4;
                sharedTable[0] = GameScreen.bonusIndex;
            } else if ((GameScreen.keyState[0] & 0x1010) != 0) {
                // Held fire counts three ticks. It then picks a cross (128) if a cross target
                // exists and is allowed, or else a lofted-pass charge (32).
                if (sharedTable[2] < 3) {
                    sharedTable[2]++;
                } else if (GameState.crossTargets[side] != null &&
                        (input & 0x80) != 0) {
                    sharedTable[1] = 128;
                } else if ((input & 0x40) != 0) {
                    sharedTable[1] = 32;
                    sharedTable[3] = 0;
                }
                sharedTable[0] = GameScreen.bonusIndex;
            }
        } else if (sharedTable[1] == 32) {
            if ((GameScreen.keyState[9] & 0x1010) != 0 || sharedTable[3] >= 256) {
                sharedTable[1] = 64;
                sharedTable[0] = GameScreen.bonusIndex;
            } else if ((GameScreen.keyState[0] & 0x1010) != 0) {
                sharedTable[3] += 25;
                if (sharedTable[3] > 256)
                    sharedTable[3] = 256;
                sharedTable[0] = GameScreen.bonusIndex;
            }
        } else if (sharedTable[1] == 256) {
            // Here keyState[9] 0x80 releases the shot, and keyState[0] 0x1090 keeps charging.
            if ((GameScreen.keyState[9] & 0x80) == 0 && sharedTable[3] < 256) {
                if ((GameScreen.keyState[0] & 0x1090) != 0) {
                    sharedTable[3] += 51;
                    if (sharedTable[3] > 256)
                        sharedTable[3] = 256;
                    sharedTable[0] = GameScreen.bonusIndex;
                }
            } else {
                sharedTable[1] = 512;
                sharedTable[0] = GameScreen.bonusIndex;
            }
            updateCounters();
        }
    }

    // Starts the give-and-go run (tryLockTarget on the pass target) on a FIRE double tap while a pass
    // is kicked.
    private final void tryGiveAndGoRun() {
        if (GameState.cursorEntity != this)
            return;

        if (sharedTable[1] != 4)
            return;

        if (!GameState.oneButtonControls &&
                (GameScreen.keyState[6] & 0x1010) != 0)
            tryLockTarget(GameState.passTargets[side]);
    }

    // Adjusts the shared offsets from the held direction keys
    public static void updateCounters() {
        // In this class only the sign of sharedTable[4] is read: tryChargedShot moves its aim
        // 0x345 in y toward it.
        if ((GameScreen.keyState[0] & 0x701) != 0)
            sharedTable[4]++;
        else if ((GameScreen.keyState[0] & 0x1c002) != 0)
            sharedTable[4]--;

        if ((GameScreen.keyState[0] & rightKeys) != 0)
            sharedTable[5]++;
        else if ((GameScreen.keyState[0] & leftKeys) != 0)
            sharedTable[5]--;
    }

    // Carries out the selected action of the controlled unit; true if one was taken
    private final boolean tryAutoMove(int input) {
        if (GameState.cursorEntity != this)
            return false;

        switch (sharedTable[1]) {
            // The parameters follow each choice's helper. 4 passes to the side's pass target at up
            // to 400, and 64 lofts with apex 950 and speed 288 to 400 by the charge. input is the
            // state to take after the kick.
            case 4:
                if (passToReceiver(GameState.passTargets[side],
                        0, 400, false, input)
                ) {
                    GameState.completeLessonStep(3);
                    return true;
                }
                break;
            case 8:
                if (playGiveAndGo(GameState.passTargets[side], false, input))
                    return true;
                break;
            case 16:
                if (playThroughBall(GameState.passTargets[side], false, input)) {
                    GameState.completeLessonStep(4);
                    return true;
                }
                break;
            case 64:
                if (loftPass(
                        950,
                        288 + (sharedTable[3] * 112 >> 8),
                        input)) {
                    GameState.completeLessonStep(5);
                    return true;
                }
                break;
            case 128:
                if (crossBall(input)) {
                    GameState.completeLessonStep(5);
                    return true;
                }
                break;
            case 512:
                if (tryChargedShot(input))
                    return true;
                break;
            case 1024:
                if (tryFeint(input)) {
                    startAction(38, 21, input);
                    return true;
                }
                break;
            default:
                break;
        }

        Unit other;
        // A standing unit with a pending menu choice does nothing more. Otherwise, with the point
        // visible and at its feet, the unit nudges it toward its own target.
        if (moveSpeed == 0 &&
                sharedTable[1] != 1
        )
            return false;

        boolean result;
        other = this;
        if (isVisible() && (other.ballReach & 4) != 0) {
            int tx;
            int ty;
            if (other.targetIsPoint) {
                tx = other.targetX - other.posX;
                ty = other.targetY - other.posY2;
            } else {
                tx = other.targetX;
                ty = other.targetY;
            }

            int dist = Engine.distance(tx, ty);
            if (dist == 0) {
                result = false;
            } else {
                boolean ready;
                int speedLimit;
                if ((GameScreen.keyState[0] & 0x1ef0f) == 0) {
                    // With no key held, the limit is sqrt(2 * GameState.markerX * speed * keyState[2])
                    // and must reach 38 to act.
                    speedLimit = Engine.sqrt(
                            (GameState.markerX << 1)
                                    * other.moveSpeed
                                    * GameScreen.keyState[2]);
                    ready = speedLimit >= 38;
                } else {
                    // With keys held, the touch speed follows the run: 176 from 109, 128 above 37,
                    // 64 above 17, and 0 below.
                    if (other.moveSpeed >= 109)
                        speedLimit = 176;
                    else if (other.moveSpeed > 37)
                        speedLimit = 128;
                    else if (other.moveSpeed > 17)
                        speedLimit = 64;
                    else
                        speedLimit = 0;
                    ready = true;
                }

                if (ready) {
                    // The kick has length speedLimit along the target direction. tryBlockAttackers
                    // runs before kickBall, and the unit then requests state input.
                    int step = (speedLimit << 8) / dist;
                    other.kickVelX = (tx * step) >> 8;
                    other.kickVelY = (ty * step) >> 8;
                    other.kickVelZ = 0;
                    other.tryBlockAttackers(17);
                    RaceCamera.kickBall(other, false);
                    other.requestState(input, true);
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
        // sharedTable[0].
        if (sharedTable[0] + 24 <= GameScreen.bonusIndex)
            resetInput();
    }

    // Resets the shared control menu state
    public static final void resetInput() {
        sharedTable[1] = 1;
        sharedTable[3] = 0;
        sharedTable[2] = 0;
        sharedTable[0] = GameScreen.bonusIndex;
        sharedTable[4] = 0;
        sharedTable[5] = 0;
        GameState.focusTimer = 0;
    }

    // Plans a shot from the unit to (tx, ty); leaves the velocity in shotDx, shotDy and shotDz
    // and returns 0 on success or a non-zero failure code
    public final int planShot(int tx, int ty, int depth, int reach, int speedCap, boolean checkPath) {
        // Return codes: 0 planned, 1 failed isWithinRange's aim test, 2 no arc through the heights
        // exists, 3 the needed speed is over speedCap (the vector stays at the needed speed for
        // the caller to scale), and 4 the target is at the unit. depth is the height at the target
        // and reach the apex height.
        shotDx = tx - posX;
        shotDy = ty - posY2;

        targetDist = Engine.distance(shotDx, shotDy);
        if (targetDist == 0) {
            shotDz = 0;
            planarSpeed = 0;
            return 4;
        }

        // cosAim is the cosine between heading and target, times 256; isWithinRange reads it.
        cosAim = (shotDx * Engine.cos(headingAngle) + shotDy * Engine.sin(headingAngle)) / targetDist;

        int camZ = RaceCamera.cameraZ;
        // The arc branch handles far targets and targets with either end above 36; the low branch
        // rolls or skims the point.
        if (targetDist > lowShotRange ||
                camZ > 36 ||
                depth > 36
        ) {
            int extra;
            // A near target with a high end gets an apex 64 above the point's present height.
            if (targetDist <= lowShotRange &&
                    depth <= 36
            )
                reach = camZ + 64;
            else {
                // A far target with the apex at ground level cannot arc. If both ends are low it
                // becomes a flat kick whose speed is the whole distance, reported as too fast (3).
                if (reach <= 36) {
                    if (camZ <= 36 &&
                            depth <= 36
                    ) {
                        if (checkPath && !isWithinRange(speedCap))
                            return 1;
                        shotDz = 0;
                        planarSpeed = targetDist;
                        return 3;
                    }
                    return 2;
                }
                // reach must be at least both camZ and depth, otherwise the square roots below
                // would get negative arguments, and above at least one, or their sum, the divisor,
                // is 0.
                if (reach < camZ ||
                        reach < depth ||
                        reach == camZ && reach == depth
                )
                    return 2;
            }

            // scale sums the square roots of the climbs from camZ and from depth up to reach,
            // times scaleB. The planar offsets are divided by it.
            extra = Engine.sqrt((reach - camZ) << 8);
            int scale = (((extra
                    + Engine.sqrt((reach - depth) << 8))
                    * Unit.scaleB) >> 8);
            // Dividing by scale spreads the distance over the flight time, which gives the planar
            // velocity per tick.
            shotDx = (shotDx << 8) / scale;
            shotDy = (shotDy << 8) / scale;
            shotDz = (extra * scaleA) >> 8;
            planarSpeed = Engine.distance3D(shotDx, shotDy, shotDz);
            // Over speedCap the code returns 3 after the aim check, with the values left at the
            // needed speed.
            if (planarSpeed > speedCap) {
                if (checkPath && !isWithinRange(speedCap))
                    return 1;
                return 3;
            }
        } else {
            // Beyond rollPassRange the point is lifted at 48, with a planar speed from the
            // distance term less lowShotSpeedCut.
            if (targetDist > rollPassRange) {
                int scale = ((
                        (Engine.sqrt((GameState.markerX << 1) * targetDist + lowShotSpeedSq) - Unit.lowShotSpeedCut) << 8) / targetDist);
                shotDx = (shotDx * scale) >> 8;
                shotDy = (shotDy * scale) >> 8;
                shotDz = 48;
                planarSpeed = Engine.distance3D(shotDx, shotDy, shotDz);
            } else {
                // 20736 is 144 squared, so the speed is 144 when the GameState.markerX term is zero and
                // grows with distance.
                planarSpeed = Engine.sqrt(
                        (GameState.markerX << 1)
                                * targetDist
                                + 20736);
                int scale = (planarSpeed << 8) / targetDist;
                shotDx = (shotDx * scale) >> 8;
                shotDy = (shotDy * scale) >> 8;
                shotDz = 0;
            }
        }

        if (checkPath &&
                !isWithinRange(planarSpeed))
            return 1;

        return 0;
    }

    // Whether this unit is close enough to the camera target to act on it; cached once per frame
    private final boolean isVisible() {
        // A second call by the same unit in the same tick returns the stored result. Any other
        // unit recomputes and takes the cache over.
        if (visibleTick != GameScreen.bonusIndex)
            visibleTick = GameScreen.bonusIndex;
        else if (visibleUnit == this)
            return visibleResult;

        visibleUnit = this;
        // Nothing is visible while GameScreen.awayScore is nonzero or GameState.labels is set.
        // With RaceCamera.focus set, only its holder sees the point. For a point approaching at
        // (10, 0) the reach is 646 + 10 * 15 = 796.
        if (GameScreen.awayScore == 0 && GameState.labels == null) {
            if (RaceCamera.focus != null)
                visibleResult = RaceCamera.focus == this;
            else if (ballDx * RaceCamera.velX + ballDy * RaceCamera.velY > 0)
                // Target moving away from the unit: fixed reach
                visibleResult = ballDistance <= 646;
            else
                // Target moving toward the unit: reach grows with its speed
                visibleResult = ballDistance <= 646 + Engine.distance(RaceCamera.velX, RaceCamera.velY) * 15;
        } else
            visibleResult = false;

        return visibleResult;
    }

    // Whether none of the eleven units checked can reach the planned shot's path
    // before it passes, by at least the given margin
    public final boolean hasClearPath(int clearance) {
        // leadTime is the number of ticks the shot needs to reach the target. Each opponent's
        // earliest meeting time t with the shot is solved like the intercept in state 1. Its
        // squared offset is reduced by 57600 (240 squared), and its projection is raised by a bias
        // of 30000.
        int leadTime = targetDist / planarSpeed;
        int radius = ((planarSpeed * planarSpeed) - 15625) >> 8;
        int idx;
        // Checks the eleven entries from 11 - teamBase up to but excluding 22 - teamBase;
        // teamBase 0 gives indices 11 to 21.
        int end = (idx = 11 - teamBase) + 11;
        for (; idx != end; idx++) {
            Unit other;
            if (!(other = GameState.units[idx]).dead) {
                int dxO = other.posX - posX;
                int dyO = other.posY2 - posY2;

                int dot;
                if ((dot = ((dxO * shotDx + dyO * shotDy) + 30000) >> 8) >= 0 ||
                        radius <= 0
                ) {
                    int dist = ((dxO * dxO + dyO * dyO) - 57600) >> 8;

                    int t;
                    if (radius == 0) {
                        if (dot == 0)
                            continue;
                        t = dist / (dot << 1);
                    } else {
                        int disc = (dot * dot) - (radius * dist);
                        if (disc < 0)
                            continue;
                        t = (dot - Engine.sqrt(disc)) / radius;
                    }
                    // The path is blocked if an opponent meets it less than clearance/125 ticks
                    // after the shot's arrival. With 1024, t - leadTime must be at least 9, since
                    // 8 * 125 = 1000 is below 1024.
                    if ((t - leadTime) * 125 < clearance)
                        return false;
                }
            }
        }
        return true;
    }

    // Whether the unit faces the last target closely enough for a shot of the given speed;
    // faster shots need a larger aim cosine, rising from sizeR to tableT
    private static boolean isWithinRange(int shotSpeed) {
        int limit;
        if (shotSpeed < 192)
            return true;

        if (shotSpeed > 400)
            limit = tableT;
        else {
            limit = sizeR;
            // Between 192 and 240 the limit stays at sizeR. For example, speed 320 adds (80 *
            // tableU) >> 8, about half of tableT - sizeR.
            if (shotSpeed > 240)
                limit += ((shotSpeed - 240)
                        * tableU) >> 8;
        }

        if (cosAim < limit)
            return false;

        return true;
    }

    /**
     * Picks a motion for the current state and shot, possibly shifting posX/posY2 toward the
     * sampled target, then applies state 38. On false, aim and state are untouched, but the shared
     * shot values may already have been rescaled.
     */
    private final boolean tryManeuver(int phase) {
        int cosH = Engine.cos(headingAngle);
        int sinH = Engine.sin(headingAngle);
        int motor;
        // Motors are tried in order: 27 for the states 5 and 25, and 11 or 12 for the keeper
        // states 35 and 10. In other states it tries 18, 20, 16, 17 and 19 where the predicted
        // point height and the available animations fit, and then 5 to 9 or 15.
        if (currentState == 5 || currentState == 25) {
            motor = 27;
        } else if (currentState == 35 || currentState == 10) {
            // A keeper kick of at most 400 in speed and 48 up uses 12; anything stronger uses 11.
            if (planarSpeed <= 400 && shotDz <= 48) {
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
            // Motor 18 needs all of these: the unit in the band |posX| >= 9216 and |posY2| <=
            // 5161, heading and shot with the same x sign, the heading within a factor of two of
            // the x axis, the point moving with the heading's x sign or mostly in y, and animation
            // 28.
            if ((self.posX <= -9216 || self.posX >= 9216)
                    && self.posY2 <= 5161 && self.posY2 >= -5161
                    && !((cosV >= 0) ^ (shotDx > 0))
                    && Engine.abs(sinA) < Engine.abs(cosV << 1)
                    && (!((cosV >= 0) ^ (RaceCamera.velX > 0))
                    || Engine.abs(RaceCamera.velY) > Engine.abs(RaceCamera.velX))
                    && self.unitSprite.hasAnimation(28)) {
                RaceCamera.predictBall(4);
                k = RaceCamera.targetX - self.posX;
                l = RaceCamera.targetY - self.posY2;
                int dist = Engine.distance(k, l);
                if (dist >= 240 && !((k >= 0) ^ (shotDx > 0)) && Engine.abs(l) < Engine.abs(k << 1)) {
                    nb = 0;
                    // 23808 / dist makes (k, l) 93 long, the speed startAction gives action 18.
                    // The probe starts about 6.6 such steps ahead (4 plus 660/256).
                    bn = 23808 / dist;
                    k = k * bn >> 8;
                    l = l * bn >> 8;
                    bn = self.posX + (k << 2) + ((k * 660) >> 8);
                    int probeY = self.posY2 + (l << 2) + ((l * 660) >> 8);
                    // Steps 4 and 5 accept a predicted point within 160 at height 312..405, and
                    // steps 6 and 7 at height 140..312. These are the bands updateAction checks
                    // for action 18.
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
                            RaceCamera.predictBall(step + 1);
                            bn += k;
                            probeY += l;
                        }
                    }

                    if (nb != 0) {
                        // A faster shot is slowed to the point's speed plus 160.
                        k = Engine.distance3D(RaceCamera.velX, RaceCamera.velY, RaceCamera.velZ) + 160;
                        if (planarSpeed > k) {
                            l = (k << 8) / planarSpeed;
                            shotDx = shotDx * l >> 8;
                            shotDy = shotDy * l >> 8;
                            shotDz = shotDz * l >> 8;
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
                // Motor 20 needs all of these: the unit outside the middle band (|posX| >= 4480),
                // animation 36, ratings[0] + ratings[1] of at least 28, a shot over 400 whose x
                // sign matches the heading, and the point 405..468 high 6 ticks ahead.
                if (this.posX > -4480 && self.posX < 4480) {
                    flag = false;
                } else if (!self.unitSprite.hasAnimation(36)) {
                    flag = false;
                } else if (self.ratings[0] + self.ratings[1] < 28 || planarSpeed <= 400 || ((cosH >= 0) ^ (shotDx < 0))) {
                    flag = false;
                } else {
                    RaceCamera.predictBall(6);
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
                    if (unitSprite.hasAnimation(25) && self.unitSprite.hasAnimation(26)) {
                        // Motors 16 and 17 need the point not moving away along the heading, and 3
                        // ticks ahead at 405..468 (for 16) or 468..530 (for 17). The shot is then
                        // capped at the point's speed plus 80 or 160, never above 400.
                        if (sinH * RaceCamera.velY + cosH * RaceCamera.velX > 0) {
                            flag = false;
                        } else {
                            RaceCamera.predictBall(3);
                            if (RaceCamera.targetZ < 405 || RaceCamera.targetZ > 468) {
                                flag = false;
                            } else {
                                k = Engine.distance3D(RaceCamera.velX, RaceCamera.velY, RaceCamera.velZ);
                                // The margin is 160 when heading and foulX agree in x sign or the
                                // heading is steep, 80 otherwise. The capped sum never exceeds
                                // 400.
                                if (((cosH >= 0) ^ (self.kickVelX < 0)) || Engine.abs(sinH) >= Engine.abs(cosH << 1)) {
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
                                    shotDz = shotDz * l >> 8;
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
                        if (unitSprite.hasAnimation(24) && self.unitSprite.hasAnimation(27)) {
                            if (sinH * RaceCamera.velY + cosH * RaceCamera.velX > 0) {
                                flag = false;
                            } else {
                                RaceCamera.predictBall(3);
                                if (RaceCamera.targetZ < 468 || RaceCamera.targetZ > 530) {
                                    flag = false;
                                } else {
                                    k = Engine.distance3D(RaceCamera.velX, RaceCamera.velY, RaceCamera.velZ);
                                    if (((cosH >= 0) ^ (self.kickVelX < 0)) || Engine.abs(sinH) >= Engine.abs(cosH << 1)) {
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
                                        shotDz = shotDz * l >> 8;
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
                            // Motor 19 takes a shot over 400 going the heading's x way, with the
                            // point 140..312 high 3 ticks ahead.
                            if (planarSpeed > 400 && !((cosH >= 0) ^ (shotDx > 0))) {
                                if (!self.unitSprite.hasAnimation(35)) {
                                    flag = false;
                                } else {
                                    RaceCamera.predictBall(3);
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
                                // With shotDz above 48 the motor follows the angle between shot
                                // and heading. A cosine above tableT/256 means ahead (7 or
                                // 5), below minus that means behind (fail), anything else is
                                // sideways.
                                if (shotDz > 48) {
                                    bn = shotDx * cosH + shotDy * sinH;
                                    k = Engine.distance(shotDx, shotDy);
                                    if (bn > k * tableT) {
                                        if (planarSpeed < 400 && unitSprite.hasAnimation(19)) {
                                            n = 4;
                                            motor = 7;
                                        } else if (unitSprite.hasAnimation(11)) {
                                            n = 3;
                                            motor = 5;
                                        } else {
                                            return false;
                                        }
                                    } else if (bn < -k * tableT) {
                                        return false;
                                    } else if (planarSpeed < 400 && Engine.abs(sinH) < Engine.abs(cosH >> 1)
                                            && unitSprite.hasAnimation(20) && unitSprite.hasAnimation(21)) {
                                        n = 5;
                                        motor = 8;
                                    } else if (unitSprite.hasAnimation(17) && unitSprite.hasAnimation(18)) {
                                        n = 4;
                                        motor = 6;
                                    } else {
                                        return false;
                                    }
                                } else if (this.moveSpeed > 37 && unitSprite.hasAnimation(10)) {
                                    n = 1;
                                    motor = 9;
                                } else if (unitSprite.hasAnimation(9)) {
                                    n = 1;
                                    motor = 15;
                                } else {
                                    return false;
                                }
                                // The flat motors 9 (while running above 37) and 15, like the
                                // lofted ones, need the point at most 140 high n ticks ahead.
                                RaceCamera.predictBall(n);
                                if (RaceCamera.targetZ > 140) {
                                    return false;
                                }
                            }
                        }
                    }
                }
                // Project the start point along the first frames of the chosen motion
                k = posX;
                l = posY2;
                // Only motors up to 13 index rootMotion. The summed offsets of the first n frames
                // are rotated by the heading (cos and sin scaled by 256) to predict where the
                // motion starts.
                if (motor <= 13) {
                    bn = 0;
                    nb = 0;
                    short frames[][] = rootMotion[motor];

                    for (int frame = 0; frame < n; frame++) {
                        nb += frames[frame][0];
                        bn += frames[frame][1];
                    }

                    k += (cosH * nb - bn * sinH) >> 8;
                    l += (bn * cosH + sinH * nb) >> 8;
                }
                n = RaceCamera.targetX - k;
                bn = RaceCamera.targetY - l;

                // The reach is 240 when the point is ahead of the projected start and 120 when it
                // is behind.
                if (n * cosH + bn * sinH < 0) {
                    nb = 120;
                } else {
                    nb = 240;
                }

                k = Engine.distance(n, bn);
                // If the point is beyond reach - 20 but within reach + 150, the unit moves along
                // the offset so that reach - 20 remains. With reach 240 and distance 300, l is 68,
                // and the unit moves about 80 of the 300.
                if (k > nb - 20) {
                    if (k > nb + 150) {
                        return false;
                    }
                    self = this;
                    l = (k - nb + 20 << 8) / k;
                    self.posX += (n * l) >> 8;
                    self.posY2 += (bn * l) >> 8;
                    updateTargeting();
                }
            }
        }
        // phase is the state to return to once the action finishes, which is startAction's third
        // argument.
        kickVelX = shotDx;
        kickVelY = shotDy;
        kickVelZ = shotDz;
        startAction(38, motor, phase);
        return true;
    }

    public final Unit findTarget(int limitA, int limitB, boolean strict, boolean precise) {
        Unit best = null;
        int bestDist = 0x7fffff;
        boolean bestFound = false;
        int bestDx = 0;
        int bestDy = 0;
        int bestLead = 0;
        int bestFallout = 0;
        byte[] order = GameState.candidateTable[side];
        for (int slot = 0; slot < 11; slot++) {
            Unit cand;
            if ((cand = GameState.units[order[slot]]) == this) {
                if (strict) {
                    break;
                }
            } else if (cand.dead) {
                break;
            } else if (cand.currentState != 29 &&
                    (!strict || (cand.flags & 1) == 0) && cand.aimPointX <= 13440
                    && cand.aimPointX >= -13440 && cand.aimPointY <= 8704 && cand.aimPointY >= -8704) {
                int result;
                if ((result = planShot(cand.aimPointX, cand.aimPointY, 0, limitA, limitB, precise)) == 0) {
                    boolean clear;
                    // A candidate with a clear path wins at once. In non-strict mode it also needs
                    // cosAim above sizeV, which holds a cosine.
                    if ((clear = hasClearPath(1024)) && (strict || cosAim > sizeV)) {
                        return cand;
                    }
                    if (!bestFound && (clear || !strict && targetDist < bestDist)) {
                        best = cand;
                        bestDist = targetDist;
                        bestFound = clear;
                        bestDx = shotDx;
                        bestDy = shotDy;
                        bestLead = shotDz;
                        bestFallout = planarSpeed;
                    }
                } else if (result == 3 && !bestFound && !strict && targetDist < bestDist) {
                    best = cand;
                    bestDist = targetDist;
                    int scale = (limitB << 8) / planarSpeed;
                    bestDx = shotDx * scale >> 8;
                    bestDy = shotDy * scale >> 8;
                    bestLead = shotDz * scale >> 8;
                    bestFallout = limitB;
                }
            }
        }
        if (best != null) {
            shotDx = bestDx;
            shotDy = bestDy;
            shotDz = bestLead;
            planarSpeed = bestFallout;
        }
        return best;
    }

    private final boolean releaseBall(int tx, int ty) {
        if (!isVisible()) return false;
        shotDx = tx;
        shotDy = ty;
        shotDz = 0;
        planarSpeed = Engine.distance3D(tx, ty, 0);
        return tryManeuver(24);
    }

    private final boolean moveAtSpeed(int dist, int speed, int phase) {
        if (!isVisible()) return false;
        int forward;
        if (dist <= RaceCamera.cameraZ) {
            forward = speed;
            shotDz = 0;
        } else {
            // Pull the altitude out of the requested speed. The remainder drives the dive/climb
            int lift = ((dist - RaceCamera.cameraZ) * 10) << 1;
            // forward² + shotLead² = speed², with lift = 20·(dist - cameraZ). Speed 288 with a 100
            // excess gives lift 2000, shotDz 44 and forward 284. The split holds only while lift
            // does not exceed speed².
            forward = Engine.sqrt(speed * speed - lift);
            shotDz = Engine.sqrt(lift);

        }
        shotDx = (forward * Engine.cos(headingAngle)) >> 8;
        shotDy = (forward * Engine.sin(headingAngle)) >> 8;
        planarSpeed = speed;
        return tryManeuver(phase);
    }

    /**
     * Takes a set piece. The taker runs at the ball each tick (move mode 1 and stance -2 let it
     * steer even when its state had it standing) and kicks once the ball is in reach; every kick
     * then leads to state 29. Taps (0 corner and goal kick, 8 free kick) pass to a team mate,
     * the charged lofted kicks (3, 9) are lofted passes as in tryAutoMove, the charged shots (1
     * goal kick, 5 penalty, 7 free kick) go for goal with the charge and aim of tryChargedShot, and
     * 4 is the computer's kick (corner, free kick, goal kick).
     */
    private final void performMove(int move) {
        setMoveMode(1);
        setStance(-2);
        setTarget(RaceCamera.cameraX, RaceCamera.cameraY, true, true);
        setRunSpeed(93);
        switch (move) {
        case 0:
        case 8:
            tryPassTo(null, false, 29);
            break;
        case 3:
        case 9:
            loftPass(950, 288 + (sharedTable[3] * 112 >> 8), 29);
            break;
        case 4:
            passToBestReceiver(1100, 448, 0, 29);
            break;
        default:
            tryChargedShot(29);
            break;
        }
    }

    // A lofted pass with apex dist and the given speed, as loftPass plans it.
    private final boolean passBall(int dist, int speed, int phase) {
        return loftPass(dist, speed, phase);
    }

    // A kick along the heading with apex dist and the given speed, as moveAtSpeed plans it.
    private final boolean driveBall(int dist, int speed, int phase) {
        return moveAtSpeed(dist, speed, phase);
    }

    /**
     * A kick of the given speed along the heading turned by turn, with apex dist as in
     * moveAtSpeed; dist at or below the ball's height gives a flat ball.
     */
    private final boolean chipBall(int dist, int speed, int turn, int phase) {
        if (!isVisible()) return false;
        int forward;
        if (dist <= RaceCamera.cameraZ) {
            forward = speed;
            shotDz = 0;
        } else {
            int lift = ((dist - RaceCamera.cameraZ) * 10) << 1;
            forward = Engine.sqrt(speed * speed - lift);
            shotDz = Engine.sqrt(lift);
        }
        shotDx = (forward * Engine.cos(headingAngle + turn)) >> 8;
        shotDy = (forward * Engine.sin(headingAngle + turn)) >> 8;
        planarSpeed = speed;
        return tryManeuver(phase);
    }

    // A shot at goal anywhere between the posts, gated by the shooting stat and a clear path.
    private final boolean attemptShot(int phase) {
        return tryGoalShot(false, 0, phase);
    }

    private final boolean clearUpfield(int phase, boolean flag) {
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
        int sweep = ((heightTerm + Engine.sqrt((maxH - 467) << 8)) * scaleB) >> 8;
        int lateralTerm = (heightTerm * scaleA) >> 8;
        int cross = Engine.sqrt(radius * radius - lateralTerm * lateralTerm);
        int latX = (sweep * cross) >> 8;
        short bestA, bestB, bestC;
        int cutA, cutB;
        if (side == 0) {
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
        int cosH = Engine.cos(headingAngle);
        int sinH = Engine.sin(headingAngle);
        int idx;
        for (idx = 32; idx < 480; idx++) {
            short cell;
            if (idx == cutA || idx == cutB || (cell = (short) (idx & 31)) == 0 || cell == 31) continue;
            short weight = (short) (GameState.cellWeights[idx] + 512);
            if (side == 0) {
                if (!((cell >= bestC && weight > bestA) || (cell <= bestC && weight > bestB))) continue;
            } else if (side != 1 || !((cell <= bestC && weight < bestB) || (cell >= bestC && weight < bestA))) {
                continue;
            }
            GameState.setCellCenter(idx);
            int tx = GameState.cellCenterX - posX;
            int ty = GameState.cellCenterY - posY2;
            int dist = Engine.distance(tx, ty);
            if (dist < latX) {
                int margin;
                if (flag) {
                    margin = sizeS;
                } else {
                    margin = sizeR;
                }
                // Only cells whose direction has a cosine with the heading above margin/256 count.
                // flag selects sizeS over sizeR.
                if (tx * cosH + ty * sinH > dist * margin) {
                    bestA = (short) (weight * 3 / 4);
                    bestB = (short) ((weight << 2) / 3);
                    bestC = cell;
                    bestX = tx;
                    bestY = ty;
                    bestDist = dist;
                }
            }
        }
        if (bestDist == 0) return false;
        // If flag is false and planShot returns 0, the shot values from that call stay. Otherwise
        // the vector to the best cell is scaled to length cross with vertical part lateralTerm.
        if (flag || planShot(posX + bestX, posY2 + bestY, 468, maxH, radius, false) != 0) {
            idx = (cross << 8) / bestDist;
            shotDx = (idx * bestX) >> 8;
            shotDy = (idx * bestY) >> 8;
            shotDz = lateralTerm;
            planarSpeed = radius;
        }
        return tryManeuver(phase);
    }

    private final boolean tryShot(int phase) {
        // Only for units with ability bit 4 and a camera planar speed of at most 288. Aim and
        // runSpeed are cleared before the camera takes over.
        if ((ballReach & 4) != 0 && Engine.distance(RaceCamera.velX, RaceCamera.velY) <= 288) {
            runSpeed = 0;
            kickVelX = 0;
            kickVelY = 0;
            kickVelZ = 0;
            RaceCamera.kickBall(this, false);
            requestState(phase, true);
            return true;
        }
        return false;
    }

    private final boolean passToReceiver(Unit target, int limitA, int speed, boolean strict, int phase) {
        if (!isVisible()) return false;
        if (target == null || target == this) {
            if (strict) return false;
        } else {
            int res;
            if ((res = planShot(target.aimPointX, target.aimPointY, 0, limitA, speed, true)) == 0) {
                if (strict && !hasClearPath(1024)) {
                    return false;
                }
                return tryManeuver(phase);
            }
            if (strict) {
                return false;
            }
            if (res == 3) {
                int scale = (speed << 8) / planarSpeed;
                shotDx = shotDx * scale >> 8;
                shotDy = shotDy * scale >> 8;
                shotDz = shotDz * scale >> 8;
                planarSpeed = speed;
                return tryManeuver(phase);
            }
        }
        return moveAtSpeed(0, 288, phase);
    }

    private final boolean playThroughBall(Unit ref, boolean strict, int phase) {
        if (!isVisible()) return false;
        int tx, ty;
        if (ref == null || ref == this) {
            if (strict) return false;
            tx = posX;
            ty = posY2;
        } else {
            tx = ref.posX;
            ty = ref.posY2;
        }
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

                int dNow = Engine.distance(px - posX, colY - posY2);
                int dRef = Engine.distance(px - tx, colY - ty);
                if (dNow > dRef && planShot(px, colY, 0, 0, 288, true) == 0) {
                    int pointY = colY;
                    int pointX = px;
                    int minT = 0x7fffff;
                    Unit owner = this;
                    int lateralLimit = planarSpeed * planarSpeed - 0x3d09 >> 8;
                    Unit m;
                    int k;
                    // Checks 11 consecutive units starting at index 11 - teamBase, skipping dead
                    // ones.
                    for (int i = 11 - owner.teamBase, j = i + 11; i != j; i++)
                        if (!(m = GameState.units[i]).dead) {
                            int t = Engine.distance(pointX - m.posX, pointY - m.posY2) / 125;
                            if (t < minT) minT = t;
                            int dx = m.posX - owner.posX;
                            int dy = m.posY2 - owner.posY2;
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
                res = 73728 / planarSpeed;
                shotDx = shotDx * res >> 8;
                shotDy = shotDy * res >> 8;
                shotDz = shotDz * res >> 8;
                planarSpeed = 288;
                return tryManeuver(phase);
            }
        }
        return passToReceiver(ref, 0, 288, strict, phase);
    }

    private final boolean passToBestReceiver(int apexLimit, int passSpeedCap, int mode, int phase) {
        if (!isVisible()) return false;
        if (findTarget(apexLimit, passSpeedCap, mode == 2, true) != null) return tryManeuver(phase);
        if (mode != 0) return false;
        return moveAtSpeed(0, 288, phase);
    }

    private final boolean crossBall(int phase) {
        if (!isVisible()) return false;
        int res;
        // With no cross target for this side, or when this unit is it, the cross goes to the fixed
        // point ±10624 on the x axis.
        if (GameState.crossTargets[side] == null || GameState.crossTargets[side] == this) {
            int sx;
            if (side == 0) sx = 10624;
            else sx = -10624;

            res = planShot(sx, 0, 467, 900, 448, false);
        } else {
            res = planShot(GameState.crossTargets[side].aimPointX, GameState.crossTargets[side].aimPointY, 467, 900, 448, false);
        }

        if (res == 3) {
            res = 114688 / planarSpeed;
            shotDx = shotDx * res >> 8;
            shotDy = shotDy * res >> 8;
            shotDz = shotDz * res >> 8;
            planarSpeed = 448;
        } else if (cosAim < -tableT && GameState.cursorEntity == this) {
            return moveAtSpeed(900, 448, phase);
        }
        return tryManeuver(phase);
    }

    private final boolean loftPass(int dist, int speed, int phase) {
        if (!isVisible()) return false;
        int dist_square = Engine.sqrt((dist - RaceCamera.cameraZ) << 8);
        int first = ((dist_square + Engine.sqrt((dist - 468) << 8)) * scaleB) >> 8;
        shotDz = (dist_square * scaleA) >> 8;
        planarSpeed = speed;
        int speed_square = Engine.sqrt(speed * speed - shotDz * shotDz);
        int cross3 = (first * speed_square) >> 8;
        int cosH = Engine.cos(headingAngle);
        int sinH = Engine.sin(headingAngle);
        byte[] order = GameState.candidateTable[side];
        Unit target;
        // Takes the first live candidate in side order whose distance is within 512 of cross3 and
        // ahead within the tableT cone. The scan stops at the first dead unit.
        for (int idx = 0; idx < 11 && !(target = GameState.units[order[idx]]).dead; idx++) {
            shotDx = target.posX - posX;
            shotDy = target.posY2 - posY2;
            if ((targetDist = Engine.distance(shotDx, shotDy)) != 0
                    && Engine.abs(targetDist - cross3) <= 512
                    && shotDx * cosH + shotDy * sinH >= targetDist * tableT) {
                int scale;
                // Scales the planar part to length speed_square so that, with shotDz, the total
                // stays near speed.
                shotDx = (scale = (speed_square << 8) / targetDist) * shotDx >> 8;
                shotDy = scale * shotDy >> 8;
                return tryManeuver(phase);
            }
        }
        shotDx = (speed_square * cosH) >> 8;
        shotDy = (speed_square * sinH) >> 8;
        return tryManeuver(phase);
    }

    private final boolean playGiveAndGo(Unit target, boolean strict, int phase) {
        int res;
        if (side != GameScreen.activePlayer && !rollChance(0)) return false;
        if (!isVisible()) return false;
        if (target == null || target == this) {
            if (strict) return false;
        } else {
            if ((res = planShot(target.aimPointX, target.aimPointY, 0, 0, 400, true)) == 0) {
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
                res = 102400 / planarSpeed;
                shotDx = shotDx * res >> 8;
                shotDy = shotDy * res >> 8;
                shotDz = shotDz * res >> 8;
                planarSpeed = 400;
                return tryManeuver(phase);
            }
        }
        if (strict) return false;
        return moveAtSpeed(0, 288, phase);
    }

    private final boolean tryLockTarget(Unit other) {
        if (other != null && other != this) {
            lastActor = this;
            if (side == 0) {
                // Side 0 moves the anchor 3840 forward along +X and side 1 along -X. It is then
                // capped at the side's GameState.offsideLineX so it never goes past it.
                anchorPoint[0] = (posX + 3840);
                if (anchorPoint[0] > GameState.offsideLineX[side])
                    anchorPoint[0] = GameState.offsideLineX[side];
            } else if (side == 1) {
                anchorPoint[0] = (posX - 3840);
                if (anchorPoint[0] < GameState.offsideLineX[side])
                    anchorPoint[0] = GameState.offsideLineX[side];
            }
            // Puts the anchor 2560 from the other unit's Y, on this unit's side of it. For
            // example, with other.posY2 1000 and posY2 0 the anchor Y is -1560.
            if (((other.posY2) - posY2) >= 0)
                anchorPoint[1] = (other.posY2) - 2560;
            else
                anchorPoint[1] = ((other.posY2) + 2560);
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
     * Only a different unit on the same side as the lock holder acts here. When playThroughBall succeeds the
     * lock is released and true is returned. Otherwise the unit moves toward the side's path point
     * if it is the side's best piece, or toward the camera if not, and false is still returned.
     */
    private final boolean attackLockedTarget() {
        if (lastActor != null && lastActor.side == side
                && lastActor != this) {
            if (playThroughBall(lastActor, false, 16)) {
                lastActor = null;
                return true;
            }
            runSpeed = 125;
            if (GameState.interceptors[side] == this)
                setTarget(GameState.interceptInfo[side][0],
                        GameState.interceptInfo[side][1], true, true);
            else
                setTarget(RaceCamera.cameraX, RaceCamera.cameraY, true, true);
        }
        return false;
    }

    private final boolean chaseLockedTarget() {
        if (lastTarget == this) {
            if (Engine.distance(((anchorPoint[0]) - posX),
                    (anchorPoint[1]) - posY2) >= 1024) {
                int dx = (anchorPoint[0]) - (RaceCamera.cameraX);
                int dy = (anchorPoint[1]) - (RaceCamera.cameraY);
                if (dx * RaceCamera.velX + dy * RaceCamera.velY >= 0
                        || lastActor != null) {
                    setTarget(anchorPoint[0], anchorPoint[1], true, false);
                    runSpeed = 125;
                    flagMask = 1;
                    return true;
                }
            }
            lastTarget = null;
        }
        return false;
    }

    private final boolean tryPassTo(Unit other, boolean clearPathFirst,
                                        int margin) {
        int i;
        if (!isVisible())
            return false;
        if (other != null) {
            if (planShot(other.posX, other.posY2, 202, 528, 224, true) == 0) {
                if (clearPathFirst && !hasClearPath(1024))
                    return false;
                if (!tryManeuver(29))
                    return false;
                return true;
            }
        } else {
            Unit unit;
            byte[] candidates = GameState.candidateTable[side];
            for (i = 0; i < 11; i++) {
                unit = GameState.units[candidates[i]];
                if (unit.dead)
                    break;
                if ((unit.aimPointX) <= 13440 && (unit.aimPointX) >= -13440
                        && unit != this
                        && planShot(unit.posX, unit.posY2, 202, 528, 224, true)
                        == 0
                        && (!clearPathFirst || hasClearPath(1024)))
                    return tryManeuver(29);
            }
        }
        if (clearPathFirst)
            return false;
        return moveAtSpeed(528, 224, 29);
    }

    private final boolean tryChargedShot(int maneuverChance) {
        if (!isVisible())
            return false;
        int goalX = 13440;
        if (side == 1)
            goalX = -13440;
        int offsetY = 0;
        if (GameState.difficultyIndex == 0 && sharedTable[4] == 0)
            sharedTable[4] = Engine.randomRange(0, 3) - 1;
        if (sharedTable[4] > 0)
            offsetY += 0x345;
        else if (sharedTable[4] < 0)
            offsetY -= 0x345;
        int speedLimit = 0;
        // These are 8.8 fixed-point ramps. sharedTable[3] of 0 gives speed 400 and lift 28. At 152
        // the speed is 478, and from 153 up it is 480. Lift reaches 56 at 153 and jumps to 66 just
        // above.
        if (sharedTable[3] < 153)
            speedLimit = 400 + (((sharedTable[3]) * 133) >> 8);
        else
            speedLimit = 480;
        shotDx = goalX - posX;
        shotDy = offsetY - posY2;
        if ((targetDist = Engine.distance(shotDx, shotDy)) == 0)
            return false;
        // Refuses when the goal lies well behind the current heading and ballDistance is above
        // runSpeed.
        if (((shotDx) * Engine.cos(headingAngle)
                + (shotDy) * Engine.sin(headingAngle)) < -targetDist * tableT
                && ballDistance > runSpeed)
            return false;
        int lift = 0;
        if (sharedTable[3] <= 153)
            lift = 28 + ((sharedTable[3] * 47) >> 8);
        else
            lift = 66 + (((sharedTable[3] - 153) * 69) >> 8);
        if (RaceCamera.cameraZ > 405)
            lift -= 28;
        int scale = (speedLimit << 8) / targetDist;
        shotDx = (shotDx * scale) >> 8;
        shotDy = (shotDy * scale) >> 8;
        shotDz = (lift * speedLimit) >> 8;
        int length;
        if ((length = Engine.distance3D(shotDx, shotDy, shotDz)) == 0)
            return false;
        scale = (speedLimit << 8) / length;
        shotDx = (shotDx * scale) >> 8;
        shotDy = (shotDy * scale) >> 8;
        shotDz = (shotDz * scale) >> 8;
        planarSpeed = speedLimit;
        if (tryManeuver(maneuverChance)) {
            sharedTable[4] = 0;
            sharedTable[5] = 0;
            return true;
        }
        return false;
    }

    /**
     * When pathClearance is negative, both the rollChance gate and the hasClearPath check are skipped.
     */
    private final boolean tryGoalShot(boolean aimNearPost, int pathClearance,
                                         int maneuverChance) {
        int height;
        if (pathClearance >= 0 && !rollChance(0))
            return false;
        if (!isVisible())
            return false;
        int goalX = 0;
        if (side == 0)
            goalX = 13440;
        else
            goalX = -13440;
        if (((goalX) > (posX)) ^ (side == 0))
            return false;
        int y0 = 0;
        if (aimNearPost) {
            if (Engine.randomRange(0, 2) == 0)
                y0 = 546 + Engine.randomRange(0, 546);
            else
                y0 = -546 - Engine.randomRange(0, 546);
        } else
            y0 = Engine.randomRange(0, 2186) - 1093;
        shotDx = (goalX) - posX;
        shotDy = (y0) - posY2;
        if ((targetDist = Engine.distance(shotDx, shotDy)) > 1408)
            height = 36 + (156 + Engine.randomRange(0, 468));
        else
            height = 36 + (Engine.randomRange(0, 156));
        shotDz = (height) - RaceCamera.cameraZ;
        int distTerm = (targetDist * 10) >> 8;
        int heightTerm = (shotDz * 10) >> 7;
        int discriminant;
        if ((discriminant = 900 * (900 - heightTerm) - distTerm * distTerm) < 0)
            return false;
        int planarSq = ((900 - (heightTerm >> 1) + Engine.sqrt(discriminant)) << 7);
        int planar = Engine.sqrt(planarSq);
        shotDx = (shotDx * planar) / targetDist;
        shotDy = (shotDy * planar) / targetDist;
        shotDz = Engine.sqrt(230400 - planarSq);
        planarSpeed = 480;
        if (pathClearance >= 0) {
            if (!hasClearPath(pathClearance))
                return false;
        }
        if (tryManeuver(maneuverChance))
            return true;
        return false;
    }

    private final boolean tryFeint(int chance) {
        if (!isVisible())
            return false;
        Unit unit = this;
        // unit is this unit. The feint needs animations 37 and 38 and a predicted ball height no
        // higher than 72.
        if (unitSprite.hasAnimation(37)
                && unit.unitSprite.hasAnimation(38)) {
            RaceCamera.predictBall(4);
            if (RaceCamera.targetZ <= 72) {
                if (Engine.distance((((RaceCamera.targetX) - unit.posX)
                                - ((unit.velX) << 1)),
                        (RaceCamera.targetY - unit.posY2)
                                - ((unit.velY) << 1)) < 240) {
                    unit.startAction(38, 21, chance);
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    private final boolean tryDribbleTouch() {
        if (!isVisible() || (ballReach & 4) == 0)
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
        for (idx = 11 - teamBase, end = idx + 11; idx != end; idx++) {
            Unit unit;
            dx = ((unit = GameState.units[idx]).posX) - posX;
            dy = ((unit.posY2) - posY2);
            int distSq;
            if ((distSq = (dx * dx + dy * dy) >> 8) != 0) {
                weight = 131072 / distSq;
                pushX -= (dx * weight) >> 8;
                pushY -= (dy * weight) >> 8;
            }
        }
        if (RaceCamera.cameraX <= -12416)
            pushX = Engine.max(pushX, 0);
        else if (RaceCamera.cameraX >= 12416)
            pushX = Engine.min(pushX, 0);
        if (RaceCamera.cameraY <= -7680)
            pushY = Engine.max(pushY, 0);
        else if (RaceCamera.cameraY >= 7680)
            pushY = Engine.min(pushY, 0);
        int length;
        if ((length = Engine.distance(pushX, pushY)) < 38)
            return false;
        int kickSpeed = ((((pushX) * Engine.cos(headingAngle) + (pushY) * Engine.sin(headingAngle)) < 0)
                ? 64 : ((moveSpeed < 109) ? 128 : 176));
        int scale = ((kickSpeed << 8) / length);
        kickVelX = (pushX * scale) >> 8;
        kickVelY = (pushY * scale) >> 8;
        kickVelZ = 0;
        tryBlockAttackers(17);
        RaceCamera.kickBall(this, false);
        return true;
    }

    private final boolean trySlideTackle(int chance) {
        int dist;
        if (GameState.activePiece != null
                && GameState.activePiece.side != side
                && GameState.interceptInfo[side][5] != 1
                && (ballReach & 4) == 0 && (flags & 1) == 0
                && (ballReach & 1) != 0) {
            if (Engine.cos(headingAngle) * (ballDx) +
                    Engine.sin(headingAngle) * (ballDy) > 32 * (ballDistance)) {
                headingAngle = Engine.angleOf(ballDx, ballDy);
                velX = Engine.cos(headingAngle) * (moveSpeed) >> 8;
                velY = Engine.sin(headingAngle) * (moveSpeed) >> 8;
            }
            if (ballDistance > 240 && ballDistance < 540) {
                int dx = (GameState.activePiece).posX - (posX);
                int dy = (GameState.activePiece).posY2 - (posY2);
                if ((dist = Engine.distance(dx, dy)) > 200 &&
                        dist < 480) {
                    int cosH = Engine.cos(headingAngle);
                    int sinH = Engine.sin(headingAngle);
                    if ((cosH * dx + sinH * dy) > 0
                            && ((cosH * Engine.cos((GameState.activePiece).headingAngle) +
                            sinH * Engine.sin((GameState.activePiece).headingAngle))
                            >> 8) > Engine.cos(32)) {
                        if (Engine.cos(headingAngle) * dy <
                                Engine.sin(headingAngle) * dx)
                            startAction(38, 26, chance);
                        else
                            startAction(38, 25, chance);
                        return true;
                    }
                }
            }
            startAction(38, 24, chance);
            return true;
        }
        return false;
    }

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
            if (unit.currentState == 38
                    && (unit.currentAction == 14
                    || unit.currentAction == 10))
                continue;
            int dist = Engine.distance(tx -
                    (unit.posX),
                    ty - (unit.posY2));
            if (dist >= 160)
                continue;
            int facing = (Engine.cos(headingAngle) * Engine.cos(unit.headingAngle)
                    + Engine.sin(headingAngle) * Engine.sin(unit.headingAngle)) >> 8;
            // facing is the cosine between the two headings, so larger means more aligned. Attack
            // type 2 is used for the most aligned, then 1, then 0 for the least aligned.
            // callFoul runs once for each matching opponent.
            if (unit.side != side
                    && (GameState.activePiece != this || facing > Engine.cos(16))) {
                flag = true;
                if (facing <= Engine.cos(21)
                        && (GameState.activePiece == this || ballDist <= 240)) {
                    if (facing > Engine.cos(42))
                        GameState.callFoul(this, tx, ty, 1);
                    else
                        GameState.callFoul(this, tx, ty, 0);
                } else {
                    GameState.callFoul(this, tx, ty, 2);
                }
                unit.startAction(38, 14, 18);
                continue;
            }
            unit.startAction(38, 10, 18);
        }
        return flag;
    }

    private final boolean tryBlockAttackers(int chance) {
        boolean flag = false;
        int idx;
        int end;
        // Covers 11 consecutive unit slots starting at 11 - teamBase.
        for (idx = 11 - teamBase,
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
                    && (attacker.ballReach & 4) != 0) {
                if (attacker.dead)
                    continue;
                if ((attacker.flags & 1) != 0)
                    continue;
                if (attacker.currentState == 38
                        && (attacker.currentAction == 10
                        || attacker.currentAction == 14
                        || attacker.currentAction == 24
                        || attacker.currentAction == 25
                        || attacker.currentAction == 26))
                    continue;
                // Marks an opponent within 480 when this unit's ratings[3]/4 is at least the
                // attacker's.
                if (Engine.distance(((attacker.posX) - self.posX),
                        (attacker.posY2) - self.posY2) <= 480 &&
                        (self.ratings[3] >> 2) >= (attacker.ratings[3] >> 2)) {
                    attacker.startAction(38, 10, 17);
                    marked = true;
                }
            }
            if (marked)
                flag = true;
        }
        return flag;
    }

    private final boolean tryTackle(int chance) {
        if (GameState.activePiece != null
                && GameState.activePiece.side != side
                && (GameState.activePiece.ballReach & 2) != 0
                && RaceCamera.cameraZ <= 72 &&
                (ballReach & 1) != 0) {
            if (ballDistance < 420 && Engine.cos(headingAngle) * (ballDx) +
                    Engine.sin(headingAngle) * (ballDy) >
                    Engine.cos(42) * (ballDistance)) {
                headingAngle = Engine.angleOf(ballDx, ballDy);
                velX = Engine.cos(headingAngle) * (moveSpeed) >> 8;
                velY = Engine.sin(headingAngle) * (moveSpeed) >> 8;
                startAction(38, 23, chance);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Each predictBall call replaces RaceCamera.target*, so each height band must be tested right
     * after its own sample. The bands are 140 to 405, at most 140, above 405 up to 546, and above
     * 546 up to 687. Each also needs a horizontal distance under 240.
     */
    private final boolean tryKeeperCatch() {
        if (GameState.lastKicker != null
                && GameState.lastKicker.side == side)
            return false;
        RaceCamera.predictBall(2);
        if (RaceCamera.targetZ <= 405 &&
                RaceCamera.targetZ >= 140) {
            if (Engine.distance(posX - RaceCamera.targetX,
                    posY2 - RaceCamera.targetY) < 240) {
                startAction(38, 29, 35);
                return true;
            }
        }
        RaceCamera.predictBall(4);
        if (RaceCamera.targetZ <= 140) {
            if (Engine.distance(posX - RaceCamera.targetX,
                    posY2 - RaceCamera.targetY) < 240) {
                startAction(38, 28, 35);
                return true;
            }
        }
        RaceCamera.predictBall(2);
        if (RaceCamera.targetZ > 405 &&
                RaceCamera.targetZ <= 546) {
            if (Engine.distance(posX - RaceCamera.targetX,
                    posY2 - RaceCamera.targetY) < 240) {
                startAction(38, 31, 35);
                return true;
            }
        }
        RaceCamera.predictBall(6);
        if (RaceCamera.targetZ > 546 &&
                RaceCamera.targetZ <= 687) {
            if (Engine.distance(posX - RaceCamera.targetX,
                    posY2 - RaceCamera.targetY) < 240) {
                startAction(38, 32, 35);
                return true;
            }
        }
        return false;
    }

    private final boolean tryKeeperAction() {
        if (((RaceCamera.cameraX < 0) ^ (side == 0)))
            return false;
        if (posY2 < 3753 && posY2 > -3753 && (posX > 10624 || posX < -10624) &&
                (GameState.lastKicker == null || GameState.lastKicker.side != side)) {
            if (tryKeeperCatch())
                return true;
            // A plan found here is kept in diveAngle, diveStepScale, diveLob and diveMirrored, with
            // divePlanned set. It fires once GameScreen.bonusIndex reaches nextFireTick, the tick of
            // the last kick, plus (15 - ratings[5])/4, for example 3 ticks when ratings[5] is 3.
            if (!divePlanned && (RaceCamera.predictZone(32) & 0xc) != 0 &&
                    (side != 0 || Engine.cos(headingAngle) > 0) &&
                    (side != 1 || Engine.cos(headingAngle) < 0)) {
                int dirX;
                int dirY;
                if ((side == 0 && posX < -12032 && posX > -13440 ||
                        side == 1 && posX > 12032 && posX < 13440) &&
                        posY2 < 2345 && posY2 > -2345) {
                    dirX = Engine.cos(64);
                    dirY = Engine.sin(64);
                } else {
                    dirX = Engine.cos(headingAngle + 64);
                    dirY = Engine.sin(headingAngle + 64);
                }
                int[] crossPoint = new int[3];
                int gate = -1;
                RaceCamera.predictBall(0);
                int worldX1 = RaceCamera.targetX;
                int worldY1 = RaceCamera.targetY;
                int worldZ1 = RaceCamera.targetZ;
                // find the first track segment crossed by the unit's line of sight
                for (int i = 0; i < 15; i++) {
                    RaceCamera.predictBall(i + 1);
                    int worldX2 = RaceCamera.targetX;
                    int worldY2 = RaceCamera.targetY;
                    int worldZ2 = RaceCamera.targetZ;
                    if (Engine.lineCrossesSegment(worldX1, worldY1, worldX2, worldY2, posX, posY2, dirX, dirY)) {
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
                    int dy = crossPoint[1] - posY2;
                    int dist = Engine.distance(dx, dy);
                    int reachX = posX;
                    int reachY = posY2;
                    if (dist != 0) {
                        // Moves the reach estimate teamAiParams[side][13]*gate along the direction.
                        // The crossing must be at least that far away and at least 240 away.
                        int step = GameState.teamAiParams[side][13] << 8;
                        step = (step * gate) / dist;
                        reachX += (dx * step) >> 8;
                        reachY += (dy * step) >> 8;
                    }
                    if (crossPoint[0] <= 13440 && crossPoint[0] >= -13440 &&
                            dist >= 240 &&
                            dist >= Engine.distance(posX - reachX, posY2 - reachY)) {
                        int angle = Engine.angleOf(dx, dy);
                        boolean mirrored = (Engine.sin(angle - headingAngle) < 0);
                        mirrored ^= (side == 0);
                        int dirCos = Engine.cos(angle);
                        int dirSin = Engine.sin(angle);
                        int absCos = dirCos < 0 ? -dirCos : dirCos;
                        int sector = dirSin < 0 ? (dirSin > -(absCos >> 1) ? 2 : 1)
                                : (dirSin < absCos >> 1 ? 2 : 3);
                        sector = sector == 0 ? 0 : sector >= 4 ? sector - 2 : sector - 1;
                        int stepX = posX;
                        int stepY = posY2;
                        int bestDiff = 0x7fffff;
                        int bestStep = -1;
                        int launchDist = -1;
                        int crossDist = -1;
                        boolean lob = false;
                        for (int step = 0; step < 10; step++) {
                            int entry = step + 60 + (sector << 4);
                            stepX += (GameState.saveData[entry] * dirCos) >> 8;
                            stepY += (GameState.saveData[entry] * dirSin) >> 8;
                            int[] launch = computeLaunchPoint(step >> 1, stepX, stepY, mirrored, false);
                            if (Engine.distance(posX - launch[0], posY2 - launch[1]) > Engine.distance(posX - crossPoint[0], posY2 - crossPoint[1]) &&
                                    Engine.abs(launch[2] - crossPoint[2]) < bestDiff) {
                                bestDiff = Engine.abs(launch[2] - crossPoint[2]);
                                bestStep = step;
                                launchDist = Engine.distance(launch[0] - posX, launch[1] - posY2);
                                crossDist = Engine.distance(crossPoint[0] - posX, crossPoint[1] - posY2);
                                lob = false;
                            }
                        }

                        int lobX = posX;
                        int lobY = posY2;
                        for (int step = 4; step < 10; step++) {
                            int entry = step + 0 + sector * 20;
                            lobX += (GameState.saveData[entry] * dirCos) >> 8;
                            lobY += (GameState.saveData[entry] * dirSin) >> 8;
                            int[] launch = computeLaunchPoint(step >> 1, lobX, lobY, mirrored, true);
                            if (Engine.distance(posX - launch[0], posY2 - launch[1]) > Engine.distance(posX - crossPoint[0], posY2 - crossPoint[1]) &&
                                    crossPoint[2] > launch[2] &&
                                    Engine.abs(launch[2] - crossPoint[2]) < bestDiff) {
                                bestDiff = Engine.abs(launch[2] - crossPoint[2]);
                                bestStep = step;
                                launchDist = Engine.distance(launch[0] - posX, launch[1] - posY2);
                                crossDist = Engine.distance(crossPoint[0] - posX, crossPoint[1] - posY2);
                                lob = true;
                            }
                        }

                        if (gate < bestStep) {
                            diveAngle = angle;
                            if (launchDist != -1)
                                diveStepScale = (crossDist << 8) / launchDist;
                            diveLob = lob;
                            diveMirrored = mirrored;
                            divePlanned = true;
                        }
                    }
                }
            }
            if (divePlanned && GameScreen.bonusIndex >=
                    nextFireTick + (1 * (15 - ratings[5]) >> 2)) {
                if (diveLob) {
                    if (diveMirrored)
                        startAction(38, 34, 38);
                    else
                        startAction(38, 33, 38);
                } else if (diveMirrored)
                    startAction(38, 35, 38);
                else
                    startAction(38, 36, 38);
                divePlanned = false;
                return true;
            }
            Unit dribbler;
            boolean flag = false;
            if ((dribbler = GameState.lastKicker) != null &&
                    dribbler.side != side && (dribbler.ballReach & 2) != 0 &&
                    RaceCamera.cameraZ <= 140 &&
                    RaceCamera.cameraY <= 5161 && RaceCamera.cameraY >= -5161 &&
                    (RaceCamera.cameraX <= -9216 || RaceCamera.cameraX >= 9216)) {
                Unit self = this;
                if (self.posY2 <= 3753 && self.posY2 >= -3753 &&
                        (self.side != 0 || self.posX <= -10624) &&
                        (self.side != 1 || self.posX >= 10624)) {
                    // Moves the ball by the dribbler's velocity for steps 0 to 6 and takes the nearest
                    // of those points. The 6-step point must lie ahead of this unit.
                    int aheadX = RaceCamera.cameraX + 6 * (dribbler.velX) -
                            self.posX;
                    int aheadY = RaceCamera.cameraY + 6 * (dribbler.velY) -
                            self.posY2;
                    if (aheadX * Engine.cos(self.headingAngle) +
                            aheadY * Engine.sin(self.headingAngle) >= 0) {
                        int nearest = 0x7fffff;
                        for (int step = 0; step <= 6; step++) {
                            int px;
                            int py;
                            if (step == 6) {
                                px = aheadX;
                                py = aheadY;
                            } else {
                                px = RaceCamera.cameraX +
                                        step * (dribbler.velX) -
                                        self.posX;
                                py = RaceCamera.cameraY +
                                        step * (dribbler.velY) -
                                        self.posY2;
                            }
                            int dist;
                            if ((dist = Engine.distance(px, py)) < nearest)
                                nearest = dist;
                        }

                        if (nearest <= 558) {
                            self.startAction(38, 13, 38);
                            flag = true;
                        }
                    }
                }
            }
            if (flag)
                return true;
        }
        if (GameState.flags != 0)
            return false;
        if (passToBestReceiver(1100, 400, 2, 32))
            return true;
        if (GameState.interceptors[1 - side] != null &&
                GameState.interceptors[side] != null &&
                GameState.activePiece != null &&
                GameState.activePiece.side == side &&
                (GameState.interceptInfo[1 - side][3] -
                        GameState.interceptInfo[side][3]) < 15 &&
                clearUpfield(32, true))
            return true;
        if (((side == 0 && posX > -10624) || (side == 1 && posX < 10624) ||
                posY2 > 4649 || posY2 < -4649) && clearUpfield(32, false))
            return true;
        return tryDribbleTouch();
    }

    private final boolean rollChance(int d) {
        // A higher ratings[d] makes the range smaller, so the roll passes more often. For example,
        // ratings 0 gives range 4 and ratings 12 gives range 1.
        int range = 4 - ((ratings[d]) >> 2);
        if (Engine.randomRange(0, range) == 0)
            return true;
        return false;
    }

    private final void adjustStamina(int dt) {
        // stamina takes dt and then an extra |dt|*counter/256 on top. If the result is negative it
        // is reset to 0. It is also capped at 65536.
        dt *= GameState.scaleFactor;
        stamina += dt;
        if ((stamina += Engine.abs(dt) *
                GameState.playerCounters[side][accelClass] >> 8) < 0) {
            stamina = 0;
            return;
        }
        if (stamina > 65536)
            stamina = 65536;
    }

    public static final void advanceAllUnits(int i_speed) {
        for (int i_rem = GameState.units.length; 0 < i_rem--;) {
            Unit un_cur = GameState.units[i_rem];
            int i_spd = (i_speed << 2) * (256 + GameState.playerCounters[un_cur.side][un_cur.accelClass]);
            un_cur.stamina = Engine.min(65536, un_cur.stamina + i_spd);
        }
    }

    public final void draw(int i_offX, int i_offY) {
        for (int i_part = 1; i_part < 6; i_part++) {
            this.unitSprite.draw(i_offX, i_offY, i_part, true);
        }
        if (updateFlightPath(true)) {
            this.unitSprite.draw(i_offX, i_offY, 6, true);
        }
        this.unitSprite.draw(i_offX, i_offY, 7, true);
        // Only the flags-bit-1 variant built in initSprites has the extra last layer backed by
        // GameState.mapImage.
        if ((this.flags & 1) != 0) {
            this.unitSprite.draw(i_offX, i_offY, this.unitSprite.layerCount - 1, true);
        }
        if (!GameState.paused) {
            this.unitSprite.advance();
        }
        if (GameState.focusLocked && this == GameState.cursorEntity) {
            GameScreen.graphics.drawRegion(GameState.arrowImage, 0, 0, 10, 6, 0, i_offX, i_offY - 36, 17);
        } else if (GameState.showOverlay && this == GameState.passTargets[GameScreen.activePlayer]) {
            if ((this.offsideFlags & 1) == 0) {
                GameScreen.graphics.drawRegion(GameState.arrowImage, 0, 6, 10, 6, 0, i_offX, i_offY - 36, 17);
            } else {
                GameScreen.graphics.drawRegion(GameState.arrowImage, 0, 12, 10, 6, 0, i_offX, i_offY - 36, 17);
            }
        }
    }

    public final void stepMovement() {
        updateFlightPath(false);
        if (!GameState.paused) {
            this.unitSprite.advance();
        }
    }

    private final boolean updateFlightPath(boolean updateCursor) {
        if (RaceCamera.focus != this) {
            return false;
        }
        if (this.unitSprite.getSourceWidth(6) == 0) {
            RaceCamera.focus = null;
            if (updateCursor) {
                GameState.projectPoint(RaceCamera.cameraX, RaceCamera.cameraY, RaceCamera.cameraZ, GameState.flipped);
                RaceCamera.renderFrame(GameState.targetX, GameState.targetY);
            }
            return false;
        }
        int i_offX = (this.unitSprite.getOffsetX(6) << 1) + this.unitSprite.getSourceWidth(6);
        int i_offY = (this.unitSprite.getOffsetY(6) << 1) + this.unitSprite.getSourceHeight(6);
        // project the layer offset back into world coordinates for the camera
        int i_projY2 = ((RaceCamera.cameraZ * 4197) >> 8) + (i_offY << 7);
        int i_projY = (i_projY2 * -37744) / (((i_projY2 * 208) + 77482682) >> 8);
        int i_heightRatio = (i_offX * ((i_projY * 208) + 9662464)) / 1040036;
        if (GameState.flipped) {
            RaceCamera.cameraX = this.posX - i_heightRatio;
        } else {
            RaceCamera.cameraX = this.posX + i_heightRatio;
        }
        RaceCamera.cameraY = this.posY2 + i_projY;
        return true;
    }

    public final void startAnimation(int i_anim, int i_time) {
        this.unitSprite.updateOffset(this.animState);
        this.unitSprite.draw(i_anim, i_time, 0, true);
    }

    public final void updateAnimState() {
        int i_cos = Engine.cos(this.headingAngle);
        int i_sin = Engine.sin(this.headingAngle);
        // frames are grouped by bit masks over half the current frame index
        long i_absIndex2 = 1L << (this.unitSprite.frame >> 1);
        boolean z_inDir0 = (0x3fd3017010000000L & i_absIndex2) != 0L;
        boolean z_inDir1 = (0x11c181800000000L & i_absIndex2) != 0L;
        boolean z_inDir2 = (0x180800c00000L & i_absIndex2) != 0L;
        int i_ref = Engine.abs(i_cos);
        if (i_sin >= 0) {
            if (i_sin >= (i_ref >> 1) && !z_inDir1 || z_inDir2) {
                if (i_sin >= (i_ref << 1) && !z_inDir0 || z_inDir1) {
                    this.animState = 4;
                    if ((0x787f378000L & i_absIndex2) == 0L) {
                        this.unitSprite.flags = 0;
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
                    this.unitSprite.flags = 0;
                    return;
                }
            } else {
                this.animState = 1;
            }
        } else {
            this.animState = 2;
        }
        if ((i_cos >= 0) ^ GameState.flipped) {
            this.unitSprite.flags = 0;
            return;
        }
        this.unitSprite.flags = 2;
    }

    public final void initSprites() {
        int i_var;
        int i_atlas;
        if ((this.flags & 1) != 0) {
            i_var = 2;
            if (spriteMeta == null && frameOffsets == null) {
                spriteMeta = GameState.readBytes(57137, 19980);
                frameOffsets = GameState.readShorts(77117, 248);
            }
            this.unitSprite = new AnimatedSprite(9, spriteMeta, frameOffsets);
            this.unitSprite.images[this.unitSprite.layerCount - 1] = GameState.mapImage;
            this.unitSprite.sourceRects[this.unitSprite.layerCount - 1] = GameState.mapData;
        } else {
            i_var = this.side;
            if (buffer == null) {
                buffer = GameState.readBytes(19797, 37152);
                frameTable = GameState.readShorts(56949, 188);
            }
            this.unitSprite = new AnimatedSprite(8, buffer, frameTable);
        }
        this.unitSprite.drawAnchor = 33;
        int i_np = (this.appearance & 12) >> 2;
        if ((i_atlas = this.appearance & 3) >= 3) {
            i_atlas = 2;
        }
        this.unitSprite.images[0] = GameState.hudImage;
        this.unitSprite.images[1] = GameState.backgroundImages[i_var];
        this.unitSprite.images[2] = GameState.imageArray[i_atlas];
        this.unitSprite.images[3] = GameState.backgroundImages[i_var];
        this.unitSprite.images[4] = GameState.spriteImages[i_np];
        this.unitSprite.images[5] = GameState.imageArray[i_atlas];
        this.unitSprite.images[6] = RaceCamera.ballSheet;
        this.unitSprite.images[7] = GameState.imageArray[i_atlas];
        this.unitSprite.sourceRects[0] = GameState.hudData;
        this.unitSprite.sourceRects[1] = GameState.animationData[i_var];
        this.unitSprite.sourceRects[2] = GameState.tileData;
        this.unitSprite.sourceRects[3] = GameState.animationData[i_var];
        this.unitSprite.sourceRects[4] = GameState.spriteData;
        this.unitSprite.sourceRects[5] = GameState.tileData;
        this.unitSprite.sourceRects[6] = RaceCamera.ballRects;
        this.unitSprite.sourceRects[7] = GameState.tileData;
    }

    private final void initState3() {
        this.blockedMask = 0x60;
        this.velX = 0;
        this.velY = 0;
        if ((GameState.flags & 0x10) != 0) {
            setPieceAim = 0x50;
        } else {
            setPieceAim = 0x30;
        }
        if ((GameState.flags & 0x40) != 0) {
            setPieceAim = -setPieceAim;
        }
        setPieceAim &= 0xff;
        // The unit is placed 512 units back along setPieceAim from the camera; a cos of 256 gives
        // the full 512.
        this.posX = RaceCamera.cameraX - ((512 * Engine.cos(setPieceAim)) >> 8);
        this.posY2 = RaceCamera.cameraY - ((512 * Engine.sin(setPieceAim)) >> 8);
        updateTargeting();
    }

    private final void initState9() {
        this.velX = 0;
        this.velY = 0;
        if ((GameState.flags & 0x10) != 0) {
            this.posX = RaceCamera.cameraX - 960;
            setPieceAim = 0;
        } else {
            this.posX = RaceCamera.cameraX + 960;
            setPieceAim = 128;
        }
        this.posY2 = RaceCamera.cameraY;
        updateTargeting();
    }

    private final void initState4() {
        this.blockedMask = -1;
        this.velX = 0;
        this.velY = 0;
        if (this.side == 0) {
            this.posX = -160;
            this.headingAngle = 0;
        } else {
            this.posX = 160;
            this.headingAngle = 128;
        }
        this.posY2 = 0;
        updateTargeting();
    }

    private final void initState5() {
        this.blockedMask = -1;
        this.velX = 0;
        this.velY = 0;
        this.posX = RaceCamera.cameraX;
        this.posY2 = RaceCamera.cameraY;
        updateTargeting();
        RaceCamera.focus = this;
        RaceCamera.cameraZ = 512;
        if ((GameState.flags & 2) != 0) {
            // A quarter turn, matching the 256-unit setFacePoint step along y on the same line.
            this.headingAngle = 64;
        } else {
            this.headingAngle = -64;
        }
        if ((GameState.flags & 2) != 0) {
            setFacePoint(this.posX, this.posY2 + 256);
        } else {
            setFacePoint(this.posX, this.posY2 - 256);
        }
    }

    public final void offsetFromCamera(int i_offX, int i_dist) {
        this.posX = RaceCamera.cameraX + i_offX;
        this.posY2 = RaceCamera.cameraY;
        if (this.posY2 < 0) {
            this.posY2 += i_dist;
        } else {
            this.posY2 -= i_dist;
        }
        updateTargeting();
    }

    private final void tickState13() {
        if (GameState.cursorEntity == this) {
            requestState(0, true);
            return;
        }
        if (GameState.activePiece != this) {
            if (GameState.slotCount == this.side) {
                requestState(16, true);
                return;
            } else {
                requestState(17, true);
                return;
            }
        }
        if (GameState.currentMode == 3) {
            this.runSpeed = 0;
            return;
        }
        if (GameState.currentMode == 9) {
            return;
        }
        this.stateTimer++;
        int threatFlags = computeThreatFlags();
        boolean hasPassTarget = GameState.passTargets[this.side] != null && GameState.passTargets[this.side] != this;
        // A negative stateTimer holds the AI back until it counts up to zero, unless threatFlags bit
        // 256 is set; the human player's side never enters.
        if ((this.stateTimer >= 0 || (threatFlags & 256) != 0) && this.side != GameScreen.activePlayer) {
            boolean z_isTriggered = this.stateTimer >= 8388607;
            int i_navMode = z_isTriggered ? 1 : 2;
            boolean mayClear = z_isTriggered || (threatFlags & 256) != 0;
            boolean underPressure = z_isTriggered || (threatFlags & 32) == 0;
            boolean rivalAhead = z_isTriggered || (threatFlags & 64) != 0;
            // Only the branch for the lowest set zone bit among 1, 2, 4, 8 and 16 runs; if every
            // option in it declines, control falls through to the default movement below.
            if ((threatFlags & 1) != 0) {
                if (mayClear && clearUpfield(16, false)) {
                    return;
                }
                if (hasPassTarget && (passToReceiver(GameState.passTargets[this.side], 0, 448, !z_isTriggered, 16) || playThroughBall(GameState.passTargets[this.side], true, 16))) {
                    return;
                }
                Unit defenceReceiver = findTarget(0, 448, true, true);
                if (defenceReceiver != null && (passToReceiver(defenceReceiver, 0, 448, !z_isTriggered, 16) || playThroughBall(defenceReceiver, true, 16))) {
                    return;
                }
            } else if ((threatFlags & 2) != 0) {
                if (hasPassTarget && (playThroughBall(GameState.passTargets[this.side], true, 16) || passToReceiver(GameState.passTargets[this.side], 0, 448, true, 16))) {
                    return;
                }
                Unit midfieldReceiver = findTarget(0, 448, true, true);
                if (midfieldReceiver != null) {
                    if (playThroughBall(midfieldReceiver, true, 16)) {
                        return;
                    }
                    if (rivalAhead && playGiveAndGo(midfieldReceiver, true, 16)) {
                        return;
                    }
                }
                if (passToBestReceiver(0, 448, 2, 16)) {
                    return;
                }
                if (rivalAhead && passToBestReceiver(1100, 448, i_navMode, 16)) {
                    return;
                }
                if (underPressure && this.moveSpeed >= 62 && ((this.side == 1) ^ (this.velX < 0))
                        && passToBestReceiver(1100, 448, 1, 16)) {
                    return;
                }
            } else if ((threatFlags & 4) != 0) {
                if (GameState.crossTargets[this.side] != null && GameState.crossTargets[this.side] != this && crossBall(16)) {
                    return;
                }
                if (hasPassTarget && (playThroughBall(GameState.passTargets[this.side], true, 16) || passToReceiver(GameState.passTargets[this.side], 0, 448, true, 16))) {
                    return;
                }
                Unit wingReceiver = findTarget(0, 448, true, true);
                if (wingReceiver != null) {
                    if (playThroughBall(wingReceiver, true, 16)) {
                        return;
                    }
                    if (rivalAhead && playGiveAndGo(wingReceiver, true, 16)) {
                        return;
                    }
                }
                if (passToBestReceiver(0, 448, 2, 16)) {
                    return;
                }
                if (rivalAhead && passToBestReceiver(1100, 448, i_navMode, 16)) {
                    return;
                }
            } else if ((threatFlags & 8) != 0) {
                if (hasPassTarget && (playThroughBall(GameState.passTargets[this.side], true, 16) || passToReceiver(GameState.passTargets[this.side], 0, 448, true, 16))) {
                    return;
                }
                Unit attackReceiver = findTarget(0, 448, true, true);
                if (attackReceiver != null && (playThroughBall(attackReceiver, true, 16) || playGiveAndGo(attackReceiver, true, 16))) {
                    return;
                }
                if (passToBestReceiver(0, 448, 2, 16)) {
                    return;
                }
                if (underPressure && passToBestReceiver(1100, 448, i_navMode, 16)) {
                    return;
                }
                if (rivalAhead && this.ratings[3] >= 12 && tryGoalShot(true, 1024, 16)) {
                    return;
                }
            } else if ((threatFlags & 16) != 0) {
                if (tryGoalShot(true, 0, 16)) {
                    return;
                }
                if (rivalAhead) {
                    boolean z_shot;
                    if (this.ratings[0] < 10) {
                        z_shot = false;
                    } else if (this.side == 0 && this.posX > 12032 || this.side == 1 && this.posX < -12032) {
                        z_shot = false;
                    } else {
                        int i_cos = Engine.cos(this.headingAngle);
                        int i_sin = Engine.sin(this.headingAngle);
                        z_shot = (this.side == 1) == (i_cos < 0) && Engine.abs(i_sin) < Engine.abs(i_cos << 1) && attemptShot(15);
                    }
                    if (z_shot) {
                        return;
                    }
                }
                if (hasPassTarget && (playThroughBall(GameState.passTargets[this.side], true, 16) || passToReceiver(GameState.passTargets[this.side], 1100, 448, true, 16))) {
                    return;
                }
                Unit nearGoalReceiver = findTarget(0, 448, true, true);
                if (nearGoalReceiver != null && playThroughBall(nearGoalReceiver, true, 16)) {
                    return;
                }
                if ((underPressure || (Engine.abs(this.posX) > 10624 && Engine.abs(this.posY2) < 2345)) && tryGoalShot(true, -1, 16)) {
                    return;
                }
            }
        }
        if (Engine.abs(this.posX + (9 * Engine.cos(this.headingAngle))) <= 13440 && Engine.abs(this.posY2 + (9 * Engine.sin(this.headingAngle))) <= 8704 && (threatFlags & 64) == 0) {
            this.runSpeed = 125;
        } else {
            this.runSpeed = 93;
        }
        if (tryDribbleTouch()) {
            return;
        }
        if ((this.ballReach & 4) != 0) {
            this.runSpeed = 0;
            if ((threatFlags & 16) != 0) {
                if (this.side == 0) {
                    setFacePoint(13440, 0);
                } else {
                    setFacePoint(-13440, 0);
                }
            } else if (hasPassTarget) {
                faceUnit(GameState.passTargets[this.side]);
            } else {
                faceUnit(findTarget(1100, 448, false, false));
            }
            // Right after this, the next call's increment reaches 8388607, so that call runs with
            // z_isTriggered set and every option enabled.
            this.stateTimer = 0x7FFFFF;
            return;
        }
        this.faceMode = 2;
        if (GameState.interceptors[this.side] == this) {
            setTarget(GameState.interceptInfo[this.side][0] - this.posX, GameState.interceptInfo[this.side][1] - this.posY2, false, false);
        } else {
            setTarget(this.ballDx, this.ballDy, false, false);
        }
    }

    private final void tickState15() {
        if ((this.flags & 1) != 0) {
            requestState(32, true);
            return;
        }
        if (GameState.cursorEntity == this) {
            requestState(2, true);
            return;
        }
        if (attackLockedTarget()) {
            return;
        }
        if (tryShot(13)) {
            return;
        }
        if (GameState.interceptors[this.side] != this) {
            if (GameState.slotCount == this.side) {
                requestState(16, true);
                return;
            } else {
                requestState(17, true);
                return;
            }
        }
        if (chaseLockedTarget()) {
            return;
        }
        // The unit waits while an opposing taker (GameState.lastKicker) kicked within
        // teamAiParams[side][9].
        if (GameState.lastKicker != null && GameState.lastKicker.side != this.side && nextFireTick + GameState.teamAiParams[this.side][9] > GameScreen.bonusIndex) {
            return;
        }
        if (GameState.activePiece != null && GameState.activePiece.side != this.side && !GameState.activePiece.dead
                && (GameState.activePiece.ballReach & 2) != 0) {
            requestState(14, true);
            return;
        } else if (this.side != GameScreen.activePlayer) {
            int threatFlags = computeThreatFlags();
            if ((threatFlags & 16) != 0 || (RaceCamera.cameraZ >= 140 && (threatFlags & 8) != 0)) {
                int i_distance = 0;
                if ((threatFlags & 16) != 0) {
                    i_distance = -1;
                }
                if (tryGoalShot(true, i_distance, 16)) {
                    return;
                }
            }
            if ((threatFlags & 256) != 0 && clearUpfield(16, false)) {
                return;
            }
            if (RaceCamera.cameraZ > 405 && passToBestReceiver(RaceCamera.cameraZ + 256, 288, 1, 16)) {
                return;
            }
        }
        setTarget(GameState.interceptInfo[this.side][0], GameState.interceptInfo[this.side][1], true, true);
        this.faceMode = 2;
        this.runSpeed = 125;
    }

    private final void tickState16() {
        if (GameState.cursorEntity == this) {
            requestState(2, true);
        } else if (GameState.interceptors[this.side] == this) {
            requestState(15, true);
        } else if (GameState.slotCount != this.side) {
            requestState(17, true);
        } else if (!chaseLockedTarget()) {
            int i_heading0 = GameState.offsideColumn[this.side];
            int i_heading1 = this.cellIndex & 31;
            int i_range = this.cellIndex & -32;
            int i_light = this.teamBase == 0 ? -1 : 1;
            // Past its side's level limit the unit only turns to the column next to
            // GameState.offsideColumn in its current row.
            if (!(this.side == 0 && this.posX > GameState.offsideLineX[this.side]) && !(this.side == 1 && this.posX < GameState.offsideLineX[this.side])) {
                if (GameState.supportPlayers[0] == this || GameState.supportPlayers[1] == this) {
                    int i_shortestPath;
                    if (GameState.supportPlayers[0] == this) {
                        i_shortestPath = GameState.pathTargets[0];
                    } else {
                        i_shortestPath = GameState.pathTargets[1];
                    }
                    // Units in GameState.supportPlayers keep turning toward their path target until
                    // cellIndex equals it, then settle with runSpeed 37.
                    if (this.cellIndex != i_shortestPath) {
                        turnTo(i_shortestPath, true);
                        if (Engine.distance(GameState.cellCenterX - this.posX, GameState.cellCenterY - this.posY2) < 1280 && GameState.crossTargets[this.side] == null && GameState.focusPiece.runSpeed != 125) {
                            this.runSpeed = 93;
                        } else {
                            this.runSpeed = 125;
                        }
                        this.flagMask = 1;
                        return;
                    }
                    this.runSpeed = 37;
                    this.flagMask = 4;
                } else if ((this.flags & 192) != 0 && GameState.activePiece != null) {
                    // -1 means no cell; returning here leaves runSpeed and flagMask as they were.
                    if (this.cellIndex == -1) {
                        return;
                    }
                    boolean z_rightSideImportant = this.side == 0;
                    int i_shortestPath = this.cellIndex;
                    boolean otherRow = false;
                    int i_rear = this.teamBase == 0 ? 1 : -1;
                    if (i_heading1 != i_heading0 + i_light) {
                        int i_end = (z_rightSideImportant?(i_range + 32 - 1):i_range);
                        int i_limitX = GameState.crossTargets[this.side] != null?12032:10624;
                        for (int i_arrival = this.cellIndex; i_end != i_arrival; i_arrival += i_rear) {
                            // cellIndex packs a cell as row*32 + column; column 0 maps to x -14336,
                            // column 16 to 0, column 31 to 13440.
                            int i_curX2 = 896 * (i_arrival & 31) - 14336;
                            // Only free cells (occupancy <= 0) inside the x limit qualify; the
                            // limit widens from 10624 to 12032 while the side has a cross target.
                            if (i_arrival != this.cellIndex && GameState.cellOccupancy[i_arrival] <= 0 && (!z_rightSideImportant || i_curX2 <= i_limitX)
                                    && (this.side != 1 || i_curX2 >= (-i_limitX))) {
                                int i_choiceScore = z_rightSideImportant?GameState.cellWeights[i_arrival]:GameState.cellWeights[this.cellIndex];
                                int i_curScore = z_rightSideImportant?GameState.cellWeights[this.cellIndex]:GameState.cellWeights[i_arrival];
                                int i_heading2 = z_rightSideImportant?(i_arrival & 31):(i_heading0 + 4);
                                int i_heading3 = z_rightSideImportant?(i_heading0 - 4):(i_arrival & 31);
                                if (i_choiceScore > i_curScore && i_heading2 > i_heading3) {
                                    i_shortestPath = i_arrival;
                                    otherRow = false;
                                    break;
                                }
                            }
                        }
                    }
                    // The sign in formationPoints picks which band of rows is scanned in the
                    // current column: rows 1..7 above it when positive, otherwise rows 8..14, so
                    // the cell arrays must cover index 511.
                    boolean z_forward = formationPoints[((this.teamBase + this.teamSlot) << 1) + 1] > 0;
                    int i_start = i_heading1 + (z_forward?32:256);
                    int i_end2 = i_heading1 + (z_forward?256:512 - 32);
                    while (i_end2 != i_start) {
                        if (i_start != this.cellIndex && GameState.cellOccupancy[i_start] <= 0
                                && GameState.cellWeights[i_start] != GameState.cellWeights[i_shortestPath]
                                && (GameState.cellWeights[i_start] > GameState.cellWeights[i_shortestPath] ^ !z_rightSideImportant)) {
                            i_shortestPath = i_start;
                            otherRow = true;
                            break;
                        } else {
                            i_start += 32;
                        }
                    }
                    if (i_shortestPath != this.cellIndex) {
                        turnTo(i_shortestPath, otherRow);
                        this.flagMask = 1;
                    } else {
                        this.flagMask = 4;
                    }
                    if (GameState.crossTargets[this.side] == null && (this.side != 0 || this.posX >= GameState.offsideLineX[this.side] - 1280)
                            && (this.side != 1 || this.posX <= GameState.offsideLineX[this.side] + 1280)) {
                        this.runSpeed = 93;
                        return;
                    }
                    this.runSpeed = 125;
                    return;
                } else {
                    int i_curX;
                    if ((this.flags & 4) != 0) {
                        i_curX = GameState.teamLines[this.side][1];
                    } else if ((this.flags & 16) != 0) {
                        i_curX = GameState.teamLines[this.side][2];
                    } else {
                        i_curX = this.anchorX;
                    }
                    setTarget(i_curX, this.anchorY, true, true);
                    if (Engine.distance(i_curX - this.posX, this.anchorY - this.posY2) < 1280) {
                        this.flagMask = 9;
                        this.runSpeed = 37;
                        return;
                    }
                    this.flagMask = 1;
                    this.runSpeed = 93;
                }
            } else {
                turnTo((i_range + i_heading0) + i_light, false);
                this.runSpeed = 125;
                this.flagMask = 1;
            }
        }
    }

    private final void tickState17() {
        if (GameState.cursorEntity == this) {
            requestState(1, true);
            return;
        }
        if (GameState.interceptors[this.side] == this) {
            requestState(15, true);
            return;
        }
        if (GameState.slotCount == this.side) {
            requestState(16, true);
            return;
        }
        // GameState.updateUnitStates pairs every unit in this state with the opponent it marks,
        // through markPartner. The unit follows that opponent unless shouldRetreat holds ('#' held on
        // the human side, or the ball already nearer the own goal); then, or with nobody to mark,
        // it goes back to its anchor, as the last branch of tickState16 does.
        if (this.markPartner != null && !shouldRetreat()) {
            setTarget(this.markPartner.posX, this.markPartner.posY2, true, true);
            this.flagMask = 1;
            this.runSpeed = 93;
            return;
        }
        setTarget(this.anchorX, this.anchorY, true, true);
        if (Engine.distance(this.anchorX - this.posX, this.anchorY - this.posY2) < 1280) {
            this.flagMask = 9;
            this.runSpeed = 37;
            return;
        }
        this.flagMask = 1;
        this.runSpeed = 93;
    }

    private final void tickState19() {
        // The entry leaves the unit standing (stance -1) and facing the ball; it waits there until
        // play runs again.
        resumePlay();
    }

    private final void tickState26() {
        // A helper at a throw-in stands for the 8 ticks set on entry and then until play runs.
        if (this.stateTimer != 0) {
            this.stateTimer--;
            return;
        }
        resumePlay();
    }

    private final void tickState27() {
        // The computer's receiver at a throw-in, the counterpart of state 6: it waits until play
        // runs again.
        resumePlay();
    }

    private final void tickState28() {
        // The computer's penalty taker, the counterpart of state 7: after the 40 ticks set on
        // entry it shoots. penaltyKicked tells the keeper in state 11 that the shot is on its way.
        if (this.stateTimer != 0) {
            this.stateTimer--;
            return;
        }
        penaltyKicked = true;
        performMove(5);
    }

    private final void tickState29() {
        // A unit standing still at a set piece (the wall, the line-up of a shoot-out, a taker
        // after the kick) holds for the 16 ticks set on entry and then until play runs again.
        // A negative timer never counts down to 0.
        if (this.stateTimer != 0) {
            this.stateTimer--;
            return;
        }
        resumePlay();
    }

    private final void tickState30() {
        if (resumePlay()) {
            return;
        }
        // Until the set piece is taken the unit moves about in the box: when the timer runs out
        // it steps by the next (x, y) pair of scanOffsets. The four steps add up to 0, so the
        // unit goes round a loop.
        if (this.stateTimer != 0) {
            this.stateTimer--;
            return;
        }
        setTarget(this.posX + scanOffsets[this.focusY], this.posY2 + scanOffsets[this.focusY + 1], true, true);
        this.focusY = (this.focusY + 2) % scanOffsets.length;
        this.stateTimer = 16 + Engine.randomRange(0, 16);
    }

    private final void tickState31() {
        // The computer's free-kick taker, the counterpart of state 8: after the 40 ticks set on
        // entry it kicks once no unit is inside the distance ring, as state 20 does at a corner.
        if (this.stateTimer != 0) {
            this.stateTimer--;
            return;
        }
        if (tooCloseMask == 0) {
            performMove(4);
        }
    }

    private final void tickState32() {
        // The keeper: tryKeeperAction holds its decisions (catches, dives, clearances; they all come
        // back to 32 or go on to 35). Otherwise it keeps to its anchor.
        if (tryKeeperAction()) {
            return;
        }
        setTarget(this.anchorX, this.anchorY, true, true);
        this.runSpeed = 93;
    }

    private final void tickState33() {
        // After a dive without the ball the keeper waits a moment before it takes decisions again
        // in state 32. The entry sets the timer to 0.
        this.stateTimer++;
        if (this.stateTimer >= 16) {
            requestState(32, true);
        }
    }

    private final void tickState34() {
        // The computer's goal kick, the counterpart of state 9, timed like state 20 and 31.
        tickState31();
    }

    /**
     * Once play runs again (GameState mode 2) the unit goes back to open play: 32 for a keeper,
     * 16 on the attacking side, 17 otherwise. Returns whether it did.
     */
    private final boolean resumePlay() {
        if (GameState.currentMode != 2) {
            return false;
        }
        if ((this.flags & 1) != 0) {
            requestState(32, true);
        } else if (GameState.slotCount == this.side) {
            requestState(16, true);
        } else {
            requestState(17, true);
        }
        return true;
    }

    private final void tickState35() {
        // The keeper holds the ball. The human side's keeper, once it has the cursor, is handed to
        // state 10, and after state 10 hands it back (timeout) it is not sent there again. The
        // ball is cleared when the restart is set up (mode 8).
        if (GameState.cursorEntity == this && this.previousState != 10) {
            requestState(10, true);
            return;
        }
        if (GameState.currentMode == 8) {
            passToBestReceiver(1100, 400, 0, 32);
        }
    }

    private final void tickState36() {
        // The computer's keeper at a penalty: state 11 without the keys, diveDirection having been
        // rolled on entry.
        if (penaltyKicked) {
            setStance(-2);

            if (this.side == 0) {
                setTarget(-13184, 0, true, true);
            } else {
                setTarget(13184, 0, true, true);
            }
        }
        if (GameState.activePiece == null) {
            return;
        }
        if (diveDirection == 0) {
            if (this.stateTimer != 0) {
                this.stateTimer--;
                continueMove();
                return;
            }
            requestState(32, true);
            return;
        }
        if ((diveDirection == 1 || diveDirection == 2) ^ (this.side == 0)) {
            this.diveAngle = this.headingAngle - 64 & 0xff;
        } else {
            this.diveAngle = this.headingAngle + 64 & 0xff;
        }
        this.diveStepScale = 256;
        switch (diveDirection) {
        case 1:
            startAction(38, 35, 38);
            break;
        case 2:
            startAction(38, 34, 38);
            break;
        case 3:
            startAction(38, 36, 38);
            break;
        case 4:
            startAction(38, 33, 38);
            break;
        }
    }

    private final void tickState37() {
        // The celebration: the entry has set the target, stance and speed, and advance picks the
        // animations. GameState ends it when it sets up the next restart.
    }

    private final void enterState35() {
        setMoveMode(1);
        setStance(-1);
        this.velX = 0;
        this.velY = 0;
        this.stateTimer = 0;
    }

    private final void exitState35() {
        setStance(0);
    }

    // The keeper in state 11 or 36 that stays in the middle still tries to catch the ball.
    private final void continueMove() {
        tryKeeperCatch();
    }

   /**
    * Advances the current action by one animation tick. It applies the per-action effects, then
    * root motion for actions 0 to 13, the cursor reset, and the move to returnState when finished.
    * Cases that queue an action return early and skip all three.
    */
   private final void updateAction() {
      boolean finished = this.unitSprite.isFinished();
      int tick = this.unitSprite.tickCount;
      boolean notifyReset = false;
      switch(this.currentAction) {
      case 0:
      case 1:
      case 2:
      case 3:
         if(finished && RaceCamera.focus == this) {
            this.kickVelX = this.velX >> 1;
            this.kickVelY = this.velY >> 1;
            this.kickVelZ = 0;
            RaceCamera.kickBall(this, false);
         }

         this.updateBehaviour(-1);
         break;
      case 4:
      case 5:
         if(tick == 3) {
            if((this.ballReach & 4) != 0) {
               RaceCamera.kickBall(this, true);
               nextFireTick = GameScreen.bonusIndex;
            }

            notifyReset = true;
            break;
         }

         if(tick == 12) {
            this.unitSprite.setFrameDelay(2, true);
         }
         break;
      case 6:
         if(tick == 4) {
            if((this.ballReach & 4) != 0) {
               RaceCamera.kickBall(this, true);
               nextFireTick = GameScreen.bonusIndex;
            }

            notifyReset = true;
         }
         break;
      case 7:
         if(tick == 4) {
            if((this.ballReach & 4) != 0) {
               RaceCamera.kickBall(this, true);
               nextFireTick = GameScreen.bonusIndex;
            }

            notifyReset = true;
         }
         break;
      case 8:
         if(tick == 5) {
            if((this.ballReach & 4) != 0) {
               RaceCamera.kickBall(this, true);
               nextFireTick = GameScreen.bonusIndex;
            }

            notifyReset = true;
         }
         break;
      case 9:
         if(tick <= 1) {
            this.tryGiveAndGoRun();
            if(tick == 1) {
               if((this.ballReach & 4) != 0) {
                  RaceCamera.kickBall(this, true);
                  nextFireTick = GameScreen.bonusIndex;
               }

               notifyReset = true;
            }
         }
         break;
      case 10:
         if(tick == 12) {
            this.unitSprite.setFrameDelay(1, true);
         }
         break;
      case 11:
         if(tick == 14 && RaceCamera.focus == this) {
            RaceCamera.kickBall(this, true);
         }
         break;
      case 12:
         if(tick == 13 && RaceCamera.focus == this) {
            RaceCamera.kickBall(this, false);
         }
         break;
      case 13:
         {
            // Every other unit within 480 is pushed into a reaction. Skipped are this unit, units
            // with flag bit 1, and units already in state 38 with action 10 or 14. An opponent in
            // action 21 gets action 14 and an attack starts, unless this unit has the camera;
            // every other unit gets action 10.
            int index = GameState.units.length;
            while(index-- > 0) {
               Unit other;
               if((other = GameState.units[index]) != this && (other.flags & 1) == 0 && (other.currentState != 38 || other.currentAction != 14 && other.currentAction != 10)
                     && Engine.distance(this.posX - other.posX, this.posY2 - other.posY2) < 480) {
                  if(other.side != this.side) {
                     if(RaceCamera.focus != this && other.currentState == 38 && other.currentAction == 21) {
                        GameState.callFoul(this, this.posX, this.posY2, 1);
                        other.startAction(38, 14, 18);
                        continue;
                     }

                     other.startAction(38, 10, 18);
                     continue;
                  }

                  other.startAction(38, 10, 18);
               }
            }

            this.ballReach |= 8;
            if(this.ballDistance < 480 && RaceCamera.cameraZ < 140) {
               RaceCamera.focus = this;
               RaceCamera.velX = 0;
               RaceCamera.velY = 0;
               RaceCamera.velZ = 0;
            }

            if(finished) {
               if(RaceCamera.focus != this) {
                  this.startAction(38, 30, 32);
                  return;
               }

               this.startAction(38, 30, 35);
               return;
            }
            break;
         }
      case 14:
         if(finished) {
            this.startAction(38, 30, this.returnState);
            return;
         }

         if(tick >= 12) {
            if(tick == 15) {
               this.unitSprite.setFrameDelay(16, true);
            }
            break;
         }

         this.posX += this.velX;
         this.posY2 += this.velY;
         break;
      case 15:
         if(tick <= 1) {
            this.tryGiveAndGoRun();
            if(tick == 1) {
               if((this.ballReach & 4) != 0) {
                  RaceCamera.kickBall(this, true);
                  nextFireTick = GameScreen.bonusIndex;
               }

               notifyReset = true;
            }
         }
         break;
      case 16:
         if(tick <= 3) {
            this.tryGiveAndGoRun();
            this.ballReach |= 8;
            if(tick == 3) {
               if(RaceCamera.cameraZ >= 405 && RaceCamera.cameraZ <= 468 && this.ballDistance <= 240) {
                  RaceCamera.kickBall(this, true);
                  nextFireTick = GameScreen.bonusIndex;
               }

               notifyReset = true;
            }
         }
         break;
      case 17:
         if(tick <= 3) {
            this.tryGiveAndGoRun();
            this.ballReach |= 8;
            if(tick == 3) {
               if(RaceCamera.cameraZ > 405 && RaceCamera.cameraZ <= 530 && this.ballDistance <= 240) {
                  RaceCamera.kickBall(this, true);
                  nextFireTick = GameScreen.bonusIndex;
               }

               notifyReset = true;
            }
         }
         break;
      case 18:
         if(finished) {
            this.startAction(38, 30, this.returnState);
            return;
         }

         this.posX += this.velX;
         this.posY2 += this.velY;
         if(tick <= 9) {
            this.ballReach |= 8;
            if(tick >= 4) {
               boolean inReach = false;
               // project the position a fixed distance ahead along the current velocity
               int steps = 61440 / this.moveSpeed;
               int aheadX = this.posX + (this.velX * steps >> 8);
               int aheadY = this.posY2 + (this.velY * steps >> 8);
               if(Engine.distance(RaceCamera.cameraX - aheadX, RaceCamera.cameraY - aheadY) <= 200) {
                  if(tick < 6) {
                     if(RaceCamera.cameraZ >= 312 && RaceCamera.cameraZ <= 405) {
                        inReach = true;
                     }
                  } else if(tick < 8) {
                     if(RaceCamera.cameraZ >= 140 && RaceCamera.cameraZ <= 312) {
                        inReach = true;
                     }
                  } else if(RaceCamera.cameraZ >= 72 && RaceCamera.cameraZ <= 202) {
                     inReach = true;
                  }
               }

               if(inReach) {
                  RaceCamera.kickBall(this, true);
                  nextFireTick = GameScreen.bonusIndex;
                  notifyReset = true;
               }

               // Every unit other than GameState.lastKicker requests the reset on each tick from 4 to
               // 9, whether or not the camera was in reach.
               if(tick <= 9 && GameState.lastKicker != this) {
                  notifyReset = true;
               }
            }
            break;
         }

         if(this.moveSpeed >= 37) {
            this.velX >>= 1;
            this.velY >>= 1;
            this.moveSpeed >>= 1;
            break;
         }

         this.moveSpeed = 0;
         this.velX = 0;
         this.velY = 0;
         break;
      case 19:
         if(tick <= 3) {
            this.ballReach |= 8;
            if(tick == 3) {
               if(RaceCamera.cameraZ > 0 && RaceCamera.cameraZ <= 405 && this.ballDistance <= 240) {
                  RaceCamera.kickBall(this, true);
                  nextFireTick = GameScreen.bonusIndex;
               }

               notifyReset = true;
            }
         }
         break;
      case 20:
         this.ballReach |= 8;
         if(finished) {
            this.startAction(38, 30, this.returnState);
            return;
         }

         if(tick == 6) {
            if(RaceCamera.cameraZ > 405 && RaceCamera.cameraZ < 468 && this.ballDistance <= 240 && Engine.randomRange(0, 4) != 0) {
               RaceCamera.kickBall(this, true);
               nextFireTick = GameScreen.bonusIndex;
            }

            notifyReset = true;
         }
         break;
      case 21:
         if(tick == 4) {
            int cos = Engine.cos(this.headingAngle);
            int sin = Engine.sin(this.headingAngle);
            int newVelX;
            int newVelY;
            if((this.unitSprite.frameTableIndex >> 1 == 37) ^ (Engine.cos(this.headingAngle) < 0)) {
               newVelX = cos - sin >> 1;
               newVelY = sin + cos >> 1;
            } else {
               newVelX = cos + sin >> 1;
               newVelY = sin - cos >> 1;
            }

            this.velX = newVelX * 125 >> 8;
            this.velY = newVelY * 125 >> 8;
            nextFireTick = GameScreen.bonusIndex;
            if((this.ballReach & 4) != 0) {
               this.tryBlockAttackers(17);
               RaceCamera.focus = this;
               RaceCamera.cameraZ = 36;
            }

            notifyReset = true;
         }

         if(tick < 2 || tick >= 6) {
            this.posX += this.velX;
            this.posY2 += this.velY;
         }

         if(tick > 4) {
            this.updateBehaviour(-1);
         }

         if(finished && RaceCamera.focus == this) {
            int shift;
            // The camera lead depends on ratings[1]: shift is ratings[1] / 4 - 1, at least 0. An
            // ratings[1] of 8 gives shift 1 and aims 1.5 times the velocity ahead; from 0 to 7 the lead
            // is twice the velocity.
            if((shift = (this.ratings[1] >> 2) - 1) < 0) {
               shift = 0;
            }

            this.kickVelX = this.velX + (this.velX >> shift);
            this.kickVelY = this.velY + (this.velY >> shift);
            this.kickVelZ = 0;
            RaceCamera.kickBall(this, true);
         }
         break;
      case 23:
         if(tick >= 1 && this.ballDistance <= 276 && RaceCamera.cameraZ <= 72 && this.rollChance(2)) {
            if(GameState.activePiece != null && GameState.activePiece != this) {
               int dist = Engine.distance(this.posX - GameState.activePiece.posX, this.posY2 - GameState.activePiece.posY2);
               if(dist <= 640) {
                  if(Engine.cos(this.headingAngle) * Engine.cos(GameState.activePiece.headingAngle) + Engine.sin(this.headingAngle) * Engine.sin(GameState.activePiece.headingAngle) > 0
                        && GameState.unitStats[GameState.difficultyIndex][12] > 0
                        && Engine.randomRange(0, GameState.unitStats[GameState.difficultyIndex][12]) == 0) {
                     GameState.callFoul(this, this.posX, this.posY2, 0);
                  }

                  GameState.activePiece.startAction(38, 10, 18);
               }
            }

            this.kickVelX = Engine.cos(this.headingAngle) << 7 >> 8;
            this.kickVelY = Engine.sin(this.headingAngle) << 7 >> 8;
            if(this.side == 0 && Engine.cos(this.headingAngle) < 0 || this.side == 1 && Engine.cos(this.headingAngle) > 0) {
               this.kickVelX = -this.kickVelX;
               this.kickVelY = -this.kickVelY;
            }

            this.kickVelZ = 0;
            RaceCamera.kickBall(this, true);
            nextFireTick = GameScreen.bonusIndex;
         }
         break;
      case 24:
         {
            this.posX += this.velX;
            this.posY2 += this.velY;
            int reachX = this.posX + (Engine.cos(this.headingAngle) * 160 >> 8);
            int reachY = this.posY2 + (Engine.sin(this.headingAngle) * 160 >> 8);
            if(tick >= 1 && tick <= 6) {
               int dist = Engine.distance(reachX - RaceCamera.cameraX, reachY - RaceCamera.cameraY);
               if(RaceCamera.focus == null && dist <= 196 && RaceCamera.cameraZ <= 72) {
                  this.kickVelX = 0;
                  this.kickVelY = 0;
                  if(this.moveSpeed > 0) {
                     int boost = 32 + (this.moveSpeed * 242 >> 8);
                     this.kickVelX = this.velX * boost / this.moveSpeed;
                     this.kickVelY = this.velY * boost / this.moveSpeed;
                  }

                  this.kickVelZ = 0;
                  RaceCamera.kickBall(this, true);
               }
            }

            if(tick <= 6) {
               this.tryEngageNearby(reachX, reachY);
            }

            if(this.moveSpeed > 0) {
               int oldSpeed = this.moveSpeed;
               this.moveSpeed -= this.damage / 6;
               if(this.moveSpeed < 0) {
                  this.moveSpeed = 0;
                  this.velX = 0;
                  this.velY = 0;
                  break;
               }

               int scale = (this.moveSpeed << 8) / oldSpeed;
               this.velX = this.velX * scale >> 8;
               this.velY = this.velY * scale >> 8;
            }
            break;
         }
      case 25:
      case 26:
         {
            this.posX += this.velX;
            this.posY2 += this.velY;
            int turn;
            if(tick < 5) {
               turn = tick * 12;
            } else {
               turn = 60;
            }

            int angle;
            if(this.currentAction == 25) {
               angle = this.headingAngle + turn;
            } else {
               angle = this.headingAngle - turn;
            }

            int reachX = this.posX + (Engine.cos(angle) * 160 >> 8);
            int reachY = this.posY2 + (Engine.sin(angle) * 160 >> 8);
            int dist = Engine.distance(reachX - RaceCamera.cameraX, reachY - RaceCamera.cameraY);
            if(tick >= 2 && tick <= 5) {
               if(RaceCamera.focus == null && dist <= 196 && RaceCamera.cameraZ <= 72) {
                  RaceCamera.placeBall(reachX, reachY, 36, false);
                  this.kickVelX = 0;
                  this.kickVelY = 0;
                  this.kickVelZ = 0;
                  RaceCamera.kickBall(this, true);
               }

               this.tryEngageNearby(reachX, reachY);
            }

            if(tick <= 5) {
               int oldSpeed = this.moveSpeed;
               this.moveSpeed -= this.damage / 5;
               if(this.moveSpeed <= 0) {
                  this.moveSpeed = 0;
                  this.velX = 0;
                  this.velY = 0;
                  break;
               }

               int scale = (this.moveSpeed << 8) / oldSpeed;
               this.velX = this.velX * scale >> 8;
               this.velY = this.velY * scale >> 8;
            }
            break;
         }
      case 27:
         if(tick == 3) {
            this.ballReach |= 8;
            RaceCamera.kickBall(this, false);
         }
         break;
      case 28:
         if(RaceCamera.cameraZ < 268 && this.ballDistance < 240) {
            RaceCamera.focus = this;
            RaceCamera.velX = 0;
            RaceCamera.velY = 0;
            RaceCamera.velZ = 0;
         }

         if(finished) {
            if(RaceCamera.focus != this) {
               // Actions 28 to 32 only choose returnState here; the transition itself happens at the
               // end of updateAction.
               this.returnState = 32;
               break;
            }

            this.returnState = 35;
         }
         break;
      case 29:
         if(RaceCamera.focus != this && tick >= 2 && RaceCamera.cameraZ > 12 && RaceCamera.cameraZ < 533 && this.ballDistance < 240) {
            RaceCamera.focus = this;
            RaceCamera.velX = 0;
            RaceCamera.velY = 0;
            RaceCamera.velZ = 0;
         }

         if(finished) {
            if(RaceCamera.focus != this) {
               this.returnState = 32;
               break;
            }

            this.returnState = 35;
         }
         break;
      case 31:
         if(tick == 2) {
            if(RaceCamera.cameraZ > 277 && RaceCamera.cameraZ < 674 && this.ballDistance < 240) {
               RaceCamera.saveBall(this);
            }
            break;
         }

         if(finished) {
            if(RaceCamera.focus != this) {
               this.returnState = 32;
               break;
            }

            this.returnState = 35;
         }
         break;
      case 32:
         if(tick == 6) {
            if(RaceCamera.cameraZ > 418 && RaceCamera.cameraZ < 687 && this.ballDistance < 240) {
               RaceCamera.saveBall(this);
            }
            break;
         }

         if(finished) {
            if(RaceCamera.focus != this) {
               this.returnState = 32;
               break;
            }

            this.returnState = 35;
         }
         break;
      case 33:
      case 34:
      case 35:
      case 36:
         {
            this.ballReach |= 8;
            int dirX = Engine.cos(this.diveAngle);
            int dirY = Engine.sin(this.diveAngle);
            int absX;
            if(dirX >= 0) {
               absX = dirX;
            } else {
               absX = -dirX;
            }

            // pick the movement row from the aim direction
            int row;
            if(dirY >= 0) {
               if(dirY < absX >> 1) {
                  row = 2;
               } else {
                  row = 3;
               }
            } else if(dirY > -(absX >> 1)) {
               row = 2;
            } else {
               row = 1;
            }

            row--;
            int offset;
            if(this.currentAction != 34 && this.currentAction != 33) {
               offset = 60 + (row << 4) + tick;
            } else {
               offset = 0 + row * 20 + tick;
            }

            // Step is the table value scaled first by diveStepScale, then by teamAiParams[side][17],
            // each as an 8-bit fraction. It is applied along the aim direction.
            int step = (GameState.saveData[offset] * this.diveStepScale >> 8) * GameState.teamAiParams[this.side][17] >> 8;
            this.posX += step * dirX >> 8;
            this.posY2 += step * dirY >> 8;
            // The segment test runs only while the camera moves against the unit's heading
            // (negative dot product), and never for GameState.lastKicker.
            if(Engine.cos(this.headingAngle) * RaceCamera.velX + Engine.sin(this.headingAngle) * RaceCamera.velY < 0 && GameState.lastKicker != this) {
               int spriteFrame = this.unitSprite.frame;
               int base = 0;
               int pose;
               if(this.animState == 0) {
                  pose = this.animState;
               } else if(this.animState < 4) {
                  pose = this.animState - 1;
               } else {
                  pose = this.animState - 2;
               }

               if(this.unitSprite.frameTableIndex >> 1 == 59) {
                  base = 288 + pose * 60 + spriteFrame * 6;
               } else if(this.unitSprite.frameTableIndex >> 1 == 58) {
                  base = 108 + pose * 60 + spriteFrame * 6;
               } else if(this.unitSprite.frameTableIndex >> 1 == 60) {
                  base = 612 + pose * 48 + spriteFrame * 6;
               } else if(this.unitSprite.frameTableIndex >> 1 == 57) {
                  base = 468 + pose * 48 + spriteFrame * 6;
               }

               // two end points of the striking segment, relative to the unit
               int tipIndex = base + 3;
               int tipX = GameState.saveData[tipIndex];
               byte tipY = GameState.saveData[tipIndex + 1];
               byte tipZ = GameState.saveData[tipIndex + 2];
               int rootX = GameState.saveData[base];
               byte rootY = GameState.saveData[base + 1];
               byte rootZ = GameState.saveData[base + 2];
               if(this.side == 1) {
                  tipX = -tipX;
                  rootX = -rootX;
               }

               int tipWorldZ = (tipZ << 16) / 4197;
               int tipWorldY = this.posY2 + (tipY * -37744 << 8) / (tipY * 208 + 77482682 >> 8);
               int tipWorldX = this.posX + tipX * (tipWorldY * 208 - -9662464) / 520018;
               int rootWorldZ = (rootZ << 16) / 4197;
               int rootWorldY = this.posY2 + (rootY * -37744 << 8) / (rootY * 208 + 77482682 >> 8);
               int rootWorldX = this.posX + rootX * (rootWorldY * 208 - -9662464) / 520018;
               RaceCamera.targetX = tipWorldX + rootWorldX >> 1;
               RaceCamera.targetY = tipWorldY + rootWorldY >> 1;
               RaceCamera.targetZ = tipWorldZ + rootWorldZ >> 1;
               // Both dot products being positive puts the camera's projection between root and
               // tip, not past either end. Only then is the distance to the segment tested against
               // teamAiParams[side][16].
               if((RaceCamera.cameraX - rootWorldX) * (tipWorldX - rootWorldX) + (RaceCamera.cameraY - rootWorldY) * (tipWorldY - rootWorldY) + (RaceCamera.cameraZ - rootWorldZ) * (tipWorldZ - rootWorldZ) > 0
                     && (RaceCamera.cameraX - tipWorldX) * (rootWorldX - tipWorldX) + (RaceCamera.cameraY - tipWorldY) * (rootWorldY - tipWorldY)
                     + (RaceCamera.cameraZ - tipWorldZ) * (rootWorldZ - tipWorldZ) > 0
                     && Engine.isNearSegment(rootWorldX, rootWorldY, rootWorldZ, tipWorldX, tipWorldY, tipWorldZ, RaceCamera.cameraX, RaceCamera.cameraY, RaceCamera.cameraZ, GameState.teamAiParams[this.side][16])) {
                  if((this.currentAction != 34 && this.currentAction != 33 || tick >= 11) && Engine.distance3D(RaceCamera.velX, RaceCamera.velY, RaceCamera.velZ) <= 288) {
                     RaceCamera.focus = this;
                     RaceCamera.velX = 0;
                     RaceCamera.velY = 0;
                     RaceCamera.velZ = 0;
                     RaceCamera.cameraX = RaceCamera.targetX;
                     RaceCamera.cameraY = RaceCamera.targetY;
                     RaceCamera.cameraZ = RaceCamera.targetZ;
                  } else {
                     // deflect the camera off the segment
                     int edgeX = tipWorldX - rootWorldX;
                     int edgeY = tipWorldY - rootWorldY;
                     int cameraSpeed = Engine.distance(RaceCamera.velX, RaceCamera.velY);
                     int angle = Engine.angleOf(edgeX, edgeY);
                     if((this.unitSprite.frameTableIndex >> 1 == 59 || this.unitSprite.frameTableIndex >> 1 == 60) ^ (this.side == 1)) {
                        angle -= 32;
                     } else {
                        angle += 32;
                     }

                     RaceCamera.velX = Engine.cos(angle) * (cameraSpeed >> 1) >> 8;
                     RaceCamera.velY = Engine.sin(angle) * (cameraSpeed >> 1) >> 8;
                     GameState.onEntityTouched(this);
                     GameState.focusReady = false;
                  }
               }
            }

            if(finished) {
               if(RaceCamera.focus == this && GameState.flags == 0) {
                  this.startAction(38, 30, 35);
                  return;
               }

               this.startAction(38, 30, 33);
               return;
            }
            break;
         }
      default:
         break;
      }

      if(this.currentAction <= 13) {
         // Root motion for actions 0 to 13 comes from rootMotion. Each per-tick offset is local to
         // the unit (x along the heading, y across it) and is rotated into world space. tick must
         // be below rootMotion[currentAction].length.
         short offsetX = rootMotion[this.currentAction][tick][0];
         short offsetY = rootMotion[this.currentAction][tick][1];
         int cos = Engine.cos(this.headingAngle);
         int sin = Engine.sin(this.headingAngle);
         this.posX += cos * offsetX - sin * offsetY >> 8;
         this.posY2 += sin * offsetX + cos * offsetY >> 8;
         finished = tick == rootMotion[this.currentAction].length - 1;
      }

      if(notifyReset && GameState.cursorEntity == this) {
         resetInput();
      }

      if(finished) {
         this.requestState(this.returnState, true);
         return;
      }
   }

   /**
    * Ends the current action by settling heading and motion for it. currentAction is always left at
    * -1.
    */
   private final void finishAction() {
      switch(this.currentAction) {
      case 0:
      case 1:
      case 2:
      case 3:
         this.headingAngle = Engine.angleOf(this.velX, this.velY);
         break;
      case 6:
      case 8:
         this.headingAngle = Engine.angleOf(this.kickVelX, this.kickVelY);
         this.velX = 0;
         this.velY = 0;
         this.moveSpeed = 0;
         break;
      case 10:
      case 14:
      case 23:
      case 28:
      case 29:
      case 30:
         this.velX = 0;
         this.velY = 0;
         this.moveSpeed = 0;
         break;
      case 18:
         this.velX = 0;
         this.velY = 0;
         this.moveSpeed = 0;
         break;
      case 20:
         if(Engine.cos(this.headingAngle) >= 0) {
            this.headingAngle = 128;
         } else {
            this.headingAngle = 0;
         }

         this.velX = 0;
         this.velY = 0;
         this.moveSpeed = 0;
         break;
      case 21:
         this.headingAngle = Engine.angleOf(this.velX, this.velY);
         if(GameState.activePiece == this) {
            if(GameState.cursorEntity == this) {
               this.requestState(2, true);
               break;
            }

            this.requestState(15, true);
         }
         break;
      case 25:
         this.headingAngle = Engine.angleOf(-Engine.sin(this.headingAngle), Engine.cos(this.headingAngle));
         break;
      case 26:
         this.headingAngle = Engine.angleOf(Engine.sin(this.headingAngle), -Engine.cos(this.headingAngle));
         break;
      default:
         break;
      }

      this.currentAction = -1;
   }

	public final void startAction(int tick, int action, int state) {

		// Repeating the action that is already playing in state 38 is ignored, so it does not
		// restart its animation or overwrite returnState.
		if (this.currentState == 38 && action == this.currentAction) {
			return;
		}

		switch (action) {

		case 0:
			if (!unitSprite.start(6, 0)) {
				headingAngle = Engine.angleOf(velX, velY);
				return;
			}
			unitSprite.setFrameDelay(1, true);
			if ((ballReach & 4) != 0) {
				tryBlockAttackers(17);
				RaceCamera.focus = this;
				RaceCamera.cameraZ = 0x24;
				Unit.nextFireTick = GameScreen.bonusIndex;
			}
			break;

		case 1:
			if (!unitSprite.start(8, 0)) {
				headingAngle = Engine.angleOf(velX, velY);
				return;
			}
			unitSprite.setFrameDelay(1, true);
			if ((ballReach & 4) != 0) {
				RaceCamera.focus = this;
				RaceCamera.cameraZ = 0x24;
				Unit.nextFireTick = GameScreen.bonusIndex;
			}
			break;

		case 2:
		case 3:
			int t = Engine.cos(headingAngle) < 0 ? 1 : 0;
			t ^= (action == 2 ? 1 : 0);

			if (!unitSprite.start(t != 0 ? 29 : 30, 0)) {
				headingAngle = Engine.angleOf(velX, velY);
				return;
			}
			unitSprite.setFrameDelay(1, true);
			if ((ballReach & 4) != 0) {
				tryBlockAttackers(17);
				RaceCamera.focus = this;
				RaceCamera.cameraZ = 0x24;
				Unit.nextFireTick = GameScreen.bonusIndex;
			}
			break;

		case 4:
		case 5:
			unitSprite.start(11, 0);
			unitSprite.setFrameDelay(1, true);
			break;

		case 6:
			if (((Engine.cos(headingAngle) * Unit.shotDy > Engine
					.sin(headingAngle)
					* Unit.shotDx ? 1 : 0) ^ (Engine.cos(headingAngle) < 0 ? 1 : 0)) != 0) {
				unitSprite.start(17, 0);
			} else {
				unitSprite.start(18, 0);
			}
			unitSprite.setFrameDelay(1, true);
			break;

		case 7:
			unitSprite.start(19, 0);
			unitSprite.setFrameDelay(1, true);
			break;

		case 8:
			if (((Engine.cos(headingAngle) * Unit.shotDy > Engine
					.sin(headingAngle)
					* Unit.shotDx ? 1 : 0) ^ (Engine.cos(headingAngle) < 0 ? 1 : 0)) != 0) {
				unitSprite.start(20, 0);
			} else {
				unitSprite.start(21, 0);
			}
			unitSprite.setFrameDelay(1, true);
			break;

		case 9:
			unitSprite.start(10, 0);
			unitSprite.setFrameDelay(1, true);
			break;

		case 10:
			if (!unitSprite.start(13, 0)) {
				return;
			}
			unitSprite.setFrameDelay(2, true);
			break;

		case 11:
			unitSprite.start(50, 0);
			unitSprite.setFrameDelay(1, true);
			break;

		case 12:
			unitSprite.start(51, 0);
			unitSprite.setFrameDelay(1, true);
			break;

		case 13:
			unitSprite.start(61, 0);
			unitSprite.setFrameDelay(1, true);
			break;

		case 14:
			if (!unitSprite.start(14, 0)) {
				return;
			}
			unitSprite.setFrameDelay(2, true);
			if (moveSpeed < 37) {
				moveSpeed = 37;
			} else if (moveSpeed > 93) {
				moveSpeed = 93;
			}
			moveSpeed = moveSpeed * 16 / 18;
			velX = Engine.cos(headingAngle) * moveSpeed >> 8;
			velY = Engine.sin(headingAngle) * moveSpeed >> 8;
			break;

		case 15:
			unitSprite.start(9, 0);
			unitSprite.setFrameDelay(1, true);
			break;

		case 16:
			if (((Engine.cos(headingAngle) >= 0 ? 1 : 0) ^ (kickVelX < 0 ? 1 : 0)) != 0) {
				unitSprite.start(25, 0);
			} else {
				unitSprite.start(26, 0);
			}
			unitSprite.setFrameDelay(1, true);
			break;

		case 17:
			if (((Engine.cos(headingAngle) >= 0 ? 1 : 0) ^ (kickVelX < 0 ? 1 : 0)) != 0) {
				unitSprite.start(24, 0);
			} else {
				unitSprite.start(27, 0);
			}
			unitSprite.setFrameDelay(1, true);
			break;

		case 18:
			RaceCamera.predictBall(4);
			int dx2 = RaceCamera.targetX - posX;
			int dy2 = RaceCamera.targetY - posY2;
			int d = Engine.distance(dx2, dy2);
			if (d == 0) {
				velX = 93 * Engine.cos(headingAngle) >> 8;
				velY = 93 * Engine.sin(headingAngle) >> 8;
			} else {
				d = 93 * 256 / d;
				velX = dx2 * d >> 8;
				velY = dy2 * d >> 8;
			}
			moveSpeed = 93;
			unitSprite.start(28, 0);
			unitSprite.setFrameDelay(1, true);
			break;

		case 19:
			unitSprite.start(35, 0);
			unitSprite.setFrameDelay(1, true);
			break;

		case 20:
			unitSprite.start(36, 0);
			unitSprite.setFrameDelay(1, true);
			break;

		case 21:
			unitSprite.start(37, 0);
			int si = Engine.cos(headingAngle);
			int sj = Engine.sin(headingAngle);
			// nearest opposing unit in front of this one
			Unit o = null;
			int md = 0x7fffff;
			for (int i2 = 11 - this.teamBase, m = i2 + 11; i2 != m; i2++) {
				Unit u = GameState.units[i2];
				int ox = u.posX - posX;
				int oy = u.posY2 - posY2;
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
				// With no candidate, the turn side comes from the sign of posY2.
				t = posY2 < 0 ? 1 : 0;
			} else {
				t = (o.posX - posX) * -sj + (o.posY2 - posY2) * si < 0 ? 1 : 0;
			}
			if ((t ^ (Engine.cos(headingAngle) < 0 ? 1 : 0)) != 0) {
				unitSprite.start(37, 0);
			} else {
				unitSprite.start(38, 0);
			}
			unitSprite.setFrameDelay(1, true);
			break;

		case 22:
			if (!unitSprite.start(34, 0)) {
				return;
			}
			unitSprite.setFrameDelay(0, true);
			break;

		case 23:
			unitSprite.start(33, 0);
			unitSprite.setFrameDelay(1, true);
			if (moveSpeed != 0 && ballDistance >= 0xf0) {
				int st = 46080 / moveSpeed;
				posX += velX * st >> 8;
				posY2 += velY * st >> 8;
				updateTargeting();
			}
			break;

		case 24:
			unitSprite.start(12, 0);
			unitSprite.setFrameDelay(1, true);
			if (moveSpeed > 93) {
				moveSpeed = 93;
			}
			damage = 111 + (moveSpeed * 344 >> 8);
			moveSpeed = damage;
			velX = Engine.cos(headingAngle) * moveSpeed >> 8;
			velY = Engine.sin(headingAngle) * moveSpeed >> 8;
			nextFireTick = GameScreen.bonusIndex;
			break;

		case 25:
		case 26:
			if (moveSpeed > 93) {
				moveSpeed = 93;
			}
			damage = 111 + (moveSpeed * 344 >> 8);
			moveSpeed = damage;
			velX = Engine.cos(headingAngle) * moveSpeed >> 8;
			velY = Engine.sin(headingAngle) * moveSpeed >> 8;
			t = action == 25 ? 1 : 0;
			t ^= (Engine.cos(headingAngle) < 0 ? 1 : 0);
			if (t != 0) {
				unitSprite.start(15, 0);
			} else {
				unitSprite.start(16, 0);
			}
			unitSprite.setFrameDelay(1, true);
			Unit.nextFireTick = GameScreen.bonusIndex;
			break;

		case 27:
			unitSprite.start(23, 0);
			unitSprite.setFrameDelay(1, true);
			break;

		case 28:
			unitSprite.start(48, 0);
			unitSprite.setFrameDelay(1, true);
			break;

		case 29:
			unitSprite.start(49, 0);
			unitSprite.setFrameDelay(1, true);
			break;

		case 30:
			if ((flags & 1) == 0) {
				unitSprite.start(32, 0);
				unitSprite.setFrameDelay(2, true);
			} else {
				unitSprite.start(56, 0);
				unitSprite.setFrameDelay(1, true);
				if (RaceCamera.focus == this) {
					RaceCamera.cameraZ = 218;
				}
			}
			break;

		case 31:
			unitSprite.start(54, 0);
			unitSprite.setFrameDelay(1, true);
			break;

		case 32:
			unitSprite.start(55, 0);
			unitSprite.setFrameDelay(1, true);
			break;

		case 33:
			unitSprite.start(58, 0);
			unitSprite.setFrameDelay(1, true);
			break;

		case 34:
			unitSprite.start(59, 0);
			unitSprite.setFrameDelay(1, true);
			break;

		case 35:
			unitSprite.start(60, 0);
			unitSprite.setFrameDelay(1, true);
			break;

		case 36:
			unitSprite.start(57, 0);
			unitSprite.setFrameDelay(1, true);
			break;

		default:
			return;
		}

		if (this.currentState == 38) {
			finishAction();
		}

		this.requestedState = 38;
		this.currentAction = action;

		if (state != 38) {
			this.returnState = state;
		} else if (this.currentState != 38) {
			this.returnState = this.currentState;
		}

		updateAction();

	}

	/**
	 * Requests state s in the pending field. updateAi carries the change out (exit of the old
	 * state, entry of the new) the next time it runs, so a caller may still set up fields that the
	 * entry reads. No caller shows what the flag changes.
	 */
	public final void requestState(int s, boolean now) {
		requestedState = s;
	}

	// A roll on stat d (rollChance); 2 is the stat that also decides the tackle of action 23.
	private final boolean isInRange(int d) {
		return rollChance(d);
	}

	// Clears the given bits from the stance, so a chasing unit keeps the forces it needs.
	private final void limitTurn(int mask) {
		blockedMask &= mask;
	}

	// In the tutorial the controlled unit stands while a lesson message is up, as in state 0.
	private final boolean tryScriptedMove() {
		return 16 == GameScreen.gameType && 0 != GameScreen.awayScore;
	}

	/**
	 * State 2 has no steering of its own: with the menu at 1 and a direction held, the keys steer
	 * the unit (idle) instead of the run to the ball.
	 */
	private final boolean tryDribble() {
		if (sharedTable[1] != 1 || (GameScreen.keyState[1] & 0x1ef0f) == 0)
			return false;
		steerByKeys();
		return true;
	}

	/**
	 * Picks the celebration variant read by state 37 (mood). 5 is kept for the unit that
	 * leads the celebration; its team mates are given 3 instead (GameState.chooseFocusUnit).
	 */
	public final void rollMood(boolean leads) {
		mood = Engine.randomRange(0, leads ? 6 : 5);
	}

	// Recomputes the offset to the ball and the proximity bits in abilities.
	public final void refreshFlags() {
		updateTargeting();
	}

	// Sets the state timer; -1 never counts down to 0, so a waiting state holds the unit.
	public final void setStateTimer(int ticks) {
		stateTimer = ticks;
	}

	private final void setMoveMode(int mask) {
		flagMask = mask;
	}

	public final void setStance(int mask) {
		blockedMask = mask;
	}

	public static final void setTeamForces(int mask, int teamSide) {
		allowedMasks[teamSide] = mask;
	}

	public final void faceBall() {
		faceMode = 2;
	}

	private final void faceUnit(Unit u) {
		if (u != null && u != this) {
			facedUnit = u;
			faceMode = 1;
		}
	}

	final void setFacePoint(int x, int y) {
		facePointX = x;
		facePointY = y;
		faceMode = 4;
	}

	// Turns the heading one step toward (dx, dy) unless that step overshoots.
	private final void turnToward(int dx, int dy) {
		int k = Engine.cos(headingAngle) * dy - Engine.sin(headingAngle) * dx;

		int h = headingAngle;
		if (k > 0) {
			h += 16;
		} else {
			h -= 16;
		}

		int k2 = Engine.cos(h) * dy - Engine.sin(h) * dx;
		if ((k > 0 && (k2 > 0 || -k2 < k))
				|| (k <= 0 && (k2 < 0 || k2 < -k))) {
			headingAngle = h;
		}
	}

	private final void finishMove() {

		if (faceMode == 1) {
			turnToward(facedUnit.posX - posX, facedUnit.posY2 - posY2);
		} else if (faceMode == 4) {
			turnToward(facePointX - posX, facePointY - posY2);
		} else {
			turnToward(ballDx, ballDy);
		}

	}

	private final void setRunSpeed(int frame) {
		runSpeed = frame;
	}

	public static final void setSpeedCap(int speed) {
		speedCap = speed;
	}

	private final void setTarget(int x, int y, boolean straight,
			boolean forced) {

		targetX = x;
		targetY = y;

		targetIsPoint = straight;
		slowOnApproach = forced;

		dist2 = 0x7fffff;

	}

	private final void turnTo(int cell, boolean useCellY) {

		GameState.setCellCenter(cell);
		targetX = GameState.cellCenterX;
		if (useCellY) {
			targetY = GameState.cellCenterY;
		} else {
			targetY = anchorY;
		}
		targetIsPoint = true;
		slowOnApproach = true;

		dist2 = 0X7FFFFF;

	}

	public static final void computeContacts() {

		int i = 11 << 1;
		while (i-- > 0) {
			Unit u = GameState.units[i];
			u.impulseX = 0;
			u.impulseY = 0;
			u.gustX = 0;
			u.gustY = 0;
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

		for (i = 22; i-- > 1;) {

			Unit u1 = GameState.units[i];
			if (u1.dead) {
				continue;
			}
			boolean u1OnBall = u1.currentState == 0
					|| u1.currentState == 13;

			for (int j = 0; j < i; j++) {

				Unit u2 = GameState.units[j];
				if (u2.dead) {
					continue;
				}
				if (u1.contactTimer > 0 && u2.contactTimer > 0) {
					continue;
				}

				int dx = u2.posX - u1.posX;
				int dy = u2.posY2 - u1.posY2;
				int dd = Engine.distance(dx, dy);

				if (dd == 0) {
					continue;
				}

				boolean u2OnBall = u2.currentState == 0
						|| u2.currentState == 13;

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
					// a unit on the ball (state 0 or 13) pushes its team mate away
					if (dd <= 2048 && ((u1.flags | u2.flags) & 1) == 0
							&& u1OnBall ^ u2OnBall) {
						int push = 32000 / dd;
						int dx2 = dx * push >> 8;
						int dy2 = dy * push >> 8;
						if (u1OnBall) {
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
			// The first unit of each side has flag bit 0 and a fixed anchor. setBounds does not
			// reposition it.
			GameState.units[0].anchorX = -47 * 256;
		} else {
			i = 1 * 11;
			GameState.units[11].anchorX = 47 * 256;
		}
		GameState.units[i].anchorY = 0;
		GameState.units[i].flags = 1;

		// formationPoints holds two signed bytes (x, y) per unit, at index unit*2.
		pi = i << 1;
		formationPoints[pi++] = -47;
		formationPoints[pi++] = 0;

		int slot = GameScreen.slotData[side][2];
		si = GameScreen.groupEntryIndex(slot);
		int width, t, min_x, max_x, min_y, max_y, d;
		si <<= 5;
		width = GameScreen.formationEntries[si + 27] - GameScreen.formationEntries[si + 0];
		min_x = min_y = 0x7fffff;
		max_x = max_y = -0x7fffff;

		for (int j = 1; j < 11; j++) {
			int x, y;

			x = GameScreen.formationEntries[si++];
			x = x * 40 / width;

			y = GameScreen.formationEntries[si++];
			y = y * 68 / 254;

			t = GameScreen.formationEntries[si++];
			GameState.units[i + j].flags = 1 << t;

			if (side == 1 ^ GameState.flipped) {
				y = -y;
			}

			if (max_x < x) {
				max_x = x;
			}
			if (min_x > x) {
				min_x = x;
			}

			if (max_y < y) {
				max_y = y;
			}
			if (min_y > y) {
				min_y = y;
			}

			formationPoints[pi++] = (byte) x;
			formationPoints[pi++] = (byte) y;

		}

		formationBounds[side][0] = max_x - min_x;
		formationBounds[side][1] = min_x;
		formationBounds[side][2] = max_y - min_y;
		formationBounds[side][3] = min_y;

		si = ((GameScreen.formationEntries[si + 0] & 0xff) << 8)
				| (GameScreen.formationEntries[si + 1] & 0xff);

		int numFormationPairs = GameScreen.assetData[si];
		byte tempMapData[] = new byte[numFormationPairs];
		int tempCacheData[] = new int[numFormationPairs];
		int dx, dy;

		int frAutoIndex = 0;
		while (frAutoIndex < numFormationPairs) {
			byte bt = GameScreen.assetData[++si];
			t = i + ((bt & 0x0f)); /* low 4 bits of bt */
			dx = i + ((bt & 0xf0) >> 4); /* high 4 bits of bt */
			dy = formationPoints[dx << 1] - formationPoints[t << 1] << 8;
			d = formationPoints[(dx << 1) + 1] - formationPoints[(t << 1) + 1] << 8;

			tempMapData[frAutoIndex] = bt;
			tempCacheData[frAutoIndex] = Engine.distance(dy, d);
			frAutoIndex++;
		}

		formationLinks[side] = tempMapData;
		linkLengths[side] = tempCacheData;
		frameTable2[side] = slot;

	}

	/**
	 * Reads the root motion of actions 0 to 13 from bytes 0-865 of the open "/v": for each action
	 * a tick count byte, then one signed (x, y) byte pair per tick, x along the heading and y
	 * across it (see updateAction and tryManeuver).
	 */
	public static final void loadRootMotion() {
		GameScreen.readBufferA(0, 866);
		byte[] data = GameScreen.assetData;
		int p = 0;
		rootMotion = new short[14][][];
		for (int a = 0; a < 14; a++) {
			int n = data[p++] & 0xff;
			short[][] ticks = new short[n][2];
			for (int t = 0; t < n; t++) {
				ticks[t][0] = data[p++];
				ticks[t][1] = data[p++];
			}
			rootMotion[a] = ticks;
		}
	}

	public static final void mirrorFormation() {
		int i = 1;
		// Negates every y byte of formationPoints. Min y becomes minus the old max: min -10 with span
		// 30 becomes -20.
		for (int j = GameState.units.length; j-- > 0; i += 2) {
			formationPoints[i] = (byte) -formationPoints[i];
			Unit u = GameState.units[j];
			if ((u.flags & 1) != 0) {
				u.anchorY = -u.anchorY;
			}
		}
		formationBounds[0][3] = -(formationBounds[0][2] + formationBounds[0][3]);
		formationBounds[1][3] = -(formationBounds[1][2] + formationBounds[1][3]);
	}

	public static final void setBounds(int side, int x1, int x2, int y1,
			int y2) {

		int[] st = formationBounds[side];

		int fx, fy, gx, gy;

		if (side == 0) {
			// Maps formation coordinates linearly into the given rectangle, mirrored in x for side
			// 1. A zero span in formationBounds throws ArithmeticException.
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
				u.anchorX = gx + formationPoints[(i + u.teamSlot) << 1] * fx;
				u.anchorY = gy + formationPoints[((i + u.teamSlot) << 1) + 1] * fy;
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
			u.posY2 = u.anchorY;

			u.posX += Engine.randomRange(0, 128) - 64;
			u.posY2 += Engine.randomRange(0, 128) - 64;

			u.velX = 0;
			u.velY = 0;

			int dxa = RaceCamera.cameraX - u.posX;
			int dya = RaceCamera.cameraY - u.posY2;

			u.headingAngle = Engine.angleOf(dxa, dya);

		}

	}

	public static final void applyFormationSprings(int side) {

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

		byte[] md = formationLinks[side];
		int[] cd = linkLengths[side];

		for (j = md.length; j-- > 0;) {

			Unit u1 = GameState.units[i + (md[j] & 0x0f)];
			Unit u2 = GameState.units[i + ((md[j] & 0xf0) >> 4)];

			if (u1.dead || u2.dead) {
				continue;
			}

			int dx = u2.posX - u1.posX;
			int dy = u2.posY2 - u1.posY2;

			int dd = Engine.distance(dx, dy);

			if (dd == 0) {
				continue;
			}

			// spring force: damping on relative velocity plus stretch from rest length
			int itv = 32 * (((u2.velX - u1.velX) * dx + (u2.velY - u1.velY) * dy)
					/ dd);

			itv += 6 * 32 * (dd - cd[j]);
			itv /= dd;

			int vx = itv * dx;
			int vy = itv * dy;

			u1.driftX += vx;
			u1.driftY += vy;
			u2.driftX -= vx;
			u2.driftY -= vy;

		}

	}

	public static final void setHoldLine(int x1, int y1, int x2, int y2,
			int lineSide) {

		if (lineSide == 0) {
			overLineMask |= 0x7ff; /* 0,1,2,3,4,5,6,7,8,9,10 */
		} else {
			overLineMask |= 0x3ff800; /* 11,12,13,14,15,16,17,18,19,20,21 */
		}

		holdLines[lineSide][0] = x1;
		holdLines[lineSide][1] = y1;

		int xo = x2 - x1;
		int yo = y2 - y1;
		int d = Engine.distance(xo, yo);
		holdLines[lineSide][2] = (xo << 8) / d;
		holdLines[lineSide][3] = (yo << 8) / d;

	}
	
	public static final void setKeepAwayRadius(int limit, int radiusSide) {

		if (radiusSide == 0) {
			tooCloseMask |= 0x7ff;
		} else {
			tooCloseMask |= 0x3ff800;
		}
		keepAwayRadius[radiusSide] = limit;

	}

	private final void advance() {
		boolean ballAtFeet = (this.ballReach & 4) != 0;
		int prevVelX = this.velX;
		int prevVelY = this.velY;
		this.velX = 0;
		this.velY = 0;
		int mask;
		// steering toward the target
		if (((mask = (this.flagMask | allowedMasks[this.side]) & ~this.blockedMask) & 0x1) != 0) {
			if (this.runSpeed != 0) {
				int deltaX;
				int deltaY;
				// When targetIsPoint is set, the target is a point to reach. Otherwise targetX/targetY
				// is used directly as a direction.
				if (this.targetIsPoint) {
					deltaX = this.targetX - this.posX;
					deltaY = this.targetY - this.posY2;
				} else {
					deltaX = this.targetX;
					deltaY = this.targetY;
				}
				this.dist2 = Engine.distance(deltaX, deltaY);
				int scale;
				if (!this.targetIsPoint) {
					if (this.dist2 != 0) {
						// This is 8.8 fixed point that gives a velocity of length runSpeed along
						// the delta. For example, runSpeed 40 and dist2 160 give scale 64, and a
						// deltaX of 160 gives 64*160>>8 = 40.
						scale = (this.runSpeed << 8) / this.dist2;
						this.velX += scale * deltaX >> 8;
						this.velY += scale * deltaY >> 8;
					}
				} else if (!this.slowOnApproach) {
					if (this.dist2 >= this.runSpeed) {
						scale = (this.runSpeed << 8) / this.dist2;
						this.velX += scale * deltaX >> 8;
						this.velY += scale * deltaY >> 8;
					}
				} else if (this.dist2 >= 37) {
					int speed;
					if ((speed = this.dist2 * 34) > this.runSpeed * this.runSpeed) {
						scale = (this.runSpeed << 8) / this.dist2;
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
			deltaX = this.posX - Unit.holdLines[this.side][0];
			deltaY = this.posY2 - Unit.holdLines[this.side][1];
			int cross;
			if ((cross = deltaX * Unit.holdLines[this.side][3] - deltaY * Unit.holdLines[this.side][2]) > 0) {
				this.velX -= cross * Unit.holdLines[this.side][3] >> 8;
				this.velY += cross * Unit.holdLines[this.side][2] >> 8;
				if (cross > 144) {
					loc = true;
				}
			}
			if (loc) {
				// Each unit owns bit teamSlot+teamBase, which must stay below 32. The bit is
				// cleared whenever the force is off, so no stale bit survives.
				Unit.overLineMask |= 1 << this.teamSlot + this.teamBase;
			} else {
				Unit.overLineMask &= ~(1 << this.teamSlot + this.teamBase);
			}
		} else {
			Unit.overLineMask &= ~(1 << this.teamSlot + this.teamBase);
		}
		if ((mask & 0x20) != 0) {
			loc = false;
			if (this.ballDistance < Unit.keepAwayRadius[this.side] && this.ballDistance != 0) {
				int scale = (Unit.keepAwayRadius[this.side] - this.ballDistance << 8) / this.ballDistance;
				this.velX -= scale * this.ballDx >> 8;
				this.velY -= scale * this.ballDy >> 8;
				loc = this.ballDistance < Unit.keepAwayRadius[this.side] - 144;
			}
			if (loc) {
				Unit.tooCloseMask |= 1 << this.teamSlot + this.teamBase;
			} else {
				Unit.tooCloseMask &= ~(1 << this.teamSlot + this.teamBase);
			}
		} else {
			Unit.tooCloseMask &= ~(1 << this.teamSlot + this.teamBase);
		}
		if ((mask & 0x40) != 0) {
			loc = false;
			if (this.posX < -13440) {
				this.velX = Engine.max(-13440 - this.posX, this.velX);
				loc = this.posX < -13584;
			} else if (this.posX > 13440) {
				this.velX = Engine.min(13440 - this.posX, this.velX);
				loc = this.posX > 13584;
			}
			if (this.posY2 < -8704) {
				this.velY = Engine.max(-8704 - this.posY2, this.velY);
				loc |= this.posY2 < -8848;
			} else if (this.posY2 > 8704) {
				this.velY = Engine.min(8704 - this.posY2, this.velY);
				loc |= this.posY2 > 8848;
			}
			if (loc) {
				Unit.boundsFlags |= 1 << this.teamSlot + this.teamBase;
			} else {
				Unit.boundsFlags &= ~(1 << this.teamSlot + this.teamBase);
			}
		} else {
			Unit.boundsFlags &= ~(1 << this.teamSlot + this.teamBase);
		}
		if (!ballAtFeet) {
			// Without the ball at the feet, the change in velocity is cut to length 17. A change of 34
			// gives scale 128 and removes half. With ballAtFeet, velocity is instead damped to 3/4.
			if ((dist = Engine.distance(deltaX = this.velX - prevVelX, deltaY = this.velY - prevVelY)) > 17) {
				int scale = (dist - 17 << 8) / dist;
				this.velX -= deltaX * scale >> 8;
				this.velY -= deltaY * scale >> 8;
			}
		} else {
			this.velX -= this.velX >> 2;
			this.velY -= this.velY >> 2;
		}
		this.moveSpeed = Engine.distance(this.velX, this.velY);
		if (this.moveSpeed != 0) {
			int maxSpeed;
			// The base cap is 156*(49+ratings[4])>>6, which is 119 for ratings[4] 0. It is then capped
			// by speedCap and scaled by (768+(delay>>8))/1024, which is 75% at delay 0.
			if ((maxSpeed = 156 * (48 + (1 + this.ratings[4])) >> 6) > this.moveSpeed) {
				maxSpeed = this.moveSpeed;
			}
			if (maxSpeed > speedCap) {
				maxSpeed = speedCap;
			}
			int newSpeed = maxSpeed * (768 + (this.stamina >> 8)) >> 10;
			int scale = (newSpeed << 8) / this.moveSpeed;
			this.velX = this.velX * scale >> 8;
			this.velY = this.velY * scale >> 8;
			this.moveSpeed = newSpeed;
		}
		if (this.moveSpeed > 93) {
			adjustStamina(-20);
		} else if (this.moveSpeed < 37) {
			adjustStamina(4);
		}
		if (this.moveSpeed == 0) {
			if (this.currentState != 5 && this.currentState != 25) {
				if (this.currentState != 35 && this.currentState != 10) {
					if (this.currentState == 37) {
						boolean sideMatches;
						if (GameState.currentMode == 16) {
							sideMatches = this.side == (GameState.displayFlags & 0x3);
						} else if (GameState.frameCounter != 4 && GameState.frameCounter != 5) {
							sideMatches = (this.side == 0) ^ ((GameState.flags & 0x4) != 0);
						} else {
							sideMatches = this.side == GameState.slotCount && (GameState.flags & 0xc) != 0;
						}
						boolean setAnim;
						if (sideMatches) {
							// frameTableIndex>>1 is the id of the animation currently playing.
							if (this.unitSprite.frameTableIndex >> 1 == 40) {
								return;
							}
							if (this.unitSprite.frameTableIndex >> 1 != 39) {
								setAnim = this.unitSprite.start(39, 0);
								this.unitSprite.setFrameDelay(1, true);
							} else {
								setAnim = true;
							}
						} else {
							if (this.unitSprite.frameTableIndex >> 1 != 45 && this.unitSprite.frameTableIndex >> 1 != 46) {
								if (GameState.currentMode == 16 && Engine.randomRange(0, 2) == 0) {
									setAnim = this.unitSprite.start(46, 0);
								} else {
									setAnim = this.unitSprite.start(45, 0);
								}
								this.unitSprite.setFrameDelay(1, true);
							} else {
								setAnim = true;
							}
						}
						if (!setAnim) {
							this.unitSprite.start(0, 0);
						}
					} else if (ballAtFeet && Engine.distance(RaceCamera.velX, RaceCamera.velY) < 32 && this.unitSprite.start(31, 1)) {
						this.unitSprite.setFrameDelay(0, false);
						RaceCamera.focus = this;
						RaceCamera.velX = 0;
						RaceCamera.velY = 0;
						RaceCamera.velZ = 0;
						RaceCamera.holdTimer = 36;
					} else if (this.ballDistance < 2560) {
						this.unitSprite.start(1, 1);
						this.unitSprite.setFrameDelay(0, false);
					} else {
						this.unitSprite.start(0, 1);
						this.unitSprite.setFrameDelay(0, false);
					}
				} else {
					this.unitSprite.start(47, 0);
					this.unitSprite.setFrameDelay(0, true);
				}
			} else {
				this.unitSprite.start(22, 0);
				this.unitSprite.setFrameDelay(0, true);
			}
			finishMove();
			return;
		}
		// pick the animation from the angle between heading and velocity
		int dot = Engine.cos(this.headingAngle) * this.velX + Engine.sin(this.headingAngle) * this.velY;
		int cone = sizeX * this.moveSpeed;
		int playback;
		int animId;
		int startMode;
		if (dot >= cone) {
			if ((this.flags & 1) != 0) {
				if (GameState.currentMode != 15 && GameState.currentMode != 14) {
					if (this.currentState != 10 && this.currentState != 35) {
						if (this.unitSprite.frameTableIndex >> 1 != 3 && this.moveSpeed >= 41 || this.unitSprite.frameTableIndex >> 1 == 3 && this.moveSpeed >= 32) {
							playback = 1;
							animId = 3;
							startMode = 1;
						} else if (this.unitSprite.frameTableIndex >> 1 != 2 && this.moveSpeed >= 19 || this.unitSprite.frameTableIndex >> 1 == 2) {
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
				if (this.currentState == 12) {
					turnToward(this.velX, this.velY);
				} else {
					finishMove();
				}
			} else if (this.currentState == 37 && (this.side == (GameState.displayFlags & 3) || ((this.side == 0) ^ ((GameState.flags & 4) != 0)))) {
				if (this.mood == 1 && this.dist2 < 1280 && (gatherLeader == null || gatherLeader == this || gatherLeader.blockedMask == -1)) {
					playback = 1;
					animId = 40;
					startMode = 0;
				} else {
					if (this.unitSprite.frameTableIndex >> 1 >= 41 && this.unitSprite.frameTableIndex >> 1 <= 44) {
						if (this.unitSprite.isFinished()) {
							playback = 1;
							animId = (this.unitSprite.frameTableIndex >> 1) + 1;
							startMode = 1;
						} else {
							playback = 1;
							animId = this.unitSprite.frameTableIndex >> 1;
							startMode = 1;
						}
					} else {
						if (this.mood != 5) {
							animId = 41;
						} else {
							animId = 43;
						}
						playback = 1;
						startMode = 0;
					}
					turnToward(this.velX, this.velY);
				}
			} else if (this.unitSprite.frameTableIndex >> 1 != 4 && this.moveSpeed >= 104 || this.unitSprite.frameTableIndex >> 1 == 4 && this.moveSpeed >= 87) {
				playback = 1;
				animId = 4;
				startMode = 1;
				turnToward(this.velX, this.velY);
			} else if (this.unitSprite.frameTableIndex >> 1 != 3 && this.moveSpeed >= 41 || this.unitSprite.frameTableIndex >> 1 == 3 && this.moveSpeed >= 32) {
				playback = 1;
				animId = 3;
				startMode = 1;
				turnToward(this.velX, this.velY);
			} else if (this.unitSprite.frameTableIndex >> 1 != 2 && this.moveSpeed >= 19 || this.unitSprite.frameTableIndex >> 1 == 2) {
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
				if (this.moveSpeed >= 109 || ballAtFeet && this.moveSpeed >= 81) {
					if (Engine.cos(this.headingAngle) * this.velY > Engine.sin(this.headingAngle) * this.velX) {
						startAction(38, 2, this.currentState);
						return;
					}
					startAction(38, 3, this.currentState);
					return;
				}
				if (this.moveSpeed < 81 && !ballAtFeet) {
					playback = 1;
					animId = 5;
					startMode = 1;
					finishMove();
				} else {
					playback = 1;
					animId = 3;
					startMode = 1;
					turnToward(this.velX, this.velY);
				}
			} else if (this.currentState == 12) {
				playback = 1;
				animId = 3;
				startMode = 1;
				turnToward(this.velX, this.velY);
			} else {
				playback = 1;
				animId = 5;
				startMode = 1;
				finishMove();
			}
		} else if ((this.flags & 1) == 0) {
			if (this.moveSpeed >= 109) {
				startAction(38, 0, this.currentState);
				return;
			}
			if (ballAtFeet) {
				startAction(38, 1, this.currentState);
				return;
			}
			if (this.moveSpeed >= 81) {
				playback = 1;
				animId = 3;
				startMode = 1;
				turnToward(this.velX, this.velY);
			} else {
				playback = 1;
				animId = 7;
				startMode = 1;
				finishMove();
			}
		} else if (this.currentState != 35 && this.currentState != 10) {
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
		this.posY2 += this.velY;
		if (animId != this.unitSprite.frameTableIndex >> 1) {
			if (this.unitSprite.start(animId, startMode)) {
				this.unitSprite.setFrameDelay(playback, false);
				return;
			}
			if (animId == 2) {
				this.unitSprite.start(3, 1);
				this.unitSprite.setFrameDelay(1, false);
				return;
			}
		} else if (playback != this.unitSprite.frameDelay) {
			this.unitSprite.setFrameDelay(playback, false);
		}
	}
}
