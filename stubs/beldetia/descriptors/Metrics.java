// Stand-in for the maker's fingerprint metrics: bit count, and Tanimoto and Euclidean
// dissimilarities (0 for equal fingerprints).
package beldetia.descriptors;

public class Metrics {

    public static int calcBitCount(int word) {
        return Integer.bitCount(word);
    }

    /** 1 - |a AND b| / |a OR b|; NaN when both are empty. */
    public static double binaryTanimoto(int[] a, int[] b) {
        int and = 0;
        int or = 0;
        for (int i = 0; i < a.length; ++i) {
            and += Integer.bitCount(a[i] & b[i]);
            or += Integer.bitCount(a[i] | b[i]);
        }
        return 1.0 - (double) and / or;
    }

    /** Continuous Tanimoto dissimilarity: 1 - ab / (aa + bb - ab); NaN when both are zero. */
    public static double tanimoto(float[] a, float[] b) {
        double ab = 0;
        double aa = 0;
        double bb = 0;
        for (int i = 0; i < a.length; ++i) {
            ab += a[i] * b[i];
            aa += a[i] * a[i];
            bb += b[i] * b[i];
        }
        return 1.0 - ab / (aa + bb - ab);
    }

    public static double euclidean(float[] a, float[] b) {
        double s = 0;
        for (int i = 0; i < a.length; ++i) {
            s += (a[i] - b[i]) * (a[i] - b[i]);
        }
        return Math.sqrt(s);
    }
}
