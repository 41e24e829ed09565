package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The level script (tools/level.txt) answering the events entities send, and the text the
 * message boxes wrap.
 */
public class ScriptTest
{
    @Before
    public void setUp() throws Exception
    {
        World.fresh();

        while (GameRenderer.dismissMessage())
        {
            // Boxes left by an earlier test.
        }
    }

    @Test
    public void triggerZoneShowsItsMessageUntilAKeyIsPressed()
    {
        // Inside trigger zone 7 (144..175, 200..238): value 10, message 800, once.
        GameRenderer.player2.posX = 160;
        GameRenderer.player2.posY = 220;
        World.ticks(3);
        assertEquals(1, GameRenderer.boxesWaiting[0]);

        GameRenderer.newKeys = GameRenderer.KEY_FIRE;
        GameRenderer.tick();
        assertEquals(0, GameRenderer.boxesWaiting[0]);
    }

    @Test
    public void spawnerDownWakesTheCommanderWhoseDeathSendsItsValue()
    {
        Entity p = GameRenderer.player2;
        Entity spawner = GameRenderer.findEntityById(60);
        Entity commander = GameRenderer.findEntityById(59);
        p.posX = 470;
        p.posY = 360;

        for (int i = 0; i < 12 && spawner.state != 5; i++)
        {
            shoot(p, spawner);
        }
        // Rule "death of 60: resetCommand on 59"; value 17 queued message 807.
        assertEquals(2, commander.stats[4]);
        assertEquals(1, GameRenderer.boxesWaiting[0]);

        for (int i = 0; i < 12 && GameRenderer.findEntityById(59) != null; i++)
        {
            shoot(p, commander);
        }
        // Value 13: message 803.
        assertNull(GameRenderer.findEntityById(59));
        assertEquals(2, GameRenderer.boxesWaiting[0]);
    }

    @Test
    public void bossFightGoesFromTheWakeToPhaseTwo()
    {
        // Zone 27 (value 14) wakes boss 28; its first wave comes in on the arena's floor.
        Entity p = GameRenderer.player2;
        Entity boss = GameRenderer.findEntityById(28);
        p.posX = 830;
        p.posY = 232;
        World.ticks(3);
        assertEquals(4, Entity.selectedIndex);

        // Shoot the wave, then the boss, until phase 1 ends (value 15: message 805, state 2).
        for (int i = 0; i < 80 && boss.attrs[2] != 2; i++)
        {
            Entity at = boss;

            for (int k = 0; k < GameRenderer.spriteCount; k++)
            {
                Entity e = GameRenderer.entities[k];
                at = e.type == 31 && e.isOnScreen() ? e : at;
                assertFalse(e.type == 31 && GameRenderer.traceTileLine(e.posX, e.posY, e.posX, e.posY, 2));
            }
            shoot(p, at);
        }
        // Phase 2 is set up: its second bar is full; messages 804 and 805 are queued.
        assertEquals(600, boss.stats[20]);
        assertEquals(2, GameRenderer.boxesWaiting[0]);
    }

    @Test
    public void litSpotStartsTheCommanderAndReleasesThePest()
    {
        // Stepping into lit spot 64 sends its switch event: commander 59 starts its first stage
        // and pest 29, halted since load, goes for the player.
        Entity pest = GameRenderer.findEntityById(29);
        GameRenderer.player2.posX = 360;
        GameRenderer.player2.posY = 352;
        World.ticks(12);
        assertEquals(2, GameRenderer.findEntityById(64).state);
        assertEquals(1, GameRenderer.findEntityById(59).state);
        assertEquals(1, pest.state);
        assertNotEquals(560, pest.posX);
    }

    static void shoot(Entity from, Entity at)
    {
        Entity shot = GameRenderer.createEntity(11);
        shot.setTrajectory(14, from.posX, from.posY, 0, at.posX, at.posY, 0, from.owner);
        GameRenderer.addEntity(shot);
        World.ticks(12);
    }

    @Test
    public void flagFiresItsRuleOnlyOnce()
    {
        GameRenderer.clearFlag(8);
        // The first lever pulled fires flag 8; its rule queues message 812.
        GameRenderer.target = GameRenderer.findEntityById(20);
        GameRenderer.player2.handleCommand(25);
        assertTrue(GameRenderer.isFlagSet(8));
        assertEquals(1, GameRenderer.boxesWaiting[0]);

        GameRenderer.lowerFlag(8);
        assertFalse(GameRenderer.isFlagSet(8));
        GameRenderer.setFlag(8);
        assertEquals(1, GameRenderer.boxesWaiting[0]);
    }

    @Test
    public void longTextWrapsWithinTheWidthAndEmptyTextIsOneLine()
    {
        String s = "A long message wraps at the spaces into several lines, and not one of them is wider than the box.";
        short[] lines = GameUtil.wrapLines(new PackedString(s), 100);
        assertTrue(lines[0] >= 3);

        int start = 0;

        for (int i = 1; i <= lines[0]; i++)
        {
            assertTrue(lines[i] > start);
            assertTrue(GameUtil.textWidth(new PackedString(s.substring(start, lines[i]))) <= 100);
            start = lines[i] + 1;
        }
        assertEquals(s.length(), lines[lines[0]]);

        assertEquals(1, GameUtil.wrapLines(new PackedString(""), 100)[0]);
    }

    @Test
    public void talkUnlocksTheTechOfWeaponSlot0()
    {
        // Value 11 (talk to companion 2): message 801, and unlockTech(1 << 8) queues tech 8's.
        GameRenderer.target = GameRenderer.findEntityById(2);
        GameRenderer.player2.handleCommand(25);
        assertEquals(8, GameRenderer.slotCommands[0]);
        assertEquals(2, GameRenderer.boxesWaiting[0]);
        // The slots outlive a level load; later tests start from slot 0's command 3.
        GameRenderer.slotCommands[0] = 3;
    }

    @Test
    public void pickupMessageShowsOnce()
    {
        // Pickup 9 sends value 18 when picked up and again when collected; flag 12 fires once.
        GameRenderer.removeEntity(GameRenderer.findEntityById(3));
        GameRenderer.player2.target = GameRenderer.target = GameRenderer.findEntityById(9);
        GameRenderer.player2.handleCommand(16);
        World.ticks(60);
        assertNull(GameRenderer.findEntityById(9));
        assertEquals(1, GameRenderer.boxesWaiting[0]);
    }
}
