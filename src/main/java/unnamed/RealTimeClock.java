/*
 * Reads as (now minus realTimeOrigin) / 1000 with bit 60 set; its setters ignore their values, so
 * assigning to it has no effect.
 */
package unnamed;

public class RealTimeClock extends Expression
{
  public RealTimeClock()
  {
  }

  public long getValue()
  {
    // 1152921504606846976L == 1L << 60
    return (AppState.now - Expression.realTimeOrigin) / 1000l + 1152921504606846976L;
  }

  public void setValue(long value)
  {
  }

  public void addValue(long value)
  {
  }

  public void subtractValue(long value)
  {
  }

  public void appendTo(StringBuffer output)
  {
    output.append("$REALTIME");
  }
}
