package beldetia.clustering.jklustor.backend.oa;

/**
 * Iterator which declares exception management code.
 */

public interface IteratorWithException<T, E extends Exception> {
    public T next() throws E;

    /**
     * Unlike java.util.Iterator, hasNext may throw E as well.
     */
    public boolean hasNext() throws E;
}
