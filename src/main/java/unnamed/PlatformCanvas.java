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

    /**
     * Keys held now, and keys pressed since the last frame (a tap shorter than a frame counts).
     */
    private static int held;
    private static int tapped;

    /**
     * Builds the scene; it is painted only once it is ready.
     */
    public final void start()
    {
        Scene ready = new GameScene();
        ready.init();
        ready.setSize(getWidth(), getHeight());
        scene = ready;
    }

    /**
     * Hands the frame's keys to the game: GameRenderer.heldKeys holds every key down during
     * the frame, newKeys the ones pressed since the last frame.
     */
    public final void processFrame()
    {
        GameRenderer.heldKeys = held | tapped;
        GameRenderer.newKeys = tapped;
        tapped = 0;
    }

    /**
     * Called on resume: keys held when the game was paused no longer count.
     */
    public static void restoreState()
    {
        held = 0;
        tapped = 0;
    }

    /**
     * A key's bits: a game action sets bit 0 up, 1 down, 2 left, 3 right, 4 fire; a number key n
     * sets bit 7 + n, '*' bit 17, '#' bit 18 and the soft keys bits 19 and 20.
     */
    private int keyBits(int keyCode)
    {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            return 1 << (7 + keyCode - KEY_NUM0);
        }

        switch (keyCode)
        {
            case KEY_STAR:
                return 1 << 17;
            case KEY_POUND:
                return 1 << 18;
            case -6:
                return 1 << 19;
            case -7:
                return 1 << 20;
        }

        switch (getGameAction(keyCode))
        {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
        }

        return 0;
    }

    protected final void keyPressed(int keyCode)
    {
        held |= keyBits(keyCode);
        tapped |= keyBits(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        held &= ~keyBits(keyCode);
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
