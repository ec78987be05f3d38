package unnamed;

public class DivideInstruction extends Action
{
  public DivideInstruction(Expression dest, Expression source)
  {
    super(dest, source);
  }

  /**
   * Divides as 32-bit ints; like ModuloAssign, a zero divisor gives 0 instead of throwing.
   */
  public byte execute()
  {
    long value = left.getValue();
    int divisor = (int) right.getValue();
    // The cast binds to value, so only its low 32 bits are divided.
    int result = (divisor == 0) ? 0 : (int) value / divisor;
    // Keeps the old value's flag bits 62, 60 and 59; only the low 32 bits take the quotient.
    left.setValue(result & 0xFFFFFFFFl | value&0x5800000000000000l);
    return 10;
  }

  public void appendTo(StringBuffer sb)
  {
    left.appendTo(sb);
    sb.append(" /= ");
    right.appendTo(sb);
  }
}
