package unnamed;

import tcc.GUI.CtcCell;

/**
 * A CellTriple worked out once: the handler of its panel (null when the panel is
 * not 1 to 4) and its column and row counting from 0.
 */
public class CellPosition
{
    private Handler handler;
    private int panel;
    private int col;
    private int row;

    /**
     * The expressions and the handler are evaluated once, here. Later changes to them do not move
     * this position.
     */
    public CellPosition(CellTriple cell)
    {
        handler = cell.getHandler();
        panel = (int) cell.panel.getValue();
        // Stored counting from 0: script column 3 becomes col 2.
        col = (int) cell.column.getValue() - 1;
        row = (int) cell.row.getValue() - 1;
    } // of [c-tor]

    public int getCol()
    {
        return col;
    }

    public int getRow()
    {
        return row;
    }

    public void setCol(int col)
    {
        this.col = col;
    }

    public void setRow(int row)
    {
        this.row = row;
    }

    /**
     * Returns the cell at this position, or null when there is none.
     */
    public CtcCell getCtcCell()
    {
        if (handler == null)
            return null;

        return handler.getCell(col, row);
    } // of getCtcCell[]

    /**
     * Returns the cell at this position, created if there is none yet;
     * null only without a handler or at a negative position.
     */
    public CtcCell getOrCreateCtcCell()
    {
        if (handler == null)
            return null;

        return handler.getOrCreateCell(col, row);
    } // of getOrCreateCtcCell[]

    /**
     * Shown as the script gives it, counting from 1: "3,5,1".
     */
    public String toString()
    {
        // The panel is kept as given, so only column and row are shifted back.
        return (col + 1) + "," + (row + 1) + "," + panel;
    } // of toString[]

} // of [CellPosition] class
