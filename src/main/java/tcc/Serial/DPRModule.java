/*
 * Packs a DPR module's eight output signals into one byte. collectSignals records each child's
 * signal index and kind in parallel arrays, and encode later reads those arrays to set bit i
 * whenever signal i is on.
 */
package tcc.Serial;

import java.io.IOException;

import unnamed.Block;
import unnamed.ConfigTokenReader;
import unnamed.DataSource;

/**
 * A DPR module with eight output signal nodes, sent as the bits of one byte.
 */
public class DPRModule extends MergModule implements DataSource {
  public static final long serialVersionUID = -7132991384128671084L;
    
  /**
   * Reads what writeTo wrote.
   */
  public DPRModule(ConfigTokenReader in) throws IOException {
    this();
    readFrom(in);
  }

  public DPRModule() {
    super("DPR", (byte) 52, false);
    for (int i = 0; i<8; i++) add(new SignalNode((byte) 5));//8 sub-nodes
  }
  
  public void collectSignals(AvailableSignals signals) {
    // The arrays are created on the first call only and reused afterwards, so later calls just
    // refresh their contents.
    if (this.shortValues == null) {
      shortValues = new short[8];
      byteValues = new byte[8];
      byteBuffer = new byte[1];
    }
    super.collectSignals(signals);
    for (int i = 0; i<8; i++) {
      SignalNode node = (SignalNode)this.getChildAt(i);
      this.shortValues[i] = node.signalIndex;
      this.byteValues[i] = node.kind;
    }
  }

  public int getSignalWidth() {
    return 1;
  }

  public byte[] encode(Block[] states) {
    int bit = 1, b = 0;
    for (int i = 0; i<8; i++) {
      short p = this.shortValues[i];
      // A negative index means that no signal was assigned, so that bit stays clear.
      if (p >= 0) {
        if (states[this.byteValues[i]].getValueAsInt(p) != 0) b = b | bit;
      }
      bit <<= 1;
    }
    // For example, with the signals of children 0 and 2 on, b is 1|4 = 5. The same one-byte buffer
    // is returned on every call.
    byteBuffer[0] = (byte)b;
    return byteBuffer;
  }
  
  public void appendTo(StringBuffer target) {
    super.appendTo(target);
    target.append("\n");
    for (int i = 0; i<8; i++) {
      SignalNode node = (SignalNode)this.getChildAt(i);
      target.append("    ");
      node.appendTo(target);
    }
  }

}//class
