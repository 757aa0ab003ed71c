/*
 * Loads game resources in steps and rebuilds the current scene from shared flag tables.
 * drawLoadStep runs one stage per call, keyed by loadOffset: images and animations, the mission
 * table from /Mission.bin, definition tables and the party, then a reset of the flag arrays and
 * gameState set to 6. refreshScene picks the player actor by phase2 and restores or records its
 * position. It applies mission events through applyEvent, evaluates each actor's pathData
 * conditions against switchFlags and itemCounts, then places the camera and resets tileMap
 * drawing. readMissionHeader fills activeId, phase2 and appMode from the same file's header, and
 * the other methods compare against these.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static short screenWidth = 320;

	public static short screenHeight = 240;

	public static short tileSize = 50;

	public static short padding = 20;

	public static int tickCount = 0;

	private static String[] menuLabels = null;

	public static byte gameState = 1;

	public static byte cameraMode = 1;

	private String dialogText = "";

	private short scrollOffset = 0;

	public static byte charsPerLine = 18;

	private StageData mapLayer = null;

	/**
	 * Counts indexed by byte ids taken from actor pathData; refreshScene compares them for exact
	 * equality, and load step 3 zeroes them.
	 */
	private byte[] itemCounts = new byte[255];

	/**
	 * Indexed by actor.rank and by pathData ids; a fresh load sets only entry 100 to true.
	 */
	private boolean[] switchFlags = new boolean[255];

	/**
	 * Indexed by actor.rank; a kind 3 actor whose entry is true is drawn with animFrame 1.
	 */
	private boolean[] completed = new boolean[255];

	public Font font = null;

	public static byte charWidth = 0;

	public static byte lineHeight = 0;

	private StageData[] sprites = null;

	private ObjectList actorList = null;

	public static TileMap tileMap = null;

	private Snapshot[] menuItems = null;

	public ObjectList cacheList = new ObjectList();

	private ObjectList activeList = null;

	private ObjectList backRow = null;

	private Snapshot currentTask = null;

	private boolean loaded = false;

	private boolean dirty2 = false;

	private byte subState2 = 0;

	/**
	 * Compared with Snapshot lives, combo and agi to decide which mission records touch this
	 * scene.
	 */
	private byte activeId = 0;

	private byte phase = 0;

	public static short cameraX = 0;

	public static short cameraY = 0;

	public static Actor player = null;

	/**
	 * The targetY value that marks which kind 1 actor becomes the player.
	 */
	private static byte phase2 = 0;

	private Controller battleState = null;

	private Cell2 currentStep = null;

	public Item[] itemDefs = null;

	public Equipment[] equipDefs = null;

	private StageLoader party = null;

	public Monster[] items = null;

	public Sprite[] chapters = null;

	public static Image[] cursorImages = null;

	public static Image arrowImage = null;

	public static Image backgroundImage = null;

	public static Image buttonOnImage = null;

	public static Image fontImage = null;

	private byte tabIndex2 = 0;

	private byte menuCursor = 0;

	private byte aiState = 0;

	private byte bagWindowEnd = 0;

	private byte actionIndex = 0;

	private byte deathTimer = 0;

	private byte tabIndex = 1;

	private String[] choiceTexts = { "", "", "" };

	private boolean battleStarted = false;

	private Image[] arrowImages = null;

	private String[] equipLabels = { "\u6b66\u5668", "\u5934\u76d4", "\u76d4\u7532", "\u9970\u54c1",
			"\u62a4\u817f" };

	private boolean actionsEnabled = false;

	public static boolean soundOn = false;

	/**
	 * When true, the chosen player's fields are recorded on refresh and written back to it before
	 * the next pick.
	 */
	private boolean firstLoad = true;

	private byte savedFrame = 0;

	private byte savedState = 0;

	private short savedMapX = 0;

	private short savedMapY = 0;

	private byte savedFlagA = 0;

	private byte savedMode = 0;

	private Image mapImage = null;

	/**
	 * Current stage of drawLoadStep, from 0 to 3; stage 3 does not advance it.
	 */
	private byte loadOffset = 0;

	Actor baseActor = null;

	private StageData mapSprites = null;

	private StageData pendingList = null;

	public static byte appMode = 1;

	private static MusicPlayer music = null;

	public static int sfxVolume = 0;

	/**
	 * Pending party state, two entries per array, copied onto the player by the next refreshScene
	 * and then cleared; while set, it also stops load step 3 from resetting the flags.
	 */
	private byte[] partyIds = null;

	private short[] partyHp = null;

	private byte[] partyLevels = null;

	private Actor deadActor = null;

	/**
	 * Needs actorList, menuItems, cacheList and tileMap loaded, and at least one kind 1 actor
	 * whose targetY equals phase2, because later steps write to player without a check.
	 */
	private void refreshScene() {
		actionsEnabled = false;
		// Put the previous player back to the state saved when it was picked
		if (firstLoad && player != null) {
			player.animFrame = savedFrame;
			player.dir = 0;
			player.cooldown = savedState;
			player.startX = savedMapX;
			player.startY = savedMapY;
			player.targetId = savedFlagA;
			player.ownerId = savedMode;
			player = null;
		}
		cameraX = 0;
		cameraY = 0;
		deadActor = null;
		// Kind 1 actors other than the phase2 match are hidden. A kind 4 actor hidden by its
		// switch becomes kind 2, so setting the switch later shows it as kind 2.
		for (int n = 0; n < actorList.elements.length; n++) {
			Object elem = actorList.elements[n];
			Actor actor = (Actor) elem;
			if (actor.kind == 1) {
				if (actor.targetY == phase2) {
					player = actor;
					actor.enabled = true;
					if (actor.rank != 0) {
						player.enabled = switchFlags[actor.rank];
					}
					// If firstLoad is false, this player's current fields are not recorded; the
					// flag is set again so the next refresh records them.
					if (firstLoad) {
						savedFrame = player.animFrame;
						savedState = player.cooldown;
						savedMapX = player.startX;
						savedMapY = player.startY;
						savedFlagA = player.targetId;
						savedMode = player.ownerId;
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
		// Index 0 of each array goes to targetId, startX and animFrame, and index 1 to ownerId,
		// startY and cooldown; the arrays are consumed once.
		if (partyIds != null && partyHp != null && partyLevels != null) {
			player.targetId = partyIds[0];
			player.ownerId = partyIds[1];
			player.startX = partyHp[0];
			player.startY = partyHp[1];
			player.animFrame = partyLevels[0];
			player.cooldown = partyLevels[1];
			partyIds = null;
			partyHp = null;
			partyLevels = null;
		}
		// A pending task overrides position and state only if it belongs to this scene (agi equals
		// activeId) and is not done.
		if (currentTask != null && currentTask.agi == activeId && !currentTask.done) {
			player.targetId = currentTask.hp;
			player.ownerId = currentTask.mp;
			player.startX = currentTask.frame;
			player.startY = currentTask.maxFrame;
			player.animFrame = currentTask.atk;
			player.cooldown = currentTask.def;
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
		// Centres the player once it is past half the screen. Example: width 320 and startX 400
		// give -(80) - 160 = -240, so tileMap.camX is 240 and the player appears at x 160.
		if (player.startX > screenWidth >> 1) {
			cameraX = (short) (-(player.startX - screenWidth) - (screenWidth >> 1));
		}
		if (player.startY > screenHeight >> 1) {
			cameraY = (short) (-(player.startY - screenHeight) - (screenHeight >> 1));
		}
		// Clamps to the last full screen of the map. Example: 20 rows, tileH 16 and height 240
		// give a limit of -96; anything below it snaps to -80.
		if (cameraY < -((tileMap.mapRows + 1) * tileMap.tileH - screenHeight)) {
			cameraY = (short) -(tileMap.mapRows * tileMap.tileH - screenHeight);
		}
		if (cameraX < -((tileMap.mapCols + 1) * tileMap.tileW - screenWidth)) {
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
		battleState = null;
		currentStep = null;
	}

	/**
	 * Sets an actor's spawn value from a mission record. A paused record gives 8 and is checked
	 * before done. A done record gives 7 when mode equals data[0], otherwise 6, and an unfinished
	 * record gives 5. When lives matches activeId, the actor found by score is also marked solid.
	 * When only combo matches, the actor is found by chain and is not marked solid.
	 */
	private void applyEvent(Snapshot mission) {
		if (mission.lives == activeId) {
			Actor actor = null;
			for (int n = 0; n < actorList.elements.length; n++) {
				Object elem = actorList.elements[n];
				actor = (Actor) elem;
				if (actor.targetY == mission.score) {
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
						.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(mission.mode))).append(",")
								.append(mission.data[0]).append(",").append(mission.score))));
				if (actor != null) {
					System.out.println(new StringBuffer("sprid:").append(actor.targetY).toString());
				}
				if (mission.mode == mission.data[0]) {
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
					if (actor.targetY == mission.chain) {
						break;
					}
				}
				if (mission.paused) {
					actor.spawnCount = actor.spawnDelay = 8;
				} else if (mission.done) {
					if (mission.mode == mission.data[0]) {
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
			this.baseActor.dir = 0;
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
						mission.x = in.readByte();
						mission.y = in.readByte();
						mission.z = in.readByte();
						mission.width = in.readShort();
						mission.height = in.readShort();
						String[] pathAParts = splitString(in.readUTF(), ",");
						mission.pathA = new byte[pathAParts.length];
						for (int n3 = 0; n3 < pathAParts.length; n3++) {
							(mission.pathA)[n3] = Byte.parseByte(pathAParts[n3]);
						}
						String[] pathBParts = splitString(in.readUTF(), ",");
						mission.pathB = new byte[pathBParts.length];
						for (int n4 = 0; n4 < pathBParts.length; n4++) {
							(mission.pathB)[n4] = Byte.parseByte(pathBParts[n4]);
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
			GameCanvas canvas = this;
			// Definition tables load only when still null, but role data is reloaded on every
			// pass.
			if (itemDefs == null) {
				canvas.loadGoods();
			}
			if (canvas.equipDefs == null) {
				canvas.loadArms();
			}
			if (canvas.items == null) {
				canvas.loadSkills();
			}
			canvas.loadRoleData((byte) 1);
			if (canvas.chapters == null) {
				canvas.loadSprites();
			}
			String teamPath = "";
			canvas.party = new StageLoader();
			// Any appMode other than 1 or 2 leaves the team path empty.
			if (GameCanvas.appMode == 1) {
				teamPath = "/cg_ownTeam_bin.data";
			} else if (GameCanvas.appMode == 2) {
				teamPath = "/ownTeam_bin.data";
			}
			// With tabIndex 0 the team file is read and tabIndex becomes 1; otherwise loadGame
			// uses tabIndex instead.
			if (canvas.tabIndex == 0) {
				canvas.party.loadStage(teamPath);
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
	 * Mode 1 reads header bytes 0 and 1 into activeId and phase2 and byte 4 into appMode. Mode 2
	 * takes activeId and phase2 from bytes 2 and 3 and leaves appMode unchanged. Any other mode
	 * reads nothing but still prints and closes the stream.
	 */
	private void readMissionHeader(byte mode) {
		DataInputStream in = new DataInputStream("".getClass()
				.getResourceAsStream("/Mission.bin"));
		try {
			if (mode == 1) {
				activeId = (byte) in.readByte();
				phase2 = (byte) in.readByte();
				in.readByte();
				in.readByte();
				appMode = (byte) in.readByte();
			} else if (mode == 2) {
				in.readByte();
				in.readByte();
				activeId = (byte) in.readByte();
				phase2 = (byte) in.readByte();
			}
			System.out.println(String.valueOf(
					String.valueOf(String.valueOf(activeId)))
					+ "," + phase2 + "," + appMode);
			in.close();
		} catch (IOException e) {
		}
	}
}
