import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Test harness: starts the real MainMidlet in MicroEmulator's headless device, with a data folder
 * of src/test/resources ahead of the shipped data, presses keys through the emulator's display and
 * reads the screen and the engine's state (GameCanvas as the emulator loaded it).
 */
public final class Phone {
    private Phone() {
    }

    /** Starts the MIDlet with test data folder {@code data} (null: shipped data only). */
    public static void start(String data, String... args) throws Exception {
        // The arguments are copied into a mutable list so the data folder and MIDlet name can be
        // added.
        java.util.List<String> all = new java.util.ArrayList<String>(java.util.Arrays.asList(args));
        if (data != null) {
            // The test data folder goes ahead of the caller's arguments, making it the first
            // application classpath entry.
            all.add(0, "--appclasspath");
            all.add(1, new java.io.File("target/test-classes/" + data).getAbsolutePath());
        }
        // The MIDlet class name goes last, after all options.
        all.add("MainMidlet");
        Headless.main(all.toArray(new String[0]));
        // Waits until the MIDlet, its GameCanvas class and a display image all exist.
        waitFor("the engine", () -> MIDletBridge.getCurrentMIDlet() != null && engine() != null
                && DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage() != null);
    }

    public static Class<?> engine() {
        try {
            // Loads through the MIDlet's class loader without running static initialisers, so the
            // class read is the one the emulator loaded.
            return Class.forName("GameCanvas", false, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            // Returning null lets waitFor keep polling while the class cannot be loaded yet.
            return null;
        }
    }

    public static Object get(String field) {
        try {
            Field f = engine().getDeclaredField(field);
            f.setAccessible(true);
            // Only static fields can be read, hence the null target.
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a static method of GameCanvas by name and argument count. */
    public static Object call(String name, Object... args) throws Exception {
        // The first method with this name and argument count is used. Argument types are not
        // compared, so overloads of the same arity are not told apart.
        for (Method m : engine().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A script variable (global from 16, else a cell of the active slot). */
    public static int var(int i) throws Exception {
        return ((Number) call("getValue", i)).intValue();
    }

    public static boolean flag(int i) throws Exception {
        return (Boolean) call("isFlagSet", i);
    }

    public static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // The 150 ms after the press and after the release give the game loop time to see both.
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Holds a key down until the check holds, then lets it go. */
    public static void hold(int keyCode, String what, Check check) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        waitFor(what, check);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** The screen's pixel at x,y as 0xRRGGBB. */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    public static int width() {
        return DeviceFactory.getDevice().getDeviceDisplay().getFullWidth();
    }

    public static int height() {
        return DeviceFactory.getDevice().getDeviceDisplay().getFullHeight();
    }

    /** Counts the pixels of colour rgb in the rectangle. */
    public static int count(int rgb, int x, int y, int w, int h) {
        int n = 0;
        // Reads one pixel per call, and the whole rectangle must lie on the screen.
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if (pixel(i, j) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Check check) throws Exception {
        // Every wait gives up after 10 seconds, polling every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        // The check runs before the first timeout test, so a condition that already holds returns
        // at once.
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
