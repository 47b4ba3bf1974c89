import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's headless emulator inside the test JVM. The game is loaded by
 * MicroEmulator's own MIDlet class loader, which rewrites the classes (System.out, resources,
 * threads), serves the game's resources from target/classes, and is new on every start(), so all
 * game statics start over. The game classes the test itself sees are other copies that never run:
 * name game classes by string here. One game per JVM at a time: start() in @BeforeClass, stop() in
 * @AfterClass. Everything runs on the calling thread, concurrently with the game thread.
 */
public final class GameHarness {
    public static final String MIDLET = "GameMidlet";
    /** MIDP key codes as the emulator sends them; digits are '0'..'9' (48..57), '*' is 42, '#' is 35. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static MIDlet midlet;

    private GameHarness() {
    }

    /** Starts a fresh game (new class loader, empty in-memory RMS); returns once startApp has run. */
    public static synchronized void start() {
        stop();
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        final String[] args = { "--resizableDevice", "240", "320", "--rms", "memory", MIDLET };
        Thread t = new Thread(() -> Headless.main(args), "microemu-start");
        t.setDaemon(true);
        t.start();
        if (!waitFor(() -> isGame(MIDletBridge.getCurrentMIDlet(), before), 30000)) {
            throw new IllegalStateException(MIDLET + " did not start within 30 s (see the emulator log)");
        }
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    private static boolean isGame(MIDlet m, MIDlet before) {
        return m != null && m != before && MIDLET.equals(m.getClass().getName());
    }

    /**
     * Ends the game: clears GameController.running (again and again, as the loop sets it on entry)
     * until GameMidlet.run() has returned and destroyed the MIDlet. If the game thread has died or
     * does not end within 5 s, destroys the MIDlet from outside (the emulator then interrupts its
     * threads, which may linger).
     */
    public static synchronized void stop() {
        final MIDlet m = midlet;
        if (m == null) {
            return;
        }
        waitFor(() -> {
            try {
                set("GameController", "running", false);
                return MIDletBridge.getCurrentMIDlet() != m || !alive();
            } catch (RuntimeException e) { // not reachable: the forced stop below
                return MIDletBridge.getCurrentMIDlet() != m;
            }
        }, 5000);
        if (MIDletBridge.getCurrentMIDlet() == m) {
            m.notifyDestroyed();
        }
        midlet = null;
    }

    /**
     * Whether GameMidlet's game thread (GameController.run) still runs. An exception ends it
     * silently: the emulator only logs "MIDletThread throws" with the stack trace.
     */
    public static boolean alive() {
        Object t = get(midlet(), "gameThread");
        return t instanceof Thread && ((Thread) t).isAlive();
    }

    /** The running GameMidlet; its class loader is the game's. */
    static MIDlet midlet() {
        if (midlet == null) {
            throw new IllegalStateException("GameHarness.start() was not called");
        }
        return midlet;
    }

    /** The running game's class of that name (e.g. "GameController"). */
    public static Class<?> cls(String className) {
        try {
            return Class.forName(className, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // Static members of the running game's classes.
    public static Object get(String className, String field) {
        return read(cls(className), null, field);
    }

    public static int getInt(String className, String field) {
        return toInt(get(className, field));
    }

    public static boolean getBool(String className, String field) {
        return (Boolean) get(className, field);
    }

    public static void set(String className, String field, Object value) {
        write(cls(className), null, field, value);
    }

    public static Object call(String className, String method, Object... args) {
        return invoke(cls(className), null, method, args);
    }

    // Instance members of game objects (searched up the class hierarchy, private ones too).
    public static Object get(Object target, String field) {
        return read(target.getClass(), target, field);
    }

    public static int getInt(Object target, String field) {
        return toInt(get(target, field));
    }

    public static boolean getBool(Object target, String field) {
        return (Boolean) get(target, field);
    }

    public static void set(Object target, String field, Object value) {
        write(target.getClass(), target, field, value);
    }

    public static Object callOn(Object target, String method, Object... args) {
        return invoke(target.getClass(), target, method, args);
    }

    /** GameMidlet.canvas.keyPressed(keyCode). */
    public static void press(int keyCode) {
        callOn(get(MIDLET, "canvas"), "keyPressed", keyCode);
    }

    /** GameMidlet.canvas.keyReleased(keyCode). */
    public static void release(int keyCode) {
        callOn(get(MIDLET, "canvas"), "keyReleased", keyCode);
    }

    /** Press, two frames, release, two frames: the game drops a press and release within one frame. */
    public static void tap(int keyCode) {
        press(keyCode);
        frames(2);
        release(keyCode);
        frames(2);
    }

    /** Waits for GameScreen.tickCount (one per frame of the game loop) to grow by n; false after 3 s. */
    public static boolean frames(int n) {
        final int target = getInt("GameScreen", "tickCount") + n;
        return waitFor(() -> getInt("GameScreen", "tickCount") >= target, 3000);
    }

    /** Polls cond every 20 ms. An exception counts as false, but one still thrown at the timeout is rethrown. */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            RuntimeException last = null;
            try {
                if (cond.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException e) {
                last = e;
            }
            if (System.currentTimeMillis() >= end) {
                if (last != null) {
                    throw last;
                }
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** waitFor that fails the test with the message when cond does not hold in time. */
    public static void need(String what, BooleanSupplier cond, long timeoutMs) {
        if (!waitFor(cond, timeoutMs)) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    public static int scene() {
        return getInt("GameController", "sceneId");
    }

    public static int step() {
        return getInt("GameController", "sceneStep");
    }

    /** Waits for scene and step with the menu row at rest. */
    public static void awaitMenu(int scene, int step) {
        need("scene " + scene + " step " + step, () -> scene() == scene && step() == step && !getBool("GameController", "menuBusy"), 20000);
    }

    /** From the start: picks language index language in scene 0, answers the sound prompt, waits for the main menu. */
    public static void toMainMenu(int language, boolean sound) {
        need("the language picker", () -> scene() == 0 && step() == 1, 20000);
        for (int i = 0; i < language; i++) {
            tap(RIGHT);
        }
        tap(FIRE);
        awaitMenu(1, 1);
        tap(sound ? FIRE : -21);
        awaitMenu(5, 1);
    }

    /** Sets element index of the game's byte array GameResources.name. */
    public static void setByte(String name, int index, int value) {
        java.lang.reflect.Array.setByte(get("GameResources", name), index, (byte) value);
    }

    /** From the main menu without a save: New game, level select with only level available, its shop, then play (or its first message). */
    public static void startLevel(int level) {
        tap(FIRE);
        need("level select", () -> scene() == 6 && step() == 1, 20000);
        for (int i = 0; i < 9; i++) {
            setByte("unlocks", i, i == level ? 1 : 0);
        }
        set("GameController", "levelCursor", level);
        tap(FIRE);
        if (level != 0) {
            awaitMenu(8, 1);
            tap(RIGHT);
            need("the start row", () -> getInt("GameController", "menuItem") == 22 && !getBool("GameController", "menuBusy"), 5000);
            tap(FIRE);
        }
        need("the level's tip screen", () -> scene() == 9 && getBool("GameController", "inMenu") && step() == 2, 20000);
        tap(21);
        awaitMenu(9, 2);
        tap(FIRE);
        need("play", () -> scene() == 9 && (step() == 4 || step() == 1 && getInt(get("GameController", "player"), "state") == 0), 10000);
    }

    /** The map object index of the first object of behaviorTable row kind. */
    public static int objectIndex(int kind) {
        byte[] types = (byte[]) get("GameController", "mapObjType");
        for (int i = 0; i < types.length; i++) {
            if (types[i] == kind) {
                return i;
            }
        }
        throw new IllegalArgumentException("no object of kind " + kind);
    }

    /** Moves the camera so that the map object at index fires within about ten frames, skipping those before it. */
    public static void skipTo(int index) {
        int y = java.lang.reflect.Array.getInt(get("GameController", "mapObjY"), index);
        set("GameController", "mapObjIndex", index);
        set("GameController", "cameraY", y + 98304 + 40960);
    }

    private static int toInt(Object v) {
        return ((Number) v).intValue();
    }

    private static Field field(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("no field " + c.getName() + "." + name);
    }

    private static Object read(Class<?> c, Object target, String name) {
        try {
            return field(c, name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Class<?> c, Object target, String name, Object value) {
        Field f = field(c, name);
        try {
            f.set(target, coerce(f.getType(), value));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object invoke(Class<?> c, Object target, String name, Object[] args) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                Class<?>[] types = m.getParameterTypes();
                if (!m.getName().equals(name) || types.length != args.length) {
                    continue;
                }
                Object[] a = new Object[args.length];
                boolean ok = true;
                for (int i = 0; i < args.length && ok; i++) {
                    a[i] = coerce(types[i], args[i]);
                    ok = a[i] == null ? !types[i].isPrimitive() : box(types[i]).isInstance(a[i]);
                }
                if (!ok) {
                    continue;
                }
                try {
                    m.setAccessible(true);
                    return m.invoke(target, a);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    if (t instanceof RuntimeException) throw (RuntimeException) t;
                    if (t instanceof Error) throw (Error) t;
                    throw new RuntimeException(t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + c.getName() + "." + name + " taking " + args.length + " such argument(s)");
    }

    /** Lets an Integer stand for a byte or a short. */
    private static Object coerce(Class<?> t, Object v) {
        if (!(v instanceof Number)) return v;
        Number n = (Number) v;
        t = box(t);
        if (t == Byte.class) return n.byteValue();
        if (t == Short.class) return n.shortValue();
        return v;
    }

    private static Class<?> box(Class<?> t) {
        if (t == int.class) return Integer.class;
        if (t == boolean.class) return Boolean.class;
        if (t == byte.class) return Byte.class;
        if (t == short.class) return Short.class;
        return t;
    }
}
