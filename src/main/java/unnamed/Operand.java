package unnamed;

/**
 * One operand of a QTU program: a byte variable (type 1), a bit variable (type 2), a literal
 * (type 3), a table label (type 4) or a table entry (type 5). An indexed operand carries the index
 * registers in indexChain, each linked to the next.
 */
public class Operand
{
  public String name;
  public byte type;
  public int address;
  public int bit;
  public boolean negated;
  public Operand indexChain;

  public Operand(String name, byte type, int address)
  {
    this.name = name;
    this.type = type;
    this.address = address;
    bit = 0;
    negated = false;
    indexChain = null;
  }

  public String getName()
  {
    return name;
  }

  public int getAddress()
  {
    return address;
  }

  /**
   * The copy shares only the index chain, which addIndex copies before changing it, so the
   * symbol table entries are never changed.
   */
  private Operand copy()
  {
    Operand result = new Operand(name, type, address);
    result.bit = bit;
    result.negated = negated;
    result.indexChain = indexChain;
    return result;
  }

  /**
   * Returns a copy of this operand with index added at the end of its index chain.
   */
  public Operand addIndex(Operand index)
  {
    Operand result = copy();
    Operand last = result;
    while (last.indexChain != null)
    {
      last.indexChain = last.indexChain.copy();
      last = last.indexChain;
    }
    last.indexChain = index.copy();
    last.indexChain.indexChain = null;
    return result;
  }

  /**
   * Returns a copy of this operand with the opposite sense.
   */
  public Operand negate()
  {
    Operand result = copy();
    result.negated = !negated;
    return result;
  }

  /**
   * True when both operands reach the same place: same type, address, bit, sense and indexes.
   */
  public boolean matches(Operand other)
  {
    Operand a = this;
    Operand b = other;
    if ((a.type != b.type) || (a.bit != b.bit) || (a.negated != b.negated))
    {
      return false;
    }
    while ((a != null) && (b != null))
    {
      if (a.address != b.address)
      {
        return false;
      }
      a = a.indexChain;
      b = b.indexChain;
    }
    return (a == null) && (b == null);
  }
}
