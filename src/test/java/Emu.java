import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Runs the real MIDlet in MicroEmulator's Headless host inside the test JVM. App properties come
 * from target/game.jad (built in process-resources); record stores live in memory.
 */
public final class Emu {

    /** Each start has a fresh, empty record store set. */
    public static GameCanvas start() {
        stop();
        GameCanvas.autoWin = false;
        set(GameCanvas.class, "cheatUnlocked", false);
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "target/game.jad", "Main"});
        return shown();
    }

    /** Starts a new Main in the same emulator: its record stores are kept. */
    public static GameCanvas restart() {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return shown();
    }

    /** Ends the running game thread as Exit does (destroyApp, notifyDestroyed). */
    public static void stop() {
        final Thread t = GameCanvas.thread;
        if (t != null && t.isAlive()) {
            set(get(GameCanvas.class, "instance"), "exitRequested", Boolean.TRUE);
            waitFor(() -> !t.isAlive(), 5000);
        }
    }

    /** setCurrent takes effect on MicroEmulator's event thread, a moment after startApp. */
    private static GameCanvas shown() {
        waitFor(() -> canvas() != null, 5000);
        return canvas();
    }

    /** The current displayable when it is the game's canvas, else null. */
    public static GameCanvas canvas() {
        Object d = Display.getDisplay(Main.instance).getCurrent();
        return d instanceof GameCanvas ? (GameCanvas) d : null;
    }

    /** Presses and releases a key, then waits until the game loop has run two frames and so handled it. */
    public static void press(int... keys) {
        for (int key : keys) {
            Thread game = GameCanvas.thread;
            int frame = GameCanvas.frameCount;
            canvas().keyPressed(key);
            canvas().keyReleased(key);
            waitFor(() -> GameCanvas.frameCount - frame >= 2 || !game.isAlive(), 5000);
        }
    }

    /** Holds a key down until the condition holds. */
    public static void hold(int key, BooleanSupplier until) {
        canvas().keyPressed(key);
        waitFor(until, 5000);
        canvas().keyReleased(key);
        pause(200);
    }

    /** Moves the selection of the current screen to the entry built from string id, and presses fire. */
    public static void choose(int textId) {
        Screen s = screen();
        waitFor(() -> {
            if (((MenuItem) s.items.elementAt(s.selected)).isCommand(textId)) {
                return true;
            }
            press(-2);
            return false;
        }, 5000);
        press(-5);
    }

    /** The string ids the entries of a screen were built from. */
    public static int[] ids(Screen s) {
        int[] ids = new int[s.items.size()];
        for (int n = 0; n < ids.length; n++) {
            ids[n] = (Integer) get(s.items.elementAt(n), "textId");
        }
        return ids;
    }

    public static Screen screen() {
        return (Screen) get(canvas(), "screen");
    }

    public static int screenId() {
        Screen s = screen();
        return s == null ? Integer.MIN_VALUE : s.id;
    }

    public static GameSession session() {
        return (GameSession) get(canvas(), "session");
    }

    public static byte state() {
        return (Byte) get(canvas(), "state");
    }

    /** Starts a fresh game and answers the sound prompt with No. */
    public static GameCanvas toTitle() {
        GameCanvas c = start();
        waitFor(() -> screenId() == 1, 15000);
        press(-7);
        waitFor(() -> screenId() == 2, 2000);
        return c;
    }

    /** From the goal screen: starts play and closes the level's hint. */
    public static void play() {
        waitFor(() -> screenId() == 24, 5000);
        press(-6);
        waitFor(() -> state() == 7, 2000);
        pause(300);
        if (screen() != null) {
            press(-6);
        }
        waitFor(() -> screen() == null && session().phase == 2, 2000);
    }

    /** Wins the level in play with code 946 (#946*) and waits for its stats screen. */
    public static void win() {
        press(35, 57, 52, 54, 42);
        waitFor(() -> screenId() == 11, 2000);
    }

    /** Wins the level in play, leaves the stats and presses Next on the exit menu. */
    public static void winAndNext() {
        win();
        leaveStats();
        choose(49);
    }

    /** Left soft key on the stats screen; keys pressed in the next 100 ms are dropped by the game. */
    public static void leaveStats() {
        press(-6);
        waitFor(() -> screenId() == 16, 2000);
        pause(200);
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /** Fails the test when the condition is not met in time. */
    public static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            pause(10);
        }
    }

    public static Object get(Object o, String name) {
        try {
            return field(o, name).get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** o may be a Class for a static field. */
    private static Field field(Object o, String name) throws NoSuchFieldException {
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** MicroEmulator's log; platformRequest shows as "...handle the following URL: <url>". */
    public static final StringBuffer log = new StringBuffer();

    static {
        Logger.addAppender(e -> log.append(e.getMessage()).append('\n'));
    }
}
