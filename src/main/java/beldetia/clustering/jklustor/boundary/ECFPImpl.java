/*
 * Generates an ECFP for each molecule from the parameters of the owning ECFPDFactory and wraps the
 * resulting int words as a CDescriptorImpl; distances and parsing are inherited from BinaryFPImpl.
 */
package beldetia.clustering.jklustor.boundary;

import beldetia.descriptors.ECFP;
import beldetia.descriptors.FPRetriever;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

/**
 * This class is an implementation of the c-descriptor interface needed by the core.
 * Using the ECFP fingerprint.
 */
class ECFPImpl extends BinaryFPImpl {

	ECFPImpl(ECFPDFactory factory) {
		super(factory);
		if (log.isDebugEnabled()) {
			log.debug("ECFPImpl constructed. Factory: " + factory.getClass().getName() +
					  " cfg: " + factory.getConfigString());
		}
	}

	@Override
	public CDescriptor constructDescriptor(Molecule m) {
		try {
			// Creates a new generator on each call; the cast holds because the constructor accepts
			// only an ECFPDFactory.
			ECFP fp = new ECFP(((ECFPDFactory) factory).cfp);
			long tbef = System.currentTimeMillis();
			fp.generate(m);
			long taft = System.currentTimeMillis();
			// Generation that takes more than one second is logged together with the structure as
			// SMILES.
			if (taft - tbef > 1000 && log.isInfoEnabled()) {
				log.info("FP generation took " + (taft - tbef) + " ms. Structure: " +
						 MolExporter.toFormat(m, "smiles"));
			}
			int[] fpint = FPRetriever.getECFPFP(fp);
			// A null word array is turned into an exception, so it is logged and reported as null
			// like any other failure.
			if (fpint == null) {
				throw new NullPointerException("Fingerprint is null");
			}
			return new CDescriptorImpl(fpint);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception constructing descripptor", e);
			}
			return null;
		}
	}

}
