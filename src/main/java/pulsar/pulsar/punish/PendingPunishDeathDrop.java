/*
 * Holds what is needed to finish a pending drop for one player: the world, a scene origin and a
 * finish location, the inventory, armor and offhand items, the animation profile, and a creation
 * time. All fields are final and set once in the constructor.
 */
package pulsar.pulsar.punish;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

import pulsar.pulsar.PulsarAC;

public final class PendingPunishDeathDrop {
    public final UUID playerUuid;
    /**
     * World and profile are stored as the same objects that were passed in.
     */
    public final World world;
    public final Location sceneOrigin;
    public final Location finishLocation;
    public final ItemStack[] invContents;
    public final ItemStack[] armorContents;
    public final ItemStack offhand;
    public final PunishAnimationProfile profile;
    public final long createdAt;

    public PendingPunishDeathDrop(UUID playerUuid,
                                  World world,
                                  Location sceneOrigin,
                                  Location finishLocation,
                                  ItemStack[] invContents,
                                  ItemStack[] armorContents,
                                  ItemStack offhand,
                                  PunishAnimationProfile profile) {
        this.playerUuid = playerUuid;
        this.world = world;
        // Bukkit Location.clone gives this object its own locations, so later changes to the
        // caller's Location objects do not move the stored scene. A null location stays null.
        this.sceneOrigin = sceneOrigin == null ? null : sceneOrigin.clone();
        this.finishLocation = finishLocation == null ? null : finishLocation.clone();
        // Item data goes through the PulsarAC helpers rather than being assigned directly.
        this.invContents = PulsarAC.cloneItemArraySafe(invContents);
        this.armorContents = PulsarAC.cloneItemArraySafe(armorContents);
        this.offhand = PulsarAC.cloneItemSafe(offhand);
        this.profile = profile;
        // createdAt is the wall-clock time in milliseconds when the object is built; callers
        // cannot supply it.
        this.createdAt = System.currentTimeMillis();
    }
}
