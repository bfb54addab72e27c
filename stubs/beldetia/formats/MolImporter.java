// Stand-in for the maker's MolImporter: reads SDF/MOL or SMILES lines (with a name after the
// SMILES), or a chemical name, one molecule per read(); hands on to CDK and OPSIN.
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import uk.ac.cam.ch.wwmm.opsin.NameToStructure;

public class MolImporter {

    private final BufferedReader in;
    private IteratingSDFReader sdf;
    private boolean detected;

    /** The options are not used: the format is told from the text. */
    public MolImporter(InputStream is, String opts) {
        in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    }

    /** The first structure of the text (SMILES, chemical name or MOL/SDF). */
    public static Molecule importMol(String s) throws MolFormatException {
        try {
            Molecule m = new MolImporter(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)), null).read();
            if (m == null) {
                throw new MolFormatException("No structure in \"" + s + "\"");
            }
            return m;
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
    }

    /** The next molecule, or null at the end of the input. */
    public Molecule read() throws IOException {
        if (!detected) {
            detected = true;
            if (isMolfile()) {
                sdf = new IteratingSDFReader(in, SilentChemObjectBuilder.getInstance());
                sdf.setSkip(true);
            }
        }
        if (sdf != null) {
            if (!sdf.hasNext()) {
                return null;
            }
            try {
                return Molecule.fromContainer(sdf.next());
            } catch (CDKException e) {
                throw new MolFormatException(e.getMessage(), e);
            }
        }
        String line;
        do {
            line = in.readLine();
            if (line == null) {
                return null;
            }
            line = line.trim();
        } while (line.isEmpty());
        return parseLine(line);
    }

    /** A MOL or SDF has "V2000"/"V3000" on its fourth line, or an "M  END" or "$$$$" early on. */
    private boolean isMolfile() throws IOException {
        in.mark(1 << 16);
        try {
            for (int i = 0; i < 4; i++) {
                String l = in.readLine();
                if (l == null) {
                    return false;
                }
                if (l.contains("V2000") || l.contains("V3000") || l.startsWith("M  END") || l.startsWith("$$$$")) {
                    return true;
                }
            }
            return false;
        } finally {
            in.reset();
        }
    }

    /** A SMILES with an optional name after white space; failing that the line as a chemical name. */
    private static Molecule parseLine(String line) throws MolFormatException {
        SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());
        String[] parts = line.split("\\s+", 2);
        IAtomContainer c;
        String name = parts.length > 1 ? parts[1] : "";
        try {
            c = sp.parseSmiles(parts[0]);
        } catch (InvalidSmilesException e) {
            String smi = NameToStructure.getInstance().parseToSmiles(line);
            if (smi == null) {
                throw new MolFormatException("Neither SMILES nor chemical name: " + line, e);
            }
            try {
                c = sp.parseSmiles(smi);
            } catch (InvalidSmilesException e2) {
                throw new MolFormatException(e2.getMessage(), e2);
            }
            name = line;
        }
        try {
            Molecule m = Molecule.fromContainer(c);
            m.setName(name);
            return m;
        } catch (CDKException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
    }
}
