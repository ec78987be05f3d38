package tcc.Serial;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInputStream;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * Choose from a menu of possible values for the parameter.
 * Format of the menu data is one pair for each of the
 * possible choices on the menu:<br>
 * <ol>
 * <li>static String for menu item text
 * <li>static String for tooltip text
 * </ol>
 */
public abstract class SerialTreePopup extends SerialLeafNode
        implements ActionListener
    {
    public transient JPopupMenu popupMenu;
    public transient JMenuItem menuItem;
    /**
     * Editor shown in the tree when the node is edited in place
     */
    public transient JTextField component;

    public SerialTreePopup(String title)
        {
        // The node is created with canEdit true. popupMenu is transient, so it is also null
        // after deserialisation.
        super(title, true);
        popupMenu = null;
        createEditor();
        }

    /**
     * The in-place editor: the text typed into it becomes the value when Enter is pressed,
     * e.g. the path of a port that is not listed.
     */
    public void createEditor()
        {
        component = new JTextField();
        component.addActionListener(new ActionListener()
            {
            public void actionPerformed(ActionEvent e)
                {
                setValue(component.getText());
                }
            });
        }

    /**
     * The editor is not stored, so it is made again.
     */
    private void readObject(ObjectInputStream s)
            throws IOException, ClassNotFoundException
        {
        s.defaultReadObject();
        createEditor();
        }

    /**
     * User has selected one of the menu entries. Take its text as the value.
     */
    public void actionPerformed(ActionEvent e)
        {
        menuItem = (JMenuItem) e.getSource();
        // The menu item's text becomes the value exactly as shown.
        setValue(menuItem.getText());
        }

    public static final long serialVersionUID = -4474156399367863614L;
    }
