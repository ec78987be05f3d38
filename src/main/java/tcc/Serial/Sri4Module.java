package tcc.Serial;

import java.io.IOException;

import unnamed.ConfigTokenReader;
import unnamed.DataSource;

/**
 * Simple SRI module with 32 inputs.
 */
public class Sri4Module extends MergModule implements DataSource {

    public static final long serialVersionUID = -515615885430598949L;

    /**
     * Reads what writeTo wrote.
     */
    public Sri4Module(ConfigTokenReader in) throws IOException {
        this();
        readFrom(in);
    }

    public Sri4Module() {
        // 54 is the type code handed to MergModule for this module.
        super("SRI4", (byte) 54, false);
        // starts with 4 MergInputByte
        add(new MergInputByte("Input bits 00..07", 8));
        add(new MergInputByte("Input bits 08..15", 8));
        add(new MergInputByte("Input bits 16..23", 8));
        add(new MergInputByte("Input bits 24..31", 8));
    }

    /**
     * @see tcc.Serial.SerialTreeNode#getOutputCount()
     */
    public int getOutputCount() {
        // The count is the four input bytes, not the 32 single bits.
        return 4; // children are MergInputByte = byte devices
    }

    /**
     * @see tcc.Serial.SerialTreeNode#appendTo(java.lang.StringBuffer)
     */
    public void appendTo(StringBuffer sb) {
        super.appendTo(sb);
        sb.append("\n");
        // Each child is assumed to be a MergInputByte; another node type would throw on the cast.
        for (int i = 0; i < 4; ++i) { // dump each of the input bytes
            MergInputByte tn = (MergInputByte) getChildAt(i);
            tn.appendTo(sb);
        }
    }

}
