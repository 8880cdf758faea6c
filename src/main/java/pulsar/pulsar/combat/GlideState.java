/*
 * Gliding tracker: the last seen gliding flag, the time gliding started and the time it was last
 * seen.
 */
package pulsar.pulsar.combat;

public final class GlideState {
    public boolean lastGliding = false;
    public long lastGlideStartMs = 0L;
    public long lastGlideSeenMs = 0L;
}
