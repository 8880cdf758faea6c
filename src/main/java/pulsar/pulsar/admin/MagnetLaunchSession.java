/*
 * State for sending a target along a fixed direction up to a maximum distance, with the distance
 * covered so far.
 */
package pulsar.pulsar.admin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public final class MagnetLaunchSession {

    public final UUID ownerUuid;
    public final UUID targetUuid;
    public final Location startLocation;
    public final Vector direction;
    public final double maxDistance;
    public double traveledDistance;

    public MagnetLaunchSession(UUID ownerUuid,
                               UUID targetUuid,
                               Location startLocation,
                               Vector direction,
                               double maxDistance) {
        this.ownerUuid = ownerUuid;
        this.targetUuid = targetUuid;
        // Location and vector are cloned, so later changes to the caller's objects don't shift
        // this session's start or direction; a null direction becomes a zero vector.
        this.startLocation = startLocation == null ? null : startLocation.clone();
        this.direction = direction == null ? new Vector(0.0, 0.0, 0.0) : direction.clone();
        // A negative limit becomes 0.0, for example -3 gives 0.
        this.maxDistance = Math.max(0.0, maxDistance);
        this.traveledDistance = 0.0;
    }
}
