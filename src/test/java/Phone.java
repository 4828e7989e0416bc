import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator, one per JVM, and works it as a person would: keys,
 * commands and paints. Records are kept in files under the folder of the system property
 * phone.home, so a MIDlet started later in another JVM (inChild) finds them.
 */
public final class Phone {
    /**
     * Vector is synchronized, so the proxy can add from the MIDlet's thread while a test reads the
     * list.
     */
    public static final List<String> platformRequests = new Vector<>();
    /**
     * Volatile, because the proxy sets it on the MIDlet's thread and tests read it on their own
     * thread.
     */
    public static volatile boolean destroyed;

    /**
     * Starts the MIDlet past its splash, with JAD attributes replaced by "Name: value" lines ("Name:"
     * drops one).
     */
    public static void start(String... attributes) throws Exception {
        // Each key is sent only once the splash has reached the phase waited for, so it is never
        // sent to the wrong phase.
        launch(attributes);
        await(() -> phase() == 0);
        press('1');
        await(() -> phase() == 1);
        press('1');
        awaitMenu();
        frames(3);
    }

    /** Waits until the main menu is up. */
    public static void awaitMenu() {
        await(() -> GameState.getState() == 0 && GameState.stateApplied && GameState.getScene() == 5);
    }

    /** Starts the MIDlet and leaves it in its splash. */
    public static void launch(String... attributes) throws Exception {
        String home = System.getProperty("phone.home");
        if (home == null) {
            home = Files.createTempDirectory("phone").toString();
            System.setProperty("phone.home", home);
        }
        // Points user.home at phone.home so the file record store ("--rms file") keeps its files
        // in the shared folder.
        System.setProperty("user.home", home);
        List<String> lines = new ArrayList<>(Files.readAllLines(Path.of("target/Donald.jad")));
        for (String attribute : attributes) {
            // The name keeps its colon, e.g. "MIDlet-Name:", so "MIDlet-N: x" does not also remove
            // it. An attribute without a colon gives an empty name, which removes every line.
            String name = attribute.substring(0, attribute.indexOf(':') + 1);
            lines.removeIf(line -> line.startsWith(name));
            if (!attribute.endsWith(":")) {
                lines.add(attribute);
            }
        }
        Path jad = Files.createTempFile("donald", ".jad");
        Files.write(jad, lines);
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", jad.toString(),
                "Donald"});
        // The proxy is installed only after the MIDlet is up, so calls made while it starts reach
        // the emulator unchanged.
        await(() -> GameMIDlet.getInstance() != null && GameMIDlet.getInstance().sms != null);
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    // Recorded instead of opened. Returning false tells the MIDlet, as MIDP
                    // defines, that it need not exit for the request.
                    if (method.getName().equals("platformRequest")) {
                        platformRequests.add((String) args[0]);
                        return false;
                    }
                    // Kept from the emulator so this JVM's MIDlet setup keeps running; tests check
                    // the flag instead.
                    if (method.getName().equals("notifyDestroyed")) {
                        destroyed = true;
                        return null;
                    }
                    // Every other call goes to the emulator that was installed before.
                    return method.invoke(emulator, args);
                }));
    }

    /** Runs a public static method of the given class in a new JVM sharing this one's records. */
    public static void inChild(Class<?> owner, String method) throws Exception {
        // Created here if absent, so a later start in this JVM uses the same records as the child.
        if (System.getProperty("phone.home") == null) {
            System.setProperty("phone.home", Files.createTempDirectory("phone").toString());
        }
        // The child runs Phone.main on the same class path with the same record folder and SMS
        // log.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Dphone.home=" + System.getProperty("phone.home"),
                "-Dsms.log=" + System.getProperty("sms.log", "target/sms.log"),
                "-cp", System.getProperty("java.class.path"), Phone.class.getName(), owner.getName(), method)
                .inheritIO().start();
        // A child that hangs past three minutes, or exits non-zero, fails the caller. Destroying
        // an exited process does nothing.
        if (!child.waitFor(3, TimeUnit.MINUTES) || child.exitValue() != 0) {
            child.destroyForcibly();
            throw new AssertionError(owner.getName() + "." + method + " failed in its own JVM");
        }
    }

    /**
     * Exit status 0 means the method returned and 1 means it threw. System.exit ends the JVM even
     * while emulator threads still run.
     */
    public static void main(String[] args) throws Throwable {
        try {
            Class.forName(args[0]).getMethod(args[1]).invoke(null);
        } catch (java.lang.reflect.InvocationTargetException e) {
            e.getCause().printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, given as a character or as a Canvas game action. */
    public static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        frames(2);
    }

    public static void action(int gameAction) {
        // The canvas maps the game action to its key code, so this does not depend on a key
        // layout.
        press(GameMIDlet.getInstance().canvas.getKeyCode(gameAction));
    }

    /** The commands on the current screen. */
    @SuppressWarnings("unchecked")
    public static List<Command> commands() throws Exception {
        // getCommands is not public on Displayable, so it is reached by reflection. The copy keeps
        // later command changes out of the returned list.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return new ArrayList<Command>((Vector<Command>) commands.invoke(display().getCurrent()));
    }

    /** Chooses the command with the given label on the current screen. */
    public static void command(String label) throws Exception {
        // Taken before the loop, so the action is delivered with the screen whose command was
        // found.
        Displayable current = display().getCurrent();
        for (Command command : commands()) {
            if (command.getLabel().equals(label)) {
                display().commandAction(command, current);
                frames(2);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current);
    }

    /** Moves the list selection to the entry at index and selects it. */
    public static void choose(int index) {
        // Moves one step per poll until the selection matches. An entry that can't be reached
        // times out after 10 s.
        await(() -> {
            if (GameState.selection != index) {
                action(GameState.selection < index ? Canvas.DOWN : Canvas.UP);
            }
            return GameState.selection == index;
        });
        action(Canvas.FIRE);
        frames(3);
    }

    /** Paints the current screen and returns its pixels. */
    public static int[] screenshot() {
        // Pixel (x, y) ends up at x + y * screenWidth in the returned array.
        Image image = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        Graphics g = image.getGraphics();
        display().paint(g);
        int[] pixels = new int[GameMIDlet.screenWidth * GameMIDlet.screenHeight];
        image.getRGB(pixels, 0, GameMIDlet.screenWidth, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        return pixels;
    }

    /**
     * One frame is 40 ms, so frames(3) sleeps 120 ms.
     */
    public static void frames(int count) {
        try {
            Thread.sleep(40L * count);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void await(BooleanSupplier condition) {
        // Polls every 40 ms for at most 10 s. The condition runs on every poll, so it may act as
        // well as test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            frames(1);
        }
    }

    /** Reads a field, static or of the running MIDlet, whatever its access. */
    public static Object field(Class<?> owner, String name) {
        return field(owner, name, GameMIDlet.getInstance());
    }

    public static Object field(Class<?> owner, String name, Object target) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // For a static field the target is ignored, so null is fine there.
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a static field, whatever its access. */
    public static void set(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int phase() {
        return (Integer) field(Donald.class, "phase");
    }
}
