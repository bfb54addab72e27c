/*
 * Checks every output action on the seven SMILES in SET. The shared helpers do the work: runO
 * turns each action into a -o argument, sizes reads the trailing number of each printed line, and
 * file and path reach the TemporaryFolder. refused expects the configuration exception and returns
 * the message of its cause. Several checks compare one run's text with another's, so the output
 * must be the same from run to run.
 */
package beldetia.clustering.jklustor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.clustering.jklustor.JKlustorCli.CommandLineConfigurationException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The output actions wrclus, wrmols, wrstat and none through JKlustorCli.run, on seven inline
 * SMILES clustered by Bemis-Murcko (levels: 1 finest, 2 generic framework = preferred, 3 reduced
 * graph).
 */
public class CliOutputTest extends CliCapture {

    /**
     * Seven structures: two without rings, three benzenes, cyclohexane and pyridine. The three
     * benzenes share a ring framework.
     */
    static final String[] SET = {"C1CCC1", "CCCCCC", "c1ccccc1", "Cc1ccccc1", "CCc1ccccc1", "C1CCCCC1", "c1ccncc1"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs with the given -o values, then SET. */
    String runO(String... actions) throws Exception {
        List<String> a = new ArrayList<>();
        for (String o : actions) {
            a.add("-o");
            a.add(o);
        }
        a.addAll(Arrays.asList(SET));
        return run(a.toArray(new String[0]));
    }

    /**
     * Takes the number after the last space of each line, which is SIZE for wrclus lines and GSIZE
     * for wrmols lines.
     */
    static List<Integer> sizes(String out) {
        List<Integer> l = new ArrayList<>();
        for (String line : out.trim().split("\n")) {
            l.add(Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1)));
        }
        return l;
    }

    String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), "UTF-8");
    }

    String path(String name) {
        return new File(tmp.getRoot(), name).getAbsolutePath();
    }

    /** Expects the run to be refused; returns the message of its cause, the action's own error. */
    String refused(String... actions) throws Exception {
        try {
            runO(actions);
            fail(Arrays.toString(actions));
        } catch (CommandLineConfigurationException e) {
            return e.getCause().getMessage();
        }
        return null;
    }

    @Test
    public void writeClusters() throws Exception {
        // The default action writes SMILES to standard output at the preferred level.
        assertEquals(run(SET), runO("wrclus:smiles:-:lowest+1"));
        // out still holds the runO output, so this reads the preferred level: three clusters,
        // sized 1, 1 and 5.
        assertEquals(Arrays.asList(1, 1, 5), sizes(out.toString()));
        // The upper level merges down to two clusters, of 6 and 1, which still add up to 7.
        assertEquals(Arrays.asList(6, 1), sizes(runO("wrclus:smi:-:upper")));
        String fine = runO("wrclus:smiles:-:f");
        // The finest level splits into five clusters, with the three benzenes together as the
        // size-3 cluster in third place.
        assertEquals(Arrays.asList(1, 1, 3, 1, 1), sizes(fine));
        // ascs sorts by ascending size, so the 3 comes last; descs puts it first.
        assertEquals(Arrays.asList(1, 1, 1, 1, 3), sizes(runO("wrclus:smiles:-:f;ascs")));
        assertEquals(3, (int) sizes(runO("wrclus:smiles:-:f;descs")).get(0));
        // The third line is the benzene cluster, shown by its representant SMILES followed by a
        // tab and the ID.
        String benzene = fine.split("\n")[2];
        assertTrue(benzene, benzene.startsWith("c1ccccc1\tID: "));
        // s2- keeps clusters of size 2 and up, and only the benzene cluster qualifies.
        assertEquals(benzene + "\n", runO("wrclus:smiles:-:f;s2-"));
        // id<expr> selects the cluster IDs the output shows.
        String id = benzene.substring(benzene.indexOf("ID: ") + 4, benzene.indexOf(" SIZE"));
        assertEquals(benzene + "\n", runO("wrclus:smiles:-:id" + id + ";fine"));

        // Writing SDF to a file leaves stdout empty; at the reduced level there are two records.
        assertEquals("", runO("wrclus:sdf:" + path("fw.sdf") + ":r"));
        String[] recs = file("fw.sdf").split("\\$\\$\\$\\$\n");
        assertEquals(2, recs.length);
        // The record title, its first line, is the cluster ID, and it must match the CLUSTERID
        // property.
        String cid = recs[0].substring(0, recs[0].indexOf('\n'));
        for (String p : new String[]{"CLUSTERID>\n" + cid, "CLUSTERSIZE>\n6", "CLUSTERSMILES>\nC1CC1"}) {
            assertTrue(recs[0], recs[0].contains("> <BELDETIA.BM." + p + "\n"));
        }
        // Without a file or level, SDF goes to stdout at the preferred level, where one cluster
        // has size 5.
        assertTrue(runO("wrclus:sdf").contains("> <BELDETIA.BM.CLUSTERSIZE>\n5\n"));

        // Each refusal names the action and lists its parameters as split on ':'.
        assertEquals("Unknown wrclus format \"foo\" in -o wrclus [foo]", refused("wrclus:foo"));
        assertEquals("Unknown wrclus option \"top\" in -o wrclus [smiles, -, top]", refused("wrclus:smiles:-:top"));
        assertEquals("Too many wrclus parameters in -o wrclus [sdf, -, f, x]", refused("wrclus:sdf:-:f:x"));
    }

    @Test
    public void writeMembers() throws Exception {
        // wrmols prints one line per member, "SMILES\tGID: g GSIZE: s", so there is a line for
        // every input structure.
        String all = runO("wrmols");
        String[] lines = all.split("\n");
        String[] members = new String[lines.length], set = SET.clone();
        for (int i = 0; i < lines.length; i++) {
            members[i] = lines[i].substring(0, lines[i].indexOf("\tGID: "));
        }
        // Both arrays are sorted, so the members must equal SET as a multiset, whatever order the
        // groups come in.
        Arrays.sort(members);
        Arrays.sort(set);
        assertEquals(Arrays.asList(set), Arrays.asList(members));
        // With an empty file field, output still goes to stdout. At the fine level with s2-, only
        // the three benzenes remain, each with GSIZE 3.
        assertEquals(Arrays.asList(3, 3, 3), sizes(runO("wrmols:smiles::f;s2-")));
        String chain = all.substring(all.indexOf("CCCCCC\tGID: "));
        chain = chain.substring(0, chain.indexOf('\n') + 1);
        // Splitting "CCCCCC\tGID: g GSIZE: 1" on "GID: | GSIZE" leaves g alone at index 1.
        // Selecting that ID must print just that member line.
        assertEquals(chain, runO("wrmols:smiles:-:id" + chain.split("GID: | GSIZE")[1]));

        // Four file actions together write nothing to stdout. '*' in a file name takes an ID, and
        // '?' the group size.
        assertEquals("", runO("wrmols:sdf:" + path("out.sdf"), "wrmols:sdf:" + path("cluster_*.sdf"),
                "wrmols:smi:" + path("c_02*_?.smi") + ":f", "wrmols:smi:" + path("m_*_0_*.smi")));
        String sdf = file("out.sdf");
        assertEquals(SET.length, sdf.split("\\$\\$\\$\\$\n").length);
        assertTrue(sdf, sdf.contains("> <BELDETIA.BM.CLUSTERSMILES>\nC1CCCCC1\n"));
        String[] names = tmp.getRoot().list();
        Arrays.sort(names);
        // One out.sdf file, three cluster_ files for the three preferred-level clusters, five c_
        // files for the fine level and three m_ files.
        assertEquals(1 + 3 + 5 + 3, names.length);
        int total = 0;
        for (String n : names) {
            if (n.startsWith("cluster_")) {
                String[] recs = file(n).split("\\$\\$\\$\\$\n");
                // The cluster ID in the file name, between "cluster_" and ".sdf", must be the
                // title of the file's first record.
                assertEquals(n, n.substring(8, n.length() - 4), recs[0].substring(0, recs[0].indexOf('\n')));
                total += recs.length;
            } else if (!n.equals("out.sdf")) {
                // c_<ID padded to 2>_<size>.smi; in m_*_0_*.smi the second '*' takes the next id, the size.
                assertTrue(n, n.matches("c_\\d\\d+_\\d\\.smi|m_\\d+_0_\\d\\.smi"));
                String[] m = file(n).split("\n");
                // The last '_' field of the name is the group size, so it must equal the number of
                // lines in the file.
                assertEquals(n, n.substring(n.lastIndexOf('_') + 1, n.length() - 4), "" + m.length);
                // The ID after "c_" or "m_" is parsed as an int to drop padding zeros, then
                // compared with the GID of the first line.
                assertTrue(n, m[0].endsWith("GID: " + Integer.parseInt(n.substring(2, n.indexOf('_', 2)))
                        + " GSIZE: " + m.length));
            }
        }
        // Every structure lands in exactly one cluster_ file, so the record counts add up to 7.
        assertEquals(SET.length, total);
    }

    @Test
    public void statisticsNoneAndOrder() throws Exception {
        // brief has the count and coverage sections but no [STATISTICS]. Each richer format begins
        // with the full text of the one below it.
        String brief = runO("wrstat:brief");
        assertTrue(brief, brief.contains("Structure count: 7\n") && brief.contains("[COVERAGE]"));
        assertFalse(brief.contains("[STATISTICS]"));
        // Plain wrstat is the normal format.
        String normal = runO("wrstat");
        assertEquals(normal, runO("wrstat:normal"));
        assertTrue(normal, normal.startsWith(brief) && normal.contains("[STATISTICS]"));
        assertFalse(normal.contains("[Cluster size-frequency]"));
        String full = runO("wrstat:full");
        assertTrue(full, full.startsWith(normal) && full.contains("[Cluster size-frequency]"));
        String xml = runO("wrstat:xml");
        assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<structures value=\"7\"/>"));
        // Both formats written to files leave stdout empty, and each file must match the stdout
        // form byte for byte.
        assertEquals("", runO("wrstat:xml:" + path("st.xml"), "wrstat:full:" + path("st.txt")));
        assertEquals(xml, file("st.xml"));
        assertEquals(full, file("st.txt"));

        // An input with no structures still writes its coverage row.
        assertTrue(run(path("none.smi"), "-o", "wrstat:normal").contains("Clustering coverage (%):             NaN%|"));

        // The none action writes nothing.
        assertEquals("", runO("none"));
        // Actions run in the given order, and standard output stays open after each.
        assertEquals(brief + run(SET) + xml, runO("wrstat:brief", "wrclus", "wrstat:xml"));

        try {
            // -o as the last argument has no action to take.
            run("C", "-o");
            fail();
        } catch (CommandLineConfigurationException e) {
            assertEquals("No output action given.", e.getMessage());
        }
        assertEquals("Action not found: wrcl", refused("wrcl"));
        assertEquals("Unknown wrstat format \"short\" in -o wrstat[short]", refused("wrstat:short"));
        assertEquals("Too many wrstat parameters in -o wrstat [xml, -, x]", refused("wrstat:xml:-:x"));
    }
}
