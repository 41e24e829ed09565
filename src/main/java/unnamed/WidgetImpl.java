/*
 * Connects Buffer's protected hooks to the owning Widget: draw calls owner.render, the text hooks
 * call bindText and appendText, and logging goes to Widget.logMessage.
 */
package unnamed;

final class WidgetImpl extends Buffer
{
    private final Widget owner;

    public WidgetImpl(Widget owner, int width, int height)
    {
        super(width, height);

        this.owner = owner;
    }

    protected final void draw(Painter painter)
    {
        owner.render(painter);
    }

    protected final void onBindText(PackedString text)
    {
        owner.bindText(text);
    }

    protected final void logMessage(String message)
    {
        Widget.logMessage(message);
    }

    protected final void onAppendText(PackedString text)
    {
        owner.appendText(text);
    }
}
