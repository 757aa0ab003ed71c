/*
 * Runs the per-call input handling for a single-canvas game, branching on the shared static
 * gameState and changing screens by assigning new values to it. Most of the canvas's fields hold
 * state for one screen's branch: text paging, shop pages, menu overlays, party lists and the
 * running script. A running script is a Cell whose grid rows are stepped by scriptIndex. subState
 * picks what the confirm key does for the current row, and finishing a row means incrementing
 * scriptIndex and clearing stepDone. Long text is paged in blocks of difficulty2 * charsPerLine
 * characters using charIndex, scrollOffset and scrollPos2, a scheme shared by the free-roam label
 * and script dialog.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Extends Canvas and implements Runnable; running is the flag that updateGame clears to request
 * that the loop stop.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Screen width and height default to 320 by 240; they are public static so other classes read
    * the same values.
    */
   public static short screenWidth = 320;
   public static short screenHeight = 240;
   public static short tileSize = 50;
   public static short padding = 20;
   public static int tickCount = 0;
   private static String[] menuLabels = null;
   /**
    * Starts at 1; the state-1 branch of updateGame moves to state 2 on confirm and meanwhile
    * adjusts music and effect volumes.
    */
   public static byte gameState = 1;
   public static byte cameraMode = 1;
   /**
    * Chooses how the confirm key treats the current script row in state 8: 4, 11, 12, 15, 16, 32,
    * 33 and 55 have their own handling, while 2, 3, 14, 19 and 24 page through dialogText.
    */
   private byte subState = 0;
   private String statusText = "";
   private String dialogText = "";
   /**
    * Reveal position within the text; a confirm press while charIndex is below scrollOffset only
    * jumps it to scrollOffset, so the first press completes a page instead of skipping it.
    */
   private short charIndex = 0;
   /**
    * End index of the currently allowed page; it grows by one page size per advance and is capped
    * at the text length.
    */
   private short scrollOffset = 0;
   /**
    * Accumulates one page size per advance and is reset to 0 whenever a text step finishes.
    */
   private short scrollPos2 = 0;
   /**
    * Multiplied by charsPerLine to give the page size: with the defaults 2 and 18, each advance
    * moves 36 characters.
    */
   private static byte difficulty2 = 2;
   public static byte charsPerLine = 18;
   private StageData activeDialog = null;
   private StageData mapLayer = null;
   /**
    * Four packed RGB colour values, each fitting in 24 bits.
    */
   private int[] textColors = {16777215, 15298562, 16169472, 16318471};
   /**
    * Counters indexed by byte ids from scripts; entry 127 also acts as a result slot, written by
    * subStates 14 and 16 for later script rows to read.
    */
   private byte[] itemCounts = new byte[255];
   /**
    * Flags indexed by a task's y value; subState 12 sets the entry for the accepted task.
    */
   private boolean[] switchFlags = new boolean[255];
   /**
    * Copied together with switchFlags and itemCounts into a task snapshot when a timed task is
    * committed.
    */
   private boolean[] completed = new boolean[255];
   public static byte mapWidth = 0;
   public static byte mapHeight = 0;
   private ObjectList actorList = null;
   public static TileMap tileMap = null;
   /**
    * Script cells indexed by an actor's targetX; an actor with targetX -1 has no script to start.
    */
   private Cell[] scripts = null;
   /**
    * Cells triggered by standing on a tile, matched against the player's cell through originX and
    * originY and gated by frameIndex and frameCount.
    */
   private Cell[] animations = null;
   /**
    * Receives currentTask each time a subState 11 step is committed.
    */
   public ObjectList cacheList = new ObjectList();
   private Snapshot currentTask = null;
   private boolean taskAccepted = false;
   private boolean battleStarted = false;
   private byte activeId = 0;
   private byte aiState = 0;
   private boolean running = true;
   /**
    * When set, it blocks starting interactions, paging the free-roam label and opening the menus
    * in state 7.
    */
   private static boolean busy2 = false;
   private int currentAction = 0;
   /**
    * Static animation counters for text display; skipping to the end of a dialog page resets all
    * five to 0.
    */
   private static int dialogTimer = 0;
   private static int dialogFrame = 0;
   private static int portraitFrame = 0;
   private static int portraitTimer = 0;
   private static int cursorBlink = 0;
   private static boolean autoMove = true;
   public static Actor player = null;
   private static byte phase2 = 0;
   public Hashtable spriteCache = new Hashtable<>();
   private StageLoader party = null;
   public BattleScreen animation = null;
   /**
    * One-shot flag: once set, key -7 in state 7 no longer opens state 4 until other code clears
    * it; the subState 15 equipment step also consumes it.
    */
   private boolean exitRequested = false;
   /**
    * One-shot flag like exitRequested, but for key -6, which opens state 4 with inBattle set.
    */
   public boolean exiting = false;
   /**
    * Seven tab labels for the in-game menu.
    */
   private String[] tabNames = {"状 态", "装 备", "背 包", "队 伍", "任 务",
           "地 图", "系 统"};
   private byte menuCursor = 0;
   private byte tabIndex2 = 0;
   private byte listCursor = 0;
   private boolean detailOpenB = false;
   /**
    * One-based slot number; optionEnabled is read at slotIndex - 1, so only 1 to 3 are valid
    * there.
    */
   private byte slotIndex = 1;
   /**
    * One entry per slot, deciding whether confirming that slot in the load overlay starts loading.
    */
   private boolean[] optionEnabled = {false, false, false};
   private boolean lockedB = false;
   private boolean dropOpenB = false;
   private boolean equipLockB = false;
   private boolean equipOpen = false;
   private boolean equipDone = false;
   private boolean confirmPending = false;
   private byte countAdjust = 0;
   private byte firstHeroIndex = 0;
   private byte listCount = 0;
   private byte partyCursor = 0;
   /**
    * Five equipment slot labels.
    */
   private String[] equipLabels = {"武器", "头盔", "盔甲", "饰品", "护腿"};
   private boolean detailOpen = false;
   private Image[] icons = null;
   private byte mainMenuCursor = 0;
   private boolean bagPageA = true;
   private boolean confirmFlag = false;
   /**
    * -1 means nothing selected; opening the sell page resets it and cursorPart to -1.
    */
   private byte selectedItem = -1;
   private byte cursorPart = -1;
   private byte pendingKind = 0;
   /**
    * Reset value -3 is restored whenever a party or sell list is (re)opened.
    */
   private short scrollOffset2 = -3;
   private String curLabel = "";
   private boolean keyConsumed = false;
   /**
    * Outcome code from key 57 in state 7: 1 when smsPanel is not opened, 2 when bonusB is 2, 4
    * when bonusB is 3; any confirm press or the key-48 path clears it.
    */
   private byte smsResult = 0;
   /**
    * Purchases succeed only when totalCost does not exceed this amount.
    */
   public int money = 0;
   private int totalCost = 0;
   private int saleTotal = 0;
   private byte cutsceneStep = 0;
   private boolean sceneLoading = false;
   private SceneView menuState = null;
   private byte menuPhase = 0;
   public static boolean specialMode = false;
   private static byte bonusA = 0;
   public static byte difficulty = 0;
   private byte bonusB = 0;
   /**
    * One shared player for the whole game; its volumeLevel is kept between 0 and 100 in steps of
    * 10 by the state-1 option keys.
    */
   public static MusicPlayer soundPlayer = new MusicPlayer();
   public static byte currentMusicId = 1;
   public AboutText controller;
   public AboutText smsPanel;
   /**
    * State restored when key -7 leaves state 13.
    */
   private static byte returnState;
   /**
    * Bubble positions and speeds used only before state 2; leaving state 1 sets all four arrays to
    * null.
    */
   private short[] bubbleX = null;
   private short[] bubbleY = null;
   private byte[] bubbleSpeedX = null;
   private byte[] bubbleSpeedY = null;
   boolean confirmExit = false;
   public byte cameraMode2 = 1;
   public short cameraDelay = 0;
   public byte[] buffer = null;
   public boolean inBattle = false;
   public byte battleTurn = 0;
   private Image highlightImage = null;
   private int scrollY = 0;
   private byte battleAction = 0;
   private boolean isQuestPanelOpen = false;
   private ObjectList bagItems = new ObjectList();
   private byte selectedLine = 0;
   private boolean canAdvance = true;
   private boolean firstLoad = true;
   private Image backgroundImage2 = null;
   private short fallSpeed = 0;
   Actor baseActor = null;
   private StageData pendingList = null;
   public static byte appMode = 1;
   Cell currentScene = null;
   /**
    * Row of currentScene.grid being run; reaching grid.length ends the script on the next confirm.
    */
   short scriptIndex = 0;
   private Actor interactTarget = null;
   boolean stepDone = false;
   public static int sfxVolume = 0;
   private boolean bagLoaded = false;
   private boolean menuJustOpened = false;
   public static short cacheSize = 0;
   private static short cacheOffset = 0;
   private String scriptText = "";
   /**
    * -1 is the reset value, restored after a purchase and when the shop step ends.
    */
   private byte scrollPos = -1;
   private byte firstRow = 0;
   private byte rowCount = 0;
   /**
    * Shop working arrays; buyList is sized to Unit.skillList and partCounts to Unit.enemyList each
    * time a trade completes.
    */
   private byte[] entryKinds = null;
   private byte[] entryCounts = null;
   private byte[] buyList = null;
   private byte[] partCounts = null;
   /**
    * 0 is the shop's first page, 1 the buy page and 2 the sell page, as chosen by tradeMode.
    */
   private byte shopPage = 0;
   private byte tradeMode = 0;
   private String messageText = "";
   private boolean inSpecialMode = false;
   private boolean toggleOn = true;
   private boolean highlightToggle = false;
   private boolean tradeEnded = false;
   private boolean tradeOk = false;
   /**
    * Static images held for state 1 and released when it is left.
    */
   private static Image dropImage = null;
   private static Image titleImage = null;
   private static Image[] iconImages = null;
   public static boolean musicOn = false;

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
               musicOn = true;
               MusicPlayer.probeMidi();
               soundPlayer.playMidi(currentMusicId);
               return;
            }
         }
      } else if (gameState == 7 && this.detailOpen) {
         // Starting an interaction needs no script already running and busy2 clear; the inner
         // check repeats the first condition.
         if (this.isActionKey(8) && this.currentScene == null && !busy2) {
            if (this.currentScene == null) {
               // an adjacent actor with a script takes precedence over a script placed on the player's tile
               boolean found = false;
               // Tests each actor for the same cell or one of the four cells differing by 1 in
               // targetId or ownerId. For example, a player at targetId 5, ownerId 7 matches an
               // actor at 4, 7 through the first clause. Actors of kind 4 and the player itself
               // never match.
               for (int index = 0; index < this.actorList.elements.length; ++index) {
                  Actor actor = (Actor) this.actorList.elements[index];
                  if (actor.kind != 4 && actor != player && actor.canTalk
                          && (player.targetId - 1 == actor.targetId && player.ownerId == actor.ownerId
                          || player.targetId + 1 == actor.targetId && player.ownerId == actor.ownerId
                          || player.targetId == actor.targetId && player.ownerId - 1 == actor.ownerId
                          || player.targetId == actor.targetId && player.ownerId + 1 == actor.ownerId
                          || player.targetId == actor.targetId && player.ownerId == actor.ownerId)
                          && actor.targetX != -1) {
                     // The actor's targetX selects the script, and entering state 8 starts it at
                     // the current scriptIndex.
                     this.currentScene = this.scripts[actor.targetX];
                     gameState = 8;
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
                           if (player.targetId - 1 == actor.targetId && player.ownerId == actor.ownerId) {
                              if (actor.kind != 3 && actor.stage.layer3[0].length > 1) {
                                 actor.cooldown = 0;
                                 actor.animFrame = 0;
                              }

                              player.stamina = 0;
                              player.animFrame = 1;
                           } else if (player.targetId + 1 == actor.targetId && player.ownerId == actor.ownerId) {
                              if (actor.kind != 3 && actor.stage.layer3[1].length > 1) {
                                 actor.cooldown = 0;
                                 actor.animFrame = 1;
                              }

                              player.stamina = 0;
                              player.animFrame = 0;
                           } else if (player.targetId == actor.targetId && player.ownerId - 1 == actor.ownerId) {
                              if (actor.kind != 3 && actor.stage.layer3[2].length > 1) {
                                 actor.cooldown = 0;
                                 actor.animFrame = 2;
                              }

                              player.cooldown = 1;
                              player.animFrame = 2;
                           } else if (player.targetId == actor.targetId && player.ownerId + 1 == actor.ownerId) {
                              if (actor.kind != 3 && actor.stage.layer3[2].length > 1) {
                                 actor.cooldown = 1;
                                 actor.animFrame = 2;
                              }

                              player.cooldown = 0;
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
                     if (player.targetId == this.animations[index].originX && player.ownerId == this.animations[index].originY) {
                        // A nonzero frameIndex makes the scene conditional: with frameIndex 12 and
                        // frameCount 3, it runs only when itemCounts[12] equals 3. A frameIndex of
                        // 0 runs unconditionally.
                        if (this.itemCounts[this.animations[index].frameIndex] == this.animations[index].frameCount && this.animations[index].frameIndex != 0) {
                           this.currentScene = this.animations[index];
                           gameState = 8;
                           difficulty = 1;
                        } else if (this.animations[index].frameIndex == 0) {
                           this.currentScene = this.animations[index];
                           gameState = 8;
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
               if (this.curLabel.length() > difficulty2 * charsPerLine) {
                  this.scrollOffset = (short)(difficulty2 * charsPerLine);
               } else {
                  this.scrollOffset = (short)this.curLabel.length();
               }

               this.keyConsumed = true;
               this.smsResult = 0;
            }
         } else if (this.currentScene != null) {
            this.keyConsumed = false;
            this.smsResult = 0;
         } else if (!busy2 && this.keyConsumed) {
            if (this.charIndex < this.scrollOffset) {
               this.charIndex = this.scrollOffset;
               return;
            }

            if (this.scrollOffset < this.curLabel.length()) {
               if (this.scrollOffset + difficulty2 * charsPerLine < this.curLabel.length()) {
                  this.scrollOffset = (short)(this.scrollOffset + difficulty2 * charsPerLine);
               } else {
                  ++this.charIndex;
                  this.scrollOffset = (short)this.curLabel.length();
               }

               this.scrollPos2 = (short)(this.scrollPos2 + difficulty2 * charsPerLine);
            } else {
               this.keyConsumed = false;
               this.scrollPos2 = 0;
               this.charIndex = 0;
               this.scrollOffset = 0;
            }
         } else if (this.smsResult > 0) {
            this.smsResult = 0;
         }

         // Menu keys are honoured only outside scripts and while busy2 is clear, so a press that
         // just started a scene cannot also open a menu.
         if (this.currentScene == null && !busy2) {
            if (this.isActionKey(-6)) {
               if (!this.exiting) {
                  this.exiting = true;
                  this.tabIndex2 = 0;
                  this.inBattle = true;
                  this.menuJustOpened = true;
                  gameState = 4;
                  this.keyConsumed = false;
                  this.smsResult = 0;
                  return;
               }
            } else if (this.isActionKey(-7)) {
               if (!this.exitRequested) {
                  this.exitRequested = true;
                  this.menuCursor = 0;
                  gameState = 4;
                  this.keyConsumed = false;
                  this.smsResult = 0;
                  return;
               }
            } else if (this.isActionKey(57)) {
               System.out.println(new StringBuffer().append("sms_fai:").append(this.smsPanel.opened).toString());
               if (this.smsPanel.opened && this.bonusB < 2) {
                  if (specialMode && bonusA == 2) {
                     // tests bit 2 of the tile under the player
                     short tile = (short)(tileMap.tiles[0][player.targetId][player.ownerId] << 13);
                     boolean onMarkedTile;
                     if (tile < 0) {
                        onMarkedTile = true;
                     } else {
                        onMarkedTile = false;
                     }

                     if (!onMarkedTile) {
                        specialMode = false;
                        bonusA = 0;
                        // Leaving specialMode restores the player's stage from pendingList when
                        // one was stored.
                        if (this.pendingList != null) {
                           player.stage = this.pendingList;
                        }
                     }
                  } else if (bonusA == 0) {
                     specialMode = true;
                     bonusA = 1;
                     this.baseActor.animFrame = 0;
                     this.baseActor.moveStep = 0;
                     this.baseActor.blocked = false;
                  }

                  this.keyConsumed = false;
                  this.smsResult = 0;
                  return;
               }

               // These checks run only when the toggle above did not apply; a bonusB other than 2
               // or 3 on an opened panel leaves smsResult unchanged.
               if (!this.smsPanel.opened) {
                  this.smsResult = 1;
                  this.keyConsumed = false;
                  return;
               }

               if (this.bonusB == 2) {
                  this.smsResult = 2;
                  this.keyConsumed = false;
                  return;
               }

               if (this.bonusB == 3) {
                  this.smsResult = 4;
                  this.keyConsumed = false;
                  return;
               }
            }
         }
      } else if (gameState == 8) {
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
                  this.saleTotal = 0;
                  this.totalCost = 0;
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
               gameState = 7;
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
                     // Committing adds the task to cacheList; a nonzero x also snapshots the
                     // player's position, facing and phase2 plus copies of the three flag arrays,
                     // and sets timer to x minutes in milliseconds, so an x of 5 gives 300000.
                     this.cacheList.add(this.currentTask);
                     if (this.currentTask.x != 0) {
                        this.currentTask.list = new ObjectList();
                        this.currentTask.frame = player.startX;
                        this.currentTask.maxFrame = player.startY;
                        this.currentTask.hp = player.targetId;
                        this.currentTask.mp = player.ownerId;
                        this.currentTask.atk = player.animFrame;
                        this.currentTask.def = player.cooldown;
                        this.currentTask.luck = phase2;
                        this.currentTask.flagsA = new boolean[this.switchFlags.length];
                        System.arraycopy(this.switchFlags, 0, this.currentTask.flagsA, 0, this.switchFlags.length);
                        this.currentTask.flagsB = new boolean[this.completed.length];
                        System.arraycopy(this.completed, 0, this.currentTask.flagsB, 0, this.completed.length);
                        this.currentTask.counts = new byte[this.itemCounts.length];
                        System.arraycopy(this.itemCounts, 0, this.currentTask.counts, 0, this.itemCounts.length);
                        this.currentTask.timer = this.currentTask.x * 60 * 1000;
                     }

                     this.currentTask.agi = this.activeId;
                     this.currentTask.done = true;
                     this.applyEvent(this.currentTask);
                     this.battleAction = 0;
                     return;
                  }
               } else if (this.subState == 12) {
                  // battleAction 1 accepts the task: it pauses the task, sets switchFlags at the
                  // task's y, opens state 4 and applies rewards without advancing the row. 2
                  // advances the row, and any other value only resets battleAction.
                  if (this.battleAction == 1) {
                     this.taskAccepted = true;
                     this.scrollY = 0;
                     this.inBattle = true;
                     this.buffer = null;
                     this.battleTurn = 0;
                     this.currentTask.paused = true;
                     this.applyEvent(this.currentTask);
                     this.switchFlags[this.currentTask.y] = true;
                     gameState = 4;
                     this.applyTaskRewards();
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
                  this.bagItems.clear();
                  return;
               } else if (this.subState == 32) {
                  // In appMode 1 the first press prepares a party list showing at most three
                  // units, with the units' count when there are fewer. In appMode 2 the row is
                  // skipped.
                  if (appMode == 1) {
                     if (!this.bagLoaded) {
                        this.countAdjust = 0;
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
                     System.out.println(new StringBuffer().append("DelMatess ID:").append(((PlayerState)member).id).toString());
                     member.active3 = false;
                     member.visible = false;
                     member.sprite2 = null;
                     member.portrait = null;
                     // The member's sprite images are released, and the reference is dropped only
                     // when no frames remain, before collecting garbage and pausing briefly.
                     this.releaseResources2(member.sprite.images);
                     if (member.sprite.images.frames == null) {
                        member.sprite.images = null;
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
                     if (this.exitRequested) {
                        ObjectList units = this.party.unitList;
                        int length = units.elements.length;
                        this.equipOpen = true;
                        this.exitRequested = false;
                        this.menuCursor = 0;
                        this.countAdjust = 0;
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
                           this.updateState();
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
                        if (this.isQuestPanelOpen) {
                           this.subState = 0;
                           ++this.scriptIndex;
                           this.stepDone = false;
                           this.isQuestPanelOpen = false;
                           return;
                        }

                        if (this.currentScene.grid[this.scriptIndex][1] == 0) {
                           this.isQuestPanelOpen = true;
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
                           if (this.totalCost > this.money) {
                              this.messageText = "抱歉，你的金钱不够！";
                           } else {
                              this.applyPendingGains();
                              this.scrollPos = -1;
                              this.buyList = new byte[Unit.skillList.elements.length];
                              this.partCounts = new byte[Unit.enemyList.elements.length];
                              this.messageText = "交易成功，是否继续交易！";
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
                        this.messageText = "是否购买所选定的商品?";
                        return;
                     }

                     this.messageText = "请选择一个购买的物品！";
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
                              this.buyList = new byte[Unit.skillList.elements.length];
                              this.partCounts = new byte[Unit.enemyList.elements.length];
                              this.messageText = "交易成功，是否继续交易！";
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
                              this.messageText = "是否将选定的物品卖出?";
                              return;
                           }

                           this.messageText = "请选择一个卖出的物品！";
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
                  portraitTimer = 0;
                  portraitFrame = 0;
                  dialogFrame = 0;
                  dialogTimer = 0;
                  cursorBlink = 0;
                  return;
               }

               // Advances one page at a time; the last page sets scrollOffset to the text length
               // and bumps charIndex so the next press reveals up to the end.
               if (this.scrollOffset < this.dialogText.length()) {
                  if (this.scrollOffset + difficulty2 * charsPerLine < this.dialogText.length()) {
                     this.scrollOffset = (short)(this.scrollOffset + difficulty2 * charsPerLine);
                  } else {
                     ++this.charIndex;
                     this.scrollOffset = (short)this.dialogText.length();
                  }

                  this.scrollPos2 = (short)(this.scrollPos2 + difficulty2 * charsPerLine);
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
                        this.unloadScene();
                        this.menuState = new SceneView();
                        this.menuState.scene = 1;
                        this.menuState.previousScene = 1;
                        this.cutsceneStep = 0;
                        this.sceneLoading = true;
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
                        this.currentAction = 0;
                        if (musicOn) {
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
               this.confirmMenu();
               return;
            }

            if (this.isActionKey(-7)) {
               this.cancelMenu();
               return;
            }
         }
      } else if (gameState == 9) {
         // State 9 updates the battle screen on every call, independent of keys.
         if (this.animation != null) {
            this.animation.update();
            return;
         }
      } else if (gameState == 2) {
         // Menu overlays are checked in a fixed priority: exit confirmation, then load slots, then
         // equipLockB, dropOpenB and lockedB; the main cursor acts only when none is open.
         if (this.menuPhase == 3) {
            if (this.confirmExit) {
               if (this.isActionKey(8) || this.isActionKey(-6)) {
                  System.out.println("退 出");
                  this.confirmExit = false;
                  this.running = false;
                  return;
               }

               if (this.isActionKey(-7)) {
                  this.confirmExit = false;
                  return;
               }
            } else if (this.detailOpenB) {
               if (!this.isActionKey(8) && !this.isActionKey(-6)) {
                  if (this.isActionKey(-7)) {
                     this.detailOpenB = false;
                     return;
                  }
               } else if (this.optionEnabled[this.slotIndex - 1]) {
                  appMode = 2;
                  gameState = 5;
                  this.releaseResources();
                  this.detailOpenB = false;
                  System.gc();
                  waitMillis(20L);
                  return;
               }
            } else if (this.equipLockB) {
               if (this.isActionKey(8) || this.isActionKey(-6)) {
                  this.equipLockB = false;
                  dropImage = null;
                  return;
               }
            } else if (this.dropOpenB) {
               if (this.isActionKey(-7)) {
                  this.dropOpenB = false;
                  return;
               }
            } else if (this.lockedB) {
               if (this.isActionKey(-7)) {
                  this.lockedB = false;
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
                     this.slotIndex = 0;
                     this.readMissionHeader((byte)1);
                     // The appMode test follows readMissionHeader, which may change appMode, so
                     // the background is set only if it stayed 1.
                     if (appMode == 1) {
                        this.backgroundImage2 = this.icons[1];
                     }

                     this.releaseResources();
                     System.gc();
                     waitMillis(20L);
                     return;
                  case 1:
                     this.detailOpenB = true;
                     this.loadMenuImages();
                     return;
                  case 2:
                     this.equipLockB = true;
                     this.loadMenuImages();
                     return;
                  case 3:
                     this.lockedB = true;
                     this.scrollY = 0;
                     this.loadMenuImages();
                     return;
                  case 4:
                     this.dropOpenB = true;
                     this.scrollY = 0;
                     this.loadMenuImages();
                     return;
                  case 5:
                     // Only sets the confirmation flag; the exit itself needs a further confirm in
                     // the overlay branch.
                     this.confirmExit = true;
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
      } else if (gameState == 1 && (this.cutsceneStep == 60 && AboutText.state == 2 || this.cutsceneStep == 30 && AboutText.state == 1 || AboutText.state == 0)) {
         if (this.isActionKey(-6) || this.isActionKey(8)) {
            // Releases all title images and bubble arrays before loading menu resources, resetting
            // the cache counters and moving to state 2.
            dropImage = null;
            titleImage = null;
            iconImages[0] = null;
            iconImages[1] = null;
            iconImages = null;
            this.bubbleX = null;
            this.bubbleY = null;
            this.bubbleSpeedX = null;
            this.bubbleSpeedY = null;
            gameState = 2;
            cacheSize = 0;
            cacheOffset = 0;
            this.loadResources();
            this.cutsceneStep = 0;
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
                  musicOn = false;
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
                  musicOn = true;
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
}
