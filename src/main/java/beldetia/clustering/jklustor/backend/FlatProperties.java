/*
 * Declares the index-based getters and setters of one entity, one pair per property type, which
 * DefaultEntityStore.Row implements over its column arrays, with extra copy-in and copy-out forms
 * for bit sets.
 */
package beldetia.clustering.jklustor.backend;

import java.util.BitSet;

/**
 * Index-based access to the property values of one entity. The index is the property's index
 * within its own type, as returned by the store's add*Properties methods.
 */
public interface FlatProperties {

    int getIntProperty(int iPropIndex);

    void setIntProperty(int iPropIndex, int iPropValue);

    double getDoubleProperty(int dPropIndex);

    void setDoubleProperty(int dPropIndex, double dPropValue);

    String getStringProperty(int sPropIndex);

    void setStringProperty(int sPropIndex, String sPropValue);

    /**
     * Appends the string value to sb; an unset value appends nothing.
     */
    void appendStringProperty(int sPropIndex, StringBuffer sb);

    /**
     * Returns a copy of the bits, empty when unset.
     */
    BitSet getBitSetProperty(int bPropIndex);

    /**
     * In DefaultEntityStore an unset bit set reads false for every bit.
     */
    boolean isBitSet(int bPropIndex, int bitIndex);

    /**
     * Stores a copy of b.
     */
    void setBitSetProperty(int bPropIndex, BitSet b);

    /**
     * Replaces the contents of b with the stored bits.
     */
    void getBitSetProperty(int bPropIndex, BitSet b);

    Object getObjectProperty(int oPropIndex);

    /**
     * DefaultEntityStore stores objects by reference, unlike bit sets, which it copies.
     */
    void setObjectProperty(int oPropIndex, Object o);
}
