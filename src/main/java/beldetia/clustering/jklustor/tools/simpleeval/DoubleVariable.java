/*
 * A leaf of the double expression tree: either a named variable whose value is changed with set,
 * or a constant built from a number, which prints as that number and ignores set. Its usage flag
 * is set and cleared by the enclosing operators' usage walks.
 */
package beldetia.clustering.jklustor.tools.simpleeval;

public class DoubleVariable implements OperatorDouble {
  String name;
  double value=0;
  boolean used=false;
  boolean constant;
  public DoubleVariable(String name) {
    this.name = name;
    constant=false;
  }
  public DoubleVariable(double value) {
    this.name = null;
    this.value = value;
    constant = true;
  }

  @Override
  public String toString(boolean symbolic) {
    if (symbolic && ! constant) return name;
    return "" + value;
  }

  public Double evaluate() {
    return value;
  }
  public double evaluateDouble() {
    return value;
  }

  // set value to be evaluated
  public double set(double value) {
    if (!constant) this.value = value;
    return value;
  }

  public int getPrecedence() {
    return 0;
  }
  public void clearUsage() {used=false;}
  public void setUsage() {used=true;}
  public void checkUsage() {}
  public boolean isUsed() {return used;}
}
