/*
 * Keeps a running mean and a sum of squared deviations in one pass, so z() can score a new value
 * against every value added so far.
 */
package pulsar.pulsar.combat;

/** Welford-style running mean/std for z-scores. */
public final class RunningStat {
    public long n;
    public double mean;
    public double m2;
    public RunningStat() { n = 0; mean = 0; m2 = 0; }
    public void add(double x) {
        n++;
        double d = x - mean;
        mean += d / n;
        double d2 = x - mean;
        m2 += d * d2;
    }
    public double std() {
        // With fewer than two samples std() is 1.0, so z() returns the plain offset from the mean.
        if (n < 2) return 1.0;
        double var = m2 / (n - 1);
        return Math.sqrt(Math.max(1e-6, var));
    }
    public double z(double x) { double s = std(); return (x - mean) / s; }
}
