/*
 * Action that sets one panel cell's message from a Paint and lists itself in script form.
 */
package unnamed;

public class DrawMessageStatement extends CellAction
{
  public Paint message;

  public DrawMessageStatement (CellTriple info, Paint message)
  {
    super (info);
    this.message = message;
  }

  public byte execute ()
  {
    int ctc = (int) target.panel.getValue ();
    // Panel numbers outside 1 to 4 do nothing. The one-based column and row are made zero-based,
    // and the handler creates the cell if it is missing.
    if ((ctc >= 1) && (ctc <= 4))
      AppState.handlers[ctc - 1].setCellText ((int) target.column.getValue () - 1,
          (int) target.row.getValue () - 1, message);
    return 10;
  }

  public void appendTo (StringBuffer buffer)
  {
    buffer.append ("$DRAW MESSAGE(");
    target.appendTo (buffer);
    buffer.append (") = \"");
    buffer.append (message);
    buffer.append ("\"");
  }
}
