package unnamed;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JTextArea;

import tcc.Engine.SymbolTable;
import tcc.GUI.TraceOutput;

/** 
 * The Engine thread: runs all registered tasks over and over while enabled, until stopped.
 */
public class Loop extends Thread implements DataSource, Observer
{
  /**
   * All registered tasks.  Converted to the 'taskArray' array on first use.
   * @see taskArray
   */
  private ArrayList<Task> tasks = new ArrayList<Task>();

  /**
   * An array of all the registered tasks.  It is created from the ArrayList on first use and never
   * changed thereafter.
   */
  private Task[] taskArray = null;

    /**
     * Represents the time at the start of a sampling period.
     */
    public long rateStartTime;

  /**
   * Represents the time at which the latest loop starts executing.
   */
  public long loopStartTime;

    /**
     * Number of loops run since the last reset.
     */
  public static int loopCount = 0;

    /**
     * Represents the cycle count ({@code loopCount}) at the start of a sampling period.
     */
  public int rateStartLoops = 0;

  public int spareCount = 0;

  public int spareIndex = 0;

    /**
     * Time since load, in seconds, formatted for tracing.
     */
    public static StringBuffer timeText = new StringBuffer();

    /**
   * Trace text collected during a loop; written to the trace output at the end of each loop, then reset.
   */
  public static StringBuffer loopLog = new StringBuffer();

    /**
     * {@true} if and only if the Engine should execute the main cycle.
     */
    private boolean enabled = false;

  /**
   * Requests one pass of the main cycle even when it is not enabled.
   */
  public boolean needsRun = false;

    /**
     * {@true} once the main loop should end.
     */
    public boolean quitRequested = false;

  public boolean running = true;

  /**
   * Trace options: bit 0 prefixes the log with loop number and time, bits 1 and 2 with the loop number.
   */
  public static int traceFlags = 0;

    /**
     * Named "Engine" and run at priority 4, one below the normal priority of 5 and below the clock
     * thread at 6.
     */
    public Loop ()
    {
        setName("Engine");
        setPriority(4);
    }

    public void addTask (Task task)
    {
        tasks.add(task);
    }

    /**
     * Registers one when/while/always group; groups must all be added before the thread starts.
     */
    public void addGroup (WhenDo group)
    {
        addTask(group);
    }

    /**
     * The array is built on the first call and then kept, so tasks added after that first call are
     * never run.
     */
    private int taskCount ()
    {
        if (taskArray == null)
        {
            int count = tasks.size();
            taskArray = new Task[count];
            taskArray = tasks.toArray(taskArray);
        }
        return taskArray.length;
    }

  /**
   * The main execution loop.  While enabled, each pass checks and then runs all tasks; the symbol table
   * and pending windows are updated on every pass until the loop is stopped.
   */
    public void run ()
    {
        // AppState.now is the clock thread's copy of the system time, refreshed about every
        // 10 ms, so loop timings have that granularity.
        rateStartTime = AppState.now;
        loopStartTime = rateStartTime;
        // longest loop duration seen so far
        long longestGap = 0;
        EventQueue guiQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        int taskCount = taskCount();
        TraceOutput.log("Starting program of " + format(taskCount) + " statements");
        AppState.resetObservable.addObserver(this);
        while (quitRequested == false)
        {
            // The previous pass's start is kept so the gap between passes can be measured below.
            long lastStart = loopStartTime;
            loopStartTime = AppState.now;

            if (traceFlags != 0)
            {
                // Milliseconds since load divided by 10 gives hundredths of a second; the whole
                // seconds go before the point.
                long sinceLoad = (loopStartTime - Expression.loadTime) / 10;
                timeText.setLength(0);
                timeText.append(sinceLoad / 100).append(".").append(("" + (100 + (sinceLoad % 100))).substring(1));
            }

            int logLength = 0;
            // A pass runs while enabled is set, or once when needsRun asks for it; otherwise the
            // thread sleeps 5 ms between checks.
            if (enabled || needsRun)
            {
                // Logs only when a gap beats the longest seen so far, so the trace shows each new
                // maximum once.
                if ((loopStartTime - lastStart) > longestGap)
                {
                    longestGap = (loopStartTime - lastStart);
                    TraceOutput.log("Loop " + format(loopCount) + " took " + format(longestGap) + "ms");
                }
                Condition.executeAll();

                // Every task is checked before any task runs, so all checks see the state left by
                // the previous pass.
                for (int i = 0; i < taskCount; i++)
                    taskArray[i].check();

                for (int i = 0; i < taskCount; i++)
                    taskArray[i].run();

                // Cleared after the pass, so one request gives one pass; a request set while the
                // pass is running is cleared with it.
                needsRun = false;

                if ((traceFlags & 1) != 0)
                {
                    // logLength is still 0 here, so any non-empty log gets the "Loop N at T: "
                    // header; the inserts go in reverse because each lands at the front.
                    if (loopLog.length() > logLength)
                    {
                        loopLog.insert(0, ": ").insert(0, timeText).insert(0, " at ").insert(0, loopCount).insert(0,
                                "Loop ");
                    }
                }
                // Bits 1 and 2 add a "Loop N" line of their own; with bit 0 also set, both headers
                // appear.
                if (((traceFlags & 6) != 0) && ((logLength == 0) && (loopLog.length() > 0)))
                {
                    loopLog.insert(0, AppState.lineSeparator).insert(0, loopCount).insert(0, "Loop ");
                    logLength = 1;
                }
                // Written and emptied each pass, so no text is logged twice.
                if (loopLog.length() > 0)
                {
                    TraceOutput.log(loopLog);
                    loopLog.setLength(0);
                }
                // Counts only executed passes; idle turns leave it unchanged.
                loopCount++;
            }
            else
                AppState.sleep(5);

            // These steps run on every turn, idle or not.
            SymbolTable.applyAllEntries();
            // Delays are reset only when no GUI event is waiting in the system queue.
            if (guiQueue.peekEvent() == null)
                SymbolTable.resetDelays();
            for (CellSource device : AppState.serialDevices)
            {
                device.evaluate(SymbolTable.symbolTypes);
            }
            AppState.resetObservable.setChanged(false);
        }
    }

    public void setEnabled (boolean value)
    {
        enabled = value;
        // Restarting the sample here keeps the rate in getStatus from counting time spent in the
        // other state.
        rateStartLoops = loopCount;
        rateStartTime = loopStartTime;
        if (value == false)
            setStatus("Halted");
    }

  /**
   * Checks to determine whether the main cycle is to be executed
   */
    public boolean isBusy ()
    {
        return enabled || needsRun;
    }

    public boolean isRunning ()
    {
        return isBusy();
    }

    public void setStatus (String value)
    {
        status = value;
        AppState.statusBar.refresh();
    }

  private String status = "Initialising";

    /**
     * Returns the current status of this engine.
     */
    public String getStatus ()
    {
        // Only while enabled is set is the status replaced by a rate, recomputed at most once per 5
        // seconds. Example: 12000 loops over 6000 ms gives 12000 / 6 = 2000 loops/sec. The elapsed
        // time exceeds 5000 ms, so the divisor is at least 5.
        if (enabled == false)
            return status;
        long now = AppState.now;
        if (now > (rateStartTime + 5000))
        {
            long rate = (loopCount - rateStartLoops) / ((now - rateStartTime) / 1000);
            status = format(rate) + " loops/sec.";
            rateStartLoops = loopCount;
            rateStartTime = now;
        }
        return status;
    }

    public String getLabel ()
    {
        return getStatus();
    }

    public void update (Observable o, Object arg)
    {
        // Called when resetObservable notifies: loopCount returns to 0 and every task is
        // reset.
        int taskCount = taskCount();
        loopCount = 0;
        for (int i = 0; i < taskCount; i++)
            taskArray[i].reset();
    }

    public void appendLogTo (JTextArea box)
    {
        // Text reaches the box in chunks, each flushed once the buffer passes 10000 characters,
        // then the remainder at the end.
        StringBuffer buffer = new StringBuffer(10100);
        int taskCount = taskCount();
        for (int i = 0; i < taskCount; i++)
        {
            taskArray[i].appendTo(buffer);
            if (buffer.length() > 10000)
            {
                box.append(buffer.toString());
                buffer.setLength(0);
            }
        }
        box.append(buffer.toString());
    }

    public void setTraceFlags (int flags)
    {
        traceFlags = flags;
    }

    public void setTraceLevel (int flags)
    {
        setTraceFlags(flags);
    }

    /**
     * Lists the whole program in the given text area.
     */
    public void setTracing (JTextArea box)
    {
        appendLogTo(box);
    }

    /**
     * Runs (true) or halts (false) the rules, as the Run and Stop commands do.
     */
    public void setTracing (boolean run)
    {
        setEnabled(run);
    }

    /**
     * A command given while the rules are not running, such as a mouse click on a CTC panel
     * ("$Left_Mouse=(3,1,1)"): it is written to the log, in the form a script condition takes.
     */
    public void execute (String command)
    {
        TraceOutput.log(command);
    }

    /**
     * Plain decimal with no unit; also used for counts and rates.
     */
    public String format(long quantity)
    {
        return String.valueOf(quantity);
    }
}
