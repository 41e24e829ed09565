package unnamed;

import static org.junit.Assert.*;

import com.ea.sdk.SDKMIDlet;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import org.junit.Test;

public class SoundTest
{
    @Test
    public void sampleGetsAPlayerThatPausingStops() throws Exception
    {
        World.fresh();
        SDKMIDlet midlet = SDKMIDlet.instance;
        midlet.resumeGame();

        GameRenderer.playSample(5);
        Player player = (Player) SoundManager.getInstance().players.get(new Integer(5));
        assertNotNull(player);
        final String[] event = new String[1];
        player.addPlayerListener(new PlayerListener()
        {
            public void playerUpdate(Player p, String name, Object data)
            {
                event[0] = name;
            }
        });

        // The sample lasts a second; pausing ends it at once.
        Thread.sleep(200);
        assertNull(event[0]);
        midlet.pauseGame();
        Thread.sleep(300);
        assertEquals(PlayerListener.END_OF_MEDIA, event[0]);
    }
}
