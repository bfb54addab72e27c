/*
 * Presents its directly added entities (singletons) followed by the entities of its child groups
 * as one flat, index-addressable entity group. Singletons are kept in a private
 * ArbitraryEntityGroup, and whole groups are attached with AddSubtree, with tree-node children
 * held apart from other groups. The node listens to every child and to the singleton group, so the
 * entityAddedOrRemoved callbacks keep its cached size and change counter current and pass each
 * event on to its own listeners. Release goes depth-first and detaches from each child before
 * releasing it, because entityGroupReleased here throws.
 */
package beldetia.clustering.jklustor.backend;

import beldetia.clustering.jklustor.util.Comparator;
import beldetia.clustering.jklustor.util.Filter;
import beldetia.clustering.jklustor.util.IntStat;
import beldetia.clustering.jklustor.util.IterateAccess;
import beldetia.clustering.jklustor.util.RAIterator;
import beldetia.clustering.jklustor.util.RandomAccess;
import beldetia.clustering.jklustor.util.SimpleRAIterateAccess;
import beldetia.clustering.jklustor.util.SimpleRAIterator;

import java.util.Vector;

/**
 * A hierarchic entity group
 *
 */
public class TreeNodeEntityGroup implements
        HierarchicEntityGroup, Events.EntityGroupChangeListener {

    private EntityStore store = null;
    private EntityProperties props = null;
    /**
     * Cached total entity count over singletons and all subtrees, kept current by AddSubtree and
     * the listener callbacks rather than recomputed.
     */
    private int size = 0;
    /**
     * Children that are not tree nodes. Both child lists are created lazily, so null means none,
     * and in subtree index order tree-node children come first, then these.
     */
    private Vector<EntityGroup> leaves = null;
    private Vector<TreeNodeEntityGroup> innerchildren = null;
    private ArbitraryEntityGroup singletons = null;
    private Events.DefaultGroupEventHandler groupEventHandler = null;
    private boolean released = false;
    /**
     * Turns false as soon as any attached subtree lacks get support, and nothing sets it back to
     * true.
     */
    private boolean getSupported = true;
    /**
     * Incremented on every structural change. getCC returns it, and the subtree iterators report
     * it as their own count.
     */
    private int changeCount = 0;

    public TreeNodeEntityGroup(EntityStore store, EntityProperties props) {
        groupEventHandler = null;
        released = false;
        this.store = store;
        this.props = props;
        changeCount = 0;
    }

    public int getIndex() {
        return props.indexOfEntity();
    }
    
    /**
     * Adds the subtree's current size at once; the listener registered here routes later changes
     * inside the subtree to entityAddedOrRemoved. Own listeners receive a whole-group added event
     * with this node as source.
     */
    public void AddSubtree(EntityGroup subtree) {
        if (released) {
            throw new UnsupportedOperationException("Invoked on released object");
        }
        if (subtree instanceof TreeNodeEntityGroup) {
            if (innerchildren == null) {
                innerchildren = new Vector<TreeNodeEntityGroup>();
            }
            innerchildren.add((TreeNodeEntityGroup) subtree);
        } else {
            if (leaves == null) {
                leaves = new Vector<EntityGroup>();
            }
            leaves.add(subtree);
        }
        subtree.getEventHandler().addGroupChangedListener(this);
        size += subtree.size();
        if (getSupported && !subtree.isGetSupported()) {
            getSupported = false;
        }
        changeCount++;
        if (groupEventHandler != null) {
            groupEventHandler.entityAddedOrRemoved(this, subtree, true);
        }
    }

    public RAIterator<Entity> iterator() {
        return ArbitraryEntityGroup.iterator(this);
    }

    public int size() {
        return size;
    }

    /**
     * Positions run through the singletons first, then each subtree in getSubtree order. Example:
     * 2 singletons and subtrees of sizes 3 and 4 give index 4 offset 2 and the first subtree's
     * range 2..4, so the result is that subtree's get(2).
     */
    public Entity get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException();
        }
        int offset = getSingletonCount();
        Entity ret = null;
        // Subtree ranges start at the singleton count, so no subtree match can overwrite a
        // singleton result.
        if (index < offset) {
            ret = getSingleton(index);
        }
        // The loop runs over all subtrees even after a match, so that the summed sizes can be
        // compared with the cached size below.
        for (int i = 0; i < getSubtreeCount(); i++) {
            EntityGroup gi = getSubtree(i);
            int subtreeSize = gi.size();
            if (offset <= index && offset + subtreeSize > index) {
                ret = gi.get(index - offset);
            }
            offset += subtreeSize;

        }
        if (offset != size()) {
            throw new IndexOutOfBoundsException();
        }
        return ret;
    }

    /**
     * Singletons live in their own group, with this node as its listener.
     */
    public void add(Entity e) {
        if (released) {
            throw new UnsupportedOperationException("Invoked on released object");
        }
        // Singletons live in their own group with this node as listener. Because of that, size is
        // changed, and own listeners told, by the entityAddedOrRemoved callback, not by this method.
        if (singletons == null) {
            singletons = new ArbitraryEntityGroup(store, null);
            singletons.getEventHandler().addGroupChangedListener(this);
        }
        changeCount++;
        singletons.add(e);
    }

    /**
     * Removal is delegated to the first group that reports containing the entity. If that group
     * then reports no removal, an exception is thrown.
     */
    public boolean remove(Entity e) {
        EntityGroup g = find(e);
        if (g == null) {
            return false;
        }
        boolean ret = g.remove(e);
        if (!ret) {
            throw new UnsupportedOperationException("Consistency error");
        }
        // The child's entityAddedOrRemoved callback has already changed size and told own listeners.
        changeCount++;
        return ret;
    }

    public boolean contains(Entity e) {
        return find(e) != null;
    }

    /**
     * Checks singletons, then tree-node children, then other children, and returns the first
     * holder, so an entity held twice is found only in the first.
     */
    private EntityGroup find(Entity e) {
        if (singletons != null) {
            if (singletons.contains(e)) {
                return singletons;
            }
        }
        if (innerchildren != null) {
            for (EntityGroup g : innerchildren) {
                if (g.contains(e)) {
                    return g;
                }
            }
        }
        if (leaves != null) {
            for (EntityGroup g : leaves) {
                if (g.contains(e)) {
                    return g;
                }
            }
        }
        return null;
    }

    /**
     * A second call throws. Children are released before own listeners are told, and the released
     * flag is set last.
     */
    public void releaseEntityGroup() {
        if (released) {
            throw new UnsupportedOperationException("Invoked on released object");
        }
        if (innerchildren != null) {
            for (TreeNodeEntityGroup tn : innerchildren) {
                tn.getEventHandler().removeGroupChangedListener(this);
                tn.releaseEntityGroup();
            }
        }
        if (leaves != null) {
            for (EntityGroup cg : leaves) {
                cg.getEventHandler().removeGroupChangedListener(this);
                cg.releaseEntityGroup();
            }
        }
        if (singletons != null) {
            singletons.getEventHandler().removeGroupChangedListener(this);
            singletons.releaseEntityGroup();

        }
        if (groupEventHandler != null) {
            groupEventHandler.entityGroupReleased(this);
        }
        released = true;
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

    public Events.GroupEventHandler getEventHandler() {
        if (groupEventHandler == null) {
            groupEventHandler = new Events.DefaultGroupEventHandler(this);
        }
        return groupEventHandler;
    }

    /**
     * Called by child groups and by the singleton group. It moves size by one and forwards the
     * original source group g, so listeners higher up see where the change happened.
     */
    public void entityAddedOrRemoved(EntityGroup g, Entity e, boolean added) {
        if (released) {
            throw new UnsupportedOperationException("Invoked on released object");
        }
        if (added) {
            size++;
        } else {
            size--;
        }
        changeCount++;
        if (groupEventHandler != null) {
            groupEventHandler.entityAddedOrRemoved(g, e, added);
        }
    }

    /**
     * Reached when a group is attached to or detached from a child. Size moves by the part's whole
     * size, for example by 5 when a 5-entity group is added further down.
     */
    public void entityAddedOrRemoved(EntityGroup g, EntityGroup part,
            boolean added) {
        if (released) {
            throw new UnsupportedOperationException("Invoked on released object");
        }
        if (added) {
            size += part.size();
        } else {
            size -= part.size();
        }
        changeCount++;
        if (groupEventHandler != null) {
            groupEventHandler.entityAddedOrRemoved(g, part, added);
        }
    }

    /**
     * Any child reporting release while still attached is treated as an error, which is why
     * releaseEntityGroup removes this listener before releasing each child.
     */
    public void entityGroupReleased(EntityGroup g) {
        throw new UnsupportedOperationException(
                "Child group released before parent");
    }

    public EntityProperties properties() {
        if (released) {
            throw new UnsupportedOperationException("Invoked on released object");
        }
        if (props == null) {
            throw new UnsupportedOperationException();
        }
        return props;
    }

    public boolean isReleased() {
        return released;
    }

    public String toString() {
        return ArbitraryEntityGroup.toString(this);
    }

    /**
     * Counts tree-node and other children; singletons are not subtrees.
     */
    public int getSubtreeCount() {
        if (released) {
            throw new UnsupportedOperationException("Invoked on released object");
        }
        int ret = 0;
        if (innerchildren != null) {
            ret += innerchildren.size();
        }
        if (leaves != null) {
            ret += leaves.size();
        }
        return ret;
    }

    /**
     * Each subtree's size enters as one value. Singletons enter only through the separate call
     * made when countSingletons is set.
     */
    public IntStat getSubtreeSizeStat(boolean countSingletons) {
        IntStat ret = new IntStat();
        if (countSingletons) {
            ret.addValue(0, getSingletonCount());
        }
        for (int i = 0; i < getSubtreeCount(); i++) {
            EntityGroup gi = getSubtree(i);
            ret.addValue(gi.size());
        }
        return ret;
    }

    /**
     * Indices below the tree-node child count select those children; the rest map into leaves
     * after subtracting that count. Example: with 2 tree-node children, i = 3 gives leaves.get(1).
     */
    public EntityGroup getSubtree(int i) {
        if (released) {
            throw new UnsupportedOperationException("Invoked on released object");
        }
        if (innerchildren == null) {
            return leaves.get(i);
        } else {
            if (i < innerchildren.size()) {
                return innerchildren.get(i);
            }
            return leaves.get(i - innerchildren.size());

        }
    }

    public int getCC() {
        return changeCount;
    }

    public RAIterator<EntityGroup> iterateSubtrees(
            Comparator<EntityGroup> comparator) {
        return iterateSubtrees(comparator, null);
    }

    /**
     * pos walks subtrees in getSubtree order and skips those the filter rejects. Null marks the
     * end, and reset rewinds to the first subtree. Ordering by the comparator is left to
     * SimpleRAIterateAccess.
     */
    public RAIterator<EntityGroup> iterateSubtrees(
            Comparator<EntityGroup> comparator, Filter<EntityGroup> filter) {
        return new SimpleRAIterateAccess<EntityGroup>(new IterateAccess<EntityGroup>() {
            int pos = 0;
            public int getCC() {
                return TreeNodeEntityGroup.this.getCC();
            }
            public EntityGroup fetchNext() {
                while (pos < getSubtreeCount()) {
                    EntityGroup ret = getSubtree(pos++);
                    if (filter == null || filter.match(ret)) {
                        return ret;
                    }
                }
                return null;
            }
            public void reset() {
                pos = 0;
            }

        }, comparator);
    }

    /**
     * Random access over subtrees in getSubtree order, with no filter or comparator.
     */
    public RAIterator<EntityGroup> iterateSubtrees() {
        return new SimpleRAIterator<EntityGroup>(new RandomAccess<EntityGroup>() {
            public int size() {
                return TreeNodeEntityGroup.this.getSubtreeCount();
            }
            public EntityGroup get(int i) {
                return getSubtree(i);
            }
            public int getCC() {
                return TreeNodeEntityGroup.this.getCC();
            }
            public int indexOf(EntityGroup e) {
                return SimpleRAIterator.naiveIndexOf(this, e);
            }
            public boolean isGetSupported() {
                return true;
            }
        });
    }

    /**
     * Gives an empty iterator when no singleton was ever added, since the singleton group is
     * created only by add.
     */
    public RAIterator<Entity> iterateSingletons() {
        if (singletons == null) {
            return ArbitraryEntityGroup.emptyRAIterator(this, true);
        } else {
            return singletons.iterator();
        }
    }

    public void walk(HierarchyWalker.WalkTypes walkType, HierarchyWalker walker) {
        SimpleTreeWalker.walk(walkType, this, walker);
    }

    public int getSingletonCount() {
        if (singletons == null) {
            return 0;
        } else {
            return singletons.size();
        }
    }

    /**
     * i indexes the singleton group directly, matching get for positions below the singleton
     * count.
     */
    public Entity getSingleton(int i) {
        return singletons.get(i);
    }

    /**
     * A linear scan through naiveIndexOf.
     */
    public int indexOf(Entity e) {
        return SimpleRAIterator.naiveIndexOf(this, e);
    }

    public boolean isGetSupported() {
        return getSupported;
    }

    public boolean isHierarchic() {
        return true;
    }

    public HierarchicEntityGroup getHierarchic() {
        return this;
    }
}
