package beldetia.clustering.jklustor.tools.simplexml.create;

/**
 * This interface is implemented by a graph traverser, that keeps track of
 * which XML nodes are written out and which are remaining and takes care of
 * writing certain nodes to streams. Classes implementing this interface
 * can be invoked as XMLNode objects to be added as an XML element at any time.
 */
public interface XMLNodeAdmin<S> extends XMLNode<S> {
    /**
    * The state of the output stream.
    */
    public enum UpdateState {
        /**
         * Writing out the opening tag, including attributes.
         */
        writingTag,
        /**
         * The opening tag is written out, but not all the childs are written out,
         * and not all the childs are added to the node.
         */
        waitingForChild,
        /**
         * The open tag is written out completely, and all the childs are
         * written out as well.
         */ 
        writeFinished
    }
    
    /**
    * Interface to update an object from outside.
    */
    public interface Pinger {
        /**
         * This method is used to tell the node that there is some change
         * in the state of some of the childs. The Node implementation can
         * decide weather it's able to write something out in relation with
         * these changes. Furthermore a node receiving the ping from its child
         * must propagate it to all its parents. Finally there must not be
         * recursion in the pings.
         */
    	void ping();
    }

    /**
     * Sets the destination of the node. It's in fact used only for updatable behaviour,
     * when a node must be parsed through multiple times. At each ping the function
     * writeStream() is called.
     * 
     * @param stream the output the node is written to
     */
    void setStream(S stream);
    
    /**
     * Set the pinger.
     * This pinger should be pinged in case some of the node's state changes
     * in such a way, that the parent writeStream() function can be invoked.
     */
    void setPinger(Pinger p);
    
    /**
     * Each ping should be followed by a call to this function. This is the main
     * function that writes out the contents of the XML node, iff it's in a 'writable'
     * state.
     *
     * @return State of this node in the recentless of the ping.
     */
    UpdateState writeStream();

    /**
     * Returns the first never-returned child. If no new child is available yet,
     * null is returned. Meaning, this method can be used to iterate over
     * the nodes once.
     * @return the next child, or null if none is available yet
     */
    XMLNodeAdmin<S> getNextChild();
}
