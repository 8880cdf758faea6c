/*
 * Immutable bundle for one heuristic verdict: the reasons, the reach and killaura probabilities,
 * click, hit and attempt counts, target switches, hit details and a detect flag with its type.
 */
package pulsar.pulsar.combat;

import java.util.List;

/** Result container from feature heuristics. */
public final class Suspicion {
    public final List<String> reasons;
    public final double reachProb;
    public final double killauraProb;
    public final int cps;
    public final int hits1s;
    public final int attempts1s;
    public final int targetSwitch2s;
    /**
     * The constructor checks none of its arguments, so reasons, hit and detectType may be null if
     * the caller passes null.
     */
    public final HitInfo hit;
    /**
     * The constructor sets detect and detectType separately and does not tie one to the other.
     */
    public final boolean detect;
    public final String detectType;

    public Suspicion(List<String> reasons, double reachProb, double killauraProb,
                     int cps, int hits1s, int attempts1s, int targetSwitch2s,
                     HitInfo hit, boolean detect, String detectType) {
        this.reasons = reasons;
        this.reachProb = reachProb;
        this.killauraProb = killauraProb;
        this.cps = cps;
        this.hits1s = hits1s;
        this.attempts1s = attempts1s;
        this.targetSwitch2s = targetSwitch2s;
        this.hit = hit;
        this.detect = detect;
        this.detectType = detectType;
    }
}
