/*
 * Plays the game's scripted scenes on a MIDP canvas, one frame at a time. The current script is a
 * Cell whose grid holds one row per step: subState picks the kind of step, and the row's later
 * columns are that step's parameters. drawScene is called with each frame's Graphics and does one
 * of three things: it draws the step, updates state for it, or moves the script on by incrementing
 * scriptIndex and clearing stepDone. Setting up the next row is left to other code. The steps
 * share the canvas's fields: the typewriter counters charIndex and scrollOffset, the camera
 * offsets, the switch and variable tables, and the actor list that several steps search by id.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all scene, camera, menu and battle-link state in fields. Values needed outside a single
 * instance are public statics, reachable directly or through instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Screen size in pixels, from which every layout below is computed. For example, dialog boxes
     * start from screenHeight >> 1, which is 120 for the default 240.
     */
    public static short screenWidth = 320;
    public static short screenHeight = 240;
    /**
     * tileSize, frameDelay and padding are passed unchanged as the last three arguments of
     * playTransition in the transition step.
     */
    public static short tileSize = 50;
    public static short frameDelay = 600;
    public static short padding = 20;
    public static int currentStage = 0;
    private static String[] menuLabels = null;
    public static byte gameState = 1;
    public static byte cameraMode = 1;
    /**
     * Selects which branch of drawScene runs each frame. Values without a branch leave scriptIndex
     * where it is, so the script stays on that step.
     */
    private byte subState = 0;
    private String statusText = "";
    private String dialogText = "";
    /**
     * Typewriter counter holding the number of characters of dialogText shown so far. Text steps
     * add one per frame, after drawing, until it reaches scrollOffset.
     */
    private short charIndex = (short)0;
    /**
     * Upper limit for charIndex, so a text step reveals scrollOffset characters over that many
     * frames.
     */
    private short scrollOffset = (short)0;
    /**
     * Index of the first character drawn in the dialog and confirm boxes. The text is cut into
     * rows of charsPerLine characters starting here.
     */
    private short scrollPos2 = (short)0;
    private static byte difficulty2 = (byte)2;
    /**
     * Characters per text row in the dialog and confirm boxes. The credits scroll uses two fewer
     * on the first row of each paragraph.
     */
    public static byte charsPerLine = 18;
    private StageData activeDialog = null;
    private StageData mapLayer = null;
    /**
     * Text colours indexed by the colour parameter of a script row, so that parameter has to lie
     * between 0 and 3.
     */
    private int[] palette = new int[]{16777215, 15298562, 16169472, 16318471};
    /**
     * Script variables indexed by id. The set-variable step writes them, and actor conditions
     * compare them with a required value. The 255 entries cover ids 0 to 254.
     */
    private byte[] itemCounts = new byte[255];
    /**
     * Script switches indexed by id. They are set by the switch step and by counters in cacheList,
     * and read by actor conditions.
     */
    private boolean[] switchFlags = new boolean[255];
    /**
     * Completion marks indexed by id. The completion step sets one and shows it on the matching
     * kind 3 actor.
     */
    private boolean[] completed = new boolean[255];
    public static GameCanvas instance = null;
    /**
     * Width of one glyph and height of one text row in pixels, used for centring text and sizing
     * boxes. Both start at 0, so they have to be filled in before any text layout is meaningful.
     */
    public static byte charWidth = (byte)0;
    public static byte lineHeight = (byte)0;
    private StageData[] sprites = null;
    private ObjectList actorList = null;
    public static TileMap tileMap = null;
    /**
     * Alternative scripts. The battle step switches currentScene to the entry at battleLevelSlot.
     */
    private Cell[] animations = null;
    /**
     * Names looked up by the label step's first parameter.
     */
    private String[] labelNames = null;
    private Snapshot[] menuItems = null;
    /**
     * Snapshots searched by type in the counter step; only the first one whose type matches is
     * counted.
     */
    public ObjectList cacheList = new ObjectList();
    private ObjectList activeList = null;
    private ObjectList backRow = null;
    private Snapshot currentTask = null;
    private boolean loaded = false;
    private boolean dirty2 = false;
    private byte subState2 = (byte)0;
    private byte activeId = (byte)0;
    private boolean changedFlag = false;
    /**
     * Load progress watched by the reload step, which calls runLoadStep every frame until this is
     * back at 0.
     */
    private byte phase = 0;
    private static boolean busy2 = false;
    /**
     * Set back to true by the battle step and by the counter step.
     */
    private static boolean autoMove = true;
    /**
     * Camera offset in pixels. The pan step changes it by 8 per frame and clamps it from below, so
     * the view doesn't run past the far edge of tileMap.
     */
    public static short cameraX = (short)0;
    public static short cameraY = (short)0;
    public static Actor player = null;
    private Controller battleState = null;
    private Cell2 currentStep = null;
    private StageLoader party = null;
    /**
     * Battle screen configured by the battle step. The blinking-dialog step skips its battle part
     * while this is null, and the battle-action step skips its setup while this is null.
     */
    public BattleScreen animation = null;
    private boolean exiting = false;
    /**
     * Corner image whose size sets the border lengths of the full-screen and confirm boxes.
     * backgroundImage is tiled down the height of each box.
     */
    public static Image arrowImage = null;
    public static Image backgroundImage = null;
    public static Image fontImage = null;
    private byte tabIndex2 = (byte)0;
    private String[] commandLabels = new String[]{"返回游戏", "游戏设置", "游戏帮助", "游戏存档", "游戏读档", "返回菜单"};
    private byte menuCursor = (byte)0;
    private byte backScroll = (byte)0;
    private byte tabIndex = (byte)1;
    private String[] choiceTexts = new String[]{"", "", ""};
    private boolean equipOpen = false;
    private boolean equipDone = false;
    private boolean battleReady = false;
    private String[] equipLabels = new String[]{"武器", "头盔", "盔甲", "饰品", "护腿"};
    private Actor focusSprite = null;
    private Image menuImage = null;
    private boolean busy = false;
    private boolean confirmFlag = false;
    private byte cursorCol = (byte)0;
    private boolean confirmed = false;
    private Actor currentActor = null;
    private byte targetFlag = (byte)0;
    private String curLabel = "";
    private byte colorIndex = (byte)0;
    private boolean effectActive = false;
    /**
     * Fade level stepped by 2 per frame. The fade-in step raises it to 40; the fade-out step
     * lowers it to 0 and also clears effectActive.
     */
    private short effectCounter = (short)0;
    private Image cursorImage = null;
    /**
     * Panel rectangle used by the task detail page and the party steps: 176 wide and 240 high by
     * default, placed at panelX, panelY.
     */
    int panelWidth = 176;
    int panelHeight = 240;
    int panelX = 0;
    int panelY = 0;
    int centerX = 0;
    /**
     * Reset to 1 and 0 whenever the reload step finishes.
     */
    public byte cameraMode2 = 1;
    public short cameraDelay = 0;
    /**
     * Vertical scroll of the task detail text in pixels: 0 at the top, going negative in steps of
     * 10 as the reader moves down.
     */
    private int scrollY = 0;
    /**
     * Frame counter for the wait step, reset to 0 when the wait ends.
     */
    private byte scrollTick = 0;
    private boolean scrolled = false;
    private byte battleAction = (byte)0;
    /**
     * Strings listed by the list step, one per row; selectedLine is the highlighted row.
     */
    private ObjectList bagItems = new ObjectList();
    private byte selectedLine = (byte)0;
    /**
     * Which option of the confirm box is highlighted: true marks the first option, false the
     * second.
     */
    private boolean canAdvance = true;
    /**
     * Read only by the relocate step. While it is true, a disabled kind 1 actor is replaced by
     * player.
     */
    private boolean firstLoad = true;
    /**
     * Loaded on first use by the scroll-text step and kept for later frames.
     */
    private Image backgroundImage2 = null;
    /**
     * Top of the credits text in pixels. It drops by 2 per frame, scrolling the text upward, and
     * the step ends once it falls below textEndOffset.
     */
    private short fallSpeed = (short)0;
    private String[] lines = null;
    private short textEndOffset = (short)0;
    /**
     * Mode 1 plays transitions and blacks the screen on reload; mode 2 passes the transition step
     * at once.
     */
    public static byte appMode = (byte)1;
    /**
     * Script being played. grid[scriptIndex] is the current step, with its parameters in columns 1
     * to 5.
     */
    Cell currentScene = null;
    /**
     * Row of the current step; each finished step adds one.
     */
    short scriptIndex = (short)0;
    /**
     * Cleared whenever scriptIndex advances, so the next row starts afresh.
     */
    boolean stepDone = false;
    /**
     * Pixels the pan step still has to move the camera. dirX and dirY choose the sign: 1 counts
     * down from a positive value, 2 counts up from a negative one, and 0 means no movement on that
     * axis.
     */
    private int moveX = 0;
    private int moveY = 0;
    private byte dirX = 0;
    private byte dirY = 0;
    /**
     * In the party step, true while the message in errorText is on screen. confirmAnswer holds the
     * result of the team checks.
     */
    private boolean actionDone = false;
    private String errorText = "";
    private boolean confirmAnswer = false;
    /**
     * Picks between the two faces of the party step: the selection panel when true, the join info
     * card when false.
     */
    private boolean bagLoaded = false;
    /**
     * Battle kind and script slot stored by the set-battle step and used by the next battle step.
     * A slot of -1 keeps the current script.
     */
    public byte battleType = (byte)0;
    public byte battleLevelSlot = (byte)-1;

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
                short charCount = this.charIndex;
                short frameCopy = frame;
                short colorCopy = color;
                short styleCopy = style;
                String textCopy = text;
                short shown = charCount;
                GameCanvas self = this;
                // The box's bottom edge starts at mid-screen. With lineHeight 16 the box is 2 * 16
                // + 20 = 52 tall. Styles below 6 move the bottom to 120 + 52 + 30 = 202 to leave
                // room for the portrait above; other styles move it to 150.
                int boxY = screenHeight >> 1;
                int boxH = 2 * lineHeight + 20;
                if (styleCopy < 6) {
                    boxY += boxH + 30;
                    int slack = 0;
                    int slack2 = 0;
                    // Places the portrait so it sits above the box, using
                    // activeDialog.layer2[0][3] for its height and the negated layer2[0][0] as its
                    // x.
                    int spriteY = boxY - self.activeDialog.layer2[0][3] - boxH;
                    self.drawAnimatedSprite(gfx, frameCopy, -self.activeDialog.layer2[0][0], spriteY, false);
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
                gfx.setColor(self.palette[colorCopy]);
                int textY = boxY - boxH + 10;

                // Cuts the shown part into rows of charsPerLine. The loop runs while pos <= shown,
                // so a count that is an exact multiple adds an empty last row. Full rows start at
                // x 18, and the last partial row is centred: 5 glyphs of width 12 on a 320 screen
                // start at 160 - 30 = 130.
                for(int pos = self.scrollPos2; pos <= shown; pos += charsPerLine) {
                    if (shown < pos + charsPerLine) {
                        int rem = shown - pos;
                        int x = 18;
                        if (rem != 0) {
                            x = (screenWidth >> 1) - (rem * charWidth >> 1);
                        }

                        gfx.drawString(textCopy.substring(pos, shown), x, textY, 0);
                    } else {
                        gfx.drawString(textCopy.substring(pos, pos + charsPerLine), 18, textY, 0);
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
                    GameCanvas self = this;
                    gfx.setClip(0, 0, screenWidth, screenHeight);

                    // The background is tiled every lineHeight + 10 pixels here, not every image
                    // height.
                    for(int y = 0; y < screenHeight; y += lineHeight + 10) {
                        gfx.drawImage(backgroundImage, 0, y, 0);
                    }

                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    gfx.setColor(self.palette[colorIdx]);
                    gfx.setColor(16776960);
                    int drawY = self.fallSpeed;
                    // The text clip leaves 20-pixel bands clear at the top and bottom for the
                    // frame.
                    gfx.setClip(0, 20, screenWidth, screenHeight - 40);

                    for(int li = 0; li < self.lines.length; ++li) {
                        int len = self.lines[li].length();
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
                                    gfx.drawString(self.lines[li].substring(pos, len), 18, drawY, 0);
                                } else if (pos == 0) {
                                    gfx.drawString(self.lines[li].substring(pos, end), 18 + (charWidth << 1), drawY, 0);
                                } else {
                                    gfx.drawString(self.lines[li].substring(pos, end), 18, drawY, 0);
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
                    self.fallSpeed -= 2;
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
                    if (self.fallSpeed < self.textEndOffset) {
                        ++self.scriptIndex;
                        self.stepDone = false;
                        self.textEndOffset = (short)0;
                        self.lines = null;
                        self.fallSpeed = (short)0;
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
                        advanceEntity(actor);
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
                    if (playTransition(gfx, this.currentScene.grid[this.scriptIndex][1], 0, 0, screenWidth, screenHeight, padding, frameDelay, tileSize)) {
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
                this.battleState = null;
                this.currentStep = null;
                return;
            case 11:
                // Task step: battleAction 0 shows the banner and 1 the scrollable detail page;
                // other values draw nothing. The step never advances here.
                if (this.battleAction == 0) {
                    drawTaskBanner(gfx, (byte)1, this.currentTask.text);
                } else if (this.battleAction == 1) {
                    GameCanvas self = this;
                    drawBackground(gfx, true);
                    int px = self.panelX;
                    int py = self.panelY;
                    int pw = self.panelWidth;
                    drawOutlinedText(gfx, "接受任务", px + (pw >> 1) - 2 * charWidth, py + 10, 16776960, 13406003);
                    // Characters per description row come from the panel width: (176 - 40) / 12 =
                    // 11 for a glyph width of 12.
                    int charsPerRow = (pw - 40) / charWidth;
                    int rows = 0;
                    gfx.setClip(px, py + 40, pw, self.panelHeight - 60);
                    gfx.setColor(6749952);
                    // Rows are drawn from the scroll offset and counted in rows, which sizes the
                    // scroll range below.
                    int y = py + 40 + self.scrollY;
                    gfx.drawString("任务名称：", px + 10, y, 0);
                    y += lineHeight;
                    ++rows;
                    gfx.setColor(16776960);
                    gfx.drawString(self.currentTask.text, px + 15, y, 0);
                    y += lineHeight;
                    ++rows;
                    gfx.setColor(6749952);
                    gfx.drawString("任务说明信息：", px + 10, y, 0);
                    y += lineHeight;
                    ++rows;
                    int ll = 0;
                    gfx.setColor(16776960);

                    for(int k = 0; k < self.currentTask.caption.length(); k += charsPerRow) {
                        int end;
                        if (self.currentTask.caption.length() < k + charsPerRow) {
                            end = self.currentTask.caption.length();
                        } else {
                            end = k + charsPerRow;
                        }

                        gfx.drawString(self.currentTask.caption.substring(k, end), px + 20, y, 0);
                        y += lineHeight;
                        ++rows;
                    }

                    // The up arrow appears only while scrolled down; key 1 moves 10 pixels back
                    // toward the top.
                    if (self.scrollY < 0) {
                        drawImageRegion(gfx, self.menuImage, 0, 0, 19, 13, 5, px + 158, py + 50, 0);
                        if (self.isActionKey(1)) {
                            self.scrollY += 10;
                        }
                    }

                    // The down arrow appears only while text remains below the clip. With 10 rows
                    // of 16 pixels in the 180-pixel area the limit is -(160 - 180) = 20, so at
                    // scrollY 0 no arrow shows and scrolling is off.
                    if (self.scrollY > -(rows * lineHeight - (self.panelHeight - 60))) {
                        drawImageRegion(gfx, self.menuImage, 0, 0, 19, 13, 6, px + 158, py + 160, 0);
                        if (self.isActionKey(6)) {
                            self.scrollY -= 10;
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
                short style = this.currentScene.grid[this.scriptIndex][2];
                short charCount = this.charIndex;
                short color = style;
                String textCopy = text;
                GameCanvas self = this;
                int shown = charCount;
                int lineCount;
                // Confirm step, sized for the text rows plus two option rows. 30 characters at 18
                // per row give 30 / 18 + 1 = 2 rows and a box of (2 + 2) * 16 + 20 = 84 pixels,
                // centred at 120 - 42 = 78.
                int boxH = ((lineCount = textCopy.length() / charsPerLine + 1) + 2) * lineHeight + 20;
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
                gfx.setColor(self.palette[color]);
                int textY = boxY + 10;

                for(int pos = self.scrollPos2; pos <= shown; pos += charsPerLine) {
                    if (shown < pos + charsPerLine) {
                        gfx.drawString(textCopy.substring(pos, shown), 18, textY, 0);
                    } else {
                        gfx.drawString(textCopy.substring(pos, pos + charsPerLine), 18, textY, 0);
                    }

                    textY += lineHeight;
                }

                // Options sit half a glyph left of centre, which centres one character. The
                // highlight colour follows canAdvance.
                int optX = (screenWidth >> 1) - (charWidth >> 1);
                if (self.canAdvance) {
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
                int count = this.bagItems.size();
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
                    item = (String)this.bagItems.get(i);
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
                this.animation.mode = this.battleType;
                System.out.println(new StringBuffer().append("Battle:").append(this.animation.mode).append(",").append(this.animation.owner.x).toString());
                // scriptIndex was already incremented, so the saved script and index point just
                // past this step. The battle screen keeps them while the script in
                // animations[battleLevelSlot] plays from its start.
                if (this.battleType == 1 && this.battleLevelSlot != -1) {
                    this.animation.battleInfo = this.currentScene;
                    this.animation.experience = this.scriptIndex;
                    this.animation.cursorVisible = true;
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
                        drawImageAt(gfx, member.sprite2, this.panelX + 70, this.panelY + 32, 0);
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
                    drawImageAt(gfx, member.sprite2, this.panelX + 70, this.panelY + 32, 0);
                    drawLeftSoftKey(gfx);
                } catch (Exception ex) {
                    System.out.println("draw DELMate ERR");
                }

                return;
            case 35: {
                // Counter step: looks only at the first snapshot of the matching type. When its
                // flags are 0 and data has an entry, each run adds one to mode and turns on
                // switchFlags[snap.y] when mode equals data[0]. With data[0] of 3, the switch goes
                // on during the third run.
                short targetId = this.currentScene.grid[this.scriptIndex][1];
                Snapshot bg = null;

                for(int idx = 0; idx < this.cacheList.size(); ++idx) {
                    Snapshot snap;
                    if (targetId == (snap = (Snapshot)this.cacheList.get(idx)).type) {
                        if (snap.flags == 0 && snap.data != null && snap.data.length > 0) {
                            ++snap.mode;
                            if (snap.data[0] == snap.mode) {
                                instance.switchFlags[snap.y] = true;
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
                // Pose step: the first actor whose targetY equals column 1 takes frame column 2
                // and dir 0, with face mode 0 when column 3 is 0 and 1 otherwise. If that match is
                // a disabled kind 1 actor and player exists, player is posed instead.
                short targetId = this.currentScene.grid[this.scriptIndex][1];

                for(int idx = 0; idx < this.actorList.size(); ++idx) {
                    Actor actor;
                    if (targetId == (actor = (Actor)this.actorList.get(idx)).targetY) {
                        if (!actor.enabled && actor.kind == 1 && player != null) {
                            actor = player;
                        }

                        actor.animFrame = (byte)this.currentScene.grid[this.scriptIndex][2];
                        actor.dir = 0;
                        if (this.currentScene.grid[this.scriptIndex][3] == 0) {
                            actor.faceMode = 0;
                        } else {
                            actor.faceMode = 1;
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
                // Return-walk step for locked-on actors; a negative phase counts as 0. At phase 0,
                // a controller with two or more points sends the actor toward the point before the
                // last. Otherwise walking frames 3 to 5 fall back to 0 to 2 and the movement state
                // is cleared.
                for(int idx = 0; idx < this.actorList.size(); ++idx) {
                    Actor actor;
                    if ((actor = (Actor)this.actorList.get(idx)).lockedOn) {
                        if (actor.phase < 0) {
                            actor.phase = (byte)0;
                        }

                        if (actor.phase == 0) {
                            actor.behavior = null;
                            if (actor.controller != null) {
                                int prevIdx;
                                if ((prevIdx = actor.controller.points.size() - 2) >= 0) {
                                    actor.behavior = (Cell2)actor.controller.points.get(prevIdx);
                                    beginMove(actor, actor.behavior.row, actor.behavior.col, prevIdx);
                                } else {
                                    if (actor.animFrame == 3) {
                                        actor.animFrame = (byte)0;
                                    } else if (actor.animFrame == 4) {
                                        actor.animFrame = (byte)1;
                                    } else if (actor.animFrame == 5) {
                                        actor.animFrame = (byte)2;
                                    }

                                    actor.dir = (byte)0;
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

                        // stepMove runs every frame while a target is set, whatever the phase.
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
                    if (targetId == (actor = (Actor)this.actorList.get(idx)).targetY) {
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
                    if (targetId == (actor = (Actor)this.actorList.get(idx)).targetY) {
                        if (!actor.enabled && this.firstLoad && actor.kind == 1 && player != null) {
                            actor = player;
                        }

                        int oldPxX = actor.ownerId * tileMap.tileW;
                        int oldPxY = actor.targetId * tileMap.tileH;
                        actor.targetId = (byte)this.currentScene.grid[this.scriptIndex][2];
                        actor.ownerId = (byte)this.currentScene.grid[this.scriptIndex][3];
                        int newX;
                        if (actor.startX > oldPxX) {
                            int dx;
                            newX = (dx = actor.startX - oldPxX) + actor.ownerId * tileMap.tileW;
                        } else {
                            int dx = oldPxX - actor.startX;
                            newX = actor.ownerId * tileMap.tileW - dx;
                        }

                        int newY;
                        if (actor.startY > oldPxY) {
                            int dy;
                            newY = (dy = actor.startY - oldPxY) + actor.targetId * tileMap.tileH;
                        } else {
                            int dy = oldPxY - actor.startY;
                            newY = actor.targetId * tileMap.tileH - dy;
                        }

                        actor.startX = (short)newX;
                        actor.startY = (short)newY;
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

                if (this.animation == null) {
                    return;
                }

                // blinkOn flips every frame, choosing between the digitsSmall and barImage pieces.
                // difficulty counts down from 5, and when it reaches 0 it flips blinkOn once more,
                // so roughly every sixth frame repeats the previous piece.
                if (this.animation.blinkOn) {
                    if (this.animation.digitsSmall != null) {
                        drawImageRegion(gfx, this.animation.digitsSmall, 55, 0, 11, 14, 0, (screenWidth >> 1) - 5, 58, 0);
                    }

                    this.animation.blinkOn = false;
                } else {
                    if (this.animation.barImage != null) {
                        drawImageRegion(gfx, this.animation.barImage, 75, 0, 15, 20, 0, (screenWidth >> 1) - 7, 55, 0);
                    }

                    this.animation.blinkOn = true;
                }

                if (this.animation.difficulty <= 0) {
                    this.animation.difficulty = 5;
                    if (this.animation.blinkOn) {
                        this.animation.blinkOn = false;
                    } else {
                        this.animation.blinkOn = true;
                    }
                } else {
                    --this.animation.difficulty;
                }

                return;
            case 69:
                if (this.animation != null) {
                    // Battle action step: passes the action type and target from columns 1 and 2
                    // and hides the cursor. A pending boss fighter acts at once and is then
                    // cleared. The step advances even without a battle screen.
                    this.animation.actionType = (byte)this.currentScene.grid[this.scriptIndex][1];
                    this.animation.actionTarget = (byte)this.currentScene.grid[this.scriptIndex][2];
                    this.animation.cursorVisible = false;
                    if (this.animation.bossFlag) {
                        this.animation.performAction(this.animation.bossFighter);
                        this.animation.bossFlag = false;
                        this.animation.bossFighter = null;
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
                        advanceEntity(actor);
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

}
