/*
 * Holds an element's name and the text found inside it, as built by SimpleParser; attributes are
 * not stored.
 */
package beldetia.clustering.jklustor.tools.simplexml.parse;

/**
 * XML node implementation class
 */
public class SimpleNodeImpl implements SimpleNode {
    StringBuffer data = null;
    String name = null;
    boolean pendingSpace = false;
    public SimpleNodeImpl(String name) {
        this.name = name;
    }
    @Override
    public String getData() {
        if (data == null) return null;
        return data.toString();
    }
    /**
     * Whitespace runs become one space, and leading and trailing whitespace is dropped, e.g. "  a
     * b  " yields "a b". data is created on the first call, so whitespace-only input gives ""
     * rather than null.
     */
    public void appendDataChar(char c) {
        if (data == null) data = new StringBuffer();
        if (Character.isWhitespace(c)) {
            if (!data.isEmpty()) pendingSpace = true;
        } else {
            if (pendingSpace) {
                data.append(' ');
                pendingSpace = false;
            }
            data.append(c);
        }
    }
    @Override
    public String getName() {
        return name;
    }
    @Override
    public String getAttribute(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
