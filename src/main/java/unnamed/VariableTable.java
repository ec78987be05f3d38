/*
 * Shows the live integer values of a block's signal in a Swing table window, with one window per
 * signal type. A layout pass turns the block's element names and sections into a grid of header
 * strings and VarInteger cells, and records the element index behind each cell. show and refresh
 * then call update, which copies changed signal values into those cells and repaints only the
 * affected area. An edit in the table writes the cell and sends the value back to the block
 * through addIntEntry. Scrolling swaps the column headers to those of the group whose rows are at
 * the top.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import tcc.GUI.PersistGui;
import tcc.GUI.PersistVariableGui;
import tcc.GUI.VarInteger;
import tcc.GUI.WholeNumberField;

public class VariableTable extends ToolWindow implements Observer, DataSource
{
  /**
   * Row 0 is the first group's header and is not a table row, so table row r reads cells[r + 1].
   * Headers of later groups appear in the table body as rows of strings.
   */
  public Object[][]   cells;
  /**
   * One entry per placed value cell, in table order, giving its row, column and element index.
   * Slots beyond the placed cells stay null.
   */
  public Position[]   cellRefs;

  /**
   * The element index behind each value cell, used when an edit is sent back to the block.
   */
  public short[][]    cellIndices;

  /**
   * The index in cells of each group's header row, then of the ungrouped "Name" row, then the row
   * count as an end marker.
   */
  public int[]        groupStarts;
  /**
   * True for columns shown and edited as check boxes, where 0 means unchecked and any other value
   * means checked.
   */
  public boolean[]    booleanColumns;

  public int          columnCount  = 2;
  /**
   * The group whose header row currently supplies the column names.
   */
  public int          currentGroup = 0;

  public ThrottledNotifier watchedValues;

  /**
   * The signal type; it selects this window's instance slot and its layout.
   */
  public byte         kind;
  public JTable       table;
  public Block        source;
  public TableColumnModel columnModel;
  public AbstractTableModel tableModel;
  public JLabel       titleLabel   = new JLabel();
  public JCheckBox    checkBox = new JCheckBox();

  public Boolean      trueValue  = new Boolean(true);
  public Boolean      falseValue = new Boolean(false);

  public ArrayList    savedWidths;

  /**
   * One open window per signal type, indexed by type, so types must lie in 0 to 10.
   */
  private static VariableTable[] instances = new VariableTable[11];

  public static void open(boolean multi, String title, Block source)
  {
    // If a window for this type is already open, it is shown again as it is, and the title and
    // block passed now are not used.
    byte kind = source.signal.type;

    if (instances[kind] == null)
      instances[kind] = new VariableTable(multi, title, source);

    instances[kind].show();
  }

  private VariableTable(boolean multi, String title, Block source)
  {
    super(multi, title, false);

    this.source = source;
    watchedValues = source.signal;
    kind = watchedValues.type;

    // Column widths saved earlier; fitWindowSize applies them.
    if (persistGui != null)
      savedWidths = ((PersistVariableGui) persistGui).widths;

    // Type 6 uses a fixed grid of four values per row; every other type uses the grouped layout.
    if (kind == 6)

    {
      loadFixedLayout (source);
    }
    else
    {
      loadGroupedLayout (source);
    }

    tableModel = new AbstractTableModel()
    {
      public int getColumnCount()
      {
        return columnCount;
      }

      public int getRowCount()
      {
        /*
         * Subtract 1 because the first row holds the column names.
         */

        return cells.length - 1;
      }

      // While the JTable is still being built, table is null and the index is used as it is. After
      // that, view order is converted to model order, because the user can drag columns.
      public String getColumnName(int column)
      {
        /*
         * Header names come from the first row of the current group.
         */

        if (table != null)
          column = table.convertColumnIndexToModel (column);

        if (column >= columnCount)
          return ("bad column");

        String name = (String) cells[groupStarts[currentGroup]][column];

        return ((name == null) ? (" ") : (name));
      }

      public Object getValueAt(int row, int column)
      {
        Object cell;

        // Yields on every cell read, so a long repaint lets other threads run between cells.
        Thread.yield();
        cell = cells[row + 1][column];

        if (cell instanceof VarInteger)
        {
          VarInteger varInt = (VarInteger) cell;

          // Check-box columns give JTable a Boolean built from the integer: 0 gives false, and 7
          // gives true.
          if (booleanColumns[column])

          {
            return (((int) varInt.value == 0) ? (falseValue) : (trueValue));
          }
        }

        return (cell);

      }

      public boolean isCellEditable(int row, int column)
      {
        Object element = cells[row + 1][column];
        // Only value cells are editable; names, header strings and padding cells are not.
        return ((element == null) || (element instanceof String)) ? (false) : (true);
      }

      // Every column except the name column reports VarInteger, so the renderer and number editor
      // from configureEditors apply to all of them. Check-box columns override the editor per
      // column.
      public Class getColumnClass(int column)
      {
        if (column == 0)
          return (String.class);

        return (VarInteger.class);
      }

      public void setValueAt(Object value, int row, int column)
      {
        // Check-box columns receive a Boolean from their editor, and other columns receive the
        // edited text. Empty text stores 0, and any other text must parse as an int.
        VarInteger varInt = (VarInteger) cells[row + 1][column];
        if (booleanColumns[column])
        {
          varInt.value = ((Boolean) value).booleanValue() == true ? 1 : 0;
        }
        else
        {
          String text = (String) value;
          if ("".equals(text))
            varInt.value = 0;
          else
            varInt.value = Integer.parseInt(text);
        }

        fireTableCellUpdated(row, column);

        // Once the display is updated, the new value goes to the block under the cell's element
        // index.
        source.addIntEntry(varInt.intValue(), cellIndices[row + 1][column]);
      }
    };

    table = new JTable(tableModel);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    columnModel = table.getColumnModel();

    booleanColumns = new boolean[columnCount];
    int firstCheckBox = 99;
    int lastCheckBox = 99;

    TableColumn nameColumn = columnModel.getColumn(0);
    nameColumn.setPreferredWidth(60);
    nameColumn.setWidth(60);

    // Types 4 and 5 make every value column a check box, since the range runs from 1 to 99. Type 6
    // makes columns 2 and 3 check boxes. Other types keep 99 to 99, so no column falls in the
    // range. For type 6 with five columns, the widths are: name 45, column 1 a number at 45,
    // columns 2 and 3 check boxes at 15, column 4 a number at 45.
    switch (kind)
    {
      case 4:
      case 5:

        firstCheckBox = 1;
        break;

      case 6:

        {
          TableColumn column = columnModel.getColumn(0);
          column.setPreferredWidth(45);
          column.setWidth(45);
          firstCheckBox = 2;
          lastCheckBox = 3;
          break;
        }
    }

    for (int i = 1; i < columnCount; i++)
    {
      TableColumn column = columnModel.getColumn(i);

      if (i >= firstCheckBox && i <= lastCheckBox)
      {
        int width = 15;

        column.setPreferredWidth(width);
        column.setWidth(width);

        booleanColumns[i] = true;
      }
      else
      {
        int width = 45;

        column.setPreferredWidth(width);
        column.setWidth(width);

        booleanColumns[i] = false;
      }
    }

    // Must run after booleanColumns is filled, because it assigns the check-box editor from that
    // array.
    configureEditors();

    JScrollPane scrollPane = new JScrollPane(table);

    scrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener()
    {
      public void adjustmentValueChanged(AdjustmentEvent e)
      {
        Point vertScrollPos = new Point();
        vertScrollPos.y = e.getValue();

        // Takes the row at the top of the viewport and adds one to turn the table row into a cells
        // index.
        int row = table.rowAtPoint(vertScrollPos) + 1;

        if (groupStarts == null)
          return;

        int i;
        // Finds the last group that starts at or before that row. For example, with groupStarts
        // {0, 5, 9, 12} and row 7, the loop stops at i = 2 and steps back to group 1.
        for (i = 0; i < groupStarts.length; i++)
        {
          if (row < groupStarts[i])
          {
            i--;
            break;
          }
        }

        // If no start exceeds the row, i ends at the array length and the headers stay as they
        // are.
        if (i < groupStarts.length && i != currentGroup)
        {
          currentGroup = i;
          TableColumnModel columnModel = table.getColumnModel();

          for (int c = 0; c < columnCount; c++)
          {
            TableColumn column = columnModel.getColumn(c);

            String name = (String) cells[groupStarts[currentGroup]][c];

            column.setHeaderValue((name == null) ? ("") : (name));
          }

          // Header values set directly in the column model need this call before the header shows
          // them.
          table.getTableHeader().resizeAndRepaint();
        }
      }
    });

    scrollPane.setBackground(Color.white);
    addContent(scrollPane);

    addCloseListener();

    pack();
    fitWindowSize();
  }

  public void refresh()
  {
    // Rebuilds cells and the index tables from the block's current elements and sections, then
    // fills in the values before reporting that all data changed.
    loadGroupedLayout(source);
    // The new cells hold element indices until the live values are copied in.
    update(watchedValues, null);
    tableModel.fireTableDataChanged();
  }

  public void show()
  {
    // Observable does not add an observer that is already registered, so showing an open window
    // again does not subscribe twice.
    watchedValues.addObserver(this);
    // New cells hold element indices until the live values are copied in.
    update(watchedValues, null);
    super.show();
  }

  public PersistGui createPersistGui()
  {
    return new PersistVariableGui(this);
  }

  public void beforeClose()
  {
    watchedValues.deleteObserver(this);

    // Clearing the slot lets the next open for this type build a new window.
    instances[kind] = null;
  }

  private void fitWindowSize()
  {
    // Uses the stored window size, or 320 x 400 when none is known.
    Dimension dim = getDimension();

    if (dim == null)
      dim = new Dimension(320, 400);

    // Saved widths cover only as many columns as they list; any other columns keep the widths set
    // in the constructor.
    if (savedWidths != null)
    {
      for (int i = 0; i < columnCount; i++)
      {
        if (i < savedWidths.size())
        {
          TableColumn column = columnModel.getColumn(i);
          Integer width = ((Integer) savedWidths.get(i));

          column.setPreferredWidth(width.intValue());
          column.setWidth(width.intValue());
        }
      }
    }

    /*
     * Preferred width from the column widths.
     */

    int width = columnModel.getTotalColumnWidth() + 13;

    /*
     * Preferred height from the number of rows and the row height.
     */
    int height = (table.getRowCount() * table.getRowHeight()) + 54;

    // Content taller than the window gets 18 more pixels of width, and content wider than the
    // window gets 15 more of height, to make room for the scroll bars that will show.
    if (height > dim.height)
      width += 18;

    if (width > dim.width)
      height += 15;

    // The window shrinks to fit smaller content but grows by less than 20 pixels at most. With a
    // width of 320, content of 250 gives 250, content of 335 gives 335, and content of 400 keeps
    // 320.
    int shrinkWidth = width - dim.width;

    if (shrinkWidth < 20)
      dim.width += shrinkWidth;

    int shrinkHeight = height - dim.height;

    if (shrinkHeight < 20)
      dim.height += shrinkHeight;

    component.setSize(dim);
  }

  private String removeNameMatch(String name, String reference)
  {
    /*
     * Removes the first case-insensitive occurrence of 'name' from 'reference'
     * and then its first '.'; null if 'name' does not occur.
     */

    if ("".equals(name))
    {
      // An empty name matches at once, and the reference comes back whole.
      return (reference);
    }

    int nameLength = name.length();
    int index = -1;

    // Tries every position; regionMatches compares the name there ignoring case.
    while (++index < reference.length())
    {
      if (reference.regionMatches(true, index, name, 0, nameLength))
      {
        StringBuffer buf = new StringBuffer(reference);

        buf.delete(index, index + nameLength);

        // The first dot anywhere in the rest is removed, not only one next to the match. For
        // example, "Pump.speed" minus "pump" gives ".speed" and then "speed".
        int i = buf.toString().indexOf('.');

        if (i != -1)
          buf.deleteCharAt(i);

        return (buf.toString());
      }
    }

    return (null);

  }

  private void loadFixedLayout(Block source)
  {
    int elemCount = source.elements.size();
    // Four elements make one row. With 10 elements there are 2 rows; the last 2 elements get no
    // cell, and their cellRefs slots stay null.
    int rowCount = elemCount / 4;

    columnCount = 5;
    cellRefs = new Position[elemCount];
    cells = new Object[rowCount + 1][columnCount];
    cellIndices = new short[rowCount + 1][columnCount];

    // A single group spans the whole table, from start 0 to the end marker rowCount + 1.
    groupStarts = new int[2];

    groupStarts[0] = 0;
    groupStarts[1] = rowCount + 1;

    // The header row comes from the first section: its name, then its first list as the value
    // column names.
    Section item = (Section) source.sections.get(0);

    cells[0][0] = item.name;

    for (int i = 0; i < item.first.size(); i++)
      cells[0][i + 1] = item.first.get(i);

    short count = 0;
    // Each row is named after its first element, with the length of the first column's name cut
    // off the end, then one trailing dot. For example, header "on" and element "valve.on" give
    // "valve".
    int indexLen = ((String) cells[0][1]).length();

    for (short i = 1; i <= rowCount; i++)
    {
      String elem = (String) source.elements.get(count);

      elem = elem.substring(0, elem.length() - indexLen);

      if (elem.charAt(elem.length() - 1) == '.')
        elem = elem.substring(0, elem.length() - 1);

      cells[i][0] = elem;

      for (short j = 1; j < columnCount; j++)
      {
        // Cells start at 0 here; update fills in the live values when the window is shown.
        cells[i][j] = new VarInteger(0);

        Position cellRef = new Position();

        cellRef.row = i;
        cellRef.col = j;
        cellRef.index = count;

        cellRefs[count] = cellRef;
        // Elements are used in order, four per row, so element n lands in row n / 4 + 1 and column
        // n % 4 + 1. Element 5, for example, lands in row 2, column 2.
        cellIndices[i][j] = count++;
      }
    }
  }

  /*
   * Rows are collected in a temporary list of lists first, then copied into
   * right-sized arrays so edits and redraws can go fast.
   */

  private void loadGroupedLayout(Block source)
  {
    // Each row is a list that starts with its name. count is raised once per row added, so it
    // tracks the index of the newest row.
    ArrayList rows = new ArrayList();

    short count = 0;
    int elemCount = source.elements.size();
    int groupCount = (source.sections != null) ? (source.sections.size()) : (0);

    // One start per group, plus the start of the "Name" row and the end marker.
    groupStarts = new int[groupCount + 2];

    for (int i = 0; i < groupCount; i++)
    {
      ArrayList groupRow = new ArrayList();
      rows.add(groupRow);

      Section item = (Section) source.sections.get(i);

      groupRow.add(item.name);

      if (item.first != null)
      {
        for (int j = 0; j < item.first.size(); j++)
        {
          String firstItem = (String) item.first.get(j);

          /*
           * For an entry ending in "1]", following elements that share its
           * prefix add their suffixes as further columns, unless the suffix
           * is already in the second set.
           */

          groupRow.add(firstItem);

          if (!firstItem.endsWith("1]"))
            continue;

          if (item.second == null)
            continue;

          // Extra columns come from the elements after baseRoot that share its prefix without
          // "1]". For example, with second[0] "m." and entry "v[1]", the following "m.v[2]" and
          // "m.v[3]" add the columns "v[2]" and "v[3]".
          String secondBase = (String) item.second.get(0);
          int secondBaseLen = secondBase.length();
          String baseRoot = secondBase + firstItem;
          // If baseRoot is not among the elements, indexOf gives -1 and the scan starts at element
          // 0.
          int baseRootIndex = source.elements.indexOf(baseRoot);

          String searchRoot = baseRoot.substring(0, baseRoot.length() - 2);

          // The scan stops at the first element without the prefix, so matching elements must
          // directly follow baseRoot.
          while (++baseRootIndex < source.elements.size())
          {
            String nextBase = (String) source.elements.get(baseRootIndex);

            if (!nextBase.startsWith(searchRoot))
              break;

            String suffix = nextBase.substring(secondBaseLen);

            if (item.second.indexOf(suffix) == -1)
            {
              groupRow.add(suffix);
            }
          }
        }
      }

      // Records the index of the group's header row.
      groupStarts[i] = count++;

      // Each section needs a non-null second list at this point.
      for (int j = 0; j < item.second.size(); j++)
      {
        ArrayList secondRow = new ArrayList();
        rows.add(secondRow);

        String secondItem = (String) item.second.get(j);

        secondRow.add(secondItem);
        count++;

        /*
         * Likewise, suffixes following an entry ending in "1]" become
         * further rows of this group.
         */

        if (!secondItem.endsWith("1]"))
          continue;

        if (item.first == null)
          continue;

        // Works like the column scan, but adds rows. For example, with first[0] "a." and entry
        // "p[1]", a following "a.p[2]" adds the row "p[2]".
        String firstBase = (String) item.first.get(0);
        int firstBaseLen = firstBase.length();
        String baseRoot = firstBase + secondItem;
        int baseRootIndex = source.elements.indexOf(baseRoot);

        String searchRoot = baseRoot.substring(0, baseRoot.length() - 2);

        while (++baseRootIndex < source.elements.size())
        {
          String nextBase = (String) source.elements.get(baseRootIndex);

          if (!nextBase.startsWith(searchRoot))
            break;

          String suffix = nextBase.substring(firstBaseLen);

          if (item.second.indexOf(suffix) == -1)
          {
            ArrayList suffixRow = new ArrayList();
            rows.add(suffixRow);

            // New suffixes are put into item.second itself, right after the entries before them,
            // so they keep the order of the rows and take part in the element matching below and
            // in later reloads; j is moved onto each added entry so the loop does not reach it
            // again.
            item.second.add(++j, suffix);

            suffixRow.add(suffix);
            count++;
          }
        }
      }
    }

    /*
     * Header row for the elements that fit in no group.
     */

    ArrayList nameRow = new ArrayList();
    rows.add(nameRow);

    nameRow.add("Name");
    nameRow.add("");

    // count equals the index of the "Name" row just added.
    groupStarts[groupCount] = count;

    for (short i = 0; i < elemCount; i++)
    {
      String elem = (String) source.elements.get(i);

      boolean done = false;
      ArrayList otherNameRow = null;
      int lastIndex = 0;

      /*
       * Each element goes into the first free matching cell of a group whose
       * second-set name it contains; otherwise it gets a row of its own.
       */

      String remainder = null;

      // A null element gets no row and no cell.
      if (elem != null)
      {
        for (int j = 0; !done && j < groupCount; j++)
        {
          Section item = (Section) source.sections.get(j);

          int len = item.second.size();

          for (int k = 0; !done && k < len; k++)
          {
            String ref = (String) item.second.get(k);
            // remainder is what is left of the element once this second-set name and a dot are
            // removed, or null when the name does not occur.
            remainder = removeNameMatch(ref, elem);

            if (remainder != null)
            {
              /*
               * Find the column whose header equals the remainder; the value
               * goes into the row of the matched second-set name.
               */

              int index = groupStarts[j];
              otherNameRow = (ArrayList) rows.get(index);
              lastIndex = otherNameRow.size();

              // Column 0 holds the group name, so the search for a header equal to the remainder
              // starts at 1. g ends equal to lastIndex when no header matches.
              int g;
              for (g = 1; g < lastIndex; g++)
                if (((String) otherNameRow.get(g)).equals(remainder))
                  break;

              /*
               * A group without column names takes an empty remainder.
               */
              if ((lastIndex == 1 && "".equals(remainder)) || (g < lastIndex))
              {
                // Rows below the header follow the order of item.second, so the row for the k-th
                // name is at header index + k + 1. With the header at 4, k = 1 gives row 6.
                otherNameRow = (ArrayList) rows.get(index + k + 1);
                lastIndex = otherNameRow.size();

                // Value rows start with only their name, so they are padded with nulls up to
                // column g.
                while (g >= lastIndex)
                {
                  otherNameRow.add(null);
                  lastIndex++;
                }

                // If the cell is already taken, the element moves on to the next second-set name
                // that matches.
                if (otherNameRow.get(g) != null)
                  continue;

                // The cell holds the element index until update copies the signal value in.
                otherNameRow.set(g, new VarInteger(i));
                done = true;
                break;
              }
            }

            /*
             * An empty second-set name matches elements listed directly in
             * the first set.
             */
            else if (ref.length() == 0)
            {
              if (item.first == null)
                continue;

              int len2 = item.first.size();

              for (int f = 0; f < len2; f++)
              {
                if (!((String) item.first.get(f)).equals(elem))
                  continue;

                otherNameRow = (ArrayList) rows.get(groupStarts[j] + 1);

                f++; // the first position holds the name

                while (f >= otherNameRow.size())
                {
                  otherNameRow.add(null);
                }

                if (otherNameRow.get(f) == null)
                {
                  otherNameRow.set(f, new VarInteger(i));
                  done = true;
                  break;
                }

                break;
              }
            }

          }
        }

        // An element that fits no free cell gets its own row after the "Name" row, with its index
        // as the single value.
        if (!done)
        {
          ArrayList row = new ArrayList();
          rows.add(row);

          row.add(elem);

          row.add(new VarInteger(i));
        }
      }
    }

    /*
     * Drop the "Name" header row when no ungrouped element follows it.
     */

    if (groupStarts[groupCount] + 1 == rows.size())
      rows.remove(groupStarts[groupCount]);

    // The end marker. If the "Name" row was removed above, this equals the "Name" start, so that
    // last range is empty.
    groupStarts[groupCount + 1] = rows.size();

    /*
     * Widen the table to the largest group header row.
     */

    for (int i = 0; i < groupCount; i++)
    {
      Section item = (Section) source.sections.get (i);
      item.second.size();
      ArrayList row = (ArrayList) rows.get(groupStarts[i]);

      // columnCount is only ever raised here, so it never drops below 2 or below a value reached
      // earlier.
      if (row.size() > columnCount)
        columnCount = row.size();
    }

    // Rows shorter than columnCount are padded with null cells, which are not editable.
    cells = new Object[rows.size()][columnCount];
    cellIndices = new short[rows.size()][columnCount];
    cellRefs = new Position[elemCount];

    int refCount = 0;

    for (short i = 0; i < rows.size(); i++)
    {
      ArrayList row = (ArrayList) rows.get(i);

      if (row == null)
        System.out.println("Row " + i + " is a null object");

      for (short j = 0; j < columnCount; j++)
      {
        if (j < row.size())
        {
          Object element = row.get(j);

          cells[i][j] = element;

          if (element instanceof VarInteger)
          {
            // Each VarInteger here still holds its element index, which becomes both the cell's
            // Position index and its cellIndices entry.
            short elementIndex = (short) ((VarInteger) element).intValue();
            Position cellRef = new Position();

            cellRef.row = i;
            cellRef.col = j;
            cellRef.index = elementIndex;

            // cellRefs fills in table order. Each element is placed at most once, so refCount
            // stays within elemCount.
            cellRefs[refCount++] = cellRef;
            cellIndices[i][j] = elementIndex;
          }
        }
        else
        {
          cells[i][j] = null;
        }
      }
    }
  }

  public void update(Observable observable, Object changes)
  {
    // A save notice stores this window's settings through applyPersistGui and changes no cell.
    if (observable == AppState.saveObservable)
    {
      applyPersistGui (createPersistGui());
      return;
    }

    // Any other observable is taken to be the watched signal, whose values array is indexed by
    // element index.
    long[] list = ( (ThrottledNotifier) observable).values;

    /*
     * Changed cells that lie close together are reported as one row range.
     */
    short startRow = -1;
    short startCol = -1;
    short endRow = -1;

    int total = 0;
    for (int i = 0; i < list.length; i++)
    {
      Position ref = cellRefs[i];
      VarInteger var = null;

      if (ref != null)
        var = (VarInteger) cells[ref.row][ref.col];

      // Empty slots and unchanged values are skipped, so only real changes fire events.
      if (var == null || var.value == list[ref.index])
        continue;

      var.setValue(list[ref.index]);
      total++;

      // The first change opens a range covering a single cell.
      if (startRow == -1)
      {
        endRow = startRow = ref.row;
        startCol = ref.col;
        continue;
      }

      // A change within 3 rows of the range's end widens the range to whole rows and drops the
      // single-cell form.
      if (ref.row - endRow < 3)
      {
        endRow = ref.row;
        startCol = -1;
        continue;
      }

      // A farther change flushes the pending range, shifting rows down by one for the hidden
      // header row, then opens a new range. For example, changes in rows 2, 3 and 10 give one row
      // event starting at table row 1, then one cell event at table row 9.
      if (startCol != -1)
        tableModel.fireTableCellUpdated(startRow - 1, startCol);
      else
        tableModel.fireTableRowsUpdated(startRow - 1, endRow);

      endRow = startRow = ref.row;
      startCol = ref.col;
    }

    // Flushes the range still open after the loop.
    if (startRow != -1)
    {
      if (startCol != -1)
        tableModel.fireTableCellUpdated(startRow - 1, startCol);
      else
        tableModel.fireTableRowsUpdated(startRow - 1, endRow);
    }
  }

  public void configureEditors()
  {
    // One check box serves as the renderer component for every check-box cell.
    checkBox.setHorizontalAlignment(JCheckBox.CENTER);
    checkBox.setBackground(Color.white);
    checkBox.setOpaque(true);

    table.setDefaultRenderer(VarInteger.class, new DefaultTableCellRenderer()
    {
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
      {
        // Reads the cell straight from cells, so check-box cells are drawn from the integer even
        // though getValueAt returns a Boolean.
        Object element = cells[row + 1][column];

        if (element instanceof VarInteger)
        {
          VarInteger varInt = (VarInteger) element;

          // A value with this bit set is drawn as "-", never as selected or focused, in any
          // column.
          if ((varInt.value & 0x2000000000000000L) != 0)
          {
            return (super.getTableCellRendererComponent(table, "-", false, /* selected */
            false, /* hasFocus */
            row, column));
          }

          if (booleanColumns[column])

          {
            checkBox.setSelected(((int) varInt.value == 0) ? (false) : (true));
            return (checkBox);
          }
        }

        Component component = super.getTableCellRendererComponent(table, element, isSelected, hasFocus, row, column);

        // String cells past column 0 belong to header rows shown in the body, and they are centred
        // like column headers.
        if ((element instanceof String) && column > 0)
          ((JLabel) component).setHorizontalAlignment(JLabel.CENTER);

        return (component);
      }
    });

    // Number cells are edited in a WholeNumberField. Check-box columns get JTable's Boolean editor
    // set per column instead, which takes precedence over this class-wide default.
    table.setDefaultEditor(VarInteger.class, new DefaultCellEditor(new WholeNumberField(55, 6)));

    TableCellEditor booleanEditor = table.getDefaultEditor(Boolean.class);

    for (int i = 1; i < columnCount; i++)
    {
      TableColumn column = columnModel.getColumn(i);

      if (booleanColumns[i])
        column.setCellEditor(booleanEditor);
    }
  }
}
