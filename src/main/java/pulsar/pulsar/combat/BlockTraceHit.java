/*
 * Result of a block trace: whether it hit, the distance, and the block type name.
 */
package pulsar.pulsar.combat;

public final class BlockTraceHit {
    public final boolean hit;
    public final double distance;
    public final String blockType;

    public BlockTraceHit(boolean hit, double distance, String blockType) {
        this.hit = hit;
        this.distance = distance;
        // A null type becomes an empty string, so readers never need a null check.
        this.blockType = blockType == null ? "" : blockType;
    }
}
