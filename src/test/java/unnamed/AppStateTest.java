/*
 * Checks AppState's store of settings. A filter level typed into the Filtering window and applied
 * must notify FilterData's observers, then survive a save and a fresh load. Loading beside a
 * damaged or absent store must leave the existing objects in place. The store's name follows the
 * script path with .tcp for .tcl, so each test points load at a script path in the temp folder.
 * MainWindowTest also calls the static helpers window and collect.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tcc.App.FilterData;
import tcc.App.TbDesktop;
import tcc.GUI.PersistGui;
import tcc.GUI.WholeNumberField;

/**
 * The Filtering window whose levels are kept in the store, and a missing or damaged store.
 */
public class AppStateTest
{
    @TempDir
    File dir;

    /**
     * Returns the first window in ToolWindow.windows whose title equals the argument exactly, or
     * null if none is open.
     */
    static ToolWindow window (String title)
    {
        for (int i = 0; i < ToolWindow.windows.size(); i++)
            if (title.equals(((ToolWindow) ToolWindow.windows.get(i)).title))
                return (ToolWindow) ToolWindow.windows.get(i);
        return null;
    }

    /**
     * Searches depth-first in component order, so index 0 of found is the first match met. c
     * itself is never tested, only its descendants.
     */
    static void collect (Container c, Class kind, ArrayList found)
    {
        for (int i = 0; i < c.getComponentCount(); i++)
        {
            Component child = c.getComponent(i);
            if (kind.isInstance(child))
                found.add(child);
            if (child instanceof Container)
                collect((Container) child, kind, found);
        }
    }

    @Test
    public void filterLevelsAppliedAreKeptInTheStore () throws Exception
    {
        TbDesktop.instance = new TbDesktop("Tcc");
        AppState.ctcMaps = new HashMap[4];
        String script = new File(dir, "layout.tcl").getPath();
        AppState.load(script);

        // Configure > Filtering: a level typed in and applied reaches FilterData.setLevel
        FilterWindow.showWindow(false, "Input Filtering");
        ToolWindow filter = window("Input Filtering");
        ArrayList fields = new ArrayList();
        collect(filter.getContentPane(), WholeNumberField.class, fields);
        ((WholeNumberField) fields.get(0)).setText("55");
        // An array, so the observer lambda, which may capture only effectively final locals, can
        // set it.
        final boolean[] told = { false };
        AppState.filterData.addObserver((o, arg) -> told[0] = true);
        ArrayList buttons = new ArrayList();
        collect(filter.getContentPane(), JButton.class, buttons);
        ((JButton) buttons.get(0)).doClick();
        assertTrue(told[0]);
        assertEquals(55, AppState.filterData.level[0]);

        // the store keeps the levels (StartExitTest runs Exit and the next start)
        AppState.save(new PersistGui(new JButton()));
        // A new FilterData before reloading shows that the 55 is read back from the store rather
        // than kept in memory.
        AppState.filterData = new FilterData();
        AppState.load(script);
        assertEquals(55, AppState.filterData.level[0]);
    }

    @Test
    public void aMissingOrUnreadableStoreStartsWithWhatIsThere () throws Exception
    {
        AppState.ctcMaps = new HashMap[4];
        FilterData filter = AppState.filterData;
        HashSet names = AppState.windowNames;
        // The damaged store sits under the .tcp name that loading bad.tcl looks for.
        FileWriter out = new FileWriter(new File(dir, "bad.tcp"));
        out.write("not a store");
        out.close();
        AppState.load(new File(dir, "bad.tcl").getPath());
        // assertSame checks for the same objects, not equal ones: a load that fails keeps what was
        // there.
        assertSame(filter, AppState.filterData);
        assertSame(names, AppState.windowNames);
        assertEquals(null, AppState.persistentData.get("hwConfig"));

        AppState.load(new File(dir, "none.tcl").getPath());
        assertSame(filter, AppState.filterData);
        AppState.save(new PersistGui(new JButton()));
        assertTrue(new File(dir, "none.tcp").canRead());
    }
}
