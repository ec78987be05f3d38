package tcc.Serial;

import java.io.IOException;

import unnamed.ConfigTokenReader;
import unnamed.DataSource;
import unnamed.TreeWriter;

/**
 * Byte node whose children are one SignalNode per bit; appendTo reads exactly eight children, so
 * it must be built with a count of at least 8.
 */
public class MergInputByte extends MyTreeNode implements DataSource
{
public MergInputByte(String s, int count)
	{
	super(s, true, false);
	for (int i=0; i<count; i++)
		add(new SignalNode((byte)4));
	}
/**
 * MergInputByte constructor.
 * Reads what writeTo wrote: the title, the number of bits, the bits.
 * @param in
 */
public MergInputByte(ConfigTokenReader in) throws IOException
	{
	this(in.readWord("byte title"), 0);
	readChildren(in, in.readInt("Number of bits"));
	in.expectEol();
	}
/**
 * Method appendTo.
 * @param line
 */
public void appendTo(StringBuffer line)
	{
	line.append("    ").append(value);
	line.append("\n");
	// append bits
	for (int i=0; i<8; i++)
		{
		// Assumes children 0..7 are SignalNodes; fewer than eight throws, extras are skipped.
		SignalNode signal = (SignalNode)getChildAt(i);
		line.append("        ");
		signal.appendTo(line);
		}
	}
/**
 * Method writeTo.
 * @param out
 * @throws IOException
 */
@Override
public void writeTo(TreeWriter out) throws IOException
	{
	// The node header and its bit children are written before endNode, so the bits nest inside
	// this node.
	out.writeNode(this);
	out.writeString(title);
	out.writeInt(getChildCount());
	// now write child elements
	for (int m=getChildCount(), i=0; i<m; i++)
		{
		SignalNode signal = (SignalNode)getChildAt(i);
		signal.writeTo(out);
		}
	// done
	out.endNode();
	}	// writeTo
public static final long serialVersionUID = -1614420315102952084L; 
}
