/*
 * Static helpers that turn lists into arrays sized to the list: strings and int rows through
 * toArray, Integers through an unboxing loop that throws NullPointerException on a null element.
 */
package beldetia.clustering.jklustor.util;

import java.util.List;

/**
 * Conversions from collections to arrays.
 */
public class VectorUtils {

    public static String[] toStringArray(List<String> v) {
        return v.toArray(new String[v.size()]);
    }

    public static int[] toIntArray(List<Integer> v) {
        int[] ret = new int[v.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = v.get(i);
        }
        return ret;
    }

    public static int[][] toIntIntArray(List<int[]> v) {
        return v.toArray(new int[v.size()][]);
    }
}
