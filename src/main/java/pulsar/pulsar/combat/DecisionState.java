/*
 * Holds running per-player decision values (overall, reach and killaura EMA and evidence), the
 * last warning time and a three-second window of combat events.
 */
package pulsar.pulsar.combat;

import java.util.ArrayDeque;

public final class DecisionState {
    public double ema = 0.0;
    public double evidence = 0.0;

    public double reachEma = 0.0;
    public double reachEvidence = 0.0;

    public double killauraEma = 0.0;
    public double killauraEvidence = 0.0;

    public long lastWarnMs = 0L;

    // Combat event timestamps, trimmed to the last 3 s
    public final ArrayDeque<Long> combatEvents3s = new ArrayDeque<>();

    public void addCombatEvent(long nowMs) {
        combatEvents3s.addLast(nowMs);
        // Trimming on each add keeps the deque small; an event exactly 3000 ms old stays, and one
        // 3001 ms old is removed.
        while (!combatEvents3s.isEmpty() && nowMs - combatEvents3s.peekFirst() > 3000L) {
            combatEvents3s.pollFirst();
        }
    }

    public int combatCount3s(long nowMs) {
        // Trimmed again on read, so the count stays correct even when no event was added recently.
        while (!combatEvents3s.isEmpty() && nowMs - combatEvents3s.peekFirst() > 3000L) {
            combatEvents3s.pollFirst();
        }
        return combatEvents3s.size();
    }
}
