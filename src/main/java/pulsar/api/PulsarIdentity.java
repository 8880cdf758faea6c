package pulsar.api;

import java.util.UUID;

/**
 * Minimal player identity.
 */
public interface PulsarIdentity {
    /**
     * Name and UUID are the only identity data exposed.
     */
    String getName();

    UUID getUniqueId();
}
