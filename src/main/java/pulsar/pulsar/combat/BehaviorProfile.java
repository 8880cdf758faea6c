/*
 * Keeps running statistics of reach, aim angle, yaw speed, pitch speed and clicks per second, and
 * scores new values as z-scores against them.
 */
package pulsar.pulsar.combat;

public final class BehaviorProfile {

    public final RunningStat reach = new RunningStat();
    public final RunningStat angle = new RunningStat();
    public final RunningStat yawSpeed = new RunningStat();
    public final RunningStat pitchSpeed = new RunningStat();
    public final RunningStat cps = new RunningStat();

    // Update baseline only when confidence < 0.8
    public void updateIfSafe(PlayerCombatState st, HitInfo hit, double cheatConfidence) {
        // The bound is inclusive: a confidence of 0.79 is added and 0.80 is dropped, so likely
        // cheating hits stay out of the baseline.
        if (cheatConfidence >= 0.80) return;
        reach.add(hit.reach);
        angle.add(hit.aimAngleDeg);
        yawSpeed.add(st.yawSpeedDegPerSec);
        pitchSpeed.add(st.pitchSpeedDegPerSec);
        cps.add(st.getCps1s());
    }

    /**
     * Each z-score is measured only against samples that passed the confidence check above.
     */
    public double zReach(double v) { return reach.z(v); }
    public double zAngle(double v) { return angle.z(v); }
    public double zYawSpeed(double v) { return yawSpeed.z(v); }
    public double zPitchSpeed(double v) { return pitchSpeed.z(v); }
    public double zCps(double v) { return cps.z(v); }
}
