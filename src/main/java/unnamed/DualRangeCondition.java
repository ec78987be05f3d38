package unnamed;

/**
 * Condition made of three cells with a range end on each of the first two.
 */
public class DualRangeCondition extends CellTriple implements DataSource
    {
    public Expression rangeStart;
    public Expression rangeEnd;
    
    public DualRangeCondition(Expression x, Expression a, Expression y,
            Expression b, Expression panel)
        {
        super(x, y, panel);
        this.rangeStart = a;
        this.rangeEnd = b;
        }
        
    public void appendTo(StringBuffer buf)
        {
        column.appendTo(buf);
        buf.append("-");
        rangeStart.appendTo(buf);
        buf.append(", ");
        row.appendTo(buf);
        buf.append("-");
        rangeEnd.appendTo(buf);
        buf.append(", ");
        panel.appendTo(buf);
        }
    
    public boolean isSatisfied()
        {
        // Only satisfied when both range expressions report kind 1, in addition to the base check.
        return rangeStart.info.kind == 1
                && rangeEnd.info.kind == 1
                && super.isSatisfied();
        }
        
    public boolean matches(CellTriple other)
        {
        if (!(other instanceof DualRangeCondition))
            return false;
        DualRangeCondition cond = (DualRangeCondition)other;
        // Ranges are compared by reference, so equal but separate expressions do not match.
        return super.matches(cond)
                && rangeStart == cond.rangeStart
                && rangeEnd == cond.rangeEnd;
        }
    }
