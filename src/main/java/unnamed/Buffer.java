/*
 * A text box that reveals its text one char at a time. showText stores the whole text as source
 * and passes the hook onBindText a new packed string. tick sends the next source char through
 * onAppendText, but only after bindText has set text. paint clips to the box before the subclass
 * draws, and render wraps text to the box width. load and readByte keep a byte array apart from
 * the text.
 */
package unnamed;

/**
 * A text box of a given size: showText binds a text, each tick reveals one more char until the
 * whole text shows, and paint draws it wrapped to the box width. load/readByte hold its byte
 * data.
 */
public abstract class Buffer
{
    private int width;
    private int height;
    private byte[] data;
    private PackedString source;
    private PackedString text;
    /**
     * Index in source of the next char tick reveals, which is also how many chars have been
     * revealed.
     */
    private int shown;

    public Buffer(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    protected abstract void draw(Painter painter);

    protected abstract void onBindText(PackedString text);

    protected abstract void onAppendText(PackedString text);

    protected abstract void logMessage(String message);

    public final void showText(String s)
    {
        source = new PackedString(s);
        shown = 0;
        onBindText(new PackedString(s.length(), 1));
    }

    /**
     * Fills the text's "\0" with the first argument.
     */
    public final void apply(Object[] objects)
    {
        if (source == null || objects.length == 0)
        {
            logMessage("nothing to apply");
            return;
        }

        // Rebinding starts the reveal again at 0, so the old count is replayed. With 5 chars
        // shown, the loop ticks until 5 show again or the longer text runs out.
        int count = shown;
        source = source.concatString(String.valueOf(objects[0]));
        shown = 0;
        onBindText(new PackedString(source.getLength(), 1));

        while (shown < count && !isFinished())
        {
            tick();
        }
    }

    public final void tick()
    {
        // Nothing is revealed before bindText, and shown never passes the source length.
        if (isReady() && !isFinished())
        {
            onAppendText(new PackedString(String.valueOf((char) source.charAt(shown++))));
        }
    }

    public final boolean isReady()
    {
        return text != null;
    }

    public final boolean isFinished()
    {
        // False until a text is bound, even once shown has reached the end.
        return isReady() && shown >= source.getLength();
    }

    public final void bindText(PackedString text)
    {
        this.text = text;
    }

    public final void appendText(PackedString more)
    {
        text.append(more);
    }

    public final void paint(Painter painter)
    {
        painter.setClip(0, 0, width, height);
        draw(painter);
    }

    public final void render(Painter painter)
    {
        if (isReady())
        {
            GameUtil.prepare(painter);
            short[] lines = GameUtil.wrapLines(text, width);
            GameUtil.drawLines(text, lines, 1, lines[0], 0, 0, 0);
        }
    }

    public final void load(byte[] bytes)
    {
        data = bytes;
    }

    public final byte readByte(int index)
    {
        return data[index];
    }

    public final void resize(int newWidth, int newHeight)
    {
        width = newWidth;
        height = newHeight;
    }
}
