package tcc.GUI;

import java.awt.Color;
import java.io.Serializable;

/**
 * Text shown in a CTC cell, together with its colour, size and
 * position flags.
 */
public class CtcString implements Serializable {
	
	private String text;
	
	private Color textColor;
	
	private short size;
	
	/**
	 * position flags: 1 top, 2 middle, 4 bottom,
	 * 8 left, 0x10 centre, 0x20 right
	 */
	private short pos;
	
	/**
	 * Changing this value makes previously serialized CtcString objects unreadable.
	 */
	public static final long serialVersionUID = -3376843083417772082L;

	/**
	 * creates a CtcString with no text
	 */
	public CtcString() {
	}

	/**
	 * Create a new CtcString with legal defaults for pos and size
	 * These defaults are text centered in the cell
	 * @param text
	 */
	public CtcString(String text) {
		this.text = text;
		this.size = 128;
		// 18 is 0x10 (centre) plus 2 (middle), and size 128 is medium.
		this.pos = 18;
	}

	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}
	
	/** returns just the text   */
	public String getText() {
		return text;
	}

	/** returns the full color for a string   */
	public Color getTextColor() {
		return textColor;
	}

/**
 * sets the size of a string: 64 small, 128 medium, anything else large   */
	public void setSize(short size) {
		this.size = size;
	}

/**
 * gets the size of a string: 64 small, 128 medium, anything else large   */
	public short getSize() {
		return size;
	}

/**
 * sets the position flags   */
	public void setPos(short pos) {
		this.pos = pos;
	}

/**
 * gets the position flags   */
	public short getPos() {
		return pos;
	}

	public String toString() {
		return "CtcString size="+size+", pos="+pos+"="+text;
	}
}
