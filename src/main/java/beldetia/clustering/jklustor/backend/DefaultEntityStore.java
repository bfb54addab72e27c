/*
 * Keeps up to a fixed number of entities as rows of per-property arrays, grouped by property type,
 * and hands out Row views that read and write those arrays by index. Properties are registered in
 * batches by the add*Properties methods, each getting a new array of full capacity and an index
 * within its type. Entities are appended until capacity is reached, and clearEntities drops them
 * all at once. Every mutation bumps one or more of three nested counters (sscc, scc, cc), and,
 * once getStoreEventHandler has created the handler, passes the matching event to it; the iterator
 * watches scc.
 */
package beldetia.clustering.jklustor.backend;

import beldetia.clustering.jklustor.util.RAIterator;
import beldetia.clustering.jklustor.util.RandomAccess;
import beldetia.clustering.jklustor.util.SimpleRAIterator;

import java.util.BitSet;
import java.util.Vector;

/**
 * A fixed-capacity, in-memory entity store: the chunk a StretchingEntityStore is made of.
 * Values are kept column by column, one array of the store's capacity per property, so a property
 * can be added while entities exist; they read 0, 0.0, null or an empty bit set from it until set.
 */
public class DefaultEntityStore implements EntityStore<Entity> {

    /**
     * Fixed at construction: every column array is allocated with this length, so it bounds the
     * entity count for the store's whole life.
     */
    private final int capacity;
    /**
     * Rows 0 to size-1 are live; getEntity rejects any index at or past it.
     */
    private int size = 0;
    /** Per property type (by ordinal): the names and the value columns. */
    private final Vector<String>[] names;
    /**
     * Each element is an array of length capacity, cast back to int[], double[], String[],
     * Object[] or BitSet[] by the type slot it sits in; position p here matches position p in
     * names of the same type.
     */
    private final Vector<Object>[] columns;
    /**
     * Bit counts of the bit-set properties, appended in the same order as their names, so element
     * p belongs to bit-set property p.
     */
    private final Vector<Integer> bitCounts;
    /**
     * Created on demand by getStoreEventHandler; while it is null the change methods only bump
     * counters and send no events.
     */
    private Events.DefaultStoreEventHandler seh = null;
    /**
     * Structure change count, bumped only when properties are added.
     */
    private int sscc = 0;
    /**
     * Store change count; structure changes bump it too, so adding a property also fails a running
     * iterator.
     */
    private int scc = 0;
    /**
     * Bumped by every counted change, including single property writes and releaseEntity.
     */
    private int cc = 0;

    /**
     * Constructs an empty store with no properties. The counts only size the property lists: the
     * properties themselves are registered by the add*Properties methods, and a bit-set property
     * gets its bit count there, so the total bit count bbc is not needed.
     *
     * @param size the capacity, the most entities the store takes
     * @param ipc expected integer property count
     * @param bpc expected bit-set property count
     * @param bbc expected total bit-set property bits
     * @param dpc expected double property count
     * @param opc expected object and string property count
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DefaultEntityStore(int size, int ipc, int bpc, int bbc, int dpc, int opc) {
        capacity = size;
        // The slots follow PropertyTypes ordinals, which this literal takes to run int, double,
        // string, object, bit set; string and object properties share opc as their expected size.
        int[] expected = {ipc, dpc, opc, opc, bpc};
        names = new Vector[expected.length];
        columns = new Vector[expected.length];
        for (int t = 0; t < expected.length; t++) {
            // The expected counts are only initial Vector capacities; registering more properties
            // just grows the Vectors.
            names[t] = new Vector<String>(expected[t]);
            columns[t] = new Vector<Object>(expected[t]);
        }
        bitCounts = new Vector<Integer>(bpc);
    }

    /**
     * Adds an entity with every property unset.
     *
     * @throws IndexOutOfBoundsException if the store is full
     */
    public Entity addEntity() {
        // Capacity never grows, and the check keeps the column arrays from being indexed past
        // their length.
        if (size == capacity) throw new IndexOutOfBoundsException("Store full: " + capacity);
        // clearEntities only resets size, so a reused slot may still hold an earlier entity's
        // values. Example: after three adds and clearEntities, the next add reuses row 0 and wipes
        // it first, so the new entity starts unset.
        clearRow(size);
        size++;
        // Adding an entity is a store change (scc and cc), which fails running iterators.
        storeChanged();
        return getEntity(size - 1);
    }

    /**
     * Resets position i in every column; the loop from STRINGPROP to BITSETPROP needs those
     * ordinals to be contiguous and all to hold object arrays.
     */
    private void clearRow(int i) {
        for (Object c : columns[PropertyTypes.INTPROP.ordinal()]) ((int[]) c)[i] = 0;
        for (Object c : columns[PropertyTypes.DOUBLEPROP.ordinal()]) ((double[]) c)[i] = 0;
        for (int t = PropertyTypes.STRINGPROP.ordinal(); t <= PropertyTypes.BITSETPROP.ordinal(); t++) {
            // String[] and BitSet[] columns are written through an Object[] cast, which Java array
            // covariance allows, and null is valid for each of them.
            for (Object c : columns[t]) ((Object[]) c)[i] = null;
        }
    }

    public void clearEntities() {
        // Column contents are left in place; addEntity clears each row as it is reused.
        size = 0;
        storeChanged();
    }

    public int size() {
        return size;
    }

    public Entity getEntity(int index) {
        // Each call builds a new Row, so entity handles are light views holding no values, and two
        // Rows of the same index are not the same object.
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException("Entity " + index + " of " + size);
        return new Row(index);
    }

    /**
     * @return the entity's index, or -1 if it is not an entity of this store
     */
    public int indexOf(Entity entity) {
        // Stores are compared by identity, so a Row of another store with the same index yields
        // -1.
        return entity.getStore() == this ? entity.getIndex() : -1;
    }

    public int getSSCC() {
        return sscc;
    }

    public int getSCC() {
        return scc;
    }

    public int getCC() {
        return cc;
    }

    public RAIterator<Entity> iterator() {
        return RAIterator(this);
    }

    private Vector<String> names(PropertyTypes t) {
        return names[t.ordinal()];
    }

    private Object column(PropertyTypes t, int propIndex) {
        // Vector.get throws ArrayIndexOutOfBoundsException when propIndex is not a registered
        // property of that type.
        return columns[t.ordinal()].get(propIndex);
    }

    /**
     * @return the index of the property within its type, or -1 if no property has that name
     */
    public int getPropertyIndex(String property) {
        // Types are searched in ordinal order, and the index within the first type holding the
        // name is returned, so the result alone does not tell the type. Example: with int
        // properties [a] and double properties [b], both a and b yield 0; getPropertyType tells
        // them apart.
        for (Vector<String> n : names) {
            int i = n.indexOf(property);
            if (i >= 0) return i;
        }
        return -1;
    }

    public int[] getPropertyIndex(String[] properties) {
        // One entry per name, -1 where a name is unknown.
        int[] ret = new int[properties.length];
        for (int i = 0; i < properties.length; i++) {
            ret[i] = getPropertyIndex(properties[i]);
        }
        return ret;
    }

    /**
     * @return the type of the named property, or null if there is none
     */
    public PropertyTypes getPropertyType(String prop) {
        // Same ordinal search order as getPropertyIndex, so both settle on the same type for a
        // name registered under several types.
        for (PropertyTypes t : PropertyTypes.values()) {
            if (names(t).contains(prop)) return t;
        }
        return null;
    }

    public String getIntPropertyName(int propIndex) {
        return names(PropertyTypes.INTPROP).get(propIndex);
    }

    public String[] getIntPropertyNames() {
        // toArray returns a new array, so callers may change it without touching the registered
        // names.
        return names(PropertyTypes.INTPROP).toArray(new String[0]);
    }

    public String getDoublePropertyName(int propIndex) {
        return names(PropertyTypes.DOUBLEPROP).get(propIndex);
    }

    public String[] getDoublePropertyNames() {
        return names(PropertyTypes.DOUBLEPROP).toArray(new String[0]);
    }

    public String getStringPropertyName(int propIndex) {
        return names(PropertyTypes.STRINGPROP).get(propIndex);
    }

    public String[] getStringPropertyNames() {
        return names(PropertyTypes.STRINGPROP).toArray(new String[0]);
    }

    public String getObjectPropertyName(int propIndex) {
        return names(PropertyTypes.OBJECTPROP).get(propIndex);
    }

    public String[] getObjectPropertyNames() {
        return names(PropertyTypes.OBJECTPROP).toArray(new String[0]);
    }

    public String getBitSetPropertyName(int propIndex) {
        return names(PropertyTypes.BITSETPROP).get(propIndex);
    }

    public String[] getBitSetPropertyNames() {
        return names(PropertyTypes.BITSETPROP).toArray(new String[0]);
    }

    public int getIntPropertyCount() {
        return names(PropertyTypes.INTPROP).size();
    }

    public int getDoublePropertyCount() {
        return names(PropertyTypes.DOUBLEPROP).size();
    }

    public int getStringPropertyCount() {
        return names(PropertyTypes.STRINGPROP).size();
    }

    public int getObjectPropertyCount() {
        return names(PropertyTypes.OBJECTPROP).size();
    }

    public int getBitSetPropertyCount() {
        return names(PropertyTypes.BITSETPROP).size();
    }

    public int getBitSetPropertyBitCount(int propIndex) {
        return bitCounts.get(propIndex);
    }

    public int[] getBitSetPropertyBitCounts() {
        // Unboxes into a new array, so changes to it do not reach the store.
        int[] ret = new int[bitCounts.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = bitCounts.get(i);
        }
        return ret;
    }

    /**
     * Registers the properties in order and gives each a column of the store's capacity.
     */
    private int[] addProperties(PropertyTypes t, String[] propNames) {
        // Each new property's index is the count of that type before it is added. Example: adding
        // [x, y] when two int properties exist returns {2, 3}.
        int[] ret = new int[propNames.length];
        for (int i = 0; i < propNames.length; i++) {
            ret[i] = names(t).size();
            names(t).add(propNames[i]);
            // Columns are allocated at full capacity even when the store is empty, so every
            // present and future row already has a slot; this is why properties can be added while
            // entities exist.
            switch (t) {
                case INTPROP: columns[t.ordinal()].add(new int[capacity]); break;
                case DOUBLEPROP: columns[t.ordinal()].add(new double[capacity]); break;
                case STRINGPROP: columns[t.ordinal()].add(new String[capacity]); break;
                case OBJECTPROP: columns[t.ordinal()].add(new Object[capacity]); break;
                // Only BITSETPROP is left after the four cases above.
                default: columns[t.ordinal()].add(new BitSet[capacity]);
            }
            // One detail event per property, but a single structure change for the whole call
            // below.
            if (seh != null) seh.propertyAdded(this, t, ret[i], propNames[i]);
        }
        // A structure change bumps all three counters, so adding any property fails running
        // iterators.
        storeStructureChanged();
        return ret;
    }

    public int[] addIntProperties(String[] propNames) {
        return addProperties(PropertyTypes.INTPROP, propNames);
    }

    public int[] addDoubleProperties(String[] propNames) {
        return addProperties(PropertyTypes.DOUBLEPROP, propNames);
    }

    public int[] addBitSetProperties(String[] propNames, int[] propBitCount) {
        // propBitCount needs at least as many entries as propNames. The counts go in before the
        // properties, and both append in the same order, keeping bitCounts position p aligned with
        // bit-set property index p.
        for (int i = 0; i < propNames.length; i++) {
            bitCounts.add(propBitCount[i]);
        }
        return addProperties(PropertyTypes.BITSETPROP, propNames);
    }

    public int[] addStringProperties(String[] propNames) {
        return addProperties(PropertyTypes.STRINGPROP, propNames);
    }

    public int[] addObjectProperties(String[] propNames) {
        return addProperties(PropertyTypes.OBJECTPROP, propNames);
    }

    public Events.StoreEventHandler getStoreEventHandler() {
        // Changes made before the first call here send no events, since there was no handler to
        // hear them.
        if (seh == null) seh = new Events.DefaultStoreEventHandler(this);
        return seh;
    }

    public StoreProperties properties() {
        // A new handler object on each call, wrapping this store.
        return new PropertyHandler.DefaultEntityStorePropertyHandler(this);
    }

    private void storeStructureChanged() {
        sscc++;
        scc++;
        cc++;
        if (seh != null) seh.storeStructureChanged();
    }

    private void storeChanged() {
        scc++;
        cc++;
        if (seh != null) seh.storeChanged();
    }

    private void changed() {
        cc++;
        if (seh != null) seh.changed();
    }

    private void changed(int index, PropertyTypes t, int propIndex) {
        // The counter event goes out before the detail event, which the handler only logs.
        changed();
        if (seh != null) seh.propertyChanged(this, index, t, propIndex);
    }

    /**
     * An entity of this store: its index and the store's columns.
     */
    private class Row implements Entity, FlatProperties {
        /**
         * Position of this entity in every column of the store; fixed for the life of the Row.
         */
        private final int index;

        Row(int index) {
            this.index = index;
        }

        public EntityStore<?> getStore() {
            return DefaultEntityStore.this;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Drops the entity's values; its slot stays taken.
         */
        public void releaseEntity() {
            // Size is kept, so this is a plain change (cc only) rather than a store change, and
            // running iterators carry on.
            clearRow(index);
            changed();
        }

        public EntityProperties properties() {
            // A new property handler wrapping this Row on each call.
            return new PropertyHandler.DefaultEntityPropertyHandler(this);
        }

        public FlatProperties flatProperties() {
            // Row serves as both the entity and its index-based property view.
            return this;
        }

        public int getIntProperty(int iPropIndex) {
            return ((int[]) column(PropertyTypes.INTPROP, iPropIndex))[index];
        }

        public void setIntProperty(int iPropIndex, int iPropValue) {
            ((int[]) column(PropertyTypes.INTPROP, iPropIndex))[index] = iPropValue;
            // Writes bump cc and send propertyChanged but leave scc alone, so iterators are
            // unaffected.
            changed(index, PropertyTypes.INTPROP, iPropIndex);
        }

        public double getDoubleProperty(int dPropIndex) {
            return ((double[]) column(PropertyTypes.DOUBLEPROP, dPropIndex))[index];
        }

        public void setDoubleProperty(int dPropIndex, double dPropValue) {
            ((double[]) column(PropertyTypes.DOUBLEPROP, dPropIndex))[index] = dPropValue;
            changed(index, PropertyTypes.DOUBLEPROP, dPropIndex);
        }

        public String getStringProperty(int sPropIndex) {
            return ((String[]) column(PropertyTypes.STRINGPROP, sPropIndex))[index];
        }

        public void setStringProperty(int sPropIndex, String sPropValue) {
            ((String[]) column(PropertyTypes.STRINGPROP, sPropIndex))[index] = sPropValue;
            changed(index, PropertyTypes.STRINGPROP, sPropIndex);
        }

        public void appendStringProperty(int sPropIndex, StringBuffer sb) {
            String s = getStringProperty(sPropIndex);
            // Skipping null keeps an unset value from being appended as the text "null", which
            // StringBuffer would write for a null String.
            if (s != null) sb.append(s);
        }

        private BitSet bits(int bPropIndex) {
            return ((BitSet[]) column(PropertyTypes.BITSETPROP, bPropIndex))[index];
        }

        public BitSet getBitSetProperty(int bPropIndex) {
            BitSet b = bits(bPropIndex);
            // A clone, so callers cannot change the stored bits through the result.
            return b == null ? new BitSet() : (BitSet) b.clone();
        }

        public boolean isBitSet(int bPropIndex, int bitIndex) {
            BitSet b = bits(bPropIndex);
            return b != null && b.get(bitIndex);
        }

        public void setBitSetProperty(int bPropIndex, BitSet b) {
            ((BitSet[]) column(PropertyTypes.BITSETPROP, bPropIndex))[index] = b == null ? null : (BitSet) b.clone();
            changed(index, PropertyTypes.BITSETPROP, bPropIndex);
        }

        public void getBitSetProperty(int bPropIndex, BitSet b) {
            // Clearing and then or-ing copies the stored bits into b without a new allocation;
            // when unset, b ends empty.
            b.clear();
            BitSet s = bits(bPropIndex);
            if (s != null) b.or(s);
        }

        public Object getObjectProperty(int oPropIndex) {
            // Object values are stored and returned by reference, unlike bit sets.
            return ((Object[]) column(PropertyTypes.OBJECTPROP, oPropIndex))[index];
        }

        public void setObjectProperty(int oPropIndex, Object o) {
            ((Object[]) column(PropertyTypes.OBJECTPROP, oPropIndex))[index] = o;
            changed(index, PropertyTypes.OBJECTPROP, oPropIndex);
        }

        @Override
        public String toString() {
            return entityToString(this);
        }
    }

    /**
     * Text form of an entity: its index and every property of its store as name=value, e.g.
     * {@code 3 {MOLNAME=aspirin, firstparent=0}}.
     */
    public static String entityToString(Entity e) {
        StringBuilder b = new StringBuilder();
        b.append(e.getIndex()).append(" {");
        boolean first = true;
        // Names and values come from the entity's property handler, so the listing follows that
        // handler's iteration order.
        for (EPropValue v : e.properties()) {
            if (!first) b.append(", ");
            first = false;
            b.append(v.getName()).append('=').append(v.getValue());
        }
        return b.append('}').toString();
    }

    /**
     * Iterates the entities of a store in index order. The iterator fails once entities are added
     * or cleared (the store change count moves); property writes do not disturb it.
     */
    public static RAIterator<Entity> RAIterator(final EntityStore<?> s) {
        // The adapter reads the store afresh on every call, so size and entities are those at the
        // moment of each access.
        return new SimpleRAIterator<Entity>(new RandomAccess<Entity>() {
            public int size() {
                return s.size();
            }

            public Entity get(int index) {
                return s.getEntity(index);
            }

            public int indexOf(Entity e) {
                return s.indexOf(e);
            }

            public int getCC() {
                // Reporting scc rather than cc is what lets property writes pass without failing
                // the iterator.
                return s.getSCC();
            }

            public boolean isGetSupported() {
                return true;
            }
        });
    }
}
