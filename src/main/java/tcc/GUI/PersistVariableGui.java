package tcc.GUI;

import java.util.ArrayList;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import unnamed.VariableTable;

/**
 * This class is used to save the width of up to 20 columns
 * of the variable browser.
 */
public class PersistVariableGui extends PersistGui {

	public ArrayList widths;
	
	public static final long serialVersionUID = -3451773387146077998L;

	/**
	 * Fill from GUI
	 * @param var 
	 */
	public PersistVariableGui(VariableTable var) {
		super(var.component);
		TableColumnModel model = var.table.getColumnModel();
		widths = new ArrayList();
		// Widths are stored by model index, converted to the view index to read them, so
		// reordering columns does not reorder the list. Only the first 20 are kept.
		for (int i=0; i<var.columnCount; i++) {
			if (i < 20) {
				int view = var.table.convertColumnIndexToView(i);
				TableColumn column = model.getColumn(view);
				widths.add(new Integer(column.getWidth()));
			}
		}		
	}
}
