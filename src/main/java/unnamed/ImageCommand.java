package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

import tcc.GUI.CtcCell;
import tcc.GUI.CtcPane;

public class ImageCommand implements ActionListener {
	
	private final ImageLoader imageSpec;
	private final int rowSpan;
	private final int colSpan;
	private final int number;

	private boolean stretch;
	private int angle;
	
	private Handler owner;
	private CtcCell cell;
	
	/**
	 * An image's number is its 0-based position in this list, so byNumber(n) returns the image
	 * numbered n-1.
	 */
	private static ArrayList images=new ArrayList();
	

	// The CTC pane may not exist yet
	public ImageCommand(
			String imageFile,
			Handler owningInstance,
			CtcCell cellToAttach,
			boolean fill,
			int columns,
			int rows,
			int initAngle) {
		// The pane may not exist yet, so cells default to 50x50 pixels.
		CtcPane pane=owningInstance.getPane();
		int paneColWidth=50;
		int paneRowHeight=50;
		if (pane!=null) {
			paneColWidth=pane.getColWidth();
			paneRowHeight=pane.getRowHeight();
		}
		owner=owningInstance;
		// owner is set first because place() calls owner.getPane().
		place(cellToAttach, initAngle);
		stretch=fill;
		rowSpan=rows;
		colSpan=columns;
		number=images.size();  // this image is the one at the end of the list
 		// The image is requested at its full spanned size; for example, 2 columns by 1 row gives
 		// 100x50 pixels with the defaults.
 		imageSpec=ImageLoader.load(
				imageFile, 
				this, 
				fill, 
				paneColWidth*colSpan, 
				paneRowHeight*rowSpan );
		images.add(this);
		// The image is attached to its cell here only when it has already loaded.
		if (imageSpec.isLoaded()) {
			cellToAttach.setImage(this, owner.getPane());
		}
	}
	
	public static ImageCommand byNumber(int imgNo) {
		if( imgNo<=0 || imgNo>images.size()) {
			return null;
		} else {
			return (ImageCommand)images.get(imgNo-1);
		}
	}
	
	public int getNumber() {
		return number;
	}
	
	public int getRowSpan() {
		return rowSpan;
	}
	
	public int getColSpan() {
		return colSpan;
	}
	
	public CtcCell getCell() {
		return cell;
	}
	
	public void place(CtcCell toCell, int rotationAngle) {
		angle=rotationAngle;
		// Detaching from the old cell first keeps an image in only one cell at a time. A null cell
		// just removes it.
		if (cell!=null) {
			cell.setImage(null, owner.getPane());
		}
		cell=toCell;
		if (cell!=null) {
			cell.setImage(this, owner.getPane());
		}
	}
	
	/* Force an image redraw by marking the occuppied cells changed,
	 * even though the actual CTC graph has not changed.
	 */
	public void actionPerformed(ActionEvent e) {
		// cell must be set, since its id locates the area to repaint. With no panel open there is
		// nothing to repaint.
		if (owner.getPane()!=null) {
			owner.getPane().markCellsChanged(cell.getId(), colSpan, rowSpan);
		}
	}
	
	/* Paint at given angle in given box size
	 * into the graphics context (offscreen image)
	 */
	public void paint(Graphics2D context, 
					  int x, int y, int boxWidth, int boxHeight) {
	    if (imageSpec==null||!imageSpec.isLoaded()) {
	            return;
		}
		// The pivot (width/2, height/2) is the image centre.
		float height=imageSpec.getHeight();
		float width=imageSpec.getWidth();
		float boxH=(float)boxHeight*rowSpan;
		float boxW=(float)boxWidth*colSpan;
		AffineTransform translate=new AffineTransform();
		translate.translate(x, y);
		translate.rotate(Math.PI*angle/180.0, width/2.0f, height/2.0f);
		// A zero span leaves the image unscaled.
		if (rowSpan != 0 && colSpan != 0) {
			if (stretch) {
				float scaleX=boxW/width;
				float scaleY=boxH/height;
				translate.scale(scaleX, scaleY);
			} else {
				// The single scale fits the image inside the box and keeps its aspect ratio; for
				// example, a 100x50 image in a 50x50 box gets scale 0.5.
				float scale=Math.min(boxH/height,boxW/width);
				translate.scale(scale, scale);
			}
		}
		context.setColor(Color.red);
		context.drawImage(
			imageSpec.getImage(),
			translate, null);
	}
	
    public String toString() {
        return "image "+number;
    }
}
