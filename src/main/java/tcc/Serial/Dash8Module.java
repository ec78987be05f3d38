/*
 * A CTI module node with eight signal children of kind 5. Each new instance takes the number in
 * its title from a static counter, and the reading constructor builds the default children before
 * readPins replaces them.
 */
package tcc.Serial;

import java.io.IOException;

import unnamed.ConfigTokenReader;
import unnamed.DataSource;

/**
 * Represents a CTI module with 8 relays.
 */
public class Dash8Module extends CTImodule implements DataSource {
    public static final long serialVersionUID = 4245606274126639656L;
    private static int count = 1;
  
    /**
     * Reads what writeTo wrote.
     */
    public Dash8Module(ConfigTokenReader in) throws IOException {
        this();
        readPins(in);
    }

    public Dash8Module() {
        super("Dash8 "+String.valueOf(count++), false);
        for(int i = 0; i < 8; i++) add(new SignalNode((byte) 5));//8 sub-nodes
    }
    public byte getTypeCode() {
        return -120;
    }

}
