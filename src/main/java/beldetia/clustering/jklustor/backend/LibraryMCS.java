/*
 * Builds a hierarchical clustering of molecules by maximum common substructure: once import ends,
 * a callback fills a distance matrix from fingerprint descriptors, takes the closest pairs,
 * computes each pair's common substructure, and turns the best-scoring one into a group of every
 * node that contains it. Leaves are clustered first into level-1 groups, and leftover leaves
 * become singleton groups. Each later round clusters the top level's groups into a new level,
 * until a round forms no group. SimilarityMatrix holds one round's live nodes in slots and links
 * past deleted ones. ClusterRepresentant carries a candidate substructure with its descriptor and
 * SMILES, and the MCS and SSS interfaces do the structure searches.
 */
package beldetia.clustering.jklustor.backend;

import beldetia.clustering.jklustor.backend.oa.ChemFormatFactory;
import beldetia.clustering.jklustor.boundary.CDescriptor;
import beldetia.clustering.jklustor.boundary.CFPDFactory;
import beldetia.clustering.jklustor.boundary.ComparableDescriptor;
import beldetia.clustering.jklustor.tools.simpleeval.IntVariable;
import beldetia.clustering.jklustor.tools.simpleeval.MultiplyDI;
import beldetia.clustering.jklustor.tools.simpleeval.OperatorDouble;
import beldetia.clustering.jklustor.util.VectorUtils;
import beldetia.common.util.IntVector;
import beldetia.formats.MolExporter;
import beldetia.license.HasSpecialLicenseRule;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.util.ArrayUtils;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;

import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.RingHandlingMode;
import com.beldetia.search.mcs.SearchMode;
import com.beldetia.search.vf2.Vf2Search;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The constructor only wires things up; the clustering itself runs in the callback it registers,
 * after every record has been imported.
 */
@HasSpecialLicenseRule
public class LibraryMCS extends ClustorImpl
{
    static final Log log = LogFactory.getLog(LibraryMCS.class);
    /**
     * Holds the StaticMolecule built for each leaf on import; it is handed to SimilarityMatrix as
     * the molecule source for leaf slots.
     */
    HC.Decorator<Molecule, StaticMolecule> smolDecorator;
    /**
     * Holds each group's representant molecule; it is set by hand whenever a group is made and
     * read back by SimilarityMatrix.retrieve for group slots.
     */
    HC.Decorator<Molecule, StaticMolecule> smolGDecorator;
    /**
     * Variables the score expression reads. The loop sets them for one candidate and then
     * evaluates score, so their values are shared state between the two and the order of those
     * steps matters.
     */
    IntVariable mcsSize = new IntVariable("MCSSize");
    IntVariable clusterSizeFP = new IntVariable("ClusterSizeFP");
    IntVariable clusterSizeSSS = new IntVariable("ClusterSizeSSS");
    /**
     * Built in the constructor as 1.0 times the MCS atom count, so by default the candidate with
     * the largest common substructure wins.
     */
    OperatorDouble score;
    /**
     * The callback reads these two fields on every loop, so a searcher given through a setter is
     * used by clustering that runs afterwards.
     */
    SSS<StaticMolecule> sss;
    MCS<StaticMolecule> mcs;
    /**
     * The most closest pairs tried per step (maxc of getMinimalPairs). A tier of equal distances
     * that would overflow it is left out, except the first tier, which is cut to fit.
     */
    int lookahead = 5;

    public void setMCS(MCS<StaticMolecule> mcs)
    {
        this.mcs = mcs;
    }
    
    public MCS getMCS()
    {
        return mcs;
    }
    
    public SSS getSSS()
    {
        return sss;
    }
    
    public void setSSS(SSS<StaticMolecule> sss)
    {
        this.sss = sss;
    }
    
    public void setLookahead(int lookahead)
    {
        this.lookahead = lookahead;
    }
    
    public int getLookahead()
    {
        return lookahead;
    }
    
    /**
     * Installs a common-bits fingerprint when the factory has none, since descriptor containment
     * picks member candidates before the substructure check. A descriptor that is already set is
     * kept, with only a warning.
     */
    public LibraryMCS(ChemFormatFactory ff)
    {
        super(ff, 2);
        if (!ff.isDescriptorSet())
        {
            ff.setDescriptor(new CFPDFactory().getDescriptor("<metric>commonbits</metric>"));
        }
        else if (log.isWarnEnabled())
        {
            log.warn("Descriptor already set. LibMCS needs to use substructure containment retaining descriptor with good MCS size predicition metrics. Recommended: chemical fingerprint using commonbits metric. Set: "
                    + ff.getDescriptor().getFactory().getSummaryString());
        }
        mcs = new DefaultMCS();
        sss = new DefaultSSS();
        score = new MultiplyDI(1.0, mcsSize);
        // These flags ask for descriptors, leaves and intermediate data to be kept; the callback
        // later reads leaf and group descriptors and molecules back through the retrieve objects.
        ff.setStoreDescriptors();
        ff.setLeavesRequired();
        ff.setStoreIntermediate();
        setStoreLeavesFirstParentID();
        setStoreClusterRepresentantDescriptor();
        setStoreClusterRepresentantIntermediate();
        setStoreFirstParentID();
        // On each new leaf, the raw molecule is converted once into a StaticMolecule and stored,
        // so later MCS and SSS calls reuse it instead of converting it again.
        smolDecorator = new HC.Decorator<Molecule, StaticMolecule>("smol", PropertyTypes.OBJECTPROP, 0)
        {

            public void processNewLeaf(Entity node, Entity rawnode, Molecule rawmol)
            {
                super.processNewLeaf(node, rawnode, rawmol);
                StaticMolecule smol = new StaticMolecule(rawmol);
                setPropertyObject(node, smol);
            }
        };
        getHC().addRMDecorator(smolDecorator);
        // No hook is overridden here; the callback sets this property itself on every group it
        // creates.
        smolGDecorator = new HC.Decorator<Molecule, StaticMolecule>("reprsmol", PropertyTypes.OBJECTPROP, 1)
        {
        };
        getHC().addDecorator(smolGDecorator);
        HC.Callback clusteringCB = new HC.Callback(0)
        {

            // Clusters leaves into level 1, turns leftover leaves into singletons, then runs one
            // round per higher level.
            public void allImportFinished(boolean isRecallRequired)
            {
                super.allImportFinished(isRecallRequired);
                // Called before any isUsed query below.
                score.checkUsage();
                if (log.isDebugEnabled())
                {
                    log.debug("Start LibMCS clustering");
                    log.debug("Score function: " + score.toString(true) + " clustorSizeFP.isused=" + clusterSizeFP.isUsed() + " clustorSizeSS.isused=" + clusterSizeSSS.isUsed());
                }
                // The clustering is built in a single pass; a recall request ends in
                // UnsupportedOperationException.
                if (isRecallRequired)
                {
                    if (log.isErrorEnabled())
                    {
                        log.error("Unexpected recall of clustering process");
                    }
                    throw new UnsupportedOperationException();
                }
                if (log.isTraceEnabled())
                {
                    log.trace("Build similarity matrix");
                }
                // The first matrix spans all leaves. The two decorators supply the molecule of
                // each leaf slot and group slot, and getClusterRepresentantDescriptor supplies
                // group descriptors.
                SimilarityMatrix<StaticMolecule> mat = new SimilarityMatrix(getHC(), ff.getDescriptor(), ff.getRetrieveLeaveDescriptor(), getClusterRepresentantDescriptor(), smolDecorator, smolGDecorator);
                do
                {
                    if (log.isTraceEnabled())
                    {
                        log.trace("New clustering loop: cluster leaves");
                    }
                    // A maxd of -1 means no upper distance bound. Null means that no two leaf
                    // slots have a distance above -1, so erased or absorbed slots never pair
                    // again.
                    int pairs[][] = mat.getMinimalPairs(SimilarityMatrix.TYPE_LEAVE, -1F, lookahead);
                    if (pairs == null)
                    {
                        if (log.isTraceEnabled())
                        {
                            log.trace("clustering finished at this level");
                        }
                        break;
                    }
                    if (log.isTraceEnabled())
                    {
                        log.trace("Found pair count: " + pairs.length + " pairs: " + ArrayUtils.toString(pairs));
                    }
                    ComparableDescriptor desc = getDesc();
                    // The empty receiver only serves to call createFromPairs; none of its fields
                    // are read.
                    ClusterRepresentant pmcs[] = (new ClusterRepresentant()).createFromPairs(mat, pairs, mcs, sss, desc);
                    // No pair gave an accepted common substructure (DefaultMCS rejects ones below
                    // minCommonSize bonds). The level therefore ends even with unclustered leaves,
                    // which become singletons below.
                    if (pmcs == null || pmcs.length == 0)
                    {
                        if (log.isInfoEnabled())
                        {
                            log.info("No match found, stop this level");
                        }
                        break;
                    }
                    int mcsize[] = new int[pmcs.length];
                    int clsize[] = new int[pmcs.length];
                    double s[] = new double[pmcs.length];
                    if (log.isTraceEnabled())
                    {
                        log.trace("Score matches");
                    }
                    // Each candidate sets the shared variables and then evaluates the score.
                    // clsize stays 0 when neither cluster-size variable is used, which skips the
                    // containment scan.
                    for (int i = 0; i < pmcs.length; i++)
                    {
                        mcsize[i] = mcsSize.set(pmcs[i].getMCSSize());
                        if (clusterSizeFP.isUsed() || clusterSizeSSS.isUsed())
                        {
                            // A null sss makes calculateClusterSize count by descriptor
                            // containment alone; the substructure check is added only when
                            // clusterSizeSSS is used.
                            clsize[i] = pmcs[i].calculateClusterSize(mat, desc, clusterSizeSSS.isUsed() ? sss : null);
                        }
                        clusterSizeFP.set(clsize[i]);
                        clusterSizeSSS.set(clsize[i]);
                        s[i] = score.evaluate().doubleValue();
                    }

                    // For scores [12.0, 15.0, 15.0] this picks index 1, the first of the tied
                    // maxima. pmcs is non-empty here, so the index is never -1.
                    int mp = LibraryMCS.firstMaxIndex(s);
                    if (log.isTraceEnabled())
                    {
                        log.trace("Selection done. mp=" + mp);
                        log.trace("mcsize:   " + ArrayUtils.sel(mcsize, 7));
                        log.trace("clsize:   " + ArrayUtils.sel(clsize, 7));
                        log.trace("score:    " + ArrayUtils.sel(s));
                    }
                    ClusterRepresentant nextCluster = pmcs[mp];
                    // The new level-1 group is named by the representant SMILES and carries its
                    // fingerprint.
                    EntityGroup newgroup = addGroup(1, "MCSGROUP", null, nextCluster.reprs, nextCluster.fp, null);
                    smolGDecorator.setPropertyObject(newgroup.properties(), nextCluster.repr);
                    if (log.isTraceEnabled())
                    {
                        log.trace("Fill group; update similarity matrix");
                    }
                    // Moves every leaf holding the representant into the group. The first member's
                    // slot becomes the group and the others are deleted, so the next
                    // getMinimalPairs call sees the smaller set.
                    nextCluster.addLeaves(newgroup, mat, sss);
                    if (log.isTraceEnabled())
                    {
                        log.trace("Fill done");
                    }
                } while (true);
                if (log.isTraceEnabled())
                {
                    log.trace("Add singletons");
                }
                // Every leaf slot still live after pairing gets its own level-1 group named by its
                // SMILES, so the next round sees only groups.
                int ni = mat.nextLeaveIndex(-1);
                int sc = 0;
                for (; ni >= 0; ni = mat.nextLeaveIndex(ni))
                {
                    if (log.isTraceEnabled())
                    {
                        log.trace("ni=" + ni);
                    }
                    CDescriptor dni = mat.getLeaveDescriptor(ni);
                    StaticMolecule sni = mat.retrieve(ni);
                    EntityGroup newgroup = addGroup(1, "MCSGROUP", null, MolExporter.toFormat(sni.toMolecule(), "smiles"), dni, null);
                    smolGDecorator.setPropertyObject(newgroup.properties(), sni);
                    newgroup.add(mat.getLeave(ni));
                    if (isLeavesFirstParentIDStored())
                    {
                        setFirstParentAssociation(mat.getLeave(ni), newgroup);
                    }
                    // Distances are not erased, because the next round builds a fresh matrix from
                    // group descriptors; only the slot type must change so that round picks the
                    // slot up.
                    mat.replace(ni, SimilarityMatrix.TYPE_GROUP_LEVEL_1, newgroup.getIndex(), false);
                    sc++;
                }
                if (log.isTraceEnabled())
                {
                    log.trace("Singletons added: " + sc);
                }
                boolean newGroupFound;
                int levelToCluster;
                byte levelToClysterNtype;
                do
                {
                    // With leaves at level 0 and groups at level 1, the level count is 2, so
                    // levelToCluster is 1 and the slot type is TYPE_GROUP_LEVEL_1 (2). After a
                    // round adds level 2, the count is 3 and the type is 3, matching the ntype + 1
                    // given to slots lifted in that round.
                    levelToCluster = getHC().getLevelCount() - 1;
                    levelToClysterNtype = (byte)(SimilarityMatrix.TYPE_GROUP_LEVEL_1 + levelToCluster - 1);
                    if (log.isTraceEnabled())
                    {
                        log.trace("Round II+, Cluster level " + levelToCluster + " " + "=====================================================");
                        log.trace("Build similarity matrix");
                    }
                    // Rebuilds the matrix from only the slots of that type, compacted, with
                    // distances recomputed between group descriptors.
                    mat = new SimilarityMatrix(mat, levelToClysterNtype);
                    newGroupFound = false;
                    do
                    {
                        if (log.isTraceEnabled())
                        {
                            log.trace("New clustering loop: cluster at level " + levelToCluster);
                        }
                        int pairs[][] = mat.getMinimalPairs(levelToClysterNtype, -1F, lookahead);
                        if (pairs == null)
                        {
                            if (log.isTraceEnabled())
                            {
                                log.trace("No pairs found; clustering finished at this level");
                            }
                            break;
                        }
                        if (log.isTraceEnabled())
                        {
                            log.trace("Found pair count: " + pairs.length + " pairs: " + ArrayUtils.toString(pairs));
                        }
                        ComparableDescriptor desc = getDesc();
                        ClusterRepresentant pmcs[] = (new ClusterRepresentant()).createFromPairs(mat, pairs, mcs, sss, desc);
                        if (pmcs == null || pmcs.length == 0)
                        {
                            if (log.isTraceEnabled())
                            {
                                log.trace("No CS match found, stop this level");
                            }
                            break;
                        }
                        int mcsize[] = new int[pmcs.length];
                        int clsize[] = new int[pmcs.length];
                        double s[] = new double[pmcs.length];
                        if (log.isTraceEnabled())
                        {
                            log.trace("Score matches");
                        }
                        for (int i = 0; i < pmcs.length; i++)
                        {
                            mcsize[i] = mcsSize.set(pmcs[i].getMCSSize());
                            if (clusterSizeFP.isUsed() || clusterSizeSSS.isUsed())
                            {
                                clsize[i] = pmcs[i].calculateClusterSize(mat, desc, clusterSizeSSS.isUsed() ? sss : null);
                            }
                            clusterSizeFP.set(clsize[i]);
                            clusterSizeSSS.set(clsize[i]);
                            s[i] = score.evaluate().doubleValue();
                        }

                        int mp = LibraryMCS.firstMaxIndex(s);
                        if (log.isTraceEnabled())
                        {
                            log.trace("Selection done. mp=" + mp);
                            log.trace("mcsize:   " + ArrayUtils.sel(mcsize, 7));
                            log.trace("clsize:   " + ArrayUtils.sel(clsize, 7));
                            log.trace("score:    " + ArrayUtils.sel(s));
                        }
                        ClusterRepresentant nextCluster = pmcs[mp];
                        // A level is added only for the first group formed in this round; later
                        // groups of the same round go to that same new level.
                        if (levelToCluster + 1 == getHC().getLevelCount())
                        {
                            if (log.isTraceEnabled())
                            {
                                log.trace("Add one level up");
                            }
                            getHC().addLevel();
                        }
                        newGroupFound = true;
                        TreeNodeEntityGroup newgroup = (TreeNodeEntityGroup)addGroup(levelToCluster + 1, "MCSGROUP", null, nextCluster.reprs, nextCluster.fp, null);
                        smolGDecorator.setPropertyObject(newgroup.properties(), nextCluster.repr);
                        if (log.isTraceEnabled())
                        {
                            log.trace("Fill group; update similarity matrix");
                        }
                        // Same as addLeaves, but for group slots of levelToClysterNtype; members
                        // become subtrees of the new group.
                        nextCluster.addGroups(levelToClysterNtype, newgroup, mat, sss);
                        if (log.isTraceEnabled())
                        {
                            log.trace("Fill done");
                        }
                    } while (true);
                    // A round with no new group leaves the level count unchanged, so repeating
                    // would cluster the same level with the same outcome without end.
                    if (!newGroupFound)
                    {
                        break;
                    }
                    if (log.isTraceEnabled())
                    {
                        log.trace("Add singletons");
                    }
                    // Groups left unpaired are lifted into single-child groups one level up, so
                    // every node of the new top level has the same slot type for the next round.
                    ni = mat.nextNodeIndex(levelToClysterNtype, -1);
                    sc = 0;
                    for (; ni >= 0; ni = mat.nextNodeIndex(levelToClysterNtype, ni))
                    {
                        if (log.isTraceEnabled())
                        {
                            log.trace("ni=" + ni);
                        }
                        CDescriptor dni = mat.getGroupDescriptor(ni);
                        StaticMolecule sni = mat.retrieve(ni);
                        TreeNodeEntityGroup newgroup = (TreeNodeEntityGroup)addGroup(levelToCluster + 1, "MCSGROUP", null, MolExporter.toFormat(sni.toMolecule(), "smiles"), dni, null);
                        smolGDecorator.setPropertyObject(newgroup.properties(), sni);
                        newgroup.AddSubtree(mat.getGroup(ni));
                        if (isFirstParentIDStored())
                        {
                            firstParent.setPropertyInt(mat.getGroup(ni).properties(), newgroup.getIndex());
                        }
                        // Type ntype + 1 is the type the next round derives from the grown level
                        // count, so these singletons join that round's matrix.
                        mat.replace(ni, (byte)(levelToClysterNtype + 1), newgroup.getIndex(), false);
                        sc++;
                    }

                    if (log.isTraceEnabled())
                    {
                        log.trace("Singletons added: " + sc);
                    }
                } while (true);
                return;
            }

        };
        getHC().addDecorator(clusteringCB);    
    }

    /**
     * Returns the index of the first largest value, since only a strictly larger value moves the
     * choice: for [3.0, 5.0, 5.0] it returns 1. Null or empty input gives -1.
     */
    private static int firstMaxIndex(double values[])
    {
        if (values == null || values.length == 0)
        {
            return -1;
        }
        int ret = 0;
        for (int i = 1; i < values.length; i++)
        {
            if (values[ret] < values[i])
            {
                ret = i;
            }
        }

        return ret;
    }
    
    @Override
    public String getShortName()
    {
        return "LibMCS";
    }
    
    @Override
    public String getLongName()
    {
        return "Library MCS";
    }
    
    @Override
    public String getClusteringSummary()
    {
        return "LibraryMCS maximum common substructure based hierarchical clustering";
    }

    /**
     * A candidate cluster: repr is the common substructure, fp its descriptor, reprs its SMILES,
     * and pair the two matrix slots it came from. Both constructors leave pair null, and only
     * createFromPairs sets it. addLeaves and addGroups read pair[0] and pair[1], so they need an
     * instance from createFromPairs.
     */
    class ClusterRepresentant
    {

        StaticMolecule repr;
        CDescriptor fp;
        String reprs;
        /**
         * Written only by addID.
         */
        IntVector ids;
        int pair[];

        ClusterRepresentant()
        {
            repr = null;
            fp = null;
            reprs = null;
            ids = null;
            pair = null;
        }

        ClusterRepresentant(StaticMolecule repr, CDescriptor fp, String reprs)
        {
            this.repr = repr;
            this.fp = fp;
            this.reprs = reprs;
            ids = null;
            pair = null;
        }

        /**
         * Counts leaf slots still live in mat whose descriptor contains fp and, when sss is given,
         * that also contain repr as a substructure. Only leaf slots are scanned; group slots are
         * not counted.
         */
        int calculateClusterSize(SimilarityMatrix<StaticMolecule> mat, ComparableDescriptor desc, SSS<StaticMolecule> sss)
        {
            int ni = mat.nextLeaveIndex(-1);
            int ret = 0;
            for (; ni >= 0; ni = mat.nextLeaveIndex(ni))
            {
                CDescriptor dni = mat.getLeaveDescriptor(ni);
                // The descriptor test comes first, so only leaves that pass it reach the slower
                // substructure search.
                boolean cd = desc.contains(dni, fp);
                if (sss == null && cd)
                {
                    ret++;
                }
                boolean cs = false;
                StaticMolecule sni = null;
                if (sss != null && cd)
                {
                    sni = mat.retrieve(ni);
                    cs = sss.contains(repr, sni);
                    if (cs)
                    {
                        ret++;
                    }
                }
                // Only the case where the descriptor claims containment and the search finds none
                // can be logged, since cs stays false whenever cd is false; sni is set in that
                // case.
                if (sss != null && cs != cd && log.isTraceEnabled())
                {
                    log.trace("SS discrepancy. CD=" + cd + " CS=" + cs + " Q: " + reprs + " T: " + MolExporter.toFormat(sni.toMolecule(), "smiles"));
                }
            }

            // Logged only for instances from createFromPairs, whose pair is set; the pair's two
            // molecules and the representant are printed as one dot-joined SMILES line.
            if (ret == 0 && pair != null && log.isWarnEnabled())
            {
                log.warn("No cluster member found for pair " + ArrayUtils.sel(pair) + "Pair1.Pair2.ClusterRepresentant follows");
                log.warn(MolExporter.toFormat(mat.retrieve(pair[0]).toMolecule(), "smiles") + "." + MolExporter.toFormat(mat.retrieve(pair[1]).toMolecule(), "smiles") + "." + reprs);
            }
            return ret;
        }

        /**
         * Computes the common substructure of each pair and its descriptor and SMILES, then drops
         * duplicates. Returns the survivors in pair order, or null when none remain.
         */
        ClusterRepresentant[] createFromPairs(SimilarityMatrix<StaticMolecule> mat, int pairs[][], MCS<StaticMolecule> mcs, SSS<StaticMolecule> sss, ComparableDescriptor desc)
        {
            StaticMolecule pmcs[] = new StaticMolecule[pairs.length];
            String smi[] = new String[pairs.length];
            CDescriptor dsc[] = new CDescriptor[pairs.length];
            int matchcount = 0;
            for (int i = 0; i < pairs.length; i++)
            {
                StaticMolecule m0 = mat.retrieve(pairs[i][0]);
                StaticMolecule m1 = mat.retrieve(pairs[i][1]);
                if (m0 == null || m1 == null)
                {
                    if (log.isWarnEnabled())
                    {
                        log.warn("Error in clustering. m0: " + m0 + " m1:" + m1);
                    }
                }
                // A null result (e.g. too few common bonds) skips the pair and leaves its entries
                // null.
                StaticMolecule match = mcs.findMCS(m0, m1);
                if (match == null)
                {
                    continue;
                }
                pmcs[i] = match;
                Molecule m = pmcs[i].toMolecule();
                dsc[i] = desc.constructDescriptor(m);
                matchcount++;
                smi[i] = MolExporter.toFormat(m, "SMILES");
                if (log.isTraceEnabled())
                {
                    log.trace("Pair " + i + " match: " + smi[i]);
                }
                // An earlier candidate with an equal descriptor and equal atom count, in which
                // this one is found as a substructure, counts as the same substructure. The
                // earlier one is dropped and the current one kept, so the last of a run of
                // duplicates survives.
                for (int j = 0; j < i; j++)
                {
                    if (pmcs[j] == null || !desc.equals(dsc[i], dsc[j]))
                    {
                        continue;
                    }
                    boolean s = true;
                    // Containment with equal atom counts means the query covers every target atom;
                    // the count test saves the search when the counts differ.
                    if (pmcs[i].getAtomCount() != pmcs[j].getAtomCount())
                    {
                        s = false;
                    }
                    if (s)
                    {
                        s = sss.contains(pmcs[i], pmcs[j]);
                    }
                    if (s)
                    {
                        if (log.isTraceEnabled())
                        {
                            log.trace("Representant candidate match with #" + i + ". Ignore current one.");
                        }
                        pmcs[j] = null;
                        matchcount--;
                        continue;
                    }
                    // Reached when descriptors are equal but the structures are not, meaning the
                    // fingerprint cannot tell the two apart.
                    if (log.isTraceEnabled())
                    {
                        log.trace("FP discrepancy. Same fingerprint got for " + smi[i] + " and " + smi[j]);
                    }
                }

            }

            if (log.isTraceEnabled())
            {
                log.trace("MatchCount: " + matchcount);
            }
            if (matchcount == 0)
            {
                return null;
            }
            ClusterRepresentant ret[] = new ClusterRepresentant[matchcount];
            int p = 0;
            // Survivors keep the pair they came from, which addLeaves and addGroups use to admit
            // both pair members as candidates.
            for (int i = 0; i < pairs.length; i++)
            {
                if (pmcs[i] == null)
                {
                    continue;
                }
                ret[p] = new ClusterRepresentant(pmcs[i], dsc[i], smi[i]);
                ret[p].pair = pairs[i];
                p++;
            }

            return ret;
        }

        void addID(int id)
        {
            if (ids == null)
            {
                ids = new IntVector();
            }
            ids.add(id);
        }

        /**
         * Size counts atoms, while DefaultMCS filters candidates by bond count.
         */
        int getMCSSize()
        {
            return repr.getAtomCount();
        }

        /**
         * Scans group slots of ntype; those that pass the descriptor or pair test and contain repr
         * become subtrees of g. Slots in the matrix change as it goes, so a slot index from before
         * this call may no longer point to the same node.
         */
        void addGroups(byte ntype, TreeNodeEntityGroup g, SimilarityMatrix<StaticMolecule> mat, SSS<StaticMolecule> sss)
        {
            int ni = mat.nextNodeIndex(ntype, -1);
            boolean replaced = false;
            for (; ni >= 0; ni = mat.nextNodeIndex(ntype, ni))
            {
                CDescriptor dni = mat.getGroupDescriptor(ni);
                // The pair holds its MCS even where the descriptor does not show containment.
                boolean cd = getDesc().contains(dni, fp) || ni == pair[0] || ni == pair[1];
                boolean cs = false;
                if (cd)
                {
                    StaticMolecule sni = mat.retrieve(ni);
                    cs = sss.contains(repr, sni);
                    if (cs != cd && log.isTraceEnabled())
                    {
                        log.trace("SS discrepancy. CD=" + cd + " CS=" + cs + " Q: " + reprs + " T: " + MolExporter.toFormat(sni.toMolecule(), "smiles"));
                    }
                }
                if (cs)
                {
                    g.AddSubtree(mat.getGroup(ni));
                    if (isFirstParentIDStored())
                    {
                        firstParent.setPropertyInt(mat.getGroup(ni).properties(), g.getIndex());
                    }
                    // The first member's slot becomes g with type ntype + 1 and erased distances,
                    // so findMin never pairs it this round. Later members are deleted, so scans
                    // skip them.
                    if (replaced)
                    {
                        mat.delete(ni);
                    } else
                    {
                        mat.replace(ni, (byte)(ntype + 1), g.getIndex(), true);
                        replaced = true;
                    }
                }
            }

        }

        /**
         * Same procedure for leaf slots. Members are added to g as leaves, and the first member's
         * slot becomes a TYPE_GROUP_LEVEL_1 slot for g.
         */
        void addLeaves(EntityGroup g, SimilarityMatrix<StaticMolecule> mat, SSS<StaticMolecule> sss)
        {
            int ni = mat.nextLeaveIndex(-1);
            boolean replaced = false;
            for (; ni >= 0; ni = mat.nextLeaveIndex(ni))
            {
                CDescriptor dni = mat.getLeaveDescriptor(ni);
                // The pair holds its MCS even where the descriptor does not show containment.
                boolean cd = getDesc().contains(dni, fp) || ni == pair[0] || ni == pair[1];
                boolean cs = false;
                StaticMolecule sni = null;
                if (cd)
                {
                    sni = mat.retrieve(ni);
                    cs = sss.contains(repr, sni);
                    if (cs != cd && log.isTraceEnabled())
                    {
                        log.trace("SS discrepancy. CD=" + cd + " CS=" + cs + " Q: " + reprs + " T: " + MolExporter.toFormat(sni.toMolecule(), "smiles"));
                    }
                }
                if (cs)
                {
                    if (log.isTraceEnabled())
                    {
                        // getMap returns the map of the contains call just above, so this must
                        // stay directly after that call.
                        log.trace("Q: " + reprs + " T: " + MolExporter.toFormat(sni.toMolecule(), "smiles") + " map: " + ArrayUtils.sel(sss.getMap()));
                    }
                    g.add(mat.getLeave(ni));
                    if (isLeavesFirstParentIDStored())
                    {
                        setFirstParentAssociation(mat.getLeave(ni), g);
                    }
                    if (replaced)
                    {
                        mat.delete(ni);
                    } else
                    {
                        // After this the slot is no longer TYPE_LEAVE, and nextLeaveIndex
                        // continues after it, so the group itself is not tested.
                        mat.replace(ni, SimilarityMatrix.TYPE_GROUP_LEVEL_1, g.getIndex(), true);
                        replaced = true;
                    }
                }
            }

        }

    }

    /**
     * Per-round node table: slot i has a type, an id, and a row of distances to later slots.
     * Deleting a slot keeps indices stable and links it to the next live slot, so pair indices
     * stay valid until the matrix is rebuilt.
     */
    public static class SimilarityMatrix<R>
    {

        Log log;
        static final byte TYPE_NOTUSED = 0;
        static final byte TYPE_LEAVE = 1;
        static final byte TYPE_GROUP_LEVEL_1 = 2;
        int size;
        /**
         * TYPE_NOTUSED for deleted slots, TYPE_LEAVE for leaves, and TYPE_GROUP_LEVEL_1 plus level
         * minus 1 for groups.
         */
        byte types[];
        /**
         * For live slots this holds the leaf or group index in the tree; for deleted slots it
         * holds the next live slot index, or -1 at the end, which nextNodeIndex and findMin
         * follow.
         */
        int ids[];
        ComparableDescriptor desc;
        /**
         * Upper triangle only: the distance of slots i < j is at matrix[i][j - i - 1], so row i
         * has size - i - 1 entries. With size 4, slots 1 and 3 are at matrix[1][1]. -1 marks an
         * erased distance.
         */
        float matrix[][];
        private final HC hc;
        private final HC.RetrievePropertyObject<R> retrleave;
        private final HC.RetrievePropertyObject<R> retrgrepr;
        private final HC.RetrieveDescriptor retrldesc;
        private final HC.RetrieveDescriptor retrgdesc;

        /**
         * Leaf slots read the leaf's object through retrleave and group slots the group's object
         * through retrgrepr. A deleted slot throws NullPointerException instead of returning null.
         */
        public R retrieve(int i)
        {
            if (types[i] == TYPE_NOTUSED)
            {
                throw new NullPointerException("Unused node " + i);
            }
            if (types[i] == TYPE_LEAVE)
            {
                Entity ei = hc.getTree().getLeaf(ids[i]);
                return retrleave.getPropertyObject(ei);
            } else
            {
                EntityGroup gi = hc.getTree().getGroup(ids[i]);
                return retrgrepr.getPropertyObject(gi.properties());
            }
        }

        /**
         * Builds the next round's matrix from the slots of ntype in mat, in slot order, reusing
         * mat's tree, descriptor and retrieve objects. ntype must be a group type, since each slot
         * is read with getGroup.
         */
        public SimilarityMatrix(SimilarityMatrix<R> mat, byte ntype)
        {
            log = LogFactory.getLog(SimilarityMatrix.class);
            if (log.isDebugEnabled())
            {
                log.debug("Construct from a matrix; ntype: " + ntype);
            }
            hc = mat.hc;
            retrgrepr = mat.retrgrepr;
            retrleave = mat.retrleave;
            retrldesc = mat.retrldesc;
            retrgdesc = mat.retrgdesc;
            desc = mat.desc;
            size = mat.getLevelSize(ntype);
            if (log.isTraceEnabled())
            {
                log.trace("Size=" + size);
                log.trace("Init matrix");
            }
            types = new byte[size];
            ids = new int[size];
            // With no slot of ntype, matrix stays null; the other methods loop up to size and so
            // never touch a row.
            if (size == 0)
            {
                return;
            }
            matrix = new float[size - 1][];
            // Compacts the chosen slots to 0..size-1, so the new matrix has no deleted slots.
            int pi = mat.nextNodeIndex(ntype, -1);
            for (int i = 0; i < size; i++)
            {
                EntityGroup gi = mat.getGroup(pi);
                ids[i] = gi.getIndex();
                types[i] = ntype;
                pi = mat.nextNodeIndex(ntype, pi);
            }

            // After size slots have been taken, no further slot of ntype should exist; one left
            // over means the count and the scan disagree.
            if (pi >= 0)
            {
                throw new IllegalStateException();
            }
            for (int i = 0; i < size; i++)
            {
                // The last slot has no row, since its distances sit in the earlier rows.
                if (i >= size - 1)
                {
                    continue;
                }
                matrix[i] = new float[size - i - 1];
                CDescriptor di = retrgdesc.getDescriptor(hc.getTree().getGroup(ids[i]).properties());
                for (int j = i + 1; j < size; j++)
                {
                    CDescriptor dj = retrgdesc.getDescriptor(hc.getTree().getGroup(ids[j]).properties());
                    matrix[i][j - i - 1] = (float) desc.calcDistance(di, dj);
                }

            }

            if (log.isTraceEnabled())
            {
                log.trace("Matrix filled");
                if (size <= 10)
                {
                    dumpMatrixTrace(log);
                }
            }
        }

        /**
         * Prints ids, then types, then each row shifted right by its index, so the triangle lines
         * up under the columns. It is called only for matrices of at most 10 slots.
         */
        final void dumpMatrixTrace(Log log) {
            log.trace("Matrix dump:");
            StringBuilder b = new StringBuilder();
            b.append("   ");
            for (int i = 0; i < size; i++) {
                b.append(" [");
                b.append(TextUtils.formatNumber(ids[i], 5));
                b.append("] ");
            }
            log.trace(b.toString());
            b = new StringBuilder();
            b.append("   ");
            for (int i = 0; i < size; i++) {
                b.append("   ");
                b.append(TextUtils.formatNumber(types[i], 3));
                b.append("   ");
            }
            log.trace(b.toString());
            for (int i = 0; i < size; i++) {
                b = new StringBuilder();
                b.append(TextUtils.formatNumber(types[i], 3));
                for (int j = 0; j < i; j++) {
                    b.append("         ");
                }
                b.append("   ---   ");
                for (int j = 0; j < size - i - 1; j++) {
                    b.append('|');
                    b.append(fn(matrix[i][j]));
                }
                log.trace(b.toString());
            }
        }

        /**
         * Left-pads to 8 characters: a 5-character number gets 3 spaces, and one of 8 or more gets
         * none.
         */
        final String fn(double n) {
            String ret = TextUtils.formatNumber(n, 6);
            return "             ".substring(0, Math.max(0, 8 - ret.length())) + ret;
        }
        
        /**
         * Builds the first matrix over every leaf of hc, with distances from the leaf descriptors.
         */
        public SimilarityMatrix(HC hc, ComparableDescriptor desc,
            HC.RetrieveDescriptor retrldesc,         
            HC.RetrieveDescriptor retrgdesc,
            HC.RetrievePropertyObject<R> retrleave,
            HC.RetrievePropertyObject<R> retrgrepr)
        {
            log = LogFactory.getLog(SimilarityMatrix.class);
            if (log.isDebugEnabled())
            {
                log.debug("Construct");
            }
            this.hc = hc;
            this.retrgrepr = retrgrepr;
            this.retrleave = retrleave;
            this.retrldesc = retrldesc;
            this.retrgdesc = retrgdesc;
            this.desc = desc;
            // Slot i starts as the tree's leaf i, all of type TYPE_LEAVE.
            size = hc.getLeavesCount();
            if (log.isTraceEnabled())
            {
                log.trace("Size=" + size);
                log.trace("Init matrix");
            }
            types = new byte[size];
            ids = new int[size];
            // With no leaf there is no row, and no pair is found.
            matrix = new float[Math.max(size - 1, 0)][];
            for (int i = 0; i < size; i++)
            {
                Entity ei = hc.getTree().getLeaf(i);
                types[i] = TYPE_LEAVE;
                ids[i] = ei.getIndex();
                if (i >= size - 1)
                {
                    continue;
                }
                matrix[i] = new float[size - i - 1];
                CDescriptor di = retrldesc.getDescriptor(ei);
                for (int j = i + 1; j < size; j++)
                {
                    Entity ej = hc.getTree().getLeaf(j);
                    CDescriptor dj = retrldesc.getDescriptor(ej);
                    matrix[i][j - i - 1] = (float) desc.calcDistance(di, dj);
                }

            }

            if (log.isTraceEnabled())
            {
                log.trace("Matrix filled");
                if (size <= 10)
                {
                    dumpMatrixTrace(log);
                }
            }            
        }

        /**
         * Deleted slots have type TYPE_NOTUSED, so they are counted only when that type is asked
         * for.
         */
        public int getLevelSize(byte ntype)
        {
            return ArrayUtils.count(types, ntype);
        }

        public int nextLeaveIndex(int limit)
        {
            return nextNodeIndex(TYPE_LEAVE, limit);
        }

        /**
         * Returns the first slot after limit with type ntype, or -1; a limit of -1 starts at slot
         * 0. Live slots of another type are stepped over one at a time, and deleted slots by
         * following their link.
         */
        public int nextNodeIndex(byte ntype, int limit)
        {
            int i = limit + 1;
            if (i < 0)
            {
                i = 0;
            }
            while (i < types.length)  {
                if (types[i] == ntype) {
                    return i;
                } else if (types[i] != TYPE_NOTUSED) {
                    i++;
                }
                else if (types[i] == TYPE_NOTUSED) {
                    // deleted slots hold the index of the next used slot
                    if (ids[i] < i && ids[i] >= 0) {
                        throw new IllegalStateException("Error in links: i=" + i + " id[i]=" + ids[i]);
                    }
                    i = ids[i];
                    if (i < 0) {
                        return -1;
                    }
                }
            }
            return -1;
        }

        /**
         * Sets every distance in the row and column of index to -1, which fails findMin's
         * greater-than-mind test for any mind of -1 or more, so the slot is not paired again.
         */
        public void eraseSimilarity(int index)
        {
            for (int i = 0; i < size; i++)
            {
                if (i < index)
                {
                    matrix[i][index - i - 1] = -1F;
                    continue;
                }
                if (i > index)
                {
                    matrix[index][i - index - 1] = -1F;
                }
            }

        }

        /**
         * Marks the slot deleted and links it to the next live slot: the following slot if it is
         * live, else that slot's own link, and -1 at the end. Deleting 4 while 5 is deleted with
         * link 7 stores 7. Earlier deleted slots pointing here keep their link and still reach a
         * live slot through this one.
         */
        public void delete(int index)
        {
            if (types[index] == TYPE_NOTUSED)
            {
                throw new IndexOutOfBoundsException("Attempt to delete an already deleted node");
            }
            int next = -1;
            if (index + 1 < types.length) {
                if (types[index + 1] == TYPE_NOTUSED) {
                    next = ids[index + 1];
                } else {
                    next = index + 1;
                }
            }
            types[index] = TYPE_NOTUSED;
            ids[index] = next;
            eraseSimilarity(index);
        }

        /**
         * Puts new content in the slot in place; eraseSimilarity is true when the old distances
         * belong to an absorbed member rather than to the new node.
         */
        public void replace(int index, byte newType, int newID, boolean eraseSimilarity)
        {
            if (types[index] == TYPE_NOTUSED)
            {
                throw new IndexOutOfBoundsException("Attempt to replace an already deleted node");
            }
            types[index] = newType;
            ids[index] = newID;
            if (eraseSimilarity)
            {
                eraseSimilarity(index);
            }
        }

        public Entity getLeave(int index)
        {
            if (types[index] != TYPE_LEAVE)
            {
                throw new IndexOutOfBoundsException("Invalid leave index: " + index);
            } else
            {
                return hc.getTree().getLeaf(ids[index]);
            }
        }

        /**
         * Accepts a group of any level, as every group type is TYPE_GROUP_LEVEL_1 or higher.
         */
        public EntityGroup getGroup(int index)
        {
            if (types[index] < TYPE_GROUP_LEVEL_1)
            {
                throw new IndexOutOfBoundsException("Invalid group index: " + index);
            } else
            {
                return hc.getTree().getGroup(ids[index]);
            }
        }

        public CDescriptor getLeaveDescriptor(int index)
        {
            return retrldesc.getDescriptor(getLeave(index));
        }

        public CDescriptor getGroupDescriptor(int index)
        {
            return retrgdesc.getDescriptor(getGroup(index).properties());
        }

        /**
         * Returns the closest pairs of slots of type ntype, collected by whole distance tiers up
         * to maxc pairs, or null if none. With maxc 5, a tier of 2 pairs at 0.1 and 3 at 0.2 gives
         * 5 pairs. If the 0.2 tier has 4, only the first 2 are returned; a first tier of 8 is cut
         * to 5.
         */
        public int[][] getMinimalPairs(byte ntype, float maxd, int maxc)
        {
            if (log.isDebugEnabled())
            {
                log.debug("getMinimalPairs() maxd=" + maxd + " maxc=" + maxc);
                if (size <= 10)
                {
                    dumpMatrixTrace(log);
                }
            }
            Vector<int[]> ret = new Vector<int[]>();
            IntVector bp = new IntVector(2 * maxc + 2);
            float min = -1F;
            do
            {
                if (log.isTraceEnabled())
                {
                    log.trace("New loop, min=" + min);
                }
                // Each call asks for the next larger distance than the last tier, since min
                // becomes the new lower bound. The pair limit is one more than the room left, so
                // a tier that does not fit shows as too large.
                min = findMin(ntype, min, maxd, bp, maxc + 1 - ret.size());
                if (log.isTraceEnabled())
                {
                    log.trace("findMin() returned, min=" + min + " iv.size=" + bp.size() + " iv: " + bp);
                }
                // The first tier is taken even when it is too large; a later one is taken only if
                // it fits whole.
                if (min < 0.0F || ret.size() > 0 && bp.size() / 2 + ret.size() > maxc)
                {
                    break;
                }
                int i = 0;
                // Only a first tier larger than maxc is cut here; any later tier that reaches this
                // point fits.
                while (ret.size() < maxc && i < bp.size() / 2)
                {
                    ret.add(new int[] {
                        bp.get(2 * i), bp.get(2 * i + 1)
                    });
                    i++;
                }

            } while (true);
            if (log.isTraceEnabled())
            {
                log.trace("Loop exited, ret.size=" + ret.size());
            }
            if (ret.isEmpty())
            {
                return null;
            }
            return VectorUtils.toIntIntArray(ret);
        }

        /**
         * Smallest live distance between two slots of ntype, or -1 when there is none; no pairs
         * are collected.
         */
        public float findMin(byte ntype) {
            return findMin(ntype, -1, -1, null, 0);
        }
        
        /**
         * Scans the upper triangle for rows and columns of type ntype and returns the smallest
         * distance above mind and, when maxd is at least 0, below maxd; -1 if none. pairs receives
         * the slot pairs at that distance.
         */
        public float findMin(byte ntype, float mind, float maxd, IntVector pairs, int maxPairCount)
        {
            float min = -1F;
            if (pairs != null)
            {
                pairs.clear();
            }
            for (int i = 0; i < size - 1; i++)
            {
                if (types[i] == TYPE_NOTUSED) {
                    // A deleted row jumps to its link. A link of -1 or to the last slot leaves no
                    // row with a later partner, so the scan ends.
                    i = ids[i];
                    if (i < 0 || i >= size - 1) {
                        return min;
                    }
                }
                if (types[i] != ntype) {
                    continue;
                }
                for (int j = 0; j < matrix[i].length; j++)
                {
                    // A deleted column slot jumps to its link, turned back into an offset in row
                    // i: with i = 2, a deleted slot 3 linked to 6 gives j = 3, the entry for slots
                    // 2 and 6.
                    if (types[i+j+1] == TYPE_NOTUSED) {
                        j = ids[i+j+1];
                        if (j < 0) {
                            break;
                        }
                        j = j - i - 1;
                    }
                    if (types[i+j+1] != ntype) {
                        continue;
                    }
                    // The negated tests also reject NaN distances.
                    if (!(matrix[i][j] > mind) || (maxd >= 0.0F) && !(matrix[i][j] < maxd))
                    {
                        continue;
                    }
                    // A new smaller distance discards the pairs gathered for the old one, so pairs
                    // always match the returned minimum.
                    if ((min < 0.0F) || (matrix[i][j] < min))
                    {
                        min = matrix[i][j];
                        if (pairs != null)
                        {
                            pairs.clear();
                            pairs.add(i);
                            pairs.add(i + j + 1);
                        }
                    } else if (matrix[i][j] == min && pairs != null && (maxPairCount < 0 || pairs.size() < 2 * maxPairCount))
                    {
                        // Ties are added until maxPairCount pairs are held; a negative
                        // maxPairCount means no cap.
                        pairs.add(i);
                        pairs.add(i + j + 1);
                    }
                }

            }

            return min;
        }
    }

    public static interface MCS<R>
    {

        /**
         * Returns the common substructure of the two structures, or null to reject the pair.
         */
        R findMCS(R first, R second);
    }
    
    public static interface SSS<R>
    {

        /**
         * Tells whether substructure is found in superstructure; getMap is read right after a
         * successful call.
         */
        public abstract boolean contains(R substructure, R superstructure);

        public abstract int[] getMap();
    }
    
    /**
     * Wraps one reusable MaxCommonSubstructure, and accepts a result only when it has at least
     * minCommonSize bonds.
     */
    public static class DefaultMCS implements MCS<StaticMolecule> {

        private MaxCommonSubstructure mcs;
        private int minExtraFragmentSize = 3;
        private SearchMode searchMode = SearchMode.NORMAL;
        private boolean connectedMode = true;
        private int minCommonSize = 9;

        public DefaultMCS() {
            initMCS();
        }

        /**
         * Search options are fixed when built, so the setters that change them call this again to
         * get a fresh instance.
         */
        private void initMCS() {
            final McsSearchOptions searchOpts = new McsSearchOptions.Builder()
                    .ringHandlingMode(RingHandlingMode.KEEP_RINGS)
                    .connectedMode(connectedMode)
                    .minFragmentSize(minExtraFragmentSize).build();
            mcs = MaxCommonSubstructure.newInstance(searchOpts);
            mcs.setSearchMode(searchMode);
        }

        public void setMinExtraFragmentSize(int size) {
            minExtraFragmentSize = size;
            initMCS();
        }

        public int getMinExtraFragmentSize() {
            return minExtraFragmentSize;
        }

        /**
         * Read on each findMCS call, so no rebuild is needed.
         */
        public void setMinCommonSize(int size) {
            minCommonSize = size;
        }

        public int getMinCommonSize() {
            return minCommonSize;
        }

        public SearchMode getSearchMode() {
            return searchMode;
        }

        /**
         * Applied to the current instance and kept for later rebuilds.
         */
        public void setSearchMode(SearchMode mode) {
            searchMode = mode;
            mcs.setSearchMode(searchMode);
        }

        public void setConnectedMode(boolean connected) {
            connectedMode = connected;
            initMCS();
        }

        @Override
        public StaticMolecule findMCS(StaticMolecule m1, StaticMolecule m2) {
            final Molecule mol1 = m1.toMolecule();
            final Molecule mol2 = m2.toMolecule();
            mcs.setMolecules(mol1, mol2);
            final Molecule ret = mcs.find().getAsMolecule();
            // With the default of 9, a common part of 8 bonds gives null and the pair is skipped
            // by createFromPairs.
            if (ret.getBondCount() < minCommonSize) {
                return null;
            }
            return new StaticMolecule(ret);
        }

    }

    /**
     * Runs a Vf2Search with the substructure as query and the superstructure as target, reusing
     * one search object across calls.
     */
    public static class DefaultSSS implements SSS<StaticMolecule>
    {

        Log log;
        Vf2Search sss;
        /**
         * Map of the last successful contains call, or null after a miss.
         */
        int hitMap[];

        public DefaultSSS()
        {
            log = LogFactory.getLog(DefaultSSS.class);
            sss = new Vf2Search();
        }

        public boolean contains(StaticMolecule substructure, StaticMolecule superstructure)
        {
            Molecule mq = substructure.toMolecule();
            Molecule mt = superstructure.toMolecule();
            sss.setQuery(mq);
            sss.setTarget(mt);
            // Only the first hit is taken.
            if (sss.hasNextHit())
            {
                hitMap = sss.nextHit();
                return true;
            } else
            {
                hitMap = null;
                return false;
            }
        }

        public int[] getMap()
        {
            return hitMap;
        }
    }
}
