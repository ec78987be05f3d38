/*
 * Runs CTC statements through the rule engine: a temporary script is compiled, the example map
 * loaded, panel CTC1 opened and the Loop started. The tests then read handler 0's cells as the
 * rules change them. Script co-ordinates are (column, row, panel) from 1, while getCell takes
 * column and row from 0, so (6, 2, 1) is getCell(5, 1). The tests run in order because they share
 * one loop and one panel. Later tests fire rules with press and poll with waitFor, since rules act
 * on the loop's thread.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static unnamed.ScriptRunTest.value;
import static unnamed.ScriptRunTest.waitFor;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import tcc.App.TbDesktop;
import tcc.GUI.CtcPane;
import tcc.GUI.TraceOutput;

/** The script's CTC statements and mouse conditions on an open CTC1 panel. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CtcScriptTest
{
    static Handler one;
    static CtcPane pane;

    @BeforeAll
    public static void start () throws Exception
    {
        File script = File.createTempFile("ctc", ".tcl");
        script.deleteOnExit();
        FileWriter w = new FileWriter(script);
        // The Step = 0 rule sets Step last, so Step = 1 means the whole group has run. The
        // right-mouse rule matches columns 1 to 4 of row 2.
        w.write("Variables:\nImg, Step, Other, Tall, Third, Slot\nActions:\n"
            + "when Step = 0 do $colourtrack (1, 2, 1) = Red, $colourblock (6, 2, 1) = Blue,"
            + " $switch (4, 2, 1) = 1, $draw message (1, 1, 1) = \"Ready\", $colour message (6, 3, 1) = Green,"
            + " Img = $draw image (6, 2, 1) = \"examples/loco.png\", $move image Img -> (7, 2, 1),"
            + " Other = $draw image (1, 1, 2) = \"examples/loco.png\", Step = 1\n"
            + "when $left_mouse = (3, 1, 1) do $draw message (5, 5, 1) = \"left\"\n"
            + "when $right_mouse = (1-4, 2, 1) do $erase message (1, 1, 1), $erase image Img\n"
            + "when $left_mouse = (9, 9, 1) do $draw message (0, 9, 1) = \"off\", $draw message (9, 9, 1) = \"on\"\n"
            + "when $left_mouse = (9, 10, 1) do $draw message (5, 9, 1) = \"x\","
            + " Tall = $draw image (5, 9, 1) = \"examples/loco.png\" size 1 * 2, $move image Tall -> (5, 10, 1),"
            + " $draw message (9, 10, 1) = \"tall\"\n"
            + "when $left_mouse = (8, 9, 1) do Third = $draw image (6, 2, 1) = \"examples/loco.png\", Slot = 2,"
            + " $move image Third -> [Slot]\n");
        w.close();
        // In the order TbDesktop.main takes: main window, engine, CTC handlers, script; then
        // File > Open of the example map and View > CTC1.
        TbDesktop.instance = new TbDesktop("Tcc");
        TbDesktop.instance.setSize(850, 560);
        TbDesktop.instance.setVisible(true);
        AppState.runState = new Loop();
        AppState.ctcMaps = new HashMap[4];
        AppState.handlers = new Handler[4];
        for (int i = 0; i < 4; i++)
            AppState.handlers[i] = new Handler(i);
        // compileFile returns the error count, which must be zero.
        assertEquals(0, ScriptParser.compileFile(script.getPath()));
        new CtcMapParser(new FileReader("examples/map.ctc"));
        SwingUtilities.invokeAndWait(() -> CtcFrame.open(false, "CTC1", true));
        one = AppState.handlers[0];
        pane = one.getPane();
        // Started and enabled so the rules are evaluated; stop asks the loop to quit.
        AppState.runState.start();
        AppState.runState.setEnabled(true);
    }

    @AfterAll
    public static void stop ()
    {
        AppState.runState.quitRequested = true;
    }

    private static void press (int col, int row, int button) throws Exception
    {
        // Button 1 gets the left-button mask; any other number gets the right-button mask.
        int mask = button == 1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
        // The press lands five pixels inside the cell's top-left corner: column 3, row 1 gives x =
        // 2 × column width + 5 and y = 5.
        MouseEvent e = new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0, mask,
            (col - 1) * pane.getColWidth() + 5, (row - 1) * pane.getRowHeight() + 5, 1, false, button);
        // The event is dispatched on the event thread and waited for, so the pane has handled the
        // press when press returns. The rule it triggers still runs later.
        SwingUtilities.invokeAndWait(() -> pane.dispatchEvent(e));
    }

    @Test
    @Order(1)
    public void statementsChangeTheOpenPanel () throws Exception
    {
        waitFor(() -> value(3, "Step") == 1);       // the group's last statement
        assertEquals(Color.red, one.getCell(0, 1).highlightColor);
        // Colouring the block at (6, 2) colours both its cells, (6, 2) and (7, 2).
        assertEquals(Color.blue, one.getCell(5, 1).highlightColor);
        assertEquals(Color.blue, one.getCell(6, 1).highlightColor);
        assertEquals(0x90, one.getCell(3, 1).getVisibleLines() & 0xff);
        assertEquals("Ready", one.getCell(0, 0).currentMsg.getText());
        assertEquals(Color.green, one.getCell(5, 2).currentMsg.getTextColor());
        ImageCommand img = ImageCommand.byNumber(1);
        // Img was drawn at (6, 2) and then moved to (7, 2), leaving the first cell empty.
        assertNull(one.getCell(5, 1).getImage());
        assertSame(img, one.getCell(6, 1).getImage());
        // The image on panel 2 finishes loading with no panel open.
        ImageCommand.byNumber(2).actionPerformed(null);
        assertSame(ImageCommand.byNumber(2), AppState.handlers[1].getCell(0, 0).getImage());
    }

    @Test
    @Order(2)
    public void clicksSatisfyMouseConditions () throws Exception
    {
        // A right press at (3, 1) must not fire the left-mouse rule, so after 200 ms cell (5, 5)
        // is still absent.
        press(3, 1, 3);
        Thread.sleep(200);
        assertNull(one.getCell(4, 4));
        press(3, 1, 1);
        waitFor(() -> one.getCell(4, 4) != null);
        assertEquals("left", one.getCell(4, 4).currentMsg.getText());
        // (2, 2) lies in columns 1-4 of row 2, so the right press erases the message at (1, 1) and
        // the image Img.
        press(2, 2, 3);
        waitFor(() -> one.getCell(6, 1).getImage() == null);
        assertNull(one.getCell(0, 0).currentMsg);
    }

    @Test
    @Order(3)
    public void statementsAtTheEdgesAndByImageNumber () throws Exception
    {
        // Column 0 has no cell; the rule goes on.
        press(9, 9, 1);
        // The wait is on cell (9, 9), which is drawn only by the statement after the column-0 one.
        waitFor(() -> one.getCell(8, 8) != null);
        assertEquals("on", one.getCell(8, 8).currentMsg.getText());

        // A two-row image moved onto the last row.
        TraceOutput.instance.setText("");
        press(9, 10, 1);
        // The "tall" message at (9, 10) is the rule's last statement, so once that cell exists the
        // two-row image has been moved to row 10.
        waitFor(() -> one.getCell(8, 9) != null);
        assertSame(ImageCommand.byNumber((int) value(3, "Tall")), one.getCell(4, 9).getImage());
        assertFalse(TraceOutput.instance.getText().contains("dereferenced bad value"), TraceOutput.instance.getText());

        // Image number only, to the second cell of its block.
        press(8, 9, 1);
        waitFor(() -> one.getCell(6, 1).getImage() != null);
        assertSame(ImageCommand.byNumber((int) value(3, "Third")), one.getCell(6, 1).getImage());
        assertNull(one.getCell(5, 1).getImage());
    }
}
