/*
 * Action that erases an image found either by the cell holding it or by its image number. An
 * unknown cell or number is logged and skipped.
 */
package unnamed;

import tcc.GUI.CtcCell;
import tcc.GUI.TraceOutput;

public class EraseImageStatement extends Action
{
  // target is an Expression or CellTriple
  private Object target;

  public EraseImageStatement (Object target)
  {
    this.target = target;
  }

  public byte execute ()
  {
    CtcCell cell;
    CellPosition pos;
    ImageCommand image = null;
    // A CellTriple target takes the image held by that cell. Any target other than a CellTriple or
    // an Expression leaves image null, so nothing happens.
    if (target instanceof CellTriple)
    {
      pos = new CellPosition ((CellTriple)target);
      cell = pos.getCtcCell ();
      if (cell != null)
        image = cell.getImage ();
      else TraceOutput.log ("Invalid point in CTC panel: " + pos);
    }
    else if (target instanceof Expression)
    {
      int id = (int) ((Expression)target).getValue ();
      image = ImageCommand.byNumber (id);
      if (image == null)
        TraceOutput.log ("No such image number: " + id);
    }
    if (image == null)
      return 10;

    // Every image that is found is placed with a null first argument and 0.
    image.place (null, 0);
    return 10;
  }

  public void appendTo (StringBuffer b)
  {
    b.append ("$ERASE IMAGE (").append (target).append (")");
  }
}
