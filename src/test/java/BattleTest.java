/*
 * Drives battles that the village's scripts start, using GameDriver's key presses, and checks how
 * each one ends. fight puts the player below an actor, talks to it, and pages through any dialog
 * step until gameState 9 has a battle. Each test then presses keys only while battle.message is
 * null, because BattleScreen.update skips handleKeys while a message is waiting out its frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Battles started by the village's scripts: won, lost and fled. */
public class BattleTest extends GameDriver {

    @Before
    public void inTheVillage() throws Exception {
        // State 2 is the title, where the defeat test leaves the game, so the next test needs a
        // new game before it can reach the village.
        if (GameCanvas.tileMap == null || GameCanvas.gameState == 2) {
            newGame();
        }
    }

    /** Talks to the actor below the given tile and waits for the battle screen. */
    private BattleScreen fight(int row, int col) throws Exception {
        placePlayer(row, col);
        press(FIRE);
        waitFor("the battle", () -> {
            if (GameCanvas.gameState == 8 && subState() == 2) {
                press(FIRE);
            }
            return GameCanvas.gameState == 9 && game.battle != null;
        });
        return game.battle;
    }

    @Test
    public void winningGivesExperienceGoldAndALevel() throws Exception {
        Unit hero = hero();
        int gold = game.gold;
        BattleScreen battle = fight(13, 10);
        waitFor("the battle to end", () -> {
            if (game.battle == null) {
                return true;
            }
            // With the cursor reset to 0, one FIRE picks attack and puts the cursor on the first
            // living enemy, and the next FIRE strikes it, so repeated presses keep attacking.
            if (battle.message == null) {
                press(FIRE);
            }
            return false;
        });
        assertEquals("two bandits give 50 gold each", gold + 100, game.gold);
        assertEquals(60, hero.experience);
        assertEquals("60 experience reach the 60 needed for level 2", 2, hero.level);
        assertEquals(130, hero.nextExperience);
        assertTrue(hero.active);
        // finish picks state 8 rather than 7 because the script that started the battle is still
        // in currentScene.
        assertEquals("the script goes on", 8, GameCanvas.gameState);
        playScript(0);
    }

    @Test
    public void flightEndsTheBattleWithoutARewards() throws Exception {
        Unit hero = hero();
        int gold = game.gold;
        int exp = hero.experience;
        BattleScreen battle = fight(13, 10);
        // Each try succeeds half of the time; the hero is healed so the tries can go on.
        waitFor("a successful flight", 120000, () -> {
            if (game.battle == null) {
                return true;
            }
            if (battle.message == null) {
                // UP from cursor 0 wraps to (0 + 4 - 1) % 4 = 3, which is flee. Refilling life
                // keeps the hero standing through the enemies' strikes after each failed try.
                hero.life = hero.maxLife;
                press(UP);
                press(FIRE);
            }
            return false;
        });
        assertEquals(gold, game.gold);
        assertEquals(exp, hero.experience);
        playScript(0);
    }

    @Test
    public void losingEndsTheGameAtTheTitle() throws Exception {
        BattleScreen battle = fight(19, 15);
        waitFor("the defeat", () -> {
            // A defeat makes finish clear the script and call canvas.reset, which this wait
            // expects to bring the game to the title.
            if (GameCanvas.gameState == 2) {
                return true;
            }
            if (game.battle != null && battle.message == null) {
                press(FIRE);
            }
            return false;
        });
        assertNull(game.battle);
        assertEquals(2, GameCanvas.gameState);
        // New Game after the defeat plays the prologue again and reaches the village.
        newGame();
        assertNotNull("the village's actors are loaded", get("actorList"));
        // After a defeat, finish sets currentScene to null, so the new game starts without the old
        // script.
        assertNull("no script is left running", get("currentScene"));
    }
}
