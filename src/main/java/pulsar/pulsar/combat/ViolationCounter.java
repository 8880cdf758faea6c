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
     * 600,000 ms is ten minutes, the window trim10m keeps.
     */
    public static final long WARN_WINDOW_MS = 600000L;

    /** Sliding-window timestamps for the MED/HIGH counters. */
    public final java.util.ArrayDeque<Long> med  = new java.util.ArrayDeque<>();
    public final java.util.ArrayDeque<Long> high = new java.util.ArrayDeque<>();

    /** Sliding-window counters for warns (med/high categories). */
    public final java.util.ArrayDeque<Long> med10m  = new java.util.ArrayDeque<>();
    public final java.util.ArrayDeque<Long> high10m = new java.util.ArrayDeque<>();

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
    public void recordWarn10m(long now, Severity sev) {
        if (sev == Severity.HIGH) high10m.addLast(now); else med10m.addLast(now);
        trim10m(now);
    }

    public void trim10m(long now) {
        while (!med10m.isEmpty()  && now - med10m.peekFirst()  > WARN_WINDOW_MS) med10m.pollFirst();
        while (!high10m.isEmpty() && now - high10m.peekFirst() > WARN_WINDOW_MS) high10m.pollFirst();
    }

    /**
     * Trims before counting, so expired warns are never included.
     */
    public int getMedWarns10m(long now) { trim10m(now); return med10m.size(); }
    public int getHighWarns10m(long now) { trim10m(now); return high10m.size(); }

    /**
     * Increments on every call: the first decoy punish is MED, and the second and later ones are
     * HIGH.
     */
    public Severity nextLocalDecoySeverity() {
        localDecoyPunishCount++;
        return localDecoyPunishCount >= 2 ? Severity.HIGH : Severity.MED;
    }
}
