import static org.junit.Assert.*;

import org.microemu.MIDletBridge;
import org.junit.Test;

/** Main-menu item 4 ends the game: the MIDlet is told it is destroyed and the game thread stops. */
public class ExitTest {
    @Test
    public void exitEndsTheGame() throws Exception {
        GameHarness g = GameHarness.start();
        g.press(-1);                                   // up wraps to item 4
        g.canvas.keyPressed(-5);
        Thread thread = (Thread) g.get("gameThread");
        // A bounded join means the test fails after 10 s, rather than hanging, if exit leaves the
        // thread running.
        thread.join(10000);
        assertFalse(thread.isAlive());
        // With the MIDlet destroyed, the bridge no longer holds a context for it.
        assertNull(MIDletBridge.getMIDletContext(MicroEmuTestSupport.stub()));   // destroyed
    }
}
