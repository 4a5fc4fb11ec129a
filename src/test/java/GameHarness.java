import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Display;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts GameCanvas as GameMIDlet does, on the emulator's in-test set-up, and reaches into its fields. */
public final class GameHarness {
    public final GameCanvas canvas;

    private GameHarness(GameCanvas canvas) { this.canvas = canvas; }

    /** A canvas that is constructed but not made current (its thread starts all the same). */
    public static GameHarness construct() throws Exception {
        MicroEmuTestSupport.init();
        // Fresh in-memory record stores, so no save survives from an earlier test.
        MicroEmuTestSupport.resetMemoryRms();
        // The static must be set before new GameCanvas(), in the same order GameMIDlet uses.
        GameCanvas.midlet = MicroEmuTestSupport.stub();
        return new GameHarness(new GameCanvas());
    }

    /** As the start class: constructed, made current, then left to run until the main menu takes keys. */
    public static GameHarness start() throws Exception {
        final GameHarness h = construct();
        final Display display = Display.getDisplay(MicroEmuTestSupport.stub());
        display.setCurrent(h.canvas);
        // setCurrent may take effect later, so wait until the display really shows the canvas.
        h.waitFor(15000, new Callable<Boolean>() {
            public Boolean call() throws Exception { return display.getCurrent() == h.canvas; }
        });
        h.waitIdle(15000);
        return h;
    }

    public Object get(String name) throws Exception { return field(name).get(canvas); }
    /**
     * Every numeric field is read as int, whatever its width.
     */
    public int num(String name) throws Exception { return ((Number) get(name)).intValue(); }
    /**
     * The value must be boxed as the field's exact type, e.g. (short) 40; reflection rejects an
     * Integer for a short field.
     */
    public void set(String name, Object value) throws Exception { field(name).set(canvas, value); }

    public Object call(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(canvas);
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Polls every 20 ms and throws AssertionError once millis have passed with the condition still
     * false.
     */
    public void waitFor(long millis, Callable<Boolean> ready) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!ready.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Until keys are taken again: no state pending and no loading. */
    public void waitIdle(long millis) throws Exception {
        waitFor(millis, new Callable<Boolean>() {
            public Boolean call() throws Exception { return num("pendingState") == -1 && num("frameDelay") == 0; }
        });
    }

    /** A key pressed and released as a player would, then the transition it asked for carried out. */
    public void press(int key) throws Exception {
        canvas.keyPressed(key);
        // Held for 150 ms so the game thread sees the key as down before it is released.
        Thread.sleep(150);
        canvas.keyReleased(key);
        // 20 s are allowed because a key may start a level load.
        waitIdle(20000);
    }

    public void hold(int key, long millis) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
    }

    /** The emulator's screen as it is now (paint may be under way). */
    public BufferedImage live() {
        return (BufferedImage) ((J2SEMutableImage) MicroEmuTestSupport.screen.getDisplayImage()).getImage();
    }

    /** A copy of the screen once the current frame is painted. */
    public BufferedImage screen() throws Exception {
        // Gives the game thread time to paint the frame that follows the last change.
        Thread.sleep(150);
        BufferedImage s = live();
        // Deep copy of the raster, so later painting cannot change the returned image.
        return new BufferedImage(s.getColorModel(), s.copyData(null), s.isAlphaPremultiplied(), null);
    }
}
