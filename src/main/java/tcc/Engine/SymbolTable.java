package tcc.Engine;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import tcc.GUI.TraceOutput;

import unnamed.AppState;
import unnamed.Block;
import unnamed.ChangeNotifier;
import unnamed.Condition;
import unnamed.DataSource;
import unnamed.Action;
import unnamed.Expression;
import unnamed.Variable;

/*
  The SymbolTable maps lower-cased symbol names to their definitions
  and keeps a list of symbol names for each symbol type.
*/

public class SymbolTable extends Hashtable implements DataSource
{
  public static ArrayList[] symbolLists = new ArrayList[11];
  public static final Block[] symbolTypes = new Block[11];
  public static ArrayList[] tables = symbolLists;
  public static final Block[] typeGroups = symbolTypes;
  /**
   * Indexed by a type 1 variable's index, so entries must be added in the same order as
   * symbolLists[1].
   */
  public static ArrayList masks = new ArrayList(); // bit mask per type 1 variable
  public static ArrayList invertedSymbols = new ArrayList(); // symbols whose inverted flags get set in finishTable
  public static ArrayList assignedSymbols = new ArrayList(); // symbols with an assigned state
  public static boolean[] invertedSensors;
  public static boolean[] invertedControls;
  public static byte[] assignedBytes; // assigned states of type 4 symbols
  public static ChangeNotifier tracker = new ChangeNotifier();
  public static ChangeNotifier st = tracker;

  /**
   * Next free index per type; only incremented once a name has been stored without a clash.
   */
  public short[] nextIndex = new short[11];

  public static ArrayList qtuConfigFiles = new ArrayList();
  public static int spareCounter = 1;
  /**
   * Mask recorded for variables defined without an explicit mask.
   */
  public static Integer fullMask = new Integer(-1);

  // Predefined colors are stored in sequence; a color variable's value
  // is its index in this list.

  public static ArrayList colors = new ArrayList();

  // Create the per-type tables and load the predefined constants and colors

  public SymbolTable()
  {
    // The constructor refills the static per-type tables, so creating a second table discards
    // symbols of the first.
    super(1000);

    // Create empty object in each table
    for (byte i = 0; i < 11; i++)
    {
      symbolLists[i] = new ArrayList();

      symbolTypes[i] = Block.create(i);
    }
    masks.clear();

    // Predefined constants for the locomotive subfields.

    getOrAddConstant("speed", 0);
    // Constants take type 10 indices 0 to 3 in this order, matching the locomotive suffixes in
    // addCompositeSymbol.
    getOrAddConstant("dir", 1);
    getOrAddConstant("brake", 2);
    getOrAddConstant("mom", 3);

    // Standard color constants starting with black to white.
    addColorRgb("Black", 0, 0, 0);
    // Each color's variable value is its position here, so Black is 0 and White is 11; reordering
    // renumbers every color.
    addColorRgb("Brown", 128, 64, 0);
    addColorRgb("Red", 255, 0, 0);
    addColorRgb("Orange", 255, 128, 0);
    addColorRgb("Yellow", 255, 255, 0);
    addColorRgb("Green", 0, 255, 0);
    addColorRgb("Blue", 0, 0, 255);
    addColorRgb("Purple", 128, 0, 255);
    addColorRgb("LtGray", 192, 192, 192);
    addColorRgb("Gray", 127, 127, 127);
    addColorRgb("DkGray", 64, 64, 64);
    addColorRgb("White", 255, 255, 255);
  }

  // General purpose constructor for auto defined symbols

  public Variable addSymbol(String name, byte type) throws ArrayStoreException
  {
    // The Variable keeps the caller's name; only the table key and printable list see the numbered
    // "spare" name.
    Variable v = new Variable(name, nextIndex[type], type, symbolTypes[type]);

    if (name.equals("spare"))
    {
      // Each "spare" gets a unique key such as spare1, spare2, so repeated spares never clash.
      name += spareCounter++;

      // dummy symbol in printable list
      symbolLists[type].add(null);
    }
    else 
      symbolLists[type].add(name);

    // A duplicate name (case-insensitive) throws, but the name is already in symbolLists and the
    // old entry has been replaced.
    if (put(name.toLowerCase(), v) != null)
      throw new ArrayStoreException();

    nextIndex[type]++;

    return v;
  }

  // Adds a type 8 symbol that takes its index and owner from the
  // given type.

  public Variable addSpecialSymbol(String name, byte type) throws ArrayStoreException
  {
    // Index comes from the owning type's counter, which is not advanced; only the type 8 counter
    // moves.
    Variable v = new Variable(name, nextIndex[type], (byte) 8, symbolTypes[type]);

    if (put(name.toLowerCase(), v) != null)
      throw new ArrayStoreException();

    nextIndex[8]++;

    symbolLists[8].add(name);

    return v;
  }

  // Special symbol for label names.

  public Variable addLabelSymbol(String name) throws ArrayStoreException
  {
    Variable v = new Variable(name, 
			      nextIndex[9], 
			      (byte) 9, 
			      symbolTypes[9]);

    if (put(name.toLowerCase(), v) != null)
      throw new ArrayStoreException();

    nextIndex[9]++;

    symbolLists[9].add(name);

    // Records the current type 3 index in the low 16 bits with 3 in the high bits; e.g.
    // nextIndex[3] = 5 gives 0x30005.
    symbolTypes[9].objects.add(new Integer(0x30000 | nextIndex[3]));

    return v;
  }

  public Variable addStruct(String name) throws ArrayStoreException
  {
    return addLabelSymbol(name);
  }

  // Debug hook to confirm that a list has the expected length at a particular
  // point in the compile.

  public void verifyCount(int expect, int index)
  {
    int have = symbolLists[index].size();

    if (expect != have)
    {
      TraceOutput.write(DataSource.typeNames[index] + ": should have " + expect +
				" symbols, but actually has " + have);
      TraceOutput.showWindow();
    }
  }

  public void markInverted(Variable v)
  {
    invertedSymbols.add(v);
  }

  public void setAssignedValue(Variable v, int state)
  {
    v.state = (byte)state;

    assignedSymbols.add(v);
  }

  public Variable addVariable(String name, int initialValue, int mask)
    throws ArrayStoreException
  {
    // The index is taken before the clash check, so a duplicate name still uses up an index.
    Variable v = new Variable(name, 
			      nextIndex[1]++, 
			      (byte) 1, 
			      symbolTypes[1]);

    if (put(name.toLowerCase(), v) != null)
      throw new ArrayStoreException();

    symbolLists[1].add(name);
    symbolTypes[1].objects.add(new Integer(initialValue));
    // Keeps masks aligned with the type 1 indices read by getMask.
    masks.add(new Integer(mask));

    return v;
  }

  // Looks up a variable, defining it with the given value if absent.

  public Variable getOrAddVariable(String name, int initialValue)
  {
    // An unnamed variable is keyed by its value, so getOrAddVariable(null, 7) reuses the variable
    // named "7".
    if (name == null)
      name = String.valueOf(initialValue);

    Object o = get(name.toLowerCase());

    if (o != null)
      return (Variable)o;

    Variable v = new Variable(name, 
			      nextIndex[1]++, 
			      (byte) 1, 
			      symbolTypes[1]);

    put(name.toLowerCase(), v);

    symbolLists[1].add(name);
    symbolTypes[1].objects.add(new Integer(initialValue));
    // Keeps masks aligned even though no mask is known.
    masks.add(fullMask);
    return v;
  }

  public Variable getOrAddConstant(String name, int value)
  {
    Object o = get(name.toLowerCase());
    if (o != null)
      return (Variable)o;

    Variable v = new Variable(name, 
			      nextIndex[10]++, 
			      (byte) 10, 
			      symbolTypes[10]);

    put(name.toLowerCase(), v);

    symbolLists[10].add(name);
    symbolTypes[10].objects.add(new Integer(value));

    return v;
  }

  // A structure element's value is its offset within the structure.

  public Variable addStructElement(String name, int offset)
  {
    return getOrAddConstant(name, offset);
  }

  // Predefine a color variable

  public void addColorRgb(String name, int red, int grn, int blu)
  {
    // Define variable based on the next position at which the color will
    // be added.
    getOrAddVariable(name, colors.size());

    // Masking keeps out-of-range components to their low byte, e.g. 256 becomes 0.
    red &= 0xff;
    grn &= 0xff;
    blu &= 0xff;
    Color c = new Color((red << 16) | (grn << 8) | blu);

    colors.add(c);
  }

  public Variable addColorHex(String name, String value)
  {
    Variable v = getOrAddVariable(name, colors.size());

    // Extract the hex value following the 5-character prefix

    int rgb = Integer.parseInt(value.substring(5), 16);

    // Swap the red and blue bytes

    int jrgb = (rgb & 0x0000ff00) | (rgb & 0x000000ff) << 16 | (rgb & 0x00ff0000) >> 16;

    // Add the color to the list

    Color c = new Color(jrgb);
    colors.add(c);

    return v;
  }

  // Define a color whose name is also its hex value string

  public Variable addColorByName(String value)
  {
    return(addColorHex(value, value));
  }

  public static int getMask(Variable v)
  {
    // Throws if v's index has no masks entry.
    return (((Integer)masks.get(v.index)).intValue());
  }

  // Declares a symbol with subfields for locomotive attributes

  public Variable addCompositeSymbol(String name) throws ArrayStoreException
  {
    String[] suffixes = { ".speed", ".dir", ".brake", ".mom" };
    Variable v = null;

    // Four consecutive type 6 indices are used, one per subfield in suffix order.
    int index = nextIndex[6];

    if (name.equals("spare"))
      name += spareCounter++;

    String cat_name = name.toLowerCase();

    for (int i = 0; i < suffixes.length; i++, index++)
    {
      String subname = name + suffixes[i];
      v = new Variable(subname,
		       (short)index, 
		       (byte) 6,
		       symbolTypes[6]);

      // Keys use the renumbered name, so repeated spares never clash.
      if (put(cat_name + suffixes[i], v) != null)
	throw new ArrayStoreException();

      symbolLists[6].add(v.name);
    }

    // The composite itself shares the index of its first subfield and is not added to
    // symbolLists[6].
    v = new Variable(name, nextIndex[6], (byte) 6,
		     symbolTypes[6]);

    put(cat_name, v);

    nextIndex[6] = (short)index;

    return v;
  }

  /*
    Look up a used symbol by name. Note that the type is checked later.
    Reference counts are incremented.
    */

  public Variable findAndCountUse(String name)
  {
    // Convert to lower case first in order to get case insensitivity

    Variable v = (Variable)get(name.toLowerCase());

    if (v != null)
      v.useCount++;

    return v;
  }

  // The parser's look-up; the lexer reads the table without counting, so each use counts once.

  public Variable find(String name)
  {
    return findAndCountUse(name);
  }

  public void finish()
  {
    finishTable();
  }

  public void finishTable()
  {
    int bits = symbolLists[4].size();

    // Flag arrays are sized from the final list lengths, so all type 4 and 5 symbols must be added
    // before this runs.
    invertedSensors = new boolean[bits];
    invertedControls = new boolean[symbolLists[5].size()];

    assignedBytes = new byte[bits];

    while (invertedSymbols.size() != 0)
    {
      // Inverted and assigned lists are drained here, so a later finishTable call starts with them
      // empty.
      Variable v = (Variable)invertedSymbols.remove(0);

      if (v.type == 4)
        invertedSensors[v.index] = true;
      else if (v.type == 5)
        invertedControls[v.index] = true;
    }

    while (assignedSymbols.size() != 0)
    {
      Variable v = (Variable)assignedSymbols.remove(0);

      if (v.type == 4)
        assignedBytes[v.index] = (byte)v.state;
    }

    AppState.setInput(assignedBytes);

    for (byte i = 0; i < 11; i++)
    {
      // Each block receives its final list only after the inverted and assigned data are in place.
      symbolTypes[i].initialize(symbolLists[i]);

      System.out.println("Number of " + DataSource.typeNames[i] + "s: " + symbolLists[i].size());
    }

    Expression.prepare();

    // Change tracking starts only once all tables are built.
    tracker.setEnabled(true);

    System.out.println("Conditions: " + Condition.cacheStats());
    System.out.println("Actions: " + Action.cacheStats());

    // Report type 3 symbols that were counted fewer than twice

    boolean seen = false;
    StringBuffer b = new StringBuffer(
        "The following variables were not used:\n");

    for (Enumeration e = keys(); e.hasMoreElements();)
    {
      String key = (String)e.nextElement();

      Variable v = (Variable)get(key);

      // Keys of indexed symbols (ending in ']') are skipped

      if (v.type == 3 && v.useCount < 2 && key.charAt(key.length() - 1) != ']')
      {
        b.append(key);
        b.append(", ");
        seen = true;
      }
    }

    if (seen)
      TraceOutput.write(b);
  }

  // Set the delay of each type's signal to 300.

  public static void resetDelays()
  {
    for (int i = 0; i < 11; i++)
      symbolTypes[i].signal.setDelay(300L);
  }

  public static int applyAllEntries()
  {
    int result = 0;

    for (int type = 0; type < 11; type++)
      result += symbolTypes[type].applyEntries();

    return result;
  }
}
