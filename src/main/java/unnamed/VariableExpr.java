package unnamed;

/* A symbol's own slot in its block.
 */
public class VariableExpr extends Expression {

	public VariableExpr(Variable v) {
		super(v);
	}

	public long getValue() {
		// Until the block is initialized, read the value the parser recorded.
		if (table.values==null) {
			return table.getIntAt(index);
		}
		// Once values exists, getIntAt is no longer consulted.
		return table.values[index];
	}

	public void setValue(long value) {
		// When storeCab takes the store, values is left untouched.
		if (storeCab(table, index, value)) {
			return;
		}
		table.values[index]=value;
	}

	/* The sum wraps to 32 bits; the flag bits of the old value are kept.
	 */
	public void addValue(long value) {
		long old=table.values[index];
		// Example: low bits 0xFFFFFFFF plus 1 give 0. Bits above 31 outside the mask are cleared.
		table.values[index]=(old&0x5800000000000000L) | ((old+value)&0xFFFFFFFFL);
	}

	public void subtractValue(long value) {
		long old=table.values[index];
		table.values[index]=(old&0x5800000000000000L) | ((old-value)&0xFFFFFFFFL);
	}

	public void appendTo(StringBuffer txt) {
		txt.append(info.name);
	}
}
