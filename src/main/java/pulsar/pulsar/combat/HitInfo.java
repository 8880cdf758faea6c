package pulsar.pulsar.combat;

/**
 * Immutable record of one hit's geometry and context. toFeatureVector turns it, together with the
 * attacker's combat state, into named numeric features.
 */
public final class HitInfo {
    public final double reach;
    public final double aimAngleDeg;
    public final boolean lineOfSight;
    public final boolean rayIntersectsVictim;
    public final double rayDistance;
    public final boolean rayNearMissVictim;
    public final double rayNearMissDistance;
    public final int rayExpandTier;
    public final double rayExpandMargin;
    public final boolean blockObstructed;
    public final double blockDistance;
    public final String blockType;
    public final int pingMs;
    public final String source;

    public final boolean targetIsPlayer;
    public final boolean damageApplied;
    public final boolean liquidCombatContext;
    public final boolean effectMotionContext;

    /**
     * Shortest form. A ray near miss becomes expand tier 1 with the near-miss distance as margin,
     * clamped at 0. Otherwise tier and margin are 0. There is no block obstruction, block distance
     * is -1 and block type is "". Example: a near miss at 0.3 gives tier 1 and margin 0.3, and a
     * near-miss distance of -0.2 gives margin 0.0.
     */
    public HitInfo(double reach,
                   double aimAngleDeg,
                   boolean los,
                   boolean rayHit,
                   double rayDistance,
                   boolean rayNearMissVictim,
                   double rayNearMissDistance,
                   int pingMs,
                   String source,
                   boolean targetIsPlayer,
                   boolean damageApplied) {
        this(reach, aimAngleDeg, los, rayHit, rayDistance, rayNearMissVictim, rayNearMissDistance,
                pingMs, source, targetIsPlayer, damageApplied,
                rayNearMissVictim ? 1 : 0, rayNearMissVictim ? Math.max(0.0, rayNearMissDistance) : 0.0,
                false, -1.0, "");
    }

    public HitInfo(double reach,
                   double aimAngleDeg,
                   boolean los,
                   boolean rayHit,
                   double rayDistance,
                   boolean rayNearMissVictim,
                   double rayNearMissDistance,
                   int pingMs,
                   String source,
                   boolean targetIsPlayer,
                   boolean damageApplied,
                   int rayExpandTier,
                   double rayExpandMargin,
                   boolean blockObstructed,
                   double blockDistance,
                   String blockType) {
        // Both liquidCombatContext and effectMotionContext default to false.
        this(reach, aimAngleDeg, los, rayHit, rayDistance, rayNearMissVictim, rayNearMissDistance,
                pingMs, source, targetIsPlayer, damageApplied,
                rayExpandTier, rayExpandMargin,
                blockObstructed, blockDistance, blockType, false, false);
    }

    public HitInfo(double reach,
                   double aimAngleDeg,
                   boolean los,
                   boolean rayHit,
                   double rayDistance,
                   boolean rayNearMissVictim,
                   double rayNearMissDistance,
                   int pingMs,
                   String source,
                   boolean targetIsPlayer,
                   boolean damageApplied,
                   int rayExpandTier,
                   double rayExpandMargin,
                   boolean blockObstructed,
                   double blockDistance,
                   String blockType,
                   boolean liquidCombatContext) {
        // effectMotionContext defaults to false.
        this(reach, aimAngleDeg, los, rayHit, rayDistance, rayNearMissVictim, rayNearMissDistance,
                pingMs, source, targetIsPlayer, damageApplied, rayExpandTier, rayExpandMargin,
                blockObstructed, blockDistance, blockType, liquidCombatContext, false);
    }

    public HitInfo(double reach,
                   double aimAngleDeg,
                   boolean los,
                   boolean rayHit,
                   double rayDistance,
                   boolean rayNearMissVictim,
                   double rayNearMissDistance,
                   int pingMs,
                   String source,
                   boolean targetIsPlayer,
                   boolean damageApplied,
                   int rayExpandTier,
                   double rayExpandMargin,
                   boolean blockObstructed,
                   double blockDistance,
                   String blockType,
                   boolean liquidCombatContext,
                   boolean effectMotionContext) {
        // Every other constructor ends here, so the clamping below applies to all of them.
        this.reach = reach;
        this.aimAngleDeg = aimAngleDeg;
        this.lineOfSight = los;
        this.rayIntersectsVictim = rayHit;
        this.rayDistance = rayDistance;
        this.rayNearMissVictim = rayNearMissVictim;
        this.rayNearMissDistance = rayNearMissDistance;
        // Tier and margin are clamped to non-negative. The three distances are stored as given and
        // may be negative, as with the -1 block distance default.
        this.rayExpandTier = Math.max(0, rayExpandTier);
        this.rayExpandMargin = Math.max(0.0, rayExpandMargin);
        this.blockObstructed = blockObstructed;
        this.blockDistance = blockDistance;
        // A null block type is stored as "", so readers never see null here. source, by contrast,
        // is kept as passed.
        this.blockType = blockType == null ? "" : blockType;
        this.pingMs = pingMs;
        this.source = source;
        this.targetIsPlayer = targetIsPlayer;
        this.damageApplied = damageApplied;
        this.liquidCombatContext = liquidCombatContext;
        this.effectMotionContext = effectMotionContext;
    }

    /**
     * st is dereferenced unconditionally from the through-blocks queries onward, so it must not be
     * null.
     */
    public FeatureVector toFeatureVector(PlayerCombatState st) {
        FeatureVector v = new FeatureVector();
        v.put("reach", reach);
        v.put("aimAngleDeg", aimAngleDeg);
        v.put("los", lineOfSight ? 1.0 : 0.0);
        v.put("rayHit", rayIntersectsVictim ? 1.0 : 0.0);
        // Negative distances become 0, so an absent ray reads like distance 0. The rayHit,
        // rayNearMiss and blockObstructed flags keep those cases apart.
        v.put("rayDist", rayDistance < 0 ? 0.0 : rayDistance);
        v.put("rayNearMiss", rayNearMissVictim ? 1.0 : 0.0);
        v.put("rayNearDist", rayNearMissDistance < 0 ? 0.0 : rayNearMissDistance);
        v.put("blockObstructed", blockObstructed ? 1.0 : 0.0);
        v.put("blockDistance", blockDistance < 0 ? 0.0 : blockDistance);
        // The clock is read once so all four through-blocks queries see the same instant.
        long nowMs = System.currentTimeMillis();
        v.put("throughBlocksSignal", st.getServerThroughBlocksActive(nowMs));
        v.put("throughBlocksGap", st.getServerThroughBlocksGap(nowMs));
        v.put("throughBlocksBlockedSamples", st.getServerThroughBlocksSamples(nowMs));
        v.put("throughBlocksTotalSamples", st.getServerThroughBlocksTotalSamples(nowMs));
        v.put("throughBlocksCount3s", st.getThroughBlockCount3s());
        v.put("throughBlocksGateCount3s", st.getCombatGateThroughBlocksCount3s());
        v.put("hbRayExpandTier", rayExpandTier);
        v.put("hbRayExpandMargin", rayExpandMargin);
        // A strict miss means the ray neither intersected nor near-missed. Miss-with-damage counts
        // near misses as misses, since only rayIntersectsVictim is checked.
        v.put("hbStrictRayMiss", (!rayIntersectsVictim && !rayNearMissVictim) ? 1.0 : 0.0);
        v.put("hbRayMissWithDamage", (!rayIntersectsVictim && damageApplied) ? 1.0 : 0.0);

        v.put("hbDamageApplied", damageApplied ? 1.0 : 0.0);
        v.put("hbTargetPlayer", targetIsPlayer ? 1.0 : 0.0);

        v.put("_cps", st != null ? st.getCps1s() : 10.0);
        // "_ping" is the raw value and may be negative. "pingMs" further down clamps it, so -1
        // gives _ping -1 and pingMs 0.
        v.put("_ping", pingMs);
        v.put("hbLiquidContext", liquidCombatContext ? 1.0 : 0.0);
        v.put("hbEffectMotionContext", effectMotionContext ? 1.0 : 0.0);
        // The same flag is written under two keys.
        v.put("reachEffectMotionContext", effectMotionContext ? 1.0 : 0.0);

        // Only counts reach beyond the ray distance. Reach 3.1 with ray 2.8 gives 0.3. Reach below
        // the ray distance, or a negative ray distance, gives 0.
        v.put("hbReachOverRay", rayDistance >= 0.0 ? Math.max(0.0, reach - rayDistance) : 0.0);
        // Both factors are clamped before multiplying, so a 10° angle at reach 3.0 gives 30, and
        // any negative factor gives 0.
        v.put("hbAimReachProduct", Math.max(0.0, aimAngleDeg) * Math.max(0.0, reach));
        // Reach 3.0 gives 0.36, and reach at or below 2.64 gives 0.
        v.put("hbBorderlineReachMargin", Math.max(0.0, reach - 2.64));

        v.put("hbMissPressure1s", st.getHitboxMissPressure1s());
        v.put("hbNearMissRatio1s", st.getHitboxNearMissRatio1s());
        v.put("hbChaseLegitScore1s", st.getPursuitChaseLegitScore1s());
        v.put("hbChaseReachLeniencyScore1s", st.getPursuitChaseReachLeniencyScore1s());
        v.put("hbSharpTurnLegitScore1s", st.getSharpTurnLegitScore1s());
        v.put("hbMotionNoiseScore1s", st.getHitboxMotionNoiseScore1s());
        v.put("hbStrafeCorrectionScore1s", st.getHitboxStrafeCorrectionScore1s());

        v.put("pingMs", pingMs < 0 ? 0.0 : pingMs);

        v.put("hits1s", st.getHits1s());
        v.put("attempts1s", st.getAttackAttempts1s());
        v.put("targets2s", st.getDistinctTargets2s());

        v.put("angleMean1s", st.getAngleMean1s());
        v.put("angleStd1s", st.getAngleStd1s());
        v.put("angleMin1s", st.getAngleMin1s());
        v.put("angleBelow5Frac1s", st.getAngleBelow5Frac1s());
        v.put("angleBelow10Frac1s", st.getAngleBelow10Frac1s());
        v.put("aimSnaps1s", st.getAimSnaps1s());

        v.put("speedXZ", st.speedXZ);
        v.put("accelXZ", st.accelXZ);
        v.put("onGround", st.onGround ? 1.0 : 0.0);

        // These are magnitudes. The signed yaw and pitch deltas, accelerations and jerks are
        // repeated under the shard* keys below.
        v.put("deltaYaw", Math.abs(st.deltaYaw));
        v.put("deltaPitch", Math.abs(st.deltaPitch));
        v.put("yawSpeed", st.yawSpeedDegPerSec);
        v.put("pitchSpeed", st.pitchSpeedDegPerSec);
        v.put("yawAccel", st.yawAccel);
        v.put("pitchAccel", st.pitchAccel);
        v.put("yawJerk", st.yawJerk);
        v.put("pitchJerk", st.pitchJerk);

        v.put("shardDeltaYaw", st.deltaYaw);
        v.put("shardDeltaPitch", st.deltaPitch);
        v.put("shardAccelYaw", st.yawAccel);
        v.put("shardAccelPitch", st.pitchAccel);
        v.put("shardJerkYaw", st.yawJerk);
        v.put("shardJerkPitch", st.pitchJerk);
        // A NaN move yaw is written as 0.
        v.put("moveYaw", Float.isNaN(st.moveYaw) ? 0.0 : st.moveYaw);
        v.put("headMoveYawDiff", Math.abs(st.headMoveYawDiff));
        v.put("gcdYaw", st.gcdYawScaled);
        v.put("gcdPitch", st.gcdPitchScaled);
        // The GCD values appear both signed (gcdYaw/gcdPitch) and as absolute values here.
        v.put("shardGcdErrorYaw", Math.abs(st.gcdYawScaled));
        v.put("shardGcdErrorPitch", Math.abs(st.gcdPitchScaled));

        // Profile-aware z-scores
        v.put("zReach", st.profile.zReach(reach));
        v.put("zAngle", st.profile.zAngle(aimAngleDeg));
        v.put("zYawSpeed", st.profile.zYawSpeed(st.yawSpeedDegPerSec));
        v.put("zPitchSpeed", st.profile.zPitchSpeed(st.pitchSpeedDegPerSec));

        v.put("postAttackSnaps1s", st.getSnapAfterAttack1s());
        v.put("badPreAngleAttacks1s", st.getBadPreAngleAttacks1s());
        v.put("attemptAngleMean1s", st.getAttemptAngleMean1s());
        v.put("attemptAngleStd1s", st.getAttemptAngleStd1s());
        v.put("attemptAngleBelow5Frac1s", st.getAttemptAngleBelow5Frac1s());
        v.put("attemptAngleBelow10Frac1s", st.getAttemptAngleBelow10Frac1s());
        v.put("attackYawSpeedMax1s", st.getAttackYawSpeedMax1s());
        v.put("attackPitchSpeedMax1s", st.getAttackPitchSpeedMax1s());
        v.put("attackHeadMoveYawDiffMean1s", st.getAttackHeadMoveYawDiffMean1s());
        v.put("yawSignChanges1s", st.getYawSignChanges1s());
        v.put("pitchSignChanges1s", st.getPitchSignChanges1s());
        v.put("yawJerkAbsMean1s", st.getYawJerkAbsMean1s());
        v.put("pitchJerkAbsMean1s", st.getPitchJerkAbsMean1s());

        v.put("trackSamples1s", st.getTrackSamples1s());
        v.put("trackAngleMean1s", st.getTrackAngleMean1s());
        v.put("trackAngleStd1s", st.getTrackAngleStd1s());
        v.put("trackAngleMin1s", st.getTrackAngleMin1s());
        v.put("trackLockFrac1p5_1s", st.getTrackLockFracUnder1p5_1s());
        v.put("trackLockFrac2p5_1s", st.getTrackLockFracUnder2p5_1s());
        v.put("trackLockFrac4_0_1s", st.getTrackLockFracUnder4_0_1s());
        v.put("trackAngleMax1s", st.getTrackAngleMax1s());
        v.put("trackCursorYawMean1s", st.getTrackCursorYawSpeedMean1s());
        v.put("trackCursorPitchMean1s", st.getTrackCursorPitchSpeedMean1s());
        v.put("trackTargetMove1s", st.getTrackTargetMove1s());
        v.put("trackStrongMovingTargetMagnet1s", 0.0);

        v.put("pursuitSamples1s", st.getPursuitSamples1s());
        v.put("pursuitDistMean1s", st.getPursuitDistMean1s());
        v.put("pursuitDistMin1s", st.getPursuitDistMin1s());
        v.put("pursuitApproachMean1s", st.getPursuitApproachMean1s());
        v.put("pursuitApproachMax1s", st.getPursuitApproachMax1s());
        v.put("pursuitApproachFrac1s", st.getPursuitApproachFrac1s());
        v.put("pursuitAlignMean1s", st.getPursuitAlignMean1s());
        v.put("pursuitAlignStd1s", st.getPursuitAlignStd1s());
        v.put("pursuitStrafeFrac1s", st.getPursuitStrafeFrac1s());
        v.put("pursuitCloseFrac1s", st.getPursuitCloseFrac1s());

        v.put("kaRotSamples1s", st.getRotSamples1s());
        v.put("kaYawDeltaMean1s", st.getYawDeltaAbsMean1s());
        v.put("kaYawDeltaStd1s", st.getYawDeltaAbsStd1s());
        v.put("kaYawDeltaMax1s", st.getYawDeltaAbsMax1s());
        v.put("kaPitchDeltaMean1s", st.getPitchDeltaAbsMean1s());
        v.put("kaPitchDeltaStd1s", st.getPitchDeltaAbsStd1s());
        v.put("kaPitchDeltaMax1s", st.getPitchDeltaAbsMax1s());
        v.put("kaYawSpeedMean1s", st.getYawSpeedMean1s());
        v.put("kaYawSpeedStd1s", st.getYawSpeedStd1s());
        v.put("kaPitchSpeedMean1s", st.getPitchSpeedMean1s());
        v.put("kaPitchSpeedStd1s", st.getPitchSpeedStd1s());
        v.put("kaYawAccelMean1s", st.getYawAccelAbsMean1s());
        v.put("kaPitchAccelMean1s", st.getPitchAccelAbsMean1s());
        v.put("kaYawPitchRatio1s", st.getYawPitchDeltaRatio1s());
        v.put("kaYawPitchSyncFrac1s", st.getYawPitchSyncFrac1s());
        v.put("kaAttackYawSpeedMean1s", st.getAttackYawSpeedMean1s());
        v.put("kaAttackPitchSpeedMean1s", st.getAttackPitchSpeedMean1s());
        v.put("kaAttackHeadMoveDiffMax1s", st.getAttackHeadMoveYawDiffMax1s());
        v.put("kaAttackHeadMoveDiffStd1s", st.getAttackHeadMoveYawDiffStd1s());
        v.put("kaTrackAngleRange1s", st.getTrackAngleRange1s());
        v.put("kaTrackYawSpeedMean1s", st.getTrackYawSpeedMean1s());
        v.put("kaTrackPitchSpeedMean1s", st.getTrackPitchSpeedMean1s());
        v.put("kaTrackLockRun2p5_1s", st.getTrackLockLongestRunFrac2p5_1s());
        return v;
    }
}
