import static org.junit.Assert.*;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.BeforeClass;
import org.junit.Test;

/** The resource files load at start-up and for every level, as the game loads them. */
public class ResourceTest {
    private static GameHarness g;
    private static String startUpOutput;

    private static PrintStream err, out;
    private static ByteArrayOutputStream printed;

    /**
     * Both streams go into one buffer, so output on either fails the emptiness checks. Every
     * capture() needs a release() in a finally block, or later tests keep printing into the
     * buffer.
     */
    private static void capture() {
        err = System.err;
        out = System.out;
        printed = new ByteArrayOutputStream();
        // Autoflush makes printed text reach the buffer before release() reads it.
        PrintStream p = new PrintStream(printed, true);
        System.setErr(p);
        System.setOut(p);
    }

    private static String release() {
        System.setErr(err);
        System.setOut(out);
        return printed.toString();
    }

    @BeforeClass
    public static void startUp() throws Exception {
        // This runs before capture(), so emulator set-up output is not counted as start-up output.
        MicroEmuTestSupport.init();   // the emulator's own set-up is not under test
        capture();
        try {
            g = GameHarness.start();  // constructor, then run(): loadAssets(), main menu
        } finally {
            // The finally block restores the real streams even when start() throws.
            startUpOutput = release();
        }
    }

    @Test
    public void startUpLoadsEverythingAndReachesTheMenu() throws Exception {
        assertEquals("printed during start-up", "", startUpOutput);
        // run() leaves start-up only when loadAssets() ended with screenState -2, then shows the menu.
        assertEquals(-1, g.num("screenState"));
        assertEquals(0, g.num("currentScreen"));
        assertEquals(88, g.num("offsetY"));
    }

    @Test
    public void everyLevelLoadsAndDrawsItsFirstFrame() throws Exception {
        // As the new-game path (transition -7, startLevel) does; gamePaused keeps the idle game
        // thread's playFrame from running the loaded level, frameDelay 1 lets paint draw only the bar.
        g.set("gamePaused", Boolean.TRUE);
        g.set("frameDelay", 1);
        g.call("initTables");
        g.set("playerHealth", (short) 100);
        // handleState is private, so it is reached by reflection.
        java.lang.reflect.Method handleState = GameCanvas.class.getDeclaredMethod("handleState", int.class);
        handleState.setAccessible(true);
        for (int level = 0; level <= 10; level++) {
            // handleState(0) moves currentLevel up by one, so it starts one below the level under
            // test. Level 0 therefore starts at -1.
            g.set("currentLevel", (byte) (level - 1));
            capture();
            String output;
            try {
                handleState.invoke(g.canvas, 0);
            } finally {
                output = release();
            }
            String at = "level " + level + ": ";
            assertEquals(at + "printed", "", output);
            assertEquals(at + "currentLevel", level, g.num("currentLevel"));
            // Only levels 1 and 10 are flight levels (controlMode 0); all others are first person.
            if (level == 1 || level == 10) {
                assertEquals(at + "flight", 0, g.num("controlMode"));
                short[][] tiles = (short[][]) g.get("flightParticles");
                assertNotNull(at + "particles", tiles);
                boolean any = false;
                // At least one nonzero entry shows the particle table was filled, not just
                // allocated.
                for (short[] t : tiles) for (short v : t) any |= v != 0;
                assertTrue(at + "particles all zero", any);
            } else {
                assertEquals(at + "first person", 1, g.num("controlMode"));
                short[] view = (short[]) g.get("backgroundPixels");
                assertEquals(176 * 98, view.length);
                for (int x = 0; x < 176; x++) {
                    // Masking to 16 bits stops sign extension, so >> 12 gives the alpha nibble
                    // 0..15. Row 49 starts at index 49 * 176 = 8624.
                    int px = view[49 * 176 + x] & 0xFFFF;
                    assertEquals(at + "opaque at (" + x + ",49): " + Integer.toHexString(px), 0xF, px >> 12);
                }
            }
        }
    }
}
