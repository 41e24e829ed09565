package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Enumeration;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the game's samples through javax.microedition.media, keeping every Player until its
 * sample ends so that pauseAll can stop them.
 */
public final class SoundManager implements PlayerListener
{
    private static SoundManager instance;
    final Hashtable players = new Hashtable();

    public static SoundManager getInstance()
    {
        if (instance == null)
        {
            instance = new SoundManager();
        }

        return instance;
    }

    /**
     * Starts sample id from its resource in a new Player, kept until it ends; a sample that cannot
     * be loaded or played is skipped.
     */
    public final void play(int id)
    {
        try
        {
            InputStream in = getClass().getResourceAsStream("/" + GameUtil.resourcePrefix + "s" + id + ".wav");
            Player player = Manager.createPlayer(in, "audio/x-wav");
            players.put(player, player);
            player.addPlayerListener(this);
            player.start();
        }
        catch (Exception ex)
        {
            GameUtil.log("sample " + id + ": " + ex);
        }
    }

    /**
     * A sample that has played to its end is closed and let go.
     */
    public final void playerUpdate(Player player, String event, Object data)
    {
        if (event == PlayerListener.END_OF_MEDIA)
        {
            players.remove(player);
            player.close();
        }
    }

    public final void pauseAll()
    {
        for (Enumeration e = players.elements(); e.hasMoreElements(); )
        {
            try
            {
                ((Player) e.nextElement()).stop();
            }
            catch (Exception ex)
            {
            }
        }
    }
}
