package pulsar.pulsar.combat;

/**
 * Runtime sliding-window punishment counters for one tracked player.
 *
 * <p>Tracks MED and HIGH violation timestamps in a caller-given sliding window.
 *
 * <p>Also tracks windowed warn counts and locally punished decoy count.
 */
public final class ViolationCounter {

    /**
     * 600,000 ms is ten minutes, the same window hard-coded in trim5m.
     */
    public static final long HOLO_WINDOW_MS_LOCAL = 600000L;

    /** Sliding-window timestamps for the MED/HIGH counters. */
    public final java.util.ArrayDeque<Long> med  = new java.util.ArrayDeque<>();
    public final java.util.ArrayDeque<Long> high = new java.util.ArrayDeque<>();

    /** Sliding-window counters for warns (med/high categories). */
    public final java.util.ArrayDeque<Long> med5m  = new java.util.ArrayDeque<>();
    public final java.util.ArrayDeque<Long> high5m = new java.util.ArrayDeque<>();

    /** Millisecond timestamp of the most recent punish (0 = never punished). */
    public long lastPunishMs = 0L;

    /** Millisecond timestamp of the most recent violation counted (0 = never). */
    public long lastCountMs = 0L;

    public int localDecoyPunishCount = 0;

    /** Last punish milestone reached (0 = none). */
    public int punishMilestone = 0;

    /**
     * Assumes timestamps were appended in ascending order, so trimming from the head can stop at
     * the first entry still inside the window. An entry exactly windowMs old is kept.
     */
    public void trim(long now, long windowMs) {
        while (!med.isEmpty() && now - med.peekFirst() > windowMs) med.pollFirst();
        while (!high.isEmpty() && now - high.peekFirst() > windowMs) high.pollFirst();
    }

    /**
     * Clears only med and high; the warn deques, timestamps and decoy count are left untouched.
     */
    public void clearAll() {
        med.clear();
        high.clear();
    }

    /** Record a warn in the windowed warn counters. */
    public void recordWarn5m(long now, Severity sev) {
        if (sev == Severity.HIGH) high5m.addLast(now); else med5m.addLast(now);
        trim5m(now);
    }

    public void trim5m(long now) {
        // Ten minutes, even though the method and deque names say 5m.
        long window = 600_000L;
        while (!med5m.isEmpty()  && now - med5m.peekFirst()  > window) med5m.pollFirst();
        while (!high5m.isEmpty() && now - high5m.peekFirst() > window) high5m.pollFirst();
    }

    /**
     * Trims before counting, so expired warns are never included.
     */
    public int getMedWarns5m(long now) { trim5m(now); return med5m.size(); }
    public int getHighWarns5m(long now) { trim5m(now); return high5m.size(); }

    /**
     * Increments on every call: the first decoy punish is MED, and the second and later ones are
     * HIGH.
     */
    public Severity nextLocalDecoySeverity() {
        localDecoyPunishCount++;
        return localDecoyPunishCount >= 2 ? Severity.HIGH : Severity.MED;
    }
}
