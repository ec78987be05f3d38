/*
 * Action that caps left at right: if left, read as an int, is greater than right, left is set to
 * right.
 */
package unnamed;

public class MaxStatement extends Action
{
    public MaxStatement(Expression lhs, Expression rhs)
    {
        super(lhs, rhs);
    }

    public byte execute()
    {
        int upperLimit = (int) right.getValue();
        // Example: left 12 with right 10 becomes 10, while left 8 stays 8.
        if (((int) left.getValue()) > upperLimit)
            left.setValue(upperLimit);
        return 10;
    }

    public void appendTo(StringBuffer buffer)
    {
        left.appendTo(buffer);
        buffer.append(" = Max ");
        right.appendTo(buffer);
    }
}
