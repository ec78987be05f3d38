package tcc.Serial;

import java.io.IOException;

import unnamed.Block;
import unnamed.ConfigTokenReader;
import unnamed.DataSource;

/**
 * SRO4 output module with 32 outputs in four bytes.
 */
public class Sro4Module extends MergModule implements DataSource {
    /** vars for doing signals */
    public transient int startIndex, step; // set during signal assignment

    public static final long serialVersionUID = 5227969010457101972L;

    /**
     * Reads what writeTo wrote.
     */
    public Sro4Module(ConfigTokenReader in) throws IOException {
        this();
        readFrom(in);
    }

    public Sro4Module() {
        super("SRO4", (byte) 53, true);
        // four byte nodes, highest bits first
        add(new MergByteNode("Bits 24..31"));
        add(new MergByteNode("Bits 16..23"));
        add(new MergByteNode("Bits 08..15"));
        add(new MergByteNode("Bits 00..07"));
    }
    /**
     * Opportunity to allocate signals and build module-specific signal
     * structures.
     * 
     * @see tcc.Serial.SerialTreeNode#assignSignals(tcc.Serial.AvailableSignals)
     */
    public void assignSignals(AvailableSignals avSig) {
        int[] inputCount = new int[4];

        // if this is a child of an RPI-Z, the bytes are written in
        // reverse order.
        if ("RPI-Z".equals(((MergInterfaceNode) getParent().getParent()
                .getParent()).title)) {
            // Under RPI-Z, encode fills byteBuffer from index 3 down to 0.
            startIndex = 3;
            step = -1;
        } else {
            startIndex = 0;
            step = 1;
        }

        this.setIntValue(allocateId(this, title));
        // allocate storage
        if (shortValues == null) {
            shortValues = new short[32]; // allocate
            byteValues = new byte[32];
            byteBuffer = new byte[4];
        }

        // register this module with the stack
        avSig.currentStack.nodeList.add(this);

        // count the signals of each byte; an empty byte counts as one
        for (int i = 0; i < 4; ++i) { // 4 per module
            // An empty byte still holds one place in the output list, since it stands for one
            // greyscale or direction value.
            inputCount[i] = ((MergByteNode) getChildAt(i)).getChildCount();
            if (inputCount[i] == 0)
                inputCount[i] = 1;
        }

        // move the output signal list so the bytes' signals are
        // collected in reverse order
        avSig.currentStack.outputSignals.jump(
                inputCount[1] + inputCount[2] + inputCount[3]);
        for (int i = 0; i < 4; ++i) {
            ((MyTreeNode) getChildAt(i)).assignSignals(avSig);
            if (i < 3)
                avSig.currentStack.outputSignals
                        .jump(-inputCount[i] - inputCount[i + 1]);
        }
        avSig.currentStack.outputSignals
                .jump(inputCount[0] + inputCount[1] + inputCount[2]);

        // now build shortValues and byteValues
        int k = 0;

        for (int i = 0; i < 4; ++i) {
            MergByteNode byteNode = (MergByteNode) getChildAt(i);
            // shortValues and byteValues hold eight entries per byte: a bit byte fills all eight,
            // a whole-byte value uses only the first.
            if (byteNode.selection == 0) { // explicit bits
                for (int j = 0; j < 8; ++j) { // do all eight bits
                    SignalNode signalNode = (SignalNode) byteNode
                            .getChildAt(j);
                    shortValues[k] = signalNode.signalIndex;
                    // byteValues keeps the pin's kind, so encode reads that pin from out[kind].
                    byteValues[k++] = signalNode.kind;
                }
            } else if (byteNode.selection == 1) { // greyscale
                shortValues[k] = byteNode.index;
                // 11 and 12 are codes beyond the real kinds 0..10, so encode can tell whole-byte
                // values from single bits.
                byteValues[k] = 11;
                k += 8;
            } else { // direction
                shortValues[k] = byteNode.index;
                byteValues[k] = 12;
                k += 8;
            }
        }
    }

    /**
     * All SRO4 modules have a signal size of 4 bytes, for the SRO4 datagram.
     * 
     * @see tcc.Serial.SerialTreeNode#getSignalWidth()
     */
    public int getSignalWidth() {
        return 4;
    }

    /**
     * assignSignals must have run first; it sets startIndex, step and the arrays used here.
     */
    public byte[] encode(Block[] out) {
        // The SRO4 datagram is four bytes; each byte holds either eight
        // individual bits or one direction or greyscale value.
        int bi = startIndex; // byte index, moves by step
        int byt = 0;
        int mask = 1;
        int signal;

        for (int i = 0; i < 32; ++i) {

            // a direction or greyscale value fills the whole byte
            if (byteValues[i] == 12) { // direction
                // Direction: sign goes in bit 7 and magnitude in the low bits, so -5 becomes 0x85.
                int offs = out[6].getValueAsInt(shortValues[i]);
                if (offs >= 0)
                    byt = (byte) offs;
                else
                    byt = (byte) (-offs | 0x80);
                // Skipping seven places, with the loop's own step, jumps to the next byte
                // boundary.
                i += 7;
            } else if (byteValues[i] == 11) { // greyscale
                int offs = out[6].getValueAsInt(shortValues[i]);
                offs = (byte) Math.abs(offs);
                // Greyscale scales by about 2.5: an offset of 40 gives 80 + 20 = 100.
                byt = (offs << 1) + (offs >> 1);
                i += 7;
            } else { // an individual bit
                // A negative index is an unassigned or spare pin and always sends 0.
                if ((signal = shortValues[i]) >= 0
                        && (out[byteValues[i]].getValueAsInt(signal) != 0)) {
                    byt |= mask;
                }
                mask <<= 1;
            }
            // If we have all of the bits for this byte, advance the
            // byte buffer. If not, continue processing bits until
            // the byte is complete.
            if ((i & 7) == 7) {
                // Bytes go to index startIndex and move by step, so under RPI-Z the order is
                // reversed.
                byteBuffer[bi] = (byte) byt;
                bi += step;
                mask = 1;
                byt = 0;
            }
        }
        return byteBuffer;
    }

    /**
     * @see tcc.Serial.SerialTreeNode#appendTo(java.lang.StringBuffer)
     */
    public void appendTo(StringBuffer sb) {
        super.appendTo(sb);
        sb.append("\n");
        for (int i = 0; i < 4; ++i) { // dump each of the output bytes
            MergByteNode tn = (MergByteNode) getChildAt(i);
            tn.appendTo(sb);
        }
    }
}
