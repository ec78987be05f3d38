/*
 * Gives a symbol as a packed long that is built once when the object is created. Reads return that
 * long, writes are ignored, and store puts only its low 32 bits back into the symbol's slot.
 */
package unnamed;

import tcc.Engine.SymbolTable;

public class NamedSymbolRef extends Expression
{
  private long packedValue;
  private int mask;

  public NamedSymbolRef(Variable other)
  {
    super(other);
    // The slot's int fills the low 32 bits, the index goes at bit 32 and the type at bit 48. For
    // example, type 2, index 7 and int 5 give 0x0002000700000005.
    packedValue = (table.getIntAt(index)&0xFFFFFFFFl) + ((long) other.type <<48) + ((long) other.index <<32);
    mask = SymbolTable.getMask(other);
  }

    public void store()
    {
        ((Block) table).values[index] = (packedValue & 0xFFFFFFFFl);
    }

    public long getValue()
    {
          return packedValue;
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

  public void appendTo(StringBuffer sb)
  {
    sb.append((String) table.elements.get(index));
  }
}
