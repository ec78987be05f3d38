package unnamed;

import java.awt.Color;

import tcc.Engine.SymbolTable;

/**
 * Sets the colour of one cell in one of four message handlers.
 */
public class ColourMessage extends CellAction
{
	// $COLOUR MESSAGE(<ref>) = <exp>;
    public Expression colour;

    public ColourMessage(CellTriple reference, Expression colour)
    {
        super(reference);
        this.colour = colour;
    }// of [c-tor]

    @Override
    public byte execute()
    {
		int panel = (int) target.panel.getValue();

		// Only panels 1 to 4 exist; other numbers are ignored but still return the normal result
		// 10.
		if (panel < 1 || panel> 4)
			return 10;

        int colourIndex = (int) this.colour.getValue();

		// A colour index outside the symbol table's colour list is silently ignored.
		if (colourIndex >= 0 && colourIndex < SymbolTable.colors.size())
		{
			// Script rows, columns and panels are 1-based; handlers and cells are 0-based.
			AppState.handlers[panel - 1].setMsgColour(
				(int) target.column.getValue()-1,
				(int) target.row.getValue()-1,
				(Color) SymbolTable.colors.get(colourIndex));
		} // of if

        return 10;
    } // of execute

    @Override
    public void appendTo(StringBuffer output)
    {
        output.append("$COLOUR MESSAGE(");
        target.appendTo(output);
        output.append(") = ");
        colour.writeTo(output);
    }// of appendTo[StringBuffer]

} // of class [ColourMessage]
