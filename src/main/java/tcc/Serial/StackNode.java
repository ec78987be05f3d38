package tcc.Serial;

import java.util.ArrayList;

import unnamed.DataSource;

/**
 * RPI-Z interface with 2..16 connected boards. There may be additional
 * components.
 */
public class StackNode extends SerialTreeNode implements DataSource {

    /** input and output signals of the stack */
    public transient SignalList inputSignals, outputSignals;

    /** this is a list of leaf nodes that are modules */
    public transient ArrayList nodeList;

    public static final long serialVersionUID = -1850169036347655490L;

    /**
     * @param s
     * @param canEdit
     */
    public StackNode(String s, boolean canEdit) {
        super(s, canEdit);
    }

    /**
     * Assigns an index to each input and output signal, input = the next
     * single-byte value, outout = the next bit.
     * 
     * @param avSig
     */
    public void assignSignals(AvailableSignals avSig) {
        // Child modules find this stack through avSig.currentStack while signals are assigned.
        avSig.currentStack = this;
        // The transient lists are null after deserializing, so they are made the first time here.
        if (nodeList == null) {
            inputSignals = new SignalList();
            outputSignals = new SignalList();
            nodeList = new ArrayList();
        }
        // The lists and node list are cleared on each pass so a rebuild does not keep old entries.
        inputSignals.reset();
        outputSignals.reset();
        nodeList.clear();
        avSig.signalList = outputSignals;
        super.assignSignals(avSig);
        avSig.currentStack.inputSignals.commit();
        avSig.currentStack.outputSignals.commit();
        // Clearing the field means a module outside any stack cannot register with this one.
        avSig.currentStack = null; // ready to move on
    }

    /**
     * Get the index of the nth node of type and return its real signal number.
     * For kind -1 (spare), return -1.
     * 
     * @param kind
     * @param index
     * @return
     */
    public short lookupSignal(byte kind, short index) {
        // Kind 4 is the only input kind; all other kinds but -1 go to the output list.
        if (kind == 4) {
            return inputSignals.addSignal(kind, index);
        } else if (kind != -1) {
            return outputSignals.addSignal(kind, index);
        }
        return -1;
    }
}
