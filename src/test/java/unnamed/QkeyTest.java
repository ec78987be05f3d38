/*
 * Starts the desktop, clock and run loop on a script with two Qkeys and one rule each, then shows
 * the Qkeys panel. It clicks the buttons by sending mouse events on the event thread and waits for
 * the script variables to change. A left press of Go gives 0 and fires its rule once, and a right
 * press of Back gives 1.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.ScriptRunTest.value;
import static unnamed.ScriptRunTest.waitFor;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tcc.App.TbDesktop;

/**
 * View > Qkeys shows a button per Qkey; a press fires the rules that test it, once.
 */
public class QkeyTest
{
    /**
     * Go's rule tests 0 and raises Fired by one on each press; Back's rule tests 1 and sets Other.
     */
    static final String SCRIPT = String.join("\n",
        "Variables:",
        "Fired, Other",
        "QKeys: Go, Back",
        "Actions:",
        "when Go = 0 do Fired = +",
        "when Back = 1 do Other = 1",
        "");

    static TbDesktop desktop;

    @BeforeAll
    static void start (@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("keys.tcl");
        Files.writeString(file, SCRIPT);
        desktop = new TbDesktop("Tcc");
        new TimeClock().start();
        AppState.runState = new Loop();
        // Compiling before the loop starts lets the loop run the compiled rules once it is
        // enabled.
        ScriptParser.compileFile(file.toString());
        AppState.runState.start();
        AppState.runState.setEnabled(true);
    }

    @AfterAll
    static void stop () throws Exception
    {
        AppState.runState.quitRequested = true;
        AppState.runState.join(2000);
        desktop.dispose();
    }

    /**
     * Finds the Qkey button by its text and sends it one MOUSE_CLICKED at (5, 5) with the given
     * button and modifiers, on the event thread.
     */
    static void click (String key, int modifiers, int button) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            for (Object o : AppState.qkeyData)
            {
                JButton b = (JButton) o;
                if (key.equals(b.getText()))
                    b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                        modifiers, 5, 5, 1, false, button));
            }
        });
    }

    @Test
    public void pressingAKeyFiresItsRules () throws Exception
    {
        SwingUtilities.invokeAndWait(() -> KeyPanel.show(false, "Qkeys"));
        assertEquals(2, AppState.qkeyData.size());
        // A button with a parent has been placed in the shown Qkeys panel.
        assertTrue(((JButton) AppState.qkeyData.get(1)).getParent() != null);

        Thread.sleep(200);                          // the rules run a while before any press
        assertEquals(0, value(3, "Fired"));
        click("Go", InputEvent.BUTTON1_MASK, MouseEvent.BUTTON1);
        // Each press is awaited before the next, so a rule fired twice would show as Fired
        // skipping past the value awaited.
        waitFor(() -> value(3, "Fired") == 1);
        click("Go", InputEvent.BUTTON1_MASK, MouseEvent.BUTTON1);
        waitFor(() -> value(3, "Fired") == 2);

        // The right button gives 1, which only the "Back = 1" rule tests.
        click("Back", InputEvent.BUTTON3_MASK, MouseEvent.BUTTON3);
        waitFor(() -> value(3, "Other") == 1);
        // Fired stays 2: the right-button press fired only the Back rule, and no Go rule fired
        // again.
        assertEquals(2, value(3, "Fired"));
    }
}
