/*
 * Checks how a new game starts: from the title, FIRE raises the billing overlay and gameState
 * stays 2 until activation is paid, whether the overlay is cancelled or shown again. The second
 * test goes through GameDriver's newGame and then checks the state the prologue leaves: the
 * village map, the player's cell, a party of one with a starting sword, and the task hint shown by
 * key 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends GameDriver {

    @Test
    public void newGameAsksForTheActivationAndStaysWhileUnpaid() throws Exception {
        toTitle();
        press(FIRE);
        assertTrue("the billing overlay shows", game.hasOverlay);
        assertEquals(2, GameCanvas.gameState);
        // Cancelling with the left soft key closes the overlay and leaves the controller unopened,
        // so a second FIRE must raise the overlay again.
        press(SOFT_LEFT);
        assertFalse(game.hasOverlay);
        assertFalse(game.controller.opened);
        press(FIRE);
        assertTrue(game.hasOverlay);
        assertEquals(2, GameCanvas.gameState);
        press(SOFT_RIGHT);
    }

    @Test
    public void paidActivationPlaysThePrologueAndLoadsTheVillage() throws Exception {
        newGame();
        assertEquals(2, GameCanvas.appMode);
        assertEquals("青木村", GameCanvas.tileMap.mapName);
        // The prologue leaves the player on cell 10,10 of the village map.
        assertEquals(10, GameCanvas.player.row);
        assertEquals(10, GameCanvas.player.col);
        Unit hero = hero();
        assertEquals("阿青", hero.nameText);
        assertNotNull("the starting sword is worn", hero.equipment[0]);
        assertEquals(1, party().unitList.size());
        // Key 0 shows the hint that the prologue set.
        press('0');
        // Key 0 is consumed by the hint panel, and curLabel holds the hint text shown there.
        assertTrue((Boolean) get("keyConsumed"));
        assertEquals("回青木村去见村长。", get("curLabel"));
    }
}
