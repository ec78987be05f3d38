/*
 * Configures and drives one serial port through the javax.comm API, keeping its settings as child
 * tree nodes. initNodes builds the children in a fixed order (port name, baud rate, data bits,
 * stop bits, parity, timeout) from the serial ports the system lists and from the portOptions bit
 * mask, applying saved values where given. open resolves the port name, opens and configures the
 * port and fetches its streams, then registers with AppState.saveObservable so that a notification
 * from it closes the port again. Settings persist both as one text line, through writeTo and the
 * ConfigTokenReader constructor, and through versioned Java serialisation in writeObject and
 * readObject.
 */
package tcc.Serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import tcc.GUI.TraceOutput;

import unnamed.AppState;
import unnamed.ConfigTokenReader;
import unnamed.TreeWriter;

public class SerialPortNode extends SerialTreeNode implements Observer
    {
    /**
     * Either a fixed leaf or, when several ports exist, a list node of their names; open takes its
     * value as the port to use.
     */
    public SerialLeafNode portName;
    public SerialLeafNode baudrate;
    public SerialLeafNode dataBits;
    public SerialLeafNode stopBits;
    public SerialLeafNode parity;

    /**
     * Being transient, default serialisation skips it, so both branches of readObject build it
     * again.
     */
    public transient SerialLeafNode timeoutNode;

    /**
     * Live connection state set by open; it is not serialised and means something only while
     * portOpen is true.
     */
    public transient CommPortIdentifier portIdentifier;
    public transient SerialPort serialPort;

    public transient InputStream inputStream;
    public transient OutputStream outputStream;

    /**
     * Becomes true only once open has finished every step; close does nothing while it is false.
     */
    public transient boolean portOpen;
    /**
     * Bit mask of what the hardware supports, decoded in initNodes: 0x0001 to 0x0008 select baud
     * rates, 0x0100 to 0x0400 parity, 0x0800 and 0x1000 data bits, 0x2000 and 0x4000 stop bits.
     */
    public transient int portOptions;

    // True if the warning about no ports has been given at least once

    public static boolean noPortsWarned = false;

    /**
     * Create operational node and its configuration children
     */
    public SerialPortNode(int portOptions)
        {
        super("Communications port", false);
        this.portOptions = portOptions;
        // Zeros and nulls mean no saved value, so each list keeps its default choice.
        initNodes(null, 0, 0, 0, null, 0);
        }


    /**
     * Create the node from the settings writeTo wrote
     */
    public SerialPortNode(int portOptions, ConfigTokenReader in) throws IOException
        {
        super("Communications port", false);
        this.portOptions = portOptions;
        // The order must match writeTo: name, baud rate, data bits, stop bits, parity, timeout.
        String portName = in.readWord("port name");
        int baudrate = in.readInt("baud rate");
        int dataBits = in.readInt("data bits");
        int stopBits = in.readInt("stop bits");
        String parity = in.readWord("parity");
        int timeout = in.readInt("timeout");
        in.expectEol();
        initNodes(portName, baudrate, dataBits, stopBits, parity, timeout);
        }

    public void writeTo(TreeWriter out) throws IOException
        {
        // portOptions is not written, so the reading constructor takes it from its caller instead.
        out.writeString(portName.value);
        out.writeInt(baudrate.intValue);
        out.writeInt(dataBits.intValue);
        out.writeInt(stopBits.intValue);
        out.writeString(parity.value);
        out.writeInt(timeoutNode.intValue);
        out.writeNewline();
        }

    /**
     * Must run after portOptions is set, since every list of choices is derived from it.
     */
    private void initNodes(String portName, int baudrate, int dataBits, int stopBits, String parity, int timeout)
        {
        // availablePorts is reused later for the parity names, and capabilities for each numeric
        // list in turn, with n reset before each.
        ArrayList availablePorts = new ArrayList();
        int capabilities[] = new int[20];
        int n = 0;

        listPorts(availablePorts);
        if (availablePorts.size() == 0)
            {
            this.portName = new SerialLeafNode("No ports available");
            // Warns at most once per run, and never under -noserial.
            if (!AppState.noSerial && !noPortsWarned)
                {
                StringBuffer b = new StringBuffer();
                b.append("No serial ports available\n");
                b.append("Is the file: javax.comm.properties\n");
                b.append("missing from ");
                b.append(System.getProperty("java.home"));
                b.append(AppState.fileSeparator).append("lib");
                b.append("\nor the file: win32com.dll\nmissing from");
                b.append(System.getProperty("java.home"));
                b.append(AppState.fileSeparator).append("bin");
                String warnMessage = b.toString();
                System.err.println(warnMessage);
                TraceOutput.log(warnMessage);
                TraceOutput.showWindow();
                noPortsWarned = true;
                }
            }
        else if (availablePorts.size() == 1)
            {
            // With one port, it becomes the value with no choice offered, and any saved name is
            // ignored.
            this.portName = new SerialLeafNode("Port name", (String) availablePorts.get(0));
            }
        else
            {
            // More than one port is available. Use portName as the choice
            // if it is one of them, otherwise "undefined"

            int index = 0;
            String choice = null;

            if (portName != null)
                {
                // The loop stops at the first match; with no match, choice is left as the last
                // port listed.
                for (; index < availablePorts.size(); ++index)
                    {
                    choice = (String) availablePorts.get(index);
                    if (portName.equals(choice))
                        break;
                    }
                }

            // Example: ports COM1 and COM2 with saved name COM3 leave choice as COM2, which fails
            // the equals test and becomes undefined.
            if (portName == null || !portName.equals(choice))
                choice = "undefined";

            this.portName = new StringValueNode("Port name", availablePorts, choice);
            }
        add(this.portName);

        // Generate the list of baudrates available from the original
        // portOptions
        if ((portOptions & 0x0001) != 0)
            capabilities[n++] = 9600;
        if ((portOptions & 0x0002) != 0)
            capabilities[n++] = 19200;
        if ((portOptions & 0x0004) != 0)
            capabilities[n++] = 38400;
        if ((portOptions & 0x0008) != 0)
            capabilities[n++] = 76800;
        // With no baud bit set, 9600 is used, so n is at least 1 below.
        if (n == 0)
            capabilities[n++] = 9600;
        // One choice gives a fixed leaf and several give a selectable list; e.g. portOptions
        // 0x0003 offers 9600 and 19200.
        if (n == 1)
            this.baudrate = new SerialLeafNode("baud rate", capabilities[0]);
        else
            {
            this.baudrate = new NumericValueNode("baud rate", capabilities, n);
            // A saved value is applied only to a list node, and 0 means none was saved.
            if (baudrate != 0)
                this.baudrate.setIntValue(baudrate);
            }
        add(this.baudrate);

        // Generate the list of data bits available from the original
        // portOptions
        n = 0;
        if ((portOptions & 0x1000) != 0)
            capabilities[n++] = 7;
        if ((portOptions & 0x0800) != 0)
            capabilities[n++] = 8;
        // 8 data bits is the fallback when neither data bit is set.
        if (n == 0)
            capabilities[n++] = 8;
        if (n == 1)
            this.dataBits = new SerialLeafNode("data bits", capabilities[0]);
        else
            {
            this.dataBits = new NumericValueNode("data bits", capabilities, n);
            if (dataBits != 0)
                this.dataBits.setIntValue(dataBits);
            }
        add(this.dataBits);

        // Generate the list of stop bits available from the original
        // portOptions
        n = 0;
        if ((this.portOptions & 0x2000) != 0)
            capabilities[n++] = 1;
        if ((portOptions & 0x4000) != 0)
            capabilities[n++] = 2;
        // 1 stop bit is the fallback when neither stop bit is set.
        if (n == 0)
            capabilities[n++] = 1;
        if (n == 1)
            this.stopBits = new SerialLeafNode("stop bits", capabilities[0]);
        else
            {
            this.stopBits = new NumericValueNode("stop bits", capabilities, n);
            if (stopBits != 0)
                this.stopBits.setIntValue(stopBits);
            }
        add(this.stopBits);

        // Generate the list of parity options from portOptions
        availablePorts.clear();
        // Parity is kept as text; configurePort maps Even and Odd to the javax.comm constants and
        // treats anything else as none.
        if ((portOptions & 0x0100) != 0)
            availablePorts.add("Even");
        if ((portOptions & 0x0200) != 0)
            availablePorts.add("Odd");
        if ((portOptions & 0x0400) != 0)
            availablePorts.add("None");
        if (availablePorts.size() == 0)
            availablePorts.add("None");

        if (availablePorts.size() == 1)
            {
            this.parity = new SerialLeafNode("Parity", (String) availablePorts.get(0));
            }
        else
            {
            this.parity = new StringValueNode("parity", availablePorts);
            if (parity != null)
                this.parity.setValue(parity);
            }
        add(this.parity);

        // The timeout choices are fixed, in milliseconds, and do not depend on portOptions.
        n = 0;
        capabilities[n++] = 100;
        capabilities[n++] = 200;
        capabilities[n++] = 500;
        capabilities[n++] = 1000;
        capabilities[n++] = 2000;
        this.timeoutNode = new NumericValueNode("timeout", capabilities, n);
        if (timeout != 0)
            this.timeoutNode.setIntValue(timeout);
        add(this.timeoutNode);
        }

    /**
     * Use the given timeout if none has been set in the node.
     */
    public void setTimeout(int timeoutInProperty)
        {
        // Changes the node only while it reads 0, so a nonzero value already there is kept.
        if (timeoutNode.getIntValue() == 0)
            timeoutNode.setIntValue(timeoutInProperty);
        }

    /**
     * Use the given timeout for this device's responses, in place of the node's value
     */
    public void setResponseTimeout(int timeout)
        {
        // Unlike setTimeout, this overwrites whatever the node holds.
        timeoutNode.setIntValue(timeout);
        }

    public int getTimeout()
        {
        return timeoutNode.getIntValue();
        }

    public void listPorts(ArrayList p)
        {
        Enumeration portList;
        CommPortIdentifier portId;

        // Only serial ports are collected, by name, in the order javax.comm lists them; p is
        // appended to, not cleared.
        portList = CommPortIdentifier.getPortIdentifiers();
        while (portList.hasMoreElements())
            {
            portId = (CommPortIdentifier) portList.nextElement();
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL)
                {
                p.add(portId.getName());
                }
            }
        }

    public boolean open()
        {
        try
            {
            // Each failing step below reports its message in the parent's status node and returns
            // false; the parent must be a SerialInterfaceNode or the cast throws
            // ClassCastException.
            portIdentifier = CommPortIdentifier.getPortIdentifier(portName.value);
            }
        catch (NoSuchPortException nsp)
            {
            ((SerialInterfaceNode) getParent()).setPortStatus(nsp.getMessage());
            portIdentifier = null;
            return false;
            }
        try
            {
            // Tcc is the owner name javax.comm records for the port, and 1000 is the milliseconds
            // to wait if another program holds it.
            serialPort = (SerialPort) portIdentifier.open("Tcc", 1000);
            }
        catch (PortInUseException piu)
            {
            ((SerialInterfaceNode) getParent()).setPortStatus(piu.getMessage());
            serialPort = null;
            return false;
            }

        try
            {
            configurePort();

            outputStream = serialPort.getOutputStream();
            inputStream = serialPort.getInputStream();
            }
        catch (Exception ioe)
            {
            // The port is already open at this point, so it is closed before returning, and
            // portOpen stays false.
            serialPort.close();
            ((SerialInterfaceNode) getParent()).setPortStatus(ioe.getMessage());
            return false;
            }

        /*
        Observe the main observable so the port is closed when it notifies
         */
        AppState.saveObservable.addObserver(this);

        // Set only after every step has succeeded, so close ignores a failed open.
        portOpen = true;
        return true;
        }

    public void update(Observable o, Object arg)
        {
        // Any notification from saveObservable closes the port; other observables are ignored.
        if (o == AppState.saveObservable)
            close();
        }

    /**
     * Ensure that the serial port's parameters are all as needed
     */
    public void configurePort() throws SerialConnectionException
        {
        serialPort.getBaudRate();
        serialPort.getDataBits();
        serialPort.getStopBits();
        serialPort.getParity();
        serialPort.getFlowControlMode();

        // Set Baud rate, data bits, stop bits and parity

        try
            {
            // The values come straight from the child nodes, so a combination the hardware rejects
            // becomes a SerialConnectionException and open fails.
            serialPort.setSerialPortParams(
                baudrate.getIntValue(),
                dataBits.getIntValue(),
                stopBits.getIntValue(),
                "Even".equals(parity.getValue()) ? SerialPort.PARITY_EVEN
                    : "Odd".equals(parity.getValue()) ? SerialPort.PARITY_ODD : SerialPort.PARITY_NONE
            );
            // Reads block at most 1000 ms, a fixed figure separate from the timeout node.
            serialPort.enableReceiveTimeout(1000);

            }
        catch (UnsupportedCommOperationException e)
            {
            throw new SerialConnectionException("Unsupported parameter");
            }

        // Set Flow Control mode

        try
            {
            // Neither hardware nor software flow control is used.
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            }
        catch (UnsupportedCommOperationException e)
            {
            throw new SerialConnectionException("Unsupported flow control");
            }
        }

    public void close()
        {
        // Makes a second close, or a close after a failed open, do nothing.
        if (!portOpen)
            return;
        if (serialPort != null)
            {
            try
                {
                // A failure closing the streams is only printed, so the port is still closed and
                // the state reset after it.
                outputStream.close();
                inputStream.close();
                }
            catch (IOException e)
                {
                System.err.println(e);
                }
            serialPort.close();
            }
        portOpen = false;
        // Ends the save notifications that would otherwise call close again.
        AppState.saveObservable.deleteObserver(this);
        }

    public boolean isOpen()
        {
        return portOpen;
        }

    public String getPortName()
        {
        return portName.getValue();
        }
    /*
    Summary of the port settings: name, baud rate, parity, data bits and stop bits
     */
    public String getDetail()
        {
        // Example: COM1 at 9600 baud, parity None, 8 data bits and 1 stop bit gives "COM1
        // 9600N8/1".
        textBuffer.setLength(0);
        textBuffer.append(portName.getValue());
        textBuffer.append(" ");
        textBuffer.append(baudrate.getValue());
        textBuffer.append(parity.getValue().charAt(0));
        textBuffer.append(dataBits.getValue());
        textBuffer.append("/");
        textBuffer.append(stopBits.getValue());
        return textBuffer.toString();
        }

    private void readObject(ObjectInputStream s)
            throws IOException, ClassNotFoundException
        {
        // The first object tells the formats apart: writeObject begins with an Integer version,
        // while the older stream begins with some other object.
        Object o = s.readObject();

        if (!(o instanceof Integer))
            {   // Old format without a version number
            // The four further objects of the older stream are read and dropped; the nodes are
            // then taken by position from the children already restored with the superclass state.
            s.readObject();
            s.readObject();
            s.readObject();
            s.readObject();

            portName = (SerialLeafNode) getChildAt(0);
            baudrate = (SerialLeafNode) getChildAt(1);
            dataBits = (SerialLeafNode) getChildAt(2);
            stopBits = (SerialLeafNode) getChildAt(3);
            parity = (SerialLeafNode) getChildAt(4);

            int n = 0;
            int capabilities[] = new int[20];

            capabilities[n++] = 100;
            capabilities[n++] = 200;
            capabilities[n++] = 500;
            capabilities[n++] = 1000;
            capabilities[n++] = 2000;
            // The older stream has no timeout, so a default list is appended as the sixth child.
            timeoutNode = new NumericValueNode("timeout", capabilities, n);
            add(timeoutNode);
            }
        else
            { // Versioned format
            // The order here must match writeObject: version, name, timeout, baud rate, data bits,
            // stop bits, parity, then portOptions from version 2 on.
            int version = ((Integer) o).intValue();
            String portName = (String) s.readObject();
            int timeout = s.readInt();
            int baudrate = s.readInt();
            int dataBits = s.readInt();
            int stopBits = s.readInt();
            String parity = (String) s.readObject();

            // Version 1 streams lack portOptions; 0x6C07 sets the bits for 9600, 19200 and 38400
            // baud, 8 data bits, no parity and 1 or 2 stop bits.
            if (version >= 2)
                portOptions = s.readInt();
            else
                portOptions = 0x6C07;

            // Children restored with the superclass state are dropped so that initNodes can build
            // them again against the ports present now.
            removeAllChildren();
            System.out.println("portName=" + portName);
            System.out.println("Baudrate=" + baudrate);
            System.out.println("dataBits=" + dataBits);
            System.out.println("stopBits=" + stopBits);
            System.out.println("parity=" + parity);
            System.out.println("timeout=" + timeout);

            initNodes(portName, baudrate, dataBits, stopBits, parity, timeout);
            }
        }

    private void writeObject(ObjectOutputStream s)
            throws IOException, ClassNotFoundException
        {
        // With no defaultWriteObject call, this class's own fields are stored only as the values
        // below, in the order readObject expects.
        s.writeObject(new Integer(2));  // Version number
        s.writeObject(portName.getValue());
        s.writeInt(timeoutNode.getIntValue());
        s.writeInt(baudrate.getIntValue());
        s.writeInt(dataBits.getIntValue());
        s.writeInt(stopBits.getIntValue());
        s.writeObject(parity.getValue());
        s.writeInt(portOptions);
        }

    public static final long serialVersionUID = -4660940490423741491L;
    }
