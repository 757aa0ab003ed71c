/*
 * Restores a save slot and advances party levels for a MIDP canvas game, and paints the save-slot
 * preview. Each save is one record in a record store, holding a header, a 48x48 pixel preview,
 * global progress arrays, task snapshots, full party unit state and the shared skill and equipment
 * lists, and it must be read back in exactly the order it was written. writeThumbnail paints a 3x3
 * tile window around the player, plus every enabled actor, into that preview. loadGame refills the
 * state the rest of the class shares: party, cacheList, currentTask and the static Unit lists.
 * runBattle forces levelUp three times per party unit, levelUp ends by calling addExperience to
 * raise the next threshold, and startEncounter builds a BattleScreen from up to three visible
 * units.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Mixes per-game instance state with statics (player, tileMap, gameState, soundOn, bonusA, screen
 * size) that other code reads directly, so loadGame changes global values as well as instance
 * ones.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Rebuilt by loadGame with one Snapshot per saved task, in saved order; it is cleared first,
     * so repeated loads never stack entries.
     */
    public ObjectList cacheList = new ObjectList();
    public static short screenWidth = 320;
    public static short screenHeight = 240;
    private short scrollOffset = 0;
    /**
     * startEncounter sets this to 9 when it creates a battle screen.
     */
    public static byte gameState = (byte) 1;
    public Hashtable cache = new Hashtable();

    public Unit[] units = null;
    public Item[] itemDefs = null;
    public Equipment[] equipDefs = null;
    /**
     * Monster table indexed by monster id; it stays null until runBattle first needs it and calls
     * loadMonsters.
     */
    public Monster[] items = null;
    /**
     * Sprite table indexed by a unit's saved spriteIndex.
     */
    public Sprite[] chapters = null;
    /**
     * The battle screen in progress; startEncounter only builds a new one while this is null.
     */
    public BattleScreen animation = null;

    /**
     * Holds 255 entries to match the 255 bytes loadGame reads; each count is a signed byte.
     */
    private byte[] itemCounts = new byte[255];
    /**
     * Holds 255 entries, matching the 255 booleans loadGame reads for it; completed below uses the
     * same size.
     */
    private boolean[] switchFlags = new boolean[255];
    private boolean[] completed = new boolean[255];

    public int gold = 0;
    public static boolean soundOn = false;
    private int chapter = 0;

    private ObjectList actorList = null;
    /**
     * Template snapshots indexed by a saved task's type byte; loadGame works on copy() results,
     * not on these entries.
     */
    private Snapshot[] menuItems = null;
    /**
     * The last restored task that is done and not paused.
     */
    private Snapshot currentTask = null;
    private boolean loaded = false;
    private boolean dirty2 = false;
    private byte activeId = 0;
    private static int currentKey = 0;
    public static short cameraY = 0;
    /**
     * writeThumbnail treats the player's targetId as its tile row and ownerId as its tile column,
     * with startX/startY as its pixel position.
     */
    public static Actor player = null;
    private static byte phase2 = 0;

    /**
     * Holds the units array and unitList; loadGame refills both, and runBattle and startEncounter
     * iterate unitList.
     */
    private StageLoader party = null;
    private byte tabIndex2 = 0;
    private byte menuCursor = 0;
    private boolean active = true;
    private byte chapterTurns = 0;
    private byte aiState = 0;

    private byte actionIndex = 0;
    public static TileMap tileMap = null;
    /**
     * One preview per save slot; slots are numbered from 1, so slot n lives at index n-1, and slot
     * 0 or a slot above 3 throws.
     */
    private Image[] slotIcons = new Image[3];
    private byte[] partyIds = null;
    private short[] partyHp = null;
    private byte[] partyLevels = null;
    /**
     * The actor that triggered the encounter; startEncounter reads it and then always clears it.
     */
    private Actor focusSprite = null;
    private String curLabel = "";

    /**
     * bonusA is static and bonusB belongs to the instance; both come from the optional tail of a
     * save record.
     */
    private static byte bonusA = 0;
    private byte bonusB = 0;

    /**
     * Paints the preview for a slot, caches it in slotIcons and appends its 2304 pixels to the
     * save stream; it relies on player and tileMap being set.
     */
    private void writeThumbnail(DataOutputStream out, int slot) {
        int startRow = 0;
        byte endRow = 0;
        int startCol = 0;
        int endCol = 0;

        int previewMode = 0;

        // When targetId is above 1, the window spans the two rows above the player plus the
        // player's row, so the player always sits on the bottom preview row; at row 0 it spans
        // rows 0 to 2.
        if (GameCanvas.player.targetId > 1) {
            startRow = GameCanvas.player.targetId - 2;
            endRow = GameCanvas.player.targetId;
        } else if (GameCanvas.player.targetId < 1) {
            startRow = 0;
            endRow = 2;
        }

        // previewMode records which preview column (0, 1 or 2) holds the player's tile: columns
        // 0-2 at the left edge, centred in the middle, the last three at the right edge. For
        // example, mapCols 20 and ownerId 19 give columns 17..19 and mode 2.
        if (GameCanvas.player.ownerId == 0) {
            startCol = 0;
            endCol = 2;
            previewMode = 0;
        } else if (GameCanvas.player.ownerId >= 1 && GameCanvas.player.ownerId < GameCanvas.tileMap.mapCols - 1) {
            startCol = GameCanvas.player.ownerId - 1;
            endCol = GameCanvas.player.ownerId + 1;
            previewMode = 1;
        } else if (GameCanvas.player.ownerId >= 1 && GameCanvas.player.ownerId == GameCanvas.tileMap.mapCols - 1) {
            startCol = GameCanvas.tileMap.mapCols - 3;
            endCol = GameCanvas.player.ownerId;
            previewMode = 2;
        }

        // Fixed at 48x48, the same size readThumbnail expects when it reads 2304 ints back.
        Image preview = Image.createImage(48, 48);
        Graphics gg = preview.getGraphics();

        TileMap map = GameCanvas.tileMap;
        int paintY = 0;
        int paintX = 0;

        // Layers are painted in index order, so later layers draw over earlier ones; paintX and
        // paintY restart for each layer so every layer lines up at the preview's top-left.
        for (int li = 0; li < map.layerCount; li++) {
            paintY = 0;
            paintX = 0;
            Image img = map.images[li];
            for (int tr = startRow; tr < endRow + 1; tr++) {
                for (int tc = startCol; tc < endCol + 1; tc++) {
                    // -1 marks an empty cell, and a layer without an image is skipped too; the
                    // paint position still advances below, so the grid stays aligned.
                    if (map.tiles[li][tr][tc] != -1 && img != null) {
                        // tile value: index in the upper bits, flip flags in bits 1 and 0
                        short m0 = (short) (map.tiles[li][tr][tc] >> 3);
                        int clip = 0;
                        // Shifting left by 14 and truncating to short moves bit 1 into the sign
                        // bit, and shifting by 15 moves bit 0 there, so a negative value means the
                        // flag is set; for example, value 0x0B gives index 1 with both flags.
                        short flipF = (short) (map.tiles[li][tr][tc] << 14);
                        short flipR = (short) (map.tiles[li][tr][tc] << 15);
                        boolean cx = false;
                        boolean ry = false;
                        if (flipF < 0) {
                            cx = true;
                        }
                        if (flipR < 0) {
                            ry = true;
                        }

                        // tileCounts gives the tiles per sheet row: with 8 per row, index 19 is
                        // sheet column 3, row 2, read from 3*tileW, 2*tileH.
                        int tileX = m0 % map.tileCounts[li];
                        int tileY = m0 / map.tileCounts[li];

                        int sx = tileX * map.tileW;
                        int sy = tileY * map.tileH;

                        // Transform chosen by the flags: 0 for none, 2 for the bit-1 flag alone, 1
                        // for the bit-0 flag alone, 3 for both.
                        if (!cx && !ry) {
                            TileMap.drawRegion(gg, img, sx, sy, map.tileW, map.tileH, 0, paintX, paintY, clip);
                        } else if (cx && !ry) {
                            TileMap.drawRegion(gg, img, sx, sy, map.tileW, map.tileH, 2, paintX, paintY, clip);
                        } else if (!cx && ry) {
                            TileMap.drawRegion(gg, img, sx, sy, map.tileW, map.tileH, 1, paintX, paintY, clip);
                        } else if (cx && ry) {
                            TileMap.drawRegion(gg, img, sx, sy, map.tileW, map.tileH, 3, paintX, paintY, clip);
                        }
                    }
                    paintX += map.tileW;
                }
                paintX = 0;
                paintY += map.tileH;
            }
        }

        // startRowPixels is the pixel x of the player's column. Both branches reduce to
        // previewMode*tileW + (startX - ownerId*tileW), the player's x inside the preview;
        // vertically the player's row is taken as preview row 2. Example: tileW 16, ownerId 5,
        // startX 90 and mode 1 give 10+16 = 26.
        int vpW = 0;
        int vpH = 0;
        int startRowPixels = GameCanvas.player.ownerId * GameCanvas.tileMap.tileW;
        int startColPixels = GameCanvas.player.targetId * GameCanvas.tileMap.tileH;

        if (GameCanvas.player.startX > startRowPixels) {
            vpW = (GameCanvas.player.startX - startRowPixels) + previewMode * GameCanvas.tileMap.tileW;
        } else {
            vpW = (startRowPixels - GameCanvas.player.startX);
            vpW = previewMode * GameCanvas.tileMap.tileW - vpW;
        }

        if (GameCanvas.player.startY > startColPixels) {
            vpH = (GameCanvas.player.startY - startColPixels) + (2 * GameCanvas.tileMap.tileH);
        } else {
            vpH = (startColPixels - GameCanvas.player.startY);
            vpH = (2 * GameCanvas.tileMap.tileH) - vpH;
        }

        // Map pixel coordinates of the preview's top-left corner; with the numbers above, x is
        // 90-26 = 64, the left edge of column 4.
        int previewOriginX = GameCanvas.player.startX - vpW;
        int previewOriginY = GameCanvas.player.startY - vpH;

        // Each enabled actor is shifted into preview coordinates, drawn, then put back, because
        // drawPlayer reads the actor's own startX/startY; skipping the restore would leave the
        // actor displaced on the map.
        for (int li = 0; li < this.actorList.elements.length; li++) {
            Actor ll = (Actor) this.actorList.elements[li];
            if (ll.enabled) {
                int origX = ll.startX;
                int origY = ll.startY;
                ll.startX = (short) (origX - previewOriginX);
                ll.startY = (short) (origY - previewOriginY);
                drawPlayer(gg, ll, false, 0, 0, 0);
                ll.startX = (short) origX;
                ll.startY = (short) origY;
            }
        }

        // The image is cached for the slot menu, then written row by row as 2304 ints; a write
        // failure stops the pixel output without being reported.
        int iw = preview.getWidth();
        int ih = preview.getHeight();
        this.slotIcons[slot - 1] = preview;

        int[] rgb = new int[iw * ih];
        preview.getRGB(rgb, 0, iw, 0, 0, iw, ih);
        try {
            for (int p = 0; p < rgb.length; p++) {
                out.writeInt(rgb[p]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Always consumes 2304 ints so the stream stays positioned at the next field, even when the
     * image is not wanted; if a read fails, the remaining pixels stay 0.
     */
    private void readThumbnail(DataInputStream in, int slot, boolean isLoad) {
        int[] rgb = new int[2304];
        try {
            for (int p = 0; p < rgb.length; p++) {
                rgb[p] = in.readInt();
            }
        } catch (Exception e) {
        }

        // Only a true isLoad builds the image, with alpha kept; loadGame passes false and just
        // skips the pixels.
        if (isLoad) {
            Image img = Image.createRGBImage(rgb, 48, 48, true);
            this.slotIcons[slot - 1] = img;
        }
    }

    /**
     * slot is used directly as the record id, so slot 1 is the store's first record. Every field
     * below must match the writer's order and types exactly, because a single mismatch shifts
     * every later read.
     */
    private void loadGame(int slot) {
        try {
            // Opens the store, creating it if absent; an empty store only prints a message and
            // changes no state.
            RecordStore rs = RecordStore.openRecordStore("S5-RPG-1", true);
            if (rs.getNumRecords() > 0) {
                byte[] byteData = rs.getRecord((int) slot);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(byteData);
                DataInputStream in = new DataInputStream(byteIn);

                // These header fields are read only to advance the stream, and the preview is
                // skipped the same way.
                System.out.println("IsSave:" + in.readBoolean());
                System.out.println("SaveTime:" + in.readUTF());
                System.out.println("MateLevel:" + in.readByte());
                readThumbnail(in, slot, false);
                this.activeId = in.readByte();
                phase2 = in.readByte();
                this.chapter = in.readByte();

                // Chapters 1 and 2 reset the turn budget to 5 and 3; any other chapter leaves
                // active and chapterTurns as they were.
                switch (this.chapter) {
                    case (int) 1: {
                        this.active = true;
                        this.chapterTurns = 5;
                        break;
                    }
                    case (int) 2: {
                        this.active = true;
                        this.chapterTurns = 3;
                        break;
                    }
                }

                // A save always holds exactly two party entries of id, hp and level.
                this.partyIds = new byte[2];
                this.partyIds[0] = in.readByte();
                this.partyIds[1] = in.readByte();

                this.partyHp = new short[2];
                this.partyHp[0] = in.readShort();
                this.partyHp[1] = in.readShort();

                this.partyLevels = new byte[2];
                this.partyLevels[0] = in.readByte();
                this.partyLevels[1] = in.readByte();

                // Reads 255 values each for switchFlags, completed and itemCounts, matching their
                // array sizes.
                for (int fi = 0; fi < 255; fi++) {
                    this.switchFlags[fi] = in.readBoolean();
                }

                for (int i = 0; i < 255; i++) {
                    this.completed[i] = in.readBoolean();
                }

                for (int i = 0; i < 255; i++) {
                    this.itemCounts[i] = in.readByte();
                }

                // Each task is a copy of template menuItems[idx], with its type set back to idx; a
                // count byte above 127 reads as negative and restores no tasks.
                byte taskCount = in.readByte();
                this.cacheList.clear();
                for (int t = 0; t < taskCount; t++) {
                    byte idx = in.readByte();
                    Snapshot li = this.menuItems[idx].copy();
                    li.type = idx;
                    li.paused = in.readBoolean();
                    li.done = in.readBoolean();
                    li.timer = in.readInt();
                    li.index = in.readByte();
                    li.mode = in.readByte();

                    // Only a done, unpaused task has a further block, and only when its timer is
                    // nonzero; every such task becomes currentTask in turn, so the last one in the
                    // list wins, even one with timer 0.
                    if (li.paused || !li.done) {
                        // inactive task
                    } else {
                        if (li.timer != 0) {
                            li.list = new ObjectList();
                            byte taskLen = in.readByte();
                            for (int z = 0; z < taskLen; z++) {
                                li.list.add(new Byte(in.readByte()));
                            }
                            li.frame = in.readShort();
                            li.maxFrame = in.readShort();
                            li.hp = in.readByte();
                            li.mp = in.readByte();
                            li.atk = in.readByte();
                            li.def = in.readByte();
                            li.agi = in.readByte();
                            li.luck = in.readByte();
                            li.flagsA = new boolean[255];
                            for (int g = 0; g < 255; g++) {
                                li.flagsA[g] = in.readBoolean();
                            }
                            li.flagsB = new boolean[255];
                            for (int g = 0; g < 255; g++) {
                                li.flagsB[g] = in.readBoolean();
                            }
                            li.counts = new byte[255];
                            for (int g = 0; g < 255; g++) {
                                li.counts[g] = in.readByte();
                            }
                        }
                        this.currentTask = li;
                    }
                    this.cacheList.add(li);
                }

                // Units reuse this.units by position and are cast to PlayerState, so the save must
                // list no more units than that array holds, and each entry must be a PlayerState.
                byte unitCount = in.readByte();
                this.party.units = new Unit[unitCount];
                this.party.unitList.clear();
                Unit ld = null;
                for (int s = 0; s < unitCount; s++) {
                    ld = this.units[s];
                    this.party.units[s] = ld;
                    ((PlayerState) ld).typeId = in.readByte();
                    ((PlayerState) ld).charName = in.readUTF();
                    ((PlayerState) ld).spriteIndex = in.readByte();

                    // The sprite is taken from the saved index and marked dead at once.
                    ld.sprite = this.chapters[((PlayerState) ld).spriteIndex];
                    ld.sprite.dead = true;

                    ((PlayerState) ld).iconId = in.readByte();
                    ld.descText = in.readUTF();
                    ((PlayerState) ld).level = in.readByte();
                    ld.hp = in.readShort();
                    ld.mp = in.readShort();
                    ld.attack = in.readShort();
                    ld.defense = in.readShort();
                    ld.agility = in.readShort();
                    ld.luck = in.readShort();
                    ld.maxHp = in.readShort();
                    ld.maxMp = in.readShort();
                    ld.exp = in.readShort();
                    ld.gold = in.readShort();
                    ((PlayerState) ld).maxLife = in.readUnsignedShort();
                    ld.rank = in.readShort();
                    ld.stamina = in.readShort();
                    ld.spirit = in.readShort();
                    ld.title = in.readUTF();
                    ((PlayerState) ld).styleId = in.readByte();
                    ((PlayerState) ld).stanceId = in.readByte();

                    byte monCount = in.readByte();
                    ld.monsterIds = new byte[monCount];
                    for (int s2 = 0; s2 < ld.monsterIds.length; s2++) {
                        ld.monsterIds[s2] = in.readByte();
                    }

                    ld.baseAtk = in.readShort();
                    ld.baseDef = in.readShort();
                    ld.baseSpd = in.readShort();
                    ld.actionTimer = in.readInt();
                    ld.actionThreshold = in.readInt();
                    ld.rate = in.readShort();
                    ld.regen = in.readShort();
                    ld.gauge = in.readShort();
                    ld.meter = in.readShort();
                    ld.cap = in.readShort();
                    ((PlayerState) ld).behaviorId = in.readByte();

                    // barMax is read unsigned and so is never negative; only 0 triggers the reset,
                    // which deactivates the unit and zeroes its bar value.
                    ld.barMax = in.readUnsignedShort();
                    ld.barValue = in.readShort();

                    if (ld.barMax <= 0) {
                        ld.barMax = 0;
                        ld.active = false;
                        ld.barValue = 0;
                    }

                    ld.displayValue = in.readShort();
                    ld.displayMax = in.readShort();
                    ld.x = in.readShort();
                    ld.y = in.readShort();
                    System.out.println(ld.x + "," + ld.y);
                    ld.width = in.readShort();
                    ld.height = in.readShort();
                    ld.frame = in.readShort();
                    ld.direction = in.readShort();
                    ld.depth = in.readShort();
                    ld.offsetX2 = in.readShort();
                    ld.offsetY2 = in.readShort();
                    ld.state = in.readShort();
                    ld.active3 = in.readBoolean();
                    ld.visible = in.readBoolean();

                    // Equipment indices are stored one higher so that 0 means an empty slot: raw 3
                    // selects equipDefs[2], and raw 0 becomes -1 and leaves the slot null.
                    ld.equipment = new Equipment[in.readByte()];
                    for (int s3 = 0; s3 < ld.equipment.length; s3++) {
                        byte rawIdx = in.readByte();
                        byte idx = (byte) (rawIdx - 1);
                        if (idx != -1) {
                            ld.equipment[s3] = this.equipDefs[idx];
                        }
                    }

                    ld.animData = new byte[in.readByte()];
                    for (int s4 = 0; s4 < ld.animData.length; s4++) {
                        ld.animData[s4] = in.readByte();
                    }

                    // Only units with active3 join unitList, which runBattle and startEncounter
                    // iterate.
                    if (ld.active3) {
                        this.party.unitList.add(ld);
                    }
                }

                // 技能列表
                Unit.skillList.clear();
                Unit.itemList.clear();
                // Reads pairs of an itemDefs index and a count byte into parallel lists, so
                // position i in skillList matches position i in itemList.
                byte skillCount = in.readByte();
                for (int s5 = 0; s5 < skillCount; s5++) {
                    Unit.skillList.add(this.itemDefs[in.readByte()]);
                    Unit.itemList.add(new Byte(in.readByte()));
                }

                // 装备列表
                Unit.enemyList.clear();
                Unit.effectList.clear();
                Unit.bulletList.clear();
                Unit.trapList.clear();
                Unit.dropList.clear();
                Unit.spawnList.clear();
                Unit.summonList.clear();

                // All seven lists are cleared, but only enemyList and effectList are refilled,
                // again as parallel pairs, and each equipment also goes to addItemToBag with its
                // position.
                byte zeroCount = in.readByte();
                for (int s6 = 0; s6 < zeroCount; s6++) {
                    Equipment lj = this.equipDefs[in.readByte()];
                    Unit.enemyList.add(lj);
                    Unit.effectList.add(new Byte(in.readByte()));
                    this.addItemToBag(lj, (byte) s6);
                }

                this.curLabel = in.readUTF();
                this.gold = in.readInt();

                // Reads the trailing settings inside their own try: if the record ends before
                // them, only these are skipped, soundOn, bonusB and bonusA keep their current
                // values, and the store is still closed.
                try {
                    GameCanvas.soundOn = in.readBoolean();
                    this.bonusB = in.readByte();
                    bonusA = in.readByte();
                    System.out.println(GameCanvas.soundOn + "," + this.bonusB + "," + bonusA);
                } catch (Exception ex) {
                    System.out.println("loadErr");
                }

            } else {
                System.out.println("Load Null");
            }
            rs.closeRecordStore();

        } catch (Exception e) {
            // Any earlier failure ends the load at that field, leaving every value read so far in
            // place.
            e.printStackTrace();
        }
    }

    /**
     * n is captured once before the passes. Each pass sets actionTimer to the threshold so
     * levelUp's check passes, then resets it to 0, so every unit in unitList gains three levels
     * per call; the monster table and a unit's monsterTypes are built only when still null.
     */
    public final void runBattle() {
        int n = this.party.unitList.elements.length;
        for (int pass = 0; pass < 3; pass++) {
            for (int i = 0; i < n; i++) {
                Unit ld = (Unit) this.party.unitList.elements[i];
                if (ld.monsterIds != null) {
                    if (this.items == null) {
                        loadMonsters();
                    }
                    if (ld.monsterTypes == null) {
                        ld.monsterTypes = new Monster[ld.monsterIds.length];
                        for (int l = 0; l < ld.monsterTypes.length; l++) {
                            ld.monsterTypes[l] = this.items[ld.monsterIds[l]];
                        }
                    }
                }
                ld.group = 0;
                ld.actionTimer = ld.actionThreshold;
                levelUp(ld);
                ld.actionTimer = 0;
            }
        }
    }

    /**
     * Below the threshold, this only resets group. Otherwise it raises level by one; runBattle
     * zeroes group first, so group ends at 1.
     */
    public final void levelUp(Unit ld) {
        if (ld.actionTimer < ld.actionThreshold) {
            ld.group = 0;
            return;
        }

        ld.group++;
        ((PlayerState) ld).level++;
        // Equipment bonuses are removed before growth and reapplied after, so growth acts on
        // unequipped stats and bonuses are never counted twice.
        for (int s = 0; s < ld.equipment.length; s++) {
            if (ld.equipment[s] != null) {
                StageLoader.removeEquipment(ld, ld.equipment[s]);
            }
        }

        ((PlayerState) ld).maxLife += ((PlayerState) ld).level * ld.offsetX2 / 100;
        System.out.println(((PlayerState) ld).maxLife + "," + ld.offsetX2);
        // maxLife has just grown by level*offsetX2/100 with integer truncation (level 5 and
        // offsetX2 30 give 150/100 = 1); the bar copies it, and the bar value is fixed at 50.
        ld.barMax = ((PlayerState) ld).maxLife;
        ld.barValue = 50;

        ld.baseAtk += ((PlayerState) ld).level * ld.offsetY2 / 100;
        ld.displayValue = ld.baseAtk;
        ld.displayMax = 50;

        ld.mp += ((PlayerState) ld).level * ld.y / 100;
        ld.hp += ((PlayerState) ld).level * ld.x / 100;
        ld.agility += ((PlayerState) ld).level * ld.frame / 100;
        // These lines divide by direction, gold, exp and state, so each must be nonzero or an
        // ArithmeticException is thrown. They evaluate left to right: luck 40 with exp 10 gives
        // 40/10 = 4, then 4*5/100 = 0.
        ld.gauge += ld.gauge * 10 / ld.direction;
        ld.maxHp += ld.maxHp / ld.gold;
        ld.luck += ld.luck / ld.exp * 5 / 100;
        ld.maxMp += ld.agility / ld.state / 100;

        for (int d = 0; d < ld.equipment.length; d++) {
            if (ld.equipment[d] != null) {
                StageLoader.applyEquipment(ld, ld.equipment[d]);
            }
        }

        // name is cleared and set only when a stage is reached at this level. A type with speed 0
        // never changes. Reaching the attack level first sets canFly and reports that type's name;
        // after that, reaching the speed level swaps the unit's monsterIds entry to intelligence
        // and reports that monster's name.
        ld.name = "";
        if (ld.monsterTypes != null) {
            for (int i = 0; i < ld.monsterTypes.length; i++) {
                Monster lg = ld.monsterTypes[i];
                if (lg.speed != 0) {
                    if (((PlayerState) ld).level >= lg.attack && !lg.canFly) {
                        ld.name = lg.name;
                        lg.canFly = true;
                    } else if (lg.canFly && ((PlayerState) ld).level >= lg.speed) {
                        ld.monsterIds[i] = lg.intelligence;
                        ld.name = this.items[lg.intelligence].name;
                    }
                }
            }
        }

        addExperience((PlayerState) ld);
    }

    /**
     * Adds the cost of the next level to the cumulative threshold. For level 2: (4-1) *
     * (200000/218 = 917) = 2751, /1000 = 2, +60 = 62; for level 3: 8*1376/1000 + 60 = 71; level 1
     * gives 60.
     */
    private static void addExperience(PlayerState lt) {
        int exp = (lt.level * lt.level - 1) * (lt.level * 100000 / 218) / 1000 + 60;
        System.out.println("Exp:" + exp);
        lt.actionThreshold += exp;

        // For a non-negative exp, this chain reduces value to exp % 10.
        int value = exp;
        if (value >= 10000) {
            value = exp % 10000;
        }
        if (value >= 1000) {
            value = exp % 1000;
        }
        if (value >= 100) {
            value = exp % 100;
        }
        if (value >= 10) {
            value = exp % 10;
        }

        // Above level 1, the added amount is rounded up to the next multiple of 10, adding a full
        // 10 when it already is one: 62 becomes 70, and 71 becomes 80.
        if (lt.level != 1) {
            lt.actionThreshold += 10 - value;
        }

        System.out.println("YaoExp:" + lt.actionThreshold);
    }

    /**
     * Starts a battle against focusSprite unless one is already running, and decides which side
     * strikes first.
     */
    private void startEncounter(short param) {
        // Clears the held key so it does not carry into the battle.
        currentKey = 0;
        if (this.animation == null) {
            gameState = (byte) 9;
            ObjectList candidates = new ObjectList();
            // At most three active, visible units fight; any further ones are set invisible, so
            // later encounters see only those three.
            for (int i = 0; i < this.party.unitList.elements.length; i++) {
                Unit ld = (Unit) this.party.unitList.elements[i];
                if (ld.active3 && ld.visible) {
                    if (candidates.elements.length >= 3) {
                        ld.visible = false;
                    } else {
                        candidates.add(ld);
                    }
                }
            }

            // If no unit qualifies, the first party unit is forced visible and fights, whether or
            // not active3 is set.
            if (candidates.elements.length == 0 && this.party.unitList.elements.length > 0) {
                Unit ld = (Unit) this.party.unitList.elements[0];
                ld.visible = true;
                candidates.add(ld);
            }

            Unit[] candidateArr = new Unit[candidates.elements.length];
            for (int s = 0; s < candidateArr.length; s++) {
                candidateArr[s] = (Unit) candidates.elements[s];
            }
            candidates.clear();

            this.animation = new BattleScreen(candidateArr, param);

            // The encountered actor is disabled, and its uid is set to randomInRange(2, 1, 2)
            // times 60000.
            if (focusSprite != null) {
                focusSprite.enabled = false;
                focusSprite.uid = randomInRange(2, 1, 2) * 60000;
                // kind comes from animFrame: frames 0 and 3 give 6, 1 and 4 give 1, 2 and 5 give 5
                // or 2 for cooldown 0 or 1; any other value keeps 6.
                int kind = 6;
                if (focusSprite.animFrame == 0 || focusSprite.animFrame == 3) {
                    kind = 6;
                } else if (focusSprite.animFrame == 1 || focusSprite.animFrame == 4) {
                    kind = 1;
                } else if (focusSprite.animFrame == 2 || focusSprite.animFrame == 5) {
                    if (focusSprite.cooldown == 0) {
                        kind = 5;
                    } else if (focusSprite.cooldown == 1) {
                        kind = 2;
                    }
                }

                // When kind equals the player's mode, positions decide who advances: mode 1 needs
                // a greater targetId, 6 a smaller targetId, 2 a greater ownerId, 5 a smaller
                // ownerId. For example, mode 1 with kind 1 and targetId 7 against 4 gives
                // advancingHeroes. The two kinds in each else-if also favour the heroes; the
                // remaining kind sets battleOver.
                switch (GameCanvas.player.mode) {
                    case 1:
                        if (kind == 1) {
                            if (GameCanvas.player.targetId > focusSprite.targetId) {
                                this.animation.advancingHeroes = true;
                            } else {
                                this.animation.advancingEnemies = true;
                            }
                        } else if (kind == 2 || kind == 5) {
                            this.animation.advancingHeroes = true;
                        } else {
                            this.animation.battleOver = true;
                        }
                        break;
                    case 2:
                        if (kind == 2) {
                            if (GameCanvas.player.ownerId > focusSprite.ownerId) {
                                this.animation.advancingHeroes = true;
                            } else {
                                this.animation.advancingEnemies = true;
                            }
                        } else if (kind == 1 || kind == 6) {
                            this.animation.advancingHeroes = true;
                        } else {
                            this.animation.battleOver = true;
                        }
                        break;
                    case 5:
                        if (kind == 5) {
                            if (GameCanvas.player.ownerId < focusSprite.ownerId) {
                                this.animation.advancingHeroes = true;
                            } else {
                                this.animation.advancingEnemies = true;
                            }
                        } else if (kind == 1 || kind == 6) {
                            this.animation.advancingHeroes = true;
                        } else {
                            this.animation.battleOver = true;
                        }
                        break;
                    case 6:
                        if (kind == 6) {
                            if (GameCanvas.player.targetId < focusSprite.targetId) {
                                this.animation.advancingHeroes = true;
                            } else {
                                this.animation.advancingEnemies = true;
                            }
                        } else if (kind == 2 || kind == 5) {
                            this.animation.advancingHeroes = true;
                        } else {
                            this.animation.battleOver = true;
                        }
                        break;
                }
            } else {
                // With no encountered actor, neither side gets the advance.
                this.animation.battleOver = true;
            }

            // The heroes' advance and the enemies' advance each get their own message; a player
            // mode outside 1, 2, 5 and 6 sets neither flag and ends here with battleOver.
            if (this.animation.advancingHeroes) {
                this.animation.message = "偷袭成功";
            } else {
                if (this.animation.advancingEnemies) {
                    this.animation.message = "被偷袭";
                } else {
                    this.animation.battleOver = true;
                }
            }
        }

        // Runs even when a battle was already active. It clears focusSprite and folds player
        // frames 3-5 back to 0-2, the same pairs that kind treats as equal.
        this.focusSprite = null;
        if (GameCanvas.player.animFrame == 3) {
            GameCanvas.player.animFrame = 0;
        } else if (GameCanvas.player.animFrame == 4) {
            GameCanvas.player.animFrame = 1;
        } else if (GameCanvas.player.animFrame == 5) {
            GameCanvas.player.animFrame = 2;
        }
    }
}
