package pulsar.pulsar.combat;

/** One frame of player→target tracking. */
public final class TrackStamp {
    public final long   ms;
    /** Angle between player's look direction and vector to target (degrees). */
    public final double angleDeg;
    /** Distance the target has moved since the previous frame. */
    public final double movedMeters;
    /** Yaw speed at this frame. */
    public final double yawSpeed;
    /** Pitch speed at this frame. */
    public final double pitchSpeed;

    /**
     * All values are stored unchanged. yawSpeed and pitchSpeed are not floored at zero, unlike the
     * speed fields in RotStamp.
     */
    public TrackStamp(long ms, double angleDeg, double movedMeters,
                      double yawSpeed, double pitchSpeed) {
        this.ms          = ms;
        this.angleDeg    = angleDeg;
        this.movedMeters = movedMeters;
        this.yawSpeed    = yawSpeed;
        this.pitchSpeed  = pitchSpeed;
    }
}
