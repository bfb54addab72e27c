/*
 * Runs Bemis-Murcko clustering end to end in the order the program uses. Output actions get the
 * format factory, and then the clusterer built from it. The five inline structures are imported,
 * import is closed, and the actions run. checkLevels walks the three level roots and compares each
 * level's clusters, keyed by representant SMILES, with the expected sizes; it also checks parent
 * links and size sums. One test stores leaves and writes cluster and molecule files, and the other
 * stores none. The TemporaryFolder rule gives each test fresh files.
 */
package beldetia.clustering.jklustor.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.clustering.jklustor.backend.oa.ChemFormatFactory;
import beldetia.clustering.jklustor.backend.oa.IteratorWithException;
import beldetia.clustering.jklustor.backend.oa.OAWrClus;
import beldetia.clustering.jklustor.backend.oa.OAWrMols;
import beldetia.clustering.jklustor.backend.oa.OutputAction;
import beldetia.clustering.jklustor.logging.SimpleVLog;
import beldetia.clustering.jklustor.util.RAIterator;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.LogFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Structures imported into the cluster tree by Bemis-Murcko, as the program wires it.
 */
public class HCTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Five structures, one per line, and only the first is named. The sizes in checkLevels follow
     * from them. At level 1, toluene and ethylbenzene share benzene (size 2). At level 2,
     * methylcyclohexane joins them as cyclohexane (size 3).
     */
    private static final String INPUT = "Cc1ccccc1 toluene\nCCc1ccccc1\nCC1CCCCC1\nCCO\nc1ccc(cc1)-c1ccccc1\n";

    private static String u(String smi) throws Exception {
        return MolExporter.toFormat(MolImporter.importMol(smi), "smiles:u");
    }

    /** Sets up the actions and the clustering, imports INPUT, and performs the actions. */
    private static BemisMurcko cluster(ChemFormatFactory cff, SimpleVLog vlog, OutputAction... oas) throws Exception {
        for (OutputAction oa : oas) {
            oa.setupFF(cff);
        }
        // Each action has seen the factory through setupFF before the BemisMurcko is built from
        // it, and it sees the clusterer through setupClustor only once that exists.
        BemisMurcko bm = new BemisMurcko(cff);
        for (OutputAction oa : oas) {
            oa.setupClustor(bm);
        }
        // The input location here is inline text, not a file path; ChemFormatFactoryTest shows
        // iterateInput reading such text directly.
        cff.addInputLocation(INPUT);
        IteratorWithException<IteratorWithException<Molecule, IOException>, IOException> ii = cff.iterateMultipleInputs();
        int read = 0;
        while (ii.hasNext()) {
            // importMolecules returns the count read from one input; the sum over all inputs must
            // equal the five lines of INPUT.
            read += bm.getHC().importMolecules(ii.next(), vlog);
        }
        assertEquals(5, read);
        bm.getHC().notifyAllImportFinished();
        for (OutputAction oa : oas) {
            oa.perform(bm, vlog);
        }
        return bm;
    }

    /** Every level holds the expected frameworks, and sizes add up through the levels. */
    private static void checkLevels(BemisMurcko bm) throws Exception {
        HC hc = bm.getHC();
        // Pairs of representant SMILES and cluster size, one row per level. Each row sums to the
        // five inputs; for example, level 2 gives 3 + 1 + 1 = 5.
        String[][] expected = {
            {"c1ccccc1", "2", "C1CCCCC1", "1", "C", "1", "c1ccc(cc1)-c1ccccc1", "1"},
            {"C1CCCCC1", "3", "C", "1", "C1CCCCC1C1CCCCC1", "1"},
            {"C1CC1", "3", "C", "1", "C1CC1C1CC1", "1"}};
        for (int level = 1; level <= 3; level++) {
            TreeNodeEntityGroup root = hc.getLevelGroup(level);
            // Every level root holds all five structures, however they are split below it.
            assertEquals(5, root.size());
            Map<String, Integer> sizes = new HashMap<>();
            for (int i = 0; i < root.getSubtreeCount(); i++) {
                EntityGroup g = root.getSubtree(i);
                sizes.put(bm.getClusterRepresentantSmi().getPropertyString(g.properties()), g.size());
                // A cluster reached by walking the level root must be the very group that the tree
                // returns for its index.
                assertEquals(g, hc.getTree().getGroup(g.getIndex()));
                int parent = bm.getFirstParentID().getPropertyInt(g.properties());
                // Level-3 clusters are expected to have parent ID 0. At levels 1 and 2, the parent
                // ID names a group whose subtree sizes must add up to its own size and whose
                // subtrees include this cluster.
                if (level == 3) {
                    assertEquals(0, parent);
                } else {
                    HierarchicEntityGroup p = hc.getTree().getGroup(parent).getHierarchic();
                    int sum = 0;
                    for (int j = 0; j < p.getSubtreeCount(); j++) {
                        sum += p.getSubtree(j).size();
                    }
                    assertEquals(p.size(), sum);
                    assertTrue(p.iterateSubtrees().indexOf(g) >= 0);
                }
            }
            Map<String, Integer> want = new HashMap<>();
            for (int i = 0; i < expected[level - 1].length; i += 2) {
                // Expected SMILES pass through u so that they compare equal to the exported
                // representants.
                want.put(u(expected[level - 1][i]), Integer.valueOf(expected[level - 1][i + 1]));
            }
            assertEquals(want, sizes);
        }
        // Group 0 must be the level-1 root, and the level-2 root must also be reachable through
        // its group name.
        assertEquals(hc.getLevelGroup(1), hc.getTree().getGroup(0));
        assertEquals(hc.getLevelGroup(2), hc.getTree().getGroup("HC.LEVELGROUP.2"));
    }

    @Test
    public void storedLeavesAreGroupedAndWritten() throws Exception {
        ChemFormatFactory cff = new ChemFormatFactory();
        cff.setLeavesRequired();
        cff.setStoreIntermediate();
        // With a batch size of 2 over five structures, progress lines appear at 2, at 4 and at the
        // final 5, never at 3, as the verbose checks below expect.
        cff.setBatchSize(2);
        File clus = tmp.newFile("clus.smi");
        File mols = tmp.newFile("mols.smi");
        OutputAction wrclus = cff.createOutputAction(OAWrClus.class, "smiles:" + clus + ":lowest");
        OutputAction wrmols = cff.createOutputAction(OAWrMols.class, "smiles:" + mols);
        ByteArrayOutputStream verbose = new ByteArrayOutputStream();
        SimpleVLog vlog = new SimpleVLog(LogFactory.getLog(HCTest.class), new PrintStream(verbose, true), 1);
        BemisMurcko bm = cluster(cff, vlog, wrclus, wrmols);

        checkLevels(bm);
        HC hc = bm.getHC();
        assertEquals(5, hc.getLeavesCount());
        // With intermediates stored, leaf 3, the fourth input line, keeps CCO as its input SMILES.
        assertEquals("CCO", cff.getRetrieveLeaveIntermediate().getPropertyObject(hc.getTree().getLeaf(3)));
        // progress once per batch of 2, and for the last one
        String v = verbose.toString();
        assertTrue(v, v.contains("Leaves: 2 ") && v.contains("Leaves: 4 ") && v.contains("Leaves: 5 "));
        assertFalse(v, v.contains("Leaves: 3 "));

        List<String> cl = Files.readAllLines(clus.toPath());
        // Four lines, one for each of the four level-1 clusters listed in checkLevels.
        assertEquals(4, cl.size());
        // getGroup(1, query) finds the level-1 cluster whose representant is benzene. Its group
        // index must appear in that line with SIZE 2, for toluene and ethylbenzene.
        assertTrue(cl.toString(), cl.contains(u("c1ccccc1") + "\tID: " + hc.getGroup(1, query(bm, u("c1ccccc1"))).getIndex() + " SIZE: 2"));
        List<String> ml = Files.readAllLines(mols.toPath());
        // One line per input molecule: the SMILES, a tab, then the group ID and a single-digit
        // group size.
        assertEquals(5, ml.size());
        assertTrue(ml.toString(), ml.get(0).matches("\\S+\tGID: \\d+ GSIZE: \\d"));

        // the -vvv dump: the level roots, their clusters and the leaves under level 1
        StringBuffer sb = new StringBuffer();
        hc.getTree().toString(sb, 2, 2);
        String dump = sb.toString();
        assertTrue(dump, dump.startsWith("group 0 {firstparent=0, MRTree.GROUPNAME=HC.LEVELGROUP.1,"));
        // split with limit -1 keeps a trailing empty piece, so the piece count minus one counts
        // every occurrence of the leaf prefix, even one at the very end.
        assertEquals(dump, 5, dump.split("\n    leaf ", -1).length - 1);

        // A leaf added to and removed from a level-2 cluster is counted once by the level root.
        TreeNodeEntityGroup l2 = hc.getLevelGroup(2);
        // The root size goes from 5 to 6 on the add, and back to 5 when remove returns true.
        l2.getSubtree(0).add(hc.getTree().getLeaf(0));
        assertEquals(6, l2.size());
        assertTrue(l2.getSubtree(0).remove(hc.getTree().getLeaf(0)));
        assertEquals(5, l2.size());
        // addAll is refused on a group with an event handler, and leaves it empty.
        ArbitraryEntityGroup all = (ArbitraryEntityGroup) hc.getTree().select(MRTree.SELECT_EMPTY_ARBITRARY, true, "all");
        // The return value is unused; the call is made so that the group has the event handler the
        // comment above refers to.
        all.getEventHandler();
        try {
            all.addAll();
            fail();
        } catch (ConcurrentModificationException expected) {
        }
        assertEquals(0, all.size());
        // Streaming through the clusters, reset, then size(): the next one is the second.
        RAIterator<EntityGroup> it = hc.getLevelGroup(1).iterateSubtrees(null, null);
        it.next();
        it.next();
        it.reset();
        it.next();
        // Since the reset the cursor has consumed one of the four level-1 clusters, and size()
        // must report 4 without moving it.
        assertEquals(4, it.size());
        assertEquals(hc.getLevelGroup(1).getSubtree(1), it.next());
    }

    private static PQValue query(BemisMurcko bm, String smiles) {
        // Builds a lookup value for the representant SMILES property, the form getGroup(level,
        // value) takes.
        SimplePQValue q = new SimplePQValue(bm.crSmiles.getPropertyDescriptor());
        q.setStringValue(smiles);
        return q;
    }

    @Test
    public void withoutStoredLeavesPhantomsCountTheMembers() throws Exception {
        // Default factory: unlike the first test, it requires no leaves and stores no
        // intermediates.
        ChemFormatFactory cff = new ChemFormatFactory();
        File clus = tmp.newFile("clus.smi");
        OutputAction wrclus = cff.createOutputAction(OAWrClus.class, "smiles:" + clus);
        BemisMurcko bm = cluster(cff, null, wrclus);

        checkLevels(bm);
        // No leaves are stored, so the leaf count is 0 and the level root does not support get,
        // yet checkLevels still saw level sizes of 5.
        assertEquals(0, bm.getHC().getLeavesCount());
        assertFalse(bm.getHC().getLevelGroup(1).isGetSupported());
        // A cluster stored without a representant SMILES has no representant structure.
        assertNull(bm.getClusterRepresentantRaw().getPropertyObject(bm.addGroup(1, "x", null, null, null, null).properties()));
        // BM's preferred level: one above the finest
        assertEquals(3, Files.readAllLines(clus.toPath()).size());
    }
}
