/*
 * Pairs an item type string with the UUID of its owner, both stored as given.
 */
package pulsar.pulsar.admin;

import java.util.UUID;

public final class PacAdminItemData {

    public final String type;
    public final UUID ownerUuid;

    public PacAdminItemData(String type, UUID ownerUuid) {
        this.type = type;
        this.ownerUuid = ownerUuid;
    }
}
