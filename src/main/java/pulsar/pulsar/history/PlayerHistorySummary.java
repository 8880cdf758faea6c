/*
 * Per-player aggregate of history events that both sinks build by grouping events by uuid: a
 * count, the latest timestamp and name, and the newest events. The score, reach and hit fields are
 * plain mutable slots that stay at zero, false or null until they are assigned.
 */
package pulsar.pulsar.history;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pulsar.pulsar.combat.PlayerCombatState;

public final class PlayerHistorySummary {

    public final UUID uuid;
    public String name;
    public int count;
    public long lastTsMs;

    public boolean online;
    public int currentTriggerPct;
    public int currentConfidencePct;
    public int chance15mPct;
    public int heatPct;
    public int recentHitAvgPct;
    public int suspiciousHits5;
    public double currentEma;
    public double currentEvidence;

    public int reachMed1s;
    public int reachHigh1s;
    public int historicalSeverityPct;
    public int detectCountPct;
    public int sortSeverityPct;
    public String dominantType;

    /**
     * Capacities of 3, 5 and 30 are only initial sizes; the sinks themselves stop adding at 3 and
     * 5.
     */
    public final List<HistoryEvent> last3 = new ArrayList<HistoryEvent>(3);
    public final List<HistoryEvent> recentDetections = new ArrayList<HistoryEvent>(5);
    public final List<PlayerCombatState.HitHistoryLine> last30Hits = new ArrayList<PlayerCombatState.HitHistoryLine>(30);

    public PlayerHistorySummary(UUID uuid) {
        this.uuid = uuid;
    }
}
