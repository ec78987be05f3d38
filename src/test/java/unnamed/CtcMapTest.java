/*
 * Checks that the example map survives each Save As format and that the map parser keeps going
 * past bad lines. describe turns each cell of the four panels, plus each panel's title and
 * colours, into strings in a sorted set, so two loads compare with one equals. Between saving and
 * reopening, handlers is called again so the reopened map fills new handlers and map slots, not
 * the ones just written out.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tcc.App.PersistentData;
import tcc.GUI.CtcCell;
import tcc.GUI.TraceOutput;

/** The CTC map files: File > Open and File > Save As of .ctc, .tcp and .tcg. */
public class CtcMapTest
{
    /**
     * Runs before each test and is also called directly mid-test. The four handlers match the four
     * map slots, indexed 0 to 3.
     */
    @BeforeEach
    public void handlers ()
    {
        // As TbDesktop.main makes them.
        AppState.ctcMaps = new HashMap[4];
        AppState.handlers = new Handler[4];
        for (int i = 0; i < 4; i++)
            AppState.handlers[i] = new Handler(i);
    }

    /** Every cell of every panel, with what the files keep of it, in a fixed order. */
    private static TreeSet describe ()
    {
        // A TreeSet orders the strings, so the comparison does not depend on HashMap iteration
        // order.
        TreeSet set = new TreeSet();
        for (int p = 0; p < 4; p++)
        {
            HashMap map = AppState.ctcMaps[p];
            HashMap blocks = (HashMap) map.get("allBlocks");
            for (Iterator i = map.values().iterator(); i.hasNext(); )
            {
                Object o = i.next();
                // Maps also hold entries that are not cells, such as Title and allBlocks; these
                // are skipped.
                if (!(o instanceof CtcCell))
                    continue;
                CtcCell c = (CtcCell) o;
                String text = c.defaultMsg == null ? "" : c.defaultMsg.getText() + "/"
                    + c.defaultMsg.getSize() + "/" + c.defaultMsg.getPos() + "/" + c.defaultMsg.getTextColor();
                Object block = null;
                if (blocks != null)
                    for (Iterator b = blocks.entrySet().iterator(); b.hasNext(); )
                    {
                        Map.Entry e = (Map.Entry) b.next();
                        // A block is matched by identity with the cell's block key. A block with a
                        // null name is reported as anonymous, and a cell in no listed block as
                        // null.
                        if (e.getKey() == c.block)
                            block = e.getValue() == null ? "anonymous" : e.getValue();
                    }
                // No line colour is written as black, and painted black either way.
                Color colour = c.getDefaultLineColor() == null ? Color.black : c.getDefaultLineColor();
                set.add(p + ":" + c.id + " " + Integer.toHexString(c.lines) + " " + colour + " " + text + " " + block);
            }
            set.add(p + ":" + map.get("Title") + " " + map.get("background") + " " + map.get("gridColour"));
        }
        return set;
    }

    @Test
    public void savedFormatsOpenToTheSameMap (@TempDir Path dir) throws Exception
    {
        new CtcMapParser(new FileReader("examples/map.ctc"));
        TreeSet shipped = describe();
        assertTrue(shipped.contains("0:3,1 20 java.awt.Color[r=0,g=0,b=0]  Headshunt"), shipped.toString());
        assertTrue(shipped.contains("0:6,3 80 java.awt.Color[r=0,g=0,b=0] Spur/64/36/java.awt.Color[r=255,g=0,b=0] null"),
            shipped.toString());

        // Save As "CTC as text", then File > Open of it.
        StringWriter text = new StringWriter();
        // Constructing the writer writes all panels to the text.
        new CtcWriter(text);
        handlers();
        new CtcMapParser(new StringReader(text.toString()));
        assertEquals(shipped, describe(), text.toString());

        // Save As "CTC contents", then File > Open of the .tcp, as SaveDialog and TbDesktop do.
        File tcp = dir.resolve("map.tcp").toFile();
        PersistentData ctcFile = new PersistentData(tcp);
        // The whole four-map array goes under the CTC key and comes back as a HashMap[], which
        // setCells installs handler by handler.
        ctcFile.put("CTC", AppState.ctcMaps);
        ctcFile.save();
        handlers();
        HashMap[] newCells = (HashMap[]) new PersistentData(tcp).get("CTC");
        for (int loc = 0; loc < 4; loc++)
            AppState.handlers[loc].setCells(newCells[loc]);
        assertEquals(shipped, describe());

        // Save As "CTC track groups".
        ByteArrayOutputStream groups = new ByteArrayOutputStream();
        // The groups listing is not reopened; only its heading and some of its cells are checked.
        CtcFrame.dumpBlocks(new PrintStream(groups));
        String tcg = groups.toString();
        assertTrue(tcg.startsWith("CTC panel 1"), tcg);
        assertTrue(tcg.contains("3,1") && tcg.contains("6,2") && tcg.contains("7,2"), tcg);
    }

    @Test
    public void parserReportsErrorsAndReadsOn () throws Exception
    {
        // Cleared so the checks see only this parse's messages.
        TraceOutput.instance.setText("");
        // Holds four faults: an unknown keyword, a colour that is not hex, cell co-ordinates with
        // no comma, and a CTC number that is not a number. Each is reported, some with a line
        // counted from 1, while later lines still load.
        new CtcMapParser(new StringReader(
            "DEFCOLOUR red ff00zz\n"
            + "CTC 1 \"One\"\n"
            + "SIGNAL 4\n"
            + "CELL 2,2 LINE 11\n"
            + "CELL 5 LINE 11\n"
            + "CTC x \"Bad\"\n"
            + " FONT small 0 Arial 0.2\n"
            + "CELL 3,3 LINE 88\n"
            + "CTC 2 \"Two\"\n"
            + "CELL 4,4 LINE 88\n"));
        String log = TraceOutput.instance.getText();
        assertTrue(log.contains("Unknown keyword at line 3: signal"), log);
        assertTrue(log.contains("Invalid CTC number"), log);
        assertTrue(log.contains("Invalid colour at line 1"), log);
        assertTrue(log.contains("Missing comma in cell co-ordinates at line 5"), log);

        Handler one = AppState.handlers[0];
        assertEquals("One", one.cells.get("Title"));
        assertEquals(0x11, one.getCell(1, 1).lines);
        assertNull(one.getCell(2, 2));
        // CTC 2's cell 4,4 lands in the second handler as getCell(3, 3).
        assertNotNull(AppState.handlers[1].getCell(3, 3));
    }

    @Test
    public void noColourAndEmptyBlocksAreKept () throws Exception
    {
        // BLOCK "Spare" has no cells; BLOCK "Platform" takes the next cell.
        new CtcMapParser(new StringReader(
            "DEFCOLOUR none 0\n"
            + "CTC 1 \"One\"\n"
            + "LINECOLOUR none\n"
            + "CELL 1,1 LINE 88 TEXT \"A\" COLOUR none\n"
            + "BLOCK \"Spare\"\n"
            + "BLOCK \"Platform\"\n"
            + "CELL 2,1 LINE 88\n"));
        // Colour 0 is the one CtcWriter gives a cell without a colour.
        assertNull(AppState.handlers[0].getCell(0, 0).getDefaultLineColor());

        StringWriter text = new StringWriter();
        new CtcWriter(text);
        String saved = text.toString();
        // The colourless cell's TEXT ends its line, so no COLOUR clause is written for it.
        assertTrue(saved.contains("TEXT \"A\"" + System.lineSeparator()), saved);
        assertTrue(saved.indexOf("CELL 2,1 LINE 88") > saved.indexOf("BLOCK \"Platform\""), saved);
    }
}
