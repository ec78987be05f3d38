package tcc.GUI;

import unnamed.CtcFrame;

/**
 * Saves the window position and size together with the count of
 * rows and columns of a CTC pane.
 */
public class PersistCtc extends PersistGui {

	public int numRows;
	public int numColumns;
	
	/**
	 * Changing this value makes previously saved PersistCtc objects unreadable.
	 */
	public static final long serialVersionUID = 8360929010856378142L;

	/**
	 * Fill from GUI
	 * @param win
	 * @param pane
	 */
	public PersistCtc(CtcFrame win, CtcPane pane) {
		super(win.component);
		// Counts are copied at construction; later layout changes are not reflected.
		numRows = pane.numRows;
		numColumns = pane.numColumns;		
	}
	
	public String toString() {
		return super.toString() + " rows "+numRows+" cols "+numColumns;
	}
}
