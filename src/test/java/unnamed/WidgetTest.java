/*
 * Shows text in a 120 by 60 Widget. It must be ready once text is set and finished on the 11th
 * tick, not before. It is then drawn into an image, which must hold more than 20 inked pixels.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class WidgetTest
{
    @Test
    public void textIsShownTickedToTheEndAndDrawn() throws Exception
    {
        // Paused, so the game's own paint does not share the text painter meanwhile.
        Emulator.start().pauseGame();
        Thread.sleep(300);
        Widget widget = new Widget(120, 60);
        assertFalse(widget.isReady());
        assertFalse(widget.isFinished());

        widget.showText("Hello there");
        assertTrue(widget.isReady());
        for (int i = 0; i < 10; i++)
        {
            widget.tick();
            assertFalse(widget.isFinished());
        }
        widget.tick();
        assertTrue(widget.isFinished());

        // A new mutable image starts all white, so any non-white pixel counted below was drawn by
        // the widget.
        Image image = Image.createImage(120, 60);
        Graphics g = image.getGraphics();
        g.setColor(0);
        widget.draw(new Painter(g, 120, 60));
        int[] pixels = new int[120 * 60];
        image.getRGB(pixels, 0, 120, 0, 0, 120, 60);
        int inked = 0;
        for (int i = 0; i < pixels.length; i++)
        {
            inked += (pixels[i] & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
        }
        assertTrue(inked > 20);
    }
}
