package unnamed;

/**
 * Marker interface of Entity; it declares no constants.
 */
interface EventSink {
}
