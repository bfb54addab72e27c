/*
 * Renders a binary operator as infix text, wrapping an operand in parentheses when its precedence
 * number is higher than the operator's own.
 */
package beldetia.clustering.jklustor.tools.simpleeval;

public class EvalUtil {
  /*
    precedence:
    -variable : 0
    - * : 3
    - + : 4
   */
  public static String toString(Operator<?> op1,Operator<?> op2,
                                String symbol,int precedence,
                                boolean symbolic) {
    StringBuilder ret = new StringBuilder();
    // Example: a*(b+c) with a, b, c at 1, 2, 3 and symbolic false: the sum has precedence 4 > 3,
    // so the text is 1.0*(2.0+3.0).
    if (op1.getPrecedence() > precedence) ret.append('(');
    ret.append(op1.toString(symbolic));
    if (op1.getPrecedence() > precedence) ret.append(')');
    ret.append(symbol);
    if (op2.getPrecedence() > precedence) ret.append('(');
    ret.append(op2.toString(symbolic));
    if (op2.getPrecedence() > precedence) ret.append(')');
    return ret.toString();
  }
}
