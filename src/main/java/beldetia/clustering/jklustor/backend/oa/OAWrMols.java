/*
 * Writes the members of chosen clusters at one hierarchy level as formatted molecule text, to one
 * shared stream or to one stream per cluster. The constructor reads up to three parameters: the
 * molecule format, an output name pattern, and semicolon-separated options that filter by cluster
 * size or ID or pick a level. Before perform runs, setupClustor asks the clustor to keep cluster
 * representative intermediates and falls back to the clustor's preferred level, and setupFF asks
 * the format factory to keep intermediates. perform then walks the groups of the chosen level,
 * skips those outside both filters, and prints each member through the format's getLeaf.
 */
package beldetia.clustering.jklustor.backend.oa;

import beldetia.clustering.jklustor.backend.Clustor;
import beldetia.clustering.jklustor.backend.Entity;
import beldetia.clustering.jklustor.backend.EntityGroup;
import beldetia.clustering.jklustor.backend.HC;
import beldetia.clustering.jklustor.logging.VLog;
import beldetia.clustering.jklustor.util.RAIterator;
import beldetia.clustering.jklustor.util.RangeIntegerSet;
import beldetia.marvin.modelling.util.ArrayUtils;
import beldetia.struc.Molecule;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OAWrMols implements OutputAction {
	final static Log log=LogFactory.getLog(OAWrMols.class);

	// What clusters to write
	RangeIntegerSet clusterIDsToWrite=new RangeIntegerSet("all");
	/**
	 * Both filters start as "all", so an omitted "s" or "id" option leaves that dimension
	 * unfiltered.
	 */
	RangeIntegerSet clusterSizesToWrite=new RangeIntegerSet("all");
	// Format factory
	FormatFactory ff;
	CreatePS<PrintStreamWrapper> printStreams=null;
	Format<String> format=null;
	// Level to write; null means the clustor's preferred level
	OALevelSelect levelSelect=null; 
	
	public OAWrMols() { ff=null; }
	
	/** Constructor
	 * @param ff: format factory
	 * @param params: parameters:
	 *   params[0]: output molecule format
	 *   params[1]: output file name filter-format
	 *   params[2]: output options: contains:
	 *     ";" seperated list of instructions
	 *     "s<rangeinteger>" cluster sizes to write
	 *     "id<rangeinteger>" cluster IDs to write
	 *     "<remaining>" level selection
	 */
	public OAWrMols(FormatFactory<Molecule,String> ff,String []params) throws OAException {
		if(log.isDebugEnabled())
			log.debug("Construct OAWrMols ff: "+ff.toString()+" params: "+ArrayUtils.sel(params));
		this.ff=ff;
		if(params.length>0) {
			format=ff.construct(params[0]);
			if(format==null)
				throw new OAException("Unknown wrmols format \""+params[0]+"\" in -o wrmols "+ArrayUtils.sel(params));
		} else {
			// Unspecified format: default
			format=ff.construct(null);
		}
		// An empty second parameter is treated like a missing one and falls back to "-".
		if(params.length>1 && params[1].length()>0) {
			printStreams=ff.getPS(params[1]);
		} else
			// Not specified: default
			printStreams=ff.getPS("-");
		
		if(params.length>2) {
			// Prefixes are tested in order, so any option starting with "s" is a size filter and
			// never reaches level parsing. A later option of the same kind replaces an earlier
			// one, and anything else must parse as a level statement.
			String []options=params[2].split(";");
			for(int i=0;i<options.length;i++)
				if(options[i].startsWith("s"))
					clusterSizesToWrite=new RangeIntegerSet(options[i].substring(1));
				else if(options[i].startsWith("id"))
					clusterIDsToWrite=new RangeIntegerSet(options[i].substring(2));
				else {
					levelSelect=OALevelSelect.parseStatement(options[i]);
					if(levelSelect==null)
						throw new OAException("Unknown wrmols option \""+options[i]+"\" in -o wrmols "+ArrayUtils.sel(params));
				}
		}
		// The check runs after parsing, so a fourth parameter is rejected even when the first
		// three are valid.
		if(params.length>3)
			throw new OAException("Too many wrmols parameters in -o wrmols "+ArrayUtils.sel(params));
	}

	@SuppressWarnings("unchecked")
	public void perform(Clustor cl,VLog vlog) throws IOException {
		if(log.isDebugEnabled())
			log.debug("perform "+this);
		Clustor<Molecule,String> clust=cl;
		format.setClustor(cl);
		if(vlog!=null)
			vlog.verbose(toString());
		
		// Caps the name pattern at two parameters. A count of 0 means one stream for everything, 1
		// means one stream per cluster index, and 2 means one per index and size.
		printStreams.setMaxParamCount(2);
		int maxparam=printStreams.getParamCount();
		if(log.isTraceEnabled())
			log.trace("maxparam: "+maxparam);
		
		PrintStreamWrapper ps=null;
		if(maxparam==0){
			if(log.isTraceEnabled())
				log.trace("Output all data to a single output");
			ps=printStreams.getPS();
		} else {
			if(log.isTraceEnabled())
				log.trace("Use multiple outputs");
		}
		try {
			// levelSelect is dereferenced here, so setupClustor has to run first when the options
			// named no level.
			int level=levelSelect.getLevel(clust.getHC().getLevelCount());
			RAIterator<EntityGroup> groups=clust.getHC().getGroups(level,null);
			HC.RetrievePropertyObject<String> groupSmiles=clust.getClusterRepresentantIntermediate();
			while(groups.hasNext()) {
				EntityGroup g=groups.next();
				String ms=groupSmiles.getPropertyObject(g.properties());
				int gindex=g.getIndex();
				int gsize=g.size();
				if(clusterIDsToWrite.contains(gindex) && clusterSizesToWrite.contains(gsize)) {
					if(vlog!=null && vlog.isVVerboseEnabled())
						vlog.vverbose("Process group "+g);
					PrintStreamWrapper lps=null;
					try {
						// A per-cluster stream is opened only when there is no shared stream, and
						// the finally block closes it even if printing fails.
						if(ps==null) {
							if(maxparam==1)
								lps=printStreams.getPS(gindex);
							else
								lps=printStreams.getPS(gindex,g.size());
						}
			      RAIterator<Entity> gi=g.iterator();
			      while(gi.hasNext()) {
			      	Entity ei=gi.next();
			      	if(log.isTraceEnabled())
			      		log.trace("ei: "+ei.toString());
			    	
			      	String s=format.getLeaf(gindex,g,ei);
			      	if(ps!=null)
			      		ps.print(s);
			      	else
			      		lps.print(s);
			      }
					} finally {
						if(lps!=null)
							lps.close();
					}
				}
			}
		} finally {
			// The shared stream is closed once, after every group has been written.
			if(ps!=null)
				ps.close();
		}
	}
	
	public String toString() {
		StringBuilder b=new StringBuilder();
		b.append("Write cluster members in format ");
		b.append(format.toString());
		b.append(" to ");
		b.append(printStreams.toString());
		b.append(" for cluster IDs ");
		b.append(clusterIDsToWrite.toString());
		b.append(" sizes ");
		b.append(clusterSizesToWrite.toString());
		if(levelSelect!=null) {
			b.append(" level: ");
			b.append(levelSelect);
		}
		return b.toString();
	}
	/**
	 * Tells the caller this action needs the leaf entities of each group.
	 */
	public boolean isLeavesRequested() {
		return true;
	}
	
	@Override
	public String getShortName() {
		return "wrmols";
	}
	
	@SuppressWarnings("unchecked")
	public void setupClustor(Clustor clust) {
		clust.setStoreClusterRepresentantIntermediate();
		if(levelSelect==null)
			levelSelect=clust.getPreferredLevel();
	}
	@SuppressWarnings("unchecked")
	public void setupFF(FormatFactory ff) {
		ff.setStoreIntermediate();
	}
}
