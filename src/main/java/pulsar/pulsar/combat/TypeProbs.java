package pulsar.pulsar.combat;

/**
 * Per-type probabilities plus pulsar detection flag.
 *
 * <p>{@code displayIndex}/{@code displayHeat} carry the score pair shown in the GUI;
 * {@code activeFails} and {@code punishNow} carry the active-check verdict.
 */
public final class TypeProbs {
    public final double  reach;
    public final double  killaura;
    /** Heat score. */
    public final double  heat;
    public final boolean detect;  public final String detectType;

    /** Index this verdict is based on, for display. */
    public final double displayIndex;
    /** Heat this verdict is based on, for display. */
    public final double displayHeat;

    /** Number of active metrics currently failing. */
    public final int     activeFails;
    /** True if punishment should be applied now. */
    public final boolean punishNow;

    /**
     * Two-value form: heat is 0.0, there is no detection, and detectType is empty.
     */
    public TypeProbs(double reach, double killaura) {
        this(reach, killaura, 0.0, false, "");
    }

    public TypeProbs(double reach, double killaura, boolean detect, String detectType) {
        this(reach, killaura, 0.0, detect, detectType);
    }

    public TypeProbs(double reach, double killaura, double heat,
                     boolean detect, String detectType) {
        // Without explicit display values, displayIndex and displayHeat both mirror heat (e.g.
        // heat 3.2 shows 3.2 for both).
        this(reach, killaura, heat, detect, detectType, heat, heat);
    }

    public TypeProbs(double reach, double killaura, double heat,
                     boolean detect, String detectType,
                     double displayIndex, double displayHeat) {
        // activeFails defaults to 0 and punishNow to false.
        this(reach, killaura, heat, detect, detectType, displayIndex, displayHeat, 0, false);
    }

    public TypeProbs(double reach, double killaura, double heat,
                     boolean detect, String detectType,
                     double displayIndex, double displayHeat,
                     int activeFails, boolean punishNow) {
        this.reach        = reach;
        this.killaura     = killaura;
        this.heat         = heat;
        this.detect       = detect;
        // A null detectType becomes an empty string, so readers never get null from this field.
        this.detectType   = detectType == null ? "" : detectType;
        this.displayIndex = displayIndex;
        this.displayHeat  = displayHeat;
        this.activeFails  = activeFails;
        this.punishNow    = punishNow;
    }
}
