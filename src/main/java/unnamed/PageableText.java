package unnamed;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JComponent;

/**
 * Splits content into a grid of page-sized tiles, numbered row by row.
 */
public class PageableText  implements Pageable
{
	// PROPERTIES
	// ============================================================

	/** Number of text columns. */
	private int columns;

	/** Number of text rows. */
	private int rows;

	/** Total number of pages. */
	private int pageCount;

	/** Height of content task fills, measured in points. */
	private float contentHeight;

	/** Width of content task fills, measured in points. */
	private float contentWidth;

	private Printable printable;

	/** Format of current page of this printable text. */
	private PageFormat pageFormat;

	protected double  pageHeight;
	protected double  pageWidth;

	protected double  scaleX;
	protected double  scaleY;

	/** Font used for printing. */
	protected Font font;

	/** Font metrics of the currently used font. */
	protected FontMetrics fontMetrics;

	protected double  lineHeight;
	protected double  baseline;
	protected double  descent;

	/** Header string. */
	protected String  header;

	protected JComponent component;

	// INIT
	// ============================================================

	protected PageableText()
	{

	} // of [c-tor]

	protected void setPrintable(Printable printable)
	{
		this.printable = printable;
	}// of setPrintable [Printable]

	public void setup(JComponent component,
					  String header,
					  FontMetrics metrics,
					  Font font)
	{
		this.component = component;
		this.header = header;
		this.font = font;

		this.fontMetrics = metrics;
		this.lineHeight = this.fontMetrics.getHeight();
		this.descent = this.fontMetrics.getDescent();
		// Reserves one text line per page for the header; setPageFormat must run first or this is
		// overwritten.
		this.pageHeight -= this.lineHeight;
		computePages();
	}// of setup[Component, String, FontMetrics, Font]


	/** Defines scale of content to print. */
	protected void setScale(double x, double y)
	{
		this.scaleX = x;
		this.scaleY = y;
	} // of setScale[double ,double]

	// PAGING
	// ============================================================

	/** Set new page format for this printable task. */
	protected void setPageFormat(PageFormat pageFormat)
	{
		this.pageFormat = pageFormat;
		// Get total width and height of printing task
		this.pageHeight = this.pageFormat.getImageableHeight();
		this.pageWidth = this.pageFormat.getImageableWidth();
	} // of setPageFormat[PageFormat]

	/** Set dimensions of this printable task. */
	protected void setContentSize(float width, float height)
	{
		this.contentWidth = width;
		this.contentHeight = height;
		computePages();
	} // of setContentSize[float, float]

	/** Recompute number of pages every time content size changes. */
	protected void computePages()
	{
		// Compute number of pages to fill, based on text size and format.
		this.columns = (int)
								   (
									   (contentWidth +
										pageWidth -
											1.0) / pageWidth);

		this.rows = (int)
								(
									(contentHeight +
									 pageHeight -
										1.0) / pageHeight);

		// Zero content in either direction yields zero pages.
		this.pageCount = columns * rows;
	} // of computePages()

	// Pageable interface

	/** Get total number of pages to fill. */
	public int getNumberOfPages()
	{
		return this.pageCount;
	} // of getNumberOfPages()

	/** Get format of current page. */
	protected PageFormat currentPageFormat()
	{
		return this.pageFormat;
	}// of currentPageFormat[]

	/** Get format of required page. */
	public PageFormat getPageFormat(int ix)
		throws IndexOutOfBoundsException
	{
		// Every page shares the single format.
		if (ix >= pageCount)
			throw new IndexOutOfBoundsException();
		return currentPageFormat();
	}// of getPageFormat[int]

	/** Get required page. */
	public Printable getPrintable(int ix) throws
		IndexOutOfBoundsException
	{
		if (ix >= pageCount)
			throw new IndexOutOfBoundsException();

		// Compute origin of required page
		double originX = (ix % columns) * this.pageWidth;

		// Tiles go left to right, then down: with 3 columns, page 4 is row 1, column 1.
		double  originY = (ix / columns) * pageHeight;
		int offset = 0;

		// Platform-specific vertical offset
		if (AppState.isMac)
			offset = 0;
		else if (AppState.isWindows)
			offset = -40;


		// Windows output is shifted 40 points up; the origin is captured once per requested page.
		Point2D origin = new Point2D.Double(originX, originY + offset);

		// The printable in use when the page is requested
		final Printable pagePrintable = this.printable;

		return new Printable()  {
			public int print(Graphics g, PageFormat pf, int pgIx)
				throws PrinterException
			{
				if (pgIx > PageableText.this.pageCount)
					return NO_SUCH_PAGE;

				// Do a translation to respect pageFormat constraints
				g.translate((int) pf.getImageableX(), (int) pf.getImageableY());

				// Print the header
				Graphics2D g2 = (Graphics2D) g.create();

				if (PageableText.this.header != null)
				{
					String text =
						PageableText.this.header +" page "+(pgIx + 1);
					// Centres the header by halving the free width.
					int start = (int) PageableText.this.pageWidth -
								PageableText.this.fontMetrics.stringWidth(text);
					int pos = (int)
										(PageableText.this.baseline -
											PageableText.this.descent);
					g2.drawString(text, start / 2, pos);
					g2.translate(0, PageableText.this.baseline);
				} // of if

				if (PageableText.this.component != null)
				{
				} // of if

				System.out.println("Print page "+pgIx+
								   ", originX="+origin.getX()+
								   ", originY="+origin.getY());

				// Shifts the drawing so this tile's part of the content lands at the page origin.
				g2.translate(-origin.getX(), -origin.getY());

				try
				{
					return pagePrintable.print(g2, pf, pgIx);
				}
				finally
				{
					g2.dispose();
				}
			} // of print[]
		}; // of Printable

	} // of getPrintable[int]

} // of class [PageableText]
