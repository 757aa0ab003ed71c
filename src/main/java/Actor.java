public final class Actor {

    public byte frame = 0;

    public byte state = 0;

    public byte layer = 1;

    public short pixelX = 0;

    public short pixelY = 0;

    public StageData stage = null;
    
    public byte animFrame = -1;

    /**
     * Kind 7 never collides with tiles, because TileMap.getCollision returns 0 for it at once.
     */
    public byte kind = 1;

 /**  Vi tri Cua Doi Tuong trên Top Đổi X,Y */
    public short cx = 0;
    
    public short cy = 0;
    
    public byte hitTimer = 0;

    public byte attackTimer = 0;
    
    public byte aiMode = 1;
    
    /** Mảng ảnh */
    public byte[] moveCode = null;
    
    public byte mirror = 0;
    
    /**
     * row, col, homeRow, homeCol, spawnDelay and spawnCount start at -1 rather than 0.
     */
    public byte row = -1;

    public byte col = -1;

    public byte homeRow = -1;

    public byte homeCol = -1;

    public byte pixelsLeft = 0;
    
//     Chế Độ
    public byte direction = 0;

    public short scriptId = -1;

    public short id = -1;

    public byte rank = 0;

    public byte group = 0;

    public byte tier = 0;

    public byte spawnDelay = -1;

    public byte spawnCount = -1;

    public byte[] pathData = null;

    public byte level = 0;

    public byte speed = 1;
    
    /** Hoạt Động Trên Màn Hình */

    public boolean visible = false;

    public boolean blocked = false;

    public boolean solid = false;

    public byte stepDirection = 0;

    /**
     * moveCommand through moveStep, and sfx, have package access only.
     */
    byte moveCommand = 0;

    byte verticalDir = 1;

    byte horizontalDir = 1;

    byte movePass = 1;

    byte moveIndex = 0;

    byte moveRepeats = 0;

    byte moveStep = 0;

    public byte facing = 0;

    public byte tint = 0;

    /** Scripted walk (script steps 5 and 71): turn mode 1 or 2, direction 0 left, 1 right, 2 up, 3 down, and steps left. */
    public byte turnMode = 0;

    public byte moveDirection = 0;

    public byte moveSteps = 0;

    public byte alpha = 0;

    public byte baseAiMode = 0;

    public boolean jumping = false;

    public byte sprite = 0;

    public boolean flipped = false;

    public byte sound = 0;

   /** Điều Khiển Trong Game  **/
    public Controller controller = null;

    public Cell2 behavior = null;

   /** Khoá mục Tiêu trên Map******/

    public boolean lockedOn = false;

    byte sfx = 0;

    public boolean enabled = true;

    public int uid = 0;

    /**
     * Only kind, stage and start position are set here. cx and cy are not copied from the start
     * position and stay 0.
     */
    public Actor(byte kind, StageData zone, short x, short y) {
        this.kind = kind;
        this.stage = zone;
        this.pixelX = x;
        this.pixelY = y;
    }
}
