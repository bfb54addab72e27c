/*
 * Minimum, maximum, sum and average of a group's double property.
 */
package beldetia.clustering.jklustor.backend;

public interface DoublePropertyGroup {

    double getMin();

    double getMax();

    double getSum();

    double getAvg();
}
