/*
 * Counts of normal, reach-cheat and killaura-cheat samples plus a total; the total is passed in,
 * not computed from the other three.
 */
package pulsar.pulsar.combat;

public final class DatasetRatioStats {
    public final long normal;
    public final long reachCheat;
    public final long killauraCheat;
    public final long total;

    public DatasetRatioStats(long normal, long reachCheat, long killauraCheat, long total) {
        this.normal = normal;
        this.reachCheat = reachCheat;
        this.killauraCheat = killauraCheat;
        this.total = total;
    }
}
