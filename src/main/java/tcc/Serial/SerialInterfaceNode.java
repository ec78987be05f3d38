/*
 * Represents one hardware interface in the serial configuration tree, with a Status child that
 * shows the port state and offers Start, Stop and Trace messages as menu choices.
 * SerialPortNode.open reports its failures through setPortStatus, and getDetail sums the node up
 * as its title and status. The node also has its own DataFlavor, built from a class object looked
 * up by name once.
 */
package tcc.Serial;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.ObjectInputStream;

public class SerialInterfaceNode extends SerialTreeNode
    {
    public SerialPortNode port;
    public SerialTreeStatus status;
    public SerialTreeNode stacks;


    public SerialInterfaceNode()
        {
        super(false);
        }

    // Install default values for the tree node
    public void setTitle(String s)
        {
        super.setTitle(s);
        // The status child is made here and not in the constructor, so until setTitle runs status
        // is null and setPortStatus, getDetail and resetStatusChoices would throw
        // NullPointerException.
        status = new SerialTreeStatus("Status");
        status.setValue("no port open");
        add(status);
        resetStatusChoices();
        }

    public void resetStatusChoices()
        {
        Object choices[][] =
            {
                {""},
                {"Start", "Begin communicating with the hardware"},
                {"Stop", "Shutdown the link to the hardware"},
                {"Trace messages", "Show next two messages sent and received in log window"}
            };
        status.setChoices(choices);
        }

    /*
        Show a message in the status node
    */
    public void setPortStatus(String s)
        {
        status.setValue(s);
        }

    /*
    Summary of the node: its title followed by the current status
     */
    public String getDetail()
        {
        // The shared textBuffer is cleared first so it holds only this summary, e.g. the title
        // followed by ": no port open".
        textBuffer.setLength(0);
        textBuffer.append(title);
        textBuffer.append(": ");
        textBuffer.append(status.getValue());
        return textBuffer.toString();
        }

    private void readObject(ObjectInputStream s)
            throws IOException, ClassNotFoundException
        {
        s.defaultReadObject();
        /*
        Restore the status node's menu choices after deserialisation.
         */
        resetStatusChoices();
        }

    public boolean isContainer()
        {
        return true;
        }

    public DataFlavor getDataFlavor()                   {   return interfaceFlavor; }

    /**
     * The class is found by name once and kept in flavorClass, so later reads reuse it.
     */
    public static DataFlavor interfaceFlavor = new DataFlavor(
        SerialInterfaceNode.flavorClass != null ? SerialInterfaceNode.flavorClass :
            (SerialInterfaceNode.flavorClass = loadClass("tcc.Serial.SerialInterfaceNode")), "Interface");

    public static final long serialVersionUID = -6612924032326022399L;

    public static Class loadClass(String className)
        {
        try
            {
            return Class.forName(className);
            }
        catch (ClassNotFoundException e)
            {
            // A missing class becomes an Error, so it surfaces while the class is being
            // initialised instead of as a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
            }
        }

    public static Class flavorClass;
    }
