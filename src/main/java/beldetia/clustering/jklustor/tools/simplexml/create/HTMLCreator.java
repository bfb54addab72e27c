/*
 * Writes an HTML 4.01 page to a Printer through a tree of XML nodes. The constructor prints the
 * doctype, hooks an updater to the html root, adds a head with a title and an optional stylesheet
 * link, and leaves body open; p, h1, h2, text, tag and table then append to body in call order.
 * Tables hand out row builders where each cell call adds a complete cell, while rows and tables
 * stay open until their own close. close on the creator closes the root, and closed is wired in as
 * the updater's callback.
 */
package beldetia.clustering.jklustor.tools.simplexml.create;

public class HTMLCreator {
  /**
   * def adds no align attribute; on tables only center has an effect.
   */
  public enum HAlign {def, left,center,right};

  public interface TableRow {
    public void cell(String c);     // normal tds
    public void cell(HAlign halign,String c);    // normal tds
    public void cell(int colspan,int rowspan,HAlign halign, String c);    // td
    // empty cell
    public void ecell(int colspan,int rowspan,HAlign halign, String c);    // td
    public void hcell(String c);    // table header (th)
    public void hcell(HAlign halign,String c);    // table header (th)
    public void hcell(int colspan,int rowspan,HAlign halign, String c);
    public void close();
  };

  public interface TablePrinter {
    public TableRow row();          // normal row
    public void close();
  };


  XMLNode root;
  XMLNode body;
  public HTMLCreator(String title,String css,// URL, may be null
                     Printer ps) {
    SimpleXMLNode.Updater updater;
    SimpleXMLNode<Printer> root = new SimpleXMLNode("html",true);
    this.root = root;
    root.hintAttributesDone();
    updater = new SimpleXMLNode.Updater(root,ps);
    updater.setClosedCallback(this::closed);

    // Printed straight to the printer before the ping, so it comes ahead of whatever the ping
    // makes the updater write.
    ps.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
    updater.ping();

    XMLNode head = new SimpleXMLNode<Printer>("head",true);
    head.hintAttributesDone();
    root.addChild(head);
    // title
    head.addChild(new NodeData(title,"title",false,false));
    if (css != null) {
      XMLNode cssl = new SimpleXMLNode("link",true);
      cssl.addAttribute("href",css);
      cssl.addAttribute("rel","stylesheet");
      cssl.addAttribute("type","text/css");
      cssl.hintAttributesDone();
      head.addChild(cssl);
      // The link has no children, so it is closed right after being attached.
      cssl.close();
    }
    head.close();
    // Body stays open so every later call can add to it until close().
    body = new SimpleXMLNode<Printer>("body",true);
    body.hintAttributesDone();
    root.addChild(body);
  }
  /**
   * s is written raw; a null s yields an empty element, and a null tag with a null s throws
   * NullPointerException.
   */
  public void tag(String tag,String s) {
    body.addChild(new NodeData<Printer>(s,tag,false,false));
  }
  public void p(String s) {tag("p",s);}

  public void text(String s) {
    // A bare text run with no element; null text throws NullPointerException.
    body.addChild(new NodeData(s,null,false,false));
  }
  public void h1(String s) {tag("h1",s);}
  public void h2(String s) {tag("h2",s);}
  public TablePrinter table() {
    return table(HAlign.def);
  }
  public TablePrinter table(HAlign halign) {
    return table(halign,null);
  }
  public TablePrinter table(HAlign halign,String width) {
    
    // Border is always 0 and width is added only when non-empty; halign must not be null, since a
    // switch on a null enum throws NullPointerException.
    XMLNode table = new SimpleXMLNode<Printer>("table",true);
    table.addAttribute("border","0");
    switch (halign) {
    case center:
      table.addAttribute("align","center");
      break;
    }
    if (width != null && width.length() > 0) 
      table.addAttribute("width",width);
    table.hintAttributesDone();
    body.addChild(table);

    return new TablePrinter() {
        // Attaches a new row node to this table and returns builders bound to it; row() always
        // passes tr.
        TableRow row(String tagname) {
          XMLNode row = new SimpleXMLNode<Printer>(tagname,true);
          row.hintAttributesDone();
          table.addChild(row);
          return new TableRow() {
              // This form builds no cell node, so there is no &nbsp; substitution and null content
              // writes <td/>.
              public void cell(String c) {
                row.addChild(new NodeData(c,"td",false,false));
              }
              // Shared builder for td and th cells. Align, class, rowspan and colspan are added only
              // when non-default; spans of 1 or less are omitted.
              public void cell(int colspan,int rowspan, HAlign halign,
                               String tagname, String cl, 
                               String c) {

                // Each cell is attached, given its attributes, marked as done with attributes,
                // filled and closed before returning. Example: colspan 2, right, content x gives a
                // td with align="right" colspan="2" around x.
                XMLNode cell = new SimpleXMLNode<Printer>(tagname,false);
                row.addChild(cell);
                
                if (halign != null && halign != HAlign.def) {
                  String as = null;
                  switch (halign) {
                  case center: as = "center";break;
                  case left:   as = "left";break;
                  case right:  as = "right";break;
                  }
                  cell.addAttribute("align",as);
                }
                if (cl != null) cell.addAttribute("class",cl);
                if (rowspan > 1) cell.addAttribute("rowspan",""+rowspan);
                if (colspan > 1) cell.addAttribute("colspan",""+colspan);
                cell.hintAttributesDone();
                // Null content becomes &nbsp; so the cell is not empty. Text is written as given,
                // without escaping.
                cell.addChild(new NodeData(c==null ? "&nbsp;" : c,null,false,false));
                cell.close();
              }
              // normal tds
              public void cell(HAlign halign,String c) {
                cell(1,1,halign,"td",null,c);
              }
              public void hcell(HAlign halign,String c) {
                cell(1,1,halign,"th",null,c);
              }

              // td
              public void cell(int colspan,int rowspan,HAlign halign,String c) {
                cell(colspan,rowspan,halign,"td",null,c);
              }
              public void hcell(int colspan,int rowspan,HAlign halign,String c) {
                cell(colspan,rowspan,halign,"th",null,c);
              }
              // empty cell
              public void ecell(int colspan,int rowspan,HAlign halign,String c) {
                // Writes "nobg" as the cell's class attribute.
                cell(colspan,rowspan,halign,"td","nobg",c);
              }
              // Same direct form as cell(String), producing a th.
              public void hcell(String c) {
                row.addChild(new NodeData(c,"th",false,false));
              }
              public void close() {
                row.close();
              }
            };
      }
        
      public void close() {table.close();}
      public TableRow row() {return row("tr");}
    };
  }
  
  public void close() {
    root.close();
  }

  /**
   * Because it is passed as a method reference, an override here is what the updater's callback
   * reaches.
   */
  public void closed() {
    // to override ...
  }
}
