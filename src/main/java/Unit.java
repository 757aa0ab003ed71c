/*
 * Unit extends PlayerState with growth values, size, frame, direction and state, animation bytes,
 * avatar and portrait images set by StageLoader.initUnits, an equipment array filled by
 * StageLoader.loadStage, and party and visibility flags. The static ObjectLists belong to the
 * class, so every Unit shares them.
 */
import javax.microedition.lcdui.Image;

public final class Unit extends PlayerState {

    public  short attackMinGrowth;

    public  short attackMaxGrowth;

    public  short width;

    public  short height;

    public  short frame;

    public  short direction;

    public  short lifeGrowth;
    
    public  short magicGrowth;

    public  short state;

    public  byte[] animData;

    public  Image avatar;

    public  Image portrait;

    public  boolean dead;

    public  byte baseAttribute;

    // Object lists
    public  static ObjectList goodsList = new ObjectList();
    public  static ObjectList goodsCounts = new ObjectList();
    public  static ObjectList armsList = new ObjectList();
    public  static ObjectList armsCounts = new ObjectList();
    public  static ObjectList weaponIndices = new ObjectList();
    public  static ObjectList helmetIndices = new ObjectList();
    public  static ObjectList armourIndices = new ObjectList();
    public  static ObjectList accessoryIndices = new ObjectList();
    public  static ObjectList legsIndices = new ObjectList();

    public  String name = "";

    public  Equipment[] equipment;

    public  byte group;

    public  boolean inParty;

    public  boolean visible;
    
    public Image icon = null;

    /**
     * New units start in the party and visible, with equipment null until loadStage gives them
     * five slots.
     */
    public Unit() {
        attackMinGrowth = 0;
        attackMaxGrowth = 0;
        width = 0;
        height = 0;
        frame = 0;
        direction = 0;
        state = 0;
        animData = null;
        avatar = null;
        portrait = null;
        dead = false;
        baseAttribute = 0;
        name = "";
        equipment = null;
        group = 0;
        inParty = true;
        visible = true;
        icon = null;
    }
}
