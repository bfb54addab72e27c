/*
 * Checks that the simple Bemis-Murcko reduction turns one structure into three frameworks, most
 * specific first, and compares them as unique SMILES so that atom order and notation do not
 * matter. levels runs the reduction and exports each framework, and u normalizes a hand-written
 * expected SMILES the same way, so both sides of every assertion come from the same exporter.
 */
package beldetia.clustering.jklustor.backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * The three framework levels of the simple Bemis-Murcko reduction.
 */
public class BemisMurckoTest {

    /** Unique SMILES of the frameworks of smi, most specific first. */
    private static String[] levels(String smi) throws Exception {
        Molecule[] f = new BemisMurcko.SimpleBMFrameworkReduction().reduce(MolImporter.importMol(smi));
        String[] u = new String[f.length];
        for (int i = 0; i < f.length; i++) {
            u[i] = MolExporter.toFormat(f[i], "smiles:u");
        }
        return u;
    }

    private static String u(String smi) throws Exception {
        return MolExporter.toFormat(MolImporter.importMol(smi), "smiles:u");
    }

    @Test
    public void reduceGivesThreeLevels() throws Exception {
        String[] toluene = levels("Cc1ccccc1");
        // Worked case for toluene: level 1 keeps the aromatic ring, level 2 the saturated
        // all-carbon ring, and level 3 shrinks that ring to a three-membered one.
        assertArrayEquals(new String[] {u("c1ccccc1"), u("C1CCCCC1"), u("C1CC1")}, toluene);
        // Ethylbenzene differs from toluene only in its chain substituent, which the reduction
        // drops, so all three levels must match toluene's.
        assertArrayEquals(toluene, levels("CCc1ccccc1"));
        // acyclic: a lone atom that becomes carbon
        assertArrayEquals(new String[] {u("C"), u("C"), u("C")}, levels("CCO"));
        // the salt keeps its larger part; the charge is cleared
        String[] salt = levels("[Cl-].C[NH+]1CCC(CC1)c1ccccc1");
        // Only levels 1 and 3 of the salt are checked: the phenyl-piperidine framework, and then
        // both rings reduced to linked three-membered carbon rings.
        assertEquals(u("c1ccc(cc1)C1CCNCC1"), salt[0]);
        assertEquals(u("C1CC1C1CC1"), salt[2]);
    }
}
