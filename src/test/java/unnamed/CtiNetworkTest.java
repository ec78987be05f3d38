package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.comm.SerialPort;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tcc.Engine.SymbolTable;
import tcc.Serial.CtiInterfaceNode;
import tcc.Serial.MergInterfaceNode;
import tcc.Serial.MyTreeNode;
import tcc.Serial.SerialPortNode;
import tcc.Serial.TrainBrainModule;
import tcc.Serial.WatchmanModule;

/**
 * Start network on a CTI interface against the stand-in over a socat pty pair, with the
 * port settings, the output thread and an RPI-Z interface whose stack is empty, and the filter
 * levels on its inputs.
 */
public class CtiNetworkTest
{
    /**
     * Shared across tests; each test stops the network afterwards.
     */
    static NetworkRig rig;
    static List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    static CtiInterfaceNode cti;

    @BeforeAll
    static void start() throws Exception
    {
        rig = new NetworkRig();
        rig.device("CTI", "TrainBrain,Watchman", lines);
        new TimeClock().start();
        AppState.runState.start();
        AppState.runState.setEnabled(true);
        // Choosing on the last ("new") node adds the interface at index 0.
        NetworkRig.choose(AppState.serialRoot.getLastChild(), "CTI");
        cti = (CtiInterfaceNode) AppState.serialRoot.getChildAt(0);
        NetworkRig.choose(cti.port.portName, rig.a.toString());
        // a TrainBrain whose first input is a spare: the sensors move on by one pin
        NetworkRig.choose(cti.stack.getLastChild(), "TrainBrain");
        // Pin 0 of the first module is made a spare, so Block1 moves to pin 1.
        NetworkRig.choose(cti.stack.getChildAt(0).getChildAt(0), "Spare");
        assertTrue(NetworkRig.waitFor(() -> !lines.isEmpty(), 5000));
    }

    @AfterAll
    static void stop()
    {
        rig.stop();
    }

    @AfterEach
    void stopNetwork() throws Exception
    {
        // Stops the network and puts level 0 back to 30, so the 2000 set by one test does not hold
        // inputs in the next.
        NetworkRig.choose(cti.status, "Stop");
        int[] levels = AppState.filterData.level.clone();
        levels[0] = 30;
        AppState.filterData.setLevel(levels);
    }

    static int sensor(int index)
    {
        // The value at index in symbol table type 4, the sensors set from input pins.
        return SymbolTable.symbolTypes[4].getValueAsInt(index);
    }

    @Test
    public void scanFindsModulesPollsCarryBitsAndStopCloses() throws Exception
    {
        NetworkRig.choose(cti.status, "Start");
        assertEquals("Port opened", cti.status.getValue());
        // the scan added the stand-in's Watchman after the TrainBrain
        assertTrue(cti.stack.getChildAt(0) instanceof TrainBrainModule);
        assertTrue(cti.stack.getChildAt(1) instanceof WatchmanModule);
        // With pin 0 spare, Block2 sits at pin 2 and Lamp2 at pin 5.
        assertEquals("Block2", ((MyTreeNode) cti.stack.getChildAt(0).getChildAt(2)).value);
        assertEquals("Lamp2", ((MyTreeNode) cti.stack.getChildAt(0).getChildAt(5)).value);

        // Block2's pin goes up: the sensor follows, the rule sets Lamp2, and its pin reaches the wire
        rig.tell("0:2=1");
        assertTrue(NetworkRig.waitFor(() -> lines.contains("out 0 TrainBrain: 02  pins 01000000"), 5000));
        assertEquals(1, sensor(1));

        NetworkRig.choose(cti.status, "Stop");
        assertEquals("Port closed", cti.status.getValue());
        assertFalse(cti.port.isOpen());
        // Stop removes the interface from the running devices.
        assertTrue(AppState.serialDevices.isEmpty());
    }

    @Test
    public void inputChangesOnlyAfterItsFilterLevel() throws Exception
    {
        int[] levels = AppState.filterData.level.clone();
        // Level 2000 holds a change well past the 700 and 600 waits below.
        levels[0] = 2000;    // track circuits, as Configure > Filtering applies it
        AppState.filterData.setLevel(levels);
        NetworkRig.choose(cti.status, "Start");

        rig.tell("0:3=1");
        Thread.sleep(700);
        // Pin 3 is Block3, sensor 2; still 0 while the level holds it back.
        assertEquals(0, sensor(2));
        assertTrue(NetworkRig.waitFor(() -> sensor(2) == 1, 4000));

        // a drop shorter than the level never reaches the rules
        rig.tell("0:3=0");
        Thread.sleep(600);
        rig.tell("0:3=1");
        // The 600 drop is filtered away, so sensor 2 never returns to 0 within the wait.
        assertFalse(NetworkRig.waitFor(() -> sensor(2) == 0, 2500));
    }

    @Test
    public void wrongPortNameIsReported() throws Exception
    {
        String good = cti.port.portName.value;
        cti.port.portName.setValue(rig.dir.resolve("none").toString());
        NetworkRig.choose(cti.status, "Start");
        // Nothing is opened or registered when the port is missing.
        assertTrue(cti.status.getValue().startsWith("no such port"), cti.status.getValue());
        assertFalse(cti.port.isOpen());
        assertTrue(AppState.serialDevices.isEmpty());
        cti.port.portName.setValue(good);
    }

    @Test
    public void interfaceWithAnEmptyStackStarts() throws Exception
    {
        // an RPI-Z interface, started before any module is added to its stack
        NetworkRig.choose(AppState.serialRoot.getLastChild(), "RPI-Z");
        // Added after the CTI, so it is child 1.
        MergInterfaceNode rpi = (MergInterfaceNode) AppState.serialRoot.getChildAt(1);
        try
        {
            NetworkRig.choose(rpi.port.portName, rig.a.toString());
            NetworkRig.choose(rpi.status, "Start");
            assertEquals("Port opened", rpi.status.getValue());
        }
        finally
        {
            NetworkRig.choose(rpi.status, "Stop");
            // Removed even on failure, so other tests find only the CTI at index 0.
            SwingUtilities.invokeAndWait(() -> TreeActions.model.removeNodeFromParent(rpi));
        }
        assertFalse(rpi.port.isOpen());
    }

    @Test
    public void chosenParityIsSetOnThePort() throws Exception
    {
        // a port offering Even, Odd and None; a pty takes no parity, so the port is set up unopened
        SerialPortNode port = new SerialPortNode(0x2F01);
        NetworkRig.choose(port.parity, "Even");
        // Wraps the pty's jSerialComm port without opening it, since a pty takes no parity.
        port.serialPort = new SerialPort(com.fazecast.jSerialComm.SerialPort.getCommPort(rig.a.toString()), "A")
        {
        };
        port.configurePort();
        assertEquals(SerialPort.PARITY_EVEN, port.serialPort.getParity());
    }

    @Test
    public void outputThreadWritesEachPacketAndEndsOnClose() throws Exception
    {
        CtiScanner scanner = new CtiScanner(cti);
        List<Byte> written = Collections.synchronizedList(new ArrayList<Byte>());
        CountDownLatch writing = new CountDownLatch(1), release = new CountDownLatch(1);
        // Records the first byte of each array write, then blocks until release, so a second
        // packet is sent while the first is still being written.
        scanner.output = new OutputStream()
        {
            public void write(int b)
            {
            }

            public void write(byte[] b, int off, int len)
            {
                written.add(b[off]);
                writing.countDown();
                try
                {
                    release.await();
                }
                catch (InterruptedException e)
                {
                }
            }
        };
        // Inner class: built on this scanner instance.
        scanner.outputThread = scanner.new OutputThread("CTI output");
        scanner.outputThread.start();
        scanner.outputThread.send(new byte[] {CtiScanner.POLL}, 1);
        assertTrue(writing.await(5, TimeUnit.SECONDS));
        // the next poll is handed over while the one before is still being written
        scanner.outputThread.send(new byte[] {CtiScanner.QUERY}, 1);
        release.countDown();
        // Both packets arrive; the one handed over during the blocked write is not lost.
        assertTrue(NetworkRig.waitFor(() -> written.size() == 2, 2000), written.toString());

        // Stop, while the thread waits for the next poll
        scanner.close();
        // Bounded join, so a thread that never ends fails the assertion instead of hanging.
        scanner.outputThread.join(2000);
        assertFalse(scanner.outputThread.isAlive());
    }
}
