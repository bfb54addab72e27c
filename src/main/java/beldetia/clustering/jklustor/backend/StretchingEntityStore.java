/*
 * Presents one growing, index-addressed entity store built from a list of fixed-capacity chunks,
 * each built by a BaseEntityStoreConstructor and filled by a BaseEntityStoreAdder. A global entity
 * index splits into a chunk number (the bits above basesizeExp) and an offset inside that chunk
 * (the bits kept by basemask). The first chunk is the schema reference: property names, counts and
 * indexes are read from it, and per-chunk permutations translate its property indexes into each
 * later chunk's own indexes. Property additions are applied to every chunk, and when the last
 * chunk is full, add() builds a new chunk that copies the first chunk's properties. Three change
 * counters and an optional event handler report value, store and structure changes.
 */
package beldetia.clustering.jklustor.backend;

import beldetia.clustering.jklustor.util.IntPermutation;
import beldetia.clustering.jklustor.util.IntPermutationImpl;
import beldetia.clustering.jklustor.util.RAIterator;
import beldetia.marvin.modelling.util.ArrayUtils;

import java.util.BitSet;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An entity store that is able to automatically grow in fixed-sized chunks.
 * Each chunk contains 16384 = 1 << 14 instances of the entities (it should provide
 * the same services as the main store does).
 *
 * Entities in different chunks have index ranges like [0*0x4000..0*0x4000+0x3fff],
 * [1*0x4000..1*0x4000+0x3fff] and so on ...
 *
 * User of this class is responsible for defining the BaseEntityStoreConstructor
 * and the BaseEntityStoreAdder,that are used to make and populate the chunks with entities.
 *
 */
public class StretchingEntityStore implements EntityStore<Entity>,Events.ChangeCountListener
{
    /**
     * Read only while the static log field is initialized, so it is evaluated once: the logger
     * name ends in "Stretching-0" and ln is left at 1.
     */
    static int ln = 0;
    static final Log log = LogFactory.getLog(StretchingEntityStore.class.getName() + ".Stretching-" + ln++);
    /**
     * Set in the constructor to 1<<basesizeExp = 16384; -1 holds only before that assignment.
     */
    private int basesize = -1; // eg 1<<16
    /**
     * Shifting a global index right by this gives the chunk number: index 40000 >> 14 = 2.
     */
    private final int basesizeExp = 14; // eg 1<<16 => basesizeExp=16, basemask=0xffff
    /**
     * Set to basesize-1 = 0x3fff, which keeps the offset inside a chunk: 40000 & 0x3fff = 40000 -
     * 32768 = 7232.
     */
    private int basemask = -1; // eg 1<<16 => basesizeExp=16, basemask=0xffff
    /**
     * A BaseEntityStoreConstructor will construct fixed-size entity stores for the base store.
     */
    public static interface BaseEntityStoreConstructor {
        /**
         * Construct a base entity store.
         *
         * @param size the size of the store that will be the length of the chunk that will be
         *             later added to this StretchingEntityStore
         * @param referenceStore Already present store, or null. If the referenceStore
         *                       is given, then implementation should/may return a store
         *                       that should be the same size as size and has the same structure
         *                       (int property names, string property names, ...) as this store.
         *                       Values like lengths of bitsets etc. may differ.
         * @return constructed store
         */
        EntityStore construct(int size, EntityStore referenceStore);
    }
    /**
     * A BaseEntityStoreAdder will add an entity to the given fixed-sized base store.
     */
    public static interface BaseEntityStoreAdder {
        /**
         * add() ignores the returned entity and builds its own proxy for the new global index.
         */
        Entity addEntity(EntityStore s);
    }
    // instantiating the above interfaces is the responsibility of the class-user
    // it has the complete knowledge of the entity layout and initialization parameters

    BaseEntityStoreConstructor constructor = null;
    /**
     * Called only from add(), always on the last chunk in bases.
     */
    BaseEntityStoreAdder adder = null;
    /**
     * Chunks in global index order. Element 0 is never removed, and new chunks are appended only
     * when the last one holds basesize entities, so every chunk but the last is full.
     */
    Vector<EntityStore> bases = null;
    /**
     * Parallel to bases: element i maps a first-chunk int property index to chunk i's own index
     * via getTo. Element 0 is the universal identity mapping.
     */
    Vector<IntPermutation> intPropPerm = null;
    /**
     * Same per-chunk layout as intPropPerm, for double properties.
     */
    Vector<IntPermutation> doublePropPerm = null;
    /**
     * Same per-chunk layout as intPropPerm, for string properties.
     */
    Vector<IntPermutation> stringPropPerm = null;
    /**
     * Same per-chunk layout as intPropPerm, for object properties.
     */
    Vector<IntPermutation> objectPropPerm = null;
    /**
     * Same per-chunk layout as intPropPerm, for bitset properties.
     */
    Vector<IntPermutation> bitSetPropPerm = null;
    /**
     * Stays null until getStoreEventHandler is called; every notification below is skipped while
     * it is null.
     */
    Events.DefaultStoreEventHandler seh = null;

    /**
     * Starts with exactly one chunk and one identity mapping in each of the five permutation
     * vectors. add() and clearEntities keep all six vectors the same length from then on.
     */
    public StretchingEntityStore(BaseEntityStoreConstructor c, BaseEntityStoreAdder a)
    {
        // 1<<14 = 16384 entities per chunk, so basemask becomes 16383 = 0x3fff.
        basesize = 1<<basesizeExp;
        basemask = basesize-1;
        constructor = c;
        adder = a;
        size = 0;
        bases = new Vector<EntityStore>();
        intPropPerm = new Vector<IntPermutation>();
        doublePropPerm = new Vector<IntPermutation>();
        stringPropPerm = new Vector<IntPermutation>();
        objectPropPerm = new Vector<IntPermutation>();
        bitSetPropPerm = new Vector<IntPermutation>();
        // The first chunk gets no reference store, so its layout comes from the constructor alone.
        bases.add(constructor.construct(basesize,null));
        intPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
        doublePropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
        stringPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
        objectPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
        bitSetPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
        // The Throwable is logged only to record the stack at construction.
        if (log.isTraceEnabled()) log.trace("Constructed. basesize="+basesize,new Throwable());
    }

    /**
     * Total entity count across all chunks. add() increments it and clearEntities resets it; the
     * chunk sizes are never summed.
     */
    int size = 0;
    /**
     * Appends to the last chunk, creating a chunk first if the last is full. Example: after 16384
     * adds, chunk 0 is full, so chunk 1 is built, and the new entity gets index 16384 = chunk
     * 16384>>14 = 1, offset 16384&0x3fff = 0.
     */
    public Entity add() {
        EntityStore s = bases.lastElement();
        // Growth is triggered only by an exact match with basesize, which holds because a chunk
        // receives entities only here, one at a time.
        if (s.size()==basesize) { // need stretching
            if (log.isTraceEnabled()) {
                log.trace("last base size="+s.size()+" == basesize; stretching");
            }
            EntityStore fs = bases.firstElement();
            // The first chunk is passed as reference so the constructor can size the new chunk for
            // the properties it already has.
            s = constructor.construct(basesize,fs);
            // Appended before its permutations; each branch below appends exactly one element per
            // property type, keeping the vectors parallel to bases.
            bases.add(s); // add newly constructed to the list
            String[] pn = null;
            // add other properties .. one permutation per property type
            if (fs.getIntPropertyCount()!=0) {
                pn = fs.getIntPropertyNames();
                if (log.isTraceEnabled()) {
                    log.trace("fs int property names: "+ArrayUtils.sel(pn));
                }
                intPropPerm.add(IntPermutationImpl.checkIdentityMapping(fs.getPropertyIndex(pn),s.addIntProperties(pn)));
            } else intPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
            if (fs.getDoublePropertyCount()!=0) {
                pn = fs.getDoublePropertyNames();
                if (log.isTraceEnabled()) {
                    log.trace("fs double property names: "+ArrayUtils.sel(pn));
                }
                doublePropPerm.add(IntPermutationImpl.checkIdentityMapping(fs.getPropertyIndex(pn),s.addDoubleProperties(pn)));
            } else doublePropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
            if (fs.getStringPropertyCount()!=0) {
                pn = fs.getStringPropertyNames();
                if (log.isTraceEnabled()) {
                    log.trace("fs string property names: "+ArrayUtils.sel(pn));
                }
                stringPropPerm.add(IntPermutationImpl.checkIdentityMapping(fs.getPropertyIndex(pn),s.addStringProperties(pn)));
            } else stringPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
            if (fs.getObjectPropertyCount()!=0) {
                pn = fs.getObjectPropertyNames();
                if (log.isTraceEnabled()) {
                    log.trace("fs object property names: "+ArrayUtils.sel(pn));
                }
                objectPropPerm.add(IntPermutationImpl.checkIdentityMapping(fs.getPropertyIndex(pn),s.addObjectProperties(pn)));
            } else objectPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
            if (fs.getBitSetPropertyCount()!=0) {
                pn = fs.getBitSetPropertyNames();
                // Bitset properties also carry their bit counts, so the new chunk is given the
                // same count for each name.
                int[] bn = fs.getBitSetPropertyBitCounts();
                if (log.isTraceEnabled()) {
                    log.trace("fs bitset property names: "+ArrayUtils.sel(pn));
                }
                bitSetPropPerm.add(IntPermutationImpl.checkIdentityMapping(fs.getPropertyIndex(pn),s.addBitSetProperties(pn,bn)));
            } else bitSetPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
        }
        // The chunk now holds the entity, which the proxy built below requires, since it looks up
        // its chunk entity when constructed.
        adder.addEntity(s);
        size++;
        // size was already incremented, so size()-1 is the index of the entity just added.
        Entity e = getEntity(size()-1);
        // Counts as a store change (scc and cc), not a structure change, even when a chunk was
        // created.
        storeChanged();
        // The event carries this store and the global index, not the chunk and the offset within it.
        if (seh!=null) seh.entityAdded(this,size-1);
        return e;
    }

    /**
     * Keeps only the first chunk and empties it, and trims every permutation vector back to its
     * first element so the vectors stay parallel to bases. The structure counter is not bumped.
     */
    public void clearEntities() {
        size = 0;
        // remove all but the first store
        EntityStore e = removeAllButFirst(bases);
        e.clearEntities();
        removeAllButFirst(bitSetPropPerm);
        removeAllButFirst(intPropPerm);
        removeAllButFirst(doublePropPerm);
        removeAllButFirst(stringPropPerm);
        removeAllButFirst(objectPropPerm);
        storeChanged();
        return;
    }

    /**
     * Keeps only the first element and returns it; returns null for a null or empty vector without
     * changing anything.
     */
    private static <E> E removeAllButFirst(Vector<E> v) {
        if (v==null||v.isEmpty()) return null;
        E first = v.firstElement();
        v.clear();
        v.add(first);
        return first;
    }

    /**
     * Returns the counter rather than summing the chunk sizes.
     */
    public int size() {
        return size;
    }

    /**
     * A view that ties a global index to the entity inside its chunk. Every property call maps the
     * caller's property index (first-chunk numbering) through that chunk's permutation. Setters
     * bump cc before writing and fire propertyChanged afterwards.
     */
    private class EntityProxy implements Entity, FlatProperties {
        private int id = -1;
        private Entity e = null;
        /**
         * Example: id 16385 resolves to chunk 16385>>14 = 1 and offset 16385&0x3fff = 1. A chunk
         * number past the end of bases makes Vector.get throw.
         */
        private EntityProxy(int id) {
            this.id = id;
            e = bases.get(id>>basesizeExp).getEntity(id&basemask);
        }
        public EntityStore getStore() {
            return StretchingEntityStore.this;
        }
        public int getIntProperty(int iPropIndex) {
            // The permutation is looked up on every call, so a permutation replaced later by
            // addIntProperties is seen by existing proxies.
            return e.flatProperties().getIntProperty(intPropPerm.get(id>>basesizeExp).getTo(iPropIndex));
        }
        public void setIntProperty(int iPropIndex, int iPropValue) {
            // Only cc is bumped; value changes leave scc and sscc unchanged.
            StretchingEntityStore.this.changed();
            e.flatProperties().setIntProperty(intPropPerm.get(id>>basesizeExp).getTo(iPropIndex),iPropValue);
            // The event reports the global id and the caller's property index, not the translated
            // chunk index.
            if (seh!=null) seh.propertyChanged(StretchingEntityStore.this,id,PropertyTypes.INTPROP,iPropIndex);
            return;
        }
        public double getDoubleProperty(int dPropIndex) {
            return e.flatProperties().getDoubleProperty(doublePropPerm.get(id>>basesizeExp).getTo(dPropIndex));
        }
        public void setDoubleProperty(int dPropIndex, double dPropValue) {
            StretchingEntityStore.this.changed();
            e.flatProperties().setDoubleProperty(doublePropPerm.get(id>>basesizeExp).getTo(dPropIndex),dPropValue);
            if (seh!=null) seh.propertyChanged(StretchingEntityStore.this,id,PropertyTypes.DOUBLEPROP,dPropIndex);
            return;
        }
        public String getStringProperty(int sPropIndex) {
            // Negative string indexes are rejected here, before the mapping; the other property
            // types pass the index straight to getTo.
            if (sPropIndex < 0) throw new IndexOutOfBoundsException("String property index "+sPropIndex);
            return e.flatProperties().getStringProperty(stringPropPerm.get(id>>basesizeExp).getTo(sPropIndex));
        }
        public void setStringProperty(int sPropIndex, String sPropValue) {
            StretchingEntityStore.this.changed();
            e.flatProperties().setStringProperty(stringPropPerm.get(id>>basesizeExp).getTo(sPropIndex),sPropValue);
            if (seh!=null) seh.propertyChanged(StretchingEntityStore.this,id,PropertyTypes.STRINGPROP,sPropIndex);
            return;
        }
        /**
         * Read-only, so no counter or event is touched.
         */
        public void appendStringProperty(int sPropIndex, StringBuffer sb) {
            e.flatProperties().appendStringProperty(stringPropPerm.get(id>>basesizeExp).getTo(sPropIndex),sb);
        }
        public BitSet getBitSetProperty(int bPropIndex) {
            return e.flatProperties().getBitSetProperty(bitSetPropPerm.get(id>>basesizeExp).getTo(bPropIndex));
        }
        public boolean isBitSet(int bPropIndex, int bitIndex) {
            return e.flatProperties().isBitSet(bitSetPropPerm.get(id>>basesizeExp).getTo(bPropIndex), bitIndex);
        }
        public void setBitSetProperty(int bPropIndex, BitSet b) {
            StretchingEntityStore.this.changed();
            e.flatProperties().setBitSetProperty(bitSetPropPerm.get(id>>basesizeExp).getTo(bPropIndex),b);
            if (seh!=null) seh.propertyChanged(StretchingEntityStore.this,id,PropertyTypes.BITSETPROP,bPropIndex);
            return;
        }
        /**
         * Fills the caller's BitSet instead of returning one.
         */
        public void getBitSetProperty(int bPropIndex, BitSet b) {
            e.flatProperties().getBitSetProperty(bitSetPropPerm.get(id>>basesizeExp).getTo(bPropIndex),b);
        }
        public Object getObjectProperty(int oPropIndex) {
            return e.flatProperties().getObjectProperty(objectPropPerm.get(id>>basesizeExp).getTo(oPropIndex));
        }
        public void setObjectProperty(int oPropIndex, Object o) {
            StretchingEntityStore.this.changed();
            e.flatProperties().setObjectProperty(objectPropPerm.get(id>>basesizeExp).getTo(oPropIndex),o);
            if (seh!=null) seh.propertyChanged(StretchingEntityStore.this,id,PropertyTypes.OBJECTPROP,oPropIndex);
            return;
        }
        /**
         * Releases the chunk entity and clears this proxy. Any later property call dereferences
         * the null e, and getIndex returns -1.
         */
        public void releaseEntity() {
            e.releaseEntity();
            e = null;
            id = -1;
        }
        /**
         * A new handler is built on each call.
         */
        public EntityProperties properties() { return new PropertyHandler.DefaultEntityPropertyHandler(this); }
        public String toString() { return DefaultEntityStore.entityToString(this); }
        public FlatProperties flatProperties() { return this; }
        /**
         * Returns the global index, not the offset inside the chunk.
         */
        public int getIndex() { return id; }
    }

    /**
     * Builds a new proxy on every call, so two calls with the same index return distinct objects.
     */
    public Entity getEntity(int index) {
        return new EntityProxy(index);
    }

    /**
     * Anything that is not an EntityProxy throws ClassCastException; a released proxy yields -1.
     */
    public int indexOf(Entity e) { // should be only used for Entities of this type
        return ((EntityProxy)e).id;
    }

    /**
     * Schema lookups go to the first chunk, so the returned indexes use the numbering that proxies
     * translate through the permutations.
     */
    public int getPropertyIndex(String propName) {
        return bases.firstElement().getPropertyIndex(propName);
    }

    public PropertyTypes getPropertyType(String propName) {
        return bases.firstElement().getPropertyType(propName);
    }

    public String getIntPropertyName(int iPropIndex) {
        return bases.firstElement().getIntPropertyName(iPropIndex);
    }

    public String getDoublePropertyName(int dPropIndex) {
        return bases.firstElement().getDoublePropertyName(dPropIndex);
    }

    public String getStringPropertyName(int sPropIndex) {
        return bases.firstElement().getStringPropertyName(sPropIndex);
    }

    public String getObjectPropertyName(int oPropIndex) {
        return bases.firstElement().getObjectPropertyName(oPropIndex);
    }

    public String getBitSetPropertyName(int bPropIndex) {
        return bases.firstElement().getBitSetPropertyName(bPropIndex);
    }

    /**
     * Counts come from the first chunk; later chunks receive the same property names through add()
     * and the add*Properties methods.
     */
    public int getIntPropertyCount() {
        return bases.firstElement().getIntPropertyCount();
    }
    public int getDoublePropertyCount() {
        return bases.firstElement().getDoublePropertyCount();
    }
    public int getStringPropertyCount() {
        return bases.firstElement().getStringPropertyCount();
    }
    public int getObjectPropertyCount() {
        return bases.firstElement().getObjectPropertyCount();
    }
    public int getBitSetPropertyCount() {
        return bases.firstElement().getBitSetPropertyCount();
    }
    /**
     * bPropIndex uses first-chunk numbering.
     */
    public int getBitSetPropertyBitCount(int bPropIndex) {
        return bases.firstElement().getBitSetPropertyBitCount(bPropIndex);
    }


    /**
     * Adds the names to the first chunk, whose indexes fpi are returned, then to each later chunk,
     * pairing fpi with that chunk's indexes ipi. Each pair either extends the chunk's permutation,
     * when canAdd accepts it, or replaces it with one built from fpi and ipi. One propertyAdded
     * event is fired per name, then all three counters are bumped.
     */
    public int[] addIntProperties(String[] propNames) {
        if (log.isTraceEnabled()) {
            log.trace("addIntProperties: "+ArrayUtils.sel(propNames));
        }
        EntityStore fs = bases.firstElement();
        int[] fpi = fs.addIntProperties(propNames);
        for (int i=1;i<bases.size();i++) {
            EntityStore is = bases.get(i);
            int[] ipi = is.addIntProperties(propNames);
            // canAdd decides between extending the existing mapping in place and storing a new
            // IntPermutationImpl at the same position.
            if (intPropPerm.get(i).canAdd(fpi,ipi))
                intPropPerm.get(i).add(fpi,ipi);
            else intPropPerm.setElementAt(new IntPermutationImpl(fpi,ipi),i);
        }
        if (seh!=null) for(int i=0;i<propNames.length;i++) seh.propertyAdded(this,PropertyTypes.INTPROP,fpi[i],propNames[i]);
        storeStructureChanged();
        return fpi;
    }
    /**
     * Same steps as addIntProperties, applied to double properties and doublePropPerm.
     */
    public int[] addDoubleProperties(String[] propNames) {
        if (log.isTraceEnabled()) {
            log.trace("addDoubleProperties: "+ArrayUtils.sel(propNames));
        }
        EntityStore fs = bases.firstElement();
        int[] fpi = fs.addDoubleProperties(propNames);
        for (int i=1;i<bases.size();i++) {
            EntityStore is = bases.get(i);
            int[] ipi = is.addDoubleProperties(propNames);
            if (doublePropPerm.get(i).canAdd(fpi,ipi))
                doublePropPerm.get(i).add(fpi,ipi);
            else doublePropPerm.setElementAt(new IntPermutationImpl(fpi,ipi),i);
        }
        if (seh!=null) for(int i=0;i<propNames.length;i++) seh.propertyAdded(this,PropertyTypes.DOUBLEPROP,fpi[i],propNames[i]);
        storeStructureChanged();
        return fpi;
    }
    /**
     * Same steps as addIntProperties; bitCounts is passed unchanged to every chunk with the names.
     */
    public int[] addBitSetProperties(String[] propNames, int[] bitCounts) {
        if (log.isTraceEnabled()) {
            log.trace("addBitSetProperties: "+ArrayUtils.sel(propNames));
        }
        EntityStore fs = bases.firstElement();
        int[] fpi = fs.addBitSetProperties(propNames,bitCounts);
        for (int i=1;i<bases.size();i++) {
            EntityStore is = bases.get(i);
            int[] ipi = is.addBitSetProperties(propNames,bitCounts);
            if (bitSetPropPerm.get(i).canAdd(fpi,ipi))
                bitSetPropPerm.get(i).add(fpi,ipi);
            else bitSetPropPerm.setElementAt(new IntPermutationImpl(fpi,ipi),i);
        }
        if (seh!=null) for(int i=0;i<propNames.length;i++) seh.propertyAdded(this,PropertyTypes.BITSETPROP,fpi[i],propNames[i]);
        storeStructureChanged();
        return fpi;
    }
    /**
     * Same steps as addIntProperties, applied to string properties and stringPropPerm.
     */
    public int[] addStringProperties(String[] propNames) {
        if (log.isTraceEnabled()) {
            log.trace("addStringProperties: "+ArrayUtils.sel(propNames));
        }
        EntityStore fs = bases.firstElement();
        int[] fpi = fs.addStringProperties(propNames);
        for (int i=1;i<bases.size();i++) {
            EntityStore is = bases.get(i);
            int[] ipi = is.addStringProperties(propNames);
            if (stringPropPerm.get(i).canAdd(fpi,ipi))
                stringPropPerm.get(i).add(fpi,ipi);
            else stringPropPerm.setElementAt(new IntPermutationImpl(fpi,ipi),i);
        }
        if (seh!=null) for(int i=0;i<propNames.length;i++) seh.propertyAdded(this,PropertyTypes.STRINGPROP,fpi[i],propNames[i]);
        storeStructureChanged();
        return fpi;
    }
    /**
     * Same steps as addIntProperties, applied to object properties and objectPropPerm.
     */
    public int[] addObjectProperties(String[] propNames) {
        if (log.isTraceEnabled()) {
            log.trace("addObjectProperties: "+ArrayUtils.sel(propNames));
        }
        EntityStore fs = bases.firstElement();
        int[] fpi = fs.addObjectProperties(propNames);
        for (int i=1;i<bases.size();i++) {
            EntityStore is = bases.get(i);
            int[] ipi = is.addObjectProperties(propNames);
            if (objectPropPerm.get(i).canAdd(fpi,ipi))
                objectPropPerm.get(i).add(fpi,ipi);
            else objectPropPerm.setElementAt(new IntPermutationImpl(fpi,ipi),i);
        }
        if (seh!=null) for(int i=0;i<propNames.length;i++) seh.propertyAdded(this,PropertyTypes.OBJECTPROP,fpi[i],propNames[i]);
        storeStructureChanged();
        return fpi;
    }

    /**
     * Resolves several names at once, again against the first chunk.
     */
    public int[] getPropertyIndex(String[] propName) {
        return bases.firstElement().getPropertyIndex(propName);
    }

    public String[] getIntPropertyNames() {
        return bases.firstElement().getIntPropertyNames();
    }

    public String[] getDoublePropertyNames() {
        return bases.firstElement().getDoublePropertyNames();
    }

    public String[] getStringPropertyNames() {
        return bases.firstElement().getStringPropertyNames();
    }

    public String[] getObjectPropertyNames() {
        return bases.firstElement().getObjectPropertyNames();
    }

    public String[] getBitSetPropertyNames() {
        return bases.firstElement().getBitSetPropertyNames();
    }

    /**
     * Bit counts are read from the first chunk and are indexed in its bitset property order.
     */
    public int[] getBitSetPropertyBitCounts() {
        return bases.firstElement().getBitSetPropertyBitCounts();
    }

    /**
     * Created on first call, which switches on every notification in this class; later calls
     * return the same handler.
     */
    public Events.StoreEventHandler getStoreEventHandler() {
        if (seh==null) seh = new Events.DefaultStoreEventHandler(this);
        return seh;
    }

    /**
     * A new handler is built on each call.
     */
    public StoreProperties properties() {
        return new PropertyHandler.DefaultEntityStorePropertyHandler(this);
    }

    /**
     * sscc counts structure changes, scc counts structure and store changes, and cc counts those
     * plus property value sets, so sscc <= scc <= cc always holds.
     */
    private int sscc = 0;public int getSSCC() { return sscc; }
    private int scc = 0;public int getSCC() { return scc; }
    private int cc = 0;public int getCC() { return cc; }
    /**
     * Iteration is delegated to the shared helper, which works through this store's own methods.
     */
    public RAIterator<Entity> iterator() {
        return DefaultEntityStore.RAIterator(this);
    }

    /**
     * Bumps all three counters, then notifies the handler if there is one.
     */
    public void storeStructureChanged() {
        sscc++;
        scc++;
        cc++;
        if (seh!=null) seh.storeStructureChanged();
    }
    /**
     * Bumps scc and cc but leaves sscc unchanged.
     */
    public void storeChanged() {
        scc++;
        cc++;
        if (seh!=null) seh.storeChanged();
    }
    /**
     * Bumps only cc; called by proxy setters before each write.
     */
    public void changed() {
        cc++;
        if (seh!=null) seh.changed();
    }

    /**
     * This is a helper function that will construct DefaultEntityStore-s as the chunks
     * of the StretchingEntityStore. DefaultEntityStore-s may be very easy to construct if you
     * know the initial number of properties.
     *
     * @param ipc Integer property count
     * @param bpc BitSet property count
     * @param bbc Total bitset property bits
     * @param dpc Double property count
     * @param opc Object and string property count
     * @return the constructed stretching store
     */
    public static StretchingEntityStore constructDefaultStretchingStore(
                final int ipc,final int bpc,final int bbc,final int dpc,final int opc) {
        // Without a reference store, the fixed counts given to the factory are used. With one, the
        // counts are read from the reference when called, so a chunk built after properties were
        // added has room for them. Bitset bits are summed (props of 8 and 24 bits give 32), and
        // object and string counts are merged into one, as the constructor takes a shared count.
        BaseEntityStoreConstructor c = new BaseEntityStoreConstructor() {
            public EntityStore construct(int size, EntityStore rs) {
                if (rs==null)
                    return new DefaultEntityStore(size,ipc,bpc,bbc,dpc,opc);
                else return new DefaultEntityStore(size,
                              rs.getIntPropertyCount(),            // int
                              rs.getBitSetPropertyCount(),         // bitset
                              ArrayUtils.sum(rs.getBitSetPropertyBitCounts()),
                              rs.getDoublePropertyCount(),         // double
                              rs.getObjectPropertyCount()          // object+string
                                +rs.getStringPropertyCount()       // object+string
                          );
            }
        };
        // The cast holds because the constructor above only ever builds DefaultEntityStore chunks.
        BaseEntityStoreAdder a = new BaseEntityStoreAdder() {
            public Entity addEntity(EntityStore s) {
                return ((DefaultEntityStore)s).addEntity();
            }
        };
        return new StretchingEntityStore(c,a);
    }


}
