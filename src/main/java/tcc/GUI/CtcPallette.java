/*
 * Builds the tool pallette pane, a fixed 5-row by 2-column map of cells seeded with line bits, a
 * colour, text or a block list, and reacts to presses on those cells. A press marks the old
 * selection for redraw, can open the colour dialog or the text options panel, and choosing the
 * block tool highlights block cells in blue on all four boards. The selection lives in the static
 * selectedCell shared with the other panes, and activate and deactivate toggle CtcFrame.ready.
 */
package tcc.GUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JColorChooser;
import javax.swing.JDialog;

import unnamed.AppState;
import unnamed.CtcFrame;
import unnamed.TextOptionsPanel;

/** The tool pallette: a fixed grid of track pieces and editing tools. */
public class CtcPallette extends CtcPane {
	
	public final JColorChooser colorChooser;
	public final JDialog dialog;

	/**
	 * Indexed like the grid, so tips[row][col] describes the cell placed at that row and column
	 * below.
	 */
	public final String [][] tips =
		{
			{"a section of straight track in any orientation", "a section of 45 degree curved track in any orientation"},
			{"a left turnout in any orientation",               "a right turnout in any orientation"},
			{"a 45 degree crossing",                            "a 90 degree crossing"},
			{"set default track colour in a cell",              "place or edit text in any size or alignment"},
			{"erase lines from a cell",                         "define or edit groups of track cells for $Colour Block()"}
		};

	public CtcPallette(CtcFrame win) {
		// The -1 marks the pallette, so paintCellLines fills each cell's default colour and mouse
		// presses skip the mouse-command path, which needs ctcNumber >= 0.
		super(win, -1);
		map = new HashMap();
		numColumns = 2;
		numRows = 5;
		// Sized to the fixed grid, so markChanged for any pallette id stays in bounds.
		changedCells = new boolean[numRows][numColumns];
		colorChooser = new JColorChooser();
		ActionListener listener = new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Writes to the colour tool, which opened the dialog, whatever cell is selected
				// when OK is pressed.
				((CtcCell) map.get(new CtcCellId(3,0))).defaultLineColor = colorChooser.getColor();
			}
		};		
		// The dialog is non-modal; the listener runs only on OK, and cancel has no handler.
		dialog = JColorChooser.createDialog(this, "Pick a Color", false, colorChooser, listener, null); 

		id = new CtcCellId(0,0);				
		map.put(id, new CtcCell(id, 17));                    // straight section of track

		id = new CtcCellId(0,1);				
		map.put(id, new CtcCell(id, 9));                        // 45 degree curve

		id = new CtcCellId(1,0);				
		map.put(id, new CtcCell(id, 0x091119));             // TurnLeft (left turnout)	

		id = new CtcCellId(1,1);				
		map.put(id, new CtcCell(id, 0x211131));             // TurnRight(right turnout)

		id = new CtcCellId(2,0);				
		map.put(id, new CtcCell(id, 0x118899));              // CrossSquare(45 degree crossing) 

		id = new CtcCellId(2,1);				
		map.put(id, new CtcCell(id, 0x2288aa));        // Cross (90 degree crossing) 

		id = new CtcCellId(3,0);				
		map.put(id, new CtcCell(id, Color.green));          // color selection tool

		id = new CtcCellId(3,1);				
		map.put(id, new CtcCell(id, "abc"));                     // text

		id = new CtcCellId(4,0);				
		map.put(id, new CtcCell(id, "<^>"));                       // erase tool        

		id = new CtcCellId(4,1);				
		map.put(id, new CtcCell(id, new ArrayList()));                       // block tool        

		win.setMinimumSize(new Dimension(50,90));

		// Pulls lines and fills 2 pixels in from each cell edge, so the grid stays visible around
		// them.
		inset = 2;
	}

	public void activate() {
		CtcFrame.ready = true;
	}

	public void deactivate() {
		CtcFrame.ready = false;
		// With no selection, the next press has no old cell to mark for redraw.
		selectedCell = null;
	}

	public void onCellPressed(int row, int col, int xoffset, int yoffset, int flags) {
		lookupId.row = row;
		lookupId.col = col;
		// Reuses the shared lookupId rather than allocating a key for each press.
		CtcCell cell = (CtcCell) map.get(lookupId);
		if (selectedCell != null) {
			markChanged(selectedCell.id);
		}
		if (cell != null) {
			// Leaving the block tool refreshes boards 0 to 3 and drops cellList.
			if (selectedCell != null && selectedCell.block != null) {
				for (int i=0; i<4; i++) {
					AppState.handlers[i].refreshCells();
				}
				cellList = null;
			}
			else if (selectedCell != null && selectedCell.defaultLineColor != null && cell.defaultLineColor != null) {
				colorChooser.setColor(cell.defaultLineColor);
				dialog.setLocationRelativeTo(this);
				dialog.show();
			}
			selectedCell = cell;
			if (selectedCell.block != null) {
				highlightBlockCells();
			}
			else if (selectedCell.currentMsg != null && "abc".equals(selectedCell.currentMsg.getText())) {
				if (TextOptionsPanel.instance == null) {
					new TextOptionsPanel();
				}
				else {
					TextOptionsPanel.instance.reopen();
				}
			}
		}
	}

	private void highlightBlockCells() {
		for (int i=0; i<4; i++) {
			HashMap map = AppState.ctcMaps[i];
			if (map != null) {
			    Set keys = map.keySet();
			    Iterator iter = keys.iterator();
				while (iter.hasNext()) {
					Object key = iter.next();
					if (key instanceof CtcCellId) {
						CtcCellId cellId = (CtcCellId) key;
						CtcCell cell = (CtcCell) map.get(cellId);
						// A key with no cell is reported and skipped.
						if (cell == null) {
							System.out.println("Blue map cell null at "+(i+1)+","+cellId.toString());
						}
						else {
							// Only block cells are set; other cells keep any highlight they
							// already had.
							if (cell.block != null) {
								cell.highlightColor = Color.blue;
							}
						}
					}
				}
			}
		}
	}

	public void setFontSizes(int rowPlusColWidth) {
		// For example, a rowPlusColWidth of 60 gives sizes of 10, 15 and 20.
		smallFont   = new Font("Arial", Font.PLAIN, rowPlusColWidth / 6);
		mediumFont  = new Font("Arial", Font.PLAIN, rowPlusColWidth / 4);
		largeFont   = new Font("Arial", Font.PLAIN, rowPlusColWidth / 3);
	}
}
