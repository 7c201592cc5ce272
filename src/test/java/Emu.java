import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts XMidlet headless in MicroEmulator (its own MIDlet class loader, so the game's resource
 * reads work) and drives it as a player would: keys go through the emulator's display.
 */
final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static {
        // Record stores live in files under target/me-home, fresh for each test run, so a new
        // start of the MIDlet sees what the last one wrote.
        java.io.File home = new java.io.File("target/me-home").getAbsoluteFile();
        delete(home);
        System.setProperty("user.home", home.getPath());
    }

    private static void delete(java.io.File f) {
        java.io.File[] children = f.listFiles();
        if (children != null) {
            for (java.io.File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    final MIDlet midlet;
    final Class<?> game;

    private Emu(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.game = midlet.getClass().getClassLoader().loadClass("GameScreen");
    }

    /** Starts the MIDlet on the large device and waits until the canvas is shown. */
    static Emu start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        if (old != null && MIDletBridge.getMIDletContext(old) != null) {
            // The last test's MIDlet ends as XMidlet.quit() ends it.
            old.notifyDestroyed();
        }
        // On a phone the VM ends with the MIDlet; here the game loops (GameScreen.run never
        // returns) are stopped, so old games do not slow down the next one.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameScreen") && e.getMethodName().equals("run")) {
                    t.stop();
                }
            }
        }
        Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml",
                "--rms", "file", "--appclasspath", "target/classes", "XMidlet" });
        long end = System.currentTimeMillis() + 20000;
        MIDlet m;
        while ((m = MIDletBridge.getCurrentMIDlet()) == null || m == old
                || MIDletBridge.getMIDletAccess(m).getDisplayAccess() == null
                || MIDletBridge.getMIDletAccess(m).getDisplayAccess().getCurrent() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("MIDlet did not start");
            }
            Thread.sleep(50);
        }
        return new Emu(m);
    }

    MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    /** Presses and releases a key, then lets the game loop take it. */
    void press(int key) throws Exception {
        hold(key, 150);
    }

    void hold(int key, long millis) throws Exception {
        org.microemu.DisplayAccess display = access().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        Thread.sleep(150);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of GameScreen (or of a class named "Class.field"). */
    Object get(String name) throws Exception {
        Class<?> c = game;
        int dot = name.indexOf('.');
        if (dot > 0) {
            c = game.getClassLoader().loadClass(name.substring(0, dot));
            name = name.substring(dot + 1);
        }
        Field f = field(c, name);
        return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas());
    }

    void set(String name, Object value) throws Exception {
        Field f = field(game, name);
        f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas(), value);
    }

    /** A field of any game object. */
    static Object of(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static void put(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    Object canvas() throws Exception {
        return field(midlet.getClass(), "canvas").get(null);
    }

    /** Calls a GameScreen method by name on the running canvas. */
    Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    int state() throws Exception {
        return ((Number) get("gameState")).intValue();
    }

    /** Waits up to ms for gameState to become s. */
    boolean waitState(int s, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (state() != s) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(30);
        }
        return true;
    }
}
