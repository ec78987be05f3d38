/*
 * Drives a serial device built from a stack of modules. loadStacks takes the first stack's input
 * signals and module list, derives the sensor index range and the frame sizes, and must run before
 * evaluate or decodeFrame use the modules. evaluate is called repeatedly: unless a wait is
 * pending, it encodes each module's output from the blocks, writes it and sets a reply deadline.
 * decodeFrame spreads a received frame over the modules and stores the sensor values. Subclasses
 * supply channel selection, writing, frame sizing and reading, and the timing and status fields
 * are inherited.
 */
package unnamed;

import java.io.IOException;

import javax.comm.SerialPortEventListener;

import tcc.GUI.TraceOutput;
import tcc.Serial.MergModule;
import tcc.Serial.MergStack;
import tcc.Serial.SerialInterfaceNode;

public abstract class ModularSerialDevice extends SerialDevice implements DataSource, SerialPortEventListener
    {
    public MergStack[] stacks;
    public MergModule[] modules;
    public int messageBytes; // number of bytes in a hardware message
    public short numHwSensors;  // number of hardware sensors
    /**
     * The first character of the line separator, boxed.
     */
    public static final Character separatorChar = new Character(AppState.lineSeparator.charAt(0));
    
    public ModularSerialDevice(String name, SerialInterfaceNode portNode)
        {
        super(name, portNode);
        // evaluate uses this value as the length of the reply deadline.
        this.portNode.setTimeout(1000);
        }
    
    public String getName()
        {
        return name;
        }
        
    public void reset() throws IOException
        {
        }

    public abstract void write(byte[] bytes);

    public abstract void selectChannel(int channel);

    public abstract void setFrameSizes(int rxBytes, int txBytes);

    public abstract byte[] readResponse() throws IOException;

    public abstract void onCycleEnd();

    public void loadStacks(MergStack[] stacks)
        {
        this.stacks = stacks;
        short maxSensor = 0;
        // Only the first stack is used. A negative index marks a hardware sensor that maps to no
        // variable.
        varIndex = stacks[0].inputSignals.indexes;
        numHwSensors = stacks[0].inputSignals.total;
        
        // determine baseIndex and count of values in sensor array
        if (numHwSensors > 0)
            {
            // 999 is a start value for the minimum. Indexes 5, 7 and -1 give baseIndex 5 and
            // varCount 3. If all are negative, varCount is clamped to 0.
            baseIndex = 999;
            for (int i=0; i < numHwSensors; ++i)
                {
                if (varIndex[i] >= 0)
                    {
                    if (varIndex[i] > maxSensor)
                        maxSensor = varIndex[i];
                    if (varIndex[i] < baseIndex)
                        baseIndex = varIndex[i];
                    }
                }
            varCount = (short)(maxSensor - baseIndex + 1);
            if (varCount < 0)
                varCount = 0;
            }
        else
            {
            varCount = 0;
            }
        
        initFilters();
        // The array argument only sets the element type; toArray returns a correctly sized array,
        // an empty one for an empty node list.
        modules = (MergModule[])stacks[0].nodeList.toArray(new MergModule[0]);
        int txBytes = 0;
        int rxBytes = 0;
        for (int i=0; i<modules.length; ++i)
            {
            // Each module adds its signal width to the transmitted total and its output count to
            // the received total.
            txBytes += modules[i].getSignalWidth();
            rxBytes += modules[i].getOutputCount();
            }
        // The frame sizes follow from the totals over all modules, received byte count first and
        // transmitted width second.
        setFrameSizes(rxBytes, txBytes);
        System.out.println("txBytes "+txBytes);
        System.out.println("numHwSensors "+numHwSensors);
        System.out.println("numSensors "+varCount);
        System.out.println(name + " msgBytes " + messageBytes);
        System.out.println(name + " numRxBytes " + dataLength);
        }

    public void evaluate(Block[] blocks)
        {
        // skip updates if timeout in effect
        if (timeout > 0L && timeout <= 20L)
            {
            // A timeout of 1 to 20 acts as a countdown of calls: a value of 3 skips the next three
            // calls.
            --timeout;
            return;
            }
        // Otherwise timeout is an absolute deadline against AppState.now, and no new frame
        // is sent before it passes.
        if (AppState.now < timeout)
            return;
        
        int channel = 0;
        // With no message bytes, nothing is sent and no deadline is set.
        if (messageBytes < 1)
            return;
        
        // check timeout
        if ((ready != busy && bytesInLine < 18 || packetCount < 3)
                && sendLog.length() > 0)
            {
            // Logs the last send, then either the events or "Timeout". The first three packets
            // always log. Otherwise bytesInLine limits reports when ready differs from busy to 18.
            ++bytesInLine;
            TraceOutput.log(sendLog.toString());
            if (eventLog.length() > 0)
                TraceOutput.log(eventLog.toString());
            else
                TraceOutput.log("Timeout");
            }
        // ready keeps the busy result of the last decode, and busy is cleared for the new cycle.
        ready = busy;
        busy = false;
        ++packetCount;
        eventLog.setLength(0);
        
        // Select channel; then encode and write the messages
        selectChannel(channel);
        for (int i=0; i<modules.length; ++i)
            {
            // A module that returns null sends nothing this cycle.
            byte[] data = modules[i].encode(blocks);
            if (data != null)
                write(data);
            }
        
        // Start timer
        timeout = AppState.now + portNode.getTimeout();
        // The state and the deadline are set before onCycleEnd, so the reply is awaited from the
        // frame header.
        state = STATE_WAIT_HEADER;
        onCycleEnd();
        }

    public boolean decodeFrame(int pos)
        {
        // varPos is reset so decoding fills values from the start. The array is created once with
        // varCount entries and reused.
        varPos = 0;
        if (values == null)
            values = Block.createIntArray(varCount);
        busy = true;
        for (int i=0; i<modules.length; ++i)
            {
            switch (modules[i].moduleType)
                {
            // Type 51 takes one byte and type 54 four bytes, bits 0 to 7 each. Type 55 decodes 16
            // bytes itself and clears busy when its decode returns true. Other types consume
            // nothing.
            case 51:
                decodeBits(dataBuffer[pos++], 0, 7);
                break;

            case 54:
                decodeBits(dataBuffer[pos++], 0, 7);
                decodeBits(dataBuffer[pos++], 0, 7);
                decodeBits(dataBuffer[pos++], 0, 7);
                decodeBits(dataBuffer[pos++], 0, 7);
                break;

            case 55:
                if (modules[i].decode(dataBuffer, pos, this))
                    busy = false;
                pos += 16;
                break;
                }
            }
        // Values are stored from baseIndex only while busy remains true, which is also the result.
        if (busy)
            sensorBlock.addArrayEntry(values, baseIndex);
        return busy;
        }
    }
