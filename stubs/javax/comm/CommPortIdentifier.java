/*
 * Replacement for javax.comm (no registry serves it): only the members Tcc calls.
 * It hands on to com.fazecast:jSerialComm 2.11.4, which opens a real port or a pty by path.
 * Ports jSerialComm does not list, such as the link of a socat pty pair, are listed when named
 * in the system property javax.comm.ports (separated by the path separator), e.g.
 * java -Djavax.comm.ports=/tmp/A ...
 */
package javax.comm;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Names a port of the system; open() gives the port itself.
 */
public class CommPortIdentifier
    {
    public static final int PORT_SERIAL = 1;

    private com.fazecast.jSerialComm.SerialPort port;
    private String name;

    private CommPortIdentifier(com.fazecast.jSerialComm.SerialPort port, String name)
        {
        this.port = port;
        this.name = name;
        }

    /**
     * The serial ports jSerialComm finds, named by their system path (e.g. /dev/ttyS0), then those
     * named in javax.comm.ports that exist
     */
    public static Enumeration getPortIdentifiers()
        {
        Vector ports = new Vector();
        com.fazecast.jSerialComm.SerialPort[] found = com.fazecast.jSerialComm.SerialPort.getCommPorts();
        for (int i = 0; i < found.length; i++)
            ports.add(new CommPortIdentifier(found[i], found[i].getSystemPortPath()));
        String named = System.getProperty("javax.comm.ports");
        if (named != null)
            {
            String[] paths = named.split(File.pathSeparator);
            for (int i = 0; i < paths.length; i++)
                {
                try
                    {
                    ports.add(getPortIdentifier(paths[i]));
                    }
                catch (NoSuchPortException e)
                    {
                    }
                }
            }
        return ports.elements();
        }

    /**
     * A port by name: a listed name, a device path or the path of a pty link
     */
    public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException
        {
        try
            {
            return new CommPortIdentifier(com.fazecast.jSerialComm.SerialPort.getCommPort(portName), portName);
            }
        catch (RuntimeException e)
            {
            throw new NoSuchPortException("no such port: " + portName);
            }
        }

    public String getName()
        {
        return name;
        }

    public int getPortType()
        {
        // Always serial. javax.comm also reports parallel ports, as PORT_PARALLEL.
        return PORT_SERIAL;
        }

    /**
     * Opens the port for the named owner; the wait for a busy port is not supported.
     */
    public CommPort open(String appName, int timeout) throws PortInUseException
        {
        // appName is not kept as the owner and timeout is ignored. A busy port fails at once.
        if (!port.openPort())
            throw new PortInUseException(name + " cannot be opened (in use or not permitted)");
        return new SerialPort(port, name);
        }
    }
