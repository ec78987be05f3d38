package unnamed;

import java.util.ArrayList;

import tcc.GUI.CtcCell;
import tcc.GUI.TraceOutput;
import tcc.Parser.ParseException;

/* MOVE IMAGE <source> TO <ctc point> [ <ctc point index> ] ROTATE <degrees>
 * 
 * The source can be either an expression, indicating the image number
 * (the first image is number 1)
 * or a point in the CTC panel, a 2D address like (3,5).
 * 
 * That's all that's pointed to, not the image itself:
 * an "image." is a number.  
 */
public class MoveImageAction extends CellAction {

	private Object source;
	private CellTriple destination;
	private Expression index;
	private Expression rotation;
	
	public MoveImageAction(
			Object source, // image number or cell to move from
			CellTriple destination, // where it moves to
			Expression ctcIndex, // where it might be in the ctc block
			Expression angle) // degrees
	throws ParseException {
		// The target may be null when only a block index is given.
		super(destination);
		this.source=source;
		this.destination=destination;
		this.index=ctcIndex;
		rotation=angle;
		// Either a destination point or a block index is required; with only an index, the block
		// comes from the source cell.
		if (destination==null&&ctcIndex==null) {
			throw new ParseException("Move image requires a destination");
		}
	}
			
    public byte execute() {
    	
    	CtcCell srcCell=null;
    	CtcCell destCell=null;
    	CellPosition pos=null;
    	CellPosition destPos=null;
    	ImageCommand image=null;
    	
    	// A cell source moves whatever image is attached there, and a number source looks up the
    	// image by its 1-based number.
    	if (source instanceof CellTriple) {
    		pos=new CellPosition((CellTriple)source);
    		srcCell=pos.getCtcCell();
    		if (srcCell!=null) {
    			image=srcCell.getImage();
    			if (image==null) {
    				TraceOutput.print("No image to move at position:"+srcCell);
    				// Every failure returns 10, so the expression goes on to its next action
    				// instead of stopping.
    				return 10;
    			}
    		} else {
    			TraceOutput.print("Invalid point in CTC panel: "+pos);
    			return 10;
    		}
    	} else if (source instanceof Expression) {
    		int imgNo = (int)((Expression)source).getValue();
    		image = ImageCommand.byNumber(imgNo);
    		if (image==null) {
    			TraceOutput.print("No such image number: "+imgNo);
    		return 10;
    		}
    		// The image's own cell is its source; an erased image has none.
    		srcCell=image.getCell();
    	}
    	// A source that is neither a cell nor an expression leaves image null, and nothing moves.
    	if (image==null) {
    		return 10;
    	}
    	if (destination!=null) {
    	        destPos=new CellPosition(destination);
    		destCell=destPos.getOrCreateCtcCell();
    		if (destCell==null) {
    			TraceOutput.print("Invalid image destimation:"+destPos);
    			return 10;
    		}
    	}
    	
	ArrayList imageDestBlock=null;
		// Without a destination point, the source cell's block is used instead.
		if (destPos != null) {  // if we got destination point, use it
			imageDestBlock=destCell.getBlock();
		} else if (srcCell!=null) {          // else use source point
			imageDestBlock=srcCell.getBlock();
			destPos=pos;
		}
		CtcCell imageDestCell=destCell;
		if (index!=null&&imageDestBlock!=null) { 
			// The index is 1-based: for example, 2 selects block element 1. An out-of-range index
			// leaves the destination cell unchanged.
			int blockIndex=(int)index.getValue()-1;
			if (blockIndex>=0&&blockIndex<imageDestBlock.size()) {
				imageDestCell=(CtcCell)imageDestBlock.get(blockIndex);
			}
		}
	int phi=0;
	// Rotation defaults to 0 degrees.
	if (rotation!=null) phi=(int)rotation.getValue();
	
	image.place(imageDestCell, phi);
		return 10;
    }
    
    public void appendTo(StringBuffer txt) {
    	txt.append("$MOVE IMAGE ("+source+")->");
    	if (destination!=null) txt.append(" ("+destination+")");
    	if (index!=null) { txt.append(" ["+index+"]"); }
    	txt.append(" ROTATE "+rotation);
    }
 }
