/*
 * Draws and advances one frame of the game on each repaint. paint clears the screen, then branches
 * on the static gameState: splash logos, the animated main menu, the scripted intro, field menus,
 * free walking, battle or script scenes, the overlay screen, the transition and the pause screen.
 * Last, it layers the about overlay on top. Drawing and updating are mixed, so counters, positions
 * and the camera move only when paint runs, and several branches set gameState for the next frame.
 * Statics such as gameState, player, gameMap and cameraX/cameraY are shared with the rest of the
 * program, while the private flags pick which panel of a state is shown.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps screen, menu, cutscene and movement state as fields that paint reads and changes in place
 * rather than passing values between calls.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Screen size in pixels, used for clearing, centering and camera limits; the worked numbers in
     * these comments assume the 320x240 defaults.
     */
    public static short screenWidth = 320;

    public static short screenHeight = 240;

    /**
     * tileSize, frameDelay and padding are passed unchanged to paintTransition in state 12,
     * together with the full-screen rectangle; paint reads them nowhere else.
     */
    public static short tileSize = 50;

    public static short frameDelay = 600;

    public static short padding = 20;

    public static int tickCount = 0;

    private static String[] menuLabels = null;

    /**
     * Selects the paint branch. Inside paint it moves 3 to 2 when the intro ends, 6 to 12 when
     * loading completes, 7 to 8 on a pending scripted scene, and 12 to 7 or 8 when the transition
     * finishes.
     */
    public static byte gameState = 1;

    /**
     * Pattern argument for paintTransition; reset to 1 each time state 6 finishes loading.
     */
    public static byte transitionType = 1;

    /**
     * In state 8, value 10 stops updateAnimations and draws the map and actors only while
     * mapVisible is set or phase is 5.
     */
    private byte subMode = 0;
    private String statusText = "";
    private String promptText = "";
    private short waitTicks = 0;
    private static byte speedLevel = 2;
    /**
     * Characters per text line, used to estimate how many lines the intro caption needs when
     * centering it vertically.
     */
    public static byte charsPerLine = 18;
    private StageData primaryAnimation = null;
    private StageData secondaryAnimation = null;
    private int[] textColors = {16777215, 15298562, 16169472, 16318471};
    private byte[] keyStates = new byte[255];
    private boolean[] keyPressed = new boolean[255];
    /**
     * Static handle used by the intro (loadAnimation, unloadSprite) and by path re-planning in
     * state 7.
     */
    public static GameCanvas instance = null;
    public Font font = null;
    /**
     * Glyph cell sizes for text layout. Both start at 0, and every offset built from them here
     * stays 0 until they hold real values.
     */
    public static byte charWidth = 0;
    public static byte lineHeight = 0;
    /**
     * Shared map: its tile sizes and its row and column counts bound the camera, and collisionAt
     * returning 1 marks a tile as blocked for key walking.
     */
    public static GameMap gameMap = null;
    /**
     * Scene scripts indexed by player.targetX; a targetX of -1 means no scene is pending.
     */
    private Cell[] scripts = null;
    /**
     * activeList and backRow feed the unit-info dialog: aiState 0 reads activeList at activeIndex,
     * aiState 1 reads backRow at actionIndex.
     */
    private UnitList activeList = null;
    private UnitList backRow = null;
    private boolean statusPanelOpen = false;
    private boolean useItemOpen = false;
    private boolean levelUpOpen = false;
    private byte subState2 = 0;
    private byte targetIndex = 0;
    private boolean mapVisible = false;
    /**
     * In state 6, phase 0 means loading is done and the level starts; in state 8 with subMode 10,
     * phase 5 lets the map be drawn.
     */
    private byte phase = 0;
    /**
     * True while the player walks under direct key control in state 7; false hands movement to the
     * path follower.
     */
    private static boolean keyMoving = false;
    /**
     * Direction code (1 up, 2 left, 5 right, 6 down in the walking switch). It is copied to
     * player.direction only between steps, so a new key never changes a step already under way.
     */
    private int inputDirection = 0;
    /**
     * When true, key walking ends as soon as the player is at rest: keyMoving is cleared and an
     * idle pose is set instead of starting another step.
     */
    private static boolean autoMove = true;
    /**
     * Camera offsets added to world coordinates. Walking keeps them at or below 0 and no lower
     * than -(map size - screen size), e.g. -(40*16-320) = -320 for a 40-column map of 16-pixel
     * tiles.
     */
    public static short cameraX = 0;
    public static short cameraY = 0;

    /**
     * The walking unit. row/col are tile coordinates and pixelX/pixelY the drawn position, which
     * moves 8 pixels per frame.
     */
    public static Player player = null;

    /**
     * Current route. Its nodes are consumed from index size-2, so the last element is never taken
     * and the route ends once fewer than two remain.
     */
    private PathFinder path = null;
    /**
     * Node being walked toward. It stays set for the whole step, so stepAlongPath keeps running
     * until moveRemaining reaches 0.
     */
    private PathNode pathNode = null;
    public Hashtable resourceTable = new Hashtable<>();
    private Party party = null;
    public OverlayScreen overlayScreen = null;
    private boolean exiting = false;
    public boolean inListMenu = false;
    private boolean skillPanelOpen = false;
    /**
     * buttonOnImage backs the highlighted boxes (active bag tab, active equipment tab, notice);
     * fontImage backs the unselected tabs in the item grid.
     */
    public static Image buttonOnImage = null;
    public static Image fontImage = null;
    private byte systemMenuIndex = 0;
    private String[] systemMenuLabels = {"返回游戏", "游戏设置", "游戏帮助",
            "游戏存档", "游戏读档", "返回菜单"};
    private byte settingsCursor = 0;
    private boolean inItemPanel = false;
    private boolean unitInfoOpen = false;
    private byte activeIndex = 0;
    private byte scrollOffset = 0;
    private byte actionIndex = 0;
    private byte backScrollOffset = 0;
    private boolean busy = false;
    private boolean detailOpen = false;
    private boolean helpOpen = false;
    private boolean aboutOpen = false;
    private boolean settingsOpen = false;
    private boolean inQuestPanel = false;
    private boolean inShopPanel = false;
    private boolean equipOpen = false;
    private boolean equipDone = false;
    private boolean messageVisible = false;
    private boolean messageAdvance = false;
    private byte messageIndex = 0;
    private boolean actionsEnabled = false;
    private Image[] menuImages = null;
    private Image arrowImage = null;
    /**
     * Maps mainMenuCursor 0-5 to a 14-pixel row of the menuImages[3] label strip; the order is
     * identity, so cursor 3 reads source row y=42.
     */
    private byte[] itemOrder = {0, 1, 2, 3, 4, 5};
    /**
     * Offset 0-4 added to both arrows beside the menu label; it wraps to 0 at 5, so the arrows
     * drift outward 4 pixels then snap back.
     */
    private short iconBounce = 0;
    /**
     * Selected main-menu entry: 0-5 draw a row of the label strip, 6 draws AboutText.title as
     * outlined text instead.
     */
    private byte mainMenuCursor = 0;
    private boolean inItemGrid = false;
    private boolean bagPageA = true;
    private boolean hasOverlay = false;
    private boolean equipPage = false;
    private boolean teamPanelOpen = false;
    /**
     * In state 7, true shows the prompt instead of the action panel and hides the confirm-key
     * hint; it is cleared whenever a pending scene is taken.
     */
    private boolean keyConsumed = false;
    /**
     * In state 4, values 3 and 5 draw the action panel over the menus; in state 7 any positive
     * value draws it when no prompt is shown.
     */
    private byte actionState = 0;
    public int gold = 0;
    /**
     * Reused during the splash: it holds logo0, then logo1, and is set to null when the splash
     * ends.
     */
    private Image cursorImage = null;
    /**
     * Splash frame counter: 0-29 show logo0, 30 is the switch point, 31-59 show logo1, 60 loads
     * the menu.
     */
    private byte logoTicks = 0;
    /**
     * Inside paint it turns true the first time the intro ends. That triggers saveSettings once
     * and shows the skip label on later intro runs.
     */
    private boolean exitRequested = false;
    /**
     * Intro scene: state 0 means finished and step chooses the per-frame update. It is released
     * and set to null when the intro ends.
     */
    private SceneView menuState = null;
    /**
     * Main-menu intro stage: 1 slides the logo panel down, 2 reveals the title image, 3 is the
     * interactive menu; any other value draws only the background.
     */
    private byte cutsceneStep = 0;
    /**
     * Top y of the logo image menuImages[0]; it grows 10 px per frame until the logo rests on the
     * bottom edge.
     */
    private short panelY2 = 0;
    /**
     * Horizontal scroll of the two cloud copies; it moves 10 px left per frame during the last
     * part of the panel slide.
     */
    private short offsetX = 0;
    /**
     * Revealed width of the title image, grown 10 px per frame and clamped to the full width.
     */
    private short offsetTemp = 0;
    /**
     * Panel rectangle and its horizontal center centerX, read by the item grid, the level-up panel
     * and the menu label; the default panel is 176x240 at the origin.
     */
    int panelWidth = 176;
    int panelHeight = 240;
    int panelX = 0;
    int panelY = 0;
    int centerX = 0;
    /**
     * Set to 1 when paint sends play into scene state 8, and to 0 when it settles on free walking.
     */
    public static byte encounterFlag = 0;
    public AboutText aboutText;
    public boolean overlayVisible = false;
    /**
     * Main-menu bubbles: parallel arrays of position and per-frame speed, one entry per bubble.
     */
    private short[] bubbleX = null;
    private short[] bubbleY = null;
    private byte[] bubbleSpeedX = null;
    private byte[] bubbleSpeedY = null;
    /**
     * Set when a state-12 transition finishes. paint never clears it; while it stays set and
     * transitionMode is 2, state 12 skips the transition and switches at once.
     */
    private boolean transitionDone = false;
    /**
     * Shows the yes/no exit question. In state 2 it replaces the menu; in state 4 it also stops
     * the world tick and drawing.
     */
    boolean confirmExit = false;
    public byte roundCount = 1;
    public short roundTimer = 0;
    /**
     * shaking turns on an eight-frame translate cycle in state 8; shakeFrame is the position in
     * that cycle.
     */
    private boolean shaking = false;
    private byte shakeFrame = 0;
    /**
     * Chooses the list the unit-info dialog reads from; values other than 0 and 1 pass null to
     * paintUnitInfo.
     */
    private byte aiState = 0;
    private byte battleStep = 0;
    /**
     * Value 2 lets state 12 jump straight to its target state once transitionDone is set.
     */
    public static byte transitionMode = 1;
    /**
     * currentScene is the script scene run by states 8 and 12; startBattle runs for it while
     * sceneInitialized is false.
     */
    Cell currentScene = null;
    boolean sceneInitialized = false;
    /**
     * Static, so the pause image is loaded once and kept across pauses.
     */
    private static Image exitImage = null;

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

        Graphics g0 = graphics;
        GameCanvas gameCanvas0 = this;
        // Each case both updates and draws; a case that changes gameState takes effect on the next
        // paint.
        switch (gameState) {
            case 1:
                // splash logos
                if (AboutText.splashMode == 0) {
                    // With splashMode 0 the menu loader is called on every splash frame, before
                    // the logo logic below.
                    gameCanvas0.loadMainMenu(g0);
                }

                // Frames 0-29 draw logo0 centered on white; a 120x60 logo lands at x=160-60=100,
                // y=120-30=90. If the load fails, cursorImage stays null and the screen stays
                // black, but the counter still advances.
                if (gameCanvas0.logoTicks < 30) {
                    if (gameCanvas0.cursorImage == null) {
                        gameCanvas0.cursorImage = loadImage("/logo0");
                    }

                    if (gameCanvas0.cursorImage != null) {
                        g0.setColor(0xffffff);
                        g0.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g0.drawImage(gameCanvas0.cursorImage, (GameCanvas.screenWidth >> 1) - (gameCanvas0.cursorImage.getWidth() >> 1), (GameCanvas.screenHeight >> 1) - (gameCanvas0.cursorImage.getHeight() >> 1), 0);
                    }

                    gameCanvas0.logoTicks++;
                } else if (gameCanvas0.logoTicks == 30) {
                    // At frame 30, splashMode 1 goes straight to the menu and leaves the counter
                    // at 30, so this branch runs again if gameState is still 1 next frame. Any
                    // other mode loads logo1 and moves to 31.
                    if (AboutText.splashMode == 1) {
                        gameCanvas0.loadMainMenu(g0);
                        gameCanvas0.cursorImage = null;
                    } else {
                        gameCanvas0.cursorImage = loadImage("/logo1");
                        gameCanvas0.logoTicks++;
                    }
                } else if (gameCanvas0.logoTicks < 60) {
                    // Only splashMode 2 shows logo1 (on black, with no white fill) and advances
                    // the counter. With other modes the counter stays at 31, and only the
                    // splashMode 0 call at the top does anything each frame.
                    if (AboutText.splashMode == 2) {
                        //continue animation
                        if (gameCanvas0.cursorImage != null) {
                            g0.drawImage(gameCanvas0.cursorImage, (GameCanvas.screenWidth >> 1) - (gameCanvas0.cursorImage.getWidth() >> 1), (GameCanvas.screenHeight >> 1) - (gameCanvas0.cursorImage.getHeight() >> 1), 0);
                        }

                        gameCanvas0.logoTicks++;
                        // The image is released when the count reaches 60; the next paint in state
                        // 1 takes the frame-60 branch, which loads the main menu.
                        if (gameCanvas0.logoTicks == 60) {
                            gameCanvas0.cursorImage = null;
                        }

                    }
                } else if (gameCanvas0.logoTicks == 60) {
                    //menu
                    gameCanvas0.loadMainMenu(g0);
                }

                break;
            case 2:
                // The exit question replaces the whole menu while confirmExit is set.
                if (gameCanvas0.confirmExit) {
                    drawMessageScreen(g0, "是否退出游戏?");
                    drawConfirmKey(g0);
                    drawBackKey(g0);
                } else {
                    // main menu
                    Graphics g = g0;
                    GameCanvas gameCanvas = gameCanvas0;
                    // Two copies of the cloud image sit side by side, one at offsetX+width and one
                    // (drawn through drawImageRegion with transform 2) at offsetX, so changing
                    // offsetX scrolls both together.
                    int cloud1BoxRx = gameCanvas.menuImages[1].getWidth();
                    int cloud1BoxRy = gameCanvas.menuImages[1].getHeight();

                    drawImageAt(g, gameCanvas.menuImages[1], cloud1BoxRx, gameCanvas.offsetX, 0);
                    drawImageRegion(g, gameCanvas.menuImages[1], 0, 0, cloud1BoxRx, cloud1BoxRy, 2, 0, gameCanvas.offsetX, 0);

                    // The logo is drawn at panelY2 and everything below it is filled dark grey, so
                    // the slide-down shows a solid panel rather than the black clear.
                    drawImageAt(g, gameCanvas.menuImages[0], 0, gameCanvas.panelY2, 0);

                    //fill bottom panel
                    g.setColor(0x181818);
                    int logoHeight = gameCanvas.menuImages[0].getHeight();
                    int gameTextWidth = gameCanvas.menuImages[2].getWidth();
                    g.fillRect(0, gameCanvas.panelY2 + logoHeight, screenWidth, screenHeight);

                    switch (gameCanvas.cutsceneStep) {
                        case 1:
                            // In step 1, the != test stops motion at the exact target and the >=
                            // test clamps an overshoot. With a 100-px logo the target is 140, and
                            // a start at 5 goes 135, 145, then clamps to 140 and moves to step 2.
                            // Clouds also shift 10 px per frame once panelY2 passes
                            // 240-100-130=10.
                            if (gameCanvas.panelY2 != screenHeight - logoHeight) {
                                gameCanvas.panelY2 += 10;
                                if (gameCanvas.panelY2 > screenHeight - logoHeight - 130) {
                                    gameCanvas.offsetX -= 10;
                                }
                            }

                            if (gameCanvas.panelY2 >= screenHeight - logoHeight) {
                                gameCanvas.panelY2 = (short)( screenHeight- logoHeight);
                                gameCanvas.cutsceneStep = 2;
                            }
                            break;
                        case 2:
                            // Step 2 widens the visible slice of the title image by 10 px per
                            // frame. Counting from 0, a 125-px title takes 13 frames, the last
                            // clamped from 130 to 125.
                            if (gameCanvas.offsetTemp != gameTextWidth) {
                                gameCanvas.offsetTemp += 10;
                            }

                            if (gameCanvas.offsetTemp >= gameTextWidth) {
                                gameCanvas.offsetTemp = (short)(gameTextWidth);
                                gameCanvas.cutsceneStep = 3;
                            }
                            // The title is centered horizontally and placed 110 px above the
                            // bottom edge; drawing the growing region each frame gives a
                            // left-to-right wipe.
                            drawImageRegion(g, gameCanvas.menuImages[2], 0, 0, gameCanvas.offsetTemp, gameCanvas.menuImages[2].getHeight(), 0, (GameCanvas.screenWidth >> 1) - (gameTextWidth >> 1), screenHeight - 110, 0);
                            break;
                        case 3:
                                drawImageRegion(g, gameCanvas.menuImages[2], 0, 0, gameCanvas.offsetTemp, gameCanvas.menuImages[2].getHeight(), 0, (GameCanvas.screenWidth >> 1) - (gameTextWidth >> 1), screenHeight - 110, 0);

                                // The left arrow sits at centerX-50 and the mirrored right arrow
                                // at centerX+32, each pushed outward by iconBounce; 19x13 is the
                                // arrow area taken from arrowImage.
                                int iconXx = gameCanvas.centerX;
                                drawImageAt(g, gameCanvas.arrowImage, iconXx - 50 - gameCanvas.iconBounce, screenHeight - 26, 0);
                                drawImageRegion(g, gameCanvas.arrowImage, 0, 0, 19, 13, 2, iconXx + 32 + gameCanvas.iconBounce, screenHeight - 26, 0);

                                if (gameCanvas.mainMenuCursor == 6) {
                                    drawOutlinedTextAnchored(g, AboutText.title, gameCanvas.centerX, screenHeight - 27, 0xff0000, 0xffff00, Graphics.HCENTER | Graphics.TOP);
                                } else {
                                    // Labels come from a vertical strip 64 px wide with 14-px
                                    // rows; itemOrder picks the row, so the source y is
                                    // itemOrder[cursor]*14.
                                    drawImageRegion(g, gameCanvas.menuImages[3], 0, gameCanvas.itemOrder[gameCanvas.mainMenuCursor] * 14, 64, 14, 0, gameCanvas.centerX, screenHeight - 27, Graphics.HCENTER | Graphics.TOP);
                                }
                                gameCanvas.iconBounce++;
                                if (gameCanvas.iconBounce >= 5) {
                                    gameCanvas.iconBounce = 0;
                                }

                                // floating bubbles, respawned at the right edge once they leave the screen
                                for (int x0 = 0; x0 < gameCanvas.bubbleX.length; x0++) {
                                    // A bubble is drawn only while it is inside the screen; even
                                    // indices use menuImages[4], odd ones menuImages[5].
                                    if (gameCanvas.bubbleX[x0] >= 0 && gameCanvas.bubbleX[x0] <= GameCanvas.screenWidth && gameCanvas.bubbleY[x0] >= 0 && gameCanvas.bubbleY[x0] <= GameCanvas.screenHeight) {
                                        if (x0 % 2 == 0) {
                                            drawImageAt(g, gameCanvas.menuImages[4], gameCanvas.bubbleX[x0], gameCanvas.bubbleY[x0], 0);
                                        } else {
                                            drawImageAt(g, gameCanvas.menuImages[5], gameCanvas.bubbleX[x0], gameCanvas.bubbleY[x0], 0);
                                        }

                                    }

                                    // Bubbles drift left and up at their own speeds. One that
                                    // leaves through the top is simply not drawn, and it respawns
                                    // only once its x reaches 0.
                                    gameCanvas.bubbleX[x0] -= gameCanvas.bubbleSpeedX[x0];
                                    gameCanvas.bubbleY[x0] -= gameCanvas.bubbleSpeedY[x0];

                                    if (gameCanvas.bubbleX[x0] <= 0) {
                                        // Respawn is near the bottom-right corner, drawn by
                                        // randomInRange between 50 px inside and 50 px beyond the
                                        // right edge and between 30 px inside and 50 px below the
                                        // bottom. New speeds are 3-10 px left and 3-5 px up per
                                        // frame.
                                        gameCanvas.bubbleX[x0] = (short)(randomInRange(2, screenWidth - 50, screenWidth + 50));
                                        gameCanvas.bubbleY[x0] = (short)(randomInRange(2, screenHeight - 30, screenHeight + 50));

                                        gameCanvas.bubbleSpeedX[x0] = (byte)(randomInRange(2, 3, 10));
                                        gameCanvas.bubbleSpeedY[x0] = (byte)(randomInRange(2, 3, 5));
                                    }
                                }

                            // Dialogs opened from the menu are drawn only in step 3, over the
                            // menu, in this priority: save slots, about, help, settings.
                            if (gameCanvas.detailOpen) {
                                gameCanvas.paintSaveSlots(g);
                            } else if (gameCanvas.aboutOpen) {
                                gameCanvas.paintAbout(g);
                            } else if (gameCanvas.helpOpen) {
                                gameCanvas.paintHelp(g);
                            } else if (gameCanvas.settingsOpen) {
                                gameCanvas.paintSettings(g);
                            }

                            break;
                        default:
                            break;
                    }
                }

                break;
            case 3:
                // intro cutscene
                if (gameCanvas0.menuState != null) {
                    // State 0 marks the intro as finished: return to the menu state, free the
                    // scene and rebuild the menu. On the first finish only, settings are saved.
                    if (gameCanvas0.menuState.state == 0) {
                        gameState = 2;
                        gameCanvas0.menuState.release();
                        gameCanvas0.menuState = null;

                        gameCanvas0.prepareMainMenu();
                        if (!gameCanvas0.exitRequested) {
                            gameCanvas0.exitRequested = true;
                            gameCanvas0.saveSettings();
                        }
                    } else {

                        // Steps 1 and 3 are one-shot setups that reset step to 0, steps 2, 4, 5
                        // and 6 update every frame, and step 0 only paints.
                        switch (gameCanvas0.menuState.step) {
                            case 1:
                                // Loads the background and the hero. The hero is placed 3 px past
                                // the left edge and bottom-aligned, so a 150-px hero sits at y=90.
                                gameCanvas0.menuState.background = loadImage("/cg0");
                                gameCanvas0.menuState.hero = loadImage("/cg1");
                                gameCanvas0.menuState.heroX = -3;
                                gameCanvas0.menuState.heroY = (short)(screenHeight- gameCanvas0.menuState.hero.getHeight());
                                gameCanvas0.menuState.step = 0;
                                break;
                            case 2:
                                // The first step-2 frame only loads the six enemy images cg2-cg7
                                // and sets their start positions, then breaks out of the switch,
                                // so phase does not advance on that frame.
                                if (gameCanvas0.menuState.enemies == null) {
                                    gameCanvas0.menuState.enemies = new Image[6];
                                    gameCanvas0.menuState.enemyX = new short[6];
                                    gameCanvas0.menuState.enemyY = new short[6];

                                    short x = (short)(screenWidth >> 1);
                                    short baseX = (short)(x + 10);

                                    // Enemies 0-3 start at y=screenHeight, just below the screen.
                                    // Enemy 0 is centered on baseX (170 on a 320 screen), 1 starts
                                    // at baseX+10, and 2 and 3 sit left of enemy 0. Enemies 4 and
                                    // 5 are bottom-aligned just off the left and right edges.
                                    for (int x0 = 0; x0 < 6; x0++) {

                                        gameCanvas0.menuState.enemies[x0] = loadImage("/cg" + (x0 + 2));

                                        gameCanvas0.menuState.enemyY[x0] = screenHeight;

                                        if (x0 == 0) {
                                            gameCanvas0.menuState.enemyX[x0] = (short)(baseX - (gameCanvas0.menuState.enemies[x0].getWidth() >> 1));
                                        } else if (x0 == 1) {
                                            gameCanvas0.menuState.enemyX[x0] = (short)(baseX + 10);
                                        } else if (x0 == 2) {
                                            gameCanvas0.menuState.enemyX[x0] = (short)(gameCanvas0.menuState.enemyX[0] - gameCanvas0.menuState.enemies[x0].getWidth() + 5);
                                        } else if (x0 == 3) {
                                            gameCanvas0.menuState.enemyX[x0] = (short)(gameCanvas0.menuState.enemyX[0] - gameCanvas0.menuState.enemies[x0].getWidth());
                                        } else if (x0 == 4) {
                                            gameCanvas0.menuState.enemyX[x0] = (short)(-gameCanvas0.menuState.enemies[x0].getWidth());
                                            gameCanvas0.menuState.enemyY[x0] = (short)(screenHeight - gameCanvas0.menuState.enemies[x0].getHeight());
                                        } else if (x0 == 5) {
                                            gameCanvas0.menuState.enemyX[x0] = (short)(screenWidth);
                                            gameCanvas0.menuState.enemyY[x0] = (short)(screenHeight - gameCanvas0.menuState.enemies[x0].getHeight());
                                        }

                                    }
                                    break;
                                } else {

                                    // Counting from phase 0, enemy 0 rises by height/8 on each
                                    // even phase from 0 to 14. That is eight moves, so a height
                                    // divisible by 8 ends with its bottom exactly on the screen's
                                    // bottom edge.
                                    if (gameCanvas0.menuState.phase < 14) {
                                        if (gameCanvas0.menuState.phase % 2 == 0) {
                                            gameCanvas0.menuState.enemyY[0] -= gameCanvas0.menuState.enemies[0].getHeight() >> 3;
                                        }
                                    } else if (gameCanvas0.menuState.phase < 16) {
                                        // Enemy 1 rises by height/4 on phases 14, 16, 18 and 20;
                                        // four moves lift it by its full height.
                                        if (gameCanvas0.menuState.phase % 2 == 0) {
                                            gameCanvas0.menuState.enemyY[0] -= gameCanvas0.menuState.enemies[0].getHeight() >> 3;
                                            gameCanvas0.menuState.enemyY[1] -= gameCanvas0.menuState.enemies[1].getHeight() >> 2;
                                        }
                                    } else if (gameCanvas0.menuState.phase < 22) {
                                        if (gameCanvas0.menuState.phase % 2 == 0) {
                                            gameCanvas0.menuState.enemyY[1] -= gameCanvas0.menuState.enemies[1].getHeight() >> 2;
                                        }
                                    } else if (gameCanvas0.menuState.phase < 29) {
                                        // Enemy 2 rises on the even phases 22-28, again in four
                                        // quarter-height moves.
                                        if (gameCanvas0.menuState.phase % 2 == 0) {
                                            gameCanvas0.menuState.enemyY[2] -= gameCanvas0.menuState.enemies[2].getHeight() >> 2;
                                        }
                                    } else if (gameCanvas0.menuState.phase < 30) {
                                        if (gameCanvas0.menuState.phase % 2 == 0) {
                                            gameCanvas0.menuState.enemyY[2] -= gameCanvas0.menuState.enemies[2].getHeight() >> 2;
                                            gameCanvas0.menuState.enemyY[3] -= gameCanvas0.menuState.enemies[3].getHeight() >> 2;
                                        }
                                    } else if (gameCanvas0.menuState.phase < 38) {
                                        // Enemy 3 rises on phases 30, 32, 34 and 36.
                                        if (gameCanvas0.menuState.phase % 2 == 0) {
                                            gameCanvas0.menuState.enemyY[3] -= gameCanvas0.menuState.enemies[3].getHeight() >> 2;
                                        }
                                    } else if (gameCanvas0.menuState.phase < 38) {
                                        if (gameCanvas0.menuState.phase % 2 == 0) {
                                            gameCanvas0.menuState.enemyY[3] -= gameCanvas0.menuState.enemies[3].getHeight() >> 2;
                                            gameCanvas0.menuState.enemyX[4] += gameCanvas0.menuState.enemies[4].getWidth() >> 2;
                                        }
                                    } else if (gameCanvas0.menuState.phase < 45) {
                                        // Enemy 4 slides in from the left by width/4 on phases
                                        // 38-44, going from -width to 0 when the width divides by
                                        // 4.
                                        if (gameCanvas0.menuState.phase % 2 == 0) {
                                            gameCanvas0.menuState.enemyX[4] += gameCanvas0.menuState.enemies[4].getWidth() >> 2;
                                        }
                                    } else if (gameCanvas0.menuState.phase < 53) {
                                        // Enemy 5 slides in from the right on phases 46-52 and
                                        // ends at screenWidth-width; after phase 52 nothing moves.
                                        if (gameCanvas0.menuState.phase % 2 == 0) {
                                            gameCanvas0.menuState.enemyX[5] -= gameCanvas0.menuState.enemies[5].getWidth() >> 2;
                                        }
                                    }

                                }

                                // phase stops at 127, so later frames keep the final layout.
                                if (gameCanvas0.menuState.phase < 127) {
                                    gameCanvas0.menuState.phase++;
                                }
                                break;
                            case 3:

                                // Centers the caption with lines = length/charsPerLine in integer
                                // division, so a partial last line is not counted. 40 chars at 18
                                // per line gives 2 lines; with lineHeight 16 the block is 32 px,
                                // and textY = 120-16 = 104. The shift binds looser than * and /,
                                // so the whole product is halved.
                                gameCanvas0.menuState.textY = (short)((screenHeight >> 1) - (gameCanvas0.menuState.text.length() / GameCanvas.charsPerLine * GameCanvas.lineHeight >> 1));
                                gameCanvas0.menuState.step = 0;
                                break;
                            case 4:

                                // On phase 0 the animated actor is built from the cg15 frames and
                                // the cg15.dat data, placed at screen center and 20 px below the
                                // middle; later frames only advance the scene animation.
                                if (gameCanvas0.menuState.phase == 0) {
                                    gameCanvas0.menuState.target = new Actor();

                                    String [] framesD = {"cg15"};

                                    StageData framesI = new StageData(framesD);

                                    /* get the animation data */
                                    GameCanvas.instance.loadAnimation(framesI, "cg15.dat");

                                    gameCanvas0.menuState.target.animation = framesI;
                                    gameCanvas0.menuState.target.x = (short)(screenWidth >> 1);
                                    gameCanvas0.menuState.target.y = (short)((screenHeight >> 1) + 20);
                                    gameCanvas0.menuState.target.index = 0;
                                    gameCanvas0.menuState.target.align = 0;
                                } else {
                                    gameCanvas0.menuState.animate();
                                }
                                // In this step phase grows with no cap, unlike steps 2 and 6.
                                gameCanvas0.menuState.phase++;

                                break;
                            case 5:

                                // Step 5 first shakes the platform through frames 0-13 and replays
                                // frames 5-13 once. It then reaches frame 14 and hands over to
                                // updateFinale until frame 30.
                                if (gameCanvas0.menuState.finished && gameCanvas0.menuState.frame >= 14) {
                                    if (gameCanvas0.menuState.frame < 30) {
                                        gameCanvas0.menuState.updateFinale();
                                        gameCanvas0.menuState.frame++;
                                    }
                                } else {
                                    // Frame 0 loads the platform once and stacks it on the hero
                                    // with a 70-px overlap: with a 150-px hero and a 100-px
                                    // platform, y = 240-150-100+70 = 60.
                                    if (gameCanvas0.menuState.frame == 0) {
                                        if (gameCanvas0.menuState.platform == null) {
                                            gameCanvas0.menuState.platform = loadImage("/cg8");

                                            gameCanvas0.menuState.platformX = -2;
                                            gameCanvas0.menuState.platformY = (short)(screenHeight- gameCanvas0.menuState.hero.getHeight() - gameCanvas0.menuState.platform.getHeight() + 70);
                                        }
                                    } else if (gameCanvas0.menuState.frame == 3 || gameCanvas0.menuState.frame == 4) {
                                        // Per-frame nudges: the first pass (frames 3-13) nets x-1,
                                        // y+4, and the replay of frames 5-13 nets x-1, y+0. The
                                        // platform ends 2 px left of and 4 px below where it was
                                        // loaded.
                                        gameCanvas0.menuState.platformY += 2;
                                    } else if (gameCanvas0.menuState.frame == 5) {
                                        gameCanvas0.menuState.platformX--;
                                        gameCanvas0.menuState.platformY++;
                                    } else if (gameCanvas0.menuState.frame == 6) {
                                        gameCanvas0.menuState.platformX--;
                                        gameCanvas0.menuState.platformY++;
                                    } else if (gameCanvas0.menuState.frame == 7) {
                                        gameCanvas0.menuState.platformX += 2;
                                        gameCanvas0.menuState.platformY -= 2;
                                    } else if (gameCanvas0.menuState.frame == 8) {
                                        gameCanvas0.menuState.platformX++;
                                        gameCanvas0.menuState.platformY++;
                                    } else if (gameCanvas0.menuState.frame == 9) {
                                        gameCanvas0.menuState.platformX++;
                                        gameCanvas0.menuState.platformY++;
                                    } else if (gameCanvas0.menuState.frame == 10) {
                                        gameCanvas0.menuState.platformX -= 2;
                                        gameCanvas0.menuState.platformY -= 2;
                                    } else if (gameCanvas0.menuState.frame == 11) {
                                        gameCanvas0.menuState.platformY += 1;
                                    } else if (gameCanvas0.menuState.frame == 12) {
                                        gameCanvas0.menuState.platformY += 1;
                                        gameCanvas0.menuState.platformX += 1;
                                    } else if (gameCanvas0.menuState.frame == 13) {
                                        gameCanvas0.menuState.platformY -= 2;
                                        gameCanvas0.menuState.platformX -= 2;
                                    }

                                    // During the shake the scene animation and phase still advance
                                    // every frame.
                                    gameCanvas0.menuState.animate();

                                    gameCanvas0.menuState.phase++;
                                    // Reaching frame 13 the first time sets finished, stores speed
                                    // as hero height/8 and rewinds to frame 5; the second time it
                                    // moves on to frame 14.
                                    if (gameCanvas0.menuState.frame < 13) {
                                        gameCanvas0.menuState.frame++;
                                    } else if (gameCanvas0.menuState.frame == 13) {
                                        if (gameCanvas0.menuState.finished) {
                                            gameCanvas0.menuState.frame = 14;
                                        } else {
                                            gameCanvas0.menuState.finished = true;

                                            gameCanvas0.menuState.speed = (short)(gameCanvas0.menuState.hero.getHeight() >> 3);

                                            gameCanvas0.menuState.frame = 5;
                                        }

                                    }
                                }

                                // When the finale count reaches 20, the hero, the enemy images,
                                // their position arrays and the actor's sprite are released. frame
                                // passes 20 only once, so this runs once.
                                if (gameCanvas0.menuState.frame == 20) {

                                    gameCanvas0.menuState.hero = null;
                                    for (int x0 = 0; x0 < gameCanvas0.menuState.enemies.length; x0++) {
                                        gameCanvas0.menuState.enemies[x0] = null;
                                    }
                                    gameCanvas0.menuState.enemies = null;
                                    gameCanvas0.menuState.enemyX = null;
                                    gameCanvas0.menuState.enemyY = null;

                                    GameCanvas.instance.unloadSprite(gameCanvas0.menuState.target.animation);
                                    gameCanvas0.menuState.target.animation = null;
                                    gameCanvas0.menuState.target = null;
                                }
                                break;

                            case 6:

                                // Step 6 timeline: bubble cg13 appears at phase 0 with its right
                                // edge at screen center, rises 8 px at phase 4 and 3 px at phase 6
                                // (y 10, 2, -1), and becomes cg14 at y=15 on phase 8. Banners cg9,
                                // cg10 and cg11 appear on phases 9, 11 and 13 at y 100, 80 and 50.
                                // phase stops at 18.
                                if (gameCanvas0.menuState.phase == 0) {
                                    gameCanvas0.menuState.bubble = loadImage("/cg13");
                                    gameCanvas0.menuState.bubbleX = (short)((screenWidth >> 1) - gameCanvas0.menuState.bubble.getWidth());
                                    gameCanvas0.menuState.bubbleY = 10;
                                } else if (gameCanvas0.menuState.phase == 4) {
                                    gameCanvas0.menuState.bubbleY -= 8;
                                } else if (gameCanvas0.menuState.phase == 6) {
                                    gameCanvas0.menuState.bubbleY -= 3;
                                } else if (gameCanvas0.menuState.phase == 8) {
                                    gameCanvas0.menuState.bubble = loadImage("/cg14");
                                    gameCanvas0.menuState.bubbleX = (short)((screenWidth >> 1) - gameCanvas0.menuState.bubble.getWidth());
                                    gameCanvas0.menuState.bubbleY = 15;
                                } else if (gameCanvas0.menuState.phase == 9) {
                                    gameCanvas0.menuState.banner = loadImage("/cg9");
                                    gameCanvas0.menuState.bannerX = (short)((screenWidth >> 1) - gameCanvas0.menuState.banner.getWidth());
                                    gameCanvas0.menuState.bannerY = 100;
                                } else if (gameCanvas0.menuState.phase == 11) {
                                    gameCanvas0.menuState.banner = loadImage("/cg10");
                                    gameCanvas0.menuState.bannerX = (short)((screenWidth >> 1) - gameCanvas0.menuState.banner.getWidth());
                                    gameCanvas0.menuState.bannerY = 80;
                                } else if (gameCanvas0.menuState.phase == 13) {
                                    gameCanvas0.menuState.banner = loadImage("/cg11");
                                    gameCanvas0.menuState.bannerX = (short)((screenWidth >> 1) - gameCanvas0.menuState.banner.getWidth());
                                    gameCanvas0.menuState.bannerY = 50;
                                }
                                if (gameCanvas0.menuState.phase < 18) {
                                    gameCanvas0.menuState.phase++;
                                }

                                break;
                            default:
                                break;
                        }

                        // The scene is painted after the step update, so positions changed above
                        // show in this same frame.
                        gameCanvas0.menuState.paint(g0);

                        // The skip hint sits four character cells from the right edge and one line
                        // above the bottom, e.g. x=320-4*12=272 with 12-px glyphs.
                        if (gameCanvas0.exitRequested) {
                            g0.setColor(0xffffff);
                            drawOutlinedText(g0, "跳过>>", GameCanvas.screenWidth - 4 * GameCanvas.charWidth, screenHeight - lineHeight - 2, 0xffff00, 0xCC8F33);
                        }
                    }
                }

                break;
            case 4:
                // The world is ticked and drawn under the panels, except while the exit question
                // is up.
                if (!gameCanvas0.confirmExit) {
                    gameCanvas0.tick();
                    paintHud(g0);
                    gameCanvas0.paintActors(g0, false);
                    gameCanvas0.paintEffects(g0);
                }
                // Only one panel is drawn: the first true flag in this chain wins. Past the item
                // grid, the smaller dialogs are tried only when neither busy nor detailOpen is
                // set; otherwise the save slots are shown.
                if (gameCanvas0.exiting) {
                    gameCanvas0.paintExit(g0);
                } else if (gameCanvas0.inListMenu) {
                    if (gameCanvas0.confirmExit) {
                        drawMessageScreen(g0, "是否返回主菜单?");
                        drawConfirmKey(g0);
                        drawBackKey(g0);
                    } else {
                        gameCanvas0.paintSystemMenu(g0);
                    }
                } else if (gameCanvas0.inQuestPanel) {
                    gameCanvas0.paintQuestPanel(g0);
                } else if (gameCanvas0.inShopPanel) {
                    gameCanvas0.paintShopPanel(g0);
                } else if (gameCanvas0.inItemPanel) {
                    gameCanvas0.paintItemPanel(g0);
                } else if (gameCanvas0.equipOpen) {
                    gameCanvas0.paintEquipPanel(g0);
                } else if (gameCanvas0.equipDone) {
                    gameCanvas0.paintEquipResult(g0);
                } else if (gameCanvas0.inItemGrid) {
                    Graphics g = g0;
                    GameCanvas gameCanvas = gameCanvas0;

                    // Bag screen: frame and title, then two tabs laid out left to right, with the
                    // active page's list drawn before its highlighted tab.
                    gameCanvas.paintPanelFrame(g, true);
                    int panelX = gameCanvas.panelX;
                    int panelY = gameCanvas.panelY;
                    int panelWidth = gameCanvas.panelWidth;

                    drawOutlinedTextAnchored(g, "背包", gameCanvas.centerX, panelY + 10, 0xffff00, 0xCC8F33, Graphics.HCENTER | Graphics.TOP);

                    drawImageRegion(g, gameCanvas.arrowImage, 0, 0, 19, 13, 2, panelX + panelWidth - 22, panelY + 40, 0);

                    // The second tab starts after the first label's width plus 12; with a
                    // 2-character label and 12-px glyphs that is panelX+6+36 = panelX+42.
                    int px = panelX + 6;

                    String [] menuItems = new String[1];
                    menuItems[0] = "物品";
                    // The one-element menuItems array is refilled and reused for each box drawn
                    // here.
                    if (gameCanvas.bagPageA) {
                      gameCanvas.paintItemList(g, panelX, panelY);

                      drawBox(g, buttonOnImage, menuItems, px, panelY + 35, 6, 0, 0x416C9E, 0xffff00, 0);
                    } else {
                      drawBox(g, fontImage, menuItems, px, panelY + 35, 6, 0, 0x244061, 0xFED8A3, 0);
                    }
                    px = px + (menuItems[0].length() * charWidth + 12);

                    menuItems[0] = "装备";

                    if (gameCanvas.equipPage) {
                      gameCanvas.paintEquipList(g, panelX, panelY);

                      drawBox(g, buttonOnImage, menuItems, px, panelY + 35, 6, 0, 0x416C9E, 0xffff00, 0);
                    } else {
                      drawBox(g, fontImage, menuItems, px, panelY + 35, 6, 0, 0x244061, 0xFED8A3, 0);
                    }
                    // Gold is shown on either page, at a fixed y of 170-lineHeight+12 that does
                    // not depend on panelY.
                    if (gameCanvas.bagPageA || gameCanvas.equipPage)
                      drawOutlinedTextAnchored(g, "金钱：" + gameCanvas.gold, gameCanvas.centerX, 170 - lineHeight + 12, 0xffff00, 0x142337, Graphics.HCENTER | Graphics.TOP);
                    if (gameCanvas.hasOverlay) {
                      menuItems[0] = "非回复性道具！";

                      // Centers the 7-character notice: txtw is half its text width plus 10. With
                      // 12-px glyphs txtw = 42+10 = 52, and px = 0+88-52 = 36 on the default
                      // panel.
                      int txtw = (7 * charWidth >> 1) + 10;

                      px = panelX + (panelWidth >> 1) - txtw;
                      drawBox(g, buttonOnImage, menuItems, px, panelY + (gameCanvas.panelHeight >> 1) - lineHeight - 5, 10, 5, 0x244161, 0xffff00, 0);
                    }
                    // Confirm is offered only on the item page; back is always drawn.
                    if (gameCanvas.bagPageA)
                        drawConfirmKey(g);
                    drawBackKey(g);
                }
                else if (!gameCanvas0.busy && !gameCanvas0.detailOpen) {
                    if (gameCanvas0.aboutOpen) {
                        gameCanvas0.paintAbout(g0);
                    } else if (gameCanvas0.helpOpen) {
                        gameCanvas0.paintHelp(g0);
                    } else if (gameCanvas0.settingsOpen) {
                        gameCanvas0.paintSettings(g0);
                    } else if (gameCanvas0.useItemOpen) {
                        gameCanvas0.paintUseItem(g0);
                    } else if (gameCanvas0.statusPanelOpen) {
                        gameCanvas0.paintStatusPanel(g0);
                    } else if (gameCanvas0.levelUpOpen) {
                        Graphics g = g0;
                        GameCanvas gameCanvas = gameCanvas0;
                        gameCanvas.paintPanelFrame(g, true);
                        int panelX = gameCanvas.panelX;
                        int panelY = gameCanvas.panelY;
                        // Drawing is clipped to the panel so long names stay inside it; the clip
                        // is reset to the full screen before the key hint.
                        g.setClip(panelX, panelY, gameCanvas.panelWidth, gameCanvas.panelHeight);
                        drawOutlinedTextAnchored(g, "角色升级", gameCanvas.centerX, panelY + 10, 0xffff00, 0xCC8F33, Graphics.HCENTER | Graphics.TOP);
                        g.setColor(0xffff00);
                        // Shows the party member at index subState2; accessoryId is the value
                        // printed after the level label.
                        PlayerState member = (PlayerState) gameCanvas.party.unitList.elementAt(gameCanvas.subState2);

                        int py = panelY + 40;
                        g.drawString("角色名称：" + ((Unit) member).nameText, panelX + 10, py, 0);
                        py += GameCanvas.lineHeight;
                        g.drawString("等级：" + ((Unit) member).accessoryId, panelX + 10, py, 0);
                        py += GameCanvas.lineHeight;
                        g.drawString("经验：" + member.experience, panelX + 10, py, 0);
                        py += GameCanvas.lineHeight;
                        g.drawString("习得技能：", panelX + 10, py, 0);
                        py += GameCanvas.lineHeight;
                        g.drawString(member.name, panelX + 10, py, 0);
                        // An extra line showing group is added only when leveledUp is set and
                        // group is non-zero.
                        if (member.leveledUp && member.group != 0) {
                            py += GameCanvas.lineHeight;
                            g.drawString("升" + member.group + "级", panelX + 10, py, 0);
                        }
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        drawConfirmKey(g);
                    } else if (gameCanvas0.unitInfoOpen) {

                        Snapshot dialogPlayer = null;
                        // aiState picks the source list; any other value leaves dialogPlayer null.
                        if (gameCanvas0.aiState == (byte) 0) {
                            dialogPlayer = (Snapshot) gameCanvas0.activeList.elementAt(gameCanvas0.activeIndex);
                        } else if (gameCanvas0.aiState == (byte) 1) {
                            dialogPlayer = (Snapshot) gameCanvas0.backRow.elementAt(gameCanvas0.actionIndex);
                        }

                        gameCanvas0.paintUnitInfo(g0, dialogPlayer);

                    } else if (gameCanvas0.skillPanelOpen) {
                        gameCanvas0.paintSkillPanel(g0);
                    } else if (gameCanvas0.teamPanelOpen) {
                        gameCanvas0.paintTeamPanel(g0);
                    }
                } else {
                    // Reached when busy or detailOpen is set.
                    gameCanvas0.paintSaveSlots(g0);
                }

                // The action panel is drawn after any panel, so it appears on top.
                if (gameCanvas0.actionState == 3 || gameCanvas0.actionState == 5) {
                    gameCanvas0.paintAction(g0);
                }
                break;
            case 5:
                gameCanvas0.paintGameOver(g0);
                break;
            case 6:
                gameCanvas0.paintLoading(g0);

                // A nonzero phase keeps the loading screen up; phase 0 switches to transition
                // state 12 and starts the level.
                if (gameCanvas0.phase == 0) {
                    gameState = 12;

                    // A scene named by player.targetX is picked up here, unless actionsEnabled is
                    // already set; with targetX -1 only the flag is set.
                    if (!gameCanvas0.actionsEnabled) {
                        if (player.targetX != -1) {
                            gameCanvas0.currentScene = gameCanvas0.scripts[player.targetX];
                            gameCanvas0.actionsEnabled = true;
                            gameCanvas0.keyConsumed = false;
                        } else {
                            gameCanvas0.actionsEnabled = true;
                        }
                    }
                    // The transition pattern, battle step and round counters are reset for every
                    // level start.
                    transitionType = 1;
                    gameCanvas0.battleStep = 0;
                    gameCanvas0.roundCount = 1;
                    gameCanvas0.roundTimer = 0;
                    gameCanvas0.startLevel();
                }
                break;
            case 7:
                // Free walking: the tick and actor update come first, then the player moves by
                // keys or along the path, then the frame is drawn.
                gameCanvas0.tick();
                gameCanvas0.updateActors(true);
                if (keyMoving) {
                    // walk under direct key control
                    GameCanvas gameCanvas = gameCanvas0;
                    // The key direction is taken only between steps.
                    if (player.moveRemaining == 0) {
                        player.direction = (byte) gameCanvas.inputDirection;
                    }
                    Player mover = player;
                    GameCanvas owner = gameCanvas;
                    // Idle poses are 1 up, 2 side (flip 1 for left) and 0 down; the walking poses
                    // set below are 4 up, 5 side and 3 down.
                    if (autoMove && mover.moveRemaining == 0) {
                        keyMoving = false;
                        switch (mover.direction) {
                            case 1:
                                mover.flip = 0;
                                mover.animState = 1;
                                break;
                            case 2:
                                mover.flip = 1;
                                mover.animState = 2;
                                break;
                            case 5:
                                mover.flip = 0;
                                mover.animState = 2;
                                break;
                            case 6:
                                mover.flip = 0;
                                mover.animState = 0;
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (mover.direction) {
                            case 1:
                                // up; slides sideways around a blocked tile
                                if (mover.moveRemaining == 0) {
                                    // At rest, a free tile ahead starts a step. A tile blocked by
                                    // terrain with no unit on it tries a sideways slide, and a
                                    // unit ahead stops the player.
                                    Player blocker = owner.findUnitAt(mover, mover.row - 1, mover.col, true);
                                    if (gameMap.collisionAt(mover, 0, mover.row - 1, mover.col) != 1 && blocker == null) {
                                        // Turning costs a frame: if the player is not already in
                                        // an up pose (1 or 4), only the pose changes and the step
                                        // starts next frame.
                                        if (mover.animState != 1 && mover.animState != 4) {
                                            mover.animState = 1;
                                            mover.flip = 0;
                                            break;
                                        }
                                        // row changes at the start of the step while pixelY
                                        // catches up 8 px per frame, so row and col always name
                                        // the destination tile during a step.
                                        mover.moveRemaining = gameMap.tileHeight;
                                        mover.row--;
                                        mover.flip = 0;
                                        mover.animState = 4;
                                    } else if (blocker == null) {
                                        // There is no break after this turn, so the turn and a
                                        // slide can happen on the same frame.
                                        if (mover.animState != 1 && mover.animState != 4) {
                                            mover.animState = 1;
                                            mover.flip = 0;
                                        }
                                        // Slides left when the side tile and its diagonal are both
                                        // passable and at least one of them has no unit; otherwise
                                        // it tries the right side the same way.
                                        if (gameMap.collisionAt(mover, 0, mover.row, mover.col - 1) != 1
                                                && gameMap.collisionAt(mover, 0, mover.row - 1, mover.col - 1) != 1
                                                && (owner.findUnitAt(mover, mover.row, mover.col - 1, true) == null
                                                || owner.findUnitAt(mover, mover.row - 1, mover.col - 1, true) == null)) {
                                            mover.direction = 2;
                                            mover.moveRemaining = gameMap.tileWidth;
                                            mover.col--;
                                            break;
                                        }
                                        if (gameMap.collisionAt(mover, 0, mover.row, mover.col + 1) != 1
                                                && gameMap.collisionAt(mover, 0, mover.row - 1, mover.col + 1) != 1
                                                && (owner.findUnitAt(mover, mover.row, mover.col + 1, true) == null
                                                || owner.findUnitAt(mover, mover.row - 1, mover.col + 1, true) == null)) {
                                            mover.direction = 5;
                                            mover.moveRemaining = gameMap.tileWidth;
                                            mover.col++;
                                            break;
                                        }
                                    }
                                }
                                // moveRemaining drops by 8 each frame and reaches exactly 0 only
                                // when the tile size is a multiple of 8; a 16-px tile takes two
                                // frames.
                                if (mover.moveRemaining > 0) {
                                    mover.pixelY -= 8;
                                    mover.moveRemaining -= 8;
                                    // Scrolls up while the destination row is above the screen
                                    // middle and the camera is not at the top. Row 5 of 16-px
                                    // tiles with cameraY -32 gives 48 < 120, so cameraY becomes
                                    // -24.
                                    if (mover.row * gameMap.tileHeight + cameraY < screenHeight >> 1 && cameraY < 0) {
                                        cameraY += 8;
                                    }
                                    if (cameraY > 0) {
                                        cameraY = 0;
                                    }
                                }
                                // onStepDone fires on every frame that ends at rest, including
                                // blocked frames; turn-only frames break out before it.
                                if (mover.moveRemaining == 0) {
                                    owner.onStepDone(mover);
                                }
                                break;
                            case 2:
                                // left
                                if (mover.moveRemaining == 0) {
                                    Player blocker = owner.findUnitAt(mover, mover.row, mover.col - 1, true);
                                    if (gameMap.collisionAt(mover, 0, mover.row, mover.col - 1) != 1 && blocker == null) {
                                        // Walking left flips the sprite; whether this frame is
                                        // spent turning depends only on whether flip is already 1.
                                        if ((mover.animState != 2 || mover.animState != 5) && mover.flip != 1) {
                                            mover.animState = 2;
                                            mover.flip = 1;
                                            break;
                                        }
                                        mover.moveRemaining = gameMap.tileWidth;
                                        mover.col--;
                                        mover.flip = 1;
                                        mover.animState = 5;
                                    } else if (blocker == null) {
                                        if ((mover.animState != 2 || mover.animState != 5) && mover.flip != 1) {
                                            mover.animState = 2;
                                            mover.flip = 1;
                                        }
                                        // Blocked left slides up first, then down, with the same
                                        // passable-and-unit test on the side tile and the diagonal
                                        // tile.
                                        if (gameMap.collisionAt(mover, 0, mover.row - 1, mover.col) != 1
                                                && gameMap.collisionAt(mover, 0, mover.row - 1, mover.col - 1) != 1
                                                && (owner.findUnitAt(mover, mover.row - 1, mover.col, true) == null
                                                || owner.findUnitAt(mover, mover.row - 1, mover.col - 1, true) == null)) {
                                            mover.direction = 1;
                                            mover.moveRemaining = gameMap.tileHeight;
                                            mover.row--;
                                            break;
                                        }
                                        if (gameMap.collisionAt(mover, 0, mover.row + 1, mover.col) != 1
                                                && gameMap.collisionAt(mover, 0, mover.row + 1, mover.col - 1) != 1
                                                && (owner.findUnitAt(mover, mover.row + 1, mover.col, true) == null
                                                || owner.findUnitAt(mover, mover.row + 1, mover.col - 1, true) == null)) {
                                            mover.direction = 6;
                                            mover.moveRemaining = gameMap.tileHeight;
                                            mover.row++;
                                            break;
                                        }
                                    }
                                }
                                if (mover.moveRemaining > 0) {
                                    mover.pixelX -= 8;
                                    mover.moveRemaining -= 8;
                                    // Scrolls left while the destination column is left of the
                                    // screen middle, never past 0.
                                    if (mover.col * gameMap.tileWidth + cameraX < screenWidth >> 1 && cameraX < 0) {
                                        cameraX += 8;
                                    }
                                    if (cameraX > 0) {
                                        cameraX = 0;
                                    }
                                }
                                if (mover.moveRemaining == 0) {
                                    owner.onStepDone(mover);
                                }
                                break;
                            case 5:
                                // right
                                if (mover.moveRemaining == 0) {
                                    Player blocker = owner.findUnitAt(mover, mover.row, mover.col + 1, true);
                                    if (gameMap.collisionAt(mover, 0, mover.row, mover.col + 1) != 1 && blocker == null) {
                                        if (mover.animState != 2 && mover.animState != 5) {
                                            mover.animState = 2;
                                            mover.flip = 0;
                                            break;
                                        }
                                        // A player still flipped from walking left turns back
                                        // first, which costs a frame.
                                        if (mover.flip == 1 && (mover.animState != 2 || mover.animState != 5)) {
                                            mover.animState = 2;
                                            mover.flip = 0;
                                            break;
                                        }
                                        mover.moveRemaining = gameMap.tileWidth;
                                        mover.col++;
                                        mover.flip = 0;
                                        mover.animState = 5;
                                    } else if (blocker == null) {
                                        if (mover.animState != 2 && mover.animState != 5
                                                || mover.flip == 1 && (mover.animState != 2 || mover.animState != 5)) {
                                            mover.animState = 2;
                                            mover.flip = 0;
                                        }
                                        if (gameMap.collisionAt(mover, 0, mover.row - 1, mover.col) != 1
                                                && gameMap.collisionAt(mover, 0, mover.row - 1, mover.col + 1) != 1
                                                && (owner.findUnitAt(mover, mover.row - 1, mover.col, true) == null
                                                || owner.findUnitAt(mover, mover.row - 1, mover.col + 1, true) == null)) {
                                            mover.direction = 1;
                                            mover.moveRemaining = gameMap.tileHeight;
                                            mover.row--;
                                            break;
                                        }
                                        if (gameMap.collisionAt(mover, 0, mover.row + 1, mover.col) != 1
                                                && gameMap.collisionAt(mover, 0, mover.row + 1, mover.col + 1) != 1
                                                && (owner.findUnitAt(mover, mover.row + 1, mover.col, true) == null
                                                || owner.findUnitAt(mover, mover.row + 1, mover.col + 1, true) == null)) {
                                            mover.direction = 6;
                                            mover.moveRemaining = gameMap.tileHeight;
                                            mover.row++;
                                            break;
                                        }
                                    }
                                }
                                if (mover.moveRemaining > 0) {
                                    mover.pixelX += 8;
                                    mover.moveRemaining -= 8;
                                    // Lowest camera x: 40 columns of 16 px on a 320-px screen
                                    // gives -(640-320) = -320. The camera scrolls right while the
                                    // destination column is past the middle and stops at that
                                    // limit.
                                    short minCameraX = (short) -(gameMap.columns * gameMap.tileWidth - screenWidth);
                                    if (mover.col * gameMap.tileWidth + cameraX > screenWidth >> 1 && cameraX > minCameraX) {
                                        cameraX -= 8;
                                    }
                                    if (cameraX < minCameraX) {
                                        cameraX = minCameraX;
                                    }
                                }
                                if (mover.moveRemaining == 0) {
                                    owner.onStepDone(mover);
                                }
                                break;
                            case 6:
                                // down
                                if (mover.moveRemaining == 0) {
                                    Player blocker = owner.findUnitAt(mover, mover.row + 1, mover.col, true);
                                    if (gameMap.collisionAt(mover, 0, mover.row + 1, mover.col) != 1 && blocker == null) {
                                        // Down turns to pose 0 first. In the blocked case the turn
                                        // also ends the frame, unlike up, left and right.
                                        if (mover.animState != 0 && mover.animState != 3) {
                                            mover.animState = 0;
                                            mover.flip = 0;
                                            break;
                                        }
                                        mover.moveRemaining = gameMap.tileHeight;
                                        mover.row++;
                                        mover.flip = 0;
                                        mover.animState = 3;
                                    } else if (blocker == null) {
                                        if (mover.animState != 0 && mover.animState != 3) {
                                            mover.animState = 0;
                                            mover.flip = 0;
                                            break;
                                        }
                                        // Blocked down slides left first, then right.
                                        if (gameMap.collisionAt(mover, 0, mover.row, mover.col - 1) != 1
                                                && gameMap.collisionAt(mover, 0, mover.row + 1, mover.col - 1) != 1
                                                && (owner.findUnitAt(mover, mover.row, mover.col - 1, true) == null
                                                || owner.findUnitAt(mover, mover.row + 1, mover.col - 1, true) == null)) {
                                            mover.direction = 2;
                                            mover.moveRemaining = gameMap.tileWidth;
                                            mover.col--;
                                            break;
                                        }
                                        if (gameMap.collisionAt(mover, 0, mover.row, mover.col + 1) != 1
                                                && gameMap.collisionAt(mover, 0, mover.row + 1, mover.col + 1) != 1
                                                && (owner.findUnitAt(mover, mover.row, mover.col + 1, true) == null
                                                || owner.findUnitAt(mover, mover.row + 1, mover.col + 1, true) == null)) {
                                            mover.direction = 5;
                                            mover.moveRemaining = gameMap.tileWidth;
                                            mover.col++;
                                            break;
                                        }
                                    }
                                }
                                if (mover.moveRemaining > 0) {
                                    mover.pixelY += 8;
                                    mover.moveRemaining -= 8;
                                    // Same clamp vertically, at -(rows*tileHeight - screenHeight).
                                    short minCameraY = (short) -(gameMap.rows * gameMap.tileHeight - screenHeight);
                                    if (mover.row * gameMap.tileHeight + cameraY > screenHeight >> 1 && cameraY > minCameraY) {
                                        cameraY -= 8;
                                    }
                                    if (cameraY < minCameraY) {
                                        cameraY = minCameraY;
                                    }
                                }
                                if (mover.moveRemaining == 0) {
                                    owner.onStepDone(mover);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // follow the computed path, searching again when the next tile is taken
                    GameCanvas gameCanvas = gameCanvas0;
                    if (player != null) {
                        // Between steps the next node is taken and kept, so stepAlongPath can
                        // animate the step.
                        if (player.moveRemaining == 0) {
                            gameCanvas.pathNode = null;
                            if (gameCanvas.path != null) {
                                int nodeIndex;
                                // Index size-2 is the next node. The last element is never
                                // removed, so fewer than two nodes means the route is finished.
                                if ((nodeIndex = gameCanvas.path.nodes.size() - 2) >= 0) {
                                    gameCanvas.pathNode = (PathNode) gameCanvas.path.nodes.elementAt(nodeIndex);
                                    Player mover = player;
                                    byte nextRow = gameCanvas.pathNode.row;
                                    byte nextCol = gameCanvas.pathNode.col;
                                    // If the next tile is free, a step starts: the node is
                                    // dropped, facing 0-3 (up, down, left, right) and the walking
                                    // pose are set, and row/col move to the node at once.
                                    // moveRemaining is set from tileWidth for every direction.
                                    if (gameCanvas.findUnitAt(player, nextRow, nextCol, true) == null) {
                                        mover.moveRemaining = gameMap.tileWidth;
                                        gameCanvas.path.nodes.removeElementAt(nodeIndex);
                                        if (nextRow < mover.row && nextCol == mover.col) {
                                            mover.facing = 0;
                                            mover.animState = 4;
                                            mover.flip = 0;
                                        } else if (nextRow > mover.row && nextCol == mover.col) {
                                            mover.facing = 1;
                                            mover.animState = 3;
                                            mover.flip = 0;
                                        } else if (nextRow == mover.row && nextCol < mover.col) {
                                            mover.facing = 2;
                                            mover.animState = 5;
                                            mover.flip = 1;
                                        } else if (nextRow == mover.row && nextCol > mover.col) {
                                            mover.facing = 3;
                                            mover.animState = 5;
                                            mover.flip = 0;
                                        }
                                        mover.row = nextRow;
                                        mover.col = nextCol;
                                    } else {
                                        // If the next tile is taken, the route is re-planned from
                                        // the current tile to the same target, and cleared if no
                                        // route is found. pathNode stays set, so stepAlongPath
                                        // still runs this frame.
                                        byte targetRow = instance.path.targetRow;
                                        byte targetCol = instance.path.targetCol;
                                        instance.path = new PathFinder(mover, mover.row, mover.col, targetRow, targetCol);
                                        if (!instance.path.search(true)) {
                                            instance.path = null;
                                        }
                                    }
                                } else {
                                    // When the route is finished, walking poses 3, 4 and 5 become
                                    // idle poses 0, 1 and 2.
                                    if (player.animState == 3) {
                                        player.animState = 0;
                                    } else if (player.animState == 4) {
                                        player.animState = 1;
                                    } else if (player.animState == 5) {
                                        player.animState = 2;
                                    }
                                    gameCanvas.path = null;
                                }
                            }
                        }
                        // A step in progress keeps the node from the frame it started, because
                        // pathNode is cleared only at rest.
                        if (gameCanvas.pathNode != null) {
                            gameCanvas.stepAlongPath(player);
                        } else {
                            gameCanvas.path = null;
                        }
                    }
                }
                // Animation and drawing come after the move, so the frame shows the new pixel
                // position and camera.
                gameCanvas0.updateAnimations();
                paintHud(g0);
                gameCanvas0.paintActors(g0, true);
                gameCanvas0.paintEffects(g0);
                gameCanvas0.paintStatusBar(g0);
                // A visible prompt replaces the action panel.
                if (gameCanvas0.keyConsumed) {
                    gameCanvas0.paintPrompt(g0);
                } else if (gameCanvas0.actionState > 0) {
                    gameCanvas0.paintAction(g0);
                }
                // On the first frame after actionsEnabled is cleared, a pending scene sends play
                // to state 8 and leaves before the confirm hint is drawn; otherwise only the flag
                // is restored.
                if (!gameCanvas0.actionsEnabled) {
                    if (player.targetX != -1) {
                        gameCanvas0.currentScene = gameCanvas0.scripts[player.targetX];
                        gameState = 8;
                        encounterFlag = 1;
                        gameCanvas0.actionsEnabled = true;
                        gameCanvas0.keyConsumed = false;
                        gameCanvas0.actionState = 0;
                        break;
                    }
                    gameCanvas0.actionsEnabled = true;
                    encounterFlag = 0;
                    break;
                }
                if (!gameCanvas0.keyConsumed) {
                    drawConfirmKey(g0);
                }
                break;
            case 8:
                {
                    gameCanvas0.tick();
                    gameCanvas0.updateActors(false);
                    // subMode 10 freezes updateAnimations.
                    if (gameCanvas0.subMode != 10) {
                        gameCanvas0.updateAnimations();
                    }
                    Graphics g = g0;
                    GameCanvas gameCanvas = gameCanvas0;
                    // screen shake
                    if (gameCanvas0.shaking) {
                        // Shake offsets by frame are (2,2), (-2,-2), (3,3), (-3,-3), (2,2),
                        // (-2,-2), (1,1) and (0,0). Everything drawn after this, including the
                        // overlay at the end of paint, is shifted.
                        switch (gameCanvas.shakeFrame) {
                            case 0:
                                g.translate(2, 2);
                                break;
                            case 1:
                                g.translate(-2, -2);
                                break;
                            case 2:
                                g.translate(3, 3);
                                break;
                            case 3:
                                g.translate(-3, -3);
                                break;
                            case 4:
                                g.translate(2, 2);
                                break;
                            case 5:
                                g.translate(-2, -2);
                                break;
                            case 6:
                                g.translate(1, 1);
                                break;
                            case 7:
                                g.translate(0, 0);
                                break;
                            default:
                                break;
                        }
                        gameCanvas.shakeFrame++;
                        if (gameCanvas.shakeFrame > 7) {
                            gameCanvas.shakeFrame = 0;
                        }
                    }
                    // In subMode 10 the map and actors are hidden unless mapVisible is set or
                    // phase is 5; effects and the scene are drawn either way.
                    if (gameCanvas0.subMode == 10) {
                        if (gameCanvas0.mapVisible) {
                            paintHud(g0);
                            gameCanvas0.paintActors(g0, true);
                        } else if (gameCanvas0.phase == 5) {
                            paintHud(g0);
                            gameCanvas0.paintActors(g0, true);
                        }
                    } else {
                        paintHud(g0);
                        gameCanvas0.paintActors(g0, true);
                    }
                    gameCanvas0.paintEffects(g0);
                    // startBattle runs while sceneInitialized is false, before the first
                    // paintBattle of the scene.
                    if (gameCanvas0.currentScene != null && !gameCanvas0.sceneInitialized) {
                        gameCanvas0.startBattle();
                    }
                    if (gameCanvas0.currentScene != null) {
                        gameCanvas0.paintBattle(g0);
                    }
                    break;
                }
            case 9:
                // A null overlayScreen leaves state 9 as a black screen.
                if (gameCanvas0.overlayScreen != null) {
                    gameCanvas0.overlayScreen.update();
                    gameCanvas0.overlayScreen.paint(g0);
                }
                break;
            case 12:
                // The map objects and the scene keep updating under the transition, so the
                // incoming screen is live when it finishes.
                gameCanvas0.tick();
                gameCanvas0.updateMapObjects();
                paintHud(g0);
                gameCanvas0.paintActors(g0, true);
                gameCanvas0.paintEffects(g0);
                if (gameCanvas0.currentScene != null && !gameCanvas0.sceneInitialized) {
                    gameCanvas0.startBattle();
                }
                if (gameCanvas0.currentScene != null) {
                    gameCanvas0.paintBattle(g0);
                }
                gameCanvas0.updateAnimations();
                // With transitionMode 2 a finished transition is not replayed: the target state is
                // chosen at once, 8 if a scene is set and 7 otherwise.
                if (transitionMode == 2 && gameCanvas0.transitionDone) {
                    if (gameCanvas0.currentScene != null) {
                        gameState = 8;
                        encounterFlag = 1;
                        break;
                    }
                    gameState = 7;
                    encounterFlag = 0;
                    break;
                }
                // paintTransition draws over the full screen each frame and returns true when it
                // is done. The same scene test then picks the next state, and transitionDone
                // records the completion.
                if (paintTransition(g0, transitionType, 0, 0, screenWidth, screenHeight, padding, frameDelay, tileSize)) {
                    if (gameCanvas0.currentScene != null) {
                        gameState = 8;
                        encounterFlag = 1;
                    } else {
                        gameState = 7;
                        encounterFlag = 0;
                    }
                    gameCanvas0.transitionDone = true;
                }
                break;
            case 13:
                drawMessageScreen(g0, "游戏暂停");
                // The pause image is loaded the first time the pause screen is shown.
                if (exitImage == null) {
                    exitImage = loadImage("/exit");
                }
                drawBackKey(g0);
                break;
            default:
                break;
        }

        // The about overlay is drawn over every state; afterwards the clip is reset to the full
        // screen so the key hints are drawn whole.
        if (overlayVisible) {
            aboutText.paint(graphics, null);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawConfirmKey(graphics);
            drawBackKey(graphics);
        }

        // Leaves white as the current color when paint returns.
        graphics.setColor(0xffffff);


    }

}
