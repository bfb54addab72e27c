/*
 * Writes XML to a Printer step by step while the tree is still being built, so output can begin
 * before every node exists. Each node's writeStream is a resumable state machine. It prints as
 * much of its tags as its flags allow and reports writingTag, waitingForChild or writeFinished.
 * The nested Updater keeps a stack made of the root and the nodes currently open, and on each ping
 * it runs writeStream on the top one. It then pushes the next child or pops a finished node, and
 * closes the printer once the stack is empty. Node mutators ping the Updater once the node's
 * opening name has been printed, so each change drives further output.
 */
package beldetia.clustering.jklustor.tools.simplexml.create;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The simplest XML Node implementation. Note, it is NOT thread safe!
 * 
 * XML output form:
 *     <name arg0="val0" arg1="val1">children</name>
 */
public class SimpleXMLNode<S extends Printer> implements XMLNodeAdmin<S> {
    static final Log log = LogFactory.getLog(SimpleXMLNode.class);
    
    S stream;
    /**
     * Set by the hint methods or by close; once they are set, addAttribute and addChild
     * respectively throw.
     */
    boolean attributesDone = false;
    boolean childsDone = false;
    /**
     * Installed by Updater.addToStack when the node is pushed. Until then, changes to this node
     * ping nobody and are picked up when the node is first written.
     */
    Pinger ping = null;
    /**
     * These flags record how far writeStream has got, so each call resumes instead of reprinting:
     * opening name printed, '>' printed, whole element printed.
     */
    boolean wrsTagOpenNameWritten = false;
    boolean wrsTagOpenFullyWritten = false;
    boolean wrsNodeWritten = false;
    /**
     * When true, a line break is printed before the opening tag, and before the closing tag of an
     * element that has children.
     */
    boolean newline = false;
    String name = null;
    /**
     * Flat name/value pairs. Entries are cleared once written, so attributes added later are
     * printed after the earlier ones on the next call.
     */
    Vector<String> attribs = null;
    /**
     * Children not yet handed to the Updater. getNextChild moves them in order into passedchilds,
     * and both lists are kept so that close reaches every child.
     */
    Vector<XMLNodeAdmin<S>> childs = null;
    Vector<XMLNodeAdmin<S>> passedchilds = null;

    public SimpleXMLNode(String name, boolean newline) {
        if (log.isDebugEnabled()) log.debug("[" + name + "] Node constructed");
        this.name = name;
        this.newline = newline;
    }
    @Override
    public void addAttribute(String name, String value) {
        if (log.isTraceEnabled()) log.trace("[" + getName() + "] Add attribute: " + name + "=" + value);
        if (attributesDone) throw new UnsupportedOperationException("addParam on closed node");
        if (attribs == null) attribs = new Vector<String>();
        attribs.add(name);
        attribs.add(value);
        // Before the opening name is printed, the node is not being written yet, so there is
        // nothing to resume.
        if (wrsTagOpenNameWritten) update();
    }
    @Override
    public void setPinger(Pinger ping) {
        this.ping = ping;
    }
    @Override
    public void addChild(XMLNode<S> child) {
        if (log.isTraceEnabled()) log.trace("[" + name + "] Add child: " + child.getName());
        // Adding a child before hintAttributesDone is allowed, but it is logged with a stack
        // trace.
        if (!attributesDone && log.isInfoEnabled()) log.info("Child added before attributes done", new Throwable());
        if (childsDone) throw new UnsupportedOperationException("addChild on closed node");
        if (childs == null) childs = new Vector<XMLNodeAdmin<S>>();
        // The cast requires every child to also implement XMLNodeAdmin; otherwise a
        // ClassCastException is thrown.
        childs.add((XMLNodeAdmin<S>)child);
        if (wrsTagOpenNameWritten) update();
    }
    @Override
    public void close() {
        if (log.isTraceEnabled()) log.trace("[" + getName() + "] close");
        // The flags are set before the children are closed, so pings raised by a closing child
        // already see this node as done with attributes and children.
        attributesDone = true;
        childsDone = true;
        if (passedchilds != null) {
            for (int i = 0; i < passedchilds.size(); i++) passedchilds.get(i).close();
        }
        if (childs != null) {
            for (int i = 0; i < childs.size(); i++) childs.get(i).close();
        }
        if (wrsTagOpenNameWritten) update();
    }
    @Override
    public void hintChildsDone() {
        if (log.isTraceEnabled()) log.trace("[" + getName() + "] hintChildsDone");
        childsDone = true;
        if (wrsTagOpenNameWritten) update();
    }
    @Override
    public void hintAttributesDone() {
        if (log.isTraceEnabled()) log.trace("[" + getName() + "] hintAttribsDone");
        attributesDone = true;
        if (wrsTagOpenNameWritten) update();
    }
    private void update() {
        if (ping != null) ping.ping();
    }
    @Override
    public XMLNodeAdmin<S> getNextChild() {
        // When the Updater calls this, childs is non-null, because waitingForChild is only
        // returned after '>' was printed, and that needs a child. An empty list while children are
        // still open returns null, and the Updater waits for the next ping.
        if (childsDone && childs.isEmpty()) throw new UnsupportedOperationException("Not supported yet.");
        if (!childsDone && childs.isEmpty()) return null;
        XMLNodeAdmin<S> c = childs.remove(0);
        if (passedchilds == null) passedchilds = new Vector<XMLNodeAdmin<S>>();
        passedchilds.add(c);
        return c;
    }
    /**
     * XML output form:
     *     <name arg0="val0" arg1="val1">children</name>
     */
    @Override
    public UpdateState writeStream() {
        // Each branch prints one step and loops again, until a step needs more input. Example:
        // node b with attribute k=v, no children and both hints given prints '<b', then ' k="v"',
        // then '/>' in one call and returns writeFinished.
        while (true) {
            if (wrsNodeWritten) return UpdateState.writeFinished;
            if (!wrsTagOpenNameWritten) {
                wrsTagOpenNameWritten = true;
                if (newline) stream.println();
                stream.print('<');
                stream.print(name);
                if (log.isTraceEnabled()) log.trace("[" + getName() + "] Tag open name written");
                continue;
            }
            // The inner i++ skips over the value slot. For [a, 1, b, 2] the output is ` a="1"
            // b="2"`. Values are written with &, <, > and " escaped.
            if (wrsTagOpenNameWritten && attribs != null && attribs.size() > 0) {
                for (int i = 0; i < attribs.size(); i++) {
                    if (log.isTraceEnabled()) log.trace("[" + getName() + "] Write attribute " + attribs.get(i));
                    stream.print(' ');
                    stream.print(attribs.get(i++));
                    stream.print('=');
                    stream.print('"');
                    stream.print(NodeData.escapeAttribute(attribs.get(i)));
                    stream.print('"');
                }
                attribs.clear();
                continue;
            }
            // Nothing past the attributes is printed until they are declared done, since another
            // attribute could still arrive.
            if (!attributesDone) return UpdateState.writingTag;
            if (childsDone && (childs == null || childs.isEmpty()) && !wrsTagOpenFullyWritten) {
                if (log.isTraceEnabled()) log.trace("[" + getName() + "] Write short close tag");
                stream.print("/>");
                wrsNodeWritten = true;
                continue;
            }
            if (childs != null && childs.size() > 0 && !wrsTagOpenFullyWritten) {
                if (log.isTraceEnabled()) log.trace("[" + getName() + "] Finish opening tag");
                stream.print('>');
                wrsTagOpenFullyWritten = true;
                continue;
            }
            // Attributes are done but no child exists yet and more may come, so it is not known
            // whether the tag ends in '/>' or '>'; it stays open.
            if (!wrsTagOpenFullyWritten) return UpdateState.writingTag;
            // childs is non-null here because the opening tag is only completed once a child
            // exists.
            if (wrsTagOpenFullyWritten && childsDone && childs.isEmpty()) {
                if (newline) stream.println();
                if (log.isTraceEnabled()) log.trace("[" + getName() + "] Write closing tag");
                stream.println("</" + name + ">");
                wrsNodeWritten = true;
                continue;
            }
            break;
        }
        // Reached only when the opening tag is complete and children are pending or may still be
        // added; the Updater then fetches the next child.
        if (wrsTagOpenFullyWritten && (childsDone == false || childs.size() != 0)) {
            if (log.isTraceEnabled()) log.trace("[" + getName() + "] Waiting for child");
            return UpdateState.waitingForChild;
        }
        throw new UnsupportedOperationException("Internal state error " + wrsTagOpenFullyWritten + " " + wrsTagOpenNameWritten);
    }

    @Override
    public String getName() {
        return name;
    }
    
   /**
    * Create an XML node.
    * 
    * @param ps Printer where output is written
    * @param rootNodeName Name of the root node to create
    * @return A node reference
    */
    public static XMLNode<?> createXML(final Printer ps, final String rootNodeName) {
        // The root is created with newline true, so its tag starts on the line after the
        // declaration.
        SimpleXMLNode<Printer> root = new SimpleXMLNode(rootNodeName, true);
        Updater<Printer> u = new Updater<Printer>(root, ps);
        // Closing the printer is deferred until the Updater pops the root.
        u.setClosedCallback(ps::close);
        // The declaration is printed before the first ping so that it precedes the root tag. That
        // ping prints '<' and the root name and returns writingTag; after it, the root's own
        // mutators drive the output.
        ps.print("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        u.ping();
        return root;
    }
    @Override
    public void setStream(S stream) {
        this.stream = stream;
    }
    /**
     * Drives writing for one tree. The top of the stack is the node being printed, and the entries
     * below it are its ancestors. Only the top node advances, so a child added to an ancestor is
     * written after the current subtree completes.
     */
    public static class Updater<S> implements Pinger {
        Log log = LogFactory.getLog(Updater.class);
        XMLNodeAdmin<S> root;
        S stream;
        Vector<XMLNodeAdmin<S>> stack;
        Pinger closedCallback = null;
        boolean pinging = false;
        public Updater(XMLNodeAdmin<S> root, S stream) {
            if (log.isDebugEnabled()) log.debug("Constructed. Root name: " + root.getName());
            this.root = root;
            this.stream = stream;
            stack = new Vector<XMLNodeAdmin<S>>();
            addToStack(root);
        }
        /**
         * Wires the node to this Updater and the printer before it is first written.
         */
        void addToStack(XMLNodeAdmin<S> item) {
            item.setPinger(this);
            item.setStream(stream);
            stack.add(item);
        }
        public void setClosedCallback(Pinger closedCallback) {
            this.closedCallback = closedCallback;
        }
        @Override
        public void ping() {
            // A ping arriving while the loop runs returns at once, so the loop never re-enters
            // itself.
            if (pinging) return;
            pinging = true;
            pingLoop();
            pinging = false;
        }
        void pingLoop() {
            if (log.isTraceEnabled()) log.trace("Ping");
            boolean newLoop = true;
            while (newLoop) {
                newLoop = false;
                // Once the root has been popped, further pings do nothing.
                if (stack.isEmpty()) return;
                XMLNodeAdmin<S> tos = stack.lastElement();
                UpdateState state = tos.writeStream();
                if (log.isTraceEnabled()) log.trace("TOS: " + tos.getName() + " state: " + state);
                switch (state) {
                    case writingTag:
                        break;
                    case waitingForChild:
                        // A null child means none has been added yet; the loop stops and resumes
                        // on the next ping.
                        XMLNodeAdmin<S> child = tos.getNextChild();
                        if (child != null) {
                            addToStack(child);
                            newLoop = true;
                        }
                        break;
                    case writeFinished:
                        // Popping returns control to the parent, whose next writeStream either
                        // takes its next child or prints its closing tag.
                        stack.remove(stack.size() - 1);
                        newLoop = true;
                        if (stack.isEmpty()) {
                            if (closedCallback != null) closedCallback.ping();
                            return;
                        }
                        break;
                }
            }
        }
    }
}
