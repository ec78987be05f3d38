package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static unnamed.ScriptRunTest.value;
import static unnamed.ScriptRunTest.waitFor;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tcc.App.TbDesktop;
import tcc.Engine.SymbolTable;
import tcc.GUI.VarInteger;

/**
 * View > Sensors and View > Variables as the main window opens them, while the rules run.
 */
public class ValueTableTest
{
    static final String SCRIPT = String.join("\n",
        "Sensors:",
        "S1, S2",
        "Variables:",
        "group G (x) = (A[], B, C)",
        "xA[3], xB, xC",
        "Seen, Count",
        "Actions:",
        "when S2 = true do Seen = 1",
        "while Count < 50 do Count = +, wait 0.01",
        "");

    static TbDesktop desktop;

    @BeforeAll
    static void start (@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("tables.tcl");
        Files.writeString(file, SCRIPT);
        desktop = new TbDesktop("Tcc");
        new TimeClock().start();
        AppState.runState = new Loop();
        // Errors are not checked here.
        ScriptParser.compileFile(file.toString());
        AppState.runState.start();
        // Run is on from the start, so Count may be at 50 before any table opens. The waits accept
        // that.
        AppState.runState.setEnabled(true);
    }

    @AfterAll
    static void stop () throws Exception
    {
        AppState.runState.quitRequested = true;
        AppState.runState.join(2000);
        desktop.dispose();
    }

    /** Opens a table as View does; it is the window made last. */
    static VariableTable open (byte type) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> desktop.openSymbolWindow(type, false));
        // Relies on openSymbolWindow adding a new window at the end of ToolWindow.windows.
        return (VariableTable) ToolWindow.windows.get(ToolWindow.windows.size() - 1);
    }

    /** The table row showing the named element. */
    static int row (VariableTable t, String name)
    {
        for (int r = 0; r < t.tableModel.getRowCount(); r++)
            if (name.equals(t.tableModel.getValueAt(r, 0)))
                return r;
        // -1 means no row shows that name.
        return -1;
    }

    @Test
    public void tablesFollowTheRulesAndFeedThem () throws Exception
    {
        VariableTable variables = open((byte) 3);
        // The row is found once, so the rows must not move while the rules run.
        int count = row(variables, "Count");
        // The table follows the running script.
        waitFor(() -> ((VarInteger) variables.tableModel.getValueAt(count, 1)).intValue() == 50);

        // A sensor ticked by hand is seen by the rules.
        VariableTable sensors = open((byte) 4);
        int s2 = row(sensors, "S2");
        // It opens showing the value, not the element's index.
        assertEquals(Boolean.FALSE, sensors.tableModel.getValueAt(s2, 1));
        // Table edits go through the event thread, as a click would.
        SwingUtilities.invokeAndWait(() -> sensors.tableModel.setValueAt(Boolean.TRUE, s2, 1));
        waitFor(() -> value(3, "Seen") == 1);
        // S1, the first sensor, stays 0: the tick went to S2 only.
        assertEquals(0, SymbolTable.symbolTypes[4].values[0]);
        // The row is looked up again on every poll.
        waitFor(() -> ((VarInteger) variables.tableModel.getValueAt(row(variables, "Seen"), 1)).intValue() == 1);
    }

    @Test
    public void theIndexedRowsOfAGroupComeBeforeTheRowsAfterIt () throws Exception
    {
        SwingUtilities.invokeAndWait(() -> desktop.openSymbolWindow((byte) 3, false));
        VariableTable variables = (VariableTable) AppStateTest.window("Variable");
        // A[] stands for xA[1] to xA[3]; B and C keep their rows, each listed once
        String[] names = { "A[1]", "A[2]", "A[3]", "B", "C", "Name" };
        for (int r = 0; r < names.length; r++)
            assertEquals(names[r], variables.tableModel.getValueAt(r, 0));
        // a value typed in row C is xC's
        SwingUtilities.invokeAndWait(() -> variables.tableModel.setValueAt("7", 4, 1));
        waitFor(() -> value(3, "xC") == 7);
    }
}
