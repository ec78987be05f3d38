package unnamed;

import java.util.Observable;

/**
 * An Observable whose change can be reported at once or left pending for the engine loop, which
 * delivers it between passes (Loop calls setChanged(false) on every turn). Nothing is reported
 * while it is disabled; enabling it reports any pending change.
 */
public class ChangeNotifier extends Observable
{
    public boolean enabled = false;

    public void setEnabled (boolean value)
    {
        // Enabling always notifies the observers at once, whether a change was pending or not.
        enabled = value;
        if (value)
            fireChange(true);
    }

    /**
     * Marks a change; with now set the observers are told at once, otherwise on the next turn of
     * the engine loop.
     */
    public void fireChange (boolean now)
    {
        // The change is marked even while disabled. It is delivered by setEnabled(true), or by the
        // next setChanged call once enabled.
        setChanged();
        if (now && enabled)
            notifyObservers();
    }

    /**
     * Delivers a pending change on the caller's thread; with value set the change stays marked for
     * the next call.
     */
    public void setChanged (boolean value)
    {
        // notifyObservers clears the mark, so each change reaches the observers once.
        if (enabled && hasChanged())
            notifyObservers();
        // Marked after the delivery, so it waits for the next call.
        if (value)
            setChanged();
    }

    /**
     * Asks the observers to return to their start values on the next turn of the engine loop.
     */
    public void reset ()
    {
        fireChange(false);
    }

    /**
     * Tells the observers at once.
     */
    public void refresh ()
    {
        fireChange(true);
    }
}
