// Stand-in for the maker's MCS search result.
package com.beldetia.search.mcs;

import beldetia.struc.Molecule;

public class McsSearchResult {

    private final Molecule mcs;

    McsSearchResult(Molecule mcs) {
        this.mcs = mcs;
    }

    /** The common substructure as a new molecule, made of the first molecule's atoms; empty if none. */
    public Molecule getAsMolecule() {
        return mcs.clone();
    }
}
