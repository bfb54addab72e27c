/*
 * Builds a two-level tree whose level-1 groups are k-means clusters of the imported leaves. The
 * constructor switches on the descriptor and intermediate storage that clustering reads and hooks
 * a callback into the HC; when import ends the callback runs cluster once. cluster seeds centres
 * with MMDS, alternates assigning leaves to their nearest centre and recomputing means, then turns
 * each non-empty cluster into a group carrying its mean, its nearest member as representant and
 * that member's intermediate, and links every member leaf to it.
 */
package beldetia.clustering.jklustor.backend;

import beldetia.clustering.jklustor.backend.oa.ChemFormatFactory;
import beldetia.clustering.jklustor.boundary.CDescriptor;
import beldetia.clustering.jklustor.boundary.LDescriptor;
import beldetia.clustering.jklustor.boundary.LinearDescriptor;
import beldetia.clustering.jklustor.calculations.MMDS;
import beldetia.clustering.jklustor.util.RandomAccess;
import beldetia.clustering.jklustor.util.SimpleRAIterator;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * K-means clustering into at most k level-1 groups of a two-level tree. The leaves are clustered
 * once all import has finished, starting from k maximal-minimal dissimilarity centres.
 */
public class KMeans extends ClustorImpl {

    static final Log log = LogFactory.getLog(KMeans.class);
    /** Maximal number of assignment rounds. */
    static final int MAXITER = 100;
    /**
     * cluster works with s.length, the number of seeds MMDS returns for this value, not with k
     * itself.
     */
    int k;

    public KMeans(ChemFormatFactory ff, int k) {
        super(ff, 2);
        this.k = k;
        // As in DSSC, the clustering callback reads leaf descriptors and leaf SMILES from the
        // factory, so these settings must be made before import starts.
        ff.setStoreDescriptors();
        ff.setLeavesRequired();
        ff.setStoreIntermediate();
        setStoreLeavesFirstParentID();
        setStoreClusterRepresentantDescriptor();
        setStoreClusterRepresentantIntermediate();
        setStoreClusterMeanDescriptor();
        setStoreFirstParentID();

        HC.Callback<?> clusteringCB = new HC.Callback<Object>(0) {

            @Override
            public void allImportFinished(boolean cleanupRequired) {
                // The inherited handling runs first, so it is complete before clustering starts.
                super.allImportFinished(cleanupRequired);
                // Clustering runs once, and a repeated call asking for cleanup throws.
                if (cleanupRequired) {
                    if (log.isErrorEnabled()) {
                        log.error("Unexpected recall of clustering process");
                    }
                    throw new UnsupportedOperationException();
                }
                cluster();
            }
        };
        // The HC's allImportFinished call on this callback is what triggers cluster.
        this.getHC().addDecorator(clusteringCB);
    }

    /**
     * Assigns every leaf to the nearest centre and moves each centre to the mean of its members,
     * until no leaf moves or MAXITER rounds. Each non-empty cluster becomes a group whose
     * representant is the member nearest to its mean.
     */
    void cluster() {
        // Position i in descs is used as leaf i of the tree further down, so the descriptor list
        // must be in leaf order.
        final RandomAccess<CDescriptor> descs = ff.getLeaveDescriptors();
        final LinearDescriptor ld = ff.getDescriptor().getFactory().getLinearDescriptor();
        final int n = descs.size();

        MMDS seeds = new MMDS();
        seeds.setAlternativeDataSource(ff.getDescriptor(), null, descs);
        // Indices into descs of the seed leaves; their linearized descriptors are the first
        // centres.
        final int[] s = seeds.getDiverseSubsetIndices(k);
        final LDescriptor[] centres = new LDescriptor[s.length];
        for (int j = 0; j < s.length; j++) {
            centres[j] = ld.linearize(descs.get(s[j]));
        }
        if (log.isDebugEnabled()) {
            log.debug("Start k-means clustering of " + n + " leaves from " + s.length + " centres");
        }

        // With k below 1 there is no centre, and no leaf is clustered.
        if (centres.length == 0) {
            return;
        }
        // Starting every assignment at -1 makes the first round count each leaf as moved, so
        // centres are recomputed at least once when there are leaves; with none, the loop ends at
        // once.
        final int[] a = new int[n];
        Arrays.fill(a, -1);
        for (int iter = 0; iter < MAXITER; iter++) {
            boolean moved = false;
            for (int i = 0; i < n; i++) {
                // Each leaf is linearized again in every round; nothing is cached between rounds.
                final LDescriptor li = ld.linearize(descs.get(i));
                int best = 0;
                double bestd = ld.calcDistance(li, centres[0]);
                for (int j = 1; j < centres.length; j++) {
                    final double d = ld.calcDistance(li, centres[j]);
                    // Strict less-than keeps the earliest centre when distances are equal.
                    if (d < bestd) {
                        bestd = d;
                        best = j;
                    }
                }
                if (a[i] != best) {
                    a[i] = best;
                    moved = true;
                }
            }
            if (log.isTraceEnabled()) {
                log.trace("Round " + iter + " moved: " + moved);
            }
            // When nothing moved, the centres already match the assignment that produced them, so
            // no update is needed.
            if (!moved) {
                break;
            }
            // Centres change only after the whole assignment pass, so every leaf in a round is
            // compared against the same centres.
            for (int j = 0; j < centres.length; j++) {
                final LinearDescriptor.MeanResult mr = ld.calcMean(members(descs, a, j));
                // An empty cluster keeps its centre.
                if (mr != null) {
                    centres[j] = mr.getMean();
                }
            }
        }

        // Group descriptors come from recomputing each cluster's mean, which also yields the
        // member nearest to it.
        for (int j = 0; j < centres.length; j++) {
            final Members mj = members(descs, a, j);
            final LinearDescriptor.MeanResult mr = ld.calcMean(mj);
            if (mr == null) {
                continue;
            }
            // getMeanRepresentantIndex is a position within mj, and mj.idx maps it back to a leaf
            // index. Example: idx {1, 3, 4} and position 2 give leaf 4.
            final Entity rep = getHC().getTree().getLeaf(mj.idx[mr.getMeanRepresentantIndex()]);
            final String smi = ff.getRetrieveLeaveIntermediate().getPropertyObject(rep);
            EntityGroup g = addGroup(1, "BELDETIA.KMEANS.CLUSTER", null, smi, mr.getMeanRepresentant(), mr.getMean());
            for (int li : mj.idx) {
                final Entity e = getHC().getTree().getLeaf(li);
                g.add(e);
                // Each member leaf records this group as its first parent, which
                // setStoreFirstParentID in the constructor asked to be kept.
                setFirstParentAssociation(e, g);
            }
        }
    }

    /**
     * Collects the leaf indices assigned to cluster j in ascending order. Example: a = {0, 1, 0,
     * 1, 1} and j = 1 give idx {1, 3, 4}, trimmed by copyOf from a buffer of length a.length.
     */
    static Members members(RandomAccess<CDescriptor> descs, int[] a, int j) {
        int c = 0;
        final int[] idx = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            if (a[i] == j) {
                idx[c++] = i;
            }
        }
        return new Members(descs, Arrays.copyOf(idx, c));
    }

    /**
     * The descriptors of the leaves of one cluster; idx holds their leaf indices.
     */
    static class Members implements RandomAccess<CDescriptor> {
        final RandomAccess<CDescriptor> descs;
        final int[] idx;

        /**
         * A view over descs: get(i) reads descs at idx[i], so no descriptor is copied.
         */
        Members(RandomAccess<CDescriptor> descs, int[] idx) {
            this.descs = descs;
            this.idx = idx;
        }

        @Override
        public int size() {
            return idx.length;
        }

        @Override
        public CDescriptor get(int i) {
            return descs.get(idx[i]);
        }

        @Override
        public int indexOf(CDescriptor e) {
            // Linear search over the members.
            return SimpleRAIterator.naiveIndexOf(this, e);
        }

        @Override
        public int getCC() {
            // A constant 0: the view serves single calcMean calls and is never changed.
            return 0;
        }

        @Override
        public boolean isGetSupported() {
            return true;
        }
    }

    @Override
    public String getShortName() {
        return "KMEANS";
    }

    @Override
    public String getLongName() {
        return "K-means clustering";
    }

    @Override
    public String getClusteringSummary() {
        return "K-means clustering into at most " + k + " clusters";
    }
}
