package unnamed;

import tcc.GUI.CtcCell;

/**
 * A CTC cell as a script names it: column, row and panel, each an
 * expression counting from 1, as in "$draw message (3, 5, 1)".
 */
public class CellTriple
{
    public Expression column;
    public Expression row;
    public Expression panel;

    public CellTriple(Expression column, Expression row, Expression panel)
    {
        this.column = column;
        this.row = row;
        this.panel = panel;
    } // of [c-tor]

    /**
     * Parts are compared by identity, like the operands of a Condition.
     */
    public boolean matches(CellTriple other)
    {
        // Expressions are compared with ==, so two separately parsed but equal expressions do not
        // match.
        return column == other.column
            && row == other.row
            && panel == other.panel;
    } // of matches[CellTriple]

    /**
     * A plain triple is never the same as a range, even where their
     * starts match.
     */
    public boolean sameAs(CellTriple other)
    {
        // A subclass compares equal only to its own class. matches alone ignores the class.
        return getClass() == other.getClass() && matches(other);
    } // of sameAs[CellTriple]

    /**
     * True when all three parts are constants.
     */
    public boolean isSatisfied()
    {
        return column.info.kind == 1
            && row.info.kind == 1
            && panel.info.kind == 1;
    } // of isSatisfied[]

    /**
     * A fixed cell, given by constants alone.
     */
    public boolean isLegacy()
    {
        return isSatisfied();
    } // of isLegacy[]

    /**
     * Returns the handler of the panel, or null when the panel is not 1 to 4.
     */
    public Handler getHandler()
    {
        // The panel is evaluated on each call, so the handler follows the expression's current
        // value. Panel 1 is handlers[0].
        int p = (int) panel.getValue();

        if (p < 1 || p > 4)
            return null;

        return AppState.handlers[p - 1];
    } // of getHandler[]

    /**
     * Returns the cell at this position, or null when there is none.
     */
    public CtcCell getCell()
    {
        Handler handler = getHandler();

        if (handler == null)
            return null;

        // Column and row are evaluated on each call and shifted to count from 0.
        return handler.getCell((int) column.getValue() - 1,
                               (int) row.getValue() - 1);
    } // of getCell[]

    /**
     * Appends "column, row, panel" as the script gives them.
     */
    public void appendTo(StringBuffer output)
    {
        column.appendTo(output);
        output.append(", ");
        row.appendTo(output);
        output.append(", ");
        panel.appendTo(output);
    } // of appendTo[StringBuffer]

    public String toString()
    {
        StringBuffer output = new StringBuffer();
        appendTo(output);
        return output.toString();
    } // of toString[]

} // of [CellTriple] class
