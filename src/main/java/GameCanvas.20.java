/*
 * Drives a game screen's menus: volume options, party selection, a node map of locations,
 * equipping items from a shared bag, and the back key that closes panels. Each open panel is one
 * boolean flag, and updateState clears the innermost set flag to step back one level. Static
 * fields hold screen size, game state and volumes, and other parts of the program read them. The
 * party list and bag are the parallel lists in StageLoader and Unit. Map arrays are filled by
 * loadMap and must exist before updateState reads mapLinks in tree mode.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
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

	/**
	 * Default screen size; loadMap layout and centerViewOnSelected read these values.
	 */
	public static short screenWidth = 320;

	public static short screenHeight = 240;

	/**
	 * Values 2, 4 and 7 have effects in the code shown: handleKeys picks a track for 2 and 4, and
	 * updateState sets 7 when it leaves a list or dialog.
	 */
	public static byte gameState = 1;

	public static byte cameraMode = 1;

	private String statusText = "";

	public static byte charsPerLine = 18;

	/**
	 * Glyph width and line height in pixels; loadMap spaces map nodes in multiples of these.
	 */
	public static byte charWidth;

	public static byte lineHeight;

	private ObjectList activeList;

	private ObjectList backRow;

	private Snapshot currentTask;

	private boolean dialogOpen;

	private boolean dirty2;

	public Hashtable cache = new Hashtable<>();

	public Unit[] units;

	public Item[] itemDefs;

	private StageLoader party;

	private boolean exiting;

	public boolean inListMenu;

	private boolean inTreeMode;

	private String[] tabNames = {
			"\u72b6 \u6001",
			"\u88c5 \u5907",
			"\u80cc \u5305",
			"\u961f \u4f0d",
			"\u4efb \u52a1",
			"\u5730 \u56fe",
			"\u7cfb \u7edf"
	};

	private byte tabIndex2;

	private byte menuCursor;

	private boolean inItemPanel;

	private boolean pendingTeamEdit;

	private byte aiState;

	private boolean archiveShown;

	private boolean detailOpen;

	private boolean locked;

	private boolean inQuestPanel;

	private boolean inShopPanel;

	private boolean equipOpen;

	private boolean equipDone;

	private boolean battleReady;

	private boolean battleStarted;

	private byte countAdjust;

	/**
	 * firstHeroIndex is the first visible row and listCount is one past the last visible row of
	 * the three-row party list; countAdjust is the selected unit.
	 */
	private byte firstHeroIndex;

	private byte listCount;

	private byte equipCursor;

	/**
	 * Maps each visible bag row to an index in Unit.enemyList, whose counts are kept at the same
	 * index in Unit.effectList.
	 */
	private ObjectList activeSkills;

	private Image[] icons;

	private boolean inItemGrid;

	private boolean bagPageA = true;

	private boolean busy;

	private boolean confirmFlag;

	private byte selectedItem = -1;

	private byte cursorCol;

	private boolean applyingItem;

	private boolean confirmed;

	private byte firstVisiblePart;

	private byte cursorRow;

	private short scrollOffset2 = -3;

	private byte cursor = -1;

	private byte firstVisibleSlot;

	private byte pageEnd;

	private byte pendingAction;

	private SceneView menuState;

	public static MusicPlayer soundPlayer = new MusicPlayer();

	public static byte currentMusicId = 1;

	boolean confirmExit;

	/**
	 * On exit each entry is reduced by a step that grows by 5 from the last entry toward the
	 * first.
	 */
	public byte[] buffer;

	public boolean inBattle;

	public byte battleTurn;

	private int originX;

	private int originY;

	public static int sfxVolume;

	private boolean actionDone;

	private String errorText = "";

	private boolean confirmAnswer;

	private boolean bagLoaded;

	private String[] locationNames;

	/**
	 * Seven link bytes per node, each a 1-based node number or 0 for none; entries 0-3 place
	 * neighbours and entry 5 names a parent map as its number plus one.
	 */
	private byte[][] mapLinks;

	private int[] nodeX;

	private int[] nodeY;

	private int[] lineStartX;

	private int[] lineStartY;

	/**
	 * labelX/labelY hold the end points of the map connector segments whose starts are in
	 * lineStartX/lineStartY.
	 */
	private int[] labelX;

	private int[] labelY;

	private byte currentMap;

	private boolean mapTransitionDone;

	private byte actX;

	private byte fromIndex;

	private byte loadedMap;

	private boolean loadFlag;

	public static boolean autoSave;

	/**
	 * 0 means music volume has focus and 1 means effects volume has focus.
	 */
	private static byte optionFocus;

	// Toggles the selected unit in or out of the party (at most three members)
	private void checkTeamSetup() {
		// confirmAnswer is reset on each call, so it reports only this toggle's result.
		this.confirmAnswer = false;
		final Unit unit = (Unit) this.party.unitList.elements[this.countAdjust];
		boolean flag;
		if ((flag = unit.visible)) {
			// A member whose weaponId is 0 cannot be removed; the others are dropped by storing
			// false below.
			if (((PlayerState) unit).weaponId == 0) {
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
				if (member.active3 && member.visible) {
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
			if (member.active3 && member.visible) {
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
		if (this.countAdjust == this.firstHeroIndex) {
			this.firstHeroIndex--;
			this.listCount--;
		}
		this.countAdjust--;
		// Wraps to the last unit. Example with five units: index -1 becomes 4, the window starts
		// at 2 and listCount is 5, so rows 2-4 show.
		if (this.countAdjust < 0) {
			this.countAdjust
					= (byte) (
					this.party.unitList.elements.length - 1
			);
			if (this.party.unitList.elements.length > 3) {
				this.firstHeroIndex
						= (byte) (this.countAdjust - 2);
			} else {
				this.firstHeroIndex = 0;
			}
			this.listCount
					= (byte) this.party.unitList.elements.length;
		}
	}

	private void selectNextUnit() {
		// Moving past the last visible row scrolls the window down one row.
		if (this.countAdjust == this.listCount - 1) {
			this.firstHeroIndex++;
			this.listCount++;
		}
		this.countAdjust++;
		if (
				this.countAdjust
						>= this.party.unitList.elements.length
				) {
			// Wrapping to the first unit resets the window to the first min(3, length) rows.
			this.countAdjust = 0;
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
			this.labelY = new int[lineCount];
			for (int i = 0; i < lineCount; i++) {
				this.lineStartX[i] = ((Integer) startXs.elements[i]).intValue();
				this.lineStartY[i] = ((Integer) startYs.elements[i]).intValue();
				this.labelX[i] = ((Integer) endXs.elements[i]).intValue();
				this.labelY[i] = ((Integer) endYs.elements[i]).intValue();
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
		final Unit unit = (Unit) this.party.unitList.elements[this.countAdjust];
		final Equipment equipment = unit.equipment[this.equipCursor];
		// cursor is the visible bag row; activeSkills turns it into the index shared by enemyList
		// and effectList.
		final byte bagIndex = ((Byte) this.activeSkills.elements[this.cursor]).byteValue();
		final Equipment equipment2 = (Equipment) Unit.enemyList.elements[bagIndex];
		if (equipment != null) {
			// Replacing a piece needs the same weaponType and itemType as the piece already in the
			// slot.
			if (
					equipment.weaponType == equipment2.weaponType
							&& equipment.itemType == equipment2.itemType
					) {
				// effectList stores how many of each bag piece remain; a stored count of 0 gives
				// -1 and the equip is refused.
				final byte remaining = (byte) (((Byte) Unit.effectList.elements[bagIndex]).byteValue() - 1);
				if (remaining >= 0) {
					unit.equipment[this.equipCursor] = equipment2;
					// When the last copy is used, both parallel entries are removed and the bag
					// view is rebuilt with the cursor back on the first page of up to five rows.
					if (remaining == 0) {
						Unit.enemyList.removeAt(bagIndex);
						Unit.effectList.removeAt(bagIndex);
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
						Unit.effectList.set(bagIndex, new Byte(remaining));
					}
					// The replaced piece goes back into the bag
					final int oldIndex = Unit.enemyList.indexOf(equipment);
					if (oldIndex == -1) {
						Unit.enemyList.add(equipment);
						Unit.effectList.add(new Byte((byte) 1));
						this.addItemToBag(
								equipment,
								(byte) (Unit.enemyList.elements.length - 1)
						);
					} else {
						Unit.effectList.set(
								oldIndex,
								new Byte((byte) (((Byte) Unit.effectList.elements[oldIndex]).byteValue() + 1))
						);
					}
					// Stats are updated by removing the old piece's effect before adding the new
					// one.
					StageLoader.removeEquipment(unit, equipment);
					StageLoader.applyEquipment(unit, equipment2);
					System.out.println(
							new StringBuffer().append(((PlayerState) unit).weaponId)
									.append(":").append(equipment2.modeValue).toString()
					);
					// A positive modeValue on the piece sets the unit's mode; otherwise mode falls
					// back to level2.
					if (equipment2.modeValue > 0) {
						((PlayerState) unit).mode = equipment2.modeValue;
					} else {
						((PlayerState) unit).mode = unit.level2;
					}
					return true;
				}
				return false;
			}
			return false;
		}
		// For an empty slot, only slot 0 needs the unit's weaponId to match; any slot then needs
		// itemType 2 or the unit's itemId.
		if (
				this.equipCursor != 0
						|| ((PlayerState) unit).weaponId == equipment2.weaponType
				) {
			if (
					equipment2.itemType == 2
							|| ((PlayerState) unit).itemId == equipment2.itemType
					) {
				final byte remaining = (byte) (((Byte) Unit.effectList.elements[bagIndex]).byteValue() - 1);
				if (remaining >= 0) {
					unit.equipment[this.equipCursor] = equipment2;
					// No removeEquipment call, since the slot held nothing.
					StageLoader.applyEquipment(unit, equipment2);
					if (remaining == 0) {
						Unit.enemyList.removeAt(bagIndex);
						Unit.effectList.removeAt(bagIndex);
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
						Unit.effectList.set(bagIndex, new Byte(remaining));
					}
					System.out.println(
							new StringBuffer().append(((PlayerState) unit).weaponId)
									.append(":").append(equipment2.modeValue).toString()
					);
					if (equipment2.modeValue > 0) {
						((PlayerState) unit).mode = equipment2.modeValue;
					} else {
						((PlayerState) unit).mode = unit.level2;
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
			if (!this.confirmExit && this.pendingAction == 0) {
				this.inListMenu = false;
				// With loadFlag set, leaving the menu moves to gameState 7 instead of setting
				// exiting.
				if (!this.loadFlag) {
					this.exiting = true;
					return;
				}
				GameCanvas.gameState = 7;
				this.loadFlag = false;
				this.inBattle = false;
				return;
			}
			if (this.confirmExit) {
				this.confirmExit = false;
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
			if (this.detailOpen) {
				this.detailOpen = false;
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
					GameCanvas.gameState = 7;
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
						// currentMap is restored before loadMap because loadMap centers the view
						// on it.
						this.currentMap = this.fromIndex;
						this.loadMap(this.mapLinks[this.currentMap][5] - 1);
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
}
