import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A game saved to slot 2 from the system menu and loaded back from the title's Continue. */
public class SaveLoadTest extends GameDriver {

    private static String picture() throws Exception {
        StringBuilder b = new StringBuilder();
        Actor p = GameCanvas.player;
        b.append(get("activeId")).append(' ').append(p.row).append(',').append(p.col).append(' ')
                .append(p.animFrame).append(' ').append(game.gold).append(' ').append(get("curLabel"));
        for (int i = 0; i < party().unitList.size(); i++) {
            Unit u = (Unit) party().unitList.get(i);
            b.append(" | ").append(u.nameText).append(' ').append(u.level).append(' ').append(u.life).append('/')
                    .append(u.maxLife).append(' ').append(u.magic).append('/').append(u.maxMagic).append(' ').append(u.attackMin)
                    .append('-').append(u.attackMax).append(' ').append(u.agility).append(' ').append(u.experience).append('/')
                    .append(u.nextExperience).append(' ').append(u.visible);
            for (int e = 0; e < u.equipment.length; e++) {
                b.append(' ').append(u.equipment[e] == null ? "-" : u.equipment[e].label);
            }
        }
        for (int i = 0; i < Unit.goodsList.size(); i++) {
            b.append(" | ").append(((Item) Unit.goodsList.get(i)).label).append('x').append(Unit.goodsCounts.get(i));
        }
        for (int i = 0; i < Unit.armsList.size(); i++) {
            b.append(" | ").append(((Equipment) Unit.armsList.get(i)).label).append('x').append(Unit.armsCounts.get(i));
        }
        for (int i = 0; i < game.cacheList.size(); i++) {
            Snapshot t = (Snapshot) game.cacheList.get(i);
            b.append(" | task ").append(t.type).append(' ').append(t.progress).append(' ').append(t.done).append(' ').append(t.paused);
        }
        boolean[] flags = (boolean[]) get("switchFlags");
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                b.append(" s").append(i);
            }
        }
        return b.toString();
    }

    /** Saves through the system menu into the slot, then goes back to the title. */
    private static void saveAndQuit(int slot) throws Exception {
        save(slot);
        // Back to the title through the system menu's last entry.
        for (int i = 0; i < 2; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(FIRE);
        waitFor("the title", () -> GameCanvas.gameState == 2 && ((Byte) get("cutsceneStep")) == 3);
    }

    /** Opens the system menu and confirms its entry: 5 saves, 6 loads. */
    private static void systemMenuEntry(int entry) throws Exception {
        press(SOFT_LEFT);
        waitFor("the system menu", () -> game.inListMenu && get("messageText") != null);
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Moves the slot cursor to the slot and confirms it. */
    private static void chooseSlot(int slot) throws Exception {
        while ((Byte) get("tabIndex") != slot) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Saves through the system menu into the slot and goes back to that menu. */
    private static void save(int slot) throws Exception {
        systemMenuEntry(5);
        assertTrue((Boolean) get("archiveShown"));
        chooseSlot(slot);
        waitFor("the slot to be written", () -> ((boolean[]) get("optionEnabled"))[slot - 1]);
        press(SOFT_RIGHT);
    }

    private static void load(int slot) throws Exception {
        set("mainMenuCursor", (byte) 1);
        press(FIRE);
        chooseSlot(slot);
        waitFor("the saved scene", () -> GameCanvas.gameState == 7);
    }

    @Test
    public void theLoadedGameEqualsTheSavedOne() throws Exception {
        newGame();
        // On row 1 the preview shows rows 0 to 2, the player on the middle one.
        placePlayer(1, 7);
        save(1);
        press(SOFT_RIGHT);
        int[] preview = new int[48 * 48];
        ((Image[]) get("slotIcons"))[0].getRGB(preview, 0, 48, 0, 0, 48, 48);
        assertNotEquals("the bottom row is painted", 0xFFFFFFFF, preview[44 * 48 + 2]);
        assertEquals("only ground below the player", preview[44 * 48 + 2], preview[44 * 48 + 24]);
        assertNotEquals("the player on the middle row", preview[24 * 48 + 2], preview[24 * 48 + 24]);

        // Take the elder's task and the villager's timed one, so the save holds both kinds of task
        // record, a switch and changed state.
        placePlayer(13, 5);
        press(FIRE);
        playScript(0);
        placePlayer(4, 7);
        press(FIRE);
        playScript(0);
        assertEquals(2, game.cacheList.size());
        Unit hero = hero();
        hero.life = 77;
        hero.experience = 42;
        game.gold = 1234;
        placePlayer(8, 9);
        String saved = picture();
        saveAndQuit(2);
        assertEquals(1, ((byte[]) get("slotLevels"))[1]);
        load(2);
        assertEquals(saved, picture());

        // A timed task not yet done and a done one without a member list keep the record aligned.
        Snapshot waiting = (Snapshot) game.cacheList.get(1);
        waiting.done = false;
        waiting.timer = 30000;
        Snapshot plain = (Snapshot) game.cacheList.get(0);
        plain.timer = 5000;
        plain.list = null;
        plain.flagsA = new boolean[255];
        plain.flagsB = new boolean[255];
        plain.counts = new byte[255];
        game.gold = 99;
        saved = picture();
        saveAndQuit(3);
        load(3);
        assertEquals(saved, picture());

        // Loaded from the game's own menu, a save without tasks leaves no task in hand.
        systemMenuEntry(6);
        chooseSlot(1);
        waitFor("the first save", () -> GameCanvas.gameState == 7 && GameCanvas.player != null && GameCanvas.player.row == 1);
        assertEquals(0, game.cacheList.size());
        assertNull(get("currentTask"));
        assertNotNull("the menu image the bag, shop and status pages draw", get("menuImage"));
    }
}
