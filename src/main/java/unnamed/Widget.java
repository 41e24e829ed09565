/*
 * Forwards every public operation to a WidgetImpl, a Buffer built for this widget. Buffer's
 * drawing, text and logging hooks come back through WidgetImpl to render, bindText, appendText and
 * logMessage. Subclasses change drawing by overriding render.
 */
package unnamed;

public class Widget
{
    private Buffer delegate;
    private static final byte PADDING = 6;
    private static final byte SPACING = 8;

    public Widget(int width, int height)
    {
        // Passing this lets the impl call back into the owning widget.
        delegate = new WidgetImpl(this, width, height);
    }

    public final void showText(String text)
    {
        delegate.showText(text);
    }

    public final void tick()
    {
        delegate.tick();
    }

    public final boolean isFinished()
    {
        return delegate.isFinished();
    }

    public final void draw(Painter painter)
    {
        delegate.paint(painter);
    }

    public final void apply(Object[] objects)
    {
        delegate.apply(objects);
    }

    public final byte readByte(int index)
    {
        return delegate.readByte(index);
    }

    public final void load(byte[] light)
    {
        delegate.load(light);
    }

    public final boolean isReady()
    {
        return delegate.isReady();
    }

    /**
     * The only non-final hook; WidgetImpl.draw calls it.
     */
    protected void render(Painter painter)
    {
        delegate.render(painter);
    }

    protected final void bindText(PackedString text)
    {
        delegate.bindText(text);
    }

    protected final void appendText(PackedString text)
    {
        delegate.appendText(text);
    }

    protected static void logMessage(String message)
    {
        GameUtil.log(message);
    }

    public final void resize(int newWidth, int newHeight)
    {
        delegate.resize(newWidth, newHeight);
    }
}
