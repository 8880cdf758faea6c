/*
 * Snapshot of one attack at a millisecond time: the angle before it, yaw and pitch speeds, and the
 * absolute yaw difference of the head movement.
 */
package pulsar.pulsar.combat;

public final class AttackStamp {
    public final long ms;
    public final double preAngleDeg;
    public final double yawSpeed;
    public final double pitchSpeed;
    public final double headMoveYawDiffAbs;
    public AttackStamp(long ms, double preAngleDeg, double yawSpeed, double pitchSpeed, double headMoveYawDiffAbs) {
        this.ms = ms;
        this.preAngleDeg = preAngleDeg;
        this.yawSpeed = yawSpeed;
        this.pitchSpeed = pitchSpeed;
        this.headMoveYawDiffAbs = headMoveYawDiffAbs;
    }
}
