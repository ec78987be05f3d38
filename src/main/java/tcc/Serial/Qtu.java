/*
 * Models one serial board as a tree node and drives its traffic. Its children are four throttle
 * and detect-byte pairs, four output bytes and four input bytes. collectSignals maps the children
 * to signal indexes and starts recompile, and the compiler reports back through accept. encode
 * builds each outgoing 16-byte message in the shared byteBuffer and slips EEPROM write, EEPROM
 * read or RAM read requests between normal messages using pollPhase. decode routes each reply by
 * the upper nibble of its last byte. findMenuItems must run before anything that touches the popup
 * menu items, and collectSignals calls it on first use.
 */
package tcc.Serial;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.MenuElement;

import tcc.App.MyMenuBar;
import tcc.App.TbDesktop;
import tcc.Engine.SymbolTable;
import tcc.GUI.TraceOutput;
import tcc.Qtu.QtuSymbols;
import tcc.Qtu.Script;

import unnamed.AppState;
import unnamed.Block;
import unnamed.CompileThread;
import unnamed.ConfigTokenReader;
import unnamed.DataSource;
import unnamed.EepromDecoder;
import unnamed.LogWindow;
import unnamed.ExtensionFilter;
import unnamed.ProgramStats;
import unnamed.RamWindow;
import unnamed.SerialDevice;
import unnamed.SymbolListener;
import unnamed.TextPrinter;
import unnamed.ToolWindow;
import unnamed.TreeWriter;

public class Qtu extends MergModule implements DataSource, ActionListener, SymbolListener {

	public static final long serialVersionUID = -6343721530672048384L;
	
	// inputs
	public transient String configPath;
	/**
	 * Holds 60 entries: 4 throttle names, then 28 output bits, then 28 input bits, in the order
	 * collectSignals fills them.
	 */
	public transient String[] signalNames;
	/**
	 * Assigned from shortBuffer in recompile, so it refers to the same array rather than a copy.
	 */
	public transient short[] savedPinIndexes;
	
	// code-derived data
	public transient String compileErrors;
	public transient QtuSymbols symbols;
	/**
	 * The last complete 512-byte image read from the board, or null until the first full read
	 * finishes.
	 */
	public transient byte[] eeprom;
	/**
	 * ramBuffer has 432 bytes, one for each RAM address from 96 up to 527 (528 - 96).
	 */
	private transient byte[] eepromBuffer, ramBuffer;
	public transient byte[] compiledCode;
	/**
	 * eepromAddr and ramAddr are the next address expected in a reply, so an out-of-order reply is
	 * ignored and its request is simply sent again.
	 */
	private transient int eepromAddr, ramAddr, errorCount, ramOffset;
	private transient boolean writeInProgress;
	
	// popup menu actions
	private transient ToolWindow compileErrorsWindow, eepromHexWindow, eepromDecodeWindow;
	private transient Script scriptWindow;
	private transient ProgramStats cpuMonitor;
	private transient RamWindow ramWindow;
	
	// state controlled by popup actions
	private transient JMenuItem downloadItem, recompileItem, compileErrorsItem;
	private transient JMenuItem showRamItem, dumpEepromItem, decodeEepromItem;
	private transient JMenuItem dumpCodeItem;
	/**
	 * encode gives a write priority over an EEPROM read, and an EEPROM read priority over RAM
	 * polling.
	 */
	private transient boolean ramActive, eepromReading, eepromWriting;
	/**
	 * Either 0 or the type (0x10, 0x20 or 0x30) of the transfer request that the next encode call
	 * will send.
	 */
	private transient int pollPhase;
	
	public static final Font monoFont = new Font("Courier", Font.PLAIN,12);

	/**
	 * Child positions are fixed and the other methods index them directly: 0, 2, 4 and 6 are
	 * throttles, 1, 3, 5 and 7 are detect bytes, 8 to 11 are output bytes and 12 to 15 are input
	 * bytes.
	 */
	public Qtu() {
		super("QTU", (byte) 55, true);
		initState();
		for (int i = 0; i < 4; i++) {
			add(new QtuThrottle());
			add(new MergInputByte("Detect bits", 5));
		}
		add(new QtuOutputByte("Output bits 00..07", 8));
		add(new QtuOutputByte("Output bits 08..15", 8));
		add(new QtuOutputByte("Output bits 16..23", 8));
		add(new QtuOutputByte("Output bits 24..27", 4));
		add(new MergInputByte("Input bits 00..07", 8));
		add(new MergInputByte("Input bits 08..15", 8));
		add(new MergInputByte("Input bits 16..23", 8));
		add(new MergInputByte("Input bits 24..27", 4));
	}

	/**
	 * Reads what writeTo wrote: the children, in place of those the constructor made.
	 */
	public Qtu(ConfigTokenReader in) throws IOException {
		// Runs the default constructor so initState runs, then throws away its children and reads
		// exactly 16 in their place.
		this();
		in.expectEol();
		removeAllChildren();
		readChildren(in, 16);
	}

	public void writeTo(TreeWriter file) throws IOException {
		file.writeNode(this);
		// The children follow this node's own end marker, which matches the reading constructor:
		// expectEol, then 16 children.
		file.endNode();
		writeChildren(file, getChildCount());
	}

	/**
	 * Called from the constructor and from readObject, because every field it sets is transient
	 * and is not restored by serialization.
	 */
	public void initState() {
		setChoices(new Object[][] {
			{""},
			// always enabled
			{"Script", "Edit the QTU configuratin script" },
			// enabled once a compilation has finished
			{"Recompile", "Re-read the config file after making corrections"},
			// enabled after a failed compilation
			{"Compile errors", "Display error messages from failed compilation"},
			// enabled if compile was sucessful and the EEPROM read differs from the new code
			{"Download", "Download new version of the config to the board"},
			// enabled after EERPOM has been read
			{"decode EEPROM","open a window to display EEPROM contents"},
			// enabled after EERPOM has been read
			{"dump EEPROM","open a window to display EEPROM contents in HEX"},
			// switched to enable after a successful re-compile
			{"dump new code","open a window to display compiled code in HEX"},
			// always enabled
			{"Show CPU usage","open a window to show background loop timings" },
			{"Show RAM","open a window to show QTU RAM contents" }
			});
		eeprom = null;
		compiledCode = null;
		cpuMonitor = new ProgramStats(title, this, super.intValue);
		ramWindow = null;
		ramOffset = 0;
	}
	
	/**
	 * Passing true restarts a full EEPROM read from address 0 into fresh buffers. Either value
	 * stops any write and any RAM polling. Needs findMenuItems to have run when b is true.
	 */
	public void setEepromActive(boolean b) {
		eepromReading = b;
		eepromWriting = false;
		ramActive = false;
		writeInProgress = false;
		eepromAddr = 0;
		if (b) {
			eepromBuffer = new byte[512];
			ramBuffer = new byte[432];
			setHighlighted(false);
			dumpEepromItem.setEnabled(false);
			decodeEepromItem.setEnabled(false);
		}
	}

	/**
	 * Names the 28 inputs from children 12 to 15, then groups the assigned inputs by the filter
	 * time each one uses. Bytes 5 to 11 give 7 x 4 = 28 two-bit selectors, and each selector picks
	 * one of the four millisecond values held in bytes 1 to 4.
	 */
	public StringBuffer decodeEeprom(byte buff[]) { 
		StringBuffer sb = new StringBuffer(1000);
		String names[] = new String[28];
		int count =0, inIndex=0;
		// Children 12..15 hold the input bytes, the same signals as shortBuffer, which the filter
		// bits below index.
		for (int i=12; i<16; i++) {
			MyTreeNode child = (MyTreeNode) getChildAt(i);
			for (int j=0; j<child.getChildCount(); j++) {
				SignalNode chchild = (SignalNode)child.getChildAt(j);
				if (chchild == null || chchild.signalIndex == -1) {
					// The index is evaluated before the right-hand side, so the label uses the
					// incremented count: an unassigned first input is shown as "Input 1".
					names[inIndex++] = new StringBuffer().append("Input ").append(inIndex).toString();
				} else {
					names[inIndex++] = (String) SymbolTable.symbolLists[chchild.kind].get(chchild.signalIndex);
					count++;
				}
			}
		}
		int groupCounts[] = new int[4];
		int groups[][] = new int[4][];
		for (int i=0; i<4; i++) {
			groups[i] = new int[28];
		}
		int input =0;
		for (int i=5; i<=11; i++) {
			int b = buff[i];
			for (int j=0; j<4; j++) {
				// Each input is 2 bits, selecting one of four filter times
				int delay = b & 3;
				if (shortBuffer[input] != -1) {
					groups[delay][groupCounts[delay]++] = input;
				}
				input++;
				b >>= 2;
			}
		}
		sb.append("Input pin filtering\n");
		for (int i=0; i<4; i++) {
			if (groupCounts[i] == count) {
				// The "& 255" reads the time byte as unsigned, giving 0 to 255 ms.
				sb.append(new StringBuffer().append("All inputs filtered to ").append(buff[i+1] & 255).append("ms\n").toString());
			} else if (groupCounts[i] > 0) {
				sb.append(new StringBuffer().append(buff[i+1] & 255).append("ms:").toString());
				for (int j=0; j<groupCounts[i]; j++) {
					sb.append(" ");
					sb.append(names[groups[i][j]]);
					sb.append(",");
				}
				// replace that last char with newline
				sb.setCharAt(sb.length()-1, '\n');
			}
		}
		EepromDecoder.decode(sb, buff, this, 13, 512);
		return sb;
	}
	
	/**
	 * Prints 32 rows of 16 bytes, so buff must hold at least 512. Adding 0x1000 and dropping the
	 * first digit pads the address to three digits, so 0x1f0 becomes "11f0" and then "1f0". Adding
	 * 0x1100 and dropping two digits gives two digits even for negative bytes: -1 gives 0x10ff,
	 * which becomes "ff".
	 */
	public StringBuffer dumpHex(byte buff[]) {
		StringBuffer sb = new StringBuffer(1000);
		for (int i=0; i<512; i+=16) {
			sb.append(Integer.toHexString(0x1000+i).substring(1));
			sb.append(": ");
			for (int j=0; j<16; j++) {
				sb.append(Integer.toHexString(0x1100+buff[i+j]).substring(2));
				sb.append(" ");
			}
			sb.append("\n");
		}
		return sb;
	}

	/**
	 * A single "Text" menu with the Save As... and Print items that createTextWindow's listener
	 * matches by their text.
	 */
	public static Object[][][] textMenuData =
		  new Object[][][] {{
			  { "Text", "Print and save" },
			  { "Save As...","Save a copy of this text to a new file" },
			  { "Print","Print this text" }}};

	/**
	 * Builds a wrapped, monospaced text window with Save As and Print, and stores its text area in
	 * tw.panel so that callers can fill it after this returns.
	 */
	private ToolWindow createTextWindow(String title, int width, int height) {
		JTextArea panel = new JTextArea();
		ToolWindow tw = new TextPrinter(title, title, panel) {
			// Clearing the field that held this window makes the next menu click build a new
			// window instead of bringing a closed one to the front.
			public void beforeClose() {
				// a closed window is gone from the desktop, so the next open makes a new one
				if (this == eepromHexWindow) eepromHexWindow = null;
				if (this == eepromDecodeWindow) eepromDecodeWindow = null;
				if (this == compileErrorsWindow) compileErrorsWindow = null;
			}
		};
		panel.setFont(monoFont);
		panel.setLineWrap(true);
		panel.setWrapStyleWord(true);

		JScrollPane panelScroller = new JScrollPane(panel);
		panelScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		panelScroller.setPreferredSize(new Dimension(350, 500));
		
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				JMenuItem item = (JMenuItem) ev.getSource();
				String name = item.getText();
				if ("Save As...".equals(name)) {
					JFileChooser chooser = new JFileChooser(configPath);
					chooser.setFileFilter(new ExtensionFilter("txt","Plain text files"));
					chooser.setDialogTitle("Save text");
					int retVal = chooser.showDialog(TbDesktop.instance,"Save");
					if (retVal == JFileChooser.APPROVE_OPTION) {
						File where = chooser.getSelectedFile();
						// try-with-resources closes the writer. Any failure is written to the
						// trace, the log window is shown and a beep sounds; nothing is rethrown.
						try (OutputStreamWriter os = new FileWriter(where)) {
							panel.write(os);
						} catch (Exception e) {
							TraceOutput.println(e.getMessage());
							LogWindow.showWindow();
							AppState.toolkit.beep();
						}
					}
				} else if ("Print".equals(name)) {
					tw.print(TbDesktop.pageFormat);
				}
			}
		};

		System.out.println(textMenuData);
		tw.setMenuBar(new MyMenuBar(textMenuData, listener, null));
		tw.addCloseListener();
		tw.addContent(panelScroller);
		tw.pack();
		// Resizing after pack replaces the packed size with the size the caller asked for.
		tw.resize(width, height);
		tw.show();
		tw.panel = panel;
		return tw;
	}

	/**
	 * Text windows are reused while open. "dump new code" opens a new window each time,
	 * and "Show RAM" replaces any existing RAM window.
	 */
	public void actionPerformed(ActionEvent ev) {
		// Actions are matched by the item text, so these strings must stay the same as those
		// passed to setChoices in initState.
		menuItem = (JMenuItem) ev.getSource();
		String name = menuItem.getText();
		String title = super.title+":"+super.value;
		if ("dump EEPROM".equals(name)) {
			if (eepromHexWindow == null) {
				eepromHexWindow = createTextWindow(title+" eeprom HEX", 400, 380);
			} else {
				eepromHexWindow.bringToFront();
			}
			JTextArea pa = (JTextArea) eepromHexWindow.panel;
			// The text is set again even when the window is reused, so it shows the current eeprom
			// contents.
			pa.setText(dumpHex(eeprom).toString());
			pa.setCaretPosition(0);
		} else if ("decode EEPROM".equals(name)) {
			if (eepromDecodeWindow == null) {
				eepromDecodeWindow = createTextWindow(title+" eeprom decode", 380, 400);
			} else {
				eepromDecodeWindow.bringToFront();
			}
			JTextArea pa = (JTextArea) eepromDecodeWindow.panel;
			pa.setText(decodeEeprom(eeprom).toString());
			pa.setCaretPosition(0);
		} else if ("Compile errors".equals(name)) {
			if (compileErrorsWindow == null) {
				compileErrorsWindow = createTextWindow(title+" compiler errors", 380, 400);
			} else {
				compileErrorsWindow.bringToFront();
			}
			JTextArea pa = (JTextArea) compileErrorsWindow.panel;
			pa.setText(compileErrors);
			pa.setCaretPosition(0);
		} else if ("Recompile".equals(name)) {
			recompile();
		} else if ("Download".equals(name)) {
			startEepromWrite();
		} else if ("dump new code".equals(name)) {
			JTextArea pa = (JTextArea) createTextWindow(title+" compiled HEX", 400, 380).panel;
			pa.setText(dumpHex(compiledCode).toString());
			pa.setCaretPosition(0);
		} else if ("Script".equals(name)) {
			if (scriptWindow != null) {
				scriptWindow.refreshWindow();
			} else {
				scriptWindow = new Script(title, this, super.intValue);
			}
		} else if ("Show CPU usage".equals(name)) {
			cpuMonitor.showReport();
		} else if ("Show RAM".equals(name)) {
			// Starts RAM polling at address 96, the first address ramBuffer holds, and keeps Show
			// RAM disabled until ramClosed runs.
			ramWindow = new RamWindow(super.title, this, super.intValue, ramOffset, 96);
			ramAddr = 96;
			ramActive = true;
			showRamItem.setEnabled(false);
		} else {
			System.err.println("Invalid action: " + name);
		}
	}
	
	/**
	 * Lets the next Script click create a new window instead of refreshing a closed one.
	 */
	public void scriptClosed() {
		scriptWindow = null;
	}

	/** Called when the RAM window closes: RAM polling stops and Show RAM can open another. */
	public void ramClosed() {
		ramActive = false;
		ramWindow = null;
		showRamItem.setEnabled(true);
	}

	/**
	 * The interface passes true once its network runs, which starts the first EEPROM read, and
	 * false when it stops.
	 */
	public void propagateFlag(boolean flag) {
		super.propagateFlag(flag);
		setEepromActive(flag);
	}

	public void recompile() {
		// These items stay disabled until accept turns them back on, so the menu cannot queue
		// another compile in the meantime.
		recompileItem.setEnabled(false);
		downloadItem.setEnabled(false);
		compileErrorsItem.setEnabled(false);
		dumpCodeItem.setEnabled(false);
		savedPinIndexes = shortBuffer;
		// the compiler reports its result through accept()
		try {
			FileReader f = new FileReader(configPath);
			CompileThread.enqueue(configPath, f, this, this);
		} catch (FileNotFoundException e) {
			// This error message is reported as the compile error
			this.accept(null, null, "File "+configPath+" not found");
		}
	}
	
	/** Called on completion of compilation. */
	public void accept(byte code[], QtuSymbols syms, String errors) {
		// Trace messages appear only when the result changes. A success prints "compiled OK" only
		// if the previous code was null, and a failure prints only if code existed before. Two
		// failures in a row therefore print nothing the second time.
		compileErrors = errors;
		symbols = syms;
		if (compiledCode == null && code != null) {
			TraceOutput.println(super.title+":"+super.value+" compiled OK");
		}
		if (compiledCode != null && code == null) {
			TraceOutput.println(super.title+":"+super.value + " errors occurred during compilation - see 'Compile errors' in QTU popup menu");
		}
		compiledCode = code;
		if (compiledCode == null) {
			compileErrorsItem.setEnabled(true);
		} else {
			// A successful compile compares the new code against the EEPROM image to decide
			// whether Download is enabled.
			updateDownloadState();
		}
		recompileItem.setEnabled(true);
		if (compiledCode != null) {
			dumpCodeItem.setEnabled(true);
		}
		if (compileErrorsWindow != null) {
			JTextArea pa = (JTextArea) compileErrorsWindow.panel;
			pa.setText(compileErrors);
			pa.setCaretPosition(0);
		}
	}

	/** Allocates the signal buffers and finds this node's popup menu items,
	 * disabling those that are not usable yet. */
	public void findMenuItems() {
		super.shortValues = new short[32];
		super.byteValues = new byte[32];
		shortBuffer = new short[28];
		signalNames = new String[60];
		byteBuffer = new byte[16];
		MenuElement item[] = popupMenu.getSubElements();
		for (int i=0; i<item.length; i++) {
			if (item[i] instanceof JMenuItem) {
				JMenuItem popupMenuItem = (JMenuItem) item[i];
				String name = popupMenuItem.getText();
				if ("dump EEPROM".equals(name)) {
					dumpEepromItem = popupMenuItem;
				}
				if ("Show RAM".equals(name)) {
					showRamItem = popupMenuItem;
				}
				if ("decode EEPROM".equals(name)) {
					decodeEepromItem = popupMenuItem;
				}
				if ("Recompile".equals(name)) {
					recompileItem = popupMenuItem;
				}
				if ("Download".equals(name)) {
					downloadItem = popupMenuItem;
				}
				if ("Compile errors".equals(name)) {
					compileErrorsItem = popupMenuItem;
				}
				if ("dump new code".equals(name)) {
					dumpCodeItem = popupMenuItem;
				}
				if ("Script".equals(name) || "Show CPU usage".equals(name)) {
					// always enabled
				} else {
					// Every item except Script and Show CPU usage starts disabled. Show RAM is
					// then turned back on just below.
					popupMenuItem.setEnabled(false);
				}
				if ("Show RAM".equals(name)) {
					showRamItem.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Fills shortValues and byteValues in the order encode reads them: slots 0 to 3 for throttles
	 * (kind 6), then 28 output bits. Input indexes go into shortBuffer, and a found config file is
	 * recompiled each time this runs.
	 */
	public void collectSignals(AvailableSignals available) {
		int si=0, bi=0, ni=0;
		
		if (super.shortValues == null) {
			// buffers and menu items are not set up yet
			findMenuItems();
		}

		super.collectSignals(available);

		// throttles are at the even child positions
		QtuThrottle thro;
		int i;
		for (i = 0; i < 8; i+=2) {
			thro = (QtuThrottle)super.getChildAt(i);
			super.shortValues[si] = thro.index;
			super.byteValues [si++] = 6;
			// keep just the base name, without the '.speed' suffix
			if (thro.value != null && !thro.value.startsWith("spare")) {
				if (thro.value.endsWith(".speed")) {
					// Removes the last six characters, so "abc.speed" becomes "abc".
					signalNames[ni++] = thro.value.substring(0, thro.value.length()-6);
				} else {
					signalNames[ni++] = thro.value;
				}
			} else {
				signalNames[ni++] = null;
			}
		}

		QtuOutputByte outByte;
		for (i=8; i<12; i++) {
			outByte = (QtuOutputByte) getChildAt(i);
			for (int bit=0; bit<outByte.getChildCount(); bit++) {
				SignalNode sig = (SignalNode) outByte.getChildAt(bit);
				super.shortValues[si] = sig.signalIndex;
				super.byteValues[si++] = sig.kind;
				if (sig.value != null && !sig.value.startsWith("spare")) {
					signalNames[ni++] = sig.value;
				} else {
					signalNames[ni++] = null;
				}
			}
		}
		
		for (i=12; i<16; i++) {
			MergInputByte inByte = (MergInputByte) getChildAt(i);
			for (int bit=0; bit<inByte.getChildCount(); bit++) {
				SignalNode sig = (SignalNode) inByte.getChildAt(bit);
				shortBuffer[bi++] = sig.signalIndex;
				signalNames[ni++] = sig.value;
			}
		}
		configPath = null;
		// intValue is 1-based, so value 1 selects element 0 of qtuConfigFiles.
		if (SymbolTable.qtuConfigFiles != null && super.intValue <= SymbolTable.qtuConfigFiles.size()) {
			configPath = (String) SymbolTable.qtuConfigFiles.get(super.intValue - 1);
		}
		if (configPath != null) {
			recompile();
		}
	}
	
	/**
	 * Download is enabled and the node highlighted only when both images exist and any of bytes 1
	 * to 511 differ. Byte 0 is not compared.
	 */
	public void updateDownloadState() {
		boolean need = false;
		if (compiledCode != null && eeprom != null) {
			for (int i=1; i<512; i++) {
				if (eeprom[i] != compiledCode[i]) {
					need = true;
					break;
				}
			}
		}
		downloadItem.setEnabled(need);
		setHighlighted(need);
	}

	public int getSignalWidth() {
		return 16;
	}
	
	public int getOutputCount() {
		return 16;
	}

	// -------------------------------------------------------------------------------
 	// what follows deals with the protocol to read and write the EEPROM
	// the write begins when the user clicks Download
	// -------------------------------------------------------------------------------

	private void fillEepromRead() {	// builds an EEPROM read request
		// Asks for at most 13 bytes. 512 = 39 x 13 + 5, so a full read takes 40 requests, and the
		// last one, at address 507, asks for 5 bytes.
		int length = 512 - eepromAddr;
		if (length > 13) length = 13;
		byteBuffer[15] = (byte) (eepromAddr >> 8);
		byteBuffer[14] = (byte) (eepromAddr & 0xff);
		byteBuffer[0] = (byte) (0x20 | length);		// read length in four LSB
	}
	
	private boolean handleEepromRead(byte msg[], int offset) {
		// The reply carries the address in its first two bytes, the data from the third byte on,
		// and the length in the low nibble of its last byte.
		int addr = (msg[offset]<<8)  | (msg[offset+1] & 255);
		int length = msg[offset+15] & 0xf;
		if (length < 1 || length > 13) {
			System.out.println("HandleReadEeprom addr="+addr+"/"+eepromAddr+", length="+length);
			// A length outside 1 to 13 returns true, the same result decode gives for an unknown
			// message type.
			return true;
		}
		// A wrong address leaves eepromAddr unchanged, so the next read request asks for the same
		// chunk again.
		if (addr != eepromAddr || addr+length > 512) {
			return false;
		}
		eepromAddr += length;
		System.arraycopy(msg, offset+2, eepromBuffer, addr, length);
		if (eepromAddr >= 512) {
			eepromReading = false;
			// The finished buffer becomes the eeprom image and the field is cleared, so the next
			// read needs setEepromActive to allocate a new buffer.
			eeprom = eepromBuffer;
			// if they're open already, update its content
			if (eepromHexWindow != null) {
				JTextArea pa = (JTextArea) eepromHexWindow.panel;
				pa.setText(dumpHex(eeprom).toString());
				pa.setCaretPosition(0);
			}
			if (eepromDecodeWindow != null) {
				JTextArea pa = (JTextArea) eepromDecodeWindow.panel;
				pa.setText(decodeEeprom(eeprom).toString());
				pa.setCaretPosition(0);
			}
			eepromBuffer = null;
			updateDownloadState();	// based on whether compile done, and content
			showRamItem.setEnabled(true);
			dumpEepromItem.setEnabled(true);
			decodeEepromItem.setEnabled(true);
		}
		return false;
	}

	/** Started by user clicking the 'Download' menu item in the popup menu for this node. */
	public void startEepromWrite() {
		eepromAddr = 0;
		errorCount = 0;
		if (compiledCode != null) {
			eepromWriting = true;
		}
	}

	private void fillWriteBuffer() {
		int length = 512 - eepromAddr;
		if (length > 13) length = 13;
		byteBuffer[15] = (byte) (eepromAddr >> 8);
		byteBuffer[14] = (byte) (eepromAddr & 0xff);
		for (int i=0; i < length; i++) {
			// Data is placed in reverse order: with 13 bytes at address 0, compiledCode[0] goes to
			// byte 13 and compiledCode[12] to byte 1, so byte 0 stays free for the header.
			byteBuffer[13-i] /* last->first */ = compiledCode[eepromAddr+i];
		}
		byteBuffer[0] = (byte) (0x10 | length);		// write length in four LSB
		TraceOutput.println("Write "+eepromAddr);
	}
	
	/**
	 * The board echoes the written chunk in forward order from the third byte. The cursor moves
	 * past each matching byte and stops at the first mismatch, so the next write resends from
	 * there. Example: a mismatch at byte 5 of the chunk at 0 leaves eepromAddr at 5.
	 */
	private boolean handleEepromWrite(byte msg[], int offset) {
		int addr = (msg[offset]<<8)  | (msg[offset+1] & 255);
		int lenFlags = msg[offset+15] & 0xf;
		StringBuffer sb = new StringBuffer(80);
		sb.append("Written msg: ");
		for (int i=0; i<16; i++) {
			sb.append(" ");
			sb.append(Integer.toHexString(0x1100+msg[offset+i]).substring(2));
		}
		TraceOutput.println(sb);
		if (lenFlags < 1 || lenFlags > 13) {
			return true;
		}
		if (addr != eepromAddr || addr+lenFlags > 512) {
			return false;
		}
		for (int i=0; i<lenFlags; i++) {
			if (msg[offset+2+i] != compiledCode[addr+i]) {
				errorCount++;
				break;
		 	}
			eepromAddr++;
		}
		if (eepromAddr >= 512) {
			eepromWriting = false;
			// A completed write starts a fresh full read, which refreshes eeprom and the Download
			// state.
			setEepromActive(true);
		}
		return lenFlags == 0;
	}

	// variants of byte readers for RAM access 
	private void fillRamRead() {
		// RAM is read from address 96 up to 528, 13 bytes at a time.
		int length = 528 - ramAddr;
		if (length > 13) length = 13;
		byteBuffer[15] = (byte) (ramAddr >> 8);
		byteBuffer[14] = (byte) (ramAddr & 0xff);
		byteBuffer[0] = (byte) (0x30 | length);		// read RAM length in four LSB
	}
	
	private boolean handleRamRead(byte msg[], int offset) {
		int addr = (msg[offset]<<8)  | (msg[offset+1] & 255);
		int length = msg[offset+15] & 0xf;
		if (length < 1 || length > 13) {
			System.out.println("HandleReadRam addr="+addr+"/"+eepromAddr+", length="+length);
			return true;
		}
		if (addr != ramAddr || addr+length > 528) {
			return false;
		}
		ramAddr += length;
		// RAM is read from address 96 onwards
		System.arraycopy(msg, offset+2, ramBuffer, addr-96, length);
		if (ramAddr >= 528) {
			// if it's open already, update its content
			if (ramWindow != null) {
				ramWindow.setContents(ramBuffer);
			}
			// Wrapping to 96 after each full pass keeps RAM polling for as long as ramActive stays
			// true.
			ramAddr = 96;
		}
		return false;
	}

	/**
	 * While a transfer is active, calls alternate. The first call sets pollPhase and sends a
	 * normal message; the next sends the transfer request and resets pollPhase to 0.
	 */
	public byte[] encode(Block[] block) {
		long[] speeds = block[6].values;
		short dIndex =0;
		int ofs=15;
		// while a transfer is active, every other poll carries a transfer message
		if (eepromWriting && pollPhase == 0x10) {
			fillWriteBuffer();
			pollPhase = 0;
			return byteBuffer;
		} else if (eepromReading && pollPhase == 0x20) {
			fillEepromRead();
			pollPhase = 0;
			return byteBuffer;
		} else if (ramActive && pollPhase == 0x30) {
			fillRamRead();
			pollPhase = 0;
			return byteBuffer;
		} else if (eepromWriting) {
			pollPhase = 0x10;
		} else if (eepromReading) {
			pollPhase = 0x20;
		} else if (ramActive) {
			pollPhase = 0x30;
		}
		// Each throttle fills three bytes going down from byte 15, so bytes 15 to 4 hold
		// throttles. An unassigned throttle sends zeros but still advances dIndex, so output bits
		// always start at slot 4.
		for (int i=0; i<4; i++) {
			if (super.shortValues[dIndex] >= 0) {
				short sIndex = super.shortValues[dIndex];
				byte speed = (byte) speeds[sIndex];
				byte b;
				// Example: speed 10 gives (10 << 1) + (10 >> 1) = 20 + 5 = 25.
				b = (byte) ((speed << 1) + (speed >> 1));
				byteBuffer[ofs--] = b;
				// Bit 2 is always set, and bits 3, 4 and 5 to 7 come from the three values that
				// follow the speed.
				b = (byte) (4L |
							(speeds[sIndex+1] & 1L) << 3 |
							(speeds[sIndex+2] & 1L) << 4 |
							(speeds[sIndex+3] & 7L) << 5);
				byteBuffer[ofs--] = b;
				
				byteBuffer[ofs--] = 0;
				dIndex++;
			} else {
				byteBuffer[ofs--] = 0;
				byteBuffer[ofs--] = 0;
				byteBuffer[ofs--] = 0;
				dIndex++;
			}
		}
		// Output bits 0 to 7 go to byte 3, 8 to 15 to byte 2, 16 to 23 to byte 1 and 24 to 27 to
		// the low nibble of byte 0. The upper nibble of byte 0 stays 0, unlike the 0x10, 0x20 and
		// 0x30 headers of transfer requests.
		for (int i=0; i<4; i++) {
			int num = i!=3? 8 : 4;
			int bit = 1;
			byte b = 0;
			for (int j=0; j<num; j++) {
				if (shortValues[dIndex] >= 0 &&
					block[super.byteValues[dIndex]].getValueAsInt(shortValues[dIndex]) != 0) {
					b |= bit;
				}
				dIndex++;
				bit <<= 1;
			}
			byteBuffer[ofs--] = b;
		}
		return byteBuffer;
	}

	/**
	 * A type 0 reply carries four 3-byte channels at bytes 0, 3, 6 and 9 and the input bits at
	 * bytes 12 to 15. Every reply, handled or not, is counted by cpuMonitor with its type and
	 * result.
	 */
	public boolean decode(byte[] msg, int offset, SerialDevice dev) {
		boolean ok = false;
		// message type is in the upper nibble of the last byte
		int msgType = msg[offset+15] & 0xf0;
		switch (msgType) {
		case 0x10:
			ok = handleEepromWrite(msg, offset);
			break;
		case 0x20:
			ok = handleEepromRead(msg, offset);
			break;
		case 0x30:
			ok = handleRamRead(msg, offset);
			break;
		case 0:
			handleChannel(0, msg, offset, dev);
			handleChannel(1, msg, offset+3, dev);
			handleChannel(2, msg, offset+6, dev);
			handleChannel(3, msg, offset+9, dev);
			dev.decodeBits(msg[offset+12], 0, 7);
			dev.decodeBits(msg[offset+13], 0, 7);
			dev.decodeBits(msg[offset+14], 0, 7);
			// The last byte passes 3 instead of 7 because its upper nibble carries the message
			// type.
			dev.decodeBits(msg[offset+15], 0, 3);
			break;
		default:
			System.out.println("QTU message type: "+Integer.toHexString(0x1000+msgType).substring(2));
			ok = true;
		}
		cpuMonitor.countMessage(msgType, ok);
		return ok;
	}

	/**
	 * The first byte is passed on from bit 3 up. Its low three bits choose a subtype, and only
	 * subtype 4 is used: it forwards the other two bytes, unsigned, to cpuMonitor for this
	 * channel.
	 */
	private void handleChannel(int index, byte msg[], int offset, SerialDevice dev) {
		byte b1 = msg[offset];
		byte b2 = msg[offset+1];
		byte b3 = msg[offset+2];
		dev.decodeBits(b1,3,7);
		switch (b1 & 7) {
		case 4:
			cpuMonitor.handleMessage(index, b2&255, b3&255);
			break;
		}
	}

	/**
	 * Rebuilds the transient state after default deserialization. The menu items stay null until
	 * findMenuItems runs.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		initState();
	}

}
