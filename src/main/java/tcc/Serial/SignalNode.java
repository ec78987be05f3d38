package tcc.Serial;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JMenuItem;

import tcc.Engine.SymbolTable;

import unnamed.ConfigTokenReader;
import unnamed.DataSource;
import unnamed.TreeWriter;
import unnamed.TreeActions;

/**
 * A node that corresponds to a physical signal of some sort.
 */
public class SignalNode extends StringValueNode implements DataSource {
    /** this configures this node as either input or output */
    public byte kind = -1;

    /** this is the assigned signal index or -1 = None or -2 = unassigned */
    public transient short signalIndex = -1;

    /**
     * true for input, false for output;
     */
    public boolean isInput = false;

    /**
     * this defines the various input choices + tooltips
     */
    public static final Object[][] inputChoices = { { "Sensor",
            "This pin connects its input to a sensor value" },
            { "Spare", "This pin is ignored" }, };

    /**
     * this defines the various output choices + tooltips
     */
    public static final Object[][] outputChoices = {
            { "Control", "This pin outputs data to a regular output line" },
            { "Direction", "This pin is a direction control for a throttle" },
            { "Signal", "This pin drives a signal light" },
            { "Spare", "This pin is ignored" }, };

    public static final long serialVersionUID = 3468040376285638256L;

    /**
     * @param kindCode the signal type code; 4 is an input, 5 and up are outputs
     */
    public SignalNode(byte kindCode) {
        // The kind code indexes typeNames and is kept as kind; an output code picks its
        // default from outputChoices[kindCode - 5], so only 5..8 are in range there.
        super(DataSource.typeNames[kindCode]);
        kind = kindCode;
        if (kindCode == 4) {
            setChoices(inputChoices);
            super.value = (String) inputChoices[0][0];
            isInput = true;
        } else {
            setChoices(outputChoices);
            // Code 5 starts as "Control", 6 as "Direction", 7 as "Signal" and 8 as "Spare"; any
            // other code throws on the array access.
            super.value = (String) outputChoices[kindCode - 5][0];
            isInput = false;
        }
        // -2 marks the node as waiting for assignSignals to give it an index.
        signalIndex = -2;
    }

    /**
     * Reads what writeTo wrote: the state, then the title.
     */
    public SignalNode(ConfigTokenReader in) throws IOException {
        this("true".equals(in.readWord("pin direction")) ? (byte) 4 : (byte) 5);
        kind = (byte) in.readInt("pin kind");
        super.title = in.readWord("pin title");
        in.expectEol();
    }

    /**
     * The state and the title: the value is the name assigned, which is found again.
     */
    public void writeTo(TreeWriter out) throws IOException {
        out.writeNode(this);
        writeState(out);
        out.writeString(super.title);
        out.endNode();
    }

    /**
     * Write the node's state.
     * 
     * @see unnamed.DataSource#writeState(unnamed.TreeWriter)
     */
    public void writeState(TreeWriter out) throws IOException {
        // The order is isInput first, then kind; a reader has to take them back in the same order.
        out.write(isInput);
        out.write(kind);

    }

    /**
     * For StringValueNode Popup menu. Change kind code, and toggle
     * signal/control.
     */
    public void actionPerformed(ActionEvent e) {
        menuItem = (JMenuItem) e.getSource();
        setTitle(menuItem.getText());
        // An output's kind follows the menu position: item 0 gives 5, item 1 gives 6, and so on;
        // an input always stays 4.
        byte newKind = isInput ? (byte) 4 : (byte) (5 + popupMenu
                .getComponentIndex(menuItem));
        // A spare gets kind -1, so assignSignals turns it into "spare" without taking an index.
        if ("Spare".equals(title)) {
            signalIndex = -1;
            newKind = -1;
        }

        // Only a real change of kind drops the index, so picking the same item again keeps the
        // signal.
        if (newKind != kind) {
            kind = newKind;
            signalIndex = -2; // unassigned
        }

        // new signal info; rebuild the interface table
        notifyParents();
    }

    /**
     * Assign an index value to this signal for encoding to block(s). (tree
     * lists will have the encoder ignore control signals.)
     */
    public void assignSignals(AvailableSignals avSig) {
        // Only kinds 0..10 have counters and symbol lists; anything else, including -1 for a
        // spare, takes no index, but still takes its place in the stack's list so the pins
        // after it stay in step with the hardware bits.
        if (kind < 0 || kind >= 11) {
            signalIndex = -1;
            value = "spare";
            avSig.currentStack.lookupSignal(isInput ? (byte) 4 : (byte) 5, (short) -1);
            return;
        }
        short index = -1;
        if (avSig.nextSignal[kind] < avSig.numSignals[kind]) { // ok, within
            // range; assign an
            // index
            index = avSig.nextSignal[kind]++;
            // A direction signal takes four slots: with nextSignal at 8 it gets index 9 and
            // nextSignal goes on to 12.
            if (kind == 6) { // a direction signal uses the second of four
                // index values
                ++index;
                avSig.nextSignal[kind] += 3;
            }
        }
        // index stays -1 if no more signals available.
        index = avSig.currentStack.lookupSignal(kind, index); // read this
        // SignalNode's value
        // back to the
        // parent module
        if (signalIndex != index) { // signal changed
            // The stack's lookup result is kept even when it differs from the counter value, since
            // that is the real signal number.
            signalIndex = index; // force a change
            if (index != -1) {
                super.value = (String) SymbolTable.symbolLists[kind]
                        .get(index);
            } else {
                super.value = null;
            }
            // A missing symbol name also makes the node a spare, so a stale index never shows an
            // empty name.
            if (super.value == null) { // no name found: make it a spare
                signalIndex = -1;
                super.value = "spare";
            }
            if (TreeActions.model != null)
                TreeActions.model.nodeChanged(this); // changed, please notify
        }
    }

    /*
     * @see tcc.Serial.SerialTreeNode#appendTo(java.lang.StringBuffer)
     */
    public void appendTo(StringBuffer sb) {
        // A spare has kind -1, which names no type.
        sb.append(kind < 0 ? "Spare" : typeNames[kind]);
        sb.append(" [").append(signalIndex).append("] ");
        if (super.value != null)
            sb.append(super.value);
        sb.append('\n');
    }
}
