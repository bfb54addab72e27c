package beldetia.clustering.jklustor.boundary;

/**
 * One factory is responsible for serving as descriptors for one data set
 */
public abstract class BinaryFPFactory implements ComparableDescriptor.Factory {

	/**
	 * Stays null until a subclass parses its config; every distance calculation switches on this
	 * value.
	 */
	BinaryFPImpl.Metrics metrics = null;
	
	protected BinaryFPFactory() {
	}
	
	
	
}
