package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import tcc.GUI.CtcCell;
import tcc.GUI.CtcCellId;
import tcc.GUI.CtcPane;
import tcc.GUI.CtcString;

/**
 * Holds the cells and fonts of one CTC panel.
 */
public class Handler implements Observer, DataSource
{
  public int index;
  public HashMap cells;

  public String smallFontName;
  public String mediumFontName;
  public String largeFontName;
  public int smallFontStyle;
  public int mediumFontStyle;
  public int largeFontStyle;
  public double smallFontScale;
  public double mediumFontScale;
  public double largeFontScale;

  public CtcPane pane;

  /**
   * One key shared by all handlers and overwritten by every lookup. A key stored in a map must not
   * be reused, which is why getOrCreateCell replaces it after put.
   */
  public static CtcCellId lookupId = new CtcCellId ();

  /**
   * Creates an instance of the Handler for the CTC panel with the given index
   */
  public Handler(int index)
  {
    this.index = index;
    smallFontName = "Arial";
    mediumFontName = smallFontName;
    largeFontName = smallFontName;
    smallFontStyle = 0;
    mediumFontStyle = 0;
    largeFontStyle = 0;
    // Font sizes are the scale times these factors, truncated: a scale of 30 gives 5, 7 and 10
    // points.
    smallFontScale = 1/6d;
    mediumFontScale = 1/4d;
    largeFontScale = 1/3d;
    // Shares the panel's map in AppState.ctcMaps, creating and registering it if absent so other
    // readers see the same cells.
    cells = AppState.ctcMaps[this.index];
    if (cells == null)
    {
      cells = new HashMap ();
      AppState.ctcMaps[this.index] = cells;
    }
    // resetObservable notifications trigger refreshCells.
    AppState.resetObservable.addObserver (this);
  }

  public void setPane (CtcPane pane)
  {
    this.pane = pane;
  }

  /**
   * Passes the activation on to the attached pane, if any.
   */
  public void activate ()
  {
    if (pane != null)
      pane.activate ();
  }

  public CtcPane getPane ()
  {
    return pane;
  }

  /**
   * Replaces the shared map too, resets its cells (a stored map comes without its transient
   * messages and colours), and reloads the pane when one is attached.
   */
  public void setCells (HashMap newMap)
  {
    cells = newMap;
    AppState.ctcMaps[index] = cells;
    refreshCells ();
    if (pane != null)
      pane.loadMap (cells);
  }

  public CtcCell getCell (int col, int row)
  {
    lookupId.row = row;
    lookupId.col = col;
    return (CtcCell)cells.get(lookupId);
  }

  public void setCellLines (int col, int row, int lines)
  {
    CtcCell cell = getCell(col, row);
    if (cell != null)
      cell.setHighlightState (lines, pane);
  }

  public void setCellColour (int col, int row, Color colour)
  {
    lookupId.row = row;
    lookupId.col = col;
    Object cell = cells.get (lookupId);
    if (cell != null)
      ((CtcCell) cell).setHighlightColor (colour, pane);
  }

  public void setMsgColour (int col, int row, Color colour)
  {
    CtcCell cell = getCell(col, row);
    if (cell != null)
      cell.setMsgColor (colour, pane);
  }

  public void setCellBackground (int col, int row, Color colour)
  {
    lookupId.row = row;
    lookupId.col = col;
    Object cell = cells.get (lookupId);
    if (cell != null) {
      ((CtcCell) cell).setDefaultLineColor(colour, pane);
    }
  }

  /**
   * Colours every cell in the given cell's block, or only that cell when it has no block; a
   * missing cell is ignored. Like setCellColour it sets the colour shown, until a reset.
   */
  public void setBlockColour (int col, int row, Color colour)
  {
    lookupId.row = row;
    lookupId.col = col;
    CtcCell cell = (CtcCell)cells.get (lookupId);
    if (cell == null)
      return;

    ArrayList block = cell.block;
    if (block != null)
    {
      for (int b = 0; b < block.size (); b++ )
      {
        CtcCell c = (CtcCell) block.get (b);
        if (c != null)
          c.setHighlightColor (colour, pane);
      }
    }
    else
      cell.setHighlightColor (colour, pane);
  }

  public CtcCell getOrCreateCell (int col, int row)
  {
    lookupId.row = row;
    lookupId.col = col;
    CtcCell c = (CtcCell) cells.get (lookupId);
    // Negative coordinates never create a cell; null is returned if none exists.
    if (c == null && row >= 0 && col >= 0)
    {
      c = new CtcCell (lookupId, 0);
      cells.put (lookupId, c);
      // The old key now belongs to the map, so a fresh one takes its place.
      lookupId = new CtcCellId ();
    }
    return c;
  }

  /**
   * Sets the message of the cell at the given position, creating the cell if needed; a negative
   * position has no cell and is ignored.
   */
  public void setCellText (int column, int row, Paint object)
  {
    CtcString text = null;
    CtcCell cell = getOrCreateCell (column, row);
    // A null object clears the message.
    if (object != null)
      text = new CtcString (object.toString ());
    if (cell != null)
      cell.setMsg (text, pane);
  }

  public void update (Observable o, Object arg)
  {
    if (o == AppState.saveObservable)
    {
    }
    if (o == AppState.resetObservable)
    {
      refreshCells ();
    }
  }

  public Font smallFont (int scale)
  {
    return new Font (smallFontName, smallFontStyle, (int) (smallFontScale * scale));
  }

  public Font mediumFont (int scale)
  {
    return new Font (mediumFontName, mediumFontStyle, (int) (mediumFontScale * scale));
  }

  public Font largeFont (int scale)
  {
    return new Font (largeFontName, largeFontStyle, (int) (largeFontScale * scale));
  }

  /**
   * Resets every cell, skipping non-cell values such as panel attributes, then calls onRefresh
   * when a pane is attached.
   */
  public void refreshCells()
  {
    Iterator i = cells.entrySet().iterator();
    while (i.hasNext())
    {
      Map.Entry e = (Map.Entry) i.next();
      Object cell = e.getValue();
      if (!(cell instanceof CtcCell))
        continue;
      ((CtcCell)cell).reset();
    }
    if (pane != null)
      pane.onRefresh();
  }
}
