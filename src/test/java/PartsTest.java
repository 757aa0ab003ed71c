import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game's small parts on their own: its list, the equipment bonuses and the blow. */
public class PartsTest {

    @Test
    public void objectListShiftsOnRemovalAndMatchesByIdentity() {
        ObjectList list = new ObjectList();
        String a = "a";
        String b = new String("b");
        list.add(a);
        list.add(b);
        list.add("c");
        assertEquals(3, list.size());
        assertEquals(-1, list.indexOf(new String("b")));
        assertEquals(1, list.indexOf(b));
        list.removeAt(0);
        assertEquals(2, list.size());
        assertEquals(b, list.get(0));
        assertEquals("c", list.get(1));
        list.set(1, a);
        list.remove(b);
        assertEquals(1, list.size());
        assertEquals(a, list.get(0));
        list.clear();
        assertEquals(0, list.size());
    }

    private static Unit unit() {
        Unit u = new Unit();
        u.hp = 10;
        u.mp = 14;
        u.luck = 19;
        u.maxHp = 20;
        u.level = 100;
        u.seed = 40;
        u.posX = 30;
        u.offsetX = 30;
        u.agility = 4;
        u.kills = 5;
        u.maxMp = 0;
        return u;
    }

    @Test
    public void equipmentBonusesApplyInTheirSlotsAndComeOffAgain() {
        Unit u = unit();
        Equipment e = new Equipment();
        e.power = 8;
        e.defense = 10;
        e.speed = 50;
        e.attackBonus = 20;
        e.defenseBonus = 10;
        e.agilityBonus = 3;
        e.luckBonus = 2;
        e.hpBonus = 7;
        StageLoader.applyEquipment(u, e);
        assertEquals("attack range", 18, u.hp);
        assertEquals(22, u.mp);
        assertEquals("evasion: 10 percent of 19", 20, u.luck);
        assertEquals("critical: 50 percent", 30, u.maxHp);
        assertEquals("life and its bar", 120, u.level);
        assertEquals(60, u.seed);
        assertEquals(25, u.brightness);
        assertEquals("magic and its bar", 40, u.posX);
        assertEquals(40, u.offsetX);
        assertEquals(50, u.soundVolume);
        assertEquals(7, u.agility);
        assertEquals(7, u.kills);
        assertEquals(7, u.maxMp);
        StageLoader.removeEquipment(u, e);
        Unit before = unit();
        assertEquals("evasion back from 20", before.luck, u.luck);
        assertEquals(before.maxHp, u.maxHp);
        assertEquals(before.hp, u.hp);
        assertEquals(before.mp, u.mp);
        assertEquals(before.level, u.level);
        assertEquals(before.seed, u.seed);
        assertEquals(before.posX, u.posX);
        assertEquals(before.agility, u.agility);
        assertEquals(before.kills, u.kills);
        assertEquals(before.maxMp, u.maxMp);
    }

    @Test
    public void aBlowIsAttackLessDefenseAtLeastOneDoubledOnACriticalAndMissedOnAnEvasion() {
        PlayerState attacker = new PlayerState();
        attacker.hp = 10;
        attacker.mp = 10;
        attacker.maxHp = 5;
        PlayerState defender = new PlayerState();
        defender.agility = 4;
        defender.luck = 20;
        assertEquals(6, BattleScreen.damage(attacker, defender, 0, 50, 50));
        assertEquals("a skill adds its power", 16, BattleScreen.damage(attacker, defender, 10, 50, 50));
        assertEquals("a critical roll under maxHp doubles", 12, BattleScreen.damage(attacker, defender, 0, 50, 4));
        assertEquals("an evasion roll under luck misses", 0, BattleScreen.damage(attacker, defender, 0, 19, 50));
        defender.agility = 30;
        assertEquals(1, BattleScreen.damage(attacker, defender, 0, 50, 50));
    }
}
