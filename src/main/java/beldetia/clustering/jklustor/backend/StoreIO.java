package beldetia.clustering.jklustor.backend;

import beldetia.clustering.jklustor.backend.oa.IteratorWithException;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Reads molecules from an input iterator and stores them as entities
 */
public class StoreIO 
{	
	/**
	 * Created lazily by getStore. Every method that touches it must run after getStore or
	 * addEntity.
	 */
	private StretchingEntityStore s = null;
	
	//Logging object
    private static final Log log = LogFactory.getLog(StoreIO.class);
	 
    //Molecule property name. Used to store source molecule data among raw data
    public static final String MOLPROP = "MOLECULE";
    
    //Molecule property key. identifies the property the Marvin moleclue item name is stored
    public static final String MOLNAME = "MOLNAME";
    
    //Raw molecule property prefix. Identifies the prefix that is registered
    //as a prefix of marvin molecule item properties
    public static final String RAWPROPPREFIX = "RAWPROP.";


    public StoreIO() 
    {
    }
	
   
    //Last entity added to the store
    private Entity lastAddedEntity = null;
    
    /*
     * Adds a new entity. Initializes Marvin Bean specific data structures properly
     * The entity newly created
     * 
     * use this method directly ONLY if you know what you are doing
     */
    public Entity addEntity()
    {
    	// Guarantees s is set before getNPSI, getRMPOI or the property mapper use it.
    	if (s == null)
    	{
    		//Invoking getStore sets a default store if it is not previously assigned to us
    		getStore();
    	}
    	lastAddedEntity = s.add();
    	return lastAddedEntity;
    }
    
    private int mNamePropSPIndex = -1;
    
    /*
     * Get Marvin molecule name stringProperty index
     */
    public int getNPSI()
    {
    	// Registers MOLNAME once on first use and caches the index, with -1 meaning not yet
    	// registered. s must already be assigned.
    	if (mNamePropSPIndex < 0) mNamePropSPIndex = s.addStringProperties(new String []{MOLNAME})[0]; 
    	return mNamePropSPIndex;
    }
    
    private int mRawmolPropOPIndex = -1;
    
    /*
     * Get raw Marvin molecule objectProperty index
     */
    public int getRMPOI()
    {
    	// Registers MOLPROP once on first use and caches the index, with -1 meaning not yet
    	// registered.
    	if (mRawmolPropOPIndex < 0) mRawmolPropOPIndex = s.addObjectProperties(new String []{MOLPROP})[0]; 
    	return mRawmolPropOPIndex;
    }
    
    /**
     * Property mapper
     */
    private PropertyMapper pm = null;
    
    /*
     * Copy the properties of the Marvin Bean molecule object to the Mole Entity raw data 
     * @param m The molecule item to copy the properties from
     * @param e The entity to write the molecule properties to
     * @param careMolName Care about structure name
     * @param careRawMol Care about complete molecule
     */
    public void setRawProperties(final Molecule m,final Entity e,final boolean careMolName,final boolean careRawMol)
    {
    	//Set the molecule name, if available
    	if (careMolName)
    	{
	    	// A null or empty name writes nothing, so the entity gets no name property.
	    	if (m.getName() != null && m.getName().length() > 0) 
	    	{
	    		if (log.isTraceEnabled()) log.trace("..Name: " + m.getName());
	    		e.flatProperties().setStringProperty(getNPSI(), m.getName());
	    	}else{
	    		if (log.isTraceEnabled()) log.trace("..No name specified");
	    	}
    	}
    	
    	//Process raw properties
    	for (int i = 0;i < m.getPropertyCount();++i)
    	{
    		final String pk = m.getPropertyKey(i);
    		// Every property is stored as a string under RAWPROPPREFIX plus its key, for example
    		// key "ID" becomes "RAWPROP.ID".
    		final String pv = MPropHandler.getPropertyString(m,pk);
    		
    		// The mapper is created on the first property seen and binds to s from then on.
    		if (pm == null) pm = new PropertyMapper(s,RAWPROPPREFIX);
    		pm.set(e,pk, pv);
    	}
    	
    	//Set the complete raw molecule
    	if (careRawMol)
    	{
    		// the molecule properties are already stored as raw properties,
    		// so they are cleared from the stored molecule
    		m.properties().clear();
    		e.flatProperties().setObjectProperty(getRMPOI(), m);
    	}
    }
    
	/**
	 * Constructs a new store from the list of molecules
	 * @param input Molecules to clusterize
	 * @throws IOException
	 */
	public StoreIO(final IteratorWithException<Molecule,IOException> input) throws IOException
	{
		// The default adder stores every molecule with its name and its raw molecule.
		this(input,new DefaultAddMoleculeNode());
	}
    
	/*
	 * Constructs a new store from the list of molecules
	 * @param input Molecules to clusterize
	 * @param adder The object that adds new molecule to the store
	 * @throws IOException
	 */
	public StoreIO(final IteratorWithException<Molecule,IOException> input,final AddMoleculeNode adder) throws IOException
	{
		// Reads the whole input during construction.
		addMolecules(input,adder);
	}
	
	/**
	 * Adds the molecules to the store
	 * @param input Input iterator
	 * @param adder
	 * @return The number of molecules read
	 * @throws IOException
	 */
	public int addMolecules(final IteratorWithException<Molecule,IOException> input,final AddMoleculeNode adder) throws IOException
	{
        if (log.isTraceEnabled()) log.trace("Add molecules");
        final EntityStore<Entity> bs = getStore(); 
	    
		
        // Counts molecules read, whether or not the adder creates an entity for them.
        int rdct = 0;
        Molecule m = null;
        while (input.hasNext())
        {
        	m = input.next();

        	for (int i = 0;i < m.getAtomCount();++i)
        	{
        		final MolAtom a = m.getAtom(i);
        		// Clears each atom's query properties on the input molecule itself before it is
        		// handed to the adder.
        		a.clearQProps();
        	}
        	rdct++;
        	// The SMILES export runs only when trace is on.
        	if (log.isTraceEnabled()) log.trace("New structure read. SMILES: " + MolExporter.toFormat(m, "smiles"));

        	// After addNode, lastAddedEntity refers only to an entity added for this molecule. It
        	// stays null if none was added.
        	lastAddedEntity = null;
			adder.addNode(m,this);
        }
        // Called exactly once, even for empty input.
        adder.importFinished(this);
        
        if (log.isTraceEnabled()) log.trace("All done. Read count: " + rdct + " size: " + bs.size());
        return rdct;    
	}
	
	/*
	 * Returns the assigned store, creates a default stretching store if not assigned previously.
	 */
	public EntityStore<Entity> getStore()
	{

		if (s == null)
		{
			s = StretchingEntityStore.constructDefaultStretchingStore(0,0,0,0,2);
		}
		return s;
	}
	
	/**
	 * Interface for classes that handles the import of a molecule into the store
	 * 
	 *	
	 */
	public interface AddMoleculeNode
	{
		/**
		 * Callback executed upon addition of a single molecule node to the store
		 * @param m the raw molecule
		 * @param io The StoreIO object that handles the molecule import
		 */
		public void	addNode(final Molecule m,final StoreIO io);
		
		/**
		 * Callback executed after the import of the file finished
		 */
		public void	importFinished(final StoreIO io);
	}

	/**
	 * 	Simple passthrough entity importer. Imports molecular data
	 *
	 */
	public static class DefaultAddMoleculeNode implements AddMoleculeNode
	{
		/**
		 * Stores each molecule as one entity. It can also hand batches to a partial callback.
		 */
		Log log = LogFactory.getLog(DefaultAddMoleculeNode.class);
		
		/**
		 * Number of nodes added to the tree since last dispatch
		 */
		int	rdct = 0;

		/**
		 * If not null, handle partial imports as well
		 */
		AddMoleculeNode partialCallback = null;

		/**
		 * Partial callback count, the partial callback will be invoked after partialCallbackCount molecules were added
		 */
		int partialCallbackCount = 0;
		
		public void addNode(final Molecule m,final StoreIO io)
		{
			if (log.isTraceEnabled()) log.trace("Node added");
		    Entity e = io.addEntity();
		    // The molecule's properties are cleared after being copied, so only the stored raw
		    // properties keep them.
		    io.setRawProperties(m,e,true,true);
		    // With count 100 and 250 molecules, the partial callback fires after 100 and 200, and
		    // at importFinished for the last 50. With 300 molecules it fires three times and not
		    // at the end. A count of 0 disables the periodic calls.
		    rdct++;
		    
		    //Check if a partial callback must be invoked
		    if (partialCallback != null && partialCallbackCount > 0 && rdct >= partialCallbackCount)
		    {
		    	//invocation always resets the rdct
		    	rdct = 0;
		    	partialCallback.importFinished(io);	
		    }
		}

		public void importFinished(final StoreIO io)
		{
			if (log.isTraceEnabled()) log.trace("importFinished() called");

	    	// The partial callback only ever receives importFinished, never addNode.
	    	if (partialCallback != null && rdct > 0)
	    	{
	    		//Call the partial callback with the remaining items
	    		rdct = 0;
	    		partialCallback.importFinished(io);
	    	}
		}
		
		/**
		 * Set the partial callback. Callback will be invoked to let processor to handle partial import of ranges.
		 * 
		 * @param callback Object to call back
		 * @param partialCallbackCount Number of entities to call back after
		 */
		public void setPartialCallback(final AddMoleculeNode callback,final int partialCallbackCount)
		{
			if (log.isTraceEnabled()) log.trace("setPartialCallback(); count=" + partialCallbackCount);
			// rdct is not reset, so molecules already counted go toward the first batch.
			this.partialCallback = callback;
			this.partialCallbackCount = partialCallbackCount;
		}
	}
	
	/**
	 * Class for performing property mapping between two stores;
	 * 
	 * A mapped property is either ignored or projected by copying its value to the target property.
	 * 
	 *
	 */
	public static class PropertyProjection
	{
		/**
		 * 
		 * Define the action to be applied on a projected property
		 *
		 */
		public static enum MapAction
		{
			/**
			 * projection should be ignored
			 */
			ignore,
			
			/**
			 * the property value should be copied to the new storage
			 */
			copyValue
		}
		
		Log log = LogFactory.getLog(PropertyProjection.class);
		
		/**
		 * Actions for properties. Properties that are not registered here should be handled as unknown properties. 
		 */
		private Map<EPropDesc,MapAction> paction = null;
		
		/**
		 * Projection properties. Maps source property (source store) to target property  (target store). Not present for ignore actions.  
		 * 
		 * The property to project to should be EXACTLY matching the source property (name and type). Otherwise a
		 * runtime problem will occur (a property with the given name and different type exists in the target store)
		 */
		private Map<EPropDesc,EPropDesc> pmap = null;
		
		/**
		 * The source properties to map from.
		 */
		EntityStore<?> from = null;
		
		/**
		 * The target store to map to
		 */
		EntityStore<?> to = null;
		
		/*
		 * Creates a new property mapper instance
		 * @param from The base property set to handle
		 * @param to The store to map to
		 */
		public PropertyProjection(final EntityStore<?> from,final EntityStore<?> to)
		{
			if (log.isTraceEnabled()) log.trace("Property projection constructed");
			this.from = from;
			this.to = to;
			this.paction = new HashMap<EPropDesc, MapAction>();
			this.pmap = new HashMap<EPropDesc, EPropDesc>();
		}
		
		/**
		 * Return the unknown properties
		 * @return A list of unknown properties
		 */
		public Vector<EPropDesc> getUnknowns()
		{
			// Returns null, not an empty vector, when every source property has an action.
			if (log.isTraceEnabled()) log.trace("getUnknowns()");
			Vector<EPropDesc> ret = null;
			final Vector<EPropDesc> fp = from.properties().getProperties();
			for (EPropDesc d : fp)
			{
				if (!paction.containsKey(d))
				{
					if (ret == null) ret = new Vector<EPropDesc>();
					if (log.isTraceEnabled()) log.trace("Unknown: " + d);
					ret.add(d);
				} 
			}
			return ret;
		}
		
		/**
		 * Make sure the property is ignored
		 * 
		 * @param prop
		 */
		public void ensureIgnore(final EPropDesc prop)
		{
			if (log.isTraceEnabled()) log.trace("ensureIgnore(): " + prop);
			this.ensureAction(prop,MapAction.ignore,null);
		}
		
		/**
		 * Ensures that the property will be copied. 
		 * 
		 * @param prop
		 * @return The target property to map to
		 */
		public EPropDesc ensureCopy(final EPropDesc prop)
		{
			if (log.isTraceEnabled()) log.trace("ensureCopy(): " + prop);
			if (this.paction.get(prop) != MapAction.copyValue) this.paction.put(prop, MapAction.copyValue);
			
			// The cached target is reused only if its name and type still match. Otherwise the
			// same type, name and bit count are looked up or added in the target store.
			EPropDesc tp = pmap.get(prop);
			
			//Check the target property must be registered first. If it has the same name than this, it is still not neessary that it matches type
			if (tp == null || !tp.getName().equals(prop.getName()) || tp.getType() != prop.getType())
			{
				tp = to.properties().getOrAddProperty(prop.getType(), prop.getName(), prop.getBitSetBitCount());
				pmap.put(prop,tp);	
			}
			return tp;
		}
		
	
		/**
		 * Specify an action to be applied to the target property
		 * 
		 * @param prop The prop to map/ignore
		 * @param action The action to apply
		 * @param targetprop If MapAction.copyValue, specify the target property
		 */
		public void ensureAction(final EPropDesc prop,final MapAction action,final EPropDesc targetprop)
		{
			// Ignore drops any target mapping. For copyValue, targetprop becomes the property
			// projectProperties writes to.
			if (paction.get(prop) != action) paction.put(prop, action);
			if (action == MapAction.ignore)
			{
				pmap.remove(prop);
			}else{
				if (Objects.equals(pmap.get(prop), targetprop))
				{
					//No action required, same target is selected
				}else{
					pmap.put(prop, targetprop);
				}
			}
		}
		
		
		/**
		 * Project properties from the src entity to the trg
		 * 
		 * @param src
		 * @param trg
		 */
		public void projectProperties(final Entity src,final Entity trg)
		{
			if (log.isTraceEnabled()) log.trace("projectProperties() src: " + src);
			//Sanity check
			if (src.getStore() != from) throw new UnsupportedOperationException();
			if (trg.getStore() != to) throw new UnsupportedOperationException();
			
			final EntityProperties sp = src.properties();
			final EntityProperties tp = trg.properties();
			
			// Only properties with a registered action are visited, so unknown source properties
			// are never copied. HashMap order is unspecified.
			for (EPropDesc i : paction.keySet())
			{
				final MapAction ma = paction.get(i);
				if (ma == MapAction.copyValue)
				{
					final EPropDesc tpd = this.pmap.get(i); //Target here must be not null

					tp.getProperty(tpd).setValue(sp.getProperty(i).getValue());
				}else{
					//Nothing to do here
				}
			}
			if (log.isTraceEnabled()) log.trace(".. trg after: " + trg);
		}
	}
	
	/**
	 * Basic class for helping setting properies from a parent store into a raw property store
	 * 
	 */
	public static class PropertyMapper
	{
		Log log = LogFactory.getLog(PropertyMapper.class);
		
		/**
		 * Base store. User properties can be stored here as well
		 */
		private EntityStore<?> base = null;
		
		
		/**
		 * Property name prefix. Property names are handled with a prefix. Allows other foreign code (user)
		 * to also use properties from the base
		 */
		private String prefix = null;
		
		/**
		 * Construct a property mapper
		 * @param s base store mapper
		 * @param prefix property name prefix
		 */
		public PropertyMapper(final EntityStore<?> s,final String prefix)
		{
			// All values set through this mapper live in base under prefixed names. This keeps
			// them apart from other users of the same store.
			base = s;
			this.prefix = prefix;
		}
		
		/**
		 * Set a property
		 * @param e entity to set the property of
		 * @param name descriptor name of the property to set
		 * @param value value of the property to set
		 */
		public void set(final Entity e,final String name,final String value)
		{
			String spk = prefix + name;
			// A negative index means the prefixed name is not registered yet.
			int spi = base.getPropertyIndex(spk);
			
			if (log.isTraceEnabled()) log.trace("..Set name=" + name + " value=" + value + " spk=" + spk + " spi=" + spi);
			
			
			// Register the property on first use
			if (spi < 0) 
			{
				// Raw values are always registered as string properties.
				spi = base.addStringProperties(new String[]{spk})[0];
				if (log.isTraceEnabled()) log.trace("....Property added. spi=" + spi);
			}
			e.flatProperties().setStringProperty(spi,value);
		}
	}
}
