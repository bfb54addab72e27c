package beldetia.clustering.jklustor.backend.oa;

import beldetia.clustering.jklustor.backend.Clustor;
import beldetia.clustering.jklustor.backend.EntityGroup;
import beldetia.clustering.jklustor.logging.VLog;
import beldetia.clustering.jklustor.util.RAIterator;
import beldetia.clustering.jklustor.util.RangeIntegerSet;
import beldetia.marvin.modelling.util.ArrayUtils;
import beldetia.struc.Molecule;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Write clusters
 */
public class OAWrClus implements OutputAction {
	/**
	 *Logger
	 */
	final static Log log=LogFactory.getLog(OAWrClus.class);

	CreatePS<PrintStreamWrapper> cps=null;
	Format<String> f=null;
	int order=0;//0:any 1:ascending 2:descending
	RangeIntegerSet clustersizes=null;
	RangeIntegerSet clusterids=null;
	FormatFactory<Molecule,String> ff;

	OALevelSelect ls=null;

	/**
	 * Default constructor without any init
	 *
	 */
	public OAWrClus() {
		ff=null;
	}

	/**
	 * Print clusters
	 *
	 * @param	ff	Format factory to construct formats and print streams
	 * @param	params	Parameter array
	 */
	public OAWrClus(FormatFactory<Molecule, String> ff, String params[]) throws OAException {
		if(log.isDebugEnabled()) {
			log.debug("Construct OAWrClus ff: "+ff.toString()+" params: "+ArrayUtils.sel(params));
		}
		this.ff=ff;
		// params[0]: format, params[1]: destination (default "-", standard output), params[2]:
		// ';'-separated options.
		if(params.length>0) {
			f=ff.construct(params[0]);
			if(f==null) {
				throw new OAException("Unknown wrclus format \""+params[0]+"\" in -o wrclus "+ArrayUtils.sel(params));
			}
		} else {
			f=ff.construct(null);//null means default option
		}
		if (params.length > 1 && params[1] != null && params[1].length() > 0) {
			cps = ff.getPS(params[1]);
		} else {
			cps = ff.getPS("-");
		}

		if(params.length>2) {
			String[] o=params[2].split(";");
			for(int i=0;i<o.length;i++) {
				// Exact names are tested before the "s" and "id" prefixes, so "ascs" and "descs"
				// are not read as size ranges; anything else must be a level selector, and a later
				// option of the same kind replaces an earlier one.
				if(o[i].equals("ascs")) {
					order=1;
				}
				else if(o[i].equals("descs")) {
					order=2;
				}
				else if(o[i].startsWith("s")) {
					clustersizes=new RangeIntegerSet(o[i].substring(1));
				}
				else if(o[i].startsWith("id")) {
					clusterids=new RangeIntegerSet(o[i].substring(2));
				}
				else {
				    ls=OALevelSelect.parseStatement(o[i]);
				    if(ls==null) {
					throw new OAException("Unknown wrclus option \""+o[i]+"\" in -o wrclus "+ArrayUtils.sel(params));
				    }
				}
			}
		}

		if(params.length> 3) {
			throw new OAException("Too many wrclus parameters in -o wrclus "+ArrayUtils.sel(params));
		}
	}

	/**
	 * Create and use associated Format to print something about each cluster
	 * on associated PrintStream
	 *
	 * @param	cl	Clustor with results to be processed
	 */
	@Override
	public void perform(Clustor cl,VLog vlog) throws IOException {
		// Typed view of the raw clustor
		Clustor<Molecule, String> clust = cl;
		f.setClustor(clust);

		if(vlog!=null) {
			vlog.verbose(toString());
		}

		// Folds every wildcard into the name so one file is written; getPS() passes no parameter
		// values.
		cps.setMaxParamCount(0);
		PrintStreamWrapper ps=cps.getPS();
		try {
			// ls must be set by an option or by setupClustor before perform runs.
			int level=ls.getLevel(clust.getHC().getLevelCount());
			RAIterator<EntityGroup> groups=null;
			switch(order) {
			case 0:
groups=clust.getHC().getGroups(level,null);
				break;
			case 1:
groups=clust.getHC().getGroups(level,(t1,t2)->t1.size() > t2.size());
				break;
			case 2:
groups=clust.getHC().getGroups(level,(t1,t2)->t1.size() < t2.size());
				break;
			}
			while(groups.hasNext()) {
				EntityGroup g=groups.next();
				if(clustersizes!=null&&!clustersizes.contains(g.size())) {
					continue;
				}
				// Cluster ids are the group indices that the format writes as the cluster ID.
				if(clusterids!=null&&!clusterids.contains(g.getIndex())) {
					continue;
				}
				ps.print(f.getCluster(g));
			}
		}
		finally {
			// Closed even when formatting fails.
			ps.close();
		}
	}

	/**
	 * Get requirement of leaf information
	 *
	 * @return	false
	 */
	@Override
	public boolean isLeavesRequested() {
		return false;
	}

	@Override
	public String getShortName() {
		return "wrclus";
	}

	/**
	 * General description of what this OutputAction does
	 *
	 * @return	String with informative text
	 */
	@Override
	public String toString() {
		StringBuilder b=new StringBuilder();
		b.append("Write clusters to ");
		b.append(cps.toString());
		b.append(" in format ");
		b.append(f.toString());
		b.append(" in order ");
		switch (order) {
			case 0:
				b.append("natural");
				break;
			case 1:
				b.append("asc by size");
				break;
			case 2:
				b.append("desc by size");
				break;
		}
		if(clustersizes!=null) {
			b.append(" sizes: ");
			b.append(clustersizes);
		}
		if(ls!=null) {
			b.append(" level: ");
			b.append(ls);
		}
		return b.toString()
				;
	}

	@Override
	public void setupClustor(Clustor clust) {
		clust.setStoreClusterRepresentantIntermediate();
		// An explicit level option takes precedence over the clustor's preferred level.
		if(ls==null) {
			ls=clust.getPreferredLevel();
		}
	}

	@Override
	public void setupFF(FormatFactory ff) {
	}
}
