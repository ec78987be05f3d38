package tcc.GUI;

import java.awt.Dimension;
import java.awt.Font;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BoundedRangeModel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Segment;

import unnamed.LogWindow;

public class TraceOutput extends JTextArea {

	public static FileWriter logWriter;

	public static JScrollPane scrollPane;
	public static BoundedRangeModel scrollModel;
	
	public static TraceOutput instance = new TraceOutput();

	public static void writeLine(StringBuffer str){
		writeLine(str.toString());
	}

	public static void writeLine(String str){
		if (logWriter == null){
			try{
				// The log is opened lazily on the first write; a failure is shown in the text area
				// and retried on the next write.
				logWriter = new FileWriter("tcc.log");
			} catch (IOException e){
				instance.append(e.getMessage());
				logWriter = null;
			}
		}

		// Measured before appending so the view only follows new text when the user was already
		// scrolled to the end.
		boolean atBottom = scrollModel.getMaximum() == scrollModel.getValue()+scrollModel.getExtent();

		instance.append(str);
		// Ensures every written entry ends with exactly one line break, including empty strings and
		// null, such as the message of an exception that has none.
		if (str == null || str.length() == 0 || str.charAt(str.length()-1) != '\n'){
			instance.append("\n");
		}

		if (atBottom){
			// Deferred so the scroll happens after the text area has updated its size for the new
			// text.
			SwingUtilities.invokeLater(scrollToBottom);
		}
	}

	public static void showWindow(){
		LogWindow.showWindow();
	}

	public static void log(String str){
		writeLine(str);
	}

	public static void log(StringBuffer str){
		writeLine(str);
	}

	public static void print(String str){
		writeLine(str);
	}

	public static void print(StringBuffer str){
		writeLine(str);
	}

	public static void print(int value){
		writeLine(String.valueOf(value));
	}

	public static void println(String str){
		writeLine(str);
	}

	public static void println(StringBuffer str){
		writeLine(str);
	}

	public static void write(String str){
		writeLine(str);
	}

	public static void write(StringBuffer str){
		writeLine(str);
	}

	public static void trace(String str){
		writeLine(str);
	}

	public static void out(String str){
		writeLine(str);
	}

	private TraceOutput() {
		super();
		setFont(new Font("Serif", Font.PLAIN, 12));
        setLineWrap(true);
        setWrapStyleWord(true);

        scrollPane = new JScrollPane(this);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setPreferredSize(new Dimension(350, 500));
	    scrollModel = scrollPane.getVerticalScrollBar().getModel();
	}

	/**
	 * Corta a quantidade total de linhas dessa área de texto para que so sobrem n
	 * @param n
	 */
	public static void trimLines(int n){
	    int lineCount = instance.getLineCount();
		if (lineCount > n){
		    try {
				// lastLine is the first line kept; with 120 lines and n = 100, lines 0 to 19 are
				// cut.
				// With n = 0 all the text goes (there is no line lineCount to start at).
				int lastLine = lineCount - n;
				int lastChar = n == 0 ? instance.getDocument().getLength() : instance.getLineStartOffset(lastLine);

				if (logWriter != null){
					try{
						Document doc = instance.getDocument();
						Segment text = new Segment();
						// Lines removed from the view are written to the log file first, so the
						// file keeps what the screen discards.
						doc.getText(0, lastChar, text);
						logWriter.write(text.array, text.offset, text.count);
					} catch (IOException e){
						writeLine(e.getMessage());
					}
				}

				instance.replaceRange("", 0, lastChar);
			} catch (BadLocationException e) {
		        writeLine(e.getMessage());
			}
	    } 
	}

	public static void close(){
		// Trimming to zero flushes all remaining text into the log before closing.
		trimLines(0);
		try{
			if (logWriter != null){
				logWriter.close();
			}
		} catch (IOException e){}
	}
	
	public static Runnable scrollToBottom = new Runnable(){
		public void run(){
			scrollModel.setValue(scrollModel.getMaximum());
		}
	};
}
