/*
 * Checks that the simplexml writer escapes ampersands, quotes and angle brackets in attribute
 * values, and that the parser reports tags with attributes through its callback. The writer test
 * maps the platform line separator to newline so that one expected string holds everywhere. The
 * reader test records callbacks as a compact trace.
 */
package beldetia.clustering.jklustor.tools;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;

import beldetia.clustering.jklustor.tools.simplexml.create.NodeData;
import beldetia.clustering.jklustor.tools.simplexml.create.PrinterPrintWriter;
import beldetia.clustering.jklustor.tools.simplexml.create.SimpleXMLNode;
import beldetia.clustering.jklustor.tools.simplexml.create.XMLNode;
import beldetia.clustering.jklustor.tools.simplexml.parse.Callback;
import beldetia.clustering.jklustor.tools.simplexml.parse.SimpleNode;
import beldetia.clustering.jklustor.tools.simplexml.parse.SimpleParser;

import org.junit.Test;

/**
 * The XML writer and reader: attribute values with markup characters, tags with attributes.
 */
public class SimpleXMLTest {

    @Test
    public void writesAttributeValuesEscaped() {
        StringWriter out = new StringWriter();
        XMLNode root = SimpleXMLNode.createXML(new PrinterPrintWriter(new PrintWriter(out)), "r");
        root.addAttribute("name", "Tom & \"Jerry\" <3>");
        // After this call the start tag is complete, so the child follows on its own line.
        root.hintAttributesDone();
        // The child is given as a name plus an array of attribute name and value pairs, here v =
        // a&b, and is written as an empty element.
        root.addChild(new NodeData("n", new String[]{"v", "a&b"}));
        root.close();
        // & becomes &amp;, each double quote becomes &quot;, and < and > become &lt; and &gt;.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<r name=\"Tom &amp; &quot;Jerry&quot; &lt;3&gt;\">\n<n v=\"a&amp;b\"/>\n</r>\n",
                out.toString().replace(System.lineSeparator(), "\n"));
    }

    @Test
    public void readsTagsWithAttributes() {
        StringBuilder b = new StringBuilder();
        SimpleParser p = new SimpleParser(new Callback() {
            public void nodeOpened(SimpleNode node, SimpleNode parent) {
                b.append('<').append(node.getName());
            }

            public void nodeClosed(SimpleNode node, SimpleNode parent) {
                b.append(' ').append(node.getData()).append("/>");
            }

            public void error(String msg) {
                b.append(msg);
            }
        });
        p.lineRead("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        // The declaration line yields no callback, and the end tag with a space before > still
        // closes r.
        p.lineRead("<r name=\"x\"><n v=\"1\"/>text</r >");
        p.eof();
        // Trace: r opens, n opens and closes with null data despite its attribute, and then r
        // closes with the data text.
        assertEquals("<r<n null/> text/>", b.toString());
    }
}
