/*
 * Checks that game state survives a new GameRenderer: the player position, a removed entity, a
 * counter, a stat and a talk value all come back. An empty, short or deleted save store makes the
 * level start fresh instead. World.fresh runs before each test.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

public class SaveTest
{
    @Before
    public void setUp() throws Exception
    {
        World.fresh();
    }

    @Test
    public void savedGameComesBackInAFreshWorld() throws Exception
    {
        Entity player = GameRenderer.player2;
        player.posX += 30;
        player.posY += 16;
        GameRenderer.removeEntity(GameRenderer.findEntityById(8));
        GameRenderer.addCounter(2, 3);
        GameRenderer.findEntityById(3).stats[2] = 17;
        // Talking to companion 2 (value 11) drops its talk value, so its next talk is the hint.
        GameRenderer.sendValue(11, 2);
        GameRenderer.tick();
        int x = player.posX;
        int y = player.posY;
        int count = GameRenderer.counters[2];

        GameRenderer.shutdown();
        // Loading the level alone brings entity 8 back, so its absence after new GameRenderer()
        // shows that the saved state was restored.
        GameRenderer.loadLevel(1);
        assertNotNull(GameRenderer.findEntityById(8));
        new GameRenderer();

        assertEquals(x, GameRenderer.player2.posX);
        assertEquals(y, GameRenderer.player2.posY);
        assertNull(GameRenderer.findEntityById(8));
        assertEquals(count, GameRenderer.counters[2]);
        assertEquals(17, GameRenderer.findEntityById(3).stats[2]);
        assertEquals(Integer.MIN_VALUE, GameRenderer.lookupValue(GameRenderer.TABLE_TALK, 2));

        // The player walks on from the saved place.
        GameRenderer.heldKeys = 8200;
        GameRenderer.tick();
        // With heldKeys 8200, one tick moves the player 6 in x from the restored spot and leaves y
        // unchanged.
        assertEquals(x + 6, GameRenderer.player2.posX);
        assertEquals(y, GameRenderer.player2.posY);
    }

    @Test
    public void emptyOrShortStoreStartsTheLevelFresh() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(GameRenderer.SAVE_STORE, true);
        // A 3-byte record makes a short store; the level then keeps its loaded values, 96 and 60.
        store.addRecord(new byte[]{0, 0, 1}, 0, 3);
        store.closeRecordStore();
        new GameRenderer();
        assertEquals(96, GameRenderer.player2.posX);
        assertEquals(60, GameRenderer.findEntityById(3).stats[2]);

        RecordStore.deleteRecordStore(GameRenderer.SAVE_STORE);
        new GameRenderer();
        assertEquals(96, GameRenderer.player2.posX);
        assertNotNull(GameRenderer.findEntityById(8));
    }
}
