package tcc.Serial;

import java.io.IOException;

import tcc.Engine.SymbolTable;

import unnamed.ConfigTokenReader;
import unnamed.DataSource;
import unnamed.TreeActions;

/**
 * A SmartCab throttle module; its value is either a throttle name or
 * "Spare".
 */
public class SmartCabModule extends CTImodule implements DataSource {

    /** slot number in ThrottleTable */
    public short index = -1; // default is none

    /** ser no. of the nth instance created */
    private static int instanceCount = 1;

    /** valid choices for a SmartCab module popup menu */
    public static final Object[][] choices = {
            { "Throttle", "a throttle that is in use" },
            { "Spare", "a spare throttle" }, };

    public static final long serialVersionUID = -6964465826138674166L;

    /**
     * Reads what writeTo wrote.
     */
    public SmartCabModule(ConfigTokenReader in) throws IOException {
        this();
        readPins(in);
    }

    public SmartCabModule() {
        super("SmartCab " + String.valueOf(instanceCount++), false);
        // A SmartCab has no pins; it is one throttle chosen by value.
        setAllowsChildren(false);
        super.isEditable = true;
        setChoices(choices);
    }

    /**
     * Sets the value, then notifies the tree and the parents.
     * 
     * @param s
     */
    public void setValue(String s) {
        super.value = s;
        if (TreeActions.model != null)
            TreeActions.model.nodeChanged(this);
        // Parents are told so the interface table is built again from the new throttle choice.
        notifyParents();
    }

    /*
     * @see tcc.Serial.SerialTreeNode#assignSignals(tcc.Serial.AvailableSignals)
     */
    public void assignSignals(AvailableSignals avSig) {
        short index = -1; // un-assigned or Spare
        // A spare drops its index and takes no slot, so later SmartCabs move up into the freed
        // slots.
        if ("Spare".equals(super.value)) {
            this.index = -1;
            return; // "Spare" or ignored
        }
        if (avSig.nextSignal[6] < avSig.numSignals[6]) { // ok, within range;
            // assign an index
            index = avSig.nextSignal[6];
            // Each throttle takes four slots of kind 6, like a direction pin: the first gets 0,
            // the next 4, then 8.
            avSig.nextSignal[6] += 4; // next unused SmartCab signal slot
        }
        // index stays -1 if no more signals available.
        avSig.currentStack.lookupSignal((byte) 6, index); // register with
        // the parent stack
        if (this.index != index) { // signal changed
            this.index = index;
            if (index != -1) {
                // This reads symbolTypes, not symbolLists as SignalNode does; an index past that
                // list throws.
                super.value = (String) SymbolTable.symbolTypes[6].elements
                        .get(index);
            } else {
                super.value = null;
            }
            if (TreeActions.model != null)
                TreeActions.model.nodeChanged(this); // changed, please notify
        }

    }

    /**
     * @see tcc.Serial.SerialTreeNode#getTypeCode()
     */
    public byte getTypeCode() {
        return 86;
    }

}
