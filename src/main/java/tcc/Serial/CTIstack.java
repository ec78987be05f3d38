package tcc.Serial;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.ObjectInputStream;

import unnamed.AppState;
import unnamed.ConfigTokenReader;
import unnamed.TreeActions;
import unnamed.TreeWriter;

/**
 * Represents a stack of CTI modules. The last child is a menu node
 * for adding new modules.
 * @see CtiInterfaceNode
 */
public class CTIstack extends StackNode {
  public static final long serialVersionUID = 5288416641458001626L;
  public static SignalList signalList;
  public static Object[][] MODULE_MENU;
  public static DataFlavor NODE_FLAVOR, MODULE_FLAVOR;
  public static Class stackClass, moduleClass, trainBrainClass, dash8Class, watchmanClass, signalmanClass, smartCabClass;
    
  static {
    // Classes are loaded once into static fields and reused, so the flavours and menu share the
    // same Class objects.
    NODE_FLAVOR = new DataFlavor(stackClass==null?(stackClass = loadClass("tcc.Serial.CTIstack")):stackClass, "CTI stack");
    MODULE_FLAVOR = new DataFlavor(moduleClass==null?(moduleClass = loadClass("tcc.Serial.CTImodule")):moduleClass, "CTI module");
    MODULE_MENU = new Object[][]{{"New module"}, 
        {"TrainBrain", "module with 4 inputs and 4 SPDT relays", trainBrainClass==null?(trainBrainClass = loadClass("tcc.Serial.TrainBrainModule")):trainBrainClass}, 
        {"Dash-8", "module with 8 SPDT relays", dash8Class==null?(dash8Class = loadClass("tcc.Serial.Dash8Module")):dash8Class}, 
        {"Watchman", "module with 8 inputs", watchmanClass==null?(watchmanClass = loadClass("tcc.Serial.WatchmanModule")):watchmanClass}, 
        {"Signalman", "module with 16 outputs for driving lamps", signalmanClass==null?(signalmanClass = loadClass("tcc.Serial.SignalmanModule")):signalmanClass}, 
        {"SmartCab", "computer controlled throttle with built-in inertia", smartCabClass==null?(smartCabClass = loadClass("tcc.Serial.SmartCabModule")):smartCabClass}, 
    };
  }

  public CTIstack() {
    super("Stack", false);
    //is initially empty, but has a menu to prompt the user to add new modules
    NewTreeNode menu = new NewTreeNode("New module", MODULE_MENU);
    this.add(menu);
    menu.setListener(AppState.serialRoot);//picks up the resulting new node
  }

  /**
   * Reads what writeTo wrote: the number of modules, then the modules.
   */
  public CTIstack(ConfigTokenReader in) throws IOException {
    super("Stack", false);
    int count = in.readInt("Number of modules");
    in.expectEol();
    readChildren(in, count);
    NewTreeNode menu = new NewTreeNode("New module", MODULE_MENU);
    this.add(menu);
    menu.setListener(AppState.serialRoot);
  }

  public void assignSignals(AvailableSignals avSig) {
    super.assignSignals(avSig);
    // A static field, so it keeps the output signals of the most recently assigned stack only.
    signalList = super.outputSignals;
  }
  
  public void writeTo(TreeWriter out) throws IOException {
    out.writeNode(this);
    out.writeInt(getChildCount()-1);
    out.endNode();//this will be followed by child CTImodule node data
    // The menu node is always the last child and is not written; readers must add a new one when
    // the stack is rebuilt.
    writeChildren(out, getChildCount()-1);//write all children except the menu-containing one
  }
  
  /**
   * Each type code matches one module class's getTypeCode; an unknown code gives null and no node
   * is added.
   */
  private CTImodule createModule(byte type) {
    if (type == 0) return new TrainBrainModule();
    if (type == -120) return new Dash8Module();
    if (type == -86) return new WatchmanModule();
    if (type == -103) return new SignalmanModule();
    if (type == 86) return new SmartCabModule();
    return null;
  }

  /**
   * Evaluate the array of type codes read from a stack, terminated by -1.
   * Compares each one to the existing tree nodes. If different or missing,
   * a new module node is created and inserted. Any trailing nodes are
   * removed. Tree changes are only made if the tree model is available.
   * @param modules holds type codes for modules
   */
  public void applyModules(byte[] modules) {
    int newCount = 0, pos;
    while (modules[newCount] != -1) newCount++;//get size of the stored stack in the CTI
    // pos counts the real modules, which is the index of the menu node; inserts go before it so
    // the menu stays last.
    pos = this.getChildCount() - 1;//point to new-node pane at end of list
    int[] nodeIndexes = new int[1];
    for (int i = 0; i<newCount; i++) {
      if (i >= pos) {//outside the existing set of modules. Add a new one
        CTImodule module = createModule(modules[i]);
        if (TreeActions.model != null && module != null) TreeActions.model.insertNodeInto(module, this, pos++);
      }
      else {//node somewhere within the existing range
        CTImodule module = (CTImodule)this.getChildAt(i);
        if (module.getTypeCode() != modules[i]) {
          // When nodes remain beyond the new count, a mismatched one is swapped out and the count
          // stays the same; otherwise the insert grows the list and pos is raised.
          if (pos > newCount) {//a node exists here and we're about to overwrite it
            if (TreeActions.model != null) TreeActions.model.removeNodeFromParent(module);
          }
          else pos++;
          module = createModule(modules[i]);
          if (TreeActions.model != null && module != null) TreeActions.model.insertNodeInto(module, this, i);
        }
      }
    }//end of for(i=0;
    // Removes surplus modules at index newCount, one per pass, until only newCount modules remain
    // before the menu.
    while (pos > newCount) {
      if (TreeActions.model != null) {
        CTImodule node = (CTImodule)this.getChildAt(newCount);
        TreeActions.model.removeNodeFromParent(node);
      }
      pos--;
    }
  }//end of void applyModules(byte[]
  
  public DataFlavor getDataFlavor() {
    return NODE_FLAVOR;
  }

  //update the list of module menu items that appears at the end of the list of modules 
  private void readObject(ObjectInputStream stream)
      throws IOException, ClassNotFoundException {
    stream.defaultReadObject();
    // After deserialising, the menu node gets the current static MODULE_MENU, which is not taken
    // from the stream.
    NewTreeNode menu = (NewTreeNode)this.getChildAt(getChildCount()-1);
    menu.setItems(MODULE_MENU);
  }

  public static Class loadClass(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      // A missing module class is a build fault, so it is raised as an error, not a checked
      // exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
}//class CTIstack
