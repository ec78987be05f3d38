package unnamed;

import java.util.ArrayList;
import java.util.HashSet;

import tcc.Qtu.QtuSymbols;
import tcc.Serial.Qtu;

/**
 * Turns the code QtuParser emits back into readable lines, one per instruction: its address and
 * bytes in hex, then the statement in the QTU language, for example
 * "01a: d8 07       byteAccumulator = count". Index prefixes (bytes 00-07 for the source, 08-0f
 * for the destination) are shown with the instruction they belong to. Table rows, which the
 * code branches over, are shown as data. The code ends at ff, which may be followed by the
 * program's name, ending at 0.
 */
public class EepromDecoder
{
	/**
	 * Picked by a two-bit field, bits 6-7 of a destination byte or bits 0-1 of the opcode.
	 */
	private static final String[] byteOps = { "=", "+=", "-=", "max=" };
	private static final String[] bitOps = { "=", "&=", "|=", "^=" };
	/**
	 * Indexed by the low three bits of a0-af; codes 0 and 7 show as "?".
	 */
	private static final String[] compares = { "?", "<", "==", "<=", ">", "!=", ">=", "?" };

	private StringBuffer out;
	private byte[] image;
	private QtuSymbols symbols;
	/**
	 * Decoding stops before this address even without an ff.
	 */
	private int to;
	/** Low bytes of the table addresses the code looks up */
	private HashSet tables;
	/** Index registers of the prefixes before the current instruction */
	private ArrayList sourceIndex, destIndex;

	private EepromDecoder(StringBuffer out, byte[] image, QtuSymbols symbols, int to)
	{
		this.out = out;
		this.image = image;
		this.symbols = symbols;
		this.to = to;
		tables = new HashSet();
		sourceIndex = new ArrayList();
		destIndex = new ArrayList();
	}

	/**
	 * Decodes image[from] up to the end of the code, or to. Names come from the QTU's last
	 * compile, else from its signal names.
	 */
	public static void decode(StringBuffer out, byte[] image, Qtu qtu, int from, int to)
	{
		QtuSymbols symbols = qtu.symbols;
		if (symbols == null)
		{
			symbols = new QtuSymbols(qtu.signalNames);
		}
		EepromDecoder decoder = new EepromDecoder(out, image, symbols, to);
		decoder.findTables(from);
		decoder.decodeCode(from);
	}

	private int byteAt(int addr)
	{
		// Bytes past the image read as 0, so a short image decodes without an exception.
		return (addr < image.length) ? (image[addr] & 255) : 0;
	}

	private static String hex2(int b)
	{
		// Two lower-case digits with a leading zero, for 0 to 255: 7 gives "07".
		return Integer.toHexString(0x100 + b).substring(1);
	}

	private static String hex3(int addr)
	{
		// Three digits, for addresses 0 to 0xfff: 0x1a gives "01a".
		return Integer.toHexString(0x1000 + addr).substring(1);
	}

	/**
	 * The number of bytes of the instruction at pc, prefixes not included.
	 */
	private int length(int pc)
	{
		// Prefix bytes below 0x10 count as one byte each.
		int op = byteAt(pc);
		if (op < 0x10 || (op >= 0x20 && op < 0x60) || (op >= 0xa0 && op < 0xa8)
				|| (op >= 0xc0 && op < 0xd0) || op == 0xfb || op == 0xfc)
		{
			return 1;
		}
		if ((op >= 0x10 && op < 0x18) || op == 0xb7)
		{
			// an offset of 0 is followed by the absolute target
			return (byteAt(pc + 1) == 0) ? 4 : 2;
		}
		if ((op >= 0xe0 && op < 0xf0) || op == 0xf9 || op == 0xfa)
		{
			return 3;
		}
		if ((op >= 0x18 && op < 0x20) || (op >= 0x60 && op < 0x80) || (op >= 0xa8 && op < 0xb0)
				|| (op >= 0xd0 && op < 0xe0) || (op >= 0xf0 && op < 0xf9) || op == 0xfd)
		{
			return 2;
		}
		// Opcodes in no group take one byte, so decoding still moves on.
		return 1;
	}

	/**
	 * The target of the branch at pc.
	 */
	private int branchTarget(int pc)
	{
		// The offset is a signed byte counted from the end of the two-byte branch: at 0x20, fe
		// jumps back to 0x20.
		int offset = (byte) byteAt(pc + 1);
		if (offset == 0)
		{
			// The absolute target is low byte first: 1a 02 gives 0x21a.
			return byteAt(pc + 2) | (byteAt(pc + 3) << 8);
		}
		return pc + 2 + offset;
	}

	/**
	 * Collects the tables the code looks up, stepping over everything an unconditional forward
	 * branch skips.
	 */
	private void findTables(int pc)
	{
		// Stepping over what a forward goto skips keeps table rows from being read as opcodes and
		// their bytes from being taken as lookups.
		while (pc < to && byteAt(pc) != 0xff)
		{
			int op = byteAt(pc);
			if (op >= 0xf0 && op < 0xf8)
			{
				tables.add(new Integer(byteAt(pc + 1)));
			}
			// Backward branches are stepped over like any instruction, so the scan always moves
			// forward.
			if (op == 0xb7 && branchTarget(pc) > pc)
			{
				pc = branchTarget(pc);
			}
			else
			{
				pc += length(pc);
			}
		}
	}

	private boolean isTable(int addr)
	{
		// Collected tables match on the low byte alone, so any address with that low byte counts.
		return symbols.tableAt(addr) != null || tables.contains(new Integer(addr & 255));
	}

	private String byteName(int addr)
	{
		String name = symbols.nameOf(addr);
		return (name != null) ? name : "[" + addr + "]";
	}

	private String bitName(int addr, int bit)
	{
		String name = symbols.nameOf(addr, bit);
		return (name != null) ? name : byteName(addr) + "." + bit;
	}

	/**
	 * The bit accumulator a condition code tests, negated when bit 2 is set.
	 */
	private String condition(int code)
	{
		// For example 0x15 gives negated bit 1 of byte 0.
		return ((code & 4) != 0 ? "!" : "") + bitName(0, code & 3);
	}

	private static String indexed(String name, ArrayList index)
	{
		if (index.size() == 0)
		{
			return name;
		}
		StringBuffer sb = new StringBuffer(name).append('[');
		for (int i = 0; i < index.size(); i++)
		{
			if (i > 0)
			{
				sb.append('+');
			}
			sb.append(index.get(i));
		}
		return sb.append(']').toString();
	}

	private String source(String name)
	{
		return indexed(name, sourceIndex);
	}

	private String dest(String name)
	{
		return indexed(name, destIndex);
	}

	/**
	 * Destination byte of the forms that carry the operation in bits 6-7 and the address below.
	 */
	private String destOp(int b)
	{
		// For example 0x85 gives address 5 with "-=".
		return dest(byteName(b & 0x3f)) + " " + byteOps[b >> 6];
	}

	private void line(int start, int end, String text)
	{
		out.append(hex3(start)).append(": ");
		// The hex bytes are padded to 12 columns from here, room for four bytes; more bytes push
		// the text right.
		int column = out.length();
		for (int i = start; i < end; i++)
		{
			out.append(hex2(byteAt(i))).append(' ');
		}
		while (out.length() - column < 12)
		{
			out.append(' ');
		}
		out.append(' ').append(text).append('\n');
	}

	private void decodeCode(int pc)
	{
		// Byte 70 is the accumulator the byte forms read and write.
		String acc = byteName(70);
		while (pc < to)
		{
			int start = pc;
			// Prefixes apply only to the instruction right after them.
			sourceIndex.clear();
			destIndex.clear();
			while (pc < to && byteAt(pc) < 0x10)
			{
				int index = byteAt(pc++);
				// 00-07 add byte 0-7 as a source index, 08-0f add byte 0-7 as a destination index.
				if (index < 8)
				{
					sourceIndex.add(byteName(index));
				}
				else
				{
					destIndex.add(byteName(index - 8));
				}
			}
			int op = byteAt(pc);
			int b1 = byteAt(pc + 1);
			int b2 = byteAt(pc + 2);
			int end = pc + length(pc);
			String text;
			if (op == 0xff)
			{
				text = "end";
				// ff ff, or ff as the last byte before to, ends with no name.
				if (byteAt(pc + 1) != 0xff && pc + 1 < to)
				{
					StringBuffer name = new StringBuffer();
					for (int i = pc + 1; i < to && byteAt(i) != 0; i++)
					{
						name.append((char) byteAt(i));
					}
					text = "end \"" + name + "\"";
				}
				line(start, pc + 1, text);
				// Nothing after the end marker is decoded.
				return;
			}
			else if (op < 0x18)
			{
				text = "if " + condition(op) + " goto " + hex3(branchTarget(pc));
			}
			else if (op < 0x20)
			{
				text = dest(bitName(b1 >> 3, b1 & 7)) + " = " + condition(op);
			}
			else if (op < 0x40)
			{
				// 20-3f read bytes 1-4: 0x2b gives bit 3 of byte 2.
				text = bitName(0, 0) + " = " + source(bitName(1 + ((op - 0x20) >> 3), op & 7));
			}
			else if (op < 0x60)
			{
				// 40-5f write bytes 5-8: 0x40 gives bit 0 of byte 5.
				text = dest(bitName(5 + ((op - 0x40) >> 3), op & 7)) + " = " + bitName(0, 0);
			}
			else if (op < 0x80)
			{
				// Bits 0-1 pick the accumulator bit, bit 2 negates the source, bits 3-4 pick the
				// operation.
				text = dest(bitName(0, op & 3)) + " " + bitOps[(op >> 3) & 3] + " "
						+ ((op & 4) != 0 ? "!" : "") + source(bitName(b1 >> 3, b1 & 7));
			}
			else if (op >= 0xa0 && op < 0xa8)
			{
				text = bitName(0, 0) + " = " + acc + " " + compares[op & 7] + " 0";
			}
			else if (op >= 0xa8 && op < 0xb0)
			{
				text = bitName(0, 0) + " = " + acc + " " + compares[op & 7] + " " + b1;
			}
			else if (op == 0xb7)
			{
				int target = branchTarget(pc);
				line(start, end, "goto " + hex3(target));
				pc = end;
				// Rows are shown only for a forward jump over a known or looked-up table; the
				// continue skips the line below, as this one is already written.
				if (target > pc && isTable(pc))
				{
					pc = decodeTables(pc, target);
				}
				continue;
			}
			else if (op >= 0xc0 && op < 0xc8)
			{
				// c0-c7 read bytes 104-111; c8-cf below write bytes 8-15.
				text = dest(acc) + " = " + source(byteName(104 + (op & 7)));
			}
			else if (op >= 0xc8 && op < 0xd0)
			{
				text = dest(byteName(8 + (op & 7))) + " = " + source(acc);
			}
			else if (op >= 0xd0 && op < 0xd8)
			{
				text = "if " + condition(op) + " then " + destOp(b1) + " " + source(acc);
			}
			else if (op >= 0xd8 && op < 0xdc)
			{
				text = dest(acc) + " " + byteOps[op & 3] + " " + source(byteName(b1));
			}
			else if (op >= 0xdc && op < 0xe0)
			{
				text = dest(acc) + " " + byteOps[op & 3] + " " + b1;
			}
			else if (op >= 0xe0 && op < 0xe8)
			{
				text = "if " + condition(op) + " then " + destOp(b2) + " " + source(byteName(b1));
			}
			else if (op >= 0xe8 && op < 0xf0)
			{
				// only byteAccumulator is written this way: the operation is added to its address
				text = "if " + condition(op) + " then " + dest(acc) + " " + byteOps[((b2 - 70) & 255) >> 6]
						+ " " + b1;
			}
			else if (op >= 0xf0 && op < 0xf8)
			{
				ForwardLabel table = symbols.tableAt(b1);
				String name = (table != null) ? table.getName() : "table " + hex3(b1);
				text = dest(acc) + " = " + name + "[" + source(byteName(op & 7)) + "]";
			}
			else if (op == 0xf8)
			{
				text = destOp(b1) + " " + source(acc);
			}
			else if (op == 0xf9)
			{
				text = destOp(b2) + " " + source(byteName(b1));
			}
			else if (op == 0xfa)
			{
				text = destOp(b2) + " " + b1;
			}
			else if (op == 0xfb)
			{
				text = acc + " = inc(" + acc + ")";
			}
			else if (op == 0xfc)
			{
				text = acc + " = dec(" + acc + ")";
			}
			else if (op == 0xfd)
			{
				// b1 holds the first bit in bits 0-2 and the width in bits 3-5; width 0 means 8.
				int width = (b1 >> 3) & 7;
				text = acc + " = bits(" + acc + ", " + (b1 & 7) + ", " + (width == 0 ? 8 : width) + ")";
			}
			else
			{
				text = "unknown";
			}
			line(start, end, text);
			pc = end;
		}
	}

	/**
	 * Shows the rows from pc up to end, one byte each, split into the entries of their table when
	 * the table is known.
	 */
	private int decodeTables(int pc, int end)
	{
		ForwardLabel table = null;
		int row = 0;
		for (; pc < end && pc < to; pc++)
		{
			// A table's label restarts the row count; rows before any label show as plain data.
			if (symbols.tableAt(pc) != null)
			{
				table = symbols.tableAt(pc);
				row = 0;
			}
			int value = byteAt(pc);
			StringBuffer text = new StringBuffer();
			if (table == null)
			{
				text.append("data ").append(value);
			}
			else
			{
				text.append(table.getName()).append('[').append(row).append(']');
				for (int i = 0; i < table.getItemCount(); i++)
				{
					TableEntry entry = table.getItem(i);
					// Entry names start with the table name and a dot, which are cut off:
					// speeds.dir shows as dir.
					text.append(' ').append(entry.getName().substring(table.getName().length() + 1));
					// For example value 0xb6, bit 4, width 3 gives (0xb6 >> 4) & 7 = 3.
					text.append('=').append((value >> entry.bit) & ((1 << entry.getWidth()) - 1));
				}
			}
			line(pc, pc + 1, text.toString());
			row++;
		}
		// Returns end, or to if that comes first.
		return pc;
	}
}
