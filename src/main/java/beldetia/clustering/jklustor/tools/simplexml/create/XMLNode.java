package beldetia.clustering.jklustor.tools.simplexml.create;

/**
 * Represents an XML Node.
 * 
 * There are two ways to use this. One is to write the fully constructed XML into a stream.
 * The other is to use it as an updatable one. In that case one need to feed the
 * XML structore while it's being written. This updatable one can be used for very large 
 * XML files. To achieve updatable behaviour, one need to call 
 * some sort of update() event at given points. In this case the given update() point 
 * should re-detects the state 'structure finished' and reacts to it: finished data
 * can be written out and optionally deleted from internal structures.
 *
 * An XML node always has a name, optionaly attributes and child nodes.
 */
public interface XMLNode<S> {
    /**
     * Adds an attribute to the attributes of the node.
     *
     * @param name  name of the attribute
     * @param value value of the attribute.
     */
    void addAttribute(String name, String value);

    /**
     * Adds a child node to the node.
     *
     * @param c The child node.
     */
    void addChild(XMLNode<S> c);

    /** 
     * The attributes of this node are written into an output stream.
     * It's OK to call this function many many times, but the all
     * attributes are written at the first time.
     */
    void hintAttributesDone();

    /**
     * Hint that all the childs of this node are added.
     * It's OK to call this function many many times, but the all
     * childs are written at the first time.
     */
    void hintChildsDone();
    
    /**
     * Closing this node. Essentially it only calls close() for all the
     * childs and some other cleanup work.
     */
    void close();
    
    /**
     * Returns the name of the node.
     *
     * @return The name of the node.
     */
    String getName();
}
