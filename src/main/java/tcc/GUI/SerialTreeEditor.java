/*
 * A cell editor that lets the user edit only SerialTreePopup nodes whose isEditable flag is true,
 * and only when editing starts from a mouse event. Such a node edits through its own component,
 * filled with getValue(), while other nodes get DefaultCellEditor's text field. editingNode keeps
 * the last node handed to the editor, so that it can be read after editing ends.
 */
package tcc.GUI;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.tree.TreePath;

import tcc.Serial.MyTreeNode;
import tcc.Serial.SerialTreePopup;

public class SerialTreeEditor extends DefaultCellEditor{

	public SerialTreeEditor() {
		super(new JTextField());
	}

	/**
	 * Usado para recuperar o último objeto a ser editado
	 */
	public MyTreeNode editingNode;

	public Component getTreeCellEditorComponent(	JTree tree,
							Object value,
							boolean isSelected,
							boolean expanded,
							boolean leaf,
							int row) {
		Component comp = null;
		// Set for every node, popup or not, before the editor component is chosen.
		editingNode = (MyTreeNode)value;
	    if (value instanceof SerialTreePopup){
	    	comp = ((SerialTreePopup)value).component;
	    	((SerialTreePopup)value).component.setText(editingNode.getValue());
	    } else {
	    	comp = super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
		}
		System.out.println(value.getClass().getName()+value+" edit using "+comp); //$NON-NLS-1$
	    return comp;
	}

	public boolean isCellEditable(EventObject evt){
		boolean state = false;
		// Any event other than a mouse event, including null, leaves state false.
		if (evt instanceof MouseEvent) {
			MouseEvent mevt = (MouseEvent)evt;
			JTree tree = (JTree)mevt.getSource();
			// The closest path is used, so a click beside or below a row still picks that row.
			TreePath p = tree.getClosestPathForLocation(mevt.getX(), mevt.getY());

			Object o = p.getLastPathComponent();
		    if (o instanceof SerialTreePopup){
		    	state = ((SerialTreePopup)o).isEditable;
		    }
			System.out.println(o.getClass().getName()+" "+o+" editable "+state); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return state;
	}

	/**
	 * Cleared whenever any listener is removed, whichever listener is passed in.
	 */
	public CellEditorListener listener = null;
	
    /**
     * Drops the stored listener and removes it from the superclass list, where it was added.
     */
    public void removeCellEditorListener(CellEditorListener l){
    	listener = null;
    	super.removeCellEditorListener(l);
    }
}
