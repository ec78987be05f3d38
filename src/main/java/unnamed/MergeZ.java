/*
 * Serial device driver that puts an address header in the first byte, fills the rest of the frame
 * back to front, then sends it with a trailing zero byte.
 */
package unnamed;

import java.io.IOException;

import tcc.Serial.SerialInterfaceNode;

public class MergeZ extends ModularSerialDevice {
    private byte buffer[];
    private int index;

    public MergeZ(SerialInterfaceNode interfaceNode) {
        super("MergZ", interfaceNode);
        buffer = new byte[255];
        portNode.setResponseTimeout(100);
    }

    public byte[] readResponse() throws IOException {
        return new byte[]{64};
    }

    public void setFrameSizes(int rxBytes, int txBytes) {
        // The frame holds at least rxBytes+1 bytes plus one header byte, or txBytes+1 when txBytes is
        // larger.
        messageBytes = 1 + Math.max(txBytes, rxBytes + 1);
        dataLength = messageBytes;
    }

    public void selectChannel(int channel) {
        // RTS is pulsed low and then high, with short pauses, before each new frame is started.
        port.setRTS(false);
        AppState.sleep(10L);
        port.setRTS(true);
        AppState.sleep(10L);
        buffer[0] = stacks[channel].getAddress();
        headerByte = buffer[0];
        // Data is written from the last frame byte downward, so selectChannel must be called
        // before write. With messageBytes 5, the first byte goes to index 4.
        index = messageBytes - 1;
    }

    public void write(byte bytes[]) {
        for (int i = 0; i < bytes.length; i++)
            buffer[index--] = bytes[i];

    }

    public void onCycleEnd() {
        // The slot after the frame is zeroed and sent too, giving six bytes when messageBytes is
        // 5.
        buffer[messageBytes] = 0;
        outputThread.send(buffer, messageBytes + 1);
    }

    public void onPacketComplete() {
        if (decodeFrame(1)) timeout = 2L;
    }
}
