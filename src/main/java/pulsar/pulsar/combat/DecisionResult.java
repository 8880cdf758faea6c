/*
 * Outcome of one decision: whether to warn, a message, overall confidence, reach and killaura
 * scores and probabilities, and a severity.
 */
package pulsar.pulsar.combat;

public final class DecisionResult {
    public final boolean shouldWarn;
    public final String message;

    public final double confidence;

    public final double reachScore;
    public final double killauraScore;

    public final double pReach;
    public final double pKillaura;

    public final Severity severity;

    public DecisionResult(boolean shouldWarn, String message,
                          double confidence,
                          double reachScore, double killauraScore,
                          double pReach, double pKillaura,
                          Severity severity) {
        this.shouldWarn = shouldWarn;
        this.message = message;
        this.confidence = confidence;
        this.reachScore = reachScore;
        this.killauraScore = killauraScore;
        this.pReach = pReach;
        this.pKillaura = pKillaura;
        this.severity = severity;
    }

    /**
     * Stands for a check that gave no result: no warning, an empty message and every number zero.
     * Severity is set to MED so that it is still not null.
     */
    public static DecisionResult disabled() {
        return new DecisionResult(false, "", 0.0, 0.0, 0.0, 0.0, 0.0, Severity.MED);
    }
}
