/*
 * A cell triple whose column and row are ranges, with end expressions beside the start ones held
 * by CellTriple. It prints as "col-endCol, row-endRow, panel". It is satisfied only when both end
 * expressions have info kind 1 and the base condition holds.
 */
package unnamed;

public class DualRangeCondition extends CellTriple implements DataSource
    {
    public Expression endColumn;
    public Expression endRow;
    
    public DualRangeCondition(Expression column, Expression endColumn, Expression row,
            Expression endRow, Expression panel)
        {
        super(column, row, panel);
        this.endColumn = endColumn;
        this.endRow = endRow;
        }
        
    public void appendTo(StringBuffer buf)
        {
        column.appendTo(buf);
        buf.append("-");
        endColumn.appendTo(buf);
        buf.append(", ");
        row.appendTo(buf);
        buf.append("-");
        endRow.appendTo(buf);
        buf.append(", ");
        panel.appendTo(buf);
        }
    
    public boolean isSatisfied()
        {
        return endColumn.info.kind == 1
                && endRow.info.kind == 1
                && super.isSatisfied();
        }
        
    public boolean matches(CellTriple other)
        {
        if (!(other instanceof DualRangeCondition))
            return false;
        DualRangeCondition cond = (DualRangeCondition)other;
        // The end expressions are compared by identity, so equal but separate expressions do not
        // match.
        return super.matches(cond)
                && endColumn == cond.endColumn
                && endRow == cond.endRow;
        }
    }
