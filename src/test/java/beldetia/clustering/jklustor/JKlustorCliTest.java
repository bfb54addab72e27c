/*
 * Runs the clustering methods on the twelve structures in SET and counts the clusters that the
 * default action prints. clusters checks that the SIZE fields add up to the input size before it
 * returns the line count. The other tests cover help output, the licence gate in main and refused
 * method names.
 */
package beldetia.clustering.jklustor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.clustering.jklustor.JKlustorCli.CommandLineConfigurationException;
import beldetia.license.LicenseException;

import java.util.Arrays;

import org.junit.Test;

/**
 * The clustering methods through JKlustorCli.run, behind the licence check, on twelve inline
 * SMILES written by the default wrclus action ("SMILES\tID: n SIZE: s" per cluster).
 */
public class JKlustorCliTest extends CliCapture {

    /**
     * Twelve structures: benzenes, cyclohexanes, hexane chains, pyridines and cyclobutane.
     */
    static final String[] SET = {"c1ccccc1", "Cc1ccccc1", "CCc1ccccc1", "OCc1ccccc1", "C1CCCCC1", "CC1CCCCC1",
        "CCCCCC", "CCCCCCO", "CCCCCCN", "c1ccncc1", "Cc1ccncc1", "C1CCC1"};

    /** Runs with the options then SET, and returns the cluster count after checking that the sizes cover SET. */
    int clusters(String... opts) throws Exception {
        String[] a = Arrays.copyOf(opts, opts.length + SET.length);
        System.arraycopy(SET, 0, a, opts.length, SET.length);
        run(a);
        String[] lines = out.toString().trim().split("\n");
        int total = 0;
        for (String l : lines) {
            // SIZE is the last field of each line, "SMILES\tID: n SIZE: s".
            total += Integer.parseInt(l.substring(l.indexOf("SIZE: ") + 6).trim());
        }
        // The sizes must add up to 12, so no structure is lost or counted twice.
        assertEquals(out.toString(), SET.length, total);
        return lines.length;
    }

    @Test
    public void kmeansAndMmds() throws Exception {
        int km = clusters("-c", "kmeans:3");
        // k-means may leave clusters empty, so only an upper bound of k is checked.
        assertTrue("kmeans:3 gave " + km, km >= 1 && km <= 3);
        // The default k of 20 exceeds the 12 structures, so there are fewer clusters.
        int kd = clusters("-c", "kmeans");
        assertTrue("kmeans gave " + kd, kd >= 1 && kd <= SET.length);
        // mmds must give exactly the number of clusters it is asked for.
        assertEquals(3, clusters("-c", "mmds:3"));
    }

    @Test
    public void sphereExclusionAndBemisMurcko() throws Exception {
        int near = clusters("-c", "sphex:0.4");
        assertTrue(near > 1);
        // -l must not change the sphere-exclusion result.
        assertEquals(near, clusters("-l", "-c", "sphex:0.4"));
        // With the default separation 1.0 every distance is within the sphere.
        assertEquals(1, clusters("-c", "sphex"));
        assertEquals(1, clusters("-l", "-c", "sphex"));
        // With no -c the run uses Bemis-Murcko, which must split the set without putting each
        // structure alone.
        int bm = clusters();
        assertTrue("bm gave " + bm, bm > 1 && bm < SET.length);
    }

    @Test
    public void helpAndLicence() throws Exception {
        // Calling run directly skips the licence gate. Help goes to stderr, and the SMILES
        // argument is not clustered onto stdout.
        new JKlustorCli().run(new String[]{"-h", "C"});
        assertTrue(err.toString().contains("JKlustor - clustering command line frontend"));
        assertEquals("", out.toString());
        err.reset();
        try {
            // main throws LicenseException before printing anything, even for -h.
            JKlustorCli.main(new String[]{"-h"});
            fail();
        } catch (LicenseException e) {
            assertEquals("", err.toString());
        }
    }

    @Test
    public void badClusteringMethods() throws Exception {
        // The first case ends with -c and no value; the second names an unknown method.
        for (String[] c : new String[][]{{"C", "-c"}, {"-c", "foo", "C"}}) {
            try {
                new JKlustorCli().run(c);
                fail();
            } catch (CommandLineConfigurationException e) {
                assertEquals(c[0].equals("C") ? "No clustering method specified." : "Unknown clustering method foo",
                        e.getMessage());
            }
        }
    }
}
