/*
 * Wraps a MIDP Graphics with the canvas size fixed at construction, forwarding each drawing,
 * colour and clip call straight to that Graphics. No drawing state is kept here, so colour, clip
 * and translation set through one Painter stay on the Graphics for any other code drawing through
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing surface over a MIDP Graphics; it knows the size of the canvas it draws on.
 */
public final class Painter
{
    /**
     * Package-private so GameUtil can set fonts and draw strings on the same Graphics.
     */
    final Graphics graphics;
    private final int width;
    private final int height;

    public Painter(Graphics graphics, int width, int height)
    {
        this.graphics = graphics;
        // The stored size is the canvas size passed in; later clips or origin moves do not change
        // it.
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

    public final void drawRect(int x, int y, int w, int h)
    {
        graphics.drawRect(x, y, w, h);
    }

    /**
     * A horizontal line thickness pixels high.
     */
    public final void drawHLine(int x, int y, int w, int thickness)
    {
        graphics.fillRect(x, y, w, thickness);
    }

    public final void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle)
    {
        graphics.drawArc(x, y, w, h, startAngle, arcAngle);
    }

    public final int getClipX()
    {
        return graphics.getClipX();
    }

    public final int getClipY()
    {
        return graphics.getClipY();
    }

    public final int getClipWidth()
    {
        return graphics.getClipWidth();
    }

    public final int getClipHeight()
    {
        return graphics.getClipHeight();
    }

    /**
     * Moves the origin of later drawing to x, y of the screen.
     */
    public final void setOrigin(int x, int y)
    {
        // translate is relative, so the current translation is subtracted first: with the origin
        // at (10, 5), setOrigin(30, 20) translates by (20, 15).
        graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
    }
}
