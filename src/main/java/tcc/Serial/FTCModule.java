/*
 * A MERG module node, created with the byte 51, holding eight signal children of kind 4. The
 * reading constructor first builds these defaults, then readFrom reads the saved values.
 */
package tcc.Serial;

import java.io.IOException;

import unnamed.ConfigTokenReader;
import unnamed.DataSource;

/**
 * An FTC module holding eight signal nodes.
 */
public class FTCModule extends MergModule implements DataSource {
    public static final long serialVersionUID = 1061078200812768675L;

    /**
     * Reads what writeTo wrote.
     */
    public FTCModule(ConfigTokenReader in) throws IOException {
        this();
        readFrom(in);
    }

    public FTCModule() {
        super("FTC", (byte) 51, false);
        for(int i = 0; i < 8; i++) add(new SignalNode((byte)4));//8 sub-nodes
    }
    public int getOutputCount() {
        return 1;
    }
}
