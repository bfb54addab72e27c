/*
 * Parses XML-like text fed one line at a time and reports elements through a Callback instead of
 * building a tree. lineRead passes each character to the state machine in charRead, then a space
 * for the line break. A stack of open nodes supplies the parent for each callback and receives the
 * text between tags. Comments, the <?xml ...?> declaration and attribute contents are skipped.
 * After the first error the callback's error is invoked and all further input is ignored.
 */
package beldetia.clustering.jklustor.tools.simplexml.parse;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A simple invalid XML parser. May not handle all the aspects - uses some heuristics to parse.
 */
public class SimpleParser {
    static final Log log = LogFactory.getLog(SimpleParser.class);
    /**
     * Open elements, outermost first; a node is pushed on its opening tag and popped on its
     * matching closing tag.
     */
    Vector<SimpleNodeImpl> path = new Vector<SimpleNodeImpl>();
    Callback callback;

    enum ReadState {
        error,
        start,
        commentparsing0,
        commentparsing1,
        commentparsing2,
        tagnameparsing,
        tagparsing,
        shortcloseparsing,
        closetagnameparsing,
        attrnameparsing,
        attrvalueparsing
    };
    ReadState state = ReadState.start;
    /**
     * Collects the current tag text, including a leading '/' for closing tags or a trailing '/'
     * for self-closing ones.
     */
    StringBuffer buf = new StringBuffer();
    String attrname;
    String errmsg;
    private void error(String msg) {
        errmsg = msg;
        state = ReadState.error;
        callback.error(msg);
    }
    public SimpleParser(Callback callback) {
        if (log.isTraceEnabled()) log.trace("Constructed");
        this.callback = callback;
    }
    private void charRead(char c) {
        if (state == ReadState.error) return;
        switch (state) {
            case start        : {
                if (c == '<') {
                    state = ReadState.tagnameparsing;
                    buf = new StringBuffer();
                } else {
                    // Text outside any element may only be whitespace, which covers blanks around
                    // the root and the space added after each line.
                    if (path.isEmpty()) {
                        if (!Character.isWhitespace(c)) error("Invalid character " + c);
                    } else {
                        path.lastElement().appendDataChar(c);
                    }
                }
            } break;
            case tagnameparsing : {
                if (Character.isWhitespace(c)) {
                    // Whitespace ends the name and starts attribute skipping. The node is pushed
                    // now, but its callback waits until the '>'.
                    path.add(new SimpleNodeImpl(buf.toString()));
                    state = ReadState.tagparsing;
                } else {
                    if (c == '>') {
                        String tag = buf.toString();
                        if (tag.isEmpty()) {
                            error("Empty tag");
                        } else if (tag.charAt(0) == '/') {
                            if (path.isEmpty()) {
                                error("Unexpected closing tag: " + tag);
                            } else {
                                if (!tag.equals("/" + path.lastElement().getName())) {
                                    error("Closing tag name mismatch: " + tag + " expecting " + path.lastElement().getName());
                                } else {
                                    // The parent reported is the element below the one being
                                    // closed, or null for the root.
                                    callback.nodeClosed(path.lastElement(), path.size() > 1 ? path.get(path.size() - 2) : null);
                                    path.remove(path.size() - 1);
                                    state = ReadState.start;
                                }
                            }
                        } else if (tag.endsWith("/")) { // open and close tag
                            // A self-closing element is never pushed, so the current top is its
                            // parent, and it gets nodeOpened and nodeClosed back to back.
                            SimpleNodeImpl sn = new SimpleNodeImpl(tag.substring(0, tag.length() - 1));
                            callback.nodeOpened(sn, path.isEmpty() ? null : path.lastElement());
                            callback.nodeClosed(sn, path.isEmpty() ? null : path.lastElement());
                            state = ReadState.start;
                        } else { // Simply open tag
                            SimpleNodeImpl sn = new SimpleNodeImpl(tag);
                            path.add(sn);
                            // The node is pushed before the callback, so its parent is the entry
                            // below the top.
                            callback.nodeOpened(sn, path.size() == 1 ? null : path.get(path.size() - 2));
                            state = ReadState.start;
                        }
                    } else { // just normal tag name parsing
                        buf.append(c);
                        // Only a tag that starts exactly with "<!--" is a comment; the text up to
                        // "-->" is then skipped.
                        if (buf.length() == 3 && buf.toString().equals("!--")) {
                            state = ReadState.commentparsing0;
                        }
                    }
                }
            } break;
            case tagparsing : {
                // Attributes are skipped. At the '>' the node pushed at the whitespace is taken back
                // and the tag ends as "<name>" or "<name/>" would. A "<?xml ...?>" declaration is
                // dropped without callbacks.
                if (c == '>') {
                    String name = path.remove(path.size() - 1).getName();
                    // buf still holds the name plus every non-whitespace character after it. For
                    // <a x="1"/>, buf is a and then ax="1"/, which is longer than a and ends in
                    // '/', so the tag is rebuilt as a/.
                    boolean shortclose = buf.length() > name.length() && buf.charAt(buf.length() - 1) == '/';
                    if (name.startsWith("?")) {
                        state = ReadState.start;
                    } else {
                        buf = new StringBuffer(shortclose ? name + "/" : name);
                        state = ReadState.tagnameparsing;
                        // Replaying the '>' in tagnameparsing reuses the open, close and
                        // short-close handling above.
                        charRead(c);
                    }
                } else if (!Character.isWhitespace(c)) {
                    buf.append(c);
                }
            } break;
            case commentparsing0 : // Just after "<!--" used to detect "-->"
            {
                if (c == '-') {
                    state = ReadState.commentparsing1;
                }
            } break;
            case commentparsing1 : // If 1st '-' is found in comment
            {
                if (c == '-') {
                    state = ReadState.commentparsing2;
                } else {
                    state = ReadState.commentparsing0;
                }
            } break;
            case commentparsing2 : // If 2nd '-' is found in comment
            {
                if (c == '>') { // Comment ended
                    state = ReadState.start;
                } else if (c != '-') {
                    // A run of three or more dashes stays in this state, so "--->" still ends the
                    // comment; any other character restarts the search for "--".
                    state = ReadState.commentparsing0;
                }
            } break;
            default : {
                throw new UnsupportedOperationException("State: " + state);
            }
        }
    }
    /**
     * Called at the end of each line; the line break is handled as whitespace.
     */
    public void nlRead() {
        if (state == ReadState.error) return;
        // The space ends a tag name split at a line end and keeps text on consecutive lines apart.
        charRead(' ');
    }
    public void eof() {

    }
    /**
     * Hands over a line to parse. Invokes charRead internally.
     *
     * @param line the line to parse, without line terminator
     * @see #charRead(char)
     */
    public void lineRead(String line) {
        if (log.isTraceEnabled()) log.trace("Line read: " + line);
        if (state == ReadState.error) return;
        for (int i = 0; i < line.length(); i++) {
            charRead(line.charAt(i));
        }
        nlRead();
    }
}
