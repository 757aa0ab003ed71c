import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;

/**
 * Runs the game as the phone would: MicroEmulator's headless device starts MainMIDlet in this
 * process, and the tests drive GameCanvas.instance with key presses while its own frame loop runs.
 * Every test class gets a fresh JVM (see the pom), so each starts at the logos.
 */
public abstract class GameDriver {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameCanvas game;

    interface Condition {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void startGame() throws Exception {
        if (game != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "MainMIDlet"});
        waitFor("the canvas", () -> GameCanvas.instance != null);
        game = GameCanvas.instance;
    }

    static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Presses a key and waits until the frame loop has taken it. */
    static void press(int key) throws Exception {
        game.keyPressed(key);
        waitFor("key " + key + " to be handled", () -> ((Integer) get("currentKey")) == 0);
        game.keyReleased(key);
    }

    static void frames(int n) throws Exception {
        Thread.sleep(60L * n);
    }

    static Object get(String name) throws Exception {
        return field(name).get(game);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(game, value);
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** From the logos through the options page to the title menu with its cursor ready. */
    static void toTitle() throws Exception {
        waitFor("the options page", () -> ((Byte) get("itemPage")) >= 60);
        press(FIRE);
        waitFor("the title menu", () -> GameCanvas.gameState == 2 && ((Byte) get("cutsceneStep")) == 3);
    }
}
