/*
 * Registers a Handler under an id and looks up an int by slot.
 */
package unnamed;

public interface Callback
{
    void register(int id, Handler h);
    int lookup(int slotIndex);
}
