/*
 * Holds an immutable set of settings for spawning and launching dropped items. These cover string
 * modes with fallbacks, spawn height and spread, parameters for circle, line and cross layouts,
 * explicit source points, a fixed launch direction and aim height, a pickup delay and a trail
 * toggle. The constructor only normalises values: blank strings become defaults, point counts
 * become at least 1, and spreads, radii, lengths and the delay become at least 0. It does not
 * check that a mode string names a known mode.
 */
package pulsar.pulsar.punish;

import java.util.ArrayList;
import java.util.List;

public final class PunishInventoryDropProfile {
    public final String mode;
    public final String anchor;
    public final String distribution;
    public final String launchMode;

    public final double spawnHeight;
    public final double spawnSpreadX;
    public final double spawnSpreadY;
    public final double spawnSpreadZ;

    public final int circlePoints;
    public final double circleRadius;
    public final double circleStartAngleDegrees;

    public final int linePoints;
    public final double lineLength;
    public final double lineYawDegrees;

    public final double crossRadius;
    public final boolean crossIncludeCenter;

    public final List<PunishDropPoint> sourcePoints;

    public final double fixedDirX;
    public final double fixedDirY;
    public final double fixedDirZ;
    public final double aimHeight;

    public final int pickupDelayTicks;
    public final boolean trailEnabled;

    public PunishInventoryDropProfile(String mode,
                               String anchor,
                               String distribution,
                               String launchMode,
                               double spawnHeight,
                               double spawnSpreadX,
                               double spawnSpreadY,
                               double spawnSpreadZ,
                               int circlePoints,
                               double circleRadius,
                               double circleStartAngleDegrees,
                               int linePoints,
                               double lineLength,
                               double lineYawDegrees,
                               double crossRadius,
                               boolean crossIncludeCenter,
                               List<PunishDropPoint> sourcePoints,
                               double fixedDirX,
                               double fixedDirY,
                               double fixedDirZ,
                               double aimHeight,
                               int pickupDelayTicks,
                               boolean trailEnabled) {
        // Null or blank strings fall back to "scatter", "origin", "round_robin" and "random".
        // Other values are trimmed but keep their case.
        this.mode = mode == null || mode.trim().isEmpty() ? "scatter" : mode.trim();
        this.anchor = anchor == null || anchor.trim().isEmpty() ? "origin" : anchor.trim();
        this.distribution = distribution == null || distribution.trim().isEmpty() ? "round_robin" : distribution.trim();
        this.launchMode = launchMode == null || launchMode.trim().isEmpty() ? "random" : launchMode.trim();
        // spawnHeight is stored as given and may be negative; only the three spreads are floored
        // at 0.
        this.spawnHeight = spawnHeight;
        this.spawnSpreadX = Math.max(0.0, spawnSpreadX);
        this.spawnSpreadY = Math.max(0.0, spawnSpreadY);
        this.spawnSpreadZ = Math.max(0.0, spawnSpreadZ);
        // A configured count of 0 or -3 becomes 1.
        this.circlePoints = Math.max(1, circlePoints);
        this.circleRadius = Math.max(0.0, circleRadius);
        // Angles in degrees are neither clamped nor wrapped.
        this.circleStartAngleDegrees = circleStartAngleDegrees;
        this.linePoints = Math.max(1, linePoints);
        this.lineLength = Math.max(0.0, lineLength);
        this.lineYawDegrees = lineYawDegrees;
        this.crossRadius = Math.max(0.0, crossRadius);
        this.crossIncludeCenter = crossIncludeCenter;
        // The given list is copied into a new ArrayList, so later changes to the caller's list do
        // not show here. The PunishDropPoint objects themselves are shared, and the field's list
        // stays mutable.
        this.sourcePoints = sourcePoints == null ? new ArrayList<PunishDropPoint>() : new ArrayList<PunishDropPoint>(sourcePoints);
        // The fixed direction is stored as given, not normalised, and may be all zero.
        this.fixedDirX = fixedDirX;
        this.fixedDirY = fixedDirY;
        this.fixedDirZ = fixedDirZ;
        this.aimHeight = aimHeight;
        // A negative delay becomes 0 ticks.
        this.pickupDelayTicks = Math.max(0, pickupDelayTicks);
        this.trailEnabled = trailEnabled;
    }
}
