/*
 * Base for clusterers that build their result into an HC object obtained lazily from a
 * FormatFactory with a fixed level count. Optional per-group data (representant molecule, SMILES,
 * representant descriptor, mean descriptor, first parent ID) is switched on by the setStore
 * methods, which pass new decorators to the HC's addDecorator; addGroup and updateRepresentant
 * then write only to the decorators switched on. The get methods hand out either a stored
 * decorator or a retriever that derives the value on each read from another stored form: SMILES
 * from a molecule, a molecule from SMILES, a descriptor from the molecule. The SMILES,
 * intermediate, raw and descriptor getters cache their first answer, so storage must be switched
 * on before such a getter is first called. First parents of leaves live in an int array indexed by
 * leaf index.
 */
package beldetia.clustering.jklustor.backend;

import beldetia.clustering.jklustor.backend.oa.FormatFactory;
import beldetia.clustering.jklustor.backend.oa.OALevelSelect;
import beldetia.clustering.jklustor.boundary.CDescriptor;
import beldetia.clustering.jklustor.boundary.ComparableDescriptor;
import beldetia.clustering.jklustor.boundary.LDescriptor;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ClustorImpl implements Clustor<Molecule, String> {

    /**
     * Static and named after the Clustor interface, so all instances and subclasses log through
     * this one logger.
     */
    static final Log blog = LogFactory.getLog(Clustor.class);
    boolean f = false;

    FormatFactory<Molecule, String> ff;

    /**
     * Created on the first getHC call; read it through getHC, since the field stays null until
     * then.
     */
    private HC hc = null;

    /**
     * Level count handed to constructHC when the HC is first built.
     */
    private final int levels;

    protected ClustorImpl(FormatFactory<Molecule, String> ff, int levels) {
        if (this.blog.isDebugEnabled()) {
            this.blog.debug("Constructed. FormatFactory: " + ff + " levels: " + levels);
        }
        this.ff = ff;
        this.levels = levels;
    }

    /**
     * Creates a group at the given level through the HC and writes the representant values into
     * it. Arguments for data whose storage is off are ignored, so callers may pass null for them;
     * DSSC passes a null molecule and mean descriptor, which are never stored there, and no
     * warning is logged.
     */
    EntityGroup addGroup(int level, String name, Molecule gRM, String gRS, CDescriptor gRD, LDescriptor gMD) {
        if (!f) {
            f = true;
        }
        EntityGroup g = getHC().addGroup(level, name);
        updateRepresentant(g, gRM, gRS, gRD, gMD);
        return g;
    }

    /**
     * Each of the four values is written only if its decorator exists. A null value for an enabled
     * decorator is still written, and then a warning is logged.
     */
    void updateRepresentant(EntityGroup g, Molecule gRM, String gRS, CDescriptor gRD, LDescriptor gMD) {
        if (!f) {
            f = true;
        }
        if (crMolecule != null) {
            crMolecule.setPropertyObject(g.properties(), gRM);
            if (gRM == null && blog.isWarnEnabled()) {
                blog.warn("null cluster representant molecule given");
            }
        }
        if (crSmiles != null) {
            crSmiles.setPropertyString(g.properties(), gRS);
            if (gRS == null && blog.isWarnEnabled()) {
                blog.warn("null cluster representant SMILES given");
            }
        }
        if (crDesc != null) {
            crDesc.setPropertyObject(g.properties(), gRD);
            if (gRD == null && blog.isWarnEnabled()) {
                blog.warn("null cluster representant descriptor given");
            }
        }
        if (cmDesc != null) {
            cmDesc.setPropertyObject(g.properties(), gMD);
            if (gMD == null && blog.isWarnEnabled()) {
                blog.warn("null cluster mean descriptor given");
            }
        }
    }

    /**
     * Builds the HC on first use with the stored level count; final, so every path, including
     * setStore calls made from subclass constructors, shares the same instance.
     */
    @Override
    public final HC getHC() {
        if (hc == null) {
            hc = ff.constructHC(levels);
        }
        return hc;
    }

    @Override
    public ComparableDescriptor getDesc() {
        return ff.getDescriptor();
    }
    /**
     * Non-null only after setStoreClusterRepresentantIntermediate; its presence decides which
     * source the retrievers below use.
     */
    HC.Decorator crSmiles = null;
    /**
     * Caches the result of getClusterRepresentantSmi.
     */
    HC.RetrievePropertyString crSmilesR = null;
    HC.RetrievePropertyObject<String> crIntermediateR = null;

    /**
     * Prefers stored SMILES; otherwise converts the stored molecule with MolExporter.toFormat on
     * every read; with neither stored it throws UnsupportedOperationException. The choice is
     * cached in crSmilesR, so enabling SMILES storage after the first call leaves the
     * molecule-based converter in place.
     */
    public HC.RetrievePropertyString getClusterRepresentantSmi() {
        if (!f) {
            f = true;
        }
        if (crSmilesR == null) {
            if (crSmiles != null) {
                crSmilesR = crSmiles;
            } else if (crMolecule != null) {
                crSmilesR = new HC.RetrievePropertyString() {

                    @Override
                    public String getPropertyString(Entity node) {
                        return MolExporter.toFormat(crMolecule.getPropertyObject(node), "SMILES");
                    }

                    @Override
                    public String getPropertyString(EntityProperties node) {
                        return MolExporter.toFormat(crMolecule.getPropertyObject(node), "SMILES");
                    }
                };
            } else {
                throw new UnsupportedOperationException("");
            }
        }
        return crSmilesR;
    }

    /**
     * Adapts the SMILES retriever to the object interface, so the intermediate form here is always
     * SMILES text. Throws through getClusterRepresentantSmi when neither SMILES nor molecule is
     * stored.
     */
    @Override
    public HC.RetrievePropertyObject<String> getClusterRepresentantIntermediate() {
        if (crIntermediateR == null) {
            final HC.RetrievePropertyString rs = getClusterRepresentantSmi();
            crIntermediateR = new HC.RetrievePropertyObject<String>() {

                @Override
                public String getPropertyObject(Entity node) {
                    return rs.getPropertyString(node);
                }

                @Override
                public String getPropertyObject(EntityProperties node) {
                    return rs.getPropertyString(node);
                }
            };
        }
        return crIntermediateR;
    }

    /**
     * After this call updateRepresentant writes the SMILES argument into each group, and
     * getClusterRepresentantSmi uses the stored value if it has not been called yet.
     */
    @Override
    public void setStoreClusterRepresentantIntermediate() {
        this.crSmiles = new HC.Decorator("clusterRepresentantSmiles", PropertyTypes.STRINGPROP, 1) {
        };
        getHC().addDecorator(this.crSmiles);
    }

    @Override
    public boolean isClusterRepresentantIntermediateStored() {
        return this.crSmiles != null;
    }

    /**
     * Registers an int decorator; getFirstParentID and getFirstParent return null until this has
     * run.
     */
    public void setStoreFirstParentID() {
        firstParent = new HC.Decorator("firstparent", PropertyTypes.INTPROP, 1) {
        };
        getHC().addDecorator(firstParent);
    }
    HC.Decorator firstParent = null;

    public HC.Decorator getFirstParent() {
        return firstParent;
    }

    @Override
    public HC.RetrievePropertyInt getFirstParentID() {
        return firstParent;
    }

    @Override
    public boolean isFirstParentIDStored() {
        return firstParent != null;
    }
    /**
     * Set by setStoreClusterRepresentantRaw; consulted by updateRepresentant and by the SMILES,
     * molecule and descriptor getters.
     */
    HC.Decorator<?, Molecule> crMolecule = null;
    HC.RetrievePropertyObject<Molecule> crMoleculeR = null;

    /**
     * Mirror of getClusterRepresentantSmi: the stored molecule if enabled, else a molecule parsed
     * from stored SMILES on every read. An empty SMILES gives an empty Molecule, and a missing or
     * unparsable one gives null.
     */
    @Override
    public HC.RetrievePropertyObject<Molecule> getClusterRepresentantRaw() {
        if (!f) {
            f = true;
        }
        // Cached on the first call; with neither molecule nor SMILES stored it throws
        // UnsupportedOperationException, just like the SMILES getter.
        if (crMoleculeR == null) {
            if (crMolecule != null) {
                crMoleculeR = crMolecule;
            } else if (crSmiles != null) {
                crMoleculeR = new HC.RetrievePropertyObject<Molecule>() {

                    @Override
                    public Molecule getPropertyObject(Entity node) {
                        try {
                            String smi = crSmiles.getPropertyString(node);
                            if (smi == null) {
                                return null;
                            }
                            if (smi.isEmpty()) {
                                return new Molecule();
                            }
                            return MolImporter.importMol(smi);
                        } catch (MolFormatException ex) {
                            return null;
                        }
                    }

                    @Override
                    public Molecule getPropertyObject(EntityProperties node) {
                        try {
                            String smi = crSmiles.getPropertyString(node);
                            if (smi == null) {
                                return null;
                            }
                            if (smi.isEmpty()) {
                                return new Molecule();
                            }
                            return MolImporter.importMol(smi);
                        } catch (MolFormatException ex) {
                            return null;
                        }
                    }
                };
            } else {
                throw new UnsupportedOperationException();
            }
        }
        return crMoleculeR;
    }

    @Override
    public void setStoreClusterRepresentantRaw() {
        this.crMolecule = new HC.Decorator<Object, Molecule>("clusterRepresentantMolecule", PropertyTypes.OBJECTPROP, 1) {
        };
        getHC().addDecorator(this.crMolecule);
    }

    @Override
    public boolean isClusterRepresentantRawStored() {
        return this.crMolecule != null;
    }

    HC.Decorator<?, CDescriptor> crDesc = null;
    HC.RetrieveDescriptor crDescR = null;

    /**
     * With a stored descriptor, both method pairs of the adapter read the same decorator.
     * Otherwise every read rebuilds the descriptor with the ComparableDescriptor's
     * constructDescriptor from the raw molecule, which itself may be parsed from SMILES, so one
     * read can cost a SMILES parse plus a descriptor build. Without descriptor, molecule or SMILES
     * storage, getClusterRepresentantRaw throws. The chosen retriever is cached.
     */
    @Override
    public HC.RetrieveDescriptor getClusterRepresentantDescriptor() {
        if (!f) {
            f = true;
        }
        if (crDescR == null) {
            if (crDesc != null) {
                crDescR = new HC.RetrieveDescriptor() {

                    @Override
                    public CDescriptor getDescriptor(Entity node) {
                        return crDesc.getPropertyObject(node);
                    }

                    @Override
                    public CDescriptor getDescriptor(EntityProperties node) {
                        return crDesc.getPropertyObject(node);
                    }

                    @Override
                    public CDescriptor getPropertyObject(Entity node) {
                        return crDesc.getPropertyObject(node);
                    }

                    @Override
                    public CDescriptor getPropertyObject(EntityProperties node) {
                        return crDesc.getPropertyObject(node);
                    }
                };
            } else {
                // Both are captured once, so the descriptor source is fixed at this call.
                final HC.RetrievePropertyObject<Molecule> crm = getClusterRepresentantRaw();
                final ComparableDescriptor cd = getDesc();
                crDescR = new HC.RetrieveDescriptor() {

                    @Override
                    public CDescriptor getDescriptor(Entity node) {
                        return getPropertyObject(node);
                    }

                    @Override
                    public CDescriptor getDescriptor(EntityProperties node) {
                        return getPropertyObject(node);
                    }

                    @Override
                    public CDescriptor getPropertyObject(Entity node) {
                        return cd.constructDescriptor(crm.getPropertyObject(node));
                    }

                    @Override
                    public CDescriptor getPropertyObject(EntityProperties node) {
                        return cd.constructDescriptor(crm.getPropertyObject(node));
                    }
                };
            }
        }
        return crDescR;
    }

    @Override
    public void setStoreClusterRepresentantDescriptor() {
        this.crDesc = new HC.Decorator<Object, CDescriptor>("clusterRepresentantDescriptor", PropertyTypes.OBJECTPROP, 1) {
        };
        this.getHC().addDecorator(this.crDesc);
    }

    @Override
    public boolean isClusterRepresentantDescriptorStored() {
        return this.crDesc != null;
    }

    HC.Decorator<?, LDescriptor> cmDesc = null;
    HC.RetrievePropertyObject<LDescriptor> cmDescR = null;

    /**
     * Nothing derives a mean descriptor, so this returns null while storage is off; since null is
     * not cached, a call made after setStoreClusterMeanDescriptor returns the decorator.
     */
    @Override
    public HC.RetrievePropertyObject<LDescriptor> getClusterMeanDescriptor() {
        if (!f) {
            f = true;
        }
        if (cmDescR == null) {
            if (cmDesc != null) {
                cmDescR = cmDesc;
            }
        }
        return cmDescR;
    }

    @Override
    public void setStoreClusterMeanDescriptor() {
        // The guard makes repeated calls register only one decorator.
        if (isClusterMeanDescriptorStored()) {
            return;
        }
        this.cmDesc = new HC.Decorator<Object, LDescriptor>("clusterMeanDescriptor", PropertyTypes.OBJECTPROP, 1) {
        };
        this.getHC().addDecorator(this.cmDesc);
    }

    @Override
    public boolean isClusterMeanDescriptorStored() {
        return this.cmDesc != null;
    }

    @Override
    public OALevelSelect getPreferredLevel() {
        return OALevelSelect.LOWEST;
    }

    /**
     * Non-null once setStoreLeavesFirstParentID has run, which is what isLeavesFirstParentIDStored
     * tests and setFirstParentAssociation requires.
     */
    HC.RetrievePropertyInt firstLeaveParentID = null;
    /**
     * Group index of each leaf's first parent, indexed by leaf index; grown by hintMaxLeaveIndex.
     */
    int[] flp = null;

    @Override
    public void setStoreLeavesFirstParentID() {
        // Reads flp by leaf index and returns 0 for an index past the array or while flp is unset;
        // the EntityProperties form throws.
        firstLeaveParentID = new HC.RetrievePropertyInt() {

            @Override
            public int getPropertyInt(Entity node) {
                int i = node.getIndex();
                if (flp != null && flp.length > i) {
                    return flp[i];
                }
                return 0;
            }

            @Override
            public int getPropertyInt(EntityProperties node) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };

        // After all import finishes, presizes flp through hintMaxLeaveIndex with
        // hc.getLevelCount(); hc is non-null here because getHC built it when this callback was
        // registered.
        getHC().addDecorator(new HC.Callback(0) {

            @Override
            public void allImportFinished(boolean cleanupRequired) {
                super.allImportFinished(cleanupRequired);
                if (isLeavesFirstParentIDStored()) {
                    hintMaxLeaveIndex(hc.getLevelCount());
                }
            }
        });
    }

    @Override
    public HC.RetrievePropertyInt getLeavesFirstParentID() {
        return firstLeaveParentID;
    }

    /**
     * Makes flp[li] a valid slot. The first call allocates li + 1 entries; a later index past the
     * end grows the array to max(li + 1001, li * 1.3) and copies the old entries, so stored values
     * survive. For example, length 3000 and li = 5000 gives max(6001, 6500) = 6500, while length
     * 50 and li = 100 gives max(1101, 130) = 1101.
     */
    void hintMaxLeaveIndex(int li) {
        if (flp == null) {
            flp = new int[li + 1];
        }
        if (flp.length <= li) {
            int nl = Math.max(li + 1 + 1000, (int) (li * 1.3));
            int[] newFlp = new int[nl];
            System.arraycopy(flp, 0, newFlp, 0, flp.length);
            flp = newFlp;
        }
    }

    /**
     * Needs setStoreLeavesFirstParentID first, otherwise IllegalStateException. Grows flp to cover
     * the leaf index and stores the group's index; a repeat call for the same leaf overwrites the
     * earlier group.
     */
    @Override
    public void setFirstParentAssociation(Entity leave, EntityGroup firstParent) {
        if (firstLeaveParentID == null) {
            throw new IllegalStateException();
        }
        int li = leave.getIndex();
        int gi = firstParent.getIndex();
        hintMaxLeaveIndex(li);
        flp[li] = gi;
    }

    @Override
    public boolean isLeavesFirstParentIDStored() {
        return firstLeaveParentID != null;
    }

}
