package tcc.Serial;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import unnamed.ConfigTokenReader;
import unnamed.TreeActions;
import unnamed.TreeWriter;

/**
 * Base tree node. The text buffer and id tables are static and shared by all nodes, so none of
 * this is thread-safe.
 */
public class MyTreeNode extends DefaultMutableTreeNode implements Transferable, Serializable
{
public String title;
public String value;
public int intValue;
public boolean isEditable;
public static MyTreeNode transferSource;
public transient boolean highlighted;
/**
 * Shared buffer: a returned string must be built before any other node uses it again.
 */
public static StringBuffer textBuffer = new StringBuffer();
public static Hashtable instanceIds = new Hashtable();
public static Hashtable nameCounts = new Hashtable();
/**
 * MyTreeNode constructor.
 * @param allowChildren
 * @param canEdit
 */
public MyTreeNode(boolean allowChildren, boolean canEdit)
	{
	super(null, allowChildren);
	isEditable = canEdit;
	highlighted = false;
	intValue = 0;
	value = null;
	}	// constructor
/**
 * MyTreeNode constructor.
 * @param s
 * @param allowChild
 * @param canEdit
 */
public MyTreeNode(String s, boolean allowChild, boolean canEdit)
	{
	this(allowChild, canEdit);
	title = s;
	}	// constructor
/**
 * This method may be overridden by subclasses that have access to the necessary data.
 * @param s
 */
public void setTitle(String s)
	{
	title = s;
	}
/**
 * Method getDisplayText.
 * @return String
 */
public String getDisplayText(boolean bare)
	{
	String detail;
	// A non-null detail takes priority over the "title: value" form unless bare text is asked for.
	if (!bare && ((detail = getDetail()) != null))
		return detail;
	else if (value != null)
		{
		// use title and value fields
		textBuffer.setLength(0);
		textBuffer.append(title);
		textBuffer.append(": ").append(value);
		return textBuffer.toString();
		}
	else if (title == null)
		return super.toString();
	else
		return title;
	}
/**
 * Method toString.
 * @return String
 */
public String toString()
	{
	return getDisplayText(false);
	}
/**
 * Method getDetail.
 * @return String
 */
public String getDetail()
	{
	// detailed information about this node if applicable
	return null;
	}	// getDetail
/**
 * Method getIntValue.
 * @return int
 */
public int getIntValue()
	{
	return intValue;
	}
/**
 * Method setIntValue.
 * @param i
 */
public void setIntValue(int i)
	{
	intValue = i;
	// Keeps the int value and its text in step and redraws the node.
	setValue(String.valueOf(intValue));
	}
/**
 * Method getValue.
 * @return String
 */
public String getValue()
	{
	return value;
	}
/**
 * Method setValue.
 * @param s
 */
public void setValue(String s)
	{
	value = s;
	// notify JTree that this node has changed, and it's title should therefore be re-drawn
	if (TreeActions.model != null)
		TreeActions.model.nodeChanged(this);
	}	// setValue
/**
 * Method assignSignals.
 * Nodes override this or collectSignals; either way the walk goes on to the children.
 * @param signals
 */
public void assignSignals(AvailableSignals signals)
	{
	collectSignals(signals);
	}
/**
 * Method collectSignals.
 * @param signals
 */
public void collectSignals(AvailableSignals signals)
	{
	MyTreeNode child;
	for (int m=getChildCount(), i=0; i<m; i++)
		{
		child = (MyTreeNode)getChildAt(i);
		child.assignSignals(signals);
		}
	}
/**
 * Method getDataFlavor.
 * This method may be overriden by subclass to support drag'n'drop
 * @return DataFlavor
 */
public DataFlavor getDataFlavor()
	{
	return null;
	}
/**
 * Method isContainer.
 * @return boolean
 */
public boolean isContainer()
	{
	return false;
	}
/**
 * Method setHighlighted.
 * Highlighting is propagated to the parents; it is removed only when
 * no child is still highlighted.
 * @param highlight
 */
public void setHighlighted(boolean highlight)
	{
	MyTreeNode parent;
	int i, m;
	// Returns early when nothing changes, which also ends the recursion up the tree.
	if (highlighted == highlight) return;
	parent = (MyTreeNode)getParent();
	// propagate highlighting to parents as needed
	if (highlight)
		{
		highlighted = true;
		if (TreeActions.model != null)
			TreeActions.model.nodeChanged(this);
		if (parent != null)
			parent.setHighlighted(true);
		}
	else
		{
		// turn off highlighting here and propagate highlighting to parents
		// only when no children are so marked.
		boolean childHighlight = false;
		// A parent stays highlighted while any of its children is still highlighted.
		for (m=getChildCount(), i=0; i<m; i++)
			{
			MyTreeNode child = (MyTreeNode)getChildAt(i);
			if (child.highlighted)
				{
				childHighlight = true;
				break;
				}
			}
		if (!childHighlight)
			{
			// propagate event to parent when this node is no longer highlighted.
			highlighted = false;
			if (TreeActions.model != null)
				TreeActions.model.nodeChanged(this);
			if (parent != null)
				parent.setHighlighted(false);
			}
		}
	}	// setHighlighted
/**
 * Method propagateFlag.
 * propagate the specified flag into all descendents of the receiver
 * @param flag
 */
public void propagateFlag(boolean flag)
	{
	for (int m=getChildCount(), i=0; i<m; i++)
		{
		MyTreeNode child = (MyTreeNode)getChildAt(i);
		child.propagateFlag(flag);
		}
	}	// propagateFlag
/**
 * Method notifyParents.
 * passes the notification up to the parent
 */
public void notifyParents()
	{
	((MyTreeNode)getParent()).notifyParents();
	}	// notifyParents
/**
 * find the id to be allocated to an object with the specified name.
 * if the object does not aready have an id allocated to it, create one of the appropriate type
 * @param o - object asking for id
 * @param name - object name that it will be listed as
 * @return int
 */
public int allocateId(Object o, String name)
	{
	// 1. find last id allocated with the specified name
	// 2. allocate that id plus one
	Integer id = (Integer) instanceIds.get(o);
	// Ids are stable per object, and each title counts up from 1: two new "FTC" modules get 1 and
	// 2.
	if (id == null)
		{
		// id not yet found
		id = (Integer) nameCounts.get(name);
		if (id == null) id = new Integer(1);
		instanceIds.put(o, id);
		nameCounts.put(name, new Integer(id.intValue() + 1));
		}
	return id.intValue();
	}	// allocateId
/**
 * Method handleCommand.
 * all nodes except headers will inherit this method
 * @param commandName - title of the popup menu command that was selected.
 */
public void handleCommand(String commandName)
	{
	}	// handleCommand
/**
 * Method getTransferData.
 * Removes this node from the tree and records it as the transfer source.
 * @param df
 * @return Object
 */
public Object getTransferData(DataFlavor df)
	{
	// remove this node from it's parent to complete the drop.
	TreeActions.model.removeNodeFromParent(this);
	transferSource = this;
	return this;
	}	// getTransferData
/**
 * Method getTransferDataFlavors.
 * @return DataFlavor[]
 */
public DataFlavor[] getTransferDataFlavors()
	{
	// declares the flavour returned by subclasses
	DataFlavor[] flavors = new DataFlavor[1];
	flavors[0] = getDataFlavor();
	return flavors;
	}	// getTransferDataFlavors
/**
 * Method isDataFlavorSupported.
 * @param df
 * @return boolean
 */
public boolean isDataFlavorSupported(DataFlavor df)
	{
	// only the flavor declared by subclasses is supported
	return df.equals(getDataFlavor());
	}	// isDataFlavorSupported
/**
 * persistent state management support routine
 * @param out
 */
public void writeTo(TreeWriter out) throws IOException
	{
	out.writeNode(this);
	out.writeString(value);
	out.endNode();
	// now write child elements
	writeChildren(out, getChildCount());
	}
public void readChildren(ConfigTokenReader in, int count) throws IOException
	{
	// Constructor arguments are a shared static array, so reading the tree must not be re-entered.
	constructorArgs[0] = in;
	String className = null;
	try {
		for (int i=0; i<count; i++)
			// create a child using its constructor taking the reader
			{
			className = in.readWord("class name");
			Class treeNodeClass = Class.forName(className);
			Constructor constructor = treeNodeClass.getConstructor(constructorParams);
			MyTreeNode child = (MyTreeNode)constructor.newInstance(constructorArgs);
			add(child);
			}
		}
	catch (InvocationTargetException ite)
		{
		Throwable e = ite.getTargetException();
		e.printStackTrace();
		// Reflection failures are reported as an IOException subtype naming the class that failed.
		throw new UnsupportedEncodingException(className + ": " + e.getMessage());
		}
	catch (Exception e)
		{
		e.printStackTrace();
		throw new UnsupportedEncodingException(className + ": " + e.getMessage());
		}
	}	// readChildren
public void writeChildren(TreeWriter out, int count) throws IOException
	{
	TreeNode child;
	// The first count children are written; callers pass one fewer to skip the trailing menu node.
	for (int i=0; i<count; i++)
		{
		child = getChildAt(i);
		if (child instanceof MyTreeNode)
			((MyTreeNode)child).writeTo(out);
		}
	}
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
 * reflection parameters and arguments used by readChildren
 */
public static Class streamClass;
public static final Class[] constructorParams =
	{(streamClass == null) ? (streamClass = loadClass("unnamed.ConfigTokenReader")) : streamClass,};
public static final Object[] constructorArgs = new Object[1];
public static final long serialVersionUID = 1733347764514144987L;
}	// MyTreeNode
