/*
 * Compiles a script and runs it on a Loop thread, then reads the results straight from
 * SymbolTable. start, value and waitFor are static so other tests can reuse them. The loop is
 * built once in @BeforeAll and stopped in @AfterAll. The test then drives it: Run, a full check of
 * values, Reset, and one Step pass.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tcc.Engine.SymbolTable;

/**
 * A script compiled as TbDesktop.main does and run by Loop (Run, Step, Reset).
 */
public class ScriptRunTest
{
    // The last line has no line break: the lexer ends it before the end of the file.
    static final String SCRIPT = String.join("\n",
        "Controls:",
        "Horn",
        "SmartCabs: Cab1, Cabs[2]",
        "Variables:",
        "A, B, C, D, E, F, G, H, I, J, K, L, M, N",
        "Arr[3]",
        "Idx, Ptr, Res, Step, Done, Rn, Lp, Ss, Tm, Pulsed",
        "struct (len, spd) = (TrainA, TrainB)",
        "Actions:",
        "when Done = 0 do A = 5, B = 7, C = 20, D = 20, E = 20, F = 20, G = 20, H = 12, I = 12,"
            + " J = 12, K = 12, L = 3, M = 9, Done = 1",
        "when Done = 1 do A += 3, B -= 2, C *= 3, D /= 4, E %= 50, F #= 6, G =max 15, H &= 10,"
            + " I |= 3, J ^= 5, K = ~, L = +, M = 2 -, N = M",
        "when Done = 1 do Idx = 3, Arr[Idx] = 33, Ptr = &TrainB, Ptr.spd = 44,"
            + " Cab1 = 30 (forward, momentum_3), Cabs[2] = 40 (reverse, brake_on)",
        "when Done = 1 do Rn = $random 5, $session = 0:01, Ss = $session, Tm = $time",
        "always do Lp = $loops",
        "when A >= 8 and B < 6 or A < 0 do",
        "  if A > 8 then",
        "    Res = 1",
        "  elseif A <> 7, B <= 5 then",
        "    Res = 2",
        "  else",
        "    Res = 3",
        "  endif",
        "  Step = 1, wait 0.3, Horn = pulse 0.2",
        "  $draw message (1, 1, 1) = \"A=@A arr @Arr[Idx] spd @TrainB.spd.\", Step = 2",
        "while Horn = 1 do Pulsed = 1");

    /**
     * Shared by compile, the test and stop, so it is static.
     */
    static Loop loop;

    @BeforeAll
    static void compile (@TempDir Path dir) throws Exception
    {
        // seeded: the first draw below 5 is 3
        RandomValue.random = new Random(2);
        loop = start(dir.resolve("run.tcl"), SCRIPT);
    }

    /** Compiles the script as the program does, with its four CTC handlers, and starts the rules loop. */
    static Loop start (Path file, String script) throws Exception
    {
        // The script is written to disk first because compileFile reads it by path.
        Files.writeString(file, script);
        new TimeClock().start();
        Loop loop = new Loop();
        // The loop is placed in AppState before compiling, and the other tests read it back from
        // there.
        AppState.runState = loop;
        // compileFile returns the number of errors, so any fault in the script fails setup here.
        assertEquals(0, ScriptParser.compileFile(file.toString()));
        // Four slots, 0 to 3. The message drawn by the script lands in handlers[0], cell (0, 0).
        AppState.ctcMaps = new HashMap[4];
        AppState.handlers = new Handler[4];
        for (byte i = 0; i < 4; i++)
            AppState.handlers[i] = new Handler(i);
        // The thread starts with the rules disabled. Nothing runs until setEnabled(true).
        loop.start();
        return loop;
    }

    @AfterAll
    static void stop () throws Exception
    {
        loop.quitRequested = true;
        loop.join(2000);
    }

    /**
     * The stored value is masked to 32 unsigned bits. For example, K = ~12 is stored as -13 and
     * reads as 0xFFFFFFF3. Types 3, 5 and 6 hold variables, controls and smart cabs. Names may be
     * indexed or dotted, such as "Arr[3]" or "TrainB.spd".
     */
    static long value (int type, String name)
    {
        Block b = SymbolTable.symbolTypes[type];
        return b.values[b.elements.indexOf(name)] & 0xFFFFFFFFL;
    }

    /**
     * Polls every 10 ms for up to 500 tries, about 5 s, then asserts once more, so a condition
     * that never holds fails instead of hanging.
     */
    static void waitFor (BooleanSupplier test) throws InterruptedException
    {
        for (int i = 0; i < 500 && !test.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(test.getAsBoolean());
    }

    @Test
    public void runStepAndResetDriveTheRules () throws Exception
    {
        loop.setEnabled(true);                      // Run
        // Step becomes 2 only after the 0.3 s wait and the pulse, so every earlier group has run
        // by then.
        waitFor(() -> value(3, "Step") == 2);

        // Worked values: C is 20 * 3 = 60, D is 20 / 4 = 5, H is 12 & 10 = 8, J is 12 ^ 5 = 9, L
        // is 3 + 1 = 4, M is 9 - 2 = 7.
        long[] expected = {8, 5, 60, 5, 10, 2, 15, 8, 15, 9, 0xFFFFFFF3L, 4, 7, 7};
        String names = "ABCDEFGHIJKLMN";
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], value(3, names.substring(i, i + 1)), names.substring(i, i + 1));

        assertEquals(33, value(3, "Arr[3]"));
        assertEquals(44, value(3, "TrainB.spd"));
        // A is 8, so A > 8 fails. The elseif holds because 8 <> 7 and 5 <= 5.
        assertEquals(2, value(3, "Res"));
        assertEquals(1, value(3, "Pulsed"));
        assertEquals(0, value(5, "Horn"));
        assertEquals(3, value(3, "Rn"));
        assertTrue(value(3, "Lp") >= 1);
        assertTrue(value(3, "Tm") < 5);
        assertEquals(600, value(3, "Ss"));          // 0:01 in tenths of a second

        // speed, dir, brake, mom of each cab
        assertEquals(30, value(6, "Cab1.speed"));
        assertEquals(0, value(6, "Cab1.dir"));
        assertEquals(3, value(6, "Cab1.mom"));
        assertEquals(40, value(6, "Cabs[2].speed"));
        assertEquals(1, value(6, "Cabs[2].dir"));
        assertEquals(1, value(6, "Cabs[2].brake"));

        assertEquals("A=8 arr 33 spd 44.", AppState.handlers[0].getCell(0, 0).currentMsg.getText());

        loop.setEnabled(false);                     // Stop
        AppState.resetObservable.reset();       // Reset
        waitFor(() -> value(3, "A") == 0 && value(3, "Done") == 0);

        // Done becomes 1 in this pass, but A stays 5. The "when Done = 1" group does not add 3
        // within the same single pass.
        loop.needsRun = true;                       // Step: one pass
        waitFor(() -> !loop.needsRun);
        assertEquals(5, value(3, "A"));
        assertEquals(1, value(3, "Done"));
        assertEquals(7, value(3, "B"));
    }
}
