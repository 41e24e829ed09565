package unnamed;

public final class Entity implements EventSink {
    int type;
    int owner;
    int flags;
    int posX;
    int posY;
    int timer;
    int state;
    private int timer2;
    byte[] attrs;
    short[] stats;
    int[] params;
    private short lastTarget = -1;
    private short nextIndex = -1;
    Entity target;
    /**
     * Static, so it is shared by every Entity. It holds the count of type 31 entities, recounted
     * in state 1 and zeroed in state 2.
     */
    public static int selectedIndex;
    short delay;
    int typeIndex;            // index into game.sprites[]
    int mapX;
    int mapY;
    private static int[] nextStateTable = new int[]{-1, 0, 0, 2, 1, -1, -1, 2, -1, 0};
    private static int[] flagTable = new int[]{0, 0, 1, 1, 1, 0, 0, 0, 0, 0};
    private static int[][] animTable;
    private static byte[][][] spriteData;
    private static byte[][] byteTable;
    private static byte[][] bossCreature;
    private static short[][] cursorSheet;
    private static int[] cellIndex;

    private boolean stepToward(int speed) {
        int dx = this.stats[0] - this.posX;
        int dy = this.stats[1] - this.posY;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        int dist = absDx + absDy;
        setFacing(getDirection(dx, dy));
        // When within speed of the goal and isPathClear is false, the entity snaps onto stats[0],
        // stats[1] below.
        if ((dist > speed) || (game.isPathClear(this.stats[0], this.stats[1], this.posX, this.posY, 1))) {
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
            if (!(game.isPathClear(nextX, nextY, this.posX, this.posY, 1))) {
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

    private void update() {
        // Flag 0x10 skips the whole update. Flag 0x40 still advances the frame but skips the rest.
        if ((this.flags & 0x10) != 0) {
            return;
        }
        advanceFrame();
        if ((this.flags & 0x40) != 0) {
            return;
        }
        if (this.attrs[2] != 0) {
            game.focusAt(Constants.screenWidth / 2 + viewport.originX, Constants.screenHeight / 2 + viewport.originY);
        }
        Entity tgt;
        if ((this.target != null) && (this.target.state != 8)) {
            tgt = this.target;
            int[] rect = new int[4];
            // 16 by 16 square centred on the target.
            game.setRect(rect, tgt.posX - 8, tgt.posY - 8, 16, 16);
            // An alternate-channel hit, using a box shrunk 4 px per side, also switches to
            // alternate animation 52. A main-channel hit only fires.
            if (this.stats[16] >= 0) {
                if (game.rectsIntersect(computeFrameBox(this.stats[16], this.stats[17], this.stats[14], this.stats[15], 4, 4, 0), rect)) {
                    shootInDirection(0);
                    setAltAnimation(52);
                } else if ((this.stats[11] >= 0) && (game.rectsIntersect(computeFrameBox(this.stats[11], this.stats[12], this.stats[9], this.stats[10], 0, 0, 0), rect))) {
                    shootInDirection(0);
                }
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
            sprite = game.sprites[self.typeIndex];
            self.stats[13] = ((short) (self.stats[13] - 1));
            // stats[11] is the animation, stats[12] the frame (wrapping to 0 at frameCount) and
            // stats[13] the ticks left. The tick count is reloaded from the new frame's duration.
            if (self.stats[13] == 0) {
                self.stats[12] = ((short) (self.stats[12] + 1));
                if (self.stats[12] >= sprite.frameCount(self.stats[11])) {
                    self.stats[12] = 0;
                }
                self.stats[13] = ((short) sprite.frameDuration(self.stats[11], self.stats[12]));
            }
        }
        // Same stepping for the alternate channel in stats[16] to stats[18]. A value of -1
        // disables either channel.
        if (self.stats[16] != -1) {
            sprite = game.sprites[self.typeIndex];
            self.stats[18] = ((short) (self.stats[18] - 1));
            if (self.stats[18] == 0) {
                self.stats[17] = ((short) (self.stats[17] + 1));
                if (self.stats[17] >= sprite.frameCount(self.stats[16])) {
                    self.stats[17] = 0;
                }
                self.stats[18] = ((short) sprite.frameDuration(self.stats[16], self.stats[17]));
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
                    game.showAlert(319, 1, 290, 1, 2);
                }
                self.attrs[1] = 60;
                if (self.state == 11) {
                    changeState(16);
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
                for (int idx = game.firstActor; idx < game.spriteCount; idx++) {
                    if ((game.sprites2[idx] != null) && (game.sprites2[idx].type == 31)) {
                        selectedIndex++;
                    }
                }
                // cellIndex holds pairs for wave attrs[3]. [2i] is the count passed to
                // spawnAtEdges and [2i+1] is loaded into stats[25]; wave 2 reads cellIndex[4] and
                // cellIndex[5].
                entity.stats[25] = ((short) cellIndex[(entity.attrs[3] << 1) + 1]);
                entity.stats[2] = 100;
                entity.stats[3] = entity.stats[2];
                entity.stats[4] = entity.stats[2];
                entity.target = game.player2;
                // Integer.MIN_VALUE matches no case in the switch.
                entity.state = Integer.MIN_VALUE;
                entity.changeState(3);
                break;
            }
            case 2:
                this.state = Integer.MIN_VALUE;
                // This has to be zeroed before enterArena, which spawns only while selectedIndex
                // is 0.
                selectedIndex = 0;
                for (int idx = game.firstActor; idx < game.spriteCount; idx++) {
                    if ((game.sprites2[idx] != null) && (game.sprites2[idx].type == 31)) {
                        game.removeEntity(game.sprites2[idx]);
                    }
                }
                changeState(11);
                enterArena();
                if (this == game.target) {
                    game.target = null;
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
                    if (entity.attrs[3] < cellIndex.length >> 1) {
                        entity.spawnAtEdges(cellIndex[entity.attrs[3] << 1]);
                        entity.stats[25] = ((short) cellIndex[(entity.attrs[3] << 1) + 1]);
                        break;
                    }
                    cur = entity;
                    if (selectedIndex == 0) {
                        entity.stats[5] = ((short) entity.chooseDirection(0));
                        entity.setFacing(entity.stats[5]);
                        // Number of state 4 and 7 cycles before state 5. State 7 decrements it
                        // once per cycle.
                        entity.attrs[5] = ((byte) (game.randomRange(2, 4) - 1));
                        entity.changeState(4);
                        break;
                    }
                    // Steps back so attrs[3] stays on the last pair and this check repeats each
                    // tick while type 31 entities remain.
                    entity.attrs[3] = ((byte) (entity.attrs[3] - 1));
                }
                if (entity.target != null) {
                    cur = entity;
                    int dx = cur.target.posX - (Constants.screenWidth / 2 + viewport.originX);
                    int dy = cur.target.posY - (Constants.screenHeight / 2 + viewport.originY);
                    // Stays while the target is at least 50 px inside both side edges, and at
                    // least 100 px inside the top when above centre or 70 px inside the bottom
                    // otherwise. Anything further out goes to state 9.
                    if ((Constants.screenWidth / 2 - Math.abs(dx) >= 50) && (((Constants.screenHeight / 2 - Math.abs(dy) >= 100) && (dy < 0)) || ((Constants.screenHeight / 2 - Math.abs(dy) >= 70) && (dy >= 0)))) {
                        break;
                    }
                    cur.changeState(9);
                }
                break;
            }
            case 4:
                cur = this;
                if (collidesWith(this.target)) {
                    cur.shootInDirection(cur.stats[5]);
                }
                if (cur.isFrameDone()) {
                    cur.changeState(7);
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
                    cur.changeState(6);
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
                changeState(8);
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
                        cur.changeState(5);
                        break;
                    }
                    if (cur.attrs[5] > 0) {
                        cur.stats[5] = ((short) cur.chooseDirection(0));
                        cur.setFacing(cur.stats[5]);
                        cur.changeState(4);
                        break;
                    }
                    // Once every pair is used, wraps to pair 0 and spawns that wave again.
                    if (cur.attrs[3] == cellIndex.length >> 1) {
                        cur.attrs[3] = 0;
                        cur.spawnAtEdges(cellIndex[cur.attrs[3] << 1]);
                        cur.stats[25] = ((short) cellIndex[(cur.attrs[3] << 1) + 1]);
                    }
                    cur.changeState(3);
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
                    cur.changeState(4);
                    break;
                }
                break;
            case 10:
                cur = this;
                if (cur.isFrameDone()) {
                    cur.changeState(7);
                    break;
                }
                break;
            case 11:
                cur = this;
                if (selectedIndex > 0) {
                    if (isWithinRange(cur.target, 100, cur.posX + 25, cur.posY - 60)) {
                        // With type 31 entities alive, stats[25] is 10, so state 13 ends after ten
                        // countdown ticks.
                        cur.changeState(13);
                        cur.stats[25] = 10;
                    }
                    break;
                }
                if (cur.attrs[6] == 1) {
                    // attrs[6] is cleared here, so message 169 shows once.
                    cur.attrs[6] = 0;
                    game.showMessage(169, 310);
                }
                cur.changeState(13);
                // stats[2] 20 gives offset 10 and stats[25] 55, and 40 gives 65. Above 40 the
                // offset turns negative, so 100 gives 95.
                int offset = 5 * (40 - cur.stats[2]) / 10;
                cur.stats[25] = ((short) (65 - offset));
                cur.attrs[4] = 2;
                // The slide in update moves 8 px for 13 ticks, so stats[14] ends 104 px lower, at
                // anchorX + 8.
                cur.attrs[5] = 14;
                cur.stats[14] = ((short) (viewport.anchorX + 112));
                cur.setAltAnimation(52);
                break;
            case 12:
                cur = this;
                if (cur.isFrameDone()) {
                    cur.attrs[3] = ((byte) (cur.attrs[3] - 1));
                    if ((cur.attrs[3] == -1) && (cur.stats[24] != -1)) {
                        game.sendValue(cur.stats[24], 0);
                        // No case handles 18, so the switch does nothing for this entity
                        // afterwards.
                        cur.changeState(18);
                        break;
                    }
                    cur.changeState(11);
                    break;
                }
                break;
            case 13:
                cur = this;
                if (stats[25] <= 0) {
                    if (isWithinRange(cur.target, 100, cur.posX + 25, cur.posY - 60)) {
                        cur.changeState(14);
                        break;
                    }
                    cur.changeState(17);
                    cur.enterArena();
                    break;
                }
                break;
            case 14:
                cur = this;
                if (cur.isFrameDone()) {
                    cur.changeState(11);
                    cur.enterArena();
                }
                break;
            case 15:
                cur = this;
                if (cur.isFrameDone()) {
                    cur.enterArena();
                    cur.changeState(12);
                    break;
                }
                break;
            case 16:
                cur = this;
                if (cur.isFrameDone()) {
                    cur.changeState(11);
                    break;
                }
                break;
            case 17:
                cur = this;
                if (cur.isFrameDone()) {
                    cur.changeState(11);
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
        Entity projectile = game.createEntity(11);
        projectile.params[8] = ((short) dx);
        projectile.params[9] = ((short) dy);
        target.sendMessage(27, 15, projectile);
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
            int dir = game.randomBelow(4);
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
                spawnMinion(viewport.originX, viewport.originY + Constants.screenHeight / 2);
            } else if (last == 1) {
                spawnMinion(viewport.originX + Constants.screenWidth, viewport.originY + Constants.screenHeight / 2);
            } else if (last == 2) {
                spawnMinion(viewport.originX + Constants.screenWidth / 2, viewport.originY);
            } else {
                spawnMinion(viewport.originX + Constants.screenWidth / 2, viewport.originY + Constants.screenHeight);
            }
        }
    }

    private void enterArena() {
        // Runs only when no type 31 entities are counted and stats[2] is above 0. It places two at
        // 1/5 and 2/5 of the width, then one near each side a third down.
        if ((selectedIndex == 0) && (this.stats[2] > 0)) {
            for (int col = selectedIndex + 1; col < 3; col++) {
                spawnMinion(viewport.originX + col * (Constants.screenWidth / 5), viewport.originY + 20);
            }
            spawnMinion(viewport.originX + 20, viewport.originY + Constants.screenHeight / 3);
            spawnMinion(viewport.originX + Constants.screenWidth - 20, viewport.originY + Constants.screenHeight / 3);
            if (this == game.target) {
                game.target = null;
            }
            this.attrs[4] = 1;
            // Slides the alternate channel upward from anchorX by 104 px over 13 ticks.
            this.attrs[5] = 14;
            this.stats[14] = ((short) viewport.anchorX);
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
        Sprite sprite = game.sprites[this.typeIndex];
        Sprite alias = sprite;
        sprite.layoutFrame(sprite.frameIndex(mapX, mapY), x, y, facing);
        Sprite.bounds[0] += padX;
        Sprite.bounds[1] += padY;
        // Padding shrinks each side. With padX 4, a box at x 10 and width 40 becomes x 14 and
        // width 32.
        Sprite.bounds[2] -= padX << 1;
        Sprite.bounds[3] -= padY << 1;
        // Returns the shared static Sprite.bounds, not a copy, so the next layoutFrame call
        // overwrites it. Callers have to use the box before computing another.
        return Sprite.bounds;
    }

    private boolean collidesWith(Entity other) {
        // A type 0 target in state 8 is never hit.
        if ((other.type == 0) && (other.state == 8)) {
            return false;
        }
        int[] rect = new int[4];
        game.setRect(rect, other.posX - 8, other.posY - 8, 16, 16);
        return game.rectsIntersect(getHitBox(), rect);
    }
}
