package beldetia.clustering.jklustor.util;

/**
 * Java Integer Permutation Interface. By adding permutables one can construct a permutation
 * table. The implementation must guarantee that a domain element is used at most
 * one time, as mapping source, and at most one time as a countermapping target.
 * On the other side, a mapping of a domain element could be undefined. The permutation
 * is a two-way relationship, which means that from a and to b could be
 * queried simultaneously.
 */
public interface IntPermutation {

    /**
     * Adds the mapping from "from" mapping to "to" mapping.
     * @param from the mapping source
     * @param to the mapping target seen "from" side.
     * @throws IndexOutOfBoundsException if already added or
     * 			can't be added
     */
    public void add(int from, int to);

    /**
     * Adds the pairs from[i] -> to[i], one pair per index, so both arrays are meant to have the
     * same length.
     */
    public void add(int[] from, int[] to);

    /**
     * One way mapping getter method.
     */
    public int getTo(int from);

    /**
     * The way revers mapping map query method which
     * is the complementary way of the to mapping, because
     * it is only the same mapping seen from its counterpart's
     * point of view.
     */
    public int getFrom(int to);

    /**
     * Checks whether these mapping could be added to IntPermutation.
     * @return true, if legal, else false
     */
    public boolean canAdd(int from, int to);

    /**
     * Array form of canAdd: every pair from[i] -> to[i] must be addable for the batch to be
     * accepted.
     */
    public boolean canAdd(int[] from, int[] to);
}
