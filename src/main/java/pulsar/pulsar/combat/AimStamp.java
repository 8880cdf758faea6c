/*
 * An angle value paired with the millisecond time it was recorded.
 */
package pulsar.pulsar.combat;

public final class AimStamp {
    public final long ms;
    public final double angle;

    public AimStamp(long ms, double angle) {
        this.ms = ms;
        this.angle = angle;
    }
}
