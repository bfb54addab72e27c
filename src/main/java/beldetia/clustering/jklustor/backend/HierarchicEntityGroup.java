package beldetia.clustering.jklustor.backend;

import beldetia.clustering.jklustor.util.RAIterator;

/**
 * An interface characterizing groups having groups as their subtree
 */
public interface HierarchicEntityGroup extends EntityGroup{
	/**
	 * Only child groups are iterated here; singletons have their own iterator.
	 */
	public RAIterator<EntityGroup> iterateSubtrees();

	/** 
	 * Obtain the number of subtrees */
	public int getSubtreeCount();
	/** 
	 * Obtain the ith Subtree */
	public EntityGroup getSubtree(int i);
	

	/**
	 * Iterate over the singleton elements within this subtree */
	public RAIterator<Entity> iterateSingletons();

	/**
	 * Obtain the number of single elements stored in this group. */
	public int getSingletonCount();
	/** 
	 * Obtain the ith Singleton */
	public Entity getSingleton(int i);

	/**
	 * Walk along the hierarchy, the hierarchy walker object processing the found structures.
	 */
	public void walk(HierarchyWalker.WalkTypes type,HierarchyWalker hwalker);

	/**
	 * HC.addGroup calls this to attach each newly created group under its level group.
	 */
	public void AddSubtree(EntityGroup subtree);

}
