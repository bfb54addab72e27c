// Stand-in for the maker's MolBond: a bond of the editable graph in Molecule; the bond order
// (1, 2, 3) is kept in the low four bits of the flags.
package beldetia.struc;

public class MolBond {

    final MolAtom a1;
    final MolAtom a2;
    int flags = 1;

    public MolBond(MolAtom a1, MolAtom a2) {
        this.a1 = a1;
        this.a2 = a2;
    }

    public MolAtom getAtom1() {
        return a1;
    }

    public MolAtom getAtom2() {
        return a2;
    }

    public MolAtom getOtherAtom(MolAtom a) {
        return a == a1 ? a2 : a1;
    }

    public int getType() {
        return flags & 15;
    }

    public void setType(int type) {
        setFlags(type, 15);
    }

    /** Sets the bits of mask to those of f; the low four bits hold the bond order. */
    public void setFlags(int f, int mask) {
        int old = flags & 15;
        flags = (flags & ~mask) | (f & mask);
        if ((flags & 15) != old) {
            a1.fixedH = -1;
            a2.fixedH = -1;
        }
    }
}
