package tcc.Serial;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.ObjectInputStream;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class NumericValueNode extends SerialTreePopup
{
public int[] choices;
/**
 * NumericValueNode constructor.
 * @param s
 * @param choiceValues
 * @param choiceCount
 */
public NumericValueNode(String s, int[] choiceValues, int choiceCount)
	{
	super(s);
	choices = new int[choiceCount];
	// Copies only the first choiceCount values; the initial value is choiceValues[0], so the array
	// must not be empty.
	System.arraycopy(choiceValues, 0, choices, 0, choiceCount);
	createMenu();
	intValue = choiceValues[0];
	value = String.valueOf(intValue);
	}	// constructor
/**
 * Method createMenu.
 */
public void createMenu()
	{
	JMenuItem item;
	if (popupMenu == null)
		popupMenu = new JPopupMenu(title);
	for (int idx=0; idx<choices.length; idx++)
		{
		String choice = String.valueOf(choices[idx]);
		item = new JMenuItem(choice);
		item.addActionListener(this);
		popupMenu.add(item);
		}
	}	// createMenu
/**
 * Method actionPerformed.
 * @param ae
 */
public void actionPerformed(ActionEvent ae)
	{
	menuItem = (JMenuItem)ae.getSource();
	setValue(menuItem.getText());
	// The menu index matches the choices index because createMenu adds one item per choice in
	// order.
	intValue = choices[popupMenu.getComponentIndex(menuItem)];
	}	// actionPerformed
/**
 * Method getIntValue.
 * @return int
 */
public int getIntValue()
	{
	return intValue;
	}
/**
 * Method readObject.
 * @param ois
 * @throws IOException
 * @throws ClassNotFoundException
 */
private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
	ois.defaultReadObject();
	// Adds the items to the popup again; if the popup survived serialisation the entries would be
	// duplicated.
	createMenu();
	}	// readObject
public static final long serialVersionUID = -8722484715559465977L;
}	// NumericValueNode
