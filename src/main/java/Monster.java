/**
 * Plain monster record with name, title, type, level, stats, exp and gold rewards, flags such as
 * boss, flying and canRun, and a Sprite in data. The constructor starts type, level and element at
 * -1, the strings and data at null, and every other field at zero or false.
 */
public final class Monster {

    public String name;

    public byte type;

    public byte level;

    public String title;
    
    /**
     * The levels below are bytes, so each holds at most 127.
     */
    public byte learnLevel;

    public byte defense;

    public byte upgradeLevel;

    public short exp;

    public short gold;

    public boolean isBoss;

    public byte element;

    public boolean isFlying;

    public byte strength;

    public byte agility;

    public byte vitality;

    public byte upgradeSkill;

    public short maxHp;

    public short maxMp;

    public boolean canRun;

    public boolean learned;

    public Sprite data;

    public Monster() {
        name = null;
        type = -1;
        level = -1;
        title = null;
        learnLevel = 0;
        defense = 0;
        upgradeLevel = 0;
        exp = 0;
        gold = 0;
        isBoss = false;
        element = -1;
        isFlying = false;
        strength = 0;
        agility = 0;
        vitality = 0;
        upgradeSkill = 0;
        maxHp = 0;
        maxMp = 0;
        canRun = false;
        learned = false;
        data = null;
    }
}
