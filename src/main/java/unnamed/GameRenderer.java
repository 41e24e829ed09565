package unnamed;

/**
 * The game world: entities, map, camera and HUD, ticked and painted once a frame.
 */
public final class GameRenderer
{
    /**
     * True while the game is held: start() holds it (MIDlet paused, landscape logo shown) and
     * stop() lets it run again.
     */
    static boolean held;
    static int screenWidth = Constants.WIDTH;
    static int screenHeight = Constants.HEIGHT;
    static int cameraX, cameraY;
    static int frame;

    public GameRenderer()
    {
        held = false;
    }

    public static void start()
    {
        held = true;
    }

    public static void stop()
    {
        held = false;
    }

    public static void shutdown()
    {
        held = true;
    }

    public static void tick()
    {
        if (held)
        {
            return;
        }

        frame++;
    }

    public final void setSize(int width, int height)
    {
        screenWidth = width;
        screenHeight = height;
    }

    public final void reset()
    {
        frame = 0;
    }

    public final void setPosition(int x, int y)
    {
        cameraX = x;
        cameraY = y;
    }

    public final void paint(Painter painter)
    {
        painter.setClip(0, 0, screenWidth, screenHeight);
        painter.setColor(0);
        painter.fillRect(0, 0, screenWidth, screenHeight);
    }
}
