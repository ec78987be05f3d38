package tcc.Engine;

import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;

import unnamed.DataSource;

// QkeyData is a list holding one button per variable name.
public class QkeyData extends ArrayList implements DataSource
{
  /**
   * Largest preferred button size seen, so the buttons can be laid out on a uniform grid; stays 0
   * when names is empty.
   */
  public int maxHeight = 0;
  public int maxWidth = 0;

  public ArrayList names;

  // Create data to display one button per variable
  public QkeyData(ArrayList names)
  {
    this.names = names;

    MouseAdapter ma = new MouseAdapter()
      {
	public void mouseClicked(MouseEvent me)
        {
	  String name = ((JButton)me.getSource()).getText();

	  // Right button (BUTTON3) selects entry 1 and any other button entry 0.
	  boolean false_side = (me.getModifiers() & InputEvent.BUTTON3_MASK) != 0;

	  // Pass the clicked variable's index to the first symbol type
	  short index = (short)QkeyData.this.names.indexOf(name);

	  // index is -1 if the button text is no longer in names; it is passed through unchanged.
	  SymbolTable.symbolTypes[0].addIntEntry(false_side ? 1 : 0, index);
	} };

    for (int i = 0; i < this.names.size(); i++)
      {
	JButton b = new JButton((String)this.names.get(i));

	Dimension d = b.getPreferredSize();
	if (d.height > maxHeight) 
	  maxHeight = d.height;
	if (d.width > maxWidth) 
	  maxWidth = d.width;

	// One listener is shared by all buttons; it tells them apart by their text.
	b.addMouseListener(ma);

	add(b);
      }
  }
}
