package tcc.Serial;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;

import unnamed.AppState;
import unnamed.ConfigTokenReader;
import unnamed.TreeWriter;

/**
 * Represents a CTI module holding a fixed number of signal nodes.
 * One of these is present for each module in a CTI stack.
 */
public abstract class CTImodule extends StringValueNode  {
  public static final long serialVersionUID = 4907257893064715530L;
  public CTImodule(String title, boolean isTip) {
    super(title);
    this.isEditable = false;//user can't edit the title
    setAllowsChildren(true);
    // Each new module makes the serial tree rebuild its parent links.
    AppState.serialRoot.notifyParents();
  }
 
  public void writeTo(TreeWriter out) throws IOException {
    out.writeNode(this);
    out.writeString(value);
    int n = this.getChildCount();
    // Children are written between writeNode and endNode, so they nest inside this module in the
    // output.
    for (int i = 0; i<n; i++) ((MyTreeNode) getChildAt(i)).writeTo(out);
    out.endNode();
  }

  /**
   * Reads what writeTo wrote after the class name: the value, then the pins in place of those
   * the constructor made.
   */
  public void readPins(ConfigTokenReader in) throws IOException {
    value = in.readWord("module value");
    int n = this.getChildCount();
    removeAllChildren();
    readChildren(in, n);
    in.expectEol();
  }

  public DataFlavor getDataFlavor() {
    return CTIstack.MODULE_FLAVOR;
  }
  
  public boolean allowsDrag() {
    return true;
  }
  
  public abstract byte getTypeCode();

  /**
   * Titles are fixed, so renames are ignored.
   */
  public void setTitle(String s) {
    //the title of a module is fixed
  }

}
