package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import tcc.GUI.TraceOutput;
import tcc.Serial.CTImodule;
import tcc.Serial.CTIstack;
import tcc.Serial.CtiInterfaceNode;
import tcc.Serial.SignalNode;
import tcc.Serial.SmartCabModule;

/**
 * Talks to a stack of CTI modules. The scan sends QUERY and reads the module type codes in stack
 * order up to 0xFF. Each poll sends POLL and then, module by module, the output bytes (pins
 * packed from bit 0, 8 to a byte: TrainBrain 1, Dash-8 1, Signalman 2; SmartCab speed and
 * flags); the stack answers POLL and, module by module, the input bytes (TrainBrain 1 with 4
 * bits, Watchman 1 with 8 bits).
 */
public class CtiScanner extends SerialDevice
{
	public static final int QUERY = 0x3F;	// '?'
	public static final int POLL = 0x50;	// 'P'
	public static final int END_OF_TYPES = 0xFF;

	private CTImodule[] modules;
	private int[] inputPins;
	private int[] outputPins;
	/**
	 * One poll frame. The POLL byte plus every module's output bytes must fit in its 255 bytes.
	 */
	private byte[] frame = new byte[255];

	public CtiScanner(CtiInterfaceNode node)
	{
		super("CTI", node);
	}

	/**
	 * Readies the port for the scan: bytes left over from before are dropped. The listener is
	 * added by startPolling, so the scan reads the port itself.
	 */
	public void open()
	{
		try
		{
			// The port is drained with available(), so opening never waits on the receive timeout.
			while (input.available() > 0)
				input.read();
		}
		catch (IOException ex)
		{
			TraceOutput.print(ex.getMessage());
		}
		statusText = "Scanning";
	}

	/**
	 * Asks the stack for its modules.
	 * @return the type codes in stack order, ending with (byte)-1
	 * @throws IOException when the stack does not answer within the port's receive timeout
	 */
	public byte[] readModuleTypes() throws IOException
	{
		ByteArrayOutputStream types = new ByteArrayOutputStream();
		int b;
		// The flush sends the query before the read starts waiting.
		output.write(QUERY);
		output.flush();
		do
		{
			b = input.read();
			// -1 means no byte came, and it is reported as no answer.
			if (b == -1)
				throw new IOException(name + ": no answer to the module query");
			// The end marker is kept in the result.
			types.write(b);
		}
		while (b != END_OF_TYPES);
		return types.toByteArray();
	}

	/**
	 * Takes the stack's modules and the sensor indexes its input pins were given, and sizes the
	 * poll frames and the filters to them.
	 * @param stack
	 */
	public void setStack(CTIstack stack)
	{
		short maxSensor = 0;
		// all children but the "New module" menu node
		modules = new CTImodule[stack.getChildCount() - 1];
		inputPins = new int[modules.length];
		outputPins = new int[modules.length];
		// 1 for the POLL byte that heads the answer, plus each module's input bytes: 12 input pins
		// take 2 bytes.
		dataLength = 1;
		for (int i = 0; i < modules.length; i++)
		{
			modules[i] = (CTImodule)stack.getChildAt(i);
			for (int j = 0; j < modules[i].getChildCount(); j++)
			{
				if (((SignalNode)modules[i].getChildAt(j)).isInput)
					inputPins[i]++;
				else
					outputPins[i]++;
			}
			dataLength += (inputPins[i] + 7) / 8;
		}
		headerByte = POLL;

		// the sensors of the input pins, in the order the bits arrive; -1 for a spare
		varIndex = stack.inputSignals.indexes;
		// 999 means no sensor has been found yet.
		baseIndex = 999;
		for (int i = 0; i < stack.inputSignals.total; i++)
		{
			if (varIndex[i] >= 0)
			{
				if (varIndex[i] > maxSensor)
					maxSensor = varIndex[i];
				if (varIndex[i] < baseIndex)
					baseIndex = varIndex[i];
			}
		}
		// With no sensor pins, nothing is reported.
		if (baseIndex == 999)
		{
			baseIndex = 0;
			varCount = 0;
		}
		else
			varCount = (short)(maxSensor - baseIndex + 1);
		// values is dropped so that the next answer allocates it at the new varCount.
		values = null;
		initFilters();
	}

	/**
	 * Starts the output thread and the port events; from now on each loop turn polls the stack.
	 */
	public void startPolling()
	{
		super.open();
		statusText = "Polling";
	}

	/**
	 * Sends one poll with the current outputs, unless the answer to the last one is still
	 * awaited.
	 */
	public void evaluate(Block[] blocks)
	{
		// a short count of loop turns to wait after an answer
		if (timeout > 0L && timeout <= 20L)
		{
			--timeout;
			return;
		}
		// The answer to the last poll is still awaited.
		if (AppState.now < timeout)
			return;

		// Only the first three exchanges are logged: what was sent, then what came back or
		// "Timeout".
		if (packetCount < 3 && sendLog.length() > 0)
		{
			TraceOutput.log(sendLog.toString());
			if (eventLog.length() > 0)
				TraceOutput.log(eventLog.toString());
			else
				TraceOutput.log("Timeout");
		}
		++packetCount;
		eventLog.setLength(0);

		int n = 0;
		frame[n++] = (byte)POLL;
		for (int i = 0; i < modules.length; i++)
		{
			if (modules[i] instanceof SmartCabModule)
			{
				short index = ((SmartCabModule)modules[i]).index;
				// A SmartCab without a throttle index still sends two zero bytes, so the later
				// modules' bytes keep their places.
				if (index >= 0)
				{
					// speed, then direction, brake and momentum as flags
					frame[n++] = (byte)blocks[6].getValueAsInt(index);
					// Reads the throttle values index to index+3. Direction 1, brake 0 and
					// momentum 5 give 1 | 0<<1 | 5<<2 = 0x15.
					frame[n++] = (byte)((blocks[6].getValueAsInt(index + 1) & 1)
						| (blocks[6].getValueAsInt(index + 2) & 1) << 1
						| (blocks[6].getValueAsInt(index + 3) & 7) << 2);
				}
				else
				{
					frame[n++] = 0;
					frame[n++] = 0;
				}
				continue;
			}
			int bit = 0, b = 0;
			for (int j = 0; j < modules[i].getChildCount(); j++)
			{
				SignalNode pin = (SignalNode)modules[i].getChildAt(j);
				// Input pins take no bit. Output pins are numbered in child order, 8 to a byte,
				// from bit 0.
				if (pin.isInput)
					continue;
				// A pin with no signal, or whose value is 0, sends 0 but still takes its bit
				// place.
				if (pin.signalIndex >= 0 && blocks[pin.kind].getValueAsInt(pin.signalIndex) != 0)
					b |= 1 << bit;
				if (++bit == 8)
				{
					frame[n++] = (byte)b;
					bit = 0;
					b = 0;
				}
			}
			// A partial last byte is still sent: 10 output pins give 2 bytes, the second holding
			// bits 0 and 1.
			if (bit != 0)
				frame[n++] = (byte)b;
		}

		// A deadline in milliseconds. evaluate sends nothing more until it passes or an answer
		// comes in.
		timeout = AppState.now + portNode.getTimeout();
		// Set before the send, so the answer's first byte finds the reader waiting for the header.
		state = STATE_WAIT_HEADER;
		outputThread.send(frame, n);
	}

	/**
	 * Hands each module's input bits to the filters, then the sensor values to the sensor block.
	 */
	public void onPacketComplete()
	{
		// dataBuffer[0] holds the POLL that heads the answer. The module bytes start at 1.
		int pos = 1;
		varPos = 0;
		if (values == null)
			values = Block.createIntArray(varCount);
		for (int i = 0; i < modules.length; i++)
		{
			// Each module takes (inputPins + 7) / 8 bytes, as counted in setStack: 12 pins read 8
			// bits from one byte and 4 from the next.
			for (int pins = inputPins[i]; pins > 0; pins -= 8)
				decodeBits(dataBuffer[pos++], 0, Math.min(pins, 8) - 1);
		}
		// Queued for the sensor block, which applies it on the loop thread.
		sensorBlock.addArrayEntry(values, baseIndex);
		// A turn count: two loop turns pass before the next poll.
		timeout = 2L;
	}
}
