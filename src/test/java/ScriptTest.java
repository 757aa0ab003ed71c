import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 小红's script: a yes/no question; "no" ends the script, "yes" makes her join the party. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest extends GameDriver {

    @Test
    public void a_answeringNoEndsTheScript() throws Exception {
        askXiaohong();
        assertTrue((Boolean) get("canAdvance"));
        press(DOWN);
        assertFalse((Boolean) get("canAdvance"));
        press(FIRE);
        playScript(0);
        assertEquals(1, party().unitList.size());
    }

    @Test
    public void b_answeringYesLetsHerJoin() throws Exception {
        Unit mate = joinXiaohong();
        assertEquals(2, party().unitList.size());
        assertEquals("小红", mate.nameText);
        assertTrue(mate.inParty);
        assertTrue("she fights, as the party has room", mate.visible);
        assertTrue(mate.avatar != null && mate.portrait != null);
        // Asked again, she only speaks a line and does not join a second time.
        press(FIRE);
        waitFor("her line", () -> GameCanvas.gameState == 8 && subState() == 2);
        assertEquals("我们一起出发吧！", get("dialogText"));
        playScript(0);
        assertEquals(2, party().unitList.size());
    }
}
