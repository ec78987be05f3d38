package unnamed;

import java.awt.Font;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import tcc.App.TbDesktop;

/**
 * Print window for a Swing component, defaulting to its internal frame.
 */
public class ComponentPrinter extends ToolWindow
{
    public String title3 = null;
    public JComponent component3 = null;

    public ComponentPrinter(
        boolean printable, String title, boolean closable)
    {
        super(printable, title, closable);
        setTitle3(title);
        if (internalFrame != null)
        	setComponent(internalFrame);
    }//of [c-tor]

    public void setTitle3(String title3)
    {
        this.title3 = title3;
    }//of setTittle3[String]

    /**
     * Setting a component also marks the window locked.
     */
    public void setComponent(JComponent component)
    {
        this.component3 = component;
        locked = true;

    }//of setComponent[JComponent]

    public void print(PageFormat pageFormat)
    {
        try
        {
            // Show print dialog on user's request
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setJobName(AppState.currentName+":"+title3);
            job.setCopies(1);
            ComponentPagePrinter pages =
                new ComponentPagePrinter(component3, pageFormat);
            Font font = new Font("Serif", Font.PLAIN, 12);

            pages.setup(
                null,
                title3,
                component3.getFontMetrics(font),
                font);

            // Unlike TextPrinter, content is scaled to fit the page.
            pages.fitToPage(true);
            job.setPageable(pages);

            if (job.printDialog())
            {
            	// The active flag is only set around the print call, and cleared even if printing
            	// throws.
            	active = true;
                try
                {
                    job.print();
                }
                finally
                {
                    active = false;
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
