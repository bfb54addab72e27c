package beldetia.clustering.jklustor.util;

import java.util.Iterator;

/**
 * Iterator over ints with a primitive accessor that avoids boxing each value.
 */
public interface IntegerIterator extends Iterator<Integer> {
    /**
     * Same as {@link Iterator#next()}, but returns primitive type.
     */
    public int nextInteger();
}
