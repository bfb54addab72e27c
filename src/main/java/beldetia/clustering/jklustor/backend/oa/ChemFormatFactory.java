/*
 * Connects molecule input, output actions and leaf storage around one HC clustering tree. Callers
 * register input locations, pick the descriptor and enable storage, then call constructHC once;
 * the storage setters throw once the tree exists, so all configuration has to come first.
 * iterateInputs chains one lazily opened reader per location, and each parsed molecule passes
 * through the registered raw decorators. After clustering, the retrieve methods read leaf data
 * back from whichever store was enabled, or rebuild it from the stored intermediate strings when
 * raw molecules or descriptors were not kept.
 */
package beldetia.clustering.jklustor.backend.oa;

import beldetia.clustering.jklustor.backend.Entity;
import beldetia.clustering.jklustor.backend.EntityProperties;
import beldetia.clustering.jklustor.backend.HC;
import beldetia.clustering.jklustor.boundary.CDescriptor;
import beldetia.clustering.jklustor.boundary.CFPDFactory;
import beldetia.clustering.jklustor.boundary.ComparableDescriptor;
import beldetia.clustering.jklustor.util.RandomAccess;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.util.ArrayUtils;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChemFormatFactory implements FormatFactory<Molecule,String> {
	static final Log log = LogFactory.getLog(ChemFormatFactory.class);

	@Override
	public ChemFormat construct(String f) {
		if(log.isDebugEnabled()) {
			log.debug("Construct "+f);
		}
		// Null, empty, "smiles" or any name starting with "smi" in any case (e.g. "SMI",
		// "smiles2") selects SMILES, and "sdf" selects SDF; any other name returns null, which the
		// caller has to handle.
		if(f==null || f.isEmpty() || f.equalsIgnoreCase("smiles") || f.toLowerCase().startsWith("smi")) {
			return new ChemFormat(this,ChemFormat.Format.smiles);
		}
		if(f.equalsIgnoreCase("sdf") ) {
			return new ChemFormat(this,ChemFormat.Format.sdf);
		}
		return null;
	}

	@Override
	public CreatePS<PrintStreamWrapper> getPS(String spec ) {
		if(log.isDebugEnabled()) {
			log.debug("getPS "+spec);
		}
		// "-" means stdout and "-2" stderr; every other spec is handed to FilePS.
		if(spec.equals("-") || spec.equals("-2")) {
			return new ConsolePS(spec);
		}
		return new FilePS(spec);
	}

	@Override
	public OutputAction createOutputAction(Class oa , String param ) throws OAException {
		try {
			if(log.isDebugEnabled()) {
				log.debug("Create output action "+oa.getName()+" params: "+param);
			}
			// Options are colon separated, e.g. "a:b" becomes {"a","b"}; an empty param still
			// yields one empty element.
			String[] opts = param.split(":");
			if(log.isTraceEnabled()) {
				log.trace("Split options: "+ArrayUtils.sel(opts));
			}
			// The action class needs a public constructor taking (FormatFactory, String[]);
			// without one, NoSuchMethodException becomes an internal error.
			Constructor c=oa.getConstructor(FormatFactory.class,String[].class);
			OutputAction ac=(OutputAction) c.newInstance(this,opts);
			// A leaf-requesting action turns leaf storage on, and constructHC reads that flag, so
			// actions should be created before the tree is built.
			if(ac.isLeavesRequested()) {
				if(log.isTraceEnabled()) {
					log.trace("Leaves required by the output action.");
				}
				leavesRequired=true;
			}
			return ac;
		} catch (InvocationTargetException ex) {
			// A constructor's own OAException names the user's error, so it is passed on as it is.
			if(ex.getCause() instanceof OAException) {
				throw (OAException) ex.getCause();
			}
			throw new OAException("Internal error",ex);
		} catch (InstantiationException | SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException ex ) {
			throw new OAException("Internal error",ex);
		}
	}

	/**
	 * Lazily built list of the known action classes, guarded by the lock on getActions.
	 */
	private Class[] actions=null;

	@Override
	public synchronized Class[] getActions() {
		if(actions==null) {
			actions=new Class[]{OAWrClus.class,OAWrMols.class,OAWrStat.class,OAEmpty.class};
		}
		return actions;
	}

	@Override
	public Class getAction(String shortName) throws OAException {
		Class[] a=getActions();
		for(int i=0;i<a.length;i++) {
			try{
				// Each candidate is instantiated with its no-arg constructor just to read its
				// short name. Matching ignores case and the first match wins. A failure to
				// instantiate any class aborts the whole search.
				OutputAction ac=(OutputAction) a[i].getDeclaredConstructor().newInstance();
				if(!ac.getShortName().equalsIgnoreCase(shortName)) {
					continue;
				}
				return a[i];
			} catch(InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
				throw new OAException("Internal error", e);
			}
		}
		throw new OAException("Action not found: "+shortName);
	}

	@Override
	public OutputAction createOutputAction(Class oa) throws OAException {
		try{
			return (OutputAction) oa.getDeclaredConstructor().newInstance();
		} catch(InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
			throw new OAException("Internal error",ex);
		}
	}

	/**
	 * Set at most once, either by setDescriptor or by the default from getDescriptor; calling
	 * getDescriptor first therefore locks in the default.
	 */
	ComparableDescriptor desc=null;

	@Override
	public ComparableDescriptor getDescriptor() {
		if(desc==null){
			desc=new CFPDFactory().getDescriptor(null);
		}
		return desc;
	}

	/**
	 * Throws if a descriptor is already set, including the default created by an earlier
	 * getDescriptor call.
	 */
	public void setDescriptor(ComparableDescriptor desc) {
		if(this.desc!=null){
			throw new IllegalStateException("Descriptor already specified");
		}
		if(desc==null){
			throw new NullPointerException("No descriptor given");
		}
		this.desc = desc;
	}

	public boolean isDescriptorSet() {
		return desc!=null;
	}

	@Override
	public HC constructHC(int l) {
		if(hc!=null){
			throw new IllegalStateException("HC already constructed");
		}
		// Allowed only once. The tree takes the leaf flag, l and the descriptor at this moment,
		// and the three stores are attached only when leaves are stored.
		hc=new HC(isLeavesStored(),l,getDescriptor());
		hc.setBatchSize(batchSize);
		if(isLeavesStored()) {
			hc.addRDDecorator(storeDescriptor);
			hc.addRMDecorator(storeRaw);
			hc.addRMDecorator(storeIntermediare);
		}
		return hc;
	}
	HC hc =null;

	private final Vector<String> inputLocations=new Vector<>();

	public boolean addInputLocation(String s) {
		// Linear equals scan; a repeated location is logged and rejected with false, so each
		// location is read once, in the order it was first added.
		boolean dupeFound = false;
		for(int i=0;i<inputLocations.size();i++) {
			if(inputLocations.get(i).equals(s)) {
				dupeFound=true;
				break;
			}
		}
		if(dupeFound) {
			log.error("Duplicate input found: "+s+" Only first occurence processed.");
			return false;
		}
		inputLocations.add(s);
		return true;
	}

	public int getInputCount() {
		return inputLocations.size();
	}


	@Override
	public IteratorWithException<Molecule, IOException> iterateInputs() {
		// Flattens the per-location molecule iterators into one stream.
		return new SuperIterator<>(iterateMultipleInputs());
	}
	int batchSize=1000;

	@Override
	public void setBatchSize(int bs ) {
		batchSize=bs;
	}

	@Override
	public int getBatchSize() {
		return batchSize;
	}

	/**
	 * Moves to the next inner iterator whenever the current one is exhausted, so empty inputs are
	 * skipped; a null return marks the end for IteratorAdapter.
	 */
	public static class SuperIterator<T,E extends Exception> extends IteratorAdapter<T,E> {
		IteratorWithException<IteratorWithException<T,E>,E> base;
		IteratorWithException<T,E> current;
		public SuperIterator(IteratorWithException<IteratorWithException<T,E>,E> base) {
			this.base=base;
			current=null;
		}
		@Override
		T fetchNext() throws E {
			for(;;) {
				if(current==null || ! current.hasNext() ) {
					if(base.hasNext()) {
						current=base.next();
					} else {
						base=null;
						return null;
					}
				} else {
					return current.next();
				}
			}
		}
	}
	/**
	 * Turns a fetchNext that returns null at the end into hasNext/next. Null is the end marker, so
	 * a source cannot yield null elements, and once the end is seen fetchNext is not called again.
	 * next returns null instead of throwing when exhausted.
	 */
	public static abstract class IteratorAdapter<T,E extends Exception> implements IteratorWithException<T,E> {
		boolean endReached=false;
		T next=null;
		abstract T fetchNext() throws E ;
		@Override
		public boolean hasNext() throws E {
			if(endReached) {
				return false;
			}
			if(next==null) {
				next=this.fetchNext();
				if(next==null) {
					endReached=true;
					return false;
				}
			}
			return true;
		}

		@Override
		public T next() throws E {
			if(hasNext()) {
				T n=next;
				next=null;
				return n;
			}
			return null;
		}

		public void remove() {
			throw new java.lang.UnsupportedOperationException("Remove not supported.");
		}
	}
	public static IteratorWithException<Molecule,IOException> iterateInput(String input ) throws IOException {
		return iterateInput(input ,null );
	}
	public static IteratorWithException<Molecule,IOException> iterateInput(String input, final Iterable<HC.Callback<Molecule>> rawDecorators ) throws IOException {
		// The stream is opened when this iterator is created, and iterateMultipleInputs does that
		// only when it reaches the location, so inputs are opened one at a time.
		final InputStream is = getInputStream(input);
		final MolImporter mi = new MolImporter(is, "c");

		return new IteratorAdapter<Molecule, IOException>() {
			@Override
			Molecule fetchNext() throws IOException {
				// A record that does not parse is skipped with a warning and the following ones are
				// read; an I/O error is passed on. At the end the stream is closed, except stdin.
				for(;;) {
					try{
						Molecule m= mi.read();
						if(m==null) {
							if(is!=System.in) {
								is.close();
							}
							return null;
						}
						if(rawDecorators!=null) {
							for(HC.Callback<Molecule> d : rawDecorators){
								// Decorators receive only the molecule, with null nodes, and may
								// change it in place before it is returned, as LFin does.
								d.processNewLeaf(null, null, m);
							}
						}
						return m;
					}catch(MolFormatException e) {
						log.warn("Skipped a structure in "+input+": "+e.getMessage());
					}
				}
			}
			@Override
			public String toString() {
				return input;
			}
		};
	}



	@Override
	public IteratorWithException<IteratorWithException<Molecule, IOException>, IOException> iterateMultipleInputs() {
		final Iterator<String> si=inputLocations.iterator();
		return new IteratorAdapter<IteratorWithException<Molecule,IOException>,IOException>(){
			@Override
			IteratorWithException<Molecule,IOException> fetchNext() throws IOException {
				if(si.hasNext()) {
					// rawDecorators is read as each location is opened, so decorators added later
					// still apply to inputs not yet opened.
					return iterateInput(si.next(),rawDecorators);
				}
				return null;
			}
		};
	}

	/**
	 * Only these four schemes are recognized, by prefix; anything else is treated as a file path
	 * or as literal data.
	 */
	private static boolean isURL(String path) {
		return path.startsWith("http:/")
				|| path.startsWith("https:/")
				|| path.startsWith("ftp:/")
				|| path.startsWith("file:/");
	}

	private static InputStream getInputStream(String s) throws IOException{
		InputStream is;
		// Resolution order: "-" is stdin, then a URL, then an existing file; otherwise the
		// string's own UTF-8 bytes are read as input data.
		if(s.equals("-")) {
			is = System.in;
		} else if(isURL(s)) {
			is = new URL(s).openStream();
		} else if ( (new File(s)).exists() ){
			is = new BufferedInputStream(new FileInputStream(s));
		} else {
			is = new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
		}
		// Decompression is chosen from the suffix alone, so "x.gz" is unzipped whether it names a
		// file or a URL.
		if(s.endsWith(".gz")) {
			return new GZIPInputStream(is);
		}
		if(s.endsWith(".zip") ) {
			// Only the first zip entry is read.
			ZipInputStream zis = new ZipInputStream(is);
			// position the stream on the first entry, otherwise nothing can be read
			zis.getNextEntry();
			return zis;
		}
		return is;
	}

	Vector<HC.Callback<Molecule>> rawDecorators = null;
	/**
	 * The list is created even when d is rejected. Only decorators at hierarchy position 0 are
	 * kept, and the rest are dropped silently.
	 */
	@Override
	public void addRawDecorator(HC.Callback<Molecule> d) {
		if(rawDecorators==null) {
			rawDecorators=new Vector<>();
		}
		if(d.getHierarchyPosition()!=0) {
			return;
		}
		rawDecorators.add(d);
	}

	/**
	 * Raw decorator at position 0 that trims a multi-fragment molecule in place down to its
	 * largest fragment.
	 */
	public static class LFin extends HC.Callback<Molecule>{
		Log log = LogFactory.getLog(LFin.class);
		public LFin() {
			super(0);
		}
		@Override
		public void processNewLeaf(Entity node, Entity rawnode, Molecule rawmol) {
			if(rawmol.getFragCount(1)>1) {
				if(log.isDebugEnabled()) {
					try{
						log.debug("Multi fragment input molecule: "+MolExporter.toFormat(rawmol, "smiles"));
					}catch(Exception e) {
						if(log.isErrorEnabled()) {
							log.error("Error printint info.",e);
						}
					}
				}
				SelectionMolecule[] sm=rawmol.findFrags();
				int mi=0;
				// Ties keep the earliest fragment, since only a strictly larger atom count
				// replaces mi.
				for(int i=1;i<sm.length;i++){
					if(sm[i].getAtomCount()>sm[mi].getAtomCount()) {
						mi=i;
					}
				}
				for(int i=0;i<sm.length;i++) {
					if(i!=mi) {
						for(int j=sm[i].getAtomCount()-1;j>=0;j--) {
							rawmol.removeAtom(sm[i].getAtom(j));
						}
					}
				}
				if(log.isDebugEnabled()) {
					try{
						log.debug("After smaller fragmenst removed: "+MolExporter.toFormat(rawmol, "smiles"));
					} catch(Exception e) {
						if(log.isErrorEnabled()) {
							log.error("Error printint info.",e);
						}
					}
				}
			}
		}

	}

	/**
	 * Read by isLeavesStored; set by setLeavesRequired or by any created output action that
	 * requests leaves.
	 */
	boolean leavesRequired=false;
	@Override
	public void setLeavesRequired() {
		if(hc!=null) {
			throw new IllegalStateException("HC already constructed");
		}
		leavesRequired=true;
	}
	HC.StoreAdditionalRawmol storeRaw=null;
	HC.RetrievePropertyObject<Molecule> retrieveRaw=null;
	@Override
	public boolean isRawStored() {
		return storeRaw!=null;
	}

	@Override
	public void setStoreRawInput() {
		if(hc!=null) {
			throw new IllegalStateException("HC already constructed");
		}
		if(isRawStored()){
			return;
		}
		// The store only takes effect if leaves are also stored, because constructHC attaches it
		// only in that case.
		storeRaw= new HC.StoreAdditionalRawmol("BELDETIA.CLUSTERING.RAWINPUTMOL");
	}

	@Override
	public HC.RetrievePropertyObject<Molecule> getRetrieveLeaveRaw() {
		if(retrieveRaw==null){
			if(storeRaw!=null){
				retrieveRaw=storeRaw;
			} else {
				final HC.RetrievePropertyObject<String> rs=getRetrieveLeaveIntermediate();
				if(rs!=null){
					retrieveRaw=new HC.RetrievePropertyObject<Molecule>() {
						@Override
						public Molecule getPropertyObject(Entity node) {
							try {
								return MolImporter.importMol(rs.getPropertyObject(node));
							} catch (MolFormatException e) {
								if(ChemFormatFactory.log.isWarnEnabled()) {
									ChemFormatFactory.log.warn("Unable to parse stored source", e);
								}
								return null;
							}
						}

						@Override
						public Molecule getPropertyObject(EntityProperties node) {
							try {
								return MolImporter.importMol(rs.getPropertyObject(node));
							} catch (MolFormatException e) {
								if(ChemFormatFactory.log.isWarnEnabled()) {
									ChemFormatFactory.log.warn("Unable to parse stored source", e);
								}
								return null;
							}
						}
					};
				}
			}
		}
		return retrieveRaw;
	}

	HC.StoreAdditionalMolS storeIntermediare=null;
	HC.RetrievePropertyObject<String> retrieveSmiles=null;
	@Override
	public boolean isIntermediateStored() {
		return storeIntermediare!=null;
	}

	@Override
	public void setStoreIntermediate() {
		if(hc!=null) {
			throw new IllegalStateException("HC already constructed");
		}
		if(isIntermediateStored()){
			return;
		}
		// Created once per factory; a repeated call keeps the existing store.
		storeIntermediare= new HC.StoreAdditionalMolS( "BELDETIA.CLUSTERING.LEAVESMILES" , "smiles");
	}

	@Override
	public HC.RetrievePropertyObject<String> getRetrieveLeaveIntermediate() {
		if(! isIntermediateStored() ){
			return null;
		}
		if(retrieveSmiles==null){
			retrieveSmiles=new HC.RetrievePropertyObject<String>() {
				@Override
				public String getPropertyObject(Entity node) {
					return storeIntermediare.getPropertyString(node);
				}

				@Override
				public String getPropertyObject(EntityProperties node) {
					return storeIntermediare.getPropertyString(node);
				}
			};
		}
		return retrieveSmiles;
	}

	HC.StoreAdditionalDescriptor storeDescriptor=null;
	HC.RetrieveDescriptor retrieveDescriptor=null;
	@Override
	public boolean isLeavesStored() {
		return leavesRequired;
	}

	@Override
	public boolean isDescriptorsStored() {
		return storeDescriptor!=null;
	}

	@Override
	public void setStoreDescriptors() {
		if(hc!=null) {
			throw new IllegalStateException("HC already constructed");
		}
		if(isDescriptorsStored()) {
			return;
		}
		storeDescriptor = new HC.StoreAdditionalDescriptor("BELDETIA.CLUSTERING.LEAVEDESCRIPTOR");
	}

	@Override
	public HC.RetrieveDescriptor getRetrieveLeaveDescriptor() {
		if(!isLeavesStored() ) {
			return null;
		}
		if(retrieveDescriptor==null) {
			if(isDescriptorsStored()){
				retrieveDescriptor=storeDescriptor;
			} else {
				final HC.RetrievePropertyObject<String> smi=getRetrieveLeaveIntermediate();
				// Fetched once here so every leaf uses the same descriptor; this also fixes the
				// default if none was set.
				ComparableDescriptor dd=getDescriptor();
				if(smi !=null ) {
					retrieveDescriptor = new HC.RetrieveDescriptor() {

						@Override
						public CDescriptor getDescriptor(Entity node) {
							try{
								String s=smi.getPropertyObject(node);
								Molecule m;
								if(s.isEmpty()) {
									m=new Molecule();
								} else {
									m= MolImporter.importMol(s);
								}
								return dd.constructDescriptor(m );
							} catch(Exception e) {
								if(ChemFormatFactory.log.isErrorEnabled()){
									ChemFormatFactory.log.error(e);
								}
								return null;
							}
						}

						@Override
						public CDescriptor getPropertyObject(Entity node) {
							return getDescriptor(node);
						}

						@Override
						public CDescriptor getPropertyObject(EntityProperties node) {
							throw new java.lang.UnsupportedOperationException("Not supported yet.");
						}

						@Override
						public CDescriptor getDescriptor(EntityProperties node) {
							throw new java.lang.UnsupportedOperationException("Not supported yet.");
						}
					};
				}
			}
		}
		return retrieveDescriptor;
	}

	@Override
	public RandomAccess<CDescriptor> getLeaveDescriptors() {
		if(!isLeavesStored()){
			return null;
		}
		final HC.RetrieveDescriptor rld= getRetrieveLeaveDescriptor();
		if(rld==null) {
			return null;
		}
		return  new RandomAccess<CDescriptor>() {
			@Override
			public int size() {
				return hc.getLeavesCount();
			}
			@Override
			public CDescriptor get(int i) {
				return rld.getDescriptor( hc.getTree().getLeaf(i) );
			}
			@Override
			public int indexOf(CDescriptor obj) {
				throw new UnsupportedOperationException("Not supported yet.");
			}
			@Override
			public int getCC() {
				throw new UnsupportedOperationException("Not supported yet.");
			}
			@Override
			public boolean isGetSupported() {
				return true;
			}
		};
	}

}
