// Stand-in for the maker's MolExporter: writes SMILES (plain, unique, unique with explicit
// hydrogens) and SDF, and draws PNG images; hands on to CDK.
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import javax.imageio.ImageIO;

import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

public class MolExporter {

    /**
     * The molecule as text: "smiles" (or "SMILES"), "smiles:u" (a canonical SMILES that equal
     * structures share), "smiles:u+H" (the same with hydrogens as atoms), or "sdf" with name and
     * properties. Null if CDK cannot write the structure.
     */
    public static String toFormat(Molecule m, String format) {
        String f = format.toLowerCase();
        IAtomContainer c = m.toContainer();
        try {
            if (f.equals("smiles") || f.equals("smiles:u") || f.equals("smiles:u+h")) {
                // CDK makes canonical SMILES with isotopes only through InChI, so ":u" leaves them out
                int flavor = SmiFlavor.UseAromaticSymbols
                        | (f.equals("smiles") ? SmiFlavor.AtomicMass : SmiFlavor.Unique);
                if (f.endsWith("+h")) {
                    AtomContainerManipulator.convertImplicitToExplicitHydrogens(c);
                }
                return new SmilesGenerator(flavor).create(c);
            }
            if (f.equals("sdf")) {
                if (c.getAtomCount() > 0 && !GeometryUtil.has2DCoordinates(c) && !GeometryUtil.has3DCoordinates(c)) {
                    new StructureDiagramGenerator().generateCoordinates(c);
                }
                StringWriter sw = new StringWriter();
                try (MDLV2000Writer w = new MDLV2000Writer(sw)) {
                    w.write(c);
                }
                // data items written here, as CDK's SDF writer would change the keys' dots
                for (Map.Entry<String, String> p : m.properties().entrySet()) {
                    sw.append("> <").append(p.getKey()).append(">\n").append(p.getValue()).append("\n\n");
                }
                return sw.append("$$$$\n").toString();
            }
        } catch (CDKException | IOException e) {
            return null;
        }
        throw new IllegalArgumentException("Unknown format: " + format);
    }

    /** The molecule drawn as an image: "png:hH,wW" gives a PNG of W by H pixels. */
    public static byte[] toBinFormat(Molecule m, String format) throws IOException {
        String[] f = format.split(":", 2);
        if (!f[0].equalsIgnoreCase("png")) {
            throw new IllegalArgumentException("Unknown format: " + format);
        }
        int w = 200, h = 200;
        for (String o : f.length > 1 ? f[1].split(",") : new String[0]) {
            if (o.startsWith("w")) {
                w = Integer.parseInt(o.substring(1));
            } else if (o.startsWith("h")) {
                h = Integer.parseInt(o.substring(1));
            }
        }
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ImageIO.write(new DepictionGenerator().withSize(w, h).withFillToFit()
                    .depict(m.toContainer()).toImg(), "png", os);
            return os.toByteArray();
        } catch (CDKException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
