import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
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
 * Sets up MicroEmulator without a window, once per JVM, so that Image, Font, Graphics on a
 * mutable Image, RecordStore (in memory) and Display work in tests. Call ensure() first in every
 * test that touches a MIDP class or loads a resource; later calls do nothing.
 */
public final class Headless {
    /**
     * This is set only after every step has passed, so a failed setup throws again on each later
     * call.
     */
    private static boolean done;

    /**
     * Synchronized so that tests on two threads cannot both build the emulator.
     */
    public static synchronized void ensure() {
        if (done) {
            return;
        }
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent dc = new NoUiDisplayComponent();
            private final InputMethod im = new J2SEInputMethod();
            private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            private final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            // Platform requests are never served.
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(ctx);
        // Record stores live in memory, so nothing persists between runs; the device is a
        // resizable 240 by 320 screen.
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "240", "320"})),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        // The record store manager is set up only after initParams has chosen the memory store.
        common.getRecordStoreManager().init(common);
        // The game reads resources through String.class, which on Java 9+ sees only java.base.
        if ("".getClass().getResourceAsStream("/test_anim.anim") == null) {
            throw new IllegalStateException("resources are not visible to String.class: run the JVM with"
                    + " --patch-module java.base=<dirs of the resources, joined by the path separator>");
        }
        done = true;
    }

    /** The colour of one pixel of an image, without alpha. */
    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // This drops the alpha byte: opaque red 0xffff0000 gives 0xff0000.
        return rgb[0] & 0xffffff;
    }
}
