public final class Unit {

    private static int scaleA = Engine.convert(0x1400);
    private static int scaleB = Engine.convert(0x333333);
    /**
     * Keep this above tableU. Static fields are set in textual order, and sizeR is not a
     * compile-time constant, so tableU would read it as 0 if it were declared later.
     */
    private static final int sizeR = Engine.scaleX(0x50);
    private static final int sizeS = Engine.scaleX(0x20);
    private static final int tableT;
    // tableT is assigned inside this initializer so that scaleX is called only once for it
    private static final int tableU = ((tableT = Engine.scaleX(0x20)) - sizeR << 8) / 160;
    private static final int sizeV = Engine.scaleX(0x20);
    private static final int sizeW = Engine.scaleY(0x20);
    private static final int sizeX = Engine.scaleX(0x24);
    public int side;
    public int posY;
    public int bitPos;
    public int armorLevel;
    public final int index;
    public byte[] ammo;
    public int appearance;
    public int group;
    public byte kind;
    public byte moveDir;
    public Unit lead;
    public String label;
    public static int cursorX;
    public static int count;
    public int flags;
    public int posX;
    public int posY2;
    public int speed;
    public int heading;
    public int velX;
    public int velY;
    public int phase;
    public int phaseTimer;
    public int frame;
    private static int idleCounter;
    private int homeX;
    private int homeY;
    public int range;
    private static int nextFireTick;
    public Unit leader;
    public byte fireState;
    public boolean dead;
    public int pose;
    public static final int[] frameTable2 = new int[2];
    public static byte[] mapData2;
    private static final byte[][] mapData = new byte[2][];
    private static final int[][] pathCache = new int[2][];
    public static final int[][] sideStats = new int[2][4];
    public int anchorX;
    public int anchorY;
    private int aimAngle;
    private int aimRatio;
    private boolean canAttack;
    private boolean blocked;
    private boolean canUseItem;
    private static int attackMode;
    private static boolean charging;
    public static int minDist;
    public static int fleetCount;
    public static int fleetIndex;
    public static int elapsedTime;
    public int abilities;
    public static final int[] sharedTable = new int[6];
    private static int cooldown;
    private static Unit lastUnit;
    private static boolean engaged;
    private static int shotDx;
    private static int shotDy;
    private static int shotLead;
    private static int planarSpeed;
    private static int targetDist;
    private static int cosAim;
    public int nextAction;
    public int state;
    public int action;
    private static int[] anchorPoint = new int[2];
    public byte accelClass;
    public int delay;
    public boolean canMove;
    public AnimatedSprite abilities2;
    private int animState;
    private static byte[] buffer;
    private static byte[] spriteMeta;
    private static short[] frameTable;
    private static short[] frameOffsets;
    public int cursorY;
    public int aimDelay;
    public int focusX;
    private int nextState;
    private int stateTimer;
    public int focusY;
    private static final int[] scanOffsets = {
        1024, 0, -512, 512, 0, -1024, -512, 512
    };
    public static Unit activeUnit;
    public int focusOffset;
    public static int focusX2;
    public static int focusY2;
    public static int fleetMax;
    public static final int[] orderTable = {
        9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 10
    };
    /**
     * The rows differ in length (16 and 12 entries), so an index that is valid in row 0 can
     * overrun row 1.
     */
    private static final int[][] coeffTable = {
        {
            16700, 16500, 17400, 16500, 16500, 15000, 17200, 15000, 15800, 11500, 
            16500, 11500, 14200, 9000, 14700, 8500
        }, {
            -650, 16500, 650, 16500, -650, 15250, 650, 15250, -650, 8022, 
            650, 8022
        }
    };
    private static int pendingAction;
    private static int moveAngle;
    public int actionParam;
    private static short[][][] frameData;
    private int damage;
    private int flagMask;
    private int blockedMask;
    private static int[] allowedMasks = new int[2];
    private Unit target;
    private int bandIndex;
    private int bandCount;
    private int aiState;
    private int animFrame;
    private static int speedCap;
    private int targetX;
    private int targetY;
    private boolean engagedFlag;
    private boolean arriving;
    private int dist2;
    private int dist3;
    private int impulseX;
    private int impulseY;
    private int gustX;
    private int gustY;
    private int driftX;
    private int driftY;
    private static final int[][] trackLines = new int[2][4];
    private static int lastTick;
    private static final int[] borderLimits = new int[2];
    private static int edgeFlags;
    private static int boundsFlags;

    public Unit(int index) {
        this.ammo = new byte[6];
        this.animState = 2;
        this.cursorY = -1;
        this.aimDelay = -1;
        this.focusX = -1;
        this.nextState = -1;
        this.index = index;
        delay = 65536;
    }

    public final void setMode(int mode) {
        // Modes 11 and up fold onto 0 and up, so 3 and 14 both give bitPos 3. There is no range
        // check: 25 gives 14 and -1 stays -1.
        if (mode < 11) {
            bitPos = mode;
        } else {
            bitPos = mode - 11;
        }
        if (bitPos == 0) {
            // This only sets bit 1 and never clears it, so a later call with a nonzero bitPos
            // leaves it set.
            flags |= 1;
        }
        initSprites();
        posX = 14592;
        posY2 = 10200;
        frame = -1;
        velX = 0;
        velY = 0;
        aiState = 2;
    }

    /**
     * Every field cleared here is static, so this drops the shared data for all units at once.
     */
    public static final void releaseCaches() {
        lastUnit = null;
        lastActor = null;
        lastTarget = null;
        activeUnit = null;
        buffer = null;
        frameTable = null;
        spriteMeta = null;
        frameOffsets = null;
        // mapData and pathCache are final, so their slots are nulled instead of the arrays being
        // replaced.
        mapData[0] = null;
        mapData[1] = null;
        pathCache[0] = null;
        pathCache[1] = null;
        mapData2 = null;
        frameData = null;
    }

    private static Unit lastActor;
    private static Unit lastTarget;

}
