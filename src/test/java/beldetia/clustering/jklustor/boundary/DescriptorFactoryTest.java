/*
 * Runs the CFP and ECFP factories under every metric and checks what clustering relies on. The
 * summary must name the metric, and the config string must rebuild the descriptor. A fingerprint
 * must survive its string form. Distances must rank p-cresol nearer to phenol than hexane is, on
 * binary and linearized forms alike. Further tests read parameters from a file and from escaped
 * XML, check substructure containment, and compute a mean with its nearest member.
 */
package beldetia.clustering.jklustor.boundary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.clustering.jklustor.util.RandomAccess;
import beldetia.formats.MolImporter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;

/**
 * The cfp and ecfp descriptor factories as JKlustorCli configures them, over phenol, its close
 * analogue p-cresol and the unrelated hexane.
 */
public class DescriptorFactoryTest {

    static final List<Supplier<BinaryFPFactory>> FACTORIES = Arrays.asList(CFPDFactory::new, ECFPDFactory::new);
    /**
     * null means no metric tag at all, which the summary must report as the default tanimoto.
     */
    static final String[] METRICS = {null, "tanimoto", "manhattan", "euclid", "euclidsqr", "commonbits"};

    static CDescriptor fp(ComparableDescriptor d, String smiles) throws Exception {
        return d.constructDescriptor(MolImporter.importMol(smiles));
    }

    /**
     * Wraps the arguments as the RandomAccess that calcMean takes; indexOf compares with equals,
     * and get is always supported.
     */
    static RandomAccess<CDescriptor> ra(CDescriptor... a) {
        return new RandomAccess<CDescriptor>() {
            public int size() { return a.length; }
            public CDescriptor get(int i) { return a[i]; }
            public int indexOf(CDescriptor e) { return Arrays.asList(a).indexOf(e); }
            public int getCC() { return 0; }
            public boolean isGetSupported() { return true; }
        };
    }

    @Test
    public void eachFactoryWithEachMetric() throws Exception {
        for (Supplier<BinaryFPFactory> f : FACTORIES) {
            for (String m : METRICS) {
                // A metric name goes inside a metric tag, and null passes no configuration string
                // at all.
                BinaryFPImpl d = (BinaryFPImpl) f.get().getDescriptor(m == null ? null : "<metric>" + m + "</metric>");
                String s = d.getFactory().getSummaryString();
                assertTrue(s, s.contains(m == null ? "default tanimoto" : m));
                // The config string a descriptor reports must be accepted again by a fresh
                // factory.
                assertNotNull(f.get().getDescriptor(d.getFactory().getConfigString()));
                // phenol and phenol2 are one molecule written from different starting atoms, so
                // their fingerprints must coincide.
                CDescriptor phenol = fp(d, "Oc1ccccc1"), phenol2 = fp(d, "c1cc(O)ccc1"), cresol = fp(d, "Cc1ccc(O)cc1"),
                        hexane = fp(d, "CCCCCC");
                // A round trip through toString and parseString must give back the same
                // fingerprint array.
                assertArrayEquals(((CDescriptorImpl) phenol).getDesc(), ((CDescriptorImpl) d.parseString(d.toString(phenol))).getDesc());
                assertTrue(d.calcDistance(phenol, cresol) < d.calcDistance(phenol, hexane));
                // The ranking must also hold when the second fingerprint is linearized.
                assertTrue(d.calcDistance(phenol, d.linearize(cresol)) < d.calcDistance(phenol, d.linearize(hexane)));
                if (!"commonbits".equals(m)) { // commonbits counts the bits not set in both, so it is 0 only for all-ones
                    assertEquals(s, 0.0, d.calcDistance(phenol, phenol2), 0.0);
                    // The linearized comparison is float-based, hence the 1e-6 tolerance where the
                    // binary one must be exactly 0.
                    assertEquals(s, 0.0, d.calcDistance(phenol, d.linearize(phenol2)), 1e-6);
                }
            }
            // An unknown metric makes getDescriptor return null rather than throw.
            assertNull(f.get().getDescriptor("<metric>jaccard</metric>"));
        }
    }

    @Test
    public void parametersFromFileAndXml() throws Exception {
        File file = File.createTempFile("ecfp", ".xml");
        file.deleteOnExit();
        // ECFP length 512 and diameter 2; the 512 bits come back below as 16 array elements of 32
        // bits each.
        Files.writeString(file.toPath(), "<ecfpparams><length>512</length><diameter>2</diameter></ecfpparams>");
        ComparableDescriptor e = new ECFPDFactory().getDescriptor(
                "<ecfpparams><configfile>" + file + "</configfile></ecfpparams><metric>euclid</metric>");
        assertTrue(e.getFactory().getSummaryString(), e.getFactory().getSummaryString().endsWith("euclid | ECFP length=512; ECFP diameter=2; ECFP keepCounts=false"));
        assertEquals(16, ((CDescriptorImpl) fp(e, "CCO")).getDesc().length);
        // The config parser takes no tags inside xmlparameters, so the XML comes escaped.
        ComparableDescriptor c = new CFPDFactory().getDescriptor("<cfparams><xmlparameters>&lt;p length=\"256\" bondCount=\"5\"/&gt;</xmlparameters></cfparams>");
        assertTrue(c.getFactory().getSummaryString(), c.getFactory().getSummaryString().endsWith("CFP length=256; CFP bitCount=2; CFP bondCount=5"));
        // 256 bits give 8 elements. The summary shows bondCount 5 from the XML, while bitCount,
        // which the XML does not set, reads 2.
        assertEquals(8, ((CDescriptorImpl) fp(c, "CCO")).getDesc().length);
    }

    @Test
    public void containsSubstructure() throws Exception {
        ComparableDescriptor d = new CFPDFactory().getDescriptor(null);
        CDescriptor phenol = fp(d, "Oc1ccccc1"), benzene = fp(d, "c1ccccc1");
        // Phenol's fingerprint contains benzene's but not the reverse, so contains(a, b) asks
        // whether b lies within a.
        assertTrue(d.contains(phenol, benzene));
        assertFalse(d.contains(benzene, phenol));
    }

    @Test
    public void meanOfThree() throws Exception {
        BinaryFPImpl d = (BinaryFPImpl) new CFPDFactory().getDescriptor("<metric>euclid</metric>");
        CDescriptor hexane = fp(d, "CCCCCC"), phenol = fp(d, "Oc1ccccc1"), cresol = fp(d, "Cc1ccc(O)cc1");
        // Mean of hexane, phenol and cresol under euclid. Phenol, at index 1, is expected as the
        // member nearest the mean, and it is returned as the very same object.
        LinearDescriptor.MeanResult r = d.calcMean(ra(hexane, phenol, cresol));
        assertEquals(1, r.getMeanRepresentantIndex());
        assertTrue(r.getMeanRepresentant() == phenol);
        assertEquals(d.calcDistance(phenol, r.getMean()), r.getRepresentantDistance(), 0.0);
        assertTrue(r.getRepresentantDistance() < d.calcDistance(hexane, r.getMean()));
        float[] mean = ((LDescriptorImpl) r.getMean()).getDesc(), h = ((LDescriptorImpl) d.linearize(hexane)).getDesc(),
                p = ((LDescriptorImpl) d.linearize(phenol)).getDesc(), c = ((LDescriptorImpl) d.linearize(cresol)).getDesc();
        for (int i = 0; i < mean.length; ++i) {
            // Each element of the mean averages the three linearized fingerprints; for example,
            // bits 1, 1 and 0 give 2/3.
            assertEquals((h[i] + p[i] + c[i]) / 3, mean[i], 1e-6);
        }
        // An empty input has no mean and yields null.
        assertNull(d.calcMean(ra()));
    }
}
