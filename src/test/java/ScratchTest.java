import org.junit.Test;

public class ScratchTest extends GameDriver {
    static void st(String t) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < game.cacheList.size(); i++) { Snapshot s = (Snapshot) game.cacheList.get(i); b.append(s.type + "/" + s.mode + "/" + s.done + "/" + s.paused + "/" + s.timer + " "); }
        System.out.println("STATE " + t + " gs " + GameCanvas.gameState + " sub " + subState() + " tasks " + b + " gold " + game.gold + " loaded " + get("loaded") + " failed " + get("dialogOpen") + " act " + get("battleAction") + " inBattle " + game.inBattle + " herbs " + Unit.itemList.get(0) + " exp " + hero().timer + " flag " + ((boolean[]) get("switchFlags"))[1]);
    }
    @Test
    public void explore() throws Exception {
        newGame();
        placePlayer(13, 5);
        press(FIRE);
        for (int i = 0; i < 8; i++) { frames(3); st("v"); if (GameCanvas.gameState == 8) press(FIRE); }
        Snapshot t = (Snapshot) game.cacheList.get(0);
        t.mode = 2;
        press(FIRE);
        for (int i = 0; i < 5; i++) { frames(3); st("turn in"); if (GameCanvas.gameState == 8) press(FIRE); }
        press(FIRE);
        for (int i = 0; i < 3; i++) { frames(1); st("after " + get("dirty2") + " " + get("currentScene") + " " + get("exiting")); }
        playScript(0);
        st("done");
    }
}
