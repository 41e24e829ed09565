package unnamed;

/**
 * Entity is a single game object whose array layout depends on the type code passed to the
 * constructor. attrs, stats and params are sized per type, and each code indexes only the slots
 * its case allocates.
 */
public final class Entity implements Config, EventSink, Actor {

    // ===== Fields =====

    int type;
    /**
     * These are package-private, so other classes in the package read and write them directly,
     * with no accessors.
     */
    int owner;
    /**
     * Bits used by projectiles: 0x40 freezes flight, 0x80 is set briefly on the firing entity, and
     * 0x800/0x1800 are set on spawned particles. 0x2000, 0x8000, 0x10000 and 0x20000 decide which
     * sides may hit each other.
     */
    int flags;
    /** 世界坐标 X 和 Y */
    int posX;
    int posY;
    /**
     * timer starts at 1 for most types that set it. Types 202 and 13 start at 2, and types the
     * switch leaves alone keep the 0 from the reset.
     */
    int timer;
    /** Current state selector. */
    int state;
    private int timer2;
    /**
     * Bytes, so counters kept here cap at 127.
     */
    byte[] attrs;
    short[] stats;
    int[] params;
    /**
     * 缓存的边界框偏移 [左, 上, 右, 下]
     */
    private int[] pathBuffer;
    /**
     * lastTarget and nextIndex both start at -1, and the constructor never changes them.
     * 缓存的帧索引
     */
    private short lastTarget = -1;
    /**
     * 缓存的精灵索引
     */
    private short nextIndex = -1;
    /**
     * 缓存的附加参数
     */
    private int cachedOffset = 0;
    /** Target entity this one is locked onto. */
    Entity target;
    /**
     * This is static, so one value is shared by every Entity.
     */
    public static int selectedIndex;
    short delay;
    /** 精灵数据索引 - 用于动画绘制 */
    int typeIndex;
    /** 当前动画编号和帧号 */
    int mapX;
    int mapY;
    /** 当前帧剩余时长 */
    private int extra;
    // ===== Static data =====
    /**
     * 类型 9 的精灵表（按 attrs[3] 索引）
     * These three tables are parallel with ten entries each; keep their lengths in step.
     */
    private static int[] actionTable = { 49, 1, 4, 4, 4, 47, 48, 4, 35, 4 };
    private static int[] nextStateTable = { -1, 0, 0, 2, 1, -1, -1, 2, -1, 0 };
    private static int[] flagTable = { 0, 0, 1, 1, 1, 0, 0, 0, 0, 0 };
    /**
     * animTable2, facingOffsets, shadowLevels, drawParams and collisionBoxData each have 7
     * entries. That matches the 7 columns in every row of itemCodes and crateSpriteData.
     */
    private static int[] animTable2 = { 23, 4, 4, 23, 4, 4, 4 };
    private static int[] facingOffsets = { 0, -1, 0, -1, -1, -1, -1 };
    private static int[] shadowLevels = { 0, 0, 0, 0, 0, 0, 0 };
    /**
     * 类型 34 的精灵表（按 attrs[0] 索引）
     */
    private static byte[] directionTable = { 21, 22 };
    /**
     * By facing (0 up, 1 right, 2 down, 3 left): the keys that walk that way, and the x and y of
     * a unit step that way (index 4 is no step).
     */
    public static final int[] dirKeys;
    public static final int[] dirDeltaX;
    public static final int[] dirDeltaY;
    /**
     * Rows are chosen by attrs[8]. Column 0 is the walking speed used in state 2.
     */
    private static int[][] drawParams;
    /**
     * Rows are chosen by attrs[8]. Columns 0 to 2 give the distances passed to findPositionAround.
     */
    private static int[][] collisionBoxData;
    private static byte[][][] collisionBoxDataB;
    private static byte[] collisionBoxDataC;
    private static byte[] collisionBoxDataD;
    private static int[] itemDescOffsets;
    private static byte[] itemDurations;
    private static byte[] itemAnimFrames;
    private static byte[] itemTypeTable;
    private static byte[] itemParams;
    private static byte[][] projectileSound;
    private static byte[][] weaponCategory;
    private static byte[] projectileParams;
    private static byte[] floorTileCache;
    private static short[] treasureCategory;
    private static byte[][] colorParams;
    private static short[][] itemCodes;
    public static int[][] crateSpriteData;
    /**
     * This is public and static, so any class can change it for all entities. The static block
     * sets it to false.
     */
    public static boolean enabled;
    private static byte[] waterTileCache;
    private static int[] treasureCategoryOffset;
    private static int[] handItemOffset;
    private static int[] iconOffset;
    private static int[] controlConfigs;
    private static int[] itemLookup;

    static {
        dirKeys = new int[] { 513, 8200, 32770, 2052 };
        dirDeltaX = new int[] { 0, 1, 0, -1, 0 };
        dirDeltaY = new int[] { -1, 0, 1, 0, 0 };
        // Each drawParams row holds 7 ints. Only the row at index 3 has a nonzero last value (19).
        drawParams = new int[][] {new int[] { 6, 100, 30, 6, 8, 20, 0 }, new int[] { 6, 100, 27, 5, 15, 25, 0 }, new int[] { 5, 100, 27, 10, 13, 25, 0 }, new int[] { 9, 30, 22, 5, 7, 10, 19 }, new int[] { 5, 50, 27, 11, 13, 20, 0 }, new int[] { 5, 100, 27, 11, 13, 20, 0 }, new int[] { 5, 100, 27, 11, 13, 20, 0 }};
        collisionBoxData = new int[][] {new int[] { 160, 120, 50 } , new int[] { 160, 120, 50 } , new int[] { 160, 120, 50 } , new int[] { 160, 120, 50 } , new int[] { 160, 120, 50 } , new int[] { 160, 120, 50 } , new int[] { 160, 120, 50 }};
        // This holds 7 groups of 10 rows, and each row has 1 to 4 bytes. The one exception is
        // group 4, where all 10 rows are empty, so any index into them throws.
        collisionBoxDataB = new byte[][][] {new byte[][] { new byte[] { 1 }, new byte[] { 1, 1 }, new byte[] { 0 }, new byte[] { 2 }, new byte[] { 1, 1 }, new byte[] { 1, 1, 1 }, new byte[] { 1, 2 }, new byte[] { 2 }, new byte[] { 2 }, new byte[] { 0 } }, new byte[][] { new byte[] { 0, 0 }, new byte[] { 1, 1, 1 }, new byte[] { 0 }, new byte[] { 2 }, new byte[] { 0, 0, 0 }, new byte[] { 1, 1 }, new byte[] { 1 }, new byte[] { 2 }, new byte[] { 2 }, new byte[] { 0 }}, new byte[][] { new byte[] { 0 }, new byte[] { 1, 0 }, new byte[] { 1, 1 }, new byte[] { 2 }, new byte[] { 0, 0 }, new byte[] { 0, 1 }, new byte[] { 1, 1 }, new byte[] { 2, 2 }, new byte[] { 2 }, new byte[] { 0 }}, new byte[][] { new byte[] { 1, 1 }, new byte[] { 1, 1 }, new byte[] { 0, 0 }, new byte[] { 1, 1 }, new byte[] { 0, 0 }, new byte[] { 0, 1 }, new byte[] { 1, 1 }, new byte[] { 3 }, new byte[] { 3 }, new byte[] { 0 }}, new byte[][] { new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]}, new byte[][] { new byte[] { 0, 0, 0 }, new byte[] { 1, 1 }, new byte[] { 0 }, new byte[] { 2 }, new byte[] { 0, 0, 0, 0 }, new byte[] { 0, 0, 1, 1 }, new byte[] { 1, 1, 1 }, new byte[] { 2, 2 }, new byte[] { 2 }, new byte[] { 0 }}, new byte[][] { new byte[] { 0 }, new byte[] { 1, 2 }, new byte[] { 0 }, new byte[] { 2 }, new byte[] { 0, 0, 0, 0 }, new byte[] { 0, 0, 1, 1 }, new byte[] { 1, 1, 1 }, new byte[] { 2, 2 }, new byte[] { 2 }, new byte[] { 0 }}};
        collisionBoxDataC = new byte[] { -12, 39, 0, -39 };
        collisionBoxDataD = new byte[] { -78, -47, -16, -47 };
        itemDescOffsets = new int[] { 12, 13, 18, 2, 14, 8 };
        itemDurations = new byte[] { 10, 15, 25, 30, 40, 30 };
        itemAnimFrames = new byte[] { 10, 20, 10, 20, 10, 20, 10, 20, 10, 20 };
        itemTypeTable = new byte[] { 45, 75, 45, 75, 45, 75, 45, 75, 45, 75 };
        itemParams = new byte[] { 70, 100, 70, 100, 70, 100, 70, 100, 70, 100 };
        projectileSound = new byte[][] { new byte[] { -7, 43, -2, -42 }, new byte[] { 5, 39, -1, -37 }};
        weaponCategory = new byte[][] { new byte[] { -54, -29, -9, -28 }, new byte[] { -63, -30, 3, -45 }};
        projectileParams = new byte[] { 4, -21, 4, -21 };
        floorTileCache = new byte[] { -30, -38, -38, -30 };
        treasureCategory = new short[] { 80, 80, 60, 100, 80, 100, 0, 60, 0, 0, 34, 100, 120, 100 };
        // There are 25 rows of 28 bytes, laid out as 7 runs of 4. That gives one run per itemCodes
        // column, and the row count matches itemCodes. Runs that are all -1 sit beside runs with
        // real values.
        colorParams = new byte[][] {
                new byte[] { 12, 0, 28, 28, 12, 1, 28, 28, 12, 2, 28, 28, -1, -1, 28, -1, -1, -1, 28, -1, -1, -1, 28, -1, 12, 3, 28, -1 },
                new byte[] { 60, 0, 26, 26, 60, 1, 26, 26, 60, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                new byte[] { 33, 0, 12, 12, 33, 0, 12, 12, 33, 0, 12, 12, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                new byte[] { 40, 11, 12, 12, 40, 9, 12, 12, 40, 8, 12, 12, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 40, 10, 12, 12 },
                new byte[] { 33, 3, 13, 13, 33, 1, 13, 13, 33, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                new byte[] { 52, 0, 9, 9, 52, 0, 9, 9, 52, 0, 9, 9, 52, 3, 9, 9, 52, 1, -1, -1, 52, 2, 9, 9, -1, -1, -1, -1 },
                new byte[] { 29, 0, 5, 5, 29, 3, -1, -1, 29, 1, -1, -1, 29, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                new byte[] { 42, 0, 4, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 42, 4, 4, 4 },
                new byte[] { 39, 5, -1, -1, -1, -1, -1, -1, 39, 5, -1, -1, -1, -1, -1, -1, 39, 5, -1, -1, -1, -1, -1, -1, 39, 5, 0, 0 },
                new byte[] { 39, 0, -1, -1, -1, -1, -1, -1, 39, 0, -1, -1, -1, -1, -1, -1, 39, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                new byte[] { 44, 1, -1, -1, -1, -1, -1, -1, 44, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 44, 0, -1, -1 },
                new byte[] { 52, 5, 8, 8, 52, 4, -1, -1, 52, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                new byte[] { 41, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                new byte[] { 45, 1, 1, 1, -1, -1, -1, -1, 45, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                new byte[] { 45, 0, 0, 0, -1, -1, -1, -1, 45, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                new byte[] { 34, 1, 0, 0, -1, -1, -1, -1, 34, 1, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                new byte[] { 43, 0, 1, 1, -1, -1, -1, -1, 43, 0, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                new byte[] { 34, 0, 2, 2, 34, 0, 2, 2, 34, 0, 2, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                new byte[] { 39, 4, 0, 0, -1, -1, -1, -1, 39, 4, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                new byte[] { 67, 0, 0, 0, 67, 3, -1, -1, 67, 1, -1, -1, 67, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                new byte[] { 40, 7, 11, 27, 40, 5, 11, 27, 40, 4, 11, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 40, 6, 11, 27 },
                new byte[] { 40, 3, 5, 5, 40, 1, 5, 5, 40, 0, 5, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 40, 2, 5, 5 },
                new byte[] { 65, 0, 0, 0, 65, 3, -1, -1, 65, 1, -1, -1, 65, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                new byte[] { 29, 4, 5, 5, 29, 7, -1, -1, 29, 5, -1, -1, 29, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                new byte[] { 66, 0, 0, 0, 66, 3, -1, -1, 66, 1, -1, -1, 66, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }};
        // There are 25 rows of 7 shorts, the same row count as colorParams. Every entry is either
        // a code from 433 to 454 or -1.
        itemCodes = new short[][] { new short[] { 433, 433, 433, 433, 433, 433, 433 }, new short[] { 433, 433, 433, 433, 433, 433, 433 }, new short[] { 434, 434, 434, 434, 434, 434, 434 }, new short[] { 435, 435, 435, 435, 435, 435, 435 }, new short[] { 436, 436, 436, -1, -1, -1, -1 }, new short[] { 437, 437, 437, 437, 437, 437, 437 }, new short[] { 438, -1, -1, -1, -1, -1, -1 }, new short[] { 439, -1, -1, -1, -1, -1, 439 }, new short[] { 440, -1, 440, -1, -1, -1, 440 }, new short[] { 440, -1, 440, -1, -1, -1, 440 }, new short[] { 441, -1, 441, -1, -1, -1, 441 }, new short[] { 442, 442, 442, -1, -1, -1, -1 }, new short[] { 443, 443, 443, 443, 443, 443, 443 }, new short[] { 444, -1, 444, -1, -1, -1, -1 }, new short[] { 444, -1, 444, -1, -1, -1, -1 }, new short[] { 445, -1, 445, -1, -1, -1, -1 }, new short[] { 448, -1, 448, -1, -1, -1, -1 }, new short[] { 445, -1, 445, -1, -1, -1, -1 }, new short[] { 450, -1, 450, -1, -1, -1, -1 }, new short[] { 438, -1, -1, -1, -1, -1, -1 }, new short[] { 453, 453, 453, 453, 453, 453, 453 }, new short[] { 454, 454, 454, 454, 454, 454, 454 }, new short[] { 438, -1, -1, -1, -1, -1, -1 }, new short[] { 438, -1, -1, -1, -1, -1, -1 }, new short[] { 438, -1, -1, -1, -1, -1, -1 }};
        // There are 14 rows of 7 ints, the same row count as treasureCategory. Every nonzero entry
        // is a single power of two; for example, 524288 is 1<<19 and 268435456 is 1<<28.
        crateSpriteData = new int[][] { new int[] { 0, 0, 0, 0, 0, 0, 0 }, new int[] { 524288, 0, 0, 0, 262144, 0, 0 }, new int[] { 4194304, 0, 0, 0, 0, 0, 0 }, new int[] { 32768, 0, 0, 0, 0, 0, 0 }, new int[] { 524288, 0, 0, 0, 0, 0, 0 }, new int[] { 1048576, 0, 0, 0, 0, 0, 0 }, new int[] { 33554432, 0, 0, 0, 0, 0, 0 }, new int[] { 0, 0, 16777216, 0, 0, 0, 0 }, new int[] { 2097152, 0, 0, 0, 0, 0, 0 }, new int[] { 131072, 0, 0, 0, 0, 0, 0 }, new int[] { 16777216, 0, 0, 0, 0, 0, 0 }, new int[] { 0, 0, 0, 0, 0, 0, 0 }, new int[] { 8388608, 0, 0, 0, 0, 0, 8388608 }, new int[] { 268435456, 0, 0, 0, 0, 0, 0 }};
        enabled = false;
        // There are 12 entries. The value 5 repeats at indices 5 through 8, so several indices map
        // to the same result.
        waterTileCache = new byte[] { 0, 1, 2, 3, 4, 5, 5, 5, 5, 6, 7, 8 };
        treasureCategoryOffset = new int[] { 3, 200, 4, 200 };
        // handItemOffset, iconOffset and controlConfigs each have 9 entries, so valid indices run
        // 0 to 8. treasureCategoryOffset and itemLookup have 4 entries each.
        handItemOffset = new int[] { 10, 30, 150, 170, 190, 210, 330, 350, 360 };
        iconOffset = new int[] { 38, 39, 40, 41, 42, 43, 36, 37, 38 };
        controlConfigs = new int[] { 34, 33, 32, 31, 30, 29, 28, 35, 34 };
        itemLookup = new int[] { 40, 32, 36, 28 };
    }

    // ===== Core lifecycle =====

    Entity(int i) {
        // Every field written here is reset before the type switch, so each case only has to write
        // the defaults that differ. state, lastTarget, nextIndex and cachedOffset are not touched
        // here, so they keep their declared or default values.
        type = 0;
        owner = 0;
        flags = 0;
        posX = 0;
        posY = 0;
        timer = 0;
        timer2 = 0;
        params = null;
        stats = null;
        attrs = null;
        typeIndex = 0;
        mapX = 0;
        mapY = 0;
        extra = 0;
        delay = 0;
        // Integer.MIN_VALUE skips all type setup. The entity keeps type 0, and attrs, stats and
        // params stay null. state stays at its default 0, because the reset block above never
        // writes it.
        if (i != -2147483648) {
            type = i;
            // Every real type starts with state and typeIndex at Integer.MIN_VALUE. Only the cases
            // that assign them move off that value: state in 9 and 41, and typeIndex in 0, 9, 36,
            // 37, 38, 41, 200, 202 and 204.
            state = -2147483648;
            typeIndex = -2147483648;
            // A type code with no case here gets none of attrs, stats or params, so any index into
            // them throws NullPointerException. Where a case does allocate, the array length is
            // the index limit for that type. For example, type 12 gets attrs indices 0 to 26 and
            // stats indices 0 to 16.
            switch (i) {
            case 12:
                // flags was reset to 0 just above, so each |= in this switch leaves exactly one
                // bit set. 8192 is 1<<13, and the other cases use 16384 (1<<14) through 524288
                // (1<<19). Types 51 and 35 both set 32768 (1<<15).
                flags |= 8192;
                attrs = new byte[27];
                stats = new short[17];
                params = new int[1];
                timer2 = 0;
                attrs[13] = (byte) 0;
                attrs[0] = (byte) -1;
                attrs[1] = (byte) -1;
                stats[5] = (short) 70;
                attrs[14] = (byte) 0;
                attrs[15] = (byte) 0;
                attrs[16] = (byte) 0;
                attrs[17] = (byte) 0;
                attrs[18] = (byte) 0;
                attrs[19] = (byte) 0;
                attrs[2] = (byte) 0;
                attrs[20] = (byte) 0;
                attrs[21] = (byte) 0;
                attrs[22] = (byte) -1;
                attrs[25] = (byte) 0;
                attrs[4] = (byte) 0;
                attrs[5] = (byte) -1;
                attrs[6] = (byte) -1;
                stats[7] = (short) -1;
                stats[8] = (short) -1;
                stats[9] = (short) -1;
                stats[10] = (short) -1;
                stats[11] = (short) 0;
                stats[12] = (short) 0;
                params[0] = 0;
                target = null;
                timer = 1;
                break;
            case 38:
                stats = new short[2];
                typeIndex = 37;
                timer = 1;
                break;
            case 37:
                attrs = new byte[2];
                stats = new short[16];
                params = new int[5];
                typeIndex = 36;
                timer = 1;
                break;
            case 200:
                typeIndex = 0;
                break;
            case 202:
                stats = new short[2];
                typeIndex = 11;
                timer = 2;
                // These three types (202, 201 and 204) start at Integer.MIN_VALUE on both axes
                // instead of the 0 every other type gets.
                posX = -2147483648;
                posY = -2147483648;
                break;
            case 201:
                attrs = new byte[3];
                timer = 0;
                posX = -2147483648;
                posY = -2147483648;
                break;
            case 204:
                typeIndex = 16;
                timer = 0;
                posX = -2147483648;
                posY = -2147483648;
                break;
            case 52:
                stats = new short[3];
                break;
            case 205:
                stats = new short[51];
                params = new int[1];
                timer = 0;
                break;
            case 51: {
                attrs = new byte[1];
                attrs[0] = (byte) -1;
                stats = new short[6];
                stats[0] = (short) -1;
                stats[1] = (short) -1;
                stats[2] = (short) -1;
                stats[3] = (short) 60;
                stats[4] = (short) 1;
                stats[5] = (short) -1;
                params = new int[5];
                params[0] = 16;
                params[1] = -1;
                params[2] = 0;
                params[3] = 0;
                params[4] = 0;
                timer2 = 0;
                flags |= 32768;
                timer = 1;
                break;
            }
            case 2:
                attrs = new byte[12];
                stats = new short[11];
                params = new int[17];
                timer = 1;
                // The type 2 defaults fill stats 2 to 5 only. Indices 0, 1 and 6 to 10 stay 0, and
                // attrs[11] is the last slot of its 12.
                stats[2] = (short) 64;
                stats[3] = (short) 800;
                stats[4] = (short) 30;
                stats[5] = (short) 25;
                attrs[11] = (byte) 0;
                break;
            case 9: {
                attrs = new byte[11];
                stats = new short[21];
                params = null;
                timer2 = 0;
                attrs[2] = (byte) 0;
                attrs[3] = (byte) 0;
                // Type 9 sets most stats to -1, while 3, 4, 5, 6 and 16 get real values. Indices
                // 9, 19 and 20 are never written and stay 0.
                stats[15] = (short) -1;
                stats[0] = (short) -1;
                stats[1] = (short) -1;
                stats[10] = (short) -1;
                stats[11] = (short) -1;
                stats[4] = (short) 0;
                stats[5] = (short) 0;
                state = 0;
                attrs[6] = (byte) 0;
                attrs[4] = (byte) -1;
                attrs[5] = (byte) 0;
                attrs[0] = (byte) 0;
                attrs[1] = (byte) 0;
                attrs[8] = (byte) 0;
                attrs[9] = (byte) 0;
                attrs[10] = (byte) 0;
                attrs[7] = (byte) 0;
                target = null;
                stats[2] = (short) -1;
                stats[3] = (short) 0;
                stats[6] = (short) 100;
                stats[18] = (short) -1;
                typeIndex = 49;
                stats[12] = (short) -1;
                stats[13] = (short) -1;
                stats[7] = (short) -1;
                stats[8] = (short) -1;
                stats[14] = (short) -1;
                stats[17] = (short) -1;
                timer = 1;
                flags |= 131072;
                // Keep this after stats[6] is set. It copies that 100 into stats[16]; moved above,
                // it would copy 0.
                stats[16] = stats[6];
                break;
            }
            case 34:
                flags |= 262144;
                attrs = new byte[4];
                stats = new short[3];
                timer = 1;
                break;
            case 41: {
                stats = new short[1];
                stats[0] = (short) 100;
                timer2 = 0;
                typeIndex = 0;
                timer = 1;
                // state is assigned before the call because setIdleMode receives it as its
                // argument. The call sees 1, not Integer.MIN_VALUE.
                state = 1;
                setIdleMode(state);
                break;
            }
            case 53:
                attrs = new byte[1];
                break;
            case 10:
                attrs = new byte[1];
                stats = new short[3];
                // params here is an empty array, not null. A null check passes, but any index
                // throws ArrayIndexOutOfBoundsException.
                params = new int[0];
                timer2 = 0;
                attrs[0] = (byte) 0;
                stats[0] = (short) 0;
                stats[1] = (short) -1;
                stats[2] = (short) -1;
                break;
            case 11:
                params = new int[16];
                timer = 1;
                break;
            case 36:
                params = new int[4];
                typeIndex = 35;
                timer = 1;
                break;
            case 35: {
                flags |= 32768;
                attrs = new byte[7];
                stats = new short[26];
                timer2 = 0;
                stats[0] = (short) -1;
                stats[1] = (short) -1;
                stats[2] = (short) 100;
                stats[5] = (short) 0;
                stats[6] = (short) 0;
                stats[7] = (short) 0;
                stats[8] = (short) 0;
                stats[9] = (short) 0;
                stats[10] = (short) 0;
                stats[11] = (short) -1;
                stats[12] = (short) -1;
                stats[13] = (short) 0;
                stats[14] = (short) 0;
                stats[15] = (short) 0;
                stats[16] = (short) -1;
                stats[17] = (short) -1;
                stats[18] = (short) 0;
                stats[23] = (short) -1;
                stats[24] = (short) -1;
                stats[25] = (short) 0;
                attrs[0] = (byte) 0;
                attrs[4] = (byte) -1;
                timer = 1;
                attrs[2] = (byte) 0;
                target = null;
                break;
            }
            case 40: {
                flags |= 524288;
                attrs = new byte[9];
                attrs[0] = (byte) -1;
                attrs[1] = (byte) -1;
                attrs[2] = (byte) -1;
                attrs[3] = (byte) -1;
                attrs[4] = (byte) -1;
                attrs[5] = (byte) -1;
                attrs[6] = (byte) -1;
                attrs[7] = (byte) -1;
                attrs[8] = (byte) 0;
                stats = new short[3];
                stats[0] = (short) -1;
                stats[1] = (short) -1;
                stats[2] = (short) -1;
                params = new int[2];
                params[0] = -1;
                params[1] = -1;
                timer2 = 0;
                timer = 1;
                break;
            }
            case 15:
                attrs = new byte[1];
                break;
            case 31:
                initDefaults();
                break;
            case 32:
                reset2();
                break;
            case 7:
                stats = new short[7];
                timer2 = 0;
                break;
            case 33:
                attrs = new byte[5];
                // As with params in type 10, stats exists but has length 0, so no index into it is
                // valid.
                stats = new short[0];
                params = new int[17];
                flags |= 16384;
                timer = 1;
                break;
            case 19:
                attrs = new byte[4];
                stats = new short[11];
                params = new int[1];
                attrs[0] = (byte) -1;
                timer = 1;
                break;
            case 0:
                attrs = new byte[9];
                params = new int[17];
                typeIndex = 1;
                timer = 1;
                attrs[2] = (byte) 125;
                params[8] = 42;
                // This copies the value of GameRenderer.startCommands at construction time. Later
                // writes to that field do not reach this entity.
                params[10] = GameRenderer.startCommands;
                flags |= 65536;
                // Keep this call after the assignments above. Moved to the top of the case, it
                // would run while attrs and params are still null.
                resetAnim();
                break;
            case 13:
                stats = new short[7];
                timer = 2;
                break;
            }
        }
    }

    // ===== Per-tick dispatch and draw =====

    /**
     * One game tick of this entity, by type. The world loop calls it for every live entity, then
     * drops the removed ones. Most routines check flag 0x10 (hidden), advance the animation and
     * stop on flag 0x40 (frozen) themselves; the cases written out here do the same for the
     * types whose routines do not.
     */
    final void tick() {
        switch (this.type) {
            case 0: {
                // The player. Keys are handled outside it (moveBy, handleCommand, chooseTarget,
                // startBuild, finishCharge), and GameRenderer counts params[6], [8] and [11].
                if ((this.flags & 0x10) != 0) {
                    return;
                }
                advanceFrame();
                if ((this.flags & 0x40) != 0) {
                    return;
                }
                // The red part of the bar (attrs[4], raised by setHealth) drains to the health,
                // as stats[3] does for type 12.
                if (this.attrs[4] > this.attrs[2]) {
                    this.attrs[4]--;
                }
                // Overlay animation params[15] of sheet 0, restarted by resetAnim: params[16] is
                // the step and params[14] the ticks left on it. It is drawn in gameState 1 and 2.
                if ((GameRenderer.gameState == 1 || GameRenderer.gameState == 2) && this.params[15] != Integer.MIN_VALUE
                        && --this.params[14] <= 0) {
                    Sprite effects = GameRenderer.sprites[0];
                    if (++this.params[16] >= effects.getFrameCount(this.params[15])) {
                        this.params[16] = 0;
                    }
                    this.params[14] = effects.getFrameDuration(this.params[15], this.params[16]);
                }
                // The flinch (8) loops and ends with its animation. The fall (9) holds its last
                // frame, then the game-over state 10 follows.
                if (this.state == 8 && isFrameDone()) {
                    setState(0);
                } else if (this.state == 9 && isFrameDone()) {
                    setState(10);
                }
                updateAction();
                return;
            }
            case 2: {
                if ((this.flags & 0x10) != 0) {
                    return;
                }
                advanceFrame();
                if ((this.flags & 0x40) != 0) {
                    return;
                }
                // timer2 is the time left in a state applyOrder timed (stats[1], or 80), or the
                // 15-tick flash of a kind-7 object switched on, which render draws. Kind 12
                // counts its waypoint wait itself in updateState(0).
                if (this.timer2 > 0 && this.attrs[1] != 12) {
                    this.timer2--;
                }
                switch (this.attrs[1]) {
                    case 6:
                        // Gate (setGuardMode, updateFormation): opening (1) and closing (3)
                        // end with their animation, in open (2) and shut (0).
                        if ((this.state == 1 || this.state == 3) && isFrameDone()) {
                            applyOrder(this.state == 1 ? 2 : 0);
                        }
                        break;
                    case 8:
                        // Lit spot (colorParams row 8: states 0, 2, 4, 6): the player stepping
                        // into its ellipse sets it off.
                        if (this.state == 0) {
                            tryAcquireTarget();
                        }
                        break;
                    case 10:
                        // Floor pad (command 28 places a kind-11 item on it): its state follows
                        // what stands on it, its prompt follows counters[22].
                        scanNearby();
                        break;
                    default:
                        break;
                }
                // Kind 12 walks its waypoints in state 0; kind 13 returns to 0 after being read.
                updateState(this.state);
                return;
            }
            case 5:
                // Effects: those flagged 0x800 (trails, impacts, puffs) go once their animation
                // has played; the others (status marks) are removed by their owner.
                advanceFrame();
                if ((this.flags & 0x800) != 0 && isFrameDone()) {
                    GameRenderer.removeEntity(this);
                }
                return;
            case 7:
                checkProximity();
                return;
            case 9: {
                if ((this.flags & 0x10) != 0) {
                    return;
                }
                advanceFrame();
                if ((this.flags & 0x40) != 0) {
                    return;
                }
                // attrs[9] is the dodge attackTarget sets (50, shielded above 20), attrs[8] the
                // hold on the next attack. stats[16], the red part of the bar, drains to stats[6].
                if (this.attrs[9] > 0) {
                    this.attrs[9]--;
                }
                if (this.attrs[8] > 0) {
                    this.attrs[8]--;
                }
                if (this.stats[16] > this.stats[6]) {
                    this.stats[16]--;
                } else {
                    this.stats[16] = this.stats[6];
                }
                // A companion that is down (4, 5) or being revived (12) takes no orders, and a
                // follower (mayUpdate) only while update() allows it. tickOrder returns -1 when
                // it changed the order or handled the idle state.
                int order = 0;
                if (this.state != 4 && this.state != 5 && this.state != 12 && (!mayUpdate() || update())) {
                    order = tickOrder();
                }
                if (order != -1) {
                    switch (this.state) {
                        case 2:
                            // Walks to stats[0], stats[1]; stepToward snaps onto it from 8 px. At
                            // a rally node updateRally waits, fires its event and sets the next.
                            if (stepToward(6, true)) {
                                if (this.attrs[2] != 8 && this.attrs[2] != 5 && this.attrs[2] != 6 && this.mapX != 4 + getFacing()) {
                                    setFrame(4 + getFacing());
                                }
                            } else if (this.posX == this.stats[0] && this.posY == this.stats[1]) {
                                if (this.stats[2] > 0) {
                                    updateRally(true);
                                } else {
                                    setOrder(1);
                                }
                            }
                            break;
                        case 4:
                            // Knocked out: once down it waits in 5 for command 27.
                            if (isFrameDone()) {
                                setOrder(5);
                            }
                            break;
                        case 12:
                            // Revived by command 27: stats[14] steps the revive the draw shows
                            // (anim 115, from 43 anim 116 once); then it is back with the
                            // health stats[9], as readState brings a stored state 12 back.
                            if (++this.stats[14] >= 43 + GameRenderer.sprites[0].getFrameCount(116)) {
                                this.stats[6] = this.stats[9];
                                setOrder(1);
                            }
                            break;
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            // Attacks (6, 7, set by tickOrder) and hit reactions end with their
                            // animation; the attack 6 then lands on the target as the player's
                            // strike does, for the player's side (a companion has no params).
                            if (isFrameDone()) {
                                if (this.state == 6 && this.target != null) {
                                    this.target.handleEvent(3, 10, GameRenderer.player2);
                                }
                                setOrder(1);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Counted after tickOrder, which reads timer2 == 0 as the first tick in a state.
                this.timer2++;
                return;
            }
            case 11:
                updateProjectile();
                return;
            case 12:
                // Runs hidden too: state 3 waits there for its target, then appears (15).
                updateEntity();
                return;
            case 13:
                updateState();
                return;
            case 19:
                updateStride();
                return;
            case 31:
                updateBasic();
                return;
            case 32:
                updateAdvanced();
                return;
            case 33:
                updateChase();
                return;
            case 34:
                updateAi();
                return;
            case 35:
                updateBoss();
                return;
            case 36:
                moveWithCollision();
                return;
            case 37:
                update2();
                return;
            case 38:
                updateBehavior();
                return;
            case 40:
                updateAttack();
                return;
            case 41:
                updateIdle();
                return;
            case 51:
                updateSpawner();
                return;
            case 52:
                updateFormation();
                return;
            case 200:
                updateEffects();
                return;
            case 201:
                smoothPosition();
                return;
            case 202:
                followTarget();
                return;
            case 204:
                // Puff left where an enemy vanishes or appears (setState2 15, 16, the jumps of 4
                // and 6): it goes once its animation has played.
                advanceFrame();
                if (isFrameDone()) {
                    GameRenderer.removeEntity(this);
                }
                return;
            case 205:
                dieAndSpawnBurst();
                return;
            default:
                // 3, 15, 16 (one still frame), 10 (path nodes), 53: nothing to run.
                return;
        }
    }

    /**
     * Draws this entity. render already draws the bars of types 9, 35 and 51, the ring of
     * 201 and the reticle of 202; the player's and the enemies' bars go on top.
     */
    final void paint(Painter painter) {
        render(painter);
        if ((this.flags & 0x10) != 0) {
            return;
        }
        if (this.type == 0) {
            draw(painter);
        } else if (this.type == 12) {
            drawBars(painter);
        }
    }

    final void render(Painter canvas) {
        // Every position below is drawn with GameRenderer.cameraX and cameraY subtracted from world
        // coordinates. A break out of the switch draws nothing further, just like a return.
        if ((this.flags & 0x10) != 0) {
            return;
        }
        switch (this.type) {
            case 0: {
                Sprite shadow = GameRenderer.sprites[70];
                Sprite.setCanvas(canvas);
                shadow.drawFrame(1, this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY, 0);
                if (GameRenderer.gameState == 3) {
                    GameRenderer.sprites[11].drawAnimFrame(10, GameRenderer.tickCount % 4, this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY, 0);
                    return;
                }
                // When tickCount % 3 is 0 the switch is left after the shadow, and body, beam and
                // overlay are all skipped for that frame.
                if (GameRenderer.gameState == 4 && GameRenderer.tickCount % 3 <= 0) {
                    break;
                }
                // Only one of the two drawCurrentFrame calls runs. With attrs[0] == 2 the body
                // goes under the beam; otherwise it is drawn over it.
                if (this.attrs[0] == 2) {
                    drawCurrentFrame(canvas);
                }
                int effect = this.params[2];
                if (this.state == 6 && (effect == 19 || effect == 11)) {
                    int frame = GameRenderer.sprites[this.typeIndex].frameAt(this.mapX, this.mapY);
                    int[] pos = GameRenderer.sprites[this.typeIndex].getPos(frame, this.posX, this.posY);
                    // Beam endpoints are passed to drawBeam in 64ths of a pixel, so a point at
                    // pixel 10 becomes 640. params[4] and params[5] are scaled the same way and
                    // therefore hold whole pixels.
                    int targetX = pos[0] << 6;
                    int targetY = pos[1] << 6;
                    int sourceX = this.params[4] << 6;
                    int sourceY = this.params[5] << 6;
                    int width = this.params[3];
                    if ((GameRenderer.flagMask & 1) != 0) {
                        GameRenderer.drawChargeFlash(canvas);
                    }
                    if (effect == 11) {
                        // flashPending is cleared after every pass here. A pending flash can
                        // therefore hide the beam for at most one frame, only when tickCount % 5
                        // is 0 or 1.
                        if (!GameRenderer.flashPending || GameRenderer.tickCount % 5 >= 2) {
                            GameRenderer.drawBeam(canvas, sourceX, sourceY, targetX, targetY, width, width, 224);
                        }
                        GameRenderer.flashPending = false;
                    } else {
                        GameRenderer.drawBeam(canvas, sourceX, sourceY, targetX, targetY, width, width, 218);
                    }
                }
                if (this.attrs[0] != 2) {
                    drawCurrentFrame(canvas);
                }
                // Integer.MIN_VALUE in params[15] means there is no overlay animation to draw.
                if ((GameRenderer.gameState == 1 || GameRenderer.gameState == 2) && this.params[15] != Integer.MIN_VALUE
                        && (this.state == 3 || this.state == 4 || this.state == 5 || this.state == 6 || this.state == 2 || this.state == 0)) {
                    Sprite effects = GameRenderer.sprites[0];
                    int frame = GameRenderer.sprites[this.typeIndex].frameAt(this.mapX, this.mapY);
                    int[] pos = GameRenderer.sprites[this.typeIndex].getPos(frame, this.posX, this.posY);
                    effects.drawAnimFrame(this.params[15], this.params[16], pos[0] - GameRenderer.cameraX, pos[1] - GameRenderer.cameraY, 0);
                }
                return;
            }
            case 2: {
                // params[2] is kept in 64ths of a pixel, so 320 becomes a 5 px lift. The same >> 6
                // scale applies to params[3..5] below.
                int lift = this.params[2] >> 6;
                if (this.attrs[1] == 7 && this.state == 6 && (this.timer2 & 1) == 0) {
                    Sprite effects = GameRenderer.sprites[0];
                    Sprite.setCanvas(canvas);
                    if (this.attrs[1] == 7 && this.attrs[2] == 3) {
                        effects.drawFrame(230, this.posX - 14 - GameRenderer.cameraX, this.posY - 55 - GameRenderer.cameraY, 0);
                    } else if (this.attrs[1] == 7 && this.attrs[2] == 1) {
                        effects.drawFrame(230, this.posX + 14 - GameRenderer.cameraX, this.posY - 55 - GameRenderer.cameraY, 0);
                    }
                    // On even ticks a non-zero timer2 shows a fixed frame chosen by attrs[2]. A
                    // zero timer2 falls through to the normal drawing below.
                    if (this.timer2 != 0) {
                        GameRenderer.sprites[this.typeIndex].drawAnimFrame(0 + this.attrs[2], 0, this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY, 0);
                        return;
                    }
                }
                if (lift > 0) {
                    // posY is moved only for this draw and must be put back before returning.
                    // drawCurrentFrame reads it, and any other path that leaves it changed would
                    // shift the entity for good.
                    int savedY = this.posY;
                    this.posY -= lift;
                    int speedX = Math.abs(this.params[3] >> 6);
                    int speedY = Math.abs(this.params[4] >> 6);
                    int speedZ = Math.abs(this.params[5] >> 6);
                    // Precedence makes this (max(...) * attrs[7]) >> 7, not a shift of attrs[7]
                    // alone. For example, attrs[6] = 20 with speeds 2, 3 and 5 gives max(0, 10) *
                    // 64 >> 7 = 5 px of bounce. A faster entity bounces less, down to zero.
                    int bounce = Math.max(0, this.attrs[6] - speedX - speedY - speedZ) * this.attrs[7] >> 7;
                    this.posY += bounce;
                    drawCurrentFrame(canvas);
                    if (this.attrs[1] == 5) {
                        // Adding back the lift leaves posY at ground plus bounce. The shadow then
                        // subtracts bounce again, so it sits at the real ground point while the
                        // body is raised.
                        this.posY += lift;
                        GameRenderer.sprites[70].drawFrame(1, this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY - bounce, 0);
                    } else if (this.attrs[1] == 2) {
                        this.posY += lift;
                        GameRenderer.sprites[70].drawFrame(4, this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY + 26, 0);
                    }
                    this.posY = savedY;
                    return;
                }
                if (this.attrs[1] == 8) {
                    if (this.state == 0) {
                        drawCurrentFrame(canvas);
                        // The triangle runs from 60 px above the entity with id bounds[10] to the
                        // three points in params[13..16].
                        Entity source = GameRenderer.findEntityById(this.stats[10]);
                        GameRenderer.drawTriangle(canvas, 419249754, source.posX - GameRenderer.cameraX, source.posY - GameRenderer.cameraY - 60, this.params[13] - GameRenderer.cameraX,
                                this.params[14] - GameRenderer.cameraY, this.params[15] - GameRenderer.cameraX, this.params[16] - GameRenderer.cameraY);
                        return;
                    }
                    // Outside state 0, this entity is drawn only on even ticks during the last 30
                    // of timer2 relative to stats[1], and nothing is drawn otherwise.
                    if ((this.state == 6 || this.state == 2 || this.state == 4) && this.timer2 > this.stats[1] - 30 && this.timer2 % 2 == 0) {
                        drawCurrentFrame(canvas);
                        Entity source = GameRenderer.findEntityById(this.stats[10]);
                        GameRenderer.drawTriangle(canvas, 419249754, source.posX - GameRenderer.cameraX, source.posY - GameRenderer.cameraY - 60, this.params[13] - GameRenderer.cameraX,
                                this.params[14] - GameRenderer.cameraY, this.params[15] - GameRenderer.cameraX, this.params[16] - GameRenderer.cameraY);
                        return;
                    }
                } else {
                    drawCurrentFrame(canvas);
                }
                return;
            }
            case 3:
            case 16:
                // Without sprite flag 0x1000 these types draw nothing. The low 3 bits of flags are
                // passed as the frame transform.
                if ((GameRenderer.sprites[this.typeIndex].flags & 0x1000) != 0) {
                    GameRenderer.sprites[this.typeIndex].drawFrame(this.mapX, this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY, this.flags & 7);
                    return;
                }
                break;
            case 5:
                drawCurrentFrame(canvas);
                return;
            case 7:
                return;
            case 9: {
                // health bar above the entity
                if (this.attrs[2] != 8 && !GameRenderer.busy && (this.stats[5] & 8) != 0) {
                    int barX = this.posX - 14 - GameRenderer.cameraX;
                    int barY = this.posY - 65 - GameRenderer.cameraY;
                    // The bar is 28 px at bounds[6] == bounds[9]. For example, 15 of 60 gives 7
                    // px. 1 of 60 would round to 0, so it is forced to 1 px to keep any non-zero
                    // value visible.
                    int barWidth = this.stats[6] * 28 / this.stats[9];
                    if (this.stats[6] > 0 && barWidth == 0) {
                        barWidth = 1;
                    }
                    Sprite barSprite = GameRenderer.sprites[7];
                    Sprite.setCanvas(canvas);
                    barSprite.drawFrame(0, barX, barY, 0);
                    // The wider bounds[16] strip is filled first and the bounds[6] strip is drawn
                    // over it. Only the difference stays visible in the first colour.
                    if (this.stats[6] < this.stats[16]) {
                        int lostWidth = this.stats[16] * 28 / this.stats[9];
                        canvas.setColor(16711680);
                        canvas.fillRect(barX, barY + 1, lostWidth, 3);
                    }
                    canvas.setColor(65280);
                    canvas.fillRect(barX, barY + 1, barWidth, 3);
                }
                Sprite shadow = GameRenderer.sprites[70];
                Sprite.setCanvas(canvas);
                shadow.drawFrame(1, this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY, 0);
                byte look = this.attrs[3];
                Sprite body = GameRenderer.sprites[this.typeIndex];
                // The sprite is shared through GameRenderer.sprites, so the override and palette
                // must be reset after drawing. Otherwise they would leak into every other entity
                // using the same sprite. attrs[3] must index the 10-entry tables.
                body.colorOverride = nextStateTable[look];
                body.setPaletteIndex(flagTable[look]);
                drawCurrentFrame(canvas);
                body.colorOverride = -1;
                body.setPaletteIndex(0);
                if (this.attrs[0] != 3 && (this.state == 1 || this.state == 2)) {
                    int marker = -1;
                    byte hint = this.attrs[6];
                    if (GameRenderer.lookupValue(GameRenderer.TABLE_TALK, this.owner) >= 0) {
                        marker = 1;
                    } else if (hint != 0 && GameRenderer.options[2] != 1 && GameRenderer.getHintFlag(GameRenderer.nextHint) != Integer.MIN_VALUE) {
                        marker = 1;
                    }
                    if (marker != -1) {
                        GameRenderer.sprites[3].drawFrame(1, this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY - 64, 0);
                    }
                }
                if (this.state == 12) {
                    int anim;
                    int animFrame;
                    // Below 43, anim 115 loops over 4 frames. From 43 on, anim 116 plays once,
                    // with 45 giving frame 2. A negative bounds[14] gives a negative frame, which
                    // is skipped.
                    if (this.stats[14] < 43) {
                        anim = 115;
                        animFrame = this.stats[14] % 4;
                    } else {
                        anim = 116;
                        animFrame = this.stats[14] - 43;
                    }
                    if (animFrame >= 0) {
                        GameRenderer.sprites[0].drawAnimFrame(anim, animFrame, this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY, 0);
                    }
                }
                return;
            }
            case 10:
                return;
            case 11: {
                // The whole draw is raised by params[7] / 64 px and lowered again after the inner
                // switch. The shadow variants briefly undo the raise so the shadow stays on the
                // ground.
                this.posY -= this.params[7] >> 6;
                switch (this.params[0]) {
                    case 0:
                    case 3:
                    case 6:
                    case 14:
                    case 17:
                        GameRenderer.drawBlob(canvas, this.posX << 6, this.posY << 6);
                        drawCurrentFrame(canvas);
                        break;
                    case 1:
                    case 2:
                    case 8:
                    case 9:
                    case 12:
                    case 13:
                    case 15:
                    case 16:
                    case 18:
                    case 20:
                    case 22:
                    case 23:
                    case 30:
                        drawCurrentFrame(canvas);
                        break;
                    case 21:
                    case 25: {
                        Sprite shadow = GameRenderer.sprites[70];
                        Sprite.setCanvas(canvas);
                        this.posY += this.params[7] >> 6;
                        shadow.drawFrame(2, this.posX - GameRenderer.cameraX + 1, this.posY - GameRenderer.cameraY + 4, 0);
                        this.posY -= this.params[7] >> 6;
                        drawCurrentFrame(canvas);
                        break;
                    }
                    default:
                        drawCurrentFrame(canvas);
                        break;
                }
                this.posY += this.params[7] >> 6;
                return;
            }
            case 12: {
                if ((this.flags & 0x10) == 0 && this.state != 3 && this.state != 0) {
                    if (this.state != 13 && this.state != 3 && this.state != 15 && this.state != 16) {
                        GameRenderer.sprites[70].drawFrame(1, this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY, 0);
                    }
                    byte look = this.attrs[12];
                    Sprite body = GameRenderer.sprites[this.typeIndex];
                    // attrs[12] indexes the 7-entry tables, so it must be 0..6. Both settings are
                    // restored after the draw because the sprite is shared.
                    body.setPaletteIndex(shadowLevels[look]);
                    body.colorOverride = facingOffsets[look];
                    drawCurrentFrame(canvas);
                    body.colorOverride = -1;
                    body.setPaletteIndex(0);
                    return;
                }
                return;
            }
            case 13: {
                short kind = this.stats[0];
                short suffixId = this.stats[3];
                switch (kind) {
                    case 0: {
                        // single-line label
                        GameUtil.setLayer(GameRenderer.activeLayer);
                        int lineHeight = GameUtil.getLineHeight();
                        PackedString text;
                        if (suffixId == -1) {
                            if (this.stats[5] == 0) {
                                text = GameUtil.findString(this.stats[2], null);
                            } else {
                                PackedString combined = new PackedString(100, 0);
                                combined.append(GameUtil.findString(this.stats[2], null));
                                // The sign text is added only for a positive bounds[4]. The number
                                // itself is always appended, so a negative value shows its own
                                // minus sign.
                                if (this.stats[4] > 0) {
                                    if (this.stats[5] == 1) {
                                        combined.appendString(" + ");
                                    } else if (this.stats[5] == 2) {
                                        combined.appendString(" - ");
                                    }
                                }
                                combined.append(new PackedString("" + this.stats[4]));
                                text = combined;
                            }
                        } else {
                            PackedString prefix = GameUtil.findString(this.stats[2], null);
                            PackedString combined = new PackedString(100, 0);
                            combined.append(prefix);
                            combined.append(GameUtil.findString(this.stats[3], null));
                            if (this.stats[4] > 0) {
                                if (this.stats[5] == 1) {
                                    combined.appendString(" + ");
                                } else if (this.stats[5] == 2) {
                                    combined.appendString(" - ");
                                }
                            }
                            combined.append(new PackedString("" + this.stats[4]));
                            text = combined;
                        }
                        int width = GameUtil.textWidth(text) + 4;
                        int height = lineHeight + 2;
                        int x = this.posX - GameRenderer.cameraX;
                        int y = this.posY - GameRenderer.cameraY;
                        // Each anchor bit has its own edge rule. A label mostly visible is snapped
                        // inside the edge, and one mostly outside is moved fully off screen.
                        if ((this.stats[6] & 4) != 0) {
                            if (x <= 0) {
                                if (x + width / 2 >= 0) {
                                    x = 1;
                                } else {
                                    x = -width - 4;
                                }
                            } else if (x + width + 2 >= Constants.WIDTH) {
                                if (x + width / 2 + 2 <= Constants.WIDTH) {
                                    x = Constants.WIDTH - width - 2;
                                } else {
                                    x = Constants.WIDTH;
                                }
                            }
                        } else if ((this.stats[6] & 1) != 0) {
                            if (x - width / 2 < 0) {
                                if (x >= 0) {
                                    x = width / 2;
                                } else {
                                    x = -width - 4;
                                }
                            } else if (x + width / 2 > Constants.WIDTH) {
                                if (x <= Constants.WIDTH + width / 2) {
                                    x = Constants.WIDTH - width / 2;
                                } else {
                                    x = Constants.WIDTH + width;
                                }
                            }
                        } else if ((this.stats[6] & 8) != 0) {
                            if (x + width < 0) {
                                if (x + width + width / 2 > 0) {
                                    x = -width;
                                } else {
                                    x = width * -2 - 4;
                                }
                            } else if (x > Constants.WIDTH) {
                                if (x - width / 2 < Constants.WIDTH) {
                                    x = Constants.WIDTH;
                                } else {
                                    x = Constants.WIDTH + width + 2;
                                }
                            }
                        }
                        // The background is drawn first so the text lies on top. It spans x -
                        // width / 2 and rows y - height + 1 to y.
                        GameRenderer.drawGradientStrip(canvas, -1610612736, x - (width >> 1), y - (height - 1), width, height);
                        GameUtil.drawText(text, x, y, this.stats[6]);
                        return;
                    }
                    case 1: {
                        // multi-line text box
                        GameUtil.setLayer(GameRenderer.activeLayer);
                        int lineHeight = GameUtil.getLineHeight();
                        PackedString text = GameUtil.findString(this.stats[2], null);
                        short[] lines = GameUtil.wrapLines(text, 122);
                        // lines[0] holds the line count. Capping it in place limits both the box
                        // height and the rows flushed to 6.
                        if (lines[0] > 6) {
                            lines[0] = 6;
                        }
                        // 142 is the 122 px wrap width plus 10 px each side, matching the text
                        // drawn at x + 10.
                        int width = 142;
                        if (lines[0] == 1) {
                            width = GameUtil.textWidth(text) + 20;
                        }
                        // Three lines at a 12 px line height give a 56 px tall box.
                        int height = lineHeight * lines[0] + 20;
                        int x = this.posX - GameRenderer.cameraX;
                        int y = this.posY - GameRenderer.cameraY;
                        short anchor = this.stats[6];
                        // Bit 1 centres the box horizontally and bit 8 right-aligns it.
                        // Vertically, bit 2 centres it and bit 0x20 bottom-aligns it.
                        if ((anchor & 1) != 0) {
                            x -= width >> 1;
                        } else if ((anchor & 8) != 0) {
                            x -= width;
                        }
                        if ((anchor & 2) != 0) {
                            y -= height >> 1;
                        } else if ((anchor & 0x20) != 0) {
                            y -= height;
                        }
                        // The clip is saved here and restored after the text. Leaving the box clip
                        // in place would cut off everything drawn later in the frame.
                        int clipX = canvas.getClipX();
                        int clipY = canvas.getClipY();
                        int clipWidth = canvas.getClipWidth();
                        int clipHeight = canvas.getClipHeight();
                        // A box at least half on screen is pulled just inside the edge. Otherwise
                        // it is pushed fully off screen. For example, x = -30 with width 40 gives
                        // x = -44.
                        if (x <= 0) {
                            if (x + width / 2 >= 0) {
                                x = 1;
                            } else {
                                x = -width - 4;
                            }
                        } else if (x + width + 2 >= Constants.WIDTH) {
                            if (x + width / 2 + 2 <= Constants.WIDTH) {
                                x = Constants.WIDTH - width - 2;
                            } else {
                                x = Constants.WIDTH;
                            }
                        }
                        if (y <= 0) {
                            if (y + height / 2 + 2 >= 0) {
                                y = 1;
                            } else {
                                y = -height - 4;
                            }
                        } else if (y + height + 2 >= Constants.HEIGHT) {
                            if (y + height / 2 + 2 <= Constants.HEIGHT) {
                                y = Constants.HEIGHT - height - 2;
                            } else {
                                y = Constants.HEIGHT;
                            }
                        }
                        canvas.setClip(x - 1, y - 1, width + 1, height + 2);
                        GameRenderer.drawGradientStrip(canvas, -1610612736, x - 1, y - 1, width + 2, height + 2);
                        Sprite border = GameRenderer.sprites[2];
                        Sprite.setCanvas(canvas);
                        border.drawFrame(4, x + (width >> 1), y - 1, 0);
                        border.drawFrame(4, x + (width >> 1), y + height, 0);
                        GameUtil.prepare(canvas);
                        GameUtil.drawLines(text, lines, 1, lines[0], x + 10, y + 10, 0);
                        canvas.setClip(clipX, clipY, clipWidth, clipHeight);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 15:
                if ((GameRenderer.sprites[this.typeIndex].flags & 0x1000) != 0) {
                    GameRenderer.sprites[this.typeIndex].setPaletteIndex(this.attrs[0]);
                    GameRenderer.sprites[this.typeIndex].drawFrame(this.mapX, this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY, this.flags & 7);
                    GameRenderer.sprites[this.typeIndex].setPaletteIndex(0);
                    return;
                }
                break;
            case 19: {
                if (GameRenderer.target != null && GameRenderer.target == this && this.attrs[0] == 35) {
                    GameRenderer.cursor.draw(canvas);
                }
                if (this.attrs[2] == 0) {
                    Sprite effects = GameRenderer.sprites[0];
                    // params[0] + 1 points are read from bounds[1..] in x, y pairs. params[0] = 2
                    // uses bounds[1..6], with frames 32, 31 and 30 from first to last point.
                    for (int point = 0; point <= this.params[0]; point++) {
                        int x = this.stats[1 + (point << 1)] - GameRenderer.cameraX;
                        int y = this.stats[2 + (point << 1)] - GameRenderer.cameraY;
                        int frame = 30 + (this.params[0] - point);
                        Sprite.setCanvas(canvas);
                        effects.drawFrame(frame, x, y, 17);
                    }
                    return;
                }
                drawCurrentFrame(canvas);
                if (GameRenderer.getMarkerIcon(this.attrs[0]) != Integer.MIN_VALUE) {
                    GameRenderer.drawMarker(canvas, this.posX, this.posY - 12);
                }
                return;
            }
            case 31: {
                if (this.state != 0) {
                    GameRenderer.sprites[this.typeIndex].setPaletteIndex(this.attrs[0]);
                    drawCurrentFrame(canvas);
                    GameRenderer.sprites[this.typeIndex].setPaletteIndex(0);
                }
                return;
            }
            case 32: {
                if (this.state != 0) {
                    Sprite shadow = GameRenderer.sprites[70];
                    Sprite.setCanvas(canvas);
                    if (this.state != 5) {
                        shadow.drawFrame(2, this.posX - GameRenderer.cameraX + 1, this.posY - GameRenderer.cameraY + 5, 0);
                        drawCurrentFrame(canvas);
                        return;
                    }
                    shadow.drawFrame(3, this.posX - GameRenderer.cameraX + 1, this.posY - GameRenderer.cameraY + 4, 0);
                    this.posY -= this.params[2] >> 6;
                    drawCurrentFrame(canvas);
                    this.posY += this.params[2] >> 6;
                }
                return;
            }
            case 33: {
                Sprite body = GameRenderer.sprites[this.typeIndex];
                if (this.params[13] != -1 && this.params[14] > 0) {
                    // This countdown runs in the renderer, so the overlay lasts a number of draw
                    // calls, not game ticks. Frames play from params[14] - 1 down to 0, after
                    // which params[13] = -1 switches the overlay off.
                    this.params[14]--;
                    body.drawAnimFrame(this.params[13], this.params[14], this.params[15] - GameRenderer.cameraX, this.params[16] - GameRenderer.cameraY, 0);
                    if (this.params[14] == 0) {
                        this.params[13] = -1;
                    }
                }
                body.drawAnimFrame(this.mapX, this.mapY, this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY - this.params[0], this.flags & 7);
                canvas.setColor(275726);
                canvas.setOrigin(this.posX - GameRenderer.cameraX - 3, this.posY - GameRenderer.cameraY - 2);
                return;
            }
            case 34: {
                if (this.state != -1) {
                    drawCurrentFrame(canvas);
                }
                return;
            }
            case 35: {
                if ((this.flags & 0x10) == 0 && this.attrs[2] != 0) {
                    if (this.stats[16] != -1) {
                        GameRenderer.sprites[this.typeIndex].drawAnimFrame(this.stats[16], this.stats[17], this.stats[14] - GameRenderer.cameraX, this.stats[15] - GameRenderer.cameraY, 0);
                    }
                    if (this.state != 0 && this.state != 3) {
                        if (this.state == 9) {
                            int savedY = this.posY;
                            if (this.stats[5] == 0) {
                                this.posY += GameRenderer.riseOffset + 18;
                            } else if (this.stats[5] == 2) {
                                this.posY -= 18;
                            }
                            drawCurrentFrame(canvas);
                            this.posY = savedY;
                        } else {
                            drawCurrentFrame(canvas);
                        }
                    }
                    if (this.stats[11] != -1) {
                        GameRenderer.sprites[this.typeIndex].drawAnimFrame(this.stats[11], this.stats[12], this.stats[9] - GameRenderer.cameraX, this.stats[10] - GameRenderer.cameraY, 0);
                    }
                    if (this.attrs[2] == 2) {
                        // second health bar for the attached part
                        if ((this.flags & 0x400) == 0) {
                            int healthWidth = this.stats[19] * 28 / this.stats[20];
                            int lostWidth = this.stats[21] * 28 / this.stats[20];
                            int offsetX = -(healthWidth / 2);
                            int frame = GameRenderer.sprites[this.typeIndex].frameAt(this.stats[11], this.stats[12]);
                            int[] pos = GameRenderer.sprites[this.typeIndex].getPos(frame, this.stats[9], this.stats[10]);
                            int barX = pos[0] - GameRenderer.cameraX + offsetX;
                            int barY = pos[1] - GameRenderer.cameraY - 25;
                            // (bounds[21] >> 2) & 1 tests bit 2 of bounds[21]. The empty bar frame
                            // is drawn only when that bit is clear, or when the two widths are
                            // equal.
                            if (lostWidth == healthWidth || (this.stats[21] >> 2 & 1) == 0) {
                                Sprite barSprite = GameRenderer.sprites[7];
                                Sprite.setCanvas(canvas);
                                barSprite.drawFrame(0, barX, barY, 0);
                            }
                            canvas.setColor(16711680);
                            canvas.fillRect(barX, barY + 1, lostWidth, 3);
                            canvas.setColor(65280);
                            canvas.fillRect(barX, barY + 1, healthWidth, 3);
                            if (this.stats[22] != this.stats[19] && this.stats[19] > 0) {
                                int anim = 115;
                                int animFrame = (GameRenderer.tickCount >> 1) % 4;
                                // When bounds[22] exceeds bounds[19] by under 168, anim 116 counts
                                // down one frame per 24. A gap of 50 gives 7 - 2 = 5. Small or
                                // negative gaps would reach 7 or more, so they are held at 6.
                                // Larger gaps loop anim 115 instead.
                                if (this.stats[22] - this.stats[19] < 168) {
                                    anim = 116;
                                    animFrame = 7 - (this.stats[22] - this.stats[19]) / 24;
                                    if (animFrame >= 7) {
                                        animFrame = 6;
                                    }
                                }
                                if (animFrame >= 0) {
                                    GameRenderer.sprites[0].drawAnimFrame(anim, animFrame, barX + 10, barY + 65, 0);
                                }
                            }
                        }
                    }
                    if ((this.flags & 0x400) == 0) {
                        int healthWidth = this.stats[2] * 28 / this.stats[3];
                        if (this.stats[2] > 0 && healthWidth == 0) {
                            healthWidth = 1;
                        }
                        int lostWidth = this.stats[4] * 28 / this.stats[3];
                        int offsetX = -(healthWidth / 2);
                        int offsetY = 0;
                        // Facing 0 puts the bar 34 px above and facing 2 puts it 34 px below, both
                        // centred on the current width. Facing 3 ends the bar at posX and facing 1
                        // starts it there, so the bar's anchor follows the current health width.
                        if (getFacing() == 0) {
                            offsetY = -34;
                        } else if (getFacing() == 2) {
                            offsetY = 34;
                        } else if (getFacing() == 3) {
                            offsetX = -healthWidth;
                            offsetY = -26;
                        } else if (getFacing() == 1) {
                            offsetX = 0;
                            offsetY = -26;
                        }
                        int barX = this.posX - GameRenderer.cameraX + offsetX;
                        int barY = this.posY - GameRenderer.cameraY + offsetY;
                        // For this variant the bar follows the sprite's reference point, 30 px
                        // above it, instead of using the facing offsets.
                        if (this.attrs[2] == 2) {
                            int frame = GameRenderer.sprites[this.typeIndex].frameAt(this.mapX, this.mapY);
                            int[] pos = GameRenderer.sprites[this.typeIndex].getPos(frame, this.posX, this.posY);
                            barX = pos[0] - GameRenderer.cameraX + offsetX;
                            barY = pos[1] - GameRenderer.cameraY - 30;
                        }
                        Sprite barSprite = GameRenderer.sprites[7];
                        Sprite.setCanvas(canvas);
                        barSprite.drawFrame(0, barX, barY, 0);
                        canvas.setColor(16711680);
                        canvas.fillRect(barX, barY + 1, lostWidth, 3);
                        canvas.setColor(16720418);
                        canvas.fillRect(barX, barY + 1, healthWidth, 3);
                    }
                }
                return;
            }
            case 36: {
                int savedY = this.posY;
                Sprite shadow = GameRenderer.sprites[70];
                Sprite.setCanvas(canvas);
                shadow.drawFrame(1, this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY, 0);
                this.posY -= 40;
                drawCurrentFrame(canvas);
                this.posY = savedY;
                return;
            }
            case 37: {
                // Every state draws 44 px up. The offset is removed before the shadow, so the
                // shadow marks the ground point.
                this.posY -= 44;
                switch (this.state) {
                    case 0:
                        drawCurrentFrame(canvas);
                        break;
                    case 1:
                    case 2:
                    case 5: {
                        short frame = this.stats[10];
                        GameRenderer.sprites[this.typeIndex].drawFrame(frame, this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY, 0);
                        break;
                    }
                    case 3: {
                        Sprite body = GameRenderer.sprites[this.typeIndex];
                        int frame;
                        if (this.attrs[0] == 1) {
                            frame = iconOffset[this.stats[3]];
                        } else {
                            frame = controlConfigs[this.stats[3]];
                        }
                        body.drawFrame(frame, this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY, 0);
                        break;
                    }
                    case 4:
                        if (this.attrs[1] == 0) {
                            Sprite body = GameRenderer.sprites[this.typeIndex];
                            int frame = 18;
                            if (this.stats[5] == 1) {
                                frame = 22;
                            }
                            body.drawFrame(frame, this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY, 0);
                            break;
                        }
                        if (this.attrs[1] == 1) {
                            if (this.params[1] != -1) {
                                Sprite effects = GameRenderer.sprites[0];
                                if (this.stats[5] == 1) {
                                    effects.drawAnimFrame(this.params[1], this.params[2], this.posX - 17 - GameRenderer.cameraX, this.posY - 14 - GameRenderer.cameraY, 0);
                                } else {
                                    effects.drawAnimFrame(this.params[1], this.params[2], this.posX + 17 - GameRenderer.cameraX, this.posY - 14 - GameRenderer.cameraY, 0);
                                }
                            }
                            drawCurrentFrame(canvas);
                            break;
                        }
                        if (this.attrs[1] == 2) {
                            Sprite body = GameRenderer.sprites[this.typeIndex];
                            int frame = 18;
                            if (this.stats[5] == 1) {
                                frame = 22;
                            }
                            body.drawFrame(frame, this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY, 0);
                        }
                        break;
                    default:
                        break;
                }
                this.posY += 44;
                GameRenderer.sprites[70].drawFrame(1, this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY, 0);
                return;
            }
            case 38: {
                Sprite shadow = GameRenderer.sprites[70];
                Sprite.setCanvas(canvas);
                shadow.drawFrame(3, this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY, 0);
                drawCurrentFrame(canvas);
                if (this.state == 1 || this.state == 0) {
                    // Progress fills 22 px as bounds[0] falls to 0. bounds[1] = 100 and bounds[0]
                    // = 25 give 75 * 22 / 100 = 16 px.
                    int progress = (this.stats[1] - this.stats[0]) * 22 / this.stats[1];
                    int iconX = this.posX - GameRenderer.cameraX - 16;
                    int iconY = this.posY - GameRenderer.cameraY - 27;
                    Sprite body = GameRenderer.sprites[this.typeIndex];
                    body.drawFrame(64, this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY, 0);
                    if (this.state == 1 && GameRenderer.tickCount % 3 < 1) {
                        body.drawFrame(65 + getFacing(), this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY, 0);
                    }
                    body.drawAnimFrame(16, GameRenderer.tickCount % 8, iconX, iconY, 0);
                    canvas.setColor(1161215);
                    canvas.fillRect(iconX + 10, iconY + 5, progress, 2);
                }
                return;
            }
            case 40: {
                if (this.state != 0 && (this.attrs[0] == 1 || this.attrs[0] == 0)) {
                    drawCurrentFrame(canvas);
                }
                return;
            }
            case 41: {
                if (this.state != 0) {
                    drawCurrentFrame(canvas);
                }
                break;
            }
            case 51: {
                if (this.state != 0) {
                    if (this.params[1] != -1) {
                        GameRenderer.sprites[16].drawAnimFrame(this.params[1], this.params[2], this.posX - GameRenderer.cameraX, this.posY - GameRenderer.cameraY, 0);
                    }
                    if (this.stats[4] == 2) {
                        int barX = this.posX - 14 - GameRenderer.cameraX;
                        int barY = this.posY - 80 - GameRenderer.cameraY;
                        // The bar is full at bounds[3] = 60, and 30 gives 14 px.
                        int barWidth = this.stats[3] * 28 / 60;
                        Sprite barSprite = GameRenderer.sprites[7];
                        Sprite.setCanvas(canvas);
                        barSprite.drawFrame(0, barX, barY, 0);
                        canvas.setColor(65280);
                        canvas.fillRect(barX, barY + 1, barWidth, 3);
                    }
                    if (this.state != 2 && this.state != 5) {
                        drawCurrentFrame(canvas);
                    }
                }
                return;
            }
            case 53:
                return;
            case 200: {
                // parts are stored in groups of 11 values starting at index 14
                short end = this.stats[13];
                Sprite body = GameRenderer.sprites[this.typeIndex];
                Sprite.setCanvas(canvas);
                // Each part takes 11 consecutive bounds entries, starting at index 14. bounds[13]
                // is the exclusive end, so two parts need bounds[13] = 36. A part whose first
                // entry is 0 is empty and skipped.
                for (int part = 14; part < end; part += 11) {
                    if (this.stats[part] != 0) {
                        int baseX = 0;
                        int baseY = 0;
                        // With bit 0x40 set, the part offsets are absolute rather than relative to
                        // posX/posY.
                        if ((this.stats[part] & 0x40) == 0) {
                            baseX = this.posX;
                            baseY = this.posY;
                        }
                        // Offsets are in 64ths of a pixel, so 640 moves the part 10 px. With bit 2
                        // set the difference of the two entries is taken first and then shifted.
                        int x = baseX - (GameRenderer.cameraX - (this.stats[part + 2] >> 6));
                        int screenY = baseY - GameRenderer.cameraY;
                        int y;
                        if ((this.stats[part] & 2) != 0) {
                            y = screenY + (this.stats[part + 3] - this.stats[part + 4] >> 6);
                        } else {
                            y = screenY + (this.stats[part + 3] >> 6);
                        }
                        body.drawAnimFrame(this.stats[part + 8], this.stats[part + 9], x, y, 0);
                    }
                }
                return;
            }
            case 201:
                draw3(canvas);
                return;
            case 202: {
                // Integer.MIN_VALUE in posX means there is no position, and nothing is drawn.
                if (this.state != 0 && this.posX != Integer.MIN_VALUE) {
                    Sprite effects = GameRenderer.sprites[11];
                    Sprite.setCanvas(canvas);
                    switch (this.state) {
                        case 1:
                        case 4: {
                            int spreadX = 12;
                            int spreadY = 12;
                            if (this.state == 4 && this.stats[1] != 0) {
                                // The spread grows from 3 px, when bounds[0] equals bounds[1], to
                                // 12 px when bounds[0] reaches 0. For example, bounds[1] = 30 and
                                // bounds[0] = 10 give 3 + 9 * 20 / 30 = 9. The check for bounds[1]
                                // != 0 avoids dividing by zero.
                                spreadX = 3 + 9 * (this.stats[1] - this.stats[0]) / this.stats[1];
                                spreadY = 3 + 9 * (this.stats[1] - this.stats[0]) / this.stats[1];
                            }
                            int frame;
                            if (this.state == 4) {
                                frame = 23;
                            } else {
                                frame = 0;
                            }
                            // An odd bounds[0] picks the next frame, so the effect alternates
                            // frames as bounds[0] changes.
                            if (this.stats[0] % 2 == 1) {
                                frame++;
                            }
                            effects.drawFrame(frame + 2, this.posX - spreadX - GameRenderer.cameraX, this.posY - spreadY - GameRenderer.cameraY, 0);
                            effects.drawFrame(frame + 4, this.posX + spreadX - GameRenderer.cameraX, this.posY - spreadY - GameRenderer.cameraY, 0);
                            effects.drawFrame(frame, this.posX - GameRenderer.cameraX, this.posY + spreadY - GameRenderer.cameraY, 0);
                            return;
                        }
                        case 5:
                        case 6:
                            drawCurrentFrame(canvas);
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            case 204: {
                drawCurrentFrame(canvas);
                return;
            }
            case 205: {
                // A negative typeIndex means there is no sprite to draw.
                if (this.typeIndex >= 0) {
                    drawCurrentFrame(canvas);
                }
                return;
            }
            default:
                break;
        }
    }

    
    
    // ==================== 移动处理方法 ====================
    
    /**
     * 检查实体类型是否属于可移动的类型
     */
    final boolean isMoving() {
        if (this.type != 2 && this.type != 7 && this.type != 9 && this.type != 19 && this.type != 12
                && this.type != 34 && this.type != 16 && this.type != 32 && this.type != 31 && this.type != 40
                && this.type != 35 && this.type != 51) {
            return false;
        }
        return true;
    }

    
    
    /**
     * Load entity from stream
     */
    final Entity load(ResourceStream stream) {
        // Any exception ends loading at that point and is only printed; fields read so far keep
        // their new values, the rest keep their old ones, and the entity is still returned.
        try {
            this.owner = stream.readShort();
            this.posX = stream.readShort();
            this.posY = stream.readShort();
            
            switch (this.type) {
                case 0: {
                    byte temp = (byte) stream.read();
                    // Integer.MIN_VALUE is a state no stream byte can produce, so the first later
                    // state change is never mistaken for the current one.
                    this.state = Integer.MIN_VALUE;
                    this.timer2 = 0;
                    this.flags |= 65536;
                    this.setPosition(this.posX, this.posY, temp);
                    break;
                }
                    
                case 2:
                    this.attrs[0] = (byte) stream.read();
                    this.state = (byte) stream.read();
                    this.attrs[1] = (byte) stream.read();
                    this.attrs[2] = (byte) stream.read();
                    this.attrs[3] = (byte) stream.read();
                    this.params[10] = stream.readInt();
                    this.attrs[9] = (byte) stream.read();
                    this.attrs[10] = (byte) stream.read();
                    this.stats[1] = stream.readShort();
                    this.stats[6] = stream.readShort();
                    this.stats[7] = stream.readShort();
                    this.stats[0] = stream.readShort();
                    this.stats[8] = stream.readShort();
                    this.stats[9] = stream.readShort();
                    this.stats[10] = stream.readShort();
                    
                    // A stored state of -1 is turned into flag 16 with state 0, so later code
                    // never sees -1 here.
                    if (this.state == -1) {
                        this.flags |= 16;
                        this.state = 0;
                    }
                    
                    // && binds tighter than ||, so attrs[1] == 10 always gives timer 0, while
                    // attrs[1] == 13 gives 0 only when attrs[3] is not 13, 18 or 16.
                    if (this.attrs[1] == 10 || this.attrs[1] == 13 && 
                        (this.attrs[3] != 13 && this.attrs[3] != 18 && this.attrs[3] != 16)) {
                        this.timer = 0;
                    } else if (this.attrs[1] == 12) {
                        this.timer = 2;
                    } else {
                        this.timer = 1;
                    }
                    
                    this.params[11] = 80;
                    this.stats[2] = 64;
                    this.stats[3] = 800;
                    this.stats[4] = 30;
                    this.stats[5] = 25;
                    
                    // Values of attrs[1] outside 0..13 leave attrs[5] and flag 1024 unchanged.
                    switch (this.attrs[1]) {
                        case 0:
                            this.attrs[5] = 5;
                            break;
                        case 1:
                            this.attrs[5] = 2;
                            break;
                        case 2:
                            this.attrs[5] = 4;
                            break;
                        case 3:
                            this.attrs[5] = 3;
                            break;
                        case 4:
                            this.attrs[5] = 8;
                            break;
                        case 5:
                            this.attrs[5] = 1;
                            break;
                        case 6:
                        case 8:
                        case 9:
                            this.attrs[5] = 0;
                            this.attrs[4] = 0;
                            this.flags |= 1024;
                            break;
                        case 7:
                            this.attrs[5] = 12;
                            break;
                        case 10:
                            this.attrs[5] = 0;
                            break;
                        case 11:
                            this.attrs[5] = 9;
                            break;
                        case 12:
                            this.flags |= 1024;
                            this.attrs[5] = 0;
                            break;
                        case 13:
                            this.attrs[5] = 10;
                            break;
                    }
                    break;
                    
                case 3:
                case 15:
                case 16:
                    this.typeIndex = stream.read();
                    this.mapX = stream.read();
                    this.flags |= stream.read();
                    this.timer = stream.read();
                    if (this.type == 15) {
                        this.attrs[0] = (byte) stream.read();
                    }
                    break;
                    
                case 5:
                    this.typeIndex = stream.read();
                    this.mapX = stream.read();
                    this.flags |= stream.read();
                    this.timer = stream.read();
                    break;
                    
                case 19:
                    this.attrs[0] = (byte) stream.read();
                    // The byte is shifted to bit 22 and up, so a stored 3 sets bits 22 and 23 and
                    // cannot collide with the low flag bits.
                    this.flags |= stream.read() << 22;
                    this.stats[0] = stream.readShort();
                    this.setType((short) this.attrs[0], this.posX, this.posY, this.posX, this.posY, -1);
                    this.attrs[2] = 1;
                    break;
                    
                case 31:
                    this.setFacing(stream.read());
                    this.state = 2;
                    this.typeIndex = 18;
                    this.stats[0] = (short) this.posX;
                    this.stats[1] = (short) this.posY;
                    this.attrs[0] = (byte) stream.read();
                    this.flags |= stream.read();
                    this.timer2 = 0;
                    break;
                    
                case 32:
                    this.setFacing(stream.read());
                    this.state = 2;
                    this.typeIndex = 19;
                    this.stats[0] = (short) this.posX;
                    this.stats[1] = (short) this.posY;
                    this.timer2 = 0;
                    break;
                    
                case 12:
                    this.setFacing(stream.read());
                    this.attrs[8] = (byte) stream.read();
                    this.attrs[12] = (byte) stream.read();
                    // attrs[12] must be 0..6; any other value, including a negative byte, throws
                    // and ends the load.
                    this.typeIndex = animTable2[this.attrs[12]];
                    this.attrs[9] = (byte) stream.read();
                    this.state = stream.read() & 255;
                    if (this.state == 0) {
                        this.flags |= 16;
                    }
                    
                    this.attrs[19] = (byte) stream.read();
                    // Only the upper bound is clamped; a negative byte passes through unchanged.
                    if (this.attrs[19] > 10) {
                        this.attrs[19] = 10;
                    }
                    
                    this.attrs[10] = (byte) stream.read();
                    this.attrs[11] = (byte) stream.read();
                    // Arithmetic shifts of a signed byte: 40 gives 20 and 10, while -8 gives -4
                    // and -2.
                    this.attrs[18] = (byte) (this.attrs[11] >> 1);
                    this.attrs[20] = (byte) (this.attrs[11] >> 2);
                    this.stats[2] = stream.readShort();
                    // stats[3] and stats[5] both start equal to stats[2]; readState later uses
                    // stats[5] to restore stats[2].
                    this.stats[5] = this.stats[3] = this.stats[2];
                    this.attrs[24] = (byte) stream.read();
                    this.attrs[23] = (byte) stream.read();
                    this.stats[4] = stream.readShort();
                    this.stats[6] = stream.readShort();
                    this.attrs[26] = (byte) stream.read();
                    this.params[0] = stream.readInt();
                    this.stats[15] = stream.readShort();
                    // The byte cast makes stored values 128..255 negative, so 200 is kept as -56.
                    this.stats[16] = (byte) stream.read();
                    this.stats[0] = (short) this.posX;
                    this.stats[1] = (short) this.posY;
                    
                    if (this.attrs[8] == 3) {
                        this.attrs[4] = 30;
                    }
                    this.timer2 = 0;
                    break;
                    
                case 34:
                    this.attrs[0] = (byte) stream.read();
                    // attrs[0] must be 0 or 1; anything else throws and ends the load.
                    this.typeIndex = directionTable[this.attrs[0]];
                    this.state = this.attrs[2] = (byte) stream.read();
                    this.attrs[2] = (byte) stream.read();
                    this.attrs[3] = (byte) -1;
                    this.stats[2] = -1;
                    this.target = null;
                    break;
                    
                case 37:
                    try {
                        this.stats[15] = stream.readShort();
                    } catch (Exception e) {
                        // 数据缺失时忽略
                    }
                    this.flags |= 16;
                    this.params[0] = 0;
                    this.params[1] = -1;
                    this.params[2] = 0;
                    this.params[3] = 0;
                    this.params[4] = 0;
                    break;
                    
                case 40:
                    this.attrs[0] = (byte) stream.read();
                    this.attrs[1] = (byte) stream.read();
                    this.attrs[4] = (byte) stream.read();
                    this.attrs[2] = (byte) stream.read();
                    this.attrs[3] = (byte) stream.read();
                    this.stats[0] = stream.readShort();
                    this.stats[2] = stream.readShort();
                    this.timer2 = 0;
                    if (this.attrs[1] == 0) {
                        this.state = 1;
                    } else {
                        this.state = 5;
                    }
                    this.typeIndex = 46;
                    break;
                    
                case 51:
                    this.state = (byte) stream.read();
                    this.state = 0;
                    this.attrs[0] = (byte) stream.read();
                    this.stats[0] = -1;
                    this.stats[1] = -1;
                    this.stats[2] = stream.readShort();
                    this.stats[5] = stream.readShort();
                    this.timer2 = 0;
                    this.typeIndex = 55;
                    break;
                    
                case 52:
                    this.stats[0] = (short) stream.read();
                    this.stats[1] = stream.readShort();
                    this.stats[2] = stream.readShort();
                    // params is replaced by an array of exactly stats[0] entries; a count of 0
                    // gives an empty array and reads nothing more.
                    this.params = new int[this.stats[0]];
                    for (int i = 0; i < this.stats[0]; i++) {
                        this.params[i] = stream.readShort();
                    }
                    break;
                    
                case 53:
                    this.attrs[0] = (byte) stream.read();
                    break;
                    
                case 10:
                    this.attrs[0] = (byte) stream.read();
                    this.stats[0] = stream.readShort();
                    this.stats[1] = stream.readShort();
                    this.stats[2] = stream.readShort();
                    break;
                    
                case 7:
                    this.stats[0] = (short) stream.read();
                    this.stats[1] = stream.readShort();
                    this.stats[2] = stream.readShort();
                    this.state = stream.read();
                    if (this.state == 1) {
                        this.flags |= 8;
                    }
                    
                    this.stats[3] = (short) stream.read();
                    this.stats[4] = stream.readShort();
                    this.stats[5] = (short) stream.read();
                    this.stats[6] = stream.readShort();
                    // A stats[6] of -1 makes stats[5] equal the entry count in stats[0].
                    if (this.stats[6] == -1) {
                        this.stats[5] = this.stats[0];
                    }
                    
                    this.params = new int[this.stats[0]];
                    for (int i = 0; i < this.stats[0]; i++) {
                        this.params[i] = stream.readShort();
                    }
                    break;
                    
                case 35:
                    this.setFacing(stream.read());
                    this.state = stream.read() & 255;
                    this.stats[2] = stream.readShort();
                    this.stats[23] = stream.readShort();
                    this.stats[24] = stream.readShort();
                    this.typeIndex = 24;
                    this.timer2 = 0;
                    break;
                    
                case 9:
                    this.setFacing(stream.read());
                    this.attrs[2] = (byte) stream.read();
                    this.attrs[3] = (byte) stream.read();
                    this.stats[6] = stream.readShort();
                    // The mask keeps the byte in 0..255, so bit 64 can be tested below.
                    this.stats[5] = (short) (stream.read() & 255);
                    this.stats[2] = stream.readShort();
                    this.attrs[4] = (byte) stream.read();
                    this.attrs[5] = (byte) stream.read();
                    this.stats[15] = stream.readShort();
                    
                    // attrs[3] must be 0..9 to index actionTable; any other value throws and ends
                    // the load.
                    this.typeIndex = actionTable[this.attrs[3]];
                    
                    // stats[9] keeps the loaded stats[6]; readState copies it back into stats[6].
                    this.stats[9] = this.stats[6];
                    this.flags |= 131072;
                    this.stats[16] = this.stats[6];
                    
                    if ((this.stats[5] & 64) != 0) {
                        this.attrs[6] = 4;
                    }
                    
                    this.stats[10] = (short) this.posX;
                    this.stats[11] = (short) this.posY;
                    
                    // stats[2] > 0 时取该 ID 实体的位置，否则取自身位置
                    if (this.stats[2] > 0) {
                        Entity followTarget;
                        if ((followTarget = GameRenderer.findEntityById(this.stats[2])) != null) {
                            this.stats[0] = (short) followTarget.posX;
                            this.stats[1] = (short) followTarget.posY;
                        }
                    } else {
                        this.stats[0] = (short) this.posX;
                        this.stats[1] = (short) this.posY;
                    }
                    
                    // 随机选出 attrs[5] / 10 个位，写入 stats[19]
                    this.stats[19] = 0;
                    // shuffle is always a permutation of 0..9, so exactly min(count, 10) of the
                    // low ten bits get set. For attrs[5] = 35, count is 3 and three bits are set.
                    // Values below 10 leave stats[19] at 0.
                    if (this.attrs[5] >= 10) {
                        int[] shuffle = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
                        for (int i = shuffle.length - 1; i > 1; i--) {
                            int j = Math.abs(GameRenderer.random.nextInt()) % i;
                            int temp = shuffle[i];
                            shuffle[i] = shuffle[j];
                            shuffle[j] = temp;
                        }
                        int count = this.attrs[5] / 10;
                        for (int j = 0; j < 10; j++) {
                            if (shuffle[j] < count) {
                                this.stats[19] |= 1 << j;
                            }
                        }
                    }
                    
                    if (this.attrs[2] == 8) {
                        this.timer = 2;
                    }
                    
                    this.setOrder(1);
                    break;
            }
        } catch (Exception e) {
            System.out.println("Entity.Load:" + e);
            e.printStackTrace();
        }
        return this;
    }

    
    
    /**
     * 根据类型应用加载后的初始状态
     */
    final void update4() {
        switch (this.type) {
            case 0:
                this.setState(0);
                return;
                
            case 2:
                // state still holds the loaded value here; it is reset first so applyOrder starts
                // from a state no stored byte can hold.
                int i = this.state;
                this.state = Integer.MIN_VALUE;
                this.applyOrder(i);
                
                // The number of spawned type 33 entities is 4 plus randomBelow(4). Each one gets
                // this entity as target and runs update4 before it is added.
                if (this.attrs[1] == 7 && this.state == 6) {
                    int j = 4 + GameRenderer.randomBelow(4);
                    for (int k = 0; k < j; k++) {
                        Entity ent;
                        (ent = new Entity(33)).initPath(this.posX, this.posY, k, j, false);
                        ent.target = this;
                        ent.update4();
                        GameRenderer.addEntity(ent);
                    }
                    return;
                }
                return;
                
            case 5:
            case 19:
                // mapX holds the frame number read in load, so the stored animation restarts at
                // its first frame.
                this.setFrame(this.mapX);
                return;
                
            case 9:
                int itemState = this.state;
                this.state = Integer.MIN_VALUE;
                this.setOrder(itemState);
                return;
                
            case 34:
                this.setFrame(0);
                int facing = this.state;
                this.state = Integer.MIN_VALUE;
                this.setState5(facing);
                return;
                
            case 12:
                // The frame must be set before setState2, so the animation is chosen from the
                // facing.
                this.setFrame(4 + this.getFacing());
                int magicFacing = this.state;
                this.state = Integer.MIN_VALUE;
                this.setState2(magicFacing);
                return;

            case 31:
                this.setFrame(0 + this.getFacing());
                int butterflyFacing = this.state;
                this.state = Integer.MIN_VALUE;
                this.setMode2(butterflyFacing);
                return;

            case 32:
                this.setFrame(0 + this.getFacing());
                int shieldFacing = this.state;
                this.state = Integer.MIN_VALUE;
                this.setAction(shieldFacing);
                return;

            case 33:
                int projectileFacing = this.state;
                this.state = Integer.MIN_VALUE;
                this.setSubState(projectileFacing);
                return;
                
            case 37:
                this.setDirectionState(0);
                return;
                
            case 40:
                int butterflySpellFacing = this.state;
                this.state = Integer.MIN_VALUE;
                this.setAction2(butterflySpellFacing);
                return;
                
            case 35:
                int flyingItemFacing = this.state;
                this.state = Integer.MIN_VALUE;
                this.applyState(flyingItemFacing);
                return;
                
            case 38:
            case 36:
                this.setFrame(this.mapX);
                return;
                
            case 51:
                int aiFacing = this.state;
                this.state = Integer.MIN_VALUE;
                this.setPhase(aiFacing);
                return;
        }
    }

    
    
    /**
     * Read entity state from stream
     */
    final Entity readState(DataStream stream) {
        byte f;
        // A first byte of -1 means the entity is removed and null is returned, so callers must
        // handle null.
        if ((f = stream.readByte()) == -1) {
            // Entity no longer exists
            GameRenderer.removeEntity(this);
            return null;
        }

        this.owner = stream.readShort();
        // flags is replaced completely, not OR'd, so flags set during load are lost unless the
        // stream includes them.
        this.flags = stream.readInt();

        // Field order in each branch must match writeState exactly, or every later field is
        // misread.
        if (this.type != 2) {
            if (this.type != 34) {
                if (this.type == 32) {
                    this.posX = stream.readShort();
                    this.posY = stream.readShort();

                    // Read 1 byte attributes
                    for (int i = 0; i <= 0; i++) {
                        this.attrs[0] = stream.readByte();
                    }

                    // Read 2 short stats
                    for (int i = 0; i < 2; i++) {
                        this.stats[i] = stream.readShort();
                    }
                } else if (this.type == 31) {
                    this.posX = stream.readShort();
                    this.posY = stream.readShort();

                    // Read 1 byte attributes
                    for (int i = 0; i <= 0; i++) {
                        this.attrs[0] = stream.readByte();
                    }

                    // Read 2 short stats
                    for (int i = 0; i < 2; i++) {
                        this.stats[i] = stream.readShort();
                    }
                } else if (this.type == 19) {
                    this.posX = stream.readShort();
                    this.posY = stream.readShort();
                    // typeIndex must be read before setFrame, which looks up the sprite by
                    // typeIndex.
                    this.typeIndex = stream.readShort();
                    this.setFrame(stream.readShort());
                    this.state = f;

                    // Read 4 byte attributes
                    for (int i = 0; i < 4; i++) {
                        this.attrs[i] = stream.readByte();
                    }

                } else if (this.type == 9) {
                    this.state = f;
                    this.posX = stream.readShort();
                    this.posY = stream.readShort();
                    this.typeIndex = stream.readShort();

                    // Read 11 byte attributes
                    for (int i = 0; i < 11; i++) {
                        this.attrs[i] = stream.readByte();
                    }

                    // Read 21 stats
                    for (int i = 0; i < 21; i++) {
                        this.stats[i] = stream.readShort();
                    }

                    // This restores stats[6] from stats[9], as load does, so both hold the same
                    // value afterwards.
                    this.stats[6] = this.stats[9];
                    // Stored states 12 and 5 both resume as state 1; state 12 also clears
                    // stats[14] to -1.
                    if (this.state == 12) {
                        this.state = 1;
                        this.stats[14] = -1;
                    }

                    if (this.state == 5) {
                        this.state = 1;
                    }

                } else if (this.type == 12) {
                    this.posX = stream.readShort();
                    this.posY = stream.readShort();
                    this.typeIndex = stream.readShort();

                    // Read 8 byte attributes
                    for (int i = 0; i < 8; i++) {
                        this.attrs[i] = stream.readByte();
                    }

                    // Read 5 short stats
                    for (int i = 0; i < 5; i++) {
                        this.stats[i] = stream.readShort();
                    }

                    if (this.attrs[7] == 1) {
                        this.attrs[8] = 2;
                        this.attrs[12] = 2;
                        this.typeIndex = animTable2[this.attrs[12]];
                        this.initStats();

                        // With stats[2] above 0, any state other than 12 or 16 resumes as state 1.
                        if (f != 12 && f != 16 && this.stats[2] > 0) {
                            f = 1;
                        }

                        // Reset so that setState2 below starts from a state no stored byte can
                        // hold.
                        this.state = -2147483648;
                    }

                    // After a script restart, stats[2] is restored from stats[5], which load set to the
                    // initial stats[2].
                    if (GameRenderer.scriptRestarted && this.stats[2] > 0) {
                        this.stats[2] = this.stats[5];
                    }

                    this.setState2(f);
                } else if (this.type != 7 && this.type == 51) {
                    this.posX = stream.readShort();
                    this.posY = stream.readShort();
                    this.state = f;

                    this.stats[4] = stream.readShort();
                    if (this.stats[4] == 2) {
                        this.resetCommand();
                    }
                } else {
                    this.state = f;
                }
            }
        } else {
            this.posX = stream.readShort();
            this.posY = stream.readShort();
            this.state = f;

            // Read 5 byte attributes
            for (int i = 0; i < 5; i++) {
                this.attrs[i] = stream.readByte();
            }
            // Read 2 short stats
            for (int i = 0; i < 2; i++) {
                this.stats[i] = stream.readShort();
            }

            // The animation is chosen from the state just read.
            this.setAnimation2(this.state);
        }
        return this;
    }

    
    /**
     * Write entity state to stream
     */
    final Entity writeState(DataStream stream) {
        // Only the low byte of state is written; a state whose low byte is 0xFF reads back as -1,
        // which readState treats as removal.
        stream.writeByte((byte) this.state);
        stream.writeShort((short) this.owner);
        stream.writeInt(this.flags);

        if (this.type != 2) {
            if (this.type == 32) {
                stream.writeShort((short) this.posX);
                stream.writeShort((short) this.posY);

                // Write 1 byte attributes
                for (int i = 0; i <= 0; i++) {
                    stream.writeByte(this.attrs[0]);
                }

                // Write 2 short stats
                for (int i = 0; i < 2; i++) {
                    stream.writeShort(this.stats[i]);
                }

            } else if (this.type == 31) {
                stream.writeShort((short) this.posX);
                stream.writeShort((short) this.posY);

                // Write 1 byte attributes
                for (int i = 0; i <= 0; i++) {
                    stream.writeByte(this.attrs[0]);
                }

                // Write 2 short stats
                for (int i = 0; i < 2; i++) {
                    stream.writeShort(this.stats[i]);
                }

            } else if (this.type == 19) {
                stream.writeShort((short) this.posX);
                stream.writeShort((short) this.posY);
                stream.writeShort((short) this.typeIndex);
                // mapX is written where readState expects a frame number for setFrame.
                stream.writeShort((short) this.mapX);

                // Write 4 byte attributes
                for (int i = 0; i < 4; i++) {
                    stream.writeByte(this.attrs[i]);
                }

            } else if (this.type == 9) {
                stream.writeShort((short) this.posX);
                stream.writeShort((short) this.posY);
                stream.writeShort((short) this.typeIndex);

                // Write 11 byte attributes
                for (int i = 0; i < 11; i++) {
                    stream.writeByte(this.attrs[i]);
                }

                // Write 21 stats
                for (int i = 0; i < 21; i++) {
                    stream.writeShort(this.stats[i]);
                }

            } else if (this.type == 12) {
                stream.writeShort((short) this.posX);
                stream.writeShort((short) this.posY);
                stream.writeShort((short) this.typeIndex);

                // Write 8 byte attributes
                for (int i = 0; i < 8; i++) {
                    stream.writeByte(this.attrs[i]);
                }

                // Write 5 short stats
                for (int i = 0; i < 5; i++) {
                    stream.writeShort(this.stats[i]);
                }

            } else if (this.type == 51) {
                stream.writeShort((short) this.posX);
                stream.writeShort((short) this.posY);
                // Only stats[4] is saved for type 51; readState resets the command when it reads
                // back 2.
                stream.writeShort(this.stats[4]);
            }
        } else {
            stream.writeShort((short) this.posX);
            stream.writeShort((short) this.posY);

            // Write 5 byte attributes
            for (int i = 0; i < 5; i++) {
                stream.writeByte(this.attrs[i]);
            }

            // Write 2 short stats
            for (int i = 0; i < 2; i++) {
                stream.writeShort(this.stats[i]);
            }
        }
        return this;
    }

    
    // ==================== 动画控制方法 ====================
    
    /**
     * 设置当前动画并从第一帧开始
     */
    public final void setFrame(int frameIndex) {
        // Starts the given animation at its first frame. If the sprite has flag 0x1000 the frame's
        // own duration is used, otherwise 1 tick. Clearing 0x200 clears the finished mark.
        this.mapX = frameIndex;
        this.mapY = 0;
        Sprite sprite = GameRenderer.sprites[this.typeIndex];
        this.extra = (sprite.flags & 0x1000) != 0 ? sprite.getFrameDuration(this.mapX, this.mapY) : 1;
        this.flags &= ~0x200;
    }

    
    /**
     * 前进动画帧
     */
    private void advanceFrame() {
        // extra == 0 means the animation is stopped. With both 0x1000 and 0x200 set, a holding
        // animation has reached its end and stays on its last frame.
        if (this.extra == 0 || (this.flags & 0x1200) == 4608) {
            return;
        }
        // The finished mark lasts only one tick; it is cleared before each advance.
        this.flags &= ~0x200;
        this.extra--;
        if (this.extra <= 0) {
            Sprite sprite = GameRenderer.sprites[this.typeIndex];
            this.mapY++;
            // At the end, flag 0x1000 holds on the last frame, otherwise the animation loops to
            // frame 0; 0x200 is set in both cases.
            if (this.mapY >= sprite.getFrameCount(this.mapX)) {
                if ((this.flags & 0x1000) != 0) {
                    this.mapY--;
                } else {
                    this.mapY = 0;
                }
                this.flags |= 0x200;
            }
            this.extra = sprite.getFrameDuration(this.mapX, this.mapY);
        }
    }

    
    /**
     * 检查动画是否完成
     */
    private boolean isFrameDone() {
        // A stopped animation, where extra is 0, also counts as finished.
        if (this.extra == 0 || (this.flags & 0x200) != 0) {
            return true;
        }
        return false;
    }

    
    // ==================== 绘制方法 ====================
    
    /**
     * 绘制实体到屏幕
     */
    private void drawCurrentFrame(Painter painter) {
        Sprite sprite = GameRenderer.sprites[this.typeIndex];
        Sprite.setCanvas(painter);
        // Positions are made relative to the camera. The low three bits of flags are passed to
        // drawFrame unchanged.
        sprite.drawAnimFrame(this.mapX, this.mapY, 
                this.posX - GameRenderer.cameraX, 
                this.posY - GameRenderer.cameraY, 
                this.flags & 0x07);
    }

    
    /**
     * 获取当前帧在世界坐标中的边界框
     */
    public final int[] getPosition() {
        // The box depends on the current frame through its direction index, so it changes as the
        // animation advances.
        Sprite sprite = GameRenderer.sprites[this.typeIndex];
        int directionIndex = sprite.frameAt(this.mapX, this.mapY);
        return this.computePosition(this.typeIndex, directionIndex, 0, this.posX, this.posY);
    }

    
    /**
     * 计算边界框，并缓存精灵的基础偏移
     */
    private int[] computePosition(int typeIndex, int directionIndex, int extra, int x, int y) {
        // The offsets are recomputed only when the sprite, direction index or extra changes.
        // lastTarget == -1 forces a recompute on first use.
        if (this.pathBuffer == null || this.lastTarget == -1 || 
            directionIndex != this.lastTarget || 
            typeIndex != this.nextIndex ||
            extra != this.cachedOffset) {
            // setup must run before the copy, because the copy reads Sprite.frameBox.
            GameRenderer.sprites[typeIndex].setup(directionIndex, 0, 0, extra);
            this.lastTarget = (short) directionIndex;
            this.nextIndex = (short) typeIndex;
            this.cachedOffset = extra;
            if (this.pathBuffer == null) {
                this.pathBuffer = new int[4];
            }
            System.arraycopy(Sprite.frameBox, 0, this.pathBuffer, 0, Sprite.frameBox.length);
        }
        // A new array is returned on each call, so callers may change it without touching the
        // cache. Offsets of [-8, -16, 8, 0] at (100, 50) give [92, 34, 108, 50].
        int[] result = new int[4];
        result[1] = this.pathBuffer[1] + y;
        result[3] = this.pathBuffer[3] + y;
        result[0] = this.pathBuffer[0] + x;
        result[2] = this.pathBuffer[2] + x;
        return result;
    }

    public final void updateMenu(boolean active) {
        switch (type) {
            case 2: {
                this.setVisible(active);
                return;
            }
            case 9: {
                int i;
                if (active) {
                    int kind = this.attrs[2];
                    int statusBits = this.stats[5];
                    Object label = null;
                    // Kinds 2, 3 and any unlisted value leave label null, and that null is what
                    // gets passed to showLabel.
                    switch (kind) {
                        case 0: {
                            label = GameUtil.findString(250, null);
                            break;
                        }
                        case 1: {
                            label = GameUtil.findString(251, null);
                            break;
                        }
                        case 4: {
                            label = GameUtil.findString(260, null);
                            break;
                        }
                        case 5: {
                            label = GameUtil.findString(255, null);
                            break;
                        }
                        case 6: {
                            label = GameUtil.findString(254, null);
                            break;
                        }
                        case 7: {
                            label = GameUtil.findString(261, null);
                            break;
                        }
                        case 8: {
                            label = GameUtil.findString(251, null);
                            break;
                        }
                        case 9: {
                            label = GameUtil.findString(253, null);
                            break;
                        }
                    }

                    i = 0;
                    // A state of 5 with counters[5] at 0 or below does not stop here; it falls
                    // through to the status-bit check below.
                    if (this.state == 5 && GameRenderer.counters[5] > 0) {
                        if ((GameRenderer.player2.params[10] & 0x8000000) != 0) {
                            GameRenderer.showLabel(((PackedString) label), 134217728);
                            i = 1;
                        }
                    } else if ((statusBits & 1) != 0 || (statusBits & 64) != 0) {
                        if (this.hasSpecialAbility()) {
                            i = 1;
                            GameRenderer.showLabel(((PackedString) label), 33554432);
                        }
                    }

                    // The third label is tried only when neither earlier branch showed one, and
                    // never in states 5 or 12.
                    if (i == 0) {
                        if (this.state != 5) {
                            if (this.state != 12) {
                                // Shown when stats[6] is below half of stats[9]; for example
                                // stats[9] = 100 gives a threshold of 50.
                                if (this.stats[6] < this.stats[9] >> 1) {
                                    if (GameRenderer.counters[2] > 0) {
                                        if ((GameRenderer.player2.params[10] & 0x4000000) != 0) {
                                            GameRenderer.showLabel(((PackedString) label), 67108864);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // When active, this case leaves through the break, so the clearing call below
                    // runs only when inactive.
                    break;
                }

                GameRenderer.queueCommand(-1, 0);
                return;
            }
            case 12: {
                if (active) {
                    if (this.state != 13) {
                        // The mask is one bit chosen by slotCommands; a command of 3 gives 1 << 3
                        // = 8. State 13 uses the fixed 1024 instead.
                        GameRenderer.showLabel(this.getProjectileSprite(), 1 << GameRenderer.slotCommands[GameRenderer.selectedSlot]);
                    } else {
                        GameRenderer.showLabel(this.getProjectileSprite(), 1024);
                    }

                    return;
                }

                GameRenderer.queueCommand(-1, 0);
                return;
            }
            case 19: {
                if (active) {
                    GameRenderer.queueCommand(GameRenderer.pickupNames[this.attrs[0]], 65536);
                    return;
                }

                GameRenderer.queueCommand(-1, 0);
                return;
            }
            case 31: {
                if (active) {
                    GameRenderer.queueCommand(343, 8192);
                    return;
                }

                GameRenderer.queueCommand(-1, 0);
                return;
            }
            case 32: {
                if (active) {
                    GameRenderer.queueCommand(346, 512);
                    return;
                }

                GameRenderer.queueCommand(-1, 0);
                return;
            }
            case 33: {
                Entity.playToggleSound(active);
                return;
            }
            case 34: {
                if (active) {
                    // States 5, 6 and 7 queue with mask 256 unconditionally; other states need bit
                    // 4096 of params[10] and use 4096 as the mask. attrs[2] values other than 0 or
                    // 1 queue nothing.
                    if (this.state != 5 && this.state != 6 && this.state != 7) {
                        if ((GameRenderer.player2.params[10] & 4096) != 0) {
                            if (this.attrs[2] == 0) {
                                GameRenderer.queueCommand(349, 4096);
                            } else if (this.attrs[2] == 1) {
                                GameRenderer.queueCommand(350, 4096);
                            }
                        }
                    } else if (this.attrs[2] == 0) {
                        GameRenderer.queueCommand(349, 256);
                    } else if (this.attrs[2] == 1) {
                        GameRenderer.queueCommand(350, 256);
                    }

                    return;
                }

                GameRenderer.queueCommand(-1, 0);
                return;
            }
            case 35: {
                if (active) {
                    if (this.attrs[2] != 2) {
                        GameRenderer.queueCommand(345, 128);
                    } else {
                        // The 249 command replaces 345 only when attrs[2] is 2 and the target is
                        // visible.
                        if (this.canSeeTarget()) {
                            GameRenderer.queueCommand(249, 67108864);
                        } else {
                            GameRenderer.queueCommand(345, 128);
                        }
                    }

                    return;
                }

                GameRenderer.queueCommand(-1, 0);
                return;
            }
            // This type clears the command whatever the value of active.
            case 38: {
                GameRenderer.queueCommand(-1, 0);
                return;
            }
            case 40: {
                if (active) {
                    GameRenderer.queueCommand(348, 128);
                    return;
                }

                GameRenderer.queueCommand(-1, 0);
                return;
            }
            case 51: {
                if (active) {
                    GameRenderer.queueCommand(347, 128);
                    return;
                }

                GameRenderer.queueCommand(-1, 0);
                return;
            }
        }
    }

    public final int[] getImagePixels() {
        // The mask 152 covers bits 8, 16 and 128; any of them hides the entity from this lookup.
        if ((flags & 152) != 0) {
            return null;
        }

        switch (type) {
            case 0:
            case 9:
            case 12: {
                // The 12x12 box is centred on the position: posX - 6 to posX + 6.
                return GameRenderer.setRect(GameRenderer.scratchBox, posX - 6, posY - 6, 12, 12);
            }
            case 2: {
                // Each direction row holds four entries per state; state 2 reads index (2 << 2) +
                // 3 = 11. A negative entry means no frame.
                byte frame = colorParams[attrs[3]][(state << 2) + 3];
                if (frame < 0) {
                    return null;
                }

                return computePosition(typeIndex, frame, 0, posX, posY);
            }
            case 31: {
                return getSearchRect();
            }
            case 32: {
                return getPosition();
            }
            case 33: {
                Sprite sprite = GameRenderer.sprites[typeIndex];
                // The & 255 turns the signed byte into a frame number from 0 to 255.
                return computePosition(typeIndex, (sprite.frameData[sprite.frameOffsets[mapX] + mapY]) & 255, flags & 7, posX, posY);
            }
            case 34: {
                return getPosition();
            }
            case 35: {
                return getHitBox();
            }
            case 40: {
                // In state 5 this returns null, while getFallbackPixels returns computePath for
                // type 40 in any state.
                if (state != 5) {
                    return computePath();
                }

                return null;
            }
            default: {
                return getFallbackPixels();
            }
        }
    }

    public final int[] getFallbackPixels() {
        if ((flags & 152) != 0) {
            return null;
        }

        switch (type) {
            case 0: {
                return GameRenderer.setRect(GameRenderer.scratchBox, posX - 4, posY - 4, 8, 8);
            }
            case 2: {
                if (attrs[1] == 8 || attrs[1] == 10 || attrs[1] == 12) {
                    return null;
                }

                if ((flags & 128) != 0) {
                    return null;
                }

                // This reads slot 2 of the state's four entries, where getImagePixels reads slot
                // 3.
                byte frame = colorParams[attrs[3]][(state << 2) + 2];
                if (frame < 0) {
                    return null;
                }

                // For attrs[1] == 6 only state 0 has a shape.
                if (attrs[1] == 6) {
                    if (state != 0) {
                        return null;
                    }
                }

                return computePosition(typeIndex, frame, 0, posX, posY);
            }
            case 34: {
                return getVisionArea();
            }
            case 36: {
                Sprite sprite = GameRenderer.sprites[typeIndex];
                return computePosition(typeIndex, (sprite.frameData[sprite.frameOffsets[mapX] + mapY]) & 255, flags & 7, posX, posY);
            }
            case 38: {
                Sprite sprite = GameRenderer.sprites[typeIndex];
                return computePosition(typeIndex, (sprite.frameData[sprite.frameOffsets[mapX] + mapY]) & 255, flags & 7, posX, posY);
            }
            case 40: {
                return computePath();
            }
            case 41:
            case 51: {
                return getPosition();
            }
            default: {
                return null;
            }
        }
    }

    public final int[] getBoundsPixels() {
        switch (type) {
            case 2: {
                return GameRenderer.setRect(GameRenderer.scratchBox, posX - 50, posY - 50, 100, 100);
            }
            case 3:
            case 15:
            case 16: {
                return computePosition(typeIndex, mapX, flags & 7, posX, posY);
            }
            // The default only catches types that are not listed, so the cases placed after it
            // still go to getPosition.
            default: {
                return GameRenderer.setRect(GameRenderer.scratchBox, posX - 50, posY - 50, 100, 100);
            }
            case 0:
            case 9:
            case 12:
            case 31:
            case 32:
            case 33:
            case 34: {
                return getPosition();
            }
        }
    }

    // Returns the draw priority (0, 1 or 2) and mirrors the high priority onto the cursor.
    private int getPriority() {
        int priority = 1;
        // The cursor priority is cleared on every call, so it stays 2 only when this entity itself
        // returns 2; every other path leaves it at 0.
        GameRenderer.cursor.priority = 0;
        switch (type) {
            case 2: {
                if (this.attrs[3] == 7
                        || this.attrs[3] == 10
                        || this.attrs[3] == 14
                        || this.attrs[3] == 15
                        || this.attrs[3] == 16
                        || this.attrs[3] == 17
                        || this.attrs[3] == 18
                        || this.attrs[3] == 20
                        || this.attrs[3] == 21
                        || this.attrs[3] == 13
                        || this.attrs[3] == 11) {
                    priority = 2;
                    GameRenderer.cursor.priority = 2;
                } else {
                    if (this.attrs[3] != 5) {
                        break;
                    }

                    // For attrs[3] == 5 the priority depends on state: state 0 gives 2, state 1
                    // gives 0, and any other state keeps the default 1.
                    if (this.state == 0) {
                        priority = 2;
                        GameRenderer.cursor.priority = 2;
                        return priority;
                    }

                    if (this.state == 1) {
                        priority = 0;
                    }
                }

                break;
            }
            case 9: {
                priority = 1;
                break;
            }
            case 12: {
                priority = 1;
                break;
            }
            case 19: {
                // Only attrs[0] values 35, 33, 32 and 22 reach priority 2; every other value
                // returns 1 without touching the cursor.
                if (this.attrs[0] != 35) {
                    if (this.attrs[0] != 33) {
                        if (this.attrs[0] != 32) {
                            if (this.attrs[0] != 22) {
                                priority = 1;
                                return priority;
                            }
                        }
                    }
                }

                priority = 2;
                GameRenderer.cursor.priority = 2;
                break;
            }
            case 31:
            case 32:
            case 33:
            case 35:
            case 36: {
                priority = 0;
                break;
            }
            case 38: {
                return 0;
            }
            default: {
                break;
            }
        }

        return priority;
    }

    private int[] getHoverPixels() {
        // Mask 24 checks only bits 8 and 16, so bit 128 does not hide an entity from hover the way
        // it does in getImagePixels.
        if ((flags & 24) != 0) {
            return null;
        }

        switch (type) {
            case 9:
            case 12: {
                return GameRenderer.setRect(GameRenderer.scratchBox, posX - 6, posY - 6, 12, 12);
            }
            case 19: {
                Sprite sprite = GameRenderer.sprites[typeIndex];
                if (attrs[0] == 35) {
                    // For attrs[0] == 35 the 20x20 box sits 107 units above the position instead
                    // of using the sprite frame.
                    return GameRenderer.setRect(GameRenderer.scratchBox, posX - 10, posY - 107, 20, 20);
                }

                return computePosition(typeIndex, sprite.frameAt(mapX, mapY), 0, posX, posY);
            }
            case 2: {
                Sprite sprite = GameRenderer.sprites[typeIndex];
                // For attrs[1] == 7 only attrs[2] values 3 (strip left of posX) and 1 (strip right
                // of posX) have a hover area; the rest return null.
                if (attrs[1] == 7) {
                    if (attrs[2] == 3) {
                        return GameRenderer.setRect(GameRenderer.scratchBox, posX - 14, posY - 60, 8, 24);
                    }

                    if (attrs[2] == 1) {
                        return GameRenderer.setRect(GameRenderer.scratchBox, posX + 10, posY - 60, 8, 24);
                    }

                    return null;
                }

                // The combination attrs[1] == 13 with attrs[3] == 16 uses the 66x44 box starting
                // at posY, below the position.
                if (attrs[1] != 13
                        || attrs[3] != 16) {
                    if (attrs[1] != 5
                            && attrs[1] != 2
                            && attrs[1] != 4) {
                        // getPriority also writes GameRenderer.cursor.priority (reset to 0, set to
                        // 2 for high-priority entities), so this hover lookup changes cursor state
                        // as a side effect.
                        if (this.getPriority() == 1) {
                            return getFallbackPixels();
                        }

                        return computePosition(typeIndex, sprite.frameAt(mapX, mapY), 0, posX, posY);
                    }

                    return computePosition(typeIndex, sprite.frameAt(mapX, mapY), 0, posX, posY);
                }

                return GameRenderer.setRect(GameRenderer.scratchBox, posX - 33, posY, 66, 44);
            }
            case 31: {
                return getSearchRect();
            }
            case 32:
            case 41: {
                return getPosition();
            }
            case 34: {
                return getVisionArea();
            }
            case 35: {
                return GameRenderer.setRect(GameRenderer.scratchBox, posX - 20, posY - 20, 40, 40);
            }
            case 40: {
                return getPosition();
            }
            case 51: {
                return GameRenderer.setRect(GameRenderer.scratchBox, posX - 40, posY - 40, 80, 80);
            }
            default: {
                return getPosition();
            }
        }
    }

    /**
     * Per-type reaction to an incoming event {@code event} carrying {@code amount}
     * (usually damage) from {@code source}, which may be null.
     */
    private void handleEvent(int event, int amount, Entity source) {
        Entity attacker;

        // A hit from a type-11 source carrying 16000 in params[1] is counted for every type but 0 and 9.
        if ((source != null) && (source.type == 11) && (source.params[1] == 16000)) {
            // This runs before the per-type dispatch, so it counts even when that type then
            // ignores the event.
            if (this.type != 0 && this.type != 9) {
                GameRenderer.blastHits++;
            }
        }

        switch (this.type) {

            case 0: { // type 0
                attacker = source;
                int damage = amount;
                Entity s = this;
                // A fallen player (9, then 10) takes no more hits, which would restart the fall.
                if (s.state == 9 || s.state == 10) {
                    return;
                }
                // A positive params[11] halves the hit, rounding down: 7 becomes 3. The damage > 3
                // check below uses the halved value.
                if (s.params[11] > 0) damage >>= 1;
                byte aa = s.attrs[2];
                if (GameRenderer.gameState == 3) {
                    GameRenderer.setMoveMode(0x0);
                }
                // Event 0x1b is excluded here, so a knockback still lands while charging. Other
                // hits only turn the linked entity and cost no health.
                if (s.isCharging() && event != 0x1b) {
                    // Incoming hit while charging: turn the linked entity toward the attacker. The
                    // shield's mark goes in the charge's last tick, which still stops the hit.
                    if (attacker != null && GameRenderer.findEntityById(s.params[9]) != null) {
                        int dxCross = attacker.posX - s.posX;
                        int dyCross = attacker.posY - s.posY;
                        int dir;
                        // Ties go to the vertical axis. dx = 5, dy = -5 gives 0. Up and left
                        // include zero, so dx = 0, dy = 0 gives 0.
                        if (Math.abs(dxCross) <= Math.abs(dyCross)) {
                            dir = (dyCross <= 0) ? 0 : 2;
                        } else {
                            dir = (dxCross <= 0) ? 3 : 1;
                        }
                        GameRenderer.findEntityById(s.params[9]).addEffect(dir);
                    }
                    return;
                }
                GameRenderer.needsRedraw = true;
                GameRenderer.hudMarker.refreshTargetMarker();
                // attrs[2] is a byte, so health stays within -128..127. It is floored at 0 before
                // setHealth.
                int hp = aa - damage;
                if (hp < 0) hp = 0;
                s.setHealth(hp);
                if (GameRenderer.gameState == 1 || GameRenderer.gameState == 2) {
                    s.chooseTarget(true, true);
                }
                if (hp <= 0) {
                    s.setState(9);
                } else {
                    if (event == 0x1b) {
                        // Knockback: push by the attacker's params[8]/params[9], then re-seat
                        // facing away from the nearest free direction.
                        s.posX += attacker.params[8] * 10;
                        s.posY += attacker.params[9] * 10;
                        int cellUnder = GameRenderer.findNearestFreeDirection(s.posX, s.posY);
                        if (cellUnder != -1) {
                            // Adding 2 modulo 4 gives the opposite of the four directions. For
                            // example, 1 becomes 3 and 3 becomes (5 & 3) = 1.
                            byte dir = (byte)((cellUnder + 2) & 3);
                            s.setPosition(s.posX, s.posY, dir);
                        }
                    }
                    if (damage > 3) {
                        s.setState(8);
                    }
                    GameRenderer.playerHurt(100);
                }
                return;
            }

            case 2: { // type 2: trigger dispatch
                int j = event;
                Entity s = this;
                switch (s.attrs[0]) {
                    case 0:
                        switch (s.attrs[1]) {
                            case 0:
                                // Every trigger here fires only while state is 0.
                                if (j == 0x10 && s.state == 0) {
                                    s.trySpawn();
                                    s.applyOrder(1);
                                }
                                return;
                            case 3:
                                if (j == 0x1e && s.state == 0) {
                                    s.trySpawn();
                                    s.applyOrder(1);
                                }
                                return;

                            case 11: {
                                if (j == 9 && s.state == 0) {
                                    s.applyOrder(1);
                                    int px = s.posX;
                                    int py = s.posY;

                                    // Spawn and seed a new type-2 child at this position.
                                    int childId = GameRenderer.newEntityId(2);
                                    Entity child = GameRenderer.findEntityById(childId);
                                    child.typeIndex = 0x34;
                                    child.posX  = px;
                                    child.posY = py;
                                    child.attrs[0] = 1;
                                    child.attrs[1] = (byte)0x05;
                                    child.attrs[2] = 0;
                                    child.attrs[3] = (byte)0x05;
                                    child.attrs[5] = 1;
                                    child.stats[2] = 0x40;     // 64
                                    child.stats[3] = 0x320; // 800
                                    child.stats[4] = 0x1e;     // 30
                                    child.stats[5] = 0x19;     // 25
                                    child.params[10] = 0;
                                    child.attrs[9]  = 0;
                                    child.attrs[10] = 0;
                                    child.stats[1] = 0;
                                    child.stats[6] = -1;
                                    child.stats[7] = -1;
                                    child.stats[0] = -1;
                                    child.timer = 1;
                                    child.state = Integer.MIN_VALUE;
                                    child.applyOrder(0);

                                    // Type-13 effect above this entity.
                                    {
                                        Entity ef = GameRenderer.createEntity(13);
                                        // The effect sits 74 units above this entity. The
                                        // counter's second argument matches the animation's third
                                        // argument, 5 here and 10 in the attrs[1] == 4 case.
                                        ef.setup(s.posX, s.posY - 74, 0xa, 0x13d);
                                        ef.setAnim(-1, 0x1, 0x5);
                                        GameRenderer.addEntity(ef);
                                        GameRenderer.addCounter(0x28, 0x5);
                                    }
                                }
                                return;
                            }
                        }
                        return;

                    case 1:
                        switch (s.attrs[1]) {
                            case 1:
                                if(j == 0) {
                                    if(s.state == 0) {
                                        s.applyOrder(1); 
                                    }
                                }
                                break;
                            case 2:
                            case 5:
                                return;
                            case 4:
                                if (j == 0x1a && s.state == 0) {
                                    s.applyOrder(1);
                                    // Type-13 effect above this entity.
                                    {
                                        Entity ef = GameRenderer.createEntity(0xd);
                                        ef.setup(s.posX, s.posY - 0x4a, 0xa, 0x13d);
                                        ef.setAnim(-1, 0x1, 0xa);
                                        GameRenderer.addEntity(ef);
                                        GameRenderer.addCounter(0x28, 0xa);
                                    }
                                }
                                return;
                            default:
                                return;
                        }
                        return;
                }
                return;
            }

            case 35: { // entity type 35
                int j = event;
                Entity s = this;
                // States 0, 1 and 2 ignore every event, and only event 0xe deals damage.
                if (s.state == 0 || s.state == 1 || s.state == 2) return;
                if (j != 0xe) return;
                {
                    int dmg = s.attrs[2];
                    short d;
                    // attrs[2] equal to 1 takes 20 per hit. Every other value takes 10.
                    if (dmg == 1) dmg = 0x14;
                    else                   dmg = 0x0a;
                    if (s.attrs[2] == 2 && (s.state == 0xf || s.state == 0xc)) {
                        s.attrs[3]--;
                    }
                    d = s.stats[2];
                    // Damage applies only while stats[2] is positive, and it can go below zero: 5
                    // - 10 = -5.
                    if (d > 0) s.stats[2] = (short)(d - dmg);
                    if (s.attrs[2] == 1) s.applyState(0xa); else s.applyState(0xf);
                    // Once health falls to 40 in phase 1, it is held at 40 and attrs[2] becomes 3.
                    // That makes this block run only once.
                    if (s.attrs[2] == 1 && s.stats[2] <= 40) {
                        s.stats[2] = 40;
                        s.attrs[2] = 3;
                        s.applyState(0x13);
                        if (s.stats[23] != -1) {
                            // shouldTrigger lets types 35 and 51 fire only while selectedIndex is
                            // 0 or less, and type 40 is also blocked when attrs[0] is 1 and
                            // selectedIndex is above 0. Resetting it here reopens those triggers.
                            selectedIndex = 0;
                            for (int i = GameRenderer.firstActor; i < GameRenderer.spriteCount; i++) {
                                if (GameRenderer.entities[i] != null
                                        && GameRenderer.entities[i].type == 31) {
                                    GameRenderer.removeEntity(GameRenderer.entities[i]);
                                }
                            }
                            GameRenderer.sendValue(s.stats[23], 0);
                        }
                    }
                }
                return;
            }

            case 40: { // type 40
                int j = event;
                Entity s = this;
                attacker = source;
                // States 5 and 0, or having a carrier, ignore every event. State 3 ignores every
                // event too.
                if (s.state == 5 || s.state == 0 || s.hasCarrier()) return;
                if (s.state != 3) {
                    if (attacker == null) return;
                    if (j != 0x0e) return;
                    s.attrs[5]++;
                    // attrs[5] counts event-14 hits. Hits 1 and 2 show frames 2 and 3. Later hits
                    // still count but leave the frame unchanged.
                    if (s.attrs[5] < 3) {
                        s.setFrame(1 + s.attrs[5]);
                    }
                }
                return;
            }

            case 9: { // type 9
                int j = event;
                Entity s = this;
                // Bit 0x8 of stats[5] gates every reaction of this type.
                if ((stats[5] & 0x8) != 0) {
                    if (s.state == 4 || s.state == 0 || s.state == 5 || s.state == 0xc) return;
                    if (source != null) {
                        // Above 20 in attrs[9], the hit only turns the entity held in stats[17]
                        // and costs no health.
                        if (s.attrs[9] > 20) {
                            int dx = source.posX - s.posX;
                            int dy = source.posY - s.posY;
                            int dir;
                            if (Math.abs(dx) <= Math.abs(dy)) dir = (dy <= 0) ? 0 : 2;
                            else                           dir = (dx <= 0) ? 3 : 1;

                            Entity intFlag = GameRenderer.findEntityById(s.stats[17]);
                            if (intFlag != null) intFlag.addEffect(dir);
                            return;
                        }
                        if ((source.flags & 0x4000) != 0) s.target = source;
                        else {
                            int idx = source.params[1];
                            if (idx > 0) {
                                Entity ent = GameRenderer.findEntityById(idx);
                                if (ent != null) s.target = ent;
                            }
                        }
                    }
                    GameRenderer.needsRedraw = true;
                    // Health is reduced only while positive. A value already at 0 or below goes
                    // straight to the clamp and order 4.
                    if (s.stats[6] > 0) s.stats[6] -= amount;
                    if (s.stats[6] > 0) {
                        if (j == 12 || j == 13) {
                            if (s.state == 9) return;
                            s.setOrder(8);
                        } else if (s.stats[6] < (s.stats[9] >> 1)) {
                            s.setOrder(10);
                        } else {
                            if (s.state == 9) return;
                            s.setOrder(9);
                            s.attrs[10] = (byte) source.params[3];
                        }
                    } else {
                        s.stats[6] = 0;
                        s.setOrder(4);
                    }
                }
                return;
            }

            case 12: { // type 12
                int j = event;
                Entity s = this;
                attacker = source;
                // Events:
                //   21,22 : reaction 8
                //   12,13 : reaction 8 with the attacker's strength
                //   15    : reaction 9
                //   8     : reaction 8
                //   3,1,14,24,18,17 : damage hit -> reaction 10
                if (s.state == 0xc || s.state == 0 || s.state == 3 || s.state == 0x10) return;
                else {
                    if (attacker == null) return;
                    // With health gone in state 0xd, only event 20 has an effect: it clears
                    // stats[11] and sets stats[6] to -1.
                    if (s.state == 0xd && s.stats[2] <= 0) {
                        if (j == 20) { 
                            s.stats[11] = 0;
                            s.stats[6] = -1;
                        }
                        return;
                    }
                    if (s.state == 0xf) return;
                    if (s.stats[2] <= 0) return;
                    // While reloading, a hit only turns the entity held in stats[10] and deals no
                    // damage.
                    if (s.isReloading()) {
                        int dx = attacker.posX - s.posX;
                        int dy = attacker.posY - s.posY;
                        int dir;
                        if (Math.abs(dx) <= Math.abs(dy)) {
                            dir = (dy <= 0) ? 0 : 2;
                        } else {
                            dir = (dx <= 0) ? 3 : 1;
                        }
                        Entity intFlag = GameRenderer.findEntityById(s.stats[10]);
                        if (intFlag != null) {
                            intFlag.addEffect(dir);
                        }
                        return;
                    }
                    if ((attacker.flags & 0x4000) != 0)
                        s.target = attacker;
                    else {
                        int od = attacker.params[1];
                        if (od > 0) {
                            Entity ent = GameRenderer.findEntityById(od);
                            // Entities with any of the 0x42000 flags are never taken as the
                            // target.
                            if (ent != null && (ent.flags & 0x42000) == 0) {
                                s.target = ent;
                            }
                        }
                    }
                    // Health drops before the event branches, so every event that gets this far
                    // costs stats[2], even one that later matches no case and returns. For
                    // example, event 5 still takes damage.
                    s.stats[2] -= amount;
                    if (s.stats[2] < 0) s.stats[2] = 0;
                    // attrs[17] counts consecutive event-12 hits, or event-13 hits when attrs[8]
                    // is 3. Any other event resets it to 0.
                    if (j == 12 || (s.attrs[8] == 3 && j == 13)) {
                        s.attrs[17]++;
                    } else {
                        s.attrs[17] = 0;
                    }
                    if ((s.attrs[16] & 2) != 0) {
                        s.attrs[16] &= 0xfd;
                        s.clearEffects();
                    }

                    if (j == 2) {
                        // The step uses the stats[12] left by the previous hit, before this hit's
                        // attacker strength overwrites it. Swapping these lines would step with
                        // the new value.
                        if (s.state == 2) s.setState2(1);
                        if (s.stats[12] > 0) {
                            s.computeStep(s.target, 6, 1);
                            s.stepToward(6, false);
                        }
                        s.stats[12] = (short) attacker.params[3];
                        // attrs[18] keeps the largest strength seen. The same holds for
                        // attrs[0x12] under event 15.
                        if (s.attrs[18] < s.stats[12]) s.attrs[18] = (byte) s.stats[12];
                        s.spawnEffect(s.stats[13], s.stats[14] - 40, 14, 2);
                        s.checkDeath();
                        return;
                    }
                    if (j == 12 || j == 13) {
                        if (s.state == 0xa) return;
                        s.setState2(8);
                        s.attrs[0x10] |= 0x40;
                        if ((attacker.flags & 0x4000) != 0) s.stats[0xb] = 5;
                        else                                 s.stats[0xb] = (short) attacker.params[3];
                        return;
                    }
                    if (j == 22 || j == 21) {
                        if (s.state == 0xa) return;
                        s.setState2(8);
                        s.attrs[0x10] |= 0x40;
                        s.stats[0xb] = 5;
                        return;
                    }
                    if (j == 15) {
                        if (s.state != 0xa) {
                            if (!s.checkDeath()) {
                                s.setState2(9);
                            }
                        }
                        s.attrs[0x10] |= 0x2;
                        s.stats[0xb] = (short) attacker.params[3];
                        if (s.attrs[0x12] < s.stats[0xb]) s.attrs[0x12] = (byte) s.stats[0xb];
                        s.spawnEffect(s.stats[0xd], s.stats[0xe] - 40, 15, 4);
                        return;
                    }
                    if (j == 8) {
                        if (s.state != 0xa) s.setState2(8);
                        s.attrs[0x10] |= 0x4;
                        s.spawnEffect(s.stats[0xd], s.stats[0xe] - 40, 110, 1);
                        return;
                    }
                    // Damage types that hit.
                    if (!(j == 3 || j == 1 || j == 14 || j == 24 || j == 18 || j == 17)) return;
                    s.attrs[0x10] |= 0x20;
                    if (j == 1) s.attrs[0x10] |= 0x8;
                    if (j == 14 || j == 24) s.attrs[0x10] |= 0x10;
                    // Strength accumulates across damage hits, while events 12, 13 and 15 replace
                    // it.
                    s.stats[0xb] += (short) attacker.params[3];
                    s.setState2(0xa);
                    {
                        // Event 1 lasts 20, event 14 lasts 50, event 17 lasts 60, and the rest
                        // last 6. attrs[3] gets half, so 60 gives 30.
                        int dur = 6;
                        if (j == 1)  dur = 20;
                        if (j == 14) dur = 50;
                        if (j == 17) dur = 60;
                        if (dur != 0) {
                            s.computeStep(s.target, dur, 1);
                            s.attrs[3] = (byte) (dur / 2);
                        } else {
                            s.attrs[3] = 0;
                        }
                    }
                    return;
                }
            }

            case 32: { // type 32
                Entity s = this;
                if (s.state == 7 || s.state == 0) return;
                if (s.state != 3) {
                    s.setAction(7);
                }
                return;
            }

            case 51: { // case 51
                int j = event;
                Entity s = this;
                if (stats[4] != 1) {
                    if (source != null) {
                        if (j == 0xe) {
                            // Each event-14 hit takes 20. Reaching 0 or below frees the entity at
                            // stats[2] + attrs[0] and removes every type-32 sprite.
                            if (s.stats[3] > 0) {
                                s.stats[3] -= 20;
                                s.stats[0] = 5;
                                if (s.stats[3] <= 0) {
                                    Entity tm = GameRenderer.findEntityById(s.stats[2] + s.attrs[0]);
                                    if (tm != null) tm.setAction2(1);
                                    for (int i = GameRenderer.firstActor; i < GameRenderer.spriteCount; i++) {
                                        if (GameRenderer.entities[i] != null
                                                && GameRenderer.entities[i].type == 32) {
                                            GameRenderer.removeEntity(GameRenderer.entities[i]);
                                        }
                                    }
                                    s.setPhase(5);
                                }
                            }
                        }
                    }
                }
                return;
            }

            case 31: { // type 31
                Entity s = this;
                if (s.state != 9 && s.state != 0) {
                    if (s.state != 4) s.setMode2(9);
                }
                return;
            }

            case 33: { // type 33
                Entity s = this;
                if (s.state != 3) {
                    s.setSubState(3);
                    if (GameRenderer.target != null && GameRenderer.target == s) {
                        playToggleSound(false);
                    }
                }
                return;
            }

            case 34: { // type 34
                int j = event;
                Entity s = this;
                switch (j) {
                    case 6:
                        // Event 6 restarts with stats[1] at 80 unless the entity is already in
                        // state 6. Event 12 acts only in state 6.
                        if (s.state != 6) {
                            s.stats[1] = (short) 80;
                            s.setState5(5);
                        }
                        break;
                    case 12:
                        if (s.state == 6) s.setState5(8);
                        break;
                }
                return;
            }
        }
        
    }


    /** Moves the entity to the given position, updating the per-type coordinate copies. */
    public final void setLocation(int addX, int addY) {
        switch (this.type) {
            case 0: {
                // Type 0 keeps its facing from attrs[0].
                setPosition(addX, addY, attrs[0]);
                return;
            }
            case 2: {  // type 2
                this.posX = addX;
                this.posY = addY;
                // Type 2 keeps a copy scaled by 64 in params[0] and params[1]. posX 10 becomes
                // 640.
                this.params[0] = this.posX << 6;
                this.params[1] = this.posY << 6;
                return;
            }
            case 9: { // type 9
                this.posX = addX;
                this.posY = addY;
                // The short cast wraps positions beyond 32767.
                this.stats[0] = (short) addX;
                this.stats[1] = (short) addY;
                this.releaseTargets();
                return;
            }
            case 36: { // type 36
                this.posX = addX;
                this.posY = addY;
                // Type 36 keeps the same scaled copy in params[2] and params[3].
                this.params[2] = this.posX << 6;
                this.params[3] = this.posY << 6;
                return;
            }
            default: {
                this.posX = addX;
                this.posY = addY;
                return;
            }
        }
    }

    /** Sets the target entity by id (type 12), or the renderer's target (type 0). */
    public final void setTargetEntity(int id, int flag){
        if(type == 12){
            // target becomes null when no entity has this id.
            target = GameRenderer.findEntityById(id);
            attrs[22] = (byte)flag;
            setState2(4);
            return;
        }
        // GameRenderer.target is assigned inside the condition, so it is overwritten even when the
        // lookup returns null. In that case the flag test is skipped.
        if(type == 0 && (GameRenderer.target = GameRenderer.findEntityById(id)) != null){
            // Only flag 2048 sends command 11 to player2.
            if (flag == 2048) {
                GameRenderer.player2.handleCommand(11);
            }
        }
    }

    public final boolean update(){
        switch (type) {
            case 9: { // type 9
                int att = stats[5];
                if ((att & 0x30) != 0) {
                    // States 4, 5 and 10 never update.
                    if (state == 4 || state == 5)      return false;
                    if (state == 10)               return false;
                    int dx = GameRenderer.player2.posX - posX;
                    int dy = GameRenderer.player2.posY - posY;
                    // 22500 is 150 squared. A player farther than 150 units never triggers an
                    // update.
                    if (dx * dx + dy * dy > 22500) return false;
                    if ((att & 0x10) != 0) return true;
                    if ((att & 0x20) != 0) return true;
                    return false;
                }
                return false;
            }
        }
        return false;
    }

    public final boolean mayUpdate(){
        switch (type) {
            case 9:
                // When bits 0x30 are clear, type 9 falls through to the default and returns false.
                if ((stats[5] & 0x30) != 0) {
                    return true;
                }
            default: {
                return false;
            }
        }
    }

    private boolean shouldTrigger(){
        // && binds tighter than ||, so each type is paired with its own check.
        if (type == 9 && shouldAutoAttack() || 
            type == 12 && isOnScreen2() ||
            type == 33 && isWaiting()
            ) {
            return true;
        }
        if(type == 19){ // type 19
            // This fires within 80 units, only while bit 0x10000 is set in player2's params[10]. A
            // set 0x400 flag blocks this and most other types.
            if((flags & 0x400) == 0 && (GameRenderer.player2.params[10] & 0x10000) != 0){
                int dx = GameRenderer.player2.posX - posX;
                int dy = GameRenderer.player2.posY - posY;
                if(GameRenderer.isqrt(dx * dx + dy * dy) < 80){
                    return true;
                }
            }
        }
        if((type == 31 && ((flags & 0x400) == 0 && (flags & 32) == 0)) ||
                (type == 32 && (flags & 0x400) == 0) ||
                (type == 35 && ((flags & 0x400) == 0 && selectedIndex <= 0))) {
            return true;
        }

        if(type == 40){ //40
            if((flags & 0x400) == 0 && (flags & 32) == 0){
                if((GameRenderer.player2.params[10] & 0x80) != 0){
                    if (state != 5) {
                        // attrs[0] of 2 or 3, or having a carrier, never triggers. attrs[0] of 1
                        // waits until selectedIndex drops to 0.
                        if (attrs[0] == 2 || attrs[0] == 3) {
                        } else if (hasCarrier()) {
                        } else if (attrs[0] == 1 && selectedIndex > 0) {
                        } else {
                            int dx = GameRenderer.player2.posX - posX;
                            int dy = GameRenderer.player2.posY - posY;
                            // Only while inside the visible area.
                            if (posX >= GameRenderer.cameraX && posY >= GameRenderer.cameraY &&
                                    posX <= GameRenderer.cameraX + Constants.WIDTH && posY <= GameRenderer.cameraY + Constants.HEIGHT) {
                                // 12100 is 110 squared. The entity must also lie inside the camera
                                // rectangle.
                                if (dx * dx + dy * dy < 12100) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        if(type == 51){ // type 51
            if(stats[4] == 1){
                // A type-51 entity with stats[4] equal to 1 marks itself with 0x80 and 0x400 here
                // and never triggers. handleEvent ignores it for the same reason.
                flags |= 0x80;
                flags |= 0x400;
            } else if(selectedIndex <= 0 && state == 1){
                return true;
            }
        }

        if (type == 2 && (flags & 0x10) == 0 && (flags & 0x400) == 0) {
            // While gameState is 1 or 2, type 2 never triggers.
            if (GameRenderer.gameState == 1 || GameRenderer.gameState == 2) {
                return false;
            }
            if (attrs[3] == 0x10 && (GameRenderer.firedFlags & 0x4000) != 0) {
                return false;
            }
            // state indexes the row directly, so it must lie within the bitTable row for attrs[5].
            // A zero entry means this state never triggers.
            int bit = crateSpriteData[attrs[5]][state];
            if (bit == 0)                 return false;
            boolean hit = (GameRenderer.player2.params[10] & bit) != 0
                || (bit >> 23) != 0;
            if (!hit) {
                return false;
            }
            // Per-bit distance limits.
            int dx = GameRenderer.player2.posX - posX;
            int dy = GameRenderer.player2.posY - posY;
            int dSq = dx * dx + dy * dy;
            // The cutoffs are 100 units for 0x40000 and 0x8000, 60 for 0x80000, 34 for 0x10000000,
            // and 80 (6400 squared) for 0x100000.
            if (((bit == 0x40000 || bit == 0x8000)
                    && GameRenderer.isqrt(dSq) > 100)
                || (bit == 0x80000
                    && GameRenderer.isqrt(dSq) > 60)
                || (bit == 0x10000000
                    && GameRenderer.isqrt(dSq) > 34)
                || (bit == 0x100000
                    && dSq > 6400)) {
                return false;
            }
            int half = treasureCategory[attrs[1]];
            if (attrs[1] == 7) {
                // Both bonuses can apply, because the second test is not an else of the first:
                // bestN 1000 adds 30 + 20 = 50, 950 adds 20, 850 adds 10. With a base of 40 and
                // bestN 1000 the radius is 90, so the check passes only when dSq is under 8100.
                if (GameRenderer.bestN >= 1000)        half += 30;
                if (GameRenderer.bestN >= 900)        half += 20;
                else if (GameRenderer.bestN >= 800)   half += 10;
            }
            return dSq < half * half;
        }

        if(type == 34){
            if((flags & 0x400) == 0 && (GameRenderer.player2.params[10] & 0x1000) != 0){
                int dx = GameRenderer.player2.posX - posX;
                int dy = GameRenderer.player2.posY - posY;
                int av = dx * dx + dy * dy;
                if (state != -1 && state != 8) {
                    // 8100 is 90 squared. States -1 and 8 never trigger.
                    if(av < 81 * 100){
                        return true;
                    }
                }
            }
        }
        return false;
    }

   private boolean isInterrupted() {
      // Bit 22 forces an interrupt for every type.
      if ((this.flags & 4194304) != 0) {
         return true;
      } else {
         switch(this.type) {
         case 2:
            if (GameRenderer.lookupValue(GameRenderer.TABLE_TALK, this.owner) >= 0) {
               return true;
            }
            break;
         case 9:
            if (this.state != 3) {
               if (GameRenderer.boxesWaiting[2] <= 0 && GameRenderer.nextHint < GameRenderer.hintCount && GameRenderer.getHintFlag(GameRenderer.nextHint) >= 0) {
                  return true;
               }

               if (GameRenderer.lookupValue(GameRenderer.TABLE_TALK, this.owner) >= 0) {
                  return true;
               }
            }
            break;
         case 19:
            // Integer.MIN_VALUE from lookupValue means no trigger for attrs[0].
            if (GameRenderer.lookupValue(GameRenderer.TABLE_PICKUP, this.attrs[0]) != Integer.MIN_VALUE) {
               return true;
            }
         }

         return false;
      }
   }

   public final void markOccupied() {
      int index;
      byte[] slots;
      switch(this.type) {
      case 2:
         // attrs[3] selects a row read in steps of 4, with negative entries skipped.
         slots = colorParams[this.attrs[3]];

         for(index = 0; index < slots.length; index += 4) {
            if (slots[index] >= 0) {
               GameRenderer.sprites[slots[index]].flags |= 2048;
            }
         }

         GameRenderer.sprites[14].flags |= 2048;
         if (this.attrs[3] == 0 || this.attrs[3] == 7) {
            GameRenderer.sprites[20].flags |= 2048;
            GameRenderer.sprites[68].flags |= 2048;
         }

         if (this.attrs[3] == 8) {
            GameRenderer.sprites[4].flags |= 2048;
            GameRenderer.sprites[16].flags |= 2048;
         } else if (this.attrs[3] == 11 || this.attrs[3] == 5 || this.attrs[3] == 10) {
            GameRenderer.sprites[51].flags |= 2048;
         }
         break;
      case 3:
      case 5:
      case 11:
      case 15:
      case 16:
      case 19:
      case 31:
      case 32:
      case 34:
      case 35:
      case 36:
      case 38:
      case 41:
      case 201:
      case 204:
      case 205:
         if (this.typeIndex >= 0) {
            GameRenderer.sprites[this.typeIndex].flags |= 2048;
         }
         break;
      case 9:
         // attrs[3] must be 0 to 9 to index actionTable.
         GameRenderer.sprites[actionTable[this.attrs[3]]].flags |= 2048;
         break;
      case 12:
         GameRenderer.sprites[animTable2[this.attrs[12]]].flags |= 2048;
         GameRenderer.sprites[16].flags |= 2048;
         break;
      case 33:
         GameRenderer.sprites[20].flags |= 2048;
         GameRenderer.sprites[68].flags |= 2048;
         break;
      case 37:
         if (this.typeIndex >= 0) {
            GameRenderer.sprites[this.typeIndex].flags |= 2048;
         }

         GameRenderer.sprites[16].flags |= 2048;
         GameRenderer.sprites[35].flags |= 2048;
         break;
      case 40:
         GameRenderer.sprites[46].flags |= 2048;
         if (this.attrs[2] == 0) {
            GameRenderer.sprites[19].flags |= 2048;
         } else if (this.attrs[2] == 1) {
            GameRenderer.sprites[18].flags |= 2048;
         }
         break;
      case 51:
         GameRenderer.sprites[55].flags |= 2048;
         GameRenderer.sprites[16].flags |= 2048;
      }

   }

   private int getFacing() {
      return (this.flags & 3145728) >> 20;
   }

   public static int getDirection(int dx, int dy) {
      // Ties go to the horizontal direction. 0 is toward smaller y and 2 toward larger y.
      if (Math.abs(dx) >= Math.abs(dy)) {
         return dx >= 0 ? 1 : 3;
      } else {
         return dy >= 0 ? 2 : 0;
      }
   }

   public final void setFacing(int facing) {
      // Facing occupies bits 20 and 21. A value outside 0 to 3 would spill into bit 22, which
      // isInterrupted treats as an interrupt.
      this.flags = this.flags & -3145729 | facing << 20;
   }

   // Searches two rings around this entity, in 15 degree steps starting from the direction of other.
   private short[] findNearbyPosition(int radius, Entity other, int angleOffset) {
      short[] result = new short[2];
      int otherX = other.posX;
      int otherY = other.posY;
      int dx = otherX - this.posX;
      int dy = otherY - this.posY;
      int baseAngle = angleOffset;
      // When other shares a row or column, its facing sets the base angle instead. For type 0 this
      // entity's own facing is used.
      if (dx != 0 && dy != 0) {
         baseAngle = angleOffset + GameRenderer.atan2Deg((long)dy, (long)dx);
      } else {
         int facing = other.getFacing();
         if (other.type == 0) {
            facing = this.attrs[0];
         }

         if (facing == 0) {
            baseAngle += 270;
         } else if (facing != 1) {
            if (facing == 2) {
               baseAngle += 90;
            } else if (facing == 3) {
               baseAngle += 180;
            }
         }
      }

      boolean found = false;
      int x = this.posX;
      int y = this.posY;

      for(int ring = 1; !found && ring <= 2; ++ring) {
         // found is evaluated after each body run, so when the loops stop x and y hold the
         // accepted point. At most 48 points are tried, 24 angles on each of two rings.
         for(int step = 0; !found && step < 360; found = isInBounds(x, y) & !GameRenderer.hitTestAny(x, y) & isPathClear(this, x, y), step += 15) {
            int angle = (baseAngle + step + 360) % 360;
            // cosDeg and sinDeg are scaled by 65536. With radius 20 the second ring lies 40 pixels
            // away.
            x = this.posX + radius * ring * GameRenderer.cosDeg(angle) / 65536;
            y = this.posY + radius * ring * GameRenderer.sinDeg(angle) / 65536;
         }
      }

      if (found) {
         result[0] = (short)x;
         result[1] = (short)y;
      } else {
         // Never returns null. With no free point the current position is returned.
         result[0] = (short)this.posX;
         result[1] = (short)this.posY;
      }

      return result;
   }

   // Shuffles the candidate angle offsets, then tries them at the given radius around other.
   private short[] findPositionAround(int radius, Entity other, int[] angleOffsets, boolean checkOwnPath) {
      if (other == null) {
         return null;
      } else {
         short[] result = new short[2];

         // The shuffle works in place, so the caller's array is reordered on every call.
         for(int last = angleOffsets.length - 1; last > 1; --last) {
            int pick = Math.abs(GameRenderer.random.nextInt()) % last;
            int swap = angleOffsets[pick];
            angleOffsets[pick] = angleOffsets[last];
            angleOffsets[last] = swap;
         }

         int otherX = other.posX;
         int otherY = other.posY;
         int dx = this.posX - otherX;
         // The base angle points from other toward this entity, so offset 0 tries the side this
         // entity already stands on.
         int baseAngle = GameRenderer.atan2Deg((long)(this.posY - otherY), (long)dx);
         boolean found = false;
         int x = this.posX;
         int y = this.posY;

         for(int index = 0; !found && index < angleOffsets.length; ++index) {
            int angle = (baseAngle + angleOffsets[index] + 360) % 360;
            x = otherX + radius * GameRenderer.cosDeg(angle) / 65536;
            y = otherY + radius * GameRenderer.sinDeg(angle) / 65536;
            found = (isPathClear(other, x, y) && isInBounds(x, y)) & !GameRenderer.hitTestAny(x, y);
            if (checkOwnPath) {
               found &= isPathClear2(this, x, y);
            }
         }

         if (found) {
            result[0] = (short)x;
            result[1] = (short)y;
         } else {
            result = null;
         }

         return result;
      }
   }

   private static boolean isWithinRange(Entity other, int range, int x, int y) {
      if (other == null) {
         return false;
      }

      int dx = x - other.posX;
      int dy = y - other.posY;
      // The comparison is strict, so a point exactly at range is outside.
      return dx * dx + dy * dy < range * range;
   }

   private Entity findNearestTarget() {
      if (GameRenderer.entities == null) {
         return null;
      } else {
         // -1 marks no candidate yet. Distances are Manhattan, and the first of equal candidates
         // is kept.
         int bestDistance = -1;
         Entity nearest = null;

         for(int index = GameRenderer.firstActor; index < GameRenderer.spriteCount; ++index) {
            Entity candidate;
            // The player is skipped in gameState 3 and 4.
            if (GameRenderer.entities[index] != null && ((candidate = GameRenderer.entities[index]) != GameRenderer.player2 || GameRenderer.gameState != 3 && GameRenderer.gameState != 4) && (candidate.type != 9 || candidate.canAssist()) && (candidate.type != 12 || candidate.isOnScreen2())) {
               int x = candidate.posX;
               int y = candidate.posY;
               if (isInBounds(x, y) && (candidate.flags & 204800) != 0) {
                  int distance = Math.abs(x - this.posX) + Math.abs(y - this.posY);
                  if (bestDistance == -1 || distance < bestDistance) {
                     bestDistance = distance;
                     nearest = candidate;
                  }
               }
            }
         }

         return nearest;
      }
   }

   // Both entities are flagged while testing so that they do not block their own line.
   private boolean isPathClear(Entity other, int x, int y) {
      this.flags |= 128;
      other.flags |= 128;
      // A true result from game.isPathClear is treated as a blocked line, here and in scoreTarget.
      boolean clear = !GameRenderer.isPathClear(other.posX, other.posY, x, y, 1);
      this.flags &= -129;
      other.flags &= -129;
      return clear;
   }

   public final boolean isOnScreen() {
      int cameraX = GameRenderer.cameraX;
      int cameraY = GameRenderer.cameraY;
      // The view edges count as on screen.
      if (this.posX >= cameraX && this.posX <= cameraX + Config.viewWidth && this.posY >= cameraY && this.posY <= cameraY + Config.viewHeight) {
         return true;
      }

      return false;
   }

   private static boolean isInBounds(int x, int y) {
      int cameraX = GameRenderer.cameraX;
      int cameraY = GameRenderer.cameraY;
      if (x >= cameraX && x <= cameraX + Config.viewWidth && y >= cameraY && y <= cameraY + Config.viewHeight) {
         return true;
      }

      return false;
   }

   private int getDistanceBand(Entity other, int nearRange, int midRange, int farRange) {
      if (other != null && isOnScreen()) {
         int otherX = other.posX;
         int otherY = other.posY;
         int dx = this.posX - otherX;
         int dy = this.posY - otherY;
         int distanceSq;
         // Bands 0 to 3 run from near to beyond farRange, compared on squares. For example,
         // nearRange 10 and distance 8 give 64 < 100, which is band 0. -1 means other is null or
         // this entity is off screen.
         if ((distanceSq = dx * dx + dy * dy) < nearRange * nearRange) {
            return 0;
         } else {
            if (distanceSq < midRange * midRange) {
               return 1;
            }

            if (distanceSq < farRange * farRange) {
               return 2;
            }

            return 3;
         }
      } else {
         return -1;
      }
   }

   private static void spawnEffect(int x, int y) {
      GameRenderer.findEntityById(GameRenderer.newEntityId(31)).initAt(x, y, Math.abs(GameRenderer.random.nextInt()) % 3);
      ++selectedIndex;
   }

   public final void setPosition(int x, int y, int facing) {
      this.posX = x;
      // params[0] and params[1] hold the position in 1/64 pixel units, e.g. x 10 becomes 640.
      // moveBy steps those values and shifts back to get posX and posY. This call drops any
      // sub-pixel remainder.
      this.params[0] = x << 6;
      this.posY = y;
      this.params[1] = y << 6;
      this.attrs[0] = (byte)facing;
   }

   // Turns toward the given point; returns whether the facing changed.
   public final boolean faceTowards(int x, int y) {
      int dx = x - this.posX;
      int dy = this.posY - y;
      int facing;
      if (Math.abs(dx) > Math.abs(dy)) {
         // For |dx| below 2^30, dx >> 30 & 2 is 2 only when dx is negative, giving 3 for a target
         // to the left and 1 otherwise. dy is inverted, so 0 means a smaller y. Ties go to the
         // vertical facing, unlike getDirection.
         facing = (dx >> 30 & 2) + 1;
      } else {
         facing = dy >> 30 & 2;
      }

      boolean changed = facing != this.attrs[0];
      this.attrs[0] = (byte)facing;
      return changed;
   }

   public final void setState(final int newState) {
      if (newState != this.state) {
         // Bit 4096 is cleared on every change and set again only for states 9, 10 and 12. Calling
         // with the current state does nothing, so frames are not restarted.
         this.flags &= -4097;
         // this.state holds the state being left until the last line, so these checks see the old
         // state.
         if (this.state == 6) {
            int action;
            if ((action = this.params[2]) == 19) {
               GameRenderer.cancelCastEffect();
            }

            if (action == 11) {
               GameRenderer.cancelChargeEffect();
            }
         }

         if (this.state == 13 && GameRenderer.target != null && GameRenderer.target.type == 38) {
            if (GameRenderer.target != null) {
               GameRenderer.target.updateMenu(false);
               GameRenderer.target = null;
            }
         }

         // Frame groups are four wide, one frame per facing, so facing must be 0 to 3. gameState 1
         // and 2 use their own groups from 48 upward.
         byte facing = this.attrs[0];
         if (newState == 0) {
            if (GameRenderer.gameState != 1 && GameRenderer.gameState != 2) {
               this.setFrame(facing + 4);
            } else {
               this.resetAnim();
               this.setFrame(facing + 52);
            }

            this.params[12] = 0;
            GameRenderer.timer = 0;
            GameRenderer.clearFlag(0);
         } else if (newState == 13) {
            this.setFrame(facing + 4);
            GameRenderer.clearFlag(0);
         } else if (newState == 1) {
            this.setFrame(facing);
         } else if (newState == 2) {
            this.resetAnim();
            this.setFrame(facing + 48);
         } else if (newState == 6) {
            if (GameRenderer.gameState != 1 && GameRenderer.gameState != 2) {
               int action;
               if ((action = this.params[2]) != 20 && action != 12 && action != 22 && action != 21 && action != 17 && action != 15) {
                  this.setFrame(facing + 12);
               }
            } else {
               this.setFrame(facing + 68);
            }

            if (GameRenderer.target != null) {
               this.params[4] = GameRenderer.target.posX;
               this.params[5] = GameRenderer.target.posY;
            }
         } else if (newState == 3) {
            if (GameRenderer.gameState != 1 && GameRenderer.gameState != 2) {
               if (GameRenderer.gameState == 3 || GameRenderer.gameState == 4) {
                  GameRenderer.setMoveMode(0);
               }

               this.setFrame(facing + 8);
            } else if (GameRenderer.target != null && (GameRenderer.target.flags & 565248) != 0) {
               this.setFrame(facing + 56);
               this.resetAnim();
            } else {
               this.setFrame(facing + 8);
            }
         } else if (newState == 4) {
            this.setFrame(facing + 60);
         } else if (newState == 5) {
            this.setFrame(facing + 64);
         } else if (newState == 7) {
            GameRenderer.hudMarker.refreshTargetMarker();
            if (GameRenderer.gameState != 1 && GameRenderer.gameState != 2) {
               this.setFrame(facing + 16);
               this.chooseTarget(true, true);
            } else {
               this.resetAnim();
               this.setFrame(facing + 52);
               if (this.params[2] == 8 || this.params[2] == 9) {
                  this.chooseTarget(true, true);
               }
            }
         } else if (newState == 8) {
            this.setFrame(facing + 20);
         } else if (newState == 9) {
            if (this.state == 6 && (GameRenderer.gameState == 1 || GameRenderer.gameState == 2)) {
               GameRenderer.timer = 0;
            }

            this.setFrame(facing + 24);
            this.flags |= 4096;
         } else if (newState == 10) {
            this.flags |= 4096;
            GameRenderer.queueBox(319, 1, 290, 1, 2);
         } else if (newState == 11) {
            this.setFrame(facing + 28);
         } else if (newState == 12) {
            this.setFrame(facing + 24);
            this.flags |= 4096;
         }

         this.state = newState;
      }
   }

   // directionMask holds one bit per direction; with several bits set, a main and a side direction are picked.
   final void moveBy(int directionMask, int direction) {
      byte facing = this.attrs[0];
      int stepX = 0;
      int stepY = 0;
      if (directionMask != 0) {
         // Speeds are in 1/64 pixel units, so 384 is 6 pixels per call. In gameState 3 the base is
         // 192 plus a bonus by bestN, e.g. bestN 250 gives 320, five pixels.
         int speed = 384;
         if (GameRenderer.gameState == 3) {
            speed = 192;
            if (GameRenderer.bestN >= 500) {
               speed += 192;
            } else if (GameRenderer.bestN >= 200) {
               speed += 128;
            } else if (GameRenderer.bestN >= 100) {
               speed += 64;
            }
         }

         int sideDirection = 4;
         // True when more than one bit is set. The main direction is the facing if allowed, else
         // facing+1, else facing-1. A mask of two or more bits always contains one of these.
         if ((directionMask & directionMask - 1) != 0) {
            direction = facing;
            if ((directionMask & 1 << direction) == 0) {
               direction = direction + 1 & 3;
               if ((directionMask & 1 << direction) == 0) {
                  direction = direction - 2 + 4 & 3;
               }
            }

            // The side direction is perpendicular to the main one. 4 means none, e.g. when only
            // opposite directions are set.
            sideDirection = direction + 1 & 3;
            if ((directionMask & 1 << sideDirection) == 0) {
               sideDirection = direction - 1 + 4 & 3;
               if ((directionMask & 1 << sideDirection) == 0) {
                  sideDirection = 4;
               }
            }
         }

         // In state 2 the entity keeps facing the target while the frame group follows the
         // movement direction. attrs[1] remembers that direction so the frame is only reset on a
         // change.
         if (this.state == 2) {
            Entity target;
            if ((target = GameRenderer.target) != null) {
               boolean turned = this.faceTowards(target.posX, target.posY);
               if (this.attrs[1] != direction || turned) {
                  int frameBase = 48;
                  switch(direction) {
                  case 0:
                     frameBase = 48;
                     break;
                  case 1:
                     frameBase = 36;
                     break;
                  case 2:
                     frameBase = 44;
                     break;
                  case 3:
                     frameBase = 40;
                     break;
                  default:
                     break;
                  }

                  this.setFrame(frameBase + this.attrs[0]);
                  this.attrs[1] = (byte)direction;
               }
            }
         } else if (facing != direction) {
            this.setFrame(direction);
            this.attrs[0] = (byte)direction;
         }

         // The side direction adds half speed, so a diagonal at 384 moves 384 one way and 192 the
         // other. dirDeltaX and dirDeltaY are indexed by 4 too.
         stepX = dirDeltaX[direction] * speed + dirDeltaX[sideDirection] * (speed >> 1);
         stepY = dirDeltaY[direction] * speed + dirDeltaY[sideDirection] * (speed >> 1);
      }

      if (stepX == 0 && stepY == 0) {
         this.setState(0);
      } else {
         int[] bounds = this.getFallbackPixels();
         // Bit 128 keeps this entity, and the blocker found below, out of the collision tests
         // during the slide. Both are cleared afterwards.
         this.flags |= 128;
         Entity blocker = null;
         if (GameRenderer.clipToView(bounds[0], bounds[1], bounds[2], bounds[3])) {
            int freeDirection;
            if ((freeDirection = GameRenderer.findNearestFreeDirection(this.posX, this.posY)) != -1) {
               // The new facing is opposite to the free direction.
               this.setPosition(this.posX, this.posY, freeDirection + 2 & 3);
            }

            if (GameRenderer.hitIndex >= 0) {
               Entity hit = GameRenderer.entities[GameRenderer.hitIndex];
               blocker = hit;
               hit.flags |= 128;
            }
         }

         int fromX = this.params[0];
         int fromY = this.params[1];
         int hitIndex;
         if ((hitIndex = GameRenderer.slideAroundObstacle(fromX, fromY, fromX + stepX, fromY + stepY)) != -1 && (GameRenderer.entities[hitIndex].type == 41 || GameRenderer.entities[hitIndex].type == 34)) {
            this.setState(5);
         }

         // outX and outY are the end of the slide, still in 1/64 pixel units.
         this.params[0] = GameRenderer.outX;
         this.params[1] = GameRenderer.outY;
         this.posX = GameRenderer.outX >> 6;
         this.posY = GameRenderer.outY >> 6;
         if (blocker != null) {
            blocker.flags &= -129;
         }

         this.flags &= -129;
         if (this.state == 2) {
            if (GameRenderer.gameState == 0) {
               this.setState(1);
            }
         } else {
            this.chooseTarget(true, true);
            if (GameRenderer.gameState == 1) {
               this.setState(2);
            }
         }

      }
   }

   private void resetAnim() {
      this.params[14] = 0;
      this.params[15] = 60;
      this.params[16] = 0;
   }

   private boolean canPassTo(Entity other, int x, int y) {
      if (other.type == 2 && (other.attrs[1] == 5 || other.attrs[1] == 2)) {
         int[] bounds = this.getFallbackPixels();
         int[] otherBounds;
         if ((otherBounds = other.getFallbackPixels()) == null || bounds[2] >= otherBounds[0] && bounds[0] <= otherBounds[2] && bounds[1] <= otherBounds[3] && bounds[3] >= otherBounds[1]) {
            return true;
         }
      }

      // Side of other on which the point lies, compared with the two sides covered by this entity's facing.
      int side = x - other.posX >> 31 & 1 | other.posY - y >> 30 & 2;
      byte facing = this.attrs[0];
      // Bit 0 of side is set when x is left of other, bit 1 when y is below it. Facing 0 accepts
      // sides 2 and 3, facing 1 sides 1 and 3, facing 2 sides 0 and 1, facing 3 sides 0 and 2, so
      // other must lie on the side the entity faces. Example: facing 1 at (5,0) with other at
      // (10,3) gives side 1, which passes.
      if (2 - ((facing ^ facing >> 1) & 1) != side && (facing - 2 >> 31 & 3) != side) {
         return false;
      }

      return true;
   }

   private int scoreTarget(Entity other) {
      int dx = this.posX - other.posX;
      int dy = other.posY - this.posY;
      // The score is the squared distance, e.g. dx 3 and dy 4 give 25, so lower means nearer.
      // Integer.MIN_VALUE marks a target that cannot be chosen.
      int score = dx * dx + dy * dy;
      if (GameRenderer.isObstructed(other.getPosition())) {
         score = Integer.MIN_VALUE;
      } else {
         // The flags are restored whole rather than clearing bit 128, so a bit 128 set earlier
         // survives.
         int savedFlags = other.flags;
         other.flags |= 128;
         if (GameRenderer.isPathClear(this.posX, this.posY, other.posX, other.posY, 1)) {
            score = Integer.MIN_VALUE;
         } else if (!other.shouldTrigger()) {
            score = Integer.MIN_VALUE;
         }

         other.flags = savedFlags;
      }

      return score;
   }

   // Keeps the current target when still valid unless forced; otherwise picks the nearest one beyond it, or the nearest overall.
   public final void chooseTarget(boolean force, boolean fromNearest) {
      Entity current = GameRenderer.target;
      int currentScore = Integer.MIN_VALUE;
      // A current target that is obstructed or not in front of the entity is dropped and
      // unhighlighted before any search, even when force is false.
      if (current != null && ((currentScore = this.scoreTarget(current)) == Integer.MIN_VALUE || !this.canPassTo(current, this.posX, this.posY))) {
         current.updateMenu(false);
         current = null;
         GameRenderer.target = null;
         currentScore = Integer.MIN_VALUE;
      }

      if (!force && current != null) {
         return;
      }

      // With fromNearest the threshold is below every real score, so next ends up equal to
      // nearest.
      int threshold = fromNearest ? Integer.MIN_VALUE : currentScore;
      Entity nearest = null;
      int nearestScore = Integer.MIN_VALUE;
      Entity next = null;
      int nextScore = Integer.MIN_VALUE;

      for(int index = GameRenderer.firstActor; index < GameRenderer.spriteCount; ++index) {
         Entity candidate = GameRenderer.entities[index];
         int score;
         if ((GameRenderer.gameState != 1 && GameRenderer.gameState != 2 || (candidate.flags & 581632) != 0) && candidate.shouldTrigger() && (score = this.canPassTo(candidate, this.posX, this.posY) ? this.scoreTarget(candidate) : Integer.MIN_VALUE) != Integer.MIN_VALUE) {
            if (nearestScore == Integer.MIN_VALUE || nearestScore > score) {
               nearest = candidate;
               nearestScore = score;
            }

            // next is the closest candidate strictly farther than the current target, so repeated
            // calls step outward. Ties with the current score are skipped, and when nothing is
            // farther the nearest one is chosen instead.
            if (score > threshold && (nextScore == Integer.MIN_VALUE || nextScore > score)) {
               next = candidate;
               nextScore = score;
            }
         }
      }

      Entity chosen;
      if ((chosen = next == null ? nearest : next) != null) {
         if (current != null) {
            current.updateMenu(false);
         }

         chosen.updateMenu(true);
         current = chosen;
         GameRenderer.hudMarker.refreshTargetMarker();
      }

      GameRenderer.target = current;
   }

	public final void handleCommand(int cmd) {
		// Every command needs a target; without one, the selection is cleared.
		if (GameRenderer.target == null) {
			GameRenderer.queueCommand(-1, 0);
			return;
		}
		faceTowards(GameRenderer.target.posX, GameRenderer.target.posY);
		if (cmd != 25 && cmd != 23 && cmd != 24) {
			if (cmd == 27) {
				if (GameRenderer.target.type == 9) {
					GameRenderer.target.setOrder(12);
					GameRenderer.target.stats[9] = 100;
					GameRenderer.target.updateMenu(false);
					GameRenderer.target = null;
					GameRenderer.addCounter(5, -1);
					Entity ent;
					(ent = GameRenderer.createEntity(13)).setup(GameRenderer.player2.posX, GameRenderer.player2.posY - 37, 10, 0x1d1);
					ent.setAnim(-1, 2, 1);
					GameRenderer.addEntity(ent);
					return;
				}
			} else if (cmd == 26) {
				if (GameRenderer.target.type == 9) {
					GameRenderer.target.stats[9] = 100;
					GameRenderer.target.stats[6] = GameRenderer.target.stats[9];
					GameRenderer.addCounter(2, -1);
					Entity obj;
					(obj = GameRenderer.createEntity(13)).setup(GameRenderer.player2.posX, GameRenderer.player2.posY - 74, 10, 0x1ce);
					obj.setAnim(-1, 2, 1);
					GameRenderer.addEntity(obj);
				} else
				if (GameRenderer.target.type == 35) {
					Entity obj1;
					(obj1 = GameRenderer.target).stats[22] = obj1.stats[20];
					obj1.applyState(11);
					obj1.attrs[1] = 60;
					obj1.enterArena();
					Entity obj2;
					(obj2 = GameRenderer.createEntity(13)).setup(GameRenderer.player2.posX, GameRenderer.player2.posY - 37, 10, 0x274);
					obj2.setAnim(-1, 0, 0);
					GameRenderer.addEntity(obj2);
				}
				// GameRenderer.target is nulled after use so later code in this call does not act on it
				// again.
				if (GameRenderer.target != null) {
					GameRenderer.target.updateMenu(false);
					GameRenderer.target = null;
					return;
				}
			} else if (cmd == 16) {
				setState(3);
				params[2] = cmd;
				GameRenderer.target.updateMenu(false);
				GameRenderer.resetCounter();
				if (GameRenderer.target.type == 19 && GameRenderer.target.stats[0] != -1) {
					GameRenderer.sendValue(GameRenderer.target.stats[0], 0);
					return;
				}
			} else {
				if (cmd == 28) {
					// Only attrs[1] == 10 spawns anything; command 28 returns either way.
					switch (GameRenderer.target.attrs[1]) {
					case 10: {
						GameRenderer.addCounter(22, -1);
						int spawnX = GameRenderer.target.posX;
						int spawnY = GameRenderer.target.posY;
						Entity spawned = GameRenderer.findEntityById(GameRenderer.newEntityId(2));
						spawned.typeIndex = 52;
						spawned.posX = spawnX;
						spawned.posY = spawnY;
						spawned.attrs[0] = 0;
						spawned.attrs[1] = 11;
						spawned.attrs[2] = 0;
						spawned.attrs[3] = 11;
						spawned.attrs[5] = 9;
						spawned.stats[2] = 0;
						spawned.stats[3] = 0;
						spawned.stats[4] = 0;
						spawned.stats[5] = 0;
						spawned.params[10] = 0;
						spawned.attrs[9] = 0;
						spawned.attrs[10] = 0;
						spawned.stats[1] = 0;
						spawned.stats[6] = -1;
						spawned.stats[7] = -1;
						spawned.stats[0] = -1;
						spawned.timer = 1;
						spawned.state = Integer.MIN_VALUE;
						spawned.applyOrder(0);
						GameRenderer.target.updateMenu(false);
						GameRenderer.target = null;
						break;
					}
					default:
						break;
					}
					return;
				}
				if (cmd != 11 && cmd != 19 && cmd != 18) {
					if (cmd == 8 || cmd == 9) {
						// attrs[6] becomes 4 once bestM reaches 200, otherwise 6.
						if (GameRenderer.bestM >= 200)
							attrs[6] = 4;
						else
							attrs[6] = 6;
						if (GameRenderer.target.type == 12)
							setState(6);
						else
						if (state != 6 && state != 3)
							setState(3);
						params[2] = cmd;
						params[4] = GameRenderer.target.posX;
						params[5] = GameRenderer.target.posY;
						params[3] = 0xffffff;
						GameRenderer.setStartedCommand(GameRenderer.commandBit(cmd));
						return;
					}
					if ((GameRenderer.commandBit(cmd) & 0x7fffff) != 0) {
						if (state != 6 && state != 3)
							setState(3);
						params[2] = cmd;
						params[4] = GameRenderer.target.posX;
						params[5] = GameRenderer.target.posY;
						params[3] = 0xffffff;
						GameRenderer.setStartedCommand(GameRenderer.commandBit(cmd));
					}
				} else {
					if (state != 6 && state != 3)
						setState(3);
					params[2] = cmd;
					params[4] = GameRenderer.target.posX;
					params[5] = GameRenderer.target.posY;
					params[3] = 0xffffff;
					if (cmd != 18)
						GameRenderer.target.updateMenu(false);
					if (cmd == 19) {
						GameRenderer.resume();
						return;
					}
					if (cmd == 11) {
						GameRenderer.fireShot();
						return;
					}
					if (cmd == 18) {
						GameRenderer.resetGame();
						return;
					}
				}
			}
		} else {
			if (cmd == 25 && GameRenderer.target.type == 9) {
				if (GameRenderer.target.state != 3) {
					int talkValue;
					// Integer.MIN_VALUE means the lookup found nothing, so stats[15] is used
					// instead.
					if ((talkValue = GameRenderer.lookupValue(GameRenderer.TABLE_TALK, GameRenderer.target.owner)) == Integer.MIN_VALUE)
						talkValue = GameRenderer.target.stats[15];
					if (talkValue >= 0) {
						GameRenderer.sendValue(talkValue, 0);
						GameRenderer.target.attackTarget(GameRenderer.player2);
					} else
					if ((GameRenderer.target.stats[5] & 0x40) != 0 && GameRenderer.boxesWaiting[2] <= 0 && GameRenderer.nextHint < GameRenderer.hintCount && GameRenderer.getHintFlag(GameRenderer.nextHint) != Integer.MIN_VALUE)
						GameRenderer.queueBox(GameRenderer.getHintText(GameRenderer.nextHint), 1, 0x13b, 1, 1);
				}
				// Clearing GameRenderer.target here also makes the type-2 branch below skip.
				if (GameRenderer.target != null) {
					GameRenderer.target.updateMenu(false);
					GameRenderer.target = null;
				}
			}
			if (GameRenderer.target != null && GameRenderer.target.type == 2) {
				int[] pix;
				if (GameRenderer.cursor != null && (pix = GameRenderer.target.getHoverPixels()) != null) {
					// + binds tighter than >>, so this is the midpoint; corners at 10 and 30 give
					// 20.
					GameRenderer.cursor.posX = pix[2] + pix[0] >> 1;
					GameRenderer.cursor.posY = pix[3] + pix[1] >> 1;
				}
				switch (GameRenderer.target.attrs[1]) {
				case 7:
					// This toggles between state 0 (timer2 15) and state 6 (timer2 0); other
					// states only play the sample.
					if (GameRenderer.target.state == 0) {
						GameRenderer.target.applyOrder(6);
						GameRenderer.target.timer2 = 15;
					} else
					if (GameRenderer.target.state == 6) {
						GameRenderer.target.applyOrder(0);
						GameRenderer.target.timer2 = 0;
					}
					GameRenderer.playSample(1);
					if ((GameRenderer.firedFlags & 0x100) == 0)
						GameRenderer.setFlag((short) 8);
					break;

				case 13:
					if (GameRenderer.target.stats[9] != -1) {
						short s2 = 0;
						// A range below -1 is treated as 0.
						if (GameRenderer.target.stats[10] >= -1)
							s2 = GameRenderer.target.stats[10];
						GameRenderer.queueCommand(GameRenderer.target.stats[9] + GameRenderer.randomBelow(s2), GameRenderer.target.stats[8]);
					}
					GameRenderer.target.applyOrder(2);
					return;

				default:
					break;
				}
				return;
			}
		}
	}

	public final void draw(Painter g) {
		int x = (posX - 14) - GameRenderer.cameraX;
		int y = (posY - 65) - GameRenderer.cameraY;
		// The 28-pixel bar maps health 0..125; for example, health 62 gives 62 * 28 / 125 = 13
		// pixels. Any positive health is shown as at least 1 pixel.
		int w = (attrs[2] * 28) / 125;
		if (attrs[2] > 0 && w == 0)
			w = 1;
		int full = (attrs[4] * 28) / 125;
		Sprite as[] = GameRenderer.sprites;
		Sprite bar = as[7];
		Sprite.setCanvas(g);
		bar.drawFrame(0, x, y, 0);
		g.setColor(0xff0000);
		g.fillRect(x, y + 1, full, 3);
		g.setColor(0xff00);
		g.fillRect(x, y + 1, w, 3);
		if (params[11] > 0) {
			g.setColor(0xffffff);
			g.fillRect(x, y + 1, w, 3);
			g.setColor(0xbdc7ca);
			// The stripe stays steady from 50 upward; below that it shows on 4 of every 6 values.
			if (params[11] >= 50 || params[11] % 6 < 4)
				g.drawHLine(x + 1, y + 1, w - 2, 2);
		}
	}

	private void takeDamage(int damage) {
		// While params[11] is positive, every hit deals 2, which is below the flinch threshold of
		// 4.
		if (params[11] > 0)
			damage = 2;
		byte old = attrs[2];
		if (GameRenderer.gameState == 3)
			GameRenderer.setMoveMode(0);
		// A charging entity takes no health loss, but the move mode reset above has already
		// happened.
		if (isCharging())
			return;
		GameRenderer.needsRedraw = true;
		GameRenderer.hudMarker.refreshTargetMarker();
		// Subtracting at most the current health keeps the result at or above 0 whenever old is
		// not negative.
		int newHp = old - Math.min(damage, old);
		if (newHp < 0)
			newHp = 0;
		setHealth(newHp);
		if (GameRenderer.gameState == 1 || GameRenderer.gameState == 2)
			chooseTarget(true, true);
		if (newHp > 0) {
			if (damage > 3) {
				setState(8);
				GameRenderer.playerHurt(0x14);
			}
		} else
			setState(9);
	}

	
	private void setHealth(int hp) {
		// attrs[4] is only raised here, never lowered, so draw keeps showing the pre-hit health in
		// red behind the new green width.
		if (attrs[4] < attrs[2])
			attrs[4] = attrs[2];
		// Stored as a byte, so values above 127 wrap.
		attrs[2] = (byte)hp;
		if (attrs[5] != 1)
			attrs[3] = attrs[2];
	}

	public final boolean isBusy() {
		if (params[11] > 0)
			return true;
		return false;
	}

	public final void startBuild() {
		// The build time is 120, 220 with bestO >= 400, or 320 with bestO >= 600.
		params[6] = 120;
		if (GameRenderer.bestO >= 600)
			params[6] += 200;
		else
		if (GameRenderer.bestO >= 400)
			params[6] += 100;
		int handle;
		Entity ent;
		(ent = GameRenderer.findEntityById(handle = GameRenderer.newEntityId(200))).typeIndex = 68;
		ent.initProjectile(0, posX, posY, 120);
		params[7] = handle;
		Entity effect;
		(effect = GameRenderer.createEntity(13)).setup(posX, posY - 37, 10, 464);
		GameRenderer.addEntity(effect);
	}

	public final boolean isBuilding() {
		if (params[6] > 0)
			return true;
		return false;
	}

	public final void finishCharge() {
		// This acts only when params[8] has reached exactly 42, and the reset to 0 means it fires
		// once per charge.
		if (params[8] != 42)
			return;
		GameRenderer.lowerFlag(32);
		params[8] = 0;
		int handle;
		GameRenderer.findEntityById(handle = GameRenderer.newEntityId(200)).initProjectile(2, posX, posY, chargeLimit());
		params[9] = handle;
		Entity effect;
		(effect = GameRenderer.createEntity(13)).setup(posX, posY - 37, 10, 399);
		GameRenderer.addEntity(effect);
		GameRenderer.playSample(5);
	}

	private static int chargeLimit() {
		if (GameRenderer.bestM >= 300)
			return 30;
		else
			return 16;
	}

	public final boolean isCharging() {
		// Charging lasts while params[8] is below 16, or 30 once bestM reaches 300, and flag
		// 0x4000 is set.
		if (params[8] < chargeLimit() && (params[10] & 0x4000) != 0)
			return true;
		return false;
	}

	public final void unlockTech(int techBit) {
		GameRenderer.unlockedTechs |= techBit;
		params[10] |= techBit;
		for (int i = 0; i < GameRenderer.techCommands.length; i++)
			if (techBit == 1 << GameRenderer.techCommands[i])
				GameRenderer.slotCommands[i] = GameRenderer.techCommands[i];
	
		PackedString c1 = new PackedString(250, 0);
		int colIndex;
		if ((colIndex = GameRenderer.techIndex(techBit)) != Integer.MIN_VALUE) {
			PackedString c2 = GameUtil.findString(GameRenderer.techNames[colIndex], null);
			c1.append(c2);
			c1.appendString(" : ");
			c1.append(GameUtil.findString(GameRenderer.techDescriptions[colIndex], c2));
			GameRenderer.showMessage(c1, 1, 545);
		}
		// Flag 11 is raised once all 29 low bits are unlocked and only if firedFlags bit 0x800 is
		// still clear.
		if ((GameRenderer.unlockedTechs & 0x1fffffff) == 0x1fffffff && (GameRenderer.firedFlags & 0x800) == 0)
			GameRenderer.setFlag((short) 11);
	}

	public final void setFlags(int newparam2) {
		params[10] |= newparam2;
	}

	public final void clearFlags(int param2) {
		params[10] &= ~param2;
	}

	/**
	 * The player's command in progress, which handleCommand starts and GameRenderer.updatePlayer
	 * aims at this.target. In state 3 the player walks to the target (params[4], params[5]) with
	 * moveBy; GameRenderer.timer counts the steps and params[12] keeps the distance left. A pickup
	 * (command 16) collects itself once the player stands on it, so that walk just ends; any other
	 * command goes on to state 6 within 24 px, or as soon as a step no longer brings the player
	 * closer. State 6 ends with its animation and then lands the command's hit on the target:
	 * event = the command, except command 7, which the boss, the spawner and the commander offer
	 * and which they take as their event 14. States 7, 11, 12 and 13 also end with their animation.
	 */
	private void updateAction() {
		Entity t = this.target;
		if (t != null && GameRenderer.findEntityById(t.owner) != t) {
			t = null;
		}
		if (this.state == 3) {
			if (t != null) {
				params[4] = t.posX;
				params[5] = t.posY;
			}
			int dx = params[4] - posX;
			int dy = params[5] - posY;
			int d = Math.abs(dx) + Math.abs(dy);
			// Direction bits as moveBy takes them (1 up, 2 right, 4 down, 8 left); an axis within
			// 3 px, half a side step, is left alone.
			int mask = (dx > 3 ? 2 : dx < -3 ? 8 : 0) | (dy > 3 ? 4 : dy < -3 ? 1 : 0);
			if (mask != 0 && (params[2] == 16 || d > 24) && (GameRenderer.timer == 0 || d < params[12])) {
				params[12] = d;
				GameRenderer.timer++;
				moveBy(mask, Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 2 : 0));
			} else if (params[2] == 16) {
				setState(0);
			} else {
				faceTowards(params[4], params[5]);
				setState(6);
				params[4] = dx + posX;
				params[5] = dy + posY;
			}
		} else if ((this.state == 6 || this.state == 7 || this.state >= 11) && isFrameDone()) {
			if (this.state == 6 && t != null) {
				t.handleEvent(params[2] == 7 ? 14 : params[2], 10, this);
			}
			setState(0);
		}
	}

	private void initStats() {
		attrs[9] = 1;
		attrs[13] = 0;
		attrs[19] = 5;
		if (attrs[19] > 10)
			attrs[19] = 10;
		attrs[10] = 70;
		attrs[11] = 30;
		attrs[18] = attrs[11];
		attrs[20] = (byte)(attrs[11] >> 2);
		stats[5] = 70;
		stats[3] = stats[2];
		attrs[24] = 13;
		attrs[23] = 7;
		attrs[26] = 0;
		stats[6] = -1;
		stats[15] = -1;
		stats[16] = -1;
		// The spawn position is kept as shorts, so coordinates outside the short range are
		// truncated.
		stats[0] = (short)posX;
		stats[1] = (short)posY;
		timer2 = 0;
	}

	private void launchMissile(int damage, int spread) {
		Entity missile;
		(missile = GameRenderer.findEntityById(GameRenderer.newEntityId(12))).posX = GameRenderer.player2.posX;
		missile.posY = GameRenderer.player2.posY;
		short[] ss;
		if ((ss = findNearbyPosition(damage, GameRenderer.player2, spread)) != null) {
			missile.setPosition(ss[0], ss[1]);
			missile.posX = ss[0];
			missile.posY = ss[1];
			int dir = Entity.getDirection(posX - missile.posX, posY - missile.posY);
			int startX = missile.posX;
			int startY = missile.posY;
			int y = dir;
			int x = startY;
			int xx = startX;
			Entity entity = missile;
			missile.attrs[7] = 1;
			entity.setFacing(y);
			entity.attrs[8] = 2;
			entity.attrs[12] = 2;
			entity.typeIndex = animTable2[entity.attrs[12]];
			entity.posX = xx;
			entity.posY = x;
			// Must come before initStats, which copies stats[2] into stats[3].
			entity.stats[2] = 70;
			entity.initStats();
			entity.flags |= 0x10;
			// Integer.MIN_VALUE matches no state number, so setState2(15) is not dropped as a
			// repeat. Because it also passes the death check, stats[2] must already be positive
			// here.
			entity.state = 0x80000000;
			entity.setState2(15);
		} else {
			// When no free position near player2 is found, the new slot is released again.
			GameRenderer.removeEntity(missile);
		}
	}

	private boolean checkDeath() {
		if (stats[2] <= 0) {
			stats[2] = 0;
			stats[12] = 0;
			stats[11] = 75;
			attrs[16] = 0;
			setState2(12);
			return true;
		}
		return false;
	}

	/**
	 * Guards run in this order: a repeated state is ignored, stats[12] > 0 lets only states 1, 8
	 * and 10 through, and a death check runs when leaving any state but 0, 3 and 15. checkDeath
	 * calls back in with state 12, which skips the death check, so the recursion stops after one
	 * level.
	 */
	public final void setState2(int j1) {
		if (state == j1)
			return;
		if (stats[12] > 0 && j1 != 1 && j1 != 8 && j1 != 10)
			return;
		if (j1 != 12 && j1 != 13 && j1 != 16 && state != 0 && state != 3 && state != 15 && checkDeath())
			return;
		state = j1;
		flags &= 0xffffefff;
		flags &= 0xffffff7f;
		timer = 1;
		// Bit 0x10 survives only in states 0 and 3; bits 0x80 and 0x400 are set only in 0, 3, 15
		// and 16.
		if (state != 0 && state != 3)
			flags &= 0xffffffef;
		if (state == 0 || state == 3 || state == 15 || state == 16) {
			flags |= 0x80;
			flags |= 0x400;
		} else {
			flags &= 0xffffff7f;
			flags &= 0xfffffbff;
		}
		// The value queued in stats[15] is sent once, on entering the state held in stats[16], and
		// is then cleared.
		if (stats[15] != -1 && stats[16] != 0 && state == stats[16]) {
			GameRenderer.sendValue(stats[15], 0);
			stats[15] = -1;
		}
		switch (j1) {
		case 0:
			// The frame is a multiple-of-4 base for the state plus the facing.
			setFrame(4 + getFacing());
			break;

		case 1:
			setFrame(4 + getFacing());
			break;

		case 2:
			setFrame(0 + getFacing());
			break;

		case 3:
			if (target == null)
				target = GameRenderer.player2;
			setFrame(4 + getFacing());
			break;

		case 4:
			if (target != null)
				faceTarget(target);
			setFrame(8 + getFacing());
			flags |= 0x1000;
			break;

		case 5:
			if (target != null)
				faceTarget(target);
			setFrame(12 + getFacing());
			flags |= 0x1000;
			break;

		case 6:
			if (target != null)
				faceTarget(target);
			setFrame(36 + getFacing());
			flags |= 0x1000;
			break;

		case 7:
			setFrame(16 + getFacing());
			flags |= 0x1000;
			break;

		case 8:
			setFrame(20 + getFacing());
			break;

		case 9:
			setFrame(0 + getFacing());
			computeStep(target, 25, 2);
			break;

		case 10:
			setFrame(24 + getFacing());
			flags |= 0x1000;
			break;

		case 11:
			setFrame(28 + getFacing());
			break;

		case 12:
			flags |= 0x1000;
			// mapX holds the current frame index, so the frame is not set again when it already
			// shows this pose.
			if (mapX != 24 + getFacing())
				setFrame(24 + getFacing());
			stopMotion();
			break;

		case 13:
			flags |= 0x1000;
			if (mapX != 24 + getFacing())
				setFrame(24 + getFacing());
			timer2 = 0;
			short s3 = stats[13];
			int j2 = stats[14];
			// the effect is raised by the height of the current facing
			switch (getFacing()) {
			case 0:
			case 3:
				j2 -= 10;
				break;

			case 1:
			case 2:
				j2 -= 20;
				break;

			default:
				break;
			}
			spawnEffect(s3, j2, 12, 4);
			break;

		case 14:
			setFrame(4 + getFacing());
			spawnEffect(stats[13], stats[14] - 30, 109, 4);
			break;

		case 15:
			if (target != null)
				faceTarget(target);
			flags &= 0xffffffef;
			Entity effect;
			(effect = GameRenderer.createEntity(0xcc)).posX = posX;
			effect.posY = posY;
			effect.setFrame(0);
			GameRenderer.addEntity(effect);
			setFrame(40 + getFacing());
			break;

		case 16:
			stopMotion();
			Entity effect2;
			(effect2 = GameRenderer.createEntity(0xcc)).posX = posX;
			effect2.posY = posY;
			effect2.setFrame(1);
			GameRenderer.addEntity(effect2);
			flags |= 0x1000;
			flags |= 0x80;
			setFrame(44 + getFacing());
			break;

		default:
			break;
		}
	}

	// Ends any walk in progress: the goal in stats[0]/stats[1] becomes the current position, so
	// stepToward reports arrival.
	private void stopMotion() {
		setPosition((short) posX, (short) posY);
	}

    /**
     * Per-tick update. Nothing runs while flag 64 is set. The order is status timers, the
     * half-rate gate, animation, targeting and timers, then the state machine on state.
     */
    private void updateEntity() {
        if ((this.flags & 64) != 0) {
            return;
        }
        Entity this_e = this;
        // Counts every tick not skipped by flag 64. Its low bit drives the half-rate check below.
        this_e.timer2++;
        if (this_e.stats[12] > 0) {
            this_e.stats[12]--;
            if (this_e.stats[8] != -1) {
                this_e.attachEffect(2);
            }
            if (this_e.stats[12] == 0) {
                this_e.clearEffects();
            }
        }
        // Bit 4 is read before attrs[16] may be wiped below and is put back afterwards, so it
        // survives the reset.
        boolean flag = (this_e.attrs[16] & 4) != 0;
        if (this_e.stats[11] > 0) {
            this_e.stats[11]--;
            if (this_e.stats[7] != -1) {
                this_e.attachEffect(4);
            }
        } else {
            // When stats[11] has run out, every status bit except 2 and 8 is cleared here. Bit 4
            // is restored just after.
            boolean flag2 = (this_e.attrs[16] & 8) != 0;
            boolean flag3 = (this_e.attrs[16] & 2) != 0;
            this_e.attrs[16] = 0;
            if (flag2) {
                this_e.attrs[16] |= 8;
            }
            if (flag3) {
                this_e.attrs[16] |= 2;
            }
        }
        if (flag) {
            this_e.attrs[16] |= 4;
            if (this_e.stats[9] != -1) {
                this_e.attachEffect(1);
            }
        }
        // With bit 4 set, the rest of the update runs on odd ticks only, which halves the entity's
        // rate.
        if ((this.attrs[16] & 4) != 0) {
            if ((this.timer2 & 1 )== 0) {
                return;
            }
        }
        // Animation pauses while stats[12] is positive, except in states 1, 8 and 10.
        if (this.stats[12] <= 0 || this.stats[12] > 0 &&
                (this.state == 1 || this.state == 8 || this.state == 10)) {
            // 更新动画
            this.advanceFrame();
        }
        // States 0 and 3 skip targeting, following and timers and go straight to the switch.
        if (this.state != 0 && this.state != 3) {
            Entity this_e2 = this;
            if (this_e2.isOnScreen()) { // 在屏幕上才更新目标
                Entity cur_target = this_e2.target;
                Entity this_e3 = this_e2;
                // When this entity's relation to player2 is 0 and it holds any target of nonzero
                // type, it switches to player2 and clears both cooldowns.
                if (cur_target != null && cur_target.type != 0 &&
                        this_e3.getRelation(GameRenderer.player2) == 0) {
                    this_e3.target = GameRenderer.player2;
                    this_e3.attrs[18] = 0;
                    this_e3.attrs[20] = 0;
                }
                // A target that is no longer attackable is dropped, and a new one is searched for
                // at once.
                if (this_e2.target == null) {
                } else if (!isAttackable(this_e2.target)) {
                    this_e2.target = null;
                    this_e2.acquireTarget();
                }
            }
            // attrs[2] is a mode with values 0, 1 and 2. attrs[25] is its grace counter, reloaded
            // to 30 whenever a target is held.
            if (GameRenderer.gameState == 3 && this_e2.target == GameRenderer.player2) {
                this_e2.attrs[2] = 0;
                this_e2.attrs[25] = 0;
                this_e2.target = null;
            } else if (this_e2.attrs[2] == 2) {
                if (this_e2.target == null) {
                    if (this_e2.attrs[20] <= 0) {
                        this_e2.attrs[2] = 0;
                        this_e2.attrs[25] = 0;
                        this_e2.target = null;
                    }
                } else {
                    this_e2.attrs[2] = 1;
                    this_e2.attrs[25] = 30;
                }
            } else if (this_e2.attrs[2] == 0) {
                if (this_e2.target != null) {
                    this_e2.attrs[2] = 1;
                    this_e2.attrs[25] = 30;
                }
            } else if (this_e2.attrs[2] == 1 && this_e2.state != 14 && this_e2.state != 13 && this_e2.state != 12) {
                boolean followFailed = true;
                if (this_e2.target != null) {
                    // A target of type 0 is kept as long as this entity is on screen. Off screen
                    // it is dropped once attrs[25] falls below 0, which is 31 ticks after the last
                    // reload.
                    if (this_e2.target.type == 0) {
                        if (!this_e2.isOnScreen()) {
                            if (this_e2.state != 0 && this_e2.state != 3) {
                                this_e2.attrs[25]--;
                                if (this_e2.attrs[25] < 0) {
                                    this_e2.target = null;
                                }
                            }
                        } else {
                            this_e2.attrs[25] = 30;
                        }
                    } else {
                        this_e2.attrs[25] = 30;
                    }
                } else {
                    // Without a target, mode 1 also lasts 31 ticks. It then falls to mode 0 and
                    // tries to resume the follow chain in stats[4].
                    this_e2.attrs[25]--;
                    if (this_e2.attrs[25] < 0) {
                        this_e2.attrs[2] = 0;
                        if (this_e2.stats[4] > 0) {
                            this_e2.updateFollow();
                            Entity this_e4 = this_e2;
                            // The chain check starts from the point in stats[0]/stats[1]. A
                            // blocked line or path from there marks the follow as failed.
                            if (GameRenderer.traceTileLine(this_e2.stats[0], this_e2.stats[1], this_e4.posX, this_e4.posY, 3)) {
                                followFailed = true;
                            } else if (GameRenderer.isPathClear(this_e2.stats[0], this_e2.stats[1], this_e4.posX, this_e4.posY, 6)) {
                                followFailed = true;
                            } else {
                                boolean flag13 = false;
                                Entity node = GameRenderer.findEntityById(this_e4.stats[4]);
                                if (node == null) {
                                } else {
                                    int owner = node.owner;
                                    // Walks the chain by repeated updateFollow while every hop
                                    // keeps a clear line and path. The walk ends as a success at a
                                    // node with stats[2] < 0, at a missing node, or at a node with
                                    // the same owner as the first. A blocked hop makes it fail.
                                    search:
                                    {
                                        do {
                                            if (node.stats[2] < 0) {
                                                break search;
                                            }
                                            this_e4.updateFollow();
                                            node = GameRenderer.findEntityById(this_e4.stats[4]);
                                            if (node == null) {
                                                break search;
                                            }
                                            if (node.owner == owner) {
                                                break search;
                                            }
                                            if (GameRenderer.traceTileLine(this_e2.stats[0], this_e2.stats[1], this_e4.posX, this_e4.posY, 3)) {
                                                flag13 = true;
                                                break search;
                                            }
                                        } while (!GameRenderer.isPathClear(this_e2.stats[0], this_e2.stats[1], this_e4.posX, this_e4.posY, 6));
                                        flag13 = true;
                                    }
                                }
                                followFailed = flag13;
                            }
                            // On failure, stats[4] skips to the next node (follow.stats[2]), which
                            // must resolve because follow2 is used without a check. attrs[20]
                            // takes that node's stats[0], cut to a byte.
                            if (followFailed) {
                                Entity follow = GameRenderer.findEntityById(this_e2.stats[4]);
                                if (follow != null) {
                                    this_e2.stats[4] = follow.stats[2];
                                    Entity follow2 = GameRenderer.findEntityById(this_e2.stats[4]);
                                    this_e2.attrs[20] = (byte) follow2.stats[0];
                                    this_e2.setPosition((short) follow2.posX, (short) follow2.posY);
                                    // Facing is computed after setPosition, from
                                    // stats[0]/stats[1], which is the point stepToward heads for.
                                    this_e2.setFacing(getDirection(this_e2.stats[0] - this_e2.posX, this_e2.stats[1] - this_e2.posY));
                                    this_e2.setState2(2);
                                }
                            }
                        }
                    }
                }
            }
            // attrs[15] always counts down. attrs[18], attrs[20] and attrs[4] count down only in
            // mode 1; in mode 2 only attrs[20] does. Both cases apply only while flag 32 is clear.
            Entity this_e6 = this; // 更新索敌计时器
            if (this_e6.attrs[15] > 0) {
                this_e6.attrs[15]--;
            }
            if ((this_e6.flags & 32) == 0 && this_e6.attrs[2] == 1) {
                if (this_e6.attrs[18] > 0) {
                    this_e6.attrs[18]--;
                }
                if (this_e6.attrs[20] > 0) {
                    this_e6.attrs[20]--;
                }
                if (this_e6.attrs[4] > 0) {
                    this_e6.attrs[4]--;
                }
            } else if ((this_e6.flags & 32) == 0 && this_e6.attrs[2] == 2 && this_e6.attrs[20] > 0) {
                this_e6.attrs[20]--;
            }
            // stats[3] decays by one per tick toward stats[2] and never goes below it.
            if (this_e6.stats[3] > this_e6.stats[2]) {
                this_e6.stats[3]--;
            }
            // stats[13]/stats[14] keep the sprite anchor for the current frame. State 11 spawns
            // its effect 40 units above it.
            Entity this_e7 = this; // 更新偏移量
            int frameIdx = GameRenderer.sprites[this_e7.typeIndex].frameAt(this_e7.mapX, this_e7.mapY);
            int[] offsets = GameRenderer.sprites[this_e7.typeIndex].getPos(frameIdx, this_e7.posX, this_e7.posY);
            this_e7.stats[13] = (short) offsets[0];
            this_e7.stats[14] = (short) offsets[1];
            // While reloading, the entity with id stats[10] is pinned one row below this one (posY
            // + 1). Otherwise the link is cleared to -1.
            if (this_e7.isReloading()) {
                Entity e10 = GameRenderer.findEntityById(this_e7.stats[10]);
                if (e10 == null) {
                } else {
                    e10.posX = this_e7.posX;
                    e10.posY = this_e7.posY + 1;
                }
            } else {
                this_e7.stats[10] = -1;
            }
        }
        switch (this.state) {
            case 0:
                return;

            case 1:
                Entity this_e14 = this; // 待机：检测周围单位
                if (this_e14.target == null && this_e14.isOnScreen()) {
                    this_e14.acquireTarget();
                }
                // With no usable target, an entity in mode 0 with a follow chain walks the chain.
                // Any other entity just waits.
                if (this_e14.target == null || !this_e14.isPathClear(this_e14.target, this_e14.posX, this_e14.posY)) {
                    this_e14.target = null;
                    if (this_e14.stats[4] <= 0 || this_e14.attrs[2] != 0) {
                        return;
                    }
                    if (this_e14.attrs[20] > 0) {
                        if (this_e14.attrs[20] > 0) {
                            this_e14.attrs[20]--;
                        }
                    } else {
                        Entity this_e16 = this_e14;
                        Entity entities = GameRenderer.findEntityById(this_e16.stats[4]);
                        if (entities == null) {
                            return;
                        }
                        // When standing on the waypoint, stats[4] advances to the next node, which
                        // must resolve, and that node's stats[0] becomes the wait in attrs[20].
                        if (this_e16.stats[0] == this_e16.posX &&
                                this_e16.stats[1] == this_e16.posY) {
                            this_e16.stats[4] = entities.stats[2];
                            entities = GameRenderer.findEntityById(this_e16.stats[4]);
                            this_e16.attrs[20] = (byte) entities.stats[0];
                        }
                        if (!this_e16.isPathClear2(entities, this_e16.posX, this_e16.posY)) {
                            return;
                        }
                        this_e16.setPosition((short) entities.posX, (short) entities.posY);
                        this_e16.setFacing(getDirection(this_e16.stats[0] - this_e16.posX, this_e16.stats[1] - this_e16.posY));
                        this_e16.setState2(2);
                        return;
                    }
                } else if (this_e14.isReloading() || (this_e14.flags & 32) != 0 ||
                        this_e14.attrs[2] == 2) {
                } else {
                    // bIsHostile holds the result of isAlly, not isHostileTo.
                    boolean bIsHostile = this_e14.isAlly(this_e14.target);
                    if (this_e14.attrs[2] == 1 && this_e14.attrs[18] <= 0 &&
                            this_e14.isHostileTo(this_e14.target) && bIsHostile) {
                        this_e14.updateState2();
                    } else if (!bIsHostile) {
                        if (this_e14.attrs[2] == 1) {
                            // findPositionAround tries these in turn, from +60 down to -60 in
                            // steps of 15.
                            int[] offsets = {60, 45, 30, 15, 0, -15, -30, -45, -60};
                            short[] tgt;
                            // Column 0 of the angleTable row is used at relation 0 and column 2
                            // otherwise. attrs[13] records which one; state 2 adds 3 to the speed
                            // when it is 1.
                            if (this_e14.getRelation(this_e14.target) == 0) {
                                tgt = this_e14.findPositionAround(collisionBoxData[this_e14.attrs[8]][0], this_e14.target, offsets, true);
                            } else {
                                tgt = this_e14.findPositionAround(collisionBoxData[this_e14.attrs[8]][2], this_e14.target, offsets, true);
                            }
                            if (tgt != null) {
                                this_e14.setPosition(tgt[0], tgt[1]);
                                if (this_e14.getRelation(this_e14.target) == 0) {
                                    this_e14.attrs[13] = 1;
                                } else {
                                    this_e14.attrs[13] = 0;
                                }
                                this_e14.setState2(2);
                            } else {
                                this_e14.updateState2();
                            }
                        }
                    } else if (this_e14.attrs[2] != 1 || this_e14.attrs[18] > 0) {
                        // Only entities with attrs[24] bit 8 reposition while not ready, and only
                        // once attrs[20] has run out.
                        if ((this_e14.attrs[24] & 8) == 0) {
                        } else if (this_e14.attrs[20] > 0) {
                        } else {
                            int[] offsets = {60, 45, 30, 15, 0, -15, -30, -45, -60};
                            short[] tgt = this_e14.findPositionAround(collisionBoxData[this_e14.attrs[8]][1], this_e14.target, offsets, true);
                            if (tgt == null) {
                            } else {
                                this_e14.setPosition(tgt[0], tgt[1]);
                                if (this_e14.getRelation(this_e14.target) == 0) {
                                    this_e14.attrs[13] = 1;
                                } else {
                                    this_e14.attrs[13] = 0;
                                }
                                this_e14.setState2(2);
                                // The wait after repositioning is the full attrs[11] when attrs[8]
                                // is 3, otherwise a quarter of it; for example, 40 gives 10.
                                if (this_e14.attrs[8] == 3) {
                                    this_e14.attrs[20] = this_e14.attrs[11];
                                } else {
                                    this_e14.attrs[20] = (byte) (this_e14.attrs[11] >> 2);
                                }
                            }
                        }
                    } else {
                        this_e14.updateState2();
                    }
                }
                return;
            case 2:
                Entity this_e17 = this; // 移动到目标位置
                if (this_e17.target == null ||
                        !this_e17.isPathClear(this_e17.target, this_e17.posX, this_e17.posY)) {
                    this_e17.target = null;
                    if (this_e17.stats[4] <= 0 || this_e17.attrs[2] != 0) {
                        this_e17.setState2(1);
                        // setPosition on the current spot is what stops the entity.
                        this_e17.setPosition((short) this_e17.posX, (short) this_e17.posY);
                    } else if (!this_e17.acquireTarget()) {
                        // Walking the chain uses three quarters of the animTable speed, rounded
                        // down: 8 gives 6 and 5 gives 3.
                        if (!this_e17.stepToward(drawParams[this_e17.attrs[8]][0] * 3 / 4, false)) {
                            this_e17.setState2(1);
                        }
                        return;
                    } else {
                        this_e17.setState2(1);
                        this_e17.setPosition((short) this_e17.posX, (short) this_e17.posY);
                    }
                    return;
                } else if (this_e17.getRelation(this_e17.target) == 0) {
                    this_e17.attrs[20] = 0;
                    this_e17.attrs[18] = 0;
                }
                // The entity keeps closing in while attrs[20] runs, or while the target is neither
                // an ally nor at relation 0.
                if (this_e17.attrs[20] > 0 || !this_e17.isAlly(this_e17.target) && this_e17.getRelation(this_e17.target) != 0) {
                    int baseFrame = drawParams[this_e17.attrs[8]][0];
                    if (this_e17.attrs[13] == 1) {
                        baseFrame += 3;
                    }
                    if (this_e17.stepToward(baseFrame, true)) {
                        if (this_e17.attrs[13] == 1) {
                            // The frame is reset only when mapX differs, so the walk cycle doesn't
                            // restart every tick.
                            if (this_e17.mapX != 48 + this_e17.getFacing()) {
                                this_e17.setFrame(48 + this_e17.getFacing());
                            }
                        } else if (this_e17.mapX != 0 + this_e17.getFacing()) {
                            this_e17.setFrame(0 + this_e17.getFacing());
                        }
                    } else if (this_e17.attrs[18] > 0 || this_e17.attrs[2] != 1) {
                        this_e17.faceTarget(this_e17.target);
                        // The wait is three quarters of attrs[11]: for 40, that is 40 - 10 = 30.
                        this_e17.attrs[20] = (byte) (this_e17.attrs[11] - (this_e17.attrs[11] >> 2));
                        this_e17.setState2(1);
                        return;
                    } else {
                        this_e17.setPosition((short) this_e17.posX, (short) this_e17.posY);
                        this_e17.updateState2();
                    }
                } else if (this_e17.attrs[18] <= 0 && this_e17.attrs[2] == 1) {
                    this_e17.updateState2();
                } else {
                    this_e17.faceTarget(this_e17.target);
                    this_e17.attrs[20] = (byte) (this_e17.attrs[11] - (this_e17.attrs[11] >> 2));
                    this_e17.setState2(1);
                }
                return;
            case 3:
                Entity this_e15 = this;
                if (this_e15.target == null || !this_e15.isHostileTo(this_e15.target) ||
                        !this_e15.isPathClear(this_e15.target, this_e15.posX, this_e15.posY)) {
                } else {
                    this_e15.setState2(15);
                }
                return;
            case 4:
                Entity this_e18 = this;
                if (this_e18.target == null) {
                    this_e18.setState2(1);
                    this_e18.attrs[2] = 0;
                    this_e18.attrs[25] = 0;
                } else if (this_e18.stats[12] > 0) {
                } else {
                    boolean isSniper = false;
                    // The jump needs any of the 0x30000 bits on the target, attrs[24] bit 4 and
                    // relation 0. It picks a random distance between columns 1 and 0, then a spot
                    // around the target.
                    if ((this_e18.target.flags & 0x30000) == 0) {
                    } else if ((this_e18.attrs[24] & 4) == 0) {
                    } else if (this_e18.getRelation(this_e18.target) != 0) {
                    } else {
                        int[] offsets = {60, 45, 30, 15, 0, -15, -30, -45, -60};
                        int rand = GameRenderer.randomRange(collisionBoxData[this_e18.attrs[8]][1], collisionBoxData[this_e18.attrs[8]][0]);
                        short[] tgt = this_e18.findPositionAround(rand, this_e18.target, offsets, true);
                        if (tgt == null) {
                        } else {
                            this_e18.setPosition(tgt[0], tgt[1]);
                            // The type 204 entity is placed before posX/posY change, so it appears
                            // at the spot being left.
                            Entity e23 = GameRenderer.createEntity(204);
                            e23.posX = this_e18.posX;
                            e23.posY = this_e18.posY;
                            e23.setFrame(7);
                            GameRenderer.addEntity(e23);
                            this_e18.posX = tgt[0];
                            this_e18.posY = tgt[1];
                            this_e18.setState2(15);
                            this_e18.attrs[18] = 0;
                            this_e18.attrs[20] = 0;
                            isSniper = true;
                        }
                    }
                    if (!isSniper) {
                        int preFacing = this_e18.getFacing();
                        this_e18.faceTarget(this_e18.target);
                        if (preFacing != this_e18.getFacing()) {
                            // mapY is saved and restored around setFrame, so turning doesn't
                            // change it.
                            int y = this_e18.mapY;
                            this_e18.setFrame(8 + this_e18.getFacing());
                            this_e18.mapY = y;
                        }
                        int frame = this_e18.getAnimFrame();
                        // Frames 0 and 1 wait for the animation to end. Any other frame counts
                        // attrs[14] down instead.
                        if (frame != 0 && frame != 1) {
                            this_e18.attrs[14]--;
                            if (this_e18.attrs[14] <= 0) {
                                this_e18.setState2(5);
                            }
                        } else if (this_e18.isFrameDone()) {
                            this_e18.setState2(5);
                        }
                    }
                }
                return;
            case 5:
                Entity this_e21 = this;
                if (stats[12] <= 0) {
                    if (this_e21.target != null) {
                        int preFacing = this_e21.getFacing();
                        this_e21.faceTarget(this_e21.target);
                        if (preFacing != this_e21.getFacing()) {
                            int y = this_e21.mapY;
                            this_e21.setFrame(12 + this_e21.getFacing());
                            this_e21.mapY = y;
                        }
                    }
                    if (this_e21.isFrameDone()) {
                        int frame = this_e21.getAnimFrame();
                        if (this_e21.attackTarget(this_e21.target, frame)) {
                            // frame is read again after attackTarget and chooses state 6 for
                            // frames 0 and 1, otherwise state 7.
                            frame = this_e21.getAnimFrame();
                            if (frame == 0 || frame == 1) {
                                this_e21.setState2(6);
                            } else {
                                this_e21.setState2(7);
                            }
                        } else {
                            this_e21.setState2(1);
                        }
                    }
                }
                return;
            case 6:
                Entity this_e25 = this;
                if (this_e25.target == null) {
                    this_e25.setState2(1);
                    this_e25.attrs[2] = 0;
                    this_e25.attrs[25] = 0;
                } else if (this_e25.stats[12] > 0) {
                } else {
                    boolean isSniper = false;
                    if ((this_e25.target.flags & 0x30000) == 0) {
                    } else if ((this_e25.attrs[24] & 4) == 0) {
                    } else if (this_e25.getRelation(this_e25.target) != 0) {
                    } else {
                        int[] offsets = {60, 45, 30, 15, 0, -15, -30, -45, -60};
                        int rand = GameRenderer.randomRange(collisionBoxData[this_e25.attrs[8]][1], collisionBoxData[this_e25.attrs[8]][0]);
                        short[] tgt = this_e25.findPositionAround(rand, this_e25.target, offsets, true);
                        if (tgt == null) {
                        } else {
                            this_e25.setPosition(tgt[0], tgt[1]);
                            Entity e28 = GameRenderer.createEntity(204);
                            e28.posX = this_e25.posX;
                            e28.posY = this_e25.posY;
                            e28.setFrame(7);
                            GameRenderer.addEntity(e28);
                            this_e25.posX = tgt[0];
                            this_e25.posY = tgt[1];
                            this_e25.setState2(15);
                            this_e25.attrs[18] = 0;
                            this_e25.attrs[20] = 0;
                            isSniper = true;
                        }
                    }
                    if (isSniper) {
                    } else {
                        if (this_e25.target != null) {
                            int preFacing = this_e25.getFacing();
                            this_e25.faceTarget(this_e25.target);
                            if (preFacing != this_e25.getFacing()) {
                                int y = this_e25.mapY;
                                this_e25.setFrame(36 + this_e25.getFacing());
                                this_e25.mapY = y;
                            }
                        }
                        this_e25.attrs[14]--;
                        if (this_e25.attrs[14] <= 0) {
                            int frame = this_e25.getAnimFrame();
                            Entity e29 = this_e25;
                            // Peeks at the entry after index attrs[1] in sequence attrs[0] of
                            // spriteData row attrs[8]. The result is -1 when that sequence is over
                            // or none is set.
                            byte nf = 0;
                            if (e29.attrs[0] != -1 && e29.attrs[1] != -1) {
                                short nf2 = (short) ((short) e29.attrs[1] + 1);
                                if (nf2 >= collisionBoxDataB[e29.attrs[8]][e29.attrs[0]].length) {
                                    nf = -1;
                                } else {
                                    nf = collisionBoxDataB[e29.attrs[8]][e29.attrs[0]][nf2];
                                }
                            } else {
                                nf = -1;
                            }
                            // A next entry of 0 or 1 means another attack; anything else ends with
                            // computeBonus.
                            if (nf == 0 || nf == 1) {
                                if (this_e25.attackTarget(this_e25.target, frame)) {
                                    if (this_e25.attrs[8] == 3) {
                                        this_e25.pickTarget();
                                    } else {
                                        this_e25.updateAnimation();
                                    }
                                } else {
                                    this_e25.setState2(1);
                                }
                            } else {
                                this_e25.computeBonus();
                            }
                        }
                    }
                }
                return;
            case 7:
                Entity this_e31 = this;
                if (this_e31.isFrameDone()) {
                    this_e31.computeBonus();
                }
                return;
            case 8:
                Entity this_e32 = this;
                if (!this_e32.isFrameDone()) {
                } else if (this_e32.checkDeath()) {
                } else {
                    this_e32.attrs[18] = 0;
                    if (this_e32.stats[12] > 0) {
                        // stats[12] is cut to a byte here, so values above 127 wrap; for example,
                        // 130 becomes -126.
                        this_e32.attrs[20] = (byte) this_e32.stats[12];
                        this_e32.setState2(1);
                    } else if (this_e32.attrs[17] > 2 && this_e32.fireProjectile() &&
                            this_e32.target != null && (this_e32.target.flags & 0x4000) == 0) {
                        this_e32.attrs[17] = 0;
                        Entity e35 = this_e32;
                        // Starts sequence 8 at its first entry and loads attrs[14] from animTable
                        // before entering state 4.
                        e35.attrs[0] = 8;
                        e35.attrs[1] = 0;
                        int frame = e35.getAnimFrame();
                        e35.attrs[14] = (byte) drawParams[e35.attrs[8]][e35.frameIndex(frame)];
                        e35.setState2(4);
                    } else if (this_e32.attrs[2] == 1 && this_e32.target == GameRenderer.player2 ||
                            this_e32.target != null && this_e32.target != GameRenderer.player2) {
                        this_e32.updateState2();
                    } else {
                        this_e32.setState2(1);
                    }
                }
                return;
            case 9:
                Entity this_e36 = this;
                // State 9 lasts while stats[11] runs or attrs[16] bit 2 is set. Leaving it sets 20
                // ticks on both attrs[20] and attrs[18].
                if (stats[11] > 0 || (this_e36.attrs[16] & 2) != 0) {
                } else {
                    this_e36.clearEffects();
                    this_e36.attrs[20] = 20;
                    this_e36.attrs[18] = 20;
                    this_e36.setState2(1);
                    return;
                }
                // Effect 4 is attached again on every tick of this state.
                this_e36.attachEffect(4);
                if (this_e36.stepToward(3, false)) {
                } else if (this_e36.attrs[20] <= 0) {
                    this_e36.computeStep(this_e36.target, 25, 2);
                    this_e36.setFrame(0 + this_e36.getFacing());
                    this_e36.attrs[20] = 10;
                } else {
                    this_e36.setFrame(4 + this_e36.getFacing());
                }
                return;
            case 10:
                Entity this_e37 = this;
                if (stats[11] <= 0 ||
                        (this_e37.attrs[16] & 2) != 0 && this_e37.isFrameDone()) {
                    if (this_e37.checkDeath()) {
                        return;
                    }
                    this_e37.setState2(11);
                } else if (this_e37.stepToward(this_e37.attrs[3], false)) {
                    // Each successful step halves the speed: 16, 8, 4, 2, 1, 0. At 0 the step is
                    // zero, so the entity no longer moves until stats[11] ends.
                    this_e37.attrs[3] >>= 1;
                }
                return;
            case 11:
                Entity this_e39 = this;
                if (this_e39.isFrameDone()) {
                    if (this_e39.target != null) {
                        this_e39.faceTarget(this_e39.target);
                    }
                    if (this_e39.stats[12] > 0) {
                    } else if ((this_e39.attrs[16] & 2) != 0) {
                        this_e39.setState2(9);
                        return;
                    } else if ((this_e39.attrs[16] & 8) != 0) {
                        this_e39.stats[11] = 15;
                        this_e39.setState2(9);
                        // Bit 8 is cleared so this extra round happens only once.
                        this_e39.attrs[16] = (byte) (this_e39.attrs[16] & ~8);
                        this_e39.spawnEffect(this_e39.stats[13], this_e39.stats[14] - 40, 15, 4);
                        return;
                    }
                    this_e39.setState2(1);
                }
                return;
            case 12:
                Entity this_e40 = this;
                // The attached entity is removed on every tick of state 12, not just the first.
                Entity followEntity = GameRenderer.findEntityById(stats[10]);
                if (followEntity == null) {
                } else {
                    GameRenderer.removeEntity(followEntity);
                }
                if (this_e40.isFrameDone()) {
                    this_e40.clearEffects();
                    if (this_e40.attrs[26] == 1) {
                        // State 13 waits for stats[11], which counts down at the top of
                        // updateEntity; here it is set to 75 ticks.
                        this_e40.stats[11] = 75;
                        this_e40.setState2(13);
                    } else if (this_e40.attrs[8] == 3) {
                        return;
                    } else {
                        this_e40.setState2(16);
                    }
                }
                return;
            case 13:
                Entity this_e43 = this;
                if (stats[11] > 0) {
                } else {
                    this_e43.clearEffects();
                    if (this_e43 == GameRenderer.target) {
                        GameRenderer.target = null;
                        GameRenderer.queueCommand(-1, 0);
                    }
                    // stats[6] is set to -1 after sending so that state 16 doesn't send it again.
                    if (this_e43.stats[6] != -1) {
                        GameRenderer.sendValue(this_e43.stats[6], 0);
                        this_e43.stats[6] = -1;
                    }
                    this_e43.setState2(16);
                }
                return;
            case 14:
                Entity this_e46 = this;
                if (this_e46.target == null) {
                } else {
                    int preFacing = this_e46.getFacing();
                    this_e46.faceTarget(this_e46.target);
                    if (preFacing != this_e46.getFacing()) {
                        int y = this_e46.mapY;
                        this_e46.setFrame(4 + this_e46.getFacing());
                        this_e46.mapY = y;
                    }
                }
                return;
            case 15:
                Entity this_e47 = this;
                if (!this_e47.isFrameDone()) {
                } else {
                    this_e47.setState2(1);
                }
                return;
            case 16:
                Entity this_e48 = this; // 死亡状态
                if (!this_e48.isFrameDone()) {
                    break;
                }
                if (this_e48.stats[6] != -1) {
                    GameRenderer.sendValue(this_e48.stats[6], 0);
                }
                // params[0] is a bit mask over indexes 0 to 21, and only the lowest set bit is
                // used; for example, 0b1010 spawns index 1 only. A negative mask spawns nothing.
                int flying = this_e48.params[0];
                if (flying > 0) {
                    for (int i = 0; i < 22; i++) {
                        if ((flying & (1 << i)) == 0) {
                            continue;
                        }
                        boolean success = true;
                        // If the spot is occupied, this entity first moves up to 30 away. If no
                        // free spot is found, nothing spawns.
                        if (GameRenderer.hitTestAny(this_e48.posX, this_e48.posY)) {
                            short[] offset = this_e48.findNearbyPosition(30, this_e48, 0);
                            if (offset != null) {
                                this_e48.posX = offset[0];
                                this_e48.posY = offset[1];
                            } else {
                                success = false;
                            }
                        }
                        if (success) {
                            Entity e51 = new Entity(19);
                            e51.setType((short) i, this_e48.posX, this_e48.posY,
                                    this_e48.posX, this_e48.posY, -1);
                            e51.update4();
                            GameRenderer.addEntity(e51);
                        }
                        break;
                    }
                }
                // The entity is removed whether or not anything spawned.
                GameRenderer.removeEntity(this_e48);
                break;
            default:
                break;
        }
    }


    /**
     * Moves one step toward (stats[0], stats[1]). Returns true only when the entity actually moved
     * in this call.
     */
    private boolean stepToward(int speed, boolean faceDir) {
        int dx, dy;
        dx = stats[0] - posX;
        dy = stats[1] - posY;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        int manhattan = absDx + absDy;

        // Within 8 units (Manhattan) the move ends without a path check. The entity snaps onto the
        // point except in state 10, which stops where it is. It returns false, so callers treat
        // this as arrival.
        if (manhattan <= 8) {
            if (state != 10) {
                posX = stats[0];
                posY = stats[1];
            }
            return false;
        }

        // Facing turns only after the 8-unit check, so a tiny leftover distance never spins the
        // sprite.
        if (faceDir) {
            setFacing(getDirection(dx, dy));
        }
        // When the point is closer than one step, the entity lands on it instead of overshooting.
        if (manhattan <= speed) {
            if (state != 10) {
                posX = stats[0];
                posY = stats[1];
            }
            return false;
        }

        int maxComponent = absDx > absDy ? absDx : absDy;
        // Both steps are scaled so that the longer axis moves exactly speed units, kept in 1/64
        // units. Example: dx=30, dy=10 and speed 12 give 768 and 256, which is 12 and 4 whole
        // units.
        int fracStepX = (dx * speed << 6) / maxComponent;
        int fracStepY = (dy * speed << 6) / maxComponent;
        // The fraction is dropped because positions are whole ints, and nothing carries it into
        // the next call. Example: dy=7, dx=30 and speed 12 give 179/64, so y moves 2, not 2.8. The
        // arithmetic shift floors negative steps toward minus infinity.
        int newX = ((posX << 6) + fracStepX) >> 6;
        int newY = ((posY << 6) + fracStepY) >> 6;

        // A blocked step also returns false, so callers can't tell it apart from arrival.
        if (isPathClear2(this, newX, newY)) {
            posX = newX;
            posY = newY;
            return true;
        }
        return false;
    }

    public final void drawBars(Painter painter) {
        if ((this.state == 0) || (this.state == 3) || (this.state == 15) || (this.state == 16) || (this.state == 13))
            return;
        // Subtracting 14 (half of 28) centres the bar on stats[13]. It sits 30 px above stats[14].
        int barX = this.stats[13] - 14 - GameRenderer.cameraX;
        int barY = this.stats[14] - 30 - GameRenderer.cameraY;
        // Bar is 28 px wide. Example: stats[2]=30 of stats[5]=120 gives 7 px. stats[5] must be
        // non-zero.
        int fullWidth = this.stats[2] * 28 / this.stats[5];
        // Keeps at least 1 px while any value remains, e.g. 3*28/120 = 0 becomes 1.
        if ((this.stats[2] > 0) && (fullWidth == 0))
            fullWidth = 1;
        int emptyWidth = this.stats[3] * 28 / this.stats[5];
        Sprite barSprite = GameRenderer.sprites[7];
        Sprite.setCanvas(painter);
        barSprite.drawFrame(0, barX, barY, 0);
        painter.setColor(16754688);
        // The stats[3] bar is drawn first so the stats[2] bar overlays it.
        painter.fillRect(barX, barY + 1, emptyWidth, 3);
        painter.setColor(16720418);
        painter.fillRect(barX, barY + 1, fullWidth, 3);
    }

    private void computeBonus() {
        this.attrs[18] = this.attrs[11];
        if (this != GameRenderer.target)
            this.attrs[18] = ((byte) (this.attrs[18] << 1));
        setState2(1);
    }

    private boolean isOnScreen2() {
        if ((this.flags & 0x400) != 0)
            return false;
        switch (this.state) {
            case 0:
                return false;
            case 3:
                return false;
            case 12:
                return false;
            case 16:
                return false;
        }
        if (this.posX < GameRenderer.cameraX)
            return false;
        if (this.posY < GameRenderer.cameraY)
            return false;
        // Edges are inclusive: posX equal to cameraX + VIEW_WIDTH still counts as visible.
        if (this.posX > GameRenderer.cameraX + Constants.WIDTH)
            return false;
        if (this.posY > GameRenderer.cameraY + Constants.HEIGHT)
            return false;
        return true;
    }

    private void updateAnimation() {
        byte dirA = this.attrs[1];
        byte dirB = this.attrs[0];
        byte frame;
        if ((this.target.flags & 0x4000) != 0) {
            dirB = 9;
            frame = 0;
        } else if ((dirB == -1) || (dirA == -1) || ((frame = (byte) (dirA + 1)) >= collisionBoxDataB[this.attrs[8]][dirB].length)) {
            // Sequence row = attrs[9]*4, plus 2 when this is not game.target, plus 1 when the
            // relation is not 1. For example, attrs[9]=1, not the target, relation 1 gives row 6.
            dirB = (byte) ((this.attrs[9] << 2) + (this == GameRenderer.target ? 0 : 2) + (getRelation(this.target) == 1 ? 0 : 1));
            frame = 0;
        }
        // Both indices must be written before getAnimFrame, which reads them back from attrs.
        this.attrs[0] = dirB;
        this.attrs[1] = frame;
        int animFrame = getAnimFrame();
        this.attrs[14] = (byte) drawParams[this.attrs[8]][frameIndex(animFrame)];
    }

    private void pickTarget() {
        byte dirA = this.attrs[1];
        byte dirB = this.attrs[0];
        // Retargeting is only considered at frame 0, while on screen, on a 40-in-100 roll.
        if ((dirA == 0) && (isOnScreen()) && ((this.target.flags & 0x4000) == 0) && (GameRenderer.randomBelow(100) < 40)) {
            Entity player = GameRenderer.player2;
            Entity first = GameRenderer.findEntityById(this.attrs[5]);
            Entity secondary = GameRenderer.findEntityById(this.attrs[6]);
            // Players report health in attrs[2] and others in stats[6], matching isAttackable.
            int firstOk = (isInBounds(first.posX, first.posY)) && (first.stats[6] > 0) ? 1 : 0;
            int player2Ok = (isInBounds(secondary.posX, secondary.posY)) && (secondary.stats[6] > 0) ? 1 : 0;
            int playerOk = (isInBounds(player.posX, player.posY)) && (player.attrs[2] > 0) ? 1 : 0;
            // Rotation: player -> first (else secondary), first -> secondary (else player),
            // otherwise -> player (else first).
            if (this.target == player) {
                if (firstOk != 0)
                    this.target = first;
                else if (player2Ok != 0)
                    this.target = secondary;
            } else if (this.target == first) {
                if (player2Ok != 0)
                    this.target = secondary;
                else if (playerOk != 0)
                    this.target = player;
            } else if (playerOk != 0)
                this.target = player;
            else if (firstOk != 0)
                this.target = first;
        }
        if (dirA != -1)
            dirA = (byte) (dirA + 1);
        if ((this.target.flags & 0x4000) != 0) {
            dirB = 9;
            dirA = 0;
        } else if (this.attrs[4] <= 0) {
            dirB = 8;
            dirA = 0;
            this.attrs[4] = 30;
        } else if ((dirB == -1) || (dirA == -1) || (dirA >= collisionBoxDataB[this.attrs[8]][dirB].length)) {
            // Latches attrs[9] to 1 once health drops below half, e.g. 49 of 100. Nothing here
            // resets it.
            if ((this.attrs[9] == 0) && (this.stats[2] < this.stats[5] / 2))
                this.attrs[9] = 1;
            int facing = getRelation(this.target) == 1 ? 0 : 1;
            // Unlike updateAnimation, the +2 depends on game.player2 rather than game.target.
            dirB = (byte) ((this.attrs[9] << 2) + (this.target == GameRenderer.player2 ? 0 : 2) + facing);
            dirA = 0;
        }
        this.attrs[0] = dirB;
        this.attrs[1] = dirA;
        int animFrame = getAnimFrame();
        this.attrs[14] = (byte) drawParams[this.attrs[8]][frameIndex(animFrame)];
    }

    private int getAnimFrame() {
        // Flag 0x20 overrides the sequence. It clears both indices, so the next update restarts at
        // frame 0.
        if ((this.flags & 0x20) != 0) {
            this.attrs[0] = -1;
            this.attrs[1] = -1;
            return this.attrs[22];
        }
        if ((this.target != null) && (this.attrs[0] != -1) && (this.attrs[1] != -1))
            return collisionBoxDataB[this.attrs[8]][this.attrs[0]][this.attrs[1]];
        return -1;
    }

    /**
     * 0, 1 and 2 map to columns 3..5. Anything else, including -1 from getAnimFrame, maps to 6.
     */
    private static int frameIndex(int i) {
        if (i == 0)
            return 3;
        if (i == 1)
            return 4;
        if (i == 2)
            return 5;
        return 6;
    }

    private void spawnEffect(int x, int y, int frame, int mask) {
        clearEffects();
        int newId;
        Entity effect;
        if ((effect = GameRenderer.findEntityById(newId = GameRenderer.newEntityId(5))) != null) {
            effect.posX = x;
            effect.posY = y;
            effect.typeIndex = 0;
            effect.timer = 2;
            effect.setFrame(frame);
            // Mask bit 1 stores the id in stats[9], bit 2 in stats[8] and bit 4 in stats[7]. If
            // the id resolves to nothing, no slot is written.
            if ((mask & 0x1) != 0)
                this.stats[9] = (short) newId;
            if ((mask & 0x2) != 0)
                this.stats[8] = (short) newId;
            if ((mask & 0x4) != 0)
                this.stats[7] = (short) newId;
        }
    }

    private void attachEffect(int mask) {
        if (this.state == 13)
            return;
        Entity effect = null;
        // With several mask bits set, the last match wins: stats[7] over stats[8] over stats[9].
        if (((mask & 0x1) != 0) && (this.stats[9] != -1))
            effect = GameRenderer.findEntityById(this.stats[9]);
        if (((mask & 0x2) != 0) && (this.stats[8] != -1))
            effect = GameRenderer.findEntityById(this.stats[8]);
        if (((mask & 0x4) != 0) && (this.stats[7] != -1))
            effect = GameRenderer.findEntityById(this.stats[7]);
        if (effect != null) {
            effect.posX = this.stats[13];
            effect.posY = (this.stats[14] - 40);
        }
    }

    private void clearEffects() {
        // Each slot is reset to -1 even when its entity no longer exists.
        if (this.stats[9] != -1) {
            Entity effect;
            if ((effect = GameRenderer.findEntityById(this.stats[9])) != null)
                GameRenderer.removeEntity(effect);
            this.stats[9] = -1;
        }
        if (this.stats[8] != -1) {
            Entity effect;
            if ((effect = GameRenderer.findEntityById(this.stats[8])) != null)
                GameRenderer.removeEntity(effect);
            this.stats[8] = -1;
        }
        if (this.stats[7] != -1) {
            Entity effect;
            if ((effect = GameRenderer.findEntityById(this.stats[7])) != null)
                GameRenderer.removeEntity(effect);
            this.stats[7] = -1;
        }
        if (this.stats[8] != -1) {
            spawnEffect(this.stats[13], this.stats[14] - 40, 14, 2);
            return;
        }
        if (this.stats[7] != -1) {
            spawnEffect(this.stats[13], this.stats[14] - 40, 15, 4);
            return;
        }
        if (this.stats[9] != -1)
            spawnEffect(this.stats[13], this.stats[14] - 40, 110, 1);
    }

    private void updateState2() {
        if (this.target == null) {
            setState2(1);
            return;
        }
        if (this.attrs[8] == 3)
            pickTarget();
        else
            updateAnimation();
        setState2(4);
    }

    private boolean attackTarget(Entity other, int frame) {
        if ((frame == -1) || (other == null) || (!isAttackable(other)))
            return false;
        if (this.stats[12] > 0)
            return false;
        this.attrs[14] = (byte) drawParams[this.attrs[8]][frameIndex(frame)];
        faceTarget(other);
        Entity projectile = GameRenderer.createEntity(11);
        int bandIndex = getFacing();
        int projX = this.posX + collisionBoxDataC[bandIndex];
        int projY = this.posY + collisionBoxDataD[bandIndex] + 40;
        int targetX = other.posX;
        int targetY = other.posY;
        int kind;
        switch (frame) {
            case 1:
                kind = 13;
                break;
            case 2:
                kind = 18;
                break;
            case 3:
                // Frame 3 chooses by this.target's type, not by other's.
                kind = this.target.type == 0 ? 18 : 1;
                break;
            default:
                kind = 12;
        }
        if ((this.attrs[19] > 0) && ((kind == 12) || (kind == 13))) {
            int otherX = other.posX;
            int otherY = other.posY;
            int dxs = this.posX - otherX, dys = this.posY - otherY;
            // Scatter shots only beyond 100 px
            if (dxs * dxs + dys * dys > 10000) {
                this.attrs[21]++;
                if (this.attrs[21] >= 10)
                    this.attrs[21] = 0;
                // attrs[19] sets how many of every 10 shots scatter: the counter cycles 0..9 and a
                // shot scatters when counter*10 % (100/attrs[19]) < 10. With attrs[19]=2 the
                // period is 50, so counter values 0 and 5 scatter (2 of 10). attrs[19] must stay
                // in 1..100, or the divisor becomes zero.
                if (this.attrs[21] * 10 % (100 / this.attrs[19]) < 10) {
                    int jitter;
                    if ((jitter = 30 * GameRenderer.randomBit()) == 0)
                        jitter = -30;
                    // Adding 360 keeps the sum non-negative before the modulo for the ±30 degree
                    // jitter.
                    int angle = (GameRenderer.atan2Deg(dys, dxs) + jitter + 360) % 360;
                    // cosDeg/sinDeg are scaled by 65536, so this aims 20 px off the real target.
                    targetX = otherX + 20 * GameRenderer.cosDeg(angle) / 65536;
                    targetY = otherY + 20 * GameRenderer.sinDeg(angle) / 65536;
                }
            }
        }
        projectile.setTrajectory(kind, projX, projY, 40, targetX, targetY, 40, this.owner);
        GameRenderer.addEntity(projectile);
        if (other.type == 9) {
            if ((projectile != null) && (other.attrs[9] <= 20) && (other.state != 9) && (other.state != 11) && (other.state != 10)
                    && (other.state != 4) && (other.state != 5) && (other.state != 6) && (other.state != 7)) {
                // stats[19] is a 10-step bit pattern and stats[20] walks it cyclically (0..9).
                // Only steps whose bit is set make this entity react to the shot.
                boolean hit = (other.stats[19] & 1 << other.stats[20]) != 0;
                other.stats[20]++;
                other.stats[20] = (short) (other.stats[20] % 10);
                if (hit) {
                    if ((other.attrs[9] <= 0) && ((other.stats[5] & 0x100) == 0)) {
                        other.setOrder(1);
                        if (other.attrs[9] <= 0) {
                            other.attrs[9] = 50;
                            int newId;
                            GameRenderer.findEntityById(newId = GameRenderer.newEntityId(200)).initProjectile(2, other.posX, other.posY, 30);
                            other.stats[17] = (short) newId;
                        }
                    } else if ((other.stats[5] & 0x80) == 0) {
                        Entity rival = projectile;
                        Entity selected = other;
                        int[] offsets = {60, 240, 75, 255, 90, 270, 105, 285, 120, 300};
                        Entity target = GameRenderer.findEntityById(rival.params[1]);
                        int baseAngle = GameRenderer.atan2Deg(rival.posY - selected.posY, rival.posX - selected.posX);
                        boolean found = false;
                        int cx = 0, cy = 0;
                        for (int k = 0; (k < offsets.length) && (!found); k++) {
                            int angle = (baseAngle + offsets[k]) % 360;
                            cx = selected.stats[10] + 80 * GameRenderer.cosDeg(angle) / 65536;
                            cy = selected.stats[11] + 80 * GameRenderer.sinDeg(angle) / 65536;
                            found = (selected.isPathClear(target, cx, cy)) & (selected.isPathClear2(selected, cx, cy));
                        }
                        if (found) {
                            selected.stats[0] = (short) cx;
                            selected.stats[1] = (short) cy;
                            selected.setOrder(2);
                        }
                    }
                }
            }
        }
        return true;
    }

    private boolean isHostileTo(Entity other) {
        if (!isOnScreen())
            return false;
        // A null other gives relation -1, which counts as hostile here.
        if (getRelation(other) != 3)
            return true;
        return false;
    }

    private int getRelation(Entity other) {
        if ((other != null) && (isOnScreen())) {
            int a = collisionBoxData[this.attrs[8]][0];
            int b = collisionBoxData[this.attrs[8]][1];
            // angleTable entries are passed in reverse order (2, 1, 0).
            return getDistanceBand(other, collisionBoxData[this.attrs[8]][2], b, a);
        }
        return -1;
    }

    private boolean isAlly(Entity other) {
        int relation;
        if ((((relation = getRelation(other)) != 1) && (relation != 2)))
            return false;
        return true;
    }

    private boolean isPathClear2(Entity other, int x, int y) {
        // Flag 0x80 is held only for the two traces. -129 is ~0x80, which clears it again.
        this.flags |= 0x80;
        boolean clear = (!(GameRenderer.traceTileLine(x, y, other.posX, other.posY, 3))) & (!(GameRenderer.findSpriteOnLine(x, y, other.posX, other.posY, 6)));
        this.flags &= -129;
        return clear;
    }

    private boolean isReloading() {
        // True for the first animTable[..][2] ticks after fireProjectile loads attrs[15] with
        // animTable[..][1]. With 30 and 10 this holds while the counter is 21..30.
        if (this.attrs[15] > drawParams[this.attrs[8]][1] - drawParams[this.attrs[8]][2])
            return true;
        return false;
    }

    private boolean fireProjectile() {
        if (this.attrs[15] > 0)
            return false;
        this.attrs[15] = ((byte) drawParams[this.attrs[8]][1]);
        if (this.target != null)
            faceTarget(this.target);
        int newId;
        GameRenderer.findEntityById(newId = GameRenderer.newEntityId(200)).initProjectile(2, this.posX, this.posY, drawParams[this.attrs[8]][2]);
        this.stats[10] = (short) newId;
        return true;
    }

    // Mode 1 steps straight away from the other entity; otherwise tries both perpendicular sidesteps.
    private boolean computeStep(Entity other, int speed, int mode) {
        if (other == null)
            return false;
        int dx = other.posX - this.posX, dy = other.posY - this.posY;
        int absX = Math.abs(dx), absY = Math.abs(dy);
        int longest;
        int step = (longest = absX > absY ? absX : absY) != 0 ? 64 : 64;
        int scaledX;
        int scaledY;
        if (longest != 0) {
            scaledX = dx * speed * step / longest;
            scaledY = dy * speed * step / longest;
        } else {
            // Reached only when dx and dy are both 0, so the step is zero.
            scaledX = dx * speed * step;
            scaledY = dy * speed * step;
        }
        // >>6 undoes the factor 64, so the longer axis moves by speed. For dx=100, dy=50, speed
        // 32: scaledX=2048 gives 32, and scaledY=1024 gives 16.
        int stepX = scaledX >> 6, stepY = scaledY >> 6;
        if (mode == 1) {
            int newX = this.posX - stepX;
            int newY = this.posY - stepY;
            this.stats[0] = (short) newX;
            this.stats[1] = (short) newY;
            return true;
        }
        int candX1, candY1, candX2, candY2;
        if (GameRenderer.randomBelow(2) == 0) {
            // (-stepY, stepX) and (stepY, -stepX) are the two perpendicular sidesteps. The coin
            // flip decides which one is tried first.
            candX1 = this.posX - stepY;
            candY1 = this.posY + stepX;
            candX2 = this.posX + stepY;
            candY2 = this.posY - stepX;
        } else {
            candX2 = this.posX - stepY;
            candY2 = this.posY + stepX;
            candX1 = this.posX + stepY;
            candY1 = this.posY - stepX;
        }
        // A candidate is accepted only if the tile line and the sprite line from it back to the
        // current position are both clear.
        if ((!(GameRenderer.traceTileLine(candX1, candY1, this.posX, this.posY, 3))) && (!(GameRenderer.findSpriteOnLine(candX1, candY1, this.posX, this.posY, 6)))) {
            this.stats[0] = (short) candX1;
            this.stats[1] = (short) candY1;
            return true;
        }
        if ((!(GameRenderer.traceTileLine(candX2, candY2, this.posX, this.posY, 3))) && (!(GameRenderer.findSpriteOnLine(candX2, candY2, this.posX, this.posY, 6)))) {
            this.stats[0] = (short) candX2;
            this.stats[1] = (short) candY2;
            return true;
        }
        return false;
    }

    public final void retaliate(Entity attacker) {
        if (attacker == null) {
            return;
        }
        // Reacts only when attrs[2] is 1 or the attacker's kind is 21 or 22.
        if ((this.attrs[2] != 1) && (attacker.params[0] != 21) && (attacker.params[0] != 22)) {
            return;
        }
        if ((this.attrs[24] & 3) == 0) {
            return;
        }
        if (isReloading()) {
            return;
        }
        if ((this.state != 1) && (this.state != 2) && (this.state != 6) && (this.state != 8)) {
            return;
        }
        if ((this.state == 8) && (this.stats[2] <= 0)) {
            return;
        }
        if ((this.attrs[16] & 2) != 0)
            return;
        if (this.stats[12] > 0) {
            return;
        }
        // Percent chance is attrs[10], halved when attrs[16] bit 4 is set.
        if (GameRenderer.randomBelow(100) < ((this.attrs[16] & 4) != 0 ? this.attrs[10] >> 1 : this.attrs[10])) {
            boolean a = false;
            int attackerType;
            boolean wing = ((attackerType = attacker.params[0]) == 12) || (attackerType == 13);
            boolean wifi = (attackerType == 21) || (attackerType == 22);
            if (((this.attrs[24] & 1) != 0) && ((wing) || (wifi)) && (computeStep(this.target, 32, 0))) {
                this.attrs[13] = 0;
                this.attrs[20] = 10;
                this.state = -2147483648;
                setState2(2);
                a = true;
            }
            if (((this.attrs[24] & 2) != 0) && (!a) && (this.attrs[15] <= 0)) {
                // Kinds 21/22 never return fire on a successful roll. They do when the roll fails
                // (below).
                if (!wifi) {
                    setState2(1);
                    fireProjectile();
                }
            }
        } else if ((attacker.params[0] == 22) || (attacker.params[0] == 21)) {
            setState2(1);
            fireProjectile();
        }
    }

    private boolean canTarget(Entity other) {
        if ((other.flags & 0x10) != 0)
            return false;
        if (!isOnScreen())
            return false;
        if (isAttackable(other))
            return true;
        return false;
    }

    private static boolean isAttackable(Entity other) {
        short range;
        // The health field depends on type. Type 38, or flags 0xc000, is always attackable, and
        // type 9 never is in state 12.
        if (other.type == 0) {
            range = other.attrs[2];
        } else if (other.type == 9) {
            range = other.stats[6];
            if (other.state == 12)
                return false;
        } else if ((other.type == 38) || ((other.flags & 0xc000) != 0))
            range = 1;
        else
            range = other.stats[2];
        if (range > 0)
            return true;
        return false;
    }

    private boolean acquireTarget() {
        boolean acquired = false;
        Entity candidate = null;
        // Bit 1 picks game.player2 except in gameState 3. Otherwise the first type-9 sprite that
        // matches bit 4 (attrs[2]==1) or bit 2 (attrs[2]==0) wins.
        if (((this.attrs[23] & 1) != 0) && (GameRenderer.gameState != 3))
            candidate = GameRenderer.player2;
        else {
            for (int idx = GameRenderer.firstActor; idx < GameRenderer.spriteCount; idx++) {
                if ((GameRenderer.entities[idx] == null) || (GameRenderer.entities[idx].type != 9))
                    continue;
                if (((this.attrs[23] & 4) != 0) && (GameRenderer.entities[idx].attrs[2] == 1)) {
                    candidate = GameRenderer.entities[idx];
                    break;
                }
                if (((this.attrs[23] & 2) != 0) && (GameRenderer.entities[idx].attrs[2] == 0)) {
                    candidate = GameRenderer.entities[idx];
                    break;
                }
            }
        }
        if (candidate == null)
            return false;
        if (canTarget(candidate)) {
            int px;
            int py;
            if (this.stats[4] > 0) {
                if ((this.stats[4] > 0)) {
                    px = candidate.posX;
                    py = candidate.posY;
                    // Accept the candidate only when its quadrant matches the facing direction
                    { int dir = (this.posX - px >> 31 & 1) | (py - this.posY >> 30 & 2), facing = this.getFacing();
                    // For facing 0..3 the accepted dir values are: 0 accepts 2 or 3, 1 accepts 1
                    // or 3, 2 accepts 0 or 1, 3 accepts 0 or 2.
                    if ((2 - ((facing ^ facing >> 1) & 1) == dir) || ((facing - 2 >> 31 & 3) == dir)) { }
                    else { return acquired; } }
                }
            }
            acquired = true;
            this.target = candidate;
        }
        return acquired;
    }

    private void setPosition(short x, short y) {
        this.stats[0] = x;
        this.stats[1] = y;
    }

    private void updateFollow() {
        Entity leader;
        if ((this.stats[4] > 0) && ((leader = GameRenderer.findEntityById(this.stats[4])) != null)) {
            if (leader.stats[0] > 0) {
                this.stats[0] = (short) leader.posX;
                this.stats[1] = (short) leader.posY;
            }
            // Advances one link per call: stats[4] becomes the leader's stats[2], and the next
            // link's position overrides the leader's.
            this.stats[4] = leader.stats[2];
            Entity next;
            if ((this.stats[4] > 0) && ((next = GameRenderer.findEntityById(this.stats[4])) != null)) {
                this.stats[0] = (short) next.posX;
                this.stats[1] = (short) next.posY;
            }
        }
    }

    public final void setCombatants(Entity left, Entity right) {
        // Owners are narrowed to byte and wrap above 127.
        this.attrs[5] = ((byte) left.owner);
        this.attrs[6] = ((byte) right.owner);
        GameRenderer.player2.params[10] = 0;
        GameRenderer.player2.setFlags(142590056);
        GameRenderer.slotCommands[0] = 3;
        GameRenderer.slotCommands[1] = 6;
        GameRenderer.slotCommands[2] = 5;
        // mapSeed must be 0..2. This passes 8, 64 or 32.
        GameRenderer.showLabel(getProjectileSprite(), 1 << GameRenderer.slotCommands[GameRenderer.selectedSlot]);
        if (left.stats[6] < 5)
            left.stats[6] = 5;
        if (right.stats[6] < 5)
            right.stats[6] = 5;
        left.setActionFlags(284);
        right.setActionFlags(284);
    }

    public final PackedString getProjectileSprite() {
        PackedString sprite;
        switch (this.attrs[12]) {
            case 0:
                sprite = GameUtil.findString(252, null);
                break;
            case 1:
                sprite = GameUtil.findString(257, null);
                break;
            case 2:
                sprite = GameUtil.findString(264, null);
                break;
            case 3:
                sprite = GameUtil.findString(262, null);
                break;
            case 4:
                sprite = GameUtil.findString(253, null);
                break;
            case 5:
                sprite = GameUtil.findString(259, null);
                break;
            case 6:
                sprite = GameUtil.findString(263, null);
                break;
            // Unknown attrs[12] values use the same frame as case 1.
            default:
                sprite = GameUtil.findString(257, null);
        }
        return sprite;
    }

    private void updateIdle2() {
        if ((this.attrs[2] == 8) || (this.attrs[2] == 5) || (this.attrs[2] == 6))
            return;
        if (this.timer2 == 24) {
            // timer2 is not advanced here. At exactly 24 it either starts the 32+facing frame or
            // resets.
            if (GameRenderer.randomBelow(100) > 80)
                setFrame(32 + getFacing());
            else
                this.timer2 = 0;
        } else if (this.timer2 > 24)
            if (isFrameDone()) {
                setFrame(4 + getFacing());
                this.timer2 = 0;
            }
    }

    public final void setActionFlags(int mask) {
        // Mask 0 clears every flag. Any other mask is ORed in.
        if (mask == 0)
            this.stats[5] = ((short) mask);
        else
            this.stats[5] = ((short) (mask | this.stats[5]));
        if (mask == 32) {
            this.attrs[0] = 0;
        } else if (mask == 2) {
            this.timer2 = 0;
            setOrder(2);
        } else if ((this.stats[5] & 0x10) != 0) {
            this.stats[12] = -1;
            this.stats[13] = -1;
            this.attrs[7] = 0;
        }
    }

    public final void clearActionFlags(int mask) {
        // mask ^ 0xFFFFFFFF is ~mask.
        this.stats[5] = ((short) (this.stats[5] & (mask ^ 0xFFFFFFFF)));
        this.attrs[0] = 0;
    }

    public final void setTargetId(int id) {
        this.stats[2] = ((short) id);
        Entity other;
        if ((other = GameRenderer.findEntityById(this.stats[2])) != null) {
            this.stats[0] = ((short) other.posX);
            this.stats[1] = ((short) other.posY);
        }
    }

    public final void releaseTargets() {
        short current = this.stats[12];
        // Walks the chain linked through each entity's stats[2], removing every link.
        while (current != -1) {
            Entity link;
            if ((link = GameRenderer.findEntityById(current)) != null) {
                current = link.stats[2];
                GameRenderer.removeEntity(link);
            } else
                break;
        }
        this.stats[12] = -1;
        this.stats[13] = -1;
        this.stats[7] = -1;
        this.stats[8] = -1;
        this.attrs[7] = 0;
    }

    private static int spawnProjectile(Entity source, int x, int y) {
        int newId;
        Entity projectile;
        (projectile = GameRenderer.findEntityById(newId = GameRenderer.newEntityId(10))).attrs[0] = ((byte) getDirection(x - source.posX, y - source.posY));
        projectile.posX = x;
        projectile.posY = y;
        // -17 is ~16, so flag 16 is set only in gameState 3.
        if (GameRenderer.gameState == 3)
            projectile.flags |= 16;
        else
            projectile.flags &= -17;
        return newId;
    }

	// Runs the order state machine held in attrs[0]; returns -1 when the order changed this tick.
	private int tickOrder() {
		final int dx = GameRenderer.player2.posX - this.posX;
		final int dy = GameRenderer.player2.posY - this.posY;
		final int distSq = dx * dx + dy * dy;
		if (this.attrs[0] == 0) {
			if ((this.stats[5] & 0x10) != 0x0) {
				if (this.stats[12] != -1) {
					final Entity other = GameRenderer.findEntityById(this.stats[12]);
					if (other != null && this.isReachable(other)) {
						this.stats[0] = (short) other.posX;
						this.stats[1] = (short) other.posY;
						this.attrs[0] = 1;
						this.setOrder(2);
						return -1;
					}
					this.releaseTargets();
				}
				if (this.isReachable(GameRenderer.player2) && GameRenderer.gameState != 3) {
					this.setOrder(1);
					this.attackTarget(GameRenderer.player2);
					this.attrs[0] = 1;
					return -1;
				}
			} else if ((this.stats[5] & 0x20) != 0x0 && distSq <= 10000 && GameRenderer.gameState != 3 && (this.stats[2] > 0 || this.stats[0] != this.posX || this.stats[1] != this.posY)) {
				this.setOrder(2);
				this.attrs[0] = 2;
				return -1;
			}
			if ((this.stats[5] & 0x4) != 0x0 && this.findTarget()) {
				this.attackTarget(this.target);
				this.timer2 = 0;
				this.stats[10] = (short) this.posX;
				this.stats[11] = (short) this.posY;
				this.attrs[0] = 3;
				return -1;
			}
			// 6400 is 80 squared, so auto-attack is tried only within 80 units.
			if ((this.stats[5] & 0x41) != 0x0 && distSq <= 6400 && this.shouldAutoAttack()) {
				this.attackTarget(GameRenderer.player2);
				return -1;
			}
			if ((this.stats[5] & 0x2) != 0x0 && this.state != 2 && this.timer2 == 0) {
				this.setOrder(2);
				return -1;
			}
			if (this.state == 1) {
				this.updateIdle2();
				return -1;
			}
		} else if (this.attrs[0] == 1) {
			if ((this.stats[5] & 0x10) != 0x0) {
				if (!this.isReachable(GameRenderer.player2) || GameRenderer.gameState == 3) {
					if (this.stats[12] != -1 && this.stats[13] != -1) {
						final Entity other = GameRenderer.findEntityById(this.stats[13]);
						if (GameRenderer.gameState == 3 && other != null) {
							final Entity entity = other;
							entity.flags |= 0x10;
						}
						if (other != null && (other.flags & 0x10) == 0x0) {
							if (!other.isReachable(GameRenderer.player2)) {
								if (other.posX != this.stats[7] && other.posY != this.stats[8]) {
									final short spawn = (short) spawnProjectile(other, this.stats[7], this.stats[8]);
									other.stats[2] = spawn;
									this.stats[13] = spawn;
								}
							} else {
								final int dxT = other.posX - GameRenderer.player2.posX;
								final int dyT = other.posY - GameRenderer.player2.posY;
								// The attrs[2] entry of durationsD is an engagement radius,
								// compared squared against the squared distance. A new projectile
								// is spawned only when the player is outside it.
								if (dxT * dxT + dyT * dyT > Entity.itemParams[this.attrs[2]] * Entity.itemParams[this.attrs[2]]) {
									final int angle = GameRenderer.atan2Deg(dyT, dxT);
									final short spawn = (short) spawnProjectile(other, (short) (GameRenderer.player2.posX + Entity.itemTypeTable[this.attrs[2]] * GameRenderer.cosDeg(angle) / 65536), (short) (GameRenderer.player2.posY + Entity.itemTypeTable[this.attrs[2]] * GameRenderer.sinDeg(angle) / 65536));
									other.stats[2] = spawn;
									this.stats[13] = spawn;
								}
								this.stats[7] = (short) GameRenderer.player2.posX;
								this.stats[8] = (short) GameRenderer.player2.posY;
							}
						} else if (other == null) {
							this.releaseTargets();
							return -1;
						}
					} else {
						if (this.stats[7] == -1 || this.stats[8] == -1) {
							return -1;
						}
						if (GameRenderer.gameState == 3) {
							final int dxT = this.posX - this.stats[7];
							final int dyT = this.posY - this.stats[8];
							// The standoff is halved here, so the retreat point sits closer to the
							// player than in stepTowardTarget.
							final int lim = Entity.itemTypeTable[this.attrs[2]] >> 1;
							if (dxT * dxT + dyT * dyT > lim * lim) {
								final int angle = GameRenderer.atan2Deg(dyT, dxT);
								final short spawn = (short) (GameRenderer.player2.posX + lim * GameRenderer.cosDeg(angle) / 65536);
								final short spawn2 = (short) (GameRenderer.player2.posY + lim * GameRenderer.sinDeg(angle) / 65536);
								final short spawn3 = (short) spawnProjectile(this, spawn, spawn2);
								this.stats[0] = spawn;
								this.stats[1] = spawn2;
								this.stats[12] = spawn3;
								this.stats[13] = spawn3;
								final short[] stats = this.stats;
								// stats[7] and stats[8] are cleared so later ticks return early at
								// the -1 check until a new player position is stored.
								this.stats[8] = -1;
								stats[7] = -1;
							}
						} else {
							final short spawn = (short) spawnProjectile(this, this.stats[7], this.stats[8]);
							this.stats[0] = this.stats[7];
							this.stats[1] = this.stats[8];
							this.stats[12] = spawn;
							this.stats[13] = spawn;
						}
					}
					if (this.state != 2) {
						this.setOrder(2);
					}
					return 0;
				}
				if (this.stats[12] != -1) {
					this.releaseTargets();
				}
				this.stats[7] = (short) GameRenderer.player2.posX;
				this.stats[8] = (short) GameRenderer.player2.posY;
				if (distSq > Entity.itemParams[this.attrs[2]] * Entity.itemParams[this.attrs[2]]) {
					this.stepTowardTarget();
					if (this.state != 2) {
						this.setOrder(2);
					}
					return 0;
				}
				if (this.state == 2) {
					return 0;
				}
			}
			if ((this.stats[5] & 0x4) != 0x0 && this.findTarget()) {
				this.attackTarget(this.target);
				this.timer2 = 0;
				this.stats[10] = (short) this.posX;
				this.stats[11] = (short) this.posY;
				this.attrs[0] = 3;
				return -1;
			}
		} else if (this.attrs[0] == 2) {
			if ((this.stats[5] & 0x20) != 0x0 && distSq < 10000 && GameRenderer.gameState != 3 && (this.stats[2] > 0 || this.stats[0] != this.posX || this.stats[1] != this.posY) && this.state != 2) {
				this.setOrder(2);
			}
			if ((this.stats[5] & 0x4) != 0x0 && this.findTarget()) {
				this.attackTarget(this.target);
				this.timer2 = 0;
				this.stats[10] = (short) this.posX;
				this.stats[11] = (short) this.posY;
				this.attrs[0] = 3;
				return -1;
			}
		} else if (this.attrs[0] == 3) {
			if ((this.stats[5] & 0x10) != 0x0 && distSq > Entity.itemParams[this.attrs[2]] * Entity.itemParams[this.attrs[2]] && GameRenderer.gameState != 3 && this.isReachable(GameRenderer.player2)) {
				this.attrs[0] = 1;
				this.target = null;
				this.stats[7] = (short) GameRenderer.player2.posX;
				this.stats[8] = (short) GameRenderer.player2.posY;
				this.stepTowardTarget();
				if (this.state != 2) {
					this.setOrder(2);
				}
				return 0;
			}
			if ((this.stats[5] & 0x20) != 0x0 && distSq < 10000 && GameRenderer.gameState != 3) {
				// The chained assignment sets both stats[0] and stats[1] to -1.
				this.stats[1] = (this.stats[0] = -1);
				this.attrs[0] = 2;
				this.target = null;
				if (this.state != 2) {
					this.setOrder(2);
				}
				return 0;
			}
			if (this.state == 1) {
				if (this.target != null) {
					final Entity candidate = this.target;
					// Type 12 is eligible unless in state 0, 3, 12, 13 or 16. Other types must be
					// 31, 32 or 35, or a waiting 33.
					int eligible = (((candidate.flags & 0x400) == 0x0) ? 1 : 0);
					if (candidate.type == 12) {
						eligible &= ((candidate.state != 0 && candidate.state != 16 && candidate.state != 3 && candidate.state != 12 && candidate.state != 13) ? 1 : 0);
					} else {
						eligible &= (((candidate.type == 33 && candidate.isWaiting()) || candidate.type == 31 || candidate.type == 32 || candidate.type == 35) ? 1 : 0);
					}
					if (eligible != 0 && this.hasClearPath(this.target)) {
						// The attack order is issued only while attrs[8] is not positive;
						// otherwise the target is held without re-facing.
						if (this.attrs[8] <= 0) {
							this.faceTarget(this.target);
							this.setOrder(6);
						}
						return -1;
					}
				}
				this.target = null;
				if (this.findTarget()) {
					this.attackTarget(this.target);
					this.timer2 = 0;
					this.attrs[8] = 0;
				} else {
					this.attrs[0] = 0;
				}
				return -1;
			}
		}
		return 0;
	}

	private boolean isReachable(final Entity other) {
		final int tx = other.posX;
		final int ty = other.posY;
		// The non-short-circuit & always runs both line traces.
		return !GameRenderer.traceTileLine(this.posX, this.posY, tx, ty, 3) & !GameRenderer.findSpriteOnLine(this.posX, this.posY, tx, ty, 6);
	}

	private void stepTowardTarget() {
		final int dx = this.posX - GameRenderer.player2.posX;
		final int angle = GameRenderer.atan2Deg(this.posY - GameRenderer.player2.posY, dx);
		// The destination is the point altSpriteData[attrs[2]] units from the player, on the line
		// toward this entity. With the entity 100 units right of the player and an entry of 40,
		// the destination is 40 units right of the player.
		final int nx = GameRenderer.player2.posX + Entity.itemTypeTable[this.attrs[2]] * GameRenderer.cosDeg(angle) / 65536;
		final int ny = GameRenderer.player2.posY + Entity.itemTypeTable[this.attrs[2]] * GameRenderer.sinDeg(angle) / 65536;
		this.stats[0] = (short) nx;
		this.stats[1] = (short) ny;
	}

	private void faceTarget(final Entity other) {
		this.setFacing(getDirection(other.posX - this.posX, other.posY - this.posY));
	}

	public final void attackTarget(final Entity enemy) {
		if (this.attrs[2] != 8 && this.attrs[2] != 5 && this.attrs[2] != 6) {
			this.faceTarget(enemy);
			this.setFrame(4 + this.getFacing());
		}
	}

	// Picks the nearest eligible actor within range that has a clear line.
	private boolean findTarget() {
		// An existing target is kept without any range or path check. Callers must null target
		// first to force a fresh scan, as the state-3 branch does.
		if (this.target != null) {
			return true;
		}
		Entity best = null;
		int bestDist = -1;
		for (int idx = GameRenderer.firstActor; idx < GameRenderer.spriteCount; ++idx) {
			Entity candidate;
			// A candidate needs one of the 0xE000 bits. If it has 0x4000, it must also have no
			// target, or a target carrying a 0x30000 bit. Candidates flagged 0x10 or 0x400 are
			// skipped.
			if ((candidate = GameRenderer.entities[idx]) != null && (candidate.flags & 0xE000) != 0x0 && ((candidate.flags & 0x4000) == 0x0 || candidate.target == null || (candidate.target.flags & 0x30000) != 0x0) && (candidate.flags & 0x10) == 0x0 && (candidate.flags & 0x400) == 0x0 && isInBounds(candidate.posX, candidate.posY)) {
				final int ddx = candidate.posX - this.posX;
				final int ddy = candidate.posY - this.posY;
				final int dist2 = ddx * ddx + ddy * ddy;
				// 102400 is 320 squared, so only actors within 320 units are considered.
				if ((best == null || dist2 < bestDist) && dist2 < 102400 && this.hasClearPath(candidate)) {
					bestDist = dist2;
					best = candidate;
				}
			}
		}
		this.target = best;
		return this.target != null;
	}

	private boolean hasClearPath(final Entity other) {
		return !GameRenderer.isPathClear(this.posX, this.posY, other.posX, other.posY, 1);
	}

	private void saveOrder() {
		this.stats[4] = (short) this.state;
	}

	private void updateRally(final boolean fire) {
		if (this.stats[2] > 0) {
			Entity leader;
			if ((leader = GameRenderer.findEntityById(this.stats[2])) != null) {
				if (leader.stats[0] > 0) {
					this.stats[0] = (short) leader.posX;
					this.stats[1] = (short) leader.posY;
					this.setFacing(leader.attrs[0]);
				}
				// The event fires only on the first tick at a leader, while stats[3] is still 0.
				if (this.stats[3] == 0 && leader.stats[1] >= 0 && fire) {
					GameRenderer.notifyEvent(leader.stats[1], 0, this.owner);
				}
				this.stats[3]++;
				// The rally moves on after the leader's stats[0] ticks, or at once when fire is
				// false. If the next leader is missing, stats[3] keeps counting.
				if (this.stats[3] > leader.stats[0] || !fire) {
					this.stats[2] = leader.stats[2];
					if (this.stats[2] > 0) {
						Entity next;
						if ((next = GameRenderer.findEntityById(this.stats[2])) != null) {
							this.stats[0] = (short) next.posX;
							this.stats[1] = (short) next.posY;
							this.stats[3] = 0;
						}
					}
				}
			}
		}
	}

	private boolean hasSpecialAbility() {
		final short flagsVal = this.stats[5];
		boolean result = false;
		if ((flagsVal & 0x1) != 0x0) {
			int value;
			// MIN_VALUE means the lookup has no entry, and the entity's own stats[15] is used
			// instead.
			if ((value = GameRenderer.lookupValue(GameRenderer.TABLE_TALK, this.owner)) == Integer.MIN_VALUE) {
				value = this.stats[15];
			}
			if (value >= 0) {
				result = true;
			}
		}
		if ((flagsVal & 0x40) != 0x0) {
			int layoutVal = Integer.MIN_VALUE;
			if ((flagsVal & 0x40) != 0x0 && GameRenderer.boxesWaiting[2] <= 0 && GameRenderer.nextHint < GameRenderer.hintCount) {
				layoutVal = GameRenderer.getHintFlag(GameRenderer.nextHint);
			}
			if (layoutVal != Integer.MIN_VALUE) {
				result = true;
			}
		}
		return result;
	}

	private void faceTowardPoint() {
		final int dx = this.stats[0] - this.posX;
		// Adding 23 before dividing by 45 centres each of the eight sectors on its direction. For
		// example, 30° gives 53/45 = 1, and 350° wraps to 13/45 = 0. The +8 selects the second
		// block of frames.
		this.setFrame((GameRenderer.atan2Deg(this.stats[1] - this.posY, dx) + 23) % 360 / 45 + 8);
	}

	public final void setOrder(final int newState) {
		// Re-issuing the current state returns here, so timer2, the 0x1000 flag and the frame are
		// not reset by repeated calls.
		if (this.state == newState) {
			return;
		}
		// Leaving state 10 removes the linked entity recorded in stats[18], but only if it still
		// has mapX 12. The link is then cleared in either case.
		if (this.state == 10 && this.stats[18] != -1) {
			Entity linked;
			if ((linked = GameRenderer.findEntityById(this.stats[18])) != null && linked.mapX == 12) {
				GameRenderer.removeEntity(linked);
			}
			this.stats[18] = -1;
		}
		this.timer2 = 0;
		// 0x1000 is cleared on every change and set again only by the states below that need it.
		flags &= ~0x1000;
		this.state = newState;
		// For attrs[2] of 8, 5 and 6 the switch is skipped, so state 12 never spawns its helper
		// for them.
		if (this.attrs[2] == 8) {
			this.faceTowardPoint();
			return;
		}
		if (this.attrs[2] == 5) {
			this.setFrame(0);
			return;
		}
		if (this.attrs[2] == 6) {
			if (this.state == 13) {
				this.setFrame(2);
				flags |= 0x1000;
			} else if (this.state == 14) {
				this.setFrame(1);
			} else {
				this.setFrame(0);
			}
			return;
		}
		switch (this.state) {
			case 0: {
				this.setFrame(4 + this.getFacing());
				break;
			}
			case 1: {
				this.setFrame(4 + this.getFacing());
				break;
			}
			case 2: {
				this.setFrame(4 + this.getFacing());
				break;
			}
			case 3: {
				this.setFrame(4 + this.getFacing());
				break;
			}
			case 4: {
				this.setFrame(24 + this.getFacing());
				flags |= 0x1000;
				break;
			}
			case 5: {
				flags |= 0x1000;
				break;
			}
			case 6: {
				this.setFrame(8 + this.getFacing());
				flags |= 0x1000;
				break;
			}
			case 7: {
				this.setFrame(12 + this.getFacing());
				flags |= 0x1000;
				break;
			}
			case 8: {
				this.setFrame(20 + this.getFacing());
				break;
			}
			case 9: {
				this.setFrame(24 + this.getFacing());
				flags |= 0x1000;
				break;
			}
			case 10: {
				this.setFrame(24 + this.getFacing());
				flags |= 0x1000;
				break;
			}
			case 11: {
				this.setFrame(28 + this.getFacing());
				break;
			}
			case 12: {
				flags |= 0x1000;
				// Spawns a linked helper entity positioned next to this one.
				final Entity created = GameRenderer.findEntityById(GameRenderer.newEntityId(200));
				// The array holds 91 entries; stats[13] records that length.
				created.stats = new short[91];
				if (this.attrs[1] == 7) {
					if (this.attrs[2] == 1) {
						created.posX = this.posX - 10;
					} else {
						created.posX = this.posX + 10;
					}
					created.posY = this.posY + 30;
				} else {
					created.posX = this.posX;
					created.posY = this.posY + 1;
				}
				final int[] box = this.getFallbackPixels();
				created.timer = 1;
				created.stats[0] = 4;
				created.stats[1] = 15;
				created.timer2 = 0;
				created.stats[2] = (short) GameRenderer.getSlotFor(this);
				if (box == null) {
					created.stats[3] = -4;
					created.stats[4] = -4;
					created.stats[5] = 4;
					created.stats[6] = 4;
				} else {
					// The box is stored relative to the helper's position, with y offset by a
					// further 15. It is then widened by 20 on the left, top and right and by 10 at
					// the bottom, so the default ±4 box becomes -24,-24 to 24,14.
					GameRenderer.inflateRect(box, box);
					created.stats[3] = (short) (box[0] - created.posX);
					created.stats[4] = (short) (box[1] - created.posY - 15);
					created.stats[5] = (short) (box[2] - created.posX);
					created.stats[6] = (short) (box[3] - created.posY - 15);
				}
				created.stats[13] = 91;
				// This overwrites the 15 stored above; the value that takes effect is 30.
				created.stats[1] = 30;
				created.stats[3] += (short) (-20);
				created.stats[4] += (short) (-20);
				created.stats[5] += (short) 20;
				created.stats[6] += (short) 10;
				this.stats[14] = 0;
				break;
			}
		}
	}

	private boolean canAssist() {
		return this.attrs[2] != 8 && (this.stats[5] & 0x8) != 0x0 && this.stats[6] > 0 && this.state != 12;
	}

	private boolean shouldAutoAttack() {
		if ((this.flags & 0x418) != 0x0) {
			return false;
		}
		if (this.state == 0) {
			return false;
		}
		final int dx = GameRenderer.player2.posX - this.posX;
		final int dy = GameRenderer.player2.posY - this.posY;
		// 10000 is 100 squared; auto-attack checks only apply within 100 units.
		if (dx * dx + dy * dy <= 10000) {
			if (this.state == 5 && GameRenderer.counters[5] > 0 && (GameRenderer.player2.params[10] & 0x8000000) != 0x0) {
				return true;
			}
			// The stats[9]>>1 test means stats[6] must be below half of stats[9], for example
			// under 50 when stats[9] is 100.
			if (this.state != 5 && this.state != 12 && this.stats[6] < this.stats[9] >> 1 && GameRenderer.counters[2] > 0 && (GameRenderer.player2.params[10] & 0x4000000) != 0x0) {
				return true;
			}
			if (this.stats[5] == 0) {
				return false;
			}
			return this.hasSpecialAbility();
		}
		return false;
	}

	public final void setVisible(final boolean visible) {
		if (visible) {
			GameRenderer.queueCommand(Entity.itemCodes[this.attrs[3]][this.state], Entity.crateSpriteData[this.attrs[5]][this.state]);
		} else {
			GameRenderer.queueCommand(-1, 0);
		}
	}

	private void updateState(final int mode) {
		switch (mode) {
			case 0: {
				switch (this.attrs[1]) {
					case 12: {
						final Entity targetEntity = GameRenderer.findEntityById(this.stats[0]);
						// A negative timer2 is never decremented but still returns, so it holds
						// the entity at its waypoint until something else resets timer2.
						if (this.timer2 != 0) {
							if (this.timer2 > 0) {
								--this.timer2;
							}
							return;
						}
						// Past the last waypoint (stats[0] -1 or gone) it stays where it is.
						if (targetEntity == null) {
							return;
						}
						// Moves at most 9 units toward the waypoint, in 1/64 fixed point.
						final Entity tgt = targetEntity;
						final Entity self = this;
						final int dx = tgt.posX - self.posX;
						final int dy = tgt.posY - self.posY;
						final int absDx = Math.abs(dx);
						final int absDy = Math.abs(dy);
						final int sum;
						boolean moved;
						// A Manhattan distance of 1 or less counts as arrived, and 2 to 9 snaps
						// onto the waypoint. So the fixed-point step only runs when it cannot
						// overshoot.
						if ((sum = absDx + absDy) <= 1) {
							moved = false;
						} else if (sum <= 9) {
							self.posX = tgt.posX;
							self.posY = tgt.posY;
							moved = true;
						} else {
							final int major = (absDx > absDy) ? absDx : absDy;
							// Fixed-point step that moves the major axis exactly 9 units and the
							// minor axis in proportion. With dx=30 and dy=40, major is 40: stepX
							// is 17280/40 = 432, so x gains 432>>6 = 6, and stepY is 23040/40 =
							// 576, so y gains 9.
							final int stepX = dx * 9 << 6;
							final int stepY = dy * 9 << 6;
							self.posX = self.posX << 6;
							self.posX = (self.posX += stepX / major) >> 6;
							self.posY = self.posY << 6;
							self.posY = (self.posY += stepY / major) >> 6;
							moved = true;
						}
						// On arrival, the waypoint's stats[0] becomes the wait time and its
						// stats[2] names the next waypoint. The frame is then turned toward that
						// next waypoint.
						if (!moved) {
							this.timer2 = targetEntity.stats[0];
							this.stats[0] = targetEntity.stats[2];
							Entity nextTarget;
							if ((nextTarget = GameRenderer.findEntityById(this.stats[0])) != null) {
								final int ndx = nextTarget.posX - this.posX;
								this.setFrame((GameRenderer.atan2Deg(nextTarget.posY - this.posY, ndx) + 23) % 360 / 45);
							}
							break;
						}
						break;
					}
				}
				break;
			}
			case 2: {
				switch (this.attrs[1]) {
					case 13: {
						this.applyOrder(0);
						break;
					}
				}
				break;
			}
		}
	}

	private void tryAcquireTarget() {
		final Entity player;
		if ((player = GameRenderer.player2) != null) {
			final int dx = player.posX - this.posX;
			final int dy = player.posY - this.posY;
			// Elliptical trigger area, 90 wide by 50 high.
			final int angle = GameRenderer.atan2Deg((player.posY - this.posY) * 90 / 50, player.posX - this.posX);
			// The trig values are scaled by 65536, as the other callers assume, so dividing by
			// 131072 halves them. The semi-axes are therefore 45 and 25. A player straight right
			// triggers within 45 units; straight below, within 25.
			final int rx = 90 * GameRenderer.cosDeg(angle) / 131072;
			final int ry = 50 * GameRenderer.sinDeg(angle) / 131072;
			if (dx * dx + dy * dy < rx * rx + ry * ry) {
				if (GameRenderer.gameState == 4 || GameRenderer.gameState == 3) {
					GameRenderer.setMoveMode(0);
				}
				this.applyOrder(2);
			}
		} else {
			this.applyOrder(0);
		}
	}

	private void scanNearby() {
		if (GameRenderer.counters[22] > 0) {
			this.attrs[5] = 13;
		} else {
			this.attrs[5] = 0;
		}
		for (int idx = GameRenderer.firstActor; idx < GameRenderer.spriteCount; ++idx) {
			Entity other;
			if ((other = GameRenderer.entities[idx]) != null && other.type == 2 && (other.attrs[1] == 5 || other.attrs[1] == 11)) {
				if (other.state == 0 || other.state == 1) {
					if (other.getFallbackPixels() != null && other.posX <= this.posX + 17 && other.posX >= this.posX - 17 && other.posY <= this.posY + 17 && other.posY >= this.posY - 17) {
						if (other.attrs[1] == 11) {
							this.attrs[5] = 0;
							this.applyOrder(2);
							return;
						}
						if (other.state == 0) {
							this.attrs[5] = 0;
							this.applyOrder(6);
							return;
						}
					}
				} else if ((other.state == 4 || other.state == 5) && other.attrs[1] == 5) {
					final boolean bound = this.computePosition(other.typeIndex, 9, 0, other.posX, other.posY) != null && other.posX <= this.posX + 17 && other.posX >= this.posX - 17 && other.posY <= this.posY + 17 && other.posY >= this.posY - 17;
					if (bound) {
						this.attrs[5] = 0;
					}
				}
			}
		}
		this.applyOrder(0);
	}

	public final void setGuardMode(final boolean guard) {
		if (this.attrs[1] == 6) {
			if (guard) {
				if (this.state == 0 || this.state == 3) {
					this.applyOrder(1);
				}
			} else if (this.state == 1 || this.state == 2) {
				this.applyOrder(3);
			}
		}
	}

	private void setAnimation2(final int index) {
		final byte[] frames = Entity.colorParams[this.attrs[3]];
		// Each state uses four bytes in the attrs[3] row; only the first two are read. A -1 in
		// either leaves the animation unchanged.
		final int idx = index << 2;
		if (this.attrs[1] == 12 && this.stats[0] != -1) {
			this.typeIndex = frames[idx];
			final Entity tgt = GameRenderer.findEntityById(this.stats[0]);
			int dir = 0;
			if (tgt != null) {
				final int tdx = tgt.posX - this.posX;
				dir = (GameRenderer.atan2Deg(tgt.posY - this.posY, tdx) + 23) % 360 / 45;
			}
			this.setFrame(dir);
		} else if (frames[idx] != -1 && frames[idx + 1] != -1) {
			this.typeIndex = frames[idx];
			this.setFrame(frames[idx + 1] + this.attrs[2]);
		}
	}

	public final void applyOrder(final int newState) {
		if (this.state == newState) {
			return;
		}
		// The animation is set before state changes, so setAnimation2 sees the new index while
		// this.state still holds the old one.
		this.setAnimation2(newState);
		switch (this.attrs[0]) {
			case 0: {
				if (this.attrs[1] == 11 || newState != 2) {
					break;
				}
				this.timer2 = this.stats[1];
				break;
			}
			case 1: {
				switch (this.attrs[1]) {
					case 4: {
						if (newState == 1) {
							this.timer2 = 80;
							break;
						}
						break;
					}
					case 5: {
						if (newState == 4) {
							this.timer2 = this.stats[1];
							break;
						}
						break;
					}
				}
				break;
			}
			case 2: {
				switch (this.attrs[1]) {
					case 8: {
						if (newState == 4) {
							this.timer2 = this.stats[1];
							break;
						}
						if (newState == 2) {
							this.params[12] = this.owner;
							break;
						}
						break;
					}
				}
				break;
			}
		}
		this.state = newState;
		// Entering the state stored in stats[6] fires an event. The value comes from the lookup
		// when attrs[0] is 3, falls back to stats[7] when the lookup returns the MIN_VALUE
		// sentinel, and is sent only if positive.
		if (this.state == this.stats[6]) {
			int value = Integer.MIN_VALUE;
			if (this.attrs[0] == 3) {
				value = GameRenderer.lookupValue(GameRenderer.TABLE_TALK, GameRenderer.target.owner);
			}
			if (value == Integer.MIN_VALUE) {
				value = this.stats[7];
			}
			if (value > 0) {
				GameRenderer.notifyEvent(value, this.owner, 0);
			}
		}
	}

    /**
     * Rolls r = randomBelow(100) against cumulative thresholds. For example, attrs[10]=20 and
     * attrs[9]=30 give a burst for r up to 20 and one projectile for r up to 50. When params[10]
     * is nonzero, every higher r gives a projectile of a randomly picked kind.
     */
    private void trySpawn() {
        short[] thresholds = new short[3];
        if (this.attrs[10] > 0) {
            thresholds[0] = (short)this.attrs[10];
        }
        if (this.attrs[9] > 0) {
            thresholds[1] = (short)(thresholds[0] + this.attrs[9]);
        }
        if (this.params[10] > 0) {
            thresholds[2] = 100;
        }
        int r = GameRenderer.randomBelow(100);
        if (r <= thresholds[0] && thresholds[0] > 0) {
            // The count is passed with each index to initPath.
            int count = 5 + Math.abs(GameRenderer.random.nextInt()) % 3;
            for (int i = 0; i < count; ++i) {
                Entity e = new Entity(33);
                e.initPath(this.posX, this.posY, i, count, true);
                e.update4();
                GameRenderer.addEntity(e);
            }
        } else if (r <= thresholds[1] && thresholds[1] > 0) {
            Entity e = new Entity(19);
            int ddx = GameRenderer.player2.posX - this.posX;
            int ddy = GameRenderer.player2.posY - this.posY;
            int angle = GameRenderer.atan2Deg((long)ddy, (long)ddx);
            // The aim point lies on an ellipse 40 wide and 30 tall around this entity, in the
            // direction of player2. The >> 16 drops the 16 fraction bits of cosDeg and sinDeg.
            int tx = this.posX + (40 * GameRenderer.cosDeg(angle) >> 16);
            int ty = this.posY + (30 * GameRenderer.sinDeg(angle) >> 16);
            e.setType((short)40, this.posX, this.posY, tx, ty, 100);
            e.update4();
            GameRenderer.addEntity(e);
        } else if (thresholds[2] > 0 && r <= thresholds[2]) {
            int bits = this.params[10];
            int[] indices = new int[1];
            int idx = 0;
            // Collects the set bit numbers 0..21 of params[10] in ascending order, growing the
            // array by one per hit. For example, 0b1010 gives {1, 3}, and one entry is then chosen
            // at random as the projectile type.
            for (int b = 0; b < 22; ++b) {
                if ((bits & 1 << b) == 0) continue;
                if (idx > 0) {
                    int[] newIndices = indices;
                    indices = new int[idx + 1];
                    System.arraycopy(newIndices, 0, indices, 0, newIndices.length);
                    indices[indices.length - 1] = b;
                } else {
                    indices[idx] = b;
                }
                ++idx;
            }
            int targetIdx = GameRenderer.randomBelow(indices.length);
            int ddx = GameRenderer.player2.posX - this.posX;
            int ddy = GameRenderer.player2.posY - this.posY;
            int angle = GameRenderer.atan2Deg((long)ddy, (long)ddx);
            int tx = this.posX + (40 * GameRenderer.cosDeg(angle) >> 16);
            int ty = this.posY + (30 * GameRenderer.sinDeg(angle) >> 16);
            Entity e = new Entity(19);
            e.setType((short)indices[targetIdx], this.posX, this.posY, tx, ty, 100);
            e.update4();
            GameRenderer.addEntity(e);
        }
    }

    public final void initPosition() {
        // Positions are kept scaled by 64, so posX 10 becomes 640.
        this.params[0] = this.posX << 6;
        this.params[1] = this.posY << 6;
        this.params[2] = 0;
        this.params[3] = 0;
        this.params[4] = 0;
        this.params[5] = 448;
        this.applyOrder(1);
    }

    /**
     * Sets up a burst of 16 records, four per 90-degree quadrant, each of kind 179
     * (1|2|0x10|0x20|0x80). The array leaves room past these 16 for the trail records that
     * updateEffects appends.
     */
    private void spawnEffectAt(int x, int y, int spriteIndex, int extra) {
        int sprite = spriteIndex;
        Entity self = this;
        this.stats = new short[1246];
        // Friction of 48/64 and gravity of 64 per tick, both read by updateEffects.
        this.stats[12] = 48;
        this.stats[11] = 64;
        int offset = 14;
        int frameCount = GameRenderer.sprites[self.typeIndex].getFrameCount(sprite);
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                int angle = GameRenderer.randomRange(j * 90, (j + 1) * 90);
                int speed = 10 + GameRenderer.randomRange(-3, 3);
                int vx = GameRenderer.cosDeg(angle) * speed >> 10;
                int vy = GameRenderer.sinDeg(angle) * speed >> 10;
                // z (2..6 times 64) goes into the vz slot of writeEntry, so it is the starting
                // upward speed, not a height.
                int z = GameRenderer.randomRange(2, 6) << 6;
                offset = self.writeEntry(offset, 179, 4 + GameRenderer.randomRange(-3, 3), 0, 0, 0, vx, vy, z, sprite, GameRenderer.randomRange(0, frameCount - 1));
            }
        }
        this.stats[13] = (short)offset;
        this.posX = x;
        this.posY = y;
        this.timer = 2;
        this.stats[0] = 0;
        // Frame set used for trail records.
        this.stats[10] = (short)extra;
    }

    private void initProjectile(int sprite, int x, int y, int extra) {
        // 69 = 14 header shorts + 5 records of 11. Setting stats[13] to the length makes all five
        // slots usable by addEffect.
        this.stats = new short[69];
        this.posX = x;
        this.posY = y;
        this.timer = 1;
        this.stats[0] = 1;
        this.stats[1] = (short)extra;
        this.writeEntry(14, 1, extra, 0, 0, 0, 0, 0, 0, sprite, 0);
        this.stats[13] = (short)this.stats.length;
    }

    /**
     * Takes the first free record slot. When every slot is in use, the effect is dropped.
     */
    private void addEffect(int value) {
        int offset = -1;
        for (int i = 14; i < this.stats[13]; i += 11) {
            if (this.stats[i] != 0) continue;
            offset = i;
            break;
        }
        if (offset != -1) {
            this.writeEntry(offset, 1, 3, 0, 0, 0, 0, 0, 0, value + 3, 0);
        }
    }

    // Each effect record in stats takes 11 shorts; records start at index 14.
    private int writeEntry(int index, int kind, int timer,
                            int x, int y, int z,
                            int vx, int vy, int accel,
                            int frameSet, int frameIndex) {
        // Record layout: kind (0 = free), ticks left, x, y, z, vx, vy, vz, frame set, frame, ticks
        // until the next frame.
        this.stats[index] = (short)kind;
        this.stats[index + 1] = (short)timer;
        this.stats[index + 2] = (short)x;
        this.stats[index + 3] = (short)y;
        this.stats[index + 4] = (short)z;
        this.stats[index + 5] = (short)vx;
        this.stats[index + 6] = (short)vy;
        this.stats[index + 7] = (short)accel;
        this.stats[index + 8] = (short)frameSet;
        this.stats[index + 9] = (short)frameIndex;
        this.stats[index + 10] = (short)GameRenderer.sprites[this.typeIndex].getFrameDuration(frameSet, frameIndex);
        return index + 11;
    }


    /**
     * Advances every record from index 14 up to stats[13] by one tick, then removes the entity
     * when nothing is left alive. Kind bits: 2 integrates z, 4 kills the record below z 0, 8
     * bounces it instead, 0x10 applies friction stats[12]/64, 0x20 subtracts gravity stats[11],
     * and 0x80 leaves a trail record.
     */
    private void updateEffects() {
        int dead;
        // The end is read once, so trail records appended during this pass only start moving on
        // the next tick.
        int offset = this.stats[13];
        int mainKind = this.stats[0];
        int allDead = 1;
        for (int i = 14; i < offset; i += 11) {
            int fx_off = i;
            Entity self = this;
            int alive;
            int t = this.stats[fx_off];
            if (t == 0) {
                alive = 0;
            } else {
                int fx_kind = this.stats[fx_off];
                int remaining = this.stats[fx_off + 1];
                // 32760 marks a countdown that never runs out.
                if (remaining != 32760) {
                    --remaining;
                }
                if (remaining <= 0) {
                    this.stats[fx_off] = 0;
                    alive = 0;
                } else {
                    this.stats[fx_off + 1] = (short)remaining;
                    int fx_x = this.stats[fx_off + 2];
                    int fx_y = this.stats[fx_off + 3];
                    int fx_z = this.stats[fx_off + 4];
                    int fx_vx = this.stats[fx_off + 5];
                    int fx_vy = this.stats[fx_off + 6];
                    int fx_vz = this.stats[fx_off + 7];
                    if ((fx_kind & 0x80) != 0 && (fx_x != 0 || fx_y != 0)) {
                        // Appends at stats[13] and moves the end forward. The trail copy has kind
                        // 19 (1|2|0x10), so it drifts vertically with friction but has no gravity
                        // and no horizontal speed.
                        this.stats[13] = (short)self.writeEntry(this.stats[13], 19, remaining + GameRenderer.randomRange(-2, 2), fx_x, fx_y, fx_z, 0, 0, fx_vz, this.stats[10], 0);
                    }
                    // The new position uses the velocity from before this tick's friction and
                    // gravity.
                    int fx_nx = fx_x + fx_vx;
                    int fx_ny = fx_y + fx_vy;
                    if ((fx_kind & 2) != 0) {
                        fx_z += fx_vz;
                    }
                    if ((fx_kind & 4) != 0 && fx_z < 0) {
                        this.stats[fx_off] = 0;
                        alive = 0;
                    } else {
                        if ((fx_kind & 8) != 0 && fx_z < 0) {
                            fx_z = 0;
                            // A bounce keeps half the speed, so vz -40 becomes 20.
                            fx_vz = -(fx_vz >> 1);
                        }
                        if ((fx_kind & 0x10) != 0) {
                            short fx_friction = this.stats[12];
                            // With the 48 set by spawnEffectAt, 3/4 of the speed survives each tick, so
                            // 100 becomes 75.
                            fx_vx = fx_vx * fx_friction >> 6;
                            fx_vy = fx_vy * fx_friction >> 6;
                            fx_vz = fx_vz * fx_friction >> 6;
                        }
                        if ((fx_kind & 0x20) != 0) {
                            fx_vz -= this.stats[11];
                        }
                        this.stats[fx_off + 2] = (short)fx_nx;
                        this.stats[fx_off + 3] = (short)fx_ny;
                        this.stats[fx_off + 4] = (short)fx_z;
                        this.stats[fx_off + 5] = (short)fx_vx;
                        this.stats[fx_off + 6] = (short)fx_vy;
                        this.stats[fx_off + 7] = (short)fx_vz;
                        int fx_frameTimer = this.stats[fx_off + 10];
                        // A frame timer of 0 means a still frame that is never advanced.
                        if (fx_frameTimer != 0) {
                            --fx_frameTimer;
                            if (fx_frameTimer == 0) {
                                Sprite s = GameRenderer.sprites[self.typeIndex];
                                short fx_frameset = this.stats[fx_off + 8];
                                int fx_frame = this.stats[fx_off + 9];
                                ++fx_frame;
                                if (fx_frame == s.getFrameCount(fx_frameset)) {
                                    fx_frame = 0;
                                }
                                fx_frameTimer = s.getFrameDuration(fx_frameset, fx_frame);
                                this.stats[fx_off + 9] = (short)fx_frame;
                            }
                            this.stats[fx_off + 10] = (short)fx_frameTimer;
                        }
                        alive = 1;
                    }
                }
            }
            if (alive == 0) continue;
            allDead = 0;
        }
        // Kind 1: the entity is removed when its own countdown ends, even if records are still
        // alive.
        if (mainKind == 1) {
            int remaining = this.stats[1];
            if (remaining != 32760) {
                --remaining;
            }
            // A negative count is not stored back.
            if (remaining == 0) {
                this.stats[1] = (short)remaining;
                dead = 1;
            } else if (remaining < 0) {
                dead = 1;
            } else {
                this.stats[1] = (short)remaining;
                dead = 0;
            }
            if (dead != 0) {
                allDead = 1;
            }
        } else if (mainKind == 4) {
            Entity self = this;
            int timer = this.stats[1];
            Entity target = GameRenderer.getEntityBySlot(this.stats[2]);
            if (target != null) {
                self.posX = target.posX;
                self.posY = target.posY + 1;
                int endOffset = this.stats[13];
                int spawnMinX = this.stats[3];
                int spawnMaxX = this.stats[5];
                int spawnMinY = this.stats[4];
                int spawnMaxY = this.stats[6];
                boolean spawned = false;
                for (int i = 14; i < endOffset; i += 11) {
                    // Spawns at most one new record per tick, into the first free slot, and only
                    // while the countdown runs.
                    if (this.stats[i] == 0 && !spawned && timer > 0) {
                        spawned = true;
                        self.writeEntry(i, 1, 15 - GameRenderer.randomRange(0, 20), GameRenderer.randomRange(spawnMinX, spawnMaxX) << 6, GameRenderer.randomRange(spawnMinY, spawnMaxY) << 6, 0, 0, 0, 0, 8, GameRenderer.randomRange(0, 2));
                    }
                    // Velocities are re-rolled every tick for every slot, free ones included.
                    // Frame set is 8 when vx and vy share a sign, 9 otherwise.
                    int vx = GameRenderer.randomRange(-256, 256);
                    int vy = GameRenderer.randomRange(-320, 256);
                    this.stats[i + 5] = (short)vx;
                    this.stats[i + 6] = (short)vy;
                    if (vx * vy >= 0) {
                        this.stats[i + 8] = 8;
                        continue;
                    }
                    this.stats[i + 8] = 9;
                }
                if (timer != 32760) {
                    --timer;
                }
                if (timer == 0) {
                    this.stats[1] = (short)timer;
                    dead = 1;
                } else if (timer < 0) {
                    dead = 1;
                } else {
                    this.stats[1] = (short)timer;
                    dead = 0;
                }
            } else {
                dead = 1;
            }
            int n = dead != 0 && allDead != 0 ? 1 : 0;
            allDead = n;
        }
        if (allDead != 0) {
            GameRenderer.removeEntity(this);
        }
    }


    /**
     * Clamps posY to cameraY + 20 when y is no more than 10 below the camera top. For example,
     * cameraY 100 and y 105 give 120.
     */
    public final void setup(int x, int y, int width, int height) {
        this.posX = x;
        this.posY = y - GameRenderer.cameraY > 10 ? y : GameRenderer.cameraY + 20;
        this.stats[0] = 0;
        this.stats[1] = (short)width;
        this.stats[2] = (short)height;
        this.stats[3] = -1;
        // stats[6] is the event fired on leaving; see fireEvent.
        this.stats[6] = 33;
        this.stats[4] = 0;
        this.timer2 = 0;
    }

    /**
     * As read by checkProximity and fireEvent: stats[3] is the trigger mode, stats[4] the enter
     * event, and stats[5] how many params go to the enter event.
     */
    public final void setAnim(int animId, int eventId, int frameId) {
        this.stats[3] = (short)animId;
        this.stats[5] = (short)eventId;
        this.stats[4] = (short)frameId;
    }


    /**
     * Removes the entity when the countdown in stats[1] reaches 0. Kind 1 also clears the static
     * enabled flag at that point.
     */
    private void updateState() {
        int remaining = this.stats[1];
        if (remaining != 32760) {
            --remaining;
        }
        int kind = this.stats[0];
        if (remaining <= 0) {
            if (kind == 1) {
                enabled = false;
            }
            GameRenderer.removeEntity(this);
            return;
        }
        switch (kind) {
            case 0: {
                // timer2 is reset to 1 and so reaches 0 again on the next call, which makes kind 0
                // rise by 3 every tick.
                --this.timer2;
                if (this.timer2 <= 0) {
                    this.posY -= 3;
                    this.timer2 = 1;
                    break;
                }
                break;
            }
        }
        this.stats[1] = (short)remaining;
    }

    private void reset() {
        this.state = 0;
        this.stats[0] = 0;
    }

    /**
     * Integer.MIN_VALUE in posX means nothing to show; draw3 checks for it.
     */
    private void followTarget() {
        Entity targetRef = GameRenderer.target;
        if (targetRef == null) {
            this.posX = Integer.MIN_VALUE;
            return;
        }
        int flags = targetRef.flags;
        // Tracking starts only for targets that carry a 0x8e000 flag and report isActiveTarget.
        // Switching it on resets the tick counter in stats[0].
        if ((flags & 0x8e000) != 0) {
            if (targetRef.isActiveTarget()) {
                if (this.state == 0) {
                    this.stats[0] = 0;
                    this.state = 1;
                }
            } else {
                this.state = 0;
            }
        } else {
            this.state = 0;
        }
        if (this.state != 0) {
            int[] targetBounds;
            int targetX = targetRef.posX;
            int targetY = targetRef.posY;
            // Flags 0x18 make the raw target position the aim point.
            if ((targetRef.flags & 0x18) != 0) {
                targetBounds = null;
            } else {
                switch (targetRef.type) {
                    case 2: {
                        if (targetRef.attrs[3] == 11 && targetRef.state == 0) {
                            targetBounds = GameRenderer.setRect(GameRenderer.scratchBox, targetRef.posX - 5, targetRef.posY - 5, 10, 10);
                            break;
                        }
                        targetBounds = targetRef.getPosition();
                        break;
                    }
                    case 12: {
                        Entity targetRef2 = targetRef;
                        targetBounds = GameRenderer.setRect(GameRenderer.scratchBox, targetRef2.stats[13], targetRef2.stats[14], 12, 12);
                        break;
                    }
                    case 31: {
                        targetBounds = GameRenderer.setRect(GameRenderer.scratchBox, targetRef.posX - 5, targetRef.posY - 5, 10, 10);
                        break;
                    }
                    case 32: {
                        targetBounds = GameRenderer.setRect(GameRenderer.scratchBox, targetRef.posX - 4, targetRef.posY - 4, 8, 8);
                        break;
                    }
                    case 33: {
                        targetBounds = GameRenderer.setRect(GameRenderer.scratchBox, targetRef.posX - 6, targetRef.posY - 6 - targetRef.params[0], 12, 12);
                        break;
                    }
                    case 35: {
                        Entity targetRef2 = targetRef;
                        int mapIdx = GameRenderer.sprites[targetRef2.typeIndex].frameAt(targetRef2.mapX, targetRef2.mapY);
                        targetBounds = GameRenderer.sprites[targetRef2.typeIndex].getHitRect(mapIdx, targetRef2.posX, targetRef2.posY);
                        if (targetRef2.attrs[2] == 2) {
                            if (targetRef2.canSeeTarget()) {
                                GameRenderer.player2.faceTowards(targetRef2.stats[9] + 20, targetRef2.stats[10] - 5);
                                GameRenderer.queueCommand(249, 67108864);
                                targetBounds = GameRenderer.setRect(GameRenderer.scratchBox, targetRef2.stats[9] - 4, targetRef2.stats[10] - 38, 12, 12);
                                break;
                            }
                            GameRenderer.queueCommand(345, 128);
                        } else {
                            int regionOff = GameRenderer.sprites[targetRef2.typeIndex].getOffset(mapIdx);
                            // Facing 3 shifts the rect left by twice the sprite offset.
                            if (targetRef2.getFacing() == 3) {
                                targetBounds[0] = targetBounds[0] - (regionOff << 1);
                            }
                        }
                        targetBounds = GameRenderer.setRect(GameRenderer.scratchBox, targetBounds[0], targetBounds[1], 12, 12);
                        break;
                    }
                    case 40: {
                        targetBounds = GameRenderer.setRect(GameRenderer.scratchBox, targetRef.posX, targetRef.posY + 4, 8, 8);
                        break;
                    }
                    default: {
                        targetBounds = targetRef.getPosition();
                    }
                }
            }
            int[] region = targetBounds;
            if (targetBounds != null) {
                // Bounds are read as x0, y0, x1, y1, and the aim point is their center.
                targetX = region[2] + region[0] >> 1;
                targetY = region[3] + region[1] >> 1;
            }
            if (this.posX == Integer.MIN_VALUE) {
                this.posX = targetX;
                this.posY = targetY;
            } else {
                // Moves halfway to the aim point each tick, so going from 0 toward 100 gives 50,
                // 75, 87.
                this.posX = this.posX + targetX >> 1;
                this.posY = this.posY + targetY >> 1;
            }
            // In state 2 the tick counter holds still.
            if (this.state != 2) {
                ++this.stats[0];
            }
            switch (this.state) {
                case 4: {
                    if (this.stats[0] >= this.stats[1]) {
                        this.setState4(5);
                    }
                    break;
                }
                case 5: {
                    this.advanceFrame();
                    if (this.isFrameDone()) {
                        this.setState4(6);
                    }
                    break;
                }
                case 6: {
                    this.advanceFrame();
                    break;
                }
            }
        } else {
            this.posX = Integer.MIN_VALUE;
        }
    }

    /**
     * followTarget tracks a target only while this is true: the target is shown (flag 0x10 clear)
     * and isAttackable still finds health left.
     */
    private boolean isActiveTarget() {
        return (this.flags & 0x10) == 0 && isAttackable(this);
    }

    private void setState4(int newState) {
        this.state = newState;
        this.stats[0] = 0;
        switch (this.state) {
            case 5: {
                this.setFrame(0);
                this.flags |= 0x1000;
                break;
            }
            case 6: {
                this.setFrame(1);
                // Clears 0x1000, which is set again on entering state 5.
                this.flags &= 0xFFFFEFFF;
                break;
            }
        }
    }

    private void smoothPosition() {
        Entity targetRef = GameRenderer.target;
        if (targetRef == null) {
            this.posX = Integer.MIN_VALUE;
            return;
        }
        int halfW = 0;
        int halfH = 0;
        int targetX = targetRef.posX;
        int targetY = targetRef.posY;
        int[] region = targetRef.getHoverPixels();
        if (region != null) {
            targetX = region[2] + region[0] >> 1;
            targetY = region[3] + region[1] >> 1;
            // Half extents are stored as bytes in attrs[0..1], so values over 127 wrap.
            halfW = Math.max(targetX - region[0], 0);
            halfH = Math.max(targetY - region[1], 0);
        }
        if (this.posX == Integer.MIN_VALUE) {
            this.posX = targetX;
            this.posY = targetY;
            this.attrs[0] = (byte)halfW;
            this.attrs[1] = (byte)halfH;
        } else {
            // Uses / 2, which rounds toward zero, while followTarget uses >> 1.
            this.posX = (this.posX + targetX) / 2;
            this.posY = (this.posY + targetY) / 2;
            this.attrs[0] = (byte)((this.attrs[0] + halfW) / 2);
            this.attrs[1] = (byte)((this.attrs[1] + halfH) / 2);
        }
        // attrs[2] cycles through 0..8 and drives the pulse in draw3.
        ++this.attrs[2];
        if (this.attrs[2] > 8) {
            this.attrs[2] = 0;
        }
    }


    private void draw3(Painter painter) {
        int priority;
        Entity targetRef = GameRenderer.target;
        if (this.posX != Integer.MIN_VALUE && targetRef != null && (priority = targetRef.getPriority()) != 0) {
            int colorBase = 0;
            if (GameRenderer.target.type == 12 || GameRenderer.target.type == 51) {
                colorBase = 6;
            } else if (GameRenderer.target.isInterrupted()) {
                colorBase = 3;
            }
            // Three colors per group, stepping with attrs[2]: 0..2 normal, 3..5 interrupted, 6..8
            // for types 12 and 51.
            int colorIdx = colorBase + this.attrs[2] % 3;
            painter.setColor(Palette.PALETTE_COLORS[colorIdx]);
            byte halfW = this.attrs[0];
            int halfH = this.attrs[1];
            // The radius is never below 10. Priority 1 draws a ring half as tall as it is wide.
            int radius = Math.max(Math.max(halfW, halfH), 10);
            if (priority == 1) {
                halfH = radius >> 1;
            }
            int rx;
            int ry;
            // The pulse adds 0,1,2,3,4,3,2,1,0 over the nine values of attrs[2]. For example,
            // halfW 6, halfH 4, priority 1 and attrs[2] 2 give rx 12, ry 7.
            if (this.attrs[2] < 4) {
                rx = radius + this.attrs[2];
                ry = halfH + this.attrs[2];
            } else {
                rx = radius + (8 - this.attrs[2]);
                ry = halfH + (8 - this.attrs[2]);
            }
            if (priority == 1) {
                painter.drawArc(this.posX - GameRenderer.cameraX - rx, this.posY - GameRenderer.cameraY - ry, rx << 1, ry << 1, 0, 360);
            } else if (priority == 2) {
                Sprite bracketSprite = GameRenderer.sprites[11];
                // Frames 13..15, or 16..18 when interrupted, cycling with tickCount.
                int frame = (GameRenderer.target.isInterrupted() ? 16 : 13) + GameRenderer.tickCount % 3;
                bracketSprite.drawFrame(frame, (this.posX - rx - GameRenderer.cameraX), this.posY - ry - GameRenderer.cameraY, 0);
                bracketSprite.drawFrame(frame, this.posX + rx - GameRenderer.cameraX, this.posY - ry - GameRenderer.cameraY, 4);
                bracketSprite.drawFrame(frame, this.posX - rx - GameRenderer.cameraX, this.posY + ry - GameRenderer.cameraY, 2);
                bracketSprite.drawFrame(frame, this.posX + rx - GameRenderer.cameraX, this.posY + ry - GameRenderer.cameraY, 3);
            }
        }
    }

    /**
     * The trigger box spans posX..posX+stats[1] and posY..posY+stats[2], edges included. Mode
     * stats[3]: 0 fires once on enter and once on exit, then sits in state 4 and never re-enters.
     * Mode 1 fires on every enter and exit. Mode 2 also repeats the enter event every tick while
     * inside.
     */
    private void checkProximity() {
        if ((this.flags & 8) != 0) return;
        if (GameRenderer.gameState == 1 || GameRenderer.gameState == 2) return;
        // Mode 0 in state 3 skips the check entirely.
        if (this.stats[3] == 0 && this.state == 3) return;

        boolean outOfRange = GameRenderer.player2.posX < this.posX
                || GameRenderer.player2.posX > this.posX + this.stats[1]
                || GameRenderer.player2.posY < this.posY
                || GameRenderer.player2.posY > this.posY + this.stats[2];

        if (outOfRange) {
            if (this.state == 2) {
                if (this.stats[3] == 0) {
                    this.changeState(4);
                } else {
                    this.changeState(3);
                }
                this.fireEvent(false);
                return;
            }
        } else {
            if (this.state != 2) {
                if (this.stats[3] == 2 || this.stats[3] == 1 || this.stats[3] == 0 && this.state != 4) {
                    this.changeState(2);
                    this.fireEvent(true);
                    return;
                }
            } else if (this.stats[3] == 2) {
                this.fireEvent(true);
            }
        }
    }

    /**
     * The stats[0] params are split at stats[5]: enter gets the first stats[5], exit gets the
     * rest. For example, stats[0] 5 and stats[5] 2 send params 0..1 on enter and params 2..4,
     * count 3, on exit. An empty list is passed as null with count 0.
     */
    private void fireEvent(boolean enter) {
        if (enter) {
            short eventId = this.stats[4];
            if (eventId > 0) {
                int[] params = null;
                if (this.stats[5] > 0) {
                    params = new int[this.stats[5]];
                    for (int i = 0; i < this.stats[5]; ++i) {
                        params[i] = this.params[i];
                    }
                }
                GameRenderer.dispatch(eventId, params, this.stats[5]);
            }
        } else {
            short eventId = this.stats[6];
            if (eventId > 0) {
                int[] params = null;
                int count = 0;
                if (this.stats[0] > 0 && (count = this.stats[0] - this.stats[5]) > 0) {
                    params = new int[count];
                    for (int i = 0; i < count; ++i) {
                        params[i] = this.params[i + this.stats[5]];
                    }
                }
                GameRenderer.dispatch(eventId, params, count);
            }
        }
    }


    private void changeState(int newState) {
        if (this.state == newState) {
            return;
        }
        this.state = newState;
    }

    /** Projectile setup: setFrame, sounds and movement parameters */
    public final void setTrajectory(int type, int sx, int sy, int sz,
            int tx, int ty, int tz, int targetId) {
        int delay = 0, baseSpeed = 0, speedRange = 0, blast = 0;
        int dx = tx - sx, dy = ty - sy, dz = tz - sz;
        // Types without a case keep baseSpeed 0, so their velocity is zero. They still get frame
        // 93 and sample 1 from the default below.
        switch (type) {
            case 0: baseSpeed = 35; break;
            case 1: baseSpeed = 35; speedRange = 20; delay = 10; blast = 5; break;
            case 2: baseSpeed = 35; delay = 30; speedRange = 0;
                // Only one bump applies because the higher threshold is tested first: +40 at bestM
                // 600, +20 at 400.
                if (GameRenderer.bestM >= 600) delay += 40;
                else if (GameRenderer.bestM >= 400) delay += 20; break;
            case 3: baseSpeed = 35; speedRange = 10; delay = 40; blast = 2; break;
            case 6: baseSpeed = 35; blast = 5; break;
            case 8: baseSpeed = 35; speedRange = 0; delay = 40; blast = 1; break;
            case 9: baseSpeed = 35; blast = 5; break;
            case 12:
                // This is the same id that enables the blast bonus on hit.
                if (targetId == 16000 && GameRenderer.bestM >= 100) {
                    baseSpeed = 13;
                } else {
                    baseSpeed = 11;
                }
                speedRange = 5; delay = 5; blast = 0; break;
            case 13: baseSpeed = 15; speedRange = 10; delay = 5; blast = 0; break;
            case 14: baseSpeed = 35; speedRange = 50; delay = 15; blast = 5; break;
            case 15: baseSpeed = 35; speedRange = 0; delay = 80; blast = 3; break;
            case 17: baseSpeed = 35; speedRange = 100; delay = 8; blast = 10; break;
            case 18: baseSpeed = 35; speedRange = 15; delay = 15; blast = 0; break;
            case 20: baseSpeed = 35; break;
            case 21: baseSpeed = 8; speedRange = 15; delay = 1; break;
            case 22: baseSpeed = 8; speedRange = 5; delay = 1; break;
            case 23: baseSpeed = 15; speedRange = 5; delay = 1; blast = 0; break;
            case 25: baseSpeed = 13; speedRange = 15; delay = 1; blast = 5; break;
            case 16:
            case 30:
                baseSpeed = 35;
                break;
            case 26:
                baseSpeed = 35; blast = 10; break;
        }
        // no horizontal offset: pick a random diagonal direction
        if (dx == 0 && dy == 0) {
            dx = GameRenderer.randomBelow(2) > 0 ? 1 : -1;
            int r = GameRenderer.randomBelow(2);
            if (r > 0) dy = 1;
            if (r == 0) dy = -1;
        }
        // The shift binds looser than the addition, so this is isqrt((dx*dx+dy*dy)<<6). dx and dy
        // are never both zero here, so the argument is at least 128.
        int dist = GameRenderer.isqrt(dx * dx + dy * dy << 6);
        // dist is eight times the horizontal length, so scale works out to about
        // baseSpeed*64/length. Example: dx=30, dy=40 gives dist=isqrt(160000)=400 and
        // scale=143360/3200=44. That makes vx=1320 and vy=1760, i.e. 20.6 and 27.5 px per tick,
        // about 34 in total. Integer division truncates scale, so the real speed sits slightly
        // under baseSpeed. vz uses the same scale, so climb is relative to horizontal length, not
        // part of a 3D unit vector.
        int scale = (baseSpeed << 6 << 6) / (dist << 3);
        int vx = dx * scale, vy = dy * scale, vz = dz * scale;
        // Projectile slots: 0 type, 1 id of the firing entity, 2 speedRange (handed to handleEvent),
        // 3 delay, 4 value passed to findSpriteOnLine. Slots 5-7 hold x, y and height in 1/64 px,
        // 8-10 their per-tick velocity, 11 height acceleration, 12 accumulated height speed, 14
        // tick count and 15 blast amount.
        int[] p = params;
        p[0] = (short) type;
        state = 0;
        // updateProjectile looks this id up as the firing entity, both to exclude it from the line
        // check and for the side test.
        p[1] = targetId;
        p[5] = sx << 6;
        p[6] = sy << 6;
        p[7] = sz << 6;
        posX = sx;
        posY = sy;
        p[14] = 0;
        // The casts to short hold while a component stays near baseSpeed*64. A baseSpeed above
        // about 500 would wrap.
        p[8] = (short) vx;
        p[9] = (short) vy;
        p[10] = (short) vz;
        typeIndex = 0;
        p[2] = speedRange;
        p[3] = delay;
        p[13] = 0;
        p[15] = blast;
        switch (type) {
            case 0: setFrame(0); p[4] = 2; GameRenderer.playSample(2); break;
            case 1: case 3: setFrame(85); p[4] = 3; GameRenderer.playSample(5); break;
            case 2: setFrame(36); p[4] = 3; GameRenderer.playSample(5); break;
            case 6: setFrame(93); p[4] = 4; GameRenderer.playSample(1); break;
            case 8: setFrame(7); p[4] = 3; GameRenderer.playSample(5); break;
            case 9: setFrame(8); p[4] = 2; GameRenderer.playSample(1); break;
            case 16: setFrame(8); p[4] = 2; GameRenderer.playSample(1); break;
            case 12: setFrame(28); p[4] = 3; break;
            case 13: setFrame(32); p[4] = 3; break;
            case 14: setFrame(40); p[4] = 3; GameRenderer.playSample(2); break;
            case 15: setFrame(85); p[4] = 3; GameRenderer.playSample(2); break;
            case 17: setFrame(103); p[4] = 3; GameRenderer.playSample(2); break;
            case 18: setFrame(44); p[4] = 3; break;
            case 20: setFrame(89); p[4] = 3; GameRenderer.playSample(5); break;
            // A negative p[11] is added to p[12] each tick and p[12] to the height, so the shot
            // rises and falls until p[7] drops below zero and counts as a hit.
            case 21: setFrame(16); p[4] = 5; p[11] = -32; break;
            case 22: setFrame(19); p[4] = 5; p[11] = -32; break;
            case 23: setFrame(97); p[4] = 3; GameRenderer.playSample(10); break;
            case 25: setFrame(68); p[4] = 5; p[11] = -50;
                GameRenderer.playSample(10); break;
            case 26: setFrame(8); p[4] = 2; GameRenderer.playSample(12); break;
            case 30: setFrame(8); p[4] = 2; GameRenderer.playSample(11); break;
            default: setFrame(93); GameRenderer.playSample(1); p[4] = 3; break;
        }
    }

    /** Projectile flight: move, check hit, spawn impact. */
    private void updateProjectile() {
        advanceFrame();
        // The frame still advances while 0x40 is set, but movement and collision are frozen.
        if ((flags & 0x40) != 0) return;
        int[] p = params;
        int type = p[0];
        // integrate movement in fixed point (1<<6)
        p[5] += p[8];
        p[6] += p[9];
        p[7] += p[10];
        if (p[11] != 0) {
            p[12] += p[11];
            p[7] += p[12];
        }
        int prevX = posX, prevY = posY;
        posX = p[5] >> 6;
        posY = p[6] >> 6;
        p[14]++;
        boolean hit = false;
        // hide the shooter from the line check
        Entity self = GameRenderer.findEntityById(p[1]);
        int savedFlags = 0;
        if (self != null) {
            savedFlags = self.flags;
            self.flags |= 0x80;
        }
        // 2: sprite on the line, 1: blocked by tiles
        int tile = 0;
        // The sprite check runs first, and the tile trace runs only when no sprite is on the
        // segment. So tile==2 wins even if a wall is also crossed.
        if (GameRenderer.findSpriteOnLine(prevX, prevY, posX, posY,
                p[4])) tile = 2;
        else if (GameRenderer.traceTileLine(prevX, prevY, posX, posY,
                1)) tile = 1;
        if (self != null) self.flags = savedFlags;
        // y is lifted by the height so effects appear where the projectile is drawn, not at its
        // ground point.
        int sx = posX, sy = posY - (p[7] >> 6);
        Entity targetEnt = null;
        // Height below zero counts as a hit even with nothing on the line, which ends arcing shots
        // at the ground.
        if (tile != 0 || p[7] < 0) {
            if (tile == 2) {
                targetEnt = GameRenderer.entities[GameRenderer.hitIndex];
                // shooter and target on the same side do not hit each other
                Entity firingEnt = GameRenderer.findEntityById(p[1]);
                // A shooter that is gone, or the id 16000, has no side: the shot hits.
                if (firingEnt == null) {
                    firingEnt = this;
                }
                // Allied pairs are: 0x2000 with 0x2000 or 0x8000, and 0x20000 or 0x10000 with
                // either of those two. Two 0x8000 entities are not allied. When allied, hit stays
                // false and the projectile flies on through the target.
                boolean ok = false;
                ok |= (firingEnt.flags & 0x2000) != 0
                        && (targetEnt.flags & 0x2000) != 0;
                ok |= (firingEnt.flags & 0x2000) != 0
                        && (targetEnt.flags & 0x8000) != 0;
                ok |= (firingEnt.flags & 0x8000) != 0
                        && (targetEnt.flags & 0x2000) != 0;
                ok |= (firingEnt.flags & 0x20000) != 0
                        && (targetEnt.flags & 0x20000) != 0;
                ok |= (firingEnt.flags & 0x20000) != 0
                        && (targetEnt.flags & 0x10000) != 0;
                ok |= (firingEnt.flags & 0x10000) != 0
                        && (targetEnt.flags & 0x20000) != 0;
                ok |= (firingEnt.flags & 0x10000) != 0
                        && (targetEnt.flags & 0x10000) != 0;
                if (ok) {
                    // friendly fire: continue
                } else {
                    // The projectile is stepped back to its previous position before handleEvent
                    // receives it, and the bonus effect below is placed there too.
                    posX = prevX;
                    posY = prevY;
                    targetEnt.handleEvent(p[0], p[2], this);
                    if (targetEnt.type == 12
                            && GameRenderer.isFlagSet(8)
                            && firingEnt != null
                            && firingEnt.type == 0) {
                        if (type == 12
                                || type == 13) {
                            GameRenderer.triggerAction(8, 586, 0);
                        } else {
                            GameRenderer.lowerFlag(8);
                        }
                    }
                    hit = true;
                    sx = targetEnt.posX;
                    sy = targetEnt.posY - (p[7] >> 6);
                    // The blast bonus applies only to shots whose p[1] is 16000, with p[15] > 0,
                    // against targets having any bit of 0xce000. A target with 0x2000 must also
                    // not be reloading. p[15] is both shown by the effect and added to counter 40.
                    if (p[1] == 16000 && p[15] > 0
                            && (targetEnt.flags & 0xce000) != 0
                            && ((targetEnt.flags & 0x2000) == 0
                            || !targetEnt.isReloading())) {
                        Entity fx = GameRenderer.createEntity(13);
                        fx.setup(posX, posY - 74, 10, 317);
                        fx.setAnim(-1, 1, p[15]);
                        GameRenderer.addEntity(fx);
                        GameRenderer.addCounter(40, p[15]);
                    }
                }
            } else hit = true;
        }
        // Hit types with no case below spawn no impact but are still removed.
        Entity impact;
        if (hit) {
            switch (type) {
                case 0:
                    impact = GameRenderer.createEntity(200);
                    impact.spawnEffectAt(sx, sy, 42, 43);
                    GameRenderer.addEntity(impact);
                    break;
                case 2:
                    impact = GameRenderer.createEntity(200);
                    impact.spawnEffectAt(sx, sy, 38, 39);
                    GameRenderer.addEntity(impact);
                    break;
                case 1: case 3: case 15:
                    impact = GameRenderer.createEntity(200);
                    impact.spawnEffectAt(sx, sy, 87, 88);
                    GameRenderer.addEntity(impact);
                    break;
                case 6:
                    impact = GameRenderer.createEntity(200);
                    impact.spawnEffectAt(sx, sy, 96, 7);
                    GameRenderer.addEntity(impact);
                    break;
                case 9: case 16: case 26: case 30:
                    impact = GameRenderer.createEntity(200);
                    impact.spawnEffectAt(sx, sy, 8, 9);
                    GameRenderer.addEntity(impact);
                    break;
                case 8:
                    impact = GameRenderer.createEntity(200);
                    impact.spawnEffectAt(sx, sy, 11, 10);
                    GameRenderer.addEntity(impact);
                    break;
                case 12:
                    impact = GameRenderer.createEntity(200);
                    impact.spawnEffectAt(sx, sy, 30, 31);
                    GameRenderer.addEntity(impact);
                    break;
                case 13: case 23:
                    impact = GameRenderer.createEntity(200);
                    impact.spawnEffectAt(sx, sy, 34, 35);
                    GameRenderer.addEntity(impact);
                    break;
                case 17:
                    impact = GameRenderer.createEntity(200);
                    impact.spawnEffectAt(sx, sy, 103, 104);
                    GameRenderer.addEntity(impact);
                    break;
                case 18:
                    impact = GameRenderer.createEntity(200);
                    impact.spawnEffectAt(sx, sy, 46, 47);
                    GameRenderer.addEntity(impact);
                    break;
                case 20:
                    impact = GameRenderer.createEntity(200);
                    impact.spawnEffectAt(sx, sy, 96, 92);
                    GameRenderer.addEntity(impact);
                    break;
                case 21:
                    // A hit below ground creates entity 41; any other hit leaves a type 5 entity
                    // showing frame 18.
                    if (p[7] < 0) {
                        impact = GameRenderer.createEntity(41);
                    } else {
                        impact = GameRenderer.createEntity(5);
                        impact.flags |= 0x1800;
                        impact.typeIndex = 0;
                        impact.setFrame(18);
                    }
                    impact.posX = sx;
                    impact.posY = sy;
                    GameRenderer.addEntity(impact);
                    break;
                case 22:
                    impact = GameRenderer.createEntity(5);
                    impact.flags |= 0x1800;
                    impact.typeIndex = 0;
                    impact.setFrame(21);
                    impact.posX = sx;
                    impact.posY = sy;
                    GameRenderer.addEntity(impact);
                    break;
                case 25:
                    // Ground hits place the effect at sy, other hits 40 px lower.
                    if (p[7] < 0) {
                        spawnEffect(sx, sy);
                    } else {
                        spawnEffect(sx, sy + 40);
                    }
                    break;
                case 14:
                    impact = GameRenderer.createEntity(200);
                    impact.spawnEffectAt(sx, sy, 42, 43);
                    GameRenderer.addEntity(impact);
                    // The cloud only spawns for a sprite hit; a tile or ground hit has no
                    // targetEnt.
                    if (targetEnt != null) {
                        // cloud of 16 parts spreading out in a circle
                        Entity gas = GameRenderer.createEntity(205);
                        gas.setLocation(targetEnt.posX, targetEnt.posY);
                        // The cloud carries the firing entity id on.
                        gas.params[0] = p[1];
                        int gsize = 60;
                        // The cloud radius is 60, 85 from bestM 700, and 110 from 800.
                        if (GameRenderer.bestM >= 800) {
                            gsize += 50;
                        } else if (GameRenderer.bestM >= 700) {
                            gsize += 25;
                        }
                        for (int i = 0; i < 16; i++) {
                            // The id is stored even when findEntityById returns null; that slot's
                            // x and y steps then keep their previous values.
                            int pid = GameRenderer.newEntityId(5);
                            gas.stats[3 + i * 3] = (short) pid;
                            Entity part = GameRenderer.findEntityById(pid);
                            if (part != null) {
                                part.typeIndex = 0;
                                part.setFrame(76);
                                part.posX = gas.posX;
                                part.posY = gas.posY;
                                int tx = gas.posX + gsize * GameRenderer.cosDeg(i * 22) / 65536;
                                // (v<<1)/4 halves the y offset, so the ring is flattened
                                // vertically.
                                int ty = gas.posY + (gsize * GameRenderer.sinDeg(i * 22) / 65536 << 1) / 4;
                                gas.stats[3 + i * 3  + 1] = (short) ((tx - gas.posX) / 8);
                                gas.stats[3 + i * 3  + 2] = (short) ((ty - gas.posY) / 8);
                            }
                        }
                        GameRenderer.addEntity(gas);
                    }
                    break;
            }
            GameRenderer.removeEntity(this);
            return;
        }
        // still flying: leave trail particles
        switch (type) {
            case 0:
                impact = GameRenderer.createEntity(5);
                impact.typeIndex = 0;
                impact.setFrame(1);
                impact.flags |= 0x800;
                impact.posX = posX - (p[8] >> 6)
                        + GameRenderer.randomRange(-2, 2);
                // The shift applies to the sum: (p[7] + p[9]) >> 6.
                impact.posY = posY - (p[7] + p[9] >> 6)
                        + GameRenderer.randomRange(-2, 2);
                GameRenderer.addEntity(impact);
                break;
            case 1: case 3: case 15:
                impact = GameRenderer.createEntity(5);
                impact.typeIndex = 0;
                impact.setFrame(86);
                impact.flags |= 0x800;
                impact.posX = posX - (p[8] >> 1 >> 6)
                        + GameRenderer.randomRange(-2, 2);
                impact.posY = posY - (p[7] - (p[9] >> 1) >> 6)
                        + GameRenderer.randomRange(-2, 2);
                GameRenderer.addEntity(impact);
                impact = GameRenderer.createEntity(5);
                impact.typeIndex = 0;
                impact.setFrame(86);
                impact.flags |= 0x800;
                impact.posX = posX - (p[8] >> 2 >> 6)
                        + GameRenderer.randomRange(-2, 2);
                impact.posY = posY - (p[7] - (p[9] >> 2) >> 6)
                        + GameRenderer.randomRange(-2, 2);
                GameRenderer.addEntity(impact);
                break;
            case 6:
                impact = GameRenderer.createEntity(5);
                impact.typeIndex = 0;
                impact.setFrame(94);
                impact.flags |= 0x800;
                impact.posX = posX - (p[8] >> 1 >> 6)
                        + GameRenderer.randomRange(-2, 2);
                impact.posY = posY - (p[7] - (p[9] >> 1) >> 6)
                        + GameRenderer.randomRange(-2, 2);
                GameRenderer.addEntity(impact);
                impact = GameRenderer.createEntity(5);
                impact.typeIndex = 0;
                impact.setFrame(94);
                impact.flags |= 0x800;
                impact.posX = posX - (p[8] >> 2 >> 6)
                        + GameRenderer.randomRange(-2, 2);
                impact.posY = posY - (p[7] - (p[9] >> 2) >> 6)
                        + GameRenderer.randomRange(-2, 2);
                GameRenderer.addEntity(impact);
                break;
            case 2:
                impact = GameRenderer.createEntity(5);
                impact.typeIndex = 0;
                impact.setFrame(37);
                impact.flags |= 0x800;
                impact.posX = posX - (p[8] >> 1 >> 6)
                        + GameRenderer.randomRange(-2, 2);
                impact.posY = posY - (p[7] - (p[9] >> 1) >> 6)
                        + GameRenderer.randomRange(-2, 2);
                GameRenderer.addEntity(impact);
                impact = GameRenderer.createEntity(5);
                impact.typeIndex = 0;
                impact.setFrame(37);
                impact.flags |= 0x800;
                impact.posX = posX - (p[8] >> 2 >> 6)
                        + GameRenderer.randomRange(-2, 2);
                impact.posY = posY - (p[7] - (p[9] >> 2) >> 6)
                        + GameRenderer.randomRange(-2, 2);
                GameRenderer.addEntity(impact);
                break;
            case 8:
                impact = GameRenderer.createEntity(5);
                impact.typeIndex = 0;
                impact.setFrame(81);
                impact.flags |= 0x800;
                impact.posX = posX - (p[8] >> 1 >> 6)
                        + GameRenderer.randomRange(-2, 2);
                impact.posY = posY - (p[7] - (p[9] >> 1) >> 6)
                        + GameRenderer.randomRange(-2, 2);
                GameRenderer.addEntity(impact);
                break;
            case 12:
                impact = GameRenderer.createEntity(5);
                impact.typeIndex = 0;
                impact.setFrame(29);
                impact.flags |= 0x800;
                impact.posX = posX;
                impact.posY = posY - (p[7] >> 6);
                GameRenderer.addEntity(impact);
                break;
            case 13: case 23:
                impact = GameRenderer.createEntity(5);
                impact.typeIndex = 0;
                impact.setFrame(33);
                impact.flags |= 0x800;
                impact.posX = posX;
                impact.posY = posY - (p[7] >> 6);
                GameRenderer.addEntity(impact);
                break;
            case 14:
                impact = GameRenderer.createEntity(5);
                impact.typeIndex = 0;
                impact.setFrame(41);
                impact.flags |= 0x800;
                impact.posX = posX - (p[8] >> 1 >> 6)
                        + GameRenderer.randomRange(-2, 2);
                impact.posY = posY - (p[7] - (p[9] >> 1) >> 6)
                        + GameRenderer.randomRange(-2, 2);
                GameRenderer.addEntity(impact);
                break;
            case 9: case 16: case 26: case 30:
                impact = GameRenderer.createEntity(5);
                impact.typeIndex = 0;
                impact.setFrame(10);
                impact.flags |= 0x800;
                impact.posX = posX - (p[8] >> 1 >> 6)
                        + GameRenderer.randomRange(-2, 2);
                impact.posY = posY - (p[7] - (p[9] >> 1) >> 6)
                        + GameRenderer.randomRange(-2, 2);
                GameRenderer.addEntity(impact);
                break;
            case 17:
                impact = GameRenderer.createEntity(5);
                impact.typeIndex = 0;
                impact.setFrame(101);
                impact.flags |= 0x800;
                impact.posX = posX - (p[8] >> 1 >> 6)
                        + GameRenderer.randomRange(-2, 2);
                impact.posY = posY - (p[7] - (p[9] >> 1) >> 6)
                        + GameRenderer.randomRange(-2, 2);
                GameRenderer.addEntity(impact);
                break;
            case 18:
                impact = GameRenderer.createEntity(5);
                impact.typeIndex = 0;
                impact.setFrame(45);
                impact.flags |= 0x800;
                impact.posX = posX - (p[8] >> 1 >> 6)
                        + GameRenderer.randomRange(-2, 2);
                impact.posY = posY - (p[7] - (p[9] >> 1) >> 6)
                        + GameRenderer.randomRange(-2, 2);
                GameRenderer.addEntity(impact);
                impact = GameRenderer.createEntity(5);
                impact.typeIndex = 0;
                impact.setFrame(45);
                impact.flags |= 0x800;
                impact.posX = posX - (p[8] >> 2 >> 6)
                        + GameRenderer.randomRange(-2, 2);
                impact.posY = posY - (p[7] - (p[9] >> 2) >> 6)
                        + GameRenderer.randomRange(-2, 2);
                GameRenderer.addEntity(impact);
                break;
            case 20:
                impact = GameRenderer.createEntity(5);
                impact.typeIndex = 0;
                impact.setFrame(89);
                impact.flags |= 0x800;
                impact.posX = posX - (p[8] >> 1 >> 6)
                        + GameRenderer.randomRange(-2, 2);
                impact.posY = posY - (p[7] - (p[9] >> 1) >> 6)
                        + GameRenderer.randomRange(-2, 2);
                GameRenderer.addEntity(impact);
                impact = GameRenderer.createEntity(5);
                impact.typeIndex = 0;
                impact.setFrame(91);
                impact.flags |= 0x800;
                impact.posX = posX - (p[8] >> 2 >> 6)
                        + GameRenderer.randomRange(-2, 2);
                impact.posY = posY - (p[7] - (p[9] >> 2) >> 6)
                        + GameRenderer.randomRange(-2, 2);
                GameRenderer.addEntity(impact);
                break;
            case 21:
                impact = GameRenderer.createEntity(5);
                impact.typeIndex = 0;
                impact.setFrame(17);
                impact.flags |= 0x800;
                impact.posX = posX - (p[8] >> 1 >> 6)
                        + GameRenderer.randomRange(-2, 2);
                impact.posY = posY - (p[7] - (p[9] >> 1) >> 6)
                        + GameRenderer.randomRange(-2, 2);
                GameRenderer.addEntity(impact);
                impact = GameRenderer.createEntity(5);
                impact.typeIndex = 0;
                impact.setFrame(17);
                impact.flags |= 0x800;
                impact.posX = posX - (p[8] >> 2 >> 6)
                        + GameRenderer.randomRange(-2, 2);
                impact.posY = posY - (p[7] - (p[9] >> 2) >> 6)
                        + GameRenderer.randomRange(-2, 2);
                GameRenderer.addEntity(impact);
                break;
            case 22:
                impact = GameRenderer.createEntity(5);
                impact.typeIndex = 0;
                impact.setFrame(20);
                impact.flags |= 0x800;
                impact.posX = posX - (p[8] >> 2 >> 6);
                impact.posY = posY - (p[7] - (p[9] >> 2) >> 6);
                GameRenderer.addEntity(impact);
                break;
            case 25:
                impact = GameRenderer.createEntity(5);
                impact.typeIndex = 0;
                impact.setFrame(69);
                impact.flags |= 0x800;
                impact.posX = posX - (p[8] >> 1 >> 6)
                        + GameRenderer.randomRange(-2, 2);
                impact.posY = posY - (p[7] - (p[9] >> 1) >> 6)
                        + GameRenderer.randomRange(-2, 2);
                GameRenderer.addEntity(impact);
                break;
        }
    }

    private void dieAndSpawnBurst() {
        if (typeIndex >= 0) {
            advanceFrame();
        }

        if ((flags & 0x40) != 0) {
            return;
        }

        int linkIndex;
        int candidateX;

        // Each call while stats[0] < 8 fires another burst; the first call after the eighth
        // removes this entity and its linked ones.
        if (stats[0] < 8) {
            stats[0]++;

            // stats holds 16 triples from index 3: an entity id and an x/y offset; ids with no
            // entity are skipped.
            for (int i = 0; i < 16; i++) {
                Entity linked;
                if ((linked = GameRenderer.findEntityById(stats[3 + i * 3])) == null) {
                    continue;
                }

                linked.posX += stats[3 + i * 3 + 1];
                linked.posY += stats[3 + i * 3 + 2];
            }

            final Entity self = this;
            int blastRadius = 60;
            // Radius 60, 85 or 110 depending on bestM; compared squared, so 110 becomes 12100.
            if (GameRenderer.bestM >= 800) {
                blastRadius += 50;
            } else if (GameRenderer.bestM >= 700) {
                blastRadius += 25;
            }
            final int blastRadiusS = blastRadius * blastRadius;

            // Temporary hit source handed to handleEvent; it exists only for the loop and is removed
            // right after.
            Entity cm = GameRenderer.createEntity(11);
            cm.typeIndex = 0;
            cm.params[0] = 24;
            cm.params[1] = self.params[0];
            cm.params[3] = 10;
            GameRenderer.addEntity(cm);

            for (int i = GameRenderer.firstActor; i < GameRenderer.spriteCount; i++) {
                Entity candidate;
                // Candidates need at least one of bits 13 to 15 (57344) and neither 128 nor 1024.
                if ((GameRenderer.entities[i].flags & (128 | 1024)) != 0
                        || (GameRenderer.entities[i].flags & 57344) == 0) {
                    continue;
                }

                candidate = GameRenderer.entities[i];

                if (candidate.type == 35) {
                    continue;
                }

                if (candidate.type == 51) {
                    continue;
                }

                if (candidate.type == 12
                        && (candidate.attrs[16] & 16) != 0) {
                    continue;
                }

                // candidateX and linkIndex hold the x and y distance here.
                candidateX = self.posX - candidate.posX;
                linkIndex = self.posY - candidate.posY;

                if (candidateX * candidateX + linkIndex * linkIndex >= blastRadiusS) {
                    continue;
                }

                GameRenderer.entities[i].handleEvent(24, 30, cm);
            }

            GameRenderer.removeEntity(cm);
        } else {
            for (int i = 0; i < 16; i++) {
                Entity linked;
                if ((linked = GameRenderer.findEntityById(stats[3 + i * 3])) == null) {
                    continue;
                }

                GameRenderer.removeEntity(linked);
            }

            GameRenderer.removeEntity(this);
        }
    }


    private void updateAi() {
        advanceFrame();
        int band;

        // Flag 64 freezes everything including the cooldown; flag 16 and being off screen stop
        // behaviour, but the cooldown in stats[0] still counts down.
        if ((flags & 64) != 0) {
            return;
        }

        if (stats[0] > 0) {
            stats[0]--;
        }

        if ((flags & 16) != 0) {
            return;
        }

        if (!isOnScreen()) {
            return;
        }

        switch (state) {
            case 0: {
                final Entity self = this;
                Entity nearest;

                if ((nearest = findNearestTarget()) != null
                        && self.isPathClear(nearest, self.posX, self.posY)) {
                    // Bands 0 to 2 engage; band 3 and beyond stays idle.
                    if ((band = self.getDistanceBand(nearest, 80, 100, 140)) != 0
                            && band != 1
                            && band != 2) {
                        if (self.mapX != 0) {
                            self.setFrame(0);
                        }
                        break;
                    }
                    self.setState5(1);
                    self.target = nearest;
                }
                break;
            }
            case 1: {
                final Entity self = this;

                if (isFrameDone()) {
                    self.setState5(2);
                }
                break;
            }
            case 2: {
                final Entity self = this;

                Entity t = target;

                // In game state 3 the unit drops player2 as its target and looks for another.
                if (GameRenderer.gameState == 3
                        && self.target == GameRenderer.player2) {
                    t = null;
                }

                if (t == null
                        || !isAttackable(t)) {
                    t = self.findNearestTarget();
                }

                if (t == null
                        || !self.isPathClear(t, self.posX, self.posY)) {
                    setState5(4);
                    target = null;
                } else {
                    self.faceTarget(t);

                    self.mapX = 13 + self.getFacing();
                    target = t;

                    // Bands 0 and 1 attack once the cooldown ends; band 2 keeps tracking; band 3
                    // or more gives up.
                    if ((band = self.getDistanceBand(target, 80, 100, 140)) == 0
                            || band == 1) {
                        if (self.stats[0] <= 0) {
                            setState5(3);
                        }
                    } else if (band >= 3) {
                        setState5(4);
                        target = null;
                    }
                }

                break;
            }
            case 3: {
                final Entity self = this;

                if (isFrameDone()) {
                    // Each finished attack starts a 20-tick cooldown.
                    self.stats[0] = 20;
                    self.setState5(2);
                } else {
                    if (self.attrs[2] == 1) {
                        // Fires on odd frames only, at most once per frame value; stats[2] holds
                        // the last frame that fired.
                        if (self.stats[2] == self.mapY || self.mapY % 2 != 1) {
                            break;
                        }

                        Entity target, effect;
                        int animId;
                        int[] offset;

                        if ((target = self.target) != null
                                && isAttackable(target)) {
                            self.faceTarget(target);
                            self.mapX = 5 + self.getFacing();

                            effect = GameRenderer.createEntity(11);

                            animId = GameRenderer.sprites[self.typeIndex].frameAt(5 + self.getFacing(),
                                    self.mapY);

                            offset = GameRenderer.sprites[self.typeIndex].getPos(animId, self.posX, self.posY);

                            effect.setTrajectory(22, offset[0], offset[1] + 30, 30, target.posX, target.posY, 70, self.owner);
                            GameRenderer.addEntity(effect);

                            if (target.type == 12) {
                                target.retaliate(effect);
                            }
                        } else {
                            self.stats[0] = 20;
                            self.setState5(2);
                        }

                        self.stats[2] = (short) self.mapY;
                    }
                    else if (self.attrs[2] == 0) {
                        Entity target, effect;

                        if (self.mapY != 1) {
                            break;
                        }

                        if ((target = self.target) == null) {
                            break;
                        }

                        self.faceTarget(target);
                        self.mapX = 5 + self.getFacing();

                        effect = GameRenderer.createEntity(11);
                        effect.setTrajectory(21, self.posX, self.posY, 40, target.posX, target.posY, 70, self.owner);
                        GameRenderer.addEntity(effect);

                        if (target.type == 12) {
                            target.retaliate(effect);
                        }
                    }
                }
                break;
            }
            case 4: {
                Entity self = this;
                if (isFrameDone()) {
                    self.setState5(0);
                }
                break;
            }
            case 5: {
                Entity self = this;
                if (isFrameDone()) {
                    self.setState5(6);
                }
                break;
            }
            case 6: {
                Entity self = this;
                stats[1]--;
                if (self.stats[1] <= 0) {
                    self.setState5(7);
                }
                break;
            }
            case 7: {
                Entity self = this;
                if (isFrameDone()) {
                    self.setState5(0);
                }
                break;
            }
            case 8: {
                Entity self = this;
                if (isFrameDone()) {
                    GameRenderer.removeEntity(self);
                }
                break;
            }
        }
    }

    private int[] getVisionArea() {
        if ((flags & 1024) != 0) {
            return null;
        }
        // 46 by 17 box starting 23 left of and 11 above the position; flag 1024 gives no area.
        return GameRenderer.setRect(GameRenderer.scratchBox, posX - 23, posY - 11, 46, 17);
    }

    /**
     * Entering the current state is a no-op, so its animation is not restarted. Facing is updated
     * first so the facing-based frames use the new direction.
     */
    private void setState5(int newState) {
        if (newState == state) {
            return;
        }
        // -4097 clears bit 4096.
        flags &= -4097;
        state = newState;

        if (target != null) {
            faceTarget(target);
        }

        switch (state) {
            case 0: {
                setFrame(0);
                break;
            }
            case 1: {
                setFrame(1 + getFacing());
                break;
            }
            case 2: {
                setFrame(13 + getFacing());
                break;
            }
            case 3: {
                setFrame(5 + getFacing());
                break;
            }
            case 4: {
                setFrame(9 + getFacing());
                break;
            }
            case 5: {
                if (target != null) {
                    target = null;
                }
                if (attrs[2] == 0) {
                    GameRenderer.queueCommand(349, 256);
                } else if (attrs[2] == 1) {
                    GameRenderer.queueCommand(350, 256);
                }
                setFrame(18);
                break;
            }
            case 6: {
                setFrame(19);
                break;
            }
            case 7: {
                setFrame(20);
                break;
            }
            case 8:
                setFrame(17);
                break;
        }
    }

    /**
     * stats needs at least 11 entries. type and duration are kept as bytes; a duration of 0 or
     * above 127 never counts down in updateStride. Types not listed keep the current mapX.
     */
    public final void setType(short type, int startX, int startY, int x, int y, int duration) {
        typeIndex = 14;
        attrs[0] = (byte) type;
        attrs[1] = (byte) duration;
        attrs[2] = 0;
        attrs[3] = 1;
        stats[1] = (short) startX;
        stats[2] = (short) startY;
        stats[9] = (short) x;
        stats[10] = (short) y;
        params[0] = 0;
        switch (type) {
            case 1:
                mapX = 14;
                break;
            case 2:
                mapX = 18;
                break;
            case 3:
                mapX = 19;
                break;
            case 4:
                mapX = 20;
                break;
            case 5:
                mapX = 21;
                break;
            case 6:
                mapX = 7;
                break;
            case 7:
                mapX = 8;
                break;
            case 8:
                mapX = 10;
                break;
            case 9:
            case 10:
                mapX = 0;
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                mapX = 1;
                break;
            case 16:
            case 17:
            case 18:
            case 19:
                mapX = 2;
                break;
            case 20:
            case 21:
                mapX = 4;
                break;
            case 22:
                mapX = 15;
                break;
            case 27:
                mapX = 11;
                break;
            case 32:
                mapX = 17;
                break;
            case 33:
                mapX = 3;
                break;
            case 34:
                mapX = 16;
                break;
            case 35:
                mapX = 12;
                break;
            case 40:
                // Type 40 grants a random multiple of 5; attrs[3] is the amount later passed to
                // addCounter.
                attrs[3] = (byte) GameRenderer.randomRange(1, 6);
                attrs[3] *= 5;
                mapX = 5;
                break;
        }
        // Type 6 replaces the frame set by its case with a random one counting from 7.
        if (attrs[0] == 6) {
            mapX = 7 + GameRenderer.randomBelow(3);
        }
        posX = startX;
        posY = startY;

        this.type = 19;
        timer = 1;
    }

    // Pickup: hops from its start point to its end point, then waits to be touched by the player.
    private void updateStride() {
        advanceFrame();

        if ((flags & 64) != 0) {
            return;
        }

        int t;
        int[] bounds;
        int[] rect;

        if (attrs[2] == 0) {
            params[0]++;

            if (params[0] <= 4) {
                // Hop arc over four ticks: the angle runs 225, 270, 315, 360 degrees, so the
                // offset is negative (upward) mid-hop, -40 at step 2, and 0 on landing at step 4.
                int ball = 180 + 180 * params[0] / 4;
                t = 40 * GameRenderer.sinDeg(ball) / 65536;

                // Straight blend from start (stats[1], stats[2]) to end (stats[9], stats[10]) in
                // quarters; step 2 of a hop from 0 to 100 gives 50.
                posX = stats[1] + (stats[9] - stats[1]) * params[0] / 4;
                posY = t + stats[2] + (stats[10] - stats[2]) * params[0] / 4;

                // Steps 1 to 3 are kept as x/y pairs in stats[3..8]; the landing point is not
                // stored.
                if (params[0] < 4) {
                    stats[3 + ((params[0] - 1) << 1)] = (short) posX;
                    stats[4 + ((params[0] - 1) << 1)] = (short) posY;
                }
            } else {
                attrs[2] = 1;
            }
        } else if (attrs[2] == 1) {
            if (attrs[1] > 0) {
                attrs[1]--;
                if (attrs[1] == 0) {
                    mapX = 6;
                    attrs[2] = 2;
                    return;
                }
            }

            // No pickup while player2 is in state 6. The player is tested as a 3 by 3 box around
            // its position.
            if (GameRenderer.player2.state != 6) {
                rect = new int[4];

                GameRenderer.setRect(rect, GameRenderer.player2.posX - 1, GameRenderer.player2.posY - 1, 3, 3);

                // Type 35 uses a 60 by 60 box set 107 above its position instead of its own
                // bounds.
                if (attrs[0] == 35) {
                    bounds = GameRenderer.setRect(GameRenderer.scratchBox, posX - 30, posY - 107, 60, 60);
                } else {
                    bounds = this.getPosition();
                }

                if (GameRenderer.rectsIntersect(bounds, rect)) {
                    mapX = 6;
                    attrs[2] = 2;
                    GameRenderer.playSample(1);
                    Entity e = GameRenderer.createEntity(13);
                    e.setup(GameRenderer.player2.posX, GameRenderer.player2.posY - 74, 10, GameRenderer.pickupNames[attrs[0]]);
                    e.setAnim(-1, 1, attrs[3]);
                    GameRenderer.addEntity(e);
                    // A stats[0] of -1 sends nothing; a negative attrs[0] adds no counter.
                    if (stats[0] != -1) {
                        GameRenderer.sendValue(stats[0], 0);
                    }
                    if (attrs[0] >= 0) {
                        GameRenderer.addCounter(attrs[0], attrs[3]);
                    }
                }
            }
        } else if (attrs[2] == 2) {
            if (isFrameDone()) {
                GameRenderer.removeEntity(this);
            }
        }
    }

    private void initPath(int x, int y, int angle, int max, boolean isIdle) {
        attrs[2] = (byte) max;
        attrs[1] = (byte) angle;
        // Stagger offset in 0..22 taken from the unit's slot; slot 3 of 6 gives (17 + 11) % 23 =
        // 5. max must be non-zero, and both values are kept as bytes.
        params[12] = (17 + attrs[1] * 23 / attrs[2]) % 23;
        attrs[4] = 0;

        if (isIdle) {
            // Idle units get an x jitter of -29..29 and a starting height of 0..29.
            posX = x + GameRenderer.random.nextInt() % 30;
            posY = y;
            params[0] = Math.abs(GameRenderer.random.nextInt() % 30);
            state = 0;
            attrs[3] = 0;
        } else {
            // Slot position on a 50 by 36 ellipse around (x, y); slot 1 of 4 is 90 degrees, giving
            // (x, y + 36).
            angle = 360 * angle / max;
            posX = x + 50 * GameRenderer.cosDeg(angle) / 65536;
            posY = y + 36 * GameRenderer.sinDeg(angle) / 65536;
            params[7] = angle;
            params[0] = 64;
            state = 1;
            attrs[3] = 1;
            timer2 = params[12];
            Entity e = GameRenderer.createEntity(5);
            e.flags |= 2048 | 4096;
            e.typeIndex = 0;
            e.setFrame(80);
            e.posX = posX;
            e.posY = posY - params[0];
            e.timer = 2;
            GameRenderer.addEntity(e);
        }
        target = null;
        // params[1..3] hold the anchor position and height that later moves measure from.
        params[1] = posX;
        params[2] = posY;
        params[3] = params[0];
        typeIndex = 20;
        flags |= 16384;
    }

    private void updateChase() {
        int i;
        int x;
        int y;
        Entity o;

        advanceFrame();
        if ((flags & 64) != 0) {
            return;
        }

        // A following unit (attrs[3] == 1) reads target here, so target must be non-null while
        // attrs[3] is 1. When the leader drops to state 0 the follower starts its 16-tick end
        // sequence.
        if (attrs[3] == 1 && state != 3 && state != 5 && target.state == 0) {
            setSubState(5);
        }

        switch (state) {
            case 0:
                timer2++;
                params[9] = 5 * timer2;
                int t = 44 - params[3];
                if (params[9] > t) {
                    params[9] = t;
                    setSubState(1);
                }

                params[0] = params[3] + params[9];

                t = params[8] * params[9] / t;
                posX = params[1] + t * GameRenderer.cosDeg(params[7]) / 65536;
                posY = params[2] + t * GameRenderer.sinDeg(params[7]) / 65536;
                break;
            case 1:
                timer2++;
                // Checks run every 23 ticks; starting timer2 at params[12] spreads units so they
                // do not all check on the same tick.
                if (timer2 >= 23) {
                    timer2 = 0;
                    if (attrs[3] == 1) {
                        boolean inRange = false;
                        if ((o = findNearestTarget()) != null) {
                            x = o.posX - posX;
                            y = o.posY - posY;
                            // 4900 is 70 squared: a target within 70 of this unit.
                            if (x * x + y * y < 4900) {
                                // every unit still following the same leader switches to the new target
                                if (GameRenderer.entities != null) {
                                    Entity leader = target;
                                    // This unit passes its own test, so the loop retargets it as
                                    // well.
                                    for (i = 0; i < GameRenderer.spriteCount; i++) {
                                        Entity other;
                                        if ((other = GameRenderer.entities[i]) != null && other.type == 33
                                                && other.attrs[3] == 1 && other.target == leader) {
                                            other.attrs[3] = 0;
                                            other.target = o;
                                            other.setSubState(2);
                                        }
                                    }
                                }
                                inRange = true;
                            }
                        }
                        // With nothing in range the follower heads for the opposite point of its
                        // ring around the leader.
                        if (!inRange) {
                            setSubState(4);
                            return;
                        }
                    } else {
                        target = findNearestTarget();
                        if (target != null) {
                            setSubState(2);
                            return;
                        }
                    }
                }
                break;
            case 2:
                if (params[3] != 44) {
                    t = 44 - params[0];
                    params[3] += (t < 0) ? -2 : 2;
                }

                if (params[10] == 180) {
                    setSubState(1);
                    return;
                }

                // Steps of 16 reach 176 after eleven ticks and clamp to 180 on the twelfth; the
                // tick after that ends the swoop.
                params[10] += 16;
                if (params[10] > 180) {
                    params[10] = 180;
                }

                // params[11] spans 180 to 540 degrees, one full sine period, so the height offset
                // dips and rises once per swoop and is 0 at both ends.
                params[11] = 180 + (params[10] << 1);

                x = params[4] - params[1];
                y = params[5] - params[2];

                // Eased progress: (1 - cos)/2 in 16.16 fixed point goes from 0 when params[10] is
                // 0 to 65536 at 180, slow at both ends.
                t = 0x10000 - GameRenderer.cosDeg(params[10]);

                t >>= 1;

                int t2 = 40 * GameRenderer.sinDeg(params[11]);

                t2 = -(t2 / 65536);

                posX = params[1] + x * t / 65536;
                posY = params[2] + y * t / 65536;
                params[0] = params[3] + t2;

                // params[10] >> 4 is 0 to 11 here, so byteSequence needs at least 12 entries.
                mapY = waterTileCache[params[10] >> 4];

                // One hit per swoop: attrs[0] is cleared when the swoop starts in setSubState(2)
                // and set on the first contact within 16 by 8 of the target at height 48 or less.
                if (attrs[0] == 0
                        && params[0] <= 48
                        && posX >= target.posX - 16 && posX <= target.posX + 16
                        && posY >= target.posY - 8 && posY <= target.posY + 8) {
                    attrs[0] = 1;
                    // A building target ends this unit instead of recording an impact; state 3
                    // removes it once its frame finishes.
                    if (target.type == 0
                            && target.isBuilding()) {
                        setSubState(3);
                        return;
                    }

                    boolean b = true;

                    if (target.type == 0
                            && target.isCharging()) {
                        b = false;
                    }

                    if (target.type == 12
                            && target.attrs[15] > drawParams[target.attrs[8]][1] - drawParams[target.attrs[8]][2]) {
                        b = false;
                    }

                    if (b) {
                        params[13] = 10;
                        params[14] = GameRenderer.sprites[typeIndex].getFrameCount(params[13]);
                        params[15] = target.posX;
                        params[16] = posY - params[0]; //y
                    }
                    // The hit lands even when no impact point was recorded above.
                    target.handleEvent(12, 6, this);
                }
                break;
            case 3:
                if (isFrameDone()) {
                    GameRenderer.removeEntity(this);
                }
                break;
            case 4:
                t = 0;
                timer2++;
                params[9] = 10 * timer2;
                // Moves outward 10 per tick along params[7] until the distance in params[8] is
                // covered.
                if (params[9] >= params[8]) {
                    params[9] = params[8];
                    t = 1;
                }
                posX = params[1] + params[9] * GameRenderer.cosDeg(params[7]) / 65536;
                posY = params[2] + params[9] * GameRenderer.sinDeg(params[7]) / 65536;
                if (t != 0) {
                    setSubState(1);
                    // setSubState(1) may set timer2 for free units; zeroing it afterwards restarts
                    // the 23-tick interval.
                    timer2 = 0;
                }
                break;
            case 5:
                timer2++;
                if (timer2 >= 16) {
                    setSubState(3);
                    setSubState(3);
                    Entity e = GameRenderer.createEntity(5);
                    e.flags |= 2048 | 4096;
                    e.typeIndex = 0;
                    e.setFrame(113);
                    e.posX = posX;
                    e.posY = posY - params[0];
                    e.timer = 2;
                    GameRenderer.addEntity(e);
                }
        }
    }

    /**
     * Unlike setState5 there is no same-state guard, so every call reruns the entry setup and
     * restarts the frame.
     */
    private void setSubState(int newState) {
        state = newState;

        int i1, i2, t;

        switch (state) {
            case 0:
                i1 = Math.abs(GameRenderer.random.nextInt() % 360);
                params[4] = posX + 70 * GameRenderer.cosDeg(i1) / 65536;
                params[5] = posY + 50 * GameRenderer.sinDeg(i1) / 65536;
                params[6] = 44;

                i1 = GameRenderer.atan2Deg(params[5] - params[2], params[4] - params[1]);
                params[7] = i1;
                params[8] = GameRenderer.scaledRatio(params[4] - params[1], params[5] - params[2]);
                params[9] = 0;
                timer2 = 0;

                if (posY < GameRenderer.player2.posY) {
                    setFrame(0);
                } else {
                    setFrame(1);
                }
                break;
            case 1:
                if (attrs[3] == 1) {
                    t = GameRenderer.atan2Deg(target.posY - posY, target.posX - posX);
                } else {
                    t = GameRenderer.atan2Deg(GameRenderer.player2.posY - posY, GameRenderer.player2.posX - posX);
                    // Only the first entry into state 1 uses the stagger offset; later entries
                    // wait a full interval.
                    if (attrs[4] == 0) {
                        timer2 = params[12];
                        attrs[4] = 1;
                    } else {
                        timer2 = 0;
                    }
                }

                setFrame(2 + t / 90);

                flags &= -4097;

                break;
            case 2:
                params[1] = posX;
                params[2] = posY;
                params[3] = params[0];

                int targetX = target.posX;
                int targetY = target.posY;
                i1 = targetX - params[1];
                i2 = targetY - params[2];

                // The y delta is scaled by 110/90 so the angle matches the 110 by 90 ellipse used
                // for the landing point.
                i2 *= 110;
                i2 /= 90;

                i1 = GameRenderer.atan2Deg(i2, i1);
                // Adds up to 29 degrees of jitter either way; the landing point lies on the
                // ellipse past the target, so the swoop passes through it.
                i1 += GameRenderer.random.nextInt() % 30;

                params[7] = i1;
                params[4] = targetX + 110 * GameRenderer.cosDeg(params[7]) / 65536;
                params[5] = targetY + 90 * GameRenderer.sinDeg(params[7]) / 65536;
                params[10] = 0;
                params[11] = 180;

                setFrame(6 + params[7] / 90);

                flags |= 4096;
                attrs[0] = 0;

                break;
            case 3:
                if (posY < GameRenderer.player2.posY) {
                    setFrame(2);
                } else {
                    setFrame(5);
                }
                flags |= 4096;
                // Flag 128 also keeps the unit out of the blast in dieAndSpawnBurst.
                flags |= 128;
                break;
            case 4:
                final Entity target = this.target;
                params[1] = posX;
                params[2] = posY;
                // Reverses direction, aiming for the opposite point of the same 50 by 36 ring that
                // initPath uses.
                params[7] = (params[7] + 180) % 360;
                params[4] = target.posX + 50 * GameRenderer.cosDeg(params[7]) / 65536;
                params[5] = target.posY + 36 * GameRenderer.sinDeg(params[7]) / 65536;

                t = GameRenderer.scaledRatio(params[4] - params[1], params[5] - params[2]);

                params[8] = t;

                params[9] = 0;
                timer2 = 0;

                setFrame(11 + params[7] / 90);

                flags |= (1 << 12);

                break;
            case 5:
                final Entity target2 = this.target;
                if (posY < target2.posY) {
                    setFrame(15);
                } else {
                    setFrame(16);
                }
                timer2 = 0;
                break;
        }
    }

    /**
     * True for units in state 1 or 2 that follow no leader.
     */
    private boolean isWaiting() {
        if ((this.state == 2 || this.state == 1)
                && this.attrs[3] == 0) {
            return true;
        }
        return false;
    }

    private static void playToggleSound(boolean on) {
        if (on) {
            // The on-event is sent only while counters[4] is positive; the off-event always is.
            if (GameRenderer.counters[4] > 0) {
                GameRenderer.notifyEvent(1, 1, 2);
            }
            GameRenderer.queueCommand(344, 256);
        } else {
            GameRenderer.notifyEvent(1, 2, 2);
            GameRenderer.queueCommand(-1, 0);
        }
    }

    private void initDefaults() {
        flags |= (1 << 14);
        // Replaces attrs and stats with new arrays; stats has only two entries here.
        attrs = new byte[5];
        stats = new short[2];
        timer2 = 0;
        state = 2;
        typeIndex = 18;
        stats[0] = -1;
        stats[1] = -1;
        attrs[1] = 0;
        attrs[2] = 120;
        // Java's % keeps the sign, so attrs[3] lands in 21..39 and attrs[4] in 1..19.
        attrs[3] = (byte) (30 + GameRenderer.random.nextInt() % 10);
        attrs[4] = (byte) (10 + GameRenderer.random.nextInt() % 10);
        attrs[0] = 0;
        timer = 1;
        target = null;
    }

    private void initAt(int x, int y, int kind) {
        initDefaults();
        typeIndex = 18;
        posX = x;
        posY = y;

        // Spawn point kept as shorts; coordinates outside the short range wrap.
        stats[0] = (short) posX;
        stats[1] = (short) posY;

        attrs[0] = (byte) kind;
        attrs[3] = 0;
        attrs[4] = 0;

        // Integer.MIN_VALUE matches no state used here, so setMode2(4) always starts from a state
        // other than 4.
        state = -2147483648;

        setMode2(4);
    }

	// Execute one step for this entity
	private void updateBasic() {
		if ((flags & 0x10) != 0) return ;

		advanceFrame() ;

		// Entities on hold whose frames have expired end the cycle here
		if ((flags & 0x40) != 0) return ;

		// Decrement timeout
		if (state != 4) {
			if (!isOnScreen()) {
				// The countdown only runs once attrs[1] has been set on screen, so an entity never
				// seen on screen is never timed out here.
				if (attrs[1] == 1) {
					// Off screen for too long, remove it
					if (attrs[2] <= 0) {
						GameRenderer.removeEntity(this) ;
						return ;
						}
					// With attrs[2] starting at 120, removal comes on the 121st off-screen update
					// in a row. The value stays inside byte range.
					attrs[2]-- ;
					}
				}
			else if ((flags & 0x20) == 0) {
				// Every on-screen update rearms the full countdown, unless flag 0x20 is set.
				attrs[2] = 120 ;
				attrs[1] = 1 ;
				if (attrs[3] > 0) attrs[3]-- ;
				}
			}

		if ((flags & 0x20) == 0 && target != null && state != 9 && this.overlapsTarget()) {
			if ((target.type == 0 && target.isCharging())
			|| (target.type == 9 && target.attrs[9] > 20)
			|| (target.type == 12 && target.attrs[15] > drawParams[target.attrs[8]][1] - drawParams[target.attrs[8]][2])) {

				// Move around the target so it will immediately want to run away
				int[] OFFSETS = new int[] {-5, 0, 5} ;
				short new_loc[] = this.findPositionAround(50, this.target, OFFSETS, false) ;
				if (new_loc != null) {
					this.setTargetPos(new_loc[0], new_loc[1]) ;
					this.posX = new_loc[0] ;
					this.posY = new_loc[1] ;
					}
				// setMode2 may turn this into state 5 if the entity faces the wrong way, and state
				// 5 then falls back to state 1.
				this.setMode2(8) ;
				}
			else if (state != 6 &&
							 state != 7 &&
							 state != 10 &&
							 ((target.type == 0 && target.state != 8)
							 || (target.type == 12 && target.state != 8)
							 || (target.type == 9 && target.state != 8 && target.canAssist()))) {

				// If commanded to attack player, switch to attack
				if (target == GameRenderer.player2
					&& GameRenderer.playerOrder == 3)
					this.setMode2(1) ;
				else this.setMode2(6) ;
				}
			}

		switch(state) {

			case 1:
				if (attrs[4] > 0) attrs[4]-- ;

				target = this.findNearestTarget() ;
				if (target == null) return ;

				if (!this.isPathClear(target, posX, posY)) return ;

				if (attrs[4] <= 0) {

					int search_radius = 16 ;
					if (this.getDistanceBand(target, 16, Ranges.attackRange, Ranges.maxRange) > 1) search_radius = Ranges.attackRange ;

					int[] OFFSETS = new int[] {60, 45, 30, 15, 0, -15, -30, -45, -60} ;
					if(search_radius == 16) OFFSETS = new int[] {-5, 0, 5} ;
					short new_loc[] = this.findPositionAround(search_radius, this.target, OFFSETS, false) ;
					if (new_loc != null) {
						this.setTargetPos(new_loc[0], new_loc[1]) ;
						this.setMode2(2) ;
						}
					}
				return ;

			case 2:

				if (target != null && isPathClear(this.target, posX, posY)) {
					if (attrs[3] <= 0) {

						int search_radius = 16 ;
						if (this.getDistanceBand(target, 16, Ranges.attackRange, Ranges.maxRange) > 1) search_radius = Ranges.attackRange ;

						int[] OFFSETS = new int[] {60, 45, 30, 15, 0, -15, -30, -45, -60} ;
						if(search_radius == 16) OFFSETS = new int[] {-5, 0, 5} ;
						short new_loc[] = this.findPositionAround(search_radius, this.target, OFFSETS, false) ;
						if (new_loc != null) {
							// Java's % keeps the sign of the left operand, so a negative draw
							// gives -9..9 and this lands in 21..39 rather than 30..39.
							attrs[3] = (byte) (30 + (GameRenderer.random.nextInt() % 10)) ;
							this.setTargetPos(new_loc[0], new_loc[1]) ;
							// Force the state change so the animation restarts
							this.state = Integer.MIN_VALUE ;
							this.setMode2(2) ;
							}
						}

					// false means the entity arrived or is blocked, and either way it falls back
					// to searching.
					if (!this.moveToward(3))	{
						// Look again for a target later
						attrs[4] = (byte) (10 + (GameRenderer.random.nextInt() % 10)) ;
						this.setMode2(1) ;
						}
					return ;
					}

				// Lost track of the target
				setMode2(1) ;
				// Resetting the destination to the current spot stops a stale target position from
				// being walked to later.
				this.setTargetPos((short)posX, (short)posY) ;
				return ;

			case 3:
				return ;

			case 4:
				// With flag 0x20 it keeps walking at step 2 and never switches state here.
				if((flags & 0x20) != 0) {
					this.moveToward(2) ;
					return ;
					}
				if (this.isOnScreen()) {
					this.setMode2(1) ;
					return ;
					}
				if (!this.moveToward(3))	{
					attrs[4] = (byte) (10 + (GameRenderer.random.nextInt() % 10)) ;
					this.setMode2(1) ;
					}
				return ;

			case 5:
				if (this.isFrameDone()) this.setMode2(1) ;
				return ;

			case 6:
				if (this.isFrameDone()) {
					// The order is checked again here because it may change while the windup
					// plays.
					if (target == null || (target == GameRenderer.player2 && GameRenderer.playerOrder == 3)) {
						setMode2(1) ;
						return ;
						}
					setMode2(7) ;
					}
				return ;

			case 7:
				if (isFrameDone()) setMode2(10) ;
				return ;

			case 8:
				if (isFrameDone()) {
					// One draw feeds both cooldowns, so they expire together.
					int matched = GameRenderer.random.nextInt() % 10 ;
					attrs[3] = (byte) (matched + 30) ;
					attrs[4] = (byte) (matched + 30) ;
					setMode2(1) ;
					}
				return ;

			// Remove it from the screen and the list of active entities
			case 9:
				if (isFrameDone()) {
					// This variant always decrements selectedIndex, whatever the level.
					selectedIndex-- ;
					GameRenderer.removeEntity(this) ;
					}
				return ;

			case 10:
				if (isFrameDone()) {
					attrs[3] = (byte) (30 + (GameRenderer.random.nextInt() % 10)) ;
					attrs[4] = (byte) (10 + (GameRenderer.random.nextInt() % 10)) ;
					setMode2(1) ;
					}
				break ;

			default:
				break ;
			}
	}

	// Changes the state of this entity and picks the matching animation
	public final void setMode2(int new_mode) {

		// Transitioning to the same state has no effect
		if (state == new_mode) return ;

		// Look at the target
		Entity tgt = this.target ;
		// vert is 1 when the target is below (larger posY), which matches facing 2, since vert<<1
		// gives 2.
		int vert = tgt != null && tgt.posY > posY ? 1 : 0 ;

		// Turn first if facing the wrong way
		if (tgt != null && getFacing() != vert<<1) {
			// The requested mode is dropped here, and state 5 returns to state 1 once its frames
			// finish.
			new_mode = 5 ;
			setFacing(tgt.posY - posY > 0 ? 2 : 0) ;
		}
		state = new_mode ;
		flags &= ~0x1000 ;
		flags &= ~0x80 ;
		timer = 1 ;

		// Flag 0x400 is set only in states 0, 3, 4 and 9.
		if (state != 0 && state != 4 && state != 3 && state != 9) flags &= ~0x400 ;
		else flags |= 0x400 ;

		switch (state) {

			case 1: setFrame(vert) ; return ;

			case 2: setFrame(2 + vert) ; return ;

			case 3: setFrame(2 + vert) ; return ;

			case 4:
				// Head for the center of the view
				setTargetPos((short) (GameRenderer.cameraX + Constants.WIDTH/2),
											(short) (GameRenderer.cameraY + Constants.HEIGHT/2)) ;

				setFacing(GameRenderer.cameraY + Constants.HEIGHT/2 - posY > 0 ? 2 : 0) ;

				setFrame((GameRenderer.cameraY + Constants.HEIGHT/2 <= posY ? 0 : 1) + 2) ;
				return ;

			case 5: setFrame(16 + vert) ; return ;

			case 6: setFrame(4 + vert) ; return ;

			case 7: {
				// Melee attack, to the left, right or straight ahead
				int x_offset = 0, y_offset = 0, distance = -20 ;
				// This case reads tgt without a null check, so it relies on a target being set.
				// updateBasic only enters state 7 from state 6 after checking target.
				if (tgt.posX < posX - 8) {
					x_offset = 1 ;
					y_offset = -15 ;
					distance = -12 ;
					}
				else if (tgt.posX > posX + 8) {
					x_offset = 2 ;
					y_offset = 15 ;
					distance = -12 ;
					}

				// x_offset 0, 1 or 2 selects frames 6..11. For example, a target to the left and
				// below gives 6 + 2 + 1 = 9.
				setFrame(6 + (x_offset<<1) + vert) ;

				if (this.overlapsTarget()) {

					int damage = 0 ;
					// Damage by level: 0 gives 5, 1 gives 7, 2 gives 10, and any other level gives
					// 0.
					switch (attrs[0]) {
						case  0: damage = 5 ; break ;
						case  1: damage = 7 ; break ;
						case  2: damage = 10 ; break ;
						default: break ;
						}
					tgt.handleEvent(12, damage, this) ;

					// A puff appears at the tip of the weapon
					Entity shoveChunk = GameRenderer.findEntityById(GameRenderer.newEntityId(5)) ;
					// Facing up (vert 0) puts the puff at posY - 20, or posY - 12 for a side
					// swing. Facing down mirrors that below.
					int j = vert == 0 ? 1 : -1 ;
					if (shoveChunk != null) {
							shoveChunk.posX = posX + y_offset ;
							shoveChunk.posY = posY + j*distance ;
							shoveChunk.typeIndex = 0 ;
							shoveChunk.flags |= 0x0800 ;
							shoveChunk.timer = 1 ;
							shoveChunk.setFrame(71) ;
							}
					return ;
					}
				break ;
				}

			case 8: setFrame(16 + vert) ; return ;

			case 9: setFrame(14 + vert) ; return ;

			case 10: setFrame(vert) ; break ;

			default: break ;
			}
	}

	private int[] getSearchRect() {
		return GameRenderer.setRect(new int[4], posX-15, posY-15, 30, 30) ;
		}

	private boolean overlapsTarget() {
		int enemy_box[] = new int[4] ;
		GameRenderer.setRect(enemy_box, target.posX - 8, target.posY - 8, 16, 16) ;
		return GameRenderer.rectsIntersect(getSearchRect(), enemy_box) ;
		}

	// Steps toward stats[0], stats[1]; returns false once there or blocked
	private boolean moveToward(int step_size) {

		int dx = stats[0] - posX ;
		int dy = stats[1] - posY ;
		int abs_x = Math.abs(dx) ;
		int abs_y = Math.abs(dy) ;
		int distance ;
		// A Manhattan distance of 3 or less counts as arrived. This also keeps longest above zero
		// for the divisions below.
		if ((distance = abs_x + abs_y) <= 3) return false ;
		if (distance <= step_size && isPathClear(this, stats[0], stats[1])) {
				posX = stats[0] ;
				posY = stats[1] ;
				return false ;
				}
		int longest = abs_x > abs_y ? abs_x : abs_y ;

		// Fixed point step along the longest axis
		int x_off = (dx * step_size << 6) / longest ;
		int y_off = (dy * step_size << 6) / longest ;

		// + binds tighter than >>, so this is ((posX<<6)+x_off)>>6. The arithmetic shift floors,
		// so a -32 step moves one pixel back.
		x_off = (posX<<6) + x_off >> 6 ;
		y_off = (posY<<6) + y_off >> 6 ;

		if (isPathClear(this, x_off, y_off)) {
			posX = x_off ;
			posY = y_off ;
			return true ;
			}
		return false ;
	  }

	private void setTargetPos(short new_x, short new_y) {
		stats[0] = new_x ;
		stats[1] = new_y ;
		}

	/**
	 * The state is assigned directly instead of through setMode2, so no turn check runs and no
	 * frame is chosen. params[8]=1 marks the rising phase.
	 */
	private void reset2() {
		flags |= 0x4000 ;
		attrs = new byte[5] ;
		stats = new short[2] ;
		params = new int[9] ;
		timer2 = 0 ;
		stats[0] = -1 ;
		stats[1] = -1 ;
		attrs[1] = 0 ;
		attrs[2] = 120 ;
		// The result is 41..59 (or 50..59 for non-negative draws), which fits in a byte.
		attrs[3] = (byte) (50 + (GameRenderer.random.nextInt() % 10)) ;
		attrs[4] = (byte) (10 + (GameRenderer.random.nextInt() % 10)) ;
		attrs[0] = 0 ;
		params[0] = params[1] = params[2] = params[3] = params[4] =
		params[5] = params[6] = -1 ; params[8] = 1 ;
		params[7] = -1 ;
		timer = 1 ;
		state = 2 ;
		typeIndex = 19 ;
		target = null ;
		}

	// Execute one step for a leaping entity
	private void updateAdvanced() {

		if ((flags & 0x10) != 0) return ;

		advanceFrame() ;

		// Entities on hold whose frames have expired end the cycle here
		if ((flags & 0x40) != 0) return ;

		// Decrement timeout
		if (!isOnScreen()) {
			if (attrs[1] == 1) {
				if (attrs[2] <= 0) {
						// The decrement is tied to level 1, the same as in state 7.
						if (attrs[0] == 1) selectedIndex-- ;
						GameRenderer.removeEntity(this) ;
						return ;
						}
				attrs[2]-- ;
				}
			}
		else {
			attrs[2] = 120 ;
			if (attrs[3] > 0) attrs[3]-- ;
			}

		// Only level-1 entities arm the off-screen timeout. Being on screen never sets attrs[1] in
		// this variant.
		if (attrs[0] == 1) attrs[1] = 1 ;

		Entity tgt = this.target ;
		if (tgt != null && state != 7 && this.overlapsTargetSmall()) {
			if ((tgt.type == 0 && tgt.isCharging())
				|| (target.type == 9 && target.attrs[9] > 20)
				|| (target.type == 12 && target.attrs[15] > drawParams[target.attrs[8]][1] - drawParams[target.attrs[8]][2])) {
				// Move away from the target
				int[] OFFSETS = new int[] {60, 45, 30, 15, 0, -15, -30, -45, -60} ;
				short new_loc[] = this.findPositionAround(20, this.target, OFFSETS, false) ;
				if (new_loc != null) {
					this.setTarget(new_loc[0], new_loc[1]) ;
					this.posX = new_loc[0] ;
					this.posY = new_loc[1] ;
					}
				// The retreat in state 6 lasts at least 15 updates.
				attrs[4] = 15 ;

				setAction(6) ;
				// Retreat 24 units away from the target, along the axis the entity faces: 1 and 3
				// horizontal, 0 and 2 vertical.
				int addY = tgt.posY <= posY ? 24 : -24 ;
				int addX = tgt.posX <= posX ? 24 : -24 ;

				if (getFacing() == 3 || getFacing() == 1) {
					this.setTarget((short) (posX+addX), (short) posY) ;
					}
				else if (getFacing() == 0 || getFacing() == 2) {
					this.setTarget((short) posX, (short) (posY+addY)) ;
					}
				}
			else if ((tgt.type == 0 && tgt.state != 8)
							|| (tgt.type == 12 && tgt.state != 8)
							|| (tgt.type == 9 && tgt.state != 8 && tgt.canAssist())) {
				if (target == null || (target == GameRenderer.player2 && GameRenderer.playerOrder == 3)) {
					attrs[4] = (byte) (10 + (GameRenderer.random.nextInt() % 10)) ;
					attrs[3] = (byte) (10 + (GameRenderer.random.nextInt() % 10)) ;
					setAction(1) ;
					}

				// Contact during a leap (state 5) deals 5 damage.
				if (state == 5) tgt.handleEvent(12, 5, this) ;
				}
			}

		switch(state) {

			case 1: {
				if (attrs[4] > 0) attrs[4]-- ;

				target = this.findNearestTarget() ;
				Entity found = target ;
				if (found == null || !this.isPathClear(found, posX, posY)) return ;

				boolean maxrange = this.getDistanceBand(target, 20, 80, Ranges.maxRange) <= 1 ;
				boolean onHazard = GameRenderer.isHazard(posX, posY) ;

				// A leap needs an expired attrs[3] cooldown, a target within band 1, non-hazard
				// ground and an unblocked line.
				if (attrs[3] <= 0 && maxrange
						&& !onHazard
						&& !GameRenderer.traceTileLine(posX, posY, found.posX, found.posY, 3)) {
					setAction(4) ;
					return ;
					}

				if (attrs[4] <= 0) {
					int search_radius = maxrange ? 16 : Ranges.attackRange ;
					int[] OFFSETS = new int[] {60, 45, 30, 15, 0, -15, -30, -45, -60} ;
					short new_loc[] = this.findPositionAround(search_radius, this.target, OFFSETS, false) ;
					if (new_loc != null) {
						this.setTarget(new_loc[0], new_loc[1]) ;
						int matched = GameRenderer.random.nextInt() % 10 ;
						attrs[3] = (byte) (matched + 10) ;
						this.setAction(2) ;
						}
					}
				return ;
				}

			case 2: {
				if ((tgt = this.target) != null && this.canTarget(tgt)) {

					if (this.getDistanceBand(target, 20, 80, Ranges.maxRange) <= 1) {
						if (!GameRenderer.isHazard(posX, posY)) {
							int g = posX ;
							int h = posY ;
							// Keep both entities out of the line check
							this.flags |= 0x0080 ;
							tgt.flags |= 0x0080 ;
							GameRenderer.markLine(tgt.posX, tgt.posY, g, h, 1) ;
							boolean clear = !GameRenderer.traceTileLine(tgt.posX, tgt.posY, g, h, 3) ;
							if (clear) {
								clear = !GameRenderer.findSpriteOnLine(tgt.posX, tgt.posY, g, h, 1) ;
								}
							this.flags &= ~0x0080 ;
							tgt.flags &= ~0x0080 ;

							if (clear) {
								if (attrs[3] <= 0 && this.isFrameDone()) {
									this.faceTarget(tgt) ;
									setAction(4) ;
									}
								return ;
								}
							}
						}
					else if (attrs[3] <= 0) {
						int[] OFFSETS = new int[] {60, 45, 30, 15, 0, -15, -30, -45, -60} ;
						short new_loc[] = this.findPositionAround(80, this.target, OFFSETS, false) ;
						if (new_loc != null) {
							attrs[3] = (byte) (10 + (GameRenderer.random.nextInt() % 10)) ;
							this.setTarget(new_loc[0], new_loc[1]) ;
							// Force the state change so the animation restarts
							this.state = Integer.MIN_VALUE ;
							this.setAction(2) ;
							}
						}

					if (!this.stepToward(3))	{
						attrs[4] = (byte) (10 + (GameRenderer.random.nextInt() % 10)) ;
						attrs[3] = (byte) (10 + (GameRenderer.random.nextInt() % 10)) ;
						this.faceTarget(tgt) ;
						this.setAction(1) ;
						return ;
						}
					// The walk frame is reselected only when the facing changed.
					if (mapX != 4+getFacing()) {
						setFrame(4+getFacing()) ;
						}
					return ;
					}

				// Lost track of the target
				attrs[4] = (byte) (10 + (GameRenderer.random.nextInt() % 10)) ;
				attrs[3] = (byte) (10 + (GameRenderer.random.nextInt() % 10)) ;
				this.setAction(1) ;
				this.setTarget((short)posX, (short)posY) ;
				return ;
				}

			case 3:
				if (isFrameDone()) setAction(1) ;
				return ;

			case 4:
				if (isFrameDone()) {
					if (target == null || (target == GameRenderer.player2 && GameRenderer.playerOrder == 3)) {
						attrs[4] = (byte) (10 + (GameRenderer.random.nextInt() % 10)) ;
						attrs[3] = (byte) (10 + (GameRenderer.random.nextInt() % 10)) ;
						setAction(1) ;
						return ;
						}
					faceTarget(target) ;
					setAction(5) ;
					}
				return ;

			// Leaping toward the target
			case 5:
				if (this.target != null) {
					tgt = target ;
					if (!this.overlapsTargetSmall()) {

						int[] parameters = params ;
						boolean airborne ;

						// Land once the height drops low enough
						if ((parameters[2] + parameters[5]) >> 6 <= 10) {
							airborne = false ;
							}
						else {
							parameters[0] += parameters[3] ;
							parameters[1] += parameters[4] ;
							parameters[2] += parameters[5] ;

							if (parameters[8] == 1)	{
								// Gravity is -10, so params[7] grows by 10 each rising update: -1,
								// 9, 19 and so on. It is added to the height.
								parameters[7] -= parameters[6] ;
								parameters[2] += parameters[7] ;
								// Past the top of the arc, start coming down
								if ((parameters[2]>>6) > 30) {
									parameters[8] = 0 ;
									parameters[5] = -parameters[5] ;
									}
								}
							else {
								// While falling, params[7] shrinks by 10 each update.
								parameters[7] += parameters[6] ;
								parameters[2] += parameters[7] ;
								}

							int g = posX ;
							int h = posY ;

							posX = parameters[0]>>6 ;
							posY = parameters[1]>>6 ;
							if (GameRenderer.hitTestAny(posX, posY)) {
								// Bounce back the way it came
								posX = g ;
								posY = h ;
								// (facing + 2) % 4 reverses the facing, for example 1 to 3.
								setFacing((getFacing() + 2)%4) ;
								airborne = false ;
								}
							else airborne = true ;
							}

						if (!airborne) {
							attrs[4] = (byte) (20 + (GameRenderer.random.nextInt() % 10)) ;
							attrs[3] = (byte) (20 + (GameRenderer.random.nextInt() % 10)) ;
							faceTarget(tgt) ;
							setAction(1) ;
							return ;
							}
						if (mapX != getFacing()) {
							setFrame(getFacing()) ;
							return ;
							}
						}
					else {
						// Landed on an entity
						if (GameRenderer.findEntityAt(posX, posY, 0)) {
							// This uses the index left in GameRenderer.hitIndex by findEntityAt.
							Entity hit = GameRenderer.entities[GameRenderer.hitIndex] ;
							int g = hit.posX ;
							// The puff is raised by the current leap height in pixels.
							int h = hit.posY - (params[2]>>6) ;

							Entity shoveChunk = GameRenderer.findEntityById(GameRenderer.newEntityId(5)) ;
							shoveChunk.posX = g ;
							shoveChunk.posY = h ;
							shoveChunk.typeIndex = 0 ;
							shoveChunk.flags |= 0x0800 ;
							shoveChunk.timer = 1 ;
							shoveChunk.setFrame(83) ;
							}

						faceTarget(tgt) ;
						attrs[4] = (byte) (20 + (GameRenderer.random.nextInt() % 15)) ;
						attrs[3] = (byte) (20 + (GameRenderer.random.nextInt() % 15)) ;
						setAction(1) ;
						}
					}
				return ;

			case 6:
				if (attrs[4] > 0) attrs[4]-- ;
				// The retreat ends only when both the frames are done and attrs[4] has run out.
				if (this.isFrameDone() && attrs[4] <= 0) {
					int matched = GameRenderer.random.nextInt() % 10 ;
					attrs[3] = (byte) (matched + 10) ;
					attrs[4] = (byte) (matched + 10) ;
					setAction(1) ;
					return ;
					}
				this.stepToward(12) ;
				return ;

			// Remove it from the screen and the list of active entities
			case 7:
				if (isFrameDone()) {
					if (attrs[0] == 1) selectedIndex-- ;
					GameRenderer.removeEntity(this) ;
					}
				break ;

			default:
				break ;
			}
		}

	// State change for leaping entities
	private void setAction(int new_mode) {

		// Transitioning to the same state has no effect
		if (state == new_mode) return ;

		state = new_mode ;
		flags &= ~0x1000 ;
		flags &= ~0x80 ;
		timer = 1 ;

		// Flag 0x400 is set only in states 0, 3 and 7.
		if (state != 0 && state != 3 && state != 7) flags &= ~0x400 ;
		else flags |= 0x400 ;

		switch (state) {

			case 1: setFrame(getFacing()) ; return ;

			case 2: setFrame(4 + getFacing()) ; return ;

			case 3: setFrame(4 + getFacing()) ; return ;

			// Prepare a leap toward the target
			case 4:
				if (this.target != null) {
					Entity tgt = target ;
					int i = posX, j = posY ;

					int k = tgt.posX - i ;
					int l = tgt.posY - j ;

					// Pick a random diagonal when standing right on top of the target
					if (k == 0 && l == 0) {
						// The random diagonal keeps the distance, and so the divisor below, from
						// being zero.
						if (GameRenderer.randomBelow(2) > 0) k = 1 ;
						else k = -1 ;
						int rand = GameRenderer.randomBelow(2) ;
						if (rand > 0) l = 1 ;
						if (rand == 0) l = -1 ;
						}

					// GameRenderer.isqrt is an integer square root, so this is about 768/distance. For
					// k=30, l=40: sqrt(160000)=400, <<3 gives 3200, and speed=15, so vx=450 and
					// vy=600 (about 12 px per update in total) with lift 450.
					int speed = 49152/(GameRenderer.isqrt((k*k + l*l)<<6)<<3) ;
					int vx = k * speed ;
					int vy = l * speed ;
					int lift = speed * 30 ;

					int[] parameters = params ;
					parameters[0] = i<<6 ;
					parameters[1] = j<<6 ;
					// Take off at a height of 10
					parameters[2] = 640 ;
					posX = i ;
					posY = j ;
					parameters[3] = (short)vx ;
					parameters[4] = (short)vy ;
					parameters[5] = (short)lift ;
					parameters[6] = -10 ;
					faceTarget(tgt) ;
					parameters[8] = 1 ;
					parameters[7] = -1 ;
					}
				setFrame(getFacing()) ;
				return ;

			case 5: setFrame(4 + getFacing()) ; return ;

			case 6: setFrame(8 + getFacing()) ; return ;

			case 7: {
				setFrame(12) ;
				Entity shoveChunk = GameRenderer.findEntityById(GameRenderer.newEntityId(5)) ;
				shoveChunk.posX = posX ;
				shoveChunk.posY = posY ;
				shoveChunk.typeIndex = 0 ;
				shoveChunk.flags |= 0x0800 ;
				shoveChunk.timer = 1 ;
				shoveChunk.setFrame(111) ;
				GameRenderer.notifyEvent(3, owner, 32) ;
				break ;
				}

			default: break ;
			}
		}

	// Smaller own box against a 16x16 box around the target
	private boolean overlapsTargetSmall() {
		int enemy_box[] = new int[4] ;
		GameRenderer.setRect(enemy_box, target.posX - 8, target.posY - 8, 16, 16) ;
		int ownBox[] = new int[4] ;
		GameRenderer.setRect(ownBox, posX - 5, posY - 5, 10, 10) ;
		return GameRenderer.rectsIntersect(ownBox, enemy_box) ;
		}

    private boolean stepToward(int speed) {
        int dx = this.stats[0] - this.posX;
        int dy = this.stats[1] - this.posY;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        int dist = absDx + absDy;
        setFacing(getDirection(dx, dy));
        // When within speed of the goal and isPathClear is false, the entity snaps onto stats[0],
        // stats[1] below.
        if ((dist > speed) || (GameRenderer.isPathClear(this.stats[0], this.stats[1], this.posX, this.posY, 1))) {
            // Dividing by the larger axis makes that axis move exactly speed. dx 30, dy 10 and
            // speed 4 give stepX 256 (4 px) and stepY 85 (about 1.33 px).
            int major = absDx > absDy ? absDx : absDy;
            // step is computed in fixed point with 6 fractional bits
            int stepX = (dx * speed << 6) / major;
            int stepY = (dy * speed << 6) / major;
            // >> is an arithmetic shift, so fractions floor toward negative infinity. posX 10 with
            // stepX -85 gives 555 >> 6 = 8, a two-pixel move, while +85 gives 11.
            int nextX = ((this.posX << 6) + stepX >> 6);
            int nextY = ((this.posY << 6) + stepY >> 6);
            // The step is applied only when game.isPathClear returns false for it. Otherwise the
            // position is kept and false is returned.
            if (!(GameRenderer.isPathClear(nextX, nextY, this.posX, this.posY, 1))) {
                this.posX = nextX;
                this.posY = nextY;
                return true;
            }
            return false;
        }
        this.posX = this.stats[0];
        this.posY = this.stats[1];
        return false;
    }

    private void setTarget(short x, short y) {
        this.stats[0] = x;
        this.stats[1] = y;
    }

    private void updateBoss() {
        // Flag 0x10 skips the whole update. Flag 0x40 still advances the frame but skips the rest.
        if ((this.flags & 0x10) != 0) {
            return;
        }
        advanceFrame();
        if ((this.flags & 0x40) != 0) {
            return;
        }
        if (this.attrs[2] != 0) {
            GameRenderer.focusAt(Constants.WIDTH / 2 + GameRenderer.cameraX, Constants.HEIGHT / 2 + GameRenderer.cameraY);
        }
        Entity tgt;
        if ((this.target != null) && (this.target.state != 8)) {
            tgt = this.target;
            int[] rect = new int[4];
            // 16 by 16 square centred on the target.
            GameRenderer.setRect(rect, tgt.posX - 8, tgt.posY - 8, 16, 16);
            // An alternate-channel hit, using a box shrunk 4 px per side, also switches to
            // alternate animation 52. A main-channel hit only fires.
            if ((this.stats[16] >= 0) && GameRenderer.rectsIntersect(computeFrameBox(this.stats[16], this.stats[17], this.stats[14], this.stats[15], 4, 4, 0), rect)) {
                shootInDirection(0);
                setAltAnimation(52);
            } else if ((this.stats[11] >= 0) && (GameRenderer.rectsIntersect(computeFrameBox(this.stats[11], this.stats[12], this.stats[9], this.stats[10], 0, 0, 0), rect))) {
                shootInDirection(0);
            }
        }

        Entity self = this;
        if (this.attrs[2] != 0) {
            // Both countdowns stop at 0. State 13 waits on stats[25], which counts down only while
            // attrs[2] is non-zero.
            self.stats[25] = ((short) (self.stats[25] - 1));
            if (self.stats[25] < 0) {
                self.stats[25] = 0;
            }
            self.attrs[0] = ((byte) (self.attrs[0] - 1));
            if (self.attrs[0] < 0) {
                self.attrs[0] = 0;
            }
        }

        Sprite sprite;
        if (this.stats[11] != -1) {
            sprite = GameRenderer.sprites[self.typeIndex];
            self.stats[13] = ((short) (self.stats[13] - 1));
            // stats[11] is the animation, stats[12] the frame (wrapping to 0 at frameCount) and
            // stats[13] the ticks left. The tick count is reloaded from the new frame's duration.
            if (self.stats[13] == 0) {
                self.stats[12] = ((short) (self.stats[12] + 1));
                if (self.stats[12] >= sprite.getFrameCount(self.stats[11])) {
                    self.stats[12] = 0;
                }
                self.stats[13] = ((short) sprite.getFrameDuration(self.stats[11], self.stats[12]));
            }
        }
        // Same stepping for the alternate channel in stats[16] to stats[18]. A value of -1
        // disables either channel.
        if (self.stats[16] != -1) {
            sprite = GameRenderer.sprites[self.typeIndex];
            self.stats[18] = ((short) (self.stats[18] - 1));
            if (self.stats[18] == 0) {
                self.stats[17] = ((short) (self.stats[17] + 1));
                if (self.stats[17] >= sprite.getFrameCount(self.stats[16])) {
                    self.stats[17] = 0;
                }
                self.stats[18] = ((short) sprite.getFrameDuration(self.stats[16], self.stats[17]));
            }
            // Decremented before the test, so 14 gives 13 moves of 8 px. At zero a set direction
            // is cleared and alternate animation 51 starts.
            self.attrs[5] = ((byte) (self.attrs[5] - 1));
            if (self.attrs[5] > 0) {
                if (self.attrs[4] == 2) {
                    self.stats[14] = ((short) (self.stats[14] - 8));
                } else if (self.attrs[4] == 1) {
                    self.stats[14] = ((short) (self.stats[14] + 8));
                }
            } else if (self.attrs[4] != 0) {
                self.attrs[5] = 0;
                self.attrs[4] = 0;
                setAltAnimation(51);
            } else {
                self.attrs[5] = 0;
            }
        }
        // Drains stats[4] by one per tick, stopping at stats[2].
        if (this.stats[4] > self.stats[2]) {
            self.stats[4] = ((short) (self.stats[4] - 1));
        }

        if (this.attrs[2] == 2) {
            // stats[19] climbs by 24 per tick and drops the last gap of 24 or less. From 0 toward
            // 50 it goes to 24, then 48, and stats[22] is lowered to 48.
            if (self.stats[22] > self.stats[19] + 24) {
                self.stats[19] = ((short) (self.stats[19] + 24));
            } else {
                self.stats[22] = self.stats[19];
            }

            self.attrs[1] = ((byte) (self.attrs[1] - 1));
            // Every 60 ticks stats[19] loses 90. In states 15, 12 and 18 this is skipped unless
            // attrs[3] is above 0.
            if ((self.attrs[1] == 0) && ((self.attrs[3] > 0) || ((self.state != 15) && (self.state != 12) && (self.state != 18)))) {
                self.stats[19] = ((short) (self.stats[19] - 90));
                self.stats[22] = self.stats[19];
                if (self.stats[19] < 0) {
                    self.stats[19] = 0;
                    self.stats[21] = self.stats[19];
                    GameRenderer.queueBox(319, 1, 290, 1, 2);
                }
                self.attrs[1] = 60;
                if (self.state == 11) {
                    applyState(16);
                }
            }
            // stats[21] trails stats[19] down by 2 per tick. In state 11, catching up selects
            // animation 32 + attrs[3].
            if (self.stats[21] > self.stats[19]) {
                self.stats[21] -= 2;
                if ((self.state == 11) && (self.stats[21] <= self.stats[19])) {
                    setAnimation(32 + self.attrs[3]);
                }
            } else {
                self.stats[21] = self.stats[19];
            }
        }

        Entity cur;
        switch (this.state) {
            case 1: {
                Entity entity = this;
                entity.attrs[2] = 1;
                entity.posX = -1;
                entity.posY = -1;
                entity.attrs[5] = -1;
                entity.attrs[3] = 0;
                selectedIndex = 0;
                // Only the type 31 entities in the locked view (the arena) belong to the fight.
                for (int idx = GameRenderer.firstActor; idx < GameRenderer.spriteCount; idx++) {
                    if ((GameRenderer.entities[idx] != null) && (GameRenderer.entities[idx].type == 31) && GameRenderer.entities[idx].isOnScreen()) {
                        selectedIndex++;
                    }
                }
                // cellIndex holds pairs for wave attrs[3]. [2i] is the count passed to
                // spawnAtEdges and [2i+1] is loaded into stats[25]; wave 2 reads cellIndex[4] and
                // cellIndex[5].
                entity.stats[25] = ((short) treasureCategoryOffset[(entity.attrs[3] << 1) + 1]);
                entity.stats[2] = 100;
                entity.stats[3] = entity.stats[2];
                entity.stats[4] = entity.stats[2];
                entity.target = GameRenderer.player2;
                // Integer.MIN_VALUE matches no case in the switch.
                entity.state = Integer.MIN_VALUE;
                entity.applyState(3);
                break;
            }
            case 2:
                this.state = Integer.MIN_VALUE;
                // This has to be zeroed before enterArena, which spawns only while selectedIndex
                // is 0.
                selectedIndex = 0;
                for (int idx = GameRenderer.firstActor; idx < GameRenderer.spriteCount; idx++) {
                    if ((GameRenderer.entities[idx] != null) && (GameRenderer.entities[idx].type == 31)) {
                        GameRenderer.removeEntity(GameRenderer.entities[idx]);
                    }
                }
                applyState(11);
                enterArena();
                if (this == GameRenderer.target) {
                    GameRenderer.target = null;
                }
                break;
            case 3: {
                Entity entity = this;
                entity.posX = 0;
                entity.posY = 0;
                if ((entity.stats[25] > 0) && (selectedIndex != 0)) {
                    cur = entity;
                } else {
                    entity.attrs[3] = ((byte) (entity.attrs[3] + 1));
                    if (entity.attrs[3] < treasureCategoryOffset.length >> 1) {
                        entity.spawnAtEdges(treasureCategoryOffset[entity.attrs[3] << 1]);
                        entity.stats[25] = ((short) treasureCategoryOffset[(entity.attrs[3] << 1) + 1]);
                        break;
                    }
                    cur = entity;
                    if (selectedIndex == 0) {
                        entity.stats[5] = ((short) entity.chooseDirection(0));
                        entity.setFacing(entity.stats[5]);
                        // Number of state 4 and 7 cycles before state 5. State 7 decrements it
                        // once per cycle.
                        entity.attrs[5] = ((byte) (GameRenderer.randomRange(2, 4) - 1));
                        entity.applyState(4);
                        break;
                    }
                    // Steps back so attrs[3] stays on the last pair and this check repeats each
                    // tick while type 31 entities remain.
                    entity.attrs[3] = ((byte) (entity.attrs[3] - 1));
                }
                if (entity.target != null) {
                    cur = entity;
                    int dx = cur.target.posX - (Constants.WIDTH / 2 + GameRenderer.cameraX);
                    int dy = cur.target.posY - (Constants.HEIGHT / 2 + GameRenderer.cameraY);
                    // Stays while the target is at least 50 px inside both side edges, and at
                    // least 100 px inside the top when above centre or 70 px inside the bottom
                    // otherwise. Anything further out goes to state 9.
                    if ((Constants.WIDTH / 2 - Math.abs(dx) >= 50) && (((Constants.HEIGHT / 2 - Math.abs(dy) >= 100) && (dy < 0)) || ((Constants.HEIGHT / 2 - Math.abs(dy) >= 70) && (dy >= 0)))) {
                        break;
                    }
                    cur.applyState(9);
                }
                break;
            }
            case 4:
                cur = this;
                if (collidesWith(this.target)) {
                    cur.shootInDirection(cur.stats[5]);
                }
                if (cur.isFrameDone()) {
                    cur.applyState(7);
                    break;
                }
                if (cur.timer2 < 4) {
                    cur.timer2 += 1;
                    // Integer division drops the remainder each tick, so a gap of 30 moves 7 px
                    // four times, 28 px in all.
                    cur.posX += (cur.stats[7] - cur.stats[0]) / 4;
                    cur.posY += (cur.stats[8] - cur.stats[1]) / 4;
                }
                break;
            case 5:
                cur = this;
                if (collidesWith(this.target)) {
                    cur.shootInDirection(cur.getFacing());
                }
                if (cur.isFrameDone()) {
                    cur.applyState(6);
                    break;
                }
                if (cur.timer2 < 6) {
                    cur.timer2 += 1;
                    cur.posX += (cur.stats[7] - cur.stats[0]) / 6;
                    cur.posY += (cur.stats[8] - cur.stats[1]) / 6;
                }
                break;
            case 6:
                cur = this;
                cur.timer2 += 1;
                if (cur.timer2 <= 40) {
                    break;
                }
                applyState(8);
                break;
            case 7:
            case 8:
                cur = this;
                if (collidesWith(this.target)) {
                    cur.shootInDirection(cur.getFacing());
                }
                if (cur.isFrameDone()) {
                    // Arriving from state 6 through 8, attrs[5] is already 0. The decrement makes
                    // it negative, and the cycle falls through to the wave reset and state 3.
                    cur.attrs[5] = ((byte) (cur.attrs[5] - 1));
                    if (cur.attrs[5] == 0) {
                        cur.stats[5] = ((short) cur.chooseDirection(0));
                        cur.setFacing(cur.stats[5]);
                        cur.applyState(5);
                        break;
                    }
                    if (cur.attrs[5] > 0) {
                        cur.stats[5] = ((short) cur.chooseDirection(0));
                        cur.setFacing(cur.stats[5]);
                        cur.applyState(4);
                        break;
                    }
                    // Once every pair is used, wraps to pair 0 and spawns that wave again.
                    if (cur.attrs[3] == treasureCategoryOffset.length >> 1) {
                        cur.attrs[3] = 0;
                        cur.spawnAtEdges(treasureCategoryOffset[cur.attrs[3] << 1]);
                        cur.stats[25] = ((short) treasureCategoryOffset[(cur.attrs[3] << 1) + 1]);
                    }
                    cur.applyState(3);
                    break;
                }
                if (cur.timer2 < 7) {
                    cur.timer2 += 1;
                    cur.posX += (cur.stats[0] - cur.stats[7]) / 7;
                    cur.posY += (cur.stats[1] - cur.stats[8]) / 7;
                }
                break;
            case 9:
                cur = this;
                if (cur.isFrameDone()) {
                    cur.applyState(4);
                    break;
                }
                break;
            case 10:
                cur = this;
                if (cur.isFrameDone()) {
                    cur.applyState(7);
                    break;
                }
                break;
            case 11:
                cur = this;
                if (selectedIndex > 0) {
                    if (isWithinRange(cur.target, 100, cur.posX + 25, cur.posY - 60)) {
                        // With type 31 entities alive, stats[25] is 10, so state 13 ends after ten
                        // countdown ticks.
                        cur.applyState(13);
                        cur.stats[25] = 10;
                    }
                    break;
                }
                if (cur.attrs[6] == 1) {
                    // attrs[6] is cleared here, so message 169 shows once.
                    cur.attrs[6] = 0;
                    GameRenderer.showMessage(169, 310);
                }
                cur.applyState(13);
                // stats[2] 20 gives offset 10 and stats[25] 55, and 40 gives 65. Above 40 the
                // offset turns negative, so 100 gives 95.
                int offset = 5 * (40 - cur.stats[2]) / 10;
                cur.stats[25] = ((short) (65 - offset));
                cur.attrs[4] = 2;
                // The slide in updateBoss moves 8 px for 13 ticks, so stats[14] ends 104 px lower, at
                // anchorX + 8.
                cur.attrs[5] = 14;
                cur.stats[14] = ((short) (GameRenderer.anchorX + 112));
                cur.setAltAnimation(52);
                break;
            case 12:
                cur = this;
                if (cur.isFrameDone()) {
                    cur.attrs[3] = ((byte) (cur.attrs[3] - 1));
                    if ((cur.attrs[3] == -1) && (cur.stats[24] != -1)) {
                        GameRenderer.sendValue(cur.stats[24], 0);
                        // No case handles 18, so the switch does nothing for this entity
                        // afterwards.
                        cur.applyState(18);
                        break;
                    }
                    cur.applyState(11);
                    break;
                }
                break;
            case 13:
                cur = this;
                if (stats[25] <= 0) {
                    if (isWithinRange(cur.target, 100, cur.posX + 25, cur.posY - 60)) {
                        cur.applyState(14);
                        break;
                    }
                    cur.applyState(17);
                    cur.enterArena();
                    break;
                }
                break;
            case 14:
                cur = this;
                if (cur.isFrameDone()) {
                    cur.applyState(11);
                    cur.enterArena();
                }
                break;
            case 15:
                cur = this;
                if (cur.isFrameDone()) {
                    cur.enterArena();
                    cur.applyState(12);
                    break;
                }
                break;
            case 16:
                cur = this;
                if (cur.isFrameDone()) {
                    cur.applyState(11);
                    break;
                }
                break;
            case 17:
                cur = this;
                if (cur.isFrameDone()) {
                    cur.applyState(11);
                    break;
                }
                break;
            default:
                break;
        }
    }

    private void shootInDirection(int direction) {
        int dx = 0;
        int dy = 0;
        if (direction == 0) {
            dy = 1;
        } else if (direction == 2) {
            dy = -1;
        } else if (direction == 3) {
            dx = 1;
        } else {
            dx = -1;
        }
        Entity projectile = GameRenderer.createEntity(11);
        projectile.params[8] = ((short) dx);
        projectile.params[9] = ((short) dy);
        target.handleEvent(27, 15, projectile);
    }

    private boolean canSeeTarget() {
        return isWithinRange(target, 65, stats[9] + 20, stats[10] - 5);
    }

    private void spawnAtEdges(int count) {
        if (this.stats[2] < 40) {
            return;
        }
        int last = 0;
        // Stops early once the shared selectedIndex reaches 7.
        for (int k = 0; (k < count) && (selectedIndex < 7); k++) {
            int dir = GameRenderer.randomBelow(4);
            // The same edge is never used twice in a row. A repeat moves to the next edge mod 4,
            // and since last starts at 0, a first draw of 0 becomes 1.
            if (last != dir) {
                last = dir;
            } else {
                last = (dir + 1) % 4;
            }
            // 0 is the left edge and 1 the right, both at mid-height. 2 is the top and 3 the
            // bottom, both at mid-width.
            if (last == 0) {
                spawnEffect(GameRenderer.cameraX, GameRenderer.cameraY + Constants.HEIGHT / 2);
            } else if (last == 1) {
                spawnEffect(GameRenderer.cameraX + Constants.WIDTH, GameRenderer.cameraY + Constants.HEIGHT / 2);
            } else if (last == 2) {
                spawnEffect(GameRenderer.cameraX + Constants.WIDTH / 2, GameRenderer.cameraY);
            } else {
                spawnEffect(GameRenderer.cameraX + Constants.WIDTH / 2, GameRenderer.cameraY + Constants.HEIGHT);
            }
        }
    }

    private void enterArena() {
        // Runs only when no type 31 entities are counted and stats[2] is above 0. It places two at
        // 1/5 and 2/5 of the width, then one near each side a third down.
        if ((selectedIndex == 0) && (this.stats[2] > 0)) {
            for (int col = selectedIndex + 1; col < 3; col++) {
                spawnEffect(GameRenderer.cameraX + col * (Constants.WIDTH / 5), GameRenderer.cameraY + 20);
            }
            spawnEffect(GameRenderer.cameraX + 20, GameRenderer.cameraY + Constants.HEIGHT / 3);
            spawnEffect(GameRenderer.cameraX + Constants.WIDTH - 20, GameRenderer.cameraY + Constants.HEIGHT / 3);
            if (this == GameRenderer.target) {
                GameRenderer.target = null;
            }
            this.attrs[4] = 1;
            // Slides the alternate channel upward from anchorX by 104 px over 13 ticks.
            this.attrs[5] = 14;
            this.stats[14] = ((short) GameRenderer.anchorX);
            setAltAnimation(52);
        }
    }

    private int[] getHitBox() {
        // No box when attrs[2] is 0. A value of 1 mirrors the frame when facing 3, and other
        // values use a box shrunk 10 px horizontally and 4 px vertically per side.
        if (this.attrs[2] == 0) {
            return null;
        }
        if (this.attrs[2] == 1) {
            int facing = 0;
            if (getFacing() == 3) {
                facing = 1;
            }
            return computeFrameBox(this.mapX, this.mapY, this.posX, this.posY, 0, 0, facing);
        }
        return computeFrameBox(this.mapX, this.mapY, this.posX, this.posY, 10, 4, 0);
    }

    private int[] computeFrameBox(int mapX, int mapY, int x, int y, int padX, int padY, int facing) {
        Sprite sprite = GameRenderer.sprites[this.typeIndex];
        Sprite alias = sprite;
        sprite.setup(sprite.frameAt(mapX, mapY), x, y, facing);
        Sprite.frameBox[0] += padX;
        Sprite.frameBox[1] += padY;
        // Padding shrinks each side. With padX 4, a box at x 10 and width 40 becomes x 14 and
        // width 32.
        Sprite.frameBox[2] -= padX << 1;
        Sprite.frameBox[3] -= padY << 1;
        // Returns the shared static Sprite.frameBox, not a copy, so the next setup call
        // overwrites it. Callers have to use the box before computing another.
        return Sprite.frameBox;
    }

    private boolean collidesWith(Entity other) {
        // A type 0 target in state 8 is never hit.
        if ((other.type == 0) && (other.state == 8)) {
            return false;
        }
        int[] rect = new int[4];
        GameRenderer.setRect(rect, other.posX - 8, other.posY - 8, 16, 16);
        return GameRenderer.rectsIntersect(getHitBox(), rect);
    }

    public final void applyState(int newState) {
        // Re-entering the current state is a no-op, so timers, flags and animation are not
        // restarted.
        if (state == newState) { return; }

        state = newState;

        flags &= ~(1 << 12);
        flags &= ~0x80;

        this.timer = 1;

        // This runs before the switch, so for state 2 the flag is decided from the old attrs[2],
        // not the 2 that case 2 writes. Bit 10 is cleared for any nonzero state when attrs[2] is
        // 2. When attrs[2] is 1, it is cleared only for states 5, 6, 8 and 10; otherwise it is
        // set.
        if (state != 0
            && ((attrs[2] == 1 && (state == 5 || state == 6 || state == 10 || state == 8))
                || attrs[2] == 2)) {
            flags &= ~(1 << 10);
        } else {
            flags |= (1 << 10);
        }

        timer2 = 0;

        switch (state) {
        case 2:
            attrs[2] = 2;
            GameRenderer.setFlag(9);
            attrs[6] = 1;
            posX = GameRenderer.startX;  posY = GameRenderer.startY;
            attrs[3] = 3;
            // The (short) casts keep only the low 16 bits, so coordinates stored in stats must fit
            // -32768..32767.
            stats[0] = (short) posX;  stats[1] = (short) posY;
            stats[2] = stats[4] = 40;
            stats[3] = 100;
            stats[19] = stats[20] = stats[21] = stats[22] = 600;
            stats[9]  = (short) GameRenderer.startStat9;  stats[10] = (short) GameRenderer.startStat10;
            stats[14] = (short) GameRenderer.startStat14;  stats[15] = (short) GameRenderer.startStat15;
            stats[16] = 51;  stats[17] = 0;  stats[18] = 3;
            attrs[4] = 0;
            attrs[1] = 60;

            GameRenderer.player2.flags &= ~0x10;
            GameRenderer.player2.typeIndex = 49;
            GameRenderer.player2.attrs[2] = 125;
            // Horizontal centre, three quarters down the screen. Example: a 240x320 screen gives
            // cameraX+120, cameraY+240.
            GameRenderer.player2.setPosition(GameRenderer.cameraX + (Constants.WIDTH >> 1), GameRenderer.cameraY + Constants.HEIGHT * 3 / 4, 0);
            GameRenderer.player2.setState(0);
            target = GameRenderer.player2;

            selectedIndex = 0;
            // remove every entity of type 31
            for (int i = GameRenderer.firstActor; i < GameRenderer.spriteCount; i++) {
                if (GameRenderer.entities[i] != null && GameRenderer.entities[i].type == 31) {
                    GameRenderer.removeEntity(GameRenderer.entities[i]);
                }
            }

            setFrame(40);
            setAnimation(35);
            break;

        case 3:
            attrs[5] = -1;
            break;

        case 4:
            setFacing(stats[5]);
            if (stats[5] == 0) {  // enter from top
                stats[0] = (short) target.posX;
                stats[1] = (short) GameRenderer.cameraY;
                stats[7] = stats[0];
                // The destination is the target's position, but never more than 70 pixels (50
                // horizontally) inside the entry edge. Example: cameraY 100, target.posY 300 gives
                // stats[8] = 170.
                stats[8] = target.posY > GameRenderer.cameraY + 70 ? (short) (stats[1] + 70)
                                                            : (short) target.posY;
            } else if (stats[5] == 2) {  // enter from bottom
                stats[0] = (short) target.posX;
                stats[1] = (short) (GameRenderer.cameraY + Constants.HEIGHT);
                stats[7] = stats[0];
                stats[8] = target.posY < stats[1] - 70 ? (short) (stats[1] - 70)
                                                       : (short) target.posY;
            } else if (stats[5] == 3) {  // enter from left
                stats[0] = (short) GameRenderer.cameraX;
                stats[1] = (short) target.posY;
                stats[7] = target.posX > stats[0] + 50 ? (short) (stats[0] + 50)
                                                       : (short) target.posX;
                stats[8] = stats[1];
            } else if (stats[5] == 1) {  // enter from right
                stats[0] = (short) (GameRenderer.cameraX + Constants.WIDTH);
                stats[1] = (short) target.posY;
                stats[7] = target.posX < stats[0] - 50 ? (short) (stats[0] - 50)
                                                       : (short) target.posX;
                stats[8] = stats[1];
            }
            posX = stats[0];  posY = stats[1];
            setFrame(16 + getFacing());
            break;

        case 5:
            setFacing(stats[5]);
            // Mirrors the target's offset from the screen centre and clamps it to a third of the
            // screen. Example: width 240, target 100 pixels right of centre gives dx -100, clamped
            // to -80.
            int dx = -(target.posX - (GameRenderer.cameraX + Constants.WIDTH / 2));
            int dy = -(target.posY - (GameRenderer.cameraY + Constants.HEIGHT / 2));
            if (Math.abs(dx) > Constants.WIDTH / 3) { dx = (dx > 0 ? +1 : -1) * (Constants.WIDTH / 3); }
            if (Math.abs(dy) > Constants.HEIGHT / 3) { dy = (dy > 0 ? +1 : -1) * (Constants.HEIGHT / 3); }

            if (stats[5] == 0) {  // enter from top
                stats[0] = (short) (GameRenderer.cameraX + Constants.WIDTH / 2 + dx);  stats[1] = (short) GameRenderer.cameraY;
                stats[7] = stats[0];  stats[8] = (short) (stats[1] + 80);
            } else if (stats[5] == 2) {  // enter from bottom
                stats[0] = (short) (GameRenderer.cameraX + Constants.WIDTH / 2 + dx);  stats[1] = (short) (GameRenderer.cameraY + Constants.HEIGHT);
                stats[7] = stats[0];  stats[8] = (short) (stats[1] - 70);
            } else if (stats[5] == 3) {  // enter from left
                stats[0] = (short) GameRenderer.cameraX;  stats[1] = (short) (GameRenderer.cameraY + Constants.HEIGHT / 2 + dy);
                stats[7] = (short) (stats[0] + 50);  stats[8] = stats[1];
            } else if (stats[5] == 1) {  // enter from right
                stats[0] = (short) (GameRenderer.cameraX + Constants.WIDTH);  stats[1] = (short) (GameRenderer.cameraY + Constants.HEIGHT / 2 + dy);
                stats[7] = (short) (stats[0] - 50);  stats[8] = stats[1];
            }
            posX = stats[0];  posY = stats[1];
            setFrame(0 + getFacing());
            break;

        case 6:
            setFrame(4 + getFacing());
            break;

        case 7:
        case 8:
            setFrame(28 + getFacing());
            break;

        case 9:
            if (target != null) {
                stats[5] = (short) chooseDirection(2);
                setFacing(stats[5]);
                short side = stats[5];
                // dx and dy are the locals declared under case 5. The switch body is one scope, so
                // they are only assigned here.
                dx = target.posX - (GameRenderer.cameraX + Constants.WIDTH / 2);
                dy = target.posY - (GameRenderer.cameraY + Constants.HEIGHT / 2);
                int frame;
                if (side == 0) {  // top
                    posX = (short) (GameRenderer.cameraX + Constants.WIDTH / 2);  posY = (short) GameRenderer.cameraY;
                    // Frames 8 to 15 are two per side: 8 + 2*side when the target is left of (or
                    // above) the screen centre, else 9 + 2*side. Example: left side (3) with dy >=
                    // 0 gives frame 15.
                    frame = dx < 0 ? 8 + (side << 1) : 9 + (side << 1);
                } else if (side == 2) {  // bottom
                    posX = (short) (GameRenderer.cameraX + Constants.WIDTH / 2);  posY = (short) (GameRenderer.cameraY + Constants.HEIGHT);
                    frame = dx < 0 ? 8 + (side << 1) : 9 + (side << 1);
                } else if (side == 3) {  // left
                    posX = (short) GameRenderer.cameraX;  posY = (short) (GameRenderer.cameraY + Constants.HEIGHT / 2);
                    frame = dy < 0 ? 8 + (side << 1) : 9 + (side << 1);
                } else {  // right
                    posX = (short) (GameRenderer.cameraX + Constants.WIDTH);  posY = (short) (GameRenderer.cameraY + Constants.HEIGHT / 2);
                    frame = dy < 0 ? 8 + (side << 1) : 9 + (side << 1);
                }
                setFrame(frame);
            }
            break;

        case 10:
            setFrame(24 + getFacing());
            break;

        case 11:
            setFrame(40);
            if (stats[21] > stats[19]) { setAnimation(47 + attrs[3]); }
            else { setAnimation(32 + attrs[3]); }
            break;

        case 12:
            if (attrs[3] <= 0) {
                setFrame(54);
                flags |= (1 << 12);
            } else {
                setFrame(40);
            }
            setAnimation(36 + attrs[3]);
            break;

        case 13:
            setFrame(41);
            flags |= (1 << 12);
            setAnimation(32 + attrs[3]);
            break;

        case 14:
            // choose frame by the target's horizontal offset
            if (target.posX < posX + 28 - 20) { setFrame(43); }
            else if (target.posX > posX + 28 + 20) { setFrame(44); }
            else { setFrame(42); }

            setAnimation(32 + attrs[3]);

            if (collidesWith(target)) {
                shootInDirection(0);
            }
            break;

        case 15:
            setFrame(45);
            setAnimation(32 + attrs[3]);
            break;

        case 16:
            setFrame(46);
            setAnimation(47 + attrs[3]);
            break;

        case 17:
            setFrame(53);
            flags |= (1 << 12);
            setAnimation(32 + attrs[3]);
            break;

        case 18:
            setFrame(54);
            flags |= (1 << 12);
            setAnimation(36 + attrs[3]);
            break;

        case 19:
            setFrame(24 + getFacing());
            break;
        }
    }

    // helper state functions

    private int chooseDirection(int kind) {
        int result = 0;
        int dx = target.posX - (GameRenderer.cameraX + Constants.WIDTH / 2);
        int dy = target.posY - (GameRenderer.cameraY + Constants.HEIGHT / 2);
        int dir;
        switch (kind) {
        // pick any direction, excluding the current one
        case 0:
            dir = GameRenderer.randomBelow(4);
            // If stats[5] is outside 0..3, the first draw is accepted. Kinds other than 0 and 2
            // return 0.
            while (dir == stats[5]) { dir = GameRenderer.randomBelow(4); }
            result = dir;
            break;

        // pick the screen side nearest to the target
        case 2:
            // A margin is the distance from the target to the nearest screen edge on that axis.
            // Example: width 240, dx -100 gives a margin of 20, which is below 50, so the result
            // is 3.
            boolean isAdjacentX = Constants.WIDTH / 2 - Math.abs(dx) < 50;
            boolean isAdjacentY = Constants.HEIGHT / 2 - Math.abs(dy) < 70;

            if (isAdjacentX && isAdjacentY) {  // close to both edges: compare the margins
                // When the target is near both a side edge and a top or bottom edge, a left or
                // right side is chosen only if the horizontal margin is the smaller one.
                isAdjacentX = Constants.WIDTH / 2 - Math.abs(dx) < Constants.HEIGHT / 2 - Math.abs(dy);
            }

            if (isAdjacentX) { result = dx < 0 ? 3 : 1; }
            else { result = dy < 0 ? 0 : 2; }
            break;
        }
        return result;
    }

    private void setAnimation(int anim) {
        // A negative attrs[3] always forces animation 36. The animation restarts (index 0,
        // countdown 1) only when the id actually changes.
        if (attrs[3] < 0) { anim = 36; }
        if (anim != stats[11]) {
            stats[11] = (short) anim;
            stats[12] = 0;
            stats[13] = 1;
        }
    }

    private void setAltAnimation(int anim) {
        // The reset values 0 and 3 match those set for stats[16..18] when state 2 is entered.
        if (anim != stats[16]) {
            stats[16] = (short) anim;
            stats[17] = 0;
            stats[18] = 3;
        }
    }

    private void moveWithCollision() {
        advanceFrame();

        // Bit 6 still lets the frame advance but freezes movement.
        if ((flags & (1 << 6)) != 0) { return; }

        int baseX = params[2];
        int baseY = params[3];

        int vx = params[0];
        int vy = params[1];

        // reduce horizontal speed by friction
        vx = vx > 0 ? Math.max(0, vx - 32) : Math.min(0, vx + 32);
        // reduce vertical speed by friction
        vy = vy > 0 ? Math.max(0, vy - 32) : Math.min(0, vy + 32);

        int newX = baseX + vx;
        int newY = baseY + vy;

        // store new velocity values
        params[0] = vx;
        // Velocity is decayed and stored even when getFallbackPixels returns null and the position
        // is left unchanged.
        params[1] = vy;

        // convert to pixel coordinates
        int tileX = newX >> 6;
        int tileY = newY >> 6;

        int[] tilemap = getFallbackPixels();
        int offsetX, offsetY;
        int tilemapLeft, tilemapRight;

        if (tilemap != null) {
            GameRenderer.player2.flags |= (1 << 7);
            offsetX = tileX + tilemap[0] - posX;
            offsetY = tileY + tilemap[1] - posY;
            tilemapLeft  = tileX + tilemap[2] - posX;
            tilemapRight = tileY + tilemap[3] - posY;

            // bounce off the map edges
            if (offsetY < 0 || tilemapRight >= GameRenderer.mapHeight) {
                tileX = posX;
                tileY = posY;
                newX = tileX << 6;
                newY = tileY << 6;
                // A bounce reverts to the current pixel position and negates the already-decayed
                // velocity component.
                params[1] = -params[1];
            }
            if (offsetX < 0 || tilemapLeft >= GameRenderer.mapWidth) {
                tileX = posX;
                tileY = posY;
                newX = tileX << 6;
                newY = tileY << 6;
                params[0] = -params[0];
            }
            GameRenderer.player2.flags &= ~(1 << 7);

            int dx = tileX - posX;
            int dy = tileY - posY;

            if (dx != 0 || dy != 0) {
                setFacing(getDirection(dx, dy));
                int facing = getFacing();

                // The frame changes only on an actual move, and only when the facing differs from
                // mapX.
                if (mapX != facing) { setFrame(facing); }
            }
            posX = tileX;
            posY = tileY;

            params[2] = newX;
            params[3] = newY;
        }
    }

    private void update2() {
        // skip update if halted
        if ((flags & (1 << 4)) != 0) { return; }

        advanceFrame();

        if ((flags & (1 << 6)) != 0) { return; }

        boolean playerPresent = isHeroPresent();

        // close to the hero: switch to state 5
        if (playerPresent && state != 5) {
            int[] heroPos = new int[2];
            fillTargetPosition(heroPos);
            // squared distance to the hero
            int distSqrd = (posX - heroPos[0]) * (posX - heroPos[0]) + (posY - heroPos[1]) * (posY - heroPos[1]);

            // 36*36 = 1296 compares squared distances, avoiding a square root.
            if (36 * 36 > distSqrd) { setDirectionState(5); }
        }

        // stats[14] is the hero zone from tileAt: 0 far, 1 near, 2 close or in front of the hero.
        stats[14] = tileAt(posX, posY);

        if (stats[14] != 0) {
            switch (state) {
            case 0:
                if (stats[14] == 2) { setDirectionState(2); }
                break;
            case 1:
                if (stats[14] == 2) { setDirectionState(2); break; }

                int dirPlayerToDest = GameRenderer.atan2Deg(stats[7] - posY, stats[6] - posX);
                int heroPos[] = new int[2];
                fillTargetPosition(heroPos);
                int dirToObstacle = GameRenderer.atan2Deg(heroPos[1] - posY, heroPos[0] - posX);

                // Leaves for state 2 when the heading to the destination (stats[6], stats[7]) is
                // within 60 degrees of the heading to the hero.
                if (Math.abs((540 + dirPlayerToDest - dirToObstacle) % 360 - 180) < 60) {
                    setDirectionState(2);
                }
                break;
            case 2:
                if (stats[14] == 2 && timer2 <= 0) { setDirectionState(2); }
                break;
            case 3:
                if (stats[14] == 2) { setDirectionState(2); break; }
                Entity tgt = target;

                int dir = stats[2];  // orbit angle
                // Probes the point the orbit would reach attrs[0]*10 degrees ahead and reverses
                // the orbit if that point is in zone 2. sinDeg and cosDeg are 16.16 fixed point,
                // and y is scaled by 2/3 for an elliptical orbit.
                int tileX = tgt.posX + stats[1] * GameRenderer.cosDeg(dir + attrs[0] * 10) / 65536;
                int tileY = tgt.posY + (stats[1] * GameRenderer.sinDeg(dir + attrs[0] * 10) / 65536 << 1) / 3;
                if (tileAt(tileX, tileY) == 2) { attrs[0] = (byte) -attrs[0]; }
                break;
            case 4:
                if (stats[14] == 2) { setDirectionState(2); }
                break;
            }
        }

        switch (state) {
        case 0:
            timer2--;
            if (timer2 < 0) { timer2 = 0; }  // timer never goes negative

            if (timer2 == 0) {  // find a target to move towards
                Entity me = this;
                Entity nearestAlly = null;
                int nearestDist = 0;

                for (int i = GameRenderer.firstActor; i < GameRenderer.spriteCount; i++) {
                    // candidates: type 0, or type 9 with attrs[2] of 0 or 1
                    if (GameRenderer.entities[i].type == 0
                            || (GameRenderer.entities[i].type == 9
                                && (GameRenderer.entities[i].attrs[2] == 1 || GameRenderer.entities[i].attrs[2] == 0))) {
                        if (me.tileAt(GameRenderer.entities[i].posX, GameRenderer.entities[i].posY) != 2) {
                            // distance to the candidate
                            int dist = GameRenderer.scaledRatio(GameRenderer.entities[i].posX - me.posX, GameRenderer.entities[i].posY - me.posY);
                            // Ties keep the first candidate found. Candidates standing in the
                            // hero's zone 2 are never chosen.
                            if (nearestAlly == null) {
                                nearestAlly = GameRenderer.entities[i];
                                nearestDist = dist;
                            }
                            else if (dist < nearestDist) {
                                nearestAlly = GameRenderer.entities[i];
                                nearestDist = dist;
                            }
                        }
                    }
                }

                me.target = nearestAlly;

                if (me.target != null) {
                    // Returns so the sway below is not applied on the update that starts the
                    // approach.
                    setDirectionState(1);
                    return;
                }
            }

            // Here stats[11] holds the sway angle in degrees, the same slot setAnimation uses for
            // the animation id. At 3 degrees per update, one cycle takes 120 updates.
            stats[11] += 3;
            stats[11] %= 360;

            // sway around the anchor point (stats[12], stats[13])
            posX = stats[12] + (20 * GameRenderer.cosDeg(stats[11]) >> 16);
            posY = stats[13] + (5 * GameRenderer.sinDeg(stats[11]) / 65536 * GameRenderer.cosDeg(stats[11]) / 65536 << 1) / 3;
            break;

        case 1:
            if (moveToward(stats[6], stats[7])) {
                setDirectionState(3);
            }
            break;

        case 2:
            timer2--;
            if (timer2 < 0) { timer2 = 0; }

            if (moveToward(stats[6], stats[7])) {
                setDirectionState(0);
            }
            break;

        case 3:
            if ((flags & 0x20) == 0) {
                timer2--;
                if (timer2 <= 0) {
                    timer2 = 0;
                    // Once the countdown ends, the attack starts only near 0 or 180 degrees
                    // (angles 331..9 or 171..209). Otherwise it is retried on every update.
                    if ((stats[2] > 170 && stats[2] < 210) || (stats[2] > 330 && stats[2] < 360) || (stats[2] >= 0 && stats[2] < 10)) {
                        setDirectionState(4);
                        return;
                    }
                }
            }

            Entity orbitTarget = target;
            stats[2] += attrs[0] * 5;  // orbit the target
            stats[2] %= 360;
            // Java % keeps the sign, so a negative step leaves a negative angle that needs +360 to
            // stay in 0..359.
            if (stats[2] < 0) { stats[2] += 360; }

            int angleIndex = 0;
            int angle = Math.abs(stats[2]);
            int i = 0;
            // stats[3] counts how many thresholds the angle exceeds, which assumes angleThresholds
            // is ascending.
            while (i < handItemOffset.length && angle > handItemOffset[i]) {
                angleIndex++;
                i++;
            }
            stats[3] = (short) angleIndex;

            posX = orbitTarget.posX + stats[1] * GameRenderer.cosDeg(stats[2]) / 65536;
            posY = orbitTarget.posY + (stats[1] * GameRenderer.sinDeg(stats[2]) / 65536 << 1) / 3;
            break;

        case 4:
            if (attrs[1] == 0) {
                if (moveToward(stats[6], stats[7])) {
                    attrs[1] = 1;
                    // In this state params hold the attack animation: [0] sprite, [1] animation
                    // id, [2] frame, [3] ticks left, [4] mode. Mode 1 loops, 0 holds the last
                    // frame, and 2 marks it finished.
                    Sprite sp = GameRenderer.sprites[params[0]];
                    // pick the animation by facing
                    if (stats[5] == 1) {
                        params[1] = 25;
                        setFrame(5);
                    } else {
                        params[1] = 22;
                        setFrame(4);
                    }
                    params[2] = 0;  // animation frame index
                    // params[3] = (sub)frame duration
                    params[3] = sp.getFrameDuration(params[1], params[2]);
                    // The middle looping animation (26 or 23) lasts until this 20-update countdown
                    // ends. The closing animation (27 or 24) then plays once.
                    timer2 = 20;
                }
            } else if (attrs[1] == 1) {
                timer2--;
                if (timer2 < 0) { timer2 = 0; }
                // The status is applied on every update of the animation phase.
                target.handleEvent(12, 1, null);
                Entity me = this;

                Sprite sp = GameRenderer.sprites[me.params[0]];
                me.params[3]--;  // decrement (sub)frame duration
                // if (sub)frame is expired
                if (me.params[3] <= 0) {
                    me.params[2]++;  // next animation frame
                    // if animation frame is out of bounds
                    if (me.params[2] >= sp.getFrameCount(me.params[1])) {
                        if (me.params[4] == 1) {
                            me.params[2] = 0;
                        } else {
                            me.params[2]--;
                            me.params[4] = 2;
                        }
                    }
                    // get (sub)frame duration at this animation frame
                    me.params[3] = sp.getFrameDuration(me.params[1], me.params[2]);
                }
                if (params[4] == 2) {
                    if (params[1] == 25 || params[1] == 22) {
                        params[1]++;
                        params[2] = 0;
                        params[4] = 1;
                    } else if (params[1] == 27 || params[1] == 24) {
                        attrs[1] = 2;
                        // target position opposite direction
                        int dir = stats[4] + 180;
                        int offsetX = stats[1] * GameRenderer.cosDeg(dir) / 65536;
                        int offsetY = stats[1] * GameRenderer.sinDeg(dir) / 65536;

                        Entity tgt = target;
                        stats[6] = (short) (tgt.posX + offsetX);
                        stats[7] = (short) (tgt.posY + (offsetY << 1) / 3);
                        // Returns to the opposite side at radius stats[1], again scaled 2/3 in y,
                        // at speed 6.
                        stats[8] = 6;
                    }
                }
                if ((params[1] == 26 || params[1] == 23) && timer2 == 0) {
                    params[1]++;
                    params[2] = 0;
                    params[4] = 0;
                }
            } else if (attrs[1] == 2) {
                if (moveToward(stats[6], stats[7])) {
                    // This can reach 539. The orbit step in state 3 brings it back into 0..359.
                    stats[2] = (short) (stats[4] + 180);  // orbit angle is opposite entry angle
                    setDirectionState(3);
                }
            }
            break;

        case 5:
            // These hold the position from before the move.
            int nextX = posX;
            int nextY = posY;

            if (moveToward(stats[6], stats[7])) {
                // On arrival stats[15], if positive, is sent to the owner, and the entity removes
                // itself before spawning any effects.
                if (stats[15] > 0) { GameRenderer.sendValue(stats[15], owner); }
                GameRenderer.removeEntity(this);
                return;
            }

            // spawn three effects between the old and the new position
            Entity shadowA = GameRenderer.createEntity(5);
            shadowA.flags |= 0x1800;
            shadowA.typeIndex = 0x10;
            shadowA.setFrame(5);
            shadowA.posX = nextX;
            shadowA.posY = nextY - 44;
            GameRenderer.addEntity(shadowA);
            Entity shadowB = GameRenderer.createEntity(5);
            shadowB.flags |= 0x1800;
            shadowB.typeIndex = 0x10;
            shadowB.setFrame(5);
            // Effects sit at the old position, the midpoint, and a quarter back from the new
            // position, all 44 pixels higher. Example: old x 100, new x 140 gives 100, 120 and
            // 130.
            shadowB.posX = posX - (posX - nextX >> 1);
            shadowB.posY = posY - (posY - nextY >> 1) - 44;
            GameRenderer.addEntity(shadowB);
            Entity shadowC = GameRenderer.createEntity(5);
            shadowC.flags |= 0x1800;
            shadowC.typeIndex = 0x10;
            shadowC.setFrame(5);
            shadowC.posX = posX - (posX - nextX >> 2);
            shadowC.posY = posY - (posY - nextY >> 2) - 44;
            GameRenderer.addEntity(shadowC);
        }
    }

    private boolean moveToward(int tx, int ty) {
        int dx = tx - posX;
        int dy = ty - posY;

        int absX = Math.abs(dx);
        int absY = Math.abs(dy);

        // Snaps onto the target once the Manhattan distance is within one step (stats[8] pixels).
        // Otherwise the longer axis moves stats[8] pixels and the shorter axis moves
        // proportionally. Example: dx 30, dy 10, speed 6 gives steps of 6 and 2 pixels.
        if (absX + absY <= stats[8]) {
            posX = tx;
            posY = ty;
            return true;
        }

        int major = absX > absY ? absX : absY;

        // step of stats[8] pixels along the major axis, in 1/64 fixed point
        int stepX = (dx * stats[8] << 6) / major;
        int stepY = (dy * stats[8] << 6) / major;

        posX = ((posX << 6) + stepX) >> 6;
        posY = ((posY << 6) + stepY) >> 6;

        return false;
    }

    private byte tileAt(int x, int y) {
        // With no hero present, every point is zone 0.
        if (!isHeroPresent()) { return 0; }

        final int[] targetPos = new int[2];
        fillTargetPosition(targetPos);
        int dist = GameRenderer.scaledRatio(targetPos[0] - x, targetPos[1] - y);
        int rotation = GameRenderer.atan2Deg(y - targetPos[1], x - targetPos[0]);
        // very close to the hero
        if (dist < 40) { return 2; }
        // near the hero: 2 if inside the quadrant the hero faces
        else if (dist < 80) {
            // (rotation+45)/90 & 3 buckets the angle around the hero, so for rotation 0..359 both
            // 350 and 10 fall in bucket 0. Facing f matches bucket (f+3)&3.
            if ((GameRenderer.target.getFacing() + 3 & 3) == (((rotation + 45) / 90) & 3)) { return 2; }
            return 1;
        }

        return 0;
    }

    private void setDirectionState(int dir) {
        // Returning early keeps a repeated request from restarting timers and targets.
        if (state == dir)
            return;

        state = dir;

        switch (state) {
            case 0:
                // The frame is chosen by quadrant relative to the target, or relative to player2
                // when there is no target.
                if (target != null) {
                    if (posY < target.posY) {
                        if (posX < target.posX) {
                            setFrame(0);
                        } else {
                            setFrame(1);
                        }
                    } else {
                        if (posX < target.posX) {
                            setFrame(2);
                        } else {
                            setFrame(3);
                        }
                    }
                } else if (posY < GameRenderer.player2.posY) {
                    if (posX < GameRenderer.player2.posX) {
                        setFrame(0);
                    } else {
                        setFrame(1);
                    }
                } else {
                    if (posX < GameRenderer.player2.posX) {
                        setFrame(2);
                    } else {
                        setFrame(3);
                    }
                }

                stats[11] = 90;
                stats[12] = (short) posX;
                stats[13] = (short) posY;
                timer2 = 10;
                break;

            case 1:
                Entity self = this;
                Entity tgt = target;
                int dx = self.posX - tgt.posX;
                int angle = GameRenderer.atan2Deg(self.posY - tgt.posY, dx);
                // An angle of 0..359 gives sector 0..3, and offsetsC needs an entry for each.
                int sector = angle / 90;
                int targetX, targetY;
                self.stats[10] = (short) itemLookup[sector];
                if (sector == 0) {
                    self.attrs[0] = 1;
                    // Each sector gets a fixed approach angle, radius and side. For example,
                    // sector 0 gives 135°, radius 120 and side 1.
                    angle = 180 - 45;
                    self.stats[1] = 120;
                } else if (sector == 1) {
                    self.attrs[0] = -1;
                    angle = 45;
                    self.stats[1] = 130;
                } else if (sector == 2) {
                    self.attrs[0] = 1;
                    angle = 180 + 135;
                    self.stats[1] = 120;
                } else if (sector == 3) {
                    self.attrs[0] = -1;
                    angle = 180 + 45;
                    self.stats[1] = 130;
                }
                self.stats[2] = (short) angle;
                int idx = 0;

                int absAngle = Math.abs(self.stats[2]);

                // This counts the leading thresholds that absAngle exceeds and stops at the first
                // one it does not. The table must be in ascending order for idx to mean a band.
                for (int k = 0; k < handItemOffset.length; k++) {
                    if (absAngle > handItemOffset[k]) {
                        idx++;
                    } else {
                        break;
                    }
                }
                self.stats[3] = (short) idx;
                // The product is divided by 65536, so cosDeg and sinDeg are treated as 16.16 fixed
                // point. With radius 120 and cos 45° ≈ 46341, the result is 120 * 46341 / 65536 =
                // 84.
                targetX = (self.stats[1] * GameRenderer.cosDeg(angle)) / 65536;
                targetY = (self.stats[1] * GameRenderer.sinDeg(angle)) / 65536;
                self.stats[6] = (short) (tgt.posX + targetX);
                // The vertical offset is shrunk to two thirds, so 84 becomes 56.
                self.stats[7] = (short) (tgt.posY + (targetY * 2) / 3);
                int dist = 6;
                self.stats[8] = (short) dist;
                break;

            case 2:
                int[] pos = new int[2];
                fillTargetPosition(pos);
                int angle2 = GameRenderer.atan2Deg(pos[1] - posY, pos[0] - posX);
                int sector2 = angle2 / 90;
                stats[10] = (short) itemLookup[sector2];

                // The low bit survives Math.abs even for Integer.MIN_VALUE, so sign is always -1
                // or 1.
                int sign = (Math.abs(GameRenderer.random.nextInt()) & 1) == 0 ? -1 : 1;
                int dist2 = 120;
                // Adds or subtracts 120 degrees at random. The % keeps the sign, so the angle can
                // be negative, for example 30 − 120 = −90, and cosDeg and sinDeg receive it as is.
                angle2 += sign * dist2;
                angle2 %= 360;
                int targetX2 = (100 * GameRenderer.cosDeg(angle2)) / 65536;
                int targetY2 = (100 * GameRenderer.sinDeg(angle2)) / 65536;
                stats[6] = (short) (posX + targetX2);
                stats[7] = (short) (posY + targetY2);
                stats[8] = 7;
                timer2 = 5;
                break;

            case 3:
                timer2 = 30;
                break;

            case 4:
                Entity self2 = this;
                Entity tgt2 = target;
                stats[5] = 0;
                if (self2.posX > tgt2.posX) {
                    stats[5] = 1;
                }
                self2.attrs[1] = 0;
                self2.stats[4] = self2.stats[2];
                // A 45-unit offset along the angle stored in case 1, again with the vertical part
                // scaled to two thirds.
                int targetX3 = (45 * GameRenderer.cosDeg(self2.stats[4])) / 65536;
                int targetY3 = (45 * GameRenderer.sinDeg(self2.stats[4])) / 65536;
                self2.stats[6] = (short) (tgt2.posX + targetX3);
                self2.stats[7] = (short) (tgt2.posY + (targetY3 * 2) / 3);
                self2.stats[8] = 6;
                break;
            case 5:
                int[] pos2 = new int[2];
                fillTargetPosition(pos2);
                // The angle runs from the hero position toward this entity, so the 300-unit point
                // lies away from the hero.
                int angle3 = GameRenderer.atan2Deg(posY - pos2[1], posX - pos2[0]);
                new StringBuffer().append("dempatAngle:").append(angle3).toString();
                int dist3 = 300;
                int sector3 = angle3 / 90;
                stats[10] = (short) itemLookup[sector3];
                int targetX4 = (dist3 * GameRenderer.cosDeg(angle3)) / 65536;
                int targetY4 = (dist3 * GameRenderer.sinDeg(angle3)) / 65536;
                stats[6] = (short) (posX + targetX4);
                stats[7] = (short) (posY + targetY4);
                stats[8] = 25;
                break;
        }
    }

    /**
     * out is left untouched when no hero is present. Callers pass fresh arrays, so their angle is
     * then measured from (0, 0).
     */
    private static void fillTargetPosition(int[] out) {
        if (isHeroPresent()) {
            out[0] = GameRenderer.target.posX;
            out[1] = GameRenderer.target.posY;
        }
    }

    public static boolean isHeroPresent() {
        // Only a boss of type 36 counts as present.
        if (GameRenderer.target != null && GameRenderer.target.type == 36) {
            return true;
        }
        return false;
    }

    private void updateBehavior() {
        advanceFrame();

        // advanceFrame may set 0x40, and then this tick's behaviour is skipped.
        if ((flags & 0x40) != 0)
            return;
        if (state == 0 || state == 1) {
            // Mode 2 starts when this is the boss and heldKeys has any bit of KEY_FIRE set, or
            // when stats[0] reaches the limit set in resetSpeed.
            if ((GameRenderer.target != null && GameRenderer.target == this && (GameRenderer.heldKeys & GameRenderer.KEY_FIRE) != 0)
                    || stats[0] >= stats[1]) {
                if ((GameRenderer.heldKeys & GameRenderer.KEY_FIRE) != 0) {
                    GameRenderer.resetFlags(0);
                }
                // This is the same gate as the stats[0]++ at the end. While effect 0x400 is active
                // in subState 8, the counter freezes and mode 2 cannot start.
                if (((GameRenderer.activeEffects & 0x400) == 0 || GameRenderer.subState != 8)) {
                    setMode(2);
                }
            }
        }
        switch (state) {
            case 0:
                if ((GameRenderer.heldKeys & 43535) != 0 && GameRenderer.target != null
                        && GameRenderer.target == this) {
                    setMode(1);
                    break;
                }

                break;
            case 1:
                if (GameRenderer.target != null && GameRenderer.target == this) {

                    int nx = posX;
                    int ny = posY;
                    if ((GameRenderer.heldKeys & 2052) != 0) {
                        nx -= 4;
                    }
                    if ((GameRenderer.heldKeys & 8200) != 0) {
                        nx += 4;
                    }
                    if ((GameRenderer.heldKeys & 513) != 0) {
                        ny -= 4;
                    }
                    if ((GameRenderer.heldKeys & 32770) != 0) {
                        ny += 4;
                    }

                    int dx = nx - posX;
                    int dy = ny - posY;

                    if (dx != 0 || dy != 0) {
                        int dir = getDirection(dx, dy);
                        setFacing(dir);

                        // Frames come in groups of four per mode (0, 4, 8, 12) plus the facing.
                        int newFrame = 4 + getFacing();
                        if (mapX != newFrame) {
                            setFrame(newFrame);
                        }
                    }

                    // Both entities carry 0x80 only while hitTestAny runs. It is cleared right
                    // after, so the flag never outlasts this step.
                    GameRenderer.player2.flags |= 0x80;
                    flags |= 0x80;
                    boolean blocked = GameRenderer.hitTestAny(nx, ny);

                    if (!blocked) {
                        posX = nx;
                        posY = ny;
                    }
                    flags &= ~0x80;
                    GameRenderer.player2.flags &= ~0x80;

                } else {
                    setMode(0);
                    break;
                }
                // Mode 1 ends when no bit of the same 43535 mask used to enter it is set.
                if ((GameRenderer.heldKeys & 43535) == 0) {
                    setMode(0);
                }
                alertNearby(100, false);
                break;

            case 2:
                // setMode cleared stats[0], so mode 2 lasts 30 ticks and mode 3 lasts 10 before
                // removal.
                if (stats[0] >= 30) {
                    setMode(3);
                }
                break;
            case 3:
                if (stats[0] >= 10) {
                    if ((GameRenderer.firedFlags & 0x200) == 0)
                        GameRenderer.setFlag((short) 9);
                    if (GameRenderer.target != null && GameRenderer.target == this) {
                        GameRenderer.player2.setState(0);
                        GameRenderer.followPlayer(false);
                    }

                    if (this != null) {
                        // Return so stats[0] is not advanced on an entity that has just been
                        // removed.
                        GameRenderer.removeEntity(this);
                        return;
                    }
                }
                break;
        }

        if (((GameRenderer.activeEffects & 0x400) == 0
                || GameRenderer.subState != 8)) {
            stats[0]++;
        }
    }

    /**
     * This alerts nearby type-12 entities not in states 0, 3, 12, 13, 14 or 16. Each one is turned
     * toward this entity and set to state 14.
     */
    private void alertNearby(int range, boolean force) {
        if (GameRenderer.entities == null)
            return;

        // Entries from firstActor up to spriteCount are scanned, and null slots are skipped.
        for (int idx = GameRenderer.firstActor; idx < GameRenderer.spriteCount; idx++) {
            if (GameRenderer.entities[idx] == null)
                continue;
            if (GameRenderer.entities[idx].type != 12)
                continue;

            Entity other = GameRenderer.entities[idx];

            if (other.state == 0 || other.state == 3 || other.state == 12 || other.state == 13
                    || other.state == 16 || other.state == 14)
                continue;

            int ox = other.posX;
            int oy = other.posY;
            int dx = ox - posX;
            int dy = posY - oy;

            int distSq = dx * dx + dy * dy;

            // dx, dy의 부호로 구한 사분면
            int quadrant = (dx >> 31) & 1 | (dy >> 30) & 2;
            int facing = other.getFacing();
            // Each facing accepts two of the four quadrants: facing 0 matches quadrant 2 or 3,
            // facing 1 matches 1 or 3, facing 2 matches 1 or 0, facing 3 matches 2 or 0. Quadrant
            // bit 0 is set when dx is negative and bit 1 when dy is negative.
            boolean matchFacing = force
                    || 2 - ((facing ^ (facing >> 1)) & 1) == quadrant || ((facing - 2 >> 31) & 3) == quadrant;

            // Unless forced, the other entity is alerted only when isPathClear returns false for
            // the line between the two. With force, the facing and path tests both pass and only
            // distance and bounds remain.
            boolean blocked = force || !GameRenderer.isPathClear(posX, posY, other.posX, other.posY, 6);

            boolean inBounds = isInBounds(ox, oy);

            // Range is compared squared, so range 100 means distSq below 10000.
            if (distSq < range * range && blocked && matchFacing && inBounds) {
                other.attrs[2] = 1;
                other.attrs[25] = 30;
                other.target = this;
                other.setState2(14);
            }
        }
    }

    public final void resetSpeed() {
        // The base limit is 80, raised by bestN tiers. For example, bestN 650 gives 80 + 160 =
        // 240.
        stats[1] = 80;

        if (GameRenderer.bestN >= 700) {
            stats[1] += 260;
        } else if (GameRenderer.bestN >= 600) {
            stats[1] += 160;
        } else if (GameRenderer.bestN >= 400) {
            stats[1] += 80;
        } else if (GameRenderer.bestN >= 300) {
            stats[1] += 30;
        }

        setMode(0);
    }

    private void setMode(int mode) {
        state = mode;
        // Modes 0 and 1 keep stats[0], so moving between them does not restart the count that is
        // checked against stats[1].
        if (state != 0 && state != 1) {
            stats[0] = 0;
        }
        switch (state) {
            case 0:
                setFrame(0 + getFacing());
                break;
            case 1:
                setFrame(4 + getFacing());
                break;
            case 2:
                // The forced alert ignores facing and path. The loop below then scans from index
                // 0, not from firstActor, and resets every type-12 entity in state 14.
                alertNearby(200, true);
                setFrame(8 + getFacing());
                Entity self = this;
                if (GameRenderer.entities == null)
                    break;

                for (int i = 0; i < GameRenderer.spriteCount; i++) {
                    if (GameRenderer.entities[i] == null)
                        continue;

                    if (GameRenderer.entities[i].type != 12)
                        continue;

                    Entity other = GameRenderer.entities[i];
                    if (other.state != 14) {
                        continue;
                    }

                    other.clearEffects();

                    int ox = other.posX;
                    int oy = other.posY;
                    int dx = ox - self.posX;
                    int dy = oy - self.posY;

                    int distSq = dx * dx + dy * dy;
                    short[] ss = null;

                    // Only an entity farther than 60 units (3600 squared) is moved. If
                    // findNearbyPosition returns null, it falls back to state 1 where it stands.
                    if (distSq > 3600) {
                        ss = self.findNearbyPosition(60, other, 0);
                    }

                    other.attrs[20] = 40;
                    other.attrs[18] = 40;
                    other.attrs[2] = 2;

                    if (ss != null) {
                        // posX and posY are set again directly after setPosition.
                        other.setPosition(ss[0], ss[1]);
                        other.posX = ss[0];
                        other.posY = ss[1];
                        other.setState2(15);
                    } else {
                        other.setState2(1);
                    }

                    other.target = null;
                }

                break;

            case 3:
                setFrame(12 + getFacing());
                break;
        }
    }

    private void updateAttack() {
        Entity self;
        if ((flags & 0x10) != 0)
            return;
        if (!isOnScreen())
            return;

        advanceFrame();

        if ((flags & 0x40) != 0)
            return;

        self = this;
        boolean animDone = isFrameDone();
        // Incrementing attrs[5] past 2 makes this death step run only once.
        if (animDone && self.attrs[5] == 2) {
            self.attrs[5]++;
            self.setAction2(5);
            if (self.hasCarrier()) {
                self.params[0] = 100;
            }
            if (self == GameRenderer.target) {
                GameRenderer.target = null;
                GameRenderer.queueCommand(-1, 0);
            }
            if (self.stats[2] != -1) {
                GameRenderer.sendValue(self.stats[2], 0);
            }
        }

        if (this.attrs[0] == 1 && hasCarrier()) {
            Entity self2 = this;
            self2.params[0]++;

            if (self2.params[0] > 100) {
                self2.attrs[8] = 0;
                Entity found = GameRenderer.findEntityById(self2.params[1]);
                if (found != null) {
                    GameRenderer.removeEntity(found);
                }
            }
        }

        switch (state) {
            case 1:
                Entity self3 = this;

                if (this.attrs[0] == 1 || self3.attrs[0] == 3) {
                    return;
                }

                if (self3.attrs[4] > 0 && self3.hasEnemyNearby() && !isHeroPresent()) {
                    self3.setAction2(4);
                }
                break;
            case 2:
                Entity self4 = this;
                stats[1]--;

                if (self4.stats[1] < 0) {
                    if (self4.hasEnemyNearby() && !isHeroPresent() && self4.attrs[4] != 0) {
                        self4.setAction2(4);
                    } else {
                        self4.setAction2(1);
                    }
                }
                break;

            case 3:
            case 4:
                Entity self5 = this;

                // attrs[6] is the spawn cooldown and attrs[7] the number of spawns left.
                this.attrs[6]--;

                if (self5.attrs[0] == 1 || self5.attrs[0] == 3) {
                    int limit = (self5.attrs[0] == 1) ? 4 : 8;
                    if (self5.state == 3) {
                        if (selectedIndex >= limit) {
                            break;
                        }
                    }
                }

                if (self5.attrs[6] < 0 && self5.attrs[7] > 0) {
                    int frameIdx = GameRenderer.sprites[self5.typeIndex].frameAt(0, 0);
                    int[] pos;

                    if (self5.attrs[0] == 1 || self5.attrs[0] == 0) {
                        pos = GameRenderer.sprites[self5.typeIndex].getPos(frameIdx, self5.posX, self5.posY);
                    } else {
                        pos = new int[2];
                        pos[0] = self5.posX;
                        pos[1] = self5.posY;
                    }

                    Entity self6 = null;

                    // Only attrs[2] values 0 and 1 spawn anything. Any other value still uses up
                    // one of attrs[7] and restarts the cooldown.
                    switch (self5.attrs[2]) {
                        case 0:
                            self6 = new Entity(32);
                            int x2 = pos[0];
                            int y2 = pos[1];

                            Entity self7 = self6;
                            self7.reset2();
                            self7.state = 2;
                            self7.typeIndex = 19;
                            self7.posX = x2;
                            self7.posY = y2;
                            self7.stats[0] = (short) self7.posX;
                            self7.stats[1] = (short) self7.posY;
                            self7.attrs[0] = 1;
                            selectedIndex++;
                            break;

                        case 1:
                            self6 = new Entity(31);
                            int id2 = GameRenderer.randomBelow(3);
                            self6.initAt(pos[0], pos[1], (byte) id2);
                            break;
                    }

                    if (self6 != null) {
                        GameRenderer.addEntity(self6);
                    }

                    self5.attrs[7]--;
                    if (self5.attrs[0] == 1) {
                        self5.attrs[6] = 25;
                    } else {
                        self5.attrs[6] = 10;
                    }

                } else if (self5.attrs[7] <= 0) {
                    if (self5.attrs[4] > 0)
                        self5.attrs[4]--;

                    if (self5.attrs[0] == 1) {
                        self5.setAction2(1);
                    } else {
                        self5.setAction2(2);
                    }
                }

                // Reaching this point while the boss is this entity gives up the boss slot.
                if (self5 == GameRenderer.target) {
                    GameRenderer.target = null;
                }
                break;
        }
    }

    private void setAction2(int index) {
        state = index;
        flags &= ~0x1000;
        flags &= ~0x80;
        timer = 1;
        switch (state) {
            case 1:
            case 2:
                // stats[1] becomes the countdown used by action 2 in updateAttack.
                stats[1] = stats[0];
                if (attrs[5] == -1) {
                    setFrame(0);
                } else {
                    setFrame(1 + attrs[5]);
                }
                break;
            case 3:
                if (attrs[8] == 0 && attrs[0] == 1) {
                    Entity self = this;
                    self.params[0] = 0;
                    self.attrs[8] = 1;
                    // The new projectile's id is kept in params[1] so it can be looked up and
                    // removed later.
                    int newId = GameRenderer.newEntityId(200);
                    Entity nw = GameRenderer.findEntityById(newId);
                    nw.initProjectile(3, self.posX + 5, self.posY + 30, 100);
                    self.params[1] = newId;
                }
                // case 4로 이어짐
            case 4:
                if (attrs[5] == -1) {
                    setFrame(0);
                } else {
                    setFrame(1 + attrs[5]);
                }
                // Setting -1 makes the first spawn fire on the next tick, because the decrement in
                // updateAttack takes it to -2.
                attrs[6] = -1;
                if (attrs[0] == 1) {
                    attrs[7] = 1;
                } else {

                    attrs[7] = attrs[3];
                }
                break;
            case 5:
                flags |= 0x400;
                GameRenderer.notifyEvent(3, owner, 40);
                setFrame(4);
                break;
        }
        // attrs[1] mirrors the action, so other code can test attrs[1] != 5 to skip entities
        // already dying.
        attrs[1] = (byte) state;
    }

    private boolean hasCarrier() {
        if (attrs[8] == 1) {
            return true;
        } else {
            return false;
        }
    }

    private boolean hasEnemyNearby() {
        Entity enemy = findNearestTarget();
        if (enemy == null) {
            return false;
        }
        if (getDistanceBand(enemy, 120, 120, 140) <= 1) {
            return true;
        } else {
            return false;
        }
    }

    private int[] computePath() {
        if (attrs[0] != 1 && attrs[0] != 0) {
            return null;
        }

        int[] path = computePosition(typeIndex, 12, 0, posX, posY);

        return path;
    }

    public final void resetCommand() {
        stats[4] = 2;
        selectedIndex = 0;
        flags &= ~0x80;
        flags &= ~0x400;
        stats[3] = 60;

        // This is the single member that phase 3 drives when stats[4] is 2, the id just after the
        // group.
        Entity self2 = GameRenderer.findEntityById(stats[2] + attrs[0]);
        if (self2 != null) {
            self2.attrs[0] = 3;
            self2.attrs[6] = -1;
        }
        setPhase(3);
        if (GameRenderer.target != null) {
            GameRenderer.target.updateMenu(false);
            GameRenderer.target = null;
        }
    }

    private void updateSpawner() {

        if ((flags & 0x10) != 0)
            return;
        // State 0 is inactive and does nothing.
        if (state != 0) {
        } else {
            return;
        }
        if (!isOnScreen())
            return;

        GameRenderer.focusAt(550, 230);

        Entity self = this;
        Sprite sprite = GameRenderer.sprites[self.params[0]];

        // params[3] counts down the current frame's duration. params[2] is the frame index in row
        // params[1].
        self.params[3]--;
        if (self.params[3] <= 0) {
            self.params[2]++;
            // With params[4] at 1, the row loops. Otherwise it holds the last frame and marks
            // params[4] = 2, which phases 2 and 5 wait for. For example, with 5 frames the index
            // goes back to 0 or stays at 4.
            if (self.params[2] >= sprite.getFrameCount(self.params[1])) {
                if (self.params[4] == 1) {
                    self.params[2] = 0;
                } else {
                    self.params[2]--;
                    self.params[4] = 2;
                }
            }

            self.params[3] = sprite.getFrameDuration(self.params[1], self.params[2]);
        }

        advanceFrame();
        if ((flags & 0x40) != 0)
            return;

        switch (state) {
            case 1:
                Entity self2 = this;
                stats[0]--;

                if (self2.stats[0] < 0) {
                    self2.setPhase(3);
                }
                break;

            case 2:
                Entity self3 = this;
                if (params[4] == 2) {
                    self3.setPhase(1);
                    self3.stats[0] = 0;
                }
                break;

            case 3:
                Entity self4 = this;
                stats[0]--;
                self4.stats[1]--;

                // stats[1] starts at -1, so the first command goes out at once and then every 35
                // ticks. It also goes out whenever selectedIndex is 0.
                if (self4.stats[1] < 0 || selectedIndex == 0) {
                    int idx = self4.stats[2];
                    // stats[4] 1 drives the ids stats[2] to stats[2] + attrs[0] − 1. stats[4] 2
                    // drives only the id stats[2] + attrs[0].
                    if (self4.stats[4] == 1) {
                        for (int k = 0; k < self4.attrs[0]; k++) {
                            Entity spawned = GameRenderer.findEntityById(idx);
                            if (spawned != null) {
                                boolean flag = self4.stats[1] < 0;
                                // Carriers are triggered when selectedIndex is 0. Other members
                                // are triggered only when the 35-tick timer expires.
                                if (spawned.hasCarrier() && selectedIndex == 0)
                                    flag |= true;
                                if (spawned.attrs[1] != 5) {
                                    if (flag) {
                                        spawned.setAction2(3);
                                    }
                                }
                            }
                            idx++;
                        }

                    } else {
                        if (self4.stats[4] == 2) {
                            Entity spawned = GameRenderer.findEntityById(idx + self4.attrs[0]);
                            if (spawned != null && spawned.attrs[1] != 5)
                                spawned.setAction2(3);
                        }
                    }
                    self4.stats[1] = 35;
                }

                // After the 100 ticks of phase 3, every member returns to action 1 and the spawner
                // goes to phase 1.
                if (self4.stats[0] < 0) {
                    int idx = self4.stats[2];
                    if (self4.stats[4] == 1) {
                        for (int k = 0; k < self4.attrs[0]; k++) {
                            Entity spawned = GameRenderer.findEntityById(idx);
                            if (spawned != null && spawned.attrs[1] != 5) {
                                spawned.setAction2(1);
                            }
                            idx++;
                        }
                    } else {
                        if (self4.stats[4] == 2) {
                            Entity spawned = GameRenderer.findEntityById(idx + self4.attrs[0]);
                            if (spawned != null && spawned.attrs[1] != 5)
                                spawned.setAction2(1);
                        }
                    }
                    self4.setPhase(1);
                }

                break;

            case 5:
                Entity self5 = this;

                if (params[4] == 2) {
                    self5.setPhase(0);
                    GameRenderer.sendValue(self5.stats[5], 0);
                    GameRenderer.removeEntity(self5);
                    // The fight held the camera on its arena (focusAt above); it follows the
                    // player again.
                    GameRenderer.followPlayer(true);
                }
                break;
        }
    }

    public final void setPhase(int index) {
        state = index;
        flags &= ~0x1000;
        flags &= ~0x80;
        timer = 1;
        switch (state) {
            case 1:
                setFrame(0);
                // params[1] picks the animation row and params[4] chooses between looping and
                // stopping.
                stats[0] = 120;
                params[1] = 2;
                params[4] = 1;
                break;

            case 2:
                selectedIndex = 0;
                params[1] = 3;
                params[4] = 0;
                break;

            case 3:
                setFrame(1);
                stats[0] = 100;
                stats[1] = -1;
                flags |= 0x1000;
                params[1] = 4;
                params[4] = 1;
                break;

            case 5:
                setFrame(0);
                params[1] = 6;
                params[4] = 0;
                break;
        }
    }

    private void updateIdle() {
        if ((flags & 0x10) != 0)
            return;
        advanceFrame();
        if ((flags & 0x40) != 0)
            return;
        switch (state) {
            case 1:
                Entity self2 = this;
                stats[0]--;

                if (self2.stats[0] < 0) {
                    self2.setIdleMode(2);
                }
                break;

            case 2:
                Entity self3 = this;
                if (isFrameDone()) {
                    GameRenderer.removeEntity(self3);
                }
                break;
        }
    }

    private void setIdleMode(int index) {
        state = index;
        flags &= ~0x1000;
        flags &= ~0x80;
        timer = 1;

        switch (state) {
            case 1:
                setFrame(112);
                break;

            case 2:
                setFrame(18);
                break;
        }
    }

    private void updateFormation() {
        short mask = stats[2];
        boolean ok = true;

        // Bit i of stats[2] marks member i as one that must not be in state 0 or 2. Members with a
        // clear bit must not be in state 6. The member count is stats[0], and the ids are in
        // params.
        for (int i = 0; i < stats[0]; i++) {
            Entity member = GameRenderer.findEntityById(params[i]);
            if ((mask & 1 << i) != 0) {
                if (member.state == 0 || member.state == 2) {
                    ok = false;
                }
            } else if (member.state == 6) {
                ok = false;
            }
        }

        Entity leader = GameRenderer.findEntityById(stats[1]);

        if (!ok) {
            byte dirByte = leader.attrs[3];
            byte dirCode = colorParams[dirByte][2];

            int[] bounds = computePosition(leader.typeIndex, dirCode, 0, leader.posX, leader.posY);

            int[] cursor = GameRenderer.player2.getFallbackPixels();

            // outside is true when the cursor rectangle (left, top, right, bottom) does not
            // overlap bounds.
            boolean outside = cursor[2] < bounds[0]
                    || cursor[0] > bounds[2]
                    || cursor[1] > bounds[3]
                    || cursor[3] < bounds[1];

            // Order 3 is given only when the cursor is away from the leader's area and the leader
            // is not in state 0 or 3.
            if (leader.state == 0 || leader.state == 3 || !outside) {
                return;
            }

            leader.applyOrder(3);
        } else {
            if (leader.state == 2 || leader.state == 1) {
                return;
            }
            leader.applyOrder(1);
        }
    }
}
