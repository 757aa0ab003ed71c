import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        SceneView scene = (SceneView) get("menuState");
        assertEquals(1, scene.scene);
        waitFor("its last part", () -> scene.scene == 6);
        waitFor("the title", () -> GameCanvas.gameState == 2 && get("menuState") == null);
        assertTrue("from now on the cutscene may be skipped", (Boolean) get("exitRequested"));
    }
}
