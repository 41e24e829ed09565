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
        GameRenderer.findEntityById(2).clearActionFlags(4);
        int health = player.attrs[2];
        int start = Math.abs(enemy.posX - player.posX) + Math.abs(enemy.posY - player.posY);
        int closest = start;

        for (int i = 0; i < 400; i++)
        {
            GameRenderer.tick();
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
        assertEquals(x, shot.posX);

        for (int i = 0; i < GameRenderer.spriteCount; i++)
        {
            assertNotSame(shot, GameRenderer.sprites2[i]);
        }
        assertNull(GameRenderer.findEntityById(shot.owner));
    }

    private static int countOfType(int type)
    {
        int n = 0;

        for (int i = 0; i < GameRenderer.spriteCount; i++)
        {
            n += GameRenderer.sprites2[i].type == type ? 1 : 0;
        }

        return n;
    }

    @Test
    public void newEntityIsActivatedOnce()
    {
        // A lever that starts switched on brings its swarm when it is activated.
        Entity lever = GameRenderer.findEntityById(20);
        lever.state = 6;
        int before = countOfType(33);
        lever.update4();
        int swarm = countOfType(33) - before;
        assertTrue(swarm >= 4);

        World.ticks(5);
        assertEquals(before + swarm, countOfType(33));
    }

    @Test
    public void companionAttacksTheEnemyThenFollowsAgain()
    {
        // Companion 2 (stats[5] bit 0x04) strikes enemy 3 on its own: state 6 lands, then order 1.
        Entity companion = GameRenderer.findEntityById(2);
        Entity enemy = GameRenderer.findEntityById(3);
        for (int i = 0; i < 20 && enemy.stats[2] == 60; i++)
        {
            GameRenderer.tick();
        }
        assertEquals(50, enemy.stats[2]);
        assertEquals(1, companion.state);

        // With the enemy beaten it goes back to following the player (attrs[0] 1).
        World.ticks(60);
        assertEquals(0, enemy.stats[2]);
        assertEquals(1, companion.attrs[0]);
    }
}
