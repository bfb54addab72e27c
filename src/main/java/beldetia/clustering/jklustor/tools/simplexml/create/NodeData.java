/*
 * A leaf XML node that writes itself in one go: a text run with no name, an element wrapping text,
 * or an empty element with escaped attributes. It accepts no children or added attributes, and its
 * close and hint methods do nothing; output happens only in writeStream, after setStream has
 * supplied the printer.
 */
package beldetia.clustering.jklustor.tools.simplexml.create;

public class NodeData<S extends Printer> implements XMLNodeAdmin<S> {
  String data;
  String name;
  boolean cdata;
  boolean newline;

  S stream = null;
  String[] attrNames = null;
  String[] attrValues = null;
  /**
   * Throws when both name and data are null. Data and the element name are printed unescaped;
   * cdata wraps the text in a CDATA section; newline starts output on a fresh line.
   */
  public NodeData(String data,String name,boolean cdata,boolean newline) {
    if (name == null && data == null) throw new NullPointerException();
    this.data = data;
    this.cdata = cdata;
    this.name = name;
    this.newline = newline;
  }
  /**
   * Builds an empty element on a new line from alternating name/value pairs; {"a","1","b","2"}
   * gives a="1" b="2", and an odd trailing entry is dropped.
   */
  public NodeData(String name,String[] attrNV) {
    if (name == null) throw new NullPointerException();
    this.name = name;
    this.data = null;
    this.cdata = false;
    this.newline = true;
    if (attrNV != null) {
      attrNames = new String[attrNV.length/2];
      attrValues = new String[attrNames.length];
      for (int i=0;i<attrNames.length;i++) {
        attrNames[i] = attrNV[2*i];
        attrValues[i] = attrNV[2*i+1];
      }
    }
  }
  public void addAttribute(String name,String value) {
    throw new UnsupportedOperationException();
  }
  public void addChild(XMLNode<S> child) {
    throw new UnsupportedOperationException();
  }
  public void hintAttributesDone() {}
  public void hintChildsDone() {}
  public void close() {}
  public String getName() {
    // Text runs get a placeholder name.
    if (name != null) return name;
    return "***UNNAMED***";
  }

  public void setStream(S stream) {this.stream = stream;}
  public void setPinger(Pinger pinger) {}

  public UpdateState writeStream() {
    if (data == null && name == null) throw new UnsupportedOperationException();
    if (newline) stream.println();
    if (name != null) {
      stream.print('<');
      stream.print(name);
      if (attrNames != null) {
        for (int i=0;i<attrNames.length;i++) {
          // Values are printed with &, <, > and " escaped.
          stream.print(' ');stream.print(attrNames[i]);stream.print('=');stream.print('"');
          stream.print(escapeAttribute(attrValues[i]));stream.print('"');
        }
      }
      if (data == null) {
        stream.print("/>");
      } else {
        stream.print('>');
      }
    }
    if (data != null) {
      if (cdata) stream.print("<![CDATA[");
      stream.print(data);
      if (cdata) stream.print("]]>");
    }
    if (name != null) {
      if (data != null) {
        stream.print("</");
        stream.print(name);
        stream.print('>');
      }
    }
    // Data is dropped once written, so a named node would print as an empty element on a repeat
    // call.
    data = null;
    return UpdateState.writeFinished;
  }
  public XMLNodeAdmin<S> getNextChild() {throw new UnsupportedOperationException();}

  static String escapeAttribute(Object value) {
    return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
