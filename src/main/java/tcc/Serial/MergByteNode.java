package tcc.Serial;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JMenuItem;

import tcc.Engine.SymbolTable;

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
 
    public void serialize(TreeWriter out) throws IOException {
        out.writeNode(this);
        int n = this.getChildCount();
        for (int i = 0; i<n; i++) ((SignalNode)getChildAt(i)).serialize(out);
        out.endNode();
    }

    //called by the menu in this node
    public void actionPerformed(ActionEvent e) {
        selectedItem = (JMenuItem)e.getSource();
        setTitle(selectedItem.getText());
        value = null;
        selection = menu.getComponentIndex(selectedItem);
        //add or remove the sub-nodes for this selection, and propagate the change
        if (selection == 0 && this.getChildCount() == 0) {
            for(int i = 0; i < 8; i++) add(new SignalNode((byte)5));
        }
        else if (selection != 0 && this.getChildCount() != 0) this.removeAllChildren();
        if (TreeActions.treeModel != null) TreeActions.treeModel.nodeChanged(this);
        // Tells the parents so signals are reallocated for the new mode.
        notifyParents();
    }

  public DataFlavor getDataFlavor() {
    return MergStack.byteFlavor;
  }

  public void collectSignals(AvailableSignals nextSignal) {
      if (selection == 0) super.collectSignals(nextSignal);
      else {
          handleCommand(allocateId(this, title));
          short signalNo = -1;
          //byte signals take four indices each
          if (nextSignal.nextSignal[11] < nextSignal.numSignals[11]) {
              signalNo = nextSignal.nextSignal[11];
              nextSignal.nextSignal[11] += 4;
          }
          int sig;
          // Mode 1 looks up as type 11 and mode 2 as type 12.
          if(selection == 1) sig = 11;
          else sig = 12;
          nextSignal.stack.lookupSignal((byte)sig, signalNo);
          // The title and the tree view change only when the index has changed.
          if (this.index != signalNo) {
              this.index = signalNo;
              if (signalNo != -1) value = (String)SymbolTable.symbolTypes[6].names.get(signalNo);
              else this.value = null;
              if (TreeActions.treeModel != null) TreeActions.treeModel.nodeChanged(this);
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
