/*
 * Checked exception for output actions, carrying a message and, when it wraps another failure, its
 * cause.
 */
package beldetia.clustering.jklustor.backend.oa;

/**
 * Failure to set up or perform an output action.
 */
public class OAException extends Exception {

    public OAException(String message) {
        super(message);
    }

    public OAException(String message, Throwable cause) {
        super(message, cause);
    }
}
