// Stand-in for the maker's array helpers: printing, copying and simple statistics.
package beldetia.marvin.modelling.util;

import java.util.Arrays;

public class ArrayUtils {

    /** The array as text, "null" for null. */
    public static String sel(Object[] a) {
        return Arrays.toString(a);
    }

    public static String sel(int[] a) {
        return Arrays.toString(a);
    }

    public static String sel(double[] a) {
        return Arrays.toString(a);
    }

    /** The array as text, each element right-aligned in width characters. */
    public static String sel(int[] a, int width) {
        if (a == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder("[");
        for (int v : a) {
            b.append(String.format("%" + width + "d", v));
        }
        return b.append(']').toString();
    }

    public static String toString(int[][] a) {
        return Arrays.deepToString(a);
    }

    public static int[] clone(int[] a) {
        return a == null ? null : a.clone();
    }

    public static int max(int[] a) {
        int m = Integer.MIN_VALUE;
        for (int v : a) {
            m = Math.max(m, v);
        }
        return m;
    }

    public static int sum(int[] a) {
        int s = 0;
        for (int v : a) {
            s += v;
        }
        return s;
    }

    /** How many elements equal v. */
    public static int count(byte[] a, byte v) {
        int c = 0;
        for (byte x : a) {
            if (x == v) {
                c++;
            }
        }
        return c;
    }

    /** True when a value occurs more than once. */
    public static boolean hasCommon(int[] a) {
        int[] s = a.clone();
        Arrays.sort(s);
        for (int i = 1; i < s.length; i++) {
            if (s[i] == s[i - 1]) {
                return true;
            }
        }
        return false;
    }
}
