/*
 * Draws the world map, system menu and task result pages, and runs task timers and reward payout.
 * updateTasks walks the task list each frame, counting down timed tasks. When a task times out or
 * its event flag is set, it stores the task in currentTask, opens the dialog and sets screenState
 * to 4. A completed task also triggers addRewards, which pays every party unit and merges item and
 * equipment rewards into the shared Unit lists. Equipment is filed by kind through addItemToBag,
 * rebuilt by resetBags and filtered per unit by refreshFilteredList. All drawing relies on the
 * static layout values charWidth and lineHeight being set first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static short	screenWidth		= 320;
    public static short	screenHeight	= 240;
    public static short	frameDelay		= 50;
    public static short	spacing			= 20;
    public static int	counter			= 0;
    //当前屏幕状态
    public static byte	screenState		= 1;
    public static byte	charsPerLine	= 18;
    private byte[] flagValues = new byte[255];
    /**
     * Indexed by a task's flagIndex; a true entry makes updateTasks treat that task as completed.
     * 255 slots cover indices 0 to 254.
     */
    private boolean[] eventFlags = new boolean[255];
    //字符宽度
    public static byte charWidth		= 0;
    //字符行高
    public static byte lineHeight		= 0;
    //地图资源管理器
    public static TileMap	tileMap	= null;
    //任务集合
    public ObjectList	tasks	= new ObjectList();
    //当前任务
    private Snapshot	currentTask		= null;
    /**
     * Set to true by updateTasks when a timed task's timer reaches zero.
     */
    private boolean		taskFailed	= false;
    /**
     * Set to true by updateTasks whenever a task's event flag is found set.
     */
    private boolean 	taskCompleted 	= false;
    private boolean 	waiting	= false;
    private byte		subState	= 0;
    public static short		stepCount		= 0;
    //玩家对象
    public static Actor	player = null;
    public Unit[] units = null;
    //物品列表
    public Item[] items = null;
    //装备列表
    public Equipment[] equipments = null;
    private StageLoader stage = null;
    public Monster[] monsters = null;
    public static Image[]	menuItemImages	= null;
    public static Image	cornerImage = null;
    public static Image	backgroundImage = null;
    public static Image	highlightBoxImage = null;
    public static Image	boxImage = null;
    private String menuLabels []	= new String[] { "状 态", "装 备", "背 包", "队 伍", "任 务", "地 图", "系 统" };
    private byte menuIndex		= 0;
    //系统菜单
    private String systemMenuLabels []	= new String[] { "\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5b58\u6863", "\u6e38\u620f\u8bfb\u6863", "\u8fd4\u56de\u83dc\u5355" };
   
    private byte menuCursor		= 0;
    private byte aiState		= 0;
    private byte actionIndex		= 0;
    private byte countAdjust		= 0;
    
    private byte equipCursor 		= 0;
    
    private ObjectList		filteredItems = null;
    private Image[]		iconImages = null;
    private Image		menuImage	= null;
    
    /**
     * refreshFilteredList resets this to -3 each time the list is rebuilt.
     */
    private short		listScroll		= -3;
    /**
     * With firstVisible and visibleCount, forms the scroll window over filteredItems; visibleCount
     * never exceeds 5 after a rebuild.
     */
    private byte		selectedIndex		= -1;
    private byte		firstVisible		= 0;
    private byte		visibleCount = 0;
    private Image		cachedImage = null;
    private SceneView	sceneView = null;
    /**
     * In mapMode 0, cities whose index is at most this value show their names, so 0 still opens
     * the first city.
     */
    private byte		unlockedCities		= 0;
    int					panelWidth		= 176;
    int					panelHeight		= 240;
    int					panelX = 0;
    int					panelY = 0;
    int					centerX = 0;
    public byte			displayMode		= 1;
    public short		hudValue		= 0;
    public byte[]   	dialogData = null;
    public boolean 		dialogActive = false;
    public byte			dialogLine = 0;
    
    /**
     * Added to every road and city coordinate in drawMap, so changing these pans the whole map.
     */
    private int		mapOffsetX		= 0;
	private int		mapOffsetY		= 0;
	/**
	 * Flipped by drawMap on each frame in which the cursor city is drawn, so the cursor frame and
	 * the minimap marker blink in opposite phases.
	 */
	private boolean	blinkOn	= true;
	/**
	 * Zero means the minimap marker position has not been computed; drawMap fills it once and
	 * reuses it afterwards.
	 */
	private int		markerX		= 0;
	private int		markerY			= 0;
	private String[]	systemMenuItems;
	private int			detailScroll = 0;
	private String[]	cityNames = null;
	private int[]		cityX = null;
	private int[]		cityY = null;
	private int[]		roadX1 = null;
	private int[]		roadY1 = null;
	private int[]		roadX2 = null;
	private int[]		roadY2 = null;
	private byte		mapCursor = 0;
	private boolean		cityClosedNotice = false;
	private byte		selectedRegion = 0;
	private byte		selectedCity = 0;
	/**
	 * 0 shows the unlock view; any other value highlights selectedCity, but only when mapMode - 1
	 * equals selectedRegion.
	 */
	private byte		mapMode = 0;
    
    private void drawMap(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		// Tiles the background image down the screen every lineHeight + 10 pixels, so lineHeight
		// must be set or the step is only 10.
		for (int i = 0; i < screenHeight; i += lineHeight + 10)
			g.drawImage(backgroundImage, 0, i, 0);
		
		g.setClip(0, 0, screenWidth, screenHeight);
		
		g.setColor(0xffffff);
		
		// The four road arrays are read in parallel and must all be at least as long as roadX1.
		for (int i = 0; i < roadX1.length; i++) {
			g.drawLine(roadX1[i] + mapOffsetX , roadY1[i] + mapOffsetY, roadX2[i] + mapOffsetX,
					roadY2[i] + mapOffsetY);
		}
		int strcount = cityNames.length;		
    	// A one-element array, because drawBox takes a String array; it is reused for each city.
    	String[] title = {""};
		
    	for (int i = 0; i < strcount; i++) {
			title[0] = cityNames[i];
			
			if (mapMode == 0) {
				if (i <= unlockedCities)
					drawBox(g, highlightBoxImage, title, mapOffsetX + cityX[i], mapOffsetY
						+ cityY[i], 2, 0, 0x416c9e, 0xffff00, 0);
				else {
					// Locked cities replace their name with a fixed label, which also sets the
					// cursor frame width below.
					title[0] = "\u672a\u5f00\u542f";
					drawBox(g, boxImage, title, mapOffsetX + cityX[i], mapOffsetY
									+ cityY[i], 2, 0, 0x244061,
							0xfed8a3, 0);
				}
				
			} else {
				// Example: mapMode 2 with selectedRegion 1 highlights city selectedCity; any other
				// mapMode draws every city plain.
				if (mapMode - 1 == selectedRegion)
					if (i == selectedCity)
						drawBox(g, highlightBoxImage, title, mapOffsetX + cityX[i], mapOffsetY
										+ cityY[i], 2, 0, 0x416c9e,
								0xffff00, 0);
					else
						drawBox(g, boxImage, title, mapOffsetX + cityX[i], mapOffsetY
										+ cityY[i], 2, 0, 0x244061,
								0xfed8a3, 0);
				else
					drawBox(g, boxImage, title, mapOffsetX + cityX[i], mapOffsetY
									+ cityY[i], 2, 0, 0x244061,
							0xfed8a3, 0);
			}
			
			// The cursor frame is drawn on alternate frames. Its width is the name length times
			// charWidth plus 5, e.g. 4 characters at 12 pixels gives 53.
			if (i == mapCursor) {
				if (blinkOn) {
					g.setColor(0);
					blinkOn = false;
					int len = title[0].length() * charWidth + 5;
					g.drawRect(mapOffsetX + cityX[i],
							mapOffsetY + cityY[i], len, lineHeight);
				} else {
					blinkOn = true;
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
		drawBox(g, highlightBoxImage, location, 30, barTop + 20, 5, 0,
				0x416c9e, 0xffff00, 0);
		
		
		// The minimap is a 50x50 box placed 80 pixels from the right edge.
		int x = (screenWidth - 80);
		g.setColor(0x416c9e);
		g.fillRect(x , barTop + 5, 50, 50);
		g.setColor(0xffff00);
		g.drawRect(x, barTop + 5, 50, 50);
		
		// 按玩家在地图中的位置计算小地图上的标记点
		if (markerX == 0) {
			// Scales the player's start position into the 50-pixel box using 10-bit fixed point.
			// Example: startX 160 on 40 columns of 16 pixels gives (163840 / 640) * 50 >> 10 = 12,
			// so the marker sits 12 pixels inside the box.
			int x1 = ((player.startX << 10) / (tileMap.mapCols * tileMap.tileW) * 50) >> 10;
			int y1 = ((player.startY << 10) / (tileMap.mapRows * tileMap.tileH) * 50) >> 10;
			markerX = x + x1;
			markerY = barTop + y1;
			
			// Clamps the marker inside the box edges so a start point beyond the map size cannot
			// draw it outside.
			if (markerX < x)
				markerX = x;
			else if (markerX > x + 50)
				markerX = x + 49;
			
			if (markerY < barTop + 5)
				markerY = barTop + 5;
			else if (markerY > barTop + 55)
				markerY = barTop + 54;
			
		}
		
		// Reads blinkOn after the cursor loop may have flipped it, so the marker shows on frames
		// when the cursor frame does not.
		if (blinkOn)
			g.fillRect(markerX - 1, markerY - 1, 2, 2);
		
		this.drawIcon(g, 0, 0, 0);
		this.drawIcon(g, 0, screenHeight - cornerImage.getHeight(), 2);
		this.drawIcon(g, screenWidth - 27, 0, 1);
		this.drawIcon(g, screenWidth - 27, screenHeight - cornerImage.getHeight(),3);
		
		g.setColor(0x5a4627);
		
		int height = cornerImage.getHeight();
		int width = cornerImage.getWidth();
		
		// Border strips fill the gaps between the corner images, offset by the corner size.
		g.fillRect(width - 5, 0, screenWidth - 45, 2);
		g.fillRect(width - 5, screenHeight - 2, screenWidth - 45,2);
		g.fillRect(0, height - 5, 2, screenHeight - height + 5);
		g.fillRect(screenWidth - 1, height - 5, 2, screenHeight - height + 5);
		
		drawLeftSoftKey(g);
		drawRightSoftKey(g);
		
		//系统提示
		if (cityClosedNotice) {
			String[] b = new String[] { "\u6B64\u57CE\u5C1A\u672A\u5F00\u901A\uFF01" };
			// Half the width of a 7-character message plus 10, used to center the box; e.g.
			// charWidth 12 gives 52.
			int sxpoint = (7 * charWidth >> 1) + 10;
			drawBox(g, highlightBoxImage, b, panelX + (panelWidth >> 1) - sxpoint,
					panelY + (panelHeight >> 1) - lineHeight - 5, 10,
					5, 0x244161, 0xffff00, 0);
		}
	}
    
    /**
     * Draws the system menu with the entry at menuCursor highlighted.
     */
    private void drawMainMenu(Graphics g) {

    	drawBackground(g, true);
    	
    	// Built once on first draw, so later changes to GameSettings.useCommandLabels have no
    	// effect until systemMenuItems is cleared.
    	if (systemMenuItems == null) {
    		if (GameSettings.useCommandLabels) {
    			systemMenuItems = new String[systemMenuLabels.length];
    			
    			for (int i = 0; i < systemMenuItems.length; i++)
    				systemMenuItems[i] = systemMenuLabels[i];
    		
    		} else {
	    		systemMenuItems = new String[defaultMenuItems.length];
	    		
	    		for (int i = 0; i < systemMenuItems.length; i++)
	    			systemMenuItems[i] = defaultMenuItems[i];
    		}
    	}
    	
    	int posX = panelX, posY = panelY;
    	
    	drawOutlinedTextAnchored(g, "\u7CFB\u7EDF\u83DC\u5355", centerX,
				(posY + 10), 0xffff00, 0xcc8f33, 17);
		
		// Entries start 40 pixels below the title and advance 22 pixels each.
		posY += 40;
		int color;
		
		for (int k = 0; k < systemMenuItems.length; k++) {
			if (k == menuCursor) {
				drawImageFrame(g, menuItemImages[2], posX + 6,
						posY);
				
				color = 0xffff00;
				
			} else {
				drawImageFrame(g, menuItemImages[1], posX + 6,
						posY);
				color = 0xffd8a3;
			}

			drawOutlinedTextAnchored(g, systemMenuItems[k], centerX, posY + 2,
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
		int length = tasks.elements.length;
		for (int i = 0; i < length; i++) {
			Snapshot task = (Snapshot) tasks.elements[i];
			// Only tasks with a nonzero type that are active (done true, paused false) count down.
			if (task.type != 0 && task.done && !task.paused) {
				String data;
				if (task.timer > 0) {
					//时间递减
					task.timer -= frameDelay;
					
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
				if (displayMode == 0) {
					int px = (screenWidth >> 1) - charWidth;
					
					drawOutlinedText(g, data,
							px, 2, 0xffff00,
							0xcc8f33);
				}
				
				// Timeout is checked before the completion flag, so a task whose flag is set on
				// the frame it expires still counts as failed.
				if (task.timer <= 0) {
					//超时
					taskFailed = true;
					detailScroll = 0;
					dialogActive = true;
					dialogData = null;
					dialogLine = 0;
					task.done = false;
					currentTask = task;
					screenState = 4;
					// Returning here leaves the remaining tasks unprocessed until the next frame.
					return;
				}
				
				//完成任务
				if (eventFlags[task.flagIndex]) {
					taskCompleted = true;
					detailScroll = 0;
					dialogActive = true;
					dialogData = null;
					dialogLine = 0;
					task.paused = true;
					currentTask = task;
					screenState = 4;
					
					addRewards();
				}
			} else if (task.done && !task.paused && eventFlags[task.flagIndex]) {
				//完成任务
				taskCompleted = true;
				detailScroll = 0;
				dialogActive = true;
				dialogLine = 0;
				dialogData = null;
				task.paused = true;
				currentTask = task;
				screenState = 4;
				
				addRewards();
			}
		}
	}
    
    /**
     * Requires currentTask to be set; updateTasks assigns it just before calling this.
     */
    private void addRewards() {
		//设置角色获得的金币/经验
		int length = stage.unitList.elements.length;
		for (int k = 0; k < length; k++) {
			Unit u = (Unit) stage.unitList.elements[k];
			if (u.itemIndices != null) {
				// Monsters are loaded on demand before any unit's itemIndices are mapped into
				// them.
				if (monsters == null)
					loadSkills();
				
				// The references are built only once per unit and kept afterwards.
				if (u.itemRefs == null) {
					u.itemRefs = new Monster[u.itemIndices.length];
					
					for (int i = 0; i < u.itemRefs.length; i++)
						u.itemRefs[i] = monsters[u.itemIndices[i]];
				}
			}
			
			u.gold += currentTask.width;
			u.exp += currentTask.height;
			u.group = 0;
			
			//升级
			levelUp(u);
		}
		
		
		
		// pathA holds pairs: even slots are item indices and odd slots are counts. Pairs whose
		// item slot is -1 are skipped.
		for (int i = 0; i < (currentTask.pathA.length >> 1); i++) {
			if (currentTask.pathA[i << 1] != -1) {
				Item u = items[currentTask.pathA[i << 1]];
				int index;
				
				//在bag背包中
				if ((index = Unit.skillList.indexOf(u)) != -1) {
					int value = ((Byte) Unit.itemList.elements[index]).byteValue()
							+ currentTask.pathA[(i << 1) + 1];
					
					// Counts cap at 99; e.g. 95 plus a reward of 10 is stored as 99.
					if (value > 99)
						value = 99;
					
					Unit.itemList.set(index,
							new Byte((byte) value));
				} else {
					//不在就添加进背包
					Unit.skillList.add(u);
					Unit.itemList.add(new Byte((byte) currentTask.pathA[(i << 1) + 1]));
				}
			}
		}
		
		// pathB uses the same pair layout for equipment, kept in the parallel enemyList and
		// effectList.
		for (int i = 0; i < (currentTask.pathB.length >> 1); i++) {
			if (currentTask.pathB[i << 1] != -1) {
				Equipment u = equipments[currentTask.pathB[i << 1]];
				int index;
				//在bag背包中
				if ((index = Unit.enemyList.indexOf(u)) != -1) {
					int value = ((Byte) Unit.effectList.elements[index]).byteValue()
							+ currentTask.pathB[(i << 1) + 1];
					
					if (value > 99)
						value = 99;
					
					Unit.effectList.set(index,
							new Byte((byte) value));
				} else {
					//不在添加进背包
					Unit.enemyList.add(u);
					Unit.effectList.add(new Byte((byte) currentTask.pathB[(i << 1) + 1]));
					// A newly added piece sits at the last index of enemyList, and that index is
					// what gets filed by kind.
					addItemToBag(u, (byte)(Unit.enemyList.elements.length - 1));
				}
			}
		}
	}
    
    /**
     * Files an enemyList index into the list for its kind 0 to 4, skipping indices that are
     * already present. Other kinds are not filed. The index is a byte, so positions above 127
     * wrap.
     */
    public static void addItemToBag(Equipment k, byte index) {
		//将该物品放入物品背包
		switch (k.kind) {
		case 0x0:
			if (Unit.bulletList.indexOf(new Byte(index)) == -1)
				Unit.bulletList.add(new Byte(index));
			break;
		case 0x1:
			if (Unit.trapList.indexOf(new Byte(index)) == -1)
				Unit.trapList.add(new Byte(index));
			break;
		case 0x2:
			if (Unit.dropList.indexOf(new Byte(index)) == -1)
				Unit.dropList.add(new Byte(index));
			break;
		case 0x3:
			if (Unit.spawnList.indexOf(new Byte(index)) == -1)
				Unit.spawnList.add(new Byte(index));
			break;
		case 0x4:
			if (Unit.summonList.indexOf(new Byte(index)) == -1)
				Unit.summonList.add(new Byte(index));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Rebuilds the five per-kind lists from enemyList, so they match its current order.
	 */
	private void resetBags() {
		Unit.bulletList.clear();
		Unit.trapList.clear();
		Unit.dropList.clear();
		Unit.spawnList.clear();
		Unit.summonList.clear();

		for (int i = 0; i < Unit.enemyList.elements.length; i++) {
			Equipment t = (Equipment) Unit.enemyList.elements[i];
			addItemToBag(t, (byte)i);
		}
	}
	
	/**
	 * Builds filteredItems from the per-kind list chosen by equipCursor, for the party unit at
	 * countAdjust.
	 */
	private void refreshFilteredList() {
		//重新设置背包列表
		ObjectList temp = new ObjectList();
		Equipment k = null;
		
		PlayerState u = ((Unit) stage.unitList.elements[countAdjust]);

		switch (equipCursor) {
		case 0x0:
			for (int i = 0; i < Unit.bulletList.elements.length; i++) {
				Byte index = (Byte) Unit.bulletList.elements[i];
				k = (Equipment) Unit.enemyList.elements[index.byteValue()];

				// Slot 0 needs both weaponId to match weaponKind and itemId to match category. The
				// other slots accept category 2 or a matching itemId.
				if (u.weaponId == k.weaponKind && u.itemId == k.category)
					temp.add(index);
			}
			break;
		case 0x1:
			for (int i = 0; i < Unit.trapList.elements.length; i++) {
				Byte index = (Byte) Unit.trapList.elements[i];
				k = (Equipment) Unit.enemyList.elements[index.byteValue()];

				if (k.category == 0x2)
					temp.add(index);
				else {
					if (u.itemId == k.category)
						temp.add(index);
				}
			}
			break;
		case 0x2:
			for (int i = 0; i < Unit.dropList.elements.length; i++) {
				Byte index = (Byte) Unit.dropList.elements[i];
				k = (Equipment) Unit.enemyList.elements[index.byteValue()];

				if (k.category == 0x2)
					temp.add(index);
				else {
					if (u.itemId == k.category)
						temp.add(index);
				}
			}
			break;
		case 0x3:
			for (int i = 0; i < Unit.spawnList.elements.length; i++) {
				Byte index = (Byte) Unit.spawnList.elements[i];
				k = (Equipment) Unit.enemyList.elements[index.byteValue()];

				if (k.category == 0x2)
					temp.add(index);
				else {
					if (u.itemId == k.category)
						temp.add(index);
				}
			}
			break;
		case 0x4:
			for (int i = 0; i < Unit.summonList.elements.length; i++) {
				Byte index = (Byte) Unit.summonList.elements[i];
				k = (Equipment) Unit.enemyList.elements[index.byteValue()];

				if (k.category == 0x2)
					temp.add(index);
				else {
					if (u.itemId == k.category)
						temp.add(index);
				}
			}
			break;
		default:
			break;
		}
		
		filteredItems = temp;
		
		
		// Resets the window to the top; e.g. 7 matches give visibleCount 5, and 3 matches give 3.
		firstVisible = 0;
		if (filteredItems.elements.length > 0x5)
			visibleCount = 0x5;
		else
			visibleCount = (byte)filteredItems.elements.length;
		
		
		
		selectedIndex = 0x0;
		listScroll = -3;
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
		int py = posY + 40 + detailScroll, px = posX;
		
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
		g.drawString("\u5956\u52b1\u91d1\u94b1\uff1a" + currentTask.width, (px + 15),
				py, 0);

		py += lineHeight;
		dataRow++;
		g.drawString("\u5956\u52b1\u7ecf\u9a8c\uff1a" + currentTask.height, (px + 15),
				py, 0);

		py += lineHeight;
		dataRow++;
		
		String data = "";
		if (currentTask.pathA != null) {
			for (int i = 0; i < (currentTask.pathA.length >> 1); i++) {
				// Listing stops at the first -1 item slot.
				if (currentTask.pathA[i << 1] != -1)
					data += items[currentTask.pathA[i << 1]].label + "X"
							+ currentTask.pathA[(i << 1) + 1] + " ";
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
		if (currentTask.pathB != null) {
			for (int i = 0; i < (currentTask.pathB.length >> 1); i++) {
				if (currentTask.pathB[i << 1] != -1)
					data += equipments[currentTask.pathB[i << 1]].label + "X"
							+ currentTask.pathB[(i << 1) + 1] + " ";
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
		if (detailScroll < 0) {
			drawImageRegion(g, menuImage, 0, 0, 0x13, 0xD, 5,
							posX + 158, posY + 50, 0);
			
			//按下 UP 键
			if (isActionKey(1))
				detailScroll += 10;
		}
		
		// Example: 15 rows of 14 pixels against a 180-pixel body allow scrolling down while
		// detailScroll is above -30.
		if (detailScroll > -(dataRow * lineHeight - (panelHeight - 60))) {
			drawImageRegion(g, menuImage, 0, 0, 0x13, 0xD, 6,
							posX + 158, posY + 180, 0);
			
			//按下 DOWN 键
			if (isActionKey(6))
				detailScroll -= 10;
		}
		
		// Restores the full-screen clip so the soft key is not cut off.
		g.setClip(0, 0, screenWidth, screenHeight);
		
		drawLeftSoftKey(g);
	}
}
