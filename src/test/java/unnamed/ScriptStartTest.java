package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.ScriptRunTest.value;
import static unnamed.ScriptRunTest.waitFor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tcc.App.TbDesktop;
import tcc.GUI.TraceOutput;

/**
 * A script with faults, compiled as the program's start compiles it (StartExitTest starts the
 * program itself): a syntax error, an unknown name, a division by zero, a cut last line.
 */
public class ScriptStartTest
{
    static final String SCRIPT = String.join("\n",
        "Variables:",
        "A, B, Zero, Parr[2]",
        "Actions:",
        "when A = 0 do B = 10, B /= Zero, A = 1",
        "when A = 1 do C = 3",
        "when A ? 1 do B = 5",
        "when B = 0 do Zero = 2, *Parr[1] = 1",
        "when A >");

    static int errors;

    @BeforeAll
    static void start (@TempDir Path dir) throws Exception
    {
        String path = dir.resolve("bad.tcl").toString();
        Files.writeString(Path.of(path), SCRIPT);
        // the log window shows the errors on the desktop
        TbDesktop.instance = new TbDesktop("Tcc");
        new TimeClock().start();
        AppState.runState = new Loop();
        // A compile that never ends fails the test.
        errors = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> ScriptParser.compileFile(path));
        AppState.runState.start();
    }

    @AfterAll
    static void stop () throws Exception
    {
        AppState.runState.quitRequested = true;
        // join waits at most 2 s. The window is disposed after it.
        AppState.runState.join(2000);
        TbDesktop.instance.dispose();
    }

    @Test
    public void errorPaths () throws Exception
    {
        String log = TraceOutput.instance.getText();
        assertTrue(log.contains("Symbol C undefined on line 5"), log);
        assertTrue(log.contains("Encountered \"?\" at line 6, column 8"), log);
        assertTrue(log.contains("Encountered <CR> at line 8, column 8"), log);
        assertTrue(log.contains("7 errors detected - run aborted"), log);
        assertEquals(7, errors);

        // The rules still run on Run: dividing by zero gives 0 and the group goes on.
        AppState.runState.setEnabled(true);
        waitFor(() -> value(3, "A") == 1);
        // B = 10, then B /= Zero with Zero at 0, leaves B at 0 instead of throwing.
        assertEquals(0, value(3, "B"));
        // C, reported undefined, is still set to 3 by the running rules.
        assertEquals(3, value(3, "C"));
        // The group whose conditions did not compile (line 6, up to "do" on line 7) never starts.
        assertEquals(0, value(3, "Zero"));
        assertTrue(AppState.runState.isAlive());
    }
}
