// Stand-in for the maker's ECFP (extended connectivity, circular) fingerprint: hands on to CDK's
// CircularFingerprinter, folded to the parameters' length.
package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.util.BitSet;

import org.openscience.cdk.fingerprint.CircularFingerprinter;

public class ECFP {

    final ECFPParameters params;
    BitSet bits;

    public ECFP(ECFPParameters params) {
        this.params = params;
    }

    public void generate(Molecule m) throws Exception {
        // CLASS_ECFP0..CLASS_ECFP6 are 1..4 for diameters 0..6
        CircularFingerprinter f = new CircularFingerprinter(params.getDiameter() / 2 + CircularFingerprinter.CLASS_ECFP0,
                params.getLength());
        bits = f.getBitFingerprint(m.toContainer()).asBitSet();
    }
}
