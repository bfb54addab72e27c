/*
 * Multiplies two double subexpressions, evaluating both on each call; precedence 3 means a sum
 * operand gets parentheses when printed. checkUsage clears and then sets the flags of every leaf
 * below, marking the variables of this tree as used.
 */
package beldetia.clustering.jklustor.tools.simpleeval;

public class MultiplyDD implements OperatorDouble {
  OperatorDouble op1, op2;
  public MultiplyDD(OperatorDouble op1,OperatorDouble op2) {
    this.op1 = op1;
    this.op2 = op2;
  }
  public double evaluateDouble() {
    return op1.evaluateDouble() * op2.evaluateDouble();
  }
  public Double evaluate() {return evaluateDouble();}
  public String toString(boolean symbolic) {return EvalUtil.toString(op1,op2,"*",getPrecedence(),symbolic);}
  public int getPrecedence() {return 3;}
  public void clearUsage() {op1.clearUsage();op2.clearUsage();}
  public void setUsage() {op1.setUsage();op2.setUsage();}
  public void checkUsage() {clearUsage();setUsage();}
  public boolean isUsed() {return true;}
}
