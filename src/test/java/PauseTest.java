import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The phone hides the game (a call comes in): it pauses, and the right soft key resumes it. */
public class PauseTest extends GameDriver {

    @Test
    public void hidingPausesAndTheRightSoftKeyResumes() throws Exception {
        newGame();
        game.hideNotify();
        assertEquals(13, GameCanvas.gameState);
        frames(3);
        press(FIRE);
        assertEquals("other keys leave it paused", 13, GameCanvas.gameState);
        press(SOFT_RIGHT);
        assertEquals(7, GameCanvas.gameState);
        walk(UP, 1);
        assertEquals(9, GameCanvas.player.row);
    }
}
