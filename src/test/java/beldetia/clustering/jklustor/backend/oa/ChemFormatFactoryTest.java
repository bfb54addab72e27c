/*
 * Checks ChemFormatFactory.iterateInput on a plain SMILES file, a gzip-compressed one, an SD file
 * and inline text. Also checks the LFin decorator, which keeps one fragment of a multi-fragment
 * input. read drains the iterator into name:atom count:implicit hydrogen strings and then confirms
 * that it stays exhausted, so each test compares short string lists.
 */
package beldetia.clustering.jklustor.backend.oa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import beldetia.clustering.jklustor.backend.HC;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading structures from files, compressed files and inline text.
 */
public class ChemFormatFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two SD records: ethanol with an ID data field, and methane with an empty comment line and no
     * data fields; each record ends with $$$$.
     */
    private static final String SDF = "ethanol\n  test\n\n"
            + "  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.2990    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.5981    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n> <ID>\nE1\n\n$$$$\n"
            + "methane\n\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "M  END\n$$$$\n";

    private File write(String name, String text, boolean gz) throws IOException {
        File f = tmp.newFile(name);
        // The try block closes the outer stream, and closing a GZIPOutputStream finishes the
        // compressed data before the file is read back.
        try (OutputStream os = gz ? new GZIPOutputStream(new FileOutputStream(f)) : new FileOutputStream(f)) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** name:atoms:heavy-atom hydrogens for each molecule read. */
    private static List<String> read(String input, Iterable<HC.Callback<Molecule>> decorators) throws IOException {
        List<String> r = new ArrayList<>();
        IteratorWithException<Molecule, IOException> it = ChemFormatFactory.iterateInput(input, decorators);
        while (it.hasNext()) {
            Molecule m = it.next();
            r.add(m.getName() + ":" + m.getAtomCount() + ":" + m.getImplicitHcount());
        }
        // hasNext asked again after the end must still be false.
        assertFalse(it.hasNext());
        return r;
    }

    @Test
    public void iterateInputReadsFilesAndInlineText() throws IOException {
        String smi = "CCO ethanol\n\nc1ccccc1 benzene\n";
        // Ethanol, CCO, has 3 heavy atoms and 6 hydrogens; benzene has 6 and 6. The blank line
        // between them yields no molecule.
        List<String> expected = List.of("ethanol:3:6", "benzene:6:6");
        assertEquals(expected, read(write("a.smi", smi, false).getPath(), null));
        assertEquals(expected, read(write("a.smi.gz", smi, true).getPath(), null));
        assertEquals(List.of("ethanol:3:6", "methane:1:4"), read(write("a.sdf", SDF, false).getPath(), null));
        // The overload without decorators; the first molecule must keep the SD data field ID as a
        // property.
        Molecule m = ChemFormatFactory.iterateInput(write("b.sdf", SDF, false).getPath()).next();
        assertEquals("E1", m.properties().get("ID"));
        // inline: a SMILES, a chemical name, and text that is neither
        assertEquals(List.of(":6:6"), read("c1ccccc1", null));
        assertEquals(List.of("acetic acid:4:4"), read("acetic acid", null));
        assertEquals(List.of(), read("xyz", null));
    }

    @Test
    public void largestFragmentKeptByLFin() throws IOException {
        List<HC.Callback<Molecule>> lfin = Collections.singletonList(new ChemFormatFactory.LFin());
        // Sodium acetate: the acetate ion, with 4 heavy atoms and 3 hydrogens, is kept and Na+ is
        // dropped.
        assertEquals(List.of(":4:3"), read("CC(=O)[O-].[Na+]", lfin));
        // a tie keeps the earlier fragment
        assertEquals(List.of(":2:5"), read("CN.CO", lfin));
    }
}
