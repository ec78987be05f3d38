package tcc.GUI;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import unnamed.AppState;
import unnamed.CtcFrame;
import unnamed.DataSource;
import unnamed.Handler;
import unnamed.TextOptionsPanel;

/*
	Display panel for CTC info
*/
public class CtcDisplay extends CtcPane implements DataSource
{
	/*
		CtcDisplay constructor generates storage for a CTC map,
		but does not attach to the handler. attachPane has to be
		called on the result to make this happen.
	*/
	public CtcDisplay(CtcFrame parent, int which, int rows, int cols)
	{
		super(parent, which);

		loadMap(AppState.ctcMaps[which]);

		numRows = rows;
		numColumns = cols;

		// One flag per cell; rows and cols must be non-negative.
		changedCells = new boolean[numRows][numColumns];

		inset = 1;
	}

	/*
		Collect the blocks of all cells in a map and return
		a hash keyed on the blocks.
	*/

	protected HashMap createAllBlocks(HashMap map)
	{
		Iterator it = map.values().iterator();
		HashMap result = new HashMap();

		while (it.hasNext())
		{
			Object obj = it.next();

			// Take from cells only
			if (!(obj instanceof CtcCell))
				continue;

			result.put(((CtcCell)obj).block, null);
		}

		return result;
	}

	/*
		onCellPressed applies the current edit mode to the clicked cell:
		block membership, text, line colour, line shape or shifting
		of cells.
	*/

	public void onCellPressed(int row, int col, int graphicX, int graphicY, int modifiers)
	{
		String modeButton = null;

		if (!CtcFrame.ready)
			return;
		
		// lookupId is a shared mutable key; cells created from it copy it in the CtcCell
		// constructor.
		lookupId.row = row;
		lookupId.col = col;
		CtcCell cell = (CtcCell)map.get(lookupId);

		// If the user has selected an edit mode, try to process the
		// entry here.

		if (selectedCell != null && (modifiers & InputEvent.SHIFT_MASK) == 0)
		{
			// The mode cell's message names the mode
			if (selectedCell.currentMsg != null)
				modeButton = selectedCell.currentMsg.getText();

			// Check for complex building blocks that don't take simple
			// text or color modes.
			if (selectedCell.block != null)
			{
				// Confirm target
				if (cell == null || cell.lines == 0)
					return;

				// Try to begin new block

				if (cellList == null)
				{
					// If source block already exists, transfer that
					if (cell.block != null)
					{
						cellList = cell.block;

						// Try to highlight as a new current block

						for (int i = cellList.size() - 1; i >= 0; i--)
							((CtcCell)cellList.get(i)).highlightColor = Color.red;

						return;
					}

					// Block didn't exist, create with the target
					// CTC cell.

					cellList = new ArrayList();

					cell.block = cellList;
					cellList.add(cell);

					// Listed with its cell, so it never equals a block left empty.
					allBlocks.put(cellList, null);

					cell.highlightColor = Color.red;
				}
				// If target cell is not the current block, transfer
				// to that.  Note this doesn't check for previous blocks
				// being empty.
				else if (cell.block != cellList)
				{
					if (cell.block != null)
						cell.block.remove(cell);

					cellList.add(cell);

					cell.block = cellList;

					cell.highlightColor = Color.red;
				}
				// Otherwise remove the cell.
				else
				{
					cellList.remove(cell);

					if (cellList.size() == 0)
					{
						// The block's hash changed with its cells, so its entry is found by
						// identity and removed through the iterator.
						Object o = null;
						Iterator entries = allBlocks.entrySet().iterator();
						while (entries.hasNext())
						{
							Map.Entry entry = (Map.Entry)entries.next();
							if (entry.getKey() == cellList)
							{
								o = entry.getValue();
								entries.remove();
							}
						}
						// Removes the entry keyed by the value that was stored with the block.
						if (o != null)
							allBlocks.remove(o);
						// The next cell starts a new listed block rather than joining this one.
						cellList = null;
					}

					cell.block = null;
					cell.highlightColor = cell.defaultLineColor;
				}

				return;
			}

			// Check for text message
			
			if ("abc".equals(modeButton))
			{
				CtcString cellMsg = TextOptionsPanel.buildText();

				if (cell == null)
				{
					cell = new CtcCell(lookupId, cellMsg);
					map.put(cell.id, cell);
				}
				else
					cell.setDefaultMsg(cellMsg, this);

				return;
			}

			// In place of proper mode selection, just check for
			// a colour in the UI.  Suppress black so that it
			// doesn't set the "off hilight" colour.

			if (selectedCell.defaultLineColor != null)
			{
				Color newColor = selectedCell.defaultLineColor;

				if (newColor.equals(Color.black))
					newColor = null;

				if (cell != null)
				{
					// Switch to hilight the new color if cell
					// is already active
					if (cell.lines != 0)
					{
						cell.defaultLineColor = newColor;
						cell.highlightColor = newColor;
					}
					// Indicate new display if it has a default Msg
					else if (cell.defaultMsg != null)
						cell.defaultMsg.setTextColor(newColor);
				}

				return;
			}
		}

		// With modifier bit 0 set, clear the cell's lines.
		if ((modifiers & InputEvent.SHIFT_MASK) != 0)
		{
			if (cell != null)
			{
				// Delete cell if no message
				if (cell.currentMsg == null)
					map.remove(lookupId);
				else
					cell.lines = 0;
			}

			return;
		}
		
		// Construct a tab index from the position in the cell:
		// 0 is the centre, 1 to 8 run anticlockwise from the left edge.

		int top_div3 = rowHeight / 3;
		int top_div3_x2 = top_div3 * 2;

		int left_div3 = colWidth / 3;
		int left_div3_x2 = left_div3 * 2;

		int tabIndex = 0;

		boolean leftCol = graphicX < left_div3;
		boolean rightCol = graphicX >= left_div3_x2;

		if (leftCol && graphicY < top_div3)
			tabIndex = 8;
		if (graphicX >= left_div3 && graphicX < left_div3_x2 && graphicY < top_div3)
			tabIndex = 7;
		if (rightCol && graphicY < top_div3)
			tabIndex = 6;

		if (rightCol && graphicY >= top_div3 && graphicY < top_div3_x2)
			tabIndex = 5;
		if (rightCol && graphicY >= top_div3_x2)
			tabIndex = 4;

		if (graphicX >= left_div3 && graphicX < left_div3_x2 && graphicY >= top_div3_x2)
			tabIndex = 3;
		if (leftCol && graphicY >= top_div3_x2)
			tabIndex = 2;

		if (leftCol && graphicY >= top_div3 && graphicY < top_div3_x2)
			tabIndex = 1;
		
		// Use magic selector text to shift cells
		
		if ("<^>".equals(modeButton))
		{
			if (tabIndex == 7)
				shiftCellsAlong(numRows, lookupId.col, lookupId.row - 1, lookupId.col);
			else if (tabIndex == 1)
				shiftCellsAlong(lookupId.row, numColumns, lookupId.row, lookupId.col - 1);
			else if (tabIndex == 3)
				shiftCellsAlong(lookupId.row, lookupId.col, numRows, lookupId.col);
			else if (tabIndex == 5)
				shiftCellsAlong(lookupId.row, lookupId.col, lookupId.row, numColumns);
				
			requestRepaint();
		}
		else if (tabIndex == 0 && cell != null)
		{
			// Rotate each byte of the line bits left by one
			int mask = cell.lines & 0x808080;

			cell.lines &= 0x7f7f7f;
			cell.lines = (cell.lines << 1) | (mask >> 7);
		}
		else if (selectedCell != null && selectedCell.lines != 0)
		{
			// The mode cell's pattern is rotated right by the tab index within each byte.
			int newLines = rotateLines(selectedCell.lines, tabIndex);
			
			if (cell == null)
			{
				cell = new CtcCell(lookupId, newLines);
				map.put(cell.id, cell);
			}
			else
				cell.lines = newLines;
		}
	}
	
	/*
		shiftCellsAlong moves the cells from the start position
		towards the end position by one cell in the direction
		of the change in position.
	*/
	
	private void shiftCellsAlong(int startTop, int startLeft, int endTop, int endLeft)
	{
		// Clamps only at zero; an end past the grid size is not limited.
		if (endTop < 0)
			endTop = 0;
		
		if (endLeft < 0)
			endLeft = 0;
		
		int dRow;
		int dCol;
		
		if (endTop > startTop)
			dRow = 1;
		else if (endTop < startTop)
			dRow = -1;
		else
			dRow = 0;
		
		if (endLeft > startLeft)
			dCol = 1;
		else if (endLeft < startLeft)
			dCol = -1;
		else
			dCol = 0;
		
		// Keep shifting the cells until the lookupId position reaches
		// the end position.

		CtcCellId overlap = null;
		lookupId.row = startTop;
		lookupId.col = startLeft;
		CtcCell workCell = null;
		
		// Starts and ends must lie on one row or column, otherwise the walk never meets the end
		// position.
		while (lookupId.row != endTop || lookupId.col != endLeft)
		{
			overlap = new CtcCellId(lookupId);

			// A carried cell takes the ID of its new position.

			if (workCell != null)
				workCell.setId(overlap);

			// If there's something to push, place it in the map
			// and pick up the entry it replaces.  Otherwise take the
			// entry out of the map to carry it on.

			if (workCell != null)
				workCell = (CtcCell)map.put(overlap, workCell);
			else
				workCell = (CtcCell)map.remove(overlap);

			// Move to next position
			
			lookupId.row += dRow;
			lookupId.col += dCol;
		}

		// Store the carried cell, possibly null, at the end position.

		overlap = new CtcCellId(lookupId);

		if (workCell != null)
			workCell.setId(overlap);

		// A null carried cell leaves a null value at the end position instead of removing the key.
		map.put(overlap, workCell);
	}

	// Rotate each byte of the line bits right by the given count

	private int rotateLines(int lines, int steps)
	{
		for (; steps > 0; steps--)
			lines = (lines & 0xfefefe) >> 1 | (lines & 0x10101) << 7;

		return lines;
	}
	
	public void requestRepaint()
	{
		// Repaint within 100 ms
		
		repaint(100L);
	}
	
	// The handler has reset the cells: show their reset colours.

	public void onRefresh()
	{
		requestRepaint();
	}

	// Connect to the data model.
	
	public void attachPane()
	{
		AppState.handlers[ctcNumber].setPane(this);
	}

	// Disconnect from the data model 
	
	public void detachPane()
	{
		AppState.handlers[ctcNumber].setPane(null);
	}

	/*
		setFontSizes takes the small, medium and large fonts for the
		suggested size from the handler.
	*/
	
	public void setFontSizes(int suggestedSize)
	{
		Handler h = AppState.handlers[ctcNumber];

		smallFont = h.smallFont(suggestedSize);

		mediumFont = h.mediumFont(suggestedSize);

		largeFont = h.largeFont(suggestedSize);
	}
}
