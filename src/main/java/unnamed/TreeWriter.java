package unnamed;

import java.io.IOException;
import java.io.Writer;

import tcc.Serial.MyTreeNode;

/**
 * Writes the network tree as text (.nwt), in the form ConfigTokenReader reads: words, numbers,
 * "quoted" strings, null, version tags V<n>, separated by spaces, and ends of line.
 */
public class TreeWriter
{
	private Writer out;
	/**
	 * true at the start of a line, where no space is written before the next item
	 */
	private boolean lineStart = true;

	public TreeWriter(Writer out)
	{
		this.out = out;
	}

	/**
	 * Starts a node with the class name that the reader's Class.forName needs.
	 * @param node
	 */
	public void writeNode(MyTreeNode node) throws IOException
	{
		writeItem(node.getClass().getName());
	}

	/**
	 * Ends the line of a node.
	 */
	public void endNode() throws IOException
	{
		writeNewline();
	}

	/**
	 * A string is written quoted, with its quotes and backslashes escaped; null as the word null.
	 * @param s
	 */
	public void writeString(String s) throws IOException
	{
		if (s == null)
		{
			writeItem("null");
			return;
		}
		// Two extra characters for the quotes. Escapes can grow the buffer beyond that: a"b is
		// written as "a\"b".
		StringBuffer b = new StringBuffer(s.length() + 2);
		b.append('"');
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '"' || c == '\\')
				b.append('\\');
			b.append(c);
		}
		b.append('"');
		writeItem(b.toString());
	}

	public void writeInt(int i) throws IOException
	{
		writeItem(String.valueOf(i));
	}

	public void writeByte(byte b) throws IOException
	{
		// Signed: a byte of -1 is written as -1, not 255.
		writeItem(String.valueOf(b));
	}

	/**
	 * The version tag: V and the number, e.g. V1.
	 * @param version
	 */
	public void writeTag(int version) throws IOException
	{
		writeItem("V" + version);
	}

	public void write(boolean b) throws IOException
	{
		writeItem(String.valueOf(b));
	}

	public void write(byte b) throws IOException
	{
		writeByte(b);
	}

	public void writeNewline() throws IOException
	{
		// After the separator the next item starts with no leading space.
		out.write(AppState.lineSeparator);
		lineStart = true;
	}

	public void close() throws IOException
	{
		out.close();
	}

	private void writeItem(String item) throws IOException
	{
		// Items on a line are separated by single spaces. For example, writeNode, writeInt(3) and
		// writeTag(1) give "unnamed.X 3 V1".
		if (!lineStart)
			out.write(' ');
		out.write(item);
		lineStart = false;
	}
}
