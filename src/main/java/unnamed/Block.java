package unnamed;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import tcc.Engine.SymbolTable;

/* The values of one symbol type. The parser fills elements and objects
 * (initial values); initialize() makes the value array once the script is read.
 * Changes from other threads (tables, Qkeys, serial input) are queued in entries
 * and drained into values by applyEntries() on the loop thread.
 */
public abstract class Block implements Observer {

	public byte type;
	public ArrayList elements;				// symbol names, in index order
	public ArrayList objects=new ArrayList();	// initial values (Integer) as the parser defines them
	public ArrayList sections;				// Section groups for the tables, or null
	public Vector entries=new Vector();		// queued Arguments
	public long[] values;
	public int[] flags;					// bits to invert on output, or null
	public ThrottledNotifier signal;

	/* One block per symbol type, in the order of DataSource.typeNames.
	 */
	public static Block create(byte type) {
		switch (type) {
		case 0:
			// a Qkey reads 0 or 1 for one pass after a press, -1 otherwise
			return new LongBlock(type, -1L);
		case 3:
		case 5:
		case 7:
			return new LongBlock(type, 0L);
		case 4:
			return new ObservedBitSet();
		case 6:
			return new QuadArray(type, 0);
		default:
			// constants, strings, arrays, structures and elements keep their values
			return new BitBlock(type);
		}
	}

	public static int[] createIntArray(int size) {
		return new int[size];
	}

	/* Called once all symbols are known: the value array starts
	 * with the initial values the parser recorded.
	 */
	public void initialize(ArrayList list) {
		elements=list;
		// values is sized by the element list. objects may be shorter, and the remaining values
		// start at 0.
		values=new long[list.size()];
		for (int i=0; i<objects.size(); i++) {
			values[i]=((Integer)objects.get(i)).intValue();
		}
		if (type==5) {
			// For type 5, SymbolTable.invertedControls needs at least as many entries as there are
			// values.
			flags=new int[values.length];
			for (int i=0; i<flags.length; i++) {
				flags[i]=SymbolTable.invertedControls[i] ? 1 : 0;
			}
		}
		// The notifier is built on the values array once that array is filled.
		signal=new ThrottledNotifier(values, type);
		// onInit comes last, so overrides see values, flags and signal already set.
		onInit();
	}

	/* Drain the queued entries into values; returns how many values changed.
	 */
	public abstract int applyEntries();

	public int getValueAsInt(int index) {
		// Only the low 32 bits are kept.
		return (int)values[index];
	}

	/* The value the parser gave a symbol; usable before initialize().
	 */
	public int getIntAt(int index) {
		// Symbols past the recorded values read 0, as in initialize.
		if (index>=objects.size()) {
			return 0;
		}
		return ((Integer)objects.get(index)).intValue();
	}

	/* A structure element's offset is its constant value.
	 */
	public int offsetOf(int index) {
		return getIntAt(index);
	}

	public void addIntEntry(int value, short index) {
		int[] v={value};
		// The flag tells a single value (true) from an array (false).
		entries.add(new Argument(v, true, index));
	}

	public void addArrayEntry(int[] newValues, int base) {
		// base is cast to short, so only bases up to 32767 come through unchanged.
		entries.add(new Argument(newValues, false, (short)base));
	}

	public String describe() {
		StringBuffer txt=new StringBuffer(200);
		for (int i=0; i<values.length; i++) {
			// Zero values are left out. When anything is listed, the text ends with ", ".
			if (values[i]!=0L) {
				txt.append((String)elements.get(i));
				txt.append("=");
				txt.append(values[i]);
				txt.append(", ");
			}
		}
		return txt.toString();
	}

	public void update(Observable observed, Object arg) {
		// Any notification runs onInit, whatever arg is.
		onInit();
	}

	/* Sets the run-time start values; blocks that keep their values do nothing.
	 */
	public void onInit() {
	}
}
