package beldetia.clustering.jklustor.tools.simplexml.parse;

/**
 * Defines an XML file node element.
 *
 * An XML node is a pair of matching tags with optional character data inside.
 */
public interface SimpleNode {
  /**
   * Returns the data section of the node. Returns null if no data is inside the node.
   *
   * @return the data section of the node. Returns null if no data is inside the node.
   */
  public String getData();

  /**
   * Returns the name of the node.
   *
   * @return The name of the node.
   */
  public String getName();

  /**
   * Returns the value of the given attribute.
   *
   * @param name Name of the attribute.
   *
   * @return The value of the given attribute.
   */
  public String getAttribute(String name);
}
