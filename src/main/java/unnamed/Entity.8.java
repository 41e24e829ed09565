package unnamed;

public final class Entity implements EventSink {

    //-------------------------------------------------
    // 字段定义
    //-------------------------------------------------
    int type;
    int owner;
    int flags;
    int posX, posY;
    int timer, state;
    private int timer2;

    /**
     * Bytes, so counters kept here cap at 127.
     */
    byte[] attrs;
    short[] stats;
    int[] params;
    private short lastX = -1, lastY = -1;
    private int cachedOffset = 0;

    Entity target;

    short delay;
    int typeIndex, mapX, mapY;

    public static final int[] VALUE_TABLE;
    /**
     * Rows are chosen by attrs[8]. Column 0 is the walking speed used in state 2.
     */
    private static int[][] animTable;
    /**
     * Rows are chosen by attrs[8]. Columns 0 to 2 give the distances passed to findPositionAround.
     */
    private static int[][] angleTable;
    private static byte[][][] spriteData;
    private static int[] valueList;
    private static byte[][] byteTable;
    private static byte[][] auxByteTable;
    private static short[] shortList;
    private static byte[][] extraByteTable;
    private static short[][] shortTable;
    public static int[][] intTable;
    public static boolean globalFlag;
    private static int[] workList;
    private static int[] cacheList;
    private static int[] scratchList;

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
                            if (!GameRenderer.traceTileLine(this_e2.stats[0], this_e2.stats[1], this_e4.posX, this_e4.posY, 3)) {
                                followFailed = true;
                            } else if (!GameRenderer.isPathClear(this_e2.stats[0], this_e2.stats[1], this_e4.posX, this_e4.posY, 6)) {
                                followFailed = true;
                            } else {
                                boolean flag13 = false;
                                Entity tryE = GameRenderer.findEntityById(this_e4.stats[4]);
                                if (tryE == null) {
                                } else {
                                    int owner = tryE.owner;
                                    // Walks the chain by repeated updateFollow while every hop
                                    // keeps a clear line and path. The walk ends as a success at a
                                    // node with stats[2] < 0, at a missing node, or at a node with
                                    // the same owner as the first. A blocked hop makes it fail.
                                    search:
                                    {
                                        do {
                                            if (tryE.stats[2] < 0) {
                                                break search;
                                            }
                                            this_e4.updateFollow();
                                            tryE = GameRenderer.findEntityById(this_e4.stats[4]);
                                            if (tryE == null) {
                                                break search;
                                            }
                                            if (tryE.owner == owner) {
                                                break search;
                                            }
                                            if (!GameRenderer.traceTileLine(this_e2.stats[0], this_e2.stats[1], this_e4.posX, this_e4.posY, 3)) {
                                                flag13 = true;
                                                break search;
                                            }
                                        } while (GameRenderer.isPathClear(this_e2.stats[0], this_e2.stats[1], this_e4.posX, this_e4.posY, 6));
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
            int frameIdx = GameRenderer.sprites[this_e7.typeIndex].getFrameIndex(this_e7.mapX, this_e7.mapY);
            int[] offsets = GameRenderer.sprites[this_e7.typeIndex].getAnchorPoint(frameIdx, this_e7.posX, this_e7.posY);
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
                                tgt = this_e14.findPositionAround(angleTable[this_e14.attrs[8]][0], this_e14.target, offsets, true);
                            } else {
                                tgt = this_e14.findPositionAround(angleTable[this_e14.attrs[8]][2], this_e14.target, offsets, true);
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
                            short[] tgt = this_e14.findPositionAround(angleTable[this_e14.attrs[8]][1], this_e14.target, offsets, true);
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
                        if (!this_e17.stepToward(animTable[this_e17.attrs[8]][0] * 3 / 4, false)) {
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
                    int baseFrame = animTable[this_e17.attrs[8]][0];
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
                        int rand = GameRenderer.randomRange(angleTable[this_e18.attrs[8]][1], angleTable[this_e18.attrs[8]][0]);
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
                        int rand = GameRenderer.randomRange(angleTable[this_e25.attrs[8]][1], angleTable[this_e25.attrs[8]][0]);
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
                                if (nf2 >= spriteData[e29.attrs[8]][e29.attrs[0]].length) {
                                    nf = -1;
                                } else {
                                    nf = spriteData[e29.attrs[8]][e29.attrs[0]][nf2];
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
                        e35.attrs[14] = (byte) animTable[e35.attrs[8]][e35.frameIndex(frame)];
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
                        GameRenderer.setTargetInfo(-1, 0);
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
}
