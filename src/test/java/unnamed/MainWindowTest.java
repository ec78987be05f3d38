package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JRadioButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tcc.App.MyMenu;
import tcc.App.TbDesktop;
import tcc.Engine.SymbolTable;
import tcc.GUI.TraceOutput;
import tcc.GUI.VarInteger;
import tcc.Help.HelpWindow;

/**
 * The main window's own jobs on a script with a fault: Log and Logging, Refresh, Help.
 */
public class MainWindowTest
{
    /**
     * Static, so one folder holds the script and log for the whole class.
     */
    @TempDir
    static File dir;

    static int errors;

    @BeforeAll
    public static void start () throws Exception
    {
        File script = new File(dir, "faulty.tcl");
        FileWriter out = new FileWriter(script);
        out.write("Variables:\nCount, Pos\nActions:\nwhen Count = do Count = 1\n");
        out.close();
        // the log goes to tcc.log in the temp folder, not the working folder
        TraceOutput.logWriter = new FileWriter(new File(dir, "tcc.log"));
        AppState.runState = new Loop();
        TbDesktop.instance = new TbDesktop("Tcc");
        // Kept for the test; compiling a faulty script opens the Log window.
        errors = ScriptParser.compileFile(script.getPath());
    }

    static void choose (String menu, String item)
    {
        // doClick(0) fires the item at once, with no pressed delay.
        TbDesktop.instance.menuBar.findMenu(menu).findItem(item).doClick(0);
    }

    @Test
    public void logShowsTheErrorsAndLoggingSetsTheLoopTraceLevel () throws Exception
    {
        assertTrue(errors > 0);
        assertNotNull(AppStateTest.window("Log"));
        assertTrue(TraceOutput.instance.getText().contains("line 4"));

        choose("Configure", "Logging");
        ArrayList radios = new ArrayList();
        AppStateTest.collect(AppStateTest.window("Log config").getContentPane(), JRadioButton.class, radios);
        ((JRadioButton) radios.get(3)).doClick(0);
        assertEquals(4, Loop.traceFlags);

        // on Exit the text goes to tcc.log
        TraceOutput.close();
        assertTrue(new String(Files.readAllBytes(new File(dir, "tcc.log").toPath())).contains("line 4"));
    }

    @Test
    public void refreshShowsTheValuesInAnOpenTable ()
    {
        // Type 3 opens the Variable table.
        TbDesktop.instance.openSymbolWindow((byte) 3, false);
        VariableTable table = (VariableTable) AppStateTest.window("Variable");
        int row = ValueTableTest.row(table, "Pos");
        // Set straight in the symbol table; the open table shows it only after Refresh.
        SymbolTable.symbolTypes[3].values[SymbolTable.symbolTypes[3].elements.indexOf("Pos")] = 42;
        choose("File", "Refresh");
        assertEquals(42, ((VarInteger) table.tableModel.getValueAt(row, 1)).value);
    }

    @Test
    public void helpMenuOpensEachPage ()
    {
        String[][] pages = { { "Index", "index.html" }, { "Menus", "menus.html" }, { "about", "about.html" } };
        for (int i = 0; i < pages.length; i++)
        {
            // the Help menu is the last on the bar, kept in helpMenu
            TbDesktop.helpMenu.findItem(pages[i][0]).doClick(0);
            // the page loads in the background
            for (int wait = 0; wait < 50 && !shows(pages[i][1]); wait++)
                AppState.sleep(100);
            assertTrue(shows(pages[i][1]), pages[i][1]);
        }
    }

    @Test
    public void menusAreFoundPastTheButtonsAndMadeFromALabelAlone ()
    {
        // Help comes after the Step, Reset and Run buttons on the bar
        assertSame(TbDesktop.helpMenu, TbDesktop.instance.menuBar.findMenu("Help"));
        // an item with no accelerator, target or tooltip
        MyMenu menu = new MyMenu(new Object[][] { { "Text" }, { "Print" } }, TbDesktop.instance.menuListener, null);
        // The first row gives the menu's label only, so item 0 is "Print".
        assertEquals("Print", menu.getItem(0).getText());
    }

    static boolean shows (String page)
    {
        // The page has loaded once its URL ends in tcc/Help/ and the page's name.
        return HelpWindow.instance.page.getPage().toString().endsWith("tcc/Help/" + page);
    }
}
