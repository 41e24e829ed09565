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
    public void sampleGetsAPlayerThatPausingStopsAndTheNextPlayCloses() throws Exception
    {
        World.fresh();
        SDKMIDlet midlet = SDKMIDlet.instance;
        midlet.resumeGame();

        GameRenderer.playSample(5);
        Player first = (Player) SoundManager.getInstance().players.get(new Integer(5));
        GameRenderer.playSample(5);
        assertEquals(Player.CLOSED, first.getState());
        Player player = (Player) SoundManager.getInstance().players.get(new Integer(5));
        assertNotNull(player);

        // MicroEmulator's player plays through a Java Sound clip, on the silent test device.
        Field field = player.getClass().getDeclaredField("clip");
        field.setAccessible(true);
        Clip clip = (Clip) field.get(player);
        for (int i = 0; i < 100 && !clip.isRunning(); i++)
        {
            Thread.sleep(10);
        }
        assertTrue(clip.isRunning());

        midlet.pauseGame();
        assertFalse(clip.isRunning());
    }
}
