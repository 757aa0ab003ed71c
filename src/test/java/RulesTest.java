/*
 * Checks village rules on the live map: how the tile runs fill rows and mark solid tiles, the path
 * search around a wall, a chaser next to the player, drawing out-of-range animation frames, level
 * thresholds and paging of the task label. As in the menu tests, a game is started only when no
 * map is loaded, so tests share one game; tests that move actors or set static flags put them back
 * in finally blocks so that later tests find the village unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules the village rests on: its tile map, path finding, level thresholds and text paging. */
public class RulesTest extends GameDriver {

    @Before
    public void inTheVillage() throws Exception {
        if (GameCanvas.tileMap == null) {
            newGame();
        }
        waitFor("the map", () -> GameCanvas.gameState == 7);
    }

    @Test
    public void tileMapRunsFillRowsAndTheSolidBitBlocks() throws Exception {
        TileMap map = GameCanvas.tileMap;
        Actor p = GameCanvas.player;
        assertEquals(20, map.mapCols);
        assertEquals(25, map.mapRows);
        // tiles is indexed layer, row, column; the wall value 12 at row 1, column 0 shows that the
        // border run from row 0 continues onto the next row.
        assertEquals("wall: tile 1 with the solid bit", 12, map.tiles[0][0][0]);
        assertEquals("grass: tile 0", 0, map.tiles[0][1][1]);
        assertEquals("a run wraps onto the next row", 12, map.tiles[0][1][0]);
        assertEquals(12, map.tiles[0][24][19]);
        // getCollision returns 1 for blocked and 0 for open; in row 6 columns 3 and 8 are wall and
        // column 9 is open, and row -1 lies off the map.
        assertEquals(1, map.getCollision(p, 0, 6, 3));
        assertEquals(1, map.getCollision(p, 0, 6, 8));
        assertEquals(0, map.getCollision(p, 0, 6, 9));
        assertEquals("off the map blocks", 1, map.getCollision(p, 0, -1, 5));
        // GameCanvas.soundOn is the flying flag and is static, so it is reset in finally or every
        // later test would see walls as open.
        GameCanvas.soundOn = true;
        try {
            assertEquals("flying, the player passes walls", 0, map.getCollision(p, 0, 6, 3));
            Actor other = (Actor) ((ObjectList) get("actorList")).get(1);
            assertEquals("others do not", 1, map.getCollision(other, 0, 6, 3));
        } finally {
            GameCanvas.soundOn = false;
        }
    }

    @Test
    public void pathGoesAroundTheWallFromGoalBackToStart() throws Exception {
        placePlayer(7, 5);
        // A route from the player's cell 7,5 to 4,5; the wall at 6,5 blocks the straight way of 3
        // steps.
        Controller route = new Controller(GameCanvas.player, 7, 5, 4, 5);
        assertTrue(route.findPath(true));
        ObjectList path = route.path;
        // Ten cells, both ends included, are nine steps round the wall's west end, stored goal
        // first and start last.
        assertEquals("the shortest way round the wall's west end", 10, path.size());
        Cell2 goal = (Cell2) path.get(0);
        Cell2 start = (Cell2) path.get(path.size() - 1);
        assertEquals(4, goal.row);
        assertEquals(5, goal.col);
        assertEquals(7, start.row);
        assertEquals(5, start.col);
        for (int i = 1; i < path.size(); i++) {
            Cell2 a = (Cell2) path.get(i - 1);
            Cell2 b = (Cell2) path.get(i);
            assertEquals("neighbours", 1, Math.abs(a.row - b.row) + Math.abs(a.col - b.col));
            assertEquals(0, GameCanvas.tileMap.getCollision(GameCanvas.player, 0, b.row, b.col));
        }
        // 6,5 is wall, and 10,13 has an actor standing on it, so both searches fail.
        assertFalse("a wall cannot be reached", new Controller(GameCanvas.player, 7, 5, 6, 5).findPath(true));
        assertFalse("nor a tile an actor stands on", new Controller(GameCanvas.player, 7, 5, 10, 13).findPath(true));
    }

    @Test
    public void aChaserBesideThePlayerStaysPutOnEitherSide() throws Exception {
        Actor chaser = null;
        ObjectList actors = (ObjectList) get("actorList");
        // The loop stops at the first enabled actor that is not the player and not of kind 4 or 5;
        // it has no bound, so the village must hold such an actor.
        for (int i = 0; chaser == null; i++) {
            Actor a = (Actor) actors.get(i);
            if (a != GameCanvas.player && a.enabled && a.kind != 4 && a.kind != 5) {
                chaser = a;
            }
        }
        // Cell, pixel position, aiMode and baseAiMode are saved so that the finally block can put
        // the chaser back for later tests.
        byte row = chaser.row, col = chaser.col, stamina = chaser.aiMode, scale = chaser.baseAiMode;
        short x = chaser.pixelX, y = chaser.pixelY;
        try {
            for (int side = -1; side <= 1; side += 2) {
                // side -1 and 1 put the player at column 5 and 7, on either side of the chaser's
                // column 6.
                placePlayer(17, 6 + side);
                chaser.row = 17;
                chaser.col = 6;
                // Pixel position is the cell times 16, so it agrees with the cell the chaser is
                // moved to.
                chaser.pixelX = 6 * 16;
                chaser.pixelY = 17 * 16;
                chaser.aiMode = chaser.baseAiMode = 7;
                frames(8);
                assertEquals("side " + side, 17, chaser.row);
                assertEquals("side " + side, 6, chaser.col);
            }
        } finally {
            chaser.aiMode = stamina;
            chaser.baseAiMode = scale;
            chaser.row = row;
            chaser.col = col;
            chaser.pixelX = x;
            chaser.pixelY = y;
        }
    }

    @Test
    public void sequencesAnAnimationLacksAreSkipped() throws Exception {
        Graphics g = Image.createImage(240, 320).getGraphics();
        Actor a = new Actor((byte) 1, GameCanvas.player.stage, (short) 0, (short) 0);
        // Each frame index is set to its array's length, one past the last entry, so drawing must
        // skip it and not throw.
        a.animFrame = (byte) a.stage.layer3.length;
        a.spawnDelay = (byte) ((StageData) get("mapLayer")).layer3.length;
        game.drawPlayer(g, a, false, 0, 0, 0);
        // drawAnimatedSprite is not public, so it is called through reflection; activeDialog is
        // cleared in finally so later tests see no dialog.
        Method portrait = GameCanvas.class.getDeclaredMethod("drawAnimatedSprite", Graphics.class, short.class,
                int.class, int.class, boolean.class);
        portrait.setAccessible(true);
        set("activeDialog", a.stage);
        try {
            portrait.invoke(game, g, (short) a.stage.layer3.length, 0, 0, false);
        } finally {
            set("activeDialog", null);
        }
    }

    @Test
    public void eachLevelNeedsMoreExperience() throws Exception {
        Unit hero = hero();
        hero.experience = 59;
        // 59 experience is one short of 60, so level stays 1 and group stays 0.
        game.levelUp(hero);
        assertEquals("59 of 60", 1, hero.level);
        assertEquals(0, hero.group);
        int[] thresholds = {130, 210, 300, 420};
        // With 300 experience each call raises at most one level: thresholds 130, 210 and 300 are
        // met in turn, and level 5 then needs 420, so the sixth call leaves it at 5.
        hero.experience = 300;
        for (int level = 2; level <= 5; level++) {
            game.levelUp(hero);
            assertEquals(level, hero.level);
            assertEquals(thresholds[level - 2], hero.nextExperience);
        }
        game.levelUp(hero);
        assertEquals("300 of 420", 5, hero.level);
    }

    @Test
    public void theTaskLabelIsPagedByKeyZero() throws Exception {
        // A page is two lines of charsPerLine characters; the text is two full pages plus 3
        // characters.
        int page = 2 * GameCanvas.charsPerLine;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < page * 2 + 3; i++) {
            text.append('字');
        }
        set("curLabel", text.toString());
        // Key code 48 is '0', which opens the label panel and shows the first page.
        press(48);
        assertTrue((Boolean) get("keyConsumed"));
        assertEquals(page, (short) (Short) get("scrollOffset"));
        press(FIRE);
        assertEquals("the first confirm shows the whole page", page, (short) (Short) get("charIndex"));
        press(FIRE);
        assertEquals(2 * page, (short) (Short) get("scrollOffset"));
        // One FIRE fills the second page, the next moves to its end, where 3 characters remain and
        // scrollOffset reaches the text's length.
        press(FIRE);
        press(FIRE);
        assertEquals(text.length(), (short) (Short) get("scrollOffset"));
        press(FIRE);
        assertFalse("past the last page the panel closes", (Boolean) get("keyConsumed"));
    }
}
