package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import tcc.Serial.SerialTreePopup;
import tcc.Serial.SerialTreeRoot;

/**
 * What the network tests share: the program started on a small script with a socat pty pair
 * listed as ports, the popup menus of the tree, and the stand-in device.
 */
class NetworkRig
{
    static final String SCRIPT = "Controls: Lamp1, Lamp2\nSensors: Block1, Block2, Block3\n"
        + "QtuConfigs: \"examples/example.cnf\"\nActions:\n"
        + "when Block2 = true do Lamp2 = true\nwhen Block2 = false do Lamp2 = false\n";

    Path dir, a, b;
    Process socat, device;

    NetworkRig() throws Exception
    {
        this(SCRIPT);
    }

    /**
     * The pty pair (a is Tcc's side, b the device's), then what TbDesktop.main does with a script
     * of this text: the script's store, the loop, the compiled script, the tree, and the Network
     * window.
     */
    NetworkRig(String text) throws Exception
    {
        dir = Files.createTempDirectory("tcc-net");
        a = dir.resolve("A");
        b = dir.resolve("B");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
        // stopped even when the start below fails and stop() is never reached
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        // Waits up to 100 × 50 ms, about 5 s, for socat to make both links; if they never come the
        // constructor goes on and the port open fails later.
        for (int i = 0; i < 100 && !(Files.exists(a) && Files.exists(b)); i++)
            Thread.sleep(50);
        // Both ends are listed, joined by the platform's path separator, so the port popup offers
        // a by its path.
        System.setProperty("javax.comm.ports", a + File.pathSeparator + b);
        String script = dir.resolve("layout.tcl").toString();
        Files.write(dir.resolve("layout.tcl"), text.getBytes());
        AppState.load(script);
        AppState.runState = new Loop();
        assertEquals(0, ScriptParser.compileFile(script));
        AppState.serialRoot = new SerialTreeRoot();
        SwingUtilities.invokeAndWait(() -> TreeActions.show(true, "Network", true));
    }

    /**
     * Picks an item of a node's popup menu, as a click in the Network window does, and waits for
     * the signals to be assigned on the event thread.
     */
    static void choose(Object node, String item) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            for (Component c : ((SerialTreePopup) node).popupMenu.getComponents())
                if (item.equals(((JMenuItem) c).getText()))
                    ((JMenuItem) c).doClick(0);
        });
        // The empty call runs after anything the click itself queued on the event thread, so that
        // work is done when choose returns.
        SwingUtilities.invokeAndWait(() -> {});
    }

    /**
     * The stand-in on b, as README starts it; its output lines go to lines.
     */
    void device(String kind, String modules, List<String> lines) throws IOException
    {
        device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "stub.LayoutDevice", b.toString(), kind, modules)
            .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(device.getInputStream())))
            {
                // Lines are added on this thread while the test reads them, so callers pass a
                // CopyOnWriteArrayList.
                for (String line; (line = r.readLine()) != null; )
                    lines.add(line);
            }
            catch (IOException e)
            {
            }
        });
        // Daemon, so a device whose output never closes does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** A line typed into the stand-in. */
    void tell(String line) throws IOException
    {
        device.getOutputStream().write((line + "\n").getBytes());
        device.getOutputStream().flush();
    }

    static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException
    {
        // Polls every 20 ms and gives false only when the condition still fails after the
        // deadline.
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end)
                return false;
        return true;
    }

    void stop()
    {
        // runState is still null when the constructor failed before making the Loop.
        if (AppState.runState != null)
            AppState.runState.quitRequested = true;
        if (device != null)
            device.destroy();
        socat.destroy();
        // socat has ended before its links in dir are deleted.
        socat.onExit().join();
        try (Stream<Path> files = Files.walk(dir))
        {
            // Reverse order puts each file before its folder, so every folder is empty when
            // deleted.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        catch (IOException e)
        {
        }
    }
}
