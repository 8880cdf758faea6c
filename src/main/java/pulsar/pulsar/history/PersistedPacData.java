/*
 * Mutable per-player record under a fixed uuid, holding a name, online flag, update time, integer
 * percentage and reach figures, two double scores, a dominant type string and a list of hit lines.
 * All fields except uuid and the list reference can be reassigned, and the list itself is changed
 * in place; copy yields a separate record.
 */
package pulsar.pulsar.history;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pulsar.pulsar.combat.PlayerCombatState;

public final class PersistedPacData {

    public final UUID uuid;
    public String name;
    public long updatedAtMs;
    public boolean online;

    public int currentTriggerPct;
    public int currentConfidencePct;
    public int chance15mPct;
    public int recentHitAvgPct;
    public int suspiciousHits5;
    public int reachMed1s;
    public int reachHigh1s;
    public double currentEma;
    public double currentEvidence;
    public String dominantType;

    public final List<PlayerCombatState.HitHistoryLine> lastHits = new ArrayList<PlayerCombatState.HitHistoryLine>();

    public PersistedPacData(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * The copy gets its own list, but the hit line objects in it are the same references, so
     * changing a line object shows in both records; scalar and string fields are copied by value.
     */
    public PersistedPacData copy() {
        PersistedPacData out = new PersistedPacData(this.uuid);
        out.name = this.name;
        out.updatedAtMs = this.updatedAtMs;
        out.online = this.online;
        out.currentTriggerPct = this.currentTriggerPct;
        out.currentConfidencePct = this.currentConfidencePct;
        out.chance15mPct = this.chance15mPct;
        out.recentHitAvgPct = this.recentHitAvgPct;
        out.suspiciousHits5 = this.suspiciousHits5;
        out.reachMed1s = this.reachMed1s;
        out.reachHigh1s = this.reachHigh1s;
        out.currentEma = this.currentEma;
        out.currentEvidence = this.currentEvidence;
        out.dominantType = this.dominantType;
        out.lastHits.addAll(this.lastHits);
        return out;
    }
}
