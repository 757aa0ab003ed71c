/**
 * Mutable record for one drawn object, with byte kind, layer, index and counters, short position
 * and size, flags, labels and a StageData reference.
 */
public final class Sprite {
    public byte kind = -1;
    public byte phase = 0;
    public byte layer = -1;
    public byte group = 0;
    public byte align = 0;
    public byte flip = 0;
    public byte scale = 1;
    public short x = 0;
    public short y = 0;
    public short width = 0;
    public short height = 0;
    public byte index = -1;
    public byte tick = 0;
    public byte variant = 0;
    public byte stamina = 0;
    public byte cooldown = 0;
    public boolean visible = false;
    public boolean dead = false;
    public String label = null;
    public StageData animation = null;
    public String[] labels = null;
}
