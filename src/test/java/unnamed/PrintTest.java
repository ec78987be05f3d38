/*
 * Prints a red panel set at (300, 200), away from the page corner, through ComponentPagePrinter
 * with fit to page on. It checks that there is exactly one page and that page 1 is refused. Page 0
 * is then drawn into a white image the size of the page, and a pixel near the bottom right must be
 * red.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/**
 * File > Print of a window without a printer: the pages ComponentPagePrinter gives the print job
 * are drawn into an image.
 */
public class PrintTest
{
    @Test
    public void aWindowAwayFromTheCornerPrintsWholeOnOnePage () throws Exception
    {
        JPanel window = new JPanel();
        window.setBackground(Color.RED);
        window.setBounds(300, 200, 100, 80);
        PageFormat format = new PageFormat();
        ComponentPagePrinter printer = new ComponentPagePrinter(window, format);
        Font font = new Font("Serif", Font.PLAIN, 12);
        printer.setup(null, "CTC1", window.getFontMetrics(font), font);
        // Scales the window to fit, which leaves one page even though the window sits well away
        // from the origin.
        printer.fitToPage(true);
        assertEquals(1, printer.getNumberOfPages());
        // Only page 0 exists, so asking for page 1 throws.
        assertThrows(IndexOutOfBoundsException.class, () -> printer.getPrintable(1));

        BufferedImage page = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.WHITE);
        // White background, so any pixel the window does not cover reads white rather than red.
        g.fillRect(0, 0, page.getWidth(), page.getHeight());
        assertEquals(Printable.PAGE_EXISTS, printer.getPrintable(0).print(g, format, 0));
        // the far corner of the window is on the page
        assertEquals(Color.RED.getRGB(), page.getRGB(page.getWidth() - 20, page.getHeight() - 40));
    }
}
