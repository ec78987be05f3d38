/*
 * Builds the executable actions of parsed statements. fromOperator maps an operator string to an
 * Action subclass that holds the left and right expressions, and createWait wraps a delay and a
 * WhenDo group. Both pass the new action through intern, which keeps one shared instance per equal
 * action in a static cache, so a caller may get back an object built by an earlier call.
 * Subclasses supply execute and appendTo.
 */
package unnamed;

import java.util.Vector;

import tcc.GUI.TraceOutput;
import tcc.Parser.ParseException;

public abstract class Action implements DataSource
{
  protected Expression left;
  protected Expression right;

   public Action() {}

  public Action(Expression a, Expression b)
  {
    left = a;
    right = b;
  }

  /**
   * Holds every distinct action interned so far. It only grows, and it is searched one element at
   * a time by indexOf, which calls equals.
   */
  public static Vector cache = new Vector();
  /**
   * Counts intern calls, whether or not they find a match.
   */
  public static int     lookups = 0;

  public static Action fromOperator (Expression left, String oper, Expression right)
  throws ParseException
  {
    Action instr = null;

    // A plain "=" between two variable expressions gets ValueAssignment, and any other "=" gets
    // Assignment. The later tests are separate ifs, but the strings differ, so at most one of them
    // matches.
    if (oper.equals("=") && left instanceof VariableExpr && right instanceof VariableExpr)
      instr = new ValueAssignment(left, right);

    else if (oper.equals("="))
      instr = new Assignment(left, right);

    // Each compound operator and its bare form, for example "+=" and "+", build the same class.
    if (oper.equals("+="))
      instr = new AddAssignAction(left, right);

    if (oper.equals("+"))
      instr = new AddAssignAction(left, right);

    if (oper.equals("-="))
      instr = new SubtractStatement(left, right);

    if (oper.equals("-"))
      instr = new SubtractStatement(left, right);

    if (oper.equals("*="))
      instr = new MultiplyAssign(left, right);

    if (oper.equals("*"))
      instr = new MultiplyAssign(left, right);

    if (oper.equals("%="))
      instr = new PercentAssign(left, right);

    if (oper.equals("%"))
      instr = new PercentAssign(left, right);

    if (oper.equals("/="))
      instr = new DivideInstruction(left, right);

    if (oper.equals("/"))
      instr = new DivideInstruction(left, right);

    if (oper.equals("#="))
      instr = new ModuloAssign(left, right);

    if (oper.equals("#"))
      instr = new ModuloAssign(left, right);

    if (oper.equals("&="))
      instr = new AndOp(left, right);

    if (oper.equals("&"))
      instr = new AndOp(left, right);

    if (oper.equals("|="))
      instr = new BitOrAssign(left, right);

    if (oper.equals("|"))
      instr = new BitOrAssign(left, right);

    if (oper.equals("^="))
      instr = new XorOp(left, right);

    if (oper.equals("^"))
      instr = new XorOp(left, right);

    if (oper.equals("~"))
      instr = new NotStatement(left, right);

    if (oper.equals("~="))
      instr = new NotStatement(left, right);

    // Only this operator is compared ignoring case, so "=MAX" also matches.
    if (oper.toLowerCase().equals("=max"))
      instr = new MaxStatement(left, right);

    // An unknown operator is written to the trace output and then raised as a parse error, and
    // nothing is cached.
    if (instr == null)
    {
      TraceOutput.println("Invalid action operator: " + oper);
      throw (ParseErrors.invalidSyntax());
    }

    return (intern (instr));
  }

  public static Action create (Expression left, String oper, Expression right)
  throws ParseException
  {
    return (fromOperator (left, oper, right));
  }

  public static Action createWait (Expression delay, WhenDo group)
  {
    return (intern (new WaitStatement (delay, group)));
  }

  /*
   * Returns an equal action already in the cache, or caches this one.
   */
  private static Action intern (Action action)
  {
    lookups++;

    // indexOf compares with equals, so a hit needs the same class and the very same left and right
    // Expression objects, not merely equal-looking ones.
    int index = cache.indexOf(action);

    if (index == -1)
    {
      cache.addElement(action);
      return (action);
    }

    else
    {
      return ((Action) cache.elementAt(index));
    }
  }

  public static String cacheStats()
  {
    // Reports distinct cached actions over lookups. For example, "3/10" means ten intern calls
    // produced three new actions.
    return(new StringBuffer().append(String.valueOf(cache.size())).append("/").append(String.valueOf(lookups)).toString());
  }

  /**
   * Equality is identity of both operands plus exact class. Two actions of one class built from
   * different Expression objects stay distinct even when those expressions print the same.
   */
  public boolean equals(Object obj)
  {
    return(
      left == (((Action)obj).left) &&
      right == (((Action)obj).right) &&
      this.getClass() == obj.getClass()
      );
  }

  public abstract byte execute();

  public abstract void appendTo(StringBuffer sb);

}
