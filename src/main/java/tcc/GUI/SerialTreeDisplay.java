/*
 * A tree of MyTreeNode rows that lets the user delete container nodes and move them by drag and
 * drop within the same component. The constructor makes the tree its own drop target and the
 * gesture listener of a DragSource that recognizes only move gestures. A drag starts from the
 * selected container node, which itself serves as the Transferable. A drop inserts the node
 * through the shared TreeActions.model beside the row under the pointer, and then calls
 * notifyParents on the parent that changed. Row labels come from each node's getDisplayText.
 */
package tcc.GUI;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import tcc.Serial.MyTreeNode;
import tcc.Serial.SerialTreeNode;

import unnamed.TreeActions;

public class SerialTreeDisplay extends JTree
	implements ActionListener, DropTargetListener, DragSourceListener, DragGestureListener {

	public SerialTreeDisplay(SerialTreeNode rootNode){
		super(rootNode);
		dropTarget = new DropTarget(this, this);
		dragSource = new DragSource();
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
	}

	/**
	 * Only the "del" command is handled. It acts only when the selection is a container, and it
	 * reads the parent before the removal so that the parent can still be notified afterwards.
	 */
	public void actionPerformed(ActionEvent e) {
		if ("del".equals(e.getActionCommand())){
			MyTreeNode sel = (MyTreeNode) getLastSelectedPathComponent();
			if ((sel != null) && (sel.isContainer())){
				MyTreeNode parent = (MyTreeNode) sel.getParent();
				TreeActions.model.removeNodeFromParent(sel);
				// the signals are assigned again without the deleted node
				parent.notifyParents();
			}
		}
	}

	/**
	 * Configurações de drag and drop.
	 */
	public DropTarget dropTarget = null;
	public DragSource dragSource = null;
	
	/**
	 * Interface DropTargetListener
	 */
	public void dragEnter(DropTargetDragEvent e) {
			// Every entering drag is accepted as a move. The flavor is checked only when the drop
			// happens.
			e.acceptDrag(DnDConstants.ACTION_MOVE);
	}

	public void dragExit(DropTargetEvent e) {
	}

	public void dragOver(DropTargetDragEvent e) {
		Point loc = e.getLocation();
		// getRowForLocation gives -1 when the point is on no row, and getRowBounds then returns
		// null, hence the null check.
		Rectangle rect = getRowBounds(getRowForLocation(loc.x, loc.y));
		if (rect != null){
			int y = rect.y;
		}
	}

	public void drop(DropTargetDropEvent e) {
		try {
			Transferable tr = e.getTransferable();
            // Only the first flavor that the Transferable offers is compared with the target
            // node's flavor.
            DataFlavor flavor = tr.getTransferDataFlavors()[0];

			// convert the location of drop into path
		    Point location = e.getLocation();
		    // getPathForLocation returns null for a point below or beside all rows, so a drop on
		    // empty space is rejected.
		    TreePath destinationPath = getPathForLocation(location.x, location.y);
		    if (destinationPath == null) {
				e.rejectDrop();
		        return;
		    }
		 
		    MyTreeNode targetNode = (MyTreeNode) destinationPath.getLastPathComponent();
		    MyTreeNode targetParent = (MyTreeNode) targetNode.getParent(); 
		    // A target with no parent (the root) has no sibling index to insert at, so a drop onto
		    // it is rejected like a flavor mismatch.
		    if ((flavor.equals(targetNode.getDataFlavor())) && (targetParent!=null)){

				// The drop inserts the dragged node as a sibling at the target's own index in
				// targetParent, so a node dropped on a row lands just before it.
				int index = targetParent.getIndex(targetNode);
				// The drop must be accepted before getTransferData is called on it.
				e.acceptDrop(DnDConstants.ACTION_MOVE);

		        MyTreeNode node = (MyTreeNode) tr.getTransferData(flavor);
		        // When MyTreeNode.transferSource is set, that node is inserted in place of the
		        // transferred object.
		        if (MyTreeNode.transferSource != null){
		        	node = MyTreeNode.transferSource;
		        }

		        // If the target has index 2, the moved node takes index 2 and the target shifts to
		        // 3.
		        TreeActions.model.insertNodeInto(node, targetParent, index);

				e.getDropTargetContext().dropComplete(true);
				targetParent.notifyParents();
				
			} else {
				e.rejectDrop();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			String str = "Exception" + ex.getMessage(); //$NON-NLS-1$
			System.err.println(str);
			TraceOutput.writeLine(str);
			// only getTransferData throws, after the drop was accepted
			e.dropComplete(false);
		} catch (UnsupportedFlavorException ex) {
			ex.printStackTrace();
			String str = "Exception" + ex.getMessage(); //$NON-NLS-1$
			System.err.println(str);
			TraceOutput.writeLine(str);
			// only getTransferData throws, after the drop was accepted
			e.dropComplete(false);
		}
	}
	
	public void dropActionChanged(DropTargetDragEvent e) {}

	/**
	 * Interface DragGestureListener
	 */
	public void dragGestureRecognized(DragGestureEvent e) {
		// The dragged node is the current selection, not necessarily the row under the gesture
		// point.
		MyTreeNode node = (MyTreeNode) getLastSelectedPathComponent();

		if (node == null){
			System.out.println("nothing was selected"); //$NON-NLS-1$
		} else if (node.isContainer()) {
			// A non-container selection starts no drag and gives no message. This tree also
			// receives the drag source events.
			dragSource.startDrag(e, DragSource.DefaultMoveDrop, 
								node, this);
		}
	}

	/**
	 * Interface DragSourceListener
	 */
	
	public void dragDropEnd(DragSourceDropEvent e) {
	}

	public void dragEnter(DragSourceDragEvent e) {
	}

	public void dragExit(DragSourceEvent e) {
	}

	public void dragOver(DragSourceDragEvent e) {}
	public void dropActionChanged(DragSourceDragEvent e) {
		System.out.println("dropActionChanged");
	}
	
	/**
	 * Swing asks for this text for each row label. A null value gives an empty label.
	 */
	@Override
	public String convertValueToText(Object value, 
										boolean isSelected,
										boolean expanded, 
										boolean leaf, 
										int row,
										boolean hasFocus) {
		MyTreeNode node = (MyTreeNode)value;
		if (node != null){
			return node.getDisplayText(expanded);
		} else {
			return ""; //$NON-NLS-1$
		}
	}
}
