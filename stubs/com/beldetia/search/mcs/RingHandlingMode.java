// Stand-in for the maker's MCS ring handling mode.
package com.beldetia.search.mcs;

public enum RingHandlingMode {
    /** Rings are matched whole or not at all, and ring bonds only to ring bonds. */
    KEEP_RINGS
}
