package tcc.Serial;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Observable;
import java.util.Observer;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import tcc.Engine.SymbolTable;
import tcc.GUI.TraceOutput;

import unnamed.AppState;
import unnamed.ConfigTokenReader;
import unnamed.DataSource;
import unnamed.TreeActions;
import unnamed.TreeWriter;

/**
 * The last child is always the "New interface" node, with the interfaces before it.
 * registerListeners, handleCommand, notifyInterfaces and writeTo all rely on that.
 */
public class SerialTreeRoot extends SerialTreeNode implements Observer, DataSource, Runnable
    {
    public transient AvailableSignals signals;
    public transient boolean updatePending = false;

    public SerialTreeRoot()
        {
        super("Interface configuration", false);

        add(new NewTreeNode("New interface"));
        registerListeners();
        }

    public SerialTreeRoot(ConfigTokenReader in)
        {
        super("Interface configuration", false);
        // Set before the children are read. If reading fails, the error is logged and the children
        // read so far are kept, and the "New interface" node is still added.
        AppState.serialRoot = this;

        try
            {
            int nodeCount;

            in.expectWord("SerialTreeRoot");
            in.readVersion();
            nodeCount = in.readInt("Number of interfaces");
            in.expectEol();
            readChildren(in, nodeCount);
            }
        catch (UnsupportedEncodingException e)
            {
            TraceOutput.log("Failed to read network: " + e.getMessage());
            e.printStackTrace();
            }
        catch (IOException e)
            {
            TraceOutput.log(e.getMessage());
            e.printStackTrace();
            }

        add(new NewTreeNode("New interface"));
        registerListeners();
        // an open Network window shows the tree just read
        if (TreeActions.model != null)
            TreeActions.model.setRoot(this);
        }

    public void registerListeners()
        {
        ((NewTreeNode) getChildAt(getChildCount() - 1)).setItems(interfaceTypes);
        // Called from both constructors and from readObject, because a deserialised object is on
        // no observer list.
        AppState.saveObservable.addObserver(this);
        SymbolTable.st.addObserver(this);
        }

    /**
     * Interface kinds offered by the "New interface" node: name, tooltip
     * and the class of node to create.
     */
    public static Object[][] interfaceTypes =
            {
                {
                    "CTI",
                    "create an interface to communicate with modules manufactured by cti electronics",
                    SerialTreeRoot.ctiInterfaceClass == null ? (SerialTreeRoot.ctiInterfaceClass = loadClass("tcc.Serial.CtiInterfaceNode")) : SerialTreeRoot.ctiInterfaceClass
                },
                {
                    "QTU",
                    "interface to MERG modules via a QTU in RS232 or RS485 mode",
                    SerialTreeRoot.mergInterfaceClass == null ? (SerialTreeRoot.mergInterfaceClass = loadClass("tcc.Serial.MergInterfaceNode")) : SerialTreeRoot.mergInterfaceClass
                },
                {
                    "RPI-Z",
                    "interface to MERG modules via an RPI that uses no message headers",
                    SerialTreeRoot.mergInterfaceClass == null ? (SerialTreeRoot.mergInterfaceClass = loadClass("tcc.Serial.MergInterfaceNode")) : SerialTreeRoot.mergInterfaceClass
                },
                {
                    "RPI-C",
                    "interface to MERG modules via an RPI that reverses the data stream",
                    SerialTreeRoot.mergInterfaceClass == null ? (SerialTreeRoot.mergInterfaceClass = loadClass("tcc.Serial.MergInterfaceNode")) : SerialTreeRoot.mergInterfaceClass
                }
            };


    /*
    Called when an interface kind has been chosen: reset the choices
    of the "New interface" node
     */
    public void handleCommand(String selected)
        {
        ((NewTreeNode) getChildAt(getChildCount() - 1)).setChoices(interfaceTypes);
        notifyParents();
        }

    /*
        To implement Runnable. Runs on the event thread after notifyParents
        has scheduled it, so the signals are collected once for a batch of
        changes.
     */
	public void run()
        {
        // A pass already run at once (when a network starts) leaves nothing for this one
        if (!updatePending)
            return;
        assignSignals(signals);
        // Cleared only after assigning, so notifyParents calls made during the pass return early
        // and schedule no second pass.
        updatePending = false;
        }

    public void notifyInterfaces(String selected)
        {
        TreeNode n;

        // Starts at count - 2 to skip the trailing "New interface" node.
        for (int i = getChildCount() - 2; i >= 0; --i)
            {
            n = getChildAt(i);
            if (n instanceof SerialInterfaceNode)
                ((SerialInterfaceNode) n).handleCommand(selected);
            }
        }

    /*
        Resets the counts of available signals and schedules their
        collection, unless a collection is already pending.
     */
	public void notifyParents()
        {
        // Repeated calls before run() executes collapse into one pass.
        if (updatePending)
            return;

        updatePending = true;
        if (signals == null)
            signals = new AvailableSignals();

        signals.signalList = null;
        signals.currentInput = 0;
        signals.currentOutput = 0;
        // Kinds 0 to 10 are counted from the symbol table. The arrays need at least 12 entries
        // because kind 11 is also filled.
        for (int i = 0; i < 11; ++i)
            {
            signals.numSignals[i] = (short) SymbolTable.symbolTypes[i].elements.size();
            signals.nextSignal[i] = 0;
            }
        // Kind 11 shares the signals of kind 6
        signals.numSignals[11] = signals.numSignals[6];
        signals.nextSignal[11] = 0;

        /*
            Collect the signals later on the event thread
        */
        SwingUtilities.invokeLater(this);
        }


    /**
     * Saves the configuration when the main observable notifies, and
     * recounts the signals when the symbol table changes
     */
    public void update(Observable o, Object arg)
        {
        if (o == AppState.saveObservable)
            {
            if (AppState.serialRoot != null)
                AppState.persistentData.store("hwConfig", AppState.serialRoot);
            }

        if (o == SymbolTable.st)
            notifyParents();
        }

    public void writeTo(TreeWriter out) throws IOException
        {
        out.writeString("SerialTreeRoot");
        out.writeTag(1);                // Version number
        // The count excludes the trailing "New interface" node, so a root with two interfaces
        // writes 2.
        int n = getChildCount() - 1;
        out.writeInt(n);            // Number of interfaces
        out.writeNewline();
        writeChildren(out, n);
        }


    private void readObject(ObjectInputStream s)
            throws IOException, ClassNotFoundException
        {
        s.defaultReadObject();
        // Also requires the restored last child to be the NewTreeNode.
        registerListeners();
        }

    public static final long serialVersionUID = -9058231060243956839L;

    public static Class loadClass(String className)
        {
        try
            {
            return Class.forName(className);
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }

    public static Class ctiInterfaceClass;
    public static Class mergInterfaceClass;
    }
