// Stand-in for the maker's Hydrogenize: turns explicit hydrogen atoms into implicit hydrogens.
package beldetia.calculations.hydrogenize;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Hydrogenize {

    /**
     * Removes each plain hydrogen atom (no charge, no isotope) bonded to exactly one heavy atom;
     * the heavy atom's implicit hydrogen count grows by one.
     */
    public static void convertExplicitHToImplicit(Molecule m) {
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == 1 && a.getCharge() == 0 && a.getMassno() == 0 && a.getBondCount() == 1
                    && a.getLigand(0).getAtno() != 1 && a.getBond(0).getType() == 1) {
                MolAtom n = a.getLigand(0);
                int h = n.getImplicitHcount();
                m.removeAtom(a);
                n.setImplicitHcount(h + 1);
            }
        }
    }
}
