package beldetia.clustering.jklustor.backend;

import beldetia.clustering.jklustor.backend.oa.OALevelSelect;
import beldetia.clustering.jklustor.boundary.ComparableDescriptor;
import beldetia.clustering.jklustor.boundary.LDescriptor;

public interface Clustor<R, I> {

    public String getShortName();

    public String getLongName();

    public String getClusteringSummary();//TODO add to top level clustering result object
    //general interface to hierarchic clusteting

    public HC getHC();

    //cached intermediates need a cache descriptor as well
    //2 intermedens (since 2 necessary at least): rawEntity->fragment-> graph conversion and -> MD description
    public HC.RetrievePropertyObject<I> getClusterRepresentantIntermediate();

    /**
     * BemisMurcko switches these on in its constructor, before its leaf callback is registered.
     */
    public void setStoreClusterRepresentantIntermediate();

    public boolean isClusterRepresentantIntermediateStored();

    /**
     * @return raw property of the cluster representant
     */
    public HC.RetrievePropertyObject<R> getClusterRepresentantRaw();

    public void setStoreClusterRepresentantRaw();

    public boolean isClusterRepresentantRawStored();

    /**
     * Provides access to the descriptor calculated for the cluster representant.
     * The descriptor and the calculator can be retrieved from HC object
     */
    HC.RetrieveDescriptor getClusterRepresentantDescriptor();

    public void setStoreClusterRepresentantDescriptor();

    public boolean isClusterRepresentantDescriptorStored();

    /* mean averaged descriptor of the molecules contained in a group*/
    public HC.RetrievePropertyObject<LDescriptor> getClusterMeanDescriptor();

    public void setStoreClusterMeanDescriptor();

    public boolean isClusterMeanDescriptorStored();

    public ComparableDescriptor getDesc();//generate the descriptor

    //****** LEVEL SELECT INTERFACE
    /*
     * select default view parameters here
     */
    public OALevelSelect getPreferredLevel();//the best level select string to supply, i.e. default

    //*** INDEXING BACKEND
    public HC.RetrievePropertyInt getFirstParentID();//required to have a fast upstream compatible indexing

    public boolean isFirstParentIDStored();

    /**
     * Requires that getFirstParentID() is stored.
     */
    public void setStoreLeavesFirstParentID();

    /**
     * Only filled when setStoreLeavesFirstParentID() was called.
     */
    public HC.RetrievePropertyInt getLeavesFirstParentID();

    /**
     * BemisMurcko calls this with a leaf and the level-1 group it was just added to, and only when
     * leaf first parent IDs are stored.
     */
    public void setFirstParentAssociation(Entity enl, EntityGroup g);

    public boolean isLeavesFirstParentIDStored();
}
