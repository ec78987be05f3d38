package tcc.GUI;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;

import unnamed.ImageCommand;

/*
	Information on CTC cells
*/
public class CtcCell implements Serializable
{
	public CtcCellId id;

	// Default line color

	public Color defaultLineColor;

	public int lines;
	public transient int lineGroup;
	
	// Line color currently shown; reset to the default line color.
	public transient Color highlightColor;
	
	private transient ImageCommand cellImage;
	private int rotateImage;
	
	public CtcString defaultMsg;
	public transient CtcString currentMsg;
	
	public ArrayList block;
	
	public static final long serialVersionUID = -6977383352448296863L;

	/*
		CtcCell constructor
	*/
	
	public CtcCell(CtcCellId ccId, int lines, CtcString msg)
	{
		this.lines = lines;
		defaultMsg = msg;
		currentMsg = msg;
		block = null;
		id = new CtcCellId(ccId);
		
		cellImage = null;
		rotateImage = 0;
		
		lineGroup = 0;
	}
	
	public CtcCell(CtcCellId ccId, int lines)
	{
		this(ccId, lines, null);
	}
	
	public CtcCell(CtcCellId ccId, CtcString msg)
	{
		this(ccId, 0, msg);
	}
	
	public CtcCell(CtcCellId ccId, String msg)
	{
		this(ccId, 0, new CtcString(msg));
	}
	
	public CtcCell(CtcCellId ccId, Color lineColor)
	{
		this(ccId, 0, null);
		
		defaultLineColor = lineColor;
	}
	
	public CtcCell(CtcCellId ccId, ArrayList blockBuffer)
	{
		this(ccId, 0, null);

		block = blockBuffer;
		currentMsg = new CtcString("B");
	}
	
	// getVisibleLines returns the lines shifted down by one byte
	// per line group.

	public int getVisibleLines()
	{
		// Line group 0 shows the low byte, 1 the middle and 2 the high byte; e.g. lines 0x123456
		// in group 1 gives 0x1234.
		return lines >> (lineGroup * 8);
	}
	
	public int getLines()
	{
		return lines;
	}
	
	public ArrayList getBlock()
	{
		return block;
	}
	
	public void setId(CtcCellId id)
	{
		this.id = id;
	}
	
	public CtcCellId getId()
	{
		return id;
	}

	/*
		Methods for manipulating line colors
	*/

	public void setHighlightState(int iGroup, CtcPane owner)
	{
		// Ignore calls to highlight plain background cells
		if ((lines & 0xFFFF00) == 0)
			return;

		// Any group outside 0 to 1 gives lineGroup 0, the plain lines.
		if (iGroup < 0 || iGroup > 1)
			iGroup = -1;

		lineGroup = iGroup + 1;

		// Paint the cell with the requested highlighting if
		// the back pointer to the owner pane has been initialised.

		if (owner != null)
			owner.markCellChanged(id.row, id.col);
	}
	
	public void setDefaultLineColor(Color c, CtcPane owner)
	{
		// Nothing to do if the cell isn't active or our color
		// already matches.
		if (lines == 0 || defaultLineColor == c)
			return;

		defaultLineColor = c;

		// Repaint the cell
		if (owner != null)
			owner.markCellChanged(id.row, id.col);
	}
	
	public Color getDefaultLineColor()
	{
		return defaultLineColor;
	}

	public void setHighlightColor(Color c, CtcPane owner)
	{
		// Nothing to do if the cell isn't active or our color
		// already matches.
		if (lines == 0 || highlightColor == c)
			return;
		
		highlightColor = c;

		// Repaint the cell
		if (owner != null)
			owner.markCellChanged(id.row, id.col);
	}
	
	/*
		Message manipulation
	*/
	
	public void setMsgColor(Color messageColor, CtcPane pane)
	{
		if (currentMsg == null)
			return;
		
		currentMsg.setTextColor(messageColor);
		
		if (pane != null)
			pane.markCellChanged(id.row, id.col);
	}
	
	public void setDefaultMsg(CtcString msg, CtcPane pane)
	{
		defaultMsg = msg;
		setMsg(msg, pane);
	}
	
	public void setMsg(CtcString msg, CtcPane pane)
	{
		int width = 0;
		
		// Measure the old text before replacing it, so the repaint covers whichever of the two
		// is wider.
		if (currentMsg != null && pane != null)
			width = pane.stringWidth(currentMsg);

		currentMsg = msg;

		if (pane != null)
		{
			// bounding width
			width = Math.max(width, pane.stringWidth(msg));
			
			pane.markRowChanged(id, width);
		}
	}
	
	/*
		Graphics display
	*/
	
	// Set the image and adjust height and width of the
	// parent cell accordingly.
	
	public void setImage(ImageCommand displayImage, CtcPane pane)
	{
		int w = 1;
		int h = 1;
		
		// Determine current size for use when resetting
		if (cellImage != null)
		{
			// Size never drops below 1 by 1, and the old image's size is included so the resize
			// covers the area it used.
			w = Math.max(w, cellImage.getColSpan());
			h = Math.max(h, cellImage.getRowSpan());
		}
		
		// Adjust pointers and size limits
		
		cellImage = displayImage;
		
		if (cellImage != null)
		{
			w = Math.max(w, cellImage.getColSpan());
			h = Math.max(h, cellImage.getRowSpan());
		}
		
		// Ask the containing pane to reset the
		// display.
		
		if (pane != null)
			pane.markCellsChanged(id, w, h);
	}
	
	public ImageCommand getImage()
	{
		return cellImage;
	}
	
	public void setRotateImage(int rotation)
	{
		rotateImage = rotation;
	}
	
	/*
		Reset the line group, highlight color, message and image
		to their defaults.
	*/
	
	public void reset()
	{
		lineGroup = 0;
		highlightColor = defaultLineColor;

		currentMsg = defaultMsg;
		
		// rotateImage is not reset.
		cellImage = null;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("cell:");

		if (id != null)
			sb.append(id);

		if (lines != 0)
		{
			sb.append("Lines ").append(Integer.toHexString(lines));
			sb.append("/").append(lineGroup);

			if (defaultLineColor != null)
				sb.append("(coloured)");
		}

		if (currentMsg != null)
			sb.append(",msg=").append(currentMsg);

		if (defaultMsg != null)
			sb.append(",default=").append(defaultMsg);

		if (block != null)
			sb.append(",B").append(block.size());

		if (cellImage != null)
			sb.append(",").append(cellImage);

		return sb.toString();
	}
}
