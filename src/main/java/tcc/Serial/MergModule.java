package tcc.Serial;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.ObjectInputStream;

import unnamed.AppState;
import unnamed.Block;
import unnamed.ConfigTokenReader;
import unnamed.SerialDevice;
import unnamed.TreeWriter;

/**
 * Base class for modules in a stack; the serialised title keeps only the text before its first
 * space.
 */
public abstract class MergModule extends StringValueNode
{
public byte moduleType;
/**
 * Module constructor.
 */
public MergModule(String s, byte moduleType, boolean canEdit)
	{
	super(s);
	setAllowsChildren(true);
	isEditable = canEdit;
	this.moduleType = moduleType;
	AppState.serialRoot.notifyParents();
	}	// constructor
/**
 * Method setTitle.
 * @param s
 */
public void setTitle(String s)
	{
	}
/**
 * Method getDataFlavor.
 * @return DataFlavor
 */
public DataFlavor getDataFlavor()
	{
	return MergStack.moduleFlavor;
	}	// getDataFlavor
/**
 * Method isContainer.
 * @return boolean
 */
public boolean isContainer()
	{
	return true;
	}
/**
 * Method appendTo.
 * @param line
 */
public void appendTo(StringBuffer line)
	{
	line.append(moduleType);
	line.append(" title=").append(title);
	line.append(" ").append(value);
	}
/**
 * Method collectSignals.
 * @param signals
 */
public void collectSignals(AvailableSignals signals)
	{
	// the stack is first
	signals.currentStack.nodeList.add(this);
	// Numbers modules per title, so the first module titled QTU gets 1 and the next one gets 2.
	setIntValue(allocateId(this, title));
	// write module signals
	super.collectSignals(signals);
	}	// collectSignals
/**
 * Method encode.
 * @param output
 * @return byte[]
 */
public byte[] encode(Block[] output)
	{
	return null;
	}
public int getSignalWidth()
	{
	return 0;
	}
public int getOutputCount()
	{
	return 0;
	}
/**
 * Method decode.
 * @param input
 * @param length
 * @param con
 * @return boolean
 */
public boolean decode(byte[] input, int length, SerialDevice con)
	{
	return false;
	}	// decode
/**
 * Method toString.
 * @return String
 */
public String toString()
	{
	textBuffer.setLength(0);
	appendTo(textBuffer);
	return textBuffer.toString();
	}	// toString
/**
 * Method writeTo.
 * @param out
 * @throws IOException
 */
public void writeTo(TreeWriter out) throws IOException
	{
	boolean closed = false;
	out.writeNode(this);
	out.writeString(value);
	// write inputs and outputs
	for (int m=getChildCount(), i=0; i<m; i++)
		{
		MyTreeNode child = (MyTreeNode)getChildAt(i);
		// The header is closed before the first non-signal child, so only the leading signal
		// children are nested inside it.
		if (!(child instanceof SignalNode) && !closed)
			{
			out.endNode(); closed = true;
			}
		child.writeTo(out);
		}
	// must be a module without outputs.
	if (!closed)
		out.endNode();
	}	// writeTo
/**
 * Method readFrom.
 * Reads what writeTo wrote after the class name: the value, then the children in place of those
 * the constructor made.
 * @param in
 * @throws IOException
 */
public void readFrom(ConfigTokenReader in) throws IOException
	{
	value = in.readWord("module value");
	int count = getChildCount();
	boolean signals = (getChildAt(0) instanceof SignalNode);
	removeAllChildren();
	if (!signals)
		in.expectEol();
	readChildren(in, count);
	if (signals)
		in.expectEol();
	}	// readFrom
/**
 * Method readObject.
 * @param ois
 * @throws IOException
 * @throws ClassNotFoundException
 */
private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
	ois.defaultReadObject();
	// A title such as "QTU 2" is cut back to "QTU" on load.
	int space = title.indexOf(' ');
	// trim off anything after the first space
	if (space != -1)
		title = title.substring(0, space);
	}	// readObject
/**
 * transient value buffers
 */
public transient short[] shortValues;
public transient byte[] byteValues;
public transient short[] shortBuffer;
public transient byte[] byteBuffer;
public static final long serialVersionUID = -1409312351716142685L;
}	// class MergModule
