package unnamed;

import java.awt.EventQueue;
import java.util.Observable;

/**
 * Tells the windows watching a block's values that they changed, at most once per delay. The
 * engine loop calls setDelay on each turn the GUI is idle; the observers are then told on the
 * event thread.
 */
public class ThrottledNotifier extends Observable implements Runnable
{
    /**
     * The symbol type of the block, an index into DataSource.typeNames.
     */
    public byte type;

    /**
     * The block's values, shared with it.
     */
    public long[] values;

    /**
     * The values as last reported.
     */
    public long[] shown;

    public long nextTime = 0;

    public ThrottledNotifier (long[] values, byte type)
    {
        this.values = values;
        this.type = type;
        shown = new long[values.length];
    }

    /**
     * Reports a change once the delay since the last report has passed.
     */
    public void setDelay (long delay)
    {
        long now = AppState.now;
        if (now < nextTime || countObservers() == 0)
            return;
        nextTime = now + delay;
        if (changed())
        {
            setChanged();
            EventQueue.invokeLater(this);
        }
    }

    /**
     * Compares the values with those last reported and keeps the new ones.
     */
    protected boolean changed ()
    {
        boolean result = false;
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] != shown[i])
            {
                shown[i] = values[i];
                result = true;
            }
        }
        return result;
    }

    public void run ()
    {
        notifyObservers();
    }
}
