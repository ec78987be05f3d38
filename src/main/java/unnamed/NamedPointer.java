package unnamed;

import tcc.Engine.SymbolTable;

// A named pointer is a variable that contains a serialized reference to another variable. When the pointer is accessed, the address is dereferenced as necessary.
public class NamedPointer extends Expression
{
	public boolean warned = false;
	/** 
	 * The values of {@link #segment} and {@link #targetOffset} as computed by last {@link #checkAddress(long)} call
	 */
	public byte segment;
	public int targetOffset;

	public NamedPointer(Variable initial)
	{	super(initial);
	}
	
	/**
	 * Decodes the layout AddressOf builds and leaves segment and targetOffset set for the access that
	 * follows.
	 */
	public boolean checkAddress(long pointer)
	{	// Perform basic validation of address check.
		segment = (byte) (pointer >> 16);
		targetOffset = (int) (pointer & 0xFFFF);
		// Bit 62 must be set, and the segment must be 0 to 10 before it indexes symbolTypes. A bad
		// address with bit 61 set fails silently. Otherwise it warns once while Loop.loopCount is
		// nonzero.
		if((pointer & 0x4000000000000000L) == 0 || segment >= 11 || segment < 0 || targetOffset < 0 || targetOffset >= ((Block) SymbolTable.symbolTypes[segment]).values.length)
		{	if((pointer & 0x2000000000000000L) == 0 && !warned && Loop.loopCount != 0)
			{	reportInvalidDereference(pointer);
				// Set warned so that we don't give the same warning twice.
				warned = true;
			}
			return false;
		} else return true;
	}
	
	/**
	 * The value stored at offset is the address. Invalid addresses read as 0 and ignore writes.
	 */
	public long getValue()
	{	if(!checkAddress(((Block) memory).values[offset])) return 0;
		else return ((Block) SymbolTable.symbolTypes[segment]).values[targetOffset];
	}
	
	public void setValue(long value)
	{	if(!checkAddress(((Block) memory).values[offset])) return;
		else ((Block) SymbolTable.symbolTypes[segment]).values[targetOffset] = value;
	}

	/**
	 * The old value's 0x5800000000000000 flag bits survive and the sum wraps to 32 bits. All other
	 * bits are cleared.
	 */
	public void addValue(long value)
	{	if(!checkAddress(((Block) memory).values[offset])) return;
		else
		{	long original = ((Block) SymbolTable.symbolTypes[segment]).values[targetOffset];
			((Block) SymbolTable.symbolTypes[segment]).values[targetOffset] = (0x5800000000000000L & original) | (((original + value) & 0x00000000FFFFFFFFL));
		}
	}
	
	public void subtractValue(long value)
	{	if(!checkAddress(((Block) memory).values[offset])) return;
		else
		{	long original = ((Block) SymbolTable.symbolTypes[segment]).values[targetOffset];
			((Block) SymbolTable.symbolTypes[segment]).values[targetOffset] = (0x5800000000000000L & original) | (0xFFFFFFFFL & (original - value));
		}
	}

	public void appendTo(StringBuffer buffer)
	{	buffer.append(new StringBuffer().append("*").append((String) memory.elements.get(offset)).toString());
	}
}
