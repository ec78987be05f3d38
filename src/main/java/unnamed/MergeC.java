package unnamed;

import java.io.IOException;

import tcc.GUI.TraceOutput;
import tcc.Serial.SerialInterfaceNode;

/**
 * Frames outgoing data as 0xAA 0x55 0 length, payload, then an XOR checksum.
 */
public class MergeC extends ModularSerialDevice
{
	/**
	 * One frame is built here, so messageBytes must stay at most 255.
	 */
	private byte[] packet = new byte[255];

	private int  writeIndex;
	private byte checksum; // Accumulated checksum

	public MergeC(SerialInterfaceNode portNode)
	{
		super("MergC", portNode);
		this.portNode.setResponseTimeout(200);
	}// of [c-tor]

	public byte[] readResponse() throws IOException
	{
		// Gives a fixed single byte 0x01 without reading the port.
		byte[]data = new byte[1];
		data[0] = 0x01;
		return data;
	}// of readResponse[]


	public void setFrameSizes(int rxBytes, int txBytes)
	{
		// The payload must cover the higher of the received and sent counts; the frame adds four bytes.
		this.dataLength = 1 + Math.max(txBytes, rxBytes);
		// For example 10 received and 6 sent: dataLength 11, messageBytes 15, checksum in byte 14.
		this.messageBytes = this.dataLength+4;
	}// of setFrameSizes[int, int]

	public void selectChannel(int channel)
	{
		this.packet[0] = (byte) 0xAA;
		this.packet[1] = 0x55;
		this.packet[2] = 0;
		this.packet[3] = (byte) dataLength;

		// selectChannel must run after setFrameSizes so the length byte is current.
		headerByte = -1;

		writeIndex = 4;
		// The checksum covers only the payload, not the four header bytes.
		checksum = 0x00;
	}// of selectChannel[int]

	public void write(byte[] data)
	{
		// Copy to packet buffer
		for (int i = 0; i< data.length; i++)
		{
			// Each byte is XORed into the checksum; the fixed 255-byte buffer bounds the total.
			packet[writeIndex++]=data[i];
			checksum^=data[i];
		}// of for
	}// of write[byte[]]

	public void onCycleEnd()
	{
		// Final checksum
		packet[messageBytes - 1] = (byte)(checksum& BYTE_MASK);
		outputThread.send(packet, messageBytes);
	}// of onCycleEnd[]

	public void onPacketComplete()
	{
		// The received checksum is the XOR of dataBuffer[0] to dataBuffer[dataLength-2], matched
		// against the last byte.
		checksum = 0x00;

		// Compute checksum
		// ------------------------------------------------------------
		for (int i= dataLength-2; i>=0 ; i--)
			checksum^=dataBuffer[i];

		// Handle message
		if (dataBuffer[dataLength-1]==checksum)
		{
			if (decodeFrame(0))
				timeout = AppState.now+10L;
		} // of
		else
		{
			statusText = "Bad checksum";
			// Adding 0x1100 gives two hex digits even for a negative byte: -1 prints "ff".
			TraceOutput.trace("Checksum="+
						  Integer.toHexString(0x1100+checksum).substring(2)+
						  ", received:"+Integer.toHexString(0x1100+dataBuffer[dataLength-1]).substring(2));
		} // of
	} // of onPacketComplete[]
} // of class [MergeC]
