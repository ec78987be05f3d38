package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tcc.Serial.MergInterfaceNode;
import tcc.Serial.MergStack;
import tcc.Serial.MyTreeNode;

/**
 * A QTU interface whose answers come from the far end of the pty, played here: an answer with a
 * bad checksum is dropped. The timing messages of the answers make the CPU usage report.
 */
public class QtuNetworkTest
{
    NetworkRig rig;

    @AfterEach
    void stop()
    {
        if (rig != null)
            rig.stop();
    }

    /**
     * Reads one poll (55, the stack's address, the length, the bytes) and answers: the address,
     * 0, the FTC's input byte and a checksum that makes the sum 0, or 1 more when bad.
     */
    static void answer(FileInputStream in, FileOutputStream out, int inputs, boolean bad) throws IOException
    {
        // Bytes up to the 0x55 that starts a poll are skipped.
        while (in.read() != 0x55)
            ;
        int address = in.read();
        // The length counts the whole poll, of which three bytes are read: a length of 5 leaves 2
        // to skip.
        for (int m = in.read() - 3; m > 0; m--)
            in.read();
        byte[] frame = {(byte) address, 0, (byte) inputs, 0};
        // E.g. address 2 and input 1: the checksum is -3, 0xfd, and 2 + 0 + 1 + 0xfd is 0x100, 0
        // in a byte; bad adds 1, so the sum is 1.
        frame[3] = (byte) (-(frame[0] + frame[2]) + (bad ? 1 : 0));
        out.write(frame);
        out.flush();
    }

    @Test
    public void answerWithBadChecksumIsIgnored() throws Exception
    {
        rig = new NetworkRig();
        new TimeClock().start();
        AppState.runState.start();
        NetworkRig.choose(AppState.serialRoot.getLastChild(), "QTU");
        MergInterfaceNode qtu = (MergInterfaceNode) AppState.serialRoot.getChildAt(0);
        MergStack stack = (MergStack) qtu.stacks.getChildAt(0);
        // the QTU module deleted and an FTC added: one input byte comes back per poll
        SwingUtilities.invokeAndWait(() -> TreeActions.model.removeNodeFromParent((MyTreeNode) stack.getChildAt(0)));
        NetworkRig.choose(stack.getLastChild(), "FTC");
        NetworkRig.choose(qtu.port.portName, rig.a.toString());
        assertEquals("Block1", ((MyTreeNode) stack.getChildAt(0).getChildAt(0)).value);

        SwingUtilities.invokeAndWait(() -> AppState.serialRoot.notifyInterfaces("Start network"));
        assertEquals("Port opened", qtu.status.getValue());
        // Preemptive, so a read blocked on b ends the test after 30 s instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            try (FileInputStream in = new FileInputStream(rig.b.toFile());
                FileOutputStream out = new FileOutputStream(rig.b.toFile()))
            {
                for (int i = 0; i < 6; i++)
                    answer(in, out, 1, true);
                // None of the six bad answers was taken.
                assertEquals(0, CtiNetworkTest.sensor(0));
                // Up to 200 good answers, stopping once the sensor reads 1.
                for (int i = 0; i < 200 && CtiNetworkTest.sensor(0) == 0; i++)
                    answer(in, out, 1, false);
                assertEquals(1, CtiNetworkTest.sensor(0));
            }
        });
        SwingUtilities.invokeAndWait(() -> AppState.serialRoot.notifyInterfaces("Stop network"));
        // Stop network leaves no serial device open.
        assertTrue(AppState.serialDevices.isEmpty());
    }

    @Test
    public void cpuUsageCountsEachTimingFromTheLastOne()
    {
        // timing messages (channel 3 of a QTU's answer) with the loop timer counting down 20, 10,
        // then round to 250
        ProgramStats stats = new ProgramStats("QTU:1", null, 1);
        stats.handleMessage(3, 0, 20);
        long first = stats.instructionCount;
        stats.handleMessage(3, 0, 10);
        stats.handleMessage(3, 0, 250);
        // 20 down to 10 counts 10; 10 down through 0 and round to 250 counts 10 + 256 - 250 = 16.
        assertEquals(first + 10 + 16, stats.instructionCount);
        assertTrue(stats.toString().contains("\nInstructions interpreted = " + (first + 26) + "\n"), stats.toString());
    }
}
