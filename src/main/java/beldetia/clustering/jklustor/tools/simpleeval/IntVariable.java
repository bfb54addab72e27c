/*
 * Integer counterpart of the double leaf: a named variable settable through set, or a constant
 * that prints its number even in symbolic mode and keeps its value when set is called.
 */
package beldetia.clustering.jklustor.tools.simpleeval;

public class IntVariable implements OperatorInt {
  String name;
  boolean constant;
  int value=0;
  boolean used=false;
  public IntVariable(String name) {
    this.name = name;
    constant=false;
  }
  public IntVariable(int value) {
    this.name = null;
    this.value = value;
    constant = true;
  }

  @Override
  public String toString(boolean symbolic) {
    if (symbolic && ! constant) return name;
    return "" + value;
  }

  public Integer evaluate() {
    return value;
  }
  public int evaluateInt() {
    return value;
  }

  // set value to be evaluated
  public int set(int value) {
    // The argument is returned even for constants, whose stored value stays unchanged.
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
