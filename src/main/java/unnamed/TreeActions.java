/*
 * Shows a single editable tree window for the serial root, with a custom renderer and editor,
 * tooltips, and a popup menu for nodes that supply one. The window watches the save observable,
 * and closing it clears the instance so the next show builds a new window.
 */
package unnamed;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import tcc.GUI.SerialTreeDisplay;
import tcc.GUI.SerialTreeEditor;
import tcc.GUI.SerialTreeRenderer;
import tcc.Serial.SerialTreePopup;

public class TreeActions extends ToolWindow implements Observer
{
	public static DefaultTreeModel model;

	private static TreeActions instance = null;

	/**
	 * Later calls reuse the open window, so the title and flags passed to them are ignored.
	 */
	public static void show(boolean closable, String title, boolean canResize)
	{	if(instance == null) instance = new TreeActions(closable, title, canResize);
		instance.show();
	}
	
	private TreeActions(boolean closable, String title, boolean canResize)
	{	super(closable, title, canResize);
		
		SerialTreeDisplay tree = new SerialTreeDisplay(AppState.serialRoot);
		SerialTreeRenderer renderer = new SerialTreeRenderer();
		tree.setCellRenderer(renderer);
		tree.setCellEditor(new DefaultTreeCellEditor(tree, renderer, new SerialTreeEditor()));
		tree.setEditable(true);
		ToolTipManager.sharedInstance().registerComponent(tree);
		// The model is stored statically so other code can reach it, and it is replaced each time
		// a new window is built.
		model = (DefaultTreeModel) tree.getModel();

		addContent(new JScrollPane(tree));
		
		addCloseListener();
		
		// Add popup window listener to tree.
        tree.addMouseListener(new MouseAdapter()
        {	public void mousePressed(MouseEvent x)
        	{   JTree tree = (JTree) x.getSource();
                TreePath path = tree.getPathForLocation(x.getX(), x.getY());
                // The clicked node is selected before its menu opens, so the menu acts on that
                // node; a click on empty space clears the selection.
                tree.setSelectionPath(path);
                if(path != null)
        		{   Object last = path.getLastPathComponent();
        			if(last instanceof SerialTreePopup)
        			{	JPopupMenu menu = ((SerialTreePopup) last).popupMenu;
    					boolean shiftDown = false;
    					// Holding Shift suppresses the popup, so the press only selects the node.
    					if(x instanceof InputEvent && (x.getModifiers() & InputEvent.SHIFT_MASK) != 0) shiftDown = true;
            			if(menu != null && !shiftDown) menu.show(x.getComponent(), x.getX(), x.getY());
        			}
        		}
        	}
        });
       
		// Delete and Backspace both send "del" to the tree.
		if(internalFrame != null)
		{	internalFrame.registerKeyboardAction(tree, "del", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			// The tree itself gets these actions, with the command "del", whenever focus is inside
			// this frame.
			internalFrame.registerKeyboardAction(tree, "del", KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		}
		
        resize(300, 500);
        
        // The window registers itself here, so save notifications reach this observer.
        AppState.saveObservable.addObserver(this);
	}

	@Override
	public void beforeClose()
	{	instance = null;
	}
}
