package unnamed;

public class MultiplyAssign extends Action
{
  public MultiplyAssign(Expression dest, Expression source)
  {
    super(dest, source);
  }

  public byte execute()
  {
    long value = left.getValue();
    // Multiplies as 32-bit ints, keeping the same flag bits as the other compound assignments.
    left.setValue((int) value * (int) right.getValue() & 0xFFFFFFFFl | value&0x5800000000000000l);
    return 10;
  }

  public void appendTo(StringBuffer sb)
  {
    left.appendTo(sb);
    sb.append(" *= ");
    right.appendTo(sb);
  }
}
