/*
 * Builds a MicroEmulator device once per JVM: an emulator context with a J2SE display and font
 * manager, and a MicroEmulator bridge that reads app properties from the static table and
 * resources from the test classpath. setUp must run before any Image or Graphics is made or an
 * AppContext is created; start runs it and then launches the app. Nothing here has a window, key
 * input, record stores or a launcher.
 */
import java.io.InputStream;

import java.util.Hashtable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/**
 * MicroEmulator's phone without a window, so that Image and Graphics work in tests.
 */
final class Phone {
    /**
     * Guards setUp so repeated calls from many tests build the device only once; setUp is
     * synchronized so two threads cannot both build it.
     */
    private static boolean ready;
    /**
     * The descriptor's attributes, as getAppProperty returns them.
     */
    static final Hashtable properties = new Hashtable();

    static synchronized void setUp() {
        if (ready) {
            return;
        }
        // Set before the device is created, because AWT reads it when it first loads.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            // No display component or input method: there is no window and no keys.
            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return null;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // Resources resolve against the test classpath through Phone's class loader, which is
            // how TextTest's written "0/d0" file is found.
            public InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            // Returns null, so no record store manager backs this phone.
            public RecordStoreManager getRecordStoreManager() {
                return null;
            }

            public Launcher getLauncher() {
                return null;
            }

            // A key that no test has put in properties gives null.
            public String getAppProperty(String key) {
                return (String) properties.get(key);
            }

            public InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            // Ignored, so destroyApp in a test does not shut anything down.
            public void notifyDestroyed(MIDletContext context) {
            }

            public void destroyMIDletContext(MIDletContext context) {
            }

            // Returns 1, which in MIDP means allowed, for every permission.
            public int checkPermission(String permission) {
                return 1;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        });
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        // Makes this device the one lcdui classes draw and measure with.
        DeviceFactory.setDevice(device);
        ready = true;
    }

    /**
     * The MIDlet, started as the phone starts it.
     */
    static AppContext start() {
        setUp();
        // startApp is called directly on a fresh app, as the phone would after creating it.
        AppContext app = new AppContext();
        app.startApp();
        return app;
    }
}
