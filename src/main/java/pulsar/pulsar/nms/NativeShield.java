/*
 * Static facade whose methods report the feature as off. All four is-methods return false, and
 * status returns a fixed message. endpoint and userAgent hand back their fallback argument, and
 * buildModelPostBody, hmacBase64Url and predictRaw return null to every caller. init has an empty
 * body. flattenMatrix is the one method that computes anything: it packs a two-dimensional array
 * into a flat row-major array.
 */
package pulsar.pulsar.nms;

import org.bukkit.plugin.java.JavaPlugin;

public final class NativeShield {
    public static void init(JavaPlugin plugin) {
    }

    public static boolean isEnabled() {
        return false;
    }

    public static boolean isAvailable() {
        return false;
    }

    public static boolean isRequiredForRemoteModel() {
        return false;
    }

    public static boolean isRequiredForTelemetry() {
        return false;
    }

    public static String status() {
        return "native protection disabled";
    }

    public static String endpoint(String fallback) {
        return fallback;
    }

    public static String userAgent(String fallback) {
        return fallback;
    }

    public static String buildModelPostBody(String key, String clientNonce, String fingerprint,
                                            String serverToken, String modelKind, long nowMs) {
        return null;
    }

    public static String hmacBase64Url(String secret, String canonical) {
        return null;
    }

    public static double[] predictRaw(int hiddenSize,
                                      double[] w1Flat,
                                      double[] b1,
                                      double[] w2Flat,
                                      double[] b2,
                                      double[] normalizedFeatures) {
        return null;
    }

    /**
     * Element (r, c) lands at index r * cols + c. If rows or cols is negative, the array is empty.
     * A null matrix yields an all-zero array of the requested size. Missing or short rows are
     * padded with 0.0, and rows or columns beyond rows and cols are ignored. Example: {{1, 2},
     * {3}} with rows 2 and cols 2 gives [1, 2, 3, 0].
     */
    public static double[] flattenMatrix(double[][] matrix, int rows, int cols) {
        double[] out = new double[Math.max(0, rows) * Math.max(0, cols)];
        if (matrix == null) return out;
        int p = 0;
        for (int r = 0; r < rows; r++) {
            double[] row = r < matrix.length ? matrix[r] : null;
            for (int c = 0; c < cols; c++) {
                out[p++] = row != null && c < row.length ? row[c] : 0.0;
            }
        }
        return out;
    }
}
