/*
 * Main window and entry point of the Tcc application. main redirects standard output and error to
 * files and turns command-line flags into AppState settings. It then builds the frame and menus,
 * restores the saved geometry and page format, loads and compiles the script, and creates the four
 * CTC handlers. Last, it reopens the windows from the previous session on the event thread. Menu
 * choices and the frame's close button both go to the inner MenuListener, which dispatches on the
 * action command text and, on exit, stops the run loop and network, saves state and terminates.
 * Most shared state lives in static fields here and in AppState.
 */
package tcc.App;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import tcc.Engine.SymbolTable;
import tcc.GUI.PersistGui;
import tcc.GUI.TraceOutput;
import tcc.Serial.SerialTreeRoot;

import unnamed.ToolWindow;
import unnamed.AppState;
import unnamed.FilterWindow;
import unnamed.ScriptParser;
import unnamed.FileOpenFilter;
import unnamed.Block;
import unnamed.KeyPanel;
import unnamed.TraceLevelDialog;
import unnamed.DataSource;
import unnamed.TreeActions;
import unnamed.VariableTable;
import unnamed.ConfigTokenReader;
import unnamed.BuildStampedFileOutputStream;
import unnamed.CtcMapParser;
import unnamed.SaveDialog;
import unnamed.CtcFrame;
import unnamed.Loop;
import unnamed.TimeClock;
import unnamed.Handler;

public class TbDesktop extends JFrame implements DataSource, SwingConstants {

	/**
	 * Set by main right after the argument loop; the listener's Open, Save As and shutdown code
	 * use it as the parent or source window.
	 */
	public static TbDesktop instance;
	/**
	 * Created in the constructor and placed in the centre of the frame's content pane.
	 */
	public static JDesktopPane desktopPane;

	public MyMenuBar menuBar;
	public JMenuItem runItem;
	/**
	 * The last top-level menu of the bar, captured in buildMenus.
	 */
	public static MyMenu helpMenu;

	public MenuListener menuListener = new MenuListener();
	/**
	 * Starts from the persisted paper in main, or a default PageFormat, and is replaced by Page
	 * Setup; Print and shutdown both read it.
	 */
	public static PageFormat pageFormat;

	/**
	 * Taken when the class initializes, before main runs, so the memory line printed after loading
	 * shows growth since program start.
	 */
	public static long startMemory = AppState.usedMemory();

	/**
	 * The console error stream saved by redirectOutput so restoreOutput can put it back.
	 */
	public static PrintStream originalErr;

	public static BuildStampedFileOutputStream stdoutFile;

	public static BuildStampedFileOutputStream stderrFile;

	/**
	 * Set by the constructor: 4 on a Mac, 2 otherwise.
	 */
	public static int layoutMode;

	/**
	 * Filled lazily by openResource through loadClass and reused by later lookups.
	 */
	public static Class resourceClass;

	/**
	 *  define the main window. This is done when an instance of TbDesktop is
	 *  constructed
	 */
	public TbDesktop(String title) {
		super(title);
		if (AppState.isMac)
			layoutMode = 4;
		else
			layoutMode = 2;
		desktopPane = new JDesktopPane();
		buildMenus();
		getContentPane().add(AppState.statusBar, BorderLayout.SOUTH);
		getContentPane().add(desktopPane, BorderLayout.CENTER);
		// The same listener object receives the menu actions, so both the title-bar close button
		// and Exit end in shutdown.
		addWindowListener(menuListener);
	}

	/**
	 * Opens the table window for one symbol type, looked up by index in SymbolTable.symbolTypes;
	 * nothing opens when that slot is null or its block has no elements. The title is taken from
	 * typeNames by the block's signal type, not by index. multi is passed on unchanged to
	 * VariableTable.open.
	 */
	public void openSymbolWindow(byte index, boolean multi) {
		Block b = SymbolTable.symbolTypes[index];
		if (b == null)
			return;
		String title = typeNames[b.signal.type];
		if (b.elements.size() != 0) {
			VariableTable.open(multi, title, b);
		}
	}

	/**
	 * Error output is redirected first; if the stdout file then fails to open, stderr stays
	 * redirected and the failure message goes to the console stdout. If the stderr file fails,
	 * stderrFile stays null and neither stream changes.
	 */
	public static void redirectOutput() {
		try {
			originalErr = System.err;
			stderrFile =
				new BuildStampedFileOutputStream("stderr.txt");
			System.setErr(new PrintStream(stderrFile));
			stdoutFile =
				new BuildStampedFileOutputStream("stdout.txt");
			System.setOut(new PrintStream(stdoutFile));
		} catch (FileNotFoundException e) {
			System.out.println("File stdout.txt/stderr.txt cannot be opened");
		}
	}

	/**
	 * Only the error stream is restored; standard output keeps going to stdout.txt. The pointer to
	 * stderr.txt is printed only when stderrFile exists and reports headerWritten.
	 */
	public static void restoreOutput() {
		System.err.close();
		System.setErr(originalErr);
		if (stderrFile != null && stderrFile.headerWritten)
			System.err.println("Errors occurred, see 'stderr.txt'");
	}

	/**
	 *  Perform the initial application startup:
	 *  - build the main window
	 *  - open the windows, if any, that were open when the application was
	 *  closed last time
	 */
	public static void main(String[] args) {
		String scriptName = null;
		// Redirection comes first so that everything printed during startup lands in the files.
		redirectOutput();
		TimeClock clk = new TimeClock();
		clk.start();
		for (int i = 0; i < args.length; i++) {
			// Each "-t" raises AppState.traceCount, and the whole program is logged only when it
			// exceeds 2. "-noedit" sets noEdit, which hides Tracks and Network and skips saving
			// state on exit. "-noserial" sets noSerial, which skips the serial tree. Any other
			// argument is taken as the script name, and the last one wins.
			if ("-t".equals(args[i]))
				AppState.traceCount++;
			else if ("-noedit".equals(args[i]))
				AppState.noEdit = true;
			else if ("-noserial".equals(args[i]))
				AppState.noSerial = true;
			else
				scriptName = args[i];
		}
		// Must come after the argument loop: the constructor builds the menus, which read
		// AppState.noEdit and AppState.noSerial.
		instance = new TbDesktop("Tcc");

		// get the revision date

		try {
			// The first line of build.date, if present, is kept in AppState.buildDate; a missing
			// resource leaves it unchanged.
			BufferedReader buildDateReader = openResource("build.date");
			if (buildDateReader != null) {
				AppState.buildDate = buildDateReader.readLine();
				buildDateReader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// read stored values making up the application state

		AppState.appData = 
			new PersistentData("tcc");
		PersistGui gui = (PersistGui) AppState.appData.get("Desktop");
		PersistPaper paper =
			(PersistPaper) AppState.appData.get("PageFormat");
		if (gui != null) {
			Rectangle screen =
				GraphicsEnvironment
					.getLocalGraphicsEnvironment()
					.getDefaultScreenDevice()
					.getDefaultConfiguration()
					.getBounds();
			Rectangle guiBounds =
				new Rectangle(
					gui.pos.x,
					gui.pos.y,
					gui.dim.width,
					gui.dim.height);
			// Example on a 1920x1080 screen at the origin: saved bounds 1800,900 400x300 intersect
			// to 1800,900 120x180 and are kept, while a saved x of 1900 leaves a width of 20, so
			// the window falls back to 10,30 1900x1040.
			if (!screen.contains(guiBounds)) {
				// screen area changed; reduce if necessary
				guiBounds = screen.intersection(guiBounds);
				if (guiBounds.width < 100 || guiBounds.height < 100) {
					// no overlapping area or too small to see; use screen
					// area with margin
					guiBounds = screen;
					guiBounds.x += 10;
					guiBounds.y += 30;
					guiBounds.width -= 20;
					guiBounds.height -= 40;
				}
			}
			instance.setBounds(guiBounds);
		} else {
			// Without saved geometry the frame opens at a fixed 850x560.
			instance.setSize(850, 560);
		}
		instance.setVisible(true);
		if (paper != null) {
			pageFormat = paper.toPageFormat();
		} else {
			pageFormat = new PageFormat();
		}

		// read the script file

		if (scriptName == null)
			scriptName = (String) AppState.appData.get("fileName");
		AppState.runState = new Loop();
		if (scriptName == null) {
			// Output is restored first so the message reaches the console; the program then exits
			// with status 0.
			restoreOutput();
			System.err.println("Don't know what script file to read");
			System.exit(0);
		}
		AppState.runState.setStatus("Reading " + scriptName);
		AppState.load(scriptName);

		// make all windows that were previously open

		HashSet oldWindows = AppState.windowNames;
		AppState.windowNames = new HashSet();
		if (!AppState.noSerial) {
			// A network configuration saved under hwConfig is reused; otherwise a fresh
			// SerialTreeRoot is built.
			AppState.serialRoot =
				(SerialTreeRoot) AppState.persistentData.get("hwConfig");
			if (AppState.serialRoot == null) {
				try {
					AppState.serialRoot = new SerialTreeRoot();
				} catch (NoClassDefFoundError e1) {
					TraceOutput.showWindow();
					TraceOutput.println("cannot load javacomm library");
					TraceOutput.println("Place in extensions directory:");
					TraceOutput.println("    <java install directory>/jre/lib/ext");
				}
			}
		}

		// create the Ctc caches and handlers

		if (AppState.ctcMaps == null)
			AppState.ctcMaps = new HashMap[4];
		AppState.handlers = new Handler[4];
		for (byte i = 0; i < 4; i++) {
			AppState.handlers[i] = new Handler(i);
			AppState.handlers[i].refreshCells();
		}

		// Runs after the serial tree is set up, because onScriptLoaded notifies serialRoot once
		// the run loop has started.
		instance.onScriptLoaded(scriptName);
		// All three figures are in kilobytes: memory used at class load, memory used now, and the
		// JVM's total heap.
		System.out.println(
			"Memory: start="
				+ (startMemory / 1024)
				+ "K, finish="
				+ (AppState.usedMemory() / 1024)
				+ "K, total="
				+ (AppState.runtime.totalMemory() / 1024));

		AppState.runState.setStatus("Opening windows");
		if (oldWindows != null) {
			// On the event thread: a panel is shown before it is laid out, and must not be
			// painted in between.
			final HashSet windows = oldWindows;
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						instance.reopenWindows(windows);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		AppState.runState.setStatus("Ready");

	}

	/**
	 *  Build all menus by defining them in an array and passing it
	 *  to MyMenuBar to create them
	 */
	public void buildMenus() {
		// Each inner array is one top-level group: its first row holds the title and tooltip, the
		// following rows its items with optional key codes and tooltips, all interpreted by
		// MyMenuBar.
		Object[][][] menus =
			{
				{
					{ "File", "Menu to read and write files (mostly unimplemented)" },
					{ "~New", new Integer(KeyEvent.VK_N)},
					{ "Open", new Integer(KeyEvent.VK_O), "Reads ONLY the CTC information from a .tcp file"},
					{ "=" },
					{ "~Save", new Integer(KeyEvent.VK_S)},
					{ "Save As", "Save various information to disk" },
					{ "Page Setup...", "Define paper size and margins for printing" },
					{ "Print", "Print the front window" },
					{ "Refresh", "refreshes all windows"},
					{ "=" },
					{ "Exit", new Integer(KeyEvent.VK_Q), "Quit the application" } },
				{
					{ "Edit", "Menu to edit loaded .tcl file NOT IMPLEMENTED" },
					{ "~Copy", new Integer(KeyEvent.VK_C)},
					{ "~Cut", new Integer(KeyEvent.VK_X)},
					{ "=" },
					{ "~Paste", new Integer(KeyEvent.VK_V)}},
				{
					{ "View", "Opens windows to monitor layout and debug script" },
					{ "~Variables", "Show and edit variables used in .tcl script" },
					{ "~Sensors", "Show sensor status, manual input when serial ports off" },
					{ "~Controls", "Show and edit state of all output lines" },
					{ "~Signals", "Show and edit state of all signals (NOT IMPLEMENTED)" },
					{ "~Throttles", "Show and edit state of all throttles in script" },
					{ "=" },
					{ "Tracks", "Open pallette for editing CTC panels" },
					{ "CTC1", new Integer(KeyEvent.VK_1), "Show first CTC panel" },
					{ "CTC2", new Integer(KeyEvent.VK_2), "Show second CTC panel" },
					{ "CTC3", new Integer(KeyEvent.VK_3), "Show third CTC panel" },
					{ "CTC4", new Integer(KeyEvent.VK_4), "Show fourth CTC panel" },
					{ "=" },
					{ "~Qkeys", "Show window containing all Qkeys defined in script" },
					{ "Log", new Integer(KeyEvent.VK_L), "List program and execution errors and program trace" } },
				{
					{ "Configure", "Menu of configuration options" },
					{ "Network", "Configure serial ports and which hardware modules are installed"},
					{ "Filtering", "Define how long an input must be stable before it is used"},
					{ "Logging", "Configure how much trace information to log" },
					{ "=" },
					{ "Start network" , "Start all interfaces"},
					{ "Stop network" , "Stop all interfaces"}},
				{{ ""}},
				{{ "Step", new Integer(KeyEvent.VK_T)}},
				{{ "Reset" }},
				{{ "Run", new Integer(KeyEvent.VK_R)}},
				{{ " "}},
				{
					{ "Help", "Assistance with tcc, its menus or windows" },
					{ "?Index", "index.html", "Index of help pages" },
					{ "?Menus", "menus.html", "Help for each menu selection" },
					{ "?about", "about.html", null }}};

		menuBar = new MyMenuBar(menus, menuListener, menuListener);
		// The indexes depend on group order: Run is third from last and Help is last, so adding or
		// moving trailing groups breaks these casts.
		int cnt = menuBar.getMenuCount();
		runItem = (JMenuItem) menuBar.getComponent(cnt - 3);
		helpMenu = (MyMenu) menuBar.getMenu(cnt - 1);
		// Tracks is removed for -noedit, Network for either -noedit or -noserial; reopenWindows
		// and shutdown honour the same flags.
		if (AppState.noEdit) {
			MyMenu viewMenu = menuBar.findMenu("View");
			JMenuItem m = viewMenu.findItem("Tracks");
			viewMenu.remove(m);
		}
		if (AppState.noSerial || AppState.noEdit) {
			MyMenu configMenu = menuBar.findMenu("Configure");
			JMenuItem m = configMenu.findItem("Network");
			configMenu.remove(m);
		}
		setJMenuBar(menuBar);
	}

	/**
	 * Reopens each window whose name is in the saved set, always as a single instance and in a
	 * fixed order; main calls it on the event thread. Tracks is skipped in no-edit mode, matching
	 * the removed menu item. The closing pause is 100 milliseconds through AppState.sleep.
	 */
	public void reopenWindows(HashSet oldWindows) {

		boolean multi = false;
		if (oldWindows.contains("Log config")) {
			TraceLevelDialog.show("Log config");
		}
		if (oldWindows.contains(typeNames[3])) {
			openSymbolWindow((byte) 3, multi);
		}
		if (oldWindows.contains(typeNames[4])) {
			openSymbolWindow((byte) 4, multi);
		}
		if (oldWindows.contains(typeNames[5])) {
			openSymbolWindow((byte) 5, multi);
		}
		if (oldWindows.contains(typeNames[7])) {
			openSymbolWindow((byte) 7, multi);
		}
		if (oldWindows.contains(typeNames[6])) {
			openSymbolWindow((byte) 6, multi);
		}
		if (oldWindows.contains("Tracks") && !AppState.noEdit) {
			CtcFrame.open(multi, "Tracks", false);
		}
		if (oldWindows.contains("CTC1")) {
			CtcFrame.open(multi, "CTC1", true);
		}
		if (oldWindows.contains("CTC2")) {
			CtcFrame.open(multi, "CTC2", true);
		}
		if (oldWindows.contains("CTC3")) {
			CtcFrame.open(multi, "CTC3", true);
		}
		if (oldWindows.contains("CTC4")) {
			CtcFrame.open(multi, "CTC4", true);
		}
		if (oldWindows.contains("Qkeys")) {
			KeyPanel.show(multi, "Qkeys");
		}
		if (oldWindows.contains("Network")) {
			TreeActions.show(multi, "Network", true);
		}
		AppState.sleep(100);
	}

	/**
	 * Compiles the script, records it as the last used file and enables each View item only if its
	 * symbol type has elements, then starts the run loop and notifies the serial tree. With a null
	 * name, only the run-loop and serial steps run.
	 */
	public void onScriptLoaded(String fileName) {
		if (fileName != null) {
			int errCnt = ScriptParser.compileFile(fileName);
			if (errCnt != 0) {
				setTitle(
					"Tcc: "
						+ fileName
						+ " (errors during compilation)");
			} else {
				setTitle("Tcc: " + fileName);
			}
			// Stored so that the next launch finds the script without an argument.
			AppState.appData.put("fileName", fileName);

			JMenu windows = null;
			for (int i = 0; i < menuBar.getMenuCount(); i++) {
				windows = menuBar.getMenu(i);
				String title = windows.getText();
				if ("View".equals(title)) {
					break;
				}
			}
			if (windows != null) {
				for (int i = 0; i < windows.getItemCount(); i++) {
					JMenuItem m = windows.getItem(i);
					if (m != null) {
						String name = m.getText();
						// The last character of the item text is dropped before matching
						// typeNames, so an item shown as Sensors is compared as Sensor.
						// JMenu.getItem returns null for separators, hence the null check above.
						name = name.substring(0, name.length() - 1);
						// Only the first 11 symbol types are checked, and the block of a matching
						// type is dereferenced without a null check.
						for (byte j = 0; j < 11; j++) {
							Block b = SymbolTable.symbolTypes[j];
							if (name.equals(typeNames[j])) {
								m.setEnabled(b.elements.size() != 0);
								break;
							}
						}
					}
				}
			}
		}
		if (AppState.runState != null) {
			// With -t given three or more times, the whole compiled program is appended to the log
			// before the run starts.
			if (AppState.traceCount > 2) {
				TraceOutput.println("Total program");
				AppState.runState.appendLogTo(TraceOutput.instance);
			}

			SymbolTable.resetDelays();
			AppState.runtime.gc();
			AppState.statusBar.clear();
			AppState.runState.start();
		}
		// Null when serial support is switched off or its library failed to load.
		if (AppState.serialRoot != null) {
			AppState.serialRoot.notifyParents();
		}
		AppState.runtime.gc();
	}

	/**
	 * read a resource through the class loader, the class itself or its URL
	 * 
	 * @param name
	 *            the name of the resource
	 * @return a buffered stream for reading the resource, or null if it
	 *         cannot be found
	 * @throws IOException
	 *             if the resource cannot be opened
	 */
	static public BufferedReader openResource(String name) throws IOException {
		// Three lookups in turn: the class loader, which treats the name as absolute; the class
		// itself, which resolves a name without a leading slash relative to its package; and
		// finally the URL from getResource. Each step sets resourceClass if still unset. The
		// reader decodes with the platform default charset.
		InputStream in =
			(resourceClass == null
				? resourceClass = loadClass("tcc.App.TbDesktop")
				: resourceClass)
			.getClassLoader()
			.getResourceAsStream(name);
		if (in == null) {
			in = (resourceClass == null
				? resourceClass = loadClass("tcc.App.TbDesktop")
				: resourceClass).getResourceAsStream(name);
		}
		if (in == null) {
			URL url = (resourceClass == null
				? resourceClass = loadClass("tcc.App.TbDesktop")
				: resourceClass).getResource(name);
			if (url != null)
				in = url.openStream();
		}
		if (in == null) {
			System.err.println("Cannot open " + name);
			return null;
		}
		return new BufferedReader(new InputStreamReader(in));
	}

	/**
	 * load a class by name, reporting a missing class as NoClassDefFoundError
	 * 
	 * @param name
	 *            the class name
	 */
	static public Class loadClass(String name) {
		// Turns the checked ClassNotFoundException into an unchecked error so that the lookups in
		// openResource need no try block for it.
		Class c;
		try {
			c = Class.forName(name);
			return c;
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * One object serves as the action and item listener for all menus and as the frame's window
	 * listener.
	 */
	class MenuListener extends WindowAdapter implements ActionListener, ItemListener {

		private final TbDesktop owner;

		public MenuListener() {
			owner = TbDesktop.this;
		}

		public void actionPerformed(ActionEvent e) {
			String command = e.getActionCommand();
			// multi is true when Shift was held during the choice and is passed to every window
			// opener below.
			boolean multi = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
			if ("Exit".equals(command)) {
				shutdown();
			} else if ("Log".equals(command)) {
				TraceOutput.showWindow();
			} else if ("Logging".equals(command)) {
				TraceLevelDialog.show("Log config");
			} else if ("Filtering".equals(command)) {
				FilterWindow.showWindow(multi, "Input Filtering");
			} else if ("Variables".equals(command)) {
				owner.openSymbolWindow((byte) 3, multi);
			} else if ("Sensors".equals(command)) {
				owner.openSymbolWindow((byte) 4, multi);
			} else if ("Controls".equals(command)) {
				owner.openSymbolWindow((byte) 5, multi);
			} else if ("Throttles".equals(command)) {
				owner.openSymbolWindow((byte) 6, multi);
			} else if ("Tracks".equals(command)) {
				CtcFrame.open(multi, command, false);
			} else if (command.length() > 3
				&& "CTC".equals(command.substring(0, 3))) {
				CtcFrame.open(multi, command, true);
			} else if ("Network".equals(command)) {
				TreeActions.show(multi, command, true);
			} else if ("Start network".equals(command)
				|| "Stop network".equals(command)) {
				if (AppState.serialRoot != null)
					AppState.serialRoot.notifyInterfaces(command);
				else
					TraceOutput.println("Need javacomm to start network");
			} else if ("Qkeys".equals(command)) {
				KeyPanel.show(multi, command);
			} else if ("Refresh".equals(command)) {
				ToolWindow.refreshAll();
			} else if ("Open".equals(command)) {
				// The file name's ending picks the reader: ctc goes to CtcMapParser, nwt replaces
				// the whole serial tree, and anything else is read as saved data whose CTC entry
				// holds one map per handler.
				File pathName;
				FileOpenFilter filter = new FileOpenFilter(
					new String[] { "nwt", "tcp", "tcl", "ctc" },
					"Program or configs");
				pathName = filter.chooseFile(AppState.dataFile, instance);
				if (pathName == null)
					System.out.println("File not found");
				else {
					System.out.println("File: " + pathName.getName());
					if (pathName.getName().endsWith("ctc")) {
						try {
							new CtcMapParser(new FileReader(pathName));
						} catch (IOException ex) {
							TraceOutput.println(ex.getMessage());
						}
					} else if (pathName.getName().endsWith("nwt")) {
						try {
							AppState.serialRoot =
								new SerialTreeRoot(
									new ConfigTokenReader(
										new FileReader(pathName)));
						} catch (IOException ex) {
							TraceOutput.println(ex.getMessage());
						}
					} else {
						PersistentData pd =
							new PersistentData(pathName);
						HashMap[] newCells = (HashMap[]) pd.get("CTC");
						if (newCells != null) {
							// newCells must hold at least four entries; a null map leaves that
							// handler's cells unchanged.
							for (int loc = 0; loc < 4; loc++) {
								HashMap map = newCells[loc];
								TraceOutput.println("Map " + loc + "=" + map);
								if (map != null)
									AppState.handlers[loc].setCells(map);
							}
						} else
							TraceOutput.println("No CTCs defined");
					}
				}

			} else if ("Save As".equals(command)) {
				new SaveDialog().save(AppState.dataFile, instance);
			} else if ("Print".equals(command)) {
				if (ToolWindow.current != null)
					ToolWindow.current.print(pageFormat);
				else
					TraceOutput.println("No window to print");
			} else if ("Page Setup...".equals(command)) {
				PrinterJob job = PrinterJob.getPrinterJob();
				// pageDialog returns the original format when the dialog is cancelled;
				// validatePage then fits the result to the printer's limits.
				pageFormat = job.pageDialog(pageFormat);
				pageFormat = job.validatePage(pageFormat);
			} else if ("Step".equals(command)) {
				AppState.runState.needsRun = true;
			} else if ("Run".equals(command)) {
				// The same item is relabelled Stop, and a choice arriving as Stop is handled by
				// the branch below, which labels it Run again.
				owner.runItem.setText("Stop");
				AppState.runState.setEnabled(true);
			} else if ("Stop".equals(command)) {
				owner.runItem.setText("Run");
				AppState.runState.setEnabled(false);
			} else if ("Reset".equals(command)) {
				AppState.resetObservable.reset();
			} else {
				// Any command without a branch above is only reported on the error stream.
				System.err.println("Unknown menu selection: " + command);
			}
		}

		public void itemStateChanged(ItemEvent e) {
		}

		/**
		 * invoked by choosing the 'close' button in the title bar
		 * 
		 */
		public void windowClosing(WindowEvent e) {
			shutdown();
		}

		/**
		 * The run loop and interfaces stop and listeners get a reset before the half-second pause.
		 * stderr is restored before saving, so a save failure prints its message to stdout.txt and
		 * its stack trace to the console error stream.
		 */
		public void shutdown() {
			if (AppState.runState != null)
				AppState.runState.setEnabled(false);
			if (AppState.serialRoot != null)
				AppState.serialRoot.notifyInterfaces("Stop network");
			AppState.resetObservable.fireChange(true);
			AppState.sleep(500);
			TbDesktop.restoreOutput();
			PersistGui gui;
			// Set before saveObservable fires so listeners record their windows, and "Log" is
			// removed so the log window is not reopened next time.
			AppState.shuttingDown = true;
			AppState.windowNames.remove("Log");
			// main reads this object's pos and dim on the next launch to restore the frame.
			gui = new PersistGui(instance);
			try {
				AppState.saveObservable.fireChange(true);
				// A -noedit session writes nothing, so the stored desktop, page format and script
				// name stay as they were.
				if (!AppState.noEdit) {
					AppState.save(gui);
					AppState.appData.put("Desktop", gui);
					AppState.appData.put(
						"PageFormat",
						new PersistPaper(pageFormat));
					AppState.appData.save();
				}
			} catch (Exception ex) {
				System.out.println("Error while saving persistent data");
				ex.printStackTrace();
			}
			TraceOutput.close();
			AppState.sleep(100);
			// Closing the trace output and pausing first lets pending log output finish before the
			// JVM exits with status 0.
			System.exit(0);
		}
	}

}
