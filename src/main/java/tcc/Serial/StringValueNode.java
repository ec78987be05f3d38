package tcc.Serial;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * This is a basic StringValueNode that keeps an array of values and uses
 * them to populate the popup menu. This extends SerialTreePopup by having
 * a content-specific popup menu. This is a base class. SignalNodes and other
 * classes that are bound to an array of string values inherit from here.
 */
public class StringValueNode extends SerialTreePopup {

    /** the popup menu choices; [0] is the value, [1] an optional tooltip */
    public Object[][] choices;

    public static final long serialVersionUID = -6746086951128431279L;

    public StringValueNode(String s) {
        super(s);
    }

    /**
     * Add a set of multi-dimensional choice values to the popup menu items.
     * Index [0] is the string value. if present, Index [1] is the tooltip value
     * If the value has been changed, call this. If the menu has not been
     * created, we create it.
     * 
     * @param vals
     */
    public void setChoices(Object[][] vals) {
        // A menu is made only once; a later call reuses it and swaps its items.
        if (popupMenu == null) {
            popupMenu = new JPopupMenu(title);
        }
        choices = vals;

        // first, remove old
        popupMenu.removeAll();

        // add new
        for (int i = 0; i < vals.length; ++i) {
            JMenuItem temp = new JMenuItem((String) vals[i][0]);
            temp.addActionListener(this);
            // A tooltip is optional; a row of length one or a null second entry gets none.
            if (vals[i].length > 1 && vals[i][1] != null)
                temp.setToolTipText((String) vals[i][1]);
            popupMenu.add(temp);
        }
    }

    /**
     * @param title
     * @param choices
     */
    public StringValueNode(String title, Object[][] choices) {
        super(title);
        setChoices(choices);
        // The first choice is the default value, so an empty choices array throws here.
        super.value = (String) choices[0][0];
    }

    /**
     * @param title
     * @param choices
     * @param value
     */
    public StringValueNode(String title, Object[][] choices, String value) {
        this(title, choices);
        super.value = value;
    }

    /**
     * @param title
     * @param choices
     */
    public StringValueNode(String title, ArrayList choices) {
        super(title);
        Object[][] vals = new Object[choices.size()][];
        for (int i=0; i< vals.length; ++i)
        {
            // Rows built from a list have no tooltip entry.
            vals[i] = new String[1];
            // Each element of the list must be a String, or the cast throws.
            vals[i][0] = (String)choices.get(i);
        }
        setChoices(vals);
    }

    /**
     * @param title
     * @param choices
     * @param value
     */
    public StringValueNode(String title, ArrayList choices, String value) {
        this(title, choices);
        super.value = value;
    }


    /**
     * Backwards compatibility with version that had String[] instead of
     * Object[][] field for 'choices'.
     * 
     * @param in  The object input stream.
     */
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        // note: we have to use readObject for backwards compatibility, but we
        // do constrain
        // it to only Object[][] or String[]
        Object obj = in.readObject();
        // A null stored value leaves choices null, and the popup menu is not built.
        if (obj == null)
            choices = null; // no choices stored
        else if (obj instanceof Object[][]) { // new version
            // Choices from the stream replace the field, and setChoices below builds the menu
            // again since it is not restored with the object.
            choices = (Object[][]) obj;
        } else if (obj instanceof String[]) { // old version
            // note that old version didn't have 2nd index for tooltip value
            String vv[] = (String[]) obj;
            // Old single strings become rows of length one, so setChoices adds no tooltip.
            choices = new Object[vv.length][];
            for (int i = 0; i < vv.length; ++i) {
                choices[i] = new Object[1];
                choices[i][0] = vv[i]; // dup objref
            }
        }
        if (choices != null)
            setChoices(choices);
    }
}
