package tcc.Serial;

import java.io.IOException;

import tcc.GUI.TraceOutput;

import unnamed.AppState;
import unnamed.ConfigTokenReader;
import unnamed.CtiScanner;
import unnamed.TreeWriter;

/**
 * Holds a SerialPortNode object and a CTIstack object, and starts and
 * stops the scanner that talks to the stack.
 */
public class CtiInterfaceNode extends SerialInterfaceNode {
  public CTIstack stack;

  /** The scanner while the port is open, else null */
  public transient CtiScanner scanner;
  public static final long serialVersionUID = -8543058419244154346L;

  public CtiInterfaceNode() {
  }

  /**
   * Reads what writeTo wrote: the port settings, then the stack.
   */
  public CtiInterfaceNode(ConfigTokenReader in) throws IOException {
    super.setTitle("CTI");
    port = new SerialPortNode(27649, in);
    add(port);
    in.expectWord("tcc.Serial.CTIstack");
    stack = new CTIstack(in);
    add(stack);
  }
  
  public void setTitle(String s) {
    super.setTitle(s);//do the standard stuff then add this node's extras
    //Set default port parameters
    port = new SerialPortNode(27649);
    add(port);
    stack = new CTIstack();
    add(stack);
  }

  public void writeTo(TreeWriter out) throws IOException {
    out.writeNode(this);
    port.writeTo(out);
    stack.writeTo(out);
  }
  
  // COMMANDS
    
    public void handleCommand(String command) {
    if (command.startsWith("Start")) {
      if (port.isOpen()) {
        setPortStatus("Already open");
        TraceOutput.print(title+" already open");
      }
      else if (port.open()) {
        scanner = new CtiScanner(this);
        try {
          setPortStatus("Scanning port");
          scanner.open();
          // The module list from the hardware is applied to the tree before polling starts, so
          // polled values map to the right nodes.
          byte[] moduleTypes = scanner.readModuleTypes();
          this.stack.applyModules(moduleTypes);//Creates any unknown modules etc
          // Links new nodes and reallocates signals before the scanner is told about the stack.
          AppState.serialRoot.notifyParents();//Make sure any new tree nodes are linked in
          // properly, and assign the signals now, before the scanner reads them
          AppState.serialRoot.run();
          scanner.setStack(this.stack);//flags this stack ready for receiving the status values
          scanner.startPolling();
          setPortStatus("Port opened");
          AppState.statusBar.refresh();//update the status display
          }
        catch (IOException e) {
          setPortStatus(e.getMessage());
          port.close();
          scanner.close();
        }
      }
      else TraceOutput.print(title+" failed to open");
    }
    if (command.startsWith("Stop")) {
      if (scanner != null) scanner.close();
      if (port.portOpen) port.close();
      scanner = null;
      setPortStatus("Port closed");
      AppState.statusBar.refresh();//update the status display
    }
    if ("Trace messages".equals(command)) {
      if (scanner!= null) {
        scanner.bytesInLine = 0;
        scanner.packetCount = 0;
      }
    }
  }
  
  public boolean allowsDrag() {
    return true;
  }

}//class CtiInterfaceNode
