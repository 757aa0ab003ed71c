public final class Monster {

    public String name;

    public byte type;

    public byte level;

    public String title;
    
    /**
     * Combat stats are bytes, so each holds at most 127.
     */
    public byte attack;

    public byte defense;

    public byte speed;

    public short exp;

    public short gold;

    public boolean isBoss;

    public byte element;

    public boolean isFlying;

    public byte strength;

    public byte agility;

    public byte vitality;

    public byte intelligence;

    public short maxHp;

    public short maxMp;

    public boolean canRun;

    public boolean canFly;

    public Sprite data;

    /**
     * type, level and element start at -1. Every other number starts at 0 and each reference at
     * null.
     */
    public Monster() {
        name = null;
        type = -1;
        level = -1;
        title = null;
        attack = 0;
        defense = 0;
        speed = 0;
        exp = 0;
        gold = 0;
        isBoss = false;
        element = -1;
        isFlying = false;
        strength = 0;
        agility = 0;
        vitality = 0;
        intelligence = 0;
        maxHp = 0;
        maxMp = 0;
        canRun = false;
        canFly = false;
        data = null;
    }
}
