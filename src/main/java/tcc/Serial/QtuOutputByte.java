package tcc.Serial;

import java.io.IOException;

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
	 * Unlike Qtu, each child's state is written inside this node's own begin/end pair.
	 */
	public void writeTo(TreeWriter file) throws IOException {
		file.writeNode(this);
		int count = getChildCount();
		for (int i=0; i<count; i++) {
			((SignalNode)getChildAt(i)).writeState(file);
		}
		file.endNode();
	}

}
