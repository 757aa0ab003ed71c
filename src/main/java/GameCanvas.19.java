/*
 * Handles the game's confirm key and holds the state behind it. Each open screen is a boolean
 * flag, and update() tests those flags in a fixed priority order, acting only on the first one
 * that is set and then returning. Quest snapshots kept in cacheList can be rolled back or
 * finished; this rewrites the event arrays, removes party members and moves play into a battle or
 * map state through gameState. The same method opens the main menu's sub-screens, runs the system
 * and purchase menu, uses bag items on party members, moves around the world map, and writes the
 * whole game into a record store slot. Most screens work in two steps: one confirm raises a
 * message flag and the next confirm clears it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Many fields are public static and read or written from other classes, so a change to their
 * meaning reaches beyond this canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static short screenWidth = 320;
    public static short screenHeight = 240;
    public static short barHeight = 50;
    public static short lineHeight = 20;
    public static int frameCounter = 0;
    private static String[] messageLines = null;
    /**
     * gameState is the active mode; update() sets it to 2 on exit to title, 5 to load a slot, 6
     * after a rollback, and 7 or 8 after a snapshot is finished.
     */
    public static byte gameState = 1;
    public static byte nextState = 1;
    private byte loadStep = 0;
    private String titleText = "";
    private String hintText = "";
    private short scrollOffset = 0;
    private static byte moveSpeed = 2;
    public static byte tileSize = 18;
    private TileLayer groundLayer = null;
    private TileLayer objectLayer = null;
    private int[] textColors = {16777215, 15298562, 16169472, 16318471};
    /**
     * eventCounters, eventFlags and switchFlags are the 255-entry world state; rollback copies a
     * snapshot's arrays over them using these arrays' lengths, and saving writes all three in
     * full.
     */
    private byte[] eventCounters = new byte[255];
    private boolean[] eventFlags = new boolean[255];
    private boolean[] switchFlags = new boolean[255];
    public static GameCanvas instance = null;
    public Font font = null;
    public static byte pressedKey = 0;
    public static byte releasedKey = 0;
    private ObjectList actorList = null;
    /**
     * encounters is indexed directly by a snapshot's group number, so any nonzero group must be a
     * valid index into it.
     */
    private Encounter[] encounters = null;
    /**
     * cacheList holds Snapshot objects, since update() casts every element to Snapshot; the quest
     * menu splits them by type and saving writes each one.
     */
    public ObjectList cacheList = new ObjectList();
    private ObjectList mainEntries = null;
    private ObjectList sideEntries = null;
    /**
     * snapshot is the quest entry being rolled back or finished; restoreSnapshot and
     * finishSnapshot choose which, and clearingGroups carries a finish over several confirms.
     */
    private Snapshot snapshot = null;
    private boolean restoreSnapshot = false;
    private boolean finishSnapshot = false;
    private boolean clearingGroups = false;
    /**
     * groupIndex is the party position of the next unit whose group is cleared while
     * clearingGroups is set.
     */
    private byte groupIndex = 0;
    private byte agility = 0;
    private byte stepCounter = 0;
    private static boolean moving = false;
    private int moveTicks = 0;
    private static boolean canMove = true;
    public static short cameraY = 0;
    public static Actor player = null;
    private static byte luck = 0;
    public Hashtable cache = new Hashtable();
    public Unit[] units = null;
    public Item[] itemDefs = null;
    private PlayerState playerState = null;
    private boolean mainMenuConfirm = false;
    public boolean systemMenuOpen = false;
    private boolean mapViewOpen = false;
    public static Image menuImage = null;
    public static Image cursorImage = null;
    /**
     * The seven labels line up with menuIndex cases 0 to 6 in update().
     */
    private String[] menuLabels = {"\u72b6 \u6001", "\u88c5 \u5907", "\u80cc \u5305", "\u961f \u4f0d", "\u4efb \u52a1",
            "\u5730 \u56fe", "\u7cfb \u7edf"};
    private byte menuIndex = 0;
    private byte systemMenuIndex = 0;
    private boolean questMenuOpen = false;
    private boolean questDetailOpen = false;
    /**
     * The main fields describe a five-row window over mainEntries: the last index, the first shown
     * index and one past the last shown index. The side fields do the same for sideEntries.
     */
    private byte mainLast = 0;
    private byte mainFirstVisible = 0;
    private byte mainVisibleEnd = 0;
    private byte sideLast = 0;
    private byte sideFirstVisible = 0;
    private byte sideVisibleEnd = 0;
    /**
     * saveSlot counts from 1, while slotTimes, slotUsed and slotLevels are indexed by saveSlot -
     * 1, so saveSlot must stay within 1 to 3.
     */
    private boolean savePending = false;
    private boolean loadPending = false;
    private byte saveSlot = 1;
    private String[] slotTimes = {"", "", ""};
    private boolean[] slotUsed = {false, false, false};
    private byte[] slotLevels = {0, 0, 0};
    private boolean aboutOpen = false;
    private boolean helpOpen = false;
    private boolean statusOpen = false;
    private boolean teamOpen = false;
    private boolean equipOpen = false;
    private boolean equipSelecting = false;
    private boolean equipChosen = false;
    private boolean equipDenied = false;
    private byte memberIndex = 0;
    private byte memberTop = 0;
    private byte memberVisible = 0;
    private byte memberOffset = 0;
    private ObjectList equipCandidates = null;
    private Image[] portraits = null;
    private byte equipSlot = 0;
    private boolean bagOpen = false;
    private boolean itemListFocus = true;
    private boolean itemUnusable = false;
    private boolean itemDetail = false;
    /**
     * An itemIndex of -1 and an itemTop of -1 mean nothing is selected in the bag; the bag confirm
     * ignores any index outside the item list.
     */
    private byte itemIndex = -1;
    private boolean choosingTarget = false;
    private boolean itemUsed = false;
    private byte itemTop = -1;
    /**
     * slideOffset is reset to -3 each time a list screen is opened from the menus.
     */
    private short slideOffset = -3;
    private byte equipIndex = -1;
    private byte equipTop = 0;
    private byte equipVisible = 0;
    private String locationName = "";
    /**
     * purchaseDelay is set to 5 when an item that is already bought is chosen. While it is nonzero
     * the system menu's entries do not react, and the next confirm only clears it.
     */
    private byte purchaseDelay = 0;
    public int gold = 0;
    /**
     * A map row whose index is higher than unlockedNodes is reported as locked when confirmed.
     */
    private byte unlockedNodes = 0;
    public static boolean storyCleared = false;
    private static byte chapter = 0;
    public static byte encounterType = 0;
    private byte difficulty = 0;
    public static SoundManager soundManager = new SoundManager();
    public PurchaseItem unlockPurchase;
    public PurchaseItem primaryPurchase;
    public PurchaseItem secondaryPurchase;
    boolean exitToTitle = false;
    private int mapNumber = 0;
    public byte[] pendingData = null;
    public boolean dataReady = false;
    public byte dataStep = 0;
    private int mapScrollX = 0;
    private int mapScrollY = 0;
    private byte questTab = 0;
    private int textScroll = 0;
    Encounter pendingEncounter = null;
    short encounterCount = 0;
    boolean encounterStarted = false;
    private boolean teamPrompt = false;
    private String teamMessage = "";
    private boolean teamDone = false;
    private boolean teamChanged = false;
    /**
     * mapNodes rows are indexed by mapCursor; update() reads column 4 and column 6 of a row.
     */
    private byte[][] mapNodes = null;
    private byte mapCursor = 0;
    private boolean mapLocked = false;
    private byte currentMapNode = 0;
    private byte previousMapNode = 0;
    private byte returnMapNode = 0;
    private static Image helpImage = null;
    public static boolean soundOn = false;

    /**
     * Handles the confirm action for whichever screen or menu is currently active.
     */
    private void update() {
        // Flags are tested in priority order and every branch returns, so a pending rollback or
        // finish is handled before any menu even if a menu flag is also set. The rollback removes
        // the snapshot from cacheList and copies its saved event state, agility and luck back over
        // the live values.
        if (restoreSnapshot) {
            snapshot.done = false;
            this.cacheList.remove(snapshot);
            // The copy lengths come from the live arrays, so each of the snapshot's arrays must be
            // at least as long or arraycopy throws.
            System.arraycopy(snapshot.flagsA, 0, this.eventFlags, 0, this.eventFlags.length);
            System.arraycopy(snapshot.flagsB, 0, switchFlags, 0, switchFlags.length);
            System.arraycopy(snapshot.counts, 0, this.eventCounters, 0, this.eventCounters.length);
            agility = snapshot.agi;
            luck = snapshot.luck;
            if (snapshot != null && snapshot.list != null) {
                // drop every unit recorded in the snapshot's list from the party
                while (0 < snapshot.list.elements.length) {
                    // Elements of snapshot.list are Byte indexes into playerState.roster.
                    Byte unitIndex = (Byte) snapshot.list.elements[0];
                    Unit unit = playerState.roster[unitIndex.byteValue()];
                    unit.active3 = false;
                    unit.visible = false;
                    unit.sprite2 = null;
                    unit.portrait = null;
                    // The animation is unloaded before its reference is nulled, because afterwards
                    // nothing here can reach it.
                    unloadSprite(unit.sprite.animation);
                    unit.sprite.animation = null;
                    playerState.party.remove(unit);
                    snapshot.list.remove(unitIndex);
                }
                snapshot.list = null;
            }
            // Load progress and movement are reset so state 6 starts with the player free to move
            // and the step counter at zero; clearing restoreSnapshot last lets the next call reach
            // the other flags.
            dataReady = false;
            pendingData = null;
            dataStep = 0;
            moving = false;
            canMove = true;
            moveTicks = 0;
            gameState = 6;
            encounterType = 0;
            stepCounter = 0;
            restoreSnapshot = false;
            return;
        }
        // Finishing first looks for the first party member with a nonzero group. If one exists,
        // the work continues in clearingGroups over later confirms; otherwise the next state is
        // chosen right away. Example: a party with groups 0, 2, 0 sets groupIndex to 1 and turns
        // clearingGroups on.
        if (finishSnapshot) {
            finishSnapshot = false;
            boolean found = false;
            this.groupIndex = 0;
            for (int index = 0; index < playerState.party.elements.length; index++) {
                Unit unit = (Unit) playerState.party.elements[index];
                if (unit.group > 0) {
                    found = true;
                    this.groupIndex = (byte) index;
                    break;
                }
            }
            if (found) {
                clearingGroups = true;
                textScroll = 0;
            } else {
                this.groupIndex = 0;
                // A nonzero snapshot group picks that encounter and enters state 8 with
                // encounterType 1. Otherwise an already set pendingEncounter also leads to state
                // 8, and with none the game goes to state 7 with encounterType 0.
                if (snapshot.group != 0) {
                    pendingEncounter = encounters[snapshot.group];
                    dataReady = false;
                    pendingData = null;
                    dataStep = 0;
                    gameState = 8;
                    encounterType = 1;
                } else {
                    if (pendingEncounter != null) {
                        dataReady = false;
                        pendingData = null;
                        dataStep = 0;
                        gameState = 8;
                        encounterType = 1;
                    } else {
                        dataReady = false;
                        pendingData = null;
                        dataStep = 0;
                        gameState = 7;
                        encounterType = 0;
                    }
                    // encounterCount is raised and encounterStarted cleared only on the
                    // pendingEncounter route; the snapshot-group route leaves both unchanged.
                    if (gameState == 8) {
                        dataReady = false;
                        pendingData = null;
                        dataStep = 0;
                        encounterCount++;
                        encounterStarted = false;
                    }
                }
                // snapshot is dropped only on the route where no group was found; when groups
                // remain, it must survive, because clearingGroups reads snapshot.group when it
                // finishes.
                snapshot = null;
            }
            // If the snapshot is still held, only its unit list is emptied and released; the
            // snapshot itself stays for clearingGroups.
            if (snapshot != null && snapshot.list != null) {
                snapshot.list.clear();
                snapshot.list = null;
            }
            return;
        }
        // Each confirm handles one unit: the unit at groupIndex has its group and name cleared,
        // then the scan moves on to the next unit with a nonzero group. Example with four members
        // and groups at positions 1 and 3: the first confirm clears 1 and finds 3; the second
        // clears 3, finds none, sets groupIndex to 4 and finishes.
        if (clearingGroups) {
            Unit unit = (Unit) playerState.party.elements[this.groupIndex];
            unit.group = 0;
            unit.name = "";
            this.groupIndex++;
            boolean found = false;
            for (int index = this.groupIndex; index < playerState.party.elements.length; index++) {
                Unit next = (Unit) playerState.party.elements[index];
                if (next.group > 0) {
                    found = true;
                    this.groupIndex = (byte) index;
                    break;
                }
            }
            if (!found) {
                // Setting groupIndex to the party size makes the finishing test just below
                // succeed.
                this.groupIndex = (byte) playerState.party.elements.length;
            }
            // Routing matches a direct finish, except that the state-7 route here does not set
            // encounterType.
            if (this.groupIndex >= playerState.party.elements.length) {
                this.groupIndex = 0;
                clearingGroups = false;
                if (snapshot.group != 0) {
                    pendingEncounter = encounters[snapshot.group];
                    dataReady = false;
                    pendingData = null;
                    dataStep = 0;
                    gameState = 8;
                    encounterType = 1;
                } else {
                    if (pendingEncounter != null) {
                        dataReady = false;
                        pendingData = null;
                        dataStep = 0;
                        gameState = 8;
                        encounterType = 1;
                    } else {
                        dataReady = false;
                        pendingData = null;
                        dataStep = 0;
                        gameState = 7;
                    }
                    if (gameState == 8) {
                        dataReady = false;
                        pendingData = null;
                        dataStep = 0;
                        encounterCount++;
                        encounterStarted = false;
                    }
                }
                snapshot = null;
            }
            return;
        }
        // With the system menu open, a confirm picks an entry unless the exit step or a purchase
        // notice is active; those two cases are handled after the entry switch.
        if (systemMenuOpen) {
            if (!exitToTitle && purchaseDelay == 0) {
                // Without billing the menu has six entries, 0 to 5. With billing, three purchase
                // entries come first and every other entry moves up by three, so help goes from 1
                // to 3 and exit from 5 to 7.
                if (PurchaseItem.billingDisabled) {
                    switch (systemMenuIndex) {
                        case 0:
                            dataReady = false;
                            pendingData = null;
                            dataStep = 0;
                            systemMenuOpen = false;
                            gameState = 7;
                            return;
                        case 1:
                            helpOpen = true;
                            systemMenuOpen = false;
                            return;
                        case 2:
                            aboutOpen = true;
                            textScroll = 0;
                            systemMenuOpen = false;
                            return;
                        case 3:
                            savePending = true;
                            systemMenuOpen = false;
                            return;
                        case 4:
                            loadPending = true;
                            systemMenuOpen = false;
                            return;
                        case 5:
                            // Choosing exit only arms exitToTitle; the menu stays open and the
                            // next confirm performs the exit below.
                            exitToTitle = true;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // with purchases enabled the first three entries are purchase items
                switch (systemMenuIndex) {
                    case 0:
                        // An item already purchased is not bought again; instead purchaseDelay
                        // starts a notice. unlockPurchase is offered without checking purchased.
                        if (!primaryPurchase.purchased) {
                            PurchaseItem.buy(primaryPurchase);
                            return;
                        }
                        purchaseDelay = 5;
                        return;
                    case 1:
                        if (!secondaryPurchase.purchased) {
                            PurchaseItem.buy(secondaryPurchase);
                            return;
                        }
                        purchaseDelay = 5;
                        return;
                    case 2:
                        PurchaseItem.buy(unlockPurchase);
                        return;
                    case 3:
                        helpOpen = true;
                        systemMenuOpen = false;
                        return;
                    case 4:
                        aboutOpen = true;
                        textScroll = 0;
                        systemMenuOpen = false;
                        return;
                    case 5:
                        savePending = true;
                        systemMenuOpen = false;
                        return;
                    case 6:
                        loadPending = true;
                        systemMenuOpen = false;
                        return;
                    case 7:
                        exitToTitle = true;
                        break;
                    default:
                        break;
                }
                return;
            }
            // On the second confirm, cleanup and reset tear down the running game, sound 0 plays
            // when soundOn is set, and gameState 2 takes over.
            if (exitToTitle) {
                dataReady = false;
                pendingData = null;
                exitToTitle = false;
                dataStep = 0;
                cleanup();
                reset();
                if (soundOn) {
                    soundManager.play(0);
                }
                gameState = 2;
                systemMenuOpen = false;
                return;
            }
            // Any confirm while the purchase notice is showing only clears it.
            if (purchaseDelay > 0) {
                purchaseDelay = 0;
                return;
            }
        } else {
            // When mainMenuConfirm is set, menuIndex selects a sub-screen, and each case clears
            // mainMenuConfirm before opening it.
            if (mainMenuConfirm) {
                int length = playerState.party.elements.length;
                switch (menuIndex) {
                    case 0:
                        statusOpen = true;
                        mainMenuConfirm = false;
                        memberIndex = 0;
                        memberTop = 0;
                        // Member lists show at most three rows: a party of 2 shows 2, and a party
                        // of 5 shows 3 starting at memberTop 0.
                        if (length < 3) {
                            memberVisible = (byte) length;
                            return;
                        }
                        memberVisible = 3;
                        return;
                    case 1:
                        equipOpen = true;
                        mainMenuConfirm = false;
                        memberIndex = 0;
                        memberTop = 0;
                        if (length < 3) {
                            memberVisible = (byte) length;
                        } else {
                            memberVisible = 3;
                        }
                        slideOffset = -3;
                        return;
                    case 2:
                        bagOpen = true;
                        mainMenuConfirm = false;
                        // Starting at -1 means a confirm in the bag does nothing until an item is
                        // selected.
                        itemIndex = -1;
                        itemTop = -1;
                        itemListFocus = true;
                        itemDetail = false;
                        slideOffset = -3;
                        return;
                    case 3:
                        teamOpen = true;
                        mainMenuConfirm = false;
                        memberIndex = 0;
                        memberTop = 0;
                        if (length < 3) {
                            memberVisible = (byte) length;
                        } else {
                            memberVisible = 3;
                        }
                        slideOffset = -3;
                        return;
                    case 4:
                        {
                            questMenuOpen = true;
                            mainMenuConfirm = false;
                            questTab = 0;
                            mainLast = 0;
                            sideLast = 0;
                            mainFirstVisible = 0;
                            mainVisibleEnd = 0;
                            sideFirstVisible = 0;
                            sideVisibleEnd = 0;
                            // The quest lists are rebuilt from cacheList each time the menu opens:
                            // type 0 entries go to mainEntries, type 1 to sideEntries, and other
                            // types are left out.
                            int count = this.cacheList.elements.length;
                            if (count > 0) {
                                this.mainEntries = new ObjectList();
                                this.sideEntries = new ObjectList();
                                for (int index = 0; index < count; index++) {
                                    Snapshot entry = (Snapshot) this.cacheList.elements[index];
                                    if (entry.type == 0) {
                                        this.mainEntries.add(entry);
                                    } else if (entry.type == 1) {
                                        this.sideEntries.add(entry);
                                    }
                                }
                                // Each window shows five rows, scrolled to the end. With 8 main
                                // entries, mainLast is 7, mainFirstVisible 3 and mainVisibleEnd 8,
                                // which covers entries 3 to 7; with 3 entries the window runs from
                                // 0 to 3. With none, mainVisibleEnd is 0, which keeps the detail
                                // view shut.
                                byte mainCount = (byte) this.mainEntries.elements.length;
                                mainLast = (byte) (mainCount - 1);
                                if (mainCount <= 5) {
                                    mainVisibleEnd = mainCount;
                                } else {
                                    mainFirstVisible = (byte) (mainLast - 4);
                                    mainVisibleEnd = (byte) (mainLast + 1);
                                }
                                byte sideCount = (byte) this.sideEntries.elements.length;
                                sideLast = (byte) (sideCount - 1);
                                if (sideCount <= 5) {
                                    sideVisibleEnd = sideCount;
                                    break;
                                }
                                sideFirstVisible = (byte) (sideLast - 4);
                                sideVisibleEnd = (byte) (sideLast + 1);
                                return;
                            }
                            // An empty cacheList leaves every window value at zero, so the detail
                            // view cannot open from either tab.
                            break;
                        }
                    case 5:
                        mapViewOpen = true;
                        mainMenuConfirm = false;
                        // The map view starts with its cursor on the current node and opens node 0
                        // through openMapNode.
                        this.mapCursor = currentMapNode;
                        mapScrollX = 0;
                        mapScrollY = 0;
                        openMapNode(0);
                        return;
                    case 6:
                        systemMenuOpen = true;
                        mainMenuConfirm = false;
                        break;
                    default:
                        break;
                }
                return;
            }
            // The sequence of writes below defines the record layout, so adding, removing or
            // reordering a field changes the format of every saved slot. The leading true marks
            // the record as used.
            if (savePending) {
                byte slot = saveSlot;
                try {
                    RecordStore store = RecordStore.openRecordStore("S5-RPG-1", true);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(stream);
                    out.writeBoolean(true);
                    // The slot list arrays are updated before the record is stored, so they
                    // already show the new values while the write is still in progress.
                    this.slotUsed[slot - 1] = true;
                    // 2 = Calendar.MONTH, 5 = Calendar.DAY_OF_MONTH
                    Calendar calendar = Calendar.getInstance();
                    byte month = (byte) (calendar.get(2) + 1);
                    byte day = (byte) calendar.get(5);
                    // Date.toString begins with the day name, month name, day and then HH:mm:ss,
                    // so characters 11 to 15 are the hour and minute.
                    String clock = calendar.getTime().toString().substring(11, 16);
                    String monthText;
                    // Month and day are padded to two digits, so 7 becomes "07"; the stored text
                    // has the form MM-DD HH:mm.
                    if (month < 10) {
                        monthText = new StringBuffer().append("0").append(month).toString();
                    } else {
                        monthText = new StringBuffer().append("").append(month).toString();
                    }
                    String dayText;
                    if (day < 10) {
                        dayText = new StringBuffer().append("0").append(day).toString();
                    } else {
                        dayText = new StringBuffer().append("").append(day).toString();
                    }
                    String saveTime = new StringBuffer().append(monthText).append("-").append(dayText).append(" ")
                            .append(clock).toString();
                    System.out.println(new StringBuffer().append("SaveTime:").append(saveTime).toString());
                    this.slotTimes[slot - 1] = saveTime;
                    out.writeUTF(saveTime);
                    // The level of roster[0] is written right after the time and also kept in
                    // slotLevels; roster[0] must be a Hero or the cast fails.
                    byte level = ((Hero) this.playerState.roster[0]).level;
                    System.out.println(new StringBuffer().append("MateLeve:").append(level).toString());
                    this.slotLevels[slot - 1] = level;
                    out.writeByte(level);
                    // writeSlotData adds its own part of the record here, between the level and
                    // agility.
                    this.writeSlotData(out, slot);
                    out.writeByte(this.agility);
                    out.writeByte(luck);
                    out.writeByte(this.mapNumber);
                    // The player's position follows: area and map ids, x and y as shorts, then
                    // direction and frame.
                    out.writeByte(player.areaId);
                    out.writeByte(player.mapId);
                    out.writeShort(player.x);
                    out.writeShort(player.y);
                    out.writeByte(player.direction);
                    out.writeByte(player.frame);
                    for (int index = 0; index < this.eventFlags.length; index++) {
                        out.writeBoolean(this.eventFlags[index]);
                    }
                    for (int index = 0; index < this.switchFlags.length; index++) {
                        out.writeBoolean(this.switchFlags[index]);
                    }
                    for (int index = 0; index < this.eventCounters.length; index++) {
                        out.writeByte(this.eventCounters[index]);
                    }
                    // writeByte keeps only the low eight bits, so every list written with a byte
                    // count must stay under 256 entries. Each snapshot then writes its id, both
                    // state flags, stage, progress and giver.
                    out.writeByte(this.cacheList.elements.length);
                    for (int index = 0; index < this.cacheList.elements.length; index++) {
                        Snapshot entry = (Snapshot) this.cacheList.elements[index];
                        out.writeByte(entry.id);
                        out.writeBoolean(entry.completed);
                        out.writeBoolean(entry.done);
                        out.writeInt(entry.stage);
                        out.writeByte(entry.progress);
                        out.writeByte(entry.giver);
                        // Only an entry that is not completed and has a nonzero stage writes the
                        // extra block: its unit list, target, reward, map and npc ids, agi, luck,
                        // and its own copies of the three event arrays.
                        if (!entry.completed && entry.stage != 0) {
                            if (entry.list != null) {
                                int length = entry.list.elements.length;
                                out.writeByte(length);
                                for (int k = 0; k < length; k++) {
                                    out.writeByte(((Byte) entry.list.elements[k]).byteValue());
                                }
                            }
                            out.writeShort(entry.targetX);
                            out.writeShort(entry.targetY);
                            out.writeByte(entry.rewardType);
                            out.writeByte(entry.rewardAmount);
                            out.writeByte(entry.mapId);
                            out.writeByte(entry.npcId);
                            out.writeByte(entry.agi);
                            out.writeByte(entry.luck);
                            for (int k = 0; k < entry.flagsA.length; k++) {
                                out.writeBoolean(entry.flagsA[k]);
                            }
                            for (int k = 0; k < entry.flagsB.length; k++) {
                                out.writeBoolean(entry.flagsB[k]);
                            }
                            for (int k = 0; k < entry.counts.length; k++) {
                                out.writeByte(entry.counts[k]);
                            }
                        }
                    }
                    // Every roster unit is written, not only the party, and each must be a Hero.
                    // Fields follow a fixed order: identity, current stats, base stats, growth,
                    // bonuses, visibility flags, equipment and status effects.
                    out.writeByte(this.playerState.roster.length);
                    for (int index = 0; index < this.playerState.roster.length; index++) {
                        Unit unit = this.playerState.roster[index];
                        out.writeByte(((Hero) unit).id);
                        out.writeUTF(((Hero) unit).displayName);
                        out.writeByte(((Hero) unit).job);
                        out.writeByte(((Hero) unit).face);
                        out.writeUTF(unit.title);
                        out.writeByte(((Hero) unit).level);
                        out.writeShort(unit.hp);
                        out.writeShort(unit.maxHp);
                        out.writeShort(unit.mp);
                        out.writeShort(unit.maxMp);
                        out.writeShort(unit.attack);
                        out.writeShort(unit.defense);
                        out.writeShort(unit.magicAttack);
                        out.writeShort(unit.magicDefense);
                        out.writeShort(unit.speed);
                        out.writeShort(unit.luck);
                        out.writeShort(((Hero) unit).statPoints);
                        out.writeShort(unit.hit);
                        out.writeShort(unit.evasion);
                        out.writeShort(unit.critical);
                        out.writeUTF(unit.description);
                        out.writeByte(((Hero) unit).element);
                        out.writeByte(((Hero) unit).rank);
                        // skills, equipment and statusEffects are each written with their length
                        // in front.
                        out.writeByte(unit.skills.length);
                        for (int k = 0; k < unit.skills.length; k++) {
                            out.writeByte(unit.skills[k]);
                        }
                        out.writeShort(unit.baseAttack);
                        out.writeShort(unit.baseDefense);
                        out.writeShort(unit.baseSpeed);
                        out.writeInt(unit.exp);
                        out.writeInt(unit.nextExp);
                        out.writeShort(unit.baseHp);
                        out.writeShort(unit.baseMp);
                        out.writeShort(unit.baseMagicAttack);
                        out.writeShort(unit.baseMagicDefense);
                        out.writeShort(unit.baseLuck);
                        out.writeByte(((Hero) unit).skillPoints);
                        out.writeShort(unit.hpGrowth);
                        out.writeShort(unit.mpGrowth);
                        out.writeShort(unit.attackGrowth);
                        out.writeShort(unit.defenseGrowth);
                        out.writeShort(unit.hpBonus);
                        out.writeShort(unit.mpBonus);
                        out.writeShort(unit.attackBonus);
                        out.writeShort(unit.defenseBonus);
                        out.writeShort(unit.magicAttackBonus);
                        out.writeShort(unit.magicDefenseBonus);
                        out.writeShort(unit.speedBonus);
                        out.writeShort(unit.luckBonus);
                        out.writeShort(unit.hitBonus);
                        out.writeShort(unit.evasionBonus);
                        out.writeBoolean(unit.active3);
                        out.writeBoolean(unit.visible);
                        out.writeByte(unit.equipment.length);
                        for (int k = 0; k < unit.equipment.length; k++) {
                            // empty slots are stored as 0, items as id + 1
                            if (unit.equipment[k] != null) {
                                out.writeByte(unit.equipment[k].id + 1);
                            } else {
                                out.writeByte(0);
                            }
                        }
                        out.writeByte(unit.statusEffects.length);
                        for (int k = 0; k < unit.statusEffects.length; k++) {
                            out.writeByte(unit.statusEffects[k]);
                        }
                    }
                    // Unit.items and Unit.itemCounts are parallel lists, so the item at index i is
                    // written as its id followed by the count at index i; key items use the same
                    // pairing.
                    out.writeByte(Unit.items.elements.length);
                    for (int index = 0; index < Unit.items.elements.length; index++) {
                        out.writeByte(((Item) Unit.items.elements[index]).id);
                        out.writeByte(((Byte) Unit.itemCounts.elements[index]).byteValue());
                    }
                    out.writeByte(Unit.keyItems.elements.length);
                    for (int index = 0; index < Unit.keyItems.elements.length; index++) {
                        out.writeByte(((KeyItem) Unit.keyItems.elements[index]).id);
                        out.writeByte(((Byte) Unit.keyItemCounts.elements[index]).byteValue());
                    }
                    out.writeUTF(this.locationName);
                    out.writeInt(this.gold);
                    out.writeBoolean(storyCleared);
                    out.writeByte(this.difficulty);
                    out.writeByte(chapter);
                    // Record ids in a RecordStore start at 1 and the slot number is used as the
                    // id. A store with fewer records than the slot number gets a new record
                    // appended; otherwise the slot's record is overwritten.
                    byte[] data = stream.toByteArray();
                    if (store.getNumRecords() < slot) {
                        store.addRecord(data, 0, data.length);
                    } else {
                        store.setRecord(slot, data, 0, data.length);
                    }
                    out.close();
                    stream.close();
                    store.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            } else if (loadPending) {
                // Loading goes ahead only for a used slot: cleanup runs and state 5 takes over. On
                // an empty slot loadPending stays set and the confirm does nothing.
                if (slotUsed[saveSlot - 1]) {
                    loadPending = false;
                    cleanup();
                    dataReady = false;
                    pendingData = null;
                    dataStep = 0;
                    gameState = 5;
                    return;
                }
            } else {
                // The equip screen has two steps: a confirm on the member list switches to
                // equipSelecting and builds the candidates with buildEquipList.
                if (equipOpen) {
                    equipOpen = false;
                    equipSelecting = true;
                    buildEquipList();
                    return;
                }
                if (equipSelecting) {
                    if (this.equipCandidates.elements.length > 0) {
                        // With candidates present and no message showing, canEquip decides. If it
                        // returns true, a window of up to five rows opens from the top (7
                        // candidates show 5, 3 show 3) and the list is rebuilt; if false,
                        // equipDenied is raised. The next confirm clears whichever message is up.
                        if (!equipChosen && !equipDenied) {
                            if (canEquip()) {
                                equipTop = 0;
                                if (this.equipCandidates.elements.length > 5) {
                                    equipVisible = 5;
                                } else {
                                    equipVisible = (byte) this.equipCandidates.elements.length;
                                }
                                equipIndex = 0;
                                slideOffset = -3;
                                buildEquipList();
                                equipChosen = true;
                                return;
                            }
                            equipDenied = true;
                            return;
                        }
                        if (equipChosen) {
                            equipChosen = false;
                        }
                        if (equipDenied) {
                            equipDenied = false;
                            return;
                        }
                    } else {
                        if (equipChosen) {
                            equipChosen = false;
                        }
                        if (equipDenied) {
                            equipDenied = false;
                            return;
                        }
                    }
                } else {
                    if (teamOpen) {
                        // Without a prompt the confirm goes to updateTeamMenu. With a prompt
                        // showing, a finished team change closes the screen back to the main menu
                        // and resets the prompt state; otherwise the prompt is simply dismissed.
                        if (!teamPrompt) {
                            updateTeamMenu();
                            return;
                        }
                        if (teamDone) {
                            teamOpen = false;
                            mainMenuConfirm = true;
                            teamChanged = false;
                            teamPrompt = false;
                            teamDone = false;
                            teamMessage = "";
                            return;
                        }
                        teamPrompt = false;
                        return;
                    }
                    if (questMenuOpen) {
                        // Details open only for the active tab (0 main, 1 side) and only when that
                        // tab's window has rows.
                        if (questTab == 0) {
                            if (mainVisibleEnd > 0) {
                                questDetailOpen = true;
                                textScroll = 0;
                                questMenuOpen = false;
                                return;
                            }
                        } else if (questTab == 1 && sideVisibleEnd > 0) {
                            questDetailOpen = true;
                            textScroll = 0;
                            questMenuOpen = false;
                            return;
                        }
                    } else if (mapViewOpen) {
                        // A confirm while the locked notice is showing only clears it.
                        if (mapLocked) {
                            mapLocked = false;
                            return;
                        }
                        // Only rows whose column 4 is 0 respond. A row beyond unlockedNodes shows
                        // the locked notice. A positive column 6 is passed to openMapNode; when
                        // that value minus one equals currentMapNode the cursor moves to
                        // returnMapNode, otherwise to 0. Example: column 6 of 4 with
                        // currentMapNode 3 calls openMapNode(4) with the cursor on returnMapNode.
                        if (mapNodes[this.mapCursor][4] == 0) {
                            if (this.mapCursor > unlockedNodes) {
                                mapLocked = true;
                                return;
                            }
                            if (mapNodes[this.mapCursor][6] > 0) {
                                // previousMapNode records the row being left, and node keeps it
                                // because mapCursor changes before openMapNode is called.
                                previousMapNode = this.mapCursor;
                                byte node = this.mapCursor;
                                if (mapNodes[node][6] - 1 == currentMapNode) {
                                    this.mapCursor = returnMapNode;
                                } else {
                                    this.mapCursor = 0;
                                }
                                openMapNode(mapNodes[node][6]);
                                return;
                            }
                        }
                    } else if (bagOpen) {
                        if (itemListFocus) {
                            if (itemUnusable) {
                                itemUnusable = false;
                                return;
                            }
                            if (itemIndex >= 0 && itemIndex < Unit.items.elements.length) {
                                Item item = (Item) Unit.items.elements[itemIndex];
                                // An item counts as usable only if it restores HP or MP by an
                                // amount or a rate, or revives; anything else raises the
                                // itemUnusable notice instead of opening target selection.
                                if (item.hpRecovery <= 0 && item.mpRecovery <= 0 && item.hpRecoveryRate <= 0
                                        && item.mpRecoveryRate <= 0 && !item.revive) {
                                    itemUnusable = true;
                                    return;
                                }
                                // The bag closes and target selection opens with a member window
                                // of up to three rows.
                                bagOpen = false;
                                choosingTarget = true;
                                itemUsed = false;
                                memberIndex = 0;
                                memberTop = 0;
                                int length = playerState.party.elements.length;
                                if (length < 3) {
                                    memberVisible = (byte) length;
                                } else {
                                    memberVisible = 3;
                                }
                                slideOffset = -3;
                            }
                        }
                    } else {
                        if (choosingTarget) {
                            // After an item has been used, the next confirm returns to the bag
                            // list with nothing selected.
                            if (itemUsed) {
                                itemUsed = false;
                                choosingTarget = false;
                                bagOpen = true;
                                itemListFocus = true;
                                itemIndex = -1;
                                return;
                            }
                            // The item is read before its entry may be removed, so it can still be
                            // applied after the stack runs out. The count drops by one: 3 becomes
                            // 2 and is stored back, while 1 becomes 0 and removes both the item
                            // and its count at the same index, keeping the two lists aligned.
                            Item item = (Item) Unit.items.elements[itemIndex];
                            byte remaining = (byte) (((Byte) Unit.itemCounts.elements[itemIndex]).byteValue() - 1);
                            if (remaining <= 0) {
                                Unit.items.removeAt(itemIndex);
                                Unit.itemCounts.removeAt(itemIndex);
                            } else {
                                Unit.itemCounts.set(itemIndex, new Byte(remaining));
                            }
                            // target type 2 affects the whole party
                            if (item.target == 2) {
                                for (int index = 0; index < playerState.party.elements.length; index++) {
                                    applyItem((Hero) playerState.party.elements[index], item);
                                }
                            } else {
                                // Otherwise only the member at memberIndex receives the item.
                                applyItem((Hero) playerState.party.elements[memberIndex], item);
                            }
                            // itemUsed makes the next confirm return to the bag rather than use
                            // the item again.
                            itemUsed = true;
                            return;
                        }
                        // Closing help drops helpImage and reopens the system menu that led to it.
                        if (helpOpen) {
                            helpOpen = false;
                            helpImage = null;
                            systemMenuOpen = true;
                        }
                    }
                }
            }
        }
    }
}
