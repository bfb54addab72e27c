// Stand-in for the maker's chemical fingerprint parameters: path fingerprint length in bits,
// bits set per path and longest path in bonds; from defaults, an XML file or XML text.
package beldetia.descriptors;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class CFParameters {

    int length = 1024;
    int bitCount = 2;
    int bondCount = 7;

    public CFParameters() {
    }

    public CFParameters(File file) {
        this(readFile(file));
    }

    /** XML text, e.g. {@code <cfparams length="512" bitCount="2" bondCount="6"/>}; values as attributes or child elements. */
    public CFParameters(String xml) {
        Map<String, String> v = readXml(xml);
        length = Integer.parseInt(v.getOrDefault("length", "" + length));
        bitCount = Integer.parseInt(v.getOrDefault("bitcount", "" + bitCount));
        bondCount = Integer.parseInt(v.getOrDefault("bondcount", "" + bondCount));
    }

    public int getLength() {
        return length;
    }

    public int getBitCount() {
        return bitCount;
    }

    public int getBondCount() {
        return bondCount;
    }

    static String readFile(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read parameters from " + file, e);
        }
    }

    /** Attributes and leaf elements of the XML text, by lower-case name. Escaped XML (&lt;...) is read too. */
    static Map<String, String> readXml(String xml) {
        try {
            Element root = parse("<p>" + xml + "</p>");
            if (root.getElementsByTagName("*").getLength() == 0) {
                root = parse("<p>" + root.getTextContent() + "</p>");
            }
            Map<String, String> v = new HashMap<>();
            NodeList all = root.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); ++i) {
                Element e = (Element) all.item(i);
                NamedNodeMap attrs = e.getAttributes();
                for (int j = 0; j < attrs.getLength(); ++j) {
                    v.put(attrs.item(j).getNodeName().toLowerCase(), attrs.item(j).getNodeValue().trim());
                }
                if (e.getElementsByTagName("*").getLength() == 0 && !e.getTextContent().isBlank()) {
                    v.put(e.getTagName().toLowerCase(), e.getTextContent().trim());
                }
            }
            return v;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot parse parameters: " + xml, e);
        }
    }

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }
}
