/*
 * When executed, sets the colour of one block in one of four handler panels, and it prints itself
 * back as a $COLOURBLOCK assignment.
 */
package unnamed;

import java.awt.Color;

import tcc.Engine.SymbolTable;

public class ColourBlock extends CellAction
{
  public Expression indexExpr;

  public ColourBlock (CellTriple cell, Expression indexExpr)
  {
    super(cell);
    this.indexExpr = indexExpr;
  }

  public byte execute()
  {
    int index = (int) target.panel.evaluate();

    // Panel numbers are 1-based, from 1 to 4; any other number does nothing.
    if (index < 1 || index > 4)
      return (10);

    int colourId = (int) indexExpr.evaluate();

    // A colour id outside the colour list is ignored. Column and row are 1-based too and are
    // shifted down by one.
    if (colourId >= 0 && colourId < SymbolTable.colors.size())
      AppState.handlers[index - 1].setBlockColour((int) target.column.evaluate() - 1,
      (int) target.row.evaluate() - 1,
      (Color) SymbolTable.colors.get(colourId));

    return (10);
  }

  public void appendTo(StringBuffer sb)
  {
    sb.append ("$COLOURBLOCK(");
    target.appendTo(sb);
    sb.append(") = ");
    indexExpr.appendSource(sb);
  }
}
