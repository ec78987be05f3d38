/*
 * A tool window that prints a Swing component, by default its own internal frame when one exists,
 * through a PrinterJob. print builds a ComponentPagePrinter with a Serif 12 header font, enables
 * fitToPage and shows the print dialog; the job runs only if the user confirms it, and printer
 * errors appear in an error dialog instead of propagating.
 */
package unnamed;

import java.awt.Font;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import tcc.App.TbDesktop;

public class ComponentPrinter extends ToolWindow
{
    public String printTitle = null;
    public JComponent printComponent = null;

    public ComponentPrinter(
        boolean multi, String title, boolean maximizable)
    {
        super(multi, title, maximizable);
        // The window title serves as the print header until setPrintTitle changes it.
        setPrintTitle(title);
        if (internalFrame != null)
        	setComponent(internalFrame);
    }//of [c-tor]

    public void setPrintTitle(String printTitle)
    {
        this.printTitle = printTitle;
    }//of setPrintTitle[String]

    public void setComponent(JComponent component)
    {
        this.printComponent = component;
        // Choosing a component also marks the window as locked.
        locked = true;

    }//of setComponent[JComponent]

    public void print(PageFormat pageFormat)
    {
        try
        {
            // Show print dialog on user's request
            PrinterJob job = PrinterJob.getPrinterJob();
            // The job name is the current application name, a colon, then the print title.
            job.setJobName(AppState.currentName+":"+printTitle);
            job.setCopies(1);
            ComponentPagePrinter pages =
                new ComponentPagePrinter(printComponent, pageFormat);
            Font font = new Font("Serif", Font.PLAIN, 12);

            // Header metrics come from printComponent, so it must be set before print is called.
            pages.setup(
                null,
                printTitle,
                printComponent.getFontMetrics(font),
                font);

            pages.fitToPage(true);
            job.setPageable(pages);

            if (job.printDialog())
            {
            	// The printing flag is only set around the print call, and cleared even if printing
            	// throws.
            	printing = true;
                try
                {
                    job.print();
                }
                finally
                {
                    printing = false;
                }
            } // of if
        }//of try
        catch (PrinterException e)
        {
            JOptionPane.showMessageDialog(
                TbDesktop.instance,
                "Printer error "+e,
                "Printing error",
                JOptionPane.ERROR_MESSAGE);
        }//of catch
    }//of print[PageFormat]

}//of class[ComponentPrinter]
