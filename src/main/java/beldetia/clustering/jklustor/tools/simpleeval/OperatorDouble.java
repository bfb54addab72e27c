/*
 * Expression node that also yields its result as a primitive double.
 */
package beldetia.clustering.jklustor.tools.simpleeval;

public interface OperatorDouble extends Operator<Double> {
  public double evaluateDouble();
}
