package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing surface over a MIDP Graphics; it knows the size of the canvas it draws on.
 */
public final class Painter
{
    final Graphics graphics;
    private final int width;
    private final int height;

    public Painter(Graphics graphics, int width, int height)
    {
        this.graphics = graphics;
        this.width = width;
        this.height = height;
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }

    public final void setClip(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    public final void setColor(int rgb)
    {
        graphics.setColor(rgb);
    }

    public final void fillRect(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }
}
