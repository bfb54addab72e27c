/*
 * Typed writes of one property value: string, int, double, bit set or object.
 */
package beldetia.clustering.jklustor.backend;

import java.util.BitSet;

public interface EPropValueS {

    void setStringValue(String value);

    void setIntValue(int value);

    void setDoubleValue(double value);

    void setBitSetValue(BitSet bits);

    void setValue(Object value);
}
