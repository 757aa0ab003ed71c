import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Walking on the village map: key steps, walls and actors that block, the camera, and tap to walk. */
public class WalkTest extends GameDriver {

    @Before
    public void inTheVillage() throws Exception {
        if (GameCanvas.tileMap == null) {
            newGame();
        }
    }

    @Test
    public void keysStepOneTileAndWallsAndActorsBlock() throws Exception {
        Actor p = GameCanvas.player;
        placePlayer(10, 10);
        walk(DOWN, 1);
        assertEquals(11, p.row);
        assertEquals(16 * p.row, p.pixelY);
        // The bandit stands at row 14 of this column.
        walk(DOWN, 6);
        assertEquals(13, p.row);
        // The left border is a wall.
        walk(LEFT, 15);
        assertEquals(1, p.col);
        assertEquals("the camera stops at the map's left edge", 0, GameCanvas.cameraX);
    }

    @Test
    public void cameraFollowsThePlayerDown() throws Exception {
        Actor p = GameCanvas.player;
        placePlayer(2, 11);
        walk(DOWN, 1);
        int before = GameCanvas.cameraY;
        walk(DOWN, 15);
        assertEquals(18, p.row);
        assertTrue("the camera scrolled with the player", GameCanvas.cameraY < before);
        int onScreen = p.pixelY + GameCanvas.cameraY;
        assertTrue("the player stays on screen", onScreen >= 0 && onScreen < GameCanvas.screenHeight);
    }

    @Test
    public void tapWalksAlongAPathAroundTheWall() throws Exception {
        Actor p = GameCanvas.player;
        // Stand below the wall of row 6 and tap the tile above it.
        placePlayer(7, 5);
        int targetRow = 4;
        int targetCol = 5;
        game.pointerPressed(targetCol * 16 + GameCanvas.cameraX + 4, targetRow * 16 + GameCanvas.cameraY + 4);
        waitFor("the walk to end", () -> get("playerPath") == null && p.pixelsLeft == 0);
        assertEquals(targetRow, p.row);
        assertEquals(targetCol, p.col);
        // A tap on the wall plans nothing.
        game.pointerPressed(5 * 16 + GameCanvas.cameraX + 4, 6 * 16 + GameCanvas.cameraY + 4);
        assertNull(get("playerPath"));
    }
}
