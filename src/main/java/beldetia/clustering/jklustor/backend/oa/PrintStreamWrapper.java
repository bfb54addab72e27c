/*
 * Pairs a PrintStream with a flag fixed at construction, so callers can close every wrapper the
 * same way and only owned streams are really closed.
 */
package beldetia.clustering.jklustor.backend.oa;

import java.io.PrintStream;

/**
 * A print stream that is closed only when this wrapper owns it, so the console streams stay open.
 */
public class PrintStreamWrapper {

    private final PrintStream ps;
    private final boolean closes;

    public PrintStreamWrapper(PrintStream ps, boolean closes) {
        this.ps = ps;
        this.closes = closes;
    }

    public void print(String s) {
        ps.print(s);
    }

    /**
     * Closing the returned stream directly bypasses the ownership flag.
     */
    public PrintStream getUnderlying() {
        return ps;
    }

    /** Closes the stream when owned, else only flushes it. */
    public void close() {
        if (closes) {
            ps.close();
        } else {
            ps.flush();
        }
    }
}
