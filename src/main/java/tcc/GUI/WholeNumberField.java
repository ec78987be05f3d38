package tcc.GUI;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A text field that takes digits only.
 */
public class WholeNumberField extends JTextField {

	public WholeNumberField(int value, int columns) {
		super(columns);
		setText(String.valueOf(value));
	}

	/**
	 * JTextField's constructor calls this, so the digit filter is already in place when the
	 * constructor's setText puts in the start value.
	 */
	protected Document createDefaultModel() {
		return new WholeNumberDocument();
	}

	/**
	 * Drops every character of the inserted text that is not a digit.
	 */
	static class WholeNumberDocument extends PlainDocument {

		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			StringBuffer digits = new StringBuffer(str.length());
			for (int i = 0; i < str.length(); i++) {
				if (Character.isDigit(str.charAt(i))) {
					digits.append(str.charAt(i));
				}
			}
			// Only the digits go in, at the same offset: pasting "1a2" inserts "12".
			super.insertString(offs, digits.toString(), a);
		}
	}
}
