package unnamed;

import java.awt.Color;

import tcc.Engine.SymbolTable;

public class ColourTrack extends Action2
{
  public Expr colourExpr;

  public ColourTrack(CellTriple dest, Expr colourExpr)
  {
    super(dest);
    this.colourExpr = colourExpr;
  }

  /**
   * Handler numbers are 1 to 4 and rows and columns start at 1; invalid handlers and colour
   * indexes are ignored. It always returns 10.
   */
  public byte execute()
  {
    int handlerIndex = (int)cells.handler.getValue();
    if (handlerIndex < 1 || handlerIndex > 4)
      return 10;
    int colourIndex = (int)colourExpr.getValue();
    if (colourIndex >= 0 && colourIndex < SymbolTable.colors.size())
      SheetRegistry.handlers[handlerIndex-1].setColour
        ((int)cells.column.getValue()-1, (int)cells.row.getValue()-1, (Color) SymbolTable.colors.get(colourIndex));
    return 10;
  }

  public void appendTo(StringBuffer sb)
  {
    sb.append("$COLOURTRACK(");
    cells.appendTo(sb);
    sb.append(") = ");
    colourExpr.appendTo(sb);
  }
}
