package tcc.App;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import tcc.GUI.VarInteger;

import unnamed.AppState;
import unnamed.SerialDevice;
import unnamed.Expression;

/**
 * Tray where miscellaneous performance parameters are exposed.
 */
public class StatusBar extends JPanel implements SwingConstants {
    /**
     * LayoutManager
     */
    public GridBagLayout grid = new GridBagLayout();

    /**
     * Holds only the serial device status fields, in the same order as AppState.serialDevices;
     * updateDisplay matches them by index.
     */
    public ArrayList<JLabel> fields = new ArrayList<JLabel>();

    public Timer timer;

    /**
     * Reused for each text and cleared before every use; it is only used on the Swing event
     * thread.
     */
    public StringBuffer buf = new StringBuffer(10);

    /**
     * Program status.
     */
    public JLabel progStatus;

    /**
     * Real time display.
     */
    public JLabel realTime;

    /**
     * Variable holding the session time.
     */
    public Expression sessionVar = Expression.getSessionValue();

    /**
     * String containing the elapsed time in the current session.
     */
    public JLabel sessionTime;

    /**
     * Number of components to keep when refreshing.
     */
    public int componentsToKeep;

    /**
     * Creates a field - a bordered, centered JLabel
     */
    public JLabel createField (String text, int width) {
        JLabel field = new JLabel(text);
        field.setBorder(BorderFactory.createLoweredBevelBorder());
        Dimension size = field.getPreferredSize();
        // Only the width is forced; the height stays the text's preferred height.
        size.width = width;
        field.setPreferredSize(size);
        field.setBackground(Color.white);
        field.setHorizontalAlignment(CENTER);
        field.setOpaque(true);
        return field;
    }

    /**
     * Initializes the layout of this bar.
     */
    public void initLayout () {
        //adjust layout
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        // Fields take a small share of spare width; the spacer with weight 1.0 takes most of it.
        constraints.weightx = 0.1;
        constraints.fill = constraints.HORIZONTAL;
        constraints.insets = new Insets(0, 0, 0, 1);

        progStatus = createField("status", 150);
        grid.setConstraints(progStatus, constraints);
        add(progStatus);
        constraints.gridx++;

        constraints.insets = new Insets(0, 1, 0, 1);
        realTime = createField("time", 45);
        grid.setConstraints(realTime, constraints);
        add(realTime);
        constraints.gridx++;

        sessionTime = createField("time", 55);
        grid.setConstraints(sessionTime, constraints);
        add(sessionTime);
        constraints.gridx++;

        constraints.weightx = 1.0;
        // The spacer sits at column 3 and absorbs extra width between the fixed fields and the
        // device fields.
        JLabel emptyBlock = new JLabel();
        grid.setConstraints(emptyBlock, constraints);
        add(emptyBlock);
        // Counted after the spacer, so this is 4 and refreshFields removes only the device
        // components.
        componentsToKeep = getComponentCount();

        refreshFields();
    }

    /**
     * Eliminates all trailing components added to a status bar and
     * recreates a field for each serial device.
     */
    public void refreshFields () {
        GridBagConstraints constraints = new GridBagConstraints();
        //remove previous trailing components
        while (fields.size() > 0) {
            fields.remove(0);
        }
        // Always removes at index componentsToKeep, because later components shift down after each
        // removal.
        while (getComponentCount() > componentsToKeep) {
            remove(componentsToKeep);
        }
        repaint();

        //create status fields according to pending serial accessors
        constraints.gridx = 2 + 2;
        constraints.weightx = 0.1;
        constraints.fill = constraints.HORIZONTAL;
        constraints.insets = new Insets(0, 1, 0, 1);

        // Each device adds a name/port label and a status field; only the status field goes into
        // fields.
        for (int i = 0; i < AppState.serialDevices.size(); i++) {
            SerialDevice device = (SerialDevice)(AppState.serialDevices.get(i));
            constraints.gridx++;
            JLabel label = new JLabel(device.getName() + "/" + device.portNode.getDetail(), JLabel.TRAILING);
            grid.setConstraints(label, constraints);
            add(label);
            constraints.gridx++;
            label = createField(device.getStatus(), 100);
            grid.setConstraints(label, constraints);
            add(label);
            fields.add(label);
        }
    }

    /**
     * Recreates the serial device fields and shows the current values.
     */
    public void refresh () {
        refreshFields();
        updateDisplay();
        // Needed so the layout is recomputed after components were removed and added.
        revalidate();
    }

    /**
     * Blanks the fields and drops the serial device fields, before the engine starts.
     */
    public void clear () {
        // The timer keeps running, so these labels are filled again on its next tick.
        progStatus.setText("");
        realTime.setText("");
        sessionTime.setText("");
        refreshFields();
    }

    /**
     * Creates a status bar, which refreshes its display every second.
     */
    public StatusBar () {
        setLayout(grid);
        setBorder(BorderFactory.createEmptyBorder(2, 0, 1, 0));
        // The labels must exist before the timer starts, since its first tick calls updateDisplay.
        initLayout();

        // A Swing Timer fires on the event dispatch thread, so the labels can be set directly.
        timer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                updateDisplay();
            }
        });
        timer.start();
    }

    /**
     * Updates all time controlled fields - called by the timer every second.
     */
    public void updateDisplay () {
        if (AppState.runState != null) {
            progStatus.setText(AppState.runState.getLabel());
        } else {
            progStatus.setText("");
        }

        buf.setLength(0);
        // The difference is divided by 1000 before formatting, e.g. 125000 becomes 125.
        VarInteger.appendTime((int)((AppState.now - Expression.getRealTimeOrigin()) / 1000L), buf);
        realTime.setText(buf.toString());

        buf.setLength(0);
        VarInteger.appendTimeTenths((int)(sessionVar.getElapsed()), buf);
        sessionTime.setText(buf.toString());

        //update all serial field labels
        for (int i = fields.size() - 1; i >= 0; i--) {
            JLabel field = fields.get(i);
            if (i < AppState.serialDevices.size()) {
                SerialDevice device = (SerialDevice)(AppState.serialDevices.get(i));
                field.setText(device.getStatus());
            }
        }
    }
}
