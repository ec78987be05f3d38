package tcc.Qtu;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.ForwardLabel;
import unnamed.Operand;
import unnamed.TableEntry;

/**
 * The names a QTU program can use. Besides the registers (Accumulator0-3 the bits of byte 0,
 * index7 byte 7, byteAccumulator byte 70), the QTU's signals are predefined from the alias table:
 * output bits 0-27 are the bits of bytes 5..8, where the compiler's one-byte bit write reaches,
 * throttles 0-3 are the bytes at 12..15 and input bits 0-27 the bits of bytes 1..4; a null name is
 * a spare and gets no symbol. index7 shares byte 7 with output bits 16-23: the table lookup and
 * the extended addressing index only through byte 7.
 */
public class QtuSymbols {
  /** Operands by name */
  private HashMap byName;
  /** Operands in the order they were defined; a later one names an address in place of an earlier */
  private ArrayList defined;

  public QtuSymbols(String[] aliasTable) {
    byName = new HashMap();
    defined = new ArrayList();
    // The registers are defined before the aliases. An alias with a register's name replaces it in
    // lookup, and nameOf prefers the later definition.
    define("byteAccumulator", 70);
    define("index7", 7);
    for (int i = 0; i < 4; i++) {
      // Accumulator i is bit i of byte 0.
      defineBits("Accumulator" + i, 0, i, i + 1);
    }
    for (int i = 0; i < 4; i++) {
      // Entries 0..3 of the alias table are the throttles, at bytes 12..15.
      if (aliasTable[i] != null) define(aliasTable[i], 12 + i);
    }
    for (int i = 0; i < 28; i++) {
      // Signal i goes to byte base + i/8, bit i%8. Output bit 19 is byte 7, bit 3, and input bit
      // 19 is byte 3, bit 3. The table needs at least 60 entries.
      if (aliasTable[4 + i] != null) defineBits(aliasTable[4 + i], 5 + (i >> 3), i & 7, (i & 7) + 1);
      if (aliasTable[32 + i] != null) defineBits(aliasTable[32 + i], 1 + (i >> 3), i & 7, (i & 7) + 1);
    }
  }

  private void add(Operand op) {
    // A repeated name replaces the earlier operand in byName, but both stay in defined.
    byName.put(op.name, op);
    defined.add(op);
  }

  /**
   * @return the operand of that name, or null when there is none
   */
  public Operand lookup(String name) {
    return (Operand) byName.get(name);
  }

  /** Defines a byte variable. */
  public void define(String name, int addr) {
    add(new Operand(name, (byte) 1, addr));
  }

  /**
   * Defines a bit variable: firstBit of the byte at addr. endBit is one past the last bit, and only
   * single bits (endBit = firstBit + 1) are used.
   */
  public void defineBits(String name, int addr, int firstBit, int endBit) {
    Operand op = new Operand(name, (byte) 2, addr);
    // endBit is not stored. Only firstBit identifies the bit.
    op.bit = firstBit;
    add(op);
  }

  /** Adds a table entry under its full name, table.entry. */
  public void addEntry(TableEntry entry) {
    add(entry);
  }

  /** Adds a table label. */
  public void addTable(ForwardLabel label) {
    add(label);
  }

  /**
   * @return the name of the byte variable at addr, the latest defined, or null
   */
  public String nameOf(int addr) {
    // The search runs from the end, so the latest definition of an address names it.
    for (int i = defined.size() - 1; i >= 0; i--) {
      Operand op = (Operand) defined.get(i);
      if (op.type == 1 && op.address == addr) return op.name;
    }
    return null;
  }

  /**
   * @return the name of the bit variable at addr and bit, the latest defined, or null
   */
  public String nameOf(int addr, int bit) {
    for (int i = defined.size() - 1; i >= 0; i--) {
      Operand op = (Operand) defined.get(i);
      if (op.type == 2 && op.address == addr && op.bit == bit) return op.name;
    }
    return null;
  }

  /**
   * @return the table that starts at this code address, or null
   */
  public ForwardLabel tableAt(int addr) {
    for (int i = defined.size() - 1; i >= 0; i--) {
      Operand op = (Operand) defined.get(i);
      // Type 4 operands are returned as table labels.
      if (op.type == 4 && op.address == addr) return (ForwardLabel) op;
    }
    return null;
  }
}
