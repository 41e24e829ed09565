package unnamed;

/**
 * 游戏实体类 - 处理游戏中所有动态对象
 */
public final class Entity implements Config {
    
    // ==================== 基础属性 ====================
    
    /** 实体类型 */
    int type;
    
    int owner;
    
    /** 实体标志位 */
    int flags;
    
    /** 世界坐标 X 和 Y */
    int posX;
    int posY;
    
    int timer;
    
    /** 实体当前状态 */
    int state;
    private int timer2;
    
    // ==================== 属性数组 ====================
    
    /** 字节属性数组 */
    byte[] attrs;
    
    /** 短整型属性数组 */
    short[] stats;
    
    /** 整型参数数组 */
    int[] params;
    
    // ==================== 动画和纹理 ====================

    /**
     * 缓存的边界框偏移 [左, 上, 右, 下]
     */
    private int[] pathBuffer;
    
    /**
     * 缓存的帧索引
     */
    private short lastTarget = (short) -1;
    
    /**
     * 缓存的精灵索引
     */
    private short nextIndex = (short) -1;
    
    /**
     * 缓存的附加参数
     */
    private int cachedOffset = 0;
    
    
    
    /** 关联的实体 */
    Entity target;
    
    /** 精灵数据索引 - 用于动画绘制 */
    int typeIndex;
    
    /** 当前动画编号和帧号 */
    int mapX;
    int mapY;

    /** 当前帧剩余时长 */
    private int extra;
    
    // ==================== 常量表 ====================
    
    /** 
     * 类型 9 的精灵表（按 attrs[3] 索引）
     */
    private static int[] actionTable = new int[]{49, 1, 4, 4, 4, 47, 48, 4, 35, 4};
    
    private static int[] flagTable = new int[]{0, 0, 1, 1, 1, 0, 0, 0, 0, 0};
    
    /**
     * 类型 12 的精灵表（按 attrs[12] 索引）
     */
    private static int[] animTable2 = new int[]{23, 4, 4, 23, 4, 4, 4};
    
    /**
     * 类型 34 的精灵表（按 attrs[0] 索引）
     */
    private static byte[] directionTable = new byte[]{21, 22};
    
    private static int[][] intTableSet;
    
    private static byte[][] byteTableSet;
    
    private static byte[] byteTable;
    
    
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
                    this.flags |= (int) stream.read() << 22;
                    this.stats[0] = stream.readShort();
                    this.setType((short) this.attrs[0], this.posX, this.posY, this.posX, this.posY, -1);
                    this.attrs[2] = 1;
                    break;
                    
                case 31:
                    this.setFacing((int) stream.read());
                    this.state = 2;
                    this.typeIndex = 18;
                    this.stats[0] = (short) this.posX;
                    this.stats[1] = (short) this.posY;
                    this.attrs[0] = (byte) stream.read();
                    this.flags |= stream.read();
                    this.timer2 = 0;
                    break;
                    
                case 32:
                    this.setFacing((int) stream.read());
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
                    this.stats[5] = (short) (this.stats[3] = this.stats[2]);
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
                    this.setFacing((int) stream.read());
                    this.state = stream.read() & 255;
                    this.stats[2] = stream.readShort();
                    this.stats[23] = stream.readShort();
                    this.stats[24] = stream.readShort();
                    this.typeIndex = 24;
                    this.timer2 = 0;
                    break;
                    
                case 9:
                    this.setFacing((int) stream.read());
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
                    this.stats[16] = (short) this.stats[6];
                    
                    if ((this.stats[5] & 64) != 0) {
                        this.attrs[6] = 4;
                    }
                    
                    this.stats[10] = (short) this.posX;
                    this.stats[11] = (short) this.posY;
                    
                    // stats[2] > 0 时取该 ID 实体的位置，否则取自身位置
                    if (this.stats[2] > 0) {
                        Entity followTarget;
                        if ((followTarget = GameRenderer.findEntityById((short) this.stats[2])) != null) {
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
                this.finishAction(shieldFacing);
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
                this.setState3(flyingItemFacing);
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

                    // When busy2 is set, stats[2] is restored from stats[5], which load set to the
                    // initial stats[2].
                    if (GameRenderer.busy2 && this.stats[2] > 0) {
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
                this.attrs[i] = (byte) stream.readByte();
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
    private void draw2(Painter painter) {
        Sprite sprite = GameRenderer.sprites[this.typeIndex];
        Sprite.setPainter(painter);
        // Positions are made relative to the camera. The low three bits of flags are passed to
        // drawFrame unchanged.
        sprite.drawFrame(this.mapX, this.mapY, 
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
        int directionIndex = sprite.getDirectionIndex(this.mapX, this.mapY);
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
            // setup must run before the copy, because the copy reads Sprite.baseOffsets.
            GameRenderer.sprites[typeIndex].setup(directionIndex, 0, 0, extra);
            this.lastTarget = (short) directionIndex;
            this.nextIndex = (short) typeIndex;
            this.cachedOffset = extra;
            if (this.pathBuffer == null) {
                this.pathBuffer = new int[4];
            }
            System.arraycopy(Sprite.baseOffsets, 0, this.pathBuffer, 0, Sprite.baseOffsets.length);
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
}
