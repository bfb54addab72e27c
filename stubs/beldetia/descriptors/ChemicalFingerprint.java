// Stand-in for the maker's chemical (hashed path) fingerprint: hands on to CDK's Fingerprinter for
// the paths up to bondCount bonds, each path setting bitCount bits of a length-bit array.
package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Random;

import org.openscience.cdk.fingerprint.Fingerprinter;

public class ChemicalFingerprint {

    final CFParameters params;
    BitSet bits;

    public ChemicalFingerprint(CFParameters params) {
        this.params = params;
    }

    public void generate(Molecule m) throws Exception {
        Fingerprinter f = new Fingerprinter(params.getLength(), params.getBondCount());
        bits = new BitSet(params.getLength());
        for (String path : f.getRawFingerprint(m.toContainer()).keySet()) {
            Random r = new Random(path.hashCode());
            for (int i = 0; i < params.getBitCount(); ++i) {
                bits.set(r.nextInt(params.getLength()));
            }
        }
    }
}
