/*
 * Computes distances, containment, equality, parsing and text forms for binary fingerprints stored
 * as int arrays of 32-bit words. The metric is read from the owning factory on every call. When
 * both sides are c-descriptors, distances work directly on the packed bits. When one side is
 * already linear, the other is first expanded by linearize into one 0/1 float per bit, and the
 * float formulas are used. CFPImpl and ECFPImpl add only constructDescriptor, so they share all of
 * these comparisons.
 */
package beldetia.clustering.jklustor.boundary;

import beldetia.clustering.jklustor.util.RandomAccess;
import beldetia.descriptors.FPRetriever;
import beldetia.struc.Molecule;

import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for c-descriptor implementations handling binary fingerprints coded like integers in the c-descriptors.
 */
abstract class BinaryFPImpl implements ComparableDescriptor, LinearDescriptor {

	/**
	 * Its metrics field is read on every distance call, so the factory must have set a metric
	 * first; a null metric makes the switch throw.
	 */
	BinaryFPFactory factory;
	static final Log log = LogFactory.getLog(BinaryFPImpl.class);

	/**
	 * Protected constructor.
	 */
	protected BinaryFPImpl(BinaryFPFactory factory) {
		this.factory = factory;
	}

	/**
	 * Constant names must match the metric text in the config exactly, because the factories
	 * resolve it with valueOf.
	 */
	enum Metrics {
		tanimoto,
		manhattan,
		euclid,
		euclidsqr,
		commonbits
	};

	/**
	 * Returns the distance of two descriptors.
	 * @return NaN if either of the descriptors is null, or an internal exception occurs.
	 */
	@Override
	public double calcDistance(CDescriptor desc1, CDescriptor desc2) {
		if (desc1 == null || desc2 == null) {
			if (log.isErrorEnabled()) {
				log.error("null descriptor passed, distance NaN");
			}
			return Double.NaN;
		}

		try {
			// A descriptor from another implementation fails this cast and, like any exception
			// below, yields NaN.
			int[] fp1 = ((CDescriptorImpl) desc1).getDesc();
			int[] fp2 = ((CDescriptorImpl) desc2).getDesc();
			double dis = 0.0;
			switch (factory.metrics) {
				case euclid:
					for (int i = 0; i < fp1.length; ++i) {
						dis += beldetia.descriptors.Metrics.calcBitCount(fp1[i] ^ fp2[i]);
					}
					// Normalizes by the total bit count: two 2-word fingerprints that differ in 16
					// bits give 16/64 = 0.25, and euclid then takes the square root, 0.5.
					dis /= (32.0 * fp1.length);
					dis = Math.sqrt(dis);
					break;
				// On bits, the squared euclidean and manhattan distances both equal the count of
				// differing bits, so both cases share the plain fraction without a root.
				case euclidsqr:
				case manhattan:
					for (int i = 0; i < fp1.length; ++i) {
						dis += beldetia.descriptors.Metrics.calcBitCount(fp1[i] ^ fp2[i]);
					}
					dis /= (32.0 * fp1.length);
					break;
				case tanimoto:
					dis = beldetia.descriptors.Metrics.binaryTanimoto(fp1, fp2);
					break;
				case commonbits:
					dis = 0;
					for (int i = 0; i < fp1.length; ++i) {
						// Counts the bits not set in both words, so more shared bits give a
						// smaller distance; two all-ones words give 0.
						dis += 32.0 - beldetia.descriptors.Metrics.calcBitCount(fp1[i] & fp2[i]);
					}
					dis /= (32.0 * fp1.length);
					break;
			}

			if (!Double.isNaN(dis)) {
				return dis;
			}

			if (log.isErrorEnabled()) {
				log.error("Dissimilarity is NaN. Return 0.0, fingerprints: " +
				          toString(desc1) + " and " + toString(desc2));
			}

			// A NaN from the metric is logged and replaced by 0.0, while NaN stays reserved for
			// null input and exceptions.
			return 0.0;
		}
		catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception calculating distance, use NaN", e);
			}
			return Double.NaN;
		}
	}




	@Override
	public double calcDistance(CDescriptor desc1, LDescriptor desc2) {
		// Expands the c-descriptor to one float per bit so both sides use the linear formulas.
		return calcDistance(linearize(desc1), desc2);
	}


	@Override
	public double calcDistance(LDescriptor desc1, LDescriptor desc2) {
		float[] fp1 = ((LDescriptorImpl) desc1).getDesc();
		float[] fp2 = ((LDescriptorImpl) desc2).getDesc();
		double dis = 0.0;

		// These results are not divided by the bit count, and there is no exception guard, so a
		// failed cast or a null metric propagates to the caller.
		switch (factory.metrics) {
			case euclid:
				dis = beldetia.descriptors.Metrics.euclidean(fp1, fp2);
				break;
			case euclidsqr:
				dis = beldetia.descriptors.Metrics.euclidean(fp1, fp2);
				dis *= dis;
				break;
			case manhattan:
				for (int i = 0; i < fp1.length; ++i) {
					dis += Math.abs(fp1[i] - fp2[i]);
				}
				break;
			case tanimoto:
				dis = beldetia.descriptors.Metrics.tanimoto(fp1, fp2);
				break;
			case commonbits:
				// For 0/1 vectors each position adds 1 unless both values are 1; a fractional
				// value, such as a mean, adds one minus the smaller value.
				for (int i = 0; i < fp1.length; ++i) {
					dis += 1.0 - Math.min(fp1[i], fp2[i]);
				}
				break;
		}

		if (Double.isNaN(dis)) {
			if (log.isErrorEnabled()) {
				log.error("Dissimilarity is NaN. Return 0.0");
			}
			return 0.0;
		}

		return dis;
	}

	@Override
	public LinearDescriptor.MeanResult calcMean(RandomAccess<CDescriptor> descs) {
		// An empty collection has no mean, so callers get null instead of a result object.
		if (descs.size() == 0) {
			return null;
		}
		return new MeanResultImpl(this, descs);
	}

	/**
	 * Construction of c-descriptor. Implemented by a subclass.
	 */
	@Override
	public abstract CDescriptor constructDescriptor(Molecule m);

	/**
	 * Returns true if the outer fingerprint contains the inner.
	 */
	@Override
	public boolean contains(CDescriptor outer, CDescriptor inner) {
		int[] fpO = ((CDescriptorImpl) outer).getDesc();
		int[] fpI = ((CDescriptorImpl) inner).getDesc();
		for (int i = 0; i < fpO.length; ++i) {
			// Returns false as soon as inner has a bit that outer lacks; the loop runs over the
			// length of outer.
			if (fpI[i] != (fpO[i] & fpI[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true if the two descriptors represent the same fingerprint.
	 */
	@Override
	public boolean equals(CDescriptor desc1, CDescriptor desc2) {
		int[] fp1 = ((CDescriptorImpl) desc1).getDesc();
		int[] fp2 = ((CDescriptorImpl) desc2).getDesc();
		for (int i = 0; i < fp1.length; ++i) {
			if (fp1[i] != fp2[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public ComparableDescriptor.Factory getFactory() {
		return factory;
	}

	/**
	 * Creates a (float) array serving as an (euclid-compatible) linear representation of the binary fingerprint.
	 */
	@Override
	public LDescriptor linearize(CDescriptor desc) {
		int[] fp = ((CDescriptorImpl) desc).getDesc();
		// Within each word, bits go from most significant to least: fp = {5} sets ret[29] and
		// ret[31] to 1 and leaves the rest 0.
		float[] ret = new float[32 * fp.length];
		int pos = 0;
		for (int i = 0; i < fp.length; ++i) {
			for (int j = 0; j < 32; ++j) {
				ret[pos++] = ((fp[i] & 1 << (31 - j)) == 0) ? 0 : 1;
			}
		}
		return new LDescriptorImpl(ret);
	}

	@Override
	public CDescriptor parseString(String s) {
		try {
			// Tokens are split on tabs and spaces and each is read as a signed decimal int; a bad
			// token or null input is logged and gives null.
			StringTokenizer st = new StringTokenizer(s, "\t ");
			int[] fp = new int[st.countTokens()];
			for (int i = 0; i < fp.length; ++i) {
				fp[i] = Integer.parseInt(st.nextToken());
			}
			return new CDescriptorImpl(fp);
		}
		catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception constructing descripptor from " + s, e);
			}
			return null;
		}
	}

	/**
	 * Creates a human-readable string from the supplied fingerprint.
	 */
	@Override
	public String toHumanReadableString(CDescriptor desc) {
		return FPRetriever.toBinaryString(((CDescriptorImpl) desc).getDesc());
	}

	/**
	 * Creates a decimal string from the supplied fingerprint.
	 */
	@Override
	public String toString(CDescriptor desc) {
		return FPRetriever.toDecimalString(((CDescriptorImpl) desc).getDesc());
	}

}
