import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one game exists at a time. clearAllState drops the references that
 * loading and play create.
 */
public final class GameState {

	private static int[] SEQUENCE_SIZES = { 3, 5, 10 };

	private static final short[] HORIZONS_TABLE =
	{-255, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255, 16, 32, 48, 64, 80, 96, 112, 128, 144, 160, 176, 192, 208, 224, 240, -255, 20, 36, 52, 68, 84, 100, 116, 132, 148, 164, 180, 196, 212, 228, 244, -255, 24, 40, 56, 72, 88, 104, 120, 136, 152, 168, 184, 200, 216, 232, 248, -255, 28, 44, 60, 76, 92, 108, 124, 140, 156, 172, 188, 204, 220, 236, 252, -255, 32, 48, 64, 80, 96, 112, 128, 144, 160, 176, 192, 208, 224, 240, 256, -255, 36, 52, 68, 84, 100, 116, 132, 148, 164, 168, 196, 212, 228, 244, 258, -255, 40, 56, 72, 88, 104, 120, 134, 152, 168, 172, 200, 216, 232, 248, 262, -255};

	private static final int[] neighborOffsets =  {-1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1 };

	private static final int[] slotOffsetsA = {4, -2, 4, -3, 4, -4, 4, -5, 3, -2, 3, -3, 3, -4};

	private static final int[] slotOffsetsB = {-2, -2, -2, -3, -2, -4, -1, -2, -1, -3, -1, -4, -1, -5};

	public static final int[] stepDeltas = { 2, 1, 0, 1, -2, 1 };

	public static final int[] bonusValues = {0, 0, 4, 0, 0, 344, 0, 0, 345, 0, 0, 87, 0, 0, 139, 0, 0, 306};

	public static final int[] counters = new int[6];

	private static final int[][] angleSteps =
	{
		{64, 96, 128},
		{0, 32, 64},
		{-32, 0, 32},
		{-32, -16, 0}
	};

	/**
	 * Four rows of 18 values, indexed by difficultyIndex 0 to 3.
	 */
	public static final int[][] unitStats =
	{
		{5120, 1536, 2304, 2560, 106, -5120, 93, 2048, 16, 6, 9, 80, -1, 56, 75, 1024, 200, 190},
		{5120, 1280, 2048, 2304, 112, -3840, 106, 1792, 12, 4, 6, 48, 20, 56, 75, 1280, 220, 230},
		{6400, 1024, 1792, 2048, 125, -2560, 118, 1536, 8, 2, 3, 24, 10, 65, 93, 1536, 240, 256},
		{6400, 768, 1536, 1792, 125, -1280, 125, 1280, 4, 0, 0, 12, 10, 65, 93, 1536, 240, 256}
	};

	private static final int[][] unitRanges =
	{
		{156},
		{137},
		{125},
		{125}
	};

	private static int[] pairBuffer = new int[2];

	private static int[][] tileIndexTable =
	{
		{390, 391, 375, 376, 378, 379, 381, 382, 385, 386, 392, 393, 394, 396, 397},
		{390, 391, 375, 377, 378, 380, 381, 383, 384, 385, 387, 388, 392, 393, 395, 396, 398}
	};

	private static final int[] boardCells = 
	{
		0x335566, 0xCC2211, 0xEE6699, 0xDDAA00, 0xFFFFBB
	};
	private static final int paletteSize = boardCells.length;

	/**
	 * Evaluated once at class initialization, so the value stays the same for the whole run.
	 */
	private static final int horizonLimit = Engine.randomInt(12);

	private static short[] shortBuffer;

	private static short[][] spawnTable =
	{
		{ 2, -13440,  -8704,     0, 36, 0, 0, 0, 0},
		{ 2, -13440,   8704,     0, 36, 0, 0, 0, 0},
		{ 2,  13440,   8704,     0, 36, 0, 0, 0, 0},
		{ 2,  13440,  -8704,     0, 36, 0, 0, 0, 0},
		{ 0, -13440,   1093,     0, 40, 0, 0, 0, 0},
		{ 0, -13440,  -1093,     0, 40, 0, 0, 0, 0},
		{ 0,  13440,   1093,     0, 36, 0, 0, 0, 0},
		{ 0,  13440,  -1093,     0, 36, 0, 0, 0, 0},
		{ 1, -13440,      0,   625, 24, 0, 0, 0, 0},
		{ 1,  13440,      0,   625, 20, 0, 0, 0, 0}
	};

	public static final int[][] settingsTable =
	{

		{931, 737},
		{1668, 760},
		{2428, 855},
		{3283, 732}
	};

	private static final int[] trackPoints =
	{
		-1484, 15000, 4, 1484, 15000, 8, 1600, 13000, 2, -1600, 13000, 2, 1500, 12500, 2,
		-1500, 12500, 2, -2000, 12250, 6, 1420, 12000, 0, -1420, 12000, 0, 1650, 11500,
		3, 2000, 11100, 6, 1420, 11000, 0, -1420, 11000, 0, -2000, 11000, 7, 1800, 10500,
		7, -1650, 10150, 3, 1420, 10000, 0, -1420, 10000, 0
	};

	private static final int[] curveA =
	{
		14450, 12506, 8, 14979, 12381, 1, 14739, 12124, 1, 14440, 11743, 1,
		14320, 11400, 4
	};

	private static final int[] curveB =
	{
		17149, 11181, 0, 16868, 10812, 0, 16591, 10447, 0, 16085, 10267, 2, 16058, 9382,
		6, 15544, 9440, 7, 17300, 10300, 3, 16000, 8864, 5, 14788, 8188, 2
	};

	private static final int[] curveC =
	{
		-384, 7725, 9, 0, 7725, 9, 360, 7725, 9
	};

	private static final int[] curveD =
	{
		7000, 13000, 7000, 13500, 7600, 13100, 7400, 13500, 8000, 14000, 8000,
		14200, 8300, 14000, 8300, 14400
	};

	private static final int[] curveE =
	{
		6600, 13500, 6600, 14500, 6600, 15500, 6600, 16500, 8600, 14500, 8600,
		15500, 8600, 16500, 8600, 17500, 7000, 14500, 7350, 14500, 7700, 14500,
		8000, 14500, 8300, 14500
	};

	private static final int[] curveF =
	{
		-15000, 12700, 30000, 8000, -2500, 12700, 5000, 5500, -15000, 15600, 30000, 1200, 
		-15000, 16800, 1500, 3900, 13500, 16800, 1500, 3900, -4300, 16800, 1500, 3900, 
		2900, 16800, 1500, 3900, -13300, 12700, 2100, 2900, 11300, 12700, 2100, 2900, 
		-5400, 12700, 1900, 2900, 3600, 12700, 1900, 2900, -15000, 12700, 800, 1800, 
		14200, 12700, 800, 1800
	};

	private static final int[] trackPoints2 =
	{
		-5500, 19500, 5700, 19500, -9200, 20000, 8000, 20000, -13000, 20500, 13250, 
		20500, -4000, 16000, 2600, 16000, -7000, 16500, 8500, 16500, -10000, 16000, 
		11000, 16000, -14700, 15500, 13500, 15500
	};

	private static final int[] heatColors =
	{
		0x990000, 0xFF4400, 0xFF9900, 0xFFFF44
	};

	public static final int[] colorCodes =
	{
		0x224466, 0x0055FF, 0x000000, 0x000000
	};

	/**
	 * Read once at class initialization, so GameScreen.paletteColors must already be set by then.
	 */
	private static final int laneCount = GameScreen.paletteColors.length;

	public static final int[] levelCounts = new int[4];

	public static final int[] counters2 = new int[2];

	private static final byte[] sequenceBytes = {0, 2, 1, 2, 3, 0};

	// Two rows of six x/y position pairs
	private static final int[][] startPositions =
	{
		{6582, 15784, 10378, 15784, 15500, 11658, 2048, 10240, -2048, 10240, 0, 10240},
		{-6582, 15784, 6582, 15784, 0, 11658, -2048, 10240, 2048, 10240, 0, 10240}
	};

	public static final int[][] pageTable =
	{
		{6100, 0, 0, 0}, {6300, 0, 1, 0}, {6500, 0, 1, 1},
		{6500, -4000, 1, 0}, {8000, 2000, 1, 0}, {11000, 8000, 1, 0}, {7000, -1000, 1, 1}, {7000, -5000, 0, 1},
		{8000, 0, 1, 1}, {5000, 2000, 0, 1}, {6100, -2000, 1, 1}, {9000, 5500, 1, 1}, {10000, 7000, 1, 1},
		{8000, -6000, 1, 1}, {12000, 6100, 1, 1}, {6500, 4000, 1, 1}, {7500, 5000, 1, 1}, {8000, 6000, 1, 1},
		{7500, -4500, 1, 1}, {6500, 2000, 1, 1}
	};

	public static final int pageCount = pageTable.length;

	public static boolean paused;

	private static boolean flagPending;

	private static int rangeR;

	private static int minDelay;

	private static int randomDelay;

	private static int speedScale;

	public static int scaleFactor;

	public static int frameCounter;

	public static boolean flipped;

	public static Unit[] entities;

	public static byte[] entityFlags;

	public static String statusText;

	public static int displayFlags;

	private static String currentText;

	private static int textTimer;

	private static int trackIndex;

	public static int targetX;

	public static int targetY;

	private static int[] hudCoords;

	private static int cameraX;

	private static int cameraY;

	private static int anchorX;

	private static int anchorY;

	public static int viewCenterX;

	public static int viewCenterY;

	private static boolean collisionFlag;

	private static int lastTargetX;

	private static int lastTargetY;

	private static Unit focusCar;

	private static int[] anchorPos;

	private static int focusOffsetX;

	private static int cameraSpeed;

	private static int lastSide;

	private static int sideFlags;

	public static int slotCount;

	private static int otherSide;

	public static Unit[] units;

	public static String[] labels;

	public static Unit playerCar;

	public static Unit activePiece;

	public static Unit cursorEntity;

	public static int focusTimer;

	public static boolean focusReady;

	public static byte[] saveData;

	public static int markerX;

	public static int markerY;

	public static int difficultyIndex;

	public static int[][] pieceDeltas = new int[2][];

	public static int[] moveDeltas;

	public static int[][] playerCounters = new int[2][];

	public static boolean winnerDecided;

	public static Unit winnerEntity;

	private static int winnerTimer;

	private static int roundCount;

	public static int currentStage;

	public static int attackCharges;

	public static int lastStageIndex;

	private static byte savedAmmo;

	private static int pauseCountdown;

	public static int combo;

	public static Image[] imageArray;

	public static byte[] tileData;

	public static Image[] spriteImages;

	public static byte[] spriteData;

	public static Image[] backgroundImages;

	public static byte[][] animationData;

	private static int[][] drawQueue;

	private static int bufferCount;

	private static int fadeStep;

	private static boolean gridReady;

	public static boolean focusLocked;

	public static boolean showOverlay;

	private static Image imgTitle;

	private static Image arrowImageUp;

	private static Image arrowImageDown;

	private static Image boostBarFrame;

	private static Image boostBarFill;

	private static Image barImage;

	private static Image cursorImage;

	private static byte[] cursorBytes;

	public static Image fontImage;

	public static Image hudImage;

	public static byte[] hudData;

	public static Image mapImage;

	public static byte[] mapData;

	private static int fxTimer;

	private static Image imageA;

	private static Image imageB;

	private static Image gearImage;

	private static Image imgEffectB;

	private static Image imgEffectC;

	public static Image arrowImage;

	private static Image imageC;

	private static Image bugImage;

	private static Image coinImage;

	public static Image imageF;

	private static Image glowImage;

	private static Image fishImage;

	private static AnimatedSprite animator;

	public static int tickCount;

	private static int[] offsetsX;

	private static int[] offsetsY;

	private static int[] offsetsZ;

	private static int[] randomOffsets;

	private static int frameIndex;

	private static Image[] frames;

	private static int counterB;

	private static int messageTimer;

	private static int messageIndex;

	private static Image backImage;

	private static int menuStartY;

	private static int cardY;

	private static int cardX;

	private static int cardStep;

	public static int[][] frameHistory;

	private static int historyRead;

	private static int historyWrite;

	public static int historyCount;

	private static boolean turnFlag;

	public static boolean forceFlag;

	private static boolean cameraLocked;

	private static int holdTimer;

	private static int holdLimit;

	private static boolean holdingFlag;

	private static int[] particleOffsets;

	public static int[][] pathScores;

	public static Unit[] bestPieces;

	public static byte[][] candidateTable;

	public static short[] cellWeights;

	public static byte[] cellOccupancy;

	public static int waveCount;

	public static int waveIndex;

	private static int activeSide;

	private static int bossPhase;

	private static int bossHp;

	private static int bossMaxHp;

	private static int bossShots;

	private static boolean bossActive;

	public static Unit[] enemies;

	private static int enemyCount;

	public static Unit[] bullets;

	public static Unit focusPiece;

	public static int[] pathTargets;

	public static Unit[] items;

	public static int[][] laneOffsets;

	/**
	 * -1 marks these as unset; startLevel(0) restores that value.
	 */
	public static int lastHitZone = -1;

	public static int currentMode = -1;

	public static int lastLane = -1;

	private static int lastFocus;

	public static int focusCount;

	private static int focusX;

	private static int focusY;

	public static int flags;

	private static Unit aimedCar;

	private static Unit aimTarget;

	private static int aimX;

	private static int aimY;

	public static Unit leader;

	private static int hoverIndex;

	public static int elapsedTime;

	public static int adjustedValue;

	public static int finalScore;

	public static int scoreTime;

	public static int scoreHits;

	public static int scoreCombo;

	public static int scoreBonus;

	public static int scoreTotal;

	public static int bestTime;

	public static int bestHits;

	public static int bestCombo;

	public static int bestBonus;

	public static int bestTotal;

	public static int globalN;

	public static boolean needsRedraw;

	
	public static final void resetGame()
	{
		paused = false;

		forceFlag = false;

        flagPending = false;

		int level;

		if (8 == GameScreen.gameType)
		{
			level = 1;
		}
		else if (64 == GameScreen.gameType)
		{
			level = 2;
		}
		else
		{
			level = GameScreen.settings[0];
		}

		// SEQUENCE_SIZES holds the same 3, 5, 10 as the switch below, so level must stay within 0
		// to 2 or this index throws before the switch's default is reached.
		fxTimer = SEQUENCE_SIZES[level];
		int steps;

		switch (level)
		{
			case 1:
				steps = 5;
				break;
			case 2:
				steps = 10;
				break;
			default:
				steps = 3;
				break;
		}

		// speedScale, scaleFactor and randomDelay all derive from steps: 3 gives 30, 8 and 96; 5
		// gives 18, 4 (4608 / 960 truncated) and 160; 10 gives 9, 2 and 320.
		speedScale = 90 / steps;
		scaleFactor = (speedScale << 8) / 960;
		randomDelay = steps << 5;
		if (8 == GameScreen.gameType) setRaceMode(GameScreen.levelRank);
		else setRaceMode(0);

		displayFlags = 10;
	}

	/**
	 * Set difficulty
	 */
	public static final void selectDifficulty()
	{
		if (64 == GameScreen.gameType) difficultyIndex = 3;
		else if (16 == GameScreen.gameType) difficultyIndex = 0;
		else if (8 == GameScreen.gameType) difficultyIndex = GameScreen.playMode / 5;
		else difficultyIndex = GameScreen.settings[2];

		// The two sides get crossed rows: the active player always uses unitStats row 1 and
		// angleSteps by difficulty, and the away side the reverse. The rows are assigned by
		// reference, so writing through these arrays changes the shared tables.
		pieceDeltas[GameScreen.activePlayer] = unitStats[1];
		pieceDeltas[GameScreen.awaySide] = unitStats[difficultyIndex];
		moveDeltas = unitRanges[difficultyIndex];
		playerCounters[GameScreen.activePlayer] = angleSteps[difficultyIndex];
		playerCounters[GameScreen.awaySide] = angleSteps[1];
	}

	public static final void releaseLevel()
	{
		// Reads 366 bytes from "/s" before the slots and buffers are released; the buffer
		// references are nulled last.
		GameScreen.openResource("/s");
		GameScreen.readBufferA(0,  366);
		GameScreen.closeStream();
		Unit.resetSlot(0);
		Unit.resetSlot(1);
		GameScreen.releaseBuffers();
		GameScreen.bitTable = null;
		GameScreen.bufferB = null;
		GameScreen.bufferA = null;
	}

	public static final void loadUnits()
	{
		Unit.loadTileGrid();
		GameScreen.readBufferA(866,  756);
		saveData = new byte[756];
		// Keeps its own 756-byte copy instead of referring to GameScreen.assetData.
		System.arraycopy(GameScreen.assetData, 0, saveData, 0, 756);
		units = new Unit[22];
		int slot = 0;

		// Slots 11 to 15 are skipped
		for (int index = 0; index < 22; index++)
		{
			if (slot == 11) slot += 5;
			units[index] = GameScreen.slots[slot];
			slot++;
		}
	}


	public static final void startLevel(int phase)
	{
		// Clears the first two entries of each triple in bonusValues and keeps every third
		// (indices 2, 5, 8, 11, 14, 17).
		for (int slot = 0; slot < 18; slot += 3)
		{
			bonusValues[slot] = 0;
			bonusValues[slot + 1] = 0;
		}

		roundCount = 0;

		// Entity arrays and counters are rebuilt for every phase, except in game type 8 and in
		// type 16 when deviceMode is 8.
		if (8 != GameScreen.gameType && (16 != GameScreen.gameType || 8 != GameScreen.deviceMode))
		{
			entities = new Unit[5];
			entityFlags = new byte[10];
			counters[0] = 0;
			counters[1] = phase;
			counters[2] = 0;
			counters[3] = 0;
			counters[4] = 5;
			counters[5] = 5;
		}

		// Everything below runs only for phase 0.
		if (phase != 0) return;
		enemyCount = 0;
		focusTimer = 0;
		lastHitZone = -1;
		currentMode = -1;
		lastLane = -1;
		flags = 0;
		counterB = 0;
		GameScreen.countdown = 0;
		Unit.resetState();

		// Game type 64 starts on the away side; all other types start on the active player.
		if (GameScreen.gameType == 64)
		{
			sideFlags = GameScreen.awaySide;
			elapsedTime = 0;
			hoverIndex = -1;
		}
		else
		{
			sideFlags = GameScreen.activePlayer;
		}

		setCurrentSide(sideFlags, false);
		resetFormation();
		GameScreen.pairCount = 0;
	}

	public static final void resetCounters()
	{
		cameraX = 0;
		cameraY = 0;
		anchorX = 0;
		anchorY = 0;
		viewCenterX = 160;
		viewCenterY = 120;
		focusCar = null;
		anchorPos = null;
		collisionFlag = false;
		lastTargetX = 0;
		lastTargetY = 0;
		focusOffsetX = 160;
		cameraSpeed = 128;
		lastSide = 0;
	}

	public static final void chooseNextState()
	{
		// Mask 0x1F0B includes 8, so type 8 takes this branch. Types 4 and 16 fall under 0x14.
		// Types 64 and 32 match neither mask, and every other type lands in the last branch.
		if ((GameScreen.gameType & 0x1F0B) != 0)
		{
			if (GameScreen.gameType != 8 || 0 == GameScreen.levelRank)
			{
				int index = 0;
				lastLane = 0;
			}
			else
			{
				setFlipped(false);
				int index = 0;
				lastLane = 1;
			}
		}
		else if ((GameScreen.gameType & 0x14) != 0)
		{
			resetUnitFlags(false, false);
			setFlipped(Engine.randomRange(0, 2) == 0);

			if (GameScreen.gameType == 4)
			{
				int slotIndex = GameScreen.settings[10];
				// settings[10] selects row 0 (15 entries) or row 1 (17 entries), so trackIndex
				// must be below that row's length.
				currentText = GameScreen.labels[tileIndexTable[slotIndex][trackIndex]];
				lastLane = 1;
			}
			else
			{
				// Saves ammo[5] of the away side's first unit so restartFromMenu can restore it.
				savedAmmo = units[11 * GameScreen.awaySide].ammo[5];
				currentStage = 0;
				attackCharges = 0;
				lastStageIndex = currentStage;
				int index = 0;
				lastLane = 1;
				startStage();
			}
		}
		else if (GameScreen.gameType == 64)
		{
			resetUnitFlags(true, false);
			setFlipped(false);
			int index = 0;
			lastLane = 1;
		}
		else if (GameScreen.gameType == 32)
		{
			int count = units.length;

			// Counts down from units.length, so an empty array does nothing.
			while (count-- > 0)
			{
				units[count].canMove = true;
			}

			leader = units[globalN];
			lastLane = 11;
		}
		else
		{
			GameScreen.openResource("/t");
			gearImage = GameScreen.loadImageAt(7375,  110);
			imgEffectB = GameScreen.loadImageAt(7485,  132);
			imgEffectC = GameScreen.loadImageAt(7617,  114);
			// The three images are read while "/t" is open, before the buffers are released.
			GameScreen.releaseBuffers();
			int count = units.length;

			while (count-- > 0)
			{
				units[count].canMove = true;
			}

			setRaceMode(4);
			lastLane = 15;
		}
	}

	public static final void clearAllState()
	{
		lastLane = -1;
		changeState();
		RaceCamera.release();
		Unit.releaseCaches();
		TileMapRenderer.release(true);
		entities = null;
		entityFlags = null;
		statusText = null;
		frameHistory = null;
		hudCoords = null;
		focusCar = null;
		anchorPos = null;
		units = null;
		labels = null;
		playerCar = null;
		activePiece = null;
		cursorEntity = null;
		winnerEntity = null;
		saveData = null;
		leader = null;
		imageArray = null;
		tileData = null;
		spriteImages = null;
		spriteData = null;
		backgroundImages = null;
		animationData = null;
		drawQueue = null;
		particleOffsets = null;
		backImage = null;
		imgTitle = null;
		arrowImageUp = null;
		arrowImageDown = null;
		boostBarFrame = null;
		boostBarFill = null;
		barImage = null;
		cursorImage = null;
		fontImage = null;
		hudImage = null;
		hudData = null;
		mapImage = null;
		mapData = null;
		gearImage = null;
		imgEffectB = null;
		imgEffectC = null;
		imageF = null;
		glowImage = null;
		animator = null;
		aimedCar = null;
		aimTarget = null;
		// Only the entries are cleared. The outer two-element arrays are kept because
		// selectDifficulty writes into them without reallocating.
		pieceDeltas[0] = null;
		pieceDeltas[1] = null;
		moveDeltas = null;
		playerCounters[0] = null;
		playerCounters[1] = null;
		pathScores = null;
		bestPieces = null;
		candidateTable = null;
		cellWeights = null;
		cellOccupancy = null;
		laneOffsets = null;
		enemies = null;
		bullets = null;
		pathTargets = null;
		items = null;
		focusPiece = null;
		frames = null;
		GameScreen.currentLabel = null;
		randomOffsets = null;
		needsRedraw = false;
	}

	public static final void releaseImages()
	{
		TileMapRenderer.release(false);
		backImage = null;
		imgTitle = null;
		boostBarFrame = null;
		boostBarFill = null;
		barImage = null;
		fontImage = null;
		frames = null;

		// The three images loaded by the last branch of chooseNextState are dropped only when
		// awayScore is 357; otherwise they survive this partial release.
		if (GameScreen.awayScore == 357)
		{
			gearImage = null;
			imgEffectB = null;
			imgEffectC = null;
		}
	}

	public static final void onEntityTouched(Unit unit)
	{
		// Recorded for every touch, whatever the game type or stage.
		activePiece = unit;

		if (16 == GameScreen.gameType && (3 == currentStage || 5 == currentStage || 4 == currentStage) && unit.side == GameScreen.activePlayer)
		{
			// Only combo values with remainder 1 or 2 advance here. A multiple of 3 stalls until
			// something else moves it. For example, 8 becomes 9, plays the track and triggers
			// checkStageFail.
			int step = combo % 3;

			if (2 == step)
			{
				combo++;
				AudioMidlet.playTrack(0, false);
				if (9 == combo) checkStageFail();
			}
			else if (1 == step)
			{
				combo++;
			}
		}
	}

	public static final void restartFromMenu()
	{
		// A deviceMode of -1 means no mode is stored, so the game is fully reset instead.
		// Otherwise deviceMode is cleared to -1, so a second call takes this first branch.
		if (GameScreen.deviceMode == -1)
		{
			GameScreen.resetGame(true);
			GameScreen.setState(5);
		}
		else
		{
			GameScreen.gameType = GameScreen.deviceMode;
			GameScreen.deviceMode = -1;
			GameScreen.countdown = 0;
			pauseCountdown = 0;
			combo = 0;
			currentStage = 12;
			attackCharges = 12;
			lastStageIndex = 12;
			// gameType is restored and deviceMode is already -1 when startLevel runs, so its
			// type-16-with-deviceMode-8 exception does not apply and entities are reallocated
			// unless gameType is 8.
			startLevel(0);
			resetUnitFlags(true, false);
			int count = units.length;

			while (count-- > 0)
			{
				// Every unit gets the same delay of 65536 after the restart.
				units[count].delay = 65536;
			}

			// Puts back the byte saved by the type-16 branch of chooseNextState. If that branch
			// never ran, savedAmmo still holds its default 0.
			units[11 * GameScreen.awaySide].ammo[5] = savedAmmo;

			// Type 8 with a nonzero levelRank resumes unflipped in its rank's race mode with
			// lastLane 1; every other type restarts at lastLane 0.
			if (GameScreen.gameType == 8 && 0 != GameScreen.levelRank)
			{
				setRaceMode(GameScreen.levelRank);
				setFlipped(false);
				lastLane = 1;
			}
			else
			{
				lastLane = 0;
			}
		}
	}

}
