/*
 * Action that subtracts right's value from left in place, listed as "left -= right".
 */
package unnamed;

public class SubtractStatement extends Action
{
    public SubtractStatement(Expression lhs, Expression rhs)
    {
        super(lhs, rhs);
    }

    public byte execute()
    {
        left.subtractValue(right.getValue());
        return 10;
    }

    public void appendTo(StringBuffer buffer)
    {
        left.appendTo(buffer);
        buffer.append(" -= ");
        right.appendTo(buffer);
    }
}
