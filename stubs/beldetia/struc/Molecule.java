// Stand-in for the maker's Molecule: an editable molecular graph (atoms, bonds, fragments,
// name and properties); toContainer() hands the structure on to CDK.
package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

public class Molecule implements Cloneable {

    private static final Aromaticity AROM = new Aromaticity(Aromaticity.Model.Daylight,
            Cycles.or(Cycles.all(), Cycles.all(6)));

    final List<MolAtom> atoms = new ArrayList<>();
    final List<MolBond> bonds = new ArrayList<>();
    private String name = "";
    private final LinkedHashMap<String, String> props = new LinkedHashMap<>();
    /** Coordinate dimension of the atoms: 0 (none), 2 or 3. */
    private int dim;

    public int getAtomCount() {
        return atoms.size();
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public int indexOf(MolAtom a) {
        return atoms.indexOf(a);
    }

    /** Adds a bond between two atoms of this molecule. */
    public void add(MolBond b) {
        bonds.add(b);
        b.a1.bonds.add(b);
        b.a2.bonds.add(b);
        b.a1.fixedH = -1;
        b.a2.fixedH = -1;
    }

    public void removeBond(MolBond b) {
        if (bonds.remove(b)) {
            b.a1.bonds.remove(b);
            b.a2.bonds.remove(b);
            b.a1.fixedH = -1;
            b.a2.fixedH = -1;
        }
    }

    /** Removes the atom with its bonds. */
    public void removeAtom(MolAtom a) {
        while (!a.bonds.isEmpty()) {
            removeBond(a.bonds.get(a.bonds.size() - 1));
        }
        atoms.remove(a);
    }

    public void removeAtom(int i) {
        removeAtom(atoms.get(i));
    }

    public int getImplicitHcount() {
        int h = 0;
        for (MolAtom a : atoms) {
            h += a.getImplicitHcount();
        }
        return h;
    }

    private IdentityHashMap<MolAtom, Integer> index() {
        IdentityHashMap<MolAtom, Integer> idx = new IdentityHashMap<>();
        for (int i = 0; i < atoms.size(); i++) {
            idx.put(atoms.get(i), i);
        }
        return idx;
    }

    /** Fragment number of each atom, fragments numbered in order of their first atom. */
    private int[] fragIds() {
        IdentityHashMap<MolAtom, Integer> idx = index();
        int[] f = new int[atoms.size()];
        Arrays.fill(f, -1);
        int n = 0;
        for (int i = 0; i < f.length; i++) {
            if (f[i] < 0) {
                List<MolAtom> stack = new ArrayList<>();
                stack.add(atoms.get(i));
                f[i] = n;
                while (!stack.isEmpty()) {
                    MolAtom a = stack.remove(stack.size() - 1);
                    for (MolAtom l : a.getLigands()) {
                        int j = idx.get(l);
                        if (f[j] < 0) {
                            f[j] = n;
                            stack.add(l);
                        }
                    }
                }
                n++;
            }
        }
        return f;
    }

    /** Number of connected fragments; the type argument is not used. */
    public int getFragCount(int type) {
        int[] f = fragIds();
        return f.length == 0 ? 0 : Arrays.stream(f).max().getAsInt() + 1;
    }

    /** The fragments as selections of this molecule's own atoms. */
    public SelectionMolecule[] findFrags() {
        int[] f = fragIds();
        SelectionMolecule[] s = new SelectionMolecule[getFragCount(0)];
        for (int i = 0; i < s.length; i++) {
            s[i] = new SelectionMolecule();
        }
        for (int i = 0; i < f.length; i++) {
            s[f[i]].atoms.add(atoms.get(i));
        }
        return s;
    }

    /** The fragments as new molecules; this molecule is left as it is. */
    public Molecule[] convertToFrags() {
        SelectionMolecule[] s = findFrags();
        Molecule[] m = new Molecule[s.length];
        for (int i = 0; i < s.length; i++) {
            m[i] = copyOf(s[i].atoms);
        }
        return m;
    }

    /** A new molecule of the given atoms and the bonds among them. */
    private Molecule copyOf(List<MolAtom> sel) {
        Molecule m = new Molecule();
        m.dim = dim;
        IdentityHashMap<MolAtom, MolAtom> map = new IdentityHashMap<>();
        for (MolAtom a : sel) {
            MolAtom c = new MolAtom(a);
            map.put(a, c);
            m.atoms.add(c);
        }
        for (MolBond b : bonds) {
            if (map.containsKey(b.a1) && map.containsKey(b.a2)) {
                MolBond c = new MolBond(map.get(b.a1), map.get(b.a2));
                c.flags = b.flags;
                m.bonds.add(c);
                c.a1.bonds.add(c);
                c.a2.bonds.add(c);
            }
        }
        return m;
    }

    @Override
    public Molecule clone() {
        Molecule m = copyOf(atoms);
        m.name = name;
        m.props.putAll(props);
        return m;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPropertyCount() {
        return props.size();
    }

    public String getPropertyKey(int i) {
        return new ArrayList<>(props.keySet()).get(i);
    }

    public void setProperty(String key, String value) {
        props.put(key, value);
    }

    /** The properties, live: key to value. */
    public LinkedHashMap<String, String> properties() {
        return props;
    }

    public void clearProperties() {
        props.clear();
    }

    /**
     * The structure as a new CDK container: Kekulé bond orders, implicit hydrogens set,
     * aromaticity perceived (daylight model), coordinates if the molecule has them, and the name
     * as title.
     */
    public IAtomContainer toContainer() {
        IAtomContainer c = SilentChemObjectBuilder.getInstance().newAtomContainer();
        for (MolAtom a : atoms) {
            IAtom ca = c.newAtom(a.atno);
            ca.setFormalCharge(a.charge);
            ca.setImplicitHydrogenCount(a.getImplicitHcount());
            if (a.massno > 0) {
                ca.setMassNumber(a.massno);
            }
            if (dim == 2) {
                ca.setPoint2d(new Point2d(a.x, a.y));
            } else if (dim == 3) {
                ca.setPoint3d(new Point3d(a.x, a.y, a.z));
            }
        }
        IdentityHashMap<MolAtom, Integer> idx = index();
        for (MolBond b : bonds) {
            int t = b.getType();
            c.newBond(c.getAtom(idx.get(b.a1)), c.getAtom(idx.get(b.a2)),
                    t == 2 ? IBond.Order.DOUBLE : t == 3 ? IBond.Order.TRIPLE : IBond.Order.SINGLE);
        }
        try {
            AROM.apply(c);
        } catch (CDKException e) {
            // left without aromaticity flags
        }
        if (name != null && !name.isEmpty()) {
            c.setTitle(name);
        }
        return c;
    }

    /**
     * A molecule of a CDK container: aromatic bonds without order are kekulized first, the
     * container's hydrogen counts are kept where they differ from the default valence, the title
     * becomes the name and the other properties (except "cdk:" ones) the properties.
     */
    public static Molecule fromContainer(IAtomContainer c) throws CDKException {
        boolean unset = false;
        for (IAtom a : c.atoms()) {
            // an atom of MDL aromatic bonds comes without hydrogen count: one double bond assumed
            int sum = 0, arom = 0;
            for (IBond b : c.getConnectedBondsList(a)) {
                boolean u = b.getOrder() == null || b.getOrder() == IBond.Order.UNSET;
                sum += u ? 1 : b.getOrder().numeric();
                arom = u ? 1 : arom;
            }
            unset |= arom > 0;
            if (a.getImplicitHydrogenCount() == null) {
                a.setImplicitHydrogenCount(MolAtom.defaultH(a.getAtomicNumber() == null ? 0 : a.getAtomicNumber(),
                        a.getFormalCharge() == null ? 0 : a.getFormalCharge(), sum + arom));
            }
        }
        if (unset) {
            try {
                Kekulization.kekulize(c);
            } catch (IllegalArgumentException e) {
                throw new CDKException(e.getMessage(), e);
            }
        }
        Molecule m = new Molecule();
        boolean d2 = c.getAtomCount() > 0, d3 = d2;
        for (IAtom ca : c.atoms()) {
            MolAtom a = new MolAtom(ca.getAtomicNumber() == null ? 0 : ca.getAtomicNumber());
            a.charge = ca.getFormalCharge() == null ? 0 : ca.getFormalCharge();
            a.massno = ca.getMassNumber() == null ? 0 : ca.getMassNumber();
            d2 &= ca.getPoint2d() != null;
            d3 &= ca.getPoint3d() != null;
            if (ca.getPoint2d() != null) {
                a.x = ca.getPoint2d().x;
                a.y = ca.getPoint2d().y;
            } else if (ca.getPoint3d() != null) {
                a.x = ca.getPoint3d().x;
                a.y = ca.getPoint3d().y;
                a.z = ca.getPoint3d().z;
            }
            m.atoms.add(a);
        }
        m.dim = d2 ? 2 : d3 ? 3 : 0;
        for (IBond cb : c.bonds()) {
            MolBond b = new MolBond(m.atoms.get(c.indexOf(cb.getBegin())), m.atoms.get(c.indexOf(cb.getEnd())));
            b.flags = cb.getOrder().numeric();
            m.add(b);
        }
        for (int i = 0; i < m.atoms.size(); i++) {
            Integer h = c.getAtom(i).getImplicitHydrogenCount();
            if (h != null) {
                m.atoms.get(i).setImplicitHcount(h);
            }
        }
        if (c.getTitle() != null) {
            m.name = c.getTitle();
        }
        c.getProperties().forEach((k, v) -> {
            if (v != null && !String.valueOf(k).startsWith("cdk:")) {
                m.props.put(String.valueOf(k), String.valueOf(v));
            }
        });
        return m;
    }
}
