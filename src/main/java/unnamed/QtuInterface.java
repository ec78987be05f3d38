package unnamed;

import java.io.IOException;

import tcc.GUI.TraceOutput;
import tcc.Serial.SerialInterfaceNode;

/* Serial device that sends a QTU frame: header byte, node address,
 * frame length, the data written in reverse order, and a checksum byte.
 * This is the QTU interface's driver.
 */
public class QtuInterface extends ModularSerialDevice {

	private byte[] buffer = new byte[255];
	private int writeIndex;
	private int checksum;

	public QtuInterface(SerialInterfaceNode serialParent) {
		
		super("MergQ", serialParent);
	}
	
	public byte[] readResponse() throws IOException {
		byte[] response=new byte[1];
		// Always the same single byte, whatever was sent.
		response[0]=0x14;  // hex 14, decimal 20
		return response;
	}
	
	/* Sets the data and frame lengths from the larger of the two values.
	 */
	public void setFrameSizes(int rxBytes, int txBytes) {
		// For example, txBytes 4 and rxBytes 2 give dataLength 7 and messageBytes 8.
		dataLength=3+Math.max(txBytes, rxBytes);
		messageBytes=1+dataLength;    // frame + parameters
	}
	public void selectChannel(int channel) {
		buffer[0]=85;
		buffer[1]=stacks[channel].getAddress();
		buffer[2]=(byte)messageBytes;
		headerByte=buffer[1];
		// Bytes 0-2 hold the header and the last byte the checksum, so data fills downward from
		// messageBytes-2.
		writeIndex=messageBytes-2;  // data is written backwards from here
		checksum=buffer[0]+buffer[1]+buffer[2];
	}
	
	public void write(byte[] data) {

		for (int i=0; i<data.length; i++ ) {
			buffer[writeIndex--]=data[i];
			checksum+=data[i];
		}
	}
	
	public void onCycleEnd() {
		// The checksum byte makes the frame's bytes sum to 0 mod 256.
		buffer[messageBytes-1]=(byte)((-checksum)&BYTE_MASK);
		outputThread.send(buffer, messageBytes);

	}
	
	public void onPacketComplete() {
		verifyChecksum();
	}
	
	public void verifyChecksum() {
		int i;
		checksum=0;
		for (i=dataLength-1; i>=0; i--) {
			checksum+=dataBuffer[i];
		}
		checksum&=BYTE_MASK;
		// A valid frame sums to 0 in its low byte, checksum included.
		if (checksum==0) {
			if (decodeFrame(2)) {
				timeout=2;
			}
		} else {
			statusText="Bad checksum";
			// At most 8 checksum messages are printed, counted through bytesInLine.
			if (bytesInLine<8) {
				// Adding 0x1100 and dropping two hex digits gives two digits with a leading zero.
				TraceOutput.print("Checksum="+Integer.toHexString(0x1100+checksum).substring(2)+
						", received:"+Integer.toHexString(0x1100+
								dataBuffer[dataLength-1]).substring(2));
				bytesInLine++;
			}
		}
	}

}
