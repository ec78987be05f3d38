package tcc.Help;

import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import tcc.GUI.TraceOutput;

import unnamed.ToolWindow;

/**
 * Shows the help pages, which are kept as resources beside this class; links between them are
 * followed.
 */
public class HelpWindow extends ToolWindow implements HyperlinkListener {

	/**
	 * The one open help window. beforeClose clears it, so the next show builds a new one.
	 */
	public static HelpWindow instance = null;

	public JEditorPane page = new JEditorPane();

	/**
	 * Shows the page named url, in the open help window if there is one.
	 */
	public static void show(String url) {
		if (instance == null) {
			instance = new HelpWindow();
		}
		// A name without a leading slash is looked up in this class's package.
		instance.setPage(HelpWindow.class.getResource(url));
		instance.show();
	}

	private HelpWindow() {
		super(false, "Help", true);
		page.setEditable(false);
		page.addHyperlinkListener(this);
		addContent(new JScrollPane(page));
		addCloseListener();
		pack();
		// pack lays the window out first. The fixed 450 by 400 size then replaces the packed size.
		resize(450, 400);
	}

	public void beforeClose() {
		instance = null;
	}

	public void setPage(URL url) {
		try {
			page.setPage(url);
		} catch (IOException e) {
			TraceOutput.log("Cannot open help page " + url);
		}
	}

	public void hyperlinkUpdate(HyperlinkEvent e) {
		// Only a click follows a link. Hovering over one is ignored.
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			setPage(e.getURL());
		}
	}
}
