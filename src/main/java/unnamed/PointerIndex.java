/*
 * Each access reads a stored pointer from the element of its own block picked by the index
 * expression, decodes it into a segment and an offset, and then reads or changes that value in the
 * target block. resolveIndex picks the pointer element, checkAddress validates it and leaves
 * segment and targetOffset set, and the value methods then use those two fields right away.
 */
package unnamed;

import tcc.Engine.SymbolTable;

public class PointerIndex extends Expression
{
	public final Expression index;
	/** 
	 * The referenced block, used as temporaries to hold the results of {@link #checkAddress(long)}.
	 */
	public byte segment;
	public int targetOffset;
	public boolean warned = false;
	
	public PointerIndex(Variable initial, Expression index)
	{	super(initial);
		this.index = index;
	}
	
	/**
	 * The index is 1-based, so with offset 4 and a block of 10 values, an index of 6 gives element
	 * 9, while 7 or 0 gives element 4.
	 */
	public int resolveIndex()
	{	int baseIndex = (int) (index.getValue());
		if(baseIndex < 1 || baseIndex + offset > ((Block) memory).values.length) baseIndex = 1;
		else return baseIndex + offset - 1;
		// Out-of-range indexes fall back to the first element.
		return offset;
	}
	
	public boolean checkAddress(long pointer)
	{	// Perform basic validation of address check.
		// The segment comes from bits 16 to 23 and the offset from the low 16 bits, so the offset
		// is never negative here.
		segment = (byte) (pointer >> 16);
		targetOffset = (int) (pointer & 0xFFFF);
		if((pointer & 0x4000000000000000L) == 0 || segment >= 11 || segment < 0 || targetOffset < 0 || targetOffset >= ((Block) SymbolTable.symbolTypes[segment]).values.length)
		{	// If checks fail, report invalid memory access.
			// The warning is given at most once per instance, and only while Loop.loopCount is
			// non-zero.
			if(!warned && Loop.loopCount != 0)
			{	reportInvalidDereference(pointer);
				warned = true;
			}
			return false;
		} else return true;
	}
	
	public long getValue()
	{	if(!checkAddress(((Block) memory).values[resolveIndex()])) return 0;
		else return ((Block) SymbolTable.symbolTypes[segment]).values[targetOffset];
	}
	
	public void setValue(long value)
	{	if(!checkAddress(((Block) memory).values[resolveIndex()])) return;
		else ((Block) SymbolTable.symbolTypes[segment]).values[targetOffset] = value;
	}
	
	/**
	 * The bits in 0x5800000000000000 are kept, and the sum wraps in the low 32 bits, so a low word
	 * of 0xFFFFFFFF plus 1 becomes 0.
	 */
	public void addValue(long value)
	{	if(!checkAddress(((Block) memory).values[resolveIndex()])) return;
		else
		{	long original = ((Block) SymbolTable.symbolTypes[segment]).values[targetOffset];
			((Block) SymbolTable.symbolTypes[segment]).values[targetOffset] = (0x5800000000000000L & original) | (((original + value) & 0x00000000FFFFFFFFL));
		}
	}
	
	public void subtractValue(long value)
	{	if(!checkAddress(((Block) memory).values[resolveIndex()])) return;
		else
		{	long original = ((Block) SymbolTable.symbolTypes[segment]).values[targetOffset];
			((Block) SymbolTable.symbolTypes[segment]).values[targetOffset] = (0x5800000000000000L & original) | (0xFFFFFFFFL & (original - value));
		}
	}

	/**
	 * The index expressions are compared by identity, not with equals.
	 */
	@Override
	public boolean equals(Object other)
	{	return(getClass() == other.getClass() && memory == ((Expression) other).memory && offset == ((Expression) other).offset && index == ((PointerIndex) other).index);
	}

	@Override
	public void appendTo(StringBuffer buffer)
	{	buffer.append("*");
		buffer.append(info.name);
		buffer.append("[");
		index.appendTo(buffer);
		buffer.append("]");
	}
}
