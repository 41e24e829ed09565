package unnamed;

/**
 * Entity is a single game object whose array layout depends on the type code passed to the
 * constructor. attrs, stats and params are sized per type, and each code indexes only the slots
 * its case allocates.
 */
public final class Entity implements Config {

    // ===== Fields =====

    int type;
    /**
     * These are package-private, so other classes in the package read and write them directly,
     * with no accessors.
     */
    int owner;
    int flags;
    int posX, posY;
    /**
     * timer starts at 1 for most types that set it. Types 202 and 13 start at 2, and types the
     * switch leaves alone keep the 0 from the reset.
     */
    int timer;
    int state;
    private int timer2;
    byte[] attrs;
    short[] stats;
    int[] params;
    private int[] pathBuffer;
    /**
     * lastTarget and nextIndex both start at -1, and the constructor never changes them.
     */
    private short lastTarget = -1;
    private short nextIndex = -1;
    private int cachedOffset = 0;
    Entity target;
    /**
     * This is static, so one value is shared by every Entity.
     */
    public static int selectedIndex;
    short delay;
    int typeIndex, mapX, mapY;
    private int extra;
    // ===== Static data =====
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
    private static byte[] directionTable = { 21, 22 };
    public static final int[] drawOffsets;
    public static final int[] heightValues;
    public static final int[] texCoordLut;
    private static int[][] drawParams;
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
        byte[] animFramesA = { 5, 39, -3, -39 };
        byte[] dirDeltaX = { -66, -30, -2, -41 };
        drawOffsets = new int[] { 513, 8200, 32770, 2052 };
        heightValues = new int[] { 0, 1, 0, -1, 0 };
        texCoordLut = new int[] { -1, 0, 1, 0, 0 };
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
        byte[] collisionBoxDataE = { 0, 1, 2, 3 };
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
                // This copies the value of GameRenderer.saveCode at construction time. Later
                // writes to that field do not reach this entity.
                params[10] = GameRenderer.saveCode;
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
}
