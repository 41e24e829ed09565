package unnamed;

/**
 * Game entity.
 */
public final class Entity implements EventSink {
    int type;
    /**
     * Bits used by projectiles: 0x40 freezes flight, 0x80 is set briefly on the firing entity, and
     * 0x800/0x1800 are set on spawned particles. 0x2000, 0x8000, 0x10000 and 0x20000 decide which
     * sides may hit each other.
     */
    int flags;
    int posX;
    int posY;
    int state;
    /** attributes (byte) */
    byte[] attrs;
    /** entity-specific parameters */
    short[] stats;
    int[] params;
    private int[] auxParams;
    private short primaryIndex = -1;
    private short secondaryIndex = -1;
    int typeIndex;
    /**
     * These three tables are parallel with ten entries each; keep their lengths in step.
     */
    private static int[] kindFrames = {49, 1, 4, 4, 4, 47, 48, 4, 35, 4};
    private static int[] kindOffsets = {-1, 0, 0, 2, 1, -1, -1, 2, -1, 0};
    private static int[] kindFlags = {0, 0, 1, 1, 1, 0, 0, 0, 0, 0};
    public static final int[] animFramesA;
    private static byte[][][] frameSets;
    private static byte[] cachedFrameBuf;
    private static byte[][] frameDataA;
    private static byte[] spareFrameBuf;
    private static int[] frameOffsets;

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
        // Projectile slots: 0 type, 1 id of the firing entity, 2 speedRange (handed to handleHit),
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
                targetEnt = GameRenderer.sprites2[GameRenderer.hitIndex];
                // shooter and target on the same side do not hit each other
                Entity firingEnt = GameRenderer.findEntityById(p[1]);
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
                    // The projectile is stepped back to its previous position before handleHit
                    // receives it, and the bonus effect below is placed there too.
                    posX = prevX;
                    posY = prevY;
                    targetEnt.handleHit(p[0], p[2], this);
                    if (targetEnt.type == 12
                            && GameRenderer.isFlagSet(8)
                            && firingEnt != null
                            && firingEnt.type == 0) {
                        if (type == 12
                                || type == 13) {
                            GameRenderer.triggerAction(8, 586, 0);
                        } else {
                            GameRenderer.setHidden(8);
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

}
