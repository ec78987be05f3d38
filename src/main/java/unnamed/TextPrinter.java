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
	public String printTitle;
	public JTextComponent printComponent;

	public TextPrinter(String title, String printTitle)
	{
		this(title, printTitle, null);
	}

	public TextPrinter(String title, String printTitle, JTextComponent component)
	{
		super(false, title, true);
		setPrintTitle(printTitle);
		setComponent(component);
	}

	public void setPrintTitle(String printTitle)
	{
		this.printTitle = printTitle;
	}

	public void setComponent(JTextComponent component)
	{
		this.printComponent = component;
	}

	public void print(PageFormat pageFormat)
	{
		try
		{
			// Show print dialog on user's request
			PrinterJob job = PrinterJob.getPrinterJob();
			// The job name joins the current application name and the print title with a
			// colon.
			job.setJobName(AppState.currentName + ":" + printTitle);
			job.setCopies(1);
			PageableText pages =
				new ComponentPagePrinter(printComponent, pageFormat);
			Font font = new Font("Serif", Font.PLAIN, 12);

			// Header is the print title; metrics come from the component, so printComponent must
			// be non-null here.
			pages.setup(
				null,
				printTitle,
				printComponent.getFontMetrics(font),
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
