/*
 * Runs the game's main loop on its own thread and turns key input into changes of screen and menu
 * state, one frame at a time. Each pass waits about one frame, then does one of two things: it
 * feeds the keys to the dialogOverlay when hasOverlay is set, or it repaints and sends them to the
 * handler for the current gameState. The handlers cover the trade screen, the dialog choice, the
 * bag list, the in-game menu tabs, the title menu and leaving a scene. All handlers share this
 * canvas's cursor, window and flag fields, which the painting and updateGame code then read. The
 * key counters are cleared at the end of every pass, so each press acts in only one frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Implementing Runnable lets run() serve as the frame loop; painting comes from the Canvas side
 * through repaintNow(), called once in every pass.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * attributes
     */
    public static short      screenWidth  = 320, screenHeight = 240;
    /**
     * tileSize also sets the frame length: run() waits tileSize milliseconds per pass, so the
     * value 50 allows at most about 20 passes per second.
     */
    public static short      tileSize     = 50, padding = 20;
    public static int        tickCount    = 0;

    private static String[]  menuLabels   = null;     // labels of main menu
    /**
     * The values handled in run() are 2 (title menu), 3 (scene that can be left), 4 (in-game
     * menu), 8 (dialog and trade screens) and 9; other values still reach updateGame().
     */
    public static byte       gameState    = 1;        // game state

    /* sub menu handling */
    private byte subState = 0;
    /* text displayed by the dialog state */
    private String dialogText = "";

    /**
     * Counts how much of dialogText has been revealed; the yes/no toggle of sub-state 14 only
     * reacts once it has reached the text length.
     */
    private short charIndex = 0;

    private byte[] itemCounts = new byte[255];

    private boolean[] switchFlags = new boolean[255];

    /* sub-menu display list */
    private ObjectList activeList = null;

    /**
     * The second list of the item panel, browsed when listMode is 1 with actionIndex as cursor and
     * deathTimer..backScroll as its visible window.
     */
    private ObjectList backRow = null;
    private boolean dirty2 = false;

    private boolean running = true;               // main loop runs while true

    /**
     * These key counters are all set back to 0 at the end of every pass of run(), and also in the
     * overlay branch.
     */
    private static int currentAction = 0;               // key values
    private static int hitCountB = 0;
    private static int hitCountC = 0;
    private static int hitCountD = 0;
    private static int currentKey   = 0;

    /* the arrays that contain the item and equipment definitions */
    public Item[] itemDefs = null;
    /**
     * Looked up by the id byte that follows a kind-1 entry in entryKinds, to get the cost used by
     * the trade screen.
     */
    public Equipment[] equipDefs = null;

    public BattleScreen animation = null;
    private boolean exiting = false;
    public boolean inListMenu = false;
    private boolean inTreeMode = false;

    public static Image fontImage = null;

    /* tabs names */
    private String[] tabNames = {
        "\u72b6 \u6001", "\u88c5 \u5907", "\u80cc \u5305", "\u961f \u4f0d",
        "\u4efb \u52a1", "\u5730 \u56fe", "\u7cfb \u7edf"
    };
    /* selected tab */
    private byte tabIndex2 = 0;

    /**
     * Cursor over menuLabels2; it wraps at both ends, and every move resets listOffset to 0.
     */
    private byte menuCursor = 0;
    private boolean inItemPanel = false;

    /**
     * Cursor into activeList when listMode is 0; it moves only while bagWindowEnd is non-zero.
     */
    private byte aiState = 0;

    /**
     * bagWindowStart and bagWindowEnd bound a five-entry visible window of activeList, with the
     * end exclusive; they slide only when the list has more than five entries.
     */
    private byte bagWindowStart = 0;
    private byte bagWindowEnd = 0;

    /**
     * Cursor into backRow when listMode is 1; it wraps like aiState.
     */
    private byte actionIndex = 0;

    /**
     * Start of the visible window over backRow; backScroll is its exclusive end, and the two
     * always move together.
     */
    private byte deathTimer = 0;

    private byte backScroll = 0;
    private boolean archiveShown = false;
    private boolean detailOpen = false;

    /**
     * One-based index that runs from 1 to choiceTexts.length and wraps at both ends, unlike the
     * zero-based cursors.
     */
    private byte tabIndex = 1;

    private String[] choiceTexts = {
        "", "", ""
    };
    private boolean locked = false;

    private boolean dropOpen = false;
    private boolean confirmPending = false;
    private boolean inQuestPanel = false;
    private boolean inShopPanel = false;
    /* if the equipment page of the menu is open */
    private boolean equipOpen = false;
    private boolean equipDone = false;
    /* selected equipment slot */
    private byte equipCursor = 0;
    /**
     * List walked by cursor while equipDone is set, with firstVisibleSlot..pageEnd as its
     * five-entry window.
     */
    private ObjectList activeSkills = null;
    /* equipment slots labels */
    private String[] equipLabels = {
        "\u6b66\u5668", "\u5934\u76d4", "\u76d4\u7532", "\u9970\u54c1",
        "\u62A4\u817f"
    };
    private Image[] icons = null;

    /* items order (cycling menu) */
    private byte[] itemOrder = {
        0, 1, 2, 3, 4, 5
    };
    /* main menu selection */
    private byte mainMenuCursor = 0;
    /* if in backpack list mode */
    private boolean inItemGrid = false;
    /**
     * In the item grid and on trade page 2, true selects the Unit.skillList column; left or right
     * swaps it with confirmFlag so only one column is active.
     */
    private boolean bagPageA = true;
    private boolean busy = false;
    private boolean confirmFlag = false;

    /**
     * Cursor into Unit.skillList, with firstVisibleItem..cursorCol as its window; it starts at -1,
     * so no entry is picked until the first move.
     */
    private byte selectedItem = -1;
    /* first item displayed */
    private byte firstVisibleItem = 0;
    /* end of items list */
    private byte cursorCol = 0;

    private boolean applyingItem = false;
    private boolean confirmed = false;

    /**
     * cursorPart, firstVisiblePart and cursorRow play the same cursor-and-window roles for
     * Unit.enemyList.
     */
    private byte cursorPart = -1;
    private byte firstVisiblePart = 0;
    private byte cursorRow = 0;

    /**
     * cursor, firstVisibleSlot and pageEnd play the same roles for activeSkills.
     */
    private byte cursor = -1;
    private byte firstVisibleSlot = 0;
    private byte pageEnd = 0;

    private byte listOffset = 0;
    /**
     * Running price of all counts chosen on trade page 1; each step of a count adds or subtracts
     * one unit's price or cost.
     */
    private int costTotal = 0;
    /**
     * Running total for trade page 2, built from cooldown values of Unit.skillList entries and
     * statBonus values of Unit.enemyList entries, one per counted unit.
     */
    private int bonus = 0;

    private Image cursorImage = null;
    private boolean exitRequested = false;
    /**
     * Scene object used while gameState is 3; it is released when that scene is left.
     */
    private SceneView menuState = null;
    private byte cutsceneStep = 0;
    public AboutText dialogOverlay;
    public boolean hasOverlay = false;
    /**
     * While set, the in-game menu and title menu handlers ignore keys.
     */
    boolean confirmExit = false;
    public byte cameraMode2 = 1;
    public boolean inBattle = false;

    private String[] menuLabels2;
    /**
     * Chooses which list the item panel browses: 0 for activeList, 1 for backRow; left and right
     * toggle it.
     */
    private byte listMode = 0;
    /**
     * Reset to 0 whenever the equipment slot or the selected unit changes, so the scrolled name
     * starts again from the beginning.
     */
    private byte nameScroll = 0;
    private ObjectList bagItems = new ObjectList();

    /**
     * Cursor over bagItems in sub-state 16; it wraps at both ends.
     */
    private byte selectedLine = 0;
    /**
     * Flipped by up or down once the sub-state 14 text is fully shown, so it holds the current
     * yes/no answer.
     */
    private boolean canAdvance = true;
    private boolean actionDone = false;
    /**
     * Per map, four neighbour links for up, down, left and right, each stored as map index plus
     * one; 0 marks no link.
     */
    private byte[][] mapLinks = null;
    private byte currentMap = 0;

    /**
     * cacheSize and cacheOffset are both zeroed when a scene is left, before loadResources() runs.
     */
    public static short cacheSize = 0;
    private static short cacheOffset = 0;
    /**
     * Even offset into entryKinds that marks the selected entry on trade page 1; it starts at -1.
     */
    private byte scrollPos = -1;
    /**
     * firstRow and rowCount bound a ten-byte window of entryKinds, which is five two-byte entries,
     * and only move when entryKinds has more than ten bytes.
     */
    private byte firstRow = 0;
    private byte rowCount = 0;
    /**
     * Flat list of two-byte entries: the kind at an even offset (0 for itemDefs, 1 for equipDefs)
     * and the definition id at the next offset.
     */
    private byte[] entryKinds = null;
    /**
     * Chosen counts, stored at the same even offset as the entry in entryKinds and kept between 0
     * and 99.
     */
    private byte[] entryCounts = null;
    /**
     * Counts chosen per Unit.skillList entry on trade page 2; each count is capped at 99 and by
     * the owned amount in Unit.itemList.
     */
    private byte[] buyList = null;
    /**
     * Counts chosen per Unit.enemyList entry; each count is capped at 99 and by the amount in
     * Unit.effectList at the same index.
     */
    private byte[] partCounts = null;
    /**
     * Trade screen page: 0 picks tradeMode, 1 sets counts on entryKinds, 2 sets counts on the two
     * unit lists.
     */
    private byte shopPage = 0;
    /**
     * Holds only 0 or 1; because there are only two values, up and down both just flip it.
     */
    private byte tradeMode = 0;
    /**
     * While set, up and down on pages 1 and 2 only flip toggleOn, and left and right are ignored.
     */
    private boolean inSpecialMode = false;
    private boolean toggleOn = true;
    /**
     * On trade page 2, true makes left and right change the selected count; false makes them
     * switch between the two columns.
     */
    private boolean highlightToggle = false;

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

                if (gameState == 8) {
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
                                    // over Unit.skillList.
                                    if (Unit.skillList != null) {
                                        selectedItem++;
                                        // With more than five entries, reaching the window's
                                        // exclusive end slides the window by one. Example with 8
                                        // entries: at 4 with window 0..5, down gives 5 and the
                                        // window becomes 1..6.
                                        if (Unit.skillList.elements.length > 5
                                                && selectedItem >= cursorCol) {
                                            firstVisibleItem++;
                                            cursorCol++;
                                        }
                                        // Stepping past the last entry wraps to 0; a long list
                                        // also resets its window to 0..5.
                                        if (selectedItem
                                                == Unit.skillList.elements.length) {
                                            selectedItem = 0;
                                            if (Unit.skillList.elements.length
                                                    > 5) {
                                                firstVisibleItem = 0;
                                                cursorCol = 5;
                                            }
                                        }
                                    }
                                } else if (confirmFlag) {
                                    // Same movement over Unit.enemyList with cursorPart and the
                                    // firstVisiblePart..cursorRow window.
                                    if (Unit.enemyList != null) {
                                        cursorPart++;
                                        if (Unit.enemyList.elements.length > 5
                                                && cursorPart >= cursorRow) {
                                            firstVisiblePart++;
                                            cursorRow++;
                                        }
                                        if (cursorPart
                                                == Unit.enemyList.elements.length) {
                                            cursorPart = 0;
                                            if (Unit.enemyList.elements.length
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
                                    // Backward step over Unit.skillList; it wraps from the first
                                    // entry to the last.
                                    if (Unit.skillList != null) {
                                        selectedItem--;
                                        if (Unit.skillList.elements.length > 5
                                                && selectedItem
                                                < firstVisibleItem) {
                                            firstVisibleItem--;
                                            cursorCol--;
                                        }
                                        // Example with 8 entries: wrapping gives selectedItem 7
                                        // and the window 3..8, so the last five entries are shown.
                                        if (selectedItem < 0) {
                                            selectedItem = (byte) (Unit.skillList.
                                                    elements.length - 1);
                                            if (Unit.skillList.elements.length
                                                    > 5) {
                                                cursorCol = (byte) (Unit.skillList.
                                                        elements.length);
                                                firstVisibleItem = (byte) (Unit.skillList.
                                                        elements.length - 5);
                                            }
                                        }
                                    }
                                } else if (confirmFlag) {
                                    // Backward step over Unit.enemyList, mirroring the
                                    // Unit.skillList case above.
                                    if (Unit.enemyList != null) {
                                        cursorPart--;
                                        if (Unit.enemyList.elements.length > 5
                                                && cursorPart
                                                < firstVisiblePart) {
                                            firstVisiblePart--;
                                            cursorRow--;
                                        }
                                        if (cursorPart < 0) {
                                            cursorPart = (byte) (Unit.enemyList.
                                                    elements.length - 1);
                                            if (Unit.enemyList.elements.length
                                                    > 5) {
                                                cursorRow = (byte) (Unit.enemyList.
                                                        elements.length);
                                                firstVisiblePart = (byte) (Unit.enemyList.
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
                                        costTotal -= pEquip.cost;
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
                                            Item pItem1 = (Item) Unit.skillList.
                                                    elements[selectedItem];
                                            bonus -= pItem1.cooldown;
                                        }
                                    } else if (confirmFlag
                                            && partCounts.length > 0
                                            && partCounts[cursorPart] > 0) {
                                        partCounts[cursorPart]--;
                                        Equipment pEquip = (Equipment) Unit.enemyList.
                                                elements[cursorPart];
                                        bonus -= pEquip.statBonus;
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
                                        costTotal += pEquip.cost;
                                    }
                                }
                            } else if (shopPage == 2) {
                                if (highlightToggle) {
                                    if (bagPageA) {
                                        // A count may not reach the owned amount in Unit.itemList.
                                        // Example: if 3 are owned, the count can grow from 0 up to
                                        // 3 and no further.
                                        if (buyList.length > 0
                                                && buyList[selectedItem] < 99
                                                && ((Byte) Unit.itemList.
                                                elements[selectedItem]).
                                                byteValue()
                                                > buyList[selectedItem]) {
                                            // Every unit added here adds the entry's cooldown to
                                            // bonus once, so bonus always equals the sum of count
                                            // times value.
                                            buyList[selectedItem]++;
                                            Item pItem1 = (Item) Unit.skillList.
                                                    elements[selectedItem];
                                            bonus += pItem1.cooldown;
                                        }
                                    } else if (confirmFlag
                                            && partCounts.length > 0
                                            && partCounts[cursorPart] < 99
                                            && ((Byte) Unit.effectList.
                                            elements[cursorPart]).
                                            byteValue()
                                            > partCounts[cursorPart]) {
                                        // The same rule holds for the other column: the count
                                        // stays at or below the Unit.effectList amount for the
                                        // part and below 100.
                                        partCounts[cursorPart]++;
                                        Equipment pEquip = (Equipment) Unit.enemyList.
                                                elements[cursorPart];
                                        bonus += pEquip.statBonus;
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
                            if (selectedLine < 0) selectedLine = (byte) (bagItems.
                                    elements.length - 1);
                        } else if (isActionKey(6)) {
                            selectedLine++;
                            if (selectedLine >= bagItems.elements.length) selectedLine = 0;
                        }
                    }
                } else if (gameState == 9) {

                    if (animation != null) {

                    }
                } else if (gameState == 4) {
                    // The in-game menu reacts only when no exit confirmation is shown and inBattle
                    // is set.
                    if (!confirmExit) {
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
                                            menuLabels2.length - 1);
                                    // Changing the menu entry restarts its scroll offset.
                                    listOffset = 0;
                                } else if (archiveShown || detailOpen) {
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
                                        if (Unit.skillList != null) {
                                            selectedItem--;
                                            if (Unit.skillList.elements.length
                                                    > 5
                                                    && selectedItem
                                                    < firstVisibleItem) {
                                                firstVisibleItem--;
                                                cursorCol--;
                                            }
                                            if (selectedItem < 0) {
                                                selectedItem = (byte) (Unit.skillList.
                                                        elements.length - 1);
                                                if (Unit.skillList.elements.
                                                        length > 5) {
                                                    cursorCol = (byte) (Unit.skillList.
                                                            elements.length);
                                                    firstVisibleItem = (byte) (Unit.skillList.
                                                            elements.length - 5);
                                                }
                                            }
                                        }
                                        // Any cursor move in the item grid clears busy.
                                        busy = false;
                                    } else if (confirmFlag) {
                                        if (Unit.enemyList != null) {
                                            cursorPart--;
                                            if (Unit.enemyList.elements.length
                                                    > 5
                                                    && cursorPart
                                                    < firstVisiblePart) {
                                                firstVisiblePart--;
                                                cursorRow--;
                                            }
                                            if (cursorPart < 0) {
                                                cursorPart = (byte) (Unit.enemyList.
                                                        elements.length - 1);
                                                if (Unit.enemyList.elements.
                                                        length > 5) {
                                                    cursorRow = (byte) (Unit.enemyList.
                                                            elements.length);
                                                    firstVisiblePart = (byte) (Unit.enemyList.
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
                                    if (menuCursor >= menuLabels2.length)
                                        menuCursor = 0;
                                    listOffset = 0;
                                }  else if (archiveShown || detailOpen) {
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
                                        if (Unit.skillList != null) {
                                            selectedItem++;
                                            if (Unit.skillList.elements.length
                                                    > 5
                                                    && selectedItem
                                                    >= cursorCol) {
                                                firstVisibleItem++;
                                                cursorCol++;
                                            }
                                            if (selectedItem
                                                == Unit.skillList.elements.
                                                length) {
                                                selectedItem = 0;
                                                if (Unit.skillList.elements.
                                                        length > 5) {
                                                    firstVisibleItem = 0;
                                                    cursorCol = 5;
                                                }
                                            }
                                        }
                                        busy = false;
                                    } else if (confirmFlag) {
                                        if (Unit.enemyList != null) {
                                            cursorPart++;
                                            if (Unit.enemyList.elements.length
                                                    > 5
                                                    && cursorPart
                                                    >= cursorRow) {
                                                firstVisiblePart++;
                                                cursorRow++;
                                            }
                                            if (cursorPart
                                                == Unit.enemyList.elements.
                                                length) {
                                                cursorPart = 0;
                                                if (Unit.enemyList.elements.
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
                } else if (gameState == 2 && !confirmExit) {
                    // Only step 3 of the title sequence reads keys; other steps ignore them here.
                    if (cutsceneStep == 3) {
                        // An open detail view takes up and down for tabIndex, using the same
                        // 1-based wrap as the in-game menu.
                        if (detailOpen) {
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
                    menuState.scene = 0;
                    gameState = 2;
                    // The images are unloaded before the reference is dropped, because after that
                    // nothing here can reach them.
                    menuState.unloadImages();
                    menuState = null;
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

}
