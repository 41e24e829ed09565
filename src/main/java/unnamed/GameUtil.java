package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Static helpers shared by the game: start-up, logging, stream reads and text.
 */
public final class GameUtil
{
    /**
     * Folder of the packed resources on the class path, prepended to every resource name.
     */
    public static String resourcePrefix = "";
    static MIDlet midlet;

    private static PackedString[] strings;
    private static Painter painter;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static void initialize(MIDlet m)
    {
        midlet = m;
    }

    public static void log(String message)
    {
        System.out.println(message);
    }

    /**
     * Reads until count bytes are in or the stream ends; -1 when nothing could be read.
     */
    public static int readBytes(InputStream in, byte[] buffer, int offset, int count) throws IOException
    {
        int total = 0;

        while (total < count)
        {
            int n = in.read(buffer, offset + total, count - total);

            if (n < 0)
            {
                break;
            }

            total += n;
        }

        return (total == 0 && count > 0) ? -1 : total;
    }

    /**
     * Skips until count bytes are passed or the stream ends; returns the bytes skipped.
     */
    public static long skipBytes(InputStream in, long count) throws IOException
    {
        long total = 0L;

        while (total < count)
        {
            long n = in.skip(count - total);

            if (n <= 0L)
            {
                if (in.read() < 0)
                {
                    break;
                }

                n = 1L;
            }

            total += n;
        }

        return total;
    }

    /**
     * Maps a one-byte character above 127 to its char; the one-byte encoding is ISO-8859-1.
     */
    public static short mapChar(short ch)
    {
        return (short) (ch & 0xFF);
    }

    /**
     * Maps a char above 127 to its one-byte code; chars outside ISO-8859-1 become '?'.
     */
    public static short mapCharForEncoding(short ch)
    {
        return ch > 255 ? (short) '?' : ch;
    }

    /**
     * The string table: block 0 holds a 2-byte count, then per string an encoding
     * byte, a 2-byte char count and the chars.
     */
    public static PackedString[] getStrings()
    {
        if (strings == null)
        {
            try
            {
                ResourceStream in = new ResourceStream(0);
                strings = new PackedString[in.readShort()];

                for (int i = 0; i < strings.length; i++)
                {
                    PackedString s = new PackedString();
                    s.encoding = (byte) in.read();
                    s.length = in.readShort();
                    s.data = new byte[s.getEncoding() == 0 ? s.length << 1 : s.length];
                    in.read(s.data);
                    strings[i] = s;
                }

                in.close();
            }
            catch (IOException ex)
            {
                log("strings: " + ex);
            }
        }

        return strings;
    }

    /**
     * String id of the table, loaded into reuse, or into a new string when reuse is null; the
     * table's own string is never handed out.
     */
    public static PackedString loadPackedString(PackedString[] table, int id, PackedString reuse)
    {
        PackedString s = table[id];

        if (reuse == null)
        {
            reuse = new PackedString();
        }

        reuse.data = s.data;
        reuse.offset = s.offset;
        reuse.length = s.length;
        reuse.encoding = s.encoding;
        return reuse;
    }

    public static PackedString findString(int id, PackedString reuse)
    {
        return loadPackedString(getStrings(), id, reuse);
    }

    /**
     * Text calls draw on this painter until the next prepare.
     */
    public static void prepare(Painter p)
    {
        painter = p;
        p.graphics.setFont(font);
    }

    /**
     * Text layer 0 draws small white text, 1 medium and 2 large.
     */
    public static void setLayer(int layer)
    {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, layer == 0 ? Font.SIZE_SMALL : layer == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        painter.graphics.setFont(font);
        painter.setColor(0xFFFFFF);
    }

    public static int getLineHeight()
    {
        return font.getHeight();
    }

    public static int textWidth(PackedString text)
    {
        return font.stringWidth(text.toString());
    }

    /**
     * Wraps text at spaces to lines no wider than width: [0] is the line count, [i] the end of
     * line i.
     */
    public static short[] wrapLines(PackedString text, int width)
    {
        String s = text.toString();
        short[] lines = new short[s.length() + 2];
        int start = 0;

        do
        {
            int end = wordEnd(s, start);

            while (end < s.length() && font.substringWidth(s, start, wordEnd(s, end + 1) - start) <= width)
            {
                end = wordEnd(s, end + 1);
            }

            lines[++lines[0]] = (short) end;
            start = end + 1;
        }
        while (start < s.length());

        return lines;
    }

    private static int wordEnd(String s, int from)
    {
        int space = s.indexOf(' ', from);
        return space < 0 ? s.length() : space;
    }

    /**
     * Draws count wrapped lines from line first, anchored as a block at x, y.
     */
    public static void drawLines(PackedString text, short[] lines, int first, int count, int x, int y, int anchor)
    {
        String s = text.toString();
        int height = count * font.getHeight();

        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= height >> 1;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= height;
        }

        for (int i = first; i < first + count; i++)
        {
            int start = i == 1 ? 0 : lines[i - 1] + 1;
            int h = anchor & (Graphics.HCENTER | Graphics.RIGHT);
            painter.graphics.drawSubstring(s, start, lines[i] - start, x, y, (h == 0 ? Graphics.LEFT : h) | Graphics.TOP);
            y += font.getHeight();
        }
    }

    public static void drawText(PackedString text, int x, int y, int anchor)
    {
        painter.graphics.drawString(text.toString(), x, y, anchor == 0 ? Graphics.LEFT | Graphics.TOP : anchor);
    }
}
