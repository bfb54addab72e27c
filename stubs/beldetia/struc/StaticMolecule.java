// Stand-in for the maker's StaticMolecule: an unchangeable snapshot of a Molecule, kept for
// repeated searches.
package beldetia.struc;

public class StaticMolecule {

    private final Molecule m;

    public StaticMolecule(Molecule m) {
        this.m = m.clone();
    }

    /** A new editable copy. */
    public Molecule toMolecule() {
        return m.clone();
    }

    public int getAtomCount() {
        return m.getAtomCount();
    }
}
