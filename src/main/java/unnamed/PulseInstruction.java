package unnamed;

/**
 * Turns the target on, waits the given number of milliseconds, then turns it off.
 */
public class PulseInstruction extends Action
    {
    public WhenDo      group;
    public boolean     pulsing = false;

    public PulseInstruction(Expression target, Expression time, WhenDo group)
        {
        super(target, time);
        this.group = group;
        }

    /**
     * The first call sets the target and returns 12, so the group pauses on this action; the call
     * after the pause clears it and moves on.
     */
    public byte execute()
        {
        if (!pulsing)
            {
            left.setValue(1);
            group.startTime = (int)right.getValue();
            pulsing = true;
            return 12;
            }
        left.setValue(0);
        pulsing = false;
        return 10;
        }

    public void appendTo(StringBuffer buf)
        {
        left.appendTo(buf);
        buf.append(" = PULSE ");
        right.appendTo(buf);
        }
    }
