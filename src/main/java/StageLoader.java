/*
 * Reads a party setup from a resource and links it to the unit, equipment and sprite tables held
 * by GameCanvas.instance. loadStage reads a unit count, then for each unit a skipped byte, a table
 * index as text, five equipment slots and two flags, adds each equipped item's bonuses through
 * applyEquipment, and puts units marked inParty into unitList. initUnits then loads each listed
 * unit's sprite animation, avatar and portrait, and releaseUnits frees them and sets unitList to
 * null, so it has to come last.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class StageLoader {

    public  Unit[] units;

    public  ObjectList unitList = new ObjectList();

    /**
     * Percent bonuses use integer division, so evade 19 at 10 percent gains 1.
     */
    public static void applyEquipment(Unit player, Equipment e) {
        player.attackMin += e.attackBonus;
        player.attackMax += e.attackBonus;
        player.evade += player.evade * e.evadePercent / 100;
        player.critical += player.critical * e.criticalPercent / 100;
        player.maxLife += e.lifeBonus;
        player.life += e.lifeBonus;
        // This equals life*50/maxLife in integer steps. Life 12 at maxLife 4 gives 12000/4=3000, then
        // 150000, then 150. Level 0 throws ArithmeticException.
        player.lifeBar = (short)(player.life * 1000 / player.maxLife * 50 / 1000);
        player.maxMagic += e.magicBonus;
        player.magic += e.magicBonus;
        // Same ratio for magic over maxMagic. maxMagic 0 throws ArithmeticException.
        player.magicBar = (short)(player.magic * 1000 / player.maxMagic * 50 / 1000);
        player.agility += e.defenseBonus;
        player.kills += e.agilityBonus;
        player.maxMp += e.reductionBonus;
    }

    /**
     * The percent bonuses come off by going back to the smallest value that applyEquipment raises
     * to the current one: evade 20 at 10 percent returns to 19.
     */
    public static void removeEquipment(Unit player, Equipment e) {
        player.attackMin -= e.attackBonus;
        player.attackMax -= e.attackBonus;
        // With percent 0 this gives (c*100+99)/100 = c, leaving the value unchanged; from 110 at
        // 10 percent it gives 11109/110 = 100, the value applyEquipment raised to 110.
        player.evade = (short)((player.evade * 100 + 99 + e.evadePercent) / (100 + e.evadePercent));
        player.critical = (short)((player.critical * 100 + 99 + e.criticalPercent) / (100 + e.criticalPercent));
        player.maxLife -= e.lifeBonus;
        player.life -= e.lifeBonus;
        // The bars are recomputed from the reduced life and magic, so maxLife and maxMagic must
        // stay above zero after the bonus is taken away.
        player.lifeBar = (short)(player.life * 1000 / player.maxLife * 50 / 1000);
        player.maxMagic -= e.magicBonus;
        player.magic -= e.magicBonus;
        player.magicBar = (short)(player.magic * 1000 / player.maxMagic * 50 / 1000);
        player.agility -= e.defenseBonus;
        player.kills -= e.agilityBonus;
        player.maxMp -= e.reductionBonus;
    }

    public final void loadStage(String path) {
        DataInputStream s = new DataInputStream("".getClass().getResourceAsStream(path));
        try {
            // The first unsigned byte is the unit count, 0 to 255.
            int slot = s.readUnsignedByte();
            this.units = new Unit[slot];
            for (int i = 0; i < slot; i++) {
                // A leading byte per unit is read and discarded.
                s.readByte();
                // The unit index is stored as UTF text; text outside byte range throws
                // NumberFormatException, which is not caught here. The Unit object comes from the
                // GameCanvas table, so every change below lands on that shared unit.
                this.units[i] = GameCanvas.instance.units[Byte.parseByte(s.readUTF())];               
                // Each load gives the unit a fresh array of five empty slots.
                this.units[i].equipment = new Equipment[5];
                for (int j = 0; j < this.units[i].equipment.length; j++) {
                    // -1 marks an empty equipment slot
                    byte equipIndex = (byte)(s.readByte() - 1);
                    // A stored 0 becomes -1 and leaves the slot null; a stored 3 becomes 2 and
                    // picks equipDefs[2].
                    if (equipIndex != -1) {
                        this.units[i].equipment[j] = GameCanvas.instance.equipDefs[equipIndex];
                        Equipment e = this.units[i].equipment[j];
                        // Bonuses are added as each slot is read, so after loading the unit's
                        // stats include every equipped item.
                        StageLoader.applyEquipment(this.units[i], e);
                    }
                }

                this.units[i].inParty = s.readBoolean();
                this.units[i].visible = s.readBoolean();
                // Only units with inParty set go into unitList, which initUnits and releaseUnits
                // walk.
                if (this.units[i].inParty) {
                    this.unitList.add(this.units[i]);
                }              
            }
            s.close();
        }
        catch (IOException e1) {
            // On a read error only this message is printed; units read so far stay in place and
            // the stream is not closed.
            System.out.println("Err");
        }
    }

    public final void initUnits() {
        int i;
        for (i = 0; i < this.unitList.elements.length; i++) {
            Unit unit = (Unit) this.unitList.elements[i];
            // The animation is loaded only once per shared sprite. spriteIndex 0 reads b_s1.dat.
            unit.sprite = GameCanvas.instance.spriteDefs[unit.spriteIndex];
            Sprite s = unit.sprite;
            if (s.animation == null) {
                // The new StageData takes the sprite's labels as image names before the file fills
                // it.
                s.animation = new StageData(s.labels);
                GameCanvas.instance.loadAnimation(s.animation, "b_s" + (unit.spriteIndex + 1) + ".dat");
                // Units sharing a sprite share this one animation; index 0 and dead true are set
                // only when it is first loaded.
                s.index = 0;
                s.dead = true;
            }
          // Images are named by the sprite's layer plus one, so layer 0 reads /ph-1 and /pn_1.
          unit.avatar = GameCanvas.loadImage("/ph-" + (unit.sprite.layer + 1));
          unit.portrait = GameCanvas.loadImage("/pn_" + (unit.sprite.layer + 1));           
        }
    }

    public final void releaseUnits() {
        int i;
        for (i = 0; i < this.unitList.elements.length; i++) {
            Unit unit = (Unit) this.unitList.elements[i];
            Sprite s = unit.sprite;
            // The first unit reaching a shared sprite unloads its animation and sets it to null,
            // so later units with that sprite skip the unload.
            if (s.animation != null) {
                GameCanvas.instance.unloadSprite(s.animation);
            }
            unit.avatar = null;
            unit.portrait = null;
            s.animation = null;
        }
        this.unitList.clear();
        this.unitList = null;
    }
}
