package beldetia.clustering.jklustor.tools.simplexml.parse;

/**
 * Callback interface
 */
public interface Callback {
  /**
   * Called for each opening tag.
   * @param node The opened node.
   * @param parent parent node of the node or null if the root of the tree.
   */
  public void nodeOpened(final SimpleNode node, final SimpleNode parent);
  /**
   * Called for each closing tag.
   * @param node node to be closed
   * @param parent parent node of the node or null if the root of the tree.
   */
  public void nodeClosed(final SimpleNode node, final SimpleNode parent);
  /**
   * An error happened during parsing.
   * @param msg error message.
   */
  public void error(final String msg);
}
