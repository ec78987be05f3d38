package unnamed;

import java.util.Observable;

import tcc.Engine.SymbolTable;

/* Array of long integers for a connection type.
 * Each block also implements an observer so that a
 * notification resets the block to its fill value.
 * 
 */
public class LongBlock extends Block {

	public long fillValue;
	
	public LongBlock(byte connectionType, long fill) {

		elements=SymbolTable.symbolLists[connectionType];
		type=connectionType;
		fillValue=fill;
		// Every notification from resetObservable refills the block through update().
		AppState.resetObservable.addObserver(this);
	}

	/* Copy the values of the queued arguments into values,
		starting at each argument's offset, and count the changes.
	*/
	public int applyEntries() {
		// Each argument's values start at its offset. For example, offset 4 with three values writes
		// elements 4 to 6, clipped at the end of values. Queued entries are consumed.
		int changeCount=0;

	    int[] argValues;
		int endHere;
		while (entries.size()!=0) {
			Argument arg=(Argument)entries.remove(0);
			argValues=arg.values;
			endHere=arg.offset+argValues.length;
			if (endHere>values.length) {
				endHere=values.length;
			}
			for (int i=arg.offset, j=0; i<endHere; i++, j++) {
				if (argValues[j]!=values[i]) {
					values[i]=argValues[j];
					changeCount++;
				}
			}
		}
		return changeCount;
	}
    
    public int getValueAsInt(int index) {
		if (flags!=null) {
			// Only the low 32 bits are used, with bits inverted where flags has them set.
			return (int)values[index]^flags[index];
		} else {
			return (int)values[index];
		}
	}

public String describe()
{
	StringBuffer txt=new StringBuffer(200);
	for (int i=0; i<values.length; i++) {
		// Only non-zero low 32 bits are listed, shown unsigned; the text ends with ", ".
		if ((values[i]&0xffffffffL)!=0L) {
			txt.append((String)elements.get(i));
			txt.append("=");
			txt.append(values[i]&0xffffffffL);
			txt.append(", ");
		}
	}
	return txt.toString();
}

	/* Refill the block whenever the observed state changes.
	 */
	 public void update(Observable observed, Object arg) {
		onInit();
	}

	public void onInit() {
		for (int i=0; i<values.length; i++ ) {
			values[i]=fillValue;
		}
	}

}
