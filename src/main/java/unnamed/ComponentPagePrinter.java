package unnamed;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JComponent;

/**
 * Prints one component, scaled, on up to three pages with an optional title.
 */
public class ComponentPagePrinter extends PageableText implements Printable
{
  private JComponent printedComponent;

  public ComponentPagePrinter(JComponent component, PageFormat pageFormat)
  {
    super();
    // initialize the printable and component
    super.component = null;
    setPageFormat(pageFormat);
    setPrintable(this);
    setComponent(component);
    // set the content size and scale
    Rectangle bounds = component.getBounds(null);
    setContentSize(bounds.width, bounds.height);
    // Printing is unscaled until fitToPage is called.
    setScale(1.0, 1.0);
  }

  protected void setComponent(JComponent component)
  {
    this.printedComponent = component;
  }

    /**
     * With fitToPage, a component larger than the page is scaled uniformly by the smaller factor;
     * otherwise each axis keeps its own scale.
     */
    public void fitToPage(boolean fitToPage)
    {
        // get the size of the component and display area
        PageFormat pageFormat = currentPageFormat();
        Rectangle bounds = printedComponent.getBounds(null);
        double scaleX =  pageFormat.getImageableWidth() / bounds.width;
        // The height limit is pageHeight, not the imageable height of the page format.
        double scaleY = pageHeight / bounds.height;
        System.out.println("Scale: "+scaleX+" "+scaleY);
        // if the display is not fully visible in either direction use the smaller
        // scale for both directions
        if ((scaleX < 1 || scaleY < 1) && fitToPage)
            if (scaleX < scaleY)
                scaleY = scaleX;
            else
                scaleX = scaleY;
        // The content size is the printed size after scaling.
        setContentSize((float) (bounds.width * scaleX), (float) (bounds.height *scaleY));
        setScale(scaleX, scaleY);
    }

  public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws
    PrinterException
  {
    // at most three pages are printed
    if (pageIndex > 2) return Printable.NO_SUCH_PAGE;
    Graphics2D g2d = (Graphics2D) g;
    g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
    // widen the clip region
    g2d.setClip( -50, -100, 1000, 1000);
    // now set the desired scale factor (paint draws from the component's own top left corner)
    g2d.scale(scaleX, scaleY);
    // turn off the double buffering in the component to be printed
    boolean isBuffer = printedComponent.isDoubleBuffered();
    // Double buffering is turned off while painting and restored afterwards.
    printedComponent.setDoubleBuffered(false);
    // paint the component
    printedComponent.paint(g2d);
    // Reverses the scale so the title is drawn in page coordinates.
    g2d.scale(1 / scaleX, 1 / scaleY);
    // print the page title if one is set
    if (component != null)
    {
      int baseLine = -3;
      // The title sits 3 points above the imageable area. On Windows it moves down one line, into
      // the area.
      if (AppState.isWindows)
        baseLine = (int) lineHeight - 3;
      // Page numbers count from 1: pageIndex 0 prints as "page 1".
      String text = new StringBuffer().append(component).append(" page ").append(pageIndex+1).toString();
      g2d.drawString(text, ((int) pageWidth - fontMetrics.stringWidth(text)) / 2, baseLine);
    }
    // restore the double buffering of the component
    printedComponent.setDoubleBuffered(isBuffer);
    return Printable.PAGE_EXISTS;
  }
}
