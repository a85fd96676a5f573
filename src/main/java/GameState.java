import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so the game holds a single shared copy of this state.
 * clearAllState drops most object references, while the final tables and the two-element holder
 * arrays keep their contents.
 */
public final class GameState {

	/**
	 * Indexed by the level chosen in initReferee, which must be 0, 1 or 2, to give matchMinutes.
	 * callFoul later compares a side's stored count in bonusValues with matchMinutes.
	 */
	private static int[] SEQUENCE_SIZES = { 3, 5, 10 };

	/**
	 * Seven rows of 16 weights, read by initField as row i >> 4 and column i & 15. Each entry is
	 * copied into four cells of the 32 by 16 cellWeights grid, two of them negated. Row 0 and the
	 * last entry of every other row are -255; the other entries grow along each row.
	 */
	private static final short[] quarterCellWeights =
	{-255, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255, 16, 32, 48, 64, 80, 96, 112, 128, 144, 160, 176, 192, 208, 224, 240, -255, 20, 36, 52, 68, 84, 100, 116, 132, 148, 164, 180, 196, 212, 228, 244, -255, 24, 40, 56, 72, 88, 104, 120, 136, 152, 168, 184, 200, 216, 232, 248, -255, 28, 44, 60, 76, 92, 108, 124, 140, 156, 172, 188, 204, 220, 236, 252, -255, 32, 48, 64, 80, 96, 112, 128, 144, 160, 176, 192, 208, 224, 240, 256, -255, 36, 52, 68, 84, 100, 116, 132, 148, 164, 168, 196, 212, 228, 244, 258, -255, 40, 56, 72, 88, 104, 120, 134, 152, 168, 172, 200, 216, 232, 248, 262, -255};

	/**
	 * Eight (dx, dy) pairs for the cells around a grid cell. spreadLight and applyLight walk the
	 * array from its end, taking the odd index as dy first and then the even index as dx.
	 */
	private static final int[] neighborOffsets =  {-1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1 };

	/**
	 * Seven (column, row) offset pairs tried by the support search in updateMatch. They are read
	 * from the end, so the pair (3, -4) is tried first. Columns are multiplied by the team's
	 * forward sign and rows by the slot's lateral sign, and the offsets are applied to the focus
	 * unit's own cell.
	 */
	private static final int[] slotOffsetsA = {4, -2, 4, -3, 4, -4, 4, -5, 3, -2, 3, -3, 3, -4};

	/**
	 * Same layout and read order as slotOffsetsA. These are used when the focus unit is within
	 * three columns of its offsideColumn, or the support unit has flag 0x10. The offsets are then
	 * measured from the offside column in the focus unit's row instead of from its cell.
	 */
	private static final int[] slotOffsetsB = {-2, -2, -2, -3, -2, -4, -1, -2, -1, -3, -1, -4, -1, -5};

	public static final int[] stepDeltas = { 2, 1, 0, 1, -2, 1 };

	/**
	 * Statistics grouped in threes. Indexes 3k and 3k + 1 are per-side values that startLevel
	 * zeroes, and 3k + 2 is never written in this class. Group 0 counts running-clock ticks in
	 * which the side holds activePiece. Groups 1 and 2 keep the highest tally recordGoal has
	 * reached. Group 3 counts entries into state 6, group 4 counts stoppages with flags 1536 (read
	 * by callFoul), and group 5 counts stoppages with flags 256.
	 */
	public static final int[] bonusValues = {0, 0, 4, 0, 0, 344, 0, 0, 345, 0, 0, 87, 0, 0, 139, 0, 0, 306};

	/**
	 * [0] and [1] are the per-side tallies drawn in the HUD and raised by recordGoal. [2] and [3]
	 * pack per-side shootout results: a count in the low byte plus two-bit marks from bit 8 up,
	 * and bits 18 and 19 in period 5. [4] and [5] start at 5 and count shootout attempts.
	 */
	public static final int[] counters = new int[6];

	/**
	 * One row of three rising values per difficulty index. applyDifficulty gives the active
	 * player's side the row for difficultyIndex and the opponent always row 1, the reverse of how
	 * teamAiParams is assigned.
	 */
	private static final int[][] angleSteps =
	{
		{64, 96, 128},
		{0, 32, 64},
		{-32, 0, 32},
		{-32, -16, 0}
	};

	/**
	 * One 18-column row per difficulty index, shared by reference through teamAiParams. In this
	 * class, column 0 is the width of the mark zone in computeMarkZone and column 5 bounds the
	 * opponent's first line in updateMatch. Column 13 is the per-step reach growth in the
	 * intercept search.
	 */
	public static final int[][] unitStats =
	{
		{5120, 1536, 2304, 2560, 106, -5120, 93, 2048, 16, 6, 9, 80, -1, 56, 75, 1024, 200, 190},
		{5120, 1280, 2048, 2304, 112, -3840, 106, 1792, 12, 4, 6, 48, 20, 56, 75, 1280, 220, 230},
		{6400, 1024, 1792, 2048, 125, -2560, 118, 1536, 8, 2, 3, 24, 10, 65, 93, 1536, 240, 256},
		{6400, 768, 1536, 1792, 125, -1280, 125, 1280, 4, 0, 0, 12, 10, 65, 93, 1536, 240, 256}
	};

	/**
	 * One single-element row per difficulty index. moveDeltas points at a row, and its element 0
	 * is passed to Unit.setSpeedCap when states 2 and 12 start.
	 */
	private static final int[][] unitRanges =
	{
		{156},
		{137},
		{125},
		{125}
	};

	/**
	 * A spare camera point for the restart states. setupFreeKick and setupCorner write it, and
	 * states 6 and 10 swap it with anchorPos so the camera first visits it and then returns.
	 */
	private static int[] pairBuffer = new int[2];

	/**
	 * Two rows of GameScreen.menuTexts indexes, picked by settings[10]. drawHud rotates hintIndex
	 * through the picked row and jumps to fixed places in it when requestedMode changes.
	 */
	private static int[][] hintTextIds =
	{
		{390, 391, 375, 376, 378, 379, 381, 382, 385, 386, 392, 393, 394, 396, 397},
		{390, 391, 375, 377, 378, 380, 381, 383, 384, 385, 387, 388, 392, 393, 395, 396, 398}
	};

	/**
	 * Five colours cycled by the 16 dot layers in renderFrame. Layer i / 2 takes boardCells[(i /
	 * 2) % 5], so layers 0 and 5 share the first colour.
	 */
	private static final int[] boardCells = 
	{
		0x335566, 0xCC2211, 0xEE6699, 0xDDAA00, 0xFFFFBB
	};
	private static final int paletteSize = boardCells.length;

	/**
	 * The cosine of angle 12 as Engine.cos returns it. renderFrame holds the camera when a unit's
	 * forward speed drops below its speed times this value.
	 */
	private static final int horizonLimit = Engine.cos(12);

	/**
	 * Twelve bytes of frame data, read as six big-endian shorts in loadGoal and given to the
	 * AnimatedSprite constructor.
	 */
	private static short[] shortBuffer;

	/**
	 * Ten static scenery rows of nine shorts each. [0] is the draw kind stored in drawQueue, [1]
	 * to [3] are world x, y and z, [4] holds the anchor bits, [5] and [6] are screen offsets, and
	 * [7] and [8] are the width and height used for the visibility test. resetSlots sets the sizes
	 * of rows 0 to 3, and loadGoal sets rows 4 to 9 from the animator frames.
	 */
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

	/**
	 * (x, y, frame) triples drawn by drawSprites before the queue in state 0 when stadiumLayout is
	 * 1. Each frame number picks an 18-pixel-wide cell of figureImage.
	 */
	private static final int[] trackPoints =
	{
		-1484, 15000, 4, 1484, 15000, 8, 1600, 13000, 2, -1600, 13000, 2, 1500, 12500, 2,
		-1500, 12500, 2, -2000, 12250, 6, 1420, 12000, 0, -1420, 12000, 0, 1650, 11500,
		3, 2000, 11100, 6, 1420, 11000, 0, -1420, 11000, 0, -2000, 11000, 7, 1800, 10500,
		7, -1650, 10150, 3, 1420, 10000, 0, -1420, 10000, 0
	};

	/**
	 * (x, y, frame) triples drawn in place of trackPoints in state 0 when stadiumLayout is 0.
	 */
	private static final int[] curveA =
	{
		14450, 12506, 8, 14979, 12381, 1, 14739, 12124, 1, 14440, 11743, 1,
		14320, 11400, 4
	};

	/**
	 * (x, y, frame) triples drawn after the depth-sorted queue in state 0, only when stadiumLayout
	 * is 0, so they appear over the units.
	 */
	private static final int[] curveB =
	{
		17149, 11181, 0, 16868, 10812, 0, 16591, 10447, 0, 16085, 10267, 2, 16058, 9382,
		6, 15544, 9440, 7, 17300, 10300, 3, 16000, 8864, 5, 14788, 8188, 2
	};

	/**
	 * Three (x, y, frame) triples drawn after the queue in state 0 for both layouts.
	 */
	private static final int[] curveC =
	{
		-384, 7725, 9, 0, 7725, 9, 360, 7725, 9
	};

	/**
	 * Eight (x, y) points. drawTargets draws a 30-pixel-wide sprite at each one, and when offsetsY
	 * exists it animates one timer per point; that is why offsetsY is sized curveD.length / 2.
	 */
	private static final int[] curveD =
	{
		7000, 13000, 7000, 13500, 7600, 13100, 7400, 13500, 8000, 14000, 8000,
		14200, 8300, 14000, 8300, 14400
	};

	/**
	 * Thirteen (x, y) points where drawTargets draws a 17-pixel-wide sprite, once mirrored and
	 * once unmirrored.
	 */
	private static final int[] curveE =
	{
		6600, 13500, 6600, 14500, 6600, 15500, 6600, 16500, 8600, 14500, 8600,
		15500, 8600, 16500, 8600, 17500, 7000, 14500, 7350, 14500, 7700, 14500,
		8000, 14500, 8300, 14500
	};

	/**
	 * The first four values are the respawn rectangle (x, y, width, height) for the 50 flash
	 * records in drawEntities. Each following group of four is a rectangle in which a respawned
	 * record stays hidden and retries on the next frame.
	 */
	private static final int[] curveF =
	{
		-15000, 12700, 30000, 8000, -2500, 12700, 5000, 5500, -15000, 15600, 30000, 1200, 
		-15000, 16800, 1500, 3900, 13500, 16800, 1500, 3900, -4300, 16800, 1500, 3900, 
		2900, 16800, 1500, 3900, -13300, 12700, 2100, 2900, 11300, 12700, 2100, 2900, 
		-5400, 12700, 1900, 2900, 3600, 12700, 1900, 2900, -15000, 12700, 800, 1800, 
		14200, 12700, 800, 1800
	};

	/**
	 * Fourteen (x, y) points, one per offsetsZ timer, each drawn with a 40 by 36 frame from imageF
	 * or glowImage.
	 */
	private static final int[] trackPoints2 =
	{
		-5500, 19500, 5700, 19500, -9200, 20000, 8000, 20000, -13000, 20500, 13250, 
		20500, -4000, 16000, 2600, 16000, -7000, 16500, 8500, 16500, -10000, 16000, 
		11000, 16000, -14700, 15500, 13500, 15500
	};

	/**
	 * Two (outline, fill) colour pairs for drawRadarBall, starting at index 0 and index 2.
	 */
	private static final int[] radarBallColors =
	{
		0x990000, 0xFF4400, 0xFF9900, 0xFFFF44
	};

	/**
	 * Two (outline, fill) pairs for drawMarker. Pair 0 serves variant 1 and the cross when
	 * activePlayer is 0; pair 1 serves variant 2 and the cross when activePlayer is 1.
	 */
	public static final int[] colorCodes =
	{
		0x224466, 0x0055FF, 0x000000, 0x000000
	};

	/**
	 * Height in pixels of the replay progress bar, one line per GameScreen.paletteColors entry.
	 */
	private static final int laneCount = GameScreen.paletteColors.length;

	/**
	 * Indexes 0 and 1 are each side's current limit line x, rebuilt by computeOffsideLine. Indexes
	 * 2 and 3 hold the copy markOffsideAtKick takes at a kick, which the replay draws as a
	 * vertical line.
	 */
	public static final int[] offsideLineX = new int[4];

	/**
	 * Grid column of each side's line, (x + 14336) / 896. The defaults put side 0 past column 31
	 * at 32 and side 1 at column 0.
	 */
	public static final int[] offsideColumn = new int[2];

	/**
	 * Indexed by settings[16] when state 0 starts. Bit value 1 becomes stadiumLayout, and a clear
	 * bit value 2 makes the view flipped.
	 */
	private static final byte[] sequenceBytes = {0, 2, 1, 2, 3, 0};

	// Two rows of six x/y position pairs
	private static final int[][] startPositions =
	{
		{6582, 15784, 10378, 15784, 15500, 11658, 2048, 10240, -2048, 10240, 0, 10240},
		{-6582, 15784, 6582, 15784, 0, 11658, -2048, 10240, 2048, 10240, 0, 10240}
	};

	/**
	 * Twenty course rows indexed by adjustedValue. [0] and [1] are the start x and y copied into
	 * the camera anchor and restartX/restartY. setupFreeKick leaves the line of side-1 units empty
	 * when [2] is 0 and removes units[11] when [3] is 0, and updateScore scales the result by
	 * both.
	 */
	public static final int[][] pageTable =
	{
		{6100, 0, 0, 0}, {6300, 0, 1, 0}, {6500, 0, 1, 1},
		{6500, -4000, 1, 0}, {8000, 2000, 1, 0}, {11000, 8000, 1, 0}, {7000, -1000, 1, 1}, {7000, -5000, 0, 1},
		{8000, 0, 1, 1}, {5000, 2000, 0, 1}, {6100, -2000, 1, 1}, {9000, 5500, 1, 1}, {10000, 7000, 1, 1},
		{8000, -6000, 1, 1}, {12000, 6100, 1, 1}, {6500, 4000, 1, 1}, {7500, 5000, 1, 1}, {8000, 6000, 1, 1},
		{7500, -4500, 1, 1}, {6500, 2000, 1, 1}
	};

	/**
	 * The last valid adjustedValue is pageCount - 1, which the exit work of state 13 never goes
	 * past.
	 */
	public static final int pageCount = pageTable.length;

	/**
	 * Set by the key test at the end of renderFrame. While true, updateMatch returns at once and
	 * most timers in renderFrame stop, though during a replay the scenery keeps animating.
	 */
	public static boolean paused;

	/**
	 * Only while true does updateMatch advance rangeR. States 2, 6 and 11 set it, and entering
	 * state 3 clears it.
	 */
	private static boolean clockRunning;

	/**
	 * Clock count for the current period. setPeriod sets its start, updateMatch adds one per
	 * running tick, and drawHud shows rangeR * speedScale / 16 seconds.
	 */
	private static int rangeR;

	/**
	 * Value of rangeR at which the current period ends. drawHud stops showing the clock there, and
	 * state 3 treats rangeR >= minDelay as the period's end.
	 */
	private static int minDelay;

	/**
	 * Extra ticks past minDelay, steps * 32, after which updateAim stops play with flags 8192. For
	 * example, 5 steps give 160.
	 */
	private static int randomDelay;

	/**
	 * 90 / steps, so 30, 18 or 9. It converts rangeR into displayed seconds and into the minute
	 * passed to recordGoal, and setPeriod divides by it, so it must not be 0.
	 */
	private static int speedScale;

	/**
	 * (speedScale << 8) / 960: 8 for 3 steps, 4 for 5 steps and 2 for 10 steps.
	 */
	public static int scaleFactor;

	/**
	 * Period number written by setPeriod: 0 to 3 for the timed periods, and 4 or 5 for the phases
	 * where setPeriod leaves the clock window alone. drawHud, state 3 and the shootout code branch
	 * on it.
	 */
	public static int frameCounter;

	/**
	 * When true, projectPoint negates world x, so the whole scene is mirrored. setFlipped also
	 * mirrors the formation and swaps the left and right key masks.
	 */
	public static boolean flipped;

	/**
	 * One entry per recordGoal call, in order. startLevel allocates five, and recordGoal grows the
	 * array by five when it is full.
	 */
	public static Unit[] entities;

	/**
	 * Two bytes per entities entry: the minute byte passed to recordGoal, then the scoring side.
	 */
	public static byte[] entityFlags;

	/**
	 * Text for the banner and the replay. recordGoal sets it to the scorer's label with the
	 * minute, and state 15 sets it to the taker's label.
	 */
	public static String statusText;

	/**
	 * Bit value 8 turns on the HUD layer in renderFrame, and bit value 4 makes the dot overlay
	 * grow from fadeStep. The low two bits are compared with a side number (2 also appears there).
	 * Bit value 2 is tested alone by states 5 and 16 to decide whether the shootout goes on.
	 * initReferee starts it at 10.
	 */
	public static int displayFlags;

	private static String currentText;

	/**
	 * Frames the current hint has been shown. drawHud draws it while below 64 and moves on above
	 * 69, so a short blank gap follows each hint.
	 */
	private static int hintTimer;

	/**
	 * Position in the hintTextIds row. Only drawHud changes it in this class, wrapping to 0 after
	 * the row's last entry.
	 */
	private static int hintIndex;

	/**
	 * Output of projectPoint: screen x of the last projected point. It is shared scratch: every
	 * projectPoint call overwrites it, and renderFrame also stores a screen offset here that
	 * moveCamera's projected branch reads.
	 */
	public static int targetX;

	/**
	 * Screen y counterpart of targetX, with the same sharing rules.
	 */
	public static int targetY;

	/**
	 * 46 screen coordinates built by loadHud and read by drawHud, renderFrame and
	 * computeScreenPos. It must be built before any HUD drawing.
	 */
	private static int[] hudCoords;

	/**
	 * Camera anchor velocity per frame, limited by moveCamera and set to 0 when the anchor snaps.
	 */
	private static int cameraVelX;

	private static int cameraVelY;

	/**
	 * Camera anchor in world units. Each unpaused frame renderFrame turns it into
	 * viewCenterX/viewCenterY, and restart set-ups sometimes write it directly so the camera
	 * jumps.
	 */
	private static int anchorX;

	private static int anchorY;

	/**
	 * Screen point of world x 0 at depth 0, since projectPoint offsets every point from it. (160,
	 * 120) is the middle of the 320 by 240 screen.
	 */
	public static int viewCenterX;

	public static int viewCenterY;

	/**
	 * While true, renderFrame leaves the camera alone instead of re-aiming it at activePiece.
	 */
	private static boolean cameraHold;

	/**
	 * Position of activePiece when the camera last aimed at it. A move of more than 512 units from
	 * here releases cameraHold.
	 */
	private static int lastTargetX;

	private static int lastTargetY;

	/**
	 * First-priority camera target in renderFrame. A dead unit falls through to anchorPos.
	 */
	private static Unit followedUnit;

	/**
	 * Second-priority camera target, an (x, y) pair. When it is null, renderFrame follows
	 * activePiece or the RaceCamera position instead.
	 */
	private static int[] anchorPos;

	/**
	 * Speed limit while following followedUnit; state 16 lowers it to 80.
	 */
	private static int followSpeed;

	/**
	 * Speed limit toward anchorPos: 128 by default, 96 or 240 in some steps.
	 */
	private static int cameraSpeed;

	/**
	 * Side whose direction sets the camera lead when nothing else is followed: x offset +32 for
	 * side 0 and -32 for side 1.
	 */
	private static int lastSide;

	/**
	 * Side that starts play. Bit value 2 marks a pending swap, which entering state 1 resolves
	 * with XOR 3.
	 */
	private static int kickOffSide;

	/**
	 * The side that state code treats as restarting play, 0 or 1. It is set together with
	 * otherSide, mostly through setCurrentSide.
	 */
	public static int slotCount;

	/**
	 * Holds the side opposite slotCount.
	 */
	private static int otherSide;

	/**
	 * All 22 units. Indexes 0 to 10 are side 0 and 11 to 21 are side 1, a layout relied on by
	 * findNearest, drawUnits and every per-side loop; updateMatch's 11 ranks need exactly 11 per
	 * side.
	 */
	public static Unit[] units;

	/**
	 * Names shown after substitutions. The first half lists the incoming units and the second half
	 * the outgoing ones in the same order. drawHud drops it when messageTimer reaches 0.
	 */
	public static String[] labels;

	/**
	 * Unit credited when play stops with bit values 4 or 8. Several restart ticks wait for it to
	 * become non-null.
	 */
	public static Unit lastKicker;

	/**
	 * Unit last touched, set by onEntityTouched. Its side drives team lines, pass targets and the
	 * camera.
	 */
	public static Unit activePiece;

	/**
	 * Unit under the player's control. It changes only through setFocus, which accepts units of
	 * GameScreen.activePlayer's side only.
	 */
	public static Unit cursorEntity;

	/**
	 * Ticks left before updateFocus may move the cursor again; setFocus sets it to 8.
	 */
	public static int focusTimer;

	/**
	 * While true, updateFocus keeps cursorEntity whatever focusTimer says.
	 */
	public static boolean focusReady;

	/**
	 * Copy of the 756 bytes loadSquads reads, kept as its own array after the shared buffer is
	 * reused.
	 */
	public static byte[] saveData;

	/**
	 * Variant constant from loadField (10, 14 or 8), used as a divisor in the shot-range formulas.
	 */
	public static int markerX;

	/**
	 * Variant constant from loadField (135, 80 or 160), used as 256 - markerY inside a divisor, so
	 * it must not be 256.
	 */
	public static int markerY;

	/**
	 * 0 to 3. It picks the rows of unitStats, unitRanges and angleSteps in applyDifficulty.
	 */
	public static int difficultyIndex;

	/**
	 * Row of unitStats for each side, written by applyDifficulty into this outer array, which is
	 * never reallocated.
	 */
	public static int[][] teamAiParams = new int[2][];

	/**
	 * Row of unitRanges for difficultyIndex; its element 0 feeds Unit.setSpeedCap.
	 */
	public static int[] moveDeltas;

	/**
	 * Row of angleSteps for each side, written by applyDifficulty.
	 */
	public static int[][] playerCounters = new int[2][];

	/**
	 * Selects the one-button lesson sequence in startStage, which skips lesson 9 and uses messages
	 * 413 to 416 for some stages.
	 */
	public static boolean oneButtonControls;

	public static Unit winnerEntity;

	private static int winnerTimer;

	/**
	 * Shootout round count. State 5's tick raises it once both sides have taken a turn, that is,
	 * when slotCount returns to 0. It picks the next taker and the bit position of that round's
	 * result in counters[2]/[3].
	 */
	private static int shootoutRound;

	/**
	 * Current lesson in game type 16. Lesson code compares it with the stage passed in, and 12
	 * marks the end of the sequence.
	 */
	public static int currentStage;

	/**
	 * Next lesson in the one-button sequence; startStage copies it into currentStage.
	 */
	public static int oneButtonLesson;

	/**
	 * Next lesson in the multi-key sequence; startStage copies it into currentStage.
	 */
	public static int multiKeyLesson;

	private static byte savedKeeperStat;

	/**
	 * Ticks until endLesson. completeLesson sets 32 for stages 1 and 2, and updateMatch counts it
	 * down.
	 */
	private static int lessonEndDelay;

	/**
	 * Progress in the current lesson, advanced by onEntityTouched, completeLessonStep and
	 * advanceLessonStep; startStage resets it.
	 */
	public static int lessonProgress;

	public static Image[] imageArray;

	public static byte[] tileData;

	public static Image[] spriteImages;

	public static byte[] spriteData;

	public static Image[] backgroundImages;

	public static byte[][] animationData;

	/**
	 * Queue slots of six ints: kind, world x, y and z, then screen x and y. Only the first
	 * bufferCount slots are used in a frame.
	 */
	private static int[][] drawQueue;

	/**
	 * Entries used in drawQueue this frame. setupFreeKick also uses it as the number of units to
	 * line up, and renderFrame resets it to 0 before filling the queue.
	 */
	private static int bufferCount;

	/**
	 * Bottom edge of the dot overlay while displayFlags bit value 4 is set. It grows by 3 per
	 * unpaused frame and is reset to 0 when the overlay is off.
	 */
	private static int fadeStep;

	/**
	 * Set by beginTransition. While true, renderFrame advances animator each unpaused frame and
	 * returns it to variant 0 when it finishes.
	 */
	private static boolean gridReady;

	/**
	 * When true, the cursor unit gets the edge arrow, the radar cross and the HUD name panel.
	 */
	public static boolean focusLocked;

	/**
	 * When true, the active side's pass target gets the edge arrow and the radar cross.
	 */
	public static boolean showOverlay;

	private static Image imgTitle;

	private static Image arrowImageUp;

	private static Image arrowImageDown;

	private static Image boostBarFrame;

	private static Image boostBarFill;

	private static Image barImage;

	private static Image cursorImage;

	/**
	 * Source rectangles shared by both animator image slots.
	 */
	private static byte[] cursorBytes;

	public static Image fontImage;

	public static Image hudImage;

	public static byte[] hudData;

	public static Image mapImage;

	public static byte[] mapData;

	/**
	 * Threshold from SEQUENCE_SIZES; a side whose stored count in bonusValues is below it gets the
	 * higher downgrade odds in callFoul.
	 */
	private static int matchMinutes;

	/**
	 * Four-frame 15 by 37 strip built on entering state 4 and drawn while offender is set.
	 */
	private static Image imageA;

	/**
	 * Second strip, built only when the offender already has cardFlags bit value 8; it takes over
	 * from imageA at messageTimer 40.
	 */
	private static Image imageB;

	private static Image gearImage;

	private static Image imgEffectB;

	private static Image imgEffectC;

	public static Image arrowImage;

	/**
	 * Image drawn for kind 4 queue entries.
	 */
	private static Image imageC;

	private static Image flashImage;

	private static Image rareSceneryImage;

	public static Image imageF;

	private static Image glowImage;

	private static Image figureImage;

	/**
	 * Sprite for kind 0 and 1 queue entries; both of its image slots hold cursorImage.
	 */
	private static AnimatedSprite animator;

	/**
	 * 0 or 1 from sequenceBytes. It picks the scenery triples and the startPositions row in state
	 * 0.
	 */
	public static int stadiumLayout;

	/**
	 * Fifty (state, x, y) records for the flashing points drawn by drawEntities, allocated when
	 * states 0 and 16 start.
	 */
	private static int[] offsetsX;

	/**
	 * One blink timer per curveD point. It is allocated only when randomRange(0, 10) returns 0;
	 * otherwise it stays null and drawTargets is skipped.
	 */
	private static int[] offsetsY;

	/**
	 * One countdown per trackPoints2 point, 1 to 10 at the start and reset to 20 after 0; the
	 * value picks the frame.
	 */
	private static int[] offsetsZ;

	/**
	 * Sixteen (x, y) offsets for the dot layers, filled by loadCrowd and drifted each animated
	 * frame.
	 */
	private static int[] randomOffsets;

	/**
	 * Fade countdown from 8. updateFade turns it into strip frames 2, 1, 0, black, black, 0, 1, 2,
	 * and at 4 the screen is black. moveCamera snaps the anchor there, and the lesson and replay
	 * code switch state there.
	 */
	private static int fadeCounter;

	/**
	 * Three strip images. [1] is a 2-pixel-high strip tiled for the pause veil and bars, and all
	 * three are fade steps.
	 */
	private static Image[] frames;

	/**
	 * Counts down from 64 while the score band is shown; 0 means no band.
	 */
	private static int bannerTimer;

	/**
	 * Frames left for labels in drawHud, and also the frame counter of the imageA/imageB
	 * animation; both uses share it.
	 */
	private static int messageTimer;

	/**
	 * Radar x scale in 16.16 fixed point: a world offset times 170 >> 16 gives pixels.
	 */
	private static int radarScaleX;

	private static Image backImage;

	/**
	 * Radar y scale in 16.16 fixed point, used the same way as radarScaleX.
	 */
	private static int radarScaleY;

	private static int cardY;

	/**
	 * Output of computeScreenPos, read by drawUnits and the radar code.
	 */
	private static int radarX;

	private static int radarY;

	/**
	 * Ring of 160 frame records. Each record holds the view centre, focus index, RaceCamera
	 * position and offset, then the queue entries as drawn.
	 */
	public static int[][] frameHistory;

	/**
	 * Ring slot shown by the replay.
	 */
	private static int historyRead;

	/**
	 * Next ring slot to be written.
	 */
	private static int historyWrite;

	/**
	 * Number of ring slots in use; it stops at 159.
	 */
	public static int historyCount;

	/**
	 * While true, the replay holds the current record.
	 */
	private static boolean replayPaused;

	/**
	 * While true, renderFrame plays back frameHistory and updateMatch does nothing.
	 */
	public static boolean replayActive;

	/**
	 * While true, renderFrame stores each unpaused frame into frameHistory.
	 */
	private static boolean recordingReplay;

	private static int recordFramesLeft;

	/**
	 * Frames waited at the newest record during an automatic replay; at 32 the replay ends.
	 */
	private static int replayEndTimer;

	/**
	 * True for a replay started by the game rather than by the player; such a replay ends itself
	 * after the newest record.
	 */
	private static boolean autoReplay;

	/**
	 * Positions and strides for drawParticles: 10 + 10 entries in variant 1 and 32 + 32 in variant
	 * 2, the second half being the strides.
	 */
	private static int[] particleOffsets;

	/**
	 * Per side: [0] to [2] the predicted position where its interceptor was found, [3] the step,
	 * [4] the distance, and [5] 1 when that side is taken to reach first.
	 */
	public static int[][] interceptInfo;

	/**
	 * Per side, the unit picked by the intercept search in updateMatch; cleared every tick.
	 */
	public static Unit[] interceptors;

	/**
	 * Per side, 11 unit indexes ordered by the weight of the cell each unit stands on. updateMatch
	 * rebuilds it every tick, and updateCrossTarget scans it in that order.
	 */
	public static byte[][] candidateTable;

	/**
	 * 32 by 16 grid of weights, index column + row * 32. initField sets it up, and spreadLight and
	 * applyLight shift it as units and the RaceCamera position move.
	 */
	public static short[] cellWeights;

	/**
	 * Count of units standing in each grid cell, kept by updateMatch.
	 */
	public static byte[] cellOccupancy;

	/**
	 * Output of setCellCenter, the world centre of a cell.
	 */
	public static int cellCenterX;

	public static int cellCenterY;

	/**
	 * Side whose marking updateUnitStates last computed; a change forces an immediate re-pair.
	 */
	private static int activeSide;

	/**
	 * Box in which updateUnitStates pairs units for marking, with markZoneMaxX, markZoneMinY and
	 * markZoneMaxY.
	 */
	private static int markZoneMinX;

	private static int markZoneMaxX;

	private static int markZoneMaxY;

	private static int markZoneMinY;

	/**
	 * Set by setMarkZone so computeMarkZone leaves the box alone; the exit work of state 9 clears
	 * it.
	 */
	private static boolean markZoneFixed;

	/**
	 * Per side, the unit chosen as a pass target, refreshed every 16 ticks or sooner.
	 */
	public static Unit[] passTargets;

	/**
	 * Ticks until passTargets is recomputed.
	 */
	private static int passTargetTimer;

	/**
	 * Two units supporting focusPiece, matched with pathTargets; an entry is null when no cell was
	 * found for it.
	 */
	public static Unit[] supportPlayers;

	/**
	 * Unit the support search is built around: the interceptor of the side marked first, or else
	 * activePiece.
	 */
	public static Unit focusPiece;

	/**
	 * Grid cell each supportPlayers entry should head for, or -1.
	 */
	public static int[] pathTargets;

	/**
	 * Per side: a unit found near the point updateCrossTarget aims for, the interceptor itself, or
	 * null.
	 */
	public static Unit[] crossTargets;

	/**
	 * Three x lines per side, rebuilt every tick by updateMatch; state 8 uses
	 * teamLines[slotCount][0] as its hold line.
	 */
	public static int[][] teamLines;

	/**
	 * Mode before the last change, set by changeState.
	 */
	public static int previousMode = -1;

	/**
	 * Mode whose tick runs now; -1 before the first change.
	 */
	public static int currentMode = -1;

	public static int requestedMode = -1;

	private static int modeTimer;

	public static int focusCount;

	private static int restartX;

	private static int restartY;

	public static int flags;

	private static Unit offsidePlayer;

	private static Unit offender;

	private static int foulX;

	private static int foulY;

	public static Unit leader;

	private static int timerStart;

	public static int elapsedTime;

	public static int adjustedValue;

	public static int distanceScore;

	public static int shotDistance;

	public static int angleScore;

	public static int shotAngle;

	public static int timeScore;

	public static int attemptNumber;

	public static int rawScore;

	public static int dividedScore;

	public static int courseScore;

	public static int levelScore;

	public static int bestTotal;

	public static int challengeKickerIndex;

	public static boolean needsRedraw;

	
	public static final void initReferee()
	{
		paused = false;

		replayActive = false;

        clockRunning = false;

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

		matchMinutes = SEQUENCE_SIZES[level];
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

		speedScale = 90 / steps;
		scaleFactor = (speedScale << 8) / 960;
		randomDelay = steps << 5;
		if (8 == GameScreen.gameType) setPeriod(GameScreen.matchMode);
		else setPeriod(0);

		displayFlags = 10;
	}

	/**
	 * Set difficulty
	 */
	public static final void applyDifficulty()
	{
		if (64 == GameScreen.gameType) difficultyIndex = 3;
		else if (16 == GameScreen.gameType) difficultyIndex = 0;
		else if (8 == GameScreen.gameType) difficultyIndex = GameScreen.selectedIndex / 5;
		else difficultyIndex = GameScreen.settings[2];

		teamAiParams[GameScreen.activePlayer] = unitStats[1];
		teamAiParams[GameScreen.opponentIndex] = unitStats[difficultyIndex];
		moveDeltas = unitRanges[difficultyIndex];
		playerCounters[GameScreen.activePlayer] = angleSteps[difficultyIndex];
		playerCounters[GameScreen.opponentIndex] = angleSteps[1];
	}

	public static final void releaseLevel()
	{
		GameScreen.openResource("/s");
		GameScreen.readBufferA(0,  366);
		GameScreen.closeStream();
		Unit.buildSide(0);
		Unit.buildSide(1);
		GameScreen.releaseBuffers();
		GameScreen.formationEntries = null;
		GameScreen.formationCounts = null;
		GameScreen.formationLabels = null;
	}

	public static final void loadSquads()
	{
		Unit.loadRootMotion();
		GameScreen.readBufferA(866,  756);
		saveData = new byte[756];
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
		for (int slot = 0; slot < 18; slot += 3)
		{
			bonusValues[slot] = 0;
			bonusValues[slot + 1] = 0;
		}

		shootoutRound = 0;

		// Entity arrays and counters are rebuilt for every phase, except in game type 8 and in
		// type 16 when GameScreen.savedGameType is 8.
		if (8 != GameScreen.gameType && (16 != GameScreen.gameType || 8 != GameScreen.savedGameType))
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

		if (phase != 0) return;
		passTargetTimer = 0;
		focusTimer = 0;
		previousMode = -1;
		currentMode = -1;
		requestedMode = -1;
		flags = 0;
		bannerTimer = 0;
		GameScreen.awayScore = 0;
		Unit.resetInput();

		if (GameScreen.gameType == 64)
		{
			kickOffSide = GameScreen.opponentIndex;
			elapsedTime = 0;
			timerStart = -1;
		}
		else
		{
			kickOffSide = GameScreen.activePlayer;
		}

		setCurrentSide(kickOffSide, false);
		resetOffside();
		GameScreen.ballIndex = 0;
	}

	public static final void resetCamera()
	{
		cameraVelX = 0;
		cameraVelY = 0;
		anchorX = 0;
		anchorY = 0;
		viewCenterX = 160;
		viewCenterY = 120;
		followedUnit = null;
		anchorPos = null;
		cameraHold = false;
		lastTargetX = 0;
		lastTargetY = 0;
		followSpeed = 160;
		cameraSpeed = 128;
		lastSide = 0;
	}

	public static final void initMatch()
	{
		if ((GameScreen.gameType & 0x1F0B) != 0)
		{
			if (GameScreen.gameType != 8 || 0 == GameScreen.matchMode)
			{
				requestedMode = 0;
			}
			else
			{
				setFlipped(false);
				requestedMode = 1;
			}
		}
		else if ((GameScreen.gameType & 0x14) != 0)
		{
			resetUnitFlags(false, false);
			setFlipped(Engine.randomRange(0, 2) == 0);

			if (GameScreen.gameType == 4)
			{
				int slotIndex = GameScreen.settings[10];
				// settings[10] selects row 0 (15 entries) or row 1 (17 entries), so hintIndex
				// must be below that row's length.
				currentText = GameScreen.menuTexts[hintTextIds[slotIndex][hintIndex]];
				requestedMode = 1;
			}
			else
			{
				// Saves ratings[5] of the away side's first unit so restartFromMenu can restore it.
				savedKeeperStat = units[11 * GameScreen.opponentIndex].ratings[5];
				currentStage = 0;
				oneButtonLesson = 0;
				multiKeyLesson = currentStage;
				requestedMode = 1;
				startStage();
			}
		}
		else if (GameScreen.gameType == 64)
		{
			resetUnitFlags(true, false);
			setFlipped(false);
			requestedMode = 1;
		}
		else if (GameScreen.gameType == 32)
		{
			int count = units.length;

			while (count-- > 0)
			{
				units[count].onPitch = true;
			}

			leader = units[challengeKickerIndex];
			requestedMode = 11;
		}
		else
		{
			GameScreen.openResource("/t");
			gearImage = GameScreen.loadImageAt(7375,  110);
			imgEffectB = GameScreen.loadImageAt(7485,  132);
			imgEffectC = GameScreen.loadImageAt(7617,  114);
			GameScreen.releaseBuffers();
			int count = units.length;

			while (count-- > 0)
			{
				units[count].onPitch = true;
			}

			setPeriod(4);
			requestedMode = 15;
		}
	}

	public static final void clearAllState()
	{
		requestedMode = -1;
		changeState();
		RaceCamera.release();
		Unit.releaseCaches();
		TileMapRenderer.release(true);
		entities = null;
		entityFlags = null;
		statusText = null;
		frameHistory = null;
		hudCoords = null;
		followedUnit = null;
		anchorPos = null;
		units = null;
		labels = null;
		lastKicker = null;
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
		offsidePlayer = null;
		offender = null;
		// Only the entries are cleared. The outer two-element arrays are kept because
		// applyDifficulty writes into them without reallocating.
		teamAiParams[0] = null;
		teamAiParams[1] = null;
		moveDeltas = null;
		playerCounters[0] = null;
		playerCounters[1] = null;
		interceptInfo = null;
		interceptors = null;
		candidateTable = null;
		cellWeights = null;
		cellOccupancy = null;
		teamLines = null;
		passTargets = null;
		supportPlayers = null;
		pathTargets = null;
		crossTargets = null;
		focusPiece = null;
		frames = null;
		GameScreen.pendingText = null;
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

		// The three images loaded by the last branch of initMatch are dropped only when
		// GameScreen.periodBreakLabel is 357; otherwise they survive this partial release.
		if (GameScreen.periodBreakLabel == 357)
		{
			gearImage = null;
			imgEffectB = null;
			imgEffectC = null;
		}
	}

	public static final void onEntityTouched(Unit unit)
	{
		activePiece = unit;

		if (16 == GameScreen.gameType && (2 == currentStage || 3 == currentStage || 5 == currentStage || 4 == currentStage) && unit.side == GameScreen.activePlayer)
		{
			// Only lessonProgress values with remainder 1 or 2 advance here. A multiple of 3 stalls
			// until something else moves it. For example, 8 becomes 9, plays the track and triggers
			// completeLesson.
			int step = lessonProgress % 3;

			if (2 == step)
			{
				lessonProgress++;
				AudioMidlet.playTrack(0, false);
				if (9 == lessonProgress) completeLesson();
			}
			else if (1 == step)
			{
				lessonProgress++;
			}
		}
	}

	public static final void restartFromMenu()
	{
		// A savedGameType of -1 means no mode is stored, so the game is fully reset instead.
		// Otherwise savedGameType is cleared to -1, so a second call takes this first branch.
		if (GameScreen.savedGameType == -1)
		{
			GameScreen.resetGame(true);
			GameScreen.setState(5);
		}
		else
		{
			GameScreen.gameType = GameScreen.savedGameType;
			GameScreen.savedGameType = -1;
			GameScreen.awayScore = 0;
			lessonEndDelay = 0;
			lessonProgress = 0;
			currentStage = 12;
			oneButtonLesson = 12;
			multiKeyLesson = 12;
			// gameType is restored and savedGameType is already -1 when startLevel runs, so its
			// type-16-with-savedGameType-8 exception does not apply and entities are reallocated
			// unless gameType is 8.
			startLevel(0);
			resetUnitFlags(true, false);
			int count = units.length;

			while (count-- > 0)
			{
				units[count].stamina = 65536;
			}

			// Puts back the byte saved by the type-16 branch of initMatch. If that branch
			// never ran, savedKeeperStat still holds its default 0.
			units[11 * GameScreen.opponentIndex].ratings[5] = savedKeeperStat;

			// Type 8 with a nonzero GameScreen.matchMode resumes unflipped in that period with
			// requestedMode 1; every other type restarts at requestedMode 0.
			if (GameScreen.gameType == 8 && 0 != GameScreen.matchMode)
			{
				setPeriod(GameScreen.matchMode);
				setFlipped(false);
				requestedMode = 1;
			}
			else
			{
				requestedMode = 0;
			}
		}
	}

    static {
        currentMode = -1;
        GameState.pairBuffer = new int[2];
    }

	public static final void startStage() {
		if (oneButtonControls) {
			if (9 == oneButtonLesson) {
				oneButtonLesson++;
			}
			
			currentStage = oneButtonLesson;
		} else {
			currentStage = multiKeyLesson;
		}
		
		lessonEndDelay = 0;
		lessonProgress = 0;
		GameScreen.messageId = 401 + currentStage;
		
		if (oneButtonControls) {
			if (5 == currentStage) {
				GameScreen.messageId = 413;
			} else if (4 == currentStage) {
				GameScreen.messageId = 414;
			} else if (6 == currentStage) {
				GameScreen.messageId = 415;
			} else if (10 == currentStage) {
				GameScreen.messageId = 416;
			}
		}
		
		GameScreen.showBanner(417 + currentStage, 4);
	}
  
	public static final void completeLessonStep(int stepLesson) {
		if (16 == GameScreen.gameType && stepLesson == currentStage) {
			lessonProgress++;
			AudioMidlet.playTrack(0, false);
		
			if (3 <= lessonProgress) {
				completeLesson();
			}
		}
	}
	
	public static final void advanceLessonStep(int stepLesson) {
		if (16 == GameScreen.gameType && stepLesson == currentStage && 0 == lessonProgress % 3) {
			lessonProgress++;
		}
	}
  
	public static final void nextStage() {
		oneButtonLesson = ++currentStage;
		multiKeyLesson = currentStage;
	
		if (12 == currentStage) {
			fadeCounter = 8;
			return;
		}
		
		startStage();
	}  
  
	public static final void startFade() {
		fadeCounter = 8;
	}
	
	public static final void requestExit() {
		requestedMode = 3;
	}
  
	public static final void completeLesson() {
		if (0 == GameScreen.awayScore) {
			if (1 != currentStage && 2 != currentStage) {
				endLesson();
			} else if (0 == lessonEndDelay) {
				lessonEndDelay = 32;
				return;
			}
		}
	}  
  
	private static final void endLesson() {
		GameScreen.showBanner(400, 0);
		requestedMode = 3;
	}

	public static final void updateMatch() {
		if (replayActive) {
			return;
		}

		if (paused) {
			return;
		}

		if (clockRunning) {
			rangeR++;

			if (activePiece != null) {
				bonusValues[0 + activePiece.side]++;
			}
		}

		RaceCamera.moveBall();

		if (activePiece != null && (currentMode != 0 && currentMode != 1 && currentMode != 10 && currentMode != 6 && currentMode != 9)) {
			int team = activePiece.side;
			int opponent = 1 - team;
			int[] lines = teamLines[team];
			int[] opponentLines = teamLines[opponent];
			int front;

			if (team == 0) {
				front = RaceCamera.cameraX + 6826;
			} else {
				front = RaceCamera.cameraX - 6826;
			}

			int lineTop = maxWithSign(team, minWithSign(team, front, 9344), 3520);
			lines[2] = lineTop;

			if (team == 0) {
				lines[1] = lineTop - 5120;
				lines[0] = lineTop - 10240;
			} else {
				lines[1] = lineTop + 5120;
				lines[0] = lineTop + 10240;
			}

			int opponentLine = maxWithSign(opponent, minWithSign(opponent, lines[2], teamAiParams[opponent][5]), -9344);
			opponentLines[0] = opponentLine;

			if (opponent == 0) {
				opponentLines[1] = opponentLine + 3840;
				opponentLines[2] = opponentLine + 7680;
			} else {
				opponentLines[1] = opponentLine - 3840;
				opponentLines[2] = opponentLine - 7680;
			}

			int halfWidth;

			if ((halfWidth = -(Unit.formationBounds[team][3] << 8) - Engine.abs(RaceCamera.cameraY >> 1) - Engine.abs(RaceCamera.cameraX >> 3)) < 5802) {
				halfWidth = 5802;
			}

			int right;
			int left;

			if (RaceCamera.cameraY + halfWidth >= 6656) {
				right = 6656;
				left = 6656 - (halfWidth << 1);
			} else if (RaceCamera.cameraY - halfWidth <= -6656) {
				left = -6656;
				right = -6656 + (halfWidth << 1);
			} else {
				left = RaceCamera.cameraY - halfWidth;
				right = RaceCamera.cameraY + halfWidth;
			}

			if (team == 0) {
				Unit.setBounds(team, lines[0], lines[2], left, right);
				Unit.setBounds(opponent, opponentLines[2], opponentLines[0], left, right);
			} else {
				Unit.setBounds(team, lines[2], lines[0], left, right);
				Unit.setBounds(opponent, opponentLines[0], opponentLines[2], left, right);
			}
		}

		int index = units.length;

		while (index-- > 0) {
			Unit player;
			int cell;

			if ((player = units[index]).dead) {
				cell = -1;
			} else {
				cell = cellAt(player.posX, player.posY2);
			}

			if (cell != player.cellIndex) {
				int weight;

				if ((player.flags & 1) != 0) {
					weight = 16;
				} else {
					weight = 3;
				}

				if (player.side == 0) {
					spreadLight(player.cellIndex, (short) -weight);
					spreadLight(cell, (short) weight);
				} else {
					spreadLight(player.cellIndex, (short) weight);
					spreadLight(cell, (short) -weight);
				}

				if (player.cellIndex != -1) {
					cellOccupancy[player.cellIndex]--;
				}

				if (cell != -1) {
					cellOccupancy[cell]++;
				}

				player.cellIndex = cell;
			}
		}

		int ballCell;

		if ((ballCell = cellAt(RaceCamera.cameraX, RaceCamera.cameraY)) != RaceCamera.ballGridCell) {
			applyLight(RaceCamera.ballGridCell, (short) -32);
			applyLight(ballCell, (short) 32);
			RaceCamera.ballGridCell = ballCell;
		}

		// Orders each team's players by the value of the cell they stand on
		int usedMask = 0;
		short[] bestValues = new short[2];
		int[] bestIndices = new int[2];

		for (int rank = 0; rank < 11; rank++) {
			bestIndices[0] = -1;
			bestIndices[1] = -1;
			int playerIndex = units.length;

			while (playerIndex-- > 0) {
				if ((usedMask & 1 << playerIndex) == 0) {
					int team = units[playerIndex].side;
					int cell;
					short value;

					if ((cell = units[playerIndex].cellIndex) != -1) {
						value = cellWeights[cell];
					} else if (team == 0) {
						value = -32767;
					} else {
						value = 32767;
					}

					if (bestIndices[team] != -1 && ((value > bestValues[team] ? 1 : 0) ^ (team == 1 ? 1 : 0)) == 0) {
						continue;
					}

					bestValues[team] = value;
					bestIndices[team] = playerIndex;
				}
			}

			candidateTable[0][rank] = (byte) bestIndices[0];
			candidateTable[1][rank] = (byte) bestIndices[1];
			// Each rank takes one player per team, 11 ranks in all, and the mask marks them so
			// they are not picked again. This relies on units.length fitting in an int mask.
			usedMask |= 1 << bestIndices[0] | 1 << bestIndices[1];
		}

		interceptors[0] = null;
		interceptors[1] = null;

		if (currentMode == 2 || currentMode == 6) {
			int[] first = interceptInfo[0];
			int[] second = interceptInfo[1];
			first[3] = 8388607;
			second[3] = 8388607;
			first[4] = 8388607;
			second[4] = 8388607;
			int step = 0;
			int plainReach = 240;
			int sprintReach = 240;
			int sprintSpeed = teamAiParams[0][13];
			int skipMask = 0;
			int playerIndex = units.length;

			while (playerIndex-- > 0) {
				if (units[playerIndex].dead) {
					skipMask |= 1 << playerIndex;
				}
			}

			// Steps the ball forward until each team has a player able to reach it
			while (interceptors[0] == null || interceptors[1] == null) {
				step++;

				if (RaceCamera.predictBall(step) != 0) {
					break;
				}

				plainReach += 93;
				sprintReach += sprintSpeed;
				int ballX = RaceCamera.targetX;
				int ballY = RaceCamera.targetY;
				int ballZ = RaceCamera.targetZ;
				int candidate = units.length;

				while (candidate-- > 0) {
					if ((skipMask & 1 << candidate) != 0) {
						continue;
					}

					Unit player;
					int reach;

					if (((player = units[candidate]).flags & 1) == 0) {
						if (ballZ <= 468) {
							reach = plainReach;
						} else {
							if (ballZ > 530) {
								continue;
							}

							reach = plainReach - 279;
						}
					} else if (ballZ <= 468) {
						reach = sprintReach;
					} else {
						if (ballZ > 687) {
							continue;
						}

						reach = sprintReach - 6 * teamAiParams[0][13];
					}

					int team = player.side;
					int[] info = interceptInfo[team];
					int distance;

					if ((distance = Engine.distance(player.posX - ballX, player.posY2 - ballY)) > reach) {
						if (step >= 40 && distance < info[4]) {
							interceptors[team] = player;
							info[3] = step;
							info[4] = distance;
							info[0] = ballX;
							info[1] = ballY;
							info[2] = ballZ;
						}

						continue;
					}

					if (distance >= info[4]) {
						if (interceptors[team] == player) {
							skipMask |= 1 << candidate;
						}

						continue;
					}

					interceptors[team] = player;
					info[3] = step;
					info[4] = distance;
					info[0] = ballX;
					info[1] = ballY;
					info[2] = ballZ;

					if (interceptors[1 - team] != null) {
						break;
					}
				}

				if (step >= 40) {
					break;
				}
			}

			int team;
			int[] own;
			int[] other;

			if (activePiece != null) {
				team = activePiece.side;
				own = interceptInfo[team];
				other = interceptInfo[1 - activePiece.side];
			} else {
				team = slotCount;
				own = interceptInfo[team];
				other = interceptInfo[otherSide];
			}

			if (own[3] <= other[3]) {
				own[5] = 1;
				setCurrentSide(team, false);
			} else {
				own[5] = 0;
			}

			other[5] = 0;
		} else {
			interceptInfo[slotCount][5] = 1;
			interceptInfo[otherSide][5] = 0;
		}

		if (activePiece != null && interceptInfo[activePiece.side][5] != 0) {
			if (cursorEntity != null && activePiece.side == GameScreen.activePlayer) {
				int result;

				if (passTargetTimer != 0 && passTargets[activePiece.side] != null && passTargets[activePiece.side] != cursorEntity
						&& ((result = cursorEntity.planShot(passTargets[activePiece.side].aimPointX, passTargets[activePiece.side].aimPointY, 0, 0, 400, true)) == 0 || result == 3)) {
					passTargetTimer--;
				} else {
					passTargets[activePiece.side] = cursorEntity.findTarget(0, 400, false, true);
					passTargetTimer = 16;
				}
			} else if (passTargetTimer != 0 && passTargets[activePiece.side] != null && passTargets[activePiece.side] != activePiece) {
				passTargetTimer--;
			} else {
				passTargets[activePiece.side] = activePiece.findTarget(1100, 400, true, false);
				passTargetTimer = 16;
			}
		} else {
			passTargets[0] = null;
			passTargets[1] = null;
			passTargetTimer = 0;
		}

		updateCrossTarget(0);
		updateCrossTarget(1);

		int previousTeam;

		if (focusPiece != null) {
			previousTeam = focusPiece.side;
		} else {
			previousTeam = -1;
		}

		if (interceptInfo[0][5] == 1) {
			focusPiece = interceptors[0];
		} else if (interceptInfo[1][5] == 1) {
			focusPiece = interceptors[1];
		} else {
			focusPiece = activePiece;
		}

		if (focusPiece != null && currentMode != 1 && (focusPiece.flags & 1) == 0) {
			if (focusPiece != null && previousTeam != focusPiece.side) {
				pathTargets[0] = -1;
				pathTargets[1] = -1;
			}

			if ((supportPlayers = findNearestList(focusPiece.side, 2, 579, true, true))[1] != null && supportPlayers[0] != null) {
				if (Unit.formationPoints[(focusPiece.teamBase + supportPlayers[0].teamSlot << 1) + 1] < Unit.formationPoints[(focusPiece.teamBase + supportPlayers[1].teamSlot << 1) + 1]) {
					Unit swap = supportPlayers[0];

					supportPlayers[0] = supportPlayers[1];
					supportPlayers[1] = swap;
				}

				int wing;

				if (focusPiece.posY2 > 5161 && (focusPiece.side == 0 && focusPiece.posX > 3072 || focusPiece.side == 1 && focusPiece.posX < -3072)) {
					wing = 0;
				} else if (focusPiece.posY2 < -5161 && (focusPiece.side == 0 && focusPiece.posX > 3072 || focusPiece.side == 1 && focusPiece.posX < -3072)) {
					wing = 1;
				} else {
					wing = -1;
				}

				int slot = 2;

				while (slot-- > 0) {
					if (supportPlayers[slot] != passTargets[focusPiece.side]) {
						if (wing == -1) {
							int side = slot;
							int team = focusPiece.side;
							int cell;
							int column = (cell = focusPiece.cellIndex) & 0x1F;
							int row = cell >> 5;
							int forward;

							if (team == 0) {
								forward = 1;
							} else {
								forward = -1;
							}

							int lateral;

							if (side == 0) {
								lateral = 1;
							} else {
								lateral = -1;
							}

							int line = offsideColumn[team];
							int offsetIndex = slotOffsetsA.length;

							while (true) {
								if (offsetIndex < 2) {
									break;
								}

								int rowOffset;
								int columnOffset;
								int base;

								if (column + 3 > line && team == 0 || column - 3 < line && team == 1 || (supportPlayers[side].flags & 0x10) != 0) {
									rowOffset = lateral * slotOffsetsB[--offsetIndex];
									columnOffset = forward * slotOffsetsB[--offsetIndex];
									base = (cell & ~0x1F) + line;
								} else {
									rowOffset = lateral * slotOffsetsA[--offsetIndex];
									columnOffset = forward * slotOffsetsA[--offsetIndex];
									base = cell;
								}

								int target;

								if ((target = base + columnOffset + (rowOffset << 5)) >= 32 && target <= 479 && target >> 5 == row + rowOffset
										&& ((cellOccupancy[target] == 0 ? 1 : 0) ^ (target == supportPlayers[side].cellIndex ? 1 : 0)) != 0) {
									int targetColumn = target & 0x1F;
									setCellCenter(target);

									// For team 0 the target column must lie below the line, and
									// for team 1 above it. setCellCenter fills cellCenterX and cellCenterY
									// for the pass-line check.
									if (targetColumn != line && ((targetColumn < line ? 1 : 0) ^ (team != 0 ? 1 : 0)) != 0
											&& focusPiece.planShot(cellCenterX, cellCenterY, 0, 0, 400, false) == 0 && focusPiece.hasClearPath(1024)) {
										pathTargets[side] = target;
										break;
									}
								}
							}
						} else {
							int side = slot;
							int start;

							if (focusPiece.side == 0) {
								start = 185;
							} else {
								start = 163;
							}

							if (side != 0) {
								start += 96;
							}

							for (int rowStep = 0; 3 != rowStep; rowStep++) {
								for (int columnStep = 0; 4 != columnStep; columnStep++) {
									int cell = start + columnStep + (rowStep << 5);
									int current = pathTargets[side];

									if (cellOccupancy[cell] == 0 && (current == -1 || cellWeights[cell] != cellWeights[current]
											&& ((cellWeights[cell] > cellWeights[current] ? 1 : 0) ^ (focusPiece.side != 0 ? 1 : 0)) != 0)) {
										pathTargets[side] = cell;
										break;
									}
								}
							}
						}
					}

					if (pathTargets[slot] == -1) {
						supportPlayers[slot] = null;
					}
				}
			}
		} else {
			supportPlayers[0] = null;
			supportPlayers[1] = null;
			pathTargets[0] = -1;
			pathTargets[1] = -1;
		}

		updateUnitStates(false);
		RaceCamera.applySteering();
		changeState();

		// In game type 64 the attempt ends with flags 8192 once elapsedTime passes 4800, unless
		// currentMode is 4.
		if (GameScreen.gameType == 64 && elapsedTime > 4800 && currentMode != 4) {
			flags = 8192;
			requestedMode = 3;
		} else if (0 != lessonEndDelay) {
			lessonEndDelay--;
    
			if (0 == lessonEndDelay) {
				endLesson();
			}
		}

		Unit.applyFormationSprings(0);
		Unit.applyFormationSprings(1);
		Unit.computeContacts();
		int remaining = units.length;

		while (remaining-- > 0) {
			units[remaining].updateAi();
		}
	}

	public static final void loadNets() {
		drawQueue = new int[28][6];
		gridReady = false;
		fadeCounter = 0;
	}

	public static final void loadScoreboard() {
		arrowImageUp = GameScreen.cropFrame(GameScreen.smallFlagStrip, GameScreen.slotData[0][1], 13, 9, 7);
		arrowImageDown = GameScreen.cropFrame(GameScreen.smallFlagStrip, GameScreen.slotData[1][1], 13, 9, 7);
		GameScreen.smallFlagStrip = null;
		GameScreen.collectGarbage();
	}
	
	public static final void loadImages(boolean withTiles) {
		GameScreen.openResource("/t");
		backImage = GameScreen.loadImageAt(0, 178);
		imgTitle = GameScreen.loadImageAt(178, 109);
		boostBarFrame = GameScreen.loadImageAt(287, 91);
		boostBarFill = GameScreen.loadImageAt(378, 91);
		barImage = GameScreen.loadImageAt(469, 144);
		fontImage = GameScreen.loadImageAt(613, 593);
		(frames = new Image[3])[0] = GameScreen.loadImageAt(1206, 84);
		frames[1] = GameScreen.loadImageAt(1290, 103);
		frames[2] = GameScreen.loadImageAt(1393, 81);
    
		if (!withTiles) {
			hudImage = GameScreen.loadImageAt(5386, 214);
			hudData = GameScreen.readBytes(5600, 40);
			mapImage = GameScreen.loadImageAt(5640, 935);
			mapData = GameScreen.readBytes(6575, 800);
		} else if (GameScreen.periodBreakLabel == 357) {
			gearImage = GameScreen.loadImageAt(7375, 110);
			imgEffectB = GameScreen.loadImageAt(7485, 132);
			imgEffectC = GameScreen.loadImageAt(7617, 114);
		}
    
		GameScreen.closeStream();
    
		if (withTiles) {
			new TileMapRenderer();
		}
	}

   // Builds the layout for screen elements.
   public static final void loadHud() {
      hudCoords = new int[46];
      hudCoords[0] = 19;
      hudCoords[1] = 13;
      int clockX = 78 - GameScreen.getCharWidth(':') - GameScreen.getTextWidth("00") - 5;
      hudCoords[2] = clockX;
      hudCoords[3] = 13;
      hudCoords[4] = clockX;
      hudCoords[5] = 13;
      hudCoords[6] = clockX + GameScreen.getCharWidth(':');
      hudCoords[7] = 13;
      int scoreX = 320 - (78 + GameScreen.getCharWidth('-') >> 1);
      hudCoords[8] = scoreX;
      hudCoords[9] = 13;
      hudCoords[10] = scoreX - 1;
      hudCoords[11] = 13;
      hudCoords[12] = scoreX + GameScreen.getCharWidth('-') + 1;
      hudCoords[13] = 13;
      hudCoords[14] = 247;
      hudCoords[15] = 13;
      hudCoords[16] = 315;
      hudCoords[17] = 13;
      hudCoords[18] = 5;
      hudCoords[19] = 211;
      hudCoords[20] = 53;
      hudCoords[21] = 5;
      hudCoords[22] = 221;
      hudCoords[23] = hudCoords[21] + 2;
      hudCoords[24] = 228;
      hudCoords[25] = hudCoords[21] + 104 - 9;
      hudCoords[26] = 221 + (14 - GameScreen.fontHeight >> 1);
      hudCoords[27] = 310;
      hudCoords[28] = 222;
      hudCoords[29] = 230;
      hudCoords[30] = 215;
      hudCoords[31] = 222;
      hudCoords[32] = 207;
      hudCoords[33] = 310;
      hudCoords[34] = 278;
      hudCoords[35] = 230;
      hudCoords[36] = 215;
      hudCoords[37] = 222;
      hudCoords[38] = 207;
      hudCoords[39] = 279;
      hudCoords[40] = 209;
      radarScaleX = 170;
      radarScaleY = 188;
      hudCoords[41] = 5;
      hudCoords[42] = 315;
      hudCoords[43] = 315;
      hudCoords[44] = 5;
      hudCoords[45] = 13;
   }

   // Resets entries 7 and 8 of each of the four spawn table rows.
   public static final void resetSlots() {
      for(int lane = 0; lane < 4; ++lane) {
         spawnTable[lane][7] = 10;
         spawnTable[lane][8] = 24;
      }
   }

   // Chooses the variant stored in settings slot 12 and derives the unit movement constants from it.
   public static final void loadField() {
      if ((GameScreen.gameType & 3840) != 0) {
         if (Engine.randomRange(0, 4) != 0) {
            GameScreen.settings[12] = 0;
         } else {
            GameScreen.settings[12] = 1;
         }
      } else if ((GameScreen.gameType & 224) != 0) {
         GameScreen.settings[12] = 0;
      }

      switch(GameScreen.settings[12]) {
      case 0:
         markerX = 10;
         markerY = 135;
         break;
      case 1:
         particleOffsets = new int[20];
         markerX = 14;
         markerY = 80;

         for(int i = 0; i != 20; ++i) {
            particleOffsets[i] = 10240 + Engine.randomRange(1, 2560);
         }
         break;
      case 2:
         particleOffsets = new int[64];
         markerX = 8;
         markerY = 160;

         for(int i = 0; i != 64; ++i) {
            particleOffsets[i] = 80 + Engine.randomRange(1, 160) + (24 + Engine.randomRange(1, 40)) * 320;
         }
      }

      // markerX is a divisor, so settings[12] must be 0, 1 or 2, or an earlier call must already
      // have set markerX. Variant 0 gives 139264 / 20 = 6963.
      Unit.rollPassRange = 139264 / (markerX << 1);
      int step;
      // step = 6291456 / (10 * (256 - markerY)), so markerY must not be 256. For variant 0, step =
      // 6291456 / 1210 = 5199, the extra term is 5199 * 4 * (800 - 121) >> 8 = 55158, and
      // lowShotRange = (139264 + 55158) / 20 = 9721.
      Unit.lowShotRange = (139264 + ((step = 6291456 / (10 * (256 - markerY))) * (markerX - 6) * (800 - ((step * 6) >> 8)) >> 8)) / (markerX << 1);
      // The shift applies after the subtraction, so with markerX 10, 14 or 8 the second factor is 0
      // (for markerX 10, (100 - 60) >> 8). That leaves 20736.
      Unit.lowShotSpeedSq = 20736 + ((step * step) >> 8) * (markerX * markerX - markerX * 6 >> 8);
      // Variant 0 gives 5199 * 4 >> 8 = 81. With markerX 6 every step term vanishes.
      Unit.lowShotSpeedCut = (step * (markerX - 6)) >> 8;
   }

   // Fills an array with random offsets.
   public static final void loadCrowd() {
      randomOffsets = new int[32];
      int i = 0;

      for(int count = 32; i < count; i += 2) {
         randomOffsets[i] = Engine.randomRange(1, 64);
         randomOffsets[i + 1] = Engine.randomRange(1, 64);
      }
   }

   // Tries to add an entry to the internal draw-queue. Returns true if the sprite is within screen bounds and false otherwise.
   private static final boolean tryAddEntry(int kind, int worldX, int worldY, int worldZ, int anchor, int width, int height) {
      projectPoint(worldX, worldY, worldZ, flipped);
      int left = targetX;
      if ((anchor & 8) != 0) {
         left -= width;
      } else if ((anchor & 1) != 0) {
         left -= width >> 1;
      }

      if (left < 320 && left + width >= 0) {
         int top = targetY;
         if ((anchor & 32) != 0) {
            top -= height;
         } else if ((anchor & 2) != 0) {
            top -= height >> 1;
         }

         if (top < 240 && top + height >= 0) {
            int[] entry;
            (entry = drawQueue[bufferCount])[0] = kind;
            entry[1] = worldX;
            entry[2] = worldY;
            entry[3] = worldZ;
            entry[4] = targetX;
            entry[5] = targetY;
            ++bufferCount;
            return true;
         }

         return false;
      }

      return false;
   }

   // Projects a world point to the screen and stores the result in targetX and targetY.
   public static final void projectPoint(int worldX, int depth, int height, boolean flipped) {
      if (flipped) {
         worldX = -worldX;
      }

      int depthOffset = depth * 208 >> 8;
      int rise = depth * 149 >> 8;
      int scale;
      // The divisor is depthOffset + 37744, so depth must stay above about -46454 or the divisor
      // reaches zero or changes sign. At depth 0 the scale is 133124608 / 37744 = 3527, so worldX
      // 1000 lands 53 pixels right of viewCenterX.
      targetX = viewCenterX + ((scale = 133124608 / (depthOffset - -37744)) * worldX >> 16);
      targetY = viewCenterY - ((scale * rise + (height * 4197)) >> 16);
   }

   // Sets the ready flag and starts the animator, with variant 2 when fast and variant 1 otherwise.
   public static final void beginTransition(boolean fast) {
      gridReady = true;
      if (fast) {
         animator.start(2, 0);
      } else {
         animator.start(1, 0);
      }
   }

   // Moves the camera anchor towards a target, limiting both its speed and the change of speed per step.
   private static final void moveCamera(int targetX, int targetY, int speed, int reach, boolean projected, boolean clamped) {
      if (projected) {
         targetY += ((GameState.targetY * -37744) << 8) / ((GameState.targetY * 208 + 77482682) >> 8);
      }

      if (clamped) {
         if (targetY <= -7936) {
            targetY = -7936;
         } else if (targetY >= 5888) {
            targetY = 5888;
         }
      }

      if (projected) {
         targetX += ((GameState.targetX * (targetY * 208 - -9662464)) / 520018);
      }

      if (clamped) {
         if (targetX < -12928) {
            targetX = -12928;
         } else if (targetX > 12928) {
            targetX = 12928;
         }
      }

      if (4 == fadeCounter) {
         anchorX = targetX;
         anchorY = targetY;
         cameraVelX = 0;
         cameraVelY = 0;
      } else {
         int moveX = targetX - anchorX;
         int moveY = targetY - anchorY;
         int changeX = moveX - cameraVelX;
         int changeY = moveY - cameraVelY;
         int changeLength;
         if ((changeLength = Engine.distance(changeX, changeY)) > reach) {
            int ratio = (reach << 8) / changeLength;
            int limitedX = (changeX * ratio) >> 8;
            int limitedY = (changeY * ratio) >> 8;
            moveX = cameraVelX + limitedX;
            moveY = cameraVelY + limitedY;
         }

         int moveLength;
         if ((moveLength = Engine.distance(moveX, moveY)) > speed) {
            cameraVelX = moveX * speed / moveLength;
            cameraVelY = moveY * speed / moveLength;
         } else {
            cameraVelX = moveX;
            cameraVelY = moveY;
         }

         anchorX += cameraVelX;
         anchorY += cameraVelY;
      }

   }

   // Draws the heads-up display.
   private static final void drawHud() {
      if (GameScreen.gameType == 16 || frameCounter == 4 || frameCounter == 5 || requestedMode == 0) {
         return;
      }

      if (GameScreen.gameType == 4) {
         if (GameScreen.settings[20] == 1) {
            int tableIndex = GameScreen.settings[10];
            int previousIndex = hintIndex;
            if (currentMode != requestedMode) {
               switch(requestedMode) {
               case 6:
                  if (tableIndex == 0) {
                     hintIndex = 13;
                  } else {
                     hintIndex = 15;
                  }
                  break;
               case 9:
                  if (tableIndex == 0) {
                     hintIndex = 10;
                  } else {
                     hintIndex = 12;
                  }
                  break;
               case 10:
                  if (tableIndex == 0) {
                     hintIndex = 12;
                  } else {
                     hintIndex = 14;
                  }
                  break;
               case 14:
                  if (tableIndex == 0) {
                     hintIndex = 14;
                  } else {
                     hintIndex = 16;
                  }
                  break;
               default:
                  break;
               }
            } else if (hintTimer > 69) {
               // While the active player has a cross target, index 6 alternates with the regular
               // rotation.
               if (crossTargets[GameScreen.activePlayer] != null && previousIndex != 6) {
                  hintIndex = 6;
               } else if (hintIndex >= hintTextIds[tableIndex].length - 1) {
                  hintIndex = 0;
               } else {
                  ++hintIndex;
               }
            }

            if (previousIndex != hintIndex) {
               hintTimer = 0;
               int labelIndex = hintTextIds[tableIndex][hintIndex];
               currentText = GameScreen.menuTexts[labelIndex];
            } else if (!paused) {
               ++hintTimer;
            }

            int bannerHeight = GameScreen.textHeight(currentText) + 10;
            GameScreen.graphics.setColor(1127219);
            GameScreen.graphics.fillRect(0, 0, 320, bannerHeight);
            if (hintTimer < 64) {
               GameScreen.drawWrappedText(currentText, '|', 160, bannerHeight >> 1, 3, -1);
            }
         }

      } else {
         if (GameScreen.gameType == 32 || GameScreen.gameType == 64) {
            int barHeight;
            if (GameScreen.gameType == 32) {
               barHeight = 2 + GameScreen.fontHeight + 2 + GameScreen.fontHeight + 2;
            } else {
               barHeight = 17;
            }

            int barBottom = barHeight + 5;
            // An odd height is finished with the half-height strip.
            if ((barHeight & 1) == 1) {
               --barBottom;
               GameScreen.graphics.drawImage(frames[2], -1, barBottom, 20);
            }

            for(int y = 5; y < barBottom; y += 2) {
               GameScreen.graphics.drawImage(frames[1], 0, y, 20);
            }
         } else {
            GameScreen.graphics.setColor(14483473);
            GameScreen.graphics.drawRect(242, 5, 78, 16);
            GameScreen.graphics.drawImage(imgTitle, 320, 5, 24);
         }

         if (GameScreen.gameType != 32) {
            GameScreen.drawText(String.valueOf(counters[0]), hudCoords[10], hudCoords[11], 10);
            GameScreen.drawText("-", hudCoords[8], hudCoords[9], 6);
            GameScreen.drawText(String.valueOf(counters[1]), hudCoords[12], hudCoords[13], 6);
            GameScreen.graphics.drawImage(arrowImageUp, hudCoords[14], hudCoords[15], 6);
            GameScreen.graphics.drawImage(arrowImageDown, hudCoords[16], hudCoords[17], 10);
         } else {
            int lineY = 7 + (GameScreen.fontHeight >> 1);
            GameScreen.drawText((new StringBuffer()).append(GameScreen.menuTexts[14]).append(' ').append(Integer.toString(adjustedValue + 1)).append('/').append(Integer.toString(pageCount)).toString(), hudCoords[43], lineY, 10);
            GameScreen.drawText((new StringBuffer()).append(GameScreen.menuTexts[35]).append(' ').append(Integer.toString(attemptNumber)).toString(), hudCoords[42], lineY + (GameScreen.fontHeight + 2), 10);
         }

         if (labels != null) {
            int half = labels.length >> 1;
            GameScreen.graphics.setColor(13426090);
            GameScreen.graphics.fillRect(5, 5, 136, 4 + half * (GameScreen.fontHeight + 4));
            int y = 9;

            int i;
            for(i = 0; i < half; ++i) {
               GameScreen.drawText(labels[i], 20, y, 20);
               y += GameScreen.fontHeight + 4;
            }

            GameScreen.graphics.setColor(1127219);
            GameScreen.graphics.fillRect(5, y, 136, 4 + half * (GameScreen.fontHeight + 4));
            if (GameScreen.activePlayer == 0) {
               GameScreen.graphics.drawImage(arrowImageUp, 17, y, 10);
            } else {
               GameScreen.graphics.drawImage(arrowImageDown, 17, y, 10);
            }

            GameScreen.graphics.drawRegion(arrowImage, 0, 0, 10, 6, 1, 129, y - 4, 36);
            y += 4;
            GameScreen.graphics.drawRegion(arrowImage, 0, 18, 10, 6, 0, 129, y, 20);

            for(i = 0; i < half; ++i) {
               GameScreen.drawText(labels[half + i], 20, y, 20);
               y += GameScreen.fontHeight + 4;
            }

            if (!paused && --messageTimer == 0) {
               labels = null;
            }

         } else {
            if (GameScreen.gameType != 64 && GameScreen.gameType != 32) {
               GameScreen.graphics.setColor(14483473);
               GameScreen.graphics.drawRect(-1, 5, 78, 16);
               GameScreen.graphics.drawImage(imgTitle, 0, 5, 20);
               if (rangeR < minDelay) {
                  int labelIndex;
                  switch(frameCounter) {
                  case 0:
                     labelIndex = 372;
                     break;
                  case 1:
                     labelIndex = 373;
                     break;
                  case 2:
                     labelIndex = 370;
                     break;
                  default:
                     labelIndex = 371;
                  }

                  GameScreen.drawText(GameScreen.menuTexts[labelIndex], hudCoords[0], hudCoords[1], 3);
                  int totalSeconds;
                  // For example, rangeR 1600 with speedScale 1 gives 100 seconds, shown as
                  // 01:40.
                  int minutes = (totalSeconds = (rangeR * speedScale) / 16) / 60;
                  int seconds = totalSeconds % 60;
                  String minuteText;
                  String secondText;
                  if (minutes < 10) {
                     minuteText = (new StringBuffer()).append('0').append(String.valueOf(minutes)).toString();
                  } else {
                     minuteText = String.valueOf(minutes);
                  }

                  if (seconds < 10) {
                     secondText = (new StringBuffer()).append('0').append(String.valueOf(seconds)).toString();
                  } else {
                     secondText = String.valueOf(seconds);
                  }

                  GameScreen.drawText(":", hudCoords[2], hudCoords[3], 6);
                  GameScreen.drawText(minuteText, hudCoords[4], hudCoords[5], 10);
                  GameScreen.drawText(secondText, hudCoords[6], hudCoords[7], 6);
               } else {
                  GameScreen.drawText(GameScreen.menuTexts[239], 39, hudCoords[1], 3);
               }
            } else {
               int textY;
               if (GameScreen.gameType == 32) {
                  textY = 7 + (GameScreen.fontHeight >> 1);
               } else {
                  if (timerStart >= 0 && (flags & 8) == 0 && !paused) {
                     elapsedTime = GameScreen.bonusIndex - timerStart;
                  }

                  textY = hudCoords[45];
               }

               GameScreen.drawText((new StringBuffer()).append(GameScreen.menuTexts[45]).append(' ').append(formatTime()).toString(), hudCoords[41], textY, 6);
            }
         }
      }
   }

   // Draws and advances the fade animation.
   private static final void updateFade() {
      if (GameState.fadeCounter > 0) {
         int frameIndex;
         if ((frameIndex = (Engine.abs(9 - (GameState.fadeCounter << 1)) >> 1) - 1) < 0) {
            GameScreen.graphics.setColor(0);
            GameScreen.graphics.fillRect(0, 0, 320, 240);
         } else {
            Image strip = frames[frameIndex];

            for(int y = 0; y < 240; y += 2) {
               GameScreen.graphics.drawImage(strip, 0, y, 20);
            }
         }

         if (!paused) {
            --GameState.fadeCounter;
            if (16 == GameScreen.gameType && 4 == GameState.fadeCounter) {
               if (12 == currentStage) {
                  if (!GameScreen.demoMode) {
                     GameScreen.colorMode = 3;
                     GameScreen.saveSettings();
                  }

                  restartFromMenu();
               } else {
                  requestedMode = 1;
                  startStage();
               }
            }
         }
      }

   }

   // Draws sprites given as (x, y, frame) triples, mirrored by the side they are on.
   private static final void drawSprites(int[] sprites) {
      int i = 0;

      for(int count = sprites.length; i < count; i += 3) {
         projectPoint(sprites[i], sprites[i + 1], 0, flipped);
         if (targetX >= -9 && targetX < 329) {
            int transform = flipped ^ sprites[i] > 0?0:2;
            GameScreen.graphics.drawRegion(figureImage, sprites[i + 2] * 18, 0, 18, 33, transform, targetX, targetY, 17);
         }
      }

   }

   // Draws and animates the scenery sprites.
   private static final void drawEntities() {
      // replayActive keeps the scenery animating while paused.
      boolean animate = !paused | replayActive;
      if (offsetsY != null) {
         drawTargets(animate, true);
         drawTargets(animate, false);
      }

      // offsetsX holds 50 records of (state, x, y). State counts down from 6, and 0 means respawn.
      for(int i = 0; 150 != i; i += 3) {
         int state;
         if (0 == (state = offsetsX[i])) {
            // Respawn at a random point; points inside one of the listed areas stay hidden.
            state = 6;
            int x = curveF[0] + Engine.randomRange(1, curveF[2]);
            int y = curveF[1] + Engine.randomRange(1, curveF[3]);

            for(int area = 4; area != curveF.length; area += 4) {
               if (curveF[area] <= x && x <= curveF[area] + curveF[area + 2] && curveF[area + 1] <= y && y <= curveF[area + 1] + curveF[area + 3]) {
                  state = 0;
                  break;
               }
            }

            offsetsX[i] = state;
            offsetsX[i + 1] = x;
            offsetsX[i + 2] = y;
         } else {
            projectPoint(offsetsX[i + 1], offsetsX[i + 2], 0, false);
            if (targetX >= -6 && targetX < 326) {
               if (5 <= state) {
                  GameScreen.graphics.drawRegion(flashImage, 0, 0, 3, 15, 0, targetX, targetY, 3);
               } else if (3 <= state) {
                  GameScreen.graphics.drawRegion(flashImage, 3, 0, 7, 15, 0, targetX, targetY, 3);
               } else {
                  GameScreen.graphics.drawRegion(flashImage, 10, 0, 13, 15, 0, targetX, targetY, 3);
               }
            }

            if (animate) {
               --offsetsX[i];
            }
         }
      }

      int index = offsetsZ.length;
      while (index-- > 0) {
         Image sheet;
         if ((index & 1) == 0) {
            sheet = imageF;
         } else {
            sheet = glowImage;
         }

         // trackPoints2 holds 14 points, so offsetsZ may have at most 14 entries.
         projectPoint(trackPoints2[index << 1], trackPoints2[(index << 1) + 1], 0, false);
         int cost;
         int frame;
         if ((cost = offsetsZ[index]) >= 15) {
            frame = 0;
         } else if (cost >= 10) {
            frame = 1;
         } else if (cost >= 5) {
            frame = 2;
         } else {
            frame = 3;
         }

         if (targetX >= -40 && targetX < 320) {
            GameScreen.graphics.drawRegion(sheet, frame * 40, 0, 40, 36, 0, targetX, targetY, 20);
         }

         if (animate) {
            if (cost == 0) {
               offsetsZ[index] = 20;
               continue;
            }

            offsetsZ[index] = cost - 1;
         }
      }

   }

   // Draws the two rows of static sprites and the blinking ones.
   private static final void drawTargets(boolean animate, boolean mirrored) {
      int i;
      for(i = 0; i < curveE.length; i += 2) {
         projectPoint(curveE[i], curveE[i + 1], 0, mirrored);
         if (targetX >= -8 && targetX < 328) {
            GameScreen.graphics.drawRegion(rareSceneryImage, 43, 0, 17, 29, 0, targetX, targetY, 33);
         }
      }

      for(i = 0; i < curveD.length; i += 2) {
         projectPoint(curveD[i], curveD[i + 1], 0, mirrored);
         if (targetX >= -15 && targetX < 335) {
            GameScreen.graphics.drawRegion(rareSceneryImage, 13, 0, 30, 29, 0, targetX, targetY, 33);
         }
      }

      // offsetsY indexes points of curveD, so it may have at most 8 entries. This method runs
      // once mirrored and once unmirrored per frame, so each timer can drop twice per frame.
      int index = offsetsY.length;
      while (index-- > 0) {
         projectPoint(curveD[index << 1], curveD[(index << 1) + 1], 0, mirrored);
         if (offsetsY[index] >= 16) {
            if (targetX >= -3 && targetX < 323) {
               GameScreen.graphics.drawRegion(rareSceneryImage, 0, 0, 6, 29, 0, targetX, targetY, 33);
            }
         } else {
            if (targetX >= -3 && targetX < 323) {
               GameScreen.graphics.drawRegion(rareSceneryImage, 6, 0, 7, 29, 0, targetX, targetY, 33);
            }

            if (offsetsY[index] == 0) {
               offsetsY[index] = 30;
            }
         }

         if (animate && Engine.randomRange(1, 2) == 0) {
            --offsetsY[index];
         }
      }

   }

    public static final void renderFrame() {
        if (replayActive) {
            // Replay of a recorded frame from the history ring buffer
            GameScreen.graphics.setClip(0, 0, 320, 240);
            int[] frame = frameHistory[historyRead];
            int savedCameraX = viewCenterX;
            int savedCameraY = viewCenterY;
            boolean savedFocusLocked = focusLocked;
            boolean savedAutoTarget = showOverlay;
            Unit savedFocus = RaceCamera.focus;
            int savedBallX = RaceCamera.cameraX;
            int savedBallY = RaceCamera.cameraY;
            int savedBallZ = RaceCamera.cameraZ;
            int savedOffset = RaceCamera.animation.currentOffset;
            viewCenterX = frame[0];
            viewCenterY = frame[1];
            TileMapRenderer.render();
            if (offsidePlayer != null) {
                int lineX;
                projectPoint(lineX = offsideLineX[offsidePlayer.side + 2], 8704, 0, flipped);
                int startX = targetX;
                int startY = targetY;
                projectPoint(lineX, -8704, 0, flipped);
                GameScreen.graphics.setColor(16776960);
                GameScreen.graphics.drawLine(startX, startY, targetX, targetY);
            }

            focusLocked = false;
            showOverlay = false;
            int focusIndex = frame[2];
            if (-1 == focusIndex) {
                RaceCamera.focus = null;
            } else {
                RaceCamera.focus = units[focusIndex];
            }

            RaceCamera.cameraX = frame[3];
            RaceCamera.cameraY = frame[4];
            RaceCamera.cameraZ = frame[5];
            RaceCamera.animation.currentOffset = frame[6];
            int length = frame.length;
            int pos = 7;
            while (pos != length) {
                int type = frame[pos++];
                int x = frame[pos++];
                int y = frame[pos++];
                int kind;
                switch (kind = type & 0x3f) {
                    case 0:
                    case 1:
                        pos++;
                        continue;
                    case 2:
                    case 4:
                        continue;
                    case 3:
                        RaceCamera.drawShadow();
                        continue;
                    default: {
                        int unitIndex = kind & 0x1f;
                        int packed = frame[pos++];
                        Unit unit;
                        int savedFrame = (unit = units[unitIndex]).unitSprite.currentOffset;
                        int savedTransform = unit.unitSprite.flags;
                        unit.unitSprite.currentOffset = packed >> 3;
                        unit.unitSprite.flags = packed & 7;
                        unit.startAnimation(x, y);
                        unit.unitSprite.currentOffset = savedFrame;
                        unit.unitSprite.flags = savedTransform;
                        continue;
                    }
                }
            }

            pos = 7;
            while (pos != length) {
                int type = frame[pos++];
                int x = frame[pos++];
                int y = frame[pos++];
                int kind = type & 0x3f;
                int transform = 0 == (type & 0x40) ? 2 : 0;
                switch (kind) {
                    case 0:
                    case 1: {
                        int savedFrame = animator.currentOffset;
                        animator.currentOffset = frame[pos++];
                        animator.flags = transform;
                        animator.draw(x, y, 1 - kind, true);
                        animator.currentOffset = savedFrame;
                        continue;
                    }
                    case 2:
                        GameScreen.graphics.drawImage(barImage, x, y, 36);
                        continue;
                    case 3:
                        RaceCamera.renderFrame(x, y);
                        continue;
                    case 4:
                        GameScreen.graphics.drawImage(imageC, x, y, 33);
                        continue;
                    default: {
                        int unitIndex = kind & 0x1f;
                        int packed = frame[pos++];
                        Unit unit;
                        int savedFrame = (unit = units[unitIndex]).unitSprite.currentOffset;
                        int savedTransform = unit.unitSprite.flags;
                        unit.unitSprite.currentOffset = packed >> 3;
                        unit.unitSprite.flags = packed & 7;
                        unit.draw(x, y);
                        unit.unitSprite.currentOffset = savedFrame;
                        unit.unitSprite.flags = savedTransform;
                        continue;
                    }
                }
            }

            drawParticles();
            viewCenterX = savedCameraX;
            viewCenterY = savedCameraY;
            focusLocked = savedFocusLocked;
            showOverlay = savedAutoTarget;
            RaceCamera.focus = savedFocus;
            RaceCamera.cameraX = savedBallX;
            RaceCamera.cameraY = savedBallY;
            RaceCamera.cameraZ = savedBallZ;
            RaceCamera.animation.currentOffset = savedOffset;
            GameScreen.graphics.setClip(0, 0, 320, 240);
            GameScreen.rightSoftKeyLabel = 3;
            GameScreen.leftSoftKeyLabel = replayPaused ? 331 : 309;
            GameScreen.drawMessages();
            GameScreen.graphics.setColor(4473924);
            GameScreen.graphics.drawRect(59, 224, 201, laneCount + 1);

            for (int lineY = 225; lineY < 225 + laneCount; lineY += 2) {
                GameScreen.graphics.drawRegion(frames[1], 0, 0, 200, 2, 0, 60, lineY, 20);
            }

            // Width of the replay progress bar
            int barWidth;
            if (historyCount > 1) {
                int position = historyCount - 1 - (historyWrite - 1 - historyRead + historyCount) % historyCount;
                barWidth = position * 200 / (historyCount - 1);
            } else {
                barWidth = 200;
            }

            int barY = 225;

            for (int i = 0; i < laneCount; i++) {
                GameScreen.graphics.setColor(GameScreen.paletteColors[i]);
                GameScreen.graphics.fillRect(60, barY++, barWidth, 1);
            }

            int textY;
            if (0 != (flags & 0xc) && statusText != null) {
                textY = 26;
                drawHud();
                GameScreen.drawText(statusText, 8, 220, 36);
            } else {
                textY = 8;
            }

            if (0 == (GameScreen.bonusIndex & 8)) {
                GameScreen.drawText(GameScreen.menuTexts[330], 8, textY, 20);
            }

            GameScreen.graphics.setColor(0);
            GameScreen.graphics.fillRect(287, textY, 25, 7);
            boolean rewindKey = 0 != (GameScreen.keyState[0] & 0x804);
            boolean forwardKey = 0 != (GameScreen.keyState[0] & 0x2008);
            // Pause lights when replayPaused holds and no key is down, play when it does not; a held
            // key lights only its own icon.
            boolean pauseIcon = !rewindKey && !forwardKey && replayPaused;
            boolean playIcon = !rewindKey && !forwardKey && !replayPaused;
            GameScreen.graphics.setColor(rewindKey ? 16777215 : 7829367);
            GameScreen.graphics.fillRect(288, textY + 3, 1, 1);
            GameScreen.graphics.fillRect(289, textY + 2, 1, 3);
            GameScreen.graphics.fillRect(290, textY + 1, 1, 5);
            GameScreen.graphics.setColor(pauseIcon ? 16777215 : 7829367);
            GameScreen.graphics.fillRect(294, textY + 1, 1, 5);
            GameScreen.graphics.fillRect(296, textY + 1, 1, 5);
            GameScreen.graphics.setColor(playIcon ? 16777215 : 7829367);
            GameScreen.graphics.fillRect(300, textY + 1, 1, 5);
            GameScreen.graphics.fillRect(301, textY + 2, 1, 3);
            GameScreen.graphics.fillRect(302, textY + 3, 1, 1);
            GameScreen.graphics.setColor(forwardKey ? 16777215 : 7829367);
            GameScreen.graphics.fillRect(306, textY + 1, 1, 5);
            GameScreen.graphics.fillRect(308, textY + 1, 1, 5);
            GameScreen.graphics.fillRect(309, textY + 2, 1, 3);
            GameScreen.graphics.fillRect(310, textY + 3, 1, 1);
            if (!pauseIcon) {
                if (!playIcon && !forwardKey) {
                    int oldest = 159 == historyCount ? historyWrite : 0;
                    if (historyRead != oldest) {
                        historyRead = (historyRead + 160 - 1) % 160;
                    }
                } else {
                    int next;
                    // While forward is held the read slot moves only on odd GameScreen.bonusIndex, one
                    // step every two frames; plain play moves every frame.
                    if (forwardKey && 0 == (GameScreen.bonusIndex & 1)) {
                        next = historyRead;
                    } else {
                        next = (historyRead + 1) % 160;
                    }

                    // Reaching historyWrite means the newest record is shown. With autoReplay set
                    // the replay waits 32 frames and then exits; otherwise it pauses via replayPaused.
                    if (next != historyWrite) {
                        historyRead = next;
                    } else if (autoReplay) {
                        if (32 == ++replayEndTimer) {
                            if (paused) {
                                replayActive = false;
                            } else {
                                autoReplay = false;
                                GameState.fadeCounter = 8;
                            }
                        }
                    } else {
                        replayPaused = true;
                    }
                }
            }

            if (0 != (GameScreen.keyState[4] & 0x40)) {
                if (paused) {
                    replayActive = false;
                } else if (0 >= GameState.fadeCounter) {
                    autoReplay = false;
                    GameState.fadeCounter = 8;
                }
            } else if (0 == (GameScreen.keyState[4] & 0x1030)) {
                replayPaused |= rewindKey | forwardKey;
            } else {
                replayPaused = !replayPaused;
                if ((historyRead + 1) % 160 == historyWrite) {
                    historyRead = 159 == historyCount ? historyWrite : 0;
                }

                autoReplay = false;
            }

            if (!paused) {
                updateFade();
                // The replay ends on the frame where fadeCounter equals 4 after an exit set it to 8;
                // while paused no fade runs and exit goes straight through replayActive.
                if (!autoReplay && 4 == GameState.fadeCounter) {
                    replayActive = false;
                }
            }
            return;
        }

        GameScreen.graphics.setClip(0, 0, 320, 240);
        if (!paused) {
            if (followedUnit != null && !followedUnit.dead) {
                moveCamera(followedUnit.posX, followedUnit.posY2, followSpeed, 8388607, false, false);
            } else if (anchorPos != null) {
                moveCamera(anchorPos[0], anchorPos[1], cameraSpeed, 8388607, false, false);
            } else if (currentMode != 1 && currentMode != 9 && activePiece != null && !activePiece.dead
                    && ((activePiece.flags & 1) == 0 && (activePiece.ballReach & 2) != 0
                    && (activePiece.currentState != 38 || (0x3f8270L & 1L << activePiece.currentAction) == 0L)
                    || (activePiece.flags & 1) != 0 && RaceCamera.focus != null)) {
                int cos = Engine.cos(activePiece.headingAngle);
                int sin = Engine.sin(activePiece.headingAngle);
                int forwardSpeed = activePiece.velX * cos + activePiece.velY * sin;
                int speed = Engine.distance(activePiece.velX, activePiece.velY);
                int dx = activePiece.posX - lastTargetX;
                int dy = activePiece.posY2 - lastTargetY;
                projectPoint(activePiece.posX, activePiece.posY2, 0, flipped);
                // Hold the camera when velocity points away from the heading by more than the
                // angle whose cosine is horizonLimit, or in the listed currentAction states.
                // Shifting 1L keeps bit positions up to 63 meaningful.
                if ((activePiece.flags & 1) == 0 && forwardSpeed < speed * horizonLimit
                        || (activePiece.flags & 1) != 0 && activePiece.currentState == 38 && (0x1fd0002000L & 1L << activePiece.currentAction) != 0L) {
                    cameraHold = true;
                }

                if (targetX < 45 || targetX > 275 || targetY < 45 || targetY > 195 || dx * dx + dy * dy > 262144) {
                    cameraHold = false;
                }

                // While cameraHold stays set the camera is not re-aimed.
                if (!cameraHold) {
                    lastTargetX = activePiece.posX;
                    lastTargetY = activePiece.posY2;
                    targetY = 0;
                    if (activePiece.side == 0) {
                        targetX = 32;
                    } else {
                        targetX = -32;
                    }

                    int range;
                    int limit;
                    if ((activePiece.flags & 1) != 0 && RaceCamera.focus != null) {
                        if (activePiece.unitSprite.frameTableIndex >> 1 == 53 || activePiece.unitSprite.frameTableIndex >> 1 == 47
                                || activePiece.unitSprite.frameTableIndex >> 1 == 52) {
                            range = 32;
                            limit = 8388607;
                        } else {
                            range = 160;
                            limit = 58;
                        }
                    } else {
                        range = 160;
                        limit = 58;
                    }

                    lastSide = activePiece.side;
                    moveCamera(activePiece.posX, activePiece.posY2, range, limit, true, true);
                }
            } else if (currentMode != 1 && currentMode != 9) {
                if (lastSide == 0) {
                    targetX = 32;
                } else {
                    targetX = -32;
                }

                targetY = 0;
                boolean follow = (flags & 0xc3) == 0 && (RaceCamera.predictZone(32) & 0xc3) == 0;
                moveCamera(RaceCamera.cameraX, RaceCamera.cameraY, 400, 144, true, follow);
            } else {
                moveCamera(RaceCamera.cameraX, RaceCamera.cameraY, 400, 144, false, true);
            }

            int offsetX;
            if (!flipped) {
                offsetX = anchorX;
            } else {
                offsetX = -anchorX;
            }

            // depth and height are anchorY scaled by 208/256 and 149/256, and scale shrinks as depth
            // grows. With anchorY 0, scale is 133124608/37744 = 3527, and offsetX 0 gives viewCenterX
            // 160, viewCenterY 120, the screen centre. A depth of -37744 would divide by zero.
            int depth = anchorY * 208 >> 8;
            int height = anchorY * 149 >> 8;
            int scale = 133124608 / (depth - -37744);
            viewCenterX = 160 - (scale * offsetX >> 16);
            viewCenterY = 120 + (scale * height >> 16);
            TileMapRenderer.clampScroll();
        }

        TileMapRenderer.render();
        if (currentMode == 0) {
            if (stadiumLayout == 0) {
                drawSprites(curveA);
            } else {
                drawSprites(trackPoints);
            }

            drawEntities();
        } else if (currentMode == 16 && (displayFlags & 3) == GameScreen.activePlayer) {
            drawEntities();
        }

        bufferCount = 0;
        int spriteEntries = 0;
        if (currentMode == 0) {
            tryAddEntry(4, 0, 14000, 0, 33, 130, 71);
            tryAddEntry(4, 16900, 14000, 0, 33, 130, 71);
        }

        // Queue the visible static scenery entries
        int spawnIndex = spawnTable.length;
        while (spawnIndex-- > 0) {
            short[] entry;
            projectPoint((entry = spawnTable[spawnIndex])[1], entry[2], entry[3], false);
            short anchor = entry[4];
            int left = targetX + entry[5];
            if ((anchor & 8) != 0) {
                left -= entry[7];
            } else if ((anchor & 1) != 0) {
                left -= entry[7] >> 1;
            }

            boolean added;
            if (left < 320 && left + entry[7] >= 0) {
                int top = targetY + entry[6];
                if ((anchor & 0x20) != 0) {
                    top -= entry[8];
                } else if ((anchor & 2) != 0) {
                    top -= entry[8] >> 1;
                }

                if (top < 240 && top + entry[8] >= 0) {
                    int[] slot;
                    (slot = drawQueue[bufferCount])[0] = entry[0];
                    slot[1] = entry[1];
                    slot[2] = entry[2];
                    slot[3] = entry[3];
                    slot[4] = targetX;
                    slot[5] = targetY;
                    bufferCount++;
                    added = true;
                } else {
                    added = false;
                }
            } else {
                added = false;
            }

            if (added) {
                switch (drawQueue[bufferCount - 1][0]) {
                    case 0:
                    case 1:
                        spriteEntries++;
                        continue;
                    default:
                        continue;
                }
            }
        }

        int focusIndex = -1;
        int firstUnitEntry = bufferCount;
        int unitIndex = units.length;
        while (unitIndex-- > 0) {
            Unit unit;
            if (!(unit = units[unitIndex]).dead && unit.onPitch) {
                if (RaceCamera.focus == unit) {
                    focusIndex = unitIndex;
                }

                if (tryAddEntry(0x20 | unitIndex, unit.posX, unit.posY2, 0, unit.unitSprite.drawAnchor, 36, 36)) {
                    unit.updateAnimState();
                    unit.startAnimation(drawQueue[bufferCount - 1][4], drawQueue[bufferCount - 1][5]);
                    continue;
                }

                unit.stepMovement();
                // Off-screen unit: draw an edge arrow pointing at it
                boolean isCursor;
                boolean targetOffside;
                if (focusLocked && unit == cursorEntity) {
                    isCursor = true;
                    targetOffside = false;
                } else {
                    if (!showOverlay || unit != passTargets[GameScreen.activePlayer]) {
                        continue;
                    }

                    isCursor = false;
                    targetOffside = (unit.offsideFlags & 1) != 0;
                }

                int transform;
                int arrowX;
                int arrowY;
                int arrowAnchor;
                if (targetY < 0) {
                    transform = 1;
                    arrowX = Engine.min(315, Engine.max(5, targetX));
                    arrowY = 0;
                    arrowAnchor = 17;
                } else if (targetY > 240) {
                    transform = 0;
                    arrowX = Engine.min(315, Engine.max(5, targetX));
                    arrowY = 240;
                    arrowAnchor = 33;
                } else if (targetX < 0) {
                    transform = 5;
                    arrowX = 0;
                    arrowY = -20 + Engine.min(235, Engine.max(5, targetY));
                    arrowAnchor = 6;
                } else {
                    if (targetX <= 320) {
                        continue;
                    }

                    transform = 6;
                    arrowX = 315;
                    arrowY = -20 + Engine.min(235, Engine.max(5, targetY));
                    arrowAnchor = 6;
                }

                // arrowImage holds 6-pixel rows: 0 for the cursor entity, 6 for the target, 12
                // when the target's offsideFlags bit 0 is set.
                int frameY;
                if (isCursor) {
                    frameY = 0;
                } else if (!targetOffside) {
                    frameY = 6;
                } else {
                    frameY = 12;
                }

                GameScreen.graphics.drawRegion(arrowImage, 0, frameY, 10, 6, transform, arrowX, arrowY, arrowAnchor);
            }
        }

        int unitEntries = bufferCount - firstUnitEntry;
        if (RaceCamera.focus == null && RaceCamera.isBallVisible()) {
            tryAddEntry(3, RaceCamera.cameraX, RaceCamera.cameraY, RaceCamera.cameraZ, 3, 0, 0);
            RaceCamera.drawShadow();
        }

        int writePos = 7;
        int[] record = new int[7 + bufferCount * 3 + unitEntries + spriteEntries];
        boolean recording = !paused && recordingReplay;
        if (recording) {
            // recordFramesLeft counts recorded frames down and stops recording by clearing
            // recordingReplay at zero; a recordFramesLeft already at 0 records with no limit.
            if (0 != recordFramesLeft) {
                recordFramesLeft--;
                if (0 == recordFramesLeft) {
                    recordingReplay = false;
                }
            }

            record[0] = viewCenterX;
            record[1] = viewCenterY;
            record[2] = focusIndex;
        }

        if (bufferCount > 0) {
            int lastSprite = -1;
            int lastTrack = -1;
            int end;
            int i = end = bufferCount;
            while (i-- > 0) {
                int type;
                if ((type = drawQueue[i][0]) == 1) {
                    lastSprite = i;
                    continue;
                }

                if (type == 3) {
                    lastTrack = i;
                }
            }

            // Move these entries to the end of the queue so they are drawn last
            if (lastSprite != -1) {
                if (lastTrack != -1 && drawQueue[lastTrack][3] >= drawQueue[lastSprite][3]) {
                    int[] swap = drawQueue[--end];
                    drawQueue[end] = drawQueue[lastTrack];
                    drawQueue[lastTrack] = swap;
                }

                int[] swap = drawQueue[--end];
                drawQueue[end] = drawQueue[lastSprite];
                drawQueue[lastSprite] = swap;
            }

            // Sort the rest by depth, farthest first
            while (end-- > 1) {
                int j = end;
                while (j-- > 0) {
                    if (drawQueue[j][2] < drawQueue[end][2]) {
                        int[] swap = drawQueue[j];
                        drawQueue[j] = drawQueue[end];
                        drawQueue[end] = swap;
                    }
                }
            }

            for (int entry = 0; entry < bufferCount; entry++) {
                if (recording) {
                    record[writePos++] = drawQueue[entry][0] | (drawQueue[entry][1] <= 0 ? 64 : 0);
                    record[writePos++] = drawQueue[entry][4];
                    record[writePos++] = drawQueue[entry][5];
                }

                int type;
                switch (type = drawQueue[entry][0]) {
                    case 0:
                    case 1:
                        if (drawQueue[entry][1] <= 0) {
                            animator.flags = 0;
                        } else {
                            animator.flags = 2;
                        }

                        animator.draw(drawQueue[entry][4], drawQueue[entry][5], 1 - type, true);
                        if (recording) {
                            record[writePos++] = animator.currentOffset;
                        }
                        break;
                    case 2:
                        GameScreen.graphics.drawImage(barImage, drawQueue[entry][4], drawQueue[entry][5], 36);
                        break;
                    case 3:
                        RaceCamera.renderFrame(drawQueue[entry][4], drawQueue[entry][5]);
                        break;
                    case 4:
                        GameScreen.graphics.drawImage(imageC, drawQueue[entry][4], drawQueue[entry][5], 33);
                        break;
                    default: {
                        int index = drawQueue[entry][0] & 0x1f;
                        Unit unit = units[index];
                        if (recording) {
                            record[writePos++] = unit.unitSprite.currentOffset << 3 | unit.unitSprite.flags;
                        }

                        unit.draw(drawQueue[entry][4], drawQueue[entry][5]);
                        break;
                    }
                }
            }
        }

        if (gridReady && !paused) {
            if (animator.isFinished()) {
                animator.start(0, 0);
                gridReady = false;
            } else {
                animator.advance();
            }
        }

        if (recording) {
            frameHistory[historyWrite] = record;
            historyCount = Engine.max(historyWrite = (historyWrite + 1) % 160, historyCount);
            record[3] = RaceCamera.cameraX;
            record[4] = RaceCamera.cameraY;
            record[5] = RaceCamera.cameraZ;
            record[6] = RaceCamera.animation.currentOffset;
        }

        if (currentMode == 0) {
            if (stadiumLayout == 0) {
                drawSprites(curveB);
            }

            drawSprites(curveC);
            projectPoint(80, 6200, 350, flipped);
            GameScreen.graphics.drawRegion(RaceCamera.ballSheet, 0, 0, 4, 4, 0, targetX, targetY, 20);
        }

        if (imageA != null && offender != null) {
            projectPoint(RaceCamera.cameraX, RaceCamera.cameraY + 128, 0, flipped);
            Image sprite;
            int step;
            // imageA plays frames 0, 1, 2, 3 from steps 0, 18, 21, 24. With imageB present, imageA
            // runs on to messageTimer 40, where imageB starts at step 16 and holds on frame 3 from
            // messageTimer 48; without it imageA holds at step 24.
            if (imageB != null && messageTimer >= 40) {
                sprite = imageB;
                step = messageTimer - 42 + 18;
            } else {
                sprite = imageA;
                step = messageTimer;
            }

            int frameIndex;
            if (step < 18) {
                frameIndex = 0;
            } else if (step >= 21) {
                if (step < 24) {
                    frameIndex = 2;
                } else if (step < 34) {
                    frameIndex = 3;
                } else if (step < 37) {
                    frameIndex = 2;
                } else {
                    frameIndex = 1;
                }
            } else {
                frameIndex = 1;
            }

            if (!paused && (frameIndex < 3 || imageB != null && sprite != imageB)) {
                messageTimer++;
            }

            int mirror;
            if (restartX > 0 ^ flipped) {
                mirror = 0;
            } else {
                mirror = 2;
            }

            GameScreen.graphics.drawRegion(sprite, frameIndex * 15, 0, 15, 37, mirror, targetX, targetY, 36);
        }

        if ((displayFlags & 8) == 0 && GameScreen.settings[12] != 2) {
            int bottom;
            if ((displayFlags & 4) == 0) {
                bottom = viewCenterY - 200;
            } else {
                bottom = fadeStep;
                if (!paused) {
                    fadeStep += 3;
                }
            }

            if (bottom > 240) {
                bottom = 240;
            }

            boolean animate = !paused | replayActive;
            for (int i = 0; i < 32; i += 2) {
                if (animate) {
                    randomOffsets[i] += Engine.randomRange(1, 3) - 1;
                    randomOffsets[i + 1] += Engine.randomRange(1, 3);
                }

                int startX = randomOffsets[i] + viewCenterX & 0x3f;
                int startY = randomOffsets[i + 1] + viewCenterY & 0x3f;
                int stepY;
                int stepX = (stepY = i + 64) + i;
                GameScreen.graphics.setColor(boardCells[(i >> 1) % paletteSize]);
                for (int py = startY; py < bottom; py += stepY) {
                    for (int px = startX; px < 320; px += stepX) {
                        int size = 1 + (px + py & 1);
                        GameScreen.graphics.fillRect(px - 1, py - 1, size, size);
                    }
                }
            }
        } else {
            fadeStep = 0;
        }

        drawParticles();
        GameScreen.graphics.setClip(0, 0, 320, 240);
        if ((displayFlags & 8) != 0) {
            drawHud();
            GameScreen.graphics.setColor(1127219);
            GameScreen.graphics.fillRect(hudCoords[21], hudCoords[22], 104, 14);
            if (focusLocked && cursorEntity != null) {
                GameScreen.drawText(cursorEntity.label, hudCoords[23], hudCoords[24], 6);
                if ((cursorEntity.cardFlags & 8) != 0) {
                    GameScreen.graphics.setColor(16768256);
                    GameScreen.graphics.fillRect(hudCoords[25], hudCoords[26], 6, GameScreen.fontHeight);
                    GameScreen.graphics.setColor(0);
                    GameScreen.graphics.drawRect(hudCoords[25], hudCoords[26], 6, GameScreen.fontHeight - 1);
                }
            }

            if (focusLocked && cursorEntity != null && Unit.sharedTable[3] > 0) {
                int barX = hudCoords[18];
                int barY = hudCoords[19];
                GameScreen.graphics.drawImage(boostBarFrame, barX, barY, 20);
                // Unit.sharedTable[3] is used as a fraction of 256: 128 fills half of hudCoords[20].
                GameScreen.graphics.drawRegion(boostBarFill, 0, 0, hudCoords[20] * Unit.sharedTable[3] >> 8, 3, 0, barX + 1, barY + 1, 20);
            }

            if (frameCounter == 4 && gearImage != null) {
                GameScreen.graphics.drawRegion(imgEffectB, 0, 0, 88, 15, 1, hudCoords[27], hudCoords[29], 40);
                GameScreen.graphics.drawRegion(imgEffectB, 0, 0, 88, 15, 0, hudCoords[27], hudCoords[30], 40);
                int arrowX = hudCoords[28] + 8;
                GameScreen.graphics.drawImage(arrowImageUp, arrowX, hudCoords[32], 3);
                GameScreen.graphics.drawImage(arrowImageDown, arrowX, hudCoords[31], 3);
                int slotX = hudCoords[28] + 18;
                for (int slot = 0; slot < 5; slot++) {
                    int upperState = counters[2] >> 8 + (slot << 1) & 3;
                    int lowerState = counters[3] >> 8 + (slot << 1) & 3;
                    int iconX = slotX + 6;
                    if (upperState == 1) {
                        GameScreen.graphics.drawRegion(gearImage, 0, 0, 8, 8, 0, iconX, hudCoords[32], 3);
                    } else if (upperState == 2) {
                        GameScreen.graphics.drawRegion(gearImage, 8, 0, 8, 8, 0, iconX, hudCoords[32], 3);
                    }

                    if (lowerState == 1) {
                        GameScreen.graphics.drawRegion(gearImage, 0, 0, 8, 8, 0, iconX, hudCoords[31], 3);
                    } else if (lowerState == 2) {
                        GameScreen.graphics.drawRegion(gearImage, 8, 0, 8, 8, 0, iconX, hudCoords[31], 3);
                    }

                    slotX += 14;
                }
            } else if (frameCounter == 5 && gearImage != null) {
                GameScreen.graphics.drawRegion(imgEffectC, 0, 0, 32, 15, 1, hudCoords[33], hudCoords[35], 40);
                GameScreen.graphics.drawRegion(imgEffectC, 0, 0, 32, 15, 0, hudCoords[33], hudCoords[36], 40);
                int arrowX = hudCoords[34] + 8;
                GameScreen.graphics.drawImage(arrowImageUp, arrowX, hudCoords[38], 3);
                GameScreen.graphics.drawImage(arrowImageDown, arrowX, hudCoords[37], 3);
                int iconX = hudCoords[34] + 18 + 6;
                int upperState = counters[2] >> 18 & 3;
                int lowerState = counters[3] >> 18 & 3;
                if (upperState == 1) {
                    GameScreen.graphics.drawRegion(gearImage, 0, 0, 8, 8, 0, iconX, hudCoords[38], 3);
                } else if (upperState == 2) {
                    GameScreen.graphics.drawRegion(gearImage, 8, 0, 8, 8, 0, iconX, hudCoords[38], 3);
                }

                if (lowerState == 1) {
                    GameScreen.graphics.drawRegion(gearImage, 0, 0, 8, 8, 0, iconX, hudCoords[37], 3);
                } else if (lowerState == 2) {
                    GameScreen.graphics.drawRegion(gearImage, 8, 0, 8, 8, 0, iconX, hudCoords[37], 3);
                }
            } else if (GameScreen.settings[8] == 1) {
                GameScreen.graphics.drawRegion(backImage, 0, 0, 36, 26, 2, hudCoords[39] + 1, hudCoords[40] + 1, 40);
                GameScreen.graphics.drawRegion(backImage, 0, 0, 36, 26, 0, hudCoords[39], hudCoords[40] + 1, 36);
                GameScreen.graphics.drawRegion(backImage, 0, 0, 36, 25, 3, hudCoords[39] + 1, hudCoords[40] + 1, 24);
                GameScreen.graphics.drawRegion(backImage, 0, 0, 36, 25, 1, hudCoords[39], hudCoords[40] + 1, 20);
                if (!paused && 0 != (GameScreen.bonusIndex & 0x10)) {
                    drawUnits(0);
                    drawUnits(1);
                } else {
                    drawUnits(1);
                    drawUnits(0);
                }

                computeScreenPos(RaceCamera.cameraX, RaceCamera.cameraY);
                drawRadarBall(radarX, radarY);
            }
        }

        GameScreen.updateBanner(120, true);
        if (0 != bannerTimer) {
            if (bannerTimer <= 64) {
                int bandHeight;
                // bannerTimer counts down from 64: the band opens over 64..60, stays 17 high, and
                // closes over 4..0. Example: bannerTimer 62 gives (64-62)*17/4 = 8.
                if (bannerTimer >= 60) {
                    bandHeight = (64 - bannerTimer) * 17 / 4;
                } else if (4 < bannerTimer) {
                    bandHeight = 17;
                } else {
                    bandHeight = bannerTimer * 17 / 4;
                }

                int bandTop;
                int bandBottom = (bandTop = 180 - (bandHeight >> 1)) + bandHeight;
                for (int lineY = bandTop; lineY < bandBottom; lineY++) {
                    GameScreen.graphics.drawImage(GameScreen.bufferImage, lineY & 1, lineY, 20);
                }

                if (4 < bannerTimer && bannerTimer < 60) {
                    int textX = 0;
                    int textWidth = GameScreen.getTextWidth(statusText) + 2;
                    int lineWidth;
                    // Lines and label slide in over 60..56 and out over 8..4; bannerTimer 58 gives
                    // lineWidth (60-58)*320/4 = 160.
                    if (bannerTimer > 56) {
                        lineWidth = (60 - bannerTimer) * 320 / 4;
                        if (GameScreen.gameType != 128) {
                            textX = (60 - bannerTimer) * textWidth / 4;
                        }
                    } else if (bannerTimer > 8) {
                        lineWidth = 320;
                        if (GameScreen.gameType != 128) {
                            textX = textWidth;
                        }
                    } else {
                        lineWidth = (bannerTimer - 4) * 320 / 4;
                        if (GameScreen.gameType != 128) {
                            textX = (bannerTimer - 4) * textWidth / 4;
                        }
                    }

                    GameScreen.graphics.setColor(13421772);
                    GameScreen.graphics.fillRect(320 - lineWidth, bandTop - 1, lineWidth, 1);
                    GameScreen.graphics.fillRect(0, bandBottom, lineWidth, 1);
                    if (GameScreen.gameType != 128) {
                        if ((flags & 4) != 0) {
                            textX = 320 - textX;
                        } else {
                            textX -= textWidth;
                        }

                        for (int lineY = bandBottom + 6; lineY < bandBottom + 6 + 13; lineY++) {
                            int shift = lineY & 1;
                            GameScreen.graphics.drawRegion(GameScreen.bufferImage, 0, 0, textWidth - shift, 1, 0, textX + shift, lineY, 20);
                        }
                    }

                    if (lineWidth == 320) {
                        GameScreen.graphics.drawImage(GameScreen.cornerImages[0], 20, 180, 6);
                        GameScreen.graphics.drawImage(GameScreen.cornerImages[1], 300, 180, 10);
                        if (GameScreen.gameType == 128) {
                            int leftScore = counters[2] & 0xff;
                            int rightScore = counters[3] & 0xff;
                            if (frameCounter == 5) {
                                leftScore += counters[4];
                                rightScore += counters[5];
                            }

                            GameScreen.setFontAndCharMap(GameScreen.titleFont, GameScreen.titleCharMap);
                            GameScreen.drawText(String.valueOf(leftScore), 130, 180, 10);
                            GameScreen.drawText(String.valueOf(rightScore), 190, 180, 6);
                            GameScreen.setFontAndCharMap(GameScreen.textFont, GameScreen.textCharMap);
                            GameScreen.drawText("-", 160, 180, 3);
                        } else {
                            GameScreen.setFontAndCharMap(GameScreen.titleFont, GameScreen.titleCharMap);
                            // A side flagged in flags (8 left, 4 right) blinks its score on
                            // GameScreen.bonusIndex bit 4 unless paused.
                            if (paused || 0 == (flags & 8) || 0 == (GameScreen.bonusIndex & 4)) {
                                GameScreen.drawText(String.valueOf(counters[0]), 130, 180, 10);
                            }

                            if (paused || 0 == (flags & 4) || 0 == (GameScreen.bonusIndex & 4)) {
                                GameScreen.drawText(String.valueOf(counters[1]), 190, 180, 6);
                            }

                            GameScreen.setFontAndCharMap(GameScreen.textFont, GameScreen.textCharMap);
                            GameScreen.drawText("-", 160, 180, 3);
                            GameScreen.drawText(statusText, textX + 1, bandBottom + 6 + 2, 20);
                        }
                    }
                }
            }

            if (!paused) {
                bannerTimer--;
            }
        }

        updateFade();
        if (!paused && !replayActive) {
            if ((displayFlags & 8) == 0) {
                GameScreen.leftSoftKeyLabel = 347;
                GameScreen.rightSoftKeyLabel = -1;
                GameScreen.drawMessages();
            }

            if (0 == (GameScreen.bonusIndex & 8)) {
                GameScreen.graphics.setColor(1127219);
                GameScreen.graphics.fillRect(315, 238, 1, 1);
                GameScreen.graphics.fillRect(314, 237, 3, 1);
                GameScreen.graphics.fillRect(313, 236, 5, 1);
                GameScreen.graphics.fillRect(312, 235, 7, 1);
            }
        }

        if (paused) {
            for (int lineY = 0; lineY < 240; lineY += 2) {
                GameScreen.graphics.drawImage(frames[1], 0, lineY, 20);
            }
            return;
        }

        if ((GameScreen.keyState[4] & 0x40) != 0) {
            paused = true;
        }
    }

    public static final String formatTime() {
        int centiseconds = elapsedTime * 100 / 16;
        int seconds = (centiseconds / 100) % 60;
        int minutes = centiseconds / 6000;
        centiseconds %= 100;
        StringBuffer result = new StringBuffer();
        String centisecondsStr =  centiseconds < 10 ? '0' + Integer.toString(centiseconds) : Integer.toString(centiseconds);
        String secondsStr = seconds < 10 ? '0' + Integer.toString(seconds) : Integer.toString(seconds);
        String minutesStr = minutes < 10 ? '0' + Integer.toString(minutes) : Integer.toString(minutes);
        result.append(minutesStr).append("'").append(secondsStr).append("''").append(centisecondsStr);
        return result.toString();
    }

    public static final String formatClock(int ticks) {
        elapsedTime = ticks;
        return formatTime();
    }

    public static final byte[] readBytes(int offset, int count) {
        return GameScreen.readBytes(offset, count);
    }

    public static final short[] readShorts(int offset, int count) {
        short[] result;
        // GameScreen.readBufferA must fill assetData before it is read below. count is in bytes, and an
        // odd count drops the last byte.
        GameScreen.readBufferA(offset, count);
        result = new short[count >> 1];
        // Big-endian pairs of bytes
        for (int i = 0; i < result.length; i++)
            result[i] = (short)((GameScreen.assetData[i << 1] & 255) << 8 | GameScreen.assetData[(i << 1) + 1] & 255);
        return result;
    }

    public static final Image loadImage(int offset, int size) {
        return GameScreen.loadImageAt(offset, size);
    }

    public static final Image loadImage2(int index, int flags, int size) {
        return GameScreen.loadImageChunk(index, flags, size);
    }

    public static void loadGoal() {
        GameScreen.openResource("/t");
        // settings[12] picks a variant of the cursor image. Variants 1 and 2 differ only in the
        // 36-byte block read through GameScreen.readBufferB before building the image.
        if (GameScreen.settings[12] == 2) {
            GameScreen.readBufferA(1474, 3764);
            GameScreen.readBufferB(5274, 36);
            cursorImage = GameScreen.loadImageChunk(41, 0, 36);
        }
        else if (GameScreen.settings[12] == 1) {
            GameScreen.readBufferA(1474, 3764);
            GameScreen.readBufferB(5238, 36);
            cursorImage = GameScreen.loadImageChunk(41, 0, 36);
        } else {
            cursorImage = GameScreen.loadImageAt(1474, 3764);
        }
        cursorBytes = GameScreen.readBytes(5310, 24);
        byte[] numFTabs = GameScreen.readBytes(5334, 40);
        shortBuffer = readShorts(5374, 12);
        animator = new AnimatedSprite(2,numFTabs,shortBuffer);
        animator.images[0] = cursorImage;
        animator.sourceRects[0] = cursorBytes;
        animator.images[1] = cursorImage;
        animator.sourceRects[1] = cursorBytes;
        animator.start(0, 0);
        animator.setFrameDelay(1,true);
        GameScreen.releaseBuffers();
        int xOffset;
        int yOfset = 0;
        int currW = animator.getSourceWidth(1);
        int currH = animator.getSourceHeight(1);
        for (int i = 4; i < 8; i++) {
            spawnTable[i][7] = (short)currW;
            spawnTable[i][8] = (short)currH;
        }
        currW = animator.getSourceWidth(0);
        currH = animator.getSourceHeight(0);
        xOffset = animator.getOffsetX(0);
        xOffset = currW - Engine.abs(xOffset);
        spawnTable[8][5] = (short)xOffset;
        spawnTable[9][5] = (short)-xOffset;
        yOfset = animator.getOffsetY(0);
        yOfset = Engine.abs(yOfset);
        for (int i = 8; i < 10; i++) {
            spawnTable[i][6] = (short)-yOfset;
            spawnTable[i][7] = (short)currW;
            spawnTable[i][8] = (short)currH;
        }
    }

    private static final void computeScreenPos(int x, int y) {
        if (flipped) x = -x;
        // Coordinates shift by 128 and are scaled in 16.16 fixed point. Y is subtracted because
        // screen y grows downward, and flipped mirrors x about the origin.
        radarX = hudCoords[39] + ((x + 128) * radarScaleX >> 16);
        radarY = hudCoords[40] - ((y + 128) * radarScaleY >> 16);
    }

    public static final void drawRadarBall(int x, int y) {
        // Colour pair 0 is used while paused (unless GameScreen.activeIndex is 21) or while bit 3 of
        // GameScreen.bonusIndex is clear. Otherwise the handle blinks to pair 2 every 8 frames.
        int idx = paused && 21 != GameScreen.activeIndex || (GameScreen.bonusIndex & 8) == 0 ? 0 : 2;
        GameScreen.graphics.setColor(radarBallColors[idx]);
        GameScreen.graphics.drawRect(x - 2, y - 2, 4, 4);
        GameScreen.graphics.setColor(radarBallColors[idx + 1]);
        GameScreen.graphics.fillRect(x - 1, y - 1, 3, 3);
    }

    public static final void drawMarker(int x, int y, int variant) {
        int idx;
        if (variant == 0) {
            idx = GameScreen.activePlayer << 1;
            GameScreen.graphics.setColor(colorCodes[idx]);
            GameScreen.graphics.drawRect(x - 1, y - 2, 2, 4);
            GameScreen.graphics.drawRect(x - 2, y - 1, 4, 2);
            GameScreen.graphics.setColor(colorCodes[idx + 1]);
            GameScreen.graphics.fillRect(x - 1, y - 1, 3, 3);
        } else {
            idx = variant - 1 << 1;
            GameScreen.graphics.setColor(colorCodes[idx]);
            GameScreen.graphics.drawRect(x - 1, y - 1, 2, 2);
            GameScreen.graphics.setColor(colorCodes[idx + 1]);
            GameScreen.graphics.fillRect(x, y, 1, 1);
        }
    }

    private static final void drawUnits(int side) {
        int half = 11;
        int idx = side == 0 ? 0 : half;
        Unit unit;
        int marker;
        while (half-- > 0) {
            if (!(unit = units[idx]).dead) {
                computeScreenPos(unit.posX, unit.posY2);
                if ((focusLocked && unit == cursorEntity)
                    || (showOverlay && unit == passTargets[GameScreen.activePlayer]))
                    marker = 0;
                else
                    marker = unit.side + 1;
                drawMarker(radarX, radarY, marker);
            }
            idx++;
        }
    }

    public static final void loadEffects() {
        frameHistory = new int[160][];
        setRecording(false);
    }

    public static final void setRecording(boolean recordOn) {
        recordingReplay = recordOn;
        historyWrite = 0;
        historyCount = 0;
    }

    public static final void startReplay(boolean automatic) {
        replayActive = true;
        replayPaused = false;
        // frameHistory acts as a ring. When historyCount is 159, reading starts at the write index, the
        // oldest entry; otherwise it starts at 0.
        historyRead = 159 == historyCount ? historyWrite : 0;
        autoReplay = automatic;
        replayEndTimer = 0;
    }

    // Weather overlay on a 320x240 screen: slanted lines in mode 1, square flakes in mode 2
    private static final void drawParticles() {
        boolean moving;
        int j;
        int xVel;
        int yVel;
        int startX;
        switch(GameScreen.settings[12]) {
            case 1:
                GameScreen.graphics.setColor(11184827);
                moving = !paused | replayActive;
                for (int i = 0; 10 != i; i++) {
                    yVel = 5 + (i >> 1);
                    xVel = (yVel * viewCenterX) >> 11;
                    if (moving) {
                        particleOffsets[i] += Engine.randomRange(1, 3) - 1 + xVel + yVel * 320;
                    }
                    j = particleOffsets[i + 10];
                    for (int x = (particleOffsets[i] + viewCenterX + viewCenterY * 320) % j; x < 76800; x += j) {
                        startX = x % 320;
                        int y = x / 320;
                        GameScreen.graphics.drawLine(startX, y, startX + xVel, y + yVel);
                    }
                }
                break;
            case 2:
                GameScreen.graphics.setColor(16777215);
                xVel = viewCenterX >> 9;
                moving = !paused | replayActive;
                for (int i = 0; 32 != i; i++) {
                    if (moving) {
                        particleOffsets[i] += Engine.randomRange(1, 3) - 1 + xVel + Engine.randomRange(1, 3) * 320;
                    }
                    j = 0 == (i & 14) ? 2 : 1;
                    yVel = particleOffsets[i + 32];
                    for (int x = (particleOffsets[i] + viewCenterX + viewCenterY * 320) % yVel; x < 76800; x += yVel)
                        GameScreen.graphics.fillRect(x % 320, x / 320, j, j);
                }
                break;
        }
    }

    public static final void initArrays() {
        interceptInfo = new int[2][6];
        interceptors = new Unit[2];
        candidateTable = new byte[2][11];
        cellWeights = new short[512];
        cellOccupancy = new byte[512];
        markZoneFixed = false;
        teamLines = new int[2][3];
        passTargets = new Unit[2];
        supportPlayers = new Unit[2];
        pathTargets = new int[2];
        pathTargets[0] = -1;
        pathTargets[1] = -1;
        crossTargets = new Unit[2];
    }

    // Mirrors the weights of one quarter into all four quarters of the 32x16 grid
    public static final void initField() {
        for (int i = 0; quarterCellWeights.length != i; i++) {
            int r = i >> 4;
            cellWeights[i + 16 + (r << 4)] = quarterCellWeights[i];
            cellWeights[15 + (r << 5) - (i & 15)] = (short)-quarterCellWeights[i];
            r = 15 - (i >> 4);
            cellWeights[16 + (r << 5) + (i & 15)] = quarterCellWeights[i];
            cellWeights[15 + (r << 5) - (i & 15)] = (short)-quarterCellWeights[i];
        }
    }

    private static final void spreadLight(int k, short value) {
        if(k == -1) return;
        int half = value < 0 ? (short)(value+1>> 1) : (short)(value>>1);
        int gy, dy;
        int j;
        cellWeights[k] += value;
        gy = k >> 5;
        int i = neighborOffsets.length;
        // Neighbours that would wrap into another row are skipped
        while (i >= 2) {
            dy = neighborOffsets[--i];
            if ((j = k + neighborOffsets[--i] + (dy << 5)) >= 0 && j < 512 && (j >> 5) == gy + dy)
                cellWeights[j] += half;
        }
    }

    // Apply light with 8-way spread; cells with bit 4 set gain, the others lose
    public static final void applyLight(int k, short value) {
        if (k == -1) return;
        int half = value < 0 ? (short)(value + 1 >> 1) : (short)(value >> 1);
        int gy, dy, j;
        // Bit 4 of the index selects columns 16 to 31, the same half that initField fills with
        // positive weights.
        if ((k & 16) != 0) {
            cellWeights[k] += value;
        } else {
            cellWeights[k] -= value;
        }
        gy = k >> 5;
        int i = neighborOffsets.length;
        while (i >= 2) {
            dy = neighborOffsets[--i];
            if ((j = k + neighborOffsets[--i] + (dy << 5)) >= 0 && j < 512 && (j >> 5) == gy + dy) {
                if ((j & 16) != 0) {
                    cellWeights[j] += half;
                } else {
                    cellWeights[j] -= half;
                }
            }
        }
    }

    public static final void setFocus(Unit piece) {
        if (piece != null && piece.side == GameScreen.activePlayer && cursorEntity != piece) {
            GameScreen.clearSlotTwo();
            cursorEntity = piece;
            focusTimer = 8;
        }
    }

    private static final void updateFocus() {
        // Focus is kept while the hold timer runs or focusReady is set. The timer keeps decreasing
        // while forced.
        if (null != cursorEntity && (focusReady || 0 < focusTimer))
            focusTimer--;
        else {
            Unit active = interceptors[GameScreen.activePlayer];
            Unit[] pair;
            if (active != null && (((active.flags & 1) == 0) || (currentMode == 8))) {
                if(cursorEntity == null || interceptInfo[GameScreen.activePlayer][5] == 0
                        || ((cursorEntity.ballReach & 4) == 0 && (active.ballDistance < (cursorEntity.ballDistance << 1)))
                        || (cursorEntity.ballReach & 2) == 0
                        || RaceCamera.cameraZ >= 72)
                    setFocus(active);
            } else {
                pair = findNearestList(GameScreen.activePlayer, 2, 0, true, true);
                if (pair[0] != null) {
                    if (pair[1] != null && (pair[0].flags & 1) != 0
                            && (currentMode != 8))
                        setFocus(pair[1]);
                    else
                        setFocus(pair[0]);
                }
            }
        }
    }

    private static final void computeMarkZone(int side, int range)  {
        // setMarkZone sets markZoneFixed, so this is skipped until something else clears it.
        if (markZoneFixed) return;
        if (range == 0) {
            markZoneMinX = RaceCamera.cameraX - 400;
            markZoneMaxX = RaceCamera.cameraX + teamAiParams[side][0];
        }
        else {
            if (range == 1) {
                markZoneMinX = RaceCamera.cameraX - teamAiParams[side][0];
                markZoneMaxX = RaceCamera.cameraX + 400;
            } else {
                markZoneMinX = RaceCamera.cameraX - (teamAiParams[side][0] >> 1);
                markZoneMaxX = RaceCamera.cameraX + (teamAiParams[side][0] >> 1);
            }
        }
        markZoneMaxY = 8704;
        markZoneMinY = -markZoneMaxY;
        if (markZoneMinX < -13440) {
            markZoneMinX = -13440;
            markZoneMaxX = markZoneMinX + teamAiParams[side][0];
        } else if (markZoneMaxX > 13440) {
            markZoneMinX = 13440 - teamAiParams[side][0];
            markZoneMaxX = 13440;
        }
        // Clearing markZoneFixed here lets later computeMarkZone calls update the window again.
        markZoneFixed = false;
    }

    private static final void setMarkZone(int zoneMinX, int zoneMaxY) {
        if (markZoneFixed) return;
        markZoneMinX = zoneMinX;
        markZoneMaxX = zoneMinX + 6720;
        markZoneMaxY = zoneMaxY;
        markZoneMinY = zoneMaxY - 4352;
        if (markZoneMinX < -13440) {
            markZoneMinX = -13440;
            markZoneMaxX = -6720;
        } else if (markZoneMaxX > 13440) {
            markZoneMinX = 6720;
            markZoneMaxX = 13440;
        }
        markZoneFixed = true;
    }

    public static final void setCellCenter(int k) {
        cellCenterX = (k & 31) * 896 - 14336 + 448;
        cellCenterY = 9944 - (k >> 5) * 1243 - 621;
    }

    // Find tile cell for a world position
    public static final int cellAt(int x, int y) {
        int gx = (x + 14336) / 896;
        int gy = (9944 - y) / 1243;
        // Bounds check
        if (gx < 0 || gx >= 32 || gy < 0 || gy >= 16) return -1;
        return gx + (gy << 5);
    }

    // Returns nearest piece of a given side whose flags avoid mask
    private static final Unit findNearest(int side, int mask, boolean useAnchor, boolean fallback) {
        int base = side == 0 ? 0 : 11;
        Unit result = null;
        boolean ignoreActive = (mask & 0x200) != 0;
        Unit candidate;
        int dx, dy, bestDist = 8388607, dist, cameraX = RaceCamera.cameraX, cameraY = RaceCamera.cameraY;
        int i = base + 11;
        while (i-- > base) {
            candidate = units[i];
            if (((candidate.flags & mask) == 0) && !candidate.dead && (!ignoreActive || candidate != activePiece)) {
                // Distance is always measured from the camera. useAnchor true uses posX/posY2, and
                // false uses anchorX/anchorY.
                if (useAnchor) {
                    dx = cameraX - candidate.posX;
                    dy = cameraY - candidate.posY2;
                } else {
                    dx = cameraX - candidate.anchorX;
                    dy = cameraY - candidate.anchorY;
                }
                if ((dist = Engine.distance(dx, dy)) < bestDist) {
                    bestDist = dist;
                    result = candidate;
                }
            }
        }
        if (result == null && fallback) result = findNearest(side, ~mask, useAnchor, false);
        return result;
    }

    // Returns N nearest pieces of a given side whose flags avoid mask, sorted nearest-first
    public static final Unit[] findNearestList(int side, int n, int mask, boolean useAnchor, boolean fallback) {
        Unit[] list = new Unit[n];
        int[] dist = new int[n];
        int base = side == 0 ? 0 : 11;
        Unit candidate;
        int dx, dy, listLength = 0, d, cameraX = RaceCamera.cameraX, cameraY = RaceCamera.cameraY;
        boolean ignoreActive = (mask & 0x200) != 0;
        int i = base + 11;
        for (int j = 0; j < n; j++)
            dist[j] = 8388607;
        while (i-- > base) {
            candidate = units[i];
            if (((candidate.flags & mask) != 0) || candidate.dead || (ignoreActive && candidate == activePiece)) continue;
            if (listLength < n) listLength++;
            if (useAnchor) {
                dx = cameraX - candidate.posX;
                dy = cameraY - candidate.posY2;
            } else {
                dx = cameraX - candidate.anchorX;
                dy = cameraY - candidate.anchorY;
            }
            d = Engine.distance(dx, dy);
            int j = listLength;
            while (j-- > 0 && d < dist[j]) {
                if (j + 1 < n) {
                    dist[j + 1] = dist[j];
                    list[j + 1] = list[j];
                }
                dist[j] = d;
                list[j] = candidate;
            }
        }
        if (listLength < n && fallback) {
            int remaining = n - listLength;
            Unit[] fill = findNearestList(side, remaining, ~mask, useAnchor, false);
            for (int j = 0; j < remaining; j++)
                list[listLength++] = fill[j];
        }
        return list;
    }

    private static final void updateCrossTarget(int side) {
        Unit anchor = interceptors[side];
        if (anchor == null) {
            crossTargets[side] = null;
            return;
        }
        int cameraX = anchor.posX;
        int cameraY = anchor.posY2;
        if ((cameraY > -5161 && cameraY < 5161)
                || side == 0 && cameraX < 6400
                || side == 1 && cameraX > -6400) {
            crossTargets[side] = null;
            return;
        }
        byte[] candidates = candidateTable[side];
        int anchorX = side == 0 ? 10624 : -10624;
        int anchorY = cameraY < 0 ? cameraY + 8704 : cameraY - 8704;
        Unit candidate;
        for (int i = 0; i < 11; i++) {
            if ((candidate = units[candidates[i]]).dead)
                break;
            if (Engine.distance(candidate.posX - anchorX, candidate.posY2 - anchorY) < 3072) {
                crossTargets[side] = candidate;
                return;
            }
        }
        crossTargets[side] = anchor;
    }

    private static final void updateUnitStates(final boolean force) {
        // Only re-pair every 16 frames unless the side changed or it is forced
        if (GameState.activeSide == GameState.otherSide && !force && (GameScreen.bonusIndex & 0xF) != 0x0) {
            return;
        }
        int n;
        int n2;
        if ((GameState.activeSide = GameState.otherSide) == 0) {
            n = 0;
            n2 = 11;
        }
        else {
            n = 11;
            n2 = 0;
        }
        if (GameState.activeSide == 0) {
            computeMarkZone(GameState.activeSide, 1);
        }
        else {
            computeMarkZone(GameState.activeSide, 0);
        }
        // All markPartner links are cleared before re-pairing, otherwise stale partners would fail the
        // markPartner == null test in pairClosestUnit.
        for (int i = GameState.units.length; i-- > 0; GameState.units[i].markPartner = null) {}
        Unit pairedFirst;
        // The active piece is paired first, with the direction filter, so that partner already has
        // a markPartner and the loop below skips it.
        if (GameState.activePiece != null && GameState.activePiece == GameState.interceptors[1 - GameState.activeSide] && ((GameState.activeSide == 1) ^ GameState.activePiece.posX < GameState.teamLines[GameState.activeSide][2])) {
            pairClosestUnit(n, pairedFirst = GameState.activePiece, true, true);
        }
        else {
            pairedFirst = null;
        }
        final boolean b = GameState.currentMode == 2;
        for (int j = 11; j-- > 0; ) {
            final Unit unit;
            // Only unit flag bit 0 clear, offsideFlags bit 0 clear and alive, inside the box
            // markZoneMinX..markZoneMaxX on X and markZoneMinY..markZoneMaxY on Y, are paired.
            if (((unit = GameState.units[n2 + j]).flags & 0x1) == 0x0 && unit.posX >= GameState.markZoneMinX && unit.posX <= GameState.markZoneMaxX && unit.posY2 >= GameState.markZoneMinY && unit.posY2 <= GameState.markZoneMaxY && (unit.offsideFlags & 0x1) == 0x0 && !unit.dead && unit != pairedFirst) {
                pairClosestUnit(n, unit, b, false);
            }
        }
        // pairedFirst is re-paired last without the direction filter; its first partner still
        // points back to it and so remains reserved.
        if (pairedFirst != null) {
            pairedFirst.markPartner = null;
            pairClosestUnit(n, pairedFirst, true, false);
        }
    }

    // Links the unit with the nearest free unit of the team starting at index n
    private static final void pairClosestUnit(final int n, final Unit unit, final boolean b, final boolean b2) {
        // 8388607 is 2^23 - 1, a start value larger than any distance expected here; if no
        // candidate qualifies, unit.markPartner stays null.
        int max = 8388607;
        for (int i = 0; i < 11; ++i) {
            final Unit unit2;
            if ((unit2 = GameState.units[n + i]).currentState == 17 && unit2.markPartner == null && (unit2.flags & 0x1) == 0x0 && !unit2.dead && (!b2 || !((unit2.side == 1) ^ unit2.posX > unit.posX)) && (!b || (Engine.abs(unit.posX - unit2.anchorX) <= unit2.getAimMask() && Engine.abs(unit.posY2 - unit2.anchorY) <= unit2.getFireMask()))) {
                final int distance;
                if ((distance = Engine.distance(unit.posX - unit2.posX, unit.posY2 - unit2.posY2)) < max) {
                    if (unit.markPartner != null) {
                        unit.markPartner.markPartner = null;
                    }
                    unit.markPartner = unit2;
                    unit2.markPartner = unit;
                    max = distance;
                }
            }
        }
    }

    private static Unit nextShootoutTaker() {
        int n;
        if (GameState.slotCount == 0) {
            n = 0;
        }
        else {
            n = 11;
        }
        // Search steps downward from 11 - shootoutRound % 11 past dead units; shootoutRound 3 starts at
        // 8 and tries index 7 first.
        int n2 = 11 - GameState.shootoutRound % 11;
        Unit unit;
        do {
            if (n2 == 0) {
                n2 = 10;
            }
            else {
                --n2;
            }
        } while ((unit = GameState.units[n2 + n]).dead);
        return unit;
    }

    private static final void chooseFocusUnit() {
        Unit.setSpeedCap(125);
        if (GameState.currentMode == 16) {
            Unit.gatherLeader = findNearest(GameScreen.activePlayer, 1, true, true);
            for (int length = GameState.units.length; length-- > 0; ) {
                final Unit unit = GameState.units[length];
                if ((unit.flags & 0x1) == 0x0) {
                    GameState.units[length].rollMood(false);
                    GameState.units[length].requestState(37, false);
                }
            }
            if (Unit.gatherLeader.posX < 0) {
                Unit.gatherX = -6720;
            }
            else {
                Unit.gatherX = 6720;
            }
            Unit.gatherY = 8704;
            return;
        }
        if ((GameState.flags & 0x4) == 0x0 ^ GameState.activePiece.side == 1) {
            Unit.gatherLeader = GameState.activePiece;
        }
        else if (GameState.lastKicker != null && ((GameState.flags & 0x4) == 0x0 ^ GameState.lastKicker.side == 1)) {
            Unit.gatherLeader = GameState.lastKicker;
        }
        else {
            Unit.gatherLeader = findNearest(1 - GameState.activePiece.side, 1, true, true);
        }
        Unit.gatherLeader.rollMood(true);
        Unit.gatherLeader.requestState(37, false);
        int n;
        // Teammates copy the focus unit's mood, except that 5 is passed on as 3.
        if (Unit.gatherLeader.mood == 5) {
            n = 3;
        }
        else {
            n = Unit.gatherLeader.mood;
        }
        final Unit[] array;
        for (int length = (array = findNearestList(Unit.gatherLeader.side, 4, 1, true, true)).length; length-- > 0; ) {
            if (array[length] != Unit.gatherLeader) {
                array[length].mood = n;
                array[length].requestState(37, false);
            }
        }
        int n2 = 11 - Unit.gatherLeader.teamBase + 1;
        for (int n3 = 11 - Unit.gatherLeader.teamBase + 11; n3-- > n2; GameState.units[n3].requestState(37, false)) {}
        if (Unit.gatherLeader.mood == 0) {
            Unit.gatherY = Unit.gatherLeader.posY2;
        }
        else if (Unit.gatherLeader.posY2 > 0) {
            Unit.gatherY = 7904;
        }
        else {
            Unit.gatherY = -7904;
        }
        if (Unit.gatherLeader.posX < -11840) {
            Unit.gatherX = -11840;
        }
        else if (Unit.gatherLeader.posX > 11840) {
            Unit.gatherX = 11840;
        }
        else {
            Unit.gatherX = Unit.gatherLeader.posX;
        }
        Unit.gatherOffset = 0;
    }

    private static final void placePenaltyPair(final Unit penaltyTaker) {
        if (GameState.slotCount == 0) {
            GameState.anchorX = 11904;
            RaceCamera.placeBall(10624, 0, 36, true);
        }
        else {
            GameState.anchorX = -11904;
            RaceCamera.placeBall(-10624, 0, 36, true);
        }
        GameState.anchorY = 0;
        GameState.followedUnit = null;
        (GameState.anchorPos = new int[2])[0] = GameState.anchorX;
        GameState.anchorPos[1] = GameState.anchorY;
        Unit.setSpeedCap(93);
        final Unit keeper = GameState.units[GameState.otherSide * 11];
        if (GameState.slotCount == 0) {
            penaltyTaker.posX = RaceCamera.cameraX - 512;
            penaltyTaker.posY2 = 256;
            penaltyTaker.headingAngle = 0;
            keeper.posX = 13440;
            keeper.posY2 = 0;
            keeper.headingAngle = 128;
        }
        else {
            penaltyTaker.posX = RaceCamera.cameraX + 512;
            penaltyTaker.posY2 = 256;
            penaltyTaker.headingAngle = 128;
            keeper.posX = -13440;
            keeper.posY2 = 0;
            keeper.headingAngle = 0;
        }
        GameState.interceptors[GameState.slotCount] = penaltyTaker;
        GameState.interceptors[GameState.otherSide] = keeper;
        if (penaltyTaker.side == GameScreen.activePlayer) {
            penaltyTaker.requestState(7, true);
            keeper.requestState(36, true);
            setFocus(penaltyTaker);
        }
        else {
            penaltyTaker.requestState(28, true);
            keeper.requestState(11, true);
            setFocus(keeper);
        }
        Unit.setTeamForces(66, 0);
        Unit.setTeamForces(66, 1);
    }

    public static final Unit cloneUnit(final Unit unit) {
        final Unit incoming;
        (incoming = unit.substitutionPartner).teamSlot = unit.teamSlot;
        incoming.flags = unit.flags;
        incoming.posX = unit.posX;
        incoming.posY2 = unit.posY2;
        incoming.anchorX = unit.anchorX;
        incoming.anchorY = unit.anchorY;
        incoming.cellIndex = unit.cellIndex;
        incoming.onPitch = unit.onPitch;
        incoming.substitutionRole = 0;
        incoming.substitutionPartner = null;
        if ((incoming.flags & 0x1) != 0x0) {
            incoming.requestState(32, true);
        }
        else {
            incoming.requestState(17, true);
        }
        incoming.refreshFlags();
        unit.unitSprite = null;
        incoming.initSprites();
        GameState.units[incoming.teamSlot + incoming.teamBase] = incoming;
        GameScreen.swapSlots(unit.squadSlot, incoming.squadSlot);
        return incoming;
    }

    public static final void resetUnitFlags(final boolean dead, final boolean b) {
        int n;
        if (GameScreen.activePlayer == 0) {
            n = 11;
        }
        else {
            n = 0;
        }
        for (int i = 0; i < 11; ++i) {
            final Unit unit = GameState.units[i + n];
            if (!dead && i >= GameScreen.settings[22]) {
                unit.dead = true;
            }
            else if (unit.dead) {
                unit.dead = false;
                if (b) {
                    if (unit.requestedState == -1) {
                        if (unit.previousState != -1 && unit.previousState != 38 && unit.previousState != 19) {
                            unit.requestState(unit.previousState, true);
                        }
                        else if ((unit.flags & 0x1) != 0x0) {
                            unit.requestState(32, true);
                        }
                        else {
                            unit.requestState(17, true);
                        }
                    }
                    if (unit.previousState == -1) {
                        unit.posX = unit.anchorX;
                        unit.posY2 = unit.anchorY;
                    }
                }
            }
        }
    }

    private static final void restoreFormation(final int n) {
        final int n2 = n << 4;
        final int n3 = n * 11;
        final int[][] array = new int[11][];
        int n4 = 0;
        final String[] array2 = new String[6];
        for (int i = 0; i < 11; ++i) {
            final Unit unit = GameScreen.slots[i + n2];
            final Unit unit2 = GameState.units[i + n3];
            if (unit != unit2) {
                if (i < 10) {
                    final int[] array3;
                    (array3 = new int[6])[0] = unit.flags;
                    array3[1] = unit.posX;
                    array3[2] = unit.posY2;
                    array3[3] = unit.anchorX;
                    array3[4] = unit.anchorY;
                    array3[5] = unit.cellIndex;
                    // State is saved under the unit's old teamSlot and read back when the loop
                    // reaches that index; a unit whose index has no saved state takes the previous
                    // occupant's state.
                    array[unit.teamSlot] = array3;
                }
                final int flags = unit.flags;
                final int[] array4;
                if ((array4 = array[i]) == null) {
                    unit.flags = unit2.flags;
                    unit.posX = unit2.posX;
                    unit.posY2 = unit2.posY2;
                    unit.anchorX = unit2.anchorX;
                    unit.anchorY = unit2.anchorY;
                    unit.cellIndex = unit2.cellIndex;
                }
                else {
                    unit.flags = array4[0];
                    unit.posX = array4[1];
                    unit.posY2 = array4[2];
                    unit.anchorX = array4[3];
                    unit.anchorY = array4[4];
                    unit.cellIndex = array4[5];
                }
                unit.teamSlot = i;
                if (unit.substitutionRole != 2) {
                    GameState.units[i + n3] = unit;
                    if ((unit.flags & 0x1) != 0x0) {
                        unit.initSprites();
                        unit.requestState(32, true);
                    }
                    else if ((flags & 0x1) != 0x0) {
                        unit.initSprites();
                        unit.requestState(17, true);
                    }
                    continue;
                }
            }
            if (unit.substitutionRole == 2) {
                final Unit cloneUnit = cloneUnit(unit);
                array2[n4++] = unit.label;
                array2[n4++] = cloneUnit.label;
            }
        }
        if (n4 > 0 && GameState.frameCounter != 4 && GameState.frameCounter != 5) {
            GameState.labels = new String[n4];
            for (int n6 = n4 >> 1, j = 0; j < n6; ++j) {
                GameState.labels[j] = array2[(j << 1) + 1];
                GameState.labels[j + n6] = array2[j << 1];
            }
            GameState.messageTimer = 48;
        }
    }

    public static final void syncScoreboard(final boolean b) {
        if (b) {
            GameScreen.slotData[GameScreen.opponentIndex][2] &= 0xFC0;
            final int n = GameState.counters[GameScreen.opponentIndex] - GameState.counters[GameScreen.activePlayer];
            if (n <= -2) {
                GameScreen.slotData[GameScreen.opponentIndex][2] |= 0x9;
            }
            else if (n == -1) {
                GameScreen.slotData[GameScreen.opponentIndex][2] |= 0x19;
            }
            else if (n == 0) {
                GameScreen.slotData[GameScreen.opponentIndex][2] |= 4096;
            }
            else if (n == 1) {
                GameScreen.slotData[GameScreen.opponentIndex][2] |= 38;
            }
            else {
                GameScreen.slotData[GameScreen.opponentIndex][2] |= 29;
            }
        }
        final boolean b2 = Unit.frameTable2[GameScreen.activePlayer] != GameScreen.slotData[GameScreen.activePlayer][2];
        final boolean b3 = Unit.frameTable2[GameScreen.opponentIndex] != GameScreen.slotData[GameScreen.opponentIndex][2];
        if (b2 || b3) {
            if (!b) {
                GameScreen.loadResources();
            }
            GameScreen.openResource("/s");
            GameScreen.readBufferA(0, 366);
            GameScreen.closeStream();
            if (b2) {
                Unit.buildSide(GameScreen.activePlayer);
            }
            if (b3) {
                Unit.buildSide(GameScreen.opponentIndex);
            }
            GameScreen.releaseBuffers();
            GameScreen.formationEntries = null;
            GameScreen.formationCounts = null;
            GameScreen.formationLabels = null;
        }
    }

    // For side 0 the smaller of n2 and n3, otherwise the larger of n2 and -n3
    private static final int minWithSign(final int n, final int n2, final int n3) {
        if (n == 0) {
            if (n2 < n3) {
                return n2;
            }
            return n3;
        }
        else {
            if (n2 > -n3) {
                return n2;
            }
            return -n3;
        }
    }

    // For side 0 the larger of n2 and n3, otherwise the smaller of n2 and -n3
    private static final int maxWithSign(final int n, final int n2, final int n3) {
        if (n == 0) {
            if (n2 > n3) {
                return n2;
            }
            return n3;
        }
        else {
            if (n2 < -n3) {
                return n2;
            }
            return -n3;
        }
    }

    public static final void setCurrentSide(final int n, final boolean b) {
        if (n == 0 ^ b) {
            GameState.slotCount = 0;
            GameState.otherSide = 1;
        }
        else {
            GameState.slotCount = 1;
            GameState.otherSide = 0;
        }
    }

    private static final void setFlipped(final boolean flipped2) {
        if (GameState.flipped != flipped2) {
            GameState.flipped = flipped2;
            Unit.mirrorFormation();
        }
        if (GameState.flipped) {
            Unit.leftKeys = 74760;
            Unit.rightKeys = 18692;
        }
        else {
            Unit.leftKeys = 18692;
            Unit.rightKeys = 74760;
        }
    }

    public static void setupFreeKick(Unit playerUnit)
    {
        int focusXLocal = restartX;
        int focusYLocal = restartY;
        if(((slotCount==1&&focusXLocal>9216)||(slotCount==0&&focusXLocal<-9216))&&focusYLocal<5161&&focusYLocal>-5161)
        {
            if(playerUnit==null)
                leader = findNearest(slotCount, 254, false, true);
            else
                leader = playerUnit;
            if((focusXLocal>12032||focusXLocal<-12032)&&focusYLocal<2345&&focusYLocal>-2345)
            {
                if(focusXLocal>0)
                    focusXLocal = 12032;
                else
                    focusXLocal = -12032;
                if(focusYLocal>0)
                    focusYLocal = 2345;
                else
                    focusYLocal = -2345;
            }
        } else
        {
            if(playerUnit==null)
                leader = findNearest(slotCount, 7, false, true);
            else
                leader = playerUnit;
            if(focusXLocal<-13440)
                focusXLocal = -13440;
            else if(focusXLocal>13440)
                focusXLocal = 13440;
            if(focusYLocal<-8704)
                focusYLocal = -8704;
            else
            if(focusYLocal>8704)
                focusYLocal = 8704;
        }
        RaceCamera.placeBall(focusXLocal, focusYLocal, 36, true);
        int dirX = slotCount==0?13440-focusXLocal:-13440-focusXLocal;
        int dirY = -focusYLocal;
        if(slotCount==0&&focusXLocal>3200)
        {
            pairBuffer[1] = 0;
            if(focusXLocal>9216)
            {
                bufferCount = 2;
                if(GameScreen.gameType == 32)
                    pairBuffer[0] = 12160;
                else
                    pairBuffer[0] = 10880;
            } else
            if(focusYLocal>5161||focusYLocal<-5161)
            {
                bufferCount = 3;
                pairBuffer[0] = 12160;
            } else
            {
                bufferCount = 4;
                pairBuffer[0] = 12160;
                if(focusYLocal<0)
                    dirY = dirY - 1093;
                else
                    dirY = dirY + 1093;
            }
        } else
        if(slotCount==1&&focusXLocal<-3200)
        {
            pairBuffer[1] = 0;
            if(focusXLocal<-9216)
            {
                bufferCount = 2;
                pairBuffer[0] = -10880;
            } else
            if(focusYLocal>5161||focusYLocal<-5161)
            {
                bufferCount = 3;
                pairBuffer[0] = -12160;
            } else
            {
                bufferCount = 4;
                pairBuffer[0] = -12160;
                if(focusYLocal<0)
                    dirY = dirY - 1093;
                else
                    dirY = dirY + 1093;
            }
        } else
        {
            bufferCount = 0;
        }
        if(GameScreen.gameType == 32)
        {
            setRecording(true);
            for(int i = 0; i < 11; i++)
                units[i].dead = leader != units[i];

            // adjustedValue indexes pageTable directly, so it must stay below the table length.
            if(pageTable[adjustedValue][2]==0)
                bufferCount = 0;
            units[11].dead = pageTable[adjustedValue][3]==0;
            // Units 12..21 beyond the first bufferCount are marked dead. With bufferCount 0 all of them
            // are.
            for(int i = 1; i < 11; i++)
                units[i + 11].dead = i > bufferCount;

        }
        int rayLen = Engine.max(Engine.distance(dirX, dirY), 1);
        int rayScale = 131072 / rayLen;
        (anchorPos = new int[2])[0] = focusXLocal + (dirX * rayScale >> 8);
        anchorPos[1] = focusYLocal + (dirY * rayScale >> 8);
        if(playerUnit!=null)
        {
            anchorX = anchorPos[0];
            anchorY = anchorPos[1];
            cameraVelX = 0;
            cameraVelY = 0;
        }
        if(bufferCount==0)
        {
            if(slotCount==0)
            {
                Unit.setBounds(0, focusXLocal + 1280, 9216, -5161, 5161);
                Unit.setBounds(1, focusXLocal + 2560, 9216, -5161, 5161);
            } else
            {
                Unit.setBounds(0, -9216, focusXLocal - 2560, -5161, 5161);
                Unit.setBounds(1, -9216, focusXLocal - 1280, -5161, 5161);
            }
            Unit.resetPositions();
            if(GameScreen.gameType != 32)
            {
                focusCount = 3;
            } else
            {
                focusCount = 0;
                modeTimer = 24;
            }
        } else
        {
            int nearY;
            int farY;
            if(focusYLocal>=-5161&&focusYLocal<=5161)
            {
                if(focusYLocal<0)
                {
                    nearY = -2345;
                    farY = 5161;
                } else
                {
                    nearY = -5161;
                    farY = 2345;
                }
            } else
            {
                nearY = -3753;
                farY = 3753;
            }
            if(slotCount==0)
            {
                Unit.setBounds(0, 0, 12032, nearY, farY);
                Unit.setBounds(1, 9216, 12032, nearY, farY);
            } else
            {
                Unit.setBounds(0, -12032, -9216, nearY, farY);
                Unit.setBounds(1, -12032, 0, nearY, farY);
            }
            Unit.resetPositions();
            // First slot of the line, then the line is spread sideways across the ray
            int pdToAnchorScale = 599552 / rayLen;
            int slotX = focusXLocal + ((dirX * pdToAnchorScale) >> 8);
            int slotY = focusYLocal + ((dirY * pdToAnchorScale) >> 8);
            // 65536 / rayLen with >>8 gives a 256-unit sideways step. With >>9 times (bufferCount-1) it
            // gives a start offset of 128*(bufferCount-1), so bufferCount slots spaced 256 apart end up
            // centred on the ray.
            pdToAnchorScale = 65536 / rayLen;
            slotX += (dirY * pdToAnchorScale * (bufferCount - 1)) >> 9;
            slotY -= (dirX * pdToAnchorScale * (bufferCount - 1)) >> 9;
            int trackType;
            if(GameScreen.gameType == 32)
                trackType = 1;
            else
                trackType = 7;

            Unit[] trackList = findNearestList(otherSide, bufferCount, trackType, false, true);
            for(int trackIdx = trackList.length; trackIdx-->0;)
                if(trackList[trackIdx]!=null&&(trackList[trackIdx].flags&1)==0)
                {
                    trackList[trackIdx].posX = slotX;
                    trackList[trackIdx].posY2 = slotY;
                    trackList[trackIdx].requestState(29, true);
                    slotX -= (dirY * pdToAnchorScale) >> 8;
                    slotY += (dirX * pdToAnchorScale) >> 8;
                }

            focusCount = 0;
            modeTimer = 24;
        }
        Unit.setKeepAwayRadius(1792, slotCount);
        Unit.setKeepAwayRadius(2342, otherSide);
        Unit.setTeamForces(98, slotCount);
        Unit.setTeamForces(98, otherSide);
        Unit.setSpeedCap(93);

        leader.headingAngle = Engine.angleOf(dirX, -focusYLocal);
        leader.posX = RaceCamera.cameraX - (Engine.cos(leader.headingAngle) * 1280 >> 8);
        leader.posY2 = RaceCamera.cameraY - (Engine.sin(leader.headingAngle) * 1280 >> 8);
        if(leader.posY2<-9270)
            leader.posY2 = -9270;
        else
        if(leader.posY2>9310)
            leader.posY2 = 9310;
        leader.velX = leader.velY = 0;
        if(leader.side == GameScreen.activePlayer)
        {
            leader.requestState(8, true);
            setFocus(leader);
        } else
        {
            leader.requestState(31, true);
        }
        if(bufferCount!=0)
        {
            Unit[] trackList;
            for(int i = (trackList = findNearestList(slotCount, 5, 7, false, true)).length-1; i>=0; i--)
            {
                Unit trackUnit;
                if((trackUnit = trackList[i])==leader||trackUnit==null)
                    continue;
                if(slotCount==0)
                    trackUnit.posX = 9600 + Engine.randomRange(0, 2048);
                else
                    trackUnit.posX = -11648 + Engine.randomRange(0, 2048);
                if(focusYLocal>5161||focusYLocal<-5161)
                    trackUnit.posY2 = -5161 + (Engine.randomRange(0, 5161)<<1);
                else
                if(focusYLocal<0)
                    trackUnit.posY2 = Engine.randomRange(0, 5161);
                else
                    trackUnit.posY2 = -5161 + Engine.randomRange(0, 5161);
                trackUnit.requestState(30, true);
            }

            Unit specialUnit;
            if(bufferCount==3&&(specialUnit = findNearest(slotCount, 249, false, true))!=leader&&specialUnit!=null)
            {
                int specialHeading;
                if((slotCount==1)^(focusYLocal<0))
                    specialHeading = leader.headingAngle + 21;
                else
                    specialHeading = leader.headingAngle - 21;
                specialUnit.posX = focusXLocal + (2342 * Engine.cos(specialHeading) >> 8);
                specialUnit.posY2 = focusYLocal + (2342 * Engine.sin(specialHeading) >> 8);
                specialUnit.requestState(30, true);
            }
        }
        Unit otherUnit = findNearest(otherSide, 249, true, true);
        setFocus(otherUnit);
    }

    public static void setupCorner(Unit playerUnit)
    {
        if((flags&16)!=0)
            anchorPos[0] = -12928;
        else
            anchorPos[0] = 12928;
        if((flags&64)!=0)
            anchorPos[1] = 5888;
        else
            anchorPos[1] = -7936;
        if(playerUnit!=null)
        {
            anchorX = anchorPos[0];
            anchorY = anchorPos[1];
            cameraVelX = 0;
            cameraVelY = 0;
        }
        if(slotCount==0)
            pairBuffer[0] = 12160;
        else
            pairBuffer[0] = -12160;
        pairBuffer[1] = 0;
        Unit.setKeepAwayRadius(1792, slotCount);
        Unit.setKeepAwayRadius(2342, otherSide);
        Unit.setTeamForces(98, 0);
        Unit.setTeamForces(98, 1);
        Unit.setSpeedCap(65);
        if(slotCount==0)
        {
            Unit.setBounds(0, 1920, 12032, -2581, 2580);
            Unit.setBounds(1, 9216, 12032, -2581, 2580);
        } else
        {
            Unit.setBounds(0, -12032, -9216, -2581, 2580);
            Unit.setBounds(1, -12032, -1920, -2581, 2580);
        }
        Unit.resetPositions();
        if(playerUnit==null)
        {
            Unit[] trackList;
            // Element 0 is dereferenced without a null check, so the list must have a non-null
            // first entry here. The highest ratings[3]+ratings[1] wins. On a tie the earlier entry
            // stays.
            leader = (trackList = findNearestList(slotCount, 4, 193, false, true))[0];
            int maxScore = leader.ratings[3] + leader.ratings[1];
            for(int trackIdx = 1; trackIdx<trackList.length; trackIdx++)
            {
                Unit takerCandidate = trackList[trackIdx];
                int trackScore = takerCandidate.ratings[3] + takerCandidate.ratings[1];
                if(maxScore<trackScore)
                {
                    leader = takerCandidate;
                    maxScore = trackScore;
                }
            }

        } else
        {
            // The previous leader first resumes its previous state (previousState) before it is replaced by the
            // player's unit.
            leader.requestState(leader.previousState, true);
            leader = playerUnit;
        }
        if(slotCount == GameScreen.activePlayer)
        {
            setFocus(leader);
            cursorEntity.requestState(3, true);
        } else
        {
            leader.requestState(20, true);
        }
        focusCount = 0;
        modeTimer = 24;
        Unit[] sideList = findNearestList(slotCount, 5, 7, false, true);
        Unit trackUnit;
        for(int trackIdx = 0; trackIdx < sideList.length; trackIdx++)
            if((trackUnit = sideList[trackIdx])!=leader)
            {
                int trackX = 0;
                switch(trackIdx)
                {
                case 0:
                    trackUnit.posY2 = -1280;
                    trackX = 10624;
                    break;

                case 1:
                    trackUnit.posY2 = 1280;
                    trackX = 10624;
                    break;

                case 2:
                    trackUnit.posY2 = 0;
                    trackX = 11264;
                    break;

                case 3:
                    trackUnit.posY2 = -1280;
                    trackX = 11392;
                    break;

                case 4:
                    trackUnit.posY2 = 1280;
                    trackX = 11392;
                    break;
                }
                if(slotCount==0)
                    trackUnit.posX = trackX;
                else
                    trackUnit.posX = -trackX;
                trackUnit.requestState(30, true);
            }
        if((trackUnit = findNearest(otherSide, 249, false, true))!=null)
        {
            if((flags&16)!=0)
                trackUnit.posX = -13184;
            else
                trackUnit.posX = 13184;
            if((flags&64)!=0)
                trackUnit.posY2 = 1093;
            else
                trackUnit.posY2 = -1093;
            trackUnit.requestState(29, true);
        }
        if(slotCount == 0)
        {
            units[11].posX = 13184;
            units[11].posY2 = 0;
            units[11].requestState(29, true);
        } else
        {
            units[0].posX = -13184;
            units[0].posY2 = 0;
            units[0].requestState(29, true);
        }
        Unit specialUnit = findNearest(otherSide, 199, true, true);
        setFocus(specialUnit);
        updateUnitStates(true);
    }

    public static void setupPenalty(Unit playerUnit)
    {
        for(int trackIdx = units.length; trackIdx-->0;)
        {
            Unit clampedUnit;
            if(slotCount == 0)
            {
                if((clampedUnit = units[trackIdx]).posX>9216)
                    clampedUnit.posX = 9216;
            } else
            {
                if((clampedUnit = units[trackIdx]).posX<-9216)
                    clampedUnit.posX = -9216;
            }
            clampedUnit.requestState(29, true);
        }

        if(playerUnit==null)
            leader = findNearest(slotCount, 7, false, true);
        else
            leader = playerUnit;
        placePenaltyPair(leader);
    }

    private static void markOffsidePositions(int side)
    {
        int startSlot = side==0?0:11;
        for(int slotIdx = startSlot + 11; slotIdx-->startSlot;)
        {
            Unit slotUnit = units[slotIdx];
            if((side==1)^(slotUnit.posX > offsideLineX[side]))
                slotUnit.offsideFlags |= 1;
            else
                slotUnit.offsideFlags &= ~1;
        }

    }

    private static void resetOffside()
    {
        // These defaults match the fallback values used in computeOffsideLine.
        offsideLineX[0] = 13440;
        offsideLineX[1] = -13440;
        offsideColumn[0] = 32;
        offsideColumn[1] = 0;
        for(int slotIdx = units.length; slotIdx-->0;)
            units[slotIdx].offsideFlags = 0;

        offsidePlayer = null;
    }

    private static void computeOffsideLine(int side)
    {
        Unit deepestDefender = null;
        int edgePos = 0;
        int count = 0;
        int slotStart = side==0?11:0;
        for(int slotIdx = slotStart + 11; slotIdx-->slotStart;)
        {
            Unit defender;
            if(((side==1)^(edgePos < (defender = units[slotIdx]).posX))&&!defender.dead)
            {
                count++;
                edgePos = defender.posX;
                deepestDefender = defender;
            }
        }

        if(count<=2)
        {
            if(side==0)
            {
                offsideLineX[0] = 13440;
                offsideColumn[0] = 32;
            } else
            {
                offsideLineX[1] = -13440;
                offsideColumn[1] = 0;
            }
            return;
        }
        int rearPos = 0;
        for(int slotIdx = slotStart + 11; slotIdx-->slotStart;)
        {
            Unit defender;
            if((defender = units[slotIdx])!=deepestDefender&&!defender.dead&&((side==1)^(rearPos < defender.posX)))
                rearPos = defender.posX;
        }

        if((side==1)^(rearPos < RaceCamera.cameraX))
            rearPos = RaceCamera.cameraX;
        offsideLineX[side] = rearPos;
        offsideColumn[side] = (rearPos + 14336) / 896;
    }

    public static void markOffsideAtKick(Unit kickingUnit)
    {
        // Nothing is marked while an offside call (offsidePlayer) is pending.
        if(offsidePlayer!=null)
            return;
        for(int slotIdx = units.length; slotIdx-->0;)
        {
            Unit checkedUnit;
            if((checkedUnit = units[slotIdx])!=kickingUnit&&checkedUnit.side==kickingUnit.side&&(checkedUnit.offsideFlags&1)!=0)
                checkedUnit.offsideFlags |= 2;
            else
                checkedUnit.offsideFlags &= ~2;
        }

        // Saves this side's current limit into the upper half of offsideLineX. The index requires
        // side to be 0 or 1.
        offsideLineX[kickingUnit.side + 2] = offsideLineX[kickingUnit.side];
    }

    public static void checkOffside(Unit toucher)
    {
        if(offsidePlayer!=null||(GameScreen.gameType&20)!=0)
            return;
        if((toucher.offsideFlags&2)!=0)
            offsidePlayer = toucher;
    }

    public static void callFoul(Unit target, int x, int y, int attackType)
    {
        if(flags!=0)
            return;
        if((GameScreen.gameType&20)==0)
            offender = target;
        else
            offender = units[GameScreen.opponentIndex*11];
        foulX = x;
        foulY = y;
        if(foulY>-5161&&foulY<5161&&(offender.side==0&&foulX<-9216||offender.side==1&&foulX>9216))
            flags = 512;
        else
            flags = 1024;
        if((GameScreen.gameType&20)==0)
        {
            // When the stored bonus for this side is below matchMinutes, the downgrade odds rise.
            boolean warning = bonusValues[12 + target.side]<matchMinutes;
            if(attackType==2)
            {
                int threshold = warning?80:50;
                if(Engine.randomRange(0, 100)<threshold)
                    attackType = 1;
            }
            if(attackType==1)
            {
                int threshold = warning?50:33;
                if(Engine.randomRange(0, 100)<threshold)
                    attackType = 0;
            }
            if(attackType==2)
                flags |= 0x1000;
            else
            if(attackType==1)
                flags |= 0x800;
        }
    }

    public static void recordGoal(int scoringSide, Unit scorer, int minute)
    {
        int unitIdx = counters[0] + counters[1];
        int maxUnits = entities.length;
        if(unitIdx>=maxUnits)
        {
            Unit oldEntities[] = entities;
            byte oldEntityFlags[] = entityFlags;
            entities = new Unit[maxUnits + 5];
            entityFlags = new byte[maxUnits + 5 << 1];
            System.arraycopy(oldEntities, 0, entities, 0, maxUnits);
            System.arraycopy(oldEntityFlags, 0, entityFlags, 0, maxUnits << 1);
        }
        entities[unitIdx] = scorer;
        entityFlags[unitIdx << 1] = (byte)minute;
        entityFlags[(unitIdx << 1) + 1] = (byte)scoringSide;
        if(GameScreen.gameType == 64)
            statusText = scorer.label;
        else
        {
            statusText = scorer.label + ' ' + String.valueOf(minute & 0x7f) + " '";
            if((minute&0x80)!=0)
                statusText = statusText + " +";
        }
        if(scoringSide!=scorer.side)
            statusText = statusText + " (" + GameScreen.menuTexts[166] + ')';
        counters[scoringSide]++;
        if(bonusValues[scoringSide + 6]<counters[scoringSide])
        {
            bonusValues[scoringSide + 6] = counters[scoringSide];
            if(bonusValues[scoringSide + 3]<counters[scoringSide])
                bonusValues[scoringSide + 3] = counters[scoringSide];
        }
        setCurrentSide(scoringSide, true);
        setFocus(scorer);
    }

    private static void updateAim()
    {
        // The checks run in priority order, and only the first match sets the focus. Every match
        // sets requestedMode to 3.
        if(offender!=null)
        {
            restartX = foulX;
            restartY = foulY;
            requestedMode = 3;
        } else
        if(offsidePlayer!=null)
        {
            flags |= 0x100;
            restartX = offsidePlayer.posX;
            restartY = offsidePlayer.posY2;
            requestedMode = 3;
        } else
        if(RaceCamera.ballZone!=0)
        {
            flags |= RaceCamera.ballZone;
            restartX = RaceCamera.cameraX;
            restartY = RaceCamera.cameraY;
            requestedMode = 3;
        }else if(GameScreen.gameType!=64&&rangeR>=minDelay+randomDelay&&(RaceCamera.cameraX>-4480||lastKicker!=null&&lastKicker.side==0)&&(RaceCamera.cameraX<4480||lastKicker!=null&&lastKicker.side==1))
        {
            flags |= 0x2000;
            restartX = RaceCamera.cameraX;
            restartY = RaceCamera.cameraY;
            requestedMode = 3;
        } else
        {
            // No target yet: refresh both sides' formation limits
            computeOffsideLine(0);
            computeOffsideLine(1);
            markOffsidePositions(0);
            markOffsidePositions(1);
            Unit.resetIfExpired();
        }
        updateFocus();
    }

    public static void setState(int s)
    {
        requestedMode = s;
    }

    /**
     * Called once per tick. If a different state was requested, it undoes the old state's setup,
     * then sets up the new one, then runs the tick for currentMode. A state that sets requestedMode
     * during its tick is only switched on the next call.
     */
    private static final void changeState() {
        if (requestedMode != currentMode) {
            // leave the current state
            switch (currentMode) {
                case 0:
                    setFlipped(Engine.randomRange(0, 2) == 0);
                    displayFlags |= 8;
                    offsetsX = null;
                    flashImage = null;
                    offsetsZ = null;
                    glowImage = null;
                    offsetsY = null;
                    rareSceneryImage = null;
                    imageC = null;
                    figureImage = null;
                    GameScreen.collectGarbage();
                    cameraSpeed = 128;
                    syncScoreboard(false);
                    break;
                case 1:
                    focusTimer = 0;
                    // timerStart records GameScreen.bonusIndex only while the away tally is still 0.
                    if (GameScreen.gameType == 64 && counters[GameScreen.opponentIndex] == 0) {
                        timerStart = GameScreen.bonusIndex;
                    }
                    break;
                case 2:
                    if (16 == GameScreen.gameType && 0 == GameScreen.awayScore) {
                        // In game type 16 at countdown 0, stage 6 is completed when the active player's
                        // side has scored: flags bit 8 for side 0, bit 4 for side 1.
                        if (6 == currentStage && ((0 == GameScreen.activePlayer && 0 != (flags & 8)) || (1 == GameScreen.activePlayer && 0 != (flags & 4)))) {
                            completeLesson();
                            break;
                        }
                        if (8 != requestedMode) {
                            fadeCounter = 8;
                        }
                    }
                    break;
                case 3:
                    lastSide = slotCount;
                    Unit.resetInput();
                    resetOffside();
                    if (requestedMode != 16 && requestedMode != 4) {
                        restoreFormation(0);
                        restoreFormation(1);
                    }
                    syncScoreboard(false);
                    displayFlags |= 8;
                    break;
                case 4:
                    lastSide = slotCount;
                    // A unit is removed on bit 4096, or on bit 2048 when cardFlags bit 8 was
                    // already set by an earlier event. Otherwise only bit 8 is set, in the else
                    // branch.
                    if ((flags & 4096) != 0 || ((flags & 2048) != 0 && (offender.cardFlags & 8) != 0)) {
                        offender.cardFlags |= 16;
                        offender.dead = true;
                        // a side left with fewer than seven players forfeits
                        int p = 11;
                        // Walks the eleven units from offender.posY + 10 down to
                        // offender.posY. The short-circuit decrements p only for dead units,
                        // so the fifth dead unit takes p from 7 to 6 and ends the match.
                        int i = offender.teamBase + 11;
                        while (i-- > offender.teamBase) {
                            if (!units[i].dead || --p >= 7) {
                                continue;
                            }
                            counters[offender.side] = 0;
                            counters[1 - offender.side] = 3;
                            displayFlags = (displayFlags & 60) | (1 - offender.side);
                            entities[0] = null;
                            // The requestedMode set here is already used by the entry switch in this
                            // same call, because currentMode is copied from requestedMode after the
                            // exit switch.
                            if (GameScreen.gameType != 64) {
                                requestedMode = 16;
                            } else {
                                GameScreen.setState(70);
                            }
                            break;
                        }
                        // substitutionRole 2 means two units are linked through substitutionPartner.
                        // Both ends are cleared so neither keeps the removed unit.
                        if (offender.substitutionRole == 2) {
                            offender.substitutionPartner.substitutionPartner = null;
                            offender.substitutionPartner.substitutionRole = 0;
                            offender.substitutionPartner = null;
                            offender.substitutionRole = 0;
                            GameScreen.ballIndex++;
                        }
                        if ((offender.flags & 1) != 0) {
                            int i2;
                            if (offender.side == 0) {
                                i2 = 0;
                            } else {
                                i2 = 16;
                            }
                            for (int i3 = 0; i3 < 11; i3++) {
                                Unit user = GameScreen.slots[i3 + i2];
                                if (!user.dead) {
                                    GameScreen.swapSlots(offender.squadSlot, user.squadSlot);
                                    break;
                                }
                            }
                        }
                    } else {
                        offender.cardFlags |= 8;
                        if ((offender.flags & 1) != 0) {
                            offender.requestState(32, true);
                        } else {
                            offender.requestState(17, true);
                        }
                    }
                    imageA = null;
                    imageB = null;
                    GameScreen.collectGarbage();
                    followedUnit = null;
                    restoreFormation(0);
                    restoreFormation(1);
                    recordingReplay = true;
                    break;
                case 5:
                    lastSide = slotCount;
                    break;
                case 6:
                    leader = null;
                    break;
                case 9:
                    markZoneFixed = false;
                    break;
                case 10:
                    if (GameScreen.gameType != 32) {
                        leader = null;
                    }
                    anchorPos = null;
                    cameraSpeed = 128;
                    break;
                case 13:
                    // Moves to the next course only on success (flags bits 4 or 8) and never past
                    // the last course. attemptNumber resets so the new course scores at full value.
                    if (adjustedValue < pageCount - 1 && (flags & 12) != 0) {
                        attemptNumber = 1;
                        adjustedValue++;
                    }
                    leader.setStateTimer(0);
                    break;
                case 14:
                    leader = null;
                    break;
                case 16:
                    displayFlags |= 8;
                    offsetsX = null;
                    flashImage = null;
                    offsetsZ = null;
                    offsetsY = null;
                    rareSceneryImage = null;
                    GameScreen.collectGarbage();
                    break;
                default:
                    break;
            }
            // The entry switch follows requestedMode as it stands after the exit work, which may have
            // redirected it.
            previousMode = currentMode;
            currentMode = requestedMode;
            // enter the new state
            switch (currentMode) {
                case 0:
                    GameScreen.showBanner(0, 3);
                    byte flagBits = sequenceBytes[GameScreen.settings[16]];
                    stadiumLayout = flagBits & 1;
                    setFlipped((flagBits & 2) != 2);
                    offsetsX = new int[150];
                    // 14 entries, one per trackPoints2 pair. offsetsY exists only when randomRange(0,
                    // 10) returns 0, and rareSceneryImage is loaded only then, so both may stay null.
                    offsetsZ = new int[(trackPoints2.length >> 1)];
                    if (Engine.randomRange(0, 10) == 0) {
                        offsetsY = new int[(curveD.length >> 1)];
                    }
                    GameScreen.openResource("/u");
                    // Each load takes (offset, length) in the opened resource, and the ranges sit
                    // back to back: 146 + 390 = 536 and 536 + 991 = 1527. When rareSceneryImage is not
                    // loaded, its range is skipped, not closed up.
                    flashImage = GameScreen.loadImageAt(0, 146);
                    if (offsetsY != null) {
                        rareSceneryImage = GameScreen.loadImageAt(146, 390);
                    }
                    imageC = GameScreen.loadImageAt(536, 991);
                    figureImage = GameScreen.loadImageAt(1527, 1492);
                    GameScreen.releaseBuffers();
                    glowImage = GameScreen.loadBoardImage(1);
                    int i4 = offsetsZ.length;
                    while (i4-- > 0) {
                        offsetsZ[i4] = Engine.randomRange(1, 10);
                    }
                    anchorX = startPositions[stadiumLayout][0];
                    anchorY = startPositions[stadiumLayout][1];
                    followedUnit = null;
                    anchorPos = new int[2];
                    anchorPos[0] = startPositions[stadiumLayout][2];
                    anchorPos[1] = startPositions[stadiumLayout][3];
                    setRecording(false);
                    focusCount = 0;
                    RaceCamera.placeBall(0, 0, 36, true);
                    Unit.setSpeedCap(93);
                    int i5 = units.length;
                    while (i5-- > 0) {
                        units[i5].requestState(12, true);
                    }
                    displayFlags &= 3;
                    AudioMidlet.playTrack(9, true);
                    focusLocked = false;
                    showOverlay = false;
                    break;
                case 1:
                    if (16 == GameScreen.gameType) {
                        if (7 <= currentStage) {
                            GameScreen.settings[22] = 3;
                            slotCount = GameScreen.opponentIndex;
                            kickOffSide = GameScreen.opponentIndex;
                            otherSide = GameScreen.activePlayer;
                        } else {
                            GameScreen.settings[22] = 1;
                            slotCount = GameScreen.activePlayer;
                            kickOffSide = GameScreen.activePlayer;
                            otherSide = GameScreen.opponentIndex;
                        }
                        resetUnitFlags(false, true);
                        units[11 * GameScreen.opponentIndex].ratings[5] = 0;
                    }
                    RaceCamera.placeBall(0, 0, 36, true);
                    followedUnit = null;
                    anchorPos = null;
                    anchorX = 0;
                    anchorY = 0;
                    if ((kickOffSide & 2) != 0) {
                        int temp = kickOffSide ^ 3;
                        kickOffSide = temp;
                        setCurrentSide(temp, false);
                        setFlipped(!flipped);
                    }
                    Unit.setHoldLine(0, -8704, 0, 8704, 0);
                    Unit.setHoldLine(0, 8704, 0, -8704, 1);
                    Unit.setKeepAwayRadius(2342, 0);
                    Unit.setKeepAwayRadius(2342, 1);
                    Unit.setTeamForces(80, 0);
                    Unit.setTeamForces(80, 1);
                    Unit.setSpeedCap(93);
                    // The limits are Unit.formationBounds[side][3] scaled by 256, one positive and one
                    // negative.
                    Unit.setBounds(0, -6720, 0, Unit.formationBounds[0][3] << 8, (-Unit.formationBounds[0][3]) << 8);
                    Unit.setBounds(1, 0, 6720, Unit.formationBounds[1][3] << 8, (-Unit.formationBounds[1][3]) << 8);
                    int j = units.length;
                    while (j-- > 0) {
                        units[j].requestState(24, true);
                        units[j].onPitch = true;
                    }
                    Unit[] defenders = findNearestList(slotCount, 2, 63, false, true);
                    // After the swap, defenders[0] has the smaller anchorY and gets the action
                    // that depends on who controls the side.
                    if (defenders[0].anchorY > defenders[1].anchorY) {
                        Unit tmp5 = defenders[0];
                        defenders[0] = defenders[1];
                        defenders[1] = tmp5;
                    }
                    if (GameScreen.activePlayer == slotCount) {
                        defenders[0].requestState(4, true);
                    } else {
                        defenders[0].requestState(22, true);
                    }
                    defenders[1].requestState(23, true);
                    setFocus(defenders[0]);
                    setFocus(findNearest(otherSide, 1, false, true));
                    Unit[] attackers = findNearestList(otherSide, 2, 63, false, true);
                    if (!(attackers[0] == null || attackers[1] == null || ((attackers[0].flags | attackers[1].flags) & 1) != 0)) {
                        if (attackers[0].anchorY > attackers[1].anchorY) {
                            Unit temp3 = attackers[0];
                            attackers[0] = attackers[1];
                            attackers[1] = temp3;
                        }
                        if (otherSide == 0) {
                            attackers[0].anchorX = -768;
                            attackers[1].anchorX = -512;
                        } else {
                            attackers[0].anchorX = 768;
                            attackers[1].anchorX = 512;
                        }
                        attackers[0].anchorY = -2854;
                        attackers[1].anchorY = 2854;
                    }
                    if (GameScreen.activePlayer == slotCount) {
                        Unit temp4 = findNearest(otherSide, 193, false, false);
                        if (temp4 != null) {
                            temp4.anchorY = 0;
                        }
                    }
                    if (GameScreen.gameType != 16) {
                        if (frameCounter != 2 || rangeR != 0) {
                            GameScreen.showBanner(240, 0);
                        } else {
                            GameScreen.showBanner(126, 0);
                        }
                        AudioMidlet.playTrack(3, false);
                        recordingReplay = true;
                    }
                    focusLocked = true;
                    showOverlay = true;
                    break;
                case 2:
                    flags = 0;
                    offender = null;
                    Unit.setTeamForces(66, 0);
                    Unit.setTeamForces(66, 1);
                    Unit.setSpeedCap(moveDeltas[0]);
                    if ((GameScreen.gameType & 20) != 0) {
                        resetOffside();
                    } else {
                        clockRunning = true;
                    }
                    focusLocked = true;
                    showOverlay = true;
                    break;
                case 3:
                    clockRunning = false;
                    if (0 != (flags & 12)) {
                        if ((GameScreen.gameType & 20) != 0) {
                            modeTimer = 64;
                            setCurrentSide(GameScreen.activePlayer, false);
                            break;
                        }
                        recordFramesLeft = 16;
                        // The clock value comes from the scaled time. min(rangeR, minDelay) *
                        // speedScale peaks at 43200 in phase 0, 86400 in phase 1, and 14400 /
                        // 28800 in phases 2 / 3. Dividing by 960 gives at most 45, 90, 15 and 30,
                        // and phases above 1 add 90 (15 becomes 105). Integer division can leave
                        // the top value one lower: with speedScale 7, 43200 / 7 = 6171, 6171 * 7 =
                        // 43197, and 43197 / 960 = 44.
                        int goalMinute = Math.min(rangeR, minDelay) * speedScale / 960;
                        if (frameCounter > 1) {
                            goalMinute += 90;
                        }
                        if (rangeR < minDelay) {
                            goalMinute++;
                        } else {
                            goalMinute |= 128;
                        }
                        // Credit goes to lastKicker if set, otherwise to activePiece.
                        Unit scoringUnit = lastKicker != null ? lastKicker : activePiece;
                        if ((flags & 4) != 0) {
                            recordGoal(1, scoringUnit, goalMinute);
                        } else {
                            recordGoal(0, scoringUnit, goalMinute);
                        }
                        modeTimer = 144;
                        AudioMidlet.stopPlayback();
                        AudioMidlet.playTrack(9, false);
                        chooseFocusUnit();
                        break;
                    }
                    if (0 != (flags & 1536)) {
                        AudioMidlet.playTrack(4, false);
                        GameScreen.showBanner(138, 0);
                        modeTimer = 64;
                        bonusValues[12 + offender.side]++;
                    } else if (GameScreen.gameType != 64 && rangeR >= minDelay) {
                        if (frameCounter == 3 || frameCounter == 1) {
                            AudioMidlet.playTrack(6, false);
                            GameScreen.showBanner(122, 0);
                        } else {
                            AudioMidlet.playTrack(5, false);
                            GameScreen.showBanner(168, 0);
                        }
                        modeTimer = 72;
                    } else if (GameScreen.gameType == 64 && elapsedTime > 4800) {
                        GameScreen.showBanner(13, 0);
                        modeTimer = 72;
                    } else if (0 != (flags & 256)) {
                        AudioMidlet.playTrack(4, false);
                        GameScreen.showBanner(305, 0);
                        modeTimer = 64;
                        bonusValues[15 + offsidePlayer.side]++;
                    } else if (0 != (flags & 3)) {
                        if ((GameScreen.gameType & 20) != 0) {
                            offender = units[GameScreen.opponentIndex * 11];
                            modeTimer = 64;
                        } else {
                            offender = activePiece;
                            modeTimer = 64;
                        }
                        AudioMidlet.playTrack(4, false);
                        GameScreen.showBanner(369, 0);
                    } else if (0 != (flags & 48)) {
                        if ((GameScreen.gameType & 20) != 0) {
                            offender = units[GameScreen.opponentIndex * 11];
                            modeTimer = 64;
                        } else {
                            offender = activePiece;
                            modeTimer = 64;
                        }
                        AudioMidlet.playTrack(4, false);
                        if ((0 != (flags & 16)) ^ (0 != offender.side)) {
                            GameScreen.showBanner(86, 0);
                        } else {
                            GameScreen.showBanner(164, 0);
                        }
                    }
                    Unit.setSpeedCap(37);
                    break;
                case 4:
                    recordingReplay = false;
                    followedUnit = offender;
                    offender.setStateTimer(-1);
                    offender.velX = 0;
                    offender.velY = 0;
                    // Places the unit 768 beyond restartX, away from the centre line. A restartX of 0
                    // counts as the negative side.
                    if (restartX > 0) {
                        offender.posX = restartX + 768;
                    } else {
                        offender.posX = restartX - 768;
                    }
                    offender.posY2 = restartY;
                    offender.requestState(29, true);
                    Unit.setKeepAwayRadius(1280, 0);
                    Unit.setKeepAwayRadius(1280, 1);
                    Unit.setTeamForces(98, 0);
                    Unit.setTeamForces(98, 1);
                    Unit.setSpeedCap(37);
                    setFocus(offender);
                    GameScreen.openResource("/u");
                    GameScreen.readBufferA(3379, 389);
                    // Without bit 4096, imageA is unpatched, and imageB is the patched image only
                    // if cardFlags bit 8 was already set. With bit 4096, imageA itself is patched.
                    if (0 == (flags & 4096)) {
                        imageA = GameScreen.createCrcImage(83);
                        if (0 != (offender.cardFlags & 8)) {
                            GameScreen.readBufferB(3768, 6);
                            System.arraycopy(GameScreen.auxBuffer, 0, GameScreen.assetData, 77, 6);
                            imageB = GameScreen.createCrcImage(83);
                        }
                    } else {
                        GameScreen.readBufferB(3768, 6);
                        System.arraycopy(GameScreen.auxBuffer, 0, GameScreen.assetData, 77, 6);
                        imageA = GameScreen.createCrcImage(83);
                    }
                    GameScreen.releaseBuffers();
                    messageTimer = 0;
                    modeTimer = 64;
                    break;
                case 5:
                    modeTimer = 48;
                    // In phase 4, each attempt lowers the side's remaining count. A success adds 1
                    // to the low byte plus 1 << (shootoutRound * 2 + 8); a miss adds 2 << that shift.
                    // For example, shootoutRound 2 gives shift 12, so 4096 for a success and 8192 for
                    // a miss.
                    if (frameCounter == 4) {
                        counters[slotCount + 4]--;
                        if ((flags & 12) != 0) {
                            counters[slotCount + 2]++;
                            counters[slotCount + 2] += 1 << ((shootoutRound << 1) + 8);
                        } else {
                            counters[slotCount + 2] += 2 << ((shootoutRound << 1) + 8);
                        }
                        if ((counters[2] & 255) > (counters[3] & 255) + counters[5]) {
                            displayFlags = (displayFlags & 8) | 16;
                        } else if ((counters[2] & 255) + counters[4] < (counters[3] & 255)) {
                            displayFlags = (displayFlags & 8) | 1 | 16;
                        }
                    } else {
                        if ((flags & 12) != 0) {
                            counters[slotCount + 4]++;
                            counters[slotCount + 2] |= 262144;
                        } else {
                            counters[slotCount + 2] |= 524288;
                        }
                        if (slotCount == 1 && counters[4] != counters[5]) {
                            if (counters[4] > counters[5]) {
                                displayFlags = (displayFlags & 8) | 16;
                            } else {
                                displayFlags = (displayFlags & 8) | 1 | 16;
                            }
                        }
                    }
                    if (GameScreen.gameType != 128 && (displayFlags & 2) == 0) {
                        requestedMode = 16;
                        break;
                    } else {
                        nextShootoutTaker().requestState(37, true);
                        focusLocked = true;
                        showOverlay = false;
                        break;
                    }
                case 6:
                    anchorPos = new int[2];
                    int dx = 13259;
                    if ((flags & 16) != 0) {
                        dx = -dx;
                    }
                    int dy = -8523;
                    if ((flags & 64) != 0) {
                        dy = -dy;
                    }
                    RaceCamera.placeBall(dx, dy, 36, true);
                    bonusValues[slotCount + 9]++;
                    setupCorner(null);
                    AudioMidlet.playTrack(4, false);
                    focusLocked = true;
                    showOverlay = true;
                    break;
                case 7:
                    int dx2 = 12032;
                    if ((flags & 16) != 0) {
                        dx2 = -dx2;
                    }
                    int dy2 = -2345;
                    if ((flags & 64) != 0) {
                        dy2 = -dy2;
                    }
                    RaceCamera.placeBall(dx2, dy2, 36, true);
                    Unit.setSpeedCap(125);
                    Unit focus = findNearest(slotCount, 254, false, true);
                    int i6 = units.length;
                    while (i6-- > 0) {
                        if (units[i6] != focus) {
                            units[i6].requestState(21, true);
                        } else if (slotCount == GameScreen.activePlayer) {
                            units[i6].requestState(9, true);
                            setFocus(units[i6]);
                        } else {
                            units[i6].requestState(34, true);
                        }
                    }
                    Unit.setBounds(0, -4480, 2240, Unit.formationBounds[0][3] << 8, (-Unit.formationBounds[0][3]) << 8);
                    Unit.setBounds(1, -2240, 4480, Unit.formationBounds[1][3] << 8, (-Unit.formationBounds[1][3]) << 8);
                    Unit.resetPositions();
                    Unit other = findNearest(slotCount, 251, false, true);
                    if (other != focus) {
                        if (slotCount == 0) {
                            other.posX = -8064;
                        } else {
                            other.posX = 8064;
                        }
                        if (other.posY2 > 0) {
                            other.posY2 = 4352;
                        } else {
                            other.posY2 = -4352;
                        }
                    }
                    AudioMidlet.playTrack(4, false);
                    focusLocked = true;
                    showOverlay = true;
                    break;
                case 8:
                    lastSide = slotCount;
                    // teamLines[side][0] gives the x of the axis. Its direction flips with the
                    // side.
                    int x = teamLines[slotCount][0];
                    if (slotCount == 0) {
                        Unit.setHoldLine(x, 8704, x, -8704, 0);
                        Unit.setHoldLine(x, 8704, x, -8704, 1);
                    } else {
                        Unit.setHoldLine(x, -8704, x, 8704, 0);
                        Unit.setHoldLine(x, -8704, x, 8704, 1);
                    }
                    Unit.setTeamForces(82, 0);
                    Unit.setTeamForces(82, 1);
                    focusLocked = true;
                    showOverlay = true;
                    break;
                case 9:
                    if ((flags & 2) != 0) {
                        // Flags bit 2 picks the negative-y end. The clip window starts 3360 left
                        // of restartX.
                        RaceCamera.placeBall(restartX, -8864, 512, true);
                        Unit.setHoldLine(-13440, -8448, 13440, -8448, slotCount);
                        setMarkZone(restartX - 3360, -4352);
                    } else {
                        RaceCamera.placeBall(restartX, 9120, 512, true);
                        Unit.setHoldLine(13440, 8192, -13440, 8192, slotCount);
                        setMarkZone(restartX - 3360, 8704);
                    }
                    Unit.setKeepAwayRadius(2432, otherSide);
                    Unit.setTeamForces(98, otherSide);
                    Unit.setKeepAwayRadius(1792, slotCount);
                    Unit.setTeamForces(114, slotCount);
                    Unit.setSpeedCap(65);
                    if (slotCount == GameScreen.activePlayer) {
                        Unit[] defenders2 = findNearestList(slotCount, 3, 193, false, true);
                        defenders2[0].requestState(5, true);
                        setFocus(defenders2[1]);
                        // cursorEntity is used without a check, so it must be set before state 9 is
                        // entered.
                        cursorEntity.setFacePoint(768, 1280);
                        cursorEntity.requestState(6, true);
                        defenders2[2].setFacePoint(-768, 3840);
                        defenders2[2].requestState(26, true);
                        Unit[] attackers2 = findNearestList(otherSide, 2, 193, false, false);
                        if (attackers2[0] != null) {
                            // These positions are one unit off the ones given to cursorEntity and
                            // defenders2[2] above.
                            attackers2[0].setFacePoint(768, 1281);
                        }
                        if (attackers2[1] != null) {
                            attackers2[1].setFacePoint(-768, 3841);
                        }
                    } else {
                        Unit[] attackers3 = findNearestList(slotCount, 3, 193, false, true);
                        attackers3[0].requestState(25, true);
                        attackers3[1].setFacePoint(768, 1280);
                        attackers3[1].requestState(27, true);
                        attackers3[2].setFacePoint(-768, 3840);
                        attackers3[2].requestState(26, true);
                        setFocus(findNearest(otherSide, 193, false, true));
                        cursorEntity.setFacePoint(0, 2432);
                        cursorEntity.requestState(6, true);
                    }
                    AudioMidlet.playTrack(4, false);
                    focusLocked = true;
                    showOverlay = false;
                    break;
                case 10:
                    setupFreeKick(leader);
                    GameScreen.showBanner(152, 0);
                    AudioMidlet.playTrack(4, false);
                    focusLocked = true;
                    showOverlay = true;
                    break;
                case 11:
                    recordingReplay = false;
                    activePiece = null;
                    lastKicker = null;
                    Unit.setHoldLine(0, -8704, 0, 8704, 0);
                    Unit.setHoldLine(0, 8704, 0, -8704, 1);
                    setFlipped(false);
                    // In a pageTable row, [0] and [1] are the start point, and [2] and [3] are
                    // the two flags read by updateScore.
                    anchorX = pageTable[adjustedValue][0];
                    anchorY = pageTable[adjustedValue][1];
                    restartX = anchorX;
                    restartY = anchorY;
                    Unit.resetInput();
                    setCurrentSide(0, false);
                    resetOffside();
                    syncScoreboard(false);
                    int j2 = units.length;
                    while (j2-- > 0) {
                        Unit user2 = units[j2];
                        if ((user2.flags & 1) != 0) {
                            user2.requestState(32, true);
                        } else {
                            user2.requestState(17, true);
                        }
                    }
                    timerStart = 0;
                    elapsedTime = 0;
                    clockRunning = true;
                    break;
                case 12:
                    flags = 0;
                    offender = null;
                    Unit.setTeamForces(66, 0);
                    Unit.setTeamForces(66, 1);
                    Unit.setSpeedCap(moveDeltas[0]);
                    resetOffside();
                    focusLocked = true;
                    showOverlay = true;
                    leader.setStateTimer(-1);
                    break;
                case 13:
                    modeTimer = 64;
                    break;
                case 14:
                    lastSide = slotCount;
                    setupPenalty(null);
                    GameScreen.showBanner(153, 0);
                    AudioMidlet.playTrack(4, false);
                    focusLocked = true;
                    showOverlay = false;
                    break;
                case 15:
                    lastSide = slotCount;
                    flags = 0;
                    offender = null;
                    setFlipped(slotCount == 1);
                    int k = units.length;
                    while (k-- > 0) {
                        Unit current = units[k];
                        current.posX = (current.moveSpeed << 8) - 1536 + Engine.randomRange(0, 256);
                        if (current.side == 0) {
                            current.posY2 = 256 + Engine.randomRange(0, 1024);
                        } else {
                            current.posY2 = -256 - Engine.randomRange(0, 1024);
                        }
                        current.requestState(29, true);
                    }
                    Unit user3 = nextShootoutTaker();
                    placePenaltyPair(user3);
                    if (GameScreen.gameType != 128 && frameCounter == 4 && slotCount == 0 && shootoutRound == 0) {
                        GameScreen.showBanner(310, 0);
                    }
                    AudioMidlet.playTrack(4, false);
                    statusText = user3.label;
                    setRecording(true);
                    focusLocked = true;
                    showOverlay = false;
                    break;
                case 16:
                    if (GameScreen.gameType == 128) {
                        bannerTimer = 64;
                        modeTimer = 64;
                        focusCount = 7;
                        displayFlags |= 2;
                    } else if ((displayFlags & 2) != 0) {
                        AudioMidlet.playTrack(9, true);
                        modeTimer = 16;
                        focusCount = 7;
                    } else {
                        AudioMidlet.playTrack(9, true);
                        chooseFocusUnit();
                        followedUnit = Unit.gatherLeader;
                        followSpeed = 80;
                        // When the winner bits match the active player, the intro set is reloaded.
                        // glowImage reuses imageF instead of being read again.
                        if ((displayFlags & 3) == GameScreen.activePlayer) {
                            focusCount = 0;
                            offsetsX = new int[150];
                            offsetsZ = new int[(trackPoints2.length >> 1)];
                            if (Engine.randomRange(0, 10) == 0) {
                                offsetsY = new int[(curveD.length >> 1)];
                            }
                            glowImage = imageF;
                            GameScreen.openResource("/u");
                            flashImage = GameScreen.loadImageAt(0, 146);
                            if (offsetsY != null) {
                                rareSceneryImage = GameScreen.loadImageAt(146, 390);
                            }
                            GameScreen.releaseBuffers();
                            int i8 = offsetsZ.length;
                            while (i8-- > 0) {
                                offsetsZ[i8] = Engine.randomRange(1, 10);
                            }
                        } else if (frameCounter == 4 || frameCounter == 5) {
                            focusCount = 1;
                        } else {
                            focusCount = 2;
                        }
                        displayFlags &= 51;
                        focusLocked = false;
                        showOverlay = false;
                    }
                    break;
                default:
                    break;
            }
        }
        // per-tick update; leaving the switch by "break tick" advances the sub-step
        tick: switch (currentMode) {
            case 0:
                if ((focusCount < 9 || modeTimer > 3) && (GameScreen.keyState[4] & 32) != 0) {
                    modeTimer = 3;
                    focusCount = 9;
                }
                switch (focusCount) {
                    case 0:
                    case 1:
                    case 5:
                    case 8:
                        if (Engine.distance(anchorPos[0] - anchorX, anchorPos[1] - anchorY) < 128 && ++focusCount == 1) {
                            anchorPos[0] = startPositions[stadiumLayout][4];
                            anchorPos[1] = startPositions[stadiumLayout][5];
                            return;
                        }
                        break;
                    case 2: {
                        // Watches the first live side-1 unit in Unit.entryOrder. Dead ones are skipped,
                        // and if all are dead the step never advances.
                        int i9 = 0;
                        while (i9 < Unit.entryOrder.length) {
                            Unit candidate = units[11 + Unit.entryOrder[i9]];
                            if (candidate.dead) {
                                i9++;
                                continue;
                            }
                            if (candidate.focusY > 1) {
                                anchorPos[0] = startPositions[stadiumLayout][6];
                                anchorPos[1] = startPositions[stadiumLayout][7];
                                cameraSpeed = 96;
                                focusCount++;
                                return;
                            }
                            break;
                        }
                        return;
                    }
                    case 3:
                    case 6: {
                        int q2 = 0;
                        if (focusCount == 3) {
                            q2 = 11;
                        }
                        int j3 = 0;
                        while (j3 < Unit.entryOrder.length) {
                            Unit candidate = units[q2 + Unit.entryOrder[j3]];
                            if (candidate.dead) {
                                j3++;
                                continue;
                            }
                            if (candidate.moveSpeed == 0) {
                                modeTimer = 32;
                                focusCount++;
                                return;
                            }
                            break;
                        }
                        return;
                    }
                    case 4:
                        if (modeTimer != 0) {
                            modeTimer--;
                            return;
                        }
                        anchorPos[0] = startPositions[stadiumLayout][8];
                        anchorPos[1] = startPositions[stadiumLayout][9];
                        break tick;
                    case 7:
                        if (modeTimer != 0) {
                            modeTimer--;
                            return;
                        }
                        anchorPos[0] = startPositions[stadiumLayout][10];
                        anchorPos[1] = startPositions[stadiumLayout][11];
                        modeTimer = 32;
                        break tick;
                    default:
                        if (modeTimer != 0) {
                            if (--modeTimer == 2) {
                                fadeCounter = 8;
                                return;
                            }
                            break;
                        }
                        AudioMidlet.stopPlayback();
                        requestedMode = 1;
                        break;
                }
                return;
            case 1:
                return;
            case 2:
                updateAim();
                return;
            case 3:
                if (modeTimer != 0) {
                    modeTimer--;
                    if ((flags & 12) != 0 && (GameScreen.gameType & 20) == 0) {
                        if (modeTimer == 120) {
                            followedUnit = Unit.gatherLeader;
                        } else if (modeTimer == 96) {
                            GameScreen.showBanner(0, 1);
                            displayFlags = (displayFlags & 3) | 4;
                            focusLocked = false;
                            showOverlay = false;
                        } else if (modeTimer == 80) {
                            bannerTimer = 64;
                        }
                        if (modeTimer > 2 && (GameScreen.keyState[4] & 32) != 0) {
                            modeTimer = 2;
                            bannerTimer = 0;
                        }
                    } else if ((flags & 1536) == 0 && (frameCounter == 1 || frameCounter == 3) && rangeR >= minDelay && modeTimer == 40) {
                        int winner = -1;
                        if (GameScreen.isDecidingLeg()) {
                            winner = GameScreen.aggregateWinner(GameScreen.dataBytes[GameScreen.playerFixture << 1] * 3, GameScreen.dataBytes[(GameScreen.playerFixture << 1) + 1] * 3, counters);
                        } else if (counters[0] > counters[1]) {
                            winner = 0;
                        } else if (counters[0] < counters[1]) {
                            winner = 1;
                        } else if (GameScreen.settings[14] == 0) {
                            winner = 2;
                        }
                        if (winner != -1) {
                            if (winner != 2) {
                                displayFlags &= 60;
                            }
                            displayFlags |= winner;
                            requestedMode = 16;
                            return;
                        }
                    }
                    if (modeTimer == 2) {
                        fadeCounter = 8;
                    }
                    return;
                }
                if (GameScreen.gameType == 64 && elapsedTime > 4800) {
                    GameScreen.setState(70);
                    return;
                }
                if ((flags & 12) != 0) {
                    AudioMidlet.stopPlayback();
                    if (GameScreen.gameType == 64 && (flags & 8) != 0) {
                        GameScreen.setState(70);
                        return;
                    }
                    if ((GameScreen.gameType & 20) == 0) {
                        startReplay(true);
                    }
                    requestedMode = 1;
                    return;
                }
                if ((flags & 6144) != 0) {
                    requestedMode = 4;
                    return;
                }
                if ((flags & 512) != 0) {
                    setCurrentSide(offender.side, true);
                    requestedMode = 14;
                    return;
                }
                if ((flags & 1024) != 0) {
                    setCurrentSide(offender.side, true);
                    requestedMode = 10;
                    return;
                }
                // Each phase end sets the next phase through setPeriod. Phase 3 goes straight to
                // state 15.
                if (GameScreen.gameType != 64 && rangeR >= minDelay) {
                    setRecording(false);
                    switch (frameCounter) {
                        case 0:
                            setPeriod(1);
                            Unit.advanceAllUnits(15);
                            GameScreen.periodBreakTitle = 168;
                            GameScreen.periodBreakLabel = 358;
                            break;
                        case 1:
                            setPeriod(2);
                            Unit.advanceAllUnits(1);
                            GameScreen.periodBreakTitle = 273;
                            GameScreen.periodBreakLabel = 356;
                            break;
                        case 2:
                            setPeriod(3);
                            GameScreen.periodBreakTitle = 168;
                            GameScreen.periodBreakLabel = 358;
                            break;
                        case 3:
                            setPeriod(4);
                            setCurrentSide(0, false);
                            requestedMode = 15;
                            if (!GameScreen.checkScenarioGoal(false)) {
                                GameScreen.periodBreakTitle = 273;
                                GameScreen.periodBreakLabel = 357;
                                GameScreen.setState(48);
                            }
                            return;
                        default:
                            setPeriod(frameCounter + 1);
                            break;
                    }
                    // If checkScenarioGoal is false, bit 2 marks a side swap for the next state 1
                    // entry, and state 48 is shown first.
                    if (GameScreen.checkScenarioGoal(false)) {
                        requestedMode = 17;
                        return;
                    }
                    kickOffSide |= 2;
                    requestedMode = 1;
                    GameScreen.setState(48);
                    return;
                }
                if ((flags & 256) != 0) {
                    setCurrentSide(offsidePlayer.side, true);
                    requestedMode = 10;
                    offsidePlayer.offsideFlags = 0;
                    offsidePlayer = null;
                    return;
                }
                if ((flags & 3) != 0) {
                    setCurrentSide(offender.side, true);
                    requestedMode = 9;
                    return;
                }
                // Bits 16 and 32 both hand the restart to the side opposite offender's. Whether
                // state 6 or 7 follows depends on the bit and that side.
                if ((flags & 16) != 0) {
                    if (offender.side != 0) {
                        setCurrentSide(0, false);
                        requestedMode = 7;
                        return;
                    }
                    setCurrentSide(1, false);
                    requestedMode = 6;
                    return;
                }
                if ((flags & 32) != 0) {
                    if (offender.side == 0) {
                        setCurrentSide(1, false);
                        requestedMode = 7;
                        return;
                    }
                    setCurrentSide(0, false);
                    requestedMode = 6;
                    return;
                }
                if ((flags & 17) == 0) {
                    requestedMode = 2;
                }
                return;
            case 4:
                RaceCamera.placeBall(restartX, restartY, 36, true);
                if (modeTimer == 0) {
                    setCurrentSide(offender.side, true);
                    if ((flags & 512) != 0) {
                        requestedMode = 14;
                        return;
                    } else if ((flags & 1024) != 0) {
                        requestedMode = 10;
                        return;
                    } else {
                        requestedMode = 2;
                        return;
                    }
                }
                if (--modeTimer == 2) {
                    fadeCounter = 8;
                }
                return;
            case 5:
                if (modeTimer != 0) {
                    if (--modeTimer == 2 && (displayFlags & 2) != 0) {
                        fadeCounter = 8;
                    }
                    return;
                } else if ((displayFlags & 2) == 0) {
                    nextShootoutTaker().requestState(29, true);
                    requestedMode = 16;
                    return;
                } else {
                    setCurrentSide(slotCount, true);
                    if (slotCount == 0) {
                        shootoutRound++;
                        if (frameCounter == 5) {
                            counters[2] &= -786433;
                            counters[3] &= -786433;
                        } else if (shootoutRound == 5) {
                            setPeriod(5);
                        }
                    }
                    requestedMode = 15;
                    return;
                }
            case 6:
                switch (focusCount) {
                    case 0:
                        if (modeTimer != 0) {
                            modeTimer--;
                            if ((GameScreen.gameType & 20) == 0 && modeTimer == 8) {
                                AudioMidlet.playTrack(9, false);
                                return;
                            }
                            break;
                        }
                        if (slotCount == GameScreen.activePlayer) {
                            int tmp = pairBuffer[0];
                            pairBuffer[0] = anchorPos[0];
                            anchorPos[0] = tmp;
                            int tmp2 = pairBuffer[1];
                            pairBuffer[1] = anchorPos[1];
                            anchorPos[1] = tmp2;
                            cameraSpeed = 240;
                            modeTimer = 40;
                            break tick;
                        }
                        focusCount = 3;
                        return;
                    case 1:
                        if (modeTimer != 0 && (GameScreen.keyState[4] & -65) == 0) {
                            if (Engine.abs(anchorPos[0] - anchorX) < 128 && Engine.abs(anchorPos[1] - anchorY) < 128) {
                                modeTimer--;
                                return;
                            }
                            break;
                        }
                        anchorPos[0] = pairBuffer[0];
                        anchorPos[1] = pairBuffer[1];
                        break tick;
                    case 2:
                        if (Engine.abs(anchorPos[0] - anchorX) < 128 && Engine.abs(anchorPos[1] - anchorY) < 128) {
                            break tick;
                        }
                        break;
                    case 3:
                        // Waits for lastKicker (a kick), then releases the camera and clears flags.
                        // clockRunning is set only outside game types with mask 20.
                        if (lastKicker != null) {
                            anchorPos = null;
                            cameraSpeed = 128;
                            Unit.setTeamForces(66, 0);
                            Unit.setTeamForces(66, 1);
                            flags = 0;
                            offender = null;
                            if ((GameScreen.gameType & 20) == 0) {
                                clockRunning = true;
                            }
                            focusCount++;
                            return;
                        }
                        break;
                    default:
                        updateAim();
                        if ((RaceCamera.cameraX < 10624 && RaceCamera.cameraX > -10624) || (RaceCamera.cameraX > 0 && slotCount == 1) || (RaceCamera.cameraX < 0 && slotCount == 0)) {
                            requestedMode = 2;
                        }
                        break;
                }
                return;
            case 7:
                if (RaceCamera.velX != 0) {
                    requestedMode = 2;
                }
                return;
            case 8:
                updateFocus();
                return;
            case 9:
                if ((RaceCamera.cameraY < 8704 && RaceCamera.cameraY > -8704) || RaceCamera.cameraZ <= 36) {
                    requestedMode = 2;
                }
                return;
            case 10:
                switch (focusCount) {
                    case 0:
                        if (modeTimer != 0) {
                            modeTimer--;
                            if ((GameScreen.gameType & 52) == 0 && modeTimer == 8) {
                                AudioMidlet.playTrack(9, false);
                                return;
                            }
                            break;
                        }
                        if (slotCount == GameScreen.activePlayer) {
                            int tmp3 = pairBuffer[0];
                            pairBuffer[0] = anchorPos[0];
                            anchorPos[0] = tmp3;
                            int tmp4 = pairBuffer[1];
                            pairBuffer[1] = anchorPos[1];
                            anchorPos[1] = tmp4;
                            cameraSpeed = 240;
                            modeTimer = 40;
                            break tick;
                        }
                        focusCount = 3;
                        return;
                    case 1:
                        if (modeTimer != 0 && (GameScreen.keyState[4] & -65) == 0) {
                            if (Engine.abs(anchorPos[0] - anchorX) < 128 && Engine.abs(anchorPos[1] - anchorY) < 128) {
                                modeTimer--;
                                return;
                            }
                            break;
                        }
                        anchorPos[0] = pairBuffer[0];
                        anchorPos[1] = pairBuffer[1];
                        break tick;
                    case 2:
                        if (Engine.abs(anchorPos[0] - anchorX) < 128 && Engine.abs(anchorPos[1] - anchorY) < 128 && GameScreen.awayScore == 0) {
                            // In game type 32 the timer starts once the camera settles, and
                            // elapsedTime counts from timerStart.
                            if (GameScreen.gameType == 32) {
                                timerStart = rangeR;
                            }
                            focusCount++;
                            return;
                        }
                        break;
                    default:
                        if (GameScreen.gameType == 32) {
                            elapsedTime = rangeR - timerStart;
                        }
                        if (lastKicker != null) {
                            if (GameScreen.gameType == 32) {
                                requestedMode = 12;
                                return;
                            }
                            requestedMode = 2;
                            return;
                        }
                        computeOffsideLine(0);
                        computeOffsideLine(1);
                        markOffsidePositions(0);
                        markOffsidePositions(1);
                        break;
                }
                return;
            case 11:
                requestedMode = 10;
                return;
            case 12:
                elapsedTime = rangeR - timerStart;
                // ballZone bits 4 or 8 end the attempt with that result. Otherwise the attempt
                // ends, with bit 16384 added, when the camera stops, reports any state, or a unit
                // other than leader (or units[11], for activePiece) takes over.
                if ((RaceCamera.ballZone & 12) != 0) {
                    flags |= RaceCamera.ballZone;
                    requestedMode = 13;
                    return;
                }
                if ((RaceCamera.velX == 0 && RaceCamera.velY == 0 && RaceCamera.velZ == 0) || RaceCamera.ballZone != 0 || (lastKicker != null && lastKicker != leader) || (activePiece != null && activePiece != leader && activePiece != units[11])) {
                    flags |= RaceCamera.ballZone | 16384;
                    requestedMode = 13;
                }
                return;
            case 13:
                // Counts down from the 64 set on entry. The fade at 2 runs only on failure.
                // Success goes to state 69; failure adds one to attemptNumber. Both pass through state
                // 11, which hands straight back to state 10.
                modeTimer--;
                if ((flags & 12) == 0 && modeTimer == 2) {
                    fadeCounter = 8;
                }
                if (modeTimer <= 0) {
                    if ((flags & 12) != 0) {
                        GameScreen.setState(69);
                    } else {
                        attemptNumber++;
                    }
                    requestedMode = 11;
                }
                return;
            case 14:
                if (RaceCamera.velX != 0) {
                    anchorPos = null;
                    requestedMode = 2;
                    return;
                }
                computeOffsideLine(0);
                computeOffsideLine(1);
                markOffsidePositions(0);
                markOffsidePositions(1);
                return;
            case 15:
                if (RaceCamera.velX != 0) {
                    anchorPos[1] = 0;
                    if (slotCount == 0) {
                        anchorPos[0] = 12416;
                    } else {
                        anchorPos[0] = -12416;
                    }
                }
                if (RaceCamera.ballZone != 0 || (activePiece != null && Engine.distance(RaceCamera.velX, RaceCamera.velY) < 32)) {
                    flags |= RaceCamera.ballZone;
                    requestedMode = 5;
                }
                return;
            case 16:
                if (focusCount <= 7 && (GameScreen.keyState[4] & 32) != 0) {
                    modeTimer = 0;
                    focusCount = 7;
                }
                switch (focusCount) {
                    case 0:
                        // Steps 0 to 6 wait until followedUnit is within 768 of a point. In this
                        // state, a plain break out of the step switch also advances the step,
                        // unlike states 0, 6 and 10.
                        if (Engine.distance(followedUnit.posX - Unit.gatherX, followedUnit.posY2 - Unit.gatherY) <= 768) {
                            anchorPos = new int[2];
                            anchorPos[0] = followedUnit.posX;
                            anchorPos[1] = followedUnit.posY2 + 2235;
                            followedUnit = null;
                            modeTimer = 64;
                            focusCount = 7;
                            return;
                        }
                        return;
                    case 1:
                        if (Engine.distance(followedUnit.posX - anchorX, followedUnit.posY2 - anchorY) <= 768) {
                            modeTimer = 32;
                            focusCount = 7;
                            return;
                        }
                        return;
                    case 2:
                    case 4:
                    case 6:
                        if (Engine.distance(followedUnit.posX - anchorX, followedUnit.posY2 - anchorY) <= 768) {
                            modeTimer = 16;
                            break;
                        }
                        return;
                    case 3:
                        if (modeTimer != 0) {
                            modeTimer--;
                            return;
                        }
                        followedUnit = findNearest(GameScreen.activePlayer, followedUnit.flags, true, true);
                        break;
                    case 5:
                        if (modeTimer != 0) {
                            modeTimer--;
                            return;
                        }
                        followedUnit = findNearest(GameScreen.activePlayer, 254, true, true);
                        break;
                    case 7:
                        if (modeTimer != 0) {
                            modeTimer--;
                            return;
                        }
                        AudioMidlet.stopPlayback();
                        // Game type 128 goes to state 52. Otherwise state 49 follows only when
                        // checkScenarioGoal(true) fails.
                        if (GameScreen.gameType == 128) {
                            GameScreen.setState(52);
                            break;
                        }
                        if (!GameScreen.checkScenarioGoal(true)) {
                            GameScreen.setState(49);
                        }
                        break;
                    default:
                        return;
                }
                break;
            default:
                return;
        }
        focusCount++;
    }

    /**
     * Stores the phase in frameCounter and sets the window rangeR..minDelay. Phases 0 and 1
     * take 43200 / speedScale each, with phase 1 continuing where phase 0 ended. Phases 2 and 3
     * take 14400 / speedScale each. speedScale must not be 0. For example, speedScale 60 gives
     * 0..720, 720..1440, 0..240 and 240..480. Phases 4 and up leave both values as they were.
     */
    private static void setPeriod(int newPeriod) {
        frameCounter = newPeriod;
        switch (newPeriod) {
            case 0:
                rangeR = 0;
                minDelay = 43200 / speedScale;
                return;
            case 1:
                rangeR = 43200 / speedScale;
                minDelay = 86400 / speedScale;
                return;
            case 2:
                rangeR = 0;
                minDelay = 14400 / speedScale;
                return;
            case 3:
                rangeR = 14400 / speedScale;
                minDelay = 28800 / speedScale;
                break;
            default:
                break;
        }
    }

    /**
     * Adds one attempt's score to bestTotal from distance, angle and time. Each part is at least
     * 100, and the sum is divided by divisor and then scaled by the course flags and settings[2].
     */
    public static final void updateScore() {
        shotDistance = Engine.distance(restartX - 13440, restartY);
        if (shotDistance > 6400) {
            distanceScore = 100 + (((shotDistance - 6400) * 60) >> 8);
        } else {
            distanceScore = 100 + (((6400 - shotDistance) * 105) >> 8);
        }
        rawScore = distanceScore;
        shotAngle = Engine.angleOf(13440 - restartX, -restartY);
        if (shotAngle > 128) {
            shotAngle = 256 - shotAngle;
        }
        angleScore = 100 + (shotAngle * 14);
        rawScore += angleScore;
        if (elapsedTime >= 128) {
            timeScore = 100;
        } else {
            timeScore = 100 + (((128 - elapsedTime) * 2400) >> 8);
        }
        rawScore += timeScore;
        dividedScore = rawScore / attemptNumber;
        // Courses are scaled in 256ths by flags [3] and [2]: 1/1 full, 1/0 by 179, 0/1 by 128, 0/0
        // by 76. A dividedScore of 1000 gives 1000, 699, 500 and 296.
        if (pageTable[adjustedValue][3] == 1 && pageTable[adjustedValue][2] == 1) {
            courseScore = dividedScore;
        } else if (pageTable[adjustedValue][3] == 1 && pageTable[adjustedValue][2] == 0) {
            courseScore = (dividedScore * 179) >> 8;
        } else if (pageTable[adjustedValue][3] == 0 && pageTable[adjustedValue][2] == 1) {
            courseScore = (dividedScore << 7) >> 8;
        } else {
            courseScore = (dividedScore * 76) >> 8;
        }
        levelScore = courseScore;
        switch (GameScreen.settings[2]) {
            case 0:
                levelScore = (levelScore * 204) >> 8;
                break;
            case 2:
                levelScore = (levelScore * 307) >> 8;
                break;
            case 3:
                levelScore = (levelScore * 358) >> 8;
                break;
            default:
                break;
        }
        bestTotal += levelScore;
    }
}
