/*
 * Exercises small pieces of the game on their own, without the running game that the other tests
 * drive: ObjectList's add, lookup and removal, StageLoader's equipment bonuses being added and
 * then taken off again, and BattleScreen.damage with fixed rolls. The fixed rolls in damage's last
 * two arguments make the chance parts of a blow repeatable.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game's small parts on their own: its list, the equipment bonuses and the blow. */
public class PartsTest {

    @Test
    public void objectListShiftsOnRemovalAndMatchesByIdentity() {
        ObjectList list = new ObjectList();
        String a = "a";
        // new String gives b a separate identity from an equal literal, so indexOf can be shown to
        // compare by identity: an equal but distinct "b" gives -1.
        String b = new String("b");
        list.add(a);
        list.add(b);
        list.add("c");
        assertEquals(3, list.size());
        assertEquals(-1, list.indexOf(new String("b")));
        assertEquals(1, list.indexOf(b));
        // Removing index 0 shifts b and "c" down to 0 and 1.
        list.removeAt(0);
        assertEquals(2, list.size());
        assertEquals(b, list.get(0));
        assertEquals("c", list.get(1));
        // set replaces "c" with a, so removing b leaves only a.
        list.set(1, a);
        list.remove(b);
        assertEquals(1, list.size());
        assertEquals(a, list.get(0));
        list.clear();
        assertEquals(0, list.size());
    }

    /**
     * Base stats the equipment test applies to and compares back against; unit() builds a new copy
     * for each call.
     */
    private static Unit unit() {
        Unit u = new Unit();
        u.attackMin = 10;
        u.attackMax = 14;
        u.evade = 19;
        u.critical = 20;
        u.maxLife = 100;
        u.life = 40;
        u.maxMagic = 30;
        u.magic = 30;
        u.agility = 4;
        u.kills = 5;
        u.maxMp = 0;
        return u;
    }

    @Test
    public void equipmentBonusesApplyInTheirSlotsAndComeOffAgain() {
        Unit u = unit();
        Equipment e = new Equipment();
        e.attackBonus = 8;
        e.evadePercent = 10;
        e.criticalPercent = 50;
        e.lifeBonus = 20;
        e.magicBonus = 10;
        e.defenseBonus = 3;
        e.agilityBonus = 2;
        e.reductionBonus = 7;
        // Each bonus lands in its own field: attack 8 raises 10 to 14 into 18 to 22, defense 3
        // raises agility from 4 to 7, the agility bonus 2 raises kills from 5 to 7 and the
        // reduction 7 raises maxMp from 0 to 7; the life and magic bonuses raise both the maximum
        // and the current value.
        StageLoader.applyEquipment(u, e);
        assertEquals("attack range", 18, u.attackMin);
        assertEquals(22, u.attackMax);
        // 10 percent of 19 is 1.9, which counts as 1, so evade becomes 20; 50 percent of 20 adds
        // 10 to critical.
        assertEquals("evasion: 10 percent of 19", 20, u.evade);
        assertEquals("critical: 50 percent", 30, u.critical);
        assertEquals("life and its bar", 120, u.maxLife);
        assertEquals(60, u.life);
        assertEquals(25, u.lifeBar);
        assertEquals("magic and its bar", 40, u.maxMagic);
        assertEquals(40, u.magic);
        assertEquals(50, u.magicBar);
        assertEquals(7, u.agility);
        assertEquals(7, u.kills);
        assertEquals(7, u.maxMp);
        StageLoader.removeEquipment(u, e);
        Unit before = unit();
        // Taking 10 percent of 20 would remove 2 and leave 18, so this pins removal to restoring
        // exactly 19.
        assertEquals("evasion back from 20", before.evade, u.evade);
        assertEquals(before.critical, u.critical);
        assertEquals(before.attackMin, u.attackMin);
        assertEquals(before.attackMax, u.attackMax);
        assertEquals(before.maxLife, u.maxLife);
        assertEquals(before.life, u.life);
        assertEquals(before.maxMagic, u.maxMagic);
        assertEquals(before.agility, u.agility);
        assertEquals(before.kills, u.kills);
        assertEquals(before.maxMp, u.maxMp);
    }

    @Test
    public void aBlowIsAttackLessDefenseAtLeastOneDoubledOnACriticalAndMissedOnAnEvasion() {
        // damage takes the attacker, the defender, a skill power, an evasion roll and a critical
        // roll; a roll of 50 is above both thresholds here.
        PlayerState attacker = new PlayerState();
        attacker.attackMin = 10;
        attacker.attackMax = 10;
        attacker.critical = 5;
        PlayerState defender = new PlayerState();
        defender.agility = 4;
        defender.evade = 20;
        // Attack 10 less agility 4 gives 6.
        assertEquals(6, BattleScreen.damage(attacker, defender, 0, 50, 50));
        assertEquals("a skill adds its power", 16, BattleScreen.damage(attacker, defender, 10, 50, 50));
        // A critical roll of 4 is under critical 5, doubling 6 to 12.
        assertEquals("a critical roll under critical doubles", 12, BattleScreen.damage(attacker, defender, 0, 50, 4));
        // An evasion roll of 19 under evade 20 makes the blow miss.
        assertEquals("an evasion roll under evade misses", 0, BattleScreen.damage(attacker, defender, 0, 19, 50));
        defender.agility = 30;
        // Attack 10 less agility 30 is negative, and the result is raised to 1.
        assertEquals(1, BattleScreen.damage(attacker, defender, 0, 50, 50));
    }
}
