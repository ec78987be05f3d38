/*
 * Follows a stored reference through a second table, adds a fixed offset, and reads or updates the
 * slot it reaches. Each accessor first passes the packed long in this expression's own slot to
 * checkDeref. That call leaves tableIndex and offset set for the accessor to use right away. When
 * the reference does not lead to a valid slot, reads give 0 and writes are dropped. A description
 * of the bad value is then sent to the trace output, once per instance.
 */
package unnamed;

import tcc.Engine.SymbolTable;
import tcc.GUI.TraceOutput;

public class IndexedRef extends Expression
{
  /**
   * These two fields hold the result of the latest checkDeref call. The accessors read them
   * immediately after that call returns true.
   */
  public byte tableIndex;
  public int offset;
  public final Variable indexExpr;
  public final short indexOffset;
  public boolean errorReported = false;

  public IndexedRef(Variable valueRef, Variable index)
  {
    super(valueRef);
    this.indexExpr = index;
    // The offset is read once, here, so it stays fixed for the life of this expression.
    indexOffset = (short)indexExpr.owner.getIntAt(indexExpr.index);
  }

  public boolean checkDeref(long packed)
  {
      // This stays -1 unless the indirect step runs, which tells the error message whether an
      // indirect value was read.
      long indirect = -1;
    // The byte above bit 16 is the table number and the low 16 bits are the offset. For example,
    // 0x4000000000090005 gives table 9, offset 5.
    tableIndex = (byte) (packed >> 16);
    offset = (int) packed & 0xffff;
    // Only a value with bit 62 set that points inside table 9 is followed. The entry found there
    // is split the same way and indexOffset is added. The result counts only if it lands inside
    // table 3. For example, an entry of 0x30002 with indexOffset 4 gives table 3, offset 6.
    if ((packed & 0x4000000000000000l) != 0 && tableIndex == 9
      && offset >= 0 && offset < ((Block) SymbolTable.symbolTypes[9]).values.length)
    {
      indirect = ((Block) SymbolTable.symbolTypes[9]).values[offset];
      tableIndex = (byte) (indirect >> 16);
      offset = (int) indirect & 0xffff;
      offset += indexOffset;
      if (tableIndex == 3 && offset >= 0 && offset < ((Block) SymbolTable.symbolTypes[3]).values.length)
        return true;
      System.out.println("Deref " + Long.toHexString(indirect) + " index " + offset + " in length "
        + ((Block) SymbolTable.symbolTypes[3]).values.length);
    }
    // report an invalid dereference once
    if ((packed & 0x2000000000000000l) == 0 && !errorReported && Loop.loopCount != 0)
    {
      StringBuffer sb = new StringBuffer("Loop ");
      sb.append(Loop.loopCount);
      sb.append(": Invalid dereference of \"");
      appendTo(sb);
      sb.append("\" value ");
      // The packed value is split again because the indirect step above may have overwritten
      // tableIndex and offset.
      tableIndex = (byte) (packed >> 16);
      offset = (int) packed & 0xffff;
      // A packed value that is itself a valid reference into tables 0 to 10 is shown as "&" plus
      // its symbol name. Anything else is shown in hex.
      if ((packed & 0x4000000000000000l) != 0 &&
                tableIndex < 11 && tableIndex >= 0 &&
                offset >= 0 && offset < ((Block) SymbolTable.symbolTypes[tableIndex]).values.length)
      {
          sb.append("&");
          sb.append((String) SymbolTable.symbolTypes[tableIndex].elements.get(offset));
      }
      else
      {
          sb.append(Long.toHexString(packed));
          if (indirect != -1)
          {
              sb.append("/");
              sb.append(Long.toHexString(indirect));
          }
          if (offset != -1)
          {
              sb.append(", index ");
              sb.append(offset);
          }
      }
      // The location is either the running When and action numbers or, outside a When, the current
      // condition.
      if (WhenDo.currentId != 0)
      {
        sb.append(" in When no. ");
        sb.append(WhenDo.currentId);
        sb.append(", action no. ");
        sb.append(WhenDo.currentActionIndex);
      }
      else
      {
          sb.append(" in condition ");
          Condition.current.writeTo(sb);
      }

      TraceOutput.print(sb);
      // After this, later failures of this instance are silent, and the method still returns
      // false.
      errorReported = true;
    }
    return false;
  }

  public long getValue()
  {
    // The expression's own slot holds the packed reference, and checkDeref turns it into the
    // target table and offset.
    if (!checkDeref(((Block) table).values[index]))
        return 0;
    return ((Block) SymbolTable.symbolTypes[tableIndex]).values[offset];
  }

  public void setValue(long value)
  {
    if (!checkDeref(((Block) table).values[index]))
        return;
      ((Block) SymbolTable.symbolTypes[tableIndex]).values[offset] = value;
  }

  public void addValue(long value)
  {
    if (!checkDeref(((Block) table).values[index]))
        return;
    // The sum wraps within the low 32 bits, and only the bits under mask 0x5800000000000000
    // survive from the old value. For example, 0x40000000FFFFFFFF plus 1 becomes
    // 0x4000000000000000.
    long oldValue = ((Block) SymbolTable.symbolTypes[tableIndex]).values[offset];
    ((Block) SymbolTable.symbolTypes[tableIndex]).values[offset] =
      ((oldValue + value) & 0xFFFFFFFFl) | (oldValue&0x5800000000000000l);
  }

  public void subtractValue(long value)
  {
    if (!checkDeref(((Block) table).values[index]))
        return;
      long oldValue = ((Block) SymbolTable.symbolTypes[tableIndex]).values[offset];
    ((Block) SymbolTable.symbolTypes[tableIndex]).values[offset] =
      ((oldValue - value) & 0xFFFFFFFFl) | (oldValue&0x5800000000000000l);
  }

  /**
   * Two instances are equal when they read the same slot with the same indexOffset. The current
   * target is not compared.
   */
  public boolean equals(Object obj)
  {
    if (getClass() != obj.getClass())
      return false;
    return super.table == ( (Expression) obj).table && super.index == ( (Expression) obj).index
      && this.indexOffset == ( (IndexedRef) obj).indexOffset;
  }

  /**
   * The text has the form "*name.indexName", where the index name comes from table 10 at the index
   * variable's position.
   */
  public void appendTo(StringBuffer sb)
  {
    sb.append("*");
    sb.append((String) super.table.elements.get(index));
    sb.append(".");
    sb.append((String) SymbolTable.symbolTypes[10].elements.get(indexExpr.index));
  }
}
