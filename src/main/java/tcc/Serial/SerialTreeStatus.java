package tcc.Serial;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.ObjectInputStream;

import javax.swing.JMenuItem;

public class SerialTreeStatus extends StringValueNode
	{
	public SerialTreeStatus(String title)
		{
		super(title);
		}

	/**
	 * Reset the status after deserialisation, so that a restored
	 * node never starts out showing an open port.
	 */
	private void readObject(ObjectInputStream s)
			throws IOException, ClassNotFoundException
		{
		s.defaultReadObject();
		value = "no port open";
		}

	/**
	 * The chosen text goes to the parent's handleCommand instead of becoming the status value. The
	 * parent must be a SerialInterfaceNode.
	 */
	public void actionPerformed(ActionEvent e)
		{
		menuItem = (JMenuItem) e.getSource();

		((SerialInterfaceNode) getParent()).handleCommand(menuItem.getText());
		}

	public static final long serialVersionUID = -3377294932950400130L;
	}
