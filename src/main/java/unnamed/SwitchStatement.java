/*
 * Sets the line setting of a cell on one of four sheets, where the panel value 1 to 4 picks the
 * handler and the column and row are 1-based; any other panel is ignored, and 10 is returned
 * either way.
 */
package unnamed;

public class SwitchStatement extends CellAction
{	public Expression value;

	public SwitchStatement(CellTriple target, Expression value)
	{	super(target);
		this.value = value;
	}

	public byte execute()
	{	int sheetIndex = (int) target.panel.getValue();
		if(sheetIndex < 1 || sheetIndex > 4) return 10;
		AppState.handlers[sheetIndex - 1].setCellLines((int) target.column.getValue() - 1, (int) target.row.getValue() - 1, (int) value.getValue());
		return 10;
	}

	public void appendTo(StringBuffer buffer)
	{	buffer.append("$SWITCH(");
		target.appendTo(buffer);
		buffer.append(") = ");
		value.appendTo(buffer);
	}
}
