package pulsar.pulsar.combat;

/** Result of a reset operation. */
public final class ResetStats {
    /**
     * Fields start at zero and are public, so callers accumulate into them directly.
     */
    public int  files         = 0;
    /** Number of lines removed. */
    public long hitLines      = 0L;
    /** Total examples removed. */
    public long totalExamples = 0L;
}
