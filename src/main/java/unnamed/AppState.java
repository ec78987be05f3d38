package unnamed;

import java.awt.Toolkit;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import tcc.App.FilterData;
import tcc.App.PersistentData;
import tcc.App.StatusBar;
import tcc.Engine.QkeyData;
import tcc.GUI.PersistGui;
import tcc.Serial.SerialTreeRoot;

/**
 * The state the whole application shares: the start options, the stores kept between runs, the
 * engine, the open windows and devices.
 */
public class AppState
{
    public static Runtime runtime = Runtime.getRuntime();
    public static Toolkit toolkit = Toolkit.getDefaultToolkit();

    /**
     * The platform flags are read once, when the class loads.
     */
    public static boolean isMac = System.getProperty("os.name").startsWith("Mac");
    public static boolean isWindows = System.getProperty("os.name").startsWith("Windows");
    public static String lineSeparator = System.getProperty("line.separator");
    public static String fileSeparator = System.getProperty("file.separator");

    /**
     * Number of "-t" options: above 2 the whole program is logged.
     */
    public static int traceCount = 0;

    /**
     * Set by "-noedit": Tracks and Network are hidden and nothing is saved on exit.
     */
    public static boolean noEdit = false;

    /**
     * Set by "-noserial": no serial tree is built.
     */
    public static boolean noSerial = false;

    /**
     * Set at shutdown; stops the clock thread.
     */
    public static boolean shuttingDown = false;

    /**
     * The build date, written at the head of stdout.txt and stderr.txt.
     */
    public static String buildDate;

    /**
     * The script's name, put before the title of each print job.
     */
    public static String currentName;

    /**
     * The store kept for the application ("tcc.tcp"): desktop bounds, page format, script name.
     */
    public static PersistentData appData;

    /**
     * The store kept for the script ("script.tcp"): hardware tree, CTC maps, filter levels, the
     * windows open at exit and their bounds, each window under its title.
     */
    public static PersistentData persistentData = new PersistentData((String) null);

    public static Loop runState;

    /**
     * The open serial devices, evaluated by the engine on each turn; made before the status bar,
     * which lists them.
     */
    public static CopyOnWriteArrayList<CellSource> serialDevices = new CopyOnWriteArrayList<CellSource>();

    /**
     * This must stay below serialDevices, because static fields are set in textual order.
     */
    public static StatusBar statusBar = new StatusBar();

    /**
     * Titles of the windows open now, or at the last exit once loaded.
     */
    public static HashSet windowNames = new HashSet();

    public static SerialTreeRoot serialRoot;
    public static HashMap[] ctcMaps;
    public static Handler[] handlers;
    public static File dataFile;

    /**
     * Told to save its state: every window and the hardware tree record themselves.
     */
    public static ChangeNotifier saveObservable = new ChangeNotifier();

    /**
     * Told to reset the run-time values.
     */
    public static ChangeNotifier resetObservable = new ChangeNotifier();

    /**
     * The system time in ms, refreshed by the clock thread.
     */
    public static long now = System.currentTimeMillis();

    public static QkeyData qkeyData;

    public static FilterData filterData = new FilterData();

    /**
     * The kind of input of each sensor, an index into filterData.level.
     */
    public static byte[] inputBytes;

    /**
     * Runs after every field initializer above. Enabling a notifier notifies its observers at
     * once, and from then on changes are delivered.
     */
    static
    {
        saveObservable.setEnabled(true);
        resetObservable.setEnabled(true);
        // These defaults stand until load finds a saved filterData.
        filterData.initDefaults();
    }

    public static void setInput (byte[] bytes)
    {
        inputBytes = bytes;
    }

    /**
     * The time in ms an input must be stable before it is used.
     */
    public static int getFilterLevel (int input)
    {
        // setInput must have been called first. The input's kind selects its level.
        return filterData.level[inputBytes[input]];
    }

    public static long usedMemory ()
    {
        return runtime.totalMemory() - runtime.freeMemory();
    }

    public static void sleep (long ms)
    {
        try
        {
            // An interrupt ends the sleep early and is otherwise dropped.
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Opens the store of the script and restores what was saved with it.
     */
    public static void load (String script)
    {
        // Only the file name is kept, with no directory, for the print titles.
        currentName = new File(script).getName();
        persistentData = new PersistentData(script);
        // The casts expect the types that save writes under these keys.
        HashSet names = (HashSet) persistentData.get("windowNames");
        // A missing entry keeps the value already held, so a new script starts with the current
        // window names, maps and filters.
        if (names != null)
            windowNames = names;
        HashMap[] maps = (HashMap[]) persistentData.get("CTC");
        if (maps != null)
            ctcMaps = maps;
        FilterData filter = (FilterData) persistentData.get("filterData");
        if (filter != null)
            filterData = filter;
    }

    /**
     * Writes the store of the script back to disk.
     */
    public static void save (PersistGui gui)
    {
        // These keys must match the ones load reads.
        persistentData.put("Desktop", gui);
        persistentData.put("windowNames", windowNames);
        persistentData.put("CTC", ctcMaps);
        persistentData.put("filterData", filterData);
        persistentData.save();
    }
}
