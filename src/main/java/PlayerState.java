/**
 * Plain state record. Ids and level start at -1, lifeBar and magicBar at 50, speedLevel and soundLevel
 * at 2, maxLevel at 3 and active at true. The arrays and object references stay null until
 * assigned.
 */
public class PlayerState {
    /**
     * Byte fields hold -128 to 127, so any id, index or level stored in them must fit that range.
     */
    public byte roleId     = -1;
    public String nameText = null;
    public byte spriteIndex= -1;
    public byte itemId     = -1;
    public String descText = null;
    public byte level      = -1;

    /**
     * The short stats hold at most 32767; Java does their arithmetic in int, so storing a larger
     * result back needs a cast that wraps the value.
     */
    public short attackMin= 0;
    public short attackMax= 0;
    public short attack = 0;
    public short defense= 0;
    public short agility= 0;
    public short evade  = 0;
    public short critical= 0;
    public short maxMp  = 0;
    public short exp    = 0;
    public short gold   = 0;
    /**
     * maxLife is an int, unlike the short stats around it, so it is not bound by the short limit.
     */
    public int   maxLife= 0;
    public short rank   = 0;
    public short stamina= 0;
    public short spirit = 0;
    public String title = null;
    public byte status  = 0;

    public byte element    = 0;
    public byte[] skillIds= null;
    public short maxMagic= 0;
    public short posY   = 0;
    public short speed  = 0;
    public byte[] flags = null;
    public byte[] equipSlots = null;
    /**
     * experience, nextExperience and score are ints, which gives them room past the short
     * counters.
     */
    public int experience = 0;
    public int nextExperience = 0;
    public int score = 0;

    public short hits   = 0;
    public short kills  = 0;
    public short deaths = 0;
    public short combo  = 0;
    public byte  attribute= 0;
    public short stage  = 0;
    public int   life   = 0;

    public short lifeBar   = 50;
    public short magic     = 0;
    public short magicBar  = 50;
    public short offsetY   = 0;
    public short cursor    = 0;

    /**
     * Arrays and object fields are shared by reference, so assigning one does not copy it.
     */
    public Sprite sprite = null;
    public boolean active = true;
    public Monster[] skillCache = null;

    public ObjectList scene = null;
    public byte[] dataBuffer = null;
    public short lives = 0;
    public boolean dirty = false;
    public boolean paused = false;
    public boolean locked = false;
    public byte difficulty = 0;
    public boolean hidden = false;
    public boolean flipped = false;
    public byte speedLevel = 2;
    public boolean cleared = false;
    public byte soundLevel = 2;
    public boolean tutorialShown = false;
    public byte maxLevel = 3;

    public byte returnScene = 0;
}
