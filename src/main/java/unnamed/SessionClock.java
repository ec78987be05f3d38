/*
 * Reports (now minus sessionStart) times clockRate / 100, with bit 59 set; setting, adding or
 * subtracting moves sessionStart rather than storing a value.
 */
package unnamed;

public class SessionClock extends Expression
{
  public SessionClock()
  {
  }

  public long getValue()
  {
    // 576460752303423488L == 1L << 59
    return ( (AppState.now - Expression.sessionStart) * Expression.clockRate) /
      100L + 576460752303423488L;
  }

  public void setValue(long value)
  {
    Expression.sessionStart =
        AppState.now - (int) value * 1000 / Expression.clockRate;
  }

  public void subtractValue(long value)
  {
    // Moving the start forward makes the reported session time smaller.
    Expression.sessionStart +=
        (value * 1000l) / Expression.clockRate;
  }

  public void addValue(long value)
  {
    // Moving the start earlier makes the reported session time larger.
    Expression.sessionStart -=
        (value * 1000l) / Expression.clockRate;
  }

  public void appendTo(StringBuffer output)
  {
    output.append("$SESSION");
  }
}
