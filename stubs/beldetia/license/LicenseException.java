// Stand-in for the maker's licence exception, thrown by the LicenseHandler stand-in.
package beldetia.license;

public class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }
}
