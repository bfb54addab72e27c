/*
 * Adds two double subexpressions on each evaluation. Precedence 4 means it is parenthesized when
 * it is an operand of a product, while as an operand of another sum it prints bare. Usage walks
 * recurse into both operands.
 */
package beldetia.clustering.jklustor.tools.simpleeval;

public class PlusDD implements OperatorDouble {
  OperatorDouble op1, op2;
  public PlusDD(OperatorDouble op1,OperatorDouble op2) {
    this.op1 = op1;
    this.op2 = op2;
  }
  public double evaluateDouble() {
    return op1.evaluateDouble() + op2.evaluateDouble();
  }
  public Double evaluate() {return evaluateDouble();}
  public String toString(boolean symbolic) {return EvalUtil.toString(op1,op2,"+",getPrecedence(),symbolic);}
  public int getPrecedence() {return 4;}
  public void clearUsage() {op1.clearUsage();op2.clearUsage();}
  public void setUsage() {op1.setUsage();op2.setUsage();}
  public void checkUsage() {clearUsage();setUsage();}
  public boolean isUsed() {return true;}
}
