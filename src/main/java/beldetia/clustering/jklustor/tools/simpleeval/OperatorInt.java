/*
 * Expression node that also yields its result as a primitive int.
 */
package beldetia.clustering.jklustor.tools.simpleeval;

public interface OperatorInt extends Operator<Integer> {
  public int evaluateInt();
}
