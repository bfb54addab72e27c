/*
 * Keeps a multi-level hierarchical clustering on top of an MRTree. Level 0 is the leaves held by
 * the tree itself, and each level from 1 up is a named tree-node group whose subtrees are the
 * clusters at that level. importMolecules feeds structures into the tree, and for every new leaf
 * DefaultPreprocessorDispatcher runs the registered leaf callbacks, passing each one the raw
 * molecule, a descriptor or a unique SMILES according to its Dectype. Callbacks must be registered
 * through addDecorator, which binds them to this HC; Decorator subclasses then own a property
 * column in the leaf or group properties. Clusters are created per level with addGroup and found
 * by property match or by comparator/filter iteration.
 */
package beldetia.clustering.jklustor.backend;

import beldetia.clustering.jklustor.backend.oa.IteratorWithException;
import beldetia.clustering.jklustor.boundary.CDescriptor;
import beldetia.clustering.jklustor.boundary.ComparableDescriptor;
import beldetia.clustering.jklustor.logging.VLog;
import beldetia.clustering.jklustor.util.Comparator;
import beldetia.clustering.jklustor.util.Filter;
import beldetia.clustering.jklustor.util.IntStat;
import beldetia.clustering.jklustor.util.RAIterator;
import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.TextUtils;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides an intermediate class for maintaining maps of hierarchical clusterings 
 */
public class HC {
    static final Log log = LogFactory.getLog(HC.class);

    /**
     * Decides whether the tree keeps leaf entities; it controls getLeavesProperties,
     * getLeavesCount and whether level-1 clusters are arbitrary or phantom groups.
     */
    private final boolean storeLeaves;
    /** Number of levels */
    private int levelCount;
    /** The tree structure of the clustering  */
    private final MRTree tree;
    /** The groups reflecting different levels of the clustered tree */
    private TreeNodeEntityGroup[] levels;
    /**
     * Level i's group is named prefix plus i, for example "HC.LEVELGROUP.2" for level 2.
     */
    private static final String LEVELNAMEPREFIX="HC.LEVELGROUP.";

    /**
     * While true, addDecorator refuses new callbacks with UnsupportedOperationException.
     */
    boolean added=false;

    /**
     * Parallel to dectypes: entry i of dectypes says what raw value decorators[i] receives.
     * addDecorator inserts into both at the same index to keep them aligned.
     */
    Vector<Callback> decorators;
    Vector<Dectype> dectypes;
    /**
     * Running total over all importMolecules calls, independent of whether leaves are stored.
     */
    int importedCount=0;
    /**
     * Optional. When null, rdescriptor callbacks receive null instead of a descriptor.
     */
    private final ComparableDescriptor desc;

    /**
     * Chooses which per-leaf value the dispatcher hands to a callback.
     */
    enum Dectype {
        unspecified,
        rmolecule,
        rdescriptor,
        rsmiles,

    }


    /**
     * Same as the three-argument form with no descriptor, so rdescriptor callbacks will get null.
     */
    public HC(boolean storeLeaves,int levelCount) {
        this(storeLeaves,levelCount,null);	
    }

    /**
     * Constructs the clustering with the given number of levels and an optional descriptor
     * used for descriptor decorators.
     */
    public HC(boolean storeLeaves,int levelCount,ComparableDescriptor desc) {
        if (log.isDebugEnabled()) log.debug("Construct. storeLeaves="+storeLeaves+" levelCount="+levelCount+" desc: "+desc);

        // At least one group level is required, because index 0 is reserved for the leaves.
        if (levelCount<2) throw new IndexOutOfBoundsException("Invalid level count "+levelCount);
        this.storeLeaves=storeLeaves;
        this.levelCount=levelCount;
        
        tree=new MRTree(false,false,storeLeaves);
        decorators=new Vector<Callback>();
        dectypes=new Vector<Dectype>();
        this.desc=desc;
        
        levels=new TreeNodeEntityGroup[levelCount];
        // Level 0 has no group: leaves live directly in the tree, so getLevelGroup(0) returns
        // null.
        levels[0]=null;
        for (int i=1;i<this.levelCount;i++) {
            String n=LEVELNAMEPREFIX+i;
            // Reuses a group already present in the tree under that name and creates an empty
            // tree-node group only when none exists.
            levels[i]=(TreeNodeEntityGroup)tree.getGroup(n);
            if (levels[i]==null) levels[i]=(TreeNodeEntityGroup)tree.select(MRTree.SELECT_EMPTY_TREENODE, true, n);
        }
    }

    public int getLevelCount() {
        return levelCount;
    }

    /** Add another level to the clustering, return the new level's index */
    public int addLevel() {
        // Grows the array by one slot and copies the old groups. For example, with levelCount 3
        // this creates "HC.LEVELGROUP.3" and returns 3. Unlike the constructor, it does not look
        // for an existing group of that name.
        levelCount++;
        TreeNodeEntityGroup[] newLevels=new TreeNodeEntityGroup[levelCount];
        System.arraycopy(levels, 0, newLevels, 0, levels.length);
        newLevels[levelCount-1]=((TreeNodeEntityGroup)tree.select(MRTree.SELECT_EMPTY_TREENODE, true, LEVELNAMEPREFIX+(levelCount-1)));
        levels=newLevels;
        return levelCount-1;
    }


    /**
     * Obtain properties of the leaves, if any
     * @return StoreProperties or null, if no leaves are stored
     */
    public StoreProperties getLeavesProperties() {
        if (!this.storeLeaves) return null;

        return tree.getLeavesProperties();
    }

    public StoreProperties getGroupsProperties() {
        return tree.getGroupsProperties();
    }

    public void setBatchSize(int bs) {
        tree.setBatchSize(bs);
    }

    public MRTree getTree() {
        return tree;
    }

    boolean allImportFinishedCalled=false;
    public void notifyAllImportFinished() {
        // cleanupRequired is false on the first call and true on every later call.
        for (int i=0;i<decorators.size();i++) decorators.get(i).allImportFinished(allImportFinishedCalled);
        allImportFinishedCalled=true;
    }
    
    /**
     * Read molecules from the specified iterator and import them into the selection.
     * @param input Input structure
     * @param vlog Verbose progress log, may be null
     * @return the number of imported structures
     * @throws java.io.IOException
     */
    public int importMolecules(IteratorWithException<Molecule,IOException> input,VLog vlog) throws IOException
    {
        if (log.isDebugEnabled()) log.debug("importMolecules() from "+input.toString());
        StoreIO.AddMoleculeNode verbosecb=null;
        // Progress reporting is attached only when a verbose log is present and enabled.
        if (vlog!=null && vlog.isVerboseEnabled()) verbosecb=new DefaultVerboseCallbackImpl(vlog);
        // The tree calls this for each node it creates from the input, which is how decorators see
        // every leaf.
        MRTree.Preprocessor<Molecule> pproc=new DefaultPreprocessorDispatcher();

        int sc=tree.importStructures(input, false,pproc,verbosecb);

        if (log.isTraceEnabled()) log.trace("Import finished, imported "+sc);
        
        if (vlog!=null && vlog.isVerboseEnabled()) vlog.verbose("Imported "+sc+" structures");
	// The count is added only after importStructures returns; if it throws, nothing is added.
	importedCount+=sc;
        return sc;
    }

    /**
     * Per-leaf dispatcher that walks decorators in list order, so callbacks added with first=true
     * run before the others.
     */
    class DefaultPreprocessorDispatcher implements MRTree.Preprocessor<Molecule> {

        Log log=LogFactory.getLog(DefaultPreprocessorDispatcher.class);

        @Override
        public void processNewNode(MRTree tree, Entity node,Entity rawnode,Molecule raw) {
            if (log.isTraceEnabled()) log.trace("processNewNode() node: "+node+" rawmol size: "+raw.getAtomCount());
            // cd, rsmi and cdcalc cache values for the current leaf, so the descriptor and the
            // SMILES are each built at most once however many callbacks need them.
            Object cd=null;
            String rsmi=null;
            boolean cdcalc=false;
            for (int i=0;i<decorators.size();i++) {
                Callback ci=decorators.get(i);
                // Only leaf-level callbacks (position 0) are invoked here; group-level callbacks
                // are skipped.
                if (ci.getHierarchyPosition()==0) {
                    Dectype dti=dectypes.get(i);
                    if (dti==Dectype.rmolecule) {
                        Callback<Molecule> rci=ci;
                        rci.processNewLeaf(node,rawnode,raw);
                    }
                    else if (dti==Dectype.rdescriptor) {
                        // cdcalc stops recomputation even if the first result was null; with desc
                        // null, cd stays null.
                        if (desc!=null && !cdcalc) {
                            cdcalc=true;
                            cd=desc.constructDescriptor(raw);
                        }
                        Callback<Object> dci=ci;
                        dci.processNewLeaf(node,rawnode,cd);
                    } else if (dti==Dectype.rsmiles) {
                        if (rsmi==null) {
                            rsmi=MolExporter.toFormat(raw, "smiles:u");
                            if (log.isTraceEnabled()) log.trace("Create smiles: "+rsmi);
                            // An empty unique SMILES for a molecule that has atoms is logged with
                            // the plain SMILES, then replaced by the "smiles:u+H" export. The try
                            // block keeps a failure while building the log text from aborting the
                            // leaf.
                            if (rsmi.isEmpty() && raw.getAtomCount()!=0) {
                                if (log.isErrorEnabled()) {
                                    try {
                                        log.error("Empty uniqe smiles for "+MolExporter.toFormat(raw, "smiles")) ;
                                    } catch (Exception e) {
                                        log.error("Error printing errorneus smiles",e);
                                    }
                                }
                                rsmi=MolExporter.toFormat(raw, "smiles:u+H");
                            }
                        }
                        Callback<String> sci=ci;
                        sci.processNewLeaf(node, rawnode, rsmi);
                    } else {
                        // Unspecified callbacks receive only the nodes and a null raw value.
                        ci.processNewLeaf(node,rawnode,null);
                    }
                }
            }
        }
    }

    /**
     * Reports progress at import end, using the enclosing HC's tree and levels.
     */
    class DefaultVerboseCallbackImpl implements StoreIO.AddMoleculeNode {
        long startTime=System.currentTimeMillis();
        long lastTime=startTime;
        VLog vlog;
        DefaultVerboseCallbackImpl(VLog vlog) {
            this.vlog=vlog;
        }

        @Override
        public void addNode(Molecule m, StoreIO io) {
            // Only importFinished is used for reporting; calling addNode throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public void importFinished(StoreIO io) {
            if (vlog!=null && vlog.isVerboseEnabled()) {
                long time=System.currentTimeMillis();
                StringBuilder b=new StringBuilder();
                // The line reads as leaf count, then for each level its cluster count and size,
                // then the total elapsed time and the time since the previous report.
                b.append("Leaves: ");b.append(tree.getLeavesCount());
                for (int i=1;i<levels.length;i++) {
                    b.append(" Level ");b.append(i);b.append(": ");b.append(levels[i].getSubtreeCount());
                    b.append(" / ");b.append(levels[i].size());b.append(" ");
                }
                b.append(TextUtils.formatTimeSMMM(time-startTime));b.append(" s / ");
                b.append(TextUtils.formatTimeSMMM(time-lastTime));b.append(" s");

                vlog.verbose(b.toString());

                if (vlog.isVVerboseEnabled()) {
                    // Very verbose mode adds each level's cluster-size statistics from
                    // getSubtreeSizeStat.
                    for (int i=1;i<levels.length;i++) {
                        IntStat is=levels[i].getSubtreeSizeStat(true);
                        vlog.vverbose("Cluster size statistics at level "+i+":");
                        vlog.vverbose(is.toString());
                    }
                }

                // The next report's second figure then measures only the interval since this one.
                lastTime=time;
            }
        }
    }

    public void addRSDecorator(Callback<String> d) {
        addDecorator(d,Dectype.rsmiles);
    }

    public void addRMDecorator(Callback<Molecule> d) {
        addDecorator(d,Dectype.rmolecule);
    }

    public void addFirstRMDecorator(Callback<Molecule> d) {
        // Inserts at index 0, so this callback runs before every previously registered one for
        // each leaf.
        addDecorator(d,Dectype.rmolecule,true);
    }

    public void addRDDecorator(Callback<CDescriptor> d) {
        addDecorator(d,Dectype.rdescriptor);
    }

    public void addDecorator(Callback d) {
        addDecorator(d,Dectype.unspecified);
    }

    void addDecorator(Callback d,Dectype dt) {
        addDecorator(d,dt,false);
    }

    void addDecorator(Callback d,Dectype dt,boolean first) {
        if (log.isTraceEnabled()) log.trace("Add decorator callback: "+d+" type: "+dt+" first: "+first);
        // A null callback is ignored without error.
        if (d==null) return;
        if (added) {
            if (log.isErrorEnabled()) log.error("Decorator added after modification: "+d);
            throw new UnsupportedOperationException();
        }
        // Binding happens before insertion, so if setHC throws (callback already bound to an HC)
        // both lists stay unchanged. The same callback therefore cannot be registered twice.
        d.setHC(this);
        if (first) {
            decorators.add(0, d);
            dectypes.add(0, dt);
        } else {
            decorators.add(d);
            dectypes.add(dt);
        }
    }

    public boolean isStoringLeaves() {
        return storeLeaves;
    }

    public int getLeavesCount() {
        // Returns 0 rather than asking the tree when leaves are not stored.
        if (!isStoringLeaves()) return 0;
        return getTree().getLeavesCount();
    }

    public int getImportedCount() {
        return importedCount;
    }

    public TreeNodeEntityGroup getLevelGroup(int level) {
        // Level 0 yields null; levels at or above getLevelCount throw
        // ArrayIndexOutOfBoundsException.
        return levels[level];
    }

    public EntityGroup getGroup(int level,PQValue q) {
        TreeNodeEntityGroup lg=getLevelGroup(level);
        // Linear scan in subtree order that returns the first cluster whose property value matches
        // q, or null when none matches.
        for (int i=0;i<lg.getSubtreeCount();i++) {
            EntityGroup gi=lg.getSubtree(i);
            if (q.match(gi.properties().getProperty(q))) return gi;
        }
        return null;
    }

    public EntityGroup getGroup(HierarchicEntityGroup lg,PQValue q) {
        // Same first-match search as the level variant, but over the direct subtrees of any
        // hierarchic group.
        for (int i=0;i<lg.getSubtreeCount();i++) {
            EntityGroup gi=lg.getSubtree(i);
            if (q.match(gi.properties().getProperty(q))) return gi;
        }
        return null;
    }

    public RAIterator<EntityGroup> getGroups(int level, Comparator<EntityGroup> comp) {
        return getGroups(level,comp,null);
    }

    public RAIterator<EntityGroup> getGroups(int level, Comparator<EntityGroup> comp,Filter<EntityGroup> filt) {
        TreeNodeEntityGroup lg=getLevelGroup(level);
        // filt is null when reached through the two-argument overload.
        return lg.iterateSubtrees(comp,filt);
    }


    public EntityGroup addGroup(int level,String name) {
        // Level 0 is rejected because leaves are not added as groups.
        if (level<1) throw new IndexOutOfBoundsException();
        EntityGroup g;
    	if (level==1) {
	    // Level-1 clusters hold leaves: arbitrary groups when leaves are stored, otherwise phantom
	    // groups. Higher levels hold tree nodes.
	    if (storeLeaves) g=tree.select(MRTree.SELECT_EMPTY_ARBITRARY, true, name);
	    else g=tree.select(MRTree.SELECT_EMPTY_PHANTOM,true,name);
    	    
    	} else g=tree.select(MRTree.SELECT_EMPTY_TREENODE, true, name);
        
    		// The new group becomes a subtree of the level's group, which is what getGroup and
    		// getGroups iterate.
    		levels[level].AddSubtree(g);
        return g;
    }

    public int indexOf(EntityGroup g) {
        return -1;
    }

    /**
     * hierarchyPosition 0 marks a leaf callback, which receives processNewLeaf. A positive value
     * marks a group callback, which receives processNewGroup. The guards below throw when the
     * wrong one is called.
     */
    public static abstract class Callback<R> {
        final int hierarchyPosition;

        protected Callback(int hierarchyPosition) {
            this.hierarchyPosition=hierarchyPosition;
        }

        public int getHierarchyPosition() {
            return hierarchyPosition;
        }

        HC hc=null;
        void setHC(HC hc) {
            // A callback can be bound to one HC only; a second binding throws.
            if (this.hc!=null) throw new UnsupportedOperationException();
            this.hc=hc;
        }

        R lastr=null;
        public void processNewLeaf(Entity node,Entity rawnode,R rawmol) {
            if (getHierarchyPosition()!=0) throw new UnsupportedOperationException();
            // The base implementation only remembers the value for getLastRaw; overrides that skip
            // super do not update it.
            lastr=rawmol;
        }

        public void processNewGroup(EntityGroup g) {
            if (getHierarchyPosition()==0) throw new UnsupportedOperationException();
        }

        public R getLastRaw() {
            if (getHierarchyPosition()!=0) throw new UnsupportedOperationException();
            return lastr;
        }

        /**
         * Default does nothing; the flag is true on every call after the first
         * notifyAllImportFinished.
         */
        public void allImportFinished(boolean cleanupRequired) {;}

    }

    public static abstract class Decorator<R,T> extends Callback<R> 
    	implements RetrievePropertyObject<T> ,RetrievePropertyString,RetrievePropertyInt{
        /**
         * sp and prop stay null until setHC runs, so the accessors work only after the decorator
         * is registered.
         */
        StoreProperties sp=null;
        EPropDesc prop=null;
        final String name;
        final PropertyTypes type;
        public EPropDesc getPropertyDescriptor() {
        	return prop;
        }
        protected Decorator(String name,PropertyTypes type,int hierarchyPosition) {
            super(hierarchyPosition);
            this.name=name;
            this.type=type;
        }

        public String toString() {
        	return "Additonal property level: "+hierarchyPosition+" name: "+name+" type: "+type.toString();
        }
        @Override
        public void setHC(HC hc) {
            super.setHC(hc);
            // Leaf decorators use the leaf properties and group decorators use the group
            // properties; negative positions throw.
            if (getHierarchyPosition()==0) sp=hc.getLeavesProperties();
            else if (getHierarchyPosition()>0) sp=hc.getGroupsProperties();
            else throw new UnsupportedOperationException();
            // Looks up or adds the named column of the declared type, so decorators sharing a name
            // and type use the same column.
            prop=sp.getOrAddProperty(type,name,0);
        }

        public EPropValue getPropValue(Entity node) {
        	return node.properties().getProperty(prop);
        }

		
		/**
		 * The EntityProperties accessors go through the EPropValue and do not check the declared
		 * type, unlike the Entity accessors below.
		 */
		public void setPropertyString(EntityProperties eprop,String value) {
            eprop.getProperty(prop).setStringValue(value);			
		}

		public String getPropertyString(EntityProperties eprop) {
			return eprop.getProperty(prop).getStringValue();
		}

		public void setPropertyInt(EntityProperties eprop,int value) {
            eprop.getProperty(prop).setIntValue(value);			
		}

		public int getPropertyInt(EntityProperties eprop) {
			return eprop.getProperty(prop).getIntValue();
		}

		public void setPropertyObject(EntityProperties eprop,T value) {
			eprop.getProperty(prop).setValue(value);
		}

		public T getPropertyObject(EntityProperties eprop) {
			return (T)eprop.getProperty(prop).getValue();
		}

	    public void setPropertyString(Entity node,String value) {
	        // The Entity accessors index the flat property storage by column index and throw when
	        // the declared type differs from the accessor.
	        if (type!=PropertyTypes.STRINGPROP) throw new UnsupportedOperationException();
	        node.flatProperties().setStringProperty(prop.getPropertyIndex(),value);
	    }

	    public String getPropertyString(Entity node) {
	        if (type!=PropertyTypes.STRINGPROP) throw new UnsupportedOperationException();
	        return node.flatProperties().getStringProperty(prop.getPropertyIndex());
	    }

	    public void setPropertyInt(Entity node,int value) {
	        if (type!=PropertyTypes.INTPROP) throw new UnsupportedOperationException();
	        node.flatProperties().setIntProperty(prop.getPropertyIndex(),value);
	    }

	    public int getPropertyInt(Entity node) {
	        if (type!=PropertyTypes.INTPROP) throw new UnsupportedOperationException();
	        return node.flatProperties().getIntProperty(prop.getPropertyIndex());
	    }

	    public T getPropertyObject(Entity node) {
	        if (type!=PropertyTypes.OBJECTPROP) throw new UnsupportedOperationException();
	        return (T)node.flatProperties().getObjectProperty(prop.getPropertyIndex());
	    }

	    public void setPropertyObject(Entity node,T value) {
	        if (type!=PropertyTypes.OBJECTPROP) throw new UnsupportedOperationException();
	        node.flatProperties().setObjectProperty(prop.getPropertyIndex(),value);
	    }


    }

    /**
     * Stores the structure of each leaf as a string property in the given format
     */
    public static class StoreAdditionalMolS extends Decorator<Molecule,Object> {
        Log log=LogFactory.getLog(StoreAdditionalMolS.class);
        String format;
        public StoreAdditionalMolS(String propname,String format) {
            super(propname,PropertyTypes.STRINGPROP,0);
            if (log.isDebugEnabled()) log.debug("Constructed. Propname: "+propname+" format: "+format);
            this.format=format;
        }
        @Override
        public void processNewLeaf(Entity node,Entity rawnode,Molecule rawmol) {
            // The format string is passed straight to MolExporter, for example "smiles:u".
            String s=MolExporter.toFormat(rawmol,format);
            if (log.isTraceEnabled()) log.trace("Process node "+s);
            setPropertyString(node,s);
        }

        public String getStructure(Entity node) {
            return getPropertyString(node);
        }


    }

    public static interface RetrievePropertyObject<T> {
    	public T getPropertyObject(Entity node);
    	public T getPropertyObject(EntityProperties eprop);
    }
    
    public static interface RetrievePropertyString {
    	public String getPropertyString(Entity node);
    	public String getPropertyString(EntityProperties eprop);
    }
    
    public static interface RetrievePropertyInt {
    	public int getPropertyInt(Entity node);
    	public int getPropertyInt(EntityProperties eprop);
    }

    /**
     * Callback used to enable access to chemical descriptors, a special form of property object accessor
     */
    public static interface RetrieveDescriptor extends RetrievePropertyObject<CDescriptor> {
       	public CDescriptor getDescriptor(Entity node);
    	public CDescriptor getDescriptor(EntityProperties eprop);
    }
    
    /**
     * Callback to store a descriptor with the leaves.
     */
    public static class StoreAdditionalDescriptor extends Decorator<CDescriptor,CDescriptor> implements RetrieveDescriptor {
    	public StoreAdditionalDescriptor(String propname) {
    		// An object column at leaf level. Registered through addRDDecorator, it receives the
    		// descriptor the dispatcher built from HC's descriptor, or null.
    		super(propname,PropertyTypes.OBJECTPROP,0);
    	}
    	@Override
    	public void processNewLeaf(Entity node,Entity rawnode,CDescriptor rawmol) {
    		setPropertyObject(node, rawmol);
    	}
    	
    	@Override
    	public CDescriptor getDescriptor(Entity node) {
    		return getPropertyObject(node);
    	}

    	@Override
    	public CDescriptor getDescriptor(EntityProperties node) {
    		return getPropertyObject(node);
    	}
    }

    /**
     * Callback to store a raw mol with the leaves.
     */
    public static class StoreAdditionalRawmol extends Decorator<Molecule,Molecule> {
        public StoreAdditionalRawmol(String propname) {
            // Leaf-level object column holding the molecule passed in, when registered through
            // addRMDecorator or addFirstRMDecorator.
            super(propname,PropertyTypes.OBJECTPROP,0);
        }

        @Override
        public void processNewLeaf(Entity node,Entity rawnode,Molecule rawmol) {
            setPropertyObject(node, rawmol);
        }

        public Molecule getRawMolecule(Entity node) {
            return getPropertyObject(node);
        }
    }

}
