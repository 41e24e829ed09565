/*
 * Checks that pausing the MIDlet stops every sample still playing. Two plays of sample 5 create
 * two players, whose Java Sound clips are pulled out by reflection; both must stop on pauseGame.
 */
package unnamed;

import static org.junit.Assert.*;

import com.ea.sdk.SDKMIDlet;
import java.lang.reflect.Field;
import javax.microedition.media.Player;
import javax.sound.sampled.Clip;
import org.junit.Test;

public class SoundTest
{
    @Test
    public void everySamplePlayingIsStoppedByPausing() throws Exception
    {
        World.fresh();
        SDKMIDlet midlet = SDKMIDlet.instance;
        // World.fresh leaves the MIDlet paused, so it is resumed before the samples start.
        midlet.resumeGame();

        GameRenderer.playSample(5);
        GameRenderer.playSample(5);
        assertEquals(2, SoundManager.getInstance().players.size());

        // MicroEmulator's player plays through a Java Sound clip, on the silent test device.
        Clip[] clips = new Clip[2];
        int n = 0;
        for (java.util.Enumeration e = SoundManager.getInstance().players.elements(); e.hasMoreElements(); )
        {
            Player player = (Player) e.nextElement();
            Field field = player.getClass().getDeclaredField("clip");
            field.setAccessible(true);
            clips[n++] = (Clip) field.get(player);
        }
        // Polls every 10 ms, for up to about one second, until the second clip runs.
        for (int i = 0; i < 100 && !clips[1].isRunning(); i++)
        {
            Thread.sleep(10);
        }
        assertTrue(clips[1].isRunning());

        midlet.pauseGame();
        assertFalse(clips[0].isRunning());
        assertFalse(clips[1].isRunning());
    }
}
