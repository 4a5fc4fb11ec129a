import java.io.InputStream;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test wiring for MicroEmulator 2.0.4: the same set-up as its Headless starter, with no
 * window and no MIDlet started. Call init() and resetMemoryRms() in @Before.
 */
public final class MicroEmuTestSupport {
    private static Common common;
    private static org.microemu.device.Device device;
    private static StubMIDlet stub;
    /** The emulator's screen: what the canvas paints when it is current. */
    public static final NoUiDisplayComponent screen = new NoUiDisplayComponent();

    /**
     * Idempotent: the first call builds the emulator, and later calls only restore the static
     * bridge state other tests may have changed.
     */
    public static synchronized Common init() throws Exception {
        // GameCanvas() calls System.getProperty("microedition.profiles").compareTo(...);
        // outside the emulator's class loader that property is null.
        if (System.getProperty("microedition.profiles") == null) {
            System.setProperty("microedition.profiles", "MIDP-2.0");
        }
        if (common != null) {   // another test may have replaced the static state
            if (MIDletBridge.getMicroEmulator() != common) MIDletBridge.setMicroEmulator(common);
            if (DeviceFactory.getDevice() != device) common.setDevice(device);
            // Always re-registered, because the current MIDlet decides where Image.createImage
            // finds resources.
            MIDletBridge.setCurrentMIDlet(stub);
            return common;
        }
        // Headless context: no window, resources come from the test class path, and platform
        // requests are refused.
        EmulatorContext ctx = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MicroEmuTestSupport.class.getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common c = new Common(ctx);                       // does MIDletBridge.setMicroEmulator(c)
        device = DeviceImpl.create(ctx, MicroEmuTestSupport.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class);   // or RESIZABLE_LOCATION / own xml
        c.setDevice(device);                              // DeviceFactory.setDevice(...)
        // Record stores kept in memory, so nothing is written to disk.
        c.setRecordStoreManager(new MemoryRecordStoreManager());
        // Image.createImage(String) uses getCurrentMIDlet().getClass().getResourceAsStream(); without a
        // current MIDlet it fails ("/alpha.png could not be found.") -> register a stub MIDlet:
        MIDletBridge.setThreadMIDletContext(null);
        stub = new StubMIDlet();                           // MIDlet() registers a MIDletContext
        MIDletBridge.setCurrentMIDlet(stub);
        // Set last, so that if anything above throws, common stays null and the next call repeats
        // the whole set-up.
        common = c;
        return c;
    }
    /**
     * Calls init first, so the stub is built before it is returned.
     */
    public static javax.microedition.midlet.MIDlet stub() throws Exception { init(); return stub; }
    public static void resetMemoryRms() throws Exception {
        // A new manager drops every record store, so each test starts with no save.
        init().setRecordStoreManager(new MemoryRecordStoreManager());
    }
    /**
     * Empty lifecycle: the stub only gives the emulator a current MIDlet and a Display owner.
     */
    public static final class StubMIDlet extends javax.microedition.midlet.MIDlet {
        protected void startApp() {}
        protected void pauseApp() {}
        protected void destroyApp(boolean unconditional) {}
    }
}
