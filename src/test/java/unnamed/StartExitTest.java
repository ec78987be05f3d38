package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tcc.App.TbDesktop;

/**
 * Start and exit: the program itself, started in a child JVM in a temp folder, then File > Exit; the
 * next start with no script restores it; with neither script nor store it says so.
 */
public class StartExitTest
{
    /**
     * The child's main: TbDesktop.main, then at "Ready" the title and the open windows are
     * printed (to stdout.txt), View > Variables is opened and File > Exit pressed.
     */
    public static class Child
    {
        public static void main (String[] args) throws Exception
        {
            TbDesktop.main(args);
            // Polls with no limit of its own. The parent's 60 s wait bounds it.
            while (!"Ready".equals(AppState.runState.getStatus()))
                Thread.sleep(50);
            // The windows are read on the event thread before Variables opens, so open lists only
            // what the start restored.
            SwingUtilities.invokeAndWait(() -> {
                ArrayList open = new ArrayList();
                for (int i = 0; i < ToolWindow.windows.size(); i++)
                    open.add(((ToolWindow) ToolWindow.windows.get(i)).title);
                System.out.println("title=" + TbDesktop.instance.getTitle() + ", open=" + open);
                TbDesktop.instance.menuBar.findMenu("View").findItem("Variables").doClick(0);
            });
            // Exit is queued after Variables has opened, so the saved state includes that window,
            // which the next start reopens.
            SwingUtilities.invokeLater(() -> TbDesktop.instance.menuBar.findMenu("File").findItem("Exit").doClick(0));
        }
    }

    /**
     * Runs the child in dir; gives what it printed to the console and to stdout.txt.
     */
    static String start (File dir, String... args) throws Exception
    {
        ArrayList command = new ArrayList();
        // Same JVM and class path as the test, so the child finds Child and the program's classes.
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(Child.class.getName());
        for (String arg : args)
            command.add(arg);
        // Errors are merged into the console text. Reading to the end before waitFor keeps the
        // child from blocking on a full pipe.
        Process child = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String console = new String(child.getInputStream().readAllBytes());
        // Fails with the console text if the child has not ended within 60 s.
        assertTrue(child.waitFor(60, TimeUnit.SECONDS), console);
        File out = new File(dir, "stdout.txt");
        // With no stdout.txt, only the console text is returned.
        return console + (out.exists() ? Files.readString(out.toPath()) : "");
    }

    @Test
    public void exitSavesAndTheNextStartRestores (@TempDir File dir) throws Exception
    {
        File script = new File(dir, "run.tcl");
        Files.writeString(script.toPath(), "Variables:\nCount\nActions:\nwhen Count = 1 do Count = 2\n");
        String out = start(dir, "-t", "-t", "-t", "-noserial", "run.tcl");
        assertTrue(out.contains("title=Tcc: run.tcl, open=[]"), out);
        assertTrue(new File(dir, "tcc.tcp").canRead(), out);
        // Both stores are written by Exit: tcc.tcp and one named after the script.
        assertTrue(new File(dir, "run.tcp").canRead(), out);
        // -t three times lists the program in the log, which Exit writes to tcc.log
        assertTrue(Files.readString(new File(dir, "tcc.log").toPath()).contains("Total program"), out);

        // with a fault added, the last script is compiled again and the window reopened
        Files.writeString(script.toPath(), "when Count ? 1 do Count = 3\n", StandardOpenOption.APPEND);
        // With no script argument, the script comes from tcc.tcp.
        out = start(dir, "-noserial");
        assertTrue(out.contains("title=Tcc: run.tcl (errors during compilation), open=["), out);
        assertTrue(out.contains("Variable]"), out);

        File empty = new File(dir, "empty");
        empty.mkdir();
        // The empty folder has neither a script nor a store.
        out = start(empty, "-noserial");
        assertTrue(out.contains("Don't know what script file to read"), out);
    }
}
