package tcc.Serial;

import java.io.IOException;
import java.io.ObjectInputStream;

import javax.swing.tree.TreeNode;

import tcc.GUI.TraceOutput;

import unnamed.AppState;
import unnamed.ConfigTokenReader;
import unnamed.MergeC;
import unnamed.MergeZ;
import unnamed.ModularSerialDevice;
import unnamed.QtuInterface;
import unnamed.TreeActions;
import unnamed.TreeWriter;

/**
 * Interface node holding a serial port node and a "Stacks" folder whose last child is always the
 * "New stack" menu node.
 */
public class MergInterfaceNode extends SerialInterfaceNode
{
public transient ModularSerialDevice driver;
public MergInterfaceNode()
	{
	}
/**
 * MergInterfaceNode constructor.
 * Reads what writeTo wrote: the kind, the number of stacks, the port settings, the stacks.
 * @param in
 */
public MergInterfaceNode(ConfigTokenReader in) throws IOException
	{
	String s = in.readWord("interface type");
	int stackCount = in.readInt("Number of stacks");
	super.setTitle(s);
	port = new SerialPortNode(27655, in);
	add(port);
	stacks = new SerialTreeNode("Stacks");
	add(stacks);
	stacks.readChildren(in, stackCount);
	stacks.add(new NewTreeNode("New stack", newStackItems));
	}	// constructor
/**
 * Method setTitle.
 * Sets the title and builds the port and stack nodes.
 * @param s
 */
public void setTitle(String s)
	{
	super.setTitle(s);
	// The port node is rebuilt here on every setTitle call, so calling it twice adds a second port
	// and stacks folder.
	port = new SerialPortNode(27655);
	add(port);
	stacks = new SerialTreeNode("Stacks");
	add(stacks);
	MergStack newStack = new MergStack();
	if ("QTU".equals(s))
		// insert a qtu module
		newStack.insert(new Qtu(), 0);
	stacks.add(newStack);
	// The menu node must stay last: writeTo, assignAddresses and readObject all treat the last
	// child of stacks as not being a stack.
	stacks.add(new NewTreeNode("New stack", newStackItems));
	}	// setTitle
/**
 * Method writeTo.
 * @param out
 * @throws IOException
 */
@Override
public void writeTo(TreeWriter out) throws IOException
	{
	out.writeNode(this);
	out.writeString(title);
	// Subtract one so the trailing "New stack" menu node is neither counted nor written.
	int stackCount = stacks.getChildCount()-1;
	out.writeInt(stackCount);
	// write port
	port.writeTo(out);
	// write stacks
	stacks.writeChildren(out, stackCount);
	}
/**
 * Method handleCommand.
 * @param command
 */
public void handleCommand(String command)
	{
	if (command.startsWith("Start"))
		{
		if (port.isOpen())
			{
			// already open
			setPortStatus("Already open");
			TraceOutput.log(title + " already open");
			}
		else if (port.open())
			{
			// create appropriate device driver
			if ("RPI-Z".equals(title))
				driver = new MergeZ(this);
			else if ("RPI-C".equals(title))
				driver = new MergeC(this);
			else if ("QTU".equals(title))
				driver = new QtuInterface(this);
			else
				{
				// no driver for any other title: the port is closed again
				TraceOutput.log("Unsupported type of merg interface");
				port.close();
				return;
				}
			try
				{
				// identify modules on this network
				setPortStatus("Scanning port");
				driver.reset();
				// link top level modules to the driver
				assignAddresses(driver.readResponse());
				// make sure we have at least one stack
				if (stacks.getChildCount() <= 1)
					{
					TraceOutput.log(title + " has no stacks!");
					setPortStatus("No stacks!");
					port.close();
					return;
					}
				// Addresses must be assigned before the stacks are copied, because assignAddresses
				// can insert new stacks at index 0.
				AppState.serialRoot.notifyParents();
				// assign the signals now, as loadStacks reads them
				AppState.serialRoot.run();
				// copy stacks to an array
				MergStack stacks[] = new MergStack[this.stacks.getChildCount()-1];
				for (int i=0; i<stacks.length; i++)
					stacks[i] = (MergStack)this.stacks.getChildAt(i);
				// hand the stacks to the driver
				driver.loadStacks(stacks);
				// The driver is given its stacks before it is opened.
				driver.open();
				// update status flags
				setPortStatus("Port opened");
				AppState.statusBar.refresh();
				propagateFlag(true);
				}
			catch (IOException e)
				{
				setPortStatus(e.getMessage());
				// close serial port automatically
				port.close();
				driver.close();
				}
			}
		else
			TraceOutput.log(title + " failed to open");
		}
	// check for close command
	if (command.startsWith("Stop"))
		{
		// send appropriate message to target
		if (driver != null)
			driver.close();
		// Stop clears the driver and resets status even if nothing was open.
		if (port.portOpen)
			port.close();
		driver = null;
		setPortStatus("Port closed");
		AppState.statusBar.refresh();
		propagateFlag(false);
		}
	if ("Trace messages".equals(command))
		if (driver != null)
			{
			driver.bytesInLine = 0;
			driver.packetCount = 0;
			}
	}
/**
 * Method isContainer.
 * @return boolean
 */
public boolean isContainer()
	{
	return true;
	}
/**
 * Method assignAddresses.
 * @param address - addresses found on the port, set to -1 once assigned
 */
private void assignAddresses(byte[] address)
	{
	// Pass 1 drops addresses already owned by a stack; pass 2 gives free addresses to stacks whose
	// address is still 0; pass 3 creates new stacks for what remains. Found address bytes of -1
	// are treated as already used.
	int stackCount = stacks.getChildCount()-1;
	// remove values from address if they are assigned to an existing stack
	for (int i=0; i<stackCount; i++)
		{
		MergStack stack = (MergStack)stacks.getChildAt(i);
		for (int a=0; a<address.length; a++)
			if (stack.getAddress() == address[a])
				address[a] = (byte)-1;
		}
	// now assign addresses to unused stacks
	for (int i=0; i<stackCount; i++)
		{
		MergStack stack = (MergStack)stacks.getChildAt(i);
		for (int a=0; a<address.length; a++)
			if ((stack.getAddress() == 0) && (address[a] != (byte)-1))
				{
				stack.setAddress(address[a]);
				address[a] = (byte)-1;
				}
		}
	// create stacks for remaining addresses
	for (int a=0; a<address.length; a++)
		if (address[a] != (byte)-1)
			TreeActions.model.insertNodeInto(new MergStack(address[a]), stacks, 0);
	}	// assignAddresses
/**
 * Method readObject.
 * @param ois
 * @throws IOException
 * @throws ClassNotFoundException
 */
private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
	ois.defaultReadObject();
	// restore the items of the new stack menu
	TreeNode actions = getChildAt(getChildCount() - 1);
	NewTreeNode addStack = (NewTreeNode) actions.getChildAt(actions.getChildCount() - 1);
	addStack.setItems(newStackItems);
	}	// readObject
/**
 * Method loadClass.
 * @param className
 * @return Class
 */
public static Class loadClass(String className)
	{
	// load the class or generate JVM error
	try
		{
		return Class.forName(className);
		}
	catch (ClassNotFoundException e)
		{
		throw new NoClassDefFoundError(e.getMessage());
		}
	}	// loadClass
/**
 * Menu table rows hold the title, the tool tip and the class to instantiate.
 */
public static Object[][] newStackItems =
	{
		{
		"New stack", "create another stack for containing merg modules " +
		"ONLY SINGLE STACKS SUPPORTED",
		(MergInterfaceNode.stackClass == null)? (MergInterfaceNode.stackClass = loadClass("tcc.Serial.MergStack")):MergInterfaceNode.stackClass,
		}
	};
public static Class stackClass;
public static final long serialVersionUID = -9087741164520079520L;
}
