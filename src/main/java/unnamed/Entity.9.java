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
    short[] stats;
    int[] params;
    private int[] pathBuffer;
    private short lastTarget = -1;
    private short nextIndex = -1;
    private int cachedOffset = 0;
    Entity target;
    public static int selectedIndex;
    short delay;
    int typeIndex;
    int mapY;
    private static int[] actionTable = { 49, 1, 4, 4, 4, 47, 48, 4, 35, 4 };
    private static int[] nextStateTable = { -1, 0, 0, 2, 1, -1, -1, 2, -1, 0 };
    private static int[] flagTable = { 0, 0, 1, 1, 1, 0, 0, 0, 0, 0 };
    public static final int[] animFramesA;
    public static final int[] animFramesB;
    private static int[][] animTable;
    private static int[][] angleTable;
    private static byte[][][] spriteData;
    private static byte[] codesA;
    private static byte[] byteData;
    private static byte[][] byteTable;
    private static byte[][] bossCreature;
    private static short[] dataShorts;
    private static byte[][] directionTable2;
    private static short[][] cursorSheet;
    public static int[][] bitTable;
    public static boolean enabled;
    private static int[] cellIndex;
    private static int[] angleThresholds;
    private static int[] itemSpriteIds;
    private static int[] counters;

    public final void drawBars(Painter painter) {
        if ((this.state == 0) || (this.state == 3) || (this.state == 15) || (this.state == 16) || (this.state == 13))
            return;
        // Subtracting 14 (half of 28) centres the bar on stats[13]. It sits 30 px above stats[14].
        int barX = this.stats[13] - 14 - game.cameraX;
        int barY = this.stats[14] - 30 - game.cameraY;
        // Bar is 28 px wide. Example: stats[2]=30 of stats[5]=120 gives 7 px. stats[5] must be
        // non-zero.
        int fullWidth = this.stats[2] * 28 / this.stats[5];
        // Keeps at least 1 px while any value remains, e.g. 3*28/120 = 0 becomes 1.
        if ((this.stats[2] > 0) && (fullWidth == 0))
            fullWidth = 1;
        int emptyWidth = this.stats[3] * 28 / this.stats[5];
        Sprite barSprite = game.sprites[7];
        Sprite.applyClip(painter);
        barSprite.drawFrame(0, barX, barY, 0);
        painter.setColor(16754688);
        // The stats[3] bar is drawn first so the stats[2] bar overlays it.
        painter.fillRect(barX, barY + 1, emptyWidth, 3);
        painter.setColor(16720418);
        painter.fillRect(barX, barY + 1, fullWidth, 3);
    }

    private void computeBonus() {
        this.attrs[18] = this.attrs[11];
        if (this != game.target)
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
        if (this.posX < game.cameraX)
            return false;
        if (this.posY < game.cameraY)
            return false;
        // Edges are inclusive: posX equal to cameraX + VIEW_WIDTH still counts as visible.
        if (this.posX > game.cameraX + Constants.VIEW_WIDTH)
            return false;
        if (this.posY > game.cameraY + Constants.VIEW_HEIGHT)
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
        } else if ((dirB == -1) || (dirA == -1) || ((frame = (byte) (dirA + 1)) >= spriteData[this.attrs[8]][dirB].length)) {
            // Sequence row = attrs[9]*4, plus 2 when this is not game.target, plus 1 when the
            // relation is not 1. For example, attrs[9]=1, not the target, relation 1 gives row 6.
            dirB = (byte) ((this.attrs[9] << 2) + (this == game.target ? 0 : 2) + (getRelation(this.target) == 1 ? 0 : 1));
            frame = 0;
        }
        // Both indices must be written before getAnimFrame2, which reads them back from attrs.
        this.attrs[0] = dirB;
        this.attrs[1] = frame;
        int animFrame = getAnimFrame2();
        this.attrs[14] = (byte) animTable[this.attrs[8]][frameIndex(animFrame)];
    }

    private void pickTarget() {
        byte dirA = this.attrs[1];
        byte dirB = this.attrs[0];
        // Retargeting is only considered at frame 0, while on screen, on a 40-in-100 roll.
        if ((dirA == 0) && (isOnScreen()) && ((this.target.flags & 0x4000) == 0) && (game.randomBelow(100) < 40)) {
            Entity player = game.player2;
            Entity first = game.findEntityById(this.attrs[5]);
            Entity secondary = game.findEntityById(this.attrs[6]);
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
        } else if ((dirB == -1) || (dirA == -1) || (dirA >= spriteData[this.attrs[8]][dirB].length)) {
            // Latches attrs[9] to 1 once health drops below half, e.g. 49 of 100. Nothing here
            // resets it.
            if ((this.attrs[9] == 0) && (this.stats[2] < this.stats[5] / 2))
                this.attrs[9] = 1;
            int facing = getRelation(this.target) == 1 ? 0 : 1;
            // Unlike updateAnimation, the +2 depends on game.player2 rather than game.target.
            dirB = (byte) ((this.attrs[9] << 2) + (this.target == game.player2 ? 0 : 2) + facing);
            dirA = 0;
        }
        this.attrs[0] = dirB;
        this.attrs[1] = dirA;
        int animFrame = getAnimFrame2();
        this.attrs[14] = (byte) animTable[this.attrs[8]][frameIndex(animFrame)];
    }

    private int getAnimFrame2() {
        // Flag 0x20 overrides the sequence. It clears both indices, so the next update restarts at
        // frame 0.
        if ((this.flags & 0x20) != 0) {
            this.attrs[0] = -1;
            this.attrs[1] = -1;
            return this.attrs[22];
        }
        if ((this.target != null) && (this.attrs[0] != -1) && (this.attrs[1] != -1))
            return spriteData[this.attrs[8]][this.attrs[0]][this.attrs[1]];
        return -1;
    }

    /**
     * 0, 1 and 2 map to columns 3..5. Anything else, including -1 from getAnimFrame2, maps to 6.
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
        if ((effect = game.findEntityById(newId = game.newEntityId(5))) != null) {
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
            effect = game.findEntityById(this.stats[9]);
        if (((mask & 0x2) != 0) && (this.stats[8] != -1))
            effect = game.findEntityById(this.stats[8]);
        if (((mask & 0x4) != 0) && (this.stats[7] != -1))
            effect = game.findEntityById(this.stats[7]);
        if (effect != null) {
            effect.posX = this.stats[13];
            effect.posY = (this.stats[14] - 40);
        }
    }

    private void clearEffects() {
        // Each slot is reset to -1 even when its entity no longer exists.
        if (this.stats[9] != -1) {
            Entity effect;
            if ((effect = game.findEntityById(this.stats[9])) != null)
                game.removeEntity(effect);
            this.stats[9] = -1;
        }
        if (this.stats[8] != -1) {
            Entity effect;
            if ((effect = game.findEntityById(this.stats[8])) != null)
                game.removeEntity(effect);
            this.stats[8] = -1;
        }
        if (this.stats[7] != -1) {
            Entity effect;
            if ((effect = game.findEntityById(this.stats[7])) != null)
                game.removeEntity(effect);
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
        this.attrs[14] = (byte) animTable[this.attrs[8]][frameIndex(frame)];
        faceTarget(other);
        Entity projectile = game.createEntity(11);
        int bandIndex = getFacing();
        int projX = this.posX + codesA[bandIndex];
        int projY = this.posY + byteData[bandIndex] + 40;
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
                    if ((jitter = 30 * game.randomBit()) == 0)
                        jitter = -30;
                    // Adding 360 keeps the sum non-negative before the modulo for the ±30 degree
                    // jitter.
                    int angle = (game.atan2Deg(dys, dxs) + jitter + 360) % 360;
                    // cosDeg/sinDeg are scaled by 65536, so this aims 20 px off the real target.
                    targetX = otherX + 20 * game.cosDeg(angle) / 65536;
                    targetY = otherY + 20 * game.sinDeg(angle) / 65536;
                }
            }
        }
        projectile.initProjectile(kind, projX, projY, 40, targetX, targetY, 40, this.owner);
        game.addEntity(projectile);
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
                            game.findEntityById(newId = game.newEntityId(200)).initEffect(2, other.posX, other.posY, 30);
                            other.stats[17] = (short) newId;
                        }
                    } else if ((other.stats[5] & 0x80) == 0) {
                        Entity rival = projectile;
                        Entity selected = other;
                        int[] offsets = {60, 240, 75, 255, 90, 270, 105, 285, 120, 300};
                        Entity target = game.findEntityById(rival.params[1]);
                        int baseAngle = game.atan2Deg(rival.posY - selected.posY, rival.posX - selected.posX);
                        boolean found = false;
                        int cx = 0, cy = 0;
                        for (int k = 0; (k < offsets.length) && (!found); k++) {
                            int angle = (baseAngle + offsets[k]) % 360;
                            cx = selected.stats[10] + 80 * game.cosDeg(angle) / 65536;
                            cy = selected.stats[11] + 80 * game.sinDeg(angle) / 65536;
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
            int a = angleTable[this.attrs[8]][0];
            int b = angleTable[this.attrs[8]][1];
            // angleTable entries are passed in reverse order (2, 1, 0).
            return classifyDistance(other, angleTable[this.attrs[8]][2], b, a);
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
        boolean clear = (!(game.traceTileLine(x, y, other.posX, other.posY, 3))) & (!(game.findSpriteOnLine(x, y, other.posX, other.posY, 6)));
        this.flags &= -129;
        return clear;
    }

    private boolean isReloading() {
        // True for the first animTable[..][2] ticks after fireProjectile loads attrs[15] with
        // animTable[..][1]. With 30 and 10 this holds while the counter is 21..30.
        if (this.attrs[15] > animTable[this.attrs[8]][1] - animTable[this.attrs[8]][2])
            return true;
        return false;
    }

    private boolean fireProjectile() {
        if (this.attrs[15] > 0)
            return false;
        this.attrs[15] = ((byte) animTable[this.attrs[8]][1]);
        if (this.target != null)
            faceTarget(this.target);
        int newId;
        game.findEntityById(newId = game.newEntityId(200)).initEffect(2, this.posX, this.posY, animTable[this.attrs[8]][2]);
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
        if (game.randomBelow(2) == 0) {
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
        if ((!(game.traceTileLine(candX1, candY1, this.posX, this.posY, 3))) && (!(game.findSpriteOnLine(candX1, candY1, this.posX, this.posY, 6)))) {
            this.stats[0] = (short) candX1;
            this.stats[1] = (short) candY1;
            return true;
        }
        if ((!(game.traceTileLine(candX2, candY2, this.posX, this.posY, 3))) && (!(game.findSpriteOnLine(candX2, candY2, this.posX, this.posY, 6)))) {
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
        if (game.randomBelow(100) < ((this.attrs[16] & 4) != 0 ? this.attrs[10] >> 1 : this.attrs[10])) {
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
        if (((this.attrs[23] & 1) != 0) && (game.gameState != 3))
            candidate = game.player2;
        else {
            for (int idx = game.firstActor; idx < game.spriteCount; idx++) {
                if ((game.sprites2[idx] == null) || (game.sprites2[idx].type != 9))
                    continue;
                if (((this.attrs[23] & 4) != 0) && (game.sprites2[idx].attrs[2] == 1)) {
                    candidate = game.sprites2[idx];
                    break;
                }
                if (((this.attrs[23] & 2) != 0) && (game.sprites2[idx].attrs[2] == 0)) {
                    candidate = game.sprites2[idx];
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
        if ((this.stats[4] > 0) && ((leader = game.findEntityById(this.stats[4])) != null)) {
            if (leader.stats[0] > 0) {
                this.stats[0] = (short) leader.posX;
                this.stats[1] = (short) leader.posY;
            }
            // Advances one link per call: stats[4] becomes the leader's stats[2], and the next
            // link's position overrides the leader's.
            this.stats[4] = leader.stats[2];
            Entity next;
            if ((this.stats[4] > 0) && ((next = game.findEntityById(this.stats[4])) != null)) {
                this.stats[0] = (short) next.posX;
                this.stats[1] = (short) next.posY;
            }
        }
    }

    public final void setCombatants(Entity left, Entity right) {
        // Owners are narrowed to byte and wrap above 127.
        this.attrs[5] = ((byte) left.owner);
        this.attrs[6] = ((byte) right.owner);
        game.player2.params[10] = 0;
        game.player2.setFlags(142590056);
        game.hitRect[0] = 3;
        game.hitRect[1] = 6;
        game.hitRect[2] = 5;
        // mapSeed must be 0..2. This passes 8, 64 or 32.
        game.playEffect(getProjectileSprite(), 1 << game.hitRect[game.mapSeed]);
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
                sprite = GameUtil.loadFrame(252, null);
                break;
            case 1:
                sprite = GameUtil.loadFrame(257, null);
                break;
            case 2:
                sprite = GameUtil.loadFrame(264, null);
                break;
            case 3:
                sprite = GameUtil.loadFrame(262, null);
                break;
            case 4:
                sprite = GameUtil.loadFrame(253, null);
                break;
            case 5:
                sprite = GameUtil.loadFrame(259, null);
                break;
            case 6:
                sprite = GameUtil.loadFrame(263, null);
                break;
            // Unknown attrs[12] values use the same frame as case 1.
            default:
                sprite = GameUtil.loadFrame(257, null);
        }
        return sprite;
    }

    private void updateIdle2() {
        if ((this.attrs[2] == 8) || (this.attrs[2] == 5) || (this.attrs[2] == 6))
            return;
        if (this.timer2 == 24) {
            // timer2 is not advanced here. At exactly 24 it either starts the 32+facing frame or
            // resets.
            if (game.randomBelow(100) > 80)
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
        if ((other = game.findEntityById(this.stats[2])) != null) {
            this.stats[0] = ((short) other.posX);
            this.stats[1] = ((short) other.posY);
        }
    }

    public final void releaseTargets() {
        short current = this.stats[12];
        // Walks the chain linked through each entity's stats[2], removing every link.
        while (current != -1) {
            Entity link;
            if ((link = game.findEntityById(current)) != null) {
                current = link.stats[2];
                game.removeEntity(link);
            }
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
        (projectile = game.findEntityById(newId = game.newEntityId(10))).attrs[0] = ((byte) getDirection(x - source.posX, y - source.posY));
        projectile.posX = x;
        projectile.posY = y;
        // -17 is ~16, so flag 16 is set only in gameState 3.
        if (game.gameState == 3)
            projectile.flags |= 16;
        else
            projectile.flags &= -17;
        return newId;
    }
}
