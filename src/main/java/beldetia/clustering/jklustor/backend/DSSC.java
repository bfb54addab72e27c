/*
 * Clusters by choosing k diverse leaves as cluster centres. The constructor switches on leaf,
 * descriptor and intermediate storage in the factory and the needed stores here, then registers a
 * callback that clusters once import has finished: the leaf descriptors go to the subset
 * selection, each chosen leaf becomes a level-1 group of its own with its intermediate string and
 * descriptor as representant, and SphereExclusion.reassignLeaves handles the rest.
 */
package beldetia.clustering.jklustor.backend;

import beldetia.clustering.jklustor.backend.oa.ChemFormatFactory;
import beldetia.clustering.jklustor.boundary.CDescriptor;
import beldetia.clustering.jklustor.calculations.SimpleDiverseSubsetSelection;
import beldetia.marvin.modelling.util.ArrayUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DSSC extends ClustorImpl {

    static final Log log = LogFactory.getLog(DSSC.class);
    SimpleDiverseSubsetSelection dss;
    int k;

    public DSSC(ChemFormatFactory ff, int k, SimpleDiverseSubsetSelection dss) {
        // Two levels; the clustering creates its groups at level 1.
        super(ff, 2);
        this.k = k;
        this.dss = dss;
        // All storage is switched on before the callback is registered and before any group is
        // added, since updateRepresentant writes only to decorators that exist by then.
        ff.setStoreDescriptors();
        ff.setLeavesRequired();
        ff.setStoreIntermediate();
        setStoreLeavesFirstParentID();
        setStoreClusterRepresentantDescriptor();
        setStoreClusterRepresentantIntermediate();
        setStoreFirstParentID();

        HC.Callback<?> clusteringCB = new HC.Callback<Object>(0) {

            @Override
            public void allImportFinished(boolean cleanupRequired) {
                super.allImportFinished(cleanupRequired);
                if (log.isDebugEnabled()) {
                    log.debug("Start DSSC clustering");
                }

                // The clustering runs only once; a call with cleanup required throws.
                if (cleanupRequired) {
                    if (log.isErrorEnabled()) {
                        log.error("Unexpected recall of clustering process");
                    }
                    throw new UnsupportedOperationException();
                }
                dss.setAlternativeDataSource(ff.getDescriptor(), null, ff.getLeaveDescriptors());

                int[] centrums;
                if (log.isTraceEnabled()) {
                    log.trace("Get diverse subset");
                }
                // The indices are leaf indices, used below with getLeaf.
                centrums = dss.getDiverseSubsetIndices(k);
                if (log.isTraceEnabled()) {
                    log.trace("Diverse subset ids: " + ArrayUtils.sel(centrums));
                }

                int i;
                for (i = 0; i < centrums.length; i++) {
                    final Entity ei = getHC().getTree().getLeaf(centrums[i]);
                    final CDescriptor desci = ff.getRetrieveLeaveDescriptor().getDescriptor(ei);
                    final String smii = ff.getRetrieveLeaveIntermediate().getPropertyObject(ei);

                    // Molecule and mean descriptor are passed as null; neither is stored in this
                    // class, so both are ignored.
                    EntityGroup newGroup = addGroup(1, "DSGROUP", null, smii, desci, null);
                    newGroup.add(ei);
                    if (isLeavesFirstParentIDStored()) {
                        setFirstParentAssociation(ei, newGroup);
                    }
                }


                SphereExclusion.reassignLeaves(log, DSSC.this, ff);
            }

        };
        this.getHC().addDecorator(clusteringCB);

    }

    @Override
    public String getShortName() {
        return "DSSC:" + dss.getShortName();
    }

    @Override
    public String getLongName() {
        return "Diverse Subset Selection Clustering over " + dss.getName();
    }

    @Override
    public String getClusteringSummary() {
        return "Diverse Subset (of size " + k + ") Selection Clustering based on " + dss.getName();
    }
}
