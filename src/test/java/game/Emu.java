package game;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator's MIDP implementation in the test JVM with no window, set up the way
 * org.microemu.app.Headless does: a 176x208 device, RMS in memory. Once per JVM.
 */
final class Emu
{
    /** URLs the MIDlet passed to platformRequest (which answers false). */
    static final Vector urls = new Vector();

    /** The started MIDlet, null before start(). */
    static MIDlet midlet;

    /** The first screen shown, and every state the game entered since start, in order. */
    static Displayable first;
    /**
     * The recorder thread appends while tests read and clear the list, so it must be a
     * synchronized Vector.
     */
    static final Vector states = new Vector();

    private static Common common;

    private static synchronized void boot()
    {
        // Setup happens once per JVM; later calls keep the same emulator and stores.
        if (common != null)
            return;
        common = new Common(new EmulatorContext()
        {
            DisplayComponent displayComponent = new NoUiDisplayComponent();
            InputMethod inputMethod = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }

            // The MIDlet's class loader is this one, so resources load even before a MIDlet exists.
            public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }

            public boolean platformRequest(String url)
            {
                urls.addElement(url);
                // Answering false tells the MIDlet it need not exit before the request is served.
                return false;
            }
        });
        // "--rms memory" keeps stores inside the JVM, so each test sees only what clearStores and
        // put leave behind.
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "176", "208"})),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        // The record store manager must be ready before any RecordStore call, because clearStores
        // and put run before start().
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
    }

    /** Creates game.__Entry and calls startApp, on the first call only; returns the MIDlet. */
    static synchronized MIDlet start() throws Exception
    {
        boot();
        if (midlet == null)
        {
            // Loaded by the test class loader, not MicroEmulator's rewriting MIDlet loader.
            midlet = new __Entry();
            MIDletBridge.getMIDletAccess(midlet).startApp();
            // startApp may set the first screen slightly later, so this waits up to 5 s for it.
            waitFor(() -> Display.getDisplay(midlet).getCurrent() != null, 5000);
            first = Display.getDisplay(midlet).getCurrent();
            Thread recorder = new Thread()
            {
                public void run()
                {
                    // The recorder polls every 2 ms. A state held for a shorter time can be
                    // missed, so tests should assert only on states that last.
                    for (int last = -1, now; ; last = now)
                    {
                        if ((now = GameEngine.currentIndex) != last)
                            states.addElement(new Integer(now));
                        try { Thread.sleep(2); } catch (InterruptedException e) { return; }
                    }
                }
            };
            // As a daemon, the recorder never keeps the JVM alive after the tests end.
            recorder.setDaemon(true);
            recorder.start();
        }
        return midlet;
    }

    /** Starts the game if needed and waits for the main menu, answering the sound question with 是. */
    static void toMenu() throws Exception
    {
        start();
        waitFor(() -> GameEngine.currentIndex == 19 || GameEngine.currentIndex == 18, 20000);
        // The game can stop at 19, the sound question, before showing menu 18.
        if (GameEngine.currentIndex == 19)
            key(-5);
        waitFor(() -> GameEngine.currentIndex == 18, 20000);
    }

    /** Deletes every record store (the game's are "gamedata" and "emmagf"), open or not. */
    static void clearStores()
    {
        boot();
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    /** Adds a record to a store: before start(), the saved data the game will find. */
    static void put(String store, byte[] record) throws Exception
    {
        // Passing true creates the store if it is missing.
        RecordStore rs = RecordStore.openRecordStore(store, true);
        rs.addRecord(record, 0, record.length);
        rs.closeRecordStore();
    }

    /** The store's first record, as the game saved it. */
    static byte[] record(String store) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        // With no filter and no order, this takes whichever id comes first; the stores used here
        // hold a single record.
        byte[] r = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        return r;
    }

    private static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the event thread has handled everything queued so far. */
    static void drain() throws InterruptedException
    {
        final Object done = new Object();
        // The lock is taken before queuing, so the notify cannot arrive before the wait begins.
        synchronized (done)
        {
            Display.getDisplay(midlet).callSerially(new Runnable()
            {
                public void run()
                {
                    synchronized (done)
                    {
                        done.notify();
                    }
                }
            });
            // The wait is capped at 5 s, so the test still goes on if the event thread is stuck,
            // but it may then see an unfinished state.
            done.wait(5000);
        }
    }

    /** Presses a key (MIDP code: -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft, 48-57 digits), then drains. */
    static void press(int code) throws InterruptedException
    {
        display().keyPressed(code);
        drain();
    }

    /** Releases a key, then drains. */
    static void release(int code) throws InterruptedException
    {
        display().keyReleased(code);
        drain();
    }

    /** Presses and releases a key. */
    static void key(int code) throws InterruptedException
    {
        press(code);
        release(code);
    }

    /** Paints the current Displayable on the event thread into a new Image of its size. */
    static Image paint() throws InterruptedException
    {
        Displayable d = Display.getDisplay(midlet).getCurrent();
        final Image img = Image.createImage(d.getWidth(), d.getHeight());
        Display.getDisplay(midlet).callSerially(new Runnable()
        {
            public void run()
            {
                display().paint(img.getGraphics());
            }
        });
        // Serial calls run in order, so once drain returns the painting is complete.
        drain();
        return img;
    }

    /** All pixels of an Image as 0xAARRGGBB, row by row. */
    static int[] pixels(Image img)
    {
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return rgb;
    }

    /** Polls every 10 ms until the condition holds; fails the test after ms milliseconds. */
    static void waitFor(BooleanSupplier cond, long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean())
        {
            // The condition is tested before the deadline, so a condition that holds at the
            // deadline still passes.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out after " + ms + " ms");
            Thread.sleep(10);
        }
    }
}
