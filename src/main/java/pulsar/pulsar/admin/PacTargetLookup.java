/*
 * Result of resolving a player target: its UUID together with its name.
 */
package pulsar.pulsar.admin;

import java.util.UUID;

public final class PacTargetLookup {
    public final UUID uuid;
    public final String name;

    public PacTargetLookup(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }
}
