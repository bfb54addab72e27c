package beldetia.clustering.jklustor.backend.oa;

import beldetia.clustering.jklustor.backend.Clustor;
import beldetia.clustering.jklustor.logging.VLog;

import java.io.IOException;

/**
 * An action is configured with setupClustor and setupFF. Implementations may rely on setupClustor
 * having run before perform, as OAWrMols does.
 */
public interface OutputAction {
	public abstract void perform(Clustor clust,VLog vlog) throws IOException;
	public abstract boolean isLeavesRequested();
	public abstract String getShortName();
	/**
	 * Setup output action for the specified clustor
	 * @param clust
	 */
	public abstract void setupClustor(Clustor clust);
	/**
	 * Setup output action for the specified format factory
	 * @param ff
	 */
	public abstract void setupFF(FormatFactory ff);
}
