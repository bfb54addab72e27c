package beldetia.clustering.jklustor.backend;

/**
 * An interface grouping elements containing integer properties for retrieval the main statistics stored
 */
public interface IntPropertyGroup {
	/**
	 * getAvg is a double, so a non-integer mean is kept.
	 */
	public int getMax();
	public int getMin();
	public int getSum();
	public double getAvg();
}
