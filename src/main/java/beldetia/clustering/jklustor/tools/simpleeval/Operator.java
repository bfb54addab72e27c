/*
 * Common contract of expression nodes: boxed evaluation, infix printing, precedence for
 * parenthesizing, and usage marking.
 */
package beldetia.clustering.jklustor.tools.simpleeval;

public interface Operator<T> {
  public T evaluate();
  public String toString(boolean symbolic);
  public int getPrecedence();
  public void clearUsage();
  public void setUsage();
  public void checkUsage();
  public boolean isUsed();
}
