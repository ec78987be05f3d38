package unnamed;

import java.awt.Font;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import tcc.App.TbDesktop;

/**
 * Print window for a text component; the component may be null after the two-argument constructor,
 * so it must be set before print is called.
 */
public class TextPrinter extends ToolWindow
{
	public String title2;
	public JTextComponent component2;

	public TextPrinter(String title, String title2)
	{
		this(title, title2, null);
	}

	public TextPrinter(String title, String title2, JTextComponent component)
	{
		super(false, title, true);
		setTitle2(title2);
		setComponent(component);
	}

	public void setTitle2(String title2)
	{
		this.title2 = title2;
	}

	public void setComponent(JTextComponent component)
	{
		this.component2 = component;
	}

	public void print(PageFormat pageFormat)
	{
		try
		{
			// Show print dialog on user's request
			PrinterJob job = PrinterJob.getPrinterJob();
			// The job name joins the current application name and the secondary title with a
			// colon.
			job.setJobName(AppState.currentName + ":" + title2);
			job.setCopies(1);
			PageableText pages =
				new ComponentPagePrinter(component2, pageFormat);
			Font font = new Font("Serif", Font.PLAIN, 12);

			// Header is the secondary title; metrics come from the component, so component2 must
			// be non-null here.
			pages.setup(
				null,
				title2,
				component2.getFontMetrics(font),
				font);

			job.setPageable(pages);

			// Nothing prints when the dialog is cancelled; printer failures are reported in a
			// dialog, not rethrown.
			if (job.printDialog())
				job.print();
		}
		catch (PrinterException e)
		{
			JOptionPane.showMessageDialog(
				TbDesktop.instance,
				"Printer error " + e,
				"Printing error",
				JOptionPane.ERROR_MESSAGE);
		}
	}
}
