/*
 * Checks the music and effect volumes in both places they are set: the options page shown before
 * the title, then the title's settings reached through mainMenuCursor 2. Both volumes move by 10
 * per LEFT or RIGHT and stay between 0 and 100, and FIRE leaves each page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The music and effect volumes, on the options page before the title and in the title's settings. */
public class SettingsTest extends GameDriver {

    @Test
    public void volumesMoveInStepsOfTenWithinTheirBounds() throws Exception {
        // The options page is reached once itemPage is 60 or more; music volume starts at 0 there.
        waitFor("the options page", () -> ((Byte) get("itemPage")) >= 60);
        assertEquals(0, GameCanvas.soundPlayer.volumeLevel);
        press(LEFT);
        assertEquals("not below 0", 0, GameCanvas.soundPlayer.volumeLevel);
        press(RIGHT);
        press(RIGHT);
        assertEquals(20, GameCanvas.soundPlayer.volumeLevel);
        // Raising the music from 0 switches it on, and GameCanvas.autoSave shows that.
        assertTrue("music is switched on", GameCanvas.autoSave);
        press(DOWN);
        assertEquals(1, (byte) (Byte) get("optionFocus"));
        int sfx = (Integer) get("sfxVolume");
        press(RIGHT);
        // The effect volume's start is not fixed, so the expected value is capped: from 95 one
        // RIGHT gives 100, not 105.
        assertEquals(Math.min(100, sfx + 10), get("sfxVolume"));
        press(FIRE);
        waitFor("the title menu", () -> GameCanvas.gameState == 2 && ((Byte) get("cutsceneStep")) == 3);

        set("mainMenuCursor", (byte) 2);
        press(FIRE);
        assertTrue((Boolean) get("confirmPending"));
        set("optionFocus", (byte) 0);
        // Twelve steps from 0 would give 120, so the cap holds it at 100; ten LEFT steps then
        // reach exactly 0.
        for (int i = 0; i < 12; i++) {
            press(RIGHT);
        }
        assertEquals("not above 100", 100, GameCanvas.soundPlayer.volumeLevel);
        for (int i = 0; i < 10; i++) {
            press(LEFT);
        }
        assertEquals(0, GameCanvas.soundPlayer.volumeLevel);
        press(FIRE);
        assertFalse((Boolean) get("confirmPending"));
    }
}
