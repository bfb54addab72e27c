/*
 * Filters messages by a fixed level: verbose, vverbose and vvverbose need levels 1, 2 and 3, and
 * the is...Enabled checks use the same thresholds.
 */
package beldetia.clustering.jklustor.logging;

import java.io.PrintStream;

import org.apache.commons.logging.Log;

/**
 * Prints the messages up to the given level (1 to 3) to a stream and forwards them to a log at
 * DEBUG level.
 */
public class SimpleVLog implements VLog {

    private final Log log;
    private final PrintStream ps;
    private final int level;

    public SimpleVLog(Log log, PrintStream ps, int level) {
        this.log = log;
        this.ps = ps;
        this.level = level;
    }

    private void print(int l, String s) {
        // A level of 0 or below prints nothing, and a level above 3 acts like 3. The copy sent to
        // the log still depends on the log's own DEBUG setting.
        if (level >= l) {
            ps.println(s);
            if (log.isDebugEnabled()) {
                log.debug(s);
            }
        }
    }

    public void verbose(String s) {
        print(1, s);
    }

    public void vverbose(String s) {
        print(2, s);
    }

    public void vvverbose(String s) {
        print(3, s);
    }

    public boolean isVerboseEnabled() {
        return level >= 1;
    }

    public boolean isVVerboseEnabled() {
        return level >= 2;
    }

    public boolean isVVVerboseEnabled() {
        return level >= 3;
    }
}
