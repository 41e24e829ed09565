package unnamed;

// 에너미를 관리하는 클래스
public final class Entity implements Config {
    int type, owner, flags;
    int posX, posY, timer, state;
    private int timer2;
    byte[] attrs;
    short[] stats;
    int[] params;
    private int[] pathBuffer;
    private short lastTarget = -1, nextIndex = -1;
    private int cachedOffset = 0;
    Entity target;
    public static int selectedIndex;
    short delay;
    int typeIndex;
    int mapY;
    private static int[] actionTable = { 49, 1, 4, 4, 4, 47, 48, 4, 35, 4 };
    private static int[] nextStateTable = { -1, 0, 0, 2, 1, -1, -1, 2, -1, 0 };
    private static int[] flagTable = { 0, 0, 1, 1, 1, 0, 0, 0, 0, 0 };
    private static int[] animTable2 = { 23, 4, 4, 23, 4, 4, 4 };
    public static final int[] animFramesA;
    public static final int[] animFramesB;
    private static int[][] animTable;
    private static byte[][][] spriteData;
    private static byte[] durationsD;
    private static byte[][] byteTable;
    private static byte[][] bossCreature;
    private static byte[] buffer;
    private static byte[][] directionTable2;
    private static short[][] cursorSheet;
    private static int[] angleThresholds;
    private static int[] offsetsC;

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
                self.stats[10] = (short) offsetsC[sector];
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
                for (int k = 0; k < angleThresholds.length; k++) {
                    if (absAngle > angleThresholds[k]) {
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
                stats[10] = (short) offsetsC[sector2];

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
                stats[10] = (short) offsetsC[sector3];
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
            out[0] = GameRenderer.bossCreature.posX;
            out[1] = GameRenderer.bossCreature.posY;
        }
    }

    public static boolean isHeroPresent() {
        // Only a boss of type 36 counts as present.
        if (GameRenderer.bossCreature != null && GameRenderer.bossCreature.type == 36) {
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
            // Mode 2 starts when this is the boss and frameCounter has any bit of 4112 set, or
            // when stats[0] reaches the limit set in resetSpeed.
            if ((GameRenderer.bossCreature != null && GameRenderer.bossCreature == this && (GameRenderer.frameCounter & 4112) != 0)
                    || stats[0] >= stats[1]) {
                if ((GameRenderer.frameCounter & 4112) != 0) {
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
                if ((GameRenderer.frameCounter & 43535) != 0 && GameRenderer.bossCreature != null
                        && GameRenderer.bossCreature == this) {
                    setMode(1);
                    break;
                }

                break;
            case 1:
                if (GameRenderer.bossCreature != null && GameRenderer.bossCreature == this) {

                    int nx = posX;
                    int ny = posY;
                    if ((GameRenderer.frameCounter & 2052) != 0) {
                        nx -= 4;
                    }
                    if ((GameRenderer.frameCounter & 8200) != 0) {
                        nx += 4;
                    }
                    if ((GameRenderer.frameCounter & 513) != 0) {
                        ny -= 4;
                    }
                    if ((GameRenderer.frameCounter & 32770) != 0) {
                        ny += 4;
                    }

                    int dx = nx - posX;
                    int dy = ny - posY;

                    if (dx != 0 || dy != 0) {
                        int dir = getDirection(dx, dy);
                        setDirection(dir);

                        // Frames come in groups of four per mode (0, 4, 8, 12) plus the facing.
                        int newFrame = 4 + getFacing();
                        if (mapY != newFrame) {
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
                if ((GameRenderer.frameCounter & 43535) == 0) {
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
                    if ((GameRenderer.cvFlag & 0x200) == 0)
                        GameRenderer.setFlag((short) 9);
                    if (GameRenderer.bossCreature != null && GameRenderer.bossCreature == this) {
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
        if (GameRenderer.sprites2 == null)
            return;

        // Entries from firstActor up to spriteCount are scanned, and null slots are skipped.
        for (int idx = GameRenderer.firstActor; idx < GameRenderer.spriteCount; idx++) {
            if (GameRenderer.sprites2[idx] == null)
                continue;
            if (GameRenderer.sprites2[idx].type != 12)
                continue;

            Entity other = GameRenderer.sprites2[idx];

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
                int gta = 0;
                gta += getFacing();
                setFrame(gta);
                break;
            case 1:
                int gta2 = 4;
                gta2 += getFacing();
                setFrame(gta2);
                break;
            case 2:
                // The forced alert ignores facing and path. The loop below then scans from index
                // 0, not from firstActor, and resets every type-12 entity in state 14.
                alertNearby(200, true);
                int gta3 = 8;
                gta3 += getFacing();
                setFrame(gta3);
                Entity self = this;
                if (GameRenderer.sprites2 == null)
                    break;

                for (int i = 0; i < GameRenderer.spriteCount; i++) {
                    if (GameRenderer.sprites2[i] == null)
                        continue;

                    if (GameRenderer.sprites2[i].type != 12)
                        continue;

                    Entity other = GameRenderer.sprites2[i];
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
                int gta4 = 12;
                gta4 += getFacing();
                setFrame(gta4);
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
            if (self == GameRenderer.bossCreature) {
                GameRenderer.bossCreature = null;
                GameRenderer.resetSelection(-1, 0);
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
                    int frameIdx = GameRenderer.sprites[self5.typeIndex].frameFor(0, 0);
                    int[] pos;

                    if (self5.attrs[0] == 1 || self5.attrs[0] == 0) {
                        pos = GameRenderer.sprites[self5.typeIndex].getPositions(frameIdx, self5.posX, self5.posY);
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
                if (self5 == GameRenderer.bossCreature) {
                    GameRenderer.bossCreature = null;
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
        if (GameRenderer.bossCreature != null) {
            GameRenderer.bossCreature.updateMenu(false);
            GameRenderer.bossCreature = null;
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
            if (self.params[2] >= sprite.frameCount(self.params[1])) {
                if (self.params[4] == 1) {
                    self.params[2] = 0;
                } else {
                    self.params[2]--;
                    self.params[4] = 2;
                }
            }

            self.params[3] = sprite.frameDuration(self.params[1], self.params[2]);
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
            byte dirCode = directionTable2[dirByte][2];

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
