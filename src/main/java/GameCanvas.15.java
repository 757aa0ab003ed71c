/*
 * Runs the game's screen and, in the code shown, interprets its event scripts. Each row of
 * script.grid is one command: column 0 holds the opcode and the other columns hold its arguments,
 * with text arguments used as indexes into scriptTexts. runScript carries out the row at
 * scriptLine. Commands that finish at once move scriptLine forward and clear stopOperate, and some
 * of them call runScript again so the next row runs in the same call. Commands that need more time
 * only store their opcode in scriptState and leave the line in place. Much of the state the
 * interpreter changes is shared through static fields such as gameState, controlMode, focus, the
 * camera position, tileMap and actor.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Keeps much of its running state in static fields so that it can be read without a reference to
 * the canvas. The add-member command reaches map and loadFrame through the static instance rather
 * than through this.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * 屏幕宽度(像素)
     */
    public static short screenWidth = 320;

    /**
     * 屏幕高度(像素)
     */
    public static short screenHeight = 240;

    public static short tileSize = 50;

    public static short padding = 20;

    public static int tickCount = 0;

    private static String[] numbers = null;

    /**
     * 当前游戏状态
     */
    public static byte gameState = 1;

    public static byte stage = 1;

    /**
     * 当前执行的脚本指令类型
     */
    private byte scriptState = 0;

    /**
     * 对话中说话人的名字
     */
    private String speakerName = "";

    /**
     * 当前显示文本内容
     */
    private String dialogText = "";

    /**
     * 文本显示起点
     */
    private short textOffset = 0;

    /**
     * 当前一页显示的文本长度
     */
    private short textLength = 0;

    /**
     * Set back to 0 when command 19 switches the game mode.
     */
    private short scrollPosition = 0;

    /**
     * 对话框的行数
     */
    private static byte dialogRows = 2;

    /**
     * 每行字符数
     */
    public static byte row = 18;

    /**
     * 当前对话头像数据
     */
    private StageData portrait = null;

    private StageData layerData = null;

    /**
     * 脚本变量数组
     */
    private byte[] scriptVars = new byte[255];

    /**
     * 脚本开关数组
     */
    private boolean[] scriptSwitches = new boolean[255];

    /**
     * Flags tested by condition 2 of command 100, using the index in column 2.
     */
    private boolean[] doneFlags = new boolean[255];

    /**
     * GameCanvas的单例实例
     */
    public static GameCanvas instance = null;

    /**
     * 文本行高(像素)
     */
    public static byte lineHeight = 0;

    /**
     * 当前场景中的角色列表
     */
    private ObjectList actorList = null;

    /**
     * Its tileWidth and tileHeight turn the tile counts of the camera command into pixels. Layer 0
     * supplies the tile value whose flag bit command 72 checks under the main actor.
     */
    public static TileMap tileMap = null;

    /**
     * 脚本文本表
     */
    private String[] scriptTexts = null;

    /**
     * Command 11 stores the copy() of the entry chosen by column 1 in currentSnapshot.
     */
    private Snapshot[] snapshots = null;

    /**
     * 已接受的任务列表
     */
    public ObjectList cacheList = new ObjectList();

    private ObjectList rowList = null;

    /**
     * 当前任务
     */
    private Snapshot currentSnapshot = null;

    private boolean loaded = false;

    private boolean dirty = false;

    private byte subState = 0;

    /**
     * 当前地图编号
     */
    private byte mapId = 0;

    /**
     * True only when command 10 names the map that mapId already holds.
     */
    private boolean sameMap = false;

    private byte phase = 0;

    /**
     * Set by the camera command, and cleared by the map-change command and by the mode switch.
     */
    private static boolean busy2 = false;

    /**
     * Set back to 0 whenever a camera move starts or the game mode switches.
     */
    private int moveTimer = 0;

    /**
     * Commands 10 and 19 set this back to true.
     */
    private static boolean enable = true;

    /**
     * 游戏摄像机X坐标
     */
    public static short cameraX = 0;

    /**
     * 游戏摄像机Y坐标
     */
    public static short cameraY = 0;

    /**
     * 主控角色
     */
    public static Actor actor = null;

    /**
     * Takes column 2 of command 10.
     */
    private static byte battle = 0;

    public Hashtable icons = new Hashtable<>();

    // 道具数组
    public Item[] suits = null;

    // 装备数组
    public Equipment[] weapons = null;

    // 队伍数据
    private StageLoader party = null;

    /**
     * Indexed by a member's spriteIndex. Command 32 loads the frame data of an entry the first
     * time it is used.
     */
    public Sprite[] map = null;

    /**
     * Command 68 does nothing useful without this. A script that runs out of rows stops it when
     * gameState is 9.
     */
    public ui ui1 = null;

    private boolean equipMenuOpen = false;

    /** 主菜单选项 */
    private String[] menuItems = {"状 态", "装 备", "背 包", "队 伍", "任 务", "地 图", "系 统"};

    private byte menuTab = 0;

    /** 系统菜单选项 */
    private String[] command = {"返回游戏", "游戏设置", "游戏帮助", "游戏存档", "游戏读档", "返回菜单"};

    private byte commandIndex = 0;

    private byte tabIndex2 = 0;

    private byte tabIndex = 1;

    /** 选项文本数组 */
    private String[] optionTexts = {"", "", ""};

    /** 选项是否可用标志数组 */
    private boolean[] optionEnabled = {false, false, false};

    private byte offset = 0;

    /** 装备栏位索引（武器、头盔、盔甲、饰品、护腿） */
    private byte equipCommand = 0;

    /** 当前装备栏位的列表 */
    private ObjectList skills = null;

    /** 装备栏位名称 */
    private String[] equipmentInfoList = {"武器", "头盔", "盔甲", "饰品", "护腿"};

    private Image[] UIICONCR1 = null;

    private Image UIHP1 = null;

    private byte cursor = 0;

    private boolean menuFlag = false;

    private boolean menuConfirm = false;

    /**
     * Command 15 kind 5 first sets this to the equipment's position in Unit.equipList, which is -1
     * when it is not owned. If that index is found in skills, it is replaced by its position
     * there.
     */
    private byte equipIndex = -1;

    /**
     * Together with listEnd this marks a window of at most five rows into skills: listStart is
     * included and listEnd is not.
     */
    private byte listStart = 0;

    private byte listEnd = 0;

    /**
     * The actor that commands 21 and 64 turn in place.
     */
    private Actor movingActor = null;

    /**
     * Takes column 4 of command 64.
     */
    private byte actorWait = 0;

    /**
     * Command 7 switches this on and restarts effectTimer from 0.
     */
    private boolean effectActive = false;

    private short effectTimer = 0;

    /** 金钱 */
    public int gold = 0;

    private Image backgroundImage = null;

    private Map object = null;

    int frameCounter = 0;

    /**
     * Starts at 100; command 15 kind 15 adds column 4 to it.
     */
    private short delay = 100;

    /**
     * Command 72 switches this on and off. If it is still set when a script ends, focusState
     * becomes 2.
     */
    public static boolean focus = false;

    private static byte focusState = 0;

    /**
     * Command 72 type 1 stores the focus value here, so that type 0 only drops focus when focus
     * was not already on before type 1 ran.
     */
    private boolean savedFocus = false;

    /**
     * runScript sets 0 when a script ends, on a map change, on a mode switch and for command 72
     * type 1. Command 72 types 0, 2 and 3 set 1.
     */
    public static byte controlMode = 0;

    private byte faiXiType = 0;

    /**
     * Command 70 asks it to play the track in column 2, but only when enableBGM is set and that
     * track is not already currentTrack.
     */
    public static MusicPlayer musicPlayer = new MusicPlayer();

    public AboutText controller;

    /**
     * Set by command 60, which also clears gamePic.
     */
    private int pictureIndex = 0;

    public short roundCount = 0;

    private Image gamePic = null;

    /**
     * Command 48 starts a fade with this flag, restarting fadeTimer from 0, when its effect number
     * is 127.
     */
    private boolean fading = false;

    private byte fadeTimer = 0;

    public byte battleRound = 0;

    private int taskTimer = 0;

    /**
     * Holds column 1 of command 48. Every value except 127 is raised by 10, so 3 becomes 13.
     */
    private byte effectType = 0;

    /**
     * Set to 1 when command 12 finds its task met and 2 when it does not. While it is 0, command
     * 12 moves straight on to the next line.
     */
    private byte taskResult = 0;

    private byte taskIndex = 0;

    /**
     * Together with portraitTick and portraitStep this is set back to 0, 0 and 1 whenever a dialog
     * command loads a new portrait.
     */
    private byte portraitFrame = 0;

    private byte portraitTick = 0;

    private byte portraitStep = 1;

    /**
     * Command 16 appends texts here; messageIndex starts again at 0 when the command waits.
     */
    private ObjectList messageLog = new ObjectList();

    private byte messageIndex = 0;

    private boolean promptVisible = true;

    private boolean firstFrame = true;

    private Image backgroundImage2 = null;

    /** 文本的Y坐标 */
    private short textY = 0;

    /** 分行文本内容 */
    private String[] textLines = null;

    /**
     * Set to the negative total height of the scrolling text, that is minus the line count times
     * lineHeight.
     */
    private short scrollY = 0;

    /**
     * Its direction, frame and moving state are reset when command 72 type 1 turns focus on.
     */
    Actor player2 = null;

    /**
     * Put back as the main actor's animData whenever command 72 drops focus.
     */
    private StageData normalData = null;

    /**
     * Command 19 sets this to 2. In mode 2, command 32 lets a joining member fight only while
     * fewer than three members are in battle.
     */
    public static byte gameMode = 1;

    // 当前剧情脚本
    Cell script = null;

    // 当前剧情行的索引
    short scriptLine = 0;

    /**
     * Cleared by command 103 and whenever a script runs out of rows.
     */
    private Actor eventActor = null;

    // 当前剧情步骤是否正在执行
    boolean stopOperate = false;

    /**
     * Pixel goal of the camera move on this axis. It is 0 when the step on that axis is 0, which
     * means the camera does not move there.
     */
    private int cameraTargetX = 0;

    private int cameraTargetY = 0;

    private byte cameraStepX = 0;

    private byte cameraStepY = 0;

    /**
     * Command 70 type 1 restarts it, but only when it is not null.
     */
    private static MusicPlayer bgm2 = null;

    /**
     * Column 1 of command 55, stored before startSpecial is called.
     */
    private byte specialId = 0;

    /**
     * 是否启用背景音乐标志
     */
    public static boolean enableBGM = false;

    /**
     * Requests a repaint and then calls serviceRepaints, which blocks until the pending paint has
     * run. The screen is therefore current when this returns.
     */
    public final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Busy-waits until the given number of milliseconds has passed, yielding the thread on each
     * pass. A value of 0 or less returns at once.
     */
    public static void sleep(long paramLong) {
        long l = paramLong + System.currentTimeMillis();

        while (l > System.currentTimeMillis()) {
            Thread.yield();
        }
    }

    /**
     * 执行当前剧情行的指令
     */
    public final void runScript() {
        // Once scriptLine is past the last row, the branch is skipped and the cleanup at the
        // bottom ends the script.
        if (scriptLine < script.grid.length) {
            short type = script.grid[scriptLine][0];
            System.out.println("TYPE:" + type);
            // Marks the command as running; commands that finish at once clear this flag again.
            stopOperate = true;

            switch (type) {
                // Opcodes that only set scriptState, such as 1, 8, 9, 29 and 35, keep scriptLine
                // and stopOperate as they are. Per-frame handling of that state decides when the
                // script moves on.
                case 1:
                    scriptState = 1;
                    return;
                case 2:
                    // Column 1 is the speaker text, column 2 the body and column 3 the portrait
                    // number.
                    speakerName = scriptTexts[script.grid[scriptLine][1]];
                    dialogText = scriptTexts[script.grid[scriptLine][2]];
                    // Portrait numbers 0 to 5 map to files ph1 to ph6. For example, a column 3
                    // value of 2 gives "ph3" and "ph3.dat".
                    if (script.grid[scriptLine][3] < 6) {
                        short fileNum = (short) (script.grid[scriptLine][3] + 1);
                        String[] files = {"ph" + fileNum};
                        portrait = new StageData(files);
                        loadFrame(portrait, "ph" + fileNum + ".dat");
                        portraitFrame = 0;
                        portraitTick = 0;
                        portraitStep = 1;
                    }
                    textOffset = 0;
                    textLength = 0;
                    // The first page is cut to dialogRows * row characters; a shorter text is
                    // shown whole.
                    if (dialogText.length() > dialogRows * row) {
                        textLength = (short) (dialogRows * row);
                    } else {
                        textLength = (short) dialogText.length();
                    }
                    scriptState = 2;
                    return;
                case 3:
                    // Works like command 2 but has no speaker, so the portrait number is in column
                    // 2.
                    dialogText = scriptTexts[script.grid[scriptLine][1]];
                    if (script.grid[scriptLine][2] < 6) {
                        short fileNum = (short) (script.grid[scriptLine][2] + 1);
                        String[] files = {"ph" + fileNum};
                        portrait = new StageData(files);
                        loadFrame(portrait, "ph" + fileNum + ".dat");
                        portraitFrame = 0;
                        portraitTick = 0;
                        portraitStep = 1;
                    }
                    textOffset = 0;
                    textLength = 0;
                    if (dialogText.length() > dialogRows * row) {
                        textLength = (short) (dialogRows * row);
                    } else {
                        textLength = (short) dialogText.length();
                    }
                    scriptState = 3;
                    return;
                case 4:
                    // When column 2 is 1 the text scrolls; any other value shows it centred.
                    dialogText = scriptTexts[script.grid[scriptLine][1]];
                    // 滚动显示的剧本文本
                    if (script.grid[scriptLine][2] == 1) {
                        textLines = split(dialogText, "@");
                        dialogText = "";
                        // Each piece counts as its wrapped line count plus 2, starting from 1.
                        // With row 18, pieces of 20 and 10 characters give 1 + (1 + 2) + (0 + 2) =
                        // 6 lines.
                        int lineCount = 1;
                        for (int i = 0; i < textLines.length; i++) {
                            lineCount += textLines[i].length() / row;
                            lineCount += 2;
                        }
                        // Scrolling starts 20 pixels above the bottom edge, while scrollY holds
                        // the negative total height computed from the line count.
                        textY = (short) (screenHeight - 20);
                        scrollY = (short) (-lineCount * lineHeight);
                    } else {
                        textOffset = 0;
                        textLength = (short) dialogText.length();
                        // 垂直居中
                        textY = (short) ((screenHeight >> 1) - (textLength / row * lineHeight >> 1));
                    }
                    scriptState = 4;
                    return;
                case 5: {
                    scriptState = 5;
                    // Column 1 is the actor's npcId. Columns 2 and 3 are the destination, column 5
                    // the flip flag, column 6 the sound and column 4 the blocking mode.
                    short index = script.grid[scriptLine][1];
                    for (int i = 0; i < actorList.size(); i++) {
                        if (index == ((Actor) actorList.get(i)).npcId) {
                            index = (byte) i;
                            break;
                        }
                    }
                    Actor target = (Actor) actorList.get(index);
                    target.moveMode = 1;
                    target.destX = (byte) script.grid[scriptLine][2];
                    target.destY = (byte) script.grid[scriptLine][3];
                    target.action = 2;
                    if (script.grid[scriptLine][5] == 1) {
                        target.flipped = true;
                    } else {
                        target.flipped = false;
                    }
                    target.sound = (byte) script.grid[scriptLine][6];
                    // With mode 0 the script moves on at once while the actor walks. With mode 1
                    // the line stays put and stopOperate stays true until the move finishes.
                    if (script.grid[scriptLine][4] == 0) {
                        scriptLine++;
                        stopOperate = false;
                        target.blocking = false;
                    } else if (script.grid[scriptLine][4] == 1) {
                        target.blocking = true;
                    }
                    return;
                }
                case 6:
                    scriptState = 6;
                    // Column 1 is the vertical offset in tiles, column 2 the horizontal offset,
                    // column 3 the vertical step and column 4 the horizontal step.
                    cameraStepY = (byte) script.grid[scriptLine][3];
                    cameraStepX = (byte) script.grid[scriptLine][4];
                    if (cameraStepX != 0) {
                        // If column 2 is 3, tileWidth is 16 and cameraX is 40, the target is 3 *
                        // 16 + 40 = 88.
                        cameraTargetX = script.grid[scriptLine][2] * tileMap.tileWidth + cameraX;
                    } else {
                        cameraTargetX = 0;
                    }
                    if (cameraStepY != 0) {
                        cameraTargetY = script.grid[scriptLine][1] * tileMap.tileHeight + cameraY;
                    } else {
                        cameraTargetY = 0;
                    }
                    busy2 = true;
                    moveTimer = 0;
                    return;
                case 7:
                    scriptState = 7;
                    effectActive = true;
                    effectTimer = 0;
                    return;
                case 8:
                    scriptState = 8;
                    return;
                case 9:
                    scriptState = 9;
                    return;
                case 10:
                    // sameMap has to be computed before mapId is replaced by the new number in
                    // column 1.
                    if (mapId == script.grid[scriptLine][1]) {
                        sameMap = true;
                    } else {
                        sameMap = false;
                    }
                    mapId = (byte) script.grid[scriptLine][1];
                    battle = (byte) script.grid[scriptLine][2];
                    scriptState = 10;
                    busy2 = false;
                    enable = true;
                    controlMode = 0;
                    return;
                case 11:
                    scriptState = 11;
                    // Column 1 selects the snapshot template; taskTimer starts again from 0.
                    currentSnapshot = snapshots[script.grid[scriptLine][1]].copy();
                    taskTimer = 0;
                    return;
                case 12: {
                    scriptState = 12;
                    // Looks in cacheList for the task whose id is in column 1. A task that has no
                    // targets sets currentSnapshot but leaves taskResult unchanged.
                    short id = script.grid[scriptLine][1];
                    int i = 0;
                    while (i < cacheList.size()) {
                        Snapshot task = (Snapshot) cacheList.get(i);
                        if (task.id != id) {
                            i++;
                            continue;
                        }
                        currentSnapshot = task;
                        if (task.targets != null) {
                            // A type 7 task has its progress set to 1, so with a target of 1 it
                            // counts as met as soon as it is found.
                            if (task.type == 7) {
                                task.progress = 1;
                            }
                            System.out.println(task.progress + "," + task.targets[0]);
                            if (task.progress >= task.targets[0]) {
                                taskResult = 1;
                            } else {
                                taskResult = 2;
                            }
                        }
                        break;
                    }
                    // When taskResult is still 0, the command does not wait and continues with the
                    // next line at once.
                    if (taskResult == 0) {
                        scriptLine++;
                        stopOperate = false;
                        return;
                    }
                    break;
                }
                case 14:
                    dialogText = scriptTexts[script.grid[scriptLine][1]];
                    textOffset = 0;
                    if (dialogText.length() > dialogRows * row) {
                        textLength = (short) (dialogRows * row);
                    } else {
                        textLength = (short) dialogText.length();
                    }
                    scriptState = 14;
                    promptVisible = true;
                    scriptVars[127] = 0;
                    return;
                case 15: {
                    scriptState = 15;
                    textOffset = 1;
                    // Column 1 picks what is granted or changed. Column 2 usually holds an id and
                    // column 4 an amount.
                    short kind = script.grid[scriptLine][1];
                    // 任务进度
                    if (kind == 0) {
                        // Kind 0 adds column 4 to the progress of the task whose id is in column
                        // 3. A task that is not found leaves the line waiting.
                        short id = script.grid[scriptLine][3];
                        for (int i = 0; i < cacheList.size(); i++) {
                            Snapshot task = (Snapshot) cacheList.get(i);
                            if (task.id == id) {
                                taskIndex = (byte) i;
                                if (task.progress < task.targets[0]) {
                                    task.progress += script.grid[scriptLine][4];
                                    System.out.println("missValue:" + task.progress);
                                    // With progress 2, a target of 3 and a column 4 value of 1,
                                    // progress becomes 3. If the current map is the task's mapA or
                                    // mapB, setevent is called.
                                    if (task.progress >= task.targets[0] && (task.mapA == mapId || task.mapB == mapId)) {
                                        setevent(task);
                                        return;
                                    }
                                    return;
                                }
                                // A task already at or past its target is clamped to the target,
                                // and the script moves on straight away.
                                task.progress = task.targets[0];
                                scriptState = 0;
                                scriptLine++;
                                stopOperate = false;
                                return;
                            }
                        }
                        return;
                    }
                    // 获得道具
                    if (kind == 1) {
                        short id = script.grid[scriptLine][2];
                        Item item = suits[id];
                        int index;
                        // A new item is appended to Unit.itemList together with its count in
                        // Unit.itemCounts, so the two lists keep matching positions.
                        if ((index = Unit.itemList.indexOf(item)) == -1) {
                            Unit.itemList.add(item);
                            Unit.itemCounts.add(new Byte((byte) script.grid[scriptLine][4]));
                            break;
                        }
                        byte count;
                        // An existing count is raised only while it is below 99, and the sum is
                        // stored as a byte.
                        if ((count = (Byte) Unit.itemCounts.get(index)) < 99) {
                            byte newCount = (byte) (count + script.grid[scriptLine][4]);
                            Unit.itemCounts.set(index, new Byte(newCount));
                        }
                        return;
                    }
                    // 获得装备
                    if (kind == 2) {
                        short id = script.grid[scriptLine][2];
                        Equipment equipment = weapons[id];
                        int index;
                        // Like kind 1 but for equipment. A newly owned piece is also passed to
                        // addItemToBag with its new index in Unit.equipList.
                        if ((index = Unit.equipList.indexOf(equipment)) == -1) {
                            Unit.equipList.add(equipment);
                            Unit.equipCounts.add(new Byte((byte) script.grid[scriptLine][4]));
                            addItemToBag(equipment, (byte) (Unit.equipList.size() - 1));
                            break;
                        }
                        byte count;
                        if ((count = (Byte) Unit.equipCounts.get(index)) < 99) {
                            byte newCount = (byte) (count + script.grid[scriptLine][4]);
                            Unit.equipCounts.set(index, new Byte(newCount));
                        }
                        return;
                    }
                    // 获得金钱
                    if (kind == 3) {
                        // Column 4 counts hundreds, so a value of 5 adds 500 gold.
                        int amount = script.grid[scriptLine][4] * 100;
                        gold += amount;
                        return;
                    }
                    // 队伍成员平分经验
                    if (kind == 4) {
                        int total = script.grid[scriptLine][4] * 100;
                        int memberCount = party.unitList.size();
                        // The split uses integer division, so 500 among 3 members gives each of
                        // them 166. The party must not be empty, since a count of 0 would divide
                        // by zero.
                        int share = total / memberCount;
                        for (int i = 0; i < memberCount; i++) {
                            Fighter member = (Unit) party.unitList.get(i);
                            member.exp += share;
                        }
                        return;
                    }
                    // 打开装备界面
                    if (kind == 5) {
                        equipCommand = (byte) script.grid[scriptLine][3];
                        switch (equipCommand) {
                            case 0:
                                skills = Unit.weaponSlots;
                                break;
                            case 1:
                                skills = Unit.helmetSlots;
                                break;
                            case 2:
                                skills = Unit.armorSlots;
                                break;
                            case 3:
                                skills = Unit.accessorySlots;
                                break;
                            case 4:
                                skills = Unit.legSlots;
                                break;
                            default:
                                break;
                        }
                        // An empty slot list keeps whatever listStart and listEnd held before.
                        if (skills.size() != 0) {
                            listStart = 0;
                            if (skills.size() > 5) {
                                listEnd = 5;
                            } else {
                                listEnd = (byte) skills.size();
                            }
                        }
                        Equipment equipment = weapons[script.grid[scriptLine][2]];
                        // Turns the equipment id in column 2 into its index in Unit.equipList,
                        // then into its row within skills.
                        equipIndex = (byte) Unit.equipList.indexOf(equipment);
                        Byte wanted = new Byte(equipIndex);
                        for (int i = 0; i < skills.size(); i++) {
                            Byte slot;
                            if ((slot = (Byte) skills.get(i)).equals(wanted)) {
                                equipIndex = (byte) i;
                                break;
                            }
                        }
                        offset = (byte) script.grid[scriptLine][4];
                        // When the row is 5 or more, the window starts at that row. For example,
                        // row 7 in a list of 10 gives rows 7 up to 10, because 7 + 5 = 12 is not
                        // below 10.
                        if (equipIndex != -1 && equipIndex >= 5) {
                            listStart = equipIndex;
                            if (listStart + 5 < skills.size()) {
                                listEnd = (byte) (listStart + 5);
                            } else {
                                listEnd = (byte) skills.size();
                            }
                        }
                        equipMenuOpen = true;
                        menuTab = 1;
                        return;
                    }
                    // 修改角色数值
                    if (kind > 5) {
                        Fighter member = null;
                        // Kinds 6 to 12 change the member whose position in party.units is given
                        // in column 2. Kind 13 and higher need no member.
                        if (kind < 13) {
                            member = party.units[script.grid[scriptLine][2]];
                        }
                        if (kind == 6) {
                            // Stat changes are scaled by 10, so a column 4 value of 3 adds 30 to
                            // maxHp.
                            member.maxHp += script.grid[scriptLine][4] * 10;
                            break;
                        }
                        if (kind == 7) {
                            member.maxMp += script.grid[scriptLine][4] * 10;
                            break;
                        }
                        if (kind == 8) {
                            member.attackMin += script.grid[scriptLine][4] * 10;
                            member.attackMax += script.grid[scriptLine][4] * 10;
                            break;
                        }
                        if (kind == 9) {
                            member.defense += script.grid[scriptLine][4] * 10;
                            break;
                        }
                        if (kind == 10) {
                            member.agility += script.grid[scriptLine][4] * 10;
                            break;
                        }
                        if (kind == 11) {
                            member.luck += script.grid[scriptLine][4] * 10;
                            break;
                        }
                        // 学会新技能
                        if (kind == 12) {
                            // Grows skillIds by one entry, copies the old ids over and places the
                            // new skill id from column 4 last. skillCache is cleared as well.
                            byte[] oldSkills = member.skillIds;
                            member.skillCache = null;
                            member.skillIds = new byte[oldSkills.length + 1];
                            for (int i = 0; i < oldSkills.length; i++) {
                                member.skillIds[i] = oldSkills[i];
                            }
                            member.skillIds[member.skillIds.length - 1] = (byte) script.grid[scriptLine][4];
                            break;
                        }
                        if (kind == 13) {
                            int amount = script.grid[scriptLine][4] * 100;
                            gold -= amount;
                            break;
                        }
                        // 失去装备
                        if (kind == 14) {
                            short id = script.grid[scriptLine][2];
                            System.out.println("aID:" + id + "," + weapons.length);
                            Equipment equipment = weapons[id];
                            int index;
                            if ((index = Unit.equipList.indexOf(equipment)) >= 0) {
                                System.out.println("aIndex:" + index);
                                byte count = (Byte) Unit.equipCounts.get(index);
                                System.out.println("armNum:" + count);
                                if (count > 0) {
                                    byte left;
                                    // With 3 owned and 1 removed, the count becomes 2. Removing 3
                                    // or more takes the piece out of both lists and then resets
                                    // the bags.
                                    if ((left = (byte) (count - script.grid[scriptLine][4])) > 0) {
                                        Unit.equipCounts.set(index, new Byte(left));
                                        return;
                                    }
                                    Unit.equipList.removeAt(index);
                                    Unit.equipCounts.removeAt(index);
                                    resetBags();
                                }
                            }
                            break;
                        }
                        if (kind == 15) {
                            delay += script.grid[scriptLine][4];
                        }
                        return;
                    }
                    break;
                }
                case 16:
                    // Adds column 1's text to the log. Column 2 set to 1 waits in state 16; any
                    // other value moves on at once.
                    messageLog.add(scriptTexts[script.grid[scriptLine][1]]);
                    if (script.grid[scriptLine][2] == 1) {
                        scriptState = 16;
                        scriptVars[127] = 0;
                        messageIndex = 0;
                        return;
                    }
                    scriptLine++;
                    stopOperate = false;
                    return;
                case 19:
                    dialogText = scriptTexts[script.grid[scriptLine][1]];
                    // 切换游戏模式
                    if (script.grid[scriptLine][2] == 2) {
                        scriptState = 0;
                        backgroundImage2 = null;
                        clearStage();
                        gameMode = 2;
                        tabIndex = 0;
                        loadStage((byte) 2);
                        gameState = 5;
                        controlMode = 0;
                        scriptLine = 0;
                        stopOperate = false;
                        script = null;
                        scriptState = 0;
                        scrollPosition = 0;
                        dialogText = null;
                        firstFrame = true;
                        busy2 = false;
                        enable = true;
                        moveTimer = 0;
                        return;
                    }
                    textOffset = 0;
                    textLength = (short) dialogText.length();
                    // Uses the same vertical centring formula as the centred form of command 4.
                    textY = (short) ((screenHeight >> 1) - (textLength / row * lineHeight >> 1));
                    scriptState = 19;
                    return;
                case 21: {
                    scriptState = 21;
                    // Turns the actor with npcId in column 1 to the direction in column 2 and
                    // stops its walking. Column 3 set to 0 gives facing 0; any other value gives
                    // facing 1.
                    byte index = (byte) script.grid[scriptLine][1];
                    for (int i = 0; i < actorList.size(); i++) {
                        if (index == ((Actor) actorList.get(i)).npcId) {
                            index = (byte) i;
                            break;
                        }
                    }
                    movingActor = (Actor) actorList.get(index);
                    movingActor.direction = (byte) script.grid[scriptLine][2];
                    movingActor.frame = 0;
                    movingActor.moving = false;
                    if (script.grid[scriptLine][3] == 0) {
                        movingActor.facing = 0;
                        return;
                    }
                    movingActor.facing = 1;
                    return;
                }
                case 24:
                    dialogText = scriptTexts[script.grid[scriptLine][1]];
                    if (script.grid[scriptLine][2] < 6) {
                        short fileNum = (short) (script.grid[scriptLine][2] + 1);
                        String[] files = {"ph" + fileNum};
                        portrait = new StageData(files);
                        loadFrame(portrait, "ph" + fileNum + ".dat");
                        portraitFrame = 0;
                        portraitTick = 0;
                        portraitStep = 1;
                    }
                    textOffset = 0;
                    textLength = (short) dialogText.length();
                    // The dialog is shown in state 24 only when the controller is not showing,
                    // AboutText is not locked and AboutText is ready. Otherwise skipDialog is
                    // called.
                    if (!controller.showing && !AboutText.locked && AboutText.ready) {
                        scriptState = 24;
                        return;
                    }
                    skipDialog();
                    return;
                case 29:
                    scriptState = 29;
                    return;
                case 32: {
                    // 队员加入
                    scriptState = 32;
                    byte id = (byte) script.grid[scriptLine][1];
                    System.out.println("AddMate ID:" + id);
                    // Column 1 selects the member in party.units.
                    Unit mate = party.units[id];
                    if (gameMode == 2) {
                        int fighting = 0;
                        for (int i = 0; i < party.unitList.size(); i++) {
                            Unit member;
                            if ((member = (Unit) party.unitList.get(i)).inBattle) {
                                fighting++;
                            }
                        }
                        // In game mode 2 the new member fights only while fewer than three members
                        // are already in battle.
                        if (fighting < 3) {
                            mate.inBattle = true;
                        }
                    }
                    mate.sprite = instance.map[((Fighter) mate).spriteIndex];
                    Sprite sprite;
                    // Frame data is loaded only the first time, from "b_s" followed by spriteIndex
                    // + 1 and ".dat". The frame and tick are reset every time.
                    if ((sprite = mate.sprite).frameData == null) {
                        sprite.frameData = new StageData(sprite.frameFiles);
                        instance.loadFrame(sprite.frameData, "b_s" + (((Fighter) mate).spriteIndex + 1) + ".dat");
                        sprite.frame = 0;
                        sprite.loaded = true;
                    }
                    mate.sprite.frame = 0;
                    mate.sprite.tick = 0;
                    // The portrait and name images are loaded from "/ph-" and "/pn_" followed by
                    // the sprite's imageId + 1.
                    mate.portrait = loadImage("/ph-" + (mate.sprite.imageId + 1));
                    mate.nameImage = loadImage("/pn_" + (mate.sprite.imageId + 1));
                    mate.joined = true;
                    if (currentSnapshot != null && currentSnapshot.members != null) {
                        currentSnapshot.members.add(new Byte((byte) id));
                    }
                    party.unitList.add(mate);
                    return;
                }
                case 33: {
                    // Only logs the id from column 1 and sets scriptState; the line stays waiting.
                    byte id = (byte) script.grid[scriptLine][1];
                    System.out.println("DelMate ID:" + id);
                    scriptState = 33;
                    return;
                }
                case 35:
                    scriptState = 35;
                    return;
                case 36:
                    scriptState = 36;
                    return;
                case 37: {
                    scriptState = 37;
                    byte index = (byte) script.grid[scriptLine][1];
                    for (int i = 0; i < actorList.size(); i++) {
                        if (index == ((Actor) actorList.get(i)).npcId) {
                            index = (byte) i;
                            break;
                        }
                    }
                    Actor target;
                    // If the matched actor has kind 1 and is not active, the mark goes to the main
                    // actor instead. Column 2 is the mark type and column 3 its time.
                    if ((target = (Actor) actorList.get(index)).kind == 1 && !target.active) {
                        target = actor;
                    }
                    target.markType = (byte) script.grid[scriptLine][2];
                    target.markTime = (byte) script.grid[scriptLine][3];
                    // 主角转向目标
                    if (target != actor) {
                        // The horizontal comparison sets direction 0 or 1. A vertical difference
                        // then overrides it with direction 2, using facing 0 when the target has
                        // the larger tileY and facing 1 when it has the smaller.
                        if (target.tileX > actor.tileX) {
                            actor.direction = 0;
                            actor.facing = 0;
                        } else if (target.tileX < actor.tileX) {
                            actor.direction = 1;
                            actor.facing = 0;
                        }
                        if (target.tileY > actor.tileY) {
                            actor.direction = 2;
                            actor.facing = 0;
                            return;
                        }
                        if (target.tileY < actor.tileY) {
                            actor.direction = 2;
                            actor.facing = 1;
                            return;
                        }
                    }
                    break;
                }
                case 39:
                    scriptState = 39;
                    return;
                case 48:
                    scriptState = 48;
                    effectType = (byte) script.grid[scriptLine][1];
                    // Effect 127 starts the fade. Any other value is stored 10 higher.
                    if (effectType == 127) {
                        fading = true;
                        fadeTimer = 0;
                        return;
                    }
                    effectType += 10;
                    return;
                case 52:
                    scriptState = 52;
                    return;
                case 53:
                    scriptState = 53;
                    return;
                case 55:
                    scriptState = 55;
                    // Column 1 is stored in specialId before startSpecial runs, so startSpecial
                    // sees the new value.
                    specialId = (byte) script.grid[scriptLine][1];
                    startSpecial();
                    return;
                case 59: {
                    // 角色寻路移动到指定位置
                    scriptState = 59;
                    // Column 1 is the npcId. Columns 2 and 3 are the goal tile, column 5 the flip
                    // flag, column 6 the sound and column 4 the blocking mode.
                    byte id = (byte) script.grid[scriptLine][1];
                    Actor target = null;
                    for (int i = 0; i < actorList.size(); i++) {
                        target = (Actor) actorList.get(i);
                        if (id == target.npcId) {
                            break;
                        }
                    }
                    if (target == null) {
                        target = actor;
                    }
                    // An inactive actor of kind 1 is replaced by the main actor, which then walks
                    // the path.
                    if (!target.active && target.kind == 1) {
                        target = actor;
                    }
                    target.controller = new Controller(target, target.tileX, target.tileY,
                            script.grid[scriptLine][2], script.grid[scriptLine][3]);
                    boolean found;
                    // When no path is found, the controller is dropped and the script skips this
                    // line.
                    if (!(found = target.controller.findPath(false))) {
                        target.controller = null;
                        scriptLine++;
                        stopOperate = false;
                        return;
                    }
                    target.pathFound = found;
                    if (script.grid[scriptLine][5] == 0) {
                        target.flipped = false;
                    } else {
                        target.flipped = true;
                    }
                    target.sound = (byte) script.grid[scriptLine][6];
                    // Mode 0 moves the script on while the actor walks; mode 1 holds the line
                    // until the walk is done.
                    if (script.grid[scriptLine][4] == 0) {
                        scriptLine++;
                        stopOperate = false;
                        target.blocking = false;
                        return;
                    }
                    if (script.grid[scriptLine][4] == 1) {
                        target.blocking = true;
                        return;
                    }
                    break;
                }
                case 60:
                    scriptState = 60;
                    // Clearing gamePic means the picture chosen by column 1 has to be loaded
                    // again.
                    pictureIndex = script.grid[scriptLine][1];
                    gamePic = null;
                    return;
                case 61:
                    scriptState = 61;
                    return;
                case 62:
                    scriptState = 62;
                    return;
                case 63:
                    scriptState = 63;
                    return;
                case 64: {
                    scriptState = 64;
                    byte index = (byte) script.grid[scriptLine][1];
                    for (int i = 0; i < actorList.size(); i++) {
                        if (index == ((Actor) actorList.get(i)).npcId) {
                            index = (byte) i;
                            break;
                        }
                    }
                    movingActor = (Actor) actorList.get(index);
                    movingActor.direction = (byte) script.grid[scriptLine][2];
                    movingActor.frame = 0;
                    movingActor.moving = false;
                    // Like command 21, but it also stores column 4 in actorWait.
                    actorWait = (byte) script.grid[scriptLine][4];
                    if (script.grid[scriptLine][3] == 0) {
                        movingActor.facing = 0;
                        return;
                    }
                    movingActor.facing = 1;
                    return;
                }
                case 65:
                    scriptState = 65;
                    return;
                case 67:
                    scriptState = 67;
                    return;
                case 68:
                    // Like command 2, and in addition ui1.start receives columns 6 and 7. Without
                    // ui1, scriptState becomes 0 and the line is not advanced.
                    if (ui1 != null) {
                        speakerName = scriptTexts[script.grid[scriptLine][1]];
                        dialogText = scriptTexts[script.grid[scriptLine][2]];
                        if (script.grid[scriptLine][3] < 6) {
                            short fileNum = (short) (script.grid[scriptLine][3] + 1);
                            String[] files = {"ph" + fileNum};
                            portrait = new StageData(files);
                            loadFrame(portrait, "ph" + fileNum + ".dat");
                            portraitFrame = 0;
                            portraitTick = 0;
                            portraitStep = 1;
                        }
                        textOffset = 0;
                        textLength = 0;
                        if (dialogText.length() > dialogRows * row) {
                            textLength = (short) (dialogRows * row);
                        } else {
                            textLength = (short) dialogText.length();
                        }
                        ui1.start(script.grid[scriptLine][6], script.grid[scriptLine][7]);
                        scriptState = 68;
                        return;
                    }
                    scriptState = 0;
                    return;
                case 69:
                    scriptState = 69;
                    return;
                case 70:
                    scriptState = 70;
                    // Column 1 set to 0 plays the MIDI track in column 2; column 1 set to 1
                    // restarts bgm2.
                    if (script.grid[scriptLine][1] == 0) {
                        if (enableBGM && musicPlayer.currentTrack != script.grid[scriptLine][2]) {
                            musicPlayer.playMidi(script.grid[scriptLine][2]);
                            return;
                        }
                        break;
                    }
                    if (script.grid[scriptLine][1] == 1 && bgm2 != null) {
                        bgm2.restart();
                        return;
                    }
                    break;
                case 71: {
                    scriptState = 71;
                    byte index = (byte) script.grid[scriptLine][1];
                    for (int i = 0; i < actorList.size(); i++) {
                        if (index == ((Actor) actorList.get(i)).npcId) {
                            index = (byte) i;
                            break;
                        }
                    }
                    Actor target = (Actor) actorList.get(index);
                    // Same columns as command 5, but the actor gets moveMode 2 instead of 1.
                    target.moveMode = 2;
                    target.destX = (byte) script.grid[scriptLine][2];
                    target.destY = (byte) script.grid[scriptLine][3];
                    target.action = 2;
                    if (script.grid[scriptLine][5] == 1) {
                        target.flipped = true;
                    } else {
                        target.flipped = false;
                    }
                    target.sound = (byte) script.grid[scriptLine][6];
                    if (script.grid[scriptLine][4] == 0) {
                        scriptLine++;
                        stopOperate = false;
                        target.blocking = false;
                    } else if (script.grid[scriptLine][4] == 1) {
                        target.blocking = true;
                    }
                    return;
                }
                case 72:
                    scriptState = 72;
                    // Column 1 selects how focus and controlMode change.
                    faiXiType = (byte) script.grid[scriptLine][1];
                    System.out.println("setFaiXiType:" + faiXiType);
                    if (faiXiType == 0) {
                        controlMode = 1;
                        if (focus && !savedFocus) {
                            // 主角所在图块的标志位
                            boolean flagged = (short) (tileMap.layers[0][actor.tileX][actor.tileY] << 13) < 0;
                            if (!flagged) {
                                focusState = 0;
                                focus = false;
                                actor.animData = normalData;
                            }
                            return;
                        }
                        // Type 0 drops focus only when it was not already on before type 1 and the
                        // actor's tile is not flagged. savedFocus is cleared whenever focus is
                        // off.
                        savedFocus = false;
                        return;
                    }
                    if (faiXiType == 1) {
                        // Type 1 remembers the current focus, hands control back, and turns focus
                        // on with player2 reset to a still pose.
                        savedFocus = focus;
                        controlMode = 0;
                        if (!focus) {
                            focus = true;
                            focusState = 1;
                            player2.direction = 0;
                            player2.frame = 0;
                            player2.moving = false;
                            return;
                        }
                        break;
                    }
                    if (faiXiType != 2 && faiXiType != 3) {
                        break;
                    }
                    // Types 2 and 3 give control mode 1 and drop focus unless the actor stands on
                    // a flagged tile. Without focus they clear both flags.
                    controlMode = 1;
                    if (focus) {
                        // 主角所在图块的标志位
                        boolean flagged = (short) (tileMap.layers[0][actor.tileX][actor.tileY] << 13) < 0;
                        if (!flagged) {
                            focus = false;
                            focusState = 0;
                            actor.animData = normalData;
                        }
                        return;
                    }
                    focus = false;
                    savedFocus = false;
                    break;
                case 100: {
                    // 条件判断，不满足时跳到配对的 101 指令
                    scriptState = 100;
                    short endLine = 0;
                    // Finds the matching 101 by nesting depth. For rows 100, 100, 101, 101 after
                    // this line, the inner 100 raises depth to 2, the first 101 lowers it to 1,
                    // and the second 101 is the match.
                    short depth = 1;
                    for (int i = scriptLine + 1; i < script.grid.length; i++) {
                        if (script.grid[i][0] == 101 && depth == 1) {
                            endLine = (short) i;
                            break;
                        }
                        if (script.grid[i][0] == 101) {
                            depth--;
                        } else if (script.grid[i][0] == 100) {
                            depth++;
                        }
                    }
                    // An empty block, where 101 comes right after this line, jumps straight to the
                    // 101.
                    if (scriptLine + 1 < endLine) {
                        short condition;
                        // Condition 0 tests a switch. When it holds, execution enters the block;
                        // otherwise it jumps to the matching 101.
                        if ((condition = script.grid[scriptLine][1]) == 0) {
                            if (scriptSwitches[script.grid[scriptLine][2]]) {
                                scriptLine++;
                                stopOperate = false;
                                return;
                            }
                            scriptLine = endLine;
                            stopOperate = false;
                            return;
                        }
                        if (condition == 1) {
                            // Column 3 picks the comparison: 0 is equal, 1 greater, 2 less, 3 at
                            // least and 4 at most, each tested against column 4.
                            switch (script.grid[scriptLine][3]) {
                                case 0:
                                    if (scriptVars[script.grid[scriptLine][2]] == script.grid[scriptLine][4]) {
                                        scriptLine++;
                                        stopOperate = false;
                                        return;
                                    }
                                    scriptLine = endLine;
                                    stopOperate = false;
                                    return;
                                case 1:
                                    if (scriptVars[script.grid[scriptLine][2]] > script.grid[scriptLine][4]) {
                                        scriptLine++;
                                        stopOperate = false;
                                        return;
                                    }
                                    scriptLine = endLine;
                                    stopOperate = false;
                                    return;
                                case 2:
                                    if (scriptVars[script.grid[scriptLine][2]] < script.grid[scriptLine][4]) {
                                        scriptLine++;
                                        stopOperate = false;
                                        return;
                                    }
                                    scriptLine = endLine;
                                    stopOperate = false;
                                    return;
                                case 3:
                                    if (scriptVars[script.grid[scriptLine][2]] >= script.grid[scriptLine][4]) {
                                        scriptLine++;
                                        stopOperate = false;
                                        return;
                                    }
                                    scriptLine = endLine;
                                    stopOperate = false;
                                    return;
                                case 4:
                                    if (scriptVars[script.grid[scriptLine][2]] <= script.grid[scriptLine][4]) {
                                        scriptLine++;
                                        stopOperate = false;
                                        return;
                                    }
                                    scriptLine = endLine;
                                    stopOperate = false;
                                    return;
                                default:
                                    break;
                            }
                        } else {
                            if (condition == 2) {
                                if (doneFlags[script.grid[scriptLine][2]]) {
                                    scriptLine++;
                                    stopOperate = false;
                                    return;
                                }
                                scriptLine = endLine;
                                stopOperate = false;
                                return;
                            }
                            if (condition >= 3) {
                                // For conditions 3 and up, column 2 is first used as an id and
                                // then replaced by the value being tested. Conditions 3 and 11
                                // scale the expected value by 100.
                                int value = script.grid[scriptLine][2];
                                int expected = script.grid[scriptLine][4];
                                switch (condition) {
                                    case 3:
                                        value = gold;
                                        expected *= 100;
                                        break;
                                    case 4: {
                                        byte count = 0;
                                        // The loop does not stop at a match, so the last entry
                                        // with the id sets the count. An id that is not owned
                                        // gives 0.
                                        for (int i = 0; i < Unit.equipList.size(); i++) {
                                            Equipment equipment;
                                            if ((equipment = (Equipment) Unit.equipList.get(i)).id == value) {
                                                count = (Byte) Unit.equipCounts.get(i);
                                            }
                                        }
                                        value = count;
                                        break;
                                    }
                                    case 5: {
                                        byte count = 0;
                                        for (int i = 0; i < Unit.itemList.size(); i++) {
                                            Item item;
                                            if ((item = (Item) Unit.itemList.get(i)).id == value) {
                                                count = (Byte) Unit.itemCounts.get(i);
                                            }
                                        }
                                        value = count;
                                        break;
                                    }
                                    case 6: {
                                        byte level = 0;
                                        for (int i = 0; i < party.unitList.size(); i++) {
                                            Fighter member = (Unit) party.unitList.get(i);
                                            if (member.roleId == value) {
                                                level = member.level;
                                                break;
                                            }
                                        }
                                        value = level;
                                        break;
                                    }
                                    case 7: {
                                        short stat = 0;
                                        for (int i = 0; i < party.unitList.size(); i++) {
                                            Fighter member = (Unit) party.unitList.get(i);
                                            if (member.roleId == value) {
                                                stat = member.attackMin;
                                                break;
                                            }
                                        }
                                        value = stat;
                                        break;
                                    }
                                    case 8: {
                                        short stat = 0;
                                        for (int i = 0; i < party.unitList.size(); i++) {
                                            Fighter member = (Unit) party.unitList.get(i);
                                            if (member.roleId == value) {
                                                stat = member.defense;
                                                break;
                                            }
                                        }
                                        value = stat;
                                        break;
                                    }
                                    case 9: {
                                        int ratio = 0;
                                        for (int i = 0; i < party.unitList.size(); i++) {
                                            Fighter member = (Unit) party.unitList.get(i);
                                            if (member.roleId == value) {
                                                ratio = member.hp * 100 / member.maxHp / 100;
                                                break;
                                            }
                                        }
                                        value = ratio;
                                        break;
                                    }
                                    case 10: {
                                        int ratio = 0;
                                        for (int i = 0; i < party.unitList.size(); i++) {
                                            Fighter member = (Unit) party.unitList.get(i);
                                            if (member.roleId == value) {
                                                ratio = member.mp * 100 / member.maxMp / 100;
                                                break;
                                            }
                                        }
                                        value = ratio;
                                        break;
                                    }
                                    case 11: {
                                        short stat = 0;
                                        for (int i = 0; i < party.unitList.size(); i++) {
                                            Fighter member = (Unit) party.unitList.get(i);
                                            if (member.roleId == value) {
                                                stat = member.agility;
                                                break;
                                            }
                                        }
                                        value = stat;
                                        expected *= 100;
                                        break;
                                    }
                                    case 12: {
                                        byte skillLevel = 0;
                                        for (int i = 0; i < party.unitList.size(); i++) {
                                            Unit member = (Unit) party.unitList.get(i);
                                            if (((Fighter) member).roleId == value) {
                                                skillLevel = member.skillLevels[value];
                                                break;
                                            }
                                        }
                                        value = skillLevel;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // For example, with condition 3, an expected value of 5 and
                                // comparison 3, gold of 620 meets 620 >= 500 and execution enters
                                // the block.
                                switch (script.grid[scriptLine][3]) {
                                    case 0:
                                        if (value == expected) {
                                            scriptLine++;
                                            stopOperate = false;
                                            return;
                                        }
                                        scriptLine = endLine;
                                        stopOperate = false;
                                        return;
                                    case 1:
                                        if (value > expected) {
                                            scriptLine++;
                                            stopOperate = false;
                                            return;
                                        }
                                        scriptLine = endLine;
                                        stopOperate = false;
                                        return;
                                    case 2:
                                        if (value < expected) {
                                            scriptLine++;
                                            stopOperate = false;
                                            return;
                                        }
                                        scriptLine = endLine;
                                        stopOperate = false;
                                        return;
                                    case 3:
                                        if (value >= expected) {
                                            scriptLine++;
                                            stopOperate = false;
                                            return;
                                        }
                                        scriptLine = endLine;
                                        stopOperate = false;
                                        return;
                                    case 4:
                                        if (value <= expected) {
                                            scriptLine++;
                                            stopOperate = false;
                                            return;
                                        }
                                        scriptLine = endLine;
                                        stopOperate = false;
                                        return;
                                    default:
                                        break;
                                }
                            }
                        }
                    } else {
                        scriptLine = endLine;
                        stopOperate = false;
                    }
                    // Reached after the empty-block jump, so the matching 101 runs in the same
                    // call.
                    runScript();
                    return;
                }
                case 101:
                    // Opcodes 101, 104 and 105 only mark places in the script. They move on and
                    // run the next line at once.
                    scriptLine++;
                    stopOperate = false;
                    scriptState = 101;
                    runScript();
                    return;
                case 102:
                    // Ends the script early, turning gameState 8 into 7 and handing control back.
                    scriptLine = 0;
                    script = null;
                    scriptState = 102;
                    if (gameState == 8) {
                        gameState = 7;
                    }
                    controlMode = 0;
                    stopOperate = false;
                    return;
                case 103:
                    scriptLine = 0;
                    script = null;
                    // Same as 102, but the event actor is also cleared.
                    eventActor = null;
                    scriptState = 103;
                    if (gameState == 8) {
                        gameState = 7;
                    }
                    controlMode = 0;
                    stopOperate = false;
                    return;
                case 104:
                    scriptLine++;
                    stopOperate = false;
                    scriptState = 104;
                    runScript();
                    return;
                case 105:
                    scriptLine++;
                    stopOperate = false;
                    scriptState = 105;
                    runScript();
                    return;
                default:
                    break;
            }
            return;
        }
        // 脚本执行完毕
        scriptLine = 0;
        script = null;
        textOffset = 0;
        textLength = 0;
        eventActor = null;
        stopOperate = false;
        if (gameState == 8) {
            gameState = 7;
        } else if (gameState == 9 && ui1 != null) {
            ui1.running = false;
        }
        controlMode = 0;
        if (focus) {
            focusState = 2;
        }
    }
}
