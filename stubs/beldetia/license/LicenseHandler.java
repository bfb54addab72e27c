// Stand-in for the maker's licence manager. There is no licence server here: every check refuses,
// and nothing (file, setting, date or class) changes that.
package beldetia.license;

public class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /** Records nothing: no licence can be granted here. */
    public void setSoftwareInformation(String vendor, String product) {
    }

    /** Always false: there is no licence server to ask. */
    public boolean isLicensed(String product, String environment) {
        return false;
    }

    /** Always refuses: there is no licence server to ask. */
    public void checkLicense(String product, String environment) throws LicenseException {
        throw new LicenseException("No valid license for " + product + ": no license server is available");
    }
}
