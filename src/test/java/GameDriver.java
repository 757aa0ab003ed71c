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
        waitFor(what, 20000, c);
    }

    static void waitFor(String what, long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.gameState
                        + ", step " + get("subState") + ")");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Presses a key and waits until the frame loop has taken it. The loop clears the key at the
     * end of each frame, so the press is made just after a clear, at the start of a frame.
     */
    static void press(int key) throws Exception {
        pressAtFrameStart(key);
        waitFor("key " + key + " to be handled", () -> ((Integer) get("currentKey")) == 0);
        game.keyReleased(key);
    }

    /** The loop clears the key at the end of each frame; the press follows such a clear. */
    private static void pressAtFrameStart(int key) throws Exception {
        set("currentKey", 999);
        waitFor("the end of a frame", () -> ((Integer) get("currentKey")) == 0);
        game.keyPressed(key);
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
        if (GameCanvas.gameState != 2) {
            waitFor("the options page", () -> ((Byte) get("itemPage")) >= 60);
            press(FIRE);
        }
        waitFor("the title menu", () -> GameCanvas.gameState == 2 && ((Byte) get("cutsceneStep")) == 3);
    }

    static byte subState() throws Exception {
        return (Byte) get("subState");
    }

    /**
     * Pages through the running script with the confirm key until the game is back on the map, or
     * until the given script step is reached (0 for none).
     */
    static void playScript(int stopAt) throws Exception {
        waitFor("the script to end", () -> {
            if (GameCanvas.gameState == 7 && get("currentScene") == null) {
                return true;
            }
            if (stopAt != 0 && GameCanvas.gameState == 8 && subState() == stopAt) {
                return true;
            }
            // Only a step still running takes the key: one that has ended within its frame (a
            // switch, the last row) leaves the script, and a key pressed then would reach the map.
            if (GameCanvas.gameState == 8 && subState() != 0 && subState() != 29 && (Boolean) get("stepDone")) {
                press(FIRE);
            }
            return false;
        });
    }

    /**
     * The activation is paid by this test, then New Game runs the prologue and its switch to the
     * main story, which starts on the village map.
     */
    static void newGame() throws Exception {
        toTitle();
        game.controller.opened = true;
        press(FIRE);
        waitFor("the village", () -> {
            if (GameCanvas.gameState == 8 && subState() == 2) {
                press(FIRE);
            }
            return GameCanvas.gameState == 7 && ((Byte) get("activeId")) == 1;
        });
    }

    /**
     * One tile step: the key is held until the step has begun (a turn to a new direction takes a
     * frame first), or for a few frames when a wall or an actor blocks the way.
     */
    static void step(int key) throws Exception {
        Actor p = GameCanvas.player;
        pressAtFrameStart(key);
        long end = System.currentTimeMillis() + 400;
        while (p.pixelsLeft == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        game.keyReleased(key);
        waitFor("the step to end", () -> p.pixelsLeft == 0 && !((Boolean) get("busy2")));
    }

    static void walk(int key, int tiles) throws Exception {
        for (int i = 0; i < tiles; i++) {
            step(key);
        }
    }

    /** Puts the player on a free tile of the map, standing still. */
    static void placePlayer(int row, int col) throws Exception {
        waitFor("the player to stand still", () -> GameCanvas.player.pixelsLeft == 0 && !((Boolean) get("busy2")));
        Actor p = GameCanvas.player;
        p.row = (byte) row;
        p.col = (byte) col;
        p.pixelX = (short) (col * 16);
        p.pixelY = (short) (row * 16);
    }

    /** Talks to 小红 in the village until her yes/no question is written out. */
    static void askXiaohong() throws Exception {
        if (GameCanvas.tileMap == null) {
            newGame();
        }
        placePlayer(10, 12);
        press(FIRE);
        waitFor("the question", () -> GameCanvas.gameState == 8 && subState() == 14);
        waitFor("the question to be written out", () -> (Short) get("charIndex") >= ((String) get("dialogText")).length());
    }

    /** Answers 小红's question with yes and plays her script through her joining; returns her unit. */
    static Unit joinXiaohong() throws Exception {
        askXiaohong();
        press(FIRE);
        waitFor("the joining step", () -> subState() == 32);
        playScript(0);
        return (Unit) party().unitList.get(party().unitList.size() - 1);
    }

    static StageLoader party() throws Exception {
        return (StageLoader) get("party");
    }

    static Unit hero() throws Exception {
        return (Unit) party().unitList.get(0);
    }
}
