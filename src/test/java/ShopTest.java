/*
 * Runs the village shop end to end: talking to the shopkeeper opens the shop, the buy list sells
 * two herbs, the sell list takes the only 还魂丹, and a full stack of herbs is bought into. Gold and
 * bag counts are checked after each deal, and the closing script returns the player to the map.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The village shop: two herbs bought, the 还魂丹 sold. */
public class ShopTest extends GameDriver {

    @Test
    public void buyingAndSellingMoveGoldAndGoods() throws Exception {
        newGame();
        // Cell 4,12 faces the shopkeeper, so FIRE starts the talk that leads to the shop.
        placePlayer(4, 12);
        press(FIRE);
        playScript(55);
        press(FIRE);
        assertEquals("the buy list", 1, (byte) (Byte) get("shopPage"));
        press(RIGHT);
        press(RIGHT);
        // Each RIGHT adds one to the amount, so two herbs at 20 cost 40.
        assertEquals("two herbs at 20", 40, get("costTotal"));
        press(FIRE);
        press(FIRE);
        // Gold goes from 300 to 260, and the herb count from 3 to 5.
        assertEquals(260, game.gold);
        assertEquals(5, ((Byte) Unit.goodsCounts.get(0)).byteValue());
        press(FIRE);
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        assertEquals("the sell list", 2, (byte) (Byte) get("shopPage"));
        for (int i = 0; i < 3 && (Byte) get("selectedItem") != 1; i++) {
            press(DOWN);
        }
        assertEquals(1, (byte) (Byte) get("selectedItem"));
        // Entry 1 of the sell list is the 还魂丹; one RIGHT sets the amount to 1, which pays 40,
        // bringing gold from 260 back to 300.
        press(FIRE);
        press(RIGHT);
        assertEquals("还魂丹 sells for 40", 40, get("bonus"));
        press(FIRE);
        press(FIRE);
        assertEquals(300, game.gold);
        assertEquals("the sold goods leave the bag", 1, Unit.goodsList.size());
        press(FIRE);
        press(SOFT_RIGHT);
        // A stack of 99 herbs stays at 99 when 29 more are bought.
        Unit.goodsCounts.set(0, new Byte((byte) 99));
        game.gold = 1000;
        press(UP);
        press(FIRE);
        assertEquals("the buy list", 1, (byte) (Byte) get("shopPage"));
        for (int i = 0; i < 29; i++) {
            press(RIGHT);
        }
        press(FIRE);
        press(FIRE);
        assertEquals(420, game.gold);
        assertEquals(99, ((Byte) Unit.goodsCounts.get(0)).byteValue());
        press(FIRE);
        press(SOFT_RIGHT);
        // Two right soft keys leave the shop, and the shopkeeper's closing script runs until the
        // map's state 7 returns.
        press(SOFT_RIGHT);
        playScript(0);
        assertEquals(7, GameCanvas.gameState);
    }
}
