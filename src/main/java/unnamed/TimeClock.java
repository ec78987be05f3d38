package unnamed;

/**
 * Maintains the system wide time reference based on the Java system clock.
 */
public class TimeClock extends Thread
{
    /**
     * A daemon thread, so it never keeps the JVM alive; priority 6 puts it above the engine
     * thread.
     */
    public TimeClock()
    {
        setName("currentTimeMillis");
        setPriority(6);
        setDaemon(true);
    }

    public void run()
    {
        // Refreshes AppState.now about every 10 ms until shuttingDown is set.
        while (AppState.shuttingDown == false)
        {
            AppState.now = System.currentTimeMillis();
            try
            {
                sleep(10);
            }
            catch (Exception e)
            {
            }
        }
    }
}
