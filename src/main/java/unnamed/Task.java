package unnamed;

/**
 * One unit of work the Loop checks and then runs on every pass.
 */
public interface Task
{
    public void check();

    public void run();

    public void reset();

    public void appendTo(StringBuffer txt);
}
