package beldetia.clustering.jklustor.boundary;

import beldetia.struc.Molecule;

/**
 * This is a (composite) interface that internally serves the
 * Edge layer, so outsider A must not see it, but outsider B
 * does still need to see it.
 * CDescriptors must be capable to stock the descriptors of
 * the whole data set (or at least sufficiently many descriptors
 * to refine the cluster separately).
 * CDescriptors must be capable to do the comparisons needed by
 * other algorithmic parts like find mean, diff. Of course this
 * means that this object knows about the descriptor that can
 * be considered a data point.
 */
public interface ComparableDescriptor {

	/**
	 * The fingerprint implementations (CFPImpl, ECFPImpl) return null when the fingerprint cannot
	 * be built.
	 */
	CDescriptor constructDescriptor(Molecule m);

	/**
	 * The binary implementation returns NaN if either argument is null or the calculation throws.
	 */
	double calcDistance(CDescriptor desc1, CDescriptor desc2);

	boolean contains(CDescriptor outer, CDescriptor inner);

	boolean equals(CDescriptor desc1, CDescriptor desc2);

	CDescriptor parseString(String s);

	String toString(CDescriptor desc);

	String toHumanReadableString(CDescriptor desc);

	/** Factory interface. One object per data set. */
	public static interface Factory {
		/**
		 * CFPDFactory and ECFPDFactory parse parameters only on the first successful call and return
		 * that same instance afterwards.
		 */
		ComparableDescriptor getDescriptor(String parameters);
		LinearDescriptor getLinearDescriptor();
		String getConfigString();
		String getSummaryString();
	}

	ComparableDescriptor.Factory getFactory();
}
