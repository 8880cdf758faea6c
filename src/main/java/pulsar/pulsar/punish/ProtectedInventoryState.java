/*
 * Records a player's inventory, armor, offhand item, selected slot and experience together with an
 * expiry time and a reason. The constructor normalizes these values, and isExpired compares the
 * stored deadline against a given time.
 */
package pulsar.pulsar.punish;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

import pulsar.pulsar.PulsarAC;

public final class ProtectedInventoryState {
    public final UUID playerUuid;
    public final ItemStack[] invContents;
    public final ItemStack[] armorContents;
    public final ItemStack offhand;
    public final int heldItemSlot;
    public final int level;
    public final float exp;
    public final int totalExperience;
    public final long expiresAtMs;
    public final String reason;

    public ProtectedInventoryState(UUID playerUuid,
                                   ItemStack[] invContents,
                                   ItemStack[] armorContents,
                                   ItemStack offhand,
                                   int heldItemSlot,
                                   int level,
                                   float exp,
                                   int totalExperience,
                                   long expiresAtMs,
                                   String reason) {
        this.playerUuid = playerUuid;
        // Item arrays and the offhand item go through the PulsarAC helpers rather than being
        // stored directly.
        this.invContents = PulsarAC.cloneItemArraySafe(invContents);
        this.armorContents = PulsarAC.cloneItemArraySafe(armorContents);
        this.offhand = PulsarAC.cloneItemSafe(offhand);
        // A negative slot, level or total experience is clamped to 0. There is no upper bound, so
        // a slot above the hotbar range is stored as given.
        this.heldItemSlot = Math.max(0, heldItemSlot);
        this.level = Math.max(0, level);
        // exp is clamped into [0, 1]. For example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
        this.exp = Math.max(0f, Math.min(1f, exp));
        this.totalExperience = Math.max(0, totalExperience);
        this.expiresAtMs = expiresAtMs;
        // A null or whitespace-only reason becomes "unknown". Otherwise the surrounding whitespace
        // is trimmed, so "  lag " is stored as "lag".
        this.reason = reason == null || reason.trim().isEmpty() ? "unknown" : reason.trim();
    }

    /**
     * An expiresAtMs of 0 or less never expires. Otherwise expiry is strict: with a deadline of
     * 5000, a now of 5000 is not expired and a now of 5001 is.
     */
    public boolean isExpired(long now) {
        return expiresAtMs > 0L && now > expiresAtMs;
    }
}
