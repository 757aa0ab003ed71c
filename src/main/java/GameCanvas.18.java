/*
 * Holds the game's shared state: static fields for screen, player, tile map and sound, plus
 * per-session fields for actors, sprites, scripts, units and images. reset tears down one session,
 * clearing every field and releasing the tile map and party units. It then runs garbage
 * collection, pauses briefly, calls loadResources, and sets gameState to 2.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static short screenWidth = 320;

    public static short screenHeight = 240;
    
    private static String[] menuLabels = null;

    /**
     * Starts at 1; reset always leaves it at 2 once reloading is done.
     */
    public static byte gameState = 1;
    
    private StageData mapLayer = null;
    private StageData[] sprites = null;
    private ObjectList actorList = null;
    public static TileMap tileMap = null;
  
    private Cell[] scripts = null;
    private Cell[] animations = null;
    
    private String[] labelNames = null;
    private short[][] colorRanges = null;
    
    public ObjectList cacheList = new ObjectList();
    
    private Snapshot currentTask = null;
    
    private boolean changedFlag = false;
    
    public static short cameraY = 0;
    
    public static Actor player = null;
    
    private static byte phase2 = 0;

    private Controller battleState = null;
    
    public Unit[] units = null;
    
    private StageLoader party = null;
    
    public boolean inListMenu = false;
    
    public static Image buttonOnImage = null;
    public static Image fontImage = null;
    private byte tabIndex2 = 0;
    private Image[] arrowImages = null;
    
    private boolean actionsEnabled = false;
    
    public static boolean soundOn = false;
    private static byte bonusA = 0;
    
    private boolean dirty = false;
    
    public static byte difficulty = 0;
    
    private byte bonusB = 0;
    
    public static MusicPlayer soundPlayer = new MusicPlayer();
    
    boolean confirmExit = false;
    
    private int chapter = 0;
    
    private boolean active = true;
    
    private byte chapterTurns = 0;

    private Image backImage = null;

    public byte[] buffer = null;
    public boolean inBattle = false;

    public byte battleTurn = 0;
    private Image mapImage = null;
    
    Actor baseActor = null;
    private StageData mapSprites = null;
    private StageData pendingList = null;
    public static boolean autoSave = false;
    
    /**
     * baseActor, party and units are dereferenced without null checks, so reset must only run
     * while a session is loaded, or it throws NullPointerException partway through.
     */
    public final void reset() {
        inBattle = false;
        buffer = null;
        confirmExit = false;
        battleTurn = 0;
        
        // The actor's target link is cleared before the actor itself is dropped.
        baseActor.target = null;
        baseActor = null;
        mapSprites = null;
        pendingList = null;
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }
        }
        sprites = null;
        if (actorList != null) {
            actorList.clear();
        }
        actorList = null;
        mapLayer = null;

        mapImage = null;
        arrowImages = null;
        buttonOnImage = null;
        fontImage = null;
        if (tileMap != null) {
            tileMap.unload();
        }
        tileMap = null;
        // colorRanges is indexed by labelNames' length, so the two arrays must be parallel, with
        // colorRanges at least as long.
        if (labelNames != null) {
            for (int i = 0; i < labelNames.length; i++) {
                labelNames[i] = null;
                colorRanges[i] = null;
            }
        }
        labelNames = null;
        colorRanges = null;
        if (scripts != null) {
            for (int i = 0; i < scripts.length; i++) {
                scripts[i] = null;
            }
        }
        if (animations != null) {
            for (int i = 0; i < animations.length; i++) {
                animations[i] = null;
            }
        }
        scripts = null;
        animations = null;
        // The loader releases its units before the reference is dropped; the units array is then
        // emptied slot by slot.
        party.releaseUnits();
        party = null;
        for (int i = 0; i < units.length; i++) {
            units[i] = null;
        }
        units = null;
        player = null;
        battleState = null;
        cacheList.clear();
        currentTask = null;
        actionsEnabled = false;
        phase2 = 0;
        changedFlag = false;
        chapter = 0;
        active = true;
        chapterTurns = 0;
        backImage = null;
        // Static fields outlive this instance, so they are reset here explicitly along with the
        // instance fields.
        soundOn = false;
        bonusB = 0;
        bonusA = 0;
        dirty = false;
        difficulty = 0;
        // Runs garbage collection and waits 20 ms before loadResources allocates the replacement
        // resources.
        System.gc();
        waitMillis(20L);
        loadResources();
        // Music index 0 is started only when autoSave is set, and only after resources are
        // reloaded.
        if (autoSave) {
            soundPlayer.playMidi(0);
        }
        // gameState and inListMenu are set last, after everything is cleared and reloaded.
        gameState = 2;
        inListMenu = false;
    }
}
