// Stand-in for the maker's interface of licensed components.
package beldetia.license;

public interface Licensable {

    boolean isLicensed();

    void setLicenseEnvironment(String env);
}
