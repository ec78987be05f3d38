/*
 * Writes all four CTC panels to a text format and closes the writer when done. For each panel that
 * has cells, it writes a CTC header with the title, the optional background and grid colours,
 * three FONT lines taken from the panel's Handler, and a size line from the persisted data. It
 * then writes a DEFCOLOUR table and the cells grouped by block: first the cells with no block,
 * then each block listed in allBlocks. colourList and lastColour are shared with writeCells. The C
 * numbers written by LINECOLOUR and COLOUR are indices into colourList, so the list must be
 * complete before any cell is written. A missing or empty panel writes only "CTC n 0".
 */
package unnamed;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tcc.GUI.CtcCell;
import tcc.GUI.CtcCellId;
import tcc.GUI.PersistCtc;
import tcc.GUI.TraceOutput;

/**
 * Simple class to write CTC files.  Its use is:
 * <br><code>
 * new CtcWriter(<i>Writer</i>)
 * </code>
 * <br>where: <i>Writer</i> is a Writer open for writing.  This Writer is
 * closed when the file is written.
 */

public class CtcWriter
{
  public PrintWriter out;
  /**
   * The line colour last written by LINECOLOUR in the current panel. When it is null, the first
   * cell with lines writes one.
   */
  public Color lastColour = null;
  /**
   * The distinct colours of the current panel, in first-seen order. A colour's index in this list
   * is its C number in the file.
   */
  public ArrayList colourList;

  public CtcWriter (Writer w)
  {
    out = new PrintWriter(w);
    // Panels 0 to 3 are written as CTC 1 to CTC 4. AppState.ctcMaps and AppState.handlers use the
    // same index.
    for (int panel = 0; panel < 4; panel++)
    {
      HashMap ctcCells = AppState.ctcMaps[panel];
      Handler handler = AppState.handlers[panel];
      HashMap allBlocks = null;
      if ((ctcCells != null) && (ctcCells.size() != 0))
      {
        colourList = new ArrayList();
        lastColour = null;
        Iterator cellValues = ctcCells.values().iterator();

        // The cell map also holds entries under string keys ("Title", "background", "gridColour",
        // "allBlocks"). The cell loops skip these with instanceof. Without a title, the first
        // panel is written as "CTC1".
        Object attrib = ctcCells.get("Title");
        if (attrib == null)
          attrib = "CTC" + (panel + 1);
        out.println("CTC " + (panel + 1) + " \"" + attrib.toString() + "\"");

        attrib = ctcCells.get("background");
        if (attrib != null) {
          out.println(" background " + toHex((Color) attrib));
        }

        attrib = ctcCells.get("gridColour");
        if (attrib != null) {
          out.println(" gridColour " + toHex((Color) attrib));
        }

        out.println(" FONT small " + (handler.smallFontStyle) + " " + handler.smallFontName + " " + handler.smallFontScale);
        out.println(" FONT medium " + (handler.mediumFontStyle) + " " + handler.mediumFontName + " " + handler.mediumFontScale);
        out.println(" FONT large " + (handler.largeFontStyle) + " " + handler.largeFontName + " " + handler.largeFontScale);

        // Persistent data is keyed by the panel number, like the header ("CTC1" for the first
        // panel).
        PersistCtc pctc = (PersistCtc) AppState.persistentData.get("CTC" + (panel + 1));
        if (pctc != null)
          out.println(" size " + pctc.numColumns + "," + pctc.numRows);

        attrib = ctcCells.get("allBlocks");
        if (attrib instanceof HashMap)
          allBlocks = (HashMap) attrib;

        // In this first pass, a cell with a message adds its text colour and every cell adds its
        // default line colour, using black for null. contains compares with Color.equals, so equal
        // RGB values share one entry.
        while (cellValues.hasNext())
        {
          Object next = cellValues.next();
          if (next instanceof CtcCell) {
            CtcCell cell = (CtcCell) next;

            if (cell.currentMsg != null) {
              Color c = cell.currentMsg.getTextColor();
              if (c == null)
                c = Color.black;

              if (!colourList.contains(c))
                colourList.add(c);
            }

            Color c = cell.getDefaultLineColor();
            if (c == null)
              c = Color.black;
            if (!colourList.contains(c))
              colourList.add(c);
          }
        }

        // Example: if black is seen first and then pure red, this writes "DEFCOLOUR C0 0" and
        // "DEFCOLOUR C1 ff".
        for (int c = 0; c < colourList.size(); c++)
        {
          Color color = (Color) colourList.get(c);
          out.println("DEFCOLOUR C" + c + " " + toHex(color));
        }

        out.println("BLOCK null");
        writeCells(ctcCells, null);

        if (allBlocks != null)
        {
          // bIdx counts every ArrayList key, named or not. An unnamed block is numbered B1, B2 and
          // so on by its position in the HashMap's iteration order.
          int bIdx = 1;
          Iterator it = allBlocks.entrySet().iterator();
          while (it.hasNext())
          {
            Map.Entry entry = (Map.Entry) it.next();
            Object block = entry.getKey();
            if (!(block instanceof ArrayList))
              continue;

            // The name is taken from the entry: a block's hash changes with its cells, so a
            // look-up by the block would miss.
            Object id = entry.getValue();
            if (!(id instanceof String))
              out.println("BLOCK B" + bIdx);
            else
              out.println("BLOCK \"" + id + "\"");

            writeCells(ctcCells, (ArrayList) block);
            bIdx++;
          }
        }
      }
      else
        out.println("CTC " + (panel + 1) + " 0");
    }
    // checkError also flushes the stream. Errors are only logged, and the writer is closed either
    // way.
    if (out.checkError())
      TraceOutput.log("Error(s) during writing ctc file");
    out.flush();
    out.close();
  }

  private String toHex (Color c)
  {
    // Splits the ARGB value into bytes, reassembles them as blue, green, red and drops alpha. No
    // leading zeros are written, so pure red (0xFFFF0000) gives "ff" and pure blue gives "ff0000".
    int rgb = c.getRGB();
    int blue = rgb & 255;
    rgb >>= 8;
    int green = rgb & 255;
    rgb >>= 8;
    int red = rgb & 255;
    return Integer.toHexString((blue << 16) | (green << 8) | (red << 0));
  }

  /**
   * A null block selects cells with no block; blocks are matched by reference, not by contents.
   */
  private void writeCells(HashMap ctcCells, ArrayList block)
  {
    Iterator cellValues = ctcCells.values().iterator();

    while (cellValues.hasNext())
    {
      Object next = cellValues.next();
      if (!(next instanceof CtcCell))
        continue;

      CtcCell cell = (CtcCell) next;

      if (cell.block == block)
      {
        // Cells with no lines and no non-empty message text are left out of the file.
        if ((cell.lines != 0) || ((cell.currentMsg != null) && !"".equals(cell.currentMsg.getText())))
        {
          Color c = cell.getDefaultLineColor();
          if (c == null)
            c = Color.black;
          // LINECOLOUR is written only when the colour changes; lastColour is reset for each
          // panel, as the reader resets its line colour at CTC, so it carries across blocks only.
          if ((cell.lines != 0) && !c.equals(lastColour))
          {
            lastColour = c;
            // indexOf finds c because the first pass added every cell's default line colour.
            int colourIndex = colourList.indexOf(c);
            out.println("LINECOLOUR C" + colourIndex);
          }

          CtcCellId id = cell.getId();
          // The id is zero-based and the file is one-based: column 0, row 2 gives "CELL 1,3".
          out.print("CELL " + (id.col + 1) + "," + (id.row + 1));

          if (cell.lines != 0)
            out.print(" LINE " + Integer.toHexString(cell.lines));

          if ((cell.currentMsg != null) && (cell.currentMsg.getText().length() > 0))
          {
            out.print(" TEXT \"" + cell.currentMsg.getText() + "\"");

            c = cell.currentMsg.getTextColor();
            // A null text colour writes no COLOUR, although the colour table counted it as black.
            if (c != null)
              out.print(" COLOUR C" + colourList.indexOf(c));

            short mask;
            mask = cell.currentMsg.getSize();
            // Only sizes 64 and 256 write a FONT; any other size writes nothing.
            if (mask == 64)
              out.print(" FONT small");
            else if (mask == 256)
              out.print(" FONT large");

            mask = cell.currentMsg.getPos();
            // A mask of 18 (bits 2 and 16) writes no POSITION. The vertical bits are tested as 1 =
            // top, 2 = middle, otherwise bottom. The horizontal bits are tested as 8 = left, 16 =
            // center, otherwise right. For example, mask 9 gives "POSITION top left".
            if (mask != 18)
            {
              out.print(" POSITION ");
              if ((mask & 1) != 0)
                out.print("top ");
              else if ((mask & 2) != 0)
                out.print("middle ");
              else
                out.print("bottom ");

              if ((mask & 8) != 0)
                out.print("left");
              else if ((mask & 0x10) != 0)
                out.print("center");
              else
                out.print("right");
            }
          }
          out.println();
        }
      }
    }
  }
}
