/*
 * Checks entity behaviour in a fresh level, rebuilt before each test. Enemy 3 targets, approaches
 * and hurts the player, and a removed shot is neither ticked nor listed. Lever 62 brings its swarm
 * already following it, and companion 2 strikes enemy 3 once, then returns to following.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class WorldTest
{
    @Before
    public void setUp() throws Exception
    {
        World.fresh();
    }

    @Test
    public void enemyGoesForThePlayerAndHurtsIt()
    {
        Entity player = GameRenderer.player2;
        Entity enemy = GameRenderer.findEntityById(3);
        // Clears action flags 4 on companion 2, which otherwise strikes enemy 3 within a few
        // ticks, as the last test shows.
        GameRenderer.findEntityById(2).clearActionFlags(4);
        int health = player.attrs[2];
        int start = Math.abs(enemy.posX - player.posX) + Math.abs(enemy.posY - player.posY);
        int closest = start;

        for (int i = 0; i < 400; i++)
        {
            GameRenderer.tick();
            // The least Manhattan distance over the run is kept, so the check holds wherever the
            // enemy ends up.
            closest = Math.min(closest, Math.abs(enemy.posX - player.posX) + Math.abs(enemy.posY - player.posY));
        }

        assertSame(player, enemy.target);
        assertTrue(closest < start);
        assertTrue(player.attrs[2] < health);
    }

    @Test
    public void removedEntityIsNeitherTickedNorDrawn()
    {
        Entity shot = GameRenderer.createEntity(11);
        shot.setTrajectory(14, 40, 100, 0, 200, 100, 0, GameRenderer.player2.owner);
        GameRenderer.addEntity(shot);
        GameRenderer.tick();
        int x = shot.posX;

        GameRenderer.removeEntity(shot);
        GameRenderer.tick();
        // An unchanged x after one more tick shows that the removed shot was not moved.
        assertEquals(x, shot.posX);

        // The shot must also be gone from the first spriteCount entities.
        for (int i = 0; i < GameRenderer.spriteCount; i++)
        {
            assertNotSame(shot, GameRenderer.entities[i]);
        }
        assertNull(GameRenderer.findEntityById(shot.owner));
    }

    @Test
    public void leverThatStartsOnBringsItsSwarmActivatedOnce()
    {
        // Lever 62 loads switched on; its activation brings 4 to 7 swarm units, each activated
        // there (state 1, following the lever) and not by the loop over the loaded entities.
        Entity lever = GameRenderer.findEntityById(62);
        int swarm = 0;

        for (int i = 0; i < GameRenderer.spriteCount; i++)
        {
            Entity e = GameRenderer.entities[i];

            if (e.type == 33)
            {
                assertSame(lever, e.target);
                assertEquals(1, e.state);
                swarm++;
            }
        }
        assertTrue(swarm >= 4 && swarm <= 7);
    }

    @Test
    public void companionAttacksTheEnemyThenFollowsAgain()
    {
        // Companion 2 (stats[5] bit 0x04) strikes enemy 3 on its own: state 6 lands, then order 1.
        Entity companion = GameRenderer.findEntityById(2);
        Entity enemy = GameRenderer.findEntityById(3);
        // Ticks until enemy 3's stats[2] leaves its loaded 60, for at most 20 ticks; the exact 50
        // then shows a single hit of 10.
        for (int i = 0; i < 20 && enemy.stats[2] == 60; i++)
        {
            GameRenderer.tick();
        }
        assertEquals(50, enemy.stats[2]);
        // After the attack it is back in order 1, following the player.
        assertEquals(1, companion.state);
    }
}
