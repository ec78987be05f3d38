package unnamed;

import java.util.Calendar;

import tcc.GUI.TraceOutput;

/* A value in a script rule: a symbol's slot in its Block, or one of the
 * special values ($time, $random, pointers ...) the subclasses compute.
 * Values are longs: the low 32 bits hold the number, bits 62, 60 and 59
 * mark a pointer, a time in seconds and a time in tenths.
 */
public abstract class Expression {

	public static long loadTime;			// when the script was loaded
	public static long baseTime;			// origin of $time
	public static long realTimeOrigin;		// midnight, origin of $realtime
	public static long sessionStart;		// origin of $session
	public static int clockRate=1;			// $session runs at this many times real time
	public static int timeRate=1;			// $time runs at this many times real time

	/**
	 * Given as info to values made without a symbol.
	 */
	private static Variable noSymbol=new Variable("", (short)-1, (byte)-1, null);
	private static Expression timeValue=new TimeVariable();
	private static Expression realTimeValue=new RealTimeClock();
	private static Expression sessionValue=new SessionClock();
	private static Expression loopsValue=new LoopsVariable();

	static {
		// The clocks read sensibly before any script is loaded.
		prepare();
	}

	public Variable info;		// the symbol read; info.kind is 1 for a constant
	public Block table;			// the block holding the value
	public Block memory;		// the same block
	public short index;			// slot in the block
	public int offset;			// the same slot

	public Expression() {
		info=noSymbol;
	}

	public Expression(Variable v) {
		info=v;
		table=v.owner;
		memory=v.owner;
		index=v.index;
		offset=v.index;
	}

	/* A symbol's value; a constant keeps its name with its value,
	 * a leading '*' (deref) reads through a pointer and an index
	 * picks an array element.
	 */
	public static Expression create(Variable v, boolean deref, Expression index) {
		// A deref with an index reads the element through the pointer, so it is checked before the
		// plain deref.
		if (index!=null) {
			if (deref) {
				return new PointerIndex(v, index);
			}
			return new IndirectRef(v, index);
		}
		if (deref) {
			return new NamedPointer(v);
		}
		if (v.type==1) {
			return new NamedSymbolRef(v);
		}
		return new VariableExpr(v);
	}

	/* A cab, or the cab index of an array of cabs (four slots each).
	 */
	public static Expression createCab(Variable v, Variable index) {
		if (index==null) {
			return create(v, false, null);
		}
		return new ArrayElement(v, create(index, false, null));
	}

	/* The address of a symbol (&name). An array element's address
	 * takes the index as the script is compiled.
	 */
	public static Expression createAddressOf(Variable v, Expression index) {
		if (index==null) {
			return new AddressOf(v);
		}
		// Cab blocks (type 6) keep four slots per cab, so the stride is 4: slot 8 with index 3
		// gives slot 16.
		int stride=(v.owner.type==6) ? 4 : 1;
		// The index is read once here and counts from 1.
		int slot=v.index+((int)index.getValue()-1)*stride;
		return new AddressOf(new Variable(v.name, (short)slot, v.owner.type, v.owner));
	}

	/* pointer.element */
	public static Expression createPointerElement(Variable pointer, Variable element) {
		return new IndexedRef(pointer, element);
	}

	/* $random [limit] */
	public static Expression createRandom(Expression limit) {
		return new RandomValue(limit);
	}

	/* A value with a cab speed offset taken from base */
	public static Expression createOffset(Expression base, Variable v) {
		return new OffsetRef(base, v);
	}

	public static Expression getTimeValue() {
		return timeValue;
	}

	public static Expression getRealTimeValue() {
		return realTimeValue;
	}

	public static Expression getSessionValue() {
		return sessionValue;
	}

	public static Expression getLoopsValue() {
		return loopsValue;
	}

	/* Sets the time origins once the script is loaded.
	 */
	public static void prepare() {
		// One reading of the clock, so every origin starts at the same moment.
		long now=System.currentTimeMillis();
		// Midnight is taken in the default time zone.
		Calendar midnight=Calendar.getInstance();
		midnight.setTimeInMillis(now);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		loadTime=now;
		baseTime=now;
		sessionStart=now;
		realTimeOrigin=midnight.getTimeInMillis();
	}

	public static long getRealTimeOrigin() {
		return realTimeOrigin;
	}

	public abstract long getValue();

	public abstract void setValue(long value);

	public abstract void addValue(long value);

	public abstract void subtractValue(long value);

	public abstract void appendTo(StringBuffer sb);

	public long next() {
		return getValue();
	}

	public long evaluate() {
		return getValue();
	}

	public void onStore(long value) {
		setValue(value);
	}

	public void store(long value) {
		setValue(value);
	}

	public void assign(long value) {
		setValue(value);
	}

	public void writeTo(StringBuffer sb) {
		appendTo(sb);
	}

	public void appendSource(StringBuffer sb) {
		appendTo(sb);
	}

	public void assignFrom(Expression source) {
		setValue(source.getValue());
	}

	/* A value given to a cab ("Cab1 = 30 (forward, momentum_3)") marks each
	 * field it sets: bit 7 the speed in bits 0-6 (the slot written, so
	 * "Cab1.mom = 3" sets the momentum), bit 15 the direction in bit 8, bit 23
	 * the brake in bit 16 and bit 31 the momentum in bits 24-26; these go to
	 * the cab's four slots (speed, dir, brake, mom). Returns false for a value
	 * with no marks, which is stored as it is.
	 */
	public static boolean storeCab(Block cabs, int slot, long value) {
		// A value with none of bits 7, 15, 23 or 31 set, or a block of another type, is left to a
		// plain store.
		if (cabs.type!=6 || (value&0x80808080L)==0) {
			return false;
		}
		// Rounds down to the cab's first slot. For example 0x8300819E at slot 8 sets slot 8 to 30,
		// slot 9 to 1 and slot 11 to 3, and leaves the brake.
		int base=slot&~3;
		if ((value&0x80L)!=0) cabs.values[slot]=value&0x7F;
		if ((value&0x8000L)!=0) cabs.values[base+1]=(value>>8)&1;
		if ((value&0x800000L)!=0) cabs.values[base+2]=(value>>16)&1;
		if ((value&0x80000000L)!=0) cabs.values[base+3]=(value>>24)&7;
		return true;
	}

	/* True for a constant, whose value is known when the script is compiled.
	 */
	public boolean isConstant() {
		return info.kind==1;
	}

	/* The value without its flag bits, e.g. the tenths of $session.
	 */
	public long getElapsed() {
		// For example 0x1000000000000064 gives 100.
		return getValue()&0xFFFFFFFFL;
	}

	/* Logs a pointer that does not point at a symbol.
	 */
	public void reportInvalidDereference(long pointer) {
		StringBuffer sb=new StringBuffer("Loop ");
		sb.append(Loop.loopCount);
		sb.append(": Invalid dereference of \"");
		appendTo(sb);
		sb.append("\" value ");
		sb.append(Long.toHexString(pointer));
		// Id 0 means no action is running, so the condition being tested is named.
		if (WhenDo.currentId!=0) {
			sb.append(" in When no. ");
			sb.append(WhenDo.currentId);
			sb.append(", action no. ");
			sb.append(WhenDo.currentActionIndex);
		} else {
			sb.append(" in condition ");
			Condition.current.writeTo(sb);
		}
		TraceOutput.print(sb);
	}
}
