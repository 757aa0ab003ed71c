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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布主类，负责界面、对话、按键以及角色与物品的处理。
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static short screenWidth = 320;
    public static short screenHeight = 240;

    /**
     * Besides its own use, this is also the amount subtracted from a disabled kind 4 actor's uid
     * on each updateSprites call.
     */
    public static short tileSize = 50;

    /**
     * In 7, direction keys move and touches can start a script; 8 is set when a script starts, and
     * advanceText restores 7 once the script's rows run out.
     */
    public static byte gameState = 1;
    /**
     * advanceText pages text for 2, 14 and 68; 14 is also a two-way choice toggled with up and
     * down through canAdvance.
     */
    private byte subState = 0;

    // 场景所处理的对话

    private String dialogText = "";
    /**
     * Number of characters shown so far; advanceText jumps it to scrollOffset when FIRE is pressed
     * before the page finishes.
     */
    private short charIndex = 0;
    /**
     * End of the current page inside dialogText, grown by difficulty2 * charsPerLine per page and
     * capped at the text length.
     */
    private short scrollOffset = 0;
    private short scrollPos2 = 0;
    private static byte difficulty2 = 2;
    public static byte charsPerLine = 18;

    /**
     * StageData of the current dialog step; advanceText passes it to unloadSprite and clears it
     * whenever it leaves a step.
     */
    private StageData activeDialog = null;
    /**
     * Slot 127 holds the result of a subState 14 choice: 1 when canAdvance was true, 0 otherwise.
     */
    private byte[] itemCounts = new byte[255];


    /**
     * Actors that are searched, updated and reordered in place by updateSprites and sortSprites,
     * so list order affects which actor is found first.
     */
    private ObjectList actorList = null;
    /**
     * Indexed by an actor's targetX to pick the script a touch starts; a targetX of -1 starts
     * none.
     */
    private Cell[] scripts = null;


    private boolean dirty2 = false;


    private static boolean busy2 = false;


    /**
     * Holds the direction action of the key that started the current move, not a time; keyReleased
     * compares the released key against it.
     */
    private int elapsed = 0;
    private static int currentAction;
    private static int hitCountB;
    private static int hitCountC;
    private static int hitCountD;
    /**
     * isActionKey reads this instead of taking a key argument, so it always answers for the most
     * recent keyPressed.
     */
    private static int currentKey;
    /**
     * keyPressed clears it when a direction starts a move in state 7; keyReleased sets it again.
     */
    private static boolean autoMove = true;


    public static Actor player = null;
    /**
     * While non-null, keyPressed ignores direction keys.
     */
    private Controller battleState = null;


    /**
     * itemDefs and equipDefs are indexed by the second byte of each entryKinds pair.
     */
    public Item[] itemDefs = null;
    public Equipment[] equipDefs = null;

    private String[] tabNames = {"\u72b6 \u6001", "\u88c5 \u5907", "\u80cc \u5305", "\u961f \u4f0d", "\u4efb \u52a1",
            "\u5730 \u56fe", "\u7cfb \u7edf"};

    private byte tabIndex2 = 0;
    private byte aiState = 0;
    private boolean battleReady = false;
    private boolean battleStarted = false;

    private byte listCount = 0;

    private Actor focusSprite = null;
    private boolean actionsEnabled = false;


    private Image[] icons = null;

    private boolean keyConsumed = false;
    private byte keyHoldTicks = 0;

    /**
     * Lowered by costTotal when gains are applied and raised by bonus when costs are applied.
     */
    public int gold = 0;

    private int costTotal = 0;
    private int bonus = 0;
    private SceneView menuState = null;

    /**
     * When true, findSpriteAt returns null for the player and updateSprites treats no touch as an
     * overlap.
     */
    public static boolean soundOn = false;
    /**
     * Set to 1 whenever a touch starts a script.
     */
    public static byte difficulty = 0;


    public AboutText controller;
    private boolean scrolled = false;
    /**
     * Toggled by up and down on a finished subState 14 step; its value decides the choice result
     * when FIRE is pressed.
     */
    private boolean canAdvance = true;
    private boolean firstLoad = true;


    // 脚本
    Cell currentScene = null;
    /**
     * Row of currentScene.grid being run; once it reaches grid.length, the next FIRE ends the
     * script.
     */
    short scriptIndex = 0;
    /**
     * Actor whose script is running; updateSprites skips its updateUnitAI while it stays set.
     */
    private Actor interactTarget = null;
    boolean stepDone = false;
    /**
     * First kind 8 actor met in actorList; only this one is passed to checkFocus.
     */
    private Actor deadActor = null;

    /**
     * Pairs of (kind, definition index); entryCounts holds each pair's count at the even index.
     */
    private byte[] entryKinds = null;
    private byte[] entryCounts = null;
    /**
     * buyList is indexed by the original slots of Unit.skillList, partCounts by those of
     * Unit.enemyList.
     */
    private byte[] buyList = null;
    private byte[] partCounts = null;

    /**
     * 查找指定格子上的目标角色。
     */
    public final Actor findSpriteAt(Actor from, int col, int row, boolean directional) {
        // targetId serves as the column and ownerId as the row. The first enabled actor other than
        // from on that cell is returned.
        if (soundOn && from == player) return null;
        int i = 0;
        for (; i < actorList.elements.length; i++) {
            Actor other = (Actor) actorList.elements[i];
            int otherCol = other.targetId;
            int otherRow = other.ownerId;
            // Kind 7 and 8 actors block the cell even when disabled, and this check runs before
            // the enabled test. A blocker listed after a matching actor is therefore never
            // reached.
            boolean markedDead = other.kind == 7 || other.kind == 8;
            if (markedDead && otherCol == col && otherRow == row) return null;
            if (directional) {
                // A from of kind 6, or kind 7 when directional, gets null; with an empty actorList
                // the result is also null.
                if (from.kind == 6) return null;
                if (from.kind == 7) return null;
                if (other != from) {
                    if (!other.enabled) continue;
                    if (otherCol == col && otherRow == row) return other;
                }
            } else {
                if (from.kind == 6) return null;
                // In the non-directional search, the player standing on the cell ends the search
                // with null instead of being returned.
                if (other == player && otherCol == col && otherRow == row) return null;
                if (other != from) {
                    if (!other.enabled) continue;
                    if (otherCol == col && otherRow == row) return other;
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
                if (actor.targetId == player.targetId) {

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
                if (actor != interactTarget && (gameState != 8 || actor.kind != 4)) {
                    updateUnitAI(actor);
                }
                if (checkCollision && actor != player && (actor.kind == 4 || actor.kind == 5)) {
                    boolean overlapsX = false;
                    // Boxes start at startX/startY minus cx/cy, with hitTimer as width and
                    // attackTimer as height. Edges are inclusive, so a player spanning 0..10 and
                    // an actor starting at 10 overlap.
                    int sLeft = actor.startX - actor.cx;
                    int sTop = actor.startY - actor.cy;
                    int pLeft = player.startX - player.cx;
                    int pTop = player.startY - player.cy;
                    int pRight = pLeft + player.hitTimer;
                    int pBottom = pTop + player.attackTimer;
                    int sRight = sLeft + actor.hitTimer;
                    int sBottom = sTop + actor.attackTimer;
                    overlapsX = pLeft <= sRight && pRight >= sLeft && pTop <= sBottom && pBottom >= sTop;
                    if (soundOn) overlapsX = false;
                    if (overlapsX) {
                        // While phase is 0, a touch moves kind 4 to stamina 8 and kind 5 to
                        // stamina 9. controller and behavior are cleared only when the value
                        // actually changes.
                        if (actor.phase == 0) {
                            if (actor.kind == 4) {
                                if (actor.stamina != 8) {
                                    actor.stamina = 8;
                                    actor.controller = null;
                                    actor.behavior = null;
                                }
                            } else if (actor.kind == 5 && actor.stamina != 9) {
                                actor.stamina = 9;
                                actor.controller = null;
                                actor.behavior = null;
                            }
                        }
                        // Only a player one cell left, right, above or below the actor, or on its
                        // cell, reacts. Each of these cases returns, so actors later in the list
                        // are not updated on this call, even when targetX is -1.
                        if (player.targetId == actor.targetId + 1 && player.ownerId == actor.ownerId) {
                            if (actor.targetX != -1) {
                                gameState = 8;
                                currentScene = scripts[actor.targetX];
                                focusSprite = actor;
                                interactTarget = actor;
                                difficulty = 1;
                                return;
                            }
                            return;
                        }
                        if (player.targetId == actor.targetId - 1 && player.ownerId == actor.ownerId) {
                            if (actor.targetX != -1) {
                                gameState = 8;
                                currentScene = scripts[actor.targetX];
                                focusSprite = actor;
                                interactTarget = actor;
                                difficulty = 1;
                                return;
                            }
                            return;
                        }
                        if (player.targetId == actor.targetId && player.ownerId == actor.ownerId + 1) {
                            if (actor.targetX != -1) {
                                gameState = 8;
                                currentScene = scripts[actor.targetX];
                                focusSprite = actor;
                                interactTarget = actor;
                                difficulty = 1;
                                return;
                            }
                            return;
                        }
                        if (player.targetId == actor.targetId && player.ownerId == actor.ownerId - 1) {
                            if (actor.targetX != -1) {
                                gameState = 8;
                                currentScene = scripts[actor.targetX];
                                focusSprite = actor;
                                interactTarget = actor;
                                difficulty = 1;
                                return;
                            }
                            return;
                        }
                        if (player.targetId == actor.targetId && player.ownerId == actor.ownerId) {
                            if (actor.targetX != -1) {
                                gameState = 8;
                                currentScene = scripts[actor.targetX];
                                focusSprite = actor;
                                interactTarget = actor;
                                difficulty = 1;
                                return;
                            }
                            return;
                        }
                    } else {
                        // Without a touch, a phase 0 kind 5 actor reloads stamina from scale on
                        // every call, while kind 4 goes from 8 to 10 only once.
                        if (actor.phase == 0) {
                            if (actor.kind == 5) {
                                actor.stamina = actor.scale;
                                actor.controller = null;
                                actor.behavior = null;
                            } else if (actor.kind == 4 && actor.stamina == 8) {
                                actor.stamina = 10;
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
        // Moves enabled actors toward ascending targetId, leaving disabled actors in their slots.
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
                if (a != b && b.enabled && a.targetId > b.targetId && i < j) {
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
        if (gameState == 7 && actionsEnabled && battleState == null) {
            // A direction press in state 7, with actions enabled and no battleState, starts a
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
                keyHoldTicks = 0;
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
            case 109:
                // Codes 109 and 110 match only the literal action values 48 and 57.
                if (actionCode == 48) return true;
                break;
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
            gameState = 7;
            return;
        }
        if (subState == 2 || subState == 14 || subState == 68) {
            // A FIRE press while the page is still typing shows the rest of the page at once.
            if (charIndex < scrollOffset) {
                charIndex = scrollOffset;
                return;
            }
            if (scrollOffset < dialogText.length()) {
                // Pages are difficulty2 * charsPerLine long, for example 2 * 18 = 36. With text
                // length 50 and scrollOffset 36, adding 36 overshoots, so scrollOffset becomes 50
                // and charIndex steps once.
                if (scrollOffset + difficulty2 * charsPerLine < dialogText.length()) {
                    scrollOffset += difficulty2 * charsPerLine;
                } else {
                    charIndex++;
                    scrollOffset = (short) dialogText.length();
                }
                scrollPos2 += difficulty2 * charsPerLine;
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
        // Kind 0 entries go to Unit.skillList with counts in itemList; kind 1 entries go to
        // enemyList with counts in effectList. Each pair of lists is parallel, so both must change
        // at the same slot.
        for (int i = 0; i < entryKinds.length; i += 2) {
            if (entryCounts[i] > 0) {
                if (entryKinds[i] == 0) {
                    Item item = itemDefs[entryKinds[i + 1]];
                    int slot = Unit.skillList.indexOf(item);
                    if (slot == -1) {
                        Unit.skillList.add(item);
                        Unit.itemList.add(new Byte(entryCounts[i]));
                        entryCounts[i] = 0;
                        // The whole costTotal is deducted on the first entry applied and then
                        // zeroed, so later entries deduct nothing.
                        gold -= costTotal;
                        costTotal = 0;
                    } else {
                        // Stacks are capped at 99: 95 held plus 10 staged stores 99.
                        byte count = (byte) ((Byte) Unit.itemList.elements[slot] + entryCounts[i]);
                        if (count > 99) count = 99;
                        Unit.itemList.set(slot, new Byte(count));
                        entryCounts[i] = 0;
                        gold -= costTotal;
                        costTotal = 0;
                    }
                } else if (entryKinds[i] == 1) {
                    Equipment equipment = equipDefs[entryKinds[i + 1]];
                    int slot = Unit.enemyList.indexOf(equipment);
                    if (slot == -1) {
                        Unit.enemyList.add(equipment);
                        Unit.effectList.add(new Byte(entryCounts[i]));
                        // New equipment is also passed to addItemToBag with its slot, which is the
                        // last index of enemyList.
                        addItemToBag(equipment, (byte) (Unit.enemyList.elements.length - 1));
                        entryCounts[i] = 0;
                        gold -= costTotal;
                        costTotal = 0;
                    } else {
                        byte count = (byte) ((Byte) Unit.effectList.elements[slot] + entryCounts[i]);
                        if (count > 99) count = 99;
                        Unit.effectList.set(slot, new Byte(count));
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
        while (skillIndex < Unit.skillList.elements.length) {
            if (buyList[buyIndex] > 0) {
                byte count = (byte) ((Byte) Unit.itemList.elements[skillIndex] - buyList[buyIndex]);
                // Counts are clamped at zero, and an emptied entry is removed from both parallel
                // lists.
                if (count < 0) count = 0;
                if (count <= 0) {
                    Unit.skillList.removeAt(skillIndex);
                    Unit.itemList.removeAt(skillIndex);
                } else {
                    Unit.itemList.set(skillIndex, new Byte(count));
                    skillIndex++;
                }
                buyList[buyIndex] = 0;
            } else {
                skillIndex++;
            }
            buyIndex++;
        }
        // The same slot-tracking walk applies partCounts to enemyList and effectList.
        int partIndex = 0;
        int bagIndex = 0;
        while (bagIndex < Unit.enemyList.elements.length) {
            if (partCounts[partIndex] > 0) {
                byte count = (byte) ((Byte) Unit.effectList.elements[bagIndex] - partCounts[partIndex]);
                if (count < 0) count = 0;
                if (count <= 0) {
                    Unit.enemyList.removeAt(bagIndex);
                    Unit.effectList.removeAt(bagIndex);
                } else {
                    Unit.effectList.set(bagIndex, new Byte(count));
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
        if (gameState == 7 && actionsEnabled) {
            if (hitCountC == elapsed) {
                autoMove = true;
            }
            if (elapsed == Canvas.UP || elapsed == Canvas.DOWN || elapsed == Canvas.LEFT || elapsed == Canvas.RIGHT) {
                autoMove = true;
            }
        }
    }

}
