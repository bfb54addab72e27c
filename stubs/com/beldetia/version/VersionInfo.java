// Stand-in for the maker's build information: the year the running build was made.
package com.beldetia.version;

import java.time.Year;

public class VersionInfo {

    public static int getBuildYear() {
        return Year.now().getValue();
    }
}
