/*
 * Tests the Network tree editor against one NetworkRig shared by all tests, started on the shared
 * script with two SmartCabs added. Each test edits the tree through popup menu clicks with
 * NetworkRig.choose. It then checks the nodes, the text that SerialTreeRoot.writeTo gives, and the
 * tree that a SerialTreeRoot read from a ConfigTokenReader leaves in AppState.serialRoot. Tests
 * share AppState and the rig's tree, so the test that needs an empty tree swaps one in and puts
 * the old root back in its finally block.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tcc.Serial.CtiInterfaceNode;
import tcc.Serial.MergInterfaceNode;
import tcc.Serial.MyTreeNode;
import tcc.Serial.NewTreeNode;
import tcc.Serial.SerialTreeRoot;
import tcc.Serial.SmartCabModule;

/**
 * The Network tree editor, the tree saved as text and opened again, and kept
 * across Exit and start.
 */
public class NetworkFileTest
{
    /**
     * Started once before all tests and stopped after them; every test works on the tree and ports
     * this rig set up.
     */
    static NetworkRig rig;

    @BeforeAll
    static void start() throws Exception
    {
        // The SmartCabs line gives SmartCab modules throttle names to take, which the spare
        // SmartCab test reads back as "Cab1.speed".
        rig = new NetworkRig("SmartCabs: Cab1, Cab2\n" + NetworkRig.SCRIPT);
    }

    @AfterAll
    static void stop()
    {
        rig.stop();
    }

    /**
     * Trees are compared by the text they write, so two trees count as equal here when they save
     * the same text.
     */
    static String text(SerialTreeRoot root) throws Exception
    {
        StringWriter s = new StringWriter();
        root.writeTo(new TreeWriter(s));
        return s.toString();
    }

    /** The values shown on a module's pins. */
    static String pins(Object module)
    {
        // Joins the value of each child pin with a space after it; trim drops the last space,
        // giving for example "Block1 Block2 Block3 spare ...".
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < ((MyTreeNode) module).getChildCount(); i++)
            b.append(((MyTreeNode) ((MyTreeNode) module).getChildAt(i)).value).append(' ');
        return b.toString().trim();
    }

    @Test
    public void editedTreeIsSavedOpenedAndKept() throws Exception
    {
        SerialTreeRoot root = AppState.serialRoot;
        // The root's last child is the "New interface" node, and a new interface goes just before
        // it, so the one just made is at childCount - 2.
        NetworkRig.choose(root.getLastChild(), "CTI");
        CtiInterfaceNode cti = (CtiInterfaceNode) root.getChildAt(root.getChildCount() - 2);
        NetworkRig.choose(root.getLastChild(), "QTU");
        MergInterfaceNode qtu = (MergInterfaceNode) root.getChildAt(root.getChildCount() - 2);
        // Puts the CTI on the rig's pty a, Tcc's side of the socat pair.
        NetworkRig.choose(cti.port.portName, rig.a.toString());
        NetworkRig.choose(qtu.port.baudrate, "19200");
        NetworkRig.choose(cti.stack.getLastChild(), "TrainBrain");
        NetworkRig.choose(cti.stack.getLastChild(), "Watchman");
        // Modules go in before the stack's last child, the "New module" node, so the TrainBrain
        // added first is child 0.
        MyTreeNode brain = (MyTreeNode) cti.stack.getChildAt(0);
        assertEquals("Block1 Block2 Block3 spare Lamp1 Lamp2 spare spare", pins(brain));
        // a pin made a spare keeps its place: the sensors after it move on by one pin
        NetworkRig.choose(brain.getChildAt(1), "Spare");
        assertEquals("Block1 spare Block2 Block3 Lamp1 Lamp2 spare spare", pins(brain));

        // File > Save As "Network as text", then File > Open of it
        File nwt = rig.dir.resolve("layout.nwt").toFile();
        // Closing the writer flushes the text to the file before it is read back.
        TreeWriter writer = new TreeWriter(new FileWriter(nwt));
        root.writeTo(writer);
        writer.close();
        // The read runs on the event thread; its result is dropped because the tree is found
        // through AppState.serialRoot, which the check below confirms is also the model's root.
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                new SerialTreeRoot(new ConfigTokenReader(new FileReader(nwt)));
            }
            catch (Exception e)
            {
                // invokeAndWait rethrows this wrapped in an InvocationTargetException, so a failed
                // read fails the test.
                throw new RuntimeException(e);
            }
        });
        // Lets any events the read queued run before the checks.
        SwingUtilities.invokeAndWait(() -> {});
        assertSame(AppState.serialRoot, TreeActions.model.getRoot());
        assertEquals(new String(Files.readAllBytes(nwt.toPath())), text(AppState.serialRoot));
        // The old root still holds the old nodes, so their index there finds the matching node in
        // the tree just read.
        CtiInterfaceNode read = (CtiInterfaceNode) AppState.serialRoot.getChildAt(root.getIndex(cti));
        assertEquals(rig.a.toString(), read.port.getPortName());
        assertEquals(19200, ((MergInterfaceNode) AppState.serialRoot.getChildAt(root.getIndex(qtu))).port.baudrate.getIntValue());
        assertEquals("Block1 spare Block2 Block3 Lamp1 Lamp2 spare spare", pins(read.stack.getChildAt(0)));

        // Exit stores the tree as "hwConfig"; the next start takes it back
        String opened = text(AppState.serialRoot);
        AppState.saveObservable.fireChange(true);
        AppState.persistentData.save();
        AppState.load(rig.dir.resolve("layout.tcl").toString());
        // The tree kept across the restart is fetched from persistentData under "hwConfig" after
        // the script is loaded again.
        SerialTreeRoot kept = (SerialTreeRoot) AppState.persistentData.get("hwConfig");
        assertEquals(opened, text(kept));
        // the stack's "New module" still reports to the tree it is in
        assertSame(kept, ((NewTreeNode) ((CtiInterfaceNode) kept.getChildAt(root.getIndex(cti))).stack.getLastChild()).listener);
    }

    @Test
    public void spareSmartCabAndSparePinGiveUpTheirSignals() throws Exception
    {
        // a tree of its own, where no other interface has taken the throttles; the other is put back
        SerialTreeRoot other = AppState.serialRoot;
        // A fresh SerialTreeRoot is set as both AppState.serialRoot and the model's root on the
        // event thread.
        SwingUtilities.invokeAndWait(() -> TreeActions.model.setRoot(AppState.serialRoot = new SerialTreeRoot()));
        SerialTreeRoot root = AppState.serialRoot;
        try
        {
            NetworkRig.choose(root.getLastChild(), "CTI");
            // A fresh root holds only the "New interface" node, so the CTI is child 0.
            CtiInterfaceNode cti = (CtiInterfaceNode) root.getChildAt(0);
            NetworkRig.choose(cti.stack.getLastChild(), "SmartCab");
            NetworkRig.choose(cti.stack.getLastChild(), "SmartCab");
            SmartCabModule first = (SmartCabModule) cti.stack.getChildAt(0);
            SmartCabModule second = (SmartCabModule) cti.stack.getChildAt(1);
            // each throttle has four slots: speed, direction, brake, momentum
            assertEquals(4, second.index);
            NetworkRig.choose(first, "Spare");
            // A spare SmartCab has index -1, and the next one's slots move down into its place: 4
            // becomes 0.
            assertEquals(-1, first.index);
            assertEquals(0, second.index);
            assertEquals("Cab1.speed", second.value);

            // a DPR with a spare pin, listed as a click on its row in the tree lists it
            NetworkRig.choose(root.getLastChild(), "RPI-Z");
            // The RPI-Z goes after the CTI, at index 1; its first stack gets the DPR.
            MyTreeNode stack = (MyTreeNode) ((MergInterfaceNode) root.getChildAt(1)).stacks.getChildAt(0);
            NetworkRig.choose(stack.getLastChild(), "DPR");
            MyTreeNode dpr = (MyTreeNode) stack.getChildAt(0);
            NetworkRig.choose(dpr.getChildAt(0), "Spare");
            // The node's text is passed as the failure message, so a failed check shows what the
            // row reads.
            assertTrue(dpr.toString().contains("Spare [-1] spare"), dpr.toString());
        }
        finally
        {
            // Puts the shared tree back even when a check above fails, since the other tests work
            // on it.
            SwingUtilities.invokeAndWait(() -> TreeActions.model.setRoot(AppState.serialRoot = other));
        }
    }

    @Test
    public void untitledNodeWithoutValueHasNoText()
    {
        // A node with no title and no value shows an empty string.
        assertEquals("", new MyTreeNode(true, false).toString());
    }

    @Test
    public void unreadableNodeKeepsTheInterfacesReadBeforeIt() throws Exception
    {
        String nl = AppState.lineSeparator;
        // A CTI with its stack, then an entry naming a class the reader cannot find.
        String bad = "\"SerialTreeRoot\" V1 2" + nl + "tcc.Serial.CtiInterfaceNode null 9600 8 1 \"None\" 100" + nl
            + "tcc.Serial.CTIstack 0" + nl + "tcc.Serial.NoSuchInterface" + nl;
        SerialTreeRoot root = new SerialTreeRoot(new ConfigTokenReader(new StringReader(bad)));
        assertSame(root, AppState.serialRoot);
        // The CTI read before the bad entry stays, and the "New interface" node is still added
        // after it.
        assertEquals(2, root.getChildCount());
        assertTrue(root.getChildAt(0) instanceof CtiInterfaceNode);
        assertTrue(root.getLastChild() instanceof NewTreeNode);
    }
}
