// Stand-in for the Bukkit API type org.bukkit.event.vehicle.VehicleExitEvent (test host).
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Bukkit's version extends VehicleEvent and returns a Vehicle, whereas this one uses Event and
 * Entity.
 */
public class VehicleExitEvent extends Event implements Cancellable {
    private final Entity vehicle;
    private final LivingEntity exited;
    private boolean cancelled;

    public VehicleExitEvent(Entity vehicle, LivingEntity exited) { this.vehicle = vehicle; this.exited = exited; }

    public Entity getVehicle() { return vehicle; }

    public LivingEntity getExited() { return exited; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
