/*
 * Drives the title menu with key presses and checks its flags read through get. choose steps the
 * cursor right to an entry and confirms it with FIRE; each test then checks the opened screen's
 * flag and that FIRE or SOFT_RIGHT clears it again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The title menu's entries open their screens and the back key closes them again. */
public class TitleMenuTest extends GameDriver {

    @Before
    public void atTitle() throws Exception {
        // Tests share one running game, so setup returns to the title only when the state has left
        // 2, and each test closes what it opened.
        if (GameCanvas.gameState != 2) {
            toTitle();
        }
    }

    private void choose(int entry) throws Exception {
        // Six entries in the cycle need at most five right presses from any start, so seven only
        // keeps the loop finite.
        for (int i = 0; i < 7 && (Byte) get("mainMenuCursor") != entry; i++) {
            press(RIGHT);
        }
        assertEquals("title cursor (confirm " + get("confirmPending") + ", about " + get("dropOpen") + ", help "
                + get("locked") + ", exit " + get("refreshNeeded") + ", slots " + get("isQuestPanelOpen") + ")",
                entry, (byte) (Byte) get("mainMenuCursor"));
        press(FIRE);
    }

    @Test
    public void cursorWrapsOverTheSixEntries() throws Exception {
        set("mainMenuCursor", (byte) 0);
        // Left from entry 0 wraps to the last entry, 5, and right from 5 wraps back to 0.
        press(LEFT);
        assertEquals(5, (byte) (Byte) get("mainMenuCursor"));
        press(RIGHT);
        assertEquals(0, (byte) (Byte) get("mainMenuCursor"));
    }

    @Test
    public void continueShowsTheThreeEmptySlots() throws Exception {
        choose(1);
        assertTrue((Boolean) get("isQuestPanelOpen"));
        boolean[] used = (boolean[]) get("optionEnabled");
        assertEquals(3, used.length);
        assertFalse(used[0] || used[1] || used[2]);
        press(FIRE);
        assertEquals("an empty slot loads nothing", 2, GameCanvas.gameState);
        press(SOFT_RIGHT);
        assertFalse((Boolean) get("isQuestPanelOpen"));
    }

    @Test
    public void settingsHelpAndAboutOpenAndClose() throws Exception {
        choose(2);
        assertTrue((Boolean) get("confirmPending"));
        press(FIRE);
        assertFalse((Boolean) get("confirmPending"));
        choose(3);
        assertTrue((Boolean) get("locked"));
        press(SOFT_RIGHT);
        assertFalse((Boolean) get("locked"));
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            line.append('字');
        }
        // A 40-character line replaces the about text before the page opens, so wrapping of a line
        // wider than the page can be checked.
        GameText.aboutText = "关于\n" + line;
        choose(4);
        assertTrue((Boolean) get("dropOpen"));
        waitFor("the about text", () -> get("aboutLines") != null);
        String[] lines = (String[]) get("aboutLines");
        assertEquals("关于", lines[0]);
        assertTrue("the long line is wrapped at the page width", lines.length > 2);
        StringBuilder joined = new StringBuilder();
        for (int i = 1; i < lines.length; i++) {
            joined.append(lines[i]);
        }
        // Rejoining every line after the heading gives back the 40 characters, so wrapping neither
        // drops nor adds any.
        assertEquals(line.toString(), joined.toString());
        press(SOFT_RIGHT);
        assertFalse((Boolean) get("dropOpen"));
    }

    @Test
    public void exitAsksAndCanBeDeclined() throws Exception {
        choose(5);
        assertTrue((Boolean) get("refreshNeeded"));
        press(SOFT_RIGHT);
        assertFalse((Boolean) get("refreshNeeded"));
        assertTrue((Boolean) get("running"));
    }
}
