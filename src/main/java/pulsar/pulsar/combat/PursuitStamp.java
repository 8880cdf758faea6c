package pulsar.pulsar.combat;

/**
 * Anti-Pursuit ring buffer entry.
 *
 * <p>Holds per-sample pursuit data: distance, approach speed, alignment,
 * strafe angle, horizontal speed and a close-pursuit flag.
 */
public final class PursuitStamp {
    /** Capture time in milliseconds. */
    public final long ms;
    /** Distance from attacker to target in XZ plane. */
    public final double distXZ;
    /** Rate of approach toward the target. */
    public final double approachMps;
    /**
     * cos(θ) of the angle between the attacker's horizontal movement vector
     * and the direction vector toward the target.
     */
    public final double alignCos;
    /** Absolute strafe angle. */
    public final double strafeAbs;
    /** Horizontal (XZ plane) movement speed of the attacker. */
    public final double speedXZ;
    /** True if this sample was close to the target. */
    public final boolean close;

    /**
     * Values are stored exactly as passed; nothing is clamped, unlike RotStamp, so alignCos lies
     * within [-1, 1] only if the caller computed it that way.
     */
    public PursuitStamp(long ms, double distXZ, double approachMps,
                        double alignCos, double strafeAbs, double speedXZ,
                        boolean close) {
        this.ms          = ms;
        this.distXZ      = distXZ;
        this.approachMps = approachMps;
        this.alignCos    = alignCos;
        this.strafeAbs   = strafeAbs;
        this.speedXZ     = speedXZ;
        this.close       = close;
    }
}
