package beldetia.clustering.jklustor.util;

/**
 * Integer Collection Interface. 
 */
public interface IntegerSet  {

    public int size();    

    /**
     * Appends value to the set.
     * @param value an int to append a set
     */
    public void add(int value);   

    public int get(int index);
    
    public boolean contains(int value);
    
    public boolean remove(int value);
    
    /**
     * Remove and returns the first value.
     * @return removed value
     */
    public int removeFirst();

    /**
     * Remove and returns the last value.
     * @return removed value
     */
    public int removeLast();

    /**
     * Position of value in the set, or -1 when it is absent.
     */
    public int indexOf(int value);
    
    public void removeAll();
    
    /**
     * Removes by position.
     */
    public void removeElementAt(int index);
    
    public IntegerIterator iterator();
    
    public int[] toIntArray();
    
    public int max();
    
    /**
     * Adds every integer from lowest to highest, both bounds inclusive.
     */
    public void addInterval(int lowest,int highest);
    
    /**
     * Ensures and sets capacity to hold itemCount piece
     * of {@code int} while the range of values is between 0 and itemRange,
     * inclusive. Implementations reallocates the underlying data structures
     * if more space needed.
     * @param itemCount piece of {@code int}s that this set should capable to hold
     * @param itemRange inclusive max value of an {@code int} element
     */
    public void ensureCapacity(int itemCount,int itemRange);
    
}
