package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tcc.Engine.SymbolTable;
import tcc.Serial.CtiInterfaceNode;
import tcc.Serial.MyTreeNode;
import tcc.Serial.TrainBrainModule;
import tcc.Serial.WatchmanModule;

/**
 * Start network on a CTI interface against the stand-in over a socat pty pair (J14), and the
 * filter levels on its inputs (J15).
 */
public class CtiNetworkTest
{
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
        AppState.runState.setHalted(true);
        NetworkRig.choose(AppState.serialRoot.getLastChild(), "CTI");
        cti = (CtiInterfaceNode) AppState.serialRoot.getChildAt(0);
        NetworkRig.choose(cti.port.portName, rig.a.toString());
        // a TrainBrain whose first input is a spare: the sensors move on by one pin
        NetworkRig.choose(cti.stack.getLastChild(), "TrainBrain");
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
        NetworkRig.choose(cti.status, "Stop");
        int[] levels = AppState.filterData.level.clone();
        levels[0] = 30;
        AppState.filterData.setLevel(levels);
    }

    static int sensor(int index)
    {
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
        assertEquals("Block2", ((MyTreeNode) cti.stack.getChildAt(0).getChildAt(2)).value);
        assertEquals("Lamp2", ((MyTreeNode) cti.stack.getChildAt(0).getChildAt(5)).value);

        // Block2's pin goes up: the sensor follows, the rule sets Lamp2, and its pin reaches the wire
        rig.tell("0:2=1");
        assertTrue(NetworkRig.waitFor(() -> lines.contains("out 0 TrainBrain: 02  pins 01000000"), 5000));
        assertEquals(1, sensor(1));

        NetworkRig.choose(cti.status, "Stop");
        assertEquals("Port closed", cti.status.getValue());
        assertFalse(cti.port.isOpen());
        assertTrue(AppState.pendingWindows.isEmpty());
    }

    @Test
    public void inputChangesOnlyAfterItsFilterLevel() throws Exception
    {
        int[] levels = AppState.filterData.level.clone();
        levels[0] = 2000;    // track circuits, as Configure > Filtering applies it
        AppState.filterData.setLevel(levels);
        NetworkRig.choose(cti.status, "Start");

        rig.tell("0:3=1");
        Thread.sleep(700);
        assertEquals(0, sensor(2));
        assertTrue(NetworkRig.waitFor(() -> sensor(2) == 1, 4000));

        // a drop shorter than the level never reaches the rules
        rig.tell("0:3=0");
        Thread.sleep(600);
        rig.tell("0:3=1");
        assertFalse(NetworkRig.waitFor(() -> sensor(2) == 0, 2500));
    }

    @Test
    public void wrongPortNameIsReported() throws Exception
    {
        String good = cti.port.portName.value;
        cti.port.portName.setValue(rig.dir.resolve("none").toString());
        NetworkRig.choose(cti.status, "Start");
        assertTrue(cti.status.getValue().startsWith("no such port"), cti.status.getValue());
        assertFalse(cti.port.isOpen());
        assertTrue(AppState.pendingWindows.isEmpty());
        cti.port.portName.setValue(good);
    }
}
