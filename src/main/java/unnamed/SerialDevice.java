/*
 * Base for a device on a serial port that both sends packets and receives sensor packets. A
 * subclass sets varCount and baseIndex and calls initFilters before open, because open loads the
 * filter delays into those arrays. open registers for port events and starts an output thread.
 * send on that thread hands it a buffer, and the thread logs the bytes and writes them. Incoming
 * bytes arrive in serialEvent, which collects dataLength bytes into dataBuffer and then calls the
 * subclass's onPacketComplete. decodeBits turns packet bits into the values array through a
 * per-sensor debounce whose delays track AppState.filterData.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;
import java.util.Observer;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

import tcc.Engine.SymbolTable;
import tcc.GUI.TraceOutput;
import tcc.Serial.SerialInterfaceNode;
import tcc.Serial.SerialPortNode;

public abstract class SerialDevice implements CellSource, SerialPortEventListener, Observer
{
  public final int BIT_1 = 1, BIT_2 = 2, BIT_4 = 4, BIT_8 = 8, BIT_16 = 16, BIT_32 = 32;
  // receive states
  public final int STATE_WAIT_HEADER = 11;
  /**
   * The receive states run STATE_WAIT_HEADER, then STATE_RECEIVING, then STATE_DONE. Once a packet
   * completes, the state stays at STATE_DONE until something sets it back to STATE_WAIT_HEADER.
   */
  public final int STATE_RECEIVING   = 12;
  public final int STATE_DONE        = 13;
  public final int BYTE_MASK = 0xFF;

  protected SerialPort   port;
  public InputStream     input;
  public OutputStream    output;
  private SerialInterfaceNode interfaceNode;
  public SerialPortNode  portNode;
  public String          name;
  protected OutputThread outputThread;
  public StringBuffer    sendLog    = new StringBuffer(150);
  public StringBuffer    eventLog   = new StringBuffer(150);
  public int             bytesInLine = 0;
  public boolean         busy;
  public boolean         ready      = true;
  public Block           sensorBlock;
  public int             framingErrors = 0;
  public int             overrunErrors = 0;
  public int             moduleCountErrors = 0;
  /**
   * A value of -1 lets any byte start a packet. Otherwise only a byte equal to the low 8 bits of
   * headerByte starts one.
   */
  public int             headerByte;
  public byte[]          dataBuffer = new byte[255];
  public int             dataCount  = 0;
  /**
   * This is the number of bytes to collect, the header byte included, before onPacketComplete
   * runs.
   */
  public int             dataLength;
  public int             state      = STATE_WAIT_HEADER;
  /**
   * The deadline is moved to now plus the port timeout when a packet completes and when the output
   * buffer empties. It is set to twice that after a write failure.
   */
  public long            timeout    = 0;
  public int             packetCount = 0;
  public int             lastPacketCount = 0;
  public long            lastRateTime = AppState.now;
  public short           varCount;
  /**
   * Each entry maps a bit position, in decode order, to a symbol index, and -1 marks a spare bit.
   * varPos is the cursor that decodeBits advances through it.
   */
  public short[]         varIndex;
  public short           varPos;
  /**
   * Decoded sensor values, indexed by symbol index minus baseIndex.
   */
  public int[]           values;

  /**
   * The debounce arrays below are indexed like values and are sized in initFilters.
   */
  public byte[]          lastBits;
  public long[]          changeTime;
  public long[]          delays;
  public byte[]          polarity;
  public short           baseIndex;

  /**
   * The streams and the port come from the interface node's port node. sensorBlock is table 4 of
   * the symbol table.
   */
  public SerialDevice(String name, SerialInterfaceNode source)
  {
    this.interfaceNode = source;
    this.portNode = source.port;
    port = portNode.serialPort;
    output = portNode.outputStream;
    input = portNode.inputStream;
    this.name = name;
    sensorBlock = SymbolTable.symbolTypes[4];
  }

  /**
   * Arrays are sized by varCount, so varCount and baseIndex must be set first; polarity is 1 where
   * the invertedSensors entry for that symbol is set.
   */
  protected void initFilters()
  {
    delays = new long[varCount];
    changeTime = new long[varCount];
    lastBits = new byte[varCount];
    polarity = new byte[varCount];

    for (int i = 0; i < varCount; i++)
      polarity[i] = (SymbolTable.invertedSensors[i + baseIndex]) ? (byte)1 : (byte)0;

    // As an observer, the device reloads its delays through update each time the filter data
    // notifies.
    AppState.filterData.addObserver(this);
  }

  public void open()
  {
    // The delays are loaded once here, which needs the arrays from initFilters whenever varCount
    // is above zero.
    update(AppState.filterData, null);

    // setup the output thread
    outputThread = new OutputThread(name + " output");
    outputThread.start();

    try
    {
      // initialize the port
      port.addEventListener(this);
      // The events enabled here are the ones serialEvent handles: framing and overrun errors,
      // available data and an empty output buffer.
      port.notifyOnFramingError(true);
      port.notifyOnOverrunError(true);
      port.notifyOnDataAvailable(true);
      port.notifyOnOutputEmpty(true);
      port.setDTR(false);

      // The device is listed in serialDevices only when every port call above succeeded.
      AppState.serialDevices.add(this);
    }
    catch (Exception ex)
    {
      TraceOutput.print(ex.getMessage());
    }
  }

  // writes the packets handed to send() to the port and logs them
  protected class OutputThread extends Thread
  {
      /**
       * close clears this flag so the loop stops.
       */
      public boolean running = true;
      private byte[] buffer;
      private int length;

      public OutputThread(String threadName)
      {
        super(threadName);
        setPriority(Thread.NORM_PRIORITY+1);
      }

      public void run()
      {
        while (running)
        {
          // wait for a request
          // Blocks until send() sets a non-zero length, or until close; the length is taken and
          // cleared under the lock, so the same packet is not written twice and a packet handed
          // over while the previous one is written is kept.
          int count = waitForData();
          // A wake-up caused by close ends the loop without writing anything.
          if (!running)
            break;
          try
          {
            // log any errors
            if (overrunErrors != 0)
            {
              // Error counts collected by serialEvent are reported and cleared just before a
              // write, so they show up only when something is sent.
              TraceOutput.print("overrun errors: " + overrunErrors);
              overrunErrors = 0;
            }
            if (framingErrors != 0)
            {
              TraceOutput.print("Framing errors: " + framingErrors);
              framingErrors = 0;
            }
            if (moduleCountErrors != 0)
            {
              TraceOutput.print("Module count errors: " + moduleCountErrors);
              moduleCountErrors = 0;
            }
            sendLog.setLength(0);
            // The sequence number is shown as three digits. For example, 7 gives "007", because
            // the leading 1 of 1007 is dropped.
            sendLog.append("Send: " + String.valueOf(1000 + sendSeq++).substring(1));
            for (int i = 0; i < count; i++)
            {
              sendLog.append(" ");
              // Adding 0x1100 turns a signed byte into a positive number with at least two hex
              // digits after the first two. For example, -1 gives "10ff" and so "ff", and 0x1A
              // gives "1a".
              sendLog.append(Integer.toHexString(0x1100+buffer[i]).substring(2));
            }
            // actually send the data
            output.write(buffer, 0, count);
          }
          catch (IOException ex)
          {
            ex.printStackTrace();
            TraceOutput.print(ex.getMessage());
            // After a failed write, the deadline is pushed out to twice the port timeout.
            timeout = AppState.now + 2 * portNode.getTimeout();
          }
        }
      }

      synchronized private int waitForData()
      {
        while (length == 0 && running)
        {
          try
          {
            // close interrupts this wait. The exception is ignored so that the loop re-checks
            // running and returns.
            wait();
          }
          catch (InterruptedException ex)
          {
          }
        }
        int count = length;
        length = 0;
        return count;
      }

      synchronized public void send(byte[] data, int len)
      {
        // The array is kept by reference, so the caller must not change it until it has been
        // written. A second send before the thread takes the length replaces the first packet.
        buffer = data;
        length = len;
        notifyAll();
        Thread.yield();
      }
  }

  /**
   * The output thread is stopped and the device is unregistered from serialDevices and from filter
   * updates. The 100 ms sleep gives the thread time to exit.
   */
  public void close()
  {
    if (outputThread != null)
    {
      outputThread.running = false;
      outputThread.interrupt();
    }
    AppState.serialDevices.remove(this);
    AppState.filterData.deleteObserver(this);
    AppState.sleep(100);
  }

  /**
   * The rate is recomputed at most once every 5 seconds and is rounded down to one decimal place.
   * For example, 60 packets over 6000 ms gives 60/0.6 = 100 tenths, or 10.0 pkts/sec.
   */
  public String getStatus()
  {
    long now = AppState.now;
    if (now > lastRateTime + 5000)
    {
      double rate = ( (int) ((packetCount - lastPacketCount)/((now - lastRateTime)/1e4)) )/10.;
      statusText = Double.toString(rate) + " pkts/sec.";
      lastPacketCount = packetCount;
      lastRateTime = now;
    }
    return statusText;
  }

  /**
   * The status reads "Opening" until the first rate is computed.
   */
  protected String statusText = "Opening";

  public String getName()
  {
    return name;
  }

  abstract public void evaluate(Block[] stateTable);

  public void serialEvent(SerialPortEvent event)
  {
    int readByte;
    eventLog.append(event.getEventType());
    switch (event.getEventType())
    {
      case (SerialPortEvent.BI):
      break;

        case (SerialPortEvent.DATA_AVAILABLE):

          try
          {
            // Every byte now available is handled in this one event.
            while (input.available() > 0)
            {
              // read a byte
              readByte = input.read();
              // check if we need to start another message
              if (state == STATE_WAIT_HEADER)
              {
                // check for header
                if (headerByte == -1 || readByte == (headerByte & BYTE_MASK)) {
                  // start getting a message
                  dataCount = 0;
                  // The header byte then falls through to the receiving step below and is stored
                  // as dataBuffer[0].
                  state = STATE_RECEIVING;
                  eventLog.append("Rcvd: ");
                }
              }
              // log the byte
                if (bytesInLine < 18 || packetCount < 3)
                {
                  // A '+' marks a logged byte that arrived outside a packet.
                  eventLog.append(' ');
                  if (state!=STATE_RECEIVING)
                  {
                    eventLog.append('+');
                  }
                  eventLog.append(Integer.toHexString(0x1100 + readByte).substring(2));
                }
                if (state == STATE_RECEIVING)
                {
                  if (dataCount < dataLength)
                  {
                    dataBuffer[dataCount++] = (byte) readByte;
                  }
                  // check if we're done
                  if (dataCount == dataLength)
                  {
                    // Completing a packet clears busy.
                    busy = false;

                    // Once per device, the port's reader threads get a raised priority and every
                    // thread's priority is printed.
                    if (!threadsLogged)
                    {
                      // raise the priority of the serial port threads and log all thread priorities once
                      Thread[] threads = new Thread[Thread.activeCount()+5];
                      int count = Thread.enumerate(threads);
                      for (int i = 0; i < count; i++)
                      {
                        Thread thread = threads[i];
                        if (thread.getName().startsWith("Win32SerialPort"))
                          thread.setPriority(Thread.MAX_PRIORITY-2);
                        System.out.println("Thread "+thread.getName()+"="+thread.getPriority());
                      }
                      threadsLogged = true;
                   }

                    // The deadline is refreshed before the subclass handles the packet.
                    timeout = AppState.now + portNode.getTimeout();
                    onPacketComplete();
                    state = STATE_DONE;
                  }
                  // Bytes that belong to a packet skip the spare-byte trace below.
                  continue;
                }
                // A byte outside a packet is traced only while tracing is on and fewer than three
                // packets have come in.
                if (AppState.traceCount != 0 && packetCount < 3)
                {
                  TraceOutput.print(name + " spare byte "+Integer.toHexString(0x1100+readByte).substring(2));
                }
              }
              // While a packet is partly received, the deadline is extended to now plus the port
              // timeout but never shortened.
              long timeoutTime = (AppState.now + portNode.getTimeout());
              if (state == STATE_RECEIVING && timeout < timeoutTime)
                timeout = timeoutTime;
            }
            catch (IOException ex)
            {
              TraceOutput.print(ex.getMessage());
            }

    break;

    // The framing and overrun counts are reported and reset by the output thread.
    case SerialPortEvent.FE:
      framingErrors++;
    break;

    case SerialPortEvent.OE:
      overrunErrors++;
    break;

    // An empty output buffer also refreshes the deadline.
    case (SerialPortEvent.OUTPUT_BUFFER_EMPTY):
      timeout = AppState.now + portNode.getTimeout();
    break;
    }
  }

  /**
   * Delays are indexed by position in the sensor arrays, while the filter level is looked up by
   * symbol number baseIndex + i.
   */
  public void update(java.util.Observable o, Object arg)
  {
    if (o == AppState.filterData)
    {

      for (int i = 0; i < varCount; i++)
        delays[i] = AppState.getFilterLevel(i + baseIndex);

    }
  }

  public int                  sendSeq          = 0;

  public boolean              threadsLogged = false;

  abstract public void onPacketComplete();

  /**
   * A changed bit records a deadline of now plus its delay. The value changes only when the same
   * bit is seen again after that deadline, and the deadline then becomes Long.MAX_VALUE so it does
   * not fire again. For example, with a delay of 50, a bit that turns 1 at t=1000 and is still 1
   * at t=1060 sets the value to 1 XOR polarity.
   */
  public void decodeBits(int bits, int startBit, int endBit)
  {
    int testBit = 1;
    byte inputBit;
    short index;
    int shifted = bits >> startBit;

    // Maps each bit from startBit to endBit onto the next pin's variable, stopping at the end of
    // the pin list; index -1 (a spare pin) skips that bit.
    for (int bit = startBit; bit <= endBit && varPos < varIndex.length; bit++)
    {

      // Because testBit is 1, inputBit is 0 or 1 and the shift moves one bit per step.
      inputBit = (byte) (shifted & testBit);
      shifted = shifted >> testBit;
      // and assign the variables
      index = varIndex[varPos++];

      if (index != -1)
      {
        short dataIndex = (short) (index - baseIndex);
        // A symbol index outside the values range is printed and then skipped.
        if (dataIndex < 0 || dataIndex >= values.length)
        {
            System.out.println("sensor " + varPos);
            System.out.println("varIndex " + index);
            System.out.println("dataIndex " + dataIndex);
            System.out.println("length " + values.length);
        }
        else if (dataIndex <= lastBits.length)
        {
          if (inputBit != lastBits[dataIndex])
          {
            changeTime[dataIndex] = AppState.now + delays[dataIndex];
            lastBits[dataIndex] = inputBit;
          }
          else if (AppState.now > changeTime[dataIndex])
          {
            values[dataIndex] = lastBits[dataIndex] ^ polarity[dataIndex];
            changeTime[dataIndex] = Long.MAX_VALUE;
          }
        }
      }
    }
  }
}
