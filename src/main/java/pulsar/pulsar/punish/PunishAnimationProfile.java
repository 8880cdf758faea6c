/*
 * Holds one animation configuration as public final fields. These cover an id and type, three
 * sound phases, ground, spiral, black-hole, ascension and final particle groups, drop velocity
 * bounds, trail particles, and a nested inventory drop profile. The constructor assigns every
 * argument unchanged to the field of the same name. It does no validation, sets no defaults and
 * makes no copies. Null names or lists, zero or negative counts and durations, and a minimum above
 * its maximum are therefore all kept exactly as passed.
 */
package pulsar.pulsar.punish;

import java.util.List;

public final class PunishAnimationProfile {
    /**
     * id and type are plain values. Nothing here checks ids for duplicates or limits type to any
     * set of strings.
     */
    public final int id;
    public final String type;

    /**
     * Each sound phase pairs a list of names with one volume field and one pitch field, not a
     * volume and pitch per name. The list object is kept as passed, so later changes to the
     * caller's list show through this field.
     */
    public final List<String> soundStartNames;
    public final float soundStartVolume;
    public final float soundStartPitch;

    public final List<String> soundLoopNames;
    /**
     * Volumes and pitches are floats with no clamping, so any value, including a negative one, is
     * stored.
     */
    public final float soundLoopVolume;
    public final float soundLoopPitch;
    /**
     * An int interval with no lower bound. A zero or negative value reaches any code that reads it
     * unchanged.
     */
    public final int soundLoopIntervalTicks;

    /**
     * The finish phase has the same structure as the start phase: a name list plus one volume and
     * one pitch.
     */
    public final List<String> soundFinishNames;
    public final float soundFinishVolume;
    public final float soundFinishPitch;

    /**
     * Particle types are kept as plain strings rather than resolved types, so an unknown name is
     * not noticed when the profile is built.
     */
    public final String groundDustParticleName;
    public final String groundSparkParticleName;
    public final String groundCloudParticleName;
    /**
     * Each particle group has a float dust size multiplier and a double speed multiplier, so the
     * two multipliers in a group have different precision.
     */
    public final float groundDustSizeMultiplier;
    public final double groundParticleSpeedMultiplier;

    /**
     * The spiral group adds a flame name to the dust, spark and cloud names used by the ground
     * group.
     */
    public final String spiralDustParticleName;
    public final String spiralFlameParticleName;
    public final String spiralSparkParticleName;
    public final String spiralCloudParticleName;
    public final float spiralDustSizeMultiplier;
    public final double spiralParticleSpeedMultiplier;
    /**
     * A raw point count. Nothing here rejects zero or negative values.
     */
    public final int spiralPoints;

    /**
     * The black-hole group has four particle names plus its own multipliers, a duration and shape
     * values.
     */
    public final String blackHoleInnerParticleName;
    public final String blackHoleOuterParticleName;
    public final String blackHoleCloudParticleName;
    public final String blackHoleSparkParticleName;
    public final float blackHoleDustSizeMultiplier;
    public final double blackHoleParticleSpeedMultiplier;
    /**
     * Duration is an int count of ticks, stored without a lower bound.
     */
    public final int blackHoleDurationTicks;
    /**
     * Radius, sink depth, orbit radius, cloud height and swirl speed are doubles stored as given.
     * Nothing ties them to each other, so for example the orbit radius may be smaller than the
     * radius.
     */
    public final double blackHoleRadius;
    public final double blackHoleSinkDepth;
    public final double blackHoleOrbitRadius;
    /**
     * A raw count, unchecked for zero or negative values, like spiralPoints.
     */
    public final int blackHoleDiscPoints;
    public final double blackHoleCloudHeight;
    public final double blackHoleSwirlSpeed;

    /**
     * The ascension group has the same layout as the black-hole group: four names, two
     * multipliers, an int tick duration, double shape values and an int point count.
     */
    public final String ascensionDustParticleName;
    public final String ascensionSparkParticleName;
    public final String ascensionCloudParticleName;
    public final String ascensionTrailParticleName;
    public final float ascensionDustSizeMultiplier;
    public final double ascensionParticleSpeedMultiplier;
    /**
     * Tick duration kept as given, like blackHoleDurationTicks.
     */
    public final int ascensionDurationTicks;
    public final double ascensionHeight;
    public final double ascensionRadius;
    public final int ascensionRingPoints;
    public final double ascensionSwirlSpeed;

    /**
     * The final group has only names and multipliers, with no duration or shape fields.
     */
    public final String finalDustParticleName;
    public final String finalSparkParticleName;
    public final String finalFlameParticleName;
    public final String finalCloudParticleName;
    public final float finalDustSizeMultiplier;
    public final double finalParticleSpeedMultiplier;

    /**
     * Horizontal (XZ) and vertical (Y) velocity bounds are stored as two min/max pairs. The
     * constructor does not order them, so a minimum larger than its maximum stays as configured.
     */
    public final double dropVelocityMinXZ;
    public final double dropVelocityMaxXZ;
    public final double dropVelocityMinY;
    public final double dropVelocityMaxY;

    /**
     * The trail group carries six particle names, more than any other group, plus the usual float
     * size and double speed multipliers.
     */
    public final String trailDustParticleName;
    public final String trailFlameParticleName;
    public final String trailSmokeParticleName;
    public final String trailAshParticleName;
    public final String trailLavaParticleName;
    public final String trailSparkParticleName;
    public final float trailDustSizeMultiplier;
    public final double trailParticleSpeedMultiplier;

    /**
     * The nested drop profile is kept as the same object that was passed in. This class accepts
     * null here.
     */
    public final PunishInventoryDropProfile inventoryDropProfile;

    /**
     * Arguments are positional, and many neighbouring parameters share a type. Swapping two of
     * them, such as a volume and a pitch, two particle names or a minimum and maximum velocity,
     * still compiles but stores each value in the other field.
     */
    public PunishAnimationProfile(int id,
                                  String type,
                                  List<String> soundStartNames,
                                  float soundStartVolume,
                                  float soundStartPitch,
                                  List<String> soundLoopNames,
                                  float soundLoopVolume,
                                  float soundLoopPitch,
                                  int soundLoopIntervalTicks,
                                  List<String> soundFinishNames,
                                  float soundFinishVolume,
                                  float soundFinishPitch,
                                  String groundDustParticleName,
                                  String groundSparkParticleName,
                                  String groundCloudParticleName,
                                  float groundDustSizeMultiplier,
                                  double groundParticleSpeedMultiplier,
                                  String spiralDustParticleName,
                                  String spiralFlameParticleName,
                                  String spiralSparkParticleName,
                                  String spiralCloudParticleName,
                                  float spiralDustSizeMultiplier,
                                  double spiralParticleSpeedMultiplier,
                                  int spiralPoints,
                                  String blackHoleInnerParticleName,
                                  String blackHoleOuterParticleName,
                                  String blackHoleCloudParticleName,
                                  String blackHoleSparkParticleName,
                                  float blackHoleDustSizeMultiplier,
                                  double blackHoleParticleSpeedMultiplier,
                                  int blackHoleDurationTicks,
                                  double blackHoleRadius,
                                  double blackHoleSinkDepth,
                                  double blackHoleOrbitRadius,
                                  int blackHoleDiscPoints,
                                  double blackHoleCloudHeight,
                                  double blackHoleSwirlSpeed,
                                  String ascensionDustParticleName,
                                  String ascensionSparkParticleName,
                                  String ascensionCloudParticleName,
                                  String ascensionTrailParticleName,
                                  float ascensionDustSizeMultiplier,
                                  double ascensionParticleSpeedMultiplier,
                                  int ascensionDurationTicks,
                                  double ascensionHeight,
                                  double ascensionRadius,
                                  int ascensionRingPoints,
                                  double ascensionSwirlSpeed,
                                  String finalDustParticleName,
                                  String finalSparkParticleName,
                                  String finalFlameParticleName,
                                  String finalCloudParticleName,
                                  float finalDustSizeMultiplier,
                                  double finalParticleSpeedMultiplier,
                                  double dropVelocityMinXZ,
                                  double dropVelocityMaxXZ,
                                  double dropVelocityMinY,
                                  double dropVelocityMaxY,
                                  String trailDustParticleName,
                                  String trailFlameParticleName,
                                  String trailSmokeParticleName,
                                  String trailAshParticleName,
                                  String trailLavaParticleName,
                                  String trailSparkParticleName,
                                  float trailDustSizeMultiplier,
                                  double trailParticleSpeedMultiplier,
                                  PunishInventoryDropProfile inventoryDropProfile) {
        this.id = id;
        this.type = type;
        this.soundStartNames = soundStartNames;
        this.soundStartVolume = soundStartVolume;
        this.soundStartPitch = soundStartPitch;
        this.soundLoopNames = soundLoopNames;
        this.soundLoopVolume = soundLoopVolume;
        this.soundLoopPitch = soundLoopPitch;
        this.soundLoopIntervalTicks = soundLoopIntervalTicks;
        this.soundFinishNames = soundFinishNames;
        this.soundFinishVolume = soundFinishVolume;
        this.soundFinishPitch = soundFinishPitch;
        this.groundDustParticleName = groundDustParticleName;
        this.groundSparkParticleName = groundSparkParticleName;
        this.groundCloudParticleName = groundCloudParticleName;
        this.groundDustSizeMultiplier = groundDustSizeMultiplier;
        this.groundParticleSpeedMultiplier = groundParticleSpeedMultiplier;
        this.spiralDustParticleName = spiralDustParticleName;
        this.spiralFlameParticleName = spiralFlameParticleName;
        this.spiralSparkParticleName = spiralSparkParticleName;
        this.spiralCloudParticleName = spiralCloudParticleName;
        this.spiralDustSizeMultiplier = spiralDustSizeMultiplier;
        this.spiralParticleSpeedMultiplier = spiralParticleSpeedMultiplier;
        this.spiralPoints = spiralPoints;
        this.blackHoleInnerParticleName = blackHoleInnerParticleName;
        this.blackHoleOuterParticleName = blackHoleOuterParticleName;
        this.blackHoleCloudParticleName = blackHoleCloudParticleName;
        this.blackHoleSparkParticleName = blackHoleSparkParticleName;
        this.blackHoleDustSizeMultiplier = blackHoleDustSizeMultiplier;
        this.blackHoleParticleSpeedMultiplier = blackHoleParticleSpeedMultiplier;
        this.blackHoleDurationTicks = blackHoleDurationTicks;
        this.blackHoleRadius = blackHoleRadius;
        this.blackHoleSinkDepth = blackHoleSinkDepth;
        this.blackHoleOrbitRadius = blackHoleOrbitRadius;
        this.blackHoleDiscPoints = blackHoleDiscPoints;
        this.blackHoleCloudHeight = blackHoleCloudHeight;
        this.blackHoleSwirlSpeed = blackHoleSwirlSpeed;
        this.ascensionDustParticleName = ascensionDustParticleName;
        this.ascensionSparkParticleName = ascensionSparkParticleName;
        this.ascensionCloudParticleName = ascensionCloudParticleName;
        this.ascensionTrailParticleName = ascensionTrailParticleName;
        this.ascensionDustSizeMultiplier = ascensionDustSizeMultiplier;
        this.ascensionParticleSpeedMultiplier = ascensionParticleSpeedMultiplier;
        this.ascensionDurationTicks = ascensionDurationTicks;
        this.ascensionHeight = ascensionHeight;
        this.ascensionRadius = ascensionRadius;
        this.ascensionRingPoints = ascensionRingPoints;
        this.ascensionSwirlSpeed = ascensionSwirlSpeed;
        this.finalDustParticleName = finalDustParticleName;
        this.finalSparkParticleName = finalSparkParticleName;
        this.finalFlameParticleName = finalFlameParticleName;
        this.finalCloudParticleName = finalCloudParticleName;
        this.finalDustSizeMultiplier = finalDustSizeMultiplier;
        this.finalParticleSpeedMultiplier = finalParticleSpeedMultiplier;
        this.dropVelocityMinXZ = dropVelocityMinXZ;
        this.dropVelocityMaxXZ = dropVelocityMaxXZ;
        this.dropVelocityMinY = dropVelocityMinY;
        this.dropVelocityMaxY = dropVelocityMaxY;
        this.trailDustParticleName = trailDustParticleName;
        this.trailFlameParticleName = trailFlameParticleName;
        this.trailSmokeParticleName = trailSmokeParticleName;
        this.trailAshParticleName = trailAshParticleName;
        this.trailLavaParticleName = trailLavaParticleName;
        this.trailSparkParticleName = trailSparkParticleName;
        this.trailDustSizeMultiplier = trailDustSizeMultiplier;
        this.trailParticleSpeedMultiplier = trailParticleSpeedMultiplier;
        this.inventoryDropProfile = inventoryDropProfile;
    }
}
