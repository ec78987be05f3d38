package tcc.Serial;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JMenuItem;

import tcc.GUI.TraceOutput;

import unnamed.AppState;
import unnamed.TreeActions;

// Handle these all in one by passing the array of classes in
public class NewTreeNode extends StringValueNode
{
/**
 * Transient; owners restore it with setItems after deserialisation.
 */
public transient Object[][] items;
public MyTreeNode listener = null;
public NewTreeNode(String title, Object[][] options)
	{
	super(title, options, null);
	this.items = options;
	}
public NewTreeNode(String s)
	{
	super(s);
	}
/**
 * Method setTitle.
 * @param s
 */
public void setTitle(String s)
	{
	// A title is fixed at construction; this call only prints a stack trace to show who called it.
	new Exception().printStackTrace();
	}
/**
 * Method setItems.
 * @param items
 */
public void setItems(Object[][] items)
	{
	this.items = items;
	setChoices(items);
	}
/**
 * Method setListener.
 * @param newListener
 */
public void setListener(MyTreeNode newListener)
	{
	listener = newListener;
	}
/**
 * Method actionPerformed.
 * @param ae
 */
public void actionPerformed(ActionEvent ae)
	{
	try
		{
		menuItem = (JMenuItem)ae.getSource();
		int option = popupMenu.getComponentIndex(menuItem);
		// Rows without a class, such as the heading row, do nothing.
		if ((items[option].length < 3) || (items[option][2] == null))
			return;
		Class treeNodeClass = (Class)items[option][2];
		MyTreeNode newNode = (MyTreeNode) treeNodeClass.newInstance();
		System.out.println("Created a " + menuItem.getText());
		// init new node and insert it before this node
		newNode.setTitle(menuItem.getText());
		MyTreeNode parent = (MyTreeNode) getParent();
		// Inserts just before this menu node, so the menu stays the last child.
		int idx = getSiblingCount() - 1;
		parent.insert(newNode, idx);
		int [] newIndex = new int[1];
		newIndex[0] = idx;
		TreeActions.model.nodesWereInserted(parent, newIndex);
		// notify listener of the action selected
		if (listener != null)
			listener.handleCommand(menuItem.getText());
		}
	catch (Exception e)
		{
		String error = title + ": Options=" + items;
		System.err.println(error);
		TraceOutput.log(error);
		e.printStackTrace();
		AppState.toolkit.beep();
		}
	}	// actionPerformed
/**
 * Method writeObject.
 * @param oos
 * @throws IOException
 * @throws ClassNotFoundException
 */
private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException
	{
	// write the listener and a null placeholder instead of the fields
	oos.writeObject(listener);
	oos.writeObject(null);
	}
/**
 * Method readObject.
 * @param ois
 * @throws IOException
 * @throws ClassNotFoundException
 */
private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
	for (int i=0; i<2; i++)
		{
		Object o = ois.readObject();
		if (o instanceof MyTreeNode)
			listener = (MyTreeNode)o;
		}
	}	// readObject
public static final long serialVersionUID = 6875432067957816543L;
}	// NewTreeNode
