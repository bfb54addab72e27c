/*
 * Wraps a float vector, such as the per-bit 0/1 array from linearize, without copying it.
 */
package beldetia.clustering.jklustor.boundary;

/**
 * Linear fingerprint.
 */
class LDescriptorImpl implements LDescriptor {

	final float[] desc;
	LDescriptorImpl(float[] desc) {
		this.desc = desc;
	}

	float[] getDesc() {
		return desc;
	}

}
