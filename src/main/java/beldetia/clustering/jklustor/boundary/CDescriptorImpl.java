package beldetia.clustering.jklustor.boundary;

/**
 * Internal implementation of the c-descriptor. Contains a binary fingerprint (array of integer built from 32-bit registers, from
 * most significant to least significant)
 */
class CDescriptorImpl implements CDescriptor {

	/**
	 * Stored without copying, so changing the passed array changes this descriptor.
	 */
	final int[] desc;
	CDescriptorImpl(int[] desc) {
		this.desc = desc;
	}


	int[] getDesc() {
		return desc;
	}
	
	
}
