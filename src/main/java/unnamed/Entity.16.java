package unnamed;

// Part of the Entity class: its state machine, animation selection, movement and target
// tracking, with the helper routines they call.
public final class Entity implements Config {
    int type;
    int owner;
    int flags;

    // position
    int posX, posY;

    int timer;
    int state;

    private int timer2;

    byte[]  attrs;
    short[] stats;
    int[]   params;
    private int[]  pathBuffer;
    private short  lastTarget = -1, nextIndex = -1;

    Entity target;

    public static int selectedIndex;

    short delay;

    int typeIndex;
    int mapX;

    private static int[] actionTable      = { 49,  1,  4,  4,  4, 47, 48,  4, 35,  4 };
    private static int[] nextStateTable   = { -1,  0,  0,  2,  1, -1, -1,  2, -1,  0 };
    private static int[] flagTable        = {  0,  0,  1,  1,  1,  0,  0,  0,  0,  0 };
    private static int[][] animTable;

    private static byte[][][] spriteData;
    private static byte[][]   byteTable;
    private static byte[][]   bossCreature;
    private static short[]    dataShorts;
    private static short[][]  cursorSheet;
    private static int[]      angleThresholds;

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
            posX = Level.startX;  posY = Level.startY;
            attrs[3] = 3;
            // The (short) casts keep only the low 16 bits, so coordinates stored in stats must fit
            // -32768..32767.
            stats[0] = (short) posX;  stats[1] = (short) posY;
            stats[2] = stats[4] = 40;
            stats[3] = 100;
            stats[19] = stats[20] = stats[21] = stats[22] = 600;
            stats[9]  = (short) Level.startStat9;  stats[10] = (short) Level.startStat10;
            stats[14] = (short) Level.startStat14;  stats[15] = (short) Level.startStat15;
            stats[16] = 51;  stats[17] = 0;  stats[18] = 3;
            attrs[4] = 0;
            attrs[1] = 60;

            GameRenderer.player2.flags &= ~0x10;
            GameRenderer.player2.typeIndex = 49;
            GameRenderer.player2.attrs[2] = 125;
            // Horizontal centre, three quarters down the screen. Example: a 240x320 screen gives
            // cameraX+120, cameraY+240.
            GameRenderer.player2.setPosition(Level.cameraX + (Screen.width >> 1), Level.cameraY + Screen.height * 3 / 4, 0);
            GameRenderer.player2.setState(0);
            target = GameRenderer.player2;

            selectedIndex = 0;
            // remove every entity of type 31
            for (int i = GameRenderer.firstActor; i < GameRenderer.spriteCount; i++) {
                if (GameRenderer.sprites2[i] != null && GameRenderer.sprites2[i].type == 31) {
                    GameRenderer.removeEntity(GameRenderer.sprites2[i]);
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
                stats[1] = (short) Level.cameraY;
                stats[7] = stats[0];
                // The destination is the target's position, but never more than 70 pixels (50
                // horizontally) inside the entry edge. Example: cameraY 100, target.posY 300 gives
                // stats[8] = 170.
                stats[8] = target.posY > Level.cameraY + 70 ? (short) (stats[1] + 70)
                                                            : (short) target.posY;
            } else if (stats[5] == 2) {  // enter from bottom
                stats[0] = (short) target.posX;
                stats[1] = (short) (Level.cameraY + Screen.height);
                stats[7] = stats[0];
                stats[8] = target.posY < stats[1] - 70 ? (short) (stats[1] - 70)
                                                       : (short) target.posY;
            } else if (stats[5] == 3) {  // enter from left
                stats[0] = (short) Level.cameraX;
                stats[1] = (short) target.posY;
                stats[7] = target.posX > stats[0] + 50 ? (short) (stats[0] + 50)
                                                       : (short) target.posX;
                stats[8] = stats[1];
            } else if (stats[5] == 1) {  // enter from right
                stats[0] = (short) (Level.cameraX + Screen.width);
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
            int dx = -(target.posX - (Level.cameraX + Screen.width / 2));
            int dy = -(target.posY - (Level.cameraY + Screen.height / 2));
            if (Math.abs(dx) > Screen.width / 3) { dx = (dx > 0 ? +1 : -1) * (Screen.width / 3); }
            if (Math.abs(dy) > Screen.height / 3) { dy = (dy > 0 ? +1 : -1) * (Screen.height / 3); }

            if (stats[5] == 0) {  // enter from top
                stats[0] = (short) (Level.cameraX + Screen.width / 2 + dx);  stats[1] = (short) Level.cameraY;
                stats[7] = stats[0];  stats[8] = (short) (stats[1] + 80);
            } else if (stats[5] == 2) {  // enter from bottom
                stats[0] = (short) (Level.cameraX + Screen.width / 2 + dx);  stats[1] = (short) (Level.cameraY + Screen.height);
                stats[7] = stats[0];  stats[8] = (short) (stats[1] - 70);
            } else if (stats[5] == 3) {  // enter from left
                stats[0] = (short) Level.cameraX;  stats[1] = (short) (Level.cameraY + Screen.height / 2 + dy);
                stats[7] = (short) (stats[0] + 50);  stats[8] = stats[1];
            } else if (stats[5] == 1) {  // enter from right
                stats[0] = (short) (Level.cameraX + Screen.width);  stats[1] = (short) (Level.cameraY + Screen.height / 2 + dy);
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
                dx = target.posX - (Level.cameraX + Screen.width / 2);
                dy = target.posY - (Level.cameraY + Screen.height / 2);
                int frame;
                if (side == 0) {  // top
                    posX = (short) (Level.cameraX + Screen.width / 2);  posY = (short) Level.cameraY;
                    // Frames 8 to 15 are two per side: 8 + 2*side when the target is left of (or
                    // above) the screen centre, else 9 + 2*side. Example: left side (3) with dy >=
                    // 0 gives frame 15.
                    frame = dx < 0 ? 8 + (side << 1) : 9 + (side << 1);
                } else if (side == 2) {  // bottom
                    posX = (short) (Level.cameraX + Screen.width / 2);  posY = (short) (Level.cameraY + Screen.height);
                    frame = dx < 0 ? 8 + (side << 1) : 9 + (side << 1);
                } else if (side == 3) {  // left
                    posX = (short) Level.cameraX;  posY = (short) (Level.cameraY + Screen.height / 2);
                    frame = dy < 0 ? 8 + (side << 1) : 9 + (side << 1);
                } else {  // right
                    posX = (short) (Level.cameraX + Screen.width);  posY = (short) (Level.cameraY + Screen.height / 2);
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
        int dx = target.posX - (Level.cameraX + Screen.width / 2);
        int dy = target.posY - (Level.cameraY + Screen.height / 2);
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
            boolean isAdjacentX = Screen.width / 2 - Math.abs(dx) < 50;
            boolean isAdjacentY = Screen.height / 2 - Math.abs(dy) < 70;

            if (isAdjacentX && isAdjacentY) {  // close to both edges: compare the margins
                // When the target is near both a side edge and a top or bottom edge, a left or
                // right side is chosen only if the horizontal margin is the larger one.
                isAdjacentX = Screen.width / 2 - Math.abs(dx) > Screen.height / 2 - Math.abs(dy);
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
            if (offsetY < 0 || tilemapRight >= GameRenderer.mapHeight2) {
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
            int[] taposDelta = new int[2];
            fillTargetPosition(taposDelta);
            // squared distance to the hero
            int distSqrd = (posX - taposDelta[0]) * (posX - taposDelta[0]) + (posY - taposDelta[1]) * (posY - taposDelta[1]);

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
                int taposDelta[] = new int[2];
                fillTargetPosition(taposDelta);
                int dirToObstacle = GameRenderer.atan2Deg(taposDelta[1] - posY, taposDelta[0] - posX);

                // Leaves for state 2 when the heading to the destination (stats[6], stats[7]) is
                // within 60 degrees of the heading to the hero.
                if (Math.abs((360 + dirPlayerToDest - dirToObstacle) % 360) < 60) {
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
                    if (GameRenderer.sprites2[i].type == 0
                            || (GameRenderer.sprites2[i].type == 9
                                && (GameRenderer.sprites2[i].attrs[2] == 1 || GameRenderer.sprites2[i].attrs[2] == 0))) {
                        if (me.tileAt(GameRenderer.sprites2[i].posX, GameRenderer.sprites2[i].posY) != 2) {
                            // distance to the candidate
                            int dist = GameRenderer.scaledRatio(GameRenderer.sprites2[i].posX - me.posX, GameRenderer.sprites2[i].posY - me.posY);
                            // Ties keep the first candidate found. Candidates standing in the
                            // hero's zone 2 are never chosen.
                            if (nearestAlly == null) {
                                nearestAlly = GameRenderer.sprites2[i];
                                nearestDist = dist;
                            }
                            else if (dist < nearestDist) {
                                nearestAlly = GameRenderer.sprites2[i];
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
            while (i < angleThresholds.length && angle > angleThresholds[i]) {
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
                    Sprite sp = GameRenderer.spriteTable[params[0]];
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
                    params[3] = sp.frameDuration(params[1], params[2]);
                    // The middle looping animation (26 or 23) lasts until this 20-update countdown
                    // ends. The closing animation (27 or 24) then plays once.
                    timer2 = 20;
                }
            } else if (attrs[1] == 1) {
                timer2--;
                if (timer2 < 0) { timer2 = 0; }
                // The status is applied on every update of the animation phase.
                target.applyStatus(12, 1, null);
                Entity me = this;

                Sprite sp = GameRenderer.spriteTable[me.params[0]];
                me.params[3]--;  // decrement (sub)frame duration
                // if (sub)frame is expired
                if (me.params[3] <= 0) {
                    me.params[2]++;  // next animation frame
                    // if animation frame is out of bounds
                    if (me.params[2] >= sp.frameCount(me.params[1])) {
                        if (me.params[4] == 1) {
                            me.params[2] = 0;
                        } else {
                            me.params[2]--;
                            me.params[4] = 2;
                        }
                    }
                    // get (sub)frame duration at this animation frame
                    me.params[3] = sp.frameDuration(me.params[1], me.params[2]);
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
            if ((GameRenderer.hero.getFacing() + 3 & 3) == (((rotation + 45) / 90) & 3)) { return 2; }
            return 1;
        }

        return 0;
    }
}
