/*
 * Links an owner to a target with a follow distance and an off-aim tick counter that starts at
 * zero.
 */
package pulsar.pulsar.admin;

import java.util.UUID;

public final class MagnetSession {

    public final UUID ownerUuid;
    public final UUID targetUuid;
    public final double followDistance;
    public int offAimTicks;

    public MagnetSession(UUID ownerUuid, UUID targetUuid, double followDistance) {
        this.ownerUuid = ownerUuid;
        this.targetUuid = targetUuid;
        this.followDistance = followDistance;
        this.offAimTicks = 0;
    }
}
