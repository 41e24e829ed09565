/*
 * Adapts the Scene lifecycle to GameRenderer: init creates the shared renderer, and pause, resume,
 * release and update call its static methods. paint switches on orientation. In landscape it draws
 * a fixed message screen, starts the renderer and blocks update. On returning to portrait it stops
 * the renderer and resumes normal drawing.
 */
package unnamed;

public final class GameScene implements Scene
{
    public static GameRenderer renderer;
    private boolean menuShown = false;
    private boolean active = false;
    /**
     * Static cache, loaded on the first landscape paint and shared by all instances.
     */
    private static PackedString logo = null;

    public final void init()
    {
        renderer = new GameRenderer();
    }

    public final void resume()
    {
        GameRenderer.start();
    }

    public final void pause()
    {
        GameRenderer.stop();
    }

    public final void release()
    {
        GameRenderer.shutdown();
    }

    public final void setSize(int width, int height)
    {
        renderer.setSize(width, height);
    }

    public final void reset()
    {
        renderer.reset();
    }

    public final void setPosition(int x, int y)
    {
        renderer.setPosition(x, y);
    }

    public final void update()
    {
        if (menuShown)
        {
            return;
        }

        GameRenderer.tick();
    }

    public final void paint(Painter painter)
    {
        try
        {
            // The landscape path returns before renderer.paint, so only the message is drawn.
            if (painter.getWidth() > painter.getHeight())
            {
                System.out.println("inside");

                painter.setClip(0, 0, 320, 180);
                painter.setColor(0);
                painter.fillRect(0, 0, 320, 180);
                painter.setColor(255);

                GameUtil.prepare(painter);
                if (logo == null)
                {
                    logo = GameUtil.loadPackedString(GameUtil.getStrings(), 4, null);
                }

                short[] lines = GameUtil.wrapLines(logo, 310);
                // 160, 90 is the center of the cleared 320 by 180 area.
                GameUtil.drawLines(logo, lines, 1, lines[0], 160, 90, 3);

                GameRenderer.start();

                menuShown = true;
                active = true;

                return;
            }

            // active makes the stop run once per landscape episode rather than on every portrait
            // paint.
            if ((painter.getHeight() > painter.getWidth()) && active)
            {
                menuShown = false;
                active = false;

                GameRenderer.stop();
            }
        } catch (Exception localException) {
        }
        renderer.paint(painter);
    }
}
