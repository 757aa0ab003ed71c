/*
 * Checks that the start sequence ends on the title menu, game state 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameDriver {

    @Test
    public void logosAndOptionsLeadToTheTitleMenu() throws Exception {
        toTitle();
        assertEquals(2, GameCanvas.gameState);
    }
}
