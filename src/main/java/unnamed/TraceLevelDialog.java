/*
 * Single dialog whose radio buttons set the run state's trace level. show creates it on first use
 * and reuses it afterward. beforeClose drops the reference, so the next show builds a fresh
 * dialog.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class TraceLevelDialog extends ToolWindow {
    private static TraceLevelDialog instance = null;

    public static void show(String title) {
        // The title only matters when a new dialog is built; an open dialog keeps its existing
        // title.
        if (instance == null) instance = new TraceLevelDialog(title);
        instance.show();
    }

    public void beforeClose() {
        instance = null;
    }

    private TraceLevelDialog(String title) {
        super(false, title, false);
        JPanel jpanel = new JPanel();
        jpanel.setLayout(new BoxLayout(jpanel, BoxLayout.Y_AXIS));
        ButtonGroup buttongroup = new ButtonGroup();
        ActionListener actionlistener = new ActionListener() {
            public void actionPerformed(ActionEvent actionevent) {
                // No action command is set on these buttons, so Swing reports the button label,
                // which is what these strings match.
                String command = actionevent.getActionCommand();
                // The levels are 0 for None and the single bits 1, 2, 4 and 8 for the other
                // buttons.
                if ("None".equals(command)) AppState.runState.setTraceLevel(0);
                else if ("Summary".equals(command)) AppState.runState.setTraceLevel(1);
                else if ("Itemised".equals(command)) AppState.runState.setTraceLevel(2);
                else if ("Listing".equals(command)) AppState.runState.setTraceLevel(4);
                else if ("Conditions".equals(command)) AppState.runState.setTraceLevel(8);
            }
        };
        // Preselecting None calls no listener, so the level changes only when a button is clicked.
        addRadio("None", jpanel, buttongroup, actionlistener, true);
        addRadio("Summary", jpanel, buttongroup, actionlistener, false);
        addRadio("Itemised", jpanel, buttongroup, actionlistener, false);
        addRadio("Listing", jpanel, buttongroup, actionlistener, false);
        addRadio("Conditions", jpanel, buttongroup, actionlistener, false);
        addContent(jpanel);
        setMinimumSize(new Dimension(90, 160));
        addCloseListener();
        pack();
    }

    private void addRadio(String label, JPanel jpanel, ButtonGroup buttongroup, ActionListener actionlistener, boolean selected) {
        AbstractButton abstractbutton = new JRadioButton(label, selected);
        abstractbutton.addActionListener(actionlistener);
        jpanel.add(abstractbutton);
        buttongroup.add(abstractbutton);
    }
}
