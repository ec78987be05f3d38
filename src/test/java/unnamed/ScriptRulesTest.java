package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.ScriptRunTest.start;
import static unnamed.ScriptRunTest.value;
import static unnamed.ScriptRunTest.waitFor;

import java.awt.Color;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tcc.Engine.SymbolTable;

/**
 * Rules whose values or jumps sit at the edges: negative bit operands, an address of an array
 * element indexed by a variable, if blocks too long for a one-byte jump, a structure pointer gone
 * bad in a condition; and the symbol table's colours and constant masks.
 */
public class ScriptRulesTest
{
    /**
     * Each group ends by moving Done on (0 to 3), so the groups run one after another, each once.
     */
    static final String SCRIPT = String.join("\n",
        "Constants:",
        "Mask = 3 : 2 : 4",
        "Variables:",
        "A, B, C, D, E, Idx, Pa, Pb, Done, Mid, Far, Z1, Z2, Ptr, Bad, Count",
        "Arr[3]",
        "struct (len, spd) = (TrainA, TrainB)",
        "Actions:",
        "when Done = 0 do A = 5, A = ~, B = 9, B = ~, C = A, C &= B, D = A, D |= 1, E = A, E ^= 1,"
            + " Idx = 2, Pa = &Arr[Idx], Pb = &Arr[0],"
            + " $draw message (1, 1, 1) = \"gray\", $colour message (1, 1, 1) = LtGray, Done = 1",
        // jumps of 28 and 156 actions: 128 and 256 do not fit a signed byte
        "when Done = 1 do",
        "  if Done = 2 then",
        "    " + String.join(", ", Collections.nCopies(27, "Z1 = 1")),
        "  endif",
        "  Mid = 1",
        "  if Done = 2 then",
        "    " + String.join(", ", Collections.nCopies(155, "Z2 = 1")),
        "  endif",
        "  Far = 1, Done = 2",
        "when Done = 2 do Ptr = &TrainA, *Ptr = 720896, Done = 3",
        "when Ptr.spd = 5 do Bad = 1",
        "always do Count = +",
        "");

    static Loop loop;

    @BeforeAll
    static void compile (@TempDir Path dir) throws Exception
    {
        // start writes the script, compiles it with no errors allowed and starts the loop. The
        // loop is shared by the one test here.
        loop = start(dir.resolve("rules.tcl"), SCRIPT);
    }

    @AfterAll
    static void stop () throws Exception
    {
        loop.quitRequested = true;
        // join waits at most 2 s and does not fail if the loop is still alive.
        loop.join(2000);
    }

    static long raw (String name)
    {
        // Unlike value, this keeps the stored long as it is, with no 32-bit mask. Type 3 holds the
        // script's variables.
        Block b = SymbolTable.symbolTypes[3];
        // An unknown name gives index -1 and an ArrayIndexOutOfBoundsException.
        return b.values[b.elements.indexOf(name)];
    }

    @Test
    public void rulesRunPastTheEdges () throws Exception
    {
        loop.setEnabled(true);                      // Run
        waitFor(() -> value(3, "Done") == 3);

        // ~5 & ~9, ~5 | 1 and ~5 ^ 1 keep no high bits, so they are no pointers or times
        assertEquals(0xFFFFFFF2L, raw("C"));
        // ~5 is 0xFFFFFFFA and ~9 is 0xFFFFFFF6, so C is 0xFFFFFFF2. Setting or flipping bit 0 of
        // 0xFFFFFFFA gives 0xFFFFFFFB.
        assertEquals(0xFFFFFFFBL, raw("D"));
        assertEquals(0xFFFFFFFBL, raw("E"));
        // the address is the array's, at the index as compiled (Idx is 0 then)
        assertEquals(raw("Pb"), raw("Pa"));
        // LtGray is expected as (192, 192, 192), the value of java.awt.Color.lightGray.
        assertEquals(new Color(192, 192, 192), AppState.handlers[0].getCell(0, 0).currentMsg.getTextColor());

        // both if bodies are skipped or passed, and the group goes on
        assertEquals(0, value(3, "Z1"));
        // Mid is set only if the 28-action jump lands just past the first endif.
        assertEquals(1, value(3, "Mid"));
        // Far checks the 156-action jump in the same way.
        assertEquals(1, value(3, "Far"));

        // Ptr.spd now reads through a slot naming no table: false, and the rules keep running
        long count = value(3, "Count");
        // Count grows on every pass, so more than ten more passes show the loop went past the bad
        // condition.
        waitFor(() -> value(3, "Count") > count + 10);
        assertTrue(loop.isAlive());
        assertEquals(0, value(3, "Bad"));

        // Mask = 3 : 2 : 4 keeps 4 bits from bit 2
        Block constants = SymbolTable.symbolTypes[1];
        // Four bits from bit 2: 0xF << 2 = 0x3C.
        assertEquals(0x3C, SymbolTable.masks.get(constants.elements.indexOf("Mask")));
    }
}
