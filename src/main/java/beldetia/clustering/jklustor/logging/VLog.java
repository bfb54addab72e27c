/*
 * Three message levels, each with a check so callers can skip building messages that would not be
 * shown.
 */
package beldetia.clustering.jklustor.logging;

/**
 * Verbose progress log for the user, in three levels of detail.
 */
public interface VLog {

    public void verbose(String s);

    public void vverbose(String s);

    public void vvverbose(String s);

    public boolean isVerboseEnabled();

    public boolean isVVerboseEnabled();

    public boolean isVVVerboseEnabled();
}
