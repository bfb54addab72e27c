package beldetia.clustering.jklustor.boundary;

import beldetia.clustering.jklustor.util.RandomAccess;

public interface LinearDescriptor {

	/** Linearize a fingerprint into a linear descriptor */
	LDescriptor linearize(CDescriptor desc);

	/**
	 * The first descriptor is linearized, then compared with the linear metric.
	 */
	double calcDistance(CDescriptor desc1, LDescriptor desc2);

	double calcDistance(LDescriptor desc1, LDescriptor desc2);

	/**
	 * The binary implementation returns null for an empty collection.
	 */
	MeanResult calcMean(RandomAccess<CDescriptor> descs);

	/** Result of the calculation of the mean. */
	public static interface MeanResult {
		/** Mean, as a linear descriptor. Serves for distance calculation. */
		LDescriptor getMean();

		/** Representant of the mean, as a c-descriptor, as needed by the algorithm. */
		CDescriptor getMeanRepresentant();
		/** Representant of the mean: index of that element that corresponds to a descriptor in the file. */
		int getMeanRepresentantIndex();
		/** How far is the representant from the mean. */
		double getRepresentantDistance();
	}

}
