/*
 * Multiplies a double subexpression by an int one, widening the int result to double before the
 * product. Printing and usage walks work as in the double-by-double product.
 */
package beldetia.clustering.jklustor.tools.simpleeval;

public class MultiplyDI implements OperatorDouble {
  OperatorDouble op1;
  OperatorInt op2;
  public MultiplyDI(OperatorDouble op1,OperatorInt op2) {
    this.op1 = op1;
    this.op2 = op2;
  }
  /**
   * The number is wrapped as a constant leaf, so it prints as its value even in symbolic mode.
   */
  public MultiplyDI(double op1,OperatorInt op2) {
    this.op1 = new DoubleVariable(op1);
    this.op2 = op2;
  }
  public double evaluateDouble() {
    return op1.evaluateDouble() * op2.evaluateInt();
  }
  public Double evaluate() {return evaluateDouble();}
  public String toString(boolean symbolic) {return EvalUtil.toString(op1,op2,"*",getPrecedence(),symbolic);}
  public int getPrecedence() {return 3;}
  public void clearUsage() {op1.clearUsage();op2.clearUsage();}
  public void setUsage() {op1.setUsage();op2.setUsage();}
  public void checkUsage() {clearUsage();setUsage();}
  public boolean isUsed() {return true;}
}
