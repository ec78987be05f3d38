package unnamed;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import tcc.Qtu.QtuSymbols;
import tcc.Serial.Qtu;

/**
 * Text window showing the RAM a QTU reports. The bytes handed to setContents start at RAM address
 * firstAddr, and the program's variable at address a is the byte at ramOffset + a. The byte and
 * bit variables the symbols name are listed first, then every byte in hex, sixteen to a line.
 */
public class RamWindow extends TextPrinter
{
	private Qtu qtu;
	private int ramOffset;
	private int firstAddr;
	private JTextArea text;

	public RamWindow(String title, Qtu qtu, int qtuNo, int ramOffset, int firstAddr)
	{
		super(title + ":" + qtuNo + " RAM", title + ":" + qtuNo);
		this.qtu = qtu;
		this.ramOffset = ramOffset;
		this.firstAddr = firstAddr;
		text = new JTextArea();
		text.setFont(Qtu.monoFont);
		text.setEditable(false);
		setComponent(text);
		JScrollPane scroller = new JScrollPane(text);
		scroller.setPreferredSize(new Dimension(400, 500));
		addContent(scroller);
		addCloseListener();
		pack();
		show();
	}

	/**
	 * Tells the QTU to stop reading its RAM.
	 */
	public void beforeClose()
	{
		qtu.ramClosed();
	}

	public void setContents(byte[] ram)
	{
		StringBuffer sb = new StringBuffer(3000);
		QtuSymbols symbols = qtu.symbols;
		if (symbols != null)
		{
			for (int i = ramOffset; i < ram.length; i++)
			{
				int addr = i - ramOffset;
				String name = symbols.nameOf(addr);
				if (name != null)
				{
					sb.append(name).append(" (").append(addr).append(") = ");
					sb.append(ram[i] & 255).append('\n');
				}
				for (int bit = 0; bit < 8; bit++)
				{
					name = symbols.nameOf(addr, bit);
					if (name != null)
					{
						sb.append(name).append(" (").append(addr).append('.').append(bit).append(") = ");
						sb.append((ram[i] >> bit) & 1).append('\n');
					}
				}
			}
			sb.append('\n');
		}
		for (int i = 0; i < ram.length; i += 16)
		{
			// 0x1000 keeps three hex digits, as in Qtu.dumpHex
			sb.append(Integer.toHexString(0x1000 + firstAddr + i).substring(1)).append(": ");
			for (int j = i; j < i + 16 && j < ram.length; j++)
			{
				sb.append(Integer.toHexString(0x100 + (ram[j] & 255)).substring(1)).append(' ');
			}
			sb.append('\n');
		}
		text.setText(sb.toString());
	}
}
