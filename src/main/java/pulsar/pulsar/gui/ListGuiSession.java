package pulsar.pulsar.gui;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import pulsar.pulsar.history.PlayerHistorySummary;

public final class ListGuiSession {
    public final java.util.List<PlayerHistorySummary> entries;
    public final long createdAtMs;
    /** Pages pré-renderizadas (cache lazy). */
    public final java.util.Map<Integer, Inventory> pageCache = new java.util.concurrent.ConcurrentHashMap<>();
    /** Cached head items per player. */
    public final java.util.Map<UUID, ItemStack> headItemCache = new java.util.concurrent.ConcurrentHashMap<>();
    /** Reordered snapshot of the entries (null until computed). */
    public volatile java.util.List<PlayerHistorySummary> orderedEntries = null;
    /**
     * entries is kept by reference, not copied. The caches are concurrent maps, and orderedEntries
     * is volatile, so a computed order is visible to other threads.
     */
    public ListGuiSession(java.util.List<PlayerHistorySummary> entries, long createdAtMs){
        this.entries = entries; this.createdAtMs = createdAtMs;
    }
}
