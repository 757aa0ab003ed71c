/*
 * Loads the game's fixed data tables (roles or monsters, goods, arms, skills, sprites) from
 * bundled binary resources into arrays held by the canvas, and loads one scene at a time from
 * resources named after activeId. Each loader reads a one-byte record count and then every field
 * in a fixed order, so the code must match the file layout read for read. Role loading looks up
 * itemDefs and equipDefs, so loadGoods and loadArms must run before it. Scene loading is ordered:
 * loadActorData builds sprites from menuLabels and hands its open stream to loadMapObjects, which
 * builds actorList from sprite indices, and loadScripts then links scripts to those actors by
 * position. releaseScene drops the scene references and resets the per-scene flags.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static short screenWidth = 320;
    public static short screenHeight = 240;

    public static short tileSize = 50;

    public static short padding = 20;

    public static int tickCount = 0;

    /**
     * Each entry is a comma-separated line whose first item is an animation file base name;
     * loadActorData indexes it by an offset read from the scene file and then sets it to null.
     */
    private static String[] menuLabels = null;

    private short scrollOffset = 0;
    private StageData mapLayer = null;

    private byte[] itemCounts = new byte[255];

    /**
     * Built by loadActorData; map-object records refer to entries by their index in this array.
     */
    private StageData[] sprites = null;
    /**
     * Holds Actor objects in file order; loadScripts reaches actors by that position.
     */
    private ObjectList actorList = null;

    public static TileMap tileMap = null;

    private Cell[] scripts = null;
    private Cell[] animations = null;



    /**
     * Parallel to colorRanges: both arrays get the same length from the .res file, and index i in
     * both describes one entry.
     */
    private String[] labelNames = null;
    private short[][] colorRanges = null;
    public ObjectList cacheList = new ObjectList();



    private Snapshot currentTask = null;

    private boolean dirty2 = false;

    /**
     * Selects the scene resource names, e.g. 3 gives "/s3.actor", "/s3.res" and "/s3.script".
     */
    private byte activeId = 0;                            // 活动 ID

    private boolean changedFlag = false;
    private byte phase = 0;



    public static short cameraY = 0;

    public static Actor player = null;

    private static byte sceneFlag = 0;



    private Controller battleState = null;
    /**
     * Filled by loadRoleData with flag 1, one Unit per role record.
     */
    public Unit[] units = null;


    public Item[] itemDefs = null;   // 物品数据


    public Equipment[] equipDefs = null;        // 装备数据


    private StageLoader party = null;

    /**
     * Filled by loadRoleData for any flag other than 1, from the monster table.
     */
    public Projectile[] monsters = null;
    /**
     * Filled by loadSkills from the skill table.
     */
    public Monster[] items = null;
    /**
     * Filled by loadSprites from the sprite table.
     */
    public Sprite[] chapters = null;


    public static Image buttonOnImage = null, fontImage = null;

    /* 主菜单变量 */
    private String[] tabNames = {"状 态", "装 备", "背 包", "队 伍", "任 务", "地 图", "系 统",};
    private byte tabIndex2 = 0, menuCursor = 0, aiState = 0;

    private byte deathTimer = 0;

    private byte backScroll = 0;


    private byte selectedIndex = 0;


    private byte tabIndex = 1;
    private byte targetItem = 0;


    private Image[] arrowImages = null;


    private boolean actionsEnabled = false;


    private Image[] icons = null;


    /**
     * Reset to 0 and rebuilt as the sum of every role's score field each time roles are loaded.
     */
    public int gold = 0;                 // 金币
    private SceneView menuState = null;


    /**
     * Highest actX read from any scene header so far; releaseScene does not reset it.
     */
    private byte maxLevel = 0;


    public static boolean soundOn = false;
    private static byte bonusA = 0;
    private boolean dirty = false;


    public static byte diffCurrent = 0;
    private byte bonusB = 0;

    public static byte currentMusicId = 1;

    private int chapter = 0;

    private boolean active = true;

    private byte chapterTurns = 0;

    private Image backImage = null;

    private short actorId = 0;

    private String actorName = "";

    private Image mapImage = null;

    Actor baseActor = null;

    private StageData mapSprites = null;

    private StageData pendingList = null;

    /**
     * Picks the role table: 1 reads the cg role file, 2 reads the plain role file.
     */
    public static byte appMode = 1;

    /**
     * actX and actY come from the scene header read in loadActorData.
     */
    private byte actX = 0;
    private byte actY = 0;



    /* 加载 武将数据 (flag 为 1) 或怪物数据 */
    public final void loadRoleData(byte flag) {
        // Flag 1 reads roles into units and rebuilds the shared Unit lists; any other flag reads
        // monsters into monsters.
        DataInputStream dis = null;
        if (flag == 1) {
            //string 用/ /斜杠开头视为根目录文件
            String str = "";
            // appMode 1 and 2 each map to their own role file.
            if (GameCanvas.appMode == 1) {
                str = "/cg_role_bin.data";
            } else if (GameCanvas.appMode == 2) {
                str = "/role_bin.data";
            }
            //输入流
            dis = new DataInputStream(new String("").getClass().getResourceAsStream(str));
        } else {
            dis = new DataInputStream(
                    new String("").getClass().getResourceAsStream("/monster_bin.data"));
        }
        try {
            // A single unsigned byte holds the record count, so a table has at most 255 records.
            int len = dis.readUnsignedByte();
            if (flag == 1) {
                // The shared Unit lists and gold are emptied here because the loop below refills
                // them from every role's starting items and equipment; without this a reload would
                // add them twice.
                units = new Unit[len];
                // 清空共享的物品和装备列表
                Unit.skillList.clear();
                Unit.itemList.clear();
                Unit.enemyList.clear();
                Unit.effectList.clear();
                Unit.bulletList.clear();
                Unit.trapList.clear();
                Unit.dropList.clear();
                Unit.spawnList.clear();
                Unit.summonList.clear();

                gold = 0;
            } else {
                monsters = new Projectile[len];
            }
            // Every read below, including the discarded ones, must stay in step with the file
            // layout; dropping or adding one read shifts all later fields of every record.
            for (int i = 0; i < len; i++) {
                PlayerState info = null;
                if (flag == 1) {
                    info = new Unit();
                    units[i] = (Unit) info;
                } else {
                    info = new Projectile();
                    monsters[i] = (Projectile) info;
                }

                // Fields shared by roles and monsters are read through the common PlayerState
                // type.
                info.weaponId = (byte) dis.readUnsignedByte();
                info.nameText = dis.readUTF();
                info.armorId = (byte) dis.readUnsignedByte();

                info.itemId = (byte) dis.readUnsignedByte();
                info.descText = dis.readUTF();
                info.accessoryId = (byte) dis.readUnsignedByte();

                info.hp = dis.readShort();
                info.mp = dis.readShort();
                info.attack = dis.readShort();
                info.defense = dis.readShort();
                info.agility = dis.readShort();
                info.luck = dis.readShort();
                info.maxHp = dis.readShort();
                info.maxMp = dis.readShort();
                info.exp = dis.readShort();
                info.gold = dis.readShort();

                // The level field is stored as an unsigned short for roles and as an int for flag
                // 2.
                if (flag == 1) {
                    info.level = dis.readUnsignedShort();
                } else if (flag == 2) {
                    info.level = dis.readInt();
                }
                // seed starts as a copy of level.
                info.seed = info.level;
                info.rank = dis.readShort();
                // These shorts are read only to skip their bytes and keep the stream aligned.
                dis.readShort();
                dis.readShort();
                info.stamina = dis.readShort();
                dis.readShort();
                dis.readShort();
                info.spirit = dis.readShort();
                dis.readShort();
                dis.readShort();
                info.title = dis.readUTF();
                info.status = (byte) dis.readUnsignedByte();
                info.element = (byte) dis.readUnsignedByte();
                String s;
                // The text "-1" means no inventory; otherwise a list such as "3,7" becomes the
                // bytes {3, 7}, and inventory stays null when the text is "-1".
                if (!(s = dis.readUTF()).equals("-1")) {
                    String[] sInfo = splitString(s, ",");
                    info.inventory = new byte[sInfo.length];
                    for (int j = 0; j < sInfo.length; j++) {
                        // Byte.parseByte throws NumberFormatException for text outside -128..127,
                        // and the catch below handles only IOException.
                        info.inventory[j] = Byte.parseByte(sInfo[j]);
                    }
                }
                info.posX=dis.readShort();
                // offsetX starts equal to posX.
                info.offsetX=info.posX;
                info.posY=dis.readShort();
                info.speed=dis.readShort();
                // Unlike the inventory field, flags has no "-1" case; for roles it is read later
                // as (item id, count) pairs.
                String[]sList=splitString(s=dis.readUTF(),",");
                info.flags=new byte[sList.length];
                for (int p=0;p<sList.length;p++){
                    info.flags[p]=Byte.parseByte(sList[p]);
                }
                String[]sList2=splitString(s=dis.readUTF(),",");
                info.equipSlots=new byte[sList2.length];
                for (int p=0;p<sList2.length;p++){
                    info.equipSlots[p]=Byte.parseByte(sList2[p]);
                }
                // For roles timer is a full int copied into steps before addExperience gets the
                // record, so that call sees only the fields read so far.
                if (flag==1){
                    info.timer=dis.readInt();
                    info.steps=info.timer;
                    addExperience(info);
                }else {
                    info.timer=dis.readUnsignedShort();
                }
                info.score=dis.readShort();
                if (flag==1){
                    // Gold is the total of all role scores, e.g. three roles scoring 100, 50 and 0
                    // give 150.
                    gold+=info.score;
                }
                info.hits=dis.readShort();
                info.kills=dis.readShort();
                // The record tail differs by table: roles carry placement and combat fields,
                // monsters carry a second position, speed and an alive flag.
                if(flag==1){
                    units[i].x=dis.readShort();
                    units[i].y=dis.readShort();
                    units[i].width=dis.readShort();
                    units[i].height=dis.readShort();
                    units[i].frame=dis.readShort();
                    units[i].direction=dis.readShort();
                    units[i].deaths=dis.readShort();
                    units[i].combo=dis.readShort();
                    ((PlayerState)units[i]).mode = dis.readByte();
                    // level2 starts as a copy of the mode byte.
                    units[i].level2 = ((PlayerState)units[i]).mode;
                    units[i].stage=dis.readShort();
                    units[i].state=dis.readShort();
                    units[i].offsetX2=dis.readShort();
                    units[i].offsetY2=dis.readShort();
                }else {
                    monsters[i].posX2=dis.readShort();
                    monsters[i].posY2=dis.readShort();
                    monsters[i].speed2=dis.readShort();
                    monsters[i].deaths=dis.readShort();
                    monsters[i].spirit=dis.readShort();
                    ((PlayerState)monsters[i]).mode=dis.readByte();
                    monsters[i].stage=dis.readShort();
                    monsters[i].alive=dis.readBoolean();
                }
                // returnScene is the last field of every record, for both tables.
                info.returnScene=dis.readByte();
                if (flag==1){
                    // 初始物品：成对存放 (编号, 数量)
                    short sCount = (short) (info.flags.length >> 1);
                    for (int j = 0, k; j < sCount; j++) {
                        byte s2 = info.flags[((k = j) << 1) + 1];
                        // Pairs with a count of zero or less add nothing, so in the example only
                        // item 4 is added.
                        if (s2 > 0) {
                            //得到的物品
                            Item obj = itemDefs[(int) info.flags[k << 1]];
                            int index;
                            // skillList and itemList are parallel: the same index holds an Item
                            // and its count as a Byte, so a repeated item adds to the stored count
                            // instead of taking a new slot.
                            if ((index = Unit.skillList.indexOf(obj)) == -1) {
                                Unit.skillList.add(obj);
                                Unit.itemList.add(new Byte(info.flags[(j << 1) + 1]));
                            } else {
                                // The sum is cast to byte, so counts past 127 wrap to negative
                                // values.
                                Unit.itemList.set(index,
                                        new Byte((byte) (((Byte) Unit.itemList.elements[index]).byteValue()
                                                + info.flags[(j << 1) + 1])));
                            }
                        }
                    }
                    // 初始装备：成对存放 (编号, 数量)
                    short sCount2 = (short) (info.equipSlots.length >> 1);
                    for (int j = 0, k; j < sCount2; j++) {
                        byte s2 = info.equipSlots[((k = j) << 1) + 1];
                        if (s2 > 0) {
                            //得到的装备
                            Equipment obj = (Equipment) equipDefs[(int) info.equipSlots[k << 1]];
                            int index;
                            if ((index = Unit.enemyList.indexOf(obj)) == -1) {
                                Unit.enemyList.add(obj);
                                Unit.effectList.add(new Byte(info.equipSlots[((j) << 1) + 1]));
                                //把装备放到装备栏里
                                addItemToBag(obj, (byte) (Unit.enemyList.elements.length - 1));
                            } else {
                                Unit.effectList.set(index,
                                        new Byte((byte) (((Byte) Unit.effectList.elements[index]).byteValue()
                                                + info.equipSlots[((j) << 1) + 1])));
                            }
                        }
                    }
                }
            }
            dis.close();
        } catch (IOException e) {
        }
        // After roles load, each role gets one byte per role, all starting at 50; e.g. four roles
        // give each role an animData of {50, 50, 50, 50}.
        if (flag == 1) {
            // 每个武将对所有武将的初始值都为 50
            byte roleAcount = (byte) units.length;
            for (int i = 0; i < roleAcount; i++) {
                Unit r;
                (r = units[i]).animData = new byte[roleAcount];
                for (int j = 0; j < r.animData.length; j++) {
                    r.animData[j] = 50;
                }
            }
        }
        System.out.println("haveMenoy:" + gold);
    }

    /* 加载 物品数据 */
    private void loadGoods() {
        DataInputStream dis = new DataInputStream(
                new String("").getClass().getResourceAsStream("/good_bin.data"));
        try {
            int len = dis.readUnsignedByte();
            // itemDefs is replaced as a whole, so Items already held in the Unit lists keep
            // pointing at the previous objects.
            itemDefs = new Item[len];
            for (int i = 0; i < len; i++) {
                Item obj = new Item();
                itemDefs[i] = obj;
                obj.kind = (byte) dis.readUnsignedByte();
                obj.label = dis.readUTF();
                obj.description = dis.readUTF();
                // A byte with no field is read here and below only to keep the record aligned.
                dis.readUnsignedByte();
                obj.price = dis.readShort();
                obj.level = dis.readByte();
                obj.rarity = dis.readByte();
                obj.power = dis.readShort();
                obj.defense = dis.readShort();
                obj.speed = dis.readShort();
                obj.weight = dis.readShort();
                obj.equipped = dis.readBoolean();
                obj.sold = dis.readBoolean();
                obj.unlocked = dis.readBoolean();
                obj.slot = (byte) dis.readUnsignedByte();
                obj.count = (byte) dis.readUnsignedByte();
                dis.readUnsignedByte();
                obj.usable = dis.readBoolean();
                obj.stackable = dis.readBoolean();
                obj.hidden = dis.readBoolean();
                obj.range = dis.readShort();
                obj.consumable = dis.readBoolean();
                obj.locked = dis.readBoolean();
                obj.fixed = dis.readBoolean();
                obj.cooldown = dis.readShort();
            }
            dis.close();
        } catch (IOException e) {
            return;
        }
        return;
    }

    /* 加载 装备数据 */
    private void loadArms() {
        DataInputStream dis = new DataInputStream(
                new String("").getClass().getResourceAsStream("/arm_bin.data"));
        try {
            int len = dis.readUnsignedByte();
            equipDefs = new Equipment[len];
            for (int i = 0; i < len; i++) {
                Equipment obj = new Equipment();
                equipDefs[i] = obj;
                obj.kind = (byte) dis.readUnsignedByte();
                obj.label = dis.readUTF();
                obj.description = dis.readUTF();
                dis.readUnsignedByte();
                obj.price = dis.readShort();
                obj.power = dis.readShort();
                obj.defense = dis.readShort();
                obj.speed = dis.readShort();
                dis.readByte();
                obj.element = dis.readByte();
                obj.tier = dis.readByte();
                obj.level = dis.readByte();
                dis.readUnsignedByte();
                dis.readUnsignedByte();
                obj.attackBonus = dis.readShort();
                obj.defenseBonus = dis.readShort();
                obj.agilityBonus = dis.readShort();
                obj.luckBonus = dis.readShort();
                obj.hpBonus = dis.readShort();
                obj.mpBonus = dis.readShort();
                obj.slotIndex = dis.readByte();
                // The stored slot is one less than the file value, e.g. a file value of 1 becomes
                // slot 0.
                obj.slotIndex -= (byte) 1;
            }
            dis.close();
        } catch (IOException e) {
            return;
        }
        return;
    }

    /* 加载 技能数据 */
    private void loadSkills() {
        DataInputStream dis = new DataInputStream(
                new String("").getClass().getResourceAsStream("/skill_bin.data"));
        try {
            int len = dis.readUnsignedByte();
            items = new Monster[len];
            for (int i = 0; i < len; i++) {
                Monster obj = new Monster();
                items[i] = obj;
                // The first byte of each skill record is skipped, and several later fields are
                // read and discarded to keep alignment.
                dis.readUnsignedByte();
                obj.name = dis.readUTF();
                obj.type = (byte) dis.readUnsignedByte();
                obj.level = (byte) dis.readUnsignedByte();
                obj.title = dis.readUTF();
                obj.attack = (byte) dis.readUnsignedByte();
                obj.defense = (byte) dis.readUnsignedByte();
                dis.readUnsignedByte();
                dis.readUnsignedByte();
                obj.speed = (byte) dis.readUnsignedByte();
                obj.exp = dis.readShort();
                dis.readShort();
                dis.readShort();
                dis.readUnsignedByte();
                dis.readUnsignedByte();
                obj.gold = dis.readShort();
                obj.isBoss = dis.readBoolean();
                obj.element = (byte) dis.readUnsignedByte();
                obj.isFlying = dis.readBoolean();
                obj.strength = dis.readByte();
                obj.agility = dis.readByte();
                dis.readBoolean();
                obj.vitality = dis.readByte();
                dis.readByte();
                obj.intelligence = dis.readByte();
                obj.maxHp = dis.readShort();
                obj.maxMp = dis.readShort();
                obj.canRun = dis.readBoolean();
                dis.readByte();
            }
            dis.close();
        } catch (IOException e) {
            return;
        }
    }

    /* 加载 精灵数据 */
    private void loadSprites() {
        DataInputStream dis = new DataInputStream(
                new String("").getClass().getResourceAsStream("/sprite_bin.data"));
        try {
            int len = dis.readUnsignedByte();
            chapters = new Sprite[len];
            for (int i = 0; i < len; i++) {
                Sprite obj = new Sprite();
                chapters[i] = obj;
                obj.kind = (byte) dis.readUnsignedByte();
                obj.label = dis.readUTF();
                // The stored phase is the file value plus one, so file 0 becomes 1, and file 255
                // wraps to 0 after the byte cast.
                obj.phase = (byte) (dis.readUnsignedByte() + 1);
                obj.layer = (byte) dis.readUnsignedByte();
                // A comma list such as "a,b" becomes the labels array {"a", "b"}.
                obj.labels = splitString(dis.readUTF(), ",");
                obj.group = dis.readByte();
            }
            dis.close();
        } catch (IOException e) {
            return;
        }
    }

    /* 加载 场景动画资源 .actor，返回的流留给 loadMapObjects 继续读取 */
    private DataInputStream loadActorData() {
        // The previous scene's sprites are unloaded and every reference dropped before System.gc
        // is requested, so the old and new scene data are not held at once.
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                unloadSprite(sprites[i]);
                sprites[i] = null;
            }
        }
        sprites = null;
        System.gc();
        waitMillis(50L);
        DataInputStream dis = new DataInputStream(new String("")
                .getClass().getResourceAsStream("/s" + activeId + ".actor"));
        try {
            // 头部读取一些必要数据
            actorId = dis.readShort();
            actorName = dis.readUTF();
            System.out.println(actorId + "," + actorName);
            actX = dis.readByte();
            actY = dis.readByte();
            // maxLevel only grows; headers with actX 2, then 5, then 3 leave it at 5.
            if (actX > maxLevel) {
                maxLevel = actX;
                System.out.println(maxLevel);
            }
            System.out.println(actX + "," + actY);
            // 音乐
            currentMusicId = dis.readByte();

            System.out.println("MusicIndex:" + currentMusicId);
            int len = dis.readShort();
            sprites = new StageData[len];
            int off = 0, len2 = 0;
            String line;
            String[] sList = null;
            for (int i = 0; i < len; i++) {
                // Each sprite record is just an offset into menuLabels.
                off = dis.readShort();
                // 第一项为动画文件名，其余为参数
                len2 = (sList = splitString(line = menuLabels[off], ",")).length;
                if (len2 > 0) {
                    String buffer = sList[0];
                    String[] sList2 = new String[len2 - 1];
                    for (int j = 1; j < len2; j++) {
                        sList2[j - 1] = sList[j];
                    }
                    sprites[i] = new StageData(sList2);
                    // startY keeps the menuLabels offset, cast to a byte.
                    sprites[i].startY = (byte) off;
                    loadAnimation(sprites[i], buffer + ".dat");
                }
            }
            // menuLabels is emptied after one use, so it must be filled again before the next
            // call.
            menuLabels = null;
        } catch (IOException e) {
            // On a read failure the caller gets null instead of the stream.
            return dis = null;
        }
        // The stream is left open and positioned at the map-object section; loadMapObjects
        // continues from there and closes it.
        return dis;
    }

    /** 地图对象 */
    private void loadMapObjects(DataInputStream dis) {
        // Actors from the previous scene are cleared before the new list is built.
        if (actorList != null) {
            actorList.clear();
        }
        actorList = null;
        System.gc();
        waitMillis(50L);
        actorList = new ObjectList();
        try {
            int count = dis.readShort();
            for (int i = 0; i < count; i++) {
                short sId = dis.readShort();
                byte bType = dis.readByte();
                short sIndex = dis.readShort();
                // sIndex picks the shared StageData built by loadActorData, so this must read the
                // same stream right after that call.
                StageData md2 = sprites[sIndex];
                short sX = dis.readShort();
                short sY = dis.readShort();
                Actor trigger;

                (trigger = new Actor(bType, md2, sX, sY)).targetY = sId;

                // cx and cy are the position minus an offset from the file, e.g. sX 100 with
                // offset 16 gives cx 84.
                trigger.cx = (short) (sX - dis.readShort());
                trigger.cy = (short) (sY - dis.readShort());

                trigger.hitTimer = dis.readByte();
                trigger.attackTimer = dis.readByte();
                trigger.animFrame = dis.readByte();
                trigger.stamina = dis.readByte();
                trigger.scale = trigger.stamina;
                // A stamina value of 11 means a length-prefixed list of extra bytes follows; other
                // values have none.
                if (trigger.stamina == 11) {
                    byte len = dis.readByte();
                    trigger.flagBytes = new byte[len];
                    for (int j = 0; j < len; j++) {
                        trigger.flagBytes[j] = dis.readByte();
                    }
                }
                trigger.targetId = dis.readByte();
                trigger.ownerId = dis.readByte();
                // lockId and moveType start as copies of targetId and ownerId.
                trigger.lockId = trigger.targetId;
                trigger.moveType = trigger.ownerId;
                trigger.cooldown = dis.readByte();
                trigger.rank = dis.readByte();
                trigger.spawnDelay = dis.readByte();
                // spawnDelay is stored one less than in the file and copied to spawnCount, e.g.
                // file 3 gives 2 for both.
                trigger.spawnDelay -= (byte) 1;
                trigger.spawnCount = trigger.spawnDelay;
                // pathData is length-prefixed by a single byte.
                trigger.pathData = new byte[dis.readByte()];
                for (int j = 0; j < trigger.pathData.length; j++) {
                    trigger.pathData[j] = dis.readByte();
                }
                // Actors are appended in file order, and loadScripts relies on that order.
                actorList.add(trigger);
            }
            dis.close();
        } catch (IOException e) {
            return;
        }
    }

    /* 加载 场景资源表 .res */
    private void loadText() {
        // The old entries are nulled one by one and then the arrays are dropped, so the previous
        // scene's text can be reclaimed.
        if (labelNames != null) {
            for (int i = 0; i < labelNames.length; i++) {
                labelNames[i] = null;
                colorRanges[i] = null;
            }
        }
        labelNames = null;
        colorRanges = null;
        System.gc();
        waitMillis(50L);
        DataInputStream dis = new DataInputStream(new String("")
                .getClass().getResourceAsStream("/s" + activeId + ".res"));
        try {
            int len = dis.readShort();
            labelNames = new String[len];
            colorRanges = new short[len][];
            String[] sList = null;
            short buffer = 0;
            // Each entry is a name followed by a comma list of shorts, e.g. "0,15,30" becomes {0,
            // 15, 30}.
            for (int i = 0, j; i < len; i++) {
                labelNames[i] = dis.readUTF();
                buffer = (short) (sList = splitString(dis.readUTF(), ",")).length;
                colorRanges[i] = new short[buffer];
                for (j = 0; j < buffer; j++) {
                    colorRanges[i][j] = Short.parseShort(sList[((j))]);
                }
            }
        } catch (IOException e) {
            return;
        }
    }

    /* 加载 场景脚本 .script */
    private void loadScripts() {
        // The old script and animation cells are dropped before the new scene's file is read.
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
        System.gc();
        waitMillis(50L);
        DataInputStream dis = new DataInputStream(new String("")
                .getClass().getResourceAsStream("/s" + activeId + ".script"));
        try {
            // 绑定到地图对象的脚本
            int count = dis.readShort();
            scripts = new Cell[count];
            for (int i = 0; i < count; i++) {
                short index = dis.readShort();
                short sIndex2 = dis.readShort();
                Cell sd;
                // readMapData fills each new Cell from the stream, so it consumes the rest of that
                // record before the loop reads the next one.
                readMapData(sd = new Cell(index, sIndex2), dis);
                ((Actor) (actorList.elements[((sIndex2))])).targetX = (short) i;
                scripts[i] = sd;
            }

            // The second section holds animation cells, each with a one-byte width and height
            // before its data.
            int frameLen = dis.readShort();
            animations = new Cell[frameLen];
            for (int i = 0; i < frameLen; i++) {
                short index2 = (short) dis.readShort();
                short sWidth = (short) dis.readUnsignedByte();
                short sHeight = (short) dis.readUnsignedByte();
                animations[i] = new Cell(index2, sWidth, sHeight);
                readMapData(animations[i], dis);
            }
            dis.close();
        } catch (IOException e) {
            return;
        }
    }

    /** 释放当前场景的资源并重置状态 */
    public final void releaseScene() {
        // baseActor, arrowImages, party and units are used without null checks, so a scene must be
        // loaded before this is called.
        unloadSprite(baseActor.stage);
        baseActor.stage = null;
        baseActor = null;
        unloadSprite(mapSprites);
        mapSprites = null;
        pendingList = null;
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; i++) {
                unloadSprite(this.sprites[i]);
                this.sprites[i] = null;
            }
        }
        this.sprites = null;
        if (actorList != null) {
            actorList.clear();
        }
        actorList = null;
        unloadSprite(mapLayer);
        mapLayer = null;
        mapImage = null;
        arrowImages[0] = null;
        arrowImages[1] = null;
        arrowImages = null;
        buttonOnImage = null;
        fontImage = null;
        if (tileMap != null) {
            tileMap.unload();
        }
        tileMap = null;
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
        // party releases its units before its own reference is dropped.
        party.releaseUnits();
        party = null;
        for (int i = 0; i < this.units.length; i++) {
            this.units[i] = null;
        }
        this.units = null;
        player = null;
        battleState = null;
        // cacheList is cleared rather than dropped, since it is created with the canvas and reused
        // for the next scene.
        cacheList.clear();
        currentTask = null;
        actionsEnabled = false;
        // Per-scene flags go back to their declared starting values, including static ones, which
        // would otherwise carry over to the next scene.
        sceneFlag = 0;
        changedFlag = false;
        chapter = 0;
        active = true;
        chapterTurns = 0;
        backImage = null;
        soundOn = false;
        bonusB = 0;
        bonusA = 0;
        dirty = false;
        // The loaded tables (itemDefs, equipDefs, monsters, items, chapters), gold and maxLevel
        // are kept; only scene data is released.
        diffCurrent = 0;
        System.gc();
        waitMillis(20L);
    }
}
