/**
 * Plain record of an item definition: price and sell price, icon, level, percent and flat life and
 * magic values, slot, count, range, several flags and an owning Sprite. The constructor sets kind
 * to -1 and every other field it touches to zero, false or null, and leaves id at its default 0.
 */
public final class Item {

    /** Index in itemDefs, set by loadGoods. */
    public  byte id;

    public  byte kind;

    public  String label;

    public  String description;

    public  short price;

    public  byte icon;

    public  byte level;

    public  short lifePercent;

    public  short magicPercent;

    public  short lifeBonus;

    public  short magicBonus;

    public  boolean equipped;

    public  boolean revives;

    public  boolean unlocked;

    public  byte slot;

    public  byte count;

    public  boolean usable;

    public  boolean stackable;

    public  boolean hidden;

    public  short range;

    public  boolean consumable;

    public  boolean locked;

    public  boolean fixed;

    public  short sellPrice;
    
    public Sprite owner = null;

    public Item() {
        kind = -1;
        label = null;
        description = null;
        price = 0;
        level = 0;
        lifePercent = 0;
        magicPercent = 0;
        lifeBonus = 0;
        magicBonus = 0;
        equipped = false;
        revives = false;
        unlocked = false;
        slot = 0;
        count = 0;
        usable = false;
        stackable = false;
        hidden = false;
        range = 0;
        consumable = false;
        locked = false;
        fixed = false;
        sellPrice = 0;
        owner = null;
    }
}
