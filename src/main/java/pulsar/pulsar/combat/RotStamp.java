/*
 * Immutable snapshot of one rotation sample. It holds the per-tick yaw and pitch deltas and the
 * absolute jerk, speed and acceleration of each axis.
 */
package pulsar.pulsar.combat;

// --------- Rotation snapshot -----------
public final class RotStamp {
    public final long  ms;
    public final float dy, dp;              // per-tick rotation deltas
    public final double yawJerkAbs, pitchJerkAbs;
    public final double yawSpeedAbs, pitchSpeedAbs;
    public final double yawAccelAbs, pitchAccelAbs;

    /**
     * This constructor sets all four speed and acceleration values to 0.0, so its samples carry
     * only the deltas and jerk.
     */
    public RotStamp(long ms, float dy, float dp, double yawJerkAbs, double pitchJerkAbs) {
        this(ms, dy, dp, yawJerkAbs, pitchJerkAbs, 0.0, 0.0, 0.0, 0.0);
    }

    public RotStamp(long ms, float dy, float dp, double yawJerkAbs, double pitchJerkAbs,
                    double yawSpeedAbs, double pitchSpeedAbs,
                    double yawAccelAbs, double pitchAccelAbs) {
        this.ms=ms; this.dy=dy; this.dp=dp;
        this.yawJerkAbs=yawJerkAbs; this.pitchJerkAbs=pitchJerkAbs;
        // Speeds and accelerations are clamped at zero, so an input of -2.5 is stored as 0.0; the
        // jerk values are stored exactly as given.
        this.yawSpeedAbs = Math.max(0.0, yawSpeedAbs);
        this.pitchSpeedAbs = Math.max(0.0, pitchSpeedAbs);
        this.yawAccelAbs = Math.max(0.0, yawAccelAbs);
        this.pitchAccelAbs = Math.max(0.0, pitchAccelAbs);
    }
}
