/*
 * Clusters molecules on a single level by sphere exclusion as they are imported. Each new leaf
 * joins the level-1 group whose representant descriptor is nearest, unless that distance exceeds
 * rsep; in that case a new group is opened with the current input as its representant. Three
 * recording callbacks keep the last raw molecule, descriptor and SMILES, and the leaf handler
 * reads them. When import ends and leaves are stored, reassignLeaves moves each leaf to the
 * nearest of the final representants, because a group opened later can lie closer than the one
 * chosen when the leaf arrived.
 */
package beldetia.clustering.jklustor.backend;

import beldetia.clustering.jklustor.backend.oa.ChemFormatFactory;
import beldetia.clustering.jklustor.backend.oa.FormatFactory;
import beldetia.clustering.jklustor.boundary.CDescriptor;
import beldetia.clustering.jklustor.boundary.ComparableDescriptor;
import beldetia.marvin.modelling.TextUtils;
import beldetia.struc.Molecule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SphereExclusion extends ClustorImpl
{
    static final Log        log = LogFactory.getLog(SphereExclusion.class);

    HC.Callback<Molecule>    cbInputMolecule;
    HC.Callback<CDescriptor> cbInputDescriptor;
    HC.Callback<String>      cbInputSmiles;

    /**
     * Distance threshold: a leaf farther than this from every representant opens a new group.
     */
    final double            rsep;

    public SphereExclusion(ChemFormatFactory ff, int levelCount,double rsep)
    {
        super(ff,levelCount);

        setStoreClusterRepresentantDescriptor();
        setStoreClusterRepresentantIntermediate();
        // First-parent IDs are kept only when leaves are stored, which is also the only case in
        // which reassignLeaves runs and reads them.
        if (ff.isLeavesStored()) setStoreLeavesFirstParentID();

        if (log.isDebugEnabled()) log.debug("SphereExclusion constructed. levelCount=" + levelCount + " rsep=" + rsep);

        this.rsep = rsep;

        final ComparableDescriptor desc = ff.getDescriptor();

        //Record the last raw input molecule
        cbInputMolecule = new HC.Callback<Molecule>(0) {};
        getHC().addRMDecorator(cbInputMolecule);

        //Record the last raw input descriptor and SMILES
        cbInputDescriptor = new HC.Callback<CDescriptor>(0) {};
        getHC().addRDDecorator(cbInputDescriptor);
        cbInputSmiles = new HC.Callback<String>(0) {};
        getHC().addRSDecorator(cbInputSmiles);

        //Assign each new leaf to the nearest cluster, or open a new cluster
        final HC.Callback ccb = new HC.Callback(0) {

            @Override
            public void allImportFinished(boolean cleanupRequired)
            {
                super.allImportFinished(cleanupRequired);

                if (!ff.isLeavesStored())
                {
                    if (log.isTraceEnabled()) log.trace("No leaves stored, skip reassignment");
                    return;
                }

                reassignLeaves(log, SphereExclusion.this, ff);
            }

            @Override
            public void processNewLeaf(Entity node, Entity rawnode, Object rawmol)
            {
                if (log.isTraceEnabled()) log.trace("Process new leaf node: " + node);
                // The descriptor of the current input, as recorded by cbInputDescriptor; the
                // distance search below uses it.
                final CDescriptor d = cbInputDescriptor.getLastRaw();

                final TreeNodeEntityGroup l = hc.getLevelGroup(1);
                EntityGroup bestg = null;
                // The start value does not matter, because bestg == null forces the first group to
                // be taken.
                double bestd = 0f;
                for (int i = 0;i < l.getSubtreeCount();++i)
                {
                    final EntityGroup si = l.getSubtree(i);
                    final CDescriptor di = getClusterRepresentantDescriptor().getPropertyObject(si.properties());

                    final double dist = desc.calcDistance(d, di);
                    if (log.isTraceEnabled()) log.trace("D from group " + i + ": " + dist);
                    // The comparison is strict, so on ties the earliest group index wins.
                    if (dist < bestd || bestg == null)
                    {
                        bestd = dist;
                        bestg = si;
                    }
                }

                //Check, if a new cluster should be constructed
                if (bestg == null || bestd > rsep)
                {
                    if (log.isTraceEnabled()) log.trace("Alloc new cluster. bestd=" + bestd);
                    final Molecule m = cbInputMolecule.getLastRaw();
                    final String s = cbInputSmiles.getLastRaw();
                    // The new group's representant is this input's molecule, SMILES and
                    // descriptor, so the group centre stays fixed at its first member.
                    bestg = addGroup(1,"BELDETIA.SPHEX.CLUSTER", m, s, d,null);
                    if (log.isTraceEnabled()) log.trace("Alloc new group");
                }

                //Insert leaf into the group	
                bestg.add(node);

                // This keeps the stored parent index in step, so reassignLeaves can later find and
                // remove the leaf from its current group.
                if (isLeavesFirstParentIDStored()) setFirstParentAssociation(node,bestg);
            }
        };
        getHC().addDecorator(ccb);
    }

    /*
     * Moves every leaf to the cluster whose representant is nearest to it
     */
    public static void reassignLeaves(final Log log, final Clustor clus, final FormatFactory ff)
    {
        if (log.isTraceEnabled()) log.trace("Reading finished, invoke reassignment step");
        {
            final MRTree tree = clus.getHC().getTree();
            final HC.RetrievePropertyInt lfp = clus.getLeavesFirstParentID();
            final HierarchicEntityGroup l1 = clus.getHC().getLevelGroup(1).getHierarchic();

            // Representants are fixed by now, so each leaf is compared against every final group,
            // including groups created after it arrived.
            for (int i = 0;i < tree.getLeavesCount();++i)
            {
                final Entity ei = tree.getLeaf(i);
                final int pid = lfp.getPropertyInt(ei);
                final CDescriptor di = ff.getRetrieveLeaveDescriptor().getDescriptor(ei);

                double bestd = 0f;
                EntityGroup bestg = null;
                for (int j = 0;j < l1.getSubtreeCount();++j)
                {
                    final EntityGroup sj = l1.getSubtree(j);
                    final CDescriptor dj = clus.getClusterRepresentantDescriptor().getDescriptor(sj.properties());
                    final double dist = clus.getDesc().calcDistance(di, dj);
                    if (dist < bestd || bestg == null)
                    {
                        bestd = dist;
                        bestg = sj;
                    }
                }
                // A leaf is moved only if a different group is nearest; leaves already in their
                // nearest group are left untouched.
                if (pid != bestg.getIndex())
                {
                    if (log.isTraceEnabled()) log.trace("Move leave " + i + " from group " + pid + " to group " + bestg.getIndex());
                    // The leaf is removed from its old group before being added to the new one,
                    // and its first-parent ID is updated, so it belongs to exactly one group.
                    tree.getGroup(pid).remove(ei);
                    bestg.add(ei);
                    clus.setFirstParentAssociation(ei,bestg);
                }
            }
        }
    }

    @Override
    public String getShortName()
    {
        return "SPHEX";
    }
    @Override
    public String getLongName()
    {
        return "Sphere exclusion clustering";
    }
    @Override
    public String getClusteringSummary()
    {
        // The threshold is printed with four decimal places.
        return "Single level sphere exclusion clustering. Minimal separation between centroids: " + TextUtils.formatNumber(rsep, 4);
    }
}
