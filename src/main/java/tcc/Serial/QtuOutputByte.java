package tcc.Serial;

import java.io.IOException;

import unnamed.ConfigTokenReader;
import unnamed.TreeWriter;
import unnamed.DataSource;

/**
 * Holds one signal node per output bit, each created with kind 5.
 */
public class QtuOutputByte extends MyTreeNode implements DataSource {
	
	public static final long serialVersionUID = -1614420315102952084L;

	public QtuOutputByte(String title, int bitCount) {
		super(title,true,false);
		for (int i=0; i<bitCount; i++) {
			add(new SignalNode((byte) 5));
		}
	}

	/**
	 * Reads what writeTo wrote: the title, the number of bits, the bits.
	 */
	public QtuOutputByte(ConfigTokenReader in) throws IOException {
		this(in.readWord("byte title"), 0);
		readChildren(in, in.readInt("Number of bits"));
		in.expectEol();
	}

	/**
	 * Unlike Qtu, the title, the number of bits and each bit are written inside this node's own
	 * begin/end pair.
	 */
	public void writeTo(TreeWriter file) throws IOException {
		file.writeNode(this);
		file.writeString(title);
		int count = getChildCount();
		file.writeInt(count);
		for (int i=0; i<count; i++) {
			((SignalNode)getChildAt(i)).writeTo(file);
		}
		file.endNode();
	}

}
