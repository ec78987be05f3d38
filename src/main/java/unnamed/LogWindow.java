/*
 * Shows the trace output in a tool window and turns single key presses into debugging commands on
 * the shared run state, trace output and related tables. showWindow keeps at most one instance,
 * and beforeClose clears it so the next call builds a fresh window. How keys reach handleKey
 * depends on whether an internal frame exists. Without one, each listed letter is registered as a
 * keyboard action on the frame. With one, a key listener on the internal frame forwards every
 * typed character.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

import tcc.Engine.SymbolTable;
import tcc.GUI.TraceOutput;
import tcc.Serial.CTIstack;

public class LogWindow extends ToolWindow
{	public static LogWindow instance;

/** log window that also accepts single-key debugging commands */
    public LogWindow (boolean multi, String title)
    {   super(multi, title, true);
        addContent(TraceOutput.scrollPane);
        addCloseListener();

        if (internalFrame == null) {
            ActionListener action = new ActionListener()
            	{	public void actionPerformed (ActionEvent e)
		        {   String cmd = e.getActionCommand();
		        	// Each action was registered with its own one-letter command string, so its
		        	// first character is the key.
		        	handleKey(cmd.charAt(0));
		        }
		    };
	        // Each character becomes its own keyboard action, so upper and lower case are separate
	        // bindings.
	        String letters = "drhqao0123RlacC";
	        for (int j = 0; j < letters.length(); j++)
	            frame.registerKeyboardAction(action, letters.substring(j,j+1),
	                                         KeyStroke.getKeyStroke(letters.charAt(j)),
	                                         JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        } else {
        	KeyAdapter keyListener =
        	new KeyAdapter()
            {	public void keyPressed (KeyEvent e)
	            {	char c = e.getKeyChar();
	                // getKeyChar keeps case, so 'R' and 'C' differ from 'r' and 'c'.
	                handleKey(c);
	            }
	        };
	        internalFrame.addKeyListener(keyListener);
        }
        pack();
        // Called after pack, so the window ends at 380 by 400 whatever size pack chose.
        resize(380, 400);
    }

    /**
     * Clearing the instance lets showWindow() create a new window after this one closes.
     */
    public void beforeClose()
    {   instance = null;
    }

    public static void showWindow ()
    {   if (instance == null) instance = new LogWindow(false, "Log");
        instance.show();
    }

    /**
     * The checks are separate ifs, but each character matches at most one, and every key is echoed
     * to standard output whether or not it matched.
     */
    private void handleKey(char c)
    {
        if (c == 'd') AppState.runState.setTracing(TraceOutput.instance);
        if (c == 'r') AppState.runState.setTracing(true);
        if (c == 'h') AppState.runState.setTracing(false);
        if (c == 'q') AppState.runState.quitRequested = true;
        if (c == 'R') AppState.resetObservable.refresh();
        if (c == 'l') TraceOutput.print(10);
        if (c == 'a') TraceOutput.print(SymbolTable.symbolTypes[5].describe());
        if (c == 'C') TraceOutput.print(CTIstack.signalList.toString());
        System.out.println("Key: " + c);
    }
}
