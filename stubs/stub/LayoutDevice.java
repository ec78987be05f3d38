/*
 * STAND-IN for the layout modules (hardware outside the project). It opens the far end of a
 * pty pair made by socat and answers Tcc's serial network as the modules would:
 *
 *   socat pty,raw,echo=0,link=/tmp/A pty,raw,echo=0,link=/tmp/B &
 *   java -cp <classes> stub.LayoutDevice /tmp/B CTI TrainBrain,Watchman,Dash-8 1:0=1
 *   (Tcc's interface port is then set to /tmp/A)
 *
 * Interfaces and their modules, in stack order:
 *   CTI             TrainBrain, Dash-8, Watchman, Signalman, SmartCab
 *   QTU RPI-Z RPI-C QTU, FTC, DPR, SRO4, SRI4
 * Sensor inputs are given as module:pin=value (module counts from 0 in the list, pin from 0
 * among that module's inputs; a QTU's pins 0-19 are the detect bits of its throttles 0-3, five
 * each, and 20-47 its inputs 00-27), on the command line and on stdin. stdin also takes "quit".
 * The outputs received are printed whenever a module's bytes change.
 */
package stub;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Plays a stack of layout modules on the far end of a pty.
 */
public class LayoutDevice implements Runnable
{
	/**
	 * Module kinds: names, and per name the type code (CTI: in the answer to the query; MERG: the
	 * module type), output bytes received per poll, input bytes answered per poll, input pins.
	 */
	static final String[] CTI_NAMES = {"TrainBrain", "Dash-8", "Watchman", "Signalman", "SmartCab"};
	static final int[][] CTI_KINDS = {{0x00, 1, 1, 4}, {0x88, 1, 0, 0}, {0xAA, 0, 1, 8}, {0x99, 2, 0, 0}, {0x56, 2, 0, 0}};
	static final String[] MERG_NAMES = {"QTU", "FTC", "DPR", "SRO4", "SRI4"};
	static final int[][] MERG_KINDS = {{55, 16, 16, 48}, {51, 0, 1, 8}, {52, 1, 0, 0}, {53, 4, 0, 0}, {54, 0, 4, 32}};
	static final int CTI_QUERY = 0x3F, CTI_POLL = 0x50, CTI_END = 0xFF;
	static final int QTU_START = 0x55;
	static final int RPIZ_ADDRESS = 0x40;

	String kind;
	String[] names;
	int[] codes, outBytes, inBytes;
	/** input pin values per module */
	boolean[][] inputs;
	/** last output bytes seen per module */
	byte[][] outputs;
	int txTotal, rxTotal;
	InputStream in;
	OutputStream out;
	/** QTU memories for the transfers */
	byte[] eeprom = new byte[512];
	byte[] ram = new byte[528];

	public static void main(String[] args) throws IOException
	{
		if (args.length < 3)
		{
			System.err.println("usage: stub.LayoutDevice <pty path> <CTI|QTU|RPI-Z|RPI-C> <module,module,...> [module:pin=value ...]");
			System.exit(2);
		}
		LayoutDevice device = new LayoutDevice(args[0], args[1], args[2].split(","));
		for (int i = 3; i < args.length; i++)
			device.setInput(args[i]);
		Thread t = new Thread(device, "layout");
		t.setDaemon(true);
		t.start();
		BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = commands.readLine()) != null)
		{
			line = line.trim();
			if (line.length() == 0)
				continue;
			if ("quit".equals(line))
				break;
			device.setInput(line);
		}
		// with stdin at its end the device goes on answering until it is stopped
		if (line == null)
		{
			try
			{
				t.join();
			}
			catch (InterruptedException e)
			{
			}
		}
		System.exit(0);
	}

	LayoutDevice(String path, String kind, String[] modules) throws IOException
	{
		this.kind = kind;
		String[] kindNames = "CTI".equals(kind) ? CTI_NAMES : MERG_NAMES;
		int[][] kinds = "CTI".equals(kind) ? CTI_KINDS : MERG_KINDS;
		if (!"CTI".equals(kind) && !"QTU".equals(kind) && !"RPI-Z".equals(kind) && !"RPI-C".equals(kind))
			throw new IllegalArgumentException("unknown interface " + kind);
		names = modules;
		codes = new int[modules.length];
		outBytes = new int[modules.length];
		inBytes = new int[modules.length];
		inputs = new boolean[modules.length][];
		outputs = new byte[modules.length][];
		for (int i = 0; i < modules.length; i++)
		{
			int[] row = null;
			for (int j = 0; j < kindNames.length; j++)
				if (kindNames[j].equals(modules[i]))
					row = kinds[j];
			if (row == null)
				throw new IllegalArgumentException("unknown " + kind + " module " + modules[i]);
			codes[i] = row[0];
			outBytes[i] = row[1];
			inBytes[i] = row[2];
			inputs[i] = new boolean[row[3]];
			outputs[i] = new byte[outBytes[i]];
			txTotal += outBytes[i];
			rxTotal += inBytes[i];
		}
		for (int i = 0; i < eeprom.length; i++)
			eeprom[i] = (byte)0xFF;
		in = new FileInputStream(path);
		out = new FileOutputStream(path);
		System.out.println("layout stand-in: " + kind + " on " + path + ", modules " + String.join(",", modules));
	}

	/**
	 * Sets an input pin from "module:pin=value".
	 */
	synchronized void setInput(String spec)
	{
		try
		{
			int colon = spec.indexOf(':'), equals = spec.indexOf('=');
			int module = Integer.parseInt(spec.substring(0, colon).trim());
			int pin = Integer.parseInt(spec.substring(colon + 1, equals).trim());
			inputs[module][pin] = !"0".equals(spec.substring(equals + 1).trim());
			System.out.println("in " + module + " " + names[module] + " pin " + pin + " = " + (inputs[module][pin] ? 1 : 0));
		}
		catch (RuntimeException e)
		{
			System.out.println("not understood: " + spec + " (module:pin=value or quit)");
		}
	}

	/**
	 * The input bytes of module i, pins packed from bit 0.
	 */
	synchronized void inputBytes(int i, byte[] target, int pos)
	{
		for (int p = 0; p < inputs[i].length; p++)
			if (inputs[i][p])
				target[pos + p / 8] |= (byte)(1 << (p % 8));
	}

	public void run()
	{
		try
		{
			while (true)
			{
				if ("CTI".equals(kind))
					cti();
				else if ("QTU".equals(kind))
					qtu();
				else if ("RPI-Z".equals(kind))
					rpiz();
				else
					rpic();
			}
		}
		catch (IOException e)
		{
			System.out.println("port closed: " + e.getMessage());
		}
	}

	int read() throws IOException
	{
		int b = in.read();
		if (b == -1)
			throw new IOException("end of input");
		return b;
	}

	void readFully(byte[] b, int from, int count) throws IOException
	{
		for (int i = 0; i < count; i++)
			b[from + i] = (byte)read();
	}

	void send(byte[] b, int length) throws IOException
	{
		out.write(b, 0, length);
		out.flush();
	}

	/**
	 * Notes the output bytes of module i and prints them when they changed.
	 */
	void received(int i, byte[] b, int from)
	{
		boolean changed = false;
		for (int k = 0; k < outBytes[i]; k++)
		{
			if (outputs[i][k] != b[from + k])
				changed = true;
			outputs[i][k] = b[from + k];
		}
		if (changed)
			System.out.println("out " + i + " " + names[i] + ": " + hex(outputs[i], 0, outBytes[i]) + describe(i));
	}

	String describe(int i)
	{
		if ("SmartCab".equals(names[i]))
			return "  speed " + (outputs[i][0] & 255) + ", direction " + (outputs[i][1] & 1)
				+ ", brake " + ((outputs[i][1] >> 1) & 1) + ", momentum " + ((outputs[i][1] >> 2) & 7);
		if ("QTU".equals(names[i]))
			return "";
		StringBuffer b = new StringBuffer("  pins ");
		for (int k = 0; k < outBytes[i]; k++)
			for (int bit = 0; bit < 8; bit++)
				b.append((outputs[i][k] >> bit & 1) != 0 ? '1' : '0');
		return b.toString();
	}

	static String hex(byte[] b, int from, int count)
	{
		StringBuffer s = new StringBuffer();
		for (int i = from; i < from + count; i++)
			s.append(Integer.toHexString(0x100 | (b[i] & 255)).substring(1)).append(' ');
		return s.toString().trim();
	}

	// ---------------------------------------------------------------- CTI

	/**
	 * '?' is answered with the type codes and 0xFF; 'P' and the output bytes with 'P' and the
	 * input bytes.
	 */
	void cti() throws IOException
	{
		int b = read();
		if (b == CTI_QUERY)
		{
			byte[] answer = new byte[names.length + 1];
			for (int i = 0; i < names.length; i++)
				answer[i] = (byte)codes[i];
			answer[names.length] = (byte)CTI_END;
			send(answer, answer.length);
			System.out.println("module query answered: " + hex(answer, 0, answer.length));
		}
		else if (b == CTI_POLL)
		{
			byte[] poll = new byte[txTotal];
			readFully(poll, 0, txTotal);
			byte[] answer = new byte[1 + rxTotal];
			answer[0] = (byte)CTI_POLL;
			for (int i = 0, pos = 0, inPos = 1; i < names.length; i++)
			{
				received(i, poll, pos);
				pos += outBytes[i];
				inputBytes(i, answer, inPos);
				inPos += inBytes[i];
			}
			send(answer, answer.length);
		}
		else
			System.out.println("spare byte " + Integer.toHexString(b));
	}

	// ---------------------------------------------------------------- MERG

	/**
	 * The module bytes of a frame, in module order, are handed to the modules; the answer gets
	 * each module's reply bytes from pos on.
	 */
	void modules(byte[] moduleBytes, byte[] answer, int pos)
	{
		for (int i = 0, at = 0; i < names.length; i++)
		{
			// a QTU's transfer requests are not outputs
			if (!"QTU".equals(names[i]) || (moduleBytes[at] & 0xF0) == 0)
				received(i, moduleBytes, at);
			if ("QTU".equals(names[i]))
				qtuModule(i, moduleBytes, at, answer, pos);
			else
				inputBytes(i, answer, pos);
			at += outBytes[i];
			pos += inBytes[i];
		}
	}

	/**
	 * A QTU module: b[0] carries a transfer request in its high nibble (0x10 write EEPROM, 0x20
	 * read EEPROM, 0x30 read RAM) and the length in its low one, b[15] and b[14] the address,
	 * b[13] down the bytes to write. The answer holds the address, the bytes, and the request in
	 * its last byte; a plain poll is answered with the detect bits and the inputs.
	 */
	void qtuModule(int i, byte[] b, int at, byte[] answer, int pos)
	{
		int request = b[at] & 0xF0, length = b[at] & 0x0F;
		int address = ((b[at + 15] & 255) << 8) | (b[at + 14] & 255);
		if (request == 0)
		{
			synchronized (this)
			{
				// each throttle's 3 bytes: detect bits in bits 3-7 of the first; then the inputs
				for (int c = 0; c < 4; c++)
					for (int k = 0; k < 5; k++)
						if (inputs[i][5 * c + k])
							answer[pos + 3 * c] |= (byte)(1 << (3 + k));
				for (int p = 20; p < 48; p++)
					if (inputs[i][p])
						answer[pos + 12 + (p - 20) / 8] |= (byte)(1 << ((p - 20) % 8));
				// the program's byte a is RAM byte 96 + a: output bits at 5..8, throttle speeds
				// at 12..15 and input bits at 1..4, as Tcc's QTU compiler names them
				for (int k = 0; k < 4; k++)
				{
					ram[96 + 5 + k] = b[at + 3 - k];
					ram[96 + 12 + k] = b[at + 15 - 3 * k];
					ram[96 + 1 + k] = answer[pos + 12 + k];
				}
			}
			return;
		}
		answer[pos] = (byte)(address >> 8);
		answer[pos + 1] = (byte)address;
		answer[pos + 15] = (byte)(request | length);
		byte[] memory = (request == 0x30) ? ram : eeprom;
		for (int k = 0; k < length && address + k < memory.length; k++)
		{
			if (request == 0x10)
				memory[address + k] = b[at + 13 - k];
			answer[pos + 2 + k] = memory[address + k];
		}
		if (request == 0x10)
			System.out.println("QTU EEPROM written at " + address + ", " + length + " bytes");
		else if (request == 0x20)
			System.out.println("QTU EEPROM read at " + address + ", " + length + " bytes");
	}

	/**
	 * QTU interface: 55 addr M, the module bytes backwards, a checksum making the frame sum 0.
	 * Answer: addr, 0, the module bytes, a checksum making the answer sum 0 (M-1 bytes).
	 */
	void qtu() throws IOException
	{
		while (read() != QTU_START)
			;
		int address = read();
		int m = read();
		byte[] frame = new byte[m];
		frame[0] = (byte)QTU_START;
		frame[1] = (byte)address;
		frame[2] = (byte)m;
		readFully(frame, 3, m - 3);
		int sum = 0;
		for (int i = 0; i < m; i++)
			sum += frame[i];
		if ((sum & 255) != 0)
		{
			System.out.println("bad checksum in " + hex(frame, 0, m));
			return;
		}
		byte[] moduleBytes = new byte[m];
		for (int i = 0; i < m - 4; i++)
			moduleBytes[i] = frame[m - 2 - i];
		byte[] answer = new byte[m - 1];
		answer[0] = (byte)address;
		modules(moduleBytes, answer, 2);
		sum = 0;
		for (int i = 0; i < answer.length - 1; i++)
			sum += answer[i];
		answer[answer.length - 1] = (byte)(-sum);
		send(answer, answer.length);
	}

	/**
	 * RPI-Z: 40, the module bytes backwards, 00. Answer: 40 and the module bytes.
	 */
	void rpiz() throws IOException
	{
		int messageBytes = 1 + Math.max(txTotal, rxTotal + 1);
		while (read() != RPIZ_ADDRESS)
			;
		byte[] frame = new byte[messageBytes + 1];
		frame[0] = (byte)RPIZ_ADDRESS;
		readFully(frame, 1, messageBytes);
		byte[] moduleBytes = new byte[messageBytes];
		for (int i = 0; i < messageBytes - 1; i++)
			moduleBytes[i] = frame[messageBytes - 1 - i];
		byte[] answer = new byte[messageBytes];
		answer[0] = (byte)RPIZ_ADDRESS;
		modules(moduleBytes, answer, 1);
		send(answer, answer.length);
	}

	/**
	 * RPI-C: AA 55 00 L, L-1 module bytes, their XOR. Answer: L bytes, the last the XOR of the
	 * others.
	 */
	void rpic() throws IOException
	{
		while (true)
		{
			while (read() != 0xAA)
				;
			if (read() == 0x55 && read() == 0x00)
				break;
		}
		int length = read();
		byte[] frame = new byte[length];
		readFully(frame, 0, length);
		byte check = 0;
		for (int i = 0; i < length - 1; i++)
			check ^= frame[i];
		if (check != frame[length - 1])
		{
			System.out.println("bad checksum in " + hex(frame, 0, length));
			return;
		}
		byte[] answer = new byte[length];
		modules(frame, answer, 0);
		check = 0;
		for (int i = 0; i < length - 1; i++)
			check ^= answer[i];
		answer[length - 1] = check;
		send(answer, answer.length);
	}
}
