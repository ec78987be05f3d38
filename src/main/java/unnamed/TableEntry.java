package unnamed;

public class TableEntry extends Operand
{	/**
	 * The specific table subtype of this operand.
	 */
	private final byte kind;
	
	/**
	 * Creates a new table entry and adds it to its parent label.
	 * @param parent the label to put this entry in
	 * @param subtable the name to give the operand
	 * @param kind the kind of entry table
	 */
	public TableEntry(ForwardLabel parent, String subtable, byte kind)
	{	super(new StringBuffer().append(parent.getName()).append(".").append(subtable).toString(), (byte) 5, 0);
		QtuParser.symbols.addItem(this);
		this.kind = kind;
		parent.addItem(this);
	}

	/**
	 * Stores the level in the inherited bit field.
	 */
	public void setLevel(byte level)
	{	bit = level;
	}
	
	public byte getKind()
	{	return kind;
	}
}
