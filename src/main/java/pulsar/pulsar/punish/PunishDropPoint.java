/*
 * Immutable x, y, z offset from the drop anchor for one inventory-drop source point; the fields
 * are set once in the constructor.
 */
package pulsar.pulsar.punish;

/**
 * Offset of one inventory-drop source point from the drop anchor (mode "source_points").
 */
public final class PunishDropPoint {
    public final double x;
    public final double y;
    public final double z;

    public PunishDropPoint(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
