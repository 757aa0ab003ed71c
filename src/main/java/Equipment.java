/**
 * One equipment record of /arm_bin.data, filled by loadArms. id is the record's index in
 * equipDefs, which the save writes and the loader reads back. kind is the slot (0 weapon, 1
 * helmet, 2 armour, 3 accessory, 4 legs); slotIndex is the role that may hold a weapon (-1: any)
 * and tier the unit group that may wear it (2: any). The eight stat shorts are, in order, attack,
 * evade, critical, life, magic, defense, agility and damage reduction; sellPrice is the sell value.
 */
public final class Equipment {

    public  byte id;

    public  byte kind;

    public  String label;

    public  String description;

    public  short price;

    public  short attackBonus;

    public  short evadePercent;

    public  short criticalPercent;

    public  byte element;

    public  byte tier;

    public  byte level;

    public  short lifeBonus;

    public  short magicBonus;

    public  short defenseBonus;

    public  short agilityBonus;

    public  short reductionBonus;

    public  short sellPrice;

    public  byte slotIndex;
}
