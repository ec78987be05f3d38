package tcc.GUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;

import unnamed.AppState;

/**
 * This class is the base class for things we store common gui
 * data in.
 */
public class PersistGui implements Serializable {
	
	/** the saved up left corner of the window   */
	public Point pos;
	
	/** the saved size in pixels of the window   */
	public Dimension dim;

	public static final long serialVersionUID = -4558511150359818759L;

	/**
	 * Fill from GUI
	 * @param component
	 */
	public PersistGui(Component component) {
		// Location and size are read once here, so the object records the window as it was at
		// construction.
		pos = component.getLocation();
		dim = component.getSize();
	}
	
	public String toString() {
		// Each value ends with AppState.lineSeparator.
		return pos.toString()+AppState.lineSeparator+dim.toString()+AppState.lineSeparator;
	}
}
