import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Tasks: the elder's task turned in for its reward by a party of two, and the villager's timed letter delivered or failed. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaskTest extends GameDriver {

    @Before
    public void inTheVillage() throws Exception {
        if (GameCanvas.tileMap == null) {
            newGame();
        }
        waitFor("the map", () -> GameCanvas.gameState == 7);
    }

    private Snapshot accept(int row, int col) throws Exception {
        int before = game.cacheList.size();
        placePlayer(row, col);
        press(FIRE);
        waitFor("the task offer", () -> {
            if (GameCanvas.gameState == 8 && subState() != 11) {
                press(FIRE);
            }
            return subState() == 11;
        });
        playScript(0);
        assertEquals(before + 1, game.cacheList.size());
        return (Snapshot) game.cacheList.get(before);
    }

    /** Talks to the elder, who turns the task in: the reward page opens. */
    private void turnIn() throws Exception {
        press(FIRE);
        waitFor("the reward page", () -> {
            if (GameCanvas.gameState == 8 && subState() == 12) {
                press(FIRE);
            }
            return GameCanvas.gameState == 4 && (Boolean) get("loaded");
        });
    }

    private void closeRewardPage() throws Exception {
        waitFor("the page to close and the script to end", () -> {
            if (GameCanvas.gameState == 4) {
                press(FIRE);
            }
            return GameCanvas.gameState == 7;
        });
    }

    @Test
    public void completedTaskGivesGoldOnceExperienceToEachMemberAndGoods() throws Exception {
        // 小红 joins through her own script, so the party holds two.
        Unit mate = joinXiaohong();
        assertEquals(2, party().unitList.size());
        Snapshot task = accept(13, 5);
        assertEquals("剿灭山贼", task.text);
        int gold = game.gold;
        int herbs = ((Byte) Unit.goodsCounts.get(0)).byteValue();
        int exp = hero().experience;
        int mateExp = mate.experience;
        // Two bandits beaten (the battle test plays such a fight).
        task.progress = 2;
        turnIn();
        assertTrue(task.paused);
        assertTrue("the task's switch is set", ((boolean[]) get("switchFlags"))[task.switchIndex]);
        assertEquals("the page's gold, once", gold + task.goldReward, game.gold);
        assertEquals(100, task.goldReward);
        assertEquals(exp + 50, hero().experience);
        assertEquals(mateExp + 50, mate.experience);
        assertEquals(herbs + 2, ((Byte) Unit.goodsCounts.get(0)).byteValue());
        closeRewardPage();
        // Asked again, the elder only thanks the player.
        press(FIRE);
        playScript(0);
        assertEquals(gold + 100, game.gold);
    }

    @Test
    public void timedLetterFailsWhenLateAndGivesItsRewardWhenDelivered() throws Exception {
        Snapshot task = accept(4, 7);
        assertTrue(task.done);
        assertTrue("a minute to deliver the letter", task.timer > 59000);
        task.timer = 100;
        waitFor("the failed page", () -> GameCanvas.gameState == 4 && (Boolean) get("dialogOpen"));
        assertFalse(task.done);
        press(FIRE);
        waitFor("the scene reloaded", () -> GameCanvas.gameState == 7);
        assertEquals("the failed task is dropped, so it can be taken again", -1, game.cacheList.indexOf(task));
        // Taken again and delivered in time to the elder, the letter gives its reward.
        task = accept(4, 7);
        int gold = game.gold;
        int exp = hero().experience;
        placePlayer(13, 5);
        turnIn();
        assertTrue(task.paused);
        assertEquals(gold + 50, game.gold);
        assertEquals(exp + 20, hero().experience);
        closeRewardPage();
        // The letter is handed over once, and the villager does not give it again.
        press(FIRE);
        playScript(0);
        assertEquals(gold + 50, game.gold);
        int tasks = game.cacheList.size();
        placePlayer(4, 7);
        press(FIRE);
        playScript(0);
        assertEquals(tasks, game.cacheList.size());
    }
}
