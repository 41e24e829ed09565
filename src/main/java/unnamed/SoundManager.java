package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Enumeration;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's samples through javax.microedition.media; one Player per sample id is kept
 * for reuse.
 */
public final class SoundManager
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
     * Starts sample id from its resource; a sample that cannot be loaded or played is skipped.
     */
    public final void play(int id)
    {
        try
        {
            Integer key = new Integer(id);
            Player player = (Player) players.get(key);

            if (player == null)
            {
                InputStream in = getClass().getResourceAsStream("/" + GameUtil.resourcePrefix + "s" + id + ".wav");

                player = Manager.createPlayer(in, "audio/x-wav");
                player.realize();
                players.put(key, player);
            }

            player.stop();
            player.setMediaTime(0);
            player.start();
        }
        catch (Exception ex)
        {
            GameUtil.log("sample " + id + ": " + ex);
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
