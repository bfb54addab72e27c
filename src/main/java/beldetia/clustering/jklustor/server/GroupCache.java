/*
 * Caches, per hierarchy level and per filter/sort type code, the group lists that hc.getGroups
 * produces, so each combination is computed only on its first request. Level 1 is stored in
 * bottomLevels by type code, and levels 2 up to levels-1 are stored in upperLevels[level-2] by
 * type code. getFilteredGroup checks the level and code, turns the code into a filter and
 * comparator from the shared constants, and fills the empty slot. leaveLevel gives a random-access
 * view of the hc leaves that is read from hc on every call. Nothing in this class clears a cached
 * entry.
 */
package beldetia.clustering.jklustor.server;

import beldetia.clustering.jklustor.backend.Entity;
import beldetia.clustering.jklustor.backend.EntityGroup;
import beldetia.clustering.jklustor.backend.HC;
import beldetia.clustering.jklustor.backend.HierarchicEntityGroup;
import beldetia.clustering.jklustor.util.Comparator;
import beldetia.clustering.jklustor.util.Filter;
import beldetia.clustering.jklustor.util.RAIterator;
import beldetia.clustering.jklustor.util.RandomAccess;
import beldetia.clustering.jklustor.util.SimpleRAIterator;

/**
 * This class is responsible for caching Groups for a HC.
 *
 */
class GroupCache {
    private final HC hc;
    
    // bottomLevels
    private static final int TYPE_ALL_NATURAL = 0;
    private static final int TYPE_ALL_DESC_LEAVESIZE = 1;
    private static final int TYPE_ALL_ASC_LEAVESIZE = 2;
    private static final int TYPE_NOSINGLETONS_NATURAL = 3;
    private static final int TYPE_NOSINGLETONS_DESC_LEAVESIZE = 4;
    private static final int TYPE_NOSINGLETONS_ASC_LEAVESIZE = 5;
    private static final int TYPE_SINGLETONS = 6;
    /**
     * Equals 7, which is the length of bottomLevels, so the valid level 1 codes are 0 to 6.
     */
    private static final int TYPES_BOTTOMLEVEL = TYPE_SINGLETONS + 1;
    
    // upperLevels
    private static final int TYPE_ALL_DESC_SUBTREECOUNT = TYPE_SINGLETONS + 1;
    private static final int TYPE_ALL_ASC_SUBTREECOUNT = TYPE_ALL_DESC_SUBTREECOUNT + 1;
    private static final int TYPE_NOSINGLETONS_DESC_SUBTREECOUNT = TYPE_ALL_ASC_SUBTREECOUNT + 1;
    private static final int TYPE_NOSINGLETONS_ASC_SUBTREECOUNT = TYPE_NOSINGLETONS_DESC_SUBTREECOUNT + 1;
    private static final int TYPES_UPPERLEVELS = TYPE_NOSINGLETONS_ASC_SUBTREECOUNT + 1;
    
    
    /**
     * Leaf entities as a random-access iterator, built in the constructor and not touched by
     * getFilteredGroup.
     */
    RAIterator<Entity> leaveLevel;
    /**
     * Indexed by type code; a null slot means that level 1 combination has not been requested yet.
     */
    RAIterator<EntityGroup>[] bottomLevels;
    /**
     * Row level-2 holds the cached iterators for that level, indexed by type code; null slots are
     * filled lazily.
     */
    RAIterator<EntityGroup>[][] upperLevels;
    int levels;

    GroupCache(HC hc) {
        this.hc = hc;
        levels = hc.getLevelCount();
        bottomLevels = new RAIterator[TYPES_BOTTOMLEVEL];
        // Levels 0 and 1 get no row here, so levels 2 to levels-1 need levels-2 rows; hc must
        // report at least 2 levels or this allocation throws NegativeArraySizeException.
        upperLevels = new RAIterator[levels - 2][TYPES_UPPERLEVELS];
        // size and get ask hc each time, so the view follows the current tree, and indexOf relies
        // on each entity's own stored index instead of searching.
        leaveLevel =  new SimpleRAIterator<Entity>(new RandomAccess<Entity>() {
            public int size() {
                return GroupCache.this.hc.getLeavesCount();
            }

            public Entity get(int i) {
                return GroupCache.this.hc.getTree().getLeaf(i);
            }

            public int indexOf(Entity e) {
                return e.getIndex();
            }


            public int getCC() {
                return 0;
            }

            public boolean isGetSupported() {
                return true;
            }
        });
    }

    public int getLevelCount() {
        return levels;
    }

    /**
     * Matches groups of exactly one entity; the next filter is its complement for any non-empty
     * group.
     */
    static final Filter<EntityGroup> FILTER_SINGLETONGROUP = new Filter<EntityGroup>() {
                    public boolean match(EntityGroup t) {
                        return t.size() == 1;
                    }
                };

    static final Filter<EntityGroup> FILTER_NONSINGLETONGROUP = new Filter<EntityGroup>() {
                    public boolean match(EntityGroup t) {
                        return t.size() > 1;
                    }
                };

    /**
     * isGreater is true when t1 has more entities, so larger groups rank after smaller ones; the
     * descending variant below reverses only the test.
     */
    static final Comparator<EntityGroup> COMPARATOR_ASCENDING_LEAVESIZE = new Comparator<EntityGroup>() {
                    public boolean isGreater(EntityGroup t1, EntityGroup t2) {
                        return t1.size() > t2.size();
                    }
                };
    static final Comparator<EntityGroup> COMPARATOR_DESCENDING_LEAVESIZE = new Comparator<EntityGroup>() {
                    public boolean isGreater(EntityGroup t1, EntityGroup t2) {
                        return t1.size() < t2.size();
                    }
                };
    /**
     * When either group has no hierarchic view, neither group ranks greater, so such groups count
     * as equal under both subtree-count orders.
     */
    static final Comparator<EntityGroup> COMPARATOR_ASCENDING_SUBTREECOUNT = new Comparator<EntityGroup>() {
                    public boolean isGreater(EntityGroup t1, EntityGroup t2) {
                        HierarchicEntityGroup h1, h2;
                        h1 = t1.getHierarchic();
                        h2 = t2.getHierarchic();
                        if (h1 == null || h2 == null) {
                            return false;
                        }
                        return h1.getSubtreeCount() > h2.getSubtreeCount();
                    }
                };
    static final Comparator<EntityGroup> COMPARATOR_DESCENDING_SUBTREECOUNT = new Comparator<EntityGroup>() {
                    public boolean isGreater(EntityGroup t1, EntityGroup t2) {
                        HierarchicEntityGroup h1, h2;
                        h1 = t1.getHierarchic();
                        h2 = t2.getHierarchic();
                        if (h1 == null || h2 == null) {
                            return false;
                        }
                        return h1.getSubtreeCount() < h2.getSubtreeCount();
                    }
                };

    /**
     * Returns the cached or newly built group list for a level and type code. With levels = 5,
     * level 1 uses bottomLevels, level 4 uses upperLevels[2], and levels 0 and 5 throw. Code 7
     * throws at level 1 but is accepted at level 2.
     */
    public RAIterator<EntityGroup> getFilteredGroup(int level, int ftype) {
        if (level <= 0) {
            throw new IndexOutOfBoundsException("Invalid level " + level);
        }
        if (level >= getLevelCount()) {
            throw new IndexOutOfBoundsException("Invalid level " + level);
        }
        if (ftype < 0) {
            throw new IndexOutOfBoundsException("Invalid filter type " + ftype);
        }
        if (level == 1 && ftype >= TYPES_BOTTOMLEVEL) {
            throw new IndexOutOfBoundsException("Invalid filter type for bottom level " + ftype);
        }
        if (level > 1 && ftype >= TYPES_UPPERLEVELS) {
            throw new IndexOutOfBoundsException("Invalid filter type " + ftype);
        }
        
        //Let's check if this level/ftype combination was computed before
        if (level == 1) {
            // Computed only when the slot is null; if getGroups returned null, the slot would stay
            // empty and be recomputed on the next call.
            if (bottomLevels[ftype] == null) {
                Filter<EntityGroup> filter = null;
                Comparator<EntityGroup> comparator = null;
                // There is no default case because the checks above limit ftype to 0 to 6 here;
                // NATURAL types leave both filter and comparator null when they are passed to
                // getGroups.
                switch (ftype) {
                    case TYPE_ALL_NATURAL:
                        break;
                    case TYPE_ALL_DESC_LEAVESIZE:
                        comparator = COMPARATOR_DESCENDING_LEAVESIZE;
                        break;
                    case TYPE_ALL_ASC_LEAVESIZE:
                        comparator = COMPARATOR_ASCENDING_LEAVESIZE;
                        break;
                    case TYPE_NOSINGLETONS_NATURAL:
                        filter = FILTER_NONSINGLETONGROUP;
                        break;
                    case TYPE_NOSINGLETONS_DESC_LEAVESIZE:
                        comparator = COMPARATOR_DESCENDING_LEAVESIZE;
                        filter = FILTER_NONSINGLETONGROUP;
                        break;
                    case TYPE_NOSINGLETONS_ASC_LEAVESIZE:
                        comparator = COMPARATOR_ASCENDING_LEAVESIZE;
                        filter = FILTER_NONSINGLETONGROUP;
                        break;
                    case TYPE_SINGLETONS:
                        filter = FILTER_SINGLETONGROUP;
                        break;
                }
                bottomLevels[ftype] = hc.getGroups(1, comparator, filter);
            }
            return bottomLevels[ftype];
        } else {
            // Subtracting 2 maps level 2 to row 0, matching the row count set in the constructor.
            if (upperLevels[level - 2][ftype] == null) {
                Filter<EntityGroup> filter = null;
                Comparator<EntityGroup> comparator = null;
                // Cases 0 to 6 repeat the level 1 mapping so those codes mean the same at every
                // level; cases 7 to 10 add ordering by subtree count, which only groups with a
                // hierarchic view take part in.
                switch (ftype) {
                    case TYPE_ALL_NATURAL:
                        break;
                    case TYPE_ALL_DESC_LEAVESIZE:
                        comparator = COMPARATOR_DESCENDING_LEAVESIZE;
                        break;
                    case TYPE_ALL_ASC_LEAVESIZE:
                        comparator = COMPARATOR_ASCENDING_LEAVESIZE;
                        break;
                    case TYPE_NOSINGLETONS_NATURAL:
                        filter = FILTER_NONSINGLETONGROUP;
                        break;
                    case TYPE_NOSINGLETONS_DESC_LEAVESIZE:
                        comparator = COMPARATOR_DESCENDING_LEAVESIZE;
                        filter = FILTER_NONSINGLETONGROUP;
                        break;
                    case TYPE_NOSINGLETONS_ASC_LEAVESIZE:
                        comparator = COMPARATOR_ASCENDING_LEAVESIZE;
                        filter = FILTER_NONSINGLETONGROUP;
                        break;
                    case TYPE_SINGLETONS:
                        filter = FILTER_SINGLETONGROUP;
                        break;
                    case TYPE_ALL_DESC_SUBTREECOUNT:
                        comparator = COMPARATOR_DESCENDING_SUBTREECOUNT;
                        break;
                    case TYPE_ALL_ASC_SUBTREECOUNT:
                        comparator = COMPARATOR_ASCENDING_SUBTREECOUNT;
                        break;
                    case TYPE_NOSINGLETONS_DESC_SUBTREECOUNT:
                        comparator = COMPARATOR_DESCENDING_SUBTREECOUNT;
                        filter = FILTER_NONSINGLETONGROUP;
                        break;
                    case TYPE_NOSINGLETONS_ASC_SUBTREECOUNT:
                        comparator = COMPARATOR_ASCENDING_SUBTREECOUNT;
                        filter = FILTER_NONSINGLETONGROUP;
                        break;
                }
                upperLevels[level - 2][ftype] = hc.getGroups(level, comparator, filter);
            }
            return upperLevels[level - 2][ftype];
            
        }
    }


}
