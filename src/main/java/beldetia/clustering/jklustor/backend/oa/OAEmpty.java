package beldetia.clustering.jklustor.backend.oa;

import beldetia.clustering.jklustor.backend.Clustor;
import beldetia.clustering.jklustor.logging.VLog;
import beldetia.marvin.modelling.util.ArrayUtils;
import beldetia.struc.Molecule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Does nothing
 */
public class OAEmpty implements OutputAction {
	static final Log log = LogFactory.getLog(OAEmpty.class);

	/**
	 *Constructor
	 */
	public OAEmpty() {
	}

	/**
	 * Do nothing
	 *
	 * @param	ff	Format factory to construct formats and print streams
	 * @param	params	Parameter array
	 */
	public OAEmpty(FormatFactory<Molecule, String> ff, String params[]) throws OAException {
		// ff is dereferenced only with debug logging on; params are never used.
		if(log.isDebugEnabled()) {
			log.debug("Construct OAEmpty ff: "+ff.toString()+" params: "+ArrayUtils.sel(params));
		}
	}

	/**
	 * Do nothing
	 *
	 * @param	clust	Clustor with results to be processed
	 */
	@Override
	public void perform(Clustor clust, VLog vlog){
		// vlog may be null.
		if(vlog!=null){
			vlog.verbose("Empty output action; do nothing");
		}
	}

	/**
	 * General description of what this OutputAction does
	 *
	 * @return	String with informative text
	 */
	@Override
	public String toString() {
		return "No output action";
	}

	/**
	 * Get requirement of leaf information
	 *
	 * Do not require notification and subsequent performing
	 *
	 * @return	false
	 */
	@Override
	public boolean isLeavesRequested() {
		// No leaf notification is requested, so nothing is gathered for this action.
		return false;
	}

	@Override
	public String getShortName() {
		return "none";
	}

	/**
	 * Requests no extra storage from the clustor.
	 */
	@Override
	public void setupClustor(Clustor clust) {
	}

	@Override
	public void setupFF(FormatFactory ff) {
	}
}
