package unnamed;

import java.io.IOException;

/**
 * A sprite sheet: frames (a box around the anchor and one attach point each) and animations
 * (frame and duration per step). Frames draw as plain boxes in the sheet's colour.
 */
public final class Sprite
{
    /**
     * 0x800: a level needs the sheet; 0x1000: its data is loaded.
     */
    int flags;
    int colorOverride = -1;
    byte[] frameData;
    int[] frameOffsets;
    private byte[] durations;
    private byte[] boxes;
    private int paletteIndex;
    private final int color;

    /**
     * The box setup last laid out: left, top, right, bottom.
     */
    static int[] frameBox = new int[4];
    private static Painter painter;

    Sprite(int color)
    {
        this.color = color;
    }

    /**
     * Layout: frame count, then per frame left, top, width, height and an attach point x, y;
     * animation count, then per animation its step count and per step a frame and a duration.
     */
    final void load(ResourceStream in) throws IOException
    {
        boxes = new byte[in.read() * 6];
        in.read(boxes);
        int animations = in.read();
        frameOffsets = new int[animations + 1];
        byte[] steps = new byte[in.getLength() * 2];
        int count = 0;

        for (int i = 0; i < animations; i++)
        {
            frameOffsets[i] = count >> 1;
            int n = in.read();
            in.read(steps, count, n * 2);
            count += n * 2;
        }

        frameOffsets[animations] = count >> 1;
        frameData = new byte[count >> 1];
        durations = new byte[count >> 1];

        for (int i = 0; i < count; i += 2)
        {
            frameData[i >> 1] = steps[i];
            durations[i >> 1] = steps[i + 1];
        }

        flags |= 0x1000;
    }

    static void setCanvas(Painter p)
    {
        painter = p;
    }

    final void setPaletteIndex(int index)
    {
        paletteIndex = index;
    }

    final int getFrameCount(int anim)
    {
        return frameOffsets[anim + 1] - frameOffsets[anim];
    }

    final int getFrameDuration(int anim, int step)
    {
        return durations[frameOffsets[anim] + step];
    }

    /**
     * The frame shown at step of animation anim.
     */
    final int frameAt(int anim, int step)
    {
        return frameData[frameOffsets[anim] + step] & 0xFF;
    }

    /**
     * The frame's attach point for an anchor at x, y.
     */
    final int[] getPos(int frame, int x, int y)
    {
        return new int[]{x + boxes[frame * 6 + 4], y + boxes[frame * 6 + 5]};
    }

    /**
     * Lays the frame's box out around x, y into frameBox; transform bit 2 swaps the axes, bit
     * 1 mirrors x and bit 0 mirrors y.
     */
    final void setup(int frame, int x, int y, int transform)
    {
        int left = boxes[frame * 6];
        int top = boxes[frame * 6 + 1];
        int width = boxes[frame * 6 + 2] & 0xFF;
        int height = boxes[frame * 6 + 3] & 0xFF;

        if ((transform & 4) != 0)
        {
            int t = left;
            left = top;
            top = t;
            t = width;
            width = height;
            height = t;
        }

        if ((transform & 2) != 0)
        {
            left = -left - width;
        }

        if ((transform & 1) != 0)
        {
            top = -top - height;
        }

        frameBox[0] = x + left;
        frameBox[1] = y + top;
        frameBox[2] = x + left + width;
        frameBox[3] = y + top + height;
    }

    final void drawFrame(int frame, int x, int y, int transform)
    {
        setup(frame, x, y, transform);
        int rgb = colorOverride >= 0 ? Palette.PALETTE_COLORS[colorOverride] : color;
        painter.setColor(rgb);

        if (paletteIndex != 0)
        {
            painter.fillRect(frameBox[0], frameBox[1], frameBox[2] - frameBox[0], frameBox[3] - frameBox[1]);
        }
        else
        {
            painter.drawRect(frameBox[0], frameBox[1], frameBox[2] - frameBox[0] - 1, frameBox[3] - frameBox[1] - 1);
        }
    }

    final void drawAnimFrame(int anim, int step, int x, int y, int transform)
    {
        drawFrame(frameAt(anim, step), x, y, transform);
    }

    /**
     * The frame's box placed at x, y; shared with frameBox.
     */
    final int[] getHitRect(int frame, int x, int y)
    {
        setup(frame, x, y, 0);
        return frameBox;
    }

    /**
     * Horizontal offset of the frame's box from its anchor.
     */
    final int getOffset(int frame)
    {
        return boxes[frame * 6];
    }
}
