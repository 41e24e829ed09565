package unnamed;

// One section of the Entity class: per-type hit handling, positioning, target
// assignment and the proximity checks that decide whether an entity triggers.
// Members used here and declared elsewhere in the class:
//   void setAction(int)
//   void setAction2(int)
//   void setMode2(int)
//   void setState(int)
//   void setState2(int)
//   void setState3(int)
//   void setState5(int)
//   void setSubState(int)
//   void setOrder(int)
//   void applyOrder(int)
//   void trySpawn()
//   boolean checkDeath()
//   void clearEffects()
//   void setPhase(int)
//   void setFrame(int)
//   void setHealth(int)
//   void addEffect(int)
//   void handleCommand(int)
//   void setAnim(int,int,int)
//   void setPosition(int,int,int)
//   void setup(int,int,int,int)
//   void spawnEffect(int,int,int,int)
//   boolean computeStep(Entity,int,int)
//   void stepToward(int,boolean)
//   void chooseTarget(boolean,boolean)
//   void releaseTargets()
//   boolean isCharging()
//   boolean isReloading()
//   boolean isOnScreen2()
//   boolean isWaiting()
//   boolean shouldAutoAttack()
//   boolean hasCarrier()
//   static void playToggleSound(boolean)
public final class Entity implements EventSink {

    int type;
    int owner;
    int flags;
    /** Position. */
    int posX;
    int posY;
    int timer;
    /** Current state selector. */
    int state;
    private int timer2;

    // ---- per-entity scratch arrays ----
    byte[] attrs;
    short[] stats;
    int[] params;

    private int[] pathBuffer;
    private short lastTarget = -1;
    private short nextIndex = -1;
    private int cachedOffset = 0;

    /** Target entity this one is locked onto. */
    Entity target;
    public static int selectedIndex;

    int typeIndex;
    int mapY;

    private static int[] actionTable = { 49, 1, 4, 4, 4, 47, 48, 4, 35, 4 };
    private static int[] nextStateTable = { -1, 0, 0, 2, 1, -1, -1, 2, -1, 0 };
    private static int[]   flagTable    = {  0, 0, 1, 1, 1,  0,  0, 0,  0, 0 };
    private static int[] facingOffsets = {
        0,-1,   0,-1, -1,-1,-1
    };

    public static final int[] animFramesA;

    public static final int[] dirDeltaX;

    private static byte[][][] spriteData;
    private static byte[] byteData;

    private static int[] levelIndex;
    private static byte[] animSteps;
    private static byte[] durationsD;
    private static byte[][] byteTable;
    private static byte[][] bossCreature;

    private static short[] dataShorts;
    private static short[][] cursorSheet;

    public static int[][] bitTable;
    private static int[] cellIndex;
    private static int[] angleThresholds;

    /**
     * Per-type reaction to an incoming event {@code event} carrying {@code amount}
     * (usually damage) from {@code source}, which may be null.
     */
    private void handleEvent(int event, int amount, Entity source) {
        Entity attacker;

        // A hit from a type-11 source carrying 16000 in params[1] is counted for every type but 0 and 9.
        if ((source != null) && (source.type == 11) && (source.params[1] == 16000)) {
            // This runs before the per-type dispatch, so it counts even when that type then
            // ignores the event.
            if (this.type != 0 && this.type != 9) {
                GameRenderer.pendingAction++;
            }
        }

        switch (this.type) {

            case 0: { // type 0
                attacker = source;
                int damage = amount;
                Entity s = this;
                // A positive params[11] halves the hit, rounding down: 7 becomes 3. The damage > 3
                // check below uses the halved value.
                if (s.params[11] > 0) damage >>= 1;
                byte aa = s.attrs[2];
                if (GameRenderer.gameState == 3) {
                    GameRenderer.setMoveMode(0x0);
                }
                // Event 0x1b is excluded here, so a knockback still lands while charging. Other
                // hits only turn the linked entity and cost no health.
                if (s.isCharging() && event != 0x1b) {
                    // Incoming hit while charging: turn the linked entity toward the attacker.
                    if (attacker != null) {
                        int dxCross = attacker.posX - s.posX;
                        int dyCross = attacker.posY - s.posY;
                        int dir;
                        // Ties go to the vertical axis. dx = 5, dy = -5 gives 0. Up and left
                        // include zero, so dx = 0, dy = 0 gives 0.
                        if (Math.abs(dxCross) <= Math.abs(dyCross)) {
                            dir = (dyCross <= 0) ? 0 : 2;
                        } else {
                            dir = (dxCross <= 0) ? 3 : 1;
                        }
                        GameRenderer.findEntityById(s.params[9]).addEffect(dir);
                    }
                    return;
                }
                GameRenderer.needsRedraw = true;
                GameRenderer.fourthHit.reset();
                // attrs[2] is a byte, so health stays within -128..127. It is floored at 0 before
                // setHealth.
                int hp = aa - damage;
                if (hp < 0) hp = 0;
                s.setHealth(hp);
                if (GameRenderer.gameState == 1 || GameRenderer.gameState == 2) {
                    s.chooseTarget(true, true);
                }
                if (hp <= 0) {
                    s.setState(9);
                } else {
                    if (event == 0x1b) {
                        // Knockback: push by the attacker's params[8]/params[9], then re-seat
                        // facing away from the nearest free direction.
                        s.posX += attacker.params[8] * 10;
                        s.posY += attacker.params[9] * 10;
                        int cellUnder = GameRenderer.findNearestFreeDirection(s.posX, s.posY);
                        if (cellUnder != -1) {
                            // Adding 2 modulo 4 gives the opposite of the four directions. For
                            // example, 1 becomes 3 and 3 becomes (5 & 3) = 1.
                            byte dir = (byte)((cellUnder + 2) & 3);
                            s.setPosition(s.posX, s.posY, dir);
                        }
                    }
                    if (damage > 3) {
                        s.setState(8);
                    }
                    GameRenderer.sendSoundEvent(100);
                }
                return;
            }

            case 2: { // type 2: trigger dispatch
                int j = event;
                Entity s = this;
                switch (s.attrs[0]) {
                    case 0:
                        switch (s.attrs[1]) {
                            case 0:
                                // Every trigger here fires only while state is 0.
                                if (j == 0x10 && s.state == 0) {
                                    s.trySpawn();
                                    s.applyOrder(1);
                                }
                                return;
                            case 3:
                                if (j == 0x1e && s.state == 0) {
                                    s.trySpawn();
                                    s.applyOrder(1);
                                }
                                return;

                            case 11: {
                                if (j == 9 && s.state == 0) {
                                    s.applyOrder(1);
                                    int px = s.posX;
                                    int py = s.posY;

                                    // Spawn and seed a new type-2 child at this position.
                                    int childId = GameRenderer.newEntityId(2);
                                    Entity child = GameRenderer.findEntityById(childId);
                                    child.typeIndex = 0x34;
                                    child.posX  = px;
                                    child.posY = py;
                                    child.attrs[0] = 1;
                                    child.attrs[1] = (byte)0x05;
                                    child.attrs[2] = 0;
                                    child.attrs[3] = (byte)0x05;
                                    child.attrs[5] = 1;
                                    child.stats[2] = 0x40;     // 64
                                    child.stats[3] = 0x320; // 800
                                    child.stats[4] = 0x1e;     // 30
                                    child.stats[5] = 0x19;     // 25
                                    child.params[10] = 0;
                                    child.attrs[9]  = 0;
                                    child.attrs[10] = 0;
                                    child.stats[1] = 0;
                                    child.stats[6] = -1;
                                    child.stats[7] = -1;
                                    child.stats[0] = -1;
                                    child.timer = 1;
                                    child.state = Integer.MIN_VALUE;
                                    child.applyOrder(0);

                                    // Type-13 effect above this entity.
                                    {
                                        Entity ef = GameRenderer.createEntity(13);
                                        // The effect sits 74 units above this entity. The
                                        // counter's second argument matches the animation's third
                                        // argument, 5 here and 10 in the attrs[1] == 4 case.
                                        ef.setup(s.posX, s.posY - 74, 0xa, 0x13d);
                                        ef.setAnim(-1, 0x1, 0x5);
                                        GameRenderer.addEntity(ef);
                                        GameRenderer.addCounter(0x28, 0x5);
                                    }
                                }
                                return;
                            }
                        }
                        return;

                    case 1:
                        switch (s.attrs[1]) {
                            case 1:
                                if(j == 0) {
                                    if(s.state == 0) {
                                        s.applyOrder(1); 
                                    }
                                }
                                break;
                            case 2:
                            case 5:
                                return;
                            case 4:
                                if (j == 0x1a && s.state == 0) {
                                    s.applyOrder(1);
                                    // Type-13 effect above this entity.
                                    {
                                        Entity ef = GameRenderer.createEntity(0xd);
                                        ef.setup(s.posX, s.posY - 0x4a, 0xa, 0x13d);
                                        ef.setAnim(-1, 0x1, 0xa);
                                        GameRenderer.addEntity(ef);
                                        GameRenderer.addCounter(0x28, 0xa);
                                    }
                                }
                                return;
                            default:
                                return;
                        }
                        return;
                }
                return;
            }

            case 35: { // entity type 35
                int j = event;
                Entity s = this;
                // States 0, 1 and 2 ignore every event, and only event 0xe deals damage.
                if (s.state == 0 || s.state == 1 || s.state == 2) return;
                if (j != 0xe) return;
                {
                    int dmg = s.attrs[2];
                    short d;
                    // attrs[2] equal to 1 takes 20 per hit. Every other value takes 10.
                    if (dmg == 1) dmg = 0x14;
                    else                   dmg = 0x0a;
                    if (s.attrs[2] == 2 && (s.state == 0xf || s.state == 0xc)) {
                        s.attrs[3]--;
                    }
                    d = s.stats[2];
                    // Damage applies only while stats[2] is positive, and it can go below zero: 5
                    // - 10 = -5.
                    if (d > 0) s.stats[2] = (short)(d - dmg);
                    if (s.attrs[2] == 1) s.setState3(0xa); else s.setState3(0xf);
                    // Once health falls to 40 in phase 1, it is held at 40 and attrs[2] becomes 3.
                    // That makes this block run only once.
                    if (s.attrs[2] == 1 && s.stats[2] <= 40) {
                        s.stats[2] = 40;
                        s.attrs[2] = 3;
                        s.setState3(0x13);
                        if (s.stats[23] != -1) {
                            // shouldTrigger lets types 35 and 51 fire only while selectedIndex is
                            // 0 or less, and type 40 is also blocked when attrs[0] is 1 and
                            // selectedIndex is above 0. Resetting it here reopens those triggers.
                            selectedIndex = 0;
                            for (int i = GameRenderer.firstActor; i < GameRenderer.spriteCount; i++) {
                                if (GameRenderer.sprites2[i] != null
                                        && GameRenderer.sprites2[i].type == 31) {
                                    GameRenderer.removeEntity(GameRenderer.sprites2[i]);
                                }
                            }
                            GameRenderer.sendValue(s.stats[23], 0);
                        }
                    }
                }
                return;
            }

            case 40: { // type 40
                int j = event;
                Entity s = this;
                attacker = source;
                // States 5 and 0, or having a carrier, ignore every event. State 3 ignores every
                // event too.
                if (s.state == 5 || s.state == 0 || s.hasCarrier()) return;
                if (s.state != 3) {
                    if (attacker == null) return;
                    if (j != 0x0e) return;
                    s.attrs[5]++;
                    // attrs[5] counts event-14 hits. Hits 1 and 2 show frames 2 and 3. Later hits
                    // still count but leave the frame unchanged.
                    if (s.attrs[5] < 3) {
                        s.setFrame(1 + s.attrs[5]);
                    }
                }
                return;
            }

            case 9: { // type 9
                int j = event;
                Entity s = this;
                // Bit 0x8 of stats[5] gates every reaction of this type.
                if ((stats[5] & 0x8) != 0) {
                    if (s.state == 4 || s.state == 0 || s.state == 5 || s.state == 0xc) return;
                    if (source != null) {
                        // Above 20 in attrs[9], the hit only turns the entity held in stats[17]
                        // and costs no health.
                        if (s.attrs[9] > 20) {
                            int dx = source.posX - s.posX;
                            int dy = source.posY - s.posY;
                            int dir;
                            if (Math.abs(dx) <= Math.abs(dy)) dir = (dy <= 0) ? 0 : 2;
                            else                           dir = (dx <= 0) ? 3 : 1;

                            Entity intFlag = GameRenderer.findEntityById(s.stats[17]);
                            if (intFlag != null) intFlag.addEffect(dir);
                            return;
                        }
                        if ((source.flags & 0x4000) != 0) s.target = source;
                        else {
                            int idx = source.params[1];
                            if (idx > 0) {
                                Entity ent = GameRenderer.findEntityById(idx);
                                if (ent != null) s.target = ent;
                            }
                        }
                    }
                    GameRenderer.needsRedraw = true;
                    // Health is reduced only while positive. A value already at 0 or below goes
                    // straight to the clamp and order 4.
                    if (s.stats[6] > 0) s.stats[6] -= amount;
                    if (s.stats[6] > 0) {
                        if (j == 12 || j == 13) {
                            if (s.state == 9) return;
                            s.setOrder(8);
                        } else if (s.stats[6] < (s.stats[9] >> 1)) {
                            s.setOrder(10);
                        } else {
                            if (s.state == 9) return;
                            s.setOrder(9);
                            s.attrs[10] = (byte) source.params[3];
                        }
                    } else {
                        s.stats[6] = 0;
                        s.setOrder(4);
                    }
                }
                return;
            }

            case 12: { // type 12
                int j = event;
                Entity s = this;
                attacker = source;
                // Events:
                //   21,22 : reaction 8
                //   12,13 : reaction 8 with the attacker's strength
                //   15    : reaction 9
                //   8     : reaction 8
                //   3,1,14,24,18,17 : damage hit -> reaction 10
                if (s.state == 0xc || s.state == 0 || s.state == 3 || s.state == 0x10) return;
                else {
                    if (attacker == null) return;
                    // With health gone in state 0xd, only event 20 has an effect: it clears
                    // stats[11] and sets stats[6] to -1.
                    if (s.state == 0xd && s.stats[2] <= 0) {
                        if (j == 20) { 
                            s.stats[11] = 0;
                            s.stats[6] = -1;
                        }
                        return;
                    }
                    if (s.state == 0xf) return;
                    if (s.stats[2] <= 0) return;
                    // While reloading, a hit only turns the entity held in stats[10] and deals no
                    // damage.
                    if (s.isReloading()) {
                        int dx = attacker.posX - s.posX;
                        int dy = attacker.posY - s.posY;
                        int dir;
                        if (Math.abs(dx) <= Math.abs(dy)) {
                            dir = (dy <= 0) ? 0 : 2;
                        } else {
                            dir = (dx <= 0) ? 3 : 1;
                        }
                        Entity intFlag = GameRenderer.findEntityById(s.stats[10]);
                        if (intFlag != null) {
                            intFlag.addEffect(dir);
                        }
                        return;
                    }
                    if ((attacker.flags & 0x4000) != 0)
                        s.target = attacker;
                    else {
                        int od = attacker.params[1];
                        if (od > 0) {
                            Entity ent = GameRenderer.findEntityById(od);
                            // Entities with any of the 0x42000 flags are never taken as the
                            // target.
                            if (ent != null && (ent.flags & 0x42000) == 0) {
                                s.target = ent;
                            }
                        }
                    }
                    // Health drops before the event branches, so every event that gets this far
                    // costs stats[2], even one that later matches no case and returns. For
                    // example, event 5 still takes damage.
                    s.stats[2] -= amount;
                    if (s.stats[2] < 0) s.stats[2] = 0;
                    // attrs[17] counts consecutive event-12 hits, or event-13 hits when attrs[8]
                    // is 3. Any other event resets it to 0.
                    if (j == 12 || (s.attrs[8] == 3 && j == 13)) {
                        s.attrs[17]++;
                    } else {
                        s.attrs[17] = 0;
                    }
                    if ((s.attrs[16] & 2) != 0) {
                        s.attrs[16] &= 0xfd;
                        s.clearEffects();
                    }

                    if (j == 2) {
                        // The step uses the stats[12] left by the previous hit, before this hit's
                        // attacker strength overwrites it. Swapping these lines would step with
                        // the new value.
                        if (s.state == 2) s.setState2(1);
                        if (s.stats[12] > 0) {
                            s.computeStep(s.target, 6, 1);
                            s.stepToward(6, false);
                        }
                        s.stats[12] = (short) attacker.params[3];
                        // attrs[18] keeps the largest strength seen. The same holds for
                        // attrs[0x12] under event 15.
                        if (s.attrs[18] < s.stats[12]) s.attrs[18] = (byte) s.stats[12];
                        s.spawnEffect(s.stats[13], s.stats[14] - 40, 14, 2);
                        s.checkDeath();
                        return;
                    }
                    if (j == 12 || j == 13) {
                        if (s.state == 0xa) return;
                        s.setState2(8);
                        s.attrs[0x10] |= 0x40;
                        if ((attacker.flags & 0x4000) != 0) s.stats[0xb] = 5;
                        else                                 s.stats[0xb] = (short) attacker.params[3];
                        return;
                    }
                    if (j == 22 || j == 21) {
                        if (s.state == 0xa) return;
                        s.setState2(8);
                        s.attrs[0x10] |= 0x40;
                        s.stats[0xb] = 5;
                        return;
                    }
                    if (j == 15) {
                        if (s.state != 0xa) {
                            if (!s.checkDeath()) {
                                s.setState2(9);
                            }
                        }
                        s.attrs[0x10] |= 0x2;
                        s.stats[0xb] = (short) attacker.params[3];
                        if (s.attrs[0x12] < s.stats[0xb]) s.attrs[0x12] = (byte) s.stats[0xb];
                        s.spawnEffect(s.stats[0xd], s.stats[0xe] - 40, 15, 4);
                        return;
                    }
                    if (j == 8) {
                        if (s.state != 0xa) s.setState2(8);
                        s.attrs[0x10] |= 0x4;
                        s.spawnEffect(s.stats[0xd], s.stats[0xe] - 40, 110, 1);
                        return;
                    }
                    // Damage types that hit.
                    if (!(j == 3 || j == 1 || j == 14 || j == 24 || j == 18 || j == 17)) return;
                    s.attrs[0x10] |= 0x20;
                    if (j == 1) s.attrs[0x10] |= 0x8;
                    if (j == 14 || j == 24) s.attrs[0x10] |= 0x10;
                    // Strength accumulates across damage hits, while events 12, 13 and 15 replace
                    // it.
                    s.stats[0xb] += (short) attacker.params[3];
                    s.setState2(0xa);
                    {
                        // Event 1 lasts 20, event 14 lasts 50, event 17 lasts 60, and the rest
                        // last 6. attrs[3] gets half, so 60 gives 30.
                        int dur = 6;
                        if (j == 1)  dur = 20;
                        if (j == 14) dur = 50;
                        if (j == 17) dur = 60;
                        if (dur != 0) {
                            s.computeStep(s.target, dur, 1);
                            s.attrs[3] = (byte) (dur / 2);
                        } else {
                            s.attrs[3] = 0;
                        }
                    }
                    return;
                }
            }

            case 32: { // type 32
                Entity s = this;
                if (s.state == 7 || s.state == 0) return;
                if (s.state != 3) {
                    s.setAction(7);
                }
                return;
            }

            case 51: { // case 51
                int j = event;
                Entity s = this;
                if (stats[4] != 1) {
                    if (source != null) {
                        if (j == 0xe) {
                            // Each event-14 hit takes 20. Reaching 0 or below frees the entity at
                            // stats[2] + attrs[0] and removes every type-32 sprite.
                            if (s.stats[3] > 0) {
                                s.stats[3] -= 20;
                                s.stats[0] = 5;
                                if (s.stats[3] <= 0) {
                                    Entity tm = GameRenderer.findEntityById(s.stats[2] + s.attrs[0]);
                                    if (tm != null) tm.setAction2(1);
                                    for (int i = GameRenderer.firstActor; i < GameRenderer.spriteCount; i++) {
                                        if (GameRenderer.sprites2[i] != null
                                                && GameRenderer.sprites2[i].type == 32) {
                                            GameRenderer.removeEntity(GameRenderer.sprites2[i]);
                                        }
                                    }
                                    s.setPhase(5);
                                }
                            }
                        }
                    }
                }
                return;
            }

            case 31: { // type 31
                Entity s = this;
                if (s.state != 9 && s.state != 0) {
                    if (s.state != 4) s.setMode2(9);
                }
                return;
            }

            case 33: { // type 33
                Entity s = this;
                if (s.state != 3) {
                    s.setSubState(3);
                    if (GameRenderer.target != null && GameRenderer.target == s) {
                        playToggleSound(false);
                    }
                }
                return;
            }

            case 34: { // type 34
                int j = event;
                Entity s = this;
                switch (j) {
                    case 6:
                        // Event 6 restarts with stats[1] at 80 unless the entity is already in
                        // state 6. Event 12 acts only in state 6.
                        if (s.state != 6) {
                            s.stats[1] = (short) 80;
                            s.setState5(5);
                        }
                        break;
                    case 12:
                        if (s.state == 6) s.setState5(8);
                        break;
                }
                return;
            }
        }
        
    }


    /** Moves the entity to the given position, updating the per-type coordinate copies. */
    public final void setLocation(int addX, int addY) {
        switch (this.type) {
            case 0: {
                // Type 0 keeps its facing from attrs[0].
                setPosition(addX, addY, attrs[0]);
                return;
            }
            case 2: {  // type 2
                this.posX = addX;
                this.posY = addY;
                // Type 2 keeps a copy scaled by 64 in params[0] and params[1]. posX 10 becomes
                // 640.
                this.params[0] = this.posX << 6;
                this.params[1] = this.posY << 6;
                return;
            }
            case 9: { // type 9
                this.posX = addX;
                this.posY = addY;
                // The short cast wraps positions beyond 32767.
                this.stats[0] = (short) addX;
                this.stats[1] = (short) addY;
                this.releaseTargets();
                return;
            }
            case 36: { // type 36
                this.posX = addX;
                this.posY = addY;
                // Type 36 keeps the same scaled copy in params[2] and params[3].
                this.params[2] = this.posX << 6;
                this.params[3] = this.posY << 6;
                return;
            }
            default: {
                this.posX = addX;
                this.posY = addY;
                return;
            }
        }
    }

    /** Sets the target entity by id (type 12), or the renderer's target (type 0). */
    public final void setTargetEntity(int id, int flag){
        if(type == 12){
            // target becomes null when no entity has this id.
            target = GameRenderer.findEntityById(id);
            attrs[22] = (byte)flag;
            setState2(4);
            return;
        }
        // GameRenderer.target is assigned inside the condition, so it is overwritten even when the
        // lookup returns null. In that case the flag test is skipped.
        if(type == 0 && (GameRenderer.target = GameRenderer.findEntityById(id)) != null){
            // Only flag 2048 sends command 11 to player2.
            if (flag == 2048) {
                GameRenderer.player2.handleCommand(11);
            }
        }
    }

    public final boolean update(){
        switch (type) {
            case 9: { // type 9
                int att = stats[5];
                if ((att & 0x30) != 0) {
                    // States 4, 5 and 10 never update.
                    if (state == 4 || state == 5)      return false;
                    if (state == 10)               return false;
                    int dx = GameRenderer.player2.posX - posX;
                    int dy = GameRenderer.player2.posY - posY;
                    // 22500 is 150 squared. A player farther than 150 units never triggers an
                    // update.
                    if (dx * dx + dy * dy > 22500) return false;
                    if ((att & 0x10) != 0) return true;
                    if ((att & 0x20) != 0) return true;
                    return false;
                }
                return false;
            }
        }
        return false;
    }

    public final boolean mayUpdate(){
        switch (type) {
            case 9:
                // When bits 0x30 are clear, type 9 falls through to the default and returns false.
                if ((stats[5] & 0x30) != 0) {
                    return true;
                }
            default: {
                return false;
            }
        }
    }

    private boolean shouldTrigger(){
        // && binds tighter than ||, so each type is paired with its own check.
        if (type == 9 && shouldAutoAttack() || 
            type == 12 && isOnScreen2() ||
            type == 33 && isWaiting()
            ) {
            return true;
        }
        if(type == 19){ // type 19
            // This fires within 80 units, only while bit 0x10000 is set in player2's params[10]. A
            // set 0x400 flag blocks this and most other types.
            if((flags & 0x400) == 0 && (GameRenderer.player2.params[10] & 0x10000) != 0){
                int dx = GameRenderer.player2.posX - posX;
                int dy = GameRenderer.player2.posY - posY;
                if(GameRenderer.isqrt(dx * dx + dy * dy) < 80){
                    return true;
                }
            }
        }
        if((type == 31 && ((flags & 0x400) == 0 && (flags & 32) == 0)) ||
                (type == 32 && (flags & 0x400) == 0) ||
                (type == 35 && ((flags & 0x400) == 0 && selectedIndex <= 0))) {
            return true;
        }

        if(type == 40){ //40
            if((flags & 0x400) == 0 && (flags & 32) == 0){
                if((GameRenderer.player2.params[10] & 0x80) != 0){
                    if (state != 5) {
                        // attrs[0] of 2 or 3, or having a carrier, never triggers. attrs[0] of 1
                        // waits until selectedIndex drops to 0.
                        if (attrs[0] == 2 || attrs[0] == 3) {
                        } else if (hasCarrier()) {
                        } else if (attrs[0] == 1 && selectedIndex > 0) {
                        } else {
                            int dx = GameRenderer.player2.posX - posX;
                            int dy = GameRenderer.player2.posY - posY;
                            // Only while inside the visible area.
                            if (posX >= GameRenderer.cameraX && posY >= GameRenderer.cameraY &&
                                    posX <= GameRenderer.cameraX + Constants.screenWidth && posY <= GameRenderer.cameraY + Constants.screenHeight) {
                                // 12100 is 110 squared. The entity must also lie inside the camera
                                // rectangle.
                                if (dx * dx + dy * dy < 12100) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        if(type == 51){ // type 51
            if(stats[4] == 1){
                // A type-51 entity with stats[4] equal to 1 marks itself with 0x80 and 0x400 here
                // and never triggers. handleEvent ignores it for the same reason.
                flags |= 0x80;
                flags |= 0x400;
            } else if(selectedIndex <= 0 && state == 1){
                return true;
            }
        }

        if (type == 2 && (flags & 0x10) == 0 && (flags & 0x400) == 0) {
            // While gameState is 1 or 2, type 2 never triggers.
            if (GameRenderer.gameState == 1 || GameRenderer.gameState == 2) {
                return false;
            }
            if (attrs[3] == 0x10 && (GameRenderer.cvFlag & 0x4000) != 0) {
                return false;
            }
            // state indexes the row directly, so it must lie within the bitTable row for attrs[5].
            // A zero entry means this state never triggers.
            int bit = bitTable[attrs[5]][state];
            if (bit == 0)                 return false;
            boolean hit = (GameRenderer.player2.params[10] & bit) != 0
                || (bit >> 23) != 0;
            if (!hit) {
                return false;
            }
            // Per-bit distance limits.
            int dx = GameRenderer.player2.posX - posX;
            int dy = GameRenderer.player2.posY - posY;
            int dSq = dx * dx + dy * dy;
            // The cutoffs are 100 units for 0x40000 and 0x8000, 60 for 0x80000, 34 for 0x10000000,
            // and 80 (6400 squared) for 0x100000.
            if (((bit == 0x40000 || bit == 0x8000)
                    && GameRenderer.isqrt(dSq) > 100)
                || (bit == 0x80000
                    && GameRenderer.isqrt(dSq) > 60)
                || (bit == 0x10000000
                    && GameRenderer.isqrt(dSq) > 34)
                || (bit == 0x100000
                    && dSq > 6400)) {
                return false;
            }
            int half = dataShorts[attrs[1]];
            if (attrs[1] == 7) {
                // Both bonuses can apply, because the second test is not an else of the first:
                // bestN 1000 adds 30 + 20 = 50, 950 adds 20, 850 adds 10. With a base of 40 and
                // bestN 1000 the radius is 90, so the check passes only when dSq is under 8100.
                if (GameRenderer.bestN >= 1000)        half += 30;
                if (GameRenderer.bestN >= 900)        half += 20;
                else if (GameRenderer.bestN >= 800)   half += 10;
            }
            return dSq < half * half;
        }

        if(type == 34){
            if((flags & 0x400) == 0 && (GameRenderer.player2.params[10] & 0x1000) != 0){
                int dx = GameRenderer.player2.posX - posX;
                int dy = GameRenderer.player2.posY - posY;
                int av = dx * dx + dy * dy;
                if (state != -1 && state != 8) {
                    // 8100 is 90 squared. States -1 and 8 never trigger.
                    if(av < 81 * 100){
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
