package tcc.GUI;

import javax.swing.JMenuItem;

/**
 * An element of the help menu, holding the url given at construction.
 */
public class HelpMenuItem extends JMenuItem {

	public String url;

	public HelpMenuItem(String text, Object url) {
		super(text);
		// A non-String url throws ClassCastException here; null is kept as null.
		this.url = (String)url;
	}
}
