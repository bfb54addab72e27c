/*
 * Adapts a PrintWriter to the Printer interface by forwarding each call unchanged; close also
 * closes the wrapped writer.
 */
package beldetia.clustering.jklustor.tools.simplexml.create;

import java.io.PrintWriter;

public class PrinterPrintWriter implements Printer {
  PrintWriter out;
  public PrinterPrintWriter(PrintWriter out) {
    this.out = out;
  }
  public void print(char c) {out.print(c);}
  public void print(String s) {out.print(s);}
  public void println() {out.println();}
  public void println(String s) {out.println(s);}
  public void close() {out.close();}
}
