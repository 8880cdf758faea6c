/*
 * Notification filter made of a squared radius and an optional single-target UUID.
 */
package pulsar.pulsar.admin;

import java.util.UUID;

public final class HitNotifySetting {

    public final double radiusSq;
    public final UUID targetOnly;

    public HitNotifySetting(double radiusSq) {
        this(radiusSq, null);
    }

    public HitNotifySetting(double radiusSq, UUID targetOnly) {
        this.radiusSq = radiusSq;
        this.targetOnly = targetOnly;
    }

    /**
     * A radius of zero or below means there is no distance limit.
     */
    public boolean global() {
        return radiusSq <= 0.0;
    }

    public boolean hasTargetFilter() {
        return targetOnly != null;
    }
}
