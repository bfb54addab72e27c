/*
 * Does all its work in the constructor. One pass sums the linearized descriptors into the mean,
 * and a second pass scans the members for the one closest to it. The getters only return the
 * stored results.
 */
package beldetia.clustering.jklustor.boundary;

import beldetia.clustering.jklustor.util.RandomAccess;

/**
 * Mean of binary fingerprints: the coordinate-wise mean of the linearized descriptors, and the
 * member nearest to it by the descriptor's linear metric (the first of equally near members).
 * The collection must not be empty.
 */
class MeanResultImpl implements LinearDescriptor.MeanResult {

	final LDescriptorImpl mean;
	CDescriptor representant = null;
	int representantIndex = -1;
	double representantDistance = Double.NaN;

	MeanResultImpl(BinaryFPImpl desc, RandomAccess<CDescriptor> descs) {
		// The mean takes the length of the first member's linearized descriptor, so every member
		// is expected to linearize to that same length.
		float[] sum = new float[((LDescriptorImpl) desc.linearize(descs.get(0))).getDesc().length];
		for (int i = 0; i < descs.size(); ++i) {
			float[] l = ((LDescriptorImpl) desc.linearize(descs.get(i))).getDesc();
			for (int j = 0; j < l.length; ++j) {
				// Each term is divided by the count as it is added, so sum ends up as the mean.
				// Example: members [1,0] and [0,1] give [0.5,0.5].
				sum[j] += l[j] / descs.size();
			}
		}
		mean = new LDescriptorImpl(sum);
		for (int i = 0; i < descs.size(); ++i) {
			double dis = desc.calcDistance(descs.get(i), mean);
			// The i == 0 test seeds the search, because any comparison with the initial NaN is
			// false.
			if (i == 0 || dis < representantDistance) {
				representant = descs.get(i);
				representantIndex = i;
				representantDistance = dis;
			}
		}
	}

	@Override
	public LDescriptor getMean() {
		return mean;
	}

	@Override
	public CDescriptor getMeanRepresentant() {
		return representant;
	}

	@Override
	public int getMeanRepresentantIndex() {
		return representantIndex;
	}

	@Override
	public double getRepresentantDistance() {
		return representantDistance;
	}
}
