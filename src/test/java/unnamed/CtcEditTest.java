package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import tcc.App.TbDesktop;
import tcc.GUI.CtcPallette;
import tcc.GUI.CtcPane;
import tcc.GUI.TraceOutput;

/** View > Tracks: the palette's tools edit an open CTC panel, and the edits are saved. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CtcEditTest
{
    static Handler one;
    static CtcPane board;
    static CtcPallette tools;

    /**
     * Runs once. The ordered tests share one panel, and each builds on the edits before it.
     */
    @BeforeAll
    public static void open () throws Exception
    {
        TbDesktop.instance = new TbDesktop("Tcc");
        TbDesktop.instance.setSize(850, 560);
        TbDesktop.instance.setVisible(true);
        AppState.runState = new Loop();
        AppState.ctcMaps = new HashMap[4];
        AppState.handlers = new Handler[4];
        for (int i = 0; i < 4; i++)
            AppState.handlers[i] = new Handler(i);
        new CtcMapParser(new StringReader("CTC 1 \"Edit\"\nCELL 1,1 LINE 88\nCELL 2,1 LINE 88\n"));
        // Windows are created on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            CtcFrame.open(false, "CTC1", true);
            CtcFrame.open(false, "Tracks", false);
        });
        one = AppState.handlers[0];
        board = one.getPane();
        // The palette is found among the open windows by the type of its pane.
        for (int i = 0; i < ToolWindow.windows.size(); i++)
            if (ToolWindow.windows.get(i) instanceof CtcFrame
                && CtcFrame.getPane((CtcFrame) ToolWindow.windows.get(i)) instanceof CtcPallette)
                tools = (CtcPallette) CtcFrame.getPane((CtcFrame) ToolWindow.windows.get(i));
    }

    /** A left press at the centre of a cell, counted from 1, while the rules are halted. */
    private static void press (CtcPane pane, int col, int row) throws Exception
    {
        // Cells count from 1, pixels from 0. With a column width of 20, col 4 gives x = 3*20 + 10
        // = 70.
        MouseEvent e = new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
            (col - 1) * pane.getColWidth() + pane.getColWidth() / 2,
            (row - 1) * pane.getRowHeight() + pane.getRowHeight() / 2, 1, false, MouseEvent.BUTTON1);
        // Dispatched on the event thread and waited for, so the edit is finished before the
        // asserts.
        SwingUtilities.invokeAndWait(() -> pane.dispatchEvent(e));
    }

    private static String save ()
    {
        StringWriter text = new StringWriter();
        new CtcWriter(text);
        return text.toString();
    }

    @Test
    @Order(1)
    public void paletteToolsEditThePanel () throws Exception
    {
        // A click while halted is logged through Loop.execute.
        press(board, 4, 3);
        assertTrue(TraceOutput.instance.getText().contains("$Left_Mouse=(4,3,1)"));

        press(tools, 1, 1);             // straight track
        press(board, 3, 3);
        assertEquals(0x11, one.getCell(2, 2).lines);

        press(tools, 1, 4);             // colour
        press(board, 3, 3);
        assertEquals(Color.green, one.getCell(2, 2).defaultLineColor);

        press(tools, 2, 4);             // text, typed into the TextOptionsPanel it opens
        TextOptionsPanel.textField.setText("Depot");
        press(board, 5, 5);
        assertEquals("Depot", one.getCell(4, 4).defaultMsg.getText());

        // Blocks: a block emptied by the tool is dropped, and the next cell starts a listed one.
        press(tools, 2, 5);
        press(board, 1, 1);
        press(board, 1, 1);
        press(board, 2, 1);

        // Kept: Save As "CTC as text" writes every edit.
        String saved = save();
        assertTrue(saved.contains("CELL 3,3 LINE 11"), saved);
        assertTrue(saved.contains("CELL 5,5 TEXT \"Depot\""), saved);
        // Cell 2,1 is written after the block line, which shows it was listed in B1.
        assertTrue(saved.indexOf("BLOCK B1") >= 0 && saved.indexOf("CELL 2,1 LINE 88") > saved.indexOf("BLOCK B1"), saved);
    }

    /**
     * Depth first. The second call repeats the search only after the first has found the button.
     */
    private static JButton button (Container c, String text)
    {
        for (Component k : c.getComponents())
        {
            if (k instanceof JButton && text.equals(((JButton) k).getText()))
                return (JButton) k;
            if (k instanceof Container && button((Container) k, text) != null)
                return button((Container) k, text);
        }
        return null;
    }

    @Test
    @Order(2)
    public void colourDialogAndNewBlocksKeepTheirCells () throws Exception
    {
        // The colour chooser opened by the colour tool, answered after another tool is taken.
        press(tools, 1, 4);
        // A second press on the colour tool, already selected, opens the chooser.
        press(tools, 1, 4);
        assertTrue(tools.dialog.isVisible());
        tools.colorChooser.setColor(Color.blue);
        // Another tool is taken before OK is clicked. The chosen colour still applies when the
        // colour tool is used later.
        press(tools, 1, 1);
        SwingUtilities.invokeAndWait(() -> button(tools.dialog, "OK").doClick());
        press(board, 6, 6);
        // The straight tool, taken while the dialog was open, is the tool that acts.
        assertEquals(0x11, one.getCell(5, 5).lines);
        press(tools, 1, 4);
        press(board, 6, 6);
        assertEquals(Color.blue, one.getCell(5, 5).defaultLineColor);

        // Cell 1,1 moved into block B1 leaves its own block empty; a block made next keeps its cell.
        press(tools, 2, 5);
        press(board, 1, 1);
        press(tools, 1, 1);
        press(tools, 2, 5);
        press(board, 2, 1);
        press(board, 1, 1);
        press(tools, 1, 1);
        press(tools, 2, 5);
        press(board, 6, 6);
        String saved = save();
        assertTrue(saved.contains("CELL 6,6 LINE 11"), saved);
    }

    @Test
    @Order(3)
    public void printedPanelShowsItsLabels () throws Exception
    {
        // As ToolWindow.print paints the panel for the print job, after the screen has.
        BufferedImage page = new BufferedImage(board.getWidth(), board.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> {
            board.paint(page.createGraphics());
            ((ToolWindow) board.win).printing = true;
            board.paint(page.createGraphics());
            ((ToolWindow) board.win).printing = false;
        });
        // Row 8's label, where no cell is drawn.
        boolean label = false;
        // Scans the left half of the first column in row 8 (0-based row 7), past a 2-pixel margin.
        // Any non-white pixel counts as the label.
        for (int x = 2; x < board.getColWidth() / 2; x++)
            for (int y = 7 * board.getRowHeight() + 2; y < 7 * board.getRowHeight() + board.getRowHeight() / 2; y++)
                label |= page.getRGB(x, y) != Color.white.getRGB();
        assertTrue(label);
    }
}
