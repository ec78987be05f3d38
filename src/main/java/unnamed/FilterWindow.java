package unnamed;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import tcc.App.FilterData;
import tcc.GUI.WholeNumberField;

/**
 * Edits how long each kind of input must be stable before it is used: a row per kind, with the
 * delay in ms the serial devices use and the level compiled into the QTU modules.
 */
public class FilterWindow extends ToolWindow
{
    /**
     * Cleared by beforeClose, so the next showWindow builds a fresh window.
     */
    private static FilterWindow instance = null;

    private FilterData data = AppState.filterData;
    private WholeNumberField[] fields;

    /**
     * Reuses the open window, so only one exists at a time.
     */
    public static void showWindow(boolean multi, String title)
    {
        if (instance == null)
            instance = new FilterWindow(multi, title);
        instance.show();
    }

    public void beforeClose()
    {
        instance = null;
    }

    private FilterWindow(boolean multi, String title)
    {
        super(multi, title, false);
        int kinds = data.names.length;
        JPanel grid = new JPanel();
        // One header row plus a row per kind, each with a name, a delay and a level.
        grid.setLayout(new GridLayout(kinds + 1, 3, 4, 2));
        grid.add(new JLabel("Input"));
        grid.add(new JLabel("Delay (ms)"));
        grid.add(new JLabel("QTU level"));
        // Levels 0 to 3 are the host delays of the four kinds, 4 to 7 the QTU levels; any others
        // are kept as they are.
        fields = new WholeNumberField[2 * kinds];
        for (int i = 0; i < kinds; i++)
        {
            grid.add(new JLabel(data.names[i]));
            // fields[i] holds the delay of kind i and fields[kinds + i] its QTU level, matching
            // data.level.
            fields[i] = new WholeNumberField(data.level[i], 5);
            grid.add(fields[i]);
            fields[kinds + i] = new WholeNumberField(data.level[kinds + i], 5);
            grid.add(fields[kinds + i]);
        }
        JButton apply = new JButton("Apply");
        apply.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                apply();
            }
        });
        addContentWithConstraint(grid, BorderLayout.CENTER);
        addContentWithConstraint(apply, BorderLayout.SOUTH);
        addCloseListener();
        pack();
    }

    /**
     * Hands the levels typed in to the filter data, which tells the serial devices; an empty
     * field counts as 0.
     */
    private void apply()
    {
        // Working on a copy keeps data.level as it was until setLevel; entries with no field keep
        // their value.
        int[] levels = (int[]) data.level.clone();
        for (int i = 0; i < fields.length; i++)
        {
            String text = fields[i].getText();
            // Text that is not a whole int throws NumberFormatException before setLevel, so
            // nothing is applied.
            levels[i] = "".equals(text) ? 0 : Integer.parseInt(text);
        }
        data.setLevel(levels);
    }
}
