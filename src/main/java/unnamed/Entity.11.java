package unnamed;

public final class Entity implements Config {
    int type;
    int owner;
    int flags;
    int posX;
    int posY;
    int timer;
    int state;
    private int timer2;
    byte[] attrs;
    short[] stats;         // per-instance state variables
    int[] params;
    private int[] pathBuffer;
    private short lastTarget = -1;
    private short nextIndex = -1;
    Entity target;
    int typeIndex;         // index into GameRenderer.sprites
    int mapX;
    int mapY;
    private static int[] actionTable = {49, 1, 4, 4, 4, 47, 48, 4, 35, 4};
    private static int[] nextStateTable = {-1, 0, 0, 2, 1, -1, -1, 2, -1, 0};
    private static int[] flagTable = {0, 0, 1, 1, 1, 0, 0, 0, 0, 0};
    private static int[] facingOffsets = {0, -1, 0, -1, -1, -1, -1};
    public static final int[] dirDeltaX;
    private static int[][] animTable;
    private static byte[] codesA;
    private static byte[][] byteTable;
    private static byte[][] bossCreature;
    private static short[][] cursorSheet;
    public static boolean enabled;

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
        } else if (r <= thresholds[1]) {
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
    private void initBody(int x, int y, int spriteIndex, int extra) {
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
                            // With the 48 set by initBody, 3/4 of the speed survives each tick, so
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
                            targetBounds = GameRenderer.extractRegion(GameRenderer.recentKeyIndex, targetRef.posX - 5, targetRef.posY - 5, 10, 10);
                            break;
                        }
                        targetBounds = targetRef.getPosition();
                        break;
                    }
                    case 12: {
                        Entity targetRef2 = targetRef;
                        targetBounds = GameRenderer.extractRegion(GameRenderer.recentKeyIndex, targetRef2.stats[13], targetRef2.stats[14], 12, 12);
                        break;
                    }
                    case 31: {
                        targetBounds = GameRenderer.extractRegion(GameRenderer.recentKeyIndex, targetRef.posX - 5, targetRef.posY - 5, 10, 10);
                        break;
                    }
                    case 32: {
                        targetBounds = GameRenderer.extractRegion(GameRenderer.recentKeyIndex, targetRef.posX - 4, targetRef.posY - 4, 8, 8);
                        break;
                    }
                    case 33: {
                        targetBounds = GameRenderer.extractRegion(GameRenderer.recentKeyIndex, targetRef.posX - 6, targetRef.posY - 6 - targetRef.params[0], 12, 12);
                        break;
                    }
                    case 35: {
                        Entity targetRef2 = targetRef;
                        int mapIdx = GameRenderer.sprites[targetRef2.typeIndex].lookupIndex(targetRef2.mapX, targetRef2.mapY);
                        targetBounds = GameRenderer.sprites[targetRef2.typeIndex].getHitRect(mapIdx, targetRef2.posX, targetRef2.posY);
                        if (targetRef2.attrs[2] == 2) {
                            if (targetRef2.canSeeTarget()) {
                                GameRenderer.player2.faceTowards(targetRef2.stats[9] + 20, targetRef2.stats[10] - 5);
                                GameRenderer.setFlagValue(249, 67108864);
                                targetBounds = GameRenderer.extractRegion(GameRenderer.recentKeyIndex, targetRef2.stats[9] - 4, targetRef2.stats[10] - 38, 12, 12);
                                break;
                            }
                            GameRenderer.setFlagValue(345, 128);
                        } else {
                            int regionOff = GameRenderer.sprites[targetRef2.typeIndex].getOffset(mapIdx);
                            // Facing 3 shifts the rect left by twice the sprite offset.
                            if (targetRef2.getFacing() == 3) {
                                targetBounds[0] = targetBounds[0] - (regionOff << 1);
                            }
                        }
                        targetBounds = GameRenderer.extractRegion(GameRenderer.recentKeyIndex, targetBounds[0], targetBounds[1], 12, 12);
                        break;
                    }
                    case 40: {
                        targetBounds = GameRenderer.extractRegion(GameRenderer.recentKeyIndex, targetRef.posX, targetRef.posY + 4, 8, 8);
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
                // Frames 13..15, or 16..18 when interrupted, cycling with lastTick.
                int frame = (int)((GameRenderer.target.isInterrupted() ? 16 : 13) + GameRenderer.lastTick % 3L);
                bracketSprite.drawSprite(frame, (this.posX - rx - GameRenderer.cameraX), this.posY - ry - GameRenderer.cameraY, 0);
                bracketSprite.drawSprite(frame, this.posX + rx - GameRenderer.cameraX, this.posY - ry - GameRenderer.cameraY, 4);
                bracketSprite.drawSprite(frame, this.posX - rx - GameRenderer.cameraX, this.posY + ry - GameRenderer.cameraY, 2);
                bracketSprite.drawSprite(frame, this.posX + rx - GameRenderer.cameraX, this.posY + ry - GameRenderer.cameraY, 3);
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
                GameRenderer.drawer.dispatch(eventId, params, this.stats[5]);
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
                GameRenderer.drawer.dispatch(eventId, params, count);
            }
        }
    }


    private void changeState(int newState) {
        if (this.state == newState) {
            return;
        }
        this.state = newState;
    }
}
