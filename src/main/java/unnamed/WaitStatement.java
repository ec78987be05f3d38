/*
 * Action that sets the target's startTime to the amount, truncated to int, and returns 11.
 */
package unnamed;

/**
 * Sets the when-do's startTime to the wait amount and returns 11.
 */
public class WaitStatement extends Action
    {
    public WhenDo  target;
    public WaitStatement(Expression amount, WhenDo target)
        {
        this.left = amount;
        this.target = target;
        }
        
    public byte execute()
        {
        target.startTime = (int)left.getValue();
        return 11;
        }
    
    public boolean equals(Object other)
        {
        if (getClass() != other.getClass())
            return false;
        // Amount and target are compared by identity, so two waits are equal only when they share
        // both objects.
        return left == ((WaitStatement)other).left
                && target == ((WaitStatement)other).target;
        }

    public void appendTo(StringBuffer buf)
        {
        buf.append("WAIT ");
        left.appendTo(buf);
        }
    }
