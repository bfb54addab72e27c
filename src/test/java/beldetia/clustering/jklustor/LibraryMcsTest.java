/*
 * Runs LibraryMCS clustering on three related series and six unrelated structures, 20 in all, then
 * parses the cluster and member lines. repr maps a cluster ID to its representant, and members
 * records each member's SMILES, GID and GSIZE. These are checked against the series each structure
 * comes from, using series and mol. Further tests cover the libmcs options, a descriptor that
 * conflicts with the method, empty input and refused options.
 */
package beldetia.clustering.jklustor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.clustering.jklustor.JKlustorCli.CommandLineConfigurationException;
import beldetia.clustering.jklustor.backend.LibraryMCS;
import beldetia.formats.MolImporter;
import beldetia.struc.StaticMolecule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * LibraryMCS clustering (-c libmcs) through JKlustorCli.run on three series whose scaffolds have
 * more than nine bonds (anilinoquinazolines, biphenyl sulfonamides, piperazinyl benzimidazoles)
 * and six unrelated structures (the last row).
 */
public class LibraryMcsTest extends CliCapture {

    /**
     * Row sizes 5, 5, 4 and 6 give the 20 structures that every lines call adds after its
     * arguments.
     */
    static final String[][] SERIES = {
        {"c1ccc(Nc2ncnc3ccccc23)cc1", "Clc1cccc(Nc2ncnc3ccccc23)c1", "COc1cc2ncnc(Nc3ccccc3)c2cc1OC",
            "Cc1ccc(Nc2ncnc3ccccc23)cc1F", "Brc1ccc(Nc2ncnc3ccc(C)cc23)cc1"},
        {"NS(=O)(=O)c1ccc(-c2ccccc2)cc1", "CNS(=O)(=O)c1ccc(-c2ccccc2)cc1", "NS(=O)(=O)c1ccc(-c2ccc(Cl)cc2)cc1",
            "NS(=O)(=O)c1ccc(-c2cccc(O)c2)cc1", "CC(C)NS(=O)(=O)c1ccc(-c2ccccc2)cc1"},
        {"c1ccc2[nH]c(N3CCNCC3)nc2c1", "CN1CCN(c2nc3ccccc3[nH]2)CC1", "Clc1ccc2[nH]c(N3CCNCC3)nc2c1",
            "CCN1CCN(c2nc3ccccc3[nH]2)CC1"},
        {"CCO", "CC(=O)Oc1ccccc1C(=O)O", "Cn1cnc2c1c(=O)n(C)c(=O)n2C", "OC1CCCCC1", "CCCCCC", "c1ccncc1"}};

    /** Runs with the arguments then every structure, and returns the lines written. */
    List<String> lines(String... args) throws Exception {
        List<String> a = new ArrayList<>(Arrays.asList(args));
        for (String[] s : SERIES) {
            a.addAll(Arrays.asList(s));
        }
        return Arrays.asList(run(a.toArray(new String[0])).split("\n"));
    }

    /**
     * Returns the row index of a structure. Index 3 is the unrelated row, and an unknown SMILES
     * fails the test.
     */
    static int series(String smiles) {
        for (int i = 0; i < SERIES.length; i++) {
            if (Arrays.asList(SERIES[i]).contains(smiles)) {
                return i;
            }
        }
        throw new AssertionError(smiles);
    }

    static StaticMolecule mol(String smiles) throws Exception {
        return new StaticMolecule(MolImporter.importMol(smiles));
    }

    /** Sum of the SIZE fields of the cluster lines. */
    static int total(List<String> lines) {
        // Only wrclus lines carry "\tID: ", so member and statistics lines are skipped.
        return lines.stream().filter(l -> l.contains("\tID: "))
                .mapToInt(l -> Integer.parseInt(l.substring(l.indexOf("SIZE: ") + 6).trim())).sum();
    }

    @Test
    public void defaultRunGroupsEachSeriesApart() throws Exception {
        // The actions print in order: the lowest-level clusters, then the members at the lowest
        // level, the members at the upper level and the statistics.
        List<String> out = lines("-c", "libmcs", "-o", "wrclus:smiles:-:lowest", "-o", "wrmols:smiles:-:lowest",
                "-o", "wrmols:smiles:-:upper", "-o", "wrstat");
        Map<String, String> repr = new HashMap<>();
        List<String[]> members = new ArrayList<>();
        for (String l : out) {
            if (l.contains("\tID: ")) {
                repr.put(l.replaceAll(".*\tID: (\\d+) .*", "$1"), l.substring(0, l.indexOf('\t')));
            } else if (l.contains("\tGID: ")) {
                // Each member is kept as {SMILES, GID, GSIZE}, with the GSIZE taken as the text
                // after "GSIZE: ".
                members.add(new String[]{l.substring(0, l.indexOf('\t')), l.replaceAll(".*GID: (\\d+) .*", "$1"),
                    l.replaceAll(".*GSIZE: ", "")});
            }
        }
        // Each wrmols action writes all 20 structures, so 40 lines are expected.
        assertEquals(out.toString(), 40, members.size());
        // level 1: one series per group, its representant in every member; the unrelated alone
        Map<String, Integer> seriesOf = new HashMap<>();
        LibraryMCS.DefaultSSS sss = new LibraryMCS.DefaultSSS();
        // The first 20 member lines come from the lowest-level action.
        for (String[] m : members.subList(0, 20)) {
            int s = series(m[0]);
            // The first member seen in a group fixes that group's series, and every later member
            // of the group must match it.
            assertEquals(m[0], seriesOf.computeIfAbsent(m[1], g -> s), (Integer) s);
            // Groups of size 1 are exactly the unrelated row.
            assertEquals(m[0], s == 3, m[2].equals("1"));
            assertTrue(m[0], sss.contains(mol(repr.get(m[1])), mol(m[0])));
        }
        // the top level: each series whole in one group of its own
        Map<Integer, Set<String>> top = new HashMap<>();
        // The second 20 lines are the upper level, and each series must map to a single GID there.
        for (String[] m : members.subList(20, 40)) {
            top.computeIfAbsent(series(m[0]), s -> new HashSet<>()).add(m[1]);
        }
        for (int s = 0; s < 3; s++) {
            assertEquals(1, top.get(s).size());
        }
        // Three series groups plus six singletons make 9 distinct groups.
        assertEquals(9, members.subList(20, 40).stream().map(m -> m[1]).distinct().count());
        assertTrue(out.contains("Level count:     2"));
    }

    /**
     * The 20-second timeout turns a run that never ends into a failure.
     */
    @Test(timeout = 20000)
    public void optionsDescriptorAndEmptyInput() throws Exception {
        // Disconnected: the quinoline and the phenyl of two structures with different links.
        List<String> out = lines("-c", "libmcs:lookahead=3;connected=false;searchmode=FAST;mincomponentsize=2",
                "-o", "wrclus:smiles:-:lowest", "c1ccc(cc1)OCc1ccc2ncccc2c1", "c1ccc(cc1)C(=O)Nc1ccc2ncccc2c1");
        // The common part of the two extras is the phenyl and quinoline fragments joined by '.',
        // as a cluster of 2.
        assertTrue(out.toString(), out.stream().anyMatch(l -> l.matches("c1ccccc1\\.c1ccc2ncccc2c1\tID: \\d+ SIZE: 2")));
        assertEquals(22, total(out));
        // A descriptor that does not keep containment (ECFP) is kept with a warning; each pair
        // still joins its group, so the run ends.
        StringBuilder warn = new StringBuilder();
        // A handler on the LibraryMCS logger collects the warning messages and is removed in
        // finally.
        Logger log = Logger.getLogger(LibraryMCS.class.getName());
        Handler h = new Handler() {
            public void publish(LogRecord r) {
                warn.append(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        log.addHandler(h);
        try {
            // Even with ECFP, all 20 structures must end in clusters.
            assertEquals(20, total(lines("-d", "ecfp", "-c", "libmcs")));
        } finally {
            log.removeHandler(h);
        }
        assertTrue(warn.toString(), warn.toString().contains("Descriptor already set") && warn.toString().contains("Set: ECFP"));
        // A new empty file has no records, so nothing is printed.
        File empty = File.createTempFile("empty", ".smi");
        empty.deleteOnExit();
        assertEquals("", run("-c", "libmcs", empty.getPath()));
    }

    @Test
    public void badOptionsAreRefused() throws Exception {
        // Each pair is an option string and the message it must be refused with. A second ':'
        // starts a parameter that is not known.
        String[][] cases = {{"lookahead=0", "Invalid lookahead size: 0"},
            {"foo=1", "Unknown or invalid libmcs clustering option foo=1"},
            {"lookahead=x", "Unknown or invalid libmcs clustering option lookahead=x"},
            {"lookahead=3:x", "Unknown or invalid libmcs clustering parameter x"}};
        for (String[] c : cases) {
            try {
                run("-c", "libmcs:" + c[0], "CCO");
                fail(c[0]);
            } catch (CommandLineConfigurationException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }
}
