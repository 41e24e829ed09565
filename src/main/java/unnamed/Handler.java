package unnamed;

/**
 * Handler that a Callback registers under a slot id.
 */
public interface Handler
{
}
