// Stand-in for the maker's Vf2Search: substructure search, handed on to CDK's VF2 matcher.
package com.beldetia.search.vf2;

import beldetia.struc.Molecule;

import java.util.Iterator;

import org.openscience.cdk.isomorphism.VentoFoggia;

public class Vf2Search {

    private Molecule query;
    private Iterator<int[]> hits;

    public void setQuery(Molecule query) {
        this.query = query;
        hits = null;
    }

    /** Starts a search of the query in this target. */
    public void setTarget(Molecule target) {
        hits = VentoFoggia.findSubstructure(query.toContainer()).matchAll(target.toContainer()).iterator();
    }

    public boolean hasNextHit() {
        return hits.hasNext();
    }

    /** The next hit: for each query atom index, the index of the target atom it matches. */
    public int[] nextHit() {
        return hits.next();
    }
}
