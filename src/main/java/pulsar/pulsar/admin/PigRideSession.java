/*
 * Ties together three UUIDs for one ride: the owner, the target and a pig; all are final.
 */
package pulsar.pulsar.admin;

import java.util.UUID;

public final class PigRideSession {

    public final UUID ownerUuid;
    public final UUID targetUuid;
    public final UUID pigUuid;

    public PigRideSession(UUID ownerUuid, UUID targetUuid, UUID pigUuid) {
        this.ownerUuid = ownerUuid;
        this.targetUuid = targetUuid;
        this.pigUuid = pigUuid;
    }
}
