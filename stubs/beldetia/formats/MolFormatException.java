// Stand-in for the maker's MolFormatException: text that is no readable structure.
package beldetia.formats;

import java.io.IOException;

public class MolFormatException extends IOException {

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
