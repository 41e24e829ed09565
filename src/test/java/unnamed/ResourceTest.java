/*
 * Checks level 1's loaded entities, and that ResourceStream blocks equal the raw bytes of the
 * df0_0 and df1_0 resources, including a block that ends a file. Also checks that reusing a
 * PackedString leaves the string table intact. World.fresh runs once for the class, so all three
 * tests share one level, which they only read.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        World.fresh();
    }

    @Test
    public void levelLoadsItsEntitiesWithTheirData()
    {
        Entity player = GameRenderer.player2;
        assertEquals(1, player.owner);
        assertEquals(96, player.posX);
        assertEquals(176, player.posY);

        Entity enemy = GameRenderer.findEntityById(3);
        assertEquals(12, enemy.type);
        assertEquals(208, enemy.posX);
        assertEquals(60, enemy.stats[2]);

        Entity kit = GameRenderer.findEntityById(11);
        assertEquals(19, kit.type);
        assertEquals(22, kit.attrs[0]);

        Entity puzzle = GameRenderer.findEntityById(23);
        assertEquals(3, puzzle.params.length);
        assertEquals(21, puzzle.params[1]);
        assertTrue((GameRenderer.sprites[player.typeIndex].flags & 0x1000) != 0);
    }

    /**
     * Reads length bytes of a classpath resource from offset from, for comparison with a decoded
     * block.
     */
    private static byte[] file(String name, int from, int length) throws Exception
    {
        InputStream in = ResourceTest.class.getResourceAsStream(name);
        byte[] bytes = new byte[length];
        in.skip(from);
        GameUtil.readBytes(in, bytes, 0, length);
        return bytes;
    }

    @Test
    public void blocksAcrossFilesAndAtTheEndOfAFile() throws Exception
    {
        // Block 1, the level, ends df0_0; block 2 opens df1_0 and block 72 ends it.
        byte[] strings = ResourceStream.readBlock(0);
        byte[] level = ResourceStream.readBlock(1);
        byte[] first = ResourceStream.readBlock(2);
        byte[] second = ResourceStream.readBlock(3);
        byte[] last = ResourceStream.readBlock(72);

        // Block 1 starts right after block 0 in df0_0, so its file offset is the length of the
        // strings block.
        assertArrayEquals(file("/df0_0", strings.length, level.length), level);
        // The file's size equals the two blocks together, so block 1 runs to the very end of
        // df0_0.
        assertEquals(ResourceTest.class.getResourceAsStream("/df0_0").available(), strings.length + level.length);
        assertArrayEquals(file("/df1_0", first.length, second.length), second);
        assertArrayEquals(first, last);
        assertEquals(255, first[0] & 0xFF);

        // Reset must return to the block's start: the same first 10 bytes are read twice.
        ResourceStream stream = new ResourceStream(3);
        byte[] again = new byte[10];
        stream.read(again);
        stream.reset();
        byte[] head = new byte[10];
        stream.read(head);
        assertArrayEquals(again, head);
        stream.close();
    }

    @Test
    public void aTextLoadedIntoAStringLeavesTheTableIntact()
    {
        PackedString reuse = GameUtil.findString(905, null);
        // Text 902 is loaded into the object returned for 905; a new lookup of 905 must still give
        // its own text, so the reuse writes only into that object.
        GameUtil.findString(902, reuse);
        assertEquals("Pickup kind 2 name (heal item)", reuse.toString());
        assertEquals("Pickup kind 5 name (recruit token)", GameUtil.findString(905, null).toString());
    }
}
