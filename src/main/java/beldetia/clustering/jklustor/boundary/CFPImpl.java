/*
 * Builds a chemical fingerprint for each molecule from the parameters of the owning CFPDFactory
 * and wraps the packed int words as a CDescriptorImpl; comparisons come from BinaryFPImpl.
 */
package beldetia.clustering.jklustor.boundary;

import beldetia.descriptors.ChemicalFingerprint;
import beldetia.descriptors.FPRetriever;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

/**
 * This class is an implementation of the c-descriptor interface needed by the core.
 * Using the chemical fingerprint.
 */
class CFPImpl extends BinaryFPImpl {

	CFPImpl(CFPDFactory factory) {
		super(factory);
		if (log.isDebugEnabled()) {
			log.debug("CFPImpl constructed. Factory: " + factory.getClass().getName() +
					  " cfg: " + factory.getConfigString());
		}
	}

	@Override
	public CDescriptor constructDescriptor(Molecule m) {
		try {
			// Creates a new fingerprint object on each call, so calls share no generator state;
			// the cast holds because the constructor accepts only a CFPDFactory.
			ChemicalFingerprint fp = new ChemicalFingerprint(((CFPDFactory) factory).cfp);
			long tbef = System.currentTimeMillis();
			fp.generate(m);
			long taft = System.currentTimeMillis();
			// Generation that takes more than one second is logged together with the structure as
			// SMILES.
			if (taft - tbef > 1000 && log.isInfoEnabled()) {
				log.info("FP generation took " + (taft - tbef) + " ms. Structure: " +
						 MolExporter.toFormat(m, "smiles"));
			}
			return new CDescriptorImpl(FPRetriever.getFP(fp));
		} catch (Exception e) {
			// Any failure is logged and yields null, as ComparableDescriptor documents.
			if (log.isErrorEnabled()) {
				log.error("Exception constructing descriptor", e);
			}
			return null;
		}
	}

}
