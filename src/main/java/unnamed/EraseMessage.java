package unnamed;

/**
 * Clears one cell's paint in one of four message handlers.
 */
public class EraseMessage
	extends CellAction
{

	public EraseMessage(CellTriple reference)
	{
		super(reference);
	} // of c-tor

	public byte execute()
	{
		int panel = (int) this.target.panel.getValue();

		// Panel numbers outside 1 to 4 are ignored; the result is always 10.
		if (panel < 1 || panel> 4)
			return 10;

		AppState.handlers[panel - 1].setCellText(
			(int) this.target.column.getValue()-1,
			(int) this.target.row.getValue()-1,
			null);

		return 10;
	} // of execute()

	public void appendTo(StringBuffer output)
	{
		output.append("$ERASE MESSAGE(");
		target.appendTo(output);
		output.append(")");
	} // of appendTo[StringBuffer]

} // of [EraseMessage] class
