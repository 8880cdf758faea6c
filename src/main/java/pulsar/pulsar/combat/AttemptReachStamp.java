/*
 * Records one attack attempt on a target UUID at a millisecond time: reach, ray distance, ping in
 * milliseconds and aim angle in degrees, all stored unchanged.
 */
package pulsar.pulsar.combat;

import java.util.UUID;

public final class AttemptReachStamp {
    public final long ms;
    public final UUID targetUuid;
    public final double reach;
    public final double rayDist;
    public final int pingMs;
    public final double aimAngleDeg;
    public AttemptReachStamp(long ms, UUID targetUuid, double reach, double rayDist, int pingMs, double aimAngleDeg) {
        this.ms = ms;
        this.targetUuid = targetUuid;
        this.reach = reach;
        this.rayDist = rayDist;
        this.pingMs = pingMs;
        this.aimAngleDeg = aimAngleDeg;
    }
}
