/*
 * Shows the shared key components in a grid inside one tool window, which is reused until it is
 * closed. The constructor adds each key and sets the row count once. After that, a resize only
 * sets a flag, and the next mouse release recomputes the rows from the panel height.
 */
package unnamed;

import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

import tcc.Engine.QkeyData;

public class KeyPanel extends ToolWindow
{
	private GridLayout layout = new GridLayout();
	private boolean layoutPending = false;
	private QkeyData keys = AppState.qkeyData;
	private JPanel kPanel = new JPanel();
	private static KeyPanel theKeyPanel = null;

	public static void show(boolean multi, String title)
	{
		if (theKeyPanel == null)
			theKeyPanel = new KeyPanel(multi, title);
		theKeyPanel.show();
	}

	private KeyPanel(boolean multi, String title)
	{
		super(multi, title, false);
		addContent(kPanel);
		kPanel.setLayout(layout);
		resize(200, 150);
		for (int j = 0; j < keys.size(); j++)
			kPanel.add((JComponent)keys.get(j));
		addCloseListener();
		addActivateListener();
		component.addComponentListener
		(	new ComponentAdapter()
			{	public void componentResized(ComponentEvent e)
				{	layoutPending = true;
				}
			}
		);
		component.addMouseListener
		(	new MouseAdapter()
			{	public void mouseReleased(MouseEvent e)
				{	if (layoutPending)
					{	updateRows(e.isShiftDown());
						layoutPending = false;
					}
				}
			}
		);
		updateRows(false);
	}

	public void beforeClose()
	{
		theKeyPanel = null;
	}

	/** recomputes the row count from the panel height; the rows are only applied when immediate is false */
	private void updateRows(boolean immediate)
	{	if (keys.size() == 0) return;
		// Adding a third of a key's height rounds up late: height 100 and maxHeight 30 give
		// (100+10)/30 = 3 rows.
		int rows = (kPanel.getHeight() + keys.maxHeight/3) / keys.maxHeight;
		// GridLayout rejects zero rows while its column count is zero.
		if (rows == 0) rows = 1;
		if (!immediate) layout.setRows(rows);
		pack();
	}
}
