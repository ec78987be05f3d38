/*
 * Compiles the shipped example script with a fresh Loop and expects zero errors from compileFile.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ExampleScriptTest
{
    @Test
    public void exampleScriptCompilesWithoutErrors ()
    {
        AppState.runState = new Loop();
        assertEquals(0, ScriptParser.compileFile("examples/layout.tcl"));
    }
}
