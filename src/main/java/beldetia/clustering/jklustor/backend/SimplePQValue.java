/*
 * Pairs a descriptor with a string to compare against. The descriptor parts are forwarded, so the
 * query can stand in for the property it names.
 */
package beldetia.clustering.jklustor.backend;

import java.util.Objects;

/**
 * A property query holding a string value. A property that was never set matches only a query
 * whose value is null.
 */
public class SimplePQValue implements PQValue {

    private final EPropDesc desc;
    /**
     * Null until setStringValue is called, so a fresh query matches only a string property that
     * was never set.
     */
    private String value = null;

    public SimplePQValue(EPropDesc desc) {
        this.desc = desc;
    }

    public void setStringValue(String value) {
        this.value = value;
    }

    public boolean match(EPropValue v) {
        // A null value never matches. getStringValue on a PropValue of another type throws
        // UnsupportedOperationException, so the query suits string properties.
        return v != null && Objects.equals(value, v.getStringValue());
    }

    public PropertyTypes getType() {
        return desc.getType();
    }

    public String getName() {
        return desc.getName();
    }

    public int getBitSetBitCount() {
        return desc.getBitSetBitCount();
    }

    public int getPropertyIndex() {
        return desc.getPropertyIndex();
    }

    @Override
    public String toString() {
        return desc + "=" + value;
    }
}
