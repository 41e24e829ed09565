package unnamed;

public final class Entity implements EventSink {

    private static int[] actionTable = {49, 1, 4, 4, 4, 47, 48, 4, 35, 4};
    private static int[] nextStateTable = {-1, 0, 0, 2, 1, -1, -1, 2, -1, 0};
    private static int[] flagTable = {0, 0, 1, 1, 1, 0, 0, 0, 0, 0};
    public static final int[] frameIds;

    private static int[][] animTable;
    private static byte[][][] spriteData;
    private static byte[] codesA;
    private static byte[] durationsB;
    private static byte[] altSpriteData;
    private static byte[][] byteTable;
    private static short[] dataShorts;
    private static byte[][] directionTable2;
    private static short[][] cursorSheet;
    public static boolean enabled;
    private static byte[] byteSequence;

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

    Entity target;
    int typeIndex;
    int mapX;
    int mapY;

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

            // Temporary hit source handed to applyHit; it exists only for the loop and is removed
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
                if ((GameRenderer.sprites2[i].flags & (128 | 1024)) != 0
                        || (GameRenderer.sprites2[i].flags & 57344) == 0) {
                    continue;
                }

                candidate = GameRenderer.sprites2[i];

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

                GameRenderer.sprites2[i].applyHit(24, 30, cm);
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

                            animId = GameRenderer.sprites[self.typeIndex].frameFor(5 + self.getFacing(),
                                    self.mapY);

                            offset = GameRenderer.sprites[self.typeIndex].offsetFor(animId, self.posX, self.posY);

                            effect.setupProjectile(22, offset[0], offset[1] + 30, 30, target.posX, target.posY, 70, self.owner);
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
                        effect.setupProjectile(21, self.posX, self.posY, 40, target.posX, target.posY, 70, self.owner);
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
        return GameRenderer.grabRegion(GameRenderer.codesA, posX - 23, posY - 11, 46, 17);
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
                    GameRenderer.playSound(349, 256);
                } else if (attrs[2] == 1) {
                    GameRenderer.playSound(350, 256);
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

                GameRenderer.grabRegion(rect, GameRenderer.player2.posX - 1, GameRenderer.player2.posY - 1, 3, 3);

                // Type 35 uses a 60 by 60 box set 107 above its position instead of its own
                // bounds.
                if (attrs[0] == 35) {
                    bounds = GameRenderer.grabRegion(GameRenderer.codesA, posX - 30, posY - 107, 60, 60);
                } else {
                    bounds = this.getPosition();
                }

                if (GameRenderer.rectsIntersect(bounds, rect)) {
                    mapX = 6;
                    attrs[2] = 2;
                    GameRenderer.playSample(1);
                    Entity e = GameRenderer.createEntity(13);
                    e.setup(GameRenderer.player2.posX, GameRenderer.player2.posY - 74, 10, GameRenderer.frameIds[attrs[0]]);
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
                                if (GameRenderer.sprites2 != null) {
                                    Entity leader = target;
                                    // This unit passes its own test, so the loop retargets it as
                                    // well.
                                    for (i = 0; i < GameRenderer.spriteCount; i++) {
                                        Entity other;
                                        if ((other = GameRenderer.sprites2[i]) != null && other.type == 33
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
                mapY = byteSequence[params[10] >> 4];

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
                            && target.attrs[15] > animTable[target.attrs[8]][1] - animTable[target.attrs[8]][2]) {
                        b = false;
                    }

                    if (b) {
                        params[13] = 10;
                        params[14] = GameRenderer.sprites[typeIndex].frameAt(params[13]);
                        params[15] = target.posX;
                        params[16] = posY - params[0]; //y
                    }
                    // The hit lands even when no impact point was recorded above.
                    target.applyHit(12, 6, this);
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
                GameRenderer.sendEvent(1, 1, 2);
            }
            GameRenderer.playSound(344, 256);
        } else {
            GameRenderer.sendEvent(1, 2, 2);
            GameRenderer.playSound(-1, 0);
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
}
