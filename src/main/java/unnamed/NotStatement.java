/*
 * Action that sets left to the bitwise complement of right.
 */
package unnamed;

public class NotStatement extends Action
{
  public NotStatement (Expression lhs, Expression rhs)
  {
    super (lhs, rhs);
  }

  public byte execute ()
  {
    // XOR with 0xffffffffL flips only bits 0 to 31, so 5 becomes 0xfffffffa.
    left.setValue (right.getValue () ^ 0xffffffffL);
    return 10;
  }

  public void appendTo (StringBuffer buffer)
  {
    left.appendTo (buffer);
    buffer.append (" = ~");
    right.appendTo (buffer);
  }
}
