package LanteRio;

/**
 * Base of the driver's caches; each keeps its own static store.
 */
public abstract class CacheBase {
}
