package tcc.Serial;

import java.io.IOException;

import unnamed.ConfigTokenReader;
import unnamed.DataSource;

/**
 * The Watchman module has eight sensor inputs.
 */
public class WatchmanModule extends CTImodule implements DataSource {
    /** number used in the title of the next instance */
    private static int instanceCount = 1;

    public static final long serialVersionUID = -8717367651929000508L;

    /**
     * Reads what writeTo wrote.
     */
    public WatchmanModule(ConfigTokenReader in) throws IOException {
        this();
        readPins(in);
    }

    public WatchmanModule() {
        // Each new instance takes the next number for its title.
        super("Watchman " + String.valueOf(instanceCount++), false);
        for (int i = 0; i < 8; ++i) {
            // Code 4 sets each of the eight pins up as a "Sensor" input.
            add(new SignalNode((byte) 4));
        }
    }

    /*
     * @see tcc.Serial.SerialTreeNode#getTypeCode()
     */
    public byte getTypeCode() {
        return -86;
    }

}
