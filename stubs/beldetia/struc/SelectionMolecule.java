// Stand-in for the maker's SelectionMolecule: a selection of atoms of a Molecule (a fragment
// found by Molecule.findFrags), holding the molecule's own atom objects.
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class SelectionMolecule {

    final List<MolAtom> atoms = new ArrayList<>();

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }
}
