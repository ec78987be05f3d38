package tcc.Qtu;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PipedReader;
import java.io.PipedWriter;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

import tcc.App.MyMenuBar;
import tcc.App.TbDesktop;
import tcc.Engine.SymbolTable;
import tcc.GUI.PersistGui;
import tcc.GUI.TraceOutput;
import tcc.Serial.Qtu;

import unnamed.AppState;
import unnamed.ExtensionFilter;
import unnamed.FileOpenFilter;
import unnamed.LogWindow;
import unnamed.CompileThread;
import unnamed.SymbolListener;
import unnamed.TextPrinter;
import unnamed.ToolWindow;

/**
 * Editor window for a QTU configuration script. It is linked to the Qtu node in the tree
 * and shows the script text with line numbers above the compiler messages.
 */
public class Script extends JEditorPane implements ActionListener, ItemListener, DocumentListener, SymbolListener {
  /** The QTU tree node that owns this editor */
  private final Qtu qtu;
  /** Number of the QTU, used to find its script file */
  private int qtuNo;
  /** The window holding this editor */
  private ToolWindow win;
  private JSplitPane splitPane;
  /** Lower area for diagnostic messages */
  private JTextArea infoSection;
  /** copy of the owning qtu's name */
  private String qtuName;
  /** The name of the file from which this script was loaded (if any). */
  private String fileName;
  private boolean isChanged;
  private boolean decodeOutput = false;
  private JScrollPane topScrollPane;
  private JPanel topRowHeader;
  /**
   * Fixed-width font for the script, its line numbers and the messages.
   */
  public static Font monoFont = new Font("Courier", Font.PLAIN, 12);

  public Script(String name, Qtu qtu, int qtuNo) {
    this.qtuName = name;
    this.qtu = qtu;
    this.qtuNo = qtuNo;
    fileName = null;
    // The file list is indexed from zero while QTU numbers start at one, so QTU 3 takes entry 2; a
    // qtuNo of 0 or less would fail here.
    if (SymbolTable.qtuConfigFiles!= null && qtuNo <= SymbolTable.qtuConfigFiles.size()) {
      fileName = (String) SymbolTable.qtuConfigFiles.get(qtuNo - 1);
    }
    Object[][][] menu = new Object[][][]{
        {{"File","Menu to read and write files"},{"New",new Integer(KeyEvent.VK_N),"Create a new config for this QTU"},{"Open",new Integer(KeyEvent.VK_O),"Open an existing QTU config file"},{"Save",new Integer(KeyEvent.VK_S),"Save current config file to disk"},{"Save As...","Save a copy of this config to a new file"},{"Close",new Integer(KeyEvent.VK_W),"Close this window"}}, 
        {{"Edit","Edit this QTU script text"},{"Cut",new Integer(KeyEvent.VK_X),"Remove selected text to clipboard"},{"Copy",new Integer(KeyEvent.VK_C),"Copy selected text to clipboard"},{"Paste",new Integer(KeyEvent.VK_V),"Paste text from clipboard at insertion point"}}, 
        {{"Build","Compile and download the script to its QTU"},{"Compile","Compile the script ready for download"},{"-Decode compiler output","Decode result back to equations, else show HEX"},{"Download","Download to QTU"}}, 
    };
    win = new TextPrinter(name, qtuName, this) {
      public void beforeClose() {
        getQtu(Script.this).scriptClosed();//tell the qtu its script editor is closed
      }
    };
    setFont(monoFont);
    topScrollPane = new JScrollPane(Script.this);
    // Row header that paints a line number beside each visible line of the script, 30 pixels wide.
    topRowHeader = new JPanel() {
      public Point tl;
      {
        tl = new Point(0,0);
        setPreferredSize(new Dimension(30,0));
      }
      public void paintComponent(Graphics g) {
        try {
          g.clearRect(0, 0, getWidth(), getHeight());
          g.setColor(Color.black);
          FontMetrics metrics = getFontMetrics(g.getFont());
          int lineHeight = metrics.getHeight();
          int ascent = metrics.getAscent();
          int leading = metrics.getLeading();
          int startOffset = 0;
          // The header scrolls with the editor, so the scroll bar value is the editor-space y of
          // the top visible line.
          int vp = getTopScrollPane(Script.this).getVerticalScrollBar().getValue();
          Element rootElement = getDocument().getDefaultRootElement();
          int lineCount = rootElement.getElementCount();
          tl.y = vp;
          // Finds the document offset at the top visible edge, used to pick the first line to
          // number.
          startOffset = viewToModel(tl);
          // Drawing stops one line past the bottom edge so that a partly visible last line still
          // gets its number.
          int y = vp + getHeight() + lineHeight;
          // Subtracting the scroll offset converts editor coordinates to header coordinates; the
          // leading is added to the ascent to place the baseline.
          int yd = ascent + leading - vp;
          int lineno = 0;
          while (rootElement.getElement(lineno).getStartOffset() < startOffset) lineno++;
          int startLineY = (int)modelToView(startOffset).getY();
          while(startLineY < y) {
            lineno++;
            String number = Integer.toString(lineno);
            g.drawString(number, 0, startLineY+yd);
            // lineno now equals the count of lines drawn, so reaching the element count means the
            // last line is done and getElement would run past the end.
            if (lineno >= lineCount) break;
            int p = rootElement.getElement(lineno).getStartOffset();
            startLineY = (int)modelToView(p).getY();
          }
        }
        catch(BadLocationException e){TraceOutput.print(e.getMessage());}
      }
    };
    topRowHeader.setFont(monoFont);
    topScrollPane.setRowHeaderView(topRowHeader);
    infoSection = new JTextArea(5, 60);
    infoSection.setFont(monoFont);
    infoSection.setEditable(false);
    JComponent ic = new JScrollPane(infoSection);
    ic.setFont(null);
    splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,true,topScrollPane,ic);
    splitPane.setResizeWeight(.6d);
    splitPane.setFont(null);
    ((JComponent)win.getContentPane()).add(splitPane);
    win.setMenuBar(new MyMenuBar(menu, this, this));
    win.addCloseListener();
    win.pack();
    win.resize(450, 500);
    if (fileName != null) {
      try (FileInputStream indata = new FileInputStream(fileName)) {
        win.setTitle(name + "  " + fileName);
        read(indata, null);
      } catch (IOException err) {
        setText(err.getMessage());
      }
    }
    // The listener is added only after the file is loaded, so loading does not mark the buffer as
    // changed.
    getDocument().addDocumentListener(this);
    isChanged = false;
    if (qtu.compiledCode != null) updateInfo();
    win.show();
  }
  
  public void actionPerformed(ActionEvent ev) {
    String cmd = ev.getActionCommand();
    if ("New".equals(cmd)) {
      // confirmDiscardChanges returns true on cancel, so the action runs only when it returns
      // false.
      if (!confirmDiscardChanges(true)) {
        fileName = null;
        setText("");
        win.setTitle(qtuName+": New configuration");
      }
    }
    else if ("Open".equals(cmd)) {
      if (!confirmDiscardChanges(true)) {
        FileOpenFilter filter = new FileOpenFilter("cnf", "Select a QTU configuration file");
        File f = filter.chooseFile(AppState.dataFile, TbDesktop.desktopPane);
        if (f != null) {
          try (FileInputStream indata = new FileInputStream(f)) {
            fileName = f.getPath();
            win.setTitle(qtuName+"  "+fileName);
            read(indata,null);
            // read has put in a new document, which needs the listener as well
            getDocument().addDocumentListener(this);
          }
          catch (IOException err) {
            setText(err.getMessage());
          }
          // Also cleared after a failed read, since the error text put into the editor has set the
          // flag.
          isChanged = false;
        }
      }
    }
    else if ("Save".equals(cmd)) {
      try {
        // Writes to fileName with no prompt; when no file is loaded, the FileWriter call fails and
        // the exception branch reports it.
        OutputStreamWriter out = new FileWriter(fileName);
        AbstractDocument doc = (AbstractDocument) getDocument();
        getEditorKit().write(out, doc, 0, doc.getLength());
        out.close();
        // Cleared only once written, so a failed save keeps the unsaved changes warning.
        isChanged = false;
      }
      catch (Exception ex) { 
        TraceOutput.print(ex.getMessage());
        LogWindow.showWindow();
        AppState.toolkit.beep(); 
      }
    }
    else if ("Save As...".equals(cmd)) {
      JFileChooser ch = new JFileChooser(fileName);
      ch.setFileFilter(new ExtensionFilter("cnf", "QTU configuration script"));
      ch.setDialogTitle("Save QTU configuration script");
      int result = ch.showDialog(TbDesktop.desktopPane, "Save");
      if (result == JFileChooser.APPROVE_OPTION) {
        File f1 = ch.getSelectedFile();
        try {
          OutputStreamWriter out = new FileWriter(f1);
          AbstractDocument doc = (AbstractDocument) getDocument();
          getEditorKit().write(out, doc, 0, doc.getLength());
          out.close();
          fileName = f1.getPath();
          win.setTitle(qtuName+"  "+fileName);
          isChanged = false;
        }
        catch (Exception ex) {
          TraceOutput.print(ex.getMessage());
          LogWindow.showWindow();
          AppState.toolkit.beep();
        }
      }
    }
    else if ("Close".equals(cmd)) {
      qtu.scriptClosed();//qtu remembers that script is closed
      win.close(this.createPersistQtu());
    }
    else if ("Cut".equals(cmd)) {
      cut();
    }
    else if ("Copy".equals(cmd)) {
      copy();
    }
    else if ("Paste".equals(cmd)) {
      paste();
    }
    else if ("Compile".equals(cmd)) {
      //feed the editor text to the compiler through a pipe
      try {
        // The writer runs on its own thread because the compiler reads the pipe on this thread;
        // writing both ends on one thread can fill the pipe buffer and block forever.
        final PipedWriter	out = new PipedWriter();
        PipedReader in = new PipedReader(out);
        new Thread() {
          public void run() {
            try {
              write(out);
              // Closing the writer gives the compiler end-of-input; on an IOException the compiler
              // gets no close from here.
              out.close();
            }
            catch (IOException e) {}
          }
        }.start();
        String name = fileName;
        // The name is only a label for compiler messages; with no file it reads as "null".
        if (isChanged) name += " (modified)";
        // as Qtu.recompile does, the compiler is given the current input signal indexes
        qtu.savedPinIndexes = qtu.shortBuffer;
        CompileThread.enqueue(name, in, qtu, this);
      }
      catch(IOException e) {
        e.printStackTrace();
        infoSection.setText(e.getMessage());
      }
    }
    else if ("Download".equals(cmd)) {
      qtu.startEepromWrite();
    }
    else System.err.println("Unknown QTU menu selection: "+cmd);
  }

  /**
   * Receives the result of a compilation and passes it to the owning Qtu
   * object
   * @param mem holds the compiled code, or null if not successful
   * @param syms holds the symbols, or null if not successful
   * @param errors holds errors, or null if mem is valid. Can hold warnings or info anyway
   */
  public void accept(byte[] mem, QtuSymbols syms, String errors) {
    // The qtu stores the three results and updates its menu before the view is refreshed, since
    // updateInfo reads them from the qtu.
    qtu.accept(mem, syms, errors);
    updateInfo();
  }
  
  /**
   * Called when the user checks or unchecks the 'decode compiler output' checkbox
   */
  public void itemStateChanged(ItemEvent ev) {
    // The state is flipped, not read from the checkbox, so it stays right only if every change of
    // the box calls this once.
    decodeOutput = (!decodeOutput);//check box state changed
    if (qtu.compiledCode != null) updateInfo();
  }
  /**
   * Display the compile errors, or the compiled code either decoded or as hex
   */
  public void updateInfo() {
    infoSection.setText("");
    // A null compiledCode means the compile failed, so the error text is shown instead of code.
    if (qtu.compiledCode == null) infoSection.setText(qtu.compileErrors);
    else {
      if (this.decodeOutput) {
        StringBuffer txt = qtu.decodeEeprom(qtu.compiledCode);
        infoSection.setText(txt.toString());
      }
      else {
        StringBuffer txt = qtu.dumpHex(qtu.compiledCode);
        infoSection.setText(txt.toString());
      }
    }
    // Scrolls the messages back to the top after each refresh.
    infoSection.setCaretPosition(0);
  }

  /**
   * Asks the user what to do with unsaved changes.
   * @return true if the user cancelled, false to go on
   */
  public boolean confirmDiscardChanges(boolean mayCancel) {
    // An unchanged buffer never prompts and is treated as not cancelled.
    if (isChanged == false) return false;
    boolean done = false;
    // Loops until yes or no; a closed dialog returns neither and asks again, or returns
    // CANCEL_OPTION when mayCancel lets it cancel.
    while (done == false) {
      String myMessage[] = { "The buffer has changed data in it",
          "do you want to save the buffer", "or discard changes ?" };
      int opCode = JOptionPane.showInternalConfirmDialog(win.component, myMessage, 
          "Unsaved changes warning", mayCancel ? JOptionPane.YES_NO_CANCEL_OPTION
              : JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
      done = false;
      if (opCode == JOptionPane.YES_OPTION) {
        // Yes saves the buffer as Save does, or Save As when it has no file; a save that failed
        // or was cancelled asks again.
        if (fileName == null) {
          actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Save As..."));
        } else {
          actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Save"));
        }
        done = !isChanged;
      }
      else if (opCode == JOptionPane.NO_OPTION) done = true;//just exit - the changes are discarded
      else if (opCode == JOptionPane.CANCEL_OPTION) return true;
    }
    return false;
  }
  
  public void refreshWindow() {
    win.show();
  }

  public void changedUpdate(DocumentEvent e) {
    isChanged = true;
  }
  public void removeUpdate(DocumentEvent e) {
    isChanged = true;
  }
  public void insertUpdate(DocumentEvent e) {
    isChanged = true;
  }

  public PersistQTU createPersistQtu() {
    return new PersistQTU(this);
  }
  
  /**
   * Static accessors let the anonymous classes and PersistQTU reach the private fields.
   */
  public static Qtu getQtu(Script script) {
    return script.qtu;
  }

  public static JScrollPane getTopScrollPane(Script script) {
    return script.topScrollPane;
  }

  public static ToolWindow getWindow(Script script) {
    return script.win;
  }

  public static String getFileName(Script script) {
    return script.fileName;
  }

  /**
   * Saves the QTU config edit window location and size, and filename.
   * @see tcc.GUI.PersistGui
   */
  public static class PersistQTU extends PersistGui {
    public String fileName;//maybe null

    public PersistQTU(Script owner) {
      super(Script.getWindow(owner).component);
      fileName = Script.getFileName(owner);
    }
  }
}
