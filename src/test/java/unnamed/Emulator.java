/*
 * Boots the emulator on a background thread at most once, then polls every 20 ms until the MIDlet
 * instance, GameScene.renderer and a current displayable all exist, so callers get a started game.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;
import javax.microedition.lcdui.Display;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless mode, as the README does.
 */
final class Emulator
{
    static synchronized SDKMIDlet start() throws InterruptedException
    {
        if (SDKMIDlet.instance == null)
        {
            Thread t = new Thread(new Runnable()
            {
                public void run()
                {
                    org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                            "--resizableDevice", "240", "320", "--propertiesjad", "SDKMIDlet.jad", "com.ea.sdk.SDKMIDlet"});
                }
            });
            // Daemon, so the emulator thread does not keep the test JVM alive once the tests end.
            t.setDaemon(true);
            t.start();

            while (GameScene.renderer == null || Display.getDisplay(SDKMIDlet.instance).getCurrent() == null)
            {
                Thread.sleep(20);
            }
        }

        return SDKMIDlet.instance;
    }
}
