package beldetia.clustering.jklustor.backend;

import java.util.BitSet;

/**
 * functionality of groups to seach for objects within them.
 * can be used to count properties withing groups or to access the objects
 */
public interface BitSetPropertyGroup {

    BitSet getAND();

    BitSet getOR();

    /**
     * counts bit 1-s in each group element.
     */
    int[] getSetBitCount();
}
