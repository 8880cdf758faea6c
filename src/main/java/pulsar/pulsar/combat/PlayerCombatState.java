/*
 * Collects one player's combat telemetry and turns it into windowed statistics and heuristic
 * scores in the range 0 to 1. Raw events come in through onMovePacket, the attack and hit
 * callbacks, onPostRotationUpdate, onMagnetTrackingUpdate, onPursuitUpdate and the record*
 * methods, and they fill timestamped deques. trimOld evicts old entries from those deques using
 * System.currentTimeMillis, so callers should pass timestamps on that same clock. Almost every
 * getter trims before reading. A tracked target, set on attacks and hits, expires two seconds
 * after its last refresh and gates the pursuit and track sampling. Only a few fields are volatile,
 * and the deques have no synchronization.
 */
package pulsar.pulsar.combat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * All fields are public, so any caller can read or overwrite them directly. Derived values such as
 * speedXZ, deltaYaw and the GCDs only change when onMovePacket runs. The windowed deques only
 * shrink when trimOld runs.
 */
public final class PlayerCombatState {
    /**
     * 15 × 60 × 1000 = 900000 ms. Cheat-chance samples older than this are dropped by
     * trimChance15m, which uses the caller's clock and not trimOld's.
     */
    public static final long HOLO_WINDOW_MS_LOCAL = 15 * 60 * 1000L;
    /**
     * This is the half-life for decaySuspicionMemory. After 15 minutes a stored value of 0.8 falls
     * to 0.4, and after 30 minutes it falls to 0.2.
     */
    public static final long SUSPICION_MEMORY_HALF_LIFE_MS_LOCAL = 15 * 60 * 1000L;
    /**
     * Each PendingAttack is watched for 300 ms of rotation updates after the attempt. After that,
     * onPostRotationUpdate resolves it.
     */
    public static final long POST_ATTACK_WINDOW_MS_LOCAL = 300L;
    /**
     * snapshotInterHitMotion01 returns the full carried value up to 1600 ms after the last hit,
     * then tapers it linearly.
     */
    public static final long INTER_HIT_TRACK_WINDOW_MS_LOCAL = 1600L;
    /**
     * Past 2400 ms since the last hit, onInterHitMotionSample stops sampling and only decays. This
     * is also where the taper in snapshotInterHitMotion01 reaches zero: 2400 − 1600 = 800 ms of
     * linear fade.
     */
    public static final long INTER_HIT_TRACK_IDLE_RESET_MS_LOCAL = 2400L;
    public final java.util.UUID playerId;

    // ===== FAIL TRACKING (для KillAura heuristic/punish) =====
    public long failCount = 0L;

    public final ArrayDeque<Long> failWindow = new ArrayDeque<>();

    // ===== SERVER WINDOW =====
    public volatile int serverActiveFails = 0;
    public volatile boolean serverPunishNow = false;

    // Only the server-side counter is used; now/ttlMs are ignored.
    public int liveFails(long now, long ttlMs) {
        // A negative counter is reported as zero.
        return Math.max(0, serverActiveFails);
    }

    public long lastFailAtMs = 0L;

    // ===== FAST-FAIL & PUNISH =====
    public volatile boolean failPending = false;
    public volatile String failPendingType = "killaura";
    // ===== AUTO-PUNISH milestones =====
    public long lastPunishFailMilestone = 0L;

    // ===== MOVEMENT TRACKING =====
    public double lastX = Double.NaN, lastY = Double.NaN, lastZ = Double.NaN;
    /**
     * lastX, lastY and lastZ start as NaN, which onMovePacket and onPursuitUpdate read as "no
     * position yet". lastPosMs is the time of that position and the base for the next speed step.
     */
    public long lastPosMs = 0L;

    /**
     * This is the capacity of the position ring buffer below. After 40 pushes, the oldest slot is
     * overwritten.
     */
    public static final int POS_HISTORY = 40;
    /**
     * These four arrays are parallel. Slot posHistIdx holds the newest sample. Once posHistCount
     * reaches 40, the oldest sample is at (posHistIdx + 1) % 40.
     */
    public final long[] posHistMs = new long[POS_HISTORY];
    public final double[] posHistX = new double[POS_HISTORY];
    public final double[] posHistY = new double[POS_HISTORY];
    public final double[] posHistZ = new double[POS_HISTORY];
    /**
     * The index starts at −1, so the first push lands in slot 0. posHistCount stops growing at
     * POS_HISTORY.
     */
    public int posHistIdx = -1;
    public int posHistCount = 0;

    /**
     * Advances the index first and then writes, so posHistIdx always points at the newest entry.
     * For example, the 41st push wraps to slot 0 and replaces the oldest sample.
     */
    public void pushPosHistory(long now, double x, double y, double z) {
        posHistIdx = (posHistIdx + 1) % POS_HISTORY;
        posHistMs[posHistIdx] = now;
        posHistX[posHistIdx] = x;
        posHistY[posHistIdx] = y;
        posHistZ[posHistIdx] = z;
        if (posHistCount < POS_HISTORY) posHistCount++;
    }

    /**
     * This is horizontal distance divided by the elapsed seconds between position packets, as set
     * in onMovePacket. It keeps its last value while no position arrives.
     */
    public double speedXZ = 0.0;
    public double lastSpeedXZ = 0.0;
    /**
     * The change in speedXZ per second between the last two position packets. It is signed, so
     * deceleration is negative.
     */
    public double accelXZ = 0.0;

    // ===== LOOK TRACKING =====
    public float lastYaw = Float.NaN, lastPitch = Float.NaN;
    /**
     * The time of the last rotation packet. lastYaw stays NaN until the first rotation arrives,
     * and derivatives are only computed after that.
     */
    public long lastLookMs = 0L;

    /**
     * The yaw delta is wrapped into [−180, 180) by wrapDegrees. The pitch delta is a plain
     * difference with no wrapping.
     */
    public float deltaYaw = 0f;
    public float deltaPitch = 0f;

    /**
     * These are absolute angular speeds in degrees per second. The acceleration and jerk below are
     * finite differences of these, not of the signed deltas.
     */
    public double yawSpeedDegPerSec = 0.0;
    public double pitchSpeedDegPerSec = 0.0;

    /**
     * Signed change of the absolute speed per second. A turn that slows down gives a negative
     * value.
     */
    public double yawAccel = 0.0;
    public double pitchAccel = 0.0;

    /**
     * Signed change of the acceleration per second. RotStamp stores its magnitude for the jerk
     * means.
     */
    public double yawJerk = 0.0;
    public double pitchJerk = 0.0;

    /**
     * These hold the previous speed and acceleration so the next rotation packet can form
     * differences. They persist across packets and are never reset here.
     */
    public double lastYawSpeed = 0.0;
    public double lastPitchSpeed = 0.0;
    public double lastYawAccel = 0.0;
    public double lastPitchAccel = 0.0;

    // Head-body (MOVE_LOOK) baseline.
    // Note: moveYaw is inferred from position deltas (not exact), but good enough for "sticky head" style checks.
    public float moveYaw = Float.NaN;
    /**
     * The wrapped difference between the current look yaw and moveYaw. It is only refreshed when a
     * rotation arrives and a move yaw exists. For example, looking at 10° while moving at 100°
     * gives −90.
     */
    public float headMoveYawDiff = 0f;

    // GCD tracking
    public long gcdYawScaled = 0L;
    /**
     * These are running GCDs of |delta| × 10000 rounded, built by updateGcd. For example, steps of
     * 0.15° and 0.45° give 1500 and 4500, so the GCD is 1500. Nothing in this class resets them,
     * so after the first nonzero step they only stay or shrink.
     */
    public long gcdPitchScaled = 0L;

    // ===== MISC =====
    public boolean onGround = false;

    // ===== CPS TRACKING =====
    public final ArrayDeque<Long> armSwingsMs = new ArrayDeque<>();

    // ===== HITS =====
    public final ArrayDeque<Long> hitsMs = new ArrayDeque<>();

    // ===== ROT quality 1s =====
    public final ArrayDeque<RotStamp> rot1s = new ArrayDeque<>();
    /**
     * Attack attempts are only added when at least one arm swing exists in the last 1.1 s (see
     * onAttackAttempt).
     */
    public final ArrayDeque<Long> attackAttemptsMs = new ArrayDeque<>();
    /**
     * Holds a target per actual hit for 2.1 s. It feeds getDistinctTargets2s.
     */
    public final ArrayDeque<TargetStamp> targets2s = new ArrayDeque<>();

    // AIM 1s
    public final ArrayDeque<AimStamp> aimAngles1s = new ArrayDeque<>();
    /**
     * Holds timestamps of angle drops flagged by onAimSample. lastAimAngleDeg stays NaN until the
     * first sample, so the first sample can never be a snap.
     */
    public final ArrayDeque<Long> aimSnaps1s = new ArrayDeque<>();
    public double lastAimAngleDeg = Double.NaN;

    // ATTACK ROT STATS 1s
    public final ArrayDeque<AttackStamp> attackStamps1s = new ArrayDeque<>();

    // SNAP / TIMING SIGNAL 1s
    public final ArrayDeque<Long> badPreAngleMs = new ArrayDeque<>(); // pre >= 35
    /**
     * Entries are added at the attack timestamp. For a window-end resolution this can be up to 300
     * ms before the moment it is recorded, so it ages out of the 1.1 s window sooner.
     */
    public final ArrayDeque<Long> snapAfterAttackMs = new ArrayDeque<>(); // smooth snap after attack
    /**
     * One entry is added per attempt that has a non-null target. onPostRotationUpdate resolves and
     * removes entries after 300 ms, and trimOld discards any entry still present after 3 s without
     * counting it.
     */
    public final ArrayDeque<PendingAttack> pendingAttacks = new ArrayDeque<>();
    /**
     * Reach attempts are kept for 1.1 s and are searched newest-first by
     * getRecentAttemptReachStamp.
     */
    public final ArrayDeque<AttemptReachStamp> attemptReach1s = new ArrayDeque<>();
    // reach samples
    public final ArrayDeque<Long> reachMedMs = new ArrayDeque<>();
    /**
     * These hold timestamps of reach samples that beat the medium or high soft envelope in
     * recordReachSample. Both are kept for 1.1 s, and a single sample can land in both.
     */
    public final ArrayDeque<Long> reachHighMs = new ArrayDeque<>();
    // hitbox miss samples
    public final ArrayDeque<Long> hitboxMissMs = new ArrayDeque<>();
    /**
     * The strict and near-miss windows live 1.25 s, the wide window 2.1 s and the deep window 3.2
     * s, so wider misses keep influencing getHitboxMissPressure1s for longer.
     */
    public final ArrayDeque<Long> hitboxNearMissMs = new ArrayDeque<>();
    public final ArrayDeque<Long> hitboxWideMissMs = new ArrayDeque<>();
    public final ArrayDeque<Long> hitboxDeepMissMs = new ArrayDeque<>();
    /**
     * Ping samples are kept for 4.5 s and feed the average, jitter, max and laggy-context checks.
     */
    public final ArrayDeque<PingSample> ping4s = new ArrayDeque<>();
    /**
     * Both through-blocks flag windows keep timestamps for 3.2 s.
     */
    public final ArrayDeque<Long> throughBlockFlags3s = new ArrayDeque<>();
    public final ArrayDeque<Long> combatGateThroughBlocksFlags3s = new ArrayDeque<>();

    /**
     * Negative ping values are floored to 0 when stored. recordPingSample already rejects negative
     * input before building one.
     */
    public static final class PingSample {
        final long ms;
        final int pingMs;
        PingSample(long ms, int pingMs) {
            this.ms = ms;
            this.pingMs = Math.max(0, pingMs);
        }
    }
    /**
     * An immutable row of the per-hit history. Every score is clamped to [0, 1] on construction.
     * The shorter constructors default detect to false and set both display values to cheat01.
     */
    public static final class HitHistoryLine {
        public final long ms;
        public final String time;
        public final String target;
        public final double cheat01;
        public final double r01;
        public final double k01;
        public final boolean detect;
        public final double displayIndex;
        public final double displayHeat;
        public HitHistoryLine(long ms, String time, String target, double cheat01, double r01, double k01) {
            this(ms, time, target, cheat01, r01, k01, false);
        }
        public HitHistoryLine(long ms, String time, String target, double cheat01, double r01, double k01, boolean detect) {
            this(ms, time, target, cheat01, r01, k01, detect, cheat01, cheat01);
        }
        public HitHistoryLine(long ms, String time, String target, double cheat01, double r01, double k01, boolean detect, double displayIndex, double displayHeat) {
            this.ms = ms;
            this.time = time;
            this.target = target;
            this.cheat01 = clamp(cheat01, 0.0, 1.0);
            this.r01 = clamp(r01, 0.0, 1.0);
            this.k01 = clamp(k01, 0.0, 1.0);
            this.detect = detect;
            this.displayIndex = clamp(displayIndex, 0.0, 1.0);
            this.displayHeat = clamp(displayHeat, 0.0, 1.0);
        }
    }

    /**
     * The history is bounded at 1000 rows, and the oldest row is dropped first.
     */
    public final ArrayDeque<HitHistoryLine> lastHits = new ArrayDeque<>();

    public void recordHitHistory(long nowMs, String time, String target, double cheat01, double pReach01, double pKillaura01) {
        recordHitHistory(nowMs, time, target, cheat01, pReach01, pKillaura01, false);
    }

    public void recordHitHistory(long nowMs, String time, String target, double cheat01, double pReach01, double pKillaura01, boolean detect) {
        recordHitHistory(nowMs, time, target, cheat01, pReach01, pKillaura01, detect, cheat01, cheat01);
    }

    /**
     * A positive reach probability may grow at most to max(0.2, 1.5 × the previous row's r01). For
     * example, if the previous r01 is 0.1, a new 0.9 is stored as 0.2. If the previous r01 is 0.4,
     * the cap is 0.6. Zero or negative values skip the cap and are clamped to 0.
     */
    public void recordHitHistory(long nowMs, String time, String target, double cheat01, double pReach01, double pKillaura01, boolean detect, double displayIndex, double displayHeat) {
        if (!lastHits.isEmpty()) {
            HitHistoryLine prev = lastHits.peekLast();
            if (pReach01 > 0.0) {
                pReach01 = Math.min(pReach01, Math.max(0.2, prev.r01 * 1.5));
            }
        }
        lastHits.addLast(new HitHistoryLine(nowMs, time, target, cheat01, pReach01, pKillaura01, detect, displayIndex, displayHeat));
        while (lastHits.size() > 1000) lastHits.pollFirst();
    }

    /**
     * The target currently followed by track and pursuit sampling, and the time it expires.
     * setTrackingTarget refreshes the expiry. trimOld and onMagnetTrackingUpdate clear the target
     * once it has expired.
     */
    public UUID trackingTargetUuid = null;
    public long trackingTargetUntilMs = 0L;
    /**
     * Pursuit stamps are kept for 1.1 s. They are cleared when the target changes or when
     * onPursuitUpdate sees that the target has expired.
     */
    public final ArrayDeque<PursuitStamp> pursuit1s = new ArrayDeque<>();
    /**
     * These hold the last horizontal step and its duration from onMovePacket. onPursuitUpdate only
     * trusts them for alignment when the step took 0.35 s or less.
     */
    public double lastMoveDx = 0.0;
    public double lastMoveDz = 0.0;
    public double lastMoveDtSec = 0.0;
    /**
     * NaN means there is no previous distance, so the next pursuit sample reports zero approach
     * speed.
     */
    public double lastPursuitDistXZ = Double.NaN;
    public long lastPursuitMs = 0L;
    /**
     * Both fields start at construction time, so idle and no-strafe durations are measured from
     * when this state was created until the first real move or strafe.
     */
    public long lastSelfMoveMs = System.currentTimeMillis();
    public long lastStrafeMs = System.currentTimeMillis();
    /**
     * Updated by arm swings and actual hits. isSelfStationaryOrAfk reads it.
     */
    public long lastCombatActionMs = 0L;
    public long lastJumpMs = 0L;
    public long lastLandMs = 0L;
    public long lastRiptideSeenMs = 0L;
    /**
     * While now is at or before this time, horizontal steps do not count as self movement, and
     * rises do not count as jumps.
     */
    public long externalMotionUntilMs = 0L;
    public long lastActualHitMs = 0L;
    /**
     * These hold the most recent attacker and damage time, plus a shield deadline that
     * markDamagedByOpponent can only push later.
     */
    public long lastDamagedByPlayerMs = 0L;
    public UUID lastDamagedByPlayerUuid = null;
    public long suspiciousOpponentShieldUntilMs = 0L;
    /**
     * This is per-menu movement tracking. onInventoryMenuOpened and onInventoryMenuClosed both
     * reset it, and the accessors below report neutral values while the menu is closed.
     */
    public boolean inventoryMenuOpen = false;
    public long inventoryMenuOpenMs = 0L;
    public boolean inventoryMenuOpenedDuringJump = false;
    public double inventoryHorizDistanceSinceOpen = 0.0;
    public long inventoryLastMoveSinceOpenMs = 0L;
    public boolean inventoryMovePostLandWarnPending = false;
    public long inventoryMovePostLandArmMs = 0L;
    public long inventoryMovePostLandLandedMs = 0L;
    public String inventoryMovePostLandContext = "inventory";
    public long inventoryEnvironmentalIgnoreUntilMs = 0L;
    /**
     * Slow-item use state. slowUseStartMs is 0 when no use is in progress.
     */
    public boolean usingSlowItem = false;
    public long slowUseStartMs = 0L;
    public long lastSlowUseSeenMs = 0L;

    /**
     * These hold the latest server through-blocks measurement. The getters treat it as live for
     * 2.2 s after serverThroughBlocksSignalMs.
     */
    public long serverThroughBlocksSignalMs = 0L;
    public double serverThroughBlocksGap = 0.0;
    public double serverThroughBlocksSamples = 0.0;
    public double serverThroughBlocksTotalSamples = 0.0;

    /**
     * The carry and peak of the inter-hit motion signal, plus the time of its last sample.
     * lastInterHitMotionForHit01 freezes the snapshot taken when an actual hit lands.
     */
    public double interHitMotionCarry01 = 0.0;
    public double interHitMotionPeak01 = 0.0;
    public long interHitMotionLastSampleMs = 0L;
    public double lastInterHitMotionForHit01 = 0.0;
    /**
     * Track stamps are kept for 1.1 s. The last target position and its time are used to measure
     * target movement between consecutive updates.
     */
    public final ArrayDeque<TrackStamp> track1s = new ArrayDeque<>();
    public Vector lastTrackTargetPos = null;
    public long lastTrackPosMs = 0L;
    public double lastRawProb = 0.0;
    public final DecisionState decision = new DecisionState();
    public final BehaviorProfile profile = new BehaviorProfile();
    /**
     * These hold up to 15 minutes of cheat-chance samples and a cached average that is recomputed
     * at most every 400 ms.
     */
    public final ArrayDeque<ChanceSample> chance15m = new ArrayDeque<>();
    public double cachedChance15m = 0.0;
    public long lastChanceCalcMs = 0L;
    /**
     * The suspicion memory value. A timestamp of 0 means decay has not started yet, and the first
     * decay call only stamps the time.
     */
    public double suspicionMemory01 = 0.0;
    public long suspicionMemoryUpdatedMs = 0L;

    /**
     * Clamps the chance into [0, 1], appends it, and trims by the supplied time. It does not
     * refresh the cached average, so getCheatChance15mAvg01 can return a stale value for up to 400
     * ms.
     */
    public void recordCheatChanceSample(long nowMs, double chance01) {
        chance15m.addLast(new ChanceSample(nowMs, clamp(chance01, 0.0, 1.0)));
        trimChance15m(nowMs);
    }

    /**
     * Returns the cached value when it was computed less than 400 ms ago. Otherwise it trims and
     * returns the plain mean. For example, samples of 0.2, 0.4 and 0.9 average 0.5. An empty
     * window caches and returns 0.
     */
    public double getCheatChance15mAvg01(long nowMs) {
        if (nowMs - lastChanceCalcMs < 400) return cachedChance15m;
        trimChance15m(nowMs);
        if (chance15m.isEmpty()) {
            cachedChance15m = 0.0;
            lastChanceCalcMs = nowMs;
            return 0.0;
        }
        double sum = 0.0;
        for (ChanceSample s : chance15m) sum += s.chance01;
        cachedChance15m = sum / chance15m.size();
        lastChanceCalcMs = nowMs;
        return cachedChance15m;
    }

    /**
     * Removes samples strictly older than 900000 ms relative to nowMs. It relies on samples being
     * appended in time order, because it stops at the first young one.
     */
    public void trimChance15m(long nowMs) {
        while (!chance15m.isEmpty() && nowMs - chance15m.peekFirst().ms > HOLO_WINDOW_MS_LOCAL) {
            chance15m.pollFirst();
        }
    }

    /**
     * Applies the pending decay first, so reading the value also advances its timestamp.
     */
    public double getSuspicionMemory01(long nowMs) {
        decaySuspicionMemory(nowMs);
        return clamp(suspicionMemory01, 0.0, 1.0);
    }

    /**
     * Combines the new value like an independent probability: m + a × (1 − m). For example, m =
     * 0.5 and a = 0.4 gives 0.7. Repeated adds approach 1 but never pass it. A non-positive add
     * still applies the decay.
     */
    public void addSuspicionMemory(long nowMs, double add01) {
        decaySuspicionMemory(nowMs);
        double add = clamp(add01, 0.0, 1.0);
        if (add <= 0.0) return;
        suspicionMemory01 = clamp(suspicionMemory01 + add * (1.0 - suspicionMemory01), 0.0, 1.0);
    }

    /**
     * Sets the value and its timestamp without decaying. The next decay runs from snapshotMs. A
     * snapshot time of 0 or less is stored as 0, so the next decay only restamps the time.
     */
    public void restoreSuspicionMemory(long snapshotMs, double value01) {
        suspicionMemory01 = clamp(value01, 0.0, 1.0);
        suspicionMemoryUpdatedMs = Math.max(0L, snapshotMs);
    }

    /**
     * Uses exponential decay, value × 0.5^(dt / half-life). For example, 0.8 becomes about 0.566
     * after 7.5 minutes and 0.4 after 15 minutes. A non-positive nowMs does nothing. A clock that
     * runs backwards leaves both the value and the timestamp unchanged.
     */
    public void decaySuspicionMemory(long nowMs) {
        if (nowMs <= 0L) return;
        if (suspicionMemoryUpdatedMs <= 0L) {
            suspicionMemoryUpdatedMs = nowMs;
            return;
        }
        long dt = Math.max(0L, nowMs - suspicionMemoryUpdatedMs);
        if (dt <= 0L) return;
        double factor = Math.pow(0.5, (double) dt / (double) SUSPICION_MEMORY_HALF_LIFE_MS_LOCAL);
        suspicionMemory01 = clamp(suspicionMemory01 * factor, 0.0, 1.0);
        suspicionMemoryUpdatedMs = nowMs;
    }

    public static class ChanceSample {
        final long ms;
        final double chance01;
        ChanceSample(long ms, double chance01) {
            this.ms = ms;
            this.chance01 = chance01;
        }
    }

    // ===== LAST 5 HIT CHANCES =====
    public final ArrayDeque<Double> last5HitChance01 = new ArrayDeque<>();

    /**
     * Keeps only the five most recent clamped chances, with the oldest first.
     */
    public void recordLastHitChance01(double chance01) {
        last5HitChance01.addLast(clamp(chance01, 0.0, 1.0));
        while (last5HitChance01.size() > 5) last5HitChance01.pollFirst();
    }

    /**
     * Returns a copy, so callers cannot change the stored deque.
     */
    public List<Double> getLast5HitChances01() {
        return new ArrayList<>(last5HitChance01);
    }

    /**
     * Drops attempts with no target or with a reach outside (0, 6]. Stored stamps expire after 1.1
     * s in trimOld.
     */
    public void recordAttemptReach(long now, UUID targetUuid, double reach, double rayDist, int pingMs, double aimAngleDeg) {
        if (targetUuid == null) return;
        if (reach <= 0.0 || reach > 6.0) return;
        attemptReach1s.addLast(new AttemptReachStamp(now, targetUuid, reach, rayDist, pingMs, aimAngleDeg));
        trimOld();
    }

    /**
     * Walks from newest to oldest. It stops at the first stamp older than windowMs and returns the
     * newest stamp for the given target. Ages use the caller's now, but eviction uses the wall
     * clock, so a windowMs above 1100 finds nothing older than about 1.1 s.
     */
    public AttemptReachStamp getRecentAttemptReachStamp(UUID targetUuid, long now, long windowMs) {
        if (targetUuid == null) return null;
        trimOld();
        java.util.Iterator<AttemptReachStamp> it = attemptReach1s.descendingIterator();
        while (it.hasNext()) {
            AttemptReachStamp s = it.next();
            long age = now - s.ms;
            if (age > windowMs) break;
            if (targetUuid.equals(s.targetUuid)) return s;
        }
        return null;
    }

    /**
     * Returns the reach of that stamp, or null when no stamp for the target is within the window.
     */
    public java.lang.Double getRecentAttemptReach(UUID targetUuid, long now, long windowMs) {
        AttemptReachStamp s = getRecentAttemptReachStamp(targetUuid, now, windowMs);
        return s == null ? null : Double.valueOf(s.reach);
    }

    /**
     * A negative ping means no sample. The call then only trims.
     */
    public void recordPingSample(long now, int pingMs) {
        if (pingMs < 0) {
            trimOld();
            return;
        }
        ping4s.addLast(new PingSample(now, pingMs));
        trimOld();
    }

    /**
     * The mean ping over the 4.5 s window, or 0 when the window is empty.
     */
    public double getRecentPingAvgMs() {
        trimOld();
        if (ping4s.isEmpty()) return 0.0;
        double sum = 0.0;
        for (PingSample s : ping4s) sum += s.pingMs;
        return sum / ping4s.size();
    }

    /**
     * The mean absolute change between consecutive samples. For example, pings of 100, 120 and 110
     * give (20 + 10) / 2 = 15. Fewer than two samples give 0.
     */
    public double getRecentPingJitterMs() {
        trimOld();
        if (ping4s.size() < 2) return 0.0;
        PingSample prev = null;
        double sum = 0.0;
        int n = 0;
        for (PingSample s : ping4s) {
            if (prev != null) {
                sum += Math.abs(s.pingMs - prev.pingMs);
                n++;
            }
            prev = s;
        }
        return n <= 0 ? 0.0 : (sum / n);
    }

    /**
     * The highest ping in the window, or 0 when it is empty.
     */
    public int getRecentPingMaxMs() {
        trimOld();
        int out = 0;
        for (PingSample s : ping4s) out = Math.max(out, s.pingMs);
        return out;
    }

    /**
     * Returns true if any one of the three thresholds is met. For example, an average of 90 ms
     * with 30 ms jitter is laggy because of the jitter alone. Without samples it returns false.
     */
    public boolean isLaggyCombatContext() {
        trimOld();
        if (ping4s.isEmpty()) return false;
        double avg = getRecentPingAvgMs();
        double jitter = getRecentPingJitterMs();
        int max = getRecentPingMaxMs();
        return avg >= 140.0 || jitter >= 28.0 || max >= 210;
    }

    /**
     * Without a HitInfo, the effect-motion exemption, the effect-motion allowance and the chase
     * allowance are all skipped.
     */
    public void recordReachSample(long now, double reach, int pingMs) {
        recordReachSample(now, null, reach, pingMs);
    }

    /**
     * Uses the reach and ping carried by the hit itself.
     */
    public void recordReachSample(long now, HitInfo hit) {
        if (hit == null) return;
        recordReachSample(now, hit, hit.reach, hit.pingMs);
    }

    /**
     * Builds a soft reach envelope from ping, own speed, airborne state and chase context. It then
     * timestamps the sample into the medium and/or high window when the reach exceeds the envelope
     * by more than 0.02.
     */
    public void recordReachSample(long now, HitInfo hit, double reach, int pingMs) {
        // Hits on players inside an effect-motion context: skip borderline reach samples.
        if (hit != null && hit.effectMotionContext && hit.targetIsPlayer && hit.damageApplied) {
            // Only reaches above 4.45 with aim within 12° get through, or above 4.75 when the ray
            // near-missed the victim. Anything else is discarded before any counting.
            if (reach <= 4.45 || hit.rayNearMissVictim && reach <= 4.75 || hit.aimAngleDeg > 12.0) {
                trimOld();
                return;
            }
        }

        // An unknown (negative) ping is treated as 0, which gives no ping allowance.
        double ping = pingMs < 0 ? 0.0 : pingMs;
        // The soft reach envelope grows with ping, effect motion and own speed.
        double pingAllowance = 0.0;
        // These are two overlapping ramps. The first adds up to 0.34 between 50 and 180 ms of
        // ping. The second adds up to 0.26 between 125 and 295 ms. Together they give at most
        // 0.60, plus a flat 0.42 in an effect-motion context.
        pingAllowance += clamp((ping - 50.0) / 130.0, 0.0, 1.0) * 0.34;
        pingAllowance += clamp((ping - 125.0) / 170.0, 0.0, 1.0) * 0.26;
        if (hit != null && hit.effectMotionContext) {
            pingAllowance += 0.42;
        }

        double speedAllowance = 0.0;
        double sp = Math.max(0.0, speedXZ);
        // Own speed from 0.10 to 0.45 adds up to 0.12. Being airborne adds a further 0.04.
        speedAllowance += clamp((sp - 0.10) / 0.35, 0.0, 1.0) * 0.12;
        if (!onGround) speedAllowance += 0.04;

        // For example, with ping 100, speed 0.3 and on ground with no hit context: ping allowance
        // is 0.385 × 0.34 = 0.131 and speed allowance is 0.571 × 0.12 = 0.069. That gives reachMed
        // 3.479 and reachHigh 3.879, so a reach of 3.55 counts only as medium.
        double reachMed = 3.28 + pingAllowance + speedAllowance;
        double reachHigh = 3.68 + pingAllowance + speedAllowance;

        // Widen the envelope further when the hit looks like a chase of a moving target.
        double chaseShield01 = getPursuitChaseReachLeniencyScore1s();
        double chaseLegit01 = Math.max(chaseShield01, getPursuitChaseLegitScore1s());
        double motionNoise01 = getHitboxMotionNoiseScore1s();
        double strafeCorrection01 = getHitboxStrafeCorrectionScore1s();
        // The chase allowance needs a damaging hit on a player, aim within 30°, a chase score of
        // at least 0.26, and a reach no more than 1.34 past the medium envelope. It also needs at
        // least one sign of motion: the target moving, being close, motion noise, or strafe
        // correction.
        boolean chaseBorderlineReach = hit != null
            && hit.targetIsPlayer
            && hit.damageApplied
            && hit.aimAngleDeg <= 30.0
            && chaseLegit01 >= 0.26
            && reach <= reachMed + 1.34
            && (getTrackTargetMove1s() >= 0.10 || getPursuitCloseFrac1s() >= 0.20 || motionNoise01 >= 0.35 || strafeCorrection01 >= 0.42);
        if (chaseBorderlineReach) {
            // The allowance ranges from 0.22 to 1.08. For example, a chase score of 0.5 with noise
            // 0.4 gives 0.22 + 0.32 + 0.088 = 0.628 on the medium envelope and 0.515 (× 0.82) on
            // the high one.
            double chaseAllowance = 0.22
                + 0.64 * chaseLegit01
                + 0.22 * Math.max(motionNoise01, strafeCorrection01);
            reachMed += chaseAllowance;
            reachHigh += chaseAllowance * 0.82;
        }

        // Uses a strict comparison plus a 0.02 margin, so a reach exactly 0.02 above the envelope
        // is not counted.
        if (reach > reachMed + 0.02) reachMedMs.addLast(now);
        if (reach > reachHigh + 0.02) reachHighMs.addLast(now);
        trimOld();
    }

    /**
     * The number of medium-envelope exceedances in the last 1.1 s.
     */
    public int getReachMedCount1s() {
        trimOld();
        return reachMedMs.size();
    }

    /**
     * The number of high-envelope exceedances in the last 1.1 s.
     */
    public int getReachHighCount1s() {
        trimOld();
        return reachHighMs.size();
    }

    /**
     * Classifies a ray miss against the victim into the strict, near, wide and deep windows, but
     * only when reach and aim fall in a ping-adjusted window. Ray hits add nothing and only trim.
     */
    public void recordHitboxSample(long now, HitInfo hit) {
        if (hit == null) return;
        // Hits on players inside an effect-motion context only count in extreme ray cases.
        if (hit.effectMotionContext && hit.targetIsPlayer && hit.damageApplied) {
            // In an effect-motion hit on a player, only misses above 4.65 reach, with no near
            // miss, an expansion tier of 4 or more, and aim within 10° continue.
            if (hit.reach <= 4.65 || hit.rayNearMissVictim || hit.rayExpandTier <= 3 || hit.aimAngleDeg > 10.0) {
                trimOld();
                return;
            }
        }
        double ping = hit.pingMs < 0 ? 0.0 : hit.pingMs;
        // Only misses beyond a minimum reach and within an aim cone count; both bounds tighten with ping.
        double minReach = 2.64;
        double maxAim = 22.0;

        if (hit.targetIsPlayer) {
            minReach += 0.06;
            maxAim -= 0.5;
        }
        if (ping >= 90.0) {
            minReach += clamp((ping - 90.0) / 160.0, 0.0, 1.0) * 0.24;
            maxAim -= clamp((ping - 90.0) / 180.0, 0.0, 1.0) * 2.8;
        }
        if (ping >= 165.0) {
            minReach += 0.12;
            maxAim -= 1.8;
        }
        // At 230 ms ping or more, no hitbox sample is recorded at all.
        if (ping >= 230.0) {
            trimOld();
            return;
        }
        // A sample outside the reach/aim window contributes nothing, not even a near miss.
        boolean missWindow = (hit.reach >= minReach) && (hit.aimAngleDeg <= maxAim);
        if (!missWindow) {
            trimOld();
            return;
        }

        if (!hit.rayIntersectsVictim) {
            boolean nearMiss = hit.rayNearMissVictim;
            // Ray misses during a chase of a moving target are treated as noise.
            double chaseShield01 = Math.max(getPursuitChaseReachLeniencyScore1s(), getPursuitChaseLegitScore1s());
            double motionNoise01 = getHitboxMotionNoiseScore1s();
            double strafeCorrection01 = getHitboxStrafeCorrectionScore1s();
            // Treats a miss as chase noise when it is a damaging hit on a moving or close player,
            // with aim and reach only modestly outside the window, plus a near miss, a low
            // expansion tier or motion signs. It suppresses the strict, near, wide and deep
            // counts.
            boolean chaseRayNoise = hit.targetIsPlayer
                && hit.damageApplied
                && chaseShield01 >= 0.26
                && hit.aimAngleDeg <= Math.min(31.0, maxAim + 9.0)
                && hit.reach <= minReach + 1.42
                && (nearMiss || hit.rayExpandTier <= 3 || motionNoise01 >= 0.35 || strafeCorrection01 >= 0.42)
                && (getTrackTargetMove1s() >= 0.10 || getPursuitCloseFrac1s() >= 0.18 || motionNoise01 >= 0.35);
            // A soft near miss is one that lands just past minReach (within 0.12), with tight aim
            // and tier 0 or 1. It never counts as strict, but it can still count as a near miss
            // below.
            boolean softNearMiss = nearMiss
                && hit.damageApplied
                && hit.reach <= minReach + 0.12
                && hit.aimAngleDeg <= Math.min(16.5, maxAim)
                && hit.rayExpandTier <= 1;

            // A near miss becomes strict only if the ray needed tier 2 or more, or the reach is
            // more than 0.14 past minReach. A plain ray miss is strict unless it is soft or chase
            // noise.
            boolean recordStrictMiss = !softNearMiss
                && !chaseRayNoise
                && (!nearMiss || hit.rayExpandTier >= 2 || hit.reach > minReach + 0.14);

            if (recordStrictMiss) {
                hitboxMissMs.addLast(now);
            }
            // The near-miss count is independent of strict classification. It only needs a ray
            // near miss, ping under 195 ms, reach past minReach, and no chase noise.
            if (!chaseRayNoise && nearMiss && ping < 195.0 && hit.reach > minReach) {
                hitboxNearMissMs.addLast(now);
            }
            // Wider misses at larger distance go into longer-lived windows.
            if (recordStrictMiss && hit.rayExpandTier >= 2 && ping < 175.0 && hit.aimAngleDeg <= maxAim + 3.5 && hit.reach > minReach + 0.04) {
                hitboxWideMissMs.addLast(now);
            }
            // A deep miss needs everything a wide miss needs plus expansion tier 3, ping under 165
            // ms, aim within maxAim + 5° and reach more than 0.08 past minReach. It stays
            // countable for 3.2 s.
            if (recordStrictMiss && hit.rayExpandTier >= 3 && ping < 165.0 && hit.aimAngleDeg <= maxAim + 5.0 && hit.reach > minReach + 0.08) {
                hitboxDeepMissMs.addLast(now);
            }
        }
        trimOld();
    }

    /**
     * The number of strict ray misses in the last 1.25 s.
     */
    public int getHitboxMissCount1s() {
        trimOld();
        return hitboxMissMs.size();
    }

    /*
     * NEAR-MISS = попытка близко к цели, но реально в неё не попала.
     */
    public int getHitboxNearMissCount1s() {
        trimOld();
        return hitboxNearMissMs.size();
    }

    /**
     * The number of wide misses in the last 2.1 s, despite the 2s in the name.
     */
    public int getHitboxWideMissCount2s() {
        trimOld();
        return hitboxWideMissMs.size();
    }

    /**
     * The number of deep misses in the last 3.2 s.
     */
    public int getHitboxDeepMissCount3s() {
        trimOld();
        return hitboxDeepMissMs.size();
    }

    public PlayerCombatState(UUID id) {
        this.playerId = id;
    }

    /**
     * The window is at least 250 ms and only ever extends the deadline. A shorter call never cuts
     * an active window short.
     */
    public void markExternalMotion(long now, long windowMs) {
        long w = Math.max(250L, windowMs);
        externalMotionUntilMs = Math.max(externalMotionUntilMs, now + w);
    }

    /**
     * A null opponent is ignored. Otherwise the attacker is replaced by the newest one, and the
     * shield deadline is pushed out by at least 900 ms but never pulled in.
     */
    public void markDamagedByOpponent(java.util.UUID opponentId, long now, long windowMs) {
        if (opponentId == null) return;
        lastDamagedByPlayerUuid = opponentId;
        lastDamagedByPlayerMs = Math.max(0L, now);
        long w = Math.max(900L, windowMs);
        suspiciousOpponentShieldUntilMs = Math.max(suspiciousOpponentShieldUntilMs, now + w);
    }

    /**
     * Only the most recent attacker matches. It returns true within max(1200, extraMs) of the
     * damage, or until the shield deadline plus extraMs. For example, damage at 0 with a 900 ms
     * window, queried at 1500: false with extraMs 0, true with extraMs 700.
     */
    public boolean wasRecentlyDamagedByOpponent(java.util.UUID opponentId, long now, long extraMs) {
        if (opponentId == null || lastDamagedByPlayerUuid == null) return false;
        if (!opponentId.equals(lastDamagedByPlayerUuid)) return false;
        long pad = Math.max(0L, extraMs);
        if (lastDamagedByPlayerMs > 0L && (now - lastDamagedByPlayerMs) <= Math.max(1200L, pad)) return true;
        return now <= suspiciousOpponentShieldUntilMs + pad;
    }

    /**
     * Returns Long.MAX_VALUE / 4 when there has never been damage, which reads as idle for an
     * extremely long time. A clock behind the stored time gives 0.
     */
    public long getRecentlyDamagedByOpponentIdleMs(long now) {
        if (lastDamagedByPlayerMs <= 0L) return Long.MAX_VALUE / 4L;
        long idle = now - lastDamagedByPlayerMs;
        return idle < 0L ? 0L : idle;
    }

    /**
     * Uses the same sentinel and clamping as the damage idle time. Because lastSelfMoveMs starts
     * at construction, this normally counts from creation until the first credited move.
     */
    public long getSelfMoveIdleMs(long now) {
        if (lastSelfMoveMs <= 0L) return Long.MAX_VALUE / 4L;
        long idle = now - lastSelfMoveMs;
        return idle < 0L ? 0L : idle;
    }

    /**
     * All three idle times must reach the threshold, which is at least 250 ms. For example, with a
     * 1000 ms threshold, moving 1200 ms ago but swinging 400 ms ago returns false.
     */
    public boolean isSelfStationaryOrAfk(long now, long idleMs) {
        long afkIdleMs = Math.max(250L, idleMs);
        long moveIdle = getSelfMoveIdleMs(now);
        if (moveIdle < afkIdleMs) return false;

        long actionIdle = lastCombatActionMs <= 0L ? (Long.MAX_VALUE / 4L) : Math.max(0L, now - lastCombatActionMs);
        if (actionIdle < afkIdleMs) return false;

        long jumpIdle = lastJumpMs <= 0L ? (Long.MAX_VALUE / 4L) : Math.max(0L, now - lastJumpMs);
        if (jumpIdle < afkIdleMs) return false;

        return true;
    }

    /**
     * Records one pursuit sample per call. The distance is measured from the attacker's last
     * packet position to the target's current location. Approach speed is the per-second drop in
     * that distance over at most 350 ms. Expiry clears pursuit data but leaves trackingTargetUuid
     * for trimOld to clear.
     */
    public void onPursuitUpdate(Player attacker, long now) {
        if (trackingTargetUuid == null) return;
        if (now > trackingTargetUntilMs) {
            pursuit1s.clear();
            lastPursuitDistXZ = Double.NaN;
            lastPursuitMs = 0L;
            return;
        }

        Entity e = resolveEntityFast(attacker.getWorld(), trackingTargetUuid);
        if (!(e instanceof LivingEntity)) return;

        if (Double.isNaN(lastX) || Double.isNaN(lastZ)) return;

        Vector tpos = e.getLocation().toVector();
        double tx = tpos.getX() - lastX;
        double tz = tpos.getZ() - lastZ;
        double distXZ = Math.sqrt(tx * tx + tz * tz);
        if (distXZ < 1.0e-6) distXZ = 0.0;

        double approachMps = 0.0;
        if (!Double.isNaN(lastPursuitDistXZ) && lastPursuitMs > 0L) {
            long dtMs = now - lastPursuitMs;
            if (dtMs > 0L && dtMs <= 350L) {
                double dt = dtMs / 1000.0;
                // Positive means closing in. For example, the distance going from 3.0 to 2.8 over
                // 100 ms gives 2.0 per second. Values with magnitude under 0.03 are zeroed as
                // noise.
                approachMps = (lastPursuitDistXZ - distXZ) / dt;
                if (Math.abs(approachMps) < 0.03) approachMps = 0.0;
            }
        }

        // alignCos is the cosine between the last own step and the direction to the target, and
        // strafeAbs is the matching sine. For example, a step of (1, 0) toward a target at (1, 1)
        // gives 0.707 for both, which qualifies as a strafe.
        double alignCos = 0.0;
        double strafeAbs = 0.0;
        double mvx = lastMoveDx;
        double mvz = lastMoveDz;
        double mvLen = Math.sqrt(mvx * mvx + mvz * mvz);
        double tvLen = Math.sqrt(tx * tx + tz * tz);
        if (mvLen >= 1.0e-4 && tvLen >= 1.0e-4 && lastMoveDtSec > 0.0 && lastMoveDtSec <= 0.35) {
            double dot = (mvx * tx) + (mvz * tz);
            alignCos = dot / (mvLen * tvLen);
            if (alignCos > 1.0) alignCos = 1.0;
            if (alignCos < -1.0) alignCos = -1.0;
            double s2 = 1.0 - alignCos * alignCos;
            strafeAbs = Math.sqrt(Math.max(0.0, s2));
        }

        // The target counts as close within 2.25 blocks horizontally.
        boolean close = distXZ <= 2.25;

        // Mostly sideways movement relative to the target counts as a strafe.
        if (strafeAbs >= 0.70 && mvLen >= 0.028) {
            lastStrafeMs = now;
        }

        pursuit1s.addLast(new PursuitStamp(now, distXZ, approachMps, alignCos, strafeAbs, speedXZ, close));

        lastPursuitDistXZ = distXZ;
        lastPursuitMs = now;

        trimOld();
    }

    public int getPursuitSamples1s() {
        trimOld();
        return pursuit1s.size();
    }

    /**
     * The mean horizontal distance to the target in the window, or 0 when empty.
     */
    public double getPursuitDistMean1s() {
        trimOld();
        if (pursuit1s.isEmpty()) return 0.0;
        double s = 0.0;
        for (PursuitStamp p : pursuit1s) s += p.distXZ;
        return s / pursuit1s.size();
    }

    /**
     * The smallest distance in the window, or 0 when empty.
     */
    public double getPursuitDistMin1s() {
        trimOld();
        double m = Double.POSITIVE_INFINITY;
        for (PursuitStamp p : pursuit1s) m = Math.min(m, p.distXZ);
        return m == Double.POSITIVE_INFINITY ? 0.0 : m;
    }

    /**
     * The signed mean approach speed. Retreating samples pull it negative.
     */
    public double getPursuitApproachMean1s() {
        trimOld();
        if (pursuit1s.isEmpty()) return 0.0;
        double s = 0.0;
        for (PursuitStamp p : pursuit1s) s += p.approachMps;
        return s / pursuit1s.size();
    }

    /**
     * The maximum starts at 0, so a window of only retreating samples reports 0.
     */
    public double getPursuitApproachMax1s() {
        trimOld();
        double m = 0.0;
        for (PursuitStamp p : pursuit1s) m = Math.max(m, p.approachMps);
        return m;
    }

    /**
     * The fraction of samples that were closing at 0.25 or more per second.
     */
    public double getPursuitApproachFrac1s() {
        trimOld();
        if (pursuit1s.isEmpty()) return 0.0;
        int c = 0;
        for (PursuitStamp p : pursuit1s) {
            if (p.approachMps >= 0.25) c++;
        }
        return c / (double) pursuit1s.size();
    }

    /**
     * A signed mean, so steps away from the target lower it. Callers in this class take its
     * absolute value.
     */
    public double getPursuitAlignMean1s() {
        trimOld();
        if (pursuit1s.isEmpty()) return 0.0;
        double s = 0.0;
        for (PursuitStamp p : pursuit1s) s += p.alignCos;
        return s / pursuit1s.size();
    }

    /**
     * The sample standard deviation (n − 1). It is 0 with fewer than two samples.
     */
    public double getPursuitAlignStd1s() {
        trimOld();
        int n = pursuit1s.size();
        if (n < 2) return 0.0;
        double mean = getPursuitAlignMean1s();
        double ss = 0.0;
        for (PursuitStamp p : pursuit1s) {
            double d = p.alignCos - mean;
            ss += d * d;
        }
        return Math.sqrt(ss / (n - 1));
    }

    /**
     * Uses the same 0.70 sine threshold that onPursuitUpdate uses to stamp lastStrafeMs.
     */
    public double getPursuitStrafeFrac1s() {
        trimOld();
        if (pursuit1s.isEmpty()) return 0.0;
        int c = 0;
        for (PursuitStamp p : pursuit1s) {
            // Держим консервативно: почти чистый боковой стрейф.
            if (p.strafeAbs >= 0.70) c++;
        }
        return c / (double) pursuit1s.size();
    }

    /**
     * The fraction of samples taken within 2.25 blocks.
     */
    public double getPursuitCloseFrac1s() {
        trimOld();
        if (pursuit1s.isEmpty()) return 0.0;
        int c = 0;
        for (PursuitStamp p : pursuit1s) {
            if (p.close) c++;
        }
        return c / (double) pursuit1s.size();
    }

    /**
     * A non-positive now is replaced by the wall clock. The result is the time since the last
     * strafe, or since construction if there has been none.
     */
    public long getNoStrafeDurationMs(long now) {
        if (now <= 0L) now = System.currentTimeMillis();
        return Math.max(0L, now - lastStrafeMs);
    }


    /**
     * The start time is set on each transition into use. When use stops, the start is kept while
     * the last use was seen 180 ms ago or less, so getSlowUseDurationMs can bridge a short
     * flicker.
     */
    public void onSlowUseState(long now, boolean usingSlowItemNow) {
        if (usingSlowItemNow) {
            if (!usingSlowItem) slowUseStartMs = now;
            lastSlowUseSeenMs = now;
            usingSlowItem = true;
        } else {
            usingSlowItem = false;
            if (lastSlowUseSeenMs > 0L && (now - lastSlowUseSeenMs) > 180L) slowUseStartMs = 0L;
        }
        trimOld();
    }

    /**
     * While not in use, it keeps reporting the running duration for up to 180 ms after use was
     * last seen, then reports 0.
     */
    public long getSlowUseDurationMs(long now) {
        trimOld();
        if (slowUseStartMs <= 0L) return 0L;
        if (!usingSlowItem) {
            // Small anti-chatter buffer for momentary packet-state flicker.
            if (lastSlowUseSeenMs <= 0L || (now - lastSlowUseSeenMs) > 180L) return 0L;
        }
        return Math.max(0L, now - slowUseStartMs);
    }

    /**
     * Timestamps one through-blocks flag. It stays countable for 3.2 s.
     */
    public void recordThroughBlockFlag(long now) {
        throughBlockFlags3s.addLast(now);
        trimOld();
    }

    public int getThroughBlockCount3s() {
        trimOld();
        return throughBlockFlags3s.size();
    }

    /**
     * Timestamps one combat-gate through-blocks flag, also kept for 3.2 s.
     */
    public void recordCombatGateThroughBlocksFlag(long now) {
        combatGateThroughBlocksFlags3s.addLast(now);
        trimOld();
    }

    public int getCombatGateThroughBlocksCount3s() {
        trimOld();
        return combatGateThroughBlocksFlags3s.size();
    }

    /**
     * The signal time can only move forward. The gap and the sample counts are overwritten by
     * every call, and negative inputs are floored to 0.
     */
    public void recordServerThroughBlocksSignal(long now, double gap, int blockedSamples, int totalSamples) {
        serverThroughBlocksSignalMs = Math.max(serverThroughBlocksSignalMs, Math.max(0L, now));
        serverThroughBlocksGap = Math.max(0.0, gap);
        serverThroughBlocksSamples = Math.max(0, blockedSamples);
        serverThroughBlocksTotalSamples = Math.max(0, totalSamples);
        trimOld();
    }

    /**
     * Returns 1.0 for 2.2 s after the latest signal and 0.0 otherwise. The getters below use it as
     * a gate.
     */
    public double getServerThroughBlocksActive(long now) {
        trimOld();
        return (serverThroughBlocksSignalMs > 0L && (now - serverThroughBlocksSignalMs) <= 2200L) ? 1.0 : 0.0;
    }

    /**
     * The last gap while the signal is live, otherwise 0.
     */
    public double getServerThroughBlocksGap(long now) {
        return getServerThroughBlocksActive(now) > 0.5 ? serverThroughBlocksGap : 0.0;
    }

    public double getServerThroughBlocksSamples(long now) {
        return getServerThroughBlocksActive(now) > 0.5 ? serverThroughBlocksSamples : 0.0;
    }

    public double getServerThroughBlocksTotalSamples(long now) {
        return getServerThroughBlocksActive(now) > 0.5 ? serverThroughBlocksTotalSamples : 0.0;
    }

    /**
     * Keeps the latest riptide time. Negative input is stored as 0.
     */
    public void markRiptide(long now) {
        lastRiptideSeenMs = Math.max(lastRiptideSeenMs, Math.max(0L, now));
    }

    /**
     * Returns true when a riptide was seen within windowMs. A window of 0 only matches the same
     * millisecond.
     */
    public boolean hasRecentRiptide(long now, long windowMs) {
        if (lastRiptideSeenMs <= 0L) return false;
        long w = Math.max(0L, windowMs);
        return Math.max(0L, now - lastRiptideSeenMs) <= w;
    }

    /**
     * Starts a fresh menu session. Opening again while a menu is already open also restarts the
     * distance, the warning and the environmental ignore state.
     */
    public void onInventoryMenuOpened(long now, boolean openedDuringJump) {
        inventoryMenuOpen = true;
        inventoryMenuOpenMs = Math.max(0L, now);
        inventoryMenuOpenedDuringJump = openedDuringJump;
        inventoryHorizDistanceSinceOpen = 0.0;
        inventoryLastMoveSinceOpenMs = 0L;
        inventoryMovePostLandWarnPending = false;
        inventoryMovePostLandArmMs = 0L;
        inventoryMovePostLandLandedMs = 0L;
        inventoryMovePostLandContext = "inventory";
        inventoryEnvironmentalIgnoreUntilMs = 0L;
    }

    /**
     * Clears every per-menu field, so the accessors report neutral values until the next open.
     */
    public void onInventoryMenuClosed() {
        inventoryMenuOpen = false;
        inventoryMenuOpenMs = 0L;
        inventoryMenuOpenedDuringJump = false;
        inventoryHorizDistanceSinceOpen = 0.0;
        inventoryLastMoveSinceOpenMs = 0L;
        inventoryMovePostLandWarnPending = false;
        inventoryMovePostLandArmMs = 0L;
        inventoryMovePostLandLandedMs = 0L;
        inventoryMovePostLandContext = "inventory";
        inventoryEnvironmentalIgnoreUntilMs = 0L;
    }

    public boolean isInventoryMenuOpen() {
        return inventoryMenuOpen;
    }

    /**
     * Returns true only while the menu is open.
     */
    public boolean wasInventoryMenuOpenedDuringJump() {
        return inventoryMenuOpen && inventoryMenuOpenedDuringJump;
    }

    /**
     * Returns 0 when the menu is closed or has no open time. Otherwise it returns the milliseconds
     * since opening.
     */
    public long getInventoryMenuOpenAgeMs(long now) {
        if (!inventoryMenuOpen || inventoryMenuOpenMs <= 0L) return 0L;
        return Math.max(0L, now - inventoryMenuOpenMs);
    }

    public void clearInventoryTrackedMotion() {
        inventoryHorizDistanceSinceOpen = 0.0;
        inventoryLastMoveSinceOpenMs = 0L;
    }

    /**
     * Only acts while the menu is open. It extends the ignore deadline and discards both the
     * accumulated distance and any pending post-land warning, so motion from the environment is
     * not charged to the player.
     */
    public void onInventoryEnvironmentalMotion(long untilMs) {
        if (!inventoryMenuOpen) return;
        inventoryEnvironmentalIgnoreUntilMs = Math.max(inventoryEnvironmentalIgnoreUntilMs, Math.max(0L, untilMs));
        clearInventoryTrackedMotion();
        clearInventoryMovePostLandWarn();
    }

    public boolean hasInventoryEnvironmentalIgnore(long now) {
        return inventoryMenuOpen && inventoryEnvironmentalIgnoreUntilMs > 0L && now <= inventoryEnvironmentalIgnoreUntilMs;
    }

    /**
     * Ignored while the menu is closed. During the environmental ignore window the accumulated
     * motion is wiped instead of added. Steps under 0.028 are skipped.
     */
    public void onInventoryMenuHorizontalMove(long now, double horizDistance) {
        if (!inventoryMenuOpen) return;
        if (inventoryEnvironmentalIgnoreUntilMs > 0L && now <= inventoryEnvironmentalIgnoreUntilMs) {
            clearInventoryTrackedMotion();
            return;
        }
        double add = Math.max(0.0, horizDistance);
        if (add < 0.028) return;
        inventoryHorizDistanceSinceOpen += add;
        inventoryLastMoveSinceOpenMs = now;
    }

    public double getInventoryHorizDistanceSinceOpen() {
        return inventoryMenuOpen ? Math.max(0.0, inventoryHorizDistanceSinceOpen) : 0.0;
    }

    public long getInventoryLastMoveSinceOpenMs() {
        return inventoryMenuOpen ? inventoryLastMoveSinceOpenMs : 0L;
    }

    /**
     * Only arms while the menu is open. A null or blank context becomes "inventory", and any
     * earlier landing time is cleared.
     */
    public void armInventoryMovePostLandWarn(long now, String context) {
        if (!inventoryMenuOpen) return;
        inventoryMovePostLandWarnPending = true;
        inventoryMovePostLandArmMs = Math.max(0L, now);
        inventoryMovePostLandLandedMs = 0L;
        inventoryMovePostLandContext = (context == null || context.trim().isEmpty()) ? "inventory" : context.trim();
    }

    /**
     * Records only the first landing after arming. Later landings do not overwrite it.
     */
    public void markInventoryMovePostLandLanded(long now) {
        if (!inventoryMenuOpen || !inventoryMovePostLandWarnPending) return;
        if (inventoryMovePostLandLandedMs > 0L) return;
        inventoryMovePostLandLandedMs = Math.max(0L, now);
    }

    public void clearInventoryMovePostLandWarn() {
        inventoryMovePostLandWarnPending = false;
        inventoryMovePostLandArmMs = 0L;
        inventoryMovePostLandLandedMs = 0L;
        inventoryMovePostLandContext = "inventory";
    }

    public boolean hasInventoryMovePostLandWarnPending() {
        return inventoryMenuOpen && inventoryMovePostLandWarnPending;
    }

    /**
     * Returns 0 unless the menu is open and a warning is pending.
     */
    public long getInventoryMovePostLandArmMs() {
        return (!inventoryMenuOpen || !inventoryMovePostLandWarnPending) ? 0L : inventoryMovePostLandArmMs;
    }

    public long getInventoryMovePostLandLandedMs() {
        return (!inventoryMenuOpen || !inventoryMovePostLandWarnPending) ? 0L : inventoryMovePostLandLandedMs;
    }

    /**
     * Unlike the other post-land accessors, this is not gated on the menu being open. It falls
     * back to "inventory" when the value is blank.
     */
    public String getInventoryMovePostLandContext() {
        return (inventoryMovePostLandContext == null || inventoryMovePostLandContext.trim().isEmpty()) ? "inventory" : inventoryMovePostLandContext;
    }

    /**
     * This is the state for registerMovePacketBurst: the last packet time, the last stall time,
     * and the run length of packets arriving less than 10 ms apart.
     */
    private long lastMovePacketMs = 0L;
    private long lastStallMs = 0L;
    private int packetFloodCount = 0;
    private boolean sawFirstMovePacket = false;

    /**
     * Returns true when at least 3 consecutive gaps under 10 ms arrive within 1 s of a stall (a
     * gap over 350 ms). For example, a stall at 1000 followed by packets at 1005, 1010 and 1014
     * returns true on the last one. The first packet only stamps the time. A negative gap resets
     * the run.
     */
    public boolean registerMovePacketBurst(long now) {
        long gap = now - lastMovePacketMs;
        lastMovePacketMs = now;

        if (!sawFirstMovePacket) {
            sawFirstMovePacket = true;
            return false;
        }

        if (gap > 350L) {
            lastStallMs = now;
            packetFloodCount = 0;
            return false;
        }

        if (gap >= 0L && gap < 10L) {
            if (packetFloodCount < 100) packetFloodCount++;
        } else {
            packetFloodCount = 0;
        }

        return (now - lastStallMs) < 1000L && packetFloodCount >= 3;
    }

    /**
     * Updates speed, acceleration, move yaw, jump, landing and self-move timestamps from the
     * position part of the packet, and look derivatives and the GCDs from the rotation part.
     * Position is handled before rotation so headMoveYawDiff uses this packet's move yaw.
     */
    public void onMovePacket(PacketSnapshot p, long now, boolean trackSelfMovement) {
        boolean wasOnGround = onGround;
        onGround = p.onGround;

        if (p.hasPos) {
            if (!Double.isNaN(lastX)) {
                double dx = p.x - lastX;
                double dz = p.z - lastZ;

                // The step is at least 1 ms, so a duplicate timestamp cannot divide by zero.
                long dtMsRaw = Math.max(1L, now - lastPosMs);
                double dt = Math.max(0.001, dtMsRaw / 1000.0);
                double horiz = Math.sqrt(dx * dx + dz * dz);

                // For example, dx = 0.3 and dz = 0.4 over 50 ms give a horizontal distance of 0.5
                // and a speed of 10 per second. Acceleration is then taken against the previous
                // packet's speed.
                speedXZ = horiz / dt;
                accelXZ = (speedXZ - lastSpeedXZ) / dt;
                lastSpeedXZ = speedXZ;

                // Move-yaw inference for "sticky head" checks.
                // Minecraft yaw: 0=+Z(SOUTH), 90=-X(WEST)
                if (Math.abs(dx) > 1.0e-6 || Math.abs(dz) > 1.0e-6) {
                    // moveYaw keeps its previous value when the step has no horizontal movement.
                    moveYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                }

                // Steps longer than 350 ms, and steps under 0.028 horizontally, are not credited
                // as self movement or jumps. A long step also does not count as a landing.
                boolean normalStep = dtMsRaw <= 350L;
                boolean meaningfulHoriz = horiz >= 0.028;

                // Credited self movement also feeds the inventory distance tracker, which ignores
                // it when the menu is closed.
                if (trackSelfMovement && normalStep && meaningfulHoriz && now > externalMotionUntilMs) {
                    lastSelfMoveMs = now;
                    onInventoryMenuHorizontalMove(now, horiz);
                }

                double dyPos = p.y - lastY;
                // A jump needs a ground-to-air transition with a rise over 0.10, outside any
                // external-motion window.
                boolean probableJump =
                    trackSelfMovement
                        && normalStep
                        && now > externalMotionUntilMs
                        && wasOnGround
                        && !p.onGround
                        && dyPos > 0.10;
                if (probableJump) lastJumpMs = now;

                // Landing only needs an air-to-ground transition in a normal step. External motion
                // does not block it.
                boolean probableLanding =
                    trackSelfMovement
                        && normalStep
                        && !wasOnGround
                        && p.onGround;
                if (probableLanding) lastLandMs = now;

                // These are stored even for long steps. onPursuitUpdate and
                // computeInterHitMotionSample01 reject them through lastMoveDtSec.
                lastMoveDx = dx;
                lastMoveDz = dz;
                lastMoveDtSec = dt;
            }

            lastX = p.x;
            lastY = p.y;
            lastZ = p.z;
            lastPosMs = now;

            // Every position packet enters the ring buffer, including the first one, which has no
            // speed.
            pushPosHistory(now, p.x, p.y, p.z);
        }

        if (p.hasRot) {
            if (!Float.isNaN(lastYaw)) {
                // For rotation the step is at least 1 ms, and unlike the position path there is no
                // 0.001 s floor beyond that.
                long dtMs = Math.max(1L, now - lastLookMs);
                double dt = dtMs / 1000.0;

                // For example, going from 170° to −170° gives a raw −340, which wraps to a 20°
                // turn.
                float dy = wrapDegrees(p.yaw - lastYaw);
                float dp = p.pitch - lastPitch;

                deltaYaw = dy;
                deltaPitch = dp;

                yawSpeedDegPerSec = Math.abs(dy) / dt;
                pitchSpeedDegPerSec = Math.abs(dp) / dt;

                yawAccel = (yawSpeedDegPerSec - lastYawSpeed) / dt;
                pitchAccel = (pitchSpeedDegPerSec - lastPitchSpeed) / dt;

                yawJerk = (yawAccel - lastYawAccel) / dt;
                pitchJerk = (pitchAccel - lastPitchAccel) / dt;

                // The stamp keeps signed deltas for the sign-change counts and magnitudes for the
                // means.
                rot1s.addLast(new RotStamp(now, dy, dp, Math.abs(yawJerk), Math.abs(pitchJerk), Math.abs(yawSpeedDegPerSec), Math.abs(pitchSpeedDegPerSec), Math.abs(yawAccel), Math.abs(pitchAccel)));

                lastYawSpeed = yawSpeedDegPerSec;
                lastPitchSpeed = pitchSpeedDegPerSec;
                lastYawAccel = yawAccel;
                lastPitchAccel = pitchAccel;

                // Zero deltas leave the GCDs unchanged, as handled by updateGcd.
                gcdYawScaled = updateGcd(gcdYawScaled, scaledAbs(dy));
                gcdPitchScaled = updateGcd(gcdPitchScaled, scaledAbs(dp));

            }

            lastYaw = p.yaw;
            lastPitch = p.pitch;
            lastLookMs = now;

            // Update head-body baseline (needs both yaw and moveYaw)
            if (!Float.isNaN(moveYaw)) {
                // The difference is taken against the newly stored yaw, so it reflects this
                // packet's look direction.
                headMoveYawDiff = wrapDegrees(lastYaw - moveYaw);
            }
        }

        trimOld();
    }


    /**
     * Samples between 40 ms and 2400 ms after the last actual hit feed the carry (a slow-following
     * value) and the peak (the highest value seen, decaying slowly). Past 2400 ms both only decay.
     */
    public void onInterHitMotionSample(long now) {
        if (lastActualHitMs <= 0L) return;
        long sinceHit = now - lastActualHitMs;
        if (sinceHit < 40L) return;
        if (sinceHit > INTER_HIT_TRACK_IDLE_RESET_MS_LOCAL) {
            // Past the tracking window: only decay what is left.
            interHitMotionCarry01 *= 0.82;
            interHitMotionPeak01 *= 0.78;
            // Values under 0.02 snap to zero, so an idle signal ends at exactly 0.
            if (interHitMotionCarry01 < 0.02) interHitMotionCarry01 = 0.0;
            if (interHitMotionPeak01 < 0.02) interHitMotionPeak01 = 0.0;
            return;
        }

        double sample01 = computeInterHitMotionSample01(now);

        // Give long gaps less credit: the signal should describe the immediate post-hit window.
        if (interHitMotionLastSampleMs > 0L) {
            long gap = now - interHitMotionLastSampleMs;
            if (gap > 220L) {
                // For example, a 500 ms gap is 10 steps, so carry is multiplied by 0.965^10 ≈ 0.70
                // and peak by 0.985^10 ≈ 0.86.
                double steps = gap / 50.0;
                double decay = Math.pow(0.965, Math.max(1.0, steps));
                interHitMotionCarry01 *= decay;
                interHitMotionPeak01 *= Math.pow(0.985, Math.max(1.0, steps));
            }
        }
        interHitMotionLastSampleMs = now;

        // A sample with no motion signal lets both values fade slowly. Below 0.01 they are zeroed.
        if (sample01 <= 0.0) {
            interHitMotionCarry01 *= 0.985;
            interHitMotionPeak01 *= 0.995;
            if (interHitMotionCarry01 < 0.01) interHitMotionCarry01 = 0.0;
            if (interHitMotionPeak01 < 0.01) interHitMotionPeak01 = 0.0;
            return;
        }

        // Low-frequency signal only: hard cap immediate post-hit samples.
        if (sinceHit <= 180L) sample01 *= 0.45;
        else if (sinceHit <= 260L) sample01 *= 0.72;

        // For example, with carry 0.5, peak 0.5 and a sample of 0.6, carry becomes max(0.4875,
        // 0.552) = 0.552 and peak becomes max(0.498, 0.6) = 0.6.
        interHitMotionCarry01 = clamp(Math.max(interHitMotionCarry01 * 0.975, sample01 * 0.92), 0.0, 1.0);
        interHitMotionPeak01 = clamp(Math.max(interHitMotionPeak01 * 0.996, sample01), 0.0, 1.0);
    }

    /**
     * Returns the value frozen by the most recent onActualHit, clamped to [0, 1].
     */
    public double getLastInterHitMotionForHit01() {
        return clamp(lastInterHitMotionForHit01, 0.0, 1.0);
    }

    /**
     * Scores four signals: a body/head yaw mismatch while moving, a large single yaw snap, tight
     * tracking of a moving target, and straight linear pursuit. Values of 0.42 and below map to 0.
     * Above that the score is rescaled onto 0 to 1.
     */
    public double computeInterHitMotionSample01(long now) {
        trimOld();

        double bodyHead01 = 0.0;
        if (!Float.isNaN(moveYaw) && lastMoveDtSec > 0.0 && lastMoveDtSec <= 0.35 && speedXZ >= 0.10) {
            double diff = Math.abs(headMoveYawDiff);
            if (diff >= 88.0) {
                // For example, a 109° mismatch at speed 0.15 gives (109 − 88) / 42 = 0.5.
                bodyHead01 = clamp((diff - 88.0) / 42.0, 0.0, 1.0);
            }
            // Extra credit for clear 180/back-peek style mismatch.
            if (speedXZ >= 0.18 && diff >= 112.0) {
                bodyHead01 = Math.max(bodyHead01, clamp((diff - 100.0) / 28.0, 0.0, 1.0));
            }
        }

        double snap01 = 0.0;
        double absYawDelta = Math.abs(deltaYaw);
        if (absYawDelta >= 6.0 || yawSpeedDegPerSec >= 380.0) {
            // Only big direct snap sample between hits.
            double speed01 = clamp((yawSpeedDegPerSec - 380.0) / 620.0, 0.0, 1.0);
            double jerk01 = clamp((Math.abs(yawJerk) - 320.0) / 950.0, 0.0, 1.0);
            double delta01 = clamp((absYawDelta - 6.0) / 18.0, 0.0, 1.0);
            // For example, a yaw speed of 690, a jerk of 1270 and a 15° delta give 0.225 + 0.35 +
            // 0.10 = 0.675, before any mismatch bonus.
            snap01 = speed01 * 0.45 + jerk01 * 0.35 + delta01 * 0.20;
            if (speedXZ >= 0.08 && Math.abs(headMoveYawDiff) >= 90.0) snap01 = Math.min(1.0, snap01 + 0.15);
        }

        double track01 = 0.0;
        if (trackingTargetUuid != null) {
            int trN = getTrackSamples1s();
            double trMove = getTrackTargetMove1s();
            double trLock2p5 = getTrackLockFracUnder2p5_1s();
            double trStd = getTrackAngleStd1s();
            double trMin = getTrackAngleMin1s();
            // Tracking needs at least 5 samples and a total target movement of at least 0.30. For
            // example, lock 0.81 with std 0.65 gives 0.5 × 0.72 + 0.5 × 0.28 = 0.5.
            if (trN >= 5 && trMove >= 0.30) {
                if (trLock2p5 >= 0.70 && trStd <= 1.30) {
                    track01 = clamp((trLock2p5 - 0.70) / 0.22 * 0.72 + (1.30 - Math.min(trStd, 1.30)) / 1.30 * 0.28, 0.0, 1.0);
                }
                // A second route to a tracking score uses a very close minimum angle. For example,
                // a minimum of 0.2° with lock 0.90 gives 0.40 + 0.30 = 0.70.
                if (trMin <= 1.10 && trLock2p5 >= 0.82) {
                    track01 = Math.max(track01, clamp((1.10 - Math.max(0.0, trMin)) / 0.90 * 0.40 + (trLock2p5 - 0.82) / 0.16 * 0.60, 0.0, 1.0));
                }
            }
        }

        // Linear pursuit state: close, no strafing, steady alignment with the target direction.
        double linear01 = 0.0;
        if (trackingTargetUuid != null) {
            int pN = getPursuitSamples1s();
            double pCloseFrac = getPursuitCloseFrac1s();
            double pStrafeFrac = getPursuitStrafeFrac1s();
            double pAlignMean = Math.abs(getPursuitAlignMean1s());
            double pAlignStd = getPursuitAlignStd1s();
            long noStrafeMs = getNoStrafeDurationMs(now);
            // All six gates must hold. For example, strafe 0.04, align 0.90 and std 0.08 give 0.15
            // + 0.225 + 0.125 = 0.5.
            if (pN >= 6 && pCloseFrac >= 0.35 && noStrafeMs >= 320L
                    && pStrafeFrac <= 0.08 && pAlignMean >= 0.82 && pAlignStd <= 0.16) {
                linear01 = clamp(
                    (0.08 - pStrafeFrac) / 0.08 * 0.30
                        + (pAlignMean - 0.82) / 0.16 * 0.45
                        + (0.16 - pAlignStd) / 0.16 * 0.25,
                    0.0, 1.0
                );
            }
        }

        // For example, a combined value of 0.71 is rescaled to (0.71 − 0.42) / 0.58 = 0.5.
        double sample01 = Math.max(track01, bodyHead01 * 0.65 + snap01 * 0.55);
        // Linear state only adds on top of tracking.
        sample01 = Math.max(sample01, track01 * 0.75 + linear01 * 0.45);
        if (sample01 < 0.42) return 0.0;
        return clamp((sample01 - 0.42) / 0.58, 0.0, 1.0);
    }

    /**
     * Returns 0 within 50 ms of the last hit or after 2400 ms. Past 1600 ms the value fades
     * linearly. For example, at 2000 ms it is halved.
     */
    public double snapshotInterHitMotion01(long now) {
        if (lastActualHitMs <= 0L) return 0.0;
        long sinceHit = now - lastActualHitMs;
        if (sinceHit < 50L || sinceHit > (INTER_HIT_TRACK_WINDOW_MS_LOCAL + 800L)) return 0.0;
        double out = Math.max(interHitMotionCarry01, interHitMotionPeak01 * 0.94);
        if (sinceHit > INTER_HIT_TRACK_WINDOW_MS_LOCAL) {
            double tail = 1.0 - ((double) (sinceHit - INTER_HIT_TRACK_WINDOW_MS_LOCAL) / Math.max(1L, INTER_HIT_TRACK_IDLE_RESET_MS_LOCAL - INTER_HIT_TRACK_WINDOW_MS_LOCAL));
            out *= clamp(tail, 0.0, 1.0);
        }
        return clamp(out, 0.0, 1.0);
    }

    /**
     * Clears the running signal. The value frozen for the last hit is kept.
     */
    public void resetInterHitMotionTracking() {
        interHitMotionCarry01 = 0.0;
        interHitMotionPeak01 = 0.0;
        interHitMotionLastSampleMs = 0L;
    }

    /**
     * Timestamps one swing, which counts toward getCps1s for 1.1 s.
     */
    public void onArmSwing(long now) {
        armSwingsMs.addLast(now);
        // Swinging counts as combat activity for the AFK check.
        lastCombatActionMs = now;
        trimOld();
    }

    /**
     * An attempt is only counted if at least one swing is already in the 1.1 s window, so the
     * swing should be recorded before the attempt.
     */
    public void onAttackAttempt(long nowMs, int targetEntityId) {
        if (getCps1s() == 0) return;
        attackAttemptsMs.addLast(nowMs);
        trimOld();
    }

    /**
     * The order matters. The snapshot has to be taken before the reset and before lastActualHitMs
     * moves, because it measures time since the previous hit.
     */
    public void onActualHit(long nowMs, UUID targetUuid) {
        lastInterHitMotionForHit01 = snapshotInterHitMotion01(nowMs);
        resetInterHitMotionTracking();
        lastActualHitMs = nowMs;
        hitsMs.addLast(nowMs);
        // A hit counts as combat activity too.
        lastCombatActionMs = nowMs;
        targets2s.addLast(new TargetStamp(targetUuid, nowMs));
        // Lock tracked target so rotation/geometry correlates with real hits.
        setTrackingTarget(targetUuid, nowMs);
        trimOld();
    }

    /**
     * A null target still records the attack stamp, but it does not refresh tracking and does not
     * create a pending attack.
     */
    public void onAttackAttemptWithContext(long nowMs, UUID targetUuid, double preAngleDeg) {
        // Lock tracked target on attempt as well.
        setTrackingTarget(targetUuid, nowMs);
        attackStamps1s.addLast(new AttackStamp(nowMs, preAngleDeg, yawSpeedDegPerSec, pitchSpeedDegPerSec, Math.abs(headMoveYawDiff)));
        if (preAngleDeg >= 35.0) badPreAngleMs.addLast(nowMs);

        if (targetUuid != null) {
            pendingAttacks.addLast(new PendingAttack(nowMs, targetUuid, preAngleDeg));
        }
        trimOld();
    }

    // вызывать при обновлении ротации, чтобы ловить post-attack smooth snap
    public void onPostRotationUpdate(Player attacker, long nowMs) {
        // Returns early when nothing is pending, so no entity lookup happens.
        if (pendingAttacks.isEmpty()) return;

        java.util.Iterator<PendingAttack> it = pendingAttacks.iterator();
        while (it.hasNext()) {
            PendingAttack pa = it.next();
            long age = nowMs - pa.ms;

            if (age > POST_ATTACK_WINDOW_MS_LOCAL) {
                // Window over: count a SNAP if there was a sharp turn,
                // or if the aim converged on the target within the window.
                boolean converged = (pa.preAngleDeg >= 25.0) && (pa.minAngleDeg <= 5.5);
                boolean multiStep = (pa.dropSteps >= 2) && (pa.totalDrop >= 16.0);
                boolean fastSnap = (pa.maxDrop >= 18.0) && (pa.maxYawSpeed >= 450.0);
                // For example, a pre-angle of 30°, a minimum of 4° and three steps totalling 20°
                // count as converged and multi-step, so a slow snap is recorded at the attack
                // time.
                boolean slowSnap = converged && (multiStep || pa.maxYawSpeed >= 280.0);

                if (!pa.snapCounted && (fastSnap || slowSnap)) {
                    snapAfterAttackMs.addLast(pa.ms);
                }
                // Resolution only happens on the first rotation update after 300 ms. If no update
                // arrives, trimOld later discards the entry without counting it.
                it.remove();
                continue;
            }

            Entity target = resolveEntityFast(attacker.getWorld(), pa.targetUuid);
            // An unresolvable target is not sampled on this update but stays pending until its
            // window closes.
            if (!(target instanceof LivingEntity)) continue;

            double ang = angleToTarget(attacker, (LivingEntity) target);
            if (ang < pa.minAngleDeg) pa.minAngleDeg = ang;

            // Считаем "ступеньки" по пути (не только drop от preAngle).
            if (!Double.isNaN(pa.lastAngleDeg)) {
                double d = pa.lastAngleDeg - ang;
                // Only drops of 1.2° or more between updates count as steps. Rising angles are
                // ignored.
                if (d >= 1.2) {
                    pa.dropSteps++;
                    pa.totalDrop += d;
                    if (d > pa.maxDrop) pa.maxDrop = d;
                }
            }
            pa.lastAngleDeg = ang;

            // Запоминаем максимальный yaw-speed в окне.
            pa.maxYawSpeed = Math.max(pa.maxYawSpeed, yawSpeedDegPerSec);
            pa.maxYawJerkAbs = Math.max(pa.maxYawJerkAbs, Math.abs(yawJerk));

            // Once a snap is counted mid-window, the window-end check cannot count it a second
            // time.
            if (pa.snapCounted) continue;

            double dropFromPre = pa.preAngleDeg - ang;
            // Snap после удара = резкое падение угла
            boolean veryFast = dropFromPre >= 18.0 && yawSpeedDegPerSec >= 550.0;
            boolean ultraFast = dropFromPre >= 12.0 && yawSpeedDegPerSec >= 900.0;

            if (veryFast || ultraFast) {
                snapAfterAttackMs.addLast(pa.ms);
                pa.snapCounted = true;
            }
        }

        trimOld();
    }

    // ===== rotation quality getters =====
    public int getYawSignChanges1s() {
        trimOld();
        // >2 взмахов за сек — считать смены знака не пытаемся
        if (armSwingsMs.size() > 2) return 0;

        int changes = 0;
        int prev = 0; // sign: 1 or -1
        for (RotStamp r : rot1s) {
            if (Math.abs(r.dy) < 0.35f) continue;
            int s = (r.dy > 0f) ? 1 : -1;
            if (prev != 0 && s != prev) changes++;
            prev = s;
        }
        return changes;
    }

    public int getPitchSignChanges1s() {
        trimOld();
        if (armSwingsMs.size() > 2) return 0;

        int changes = 0;
        int prev = 0;
        for (RotStamp r : rot1s) {
            if (Math.abs(r.dp) < 0.35f) continue;
            int s = (r.dp > 0f) ? 1 : -1;
            if (prev != 0 && s != prev) changes++;
            prev = s;
        }
        return changes;
    }

    /**
     * The mean yaw jerk magnitude over rotation samples with at least 0.35° of yaw. It returns 0
     * when more than two swings are in the window.
     */
    public double getYawJerkAbsMean1s() {
        trimOld();
        if (armSwingsMs.size() > 2) return 0.0;

        double sum = 0.0;
        int n = 0;
        for (RotStamp r : rot1s) {
            if (Math.abs(r.dy) < 0.35f) continue;
            sum += r.yawJerkAbs;
            n++;
        }
        return n == 0 ? 0.0 : (sum / n);
    }

    public double getPitchJerkAbsMean1s() {
        trimOld();
        if (armSwingsMs.size() > 2) return 0.0;

        double sum = 0.0;
        int n = 0;
        for (RotStamp r : rot1s) {
            if (Math.abs(r.dp) < 0.35f) continue;
            sum += r.pitchJerkAbs;
            n++;
        }
        return n == 0 ? 0.0 : (sum / n);
    }


    /**
     * The number of rotation packets seen in the last 1.1 s.
     */
    public int getRotSamples1s() {
        trimOld();
        return rot1s.size();
    }

    /**
     * Deltas under 0.01° are excluded, so holding still does not pull the mean down.
     */
    public double getYawDeltaAbsMean1s() {
        trimOld();
        double sum = 0.0;
        int n = 0;
    for (RotStamp r : rot1s) {
            double v = Math.abs(r.dy);
            if (v < 0.01) continue;
            sum += v;
            n++;
        }
        return (n == 0) ? 0.0 : (sum / n);
    }

    public double getPitchDeltaAbsMean1s() {
        trimOld();
        double sum = 0.0;
        int n = 0;
    for (RotStamp r : rot1s) {
            double v = Math.abs(r.dp);
            if (v < 0.01) continue;
            sum += v;
            n++;
        }
        return (n == 0) ? 0.0 : (sum / n);
    }

    /**
     * The largest yaw delta in the window. It includes tiny deltas and returns 0 when empty.
     */
    public double getYawDeltaAbsMax1s() {
        trimOld();
        double m = 0.0;
    for (RotStamp r : rot1s) m = Math.max(m, Math.abs(r.dy));
        return m;
    }

    public double getPitchDeltaAbsMax1s() {
        trimOld();
        double m = 0.0;
    for (RotStamp r : rot1s) m = Math.max(m, Math.abs(r.dp));
        return m;
    }

    /**
     * The sample standard deviation over the same non-tiny deltas used by the mean. It is 0 with
     * fewer than two.
     */
    public double getYawDeltaAbsStd1s() {
        trimOld();
        double mean = getYawDeltaAbsMean1s();
        double ss = 0.0;
        int n = 0;
    for (RotStamp r : rot1s) {
            double v = Math.abs(r.dy);
            if (v < 0.01) continue;
            double d = v - mean;
            ss += d * d;
            n++;
        }
        return (n < 2) ? 0.0 : Math.sqrt(ss / (n - 1));
    }

    public double getPitchDeltaAbsStd1s() {
        trimOld();
        double mean = getPitchDeltaAbsMean1s();
        double ss = 0.0;
        int n = 0;
    for (RotStamp r : rot1s) {
            double v = Math.abs(r.dp);
            if (v < 0.01) continue;
            double d = v - mean;
            ss += d * d;
            n++;
        }
        return (n < 2) ? 0.0 : Math.sqrt(ss / (n - 1));
    }

    /**
     * Zero-speed samples are excluded from both the mean and the standard deviation.
     */
    public double getYawSpeedMean1s() {
        trimOld();
        double s = 0.0;
        int n = 0;
    for (RotStamp r : rot1s) {
            if (r.yawSpeedAbs <= 0.0) continue;
            s += r.yawSpeedAbs;
            n++;
        }
        return (n == 0) ? 0.0 : (s / n);
    }

    public double getPitchSpeedMean1s() {
        trimOld();
        double s = 0.0;
        int n = 0;
    for (RotStamp r : rot1s) {
            if (r.pitchSpeedAbs <= 0.0) continue;
            s += r.pitchSpeedAbs;
            n++;
        }
        return (n == 0) ? 0.0 : (s / n);
    }

    public double getYawSpeedStd1s() {
        trimOld();
        double mean = getYawSpeedMean1s();
        double ss = 0.0;
        int n = 0;
    for (RotStamp r : rot1s) {
            if (r.yawSpeedAbs <= 0.0) continue;
            double d = r.yawSpeedAbs - mean;
            ss += d * d;
            n++;
        }
        return (n < 2) ? 0.0 : Math.sqrt(ss / (n - 1));
    }

    public double getPitchSpeedStd1s() {
        trimOld();
        double mean = getPitchSpeedMean1s();
        double ss = 0.0;
        int n = 0;
    for (RotStamp r : rot1s) {
            if (r.pitchSpeedAbs <= 0.0) continue;
            double d = r.pitchSpeedAbs - mean;
            ss += d * d;
            n++;
        }
        return (n < 2) ? 0.0 : Math.sqrt(ss / (n - 1));
    }

    /**
     * The mean yaw acceleration magnitude over samples where it is nonzero.
     */
    public double getYawAccelAbsMean1s() {
        trimOld();
        double s = 0.0;
        int n = 0;
    for (RotStamp r : rot1s) {
            if (r.yawAccelAbs <= 0.0) continue;
            s += r.yawAccelAbs;
            n++;
        }
        return (n == 0) ? 0.0 : (s / n);
    }

    public double getPitchAccelAbsMean1s() {
        trimOld();
        double s = 0.0;
        int n = 0;
    for (RotStamp r : rot1s) {
            if (r.pitchAccelAbs <= 0.0) continue;
            s += r.pitchAccelAbs;
            n++;
        }
        return (n == 0) ? 0.0 : (s / n);
    }

    /**
     * Summed yaw over summed pitch. For example, 30° against 10° gives 3. With essentially no
     * pitch it returns the yaw sum itself.
     */
    public double getYawPitchDeltaRatio1s() {
        trimOld();
        double y = 0.0, pp = 0.0;
    for (RotStamp r : rot1s) {
            y += Math.abs(r.dy);
            pp += Math.abs(r.dp);
        }
        if (pp <= 1e-6) return y;
        return y / pp;
    }

    /**
     * Among samples that move at least 0.05° on either axis, this is the fraction that moves on
     * both.
     */
    public double getYawPitchSyncFrac1s() {
        trimOld();
        if (rot1s.isEmpty()) return 0.0;

        int c = 0, n = 0;
    for (RotStamp r : rot1s) {
            double y = Math.abs(r.dy), pp = Math.abs(r.dp);
            if (y < 0.05 && pp < 0.05) continue;
            if (y >= 0.05 && pp >= 0.05) c++;
            n++;
        }
        return (n == 0) ? 0.0 : (double) c / n;
    }
    // ===== ATTACK ROT STATS GETTERS =====
    public double getAttackYawSpeedMean1s() {
        // The mean yaw speed captured at attack attempts in the last 1.1 s.
        trimOld();
        if (attackStamps1s.isEmpty()) return 0.0;
        double s = 0.0;
    for (AttackStamp a : attackStamps1s) s += Math.abs(a.yawSpeed);
        return s / attackStamps1s.size();
    }

    public double getAttackPitchSpeedMean1s() {
        trimOld();
        if (attackStamps1s.isEmpty()) return 0.0;
        double s = 0.0;
    for (AttackStamp a : attackStamps1s) s += Math.abs(a.pitchSpeed);
        return s / attackStamps1s.size();
    }

    /**
     * The values are stored as magnitudes, so this is the largest body/head mismatch among recent
     * attempts.
     */
    public double getAttackHeadMoveYawDiffMax1s() {
        trimOld();
        double m = 0.0;
    for (AttackStamp a : attackStamps1s) m = Math.max(m, Math.abs(a.headMoveYawDiffAbs));
        return m;
    }

    /**
     * The sample standard deviation of the attempt mismatches around
     * getAttackHeadMoveYawDiffMean1s. It is 0 with fewer than two.
     */
    public double getAttackHeadMoveYawDiffStd1s() {
        trimOld();
        int n = attackStamps1s.size();
        if (n < 2) return 0.0;
        double mean = getAttackHeadMoveYawDiffMean1s();
        double ss = 0.0;
    for (AttackStamp a : attackStamps1s) {
            double d = Math.abs(a.headMoveYawDiffAbs) - mean;
            ss += d * d;
        }
        return Math.sqrt(ss / (n - 1));
    }

    /**
     * The spread between the smallest and largest tracked angle. It is 0 when empty.
     */
    public double getTrackAngleRange1s() {
        trimOld();
        if (track1s.isEmpty()) return 0.0;
        double mn = Double.POSITIVE_INFINITY;
        double mx = 0.0;
    for (TrackStamp t : track1s) {
            mn = Math.min(mn, t.angleDeg);
            mx = Math.max(mx, t.angleDeg);
        }
        return mx - mn;
    }

    /**
     * The mean yaw speed recorded with each track stamp.
     */
    public double getTrackYawSpeedMean1s() {
        trimOld();
        if (track1s.isEmpty()) return 0.0;
        double s = 0.0;
    for (TrackStamp t : track1s) s += Math.abs(t.yawSpeed);
        return s / track1s.size();
    }

    public double getTrackPitchSpeedMean1s() {
        trimOld();
        if (track1s.isEmpty()) return 0.0;
        double s = 0.0;
    for (TrackStamp t : track1s) s += Math.abs(t.pitchSpeed);
        return s / track1s.size();
    }

    /**
     * The longest unbroken run of angles at or under 2.5°, as a share of all samples. For example,
     * 2, 1, 5, 2, 2, 2 gives 3 of 6 = 0.5.
     */
    public double getTrackLockLongestRunFrac2p5_1s() {
        trimOld();
        if (track1s.isEmpty()) return 0.0;
        int best = 0, cur = 0;
    for (TrackStamp t : track1s) {
            if (t.angleDeg <= 2.5) {
                cur++;
                best = Math.max(best, cur);
            } else cur = 0;
        }
        return best / (double) track1s.size();
    }

    /**
     * The number of post-attack snaps stamped within the last 1.1 s.
     */
    public int getSnapAfterAttack1s() {
        trimOld();
        return snapAfterAttackMs.size();
    }

    public int getBadPreAngleAttacks1s() {
        trimOld();
        return badPreAngleMs.size();
    }

    // AIM getters
    public double getAttemptAngleMean1s() {
        // The mean pre-attack angle to the target over recent attempts.
        trimOld();
        if (attackStamps1s.isEmpty()) return 0.0;
        double s = 0.0;
    for (AttackStamp a : attackStamps1s) s += a.preAngleDeg;
        return s / attackStamps1s.size();
    }

    /**
     * The sample standard deviation of pre-attack angles. It is 0 with fewer than two attempts.
     */
    public double getAttemptAngleStd1s() {
        trimOld();
        int n = attackStamps1s.size();
        if (n < 2) return 0.0;
        double mean = getAttemptAngleMean1s();
        double ss = 0.0;
    for (AttackStamp a : attackStamps1s) {
            double d = a.preAngleDeg - mean;
            ss += d * d;
        }
        return Math.sqrt(ss / (n - 1));
    }

    /**
     * The fraction of recent attempts made within 5° of the target.
     */
    public double getAttemptAngleBelow5Frac1s() {
        trimOld();
        if (attackStamps1s.isEmpty()) return 0.0;
        int c = 0;
    for (AttackStamp a : attackStamps1s) if (a.preAngleDeg <= 5.0) c++;
        return c / (double) attackStamps1s.size();
    }

    public double getAttemptAngleBelow10Frac1s() {
        trimOld();
        if (attackStamps1s.isEmpty()) return 0.0;
        int c = 0;
    for (AttackStamp a : attackStamps1s) if (a.preAngleDeg <= 10.0) c++;
        return c / (double) attackStamps1s.size();
    }

    /**
     * The largest yaw speed seen at an attempt in the window, floored at 0.
     */
    public double getAttackYawSpeedMax1s() {
        trimOld();
        double m = 0.0;
    for (AttackStamp a : attackStamps1s) m = Math.max(m, Math.abs(a.yawSpeed));
        return m;
    }

    public double getAttackPitchSpeedMax1s() {
        trimOld();
        double m = 0.0;
    for (AttackStamp a : attackStamps1s) m = Math.max(m, Math.abs(a.pitchSpeed));
        return m;
    }

    /**
     * The mean body/head mismatch at attempts. getAttackHeadMoveYawDiffStd1s uses it.
     */
    public double getAttackHeadMoveYawDiffMean1s() {
        trimOld();
        if (attackStamps1s.isEmpty()) return 0.0;
        double s = 0.0;
    for (AttackStamp a : attackStamps1s) s += a.headMoveYawDiffAbs;
        return s / attackStamps1s.size();
    }

    /**
     * First tries Bukkit.getEntity(UUID) through reflection, and any failure, such as the method
     * not existing, is swallowed. It then scans only the given world's entities. Entities
     * elsewhere, a null world or a null UUID all end in null.
     */
    public static Entity resolveEntityFast(World w, UUID u) {
        if (u == null) return null;
        try {
            java.lang.reflect.Method m = Bukkit.class.getMethod("getEntity", UUID.class);
            Object o = m.invoke(null, u);
            if (o instanceof Entity) return (Entity) o;
        } catch (Throwable ignored) {}
        try {
            for (Entity e : w.getEntities()) {
                if (u.equals(e.getUniqueId())) return e;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Aims at the victim's feet plus min(1.6, 0.9 × height). For example, a 1.8-high victim is
     * aimed at +1.6 and a 0.6-high one at +0.54. The result is 0 to 180 degrees.
     */
    public static double angleToTarget(Player attacker, LivingEntity victim) {
        Vector eye = attacker.getEyeLocation().toVector();
        Vector dir = attacker.getEyeLocation().getDirection().clone().normalize();

        Location victimAimLoc = victim.getLocation().clone().add(0, Math.min(1.6, victim.getHeight() * 0.9), 0);
        Vector toVictim = victimAimLoc.toVector().subtract(eye).normalize();

        return Math.toDegrees(clampAngle(dir.angle(toVictim)));
    }

    /**
     * A snap is judged against the previous aim sample and the yaw speed from the latest rotation
     * packet. The angle is remembered even when there is no snap.
     */
    public void onAimSample(long nowMs, double aimAngleDeg) {
        aimAngles1s.addLast(new AimStamp(nowMs, aimAngleDeg));

        if (!Double.isNaN(lastAimAngleDeg)) {
            double drop = lastAimAngleDeg - aimAngleDeg;

            // Snap = large angle drop together with a fast yaw turn.
            boolean snap = (drop >= 24.0) && (yawSpeedDegPerSec >= 700.0);
            if (snap) aimSnaps1s.addLast(nowMs);
        }
        lastAimAngleDeg = aimAngleDeg;

        trimOld();
    }

    // ===== MAGNET / AIMBOT TRACK GETTERS =====
    public void setTrackingTarget(UUID targetUuid, long nowMs) {
        // Switching to a different target clears both the track and pursuit histories. The same
        // target only extends the expiry, which can never move earlier.
        if (targetUuid == null) return;

        if (trackingTargetUuid == null || !trackingTargetUuid.equals(targetUuid)) {
            trackingTargetUuid = targetUuid;
            track1s.clear();
            lastTrackTargetPos = null;
            lastTrackPosMs = 0L;

            pursuit1s.clear();
            lastPursuitDistXZ = Double.NaN;
            lastPursuitMs = 0L;
        }
        trackingTargetUntilMs = Math.max(trackingTargetUntilMs, nowMs + 2000L); // держим 2 сек цель
    }

    /**
     * Adds one track stamp with the angle to the target and how far the target moved since a
     * previous sample no more than 350 ms earlier. Moves under 0.015 count as 0. Expiry clears
     * tracking but not pursuit data.
     */
    public void onMagnetTrackingUpdate(Player attacker, long nowMs) {
        if (trackingTargetUuid == null) return;
        if (nowMs > trackingTargetUntilMs) {
            trackingTargetUuid = null;
            track1s.clear();
            lastTrackTargetPos = null;
            lastTrackPosMs = 0L;
            return;
        }

        Entity e = resolveEntityFast(attacker.getWorld(), trackingTargetUuid);
        if (!(e instanceof LivingEntity target)) return;

        double ang = angleToTarget(attacker, target);

        Vector curPos = target.getLocation().toVector();
        double moved = 0.0;
        if (lastTrackTargetPos != null) {
            long dtMs = nowMs - lastTrackPosMs;

            // Only consecutive samples count as target movement.
            if (dtMs > 0L && dtMs <= 350L) {
                moved = curPos.distance(lastTrackTargetPos);
                if (moved < 0.015) moved = 0.0;
            }
        }
        lastTrackTargetPos = curPos;
        lastTrackPosMs = nowMs;

        track1s.addLast(new TrackStamp(nowMs, ang, moved, yawSpeedDegPerSec, pitchSpeedDegPerSec));
        trimOld();
    }

    /**
     * The number of track stamps in the last 1.1 s.
     */
    public int getTrackSamples1s() {
        trimOld();
        return track1s.size();
    }

    public double getTrackAngleMean1s() {
        trimOld();
        if (track1s.isEmpty()) return 0.0;
        double s = 0.0;
    for (TrackStamp t : track1s) s += t.angleDeg;
        return s / track1s.size();
    }

    /**
     * The sample standard deviation of tracked angles. It is 0 with fewer than two.
     */
    public double getTrackAngleStd1s() {
        trimOld();
        int n = track1s.size();
        if (n < 2) return 0.0;
        double mean = getTrackAngleMean1s();
        double ss = 0.0;
    for (TrackStamp t : track1s) {
            double d = t.angleDeg - mean;
            ss += d * d;
        }
        return Math.sqrt(ss / (n - 1));
    }

    /**
     * The tightest tracked angle, or 0 when there are no samples.
     */
    public double getTrackAngleMin1s() {
        trimOld();
        double m = Double.POSITIVE_INFINITY;
    for (TrackStamp t : track1s) m = Math.min(m, t.angleDeg);
        return (m == Double.POSITIVE_INFINITY) ? 0.0 : m;
    }

    public double getTrackLockFracUnder2p5_1s() {
        trimOld();
        if (track1s.isEmpty()) return 0.0;
        int c = 0;
    for (TrackStamp t : track1s) if (t.angleDeg <= 2.5) c++;
        return c / (double) track1s.size();
    }

    public double getTrackLockFracUnder4_0_1s() {
        trimOld();
        if (track1s.isEmpty()) return 0.0;
        int c = 0;
    for (TrackStamp t : track1s) if (t.angleDeg <= 4.0) c++;
        return c / (double) track1s.size();
    }

    /**
     * The total distance the target moved across stamps in the window, not a speed.
     */
    public double getTrackTargetMove1s() {
        trimOld();
        double sum = 0.0;
    for (TrackStamp t : track1s) sum += t.movedMeters;
        return sum;
    }

    /**
     * The widest tracked angle in the window, or 0 when empty.
     */
    public double getTrackAngleMax1s() {
        trimOld();
        double m = 0.0;
    for (TrackStamp t : track1s) m = Math.max(m, t.angleDeg);
        return m;
    }

    public double getTrackLockFracUnder1p5_1s() {
        trimOld();
        if (track1s.isEmpty()) return 0.0;
        int c = 0;
    for (TrackStamp t : track1s) if (t.angleDeg <= 1.5) c++;
        return c / (double) track1s.size();
    }

    /**
     * This computes the same value as getTrackYawSpeedMean1s.
     */
    public double getTrackCursorYawSpeedMean1s() {
        trimOld();
        if (track1s.isEmpty()) return 0.0;
        double s = 0.0;
    for (TrackStamp t : track1s) s += Math.abs(t.yawSpeed);
        return s / track1s.size();
    }

    public double getTrackCursorPitchSpeedMean1s() {
        trimOld();
        if (track1s.isEmpty()) return 0.0;
        double s = 0.0;
    for (TrackStamp t : track1s) s += Math.abs(t.pitchSpeed);
        return s / track1s.size();
    }

    // Magnet/aimbot pre-hit signal for moving targets. This is intentionally conservative:
    // it needs a fast target, sustained tight rotation-to-target, and little angular spread.
    public double getStrongMovingTargetMagnetScore1s() {
        trimOld();
        int n = track1s.size();
        if (n < 7) return 0.0;

        double moved = getTrackTargetMove1s();
        if (moved < 0.38) return 0.0;

        double lock1p5 = getTrackLockFracUnder1p5_1s();
        double lock2p5 = getTrackLockFracUnder2p5_1s();
        double lock4 = getTrackLockFracUnder4_0_1s();
        double std = getTrackAngleStd1s();
        double min = getTrackAngleMin1s();
        double max = getTrackAngleMax1s();

        double move01 = clamp((moved - 0.38) / 0.62, 0.0, 1.0);
        double lock01 = clamp((lock2p5 - 0.55) / 0.35, 0.0, 1.0);
        double hardLock01 = clamp((lock1p5 - 0.34) / 0.34, 0.0, 1.0);
        double lock401 = clamp((lock4 - 0.72) / 0.24, 0.0, 1.0);
        double stable01 = clamp((1.55 - Math.min(std, 1.55)) / 1.55, 0.0, 1.0);
        double notAway01 = clamp((7.0 - Math.min(max, 7.0)) / 7.0, 0.0, 1.0);
        double body01 = min <= 1.15 ? 1.0 : clamp((1.75 - Math.min(min, 1.75)) / 0.60, 0.0, 1.0);

        // For example, movement 0.69, lock2.5 0.725, lock1.5 0.51, lock4 0.84, std 0.775, max 3.5
        // and min 1.0 give 0.11 + 0.15 + 0.07 + 0.06 + 0.06 + 0.03 + 0.04 = 0.52.
        double score = move01 * 0.22
            + lock01 * 0.30
            + hardLock01 * 0.14
            + lock401 * 0.12
            + stable01 * 0.12
            + notAway01 * 0.06
            + body01 * 0.04;

        // The penalties multiply. Failing both a lock/max test and the spread test leaves 0.45 ×
        // 0.55 ≈ 0.25 of the score.
        if (lock2p5 < 0.58 || lock4 < 0.74 || max > 9.0) score *= 0.45;
        if (std > 2.25) score *= 0.55;

        return clamp(score, 0.0, 1.0);
    }
    // ===== TRIM =====
    public void trimOld() {
        // Uses the wall clock, not the caller's time. Each deque is assumed to be in time order,
        // because eviction stops at the first young entry. Windows are 1.1 s for most deques, 2.1
        // s for targets and wide misses, 1.25 s for strict and near misses, 3.2 s for deep misses
        // and through-blocks flags, and 4.5 s for ping.
        long now = System.currentTimeMillis();

        while (!armSwingsMs.isEmpty() && now - armSwingsMs.peekFirst() > 1100L) armSwingsMs.pollFirst();
        while (!hitsMs.isEmpty() && now - hitsMs.peekFirst() > 1100L) hitsMs.pollFirst();
        while (!attackAttemptsMs.isEmpty() && now - attackAttemptsMs.peekFirst() > 1100L) attackAttemptsMs.pollFirst();
        while (!targets2s.isEmpty() && now - targets2s.peekFirst().ms > 2100L) targets2s.pollFirst();

        while (!rot1s.isEmpty() && now - rot1s.peekFirst().ms > 1100L) rot1s.pollFirst();

        while (!aimAngles1s.isEmpty() && now - aimAngles1s.peekFirst().ms > 1100L) aimAngles1s.pollFirst();
        while (!aimSnaps1s.isEmpty() && now - aimSnaps1s.peekFirst() > 1100L) aimSnaps1s.pollFirst();

        while (!attackStamps1s.isEmpty() && now - attackStamps1s.peekFirst().ms > 1100L) attackStamps1s.pollFirst();
        while (!badPreAngleMs.isEmpty() && now - badPreAngleMs.peekFirst() > 1100L) badPreAngleMs.pollFirst();
        while (!snapAfterAttackMs.isEmpty() && now - snapAfterAttackMs.peekFirst() > 1100L) snapAfterAttackMs.pollFirst();

        while (!pursuit1s.isEmpty() && now - pursuit1s.peekFirst().ms > 1100L) pursuit1s.pollFirst();

        while (!track1s.isEmpty() && now - track1s.peekFirst().ms > 1100L) track1s.pollFirst();
        while (!attemptReach1s.isEmpty() && now - attemptReach1s.peekFirst().ms > 1100L) attemptReach1s.pollFirst();
        while (!reachMedMs.isEmpty() && now - reachMedMs.peekFirst() > 1100L) reachMedMs.pollFirst();
        while (!reachHighMs.isEmpty() && now - reachHighMs.peekFirst() > 1100L) reachHighMs.pollFirst();
        while (!hitboxMissMs.isEmpty() && now - hitboxMissMs.peekFirst() > 1250L) hitboxMissMs.pollFirst();
        while (!hitboxNearMissMs.isEmpty() && now - hitboxNearMissMs.peekFirst() > 1250L) hitboxNearMissMs.pollFirst();
        while (!hitboxWideMissMs.isEmpty() && now - hitboxWideMissMs.peekFirst() > 2100L) hitboxWideMissMs.pollFirst();
        while (!hitboxDeepMissMs.isEmpty() && now - hitboxDeepMissMs.peekFirst() > 3200L) hitboxDeepMissMs.pollFirst();
        while (!ping4s.isEmpty() && now - ping4s.peekFirst().ms > 4500L) ping4s.pollFirst();
        while (!throughBlockFlags3s.isEmpty() && now - throughBlockFlags3s.peekFirst() > 3200L) throughBlockFlags3s.pollFirst();
        while (!combatGateThroughBlocksFlags3s.isEmpty() && now - combatGateThroughBlocksFlags3s.peekFirst() > 3200L) combatGateThroughBlocksFlags3s.pollFirst();

        // An expired target is dropped here as well, with its track history. Pursuit stamps age
        // out on their own.
        if (trackingTargetUuid != null && now > trackingTargetUntilMs) {
            trackingTargetUuid = null;
            track1s.clear();
            lastTrackTargetPos = null;
            lastTrackPosMs = 0L;
        }
        // Pending post-attack windows are normally resolved in onPostRotationUpdate; this is a safety cap.
        while (!pendingAttacks.isEmpty() && now - pendingAttacks.peekFirst().ms > 3000L) pendingAttacks.pollFirst();

    }

    // ===== GETTERS =====
    public int getCps1s() {
        // The number of arm swings in the last 1.1 s, used as clicks per second.
        trimOld();
        return armSwingsMs.size();
    }

    public int getHits1s() {
        trimOld();
        return hitsMs.size();
    }

    public int getAttackAttempts1s() {
        trimOld();
        return attackAttemptsMs.size();
    }

    /**
     * Counts distinct target UUIDs hit in the last 2.1 s. A null target from onActualHit counts as
     * one distinct entry.
     */
    public int getDistinctTargets2s() {
        trimOld();
        java.util.HashSet<UUID> set = new java.util.HashSet<>();
    for (TargetStamp t : targets2s) set.add(t.targetId);
        return set.size();
    }

    /**
     * The mean aim angle from onAimSample over the last 1.1 s.
     */
    public double getAngleMean1s() {
        trimOld();
        if (aimAngles1s.isEmpty()) return 0.0;
        double sum = 0.0;
    for (AimStamp a : aimAngles1s) sum += a.angle;
        return sum / aimAngles1s.size();
    }

    /**
     * The sample standard deviation of aim angles. It is 0 with fewer than two.
     */
    public double getAngleStd1s() {
        trimOld();
        int n = aimAngles1s.size();
        if (n < 2) return 0.0;
        double mean = getAngleMean1s();
        double s = 0.0;
    for (AimStamp a : aimAngles1s) {
            double d = a.angle - mean;
            s += d * d;
        }
        return Math.sqrt(s / (n - 1));
    }

    /**
     * The smallest aim angle, or 0 when empty.
     */
    public double getAngleMin1s() {
        trimOld();
        double m = Double.POSITIVE_INFINITY;
    for (AimStamp a : aimAngles1s) m = Math.min(m, a.angle);
        return (m == Double.POSITIVE_INFINITY) ? 0.0 : m;
    }

    /**
     * The fraction of aim samples within 5° of the target.
     */
    public double getAngleBelow5Frac1s() {
        trimOld();
        if (aimAngles1s.isEmpty()) return 0.0;
        int c = 0;
    for (AimStamp a : aimAngles1s) if (a.angle <= 5.0) c++;
        return c / (double) aimAngles1s.size();
    }

    public double getAngleBelow10Frac1s() {
        trimOld();
        if (aimAngles1s.isEmpty()) return 0.0;
        int c = 0;
    for (AimStamp a : aimAngles1s) if (a.angle <= 10.0) c++;
        return c / (double) aimAngles1s.size();
    }

// ===== HELPERS =====
    public static float wrapDegrees(float angle) {
        angle %= 360.0f;
        if (angle >= 180.0f) angle -= 360.0f;
        if (angle < -180.0f) angle += 360.0f;
        return angle;
    }

    /**
     * Keeps four decimal places of the magnitude. For example, 0.15° becomes 1500.
     */
    public static long scaledAbs(float deg) {
        long v = Math.round(Math.abs(deg) * 10000.0);
        return Math.max(0L, v);
    }

    /**
     * A zero step is ignored. A zero current value means no GCD yet, so the first nonzero step
     * becomes the GCD.
     */
    public static long updateGcd(long cur, long v) {
        if (v == 0L) return cur;
        if (cur == 0L) return v;
        return gcd(cur, v);
    }

    /**
     * This is Euclid's algorithm. For example, gcd(4500, 1500) ends with 1500.
     */
    public static long gcd(long a, long b) {
        while (b != 0L) {
            long t = a % b;
            a = b;
            b = t;
        }
        return Math.abs(a);
    }

    /**
     * Non-finite input becomes π, so a degenerate direction reads as 180°, the widest possible
     * angle.
     */
    public static double clampAngle(double rad) {
        if (Double.isNaN(rad) || Double.isInfinite(rad)) return Math.PI;
        return Math.max(0.0, Math.min(Math.PI, rad));
    }

    /**
     * A NaN input passes through as NaN, because both Math.min and Math.max return NaN for it.
     */
    public static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * The number of aim snaps flagged in the last 1.1 s.
     */
    public int getAimSnaps1s() { trimOld(); return aimSnaps1s.size(); }

    /*
     * Weighted pressure from strict, near, wide and deep hitbox misses.
     */
    public double getHitboxMissPressure1s() {
        // The weights are 1, 0.35, 0.85 and 1.2, and the total reaches 1.0 at 6. For example, 2
        // strict, 2 near, 1 wide and 1 deep give 4.75 / 6 ≈ 0.79.
        trimOld();
        double miss = hitboxMissMs.size();
        double near = hitboxNearMissMs.size() * 0.35;
        double wide = hitboxWideMissMs.size() * 0.85;
        double deep = hitboxDeepMissMs.size() * 1.20;
        return clamp((miss + near + wide + deep) / 6.0, 0.0, 1.0);
    }

    /**
     * The denominator is at least 1. For example, 3 near misses with no strict misses give 3,
     * which is clamped to 1.
     */
    public double getHitboxNearMissRatio1s() {
        trimOld();
        int total = Math.max(1, hitboxMissMs.size());
        int near = hitboxNearMissMs.size();
        return clamp(near / (double) total, 0.0, 1.0);
    }

    /*
     * Насколько последние движения похожи на честную погоню за целью.
     */
    public double getPursuitChaseLegitScore1s() {
        // Needs at least 5 pursuit samples. For example, approach 0.63, align 0.70, std 0.21,
        // close 0.43, mean distance 2.675 and strafe 0.2 give 0.15 + 0.12 + 0.08 + 0.08 + 0.07 +
        // 0.10 = 0.60. A perfectly straight, steady, strafe-free chase keeps only 45% of its
        // score.
        trimOld();
        int n = pursuit1s.size();
        if (n < 5) return 0.0;
        double approachFrac = getPursuitApproachFrac1s();
        double align = Math.abs(getPursuitAlignMean1s());
        double alignStd = getPursuitAlignStd1s();
        double strafeFrac = getPursuitStrafeFrac1s();
        double closeFrac = getPursuitCloseFrac1s();
        double distMean = getPursuitDistMean1s();

        double chase01 = 0.0;
        chase01 += clamp((approachFrac - 0.42) / 0.42, 0.0, 1.0) * 0.30;
        chase01 += clamp((align - 0.52) / 0.36, 0.0, 1.0) * 0.24;
        chase01 += clamp((0.42 - Math.min(alignStd, 0.42)) / 0.42, 0.0, 1.0) * 0.16;
        chase01 += clamp((closeFrac - 0.18) / 0.50, 0.0, 1.0) * 0.16;
        chase01 += clamp((3.35 - Math.min(distMean, 3.35)) / 1.35, 0.0, 1.0) * 0.14;
        if (strafeFrac >= 0.18) chase01 += 0.10;

        if (strafeFrac <= 0.04 && align >= 0.82 && alignStd <= 0.14) chase01 *= 0.45;
        return clamp(chase01, 0.0, 1.0);
    }

    /*
     * Отдельный мягкий сигнал именно для reach-стороны:
     * разрешение на более высокий reach во время погони за движущейся целью.
     */
    public double getPursuitChaseReachLeniencyScore1s() {
        // Needs at least 4 pursuit samples and own speed of at least 0.16. It returns 0 when the
        // target barely moved (under 0.14 total in the track window) and was close less than 34%
        // of the time.
        trimOld();
        int n = pursuit1s.size();
        if (n < 4) return 0.0;
        double approachFrac = getPursuitApproachFrac1s();
        double approachMean = getPursuitApproachMean1s();
        double approachMax = getPursuitApproachMax1s();
        double align = Math.abs(getPursuitAlignMean1s());
        double alignStd = getPursuitAlignStd1s();
        double closeFrac = getPursuitCloseFrac1s();
        double distMean = getPursuitDistMean1s();
        double strafeFrac = getPursuitStrafeFrac1s();
        double targetMove = getTrackTargetMove1s();
        if (speedXZ < 0.16) return 0.0;
        if (targetMove < 0.14 && closeFrac < 0.34) return 0.0;

        double score = 0.0;
        score += clamp((approachFrac - 0.34) / 0.46, 0.0, 1.0) * 0.24;
        score += clamp((approachMean - 0.04) / 0.74, 0.0, 1.0) * 0.18;
        score += clamp((approachMax - 0.35) / 1.25, 0.0, 1.0) * 0.12;
        score += clamp((align - 0.42) / 0.44, 0.0, 1.0) * 0.16;
        score += clamp((0.52 - Math.min(alignStd, 0.52)) / 0.52, 0.0, 1.0) * 0.10;
        score += clamp((closeFrac - 0.14) / 0.52, 0.0, 1.0) * 0.10;
        score += clamp((3.75 - Math.min(distMean, 3.75)) / 1.75, 0.0, 1.0) * 0.10;
        score += clamp((targetMove - 0.14) / 0.56, 0.0, 1.0) * 0.10;
        if (strafeFrac >= 0.10) score += 0.05;

        // A near-perfect straight approach, with little strafe, high and steady alignment and
        // mostly closing, keeps only 42% of its leniency.
        if (strafeFrac <= 0.03 && align >= 0.86 && alignStd <= 0.12 && approachFrac >= 0.72) score *= 0.42;
        return clamp(score, 0.0, 1.0);
    }

    /*
     * Score for sharp, noisy turns typical of a human switching targets.
     */
    public double getSharpTurnLegitScore1s() {
        // Needs at least 3 rotation samples. For example, yaw max 47, yaw speed 600, std 18, 3
        // sign changes and pitch max 15 give 0.17 + 0.13 + 0.09 + 0.06 + 0.05 = 0.50. The sign
        // term drops to 0 when more than two swings are in the window.
        trimOld();
        int rn = rot1s.size();
        if (rn < 3) return 0.0;
        double yawMax = getYawDeltaAbsMax1s();
        double yawMean = getYawDeltaAbsMean1s();
        double yawStd = getYawDeltaAbsStd1s();
        double yawSpeedMax = Math.max(yawSpeedDegPerSec, getAttackYawSpeedMax1s());
        double pitchMax = getPitchDeltaAbsMax1s();
        int yawSigns = getYawSignChanges1s();

        double score = 0.0;
        score += clamp((yawMax - 18.0) / 58.0, 0.0, 1.0) * 0.34;
        score += clamp((yawSpeedMax - 240.0) / 720.0, 0.0, 1.0) * 0.26;
        score += clamp((yawStd - 7.0) / 22.0, 0.0, 1.0) * 0.18;
        score += clamp((yawSigns - 1.0) / 4.0, 0.0, 1.0) * 0.12;
        score += clamp((pitchMax - 4.0) / 22.0, 0.0, 1.0) * 0.10;

        if (yawMean < 2.0 || yawStd < 1.4) score *= 0.55;
        return clamp(score, 0.0, 1.0);
    }

    /*
     * Local noise score for the hitbox path from own speed, acceleration,
     * being airborne, recent damage and recent strafing.
     */
    public double getHitboxMotionNoiseScore1s() {
        // For example, speed 0.35, acceleration 2.9 and being airborne give 0.17 + 0.10 + 0.18 =
        // 0.45. Recent damage and recent strafing add 0.14 each. Both checks use the wall clock.
        trimOld();
        double score = 0.0;
        score += clamp((speedXZ - 0.18) / 0.34, 0.0, 1.0) * 0.34;
        score += clamp((Math.abs(accelXZ) - 0.90) / 4.00, 0.0, 1.0) * 0.20;
        if (!onGround) score += 0.18;
        if (getRecentlyDamagedByOpponentIdleMs(System.currentTimeMillis()) <= 650L) score += 0.14;
        if (getNoStrafeDurationMs(System.currentTimeMillis()) < 260L) score += 0.14;
        return clamp(score, 0.0, 1.0);
    }

    /*
     * Strafe/aim-correction score from strafe fraction, head-move yaw mismatch
     * and yaw direction changes.
     */
    public double getHitboxStrafeCorrectionScore1s() {
        // For example, strafe 0.35, a 60° head/move mismatch and 3.5 sign changes give 0.22 + 0.16
        // + 0.12 = 0.50. The sign term drops to 0 when more than two swings are in the window.
        trimOld();
        double strafe = getPursuitStrafeFrac1s();
        double headMove = Math.abs(headMoveYawDiff);
        double correction = 0.0;
        correction += clamp((strafe - 0.14) / 0.42, 0.0, 1.0) * 0.44;
        correction += clamp((headMove - 24.0) / 72.0, 0.0, 1.0) * 0.32;
        correction += clamp((getYawSignChanges1s() - 1.0) / 5.0, 0.0, 1.0) * 0.24;
        return clamp(correction, 0.0, 1.0);
    }

}
