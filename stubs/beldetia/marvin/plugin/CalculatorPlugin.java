// Stand-in for the maker's CalculatorPlugin: the base of a calculation that takes a molecule,
// runs, and gives a result molecule.
package beldetia.marvin.plugin;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.Molecule;

public abstract class CalculatorPlugin {

    /** Prepares the input in place: explicit hydrogens become implicit. */
    public void standardize(Molecule m) {
        Hydrogenize.convertExplicitHToImplicit(m);
    }

    public abstract void setMolecule(Molecule m) throws Exception;

    public abstract void run() throws Exception;

    public abstract Molecule getResultMolecule();
}
