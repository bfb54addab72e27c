/*
 * Typed reads of one property value; one variant fills a caller-supplied BitSet.
 */
package beldetia.clustering.jklustor.backend;

import java.util.BitSet;

public interface EPropValueG {

    boolean isBitSet(int bitindex);

    String getStringValue();

    int getIntValue();

    double getDoubleValue();

    BitSet getBitSetValue();

    void getBitSetValue(BitSet bits);

    Object getValue();
}
