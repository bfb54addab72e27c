// Stand-in for the maker's MolAtom: an atom of the editable graph in Molecule; its implicit
// hydrogen count follows the default valence of its element and charge after each edit.
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class MolAtom {

    int atno;
    int charge;
    int massno;
    /** Hydrogen count read with the atom when it differs from the default valence, else -1. */
    int fixedH = -1;
    double x, y, z;
    final List<MolBond> bonds = new ArrayList<>();

    public MolAtom(int atno) {
        this.atno = atno;
    }

    MolAtom(MolAtom a) {
        atno = a.atno;
        charge = a.charge;
        massno = a.massno;
        fixedH = a.fixedH;
        x = a.x;
        y = a.y;
        z = a.z;
    }

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
        fixedH = -1;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
        fixedH = -1;
    }

    /** This stand-in keeps no atom flags, so there is nothing to set. */
    public void setFlags(int flags) {
    }

    /** This stand-in reads no query properties, so there is nothing to clear. */
    public void clearQProps() {
    }

    /** This stand-in keeps no atom labels, so there is nothing to clear. */
    public void clearExtraLabel() {
    }

    /** Drops the isotope and a hydrogen count read with the atom, so the default valence applies. */
    public void clear() {
        massno = 0;
        fixedH = -1;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public MolAtom getLigand(int i) {
        return bonds.get(i).getOtherAtom(this);
    }

    public MolAtom[] getLigands() {
        MolAtom[] l = new MolAtom[bonds.size()];
        for (int i = 0; i < l.length; i++) {
            l[i] = getLigand(i);
        }
        return l;
    }

    public MolBond getBondTo(MolAtom a) {
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this) == a) {
                return b;
            }
        }
        return null;
    }

    public int getMassno() {
        return massno;
    }

    /** Keeps the count as fixed while it differs from the default valence, until the next edit. */
    public void setImplicitHcount(int h) {
        fixedH = -1;
        if (getImplicitHcount() != h) {
            fixedH = h;
        }
    }

    /** Implicit hydrogens: the read count if fixed, else the lowest default valence that fits. */
    public int getImplicitHcount() {
        if (fixedH >= 0) {
            return fixedH;
        }
        int sum = 0;
        for (MolBond b : bonds) {
            sum += b.getType();
        }
        return defaultH(atno, charge, sum);
    }

    static int defaultH(int atno, int charge, int sum) {
        if (atno == 1) {
            return charge == 0 && sum == 0 ? 1 : 0;
        }
        int g;
        switch (atno) {
            case 5: g = 13; break;
            case 6: case 14: g = 14; break;
            case 7: case 15: case 33: g = 15; break;
            case 8: case 16: case 34: g = 16; break;
            case 9: case 17: case 35: case 53: g = 17; break;
            default: return 0;
        }
        g -= charge; // a charged atom takes the valence of its isoelectronic neighbour
        if (g < 13 || g > 17) {
            return 0;
        }
        int v = g == 13 ? 3 : g == 14 ? 4 : 18 - g;
        // only elements below the second period expand their valence in steps of two
        while (v < sum && atno > 10 && g > 14 && v < g - 10) {
            v += 2;
        }
        return Math.max(0, v - sum);
    }
}
