/*
 * Moves units cell by cell on a scrolling tile map drawn by a MIDP canvas. Each actor sits on a
 * cell, with targetId as the row and ownerId as the column, and slides to the next cell in pixel
 * steps; phase holds the pixels still to go, and a new cell is chosen only when phase is zero.
 * moveUnitStep pushes one actor 8 pixels and scrolls the shared cameraX/cameraY so the actor stays
 * near the centre, then calls checkZoneHit when the slide ends. updateUnitAI runs once per call
 * per unit and picks a behaviour from stamina: path-following, scripted moves, patrol, random
 * wander or chase. Every step is checked first against tileMap collisions and findSpriteAt
 * occupancy, and both methods read the static tileMap and player, so those must be set beforehand.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

	// === 画面尺寸 ===
	public static short screenWidth = 320;
	public static short screenHeight = 240;

	public static short tileSize = (short) 50;

	public static int tickCount = 0;

	public static byte gameState = (byte) 1;

	public static byte cameraMode = (byte) (byte) 1;
	private byte subState = 0;
	private short scrollOffset = 0;
	private static byte difficulty2 = 2;
	private StageData activeDialog = null;
	private int[] palette = { 16777215, 15298562, 16169472, 16318471 }; // 颜色表

	// === 地图数据 ===
	public static TileMap tileMap = null;
	private boolean loaded = false;

	private boolean dirty2 = false;

	private byte activeId = (byte) 0;

	// ========================================================
	// 视角系统 Viewport System
	// ========================================================
	public static short cameraX = 0; // 画面偏移 X
	public static short cameraY = 0; // 画面偏移 Y

	// === 游戏对象 ===
	public static Actor player = null; // 主角
	private byte tabIndex2 = 0;
	private byte aiState = (byte) (byte) 0;

	private byte bagWindowEnd = (byte) 0;
	private byte actionIndex = (byte) 0;

	private byte deathTimer = (byte) 0;

	private byte backScroll = (byte) 0;
	private byte tabIndex = (byte) 1;

	private boolean battleReady = false;
	private boolean battleStarted = false;

	private byte listCount = (byte) (byte) 0;
	private boolean confirmFlag = false;
	private byte cursorCol = (byte) 0;

	// 按方向推进一步，并让画面跟随滚动
	private void moveUnitStep(Actor target) {
		// weight picks the direction: 0 up, 1 down, 2 left, 3 right. Any other value moves nothing
		// but still reaches the zone check below when phase is zero.
		switch ((int) target.weight) {
		case 0: // Up
			if (target.phase > 0) {
				target.startY -= 8;
				target.phase -= 8;
				// Scrolls up only while the actor's row top is above the screen midline and the
				// view isn't already at the top. screenHeight >> 1 is 120, because shift binds
				// tighter than <. Example: row 3, tileH 40 and cameraY -80 give 120 - 80 = 40,
				// which is below 120, so cameraY becomes -72.
				if ((int) (target.targetId * tileMap.tileH + cameraY) < (int) screenHeight >> 1 && cameraY < 0) {
					cameraY += 8;
				}
				if ((int) cameraY > 0) {
					cameraY = 0;
				}
			}
			break;
		case 1: // Down
			if (target.phase > 0) {
				target.startY += 8;
				target.phase -= 8;
				// Lowest allowed offset, which puts the map's bottom edge on the screen's bottom
				// edge. For example, 10 rows of 40 pixels give -(400 - 240) = -160.
				short limit = (short) -(tileMap.mapRows * (int) tileMap.tileH - (int) screenHeight);
				if ((int) (target.targetId * tileMap.tileH + cameraY) > (int) screenHeight >> 1 && cameraY > limit) {
					cameraY -= 8;
				}
				if (cameraY < limit) {
					cameraY = limit;
				}
			}
			break;
		case 2: // Left
			if (target.phase > 0) {
				target.startX -= 8;
				target.phase -= 8;
				if ((int) (target.ownerId * tileMap.tileW + cameraX) < (int) screenWidth >> 1 && cameraX < 0) {
					cameraX += 8;
				}
				if ((int) cameraX > 0) {
					cameraX = 0;
				}
			}
			break;
		case 3: // Right
			if (target.phase > 0) {
				target.startX += 8;
				target.phase -= 8;
				// Same bound for columns. For example, 20 columns of 40 pixels against a 320-pixel
				// screen give -480.
				short limit = (short) -(tileMap.mapCols * (int) tileMap.tileW - (int) screenWidth);
				if ((int) (target.ownerId * tileMap.tileW + cameraX) > (int) screenWidth >> 1 && cameraX > limit) {
					cameraX -= 8;
				}
				if (cameraX < limit) {
					cameraX = limit;
				}
			}
			break;
		}
		// phase 归零代表位移结束，此时处理所在格子
		if (target.phase == 0) {
			checkZoneHit(target);
		}
	}

	// 单位 AI 行为更新
	private void updateUnitAI(Actor me) {

		// Pixels per call for random wander and chase. The patrol modes use a literal 4, and
		// scripted moves use the speed from the script.
		int moveSpeed = 4;

		// stamina selects the behaviour. Modes 10 and 7 rewrite it, to scale or to 4 or 5, so
		// scale holds the mode a unit returns to.
		switch ((int) me.stamina) {
		case 8: // Path toward the player
			// A new path node is taken only between cells. During a slide, behavior keeps its
			// node, so the stepMove call below carries on with it.
			if (me.phase == 0) {
				me.behavior = null;
				if (me.controller != null) {
					int lastIdx;
					// nodes.length - 2 is taken as the next cell. Requiring at least 1 makes this
					// mode stop one node earlier than roaming and homing, which accept index 0:
					// with two nodes (lastIdx 0) the chaser halts here, while a roamer would still
					// move.
					if ((lastIdx = me.controller.path.nodes.length - 2) >= 1) {
						me.behavior = (Cell2) me.controller.path.nodes[lastIdx];
						beginMove(me, me.behavior.col, me.behavior.row, lastIdx);
					} else {
						// Path finished: swap the walking frames 3, 4 and 5 for their standing
						// frames 0, 1 and 2.
						if ((int) me.animFrame == 3) {
							me.animFrame = 0;
						} else if ((int) me.animFrame == 4) {
							me.animFrame = 1;
						} else if ((int) me.animFrame == 5) {
							me.animFrame = 2;
						}
						me.controller = null;
					}
				} else {
					me.behavior = null;
					// Plans from the unit's cell to the player's current cell. A failed search
					// leaves controller null, so planning is tried again on the next call at phase
					// zero.
					me.controller = new Controller(me, (int) me.targetId, (int) me.ownerId, (int) player.targetId,
							(int) player.ownerId);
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
			if (me.phase == 0) {
				me.behavior = null;
				if (me.controller != null) {
					int lastIdx;
					if ((lastIdx = me.controller.path.nodes.length - 2) >= 0) {
						me.behavior = (Cell2) me.controller.path.nodes[lastIdx];
						beginMove(me, me.behavior.col, me.behavior.row, lastIdx);
					} else {
						if ((int) me.animFrame == 3) {
							me.animFrame = 0;
						} else if ((int) me.animFrame == 4) {
							me.animFrame = 1;
						} else if ((int) me.animFrame == 5) {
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
							&& (rndCol > player.targetId + 1 || rndCol < player.targetId - 1)) {
						me.controller = new Controller(me, (int) me.targetId, (int) me.ownerId, rndCol, rndRow);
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
			if (me.phase == 0) {
				me.behavior = null;
				if (me.controller != null) {
					int lastIdx;
					if ((lastIdx = me.controller.path.nodes.length - 2) >= 0) {
						me.behavior = (Cell2) me.controller.path.nodes[lastIdx];
						beginMove(me, me.behavior.col, me.behavior.row, lastIdx);
					} else {
						if ((int) me.animFrame == 3) {
							me.animFrame = 0;
						} else if ((int) me.animFrame == 4) {
							me.animFrame = 1;
						} else if ((int) me.animFrame == 5) {
							me.animFrame = 2;
						}
						me.controller = null;
						me.behavior = null;
						// Arrived home: restore the base mode from scale and reset the script
						// cursor (index 0, forward pass, no count, no move), so mode 11 starts
						// again from its first triple.
						me.stamina = me.scale;
						me.ammo = 0;
						me.jumpPower = 1;
						me.maxAmmo = 0;
						me.hpMax = -1;
					}
				} else {
					// lockId and moveType are the home row and home column.
					if (me.lockId == me.targetId && me.moveType == me.ownerId) {
						me.controller = null;
						me.behavior = null;
						me.stamina = me.scale;
						me.ammo = 0;
						me.jumpPower = 1;
						me.maxAmmo = 0;
						me.hpMax = -1;
					} else {
						// If the home cell is blocked, nothing is planned and the check repeats on
						// every call.
						if (tileMap.getCollision(me, 0, me.lockId, me.moveType) == 0) {
							me.controller = new Controller(me, (int) me.targetId, (int) me.ownerId, (int) me.lockId,
									(int) me.moveType);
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
			// A speed that doesn't divide the tile size drives phase below zero. Clamping it here
			// lets the next triple load or the next step start.
			if ((int) me.phase < 0) {
				me.phase = 0;
			}

			// Forward pass of the move script
			if (me.jumpPower == (byte) 1 && me.maxAmmo == (byte) 0 && me.phase == 0) {
				me.hpMax = 0;
				me.maxAmmo = 0;
				me.bounce = 0;

				// Only the index of the triple's first entry is checked against the length, so the
				// length of moveCode must be a multiple of 3.
				if ((int) me.ammo < (int) me.moveCode.length) {
					me.hpMax = (byte) me.moveCode[(int) me.ammo];
					me.maxAmmo = (byte) me.moveCode[(int) me.ammo + 1];
					me.bounce = (byte) me.moveCode[(int) me.ammo + 2];
					me.ammo = (byte) ((int) me.ammo + 3);
				} else {
					// At the end of the script, a unit standing on its home cell restarts from
					// index 0. hpMax -1 matches no move case, so the unit stays still for this
					// call.
					if (me.targetId == me.lockId && me.ownerId == me.moveType) {
						me.ammo = 0;
						me.jumpPower = 1;
						me.maxAmmo = 0;
						me.hpMax = -1;
					} else {
						// Flip to backward pass
						me.ammo = (byte) ((int) me.ammo - 3);
						me.jumpPower = 2;
						me.maxAmmo = 0;
						me.hpMax = -1;
					}
				}
			}
			// Backward pass with reversed directions
			if (me.jumpPower == (byte) 2 && me.maxAmmo == (byte) 0 && me.phase == 0) {
				me.hpMax = 0;
				me.maxAmmo = 0;
				me.bounce = 0;
				if ((int) me.ammo >= 0) {
					me.hpMax = (byte) me.moveCode[(int) me.ammo];

					// Reverses the direction: up and down (1, 2) swap, left and right (3, 4) swap,
					// and stand (0) stays. Example: the script {4,2,4, 1,1,4} goes right twice,
					// then up once; backward it reads index 3 as down, then index 0 as left twice,
					// and ammo then drops to -3.
					me.hpMax = (byte) ((me.hpMax == 1)        ? 2
                                  : (me.hpMax == 2) ? 1
                                  : (me.hpMax == 3) ? 4
                                  : (me.hpMax == 4) ? 3
                                  : me.hpMax);

					me.maxAmmo = (byte) me.moveCode[(int) me.ammo + 1];
					me.bounce = (byte) me.moveCode[(int) me.ammo + 2];
					me.ammo = (byte) ((int) me.ammo - 3);
				} else {
					// Backward pass done. The forward block has already run in this call, so the
					// first triple loads on the next call.
					me.ammo = (byte) 0;
					me.jumpPower = (byte) 1;
					me.maxAmmo = (byte) 0;
					me.hpMax = (byte) -1;
				}
			}

			// Execute Move
			switch ((int) me.hpMax) {
			case 0: // Stand still
				if (me.phase == 0) {
					// Standing counts as one repeat and lasts tileH/4 calls, used up by the
					// 4-pixel countdown below.
					me.phase = tileMap.tileH;
					me.maxAmmo = (byte) ((int) me.maxAmmo - 1);
					if ((int) me.animFrame == 3) {
						me.animFrame = 0;
					} else if ((int) me.animFrame == 4) {
						me.animFrame = 1;
					} else if ((int) me.animFrame == 5) {
						me.animFrame = 2;
					}
					me.dir = 0;
				}
				if (me.phase > 0) {
					me.phase -= 4;
				}
				break;
			case 1: // Up
				// A step starts only onto a cell whose collision isn't 1 and which findSpriteAt
				// reports as empty. The count drops only when a step starts, so a blocked step is
				// tried again on every call.
				if (me.phase == 0 && tileMap.getCollision(me, 0, me.targetId - 1,
						me.ownerId) != 1) {
					if (findSpriteAt(me, me.targetId - 1, me.ownerId, true) == null) {
						me.phase = tileMap.tileH;
						me.targetId = (byte) ((int) me.targetId - 1);
						// cooldown is 1 only for leftward steps and 0 otherwise. animFrame 4 is
						// used for up, 3 for down and 5 for either horizontal direction.
						me.cooldown = 0;
						me.animFrame = 4;
						me.maxAmmo = (byte) ((int) me.maxAmmo - 1);
					}
				}
				if (me.phase > 0) {
					me.startY -= me.bounce;
					me.phase -= me.bounce;
				}
				break;
			case 2: // Down
				if (me.phase == 0 && tileMap.getCollision(me, 0, (int) me.targetId + 1,
						me.ownerId) != 1) {
					if (findSpriteAt(me, me.targetId + 1, me.ownerId, true) == null) {
						me.phase = tileMap.tileH;
						me.targetId = (byte) ((int) me.targetId + 1);
						me.cooldown = 0;
						me.animFrame = 3;
						me.maxAmmo = (byte) ((int) me.maxAmmo - 1);
					}
				}
				if (me.phase > 0) {
					me.startY += me.bounce;
					me.phase -= me.bounce;
				}
				break;
			case 3: // Left
				if (me.phase == 0 && tileMap.getCollision(me, 0, me.targetId,
						me.ownerId - 1) != 1) {
					if (findSpriteAt(me, me.targetId, me.ownerId - 1, true) == null) {
						me.phase = tileMap.tileW;
						me.ownerId = (byte) ((int) me.ownerId - 1);
						me.cooldown = 1;
						me.animFrame = 5;
						me.maxAmmo = (byte) ((int) me.maxAmmo - 1);
					}
				}
				if (me.phase > 0) {
					// This direction advances a fixed 4 pixels per call, not the speed taken from
					// the triple.
					me.startX -= 4;
					me.phase -= 4;
				}
				break;
			case 4: // Right
				if (me.phase == 0) {
					if (tileMap.getCollision(me, 0, (int) me.targetId,
							me.ownerId + 1) != 1) {
						if ((findSpriteAt(me, me.targetId, (int) me.ownerId + 1, true)) == null) {
							me.phase = tileMap.tileW;
							me.ownerId = (byte) ((int) me.ownerId + 1);
							me.cooldown = 0;
							me.animFrame = 5;
							me.maxAmmo = (byte) ((int) me.maxAmmo - 1);
						} else {
							// A blocked right step sets gravity to 1 and keeps the count
							// unchanged, so the move is tried again on the next call.
							me.gravity = 1;
							me.phase = 0;
							break;
						}
					} else {
						me.gravity = 1;
						me.phase = 0;
						break;
					}
				}
				if (me.phase > 0) {
					me.startX += me.bounce;
					me.phase -= me.bounce;
				}
				break;
			}
			break;
		case 4: // Patrol Up-Down
			// verticalDir 1 walks up and 2 walks down; any other value leaves the unit standing.
			if (me.verticalDir == 1) { // Face Up
				if (me.phase == 0) {
					if (tileMap.getCollision(me, 0, me.targetId - 1,
							me.ownerId) == 1
							|| findSpriteAt(me, me.targetId - 1, me.ownerId, true) != null) {
						// Blocked, turn around
						me.verticalDir = 2;
						// The turn uses up the call: the unit stays put this call and steps the
						// other way on the next one.
						me.phase = 0;
						break;
					}
					me.phase = tileMap.tileH;
					me.targetId = (byte) ((int) me.targetId - 1);
					me.cooldown = 0;
					me.animFrame = 4;
				}
				if (me.phase > 0) {
					me.startY -= 4;
					me.phase -= 4;
				}
			} else if (me.verticalDir == 2) { // Face Down
				if (me.phase == 0) {
					if (tileMap.getCollision(me, 0, (int) me.targetId + 1,
							me.ownerId) == 1
							|| findSpriteAt(me, me.targetId + 1, me.ownerId, true) != null) {
						// Blocked, turn around
						me.verticalDir = 1;
						me.phase = 0;
						break;
					}
					me.phase = tileMap.tileH;
					me.targetId = (byte) ((int) me.targetId + 1);
					me.cooldown = 0;
					me.animFrame = 3;
				}
				if (me.phase > 0) {
					me.startY += 4;
					me.phase -= 4;
				}
			}
			break;
		case 5: // Patrol Left-Right
			// gravity 1 walks left and 2 walks right. When a wall (collision 1) or a sprite blocks
			// the way, the unit reverses and waits one call.
			if (me.gravity == 1) { // Face Left
				if (me.phase == 0) {
					if (tileMap.getCollision(me, 0, me.targetId,
							me.ownerId - 1) != 1) {
						if (findSpriteAt(me, me.targetId, me.ownerId - 1, true) == null) {
							me.phase = tileMap.tileW;
							me.ownerId = (byte) ((int) me.ownerId - 1);
							me.cooldown = 1;
							me.animFrame = 5;
						} else {
							me.gravity = 2;
							me.phase = 0;
							break;
						}
					} else {
						// Wall, turn around
						me.gravity = 2;
						me.phase = 0;
						break;
					}
				}
				if (me.phase > 0) {
					me.startX -= 4;
					me.phase -= 4;
				}
			} else if (me.gravity == 2) { // Face Right
				if (me.phase == 0) {
					if (tileMap.getCollision(me, 0, me.targetId,
							me.ownerId + 1) != 1) {
						if (findSpriteAt(me, me.targetId, me.ownerId + 1, true) == null) {
							me.phase = tileMap.tileW;
							me.ownerId = (byte) ((int) me.ownerId + 1);
							me.cooldown = 0;
							me.animFrame = 5;
						} else {
							me.gravity = 1;
							me.phase = 0;
							break;
						}
					} else {
						// Wall, turn around
						me.gravity = 1;
						me.phase = 0;
						break;
					}
				}
				if (me.phase > 0) {
					me.startX += 4;
					me.phase -= 4;
				}
			}
			break;
		case 6: // Patrol vertically, then horizontally
			// Cycle: walk up until blocked, then down until blocked; then verticalDir 0 hands
			// control to the gravity-driven horizontal walk. Being blocked while going right sets
			// gravity to left and verticalDir back to 1, which restarts the cycle. Being blocked
			// while going left only turns the unit right.
			if (me.verticalDir == 1) { // Face Up
				if (me.phase == 0) {
					if (tileMap.getCollision(me, 0, me.targetId - 1,
							me.ownerId) != 1) {
						if (findSpriteAt(me, me.targetId - 1, me.ownerId, true) == null) {
							me.phase = tileMap.tileH;
							me.targetId = (byte) ((int) me.targetId - 1);
							me.cooldown = 0;
							me.animFrame = 4;
						} else {
							me.verticalDir = 2;
							me.phase = 0;
							break;
						}
					} else {
						// Wall, turn around
						me.verticalDir = 2;
						me.phase = 0;
						break;
					}
				}
				if (me.phase > 0) {
					me.startY -= 4;
					me.phase -= 4;
				}
			} else if (me.verticalDir == 2) { // Face Down
				if (me.phase == 0) {
					if (tileMap.getCollision(me, 0, (int) me.targetId + 1,
							me.ownerId) != 1) {
						if (findSpriteAt(me, me.targetId + 1, me.ownerId, true) == null) {
							me.phase = tileMap.tileH;
							me.targetId = (byte) ((int) me.targetId + 1);
							me.cooldown = 0;
							me.animFrame = 3;
						} else {
							me.verticalDir = 0;
							me.phase = 0;
							break;
						}
					} else {
						// Wall, stop vertical patrol
						me.verticalDir = 0;
						me.phase = 0;
						break;
					}
				}
				if (me.phase > 0) {
					me.startY += 4;
					me.phase -= 4;
				}
			}
			// Fall Back to Horizontal Pattern
			else if (me.gravity == 1) { // Face Left
				if (me.phase == 0) {
					if (tileMap.getCollision(me, 0, me.targetId,
							me.ownerId - 1) != 1) {
						if (findSpriteAt(me, me.targetId, me.ownerId - 1, true) == null) {
							me.phase = tileMap.tileW;
							me.ownerId = (byte) ((int) me.ownerId - 1);
							me.cooldown = 1;
							me.animFrame = 5;
						} else {
							me.gravity = 2;
							me.phase = 0;
							break;
						}
					} else {
						// Wall, turn around
						me.gravity = 2;
						me.phase = 0;
						break;
					}
				}
				if (me.phase > 0) {
					me.startX -= 4;
					me.phase -= 4;
				}
			} else if (me.gravity == 2) { // Face Right

				if (me.phase == 0) {
					if (tileMap.getCollision(me, 0, me.targetId,
							me.ownerId + 1) != 1) {
						if (findSpriteAt(me, me.targetId, me.ownerId + 1, true) == null) {
							me.phase = tileMap.tileW;
							me.ownerId = (byte) ((int) me.ownerId + 1);
							me.cooldown = 0;
							me.animFrame = 5;
						} else {
							me.gravity = 1;
							me.verticalDir = 1;
							me.phase = 0;
							break;
						}
					} else {
						// Wall, turn around
						me.gravity = 1;
						me.verticalDir = 1;
						me.phase = 0;
						break;
					}
				}
				if (me.phase > 0) {
					me.startX += 4;
					me.phase -= 4;
				}
			}
			break;
		case 2: // Idle
			break;
		case 3: // Random wander
			if (me.phase == 0) {
				// Picks a new direction whenever the unit is between cells. Here 0 is up, 1 down,
				// 2 left and 3 right, unlike mode 11, where 1 to 4 mean up, down, left and right.
				me.hpMax = (byte) randomInRange(2, 0, 4);
			}
			switch ((int) me.hpMax) {
			case 0: // Up
				// A blocked choice starts no step; the unit stays where it is and picks again on
				// the next call.
				if (me.phase == 0) {
					if (tileMap.getCollision(me, 0, me.targetId - 1,
							me.ownerId) != 1) {
						if (findSpriteAt(me, me.targetId - 1, me.ownerId, true) == null) {
							me.phase = tileMap.tileH;
							me.targetId = (byte) ((int) me.targetId - 1);
							me.cooldown = 0;
							me.animFrame = 4;
						}
					}
				}
				if (me.phase > 0) {
					me.startY -= moveSpeed;
					me.phase -= moveSpeed;
				}
				break;
			case 1: // Down
				if (me.phase == 0) {
					if (tileMap.getCollision(me, 0, (int) me.targetId + 1,
							me.ownerId) != 1) {
						if (findSpriteAt(me, me.targetId + 1, me.ownerId, true) == null) {
							me.phase = tileMap.tileH;
							me.targetId = (byte) ((int) me.targetId + 1);
							me.cooldown = 0;
							me.animFrame = 3;
						}
					}
				}
				if (me.phase > 0) {
					me.startY += moveSpeed;
					me.phase -= moveSpeed;
				}
				break;
			case 2: // Left
				if (me.phase == 0) {
					if (tileMap.getCollision(me, 0, me.targetId,
							me.ownerId - 1) != 1) {
						if (findSpriteAt(me, me.targetId, me.ownerId - 1, true) == null) {
							me.phase = tileMap.tileW;
							me.ownerId = (byte) ((int) me.ownerId - 1);
							me.cooldown = 1;
							me.animFrame = 5;
						}
					}
				}
				if (me.phase > 0) {
					me.startX -= moveSpeed;
					me.phase -= moveSpeed;
				}
				break;
			case 3: // Right
				if (me.phase == 0) {
					if (tileMap.getCollision(me, 0, me.targetId,
							me.ownerId + 1) != 1) {
						if ((findSpriteAt(me, me.targetId, me.ownerId + 1, true)) == null) {
							me.phase = tileMap.tileW;
							me.ownerId = (byte) ((int) me.ownerId + 1);
							me.cooldown = 0;
							me.animFrame = 5;
						}
					}
				}
				if (me.phase > 0) {
					me.startX += moveSpeed;
					me.phase -= moveSpeed;
				}
				break;
			}
			break;
		case 7: // Chase Player
		{
			// Decide direction
			if (player.ownerId < me.ownerId) { // Player is left
				// Try left first, then down, then up
				if (me.phase == 0) {
					if (tileMap.getCollision(me, 0, me.targetId,
							me.ownerId - 1) != 1
							&& findSpriteAt(me, me.targetId, me.ownerId - 1, true) == null) {
						me.phase = tileMap.tileW;
						me.ownerId = (byte) ((int) me.ownerId - 1);
						me.cooldown = 1;
						me.animFrame = 5;
						// sprite records the direction of the step in progress (1 left, 2 right, 3
						// up, 4 down), so the execution block below keeps sliding the same way on
						// later calls.
						me.sprite = 1;
					} else if (tileMap.getCollision(me, 0,
							(int) me.targetId + 1, me.ownerId) != 1
							&& findSpriteAt(me, me.targetId + 1, me.ownerId, true) == null) {
						// Try down
						me.phase = tileMap.tileH;
						me.targetId = (byte) ((int) me.targetId + 1);
						me.cooldown = 0;
						me.animFrame = 3;
						me.sprite = 4;
					} else if (tileMap.getCollision(me, 0, me.targetId - 1,
							me.ownerId) != 1
							&& findSpriteAt(me, me.targetId - 1, me.ownerId, true) == null) {
						// Try up
						me.phase = tileMap.tileH;
						me.targetId = (byte) ((int) me.targetId - 1);
						me.cooldown = 0;
						me.animFrame = 4;
						me.sprite = 3;
					}
				}

				// No step could start: show standing frame 2 with cooldown 1, the same value set
				// for leftward steps.
				if (me.phase == 0) {
					me.phase = 0;
					me.cooldown = 1;
					me.animFrame = 2;
				}
			} else if (player.ownerId > me.ownerId + 1) { // Player is right
				// Try right first, then up, then down
				if (me.phase == 0) {
					if (tileMap.getCollision(me, 0, me.targetId,
							me.ownerId + 1) != 1
							&& findSpriteAt(me, me.targetId, (int) me.ownerId + 1, true) == null) {
						me.phase = tileMap.tileW;
						me.ownerId = (byte) ((int) me.ownerId + 1);
						me.cooldown = 0;
						me.animFrame = 5;
						me.sprite = 2;
					} else if (tileMap.getCollision(me, 0, me.targetId - 1,
							me.ownerId) != 1
							&& findSpriteAt(me, me.targetId - 1, me.ownerId, true) == null) {
						// Try up
						me.phase = tileMap.tileH;
						me.targetId = (byte) ((int) me.targetId - 1);
						me.cooldown = 0;
						me.animFrame = 4;
						me.sprite = 3;
					} else if (tileMap.getCollision(me, 0,
							(int) me.targetId + 1, me.ownerId) != 1
							&& findSpriteAt(me, me.targetId + 1, me.ownerId, true) == null) {
						// Try down
						me.phase = tileMap.tileH;
						me.targetId = (byte) ((int) me.targetId + 1);
						me.cooldown = 0;
						me.animFrame = 3;
						me.sprite = 4;
					}
				}

				if (me.phase == 0) {
					me.phase = 0;
					me.cooldown = 0;
					me.animFrame = 2;
				}
			} else { // Player is in reach horizontally, move vertically
				// If the player is on the unit's row, no step starts and sprite keeps its old
				// value, which moves nothing because phase is zero.
				if (player.targetId < me.targetId) { // Player is up
					if (me.phase == 0) {
						if (tileMap.getCollision(me, 0, me.targetId - 1,
								me.ownerId) != 1
								&& findSpriteAt(me, me.targetId - 1, me.ownerId, true) == null) {
							me.phase = tileMap.tileH;
							me.targetId = (byte) ((int) me.targetId - 1);
							me.cooldown = 0;
							me.animFrame = 4;
							me.sprite = 3;
						} else if (tileMap.getCollision(me, 0, me.targetId,
								me.ownerId - 1) != 1
								&& findSpriteAt(me, me.targetId, me.ownerId - 1, true) == null) {
							// Try horizontal to bypass obstacle
							me.phase = tileMap.tileW;
							me.ownerId = (byte) ((int) me.ownerId - 1);
							me.cooldown = 1;
							me.animFrame = 5;
							me.sprite = 1;
						} else if (tileMap.getCollision(me, 0, me.targetId,
								me.ownerId + 1) != 1
								&& findSpriteAt(me, me.targetId, me.ownerId + 1, true) == null) {
							// Try horizontal other side
							me.phase = tileMap.tileW;
							me.ownerId = (byte) ((int) me.ownerId + 1);
							me.cooldown = 0;
							me.animFrame = 5;
							me.sprite = 2;
						}
					}

					if (me.phase == 0) {
						me.phase = 0;
						me.cooldown = 0;
						me.animFrame = 1;
					}
				} else if (player.targetId > me.targetId) { // Player is down
					if (me.phase == 0) {
						if (tileMap.getCollision(me, 0,
								(int) me.targetId + 1, me.ownerId) != 1
								&& findSpriteAt(me, me.targetId + 1, me.ownerId, true) == null) {
							me.phase = tileMap.tileH;
							me.targetId = (byte) ((int) me.targetId + 1);
							me.cooldown = 0;
							me.animFrame = 3;
							me.sprite = 4;
						} else if (tileMap.getCollision(me, 0, me.targetId,
								me.ownerId - 1) != 1
								&& findSpriteAt(me, me.targetId, (int) me.ownerId - 1, true) == null) {
							// Try horizontal to bypass obstacle
							me.phase = tileMap.tileW;
							me.ownerId = (byte) ((int) me.ownerId - 1);
							me.cooldown = 1;
							me.animFrame = 5;
							me.sprite = 1;
						} else if (tileMap.getCollision(me, 0, me.targetId,
								me.ownerId + 1) != 1
								&& findSpriteAt(me, me.targetId, me.ownerId + 1, true) == null) {
							// Try horizontal other side
							me.phase = tileMap.tileW;
							me.ownerId = (byte) ((int) me.ownerId + 1);
							me.cooldown = 0;
							me.animFrame = 5;
							me.sprite = 2;
						}
					}
					if (me.phase == 0) {
						me.phase = 0;
						me.cooldown = 0;
						me.animFrame = 0;
					}
				}
			}

			// Execute move
			if (me.sprite == 1) { // Left
				if (me.phase > 0) {
					me.startX -= moveSpeed;
					me.phase -= moveSpeed;
				}
			} else if ((int) me.sprite == 2) { // Right
				if (me.phase > 0) {
					me.startX += moveSpeed;
					me.phase -= moveSpeed;
				}
			} else if (me.sprite == 3) { // Up
				if (me.phase > 0) {
					me.startY -= moveSpeed;
					me.phase -= moveSpeed;
				}
			} else if ((int) me.sprite == 4 && me.phase > 0) { // Down
				me.startY += moveSpeed;
				me.phase -= moveSpeed;
			}

			// Player out of reach: fall back to the patrol behaviour
			if (me.phase == 0) {
				if ((int) me.scale == 4) {
					if ((int) me.ownerId <= (int) player.ownerId - 2
							|| me.ownerId >= (int) player.ownerId + 2) {
						me.stamina = 4;
						break;
					}
				} else if ((int) me.scale == 5) {
					if ((int) me.targetId <= (int) player.targetId - 2
							|| me.targetId >= (int) player.targetId + 2) {
						me.stamina = 5;
						break;
					}
				}
			}
		}
			break;
		}
	}

}
