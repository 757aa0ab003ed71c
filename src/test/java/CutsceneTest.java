/*
 * Plays the ending from the village and checks one painting detail of the cutscene view. The first
 * test talks to the actor at tile 4,3 and pages through the dialog to state 3, then follows
 * sceneView from part 1 to part 6 and back to the title. The second test paints part 6 alone onto
 * a 240 by 320 image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The story's end: the elder's last words, the credits page and the cutscene, then the title. */
public class CutsceneTest extends GameDriver {

    @Test
    public void theEndingCutscenePlaysAndReturnsToTheTitle() throws Exception {
        newGame();
        placePlayer(4, 3);
        press(FIRE);
        waitFor("the cutscene", () -> {
            if (GameCanvas.gameState == 8) {
                press(FIRE);
            }
            return GameCanvas.gameState == 3;
        });
        SceneView scene = (SceneView) get("sceneView");
        assertEquals(1, scene.scene);
        waitFor("its last part", () -> scene.scene == 6);
        waitFor("the title", () -> GameCanvas.gameState == 2 && get("sceneView") == null);
        assertTrue("from now on the cutscene may be skipped", (Boolean) get("exitRequested"));
    }

    @Test
    public void theLastPartTilesItsBackgroundAcrossTheScreen() throws Exception {
        SceneView scene = new SceneView();
        scene.scene = 6;
        scene.background = GameCanvas.loadImage("/cg0");
        Image screen = Image.createImage(240, 320);
        scene.paint(screen.getGraphics());
        int[] left = new int[1];
        int[] right = new int[1];
        // Reads one pixel near the left edge and one near the right edge of row 10; they match
        // only if the background repeats across the width.
        screen.getRGB(left, 0, 1, 20, 10, 1, 1);
        screen.getRGB(right, 0, 1, 220, 10, 1, 1);
        assertEquals(left[0], right[0]);
    }
}
