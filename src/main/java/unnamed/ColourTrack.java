/*
 * Sets the colour of one cell in one of four handlers. The handler comes from the target's panel
 * value and the colour from an index into SymbolTable.colors.
 */
package unnamed;

import java.awt.Color;

import tcc.Engine.SymbolTable;

public class ColourTrack extends CellAction
{
  public Expression colourExpr;

  public ColourTrack(CellTriple dest, Expression colourExpr)
  {
    super(dest);
    this.colourExpr = colourExpr;
  }

  public byte execute()
  {
    // The panel value is 1-based. Any value outside 1 to 4 changes nothing but still returns the
    // same code.
    int handlerIndex = (int)target.panel.getValue();
    if (handlerIndex < 1 || handlerIndex > 4)
      return 10;
    int colourIndex = (int)colourExpr.getValue();
    // An out-of-range colour index leaves the cell as it is. Column and row are 1-based, so each
    // is lowered by one before the handler is called.
    if (colourIndex >= 0 && colourIndex < SymbolTable.colors.size())
      AppState.handlers[handlerIndex-1].setCellColour
        ((int)target.column.getValue()-1, (int)target.row.getValue()-1, (Color) SymbolTable.colors.get(colourIndex));
    return 10;
  }

  public void appendTo(StringBuffer sb)
  {
    sb.append("$COLOURTRACK(");
    target.appendTo(sb);
    sb.append(") = ");
    colourExpr.appendTo(sb);
  }
}
