/*
 * A read-only expression worth the int in its own slot. When a base expression is present, 0x80
 * combined with the base's low seven bits is added. Equality and text output both include the
 * base.
 */
package unnamed;

public class OffsetRef extends Expression
{
  public Expression base;

  public OffsetRef(Expression base, Variable index)
  {
    super(index);
    this.base = base;
  }

  public long getValue()
  {
    long offset = 0l;
    if (base != null)
    {
        // Bitwise AND binds tighter than OR, so a base value of 0x105 gives 0x80 | 0x05 = 0x85.
        offset = 0x80l | base.getValue()&0x7F;
    }
    // The slot is cut to an int before the add. A slot of 10 with that base gives 143.
    return (int) ((Block) table).values[index] + offset;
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

  public boolean equals(Object obj)
  {
    if (getClass() != obj.getClass())
      return false;
    return table == ((Expression) obj).table && index == ((Expression) obj).index && base == ((OffsetRef) obj).base;
  }

  public void appendTo(StringBuffer sb)
  {
    if (base != null)
      base.appendTo(sb);
    sb.append((String) table.elements.get(index));
  }
}
