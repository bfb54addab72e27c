/*
 * Wraps an EntityStore and its entities in descriptor-based property views.
 * DefaultEntityStorePropertyHandler turns the store's per-type name lists and counts into PropDesc
 * objects, which it builds anew on every lookup, and it registers new properties through the
 * store's add methods. DefaultEntityPropertyHandler pairs one entity with those descriptors as
 * PropValue objects. A PropValue holds no value itself: every read and write goes through the
 * entity's flat properties at the descriptor's index. That index counts within its own type, so it
 * takes a type and an index together to pick one property.
 */
package beldetia.clustering.jklustor.backend;

import java.util.BitSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

/**
 * Descriptor-based views of the properties of stores and entities, built over the per-type
 * property lists of an EntityStore and the flat properties of its entities.
 */
public class PropertyHandler {

    private PropertyHandler() {
    }

    /**
     * Descriptor of one registered property. Two descriptors are equal when they name the same
     * property: same type, index and name.
     */
    static class PropDesc implements EPropDesc {
        /**
         * The index counts within the property's type. bitCount is the bit set size for bit set
         * properties and -1 for the other types, as the store handler sets it.
         */
        private final PropertyTypes type;
        private final String name;
        private final int bitCount;
        private final int index;

        PropDesc(PropertyTypes type, String name, int bitCount, int index) {
            this.type = type;
            this.name = name;
            this.bitCount = bitCount;
            this.index = index;
        }

        public PropertyTypes getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public int getBitSetBitCount() {
            return bitCount;
        }

        public int getPropertyIndex() {
            return index;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PropDesc)) return false;
            PropDesc d = (PropDesc) o;
            // bitCount is left out of equality, and hashCode hashes the same three fields, so
            // equal descriptors always hash alike and a freshly built descriptor can look up an
            // earlier one in a map.
            return type == d.type && index == d.index && name.equals(d.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, index, name);
        }

        @Override
        public String toString() {
            return type + "[" + index + "] " + name;
        }
    }

    /**
     * The value of one property on one entity, read and written through the entity's flat
     * properties. The typed accessors accept only the property's own type.
     */
    static class PropValue implements EPropValue {
        /**
         * Holds only the entity and the descriptor, so every read returns the entity's current
         * value and every write goes straight into its flat properties.
         */
        private final Entity e;
        private final EPropDesc d;

        PropValue(Entity e, EPropDesc d) {
            this.e = e;
            this.d = d;
        }

        /**
         * Guards each typed accessor, because indices count per type. For example, getIntValue on
         * a DOUBLEPROP descriptor throws instead of reading the int slot at the double property's
         * index.
         */
        private int idx(PropertyTypes t) {
            if (d.getType() != t) {
                throw new UnsupportedOperationException(d + " is not of type " + t);
            }
            return d.getPropertyIndex();
        }

        public PropertyTypes getType() {
            return d.getType();
        }

        public String getName() {
            return d.getName();
        }

        public int getBitSetBitCount() {
            return d.getBitSetBitCount();
        }

        public int getPropertyIndex() {
            return d.getPropertyIndex();
        }

        public boolean isBitSet(int bitindex) {
            return e.flatProperties().isBitSet(idx(PropertyTypes.BITSETPROP), bitindex);
        }

        public String getStringValue() {
            return e.flatProperties().getStringProperty(idx(PropertyTypes.STRINGPROP));
        }

        public int getIntValue() {
            return e.flatProperties().getIntProperty(idx(PropertyTypes.INTPROP));
        }

        public double getDoubleValue() {
            return e.flatProperties().getDoubleProperty(idx(PropertyTypes.DOUBLEPROP));
        }

        public BitSet getBitSetValue() {
            return e.flatProperties().getBitSetProperty(idx(PropertyTypes.BITSETPROP));
        }

        public void getBitSetValue(BitSet bits) {
            e.flatProperties().getBitSetProperty(idx(PropertyTypes.BITSETPROP), bits);
        }

        public Object getValue() {
            // Dispatches on the descriptor's own type, so the typed accessor it calls always
            // passes the idx check. OBJECTPROP falls to the default branch and reads the object
            // slot without a check.
            switch (d.getType()) {
                case INTPROP: return getIntValue();
                case DOUBLEPROP: return getDoubleValue();
                case STRINGPROP: return getStringValue();
                case BITSETPROP: return getBitSetValue();
                default: return e.flatProperties().getObjectProperty(d.getPropertyIndex());
            }
        }

        public void setStringValue(String value) {
            e.flatProperties().setStringProperty(idx(PropertyTypes.STRINGPROP), value);
        }

        public void setIntValue(int value) {
            e.flatProperties().setIntProperty(idx(PropertyTypes.INTPROP), value);
        }

        public void setDoubleValue(double value) {
            e.flatProperties().setDoubleProperty(idx(PropertyTypes.DOUBLEPROP), value);
        }

        public void setBitSetValue(BitSet bits) {
            e.flatProperties().setBitSetProperty(idx(PropertyTypes.BITSETPROP), bits);
        }

        /**
         * Numbers are accepted for int and double properties.
         */
        public void setValue(Object value) {
            // The casts throw ClassCastException for a value of another class. A null value for an
            // int or double property throws NullPointerException when it is unboxed. Strings, bit
            // sets and objects are passed on unchanged, null included.
            switch (d.getType()) {
                case INTPROP: setIntValue(((Number) value).intValue()); break;
                case DOUBLEPROP: setDoubleValue(((Number) value).doubleValue()); break;
                case STRINGPROP: setStringValue((String) value); break;
                case BITSETPROP: setBitSetValue((BitSet) value); break;
                default: e.flatProperties().setObjectProperty(d.getPropertyIndex(), value);
            }
        }

        @Override
        public String toString() {
            // Reads the current value, so the text follows later changes to the entity.
            return d.getName() + "=" + getValue();
        }
    }

    /**
     * The properties of one entity; every property its store registers, including those added
     * after the entity.
     */
    public static class DefaultEntityPropertyHandler implements EntityProperties {
        private final Entity e;

        public DefaultEntityPropertyHandler(Entity e) {
            this.e = e;
        }

        public int indexOfEntity() {
            return e.getIndex();
        }

        /**
         * The descriptor is not checked against this entity's store; its type and index are used
         * as they stand.
         */
        public EPropValue getProperty(EPropDesc pd) {
            return new PropValue(e, pd);
        }

        /**
         * @return null if the store has no property of that name
         */
        public EPropValue getProperty(String pname) {
            // Resolves the name through the store registry on every call, so properties added
            // after this handler was built are found.
            EPropDesc d = getMetaProperties().getProperty(pname);
            return d == null ? null : new PropValue(e, d);
        }

        /**
         * @return null if the store has no such property
         */
        public EPropValue getProperty(PropertyTypes type, int indexOfProperty) {
            EPropDesc d = getMetaProperties().getProperty(type, indexOfProperty);
            return d == null ? null : new PropValue(e, d);
        }

        public StoreProperties getMetaProperties() {
            return e.getStore().properties();
        }

        /**
         * Snapshots the store's descriptors at the time of the call, in the registry's type order.
         * Properties added while iterating are not seen by this iterator.
         */
        public Iterator<EPropValue> iterator() {
            Vector<EPropValue> v = new Vector<EPropValue>();
            for (EPropDesc d : getMetaProperties()) {
                v.add(new PropValue(e, d));
            }
            return v.iterator();
        }
    }

    /**
     * The property registry of a store, answered from the store's per-type property lists.
     * Bit counts are -1 for every type but bit sets.
     */
    public static class DefaultEntityStorePropertyHandler implements StoreProperties {
        private final EntityStore<?> s;

        public DefaultEntityStorePropertyHandler(EntityStore<?> s) {
            this.s = s;
        }

        /**
         * bitsetSizes is read only for bit set properties, in the default branch; the other types
         * ignore it. Each index the store returns is turned back into a descriptor through
         * getProperty, so ret follows the order of those indices.
         */
        public EPropDesc[] addProperties(PropertyTypes type, String[] names, int[] bitsetSizes) {
            int[] idx;
            switch (type) {
                case INTPROP: idx = s.addIntProperties(names); break;
                case DOUBLEPROP: idx = s.addDoubleProperties(names); break;
                case STRINGPROP: idx = s.addStringProperties(names); break;
                case OBJECTPROP: idx = s.addObjectProperties(names); break;
                default: idx = s.addBitSetProperties(names, bitsetSizes);
            }
            EPropDesc[] ret = new EPropDesc[idx.length];
            for (int i = 0; i < idx.length; i++) {
                ret[i] = getProperty(type, idx[i]);
            }
            return ret;
        }

        public EPropDesc addProperty(PropertyTypes type, String name, int bitsetSize) {
            // Example: addProperty(INTPROP, "size", 0) adds one int property, and the bit set size
            // is ignored for that type.
            return addProperties(type, new String[]{name}, new int[]{bitsetSize})[0];
        }

        public EPropDesc getProperty(String name) {
            // A negative index means the store has no property of that name. Otherwise the type
            // also comes from the store, since an index alone does not tell the type.
            int i = s.getPropertyIndex(name);
            if (i < 0) return null;
            return getProperty(s.getPropertyType(name), i);
        }

        public int getPropertyCount(PropertyTypes type) {
            // BITSETPROP is handled by the default branch here and in the other switches of this
            // class.
            switch (type) {
                case INTPROP: return s.getIntPropertyCount();
                case DOUBLEPROP: return s.getDoublePropertyCount();
                case STRINGPROP: return s.getStringPropertyCount();
                case OBJECTPROP: return s.getObjectPropertyCount();
                default: return s.getBitSetPropertyCount();
            }
        }

        public EPropDesc getProperty(PropertyTypes type, int i) {
            // Out-of-range indices, negative ones included, give null instead of reaching the
            // store's name lookups. For example, with two int properties, getProperty(INTPROP, 2)
            // is null.
            if (i < 0 || i >= getPropertyCount(type)) return null;
            switch (type) {
                case INTPROP: return new PropDesc(type, s.getIntPropertyName(i), -1, i);
                case DOUBLEPROP: return new PropDesc(type, s.getDoublePropertyName(i), -1, i);
                case STRINGPROP: return new PropDesc(type, s.getStringPropertyName(i), -1, i);
                case OBJECTPROP: return new PropDesc(type, s.getObjectPropertyName(i), -1, i);
                default: return new PropDesc(type, s.getBitSetPropertyName(i), s.getBitSetPropertyBitCount(i), i);
            }
        }

        /**
         * A property of that name but another type is refused, as two properties of one name
         * could not be told apart by name.
         */
        public EPropDesc getOrAddProperty(PropertyTypes type, String name, int bitsetSize) {
            // An existing property of the right type is returned as found, and its bit count is
            // kept even when bitsetSize differs.
            EPropDesc d = getProperty(name);
            if (d == null) return addProperty(type, name, bitsetSize);
            if (d.getType() != type) {
                throw new IllegalArgumentException("Property " + name + " exists with type " + d.getType());
            }
            return d;
        }

        public Vector<EPropDesc> getProperties() {
            Vector<EPropDesc> v = new Vector<EPropDesc>();
            // Follows the declaration order of PropertyTypes, so int properties come first and bit
            // sets last, each type in index order.
            for (PropertyTypes t : PropertyTypes.values()) {
                v.addAll(getProperties(t));
            }
            return v;
        }

        public Vector<EPropDesc> getProperties(PropertyTypes type) {
            Vector<EPropDesc> v = new Vector<EPropDesc>();
            for (int i = 0; i < getPropertyCount(type); i++) {
                v.add(getProperty(type, i));
            }
            return v;
        }

        public Iterator<EPropDesc> iterator(PropertyTypes type) {
            return getProperties(type).iterator();
        }

        public Iterator<EPropDesc> iterator() {
            return getProperties().iterator();
        }
    }
}
