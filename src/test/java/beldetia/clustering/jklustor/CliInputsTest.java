/*
 * Drives the command line with the inputs it must read: plain, gzip and zip files, file URIs,
 * inline SMILES, names and standard input. It also covers descriptor and metric choices, the -v
 * levels and the input options. Most checks run with -v -o none and read the structure count from
 * stderr. Option errors are expected as CommandLineConfigurationException with an exact message.
 * Files are written into a per-test TemporaryFolder by file, whose name suffix picks the
 * container.
 */
package beldetia.clustering.jklustor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.clustering.jklustor.JKlustorCli.CommandLineConfigurationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Inputs, descriptors with their metrics, verbosity and the input options through JKlustorCli.run.
 */
public class CliInputsTest extends CliCapture {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Three SMILES records with a name after each, so every reader of this text should count 3.
     */
    static final String SMI = "c1ccccc1 benzene\nCCO ethanol\nC1CCCCC1 cyclohexane\n";

    static final String ATOM = "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n";
    /**
     * Two V2000 molfile records, separated by $$$$: a one-atom record and a two-atom record with
     * one bond. Readers of this text should count 2.
     */
    static final String SDF = "methane\n  test\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n" + ATOM +
        "M  END\n$$$$\nethane\n  test\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n" + ATOM + ATOM +
        "  1  2  1  0  0  0  0\nM  END\n$$$$\n";

    /** Reads the inputs with -v -o none and returns the total structure count reported on stderr. */
    int count(String... inputs) throws Exception {
        // Puts -v -o none ahead of the inputs: -v makes the run report its totals on stderr, and
        // none writes no clusters to stdout.
        String[] a = Arrays.copyOf(new String[]{"-v", "-o", "none"}, 3 + inputs.length);
        System.arraycopy(inputs, 0, a, 3, inputs.length);
        run(a);
        // The last "Total n structures" match wins, and -1 is returned when none is printed, so a
        // missing report fails the equality checks.
        Matcher m = Pattern.compile("Total (\\d+) structures").matcher(err.toString());
        int n = -1;
        while (m.find()) {
            n = Integer.parseInt(m.group(1));
        }
        return n;
    }

    /**
     * Passes only if run throws CommandLineConfigurationException with exactly this message; a
     * normal return fails with the arguments.
     */
    void refused(String message, String... args) throws Exception {
        try {
            run(args);
            fail(Arrays.toString(args));
        } catch (CommandLineConfigurationException e) {
            assertEquals(message, e.getMessage());
        }
    }

    File file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        // A .gz name wraps the file stream in GZIP. Everything else, .zip included, starts from
        // the raw file stream.
        try (OutputStream os = name.endsWith(".gz") ? new GZIPOutputStream(new FileOutputStream(f))
                : new FileOutputStream(f)) {
            if (name.endsWith(".zip")) {
                ZipOutputStream z = new ZipOutputStream(os);
                // The single zip entry is named after the file without ".zip", so c.smi.zip holds
                // c.smi and the inner suffix still tells the format.
                z.putNextEntry(new ZipEntry(name.substring(0, name.length() - 4)));
                z.write(text.getBytes(StandardCharsets.UTF_8));
                // finish writes the zip directory without closing; the try block closes the
                // underlying stream afterwards.
                z.finish();
            } else {
                os.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    @Test
    public void inputs() throws Exception {
        String smi = file("a.smi", SMI).getPath();
        assertEquals(3, count(smi));
        assertEquals(2, count(file("a.sdf", SDF).getPath()));
        assertEquals(3, count(file("b.smi.gz", SMI).getPath()));
        assertEquals(2, count(file("b.sdf.gz", SDF).getPath()));
        assertEquals(3, count(file("c.smi.zip", SMI).getPath()));
        assertEquals(2, count(file("c.sdf.zip", SDF).getPath()));
        // The same SMILES file given as a file: URI must give the same count, 3.
        assertEquals(3, count(new File(smi).toURI().toString()));
        assertEquals(3, count("C", "CC", "C1CCC1"));
        // Names that are not SMILES are still accepted as input, one structure each.
        assertEquals(2, count("ethanol", "acetic acid"));
        // A record that does not parse is skipped, and the ones after it are read.
        assertEquals(3, count(file("bad.smi", "C\nC1CC(\nCC\nCCC\n").getPath()));
        // The middle record has an atom line that is not valid, so only methane and ethane remain.
        assertEquals(2, count(file("bad.sdf", SDF.replace("$$$$\nethane", "$$$$\nbad\n\n\n  x\nM  END\n$$$$\nethane")).getPath()));
        // A repeated input is read once.
        assertEquals(5, count(smi, "C", smi, "CC"));
        InputStream in0 = System.in;
        // "-" reads standard input, so it is swapped for the SMILES bytes and restored in finally,
        // even when the assertion fails.
        System.setIn(new ByteArrayInputStream(SMI.getBytes(StandardCharsets.UTF_8)));
        try {
            assertEquals(3, count("-"));
        } finally {
            System.setIn(in0);
        }
        refused("No input specified. Use -h for help.", "-o", "none");
    }

    /** Cluster count of sphere exclusion at radius 0.1 with the descriptor option. */
    int sphex(String d) throws Exception {
        // Builds -d d -c sphex:0.1 followed by the shared twelve-structure set from
        // JKlustorCliTest.
        String[] a = Arrays.copyOf(new String[]{"-d", d, "-c", "sphex:0.1"}, 4 + JKlustorCliTest.SET.length);
        System.arraycopy(JKlustorCliTest.SET, 0, a, 4, JKlustorCliTest.SET.length);
        // The default action prints one line per cluster, so the line count is the cluster count.
        return run(a).trim().split("\n").length;
    }

    @Test
    public void descriptorsAndMetrics() throws Exception {
        for (String d : new String[]{"cfp", "ecfp"}) {
            // Each descriptor is clustered with three explicit metrics; c labels every assertion
            // with all the counts.
            int t = sphex(d + ":tanimoto"), m = sphex(d + ":manhattan"), e = sphex(d + ":euclid");
            String c = d + " tanimoto " + t + " manhattan " + m + " euclid " + e;
            // A descriptor with no metric must behave as its tanimoto form.
            assertEquals(c, t, sphex(d));
            // Both count the differing bits; the Euclidean distance is their square root, so larger.
            assertEquals(c, m, sphex(d + ":euclidsqr"));
            // With the radius fixed at 0.1, a metric giving larger distances leaves more
            // structures outside each sphere, which means more clusters.
            assertTrue(c, e > m && t > m);
            // Sparse fingerprints share few bits, so every commonbits distance is near 1.
            assertEquals(c, JKlustorCliTest.SET.length, sphex(d + ":commonbits"));
        }
        refused("Unknown descriptor specification: foo", "-d", "foo", "C");
        refused("Unknown metric: foo", "-d", "cfp:foo", "C");
        refused("Unknown metric: bar", "-d", "ecfp:bar", "C");
        // -d as the last argument has no value to take.
        refused("No descriptor specified", "C", "-d");
    }

    @Test
    public void verbosity() throws Exception {
        // -v reports import progress but not the output actions, and -vv adds cluster statistics
        // and the action list.
        run("-v", "C", "CC");
        assertTrue(err.toString(), err.toString().contains("Import structures from CC"));
        assertTrue(err.toString().contains("All import finished."));
        assertFalse(err.toString().contains("Process output actions:"));
        run("-vv", "C", "CC");
        assertTrue(err.toString().contains("Cluster size statistics at level 1"));
        assertTrue(err.toString().contains("Process output actions:"));
        assertFalse(err.toString().contains("Tree:"));
        // -vvv adds the descriptor name and the cluster tree. The tree goes to stderr only, never
        // to stdout.
        run("-vvv", "-d", "ecfp", "C", "CC");
        assertTrue(err.toString(), err.toString().contains("Descriptor: ECFP fingerprint"));
        assertTrue(err.toString().contains("Tree:\ngroup 0 "));
        assertFalse(out.toString().contains("Tree:"));
    }

    @Test
    public void inputOptions() throws Exception {
        String salt = "CC(=O)[O-].[Na+]";
        // With -l the stored leaf SMILES keeps the whole salt, counter-ion included.
        run("-vvv", "-l", "-o", "none", salt);
        assertTrue(err.toString(), err.toString().contains("LEAVESMILES=" + salt + "}"));
        // Adding -lfin keeps only the acetate part, so the ".[Na+]" fragment is dropped from
        // LEAVESMILES.
        run("-vvv", "-l", "-lfin", "-o", "none", salt);
        assertTrue(err.toString(), err.toString().contains("LEAVESMILES=CC(=O)[O-]}"));
        // -sd stores each leaf's descriptor, so the tree dump lists leaf 0 with that property.
        // Without it, no leaf lines appear.
        run("-vvv", "-sd", "-o", "none", "C");
        assertTrue(err.toString(), err.toString().contains("leaf 0 {BELDETIA.CLUSTERING.LEAVEDESCRIPTOR="));
        run("-vvv", "-o", "none", "C");
        assertFalse(err.toString().contains("leaf 0"));
        // Progress is reported once per batch.
        Files.write(tmp.getRoot().toPath().resolve("five.smi"), "C\nCC\nCCC\nC1CC1\nC1CCC1\n".getBytes());
        // Five records with batch size 2 are read as 2, 2 and 1, so three progress lines are
        // expected.
        assertEquals(5, count("-bs", "2", new File(tmp.getRoot(), "five.smi").getPath()));
        // The -1 limit keeps trailing empty parts, so the number of parts minus one is the number
        // of "Leaves: " occurrences.
        assertEquals(3, err.toString().split("Leaves: ", -1).length - 1);
        // Batch size must be a positive integer; 0 and text are refused, and so is -bs with no
        // value.
        refused("Invalid batch size parameter 0", "-bs", "0", "C");
        refused("Invalid batch size parameter x", "-bs", "x", "C");
        refused("No batch size parameter given.", "C", "-bs");
        // -s needs a port number after it.
        refused("No server listening port given", "C", "-s");
        refused("Invalid server listening port: abc", "-s", "abc", "C");
    }
}
