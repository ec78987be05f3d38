/*
 * Holds one throttle entry whose value is either the name of a throttle signal or Spare. It is
 * saved as one line by writeTo and read back by the ConfigTokenReader constructor. During a signal
 * pass, assignSignals takes the next free block of kind 6 signals from the shared
 * AvailableSignals, records it in the signal list and renames the node after that symbol.
 */
package tcc.Serial;

import java.io.IOException;

import tcc.Engine.SymbolTable;

import unnamed.ConfigTokenReader;
import unnamed.DataSource;
import unnamed.TreeActions;
import unnamed.TreeWriter;

public class QtuThrottle extends StringValueNode implements DataSource
    {
    /**
     * Signal index last given by assignSignals, or -1 for none; it is compared there so the name
     * and tree refresh only when the slot changes.
     */
    public short index = -1;
    public static final Object choices[][] =
        {
            {"Throttle", "a throttle that is in use"},
            {"Spare", "a spare throttle"}
        };
    public static final long serialVersionUID = -7925482516099003593L;

    public QtuThrottle()
        {
        super("Throttle");
        setAllowsChildren(false);
        isEditable = true;
        setChoices(choices);
        }

    /**
     * Reads what writeTo wrote: the value.
     */
    public QtuThrottle(ConfigTokenReader in) throws IOException
        {
        this();
        value = in.readWord("throttle");
        in.expectEol();
        }

    public void setValue(String s)
        {
        value = s;
        if (TreeActions.model != null)
            TreeActions.model.nodeChanged(this);
        notifyParents();
        }

    public void writeTo(TreeWriter out) throws IOException
        {
        out.writeNode(this);
        out.writeString(value);
        out.writeNewline();
        }

    public void assignSignals(AvailableSignals signals)
        {
        short signalIndex = -1;

        // A spare throttle takes no slot and adds no list entry, and keeps its old index.
        if ("Spare".equals(value))
            return;

        // Throttles are kind 6 and take four consecutive signal slots each
        if (signals.nextSignal[6] <
            signals.numSignals[6])
            {
            // Example: with 10 kind 6 symbols, successive throttles get 0, 4 and 8, and a fourth
            // finds 12 not below 10 and keeps -1.
            signalIndex = signals.nextSignal[6];
            signals.nextSignal[6] += 4;
            }
        signals.signalList.addSignal((byte) 6, signalIndex);
        if (index != signalIndex)
            {
            index = signalIndex;
            if (signalIndex != -1)
                value = (String) SymbolTable.symbolTypes[6].elements.get(signalIndex);
            else
                value = null;
            if (TreeActions.model != null)
                TreeActions.model.nodeChanged(this);
            }
        }
    }
