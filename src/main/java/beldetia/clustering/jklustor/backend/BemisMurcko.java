/*
 * Clusters molecules by Bemis-Murcko frameworks on a three-level hierarchy. The constructor picks
 * what the base class stores, adds one HC level per reduction level beyond the first, and
 * registers a callback on the HC. For each new leaf, the callback reduces the raw molecule into a
 * series of frameworks: the scaffold with its atom and bond types, the same scaffold as all-carbon
 * single bonds, and that scaffold with chain atoms contracted. It writes each one as unique SMILES
 * and walks from the most generic to the most specific, finding or creating a group at each level
 * under the previous group, and it adds the leaf to the most specific group.
 * SimpleBMFrameworkReduction keeps its working molecule in a field, so all reduce calls on one
 * instance share it, while CalculatorFrameworkReduction wraps a calculator plugin as a single
 * level.
 */
package beldetia.clustering.jklustor.backend;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.clustering.jklustor.backend.oa.ChemFormatFactory;
import beldetia.clustering.jklustor.backend.oa.OALevelSelect;
import beldetia.core.calculations.BondClassifier;
import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.util.ArrayUtils;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Makes a single level BM and adds default accessor mechanisms for all descriptors
 */
public class BemisMurcko extends ClustorImpl {

    static final Log log = LogFactory.getLog(BemisMurcko.class);
    /**
     * Three levels, so the callback fills group levels 1 to 3.
     */
    private final FrameworkReduction fw = new SimpleBMFrameworkReduction();

    public BemisMurcko(ChemFormatFactory ff) {
        super(ff, 2);
        //join compute final set of murcko strings for debugging
        setStoreClusterRepresentantIntermediate();
        //store parent mapping for upstream caching
        setStoreFirstParentID();
        //store parent mapping for ClML caching
        if (ff.isLeavesStored()) {
            setStoreLeavesFirstParentID();
        }
        //first level is already added
        for (int i = 1; i < fw.getLevelCount(); i++) {
            // With three reduction levels this runs for i = 1 and 2.
            getHC().addLevel();
        }
        if (log.isTraceEnabled()) {
            log.trace("construct BemisMurcko");
        }
        HC.Callback<Molecule> ccb = new HC.Callback<Molecule>(0) {

            @Override
            public void processNewLeaf(Entity node, Entity rawnode, Molecule rawmol) {
                super.processNewLeaf(node, rawnode, rawmol);
                if (log.isTraceEnabled()) {
                    log.trace("processNewLeaf() node: " + node);
                }
                // Index 0 is the most specific framework and the last index the most generic.
                Molecule[] bmf = fw.reduce(rawmol);
                String[] smi = new String[bmf.length];
                if (log.isTraceEnabled()) {
                    log.trace("Original:\n" + MolExporter.toFormat(rawmol, "sdf"));
                    for (int i = 0; i < bmf.length; i++) {
                        log.trace("BMF " + i + ":\n" + MolExporter.toFormat(bmf[i], "sdf"));
                    }
                }
                for (int i = 0; i < bmf.length; i++) {
                    smi[i] = MolExporter.toFormat(bmf[i], "smiles:u");
                    if (smi[i] == null) {
                        // Every level still gets a string key for the group lookup below.
                        smi[i] = "";
                    }
                }
                if (log.isTraceEnabled()) {
                    log.trace("..Murcko smiles series: " + ArrayUtils.sel(smi));
                }
                EntityGroup g = null;
                // Walks from generic to specific: with three frameworks, i = 2 finds or makes the
                // level-3 group, i = 1 searches only under it at level 2, and i = 0 does the same
                // at level 1.
                for (int i = smi.length - 1; i >= 0; i--) {
                    SimplePQValue gq = new SimplePQValue(crSmiles.getPropertyDescriptor());
                    gq.setStringValue(smi[i]);
                    if (g == null) {
                        // At the top level the lookup is by SMILES across the whole level, so all
                        // molecules sharing the most generic framework meet in one group.
                        g = hc.getGroup(i + 1, gq);//first smile, join with the base level root
                        if (g == null) {
                            if (log.isTraceEnabled()) {
                                log.trace("..Alloc new top level groupgroup");
                            }
                            g = BemisMurcko.this.addGroup(i + 1, "murckogroup", bmf[i], smi[i], null, null);
                        }
                    } else {
                        // The search is limited to the children of g, so the same SMILES under two
                        // different parents yields two separate groups.
                        EntityGroup gn = hc.getGroup(g.getHierarchic(), gq);
                        if (gn == null) {
                            gn = BemisMurcko.this.addGroup(i + 1, "murckogroup", bmf[i], smi[i], null, null);
                            g.getHierarchic().AddSubtree(gn);
                            if (isFirstParentIDStored()) {
                                // Records the parent's index on the new child for upstream lookup.
                                firstParent.setPropertyInt(gn.properties(), g.getIndex());
                            }
                        }
                        g = gn;
                    }
                }
                // After the loop, g is the level-1 group from smi[0], the least generalised
                // framework.
                g.add(node);
                if (isLeavesFirstParentIDStored()) {
                    setFirstParentAssociation(node, g);
                }
                if (log.isTraceEnabled()) {
                    log.trace("..finished.");
                }
            }
        };//parent is group 0 by default.
        getHC().addRMDecorator(ccb);
    }

    public String getShortName() {
        return "BM";
    }

    public String getLongName() {
        return "Bemis and Murcko framework based clustering";
    }

    public String getClusteringSummary() {
        return "Single level BM clustering using default framework reduction";
    }
    OALevelSelect prefl = OALevelSelect.parseStatement("finest-1");

    public OALevelSelect getPreferredLevel() {
        return prefl;
    }

    public interface FrameworkReduction {

        /**
         * generated a series of frameworks by the ordered importance
         */
        public Molecule[] reduce(Molecule input);

        /**
         * Multi step framework reduction creates a hierarchy multiple levels and each can be related to 
         * hyerarchic retrieval in Jklustor
         */
        public int getLevelCount();
    }

    public static class CalculatorFrameworkReduction implements FrameworkReduction {

        CalculatorPlugin calc;

        public CalculatorFrameworkReduction(CalculatorPlugin calc) {
            this.calc = calc;
        }

        public Molecule[] reduce(Molecule input) {
            // Works on a clone so that standardizing leaves the caller's molecule as it was.
            Molecule m = input.clone();
            this.calc.standardize(m);
            try {
                this.calc.setMolecule(m);
                this.calc.run();
                return new Molecule[]{calc.getResultMolecule()};
            } catch (Exception e) {
                // On any exception the trace is printed and the method returns null instead of an
                // array.
                System.err.println("Exception: " + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        public int getLevelCount() {
            return 1;
        }
    }

    /**
     * Basic Bemis-Murko algorithm implementation
     */
    public static class SimpleBMFrameworkReduction implements FrameworkReduction {

        protected Molecule bmf;
        private final BondClassifier bc = new BondClassifier();

        /**
         * Moves explicit hydrogens to implicit and clears charge, flags, query properties and
         * labels on each atom; when asked, it also sets every atom to carbon (atomic number 6) and
         * every bond to type 1.
         */
        protected void generalize(boolean keepAtomTypes, boolean keepBondTypes) {
            Hydrogenize.convertExplicitHToImplicit(bmf);
            for (int i = 0; i < bmf.getAtomCount(); i++) {
                MolAtom ma = bmf.getAtom(i);
                ma.setCharge(0);
                ma.setFlags(0);
                ma.clearQProps();
                ma.clearExtraLabel();
                ma.clear();
                if (!keepAtomTypes) {
                    ma.setAtno(6);
                }
            }
            for (int i = 0; i < bmf.getBondCount(); i++) {
                MolBond mb = bmf.getBond(i);
                mb.setFlags(0, -16);
                if (!keepBondTypes) {
                    mb.setType(1);
                }
            }
        }

        /**
         * Repeatedly contracts an atom with exactly two bonds into a direct bond between its
         * neighbours, rescanning from the start after each change because removal shifts the atom
         * indices. For example, an all-carbon six-membered ring shrinks to five, four and then
         * three atoms, and stops there because each atom's neighbours are already bonded.
         */
        private void reduceGraph() {
            boolean found = true;
            while (found) {
                found = false;
                for (int i = 0; !found && (i < bmf.getAtomCount()); i++) {
                    MolAtom ai = bmf.getAtom(i);
                    if (ai.getBondCount() == 2) {
                        MolAtom a1 = ai.getLigand(0);
                        MolAtom a2 = ai.getLigand(1);
                        // Contraction is skipped when the neighbours are already bonded, so no
                        // second bond is added between them.
                        if (a1.getBondTo(a2) == null) {
                            bmf.add(new MolBond(a1, a2));
                            bmf.removeBond(ai.getBond(0));
                            bmf.removeBond(ai.getBond(0)); // the first removal moved the other bond to index 0
                            bmf.removeAtom(ai);
                            found = true;
                        }
                    }
                }
            }
        }

        /**
         * With keepStub false, atoms with one bond are peeled off until none are left, so a chain
         * shrinks atom by atom; toluene, for example, loses its methyl. Each removal restarts the
         * scan.
         */
        private void removeSideChains(boolean keepStub) {
            bc.classify(bmf);
            boolean found = true;
            while (found) {
                found = false;
                for (int i = 0; !found && (i < bmf.getAtomCount()); i++) {
                    if (bmf.getAtom(i).getBondCount() == 1) {
                        if (keepStub) {
                            MolAtom n = bmf.getAtom(i).getLigand(0);
                            // In stub mode, a one-bond atom is removed only when its neighbour
                            // also has a single bond, that is, an isolated two-atom piece.
                            if (n.getBondCount() == 1) {
                                bmf.removeAtom(i);
                                found = true;
                            }
                        } else {
                            bmf.removeAtom(i);
                            found = true;
                        }
                    } else {
                        if (keepStub) {
                            // Counts the neighbours that have more than one bond and blanks them
                            // out of the array; if there is at most one, the remaining terminal
                            // neighbours are removed.
                            int nmn = 0;
                            MolAtom ai = bmf.getAtom(i);
                            MolAtom[] ligands = ai.getLigands();
                            for (int j = 0; j < ligands.length; j++) {
                                if (ligands[j].getBondCount() > 1) {
                                    nmn++;
                                    ligands[j] = null;
                                    if (nmn > 1) {
                                        break;//stop at the first chain sprouting
                                    }
                                }
                            }
                            if (nmn <= 1) {
                                for (int j = 0; j < ligands.length; j++) {
                                    if (ligands[j] != null) {
                                        bmf.removeAtom(ligands[j]);
                                        found = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Keeps the largest fragment by heavy atoms plus implicit hydrogens. On equal size the
         * earlier fragment stays, since only a strictly larger one replaces it.
         */
        private void removeSmallFragments() {
            Molecule[] frags = bmf.convertToFrags();
            if (frags.length > 0) {
                bmf = frags[0];
                int bmfs = bmf.getAtomCount() + bmf.getImplicitHcount();
                for (int i = 1; i < frags.length; i++) {
                    int fs = frags[i].getAtomCount() + frags[i].getImplicitHcount();
                    if (fs > bmfs) {
                        bmf = frags[i];
                        bmfs = fs;
                    }
                }
            }
        }

        public int getLevelCount() {
            return 3;
        }

        /**
         * generate the Bemis Murcko fragments by an order of importance
         * @return series of fragments
         */
        public Molecule[] reduce(Molecule input) {
            // Fills the three levels in order: the largest fragment with side chains stripped,
            // then the same scaffold genericised, then that scaffold with chain atoms contracted.
            Molecule[] ret = new Molecule[3];
            bmf = input.clone();
            bmf.clearProperties();
            removeSmallFragments();
            generalize(true, true);
            removeSideChains(false);
            // A molecule without rings peels down to a single atom, and setting it to carbon gives
            // every such molecule the same framework.
            if (bmf.getAtomCount() == 1) {
                bmf.getAtom(0).setAtno(6);
            }
            // Cloned because bmf is changed further below; ret[2] keeps the working molecule
            // itself, and the next reduce call replaces that molecule with a fresh clone.
            ret[0] = bmf.clone();
            //generate the most generic framework for the above outcomes
            generalize(false, false);
            ret[1] = bmf.clone();
            reduceGraph();
            ret[2] = bmf;
            return ret;
        }
    }
}
