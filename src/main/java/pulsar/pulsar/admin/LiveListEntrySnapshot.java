/*
 * Fixed, read-only snapshot of one player's combat figures for a live list. It holds identity and
 * online state, percentage and count figures, raw EMA and evidence values, a dominant type name
 * and a list of recent hit lines. Every field is final and is set once in the constructor, so a
 * snapshot never changes after it is built, apart from the contents of the list it refers to.
 */
package pulsar.pulsar.admin;

import java.util.List;
import java.util.UUID;

import pulsar.pulsar.combat.PlayerCombatState;

public final class LiveListEntrySnapshot {

    public final UUID uuid;
    public final String name;
    public final boolean online;
    /**
     * The int values are stored exactly as given; this class does no scaling, rounding or clamping
     * to a 0–100 range.
     */
    public final int currentTriggerPct;
    public final int currentConfidencePct;
    public final int chance15mPct;
    public final int heatPct;
    public final int recentHitAvgPct;
    public final int suspiciousHits5;
    public final int reachMed1s;
    public final int reachHigh1s;
    /**
     * Raw double values, kept unrounded next to the percentage fields.
     */
    public final double currentEma;
    public final double currentEvidence;
    public final String dominantType;
    /**
     * The list reference is kept as passed, not copied, and no length limit is enforced here.
     */
    public final List<PlayerCombatState.HitHistoryLine> last30Hits;

    /**
     * Each argument goes straight to the field of the same name with no null checks, so name,
     * dominantType or last30Hits can be null if passed as null.
     */
    public LiveListEntrySnapshot(UUID uuid,
                                 String name,
                                 boolean online,
                                 int currentTriggerPct,
                                 int currentConfidencePct,
                                 int chance15mPct,
                                 int heatPct,
                                 int recentHitAvgPct,
                                 int suspiciousHits5,
                                 int reachMed1s,
                                 int reachHigh1s,
                                 double currentEma,
                                 double currentEvidence,
                                 String dominantType,
                                 List<PlayerCombatState.HitHistoryLine> last30Hits) {
        this.uuid = uuid;
        this.name = name;
        this.online = online;
        this.currentTriggerPct = currentTriggerPct;
        this.currentConfidencePct = currentConfidencePct;
        this.chance15mPct = chance15mPct;
        this.heatPct = heatPct;
        this.recentHitAvgPct = recentHitAvgPct;
        this.suspiciousHits5 = suspiciousHits5;
        this.reachMed1s = reachMed1s;
        this.reachHigh1s = reachHigh1s;
        this.currentEma = currentEma;
        this.currentEvidence = currentEvidence;
        this.dominantType = dominantType;
        this.last30Hits = last30Hits;
    }
}
