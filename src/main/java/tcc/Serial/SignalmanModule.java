package tcc.Serial;

import java.io.IOException;

import unnamed.ConfigTokenReader;
import unnamed.DataSource;

/**
 * The Signalman module has 16 signal outputs.
 */
public class SignalmanModule extends CTImodule implements DataSource {
    /** number used in the title of the next instance */
    private static int instanceCount = 1;

    public static final long serialVersionUID = -9111957356719013734L;

    /**
     * Reads what writeTo wrote.
     */
    public SignalmanModule(ConfigTokenReader in) throws IOException {
        this();
        readPins(in);
    }

    public SignalmanModule() {
        // The counter only goes up, so titles stay unique within one run but are not reused after
        // a delete.
        super("Signalman " + String.valueOf(instanceCount++), false);
        for (int i = 0; i < 16; ++i) {
            // Code 7 sets each of the 16 outputs up as a "Signal" pin.
            add(new SignalNode((byte) 7));
        }
    }

    /**
     * @see tcc.Serial.SerialTreeNode#getTypeCode()
     */
    public byte getTypeCode() {
        return -103;
    }

}
