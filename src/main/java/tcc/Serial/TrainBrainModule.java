package tcc.Serial;

import java.io.IOException;

import unnamed.ConfigTokenReader;
import unnamed.DataSource;

/**
 * The TrainBrain module has four sensor inputs and four control outputs.
 */
public class TrainBrainModule extends CTImodule implements DataSource {
    /** number used in the title of the next instance */
    private static int instanceCount = 1;

    public static final long serialVersionUID = 1080000626655337217L;

    /**
     * Reads what writeTo wrote.
     */
    public TrainBrainModule(ConfigTokenReader in) throws IOException {
        this();
        readPins(in);
    }

    public TrainBrainModule() {
        // Each new instance takes the next number for its title.
        super("TrainBrain " + String.valueOf(instanceCount++), false);
        for (int i = 0; i < 4; ++i) {
            // Four inputs come first, then four outputs, so children 0..3 are sensors and 4..7 are
            // controls.
            add(new SignalNode((byte) 4));
        }
        for (int i = 0; i < 4; ++i) {
            add(new SignalNode((byte) 5));
        }
    }

    /*
     * @see tcc.Serial.SerialTreeNode#getTypeCode()
     */
    public byte getTypeCode() {
        return 0;
    }

}
