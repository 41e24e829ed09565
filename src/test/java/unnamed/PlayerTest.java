package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.Before;
import org.junit.Test;

/**
 * The player driven through the canvas's keys: each frame hands the keys over, then ticks the
 * world, as the MIDlet's loop does.
 */
public class PlayerTest
{
    private PlatformCanvas canvas;
    private Entity player;

    @Before
    public void setUp() throws Exception
    {
        World.fresh();
        PlatformCanvas.restoreState();
        canvas = (PlatformCanvas) Display.getDisplay(Emulator.start()).getCurrent();
        player = GameRenderer.player2;
    }

    private void press(int keyCode, int frames)
    {
        canvas.keyPressed(keyCode);
        for (int i = 0; i < frames; i++)
        {
            canvas.processFrame();
            GameRenderer.tick();
        }
        canvas.keyReleased(keyCode);
        canvas.processFrame();
        GameRenderer.tick();
    }

    /**
     * Presses the target key until e is the target (at most 6 times).
     */
    private void aimAt(Entity e)
    {
        for (int i = 0; i < 6 && GameRenderer.target != e; i++)
        {
            press(Canvas.KEY_STAR, 1);
        }
        assertSame(e, GameRenderer.target);
    }

    @Test
    public void arrowsWalkAndTheCommandKeyPicksUpAPickup()
    {
        GameRenderer.removeEntity(GameRenderer.findEntityById(3));
        press(canvas.getKeyCode(Canvas.RIGHT), 10);
        assertEquals(96 + 60, player.posX);
        press(canvas.getKeyCode(Canvas.UP), 10);
        assertEquals(176 - 60, player.posY);

        // The recruit token (id 10, kind 5) is in reach; the command key walks the player to it.
        aimAt(GameRenderer.findEntityById(10));
        press(Canvas.KEY_NUM5, 1);
        for (int i = 0; i < 20 && GameRenderer.counters[5] == 0; i++)
        {
            GameRenderer.tick();
        }
        assertEquals(1, GameRenderer.counters[5]);

        // The west wall stops the walk.
        press(canvas.getKeyCode(Canvas.LEFT), 40);
        int x = player.posX;
        press(canvas.getKeyCode(Canvas.LEFT), 3);
        assertEquals(x, player.posX);
        assertTrue(x >= 16 && x < 32);
    }

    @Test
    public void commandNotUnlockedIsNotRun()
    {
        Entity enemy = GameRenderer.findEntityById(3);
        aimAt(enemy);
        // Weapon slot 0 gives command 3; without its bit the key does nothing.
        assertEquals(1 << 3, GameRenderer.promptMask);
        player.clearFlags(1 << 3);
        press(Canvas.KEY_NUM5, 1);
        assertEquals(0, player.state);

        player.setFlags(1 << 3);
        press(Canvas.KEY_NUM5, 1);
        assertEquals(3, player.state);
    }

    @Test
    public void itemCommandWithNoItemDoesNothing()
    {
        GameRenderer.removeEntity(GameRenderer.findEntityById(3));
        Entity companion = GameRenderer.findEntityById(2);
        // A hurt companion with nothing to say: the heal (command 26) is all it can offer.
        companion.stats[5] &= ~0x41;
        companion.stats[6] = 20;
        GameRenderer.counters[2] = 1;
        press(canvas.getKeyCode(Canvas.LEFT), 1);
        aimAt(companion);
        assertEquals(1 << 26, GameRenderer.promptMask);

        // The heal item is gone while the offer still shows: the key heals nothing (the fire may
        // go to the next target instead).
        GameRenderer.counters[2] = 0;
        press(Canvas.KEY_NUM5, 1);
        assertEquals(20, companion.stats[6]);
        assertEquals(0, GameRenderer.counters[2]);
        assertEquals(0, GameRenderer.promptMask & (1 << 26));

        GameRenderer.counters[2] = 1;
        press(canvas.getKeyCode(Canvas.LEFT), 1);
        aimAt(companion);
        press(Canvas.KEY_NUM5, 1);
        assertEquals(100, companion.stats[6]);
        assertEquals(0, GameRenderer.counters[2]);
    }

    @Test
    public void shutGateStopsThePlayerAfterASidewaysStep()
    {
        // Vault gate 24 (48..64, 368..384) is shut until the puzzle is solved.
        player.setPosition(56, 340, 2);
        press(canvas.getKeyCode(Canvas.DOWN), 10);
        press(canvas.getKeyCode(Canvas.RIGHT), 1);
        press(canvas.getKeyCode(Canvas.DOWN), 10);
        assertTrue(player.posY < 368);
    }

    @Test
    public void closingTheGameOverBoxRestartsTheLevel()
    {
        int health = player.attrs[2];
        GameRenderer.findEntityById(2).clearActionFlags(4);
        player.attrs[2] = 1;
        for (int i = 0; i < 400 && GameRenderer.boxesWaiting[2] == 0; i++)
        {
            GameRenderer.tick();
        }
        assertEquals(10, player.state);

        press(Canvas.KEY_NUM0, 1);
        Entity fresh = GameRenderer.player2;
        assertNotSame(player, fresh);
        assertEquals(health, fresh.attrs[2]);
        assertEquals(0, GameRenderer.boxesWaiting[2]);
        press(canvas.getKeyCode(Canvas.RIGHT), 5);
        assertEquals(96 + 30, fresh.posX);
    }

    @Test
    public void shieldStopsHitsOnlyWhileCharged()
    {
        // Key 3 raises the shield; a shot from the enemy costs nothing while it holds.
        Entity enemy = GameRenderer.findEntityById(3);
        int health = player.attrs[2];
        press(Canvas.KEY_NUM3, 1);
        ScriptTest.shoot(enemy, player);
        assertEquals(health, player.attrs[2]);

        // After 16 ticks the charge is spent and the next shot hurts.
        ScriptTest.shoot(enemy, player);
        assertTrue(player.attrs[2] < health);
    }

    @Test
    public void reviveNeedsARecruitToken()
    {
        GameRenderer.removeEntity(GameRenderer.findEntityById(3));
        GameRenderer.removeEntity(GameRenderer.findEntityById(4));
        Entity companion = GameRenderer.findEntityById(2);
        // Knocked out with nothing to say: down in state 5, it is a target only for command 27.
        companion.stats[5] &= ~0x41;
        companion.stats[6] = 0;
        companion.setOrder(4);
        GameRenderer.counters[5] = 0;
        World.ticks(6);
        press(canvas.getKeyCode(Canvas.LEFT), 1);
        assertEquals(5, companion.state);
        press(Canvas.KEY_STAR, 1);
        assertNull(GameRenderer.target);

        GameRenderer.counters[5] = 1;
        aimAt(companion);
        assertEquals(1 << 27, GameRenderer.promptMask);
        press(Canvas.KEY_NUM5, 1);
        assertEquals(0, GameRenderer.counters[5]);
        World.ticks(50);
        assertEquals(1, companion.state);
        assertEquals(100, companion.stats[6]);
    }
}
