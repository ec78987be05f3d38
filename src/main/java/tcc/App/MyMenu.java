package tcc.App;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import tcc.GUI.HelpMenuItem;
import tcc.Help.HelpWindow;

import unnamed.AppState;

/**
 * A JMenu with added features to help create menu trees from lists.
 */
public class MyMenu extends JMenu implements ActionListener {

    /**
     * Creates a JMenu and recursively create the menu tree based
     * on the given data in <i>strings</i>.
     *
     * - <i>strings</i>[0] holds the menu label and an optional tooltip.
     *         Each following entry is either a nested array describing a
     *         submenu, or an item of the form
     *         { label, [accelKey,] [help target,] [tooltip] }.
     *
     * - A "~" prefix on the menu label disables the menu; a "!" prefix
     *         is only stripped.
     *
     * - A "=" label (without prefix) indicates that a separator line would be 
     *         added to the menu at that position.
     *
     * - A "!" item prefix gives a plain menu item, a "~" prefix a disabled one.
     *
     * - A "+" label prefix indicates that the menu is a check box and is 
     *         initially checked.
     *
     * - A "-" label prefix indicates that the menu is a check box and is 
     *         initially unchecked.
     *
     * - A "#" or "=" label prefix gives a disabled check box, checked or
     *         unchecked respectively.
     *
     * - A "?" label prefix indicates that the menu is a special help menu.
     *         The entry following the label (and accelerator) is passed to
     *         the help item as its target.
     *
     * - Any other label is used unchanged for a plain menu item.
     *
     * Check boxes report to the item listener, other items to the action
     * listener; help items are handled by this menu.
     * @see HelpMenuItem
     */
    public MyMenu (Object[][] strings, ActionListener actionListener, ItemListener itemListener) {
        // strings[0][0] must be a non-empty String, since charAt(0) below throws on an empty
        // label.
        super((String)(strings[0][0]));
        if (strings[0].length > 1) setToolTipText((String)(strings[0][1]));

        String menuLabel = (String)(strings[0][0]);
        char menuPrefix = menuLabel.charAt(0);
        // super already set the full label, so a prefixed label is replaced by its text without
        // the prefix.
        if ((menuPrefix == '~') || (menuPrefix == '!')) {
            setText(menuLabel.substring(1));
            if (menuPrefix == '~') {
                setEnabled(false);
            }
        }
        // Entry 0 is the menu header, so items start at 1.
        for (int i = 1; i < strings.length; i++) {
            // Any entry whose first element is not a String is cast to Object[][] as a submenu
            // below.
            if (strings[i][0] instanceof String) {
                // Only an exact "=" is a separator; "=Text" falls through to a disabled, unchecked
                // check box.
                if ("=".equals(strings[i][0])) {
                    this.addSeparator();
                } else {
                    String label = (String)(strings[i][0]);
                    // Every label loses its first character here; the default case uses the full
                    // label, so labels without a prefix keep it.
                    String text = label.substring(1);
                    char prefix = label.charAt(0);
                    int accelKey = 0;
                    int j = 1;
                    // An accelerator is optional but must come directly after the label; j then
                    // points at the next optional field.
                    if ((j < strings[i].length) && (strings[i][j] instanceof Integer)) {
                        accelKey = ((Integer)(strings[i][j])).intValue();
                        j++;
                    }
                    JCheckBoxMenuItem checkItem = null;
                    JMenuItem newItem = null;
                    HelpMenuItem hmenuItem = null;
                    switch (prefix) {
                    case '+':
                        checkItem = new JCheckBoxMenuItem(text);
                        checkItem.setState(true);
                        break;
                    case '-':
                        checkItem = new JCheckBoxMenuItem(text);
                        checkItem.setState(false);
                        break;
                    case '=':
                        checkItem = new JCheckBoxMenuItem(text);
                        checkItem.setState(false);
                        checkItem.setEnabled(false);
                        break;
                    case '#':
                        checkItem = new JCheckBoxMenuItem(text);
                        checkItem.setState(true);
                        checkItem.setEnabled(false);
                        break;
                    case '~':
                        newItem = new JMenuItem(text);
                        newItem.setEnabled(false);
                        break;
                    case '!':
                        newItem = new JMenuItem(text);
                        break;
                    case '?':
                        // A help target is required after the label and accelerator, or indexing
                        // throws. Advancing j makes any tooltip follow the target.
                        hmenuItem = new HelpMenuItem(text, strings[i][j++]);
                        break;
                    default:
                        newItem = new JMenuItem(label);
                    }
                    // Check boxes get no tooltip and no accelerator, even when the template holds
                    // them.
                    if (checkItem != null) {
                        add(checkItem);
                        checkItem.addItemListener(itemListener);
                    } else {
                        // Help items report to this menu's own actionPerformed, not to the
                        // caller's listener.
                        if (hmenuItem != null) {
                            newItem = hmenuItem;
                            hmenuItem.addActionListener(this);
                        } else {
                            newItem.addActionListener(actionListener);
                        }
                        add(newItem);
                        // Any entry left after the accelerator and help target is taken as the
                        // tooltip and must be a String.
                        if (strings[i].length > j) {
                            newItem.setToolTipText((String)(strings[i][j]));
                        }

                        if (accelKey != 0) {
                            // Meta is the modifier on Mac, Ctrl elsewhere.
                            newItem.setAccelerator(KeyStroke.getKeyStroke(accelKey,
                               (AppState.isMac ? InputEvent.META_MASK : InputEvent.CTRL_MASK), false));
                        }
                    }
                }
            } else {
                // Submenus share the same listeners, so one pair of listeners serves the whole
                // tree.
                add(new MyMenu((Object[][])(strings[i]), actionListener, itemListener));
            }
        }
    }

    /**
     * Handles only help menus within this menu tree.
     */
    public void actionPerformed (ActionEvent ev) {
        // Only help items register this menu as listener, so any other source is just logged.
        if (ev.getSource() instanceof HelpMenuItem) {
            HelpWindow.show(((HelpMenuItem)(ev.getSource())).url);
        } else {
            System.err.println("Help menu " + ev.getActionCommand() + " came from " + ev.getSource());
        }
    }

    /**
     * Finds the menu-item labelled <i>name</i>, 
     * or <code>null</code> if not found.
     */
    public JMenuItem findItem (String name) {
        // Only direct items are searched, not submenus; name must not be null. The first match
        // wins.
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            JMenuItem item = getItem(i);
            // getItem gives null for separators and other non-JMenuItem components.
            if (item == null) {
                continue;
            }
            if (name.equals(item.getText())) {
                return getItem(i);
            }
        }
        return null;
    }
}
