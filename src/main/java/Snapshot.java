/**
 * Holds a type, text and caption, priority and flags, progress, a data byte array, a time limit, a
 * switch index, gold, experience, item and equipment rewards, plus saved player position, pose,
 * mirror, scene and player id, two flag arrays, counts, an index, pause and done flags, an
 * ObjectList and four small counters. copy builds a new Snapshot from the definition fields only,
 * so the copy starts with default progress, timer, saved state and flags.
 */
public final class Snapshot {

    public byte type;

    public String text;
    
    public String caption;    

    public byte priority;

    public byte flags;

    public byte progress;

    public byte[] data;

    public byte timeLimit;

    public byte switchIndex;

    public byte z;

    public short goldReward;

    public short experienceReward;

    public int timer;

    public short savedPixelX;

    public short savedPixelY;

    public byte savedRow;

    public byte savedCol;

    public byte savedPose;

    public byte savedMirror;

    public byte savedScene;

    public byte savedPlayerId;

    public boolean[] flagsA;

    public boolean[] flagsB;

    public byte[] counts;

    public byte index;

    public boolean paused;

    public boolean done;

    public byte[] itemRewards;

    public byte[] equipmentRewards;

    public ObjectList list;

    public byte lives;

    public byte score;

    public byte combo;

    public byte chain;

    /**
     * text and caption start as empty strings rather than null; index starts at -1, and every
     * array and the list start at null.
     */
    public Snapshot() {
        this.type = 0;
        this.text = "";
        this.caption = "";
        this.priority = 0;
        this.flags = 0;
        this.progress = 0;
        this.data = null;
        this.timeLimit = 0;
        this.switchIndex = 0;
        this.z = 0;
        this.goldReward = 0;
        this.experienceReward = 0;
        this.timer = 0;
        this.savedPixelX = 0;
        this.savedPixelY = 0;
        this.savedRow = 0;
        this.savedCol = 0;
        this.savedPose = 0;
        this.savedMirror = 0;
        this.savedScene = 0;
        this.savedPlayerId = 0;
        this.flagsA = null;
        this.flagsB = null;
        this.counts = null;
        this.index = -1;
        this.paused = false;
        this.done = false;
       this.itemRewards = null;
        this.equipmentRewards = null;
        this.list = null;
        this.lives = 0;
        this.score = 0;
        this.combo = 0;
        this.chain = 0;
    }

    /**
     * data gets a new array, while itemRewards and equipmentRewards are shared with the source.
     * progress, timer, the saved player state, flag arrays, counts, paused, done and list keep
     * constructor defaults, and index stays -1.
     */
    public final Snapshot copy() {
        Snapshot copy = new Snapshot();
       copy.type = this.type;
       // Strings are immutable, so sharing the text and caption references is enough to copy them.
       copy.text = this.text;
       copy.caption = this.caption;
       copy.priority = this.priority;
       copy.flags = this.flags;
       // data must not be null here, since its length is read; a null data throws
       // NullPointerException before any copy is returned.
       copy.data = new byte[this.data.length];
        System.arraycopy((Object)this.data, 0, (Object)copy.data, 0, this.data.length);
       copy.timeLimit = this.timeLimit;
       copy.switchIndex = this.switchIndex;
       copy.z = this.z;
       copy.goldReward = this.goldReward;
       copy.experienceReward = this.experienceReward;
       copy.itemRewards = this.itemRewards;
        copy.equipmentRewards = this.equipmentRewards;
        copy.lives = this.lives;
        copy.score = this.score;
        copy.combo = this.combo;
        copy.chain = this.chain;
        return copy;
    }
}
