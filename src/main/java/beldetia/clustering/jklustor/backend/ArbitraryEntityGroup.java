/*
 * Keeps a group of entities as a set of integer positions in an EntityStore, so that get, add,
 * remove and contains all go through the store's getEntity or indexOf. A change counter is raised
 * on each add, addAll and remove and is read through getCC. An event handler is made only on the
 * first getEventHandler call; after that it is told about each single add or remove and about
 * release, and addAll refuses to run. releaseEntityGroup drops the store, and from then on most
 * methods throw UnsupportedOperationException; getIndex, properties and isReleased still answer.
 * Static helpers format any EntityGroup and build iterators, including an empty one.
 */
package beldetia.clustering.jklustor.backend;

import beldetia.clustering.jklustor.util.IntegerSet;
import beldetia.clustering.jklustor.util.RAIterator;
import beldetia.clustering.jklustor.util.RandomAccess;
import beldetia.clustering.jklustor.util.SimpleIntegerSet;
import beldetia.clustering.jklustor.util.SimpleRAIterator;

import java.util.ConcurrentModificationException;

/**
 * This class selects arbitrary sets of entities and fulfills two rules.
 * <ul>
 * <li> an entity group knows about it's elements.
 * <li> an entity group can maintain itself such that the management of
 * reference is in sync with the changes in group - so it can be used as a
 * correct property.
 * </ul>
 */
public class ArbitraryEntityGroup implements EntityGroup {

    /**
     * A null store marks the group as released, and every guarded method checks it.
     */
    private EntityStore store = null;
    /**
     * Holds store positions, not positions within this group.
     */
    private IntegerSet idx = null;
    private Events.DefaultGroupEventHandler geh = null;
    /**
     * Change counter returned by getCC; only ever incremented.
     */
    private int cc = 0;
    private EntityProperties p = null;

    public ArbitraryEntityGroup(EntityStore s, EntityProperties p) {
        this(s, -1, -1, p);
    }

    public int getIndex() {
        return p.indexOfEntity();
    }

    /**
     * A negative initialCapacity picks the default SimpleIntegerSet and ignores initialIDXRange,
     * which is what the two-argument constructor uses by passing -1, -1.
     */
    public ArbitraryEntityGroup(EntityStore s, int initialCapacity, int initialIDXRange, EntityProperties p) {
        if (initialCapacity >= 0) {
            idx = new SimpleIntegerSet(initialCapacity, initialIDXRange);
        } else {
            idx = new SimpleIntegerSet();
        }
        store = s;
        geh = null;
        cc = 0;
        this.p = p;
    }

    /**
     * Initialize a group with a precomputed set of constant integers
     */
    public ArbitraryEntityGroup(EntityStore s, IntegerSet iidx, EntityProperties p) {
        // The set is sized from the source's element count and its largest value, then filled with
        // each of its elements.
        this(s, iidx.size(), iidx.max(), p);
        for (int i = 0; i < iidx.size(); i++) {
            idx.add(iidx.get(i));
        }
    }

    public RAIterator<Entity> iterator() {
        if (store == null) {
            throw new UnsupportedOperationException();
        }
        return new SimpleRAIterator<Entity>(this);
    }

    public int size() {
        if (store == null) {
            throw new UnsupportedOperationException();
        }
        return idx.size();
    }

    public Entity get(int i) {
        if (store == null) {
            throw new UnsupportedOperationException();
        }
        return store.getEntity(idx.get(i));
    }

    public void add(Entity e) {
        if (store == null) {
            throw new UnsupportedOperationException();
        }
        // The counter rises even when the entity was already a member and the set does not change.
        cc++;
        idx.add(store.indexOf(e));
        if (geh != null) {
            // The flag true marks an addition; remove passes false.
            geh.entityAddedOrRemoved(this, e, true);
        }
    }

    public void addAll() {
        if (store == null) {
            throw new UnsupportedOperationException();
        }
        // With a handler attached no per-entity events would fire, so the group is left unchanged.
        if (geh != null) {
            throw new ConcurrentModificationException();//simple impementation of just adding everything
        }
        cc++;
        // Adds every store position at once; for a store of 5 entities this is the interval 0..4.
        idx.addInterval(0, store.size() - 1);
    }
    /**
     * speedup using calls to indexOf
     * @return true if the supplied Entity was member of the group
     */
    public boolean remove(Entity e) {
        if (store == null) {
            throw new UnsupportedOperationException();
        }
        cc++;
        // The handler below is notified whether or not the entity was a member; only the return
        // value tells the two cases apart.
        boolean ret = idx.remove(store.indexOf(e));
        if (geh != null) {
            geh.entityAddedOrRemoved(this, e, false);
        }
        return ret;
    }

    public boolean contains(Entity e) {
        if (store == null) {
            throw new UnsupportedOperationException();
        }
        return idx.contains(store.indexOf(e));
    }

    public IntPropertyGroup getIntPropertyGroup(int iPropIndex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public DoublePropertyGroup getDoublePropertyGroup(int dPropIndex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public BitSetPropertyGroup getBitSetPropertyGroup(int bPropIndex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ObjectPropertyGroup getObjectPropertyGroup(int oPropIndex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void releaseEntityGroup() {
        if (store == null) {
            throw new UnsupportedOperationException();
        }
        if (geh != null) {
            // The handler hears of the release while the group still holds its store, and only
            // then are the references dropped, after which isReleased is true.
            geh.entityGroupReleased(this);
            geh.releaseHandler();
        }
        store = null;
        idx = null;
        geh = null;
    }

    public Events.GroupEventHandler getEventHandler() {
        if (store == null) {
            throw new UnsupportedOperationException();
        }
        if (geh == null) {
            // From now on add and remove fire events and addAll throws.
            geh = new Events.DefaultGroupEventHandler(this);
        }
        return geh;
    }

    public EntityProperties properties() {
        return p;
    }

    public boolean isReleased() {
        return (store == null);
    }

    @Override
    public String toString() {
        return toString(this);
    }

    public static String toString(EntityGroup g) {
        // Buffer sized as 50 characters plus 5 per element, so 10 elements give 100.
        StringBuilder b = new StringBuilder(50 + 5 * (g.size()));
        b.append(g.getClass().getName() + " size: " + g.size() + " items:");
        if (g.isGetSupported()) {
            for (int i = 0; i < g.size(); i++) {
                // Gives output like "Name size: 3 items: 4,7,9", with each number being the
                // entity's getIndex.
                if (i == 0) {
                    b.append(" ");
                } else {
                    b.append(",");
                }
                b.append(g.get(i).getIndex());
            }
        } else {
            b.append("<get not supported>");
        }
        return b.toString();
    }

    public static RAIterator<Entity> iterator(EntityGroup g) {
        return new SimpleRAIterator<Entity>(g);
    }

    public int getCC() {
        if (store == null) {
            throw new UnsupportedOperationException();
        }
        return cc;
    }

    /**
     * generates a simple RAIterator with zero size
     *
     * @param getSupported indicates if support for get() is provided
     */
    public static RAIterator<Entity> emptyRAIterator(final EntityGroup g, final boolean getSupported) {
        // The iterator has size 0 and get always throws, but getCC is taken from g, so changes to
        // g still change the count it reports.
        return new SimpleRAIterator<Entity>(new RandomAccess<Entity>() {

            public int size() {
                return 0;
            }

            public Entity get(int i) {
                throw new IndexOutOfBoundsException();
            }

            public int getCC() {
                return g.getCC();
            }

            public int indexOf(Entity e) {
                return SimpleRAIterator.naiveIndexOf(this, e);
            }

            public boolean isGetSupported() {
                return getSupported;
            }
        });
    }

    public int indexOf(Entity e) {
        // Returns a position within this group, unlike contains, which looks up the store index.
        return SimpleRAIterator.naiveIndexOf(this, e);
    }

    public boolean isGetSupported() {
        return true;
    }

    public boolean isHierarchic() {
        return false;
    }

    public HierarchicEntityGroup getHierarchic() {
        return null;
    }
}
