/*
 * Holds nearly all of the game's state as fields, static ones shared through the single
 * `instance`. It also keeps two record stores: three save-slot headers and one settings flag. The
 * constructor switches to full screen, derives layout and text metrics from the real screen and
 * font, hands the canvas to `AboutText`, and starts a thread on this object. It then runs
 * `initRecords` before `loadRecords`: the first guarantees the slot and settings records exist, so
 * the second finds one record per slot. `saveSettings` later rewrites the settings record that
 * both of them rely on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Screen sizes here are only defaults; the constructor replaces width and height with the
	 * canvas's real size.
	 */
	public static short screenWidth = 320;
	public static short screenHeight = 240;
	public static short tileSize = 50;
	public static short frameDelay = 600;
	public static short padding = 20;
	public static int tickCount = 0;
	private static String[] menuLabels = null;
	public static byte gameState = 1;
	public static byte cameraMode = 1;
	private byte subState = 0;
	private String statusText = "";
	private String dialogText = "";
	private short charIndex = 0;
	private short scrollOffset = 0;
	private short scrollPos2 = 0;
	private static byte linesPerPage = 2;
	/**
	 * Recomputed in the constructor from screen width and glyph width; 18 only applies before that
	 * runs.
	 */
	public static byte charsPerLine = 18;
	private StageData activeDialog = null;
	private StageData mapLayer = null;
	private int[] palette = {16777215, 15298562, 16169472, 16318471};
	private byte[] itemCounts = new byte[255];
	private boolean[] switchFlags = new boolean[255];
	private boolean[] completed = new boolean[255];
	public static GameCanvas instance = null;
	public Font font = null;
	public static byte charWidth = 0;
	public static byte lineHeight = 0;
	private StageData[] sprites = null;
	private ObjectList actorList = null;
	public static TileMap tileMap = null;
	private Cell[] scripts = null;
	private Cell[] animations = null;
	private String[] labelNames = null;
	private short[][] colorRanges = null;
	private Snapshot[] menuItems = null;
	public ObjectList cacheList = new ObjectList();
	private ObjectList activeList = null;
	private ObjectList backRow = null;
	private Snapshot currentTask = null;
	private boolean dialogOpen = false;
	private boolean loaded = false;
	private boolean levelUpShown = false;
	private byte phase = 0;
	private byte activeId = 0;
	private boolean changedFlag = false;
	private byte subMode = 0;
	private boolean running = true;
	private static boolean busy2 = false;
	private int elapsed = 0;
	private static int currentAction = 0;
	private static int hitCountB = 0;
	private static int hitCountC = 0;
	private static int hitCountD = 0;
	private static int currentKey = 0;
	private static boolean autoMove = true;
	public static short cameraX = 0;
	public static short cameraY = 0;
	public static Actor player = null;
	private static byte playerId = 0;
	private Controller playerPath = null;
	private Cell2 currentStep = null;
	public Hashtable cache = new Hashtable();
	public Hashtable refCounts = new Hashtable();
	public Unit[] units = null;
	public Item[] itemDefs = null;
	public Equipment[] equipDefs = null;
	private StageLoader party = null;
	public Projectile[] monsters = null;
	public Monster[] skills = null;
	public Sprite[] spriteDefs = null;
	public BattleScreen battle = null;
	private boolean exiting = false;
	public boolean inListMenu = false;
	private boolean inTreeMode = false;
	public static Image[] cursorImages = null;
	public static Image arrowImage = null;
	public static Image backgroundImage = null;
	public static Image buttonOnImage = null;
	public static Image fontImage = null;
	private String[] tabNames = {"状 态", "装 备", "背 包", "队 伍", "任 务", "地 图", "系 统"};
	private byte tabIndex2 = 0;
	private String[] optionMenuItems = {"双倍经验", "御剑飞行", "连升三级", "游戏设置", "游戏帮助", "游戏存档", "游戏读档", "返回菜单"};
	private String[] commandLabels = {"返回游戏", "游戏设置", "游戏帮助", "游戏存档", "游戏读档", "返回菜单"};
	private byte menuCursor = 0;
	private boolean inItemPanel = false;
	private boolean pendingTeamEdit = false;
	private byte aiState = 0;
	private byte bagWindowStart = 0;
	private byte bagWindowEnd = 0;
	private byte actionIndex = 0;
	private byte deathTimer = 0;
	private byte backScroll = 0;
	private boolean archiveShown = false;
	private boolean isQuestPanelOpen = false;
	private byte tabIndex = 1;
	/**
	 * These four arrays hold one entry per save slot, indexed 0 to 2. Record `i` of the slot store
	 * fills entry `i - 1`, and `initRecords` writes exactly one record per entry of `choiceTexts`.
	 */
	private String[] choiceTexts =
	{ "", "", "" };
	private boolean[] optionEnabled =
	{ false, false, false };
	private byte[] slotLevels =
	{ 0, 0, 0 };
	private Image[] slotIcons = new Image[3];
	private boolean locked = false;
	private boolean dropOpen = false;
	private boolean confirmPending = false;
	private boolean inQuestPanel = false;
	private boolean inShopPanel = false;
	private boolean equipOpen = false;
	private boolean equipDone = false;
	private boolean battleReady = false;
	private boolean battleStarted = false;
	private byte unitCursor = 0;
	private byte firstHeroIndex = 0;
	private byte listCount = 0;
	private byte equipCursor = 0;
	private ObjectList activeSkills = null;
	private Image[] arrowImages = null;
	private String[] equipLabels =
	{ "武器", "头盔", "盔甲", "饰品", "护腿" };
	private Actor focusSprite = null;
	private boolean actionsEnabled = false;
	private Image[] icons = null;
	private Image menuImage = null;
	private byte[] itemOrder =
	{ 0, 1, 2, 3, 4, 5 };
	private short iconBounce = 0;
	private byte mainMenuCursor = 0;
	private boolean inItemGrid = false;
	private boolean bagPageA = true;
	private boolean busy = false;
	private boolean confirmFlag = false;
	private byte selectedItem = -1;
	// The item whose use page is open; it stays there after the last one is used.
	private Item usedItem = null;
	private byte firstVisibleItem = 0;
	private byte cursorCol = 0;
	private boolean applyingItem = false;
	private boolean confirmed = false;
	private byte cursorPart = -1;
	private byte firstVisiblePart = 0;
	private byte cursorRow = 0;
	private short scrollOffset2 = -3;
	private byte cursor = -1;
	private byte firstVisibleSlot = 0;
	private byte pageEnd = 0;
	private Actor currentActor = null;
	private byte targetFlag = 0;
	private String curLabel = "";
	private byte colorIndex = 0;
	private boolean keyConsumed = false;
	private byte regionIndex = 0;
	private boolean effectActive = false;
	private short effectCounter = 0;
	public int gold = 0;
	private int costTotal = 0;
	private int bonus = 0;
	private Image cursorImage = null;
	private byte itemPage = 0;
	/**
	 * The only value kept in the "SET" store. It is written by `initRecords` and `saveSettings`
	 * and read back by `loadRecords`.
	 */
	private boolean exitRequested = false;
	private SceneView sceneView = null;
	private byte maxLevel = 0;
	private byte cutsceneStep = 0;
	private short panelY2 = 0;
	private short offsetX = 0;
	private short offsetTemp = 0;
	int panelWidth = 176;
	int panelHeight = 240;
	int panelX = 0;
	int panelY = 0;
	int centerX = 0;
	private short delay = 100;
	public static boolean soundOn = false;
	private static byte bonusA = 0;
	private boolean dirty = false;
	public static byte difficulty = 0;
	private byte bonusB = 0;
	public static MusicPlayer soundPlayer = new MusicPlayer();
	public static byte currentMusicId = 1;
	public AboutText controller;
	public AboutText bagMenu;
	public AboutText shopMenu;
	public AboutText mainMenu;
	public AboutText itemMenu;
	public AboutText smsPanel;
	public AboutText dialogOverlay;
	public boolean hasOverlay = false;
	private static byte returnState;
	private short[] bubbleX = null;
	private short[] bubbleY = null;
	private byte[] rowData = null;
	private byte[] colData = null;
	private boolean exitDone = false;
	boolean refreshNeeded = false;
	private int chapter = 0;
	private boolean active = true;
	private byte chapterTurns = 0;
	public byte cameraMode2 = 1;
	public short cameraDelay = 0;
	private Image backImage = null;
	private boolean fadeOut = false;
	private byte fadeLevel = 0;
	public byte[] buffer = null;
	public boolean inBattle = false;
	public byte battleTurn = 0;
	private int originX = 0;
	private int originY = 0;
	private boolean cursorVisible = true;
	private int cursorX = 0;
	private int cursorY = 0;
	private String[] messageText;
	private byte listMode = 0;
	private byte nameScroll = 0;
	private Image highlightImage = null;
	private byte arrowOffset = 0;
	private String[] aboutLines;
	private String[] helpTexts =
	{ "本游戏采用经典半回合制战斗方式，在游戏中畅游七海，最终完成皇命，凯旋而归。", "游戏操作：", "方向键上（或数字键2）：向上移动", "方向键下（或数字键8）：向下移动", "方向键左（或数字键4）：向左移动", "方向键右（或数字键6）：向右移动",
			"中键（或数字键5）：确定", "左软键：弹出菜单", "左软键：属性菜单", "0键：查看当前任务", "9键：御剑飞行" };
	private int scrollY = 0;
	private byte scrollTick = 0;
	private boolean scrolled = false;
	private byte fadeCounter = 0;
	private byte battleAction = 0;
	private byte mateIndex = 0;
	private boolean isQuestPanelOpen2 = false;
	private byte animX = 0;
	private byte animY = 0;
	private byte animSpeed = 1;
	private ObjectList tempList = new ObjectList();
	private byte selectedLine = 0;
	private boolean canAdvance = true;
	private boolean firstLoad = true;
	private Image backgroundImage2 = null;
	private short fallSpeed = 0;
	private String[] lines = null;
	private short textEndOffset = 0;
	private short actorId = 0;
	private String actorName = "";
	private byte savedFrame = 0;
	private byte savedState = 0;
	private short savedMapX = 0;
	private short savedMapY = 0;
	private byte savedFlagA = 0;
	private byte savedMode = 0;
	private Image mapImage = null;
	private int markerX = 0;
	private int markerY = 0;
	private int lastPlayerX = 0;
	private int lastPlayerY = 0;
	private boolean markerBlink = true;
	private byte loadOffset = 0;
	Actor baseActor = null;
	private StageData mapSprites = null;
	private StageData pendingList = null;
	public static byte appMode = 1;
	private Image barBackground = null;
	private Image barFill = null;
	private String tipText = "";
	Cell currentScene = null;
	short scriptIndex = 0;
	private Actor interactTarget = null;
	boolean stepDone = false;
	private int moveX = 0;
	private int moveY = 0;
	private byte dirX = 0;
	private byte dirY = 0;
	private static MusicPlayer music = null;
	public static int sfxVolume = 0;
	private boolean actionDone = false;
	private String errorText = "";
	private boolean confirmAnswer = false;
	private boolean bagLoaded = false;
	private String[] locationNames = null;
	private byte[][] mapLinks = null;
	private int[] nodeX = null;
	private int[] nodeY = null;
	private int[] lineStartX = null;
	private int[] lineStartY = null;
	private int[] labelX = null;
	private int[] partTotals = null;
	private byte currentMap = 0;
	private boolean mapTransitionDone = false;
	private byte actX = 0;
	private byte fromIndex = 0;
	private byte actY = 0;
	private byte loadedMap = 0;
	private boolean loadFlag = false;
	private byte[] partyIds = null;
	private short[] partyHp = null;
	private byte[] partyLevels = null;
	public byte battleType = 0;
	public byte battleLevelSlot = -1;
	public static short cacheSize = 0;
	private static short cacheOffset = 0;
	private Actor deadActor = null;
	/**
	 * Seeded with the current time, so random sequences differ between runs.
	 */
	private static java.util.Random random = new java.util.Random(System.currentTimeMillis());
	private byte bgmId = 0;
	private String scriptText = "";
	private byte scrollPos = -1;
	private byte firstRow = 0;
	private byte rowCount = 0;
	private byte[] entryKinds = null;
	private byte[] entryCounts = null;
	private byte[] buyList = null;
	private byte[] partCounts = null;
	private byte shopPage = 0;
	private byte tradeMode = 0;
	private String hintText = "";
	private boolean inSpecialMode = false;
	private boolean toggleOn = true;
	private boolean highlightToggle = false;
	private boolean tradeEnded = false;
	private boolean tradeOk = false;
	private static Image musicIcon = null;
	private static Image backgroundImage3 = null;
	private static Image[] iconImages = null;
	public static boolean autoSave = false;
	private static Image okImage = null;
	private static Image exitImage = null;
	private static byte optionFocus = 0;

	public GameCanvas()
	{
		// The static reference is set first so that code reached during construction, such as
		// `AboutText`, can reach this canvas.
		instance = this;
		this.setFullScreenMode(true);
		// Full-screen mode is requested before measuring, so `getWidth` and `getHeight` report the
		// enlarged area rather than the area left beside the soft-key bar.
		screenWidth = (short) this.getWidth();
		screenHeight = (short) this.getHeight();
		// Centers the fixed 176x240 panel. For example, a 240x320 screen gives `panelX` (240 -
		// 176) >> 1 = 32 and `panelY` (320 - 240) >> 1 = 40. A screen smaller than the panel gives
		// negative offsets.
		centerX = screenWidth >> 1;
		panelX = (screenWidth - panelWidth) >> 1;
		panelY = (screenHeight - panelHeight) >> 1;
		// `Font.getFont(0, 0, 8)` is FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
		font = Font.getFont(0, 0, 8);

		// The width of one full-width CJK glyph is taken as the width of every character, because
		// the displayed texts are Chinese.
		charWidth = (byte) font.stringWidth("我");
		lineHeight = (byte) font.getHeight();
		// Reserves 30 pixels of margin. With a 240-pixel width and 12-pixel glyphs this gives (240
		// - 30) / 12 = 17 characters per line.
		charsPerLine = (byte) ((screenWidth - 30) / charWidth);

		AboutText.canvas = this;
		AboutText.setScreenSize(screenWidth, screenHeight);

		if (AboutText.initiallyActive)
		{
			smsPanel.opened = true;
		}

		// The thread starts before the records are read, so it can run while the slot data is
		// still being filled in.
		new Thread(this).start();
		initRecords();
		loadRecords();
	}

	// Reads the save slot headers (used flag, label, level) and the settings record
	private void loadRecords()
	{

		try
		{
			// Passing true creates the store if it does not exist; `initRecords` has already
			// filled it on first run.
			RecordStore rs = RecordStore.openRecordStore("S5-RPG-1", true);
			int n = rs.getNumRecords();
			// Record IDs start at 1. Each record holds a used flag, a UTF label and a level byte,
			// and the loop assumes no more records than the three slot arrays can hold.
			for (int i = 1; i <= n; i++)
			{
				byte[] bs = rs.getRecord(i);
				ByteArrayInputStream bai = new ByteArrayInputStream(bs);
				DataInputStream dis = new DataInputStream(bai);
				this.optionEnabled[i - 1] = dis.readBoolean();

				String tmp = dis.readUTF();

				// Slots created by `initRecords` store an empty label, which is shown as a fixed
				// placeholder instead.
				if (tmp.equals(""))
					tmp = "--/-- --/--";

				this.choiceTexts[i - 1] = tmp;
				this.slotLevels[i - 1] = dis.readByte();
				// Extra data follows the level byte only when the slot is marked used. It is read
				// by `readThumbnail` with the slot's record ID.
				if (this.optionEnabled[i - 1])
				{
					readThumbnail(dis, i, true);
				}
				bai.close();
				dis.close();
			}
			rs.closeRecordStore();
			rs = RecordStore.openRecordStore("SET", true);
			n = rs.getNumRecords();
			// The flag is read only when the store holds exactly one record, which `initRecords`
			// and `saveSettings` both maintain. Otherwise `exitRequested` keeps its in-memory
			// value.
			if (n == 1)
			{
				byte[] bs = rs.getRecord(1);
				ByteArrayInputStream bai = new ByteArrayInputStream(bs);
				DataInputStream dis = new DataInputStream(bai);
				this.exitRequested = dis.readBoolean();
				bai.close();
				dis.close();
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	// Creates empty save slot and settings records on first run
	private void initRecords()
	{
		RecordStore rs = null;
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		try
		{
			byte[] bs;
			rs = RecordStore.openRecordStore("S5-RPG-1", true);
			// Records are added only to an empty store, so existing saves are never overwritten.
			// The defaults written are a false flag, an empty label and level 0 for each slot,
			// which become records 1 to 3 in order.
			if (rs.getNumRecords() == 0)
			{
				for (int i = 0; i < this.choiceTexts.length; i++)
				{
					bos = new ByteArrayOutputStream();
					dos = new DataOutputStream(bos);
					dos.writeBoolean(this.optionEnabled[i]);
					dos.writeUTF(this.choiceTexts[i]);
					dos.writeByte(this.slotLevels[i]);

					bs = bos.toByteArray();
					rs.addRecord(bs, 0, bs.length);
					dos.close();
					bos.close();
				}
			}
			rs.closeRecordStore();
			rs = RecordStore.openRecordStore("SET", true);
			// The settings store gets its single record from the current `exitRequested` value,
			// still false at this point.
			if (rs.getNumRecords() == 0)
			{
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream(bos);
				dos.writeBoolean(this.exitRequested);
				bs = bos.toByteArray();
				rs.addRecord(bs, 0, bs.length);
				dos.close();
				bos.close();
			}
			rs.closeRecordStore();
		} catch (Exception e)
		{

		}
	}

	// Writes the settings flag into the first record of the settings store
	private void saveSettings()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("SET", true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeBoolean(this.exitRequested);
			byte[] bs = bos.toByteArray();
			// Adding only when the store is empty, and otherwise overwriting record 1, keeps the
			// store at exactly one record. `loadRecords` requires that before it reads the flag.
			if (rs.getNumRecords() < 1)
			{
				rs.addRecord(bs, 0, bs.length);
			} else
			{
				rs.setRecord(1, bs, 0, bs.length);
			}
			dos.close();
			bos.close();
			rs.closeRecordStore();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    /*
     * Draws and advances one frame of the game on each repaint. paint clears the screen, then branches
     * on the static gameState: splash logos, the animated main menu, the scripted intro, field menus,
     * free walking, battle or script scenes, the overlay screen, the transition and the pause screen.
     * Last, it layers the about overlay on top. Drawing and updating are mixed, so counters, positions
     * and the camera move only when paint runs, and several branches set gameState for the next frame.
     * Statics such as gameState, player, gameMap and cameraX/cameraY are shared with the rest of the
     * program, while the private flags pick which panel of a state is shown.
     */

    private byte levelUpIndex = 0;

    /**
     * Every animation and the walking speed advance once per call here, so their pace depends on
     * how often a repaint is requested.
     */
    protected final void paint(Graphics graphics) {

        // The whole screen is cleared to black first, so each state draws a full frame and nothing
        // from the previous state stays visible.
        graphics.setColor(0);
        graphics.setFont(this.font);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Each case both updates and draws; a case that changes gameState takes effect on the next
        // paint.
        switch (gameState) {
            case 1:
                // splash logos
                if (AboutText.splashMode == 0) {
                    // With splashMode 0 the menu loader is called on every splash frame, before
                    // the logo logic below.
                    this.paintOptions(graphics);
                }

                // Frames 0-29 draw logo0 centered on white; a 120x60 logo lands at x=160-60=100,
                // y=120-30=90. If the load fails, cursorImage stays null and the screen stays
                // black, but the counter still advances.
                if (this.itemPage < 30) {
                    if (this.cursorImage == null) {
                        this.cursorImage = loadImage("/logo0");
                    }

                    if (this.cursorImage != null) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        graphics.drawImage(this.cursorImage, (GameCanvas.screenWidth >> 1) - (this.cursorImage.getWidth() >> 1), (GameCanvas.screenHeight >> 1) - (this.cursorImage.getHeight() >> 1), 0);
                    }

                    this.itemPage++;
                } else if (this.itemPage == 30) {
                    // At frame 30, splashMode 1 goes straight to the menu and leaves the counter
                    // at 30, so this branch runs again if gameState is still 1 next frame. Any
                    // other mode loads logo1 and moves to 31.
                    if (AboutText.splashMode == 1) {
                        this.paintOptions(graphics);
                        this.cursorImage = null;
                    } else {
                        this.cursorImage = loadImage("/logo1");
                        this.itemPage++;
                    }
                } else if (this.itemPage < 60) {
                    // Only splashMode 2 shows logo1 (on black, with no white fill) and advances
                    // the counter. With other modes the counter stays at 31, and only the
                    // splashMode 0 call at the top does anything each frame.
                    if (AboutText.splashMode == 2) {
                        //continue animation
                        if (this.cursorImage != null) {
                            graphics.drawImage(this.cursorImage, (GameCanvas.screenWidth >> 1) - (this.cursorImage.getWidth() >> 1), (GameCanvas.screenHeight >> 1) - (this.cursorImage.getHeight() >> 1), 0);
                        }

                        this.itemPage++;
                        // The image is released when the count reaches 60; the next paint in state
                        // 1 takes the frame-60 branch, which loads the main menu.
                        if (this.itemPage == 60) {
                            this.cursorImage = null;
                        }

                    }
                } else if (this.itemPage == 60) {
                    //menu
                    this.paintOptions(graphics);
                }

                break;
            case 2:
                // The exit question replaces the whole menu while confirmExit is set.
                if (this.refreshNeeded) {
                    drawMessageScreen(graphics, "是否退出游戏?");
                    drawLeftSoftKey(graphics);
                    drawRightSoftKey(graphics);
                } else {
                    // main menu
                    // Two copies of the cloud image sit side by side, one at offsetX+width and one
                    // (drawn through drawImageRegion with transform 2) at offsetX, so changing
                    // offsetX scrolls both together.
                    int cloud1BoxRx = this.icons[1].getWidth();
                    int cloud1BoxRy = this.icons[1].getHeight();

                    drawImageAt(graphics, this.icons[1], cloud1BoxRx, this.offsetX, 0);
                    drawImageRegion(graphics, this.icons[1], 0, 0, cloud1BoxRx, cloud1BoxRy, 2, 0, this.offsetX, 0);

                    // The logo is drawn at panelY2 and everything below it is filled dark grey, so
                    // the slide-down shows a solid panel rather than the black clear.
                    drawImageAt(graphics, this.icons[0], 0, this.panelY2, 0);

                    //fill bottom panel
                    graphics.setColor(0x181818);
                    int logoHeight = this.icons[0].getHeight();
                    int gameTextWidth = this.icons[2].getWidth();
                    graphics.fillRect(0, this.panelY2 + logoHeight, screenWidth, screenHeight);

                    switch (this.cutsceneStep) {
                        case 1:
                            // In step 1, the != test stops motion at the exact target and the >=
                            // test clamps an overshoot. With a 100-px logo the target is 140, and
                            // a start at 5 goes 135, 145, then clamps to 140 and moves to step 2.
                            // Clouds also shift 10 px per frame once panelY2 passes
                            // 240-100-130=10.
                            if (this.panelY2 != screenHeight - logoHeight) {
                                this.panelY2 += 10;
                                if (this.panelY2 > screenHeight - logoHeight - 130) {
                                    this.offsetX -= 10;
                                }
                            }

                            if (this.panelY2 >= screenHeight - logoHeight) {
                                this.panelY2 = (short)( screenHeight- logoHeight);
                                this.cutsceneStep = 2;
                            }
                            break;
                        case 2:
                            // Step 2 widens the visible slice of the title image by 10 px per
                            // frame. Counting from 0, a 125-px title takes 13 frames, the last
                            // clamped from 130 to 125.
                            if (this.offsetTemp != gameTextWidth) {
                                this.offsetTemp += 10;
                            }

                            if (this.offsetTemp >= gameTextWidth) {
                                this.offsetTemp = (short)(gameTextWidth);
                                this.cutsceneStep = 3;
                            }
                            // The title is centered horizontally and placed 110 px above the
                            // bottom edge; drawing the growing region each frame gives a
                            // left-to-right wipe.
                            drawImageRegion(graphics, this.icons[2], 0, 0, this.offsetTemp, this.icons[2].getHeight(), 0, (GameCanvas.screenWidth >> 1) - (gameTextWidth >> 1), screenHeight - 110, 0);
                            break;
                        case 3:
                                drawImageRegion(graphics, this.icons[2], 0, 0, this.offsetTemp, this.icons[2].getHeight(), 0, (GameCanvas.screenWidth >> 1) - (gameTextWidth >> 1), screenHeight - 110, 0);

                                // The left arrow sits at centerX-50 and the mirrored right arrow
                                // at centerX+32, each pushed outward by iconBounce; 19x13 is the
                                // arrow area taken from arrowImage.
                                int iconXx = this.centerX;
                                drawImageAt(graphics, this.menuImage, iconXx - 50 - this.iconBounce, screenHeight - 26, 0);
                                drawImageRegion(graphics, this.menuImage, 0, 0, 19, 13, 2, iconXx + 32 + this.iconBounce, screenHeight - 26, 0);

                                if (this.mainMenuCursor == 6) {
                                    drawOutlinedTextAnchored(graphics, AboutText.title, this.centerX, screenHeight - 27, 0xff0000, 0xffff00, Graphics.HCENTER | Graphics.TOP);
                                } else {
                                    // Labels come from a vertical strip 64 px wide with 14-px
                                    // rows; itemOrder picks the row, so the source y is
                                    // itemOrder[cursor]*14.
                                    drawImageRegion(graphics, this.icons[3], 0, this.itemOrder[this.mainMenuCursor] * 14, 64, 14, 0, this.centerX, screenHeight - 27, Graphics.HCENTER | Graphics.TOP);
                                }
                                this.iconBounce++;
                                if (this.iconBounce >= 5) {
                                    this.iconBounce = 0;
                                }

                                // floating bubbles, respawned at the right edge once they leave the screen
                                for (int x0 = 0; x0 < this.bubbleX.length; x0++) {
                                    // A bubble is drawn only while it is inside the screen; even
                                    // indices use menuImages[4], odd ones menuImages[5].
                                    if (this.bubbleX[x0] >= 0 && this.bubbleX[x0] <= GameCanvas.screenWidth && this.bubbleY[x0] >= 0 && this.bubbleY[x0] <= GameCanvas.screenHeight) {
                                        if (x0 % 2 == 0) {
                                            drawImageAt(graphics, this.icons[4], this.bubbleX[x0], this.bubbleY[x0], 0);
                                        } else {
                                            drawImageAt(graphics, this.icons[5], this.bubbleX[x0], this.bubbleY[x0], 0);
                                        }

                                    }

                                    // Bubbles drift left and up at their own speeds. One that
                                    // leaves through the top is simply not drawn, and it respawns
                                    // only once its x reaches 0.
                                    this.bubbleX[x0] -= this.rowData[x0];
                                    this.bubbleY[x0] -= this.colData[x0];

                                    if (this.bubbleX[x0] <= 0) {
                                        // Respawn is near the bottom-right corner, drawn by
                                        // randomInRange between 50 px inside and 50 px beyond the
                                        // right edge and between 30 px inside and 50 px below the
                                        // bottom. New speeds are 3-10 px left and 3-5 px up per
                                        // frame.
                                        this.bubbleX[x0] = (short)(randomInRange(2, screenWidth - 50, screenWidth + 50));
                                        this.bubbleY[x0] = (short)(randomInRange(2, screenHeight - 30, screenHeight + 50));

                                        this.rowData[x0] = (byte)(randomInRange(2, 3, 10));
                                        this.colData[x0] = (byte)(randomInRange(2, 3, 5));
                                    }
                                }

                            // Dialogs opened from the menu are drawn only in step 3, over the
                            // menu, in this priority: save slots, about, help, settings.
                            if (this.isQuestPanelOpen) {
                                this.paintSaveSlots(graphics);
                            } else if (this.dropOpen) {
                                this.paintAbout(graphics);
                            } else if (this.locked) {
                                this.paintHelp(graphics);
                            } else if (this.confirmPending) {
                                this.paintSettings(graphics);
                            }

                            break;
                        default:
                            break;
                    }
                }

                break;
            case 3:
                // intro cutscene
                if (this.sceneView != null) {
                    // State 0 marks the intro as finished: return to the menu state, free the
                    // scene and rebuild the menu. On the first finish only, settings are saved.
                    if (this.sceneView.scene == 0) {
                        gameState = 2;
                        this.sceneView.unloadImages();
                        this.sceneView = null;

                        this.loadResources();
                        if (!this.exitRequested) {
                            this.exitRequested = true;
                            this.saveSettings();
                        }
                    } else {

                        // Steps 1 and 3 are one-shot setups that reset step to 0, steps 2, 4, 5
                        // and 6 update every frame, and step 0 only paints.
                        switch (this.sceneView.previousScene) {
                            case 1:
                                // Loads the background and the hero. The hero is placed 3 px past
                                // the left edge and bottom-aligned, so a 150-px hero sits at y=90.
                                this.sceneView.background = loadImage("/cg0");
                                this.sceneView.hero = loadImage("/cg1");
                                this.sceneView.heroX = -3;
                                this.sceneView.heroY = (short)(screenHeight- this.sceneView.hero.getHeight());
                                this.sceneView.previousScene = 0;
                                break;
                            case 2:
                                // The first step-2 frame only loads the six enemy images cg2-cg7
                                // and sets their start positions, then breaks out of the switch,
                                // so phase does not advance on that frame.
                                if (this.sceneView.enemies == null) {
                                    this.sceneView.enemies = new Image[6];
                                    this.sceneView.enemyX = new short[6];
                                    this.sceneView.enemyY = new short[6];

                                    short x = (short)(screenWidth >> 1);
                                    short baseX = (short)(x + 10);

                                    // Enemies 0-3 start at y=screenHeight, just below the screen.
                                    // Enemy 0 is centered on baseX (170 on a 320 screen), 1 starts
                                    // at baseX+10, and 2 and 3 sit left of enemy 0. Enemies 4 and
                                    // 5 are bottom-aligned just off the left and right edges.
                                    for (int x0 = 0; x0 < 6; x0++) {

                                        this.sceneView.enemies[x0] = loadImage("/cg" + (x0 + 2));

                                        this.sceneView.enemyY[x0] = screenHeight;

                                        if (x0 == 0) {
                                            this.sceneView.enemyX[x0] = (short)(baseX - (this.sceneView.enemies[x0].getWidth() >> 1));
                                        } else if (x0 == 1) {
                                            this.sceneView.enemyX[x0] = (short)(baseX + 10);
                                        } else if (x0 == 2) {
                                            this.sceneView.enemyX[x0] = (short)(this.sceneView.enemyX[0] - this.sceneView.enemies[x0].getWidth() + 5);
                                        } else if (x0 == 3) {
                                            this.sceneView.enemyX[x0] = (short)(this.sceneView.enemyX[0] - this.sceneView.enemies[x0].getWidth());
                                        } else if (x0 == 4) {
                                            this.sceneView.enemyX[x0] = (short)(-this.sceneView.enemies[x0].getWidth());
                                            this.sceneView.enemyY[x0] = (short)(screenHeight - this.sceneView.enemies[x0].getHeight());
                                        } else if (x0 == 5) {
                                            this.sceneView.enemyX[x0] = screenWidth;
                                            this.sceneView.enemyY[x0] = (short)(screenHeight - this.sceneView.enemies[x0].getHeight());
                                        }

                                    }
                                    break;
                                } else {

                                    // Counting from phase 0, enemy 0 rises by height/8 on each
                                    // even phase from 0 to 14. That is eight moves, so a height
                                    // divisible by 8 ends with its bottom exactly on the screen's
                                    // bottom edge.
                                    if (this.sceneView.phase < 14) {
                                        if (this.sceneView.phase % 2 == 0) {
                                            this.sceneView.enemyY[0] -= this.sceneView.enemies[0].getHeight() >> 3;
                                        }
                                    } else if (this.sceneView.phase < 16) {
                                        // Enemy 1 rises by height/4 on phases 14, 16, 18 and 20;
                                        // four moves lift it by its full height.
                                        if (this.sceneView.phase % 2 == 0) {
                                            this.sceneView.enemyY[0] -= this.sceneView.enemies[0].getHeight() >> 3;
                                            this.sceneView.enemyY[1] -= this.sceneView.enemies[1].getHeight() >> 2;
                                        }
                                    } else if (this.sceneView.phase < 22) {
                                        if (this.sceneView.phase % 2 == 0) {
                                            this.sceneView.enemyY[1] -= this.sceneView.enemies[1].getHeight() >> 2;
                                        }
                                    } else if (this.sceneView.phase < 29) {
                                        // Enemy 2 rises on the even phases 22-28, again in four
                                        // quarter-height moves.
                                        if (this.sceneView.phase % 2 == 0) {
                                            this.sceneView.enemyY[2] -= this.sceneView.enemies[2].getHeight() >> 2;
                                        }
                                    } else if (this.sceneView.phase < 30) {
                                        if (this.sceneView.phase % 2 == 0) {
                                            this.sceneView.enemyY[2] -= this.sceneView.enemies[2].getHeight() >> 2;
                                            this.sceneView.enemyY[3] -= this.sceneView.enemies[3].getHeight() >> 2;
                                        }
                                    } else if (this.sceneView.phase < 38) {
                                        // Enemy 3 rises on phases 30, 32, 34 and 36.
                                        if (this.sceneView.phase % 2 == 0) {
                                            this.sceneView.enemyY[3] -= this.sceneView.enemies[3].getHeight() >> 2;
                                        }
                                    } else if (this.sceneView.phase < 38) {
                                        if (this.sceneView.phase % 2 == 0) {
                                            this.sceneView.enemyY[3] -= this.sceneView.enemies[3].getHeight() >> 2;
                                            this.sceneView.enemyX[4] += this.sceneView.enemies[4].getWidth() >> 2;
                                        }
                                    } else if (this.sceneView.phase < 45) {
                                        // Enemy 4 slides in from the left by width/4 on phases
                                        // 38-44, going from -width to 0 when the width divides by
                                        // 4.
                                        if (this.sceneView.phase % 2 == 0) {
                                            this.sceneView.enemyX[4] += this.sceneView.enemies[4].getWidth() >> 2;
                                        }
                                    } else if (this.sceneView.phase < 53) {
                                        // Enemy 5 slides in from the right on phases 46-52 and
                                        // ends at screenWidth-width; after phase 52 nothing moves.
                                        if (this.sceneView.phase % 2 == 0) {
                                            this.sceneView.enemyX[5] -= this.sceneView.enemies[5].getWidth() >> 2;
                                        }
                                    }

                                }

                                // phase stops at 127, so later frames keep the final layout.
                                if (this.sceneView.phase < 127) {
                                    this.sceneView.phase++;
                                }
                                break;
                            case 3:

                                // Centers the caption with lines = length/charsPerLine in integer
                                // division, so a partial last line is not counted. 40 chars at 18
                                // per line gives 2 lines; with lineHeight 16 the block is 32 px,
                                // and textY = 120-16 = 104. The shift binds looser than * and /,
                                // so the whole product is halved.
                                this.sceneView.textY = (short)((screenHeight >> 1) - (this.sceneView.text.length() / GameCanvas.charsPerLine * GameCanvas.lineHeight >> 1));
                                this.sceneView.previousScene = 0;
                                break;
                            case 4:

                                // On phase 0 the animated actor is built from the cg15 frames and
                                // the cg15.dat data, placed at screen center and 20 px below the
                                // middle; later frames only advance the scene animation.
                                if (this.sceneView.phase == 0) {
                                    this.sceneView.target = new Sprite();

                                    String [] framesD = {"cg15"};

                                    StageData framesI = new StageData(framesD);

                                    /* get the animation data */
                                    GameCanvas.instance.loadAnimation(framesI, "cg15.dat");

                                    this.sceneView.target.animation = framesI;
                                    this.sceneView.target.x = (short)(screenWidth >> 1);
                                    this.sceneView.target.y = (short)((screenHeight >> 1) + 20);
                                    this.sceneView.target.index = 0;
                                    this.sceneView.target.align = 0;
                                } else {
                                    this.sceneView.stepAnimation();
                                }
                                // In this step phase grows with no cap, unlike steps 2 and 6.
                                this.sceneView.phase++;

                                break;
                            case 5:

                                // Step 5 first shakes the platform through frames 0-13 and replays
                                // frames 5-13 once. It then reaches frame 14 and hands over to
                                // updateFinale until frame 30.
                                if (this.sceneView.finished && this.sceneView.frame >= 14) {
                                    if (this.sceneView.frame < 30) {
                                        this.sceneView.scrollLayers();
                                        this.sceneView.frame++;
                                    }
                                } else {
                                    // Frame 0 loads the platform once and stacks it on the hero
                                    // with a 70-px overlap: with a 150-px hero and a 100-px
                                    // platform, y = 240-150-100+70 = 60.
                                    if (this.sceneView.frame == 0) {
                                        if (this.sceneView.platform == null) {
                                            this.sceneView.platform = loadImage("/cg8");

                                            this.sceneView.platformX = -2;
                                            this.sceneView.platformY = (short)(screenHeight- this.sceneView.hero.getHeight() - this.sceneView.platform.getHeight() + 70);
                                        }
                                    } else if (this.sceneView.frame == 3 || this.sceneView.frame == 4) {
                                        // Per-frame nudges: the first pass (frames 3-13) nets x-1,
                                        // y+4, and the replay of frames 5-13 nets x-1, y+0. The
                                        // platform ends 2 px left of and 4 px below where it was
                                        // loaded.
                                        this.sceneView.platformY += 2;
                                    } else if (this.sceneView.frame == 5) {
                                        this.sceneView.platformX--;
                                        this.sceneView.platformY++;
                                    } else if (this.sceneView.frame == 6) {
                                        this.sceneView.platformX--;
                                        this.sceneView.platformY++;
                                    } else if (this.sceneView.frame == 7) {
                                        this.sceneView.platformX += 2;
                                        this.sceneView.platformY -= 2;
                                    } else if (this.sceneView.frame == 8) {
                                        this.sceneView.platformX++;
                                        this.sceneView.platformY++;
                                    } else if (this.sceneView.frame == 9) {
                                        this.sceneView.platformX++;
                                        this.sceneView.platformY++;
                                    } else if (this.sceneView.frame == 10) {
                                        this.sceneView.platformX -= 2;
                                        this.sceneView.platformY -= 2;
                                    } else if (this.sceneView.frame == 11) {
                                        this.sceneView.platformY += 1;
                                    } else if (this.sceneView.frame == 12) {
                                        this.sceneView.platformY += 1;
                                        this.sceneView.platformX += 1;
                                    } else if (this.sceneView.frame == 13) {
                                        this.sceneView.platformY -= 2;
                                        this.sceneView.platformX -= 2;
                                    }

                                    // During the shake the scene animation and phase still advance
                                    // every frame.
                                    this.sceneView.stepAnimation();

                                    this.sceneView.phase++;
                                    // Reaching frame 13 the first time sets finished, stores speed
                                    // as hero height/8 and rewinds to frame 5; the second time it
                                    // moves on to frame 14.
                                    if (this.sceneView.frame < 13) {
                                        this.sceneView.frame++;
                                    } else if (this.sceneView.frame == 13) {
                                        if (this.sceneView.finished) {
                                            this.sceneView.frame = 14;
                                        } else {
                                            this.sceneView.finished = true;

                                            this.sceneView.speed = (short)(this.sceneView.hero.getHeight() >> 3);

                                            this.sceneView.frame = 5;
                                        }

                                    }
                                }

                                // When the finale count reaches 20, the hero, the enemy images,
                                // their position arrays and the actor's sprite are released. frame
                                // passes 20 only once, so this runs once.
                                if (this.sceneView.frame == 20) {

                                    this.sceneView.hero = null;
                                    for (int x0 = 0; x0 < this.sceneView.enemies.length; x0++) {
                                        this.sceneView.enemies[x0] = null;
                                    }
                                    this.sceneView.enemies = null;
                                    this.sceneView.enemyX = null;
                                    this.sceneView.enemyY = null;

                                    GameCanvas.instance.unloadSprite(this.sceneView.target.animation);
                                    this.sceneView.target.animation = null;
                                    this.sceneView.target = null;
                                }
                                break;

                            case 6:

                                // Step 6 timeline: bubble cg13 appears at phase 0 with its right
                                // edge at screen center, rises 8 px at phase 4 and 3 px at phase 6
                                // (y 10, 2, -1), and becomes cg14 at y=15 on phase 8. Banners cg9,
                                // cg10 and cg11 appear on phases 9, 11 and 13 at y 100, 80 and 50.
                                // phase stops at 18.
                                if (this.sceneView.phase == 0) {
                                    this.sceneView.bubble = loadImage("/cg13");
                                    this.sceneView.bubbleX = (short)((screenWidth >> 1) - this.sceneView.bubble.getWidth());
                                    this.sceneView.bubbleY = 10;
                                } else if (this.sceneView.phase == 4) {
                                    this.sceneView.bubbleY -= 8;
                                } else if (this.sceneView.phase == 6) {
                                    this.sceneView.bubbleY -= 3;
                                } else if (this.sceneView.phase == 8) {
                                    this.sceneView.bubble = loadImage("/cg14");
                                    this.sceneView.bubbleX = (short)((screenWidth >> 1) - this.sceneView.bubble.getWidth());
                                    this.sceneView.bubbleY = 15;
                                } else if (this.sceneView.phase == 9) {
                                    this.sceneView.banner = loadImage("/cg9");
                                    this.sceneView.bannerX = (short)((screenWidth >> 1) - this.sceneView.banner.getWidth());
                                    this.sceneView.bannerY = 100;
                                } else if (this.sceneView.phase == 11) {
                                    this.sceneView.banner = loadImage("/cg10");
                                    this.sceneView.bannerX = (short)((screenWidth >> 1) - this.sceneView.banner.getWidth());
                                    this.sceneView.bannerY = 80;
                                } else if (this.sceneView.phase == 13) {
                                    this.sceneView.banner = loadImage("/cg11");
                                    this.sceneView.bannerX = (short)((screenWidth >> 1) - this.sceneView.banner.getWidth());
                                    this.sceneView.bannerY = 50;
                                }
                                if (this.sceneView.phase < 18) {
                                    this.sceneView.phase++;
                                }

                                break;
                            default:
                                break;
                        }

                        // The scene is painted after the step update, so positions changed above
                        // show in this same frame.
                        this.sceneView.paint(graphics);

                        // The skip hint sits four character cells from the right edge and one line
                        // above the bottom, e.g. x=320-4*12=272 with 12-px glyphs.
                        if (this.exitRequested) {
                            graphics.setColor(0xffffff);
                            drawOutlinedText(graphics, "跳过>>", GameCanvas.screenWidth - 4 * GameCanvas.charWidth, screenHeight - lineHeight - 2, 0xffff00, 0xCC8F33);
                        }
                    }
                }

                break;
            case 4:
                // The world is ticked and drawn under the panels, except while the exit question
                // is up.
                if (!this.refreshNeeded) {
                    this.sortSprites();
                    paintHud(graphics);
                    this.paintSprites(graphics, false);
                    this.drawWeather(graphics);
                }
                // Only one panel is drawn: the first true flag in this chain wins. Past the item
                // grid, the smaller dialogs are tried only when neither busy nor detailOpen is
                // set; otherwise the save slots are shown.
                if (this.exiting) {
                    this.drawMenu(graphics);
                } else if (this.inListMenu) {
                    if (this.refreshNeeded) {
                        drawMessageScreen(graphics, "是否返回主菜单?");
                        drawLeftSoftKey(graphics);
                        drawRightSoftKey(graphics);
                    } else {
                        this.drawMainMenu(graphics);
                    }
                } else if (this.inQuestPanel) {
                    this.drawMemberStatus(graphics);
                } else if (this.inShopPanel) {
                    this.drawTeamPanel(graphics);
                } else if (this.inItemPanel) {
                    this.drawTaskList(graphics);
                } else if (this.equipOpen) {
                    this.drawEquipPage(graphics);
                } else if (this.equipDone) {
                    this.drawReplacePanel(graphics);
                } else if (this.inItemGrid) {

                    // Bag screen: frame and title, then two tabs laid out left to right, with the
                    // active page's list drawn before its highlighted tab.
                    this.drawBackground(graphics, true);
                    int panelX = this.panelX;
                    int panelY = this.panelY;
                    int panelWidth = this.panelWidth;

                    drawOutlinedTextAnchored(graphics, "背包", this.centerX, panelY + 10, 0xffff00, 0xCC8F33, Graphics.HCENTER | Graphics.TOP);

                    drawImageRegion(graphics, this.menuImage, 0, 0, 19, 13, 2, panelX + panelWidth - 22, panelY + 40, 0);

                    // The second tab starts after the first label's width plus 12; with a
                    // 2-character label and 12-px glyphs that is panelX+6+36 = panelX+42.
                    int px = panelX + 6;

                    String [] menuItems = new String[1];
                    menuItems[0] = "物品";
                    // The one-element menuItems array is refilled and reused for each box drawn
                    // here.
                    if (this.bagPageA) {
                      this.drawItemDetail(graphics, panelX, panelY);

                      drawBox(graphics, buttonOnImage, menuItems, px, panelY + 35, 6, 0, 0x416C9E, 0xffff00, 0);
                    } else {
                      drawBox(graphics, fontImage, menuItems, px, panelY + 35, 6, 0, 0x244061, 0xFED8A3, 0);
                    }
                    px = px + (menuItems[0].length() * charWidth + 12);

                    menuItems[0] = "装备";

                    if (this.confirmFlag) {
                      this.drawPartDetail(graphics, panelX, panelY);

                      drawBox(graphics, buttonOnImage, menuItems, px, panelY + 35, 6, 0, 0x416C9E, 0xffff00, 0);
                    } else {
                      drawBox(graphics, fontImage, menuItems, px, panelY + 35, 6, 0, 0x244061, 0xFED8A3, 0);
                    }
                    // Gold is shown on either page, at a fixed y of 170-lineHeight+12 that does
                    // not depend on panelY.
                    if (this.bagPageA || this.confirmFlag)
                      drawOutlinedTextAnchored(graphics, "金钱：" + this.gold, this.centerX, 170 - lineHeight + 12, 0xffff00, 0x142337, Graphics.HCENTER | Graphics.TOP);
                    if (this.busy) {
                      menuItems[0] = "非回复性道具！";

                      // Centers the 7-character notice: txtw is half its text width plus 10. With
                      // 12-px glyphs txtw = 42+10 = 52, and px = 0+88-52 = 36 on the default
                      // panel.
                      int txtw = (7 * charWidth >> 1) + 10;

                      px = panelX + (panelWidth >> 1) - txtw;
                      drawBox(graphics, buttonOnImage, menuItems, px, panelY + (this.panelHeight >> 1) - lineHeight - 5, 10, 5, 0x244161, 0xffff00, 0);
                    }
                    // Confirm is offered only on the item page; back is always drawn.
                    if (this.bagPageA)
                        drawLeftSoftKey(graphics);
                    drawRightSoftKey(graphics);
                }
                else if (!this.archiveShown && !this.isQuestPanelOpen) {
                    if (this.dropOpen) {
                        this.paintAbout(graphics);
                    } else if (this.locked) {
                        this.paintHelp(graphics);
                    } else if (this.confirmPending) {
                        this.paintSettings(graphics);
                    } else if (this.loaded) {
                        this.drawTaskDetail(graphics);
                    } else if (this.dialogOpen) {
                        this.drawTaskFailed(graphics);
                    } else if (this.levelUpShown) {
                        this.drawBackground(graphics, true);
                        int panelX = this.panelX;
                        int panelY = this.panelY;
                        // Drawing is clipped to the panel so long names stay inside it; the clip
                        // is reset to the full screen before the key hint.
                        graphics.setClip(panelX, panelY, this.panelWidth, this.panelHeight);
                        drawOutlinedTextAnchored(graphics, "角色升级", this.centerX, panelY + 10, 0xffff00, 0xCC8F33, Graphics.HCENTER | Graphics.TOP);
                        graphics.setColor(0xffff00);
                        // Shows the party member at index levelUpIndex; level is the value
                        // printed after the level label.
                        Unit member = (Unit) this.party.unitList.get(this.levelUpIndex);

                        int py = panelY + 40;
                        graphics.drawString("角色名称：" + member.nameText, panelX + 10, py, 0);
                        py += GameCanvas.lineHeight;
                        graphics.drawString("等级：" + member.level, panelX + 10, py, 0);
                        py += GameCanvas.lineHeight;
                        graphics.drawString("经验：" + member.experience, panelX + 10, py, 0);
                        py += GameCanvas.lineHeight;
                        graphics.drawString("习得技能：", panelX + 10, py, 0);
                        py += GameCanvas.lineHeight;
                        graphics.drawString(member.name, panelX + 10, py, 0);
                        // An extra line showing group is added only when leveledUp is set and
                        // group is non-zero.
                        if (member.group != 0) {
                            py += GameCanvas.lineHeight;
                            graphics.drawString("升" + member.group + "级", panelX + 10, py, 0);
                        }
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        drawLeftSoftKey(graphics);
                    } else if (this.pendingTeamEdit) {

                        Snapshot dialogPlayer = null;
                        // aiState picks the source list; any other value leaves dialogPlayer null.
                        if (this.listMode == (byte) 0) {
                            dialogPlayer = (Snapshot) this.activeList.get(this.aiState);
                        } else if (this.listMode == (byte) 1) {
                            dialogPlayer = (Snapshot) this.backRow.get(this.actionIndex);
                        }

                        this.drawTaskDetail(graphics, dialogPlayer);

                    } else if (this.inTreeMode) {
                        this.drawMap(graphics);
                    } else if (this.applyingItem) {
                        this.drawItemPage(graphics);
                    }
                } else {
                    // Reached when busy or detailOpen is set.
                    this.paintSaveSlots(graphics);
                }

                // The action panel is drawn after any panel, so it appears on top.
                if (this.regionIndex == 3 || this.regionIndex == 5) {
                    this.drawWarning(graphics);
                }
                break;
            case 5:
                this.drawLoadStep(graphics);
                break;
            case 6:
                this.runLoadStep(graphics);

                // A nonzero phase keeps the loading screen up; phase 0 switches to transition
                // state 12 and starts the level.
                if (this.phase == 0) {
                    gameState = 12;

                    // A scene named by player.scriptId is picked up here, unless actionsEnabled is
                    // already set; with scriptId -1 only the flag is set.
                    if (!this.actionsEnabled) {
                        if (player.scriptId != -1) {
                            this.currentScene = this.scripts[player.scriptId];
                            this.actionsEnabled = true;
                            this.keyConsumed = false;
                        } else {
                            this.actionsEnabled = true;
                        }
                    }
                    // The transition pattern, battle step and round counters are reset for every
                    // level start.
                    cameraMode = 1;
                    this.loadOffset = 0;
                    this.cameraMode2 = 1;
                    this.cameraDelay = 0;
                    this.release();
                }
                break;
            case 7:
                // Free walking: the tick and actor update come first, then the player moves by
                // keys or along the path, then the frame is drawn.
                this.sortSprites();
                this.updateSprites(true);
                if (busy2) {
                    // walk under direct key control
                    // The key direction is taken only between steps.
                    if (player.pixelsLeft == 0) {
                        player.direction = (byte) this.elapsed;
                    }
                    Actor mover = player;
                    // Idle poses are 1 up, 2 side (flip 1 for left) and 0 down; the walking poses
                    // set below are 4 up, 5 side and 3 down.
                    if (autoMove && mover.pixelsLeft == 0) {
                        busy2 = false;
                        switch (mover.direction) {
                            case 1:
                                mover.mirror = 0;
                                mover.animFrame = 1;
                                break;
                            case 2:
                                mover.mirror = 1;
                                mover.animFrame = 2;
                                break;
                            case 5:
                                mover.mirror = 0;
                                mover.animFrame = 2;
                                break;
                            case 6:
                                mover.mirror = 0;
                                mover.animFrame = 0;
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (mover.direction) {
                            case 1:
                                // up; slides sideways around a blocked tile
                                if (mover.pixelsLeft == 0) {
                                    // At rest, a free tile ahead starts a step. A tile blocked by
                                    // terrain with no unit on it tries a sideways slide, and a
                                    // unit ahead stops the player.
                                    Actor blocker = this.findSpriteAt(mover, mover.row - 1, mover.col, true);
                                    if (tileMap.getCollision(mover, 0, mover.row - 1, mover.col) != 1 && blocker == null) {
                                        // Turning costs a frame: if the player is not already in
                                        // an up pose (1 or 4), only the pose changes and the step
                                        // starts next frame.
                                        if (mover.animFrame != 1 && mover.animFrame != 4) {
                                            mover.animFrame = 1;
                                            mover.mirror = 0;
                                            break;
                                        }
                                        // row changes at the start of the step while pixelY
                                        // catches up 8 px per frame, so row and col always name
                                        // the destination tile during a step.
                                        mover.pixelsLeft = tileMap.tileH;
                                        mover.row--;
                                        mover.mirror = 0;
                                        mover.animFrame = 4;
                                    } else if (blocker == null) {
                                        // There is no break after this turn, so the turn and a
                                        // slide can happen on the same frame.
                                        if (mover.animFrame != 1 && mover.animFrame != 4) {
                                            mover.animFrame = 1;
                                            mover.mirror = 0;
                                        }
                                        // Slides left when the side tile and its diagonal are both
                                        // passable and at least one of them has no unit; otherwise
                                        // it tries the right side the same way.
                                        if (tileMap.getCollision(mover, 0, mover.row, mover.col - 1) != 1
                                                && tileMap.getCollision(mover, 0, mover.row - 1, mover.col - 1) != 1
                                                && (this.findSpriteAt(mover, mover.row, mover.col - 1, true) == null
                                                || this.findSpriteAt(mover, mover.row - 1, mover.col - 1, true) == null)) {
                                            mover.direction = 2;
                                            mover.pixelsLeft = tileMap.tileW;
                                            mover.col--;
                                            break;
                                        }
                                        if (tileMap.getCollision(mover, 0, mover.row, mover.col + 1) != 1
                                                && tileMap.getCollision(mover, 0, mover.row - 1, mover.col + 1) != 1
                                                && (this.findSpriteAt(mover, mover.row, mover.col + 1, true) == null
                                                || this.findSpriteAt(mover, mover.row - 1, mover.col + 1, true) == null)) {
                                            mover.direction = 5;
                                            mover.pixelsLeft = tileMap.tileW;
                                            mover.col++;
                                            break;
                                        }
                                    }
                                }
                                // moveRemaining drops by 8 each frame and reaches exactly 0 only
                                // when the tile size is a multiple of 8; a 16-px tile takes two
                                // frames.
                                if (mover.pixelsLeft > 0) {
                                    mover.pixelY -= 8;
                                    mover.pixelsLeft -= 8;
                                    // Scrolls up while the destination row is above the screen
                                    // middle and the camera is not at the top. Row 5 of 16-px
                                    // tiles with cameraY -32 gives 48 < 120, so cameraY becomes
                                    // -24.
                                    if (mover.row * tileMap.tileH + cameraY < screenHeight >> 1 && cameraY < 0) {
                                        cameraY += 8;
                                    }
                                    if (cameraY > 0) {
                                        cameraY = 0;
                                    }
                                }
                                // onStepDone fires on every frame that ends at rest, including
                                // blocked frames; turn-only frames break out before it.
                                if (mover.pixelsLeft == 0) {
                                    this.checkZoneHit(mover);
                                }
                                break;
                            case 2:
                                // left
                                if (mover.pixelsLeft == 0) {
                                    Actor blocker = this.findSpriteAt(mover, mover.row, mover.col - 1, true);
                                    if (tileMap.getCollision(mover, 0, mover.row, mover.col - 1) != 1 && blocker == null) {
                                        // Walking left flips the sprite; whether this frame is
                                        // spent turning depends only on whether flip is already 1.
                                        if ((mover.animFrame != 2 || mover.animFrame != 5) && mover.mirror != 1) {
                                            mover.animFrame = 2;
                                            mover.mirror = 1;
                                            break;
                                        }
                                        mover.pixelsLeft = tileMap.tileW;
                                        mover.col--;
                                        mover.mirror = 1;
                                        mover.animFrame = 5;
                                    } else if (blocker == null) {
                                        if ((mover.animFrame != 2 || mover.animFrame != 5) && mover.mirror != 1) {
                                            mover.animFrame = 2;
                                            mover.mirror = 1;
                                        }
                                        // Blocked left slides up first, then down, with the same
                                        // passable-and-unit test on the side tile and the diagonal
                                        // tile.
                                        if (tileMap.getCollision(mover, 0, mover.row - 1, mover.col) != 1
                                                && tileMap.getCollision(mover, 0, mover.row - 1, mover.col - 1) != 1
                                                && (this.findSpriteAt(mover, mover.row - 1, mover.col, true) == null
                                                || this.findSpriteAt(mover, mover.row - 1, mover.col - 1, true) == null)) {
                                            mover.direction = 1;
                                            mover.pixelsLeft = tileMap.tileH;
                                            mover.row--;
                                            break;
                                        }
                                        if (tileMap.getCollision(mover, 0, mover.row + 1, mover.col) != 1
                                                && tileMap.getCollision(mover, 0, mover.row + 1, mover.col - 1) != 1
                                                && (this.findSpriteAt(mover, mover.row + 1, mover.col, true) == null
                                                || this.findSpriteAt(mover, mover.row + 1, mover.col - 1, true) == null)) {
                                            mover.direction = 6;
                                            mover.pixelsLeft = tileMap.tileH;
                                            mover.row++;
                                            break;
                                        }
                                    }
                                }
                                if (mover.pixelsLeft > 0) {
                                    mover.pixelX -= 8;
                                    mover.pixelsLeft -= 8;
                                    // Scrolls left while the destination column is left of the
                                    // screen middle, never past 0.
                                    if (mover.col * tileMap.tileW + cameraX < screenWidth >> 1 && cameraX < 0) {
                                        cameraX += 8;
                                    }
                                    if (cameraX > 0) {
                                        cameraX = 0;
                                    }
                                }
                                if (mover.pixelsLeft == 0) {
                                    this.checkZoneHit(mover);
                                }
                                break;
                            case 5:
                                // right
                                if (mover.pixelsLeft == 0) {
                                    Actor blocker = this.findSpriteAt(mover, mover.row, mover.col + 1, true);
                                    if (tileMap.getCollision(mover, 0, mover.row, mover.col + 1) != 1 && blocker == null) {
                                        if (mover.animFrame != 2 && mover.animFrame != 5) {
                                            mover.animFrame = 2;
                                            mover.mirror = 0;
                                            break;
                                        }
                                        // A player still flipped from walking left turns back
                                        // first, which costs a frame.
                                        if (mover.mirror == 1 && (mover.animFrame != 2 || mover.animFrame != 5)) {
                                            mover.animFrame = 2;
                                            mover.mirror = 0;
                                            break;
                                        }
                                        mover.pixelsLeft = tileMap.tileW;
                                        mover.col++;
                                        mover.mirror = 0;
                                        mover.animFrame = 5;
                                    } else if (blocker == null) {
                                        if (mover.animFrame != 2 && mover.animFrame != 5
                                                || mover.mirror == 1 && (mover.animFrame != 2 || mover.animFrame != 5)) {
                                            mover.animFrame = 2;
                                            mover.mirror = 0;
                                        }
                                        if (tileMap.getCollision(mover, 0, mover.row - 1, mover.col) != 1
                                                && tileMap.getCollision(mover, 0, mover.row - 1, mover.col + 1) != 1
                                                && (this.findSpriteAt(mover, mover.row - 1, mover.col, true) == null
                                                || this.findSpriteAt(mover, mover.row - 1, mover.col + 1, true) == null)) {
                                            mover.direction = 1;
                                            mover.pixelsLeft = tileMap.tileH;
                                            mover.row--;
                                            break;
                                        }
                                        if (tileMap.getCollision(mover, 0, mover.row + 1, mover.col) != 1
                                                && tileMap.getCollision(mover, 0, mover.row + 1, mover.col + 1) != 1
                                                && (this.findSpriteAt(mover, mover.row + 1, mover.col, true) == null
                                                || this.findSpriteAt(mover, mover.row + 1, mover.col + 1, true) == null)) {
                                            mover.direction = 6;
                                            mover.pixelsLeft = tileMap.tileH;
                                            mover.row++;
                                            break;
                                        }
                                    }
                                }
                                if (mover.pixelsLeft > 0) {
                                    mover.pixelX += 8;
                                    mover.pixelsLeft -= 8;
                                    // Lowest camera x: 40 columns of 16 px on a 320-px screen
                                    // gives -(640-320) = -320. The camera scrolls right while the
                                    // destination column is past the middle and stops at that
                                    // limit.
                                    short minCameraX = (short) -(tileMap.mapCols * tileMap.tileW - screenWidth);
                                    if (mover.col * tileMap.tileW + cameraX > screenWidth >> 1 && cameraX > minCameraX) {
                                        cameraX -= 8;
                                    }
                                    if (cameraX < minCameraX) {
                                        cameraX = minCameraX;
                                    }
                                }
                                if (mover.pixelsLeft == 0) {
                                    this.checkZoneHit(mover);
                                }
                                break;
                            case 6:
                                // down
                                if (mover.pixelsLeft == 0) {
                                    Actor blocker = this.findSpriteAt(mover, mover.row + 1, mover.col, true);
                                    if (tileMap.getCollision(mover, 0, mover.row + 1, mover.col) != 1 && blocker == null) {
                                        // Down turns to pose 0 first. In the blocked case the turn
                                        // also ends the frame, unlike up, left and right.
                                        if (mover.animFrame != 0 && mover.animFrame != 3) {
                                            mover.animFrame = 0;
                                            mover.mirror = 0;
                                            break;
                                        }
                                        mover.pixelsLeft = tileMap.tileH;
                                        mover.row++;
                                        mover.mirror = 0;
                                        mover.animFrame = 3;
                                    } else if (blocker == null) {
                                        if (mover.animFrame != 0 && mover.animFrame != 3) {
                                            mover.animFrame = 0;
                                            mover.mirror = 0;
                                            break;
                                        }
                                        // Blocked down slides left first, then right.
                                        if (tileMap.getCollision(mover, 0, mover.row, mover.col - 1) != 1
                                                && tileMap.getCollision(mover, 0, mover.row + 1, mover.col - 1) != 1
                                                && (this.findSpriteAt(mover, mover.row, mover.col - 1, true) == null
                                                || this.findSpriteAt(mover, mover.row + 1, mover.col - 1, true) == null)) {
                                            mover.direction = 2;
                                            mover.pixelsLeft = tileMap.tileW;
                                            mover.col--;
                                            break;
                                        }
                                        if (tileMap.getCollision(mover, 0, mover.row, mover.col + 1) != 1
                                                && tileMap.getCollision(mover, 0, mover.row + 1, mover.col + 1) != 1
                                                && (this.findSpriteAt(mover, mover.row, mover.col + 1, true) == null
                                                || this.findSpriteAt(mover, mover.row + 1, mover.col + 1, true) == null)) {
                                            mover.direction = 5;
                                            mover.pixelsLeft = tileMap.tileW;
                                            mover.col++;
                                            break;
                                        }
                                    }
                                }
                                if (mover.pixelsLeft > 0) {
                                    mover.pixelY += 8;
                                    mover.pixelsLeft -= 8;
                                    // Same clamp vertically, at -(rows*tileHeight - screenHeight).
                                    short minCameraY = (short) -(tileMap.mapRows * tileMap.tileH - screenHeight);
                                    if (mover.row * tileMap.tileH + cameraY > screenHeight >> 1 && cameraY > minCameraY) {
                                        cameraY -= 8;
                                    }
                                    if (cameraY < minCameraY) {
                                        cameraY = minCameraY;
                                    }
                                }
                                if (mover.pixelsLeft == 0) {
                                    this.checkZoneHit(mover);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // follow the computed path, searching again when the next tile is taken
                    if (player != null) {
                        // Between steps the next node is taken and kept, so stepAlongPath can
                        // animate the step.
                        if (player.pixelsLeft == 0) {
                            this.currentStep = null;
                            if (this.playerPath != null) {
                                int nodeIndex;
                                // Index size-2 is the next node. The last element is never
                                // removed, so fewer than two nodes means the route is finished.
                                if ((nodeIndex = this.playerPath.path.size() - 2) >= 0) {
                                    this.currentStep = (Cell2) this.playerPath.path.get(nodeIndex);
                                    Actor mover = player;
                                    byte nextRow = this.currentStep.row;
                                    byte nextCol = this.currentStep.col;
                                    // If the next tile is free, a step starts: the node is
                                    // dropped, facing 0-3 (up, down, left, right) and the walking
                                    // pose are set, and row/col move to the node at once.
                                    // moveRemaining is set from tileWidth for every direction.
                                    if (this.findSpriteAt(player, nextRow, nextCol, true) == null) {
                                        mover.pixelsLeft = tileMap.tileW;
                                        this.playerPath.path.removeAt(nodeIndex);
                                        if (nextRow < mover.row && nextCol == mover.col) {
                                            mover.stepDirection = 0;
                                            mover.animFrame = 4;
                                            mover.mirror = 0;
                                        } else if (nextRow > mover.row && nextCol == mover.col) {
                                            mover.stepDirection = 1;
                                            mover.animFrame = 3;
                                            mover.mirror = 0;
                                        } else if (nextRow == mover.row && nextCol < mover.col) {
                                            mover.stepDirection = 2;
                                            mover.animFrame = 5;
                                            mover.mirror = 1;
                                        } else if (nextRow == mover.row && nextCol > mover.col) {
                                            mover.stepDirection = 3;
                                            mover.animFrame = 5;
                                            mover.mirror = 0;
                                        }
                                        mover.row = nextRow;
                                        mover.col = nextCol;
                                    } else {
                                        // If the next tile is taken, the route is re-planned from
                                        // the current tile to the same target, and cleared if no
                                        // route is found. pathNode stays set, so stepAlongPath
                                        // still runs this frame.
                                        byte targetRow = instance.playerPath.targetRow;
                                        byte targetCol = instance.playerPath.targetCol;
                                        instance.playerPath = new Controller(mover, mover.row, mover.col, targetRow, targetCol);
                                        if (!instance.playerPath.findPath(true)) {
                                            instance.playerPath = null;
                                        }
                                    }
                                } else {
                                    // When the route is finished, walking poses 3, 4 and 5 become
                                    // idle poses 0, 1 and 2.
                                    if (player.animFrame == 3) {
                                        player.animFrame = 0;
                                    } else if (player.animFrame == 4) {
                                        player.animFrame = 1;
                                    } else if (player.animFrame == 5) {
                                        player.animFrame = 2;
                                    }
                                    this.playerPath = null;
                                }
                            }
                        }
                        // A step in progress keeps the node from the frame it started, because
                        // pathNode is cleared only at rest.
                        if (this.currentStep != null) {
                            this.moveUnitStep(player);
                        } else {
                            this.playerPath = null;
                        }
                    }
                }
                // Animation and drawing come after the move, so the frame shows the new pixel
                // position and camera.
                this.updateWave();
                paintHud(graphics);
                this.paintSprites(graphics, true);
                this.drawWeather(graphics);
                this.updateTasks(graphics);
                // A visible prompt replaces the action panel.
                if (this.keyConsumed) {
                    this.drawQuestPanel(graphics);
                } else if (this.regionIndex > 0) {
                    this.drawWarning(graphics);
                }
                // On the first frame after actionsEnabled is cleared, a pending scene sends play
                // to state 8 and leaves before the confirm hint is drawn; otherwise only the flag
                // is restored.
                if (!this.actionsEnabled) {
                    if (player.scriptId != -1) {
                        this.currentScene = this.scripts[player.scriptId];
                        gameState = GS_SHOW_MESSAGE;
                        difficulty = 1;
                        this.actionsEnabled = true;
                        this.keyConsumed = false;
                        this.regionIndex = 0;
                        break;
                    }
                    this.actionsEnabled = true;
                    difficulty = 0;
                    break;
                }
                if (!this.keyConsumed) {
                    drawLeftSoftKey(graphics);
                }
                break;
            case 8:
                {
                    this.sortSprites();
                    this.updateSprites(false);
                    // subMode 10 freezes updateAnimations.
                    if (this.subState != 10) {
                        this.updateWave();
                    }
                    // screen shake
                    if (this.fadeOut) {
                        // Shake offsets by frame are (2,2), (-2,-2), (3,3), (-3,-3), (2,2),
                        // (-2,-2), (1,1) and (0,0). Everything drawn after this, including the
                        // overlay at the end of paint, is shifted.
                        switch (this.fadeLevel) {
                            case 0:
                                graphics.translate(2, 2);
                                break;
                            case 1:
                                graphics.translate(-2, -2);
                                break;
                            case 2:
                                graphics.translate(3, 3);
                                break;
                            case 3:
                                graphics.translate(-3, -3);
                                break;
                            case 4:
                                graphics.translate(2, 2);
                                break;
                            case 5:
                                graphics.translate(-2, -2);
                                break;
                            case 6:
                                graphics.translate(1, 1);
                                break;
                            case 7:
                                graphics.translate(0, 0);
                                break;
                            default:
                                break;
                        }
                        this.fadeLevel++;
                        if (this.fadeLevel > 7) {
                            this.fadeLevel = 0;
                        }
                    }
                    // In subMode 10 the map and actors are hidden unless mapVisible is set or
                    // phase is 5; effects and the scene are drawn either way.
                    if (this.subState == 10) {
                        if (this.changedFlag) {
                            paintHud(graphics);
                            this.paintSprites(graphics, true);
                        } else if (this.phase == 5) {
                            paintHud(graphics);
                            this.paintSprites(graphics, true);
                        }
                    } else {
                        paintHud(graphics);
                        this.paintSprites(graphics, true);
                    }
                    this.drawWeather(graphics);
                    // startBattle runs while sceneInitialized is false, before the first
                    // paintBattle of the scene.
                    if (this.currentScene != null && !this.stepDone) {
                        this.runScript();
                    }
                    if (this.currentScene != null) {
                        this.drawScene(graphics);
                    }
                    break;
                }
            case 9:
                // A null battle leaves state 9 as a black screen. updateGame advances it.
                if (this.battle != null) {
                    this.battle.paint(graphics);
                }
                break;
            case 12:
                // The map objects and the scene keep updating under the transition, so the
                // incoming screen is live when it finishes.
                this.sortSprites();
                this.sortEntities();
                paintHud(graphics);
                this.paintSprites(graphics, true);
                this.drawWeather(graphics);
                if (this.currentScene != null && !this.stepDone) {
                    this.runScript();
                }
                if (this.currentScene != null) {
                    this.drawScene(graphics);
                }
                this.updateWave();
                // With transitionMode 2 a finished transition is not replayed: the target state is
                // chosen at once, 8 if a scene is set and 7 otherwise.
                if (appMode == 2 && this.exitDone) {
                    if (this.currentScene != null) {
                        gameState = GS_SHOW_MESSAGE;
                        difficulty = 1;
                        break;
                    }
                    gameState = GS_FREE_ROAM;
                    difficulty = 0;
                    break;
                }
                // paintTransition draws over the full screen each frame and returns true when it
                // is done. The same scene test then picks the next state, and transitionDone
                // records the completion.
                if (fadeScreen(graphics, cameraMode, 0, 0, screenWidth, screenHeight, padding, frameDelay, tileSize)) {
                    if (this.currentScene != null) {
                        gameState = GS_SHOW_MESSAGE;
                        difficulty = 1;
                    } else {
                        gameState = GS_FREE_ROAM;
                        difficulty = 0;
                    }
                    this.exitDone = true;
                }
                break;
            case 13:
                drawMessageScreen(graphics, "游戏暂停");
                // The pause image is loaded the first time the pause screen is shown.
                if (exitImage == null) {
                    exitImage = loadImage("/exit");
                }
                drawRightSoftKey(graphics);
                break;
            default:
                break;
        }

        // The about overlay is drawn over every state; afterwards the clip is reset to the full
        // screen so the key hints are drawn whole.
        if (hasOverlay) {
            dialogOverlay.paint(graphics, null);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawLeftSoftKey(graphics);
            drawRightSoftKey(graphics);
        }

        // Leaves white as the current color when paint returns.
        graphics.setColor(0xffffff);


    }

    /*
     * Draws and animates the game's on-screen interface on a MIDP canvas: a pause hook, framed message
     * screens, weather tints with a minimap marker and a sliding map-name banner, a warning box, a
     * quest panel that reveals text one character per frame, and a side menu whose tabs slide in and
     * out. Most animation state lives in fields that each draw method advances by one step per call,
     * so every draw call is also that element's frame update. Screen size, gameState, player, tileMap
     * and the shared images are static, and the draw methods read them directly. backgroundImage,
     * fontImage and cursorImages must be assigned before the methods that draw them run.
     */


  /**
   * The platform calls this when the canvas is hidden. The early return keeps returnState from
   * being overwritten when the game is already paused or an overlay is active.
   */
  protected final void hideNotify() {
    if (gameState == 13 || hasOverlay == true) {
      return;
    }
    returnState = gameState;
    gameState = 13;
    // Saves the playing track id in currentMusicId before stopping it.
    if (soundPlayer.volumeLevel > 0 && soundPlayer.playing == true) {
      currentMusicId = (byte) soundPlayer.currentTrack;
      autoSave = false;
      soundPlayer.stop();
    }
    // Puts the player back into a resting mirror and frame chosen by player.direction. Directions other
    // than 1, 2, 5 and 6 are left unchanged.
    if (actionsEnabled == true) {
      busy2 = false;
      autoMove = true;
      switch (player.direction) {
      case 1:
        player.mirror = 0;
        player.animFrame = 1;
        break;

      case 2:
        player.mirror = 1;
        player.animFrame = 2;
        break;

      case 5:
        player.mirror = 0;
        player.animFrame = 2;
        break;

      case 6:
        player.mirror = 0;
        player.animFrame = 0;
        break;
      }
    }
  }

  /**
   * Appends ".png" to the path. If an IOException occurs, it logs the path and returns null, so
   * callers get null instead of an exception.
   */
  public static Image loadImage(String path) {
    Image image = null;
    try {
      image = Image.createImage(path + ".png");
    } catch (IOException ex) {
      System.out.println("LoadImage Err:" + path);
    }
    return image;
  }

  public final void loadResources() {
    icons = new Image[6];
    for (int i = 0; i < icons.length; i++) {
      icons[i] = loadImage("/t" + i);
    }
    // Places the panel so that only the bottom 30 px of the first icon shows. For example, an icon
    // 80 px tall gives -50.
    panelY2 = (short) (-icons[0].getHeight() + 30);
    offsetX = 0;
    bubbleX = new short[12];
    bubbleY = new short[12];
    rowData = new byte[12];
    colData = new byte[12];
    for (int i = 0; i < bubbleX.length; i++) {
      // Scatters the 12 bubbles around the screen's far edge. With a 320x240 screen, positions are
      // drawn from about 270..370 horizontally and 190..290 vertically.
      bubbleX[i] =
              (short) randomInRange(2, screenWidth - 50, screenWidth + 50);
      bubbleY[i] =
              (short) randomInRange(2, screenHeight - 50, screenHeight + 50);
      rowData[i] = (byte) randomInRange(2, 3, 10);
      colData[i] = (byte) randomInRange(2, 3, 5);
    }
    // menuImage is loaded only once. unloadResources does not clear it, so it survives unload and
    // reload cycles.
    if (menuImage == null) {
      menuImage = loadImage("/menu-4");
    }
    cutsceneStep = 1;
  }

  /**
   * Reverses loadResources. It needs icons to be non-null, so loadResources must have run first.
   * The gc call and short wait give the released images a chance to be collected before the next
   * allocation.
   */
  private void unloadResources() {
    for (int i = 0; i < icons.length; i++) {
      icons[i] = null;
    }
    icons = null;
    panelY2 = 0;
    offsetX = 0;
    offsetTemp = 0;
    bubbleX = null;
    bubbleY = null;
    rowData = null;
    colData = null;
    cutsceneStep = 0;
    System.gc();
    waitMillis(10L);
  }

  /**
   * Fills the screen, puts drawIcon pieces 0..3 at the top-left, bottom-left, top-right and
   * bottom-right corners, and joins them with 2 px border lines. arrowImage is loaded on first
   * use, and its size sets where the lines start. The local padding hides the static field of the
   * same name.
   */
  private static void drawMessageScreen(Graphics g, String message) {
    g.setColor(0x0166FB);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (arrowImage == null) {
      arrowImage = loadImage("/menu-2");
    }
    drawIcon(g, 0, 0, 0);
    drawIcon(g, 0, screenHeight - arrowImage.getHeight(), 2);
    drawIcon(g, screenWidth - 27, 0, 1);
    drawIcon(g, screenWidth - 27, screenHeight - arrowImage.getHeight(), 3);
    g.setColor(0x5A4627);
    int padding = arrowImage.getHeight();
    int lineSize = arrowImage.getWidth();
    int width = lineSize - 5;
    int y = 0;
    int w = screenWidth - 45;
    int h = 2;
    g.fillRect(width, y, w, h);
    g.fillRect(width, screenHeight - h, w, h);
    g.fillRect(0, padding - 5, h, screenHeight - padding + 5);
    g.fillRect(screenWidth - h, padding - 5, h, screenHeight - padding + 5);
    // Anchor 17 is HCENTER|TOP. Subtracting half the line height centres the single line
    // vertically.
    drawOutlinedTextAnchored(g, message, screenWidth >> 1,
            (screenHeight >> 1) - (lineHeight >> 1),
            0xffff00, 0xCC8F33, 17);
  }

  /**
   * Actors of kind 8 latch the first one found into deadActor, and only that actor is passed to
   * checkFocus. A kind 6 actor that shares the player's row is swapped so that it comes
   * before the player in actorList.
   */
  private void sortEntities() {
    for (int i = 0; i < actorList.elements.length; i++) {
      Actor index = (Actor) actorList.elements[i];
      if (index.kind == 8) {
        if (deadActor == null) {
          deadActor = index;
        }
        if (deadActor == index) {
          checkFocus(index);
        }
      } else if (index.kind == 6) {
        if (index.row == player.row) {
          int idx1 = actorList.indexOf(player);
          int idx2 = actorList.indexOf(index);
          if (idx1 < idx2) {
            actorList.set(idx1, index);
            actorList.set(idx2, player);
          }
        }
      }
    }
  }

  /**
   * Sways cameraY in a zero-sum cycle. In mode 1 with a start of 3, it moves +3, +2, +1, pauses
   * one frame to flip, then moves -3, -2, -1. Mode 2 does the same with steps of 2 and 1. Because
   * chapterTurns starts at 0, the first call only flips direction.
   */
  private void updateWave() {
    switch (chapter) {
    default:
    case 0:
      break;
    case 1:
      if (active) {
        if (chapterTurns > 0) {
          cameraY += chapterTurns;
          --chapterTurns;
        } else {
          active = false;
          chapterTurns = 3;
        }
      } else {
        if (chapterTurns > 0) {
          cameraY -= chapterTurns;
          --chapterTurns;
        } else {
          active = true;
          chapterTurns = 3;
        }
      }
      break;
    case 2:
      if (active) {
        if (chapterTurns > 0) {
          cameraY += chapterTurns;
          --chapterTurns;
        } else {
          active = false;
          chapterTurns = 2;
        }
      } else {
        if (chapterTurns > 0) {
          cameraY -= chapterTurns;
          --chapterTurns;
        } else {
          active = true;
          chapterTurns = 2;
        }
      }
      break;
    }
  }

  /**
   * Packs alpha into the top byte over the colour's low 24 bits. For example, black with alpha
   * 0xa0 gives 0xA0000000. The true flag keeps that alpha when the image is drawn.
   */
  private static Image createSolidImage(int color, int alpha, int width,
                                        int height) {
    int[] pixels = new int[width * height];
    int argb = alpha << 24 | color & 0x00FFFFFF;
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = argb;
    }
    return Image.createRGBImage(pixels, width, height, true);
  }

  private void drawWeather(Graphics g) {
    int x, y;
    switch (chapter) {
      case 0:
        break;
      case 1:
        // The band is built only while backImage is null. It therefore keeps the alpha of
        // whichever mode created it first.
        if (backImage == null) {
          backImage = createSolidImage(0x000000, 0xa0, screenWidth, 20);
        }
        String weatherText = "风暴";
        // Places a two-character label just left of the 69 px minimap. With charWidth 12: 320 - 24
        // - 71 = 225.
        x = screenWidth - (charWidth << 1) - 71;
        y = 2;
        drawOutlinedText(g, weatherText, x, y, 0xffff00, 0xCC8F33);
        if (backImage != null) {
          // Stacks the 20 px band down the whole screen, which takes 12 draws for a height of 240.
          // The label is drawn first, so the tint also covers it.
          for (y = 0; y < screenHeight; y += 20) {
            drawImageAt(g, backImage, 0, y, 0);
          }
        }
        break;
      case 3:
        if (backImage == null) {
          backImage = createSolidImage(0x000000, 0x78, screenWidth, 20);
        }
        weatherText = "夜晚";
        x = screenWidth - (charWidth << 1) - 71;
        y = 2;
        drawOutlinedText(g, weatherText, x, y, 0xffff00, 0xCC8F33);
        if (backImage != null) {
          for (y = 0; y < screenHeight; y += 20) {
            drawImageAt(g, backImage, 0, y, 0);
          }
        }
        break;
      case 5:
        if (backImage == null) {
          backImage = createSolidImage(0x000000, 0x64, screenWidth, 20);
        }
        weatherText = "树林";
        x = screenWidth - (charWidth << 1) - 71;
        y = 2;
        drawOutlinedText(g, weatherText, x, y, 0xffff00, 0xCC8F33);
        if (backImage != null) {
          for (y = 0; y < screenHeight; y += 20) {
            drawImageAt(g, backImage, 0, y, 0);
          }
        }
        break;
      case 7:
        if (backImage == null) {
          backImage = createSolidImage(0x000000, 0x50, screenWidth, 20);
        }
        weatherText = "夜晚";
        x = screenWidth - (charWidth << 1) - 71;
        y = 2;
        drawOutlinedText(g, weatherText, x, y, 0xffff00, 0xCC8F33);
        if (backImage != null) {
          for (y = 0; y < screenHeight; y += 20) {
            drawImageAt(g, backImage, 0, y, 0);
          }
        }
        break;
    }

    if (effectActive == true) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, effectCounter);
      g.fillRect(0, screenHeight - effectCounter, screenWidth, effectCounter);
    }

    // The marker is recomputed only after the player's start position changes. Because the clamped
    // result is always at least screenWidth - 45, markerX == 0 reliably means "stale" as long as
    // screenWidth exceeds 45.
    if (mapImage != null) {
      g.drawImage(mapImage, screenWidth - 69, 0, 0);
      if (lastPlayerX != player.pixelX || lastPlayerY !=
              player.pixelY) {
        markerX = 0;
        markerY = 0;
        lastPlayerX = player.pixelX;
        lastPlayerY = player.pixelY;
      }
      if (markerX == 0) {
        // Fixed-point scaling by 1024 onto a 42 px map. For example, pixelX 400 on a map 50
        // columns of 16 px wide: 409600 / 800 = 512, then 512 * 42 >> 10 = 21, then 21 + 275 =
        // 296.
        markerX = (player.pixelX << 10) / (tileMap.mapCols *
                tileMap.tileW);
        markerX = markerX * 42 >> 10;
        markerY = (player.pixelY << 10) / (tileMap.mapRows *
                tileMap.tileH);
        markerY = markerY * 42 >> 10;
        markerX += screenWidth - 45;
        markerY += 3;
        if (markerX < screenWidth - 45) {
          markerX = screenWidth - 45;
        } else if (markerX > screenWidth - 45 + 42) {
          markerX = screenWidth - 45 + 42;
        }

        if (markerY < 3) {
          markerY = 3;
        } else if (markerY > 3 + 42) {
          markerY = 3 + 42;
        }
      }

      // Toggles on every call, so the marker is drawn only on every other frame.
      if (markerBlink == true) {
        g.setColor(0xffff00);
        g.fillRect(markerX, markerY, 2, 2);
        markerBlink = false;
      } else {
        markerBlink = true;
      }
    }
    // The banner width is the name width plus 100 px, and i is half of that. Opening moves
    // cameraDelay down by 2 per frame until it reaches -i. Closing then moves it back up to 0 with
    // no hold between the two. A 4-character name with charWidth 12 gives i = 74, so each phase
    // lasts 37 frames.
    if (cameraMode2 == 1) {
      String tileMap1 = tileMap.mapName;
      x = tileMap1.length() * charWidth + 100;
      int i = x >> 1;
      drawScrollingTitle(g, tileMap1, x, i);
      if (i > -cameraDelay) {
        cameraDelay -= 2;
      } else {
        cameraDelay = (short) -i;
        cameraMode2 = 2;
      }
    } else if (cameraMode2 == 2) {
      String tileMap1 = tileMap.mapName;
      x = tileMap1.length() * charWidth + 100;
      int i = x >> 1;
      drawScrollingTitle(g, tileMap1, x, i);
      if (cameraDelay >= 0) {
        cameraDelay = 0;
        cameraMode2 = 0;
      } else {
        cameraDelay += 2;
      }
    }
  }

  /**
   * Draws the eight neighbouring offsets in the outline colour first and the fill last, so the
   * fill sits on top. Anchor 0 places the text by its top-left corner.
   */
  public static void drawOutlinedText(Graphics g, String text,
                                      int x, int y, int fillColor,
                                      int outlineColor) {
    g.setColor(outlineColor);
    g.drawString(text, x + 1, y + 1, 0);
    g.drawString(text, x - 1, y - 1, 0);
    g.drawString(text, x + 1, y - 1, 0);
    g.drawString(text, x - 1, y + 1, 0);
    g.drawString(text, x, y - 1, 0);
    g.drawString(text, x, y + 1, 0);
    g.drawString(text, x - 1, y, 0);
    g.drawString(text, x + 1, y, 0);
    g.setColor(fillColor);
    g.drawString(text, x, y, 0);
  }

  // The anchor argument is ignored; the text is always drawn with anchor 17.
  public static void drawOutlinedTextAnchored(Graphics g, String text, int x,
                                              int y,
                                              int fillColor,
                                              int outlineColor,
                                              int anchor) {
    g.setColor(outlineColor);
    g.drawString(text, x + 1, y + 1, 17);
    g.drawString(text, x - 1, y - 1, 17);
    g.drawString(text, x + 1, y - 1, 17);
    g.drawString(text, x - 1, y + 1, 17);
    g.drawString(text, x, y - 1, 17);
    g.drawString(text, x, y + 1, 17);
    g.drawString(text, x - 1, y, 17);
    g.drawString(text, x + 1, y, 17);
    g.setColor(fillColor);
    g.drawString(text, x, y, 17);
  }

  /**
   * The clip is centred on the banner and is -2 * cameraDelay wide, so at cameraDelay = -offset
   * the whole banner shows and at 0 nothing does. The four fontImage corners, mirrored or rotated
   * as needed, are placed at the clip's moving edges so the frame follows the opening. The clip is
   * reset at the end so later drawing is not cut off.
   */
  private void drawScrollingTitle(Graphics g, String title, int textWidth,
                                  int offset) {
    int centerX = (screenWidth >> 1) - offset;
    int scrollOffset = cameraDelay + offset;
    g.setClip(centerX + scrollOffset, 0, -cameraDelay << 1,
            30);
    g.setColor(0x400201);
    int imgW = fontImage.getWidth();
    int imgH = fontImage.getHeight();
    g.fillRect(centerX, 0, textWidth, 30);
    drawImageAt(g, fontImage, centerX + scrollOffset, 0, 0);
    drawImageRegion(g, fontImage, 0, 0, imgW, imgH, 2,
            centerX - scrollOffset + textWidth - imgW, 0, 0);
    drawImageRegion(g, fontImage, 0, 0, imgW, imgH, 1, centerX + scrollOffset, 30 - imgH, 0);
    drawImageRegion(g, fontImage, 0, 0, imgW, imgH, 3,
            centerX - scrollOffset + textWidth - imgW, 30 - imgH, 0);
    g.setColor(0xF4A460);
    // Shifting by 50 px skips the left half of the 100 px margin. Because >> binds looser than -,
    // the y value is (30 - lineHeight) / 2.
    g.drawString(title, centerX + 50, 30 - lineHeight >> 1, 0);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Draws a 50 px box ending 20 px below screen centre, which is 90..140 on a 240 px screen, tiled
   * with backgroundImage. The tiling loop needs that image loaded. Warning codes other than 1..5
   * leave the box empty.
   */
  private void drawWarning(Graphics g) {
    int hOffset = (screenHeight >> 1) + 20;
    g.setClip(20, hOffset - 50, screenWidth - 40, 50);
    for (int y = hOffset - 50; y < hOffset;
         y += backgroundImage.getHeight()) {
      g.drawImage(backgroundImage, 20, y, 0);
    }

    String msg = null;
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0xffff00);
    g.drawRect(20, hOffset - 50, screenWidth - 40, 50);
    if (regionIndex == 1) {
      msg = "还未开启御剑飞行";
      drawOutlinedTextAnchored(g, msg, screenWidth >> 1,
              hOffset - 35, 0xffff00,
              0xCC8F33, 17);
    } else if (regionIndex == 2) {
      msg = "该地图无法飞行";
      drawOutlinedTextAnchored(g, msg, screenWidth >> 1,
              hOffset - 35, 0xffff00,
              0xCC8F33, 17);
    } else if (regionIndex == 3) {
      msg = "该功能尚未开启！";
      drawOutlinedTextAnchored(g, msg, screenWidth >> 1,
              hOffset - 35, 0xffff00,
              0xCC8F33, 17);
    } else if (regionIndex == 4) {
      msg = "脚伤无法御剑飞行";
      drawOutlinedTextAnchored(g, msg, screenWidth >> 1,
              hOffset - 35, 0xffff00,
              0xCC8F33, 17);
    } else if (regionIndex == 5) {
      msg = "已开启此功能";
      drawOutlinedTextAnchored(g, msg, screenWidth >> 1,
              hOffset - 35, 0xffff00,
              0xCC8F33, 17);
    }

  }

  /**
   * Draws a 50 px panel at the bottom of the screen. It reads arrowImage without loading it, so
   * drawMessageScreen or other code must have loaded it first.
   */
  private void drawQuestPanel(Graphics g) {
    int y2;
    int h;
    g.setClip(0, screenHeight - 50, screenWidth, 50);

    for (y2 = screenHeight - 50; y2 <
            screenHeight; y2 += backgroundImage.getHeight()) {
      g.drawImage(backgroundImage, 0, y2, 0);
    }

    g.setClip(0, 0, screenWidth, screenHeight);
    drawIcon(g, 0, screenHeight - 50, 0);
    drawIcon(g, 0, screenHeight - 22, 2);
    drawIcon(g, screenWidth - 27, screenHeight - 50, 1);
    drawIcon(g, screenWidth - 27, screenHeight - 22, 3);
    h = arrowImage.getHeight();
    int lineX = arrowImage.getWidth() - 5;
    g.setColor(0x5A4627);
    g.fillRect(lineX, screenHeight - 50, screenWidth - 45, 2);
    g.fillRect(lineX, screenHeight - 2, screenWidth - 45, 2);
    g.fillRect(0, screenHeight - 50 + h, 2, 6);
    g.fillRect(screenWidth - 2, screenHeight - 50 + h, 2,
            6);
    String title = "剧情任务提示";
    // The tab is sized for the six-character title plus a 10 px margin.
    int w = 6 * charWidth + 10;
    y2 = screenHeight - 50 - lineHeight - 10;
    drawImageRegion(g, backgroundImage, 0, 0, w, lineHeight + 10,
            0, 0, y2, 0);
    g.setColor(0x5A4627);
    g.drawRoundRect(0, y2, w, lineHeight + 10, 5,
            5);
    drawOutlinedText(g, title, 5, y2 + 5, 0xffff00, 0xCC8F33);
    g.setColor(palette[colorIndex]);
    y2 = screenHeight - 42;
    // Typewriter effect: lines up to charIndex, the unfinished last line centered
    for (h = scrollPos2; h <= charIndex; h += charsPerLine) {
      int strX = 15;
      if (charIndex < h + charsPerLine) {
        int lineWidth = charIndex - h;
        if (lineWidth != 0) {
          strX = (screenWidth >> 1) - (lineWidth * charWidth >>
                  1);
        }

        g.drawString(curLabel.substring(h, charIndex),
                strX, y2, 0);
      } else {
        g.drawString(curLabel.substring(h, h + charsPerLine),
                15, y2, 0);
      }
      y2 += lineHeight;
    }

    // Reveals one more character per frame until charIndex reaches scrollOffset, which acts as the
    // reveal limit.
    if (charIndex < scrollOffset) {
      ++charIndex;
    }
  }

  public static void drawImageAt(Graphics g, Image image, int x, int y,
                                 int anchor) {
    g.drawImage(image, x, y, anchor);
  }

  /**
   * Thin wrapper over drawRegion. transform takes the Sprite TRANS_* constants.
   */
  public static void drawImageRegion(Graphics g, Image image, int srcX,
                                     int srcY,
                                     int width, int height, int transform,
                                     int x, int y, int anchor) {
    g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
  }

  private void drawMenu(Graphics g) {
    int count = tabNames.length;
    // Starting offsets 0, -5, -10 … -30 put lower tabs further off the right edge, so they arrive
    // staggered. Each tab's x is screenWidth minus its offset.
    if (buffer == null) {
      buffer = new byte[count];
      byte num = 0;
      for (int i2 = 0; i2 < count; i2++) {
        buffer[i2] = num;
        num = (byte) (num - 5);
      }

    }

    int y = screenHeight - count * 22;
    for (int i = 0; i < count; i++) {
      int x = screenWidth - buffer[i];
      if (i == tabIndex2) {
        drawImageAt(g, cursorImages[2], x - 10, y, 0);
        drawOutlinedText(g, tabNames[i], x + 20, y + 2, 0xffff00, 0x142337);
      } else {
        drawImageAt(g, cursorImages[1], x, y, 0);
        drawOutlinedText(g, tabNames[i], x + 30, y + 2, 0xFED8A3, 0x142337);
      }
      y += 22;
      if (!inBattle) {
        if (battleTurn == 0) {
          // Each tab moves 10 px per frame and is clamped at 75. Tab 0 needs 8 frames and the last
          // tab, starting at -30, needs 11. All offsets stay within byte range.
          if (buffer[i] < 75) {
            buffer[i] += 10;
            if (buffer[i] >= 75) {
              buffer[i] = 75;
            }
          }
        } else if (battleTurn == 1) {
          if (buffer[i] > 0) {
            buffer[i] -= 10;
            if (buffer[i] <= 0) {
              buffer[i] = (byte) 0;
            }
          }
        }
      }
    }
    // The last tab is the slowest to arrive and reaches 0 together with the others when closing,
    // so its offset alone decides when the slide has finished.
    --count;
    if (inBattle) {
      drawLeftSoftKey(g);
    } else {
      if (battleTurn == 0) {
        if (buffer[count] >= 75) {
          buffer[count] = 75;
          inBattle = true;
          battleTurn = 1;
        }
      } else if (battleTurn == 1) {
        // Closing has finished. Clearing buffer makes the next opening start from the staggered
        // offsets again.
        if (buffer[count] <= 0) {
          buffer[count] = 0;
          battleTurn = 0;
          exiting = false;
          battleTurn = 0;
          buffer = null;
          gameState = GS_FREE_ROAM;
        }
      }
    }
  }

    /*
     * Draws the world map, system menu and task result pages, and runs task timers and reward payout.
     * updateTasks walks the task list each frame, counting down timed tasks. When a task times out or
     * its event flag is set, it stores the task in currentTask, opens the dialog and sets screenState
     * to 4. A completed task also triggers addRewards, which pays the gold once, gives every party unit
     * the experience and merges item and equipment rewards into the shared Unit lists. Equipment is
     * filed by kind through addItemToBag, rebuilt by resetBags and filtered per unit by
     * refreshFilteredList. All drawing relies on the static layout values charWidth and lineHeight
     * being set first.
     */

    
    private void drawMap(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		// Tiles the background image down the screen every lineHeight + 10 pixels, so lineHeight
		// must be set or the step is only 10.
		for (int i = 0; i < screenHeight; i += lineHeight + 10)
			g.drawImage(backgroundImage, 0, i, 0);
		
		g.setClip(0, 0, screenWidth, screenHeight);
		
		g.setColor(0xffffff);
		
		// The four road arrays are read in parallel and must all be at least as long as roadX1.
		for (int i = 0; i < lineStartX.length; i++) {
			g.drawLine(lineStartX[i] + originX , lineStartY[i] + originY, labelX[i] + originX,
					partTotals[i] + originY);
		}
		int strcount = locationNames.length;		
    	// A one-element array, because drawBox takes a String array; it is reused for each city.
    	String[] title = {""};
		
    	for (int i = 0; i < strcount; i++) {
			title[0] = locationNames[i];
			
			if (loadedMap == 0) {
				if (i <= maxLevel)
					drawBox(g, buttonOnImage, title, originX + nodeX[i], originY
						+ nodeY[i], 2, 0, 0x416c9e, 0xffff00, 0);
				else {
					// Locked cities replace their name with a fixed label, which also sets the
					// cursor frame width below.
					title[0] = "\u672a\u5f00\u542f";
					drawBox(g, fontImage, title, originX + nodeX[i], originY
									+ nodeY[i], 2, 0, 0x244061,
							0xfed8a3, 0);
				}
				
			} else {
				// Example: mapMode 2 with selectedRegion 1 highlights city selectedCity; any other
				// mapMode draws every city plain.
				if (loadedMap - 1 == actX)
					if (i == actY)
						drawBox(g, buttonOnImage, title, originX + nodeX[i], originY
										+ nodeY[i], 2, 0, 0x416c9e,
								0xffff00, 0);
					else
						drawBox(g, fontImage, title, originX + nodeX[i], originY
										+ nodeY[i], 2, 0, 0x244061,
								0xfed8a3, 0);
				else
					drawBox(g, fontImage, title, originX + nodeX[i], originY
									+ nodeY[i], 2, 0, 0x244061,
							0xfed8a3, 0);
			}
			
			// The cursor frame is drawn on alternate frames. Its width is the name length times
			// charWidth plus 5, e.g. 4 characters at 12 pixels gives 53.
			if (i == currentMap) {
				if (cursorVisible) {
					g.setColor(0);
					cursorVisible = false;
					int len = title[0].length() * charWidth + 5;
					g.drawRect(originX + nodeX[i],
							originY + nodeY[i], len, lineHeight);
				} else {
					cursorVisible = true;
				}
			}
		}
		
		
    	g.setColor(0x244061);
		// Bottom info bar 60 pixels tall, e.g. barTop is 180 on a 240-pixel screen.
		int barTop = screenHeight - 60;
		g.fillRect(0, barTop, screenWidth, 60);
		g.fillRect(0, 0, screenWidth, 30);
		g.setColor(0xffff00);
		g.drawRect(0, barTop, screenWidth, 60);
		g.drawRect(0, 0, screenWidth, 30);
		
		drawOutlinedTextAnchored(g, "\u5927\u5730\u56fe", centerX, (30 - lineHeight) >> 1,
				0xffff00, 0xcc8f33, 17);
		
		
		String[] location = { "\u6240\u5728\u70b9" };
		drawBox(g, buttonOnImage, location, 30, barTop + 20, 5, 0,
				0x416c9e, 0xffff00, 0);
		
		
		// The minimap is a 50x50 box placed 80 pixels from the right edge.
		int x = (screenWidth - 80);
		g.setColor(0x416c9e);
		g.fillRect(x , barTop + 5, 50, 50);
		g.setColor(0xffff00);
		g.drawRect(x, barTop + 5, 50, 50);
		
		// 按玩家在地图中的位置计算小地图上的标记点
		if (cursorX == 0) {
			// Scales the player's start position into the 50-pixel box using 10-bit fixed point.
			// Example: pixelX 160 on 40 columns of 16 pixels gives (163840 / 640) * 50 >> 10 = 12,
			// so the marker sits 12 pixels inside the box.
			int x1 = ((player.pixelX << 10) / (tileMap.mapCols * tileMap.tileW) * 50) >> 10;
			int y1 = ((player.pixelY << 10) / (tileMap.mapRows * tileMap.tileH) * 50) >> 10;
			cursorX = x + x1;
			cursorY = barTop + y1;
			
			// Clamps the marker inside the box edges so a start point beyond the map size cannot
			// draw it outside.
			if (cursorX < x)
				cursorX = x;
			else if (cursorX > x + 50)
				cursorX = x + 49;
			
			if (cursorY < barTop + 5)
				cursorY = barTop + 5;
			else if (cursorY > barTop + 55)
				cursorY = barTop + 54;
			
		}
		
		// Reads blinkOn after the cursor loop may have flipped it, so the marker shows on frames
		// when the cursor frame does not.
		if (cursorVisible)
			g.fillRect(cursorX - 1, cursorY - 1, 2, 2);
		
		this.drawIcon(g, 0, 0, 0);
		this.drawIcon(g, 0, screenHeight - arrowImage.getHeight(), 2);
		this.drawIcon(g, screenWidth - 27, 0, 1);
		this.drawIcon(g, screenWidth - 27, screenHeight - arrowImage.getHeight(),3);
		
		g.setColor(0x5a4627);
		
		int height = arrowImage.getHeight();
		int width = arrowImage.getWidth();
		
		// Border strips fill the gaps between the corner images, offset by the corner size.
		g.fillRect(width - 5, 0, screenWidth - 45, 2);
		g.fillRect(width - 5, screenHeight - 2, screenWidth - 45,2);
		g.fillRect(0, height - 5, 2, screenHeight - height + 5);
		g.fillRect(screenWidth - 1, height - 5, 2, screenHeight - height + 5);
		
		drawLeftSoftKey(g);
		drawRightSoftKey(g);
		
		//系统提示
		if (mapTransitionDone) {
			String[] b = new String[] { "\u6B64\u57CE\u5C1A\u672A\u5F00\u901A\uFF01" };
			// Half the width of a 7-character message plus 10, used to center the box; e.g.
			// charWidth 12 gives 52.
			int sxpoint = (7 * charWidth >> 1) + 10;
			drawBox(g, buttonOnImage, b, panelX + (panelWidth >> 1) - sxpoint,
					panelY + (panelHeight >> 1) - lineHeight - 5, 10,
					5, 0x244161, 0xffff00, 0);
		}
	}
    
    /**
     * Draws the system menu with the entry at menuCursor highlighted.
     */
    private void drawMainMenu(Graphics g) {

    	drawBackground(g, true);
    	
    	// Built once on first draw, so later changes to AboutText.billingDisabled have no
    	// effect until systemMenuItems is cleared.
    	if (messageText == null) {
    		if (AboutText.billingDisabled) {
    			messageText = new String[commandLabels.length];
    			
    			for (int i = 0; i < messageText.length; i++)
    				messageText[i] = commandLabels[i];
    		
    		} else {
	    		messageText = new String[optionMenuItems.length];
	    		
	    		for (int i = 0; i < messageText.length; i++)
	    			messageText[i] = optionMenuItems[i];
    		}
    	}
    	
    	int posX = panelX, posY = panelY;
    	
    	drawOutlinedTextAnchored(g, "\u7CFB\u7EDF\u83DC\u5355", centerX,
				(posY + 10), 0xffff00, 0xcc8f33, 17);
		
		// Entries start 40 pixels below the title and advance 22 pixels each.
		posY += 40;
		int color;
		
		for (int k = 0; k < messageText.length; k++) {
			if (k == menuCursor) {
				drawImageFrame(g, cursorImages[2], posX + 6,
						posY);
				
				color = 0xffff00;
				
			} else {
				drawImageFrame(g, cursorImages[1], posX + 6,
						posY);
				color = 0xffd8a3;
			}

			drawOutlinedTextAnchored(g, messageText[k], centerX, posY + 2,
					color, 0x142337, 17);
			
			posY += 22;
		}
		
		drawLeftSoftKey(g);
		drawRightSoftKey(g);
    }
    
    
    /**
     * Called every frame; each countdown step subtracts frameDelay milliseconds from a timed
     * task's timer.
     */
    private void updateTasks(Graphics g) {
		int length = cacheList.elements.length;
		for (int i = 0; i < length; i++) {
			Snapshot task = (Snapshot) cacheList.elements[i];
			// Only tasks with a nonzero type that are active (done true, paused false) count down.
			if (task.type != 0 && task.done && !task.paused) {
				String data;
				if (task.timer > 0) {
					//时间递减
					task.timer -= tileSize;
					
					data = "";
					
					// Formats as mm:ss; e.g. a timer of 125000 gives pos 2 and sec 5, which is
					// shown as "02:05".
					int pos = task.timer / 60000;
					int sec = task.timer % 60000 / 1000;
					
					if (pos < 10)
						data += "0" + pos + ":";
					else
						data += String.valueOf(pos) + ":";
					
					if (sec >= 10)
						data += String.valueOf(sec).substring(0, 2);
					else
						data += "0" + String.valueOf(sec).substring(0, 1);
				} else {
					data = "00:00";
				}
				
				// The countdown text is drawn only in displayMode 0, but the timer still runs in
				// other modes.
				if (cameraMode2 == 0) {
					int px = (screenWidth >> 1) - charWidth;
					
					drawOutlinedText(g, data,
							px, 2, 0xffff00,
							0xcc8f33);
				}
				
				// Timeout is checked before the completion flag, so a task whose flag is set on
				// the frame it expires still counts as failed.
				if (task.timer <= 0) {
					//超时
					dialogOpen = true;
					scrollY = 0;
					inBattle = true;
					buffer = null;
					battleTurn = 0;
					task.done = false;
					currentTask = task;
					gameState = 4;
					// Returning here leaves the remaining tasks unprocessed until the next frame.
					return;
				}
				
				//完成任务
				if (switchFlags[task.switchIndex]) {
					loaded = true;
					scrollY = 0;
					inBattle = true;
					buffer = null;
					battleTurn = 0;
					task.paused = true;
					currentTask = task;
					gameState = 4;
					
					addRewards();
				}
			} else if (task.done && !task.paused && switchFlags[task.switchIndex]) {
				//完成任务
				loaded = true;
				scrollY = 0;
				inBattle = true;
				battleTurn = 0;
				buffer = null;
				task.paused = true;
				currentTask = task;
				gameState = 4;
				
				addRewards();
			}
		}
	}
    
    /**
     * Requires currentTask to be set; updateTasks assigns it just before calling this.
     */
    private void addRewards() {
		//设置角色获得的金币/经验
		int length = party.unitList.elements.length;
		for (int k = 0; k < length; k++) {
			Unit u = (Unit) party.unitList.elements[k];
			if (u.skillIds != null) {
				// Monsters are loaded on demand before any unit's itemIndices are mapped into
				// them.
				if (skills == null)
					loadSkills();
				
				// The references are built only once per unit and kept afterwards.
				if (u.skillCache == null) {
					u.skillCache = new Monster[u.skillIds.length];
					
					for (int i = 0; i < u.skillCache.length; i++)
						u.skillCache[i] = skills[u.skillIds[i]];
				}
			}
			
			u.experience += currentTask.experienceReward;
			u.group = 0;
			
			//升级
			levelUp(u);
		}
		gold += currentTask.goldReward;
		
		
		
		// itemRewards holds pairs: even slots are item indices and odd slots are counts. Pairs whose
		// item slot is -1 are skipped.
		for (int i = 0; i < (currentTask.itemRewards.length >> 1); i++) {
			if (currentTask.itemRewards[i << 1] != -1) {
				Item u = itemDefs[currentTask.itemRewards[i << 1]];
				int index;
				
				//在bag背包中
				if ((index = Unit.goodsList.indexOf(u)) != -1) {
					int value = ((Byte) Unit.goodsCounts.elements[index]).byteValue()
							+ currentTask.itemRewards[(i << 1) + 1];
					
					// Counts cap at 99; e.g. 95 plus a reward of 10 is stored as 99.
					if (value > 99)
						value = 99;
					
					Unit.goodsCounts.set(index,
							new Byte((byte) value));
				} else {
					//不在就添加进背包
					Unit.goodsList.add(u);
					Unit.goodsCounts.add(new Byte(currentTask.itemRewards[(i << 1) + 1]));
				}
			}
		}
		
		// equipmentRewards uses the same pair layout for equipment, kept in the parallel armsList and
		// armsCounts.
		for (int i = 0; i < (currentTask.equipmentRewards.length >> 1); i++) {
			if (currentTask.equipmentRewards[i << 1] != -1) {
				Equipment u = equipDefs[currentTask.equipmentRewards[i << 1]];
				int index;
				//在bag背包中
				if ((index = Unit.armsList.indexOf(u)) != -1) {
					int value = ((Byte) Unit.armsCounts.elements[index]).byteValue()
							+ currentTask.equipmentRewards[(i << 1) + 1];
					
					if (value > 99)
						value = 99;
					
					Unit.armsCounts.set(index,
							new Byte((byte) value));
				} else {
					//不在添加进背包
					Unit.armsList.add(u);
					Unit.armsCounts.add(new Byte(currentTask.equipmentRewards[(i << 1) + 1]));
					// A newly added piece sits at the last index of armsList, and that index is
					// what gets filed by kind.
					addItemToBag(u, (byte)(Unit.armsList.elements.length - 1));
				}
			}
		}
	}
    
    /**
     * Files an armsList index into the list for its kind 0 to 4, skipping indices that are
     * already present. Other kinds are not filed. The index is a byte, so positions above 127
     * wrap.
     */
    public static void addItemToBag(Equipment k, byte index) {
		//将该物品放入物品背包
		switch (k.kind) {
		case 0x0:
			if (Unit.weaponIndices.indexOf(new Byte(index)) == -1)
				Unit.weaponIndices.add(new Byte(index));
			break;
		case 0x1:
			if (Unit.helmetIndices.indexOf(new Byte(index)) == -1)
				Unit.helmetIndices.add(new Byte(index));
			break;
		case 0x2:
			if (Unit.armourIndices.indexOf(new Byte(index)) == -1)
				Unit.armourIndices.add(new Byte(index));
			break;
		case 0x3:
			if (Unit.accessoryIndices.indexOf(new Byte(index)) == -1)
				Unit.accessoryIndices.add(new Byte(index));
			break;
		case 0x4:
			if (Unit.legsIndices.indexOf(new Byte(index)) == -1)
				Unit.legsIndices.add(new Byte(index));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Rebuilds the five per-kind lists from armsList, so they match its current order.
	 */
	private void resetBags() {
		Unit.weaponIndices.clear();
		Unit.helmetIndices.clear();
		Unit.armourIndices.clear();
		Unit.accessoryIndices.clear();
		Unit.legsIndices.clear();

		for (int i = 0; i < Unit.armsList.elements.length; i++) {
			Equipment t = (Equipment) Unit.armsList.elements[i];
			addItemToBag(t, (byte)i);
		}
	}
	
	/**
	 * Builds filteredItems from the per-kind list chosen by equipCursor, for the party unit at
	 * unitCursor.
	 */
	private void refreshFilteredList() {
		//重新设置背包列表
		ObjectList temp = new ObjectList();
		Equipment k = null;
		
		PlayerState u = ((Unit) party.unitList.elements[unitCursor]);

		switch (equipCursor) {
		case 0x0:
			for (int i = 0; i < Unit.weaponIndices.elements.length; i++) {
				Byte index = (Byte) Unit.weaponIndices.elements[i];
				k = (Equipment) Unit.armsList.elements[index.byteValue()];

				// Slot 0 needs both roleId to match weaponKind and itemId to match category. The
				// other slots accept category 2 or a matching itemId.
				if (u.roleId == k.slotIndex && u.itemId == k.tier)
					temp.add(index);
			}
			break;
		case 0x1:
			for (int i = 0; i < Unit.helmetIndices.elements.length; i++) {
				Byte index = (Byte) Unit.helmetIndices.elements[i];
				k = (Equipment) Unit.armsList.elements[index.byteValue()];

				if (k.tier == 0x2)
					temp.add(index);
				else {
					if (u.itemId == k.tier)
						temp.add(index);
				}
			}
			break;
		case 0x2:
			for (int i = 0; i < Unit.armourIndices.elements.length; i++) {
				Byte index = (Byte) Unit.armourIndices.elements[i];
				k = (Equipment) Unit.armsList.elements[index.byteValue()];

				if (k.tier == 0x2)
					temp.add(index);
				else {
					if (u.itemId == k.tier)
						temp.add(index);
				}
			}
			break;
		case 0x3:
			for (int i = 0; i < Unit.accessoryIndices.elements.length; i++) {
				Byte index = (Byte) Unit.accessoryIndices.elements[i];
				k = (Equipment) Unit.armsList.elements[index.byteValue()];

				if (k.tier == 0x2)
					temp.add(index);
				else {
					if (u.itemId == k.tier)
						temp.add(index);
				}
			}
			break;
		case 0x4:
			for (int i = 0; i < Unit.legsIndices.elements.length; i++) {
				Byte index = (Byte) Unit.legsIndices.elements[i];
				k = (Equipment) Unit.armsList.elements[index.byteValue()];

				if (k.tier == 0x2)
					temp.add(index);
				else {
					if (u.itemId == k.tier)
						temp.add(index);
				}
			}
			break;
		default:
			break;
		}
		
		activeSkills = temp;
		
		
		// Resets the window to the top; e.g. 7 matches give visibleCount 5, and 3 matches give 3.
		firstVisibleSlot = 0;
		if (activeSkills.elements.length > 0x5)
			pageEnd = 0x5;
		else
			pageEnd = (byte)activeSkills.elements.length;
		
		
		
		cursor = 0x0;
		scrollOffset2 = -3;
	}
	
	/**
	 * Lays out rows downward from detailScroll, and counts them in dataRow to bound scrolling.
	 */
	private void drawTaskDetail(Graphics g) {
		//绘制任务详情
		drawBackground(g, true);
		
		int posX = panelX,				posY = panelY;
		// Characters per wrapped line; e.g. panelWidth 176 with charWidth 12 gives 11.
		int	contentWidth = ((panelWidth - 40) / charWidth),	dataRow = 0;
		
		drawOutlinedTextAnchored(g, "\u4EFB\u52A1\u6210\u529F", centerX,
				(posY + 10), 0xffff00, 0xcc8f33, 17);
		
		
		// Clips to the body area so scrolled rows do not overdraw the title.
		g.setClip(posX, posY + 40, panelWidth, panelHeight - 60);
		int py = posY + 40 + scrollY, px = posX;
		
		g.setColor(0xffff00);
		g.drawString("\u4efb\u52a1\u540d\u79f0\uff1a", (px + 15),
				py, 0);
		
		py += lineHeight;
		dataRow++;
		g.drawString(currentTask.text, (px + 20), py, 0);

		py += lineHeight;
		dataRow++;
		g.drawString("\u4efb\u52a1\u8bf4\u660e\u4fe1\u606f\uff1a", (px + 15),
				py, 0);

		py += lineHeight;
		dataRow++;
		// Wraps the caption into contentWidth chunks. Example: 25 characters at width 11 give
		// 0-11, 11-22, then 22-25, because 22 exceeds 25 - 11.
		for (int u = 0; u < currentTask.caption.length(); u += contentWidth) {
			String
			data = currentTask.caption.substring(u, u > currentTask.caption.length()
							- contentWidth ? currentTask.caption.length() : (u
							+ contentWidth));

			g.drawString(data, (px + 20),
					py, 0);
			
			py += lineHeight;
			dataRow++;
		}

		g.drawString("\u4efb\u52a1\u5956\u52b1\uff1a", (px + 15),
				py, 0);

		py += lineHeight;
		dataRow++;
		g.drawString("\u5956\u52b1\u91d1\u94b1\uff1a" + currentTask.goldReward, (px + 15),
				py, 0);

		py += lineHeight;
		dataRow++;
		g.drawString("\u5956\u52b1\u7ecf\u9a8c\uff1a" + currentTask.experienceReward, (px + 15),
				py, 0);

		py += lineHeight;
		dataRow++;
		
		String data = "";
		if (currentTask.itemRewards != null) {
			for (int i = 0; i < (currentTask.itemRewards.length >> 1); i++) {
				// Listing stops at the first -1 item slot.
				if (currentTask.itemRewards[i << 1] != -1)
					data += itemDefs[currentTask.itemRewards[i << 1]].label + "X"
							+ currentTask.itemRewards[(i << 1) + 1] + " ";
				else
					break;
			}
		}
		
		if (!data.equals("")) {
			g.drawString("\u5956\u52b1\u7269\u54c1\uff1a", (px + 15),
					py, 0);
			
			py += lineHeight;
			dataRow++;
			
			g
			.drawString(
					data,
					(px + 15), py, 0);

			py += lineHeight;
			dataRow++;
		}
		
		data = "";
		if (currentTask.equipmentRewards != null) {
			for (int i = 0; i < (currentTask.equipmentRewards.length >> 1); i++) {
				if (currentTask.equipmentRewards[i << 1] != -1)
					data += equipDefs[currentTask.equipmentRewards[i << 1]].label + "X"
							+ currentTask.equipmentRewards[(i << 1) + 1] + " ";
				else
					break;
			}
		}
		
		if (!data.equals("")) {
			g.drawString("\u5956\u52b1\u88c5\u5907\uff1a", (px + 15),
					py, 0);
			
			py += lineHeight;
			dataRow++;
			
			g
					.drawString(
							data,
							(px + 15), py, 0);
			
			dataRow++;
		}
		
		
		// Scrolling is allowed only while an arrow is showing; each key press moves 10 pixels.
		if (scrollY < 0) {
			drawImageRegion(g, menuImage, 0, 0, 0x13, 0xD, 5,
							posX + 158, posY + 50, 0);
			
			//按下 UP 键
			if (isActionKey(1))
				scrollY += 10;
		}
		
		// Example: 15 rows of 14 pixels against a 180-pixel body allow scrolling down while
		// detailScroll is above -30.
		if (scrollY > -(dataRow * lineHeight - (panelHeight - 60))) {
			drawImageRegion(g, menuImage, 0, 0, 0x13, 0xD, 6,
							posX + 158, posY + 180, 0);
			
			//按下 DOWN 键
			if (isActionKey(6))
				scrollY -= 10;
		}
		
		// Restores the full-screen clip so the soft key is not cut off.
		g.setClip(0, 0, screenWidth, screenHeight);
		
		drawLeftSoftKey(g);
	}

    /*
     * Draws the game's full-screen menu panels: a task list with main and side tabs, task detail and
     * task-failed pages, a team panel and a member status page. Every page starts with drawBackground,
     * which frames the panel at panelX/panelY sized panelWidth × panelHeight, then places text and
     * icons through shared helpers. Each section narrows the clip for its own strip and then restores
     * it to screenWidth × screenHeight, so later drawing is not cut off. Cursors, visible-window
     * bounds and scroll offsets live in fields that the draw methods read, and the scroll fields also
     * change inside the draw calls, so each repaint can move the view.
     */


    /**
     * Draws the failure page for currentTask: its name, wrapped caption and retry prompt, shifted
     * by scrollY, then soft keys chosen by priority.
     */
    private void drawTaskFailed(Graphics graphics) {
        drawBackground(graphics, true);

        int x = this.panelX;
        int y = this.panelY;
        String caption = currentTask.caption;
        // Characters per wrapped line; with panelWidth 176 and charWidth 12 this is 136 / 12 = 11.
        int w = ((this.panelWidth - 40) / charWidth);
        int lineCount = 0;

        drawOutlinedTextAnchored(graphics, "任务失败", centerX, y + 10, 0xffff00, 0xcc8f33, 17);
        // The text area starts 40 px below the panel top and stops 20 px above its bottom; lines
        // are only shifted by scrollY and the clip hides whatever falls outside.
        graphics.setClip(x, y + 40, panelWidth, panelHeight - 60);

        int yCord = y + 40 + scrollY;
        graphics.setColor(0xffff00);
        graphics.drawString("任务名称：", x + 15, yCord, 0);
        yCord += lineHeight;
        lineCount++;
        graphics.drawString(currentTask.text, x + 20, yCord, 0);
        yCord += lineHeight;
        lineCount++;
        graphics.drawString("任务说明信息：", x + 15, yCord, 0);
        yCord += lineHeight;
        lineCount++;
        // Cuts the caption into w-character chunks: a 25-character caption with w = 11 yields
        // [0,11), [11,22), [22,25), three lines. w must be positive or i never advances.
        for (int i = 0; i < currentTask.caption.length();) {
            int endIndex;
            if (currentTask.caption.length() < (i + w)) {
                endIndex = currentTask.caption.length();
            } else {
                endIndex = i + w;
            }
            graphics.drawString(caption.substring(i, endIndex), x + 20, yCord, 0);

            yCord += lineHeight;
            i += w;
            lineCount++;
        }
        // Prompt is centered at centerX under the last caption line and is not counted in
        // lineCount.
        graphics.drawString("是否重新做此任务！", centerX, yCord, 17);

        // The upper marker appears only once scrolled; while isActionKey(1) reports true the text
        // moves back 10 px per frame.
        if (scrollY < 0) {
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 5, x + 158, y + 50, 0);
            if (isActionKey(1)) {
                scrollY += 10;
            }
        }
        // Lower limit lets the text scroll until its end reaches the clip bottom: with lineHeight
        // 16 and 15 lines, 240 − 180 = 60, so downward scrolling runs while scrollY > -60. Text
        // that fits gives a positive bound and no lower marker; a bound not divisible by 10 can be
        // passed by up to 9 px.
        if (scrollY > -(lineCount * lineHeight - (panelHeight - 60))) {
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 6, x + 158, y + 180, 0);
            if (isActionKey(6)) {
                scrollY -= 10;
            }
        }

        // Clip is restored before the soft keys so the text clip does not cut them.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Priority 0 gets only the left soft key, priority 1 both, other values none.
        if (currentTask.priority == 0) {
            drawLeftSoftKey(graphics);
        } else if (currentTask.priority == 1) {
            drawLeftSoftKey(graphics);
            drawRightSoftKey(graphics);
        }
    }

    /**
     * Builds a 164 px row frame from one image: the image itself at x, then its 82×20 top-left
     * region at x + 82 with transform value 2.
     */
    private static void drawImageFrame(Graphics graphics, Image image, int x, int y) {
        drawImageAt(graphics, image, x, y, 0);
        drawImageRegion(graphics, image, 0, 0, 82, 20, 2, x + 82, y, 0);
    }

    /**
     * Draws the task list: tab buttons, the visible window of the chosen list with the selected
     * row highlighted, a more-items marker, and both soft keys.
     */
    private void drawTaskList(Graphics graphics) {
        drawBackground(graphics, true);

        int panelLeft = this.panelX;
        int panelTop = this.panelY;
        graphics.setClip(panelLeft, panelTop, this.panelWidth, this.panelHeight);
        drawOutlinedTextAnchored(graphics, "任务", centerX, panelTop + 10, 0xffff00, 0xcc8f33, 17);

        int offset = 0;
        // 绘制类型选择框
        drawImageAt(graphics, menuImage, panelLeft + 15, panelTop + 38, 0);
        drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 2, panelLeft + 143, panelTop + 38, 0);
        // In tab 0 the main button uses buttonOnImage and the bright colors while the side button
        // uses the off look; tab 1 swaps the two.
        if (listMode == 0) {
            String[] labels = new String[] { "主线" };
            drawBox(graphics, buttonOnImage, labels, panelLeft + 39, panelTop + 35, 6, 0, 0x416c9e, 0xffff00, 0);
            labels[0] = "支线";
            drawBox(graphics, fontImage, labels, panelLeft + 90, panelTop + 35, 6, 0, 0x244061, 0xfed8a3, 0);
            // Rows start at panelTop + lineHeight + 45 and sit 23 px apart; slot is an absolute
            // index into activeList, so the window bounds must stay within elements.length.
            for (int slot = bagWindowStart; slot < bagWindowEnd; slot++) {
                Snapshot item = (Snapshot) this.activeList.elements[slot];
                int color;
                if (slot == aiState) {
                    drawImageFrame(graphics, cursorImages[2], panelLeft + 6, (panelTop + (offset + lineHeight + 45)));

                    color = 0xffff00;
                } else {
                    drawImageFrame(graphics, cursorImages[1], panelLeft + 6, (panelTop + (offset + lineHeight + 45)));
                    // Unselected tasks whose paused flag is set get their own text color; the
                    // selected row is always yellow.
                    if (item.paused) {
                        color = 0xf4a460;
                    } else {
                        color = 0xfed8a3;
                    }
                }

                drawOutlinedTextAnchored(graphics, item.text, centerX, (panelTop + ((offset + lineHeight + 45) + 2)),
                        color, 0x142337, 17);
                offset += 23;
            }
            // With more than 5 tasks a marker is drawn below the last row: value 6 while the
            // cursor is not on the last entry, value 5 once it is.
            if (this.activeList != null && this.activeList.elements.length > 5) {
                if (aiState < this.activeList.elements.length - 1) {
                    drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 6, panelLeft + 143,
                            (panelTop + (offset + lineHeight + 45)), 0);
                } else {
                    drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 5, panelLeft + 143,
                            (panelTop + (offset + lineHeight + 45)), 0);
                }
            }
        } else if (listMode == 1) {
            String[] labels = new String[] { "主线" };
            drawBox(graphics, fontImage, labels, panelLeft + 39, panelTop + 35,
                    6, 0, 0x244061, 0xfed8a3, 0);
            labels[0] = "支线";
            drawBox(graphics, buttonOnImage, labels, panelLeft + 90, panelTop + 35,
                    6, 0, 0x416c9e, 0xffff00, 0);
            // Side-task window runs from deathTimer to backScroll with actionIndex as the cursor;
            // these rows have no paused color.
            for (int slot = deathTimer; slot < backScroll; slot++) {
                Snapshot item = (Snapshot) this.backRow.elements[slot];
                int color;
                if (slot == actionIndex) {
                    drawImageFrame(graphics, cursorImages[2], panelLeft + 6, panelTop + offset + lineHeight + 45);
                    color = 0xffff00;
                } else {
                    drawImageFrame(graphics, cursorImages[1], panelLeft + 6, panelTop + offset + lineHeight + 45);
                    color = 0xfed8a3;
                }

                drawOutlinedTextAnchored(graphics, item.text, centerX, panelTop + offset + lineHeight + 45,
                        color, 0x142337, 17);
                offset += 23;
            }
            if (this.backRow != null && this.backRow.elements.length > 5) {
                if (actionIndex < this.backRow.elements.length - 1) {
                    drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 6, panelLeft + 143,
                            (panelTop + (offset + lineHeight + 45)), 0);
                } else {
                    drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 5, panelLeft + 143,
                            (panelTop + (offset + lineHeight + 45)), 0);
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Both soft keys are shown for either tab.
        drawLeftSoftKey(graphics);
        drawRightSoftKey(graphics);
    }

    /**
     * Draws one task's detail page: centered name, wrapped caption, progress when task.data is
     * present and a completion line, scrolled by scrollY with the same bounds as drawTaskFailed.
     */
    private void drawTaskDetail(Graphics graphics, Snapshot task) {
        drawBackground(graphics, true);

        int x = this.panelX;
        int y = this.panelY;
        int w = ((this.panelWidth - 40) / charWidth);
        String title = "";
        // Title comes from priority; any other value leaves the title empty.
        if (task.priority == 0) {
            title = "主线任务";
        } else if (task.priority == 1) {
            title = "支线任务";
        }
        int lineCount = 0;
        drawOutlinedTextAnchored(graphics, title, centerX, y + 10, 0xffff00, 0xcc8f33, 17);

        graphics.setClip(x, y + 40, panelWidth, panelHeight - 60);
        graphics.setColor(0xffff00);
        if (task != null) {
            int yCord = y + 40 + scrollY;
            // Centers the name from an estimated width of length × charWidth: 5 characters at
            // charWidth 12 with panelWidth 176 start at x + 88 − 30 = x + 58.
            graphics.drawString(task.text, x + (panelWidth >> 1) - (task.text.length() * charWidth) / 2, yCord, 0);
            yCord += lineHeight;
            lineCount++;

            graphics.setColor(0xffffff);
            graphics.drawString("任务说明信息：", x + 15, yCord, 0);
            yCord += lineHeight;
            lineCount++;
            for (int i = 0; i < task.caption.length();) {
                int endIndex;
                if (task.caption.length() < (i + w)) {
                    endIndex = task.caption.length();
                } else {
                    endIndex = i + w;
                }
                graphics.drawString(task.caption.substring(i, endIndex), x + 20, yCord, 0);

                yCord += lineHeight;
                i += w;
                lineCount++;
            }

            // Progress count is task.progress clamped to data[0], and the clamp writes back into
            // task.progress, so drawing changes the task: progress 7 with data[0] 5 becomes 5 and
            // shows "5/5".
            if (task.data != null) {
                short count;
                if ((count = (short) task.progress) > task.data[0]) {
                    task.progress = task.data[0];
                    count = (short) task.data[0];
                }
                // Tasks with flags 0x07 show progress out of 1, forced to 1/1 once paused is set.
                if (task.flags == 0x07) {
                    if (task.paused) {
                        count = 1;
                    }
                    graphics.drawString("任务完成度：" + count + "/" + 1, x + 15, yCord, 0);
                } else {
                    graphics.drawString("任务完成度：" + count + "/" + task.data[0], x + 15, yCord, 0);
                }
                yCord += lineHeight;
                lineCount++;
            }
            // Completion line reads yes or no from the paused flag.
            String info = "是否完成:";
            if (task.paused) {
                info = info + "是";
            } else {
                info = info + "否";
            }
            graphics.drawString(info, centerX, yCord, 17);
            // Counted only for the scroll bound; yCord is not advanced after the last line.
            lineCount++;
        }

        if (scrollY < 0) {
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 5, x + 158, y + 50, 0);
            if (isActionKey(1)) {
                scrollY += 10;
            }
        }
        if (scrollY > -(lineCount * lineHeight - (panelHeight - 60))) {
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 6, x + 158, y + 180, 0);
            if (isActionKey(6)) {
                scrollY -= 10;
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Only the right soft key is offered here.
        drawRightSoftKey(graphics);
    }

    /**
     * Frames the panel: tiled fill, four corners, top and bottom strips, and left and right
     * borders, each clipped to its own strip with the clip reset afterward.
     */
    public final void drawBackground(Graphics graphics, boolean drawCorners) {
        int offX = this.panelX;
        int offY = this.panelY;
        int pWidth = this.panelWidth;
        int pHeight = this.panelHeight;

        // 平铺背景
        drawVerticalStripes(graphics, offX, offY, pWidth, pHeight);

        // 顶左角
        graphics.drawImage(cursorImages[0], offX, offY, 0);
        // 顶右角
        drawImageRegion(graphics, cursorImages[0], 0, 0, 85, 32, 2, offX + pWidth - 85, offY, 0);

        // 顶横条，从左到右每 8 像素重复贴一个块
        int startX = offX + 85, endX = offX + pWidth - 85;
        // The top strip is 29 px high between the 85 px corners; for panelWidth 176 it spans only
        // 85 to 91, so one 8 px tile covers it and the clip trims the rest.
        int WList = 29;

        graphics.setClip(startX, offY, endX - startX, (WList));

        for (int x = startX; x < endX; x += 8) {
            graphics.drawImage(cursorImages[6], x, offY, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // 底左角
        graphics.drawImage(cursorImages[4], offX, offY + pHeight - 22, 0);
        // 底右角
        drawImageRegion(graphics, cursorImages[4], 0, 0, 26, 22, 2, offX + pWidth - 26,
                offY + pHeight - 22, 0);

        // 左侧边框
        int borderWidth = 5;
        // Borders run from below the 32 px top corners to above the 22 px bottom corners: 32 to
        // 218 for panelHeight 240.
        int currentY = offY + 32, endY = offY + pHeight - 22;
        graphics.setClip(
                offX,
                currentY,
                borderWidth,
                (endY - currentY)
                );
        graphics.drawImage(cursorImages[3], offX, currentY, 0);

        // 右侧边框
        graphics.setClip(offX + pWidth - borderWidth, currentY, borderWidth, (endY - currentY));
        // The right border reuses the 6×168 border image region with transform value 2.
        drawImageRegion(graphics, cursorImages[3], 0, 0, 6, 168, 2, offX + pWidth - borderWidth,
                currentY, 0);

        // 边框高于一张图时再贴一段
        if (currentY + 168 < endY) {
            // For panelHeight 240, 32 + 168 = 200 < 218, so currentY becomes 194 and the image is
            // drawn at 184; the clip starting at 194 hides its top 10 px so the segments join
            // without a gap.
            currentY += 162;
            graphics.setClip(
                    offX,
                    currentY,
                    borderWidth,
                    (endY - currentY));
            graphics.drawImage(cursorImages[3], offX, (currentY - 10), 0);

            graphics.setClip(
                    offX + pWidth - borderWidth,
                    currentY,
                    borderWidth,
                    (endY - currentY));
            drawImageRegion(graphics, cursorImages[3], 0, 0, 6, 168, 2, offX + pWidth - borderWidth,
                    currentY - 10, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // 底框区域
        int startBX = offX + 26, endBX = offX + pWidth - 26;
        // Bottom strip is 6 px high between the 26 px bottom corners and tiles every 129 px; for
        // panelWidth 176 one tile covers the 124 px gap.
        int boxHeight = 6;
        graphics.setClip(
                startBX,
                offY + pHeight - boxHeight,
                (endBX - startBX),
                boxHeight);
        for (int x = startBX; x < endBX; x += 129) {
            graphics.drawImage(cursorImages[5], x, offY + pHeight - boxHeight, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Tiles backgroundImage down the panel every lineHeight + 10 px, always at screen x 0, clipped
     * to the panel rectangle; the step must be positive for the loop to end.
     */
    private static void drawVerticalStripes(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        int stepY = lineHeight + 10;
        for (int cy = y; cy < y + height; cy += stepY) {
            graphics.drawImage(backgroundImage, 0, cy, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Status page for the unit at unitCursor: its character info plus a strip of hero sprites
     * where the selected one is boxed in white.
     */
    private void drawMemberStatus(Graphics graphics) {
        Unit mem = (Unit) party.unitList.elements[this.unitCursor];
        int x = this.panelX;
        int y = this.panelY;
        drawCharacterInfo(graphics, mem, "状态");

        // Strip start depends on party size: 70, 48 or 30 px in. With three units from panelX 0,
        // heroes sit at 30, 70 and 110 and the right marker at 154.
        if (party.unitList.elements.length == 1) { // 当前只有一个人参战
            x += 70;
        } else if (party.unitList.elements.length == 2) { // 当前只有二个人参战
            x += 48;
        } else {
            x += 30;
        }
        // Left marker sits 25 px before the first hero; the right one 4 px after the last, since x
        // has already advanced 40 past it.
        drawImageAt(graphics, menuImage, x - 25, y + 33, 0);
        for (int i = this.firstHeroIndex; i < listCount; i++) {
            Unit hero = (Unit) party.unitList.elements[i];
            drawImageAt(graphics, hero.avatar, x, y + 30, 0);
            if (this.unitCursor == i) {
                graphics.setColor(0xffffff);
                graphics.drawRect(x, y + 30, hero.avatar.getWidth(), hero.avatar.getHeight());
            }
            x += 40;
        }
        drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 2, x + 4, y + 33, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        drawRightSoftKey(graphics);
    }

    /**
     * Shared character page; attribute must be a valid index into GameText.attributeNames.
     */
    private void drawCharacterInfo(Graphics graphics, Unit unit, String title) {
        drawBackground(graphics, true);

        int panelX = this.panelX;
        int panelY = this.panelY;
        int panelWidth = this.panelWidth;
        int y = panelY + 10;

        graphics.setClip(panelX, panelY, panelWidth, panelHeight);
        drawOutlinedTextAnchored(graphics, title, centerX, y, 0xffff00, 0xcc8f33, 17);

        drawEffect(graphics, unit.sprite, true, this.panelX + 30, this.panelY + 105);

        drawImageAt(graphics, unit.portrait, this.panelX + 50, this.panelY + 52, 0);
        int lineY = this.panelY + 70;
        // Label and value pairs are read two at a time by the loop below, so each row needs both
        // entries.
        String[] lines = new String[] {
                "级别", String.valueOf(unit.level),
                "属性", GameText.attributeNames[unit.attribute],
                "防御", String.valueOf(unit.agility),
        };
        int lineX = this.panelX + 70;
        int valueX = lineX + 60;

        for (int lineIdx = 0; lineIdx < lines.length; lineIdx += 2) {
            drawImageAt(graphics, arrowImages[0], lineX, lineY, 0);
            drawOutlinedText(graphics, lines[lineIdx], lineX + 1, lineY + 2, 0x030101, 0xeeeff4);
            drawOutlinedText(graphics, lines[lineIdx + 1], valueX, lineY + 2, 0xa5ffd6, 0x263955);
            lineY += 20;
        }

        lineX = this.panelX + 9;
        valueX = lineX + 55;
        // Each bar draws the left image, then repeats the 24 px slice starting at x 64 of the same
        // image every 24 px up to clipRight, 5 px inside the right edge; the clip stops the last
        // slice from crossing the border.
        int duration = (lineX + arrowImages[0].getWidth() - 10);
        int clipRight = this.panelX + this.panelWidth - 5;
        graphics.setClip(this.panelX, this.panelY, this.panelWidth - 5, this.panelHeight);
        // 绘制生命
        drawImageAt(graphics, arrowImages[0], lineX, lineY, 0);
        for (int i = duration; i < clipRight; i += 24) {
            drawImageRegion(graphics, arrowImages[0], 64, 0, 24, arrowImages[0].getHeight(), 0, i,
                    lineY,
                    0);
        }
        drawOutlinedText(graphics, "生命", lineX + 1, lineY + 2, 0x030101, 0xeeeff4);
        drawOutlinedText(graphics, "" + unit.life + "/" + unit.maxLife, valueX, lineY + 2, 0xa5ffd6,
                0x263955);
        lineY += 20;

        // 绘制魔法
        drawImageAt(graphics, arrowImages[0], lineX, lineY, 0);
        for (int i = duration; i < clipRight; i += 24) {
            drawImageRegion(graphics, arrowImages[0], 64, 0, 24, arrowImages[0].getHeight(), 0, i,
                    lineY,
                    0);
        }
        drawOutlinedText(graphics, "魔法", lineX + 1, lineY + 2, 0x030101, 0xeeeff4);
        drawOutlinedText(graphics, "" + unit.magic + "/" + unit.maxMagic, valueX, lineY + 2, 0xa5ffd6, 0x263955);
        lineY += 20;

        // 绘制经验
        graphics.setColor(0x8b2500);

        drawImageAt(graphics, arrowImages[0], lineX, lineY, 0);
        for (int i = duration; i < clipRight; i += 24) {
            drawImageRegion(graphics, arrowImages[0], 64, 0, 24, arrowImages[0].getHeight(), 0, i,
                    lineY,
                    0);
        }
        drawOutlinedText(graphics, "经验", lineX + 1, lineY + 2, 0x030101, 0xeeeff4);
        // Experience of 100000 or more moves the value 10 px left to make room for the longer
        // text.
        if (unit.experience >= 100000) {
            drawOutlinedText(graphics, "" + unit.experience + "/" + unit.nextExperience, valueX - 10, lineY + 2, 0xa5ffd6, 0x263955);
        } else {
            drawOutlinedText(graphics, "" + unit.experience + "/" + unit.nextExperience, valueX, lineY + 2, 0xa5ffd6, 0x263955);
        }
        lineY += 20;
        // 绘制攻击
        drawImageAt(graphics, arrowImages[0], lineX, lineY, 0);
        for (int i = duration; i < clipRight; i += 24) {
            drawImageRegion(graphics, arrowImages[0], 64, 0, 24, arrowImages[0].getHeight(), 0, i,
                    lineY,
                    0);
        }
        drawOutlinedText(graphics, "攻击", lineX + 1, lineY + 2, 0x030101, 0xeeeff4);
        drawOutlinedText(graphics, "" + unit.attackMin + "/" + unit.attackMax, valueX, lineY + 2, 0xa5ffd6, 0x263955);

    }

    /**
     * Team page: portrait of the selected unit, an auto-scrolling description, the hero strip with
     * effects and markers, and an optional error box.
     */
    private void drawTeamPanel(Graphics graphics) {
        drawBackground(graphics, true);

        int panelLeft = this.panelX;
        int panelTop = this.panelY;
        int panelWidth = this.panelWidth;
        drawOutlinedTextAnchored(graphics, "队伍", centerX, panelTop + 10, 0xffff00, 0xcc8f33, 17);

        Unit selected = (Unit) party.unitList.elements[this.unitCursor];
        drawImageAt(graphics, selected.portrait, panelLeft + 55, panelTop + 52, 0);

        int textYOffset = 10;
        int listYOffset = 160;
        // Divider at y 160: icons at both edges joined by a 2 px line between them.
        drawIcon(graphics, panelLeft + 3, listYOffset, 0);
        drawIcon(graphics, panelLeft + panelWidth - arrowImage.getWidth() - 3, listYOffset, 1);
        graphics.setColor(0x5a4627);
        graphics.fillRect(panelLeft + arrowImage.getWidth(), listYOffset, panelWidth - (arrowImage.getWidth() << 1), 2);
        listYOffset += textYOffset;
        // With panelTop 0 and panelHeight 240 the description area runs from 170 to the bottom, 70
        // px high; its clip starts 5 px higher.
        int listHeight = panelTop + panelHeight - listYOffset;
        // 绘制介绍界面
        graphics.setClip(panelLeft, listYOffset - textYOffset / 2, panelWidth, listHeight);
        graphics.setColor(0xffff00);
        String desc = selected.descText;
        byte lineCount = 0;

        // Shadows the static field and holds characters per line, not pixels.
        int charWidth = (this.panelWidth - 40) / GameCanvas.charWidth;
        for (int i = 0; i < desc.length(); i += charWidth) {
            int endIndex;
            if (i + charWidth < desc.length()) {
                endIndex = i + charWidth;
            } else {
                endIndex = desc.length();
            }
            String line = desc.substring(i, endIndex);
            // Subtracting scrollOffset2 makes a growing offset move the text upward.
            graphics.drawString(line, panelLeft + 20, listYOffset - scrollOffset2 - textYOffset / 2, 0);
            listYOffset += lineHeight;
            lineCount++;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Text taller than the area scrolls 2 px per frame until the offset reaches the full text
        // height, then restarts at -30 so it re-enters from below: 6 lines at lineHeight 16 give
        // 96 > 70, restarting once the offset hits 96. Text that fits stays at -3.
        if (lineCount * lineHeight > listHeight) { // 超过可见区域
            if (scrollOffset2 >= lineCount * lineHeight) {
                scrollOffset2 = -30;
            } else {
                scrollOffset2 += 2;
            }
        } else {
            scrollOffset2 = -3;
        }

        if (party.unitList.elements.length == 1) { // 当前只有一个人参战
            panelLeft += 70;
        } else if (party.unitList.elements.length == 2) { // 当前只有二个人参战
            panelLeft += 48;
        } else {
            panelLeft += 30;
        }

        // The hero strip uses the same start offsets as drawMemberStatus and sits 30 px below the
        // panel top.
        listYOffset = panelTop + 30;
        drawImageAt(graphics, menuImage, panelLeft - 25, panelTop + textYOffset + 23, 0);
        for (int i = this.firstHeroIndex; i < this.listCount; i++) { // 显示参战人物列表
            Unit hero = (Unit) party.unitList.elements[i];
            drawImageAt(graphics, hero.avatar, panelLeft, listYOffset, 0);

            // Horizontal offset of each hero's effect and markers by party size; with four or more
            // it uses the position within the visible window.
            int xVis = 0;
            if (this.party.unitList.elements.length == 1) { // 当前只有一个人参战
                xVis = 20;
            } else if (this.party.unitList.elements.length == 2) { // 当前只有二个人参战
                xVis = i * 40;
            } else if (this.party.unitList.elements.length == 3) { // 当前只有三个人参战
                xVis = i * 15;
            } else {
                xVis = (i - this.firstHeroIndex) * 15;
            }

            drawEffect(graphics, hero.sprite, true, panelLeft + xVis, panelTop + 120);

            // The selected hero gets a white box and a value-5 marker at panelTop + 140; visible
            // heroes get a value-6 marker at panelTop + 65.
            if (this.unitCursor == i) {
                graphics.setColor(0xffffff);
                graphics.drawRect(panelLeft, listYOffset, hero.avatar.getWidth(), hero.avatar.getHeight());
                drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 5, panelLeft + xVis - 8, panelTop + 140,
                        0);
            }
            if (hero.visible) {
                drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 6, panelLeft + xVis - 8, panelTop + 65,
                        0);
            }
            panelLeft += 40;
        }

        drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 2, panelLeft + 4, panelTop + textYOffset + 23, 0);

        if (this.actionDone) {
            String[] labels = { errorText };
            // Centers the box on the text width: 6 characters at charWidth 12 give 72 px, pad 46,
            // so the box starts at 160 − 46 = 114 on a 320 px screen, one line plus 5 px above the
            // middle.
            int langCount = errorText.length() * GameCanvas.charWidth;
            int pad = (langCount >> 1) + 10;
            int centerX = (screenWidth >> 1) - pad;
            int centerY = (screenHeight >> 1) - lineHeight - 5;

            drawBox(graphics, buttonOnImage, labels, centerX, centerY, 10, 5, 0x244161, 0xffff00, 0);
        }

        // Both soft keys are drawn last, over the error box.
        drawLeftSoftKey(graphics);
        drawRightSoftKey(graphics);
    }

    /*
     * Paints the game's menu screens onto an LCDUI Graphics: an equipment page for one party member,
     * an item-use page, and a shop with a buy/sell chooser, a buy list and a sell list. Every page
     * reads shared fields: the panel rectangle, the party in party.unitList, cursors such as
     * cameraMode and equipCursor, and the static font metrics charWidth and lineHeight. Painting also
     * moves animation state (nameScroll, scrollOffset2, arrowOffset), so each repaint advances
     * scrolling text and bobbing arrows by one step. Equipment stats are laid out by drawEquipStats on
     * both the equipment page and the shop, and clips are narrowed for scrolling areas and reset to
     * the full screen before the soft keys are drawn.
     */


    /**
     * Draws the equipment page: the member's sprite and portrait, five slot rows with a cursor
     * arrow, stats for the slot under the cursor, and the party portrait strip.
     */
    private void drawEquipPage(Graphics graphics) {
        drawBackground(graphics, true);
        int startX = this.panelX;
        int startY = this.panelY;
        int width = this.panelWidth;
        graphics.setClip(startX, startY, width, this.panelHeight);
        drawOutlinedTextAnchored(graphics, "装备", this.centerX, startY + 10, 0xFFFF00,
                0xCC8F33, 17);

        // The member is chosen by cameraMode; the element is cast to Unit, so the list must hold
        // units.
        Unit unitObj = (Unit) this.party.unitList.elements[this.unitCursor];
        drawEffect(graphics, unitObj.sprite, true,
                startX + 30, startY + 115);
        drawImageAt(graphics, unitObj.portrait, startX + 55, startY + 52, 0);

        // Rows are 20 px apart; the slot under the cursor gets arrowImages[1] and the others
        // arrowImages[0].
        for (int i = 0; i < 5; i++) {
            if (i == this.equipCursor) {
                drawImageAt(graphics, arrowImages[1], startX + 70,
                        startY + 70 + (i * 20), 0);
            } else {
                drawImageAt(graphics, arrowImages[0], startX + 70,
                        startY + 70 + (i * 20), 0);
            }
            drawOutlinedText(graphics, equipLabels[i], startX + 71,
                    startY + 72 + (i * 20), 0x00030101, 0x00F7EFED);
            graphics.setColor(0x00F4A460);
            // Empty slots get only the arrow and label, with no name.
            if (unitObj.equipment[i] != null) {
                Equipment equip = unitObj.equipment[i];
                // Narrowing the clip to three characters wide cuts long names at the slot edge;
                // the panel clip is restored after each name so later rows and the stats area are
                // not cut.
                graphics.setClip(startX + 117,
                        startY + 72 + (i * 20), charWidth * 3, lineHeight);
                if (i == this.equipCursor) {
                    String label = equip.label;
                    // names longer than the slot scroll sideways inside the clip
                    if (label.length() > 2) {
                        drawOutlinedText(graphics, label,
                                (startX + 117) - this.nameScroll,
                                startY + 72 + (i * 20), 0x00A5FFD6, 0x00263955);
                        // The name moves 5 px left per frame. Once the offset reaches the text's
                        // pixel width, it jumps to minus that width so the name re-enters from the
                        // right. Example: 4 characters at charWidth 12 gives 48 px; the offset
                        // steps 0, 5, … 45, 50, then becomes -48.
                        int labelPixelW = label.length() * charWidth;
                        this.nameScroll += 5;
                        if (this.nameScroll >= labelPixelW) {
                            this.nameScroll = (byte) (-labelPixelW);
                        }
                    } else {
                        drawOutlinedText(graphics, label, startX + 117,
                                startY + 72 + (i * 20), 0x00A5FFD6,
                                0x00263955);
                    }
                } else {
                    drawOutlinedText(graphics, unitObj.equipment[i].label,
                            startX + 117, startY + 72 + (i * 20), 0x00A5FFD6,
                            0x00263955);
                }
                graphics.setClip(startX, startY, width, this.panelHeight);
            }
        }

        // The cursor slot may be empty; the stats block is drawn only when it holds equipment.
        Equipment selectedEquip = unitObj.equipment[this.equipCursor];
        drawIcon(graphics, startX + 3, 170, 0);
        drawIcon(graphics, ((startX + this.panelWidth)
                - arrowImage.getWidth()) - 3, 170, 1);
        graphics.setColor(0x005A4627);
        graphics.fillRect(startX + arrowImage.getWidth(), 170,
                this.panelWidth - (arrowImage.getWidth() << 1), 2);

        // Height of the stats area below the divider at y 170; with panelY 0 and panelHeight 240
        // it is 60 px.
        int descY = (startY + this.panelHeight) - 180;
        graphics.setClip(startX, 170, this.panelWidth, descY);
        if (selectedEquip != null) {
            drawEquipStats(graphics, selectedEquip, startX, 180, descY);
        }

        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The strip start moves right by party size (70 px for one member, 48 for two, 30
        // otherwise), and each portrait takes 40 px, so small parties sit nearer the middle.
        startX = this.panelX;
        int partyCount = this.party.unitList.elements.length;
        if (partyCount == 1) {
            startX += 70;
        } else if (partyCount == 2) {
            startX += 48;
        } else {
            startX += 30;
        }

        // menuImage frames the strip: once plainly before the first portrait, and once through
        // drawImageRegion with transform 2 after the last.
        drawImageAt(graphics, this.menuImage, startX - 25, startY + 33, 0);
        Unit entry = null;
        for (int i = this.firstHeroIndex; i < this.listCount; i++) {
            entry = (Unit) this.party.unitList.elements[i];
            drawImageAt(graphics, entry.avatar, startX, startY + 30, 0);
            // The shown member's portrait gets a white outline the size of its sprite.
            if (this.unitCursor == i) {
                graphics.setColor(0x00FFFFFF);
                graphics.drawRect(startX, startY + 30,
                        entry.avatar.getWidth(), entry.avatar.getHeight());
            }
            startX += 40;
        }
        drawImageRegion(graphics, this.menuImage, 0, 0, 19, 13, 2,
                startX + 4, startY + 33, 0);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawLeftSoftKey(graphics);
        drawRightSoftKey(graphics);
    }

    /**
     * Lays out equipment stats as up to four lines of paired values (attack/evade, critical/hp,
     * magic/defense, agility/reduction). Each line starts at startY and moves down by lineHeight,
     * and it also updates the shared scrollOffset2.
     */
    private void drawEquipStats(Graphics graphics, Equipment equip, int startX, int startY, int height) {
        this.scrollOffset2 = 0;
        int visibleLines = 0;
        graphics.setColor(0x00FFFF00);
        String buffer = "";
        // Only positive stats are listed. The second stat of a pair gets leading spaces only when
        // the first was printed: attack 5 with evade 3 gives "攻击+5     躲避+3", while attack 0 with
        // evade 3 gives just "躲避+3".
        if (equip.attackBonus > 0) {
            buffer = buffer + "攻击+" + equip.attackBonus;
        }
        if (equip.evadePercent > 0) {
            if (buffer.equals("")) {
                buffer = buffer + "躲避+" + equip.evadePercent;
            } else {
                buffer = buffer + "     躲避+" + equip.evadePercent;
            }
        }
        // A pair with nothing positive is skipped and y does not advance, so the lines stay packed
        // with no gaps.
        if (!buffer.equals("")) {
            visibleLines++;
            graphics.drawString(buffer, startX + 30, startY - this.scrollOffset2, 0);
            startY += lineHeight;
        }
        buffer = "";
        if (equip.criticalPercent > 0) {
            buffer = buffer + "暴击+" + equip.criticalPercent;
        }
        if (equip.lifeBonus > 0) {
            if (buffer.equals("")) {
                buffer = buffer + "生命+" + equip.lifeBonus;
            } else {
                buffer = buffer + "     生命+" + equip.lifeBonus;
            }
        }
        if (!buffer.equals("")) {
            visibleLines++;
            graphics.drawString(buffer, startX + 30, startY - this.scrollOffset2, 0);
            startY += lineHeight;
        }
        buffer = "";
        if (equip.magicBonus > 0) {
            buffer = buffer + "魔法+" + equip.magicBonus;
        }
        if (equip.defenseBonus > 0) {
            if (buffer.equals("")) {
                buffer = buffer + "防御+" + equip.defenseBonus;
            } else {
                buffer = buffer + "     防御+" + equip.defenseBonus;
            }
        }
        if (!buffer.equals("")) {
            visibleLines++;
            graphics.drawString(buffer, startX + 30, startY - this.scrollOffset2, 0);
            startY += lineHeight;
        }
        buffer = "";
        if (equip.agilityBonus > 0) {
            buffer = buffer + "敏捷+" + equip.agilityBonus;
        }
        if (equip.reductionBonus > 0) {
            if (buffer.equals("")) {
                buffer = buffer + "伤减+" + equip.reductionBonus;
            } else {
                buffer = buffer + "     伤减+" + equip.reductionBonus;
            }
        }
        if (!buffer.equals("")) {
            visibleLines++;
            // The last line does not advance y, because nothing is drawn after it.
            graphics.drawString(buffer, startX + 30, startY - this.scrollOffset2, 0);
        }
        // When the lines are taller than the given height, the offset grows 2 per call and wraps
        // to -30 once it reaches the total text height; otherwise it is held at 0.
        if (visibleLines * lineHeight > height) {
            if (this.scrollOffset2 >= visibleLines * lineHeight) {
                this.scrollOffset2 = -30;
                return;
            }
            this.scrollOffset2 += 2;
        } else {
            this.scrollOffset2 = 0;
        }
    }

    /**
     * Draws the item-use page: the member's sprite, the healing and magic amounts the item would
     * give them, a revive flag, a wrapped description that scrolls, the portrait strip and an
     * optional success box.
     */
    private void drawItemPage(Graphics graphics) {
        int startX;
        int btnTextW;
        Item item = this.usedItem;
        // The same party element is read twice, as PlayerState for its stat values and below as
        // Unit for its images, so it must be castable to both.
        PlayerState selectedUnit = (PlayerState) this.party.unitList.elements[this.unitCursor];
        drawBackground(graphics, true);
        int startX2 = this.panelX;
        int startY2 = this.panelY;
        int panelW = this.panelWidth;

        drawOutlinedTextAnchored(graphics, "使用道具", this.centerX, startY2 + 10,
                0xFFFF00, 0xCC8F33, 17);

        Unit caster = (Unit) this.party.unitList.elements[this.unitCursor];
        drawEffect(graphics, caster.sprite, true, startX2 + 30, startY2 + 115);
        drawImageAt(graphics, caster.portrait, startX2 + 55, startY2 + 52, 0);

        graphics.setColor(0x00FFFF00);
        int textY = startY2 + 90;
        // percentage bonus of the unit's base value plus the flat bonus
        int effectVal = item.lifePercent > 0 ? (selectedUnit.maxLife * item.lifePercent)
                / 100 : 0;
        // Example: maxLife 40 and lifePercent 25 give 40*25/100 = 10, and lifeBonus 30 adds 30 for "生命+40".
        // The line is skipped when the total is not positive.
        if ((effectVal += item.lifeBonus) > 0) {
            graphics.drawString("生命+" + effectVal, startX2 + 60, textY, 0);
            textY += lineHeight;
        }

        // Same rule with maxMagic as the base: maxMagic 80 and magicPercent 50 give 40, then
        // magicBonus is added before the magic line is shown.
        effectVal = item.magicPercent > 0 ? (selectedUnit.maxMagic * item.magicPercent)
                / 100
                : 0;
        if ((effectVal += item.magicBonus) > 0) {
            graphics.drawString("魔法+" + effectVal, startX2 + 60, textY, 0);
            textY += lineHeight;
        }
        // The revive line is drawn at the current y without moving it, since it is the last stat
        // line.
        if (item.revives) {
            graphics.drawString("复活：是", startX2 + 60, textY, 0);
        }
        int lineY = 220;
        drawIcon(graphics, startX2 + 3, 210, 0);
        drawIcon(graphics, ((startX2 + this.panelWidth)
                - arrowImage.getWidth()) - 3, 210, 1);
        graphics.setColor(0x005A4627);
        graphics.fillRect(startX2 + arrowImage.getWidth(),
                210, this.panelWidth - (arrowImage.getWidth() << 1), 2);

        // Height of the description box under the divider at y 210; with panelY 0 and panelHeight
        // 240 it is 20 px.
        int descHeight = (startY2 + this.panelHeight) - 220;
        graphics.setClip(startX2, 210, this.panelWidth, descHeight);
        graphics.setColor(0x00FFFF00);
        String desc = item.description;
        int totalLines = 0;
        // Characters per description line: (176 - 40) / 12 = 11 with the default panel and
        // charWidth 12. charWidth must be non-zero, and the result at least 1, for the slicing
        // loop below to advance.
        int lineChars = (this.panelWidth - 40) / charWidth;

        // The description is cut into fixed-length slices; the last slice takes whatever remains.
        for (int i = 0; i < desc.length(); i += lineChars) {
            String line;
            if (i + lineChars < desc.length()) {
                line = desc.substring(i, i + lineChars);
            } else {
                line = desc.substring(i, desc.length());
            }
            graphics.drawString(line, startX2 + 20, lineY - this.scrollOffset2 - 10, 0);
            lineY += lineHeight;
            totalLines++;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Scroll only when the text overflows the box. Example: 6 lines at lineHeight 16 is 96 px,
        // more than 20, so the offset rises 2 per frame and wraps to -30 once it reaches 96.
        // Otherwise it rests at -3, the field's starting value.
        if (totalLines * lineHeight > descHeight) {
            if (this.scrollOffset2 >= totalLines * lineHeight) {
                this.scrollOffset2 = -30;
            } else {
                this.scrollOffset2 += 2;
            }
        } else {
            this.scrollOffset2 = -3;
        }

        // The strip here is laid out exactly as on the equipment page, using the same offsets and
        // 40 px steps.
        startX = this.panelX;
        int partyCount = this.party.unitList.elements.length;
        if (partyCount == 1) {
            startX += 70;
        } else if (partyCount == 2) {
            startX += 48;
        } else {
            startX += 30;
        }

        drawImageAt(graphics, this.menuImage, startX - 25, startY2 + 33, 0);
        Unit member = null;
        for (int i = this.firstHeroIndex; i < this.listCount; i++) {
            member = (Unit) this.party.unitList.elements[i];
            drawImageAt(graphics, member.avatar, startX, startY2 + 30, 0);
            if (this.unitCursor == i) {
                graphics.setColor(0x00FFFFFF);
                graphics.drawRect(startX, startY2 + 30,
                        member.avatar.getWidth(), member.avatar.getHeight());
            }
            startX += 40;
        }
        drawImageRegion(graphics, this.menuImage, 0, 0, 19, 13, 2,
                startX + 4, startY2 + 33, 0);

        if (this.confirmed) {
            String[] message = new String[]{"使用道具成功！"};
            // Half the width of the seven-character message plus 10; with charWidth 12 that is 42
            // + 10 = 52, so with panelX 0 and width 176 the box starts at 88 - 52 = 36.
            btnTextW = (7 * charWidth >> 1) + 10;
            startX = (this.panelX + (panelW >> 1)) - btnTextW;
            drawBox(graphics, buttonOnImage, message, startX,
                    (startY2 + (this.panelHeight >> 1)) - lineHeight - 5, 10,
                    5, 2376033, 0x00FFFF00, 0);
        }
        drawLeftSoftKey(graphics);
        drawRightSoftKey(graphics);
    }

    /**
     * Draws the shop: a tiled background and frame, then the page picked by shopPage. It finishes
     * by advancing the arrow bob and drawing the soft keys.
     */
    private void drawShop(Graphics graphics) {
        int i;
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The background image is repeated down the screen every lineHeight + 10 pixels.
        for (i = 0; i < GameCanvas.screenHeight; i += lineHeight + 10) {
            graphics.drawImage(backgroundImage, 0, i, 0);
        }

        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Corner icons use indices 0 to 3 (top-left, top-right, bottom-left, bottom-right
        // placements), and the four filled bars join them along the edges.
        drawIcon(graphics, 0, 0, 0);
        drawIcon(graphics, 0, GameCanvas.screenHeight - arrowImage.getHeight(), 2);
        drawIcon(graphics, GameCanvas.screenWidth - 27, 0, 1);
        drawIcon(graphics, GameCanvas.screenWidth - 27, GameCanvas.screenHeight
                - arrowImage.getHeight(), 3);
        graphics.setColor(0x005A4627);
        int iconH = arrowImage.getHeight();
        int iconW = arrowImage.getWidth();
        graphics.fillRect(iconW - 5, 0, GameCanvas.screenWidth - 45, 2);
        graphics.fillRect(iconW - 5, GameCanvas.screenHeight - 2, GameCanvas.screenWidth - 45,
                2);
        graphics.fillRect(0, iconH - 5, 2, (GameCanvas.screenHeight - iconH) + 5);
        graphics.fillRect(GameCanvas.screenWidth - 1, iconH - 5, 2, (GameCanvas.screenHeight - iconH) + 5);

        if (this.shopPage == 0) {
            String[] lines = new String[]{this.scriptText};
            // The title box is centred from half the text length times charWidth, minus 10 for the
            // box padding.
            drawBox(graphics, buttonOnImage, lines, (GameCanvas.screenWidth >> 1)
                    - ((this.scriptText.length() / 2) * charWidth) - 10, 20,
                    10, 10, 2376033, 0x00FFFF00, 0);
            int startX = (GameCanvas.screenWidth >> 1) - (charWidth >> 1);
            int midY = GameCanvas.screenHeight >> 1;
            int startY;
            // The highlighted choice is drawn on buttonOnImage with yellow text, and the other on
            // fontImage with pale text; tradeMode only swaps which one gets each style.
            if (this.tradeMode == 0) {
                startY = midY - (lineHeight << 1);
                lines[0] = "买";
                drawBox(graphics, buttonOnImage, lines, startX - 12, startY, 10, 2,
                        0x00416C9E, 0x00FFFF00, 0);
                startY += lineHeight << 1;
                lines[0] = "卖";
                drawBox(graphics, fontImage, lines, startX - 12, startY, 10, 2,
                        2376033, 0x00FED8A3, 0);
            } else if (this.tradeMode == 1) {
                startY = midY - (lineHeight << 1);
                lines[0] = "买";
                drawBox(graphics, fontImage, lines, startX - 12, startY, 10, 2,
                        2376033, 0x00FED8A3, 0);
                startY += lineHeight << 1;
                lines[0] = "卖";
                drawBox(graphics, buttonOnImage, lines, startX - 12, startY, 10, 2,
                        0x00416C9E, 0x00FFFF00, 0);
            }
        } else if (this.shopPage == 1) {
            byte byteCount;
            drawOutlinedText(graphics, this.scriptText,
                    (GameCanvas.screenWidth >> 1) - ((this.scriptText.length() / 2) * charWidth),
                    10, 0x00FFFF00, 0x00CC8F33);
            // First frame of the buy list: it moves the cursor to the first slot and sets the row
            // bounds. If entryKinds is null, firstRow and rowCount keep their earlier values.
            if (this.scrollPos == -1) {
                this.scrollPos = (byte) 0;
                if (this.entryKinds != null) {
                    byteCount = (byte) this.entryKinds.length;
                    if (byteCount != 0) {
                        this.firstRow = (byte) 0;
                        if (byteCount > 10) {
                            this.rowCount = (byte) 10;
                        } else {
                            this.rowCount = byteCount;
                        }
                    } else {
                        this.rowCount = (byte) 0;
                        this.firstRow = (byte) 0;
                    }
                }
            }
            // Column headings sit at x 0, 80 and 160, matching the name, count and price columns
            // drawn in each row.
            int rowY = 20 + lineHeight;
            String[] headerLabel = new String[]{"物品名称"};
            drawBox(graphics, fontImage, headerLabel, 0, rowY, 5, 5, 0x00416C9E,
                    0x00FED8A3, 0);
            headerLabel[0] = "购买数量";
            drawBox(graphics, fontImage, headerLabel, 80, rowY, 5, 5, 0x00416C9E,
                    0x00FED8A3, 0);
            headerLabel[0] = "买入价格";
            drawBox(graphics, fontImage, headerLabel, 160, rowY, 5, 5, 0x00416C9E,
                    0x00FED8A3, 0);
            rowY += lineHeight;
            graphics.setColor(0x00FFFFFF);
            byteCount = (byte) 0;
            // entries are stored as pairs: kind (0 = item, 1 = equipment) and definition index
            for (i = this.firstRow; i < this.rowCount; i += 2) {
                rowY += lineHeight;
                String entryName = "";
                String entryDescription = "";
                String entryPrice = "";
                // Kind 0 reads from itemDefs and kind 1 from equipDefs, using the index stored in
                // the next slot. Other kinds leave the name, price and owned count blank or
                // unchanged.
                if (this.entryKinds[i] == 0) {
                    Item item = this.itemDefs[this.entryKinds[(i + 1)]];
                    entryName = item.label;
                    entryDescription = item.description;
                    entryPrice = String.valueOf(item.price);
                    // The owned count comes from parallel lists: the item's position in
                    // Unit.goodsList indexes a Byte count in Unit.goodsCounts, and equipment uses
                    // Unit.armsList with Unit.armsCounts. Anything not found counts as 0.
                    int ownerIndex = Unit.goodsList.indexOf(item);
                    if (ownerIndex != -1) {
                        byteCount = ((Byte) Unit.goodsCounts.elements[ownerIndex]).byteValue();
                    } else {
                        byteCount = (byte) 0;
                    }
                } else if (this.entryKinds[i] == 1) {
                    Equipment equip = this.equipDefs[this.entryKinds[(i + 1)]];
                    entryName = equip.label;
                    entryDescription = equip.description;
                    entryPrice = String.valueOf(equip.price);
                    int ownerIndex = Unit.armsList.indexOf(equip);
                    if (ownerIndex != -1) {
                        byteCount = ((Byte) Unit.armsCounts.elements[ownerIndex]).byteValue();
                    } else {
                        byteCount = (byte) 0;
                    }
                }

                // scrollPos is compared with the kind slot i, so only even values land on a row.
                if (i == this.scrollPos) {
                    drawImageAt(graphics, this.highlightImage, 0, rowY + 1, 0);
                    drawImageRegion(graphics, this.highlightImage, 0, 0, 120, 20, 2,
                            120, rowY + 1, 0);

                    drawOutlinedText(graphics, entryName, 10, rowY + 3,
                            0x00FFFF00, 0x00142337);
                    // The two arrows around the count move apart as arrowOffset grows, one drawn
                    // at 80 - offset and the mirrored one at 120 + charWidth + offset.
                    drawImageAt(graphics, this.menuImage, 80 - this.arrowOffset,
                            rowY + 6, 0);
                    // Shows the chosen amount over the total after purchase: owning 3 and choosing
                    // 2 prints " 2/5".
                    drawOutlinedText(graphics,
                            new StringBuffer().append(" ").append(this.entryCounts[i]).append("/")
                                    .append(byteCount + this.entryCounts[i]).toString(),
                            95, rowY + 3, 0x00FFFF00, 0x00142337);
                    drawImageRegion(graphics, this.menuImage, 0, 0, 19, 13, 2,
                            120 + charWidth + this.arrowOffset, rowY + 6, 0);
                    drawOutlinedText(graphics, entryPrice, 175, rowY + 3,
                            0x00FFFF00, 0x00142337);
                    // The highlighted entry also gets an info panel in the bottom 60 px, framed
                    // with stripes, lines and corner icons, and its text clipped to 50 px.
                    int infoY = GameCanvas.screenHeight - 50;
                    drawVerticalStripes(graphics, 0, infoY - 10, GameCanvas.screenWidth, 60);
                    graphics.setColor(0x003F2E15);
                    graphics.drawLine(0, infoY - 10, GameCanvas.screenWidth, infoY - 10);
                    graphics.setColor(0x005A4627);
                    graphics.drawLine(0, (infoY - 10) + 1, GameCanvas.screenWidth,
                            (infoY - 10) + 1);
                    drawIcon(graphics, -2, infoY - 10, 0);
                    drawIcon(graphics, ((GameCanvas.screenWidth
                            - arrowImage.getWidth()) + 2), infoY - 10, 1);
                    drawIcon(graphics, -2, GameCanvas.screenHeight - 20, 2);
                    drawIcon(graphics, (GameCanvas.screenWidth - 26),
                            GameCanvas.screenHeight - 20, 3);
                    graphics.setClip(0, infoY - 10, GameCanvas.screenWidth, 50);

                    if (this.entryKinds[i] == 0) {
                        byte descLines = (byte) 0;
                        graphics.setColor(0x00FFFF00);
                        // Item descriptions are cut into charsPerLine-sized slices, 18 by default.
                        for (int p = 0; p < entryDescription.length(); p += charsPerLine) {
                            String line2;
                            if (p + charsPerLine < entryDescription.length()) {
                                line2 = entryDescription.substring(p, p + charsPerLine);
                            } else {
                                line2 = entryDescription.substring(p,
                                        entryDescription.length());
                            }
                            graphics.drawString(line2, 5, infoY - this.scrollOffset2 - 5, 0);
                            infoY += lineHeight;
                            descLines++;
                        }
                        // Same scroll rule as the item page, measured against the 50 px box: it
                        // rises 2 per frame, wraps to -30, and rests at -3 when the text fits.
                        if (descLines * lineHeight > 50) {
                            if (this.scrollOffset2 >= descLines * lineHeight) {
                                this.scrollOffset2 = -30;
                            } else {
                                this.scrollOffset2 += 2;
                            }
                        } else {
                            this.scrollOffset2 = -3;
                        }
                    } else if (this.entryKinds[i] == 1) {
                        // Equipment rows show their stats instead of a description, fitted to the
                        // same 50 px height.
                        drawEquipStats(graphics,
                                this.equipDefs[this.entryKinds[(i + 1)]], 5, infoY,
                                50);
                    }
                    graphics.setClip(0, 0, GameCanvas.screenWidth,
                            GameCanvas.screenHeight);
                } else {
                    drawOutlinedText(graphics, entryName, 10, rowY + 3,
                            0x00FED8A3, 0x00142337);
                    drawOutlinedText(graphics,
                            new StringBuffer().append(" ").append(this.entryCounts[i])
                                    .append("/")
                                    .append(byteCount + this.entryCounts[i]).toString(),
                            95, rowY + 3, 0x00FED8A3, 0x00142337);
                    drawOutlinedText(graphics, entryPrice, 175, rowY + 3,
                            0x00FED8A3, 0x00142337);
                }
            }

            rowY += lineHeight + 5;
            String[] costLines = new String[2];
            costLines[0] = new StringBuffer().append("所需花费：").append(this.costTotal).toString();
            costLines[1] = new StringBuffer().append("持有金钱：").append(this.gold).toString();
            // The cost box is sized from the gold line and centred on the screen; the last drawBox
            // argument, 1, is the one used for these two-line boxes.
            int costBoxW = costLines[1].length() * charWidth + 10;
            drawBox(graphics, fontImage, costLines, (GameCanvas.screenWidth - costBoxW) >> 1, rowY, 5,
                    5, 0x00416C9E, 0x00FED8A3, 1);
            if (this.inSpecialMode) {
                drawMessageBox(graphics);
            }
        } else if (this.shopPage == 2) {
            // The medicine/equipment tab is highlighted according to which list is active.
            if (this.bagPageA) {
                String[] typeLabel = new String[]{"药品"};
                drawBox(graphics, buttonOnImage, typeLabel, (GameCanvas.screenWidth >> 1)
                        - (charWidth << 2), 10, 5, 2, 0x00416C9E,
                        0x00FFFF00, 0);
                typeLabel[0] = "装备";
                drawBox(graphics, fontImage, typeLabel, (GameCanvas.screenWidth >> 1) + charWidth,
                        10, 5, 2, 2376033, 0x00FED8A3, 0);
            } else if (this.confirmFlag) {
                String[] typeLabel = new String[]{"药品"};
                drawBox(graphics, fontImage, typeLabel, (GameCanvas.screenWidth >> 1)
                        - (charWidth << 2), 10, 5, 2, 2376033, 0x00FED8A3, 0);
                typeLabel[0] = "装备";
                drawBox(graphics, buttonOnImage, typeLabel, (GameCanvas.screenWidth >> 1) + charWidth,
                        10, 5, 2, 0x00416C9E, 0x00FFFF00, 0);
            }

            int rowY = 20 + lineHeight;
            String[] headerLabel = new String[]{"物品名称"};
            drawBox(graphics, fontImage, headerLabel, 0, rowY, 5, 5, 0x00416C9E,
                    0x00FED8A3, 0);
            headerLabel[0] = "卖出数量";
            drawBox(graphics, fontImage, headerLabel, 80, rowY, 5, 5, 0x00416C9E,
                    0x00FED8A3, 0);
            headerLabel[0] = "卖出价格";
            drawBox(graphics, fontImage, headerLabel, 160, rowY, 5, 5, 0x00416C9E,
                    0x00FED8A3, 0);
            rowY += lineHeight;
            if (this.bagPageA) {
                // The list helpers draw their rows and return the y after the last row, which
                // places the income box below them.
                rowY = drawItemList(graphics, 5, rowY);
            } else if (this.confirmFlag) {
                rowY = drawPartList(graphics, 5, rowY);
            }

            rowY += lineHeight + 5;
            String[] costLines = new String[2];
            costLines[0] = new StringBuffer().append("卖出收入：").append(this.bonus).toString();
            costLines[1] = new StringBuffer().append("持有金钱：").append(this.gold).toString();
            int costBoxW = costLines[1].length() * charWidth + 10;
            drawBox(graphics, fontImage, costLines, (GameCanvas.screenWidth - costBoxW) >> 1, rowY, 5,
                    5, 0x00416C9E, 0x00FED8A3, 1);
            if (this.inSpecialMode) {
                drawMessageBox(graphics);
            }
        }

        // The bob offset steps once per shop frame and wraps from 6 back to 0.
        this.arrowOffset++;
        if (this.arrowOffset > 5) {
            this.arrowOffset = (byte) 0;
        }
        drawLeftSoftKey(graphics);
        drawRightSoftKey(graphics);
    }

    /*
     * Draws a fixed-resolution menu screen: bordered message boxes with a Yes/No choice, and scrolling
     * lists of Item and Equipment entries taken from the static lists on Unit, each with a description
     * or stats panel for the selected row. Each list keeps its own cursor plus a visible window
     * [first, end) of at most five rows. The window is set up lazily the first time the list is drawn,
     * when the cursor still holds -1. One scroll counter, scrollOffset2, is shared by every
     * description panel and is advanced by 2 on each draw, so a long description scrolls upward by
     * itself. The replace panel shows one party member's equipment slot, the candidates listed in
     * activeSkills and a result box chosen by two flags.
     */


    /**
     * Static so that other code can draw a box without an instance; widestLine is the index of the
     * line whose length sets the box width, and the caller picks it.
     */
    public static void drawBox(Graphics g, Image img, String[] lines, int x, int y, int padX, int padY, int bgColor, int textColor, int widestLine) {
        g.setColor(bgColor);
        // Width is the character count of the widest line times charWidth, plus padX on both
        // sides. For example, 7 characters at charWidth 12 with padX 10 gives 84 + 20 = 104.
        int w = lines[widestLine].length() * charWidth + (padX << 1);
        int h = lineHeight * lines.length + (padY << 1);
        int pw = img.getWidth();
        int ph = img.getHeight();

        g.fillRect(x, y, w, h);
        g.setColor(0xF9D852);
        g.drawLine(x, y, x + w, y);
        g.drawLine(x, y + h, x + w, y + h);
        g.drawLine(x, y, x, y + h);
        g.drawLine(x + w, y, x + w, y + h);

        // One corner image is reused for all four corners: drawn plain at top-left, then passed to
        // drawImageRegion with transform codes 2, 1 and 3 for the top-right, bottom-left and
        // bottom-right corners.
        drawImageAt(g, img, x, y, 0);
        drawImageRegion(g, img, 0, 0, pw, ph, 2, x + w - pw, y, 0);
        drawImageRegion(g, img, 0, 0, pw, ph, 1, x, y + h - ph, 0);
        drawImageRegion(g, img, 0, 0, pw, ph, 3, x + w - pw, y + h - ph, 0);

        // Lines are drawn in order and y moves down one lineHeight per line; the 2-pixel offset
        // nudges the text down inside the top padding.
        for (int i = 0; i < lines.length; i++) {
            drawOutlinedText(g, lines[i], x + padX, y + padY + 2, textColor, 0x142337);
            y += lineHeight;
        }
    }

    /**
     * Draws a centred, bordered message box that splits messageText into chunks of charsPerLine
     * characters, then adds the Yes and No options below the text.
     */
    private void drawMessageBox(Graphics g) {
        // Despite its name, this counts rows. Integer division gives the full text rows, and 3 is
        // added for the options and rounding. For example, 40 characters at 18 per line gives 2 +
        // 3 = 5 rows, used for 3 text rows plus Yes and No.
        int maxWidth = hintText.length() / charsPerLine;
        int totalHeight = (maxWidth += 3) * lineHeight;
        int y = (screenHeight >> 1) - (totalHeight >> 1);
        int width = screenWidth - 20;

        int centerCol = 10;
        int imgW = arrowImage.getWidth();
        int imgH = arrowImage.getHeight();

        // Draw Box BG & Border
        g.setColor(0x050603);
        // The box is centred vertically on screenHeight; the corner image height is added to
        // totalHeight so that the lower corners sit inside the frame.
        g.fillRect(centerCol, y, width, totalHeight + imgH);

        g.setColor(0x5A4627);
        g.fillRect(centerCol, y, width, 2);
        g.fillRect(centerCol, y + totalHeight + imgH - 2, width, 2);
        g.fillRect(centerCol, y, 2, totalHeight + imgH);
        // The right border is placed from screenWidth rather than from width, 2 pixels inside the
        // 10-pixel margin.
        g.fillRect(screenWidth - 12, y, 2, totalHeight + imgH);

        drawIcon(g, centerCol, y, 0);
        drawIcon(g, width - imgW, y, 1);
        drawIcon(g, centerCol, y + totalHeight, 2);
        drawIcon(g, width - imgW, y + totalHeight, 3);

        // Draw Text
        g.setColor(0xFFFFFF);
        // y is advanced before each draw, so the first text row sits one lineHeight below the top
        // of the box; the last chunk takes the remainder of the string.
        for (int i = 0; i < hintText.length(); i += charsPerLine) {
            y += lineHeight;
            if (i + charsPerLine < hintText.length()) {
                g.drawString(hintText.substring(i, i + charsPerLine), centerX, y, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(hintText.substring(i, hintText.length()), centerX, y, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // Draw Options (Yes/No)
        if (toggleOn) {
            // Exactly one of the two options is yellow; the branches differ only in which option
            // gets 0xFFFF00, chosen by toggleOn.
            y += lineHeight;
            g.setColor(0xFFFF00);
            g.drawString("是", centerX, y, Graphics.TOP | Graphics.HCENTER); // Yes
            y += lineHeight;
            g.setColor(0xFFFFFF);
            g.drawString("否", centerX, y, Graphics.TOP | Graphics.HCENTER); // No
        } else {
            y += lineHeight;
            g.setColor(0xFFFFFF);
            g.drawString("是", centerX, y, Graphics.TOP | Graphics.HCENTER); // Yes
            y += lineHeight;
            g.setColor(0xFFFF00);
            g.drawString("否", centerX, y, Graphics.TOP | Graphics.HCENTER); // No
        }
    }

    /**
     * Draws the visible rows of Unit.goodsList starting one lineHeight below startY and returns
     * the y of the last row drawn; tabIndex is not read. The selected row also gets arrows, a
     * count and a scrolling description panel at the bottom of the screen.
     */
    private int drawItemList(Graphics g, int tabIndex, int startY) {

        // Lazy setup: the window is capped at five rows, so 8 items give rows 0..4 (cursorCol 5)
        // and 3 items give rows 0..2 (cursorCol 3). An empty list leaves an empty window.
        if (selectedItem == -1) {
            selectedItem = 0;
            if (Unit.goodsList != null) {
                if (Unit.goodsList.elements.length != 0) {
                    firstVisibleItem = 0;
                    if (Unit.goodsList.elements.length > 5) {
                        cursorCol = 5;
                    } else {
                        cursorCol = (byte) Unit.goodsList.elements.length;
                    }
                    scrollOffset2 = -3;
                } else {
                    cursorCol = 0;
                    firstVisibleItem = 0;
                }
            }
        }

        int drawY = startY;

        // Only rows inside [firstVisibleItem, cursorCol) are drawn; the index i is also used for
        // buyList and Unit.goodsCounts, so those arrays must be at least as long as the window end.
        for (int i = firstVisibleItem; i < cursorCol; i++) {
            drawY += lineHeight;
            Item item = (Item) Unit.goodsList.elements[i];
            boolean isSelected = (i == selectedItem);

            if (isSelected) {
                drawImageAt(g, highlightImage, 0, drawY + 1, 0);
                drawImageRegion(g, highlightImage, 0, 0, 120, 20, 2, 120, drawY + 1, 0); // Mirror highlight

                // highlightToggle switches the selected row between yellow and magenta; something
                // else flips it between frames to make the row blink.
                int color = highlightToggle ? 0xFFFF00 : 0xFF00FF;
                drawOutlinedText(g, item.label, 2 + 8, drawY + 3, color, 0x142337);
                drawImageAt(g, menuImage, 80 - arrowOffset, drawY + 6, 0);

                // The count is shown as "buyList/goodsCounts" for the same index, which sits between
                // the two arrows.
                drawOutlinedText(g, " " + buyList[i] + "/" + Unit.goodsCounts.elements[i], 80 + 15, drawY + 3, color, 0x142337);

                // The arrows move apart as arrowOffset grows: the left one is drawn at 80 -
                // arrowOffset and the mirrored right one at 120 + charWidth + arrowOffset.
                int cpx = 120 + charWidth + arrowOffset;
                drawImageRegion(g, menuImage, 0, 0, 19, 13, 2, cpx, drawY + 6, 0);
                drawOutlinedText(g, " " + item.sellPrice, 175, drawY + 3, color, 0x142337);

                // Draw Description Panel
                short descY = (short) (screenHeight - 50);
                drawVerticalStripes(g, 0, descY - 10, screenWidth, 60);
                g.setColor(0x3F2E15);
                g.drawLine(0, descY - 10, screenWidth, descY - 10);
                g.setColor(0x5A4627);
                g.drawLine(0, descY - 10 + 1, screenWidth, descY - 10 + 1);

                drawIcon(g, -2, descY - 10, 0);
                drawIcon(g, screenWidth - arrowImage.getWidth() + 2, descY - 10, 1);
                drawIcon(g, -2, screenHeight - 20, 2);
                drawIcon(g, screenWidth - 26, screenHeight - 20, 3);

                g.setColor(0xFFFF00);
                // The clip keeps the description within the 50-pixel strip above the bottom edge;
                // it is reset to the full screen right after, so later drawing is not cut off.
                g.setClip(0, descY - 10, screenWidth, 50);

                byte lineCount = 0;
                String desc = item.description;
                for (int j = 0; j < desc.length(); j += charsPerLine) {
                    int endIdx = (j + charsPerLine < desc.length()) ? j + charsPerLine : desc.length();
                    // Raising scrollOffset2 moves every line up; at the resting -3 the first line
                    // sits 2 pixels below descY.
                    g.drawString(desc.substring(j, endIdx), 5, descY - scrollOffset2 - 5, 0);
                    descY += lineHeight;
                    lineCount++;
                }
                g.setClip(0, 0, screenWidth, screenHeight);

                // Scroll the description when it does not fit
                if (lineCount * lineHeight > 50) {
                    // With lineHeight 16 and 5 lines (80 > 50), the offset climbs by 2 up to 80,
                    // then jumps to -30 so the text comes back in from below.
                    if (scrollOffset2 >= lineCount * lineHeight) scrollOffset2 = -30;
                    else scrollOffset2 += 2;
                } else {
                    scrollOffset2 = -3;
                }
            } else {
                drawOutlinedText(g, item.label, 2 + 8, drawY + 3, 0xFED8A3, 0x142337);
                drawOutlinedText(g, " " + buyList[i] + "/" + Unit.goodsCounts.elements[i], 95, drawY + 3, 0xFED8A3, 0x142337);
                drawOutlinedText(g, " " + item.sellPrice, 175, drawY + 3, 0xFED8A3, 0x142337);
            }
        }
        return drawY;
    }

    /**
     * Equipment counterpart of drawItemList, using Unit.armsList, partCounts and Unit.armsCounts.
     * It shows drawEquipStats in the bottom panel instead of a text description, so scrollOffset2
     * is reset here but never advanced.
     */
    private int drawPartList(Graphics g, int tabIndex, int startY) {

        // Same lazy five-row window setup as the item list, keyed on cursorPart, with cursorRow as
        // the exclusive end.
        if (cursorPart == -1) {
            cursorPart = 0;
            if (Unit.armsList != null) {
                if (Unit.armsList.elements.length != 0) {
                    firstVisiblePart = 0;
                    if (Unit.armsList.elements.length > 5) {
                        cursorRow = 5;
                    } else {
                        cursorRow = (byte) Unit.armsList.elements.length;
                    }
                    scrollOffset2 = -3;
                } else {
                    cursorRow = 0;
                    firstVisiblePart = 0;
                }
            }
        }

        int drawY = startY;

        for (int i = firstVisiblePart; i < cursorRow; i++) {
            drawY += lineHeight;
            Equipment part = (Equipment) Unit.armsList.elements[i];
            boolean isSelected = (i == cursorPart);

            if (isSelected) {
                drawImageAt(g, highlightImage, 0, drawY + 1, 0);
                drawImageRegion(g, highlightImage, 0, 0, 120, 20, 2, 120, drawY + 1, 0);

                int color = highlightToggle ? 0xFFFF00 : 0xFF00FF;
                drawOutlinedText(g, part.label, 2 + 8, drawY + 3, color, 0x142337);
                drawImageAt(g, menuImage, 80 - arrowOffset, drawY + 6, 0);

                // partCounts and Unit.armsCounts are indexed in step with armsList, so all three
                // must cover the visible window.
                drawOutlinedText(g, " " + partCounts[i] + "/" + Unit.armsCounts.elements[i], 80 + 15, drawY + 3, color, 0x142337);

                int cpx = 120 + charWidth + arrowOffset;
                drawImageRegion(g, menuImage, 0, 0, 19, 13, 2, cpx, drawY + 6, 0);
                drawOutlinedText(g, " " + part.sellPrice, 175, drawY + 3, color, 0x142337);

                // Draw Equip Stats Panel
                short statsY = (short) (screenHeight - 50);
                drawVerticalStripes(g, 0, statsY - 10, screenWidth, 60);
                g.setColor(0x3F2E15);
                g.drawLine(0, statsY - 10, screenWidth, statsY - 10);
                g.setColor(0x5A4627);
                g.drawLine(0, statsY - 10 + 1, screenWidth, statsY - 10 + 1);

                drawIcon(g, -2, statsY - 10, 0);
                drawIcon(g, screenWidth - arrowImage.getWidth() + 2, statsY - 10, 1);
                drawIcon(g, -2, screenHeight - 20, 2);
                drawIcon(g, screenWidth - 26, screenHeight - 20, 3);

                // The stats are clipped to the 50-pixel panel; the height 50 is passed on to
                // drawEquipStats as well.
                g.setClip(0, statsY - 10, screenWidth, 50);
                drawEquipStats(g, part, 5, statsY, 50);
                g.setClip(0, 0, screenWidth, screenHeight);
            } else {
                drawOutlinedText(g, part.label, 2 + 8, drawY + 3, 0xFED8A3, 0x142337);
                drawOutlinedText(g, " " + partCounts[i] + "/" + Unit.armsCounts.elements[i], 95, drawY + 3, 0xFED8A3, 0x142337);
                drawOutlinedText(g, " " + part.sellPrice, 175, drawY + 3, 0xFED8A3, 0x142337);
            }
        }
        return drawY;
    }

    /**
     * Panel-layout version of the item list: rows sit 20 pixels apart from startY + 60, each on a
     * cursor frame. The selected row also drives a clipped, self-scrolling description below row
     * area, and a scroll arrow appears when the list is longer than five.
     */
    private void drawItemDetail(Graphics g, int startX, int startY) {
        // Initialization logic
        if (selectedItem == -1) {
            selectedItem = 0;
            if (Unit.goodsList != null) {
                if (Unit.goodsList.elements.length != 0) {
                    firstVisibleItem = 0;
                    if (Unit.goodsList.elements.length > 5) cursorCol = 5;
                    else cursorCol = (byte) Unit.goodsList.elements.length;
                    scrollOffset2 = -3;
                } else {
                    cursorCol = 0;
                    firstVisibleItem = 0;
                }
            }
        }

        // cursorImages[2] frames the selected row and cursorImages[1] frames the others; row y is
        // (index - firstVisibleItem) * 20 past startY + 60, so the first visible row always lands
        // at the top.
        for (int i = firstVisibleItem; i < cursorCol; i++) {
            Item item = (Item) Unit.goodsList.elements[i];
            boolean isSelected = (i == selectedItem);

            if (isSelected) {
                // Selected entry frame
                drawImageFrame(g, cursorImages[2], startX + 6, startY + 60 + (selectedItem - firstVisibleItem) * 20);

                // Use Outlined Text for Selected State
                drawOutlinedTextAnchored(g, item.label + "X" + Unit.goodsCounts.elements[selectedItem],
                    centerX, startY + 62 + (selectedItem - firstVisibleItem) * 20,
                    0xFFFF00, 0x142337, Graphics.TOP | Graphics.HCENTER);

                // The description top is fixed at 170 + lineHeight and does not depend on startY.
                // With lineHeight 16 it is 186.
                short descTop = (short) (170 + lineHeight);

                // Draw Corner Icons
                drawIcon(g, startX + 3, descTop - 10, 0);
                drawIcon(g, startX + panelWidth - arrowImage.getWidth() - 3, descTop - 10, 1);

                // Draw Divider
                g.setColor(0x5A4627);
                g.fillRect(startX + arrowImage.getWidth(), descTop - 10, panelWidth - (arrowImage.getWidth() << 1), 2);

                // Description Text Area
                int descHeight = startY + panelHeight - descTop;
                g.setClip(startX, descTop - 5, panelWidth, descHeight);
                g.setColor(0xFFFF00);

                byte lineCount = 0;
                String desc = item.description;
                // This local width shadows the static charsPerLine and fits the panel minus 40
                // pixels of margin. With panelWidth 176 and charWidth 12 it gives 136 / 12 = 11
                // characters. charWidth must be nonzero here because it is the divisor.
                int charsPerLine = (panelWidth - 40) / charWidth;

                for (int j = 0; j < desc.length(); j += charsPerLine) {
                    int endIdx = (j + charsPerLine < desc.length()) ? j + charsPerLine : desc.length();
                    g.drawString(desc.substring(j, endIdx), startX + 20, descTop - scrollOffset2 - 10, 0);
                    descTop += lineHeight;
                    lineCount++;
                }
                g.setClip(0, 0, screenWidth, screenHeight);

                // descHeight is the space left under descTop. With startY 0, panelHeight 240 and
                // descTop 186 it is 54, so a description longer than 54 pixels scrolls in the same
                // loop as the list view.
                if (lineCount * lineHeight > descHeight) {
                    if (scrollOffset2 >= lineCount * lineHeight) scrollOffset2 = -30;
                    else scrollOffset2 += 2;
                } else {
                    scrollOffset2 = -3;
                }

            } else {
                // Draw Normal Item (Using Frame 1)
                drawImageFrame(g, cursorImages[1], startX + 6, startY + 60 + (i - firstVisibleItem) * 20);
                drawOutlinedTextAnchored(g, item.label + "X" + Unit.goodsCounts.elements[i],
                    centerX, startY + 62 + (i - firstVisibleItem) * 20,
                    0xFED8A3, 0x142337, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // Draw scroll arrows if there are more items
        if (Unit.goodsList.elements.length > 5) {
            // Transform code 6 is used while items remain below the cursor, and 5 once the cursor
            // reaches the last item.
            if (selectedItem < Unit.goodsList.elements.length - 1) {
                drawImageRegion(g, menuImage, 0, 0, 19, 13, 6, panelX + panelWidth - 20, startY + 160, 0);
            } else {
                drawImageRegion(g, menuImage, 0, 0, 19, 13, 5, panelX + panelWidth - 20, startY + 160, 0);
            }
        }
    }

    /**
     * Equipment version of drawItemDetail. It reads Unit.armsList and Unit.armsCounts with
     * cursorPart, firstVisiblePart and cursorRow, and shows the part's description instead of its
     * stats.
     */
    private void drawPartDetail(Graphics g, int startX, int startY) {
        // Same as drawItemDetail but for armsList/armsCounts
        if (cursorPart == -1) {
            cursorPart = 0;
            if (Unit.armsList != null) {
                if (Unit.armsList.elements.length != 0) {
                    firstVisiblePart = 0;
                    if (Unit.armsList.elements.length > 5) cursorRow = 5;
                    else cursorRow = (byte) Unit.armsList.elements.length;
                    scrollOffset2 = -3;
                } else {
                    cursorRow = 0;
                    firstVisiblePart = 0;
                }
            }
        }

        // Unlike drawPartList, this view scrolls the description text, so scrollOffset2 is
        // advanced here as well.
        for (int i = firstVisiblePart; i < cursorRow; i++) {
            Equipment part = (Equipment) Unit.armsList.elements[i];
            boolean isSelected = (i == cursorPart);

            if (isSelected) {
                drawImageFrame(g, cursorImages[2], startX + 6, startY + 60 + (cursorPart - firstVisiblePart) * 20);
                drawOutlinedTextAnchored(g, part.label + "X" + Unit.armsCounts.elements[cursorPart],
                    centerX, startY + 62 + (cursorPart - firstVisiblePart) * 20,
                    0xFFFF00, 0x142337, Graphics.TOP | Graphics.HCENTER);

                short descTop = (short) (170 + lineHeight);
                drawIcon(g, startX + 3, descTop - 10, 0);
                drawIcon(g, startX + panelWidth - arrowImage.getWidth() - 3, descTop - 10, 1);

                g.setColor(0x5A4627);
                g.fillRect(startX + arrowImage.getWidth(), descTop - 10, panelWidth - (arrowImage.getWidth() << 1), 2);

                int descHeight = startY + panelHeight - descTop;
                g.setClip(startX, descTop - 5, panelWidth, descHeight);
                g.setColor(0xFFFF00);

                byte lineCount = 0;
                String desc = part.description;
                // Same per-panel line width as in drawItemDetail: (panelWidth - 40) / charWidth
                // characters.
                int charsPerLine = (panelWidth - 40) / charWidth;

                for (int j = 0; j < desc.length(); j += charsPerLine) {
                    int endIdx = (j + charsPerLine < desc.length()) ? j + charsPerLine : desc.length();
                    g.drawString(desc.substring(j, endIdx), startX + 20, descTop - scrollOffset2 - 10, 0);
                    descTop += lineHeight;
                    lineCount++;
                }
                g.setClip(0, 0, screenWidth, screenHeight);

                // The scroll wrap rule is the same as for items: climb by 2 until the text height
                // is passed, then restart at -30. When the text fits, the offset rests at -3.
                if (lineCount * lineHeight > descHeight) {
                    if (scrollOffset2 >= lineCount * lineHeight) scrollOffset2 = -30;
                    else scrollOffset2 += 2;
                } else {
                    scrollOffset2 = -3;
                }
            } else {
                drawImageFrame(g, cursorImages[1], startX + 6, startY + 60 + (i - firstVisiblePart) * 20);
                drawOutlinedTextAnchored(g, part.label + "X" + Unit.armsCounts.elements[i],
                    centerX, startY + 62 + (i - firstVisiblePart) * 20,
                    0xFED8A3, 0x142337, Graphics.TOP | Graphics.HCENTER);
            }
        }

        if (Unit.armsList.elements.length > 5) {
            if (cursorPart < Unit.armsList.elements.length - 1) {
                drawImageRegion(g, menuImage, 0, 0, 19, 13, 6, panelX + panelWidth - 20, startY + 160, 0);
            } else {
                drawImageRegion(g, menuImage, 0, 0, 19, 13, 5, panelX + panelWidth - 20, startY + 160, 0);
            }
        }
    }

    /**
     * Shows the equipment slot chosen by equipCursor for party member unitCursor: the header, the
     * item now in that slot and a scrolling window of candidates. It adds a stats panel for the
     * candidate under the cursor, an optional result box and both soft keys.
     */
    private void drawReplacePanel(Graphics g) {
        drawBackground(g, true);
        int startX = panelX;
        int startY = panelY;
        int w = panelWidth;

        // Header: "Replace [Slot Name]"
        drawOutlinedTextAnchored(g, "\u66ff\u6362" + equipLabels[equipCursor],
            centerX, startY + 10,
            0xFFFF00, 0xCC8F33, Graphics.TOP | Graphics.HCENTER);

        // Show current equipped item for this slot
        Unit u = (Unit) party.unitList.elements[unitCursor];
        // equipCursor indexes both the unit's equipment array and the five equipLabels, so it must
        // stay within 0..4. An empty slot is null, in which case no current label is drawn.
        Equipment current = u.equipment[equipCursor];
        if (current != null) {
            // Centres the label within the panel. For example, with w 176, 4 characters and
            // charWidth 12, x = 88 - 24 = 64.
            drawOutlinedText(g, current.label,
                startX + (w >> 1) - (current.label.length() * charWidth >> 1),
                startY + 35, 0xFFFF00, 0x142337);
        }

        // List available equipment in inventory (armsList)
        for (int i = firstVisibleSlot; i < pageEnd; i++) {
            // activeSkills holds boxed Byte indices into Unit.armsList, so the candidate list
            // refers to inventory entries instead of copying them; armsCounts is read with the
            // same index.
            byte equipIdx = ((Byte) activeSkills.elements[i]).byteValue(); // This holds the index of the item in armsList
            Equipment item = (Equipment) Unit.armsList.elements[equipIdx];

            if (i == cursor) {
                 drawImageFrame(g, cursorImages[2], startX + 6, startY + 60 + (cursor - firstVisibleSlot) * 20);
                 drawOutlinedTextAnchored(g, item.label + "X" + Unit.armsCounts.elements[equipIdx],
                    centerX, startY + 62 + (cursor - firstVisibleSlot) * 20,
                    0xFFFF00, 0x142337, Graphics.TOP | Graphics.HCENTER);

                 // Show detailed stats of the item being looked at
                 drawIcon(g, startX + 3, 210, 0);
                 drawIcon(g, startX + w - arrowImage.getWidth() - 3, 210, 1);
                 g.setColor(0x5A4627);
                 g.fillRect(startX + arrowImage.getWidth(), 210, w - (arrowImage.getWidth() << 1), 2);

                 // The stats panel starts at the fixed y values 210 and 220 rather than relative
                 // to startY. With startY 0 and panelHeight 240, statsHeight is 20.
                 int statsHeight = startY + panelHeight - 220;
                 g.setClip(startX, 210, w, statsHeight);
                 drawEquipStats(g, item, startX, 220, statsHeight);
                 g.setClip(0, 0, screenWidth, screenHeight);
            } else {
                drawImageFrame(g, cursorImages[1], startX + 6, startY + 60 + (i - firstVisibleSlot) * 20);
                drawOutlinedTextAnchored(g, item.label + "X" + Unit.armsCounts.elements[equipIdx],
                    centerX, startY + 62 + (i - firstVisibleSlot) * 20,
                    0xFED8A3, 0x142337, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // battleReady is tested first, so when both flags are set, the first message box wins.
        if (battleReady) {
            String[] msg = {"\u66ff\u6362\u88c5\u5907\u6210\u529f\uff01"}; // Equipment Replaced Successfully!
            // This is half of the width drawBox will compute: the message is 7 characters, so 7 *
            // charWidth + 2 * 10 padding. Subtracting it from the panel centre centres the box; at
            // charWidth 12 the half-width is 52 and the box starts at x 36.
            int w_box = (7 * charWidth >> 1) + 10;
            int x_box = panelX + (w >> 1) - w_box;
            drawBox(g, buttonOnImage, msg, x_box, startY + (panelHeight >> 1) - lineHeight - 5, 10, 5, 0x244161, 0xFFFF00, 0);
        } else if (battleStarted) {
            String[] msg = {"\u66ff\u6362\u88c5\u5907\u5931\u8d25\uff01"}; // Equip Replace Failed!
            int w_box = (7 * charWidth >> 1) + 10;
            int x_box = panelX + (w >> 1) - w_box;
            drawBox(g, buttonOnImage, msg, x_box, startY + (panelHeight >> 1) - lineHeight - 5, 10, 5, 0x244161, 0xFFFF00, 0);
        }

        // The soft keys are drawn last so they stay on top of the list and any result box.
        drawLeftSoftKey(g);
        drawRightSoftKey(g);
    }

    /*
     * Draws the game's menu screens onto a MIDP Canvas: a three-slot save/load list, a scrolling about
     * page, a scrolling help page, a settings page with volume bars, and the actor layer of the map
     * view. Each menu painter first calls drawBackground and then lays its content out from the shared
     * panel fields panelX, panelY, panelWidth, panelHeight and centerX. The about and help pages share
     * scrollY, clip drawing to the panel body, change scrollY by 10 while painting when isActionKey
     * reports 1 or 6, and then restore the full-screen clip. Sprite painting walks actorList twice so
     * that kind-7 actors land on top, then draws the player and baseActor according to soundOn,
     * gameState, bonusA and bonusB.
     */

    /**
     * Stacks three 52-pixel slot boxes on a 58-pixel pitch starting 40 pixels below the panel top,
     * so with panelY 0 the boxes begin at y 40, 98 and 156. The title is drawn only when
     * archiveShown or detailOpen is set, and archiveShown wins if both are.
     */
    private void paintSaveSlots(final Graphics graphics) {
        drawBackground(graphics, true);
        final int panelX = this.panelX;
        int panelY = this.panelY;
        final int panelWidth = this.panelWidth;
        if (archiveShown) {
            drawOutlinedTextAnchored(graphics, "\u6e38\u620f\u5b58\u6863", centerX, panelY + 10, 0xffff00, 0xcc8f33, 0x11);
        } else if (isQuestPanelOpen) {
            drawOutlinedTextAnchored(graphics, "\u6e38\u620f\u8bfb\u6863", centerX, panelY + 10, 0xffff00, 0xcc8f33, 0x11);
        }
        panelY += 40;
        int n = 0;
        int n2 = 0;
        for (int i = 1; i <= 3; ++i) {
            int textColor;
            int n3;
            // the selected slot is framed in white
            if (i == tabIndex) {
                textColor = 0xffff00;
                n3 = -1;
            } else {
                textColor = 0xfed8a3;
                n3 = 0;
            }
            // Graphics.setColor ignores the top byte, so -1 gives white and 0 gives black.
            graphics.setColor(n3);
            graphics.drawRect(panelX + 10, panelY, panelWidth - 20, 52);
            if (slotIcons[i - 1] != null) {
                graphics.drawImage(slotIcons[i - 1], panelX + 12, panelY + 2, 0);
                drawOutlinedText(graphics, new StringBuffer().append("\u7ea7\u522b\uff1a").append(slotLevels[i - 1]).toString(), panelX + 72, panelY + 10, textColor, 0x142337);
            } else {
                drawOutlinedText(graphics, "\u7ea7\u522b\uff1a--", panelX + 72, panelY + 10, textColor, 0x142337);
                // An empty slot has no icon, so its icon box is filled in the frame colour to show
                // a solid square.
                graphics.setColor(n3);
                graphics.fillRect(panelX + 12, panelY + 2, 48, 48);
            }
            graphics.setColor(n3);
            graphics.drawRect(panelX + 12, panelY + 2, 48, 48);
            // The slot's second text line sits one lineHeight below the level line.
            drawOutlinedText(graphics, choiceTexts[i - 1], panelX + 72, panelY + lineHeight + 10, textColor, 0x142337);
            panelY += 58;
        }
        drawLeftSoftKey(graphics);
        drawRightSoftKey(graphics);
    }
    /**
     * Renders the about page, word-wrapping GameText.aboutText into pixel-limited lines on first
     * use.
     */
    private void paintAbout(final Graphics graphics) {
        drawBackground(graphics, true);
        // The wrapped lines are cached, so a later change to the font or text is not picked up
        // while aboutLines stays set.
        if (aboutLines == null) {
            // wrap the about text at line breaks and at 150 pixels
            final String s = GameText.aboutText;
            final Font font = this.font;
            final int n = 10;
            final int n2 = 150;
            final Vector<String> vector = new Vector<String>();
            int n3 = 0;
            final int length = s.length();
            while (n3 < length) {
                // A newline at the start of the remaining text produces an empty line.
                if (s.charAt(n3) == '\n') {
                    vector.addElement("");
                    n3++;
                    continue;
                }
                int n4 = 0;
                // Grows the candidate length n5 from 1 and stops at a newline, which is consumed
                // but not kept, or when n5+1 characters would be wider than 150 pixels. For
                // example, if 12 characters measure 148 and 13 measure 155, a 12-character line is
                // emitted. At least one character is always taken.
                for (int n5 = 1; n3 + n5 < length; ++n5) {
                    if (s.charAt(n3 + n5) == '\n') {
                        vector.addElement(s.substring(n3, n3 + n5));
                        n3 += n5 + 1;
                        n4 = 1;
                        break;
                    }
                    if (font.charsWidth(s.toCharArray(), n3, n5 + 1) > n2) {
                        vector.addElement(s.substring(n3, n3 + n5));
                        n3 += n5;
                        n4 = 1;
                        break;
                    }
                }
                // No newline or width break was found, so the rest of the text becomes the last
                // line.
                if (n4 == 0) {
                    vector.addElement(s.substring(n3));
                    break;
                }
            }
            final int size = vector.size();
            final String[] aboutLines = new String[size];
            for (int j = 0; j < size; ++j) {
                aboutLines[j] = vector.elementAt(j);
            }
            this.aboutLines = aboutLines;
        }
        final int panelX = this.panelX;
        final int panelY = this.panelY;
        final int panelWidth = this.panelWidth;
        drawOutlinedTextAnchored(graphics, "\u6e38\u620f\u5173\u4e8e", centerX, panelY + 10, 0xffff00, 0xcc8f33, 0x11);
        graphics.setColor(-1);
        drawRightSoftKey(graphics);
        // The first baseline is moved by scrollY, which is zero or negative, so the lines slide
        // upward as the page scrolls.
        int n11 = panelY + 40 + scrollY;
        // Lines are clipped to the panel body, which starts 40 pixels below the top and is
        // panelHeight minus 60 tall.
        graphics.setClip(panelX, panelY + 40, panelWidth, this.panelHeight - 60);
        byte b = 0;
        for (int k = 0; k < aboutLines.length; ++k) {
            graphics.drawString(aboutLines[k], centerX, n11, 0x11);
            n11 += lineHeight;
            ++b;
        }
        // scroll arrows
        if (scrollY < 0) {
            // The upper arrow shows only after scrolling down, and isActionKey(1) moves the page
            // back by 10.
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 5, (panelX + 158), (panelY + 50), 0);
            if (isActionKey(1)) {
                this.scrollY += 10;
            }
        }
        // The lower arrow shows while text remains below the visible area. With 20 lines of 16
        // pixels and a 180-pixel body, it shows while scrollY is above -140, so 10-pixel steps
        // stop exactly there. When the text fits, the limit is positive and the arrow never shows.
        if (scrollY > -(b * lineHeight - (this.panelHeight - 60))) {
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 6, (panelX + 158), (panelY + 180), 0);
            if (isActionKey(6)) {
                this.scrollY -= 10;
            }
        }
        // Restores the full-screen clip so later drawing is not cut to the panel.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    /**
     * Renders the help page, splitting each helpTexts entry into fixed-length character chunks
     * instead of measuring pixels, with the same clipping and scroll limits as the about page.
     */
    private void paintHelp(final Graphics graphics) {
        drawBackground(graphics, true);
        final int panelX = this.panelX;
        int panelY = this.panelY;
        final int panelWidth = this.panelWidth;
        drawOutlinedTextAnchored(graphics, "\u6e38\u620f\u5e2e\u52a9", centerX, panelY + 10, 0xffff00, 0xcc8f33, 0x11);
        graphics.setColor(-1);
        drawRightSoftKey(graphics);
        panelY = this.panelY + 40 + scrollY;
        // characters per line
        final int n = (panelWidth - 30) / charWidth;
        int n2 = 0;
        graphics.setClip(panelX, this.panelY + 40, panelWidth, this.panelHeight - 60);
        byte b = 0;
        for (int i = 0; i < helpTexts.length; ++i) {
            final String s = helpTexts[i];
            for (int j = 0; j < s.length(); j += n) {
                n2 = 0;
                // The last chunk of each entry is cut at the string's end.
                final int n3 = (j + n < s.length()) ? (j + n) : s.length();
                final String substring = s.substring(j, n3);
                graphics.drawString(substring, centerX, panelY, 0x11);
                panelY += lineHeight;
                ++b;
            }
        }
        if (scrollY < 0) {
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 5, (panelX + 158), (this.panelY + 50), 0);
            if (isActionKey(1)) {
                this.scrollY += 10;
            }
        }
        if (scrollY > -(b * lineHeight - (this.panelHeight - 60))) {
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 6, (panelX + 158), (this.panelY + 180), 0);
            if (isActionKey(6)) {
                this.scrollY -= 10;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    /**
     * The soft keys sit in the bottom 24 pixels, in the left and right corners.
     */
    public static void drawLeftSoftKey(final Graphics graphics) {
        drawImageAt(graphics, okImage, 0, screenHeight - 24, 0);
    }
    public static void drawRightSoftKey(final Graphics graphics) {
        drawImageAt(graphics, exitImage, screenWidth - 24, screenHeight - 24, 0);
    }
    /**
     * Draws the music and effects rows, each with an icon and a column of rising bars showing its
     * volume, and marks the focused row.
     */
    private void paintSettings(final Graphics graphics) {
        drawBackground(graphics, true);
        final int panelY = this.panelY;
        drawOutlinedTextAnchored(graphics, "\u6e38\u620f\u8bbe\u7f6e", centerX, panelY + 10, 0xffff00, 0xcc8f33, 0x11);
        // Images load on the first settings paint, and menuImage is loaded here only if it is
        // still null at that point.
        if (musicIcon == null) {
            musicIcon = loadImage("/music");
            if (menuImage == null) {
                menuImage = loadImage("/menu-4");
            }
        }
        // With a height of 240, the music row is at y 70 and the effects row 80 pixels lower, at
        // 150.
        int rowY = (screenHeight >> 1) - 50;
        final int iconX = (screenWidth - musicIcon.getWidth()) >> 1;
        drawOutlinedText(graphics, "\u97f3\u4e50\uff1a", centerX - 30, rowY - lineHeight - 10, 0xffff00, 0xcc8f33);
        if (optionFocus == 0) {
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 2, centerX - 50, rowY - 26, 0);
        }
        graphics.drawImage(musicIcon, iconX, rowY - 5, 0);
        graphics.setColor(65280);
        // one rising bar per ten volume points
        final int musicBars = soundPlayer.volumeLevel / 10;
        for (int i = 0; i < musicBars; ++i) {
            graphics.fillRect(iconX + 33 + i * 9, rowY + 39 - (i << 2), 6, i + 1 << 2);
        }
        rowY += 80;
        drawOutlinedText(graphics, "\u97f3\u6548\uff1a", centerX - 30, rowY - lineHeight - 10, 0xffff00, 0xcc8f33);
        if (optionFocus == 1) {
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 2, centerX - 50, rowY - 26, 0);
        }
        graphics.drawImage(musicIcon, iconX, rowY - 5, 0);
        graphics.setColor(65280);
        final int sfxBars = sfxVolume / 10;
        for (int i = 0; i < sfxBars; ++i) {
            graphics.fillRect(iconX + 33 + i * 9, rowY + 39 - (i << 2), 6, i + 1 << 2);
        }
        drawLeftSoftKey(graphics);
    }
    /**
     * Draws arrowImage whole for mode 0 and through drawImageRegion with arguments 2, 1 and 3 for
     * modes 1, 2 and 3. Any other mode draws nothing, and drawImageAligned applies the same
     * mapping to any image.
     */
    public static void drawIcon(final Graphics graphics, final int n, final int n2, final int n3) {
        final int width = arrowImage.getWidth();
        final int height = arrowImage.getHeight();
        if (n3 == 0) {
            drawImageAt(graphics, arrowImage, n, n2, 0);
        } else if (n3 == 1) {
            drawImageRegion(graphics, arrowImage, 0, 0, width, height, 2, n, n2, 0);
        } else if (n3 == 2) {
            drawImageRegion(graphics, arrowImage, 0, 0, width, height, 1, n, n2, 0);
        } else if (n3 == 3) {
            drawImageRegion(graphics, arrowImage, 0, 0, width, height, 3, n, n2, 0);
        }
    }
    public static void drawImageAligned(final Graphics graphics, final Image image, final int n, final int n2, final int n3) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        if (n3 == 0) {
            drawImageAt(graphics, image, n, n2, 0);
        } else if (n3 == 1) {
            drawImageRegion(graphics, image, 0, 0, width, height, 2, n, n2, 0);
        } else if (n3 == 2) {
            drawImageRegion(graphics, image, 0, 0, width, height, 1, n, n2, 0);
        } else if (n3 == 3) {
            drawImageRegion(graphics, image, 0, 0, width, height, 3, n, n2, 0);
        }
    }
    /**
     * Delegates to the static tileMap, which must be set before this runs.
     */
    private static void paintHud(final Graphics graphics) {
        tileMap.draw(graphics);
    }
    /**
     * Draws the actors in the camera frame, with b passed through to drawPlayer.
     */
    private void paintSprites(final Graphics graphics, final boolean b) {
        for (int i = 0; i < this.actorList.elements.length; ++i) {
            final Actor actor = (Actor) this.actorList.elements[i];
            if (actor.enabled && actor.kind != 7) {
                // With soundOn, the first pass skips the player except in gameState 8 or 12 with
                // bonusB 0.
                if (GameCanvas.soundOn && actor == GameCanvas.player) {
                    if ((GameCanvas.gameState == GS_SHOW_MESSAGE || GameCanvas.gameState == 12) && this.bonusB == 0) {
                        // The player is drawn with its stage temporarily set to pendingList, and
                        // afterwards stage is left at mapSprites rather than at its earlier value.
                        GameCanvas.player.stage = this.pendingList;
                        drawPlayer(graphics, actor, b, GameCanvas.cameraX, GameCanvas.cameraY, 0);
                        GameCanvas.player.stage = this.mapSprites;
                    }
                } else {
                    drawPlayer(graphics, actor, b, GameCanvas.cameraX, GameCanvas.cameraY, 0);
                }
            }
        }
        // kind 7 is drawn on top of the others
        for (int j = 0; j < this.actorList.elements.length; ++j) {
            final Actor actor = (Actor) this.actorList.elements[j];
            if (actor.kind == 7 && actor.enabled) {
                drawPlayer(graphics, actor, b, GameCanvas.cameraX, GameCanvas.cameraY, 0);
            }
        }
        // With soundOn, the player is drawn after every other actor: in states 8 and 12 only when
        // bonusB is 1, otherwise whenever player is set.
        if (GameCanvas.soundOn) {
            if (GameCanvas.gameState == GS_SHOW_MESSAGE || GameCanvas.gameState == 12) {
                if (this.bonusB == 1 && GameCanvas.player != null) {
                    drawPlayer(graphics, GameCanvas.player, b, GameCanvas.cameraX, GameCanvas.cameraY, 0);
                    if (GameCanvas.bonusA == 1) {
                        // baseActor is drawn at the player's start position offset by the camera,
                        // 10 pixels lower.
                        drawPlayer(graphics, this.baseActor, b, GameCanvas.player.pixelX + GameCanvas.cameraX, GameCanvas.player.pixelY + GameCanvas.cameraY + 10, 0);
                        // Once baseActor is blocked, bonusA becomes 2, which ends this overlay.
                        // The player's current stage is saved in pendingList for the first pass,
                        // and stage is replaced by mapSprites.
                        if (this.baseActor.blocked) {
                            GameCanvas.bonusA = 2;
                            this.pendingList = GameCanvas.player.stage;
                            GameCanvas.player.stage = this.mapSprites;
                        }
                    }
                }
            } else if (GameCanvas.player != null) {
                drawPlayer(graphics, GameCanvas.player, b, GameCanvas.cameraX, GameCanvas.cameraY, 0);
                if (GameCanvas.bonusA == 1) {
                    drawPlayer(graphics, this.baseActor, b, GameCanvas.player.pixelX + GameCanvas.cameraX, GameCanvas.player.pixelY + GameCanvas.cameraY + 10, 0);
                    if (this.baseActor.blocked) {
                        GameCanvas.bonusA = 2;
                        this.pendingList = GameCanvas.player.stage;
                        GameCanvas.player.stage = this.mapSprites;
                    }
                }
            }
        }
        // The map name is printed at (2, 2) only in camera mode 0.
        if (this.cameraMode2 == 0) {
            drawOutlinedText(graphics, GameCanvas.tileMap.mapName, 2, 2, 0xffff00, 0xcc8f33);
        }
    }

    /*
     * Plays the game's scripted scenes on a MIDP canvas, one frame at a time. The current script is a
     * Cell whose grid holds one row per step: subState picks the kind of step, and the row's later
     * columns are that step's parameters. drawScene is called with each frame's Graphics and does one
     * of three things: it draws the step, updates state for it, or moves the script on by incrementing
     * scriptIndex and clearing stepDone. Setting up the next row is left to other code. The steps
     * share the canvas's fields: the typewriter counters charIndex and scrollOffset, the camera
     * offsets, the switch and variable tables, and the actor list that several steps search by id.
     */


    // Runs one step of the current scene script; finished steps advance scriptIndex.
    public final void drawScene(Graphics gfx) {
        // Steps that finish on their first frame break out of the switch and reach the shared
        // advance at the end. Steps that last several frames return, and advance themselves only
        // when their condition holds.
        switch(this.subState) {
            case 1:
                // Wait step: counts calls until the count in column 1 is reached, so a value of 10
                // holds the script for ten frames.
                ++this.scrollTick;
                if (this.scrollTick >= this.currentScene.grid[this.scriptIndex][1]) {
                    ++this.scriptIndex;
                    this.stepDone = false;
                    this.scrollTick = (byte)0;
                    return;
                }

                return;
            case 2:
                // Plain dialog step, with colour and layout from columns 3 to 5. It only types the
                // text out and never advances scriptIndex itself.
                drawDialogBox(gfx, this.dialogText, this.currentScene.grid[this.scriptIndex][3], this.currentScene.grid[this.scriptIndex][4], this.currentScene.grid[this.scriptIndex][5], this.charIndex);
                if (this.charIndex < this.scrollOffset) {
                    ++this.charIndex;
                }

                return;
            // Dialog box with a portrait. Column 2 is the style, column 3 the text colour and
            // column 4 the portrait frame.
            case 3: {
                String text = this.dialogText;
                short style = this.currentScene.grid[this.scriptIndex][2];
                short color = this.currentScene.grid[this.scriptIndex][3];
                short frame = this.currentScene.grid[this.scriptIndex][4];
                short shown = this.charIndex;
                // The box's bottom edge starts at mid-screen. With lineHeight 16 the box is 2 * 16
                // + 20 = 52 tall. Styles below 6 move the bottom to 120 + 52 + 30 = 202 to leave
                // room for the portrait above; other styles move it to 150.
                int boxY = screenHeight >> 1;
                int boxH = 2 * lineHeight + 20;
                if (style < 6) {
                    boxY += boxH + 30;
                    // Places the portrait so it sits above the box, using
                    // activeDialog.layer2[0][3] for its height and the negated layer2[0][0] as its
                    // x.
                    int spriteY = boxY - this.activeDialog.layer2[0][3] - boxH;
                    this.drawAnimatedSprite(gfx, frame, -this.activeDialog.layer2[0][0], spriteY, false);
                } else {
                    boxY += 30;
                }

                // Clips to the box so the tiled background can't spill past it, then restores the
                // full-screen clip for the rest of the frame.
                gfx.setClip(0, boxY - boxH, screenWidth, boxH);

                for(int y = boxY - boxH; y < boxY; y += backgroundImage.getHeight()) {
                    gfx.drawImage(backgroundImage, 0, y, 0);
                }

                gfx.setClip(0, 0, screenWidth, screenHeight);
                // Draws a two-pixel border on all four sides, then the corner icons: indices 0 and
                // 2 go on the left, 1 and 3 on the right, top before bottom.
                gfx.setColor(5916199);
                gfx.fillRect(0, boxY - boxH, screenWidth, 2);
                gfx.fillRect(0, boxY - 2, screenWidth, 2);
                gfx.fillRect(0, boxY - boxH, 2, boxH);
                gfx.fillRect(screenWidth - 2, boxY - boxH, 2, boxH);
                drawIcon(gfx, 0, boxY - boxH, 0);
                drawIcon(gfx, 0, boxY - 22, 2);
                drawIcon(gfx, screenWidth - 27, boxY - boxH, 1);
                drawIcon(gfx, screenWidth - 27, boxY - 22, 3);
                gfx.setColor(this.palette[color]);
                int textY = boxY - boxH + 10;

                // Cuts the shown part into rows of charsPerLine. The loop runs while pos <= shown,
                // so a count that is an exact multiple adds an empty last row. Full rows start at
                // x 18, and the last partial row is centred: 5 glyphs of width 12 on a 320 screen
                // start at 160 - 30 = 130.
                for(int pos = this.scrollPos2; pos <= shown; pos += charsPerLine) {
                    if (shown < pos + charsPerLine) {
                        int rem = shown - pos;
                        int x = 18;
                        if (rem != 0) {
                            x = (screenWidth >> 1) - (rem * charWidth >> 1);
                        }

                        gfx.drawString(text.substring(pos, shown), x, textY, 0);
                    } else {
                        gfx.drawString(text.substring(pos, pos + charsPerLine), 18, textY, 0);
                    }

                    textY += lineHeight;
                }

                // The typewriter advances after drawing, so each frame shows the count from before
                // the increment.
                if (this.charIndex < this.scrollOffset) {
                    ++this.charIndex;
                }

                return;
            }
            case 4:
                // Column 2 equal to 1 selects the scrolling credits page built from lines. Any
                // other value shows dialogText as scroll text in colour column 3.
                if (this.currentScene.grid[this.scriptIndex][2] == 1) {
                    short colorIdx = this.currentScene.grid[this.scriptIndex][3];
                    gfx.setClip(0, 0, screenWidth, screenHeight);

                    // The background is tiled every lineHeight + 10 pixels here, not every image
                    // height.
                    for(int y = 0; y < screenHeight; y += lineHeight + 10) {
                        gfx.drawImage(backgroundImage, 0, y, 0);
                    }

                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    gfx.setColor(this.palette[colorIdx]);
                    gfx.setColor(16776960);
                    int drawY = this.fallSpeed;
                    // The text clip leaves 20-pixel bands clear at the top and bottom for the
                    // frame.
                    gfx.setClip(0, 20, screenWidth, screenHeight - 40);

                    for(int li = 0; li < this.lines.length; ++li) {
                        int len = this.lines[li].length();
                        int pos = 0;

                        // Wraps each line. The first row of a paragraph is indented by two glyphs
                        // and holds charsPerLine - 2 characters; later rows hold charsPerLine.
                        // With 18 per row, a 40-character line gives rows of 16, 18 and 6. Rows
                        // outside 0 < drawY < screenHeight aren't drawn but still take their
                        // height.
                        while(true) {
                            if (pos >= len) {
                                // After the last row of a line the position jumps two more rows,
                                // so paragraphs are separated by a gap.
                                drawY += lineHeight << 1;
                                break;
                            }

                            int skip = 0;
                            int end;
                            if (pos == 0) {
                                end = pos + charsPerLine - 2;
                            } else {
                                end = pos + charsPerLine;
                            }

                            if (drawY < screenHeight && drawY > 0) {
                                if (end >= len) {
                                    gfx.drawString(this.lines[li].substring(pos, len), 18, drawY, 0);
                                } else if (pos == 0) {
                                    gfx.drawString(this.lines[li].substring(pos, end), 18 + (charWidth << 1), drawY, 0);
                                } else {
                                    gfx.drawString(this.lines[li].substring(pos, end), 18, drawY, 0);
                                }
                            }

                            drawY += lineHeight;
                            if (pos == 0) {
                                pos += charsPerLine - 2;
                            } else {
                                pos += charsPerLine;
                            }
                        }
                    }

                    // The text rises 2 pixels per frame. Once its top drops below textEndOffset,
                    // the step ends and clears lines and the counters for the next credits step.
                    this.fallSpeed -= 2;
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    drawIcon(gfx, 0, 0, 0);
                    drawIcon(gfx, 0, screenHeight - arrowImage.getHeight(), 2);
                    drawIcon(gfx, screenWidth - 27, 0, 1);
                    drawIcon(gfx, screenWidth - 27, screenHeight - arrowImage.getHeight(), 3);
                    gfx.setColor(5916199);
                    int height = arrowImage.getHeight();
                    int width = arrowImage.getWidth();
                    gfx.fillRect(width - 5, 0, screenWidth - 45, 2);
                    gfx.fillRect(width - 5, screenHeight - 2, screenWidth - 45, 2);
                    gfx.fillRect(0, height - 5, 2, screenHeight - height + 5);
                    gfx.fillRect(screenWidth - 1, height - 5, 2, screenHeight - height + 5);
                    if (this.fallSpeed < this.textEndOffset) {
                        ++this.scriptIndex;
                        this.stepDone = false;
                        this.textEndOffset = (short)0;
                        this.lines = null;
                        this.fallSpeed = (short)0;
                    }

                    drawLeftSoftKey(gfx);
                } else {
                    drawScrollText(gfx, this.dialogText, this.currentScene.grid[this.scriptIndex][3], this.charIndex);
                    if (this.charIndex < this.scrollOffset) {
                        ++this.charIndex;
                    }
                }

                return;
            case 5:
                // Actor update step: advances every actor whose alpha isn't 0, and never moves
                // scriptIndex on by itself.
                for(int idx = 0; idx < this.actorList.size(); ++idx) {
                    Actor actor;
                    if ((actor = (Actor)this.actorList.get(idx)).alpha != 0) {
                        updateScriptMove(actor);
                    }
                }

                return;
            case 6:
                // Pan step. Completion is tested before the move, so the last 8-pixel move can go
                // past the target. With moveX 20 and dirX 1, the camera moves on three frames,
                // reaching moveX -4 after 24 pixels, and the fourth frame ends the step.
                if (this.dirX == 1 && this.dirY == 1) {
                    if (this.moveX <= 0 && this.moveY <= 0) {
                        ++this.scriptIndex;
                        this.stepDone = false;
                    }
                } else if (this.dirX == 2 && this.dirY == 2) {
                    if (this.moveX >= 0 && this.moveY >= 0) {
                        ++this.scriptIndex;
                        this.stepDone = false;
                    }
                } else if (this.dirX == 1 && this.dirY == 2) {
                    if (this.moveX <= 0 && this.moveY >= 0) {
                        ++this.scriptIndex;
                        this.stepDone = false;
                    }
                } else if (this.dirX == 2 && this.dirY == 1) {
                    if (this.moveX >= 0 && this.moveY <= 0) {
                        ++this.scriptIndex;
                        this.stepDone = false;
                    }
                } else if (this.dirX == 1 && this.dirY == 0) {
                    if (this.moveX <= 0) {
                        ++this.scriptIndex;
                        this.stepDone = false;
                    }
                } else if (this.dirX == 2 && this.dirY == 0) {
                    if (this.moveX >= 0) {
                        ++this.scriptIndex;
                        this.stepDone = false;
                    }
                } else if (this.dirX == 0 && this.dirY == 1) {
                    if (this.moveY <= 0) {
                        ++this.scriptIndex;
                        this.stepDone = false;
                    }
                } else if (this.dirX == 0 && this.dirY == 2 && this.moveY >= 0) {
                    ++this.scriptIndex;
                    this.stepDone = false;
                }

                // Moves 8 pixels per frame while distance remains. The camera offset changes in
                // the same direction as the remaining counter.
                if (this.dirX == 1) {
                    if (this.moveX > 0) {
                        cameraX = (short)(cameraX - 8);
                        this.moveX -= 8;
                    }
                } else if (this.dirX == 2 && this.moveX < 0) {
                    cameraX = (short)(cameraX + 8);
                    this.moveX += 8;
                }

                if (this.dirY == 1) {
                    if (this.moveY > 0) {
                        cameraY = (short)(cameraY - 8);
                        this.moveY -= 8;
                    }
                } else if (this.dirY == 2 && this.moveY < 0) {
                    cameraY = (short)(cameraY + 8);
                    this.moveY += 8;
                }

                // Clamps the camera at the map's far edge. For example, 20 rows of 16 pixels on a
                // 240 screen give a lowest cameraY of -(320 - 240) = -80. Zeroing the remaining
                // distance satisfies the completion test for either direction, so a blocked pan
                // ends on the next frame.
                if (cameraY < -(tileMap.mapRows * tileMap.tileH - screenHeight)) {
                    cameraY = (short)(-(tileMap.mapRows * tileMap.tileH - screenHeight));
                    this.moveY = 0;
                }

                if (cameraX < -(tileMap.mapCols * tileMap.tileW - screenWidth)) {
                    cameraX = (short)(-(tileMap.mapCols * tileMap.tileW - screenWidth));
                    this.moveX = 0;
                }

                if (cameraY < -((tileMap.mapRows + 1) * tileMap.tileH - screenHeight) && cameraX < -((tileMap.mapCols + 1) * tileMap.tileW - screenWidth)) {
                    ++this.scriptIndex;
                    this.stepDone = false;
                    busy2 = false;
                }

                return;
            case 7:
                // Fade-in: 20 frames to climb from 0 to 40.
                this.effectCounter = (short)(this.effectCounter + 2);
                if (this.effectCounter >= 40) {
                    ++this.scriptIndex;
                    this.stepDone = false;
                }

                return;
            case 8:
                // Fade-out: steps back to 0 and then switches the effect off.
                this.effectCounter = (short)(this.effectCounter - 2);
                if (this.effectCounter <= 0) {
                    this.effectActive = false;
                    this.effectCounter = (short)0;
                    ++this.scriptIndex;
                    this.stepDone = false;
                }

                return;
            case 9:
                // playTransition returns true when it has finished. It is called every frame with
                // the transition type from column 1 until then.
                if (appMode == 1) {
                    if (fadeScreen(gfx, this.currentScene.grid[this.scriptIndex][1], 0, 0, screenWidth, screenHeight, padding, frameDelay, tileSize)) {
                        ++this.scriptIndex;
                        this.stepDone = false;
                    }
                } else if (appMode == 2) {
                    ++this.scriptIndex;
                    this.stepDone = false;
                }

                return;
            case 10:
                // Reload step. With changedFlag set, it refreshes the scene at once and advances.
                // Otherwise it calls runLoadStep every frame until phase returns to 0, then resets
                // subState and releases. Both paths reset the camera mode and delay.
                if (this.changedFlag) {
                    if (appMode == 1) {
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, screenWidth, screenHeight);
                    }

                    refreshScene();
                    ++this.scriptIndex;
                    this.stepDone = false;
                    this.cameraMode2 = 1;
                    this.cameraDelay = 0;
                } else {
                    runLoadStep(gfx);
                    if (this.phase == 0) {
                        ++this.scriptIndex;
                        this.stepDone = false;
                        this.subState = 0;
                        this.cameraMode2 = 1;
                        this.cameraDelay = 0;
                        this.release();
                    }
                }

                // Cleared on every frame of this step, whether or not it finished.
                this.playerPath = null;
                this.currentStep = null;
                return;
            case 11:
                // Task step: battleAction 0 shows the banner and 1 the scrollable detail page;
                // other values draw nothing. The step never advances here.
                if (this.battleAction == 0) {
                    drawTaskBanner(gfx, (byte)1, this.currentTask.text);
                } else if (this.battleAction == 1) {
                    drawBackground(gfx, true);
                    int px = this.panelX;
                    int py = this.panelY;
                    int pw = this.panelWidth;
                    drawOutlinedText(gfx, "接受任务", px + (pw >> 1) - 2 * charWidth, py + 10, 16776960, 13406003);
                    // Characters per description row come from the panel width: (176 - 40) / 12 =
                    // 11 for a glyph width of 12.
                    int charsPerRow = (pw - 40) / charWidth;
                    int rows = 0;
                    gfx.setClip(px, py + 40, pw, this.panelHeight - 60);
                    gfx.setColor(6749952);
                    // Rows are drawn from the scroll offset and counted in rows, which sizes the
                    // scroll range below.
                    int y = py + 40 + this.scrollY;
                    gfx.drawString("任务名称：", px + 10, y, 0);
                    y += lineHeight;
                    ++rows;
                    gfx.setColor(16776960);
                    gfx.drawString(this.currentTask.text, px + 15, y, 0);
                    y += lineHeight;
                    ++rows;
                    gfx.setColor(6749952);
                    gfx.drawString("任务说明信息：", px + 10, y, 0);
                    y += lineHeight;
                    ++rows;
                    int ll = 0;
                    gfx.setColor(16776960);

                    for(int k = 0; k < this.currentTask.caption.length(); k += charsPerRow) {
                        int end;
                        if (this.currentTask.caption.length() < k + charsPerRow) {
                            end = this.currentTask.caption.length();
                        } else {
                            end = k + charsPerRow;
                        }

                        gfx.drawString(this.currentTask.caption.substring(k, end), px + 20, y, 0);
                        y += lineHeight;
                        ++rows;
                    }

                    // The up arrow appears only while scrolled down; key 1 moves 10 pixels back
                    // toward the top.
                    if (this.scrollY < 0) {
                        drawImageRegion(gfx, this.menuImage, 0, 0, 19, 13, 5, px + 158, py + 50, 0);
                        if (GameCanvas.isActionKey(1)) {
                            this.scrollY += 10;
                        }
                    }

                    // The down arrow appears only while text remains below the clip. With 10 rows
                    // of 16 pixels in the 180-pixel area the limit is -(160 - 180) = 20, so at
                    // scrollY 0 no arrow shows and scrolling is off.
                    if (this.scrollY > -(rows * lineHeight - (this.panelHeight - 60))) {
                        drawImageRegion(gfx, this.menuImage, 0, 0, 19, 13, 6, px + 158, py + 160, 0);
                        if (GameCanvas.isActionKey(6)) {
                            this.scrollY -= 10;
                        }
                    }

                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    drawLeftSoftKey(gfx);
                }

                return;
            case 12:
                // Task result banner: kind 2 for action 1 and kind 3 for action 2.
                if (this.battleAction == 1) {
                    drawTaskBanner(gfx, (byte)2, this.currentTask.text);
                } else if (this.battleAction == 2) {
                    drawTaskBanner(gfx, (byte)3, this.currentTask.text);
                }

                return;
            default:
                return;
            case 14: {
                String text = this.dialogText;
                short color = this.currentScene.grid[this.scriptIndex][2];
                int shown = this.charIndex;
                int lineCount;
                // Confirm step, sized for the text rows plus two option rows. 30 characters at 18
                // per row give 30 / 18 + 1 = 2 rows and a box of (2 + 2) * 16 + 20 = 84 pixels,
                // centred at 120 - 42 = 78.
                int boxH = ((lineCount = text.length() / charsPerLine + 1) + 2) * lineHeight + 20;
                int boxY = (screenHeight >> 1) - (boxH >> 1);
                gfx.setClip(0, boxY, screenWidth, boxH);

                for(int y = boxY; y < boxY + boxH; y += backgroundImage.getHeight()) {
                    gfx.drawImage(backgroundImage, 0, y, 0);
                }

                gfx.setClip(0, 0, screenWidth, screenHeight);
                drawIcon(gfx, 0, boxY, 0);
                drawIcon(gfx, 0, boxY + boxH - arrowImage.getHeight(), 2);
                drawIcon(gfx, screenWidth - 27, boxY, 1);
                drawIcon(gfx, screenWidth - 27, boxY + boxH - arrowImage.getHeight(), 3);
                int height = arrowImage.getHeight();
                gfx.setColor(5916199);
                gfx.fillRect(arrowImage.getWidth() - 5, boxY, screenWidth - 45, 2);
                gfx.fillRect(arrowImage.getWidth() - 5, boxY + boxH - 2, screenWidth - 45, 2);
                int innerH = boxY + boxH - arrowImage.getHeight() - (boxY + height);
                gfx.fillRect(0, boxY + height, 2, innerH);
                gfx.fillRect(screenWidth - 1, boxY + height, 2, innerH);
                gfx.setColor(this.palette[color]);
                int textY = boxY + 10;

                for(int pos = this.scrollPos2; pos <= shown; pos += charsPerLine) {
                    if (shown < pos + charsPerLine) {
                        gfx.drawString(text.substring(pos, shown), 18, textY, 0);
                    } else {
                        gfx.drawString(text.substring(pos, pos + charsPerLine), 18, textY, 0);
                    }

                    textY += lineHeight;
                }

                // Options sit half a glyph left of centre, which centres one character. The
                // highlight colour follows canAdvance.
                int optX = (screenWidth >> 1) - (charWidth >> 1);
                if (this.canAdvance) {
                    gfx.setColor(16776960);
                    gfx.drawString("是", optX, textY, 0);
                    textY += lineHeight;
                    gfx.setColor(-1);
                    gfx.drawString("否", optX, textY, 0);
                } else {
                    gfx.setColor(-1);
                    gfx.drawString("是", optX, textY, 0);
                    textY += lineHeight;
                    gfx.setColor(16776960);
                    gfx.drawString("否", optX, textY, 0);
                }

                if (this.charIndex < this.scrollOffset) {
                    ++this.charIndex;
                }

                return;
            }
            case 15:
                // Column 1 equal to 5 shows the menu, equipment or replace panel, checked through
                // exiting, equipOpen and equipDone in that order. Any other value shows the reward
                // panel. This step never advances itself.
                if (this.currentScene.grid[this.scriptIndex][1] == 5) {
                    if (this.exiting) {
                        drawMenu(gfx);
                    } else if (this.equipOpen) {
                        drawEquipPage(gfx);
                    } else if (this.equipDone) {
                        drawReplacePanel(gfx);
                    }
                } else {
                    drawRewardPanel(gfx);
                }

                return;
            case 16: {
                // List box, 60 pixels narrower than the screen and 40 taller than its rows,
                // centred vertically. Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each item
                // is centred on centerX.
                int count = this.tempList.size();
                int w = screenWidth - 60;
                int h = count * lineHeight + 40;
                int y = (screenHeight >> 1) - (h >> 1);
                gfx.setClip(30, y, w, h);

                for(int row = y; row < y + h; row += backgroundImage.getHeight()) {
                    gfx.drawImage(backgroundImage, 30, row, 0);
                }

                gfx.setClip(0, 0, screenWidth, screenHeight);
                gfx.setColor(16776960);
                gfx.drawRect(30, y, w - 1, h);
                y += 20;
                String item = null;

                for(int i = 0; i < count; ++i) {
                    item = (String)this.tempList.get(i);
                    int color;
                    if (i == this.selectedLine) {
                        color = 16776960;
                    } else {
                        color = 16767139;
                    }

                    drawOutlinedTextAnchored(gfx, item, this.centerX, y, color, 1319735, 17);
                    y += lineHeight;
                }

                return;
            }
            case 19:
                // Loaded once, on the first frame this step runs.
                if (this.backgroundImage2 == null) {
                    this.backgroundImage2 = loadImage("/t1");
                }

                drawScrollText(gfx, this.dialogText, this.currentScene.grid[this.scriptIndex][3], this.charIndex);
                if (this.charIndex < this.scrollOffset) {
                    ++this.charIndex;
                }

                return;
            case 21:
                // Waits until currentActor reports blocked, then clears the flag and the actor and
                // advances. With no currentActor the step stays.
                if (this.currentActor != null && this.currentActor.blocked) {
                    this.currentActor.blocked = false;
                    this.currentActor = null;
                    ++this.scriptIndex;
                    this.stepDone = false;
                }

                return;
            case 24:
                // Text page step: passes column 2 through with a zero offset and types out
                // dialogText.
                drawTextPage(gfx, this.dialogText, this.currentScene.grid[this.scriptIndex][2], (short)0, this.charIndex);
                if (this.charIndex < this.scrollOffset) {
                    ++this.charIndex;
                }

                return;
            case 29:
                // Battle step: draws the notice, starts the encounter given by column 1, then
                // hands battleType to the battle screen.
                gfx.setColor(0);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                drawOutlinedText(gfx, "进入战斗", (screenWidth >> 1) - (charWidth << 1), screenHeight >> 1, 16776960, 13406003);
                startEncounter(this.currentScene.grid[this.scriptIndex][1]);
                autoMove = true;
                ++this.scriptIndex;
                this.stepDone = false;
                this.battle.mode = this.battleType;
                System.out.println(new StringBuffer().append("Battle:").append(this.battle.mode).append(",").append(this.battle.owner.attackMinGrowth).toString());
                // scriptIndex was already incremented, so the saved script and index point just
                // past this step. The battle screen keeps them while the script in
                // animations[battleLevelSlot] plays from its start.
                if (this.battleType == 1 && this.battleLevelSlot != -1) {
                    this.battle.battleInfo = this.currentScene;
                    this.battle.experience = this.scriptIndex;
                    this.battle.cursorVisible = true;
                    this.currentScene = this.animations[this.battleLevelSlot];
                    this.scriptIndex = 0;
                }

                return;
            case 32:
                // Party step, selection face. Keys 8 or -6 check the setup, 2 and 5 move the
                // selection, and -7 checks the team size. While a message is up, a confirm key
                // finishes the step if confirmAnswer is set and otherwise only dismisses the
                // message.
                if (this.bagLoaded) {
                    drawTeamPanel(gfx);
                    if (this.actionDone) {
                        if (this.isActionKey(8) || this.isActionKey(-6)) {
                            if (this.confirmAnswer) {
                                this.bagLoaded = false;
                                this.actionDone = false;
                                this.confirmAnswer = false;
                                this.errorText = "";
                                this.subState = 0;
                                ++this.scriptIndex;
                                this.stepDone = false;
                                return;
                            }

                            this.actionDone = false;
                            return;
                        }

                        return;
                    }

                    if (this.isActionKey(8) || this.isActionKey(-6)) {
                        this.checkTeamSetup();
                        return;
                    }

                    if (this.isActionKey(2)) {
                        this.selectPrevUnit();
                        return;
                    }

                    if (this.isActionKey(5)) {
                        this.selectNextUnit();
                        return;
                    }

                    if (this.isActionKey(-7)) {
                        this.checkTeamCount();
                        if (this.confirmAnswer) {
                            this.bagLoaded = false;
                            this.actionDone = false;
                            this.confirmAnswer = false;
                            this.errorText = "";
                            this.subState = 0;
                            ++this.scriptIndex;
                            this.stepDone = false;
                            return;
                        }

                        this.actionDone = true;
                        this.errorText = "请将队伍人数设满！";
                    }
                } else {
                    // Join info face: shows the party unit at the index in column 1 with its
                    // portrait. If an exception is thrown while drawing, the card is skipped for
                    // that frame.
                    short memberIdx = this.currentScene.grid[this.scriptIndex][1];

                    try {
                        Unit member = this.party.units[memberIdx];
                        drawCharacterInfo(gfx, member, "入队");
                        drawImageAt(gfx, member.avatar, this.panelX + 70, this.panelY + 32, 0);
                        drawLeftSoftKey(gfx);
                    } catch (Exception ex) {
                    }
                }

                return;
            case 33:
                try {
                    // Leave step: shows the same card for the unit at column 1's index, with a
                    // different caption. It doesn't advance here.
                    short memberIdx = this.currentScene.grid[this.scriptIndex][1];
                    Unit member = this.party.units[memberIdx];
                    drawCharacterInfo(gfx, member, "离队");
                    drawImageAt(gfx, member.avatar, this.panelX + 70, this.panelY + 32, 0);
                    drawLeftSoftKey(gfx);
                } catch (Exception ex) {
                    System.out.println("draw DELMate ERR");
                }

                return;
            case 35: {
                // Counter step: looks only at the first snapshot of the matching type. When its
                // flags are 0 and data has an entry, each run adds one to progress and turns on
                // switchFlags[snap.switchIndex] when progress equals data[0]. With data[0] of 3, the switch goes
                // on during the third run.
                short targetId = this.currentScene.grid[this.scriptIndex][1];
                Snapshot bg = null;

                for(int idx = 0; idx < this.cacheList.size(); ++idx) {
                    Snapshot snap;
                    if (targetId == (snap = (Snapshot)this.cacheList.get(idx)).type) {
                        if (snap.flags == 0 && snap.data != null && snap.data.length > 0) {
                            ++snap.progress;
                            if (snap.data[0] == snap.progress) {
                                instance.switchFlags[snap.switchIndex] = true;
                            }
                        }
                        break;
                    }
                }

                // Releases the focus sprite and returns to automatic movement before the shared
                // advance.
                if (this.focusSprite != null) {
                    this.focusSprite.enabled = false;
                }

                this.focusSprite = null;
                autoMove = true;
                break;
            }
            case 36: {
                // Completion step: a column 2 value of 0 clears the mark for id column 1 and 1
                // sets it; other values leave it as it was. The first kind 3 actor with that rank
                // then shows frame 1 when marked and 0 otherwise.
                if (this.currentScene.grid[this.scriptIndex][2] == 0) {
                    this.completed[this.currentScene.grid[this.scriptIndex][1]] = false;
                } else if (this.currentScene.grid[this.scriptIndex][2] == 1) {
                    this.completed[this.currentScene.grid[this.scriptIndex][1]] = true;
                }

                int idx = 0;

                while(true) {
                    if (idx >= this.actorList.size()) {
                        ++this.scriptIndex;
                        this.stepDone = false;
                        return;
                    }

                    Actor actor;
                    if ((actor = (Actor)this.actorList.get(idx)).kind != 3 || actor.rank != this.currentScene.grid[this.scriptIndex][1]) {
                        ++idx;
                        continue;
                    }

                    if (this.completed[this.currentScene.grid[this.scriptIndex][1]]) {
                        actor.animFrame = (byte)1;
                        break;
                    }

                    actor.animFrame = (byte)0;
                    break;
                }

                ++this.scriptIndex;
                this.stepDone = false;
                return;
            }
            case 37:
                ++this.scriptIndex;
                this.stepDone = false;
                return;
            case 39: {
                // Pose step: the first actor whose id equals column 1 takes frame column 2
                // and frame 0, with face mode 0 when column 3 is 0 and 1 otherwise. If that match is
                // a disabled kind 1 actor and player exists, player is posed instead.
                short targetId = this.currentScene.grid[this.scriptIndex][1];

                for(int idx = 0; idx < this.actorList.size(); ++idx) {
                    Actor actor;
                    if (targetId == (actor = (Actor)this.actorList.get(idx)).id) {
                        if (!actor.enabled && actor.kind == 1 && player != null) {
                            actor = player;
                        }

                        actor.animFrame = (byte)this.currentScene.grid[this.scriptIndex][2];
                        actor.frame = 0;
                        if (this.currentScene.grid[this.scriptIndex][3] == 0) {
                            actor.mirror = 0;
                        } else {
                            actor.mirror = 1;
                        }
                        break;
                    }
                }

                ++this.scriptIndex;
                this.stepDone = false;
                return;
            }
            case 48:
                drawFlash(gfx);
                return;
            case 52: {
                // Switch step: sets or clears the switch, then re-evaluates every actor's
                // conditions so the change takes effect at once.
                if (this.currentScene.grid[this.scriptIndex][2] == 1) {
                    this.switchFlags[this.currentScene.grid[this.scriptIndex][1]] = true;
                } else if (this.currentScene.grid[this.scriptIndex][2] == 0) {
                    this.switchFlags[this.currentScene.grid[this.scriptIndex][1]] = false;
                }

                Actor actor = null;
                short count = (short)this.actorList.size();
                int index0 = 0;
                boolean hit = false;

                for(int idx = 0; idx < count; ++idx) {
                    byte pathLen;
                    // pathData holds groups of four from index 0, and element 0 also picks the
                    // effect: 0 sets spawnDelay and spawnCount, 1 enables or disables the actor.
                    // In each group, element 2 of -1 tests switch element 1, while a value of 0 or
                    // more must equal variable element 1. Element 3 is the result. Actors with
                    // fewer than four entries are skipped.
                    if ((pathLen = (byte)(actor = (Actor)this.actorList.get(idx)).pathData.length) >= 4) {
                        for(int k = 0; k < pathLen; k += 4) {
                            if (actor.pathData[k + 2] == -1) {
                                if (this.switchFlags[actor.pathData[k + 1]]) {
                                    if (actor.pathData[0] == 0) {
                                        actor.spawnDelay = actor.pathData[k + 3];
                                        actor.spawnCount = actor.spawnDelay;
                                    } else if (actor.pathData[0] == 1) {
                                        if (actor.pathData[k + 3] == 0) {
                                            actor.enabled = false;
                                        } else if (actor.pathData[k + 3] == 1) {
                                            actor.enabled = true;
                                        }
                                    }

                                    // A later matching group overrides an earlier one for the same
                                    // actor.
                                    hit = true;
                                }
                            } else if (actor.pathData[k + 2] >= 0) {
                                System.out.println(new StringBuffer().append(actor.pathData[k + 1]).append(",").append(actor.pathData[k + 2]).append(",").append(actor.pathData[k + 3]).toString());
                                if (this.itemCounts[actor.pathData[k + 1]] == actor.pathData[k + 2]) {
                                    if (actor.pathData[0] == 0) {
                                        actor.spawnDelay = actor.pathData[k + 3];
                                        actor.spawnCount = actor.spawnDelay;
                                    } else if (actor.pathData[0] == 1) {
                                        if (actor.pathData[k + 3] == 0) {
                                            actor.enabled = false;
                                        } else if (actor.pathData[k + 3] == 1) {
                                            actor.enabled = true;
                                        }
                                    }

                                    hit = true;
                                }
                            }
                        }

                        // If no group matched, spawning is turned off (-1) or the actor is
                        // disabled. hit is then reset for the next actor.
                        if (!hit) {
                            if (actor.pathData[0] == 0) {
                                actor.spawnDelay = -1;
                                actor.spawnCount = -1;
                            } else if (actor.pathData[0] == 1) {
                                actor.enabled = false;
                            }
                        }

                        hit = false;
                    }
                }

                ++this.scriptIndex;
                this.stepDone = false;
                return;
            }
            case 53: {
                // Variable step: stores column 2, cast to byte, in variable column 1, then runs
                // the same condition pass. For example, an actor with {0, 4, 2, 30} gets
                // spawnDelay 30 while variable 4 is 2, and -1 otherwise.
                this.itemCounts[this.currentScene.grid[this.scriptIndex][1]] = (byte)this.currentScene.grid[this.scriptIndex][2];
                System.out.println(new StringBuffer().append("Var ID:").append(this.currentScene.grid[this.scriptIndex][1]).append("=").append(this.currentScene.grid[this.scriptIndex][2]).toString());
                Actor actor = null;
                short count = (short)this.actorList.size();
                int index0 = 0;
                boolean hit = false;

                for(int idx = 0; idx < count; ++idx) {
                    byte pathLen;
                    if ((pathLen = (byte)(actor = (Actor)this.actorList.get(idx)).pathData.length) >= 4) {
                        for(int k = 0; k < pathLen; k += 4) {
                            if (actor.pathData[k + 2] == -1) {
                                if (this.switchFlags[actor.pathData[k + 1]]) {
                                    if (actor.pathData[0] == 0) {
                                        actor.spawnDelay = actor.pathData[k + 3];
                                        actor.spawnCount = actor.spawnDelay;
                                    } else if (actor.pathData[0] == 1) {
                                        if (actor.pathData[k + 3] == 0) {
                                            actor.enabled = false;
                                        } else if (actor.pathData[k + 3] == 1) {
                                            actor.enabled = true;
                                        }
                                    }

                                    hit = true;
                                }
                            } else if (actor.pathData[k + 2] >= 0) {
                                System.out.println(new StringBuffer().append(actor.pathData[k + 1]).append(",").append(actor.pathData[k + 2]).append(",").append(actor.pathData[k + 3]).toString());
                                if (this.itemCounts[actor.pathData[k + 1]] == actor.pathData[k + 2]) {
                                    if (actor.pathData[0] == 0) {
                                        actor.spawnDelay = actor.pathData[k + 3];
                                        actor.spawnCount = actor.spawnDelay;
                                    } else if (actor.pathData[0] == 1) {
                                        if (actor.pathData[k + 3] == 0) {
                                            actor.enabled = false;
                                        } else if (actor.pathData[k + 3] == 1) {
                                            actor.enabled = true;
                                        }
                                    }

                                    hit = true;
                                }
                            }
                        }

                        if (!hit) {
                            if (actor.pathData[0] == 0) {
                                actor.spawnDelay = -1;
                                actor.spawnCount = -1;
                            } else if (actor.pathData[0] == 1) {
                                actor.enabled = false;
                            }
                        }

                        hit = false;
                    }
                }

                ++this.scriptIndex;
                this.stepDone = false;
                return;
            }
            case 55:
                // Shop step: only draws and never advances here.
                drawShop(gfx);
                return;
            case 59:
                // Return-walk step for locked-on actors; a negative pixelsLeft counts as 0. At 0,
                // a controller with two or more points sends the actor toward the point before the
                // last. Otherwise walking frames 3 to 5 fall back to 0 to 2 and the movement state
                // is cleared.
                for(int idx = 0; idx < this.actorList.size(); ++idx) {
                    Actor actor;
                    if ((actor = (Actor)this.actorList.get(idx)).lockedOn) {
                        if (actor.pixelsLeft < 0) {
                            actor.pixelsLeft = (byte)0;
                        }

                        if (actor.pixelsLeft == 0) {
                            actor.behavior = null;
                            if (actor.controller != null) {
                                int prevIdx;
                                if ((prevIdx = actor.controller.path.size() - 2) >= 0) {
                                    actor.behavior = (Cell2)actor.controller.path.get(prevIdx);
                                    moveToTile(actor, actor.behavior.row, actor.behavior.col, prevIdx);
                                } else {
                                    if (actor.animFrame == 3) {
                                        actor.animFrame = (byte)0;
                                    } else if (actor.animFrame == 4) {
                                        actor.animFrame = (byte)1;
                                    } else if (actor.animFrame == 5) {
                                        actor.animFrame = (byte)2;
                                    }

                                    actor.frame = (byte)0;
                                    actor.controller = null;
                                    actor.lockedOn = false;
                                    actor.flipped = false;
                                    // The step advances only when an actor that was jumping
                                    // finishes this way.
                                    if (actor.jumping) {
                                        ++this.scriptIndex;
                                        this.stepDone = false;
                                        actor.jumping = false;
                                    }
                                }
                            }
                        }

                        // stepMove runs every frame while a target is set, whatever pixelsLeft is.
                        if (actor.behavior != null) {
                            stepMove(actor, actor.sound);
                        }
                    }
                }

                return;
            case 60:
                // Black screen step, which advances on the same frame.
                gfx.setColor(0);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 61: {
                boolean isActive = false;
                if (this.currentScene.grid[this.scriptIndex][2] == 1) {
                    isActive = true;
                } else if (this.currentScene.grid[this.scriptIndex][2] == 0) {
                    isActive = false;
                }

                short targetId = this.currentScene.grid[this.scriptIndex][1];

                for(int idx = 0; idx < this.actorList.size(); ++idx) {
                    Actor actor;
                    if (targetId == (actor = (Actor)this.actorList.get(idx)).id) {
                        if (!actor.enabled && actor.kind == 1 && player != null) {
                            actor = player;
                        }

                        actor.enabled = isActive;
                        break;
                    }
                }

                ++this.scriptIndex;
                this.stepDone = false;
                return;
            }
            case 62: {
                short targetId = this.currentScene.grid[this.scriptIndex][1];
                System.out.println(new StringBuffer().append("RCID:").append(targetId).toString());

                for(int idx = 0; idx < this.actorList.size(); ++idx) {
                    Actor actor;
                    if (targetId == (actor = (Actor)this.actorList.get(idx)).id) {
                        if (!actor.enabled && this.firstLoad && actor.kind == 1 && player != null) {
                            actor = player;
                        }

                        int oldPxX = actor.col * tileMap.tileW;
                        int oldPxY = actor.row * tileMap.tileH;
                        actor.row = (byte)this.currentScene.grid[this.scriptIndex][2];
                        actor.col = (byte)this.currentScene.grid[this.scriptIndex][3];
                        int newX;
                        if (actor.pixelX > oldPxX) {
                            int dx;
                            newX = (dx = actor.pixelX - oldPxX) + actor.col * tileMap.tileW;
                        } else {
                            int dx = oldPxX - actor.pixelX;
                            newX = actor.col * tileMap.tileW - dx;
                        }

                        int newY;
                        if (actor.pixelY > oldPxY) {
                            int dy;
                            newY = (dy = actor.pixelY - oldPxY) + actor.row * tileMap.tileH;
                        } else {
                            int dy = oldPxY - actor.pixelY;
                            newY = actor.row * tileMap.tileH - dy;
                        }

                        actor.pixelX = (short)newX;
                        actor.pixelY = (short)newY;
                        break;
                    }
                }

                ++this.scriptIndex;
                this.stepDone = false;
                return;
            }
            case 63:
                // Label step: takes the name at index column 1 and colour index column 2, then
                // advances.
                this.curLabel = this.labelNames[this.currentScene.grid[this.scriptIndex][1]];
                this.colorIndex = (byte)this.currentScene.grid[this.scriptIndex][2];
                break;
            case 64:
                // Countdown step: with currentActor set it waits targetFlag frames, then advances.
                // With no currentActor it stays.
                if (this.currentActor != null) {
                    if (this.targetFlag > 0) {
                        --this.targetFlag;
                        return;
                    }
                    break;
                }

                return;
            case 65:
                ++this.scriptIndex;
                this.stepDone = false;
                return;
            case 67:
                // Stores battle kind and slot for the next battle step, then advances.
                this.battleType = (byte)this.currentScene.grid[this.scriptIndex][1];
                this.battleLevelSlot = (byte)this.currentScene.grid[this.scriptIndex][2];
                System.out.println(new StringBuffer().append("SetBattle:").append(this.battleType).append(",").append(this.battleLevelSlot).toString());
                break;
            case 68:
                // Dialog step with a blinking marker. The typewriter restarts from 0 on its first
                // frame only, guarded by scrolled.
                if (!this.scrolled) {
                    if (this.charIndex != 0) {
                        this.charIndex = (short)0;
                    }

                    this.scrolled = true;
                }

                drawDialogBox(gfx, this.dialogText, this.currentScene.grid[this.scriptIndex][3], this.currentScene.grid[this.scriptIndex][4], this.currentScene.grid[this.scriptIndex][5], this.charIndex);
                if (this.charIndex < this.scrollOffset) {
                    ++this.charIndex;
                }

                if (this.battle == null) {
                    return;
                }

                // blinkOn flips every frame, choosing between the digitsSmall and barImage pieces.
                // difficulty counts down from 5, and when it reaches 0 it flips blinkOn once more,
                // so roughly every sixth frame repeats the previous piece.
                if (this.battle.blinkOn) {
                    if (this.battle.digitsSmall != null) {
                        drawImageRegion(gfx, this.battle.digitsSmall, 55, 0, 11, 14, 0, (screenWidth >> 1) - 5, 58, 0);
                    }

                    this.battle.blinkOn = false;
                } else {
                    if (this.battle.barImage != null) {
                        drawImageRegion(gfx, this.battle.barImage, 75, 0, 15, 20, 0, (screenWidth >> 1) - 7, 55, 0);
                    }

                    this.battle.blinkOn = true;
                }

                if (this.battle.difficulty <= 0) {
                    this.battle.difficulty = 5;
                    if (this.battle.blinkOn) {
                        this.battle.blinkOn = false;
                    } else {
                        this.battle.blinkOn = true;
                    }
                } else {
                    --this.battle.difficulty;
                }

                return;
            case 69:
                if (this.battle != null) {
                    // Battle action step: passes the action type and target from columns 1 and 2
                    // and hides the cursor. A pending boss fighter acts at once and is then
                    // cleared. The step advances even without a battle screen.
                    this.battle.actionType = (byte)this.currentScene.grid[this.scriptIndex][1];
                    this.battle.actionTarget = (byte)this.currentScene.grid[this.scriptIndex][2];
                    this.battle.cursorVisible = false;
                    if (this.battle.bossFlag) {
                        this.battle.performAction(this.battle.bossFighter);
                        this.battle.bossFlag = false;
                        this.battle.bossFighter = null;
                    }
                }

                ++this.scriptIndex;
                this.stepDone = false;
                return;
            case 70:
                // Ends the step and drops subState back to 0.
                ++this.scriptIndex;
                this.stepDone = false;
                this.subState = (byte)0;
                return;
            case 71:
                // Same actor update as the earlier step; it never advances by itself.
                for(int idx = 0; idx < this.actorList.size(); ++idx) {
                    Actor actor;
                    if ((actor = (Actor)this.actorList.get(idx)).alpha != 0) {
                        updateScriptMove(actor);
                    }
                }

                return;
            case 72:
                break;
        }

        // Shared advance for every step that breaks out of the switch instead of returning.
        ++this.scriptIndex;
        this.stepDone = false;
    }

    /*
     * Draws the scripted presentation layers of the game canvas and advances a staged resource load by
     * one step per call. The scripted layers are screen flashes, task banners, reward notices, dialog
     * boxes, full-screen text pages and scrolling text. Script steps are rows of currentScene.grid
     * selected by scriptIndex; a routine that finishes its step bumps scriptIndex and clears stepDone
     * so the next row takes over. Shared text state (charIndex, scrollPos2, charsPerLine, charWidth,
     * lineHeight) decides how much text shows and where lines break. The tiled backgroundImage and
     * arrowImage must be loaded before any panel is drawn, and the load phases run 0 through 5 and
     * then wrap back to 0.
     */


    /** 闪屏：随机填充黑色或白色，计数结束后进入下一条脚本 */
    private void drawFlash(Graphics graphics) {
        // When the counter is used up, the flash ends: the script moves to the next row and the
        // flash state is reset.
        if (fadeCounter <= 0) {
            scriptIndex++;
            stepDone = false;
            fadeCounter = 0;
            fadeOut = false;
            graphics.translate(0, 0);
        } else {
            byte colorType;
            // The random value picks black (0) or white (1) for the whole screen; any other value
            // leaves this frame undrawn.
            if ((colorType = (byte) randomInRange(2, 0, 3)) == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            } else if (colorType == 1) {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            // A counter of exactly 127 ends the step after a single flash frame, without counting
            // down and without clearing fadeOut.
            if (fadeCounter == 127) {
                scriptIndex++;
                stepDone = false;
                fadeCounter = 0;
                return;
            }
            // A counter of 3 gives three flash frames, and the step advances on the fourth call.
            fadeCounter--;
        }
    }

    /**
     * Draws a 50-pixel band inset 20 pixels on each side, with its bottom 20 pixels below the
     * vertical center (y 100 to 150 on a 240-high screen). Type 1 announces an accepted task, 2 a
     * completed one and 3 an unfinished one; any other type draws only the framed band. Anchor 17
     * is HCENTER | TOP, so the text centers on x.
     */
    private static void drawTaskBanner(Graphics graphics, byte type, String taskName) {
        int bannerY = (screenHeight >> 1) + 20;
        // The clip keeps the tiled background inside the band; it is reset to the full screen
        // right after tiling.
        graphics.setClip(20, bannerY - 50, screenWidth - 40, 50);
        for (int i = bannerY - 50; i < bannerY; i += backgroundImage.getHeight()) {
            graphics.drawImage(backgroundImage, 20, i, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffff00);
        graphics.drawRect(20, bannerY - 50, screenWidth - 40, 50);
        if (type == 1) {
            drawOutlinedTextAnchored(graphics, new StringBuffer().append("接收任务：").append(taskName).toString(), screenWidth >> 1, bannerY - 35, 0xffff00, 0xcc8f33, 17);
        } else if (type == 2) {
            drawOutlinedTextAnchored(graphics, new StringBuffer().append("完成任务：").append(taskName).toString(), screenWidth >> 1, bannerY - 35, 0xffff00, 0xcc8f33, 17);
        } else if (type == 3) {
            drawOutlinedTextAnchored(graphics, new StringBuffer().append(taskName).append(" 任务尚未完成").toString(), screenWidth >> 1, bannerY - 35, 0xffff00, 0xcc8f33, 17);
        }
    }

    /** 获得或失去奖励的提示面板 */
    private void drawRewardPanel(Graphics graphics) {
        // Column 1 of the script row picks the reward kind and column 2 the item, equipment or
        // party member index.
        short targetType = currentScene.grid[scriptIndex][1];
        short targetIdx = currentScene.grid[scriptIndex][2];
        String playerName = null;
        // Types 0 to 4 and 15 read as a gain and types 13 and 14 as a loss. Types 5 to 12 instead
        // start with the name of party member targetIdx, who receives the stat or skill.
        if (targetType > 4 && targetType != 15) {
            if (targetType == 13 || targetType == 14) {
                playerName = "失去";
            } else {
                playerName = party.units[targetIdx].nameText;
            }
        } else {
            playerName = "获得";
        }

        // Replaces the prefix with the full message; type 5 has no case, so its message is only
        // the member's name.
        switch (targetType) {
            case 0: {// 任务物品
                String text = new StringBuffer().append(playerName).append("任务品：").toString();
                Item item = itemDefs[targetIdx];
                playerName = new StringBuffer().append(text).append(item.label).append("X").append(currentScene.grid[scriptIndex][4]).toString();
                break;
            }
            case 1: {// 药品
                String text = new StringBuffer().append(playerName).append("药品：").toString();
                Item item = itemDefs[targetIdx];
                playerName = new StringBuffer().append(text).append(item.label).append("X").append(currentScene.grid[scriptIndex][4]).toString();
                break;
            }
            case 2: {// 装备
                String text = new StringBuffer().append(playerName).append("装备：").toString();
                Equipment equip = equipDefs[targetIdx];
                playerName = new StringBuffer().append(text).append(equip.label).append("X").append(currentScene.grid[scriptIndex][4]).toString();
                break;
            }
            case 3: {
                String text = new StringBuffer().append(playerName).append("金钱：").toString();
                // Money and experience amounts are stored in hundreds, so an amount of 5 shows as
                // 500.
                int moneyReward = (currentScene.grid[scriptIndex][4] * 100);
                playerName = new StringBuffer().append(text).append(moneyReward).toString();
                break;
            }
            case 4: {
                String text = new StringBuffer().append(playerName).append("经验：").toString();
                int expReward = (currentScene.grid[scriptIndex][4] * 100);
                playerName = new StringBuffer().append(text).append(expReward).toString();
                break;
            }
            case 6: {
                String text = new StringBuffer().append(playerName).append("生命提升：").toString();
                // Stat bonuses are stored in tens. Type 8 with an amount of 3 gives
                // "<name>攻击提升：30".
                int hpBonus = (currentScene.grid[scriptIndex][4] * 10);
                playerName = new StringBuffer().append(text).append(hpBonus).toString();
                break;
            }
            case 7: {
                String text = new StringBuffer().append(playerName).append("魔法提升: ").toString();
                int mpBonus = (currentScene.grid[scriptIndex][4] * 10);
                playerName = new StringBuffer().append(text).append(mpBonus).toString();
                break;
            }
            case 8: {
                String text = new StringBuffer().append(playerName).append("攻击提升：").toString();
                int atkBonus = (currentScene.grid[scriptIndex][4] * 10);
                playerName = new StringBuffer().append(text).append(atkBonus).toString();
                break;
            }
            case 9: {
                String text = new StringBuffer().append(playerName).append("防御提升：").toString();
                int defBonus = (currentScene.grid[scriptIndex][4] * 10);
                playerName = new StringBuffer().append(text).append(defBonus).toString();
                break;
            }
            case 10: {
                String text = new StringBuffer().append(playerName).append("躲避提升：").toString();
                int dodgeBonus = (currentScene.grid[scriptIndex][4] * 10);
                playerName = new StringBuffer().append(text).append(dodgeBonus).toString();
                break;
            }
            case 11: {
                String text = new StringBuffer().append(playerName).append("暴击提升：").toString();
                int critBonus = (currentScene.grid[scriptIndex][4] * 10);
                playerName = new StringBuffer().append(text).append(critBonus).toString();
                break;
            }
            case 12: {
                String text = new StringBuffer().append(playerName).append("习得技能：").toString();
                // The skill is looked up by the amount column, not by targetIdx.
                Monster skill = skills[currentScene.grid[scriptIndex][4]];
                playerName = new StringBuffer().append(text).append(skill.name).toString();
                break;
            }
            case 13: {
                String text = new StringBuffer().append(playerName).append(currentScene.grid[scriptIndex][4] * 100).append("金钱").toString();
                playerName = text;
                break;
            }
            case 14: {
                String text = new StringBuffer().append(playerName).append("装备：").toString();
                // Column 2 is the same index as targetIdx, so the lost equipment comes from the
                // same table as type 2.
                Equipment equip = equipDefs[currentScene.grid[scriptIndex][2]];
                playerName = new StringBuffer().append(text).append(equip.label).append("X").append(currentScene.grid[scriptIndex][4]).toString();
                break;
            }
            case 15: {
                String text = new StringBuffer().append(playerName).append("周天丹X").append(currentScene.grid[scriptIndex][4]).toString();
                playerName = text;
            }
        }

        // Full-width band 50 pixels tall ending 30 pixels below center, which is y 100 to 150 on a
        // 240-high screen.
        int panelY = (screenHeight >> 1) + 30;
        graphics.setClip(0, panelY - 50, screenWidth, 50);
        for (int i = panelY - 50; i < panelY; i += backgroundImage.getHeight()) {
            graphics.drawImage(backgroundImage, 0, i, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Draws corner pieces top-left, bottom-left, top-right and bottom-right, with the right
        // ones 27 pixels in and the bottom ones 22 pixels above the band bottom.
        drawIcon(graphics, 0, panelY - 50, 0);
        drawIcon(graphics, 0, panelY - 22, 2);
        drawIcon(graphics, screenWidth - 27, panelY - 50, 1);
        drawIcon(graphics, screenWidth - 27, panelY - 22, 3);
        int arrowHeight = arrowImage.getHeight();
        graphics.setColor(0x5a4627);
        // Two-pixel top and bottom bars run between the corner pieces, and short vertical stubs
        // join the corners on each edge.
        graphics.fillRect(arrowImage.getWidth() - 5, panelY - 50, screenWidth - 45, 2);
        graphics.fillRect(arrowImage.getWidth() - 5, panelY - 2, screenWidth - 45, 2);
        graphics.fillRect(0, panelY - 50 + arrowHeight, 2, 6);
        graphics.fillRect(screenWidth - 1, panelY - 50 + arrowHeight, 2, 6);

        graphics.setColor(0xffff00);
        int textY = panelY - 42;
        scrollOffset = (short) playerName.length();

        // Breaks the first charIndex characters into lines of charsPerLine, centering the last
        // partial line. With 40 characters, 18 per line and charWidth 12, the lines are 0-18 and
        // 18-36 at x 15, then 36-40 centered at 160 - 24 = 136.
        for (int start = 0; start < charIndex; start += charsPerLine) {
            if (charIndex < start + charsPerLine) {
                int lineLen = charIndex - start;
                int textX = 15;
                if (lineLen != 0) {
                    textX = (screenWidth >> 1) - (lineLen * charWidth >> 1);
                }
                graphics.drawString(playerName.substring(start, charIndex), textX, textY, 0);
            } else {
                graphics.drawString(playerName.substring(start, start + charsPerLine), 15, textY, 0);
            }
            textY += lineHeight;
        }
        // Reveals the whole message at once: the first frame shows only what charIndex already
        // covered, and every later frame shows all of it.
        if (charIndex < playerName.length()) {
            charIndex = (short) playerName.length();
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Drawn after the reward text so the quest band overlays it, in the same inset position as
        // the task banner.
        if (isQuestPanelOpen) {
            Snapshot questSnapshot = (Snapshot) cacheList.elements[mateIndex];

            int questPanelY = (screenHeight >> 1) + 20;
            graphics.setClip(20, questPanelY - 50, screenWidth - 40, 50);
            for (int i = questPanelY - 50; i < questPanelY; i += backgroundImage.getHeight()) {
                graphics.drawImage(backgroundImage, 20, i, 0);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xffff00);
            graphics.drawRect(20, questPanelY - 50, screenWidth - 40, 50);

            // Progress is capped at the target in data[0] and then reported as finished. Otherwise
            // it shows "text：progress/target", for example 3/10.
            if (questSnapshot.progress >= questSnapshot.data[0]) {
                questSnapshot.progress = questSnapshot.data[0];
                String text = new StringBuffer().append("已完成").append(itemDefs[targetIdx].label).append("收集").toString();
                drawOutlinedTextAnchored(graphics, text, screenWidth >> 1, questPanelY - 35, 0xffff00, 0xcc8f33, 17);
            } else {
                String text = new StringBuffer().append(questSnapshot.text).append("：").append(questSnapshot.progress).append("/").append(questSnapshot.data[0]).toString();
                drawOutlinedTextAnchored(graphics, text, screenWidth >> 1, questPanelY - 35, 0xffff00, 0xcc8f33, 17);
            }
        }
    }

    /** 对话框：说话者名字、头像与分色显示的对话文本 */
    private void drawDialogBox(Graphics graphics, String text, short speakerType, short position, short speakerId, short showSpeaker) {
        // Two text lines plus 20 pixels of padding; a lineHeight of 16 gives a box 52 pixels tall
        // at the bottom of the screen.
        int boxHeight = 2 * lineHeight + 20;
        graphics.setClip(0, screenHeight - boxHeight, screenWidth, boxHeight);
        for (int i = screenHeight - boxHeight; i < screenHeight; i += backgroundImage.getHeight()) {
            graphics.drawImage(backgroundImage, 0, i, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Speaker types below 6 get a portrait and a name plate. Position 0 places them on the
        // left, position 1 mirrors them from the right edge, and any other position draws neither.
        // Higher types get only a name plate at the left.
        if (speakerType < 6) {
            if (position == 0) {
                int lineWidth = statusText.length() * charWidth + 10;
                // Places the name plate just right of the portrait, using layer2[0][2] minus
                // layer2[0][0].
                int boxX = -activeDialog.layer2[0][0] + activeDialog.layer2[0][2];
                int boxY = screenHeight - boxHeight - lineHeight - 10;
                drawImageRegion(graphics, backgroundImage, 0, 0, lineWidth, lineHeight + 10, 0, boxX, boxY, 0);
                graphics.setColor(0x5a4627);
                graphics.drawRoundRect(boxX, boxY, lineWidth, lineHeight + 10, 5, 5);
                drawOutlinedText(graphics, statusText, boxX + 5, boxY + 5, 0xffff00, 0xcc8f33);
                // The portrait's bottom sits on the top edge of the box because its y is
                // screenHeight minus its height minus boxHeight.
                drawAnimatedSprite(graphics, speakerId, -activeDialog.layer2[0][0], screenHeight - activeDialog.layer2[0][3] - boxHeight, false);
            } else if (position == 1) {
                int lineWidth = statusText.length() * charWidth + 10;
                int boxX = screenWidth - (-activeDialog.layer2[0][0] + activeDialog.layer2[0][2]) - lineWidth;
                int boxY = screenHeight - boxHeight - lineHeight - 10;
                drawImageRegion(graphics, backgroundImage, 0, 0, lineWidth, lineHeight + 10, 0, boxX, boxY, 0);
                graphics.setColor(0x5a4627);
                graphics.drawRoundRect(boxX, boxY, lineWidth, lineHeight + 10, 5, 5);
                drawOutlinedText(graphics, statusText, boxX + 5, boxY + 5, 0xffff00, 0xcc8f33);
                drawAnimatedSprite(graphics, speakerId, screenWidth + activeDialog.layer2[0][0], screenHeight - activeDialog.layer2[0][3] - boxHeight, true);
            }
        } else {
            int nameWidth = statusText.length() * charWidth + 10;
            int boxX = 0;
            int boxY = screenHeight - boxHeight - lineHeight - 10;
            graphics.setColor(0);
            drawImageRegion(graphics, backgroundImage, 0, 0, nameWidth, lineHeight + 10, 0, 0, boxY, 0);
            graphics.setColor(0x5a4627);
            graphics.drawRoundRect(0, boxY, nameWidth, lineHeight + 10, 5, 5);
            drawOutlinedText(graphics, statusText, 5, boxY + 5, 0xffff00, 0xcc8f33);
        }

        graphics.setColor(0x5a4627);
        graphics.fillRect(0, screenHeight - boxHeight, screenWidth, 2);
        graphics.fillRect(0, screenHeight - 2, screenWidth, 2);
        graphics.fillRect(0, screenHeight - boxHeight, 2, boxHeight);
        graphics.fillRect(screenWidth - 2, screenHeight - boxHeight, 2, boxHeight);
        drawIcon(graphics, 0, screenHeight - boxHeight, 0);
        drawIcon(graphics, 0, screenHeight - 22, 2);
        drawIcon(graphics, screenWidth - 27, screenHeight - boxHeight, 1);
        drawIcon(graphics, screenWidth - 27, screenHeight - 22, 3);
        // Column 2 of the script row selects this sentence's color ranges, stored as triples
        // (start, end, palette index).
        short dialogIndex = currentScene.grid[scriptIndex][2];
        int lineX = 18;
        int lineY = screenHeight - boxHeight + 10;
        int wrapFlag2 = 1;
        int wrapTarget = 0;
        int wrapEnd = 0;
        // Only two lines are shown. wrapStart is the first character of the second visible line,
        // and wrapEnd2 is where that line ends.
        int wrapStart = scrollPos2 + charsPerLine;
        int wrapEnd2 = wrapStart + charsPerLine;
        // Walks the color ranges in order, drawing each span in its palette color. showSpeaker
        // acts as the end index of the revealed text, and drawing stops at the first range that
        // reaches it.
        short colorRangeCount = (short) colorRanges[dialogIndex].length;
        for (int i = 0; i < colorRangeCount; i += 3) {
            short rangeStart = colorRanges[dialogIndex][i];
            short rangeEnd = colorRanges[dialogIndex][i + 1];
            // Ranges that start above the visible window are clipped to scrollPos2; ranges ending
            // before it are skipped below.
            if (rangeStart < scrollPos2) {
                rangeStart = scrollPos2;
            }
            if (rangeEnd >= scrollPos2) {
                // This range holds the reveal limit, so it is drawn only up to showSpeaker and the
                // method returns, leaving later ranges unrevealed.
                if (rangeEnd >= showSpeaker) {
                    graphics.setColor(palette[colorRanges[dialogIndex][i + 2]]);
                    if (rangeStart < wrapStart && rangeEnd >= wrapStart && wrapStart >= showSpeaker) {
                        graphics.drawString(text.substring(rangeStart, showSpeaker), lineX, lineY, 0);
                    } else if (rangeStart >= wrapStart) {
                        if (rangeEnd >= wrapEnd2 && wrapEnd2 >= showSpeaker) {
                            graphics.drawString(text.substring(rangeStart, showSpeaker), lineX, lineY, 0);
                        } else {
                            graphics.drawString(text.substring(rangeStart, showSpeaker), lineX, lineY, 0);
                            lineX += (rangeEnd - rangeStart) * charWidth;
                        }
                    } else if (rangeEnd < wrapStart) {
                        graphics.drawString(text.substring(rangeStart, showSpeaker), lineX, lineY, 0);
                        lineX += (rangeEnd - rangeStart) * charWidth;
                    }
                    // If the partly revealed range crosses the line break, its first part stays on
                    // line one and the rest moves to x 18 on the next line.
                    if (rangeStart < wrapStart && rangeEnd >= wrapStart && rangeEnd >= showSpeaker && wrapStart <= showSpeaker) {
                        graphics.drawString(text.substring(rangeStart, wrapStart), lineX, lineY, 0);
                        lineY += lineHeight;
                        graphics.drawString(text.substring(wrapStart, showSpeaker), 18, lineY, 0);
                        return;
                    }
                    return;
                } else if (showSpeaker >= rangeEnd) {
                    graphics.setColor(palette[colorRanges[dialogIndex][i + 2]]);
                    // With 18 characters per line and scrollPos2 0, a range 10..25 draws 10..18,
                    // moves to line two at x 18, then the block below draws 18..25 and advances
                    // lineX by 7 characters.
                    if (rangeStart < wrapStart && rangeEnd >= wrapStart) {
                        graphics.drawString(text.substring(rangeStart, wrapStart), lineX, lineY, 0);
                        if (wrapFlag2 != 0) {
                            lineX = 18;
                            lineY += lineHeight;
                            wrapFlag2 = 0;
                        } else {
                            lineX += (wrapStart - rangeStart) * charWidth;
                        }
                    } else if (rangeStart >= wrapStart) {
                        if (rangeEnd >= wrapEnd2) {
                            graphics.drawString(text.substring(rangeStart, wrapEnd2), lineX, lineY, 0);
                        } else {
                            graphics.drawString(text.substring(rangeStart, rangeEnd), lineX, lineY, 0);
                            lineX += (rangeEnd - rangeStart) * charWidth;
                        }
                    }
                    if (rangeEnd < wrapStart) {
                        graphics.drawString(text.substring(rangeStart, rangeEnd), lineX, lineY, 0);
                        lineX += (rangeEnd - rangeStart) * charWidth;
                    }
                    if (rangeStart < wrapStart && rangeEnd >= wrapStart) {
                        graphics.drawString(text.substring(wrapStart, rangeEnd), lineX, lineY, 0);
                        lineX += (rangeEnd - wrapStart) * charWidth;
                    }
                }
            }
        }
    }

    /**
     * Plays a sprite from layer3 pairs of (duration, frame), with isLeft passed on to drawSprite.
     * The pair list {2,5,1,6} shows frame 5 for two calls and frame 6 for one, then repeats. The
     * frame counters are shared, so switching sprites continues from the current counts.
     */
    private void drawAnimatedSprite(Graphics graphics, short spriteIndex, int x, int y, boolean isLeft) {
        if (spriteIndex < activeDialog.layer3.length) {
            short frameCount = (short) (activeDialog.layer3[spriteIndex].length >> 1);
            if (animX >= frameCount) {
                animX = 0;
            }
            if (animX < frameCount) {
                animY = (byte) activeDialog.layer3[spriteIndex][animX << 1];
                drawSprite(graphics, activeDialog, activeDialog.layer3[spriteIndex][(animX << 1) + 1], x, y, isLeft, 0);
                if (animSpeed < animY) {
                    animSpeed++;
                } else {
                    animSpeed = 1;
                    animX++;
                }
            }
        }
    }

    /** 全屏文本页 */
    private void drawTextPage(Graphics graphics, String string2, short que, short pos, short max) {
        // Fills the whole screen with the tiled background and frames it with edge bars and corner
        // pieces.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < screenHeight; i += backgroundImage.getHeight()) {
            graphics.drawImage(backgroundImage, 0, i, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int textY = 80;
        // Speaker types below 6 get the first portrait centered horizontally, pushing the text
        // down by its height. Without a portrait, text starts at y 130.
        if (que < 6) {
            short spriteIndex = 0;
            textY += activeDialog.layer2[spriteIndex][3];
            drawAnimatedSprite(graphics, spriteIndex, screenWidth >> 1, textY, false);
        }
        textY += 50;
        graphics.setColor(0x5a4627);
        graphics.fillRect(0, 0, screenWidth, 2);
        graphics.fillRect(0, screenHeight - 2, screenWidth, 2);
        graphics.fillRect(0, 0, 2, screenHeight);
        graphics.fillRect(screenWidth - 2, 0, 2, screenHeight);
        drawIcon(graphics, 0, 0, 0);
        drawIcon(graphics, 0, screenHeight - 22, 2);
        drawIcon(graphics, screenWidth - 27, 0, 1);
        drawIcon(graphics, screenWidth - 27, screenHeight - 22, 3);
        // Draws from scrollPos2 through max in lines of charsPerLine, centering the last partial
        // line. When max falls on a line boundary, the final pass draws an empty string.
        for (int start = scrollPos2; start <= max; start += charsPerLine) {
            if (max < start + charsPerLine) {
                int lineLen = max - start;
                int textX = 18;
                if (lineLen != 0) {
                    textX = (screenWidth >> 1) - (lineLen * charWidth >> 1);
                }
                drawOutlinedText(graphics, string2.substring(start, max), textX, textY, 0xffff00, 0xcc8f33);
            } else {
                drawOutlinedText(graphics, string2.substring(start, start + charsPerLine), 18, textY, 0xffff00, 0xcc8f33);
            }
            textY += lineHeight;
            // When the next line would pass the bottom, later lines restart at y 10, and
            // scrollPos2 moves to the line just drawn so the next frame begins there.
            if (textY > screenHeight - lineHeight) {
                textY = 10;
                scrollPos2 = (short) start;
            }
        }
    }

    /** 全屏滚动文本 */
    private void drawScrollText(Graphics graphics, String string2, int colorIndex, int p3) {
        // Clears the screen to black; text then starts at fallSpeed, so changing that value moves
        // the whole block.
        graphics.setColor(0);
        int textY = fallSpeed;
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The overlay is aligned to the bottom of the screen and drawn twice: once through
        // drawImageRegion with argument 2 at x 0, and once at x 160.
        if (backgroundImage2 != null) {
            int imageHeight = backgroundImage2.getHeight();
            int startY = screenHeight - imageHeight;
            drawImageRegion(graphics, backgroundImage2, 0, 0, backgroundImage2.getWidth(), imageHeight, 2, 0, startY, 0);
            drawImageAt(graphics, backgroundImage2, 160, startY, 0);
        }
        drawIcon(graphics, 0, 0, 0);
        drawIcon(graphics, 0, screenHeight - arrowImage.getHeight(), 2);
        drawIcon(graphics, screenWidth - 27, 0, 1);
        drawIcon(graphics, screenWidth - 27, screenHeight - arrowImage.getHeight(), 3);
        graphics.setColor(0x5a4627);
        int imgHeight = arrowImage.getHeight();
        int imgWidth = arrowImage.getWidth();
        graphics.fillRect(imgWidth - 5, 0, screenWidth - 45, 2);
        graphics.fillRect(imgWidth - 5, screenHeight - 2, screenWidth - 45, 2);
        graphics.fillRect(0, imgHeight - 5, 2, screenHeight - imgHeight + 5);
        graphics.fillRect(screenWidth - 1, imgHeight - 5, 2, screenHeight - imgHeight + 5);
        // Plain text uses palette[colorIndex] unless subState is 19.
        if (subState == 19) {
            graphics.setColor(0x181818);
        } else {
            graphics.setColor(palette[colorIndex]);
        }
        // Line breaking and page restarts work as in drawTextPage, with p3 as the end index.
        for (int start = scrollPos2; start <= p3; start += charsPerLine) {
            if (p3 < start + charsPerLine) {
                int lineLen = p3 - start;
                int textX = 18;
                if (lineLen != 0) {
                    textX = (screenWidth >> 1) - (lineLen * charWidth >> 1);
                }
                // Text is outlined in yellow when subState is 19 or an overlay image is present;
                // otherwise it is plain text in the color set above.
                if (subState == 19 || backgroundImage2 != null) {
                    drawOutlinedText(graphics, string2.substring(start, p3), textX, textY, 0xffff00, 0xcc8f33);
                } else {
                    graphics.drawString(string2.substring(start, p3), textX, textY, 0);
                }
            } else if (subState == 19 || backgroundImage2 != null) {
                drawOutlinedText(graphics, string2.substring(start, start + charsPerLine), 18, textY, 0xffff00, 0xcc8f33);
            } else {
                graphics.drawString(string2.substring(start, start + charsPerLine), 18, textY, 0);
            }
            textY += lineHeight;
            if (textY > screenHeight - lineHeight) {
                textY = 10;
                scrollPos2 = (short) start;
            }
        }
        drawLeftSoftKey(graphics);
    }

    /** 分阶段加载，每次调用执行一步 */
    private void runLoadStep(Graphics graphics) {
        // Progress is drawn before the step runs. With loadOffset 2 and phase 3, it shows 5 of 8.
        drawProgress(graphics, phase + loadOffset, 6 + loadOffset);
        // Every case sets the next phase before doing its work, so an early return still moves
        // loading on. Steps run in phase order 0, 1, 2, 3, 4, 5, whatever the order of the cases
        // in the source.
        switch (phase) {
            case 0:// 加载名称
                phase = 1;
                // The resource holds a short count followed by that many UTF strings.
                DataInputStream dataStream = new DataInputStream("".getClass().getResourceAsStream("/p.bin"));
                try {
                    short count = dataStream.readShort();
                    System.out.println("PR:" + count);
                    menuLabels = new String[count];
                    for (int i = 0; i < count; i++) {
                        menuLabels[i] = dataStream.readUTF();
                    }
                    dataStream.close();
                } catch (IOException ex) {
                    return;
                }
                break;

            case 5:// 播放音乐
                // The last step wraps the phase back to 0, then collects garbage and pauses
                // briefly.
                phase = 0;
                if (autoSave && soundPlayer.currentTrack != currentMusicId) {
                    soundPlayer.playMidi(currentMusicId);
                }
                System.gc();
                waitMillis(20L);
                break;
            case 1:// 加载角色资料
                phase = 2;
                // The stream returned by loadActorData is passed straight to loadMapObjects, so
                // the two must agree on the data layout.
                DataInputStream actorStream = loadActorData();
                loadMapObjects(actorStream);
                break;
            case 2:// 加载地图
                phase = 3;
                // The old map is released and collected, with a short pause, before the new map is
                // created.
                if (tileMap != null) {
                    tileMap.unload();
                }
                tileMap = null;
                System.gc();
                waitMillis(50L);
                tileMap = new TileMap();
                tileMap.load(new StringBuffer().append("/m").append(actorId).append("-RLE.map").toString());
                tileMap.mapName = actorName;

                // Text loads right after the new map, in the same step.
                loadText();
                break;
            case 3:
                phase = 4;
                // Scripts load in their own step, before the scene is refreshed in step 4.
                loadScripts();
                break;
            case 4:
                phase = 5;
                // The last working step before music playback and the wrap back to phase 0.
                refreshScene();
                break;
        }
    }

    /*
     * Loads game resources in steps and rebuilds the current scene from shared flag tables.
     * drawLoadStep runs one stage per call, keyed by loadOffset: images and animations, the mission
     * table from /Mission.bin, definition tables and the party, then a reset of the flag arrays and
     * gameState set to 6. refreshScene picks the player actor by playerId and restores or records its
     * position. It applies mission events through applyEvent, evaluates each actor's pathData
     * conditions against switchFlags and itemCounts, then places the camera and resets tileMap
     * drawing. readMissionHeader fills activeId, playerId and appMode from the same file's header, and
     * the other methods compare against these.
     */


	/**
	 * Needs actorList, menuItems, cacheList and tileMap loaded, and at least one kind 1 actor
	 * whose id equals playerId, because later steps write to player without a check.
	 */
	private void refreshScene() {
		actionsEnabled = false;
		// Put the previous player back to the state saved when it was picked
		if (firstLoad && player != null) {
			player.animFrame = savedFrame;
			player.frame = 0;
			player.mirror = savedState;
			player.pixelX = savedMapX;
			player.pixelY = savedMapY;
			player.row = savedFlagA;
			player.col = savedMode;
			player = null;
		}
		cameraX = 0;
		cameraY = 0;
		deadActor = null;
		// Kind 1 actors other than the playerId match are hidden. A kind 4 actor hidden by its
		// switch becomes kind 2, so setting the switch later shows it as kind 2.
		for (int n = 0; n < actorList.elements.length; n++) {
			Object elem = actorList.elements[n];
			Actor actor = (Actor) elem;
			if (actor.kind == 1) {
				if (actor.id == playerId) {
					player = actor;
					actor.enabled = true;
					if (actor.rank != 0) {
						player.enabled = switchFlags[actor.rank];
					}
					// If firstLoad is false, this player's current fields are not recorded; the
					// flag is set again so the next refresh records them.
					if (firstLoad) {
						savedFrame = player.animFrame;
						savedState = player.mirror;
						savedMapX = player.pixelX;
						savedMapY = player.pixelY;
						savedFlagA = player.row;
						savedMode = player.col;
					} else {
						firstLoad = true;
					}
				} else {
					actor.enabled = false;
				}
			} else if (actor.kind == 3) {
				if (completed[actor.rank]) {
					actor.animFrame = 1;
				}
			} else if (actor.rank != 0) {
				actor.enabled = switchFlags[actor.rank];
				if (!actor.enabled) {
					if (actor.kind == 4) {
						actor.kind = 2;
					}
				}
			}
		}
		// Index 0 of each array goes to row, pixelX and animFrame, and index 1 to col,
		// pixelY and mirror; the arrays are consumed once.
		if (partyIds != null && partyHp != null && partyLevels != null) {
			player.row = partyIds[0];
			player.col = partyIds[1];
			player.pixelX = partyHp[0];
			player.pixelY = partyHp[1];
			player.animFrame = partyLevels[0];
			player.mirror = partyLevels[1];
			partyIds = null;
			partyHp = null;
			partyLevels = null;
		}
		// A pending task overrides position and state only if it belongs to this scene
		// (savedScene equals activeId) and is not done.
		if (currentTask != null && currentTask.savedScene == activeId && !currentTask.done) {
			player.row = currentTask.savedRow;
			player.col = currentTask.savedCol;
			player.pixelX = currentTask.savedPixelX;
			player.pixelY = currentTask.savedPixelY;
			player.animFrame = currentTask.savedPose;
			player.mirror = currentTask.savedMirror;
			currentTask = null;
		}
		// Table missions run before cached ones, so a cached record targeting the same actor
		// overwrites the spawn value set by the table.
		for (int n = 0; n < menuItems.length; n++) {
			applyEvent(menuItems[n]);
		}
		for (int n = 0; n < cacheList.elements.length; n++) {
			Object elem = cacheList.elements[n];
			Snapshot mission = (Snapshot) elem;
			applyEvent(mission);
		}
		// Records whether any condition group of the current actor matched; it is cleared after
		// each actor.
		boolean flag = false;
		short len2 = (short) actorList.elements.length;
		for (int n = 0; n < len2; n++) {
			Object elem = actorList.elements[n];
			Actor actor   = (Actor) elem;
			byte len3 = (byte) actor.pathData.length;
			// Conditions come in groups of four; pathData[0] selects whether they set the spawn value or visibility
			if (len3 >= 4) {
				for (int i3 = 0; i3 < len3; i3 += 4) {
					if (actor.pathData[i3 + 2] == -1) {
						if (switchFlags[actor.pathData[i3 + 1]]) {
							if (actor.pathData[0] == 0) {
								actor.spawnDelay = actor.pathData[i3 + 3];
								actor.spawnCount = actor.spawnDelay;
							} else if (actor.pathData[0] == 1) {
								if (actor.pathData[i3 + 3] == 0) {
									actor.enabled = false;
								} else if (actor.pathData[i3 + 3] == 1) {
									actor.enabled = true;
								}
							}
							flag = true;
						}
					} else if (actor.pathData[i3 + 2] >= 0) {
						System.out.println(String.valueOf(
								String.valueOf(String.valueOf(String.valueOf(actor.pathData[i3 + 1])).concat(",")))
								+ actor.pathData[i3 + 2] + "," + actor.pathData[i3 + 3]);
						if (itemCounts[actor.pathData[i3 + 1]] == actor.pathData[i3 + 2]) {
							if (actor.pathData[0] == 0) {
								actor.spawnDelay = actor.pathData[i3 + 3];
								actor.spawnCount = actor.spawnDelay;
							} else if (actor.pathData[0] == 1) {
								if (actor.pathData[i3 + 3] == 0) {
									actor.enabled = false;
								} else if (actor.pathData[i3 + 3] == 1) {
									actor.enabled = true;
								}
							}
							flag = true;
						}
					}
				}
				if (!flag) {
					if (actor.pathData[0] == 0) {
						actor.spawnCount = actor.spawnDelay = -1;
					} else if (actor.pathData[0] == 1) {
						actor.enabled = false;
					}
				}
				flag = false;
			} else if (!actor.solid) {
				actor.spawnDelay = -1;
			}
		}
		// Centres the player once it is past half the screen. Example: width 320 and pixelX 400
		// give -(80) - 160 = -240, so tileMap.camX is 240 and the player appears at x 160.
		if (player.pixelX > screenWidth >> 1) {
			cameraX = (short) (-(player.pixelX - screenWidth) - (screenWidth >> 1));
		}
		if (player.pixelY > screenHeight >> 1) {
			cameraY = (short) (-(player.pixelY - screenHeight) - (screenHeight >> 1));
		}
		// Clamps to the last full screen of the map. Example: 20 rows, tileH 16 and height 240
		// give a limit of -80; anything below it snaps to it.
		if (cameraY < -(tileMap.mapRows * tileMap.tileH - screenHeight)) {
			cameraY = (short) -(tileMap.mapRows * tileMap.tileH - screenHeight);
		}
		if (cameraX < -(tileMap.mapCols * tileMap.tileW - screenWidth)) {
			cameraX = (short) -(tileMap.mapCols * tileMap.tileW - screenWidth);
		}
		// The player's original stage is kept in pendingList while mapSprites stands in for it.
		if (soundOn) {
			pendingList = player.stage;
			player.stage = mapSprites;
		} else {
			pendingList = null;
		}
		// Forces a full redraw from a cleared draw rectangle; tileMap's camera holds the negated
		// canvas offsets.
		tileMap.dirty = true;
		tileMap.firstFrame = true;
		tileMap.drawX1 = 0;
		tileMap.drawY1 = 0;
		tileMap.drawX2 = 0;
		tileMap.drawY2 = 0;
		tileMap.camX = -cameraX;
		tileMap.camY = -cameraY;
		playerPath = null;
		currentStep = null;
	}

	/**
	 * Sets an actor's spawn value from a mission record. A paused record gives 8 and is checked
	 * before done. A done record gives 7 when progress equals data[0], otherwise 6, and an unfinished
	 * record gives 5. When lives matches activeId, the actor found by score is also marked solid.
	 * When only combo matches, the actor is found by chain and is not marked solid.
	 */
	private void applyEvent(Snapshot mission) {
		if (mission.lives == activeId) {
			Actor actor = null;
			for (int n = 0; n < actorList.elements.length; n++) {
				Object elem = actorList.elements[n];
				actor = (Actor) elem;
				if (actor.id == mission.score) {
					actor.solid = true;
					break;
				}
			}
			if (mission.paused) {
				actor.spawnCount = actor.spawnDelay = 8;
				return;
			}
			if (mission.done) {
				System.out.println(String
						.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(mission.progress))).append(",")
								.append(mission.data[0]).append(",").append(mission.score))));
				if (actor != null) {
					System.out.println(new StringBuffer("sprid:").append(actor.id).toString());
				}
				if (mission.progress == mission.data[0]) {
					if (actor != null) {
						actor.spawnCount = actor.spawnDelay = 7;
					}
				} else {
					if (actor != null) {
						actor.spawnCount = actor.spawnDelay = 6;
					}
				}
			} else {
				actor.spawnCount = actor.spawnDelay = 5;
			}
		} else {
			if (mission.lives != mission.combo && mission.combo == activeId) {
				Actor actor = null;
				for (int n = 0; n < actorList.elements.length; n++) {
					Object elem = actorList.elements[n];
					actor = (Actor) elem;
					if (actor.id == mission.chain) {
						break;
					}
				}
				if (mission.paused) {
					actor.spawnCount = actor.spawnDelay = 8;
				} else if (mission.done) {
					if (mission.progress == mission.data[0]) {
						if (actor != null) {
							actor.spawnCount = actor.spawnDelay = 7;
						}
					} else {
						if (actor != null) {
							actor.spawnCount = actor.spawnDelay = 6;
						}
					}
				} else {
					actor.spawnCount = actor.spawnDelay = 5;
				}
				return;
			}
		}
	}

	/**
	 * Each call draws progress and performs one stage, then advances loadOffset so the next call
	 * does the next stage.
	 */
	private void drawLoadStep(Graphics graphics) {
		drawProgress(graphics, this.loadOffset, 10);
		switch (this.loadOffset) {
		case 0:
			this.loadMenuImages();
			StageData baseData = new StageData(new String[] { "b_s24_1" });
			this.loadAnimation(baseData, "b_s24.dat");
			this.baseActor = new Actor((byte) 0, baseData, (short) 0, (short) 0);
			this.baseActor.animFrame = 0;
			this.baseActor.frame = 0;
			this.mapSprites = null;
			this.mapSprites = new StageData(new String[] { "m_s0_2" });
			this.loadAnimation(this.mapSprites, "m_s0_1.dat");
			this.loadOffset = 1;
			return;
		case 1:
			mapImage = GameCanvas.loadImage("/map");
			mapLayer = new StageData(new String[] { "face" });
			loadAnimation(mapLayer, "face.dat");
			// Guarded by null so these images load once across repeated loads.
			if (arrowImages == null) {
				arrowImages = new Image[2];
				arrowImages[0] = GameCanvas.loadImage("/selArm_1");
				arrowImages[1] = GameCanvas.loadImage("/selArm_2");
				buttonOnImage = GameCanvas.loadImage("/menu-5");
				fontImage = GameCanvas.loadImage("/menu-6");
				menuImage = GameCanvas.loadImage("/menu-4");
			}
			// Skips the five header bytes read by readMissionHeader, then reads a count from 0 to
			// 255 and that many records in fixed field order. Comma lists go through
			// Byte.parseByte, which throws NumberFormatException on a non-numeric part. An
			// IOException is ignored and leaves later slots null.
			if (menuItems == null) {
				DataInputStream in = new DataInputStream("".getClass()
						.getResourceAsStream("/Mission.bin"));
				try {
					in.readByte();
					in.readByte();
					in.readByte();
					in.readByte();
					in.readByte();
					short missionSize = (short) in.readUnsignedByte();
					System.out
							.println(new StringBuffer("MissionSize:").append(missionSize).toString());
					menuItems = new Snapshot[missionSize];
					for (int n = 0; n < missionSize; n++) {
						Snapshot mission = new Snapshot();
						menuItems[n] = mission;
						// The record's type is its position in the file.
						mission.type = (byte) n;
						mission.text = in.readUTF();
						mission.caption = in.readUTF();
						mission.priority = in.readByte();
						mission.flags = in.readByte();
						String[] dataParts = splitString(in.readUTF(), ",");
						mission.data = new byte[dataParts.length];
						for (int n2 = 0; n2 < dataParts.length; n2++) {
							(mission.data)[n2] = Byte.parseByte(dataParts[n2]);
						}
						mission.timeLimit = in.readByte();
						mission.switchIndex = in.readByte();
						mission.z = in.readByte();
						mission.goldReward = in.readShort();
						mission.experienceReward = in.readShort();
						String[] pathAParts = splitString(in.readUTF(), ",");
						mission.itemRewards = new byte[pathAParts.length];
						for (int n3 = 0; n3 < pathAParts.length; n3++) {
							(mission.itemRewards)[n3] = Byte.parseByte(pathAParts[n3]);
						}
						String[] pathBParts = splitString(in.readUTF(), ",");
						mission.equipmentRewards = new byte[pathBParts.length];
						for (int n4 = 0; n4 < pathBParts.length; n4++) {
							(mission.equipmentRewards)[n4] = Byte.parseByte(pathBParts[n4]);
						}
						mission.lives = in.readByte();
						mission.score = in.readByte();
						mission.combo = in.readByte();
						mission.chain = in.readByte();
					}
					in.close();
				} catch (IOException e) {
				}
			}
			this.loadOffset = 2;
			return;
		case 2: {
			// Definition tables load only when still null, but role data is reloaded on every
			// pass.
			if (itemDefs == null) {
				this.loadGoods();
			}
			if (this.equipDefs == null) {
				this.loadArms();
			}
			if (this.skills == null) {
				this.loadSkills();
			}
			this.loadRoleData((byte) 1);
			if (this.spriteDefs == null) {
				this.loadSprites();
			}
			String teamPath = "";
			this.party = new StageLoader();
			// Any appMode other than 1 or 2 leaves the team path empty.
			if (GameCanvas.appMode == 1) {
				teamPath = "/cg_ownTeam_bin.data";
			} else if (GameCanvas.appMode == 2) {
				teamPath = "/ownTeam_bin.data";
			}
			// With tabIndex 0 the team file is read and tabIndex becomes 1; otherwise loadGame
			// uses tabIndex instead.
			if (this.tabIndex == 0) {
				this.party.loadStage(teamPath);
			}
			if (tabIndex != 0) {
				loadGame((int) tabIndex);
			} else {
				tabIndex = 1;
			}
			this.party.initUnits();
			this.loadOffset = 3;
			return;
		}
		case 3: {
			// Reset the flags unless a saved party state is waiting to be restored
			if (this.partyIds == null && this.partyHp == null && this.partyLevels == null) {
				for (int n = 0; n < this.itemCounts.length; n++) {
					this.itemCounts[n] = 0;
				}
				for (int n = 0; n < this.switchFlags.length; n++) {
					this.switchFlags[n] = false;
				}
				for (int n = 0; n < this.completed.length; n++) {
					this.completed[n] = false;
				}
				this.switchFlags[100] = true;
			}
			// Mode 1 starts a new player on track 11 only if sfxVolume is positive; mode 2 stops
			// and drops any existing player.
			if (GameCanvas.appMode == 1) {
				if (GameCanvas.sfxVolume > 0) {
					GameCanvas.music = new MusicPlayer();
					MusicPlayer.probeWav();
					GameCanvas.music.playWav(11);
				}
			} else if (GameCanvas.appMode == 2 && GameCanvas.music != null) {
				GameCanvas.music.stop();
				GameCanvas.music = null;
			}
			// Ends loading by state alone; loadOffset stays at 3.
			gameState = 6;
		}
		}
	}

	/**
	 * Runs once while cursorImages is null. The background height uses lineHeight + 10, so
	 * lineHeight must be set before the first call.
	 */
	private void loadMenuImages() {
		if (cursorImages == null) {
			cursorImages = new Image[7];
			cursorImages[0] = GameCanvas.loadImage("/m0");
			cursorImages[1] = GameCanvas.loadImage("/menu-7");
			cursorImages[2] = GameCanvas.loadImage("/menu-8");
			arrowImage = GameCanvas.loadImage("/menu-2");
			cursorImages[3] = GameCanvas.loadImage("/m1");
			cursorImages[4] = GameCanvas.loadImage("/m2");
			cursorImages[5] = GameCanvas.loadImage("/m3");
			cursorImages[6] = GameCanvas.loadImage("/m4");
			backgroundImage = GameCanvas.createSolidImage(91899, 200, screenWidth,
					lineHeight + 10);
		}
	}

	/**
	 * Mode 1 reads header bytes 0 and 1 into activeId and playerId and byte 4 into appMode. Mode 2
	 * takes activeId and playerId from bytes 2 and 3 and leaves appMode unchanged. Any other mode
	 * reads nothing but still prints and closes the stream.
	 */
	private void readMissionHeader(byte mode) {
		DataInputStream in = new DataInputStream("".getClass()
				.getResourceAsStream("/Mission.bin"));
		try {
			if (mode == 1) {
				activeId = in.readByte();
				playerId = in.readByte();
				in.readByte();
				in.readByte();
				appMode = in.readByte();
			} else if (mode == 2) {
				in.readByte();
				in.readByte();
				activeId = in.readByte();
				playerId = in.readByte();
			}
			System.out.println(String.valueOf(
					String.valueOf(String.valueOf(activeId)))
					+ "," + playerId + "," + appMode);
			in.close();
		} catch (IOException e) {
		}
	}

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
                Unit.goodsList.clear();
                Unit.goodsCounts.clear();
                Unit.armsList.clear();
                Unit.armsCounts.clear();
                Unit.weaponIndices.clear();
                Unit.helmetIndices.clear();
                Unit.armourIndices.clear();
                Unit.accessoryIndices.clear();
                Unit.legsIndices.clear();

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
                info.roleId = (byte) dis.readUnsignedByte();
                info.nameText = dis.readUTF();
                info.spriteIndex = (byte) dis.readUnsignedByte();

                info.itemId = (byte) dis.readUnsignedByte();
                info.descText = dis.readUTF();
                info.level = (byte) dis.readUnsignedByte();

                info.attackMin = dis.readShort();
                info.attackMax = dis.readShort();
                info.attack = dis.readShort();
                info.defense = dis.readShort();
                info.agility = dis.readShort();
                info.evade = dis.readShort();
                info.critical = dis.readShort();
                info.maxMp = dis.readShort();
                info.exp = dis.readShort();
                info.gold = dis.readShort();

                // The level field is stored as an unsigned short for roles and as an int for flag
                // 2.
                if (flag == 1) {
                    info.maxLife = dis.readUnsignedShort();
                } else if (flag == 2) {
                    info.maxLife = dis.readInt();
                }
                // life starts as a copy of maxLife.
                info.life = info.maxLife;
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
                // The text "-1" means no skills; otherwise a list such as "3,7" becomes the
                // bytes {3, 7}, and skillIds stays null when the text is "-1".
                if (!(s = dis.readUTF()).equals("-1")) {
                    String[] sInfo = splitString(s, ",");
                    info.skillIds = new byte[sInfo.length];
                    for (int j = 0; j < sInfo.length; j++) {
                        // Byte.parseByte throws NumberFormatException for text outside -128..127,
                        // and the catch below handles only IOException.
                        info.skillIds[j] = Byte.parseByte(sInfo[j]);
                    }
                }
                info.maxMagic=dis.readShort();
                // magic starts equal to maxMagic.
                info.magic=info.maxMagic;
                info.posY=dis.readShort();
                info.speed=dis.readShort();
                // Unlike the skillIds field, flags has no "-1" case; for roles it is read later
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
                // For roles experience is a full int copied into nextExperience before addExperience gets the
                // record, so that call sees only the fields read so far.
                if (flag==1){
                    info.experience=dis.readInt();
                    info.nextExperience=info.experience;
                    addExperience(info);
                }else {
                    info.experience=dis.readUnsignedShort();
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
                    units[i].attackMinGrowth=dis.readShort();
                    units[i].attackMaxGrowth=dis.readShort();
                    units[i].width=dis.readShort();
                    units[i].height=dis.readShort();
                    units[i].frame=dis.readShort();
                    units[i].direction=dis.readShort();
                    units[i].deaths=dis.readShort();
                    units[i].combo=dis.readShort();
                    units[i].attribute = dis.readByte();
                    // baseAttribute starts as a copy of the attribute byte.
                    units[i].baseAttribute = units[i].attribute;
                    units[i].stage=dis.readShort();
                    units[i].state=dis.readShort();
                    units[i].lifeGrowth=dis.readShort();
                    units[i].magicGrowth=dis.readShort();
                }else {
                    monsters[i].posX2=dis.readShort();
                    monsters[i].posY2=dis.readShort();
                    monsters[i].speed2=dis.readShort();
                    monsters[i].deaths=dis.readShort();
                    monsters[i].spirit=dis.readShort();
                    monsters[i].attribute=dis.readByte();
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
                            Item obj = itemDefs[info.flags[k << 1]];
                            int index;
                            // goodsList and goodsCounts are parallel: the same index holds an Item
                            // and its count as a Byte, so a repeated item adds to the stored count
                            // instead of taking a new slot.
                            if ((index = Unit.goodsList.indexOf(obj)) == -1) {
                                Unit.goodsList.add(obj);
                                Unit.goodsCounts.add(new Byte(info.flags[(j << 1) + 1]));
                            } else {
                                // The sum is cast to byte, so counts past 127 wrap to negative
                                // values.
                                Unit.goodsCounts.set(index,
                                        new Byte((byte) (((Byte) Unit.goodsCounts.elements[index]).byteValue()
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
                            Equipment obj = equipDefs[info.equipSlots[k << 1]];
                            int index;
                            if ((index = Unit.armsList.indexOf(obj)) == -1) {
                                Unit.armsList.add(obj);
                                Unit.armsCounts.add(new Byte(info.equipSlots[((j) << 1) + 1]));
                                //把装备放到装备栏里
                                addItemToBag(obj, (byte) (Unit.armsList.elements.length - 1));
                            } else {
                                Unit.armsCounts.set(index,
                                        new Byte((byte) (((Byte) Unit.armsCounts.elements[index]).byteValue()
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
                obj.id = (byte) i;
                obj.kind = (byte) dis.readUnsignedByte();
                obj.label = dis.readUTF();
                obj.description = dis.readUTF();
                // A byte with no field is read here and below only to keep the record aligned.
                dis.readUnsignedByte();
                obj.price = dis.readShort();
                obj.level = dis.readByte();
                obj.icon = dis.readByte();
                obj.lifePercent = dis.readShort();
                obj.magicPercent = dis.readShort();
                obj.lifeBonus = dis.readShort();
                obj.magicBonus = dis.readShort();
                obj.equipped = dis.readBoolean();
                obj.revives = dis.readBoolean();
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
                obj.sellPrice = dis.readShort();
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
                obj.id = (byte) i;
                obj.kind = (byte) dis.readUnsignedByte();
                obj.label = dis.readUTF();
                obj.description = dis.readUTF();
                dis.readUnsignedByte();
                obj.price = dis.readShort();
                obj.attackBonus = dis.readShort();
                obj.evadePercent = dis.readShort();
                obj.criticalPercent = dis.readShort();
                dis.readByte();
                obj.element = dis.readByte();
                obj.tier = dis.readByte();
                obj.level = dis.readByte();
                dis.readUnsignedByte();
                dis.readUnsignedByte();
                obj.lifeBonus = dis.readShort();
                obj.magicBonus = dis.readShort();
                obj.defenseBonus = dis.readShort();
                obj.agilityBonus = dis.readShort();
                obj.reductionBonus = dis.readShort();
                obj.sellPrice = dis.readShort();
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
            skills = new Monster[len];
            for (int i = 0; i < len; i++) {
                Monster obj = new Monster();
                skills[i] = obj;
                // The first byte of each skill record is skipped, and several later fields are
                // read and discarded to keep alignment.
                dis.readUnsignedByte();
                obj.name = dis.readUTF();
                obj.type = (byte) dis.readUnsignedByte();
                obj.level = (byte) dis.readUnsignedByte();
                obj.title = dis.readUTF();
                obj.learnLevel = (byte) dis.readUnsignedByte();
                obj.defense = (byte) dis.readUnsignedByte();
                dis.readUnsignedByte();
                dis.readUnsignedByte();
                obj.upgradeLevel = (byte) dis.readUnsignedByte();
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
                obj.upgradeSkill = dis.readByte();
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
            spriteDefs = new Sprite[len];
            for (int i = 0; i < len; i++) {
                Sprite obj = new Sprite();
                spriteDefs[i] = obj;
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

                (trigger = new Actor(bType, md2, sX, sY)).id = sId;

                // cx and cy are the position minus an offset from the file, e.g. sX 100 with
                // offset 16 gives cx 84.
                trigger.cx = (short) (sX - dis.readShort());
                trigger.cy = (short) (sY - dis.readShort());

                trigger.hitTimer = dis.readByte();
                trigger.attackTimer = dis.readByte();
                trigger.animFrame = dis.readByte();
                trigger.aiMode = dis.readByte();
                trigger.baseAiMode = trigger.aiMode;
                // An aiMode of 11 means a length-prefixed list of extra bytes follows; other
                // values have none.
                if (trigger.aiMode == 11) {
                    byte len = dis.readByte();
                    trigger.moveCode = new byte[len];
                    for (int j = 0; j < len; j++) {
                        trigger.moveCode[j] = dis.readByte();
                    }
                }
                trigger.row = dis.readByte();
                trigger.col = dis.readByte();
                // homeRow and homeCol start as copies of row and col.
                trigger.homeRow = trigger.row;
                trigger.homeCol = trigger.col;
                trigger.mirror = dis.readByte();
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
            dis.close();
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
                ((Actor) (actorList.elements[((sIndex2))])).scriptId = (short) i;
                scripts[i] = sd;
            }

            // The second section holds animation cells, each with a one-byte width and height
            // before its data.
            int frameLen = dis.readShort();
            animations = new Cell[frameLen];
            for (int i = 0; i < frameLen; i++) {
                short index2 = dis.readShort();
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
        playerPath = null;
        // cacheList is cleared rather than dropped, since it is created with the canvas and reused
        // for the next scene.
        cacheList.clear();
        currentTask = null;
        actionsEnabled = false;
        // Per-scene flags go back to their declared starting values, including static ones, which
        // would otherwise carry over to the next scene.
        playerId = 0;
        changedFlag = false;
        chapter = 0;
        active = true;
        chapterTurns = 0;
        backImage = null;
        soundOn = false;
        bonusB = 0;
        bonusA = 0;
        dirty = false;
        // The loaded tables (itemDefs, equipDefs, monsters, skills, spriteDefs), gold and maxLevel
        // are kept; only scene data is released.
        difficulty = 0;
        System.gc();
        waitMillis(20L);
    }

    /*
     * Draws a loading screen. On the first call drawProgress loads two bar images and picks one tip
     * string from a resource, then every call clears the screen and draws a percentage, a partly
     * filled bar and the tip wrapped over several lines. release() drops the cached images and tip, so
     * the next drawProgress call loads them again. The static fields give the screen size and text
     * metrics used for layout.
     */


    // 绘制读取进度条
    public final void drawProgress(Graphics g, int index, int total) {
        // barBackground also marks whether loading has happened, so the images and tip are read
        // once per release() cycle.
        if (barBackground == null) {
            barBackground = loadImage("/l1");
            barFill = loadImage("/l2");
            //  tips
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/info_bin.data"));
            try {
                // The resource holds a count byte followed by that many UTF strings; reading stops
                // at the chosen index, so later strings are never read.
                byte b = dis.readByte();
                int tip = randomInRange(2, 0, b);
                for (int i = 0; i < b; i++) {
                    String s = dis.readUTF();
                    if (i == tip) {
                        tipText = "小提示：" + s;
                        break;
                    }
                }
                dis.close();
            } catch (IOException ignored) {
            }
        }
        int barW = barBackground.getWidth();
        int barH = barBackground.getHeight();
        // The fill grows in steps of barW / total. For example, barW 200, total 8 and index 2
        // gives 25 * 3 = 75, and the clamp below keeps it within barW.
        int fillW = barW / total * (index + 1);
        if (fillW > barW) {
            fillW = barW;
        }
        g.setColor(0x181818);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        // With the numbers above, 75 * 100 / 200 gives 37.
        int percent = (fillW * 100 / barW);
        g.drawString(percent + "%", (screenWidth >> 1) - 10, (screenHeight >> 1) - 50, 0);
        if (barBackground != null) {
            int bx = (screenWidth >> 1) - (barW >> 1);
            int by = (screenHeight >> 1) - 20;
            drawImageAt(g, barBackground, bx, by, 0);
            if (fillW > 0) {
                // Only the left fillW pixels of barFill are drawn over the background.
                drawImageRegion(g, barFill, 0, 0, fillW, barH, 0, bx, by, 0);
            }
            int sy = by + (lineHeight + barBackground.getHeight());
            int len = tipText.length();
            // Full chunks of charsPerLine characters start at x = 15. The shorter last chunk is
            // roughly centred: with a screen width of 320, 6 characters and charWidth 12, it
            // starts at 160 - 3 * 12 = 124.
            for (int i = 0; i < len; i += charsPerLine) {
                //截取字符串写在两个参数之间 包头不包尾
                if (i + charsPerLine <= len) {
                    g.drawString(tipText.substring(i, i + charsPerLine), 15, sy, 0);
                } else {
                    g.drawString(tipText.substring(i, len), (screenWidth >> 1) - ((len - i) / 2 * charWidth), sy, 0);
                }
                sy += lineHeight;
            }
        }
        waitMillis(20L);
    }

    // 删除进度条图片
    public final void release() {
        // Clearing barBackground makes the next drawProgress reload the images and pick a new tip.
        barBackground = null;
        barFill = null;
        tipText = "";
        System.gc();
        waitMillis(10L);
    }

    /*
     * Runs the game's main loop on its own thread and turns key input into changes of screen and menu
     * state, one frame at a time. Each pass waits about one frame, then does one of two things: it
     * feeds the keys to the dialogOverlay when hasOverlay is set, or it repaints and sends them to the
     * handler for the current gameState. The handlers cover the trade screen, the dialog choice, the
     * bag list, the in-game menu tabs, the title menu and leaving a scene. All handlers share this
     * canvas's cursor, window and flag fields, which the painting and updateGame code then read. The
     * key counters are cleared at the end of every pass, so each press acts in only one frame.
     */


    /**
     * main loop: waits one frame, handles the pressed keys and updates the game
     */
    public final void run() {

        // Keeps looping until running is cleared; after that the MIDlet is told to quit.
        while (running) {

            // The wait length comes from tileSize, read again on every pass, so changing it
            // changes the frame rate.
            long waitUntil = System.currentTimeMillis() + tileSize;
            // Busy-waits by yielding the thread instead of sleeping, until the current time passes
            // the deadline.
            while (waitUntil > System.currentTimeMillis()) {
                Thread.yield();
            }

            // While an overlay is shown, it gets the input and the game state handlers below get
            // none.
            if (hasOverlay) {

                // Only the first matching key in this order is passed on each frame, as a static
                // held flag on AboutText.
                if (isActionKey(-6))
                    AboutText.leftKeyHeld = true;
                else if (isActionKey(-7))
                    AboutText.rightKeyHeld = true;
                else if (isActionKey(1))
                    AboutText.upKeyHeld = true;
                else if (isActionKey(6))
                    AboutText.downKeyHeld = true;
                // The overlay reads the held flags during refresh(), so they must be set before
                // this call.
                dialogOverlay.refresh();
                // The counters are cleared before the repaint so the same press cannot reach the
                // game once the overlay closes.
                hitCountD = 0;
                hitCountC = 0;
                hitCountB = 0;
                currentAction = 0;
                currentKey = 0;
                repaintNow();
            } else {
                // The repaint comes before the input is handled, so each frame shows the state
                // from the previous pass.
                repaintNow();

                if (gameState == GS_SHOW_MESSAGE) {
                    // Sub-state 55 is the trade screen: up and down move within the current page,
                    // and left and right change counts or switch columns.
                    if (subState == 55) {
                        // Key 6, which equals Canvas.DOWN, moves forward through the page's list.
                        if (isActionKey(6)) {
                            // Page 0 only flips tradeMode between 0 and 1.
                            if (shopPage == 0) {
                                tradeMode++;
                                if (tradeMode > 1) tradeMode = 0;
                            } else if (shopPage == 1) {
                                if (inSpecialMode) {
                                    if (toggleOn) toggleOn = false;
                                    else toggleOn = true;
                                } else if (entryKinds != null) {
                                    // Moves one whole entry forward, two bytes. Example with 14
                                    // bytes and window 0..10: scrollPos 10 reaches rowCount 10, so
                                    // the window becomes 2..12.
                                    scrollPos += 2;
                                    if (entryKinds.length > 10
                                            && scrollPos >= rowCount) {
                                        firstRow += 2;
                                        rowCount += 2;
                                    }
                                    // Past the last entry the cursor wraps to 0 and a long list's
                                    // window goes back to 0..10.
                                    if (scrollPos >= entryKinds.length) {
                                        scrollPos = 0;
                                        if (entryKinds.length > 10) {
                                            firstRow = 0;
                                            rowCount = 10;
                                        }
                                    }
                                }
                            } else if (shopPage == 2) {
                                if (inSpecialMode) {
                                    if (toggleOn) toggleOn = false;
                                    else toggleOn = true;
                                } else if (bagPageA) {
                                    // Same forward step and window slide as the menu item grid,
                                    // over Unit.goodsList.
                                    if (Unit.goodsList != null) {
                                        selectedItem++;
                                        // With more than five entries, reaching the window's
                                        // exclusive end slides the window by one. Example with 8
                                        // entries: at 4 with window 0..5, down gives 5 and the
                                        // window becomes 1..6.
                                        if (Unit.goodsList.elements.length > 5
                                                && selectedItem >= cursorCol) {
                                            firstVisibleItem++;
                                            cursorCol++;
                                        }
                                        // Stepping past the last entry wraps to 0; a long list
                                        // also resets its window to 0..5.
                                        if (selectedItem
                                                == Unit.goodsList.elements.length) {
                                            selectedItem = 0;
                                            if (Unit.goodsList.elements.length
                                                    > 5) {
                                                firstVisibleItem = 0;
                                                cursorCol = 5;
                                            }
                                        }
                                    }
                                } else if (confirmFlag) {
                                    // Same movement over Unit.armsList with cursorPart and the
                                    // firstVisiblePart..cursorRow window.
                                    if (Unit.armsList != null) {
                                        cursorPart++;
                                        if (Unit.armsList.elements.length > 5
                                                && cursorPart >= cursorRow) {
                                            firstVisiblePart++;
                                            cursorRow++;
                                        }
                                        if (cursorPart
                                                == Unit.armsList.elements.length) {
                                            cursorPart = 0;
                                            if (Unit.armsList.elements.length
                                                    > 5) {
                                                firstVisiblePart = 0;
                                                cursorRow = 5;
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (isActionKey(1)) {
                            // Key 1, which equals Canvas.UP, moves backward; on page 0 it flips
                            // tradeMode just as down does.
                            if (shopPage == 0) {
                                tradeMode--;
                                if (tradeMode < 0) tradeMode = 1;
                            } else if (shopPage == 1) {
                                if (inSpecialMode) {
                                    if (toggleOn) toggleOn = false;
                                    else toggleOn = true;
                                } else if (entryKinds != null) {
                                    // Moves one entry back; if that goes above the window, the
                                    // window moves up by two bytes as well.
                                    scrollPos -= 2;
                                    if (entryKinds.length > 10
                                            && scrollPos < firstRow) {
                                        firstRow -= 2;
                                        rowCount -= 2;
                                    }
                                    // Going up from the first entry wraps to the last entry.
                                    // Example with 14 bytes: scrollPos becomes 12 and the window
                                    // becomes 4..14.
                                    if (scrollPos < 0) {
                                        scrollPos = (byte) (entryKinds.length
                                                            - 2);
                                        if (entryKinds.length > 10) {
                                            rowCount = (byte) entryKinds.length;
                                            firstRow = (byte) (entryKinds.length
                                                               - 10);
                                        }
                                    }
                                }
                            } else if (shopPage == 2) {
                                if (inSpecialMode) {
                                    if (toggleOn) {
                                        toggleOn = false;
                                    } else {
                                        toggleOn = true;
                                    }
                                } else if (bagPageA) {
                                    // Backward step over Unit.goodsList; it wraps from the first
                                    // entry to the last.
                                    if (Unit.goodsList != null) {
                                        selectedItem--;
                                        if (Unit.goodsList.elements.length > 5
                                                && selectedItem
                                                < firstVisibleItem) {
                                            firstVisibleItem--;
                                            cursorCol--;
                                        }
                                        // Example with 8 entries: wrapping gives selectedItem 7
                                        // and the window 3..8, so the last five entries are shown.
                                        if (selectedItem < 0) {
                                            selectedItem = (byte) (Unit.goodsList.
                                                    elements.length - 1);
                                            if (Unit.goodsList.elements.length
                                                    > 5) {
                                                cursorCol = (byte) (Unit.goodsList.
                                                        elements.length);
                                                firstVisibleItem = (byte) (Unit.goodsList.
                                                        elements.length - 5);
                                            }
                                        }
                                    }
                                } else if (confirmFlag) {
                                    // Backward step over Unit.armsList, mirroring the
                                    // Unit.goodsList case above.
                                    if (Unit.armsList != null) {
                                        cursorPart--;
                                        if (Unit.armsList.elements.length > 5
                                                && cursorPart
                                                < firstVisiblePart) {
                                            firstVisiblePart--;
                                            cursorRow--;
                                        }
                                        if (cursorPart < 0) {
                                            cursorPart = (byte) (Unit.armsList.
                                                    elements.length - 1);
                                            if (Unit.armsList.elements.length
                                                    > 5) {
                                                cursorRow = (byte) (Unit.armsList.
                                                        elements.length);
                                                firstVisiblePart = (byte) (Unit.armsList.
                                                        elements.length - 5);
                                            }
                                        }
                                    }
                                }
                            }

                        } else if (isActionKey(2) && !inSpecialMode) {
                            // Key 2, which equals Canvas.LEFT, lowers the count of the selected
                            // entry by one unit and takes that unit's price back off costTotal.
                            if (shopPage == 1) {
                                // A count never goes below 0, so costTotal is only reduced for
                                // units that were added earlier.
                                if (entryCounts[scrollPos] > 0) {
                                    entryCounts[scrollPos] -= 1;
                                    // The kind byte picks the table and the next byte picks the
                                    // entry: kind 0 reads itemDefs, kind 1 reads equipDefs.
                                    if (entryKinds[scrollPos] == 0) {
                                        Item pItem1 = itemDefs[entryKinds[scrollPos
                                                + 1]];
                                        costTotal -= pItem1.price;
                                    } else if (entryKinds[scrollPos] == 1) {
                                        Equipment pEquip = equipDefs[entryKinds[scrollPos
                                                + 1]];
                                        costTotal -= pEquip.price;
                                    }
                                }
                            } else if (shopPage == 2) {
                                // With highlightToggle set, left removes one unit from the active
                                // column and subtracts that entry's value from bonus.
                                if (highlightToggle) {
                                    if (bagPageA) {
                                        // The length check guards against an empty buyList;
                                        // selectedItem must already point at a valid entry.
                                        if (buyList.length > 0
                                                && buyList[selectedItem] > 0) {
                                            buyList[selectedItem]--;
                                            Item pItem1 = (Item) Unit.goodsList.
                                                    elements[selectedItem];
                                            bonus -= pItem1.sellPrice;
                                        }
                                    } else if (confirmFlag
                                            && partCounts.length > 0
                                            && partCounts[cursorPart] > 0) {
                                        partCounts[cursorPart]--;
                                        Equipment pEquip = (Equipment) Unit.armsList.
                                                elements[cursorPart];
                                        bonus -= pEquip.sellPrice;
                                    }
                                } else {
                                    // Without highlightToggle, left only swaps which column is
                                    // active.
                                    if (bagPageA) {
                                        bagPageA = false;
                                        confirmFlag = true;
                                    } else if (confirmFlag) {
                                        confirmFlag = false;
                                        bagPageA = true;
                                    }
                                }
                            }
                        } else if (isActionKey(5) && !inSpecialMode) {
                            // Key 5, which equals Canvas.RIGHT, adds one unit, up to a count of
                            // 99, and adds its price or cost to costTotal.
                            if (shopPage == 1) {
                                if (entryCounts[scrollPos] < 99) {
                                    entryCounts[scrollPos]++;
                                    if (entryKinds[scrollPos] == 0) {
                                        Item pItem1 = itemDefs[entryKinds[scrollPos
                                                + 1]];
                                        costTotal += pItem1.price;
                                    } else if (entryKinds[scrollPos] == 1) {
                                        Equipment pEquip = equipDefs[entryKinds[scrollPos
                                                + 1]];
                                        costTotal += pEquip.price;
                                    }
                                }
                            } else if (shopPage == 2) {
                                if (highlightToggle) {
                                    if (bagPageA) {
                                        // A count may not reach the owned amount in Unit.goodsCounts.
                                        // Example: if 3 are owned, the count can grow from 0 up to
                                        // 3 and no further.
                                        if (buyList.length > 0
                                                && buyList[selectedItem] < 99
                                                && ((Byte) Unit.goodsCounts.
                                                elements[selectedItem]).
                                                byteValue()
                                                > buyList[selectedItem]) {
                                            // Every unit added here adds the entry's sellPrice to
                                            // bonus once, so bonus always equals the sum of count
                                            // times value.
                                            buyList[selectedItem]++;
                                            Item pItem1 = (Item) Unit.goodsList.
                                                    elements[selectedItem];
                                            bonus += pItem1.sellPrice;
                                        }
                                    } else if (confirmFlag
                                            && partCounts.length > 0
                                            && partCounts[cursorPart] < 99
                                            && ((Byte) Unit.armsCounts.
                                            elements[cursorPart]).
                                            byteValue()
                                            > partCounts[cursorPart]) {
                                        // The same rule holds for the other column: the count
                                        // stays at or below the Unit.armsCounts amount for the
                                        // part and below 100.
                                        partCounts[cursorPart]++;
                                        Equipment pEquip = (Equipment) Unit.armsList.
                                                elements[cursorPart];
                                        bonus += pEquip.sellPrice;
                                    }
                                } else {
                                    // Right swaps the columns in the same way as left, since there
                                    // are only two.
                                    if (bagPageA) {
                                        bagPageA = false;
                                        confirmFlag = true;
                                    } else if (confirmFlag) {
                                        confirmFlag = false;
                                        bagPageA = true;
                                    }
                                }
                            }
                        }

                    } else if (subState == 14
                                        && charIndex >= dialogText.length()) {
                        // yes/no choice once the whole text is shown
                        if (isActionKey(1) || isActionKey(6)) {
                            // Up and down both flip the answer, because there are only two
                            // choices.
                            if (!canAdvance) canAdvance = true;
                            else canAdvance = false;
                        }

                    } else if (subState == 16) {
                        // The cursor wraps: up from 0 goes to the last line, and down from the
                        // last line goes to 0.
                        if (isActionKey(1)) {
                            selectedLine--;
                            if (selectedLine < 0) selectedLine = (byte) (tempList.
                                    elements.length - 1);
                        } else if (isActionKey(6)) {
                            selectedLine++;
                            if (selectedLine >= tempList.elements.length) selectedLine = 0;
                        }
                    }
                } else if (gameState == 9) {

                    if (battle != null) {
                        // Dialogs of a battle script are paged here.
                        if (battle.battleInfo != null && currentScene != null) {
                            advanceText();
                        }
                    }
                } else if (gameState == 4) {
                    // The in-game menu reacts only when no exit confirmation is shown and inBattle
                    // is set.
                    if (!refreshNeeded) {
                        if (inBattle) {
                            // Only one panel takes the key, in this order: item panel, tabs, list
                            // menu, choice texts, equipment slots, item grid, skill list, then map
                            // tree.
                            if (isActionKey(1)) {
                                if (inItemPanel) {
                                    if (listMode == 0) {
                                        // A zero bagWindowEnd means no window has been set up yet,
                                        // and then aiState stays where it is.
                                        if (bagWindowEnd != 0) {
                                            aiState--;
                                            // Same window rule as the other lists: the five-entry
                                            // window slides only for lists longer than five, and
                                            // its bounds are cast to byte, so lists must stay
                                            // under 128 entries.
                                            if (activeList.elements.length > 5
                                                    && aiState
                                                    < bagWindowStart) {
                                                bagWindowStart--;
                                                bagWindowEnd--;
                                            }
                                            if (aiState < 0) {
                                                aiState = (byte) (activeList.elements.length
                                                        - 1);
                                                if (activeList.elements.length
                                                        > 5) {
                                                    bagWindowEnd = (byte) activeList.
                                                            elements.length;
                                                    bagWindowStart = (byte) (activeList.
                                                            elements.length -
                                                            5);
                                                }
                                            }
                                        }
                                    } else if (listMode == 1) {
                                        // backScroll works as the ready flag for backRow, in the
                                        // same way bagWindowEnd does for activeList.
                                        if (backScroll != 0) {
                                            actionIndex--;
                                            if (backRow.elements.length > 5
                                                    && actionIndex < deathTimer) {
                                                deathTimer--;
                                                backScroll--;
                                            }
                                            if (actionIndex < 0) {
                                                actionIndex = (byte) (backRow.
                                                        elements.length - 1);
                                                if (backRow.elements.length > 5) {
                                                    backScroll = (byte) backRow.elements.
                                                            length;
                                                    deathTimer = (byte) (backRow.
                                                            elements.length - 5);
                                                }
                                            }
                                        }
                                    }
                                } else if (exiting) {
                                    // While exiting is set, up and down cycle through the seven
                                    // tab names.
                                    tabIndex2--;
                                    if (tabIndex2 < 0) tabIndex2 = (byte) (
                                            tabNames.length - 1);
                                } else if (inListMenu) {
                                    menuCursor--;
                                    if (menuCursor < 0) menuCursor = (byte) (
                                            messageText.length - 1);
                                    // Changing the menu entry restarts its scroll offset.
                                    regionIndex = 0;
                                } else if (archiveShown || isQuestPanelOpen) {
                                    // tabIndex wraps from 1 to choiceTexts.length, which is 3
                                    // here, because it counts from 1.
                                    tabIndex--;
                                    if (tabIndex < 1) tabIndex = (byte) choiceTexts.
                                            length;
                                } else if (equipOpen) {
                                    // Moving to another equipment slot wraps over the five slot
                                    // labels and restarts the name scroll.
                                    equipCursor--;
                                    if (equipCursor < 0) equipCursor = (byte) (
                                            equipLabels.length - 1);
                                    nameScroll = 0;
                                } else if (inItemGrid) {
                                    if (bagPageA) {
                                        if (Unit.goodsList != null) {
                                            selectedItem--;
                                            if (Unit.goodsList.elements.length
                                                    > 5
                                                    && selectedItem
                                                    < firstVisibleItem) {
                                                firstVisibleItem--;
                                                cursorCol--;
                                            }
                                            if (selectedItem < 0) {
                                                selectedItem = (byte) (Unit.goodsList.
                                                        elements.length - 1);
                                                if (Unit.goodsList.elements.
                                                        length > 5) {
                                                    cursorCol = (byte) (Unit.goodsList.
                                                            elements.length);
                                                    firstVisibleItem = (byte) (Unit.goodsList.
                                                            elements.length - 5);
                                                }
                                            }
                                        }
                                        // Any cursor move in the item grid clears busy.
                                        busy = false;
                                    } else if (confirmFlag) {
                                        if (Unit.armsList != null) {
                                            cursorPart--;
                                            if (Unit.armsList.elements.length
                                                    > 5
                                                    && cursorPart
                                                    < firstVisiblePart) {
                                                firstVisiblePart--;
                                                cursorRow--;
                                            }
                                            if (cursorPart < 0) {
                                                cursorPart = (byte) (Unit.armsList.
                                                        elements.length - 1);
                                                if (Unit.armsList.elements.
                                                        length > 5) {
                                                    cursorRow = (byte) (Unit.armsList.
                                                            elements.length);
                                                    firstVisiblePart = (byte) (Unit.armsList.
                                                            elements.length - 5);
                                                }
                                            }
                                        }
                                    }
                                } else if (equipDone) {
                                    // Cursor over activeSkills, with the same five-entry window
                                    // handling as the other lists.
                                    if (activeSkills != null) {
                                        cursor--;
                                        if (activeSkills.elements.length > 5
                                                && cursor < firstVisibleSlot) {
                                            firstVisibleSlot--;
                                            pageEnd--;
                                        }
                                        if (cursor < 0) {
                                            cursor = (byte) (activeSkills.elements.
                                                             length - 1);
                                            if (activeSkills.elements.length > 5) {
                                                pageEnd = (byte) (activeSkills.
                                                        elements.length);
                                                firstVisibleSlot = (byte) (
                                                        activeSkills.elements.length -
                                                        5);
                                            }
                                        }
                                    }
                                } else if (inTreeMode) {
                                    // Link slot 0 is the neighbour above. Example: a stored 3
                                    // moves to map 2, and a stored 0 leaves currentMap unchanged.
                                    if (mapLinks[currentMap][0] != 0) {
                                        currentMap = (byte) (mapLinks[currentMap][
                                                0] -
                                                             1);
                                        // The view is recentred after each map change so the newly
                                        // selected map is visible.
                                        centerViewOnSelected();
                                    }
                                }

                            } else if (isActionKey(6)) {
                                if (inItemPanel) {
                                    if (listMode == 0) {
                                        // Forward step over activeList: the window slides at its
                                        // exclusive end, and the cursor wraps to 0 with the window
                                        // reset to 0..5.
                                        if (bagWindowEnd != 0) {
                                            aiState++;
                                            if (activeList.elements.length > 5
                                                    && aiState >= bagWindowEnd) {
                                                bagWindowStart++;
                                                bagWindowEnd++;
                                            }
                                            if (aiState
                                                == activeList.elements.length) {
                                                aiState = 0;
                                                if (activeList.elements.length
                                                        > 5) {
                                                    bagWindowStart = 0;
                                                    bagWindowEnd = 5;
                                                }
                                            }
                                        }
                                    } else if (listMode == 1) {
                                        if (backScroll != 0) {
                                            actionIndex++;
                                            if (backRow.elements.length > 5
                                                    && actionIndex
                                                    >= backScroll) {
                                                deathTimer++;
                                                backScroll++;
                                            }
                                            if (actionIndex
                                                == backRow.elements.length) {
                                                actionIndex = 0;
                                                if (backRow.elements.length > 5) {
                                                    deathTimer = 0;
                                                    backScroll = 5;
                                                }
                                            }
                                        }
                                    }

                                } else if (exiting) {
                                    // The tab cursor wraps from the last tab back to the first.
                                    tabIndex2++;
                                    if (tabIndex2 >= tabNames.length) tabIndex2 = 0;
                                } else if (inListMenu) {
                                    menuCursor++;
                                    if (menuCursor >= messageText.length)
                                        menuCursor = 0;
                                    regionIndex = 0;
                                }  else if (archiveShown || isQuestPanelOpen) {
                                    // tabIndex wraps from choiceTexts.length back to 1.
                                    tabIndex++;
                                    if (tabIndex > choiceTexts.length) tabIndex = 1;
                                } else if (equipOpen) {
                                    equipCursor++;
                                    if (equipCursor >= equipLabels.length)
                                        equipCursor = 0;
                                    nameScroll = 0;
                                } else if (inItemGrid) {
                                    if (bagPageA) {
                                        if (Unit.goodsList != null) {
                                            selectedItem++;
                                            if (Unit.goodsList.elements.length
                                                    > 5
                                                    && selectedItem
                                                    >= cursorCol) {
                                                firstVisibleItem++;
                                                cursorCol++;
                                            }
                                            if (selectedItem
                                                == Unit.goodsList.elements.
                                                length) {
                                                selectedItem = 0;
                                                if (Unit.goodsList.elements.
                                                        length > 5) {
                                                    firstVisibleItem = 0;
                                                    cursorCol = 5;
                                                }
                                            }
                                        }
                                        busy = false;
                                    } else if (confirmFlag) {
                                        if (Unit.armsList != null) {
                                            cursorPart++;
                                            if (Unit.armsList.elements.length
                                                    > 5
                                                    && cursorPart
                                                    >= cursorRow) {
                                                firstVisiblePart++;
                                                cursorRow++;
                                            }
                                            if (cursorPart
                                                == Unit.armsList.elements.
                                                length) {
                                                cursorPart = 0;
                                                if (Unit.armsList.elements.
                                                        length > 5) {
                                                    firstVisiblePart = 0;
                                                    cursorRow = 5;
                                                }
                                            }
                                        }
                                    }
                                } else if (equipDone) {
                                    if (activeSkills != null) {
                                        cursor++;
                                        if (activeSkills.elements.length > 5
                                                && cursor >= pageEnd) {
                                            firstVisibleSlot++;
                                            pageEnd++;
                                        }
                                        if (cursor
                                            == activeSkills.elements.length) {
                                            cursor = 0;
                                            if (activeSkills.elements.length > 5) {
                                                firstVisibleSlot = 0;
                                                pageEnd = 5;
                                            }
                                        }
                                    }
                                } else if (inTreeMode) {
                                    // Link slot 1 is the neighbour below; the stored value minus
                                    // one is the map index.
                                    if (mapLinks[currentMap][1] != 0) {
                                        currentMap = (byte) (mapLinks[currentMap][
                                                1] - 1);
                                        centerViewOnSelected();
                                    }
                                }

                            } else if (isActionKey(2)) {
                                // In the item panel, left and right only switch between the two
                                // lists.
                                if (inItemPanel) {
                                    if (listMode == 0)
                                        listMode = 1;
                                    else if (listMode == 1) {
                                        listMode = 0;
                                    }
                                } else if (equipOpen || inQuestPanel || inShopPanel ||
                                        applyingItem) {
                                    // These panels step to the previous unit unless an item is
                                    // being applied and already confirmed; on the shop panel, a
                                    // finished action also blocks the step.
                                    if (!applyingItem || !confirmed) {
                                        if (!inShopPanel || !actionDone) {
                                            selectPrevUnit();
                                        }
                                        // The name scroll restarts even on the shop panel when the
                                        // unit step was blocked, as long as no confirmed item is
                                        // being applied.
                                        nameScroll = 0;
                                    }
                                } else if (inItemGrid) {
                                    // Left swaps the active item grid column, just as on trade
                                    // page 2, and clears busy.
                                    if (bagPageA) {
                                        bagPageA = false;
                                        confirmFlag = true;
                                    } else if (confirmFlag) {

                                        confirmFlag = false;
                                        bagPageA = true;
                                    }
                                    busy = false;
                                } else if (inTreeMode) {

                                    // Link slot 2 is the neighbour to the left.
                                    if (mapLinks[currentMap][2] != 0) {
                                        currentMap = (byte) (mapLinks[currentMap][
                                                2] - 1);
                                        centerViewOnSelected();
                                    }
                                }
                            } else if (isActionKey(5)) {
                                // Right handles each panel in the same way as left, but steps to
                                // the next unit and follows link slot 3 on the map tree.
                                if (inItemPanel) {
                                    if (listMode == 0)
                                        listMode = 1;
                                    else if (listMode == 1) {
                                        listMode = 0;
                                    }

                                } else if (equipOpen || inQuestPanel || inShopPanel ||
                                        applyingItem) {
                                    if (!applyingItem || !confirmed) {
                                        if (!inShopPanel || !actionDone) {
                                            selectNextUnit();
                                        }
                                        nameScroll = 0;
                                    }
                                } else if (inItemGrid) {
                                    if (bagPageA) {
                                        bagPageA = false;
                                        confirmFlag = true;
                                    } else if (confirmFlag) {
                                        confirmFlag = false;
                                        bagPageA = true;
                                    }
                                    busy = false;
                                } else if (inTreeMode) {
                                    if (mapLinks[currentMap][3] != 0) {
                                        currentMap = (byte) (mapLinks[currentMap][
                                                3] - 1);
                                        centerViewOnSelected();
                                    }
                                }
                            }

                            // After the panel update, handleKeys() runs for any pending
                            // confirmation, but only within the inBattle branch.
                            if (confirmPending) {
                                handleKeys();
                            }
                        }
                    }
                } else if (gameState == 2 && !refreshNeeded) {
                    // Only step 3 of the title sequence reads keys; other steps ignore them here.
                    if (cutsceneStep == 3) {
                        // An open detail view takes up and down for tabIndex, using the same
                        // 1-based wrap as the in-game menu.
                        if (isQuestPanelOpen) {
                            if (isActionKey(1)) {
                                tabIndex--;

                                if (tabIndex < 1) tabIndex = (byte) choiceTexts.
                                        length;
                            } else if (isActionKey(6)) {
                                tabIndex++;
                                if (tabIndex > choiceTexts.length) tabIndex = 1;
                            }
                        } else if (confirmPending) {
                            // A pending confirmation takes all keys before the menu cursor can
                            // move.
                            handleKeys();
                        } else if (!dropOpen && !locked) {
                            // Left and right move the title menu cursor only when neither dropOpen
                            // nor locked is set.
                            if (isActionKey(2)) {
                                // with wrapCursor set, entries 1, 2 and 6 form their own cycle
                                if (AboutText.wrapCursor && mainMenuCursor == 2) {
                                    // With wrapCursor set, entry 6 sits between 1 and 2 when
                                    // moving left. Example: from 3, left goes 3 → 2 → 6 → 1 → 0 →
                                    // 5.
                                    mainMenuCursor = 6;
                                } else if (AboutText.wrapCursor && mainMenuCursor == 6) {
                                    mainMenuCursor = 1;
                                } else {
                                    // Without wrapCursor the cursor wraps over the six itemOrder
                                    // slots 0 to 5, so entry 6 is only reached through wrapCursor.
                                    mainMenuCursor--;
                                    if (mainMenuCursor < 0) mainMenuCursor = (byte) (
                                            itemOrder.length - 1);
                                }
                            } else if (isActionKey(5)) {
                                // Moving right mirrors this: 0 → 1 → 6 → 2 → 3.
                                if (AboutText.wrapCursor && mainMenuCursor == 1) {
                                    mainMenuCursor = 6;
                                } else if (AboutText.wrapCursor && mainMenuCursor == 6) {
                                    mainMenuCursor = 2;
                                } else {
                                    mainMenuCursor++;
                                    if (mainMenuCursor >= itemOrder.length) mainMenuCursor =
                                            0;
                                }
                            }
                        }
                    }
                } else if (gameState == 3 && isActionKey(-7) && exitRequested) {
                    // Leaving the scene needs both key -7 and exitRequested; it resets the scene
                    // and returns to the title menu state.
                    sceneView.scene = 0;
                    gameState = 2;
                    // The images are unloaded before the reference is dropped, because after that
                    // nothing here can reach them.
                    sceneView.unloadImages();
                    sceneView = null;
                    // The cache counters are zeroed before loadResources() so it starts from an
                    // empty cache.
                    cacheSize = 0;
                    cacheOffset = 0;
                    loadResources();
                }

                // game states
                updateGame();

                /* reset keys */
                hitCountD = 0;
                // All key counters are cleared after updateGame(), so a press is seen in one frame
                // only and never repeats on the next pass.
                hitCountC = 0;
                hitCountB = 0;
                currentAction = 0;
                currentKey = 0;

            }
        }

        // Reached only after running becomes false; it ends the application through the MIDlet.
        MainMIDlet.instance.quit();
    }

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
    public static void waitMillis(long paramLong) {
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
        if (scriptIndex < currentScene.grid.length) {
            short type = currentScene.grid[scriptIndex][0];
            System.out.println("TYPE:" + type);
            // Marks the command as running; commands that finish at once clear this flag again.
            stepDone = true;

            switch (type) {
                // Opcodes that only set scriptState, such as 1, 8, 9, 29 and 35, keep scriptLine
                // and stopOperate as they are. Per-frame handling of that state decides when the
                // script moves on.
                case 1:
                    subState = 1;
                    return;
                case 2:
                    // Column 1 is the speaker text, column 2 the body and column 3 the portrait
                    // number.
                    statusText = labelNames[currentScene.grid[scriptIndex][1]];
                    dialogText = labelNames[currentScene.grid[scriptIndex][2]];
                    // Portrait numbers 0 to 5 map to files ph1 to ph6. For example, a column 3
                    // value of 2 gives "ph3" and "ph3.dat".
                    if (currentScene.grid[scriptIndex][3] < 6) {
                        short fileNum = (short) (currentScene.grid[scriptIndex][3] + 1);
                        String[] files = {"ph" + fileNum};
                        activeDialog = new StageData(files);
                        loadAnimation(activeDialog, "ph" + fileNum + ".dat");
                        animX = 0;
                        animY = 0;
                        animSpeed = 1;
                    }
                    charIndex = 0;
                    scrollOffset = 0;
                    // The first page is cut to dialogRows * row characters; a shorter text is
                    // shown whole.
                    if (dialogText.length() > linesPerPage * charsPerLine) {
                        scrollOffset = (short) (linesPerPage * charsPerLine);
                    } else {
                        scrollOffset = (short) dialogText.length();
                    }
                    subState = 2;
                    return;
                case 3:
                    // Works like command 2 but has no speaker, so the portrait number is in column
                    // 2.
                    dialogText = labelNames[currentScene.grid[scriptIndex][1]];
                    if (currentScene.grid[scriptIndex][2] < 6) {
                        short fileNum = (short) (currentScene.grid[scriptIndex][2] + 1);
                        String[] files = {"ph" + fileNum};
                        activeDialog = new StageData(files);
                        loadAnimation(activeDialog, "ph" + fileNum + ".dat");
                        animX = 0;
                        animY = 0;
                        animSpeed = 1;
                    }
                    charIndex = 0;
                    scrollOffset = 0;
                    if (dialogText.length() > linesPerPage * charsPerLine) {
                        scrollOffset = (short) (linesPerPage * charsPerLine);
                    } else {
                        scrollOffset = (short) dialogText.length();
                    }
                    subState = 3;
                    return;
                case 4:
                    // When column 2 is 1 the text scrolls; any other value shows it centred.
                    dialogText = labelNames[currentScene.grid[scriptIndex][1]];
                    // 滚动显示的剧本文本
                    if (currentScene.grid[scriptIndex][2] == 1) {
                        lines = splitString(dialogText, "@");
                        dialogText = "";
                        // Each piece counts as its wrapped line count plus 2, starting from 1.
                        // With row 18, pieces of 20 and 10 characters give 1 + (1 + 2) + (0 + 2) =
                        // 6 lines.
                        int lineCount = 1;
                        for (int i = 0; i < lines.length; i++) {
                            lineCount += lines[i].length() / charsPerLine;
                            lineCount += 2;
                        }
                        // Scrolling starts 20 pixels above the bottom edge, while scrollY holds
                        // the negative total height computed from the line count.
                        fallSpeed = (short) (screenHeight - 20);
                        textEndOffset = (short) (-lineCount * lineHeight);
                    } else {
                        charIndex = 0;
                        scrollOffset = (short) dialogText.length();
                        // 垂直居中
                        fallSpeed = (short) ((screenHeight >> 1) - (scrollOffset / charsPerLine * lineHeight >> 1));
                    }
                    subState = 4;
                    return;
                case 5: {
                    subState = 5;
                    // Column 1 is the actor's npcId. Columns 2 and 3 are the destination, column 5
                    // the flip flag, column 6 the sound and column 4 the blocking mode.
                    short index = currentScene.grid[scriptIndex][1];
                    for (int i = 0; i < actorList.size(); i++) {
                        if (index == ((Actor) actorList.get(i)).id) {
                            index = (byte) i;
                            break;
                        }
                    }
                    Actor target = (Actor) actorList.get(index);
                    target.turnMode = 1;
                    target.moveDirection = (byte) currentScene.grid[scriptIndex][2];
                    target.moveSteps = (byte) currentScene.grid[scriptIndex][3];
                    target.alpha = 2;
                    if (currentScene.grid[scriptIndex][5] == 1) {
                        target.flipped = true;
                    } else {
                        target.flipped = false;
                    }
                    target.sound = (byte) currentScene.grid[scriptIndex][6];
                    // With mode 0 the script moves on at once while the actor walks. With mode 1
                    // the line stays put and stopOperate stays true until the move finishes.
                    if (currentScene.grid[scriptIndex][4] == 0) {
                        scriptIndex++;
                        stepDone = false;
                        target.jumping = false;
                    } else if (currentScene.grid[scriptIndex][4] == 1) {
                        target.jumping = true;
                    }
                    return;
                }
                case 6:
                    subState = 6;
                    // Column 1 is the vertical offset in tiles, column 2 the horizontal offset,
                    // column 3 the vertical step and column 4 the horizontal step.
                    dirY = (byte) currentScene.grid[scriptIndex][3];
                    dirX = (byte) currentScene.grid[scriptIndex][4];
                    if (dirX != 0) {
                        // If column 2 is 3, tileWidth is 16 and cameraX is 40, the target is 3 *
                        // 16 + 40 = 88.
                        moveX = currentScene.grid[scriptIndex][2] * tileMap.tileW + cameraX;
                    } else {
                        moveX = 0;
                    }
                    if (dirY != 0) {
                        moveY = currentScene.grid[scriptIndex][1] * tileMap.tileH + cameraY;
                    } else {
                        moveY = 0;
                    }
                    busy2 = true;
                    elapsed = 0;
                    return;
                case 7:
                    subState = 7;
                    effectActive = true;
                    effectCounter = 0;
                    return;
                case 8:
                    subState = 8;
                    return;
                case 9:
                    subState = 9;
                    return;
                case 10:
                    // sameMap has to be computed before mapId is replaced by the new number in
                    // column 1.
                    if (activeId == currentScene.grid[scriptIndex][1]) {
                        changedFlag = true;
                    } else {
                        changedFlag = false;
                    }
                    activeId = (byte) currentScene.grid[scriptIndex][1];
                    playerId = (byte) currentScene.grid[scriptIndex][2];
                    subState = 10;
                    busy2 = false;
                    autoMove = true;
                    difficulty = 0;
                    return;
                case 11:
                    subState = 11;
                    // Column 1 selects the snapshot template; taskTimer starts again from 0.
                    currentTask = menuItems[currentScene.grid[scriptIndex][1]].copy();
                    scrollY = 0;
                    return;
                case 12: {
                    subState = 12;
                    // Looks in cacheList for the task whose id is in column 1. A task that has no
                    // targets sets currentSnapshot but leaves taskResult unchanged.
                    short id = currentScene.grid[scriptIndex][1];
                    int i = 0;
                    while (i < cacheList.size()) {
                        Snapshot task = (Snapshot) cacheList.get(i);
                        if (task.type != id) {
                            i++;
                            continue;
                        }
                        currentTask = task;
                        if (task.data != null) {
                            // A type 7 task has its progress set to 1, so with a target of 1 it
                            // counts as met as soon as it is found.
                            if (task.flags == 7) {
                                task.progress = 1;
                            }
                            System.out.println(task.progress + "," + task.data[0]);
                            if (task.progress >= task.data[0]) {
                                battleAction = 1;
                            } else {
                                battleAction = 2;
                            }
                        }
                        break;
                    }
                    // When taskResult is still 0, the command does not wait and continues with the
                    // next line at once.
                    if (battleAction == 0) {
                        scriptIndex++;
                        stepDone = false;
                        return;
                    }
                    break;
                }
                case 14:
                    dialogText = labelNames[currentScene.grid[scriptIndex][1]];
                    charIndex = 0;
                    if (dialogText.length() > linesPerPage * charsPerLine) {
                        scrollOffset = (short) (linesPerPage * charsPerLine);
                    } else {
                        scrollOffset = (short) dialogText.length();
                    }
                    subState = 14;
                    canAdvance = true;
                    itemCounts[127] = 0;
                    return;
                case 15: {
                    subState = 15;
                    charIndex = 1;
                    // Column 1 picks what is granted or changed. Column 2 usually holds an id and
                    // column 4 an amount.
                    short kind = currentScene.grid[scriptIndex][1];
                    // 任务进度
                    if (kind == 0) {
                        // Kind 0 adds column 4 to the progress of the task whose id is in column
                        // 3. A task that is not found leaves the line waiting.
                        short id = currentScene.grid[scriptIndex][3];
                        for (int i = 0; i < cacheList.size(); i++) {
                            Snapshot task = (Snapshot) cacheList.get(i);
                            if (task.type == id) {
                                mateIndex = (byte) i;
                                if (task.progress < task.data[0]) {
                                    task.progress += currentScene.grid[scriptIndex][4];
                                    System.out.println("missValue:" + task.progress);
                                    // With progress 2, a target of 3 and a column 4 value of 1,
                                    // progress becomes 3. If the current map is the task's mapA or
                                    // mapB, setevent is called.
                                    if (task.progress >= task.data[0] && (task.lives == activeId || task.combo == activeId)) {
                                        applyEvent(task);
                                        return;
                                    }
                                    return;
                                }
                                // A task already at or past its target is clamped to the target,
                                // and the script moves on straight away.
                                task.progress = task.data[0];
                                subState = 0;
                                scriptIndex++;
                                stepDone = false;
                                return;
                            }
                        }
                        return;
                    }
                    // 获得道具
                    if (kind == 1) {
                        short id = currentScene.grid[scriptIndex][2];
                        Item item = itemDefs[id];
                        int index;
                        // A new item is appended to Unit.goodsList together with its count in
                        // Unit.goodsCounts, so the two lists keep matching positions.
                        if ((index = Unit.goodsList.indexOf(item)) == -1) {
                            Unit.goodsList.add(item);
                            Unit.goodsCounts.add(new Byte((byte) currentScene.grid[scriptIndex][4]));
                            break;
                        }
                        byte count;
                        // An existing count is raised only while it is below 99, and the sum is
                        // stored as a byte.
                        if ((count = (Byte) Unit.goodsCounts.get(index)) < 99) {
                            byte newCount = (byte) (count + currentScene.grid[scriptIndex][4]);
                            Unit.goodsCounts.set(index, new Byte(newCount));
                        }
                        return;
                    }
                    // 获得装备
                    if (kind == 2) {
                        short id = currentScene.grid[scriptIndex][2];
                        Equipment equipment = equipDefs[id];
                        int index;
                        // Like kind 1 but for equipment. A newly owned piece is also passed to
                        // addItemToBag with its new index in Unit.armsList.
                        if ((index = Unit.armsList.indexOf(equipment)) == -1) {
                            Unit.armsList.add(equipment);
                            Unit.armsCounts.add(new Byte((byte) currentScene.grid[scriptIndex][4]));
                            addItemToBag(equipment, (byte) (Unit.armsList.size() - 1));
                            break;
                        }
                        byte count;
                        if ((count = (Byte) Unit.armsCounts.get(index)) < 99) {
                            byte newCount = (byte) (count + currentScene.grid[scriptIndex][4]);
                            Unit.armsCounts.set(index, new Byte(newCount));
                        }
                        return;
                    }
                    // 获得金钱
                    if (kind == 3) {
                        // Column 4 counts hundreds, so a value of 5 adds 500 gold.
                        int amount = currentScene.grid[scriptIndex][4] * 100;
                        gold += amount;
                        return;
                    }
                    // 队伍成员平分经验
                    if (kind == 4) {
                        int total = currentScene.grid[scriptIndex][4] * 100;
                        int memberCount = party.unitList.size();
                        // The split uses integer division, so 500 among 3 members gives each of
                        // them 166. The party must not be empty, since a count of 0 would divide
                        // by zero.
                        int share = total / memberCount;
                        for (int i = 0; i < memberCount; i++) {
                            Unit member = (Unit) party.unitList.get(i);
                            member.experience += share;
                        }
                        return;
                    }
                    // 打开装备界面
                    if (kind == 5) {
                        equipCursor = (byte) currentScene.grid[scriptIndex][3];
                        switch (equipCursor) {
                            case 0:
                                activeSkills = Unit.weaponIndices;
                                break;
                            case 1:
                                activeSkills = Unit.helmetIndices;
                                break;
                            case 2:
                                activeSkills = Unit.armourIndices;
                                break;
                            case 3:
                                activeSkills = Unit.accessoryIndices;
                                break;
                            case 4:
                                activeSkills = Unit.legsIndices;
                                break;
                            default:
                                break;
                        }
                        // An empty slot list keeps whatever listStart and listEnd held before.
                        if (activeSkills.size() != 0) {
                            firstVisibleSlot = 0;
                            if (activeSkills.size() > 5) {
                                pageEnd = 5;
                            } else {
                                pageEnd = (byte) activeSkills.size();
                            }
                        }
                        Equipment equipment = equipDefs[currentScene.grid[scriptIndex][2]];
                        // Turns the equipment id in column 2 into its index in Unit.armsList,
                        // then into its row within skills.
                        cursor = (byte) Unit.armsList.indexOf(equipment);
                        Byte wanted = new Byte(cursor);
                        for (int i = 0; i < activeSkills.size(); i++) {
                            Byte slot;
                            if ((slot = (Byte) activeSkills.get(i)).equals(wanted)) {
                                cursor = (byte) i;
                                break;
                            }
                        }
                        unitCursor = (byte) currentScene.grid[scriptIndex][4];
                        // When the row is 5 or more, the window starts at that row. For example,
                        // row 7 in a list of 10 gives rows 7 up to 10, because 7 + 5 = 12 is not
                        // below 10.
                        if (cursor != -1 && cursor >= 5) {
                            firstVisibleSlot = cursor;
                            if (firstVisibleSlot + 5 < activeSkills.size()) {
                                pageEnd = (byte) (firstVisibleSlot + 5);
                            } else {
                                pageEnd = (byte) activeSkills.size();
                            }
                        }
                        exiting = true;
                        tabIndex2 = 1;
                        return;
                    }
                    // 修改角色数值
                    if (kind > 5) {
                        Unit member = null;
                        // Kinds 6 to 12 change the member whose position in party.units is given
                        // in column 2. Kind 13 and higher need no member.
                        if (kind < 13) {
                            member = party.units[currentScene.grid[scriptIndex][2]];
                        }
                        if (kind == 6) {
                            // Stat changes are scaled by 10, so a column 4 value of 3 adds 30 to
                            // maxLife.
                            member.maxLife += currentScene.grid[scriptIndex][4] * 10;
                            break;
                        }
                        if (kind == 7) {
                            member.maxMagic += currentScene.grid[scriptIndex][4] * 10;
                            break;
                        }
                        if (kind == 8) {
                            member.attackMin += currentScene.grid[scriptIndex][4] * 10;
                            member.attackMax += currentScene.grid[scriptIndex][4] * 10;
                            break;
                        }
                        if (kind == 9) {
                            member.agility += currentScene.grid[scriptIndex][4] * 10;
                            break;
                        }
                        if (kind == 10) {
                            member.evade += currentScene.grid[scriptIndex][4] * 10;
                            break;
                        }
                        if (kind == 11) {
                            member.critical += currentScene.grid[scriptIndex][4] * 10;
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
                            member.skillIds[member.skillIds.length - 1] = (byte) currentScene.grid[scriptIndex][4];
                            break;
                        }
                        if (kind == 13) {
                            int amount = currentScene.grid[scriptIndex][4] * 100;
                            gold -= amount;
                            break;
                        }
                        // 失去装备
                        if (kind == 14) {
                            short id = currentScene.grid[scriptIndex][2];
                            System.out.println("aID:" + id + "," + equipDefs.length);
                            Equipment equipment = equipDefs[id];
                            int index;
                            if ((index = Unit.armsList.indexOf(equipment)) >= 0) {
                                System.out.println("aIndex:" + index);
                                byte count = (Byte) Unit.armsCounts.get(index);
                                System.out.println("armNum:" + count);
                                if (count > 0) {
                                    byte left;
                                    // With 3 owned and 1 removed, the count becomes 2. Removing 3
                                    // or more takes the piece out of both lists and then resets
                                    // the bags.
                                    if ((left = (byte) (count - currentScene.grid[scriptIndex][4])) > 0) {
                                        Unit.armsCounts.set(index, new Byte(left));
                                        return;
                                    }
                                    Unit.armsList.removeAt(index);
                                    Unit.armsCounts.removeAt(index);
                                    resetBags();
                                }
                            }
                            break;
                        }
                        if (kind == 15) {
                            delay += currentScene.grid[scriptIndex][4];
                        }
                        return;
                    }
                    break;
                }
                case 16:
                    // Adds column 1's text to the log. Column 2 set to 1 waits in state 16; any
                    // other value moves on at once.
                    tempList.add(labelNames[currentScene.grid[scriptIndex][1]]);
                    if (currentScene.grid[scriptIndex][2] == 1) {
                        subState = 16;
                        itemCounts[127] = 0;
                        selectedLine = 0;
                        return;
                    }
                    scriptIndex++;
                    stepDone = false;
                    return;
                case 19:
                    dialogText = labelNames[currentScene.grid[scriptIndex][1]];
                    // 切换游戏模式
                    if (currentScene.grid[scriptIndex][2] == 2) {
                        subState = 0;
                        backgroundImage2 = null;
                        releaseScene();
                        appMode = 2;
                        tabIndex = 0;
                        readMissionHeader((byte) 2);
                        gameState = 5;
                        difficulty = 0;
                        scriptIndex = 0;
                        stepDone = false;
                        currentScene = null;
                        subState = 0;
                        scrollPos2 = 0;
                        dialogText = null;
                        firstLoad = true;
                        busy2 = false;
                        autoMove = true;
                        elapsed = 0;
                        return;
                    }
                    charIndex = 0;
                    scrollOffset = (short) dialogText.length();
                    // Uses the same vertical centring formula as the centred form of command 4.
                    fallSpeed = (short) ((screenHeight >> 1) - (scrollOffset / charsPerLine * lineHeight >> 1));
                    subState = 19;
                    return;
                case 21: {
                    subState = 21;
                    // Turns the actor with npcId in column 1 to the direction in column 2 and
                    // stops its walking. Column 3 set to 0 gives facing 0; any other value gives
                    // facing 1.
                    byte index = (byte) currentScene.grid[scriptIndex][1];
                    for (int i = 0; i < actorList.size(); i++) {
                        if (index == ((Actor) actorList.get(i)).id) {
                            index = (byte) i;
                            break;
                        }
                    }
                    currentActor = (Actor) actorList.get(index);
                    currentActor.animFrame = (byte) currentScene.grid[scriptIndex][2];
                    currentActor.frame = 0;
                    currentActor.blocked = false;
                    if (currentScene.grid[scriptIndex][3] == 0) {
                        currentActor.mirror = 0;
                        return;
                    }
                    currentActor.mirror = 1;
                    return;
                }
                case 24:
                    dialogText = labelNames[currentScene.grid[scriptIndex][1]];
                    if (currentScene.grid[scriptIndex][2] < 6) {
                        short fileNum = (short) (currentScene.grid[scriptIndex][2] + 1);
                        String[] files = {"ph" + fileNum};
                        activeDialog = new StageData(files);
                        loadAnimation(activeDialog, "ph" + fileNum + ".dat");
                        animX = 0;
                        animY = 0;
                        animSpeed = 1;
                    }
                    charIndex = 0;
                    scrollOffset = (short) dialogText.length();
                    // The dialog is shown in state 24 only when the controller is not showing,
                    // AboutText is not locked and AboutText is ready. Otherwise skipDialog is
                    // called.
                    if (!controller.opened && !AboutText.loading && AboutText.ready) {
                        subState = 24;
                        return;
                    }
                    nextScriptStep();
                    return;
                case 29:
                    subState = 29;
                    return;
                case 32: {
                    // 队员加入
                    subState = 32;
                    byte id = (byte) currentScene.grid[scriptIndex][1];
                    System.out.println("AddMate ID:" + id);
                    // Column 1 selects the member in party.units.
                    Unit mate = party.units[id];
                    if (appMode == 2) {
                        int fighting = 0;
                        for (int i = 0; i < party.unitList.size(); i++) {
                            Unit member;
                            if ((member = (Unit) party.unitList.get(i)).visible) {
                                fighting++;
                            }
                        }
                        // In game mode 2 the new member fights only while fewer than three members
                        // are already in battle.
                        if (fighting < 3) {
                            mate.visible = true;
                        }
                    }
                    mate.sprite = instance.spriteDefs[mate.spriteIndex];
                    Sprite sprite;
                    // Frame data is loaded only the first time, from "b_s" followed by spriteIndex
                    // + 1 and ".dat". The frame and tick are reset every time.
                    if ((sprite = mate.sprite).animation == null) {
                        sprite.animation = new StageData(sprite.labels);
                        instance.loadAnimation(sprite.animation, "b_s" + (mate.spriteIndex + 1) + ".dat");
                        sprite.index = 0;
                        sprite.dead = true;
                    }
                    mate.sprite.index = 0;
                    mate.sprite.tick = 0;
                    // The portrait and name images are loaded from "/ph-" and "/pn_" followed by
                    // the sprite's imageId + 1.
                    mate.avatar = loadImage("/ph-" + (mate.sprite.layer + 1));
                    mate.portrait = loadImage("/pn_" + (mate.sprite.layer + 1));
                    mate.inParty = true;
                    if (currentTask != null && currentTask.list != null) {
                        currentTask.list.add(new Byte(id));
                    }
                    party.unitList.add(mate);
                    return;
                }
                case 33: {
                    // Only logs the id from column 1 and sets scriptState; the line stays waiting.
                    byte id = (byte) currentScene.grid[scriptIndex][1];
                    System.out.println("DelMate ID:" + id);
                    subState = 33;
                    return;
                }
                case 35:
                    subState = 35;
                    return;
                case 36:
                    subState = 36;
                    return;
                case 37: {
                    subState = 37;
                    byte index = (byte) currentScene.grid[scriptIndex][1];
                    for (int i = 0; i < actorList.size(); i++) {
                        if (index == ((Actor) actorList.get(i)).id) {
                            index = (byte) i;
                            break;
                        }
                    }
                    Actor target;
                    // If the matched actor has kind 1 and is not active, the mark goes to the main
                    // actor instead. Column 2 is the mark type and column 3 its time.
                    if ((target = (Actor) actorList.get(index)).kind == 1 && !target.enabled) {
                        target = player;
                    }
                    target.spawnDelay = (byte) currentScene.grid[scriptIndex][2];
                    target.group = (byte) currentScene.grid[scriptIndex][3];
                    // 主角转向目标
                    if (target != player) {
                        // The horizontal comparison sets direction 0 or 1. A vertical difference
                        // then overrides it with direction 2, using facing 0 when the target has
                        // the larger tileY and facing 1 when it has the smaller.
                        if (target.row > player.row) {
                            player.animFrame = 0;
                            player.mirror = 0;
                        } else if (target.row < player.row) {
                            player.animFrame = 1;
                            player.mirror = 0;
                        }
                        if (target.col > player.col) {
                            player.animFrame = 2;
                            player.mirror = 0;
                            return;
                        }
                        if (target.col < player.col) {
                            player.animFrame = 2;
                            player.mirror = 1;
                            return;
                        }
                    }
                    break;
                }
                case 39:
                    subState = 39;
                    return;
                case 48:
                    subState = 48;
                    fadeCounter = (byte) currentScene.grid[scriptIndex][1];
                    // Effect 127 starts the fade. Any other value is stored 10 higher.
                    if (fadeCounter == 127) {
                        fadeOut = true;
                        fadeLevel = 0;
                        return;
                    }
                    fadeCounter += 10;
                    return;
                case 52:
                    subState = 52;
                    return;
                case 53:
                    subState = 53;
                    return;
                case 55:
                    subState = 55;
                    // Column 1 is stored in specialId before startSpecial runs, so startSpecial
                    // sees the new value.
                    bgmId = (byte) currentScene.grid[scriptIndex][1];
                    loadShopData();
                    return;
                case 59: {
                    // 角色寻路移动到指定位置
                    subState = 59;
                    // Column 1 is the npcId. Columns 2 and 3 are the goal tile, column 5 the flip
                    // flag, column 6 the sound and column 4 the blocking mode.
                    byte id = (byte) currentScene.grid[scriptIndex][1];
                    Actor target = null;
                    for (int i = 0; i < actorList.size(); i++) {
                        target = (Actor) actorList.get(i);
                        if (id == target.id) {
                            break;
                        }
                    }
                    if (target == null) {
                        target = player;
                    }
                    // An inactive actor of kind 1 is replaced by the main actor, which then walks
                    // the path.
                    if (!target.enabled && target.kind == 1) {
                        target = player;
                    }
                    target.controller = new Controller(target, target.row, target.col,
                            currentScene.grid[scriptIndex][2], currentScene.grid[scriptIndex][3]);
                    boolean found;
                    // When no path is found, the controller is dropped and the script skips this
                    // line.
                    if (!(found = target.controller.findPath(false))) {
                        target.controller = null;
                        scriptIndex++;
                        stepDone = false;
                        return;
                    }
                    target.lockedOn = found;
                    if (currentScene.grid[scriptIndex][5] == 0) {
                        target.flipped = false;
                    } else {
                        target.flipped = true;
                    }
                    target.sound = (byte) currentScene.grid[scriptIndex][6];
                    // Mode 0 moves the script on while the actor walks; mode 1 holds the line
                    // until the walk is done.
                    if (currentScene.grid[scriptIndex][4] == 0) {
                        scriptIndex++;
                        stepDone = false;
                        target.jumping = false;
                        return;
                    }
                    if (currentScene.grid[scriptIndex][4] == 1) {
                        target.jumping = true;
                        return;
                    }
                    break;
                }
                case 60:
                    subState = 60;
                    // Clearing gamePic means the picture chosen by column 1 has to be loaded
                    // again.
                    chapter = currentScene.grid[scriptIndex][1];
                    backImage = null;
                    return;
                case 61:
                    subState = 61;
                    return;
                case 62:
                    subState = 62;
                    return;
                case 63:
                    subState = 63;
                    return;
                case 64: {
                    subState = 64;
                    byte index = (byte) currentScene.grid[scriptIndex][1];
                    for (int i = 0; i < actorList.size(); i++) {
                        if (index == ((Actor) actorList.get(i)).id) {
                            index = (byte) i;
                            break;
                        }
                    }
                    currentActor = (Actor) actorList.get(index);
                    currentActor.animFrame = (byte) currentScene.grid[scriptIndex][2];
                    currentActor.frame = 0;
                    currentActor.blocked = false;
                    // Like command 21, but it also stores column 4 in actorWait.
                    targetFlag = (byte) currentScene.grid[scriptIndex][4];
                    if (currentScene.grid[scriptIndex][3] == 0) {
                        currentActor.mirror = 0;
                        return;
                    }
                    currentActor.mirror = 1;
                    return;
                }
                case 65:
                    subState = 65;
                    return;
                case 67:
                    subState = 67;
                    return;
                case 68:
                    // Like command 2, and in addition ui1.start receives columns 6 and 7. Without
                    // ui1, scriptState becomes 0 and the line is not advanced.
                    if (battle != null) {
                        statusText = labelNames[currentScene.grid[scriptIndex][1]];
                        dialogText = labelNames[currentScene.grid[scriptIndex][2]];
                        if (currentScene.grid[scriptIndex][3] < 6) {
                            short fileNum = (short) (currentScene.grid[scriptIndex][3] + 1);
                            String[] files = {"ph" + fileNum};
                            activeDialog = new StageData(files);
                            loadAnimation(activeDialog, "ph" + fileNum + ".dat");
                            animX = 0;
                            animY = 0;
                            animSpeed = 1;
                        }
                        charIndex = 0;
                        scrollOffset = 0;
                        if (dialogText.length() > linesPerPage * charsPerLine) {
                            scrollOffset = (short) (linesPerPage * charsPerLine);
                        } else {
                            scrollOffset = (short) dialogText.length();
                        }
                        battle.start(currentScene.grid[scriptIndex][6], currentScene.grid[scriptIndex][7]);
                        subState = 68;
                        return;
                    }
                    subState = 0;
                    return;
                case 69:
                    subState = 69;
                    return;
                case 70:
                    subState = 70;
                    // Column 1 set to 0 plays the MIDI track in column 2; column 1 set to 1
                    // restarts bgm2.
                    if (currentScene.grid[scriptIndex][1] == 0) {
                        if (autoSave && soundPlayer.currentTrack != currentScene.grid[scriptIndex][2]) {
                            soundPlayer.playMidi(currentScene.grid[scriptIndex][2]);
                            return;
                        }
                        break;
                    }
                    if (currentScene.grid[scriptIndex][1] == 1 && music != null) {
                        music.restart();
                        return;
                    }
                    break;
                case 71: {
                    subState = 71;
                    byte index = (byte) currentScene.grid[scriptIndex][1];
                    for (int i = 0; i < actorList.size(); i++) {
                        if (index == ((Actor) actorList.get(i)).id) {
                            index = (byte) i;
                            break;
                        }
                    }
                    Actor target = (Actor) actorList.get(index);
                    // Same columns as command 5, but the actor gets moveMode 2 instead of 1.
                    target.turnMode = 2;
                    target.moveDirection = (byte) currentScene.grid[scriptIndex][2];
                    target.moveSteps = (byte) currentScene.grid[scriptIndex][3];
                    target.alpha = 2;
                    if (currentScene.grid[scriptIndex][5] == 1) {
                        target.flipped = true;
                    } else {
                        target.flipped = false;
                    }
                    target.sound = (byte) currentScene.grid[scriptIndex][6];
                    if (currentScene.grid[scriptIndex][4] == 0) {
                        scriptIndex++;
                        stepDone = false;
                        target.jumping = false;
                    } else if (currentScene.grid[scriptIndex][4] == 1) {
                        target.jumping = true;
                    }
                    return;
                }
                case 72:
                    subState = 72;
                    // Column 1 selects how focus and controlMode change.
                    bonusB = (byte) currentScene.grid[scriptIndex][1];
                    System.out.println("setFaiXiType:" + bonusB);
                    if (bonusB == 0) {
                        difficulty = 1;
                        if (soundOn && !dirty) {
                            // 主角所在图块的标志位
                            boolean flagged = (short) (tileMap.tiles[0][player.row][player.col] << 13) < 0;
                            if (!flagged) {
                                bonusA = 0;
                                soundOn = false;
                                player.stage = pendingList;
                            }
                            return;
                        }
                        // Type 0 drops focus only when it was not already on before type 1 and the
                        // actor's tile is not flagged. savedFocus is cleared whenever focus is
                        // off.
                        dirty = false;
                        return;
                    }
                    if (bonusB == 1) {
                        // Type 1 remembers the current focus, hands control back, and turns focus
                        // on with player2 reset to a still pose.
                        dirty = soundOn;
                        difficulty = 0;
                        if (!soundOn) {
                            soundOn = true;
                            bonusA = 1;
                            baseActor.animFrame = 0;
                            baseActor.frame = 0;
                            baseActor.blocked = false;
                            return;
                        }
                        break;
                    }
                    if (bonusB != 2 && bonusB != 3) {
                        break;
                    }
                    // Types 2 and 3 give control mode 1 and drop focus unless the actor stands on
                    // a flagged tile. Without focus they clear both flags.
                    difficulty = 1;
                    if (soundOn) {
                        // 主角所在图块的标志位
                        boolean flagged = (short) (tileMap.tiles[0][player.row][player.col] << 13) < 0;
                        if (!flagged) {
                            soundOn = false;
                            bonusA = 0;
                            player.stage = pendingList;
                        }
                        return;
                    }
                    soundOn = false;
                    dirty = false;
                    break;
                case 100: {
                    // 条件判断，不满足时跳到配对的 101 指令
                    subState = 100;
                    short endLine = 0;
                    // Finds the matching 101 by nesting depth. For rows 100, 100, 101, 101 after
                    // this line, the inner 100 raises depth to 2, the first 101 lowers it to 1,
                    // and the second 101 is the match.
                    short depth = 1;
                    for (int i = scriptIndex + 1; i < currentScene.grid.length; i++) {
                        if (currentScene.grid[i][0] == 101 && depth == 1) {
                            endLine = (short) i;
                            break;
                        }
                        if (currentScene.grid[i][0] == 101) {
                            depth--;
                        } else if (currentScene.grid[i][0] == 100) {
                            depth++;
                        }
                    }
                    // An empty block, where 101 comes right after this line, jumps straight to the
                    // 101.
                    if (scriptIndex + 1 < endLine) {
                        short condition;
                        // Condition 0 tests a switch. When it holds, execution enters the block;
                        // otherwise it jumps to the matching 101.
                        if ((condition = currentScene.grid[scriptIndex][1]) == 0) {
                            if (switchFlags[currentScene.grid[scriptIndex][2]]) {
                                scriptIndex++;
                                stepDone = false;
                                return;
                            }
                            scriptIndex = endLine;
                            stepDone = false;
                            return;
                        }
                        if (condition == 1) {
                            // Column 3 picks the comparison: 0 is equal, 1 greater, 2 less, 3 at
                            // least and 4 at most, each tested against column 4.
                            switch (currentScene.grid[scriptIndex][3]) {
                                case 0:
                                    if (itemCounts[currentScene.grid[scriptIndex][2]] == currentScene.grid[scriptIndex][4]) {
                                        scriptIndex++;
                                        stepDone = false;
                                        return;
                                    }
                                    scriptIndex = endLine;
                                    stepDone = false;
                                    return;
                                case 1:
                                    if (itemCounts[currentScene.grid[scriptIndex][2]] > currentScene.grid[scriptIndex][4]) {
                                        scriptIndex++;
                                        stepDone = false;
                                        return;
                                    }
                                    scriptIndex = endLine;
                                    stepDone = false;
                                    return;
                                case 2:
                                    if (itemCounts[currentScene.grid[scriptIndex][2]] < currentScene.grid[scriptIndex][4]) {
                                        scriptIndex++;
                                        stepDone = false;
                                        return;
                                    }
                                    scriptIndex = endLine;
                                    stepDone = false;
                                    return;
                                case 3:
                                    if (itemCounts[currentScene.grid[scriptIndex][2]] >= currentScene.grid[scriptIndex][4]) {
                                        scriptIndex++;
                                        stepDone = false;
                                        return;
                                    }
                                    scriptIndex = endLine;
                                    stepDone = false;
                                    return;
                                case 4:
                                    if (itemCounts[currentScene.grid[scriptIndex][2]] <= currentScene.grid[scriptIndex][4]) {
                                        scriptIndex++;
                                        stepDone = false;
                                        return;
                                    }
                                    scriptIndex = endLine;
                                    stepDone = false;
                                    return;
                                default:
                                    break;
                            }
                        } else {
                            if (condition == 2) {
                                if (completed[currentScene.grid[scriptIndex][2]]) {
                                    scriptIndex++;
                                    stepDone = false;
                                    return;
                                }
                                scriptIndex = endLine;
                                stepDone = false;
                                return;
                            }
                            if (condition >= 3) {
                                // For conditions 3 and up, column 2 is first used as an id and
                                // then replaced by the value being tested. Conditions 3 and 11
                                // scale the expected value by 100.
                                int value = currentScene.grid[scriptIndex][2];
                                int expected = currentScene.grid[scriptIndex][4];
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
                                        for (int i = 0; i < Unit.armsList.size(); i++) {
                                            Equipment equipment;
                                            if ((equipment = (Equipment) Unit.armsList.get(i)).id == value) {
                                                count = (Byte) Unit.armsCounts.get(i);
                                            }
                                        }
                                        value = count;
                                        break;
                                    }
                                    case 5: {
                                        byte count = 0;
                                        for (int i = 0; i < Unit.goodsList.size(); i++) {
                                            Item item;
                                            if ((item = (Item) Unit.goodsList.get(i)).id == value) {
                                                count = (Byte) Unit.goodsCounts.get(i);
                                            }
                                        }
                                        value = count;
                                        break;
                                    }
                                    case 6: {
                                        byte level = 0;
                                        for (int i = 0; i < party.unitList.size(); i++) {
                                            Unit member = (Unit) party.unitList.get(i);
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
                                            Unit member = (Unit) party.unitList.get(i);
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
                                            Unit member = (Unit) party.unitList.get(i);
                                            if (member.roleId == value) {
                                                stat = member.agility;
                                                break;
                                            }
                                        }
                                        value = stat;
                                        break;
                                    }
                                    case 9: {
                                        int ratio = 0;
                                        for (int i = 0; i < party.unitList.size(); i++) {
                                            Unit member = (Unit) party.unitList.get(i);
                                            if (member.roleId == value) {
                                                ratio = member.life * 100 / member.maxLife / 100;
                                                break;
                                            }
                                        }
                                        value = ratio;
                                        break;
                                    }
                                    case 10: {
                                        int ratio = 0;
                                        for (int i = 0; i < party.unitList.size(); i++) {
                                            Unit member = (Unit) party.unitList.get(i);
                                            if (member.roleId == value) {
                                                ratio = member.magic * 100 / member.maxMagic / 100;
                                                break;
                                            }
                                        }
                                        value = ratio;
                                        break;
                                    }
                                    case 11: {
                                        short stat = 0;
                                        for (int i = 0; i < party.unitList.size(); i++) {
                                            Unit member = (Unit) party.unitList.get(i);
                                            if (member.roleId == value) {
                                                stat = member.evade;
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
                                            if (member.roleId == value) {
                                                skillLevel = member.animData[value];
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
                                switch (currentScene.grid[scriptIndex][3]) {
                                    case 0:
                                        if (value == expected) {
                                            scriptIndex++;
                                            stepDone = false;
                                            return;
                                        }
                                        scriptIndex = endLine;
                                        stepDone = false;
                                        return;
                                    case 1:
                                        if (value > expected) {
                                            scriptIndex++;
                                            stepDone = false;
                                            return;
                                        }
                                        scriptIndex = endLine;
                                        stepDone = false;
                                        return;
                                    case 2:
                                        if (value < expected) {
                                            scriptIndex++;
                                            stepDone = false;
                                            return;
                                        }
                                        scriptIndex = endLine;
                                        stepDone = false;
                                        return;
                                    case 3:
                                        if (value >= expected) {
                                            scriptIndex++;
                                            stepDone = false;
                                            return;
                                        }
                                        scriptIndex = endLine;
                                        stepDone = false;
                                        return;
                                    case 4:
                                        if (value <= expected) {
                                            scriptIndex++;
                                            stepDone = false;
                                            return;
                                        }
                                        scriptIndex = endLine;
                                        stepDone = false;
                                        return;
                                    default:
                                        break;
                                }
                            }
                        }
                    } else {
                        scriptIndex = endLine;
                        stepDone = false;
                    }
                    // Reached after the empty-block jump, so the matching 101 runs in the same
                    // call.
                    runScript();
                    return;
                }
                case 101:
                    // Opcodes 101, 104 and 105 only mark places in the script. They move on and
                    // run the next line at once.
                    scriptIndex++;
                    stepDone = false;
                    subState = 101;
                    runScript();
                    return;
                case 102:
                    // Ends the script early, turning gameState 8 into 7 and handing control back.
                    scriptIndex = 0;
                    currentScene = null;
                    subState = 102;
                    if (gameState == GS_SHOW_MESSAGE) {
                        gameState = GS_FREE_ROAM;
                    }
                    difficulty = 0;
                    stepDone = false;
                    return;
                case 103:
                    scriptIndex = 0;
                    currentScene = null;
                    // Same as 102, but the event actor is also cleared.
                    interactTarget = null;
                    subState = 103;
                    if (gameState == GS_SHOW_MESSAGE) {
                        gameState = GS_FREE_ROAM;
                    }
                    difficulty = 0;
                    stepDone = false;
                    return;
                case 104:
                    scriptIndex++;
                    stepDone = false;
                    subState = 104;
                    runScript();
                    return;
                case 105:
                    scriptIndex++;
                    stepDone = false;
                    subState = 105;
                    runScript();
                    return;
                default:
                    break;
            }
            return;
        }
        // 脚本执行完毕
        scriptIndex = 0;
        currentScene = null;
        charIndex = 0;
        scrollOffset = 0;
        interactTarget = null;
        stepDone = false;
        if (gameState == GS_SHOW_MESSAGE) {
            gameState = GS_FREE_ROAM;
        } else if (gameState == 9 && battle != null) {
            battle.running = false;
        }
        difficulty = 0;
        if (soundOn) {
            bonusA = 2;
        }
    }

    /*
     * Runs the game canvas. keyPressed and keyReleased store the latest key code and its game action
     * in static fields; isActionKey and advanceText read those fields, and in game state 7 a direction
     * key starts or stops a held move. updateSprites walks actorList each call: it ticks per-kind
     * timers, runs updateUnitAI, and when the player touches a kind 4 or 5 actor it switches gameState
     * to 8 and loads a script from scripts. advanceText then steps through the rows of
     * currentScene.grid, paging dialogText, until the rows run out and gameState returns to 7. The
     * pending gain and cost methods move staged counts into and out of the parallel Unit bag lists and
     * adjust gold.
     */


    /**
     * 查找指定格子上的目标角色。
     */
    public final Actor findSpriteAt(Actor from, int row, int col, boolean directional) {
        // The first enabled actor other than from on that cell is returned.
        if (soundOn && from == player) return null;
        int i = 0;
        for (; i < actorList.elements.length; i++) {
            Actor other = (Actor) actorList.elements[i];
            int otherRow = other.row;
            int otherCol = other.col;
            // Kind 7 and 8 actors block the cell even when disabled, and this check runs before
            // the enabled test. A blocker listed after a matching actor is therefore never
            // reached.
            boolean markedDead = other.kind == 7 || other.kind == 8;
            if (markedDead && otherRow == row && otherCol == col) return null;
            if (directional) {
                // A from of kind 6, or kind 7 when directional, gets null; with an empty actorList
                // the result is also null.
                if (from.kind == 6) return null;
                if (from.kind == 7) return null;
                if (other != from) {
                    if (!other.enabled) continue;
                    if (otherRow == row && otherCol == col) return other;
                }
            } else {
                if (from.kind == 6) return null;
                // In the non-directional search, the player standing on the cell ends the search
                // with null instead of being returned.
                if (other == player && otherRow == row && otherCol == col) return null;
                if (other != from) {
                    if (!other.enabled) continue;
                    if (otherRow == row && otherCol == col) return other;
                }
            }
        }
        return null;
    }

    /**
     * 更新所有角色 AI 与碰撞。
     */
    private void updateSprites(boolean checkCollision) {
        int i = 0;
        for (; i < actorList.elements.length; i++) {
            Actor actor = (Actor) actorList.elements[i];
            // Kind 4 uses uid as a countdown: uid 120 with tileSize 50 goes 70, 20, -30 while the
            // actor stays disabled. The next call re-enables it and resets uid to 0.
            if (actor.kind == 4) {
                if (actor.uid <= 0) {
                    if (!actor.enabled) actor.uid = 0;
                    actor.enabled = true;
                } else {
                    actor.enabled = false;
                    actor.uid -= tileSize;
                }
            } else if (actor.kind == 8) {
                if (deadActor == null) deadActor = actor;
                if (deadActor == actor) {
                    checkFocus(actor);
                }
            } else if (actor.kind == 6) {
                if (actor.row == player.row) {

                    // 与玩家处于同一列时，保证该角色排在玩家之前
                    int idxPlayer = actorList.indexOf(player);
                    int idxActor = actorList.indexOf(actor);
                    if (idxPlayer < idxActor) {
                        actorList.set(idxPlayer, actor);
                        actorList.set(idxActor, player);
                    }
                }
            }
            if (actor.enabled) {
                // The scripted actor is frozen, and in state 8 every kind 4 actor is frozen too.
                if (actor != interactTarget && (gameState != GS_SHOW_MESSAGE || actor.kind != 4)) {
                    updateUnitAI(actor);
                }
                if (checkCollision && actor != player && (actor.kind == 4 || actor.kind == 5)) {
                    boolean overlapsX = false;
                    // Boxes start at pixelX/pixelY minus cx/cy, with hitTimer as width and
                    // attackTimer as height. Edges are inclusive, so a player spanning 0..10 and
                    // an actor starting at 10 overlap.
                    int sLeft = actor.pixelX - actor.cx;
                    int sTop = actor.pixelY - actor.cy;
                    int pLeft = player.pixelX - player.cx;
                    int pTop = player.pixelY - player.cy;
                    int pRight = pLeft + player.hitTimer;
                    int pBottom = pTop + player.attackTimer;
                    int sRight = sLeft + actor.hitTimer;
                    int sBottom = sTop + actor.attackTimer;
                    overlapsX = pLeft <= sRight && pRight >= sLeft && pTop <= sBottom && pBottom >= sTop;
                    if (soundOn) overlapsX = false;
                    if (overlapsX) {
                        // While pixelsLeft is 0, a touch moves kind 4 to aiMode 8 and kind 5 to
                        // aiMode 9. controller and behavior are cleared only when the value
                        // actually changes.
                        if (actor.pixelsLeft == 0) {
                            if (actor.kind == 4) {
                                if (actor.aiMode != 8) {
                                    actor.aiMode = 8;
                                    actor.controller = null;
                                    actor.behavior = null;
                                }
                            } else if (actor.kind == 5 && actor.aiMode != 9) {
                                actor.aiMode = 9;
                                actor.controller = null;
                                actor.behavior = null;
                            }
                        }
                        // Only a player one cell left, right, above or below the actor, or on its
                        // cell, reacts. Each of these cases returns, so actors later in the list
                        // are not updated on this call, even when scriptId is -1.
                        if (player.row == actor.row + 1 && player.col == actor.col) {
                            if (actor.scriptId != -1) {
                                gameState = GS_SHOW_MESSAGE;
                                currentScene = scripts[actor.scriptId];
                                focusSprite = actor;
                                interactTarget = actor;
                                difficulty = 1;
                                return;
                            }
                            return;
                        }
                        if (player.row == actor.row - 1 && player.col == actor.col) {
                            if (actor.scriptId != -1) {
                                gameState = GS_SHOW_MESSAGE;
                                currentScene = scripts[actor.scriptId];
                                focusSprite = actor;
                                interactTarget = actor;
                                difficulty = 1;
                                return;
                            }
                            return;
                        }
                        if (player.row == actor.row && player.col == actor.col + 1) {
                            if (actor.scriptId != -1) {
                                gameState = GS_SHOW_MESSAGE;
                                currentScene = scripts[actor.scriptId];
                                focusSprite = actor;
                                interactTarget = actor;
                                difficulty = 1;
                                return;
                            }
                            return;
                        }
                        if (player.row == actor.row && player.col == actor.col - 1) {
                            if (actor.scriptId != -1) {
                                gameState = GS_SHOW_MESSAGE;
                                currentScene = scripts[actor.scriptId];
                                focusSprite = actor;
                                interactTarget = actor;
                                difficulty = 1;
                                return;
                            }
                            return;
                        }
                        if (player.row == actor.row && player.col == actor.col) {
                            if (actor.scriptId != -1) {
                                gameState = GS_SHOW_MESSAGE;
                                currentScene = scripts[actor.scriptId];
                                focusSprite = actor;
                                interactTarget = actor;
                                difficulty = 1;
                                return;
                            }
                            return;
                        }
                    } else {
                        // Without a touch, a kind 5 actor at pixelsLeft 0 reloads aiMode from
                        // baseAiMode on every call, while kind 4 goes from 8 to 10 only once.
                        if (actor.pixelsLeft == 0) {
                            if (actor.kind == 5) {
                                actor.aiMode = actor.baseAiMode;
                                actor.controller = null;
                                actor.behavior = null;
                            } else if (actor.kind == 4 && actor.aiMode == 8) {
                                actor.aiMode = 10;
                                actor.controller = null;
                                actor.behavior = null;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 按格子坐标重新排列可用角色在列表中的顺序。
     */
    private void sortSprites() {
        // Moves enabled actors toward ascending row, leaving disabled actors in their slots.
        // After a swap, a becomes the actor now at slot i, so the inner scan keeps comparing
        // against slot i's new occupant.
        int total = actorList.elements.length;
        Actor a = null;
        Actor b = null;
        for (int i = 0; i < total; i++) {
            a = (Actor) actorList.elements[i];
            if (!a.enabled) continue;
            for (int j = 0; j < total; j++) {
                b = (Actor) actorList.elements[j];
                if (a != b && b.enabled && a.row > b.row && i < j) {
                    actorList.set(i, b);
                    actorList.set(j, a);
                    a = b;
                }
            }
        }
    }

    /**
     * 处理按键按下。
     */
    protected final void keyPressed(int keyCode) {
        // The key is recorded before any state check, so isActionKey sees it in every state.
        hitCountD = 0;
        hitCountC = 0;
        hitCountB = keyCode;
        currentKey = keyCode;
        currentAction = this.getGameAction(keyCode);
        if (gameState == GS_FREE_ROAM && actionsEnabled && playerPath == null) {
            // A direction press in state 7, with actions enabled and no playerPath, starts a
            // move; keyConsumed and keyHoldTicks restart for the new press.
            if (isActionKey(Canvas.UP) || isActionKey(Canvas.DOWN)
                    || isActionKey(Canvas.LEFT) || isActionKey(Canvas.RIGHT)) {
                busy2 = true;
                autoMove = false;
                // 字母键 t/b/f/h 作为方向键
                if (currentKey == 116) {
                    elapsed = Canvas.UP;
                } else if (currentKey == 98) {
                    elapsed = Canvas.DOWN;
                } else if (currentKey == 102) {
                    elapsed = Canvas.LEFT;
                } else if (currentKey == 104) {
                    elapsed = Canvas.RIGHT;
                } else {
                    elapsed = currentAction;
                }
                keyConsumed = false;
                regionIndex = 0;
            }
        }
    }

    /**
     * 判断当前按键是否对应指定动作。
     */
    public static boolean isActionKey(int actionCode) {
        // Codes not listed always give false. For example, currentKey -5 matches Canvas.FIRE but
        // not Canvas.UP.
        switch (currentKey) {
            case -7:
                // 软键：按键码本身或其绝对值 22 均视为匹配
                if (actionCode == -7) return true;
                // The sign is dropped first, so an actionCode of 22 or -22 both match.
                if (actionCode < 0) actionCode = -actionCode;
                if (actionCode == 22) return true;
                break;
            case -6:
                // 软键：按键码本身或其绝对值 21 均视为匹配
                if (actionCode == -6) return true;
                if (actionCode < 0) actionCode = -actionCode;
                if (actionCode == 21) return true;
                break;
            case -5:
            case 103:
                if (actionCode == Canvas.FIRE) return true;
                break;
            case -4:
            case 104:
                if (actionCode == Canvas.RIGHT) return true;
                break;
            case -3:
            case 102:
                if (actionCode == Canvas.LEFT) return true;
                break;
            case -2:
            case 98:
                if (actionCode == Canvas.DOWN) return true;
                break;
            case -1:
            case 116:
                if (actionCode == Canvas.UP) return true;
                break;
            case 48:
            case 109:
                // The digit keys 0 and 9, or 109 and 110, match only the literal action values 48
                // and 57.
                if (actionCode == 48) return true;
                break;
            case 57:
            case 110:
                if (actionCode == 57) return true;
                break;
        }
        return false;
    }

    /**
     * 推进当前对话文本。
     */
    public final void advanceText() {
        // Up and down act only on a subState 14 step whose text is fully shown, flipping
        // canAdvance on each press; in every other case they do nothing.
        if (isActionKey(Canvas.UP) || isActionKey(Canvas.DOWN)) {
            if (subState == 14 && charIndex >= dialogText.length()) {
                if (canAdvance) {
                    canAdvance = false;
                    return;
                }
                canAdvance = true;
                return;
            }
            return;
        }
        if (!isActionKey(Canvas.FIRE) && !isActionKey(-6)) return;
        // Ending the script clears scriptIndex and currentScene, which is why gameState can go
        // back to 7.
        if (scriptIndex >= currentScene.grid.length) {
            scriptIndex = 0;
            currentScene = null;
            gameState = GS_FREE_ROAM;
            return;
        }
        if (subState == 2 || subState == 14 || subState == 68) {
            // A FIRE press while the page is still typing shows the rest of the page at once.
            if (charIndex < scrollOffset) {
                charIndex = scrollOffset;
                return;
            }
            if (scrollOffset < dialogText.length()) {
                // Pages are linesPerPage * charsPerLine long, for example 2 * 18 = 36. With text
                // length 50 and scrollOffset 36, adding 36 overshoots, so scrollOffset becomes 50
                // and charIndex steps once.
                if (scrollOffset + linesPerPage * charsPerLine < dialogText.length()) {
                    scrollOffset += linesPerPage * charsPerLine;
                } else {
                    charIndex++;
                    scrollOffset = (short) dialogText.length();
                }
                scrollPos2 += linesPerPage * charsPerLine;
                return;
            }
            // With all text shown, a 68 step ends here and also clears scrolled.
            if (subState == 68) {
                scriptIndex++;
                stepDone = false;
                scrollPos2 = 0;
                scrolled = false;
                if (activeDialog != null) {
                    unloadSprite(activeDialog);
                    activeDialog = null;
                }
                return;
            }
            // A choice row whose third column is 2 stores the result in itemCounts[127] and moves
            // on.
            if (subState == 14 && currentScene.grid[scriptIndex][2] == 2) {
                scriptIndex++;
                stepDone = false;
                scrollPos2 = 0;
                if (canAdvance) {
                    itemCounts[127] = 1;
                    return;
                }
                itemCounts[127] = 0;
                return;
            }
            // Any other choice left false jumps scriptIndex to the end, so the next FIRE finishes
            // the script.
            if (subState == 14 && !canAdvance) {
                scriptIndex = (short) currentScene.grid.length;
                stepDone = false;
                scrollPos2 = 0;
                dialogText = null;
                subState = 0;
                firstLoad = true;
                return;
            }
            if (subState == 14 && currentScene.grid[scriptIndex][2] == 0) {
                firstLoad = false;
            }
            // Every remaining case advances one row and frees the step's StageData.
            scriptIndex++;
            stepDone = false;
            scrollPos2 = 0;
            if (activeDialog != null) {
                unloadSprite(activeDialog);
                activeDialog = null;
            }
        }
    }

    /**
     * 判断当前是否存在待确认的收益。
     */
    private boolean hasPendingGains() {
        // Steps by two because entryKinds holds pairs; only the counts at even indexes are read.
        for (int i = 0; i < entryKinds.length; i += 2) {
            if (entryCounts[i] > 0) return true;
        }
        return false;
    }

    /**
     * 判断当前是否存在待确认的消耗。
     */
    private boolean hasPendingCosts() {
        for (int i = 0; i < buyList.length; i++) {
            if (buyList[i] > 0) return true;
        }
        for (int i = 0; i < partCounts.length; i++) {
            if (partCounts[i] > 0) return true;
        }
        return false;
    }

    /**
     * 将待确认的收益项写入背包，数量上限为 99。
     */
    private void applyPendingGains() {
        // Kind 0 entries go to Unit.goodsList with counts in goodsCounts; kind 1 entries go to
        // armsList with counts in armsCounts. Each pair of lists is parallel, so both must change
        // at the same slot.
        for (int i = 0; i < entryKinds.length; i += 2) {
            if (entryCounts[i] > 0) {
                if (entryKinds[i] == 0) {
                    Item item = itemDefs[entryKinds[i + 1]];
                    int slot = Unit.goodsList.indexOf(item);
                    if (slot == -1) {
                        Unit.goodsList.add(item);
                        Unit.goodsCounts.add(new Byte(entryCounts[i]));
                        entryCounts[i] = 0;
                        // The whole costTotal is deducted on the first entry applied and then
                        // zeroed, so later entries deduct nothing.
                        gold -= costTotal;
                        costTotal = 0;
                    } else {
                        // Stacks are capped at 99: 95 held plus 10 staged stores 99.
                        int count = (Byte) Unit.goodsCounts.elements[slot] + entryCounts[i];
                        if (count > 99) count = 99;
                        Unit.goodsCounts.set(slot, new Byte((byte) count));
                        entryCounts[i] = 0;
                        gold -= costTotal;
                        costTotal = 0;
                    }
                } else if (entryKinds[i] == 1) {
                    Equipment equipment = equipDefs[entryKinds[i + 1]];
                    int slot = Unit.armsList.indexOf(equipment);
                    if (slot == -1) {
                        Unit.armsList.add(equipment);
                        Unit.armsCounts.add(new Byte(entryCounts[i]));
                        // New equipment is also passed to addItemToBag with its slot, which is the
                        // last index of armsList.
                        addItemToBag(equipment, (byte) (Unit.armsList.elements.length - 1));
                        entryCounts[i] = 0;
                        gold -= costTotal;
                        costTotal = 0;
                    } else {
                        int count = (Byte) Unit.armsCounts.elements[slot] + entryCounts[i];
                        if (count > 99) count = 99;
                        Unit.armsCounts.set(slot, new Byte((byte) count));
                        entryCounts[i] = 0;
                        gold -= costTotal;
                        costTotal = 0;
                    }
                }
            }
        }
    }

    /**
     * 从背包中扣除待确认的消耗项，数量归零的条目被移除。
     */
    private void applyPendingCosts() {
        // buyIndex follows the original slots while skillIndex follows the shrinking list. With
        // buyList {3,0} and counts {3,5}, slot 0 is removed and buyIndex 1 then checks the old
        // slot 1, now at index 0.
        int buyIndex = 0;
        int skillIndex = 0;
        while (skillIndex < Unit.goodsList.elements.length) {
            if (buyList[buyIndex] > 0) {
                byte count = (byte) ((Byte) Unit.goodsCounts.elements[skillIndex] - buyList[buyIndex]);
                // Counts are clamped at zero, and an emptied entry is removed from both parallel
                // lists.
                if (count < 0) count = 0;
                if (count <= 0) {
                    Unit.goodsList.removeAt(skillIndex);
                    Unit.goodsCounts.removeAt(skillIndex);
                } else {
                    Unit.goodsCounts.set(skillIndex, new Byte(count));
                    skillIndex++;
                }
                buyList[buyIndex] = 0;
            } else {
                skillIndex++;
            }
            buyIndex++;
        }
        // The same slot-tracking walk applies partCounts to armsList and armsCounts.
        int partIndex = 0;
        int bagIndex = 0;
        while (bagIndex < Unit.armsList.elements.length) {
            if (partCounts[partIndex] > 0) {
                byte count = (byte) ((Byte) Unit.armsCounts.elements[bagIndex] - partCounts[partIndex]);
                if (count < 0) count = 0;
                if (count <= 0) {
                    Unit.armsList.removeAt(bagIndex);
                    Unit.armsCounts.removeAt(bagIndex);
                } else {
                    Unit.armsCounts.set(bagIndex, new Byte(count));
                    bagIndex++;
                }
                partCounts[partIndex] = 0;
            } else {
                bagIndex++;
            }
            partIndex++;
        }
        // After both passes, resetBags runs and the staged bonus is moved into gold.
        resetBags();
        gold += bonus;
        bonus = 0;
    }

    /**
     * 处理按键释放。
     */
    protected final void keyReleased(int keyCode) {
        // In state 7 with actions enabled, autoMove comes back when the released key's action
        // matches the move, and also whenever elapsed holds a direction, which covers the letter
        // keys.
        hitCountD = keyCode;
        hitCountC = this.getGameAction(keyCode);
        if (gameState == GS_FREE_ROAM && actionsEnabled) {
            if (hitCountC == elapsed) {
                autoMove = true;
            }
            if (elapsed == Canvas.UP || elapsed == Canvas.DOWN || elapsed == Canvas.LEFT || elapsed == Canvas.RIGHT) {
                autoMove = true;
            }
        }
    }

    /*
     * Runs the per-call input handling for a single-canvas game, branching on the shared static
     * gameState and changing screens by assigning new values to it. Most of the canvas's fields hold
     * state for one screen's branch: text paging, shop pages, menu overlays, party lists and the
     * running script. A running script is a Cell whose grid rows are stepped by scriptIndex. subState
     * picks what the confirm key does for the current row, and finishing a row means incrementing
     * scriptIndex and clearing stepDone. Long text is paged in blocks of linesPerPage * charsPerLine
     * characters using charIndex, scrollOffset and scrollPos2, a scheme shared by the free-roam label
     * and script dialog.
     */


   /**
    * Applies at most one action per call for the current gameState, reading keys only through
    * isActionKey; most handled actions return at once so later checks cannot also fire in the same
    * call.
    */
   private void updateGame() {
      // Key -7 returns to returnState and, if volume is above 0 but nothing is playing, restarts
      // currentMusicId.
      if (gameState == 13) {
         if (this.isActionKey(-7)) {
            gameState = returnState;
            if (soundPlayer.volumeLevel > 0 && !soundPlayer.playing) {
               autoSave = true;
               MusicPlayer.probeMidi();
               soundPlayer.playMidi(currentMusicId);
               return;
            }
         }
      } else if (gameState == GS_FREE_ROAM && this.actionsEnabled) {
         // Starting an interaction needs no script already running and busy2 clear; the inner
         // check repeats the first condition.
         if (this.isActionKey(8) && this.currentScene == null && !busy2) {
            if (this.currentScene == null) {
               // an adjacent actor with a script takes precedence over a script placed on the player's tile
               boolean found = false;
               // Tests each actor for the same cell or one of the four cells differing by 1 in
               // row or col. For example, a player at row 5, col 7 matches an
               // actor at 4, 7 through the first clause. Actors of kind 4 and the player itself
               // never match.
               for (int index = 0; index < this.actorList.elements.length; ++index) {
                  Actor actor = (Actor) this.actorList.elements[index];
                  if (actor.kind != 4 && actor != player && actor.enabled
                          && (player.row - 1 == actor.row && player.col == actor.col
                          || player.row + 1 == actor.row && player.col == actor.col
                          || player.row == actor.row && player.col - 1 == actor.col
                          || player.row == actor.row && player.col + 1 == actor.col
                          || player.row == actor.row && player.col == actor.col)
                          && actor.scriptId != -1) {
                     // The actor's scriptId selects the script, and entering state 8 starts it at
                     // the current scriptIndex.
                     this.currentScene = this.scripts[actor.scriptId];
                     gameState = GS_SHOW_MESSAGE;
                     difficulty = 1;
                     // Kind 6 actors start their script without being recorded as interactTarget
                     // and without turning either party.
                     if (actor.kind != 6) {
                        this.interactTarget = actor;
                        // Turning is attempted only when the stage has at least six entries in
                        // layer3; a kind 3 actor, or one whose chosen row has a single entry,
                        // stays as it is while the player still turns.
                        if (actor.stage.layer3.length >= 6) {
                           // turn the actor and the player to face each other
                           if (player.row - 1 == actor.row && player.col == actor.col) {
                              if (actor.kind != 3 && actor.stage.layer3[0].length > 1) {
                                 actor.mirror = 0;
                                 actor.animFrame = 0;
                              }

                              player.aiMode = 0;
                              player.animFrame = 1;
                           } else if (player.row + 1 == actor.row && player.col == actor.col) {
                              if (actor.kind != 3 && actor.stage.layer3[1].length > 1) {
                                 actor.mirror = 0;
                                 actor.animFrame = 1;
                              }

                              player.aiMode = 0;
                              player.animFrame = 0;
                           } else if (player.row == actor.row && player.col - 1 == actor.col) {
                              if (actor.kind != 3 && actor.stage.layer3[2].length > 1) {
                                 actor.mirror = 0;
                                 actor.animFrame = 2;
                              }

                              player.mirror = 1;
                              player.animFrame = 2;
                           } else if (player.row == actor.row && player.col + 1 == actor.col) {
                              if (actor.kind != 3 && actor.stage.layer3[2].length > 1) {
                                 actor.mirror = 1;
                                 actor.animFrame = 2;
                              }

                              player.mirror = 0;
                              player.animFrame = 2;
                           }
                        }
                     }

                     found = true;
                     break;
                  }
               }

               // Tile scripts are tried only when no actor matched; the loop stops at the first
               // cell match even if its condition fails, so later entries for the same cell are
               // never tried.
               if (!found) {
                  for (int index = 0; index < this.animations.length; ++index) {
                     if (player.row == this.animations[index].originX && player.col == this.animations[index].originY) {
                        // A nonzero frameIndex makes the scene conditional: with frameIndex 12 and
                        // frameCount 3, it runs only when itemCounts[12] equals 3. A frameIndex of
                        // 0 runs unconditionally.
                        if (this.itemCounts[this.animations[index].frameIndex] == this.animations[index].frameCount && this.animations[index].frameIndex != 0) {
                           this.currentScene = this.animations[index];
                           gameState = GS_SHOW_MESSAGE;
                           difficulty = 1;
                        } else if (this.animations[index].frameIndex == 0) {
                           this.currentScene = this.animations[index];
                           gameState = GS_SHOW_MESSAGE;
                           difficulty = 1;
                        }
                        break;
                     }
                  }
               }
            }
         }

         // Key 48 restarts paging of curLabel from its start: with a 50-character label and a
         // 36-character page, scrollOffset becomes 36, and with a 20-character label it becomes
         // 20.
         if (!this.isActionKey(-6) && !this.isActionKey(8)) {
            if (!busy2 && this.isActionKey(48)) {
               this.charIndex = 0;
               if (this.curLabel.length() > linesPerPage * charsPerLine) {
                  this.scrollOffset = (short)(linesPerPage * charsPerLine);
               } else {
                  this.scrollOffset = (short)this.curLabel.length();
               }

               this.keyConsumed = true;
               this.regionIndex = 0;
            }
         } else if (this.currentScene != null) {
            this.keyConsumed = false;
            this.regionIndex = 0;
         } else if (!busy2 && this.keyConsumed) {
            if (this.charIndex < this.scrollOffset) {
               this.charIndex = this.scrollOffset;
               return;
            }

            if (this.scrollOffset < this.curLabel.length()) {
               if (this.scrollOffset + linesPerPage * charsPerLine < this.curLabel.length()) {
                  this.scrollOffset = (short)(this.scrollOffset + linesPerPage * charsPerLine);
               } else {
                  ++this.charIndex;
                  this.scrollOffset = (short)this.curLabel.length();
               }

               this.scrollPos2 = (short)(this.scrollPos2 + linesPerPage * charsPerLine);
            } else {
               this.keyConsumed = false;
               this.scrollPos2 = 0;
               this.charIndex = 0;
               this.scrollOffset = 0;
            }
         } else if (this.regionIndex > 0) {
            this.regionIndex = 0;
         }

         // Menu keys are honoured only outside scripts and while busy2 is clear, so a press that
         // just started a scene cannot also open a menu.
         if (this.currentScene == null && !busy2) {
            if (this.isActionKey(-6)) {
               if (!this.inListMenu) {
                  this.inListMenu = true;
                  this.menuCursor = 0;
                  this.inBattle = true;
                  this.loadFlag = true;
                  gameState = 4;
                  this.keyConsumed = false;
                  this.regionIndex = 0;
                  return;
               }
            } else if (this.isActionKey(-7)) {
               if (!this.exiting) {
                  this.exiting = true;
                  this.tabIndex2 = 0;
                  gameState = 4;
                  this.keyConsumed = false;
                  this.regionIndex = 0;
                  return;
               }
            } else if (this.isActionKey(57)) {
               System.out.println(new StringBuffer().append("sms_fai:").append(this.smsPanel.opened).toString());
               if (this.smsPanel.opened && this.bonusB < 2) {
                  if (soundOn && bonusA == 2) {
                     // tests bit 2 of the tile under the player
                     short tile = (short)(tileMap.tiles[0][player.row][player.col] << 13);
                     boolean onMarkedTile;
                     if (tile < 0) {
                        onMarkedTile = true;
                     } else {
                        onMarkedTile = false;
                     }

                     if (!onMarkedTile) {
                        soundOn = false;
                        bonusA = 0;
                        // Leaving specialMode restores the player's stage from pendingList when
                        // one was stored.
                        if (this.pendingList != null) {
                           player.stage = this.pendingList;
                        }
                     }
                  } else if (bonusA == 0) {
                     soundOn = true;
                     bonusA = 1;
                     this.baseActor.animFrame = 0;
                     this.baseActor.frame = 0;
                     this.baseActor.blocked = false;
                  }

                  this.keyConsumed = false;
                  this.regionIndex = 0;
                  return;
               }

               // These checks run only when the toggle above did not apply; a bonusB other than 2
               // or 3 on an opened panel leaves smsResult unchanged.
               if (!this.smsPanel.opened) {
                  this.regionIndex = 1;
                  this.keyConsumed = false;
                  return;
               }

               if (this.bonusB == 2) {
                  this.regionIndex = 2;
                  this.keyConsumed = false;
                  return;
               }

               if (this.bonusB == 3) {
                  this.regionIndex = 4;
                  this.keyConsumed = false;
                  return;
               }
            }
         }
      } else if (gameState == GS_SHOW_MESSAGE) {
         if (!this.isActionKey(8) && !this.isActionKey(-6)) {
            if (this.isActionKey(-7)) {
               // Leaving the shop from its first page ends the step and clears every shop array,
               // total and cursor, so the next shop step starts fresh.
               if (this.subState == 55 && this.shopPage == 0) {
                  this.subState = 0;
                  ++this.scriptIndex;
                  this.stepDone = false;
                  this.scriptText = "";
                  this.scrollPos = -1;
                  this.entryKinds = null;
                  this.entryCounts = null;
                  this.buyList = null;
                  this.partCounts = null;
                  this.bonus = 0;
                  this.costTotal = 0;
                  this.rowCount = 0;
                  this.firstRow = 0;
                  this.tradeMode = 0;
                  this.highlightImage = null;
                  return;
               }

               // Key -7 on the buy or sell page unwinds one layer per press: the sell highlight,
               // then a finished-trade message, then an open confirmation, and finally back to
               // page 0.
               if (this.subState == 55 && (this.shopPage == 1 || this.shopPage == 2)) {
                  if (this.shopPage == 2 && this.highlightToggle && !this.inSpecialMode) {
                     this.highlightToggle = false;
                     return;
                  }

                  if (this.tradeEnded) {
                     this.shopPage = 0;
                     this.tradeEnded = false;
                     this.inSpecialMode = false;
                     this.toggleOn = true;
                     this.tradeOk = false;
                     return;
                  }

                  if (this.inSpecialMode) {
                     this.inSpecialMode = false;
                     this.toggleOn = true;
                     this.tradeOk = false;
                     return;
                  }

                  this.shopPage = 0;
                  return;
               }
            }
         } else {
            // A confirm press after the last row ends the script, resetting scriptIndex and
            // returning to state 7.
            if (this.scriptIndex >= this.currentScene.grid.length) {
               this.scriptIndex = 0;
               this.subState = 0;
               this.currentScene = null;
               gameState = GS_FREE_ROAM;
               return;
            }

            // Rows in subStates 2, 3, 14, 19 and 24 are text steps handled by the paging branch
            // further down.
            if (this.subState != 2 && this.subState != 3 && this.subState != 14 && this.subState != 19 && this.subState != 24) {
               // When grid column 2 is 1, each press only lowers fallSpeed by 2 and the row never
               // advances here. Otherwise charIndex moves one line and the row ends once it
               // reaches scrollOffset, leaving charIndex at scrollOffset - 1.
               if (this.subState == 4) {
                  if (this.currentScene.grid[this.scriptIndex][2] == 1) {
                     this.fallSpeed = (short)(this.fallSpeed - 2);
                     return;
                  }

                  this.charIndex = (short)(this.charIndex + charsPerLine);
                  if (this.charIndex >= this.scrollOffset) {
                     ++this.scriptIndex;
                     this.stepDone = false;
                     this.subState = 0;
                     this.charIndex = (short)(this.scrollOffset - 1);
                     this.scrollPos2 = 0;
                     return;
                  }
               } else if (this.subState == 11) {
                  // Two presses are needed: the first arms battleAction, the second commits the
                  // task.
                  if (this.battleAction == 0) {
                     this.battleAction = 1;
                     return;
                  }

                  if (this.battleAction == 1) {
                     this.subState = 0;
                     ++this.scriptIndex;
                     this.stepDone = false;
                     // Committing adds the task to cacheList; a nonzero timeLimit also snapshots the
                     // player's position, facing and playerId plus copies of the three flag arrays,
                     // and sets timer to timeLimit minutes in milliseconds, so 5 gives 300000.
                     this.cacheList.add(this.currentTask);
                     if (this.currentTask.timeLimit != 0) {
                        this.currentTask.list = new ObjectList();
                        this.currentTask.savedPixelX = player.pixelX;
                        this.currentTask.savedPixelY = player.pixelY;
                        this.currentTask.savedRow = player.row;
                        this.currentTask.savedCol = player.col;
                        this.currentTask.savedPose = player.animFrame;
                        this.currentTask.savedMirror = player.mirror;
                        this.currentTask.savedPlayerId = playerId;
                        this.currentTask.flagsA = new boolean[this.switchFlags.length];
                        System.arraycopy(this.switchFlags, 0, this.currentTask.flagsA, 0, this.switchFlags.length);
                        this.currentTask.flagsB = new boolean[this.completed.length];
                        System.arraycopy(this.completed, 0, this.currentTask.flagsB, 0, this.completed.length);
                        this.currentTask.counts = new byte[this.itemCounts.length];
                        System.arraycopy(this.itemCounts, 0, this.currentTask.counts, 0, this.itemCounts.length);
                        this.currentTask.timer = this.currentTask.timeLimit * 60 * 1000;
                     }

                     this.currentTask.savedScene = this.activeId;
                     this.currentTask.done = true;
                     this.applyEvent(this.currentTask);
                     this.battleAction = 0;
                     return;
                  }
               } else if (this.subState == 12) {
                  // battleAction 1 accepts the task: it pauses the task, sets switchFlags at the
                  // task's switchIndex, opens state 4 and applies rewards without advancing the row. 2
                  // advances the row, and any other value only resets battleAction.
                  if (this.battleAction == 1) {
                     this.loaded = true;
                     this.scrollY = 0;
                     this.inBattle = true;
                     this.buffer = null;
                     this.battleTurn = 0;
                     this.currentTask.paused = true;
                     this.applyEvent(this.currentTask);
                     this.switchFlags[this.currentTask.switchIndex] = true;
                     gameState = 4;
                     this.addRewards();
                  } else if (this.battleAction == 2) {
                     this.subState = 0;
                     ++this.scriptIndex;
                     this.stepDone = false;
                  }

                  this.battleAction = 0;
                  return;
               } else if (this.subState == 16) {
                  this.subState = 0;
                  ++this.scriptIndex;
                  this.stepDone = false;
                  // Stores the chosen line in itemCounts[127], where later script rows can test
                  // it.
                  this.itemCounts[127] = this.selectedLine;
                  this.tempList.clear();
                  return;
               } else if (this.subState == 32) {
                  // In appMode 1 the first press prepares a party list showing at most three
                  // units, with the units' count when there are fewer. In appMode 2 the row is
                  // skipped.
                  if (appMode == 1) {
                     if (!this.bagLoaded) {
                        this.unitCursor = 0;
                        this.firstHeroIndex = 0;
                        ObjectList units = this.party.unitList;
                        int length = units.elements.length;
                        if (length < 3) {
                           this.listCount = (byte)length;
                        } else {
                           this.listCount = 3;
                        }

                        this.scrollOffset2 = -3;
                        this.bagLoaded = true;
                        return;
                     }
                  } else if (appMode == 2) {
                     this.subState = 0;
                     ++this.scriptIndex;
                     this.stepDone = false;
                     return;
                  }
               } else if (this.subState == 33) {
                  // Removes the party member whose index is in grid column 1; any exception is
                  // swallowed so the row still advances.
                  try {
                     short memberIndex = this.currentScene.grid[this.scriptIndex][1];
                     Unit member = this.party.units[memberIndex];
                     System.out.println(new StringBuffer().append("DelMatess ID:").append(member.roleId).toString());
                     member.inParty = false;
                     member.visible = false;
                     member.avatar = null;
                     member.portrait = null;
                     // The member's sprite images are released, and the reference is dropped only
                     // when no frames remain, before collecting garbage and pausing briefly.
                     this.unloadSprite(member.sprite.animation);
                     if (member.sprite.animation.images == null) {
                        member.sprite.animation = null;
                     }

                     System.gc();
                     waitMillis(20L);
                     this.party.unitList.remove(member);
                     if (this.currentTask != null && this.currentTask.list != null) {
                        // The task's list holds Byte members, so removal uses a Byte of the same
                        // index.
                        this.currentTask.list.remove(new Byte((byte)memberIndex));
                     }
                  } catch (Exception e) {
                  }

                  this.subState = 0;
                  ++this.scriptIndex;
                  this.stepDone = false;
                  return;
               } else if (this.subState == 15) {
                  // Column 1 value 5 with inBattle runs three presses: a pending exitRequested
                  // opens the equipment view, the next press closes it and marks equipDone, and
                  // the one after advances the row, calls updateState and leaves inBattle.
                  if (this.currentScene.grid[this.scriptIndex][1] == 5 && this.inBattle) {
                     if (this.exiting) {
                        ObjectList units = this.party.unitList;
                        int length = units.elements.length;
                        this.equipOpen = true;
                        this.exiting = false;
                        this.tabIndex2 = 0;
                        this.unitCursor = 0;
                        this.firstHeroIndex = 0;
                        if (length >= 3) {
                           this.listCount = 3;
                           return;
                        }

                        this.listCount = (byte)length;
                     } else {
                        if (this.equipOpen) {
                           this.equipOpen = false;
                           this.equipDone = true;
                           return;
                        }

                        if (this.equipDone) {
                           this.subState = 0;
                           ++this.scriptIndex;
                           this.stepDone = false;
                           this.tryAttack();
                           this.equipDone = false;
                           this.inBattle = false;
                           this.battleTurn = 0;
                           this.buffer = null;
                           return;
                        }
                     }
                  } else {
                     // Other column values complete the text first; a column 1 value of 0 then
                     // shows the quest panel for one extra press before the row advances.
                     if (this.charIndex < this.scrollOffset) {
                        this.charIndex = this.scrollOffset;
                        return;
                     }

                     if (this.charIndex == this.scrollOffset) {
                        if (this.isQuestPanelOpen2) {
                           this.subState = 0;
                           ++this.scriptIndex;
                           this.stepDone = false;
                           this.isQuestPanelOpen2 = false;
                           return;
                        }

                        if (this.currentScene.grid[this.scriptIndex][1] == 0) {
                           this.isQuestPanelOpen2 = true;
                           return;
                        }

                        this.subState = 0;
                        ++this.scriptIndex;
                        this.stepDone = false;
                        return;
                     }
                  }
               } else if (this.subState == 55) {
                  if (this.shopPage == 0) {
                     // tradeMode 0 opens the buy page; 1 opens the sell page with selection, page
                     // and scroll reset.
                     if (this.tradeMode == 0) {
                        this.shopPage = 1;
                        return;
                     }

                     if (this.tradeMode == 1) {
                        this.shopPage = 2;
                        this.selectedItem = -1;
                        this.cursorPart = -1;
                        this.bagPageA = true;
                        this.confirmFlag = false;
                        this.scrollOffset2 = -3;
                        return;
                     }
                  } else if (this.shopPage == 1) {
                     // After a finished trade the message is dismissed, and if toggleOn is false
                     // the shop returns to page 0.
                     if (this.tradeEnded) {
                        if (!this.toggleOn) {
                           this.shopPage = 0;
                        }

                        this.tradeEnded = false;
                        this.inSpecialMode = false;
                        this.toggleOn = true;
                        return;
                     }

                     // The second confirm buys only when toggleOn and tradeOk both hold; with
                     // money 100 and totalCost 120 it shows the shortage message, otherwise it
                     // applies the gains and resizes the selection arrays.
                     if (this.inSpecialMode) {
                        if (this.toggleOn && this.tradeOk) {
                           if (this.costTotal > this.gold) {
                              this.hintText = "抱歉，你的金钱不够！";
                           } else {
                              this.applyPendingGains();
                              this.scrollPos = -1;
                              this.buyList = new byte[Unit.goodsList.elements.length];
                              this.partCounts = new byte[Unit.armsList.elements.length];
                              this.hintText = "交易成功，是否继续交易！";
                           }

                           this.tradeEnded = true;
                           this.toggleOn = true;
                           return;
                        }

                        this.inSpecialMode = false;
                        this.toggleOn = true;
                        return;
                     }

                     // The first confirm opens the question, with tradeOk taken from
                     // hasPendingGains to pick between the purchase prompt and the choose-an-item
                     // prompt.
                     this.inSpecialMode = true;
                     this.tradeOk = this.hasPendingGains();
                     if (this.tradeOk) {
                        this.hintText = "是否购买所选定的商品?";
                        return;
                     }

                     this.hintText = "请选择一个购买的物品！";
                     return;
                  } else if (this.shopPage == 2) {
                     // On the sell page the first confirm only highlights, and only when the
                     // active bag side has entries.
                     if (!this.inSpecialMode && !this.highlightToggle) {
                        if (this.bagPageA && this.buyList.length > 0 || this.confirmFlag && this.partCounts.length > 0) {
                           this.highlightToggle = true;
                           return;
                        }
                     } else {
                        if (this.tradeEnded) {
                           if (!this.toggleOn) {
                              this.shopPage = 0;
                           }

                           this.tradeEnded = false;
                           this.inSpecialMode = false;
                           this.toggleOn = true;
                           this.highlightToggle = false;
                           return;
                        }

                        // Confirming a sale with toggleOn and tradeOk applies the costs, clears
                        // the selection and resizes both arrays from the current unit lists.
                        if (this.inSpecialMode) {
                           if (this.toggleOn && this.tradeOk) {
                              this.applyPendingCosts();
                              this.selectedItem = -1;
                              this.cursorPart = -1;
                              this.buyList = new byte[Unit.goodsList.elements.length];
                              this.partCounts = new byte[Unit.armsList.elements.length];
                              this.hintText = "交易成功，是否继续交易！";
                              this.tradeEnded = true;
                              this.toggleOn = true;
                              return;
                           }

                           this.inSpecialMode = false;
                           this.toggleOn = true;
                           this.highlightToggle = false;
                           return;
                        }

                        // A sale question opens only when the active side has entries, and tradeOk
                        // comes from hasPendingCosts.
                        if (this.bagPageA && this.buyList.length > 0 || this.confirmFlag && this.partCounts.length > 0) {
                           this.inSpecialMode = true;
                           this.tradeOk = this.hasPendingCosts();
                           if (this.tradeOk) {
                              this.hintText = "是否将选定的物品卖出?";
                              return;
                           }

                           this.hintText = "请选择一个卖出的物品！";
                           return;
                        }
                     }
                  }
               }
            } else {
               // Jumping to the end of the page also restarts the portrait, dialog and cursor
               // animation counters.
               if (this.charIndex < this.scrollOffset) {
                  this.charIndex = this.scrollOffset;
                  hitCountD = 0;
                  hitCountC = 0;
                  hitCountB = 0;
                  currentAction = 0;
                  currentKey = 0;
                  return;
               }

               // Advances one page at a time; the last page sets scrollOffset to the text length
               // and bumps charIndex so the next press reveals up to the end.
               if (this.scrollOffset < this.dialogText.length()) {
                  if (this.scrollOffset + linesPerPage * charsPerLine < this.dialogText.length()) {
                     this.scrollOffset = (short)(this.scrollOffset + linesPerPage * charsPerLine);
                  } else {
                     ++this.charIndex;
                     this.scrollOffset = (short)this.dialogText.length();
                  }

                  this.scrollPos2 = (short)(this.scrollPos2 + linesPerPage * charsPerLine);
                  return;
               }

               // Row-ending actions run only once charIndex equals the full text length.
               if (this.charIndex == this.dialogText.length()) {
                  if (this.subState == 19) {
                     System.out.println(this.currentScene.grid[this.scriptIndex][2]);
                     // Column 2 values 0 or 3 end the whole script: the scene is unloaded, a
                     // SceneView for scene 1 is prepared and the game moves to state 3 with text,
                     // script and movement fields reset, then music 0 plays if music is on.
                     if (this.currentScene.grid[this.scriptIndex][2] == 0 || this.currentScene.grid[this.scriptIndex][2] == 3) {
                        this.subState = 0;
                        this.backgroundImage2 = null;
                        this.releaseScene();
                        this.sceneView = new SceneView();
                        this.sceneView.scene = 1;
                        this.sceneView.previousScene = 1;
                        this.itemPage = 0;
                        this.exitRequested = true;
                        gameState = 3;
                        this.scriptIndex = 0;
                        this.stepDone = false;
                        this.currentScene = null;
                        this.subState = 0;
                        this.scrollPos2 = 0;
                        this.dialogText = null;
                        this.firstLoad = true;
                        busy2 = false;
                        autoMove = true;
                        this.elapsed = 0;
                        if (autoSave) {
                           soundPlayer.playMidi(0);
                           return;
                        }
                     } else if (this.currentScene.grid[this.scriptIndex][2] == 1) {
                        this.subState = 0;
                        ++this.scriptIndex;
                        this.stepDone = false;
                        this.backgroundImage2 = null;
                        this.cameraMode2 = 1;
                        this.cameraDelay = 0;
                        System.gc();
                        waitMillis(10L);
                        this.scrollPos2 = 0;
                        return;
                     }
                  } else {
                     // subState 24 re-shows the controller panel on each press and never advances
                     // the row here.
                     if (this.subState == 24) {
                        AboutText.show(this.controller);
                        return;
                     }

                     // Writes canAdvance into itemCounts[127] as 1 or 0 so later rows can branch
                     // on it.
                     if (this.subState == 14 && this.currentScene.grid[this.scriptIndex][2] == 2) {
                        this.subState = 0;
                        ++this.scriptIndex;
                        this.stepDone = false;
                        this.scrollPos2 = 0;
                        if (this.canAdvance) {
                           this.itemCounts[127] = 1;
                           return;
                        }

                        this.itemCounts[127] = 0;
                        return;
                     }

                     // A failed check aborts the script by jumping scriptIndex to the grid length,
                     // so the next confirm returns to state 7.
                     if (this.subState == 14 && !this.canAdvance) {
                        this.subState = 0;
                        this.scriptIndex = (short)this.currentScene.grid.length;
                        this.stepDone = false;
                        this.scrollPos2 = 0;
                        this.dialogText = null;
                        this.subState = 0;
                        this.firstLoad = true;
                        return;
                     }

                     if (this.subState == 14 && this.currentScene.grid[this.scriptIndex][2] == 0) {
                        this.firstLoad = false;
                     }

                     this.subState = 0;
                     ++this.scriptIndex;
                     this.stepDone = false;
                     this.scrollPos2 = 0;
                     // A dialog stage still attached is unloaded when its row ends.
                     if (this.activeDialog != null) {
                        this.unloadSprite(this.activeDialog);
                        this.activeDialog = null;
                        return;
                     }
                  }
               }
            }
         }
      } else if (gameState == 4) {
         // In state 4 confirm keys go to confirmMenu and key -7 to cancelMenu, only while inBattle
         // is set.
         if (this.inBattle) {
            if (this.isActionKey(-6) || this.isActionKey(8)) {
               this.update();
               return;
            }

            if (this.isActionKey(-7)) {
               this.updateState();
               return;
            }
         }
      } else if (gameState == 9) {
         // State 9 updates the battle screen on every call, independent of keys.
         if (this.battle != null) {
            this.battle.update();
            return;
         }
      } else if (gameState == 2) {
         // Menu overlays are checked in a fixed priority: exit confirmation, then load slots, then
         // equipLockB, dropOpenB and lockedB; the main cursor acts only when none is open.
         if (this.cutsceneStep == 3) {
            if (this.refreshNeeded) {
               if (this.isActionKey(8) || this.isActionKey(-6)) {
                  System.out.println("退 出");
                  this.refreshNeeded = false;
                  this.running = false;
                  return;
               }

               if (this.isActionKey(-7)) {
                  this.refreshNeeded = false;
                  return;
               }
            } else if (this.isQuestPanelOpen) {
               if (!this.isActionKey(8) && !this.isActionKey(-6)) {
                  if (this.isActionKey(-7)) {
                     this.isQuestPanelOpen = false;
                     return;
                  }
               } else if (this.optionEnabled[this.tabIndex - 1]) {
                  appMode = 2;
                  gameState = 5;
                  this.unloadResources();
                  this.isQuestPanelOpen = false;
                  System.gc();
                  waitMillis(20L);
                  return;
               }
            } else if (this.confirmPending) {
               if (this.isActionKey(8) || this.isActionKey(-6)) {
                  this.confirmPending = false;
                  musicIcon = null;
                  return;
               }
            } else if (this.dropOpen) {
               if (this.isActionKey(-7)) {
                  this.dropOpen = false;
                  return;
               }
            } else if (this.locked) {
               if (this.isActionKey(-7)) {
                  this.locked = false;
                  return;
               }
            } else if (this.isActionKey(8) || this.isActionKey(-6)) {
               switch (this.mainMenuCursor) {
                  case 0:
                     // The first confirm shows the controller panel; once it is opened and neither
                     // loading nor playing, the next confirm starts a new game in appMode 1 via
                     // state 5.
                     if (!this.controller.opened && !AboutText.loading && !AboutText.playing) {
                        AboutText.show(this.controller);
                        return;
                     }

                     appMode = 1;
                     gameState = 5;
                     this.tabIndex = 0;
                     this.readMissionHeader((byte)1);
                     // The appMode test follows readMissionHeader, which may change appMode, so
                     // the background is set only if it stayed 1.
                     if (appMode == 1) {
                        this.backgroundImage2 = this.icons[1];
                     }

                     this.unloadResources();
                     System.gc();
                     waitMillis(20L);
                     return;
                  case 1:
                     this.isQuestPanelOpen = true;
                     this.loadMenuImages();
                     return;
                  case 2:
                     this.confirmPending = true;
                     this.loadMenuImages();
                     return;
                  case 3:
                     this.locked = true;
                     this.scrollY = 0;
                     this.loadMenuImages();
                     return;
                  case 4:
                     this.dropOpen = true;
                     this.scrollY = 0;
                     this.loadMenuImages();
                     return;
                  case 5:
                     // Only sets the confirmation flag; the exit itself needs a further confirm in
                     // the overlay branch.
                     this.refreshNeeded = true;
                     break;
                  case 6:
                     try {
                        this.running = false;
                        return;
                     } catch (Exception e) {
                        e.printStackTrace();
                        return;
                     }
                  case 22:
                     return;
                  default:
                     break;
               }
            }
            return;
         }
      } else if (gameState == 1 && (this.itemPage == 60 && AboutText.splashMode == 2 || this.itemPage == 30 && AboutText.splashMode == 1 || AboutText.splashMode == 0)) {
         if (this.isActionKey(-6) || this.isActionKey(8)) {
            // Releases all title images and bubble arrays before loading menu resources, resetting
            // the cache counters and moving to state 2.
            musicIcon = null;
            backgroundImage3 = null;
            iconImages[0] = null;
            iconImages[1] = null;
            iconImages = null;
            this.bubbleX = null;
            this.bubbleY = null;
            this.rowData = null;
            this.colData = null;
            gameState = 2;
            cacheSize = 0;
            cacheOffset = 0;
            this.loadResources();
            this.itemPage = 0;
            System.gc();
            waitMillis(10L);
            return;
         }

         // Key 2 lowers the focused volume by 10, clamped at 0; music reaching 0 while playing
         // stops playback, so from 10 one press silences it.
         if (this.isActionKey(2)) {
            if (optionFocus == 0) {
               soundPlayer.volumeLevel -= 10;
               if (soundPlayer.volumeLevel < 0) {
                  soundPlayer.volumeLevel = 0;
               }

               soundPlayer.applyVolume();
               if (soundPlayer.volumeLevel <= 0 && soundPlayer.playing) {
                  autoSave = false;
                  soundPlayer.stop();
                  return;
               }
            } else if (optionFocus == 1) {
               sfxVolume -= 10;
               if (sfxVolume < 0) {
                  sfxVolume = 0;
                  return;
               }
            }
         } else if (this.isActionKey(5)) {
            // Key 5 raises the focused volume by 10, clamped at 100; raising music from 0 starts
            // track 0 if nothing is playing.
            if (optionFocus == 0) {
               soundPlayer.volumeLevel += 10;
               if (soundPlayer.volumeLevel > 100) {
                  soundPlayer.volumeLevel = 100;
               }

               soundPlayer.applyVolume();
               if (soundPlayer.volumeLevel > 0 && !soundPlayer.playing) {
                  autoSave = true;
                  MusicPlayer.probeMidi();
                  soundPlayer.playMidi(0);
                  return;
               }
            } else if (optionFocus == 1) {
               sfxVolume += 10;
               if (sfxVolume > 100) {
                  sfxVolume = 100;
                  return;
               }
            }
         } else if (this.isActionKey(1) || this.isActionKey(6)) {
            if (optionFocus == 0) {
               optionFocus = 1;
               return;
            }

            if (optionFocus == 1) {
               optionFocus = 0;
            }
         }
      }
   }

    /*
     * Holds the game's shared state: static fields for screen, player, tile map and sound, plus
     * per-session fields for actors, sprites, scripts, units and images. reset tears down one session,
     * clearing every field and releasing the tile map and party units. It then runs garbage
     * collection, pauses briefly, calls loadResources, and sets gameState to 2.
     */

    
    /**
     * baseActor, party and units are dereferenced without null checks, so reset must only run
     * while a session is loaded, or it throws NullPointerException partway through.
     */
    public final void reset() {
        inBattle = false;
        buffer = null;
        refreshNeeded = false;
        battleTurn = 0;
        
        // The actor's target link is cleared before the actor itself is dropped.
        baseActor.stage = null;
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
        playerPath = null;
        cacheList.clear();
        currentTask = null;
        actionsEnabled = false;
        playerId = 0;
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

    /**
     * purchaseDelay is set to 5 when an item that is already bought is chosen. While it is nonzero
     * the system menu's entries do not react, and the next confirm only clears it.
     */
    private byte pendingAction = 0;

    /**
     * Handles the confirm action for whichever screen or menu is currently active.
     */
    private void update() {
        // Flags are tested in priority order and every branch returns, so a pending rollback or
        // finish is handled before any menu even if a menu flag is also set. The rollback removes
        // the snapshot from cacheList and copies its saved event state, scene and player id back
        // over the live values.
        if (dialogOpen) {
            currentTask.done = false;
            this.cacheList.remove(currentTask);
            // The copy lengths come from the live arrays, so each of the snapshot's arrays must be
            // at least as long or arraycopy throws.
            System.arraycopy(currentTask.flagsA, 0, this.switchFlags, 0, this.switchFlags.length);
            System.arraycopy(currentTask.flagsB, 0, completed, 0, completed.length);
            System.arraycopy(currentTask.counts, 0, this.itemCounts, 0, this.itemCounts.length);
            activeId = currentTask.savedScene;
            playerId = currentTask.savedPlayerId;
            if (currentTask != null && currentTask.list != null) {
                // drop every unit recorded in the snapshot's list from the party
                while (0 < currentTask.list.elements.length) {
                    // Elements of snapshot.list are Byte indexes into playerState.units.
                    Byte unitIndex = (Byte) currentTask.list.elements[0];
                    Unit unit = party.units[unitIndex.byteValue()];
                    unit.inParty = false;
                    unit.visible = false;
                    unit.avatar = null;
                    unit.portrait = null;
                    // The animation is unloaded before its reference is nulled, because afterwards
                    // nothing here can reach it.
                    unloadSprite(unit.sprite.animation);
                    unit.sprite.animation = null;
                    party.unitList.remove(unit);
                    currentTask.list.remove(unitIndex);
                }
                currentTask.list = null;
            }
            // Load progress and movement are reset so state 6 starts with the player free to move
            // and the step counter at zero; clearing restoreSnapshot last lets the next call reach
            // the other flags.
            inBattle = false;
            buffer = null;
            battleTurn = 0;
            busy2 = false;
            autoMove = true;
            elapsed = 0;
            gameState = 6;
            difficulty = 0;
            subMode = 0;
            dialogOpen = false;
            return;
        }
        // Finishing first looks for the first party member with a nonzero group. If one exists,
        // the work continues over later confirms with levelUpShown set; otherwise the next state
        // is chosen right away. Example: a party with groups 0, 2, 0 sets levelUpIndex to 1 and
        // turns levelUpShown on.
        if (loaded) {
            loaded = false;
            boolean found = false;
            this.levelUpIndex = 0;
            for (int index = 0; index < party.unitList.elements.length; index++) {
                Unit unit = (Unit) party.unitList.elements[index];
                if (unit.group > 0) {
                    found = true;
                    this.levelUpIndex = (byte) index;
                    break;
                }
            }
            if (found) {
                levelUpShown = true;
                scrollY = 0;
            } else {
                this.levelUpIndex = 0;
                // A nonzero snapshot group picks that encounter and enters state 8 with
                // encounterType 1. Otherwise an already set pendingEncounter also leads to state
                // 8, and with none the game goes to state 7 with encounterType 0.
                if (currentTask.z != 0) {
                    currentScene = scripts[currentTask.z];
                    inBattle = false;
                    buffer = null;
                    battleTurn = 0;
                    gameState = GS_SHOW_MESSAGE;
                    difficulty = 1;
                } else {
                    if (currentScene != null) {
                        inBattle = false;
                        buffer = null;
                        battleTurn = 0;
                        gameState = GS_SHOW_MESSAGE;
                        difficulty = 1;
                    } else {
                        inBattle = false;
                        buffer = null;
                        battleTurn = 0;
                        gameState = GS_FREE_ROAM;
                        difficulty = 0;
                    }
                    // encounterCount is raised and encounterStarted cleared only on the
                    // pendingEncounter route; the snapshot-group route leaves both unchanged.
                    if (gameState == GS_SHOW_MESSAGE) {
                        inBattle = false;
                        buffer = null;
                        battleTurn = 0;
                        scriptIndex++;
                        stepDone = false;
                    }
                }
                // snapshot is dropped only on the route where no group was found; when groups
                // remain, it must survive, because the level-up page reads snapshot.z
                // when it finishes.
                currentTask = null;
            }
            // If the snapshot is still held, only its unit list is emptied and released; the
            // snapshot itself stays for the level-up page.
            if (currentTask != null && currentTask.list != null) {
                currentTask.list.clear();
                currentTask.list = null;
            }
            return;
        }
        // Each confirm handles one unit: the unit at levelUpIndex has its group and name cleared,
        // then the scan moves on to the next unit with a nonzero group. Example with four members
        // and groups at positions 1 and 3: the first confirm clears 1 and finds 3; the second
        // clears 3, finds none, sets levelUpIndex to 4 and finishes.
        if (levelUpShown) {
            Unit unit = (Unit) party.unitList.elements[this.levelUpIndex];
            unit.group = 0;
            unit.name = "";
            this.levelUpIndex++;
            boolean found = false;
            for (int index = this.levelUpIndex; index < party.unitList.elements.length; index++) {
                Unit next = (Unit) party.unitList.elements[index];
                if (next.group > 0) {
                    found = true;
                    this.levelUpIndex = (byte) index;
                    break;
                }
            }
            if (!found) {
                // Setting levelUpIndex to the party size makes the finishing test just below
                // succeed.
                this.levelUpIndex = (byte) party.unitList.elements.length;
            }
            // Routing matches a direct finish, except that the state-7 route here does not set
            // encounterType.
            if (this.levelUpIndex >= party.unitList.elements.length) {
                this.levelUpIndex = 0;
                levelUpShown = false;
                if (currentTask.z != 0) {
                    currentScene = scripts[currentTask.z];
                    inBattle = false;
                    buffer = null;
                    battleTurn = 0;
                    gameState = GS_SHOW_MESSAGE;
                    difficulty = 1;
                } else {
                    if (currentScene != null) {
                        inBattle = false;
                        buffer = null;
                        battleTurn = 0;
                        gameState = GS_SHOW_MESSAGE;
                        difficulty = 1;
                    } else {
                        inBattle = false;
                        buffer = null;
                        battleTurn = 0;
                        gameState = GS_FREE_ROAM;
                    }
                    if (gameState == GS_SHOW_MESSAGE) {
                        inBattle = false;
                        buffer = null;
                        battleTurn = 0;
                        scriptIndex++;
                        stepDone = false;
                    }
                }
                currentTask = null;
            }
            return;
        }
        // With the system menu open, a confirm picks an entry unless the exit step or a purchase
        // notice is active; those two cases are handled after the entry switch.
        if (inListMenu) {
            if (!refreshNeeded && pendingAction == 0) {
                // Without billing the menu has six entries, 0 to 5. With billing, three purchase
                // entries come first and every other entry moves up by three, so help goes from 1
                // to 3 and exit from 5 to 7.
                if (AboutText.billingDisabled) {
                    switch (menuCursor) {
                        case 0:
                            inBattle = false;
                            buffer = null;
                            battleTurn = 0;
                            inListMenu = false;
                            gameState = GS_FREE_ROAM;
                            return;
                        case 1:
                            confirmPending = true;
                            inListMenu = false;
                            return;
                        case 2:
                            locked = true;
                            scrollY = 0;
                            inListMenu = false;
                            return;
                        case 3:
                            archiveShown = true;
                            inListMenu = false;
                            return;
                        case 4:
                            isQuestPanelOpen = true;
                            inListMenu = false;
                            return;
                        case 5:
                            // Choosing exit only arms exitToTitle; the menu stays open and the
                            // next confirm performs the exit below.
                            refreshNeeded = true;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // with purchases enabled the first three entries are purchase items
                switch (menuCursor) {
                    case 0:
                        // An item already purchased is not bought again; instead purchaseDelay
                        // starts a notice. unlockPurchase is offered without checking purchased.
                        if (!shopMenu.opened) {
                            AboutText.show(shopMenu);
                            return;
                        }
                        pendingAction = 5;
                        return;
                    case 1:
                        if (!smsPanel.opened) {
                            AboutText.show(smsPanel);
                            return;
                        }
                        pendingAction = 5;
                        return;
                    case 2:
                        AboutText.show(bagMenu);
                        return;
                    case 3:
                        confirmPending = true;
                        inListMenu = false;
                        return;
                    case 4:
                        locked = true;
                        scrollY = 0;
                        inListMenu = false;
                        return;
                    case 5:
                        archiveShown = true;
                        inListMenu = false;
                        return;
                    case 6:
                        isQuestPanelOpen = true;
                        inListMenu = false;
                        return;
                    case 7:
                        refreshNeeded = true;
                        break;
                    default:
                        break;
                }
                return;
            }
            // On the second confirm, cleanup and reset tear down the running game, sound 0 plays
            // when soundOn is set, and gameState 2 takes over.
            if (refreshNeeded) {
                inBattle = false;
                buffer = null;
                refreshNeeded = false;
                battleTurn = 0;
                releaseResources2();
                reset();
                if (autoSave) {
                    soundPlayer.playMidi(0);
                }
                gameState = 2;
                inListMenu = false;
                return;
            }
            // Any confirm while the purchase notice is showing only clears it.
            if (pendingAction > 0) {
                pendingAction = 0;
                return;
            }
        } else {
            // When mainMenuConfirm is set, menuIndex selects a sub-screen, and each case clears
            // mainMenuConfirm before opening it.
            if (exiting) {
                int length = party.unitList.elements.length;
                switch (tabIndex2) {
                    case 0:
                        inQuestPanel = true;
                        exiting = false;
                        unitCursor = 0;
                        firstHeroIndex = 0;
                        // Member lists show at most three rows: a party of 2 shows 2, and a party
                        // of 5 shows 3 starting at memberTop 0.
                        if (length < 3) {
                            listCount = (byte) length;
                            return;
                        }
                        listCount = 3;
                        return;
                    case 1:
                        equipOpen = true;
                        exiting = false;
                        unitCursor = 0;
                        firstHeroIndex = 0;
                        if (length < 3) {
                            listCount = (byte) length;
                        } else {
                            listCount = 3;
                        }
                        scrollOffset2 = -3;
                        return;
                    case 2:
                        inItemGrid = true;
                        exiting = false;
                        // Starting at -1 means a confirm in the bag does nothing until an item is
                        // selected.
                        selectedItem = -1;
                        cursorPart = -1;
                        bagPageA = true;
                        confirmFlag = false;
                        scrollOffset2 = -3;
                        return;
                    case 3:
                        inShopPanel = true;
                        exiting = false;
                        unitCursor = 0;
                        firstHeroIndex = 0;
                        if (length < 3) {
                            listCount = (byte) length;
                        } else {
                            listCount = 3;
                        }
                        scrollOffset2 = -3;
                        return;
                    case 4:
                        {
                            inItemPanel = true;
                            exiting = false;
                            listMode = 0;
                            aiState = 0;
                            actionIndex = 0;
                            bagWindowStart = 0;
                            bagWindowEnd = 0;
                            deathTimer = 0;
                            backScroll = 0;
                            // The quest lists are rebuilt from cacheList each time the menu opens:
                            // type 0 entries go to mainEntries, type 1 to sideEntries, and other
                            // types are left out.
                            int count = this.cacheList.elements.length;
                            if (count > 0) {
                                this.activeList = new ObjectList();
                                this.backRow = new ObjectList();
                                for (int index = 0; index < count; index++) {
                                    Snapshot entry = (Snapshot) this.cacheList.elements[index];
                                    if (entry.priority == 0) {
                                        this.activeList.add(entry);
                                    } else if (entry.priority == 1) {
                                        this.backRow.add(entry);
                                    }
                                }
                                // Each window shows five rows, scrolled to the end. With 8 main
                                // entries, mainLast is 7, mainFirstVisible 3 and mainVisibleEnd 8,
                                // which covers entries 3 to 7; with 3 entries the window runs from
                                // 0 to 3. With none, mainVisibleEnd is 0, which keeps the detail
                                // view shut.
                                byte mainCount = (byte) this.activeList.elements.length;
                                aiState = (byte) (mainCount - 1);
                                if (mainCount <= 5) {
                                    bagWindowEnd = mainCount;
                                } else {
                                    bagWindowStart = (byte) (aiState - 4);
                                    bagWindowEnd = (byte) (aiState + 1);
                                }
                                byte sideCount = (byte) this.backRow.elements.length;
                                actionIndex = (byte) (sideCount - 1);
                                if (sideCount <= 5) {
                                    backScroll = sideCount;
                                    break;
                                }
                                deathTimer = (byte) (actionIndex - 4);
                                backScroll = (byte) (actionIndex + 1);
                                return;
                            }
                            // An empty cacheList leaves every window value at zero, so the detail
                            // view cannot open from either tab.
                            break;
                        }
                    case 5:
                        inTreeMode = true;
                        exiting = false;
                        // The map view starts with its cursor on the current node and opens node 0
                        // through openMapNode.
                        this.currentMap = actX;
                        originX = 0;
                        originY = 0;
                        loadMap(0);
                        return;
                    case 6:
                        inListMenu = true;
                        exiting = false;
                        break;
                    default:
                        break;
                }
                return;
            }
            // The sequence of writes below defines the record layout, so adding, removing or
            // reordering a field changes the format of every saved slot. The leading true marks
            // the record as used.
            if (archiveShown) {
                byte slot = tabIndex;
                try {
                    RecordStore store = RecordStore.openRecordStore("S5-RPG-1", true);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(stream);
                    out.writeBoolean(true);
                    // The slot list arrays are updated before the record is stored, so they
                    // already show the new values while the write is still in progress.
                    this.optionEnabled[slot - 1] = true;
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
                    this.choiceTexts[slot - 1] = saveTime;
                    out.writeUTF(saveTime);
                    // The level of roster[0] is written right after the time and also kept in
                    // slotLevels; roster[0] must be a Hero or the cast fails.
                    byte level = this.party.units[0].level;
                    System.out.println(new StringBuffer().append("MateLeve:").append(level).toString());
                    this.slotLevels[slot - 1] = level;
                    out.writeByte(level);
                    // writeSlotData adds its own part of the record here, between the level and
                    // agility.
                    this.writeThumbnail(out, slot);
                    out.writeByte(this.activeId);
                    out.writeByte(playerId);
                    out.writeByte(this.chapter);
                    // The player's position follows: area and map ids, x and y as shorts, then
                    // direction and frame.
                    out.writeByte(player.row);
                    out.writeByte(player.col);
                    out.writeShort(player.pixelX);
                    out.writeShort(player.pixelY);
                    out.writeByte(player.animFrame);
                    out.writeByte(player.mirror);
                    for (int index = 0; index < this.switchFlags.length; index++) {
                        out.writeBoolean(this.switchFlags[index]);
                    }
                    for (int index = 0; index < this.completed.length; index++) {
                        out.writeBoolean(this.completed[index]);
                    }
                    for (int index = 0; index < this.itemCounts.length; index++) {
                        out.writeByte(this.itemCounts[index]);
                    }
                    // writeByte keeps only the low eight bits, so every list written with a byte
                    // count must stay under 256 entries. Each snapshot then writes its id, both
                    // state flags, stage, progress and giver.
                    out.writeByte(this.cacheList.elements.length);
                    for (int index = 0; index < this.cacheList.elements.length; index++) {
                        Snapshot entry = (Snapshot) this.cacheList.elements[index];
                        out.writeByte(entry.type);
                        out.writeBoolean(entry.paused);
                        out.writeBoolean(entry.done);
                        out.writeInt(entry.timer);
                        out.writeByte(entry.index);
                        out.writeByte(entry.progress);
                        // Only an entry that is not completed, is done and has a nonzero stage writes
                        // the extra block, as loadGame reads it: its unit list (count 0 when
                        // there is none), saved pixel position, row, col, pose, mirror, scene and
                        // player id, and its own
                        // copies of the three event arrays.
                        if (!entry.paused && entry.done && entry.timer != 0) {
                            if (entry.list != null) {
                                int length = entry.list.elements.length;
                                out.writeByte(length);
                                for (int k = 0; k < length; k++) {
                                    out.writeByte(((Byte) entry.list.elements[k]).byteValue());
                                }
                            } else {
                                out.writeByte(0);
                            }
                            out.writeShort(entry.savedPixelX);
                            out.writeShort(entry.savedPixelY);
                            out.writeByte(entry.savedRow);
                            out.writeByte(entry.savedCol);
                            out.writeByte(entry.savedPose);
                            out.writeByte(entry.savedMirror);
                            out.writeByte(entry.savedScene);
                            out.writeByte(entry.savedPlayerId);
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
                    out.writeByte(this.party.units.length);
                    for (int index = 0; index < this.party.units.length; index++) {
                        Unit unit = this.party.units[index];
                        out.writeByte(unit.roleId);
                        out.writeUTF(unit.nameText);
                        out.writeByte(unit.spriteIndex);
                        out.writeByte(unit.itemId);
                        out.writeUTF(unit.descText);
                        out.writeByte(unit.level);
                        out.writeShort(unit.attackMin);
                        out.writeShort(unit.attackMax);
                        out.writeShort(unit.attack);
                        out.writeShort(unit.defense);
                        out.writeShort(unit.agility);
                        out.writeShort(unit.evade);
                        out.writeShort(unit.critical);
                        out.writeShort(unit.maxMp);
                        out.writeShort(unit.exp);
                        out.writeShort(unit.gold);
                        out.writeShort(unit.maxLife);
                        out.writeShort(unit.rank);
                        out.writeShort(unit.stamina);
                        out.writeShort(unit.spirit);
                        out.writeUTF(unit.title);
                        out.writeByte(unit.status);
                        out.writeByte(unit.element);
                        // skills, equipment and statusEffects are each written with their length
                        // in front.
                        out.writeByte(unit.skillIds == null ? 0 : unit.skillIds.length);
                        for (int k = 0; unit.skillIds != null && k < unit.skillIds.length; k++) {
                            out.writeByte(unit.skillIds[k]);
                        }
                        out.writeShort(unit.maxMagic);
                        out.writeShort(unit.posY);
                        out.writeShort(unit.speed);
                        out.writeInt(unit.experience);
                        out.writeInt(unit.nextExperience);
                        out.writeShort(unit.score);
                        out.writeShort(unit.hits);
                        out.writeShort(unit.kills);
                        out.writeShort(unit.deaths);
                        out.writeShort(unit.combo);
                        out.writeByte(unit.attribute);
                        out.writeShort(unit.life);
                        out.writeShort(unit.lifeBar);
                        out.writeShort(unit.magic);
                        out.writeShort(unit.magicBar);
                        out.writeShort(unit.attackMinGrowth);
                        out.writeShort(unit.attackMaxGrowth);
                        out.writeShort(unit.width);
                        out.writeShort(unit.height);
                        out.writeShort(unit.frame);
                        out.writeShort(unit.direction);
                        out.writeShort(unit.stage);
                        out.writeShort(unit.lifeGrowth);
                        out.writeShort(unit.magicGrowth);
                        out.writeShort(unit.state);
                        out.writeBoolean(unit.inParty);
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
                        out.writeByte(unit.animData == null ? 0 : unit.animData.length);
                        for (int k = 0; unit.animData != null && k < unit.animData.length; k++) {
                            out.writeByte(unit.animData[k]);
                        }
                    }
                    // Unit.goodsList and Unit.goodsCounts are parallel lists, so the item at index i is
                    // written as its id followed by the count at index i; key items use the same
                    // pairing.
                    out.writeByte(Unit.goodsList.elements.length);
                    for (int index = 0; index < Unit.goodsList.elements.length; index++) {
                        out.writeByte(((Item) Unit.goodsList.elements[index]).id);
                        out.writeByte(((Byte) Unit.goodsCounts.elements[index]).byteValue());
                    }
                    out.writeByte(Unit.armsList.elements.length);
                    for (int index = 0; index < Unit.armsList.elements.length; index++) {
                        out.writeByte(((Equipment) Unit.armsList.elements[index]).id);
                        out.writeByte(((Byte) Unit.armsCounts.elements[index]).byteValue());
                    }
                    out.writeUTF(this.curLabel);
                    out.writeInt(this.gold);
                    out.writeBoolean(soundOn);
                    out.writeByte(this.bonusB);
                    out.writeByte(bonusA);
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
            } else if (isQuestPanelOpen) {
                // Loading goes ahead only for a used slot: cleanup runs and state 5 takes over. On
                // an empty slot loadPending stays set and the confirm does nothing.
                if (optionEnabled[tabIndex - 1]) {
                    isQuestPanelOpen = false;
                    releaseResources2();
                    inBattle = false;
                    buffer = null;
                    battleTurn = 0;
                    appMode = 2;
                    gameState = 5;
                    return;
                }
            } else {
                // The equip screen has two steps: a confirm on the member list switches to
                // equipSelecting and builds the candidates with buildEquipList.
                if (equipOpen) {
                    equipOpen = false;
                    equipDone = true;
                    refreshFilteredList();
                    return;
                }
                if (equipDone) {
                    if (this.activeSkills.elements.length > 0) {
                        // With candidates present and no message showing, canEquip decides. If it
                        // returns true, a window of up to five rows opens from the top (7
                        // candidates show 5, 3 show 3) and the list is rebuilt; if false,
                        // equipDenied is raised. The next confirm clears whichever message is up.
                        if (!battleReady && !battleStarted) {
                            if (tryAttack()) {
                                firstVisibleSlot = 0;
                                if (this.activeSkills.elements.length > 5) {
                                    pageEnd = 5;
                                } else {
                                    pageEnd = (byte) this.activeSkills.elements.length;
                                }
                                cursor = 0;
                                scrollOffset2 = -3;
                                refreshFilteredList();
                                battleReady = true;
                                return;
                            }
                            battleStarted = true;
                            return;
                        }
                        if (battleReady) {
                            battleReady = false;
                        }
                        if (battleStarted) {
                            battleStarted = false;
                            return;
                        }
                    } else {
                        if (battleReady) {
                            battleReady = false;
                        }
                        if (battleStarted) {
                            battleStarted = false;
                            return;
                        }
                    }
                } else {
                    if (inShopPanel) {
                        // Without a prompt the confirm goes to updateTeamMenu. With a prompt
                        // showing, a finished team change closes the screen back to the main menu
                        // and resets the prompt state; otherwise the prompt is simply dismissed.
                        if (!actionDone) {
                            checkTeamSetup();
                            return;
                        }
                        if (confirmAnswer) {
                            inShopPanel = false;
                            exiting = true;
                            bagLoaded = false;
                            actionDone = false;
                            confirmAnswer = false;
                            errorText = "";
                            return;
                        }
                        actionDone = false;
                        return;
                    }
                    if (inItemPanel) {
                        // Details open only for the active tab (0 main, 1 side) and only when that
                        // tab's window has rows.
                        if (listMode == 0) {
                            if (bagWindowEnd > 0) {
                                pendingTeamEdit = true;
                                scrollY = 0;
                                inItemPanel = false;
                                return;
                            }
                        } else if (listMode == 1 && backScroll > 0) {
                            pendingTeamEdit = true;
                            scrollY = 0;
                            inItemPanel = false;
                            return;
                        }
                    } else if (inTreeMode) {
                        // A confirm while the locked notice is showing only clears it.
                        if (mapTransitionDone) {
                            mapTransitionDone = false;
                            return;
                        }
                        // Only rows whose column 4 is 0 respond. A row beyond unlockedNodes shows
                        // the locked notice. A positive column 6 is passed to openMapNode; when
                        // that value minus one equals currentMapNode the cursor moves to
                        // returnMapNode, otherwise to 0. Example: column 6 of 4 with
                        // currentMapNode 3 calls openMapNode(4) with the cursor on returnMapNode.
                        if (mapLinks[this.currentMap][4] == 0) {
                            if (this.currentMap > maxLevel) {
                                mapTransitionDone = true;
                                return;
                            }
                            if (mapLinks[this.currentMap][6] > 0) {
                                // previousMapNode records the row being left, and node keeps it
                                // because mapCursor changes before openMapNode is called.
                                fromIndex = this.currentMap;
                                byte node = this.currentMap;
                                if (mapLinks[node][6] - 1 == actX) {
                                    this.currentMap = actY;
                                } else {
                                    this.currentMap = 0;
                                }
                                loadMap(mapLinks[node][6]);
                                return;
                            }
                        }
                    } else if (inItemGrid) {
                        if (bagPageA) {
                            if (busy) {
                                busy = false;
                                return;
                            }
                            if (selectedItem >= 0 && selectedItem < Unit.goodsList.elements.length) {
                                Item item = (Item) Unit.goodsList.elements[selectedItem];
                                // An item counts as usable only if it restores HP or MP by an
                                // amount or a rate, or revives; anything else raises the
                                // itemUnusable notice instead of opening target selection.
                                if (item.lifeBonus <= 0 && item.magicBonus <= 0 && item.lifePercent <= 0
                                        && item.magicPercent <= 0 && !item.revives) {
                                    busy = true;
                                    return;
                                }
                                // The bag closes and target selection opens with a member window
                                // of up to three rows.
                                inItemGrid = false;
                                applyingItem = true;
                                usedItem = item;
                                confirmed = false;
                                unitCursor = 0;
                                firstHeroIndex = 0;
                                int length = party.unitList.elements.length;
                                if (length < 3) {
                                    listCount = (byte) length;
                                } else {
                                    listCount = 3;
                                }
                                scrollOffset2 = -3;
                            }
                        }
                    } else {
                        if (applyingItem) {
                            // After an item has been used, the next confirm returns to the bag
                            // list with nothing selected.
                            if (confirmed) {
                                confirmed = false;
                                applyingItem = false;
                                inItemGrid = true;
                                bagPageA = true;
                                selectedItem = -1;
                                return;
                            }
                            // The item is read before its entry may be removed, so it can still be
                            // applied after the stack runs out. The count drops by one: 3 becomes
                            // 2 and is stored back, while 1 becomes 0 and removes both the item
                            // and its count at the same index, keeping the two lists aligned.
                            Item item = (Item) Unit.goodsList.elements[selectedItem];
                            byte remaining = (byte) (((Byte) Unit.goodsCounts.elements[selectedItem]).byteValue() - 1);
                            if (remaining <= 0) {
                                Unit.goodsList.removeAt(selectedItem);
                                Unit.goodsCounts.removeAt(selectedItem);
                            } else {
                                Unit.goodsCounts.set(selectedItem, new Byte(remaining));
                            }
                            // target type 2 affects the whole party
                            if (item.range == 2) {
                                for (int index = 0; index < party.unitList.elements.length; index++) {
                                    applyItemEffect((Unit) party.unitList.elements[index], item);
                                }
                            } else {
                                // Otherwise only the member at memberIndex receives the item.
                                applyItemEffect((Unit) party.unitList.elements[unitCursor], item);
                            }
                            // itemUsed makes the next confirm return to the bag rather than use
                            // the item again.
                            confirmed = true;
                            return;
                        }
                        // Closing help drops helpImage and reopens the system menu that led to it.
                        if (confirmPending) {
                            confirmPending = false;
                            musicIcon = null;
                            inListMenu = true;
                        }
                    }
                }
            }
        }
    }

    /*
     * Drives a game screen's menus: volume options, party selection, a node map of locations,
     * equipping items from a shared bag, and the back key that closes panels. Each open panel is one
     * boolean flag, and updateState clears the innermost set flag to step back one level. Static
     * fields hold screen size, game state and volumes, and other parts of the program read them. The
     * party list and bag are the parallel lists in StageLoader and Unit. Map arrays are filled by
     * loadMap and must exist before updateState reads mapLinks in tree mode.
     */

	// Option screen: left/right change the focused volume, up/down switch focus
	private static void handleKeys() {
		// Both volumes move in steps of 10 and are clamped to 0..100; for example 5 minus 10 gives
		// -5, which is stored as 0.
		if (GameCanvas.isActionKey(Canvas.LEFT)) {
			if (GameCanvas.optionFocus == 0) {
				GameCanvas.soundPlayer.volumeLevel -= 10;
				if (GameCanvas.soundPlayer.volumeLevel < 0) {
					GameCanvas.soundPlayer.volumeLevel = 0;
				}
				GameCanvas.soundPlayer.applyVolume();
				// When music reaches zero while it plays, playback stops and autoSave is cleared
				// so the muted choice persists.
				if (GameCanvas.soundPlayer.volumeLevel <= 0) {
					if (GameCanvas.soundPlayer.playing) {
						GameCanvas.autoSave = false;
						GameCanvas.soundPlayer.stop();
						return;
					}
				}
			} else {
				if (GameCanvas.optionFocus == 1) {
					if ((GameCanvas.sfxVolume -= 10) < 0) {
						GameCanvas.sfxVolume = 0;
					}
				}
			}
		} else {
			if (GameCanvas.isActionKey(Canvas.RIGHT)) {
				if (GameCanvas.optionFocus == 0) {
					GameCanvas.soundPlayer.volumeLevel += 10;
					if (GameCanvas.soundPlayer.volumeLevel > 100) {
						GameCanvas.soundPlayer.volumeLevel = 100;
					}
					GameCanvas.soundPlayer.applyVolume();
					// Raising music from zero restarts it: gameState 2 plays track 0, gameState 4
					// resumes currentMusicId, and other states stay silent.
					if (GameCanvas.soundPlayer.volumeLevel > 0) {
						if (!GameCanvas.soundPlayer.playing) {
							GameCanvas.autoSave = true;
							MusicPlayer.probeMidi();
							if (GameCanvas.gameState == 2) {
								GameCanvas.soundPlayer.playMidi(0);
								return;
							} else {
								if (GameCanvas.gameState == 4) {
									GameCanvas.soundPlayer.playMidi(GameCanvas.currentMusicId);
									return;
								}
							}
						}
					}
				} else {
					if (GameCanvas.optionFocus == 1) {
						if ((GameCanvas.sfxVolume += 10) > 100) {
							GameCanvas.sfxVolume = 100;
						}
					}
				}
			} else {
				// Up and down have the same effect, toggling focus between music (0) and effects
				// (1).
				if (!GameCanvas.isActionKey(Canvas.UP)) {
					if (!GameCanvas.isActionKey(Canvas.DOWN)) {
						return;
					}
				}
				if (GameCanvas.optionFocus == 0) {
					GameCanvas.optionFocus = 1;
					return;
				}
				if (GameCanvas.optionFocus == 1) {
					GameCanvas.optionFocus = 0;
				}
			}
		}
	}

	// Toggles the selected unit in or out of the party (at most three members)
	private void checkTeamSetup() {
		// confirmAnswer is reset on each call, so it reports only this toggle's result.
		this.confirmAnswer = false;
		final Unit unit = (Unit) this.party.unitList.elements[this.unitCursor];
		boolean flag;
		if ((flag = unit.visible)) {
			// A member whose roleId is 0 cannot be removed; the others are dropped by storing
			// false below.
			if (unit.roleId == 0) {
				this.actionDone = true;
				this.errorText = "此主角不能离队伍！";
			} else {
				flag = false;
			}
		} else {
			int count;
			count = 0;
			for (int i = 0; i < this.party.unitList.elements.length; i++) {
				final Unit member = (Unit) this.party.unitList.elements[i];
				if (member.inParty && member.visible) {
					count++;
				}
			}
			// Adding is allowed only below three members. Example: four units with two in the
			// party gives count 3 after adding, so the three-member check reports success.
			if (count < 3) {
				flag = true;
				count++;
				if (count == this.party.unitList.elements.length) {
					this.confirmAnswer = true;
					this.actionDone = true;
					this.errorText = "队伍人数设置成功！";
				}
			}
			// This also fires when three were already in the party; flag stays false then, so the
			// unit is not added but success is still reported.
			if (this.party.unitList.elements.length >= 3
					&& count == 3) {
				this.confirmAnswer = true;
				this.actionDone = true;
				this.errorText = "队伍人数设置成功！";
			}
		}
		unit.visible = flag;
	}

	private void checkTeamCount() {
		int count;
		count = 0;
		for (int i = 0; i < this.party.unitList.elements.length; i++) {
			final Unit member = (Unit) this.party.unitList.elements[i];
			if (member.inParty && member.visible) {
				count++;
			}
		}
		// Success needs either every unit in the party when there are at most three, or exactly
		// three members when there are more.
		if (
				count <= 3
						&& count == this.party.unitList.elements.length
				) {
			this.confirmAnswer = true;
			this.actionDone = true;
			this.errorText = "队伍人数设置成功！";
		}
		if (this.party.unitList.elements.length >= 3
				&& count == 3) {
			this.confirmAnswer = true;
			this.actionDone = true;
			this.errorText = "队伍人数设置成功！";
		}
	}

	private void selectPrevUnit() {
		// Moving above the first visible row scrolls the window up by one before the cursor moves.
		if (this.unitCursor == this.firstHeroIndex) {
			this.firstHeroIndex--;
			this.listCount--;
		}
		this.unitCursor--;
		// Wraps to the last unit. Example with five units: index -1 becomes 4, the window starts
		// at 2 and listCount is 5, so rows 2-4 show.
		if (this.unitCursor < 0) {
			this.unitCursor
					= (byte) (
					this.party.unitList.elements.length - 1
			);
			if (this.party.unitList.elements.length > 3) {
				this.firstHeroIndex
						= (byte) (this.unitCursor - 2);
			} else {
				this.firstHeroIndex = 0;
			}
			this.listCount
					= (byte) this.party.unitList.elements.length;
		}
	}

	private void selectNextUnit() {
		// Moving past the last visible row scrolls the window down one row.
		if (this.unitCursor == this.listCount - 1) {
			this.firstHeroIndex++;
			this.listCount++;
		}
		this.unitCursor++;
		if (
				this.unitCursor
						>= this.party.unitList.elements.length
				) {
			// Wrapping to the first unit resets the window to the first min(3, length) rows.
			this.unitCursor = 0;
			this.firstHeroIndex = 0;
			if (this.party.unitList.elements.length < 3) {
				this.listCount
						= (byte) this.party.unitList.elements.length;
			} else {
				this.listCount = 3;
			}
		}
	}

	// Reads a map file and lays out its nodes from the links: 0 above, 1 below, 2 left, 3 right
	private void loadMap(final int index) {
		final DataInputStream inputStream;
		inputStream
				= new DataInputStream(
				"".getClass()
						.getResourceAsStream('/' + "mapInfo" + '_' + "bin" + '_' + index + ".data"
								)
				);
		this.loadedMap = (byte) index;
		try {
			// Layout: node 0 sits at (10,10), and each link places a node that is still unplaced
			// relative to the node that names it.
			final byte count = inputStream.readByte();
			this.locationNames = new String[count];
			this.mapLinks = new byte[count][7];
			this.nodeX = new int[count];
			this.nodeY = new int[count];
			this.nodeX[0] = 10;
			this.nodeY[0] = 10;
			final ObjectList startXs = new ObjectList();
			final ObjectList startYs = new ObjectList();
			final ObjectList endXs = new ObjectList();
			final ObjectList endYs = new ObjectList();
			for (int node = 0; node < count; node++) {
				this.locationNames[node] = inputStream.readUTF();
				for (int link = 0; link < 7; link++) {
					this.mapLinks[node][link] = inputStream.readByte();
					// The tests run after every link byte is read, but the zero-coordinate guard
					// places each target only once, so the first link that reaches a node sets its
					// position.
					if (this.mapLinks[node][0] != 0
							&& this.nodeY[this.mapLinks[node][0] - 1] == 0) {
						final int x = this.nodeX[node];
						// Up and down neighbours sit three line heights away, and their connector
						// runs vertically from the horizontal middle of this node's name.
						final int y = this.nodeY[node] - GameCanvas.lineHeight * 3;
						this.nodeY[this.mapLinks[node][0] - 1] = y;
						this.nodeX[this.mapLinks[node][0] - 1] = x;
						final int halfWidth = this.locationNames[node].length() * GameCanvas.charWidth >> 1;
						startXs.add(new Integer(x + halfWidth));
						startYs.add(new Integer(this.nodeY[node]));
						endXs.add(new Integer(x + halfWidth));
						endYs.add(new Integer(y + GameCanvas.lineHeight));
					}
					if (this.mapLinks[node][1] != 0
							&& this.nodeY[this.mapLinks[node][1] - 1] == 0) {
						final int x = this.nodeX[node];
						final int y = this.nodeY[node] + GameCanvas.lineHeight * 3;
						this.nodeY[this.mapLinks[node][1] - 1] = y;
						this.nodeX[this.mapLinks[node][1] - 1] = x;
						final int halfWidth = this.locationNames[node].length() * GameCanvas.charWidth >> 1;
						startXs.add(new Integer(x + halfWidth));
						startYs.add(new Integer(this.nodeY[node] + GameCanvas.lineHeight));
						endXs.add(new Integer(x + halfWidth));
						endYs.add(new Integer(y));
					}
					if (this.mapLinks[node][2] != 0
							&& this.nodeX[this.mapLinks[node][2] - 1] == 0) {
						// Left and right neighbours sit six glyph widths away, and their connector
						// runs horizontally at half the line height.
						final int x = this.nodeX[node] - GameCanvas.charWidth * 6;
						final int y = this.nodeY[node];
						this.nodeX[this.mapLinks[node][2] - 1] = x;
						this.nodeY[this.mapLinks[node][2] - 1] = y;
						startXs.add(new Integer(this.nodeX[node]));
						startYs.add(new Integer(this.nodeY[node] + (GameCanvas.lineHeight >> 1)));
						endXs.add(new Integer(x));
						endYs.add(new Integer(this.nodeY[node] + (GameCanvas.lineHeight >> 1)));
					}
					if (this.mapLinks[node][3] != 0
							&& this.nodeX[this.mapLinks[node][3] - 1] == 0) {
						final int x = this.nodeX[node] + GameCanvas.charWidth * 6;
						final int y = this.nodeY[node];
						this.nodeX[this.mapLinks[node][3] - 1] = x;
						this.nodeY[this.mapLinks[node][3] - 1] = y;
						startXs.add(new Integer(this.nodeX[node]));
						startYs.add(new Integer(this.nodeY[node] + (GameCanvas.lineHeight >> 1)));
						endXs.add(new Integer(x));
						endYs.add(new Integer(this.nodeY[node] + (GameCanvas.lineHeight >> 1)));
					}
				}
			}
			inputStream.close();
			// Centering uses currentMap as a node index into the arrays just built.
			this.centerViewOnSelected();
			// The temporary lists are copied into int arrays and then cleared to free the boxed
			// values.
			final byte lineCount = (byte) startXs.elements.length;
			this.lineStartX = new int[lineCount];
			this.lineStartY = new int[lineCount];
			this.labelX = new int[lineCount];
			this.partTotals = new int[lineCount];
			for (int i = 0; i < lineCount; i++) {
				this.lineStartX[i] = ((Integer) startXs.elements[i]).intValue();
				this.lineStartY[i] = ((Integer) startYs.elements[i]).intValue();
				this.labelX[i] = ((Integer) endXs.elements[i]).intValue();
				this.partTotals[i] = ((Integer) endYs.elements[i]).intValue();
			}
			startXs.clear();
			startYs.clear();
			endXs.clear();
			endYs.clear();
		} catch (final IOException ex) {
		}
	}

	private void centerViewOnSelected() {
		// The selected node is shifted to half the screen size minus 30. Example: width 320 gives
		// 130, so nodeX 200 gives originX -70 and nodeX 100 gives 30.
		this.originX = 0;
		this.originY = 0;
		if (
				this.nodeX[this.currentMap] > (GameCanvas.screenWidth >> 1) - 30
				) {
			this.originX = -(this.nodeX[this.currentMap] 
					- ((GameCanvas.screenWidth >> 1) - 30));
		} else {
			if (
					this.nodeX[this.currentMap] < (GameCanvas.screenWidth >> 1) - 30
					) {
				this.originX = (GameCanvas.screenWidth >> 1) - 30 
						- this.nodeX[this.currentMap];
			}
		}
		if (
				this.nodeY[this.currentMap] > (GameCanvas.screenHeight >> 1) - 30
				) {
			this.originY = -(this.nodeY[this.currentMap] 
					- ((GameCanvas.screenHeight >> 1) - 30));
		} else {
			if (
					this.nodeY[this.currentMap] < (GameCanvas.screenHeight >> 1) - 30
					) {
				this.originY = (GameCanvas.screenHeight >> 1) - 30 
						- this.nodeY[this.currentMap];
			}
		}
	}

	// Equips the selected bag piece on the selected unit's slot
	private boolean tryAttack() {
		final Unit unit = (Unit) this.party.unitList.elements[this.unitCursor];
		final Equipment equipment = unit.equipment[this.equipCursor];
		// cursor is the visible bag row; activeSkills turns it into the index shared by armsList
		// and armsCounts.
		final byte bagIndex = ((Byte) this.activeSkills.elements[this.cursor]).byteValue();
		final Equipment equipment2 = (Equipment) Unit.armsList.elements[bagIndex];
		if (equipment != null) {
			// Replacing a piece needs the same weaponType and itemType as the piece already in the
			// slot.
			if (
					equipment.slotIndex == equipment2.slotIndex
							&& equipment.tier == equipment2.tier
					) {
				// armsCounts stores how many of each bag piece remain; a stored count of 0 gives
				// -1 and the equip is refused.
				final byte remaining = (byte) (((Byte) Unit.armsCounts.elements[bagIndex]).byteValue() - 1);
				if (remaining >= 0) {
					unit.equipment[this.equipCursor] = equipment2;
					// When the last copy is used, both parallel entries are removed and the bag
					// view is rebuilt with the cursor back on the first page of up to five rows.
					if (remaining == 0) {
						Unit.armsList.removeAt(bagIndex);
						Unit.armsCounts.removeAt(bagIndex);
						this.resetBags();
						this.firstVisibleSlot = 0;
						if (this.activeSkills.elements.length > 5) {
							this.pageEnd = 5;
						} else {
							this.pageEnd = (byte) this.activeSkills.elements.length;
						}
						this.cursor = 0;
						this.scrollOffset2 = -3;
					} else {
						Unit.armsCounts.set(bagIndex, new Byte(remaining));
					}
					// The replaced piece goes back into the bag
					final int oldIndex = Unit.armsList.indexOf(equipment);
					if (oldIndex == -1) {
						Unit.armsList.add(equipment);
						Unit.armsCounts.add(new Byte((byte) 1));
						this.addItemToBag(
								equipment,
								(byte) (Unit.armsList.elements.length - 1)
						);
					} else {
						Unit.armsCounts.set(
								oldIndex,
								new Byte((byte) (((Byte) Unit.armsCounts.elements[oldIndex]).byteValue() + 1))
						);
					}
					// Stats are updated by removing the old piece's effect before adding the new
					// one.
					StageLoader.removeEquipment(unit, equipment);
					StageLoader.applyEquipment(unit, equipment2);
					System.out.println(
							new StringBuffer().append(unit.roleId)
									.append(":").append(equipment2.element).toString()
					);
					// A positive modeValue on the piece sets the unit's attribute; otherwise attribute
					// falls back to baseAttribute.
					if (equipment2.element > 0) {
						unit.attribute = equipment2.element;
					} else {
						unit.attribute = unit.baseAttribute;
					}
					return true;
				}
				return false;
			}
			return false;
		}
		// For an empty slot, only slot 0 needs the unit's roleId to match; any slot then needs
		// itemType 2 or the unit's itemId.
		if (
				this.equipCursor != 0
						|| unit.roleId == equipment2.slotIndex
				) {
			if (
					equipment2.tier == 2
							|| unit.itemId == equipment2.tier
					) {
				final byte remaining = (byte) (((Byte) Unit.armsCounts.elements[bagIndex]).byteValue() - 1);
				if (remaining >= 0) {
					unit.equipment[this.equipCursor] = equipment2;
					// No removeEquipment call, since the slot held nothing.
					StageLoader.applyEquipment(unit, equipment2);
					if (remaining == 0) {
						Unit.armsList.removeAt(bagIndex);
						Unit.armsCounts.removeAt(bagIndex);
						this.resetBags();
						this.firstVisibleSlot = 0;
						if (this.activeSkills.elements.length > 5) {
							this.pageEnd = 5;
						} else {
							this.pageEnd = (byte) this.activeSkills.elements.length;
						}
						this.cursor = 0;
						this.scrollOffset2 = -3;
					} else {
						Unit.armsCounts.set(bagIndex, new Byte(remaining));
					}
					System.out.println(
							new StringBuffer().append(unit.roleId)
									.append(":").append(equipment2.element).toString()
					);
					if (equipment2.element > 0) {
						unit.attribute = equipment2.element;
					} else {
						unit.attribute = unit.baseAttribute;
					}
					return true;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	// Back/cancel handling: closes the panel that is open, innermost first
	private void updateState() {
		if (this.inListMenu) {
			// In the list menu, pending confirmation or action is cleared first, one per key
			// press, before the menu itself closes.
			if (!this.refreshNeeded && this.pendingAction == 0) {
				this.inListMenu = false;
				// With loadFlag set, leaving the menu moves to gameState 7 instead of setting
				// exiting.
				if (!this.loadFlag) {
					this.exiting = true;
					return;
				}
				GameCanvas.gameState = GS_FREE_ROAM;
				this.loadFlag = false;
				this.inBattle = false;
				return;
			}
			if (this.refreshNeeded) {
				this.refreshNeeded = false;
				return;
			}
			if (this.pendingAction > 0) {
				this.pendingAction = 0;
				return;
			}
		} else {
			if (this.inItemPanel) {
				this.inItemPanel = false;
				if (this.activeList != null) {
					this.activeList.clear();
				}
				this.activeList = null;
				if (this.backRow != null) {
					this.backRow.clear();
				}
				this.backRow = null;
				this.exiting = true;
				return;
			}
			if (this.exiting) {
				this.battleTurn = 1;
				this.inBattle = false;
				int step = 0;
				// Example with three entries: buffer[2] loses 0, buffer[1] loses 5 and buffer[0]
				// loses 10.
				for (int i = this.buffer.length - 1; i >= 0; i--) {
					this.buffer[i] -= step;
					step += 5;
				}
				return;
			}
			if (this.archiveShown) {
				this.archiveShown = false;
				this.inListMenu = true;
				return;
			}
			if (this.isQuestPanelOpen) {
				this.isQuestPanelOpen = false;
				this.inListMenu = true;
				return;
			}
			if (this.locked) {
				this.locked = false;
				this.inListMenu = true;
				return;
			}
			if (this.equipOpen) {
				this.equipOpen = false;
				this.exiting = true;
				return;
			}
			if (this.inItemGrid) {
				this.inItemGrid = false;
				this.busy = false;
				this.exiting = true;
				return;
			}
			// Backing out of the finished-equip view returns to the equip panel rather than
			// closing it.
			if (this.equipDone) {
				this.equipDone = false;
				this.battleReady = false;
				this.battleStarted = false;
				this.equipOpen = true;
				return;
			}
			if (this.inQuestPanel) {
				this.inQuestPanel = false;
				this.exiting = true;
				return;
			}
			if (this.inShopPanel) {
				// The team panel closes only once the party passes checkTeamCount; otherwise the
				// fill-the-team message is shown, and while a message is shown this press does
				// nothing more.
				if (!this.actionDone) {
					this.checkTeamCount();
					if (this.confirmAnswer) {
						this.inShopPanel = false;
						this.bagLoaded = false;
						this.actionDone = false;
						this.confirmAnswer = false;
						this.errorText = "";
						this.exiting = true;
						return;
					}
					this.actionDone = true;
					this.errorText = "请将队伍人数设满！";
					return;
				}
			} else if (this.dialogOpen) {
				// Only a task with priority 1 can be dismissed, and doing so drops the battle
				// state and moves to gameState 7.
				if (this.currentTask.priority == 1) {
					this.dialogOpen = false;
					this.currentTask = null;
					this.inBattle = false;
					this.buffer = null;
					this.battleTurn = 0;
					GameCanvas.gameState = GS_FREE_ROAM;
					return;
				}
			} else {
				if (this.pendingTeamEdit) {
					this.pendingTeamEdit = false;
					this.inItemPanel = true;
					return;
				}
				if (this.inTreeMode) {
					// Link 5 of the current node decides the step: 0 leaves the map view and
					// releases its arrays, while a positive value loads that parent map.
					if (this.mapLinks[this.currentMap][5] == 0) {
						this.inTreeMode = false;
						this.mapTransitionDone = false;
						this.exiting = true;
						this.locationNames = null;
						for (int i = 0; i < this.mapLinks.length; i++) {
							this.mapLinks[i] = null;
						}
						this.mapLinks = null;
						System.gc();
						waitMillis(10L);
						// The node left from is remembered so a later parent-map load can restore
						// it.
						this.fromIndex = this.actX;
						return;
					}
					if (this.mapLinks[this.currentMap][5] > 0) {
						// The parent link is read from the current node; currentMap is restored
						// before loadMap because loadMap centers the view on it.
						int parent = this.mapLinks[this.currentMap][5] - 1;
						this.currentMap = this.fromIndex;
						this.loadMap(parent);
						return;
					}
				} else if (this.applyingItem) {
					this.confirmed = false;
					this.applyingItem = false;
					this.inItemGrid = true;
					this.bagPageA = true;
					this.selectedItem = -1;
				}
			}
		}
	}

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

        // When row is above 1, the window spans the two rows above the player plus the
        // player's row, so the player sits on the bottom preview row; at rows 0 and 1 it spans
        // rows 0 to 2.
        if (GameCanvas.player.row > 1) {
            startRow = GameCanvas.player.row - 2;
            endRow = GameCanvas.player.row;
        } else if (GameCanvas.player.row <= 1) {
            startRow = 0;
            endRow = 2;
        }

        // previewMode records which preview column (0, 1 or 2) holds the player's tile: columns
        // 0-2 at the left edge, centred in the middle, the last three at the right edge. For
        // example, mapCols 20 and col 19 give columns 17..19 and mode 2.
        if (GameCanvas.player.col == 0) {
            startCol = 0;
            endCol = 2;
            previewMode = 0;
        } else if (GameCanvas.player.col >= 1 && GameCanvas.player.col < GameCanvas.tileMap.mapCols - 1) {
            startCol = GameCanvas.player.col - 1;
            endCol = GameCanvas.player.col + 1;
            previewMode = 1;
        } else if (GameCanvas.player.col >= 1 && GameCanvas.player.col == GameCanvas.tileMap.mapCols - 1) {
            startCol = GameCanvas.tileMap.mapCols - 3;
            endCol = GameCanvas.player.col;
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
        // previewMode*tileW + (pixelX - col*tileW), the player's x inside the preview;
        // vertically the player is on preview row row - startRow. Example: tileW 16,
        // col 5, pixelX 90 and mode 1 give 10+16 = 26.
        int vpW = 0;
        int vpH = 0;
        int startRowPixels = GameCanvas.player.col * GameCanvas.tileMap.tileW;
        int startColPixels = GameCanvas.player.row * GameCanvas.tileMap.tileH;

        if (GameCanvas.player.pixelX > startRowPixels) {
            vpW = (GameCanvas.player.pixelX - startRowPixels) + previewMode * GameCanvas.tileMap.tileW;
        } else {
            vpW = (startRowPixels - GameCanvas.player.pixelX);
            vpW = previewMode * GameCanvas.tileMap.tileW - vpW;
        }

        if (GameCanvas.player.pixelY > startColPixels) {
            vpH = (GameCanvas.player.pixelY - startColPixels) + ((GameCanvas.player.row - startRow) * GameCanvas.tileMap.tileH);
        } else {
            vpH = (startColPixels - GameCanvas.player.pixelY);
            vpH = ((GameCanvas.player.row - startRow) * GameCanvas.tileMap.tileH) - vpH;
        }

        // Map pixel coordinates of the preview's top-left corner; with the numbers above, x is
        // 90-26 = 64, the left edge of column 4.
        int previewOriginX = GameCanvas.player.pixelX - vpW;
        int previewOriginY = GameCanvas.player.pixelY - vpH;

        // Each enabled actor is shifted into preview coordinates, drawn, then put back, because
        // drawPlayer reads the actor's own pixelX/pixelY; skipping the restore would leave the
        // actor displaced on the map.
        for (int li = 0; li < this.actorList.elements.length; li++) {
            Actor ll = (Actor) this.actorList.elements[li];
            if (ll.enabled) {
                int origX = ll.pixelX;
                int origY = ll.pixelY;
                ll.pixelX = (short) (origX - previewOriginX);
                ll.pixelY = (short) (origY - previewOriginY);
                drawPlayer(gg, ll, false, 0, 0, 0);
                ll.pixelX = (short) origX;
                ll.pixelY = (short) origY;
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
                byte[] byteData = rs.getRecord(slot);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(byteData);
                DataInputStream in = new DataInputStream(byteIn);

                // These header fields are read only to advance the stream, and the preview is
                // skipped the same way.
                System.out.println("IsSave:" + in.readBoolean());
                System.out.println("SaveTime:" + in.readUTF());
                System.out.println("MateLevel:" + in.readByte());
                readThumbnail(in, slot, false);
                this.activeId = in.readByte();
                playerId = in.readByte();
                this.chapter = in.readByte();

                // Chapters 1 and 2 reset the turn budget to 5 and 3; any other chapter leaves
                // active and chapterTurns as they were.
                switch (this.chapter) {
                    case 1: {
                        this.active = true;
                        this.chapterTurns = 5;
                        break;
                    }
                    case 2: {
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
                this.currentTask = null;
                for (int t = 0; t < taskCount; t++) {
                    byte idx = in.readByte();
                    Snapshot li = this.menuItems[idx].copy();
                    li.type = idx;
                    li.paused = in.readBoolean();
                    li.done = in.readBoolean();
                    li.timer = in.readInt();
                    li.index = in.readByte();
                    li.progress = in.readByte();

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
                            li.savedPixelX = in.readShort();
                            li.savedPixelY = in.readShort();
                            li.savedRow = in.readByte();
                            li.savedCol = in.readByte();
                            li.savedPose = in.readByte();
                            li.savedMirror = in.readByte();
                            li.savedScene = in.readByte();
                            li.savedPlayerId = in.readByte();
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
                    ld.roleId = in.readByte();
                    ld.nameText = in.readUTF();
                    ld.spriteIndex = in.readByte();

                    // The sprite is taken from the saved index and marked dead at once.
                    ld.sprite = this.spriteDefs[ld.spriteIndex];
                    ld.sprite.dead = true;

                    ld.itemId = in.readByte();
                    ld.descText = in.readUTF();
                    ld.level = in.readByte();
                    ld.attackMin = in.readShort();
                    ld.attackMax = in.readShort();
                    ld.attack = in.readShort();
                    ld.defense = in.readShort();
                    ld.agility = in.readShort();
                    ld.evade = in.readShort();
                    ld.critical = in.readShort();
                    ld.maxMp = in.readShort();
                    ld.exp = in.readShort();
                    ld.gold = in.readShort();
                    ld.maxLife = in.readUnsignedShort();
                    ld.rank = in.readShort();
                    ld.stamina = in.readShort();
                    ld.spirit = in.readShort();
                    ld.title = in.readUTF();
                    ld.status = in.readByte();
                    ld.element = in.readByte();

                    byte monCount = in.readByte();
                    ld.skillIds = new byte[monCount];
                    for (int s2 = 0; s2 < ld.skillIds.length; s2++) {
                        ld.skillIds[s2] = in.readByte();
                    }

                    ld.maxMagic = in.readShort();
                    ld.posY = in.readShort();
                    ld.speed = in.readShort();
                    ld.experience = in.readInt();
                    ld.nextExperience = in.readInt();
                    ld.score = in.readShort();
                    ld.hits = in.readShort();
                    ld.kills = in.readShort();
                    ld.deaths = in.readShort();
                    ld.combo = in.readShort();
                    ld.attribute = in.readByte();

                    // barMax is read unsigned and so is never negative; only 0 triggers the reset,
                    // which deactivates the unit and zeroes its bar value.
                    ld.life = in.readUnsignedShort();
                    ld.lifeBar = in.readShort();

                    if (ld.life <= 0) {
                        ld.life = 0;
                        ld.active = false;
                        ld.lifeBar = 0;
                    }

                    ld.magic = in.readShort();
                    ld.magicBar = in.readShort();
                    ld.attackMinGrowth = in.readShort();
                    ld.attackMaxGrowth = in.readShort();
                    System.out.println(ld.attackMinGrowth + "," + ld.attackMaxGrowth);
                    ld.width = in.readShort();
                    ld.height = in.readShort();
                    ld.frame = in.readShort();
                    ld.direction = in.readShort();
                    ld.stage = in.readShort();
                    ld.lifeGrowth = in.readShort();
                    ld.magicGrowth = in.readShort();
                    ld.state = in.readShort();
                    ld.inParty = in.readBoolean();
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

                    // Only units inParty join unitList, which runBattle and startEncounter
                    // iterate.
                    if (ld.inParty) {
                        this.party.unitList.add(ld);
                    }
                }

                // 技能列表
                Unit.goodsList.clear();
                Unit.goodsCounts.clear();
                // Reads pairs of an itemDefs index and a count byte into parallel lists, so
                // position i in goodsList matches position i in goodsCounts.
                byte skillCount = in.readByte();
                for (int s5 = 0; s5 < skillCount; s5++) {
                    Unit.goodsList.add(this.itemDefs[in.readByte()]);
                    Unit.goodsCounts.add(new Byte(in.readByte()));
                }

                // 装备列表
                Unit.armsList.clear();
                Unit.armsCounts.clear();
                Unit.weaponIndices.clear();
                Unit.helmetIndices.clear();
                Unit.armourIndices.clear();
                Unit.accessoryIndices.clear();
                Unit.legsIndices.clear();

                // All seven lists are cleared, but only armsList and armsCounts are refilled,
                // again as parallel pairs, and each equipment also goes to addItemToBag with its
                // position.
                byte zeroCount = in.readByte();
                for (int s6 = 0; s6 < zeroCount; s6++) {
                    Equipment lj = this.equipDefs[in.readByte()];
                    Unit.armsList.add(lj);
                    Unit.armsCounts.add(new Byte(in.readByte()));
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
                if (ld.skillIds != null) {
                    if (this.skills == null) {
                        loadSkills();
                    }
                    if (ld.skillCache == null) {
                        ld.skillCache = new Monster[ld.skillIds.length];
                        for (int l = 0; l < ld.skillCache.length; l++) {
                            ld.skillCache[l] = this.skills[ld.skillIds[l]];
                        }
                    }
                }
                ld.group = 0;
                ld.experience = ld.nextExperience;
                levelUp(ld);
                ld.experience = 0;
            }
        }
    }

    /**
     * Below the threshold, this only resets group. Otherwise it raises level by one; runBattle
     * zeroes group first, so group ends at 1.
     */
    public final void levelUp(Unit ld) {
        if (ld.experience < ld.nextExperience) {
            ld.group = 0;
            return;
        }

        ld.group++;
        ld.level++;
        // Equipment bonuses are removed before growth and reapplied after, so growth acts on
        // unequipped stats and bonuses are never counted twice.
        for (int s = 0; s < ld.equipment.length; s++) {
            if (ld.equipment[s] != null) {
                StageLoader.removeEquipment(ld, ld.equipment[s]);
            }
        }

        ld.maxLife += ld.level * ld.lifeGrowth / 100;
        System.out.println(ld.maxLife + "," + ld.lifeGrowth);
        // maxLife has just grown by level*lifeGrowth/100 with integer truncation (level 5 and
        // lifeGrowth 30 give 150/100 = 1); the bar copies it, and the bar value is fixed at 50.
        ld.life = ld.maxLife;
        ld.lifeBar = 50;

        ld.maxMagic += ld.level * ld.magicGrowth / 100;
        ld.magic = ld.maxMagic;
        ld.magicBar = 50;

        ld.attackMax += ld.level * ld.attackMaxGrowth / 100;
        ld.attackMin += ld.level * ld.attackMinGrowth / 100;
        ld.agility += ld.level * ld.frame / 100;
        // These lines divide by direction, gold, exp and state, so each must be nonzero or an
        // ArithmeticException is thrown. They evaluate left to right: evade 40 with exp 10 gives
        // 40/10 = 4, then 4*5/100 = 0.
        ld.kills += ld.kills * 10 / ld.direction;
        ld.critical += ld.critical / ld.gold;
        ld.evade += ld.evade / ld.exp * 5 / 100;
        ld.maxMp += ld.agility / ld.state / 100;

        for (int d = 0; d < ld.equipment.length; d++) {
            if (ld.equipment[d] != null) {
                StageLoader.applyEquipment(ld, ld.equipment[d]);
            }
        }

        // name is cleared and set only when a stage is reached at this level. A skill with
        // upgradeLevel 0 never changes. Reaching learnLevel first sets learned and reports the
        // skill's name; after that, reaching upgradeLevel swaps the unit's skillIds entry to
        // upgradeSkill and reports that skill's name.
        ld.name = "";
        if (ld.skillCache != null) {
            for (int i = 0; i < ld.skillCache.length; i++) {
                Monster lg = ld.skillCache[i];
                if (lg.upgradeLevel != 0) {
                    if (ld.level >= lg.learnLevel && !lg.learned) {
                        ld.name = lg.name;
                        lg.learned = true;
                    } else if (lg.learned && ld.level >= lg.upgradeLevel) {
                        ld.skillIds[i] = lg.upgradeSkill;
                        ld.name = this.skills[lg.upgradeSkill].name;
                    }
                }
            }
        }

        addExperience(ld);
    }

    /**
     * Adds the cost of the next level to the cumulative threshold. For level 2: (4-1) *
     * (200000/218 = 917) = 2751, /1000 = 2, +60 = 62; for level 3: 8*1376/1000 + 60 = 71; level 1
     * gives 60.
     */
    private static void addExperience(PlayerState lt) {
        int exp = (lt.level * lt.level - 1) * (lt.level * 100000 / 218) / 1000 + 60;
        System.out.println("Exp:" + exp);
        lt.nextExperience += exp;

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
            lt.nextExperience += 10 - value;
        }

        System.out.println("YaoExp:" + lt.nextExperience);
    }

    /**
     * Starts a battle against focusSprite unless one is already running, and decides which side
     * strikes first.
     */
    private void startEncounter(short param) {
        // Clears the held key so it does not carry into the battle.
        currentKey = 0;
        if (this.battle == null) {
            gameState = (byte) 9;
            ObjectList candidates = new ObjectList();
            // At most three active, visible units fight; any further ones are set invisible, so
            // later encounters see only those three.
            for (int i = 0; i < this.party.unitList.elements.length; i++) {
                Unit ld = (Unit) this.party.unitList.elements[i];
                if (ld.inParty && ld.visible) {
                    if (candidates.elements.length >= 3) {
                        ld.visible = false;
                    } else {
                        candidates.add(ld);
                    }
                }
            }

            // If no unit qualifies, the first party unit is forced visible and fights, whether or
            // not inParty is set.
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

            this.battle = new BattleScreen(candidateArr, param);

            // The encountered actor is disabled, and its uid is set to randomInRange(2, 1, 2)
            // times 60000.
            if (focusSprite != null) {
                focusSprite.enabled = false;
                focusSprite.uid = randomInRange(2, 1, 2) * 60000;
                // kind comes from animFrame: frames 0 and 3 give 6, 1 and 4 give 1, 2 and 5 give 5
                // or 2 for mirror 0 or 1; any other value keeps 6.
                int kind = 6;
                if (focusSprite.animFrame == 0 || focusSprite.animFrame == 3) {
                    kind = 6;
                } else if (focusSprite.animFrame == 1 || focusSprite.animFrame == 4) {
                    kind = 1;
                } else if (focusSprite.animFrame == 2 || focusSprite.animFrame == 5) {
                    if (focusSprite.mirror == 0) {
                        kind = 5;
                    } else if (focusSprite.mirror == 1) {
                        kind = 2;
                    }
                }

                // When kind equals the player's direction, positions decide who advances: direction 1
                // needs a greater row, 6 a smaller row, 2 a greater col, 5 a smaller
                // col. For example, direction 1 with kind 1 and row 7 against 4 gives
                // advancingHeroes. The two kinds in each else-if also favour the heroes; the
                // remaining kind sets battleOver.
                switch (GameCanvas.player.direction) {
                    case 1:
                        if (kind == 1) {
                            if (GameCanvas.player.row > focusSprite.row) {
                                this.battle.advancingHeroes = true;
                            } else {
                                this.battle.advancingEnemies = true;
                            }
                        } else if (kind == 2 || kind == 5) {
                            this.battle.advancingHeroes = true;
                        } else {
                            this.battle.battleOver = true;
                        }
                        break;
                    case 2:
                        if (kind == 2) {
                            if (GameCanvas.player.col > focusSprite.col) {
                                this.battle.advancingHeroes = true;
                            } else {
                                this.battle.advancingEnemies = true;
                            }
                        } else if (kind == 1 || kind == 6) {
                            this.battle.advancingHeroes = true;
                        } else {
                            this.battle.battleOver = true;
                        }
                        break;
                    case 5:
                        if (kind == 5) {
                            if (GameCanvas.player.col < focusSprite.col) {
                                this.battle.advancingHeroes = true;
                            } else {
                                this.battle.advancingEnemies = true;
                            }
                        } else if (kind == 1 || kind == 6) {
                            this.battle.advancingHeroes = true;
                        } else {
                            this.battle.battleOver = true;
                        }
                        break;
                    case 6:
                        if (kind == 6) {
                            if (GameCanvas.player.row < focusSprite.row) {
                                this.battle.advancingHeroes = true;
                            } else {
                                this.battle.advancingEnemies = true;
                            }
                        } else if (kind == 2 || kind == 5) {
                            this.battle.advancingHeroes = true;
                        } else {
                            this.battle.battleOver = true;
                        }
                        break;
                }
            } else {
                // With no encountered actor, neither side gets the advance.
                this.battle.battleOver = true;
            }

            // The heroes' advance and the enemies' advance each get their own message; a player
            // A direction outside 1, 2, 5 and 6 sets neither flag and ends here with battleOver.
            if (this.battle.advancingHeroes) {
                this.battle.message = "偷袭成功";
            } else {
                if (this.battle.advancingEnemies) {
                    this.battle.message = "被偷袭";
                } else {
                    this.battle.battleOver = true;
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

    /*
     * Runs a tile-map game screen on a MIDP Canvas. It loads assets in numbered steps spread over
     * several calls, turns taps on the map into planned moves, plays animations and screen fades, and
     * checks adjacency and zone hits that switch the game into message state. Images are shared
     * through cache, keyed by file name, with a Byte reference count per name in refCounts. Every
     * loader adds one reference and every releaser (releaseResources2, unloadSprite) removes one,
     * dropping the image at zero, so loads and releases must come in pairs. Data parsed by
     * loadAnimation is drawn by drawSprite, which drawPlayer and drawEffect call while stepping
     * (delay, frame) sequences once per call.
     */

	// ------ Game states used here
	private static final byte GS_FREE_ROAM = 7;				// Walking mode
	private static final byte GS_SHOW_MESSAGE = 8;

	/**
	 * Reverses advanceLoading. Every image taken through cache gives back one reference, so names
	 * still held elsewhere stay cached. Images loaded directly are only dropped. Loading must have
	 * reached step 4, because arrowImages is dereferenced here.
	 */
	public final void releaseResources2() {
		////// Release the tile map images
		for( int i = 0; i < tileMap.imageNames.length; i++ ) {
			tileMap.images[i] = null;

			// A name missing from refCounts yields 0 and is simply removed. A count of 2 becomes 1
			// and is stored; a count of 1 becomes 0 and the name leaves both tables.
			byte ref = 0;
			if( refCounts.containsKey( tileMap.imageNames[i] ) )
				ref = (byte)( ( (Byte)refCounts.get( tileMap.imageNames[i] ) ).byteValue() - 1 );

			if( ref <= 0 ) {
				cache.remove( tileMap.imageNames[i] );
				refCounts.remove( tileMap.imageNames[i] );
			} else {
				Byte b = new Byte(ref);
				refCounts.put( tileMap.imageNames[i], b );
			}

			// ---------- Large map image no longer used ---------- //
			tileMap.tileset = null;
			tileMap.graphics = null;
		}

		for( int j = 0; j < sprites.length; ++j ) {
			StageData cell = sprites[j];

			//// Clean up all images
			for( int i = 0; i < cell.imageNames.length; i++ ) {
				cell.images[i] = null;

				byte ref = 0;
				if( refCounts.containsKey( cell.imageNames[i] ) )
					ref = (byte)( ( (Byte)refCounts.get( cell.imageNames[i] ) ).byteValue() - 1 );

				if( ref <= 0 ) {
					cache.remove( cell.imageNames[i] );
					refCounts.remove( cell.imageNames[i] );
				} else {
					Byte b = new Byte(ref);
					refCounts.put( cell.imageNames[i], b );
				}
			}
		}

		//// Release the overlay and map animations
		unloadSprite( mapLayer );
		unloadSprite( mapSprites );

		// ---------- Map, arrow and menu images no longer used ---------- //
		mapImage = null;
		// The arrow, map and menu images never went through cache, so dropping these fields is all
		// the release they need.
		arrowImages[0] = null;
		arrowImages[1] = null;
		arrowImages = null;
		menuImage = null;
		
		// ---------- Small character portraits no longer used ---------- //
		for( int i = 0, len = party.unitList.elements.length; i < len; ++i ) {
			Unit troop = (Unit)party.unitList.elements[i];
			troop.portrait = null;
			
			// ---------- Large pictures no longer used ---------- //
			if( ! troop.visible )
				troop.avatar = null;
		}

		// Asks the collector to reclaim the images just dropped before the next load allocates new
		// ones.
		System.gc();
		waitMillis( 20L );
	}

	/**
	 * Does one loading step per call, chosen by animID, and writes the number of the next step
	 * into animation.posY. Progress is drawn first against a total of 6.
	 */
	public final void advanceLoading( final Graphics g, final int animID ) {
		drawProgress( g, animID, 6 );
		
		switch( animID ) {

		//// Load tile map images
		case 1:
			for( int i = 0; i < tileMap.imageNames.length; i++ ) {
				Image img = null;

				// The first holder loads the image and sets its count to 1. Later holders share
				// the cached Image and add one, so two holders give a count of 2.
				if( ! cache.containsKey( tileMap.imageNames[i] ) ) {
					img = loadImage( "/" + tileMap.imageNames[i] );
					cache.put( tileMap.imageNames[i], img );
					tileMap.images[i] = img;

					Byte b = new Byte( (byte) 1 );
					refCounts.put( tileMap.imageNames[i], b );
				} else {
					img = (Image)cache.get( tileMap.imageNames[i] );
					tileMap.images[i] = img;

					Byte b = new Byte( (byte) ( ( (Byte)refCounts.get( tileMap.imageNames[i] ) ).byteValue() + 1 ) );
					refCounts.put( tileMap.imageNames[i], b );
				}
			}
			
			///// Advance to the next loading step
			phase = 2;
			break;

		//// Create the off-screen map buffer
		case 2:
			// Off-screen buffer sized to the map view. It is created once per load and dropped
			// again in releaseResources2.
			tileMap.tileset = Image.createImage( tileMap.viewW, tileMap.viewH );
			tileMap.graphics = tileMap.tileset.getGraphics();
			tileMap.dirty = true;
			tileMap.firstFrame = true;

			///// Advance to the next loading step
			phase = 3;
			break;

		//// Load the images of the animation data
		case 3:
			for( int j = 0; j < sprites.length; ++j ) {
				StageData cell = sprites[j];

				for( int i = 0; i < cell.imageNames.length; i++ ) {
					Image img = null;

					if( ! cache.containsKey( cell.imageNames[i] ) ) {
						img = loadImage( "/" + cell.imageNames[i] );
						cache.put( cell.imageNames[i], img );
						cell.images[i] = img;

						Byte b = new Byte( (byte) 1 );
						refCounts.put( cell.imageNames[i], b );
					} else {
						img = (Image)cache.get( cell.imageNames[i] );
						cell.images[i] = img;

						Byte b = new Byte( (byte) ( ( (Byte)refCounts.get( cell.imageNames[i] ) ).byteValue() + 1 ) );
						refCounts.put( cell.imageNames[i], b );
					}
				}
			}
			
			///// Advance to the next loading step
			phase = 4;
			break;
			
		//// Load the overlay and map animations, the map, arrow and menu images
		case 4:
			// loadAnimation counts these images in the cache too, which is why releaseResources2
			// frees them through unloadSprite.
			loadAnimation( mapLayer, "face.dat" );
			loadAnimation( mapSprites, "m_s0_1.dat" );

			mapImage = loadImage( "/map" );
			arrowImages = new Image[2];
			arrowImages[0] = loadImage( "/selArm_1" );
			arrowImages[1] = loadImage( "/selArm_2" );
			menuImage = loadImage( "/menu-4" );

			///// Advance to the next loading step
			phase = 5;
			break;

		case 5:
			//// Load portraits
			for( int i = 0, len = party.unitList.elements.length; i < len; ++i ) {
				Unit troop = (Unit)party.unitList.elements[i];

				// File names come from role.index + 1, so a role with index 0 loads "/ph-1" and
				// "/pn_1".
				if( troop.avatar == null )
					troop.avatar = loadImage( "/ph-" + ( troop.sprite.layer + 1 ) );
				if( troop.portrait == null )
					troop.portrait = loadImage( "/pn_" + ( troop.sprite.layer + 1 ) );
			}
			
			///// Advance to the next loading step
			phase = 6;
			
		}
	}

	protected final void pointerDragged( final int px, final int py ) {
	}

	protected final void pointerPressed( final int px, final int py ) {
		///// Handle player tap around map
		if( gameState == GS_FREE_ROAM && ! busy2 ) {
			// Converts the screen point to a tile by removing the camera offset and dividing by
			// the tile size. With cameraY -100, py 60 and tileH 40: (60 + 100) / 40 = row 4.
			final int row = ( py - cameraY )/ tileMap.tileH;
			final int col = ( px - cameraX )/ tileMap.tileW;

			// The tapped tile must not have collision value 1 and must hold no sprite.
			if( tileMap.getCollision( player, 0, row, col ) != 1
					&& findSpriteAt( player, row, col, true ) == null && ! busy2 ) {

				//// Plan a move of the player to the tapped tile
				playerPath = new Controller( player, player.row, player.col, row, col );
				boolean move = playerPath.findPath( true );
				
				///// Drop the move if it cannot be made
				if( ! move )
					playerPath = null;
			}
		}
	}

	protected final void pointerReleased( final int px, final int py ) {
	}

	// --------- Sub drawing routines --------- //
	/**
	 * Draws a fading black overlay; returns true once the fade has run its full time
	 */
	public static boolean fadeScreen( final Graphics g, final int stage, final int col, final int row, final int numCols, final int numRows, final int incr, final int topLayer1, final int topLayer2 ) {
		// One strip of 20 rows is reused for the whole height. With numCols 320 and numRows 240,
		// that is a 6400-int array drawn 12 times.
		final int[] alpha = new int[ numCols * 20 ];
		final int pixel;

		// ---------- Starting the fade sequence ---------- //
		if( cacheSize == 0 ) {
			if( stage == 1 )
				cacheOffset = 255;
			else if( stage == 0 )
				cacheOffset = 0;
		}

		// ---------- Setting the alpha values for rgb data array ---------- //
		pixel = cacheOffset << 24;

		// ---------- Fill the strip with the translucent pixel ---------- //
		for( int k = 0; k < alpha.length; k++ )
			alpha[k] = pixel;

		// ---------- Draw the overlay in strips of 20 rows ---------- //
		for( int y = 0; y < numRows; y += 20 )
			g.drawRGB( alpha, 0, numCols, 0, y + 0, numCols, 20, true );

		// Each call adds topLayer2, and the fade ends once the sum reaches topLayer1. With 100 and
		// 10, the tenth call returns true after drawing its frame, and alpha is not stepped on
		// that call.
		if ( (cacheSize += topLayer2) >= topLayer1 ) {
			cacheSize = 0;
			return true;
		}

		// ---------- Step the alpha for the next frame ---------- //
		if( stage == 1 )
			cacheOffset -= incr;
		else if( stage == 0 )
			cacheOffset += incr;

		return false;
	}

	// Loads the images and the animation data of an animation file
	public final void loadAnimation( final StageData anim, final String scriptName) {
		//// Extract images from the image file name listing
		if ( anim.imageNames != null ) {
			// Each image is taken through the cache, so each loadAnimation call needs one matching
			// unloadSprite call.
			anim.images = new Image[anim.imageNames.length];

			for( int i = 0; i < anim.imageNames.length; i++ ) {
				Image img = null;

				if( ! cache.containsKey( anim.imageNames[i] ) ) {
					img = loadImage( "/" + anim.imageNames[i] );
					cache.put( anim.imageNames[i], img );
					anim.images[i] = img;

					Byte b = new Byte( (byte) 1 );
					refCounts.put( anim.imageNames[i], b );
				} else {
					anim.images[i] = (Image)cache.get( anim.imageNames[i] );

					Byte b = new Byte( (byte) ( ( (Byte)refCounts.get( anim.imageNames[i] ) ).byteValue() + 1 ) );
					refCounts.put( anim.imageNames[i], b );
				}
			}
		}

		//// Open the animation data file
		DataInputStream streamMedia = new DataInputStream(
				"".getClass().getResourceAsStream( "/" + scriptName ) );

		// Fields are read in file order, and anim is filled as they arrive.
		try {
			anim.layerCount = streamMedia.readByte();
			anim.tileSize = streamMedia.readByte();

			//// Skip one unused byte
			streamMedia.readByte();

			//// Load the clip regions: x, y, width, height and image index
			anim.flags = new short[ streamMedia.readShort() * 5 ];
			for( int i = 0; i < anim.flags.length; i += 5 ) {
				anim.flags[i + 0] = streamMedia.readShort();
				anim.flags[i + 1] = streamMedia.readShort();

				// x and y are always shorts. layerCount sets whether width and height are read as
				// bytes or shorts.
				if( anim.layerCount == 1 ) {
					anim.flags[i + 2] = (short)streamMedia.readByte();
					anim.flags[i + 3] = (short)streamMedia.readByte();
				} else if ( anim.layerCount == 2 ){
					anim.flags[i + 2] = streamMedia.readShort();
					anim.flags[i + 3] = streamMedia.readShort();
				}

				//// Lastly, find the image flags[i+4]
				anim.flags[i + 4] = (short)streamMedia.readByte();
			}

			//// Read the number of frames
			final short total = (short)streamMedia.readByte();
			anim.layer0 = new short[total][];

			// tileSize 1 allocates layer1, 2 allocates layer2 and 3 allocates both. Each frame
			// then reads four values per allocated layer before its parts.
			switch ( anim.tileSize ) {
				case 1: anim.layer1 = new short[total][]; break;
				case 2: anim.layer2 = new short[total][]; break;
				case 3: anim.layer1 = new short[total][]; anim.layer2 = new short[total][]; break;
			}

			for (int i=0; i <total; i++) {

				switch ( anim.tileSize ) {
					case 1:	anim.layer1[i] = new short[4];
							for (int k=0; k <4; k++) {
								if (anim.layerCount == 1) anim.layer1[i][k] = (short)streamMedia.readByte();
								else if (anim.layerCount == 2) anim.layer1[i][k] = streamMedia.readShort();}
							break;
					case 2:	anim.layer2[i] = new short[4];
							for (int k=0; k <4; k++) {								
								if (anim.layerCount == 1) anim.layer2[i][k] = (short)streamMedia.readByte();
								else if (anim.layerCount == 2) anim.layer2[i][k] = streamMedia.readShort();}
							break;
					case 3: anim.layer1[i] = new short[4];
							for (int k=0; k <4; k++) {							
								if (anim.layerCount == 1) anim.layer1[i][k] = (short)streamMedia.readByte();
								else if (anim.layerCount == 2) anim.layer1[i][k] = streamMedia.readShort();}
							anim.layer2[i] = new short[4];
							for (int k=0; k <4; k++) {							
								if (anim.layerCount == 1) anim.layer2[i][k] = (short)streamMedia.readByte();
								else if (anim.layerCount == 2) anim.layer2[i][k] = streamMedia.readShort();}
							break;
				}
				
				final short count = (short)streamMedia.readByte();
				// Each part takes four shorts: x, y, orientation and clip index. A frame with 2
				// parts gets 8 shorts.
				anim.layer0[i] = new short[ count << 2 ];
				for( int j = 0; j < anim.layer0[i].length; j += 4 ) {
					if( anim.layerCount == 1 ) {
						anim.layer0[i][j+0] = (short) streamMedia.readByte();
						anim.layer0[i][j+1] = (short) streamMedia.readByte();
					} else if( anim.layerCount == 2 ) {
						anim.layer0[i][j+0] = streamMedia.readShort();
						anim.layer0[i][j+1] = streamMedia.readShort();
					}
					anim.layer0[i][j+2] = (short) streamMedia.readByte();
					anim.layer0[i][j+3] = streamMedia.readShort();
				}
			}

			//// Load the animation sequences of (delay, frame) pairs
				final short number = (short)streamMedia.readByte();
				anim.layer3 = new short[ number ][];
				for( short cycle = 0; cycle < number; ++cycle ) {
					final short frac = (short)streamMedia.readByte();

					// frac pairs give frac*2 shorts: the delay at the even index and the frame
					// number at the odd one. drawPlayer and drawEffect read them this way.
					anim.layer3[cycle] = new short[ frac << 1 ];
					for( short k = 0; k < anim.layer3[cycle].length; k += 2 ) {
						anim.layer3[cycle][k] = (short)streamMedia.readByte();
						anim.layer3[cycle][k + 1] = (short)streamMedia.readByte();
					}
				}

			streamMedia.close();
			System.out.println( "Load Animation:" + scriptName + "  OK" );
		} catch ( final IOException e ) {
			// On an IOException only the message is printed, and anim keeps whatever had been read
			// up to that point.
			System.out.println( "Load Animation:" + scriptName + "  Err" );
		}
	}

	// ------- Method for drawing a frame from a flattened cell ------- //
	public final void drawSprite( final Graphics g, final StageData cell, final short cycle, final int movX, final int movY, final boolean flipped, final int posZ ) {
		// cycle here is a frame index into layer0, not a sequence. Each part is drawn from the
		// clip region at f[i+3]*5 in flags.
		final short imageFlags[] = cell.flags;
		final short f[] = cell.layer0[cycle];

		for( int i = 0; i < f.length; i += 4 ) {
			//// Determine which and what image this frame can be drawn
			final short frameID = (short) ( f[i+3] * 5 );
			byte orientation = (byte) f[i+2];

			//// Determine drawing cursor offset due to flipping
			short lx = f[i+0];
			short ly = f[i+1];

			if( flipped ) {
				// Mirrors the part across the sprite origin. With lx 10 and width 30 it becomes
				// -40, covering -40 to -10 instead of 10 to 40.
				lx = (short) -( lx + imageFlags[frameID+2] );

				///// Invert visual orientation if flipping
				if( orientation == 0 ) orientation = 1;
				else if( orientation == 1 ) orientation = 0;
				else if( orientation == 2 ) orientation = 3;
				else if( orientation == 3 ) orientation = 2;
			}

			///// Skip drawing logic if totally clipped
			if( !( movX + lx + imageFlags[frameID+2] < 0 || movY + ly + imageFlags[frameID+3] < 0
					|| movX + lx >= screenWidth || movY + ly >= screenHeight ) ) {
	
				///// Convert the stored orientation to the drawing transform code
				if( orientation == 0 ) orientation = 0;
				else if( orientation == 1 ) orientation = 2;
				else if( orientation == 2 ) orientation = 1;
				else if( orientation == 3 ) orientation = 3;
				else if( orientation == 4 || orientation == 11 ) orientation = 5;
				else if( orientation == 5 || orientation == 10 ) orientation = 6;
				else if( orientation == 6 || orientation == 9 ) orientation = 7;
				else if( orientation == 7 || orientation == 8 ) orientation = 4;

				///// Draw Image layers
				final Image frameImage = cell.images[ imageFlags[frameID + 4] ];
				drawImageRegion( g, frameImage, imageFlags[frameID + 0], imageFlags[frameID + 1], imageFlags[frameID + 2],
						imageFlags[frameID + 3], orientation, movX + lx, movY + ly, posZ );
			}
		}
	}

	// ---------- Draw an actor's animation with offset and frame delay, then its overlay animation ---------- //
	public final void drawPlayer( final Graphics g, final Actor actor, final boolean updater, final int movX, final int movY, final int posZ ) {
		//// Flipped flag
		boolean xMirrored = false;
		// mirror 0 or 1 selects mirroring; any other value leaves the actor unmirrored.
		if( actor.mirror == 0 ) {
			xMirrored = false;
		} else if ( actor.mirror == 1 ) {
			xMirrored = true;
		}

		if( actor.animFrame < actor.stage.layer3.length ) {
			//// Find out how many "cycle" pairs are present
			final short rank1 = (short) ( actor.stage.layer3[ actor.animFrame ].length >> 1 );

			//// Restart the sequence when it has ended
			if( actor.frame >= rank1 ) {
				actor.frame = 0;
				actor.blocked = true;
			}
			
			if( actor.frame < rank1 ) {
				actor.state = (byte) actor.stage.layer3[ actor.animFrame ][ actor.frame << 1 ];
				drawSprite( g, actor.stage, actor.stage.layer3[ actor.animFrame ][ ( actor.frame << 1 ) + 1 ],
						movX + actor.pixelX, movY + actor.pixelY, xMirrored, posZ );
				
				//// Advance the frame once its delay has passed
				if( actor.layer < actor.state ) {
					actor.layer++;
				} else {
					actor.layer = 1;

					if( updater )
						actor.frame++;
				}
			}
		}

		// --- Overlay animation above the actor --- //
		if( actor.spawnDelay != -1 ) {
			// spawnDelay -1 means no overlay. Any other value is a sequence index into mapLayer; tier
			// counts its frames, so rank keeps the switch id.
			if( actor.spawnDelay < mapLayer.layer3.length ) {
				final short rank2 = (short) ( mapLayer.layer3[ actor.spawnDelay ].length >> 1 );

				if( actor.tier >= rank2 )
					actor.tier = 0;
				
				if( actor.tier < rank2 ) {
					actor.level = (byte) mapLayer.layer3[ actor.spawnDelay ][ actor.tier << 1 ];
					drawSprite( g, mapLayer, mapLayer.layer3[ actor.spawnDelay ][ ( actor.tier << 1 ) + 1 ],
							cameraX + actor.pixelX + 5, cameraY + actor.pixelY - 40, false, 0 );
					
					//// Advance the frame once its delay has passed
					if( actor.speed < actor.level ) {
						actor.speed++;
					} else {
						actor.speed = 1;
						actor.tier++;
					}
				}
			}

			// --- When the countdown reaches zero, switch to the follow-up overlay animation --- //
			if( actor.group == 0 ) {
				actor.spawnDelay = actor.spawnCount;
				actor.tier = 0;
				actor.level = 0;
				actor.speed = 1;
				actor.group = -1;
			} else if ( actor.group > 0 )
				actor.group--;
		}
	}
	
	// ---------- Draw an effect animation with offset and frame delay ---------- //
	public final void drawEffect( final Graphics g, final Sprite sprite, final boolean updater, final int movX, final int movY ) {
		//// Flipped flag
		boolean xMirrored = false;
		// variant 0 or 1 selects mirroring, just as mirror does for actors.
		if( sprite.variant == 0 ) {
			xMirrored = false;
		} else if ( sprite.variant == 1 ) {
			xMirrored = true;
		}

		// An out-of-range index draws nothing and leaves visible unchanged.
		if( sprite.index < sprite.animation.layer3.length ) {
			//// Find out how many "cycle" pairs are present
			final short fps = (short) ( sprite.animation.layer3[ sprite.index ].length >> 1 );

			if( sprite.align < fps ) {
				sprite.flip = (byte) sprite.animation.layer3[ sprite.index ][ sprite.align << 1 ];
				drawSprite( g, sprite.animation, sprite.animation.layer3[ sprite.index ][ ( sprite.align << 1 ) + 1 ],
						movX + sprite.x, movY + sprite.y, xMirrored, 0 );

				//// Advance the frame once its delay has passed
				if( sprite.scale < sprite.flip ) {
					sprite.scale++;
				} else {
					sprite.scale = 1;
					sprite.align++;
				}
			}

			//// At the end of the animation, restart it and mark it as finished
			if( sprite.align == fps ) {
				sprite.align = 0;
				sprite.visible = true;
				return;
			}
			
			//// Not at the end of the animation
			sprite.visible = false;
		}										
	}

	// ------- Advance to the next script step and release the current animation ------- //
	public final void nextScriptStep() {
		//// New state variables
		subState = 0;
		// The script moves to its next step, and the per-step state is cleared.
		scriptIndex++;
		stepDone = false;

		scrollPos2 = 0;
		if( activeDialog != null ) {
			//// Remove applicable images
			unloadSprite( activeDialog );
			activeDialog = null;
		}
	}

	// Releases the images and data of an animation
	public final void unloadSprite( final StageData cell ) {
		//// Drop one reference to each image; remove it from the cache when unused
		for( int i = 0; i < cell.imageNames.length; i++ ) {
			byte ref = 0;
			if( refCounts.containsKey( cell.imageNames[i] ) )
				ref = (byte)( ( (Byte)refCounts.get( cell.imageNames[i] ) ).byteValue() - 1 );

			if( ref <= 0 ) {
				cache.remove( cell.imageNames[i] );
				refCounts.remove( cell.imageNames[i] );
			} else {
				Byte b = new Byte(ref);
				refCounts.put( cell.imageNames[i], b );
			}
			cell.images[i] = null;
		}
		cell.images = null;
		cell.flags = null;

		//// Free all frame and sequence arrays of this animation
		if( cell.layer0 != null ) {
			for( int i = 0; i < cell.layer0.length; i++ )
				cell.layer0[i] = null;
		}
		cell.layer0 = null;

		if( cell.layer1 != null ) {
			for( int i = 0; i < cell.layer1.length; i++ )
				cell.layer1[i] = null;
		}
		cell.layer1 = null;

		if( cell.layer2 != null ) {
			for( int i = 0; i < cell.layer2.length; i++ )
				cell.layer2[i] = null;
		}
		cell.layer2 = null;

		if( cell.layer3 != null ) {
			for( int i = 0; i < cell.layer3.length; i++ )
				cell.layer3[i] = null;
		}
		cell.layer3 = null;
	}

	// Switches the actor's animation by whether the player stands next to it; an adjacent actor is kept ahead of the player in the list
	private void checkFocus(Actor actor) {
		// The player counts as near when its row equals the actor's or is one more, and the
		// same holds for col. For an actor at (4,7), a player at (5,8) counts but one at (3,7)
		// does not; in that case animFrame becomes 4.
		if (player.row < actor.row || player.row > actor.row + 1) {
			actor.animFrame = 4;
			actor.frame = 0;
			deadActor = null;
			return;
		}
		
		if (player.col < actor.col || player.col > actor.col + 1) {
			actor.animFrame = 4;
			actor.frame = 0;
			deadActor = null;
			return;
		}
		
		// animFrame 5 marks an actor that has the player beside it.
		actor.animFrame = 5;
		actor.frame = 0;
		deadActor = actor;
		
		int i = actorList.indexOf(player);
		int j = actorList.indexOf(actor);
		
		// The two entries are swapped so the near actor comes before the player in actorList. If
		// it already does, the list is left as it is.
		if (i < j) {
			actorList.set(i, actor);
			actorList.set(j, player);
		}

	}
	
	// Shows the zone's message when the actor stands in a zone whose condition is met
	private void checkZoneHit(Actor actor) {
		
		boolean touch = false;
		Cell object = null;
		
		// An active zone covers the inclusive range originX..sizeX by originY..sizeY, checked
		// against row and col. An inactive zone is the single tile at originX, originY.
		// The first match ends the scan.
		for (int i = 0; i < animations.length; ++i) {
			object = animations[i];
			
			if (object.active) {
				if (actor.row >= object.originX && actor.row <= object.sizeX) {
					if (actor.col >= object.originY && actor.col <= object.sizeY) {
						touch = true;
						break;
					}
				}
			}
			else {
				if (object.originX == actor.row && object.originY == actor.col) {
					touch = true;
					break;
				}
			}
		}
		
		if (touch && object != null) {
			// A zone with a nonzero frameIndex shows its message only when the count matches
			// exactly. For example, frameIndex 3 with frameCount 2 needs itemCounts[3] == 2.
			if (itemCounts[object.frameIndex] == object.frameCount && object.frameIndex != 0) {
				currentScene = object;
				gameState = GS_SHOW_MESSAGE;
				difficulty = 1;
				
				// animFrame 3, 4 and 5 map to 0, 1 and 2; any other value is left unchanged.
				if (actor.animFrame == 3)
					actor.animFrame = 0;
				else if (actor.animFrame == 4)
					actor.animFrame = 1;
				else if (actor.animFrame == 5)
					actor.animFrame = 2;
				
				// Drops any planned move and step, and sets busy2 and autoMove back before the
				// message state begins.
				busy2 = false;
				autoMove = true;
				playerPath = null;
				currentStep = null;
				return;
			}
			
			// Zone 0 shows its message whenever it is hit, with no count check.
			if (object.frameIndex == 0) {
				currentScene = object;
				gameState = GS_SHOW_MESSAGE;
				difficulty = 1;
				
				if (actor.animFrame == 3)
					actor.animFrame = 0;
				else if (actor.animFrame == 4)
					actor.animFrame = 1;
				else if (actor.animFrame == 5)
					actor.animFrame = 2;
				
				busy2 = false;
				autoMove = true;
				playerPath = null;
				currentStep = null;
			}
		}
	}

    /*
     * Moves units cell by cell on a scrolling tile map drawn by a MIDP canvas. Each actor sits on a
     * cell (row and col), and slides to the next cell in pixel
     * steps; pixelsLeft holds the pixels still to go, and a new cell is chosen only when it is zero.
     * moveUnitStep pushes one actor 8 pixels and scrolls the shared cameraX/cameraY so the actor stays
     * near the centre, then calls checkZoneHit when the slide ends. updateUnitAI runs once per call
     * per unit and picks a behaviour from aiMode: path-following, scripted moves, patrol, random
     * wander or chase. Every step is checked first against tileMap collisions and findSpriteAt
     * occupancy, and both methods read the static tileMap and player, so those must be set beforehand.
     */


	// 按方向推进一步，并让画面跟随滚动
	private void moveUnitStep(Actor target) {
		// stepDirection: 0 up, 1 down, 2 left, 3 right. Any other value moves nothing
		// but still reaches the zone check below when pixelsLeft is zero.
		switch ((int) target.stepDirection) {
		case 0: // Up
			if (target.pixelsLeft > 0) {
				target.pixelY -= 8;
				target.pixelsLeft -= 8;
				// Scrolls up only while the actor's row top is above the screen midline and the
				// view isn't already at the top. screenHeight >> 1 is 120, because shift binds
				// tighter than <. Example: row 3, tileH 40 and cameraY -80 give 120 - 80 = 40,
				// which is below 120, so cameraY becomes -72.
				if ((target.row * tileMap.tileH + cameraY) < screenHeight >> 1 && cameraY < 0) {
					cameraY += 8;
				}
				if (cameraY > 0) {
					cameraY = 0;
				}
			}
			break;
		case 1: // Down
			if (target.pixelsLeft > 0) {
				target.pixelY += 8;
				target.pixelsLeft -= 8;
				// Lowest allowed offset, which puts the map's bottom edge on the screen's bottom
				// edge. For example, 10 rows of 40 pixels give -(400 - 240) = -160.
				short limit = (short) -(tileMap.mapRows * tileMap.tileH - screenHeight);
				if ((target.row * tileMap.tileH + cameraY) > screenHeight >> 1 && cameraY > limit) {
					cameraY -= 8;
				}
				if (cameraY < limit) {
					cameraY = limit;
				}
			}
			break;
		case 2: // Left
			if (target.pixelsLeft > 0) {
				target.pixelX -= 8;
				target.pixelsLeft -= 8;
				if ((target.col * tileMap.tileW + cameraX) < screenWidth >> 1 && cameraX < 0) {
					cameraX += 8;
				}
				if (cameraX > 0) {
					cameraX = 0;
				}
			}
			break;
		case 3: // Right
			if (target.pixelsLeft > 0) {
				target.pixelX += 8;
				target.pixelsLeft -= 8;
				// Same bound for columns. For example, 20 columns of 40 pixels against a 320-pixel
				// screen give -480.
				short limit = (short) -(tileMap.mapCols * tileMap.tileW - screenWidth);
				if ((target.col * tileMap.tileW + cameraX) > screenWidth >> 1 && cameraX > limit) {
					cameraX -= 8;
				}
				if (cameraX < limit) {
					cameraX = limit;
				}
			}
			break;
		}
		// pixelsLeft 归零代表位移结束，此时处理所在格子
		if (target.pixelsLeft == 0) {
			checkZoneHit(target);
		}
	}

	// 单位 AI 行为更新
	private void updateUnitAI(Actor me) {

		// Pixels per call for random wander and chase. The patrol modes use a literal 4, and
		// scripted moves use the speed from the script.
		int moveSpeed = 4;

		// aiMode selects the behaviour. Modes 10 and 7 rewrite it, to baseAiMode or to 4 or 5, so
		// baseAiMode holds the mode a unit returns to.
		switch ((int) me.aiMode) {
		case 8: // Path toward the player
			// A new path node is taken only between cells. During a slide, behavior keeps its
			// node, so the stepMove call below carries on with it.
			if (me.pixelsLeft == 0) {
				me.behavior = null;
				if (me.controller != null) {
					int lastIdx;
					// nodes.length - 2 is taken as the next cell. Requiring at least 1 makes this
					// mode stop one node earlier than roaming and homing, which accept index 0:
					// with two nodes (lastIdx 0) the chaser halts here, while a roamer would still
					// move.
					if ((lastIdx = me.controller.path.elements.length - 2) >= 1) {
						me.behavior = (Cell2) me.controller.path.elements[lastIdx];
						moveToTile(me, me.behavior.row, me.behavior.col, lastIdx);
					} else {
						// Path finished: swap the walking frames 3, 4 and 5 for their standing
						// frames 0, 1 and 2.
						if (me.animFrame == 3) {
							me.animFrame = 0;
						} else if (me.animFrame == 4) {
							me.animFrame = 1;
						} else if (me.animFrame == 5) {
							me.animFrame = 2;
						}
						me.controller = null;
					}
				} else {
					me.behavior = null;
					// Plans from the unit's cell to the player's current cell. A failed search
					// leaves controller null, so planning is tried again on the next call at
					// pixelsLeft zero.
					me.controller = new Controller(me, (int) me.row, (int) me.col, (int) player.row,
							(int) player.col);
					if (!(me.controller.findPath(false))) {
						me.controller = null;
					}
				}
			}
			if (me.behavior != null) {
				stepMove(me, 8);
			}
			break;
		case 9: // Roam to random cells
			if (me.pixelsLeft == 0) {
				me.behavior = null;
				if (me.controller != null) {
					int lastIdx;
					if ((lastIdx = me.controller.path.elements.length - 2) >= 0) {
						me.behavior = (Cell2) me.controller.path.elements[lastIdx];
						moveToTile(me, me.behavior.row, me.behavior.col, lastIdx);
					} else {
						if (me.animFrame == 3) {
							me.animFrame = 0;
						} else if (me.animFrame == 4) {
							me.animFrame = 1;
						} else if (me.animFrame == 5) {
							me.animFrame = 2;
						}
						me.controller = null;
					}
				} else {
					// Random destination: rndCol is bounded by mapRows and passed in the row
					// position, and rndRow is bounded by mapCols. If the cell's collision isn't 0,
					// or it lies within one row of the player, nothing is planned and a new pick
					// happens next call.
					int rndCol = randomInRange(2, 0, (int) tileMap.mapRows);
					int rndRow = randomInRange(2, 0, (int) tileMap.mapCols);
					if (tileMap.getCollision(me, 0, rndCol, rndRow) == 0
							&& (rndCol > player.row + 1 || rndCol < player.row - 1)) {
						me.controller = new Controller(me, (int) me.row, (int) me.col, rndCol, rndRow);
						if (!(me.controller.findPath(false))) {
							me.controller = null;
						}
					}
				}
			}
			if (me.behavior != null) {
				stepMove(me, 8);
			}
			break;
		case 10: // Return to home cell
		{
			if (me.pixelsLeft == 0) {
				me.behavior = null;
				if (me.controller != null) {
					int lastIdx;
					if ((lastIdx = me.controller.path.elements.length - 2) >= 0) {
						me.behavior = (Cell2) me.controller.path.elements[lastIdx];
						moveToTile(me, me.behavior.row, me.behavior.col, lastIdx);
					} else {
						if (me.animFrame == 3) {
							me.animFrame = 0;
						} else if (me.animFrame == 4) {
							me.animFrame = 1;
						} else if (me.animFrame == 5) {
							me.animFrame = 2;
						}
						me.controller = null;
						me.behavior = null;
						// Arrived home: restore the base mode from baseAiMode and reset the script
						// cursor (index 0, forward pass, no count, no move), so mode 11 starts
						// again from its first triple.
						me.aiMode = me.baseAiMode;
						me.moveIndex = 0;
						me.movePass = 1;
						me.moveRepeats = 0;
						me.moveCommand = -1;
					}
				} else {
					// homeRow and homeCol are the home cell.
					if (me.homeRow == me.row && me.homeCol == me.col) {
						me.controller = null;
						me.behavior = null;
						me.aiMode = me.baseAiMode;
						me.moveIndex = 0;
						me.movePass = 1;
						me.moveRepeats = 0;
						me.moveCommand = -1;
					} else {
						// If the home cell is blocked, nothing is planned and the check repeats on
						// every call.
						if (tileMap.getCollision(me, 0, me.homeRow, me.homeCol) == 0) {
							me.controller = new Controller(me, (int) me.row, (int) me.col, (int) me.homeRow,
									(int) me.homeCol);
							if (!(me.controller.findPath(false))) {
								me.controller = null;
							}
						}
					}
				}
			}
			if (me.behavior != null) {
				stepMove(me, 8);
			}
		}
			break;
		case 11:
			// A speed that doesn't divide the tile size drives pixelsLeft below zero. Clamping it here
			// lets the next triple load or the next step start.
			if (me.pixelsLeft < 0) {
				me.pixelsLeft = 0;
			}

			// Forward pass of the move script
			if (me.movePass == (byte) 1 && me.moveRepeats == (byte) 0 && me.pixelsLeft == 0) {
				me.moveCommand = 0;
				me.moveRepeats = 0;
				me.moveStep = 0;

				// Only the index of the triple's first entry is checked against the length, so the
				// length of moveCode must be a multiple of 3.
				if (me.moveIndex < me.moveCode.length) {
					me.moveCommand = me.moveCode[me.moveIndex];
					me.moveRepeats = me.moveCode[me.moveIndex + 1];
					me.moveStep = me.moveCode[me.moveIndex + 2];
					me.moveIndex = (byte) (me.moveIndex + 3);
				} else {
					// At the end of the script, a unit standing on its home cell restarts from
					// index 0. moveCommand -1 matches no move case, so the unit stays still for this
					// call.
					if (me.row == me.homeRow && me.col == me.homeCol) {
						me.moveIndex = 0;
						me.movePass = 1;
						me.moveRepeats = 0;
						me.moveCommand = -1;
					} else {
						// Flip to backward pass
						me.moveIndex = (byte) (me.moveIndex - 3);
						me.movePass = 2;
						me.moveRepeats = 0;
						me.moveCommand = -1;
					}
				}
			}
			// Backward pass with reversed directions
			if (me.movePass == (byte) 2 && me.moveRepeats == (byte) 0 && me.pixelsLeft == 0) {
				me.moveCommand = 0;
				me.moveRepeats = 0;
				me.moveStep = 0;
				if (me.moveIndex >= 0) {
					me.moveCommand = me.moveCode[me.moveIndex];

					// Reverses the direction: up and down (1, 2) swap, left and right (3, 4) swap,
					// and stand (0) stays. Example: the script {4,2,4, 1,1,4} goes right twice,
					// then up once; backward it reads index 3 as down, then index 0 as left twice,
					// and moveIndex then drops to -3.
					me.moveCommand = (me.moveCommand == 1)        ? 2
                                  : (me.moveCommand == 2) ? 1
                                  : (me.moveCommand == 3) ? 4
                                  : (me.moveCommand == 4) ? 3
                                  : me.moveCommand;

					me.moveRepeats = me.moveCode[me.moveIndex + 1];
					me.moveStep = me.moveCode[me.moveIndex + 2];
					me.moveIndex = (byte) (me.moveIndex - 3);
				} else {
					// Backward pass done. The forward block has already run in this call, so the
					// first triple loads on the next call.
					me.moveIndex = (byte) 0;
					me.movePass = (byte) 1;
					me.moveRepeats = (byte) 0;
					me.moveCommand = (byte) -1;
				}
			}

			// Execute Move
			switch ((int) me.moveCommand) {
			case 0: // Stand still
				if (me.pixelsLeft == 0) {
					// Standing counts as one repeat and lasts tileH/4 calls, used up by the
					// 4-pixel countdown below.
					me.pixelsLeft = tileMap.tileH;
					me.moveRepeats = (byte) (me.moveRepeats - 1);
					if (me.animFrame == 3) {
						me.animFrame = 0;
					} else if (me.animFrame == 4) {
						me.animFrame = 1;
					} else if (me.animFrame == 5) {
						me.animFrame = 2;
					}
					me.frame = 0;
				}
				if (me.pixelsLeft > 0) {
					me.pixelsLeft -= 4;
				}
				break;
			case 1: // Up
				// A step starts only onto a cell whose collision isn't 1 and which findSpriteAt
				// reports as empty. The count drops only when a step starts, so a blocked step is
				// tried again on every call.
				if (me.pixelsLeft == 0 && tileMap.getCollision(me, 0, me.row - 1,
						me.col) != 1) {
					if (findSpriteAt(me, me.row - 1, me.col, true) == null) {
						me.pixelsLeft = tileMap.tileH;
						me.row = (byte) (me.row - 1);
						// mirror is 1 only for leftward steps and 0 otherwise. animFrame 4 is
						// used for up, 3 for down and 5 for either horizontal direction.
						me.mirror = 0;
						me.animFrame = 4;
						me.moveRepeats = (byte) (me.moveRepeats - 1);
					}
				}
				if (me.pixelsLeft > 0) {
					me.pixelY -= me.moveStep;
					me.pixelsLeft -= me.moveStep;
				}
				break;
			case 2: // Down
				if (me.pixelsLeft == 0 && tileMap.getCollision(me, 0, me.row + 1,
						me.col) != 1) {
					if (findSpriteAt(me, me.row + 1, me.col, true) == null) {
						me.pixelsLeft = tileMap.tileH;
						me.row = (byte) (me.row + 1);
						me.mirror = 0;
						me.animFrame = 3;
						me.moveRepeats = (byte) (me.moveRepeats - 1);
					}
				}
				if (me.pixelsLeft > 0) {
					me.pixelY += me.moveStep;
					me.pixelsLeft -= me.moveStep;
				}
				break;
			case 3: // Left
				if (me.pixelsLeft == 0 && tileMap.getCollision(me, 0, me.row,
						me.col - 1) != 1) {
					if (findSpriteAt(me, me.row, me.col - 1, true) == null) {
						me.pixelsLeft = tileMap.tileW;
						me.col = (byte) (me.col - 1);
						me.mirror = 1;
						me.animFrame = 5;
						me.moveRepeats = (byte) (me.moveRepeats - 1);
					}
				}
				if (me.pixelsLeft > 0) {
					// This direction advances a fixed 4 pixels per call, not the speed taken from
					// the triple.
					me.pixelX -= 4;
					me.pixelsLeft -= 4;
				}
				break;
			case 4: // Right
				if (me.pixelsLeft == 0) {
					if (tileMap.getCollision(me, 0, (int) me.row,
							me.col + 1) != 1) {
						if ((findSpriteAt(me, me.row, me.col + 1, true)) == null) {
							me.pixelsLeft = tileMap.tileW;
							me.col = (byte) (me.col + 1);
							me.mirror = 0;
							me.animFrame = 5;
							me.moveRepeats = (byte) (me.moveRepeats - 1);
						} else {
							// A blocked right step sets horizontalDir to 1 and keeps the count
							// unchanged, so the move is tried again on the next call.
							me.horizontalDir = 1;
							me.pixelsLeft = 0;
							break;
						}
					} else {
						me.horizontalDir = 1;
						me.pixelsLeft = 0;
						break;
					}
				}
				if (me.pixelsLeft > 0) {
					me.pixelX += me.moveStep;
					me.pixelsLeft -= me.moveStep;
				}
				break;
			}
			break;
		case 4: // Patrol Up-Down
			// verticalDir 1 walks up and 2 walks down; any other value leaves the unit standing.
			if (me.verticalDir == 1) { // Face Up
				if (me.pixelsLeft == 0) {
					if (tileMap.getCollision(me, 0, me.row - 1,
							me.col) == 1
							|| findSpriteAt(me, me.row - 1, me.col, true) != null) {
						// Blocked, turn around
						me.verticalDir = 2;
						// The turn uses up the call: the unit stays put this call and steps the
						// other way on the next one.
						me.pixelsLeft = 0;
						break;
					}
					me.pixelsLeft = tileMap.tileH;
					me.row = (byte) (me.row - 1);
					me.mirror = 0;
					me.animFrame = 4;
				}
				if (me.pixelsLeft > 0) {
					me.pixelY -= 4;
					me.pixelsLeft -= 4;
				}
			} else if (me.verticalDir == 2) { // Face Down
				if (me.pixelsLeft == 0) {
					if (tileMap.getCollision(me, 0, me.row + 1,
							me.col) == 1
							|| findSpriteAt(me, me.row + 1, me.col, true) != null) {
						// Blocked, turn around
						me.verticalDir = 1;
						me.pixelsLeft = 0;
						break;
					}
					me.pixelsLeft = tileMap.tileH;
					me.row = (byte) (me.row + 1);
					me.mirror = 0;
					me.animFrame = 3;
				}
				if (me.pixelsLeft > 0) {
					me.pixelY += 4;
					me.pixelsLeft -= 4;
				}
			}
			break;
		case 5: // Patrol Left-Right
			// horizontalDir 1 walks left and 2 walks right. When a wall (collision 1) or a sprite blocks
			// the way, the unit reverses and waits one call.
			if (me.horizontalDir == 1) { // Face Left
				if (me.pixelsLeft == 0) {
					if (tileMap.getCollision(me, 0, me.row,
							me.col - 1) != 1) {
						if (findSpriteAt(me, me.row, me.col - 1, true) == null) {
							me.pixelsLeft = tileMap.tileW;
							me.col = (byte) (me.col - 1);
							me.mirror = 1;
							me.animFrame = 5;
						} else {
							me.horizontalDir = 2;
							me.pixelsLeft = 0;
							break;
						}
					} else {
						// Wall, turn around
						me.horizontalDir = 2;
						me.pixelsLeft = 0;
						break;
					}
				}
				if (me.pixelsLeft > 0) {
					me.pixelX -= 4;
					me.pixelsLeft -= 4;
				}
			} else if (me.horizontalDir == 2) { // Face Right
				if (me.pixelsLeft == 0) {
					if (tileMap.getCollision(me, 0, me.row,
							me.col + 1) != 1) {
						if (findSpriteAt(me, me.row, me.col + 1, true) == null) {
							me.pixelsLeft = tileMap.tileW;
							me.col = (byte) (me.col + 1);
							me.mirror = 0;
							me.animFrame = 5;
						} else {
							me.horizontalDir = 1;
							me.pixelsLeft = 0;
							break;
						}
					} else {
						// Wall, turn around
						me.horizontalDir = 1;
						me.pixelsLeft = 0;
						break;
					}
				}
				if (me.pixelsLeft > 0) {
					me.pixelX += 4;
					me.pixelsLeft -= 4;
				}
			}
			break;
		case 6: // Patrol vertically, then horizontally
			// Cycle: walk up until blocked, then down until blocked; then verticalDir 0 hands
			// control to the horizontal walk by horizontalDir. Being blocked while going right sets
			// horizontalDir to left and verticalDir back to 1, which restarts the cycle. Being
			// blocked while going left only turns the unit right.
			if (me.verticalDir == 1) { // Face Up
				if (me.pixelsLeft == 0) {
					if (tileMap.getCollision(me, 0, me.row - 1,
							me.col) != 1) {
						if (findSpriteAt(me, me.row - 1, me.col, true) == null) {
							me.pixelsLeft = tileMap.tileH;
							me.row = (byte) (me.row - 1);
							me.mirror = 0;
							me.animFrame = 4;
						} else {
							me.verticalDir = 2;
							me.pixelsLeft = 0;
							break;
						}
					} else {
						// Wall, turn around
						me.verticalDir = 2;
						me.pixelsLeft = 0;
						break;
					}
				}
				if (me.pixelsLeft > 0) {
					me.pixelY -= 4;
					me.pixelsLeft -= 4;
				}
			} else if (me.verticalDir == 2) { // Face Down
				if (me.pixelsLeft == 0) {
					if (tileMap.getCollision(me, 0, me.row + 1,
							me.col) != 1) {
						if (findSpriteAt(me, me.row + 1, me.col, true) == null) {
							me.pixelsLeft = tileMap.tileH;
							me.row = (byte) (me.row + 1);
							me.mirror = 0;
							me.animFrame = 3;
						} else {
							me.verticalDir = 0;
							me.pixelsLeft = 0;
							break;
						}
					} else {
						// Wall, stop vertical patrol
						me.verticalDir = 0;
						me.pixelsLeft = 0;
						break;
					}
				}
				if (me.pixelsLeft > 0) {
					me.pixelY += 4;
					me.pixelsLeft -= 4;
				}
			}
			// Fall Back to Horizontal Pattern
			else if (me.horizontalDir == 1) { // Face Left
				if (me.pixelsLeft == 0) {
					if (tileMap.getCollision(me, 0, me.row,
							me.col - 1) != 1) {
						if (findSpriteAt(me, me.row, me.col - 1, true) == null) {
							me.pixelsLeft = tileMap.tileW;
							me.col = (byte) (me.col - 1);
							me.mirror = 1;
							me.animFrame = 5;
						} else {
							me.horizontalDir = 2;
							me.pixelsLeft = 0;
							break;
						}
					} else {
						// Wall, turn around
						me.horizontalDir = 2;
						me.pixelsLeft = 0;
						break;
					}
				}
				if (me.pixelsLeft > 0) {
					me.pixelX -= 4;
					me.pixelsLeft -= 4;
				}
			} else if (me.horizontalDir == 2) { // Face Right

				if (me.pixelsLeft == 0) {
					if (tileMap.getCollision(me, 0, me.row,
							me.col + 1) != 1) {
						if (findSpriteAt(me, me.row, me.col + 1, true) == null) {
							me.pixelsLeft = tileMap.tileW;
							me.col = (byte) (me.col + 1);
							me.mirror = 0;
							me.animFrame = 5;
						} else {
							me.horizontalDir = 1;
							me.verticalDir = 1;
							me.pixelsLeft = 0;
							break;
						}
					} else {
						// Wall, turn around
						me.horizontalDir = 1;
						me.verticalDir = 1;
						me.pixelsLeft = 0;
						break;
					}
				}
				if (me.pixelsLeft > 0) {
					me.pixelX += 4;
					me.pixelsLeft -= 4;
				}
			}
			break;
		case 2: // Idle
			break;
		case 3: // Random wander
			if (me.pixelsLeft == 0) {
				// Picks a new direction whenever the unit is between cells. Here 0 is up, 1 down,
				// 2 left and 3 right, unlike mode 11, where 1 to 4 mean up, down, left and right.
				me.moveCommand = (byte) randomInRange(2, 0, 4);
			}
			switch ((int) me.moveCommand) {
			case 0: // Up
				// A blocked choice starts no step; the unit stays where it is and picks again on
				// the next call.
				if (me.pixelsLeft == 0) {
					if (tileMap.getCollision(me, 0, me.row - 1,
							me.col) != 1) {
						if (findSpriteAt(me, me.row - 1, me.col, true) == null) {
							me.pixelsLeft = tileMap.tileH;
							me.row = (byte) (me.row - 1);
							me.mirror = 0;
							me.animFrame = 4;
						}
					}
				}
				if (me.pixelsLeft > 0) {
					me.pixelY -= moveSpeed;
					me.pixelsLeft -= moveSpeed;
				}
				break;
			case 1: // Down
				if (me.pixelsLeft == 0) {
					if (tileMap.getCollision(me, 0, me.row + 1,
							me.col) != 1) {
						if (findSpriteAt(me, me.row + 1, me.col, true) == null) {
							me.pixelsLeft = tileMap.tileH;
							me.row = (byte) (me.row + 1);
							me.mirror = 0;
							me.animFrame = 3;
						}
					}
				}
				if (me.pixelsLeft > 0) {
					me.pixelY += moveSpeed;
					me.pixelsLeft -= moveSpeed;
				}
				break;
			case 2: // Left
				if (me.pixelsLeft == 0) {
					if (tileMap.getCollision(me, 0, me.row,
							me.col - 1) != 1) {
						if (findSpriteAt(me, me.row, me.col - 1, true) == null) {
							me.pixelsLeft = tileMap.tileW;
							me.col = (byte) (me.col - 1);
							me.mirror = 1;
							me.animFrame = 5;
						}
					}
				}
				if (me.pixelsLeft > 0) {
					me.pixelX -= moveSpeed;
					me.pixelsLeft -= moveSpeed;
				}
				break;
			case 3: // Right
				if (me.pixelsLeft == 0) {
					if (tileMap.getCollision(me, 0, me.row,
							me.col + 1) != 1) {
						if ((findSpriteAt(me, me.row, me.col + 1, true)) == null) {
							me.pixelsLeft = tileMap.tileW;
							me.col = (byte) (me.col + 1);
							me.mirror = 0;
							me.animFrame = 5;
						}
					}
				}
				if (me.pixelsLeft > 0) {
					me.pixelX += moveSpeed;
					me.pixelsLeft -= moveSpeed;
				}
				break;
			}
			break;
		case 7: // Chase Player
		{
			// Decide direction
			if (player.col < me.col - 1) { // Player is left
				// Try left first, then down, then up
				if (me.pixelsLeft == 0) {
					if (tileMap.getCollision(me, 0, me.row,
							me.col - 1) != 1
							&& findSpriteAt(me, me.row, me.col - 1, true) == null) {
						me.pixelsLeft = tileMap.tileW;
						me.col = (byte) (me.col - 1);
						me.mirror = 1;
						me.animFrame = 5;
						// sprite records the direction of the step in progress (1 left, 2 right, 3
						// up, 4 down), so the execution block below keeps sliding the same way on
						// later calls.
						me.sprite = 1;
					} else if (tileMap.getCollision(me, 0,
							me.row + 1, me.col) != 1
							&& findSpriteAt(me, me.row + 1, me.col, true) == null) {
						// Try down
						me.pixelsLeft = tileMap.tileH;
						me.row = (byte) (me.row + 1);
						me.mirror = 0;
						me.animFrame = 3;
						me.sprite = 4;
					} else if (tileMap.getCollision(me, 0, me.row - 1,
							me.col) != 1
							&& findSpriteAt(me, me.row - 1, me.col, true) == null) {
						// Try up
						me.pixelsLeft = tileMap.tileH;
						me.row = (byte) (me.row - 1);
						me.mirror = 0;
						me.animFrame = 4;
						me.sprite = 3;
					}
				}

				// No step could start: show standing frame 2 with mirror 1, the same value set
				// for leftward steps.
				if (me.pixelsLeft == 0) {
					me.pixelsLeft = 0;
					me.mirror = 1;
					me.animFrame = 2;
				}
			} else if (player.col > me.col + 1) { // Player is right
				// Try right first, then up, then down
				if (me.pixelsLeft == 0) {
					if (tileMap.getCollision(me, 0, me.row,
							me.col + 1) != 1
							&& findSpriteAt(me, me.row, me.col + 1, true) == null) {
						me.pixelsLeft = tileMap.tileW;
						me.col = (byte) (me.col + 1);
						me.mirror = 0;
						me.animFrame = 5;
						me.sprite = 2;
					} else if (tileMap.getCollision(me, 0, me.row - 1,
							me.col) != 1
							&& findSpriteAt(me, me.row - 1, me.col, true) == null) {
						// Try up
						me.pixelsLeft = tileMap.tileH;
						me.row = (byte) (me.row - 1);
						me.mirror = 0;
						me.animFrame = 4;
						me.sprite = 3;
					} else if (tileMap.getCollision(me, 0,
							me.row + 1, me.col) != 1
							&& findSpriteAt(me, me.row + 1, me.col, true) == null) {
						// Try down
						me.pixelsLeft = tileMap.tileH;
						me.row = (byte) (me.row + 1);
						me.mirror = 0;
						me.animFrame = 3;
						me.sprite = 4;
					}
				}

				if (me.pixelsLeft == 0) {
					me.pixelsLeft = 0;
					me.mirror = 0;
					me.animFrame = 2;
				}
			} else { // Player is in reach horizontally, move vertically
				// If the player is on the unit's row, no step starts and sprite keeps its old
				// value, which moves nothing because pixelsLeft is zero.
				if (player.row < me.row) { // Player is up
					if (me.pixelsLeft == 0) {
						if (tileMap.getCollision(me, 0, me.row - 1,
								me.col) != 1
								&& findSpriteAt(me, me.row - 1, me.col, true) == null) {
							me.pixelsLeft = tileMap.tileH;
							me.row = (byte) (me.row - 1);
							me.mirror = 0;
							me.animFrame = 4;
							me.sprite = 3;
						} else if (tileMap.getCollision(me, 0, me.row,
								me.col - 1) != 1
								&& findSpriteAt(me, me.row, me.col - 1, true) == null) {
							// Try horizontal to bypass obstacle
							me.pixelsLeft = tileMap.tileW;
							me.col = (byte) (me.col - 1);
							me.mirror = 1;
							me.animFrame = 5;
							me.sprite = 1;
						} else if (tileMap.getCollision(me, 0, me.row,
								me.col + 1) != 1
								&& findSpriteAt(me, me.row, me.col + 1, true) == null) {
							// Try horizontal other side
							me.pixelsLeft = tileMap.tileW;
							me.col = (byte) (me.col + 1);
							me.mirror = 0;
							me.animFrame = 5;
							me.sprite = 2;
						}
					}

					if (me.pixelsLeft == 0) {
						me.pixelsLeft = 0;
						me.mirror = 0;
						me.animFrame = 1;
					}
				} else if (player.row > me.row) { // Player is down
					if (me.pixelsLeft == 0) {
						if (tileMap.getCollision(me, 0,
								me.row + 1, me.col) != 1
								&& findSpriteAt(me, me.row + 1, me.col, true) == null) {
							me.pixelsLeft = tileMap.tileH;
							me.row = (byte) (me.row + 1);
							me.mirror = 0;
							me.animFrame = 3;
							me.sprite = 4;
						} else if (tileMap.getCollision(me, 0, me.row,
								me.col - 1) != 1
								&& findSpriteAt(me, me.row, me.col - 1, true) == null) {
							// Try horizontal to bypass obstacle
							me.pixelsLeft = tileMap.tileW;
							me.col = (byte) (me.col - 1);
							me.mirror = 1;
							me.animFrame = 5;
							me.sprite = 1;
						} else if (tileMap.getCollision(me, 0, me.row,
								me.col + 1) != 1
								&& findSpriteAt(me, me.row, me.col + 1, true) == null) {
							// Try horizontal other side
							me.pixelsLeft = tileMap.tileW;
							me.col = (byte) (me.col + 1);
							me.mirror = 0;
							me.animFrame = 5;
							me.sprite = 2;
						}
					}
					if (me.pixelsLeft == 0) {
						me.pixelsLeft = 0;
						me.mirror = 0;
						me.animFrame = 0;
					}
				}
			}

			// Execute move
			if (me.sprite == 1) { // Left
				if (me.pixelsLeft > 0) {
					me.pixelX -= moveSpeed;
					me.pixelsLeft -= moveSpeed;
				}
			} else if (me.sprite == 2) { // Right
				if (me.pixelsLeft > 0) {
					me.pixelX += moveSpeed;
					me.pixelsLeft -= moveSpeed;
				}
			} else if (me.sprite == 3) { // Up
				if (me.pixelsLeft > 0) {
					me.pixelY -= moveSpeed;
					me.pixelsLeft -= moveSpeed;
				}
			} else if (me.sprite == 4 && me.pixelsLeft > 0) { // Down
				me.pixelY += moveSpeed;
				me.pixelsLeft -= moveSpeed;
			}

			// Player out of reach: fall back to the patrol behaviour
			if (me.pixelsLeft == 0) {
				if (me.baseAiMode == 4) {
					if (me.col <= player.col - 2
							|| me.col >= player.col + 2) {
						me.aiMode = 4;
						break;
					}
				} else if (me.baseAiMode == 5) {
					if (me.row <= player.row - 2
							|| me.row >= player.row + 2) {
						me.aiMode = 5;
						break;
					}
				}
			}
		}
			break;
		}
	}

    /*
     * Drives one game screen: it moves actors one tile at a time, either for story scripts or along a
     * found path, and scrolls the shared static camera so it stays inside the map. It also parses map
     * cells and the shop list from binary resources, and draws the sound options page with drifting
     * bubbles and volume bars. Screen size, tileMap, cameraX/cameraY and one Random are static and
     * shared by all methods. A tile step starts by setting an actor's pixelsLeft to the tile size
     * and committing its new row and column at once. Each later tick subtracts the speed from it until
     * it reaches zero.
     */
 // 选项焦点

    // 剧情中按方向逐格移动角色，步数走完后恢复站立状态
    private void updateScriptMove(Actor actor) {
        // step is pixels per tick and pixelsLeft is the pixels left in the current tile step. With
        // tileW 50 and speed 5 one tile takes 10 ticks. Direction 0 is left, 1 right, 2 up, 3
        // down.
        byte step = actor.sound;
        if(actor.moveDirection == 0) {
            // A new step begins only when the actor is idle between tiles, steps remain, the
            // target cell's block type is not 1 and no other actor stands there. Otherwise it
            // waits and tries again on the next tick.
            if(actor.pixelsLeft == 0 && actor.moveSteps > 0 && tileMap.getCollision(actor, 0, actor.row, actor.col - 1) != 1 && findSpriteAt(actor, actor.row, actor.col - 1, false) == null) {
                actor.pixelsLeft = tileMap.tileW;
                actor.col--;
                // turnMode 1 faces the walking direction, the same facing moveToTile uses.
                // turnMode 2 faces the other way. Any other value keeps the current animation.
                // Role 77 keeps its mirror flag.
                if(actor.turnMode == 1) {
                    if(actor.stage.startY != 77) {
                        actor.mirror = 1;
                    }
                    actor.animFrame = 5;
                } else if(actor.turnMode == 2) {
                    actor.mirror = 0;
                    actor.animFrame = 5;
                }
            }
            if(actor.pixelsLeft > 0) {
                actor.pixelX -= step;
                actor.pixelsLeft -= step;
                // flipped marks the actor the camera follows. The camera moves opposite to the
                // actor and is pinned at 0 once it passes the map edge, which also ends the
                // following.
                if(actor.flipped) {
                    if(cameraX > 0) {
                        cameraX = 0;
                        actor.flipped = false;
                    } else {
                        cameraX += step;
                    }
                }
                if(actor.pixelsLeft == 0) {
                    actor.moveSteps--;
                }
            }
        } else if(actor.moveDirection == 1) {
            if(actor.pixelsLeft == 0 && actor.moveSteps > 0 && tileMap.getCollision(actor, 0, actor.row, actor.col + 1) != 1 && findSpriteAt(actor, actor.row, actor.col + 1, false) == null) {
                actor.pixelsLeft = tileMap.tileW;
                actor.col++;
                if(actor.turnMode == 1) {
                    actor.mirror = 0;
                    actor.animFrame = 5;
                } else if(actor.turnMode == 2) {
                    actor.mirror = 1;
                    actor.animFrame = 5;
                }
            }
            if(actor.pixelsLeft > 0) {
                actor.pixelX += step;
                actor.pixelsLeft -= step;
                if(actor.flipped) {
                    // The right limit is the map width minus the screen width. For example, 30
                    // columns of 32 px on a 320 px screen give -640.
                    if(cameraX < -(tileMap.mapCols * tileMap.tileW - screenWidth)) {
                        cameraX = (short)(-(tileMap.mapCols * tileMap.tileW - screenWidth));
                        actor.flipped = false;
                    } else {
                        cameraX -= step;
                    }
                }
                if(actor.pixelsLeft == 0) {
                    actor.moveSteps--;
                }
            }
        } else if(actor.moveDirection == 2) {
            if(actor.pixelsLeft == 0 && actor.moveSteps > 0 && tileMap.getCollision(actor, 0, actor.row - 1, actor.col) != 1 && findSpriteAt(actor, actor.row - 1, actor.col, false) == null) {
                actor.pixelsLeft = tileMap.tileH;
                actor.row--;
                if(actor.turnMode == 1) {
                    actor.mirror = 0;
                    actor.animFrame = 4;
                } else if(actor.turnMode == 2) {
                    actor.mirror = 0;
                    actor.animFrame = 3;
                }
            }
            if(actor.pixelsLeft > 0) {
                actor.pixelY -= step;
                actor.pixelsLeft -= step;
                if(actor.flipped) {
                    if(cameraY > 0) {
                        cameraY = 0;
                        actor.flipped = false;
                    } else {
                        cameraY += step;
                    }
                }
                if(actor.pixelsLeft == 0) {
                    actor.moveSteps--;
                }
            }
        } else if(actor.moveDirection == 3) {
            if(actor.pixelsLeft == 0 && actor.moveSteps > 0 && tileMap.getCollision(actor, 0, actor.row + 1, actor.col) != 1 && findSpriteAt(actor, actor.row + 1, actor.col, false) == null) {
                actor.pixelsLeft = tileMap.tileH;
                actor.row++;
                if(actor.turnMode == 1) {
                    actor.mirror = 0;
                    actor.animFrame = 3;
                } else if(actor.turnMode == 2) {
                    actor.mirror = 0;
                    actor.animFrame = 4;
                }
            }
            if(actor.pixelsLeft > 0) {
                actor.pixelY += step;
                actor.pixelsLeft -= step;
                if(actor.flipped) {
                    if(cameraY < -(tileMap.mapRows * tileMap.tileH - screenHeight)) {
                        cameraY = (short)(-(tileMap.mapRows * tileMap.tileH - screenHeight));
                        actor.flipped = false;
                    } else {
                        cameraY -= step;
                    }
                }
                if(actor.pixelsLeft == 0) {
                    actor.moveSteps--;
                }
            }
        }
        // This also runs when moveSteps started at zero, so such a move ends at once. Walk
        // animations 3, 4 and 5 become standing 0, 1 and 2, and the actor's default behavior comes
        // back.
        if(actor.moveSteps <= 0) {
            if(actor.jumping) {
                scriptIndex++;
                stepDone = false;
            }
            // 行走动画切回对应的站立动画
            if(actor.animFrame == 3) {
                actor.animFrame = 0;
            } else if(actor.animFrame == 4) {
                actor.animFrame = 1;
            } else if(actor.animFrame == 5) {
                actor.animFrame = 2;
            }
            actor.alpha = 0;
            actor.jumping = false;
            actor.turnMode = 0;
            actor.flipped = false;
            actor.aiMode = actor.baseAiMode;
        }
    }

    // 向相邻格子迈出一步；格子被占用时放弃当前目标
    private void moveToTile(Actor actor, int row, int col, int pathIndex) {
        // row and col are expected to be one cell away. The path entry is removed only when the
        // step really starts.
        if(findSpriteAt(actor, row, col, false) == null) {
            actor.pixelsLeft = (row != actor.row) ? tileMap.tileH : tileMap.tileW;
            actor.controller.path.removeAt(pathIndex);
            // sfx stores the direction for stepMove: 0 up, 1 down, 2 left, 3 right. A cell that
            // matches none of these keeps the old sfx and animation, but the indices still move.
            if(row < actor.row && col == actor.col) {
                actor.sfx = 0;
                actor.animFrame = 4;
                actor.mirror = 0;
            } else if(row > actor.row && col == actor.col) {
                actor.sfx = 1;
                actor.animFrame = 3;
                actor.mirror = 0;
            } else if(row == actor.row && col < actor.col) {
                actor.sfx = 2;
                actor.animFrame = 5;
                actor.mirror = 1;
            } else if(row == actor.row && col > actor.col) {
                actor.sfx = 3;
                actor.animFrame = 5;
                actor.mirror = 0;
            }
            // Grid indices are committed now; stepMove moves the pixel position toward them over
            // the next ticks.
            actor.row = (byte)row;
            actor.col = (byte)col;
            return;
        }
        // When the cell is taken, the goal is dropped but the path entry stays.
        actor.behavior = null;
    }

    /**
     * Moves the actor one tick in the sfx direction. A following camera scrolls only while the
     * actor's cell, seen on screen, is past the screen center. Because >> binds tighter than < and
     * >, each test compares against half the screen. For example, with tileH 32, row 3 and cameraY
     * -64, 96-64=32 is below 120, so the camera scrolls up. An sfx outside 0..3 does nothing.
     */
    private static void stepMove(Actor actor, int step) {
        switch(actor.sfx) {
        case 0:
            if(actor.pixelsLeft > 0) {
                actor.pixelY -= step;
                actor.pixelsLeft -= step;
                if(actor.flipped) {
                    if(actor.row * tileMap.tileH + cameraY < screenHeight >> 1 && cameraY < 0)
                        cameraY += step;
                    if(cameraY > 0) {
                        cameraY = 0;
                        return;
                    }
                }
            }
            break;

        case 1:
            if(actor.pixelsLeft > 0) {
                actor.pixelY += step;
                actor.pixelsLeft -= step;
                if(actor.flipped) {
                    short temp = (short)(-(tileMap.mapRows * tileMap.tileH - screenHeight));
                    if(actor.row * tileMap.tileH + cameraY > screenHeight >> 1 && cameraY > temp)
                        cameraY -= step;
                    if(cameraY < temp)
                        cameraY = temp;
                    return;
                }
            }
            break;

        case 2:
            if(actor.pixelsLeft > 0) {
                actor.pixelX -= step;
                actor.pixelsLeft -= step;
                if(actor.flipped) {
                    if(actor.col * tileMap.tileW + cameraX < screenWidth >> 1 && cameraX < 0)
                        cameraX += step;
                    if(cameraX > 0) {
                        cameraX = 0;
                        return;
                    }
                }
            }
            break;

        case 3:
            if(actor.pixelsLeft > 0) {
                actor.pixelX += step;
                actor.pixelsLeft -= step;
                if(actor.flipped) {
                    short temp = (short)(-(tileMap.mapCols * tileMap.tileW - screenWidth));
                    if(actor.col * tileMap.tileW + cameraX > screenWidth >> 1 && cameraX > temp)
                        cameraX -= step;
                    if(cameraX < temp)
                        cameraX = temp;
                }
            }
            break;

        default:
        }
    }

    /**
     * Reads one cell record field by field. Unread values must still be consumed so that the
     * following fields stay aligned, so the read order must match the file exactly.
     */
    private static void readMapData(Cell cell, DataInputStream stream) {
        try {
            stream.readByte();
            stream.readBoolean();
            cell.frameIndex = stream.readByte();
            stream.readByte();
            cell.frameCount = stream.readByte();
            stream.readByte();
            stream.readBoolean();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readBoolean();
            cell.active = stream.readBoolean();
            // The two size bytes are present only when the active flag is true. They are unsigned,
            // 0 to 255.
            if(cell.active) {
                cell.sizeX = (short)stream.readUnsignedByte();
                cell.sizeY = (short)stream.readUnsignedByte();
            }
            short len = stream.readShort();
            cell.grid = new short[len][];
            for(int i = 0; i < len; i++) {
                // Each grid row stores its signed index byte in slot 0, followed by sublen
                // unsigned bytes. Index 4 with bytes 10 and 200 gives {4, 10, 200}.
                byte indx = stream.readByte();
                byte sublen = stream.readByte();
                cell.grid[i] = new short[sublen + 1];
                cell.grid[i][0] = indx;
                for(int j = 1; j < sublen + 1; j++) {
                    cell.grid[i][j] = (short)stream.readUnsignedByte();
                }
            }
        } catch(IOException e) {
            // On a read error the cell keeps whatever was filled in so far.
            System.out.println("ERR");
        }
    }

    /**
     * Cuts the source at each delimiter match found by indexOf. "1,2,3" with "," matches at 1 and
     * 3, giving "1" and "2", and the tail after the last match gives "3". Adjacent delimiters give
     * empty segments, and a source with no delimiter comes back as one segment.
     */
    public static String[] splitString(String source, String delimiter) {
        int i = 0;
        ObjectList segments = new ObjectList();
        Object o = null;
        int index = 0;
        int cursor = 0;
        cursor = source.indexOf(delimiter);
        int length = source.length();
        int sublen = delimiter.length();
        while(cursor < length && cursor != -1) {
            segments.add(source.substring(index, cursor));
            index = cursor + sublen;
            cursor = source.indexOf(delimiter, cursor + sublen);
        }
        segments.add(source.substring(index + 1 - sublen));
        String[] segmentArray = new String[segments.elements.length];
        for(i = 0; i < segments.elements.length; i++) {
            segmentArray[i] = (String)segments.elements[i];
        }
        return segmentArray;
    }

    /**
     * max <= 0 returns 0, and max == min makes the % divide by zero, which throws
     * ArithmeticException. One value is discarded before the one that is used. With min 3 and max
     * 10, a positive draw gives 0..6 + 3, so 3..9. A negative draw gives -6..0 - 3, and the
     * absolute value gives 3..9 again.
     */
    public static int randomInRange(int seed, int min, int max) {
        int random_max = max;
        int random_min = min;
        if(max <= 0) {
            return 0;
        } else {
            int i;
            int result;
            random.nextInt();
            if((i = random.nextInt()) < 0) {
                result = i % (random_max - random_min) - random_min;
            } else {
                result = i % (random_max - random_min) + random_min;
            }
            if(result < 0) {
                result = -result;
            }
            return result;
        }
    }

    /**
     * Bounds given in reverse order are swapped first, so clamp(15, 10, 0) returns 10.
     */
    public static int clamp(int num, int lowerLimit, int upperLimit) {
        int temp;
        if(lowerLimit > upperLimit) {
            temp = lowerLimit;
            lowerLimit = upperLimit;
            upperLimit = temp;
        }
        if(num > upperLimit) {
            return upperLimit;
        }
        if(num < lowerLimit) {
            return lowerLimit;
        }
        return num;
    }

    // 读取下哪个商店的数据
    private void loadShopData() {
        int i;
        // Layout: a count byte, then for each shop an ID byte, a UTF name and a UTF comma list.
        // The ID is read unsigned and cast back to byte, so it compares with bgmId in the same
        // signed range.
        DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/shop_bin.data"));
        try {
            // This local hides the field of the same name, which stays unchanged.
            int listCount = dis.readUnsignedByte();
            for(i = 0; i < listCount; i++) {
                byte n;
                if(bgmId == (n = (byte)dis.readUnsignedByte())) {
                    scriptText = dis.readUTF();
                    System.out.println("ShopName:" + scriptText);
                    String list = dis.readUTF();
                    String[] lists;
                    lists = splitString(list, ",");
                    entryKinds = new byte[lists.length];
                    entryCounts = new byte[lists.length];
                    for(int j = 0; j < lists.length; j++) {
                        // A non-numeric entry throws NumberFormatException, which the IOException
                        // handler does not catch.
                        entryKinds[j] = Byte.parseByte(lists[j]);
                        entryCounts[j] = 0;// 初始都是0.
                    }
                    lists = null;
                    break;
                } else {
                    // Skips the name and list of a shop that does not match. If no shop matches,
                    // entryKinds and entryCounts keep their earlier values.
                    dis.readUTF();
                    dis.readUTF();
                }
            }
            dis.close();
            dis = null;
        } catch(IOException e) {}

        // Runs even after a read error, because the IOException is swallowed above.
        buyList = new byte[Unit.goodsList.elements.length];

        partCounts = new byte[Unit.armsList.elements.length];
        highlightImage = loadImage("/shop_1");
    }

    // 绘制选项菜单
    private void paintOptions(Graphics graphics) {
        final byte COLOR_WHITE = 0;
        final byte COLOR_YELLOW = 1;
        // 填充背景
        graphics.setColor(0x181818);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // 音乐界面初始化
        if(musicIcon == null) {
            musicIcon = loadImage("/music");
            backgroundImage3 = loadImage("/t1"); // 背景图
            iconImages = new Image[2];
            iconImages[0] = loadImage("/t4");
            iconImages[1] = loadImage("/t5");
            okImage = loadImage("/ok");
            exitImage = loadImage("/exit");

            // 为气泡分配
            bubbleX = new short[7 + 5];
            bubbleY = new short[7 + 5];
            rowData = new byte[7 + 5];
            colData = new byte[7 + 5];
            for(int i = 0; i < bubbleX.length; i++) {
                // 气泡初始化
                bubbleX[i] = (short)randomInRange(2, screenWidth - 50, screenWidth + 50);
                bubbleY[i] = (short)randomInRange(2, screenHeight - 50, screenHeight + 50);
                rowData[i] = (byte)randomInRange(2, 3, 10);
                colData[i] = (byte)randomInRange(2, 3, 5);
            }
            if(menuImage == null) {
                menuImage = loadImage("/menu-4");
            }
        }
        // Despite its name, fontHeight is the background image height. topY puts the image's
        // bottom edge on the screen bottom, and the image is drawn a second time at x 160.
        int fontHeight = backgroundImage3.getHeight();
        int topY = GameCanvas.screenHeight - fontHeight;// 顶部Y坐标
        drawImageRegion(graphics, backgroundImage3, 0, 0, backgroundImage3.getWidth(), fontHeight, 2, 0, topY, 0);
        drawImageAt(graphics, backgroundImage3, 160, topY, 0);
        // Every bubble moves up and to the left each frame, even off screen, but is drawn only
        // inside the screen. Even slots use the first icon and odd slots the second.
        for(int i = 0; i < bubbleX.length; i++) {
            // 只画出屏幕内的气泡
            if(bubbleX[i] >= 0 && bubbleX[i] <= GameCanvas.screenWidth) {
                if(bubbleY[i] >= 0 && bubbleY[i] <= GameCanvas.screenHeight) {
                    if(i % 2 == 0) {
                        drawImageAt(graphics, iconImages[0], bubbleX[i], bubbleY[i], 0);
                    } else {
                        drawImageAt(graphics, iconImages[1], bubbleX[i], bubbleY[i], 0);
                    }
                }
            }
            bubbleX[i] -= rowData[i];
            bubbleY[i] -= colData[i];
            // A bubble that reaches the left edge respawns near the bottom-right corner with new
            // speeds. Its vertical range here starts 30 px above the bottom rather than 50.
            if(bubbleX[i] <= 0) {
                bubbleX[i] = (short)randomInRange(2, screenWidth - 50, screenWidth + 50);
                bubbleY[i] = (short)randomInRange(2, screenHeight - 30, screenHeight + 50);
                rowData[i] = (byte)randomInRange(2, 3, 10);
                colData[i] = (byte)randomInRange(2, 3, 5);
            }
        }

        int offsetY = (GameCanvas.screenHeight >> 1) - 80;
        // Subtraction binds tighter than >>, so this centers musicIcon, then shifts right by two
        // character widths.
        int offsetX = (GameCanvas.screenWidth - musicIcon.getWidth() >> 1) + (GameCanvas.charWidth << 1);
        // 画出音乐选项
        drawOutlinedText(graphics, "音乐：", offsetX - GameCanvas.charWidth * 3, offsetY + 10 + 15, 0xFFFF00, 0xCC8F33);
        // The two constants are compared with optionFocus: 0 marks the music row and 1 the sound
        // effect row.
        if(optionFocus == COLOR_WHITE) {// 如果为音乐
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 2, offsetX - GameCanvas.charWidth * 3 - 30, offsetY + 10 + GameCanvas.lineHeight - 1, 0);
        }
        graphics.drawImage(musicIcon, offsetX, offsetY - 5, 0);
        graphics.setColor(0x00FF00);
        int ii = soundPlayer.volumeLevel / 10;
        // Draws one bar per 10 volume points. Bar i is 4(i+1) px tall and starts 4i px higher, so
        // all bottoms line up as a staircase. Volume 35 gives bars of 4, 8 and 12 px.
        for(int i = 0; i < ii; i++) {
            graphics.fillRect(offsetX + 33 + i * 9, offsetY + 39 - (i << 2), 6, (i + 1) << 2);
        }
        offsetY += 80;
        drawOutlinedText(graphics, "音效：", offsetX - GameCanvas.charWidth * 3, offsetY + 10 + 15, 0xFFFF00, 0xCC8F33);
        if(optionFocus == COLOR_YELLOW) {// 如果为音效
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 2, offsetX - GameCanvas.charWidth * 3 - 30, offsetY + 10 + GameCanvas.lineHeight - 1, 0);
        }
        graphics.drawImage(musicIcon, offsetX, offsetY - 5, 0);
        graphics.setColor(0x00FF00);
        ii = sfxVolume / 10;
        for(int i = 0; i < ii; i++) {
            graphics.fillRect(offsetX + 33 + i * 9, offsetY + 39 - (i << 2), 6, (i + 1) << 2);
        }
        offsetY += 70;
        graphics.setColor(0xFFFFFF);
        // charWidth * 11 / 2 is half the width of the 11-character hint, so the text is centered.
        drawOutlinedText(graphics, "请按左右键调节音量大小", (GameCanvas.screenWidth >> 1) - GameCanvas.charWidth * 11 / 2, offsetY, 0xFFFF00, 0xCC8F33);
        drawLeftSoftKey(graphics);
    }

    // 物品效果：按百分比和固定值恢复两项数值，并更新对应的显示长度
    public static void applyItemEffect(PlayerState player, Item item) {
        // player.maxLife caps life and player.maxMagic caps magic, so both must be nonzero. Example:
        // maxLife 200, life 50, lifePercent 10, lifeBonus 5 gives 50 + 20 + 5 = 75, which is under the cap.
        if(item.lifePercent > 0) {
            player.life += player.maxLife * item.lifePercent / 100;
        }
        player.life += item.lifeBonus;
        if(player.life > player.maxLife) {
            player.life = player.maxLife;
        }
        // 超过上限的 2/10 时清除状态
        int _atk = (player.maxLife << 1) / 10;
        // With maxLife 200 the threshold is 40, so a life of 75 clears the three sprite fields.
        if(player.life > _atk) {
            player.sprite.stamina = 0;
            player.sprite.cooldown = 0;
            player.sprite.kind = 0;
        }
        // Scales life to a length out of 50. Multiplying before dividing keeps precision:
        // 75*1000/200 = 375, then 375*50/1000 = 18.
        player.lifeBar = (short)(player.life * 1000 / player.maxLife * 50 / 1000);
        if(item.magicPercent > 0) {
            player.magic += player.maxMagic * item.magicPercent / 100;
        }
        player.magic += item.magicBonus;
        if(player.magic > player.maxMagic) {
            player.magic = player.maxMagic;
        }
        player.magicBar = (short)(player.magic * 1000 / player.maxMagic * 50 / 1000);
        // A reviving item also sets active and always clears the same sprite fields.
        if(item.revives) {
            player.active = true;
            player.sprite.stamina = 0;
            player.sprite.cooldown = 0;
            player.sprite.kind = 0;
        }
    }

    /**
     * Copies every field of the original into a new Projectile, one by one, and prints posY2 and
     * speed2 to standard output. A field added to Projectile gets only its default value in the
     * copy unless an assignment for it is added here.
     */
    public static Projectile copyEntity(Projectile original) {
        Projectile snapshot = new Projectile();
        snapshot.roleId = original.roleId;
        snapshot.nameText = original.nameText;
        snapshot.spriteIndex = original.spriteIndex;
        snapshot.itemId = original.itemId;
        snapshot.descText = original.descText;
        snapshot.level = original.level;
        snapshot.attackMin = original.attackMin;
        snapshot.attackMax = original.attackMax;
        snapshot.attack = original.attack;
        snapshot.defense = original.defense;
        snapshot.agility = original.agility;
        snapshot.evade = original.evade;
        snapshot.critical = original.critical;
        snapshot.maxMp = original.maxMp;
        snapshot.exp = original.exp;
        snapshot.gold = original.gold;
        snapshot.maxLife = original.maxLife;
        snapshot.rank = original.rank;
        snapshot.stamina = original.stamina;
        snapshot.spirit = original.spirit;
        snapshot.title = original.title;
        snapshot.status = original.status;
        snapshot.element = original.element;
        snapshot.skillIds = original.skillIds;
        snapshot.maxMagic = original.maxMagic;
        snapshot.posY = original.posY;
        snapshot.speed = original.speed;
        snapshot.flags = original.flags;
        snapshot.equipSlots = original.equipSlots;
        snapshot.experience = original.experience;
        snapshot.score = original.score;
        snapshot.hits = original.hits;
        snapshot.kills = original.kills;
        snapshot.deaths = original.deaths;
        snapshot.combo = original.combo;
        snapshot.attribute = original.attribute;
        snapshot.stage = original.stage;
        snapshot.life = original.life;
        snapshot.magic = original.magic;
        snapshot.offsetY = original.offsetY;
        snapshot.sprite = original.sprite;
        snapshot.skillCache = original.skillCache;
        snapshot.scene = original.scene;
        snapshot.posX2 = original.posX2;
        snapshot.posY2 = original.posY2;
        snapshot.returnScene = original.returnScene;
        System.out.println("GoodJI:" + snapshot.posY2);
        snapshot.speed2 = original.speed2;
        System.out.println("ArmJI:" + snapshot.speed2);
        snapshot.alive = original.alive;
        return snapshot;
    }

}
