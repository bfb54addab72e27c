package beldetia.clustering.jklustor.backend.oa;

import beldetia.clustering.jklustor.backend.Clustor;
import beldetia.clustering.jklustor.backend.Entity;
import beldetia.clustering.jklustor.backend.EntityGroup;

/**
 * Formatter that formats one entity to Object
 */
public interface Format<T> {
    /**
     * Get General description of what this formatter does
     *
     * @return	String with informative text
     */
    @Override
    public String toString();

    /**
     * Get object that represents particular leaf of associated clustering
     *
     * @param	id	cluster ID of the leaf's group
     * @param	g	leaf's group
     * @param	e	leaf's entity
     * @return	Object representing the leaf
     */
    public T getLeaf(int id, EntityGroup g, Entity e);

    /**
     * Get object that represents a cluster
     *
     * @param	g	cluster's group
     * @return	object describing cluster
     */
    public T getCluster(EntityGroup g);

    /**
     * Get object that represents a cluster
     *
     * @param	id	cluster ID
     * @param	g	cluster's group
     * @return	object describing cluster
     */
    public T getCluster(int id, EntityGroup g);

    /**
     * Get description of possible format specifier options
     *
     * @return	String describing possible format options
     */
    public String getHelpString();

    /**
     * Set the clustor whose results are formatted
     *
     * @param clustor	clustor providing the clustering results
     */
    public void setClustor(Clustor<?, ?> clustor);
}
