package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas: it owns the scene and paints it through a Painter.
 */
public final class PlatformCanvas extends Canvas
{
    public Scene scene;
    public boolean processing;

    public final void start()
    {
        scene = new GameScene();
        scene.init();
        scene.setSize(getWidth(), getHeight());
    }

    /**
     * Input for the frame; keys reach the game as they are pressed and released.
     */
    public final void processFrame()
    {
    }

    /**
     * Called on resume: keys held when the game was paused no longer count.
     */
    public static void restoreState()
    {
    }

    protected final void sizeChanged(int width, int height)
    {
        if (scene != null)
        {
            scene.setSize(width, height);
        }
    }

    protected final void paint(Graphics g)
    {
        if (scene != null)
        {
            scene.paint(new Painter(g, getWidth(), getHeight()));
        }
    }
}
