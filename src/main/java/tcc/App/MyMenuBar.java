package tcc.App;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemListener;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import unnamed.AppState;

/**
 * A JMenuBar with added features to help create menu bars from lists.
 * JMenus are automatically added using <i>strings</i> as a template.
 * @see MyMenu
 */
public class MyMenuBar extends JMenuBar {
    public MyMenuBar(Object[][][] strings, ActionListener actionListener, ItemListener itemListener) {
        // Each strings[i] is a menu template in the form MyMenu takes.
        for (int i = 0; i < strings.length; i++) {
            // A template with only a header row becomes a plain button on the bar, not a menu.
            if (strings[i].length >= 2) {
                add(new MyMenu(strings[i], actionListener, itemListener));
            } else {
                JMenuItem newButton = new JMenuItem((String)(strings[i][0][0])) {
                    // The width stays at the preferred size so the button does not stretch across
                    // the bar; the height is left unbounded so it fills the bar.
                    public Dimension getMaximumSize() {
                        Dimension size = getPreferredSize();
                        return new Dimension(size.width, Short.MAX_VALUE);
                    }
                };
                int j = 1;
                // The accelerator follows the same rule as in MyMenu; a tooltip is not read for
                // bar buttons.
                if ((j < strings[i][0].length) && (strings[i][0][j] instanceof Integer)) {
                    newButton.setAccelerator(KeyStroke.getKeyStroke(((Integer)(strings[i][0][j])).intValue(), (AppState.isMac ? InputEvent.META_MASK : InputEvent.CTRL_MASK), false));
                    j++;
                }
                add(newButton);
                newButton.addActionListener(actionListener);
            }
        }
    }

    /**
     * Finds the menu named <i>name</i>, 
     * or <code>null</code> if not found.
     */
    public MyMenu findMenu (String name) {
        int count = getMenuCount();
        for (int i = 0; i < count; i++) {
            // getMenu gives null for the plain buttons on the bar
            if ((getMenu(i) != null) && name.equals(getMenu(i).getText())) {
                // The cast holds because the constructor adds every JMenu on the bar as a MyMenu.
                return (MyMenu)getMenu(i);
            }
        }
        return null;
    }
}
