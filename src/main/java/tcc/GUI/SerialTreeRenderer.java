/*
 * Draws nodes with the default Swing look, except that a row looks selected when its node is
 * highlighted, and each label is 10 pixels wider.
 */
package tcc.GUI;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import tcc.Serial.MyTreeNode;

public class SerialTreeRenderer extends DefaultTreeCellRenderer {
	
	public Component getTreeCellRendererComponent(	JTree tree,
													Object value,
													boolean sel,
													boolean expanded,
													boolean leaf,
													int row,
													boolean hasFocus) {
        // The tree's sel argument is ignored, so clicking a row does not change how it looks.
        // Every value must be a MyTreeNode.
        return super.getTreeCellRendererComponent(
        			tree, value, ((MyTreeNode)value).highlighted, expanded, leaf, row, hasFocus);
	}

	public Dimension getPreferredSize() {
		Dimension dim = super.getPreferredSize();
		if (dim != null) {
			  dim = new Dimension(dim.width + 10, dim.height);
		}
		return dim;
	}
}
