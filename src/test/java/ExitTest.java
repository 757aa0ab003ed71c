/*
 * From the title with the menu cursor on entry 5, a confirm followed by a second press must stop
 * the frame loop.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest extends GameDriver {

    @Test
    public void exitConfirmedStopsTheGame() throws Exception {
        toTitle();
        set("mainMenuCursor", (byte) 5);
        press(FIRE);
        game.keyPressed(FIRE);
        waitFor("the frame loop to end", () -> !((Boolean) get("running")));
        assertFalse((Boolean) get("running"));
    }
}
