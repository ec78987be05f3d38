package tcc.Serial;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JMenuItem;

import tcc.Engine.SymbolTable;

import unnamed.ConfigTokenReader;
import unnamed.DataSource;
import unnamed.TreeActions;
import unnamed.TreeWriter;

/**
 * A byte node that either holds eight separate binary signals or
 * outputs a throttle speed, as chosen from its menu.
 * @see SignalNode
 * @see MergModule
 */
public class MergByteNode extends StringValueNode implements DataSource {
    public static final long serialVersionUID = -4753451072215640732L;
    
    public short index;
    /** 0 for eight separate signals, 1 for an 8-bit throttle, 2 for a throttle with direction */
    public int selection;
    
    private void initMenu(String name) {
        setAllowsChildren(true);
        setChoices(new Object[][] {{name, "Output 8 separate binary signals"}, {"8 bit throttle", "This byte outputs an 8-bit speed to a throttle. Direction is defined elsewhere"}, {"Throttle&direction", "This byte outputs a 7-bit speed to a throttle, with direction in bit 7"}});
        value = null;
        selection = 0;
    }
    
    
    public MergByteNode(String name) {
        super(name);
        initMenu(name);
        for(int i = 0; i < 8; i++) this.add(new SignalNode((byte)5));//8 sub-nodes
    }
 
    /**
     * Reads what writeTo wrote: the byte's name, the selection, and the bits of selection 0.
     */
    public MergByteNode(ConfigTokenReader in) throws IOException {
        this(in.readWord("byte name"));
        selection = in.readInt("byte selection");
        removeAllChildren();
        if (selection == 0) readChildren(in, 8);
        else setTitle((String)choices[selection][0]);
        in.expectEol();
    }

    public void writeTo(TreeWriter out) throws IOException {
        out.writeNode(this);
        out.writeString((String)choices[0][0]);
        out.writeInt(selection);
        int n = this.getChildCount();
        for (int i = 0; i<n; i++) ((SignalNode)getChildAt(i)).writeTo(out);
        out.endNode();
    }

    //called by the menu in this node
    public void actionPerformed(ActionEvent e) {
        menuItem = (JMenuItem)e.getSource();
        setTitle(menuItem.getText());
        value = null;
        selection = popupMenu.getComponentIndex(menuItem);
        //add or remove the sub-nodes for this selection, and propagate the change
        if (selection == 0 && this.getChildCount() == 0) {
            for(int i = 0; i < 8; i++) add(new SignalNode((byte)5));
        }
        else if (selection != 0 && this.getChildCount() != 0) this.removeAllChildren();
        if (TreeActions.model != null) TreeActions.model.nodeChanged(this);
        // Tells the parents so signals are reallocated for the new mode.
        notifyParents();
    }

  public DataFlavor getDataFlavor() {
    return MergStack.byteFlavor;
  }

  public void collectSignals(AvailableSignals signals) {
      if (selection == 0) super.collectSignals(signals);
      else {
          setIntValue(allocateId(this, title));
          short signalNo = -1;
          //byte signals take four indices each
          if (signals.nextSignal[11] < signals.numSignals[11]) {
              signalNo = signals.nextSignal[11];
              signals.nextSignal[11] += 4;
          }
          int sig;
          // Mode 1 looks up as type 11 and mode 2 as type 12.
          if(selection == 1) sig = 11;
          else sig = 12;
          signals.currentStack.lookupSignal((byte)sig, signalNo);
          // The title and the tree view change only when the index has changed.
          if (this.index != signalNo) {
              this.index = signalNo;
              if (signalNo != -1) value = (String)SymbolTable.symbolTypes[6].elements.get(signalNo);
              else this.value = null;
              if (TreeActions.model != null) TreeActions.model.nodeChanged(this);
          }
      }
  }

  public void appendTo(StringBuffer target) {
      target.append("    ").append(title).append("\n");
      if (selection == 0) {
          for (int i = 0; i<8; i++) {
              SignalNode node = (SignalNode)this.getChildAt(i);
              target.append("        ");
              node.appendTo(target);
          }
      }
      else target.append("    selection ").append(selection);
  }

}//class
