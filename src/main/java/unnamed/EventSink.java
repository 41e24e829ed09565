package unnamed;

/**
 * Marker interface of Entity. The merged Entity reads no constants through it.
 */
interface EventSink {
}
