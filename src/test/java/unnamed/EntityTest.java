/*
 * Checks projectile damage and enemy death in a world reset before each test: shots are kind-11
 * entities aimed from the player at entity 3, and the enemy's stats[2] is read as health before
 * and after ticks.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class EntityTest
{
    private Entity player;
    private Entity enemy;

    @Before
    public void setUp() throws Exception
    {
        World.fresh();
        player = GameRenderer.player2;
        enemy = GameRenderer.findEntityById(3);
        // Only the shots here hurt the enemy, not the companion's own attacks.
        GameRenderer.findEntityById(2).clearActionFlags(4);
    }

    private Entity shoot(int kind)
    {
        Entity shot = GameRenderer.createEntity(11);
        shot.setTrajectory(kind, player.posX, player.posY, 0, enemy.posX, enemy.posY, 0, player.owner);
        GameRenderer.addEntity(shot);
        return shot;
    }

    @Test
    public void projectileMovesAndHitsTheEnemy()
    {
        Entity shot = shoot(14);
        int health = enemy.stats[2];
        int x = shot.posX;

        GameRenderer.tick();
        assertTrue(shot.posX > x);
        assertEquals(health, enemy.stats[2]);

        World.ticks(5);
        // Kind 14 deals 50; the shot is gone once it has hit.
        assertEquals(health - 50, enemy.stats[2]);
        assertNull(GameRenderer.findEntityById(shot.owner));
    }

    @Test
    public void hitsKillTheEnemyAtZeroAndItLeavesTheWorld()
    {
        shoot(14);
        World.ticks(10);
        assertTrue(enemy.stats[2] > 0);
        assertNotNull(GameRenderer.findEntityById(3));

        // The first hit leaves health above zero and the second brings it to exactly zero, so two
        // kind-14 hits kill this enemy.
        shoot(14);
        World.ticks(10);
        assertEquals(0, enemy.stats[2]);

        World.ticks(40);
        assertEquals(16, enemy.state);
        assertNull(GameRenderer.findEntityById(3));
        // Scans the first spriteCount slots of the entity array as well, so a removed enemy left
        // under another slot is still caught.
        for (int i = 0; i < GameRenderer.spriteCount; i++)
        {
            assertNotSame(enemy, GameRenderer.entities[i]);
        }
    }
}
