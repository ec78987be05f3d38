package tcc.Serial;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.ObjectInputStream;

import unnamed.AppState;
import unnamed.ConfigTokenReader;
import unnamed.TreeWriter;

/**
 * Stack node whose last child is always the "New module" menu node; writeTo and readObject both
 * rely on that position.
 */
public class MergStack extends StackNode
{
protected byte address;
/**
 * MergStack constructor.
 */
public MergStack()
	{
	super("Stack", false);
	NewTreeNode moduleMenu = new NewTreeNode("New module", moduleTypes);
	add(moduleMenu);
	moduleMenu.setListener(AppState.serialRoot);
	}	// constructor
/**
 * MergStack constructor.
 * @param address
 */
public MergStack(byte address)
	{
	this();
	setAddress(address);
	}	// constructor
/**
 * MergStack constructor.
 * Reads what writeTo wrote: the address, the number of modules, the modules.
 * @param in
 */
public MergStack(ConfigTokenReader in) throws IOException
	{
	super("Stack", false);
	setAddress((byte) in.readInt("stack address"));
	int count = in.readInt("Number of modules");
	in.expectEol();
	readChildren(in, count);
	NewTreeNode moduleMenu = new NewTreeNode("New module", moduleTypes);
	add(moduleMenu);
	moduleMenu.setListener(AppState.serialRoot);
	}	// constructor
/**
 * Method isContainer.
 * @return boolean
 */
public boolean isContainer()
	{
	// only "New module" node
	return (getChildCount() == 1);
	}
/**
 * Method setTitle.
 * @param s
 */
public void setTitle(String s)
	{
	}
/**
 * Method getDataFlavor.
 * @return DataFlavor
 */
public DataFlavor getDataFlavor()
	{
	return MergStack.stackFlavor;
	}
/**
 * Method getAddress.
 * @return byte
 */
public byte getAddress()
	{
	return address;
	}
/**
 * Method setAddress.
 * @param address
 */
public void setAddress(byte address)
	{
	this.address = address;
	// The address is also shown as the node value; an address of 0 marks a stack that
	// assignAddresses may still fill.
	setIntValue(this.address);
	}
/**
 * Method collectSignals.
 * @param signals
 */
public void collectSignals(AvailableSignals signals)
	{
	// Index 11 of nextSignal is set from index 6 before the modules collect their signals.
	signals.nextSignal[11] = signals.nextSignal[6];
	super.collectSignals(signals);
	}	// collectSignals
/**
 * Method readObject.
 * @param ois
 * @throws IOException
 * @throws ClassNotFoundException
 */
private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
	ois.defaultReadObject();
	// restore the items of the new module menu
	((NewTreeNode) getChildAt(getChildCount() - 1)).setItems(moduleTypes);
	}	// readObject
/**
* Method writeTo.
* @param out
* @throws IOException
*/
public void writeTo(TreeWriter out) throws IOException
	{
	out.writeNode(this);
	out.writeByte(address);
	out.writeInt(getChildCount() - 1);
	out.endNode();
	// write modules
	writeChildren(out, getChildCount() - 1);
	}	// writeTo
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
 * array of classes and text describing them
 * (node title, tool tip text, class object)
 */
public static Object[][] moduleTypes = 
	{
		{
		"New module"
		},
		{
		"QTU",
		"Quad Throttle Unit - 4 throttles, 32 inputs, 28 outputs",
		(MergStack.qtuClass == null) ? (MergStack.qtuClass = loadClass("tcc.Serial.Qtu")) : MergStack.qtuClass
		},
		{
		"FTC",
		"Floating Track Circuit module - contains 8 current detectors",
		(MergStack.ftcClass == null) ? (MergStack.ftcClass = loadClass("tcc.Serial.FTCModule")) : MergStack.ftcClass
		},
		{
		"DPR",
		"Dual Pole Relay module - output using 8 DPDT relays",
		(MergStack.dprClass == null) ? (MergStack.dprClass = loadClass("tcc.Serial.DPRModule")) : MergStack.dprClass
		},
		{
		"SRO4",
		"Shift Register Output 4 byte module - 32 open collector outputs",
		(MergStack.sro4Class == null) ? (MergStack.sro4Class = loadClass("tcc.Serial.Sro4Module")) : MergStack.sro4Class
		},
		{
		"SRI4",
		"Shift Register Input 4 byte module - provides 32 input pins",
		(MergStack.sri4Class == null) ? (MergStack.sri4Class = loadClass("tcc.Serial.Sri4Module")) : MergStack.sri4Class
		}
	};
public static Class stackClass;
public static Class moduleClass;
public static Class byteNodeClass;
public static Class qtuClass;
public static Class ftcClass;
public static Class dprClass;
public static Class sro4Class;
public static Class sri4Class;
/**
 * drag and drop flavors for stacks, modules and bytes
 */
public static DataFlavor stackFlavor = new DataFlavor((stackClass == null)
	? (stackClass = loadClass(
		"tcc.Serial.MergStack")) : stackClass, "Merg stack");
public static DataFlavor moduleFlavor = new DataFlavor(
	(moduleClass == null) ? (moduleClass = loadClass("tcc.Serial.MergModule")) : moduleClass,
	"Merg module");
public static DataFlavor byteFlavor = new DataFlavor((byteNodeClass == null)
	? (byteNodeClass = loadClass(
		"tcc.Serial.MergByteNode")) : byteNodeClass,
	"SRO4 byte");
public static final long serialVersionUID = 3070211092318270034L;
}	// MergStack
