/*
 * Replacement for javax.comm (no registry serves it): only the members Tcc calls.
 * It hands on to com.fazecast:jSerialComm 2.11.4.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open port and its streams.
 */
public class CommPort
    {
    protected com.fazecast.jSerialComm.SerialPort port;
    protected String name;

    protected CommPort(com.fazecast.jSerialComm.SerialPort port, String name)
        {
        this.port = port;
        this.name = name;
        }

    /**
     * A read waits at most this long for its first byte
     */
    public void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException
        {
        if (!port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, ms, 0))
            throw new UnsupportedCommOperationException("receive timeout");
        }

    public InputStream getInputStream() throws IOException
        {
        return port.getInputStream();
        }

    public OutputStream getOutputStream() throws IOException
        {
        return port.getOutputStream();
        }

    public void close()
        {
        port.closePort();
        }
    }
