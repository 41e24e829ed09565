package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Enumeration;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's samples through javax.microedition.media, keeping the last Player of each
 * sample id so that pauseAll can stop them; a new play of an id closes its last Player.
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
     * Starts sample id from its resource in a new Player, kept under the id until the next play
     * closes it; a sample that cannot be loaded or played is skipped.
     */
    public final void play(int id)
    {
        try
        {
            InputStream in = getClass().getResourceAsStream("/" + GameUtil.resourcePrefix + "s" + id + ".wav");
            Player player = Manager.createPlayer(in, "audio/x-wav");
            Player last = (Player) players.put(new Integer(id), player);

            if (last != null)
            {
                last.close();
            }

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
