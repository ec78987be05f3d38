/*
 * Tool window for choosing the text, size and alignment that buildText turns into a CtcString. The
 * choices live in static fields, so they persist after the window closes, and buildText reads them
 * whether or not a panel is open. One listener serves every radio button and maps its action
 * command to a size or alignment code. instance points at the open panel and is cleared by
 * beforeClose.
 */
package unnamed;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import tcc.GUI.CtcString;

public class TextOptionsPanel extends ToolWindow {
    /**
     * The defaults 128 and 18 match the preselected "medium" and "mc" buttons.
     */
    public static short textSize = 128, textAlign = 18;
    public static JTextField textField = new JTextField(20);
    public static TextOptionsPanel instance = null;

    public static CtcString buildText() {
        String s = textField.getText();
        // Empty text yields null rather than a string with no characters.
        if (s == null || s.length() == 0) return null;
        CtcString ctcstring = new CtcString(s);
        ctcstring.setSize(textSize);
        ctcstring.setPos(textAlign);
        return ctcstring;
    }

    public void beforeClose() {
        instance = null;
    }

    public TextOptionsPanel() {
        super(false, "Text", false);
        addCloseListener();
        JPanel sizePanel = new JPanel();
        JPanel alignPanel = new JPanel();
        // GridLayout with 3 rows and 0 columns derives the column count from the number of
        // buttons. The nine alignment buttons therefore form a 3 by 3 grid in the order added,
        // top-left first.
        sizePanel.setLayout(new GridLayout(3, 0));
        alignPanel.setLayout(new GridLayout(3, 0));
        ButtonGroup alignGroup = new ButtonGroup();
        ButtonGroup sizeGroup = new ButtonGroup();
        ActionListener actionlistener = new ActionListener() {
            public void actionPerformed(ActionEvent actionevent) {
                String s = actionevent.getActionCommand();
                // Each alignment code is a row value (t 1, m 2, b 4) plus a column value (l 8, c
                // 16, r 32). For example, bc is 4 plus 16, giving 20.
                if ("tl".equals(s)) TextOptionsPanel.textAlign = 9;
                if ("tc".equals(s)) TextOptionsPanel.textAlign = 17;
                if ("tr".equals(s)) TextOptionsPanel.textAlign = 33;
                if ("ml".equals(s)) TextOptionsPanel.textAlign = 10;
                if ("mc".equals(s)) TextOptionsPanel.textAlign = 18;
                if ("mr".equals(s)) TextOptionsPanel.textAlign = 34;
                if ("bl".equals(s)) TextOptionsPanel.textAlign = 12;
                if ("bc".equals(s)) TextOptionsPanel.textAlign = 20;
                if ("br".equals(s)) TextOptionsPanel.textAlign = 36;
                if ("small".equals(s)) TextOptionsPanel.textSize = 64;
                if ("medium".equals(s)) TextOptionsPanel.textSize = 128;
                if ("large".equals(s)) TextOptionsPanel.textSize = 256;
            }
        };
        addContentWithConstraint(textField, "North");
        addRadio("", "tl", alignPanel, alignGroup, actionlistener, false);
        addRadio("", "tc", alignPanel, alignGroup, actionlistener, false);
        addRadio("", "tr", alignPanel, alignGroup, actionlistener, false);
        addRadio("", "ml", alignPanel, alignGroup, actionlistener, false);
        addRadio("", "mc", alignPanel, alignGroup, actionlistener, true);
        addRadio("", "mr", alignPanel, alignGroup, actionlistener, false);
        addRadio("", "bl", alignPanel, alignGroup, actionlistener, false);
        addRadio("", "bc", alignPanel, alignGroup, actionlistener, false);
        addRadio("", "br", alignPanel, alignGroup, actionlistener, false);
        addRadio("small", "small", sizePanel, sizeGroup, actionlistener, false);
        addRadio("medium", "medium", sizePanel, sizeGroup, actionlistener, true);
        addRadio("large", "large", sizePanel, sizeGroup, actionlistener, false);
        addContentWithConstraint(sizePanel, "West");
        addContentWithConstraint(alignPanel, "East");
        pack();
        show();
        // instance is set only after the window has been shown and construction is complete.
        instance = this;
    }

    private void addRadio(String label, String command, JPanel jpanel, ButtonGroup buttongroup,
                          ActionListener actionlistener, boolean selected) {
        AbstractButton abstractbutton = new JRadioButton(label, selected);
        abstractbutton.addActionListener(actionlistener);
        // Alignment buttons have empty labels, so the explicit action command is what identifies
        // them to the listener.
        abstractbutton.setActionCommand(command);
        jpanel.add(abstractbutton);
        buttongroup.add(abstractbutton);
    }
}
