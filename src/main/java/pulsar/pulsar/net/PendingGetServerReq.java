/*
 * Immutable holder pairing a requester's name with a target's name and UUID, plus a createdAtMs
 * timestamp, each set once in the constructor.
 */
package pulsar.pulsar.net;

import java.util.UUID;

public final class PendingGetServerReq {
    public final String requesterName;
    public final String targetName;
    public final UUID targetUuid;
    public final long createdAtMs;
    public PendingGetServerReq(String requesterName, String targetName, UUID targetUuid, long createdAtMs) {
        this.requesterName = requesterName;
        this.targetName = targetName;
        this.targetUuid = targetUuid;
        this.createdAtMs = createdAtMs;
    }
}
