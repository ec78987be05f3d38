/*
 * Scales the left value by the right value taken as a percent, keeping the left value's bits under
 * mask 0x5800000000000000.
 */
package unnamed;

public class PercentAssign extends Action
{
  public PercentAssign(Expression dest, Expression source)
  {
    super(dest, source);
  }

  public byte execute()
  {
    long value = left.getValue();
    // Integer division truncates toward zero, so 200 and 15 give 200*15/100 = 30. Only the low 32
    // bits of that result are kept.
    left.assign((int) value * (int) right.getValue() / 100 & 0xFFFFFFFFl | value&0x5800000000000000l);
    return 10;
  }

  public void appendTo(StringBuffer sb)
  {
    left.appendTo(sb);
    sb.append(" %" + "= ");
    right.appendTo(sb);
  }
}
