/*
 * Drives the in-game menu through GameDriver's simulated key presses and checks the result by
 * reading private game fields through get(). The @Before step starts a game only when no tile map
 * is loaded, so the tests share one running game and each one's changes, such as worn equipment or
 * used items, carry into the next. openTab and close are the fixed key sequences to enter a tab's
 * page and to return to the map. Each test opens one tab, checks the page's flags and state, and
 * backs out the same way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The in-game menu: the seven tabs of the right soft key and the pages they open. */
public class MenuTest extends GameDriver {

    @Before
    public void onTheMap() throws Exception {
        // A game is created only once, so later tests find the hero's bag and equipment as earlier
        // tests left them.
        if (GameCanvas.tileMap == null) {
            newGame();
        }
        waitFor("the map", () -> GameCanvas.gameState == 7);
    }

    /** Opens the tab bar, moves to the tab and confirms it. */
    private void openTab(int tab) throws Exception {
        press(SOFT_RIGHT);
        // The tab bar is up only when both exiting and game.inBattle are set; presses made before
        // that would miss it.
        waitFor("the tabs", () -> (Boolean) get("exiting") && game.inBattle);
        for (int i = 0; i < tab; i++) {
            press(DOWN);
        }
        // After tab DOWN presses tabIndex2 must equal tab, so tab 0 means no presses and the first
        // tab.
        assertEquals(tab, (byte) (Byte) get("tabIndex2"));
        press(FIRE);
        // Confirming a tab leaves the tab bar, which clears exiting.
        assertFalse((Boolean) get("exiting"));
    }

    /** Backs out of a page to the tabs and closes them. */
    private void close() throws Exception {
        // The first right soft key only returns to the tab bar (exiting true); the second closes
        // it and the map comes back as state 7.
        press(SOFT_RIGHT);
        assertTrue((Boolean) get("exiting"));
        press(SOFT_RIGHT);
        waitFor("the map", () -> GameCanvas.gameState == 7);
    }

    @Test
    public void statusPageShowsTheHero() throws Exception {
        openTab(0);
        assertTrue((Boolean) get("inQuestPanel"));
        frames(2);
        close();
        assertFalse((Boolean) get("inQuestPanel"));
    }

    @Test
    public void equipmentPageEquipsTheHatAndSwapsTheSword() throws Exception {
        Unit hero = hero();
        Equipment sword = hero.equipment[0];
        // The hero's defense is kept in agility, so the hat's 3 shows there: 4 becomes 7 if
        // agility was 4.
        int defense = hero.agility;
        openTab(1);
        assertTrue((Boolean) get("equipOpen"));
        // Cursor 1 is the second equipment slot, the one the hat fills (equipment[1]).
        press(DOWN);
        assertEquals(1, (byte) (Byte) get("equipCursor"));
        press(FIRE);
        assertTrue((Boolean) get("equipDone"));
        press(FIRE);
        assertEquals("布帽", hero.equipment[1].label);
        assertEquals("the hat adds its defense", defense + 3, hero.agility);
        // Back out of the hat's list, move UP to slot 0, then pick and confirm a weapon; the sword
        // worn before goes back into Unit.armsList.
        press(SOFT_RIGHT);
        press(UP);
        press(FIRE);
        press(FIRE);
        assertNotNull(hero.equipment[0]);
        assertTrue("the worn sword went back to the bag", Unit.armsList.indexOf(sword) >= 0);
        press(SOFT_RIGHT);
        close();
    }

    @Test
    public void bagItemHealsTheChosenMember() throws Exception {
        Unit hero = hero();
        // Life 10 leaves room below the maximum, so the herb's 50 gives exactly 60.
        hero.life = 10;
        int herbs = ((Byte) Unit.goodsCounts.get(0)).byteValue();
        openTab(2);
        assertTrue((Boolean) get("inItemGrid"));
        // At most four DOWN presses bring the cursor to entry 0, the herbs counted by
        // goodsCounts.get(0).
        for (int i = 0; i < 4 && (Byte) get("selectedItem") != 0; i++) {
            press(DOWN);
        }
        assertEquals(0, (byte) (Byte) get("selectedItem"));
        press(FIRE);
        assertTrue("the target strip opens", (Boolean) get("applyingItem"));
        // The first FIRE opened the target strip; this one applies the herb to its first member,
        // the hero.
        press(FIRE);
        assertEquals("止血草 restores 50", 60, hero.life);
        assertEquals(herbs - 1, ((Byte) Unit.goodsCounts.get(0)).byteValue());
        press(FIRE);
        // The last 还魂丹: its entry leaves the bag, and its page still shows.
        waitFor("the bag's cursor", () -> (Byte) get("selectedItem") >= 0);
        for (int i = 0; i < 4 && !"还魂丹".equals(((Item) Unit.goodsList.get((Byte) get("selectedItem"))).label); i++) {
            press(DOWN);
        }
        // The bag's kinds are counted before the last 还魂丹 is used, so the entry's removal shows as
        // one fewer.
        int kinds = Unit.goodsList.elements.length;
        press(FIRE);
        press(FIRE);
        assertEquals(kinds - 1, Unit.goodsList.elements.length);
        assertTrue((Boolean) get("applyingItem"));
        // paint is not public, so it is called through reflection on a 240 by 320 off-screen
        // image; the test only needs the frame drawn while applyingItem is still true and the
        // item's entry is gone to finish without an exception.
        Method paint = GameCanvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(game, Image.createImage(240, 320).getGraphics());
        press(FIRE);
        press(SOFT_RIGHT);
        close();
    }

    @Test
    public void teamAndTaskPagesOpenAndClose() throws Exception {
        openTab(3);
        // Tab 3 opens the panel flagged inShopPanel; the right soft key closes it and DOWN then
        // FIRE opens the next entry, flagged inItemPanel.
        assertTrue((Boolean) get("inShopPanel"));
        frames(2);
        press(SOFT_RIGHT);
        assertFalse((Boolean) get("inShopPanel"));
        press(DOWN);
        press(FIRE);
        assertTrue((Boolean) get("inItemPanel"));
        frames(2);
        close();
    }

    @Test
    public void worldMapOpensTheTownAndGoesBack() throws Exception {
        openTab(5);
        // Tab 5 is the world map; its first location name is the village.
        assertTrue((Boolean) get("inTreeMode"));
        assertEquals("青木村", ((String[]) get("locationNames"))[0]);
        // RIGHT moves the map cursor to entry 1, and FIRE opens that town's own list of places.
        press(RIGHT);
        assertEquals(1, (byte) (Byte) get("currentMap"));
        press(FIRE);
        assertEquals("镇口", ((String[]) get("locationNames"))[0]);
        press(SOFT_RIGHT);
        // Backing out of the town keeps currentMap on it, and the world list again names the town
        // at index 1.
        assertEquals("back on the world map, on the town", 1, (byte) (Byte) get("currentMap"));
        assertEquals("白石镇", ((String[]) get("locationNames"))[1]);
        press(SOFT_RIGHT);
        assertFalse((Boolean) get("inTreeMode"));
        press(SOFT_RIGHT);
        waitFor("the map", () -> GameCanvas.gameState == 7);
    }

    @Test
    public void keyNineFliesOnlyOncePaidFor() throws Exception {
        // Key '9' asks to fly; while flying is unpaid regionIndex shows 1 and GameCanvas.soundOn,
        // the flag the map treats as flying, stays false.
        press('9');
        assertEquals("还未开启御剑飞行", 1, (byte) (Byte) get("regionIndex"));
        assertFalse(GameCanvas.soundOn);
        // FIRE dismisses the message so the map is free for the next test.
        press(FIRE);
    }

    @Test
    public void systemTabOpensTheListMenu() throws Exception {
        openTab(6);
        assertTrue(game.inListMenu);
        // The labels are filled in after the list opens, so the test waits for messageText before
        // reading it.
        waitFor("the menu labels", () -> get("messageText") != null);
        String[] labels = (String[]) get("messageText");
        assertEquals("the purchase rows come first", 8, labels.length);
        assertEquals("双倍经验", labels[0]);
        press(FIRE);
        assertTrue("a purchase row opens the billing overlay", game.hasOverlay);
        // The left soft key cancels the billing overlay; shopMenu.opened stays false, so nothing
        // was bought.
        press(SOFT_LEFT);
        assertFalse(game.hasOverlay);
        assertFalse("and nothing is bought", game.shopMenu.opened);
        // Two right soft key presses are needed, as in close(): one back to the tabs, one to the
        // map.
        press(SOFT_RIGHT);
        assertTrue((Boolean) get("exiting"));
        press(SOFT_RIGHT);
        waitFor("the map", () -> GameCanvas.gameState == 7);
    }
}
