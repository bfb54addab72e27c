/*
 * Holds the clustering tree as two stretching entity stores, one for leaves and one for groups,
 * plus a list of group objects kept in step with the groups store. select makes a group by adding
 * an entity to the groups store, naming it and wrapping its properties in a tree-node, arbitrary
 * or phantom group, so the list position equals the entity index. importStructures runs each input
 * structure through StoreIO, creating its raw entity and optional leaf and passing them to a
 * preprocessor, with progress reports per batch. toString prints every root group and what lies
 * under it.
 */
package beldetia.clustering.jklustor.backend;

import beldetia.clustering.jklustor.backend.oa.IteratorWithException;
import beldetia.clustering.jklustor.util.RAIterator;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The cluster tree: a store of leaves (one entity per imported structure, when leaves are
 * stored) and a store of groups. Every group is an entity of the groups store: its getIndex() is
 * that entity's index, its properties are that entity's properties, and getGroup(int) finds it
 * again. Groups are numbered in order of creation from 0.
 */
public class MRTree {
    static final Log log = LogFactory.getLog(MRTree.class);

    /** A new, empty hierarchic group (TreeNodeEntityGroup) */
    public static final int SELECT_EMPTY_TREENODE = 1;
    /** A new, empty group of leaves (ArbitraryEntityGroup) */
    public static final int SELECT_EMPTY_ARBITRARY = 2;
    /** A new, empty group that counts its members without keeping them */
    public static final int SELECT_EMPTY_PHANTOM = 3;

    /** Groups store string property holding the name given to select */
    public static final String GROUPNAME = "MRTree.GROUPNAME";

    /**
     * Fixed per tree and passed to StoreIO.setRawProperties for every structure imported.
     */
    private final boolean careMolName;
    private final boolean careRawMol;
    /**
     * When false, importStructures makes no leaves and preprocessors get a null node.
     */
    private final boolean storeLeaves;
    /**
     * Starts with no registered properties; entities are added only by importStructures.
     */
    private final StretchingEntityStore leaves = StretchingEntityStore.constructDefaultStretchingStore(0, 0, 0, 0, 0);
    private final StretchingEntityStore groups = StretchingEntityStore.constructDefaultStretchingStore(0, 0, 0, 0, 1);
    /**
     * Index of GROUPNAME among the groups store's string properties, fixed by the constructor.
     */
    private final int nameIndex;
    /** The group objects, by group index */
    private final Vector<EntityGroup> groupList = new Vector<EntityGroup>();
    /** Reads the input; its store holds the raw entity of each structure */
    private final StoreIO raw = new StoreIO();
    /**
     * 0, the default, gives no per-batch reports, because the adder only reports when the count is
     * above 0.
     */
    private int batchSize = 0;

    /**
     * @param careMolName kept raw entities hold the structure's name
     * @param careRawMol kept raw entities hold the structure itself; its properties are then moved
     *                   out of the molecule (see StoreIO.setRawProperties)
     * @param storeLeaves each imported structure becomes a leaf
     */
    public MRTree(boolean careMolName, boolean careRawMol, boolean storeLeaves) {
        if (log.isDebugEnabled()) log.debug("Construct. careMolName=" + careMolName + " careRawMol=" + careRawMol + " storeLeaves=" + storeLeaves);
        this.careMolName = careMolName;
        this.careRawMol = careRawMol;
        this.storeLeaves = storeLeaves;
        // Registered before any group exists, so every group entity has a name slot.
        nameIndex = groups.addStringProperties(new String[]{GROUPNAME})[0];
    }

    /**
     * Handles each structure read by importStructures.
     */
    public interface Preprocessor<T> {
        /**
         * @param tree the tree importing
         * @param node the new leaf, or null when leaves are not stored
         * @param rawnode the structure's raw entity (its name and input properties as strings)
         * @param raw the structure read
         */
        void processNewNode(MRTree tree, Entity node, Entity rawnode, T raw);
    }

    /**
     * Makes a new, empty group as an entity of the groups store.
     *
     * @param what SELECT_EMPTY_TREENODE, SELECT_EMPTY_ARBITRARY or SELECT_EMPTY_PHANTOM
     * @param register the group is registered in the groups store; unregistered groups are not
     *                 supported
     * @param name the group's name, need not be unique
     * @return the new group
     */
    public EntityGroup select(int what, boolean register, String name) {
        // Both checks come before any entity is added, so a rejected call leaves the groups store
        // and groupList unchanged.
        if (!register) throw new UnsupportedOperationException("Unregistered groups are not supported");
        if (what < SELECT_EMPTY_TREENODE || what > SELECT_EMPTY_PHANTOM) {
            throw new IllegalArgumentException("Unknown selection: " + what);
        }
        // The group entity and the groupList entry are appended together, keeping a group's list
        // position equal to its entity index; getGroup(int) and toString rely on this.
        Entity ge = groups.add();
        ge.flatProperties().setStringProperty(nameIndex, name);
        EntityProperties p = ge.properties();
        EntityGroup g;
        // Tree-node and arbitrary groups take their members from the leaves store; a phantom group
        // gets only the properties, as it keeps no members.
        if (what == SELECT_EMPTY_TREENODE) g = new TreeNodeEntityGroup(leaves, p);
        else if (what == SELECT_EMPTY_ARBITRARY) g = new ArbitraryEntityGroup(leaves, p);
        else g = new PhantomEntityGroup(p);
        groupList.add(g);
        if (log.isTraceEnabled()) log.trace("New group " + ge.getIndex() + " " + name + " type " + what);
        return g;
    }

    /**
     * @return the first group made with this name, or null
     */
    public EntityGroup getGroup(String name) {
        for (int i = 0; i < groupList.size(); i++) {
            // Scans in creation order, so among groups of the same name the oldest wins, released
            // groups included; name must not be null, as it is the receiver of equals.
            if (name.equals(groups.getEntity(i).flatProperties().getStringProperty(nameIndex))) return groupList.get(i);
        }
        return null;
    }

    public EntityGroup getGroup(int index) {
        // Vector.get throws for an index outside 0 to size-1.
        return groupList.get(index);
    }

    public Entity getLeaf(int index) {
        // The leaves store only gets entities when storeLeaves is set; otherwise it stays empty.
        return leaves.getEntity(index);
    }

    public int getLeavesCount() {
        return leaves.size();
    }

    public StoreProperties getLeavesProperties() {
        return leaves.properties();
    }

    public StoreProperties getGroupsProperties() {
        return groups.properties();
    }

    /**
     * @param bs number of structures after which the progress callback of importStructures hears
     *           of the import; 0 reports only at the end
     */
    public void setBatchSize(int bs) {
        batchSize = bs;
    }

    /**
     * Reads every structure of the input through StoreIO. Each gets a raw entity and, when leaves
     * are stored, a leaf; then the preprocessor handles it.
     *
     * @param input structures to read
     * @param keepRaw keep the raw entities; otherwise each is dropped once its structure is handled
     * @param pproc handles each structure
     * @param progress if not null, hears importFinished after every batch (see setBatchSize) and
     *                 for the rest at the end
     * @return the number of structures read
     */
    public int importStructures(IteratorWithException<Molecule, IOException> input, final boolean keepRaw,
            final Preprocessor<Molecule> pproc, StoreIO.AddMoleculeNode progress) throws IOException {
        // rdct, partialCallback and partialCallbackCount used below are inherited from
        // DefaultAddMoleculeNode.
        StoreIO.DefaultAddMoleculeNode adder = new StoreIO.DefaultAddMoleculeNode() {
            @Override
            public void addNode(Molecule m, StoreIO io) {
                Entity rawnode = io.addEntity();
                // Filled before the preprocessor runs, so it finds the structure's name and input
                // properties on rawnode.
                io.setRawProperties(m, rawnode, careMolName, careRawMol);
                Entity node = storeLeaves ? leaves.add() : null;
                pproc.processNewNode(MRTree.this, node, rawnode, m);
                // Cleared only after the preprocessor has used rawnode, so when raw entities are
                // not kept the raw store holds just the current structure.
                if (!keepRaw) io.getStore().clearEntities();
                // Counted once the structure is handled, so a batch report includes it.
                rdct++;
                // The check for a count above 0 skips batch reports when the batch size is 0.
                // Example: with 100, reports come after the 100th, 200th and so on structure, rdct
                // restarting at 0 each time.
                if (partialCallback != null && partialCallbackCount > 0 && rdct >= partialCallbackCount) {
                    rdct = 0;
                    partialCallback.importFinished(io);
                }
            }
        };
        // Without a progress listener no batch reports are made, whatever the batch size.
        if (progress != null) adder.setPartialCallback(progress, batchSize);
        return raw.addMolecules(input, adder);
    }

    /**
     * Writes the tree: every group that is no group's subtree, with what lies under it down to
     * maxDepth, one line each. A group line shows the group's entity and size, a leaf line the
     * leaf's entity.
     *
     * @param sb output
     * @param indent spaces per depth
     * @param maxDepth deepest depth written; the top groups are at depth 0
     */
    public void toString(final StringBuffer sb, final int indent, final int maxDepth) {
        // Identity-based, so groups are told apart by object whatever their equals does.
        Set<EntityGroup> subtrees = Collections.newSetFromMap(new IdentityHashMap<EntityGroup, Boolean>());
        for (EntityGroup g : groupList) {
            // Only live hierarchic groups are asked for subtrees; any group listed as a subtree is
            // printed under its holder, not as a root.
            if (g.isHierarchic() && !g.isReleased()) {
                RAIterator<EntityGroup> it = g.getHierarchic().iterateSubtrees();
                while (it.hasNext()) subtrees.add(it.next());
            }
        }
        HierarchyWalker w = new HierarchyWalker() {
            public void visitNode(EntityGroup highnode, HierarchicEntityGroup holder, Entity node,
                    HierarchicEntityGroup lownode, int depth) {
                if (depth > maxDepth) return;
                // Example: indent 2 at depth 3 writes 6 spaces.
                for (int i = 0; i < indent * depth; i++) sb.append(' ');
                // A non-null node marks a leaf visit; otherwise the visit is for the group
                // highnode.
                if (node != null) {
                    sb.append("leaf ").append(DefaultEntityStore.entityToString(node));
                } else {
                    // The group line reads the group's entity in the groups store at the group's
                    // own index, so its name and other properties are shown.
                    sb.append("group ").append(DefaultEntityStore.entityToString(groups.getEntity(highnode.getIndex())));
                    sb.append(" size: ").append(highnode.size());
                }
                sb.append('\n');
            }
            public void descent() {
            }
            public void nextGroup() {
            }
            public void ascend() {
            }
        };
        for (EntityGroup g : groupList) {
            // Roots are the unreleased groups that no live hierarchic group lists as a subtree;
            // each is walked in preorder, so its line comes before its contents.
            if (!g.isReleased() && !subtrees.contains(g)) SimpleTreeWalker.walk(HierarchyWalker.WalkTypes.PREORDER, g, w);
        }
    }

    /**
     * A group that counts its members without keeping them, for clusterings whose leaves are not
     * stored. It has a size but no get, contains or remove.
     */
    static class PhantomEntityGroup implements EntityGroup {
        /**
         * The group's entity properties in the groups store; getIndex reads the entity index
         * through them.
         */
        private final EntityProperties p;
        /**
         * Only a count; members are never stored.
         */
        private int size = 0;
        /**
         * Bumped by every add, the only change this group can have.
         */
        private int cc = 0;
        private boolean released = false;
        /**
         * Created by the first getEventHandler call; adds before that send no events.
         */
        private Events.DefaultGroupEventHandler geh = null;

        PhantomEntityGroup(EntityProperties p) {
            this.p = p;
        }

        public int getIndex() {
            return p.indexOfEntity();
        }

        /**
         * Counts the entity, which may be null (no leaf).
         */
        public void add(Entity entity) {
            // A released group rejects adds, so its count stays as it was at release.
            if (released) throw new UnsupportedOperationException("Invoked on released object");
            size++;
            cc++;
            // Listeners receive the entity as given, null included.
            if (geh != null) geh.entityAddedOrRemoved(this, entity, true);
        }

        public boolean remove(Entity entity) {
            throw new UnsupportedOperationException("A phantom group keeps no members");
        }

        public boolean contains(Entity entity) {
            throw new UnsupportedOperationException("A phantom group keeps no members");
        }

        public Events.GroupEventHandler getEventHandler() {
            if (geh == null) geh = new Events.DefaultGroupEventHandler(this);
            return geh;
        }

        public void releaseEntityGroup() {
            if (released) throw new UnsupportedOperationException("Invoked on released object");
            // Listeners hear the release before releaseHandler drops them.
            if (geh != null) {
                geh.entityGroupReleased(this);
                geh.releaseHandler();
            }
            // Set last, so a second release throws at the check above instead of notifying again.
            released = true;
        }

        public boolean isReleased() {
            return released;
        }

        public IntPropertyGroup getIntPropertyGroup(int propIndex) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public DoublePropertyGroup getDoublePropertyGroup(int propIndex) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public BitSetPropertyGroup getBitSetPropertyGroup(int propIndex) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public ObjectPropertyGroup getObjectPropertyGroup(int propIndex) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public EntityProperties properties() {
            return p;
        }

        /**
         * Iterates nothing: the members are not kept.
         */
        public RAIterator<Entity> iterator() {
            return ArbitraryEntityGroup.emptyRAIterator(this, false);
        }

        public int size() {
            // Counts every add since creation; nothing is ever subtracted, since remove always
            // throws.
            return size;
        }

        public Entity get(int index) {
            throw new UnsupportedOperationException("A phantom group keeps no members");
        }

        public int indexOf(Entity e) {
            throw new UnsupportedOperationException("A phantom group keeps no members");
        }

        public int getCC() {
            // Always equal to size, since both start at 0 and only add bumps them.
            return cc;
        }

        public boolean isGetSupported() {
            // Tells callers that get and indexOf are unavailable.
            return false;
        }

        public boolean isHierarchic() {
            // Not hierarchic, so MRTree.toString never asks it for subtrees and prints it as a
            // root whenever it is unreleased and not listed as another group's subtree.
            return false;
        }

        public HierarchicEntityGroup getHierarchic() {
            return null;
        }

        @Override
        public String toString() {
            return ArbitraryEntityGroup.toString(this);
        }
    }
}
