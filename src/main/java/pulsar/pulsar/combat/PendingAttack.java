package pulsar.pulsar.combat;

import java.util.UUID;

/**
 * An attack whose aim is followed afterwards. minAngleDeg starts at the pre-attack angle,
 * lastAngleDeg is NaN until the first sample, and the drop and speed maxima start at zero.
 */
public final class PendingAttack {
    public final long ms;
    public final UUID targetUuid;
    public final double preAngleDeg;
    public double minAngleDeg;
    public boolean snapCounted;

    public double lastAngleDeg = Double.NaN;
    public int dropSteps = 0;
    public double totalDrop = 0.0;
    public double maxDrop = 0.0;
    public double maxYawSpeed = 0.0;
    public double maxYawJerkAbs = 0.0;

    public PendingAttack(long ms, UUID targetUuid, double preAngleDeg) {
        this.ms = ms;
        this.targetUuid = targetUuid;
        this.preAngleDeg = preAngleDeg;
        this.minAngleDeg = preAngleDeg;
        this.snapCounted = false;
    }
}
