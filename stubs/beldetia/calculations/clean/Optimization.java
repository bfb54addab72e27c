// Stand-in for the maker's optimization helpers: an in-place quicksort over any indexed sequence.
package beldetia.calculations.clean;

public class Optimization {

    /** A sequence sorted through index comparisons and swaps. */
    public interface Sortable {
        boolean isGreater(int i, int j);

        void swap(int i, int j);
    }

    /** Sorts positions lo..hi (inclusive) ascending. */
    public static void quickSort(int lo, int hi, Sortable s) {
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            s.swap(mid, hi);
            int store = lo;
            for (int i = lo; i < hi; i++) {
                if (s.isGreater(hi, i)) {
                    s.swap(i, store++);
                }
            }
            s.swap(store, hi);
            if (store - lo < hi - store) {
                quickSort(lo, store - 1, s);
                lo = store + 1;
            } else {
                quickSort(store + 1, hi, s);
                hi = store - 1;
            }
        }
    }
}
