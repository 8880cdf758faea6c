/*
 * Mutable state for a three-line hologram: the entity id, UUID and handle of each line, the
 * viewers it has been shown to and when, and the last text and position sent. Every field is
 * volatile or a concurrent collection, so different threads can read and write them without locks.
 */
package pulsar.pulsar.gui;

// ---- Holograma (3 linhas) ----
public final class HoloPair {
    // Line 1
    public volatile int  line1EntityId; public volatile java.util.UUID line1Uuid; public volatile Object line1Handle;
    // Line 2
    public volatile int  line2EntityId; public volatile java.util.UUID line2Uuid; public volatile Object line2Handle;
    // Line 3
    public volatile int  line3EntityId; public volatile java.util.UUID line3Uuid; public volatile Object line3Handle;
    // Viewer-tracking + dedup
    public final java.util.Set<java.util.UUID> shownToViewers = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Viewers that received the spawn packet, with the time it was sent. */
    public final java.util.Map<java.util.UUID, Long> viewerSpawnAtMs = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Last text sent for each line; each is null until its first send.
     */
    public volatile String lastLine1Text = null; public volatile String lastLine2Text = null; public volatile String lastLine3Text = null;
    /**
     * Time of the last position send; it starts at 0L.
     */
    public volatile long lastPosSentAt = 0L;
    /** Last world and base position sent. */
    public volatile java.util.UUID lastWorldId = null;
    /**
     * The base coordinates start as NaN, and NaN compares unequal to every double, itself
     * included.
     */
    public volatile double lastBaseX = Double.NaN, lastBaseY = Double.NaN, lastBaseZ = Double.NaN;

    public HoloPair(int l1Id, java.util.UUID l1Uuid, Object l1Handle,
             int l2Id, java.util.UUID l2Uuid, Object l2Handle,
             int l3Id, java.util.UUID l3Uuid, Object l3Handle) {
        this.line1EntityId = l1Id; this.line1Uuid = l1Uuid; this.line1Handle = l1Handle;
        this.line2EntityId = l2Id; this.line2Uuid = l2Uuid; this.line2Handle = l2Handle;
        this.line3EntityId = l3Id; this.line3Uuid = l3Uuid; this.line3Handle = l3Handle;
    }
}
