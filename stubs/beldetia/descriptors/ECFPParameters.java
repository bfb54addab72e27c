// Stand-in for the maker's ECFP parameters: folded length in bits, diameter (0, 2, 4 or 6) and
// whether feature counts are kept (only reported: the int[] fingerprint holds bits); from
// defaults, an XML file or XML text (read as CFParameters does).
package beldetia.descriptors;

import java.io.File;
import java.util.Map;

public class ECFPParameters {

    int length = 1024;
    int diameter = 4;
    boolean keepCounts = false;

    public ECFPParameters() {
    }

    public ECFPParameters(File file) {
        this(CFParameters.readFile(file));
    }

    /** XML text, e.g. {@code <ecfpparams length="512" diameter="6" keepCounts="false"/>}. */
    public ECFPParameters(String xml) {
        Map<String, String> v = CFParameters.readXml(xml);
        length = Integer.parseInt(v.getOrDefault("length", "" + length));
        diameter = Integer.parseInt(v.getOrDefault("diameter", "" + diameter));
        keepCounts = Boolean.parseBoolean(v.getOrDefault("keepcounts", "" + keepCounts));
        if (diameter < 0 || diameter > 6 || diameter % 2 != 0) {
            throw new IllegalArgumentException("ECFP diameter must be 0, 2, 4 or 6: " + diameter);
        }
    }

    public int getLength() {
        return length;
    }

    public int getDiameter() {
        return diameter;
    }

    public boolean getKeepCounts() {
        return keepCounts;
    }
}
