package unnamed;

public class TableEntry extends Operand
{	/**
	 * The width of this entry in bits.
	 */
	private final byte width;
	
	/**
	 * Creates a new table entry and adds it to its parent label.
	 * @param parent the label to put this entry in
	 * @param entryName the name to give the operand
	 * @param width its width in bits
	 */
	public TableEntry(ForwardLabel parent, String entryName, byte width)
	{	super(new StringBuffer().append(parent.getName()).append(".").append(entryName).toString(), (byte) 5, 0);
		QtuParser.symbols.addEntry(this);
		this.width = width;
		parent.addItem(this);
	}

	/**
	 * Stores the first bit in the inherited bit field.
	 */
	public void setFirstBit(byte firstBit)
	{	bit = firstBit;
	}
	
	public byte getWidth()
	{	return width;
	}
}
