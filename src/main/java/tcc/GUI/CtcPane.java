package tcc.GUI;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import unnamed.AppState;
import unnamed.CtcFrame;
import unnamed.Handler;
import unnamed.ImageCommand;
import unnamed.MouseCondition;

/** A grid of CTC cells showing track lines, block images and text. */
public abstract class CtcPane extends JPanel {
	public CtcFrame win;
	public Font smallFont, mediumFont, largeFont;
	public FontMetrics smallMetrics, mediumMetrics, largeMetrics;
	/**
	 * Static, so selectedCell and cellList are shared by the pallette and every board.
	 */
	public static ArrayList cellList;
	public static CtcCell selectedCell = null;
	public HashMap map = null;
	public HashMap allBlocks;

	/** indicates which of the four boards this is, or -1 for the pallette  */
	public int ctcNumber;
	/** number of columns currently being used in virtual ctc */
	public int numColumns;
	/** number of rows currently being used in virtual ctc */
	public int numRows;
	/** true marks that the given cells have changes to its lines and text   */
	protected boolean [][] changedCells;
	/** flag to keep from queing up too many update requests */
	protected boolean updated = false;
	/** number of updates requested */
	protected int updateCount = 0;
	protected int rowHeight, colWidth;
	public int left,midx,right,top,midy,bottom;
	/** inset of connector lines from the cell boundary */
	public int inset = 0;
	/** distance to baseline of text */
	public int ascent;
	/** distance below baseline   */
	public int descent;
	public Handler ctcData;
	public CtcCell cell;
	public CtcCellId id;
	public Color background, gridColour;
	/** just a temp key for looking up cells in the map, to get rid of gc activity   */
	public static CtcCellId lookupId = new CtcCellId();;
	/** just a temp to hold clip rectangle for each cell, to get rid of gc activity   */
	public static Rectangle tempBounds = new Rectangle();;
	public FontRenderContext frc = new FontRenderContext(null, false, false);
	public BasicStroke gridStroke = new BasicStroke(0.5f, BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND);
	public BasicStroke lineStroke = new BasicStroke(2.0f, BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND);

	public CtcPane(CtcFrame win, int n) {
		this.win = win;
		this.ctcNumber = n;
		setOpaque(true);
		background = Color.white;
		gridColour = Color.gray;
		installMouseListener();
	}

	public int getRowHeight() {
		return rowHeight;
	}

	public int getColWidth() {
		return colWidth;
	}

	/**
	 * This just picks up new numRows, numCols, rowHeight, colWidth and
	 * sets the array of changedCells to all zero, so no lines or text
	 * must be redrawn
	 */
	public void updateLayout(boolean firstTime) {
		if (firstTime) {
			int prevColumns = numColumns;
			// numRows and numColumns must be non-zero here, since both are divisors below.
			numRows = getHeight()/rowHeight;
			numColumns = getWidth()/colWidth;
			changedCells = new boolean [numRows][numColumns];
			if (numColumns != prevColumns)
				repaint(getBounds(tempBounds));
		}
		// The floor of 2 keeps rowHeight non-zero, because the mouse handler divides by it.
		rowHeight = Math.max(2, (getHeight()/numRows));
		colWidth = getWidth()/numColumns;
		// Nearly square cells are made exactly square; for example, 30 by 33 becomes 31 by 31.
		if (Math.abs(rowHeight - colWidth) < 4) {
			rowHeight = (rowHeight + colWidth) / 2;
			colWidth = rowHeight;
		}
		setPreferredSize(new Dimension(colWidth*numColumns, rowHeight*numRows));
		win.pack();
	    int rowPlusColWidth = rowHeight + colWidth;
	    setFontSizes(rowPlusColWidth);
		smallMetrics = getFontMetrics(smallFont);
		mediumMetrics = getFontMetrics(mediumFont);
		largeMetrics = getFontMetrics(largeFont);
	    // Integer division happens before the cast, so a sum of 62 gives a width of 5, not 5.17.
	    float strokeWidth = (float)(rowPlusColWidth/12);
	    lineStroke = new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND);
	}

	
	/**
	 * called when we load a saved program
	 */
	public void loadMap(HashMap inMap) {
		this.map = inMap;
		// A missing map is replaced by an empty one registered in AppState.ctcMaps, so this path
		// needs ctcNumber in 0 to 3.
		if (map == null) {
			map = new HashMap();
			AppState.ctcMaps[ctcNumber] = map;
		}
		Object title = map.get("Title");
		if (title instanceof String) {
			System.out.println("Title "+title);
			win.setTitle((String)title);
		}
	    Object obj = map.get("background");
	    if (obj instanceof Color) {
	    	this.background = (Color)obj;
	    }
	    obj = map.get("gridColour");
	    if (obj instanceof Color) {
	    	this.gridColour = (Color)obj;
	    }
	    obj = map.get("allBlocks");
	    if (obj == null) {
	    	allBlocks = createAllBlocks(map);
	    	map.put("allBlocks", allBlocks);
	    }
	    else if (obj instanceof ArrayList) {
	    	ArrayList ary = (ArrayList) obj;
	    	allBlocks = new HashMap();
	    	for (int i=0; i<ary.size(); i++) {
	    		allBlocks.put(ary.get(i), null);
	    	}
	    	map.put("allBlocks", allBlocks);
	    }
	    else {
	    	allBlocks = (HashMap) obj;
	    }
	    int rowPlusColWidth = rowHeight + colWidth;
	    setFontSizes(rowPlusColWidth);
		repaint();
	}
	
	/** subclass will override this to track activation/deactivation */
	public void activate() {
	}

	/** subclass will override this to track activation/deactivation */
	public void deactivate() {
	}

	/** subclass hook; does nothing by default   */
	public void onRefresh() {
	}

	/** abstract, will be implemented by subclasses   */
	public abstract void onCellPressed(int row, int col, int x, int y, int flags);

	/** abstract, will be implemented by subclasses   */
	public abstract void setFontSizes(int rowPlusColWidth);

	protected HashMap createAllBlocks(HashMap map) {
		return null;
	}

	/** marks that the cells described by id have changed. next display update
	 * will redraw this cell   */
	public void markChanged(CtcCellId id) {
		changedCells[id.row][id.col] = true;
		scheduleUpdate();
	}

	/**
	 * Mark a range of cells beginning with the one specified
	 * by id and having width pixels as being dirty. The width
	 * would be measured in pixels and may be part way through
	 * a cell in which case we start on the cell that the
	 * width measure ends in   */
	public void markRowChanged(CtcCellId id, int width) {
		// The 2 extra columns cover the partial cell at each end. For example, width 50 with
		// colWidth 20 marks 4 cells.
		int cols = width/colWidth + 2;
		markCellsChanged(id, cols, 1);
	}

	/**
	 * mark width by height cells beginning with the one
	 * indicated by id
	 * @param id
	 * @param width
	 * @param height
	 */
	public void markCellsChanged(CtcCellId id, int width, int height) {
		int row = id.row;
		while (height > 0 && row < numRows) {
			for (int col=id.col; col<id.col+width && col<numColumns; col++) {
				changedCells[row][col] = true;
			}
			row++;
			height--;
		}
		scheduleUpdate();
	}

	public void markCellChanged(int row, int col) {
		if (row >= 0 && row < numRows && col >= 0 && col < numColumns) {
			changedCells[row][col] = true;
		}
		scheduleUpdate();
	}

	/**
	 * Coalesces requests: only one doUpdate is queued while updated is true, and updateCount
	 * counts every request.
	 */
	private void scheduleUpdate() {
		updateCount++;
		if (!updated) {
			updated = true;
			SwingUtilities.invokeLater(doUpdate);
		}
	}

	/** we define this once so we don't generate as much garbage collection   */
	public Runnable doUpdate = new Runnable() {
		@Override
		public void run() {
			// Clearing updated lets the next markChanged queue a new update.
			if (updated) {
				// an update was scheduled, so repaint the whole component
				repaint();
				updated = false;
			}
			else {
				updated = false;
				//	 optimize by finding horizontal runs of changed cells,
				// and updating more than one at a time
				for (int row=0; row<numRows; row++) {
					// Each run of adjacent changed cells in a row becomes one repaint area. For
					// example, changed columns 2 to 4 give one rectangle at x = 2*colWidth,
					// 3*colWidth wide.
					int firstCol = -1;
					for (int col=0; col<numColumns; col++) {
						if (changedCells[row][col]) {
							changedCells[row][col] = false;
							int endCol = col+1;
							while (endCol < numColumns && changedCells[row][endCol]) {
								changedCells[row][endCol] = false;
								endCol++;
							}
							repaint(100, col*colWidth, row*rowHeight, (endCol-col)*colWidth, rowHeight);
						}
					}
				}
			}
		}
	};

	public int stringWidth(CtcString raw) {
		int width = 0;
		if (raw == null)
			width = 0;
		else {
			FontMetrics fontMetrics;
			int rawSize = raw.getSize();
			// The size codes match paintCellText: 64 is small, 128 is medium and any other value
			// is large.
			if (rawSize == 64) {
				fontMetrics = smallMetrics;
			}
			else if (rawSize == 128) {
				fontMetrics = mediumMetrics;
			}
			else {
				fontMetrics = largeMetrics;
			}
			width = fontMetrics.stringWidth(raw.getText());
		}
		return width;
	}

	/** Just a temp for converting some ints to buffer fast   */
	public static StringBuffer mouseBuffer = new StringBuffer();

	public void installMouseListener() {
		addMouseListener(new MouseAdapter(){
			@Override
			public void mousePressed(MouseEvent evt) {
				Point p = evt.getPoint();
				int y = p.y / rowHeight;
				int x = p.x / colWidth;
				if (x == -1 || y == -1 || y >= numRows || x >= numColumns)
					return;
				if (ctcNumber >= 0) {
					if (AppState.runState.isRunning()) {
						// Coordinates are 1-based. A left click at column 2, row 0 on board 0
						// gives "$Left_Mouse=(3,1,1)", and any press without button 1 counts as a
						// right click.
						MouseCondition.setMouse(x+1, y+1, ctcNumber+1, evt.getModifiers());
					}
					else {
						mouseBuffer.setLength(0);
						if((evt.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
							mouseBuffer.append("$Left_Mouse=(");
						}
						else {
							mouseBuffer.append("$Right_Mouse=(");
						}
						mouseBuffer.append(x+1);
						mouseBuffer.append(",");
						mouseBuffer.append(y+1);
						mouseBuffer.append(",");
						mouseBuffer.append(ctcNumber+1);
						mouseBuffer.append(")");
						String cmd = mouseBuffer.toString();
						AppState.runState.execute(cmd);
					}
				}
				// Editing by onCellPressed happens only while not running, but the pressed cell is
				// always marked for redraw.
				if (!AppState.runState.isRunning()) {
					onCellPressed(y, x, p.x % colWidth, p.y % rowHeight, evt.getModifiers());
				}
				markCellChanged(y, x);
			}
		});
	}

	/** returns the row containing y, clamped to the rows of the current ctcPane   */
	public int clampRow(int y) {
		// Clip rectangles can extend past the grid, so rows are clamped to 0..numRows-1.
		int row = y/rowHeight;
		if (row < 0) row = 0;
		if (row >= numRows) row = numRows-1;
		return row;
	}

	/** returns the column containing x, clamped to the columns of the current ctcPane   */
	public int clampColumn(int x) {
		int col = x/colWidth;
		if (col < 0) col = 0;
		if (col >= numColumns) col = numColumns-1;
		return col;
	}

	/** paints background, grid, block images, track lines and text inside the clip */
	protected void paintComponent(Graphics con) {
		Graphics2D gc = (Graphics2D) con;

		tempBounds.x = -1;
		con.getClipBounds(tempBounds);
		int firstRow = clampRow(tempBounds.y);
		int lastRow = clampRow(tempBounds.y + tempBounds.height);
		int firstCol = clampColumn(tempBounds.x);
		int lastCol = clampColumn(tempBounds.x + tempBounds.width);

		// Layer order matters: each later step draws over the earlier ones.
		gc.setColor(background);
		gc.fill(getBounds());
		paintGrid(gc);
		paintBlocks(gc, firstRow, lastRow, lastCol);
		paintCellLines(gc, firstRow, lastRow, firstCol, lastCol);
		paintCellText(gc, firstRow, lastRow, lastCol);
	}
	

	public void paintBlocks(Graphics2D gc, int firstRow, int lastRow, int lastCol) {
		gc.setColor(Color.black);

	    Set keys = map.entrySet();
	    Iterator iter = keys.iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object obj = entry.getValue();
			if (!(obj instanceof CtcCell))
				continue;
			CtcCell cell = (CtcCell) obj;
			id = cell.id;
			ImageCommand img = cell.getImage();
			// A cell with no id is left for paintCellLines to remove.
			if (id != null && id.row>=firstRow && id.row<=lastRow && id.col<=lastCol && img != null) {
				int top = cell.id.row * rowHeight;
				img.paint(gc, cell.id.col * colWidth, top, colWidth, rowHeight);
			}
		}
	}

	public boolean imageUpdate(Image img,
                       int infoflags,
                       int x,
                       int y,
                       int width,
                       int height) {
		TraceOutput.trace("pane Update flags="+infoflags+
			"x,y="+x+","+y+"w,h="+width+","+height);
		return false;
	}

	public void paintCellLines(Graphics2D gc, int firstRow, int lastRow, int firstCol, int lastCol) {
		gc.setStroke(lineStroke);

	    Set entrySet = map.entrySet();
	    Iterator iter = entrySet.iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object obj = entry.getValue();
			if (!(obj instanceof CtcCell))
				continue;
			CtcCell cell = (CtcCell) obj;
			int lines = cell.getVisibleLines();
			CtcCellId id = cell.id;
			// Entries whose cell has no id are removed from the map during painting.
			if (id == null) {
				iter.remove();
			}
			else {
				if (id.row>=firstRow && id.row<=lastRow && id.col>=firstCol && id.col<=lastCol) {
					// These fields are set before drawConnections, which reads them instead of
					// taking parameters.
					top = id.row * rowHeight + inset;
					bottom = (id.row + 1) * rowHeight - inset;
					midy = (top + bottom)/2;
					left = id.col * colWidth + inset;
					right = (id.col + 1) * colWidth - inset;
					midx = (left + right)/2;
					if (ctcNumber == -1 && cell.defaultLineColor != null) {
						gc.setColor(cell.defaultLineColor);
						gc.fillRect(left, top, right-left, bottom-top);
					}
					// The selection outline uses the thin grid stroke, then lineStroke is restored
					// for the track lines.
					if (cell == selectedCell) {
						gc.setStroke(gridStroke);
						gc.setColor(Color.red);
						gc.drawRect(left, top, right-left, bottom-top);	
						gc.setStroke(lineStroke);
					}
					if (lines != 0) {
						Color lineColour = Color.black;
						if (cell.highlightColor != null)
							lineColour = cell.highlightColor;
						gc.setColor(lineColour);
						drawConnections(gc, lines);
						// Stored lines that are not currently visible are drawn light grey,
						// limited to the low 8 direction bits.
						int stored = cell.getLines() & 0xff;
						lines = (~lines & stored);
						if (lines != 0) {
							gc.setColor(Color.lightGray);
							drawConnections(gc, lines);
						}
					}
				}
			}
		}
	}

	/**
	 * draws lines from the cell centre towards its edges and corners:
	 * 1 top left, 2 top, 4 top right, 8 right, 0x10 bottom right,
	 * 0x20 bottom, 0x40 bottom left, 0x80 left
	 * @param lines specifies which lines to draw
	 */
	public void drawConnections(Graphics2D gc, int lines) {
		if ((lines & 1) != 0)
			gc.drawLine(midx, midy, left, top);
		if ((lines & 2) != 0)
			gc.drawLine(midx, midy, midx, top);
		if ((lines & 4) != 0)
			gc.drawLine(midx, midy, right, top);
		if ((lines & 8) != 0)
			gc.drawLine(midx, midy, right, midy);
		if ((lines & 0x10) != 0)
			gc.drawLine(midx, midy, right, bottom);
		if ((lines & 0x20) != 0)
			gc.drawLine(midx, midy, midx, bottom);
		if ((lines & 0x40) != 0)
			gc.drawLine(midx, midy, left, bottom);
		if ((lines & 0x80) != 0)
			gc.drawLine(midx, midy, left, midy);
	}

	/**
	 * paint all the text cells that intersect with the rectangle.
	 */
	public void paintCellText(Graphics2D gc, int firstRow, int lastRow, int lastCol) {
		// fontSize starts at 0, so the first text cell always sets the font, ascent and descent.
		// After that they change only when the size differs from the previous cell.
		short fontSize = 0;
		Font curFont = smallFont;
		FontMetrics metrics = smallMetrics;
		String uiMsg = null;
		gc.setColor(Color.black);
	    Set keys = map.entrySet();
	    Iterator iter = keys.iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object obj = entry.getValue();
			if (!(obj instanceof CtcCell))
				continue;
			CtcCell cell = (CtcCell) obj;
			CtcString msg = cell.currentMsg;
			// An empty message is removed from the cell here, so it is never drawn.
			if (msg != null && msg.getText().length() == 0) {
				msg = null;
				cell.setMsg(null, this);
			}
			id = cell.id;
			if (id.row>=firstRow && id.row<=lastRow && id.col<=lastCol && msg != null) {
				short prop = msg.getPos();
				short newFontSize = msg.getSize();
				String text = msg.getText();
				Color textColour = msg.getTextColor();
				int x = id.col * colWidth;
				int y = id.row * rowHeight;
				if (fontSize != newFontSize) {
					fontSize = newFontSize;
					if (fontSize == 64) {
						curFont = smallFont;
						metrics = smallMetrics;
					}
					else if (fontSize == 128) {
						curFont = mediumFont;
						metrics = mediumMetrics;
					}
					else {
						curFont = largeFont;
						metrics = largeMetrics;
					}
					gc.setFont(curFont);	
					ascent = metrics.getAscent();
					descent = metrics.getDescent();
				}

				// x offs
				Rectangle bounds = null;
				int width = colWidth/2;  // used when the text is as wide as the cell or wider
				bounds = curFont.getStringBounds(text, frc).getBounds();
				if (bounds.width < colWidth) {
					width = bounds.width;
				}
				// left
				if ((prop & 8) != 0)
					x++;
				// centre
				if ((prop & 0x10) != 0) {
					// For example, with colWidth 40 and text 20 wide, centring adds 10 and right
					// alignment adds 19.
					int adj = (colWidth-width)/2;
					x += adj;
				}
				// right
				if ((prop & 0x20) != 0) {
					int adj = (colWidth-width)-1;
					x += adj;
				}
				// y offs: top, middle, bottom
				if ((prop & 1) != 0)
					y += ascent;
				if ((prop & 2) != 0)
					y += (rowHeight+ascent+descent)/2-descent;
				if ((prop & 4) != 0)
					y += rowHeight-descent;
				Color drawColour = Color.black;
				if (textColour != null)
					drawColour = textColour;			
				gc.setColor(drawColour);
				gc.drawString(text, x, y);
				if (win.modified) {
					System.out.println("Cell "+cell);
				}
			}
		}
		// Cells are printed only on the first paint after win.modified is set.
		win.modified = false;
	}

	/** paints the row labels, column labels and grid lines.   */
	public void paintGrid(Graphics2D gc) {
		// Labels appear only while win is printing, in the grid colour.
		if (win.printing) {
			gc.setColor(gridColour);
			int y = ascent;
			for (int i=0; i<numRows; i++) {
				gc.drawString(Integer.toString(i+1), 1, y);
				y += rowHeight;
			}
			// Column 1 shares its label with row 1.
			int x = colWidth + 1;
			for (int i=1; i<numColumns; i++) {
				gc.drawString(Integer.toString(i+1), x, ascent);
				x += colWidth;
			}
		}

		gc.setStroke(gridStroke);
		gc.setColor(gridColour);
		int limit = numColumns * colWidth;
		int step = 0;
		// numRows+1 lines, so the bottom edge of the last row is drawn too.
		for (int i=0; i<numRows+1; i++) {
			gc.drawLine(0, step, limit, step);
			step += rowHeight;
		}
		step = 0;
		limit = numRows*rowHeight;
		// numColumns+1 lines, so the right edge of the last column is drawn too.
		for (int i=0; i<numColumns+1; i++) {
			gc.drawLine(step, 0, step, limit);
			step += colWidth;
		}	
	}

}
