// Stand-in for the maker's MaxCommonSubstructure: the maximum common bond substructure of two
// molecules, by a bounded backtracking search of its own (ring data from CDK).
package com.beldetia.search.mcs;

import beldetia.core.calculations.BondClassifier;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

public class MaxCommonSubstructure {

    /** Search steps allowed per common part; the best part found within them is kept. */
    private static final int FAST_STEPS = 20000, NORMAL_STEPS = 400000;

    private final McsSearchOptions opts;
    private SearchMode mode = SearchMode.NORMAL;
    private Molecule m1, m2;

    private MaxCommonSubstructure(McsSearchOptions opts) {
        this.opts = opts;
    }

    public static MaxCommonSubstructure newInstance(McsSearchOptions opts) {
        return new MaxCommonSubstructure(opts);
    }

    public void setSearchMode(SearchMode mode) {
        this.mode = mode;
    }

    public void setMolecules(Molecule query, Molecule target) {
        m1 = query;
        m2 = target;
    }

    /**
     * Finds the largest connected common part (by bonds), then in disconnected mode further parts
     * of at least the minimum fragment size among the atoms left. Atoms match by element, bonds by
     * order (aromatic with aromatic); with KEEP_RINGS ring bonds match only ring bonds, and only
     * rings matched whole stay in the result.
     */
    public McsSearchResult find() {
        Graph g1 = new Graph(m1), g2 = new Graph(m2);
        boolean[] used1 = new boolean[g1.n], used2 = new boolean[g2.n];
        boolean[] keep = new boolean[g1.b];
        boolean first = true;
        for (;;) {
            Search s = new Search(g1, g2, used1, used2);
            s.run();
            // a further part needs a bond and the minimum size
            if (s.bestAtoms == 0 || (!first && (s.bestScore == 0 || s.bestAtoms < opts.minFragmentSize))) {
                break;
            }
            for (int i = 0; i < g1.n; i++) {
                if (s.best[i] >= 0) {
                    used1[i] = true;
                    used2[s.best[i]] = true;
                }
            }
            for (int i = 0; i < g1.b; i++) {
                keep[i] |= s.bestBonds[i];
            }
            first = false;
            if (opts.connectedMode) {
                break;
            }
        }
        Molecule r = m1.clone();
        r.clearProperties();
        r.setName("");
        for (int i = g1.b - 1; i >= 0; i--) {
            if (!keep[i]) {
                r.removeBond(r.getBond(i));
            }
        }
        for (int i = g1.n - 1; i >= 0; i--) {
            if (!used1[i]) {
                r.removeAtom(i);
            }
        }
        return new McsSearchResult(aromaticKekulized(r, g1, used1, keep));
    }

    /**
     * The aromatic bonds of the result kekulized afresh, as the cut may have taken away double
     * bonds of the first molecule's Kekulé form: an aromatic atom gets a hydrogen per bond lost.
     * If that fails (an aromatic part not in a whole ring) the result stays as cut.
     */
    private Molecule aromaticKekulized(Molecule r, Graph g1, boolean[] used1, boolean[] keep) {
        IAtomContainer c = r.toContainer();
        boolean any = false;
        for (int i = 0, k = 0; i < g1.b; i++) {
            if (keep[i]) {
                if (g1.label[i] == 4) {
                    IBond b = c.getBond(k);
                    b.setOrder(IBond.Order.UNSET);
                    b.setIsAromatic(true);
                    b.getBegin().setIsAromatic(true);
                    b.getEnd().setIsAromatic(true);
                    any = true;
                }
                k++;
            }
        }
        if (!any) {
            return r;
        }
        for (int i = 0, k = 0; i < g1.n; i++) {
            if (used1[i]) {
                if (c.getAtom(k).isAromatic()) {
                    c.getAtom(k).setImplicitHydrogenCount(m1.getAtom(i).getImplicitHcount()
                            + g1.nbr[i].length - r.getAtom(k).getBondCount());
                }
                k++;
            }
        }
        try {
            return Molecule.fromContainer(c);
        } catch (CDKException e) {
            return r;
        }
    }

    /** The molecule as arrays: elements, bond ends and labels, ring bonds, rings as bond lists. */
    private final class Graph {
        final int n, b;
        final int[] atno, ba, bb, label;
        final boolean[] ring;
        final int[][] nbr, nbond;
        final int[][] rings;

        Graph(Molecule m) {
            n = m.getAtomCount();
            b = m.getBondCount();
            atno = new int[n];
            for (int i = 0; i < n; i++) {
                atno[i] = m.getAtom(i).getAtno();
            }
            IAtomContainer c = m.toContainer();
            ba = new int[b];
            bb = new int[b];
            label = new int[b];
            int[] deg = new int[n];
            for (int i = 0; i < b; i++) {
                MolBond mb = m.getBond(i);
                ba[i] = m.indexOf(mb.getAtom1());
                bb[i] = m.indexOf(mb.getAtom2());
                label[i] = c.getBond(i).isAromatic() ? 4 : mb.getType();
                deg[ba[i]]++;
                deg[bb[i]]++;
            }
            nbr = new int[n][];
            nbond = new int[n][];
            for (int i = 0; i < n; i++) {
                nbr[i] = new int[deg[i]];
                nbond[i] = new int[deg[i]];
                deg[i] = 0;
            }
            for (int i = 0; i < b; i++) {
                nbr[ba[i]][deg[ba[i]]] = bb[i];
                nbond[ba[i]][deg[ba[i]]++] = i;
                nbr[bb[i]][deg[bb[i]]] = ba[i];
                nbond[bb[i]][deg[bb[i]]++] = i;
            }
            boolean keepRings = opts.ringHandlingMode == RingHandlingMode.KEEP_RINGS;
            ring = keepRings ? new BondClassifier().classify(m) : new boolean[b];
            int[][] paths = keepRings ? Cycles.sssr(c).paths() : new int[0][];
            rings = new int[paths.length][];
            for (int r = 0; r < paths.length; r++) {
                rings[r] = new int[paths[r].length - 1];
                for (int k = 0; k + 1 < paths[r].length; k++) {
                    rings[r][k] = bond(paths[r][k], paths[r][k + 1]);
                }
            }
        }

        int bond(int u, int v) {
            for (int k = 0; k < nbr[u].length; k++) {
                if (nbr[u][k] == v) {
                    return nbond[u][k];
                }
            }
            return -1;
        }
    }

    /** One backtracking search for the largest connected common part among unused atoms. */
    private final class Search {
        final Graph g1, g2;
        final boolean[] used1, used2;
        final int[] map1, map2;
        final boolean[] excl;
        int score, steps;
        final int maxSteps = mode == SearchMode.FAST ? FAST_STEPS : NORMAL_STEPS;
        int[] best;
        boolean[] bestBonds;
        int bestScore = -1, bestAtoms;

        Search(Graph g1, Graph g2, boolean[] used1, boolean[] used2) {
            this.g1 = g1;
            this.g2 = g2;
            this.used1 = used1;
            this.used2 = used2;
            map1 = new int[g1.n];
            map2 = new int[g2.n];
            excl = new boolean[g1.n];
            best = new int[g1.n];
            Arrays.fill(map1, -1);
            Arrays.fill(map2, -1);
            Arrays.fill(best, -1);
            bestBonds = new boolean[g1.b];
        }

        void run() {
            // seeds by falling degree; once a seed is done no later part needs it
            Integer[] order = new Integer[g1.n];
            for (int i = 0; i < g1.n; i++) {
                order[i] = i;
            }
            Arrays.sort(order, (x, y) -> g1.nbr[y].length - g1.nbr[x].length);
            for (int u : order) {
                if (used1[u]) {
                    continue;
                }
                for (int v = 0; v < g2.n && steps < maxSteps; v++) {
                    if (!used2[v] && g1.atno[u] == g2.atno[v]) {
                        map1[u] = v;
                        map2[v] = u;
                        extend();
                        map1[u] = -1;
                        map2[v] = -1;
                    }
                }
                excl[u] = true;
            }
        }

        /** Whether q bond i (between mapped atoms) has a matching bond between their images. */
        boolean matched(int i) {
            int t = imageBond(i);
            return t >= 0 && g2.label[t] == g1.label[i] && g2.ring[t] == g1.ring[i];
        }

        void extend() {
            if (++steps > maxSteps) {
                return;
            }
            // upper bound: bonds that may still be matched
            int open = 0, u = -1;
            for (int i = 0; i < g1.b; i++) {
                int a = g1.ba[i], c = g1.bb[i];
                boolean ma = map1[a] >= 0, mc = map1[c] >= 0;
                if (!(ma && mc) && !excl[a] && !excl[c] && !used1[a] && !used1[c]) {
                    open++;
                    if (u < 0 && (ma || mc)) {
                        u = ma ? c : a;
                    }
                }
            }
            if (u < 0) {
                // every mapping ends here once its growth is done or refused
                if (score > bestScore) {
                    record();
                }
                return;
            }
            if (score + open <= bestScore) {
                return;
            }
            boolean[] tried = new boolean[g2.n];
            for (int k = 0; k < g1.nbr[u].length; k++) {
                int w = g1.nbr[u][k];
                if (map1[w] < 0) {
                    continue;
                }
                for (int v : g2.nbr[map1[w]]) {
                    if (tried[v] || map2[v] >= 0 || used2[v] || g2.atno[v] != g1.atno[u]) {
                        continue;
                    }
                    tried[v] = true;
                    map1[u] = v;
                    map2[v] = u;
                    int gain = 0;
                    for (int j = 0; j < g1.nbr[u].length; j++) {
                        if (map1[g1.nbr[u][j]] >= 0 && matched(g1.nbond[u][j])) {
                            gain++;
                        }
                    }
                    if (gain > 0) {
                        score += gain;
                        extend();
                        score -= gain;
                    }
                    map1[u] = -1;
                    map2[v] = -1;
                }
            }
            excl[u] = true;
            extend();
            excl[u] = false;
        }

        /** Keeps the current mapping if, after the ring rule, its largest part beats the best. */
        void record() {
            boolean[] in = new boolean[g1.b];
            for (int i = 0; i < g1.b; i++) {
                in[i] = map1[g1.ba[i]] >= 0 && map1[g1.bb[i]] >= 0 && matched(i);
            }
            if (g1.rings.length > 0) {
                boolean changed = true;
                while (changed) {
                    changed = false;
                    for (int i = 0; i < g1.b; i++) {
                        if (in[i] && g1.ring[i] && !(wholeRing(g1, i, in, null) && wholeRing(g2, imageBond(i), null, in))) {
                            in[i] = false;
                            changed = true;
                        }
                    }
                }
            }
            // the largest connected part of the kept bonds
            int[] comp = new int[g1.n];
            Arrays.fill(comp, -1);
            int bestC = -1, bestN = 0, bestA = 0;
            for (int s = 0; s < g1.n; s++) {
                if (map1[s] < 0 || comp[s] >= 0) {
                    continue;
                }
                List<Integer> stack = new ArrayList<>();
                stack.add(s);
                comp[s] = s;
                int nb = 0, na = 1;
                while (!stack.isEmpty()) {
                    int a = stack.remove(stack.size() - 1);
                    for (int k = 0; k < g1.nbr[a].length; k++) {
                        int bi = g1.nbond[a][k], o = g1.nbr[a][k];
                        if (in[bi]) {
                            if (a < o) {
                                nb++;
                            }
                            if (comp[o] < 0) {
                                comp[o] = s;
                                na++;
                                stack.add(o);
                            }
                        }
                    }
                }
                if (nb > bestN || bestC < 0) {
                    bestC = s;
                    bestN = nb;
                    bestA = na;
                }
            }
            if (bestC >= 0 && bestN > bestScore) {
                bestScore = bestN;
                bestAtoms = bestA;
                for (int i = 0; i < g1.n; i++) {
                    best[i] = comp[i] == bestC ? map1[i] : -1;
                }
                for (int i = 0; i < g1.b; i++) {
                    bestBonds[i] = in[i] && comp[g1.ba[i]] == bestC;
                }
            }
        }

        int imageBond(int i) {
            return g2.bond(map1[g1.ba[i]], map1[g1.bb[i]]);
        }

        /**
         * Whether bond i of g lies in a ring all of whose bonds are kept: in1 marks kept bonds
         * of the first molecule; for the second molecule (in1 null) a bond is kept if its
         * counterpart in the first is.
         */
        boolean wholeRing(Graph g, int i, boolean[] in1, boolean[] inQ) {
            for (int[] r : g.rings) {
                boolean has = false, all = true;
                for (int rb : r) {
                    has |= rb == i;
                    if (in1 != null) {
                        all &= in1[rb];
                    } else {
                        int q1 = map2[g2.ba[rb]], q2 = map2[g2.bb[rb]];
                        int qb = q1 >= 0 && q2 >= 0 ? g1.bond(q1, q2) : -1;
                        all &= qb >= 0 && inQ[qb];
                    }
                }
                if (has && all) {
                    return true;
                }
            }
            return false;
        }
    }
}
