package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game world: entities, map, camera and HUD, ticked and painted once a frame.
 */
public final class GameRenderer
{
    /**
     * True while the game is held: start() holds it (MIDlet paused, landscape logo shown) and
     * stop() lets it run again.
     */
    static boolean held;
    static int screenWidth = Constants.WIDTH;
    static int screenHeight = Constants.HEIGHT;

    /**
     * World pixel at the screen's top-left corner.
     */
    static int cameraX, cameraY;
    private static boolean following = true;

    /**
     * Sprite sheets by typeIndex; a level loads the ones its entities mark.
     */
    static Sprite[] sprites;
    static final int SPRITE_COUNT = 71;
    private static final int SPRITE_BLOCK = 2;

    /**
     * Every entity; the live range is firstActor to spriteCount - 1.
     */
    static Entity[] entities = new Entity[64];
    static int firstActor;
    static int spriteCount;
    private static Entity[] removed = new Entity[16];
    private static int removedCount;
    private static int lastId;

    static Entity player2;
    /**
     * The selected entity that the player's commands act on.
     */
    static Entity target;

    /**
     * Weapon slots: the command each slot gives, the slot in use, and the command a slot takes
     * when its tech is unlocked.
     */
    static int[] slotCommands = {3, 6, 5};
    static int selectedSlot;
    static int[] techCommands = {8, 9, 11};
    /**
     * Set when the player is hurt; the next paint redraws the HUD bars.
     */
    static boolean needsRedraw;
    /**
     * Frames ticked so far; animations and flashing cycle with it.
     */
    static int tickCount;
    /**
     * Keys held this frame: 513 up, 8200 right, 32770 down, 2052 left, 4112 fire.
     */
    static int heldKeys;
    /**
     * Keys pressed since the last frame, in the bits of heldKeys.
     */
    static int newKeys;
    static int startX, startY, startStat9, startStat10, startStat14, startStat15, anchorX;

    /**
     * Ids of the level's entities in load order, as the saved game lists them.
     */
    private static short[] levelIds = new short[0];
    static final String SAVE_STORE = "save";

    public GameRenderer()
    {
        held = false;
        loadLevel(1);
        restore();
    }

    /**
     * Level block layout: the map (see loadMap), the script (see loadScript), the start values
     * (startX, startY, startStat9, 10, 14, 15, anchorX as shorts), then a 2-byte entity count and
     * per entity its type byte and what Entity.load reads.
     */
    static void loadLevel(int block)
    {
        spriteCount = 0;
        removedCount = 0;
        player2 = null;
        target = null;
        showLabel(null, 0);
        sprites = new Sprite[SPRITE_COUNT];

        for (int i = 0; i < SPRITE_COUNT; i++)
        {
            sprites[i] = new Sprite(Palette.PALETTE_COLORS[i % 9]);
        }

        try
        {
            ResourceStream in = new ResourceStream(block);
            loadMap(in);
            loadScript(in);
            startX = in.readShort();
            startY = in.readShort();
            startStat9 = in.readShort();
            startStat10 = in.readShort();
            startStat14 = in.readShort();
            startStat15 = in.readShort();
            anchorX = in.readShort();

            levelIds = new short[in.readShort()];

            for (int n = 0; n < levelIds.length; n++)
            {
                Entity e = new Entity(in.read()).load(in);
                levelIds[n] = (short) e.owner;
                addEntity(e);

                if (e.type == 0)
                {
                    player2 = e;
                }
            }

            in.close();

            for (int i = 0; i < spriteCount; i++)
            {
                entities[i].markOccupied();
            }

            // The player's sheets, the ones the HUD and the effects draw directly, and those of
            // the types spawned while playing.
            int[] fixed = {0, 1, 2, 3, 7, 11, 14, 16, 35, 36, 37, 49, 70};

            for (int i = 0; i < fixed.length; i++)
            {
                sprites[fixed[i]].flags |= 0x800;
            }

            for (int i = 0; i < SPRITE_COUNT; i++)
            {
                if ((sprites[i].flags & 0x800) != 0)
                {
                    ResourceStream sheet = new ResourceStream(SPRITE_BLOCK + i);
                    sprites[i].load(sheet);
                    sheet.close();
                }
            }
        }
        catch (IOException ex)
        {
            GameUtil.log("level " + block + ": " + ex);
        }

        // Activation adds entities, already activated (a lever that starts on brings its swarm):
        // only those the level loaded are activated here.
        for (int i = 0, loaded = spriteCount; i < loaded; i++)
        {
            entities[i].update4();
        }

        // The hover ring and the lock-on reticle follow the target.
        addEntity(createEntity(201));
        addEntity(createEntity(202));
        following = true;
        followCamera();
    }

    /**
     * A new entity with a fresh id, not yet in the world.
     */
    static Entity createEntity(int type)
    {
        Entity e = new Entity(type);
        e.owner = ++lastId;
        return e;
    }

    /**
     * The list at twice its size when its count has filled it.
     */
    private static Entity[] room(Entity[] list, int count)
    {
        if (count < list.length)
        {
            return list;
        }

        Entity[] grown = new Entity[count << 1];
        System.arraycopy(list, 0, grown, 0, count);
        return grown;
    }

    static void addEntity(Entity e)
    {
        entities = room(entities, spriteCount);

        if (e.owner > lastId)
        {
            lastId = e.owner;
        }

        entities[spriteCount++] = e;
    }

    /**
     * Creates and adds an entity of the type; returns its id.
     */
    static int newEntityId(int type)
    {
        Entity e = createEntity(type);
        addEntity(e);
        return e.owner;
    }

    /**
     * The entity leaves the world at the end of this tick; it is no longer found by id.
     */
    static void removeEntity(Entity e)
    {
        removed = room(removed, removedCount);
        removed[removedCount++] = e;
        e.flags |= 0x10;

        if (target == e)
        {
            target = null;
            showLabel(null, 0);
        }
    }

    private static void dropRemoved()
    {
        int n = 0;

        for (int i = 0; i < spriteCount; i++)
        {
            if (!isRemoved(entities[i]))
            {
                entities[n++] = entities[i];
            }
        }

        while (spriteCount > n)
        {
            entities[--spriteCount] = null;
        }

        while (removedCount > 0)
        {
            removed[--removedCount] = null;
        }
    }

    private static boolean isRemoved(Entity e)
    {
        for (int r = 0; r < removedCount; r++)
        {
            if (removed[r] == e)
            {
                return true;
            }
        }

        return false;
    }

    static Entity findEntityById(int id)
    {
        for (int i = 0; i < spriteCount; i++)
        {
            if (entities[i].owner == id && !isRemoved(entities[i]))
            {
                return entities[i];
            }
        }

        return null;
    }

    /**
     * The slot of an entity, which getEntityBySlot turns back into it.
     */
    static int getSlotFor(Entity e)
    {
        return e.owner;
    }

    static Entity getEntityBySlot(int slot)
    {
        return findEntityById(slot);
    }

    /**
     * Centres the camera on a world point; the camera stays there until followPlayer(true).
     */
    static void focusAt(int x, int y)
    {
        following = false;
        cameraX = x - (screenWidth >> 1);
        cameraY = y - (screenHeight >> 1);
    }

    static void followPlayer(boolean follow)
    {
        following = follow;
    }

    private static void followCamera()
    {
        if (following && player2 != null)
        {
            cameraX = Math.max(0, Math.min(player2.posX - (screenWidth >> 1), mapWidth - screenWidth));
            cameraY = Math.max(0, Math.min(player2.posY - (screenHeight >> 1), mapHeight - screenHeight));
        }
    }

    public static void start()
    {
        held = true;
    }

    public static void stop()
    {
        held = false;
    }

    /**
     * Holds the game and saves it.
     */
    public static void shutdown()
    {
        held = true;
        save();
    }

    /**
     * Writes the game into the record store: each level entity's state (-1 when it is gone),
     * then as ints the counters, flags, unlocked commands, move mode, upgrade levels, weapon
     * slots, the player's place, health and commands (its writeState keeps none of them) and the
     * next hint, then each value table: its size and its id, value pairs.
     */
    static void save()
    {
        DataStream out = new DataStream();

        for (int i = 0; i < levelIds.length; i++)
        {
            Entity e = findEntityById(levelIds[i]);

            if (e == null)
            {
                out.writeByte(-1);
            }
            else
            {
                e.writeState(out);
            }
        }

        int[] state = {firedFlags, flagMask, unlockedTechs, startCommands, gameState, bestM, bestN, bestO, selectedSlot, slotCommands[0], slotCommands[1], slotCommands[2],
                player2.posX, player2.posY, player2.attrs[2], player2.params[10], nextHint};

        for (int i = 0; i < counters.length + state.length; i++)
        {
            out.writeInt(i < counters.length ? counters[i] : state[i - counters.length]);
        }

        for (int t = 0; t < valueTables.length; t++)
        {
            out.writeInt(valueTables[t].size());

            for (Enumeration ids = valueTables[t].keys(); ids.hasMoreElements(); )
            {
                Integer id = (Integer) ids.nextElement();
                out.writeInt(id.intValue());
                out.writeInt(((Integer) valueTables[t].get(id)).intValue());
            }
        }

        try
        {
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            byte[] data = out.toByteArray();

            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            GameUtil.log("save: " + ex);
        }
    }

    /**
     * Reads a saved game over the freshly loaded level; with no save, or one that ends early,
     * the level starts fresh.
     */
    static void restore()
    {
        byte[] data;

        try
        {
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            GameUtil.log("restore: " + ex);
            return;
        }

        if (data == null)
        {
            return;
        }

        DataStream in = new DataStream(data);

        for (int i = 0; i < levelIds.length; i++)
        {
            Entity e = findEntityById(levelIds[i]);

            if (e != null)
            {
                e.readState(in);
            }
        }

        int[] state = new int[counters.length + 17];

        for (int i = 0; i < state.length; i++)
        {
            state[i] = in.readInt();
        }

        Hashtable[] tables = {new Hashtable(), new Hashtable()};

        for (int t = 0; t < tables.length; t++)
        {
            for (int i = in.readInt(); i > 0; i--)
            {
                tables[t].put(new Integer(in.readInt()), new Integer(in.readInt()));
            }
        }

        if (in.isTruncated())
        {
            GameUtil.log("restore: the save ends early");
            loadLevel(1);
            return;
        }

        System.arraycopy(state, 0, counters, 0, counters.length);
        int n = counters.length;
        firedFlags = state[n];
        flagMask = state[n + 1];
        unlockedTechs = state[n + 2];
        startCommands = state[n + 3];
        gameState = state[n + 4];
        bestM = state[n + 5];
        bestN = state[n + 6];
        bestO = state[n + 7];
        selectedSlot = state[n + 8];
        System.arraycopy(state, n + 9, slotCommands, 0, 3);
        player2.setPosition(state[n + 12], state[n + 13], player2.attrs[0]);
        player2.attrs[2] = (byte) state[n + 14];
        player2.params[10] = state[n + 15];
        nextHint = state[n + 16];
        System.arraycopy(tables, 0, valueTables, 0, tables.length);
        dropRemoved();
        followCamera();
    }

    /**
     * One frame of the world: the tick count, the player's timers, every live entity's tick, then
     * the removed entities are dropped and the camera follows.
     */
    public static void tick()
    {
        if (held)
        {
            return;
        }

        tickCount++;

        if (player2 != null)
        {
            int[] p = player2.params;

            if (p[6] > 0)
            {
                p[6]--;
            }

            if (p[8] < 42)
            {
                p[8]++;
            }

            if (p[11] > 0)
            {
                p[11]--;
            }
        }

        updatePlayer();

        for (int i = firstActor; i < spriteCount; i++)
        {
            if (!isRemoved(entities[i]))
            {
                entities[i].tick();
            }
        }

        dropRemoved();
        followCamera();
    }

    public final void setSize(int width, int height)
    {
        screenWidth = width;
        screenHeight = height;
    }

    public final void reset()
    {
        loadLevel(1);
    }

    public final void setPosition(int x, int y)
    {
        focusAt(x + (screenWidth >> 1), y + (screenHeight >> 1));
    }

    static final int KEY_FIRE = 4112;
    static final int KEY_TARGET = (1 << 17) | (1 << 19);
    static final int KEY_SLOT = (1 << 18) | (1 << 20);
    static final int KEY_BUILD = 1 << 8;
    static final int KEY_SHIELD = 1 << 10;

    /**
     * The player's keys: a key first closes a message box; otherwise the arrows walk (in the
     * states that allow it), the target key ('*', left soft key) picks the next target, the slot
     * key ('#', right soft key) switches the weapon slot, keys 1 and 3 build and shield, and fire
     * runs the command the prompt offers, when the player has it unlocked.
     */
    static void updatePlayer()
    {
        if (newKeys != 0 && dismissMessage())
        {
            newKeys = 0;
            return;
        }

        if (player2 == null || (player2.flags & 0x10) != 0)
        {
            return;
        }

        int mask = 0;
        int dir = player2.attrs[0];

        for (int d = 0; d < 4; d++)
        {
            if ((heldKeys & Entity.dirKeys[d]) != 0)
            {
                mask |= 1 << d;
                dir = d;
            }
        }

        int state = player2.state;

        if (state == 0 && mask != 0)
        {
            // Walking is state 1; moveBy sets state 0 again once no arrow is held.
            player2.setState(1);
            state = 1;
        }

        if (state == 0 || state == 1 || state == 2 || state == 5)
        {
            player2.moveBy(mask, dir);
        }

        player2.chooseTarget((newKeys & KEY_TARGET) != 0, false);

        // Key 1 starts a build unless one is under way; key 3 raises the shield once it has
        // charged.
        if ((newKeys & KEY_BUILD) != 0 && !player2.isBuilding())
        {
            player2.startBuild();
        }

        if ((newKeys & KEY_SHIELD) != 0)
        {
            player2.finishCharge();
        }

        if ((newKeys & KEY_SLOT) != 0)
        {
            selectedSlot = (selectedSlot + 1) % slotCommands.length;

            if (target != null)
            {
                target.updateMenu(true);
            }
        }

        // Not while hurt or fallen (states 8 to 10). The target offers its prompt afresh first, so
        // an offer gone stale (its item used up, the target changed) is not run.
        Entity on = target;

        if ((newKeys & KEY_FIRE) == 0 || on == null || player2.state >= 8)
        {
            return;
        }

        queueCommand(-1, 0);
        on.updateMenu(true);

        if (promptMask != 0)
        {
            int cmd = 0;

            while ((promptMask & (1 << cmd)) == 0)
            {
                cmd++;
            }

            // Bits 23 and up of an object need no unlocking, as Entity.shouldTrigger has it.
            if ((player2.params[10] & (1 << cmd)) != 0 || on.type == 2 && cmd >= 23)
            {
                player2.handleCommand(cmd);
                // A command that walks to its target or strikes it (states 3, 6) goes on in
                // Entity.updateAction.
                player2.target = on;
                timer = 0;
            }
        }
    }

    /**
     * The map, every entity in draw-layer order (timer 0 to 2), then the HUD.
     */
    public final void paint(Painter painter)
    {
        painter.setClip(0, 0, screenWidth, screenHeight);
        painter.setColor(0);
        painter.fillRect(0, 0, screenWidth, screenHeight);
        GameUtil.prepare(painter);
        Sprite.setCanvas(painter);

        for (int ty = Math.max(0, cameraY >> TILE_SHIFT); ty < tilesHigh && (ty << TILE_SHIFT) < cameraY + screenHeight; ty++)
        {
            for (int tx = Math.max(0, cameraX >> TILE_SHIFT); tx < tilesWide && (tx << TILE_SHIFT) < cameraX + screenWidth; tx++)
            {
                int tile = tiles[ty * tilesWide + tx];

                if (tile != 0)
                {
                    painter.setColor((tile & 1) != 0 ? 0x808080 : (tile & 2) != 0 ? 0x2040A0 : 0xA02020);
                    painter.fillRect((tx << TILE_SHIFT) - cameraX, (ty << TILE_SHIFT) - cameraY, 1 << TILE_SHIFT, 1 << TILE_SHIFT);
                }
            }
        }

        for (int layer = 0; layer <= 2; layer++)
        {
            for (int i = firstActor; i < spriteCount; i++)
            {
                if (entities[i].timer == layer)
                {
                    entities[i].paint(painter);
                    painter.setOrigin(0, 0);
                    painter.setClip(0, 0, screenWidth, screenHeight);
                }
            }
        }

        if (target != null)
        {
            hudMarker.draw(painter);
        }

        drawPrompt(painter);
        drawMessage(painter);
        needsRedraw = false;
    }

    /**
     * Shared random source; callers also draw from it directly, e.g. random.nextInt() % 30.
     */
    static java.util.Random random = new java.util.Random();

    /**
     * Scratch box that Entity's box getters fill and return, so a box read from it is only good
     * until the next getter call.
     */
    static int[] scratchBox = new int[4];

    /**
     * The tile map, one byte per 16 by 16 pixel tile, row by row. Bit 0 stops shots and sight,
     * bit 1 stops walking (a wall sets both, water or a low fence only bit 1), bit 2 marks a
     * hazard. A line or point is blocked when its tile shares a bit with the caller's mask.
     */
    static byte[] tiles;

    /**
     * Size of the tile map in tiles.
     */
    static int tilesWide, tilesHigh;

    /**
     * Size of the world in pixels.
     */
    static int mapWidth, mapHeight;

    /**
     * Index in entities of the entity found by the last findSpriteOnLine or clipToView, or -1.
     */
    static int hitIndex = -1;

    /**
     * End of the last slideAroundObstacle, in 1/64 pixels.
     */
    static int outX, outY;

    /**
     * Upgrade levels that callers compare with thresholds from 100 to 1000: bestM for weapons,
     * bestN for speed and reach, bestO for build time.
     */
    static int bestM, bestN, bestO;

    private static final int TILE_SHIFT = 4;

    /**
     * sin(0..90 degrees) scaled by 65536.
     */
    private static final int[] SINES =
    {
        0, 1144, 2287, 3430, 4572, 5712, 6850, 7987,
        9121, 10252, 11380, 12505, 13626, 14742, 15855, 16962,
        18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607,
        26656, 27697, 28729, 29753, 30767, 31772, 32768, 33754,
        34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243,
        42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930,
        48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684,
        54332, 54963, 55578, 56175, 56756, 57319, 57865, 58393,
        58903, 59396, 59870, 60326, 60764, 61183, 61584, 61966,
        62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332,
        64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446,
        65496, 65526, 65536
    };

    /**
     * Sine of any whole number of degrees, scaled by 65536; sinDeg(90) is 65536. With y growing
     * downwards, angle 90 points down the screen.
     */
    static int sinDeg(int degrees)
    {
        degrees %= 360;

        if (degrees < 0)
        {
            degrees += 360;
        }

        if (degrees > 180)
        {
            return -sinDeg(degrees - 180);
        }

        return SINES[degrees > 90 ? 180 - degrees : degrees];
    }

    /**
     * Cosine of any whole number of degrees, scaled by 65536.
     */
    static int cosDeg(int degrees)
    {
        return sinDeg(degrees + 90);
    }

    /**
     * Direction of the vector dx, dy in whole degrees 0..359: 0 is +x, 90 is +y (down). A zero
     * vector gives 0.
     */
    static int atan2Deg(long dy, long dx)
    {
        long ax = Math.abs(dx);
        long ay = Math.abs(dy);

        if (ax == 0 && ay == 0)
        {
            return 0;
        }

        // Largest angle in 0..90 whose tangent is at most ay/ax, then the nearer of it and the
        // next degree.
        int low = 0;
        int high = 90;

        while (low < high)
        {
            int middle = (low + high + 1) >> 1;

            if (ax * SINES[middle] <= ay * SINES[90 - middle])
            {
                low = middle;
            }
            else
            {
                high = middle - 1;
            }
        }

        int angle = low;

        if (low < 90 && ax * SINES[low + 1] - ay * SINES[89 - low]
                < ay * SINES[90 - low] - ax * SINES[low])
        {
            angle = low + 1;
        }

        if (dx < 0)
        {
            angle = 180 - angle;
        }

        return dy < 0 ? (360 - angle) % 360 : angle;
    }

    /**
     * Integer square root, rounded down; 0 for n <= 0.
     */
    static int isqrt(int n)
    {
        int root = 0;
        int bit = 1 << 30;

        while (bit > n)
        {
            bit >>= 2;
        }

        while (bit > 0)
        {
            if (n >= root + bit)
            {
                n -= root + bit;
                root = (root >> 1) + bit;
            }
            else
            {
                root >>= 1;
            }

            bit >>= 2;
        }

        return root;
    }

    /**
     * Length of the vector dx, dy in whole pixels.
     */
    static int scaledRatio(int dx, int dy)
    {
        return isqrt(dx * dx + dy * dy);
    }

    /**
     * A random number in 0..n-1; 0 when n is 0 or less.
     */
    static int randomBelow(int n)
    {
        return n > 0 ? random.nextInt(n) : 0;
    }

    /**
     * A random number from low to high inclusive; the bounds may come in either order.
     */
    static int randomRange(int low, int high)
    {
        return low <= high ? low + randomBelow(high - low + 1) : high + randomBelow(low - high + 1);
    }

    /**
     * A random 0 or 1.
     */
    static int randomBit()
    {
        return randomBelow(2);
    }

    /**
     * Fills box with the rectangle at x, y of size width by height as {left, top, right, bottom}
     * and returns it.
     */
    static int[] setRect(int[] box, int x, int y, int width, int height)
    {
        box[0] = x;
        box[1] = y;
        box[2] = x + width;
        box[3] = y + height;
        return box;
    }

    /**
     * True when boxes a and b ({left, top, right, bottom}) overlap or touch; false if either is
     * null.
     */
    static boolean rectsIntersect(int[] a, int[] b)
    {
        return a != null && b != null && a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3]
                && b[1] <= a[3];
    }

    /**
     * Grows box so that it also covers other.
     */
    static void inflateRect(int[] box, int[] other)
    {
        box[0] = Math.min(box[0], other[0]);
        box[1] = Math.min(box[1], other[1]);
        box[2] = Math.max(box[2], other[2]);
        box[3] = Math.max(box[3], other[3]);
    }

    /**
     * True when the box's centre stands in another entity's footprint, or the box touches a tile
     * that stops walking or the map edge. hitIndex gets the entity, or -1 when only tiles were
     * touched.
     */
    static boolean clipToView(int left, int top, int right, int bottom)
    {
        hitIndex = -1;

        for (int i = firstActor; i < spriteCount; i++)
        {
            Entity e = entities[i];
            int[] box;

            if (e != null && (e.flags & 0x80) == 0 && (box = e.getFallbackPixels()) != null
                    && holds(box, left + right >> 1, top + bottom >> 1))
            {
                hitIndex = i;
                return true;
            }
        }

        for (int row = top >> TILE_SHIFT; row <= bottom >> TILE_SHIFT; row++)
        {
            for (int column = left >> TILE_SHIFT; column <= right >> TILE_SHIFT; column++)
            {
                if ((tileBits(column << TILE_SHIFT, row << TILE_SHIFT) & 3) != 0)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True when box is null or lies wholly outside the screen, so it cannot be targeted.
     */
    static boolean isObstructed(int[] box)
    {
        return box == null || box[2] < cameraX || box[0] > cameraX + Constants.WIDTH
                || box[3] < cameraY || box[1] > cameraY + Constants.HEIGHT;
    }

    /**
     * Reads the tile map: u8 tilesWide, u8 tilesHigh, then tilesWide * tilesHigh tile bytes row
     * by row.
     */
    static void loadMap(ResourceStream in) throws java.io.IOException
    {
        tilesWide = in.read() & 0xFF;
        tilesHigh = in.read() & 0xFF;
        tiles = new byte[tilesWide * tilesHigh];

        for (int i = 0; i < tiles.length; i++)
        {
            tiles[i] = (byte) in.read();
        }

        mapWidth = tilesWide << TILE_SHIFT;
        mapHeight = tilesHigh << TILE_SHIFT;
    }

    /**
     * Bits of the tile under pixel x, y; every bit (0xFF) outside the map.
     */
    private static int tileBits(int x, int y)
    {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
        {
            return 0xFF;
        }

        return tiles[(y >> TILE_SHIFT) * tilesWide + (x >> TILE_SHIFT)] & 0xFF;
    }

    /**
     * True when the straight line from x0, y0 to x1, y1, ends included, crosses a tile that
     * shares a bit with mask or leaves the map.
     */
    static boolean traceTileLine(int x0, int y0, int x1, int y1, int mask)
    {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int steps = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)));

        for (int i = 0; i <= steps; i++)
        {
            if ((tileBits(x0 + dx * i / steps, y0 + dy * i / steps) & mask) != 0)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the line from x0, y0 to x1, y1 runs into an entity's hit box; hitIndex gets the
     * first one along the line, or -1. Entities with flag 0x80, boxes holding the start point,
     * and an entity standing on the end point (the one a sight line runs to) are skipped. mask is
     * not used for entities: every hit box counts.
     */
    static boolean findSpriteOnLine(int x0, int y0, int x1, int y1, int mask)
    {
        hitIndex = firstOnLine(x0, y0, x1, y1, false);
        return hitIndex >= 0;
    }

    /**
     * True when the line from x0, y0 to x1, y1 is BLOCKED: by a tile sharing a bit with mask, or
     * by an entity's hit box. Entities with flag 0x80, and boxes holding either end point (the
     * two ends' own bodies), are skipped.
     */
    static boolean isPathClear(int x0, int y0, int x1, int y1, int mask)
    {
        return traceTileLine(x0, y0, x1, y1, mask) || firstOnLine(x0, y0, x1, y1, true) >= 0;
    }

    /**
     * Index in entities of the first hit box the line enters, or -1. Boxes holding the start
     * point are skipped, and with ends also those holding the end point.
     */
    private static int firstOnLine(int x0, int y0, int x1, int y1, boolean ends)
    {
        int found = -1;
        int nearest = Integer.MAX_VALUE;

        for (int i = firstActor; i < spriteCount; i++)
        {
            Entity e = entities[i];
            int[] box;

            if (e == null || (e.flags & 0x80) != 0 || (box = e.getImagePixels()) == null
                    || holds(box, x0, y0) || ends && holds(box, x1, y1) || e.posX == x1 && e.posY == y1)
            {
                continue;
            }

            int entry = lineEntry(box, x0, y0, x1, y1);

            if (entry >= 0 && entry < nearest)
            {
                nearest = entry;
                found = i;
            }
        }

        return found;
    }

    /**
     * How far along the line from x0, y0 to x1, y1 it first touches box, in 1/1024ths of its
     * length; -1 when it misses.
     */
    private static int lineEntry(int[] box, int x0, int y0, int x1, int y1)
    {
        int enter = 0;
        int leave = 1024;

        // Sides 0..3 are left, top, right, bottom; the line stays inside a side while
        // toward * t <= room.
        for (int side = 0; side < 4; side++)
        {
            int toward = (side & 1) == 0 ? x1 - x0 : y1 - y0;
            int room = box[side] - ((side & 1) == 0 ? x0 : y0);

            if (side < 2)
            {
                toward = -toward;
                room = -room;
            }

            if (toward == 0)
            {
                if (room < 0)
                {
                    return -1;
                }
            }
            else
            {
                int t = (int) ((long) room * 1024 / toward);

                if (toward < 0)
                {
                    enter = Math.max(enter, t);
                }
                else
                {
                    leave = Math.min(leave, t);
                }
            }
        }

        return enter <= leave ? enter : -1;
    }

    /**
     * True when box, edges included, holds the point x, y.
     */
    private static boolean holds(int[] box, int x, int y)
    {
        return box[0] <= x && x <= box[2] && box[1] <= y && y <= box[3];
    }

    /**
     * Index in entities of the first entity without flag 0x80 whose footprint holds x, y, or -1.
     */
    private static int bodyAt(int x, int y)
    {
        for (int i = firstActor; i < spriteCount; i++)
        {
            Entity e = entities[i];
            int[] box;

            if (e != null && (e.flags & 0x80) == 0 && (box = e.getFallbackPixels()) != null
                    && holds(box, x, y))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * True when the point x, y is taken: a tile that stops walking, outside the map, or inside
     * the footprint of an entity without flag 0x80.
     */
    static boolean hitTestAny(int x, int y)
    {
        return (tileBits(x, y) & 3) != 0 || bodyAt(x, y) >= 0;
    }

    /**
     * True when an entity's hit box holds the point x, y; hitIndex gets the first one, or -1.
     * Entities with flag 0x80 or standing exactly on the point (the asker) are skipped. mask is
     * not used.
     */
    static boolean findEntityAt(int x, int y, int mask)
    {
        hitIndex = -1;

        for (int i = firstActor; i < spriteCount && hitIndex < 0; i++)
        {
            Entity e = entities[i];
            int[] box;

            if (e != null && (e.flags & 0x80) == 0 && (e.posX != x || e.posY != y)
                    && (box = e.getImagePixels()) != null && holds(box, x, y))
            {
                hitIndex = i;
            }
        }

        return hitIndex >= 0;
    }

    /**
     * For a point on a tile that stops walking: the direction (0 up, 1 right, 2 down, 3 left) of
     * the nearest free tile within 16 pixels. -1 when the point is free or none is near.
     */
    static int findNearestFreeDirection(int x, int y)
    {
        if ((tileBits(x, y) & 3) == 0)
        {
            return -1;
        }

        for (int distance = 1; distance <= 1 << TILE_SHIFT; distance++)
        {
            for (int direction = 0; direction < 4; direction++)
            {
                int dx = (direction & 1) != 0 ? (2 - direction) * distance : 0;
                int dy = (direction & 1) == 0 ? (direction - 1) * distance : 0;

                if ((tileBits(x + dx, y + dy) & 3) == 0)
                {
                    return direction;
                }
            }
        }

        return -1;
    }

    /**
     * Moves a point from fromX, fromY toward toX, toY (1/64 pixels), testing with hitTestAny.
     * If the end is taken it slides along x alone, else y alone, else stays. The result goes to
     * outX, outY; returns the entity that took the end point, or -1.
     */
    static int slideAroundObstacle(int fromX, int fromY, int toX, int toY)
    {
        int blocker = bodyAt(toX >> 6, toY >> 6);
        outX = fromX;
        outY = fromY;

        if (!hitTestAny(toX >> 6, toY >> 6))
        {
            outX = toX;
            outY = toY;
        }
        else if (!hitTestAny(toX >> 6, fromY >> 6))
        {
            outX = toX;
        }
        else if (!hitTestAny(fromX >> 6, toY >> 6))
        {
            outY = toY;
        }

        return blocker;
    }

    /**
     * True when the point x, y is on a hazard tile (bit 2) or outside the map.
     */
    static boolean isHazard(int x, int y)
    {
        return (tileBits(x, y) & 4) != 0;
    }

    /**
     * Does nothing: its one caller marks the line it then tests, and the line tests need no
     * set-up.
     */
    static void markLine(int x0, int y0, int x1, int y1, int mask)
    {
    }


    // ---- Level script: rules, value tables, hints, text tables ----------------------------------

    /**
     * Event kind of sendValue and dispatch: the id is a script value taken from entity data.
     */
    private static final int KIND_VALUE = 0;

    /**
     * Event kind run when setFlag(n) fires flag n for the first time; the id is n.
     */
    private static final int KIND_FLAG = 2;

    /**
     * Value table lookupValue(0, id) reads: the value an entity sends when talked to, by entity id.
     */
    static final int TABLE_TALK = 0;

    /**
     * Value table of pickups, by pickup kind (attrs[0] of a type-19 entity).
     */
    static final int TABLE_PICKUP = 1;

    private static final int ACT_FLAG = 1;
    private static final int ACT_CLEAR_FLAG = 2;
    private static final int ACT_MESSAGE = 3;
    private static final int ACT_COUNTER = 4;
    private static final int ACT_SEND = 5;
    private static final int ACT_SET_VALUE = 6;

    /**
     * Action codes from here on call an Entity method on the rule's entity.
     */
    private static final int ACT_TARGET_ENTITY = 7;
    private static final int ACT_COMBATANTS = 8;
    private static final int ACT_GUARD = 9;
    private static final int ACT_INIT_POSITION = 10;
    private static final int ACT_RESET_SPEED = 11;
    private static final int ACT_TARGET_ID = 12;
    private static final int ACT_ACTION_FLAGS = 13;
    private static final int ACT_CLEAR_ACTION_FLAGS = 14;
    private static final int ACT_UNLOCK_TECH = 15;
    private static final int ACT_APPLY_ORDER = 16;
    private static final int ACT_SET_ORDER = 17;
    private static final int ACT_RESET_COMMAND = 18;
    private static final int ACT_RELEASE = 19;

    private static int ruleCount;
    private static byte[] ruleKind;
    private static short[] ruleId;
    private static byte[] ruleAction;
    private static short[] ruleEntity;
    private static int[] ruleA;
    private static int[] ruleB;

    /**
     * Nesting depth of running rules; a chain of SEND actions deeper than 8 stops.
     */
    private static int ruleDepth;

    /**
     * The value tables (Integer id to Integer value): TABLE_TALK and TABLE_PICKUP.
     */
    private static final Hashtable[] valueTables = {new Hashtable(), new Hashtable()};

    /**
     * Per hint: the flag that must have fired before the hint is offered (-1: none).
     */
    private static byte[] hintFlags;

    /**
     * Per hint: the text id the hint shows.
     */
    private static short[] hintTexts;

    /**
     * Number of hints in the level's hint list.
     */
    static int hintCount;

    /**
     * The next hint to offer; queueBox with kind 1 moves it on.
     */
    static int nextHint;

    /**
     * Text id of each pickup kind's name (label and prompt of a type-19 entity).
     */
    static short[] pickupNames = new short[128];

    /**
     * Text id of tech i's name (tech i is unlocked by bit 1 << i).
     */
    static short[] techNames = new short[0];

    /**
     * Text id of tech i's description.
     */
    static short[] techDescriptions = new short[0];

    /**
     * Command bits the player starts with in params[10]; set by the level script.
     */
    static int startCommands;

    /**
     * Loads the level script, replacing the one before, and restarts the hint list. Layout, all
     * numbers little-endian, bytes signed unless said:
     * <pre>
     * short ruleCount, then per rule (14 bytes):
     *     byte kind (unsigned)   event kind: 0 value (sendValue, dispatch), 1 switch and 3 death
     *                            (notifyEvent), 2 flag fired (setFlag)
     *     short id               value, flag number or notifyEvent id the rule answers
     *     byte action (unsigned) 1 setFlag(a), 2 clearFlag(a), 3 showMessage(text a, title b; b -1:
     *                            none), 4 addCounter(a, b), 5 sendValue(a, b), 6 table a: value of
     *                            id "entity" becomes b (Integer.MIN_VALUE removes it);
     *                            on the entity: 7 setTargetEntity(a, b), 8 setCombatants(entity a,
     *                            entity b), 9 setGuardMode(a != 0), 10 initPosition(), 11
     *                            resetSpeed(), 12 setTargetId(a), 13 setActionFlags(a), 14
     *                            clearActionFlags(a), 15 unlockTech(a), 16 applyOrder(a), 17
     *                            state a by the type's own setter (update4), 18 resetCommand()
     *                            (type 51 only: the commander's second stage, in which it drives
     *                            its extra member and can be hit), 19 release: clears flag 16,
     *                            the halt a type 37 loads with
     *     short entity           for actions 7-19: entity id, -1 the player, 0 the event's subject
     *                            (sendValue's arg, notifyEvent's id, each of dispatch's args)
     *     int a, int b           arguments
     * 2 value tables (TABLE_TALK, TABLE_PICKUP), each: short count, per entry short id, int value
     * short hintCount, per hint: byte flag (-1: always offered), short textId
     * 3 text tables (pickupNames, techNames, techDescriptions), each: short count, count shorts
     * int startCommands
     * </pre>
     */
    static void loadScript(ResourceStream in) throws IOException
    {
        ruleCount = in.readShort();
        ruleKind = new byte[ruleCount];
        ruleId = new short[ruleCount];
        ruleAction = new byte[ruleCount];
        ruleEntity = new short[ruleCount];
        ruleA = new int[ruleCount];
        ruleB = new int[ruleCount];

        for (int i = 0; i < ruleCount; i++)
        {
            ruleKind[i] = (byte) in.read();
            ruleId[i] = in.readShort();
            ruleAction[i] = (byte) in.read();
            ruleEntity[i] = in.readShort();
            ruleA[i] = in.readInt();
            ruleB[i] = in.readInt();
        }

        for (int t = 0; t < valueTables.length; t++)
        {
            valueTables[t].clear();

            for (int i = in.readShort(); i > 0; i--)
            {
                valueTables[t].put(new Integer(in.readShort()), new Integer(in.readInt()));
            }
        }

        hintCount = in.readShort();
        nextHint = 0;
        hintFlags = new byte[hintCount];
        hintTexts = new short[hintCount];

        for (int i = 0; i < hintCount; i++)
        {
            hintFlags[i] = (byte) in.read();
            hintTexts[i] = in.readShort();
        }

        pickupNames = readShorts(in);
        techNames = readShorts(in);
        techDescriptions = readShorts(in);
        startCommands = in.readInt();
    }

    /**
     * Reads a short count, then that many shorts.
     */
    private static short[] readShorts(ResourceStream in) throws IOException
    {
        short[] values = new short[in.readShort()];

        for (int i = 0; i < values.length; i++)
        {
            values[i] = in.readShort();
        }

        return values;
    }

    /**
     * Runs the rules for script value `value`, with entity `arg` (0: none) as their subject.
     * Negative values send nothing.
     */
    static void sendValue(int value, int arg)
    {
        if (value >= 0)
        {
            runRules(KIND_VALUE, value, new int[]{arg}, 1);
        }
    }

    /**
     * Runs the rules for script value `eventId` once, with each of the first `count` ids in
     * args as subject (a trigger zone's enter or exit event).
     */
    static void dispatch(int eventId, int[] args, int count)
    {
        runRules(KIND_VALUE, eventId, args, count);
    }

    /**
     * Runs the rules for a game event: kind 3 with id = the entity that died and type its type;
     * kind 1 with id 1 (on) or 2 (off) for a switch. Rules match kind and id; the id is the subject.
     */
    static void notifyEvent(int kind, int id, int type)
    {
        runRules(kind, id, new int[]{id}, 1);
    }

    /**
     * Runs every rule of this kind and id: plain actions once each, entity actions on the rule's
     * entity, or on each subject when the rule's entity is 0.
     */
    private static void runRules(int kind, int id, int[] subjects, int count)
    {
        if (ruleDepth > 8)
        {
            return;
        }

        ruleDepth++;

        for (int r = 0; r < ruleCount; r++)
        {
            if ((ruleKind[r] & 0xFF) != kind || ruleId[r] != id)
            {
                continue;
            }

            int entity = ruleEntity[r];

            if ((ruleAction[r] & 0xFF) < ACT_TARGET_ENTITY || entity != 0)
            {
                runAction(r, entity < 0 ? player2 : findEntityById(entity));
            }
            else
            {
                for (int i = 0; i < count; i++)
                {
                    runAction(r, findEntityById(subjects[i]));
                }
            }
        }

        ruleDepth--;
    }

    /**
     * Carries out rule r's action; entity actions on a missing entity do nothing.
     */
    private static void runAction(int r, Entity e)
    {
        int a = ruleA[r];
        int b = ruleB[r];

        switch (ruleAction[r] & 0xFF)
        {
            case ACT_FLAG:
                setFlag(a);
                return;
            case ACT_CLEAR_FLAG:
                clearFlag(a);
                return;
            case ACT_MESSAGE:
                showMessage(a, b);
                return;
            case ACT_COUNTER:
                addCounter(a, b);
                return;
            case ACT_SEND:
                sendValue(a, b);
                return;
            case ACT_SET_VALUE:
                if (b == Integer.MIN_VALUE)
                {
                    valueTables[a].remove(new Integer(ruleEntity[r]));
                }
                else
                {
                    valueTables[a].put(new Integer(ruleEntity[r]), new Integer(b));
                }
                return;
            default:
                break;
        }

        if (e == null)
        {
            return;
        }

        switch (ruleAction[r] & 0xFF)
        {
            case ACT_TARGET_ENTITY:
                e.setTargetEntity(a, b);
                break;
            case ACT_COMBATANTS:
                Entity left = findEntityById(a);
                Entity right = findEntityById(b);

                if (left != null && right != null)
                {
                    e.setCombatants(left, right);
                }
                break;
            case ACT_GUARD:
                e.setGuardMode(a != 0);
                break;
            case ACT_INIT_POSITION:
                e.initPosition();
                break;
            case ACT_RESET_SPEED:
                e.resetSpeed();
                break;
            case ACT_TARGET_ID:
                e.setTargetId(a);
                break;
            case ACT_ACTION_FLAGS:
                e.setActionFlags(a);
                break;
            case ACT_CLEAR_ACTION_FLAGS:
                e.clearActionFlags(a);
                break;
            case ACT_UNLOCK_TECH:
                e.unlockTech(a);
                break;
            case ACT_APPLY_ORDER:
                e.applyOrder(a);
                break;
            case ACT_SET_ORDER:
                // update4 hands the state to the type's own setter (9 setOrder, 35 applyState ...).
                e.state = a;
                e.update4();
                break;
            case ACT_RESET_COMMAND:
                if (e.type == 51)
                {
                    e.resetCommand();
                }
                break;
            case ACT_RELEASE:
                e.flags &= ~0x10;
                break;
            default:
                break;
        }
    }

    /**
     * The value table `table` holds for id (TABLE_TALK: by entity id, TABLE_PICKUP: by pickup
     * kind), or Integer.MIN_VALUE when it holds none.
     */
    static int lookupValue(int table, int id)
    {
        if (table < 0 || table >= valueTables.length)
        {
            return Integer.MIN_VALUE;
        }

        Integer value = (Integer) valueTables[table].get(new Integer(id));
        return value == null ? Integer.MIN_VALUE : value.intValue();
    }

    /**
     * The pickup kind's value in TABLE_PICKUP, Integer.MIN_VALUE when none; a pickup with one is
     * drawn with a marker.
     */
    static int getMarkerIcon(int kind)
    {
        return lookupValue(TABLE_PICKUP, kind);
    }

    /**
     * Hint i's flag when hint i exists and may be offered (0 when it needs no flag),
     * Integer.MIN_VALUE otherwise.
     */
    static int getHintFlag(int i)
    {
        if (i < 0 || i >= hintCount)
        {
            return Integer.MIN_VALUE;
        }

        int flag = hintFlags[i];

        if (flag < 0)
        {
            return 0;
        }

        return (firedFlags & (1 << flag)) != 0 ? flag : Integer.MIN_VALUE;
    }

    /**
     * Text id of hint i, Integer.MIN_VALUE when there is no hint i.
     */
    static int getHintText(int i)
    {
        return i >= 0 && i < hintCount ? hintTexts[i] : Integer.MIN_VALUE;
    }

    // ---- Flags -------------------------------------------------------------------------------

    /**
     * Bit n: flag n is up. Flag 0 is the charge flash (fireShot); the others are hint flags. Flag
     * calls take n mod 32 (Java's shift), so 32 is flag 0.
     */
    static int flagMask;

    /**
     * Bit n: flag n has fired, so setFlag(n) does nothing until clearFlag(n).
     */
    static int firedFlags;

    /**
     * Fires flag n once: raises it, records it in firedFlags and runs the KIND_FLAG rules for n.
     */
    static void setFlag(int n)
    {
        int bit = 1 << n;

        if ((firedFlags & bit) != 0)
        {
            return;
        }

        firedFlags |= bit;
        flagMask |= bit;
        runRules(KIND_FLAG, n, null, 0);
    }

    /**
     * True while flag n is up.
     */
    static boolean isFlagSet(int n)
    {
        return (flagMask & (1 << n)) != 0;
    }

    /**
     * Lowers flag n; it stays fired.
     */
    static void lowerFlag(int n)
    {
        flagMask &= ~(1 << n);
    }

    /**
     * Lowers flag n and forgets it fired, so setFlag(n) fires it again.
     */
    static void clearFlag(int n)
    {
        flagMask &= ~(1 << n);
        firedFlags &= ~(1 << n);
    }

    /**
     * Lowers every flag from `first` up (0: all); the fire key does this.
     */
    static void resetFlags(int first)
    {
        flagMask &= (1 << first) - 1;
    }

    /**
     * Lowers hint flag `flag` and queues text textId, untitled, as a box of this kind (queueBox).
     */
    static void triggerAction(int flag, int textId, int kind)
    {
        lowerFlag(flag);
        queueBox(textId, Graphics.HCENTER, -1, Graphics.HCENTER, kind);
    }

    /**
     * Techs unlocked so far: bit i is tech i (unlockTech ORs its bit in).
     */
    static int unlockedTechs;

    /**
     * Tech index of a single tech bit that has a name in techNames, else Integer.MIN_VALUE.
     */
    static int techIndex(int bit)
    {
        for (int i = 0; i < techNames.length; i++)
        {
            if (bit == 1 << i)
            {
                return i;
            }
        }

        return Integer.MIN_VALUE;
    }

    // ---- Counters and state values -----------------------------------------------------------

    /**
     * Counters by kind: pickup kinds (attrs[0]), 2 heal items, 4 switch charge, 5 recruit tokens,
     * 22 build kits, 40 blast bonus.
     */
    static final int[] counters = new int[64];

    /**
     * Adds amount to counter kind; kinds outside the table are ignored.
     */
    static void addCounter(int kind, int amount)
    {
        if (kind >= 0 && kind < counters.length)
        {
            counters[kind] += amount;
        }
    }

    /**
     * Ticks the player has spent on the current action; the game loop advances it.
     */
    static int timer;

    /**
     * Restarts timer: the player has started a pickup.
     */
    static void resetCounter()
    {
        timer = 0;
    }

    /**
     * Blast hits: hits on any entity but the player and companions by a projectile whose
     * params[1] is 16000.
     */
    static int blastHits;

    /**
     * Settings, 1 = off: [0] sound, [1] vibration, [2] hints.
     */
    static final int[] options = new int[3];

    /**
     * The player's move mode: 0 normal, 1 and 2 special modes, 3 and 4 modes a hit or an attack
     * ends.
     */
    static int gameState;

    /**
     * Sets the move mode (gameState).
     */
    static void setMoveMode(int mode)
    {
        gameState = mode;
    }

    /**
     * Bit n set while the effect of command n runs: 19 the cast (startCastEffect). Decoys read bit
     * 10 with subState 8; nothing sets those.
     */
    static int activeEffects;

    /**
     * Step of the running effect; decoy counters stop at 8 while bit 10 of activeEffects is set.
     */
    static int subState;

    /**
     * Text layer labels are drawn on.
     */
    static int activeLayer;

    /**
     * Pixels the boss is drawn lower while it rises (state 9).
     */
    static int riseOffset;

    /**
     * The order minions follow; at 3 they leave the player alone.
     */
    static int playerOrder;

    /**
     * True while a message box is up; companion health bars are hidden then.
     */
    static boolean busy;

    /**
     * Set by resetGame and never cleared: from then on an enemy brought back by readState takes
     * the stats[2] it loaded with.
     */
    static boolean scriptRestarted;

    // ---- Commands the player carries out -------------------------------------------------------

    /**
     * Command bits of the command the player has just started (setStartedCommand).
     */
    static int startedCommand;

    /**
     * The bit of command cmd (1 << cmd); commands 23 and up are handled apart and give 0.
     */
    static int commandBit(int cmd)
    {
        return cmd >= 0 && cmd < 23 ? 1 << cmd : 0;
    }

    /**
     * Records the command the player has started; the prompt shows it in yellow.
     */
    static void setStartedCommand(int bits)
    {
        startedCommand = bits;
    }

    /**
     * Starts the charge beam (command 11): raises flag 0, the flash drawChargeFlash draws.
     */
    static void fireShot()
    {
        flagMask |= 1;
    }

    /**
     * Ends the charge beam's flash.
     */
    static void cancelChargeEffect()
    {
        flagMask &= ~1;
    }

    /**
     * Starts the cast effect (command 19).
     */
    static void resume()
    {
        activeEffects |= 1 << 19;
    }

    /**
     * Ends the cast effect.
     */
    static void cancelCastEffect()
    {
        activeEffects &= ~(1 << 19);
    }

    /**
     * Restarts the level's script state (command 18): flags down, effects, prompt and message
     * boxes gone, move mode 0, and scriptRestarted set for the reload.
     */
    static void resetGame()
    {
        flagMask = 0;
        activeEffects = 0;
        gameState = 0;
        queueCommand(-1, 0);
        boxes.removeAllElements();
        boxesWaiting[0] = boxesWaiting[1] = boxesWaiting[2] = 0;
        busy = false;
        scriptRestarted = true;
    }

    // ---- Sound -------------------------------------------------------------------------------

    /**
     * Sample the player's hurt sound plays.
     */
    static final int SAMPLE_HURT = 3;

    /**
     * Plays sample id unless sound is off.
     */
    static void playSample(int id)
    {
        if (options[0] != 1)
        {
            SoundManager.getInstance().play(id);
        }
    }

    /**
     * The player is hurt: plays SAMPLE_HURT and vibrates for `millis` ms unless vibration is off.
     */
    static void playerHurt(int millis)
    {
        playSample(SAMPLE_HURT);

        if (options[1] != 1 && GameUtil.midlet != null)
        {
            Display.getDisplay(GameUtil.midlet).vibrate(millis);
        }
    }

    // ---- Context prompt ----------------------------------------------------------------------

    /**
     * Text of the context prompt, null when it has none.
     */
    static PackedString promptText;

    /**
     * Commands the prompt offers: bit n = command n; 0 when there is no prompt.
     */
    static int promptMask;

    /**
     * Sets the context prompt to text textId offering the commands in mask; (-1, 0) clears it.
     */
    static void queueCommand(int textId, int mask)
    {
        showLabel(textId < 0 ? null : GameUtil.findString(textId, null), mask);
    }

    /**
     * Sets the context prompt to label (null: no text) offering the commands in mask.
     */
    static void showLabel(PackedString label, int mask)
    {
        promptText = label;
        promptMask = mask;
        startedCommand = 0;
    }

    /**
     * Draws the prompt's text on a shaded strip at the bottom of the screen, yellow once its
     * command has been started.
     */
    static void drawPrompt(Painter p)
    {
        if (promptText == null)
        {
            return;
        }

        GameUtil.prepare(p);
        int height = GameUtil.getLineHeight() + 4;
        int y = p.getHeight() - height;
        drawGradientStrip(p, 0xA0000000, 0, y, p.getWidth(), height);
        p.setColor((promptMask & startedCommand) != 0 ? 0xFFFF00 : 0xFFFFFF);
        GameUtil.drawText(promptText, p.getWidth() >> 1, y + 2, Graphics.HCENTER | Graphics.TOP);
    }

    // ---- Message boxes -----------------------------------------------------------------------

    /**
     * A message box: a title line over a wrapped text, each with its horizontal anchor.
     */
    static final class Box
    {
        PackedString text;
        PackedString title;
        int textAnchor;
        int titleAnchor;
        int kind;
    }

    /**
     * Message boxes waiting, the first one on screen.
     */
    private static final Vector boxes = new Vector();

    /**
     * Boxes waiting by kind: 0 messages, 1 hints, 2 alerts.
     */
    static final int[] boxesWaiting = new int[3];

    /**
     * Queues a message box: text textId under title titleId (-1: none), each with a Graphics
     * anchor (1 = centred). Kind 0 is a message, 1 a hint (nextHint moves to the next hint),
     * 2 an alert.
     */
    static void queueBox(int textId, int textAnchor, int titleId, int titleAnchor, int kind)
    {
        addBox(GameUtil.findString(textId, null), textAnchor, titleId, titleAnchor, kind);

        if (kind == 1)
        {
            nextHint++;
        }
    }

    /**
     * Queues text textId under title titleId (-1: none), both centred.
     */
    static void showMessage(int textId, int titleId)
    {
        queueBox(textId, Graphics.HCENTER, titleId, Graphics.HCENTER, 0);
    }

    /**
     * Queues text with anchor textAnchor under title titleId, centred.
     */
    static void showMessage(PackedString text, int textAnchor, int titleId)
    {
        addBox(text, textAnchor, titleId, Graphics.HCENTER, 0);
    }

    /**
     * Adds a box at the back of the queue.
     */
    private static void addBox(PackedString text, int textAnchor, int titleId, int titleAnchor, int kind)
    {
        Box box = new Box();
        box.text = text;
        box.textAnchor = textAnchor;
        box.title = titleId < 0 ? null : GameUtil.findString(titleId, null);
        box.titleAnchor = titleAnchor;
        box.kind = kind;

        boxes.addElement(box);
        boxesWaiting[kind]++;
        busy = true;
    }

    /**
     * Closes the box on screen (the key code calls this); false when none was up.
     */
    static boolean dismissMessage()
    {
        if (boxes.isEmpty())
        {
            return false;
        }

        int kind = ((Box) boxes.elementAt(0)).kind;
        boxesWaiting[kind]--;
        boxes.removeElementAt(0);
        busy = !boxes.isEmpty();

        if (kind == 2)
        {
            // The game-over box: closing it restarts the level through the scene.
            ((PlatformCanvas) Display.getDisplay(GameUtil.midlet).getCurrent()).scene.reset();
        }

        return true;
    }

    /**
     * Draws the box on screen, if any, centred on a shaded, framed panel.
     */
    static void drawMessage(Painter p)
    {
        if (boxes.isEmpty())
        {
            return;
        }

        Box box = (Box) boxes.elementAt(0);
        GameUtil.prepare(p);
        int lineHeight = GameUtil.getLineHeight();
        int width = p.getWidth() - 24;
        short[] lines = GameUtil.wrapLines(box.text, width - 12);
        int titleRows = box.title == null ? 0 : 1;
        int height = (lines[0] + titleRows) * lineHeight + 12;
        int y = (p.getHeight() - height) >> 1;
        drawGradientStrip(p, 0xE0000000, 12, y, width, height);
        p.setColor(0xFFFFFF);
        p.drawRect(12, y, width - 1, height - 1);

        if (box.title != null)
        {
            GameUtil.drawText(box.title, anchorX(box.titleAnchor, width), y + 6, horizontal(box.titleAnchor) | Graphics.TOP);
        }

        GameUtil.drawLines(box.text, lines, 1, lines[0], anchorX(box.textAnchor, width), y + 6 + titleRows * lineHeight, horizontal(box.textAnchor));
    }

    /**
     * The horizontal part of a Graphics anchor, LEFT when it has none.
     */
    private static int horizontal(int anchor)
    {
        int h = anchor & (Graphics.HCENTER | Graphics.RIGHT);
        return h == 0 ? Graphics.LEFT : h;
    }

    /**
     * The x a text with this anchor is drawn at inside a box 12 px from the left, width wide.
     */
    private static int anchorX(int anchor, int width)
    {
        switch (horizontal(anchor))
        {
            case Graphics.HCENTER:
                return 12 + (width >> 1);
            case Graphics.RIGHT:
                return 6 + width;
            default:
                return 18;
        }
    }

    // ---- HUD drawing -------------------------------------------------------------------------

    /**
     * A bracket marker around a world point; it pops in after refreshTargetMarker().
     */
    static final class HudMarker
    {
        /**
         * World pixel of the centre.
         */
        int posX;
        int posY;

        /**
         * 2: the entity under it has high priority, and the marker is red.
         */
        int priority;

        /**
         * Frames drawn since refreshTargetMarker().
         */
        private int age;

        /**
         * Moves the marker onto the target, if any, and restarts its pop-in.
         */
        void refreshTargetMarker()
        {
            age = 0;

            if (target != null)
            {
                posX = target.posX;
                posY = target.posY;
            }
        }

        /**
         * Draws four corner brackets around the centre, shrinking from 16 to 8 px after refreshTargetMarker().
         */
        void draw(Painter p)
        {
            int size = 8 + Math.max(0, 8 - age++);
            int x = posX - cameraX;
            int y = posY - cameraY;
            Graphics g = p.graphics;
            g.setColor(priority == 2 ? 0xFF4040 : 0xFFFF00);

            for (int sx = -1; sx <= 1; sx += 2)
            {
                for (int sy = -1; sy <= 1; sy += 2)
                {
                    g.drawLine(x + sx * size, y + sy * size, x + sx * (size - 4), y + sy * size);
                    g.drawLine(x + sx * size, y + sy * size, x + sx * size, y + sy * (size - 4));
                }
            }
        }
    }

    /**
     * The selection cursor: placed on the hovered object, drawn over a selected pickup.
     */
    static final HudMarker cursor = new HudMarker();

    /**
     * The target marker: refreshTargetMarker() when a target is chosen or the player is hit.
     */
    static final HudMarker hudMarker = new HudMarker();

    /**
     * True when the frame's flash is drawn: the charge beam then skips this frame.
     */
    static boolean flashPending;

    /**
     * Draws the charge flash (flag 0): the screen shaded white on two of every five frames.
     */
    static void drawChargeFlash(Painter p)
    {
        flashPending = true;

        if (tickCount % 5 < 2)
        {
            drawGradientStrip(p, 0x40FFFFFF, 0, 0, p.getWidth(), p.getHeight());
        }
    }

    /**
     * Draws a beam between two world points given in 64ths of a pixel: a core line in `core`
     * edged each side in `edge`, and effect frame `impactFrame` (sprites[0]) at x0, y0, the far end.
     */
    static void drawBeam(Painter p, int x0, int y0, int x1, int y1, int core, int edge, int impactFrame)
    {
        int ax = (x0 >> 6) - cameraX;
        int ay = (y0 >> 6) - cameraY;
        int bx = (x1 >> 6) - cameraX;
        int by = (y1 >> 6) - cameraY;
        // The edges sit one pixel to each side across the beam's long axis.
        int ox = Math.abs(bx - ax) < Math.abs(by - ay) ? 1 : 0;
        int oy = 1 - ox;
        Graphics g = p.graphics;
        g.setColor(edge);
        g.drawLine(ax - ox, ay - oy, bx - ox, by - oy);
        g.drawLine(ax + ox, ay + oy, bx + ox, by + oy);
        g.setColor(core);
        g.drawLine(ax, ay, bx, by);

        Sprite effects = sprites[0];

        if (effects != null && (effects.flags & 0x1000) != 0)
        {
            Sprite.setCanvas(p);
            effects.drawFrame(impactFrame, ax, ay, 0);
        }
    }

    /**
     * Shades a screen rectangle with argb, the top byte its opacity. The canvas cannot blend
     * (MicroEmulator's drawRGB writes the colour opaque), so the shade covers a share of rows
     * in step with the opacity: 0xA0 covers 5 rows of every 8, 0x18 one. The painter keeps its
     * colour for the text drawn over it.
     */
    static void drawGradientStrip(Painter p, int argb, int x, int y, int width, int height)
    {
        int alpha = argb >>> 24;
        int color = p.graphics.getColor();
        p.setColor(argb & 0xFFFFFF);

        for (int row = y; row < y + height; row++)
        {
            if (((row & 7) << 5) + 16 < alpha)
            {
                p.fillRect(x, row, width, 1);
            }
        }

        p.setColor(color);
    }

    /**
     * Left and right end of the triangle's span on the row being filled.
     */
    private static int spanLeft, spanRight;

    /**
     * Shades the screen triangle x1,y1 x2,y2 x3,y3 with argb as drawGradientStrip does.
     */
    static void drawTriangle(Painter p, int argb, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        int top = Math.max(0, Math.min(y1, Math.min(y2, y3)));
        int bottom = Math.min(p.getHeight() - 1, Math.max(y1, Math.max(y2, y3)));

        for (int y = top; y <= bottom; y++)
        {
            spanLeft = Integer.MAX_VALUE;
            spanRight = Integer.MIN_VALUE;
            widenSpan(x1, y1, x2, y2, y);
            widenSpan(x2, y2, x3, y3, y);
            widenSpan(x3, y3, x1, y1, y);

            if (spanLeft <= spanRight)
            {
                drawGradientStrip(p, argb, spanLeft, y, spanRight - spanLeft + 1, 1);
            }
        }
    }

    /**
     * Widens the span by where edge a-b crosses row y. A level edge is skipped: the two other
     * edges end at its ends.
     */
    private static void widenSpan(int ax, int ay, int bx, int by, int y)
    {
        if (ay == by || y < Math.min(ay, by) || y > Math.max(ay, by))
        {
            return;
        }

        int x = ax + (bx - ax) * (y - ay) / (by - ay);
        spanLeft = Math.min(spanLeft, x);
        spanRight = Math.max(spanRight, x);
    }

    /**
     * Draws a projectile's ground shadow, a dark ellipse 12x6, at a world point in 64ths of a pixel.
     */
    static void drawBlob(Painter p, int x, int y)
    {
        p.setColor(0x202020);
        p.graphics.fillArc((x >> 6) - cameraX - 6, (y >> 6) - cameraY - 3, 12, 6, 0, 360);
    }

    /**
     * Draws a bobbing yellow arrow pointing down at a world point.
     */
    static void drawMarker(Painter p, int x, int y)
    {
        int sx = x - cameraX;
        int sy = y - cameraY - ((tickCount >> 1) & 3);
        p.setColor(0xFFFF00);
        p.graphics.fillTriangle(sx - 4, sy - 6, sx + 4, sy - 6, sx, sy);
    }
}
