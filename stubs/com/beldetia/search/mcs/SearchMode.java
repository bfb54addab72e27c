// Stand-in for the maker's MCS search mode: how long the search for the maximum common
// substructure may go on before it returns the best found.
package com.beldetia.search.mcs;

public enum SearchMode {
    FAST, NORMAL
}
