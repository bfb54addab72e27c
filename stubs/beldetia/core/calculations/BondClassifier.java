// Stand-in for the maker's BondClassifier: tells ring bonds from chain bonds, handing the ring
// search on to CDK.
package beldetia.core.calculations;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.ringsearch.RingSearch;

public class BondClassifier {

    /** For each bond of m (by index), true if it is a ring bond, false if a chain bond. */
    public boolean[] classify(Molecule m) {
        IAtomContainer c = m.toContainer();
        RingSearch rs = new RingSearch(c);
        boolean[] ring = new boolean[m.getBondCount()];
        for (int i = 0; i < ring.length; i++) {
            MolBond b = m.getBond(i);
            ring[i] = rs.cyclic(m.indexOf(b.getAtom1()), m.indexOf(b.getAtom2()));
        }
        return ring;
    }
}
