/*
 * Builds the selection step by step. After each pick it computes only the distances to the newly
 * picked element and folds them into each element's running minimum. Each round therefore costs n
 * distance calls, and a full run about m times n. Picks are written to picked in order, and the
 * array is cut to the number actually chosen.
 */
package beldetia.clustering.jklustor.calculations;

import beldetia.clustering.jklustor.boundary.CDescriptor;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maximal-minimal dissimilarity (MaxMin) selection. The first element is picked first, then
 * repeatedly the element whose smallest dissimilarity to the picked ones is the largest. Ties go
 * to the lowest index, so the selection is deterministic.
 */
public class MMDS extends SimpleDiverseSubsetSelection {

    static final Log log = LogFactory.getLog(MMDS.class);

    /**
     * Stops early when every remaining element is at dissimilarity 0 from a picked one, so
     * duplicates are never picked and fewer than k indices may be returned.
     */
    @Override
    public int[] getDiverseSubsetIndices(int k) {
        final int n = descs.size();
        final int m = Math.min(k, n);
        // A k of zero or less, or an empty data source, gives an empty result.
        if (m <= 0) {
            return new int[0];
        }
        int[] picked = new int[m];
        // mind[i] is the smallest dissimilarity of element i to the picked ones, -1 once picked. An
        // element with a NaN dissimilarity fails the >= 0 test and is never picked.
        double[] mind = new double[n];
        // Infinity makes the first min take the distance to the first pick.
        Arrays.fill(mind, Double.POSITIVE_INFINITY);
        int c = 0;
        int last = 0;
        while (true) {
            picked[c++] = last;
            mind[last] = -1;
            if (c == m) {
                break;
            }
            final CDescriptor dl = descs.get(last);
            int best = -1;
            for (int i = 0; i < n; i++) {
                if (mind[i] >= 0) {
                    mind[i] = Math.min(mind[i], desc.calcDistance(descs.get(i), dl));
                    // Only a strictly greater minimum replaces best, which keeps ties at the
                    // lowest index, and a zero minimum is never chosen. Example with points on a
                    // line at 0, 1 and 3: pick 0; the minima 1 and 3 choose element 2; then
                    // element 1, with minimum min(1, 2) = 1, gives [0, 2, 1].
                    if (mind[i] > 0 && (best < 0 || mind[i] > mind[best])) {
                        best = i;
                    }
                }
            }
            // Every unpicked element is now at distance 0 from a pick or has NaN, so the loop ends
            // short of m.
            if (best < 0) {
                if (log.isDebugEnabled()) {
                    log.debug("No more dissimilar elements, " + c + " selected");
                }
                break;
            }
            last = best;
        }
        // copyOf trims picked to the c entries filled, which is m unless the loop stopped early.
        return Arrays.copyOf(picked, c);
    }

    @Override
    public String getName() {
        return "Maximal-Minimal Dissimilarity Selection";
    }

    @Override
    public String getShortName() {
        return "MMDS";
    }
}
