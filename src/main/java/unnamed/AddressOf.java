package unnamed;

public class AddressOf extends Expression
{	/**
	 * The serialized address of the referenced variable.
	 */
	public long address;

	public AddressOf(Variable initial)
	{	super(initial);
		// Puts type from bit 16 up and index in the low bits, then sets bit 62 for checkAddress.
		// Type 3 and index 5 give 0x4000000000030005.
		address = (initial.type << 16) + initial.index + 0x4000000000000000L;
	}

	@Override
	public long getValue()
	{	// When actually executing, the address is loaded as a raw long integer.
		return address;
	}
	
	// The address is read-only, so the write operations do nothing.
	public void setValue(long value)
	{
	}

	public void addValue(long value)
	{
	}
	
	public void subtractValue(long value)
	{
	}
	
	@Override
	public void appendTo(StringBuffer buffer)
	{	buffer.append(new StringBuffer().append("&").append((String) memory.elements.get(offset)).toString());
	}
}
