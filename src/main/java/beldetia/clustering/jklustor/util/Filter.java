package beldetia.clustering.jklustor.util;

/**
 * Accept-or-reject predicate over single elements of type T.
 */
public interface Filter<T> {

    /**
     * Front-end for match function. Match function
     * must return true if the item accepted, else false.
     * @param t an element to be tested by this filter
     * @return true if the item accepted, else false
     */
    public boolean match(T t);
}
