package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tcc.Serial.MergInterfaceNode;
import tcc.Serial.MergStack;
import tcc.Serial.Qtu;

/**
 * A QTU interface made in the Network tree compiles the program named in the script's QtuConfigs
 * (NetworkRig.SCRIPT); with the network started against the stand-in, Download writes the code to
 * the QTU's EEPROM and reads it back.
 */
public class QtuDownloadTest
{
    NetworkRig rig;

    @AfterEach
    void stop() throws Exception
    {
        rig.stop();
    }

    @Test
    public void downloadWritesTheCodeAndReadsItBack() throws Exception
    {
        rig = new NetworkRig();
        new TimeClock().start();
        AppState.runState.start();
        List<String> lines = new CopyOnWriteArrayList<>();
        rig.device("QTU", "QTU", lines);
        NetworkRig.choose(AppState.serialRoot.getLastChild(), "QTU");
        MergInterfaceNode node = (MergInterfaceNode) AppState.serialRoot.getChildAt(0);
        Qtu qtu = (Qtu) ((MergStack) node.stacks.getChildAt(0)).getChildAt(0);
        NetworkRig.choose(node.port.portName, rig.a.toString());
        assertTrue(NetworkRig.waitFor(() -> qtu.compiledCode != null, 5000), qtu.compileErrors);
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
        assertTrue(lines.contains("QTU EEPROM written at 507, 5 bytes"), lines.toString());
        SwingUtilities.invokeAndWait(() -> AppState.serialRoot.notifyInterfaces("Stop network"));
    }
}
