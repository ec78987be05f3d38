package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

public class ForwardLabel extends Operand
{
  private byte offset;
  private ArrayList items;
  private static HashMap itemsByName = new HashMap();
  private static ArrayList allBlocks = new ArrayList();

  public ForwardLabel(String name, int id)
  {
    super(name, (byte) 4, id);
    QtuParser.symbols.addTable(this);
    allBlocks.add(this);
    items = new ArrayList();
    offset = 0;
  }

  /**
   * Each item's first bit is the total width of the items before it: widths 2 then 4 give first
   * bits 0 and 2, leaving offset at 6. offset is a byte, so it wraps past 127.
   */
  public void addItem(TableEntry entry)
  {
    entry.setFirstBit(offset);
    offset += entry.getWidth();
    items.add(entry);
    itemsByName.put(super.name, entry);
  }

  public TableEntry getItem(int index)
  {
    return (TableEntry)items.get(index);
  }

  public int getItemCount()
  {
    return items.size();
  }

  /**
   * Linear search over every label ever created; the first with a matching address wins, and null
   * means none.
   */
  public static ForwardLabel findById(int id)
  {
    ForwardLabel block;
    for (int index = 0; index < allBlocks.size(); index++)
    {
      block = (ForwardLabel)allBlocks.get( index );
      if (block.getAddress() == id)
      {
        return block;
      }
    }
    return null;
  }
}
