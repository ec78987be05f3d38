package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tcc.App.MyMenuBar;
import tcc.App.TbDesktop;
import tcc.GUI.TraceOutput;
import tcc.Qtu.Script;
import tcc.Serial.MergInterfaceNode;
import tcc.Serial.MergStack;
import tcc.Serial.MyTreeNode;
import tcc.Serial.Qtu;

/**
 * A QTU interface made in the Network tree compiles the program named in the script's QtuConfigs
 * (NetworkRig.SCRIPT); with the network started against the stand-in, Download writes the code to
 * the QTU's EEPROM and reads it back. The decode names its input pins; its Script window opens,
 * edits and saves a program.
 */
public class QtuDownloadTest
{
    static NetworkRig rig;
    static Qtu qtu;

    /** Configure > Network > New interface > QTU: its QTU, once it has compiled its program. */
    @BeforeAll
    static void start() throws Exception
    {
        rig = new NetworkRig();
        new TimeClock().start();
        AppState.runState.start();
        NetworkRig.choose(AppState.serialRoot.getLastChild(), "QTU");
        MergInterfaceNode node = (MergInterfaceNode) AppState.serialRoot.getChildAt(0);
        qtu = (Qtu) ((MergStack) node.stacks.getChildAt(0)).getChildAt(0);
        // Picking a's path in the port node's popup puts the interface on Tcc's end of the pty.
        NetworkRig.choose(node.port.portName, rig.a.toString());
        // On timeout the message shows the compile's errors.
        assertTrue(NetworkRig.waitFor(() -> qtu.compiledCode != null, 5000), qtu.compileErrors);
    }

    @AfterAll
    static void stop() throws Exception
    {
        rig.stop();
    }

    @Test
    public void downloadWritesTheCodeAndReadsItBack() throws Exception
    {
        // Written by the rig's reader thread while read here.
        List<String> lines = new CopyOnWriteArrayList<>();
        rig.device("QTU", "QTU", lines);
        // decode EEPROM turns the code back into the program's statements
        String decoded = qtu.decodeEeprom(qtu.compiledCode).toString();
        assertTrue(decoded.contains("\n016: fa 02 47     count += 2\n"), decoded);
        assertTrue(decoded.contains("\n01f: 15 07        if !flag goto 028\n"), decoded);
        assertTrue(decoded.contains("\n042: ff           end \"demo\"\n"), decoded);

        SwingUtilities.invokeAndWait(() -> AppState.serialRoot.notifyInterfaces("Start network"));
        // the first EEPROM read finds the stand-in's blank EEPROM, so a download is due
        assertTrue(NetworkRig.waitFor(() -> qtu.highlighted, 10000), lines.toString());
        NetworkRig.choose(qtu, "Download");
        // written 13 bytes a frame, then read back; byte 0 is the compile's tag
        assertTrue(NetworkRig.waitFor(() -> !qtu.highlighted
            && Arrays.equals(qtu.compiledCode, 1, 512, qtu.eeprom, 1, 512), 20000));
        // 507 is 39 frames of 13 bytes; the last frame holds the 5 bytes left of the 512.
        assertTrue(lines.contains("QTU EEPROM written at 507, 5 bytes"), lines.toString());
        SwingUtilities.invokeAndWait(() -> AppState.serialRoot.notifyInterfaces("Stop network"));
    }

    @Test
    public void decodeNamesTheSensorsOnTheInputPins() throws Exception
    {
        // the throttles' detect pins made spares: Block1..3 move on to the QTU's input pins
        for (int i = 1; i < 8; i += 2)
            for (int pin = 0; pin < 5; pin++)
                NetworkRig.choose(qtu.getChildAt(i).getChildAt(pin), "Spare");
        assertEquals("Block3", ((MyTreeNode) qtu.getChildAt(12).getChildAt(2)).value);
        // Block2 and Block3 of the second input kind, as "Block2 #, Block3 #" in the script
        AppState.setInput(new byte[] {0, 1, 1});
        // each spare recompiles, and Recompile stays disabled until that compile is done
        assertTrue(NetworkRig.waitFor(() -> !CompileThread.running, 5000));
        NetworkRig.choose(qtu, "Recompile");
        // Byte 5 holds the kinds of input pins 0 to 3, two bits each: Block2 and Block3 of kind 1
        // on pins 1 and 2 give 0x04 + 0x10 = 0x14.
        assertTrue(NetworkRig.waitFor(() -> qtu.compiledCode != null && qtu.compiledCode[5] == 0x14, 5000));
        String decoded = qtu.decodeEeprom(qtu.compiledCode).toString();
        assertTrue(decoded.contains("ms: Block1\n") && decoded.contains("ms: Block2, Block3\n"), decoded);
    }

    @Test
    public void jobQueuedAsTheCompilerFinishesIsCompiled() throws Exception
    {
        assertTrue(NetworkRig.waitFor(() -> !CompileThread.running, 5000));
        // the compiler thread, finding the queue empty, waits there a moment while a job is queued
        CountDownLatch empty = new CountDownLatch(1), queued = new CountDownLatch(1);
        // The real queue is put back in finally so the other tests use it.
        ArrayList before = CompileThread.queue;
        // This size() makes only the compiler thread pause when it sees an empty queue, until the
        // second job is queued or 1 s passes, so a job arrives just as the thread finishes.
        CompileThread.queue = new ArrayList() {
            public int size()
            {
                int n = super.size();
                if (n == 0 && Thread.currentThread() instanceof CompileThread)
                {
                    empty.countDown();
                    try
                    {
                        queued.await(1, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                return n;
            }
        };
        try
        {
            List<String> done = new CopyOnWriteArrayList<>();
            CompileThread.enqueue("first", new StringReader("end\n"), qtu, (code, symbols, errors) -> done.add("first"));
            // The compiler thread has seen an empty queue and is held in size().
            assertTrue(empty.await(5, TimeUnit.SECONDS));
            CompileThread.enqueue("second", new StringReader("end\n"), qtu, (code, symbols, errors) -> done.add("second"));
            queued.countDown();
            // Both callbacks ran: the job queued during the pause was not lost.
            assertTrue(NetworkRig.waitFor(() -> done.size() == 2, 5000), done.toString());
        }
        finally
        {
            CompileThread.queue = before;
        }
    }

    static <T> T find(Container c, Class<T> kind)
    {
        for (Component x : c.getComponents())
        {
            if (kind.isInstance(x))
                return kind.cast(x);
            // Depth first; the first match in component order is returned.
            T inner = x instanceof Container ? find((Container) x, kind) : null;
            if (inner != null)
                return inner;
        }
        return null;
    }

    /**
     * Picks a menu item of the Script window, as a click does, and gives the dialog it opens: the
     * file chooser, the unsaved changes warning, or null when none comes up.
     */
    static Object pick(Script script, String menu, String item) throws Exception
    {
        // invokeLater, not invokeAndWait: the item may open a modal dialog, and invokeAndWait
        // would not return until it closed.
        SwingUtilities.invokeLater(() -> ((MyMenuBar) Script.getWindow(script).internalFrame.getJMenuBar())
            .findMenu(menu).findItem(item).doClick(0));
        // Save is taken to open no dialog, so the click is only let run.
        if ("Save".equals(item))
        {
            SwingUtilities.invokeAndWait(() -> {});
            return null;
        }
        return dialog(Object.class);
    }

    /** The file chooser or the unsaved changes warning up, of that kind, or null when none comes up. */
    static Object dialog(Class kind) throws Exception
    {
        Object[] dialog = new Object[1];
        NetworkRig.waitFor(() -> {
            try
            {
                SwingUtilities.invokeAndWait(() -> {
                    // The warning is looked for inside the desktop pane, the file chooser in a
                    // separate JDialog.
                    JOptionPane warning = find(TbDesktop.desktopPane, JOptionPane.class);
                    if (kind.isInstance(warning))
                        dialog[0] = warning;
                    for (Window w : Window.getWindows())
                        if (w.isShowing() && w instanceof JDialog && kind.isInstance(find((JDialog) w, JFileChooser.class)))
                            dialog[0] = find((JDialog) w, JFileChooser.class);
                });
            }
            catch (Exception e)
            {
            }
            // False while nothing is up, so waitFor polls for up to 2 s; dialog[0] stays null if
            // nothing comes.
            return dialog[0] != null;
        }, 2000);
        return dialog[0];
    }

    static void type(Script script, String text) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            script.setCaretPosition(0);
            // The caret is at 0 with no selection, so each edit goes in front; the saved files
            // read newest edit first.
            script.replaceSelection(text);
        });
    }

    /** The file chooser's Open on file. */
    static void open(Object chooser, File file) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            ((JFileChooser) chooser).setSelectedFile(file);
            ((JFileChooser) chooser).approveSelection();
        });
    }

    @Test
    public void scriptEditorWarnsOfEditsNotSaved(@TempDir File dir) throws Exception
    {
        // The dialogs are looked for in TbDesktop.desktopPane, so a desktop must exist.
        if (TbDesktop.desktopPane == null)
            TbDesktop.instance = new TbDesktop("Tcc");
        File file = new File(dir, "sub/other.cnf");
        file.getParentFile().mkdir();
        Files.writeString(file.toPath(), "end\n");
        // the QTU's Script opens its program, examples/example.cnf
        NetworkRig.choose(qtu, "Script");
        Script found = null;
        // The last window whose printComponent is a Script is taken.
        for (int i = 0; i < ToolWindow.windows.size(); i++)
            if (ToolWindow.windows.get(i) instanceof TextPrinter && ((TextPrinter) ToolWindow.windows.get(i)).printComponent instanceof Script)
                found = (Script) ((TextPrinter) ToolWindow.windows.get(i)).printComponent;
        Script script = found;
        assertTrue(script.getText().startsWith("define count = index7;"));

        // File > Open of a file in another folder, an edit, File > Save writes that file
        open(pick(script, "File", "Open"), file);
        type(script, "define count = index7;\n");
        pick(script, "File", "Save");
        assertEquals("define count = index7;\nend\n", Files.readString(file.toPath()));

        // an edit of the opened file is not dropped by the next Open without a warning; Yes saves it
        type(script, "count = 1;\n");
        Object warning = pick(script, "File", "Open");
        assertTrue(warning instanceof JOptionPane, "no warning");
        // invokeLater: after Yes, the save and then the file chooser follow on the event thread,
        // and the chooser's modal loop would hold invokeAndWait.
        SwingUtilities.invokeLater(() -> ((JOptionPane) warning).setValue(JOptionPane.YES_OPTION));
        open(dialog(JFileChooser.class), file);
        assertEquals("count = 1;\ndefine count = index7;\nend\n", Files.readString(file.toPath()));

        // nor by Open after a Save that failed: the file's folder is gone
        type(script, "count = 2;\n");
        file.delete();
        // With the file and its folder gone, the Save below fails.
        file.getParentFile().delete();
        pick(script, "File", "Save");
        Object second = pick(script, "File", "Open");
        assertTrue(second instanceof JOptionPane, "no warning");
        // Cancel opens nothing more, so invokeAndWait returns.
        SwingUtilities.invokeAndWait(() -> ((JOptionPane) second).setValue(JOptionPane.CANCEL_OPTION));
        assertEquals("count = 2;\ncount = 1;\ndefine count = index7;\nend\n", script.getText());

        // File > New, then Save with no file name: the failure, which has no message, is logged
        Object third = pick(script, "File", "New");
        // No drops the edit, leaving a window with no file name.
        SwingUtilities.invokeAndWait(() -> ((JOptionPane) third).setValue(JOptionPane.NO_OPTION));
        int lines = TraceOutput.instance.getLineCount();
        pick(script, "File", "Save");
        assertTrue(TraceOutput.instance.getLineCount() > lines, "failed Save not logged");
    }
}
