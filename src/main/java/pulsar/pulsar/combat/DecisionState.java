package pulsar.pulsar.combat;

import java.util.ArrayDeque;

public final class DecisionState {
    public double ema = 0.0;
    public double evidence = 0.0;

    public double reachEma = 0.0;
    public double reachEvidence = 0.0;

    public double killauraEma = 0.0;
    public double killauraEvidence = 0.0;

    /**
     * 0 until the first warning is recorded.
     */
    public long lastWarnMs = 0L;

    // Combat event timestamps, trimmed to the last 3 s
    public final ArrayDeque<Long> combatEvents10s = new ArrayDeque<>();

    public void addCombatEvent(long nowMs) {
        combatEvents10s.addLast(nowMs);
        // Trimming on add keeps the deque bounded even if the count is never read.
        while (!combatEvents10s.isEmpty() && nowMs - combatEvents10s.peekFirst() > 3000L) {
            combatEvents10s.pollFirst();
        }
    }

    public int combatCount10s(long nowMs) {
        // Trims again on read, since time passes with no new events. An event exactly 3000 ms old
        // is still counted.
        while (!combatEvents10s.isEmpty() && nowMs - combatEvents10s.peekFirst() > 3000L) {
            combatEvents10s.pollFirst();
        }
        return combatEvents10s.size();
    }
}
