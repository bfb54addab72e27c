/*
 * Holds the data source shared by the selections, which subclasses read directly through the
 * package-private fields. setAlternativeDataSource must be called before getDiverseSubsetIndices.
 */
package beldetia.clustering.jklustor.calculations;

import beldetia.clustering.jklustor.boundary.CDescriptor;
import beldetia.clustering.jklustor.boundary.ComparableDescriptor;
import beldetia.clustering.jklustor.boundary.LinearDescriptor;
import beldetia.clustering.jklustor.util.RandomAccess;

/**
 * Base of the diverse subset selections: picks k mutually dissimilar elements of a descriptor
 * set. The set and the dissimilarity are given by setAlternativeDataSource before the selection.
 */
public abstract class SimpleDiverseSubsetSelection {

    /**
     * Both stay null until setAlternativeDataSource is called. desc supplies calcDistance between
     * two descriptors of descs.
     */
    ComparableDescriptor desc = null;
    RandomAccess<CDescriptor> descs = null;

    /**
     * Sets the descriptors to select from and the descriptor that compares them. The linear
     * descriptor is not used by the selections here, so it may be null.
     */
    public void setAlternativeDataSource(ComparableDescriptor desc, LinearDescriptor ldesc, RandomAccess<CDescriptor> descs) {
        // ldesc is not stored, and a later call replaces both the descriptors and the comparison.
        this.desc = desc;
        this.descs = descs;
    }

    /**
     * @return indices of at most k diverse elements of the data source, in selection order
     */
    public abstract int[] getDiverseSubsetIndices(int k);

    public abstract String getName();

    public abstract String getShortName();
}
