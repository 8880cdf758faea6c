package pulsar.pulsar.combat;

/** Tiny value holder for ray-entity intersection results. */
public final class RayAabbHit {
    public final boolean hit;
    public final double  distance;

    /**
     * distance is stored as passed even when hit is false.
     */
    public RayAabbHit(boolean hit, double distance) {
        this.hit      = hit;
        this.distance = distance;
    }
}
