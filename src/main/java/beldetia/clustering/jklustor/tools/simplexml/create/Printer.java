package beldetia.clustering.jklustor.tools.simplexml.create;

/**
 * This is a 'strong' wrapper for PrintWriter and PrintStream
 */
public interface Printer {
  /**
   * Lets node writers target either a PrintStream or a PrintWriter through one interface.
   */
  public void print(char c);
  public void print(String s);
  public void println();
  public void println(String s);
  public void close();
}
