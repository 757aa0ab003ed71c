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
	private static byte difficulty2 = 2;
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
	private boolean dirty2 = false;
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
	private static byte phase2 = 0;
	private Controller battleState = null;
	private Cell2 currentStep = null;
	public Hashtable cache = new Hashtable();
	public Hashtable refCounts = new Hashtable();
	public Unit[] units = null;
	public Item[] itemDefs = null;
	public Equipment[] equipDefs = null;
	private StageLoader party = null;
	public Projectile[] monsters = null;
	public Monster[] items = null;
	public Sprite[] chapters = null;
	public BattleScreen animation = null;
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
	private byte countAdjust = 0;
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
	private SceneView menuState = null;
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
			smsPanel.active = true;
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

}
