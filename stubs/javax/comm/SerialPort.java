/*
 * Replacement for javax.comm (no registry serves it): only the members Tcc calls.
 * It hands on to com.fazecast:jSerialComm 2.11.4; events come from a reader thread that watches
 * the port once a listener is added.
 */
package javax.comm;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.TooManyListenersException;

/**
 * An open serial port: line settings, control lines and events for one listener.
 */
public class SerialPort extends CommPort implements Runnable
    {
    public static final int PARITY_NONE = 0;
    public static final int PARITY_ODD = 1;
    public static final int PARITY_EVEN = 2;
    public static final int STOPBITS_1 = 1;
    public static final int STOPBITS_2 = 2;
    public static final int FLOWCONTROL_NONE = 0;

    private SerialPortEventListener listener;
    private OutputStream output;
    private boolean onDataAvailable, onOutputEmpty;

    protected SerialPort(com.fazecast.jSerialComm.SerialPort port, String name)
        {
        super(port, name);
        }

    public int getBaudRate()
        {
        return port.getBaudRate();
        }

    public int getDataBits()
        {
        return port.getNumDataBits();
        }

    public int getStopBits()
        {
        if (port.getNumStopBits() == com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS)
            return STOPBITS_2;
        return STOPBITS_1;
        }

    /**
     * The parity codes of both libraries are the same (none, odd, even, mark, space)
     */
    public int getParity()
        {
        return port.getParity();
        }

    public int getFlowControlMode()
        {
        // FLOW_CONTROL_DISABLED is 0, as FLOWCONTROL_NONE is
        return port.getFlowControlSettings();
        }

    public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException
        {
        int stop = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
        if (stopBits == STOPBITS_2)
            stop = com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS;
        if (!port.setComPortParameters(baudrate, dataBits, stop, parity))
            throw new UnsupportedCommOperationException(baudrate + " baud, " + dataBits + " data bits");
        }

    /**
     * Only FLOWCONTROL_NONE is offered
     */
    public void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException
        {
        if (flowcontrol != FLOWCONTROL_NONE
                || !port.setFlowControl(com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED))
            throw new UnsupportedCommOperationException("flow control " + flowcontrol);
        }

    public void setDTR(boolean dtr)
        {
        if (dtr)
            port.setDTR();
        else
            port.clearDTR();
        }

    public void setRTS(boolean rts)
        {
        if (rts)
            port.setRTS();
        else
            port.clearRTS();
        }

    /**
     * One listener only; it hears the kinds asked for with the notifyOn methods.
     */
    public void addEventListener(SerialPortEventListener lsnr) throws TooManyListenersException
        {
        if (listener != null)
            throw new TooManyListenersException();
        listener = lsnr;
        Thread reader = new Thread(this, "SerialPort " + name);
        reader.setDaemon(true);
        reader.start();
        }

    public void notifyOnDataAvailable(boolean enable)
        {
        onDataAvailable = enable;
        }

    public void notifyOnOutputEmpty(boolean enable)
        {
        onOutputEmpty = enable;
        }

    /**
     * jSerialComm has framing, overrun and break events, though not every driver reports them;
     * this replacement does not listen for them, so these events never come.
     */
    public void notifyOnFramingError(boolean enable)
        {
        }

    public void notifyOnOverrunError(boolean enable)
        {
        }

    /**
     * Writes go straight to the port; when write returns the listener hears OUTPUT_BUFFER_EMPTY.
     */
    public OutputStream getOutputStream() throws IOException
        {
        if (output == null)
            output = new FilterOutputStream(port.getOutputStream())
                {
                // Only array writes send OUTPUT_BUFFER_EMPTY. write(int) uses FilterOutputStream's
                // own method and sends none, unlike javax.comm, which sends it when the buffer
                // drains.
                public void write(byte[] b, int off, int len) throws IOException
                    {
                    out.write(b, off, len);
                    if (onOutputEmpty && listener != null)
                        listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.OUTPUT_BUFFER_EMPTY));
                    }
                };
        return output;
        }

    /**
     * The reader: tells the listener when bytes are waiting, until the port closes.
     */
    public void run()
        {
        SerialPortEventListener lsnr;
        // DATA_AVAILABLE is sent again every 2 ms while bytes wait unread, where javax.comm sends
        // it as data arrives.
        while (port.isOpen() && (lsnr = listener) != null)
            {
            if (onDataAvailable && port.bytesAvailable() > 0)
                lsnr.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE));
            try
                {
                Thread.sleep(2);
                }
            catch (InterruptedException e)
                {
                return;
                }
            }
        }

    public void close()
        {
        listener = null;
        super.close();
        }
    }
