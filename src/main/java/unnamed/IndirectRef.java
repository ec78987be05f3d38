package unnamed;

/* An array element chosen while the rules run: name[1] is the
 * symbol's own slot and name[n] the slot n-1 places after it.
 */
public class IndirectRef extends Expression {

	public Block container;
	public final Expression index;

	public IndirectRef(Variable variable, Expression index) {
		super(variable);
		container=variable.owner;
		this.index=index;
	}

	public int resolveIndex() {
		int n=(int)index.getValue();
		// Out-of-range indexes fall back to the first element.
		if (n<1 || offset+n>container.values.length) {
			return offset;
		}
		// For example offset 10 in 14 slots: index 4 gives slot 13, index 5 falls back to 10.
		return offset+n-1;
	}

	public long getValue() {
		return container.values[resolveIndex()];
	}

	public void setValue(long value) {
		if (storeCab(container, resolveIndex(), value)) {
			return;
		}
		container.values[resolveIndex()]=value;
	}

	public void addValue(long value) {
		int i=resolveIndex();
		long old=container.values[i];
		// Keeps the old flag bits 62, 60 and 59 and wraps the sum to 32 bits: 0xFFFFFFFF + 1 gives
		// 0.
		container.values[i]=(old&0x5800000000000000L) | ((old+value)&0xFFFFFFFFL);
	}

	public void subtractValue(long value) {
		int i=resolveIndex();
		long old=container.values[i];
		container.values[i]=(old&0x5800000000000000L) | ((old-value)&0xFFFFFFFFL);
	}

	public void appendTo(StringBuffer txt) {
		txt.append(info.name);
		txt.append("[");
		index.appendTo(txt);
		txt.append("]");
	}
}
