/*
 * Draws the scripted presentation layers of the game canvas and advances a staged resource load by
 * one step per call. The scripted layers are screen flashes, task banners, reward notices, dialog
 * boxes, full-screen text pages and scrolling text. Script steps are rows of currentScene.grid
 * selected by scriptIndex; a routine that finishes its step bumps scriptIndex and clears stepDone
 * so the next row takes over. Shared text state (charIndex, scrollPos2, charsPerLine, charWidth,
 * lineHeight) decides how much text shows and where lines break. The tiled backgroundImage and
 * arrowImage must be loaded before any panel is drawn, and the load phases run 0 through 5 and
 * then wrap back to 0.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Layouts center with a right shift by one, so the default 320x240 screen puts the center at x
     * 160 and y 120.
     */
    public static short screenWidth = 320,// 屏幕宽
            screenHeight = 240;// 屏幕高

    public static int tickCount = 0;

    /**
     * Filled in load phase 0 from a short count followed by that many UTF strings; each load
     * replaces the whole array.
     */
    private static String[] menuLabels = null;

    /**
     * The value 19 makes drawScrollText use a dark grey color and outlined text.
     */
    private byte subState = 0;

    /**
     * Speaker name drawn in the dialog name plate; the plate is statusText.length() * charWidth +
     * 10 pixels wide.
     */
    private String statusText = "";

    /** 当前已输出字数 */
    private short charIndex = 0;

    /**
     * drawRewardPanel sets this to the full length of the message it builds.
     */
    private short scrollOffset = 0;

    /** 文本滚动初识位置 */
    private short scrollPos2 = 0;

    /** 每行的字数 */
    public static byte charsPerLine = 18;

    /**
     * layer2[0] supplies portrait offsets: [0][0] is an x offset, [0][2] a width term and [0][3]
     * the portrait height. layer3 holds one frame list per sprite, stored as (duration, frame)
     * pairs. It must be set before a dialog box or text page with a portrait is drawn.
     */
    private StageData activeDialog = null;

    /** 调色盘 */
    private int[] palette = {0xffffff, 0xe97002, 0xf6ba00, 0xf90007};

    /** 字符宽度 */
    public static byte charWidth = 0;

    /** 字符高度 */
    public static byte lineHeight = 0;

    /**
     * Rebuilt in load phase 2; the previous map is unloaded and dropped before the new one is
     * created.
     */
    public static TileMap tileMap = null;

    /** [][0开始位置,1结束,2调色盘索引]当前语句颜色变化情况 */
    private short[][] colorRanges = null;

    /**
     * When the quest panel is open, drawRewardPanel reads the entry at mateIndex as a Snapshot.
     */
    public ObjectList cacheList = new ObjectList();

    private boolean loaded = false;

    private boolean dirty2 = false;

    /**
     * Next load step to run, from 0 to 5; step 5 sets it back to 0.
     */
    private byte phase = 0;// 加载阶段

    /** 物品 */
    public Item[] itemDefs = null;

    /** 装备 */
    public Equipment[] equipDefs = null;

    /**
     * drawRewardPanel casts units[targetIdx] to PlayerState to get the name shown for stat
     * rewards.
     */
    private StageLoader party = null;// 队伍

    /**
     * In reward type 12 this is indexed by the amount column of the script row, and the entry's
     * name is shown as the learned skill.
     */
    public Monster[] items = null;

    /**
     * Its width and height place the frame bars beside the corner icons, which use fixed offsets
     * of 27 across and 22 up.
     */
    public static Image arrowImage = null;

    /**
     * Panels tile this image down their height, stepping by its height, so it must be loaded and
     * have a nonzero height.
     */
    public static Image backgroundImage = null;// 背景图

    private byte tabIndex2 = 0;

    private byte menuCursor = 0;

    private byte aiState = 0;

    private byte backScroll = 0;

    private byte tabIndex = 1;

    private boolean battleReady = false;

    public static MusicPlayer soundPlayer = new MusicPlayer();

    /**
     * Load phase 5 plays this track only when autoSave is set and the player's current track
     * differs.
     */
    public static byte currentMusicId = 1;// 当前音乐的ID

    private boolean fadeOut = false;

    /**
     * drawFlash draws one random flash per call and counts this down; it is reset to 0 when the
     * step ends.
     */
    private byte fadeCounter = 0;

    /**
     * Selects the Snapshot in cacheList whose progress the quest panel shows.
     */
    private byte mateIndex = 0;

    /**
     * When true, drawRewardPanel also draws a quest progress band over the reward notice.
     */
    private boolean isQuestPanelOpen = false;// 开启面板时是否显示任务已经完成了多少

    /**
     * Pair index into the current sprite's layer3 frame list; it wraps to 0 past the last pair.
     */
    private byte animX = 0;// 存放动画当前步
    /**
     * Duration of the current frame, read from the first value of its pair.
     */
    private byte animY = 0;// 存放动画当前步的帧数

    /**
     * Calls the current frame has been shown so far; when it reaches animY it resets to 1 and
     * animX advances.
     */
    private byte animSpeed = 1;

    /**
     * Optional image drawn bottom-aligned behind scrolling text; while it is set, scroll text is
     * outlined.
     */
    private Image backgroundImage2 = null;// 覆盖背景图片

    /**
     * Y position of the first line of scrolling text.
     */
    private short fallSpeed = 0;

    /**
     * Selects the map resource "/m<actorId>-RLE.map" in load phase 2; for example, 3 gives
     * "/m3-RLE.map".
     */
    private short actorId = 0;

    /**
     * Copied into the new map's mapName during load phase 2.
     */
    private String actorName = "";

    /**
     * Added to both sides of the load progress, so extra steps can be counted ahead of the six
     * shown here.
     */
    private byte loadOffset = 0;

    /**
     * Each grid row is one script step. The reward panel reads column 1 as the target type, column
     * 2 as an index and column 4 as an amount.
     */
    Cell currentScene = null;
    /**
     * Current script row; finished steps increment it.
     */
    short scriptIndex = 0;
    /**
     * Cleared whenever a step finishes so that the next step starts fresh.
     */
    boolean stepDone = false;

    /**
     * Gates music playback in load phase 5.
     */
    public static boolean autoSave = false;

    /** 闪屏：随机填充黑色或白色，计数结束后进入下一条脚本 */
    private void drawFlash(Graphics graphics) {
        // When the counter is used up, the flash ends: the script moves to the next row and the
        // flash state is reset.
        if (fadeCounter <= 0) {
            scriptIndex++;
            stepDone = false;
            fadeCounter = 0;
            fadeOut = false;
            graphics.translate(0, 0);
        } else {
            byte colorType;
            // The random value picks black (0) or white (1) for the whole screen; any other value
            // leaves this frame undrawn.
            if ((colorType = (byte) randomInRange(2, 0, 3)) == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            } else if (colorType == 1) {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            // A counter of exactly 127 ends the step after a single flash frame, without counting
            // down and without clearing fadeOut.
            if (fadeCounter == 127) {
                scriptIndex++;
                stepDone = false;
                fadeCounter = 0;
                return;
            }
            // A counter of 3 gives three flash frames, and the step advances on the fourth call.
            fadeCounter--;
        }
    }

    /**
     * Draws a 50-pixel band inset 20 pixels on each side, with its bottom 20 pixels below the
     * vertical center (y 100 to 150 on a 240-high screen). Type 1 announces an accepted task, 2 a
     * completed one and 3 an unfinished one; any other type draws only the framed band. Anchor 17
     * is HCENTER | TOP, so the text centers on x.
     */
    private static void drawTaskBanner(Graphics graphics, byte type, String taskName) {
        int bannerY = (screenHeight >> 1) + 20;
        // The clip keeps the tiled background inside the band; it is reset to the full screen
        // right after tiling.
        graphics.setClip(20, bannerY - 50, screenWidth - 40, 50);
        for (int i = bannerY - 50; i < bannerY; i += backgroundImage.getHeight()) {
            graphics.drawImage(backgroundImage, 20, i, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffff00);
        graphics.drawRect(20, bannerY - 50, screenWidth - 40, 50);
        if (type == 1) {
            drawOutlinedTextAnchored(graphics, new StringBuffer().append("接收任务：").append(taskName).toString(), screenWidth >> 1, bannerY - 35, 0xffff00, 0xcc8f33, 17);
        } else if (type == 2) {
            drawOutlinedTextAnchored(graphics, new StringBuffer().append("完成任务：").append(taskName).toString(), screenWidth >> 1, bannerY - 35, 0xffff00, 0xcc8f33, 17);
        } else if (type == 3) {
            drawOutlinedTextAnchored(graphics, new StringBuffer().append(taskName).append(" 任务尚未完成").toString(), screenWidth >> 1, bannerY - 35, 0xffff00, 0xcc8f33, 17);
        }
    }

    /** 获得或失去奖励的提示面板 */
    private void drawRewardPanel(Graphics graphics) {
        // Column 1 of the script row picks the reward kind and column 2 the item, equipment or
        // party member index.
        short targetType = currentScene.grid[scriptIndex][1];
        short targetIdx = currentScene.grid[scriptIndex][2];
        String playerName = null;
        // Types 0 to 4 and 15 read as a gain and types 13 and 14 as a loss. Types 5 to 12 instead
        // start with the name of party member targetIdx, who receives the stat or skill.
        if (targetType > 4 && targetType != 15) {
            if (targetType == 13 || targetType == 14) {
                playerName = "失去";
            } else {
                playerName = ((PlayerState) party.units[targetIdx]).nameText;
            }
        } else {
            playerName = "获得";
        }

        // Replaces the prefix with the full message; type 5 has no case, so its message is only
        // the member's name.
        switch (targetType) {
            case 0: {// 任务物品
                String text = new StringBuffer().append(playerName).append("任务品：").toString();
                Item item = itemDefs[targetIdx];
                playerName = new StringBuffer().append(text).append(item.label).append("X").append(currentScene.grid[scriptIndex][4]).toString();
                break;
            }
            case 1: {// 药品
                String text = new StringBuffer().append(playerName).append("药品：").toString();
                Item item = itemDefs[targetIdx];
                playerName = new StringBuffer().append(text).append(item.label).append("X").append(currentScene.grid[scriptIndex][4]).toString();
                break;
            }
            case 2: {// 装备
                String text = new StringBuffer().append(playerName).append("装备：").toString();
                Equipment equip = equipDefs[targetIdx];
                playerName = new StringBuffer().append(text).append(equip.label).append("X").append(currentScene.grid[scriptIndex][4]).toString();
                break;
            }
            case 3: {
                String text = new StringBuffer().append(playerName).append("金钱：").toString();
                // Money and experience amounts are stored in hundreds, so an amount of 5 shows as
                // 500.
                int moneyReward = (currentScene.grid[scriptIndex][4] * 100);
                playerName = new StringBuffer().append(text).append(moneyReward).toString();
                break;
            }
            case 4: {
                String text = new StringBuffer().append(playerName).append("经验：").toString();
                int expReward = (currentScene.grid[scriptIndex][4] * 100);
                playerName = new StringBuffer().append(text).append(expReward).toString();
                break;
            }
            case 6: {
                String text = new StringBuffer().append(playerName).append("生命提升：").toString();
                // Stat bonuses are stored in tens. Type 8 with an amount of 3 gives
                // "<name>攻击提升：30".
                int hpBonus = (currentScene.grid[scriptIndex][4] * 10);
                playerName = new StringBuffer().append(text).append(hpBonus).toString();
                break;
            }
            case 7: {
                String text = new StringBuffer().append(playerName).append("魔法提升: ").toString();
                int mpBonus = (currentScene.grid[scriptIndex][4] * 10);
                playerName = new StringBuffer().append(text).append(mpBonus).toString();
                break;
            }
            case 8: {
                String text = new StringBuffer().append(playerName).append("攻击提升：").toString();
                int atkBonus = (currentScene.grid[scriptIndex][4] * 10);
                playerName = new StringBuffer().append(text).append(atkBonus).toString();
                break;
            }
            case 9: {
                String text = new StringBuffer().append(playerName).append("防御提升：").toString();
                int defBonus = (currentScene.grid[scriptIndex][4] * 10);
                playerName = new StringBuffer().append(text).append(defBonus).toString();
                break;
            }
            case 10: {
                String text = new StringBuffer().append(playerName).append("躲避提升：").toString();
                int dodgeBonus = (currentScene.grid[scriptIndex][4] * 10);
                playerName = new StringBuffer().append(text).append(dodgeBonus).toString();
                break;
            }
            case 11: {
                String text = new StringBuffer().append(playerName).append("暴击提升：").toString();
                int critBonus = (currentScene.grid[scriptIndex][4] * 10);
                playerName = new StringBuffer().append(text).append(critBonus).toString();
                break;
            }
            case 12: {
                String text = new StringBuffer().append(playerName).append("习得技能：").toString();
                // The skill is looked up by the amount column, not by targetIdx.
                Monster skill = items[currentScene.grid[scriptIndex][4]];
                playerName = new StringBuffer().append(text).append(skill.name).toString();
                break;
            }
            case 13: {
                String text = new StringBuffer().append(playerName).append(currentScene.grid[scriptIndex][4] * 100).append("金钱").toString();
                playerName = text;
                break;
            }
            case 14: {
                String text = new StringBuffer().append(playerName).append("装备：").toString();
                // Column 2 is the same index as targetIdx, so the lost equipment comes from the
                // same table as type 2.
                Equipment equip = equipDefs[currentScene.grid[scriptIndex][2]];
                playerName = new StringBuffer().append(text).append(equip.label).append("X").append(currentScene.grid[scriptIndex][4]).toString();
                break;
            }
            case 15: {
                String text = new StringBuffer().append(playerName).append("周天丹X").append(currentScene.grid[scriptIndex][4]).toString();
                playerName = text;
            }
        }

        // Full-width band 50 pixels tall ending 30 pixels below center, which is y 100 to 150 on a
        // 240-high screen.
        int panelY = (screenHeight >> 1) + 30;
        graphics.setClip(0, panelY - 50, screenWidth, 50);
        for (int i = panelY - 50; i < panelY; i += backgroundImage.getHeight()) {
            graphics.drawImage(backgroundImage, 0, i, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Draws corner pieces top-left, bottom-left, top-right and bottom-right, with the right
        // ones 27 pixels in and the bottom ones 22 pixels above the band bottom.
        drawIcon(graphics, 0, panelY - 50, 0);
        drawIcon(graphics, 0, panelY - 22, 2);
        drawIcon(graphics, screenWidth - 27, panelY - 50, 1);
        drawIcon(graphics, screenWidth - 27, panelY - 22, 3);
        int arrowHeight = arrowImage.getHeight();
        graphics.setColor(0x5a4627);
        // Two-pixel top and bottom bars run between the corner pieces, and short vertical stubs
        // join the corners on each edge.
        graphics.fillRect(arrowImage.getWidth() - 5, panelY - 50, screenWidth - 45, 2);
        graphics.fillRect(arrowImage.getWidth() - 5, panelY - 2, screenWidth - 45, 2);
        graphics.fillRect(0, panelY - 50 + arrowHeight, 2, 6);
        graphics.fillRect(screenWidth - 1, panelY - 50 + arrowHeight, 2, 6);

        graphics.setColor(0xffff00);
        int textY = panelY - 42;
        scrollOffset = (short) playerName.length();

        // Breaks the first charIndex characters into lines of charsPerLine, centering the last
        // partial line. With 40 characters, 18 per line and charWidth 12, the lines are 0-18 and
        // 18-36 at x 15, then 36-40 centered at 160 - 24 = 136.
        for (int start = 0; start < charIndex; start += charsPerLine) {
            if (charIndex < start + charsPerLine) {
                int lineLen = charIndex - start;
                int textX = 15;
                if (lineLen != 0) {
                    textX = (screenWidth >> 1) - (lineLen * charWidth >> 1);
                }
                graphics.drawString(playerName.substring(start, charIndex), textX, textY, 0);
            } else {
                graphics.drawString(playerName.substring(start, start + charsPerLine), 15, textY, 0);
            }
            textY += lineHeight;
        }
        // Reveals the whole message at once: the first frame shows only what charIndex already
        // covered, and every later frame shows all of it.
        if (charIndex < playerName.length()) {
            charIndex = (short) playerName.length();
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Drawn after the reward text so the quest band overlays it, in the same inset position as
        // the task banner.
        if (isQuestPanelOpen) {
            Snapshot questSnapshot = (Snapshot) cacheList.elements[mateIndex];

            int questPanelY = (screenHeight >> 1) + 20;
            graphics.setClip(20, questPanelY - 50, screenWidth - 40, 50);
            for (int i = questPanelY - 50; i < questPanelY; i += backgroundImage.getHeight()) {
                graphics.drawImage(backgroundImage, 20, i, 0);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xffff00);
            graphics.drawRect(20, questPanelY - 50, screenWidth - 40, 50);

            // Progress is capped at the target in data[0] and then reported as finished. Otherwise
            // it shows "text：mode/target", for example 3/10.
            if (questSnapshot.mode >= questSnapshot.data[0]) {
                questSnapshot.mode = questSnapshot.data[0];
                String text = new StringBuffer().append("已完成").append(itemDefs[targetIdx].label).append("收集").toString();
                drawOutlinedTextAnchored(graphics, text, screenWidth >> 1, questPanelY - 35, 0xffff00, 0xcc8f33, 17);
            } else {
                String text = new StringBuffer().append(questSnapshot.text).append("：").append(questSnapshot.mode).append("/").append(questSnapshot.data[0]).toString();
                drawOutlinedTextAnchored(graphics, text, screenWidth >> 1, questPanelY - 35, 0xffff00, 0xcc8f33, 17);
            }
        }
    }

    /** 对话框：说话者名字、头像与分色显示的对话文本 */
    private void drawDialogBox(Graphics graphics, String text, short speakerType, short position, short speakerId, short showSpeaker) {
        // Two text lines plus 20 pixels of padding; a lineHeight of 16 gives a box 52 pixels tall
        // at the bottom of the screen.
        int boxHeight = 2 * lineHeight + 20;
        graphics.setClip(0, screenHeight - boxHeight, screenWidth, boxHeight);
        for (int i = screenHeight - boxHeight; i < screenHeight; i += backgroundImage.getHeight()) {
            graphics.drawImage(backgroundImage, 0, i, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Speaker types below 6 get a portrait and a name plate. Position 0 places them on the
        // left, position 1 mirrors them from the right edge, and any other position draws neither.
        // Higher types get only a name plate at the left.
        if (speakerType < 6) {
            if (position == 0) {
                int lineWidth = statusText.length() * charWidth + 10;
                // Places the name plate just right of the portrait, using layer2[0][2] minus
                // layer2[0][0].
                int boxX = -activeDialog.layer2[0][0] + activeDialog.layer2[0][2];
                int boxY = screenHeight - boxHeight - lineHeight - 10;
                drawImageRegion(graphics, backgroundImage, 0, 0, lineWidth, lineHeight + 10, 0, boxX, boxY, 0);
                graphics.setColor(0x5a4627);
                graphics.drawRoundRect(boxX, boxY, lineWidth, lineHeight + 10, 5, 5);
                drawOutlinedText(graphics, statusText, boxX + 5, boxY + 5, 0xffff00, 0xcc8f33);
                // The portrait's bottom sits on the top edge of the box because its y is
                // screenHeight minus its height minus boxHeight.
                drawAnimatedSprite(graphics, speakerId, -activeDialog.layer2[0][0], screenHeight - activeDialog.layer2[0][3] - boxHeight, false);
            } else if (position == 1) {
                int lineWidth = statusText.length() * charWidth + 10;
                int boxX = screenWidth - (-activeDialog.layer2[0][0] + activeDialog.layer2[0][2]) - lineWidth;
                int boxY = screenHeight - boxHeight - lineHeight - 10;
                drawImageRegion(graphics, backgroundImage, 0, 0, lineWidth, lineHeight + 10, 0, boxX, boxY, 0);
                graphics.setColor(0x5a4627);
                graphics.drawRoundRect(boxX, boxY, lineWidth, lineHeight + 10, 5, 5);
                drawOutlinedText(graphics, statusText, boxX + 5, boxY + 5, 0xffff00, 0xcc8f33);
                drawAnimatedSprite(graphics, speakerId, screenWidth + activeDialog.layer2[0][0], screenHeight - activeDialog.layer2[0][3] - boxHeight, true);
            }
        } else {
            int nameWidth = statusText.length() * charWidth + 10;
            int boxX = 0;
            int boxY = screenHeight - boxHeight - lineHeight - 10;
            graphics.setColor(0);
            drawImageRegion(graphics, backgroundImage, 0, 0, nameWidth, lineHeight + 10, 0, 0, boxY, 0);
            graphics.setColor(0x5a4627);
            graphics.drawRoundRect(0, boxY, nameWidth, lineHeight + 10, 5, 5);
            drawOutlinedText(graphics, statusText, 5, boxY + 5, 0xffff00, 0xcc8f33);
        }

        graphics.setColor(0x5a4627);
        graphics.fillRect(0, screenHeight - boxHeight, screenWidth, 2);
        graphics.fillRect(0, screenHeight - 2, screenWidth, 2);
        graphics.fillRect(0, screenHeight - boxHeight, 2, boxHeight);
        graphics.fillRect(screenWidth - 2, screenHeight - boxHeight, 2, boxHeight);
        drawIcon(graphics, 0, screenHeight - boxHeight, 0);
        drawIcon(graphics, 0, screenHeight - 22, 2);
        drawIcon(graphics, screenWidth - 27, screenHeight - boxHeight, 1);
        drawIcon(graphics, screenWidth - 27, screenHeight - 22, 3);
        // Column 2 of the script row selects this sentence's color ranges, stored as triples
        // (start, end, palette index).
        short dialogIndex = currentScene.grid[scriptIndex][2];
        int lineX = 18;
        int lineY = screenHeight - boxHeight + 10;
        int wrapFlag2 = 1;
        int wrapTarget = 0;
        int wrapEnd = 0;
        // Only two lines are shown. wrapStart is the first character of the second visible line,
        // and wrapEnd2 is where that line ends.
        int wrapStart = scrollPos2 + charsPerLine;
        int wrapEnd2 = wrapStart + charsPerLine;
        // Walks the color ranges in order, drawing each span in its palette color. showSpeaker
        // acts as the end index of the revealed text, and drawing stops at the first range that
        // reaches it.
        short colorRangeCount = (short) colorRanges[dialogIndex].length;
        for (int i = 0; i < colorRangeCount; i += 3) {
            short rangeStart = colorRanges[dialogIndex][i];
            short rangeEnd = colorRanges[dialogIndex][i + 1];
            // Ranges that start above the visible window are clipped to scrollPos2; ranges ending
            // before it are skipped below.
            if (rangeStart < scrollPos2) {
                rangeStart = scrollPos2;
            }
            if (rangeEnd >= scrollPos2) {
                // This range holds the reveal limit, so it is drawn only up to showSpeaker and the
                // method returns, leaving later ranges unrevealed.
                if (rangeEnd >= showSpeaker) {
                    graphics.setColor(palette[colorRanges[dialogIndex][i + 2]]);
                    if (rangeStart < wrapStart && rangeEnd >= wrapStart && wrapStart >= showSpeaker) {
                        graphics.drawString(text.substring(rangeStart, showSpeaker), lineX, lineY, 0);
                    } else if (rangeStart >= wrapStart) {
                        if (rangeEnd >= wrapEnd2 && wrapEnd2 >= showSpeaker) {
                            graphics.drawString(text.substring(rangeStart, showSpeaker), lineX, lineY, 0);
                        } else {
                            graphics.drawString(text.substring(rangeStart, showSpeaker), lineX, lineY, 0);
                            lineX += (rangeEnd - rangeStart) * charWidth;
                        }
                    } else if (rangeEnd < wrapStart) {
                        graphics.drawString(text.substring(rangeStart, showSpeaker), lineX, lineY, 0);
                        lineX += (rangeEnd - rangeStart) * charWidth;
                    }
                    // If the partly revealed range crosses the line break, its first part stays on
                    // line one and the rest moves to x 18 on the next line.
                    if (rangeStart < wrapStart && rangeEnd >= wrapStart && rangeEnd >= showSpeaker && wrapStart <= showSpeaker) {
                        graphics.drawString(text.substring(rangeStart, wrapStart), lineX, lineY, 0);
                        lineY += lineHeight;
                        graphics.drawString(text.substring(wrapStart, showSpeaker), 18, lineY, 0);
                        return;
                    }
                    return;
                } else if (showSpeaker >= rangeEnd) {
                    graphics.setColor(palette[colorRanges[dialogIndex][i + 2]]);
                    // With 18 characters per line and scrollPos2 0, a range 10..25 draws 10..18,
                    // moves to line two at x 18, then the block below draws 18..25 and advances
                    // lineX by 7 characters.
                    if (rangeStart < wrapStart && rangeEnd >= wrapStart) {
                        graphics.drawString(text.substring(rangeStart, wrapStart), lineX, lineY, 0);
                        if (wrapFlag2 != 0) {
                            lineX = 18;
                            lineY += lineHeight;
                            wrapFlag2 = 0;
                        } else {
                            lineX += (wrapStart - rangeStart) * charWidth;
                        }
                    } else if (rangeStart >= wrapStart) {
                        if (rangeEnd >= wrapEnd2) {
                            graphics.drawString(text.substring(rangeStart, wrapEnd2), lineX, lineY, 0);
                        } else {
                            graphics.drawString(text.substring(rangeStart, rangeEnd), lineX, lineY, 0);
                            lineX += (rangeEnd - rangeStart) * charWidth;
                        }
                    }
                    if (rangeEnd < wrapStart) {
                        graphics.drawString(text.substring(rangeStart, rangeEnd), lineX, lineY, 0);
                        lineX += (rangeEnd - rangeStart) * charWidth;
                    }
                    if (rangeStart < wrapStart && rangeEnd >= wrapStart) {
                        graphics.drawString(text.substring(wrapStart, rangeEnd), lineX, lineY, 0);
                        lineX += (rangeEnd - wrapStart) * charWidth;
                    }
                }
            }
        }
    }

    /**
     * Plays a sprite from layer3 pairs of (duration, frame), with isLeft passed on to drawSprite.
     * The pair list {2,5,1,6} shows frame 5 for two calls and frame 6 for one, then repeats. The
     * frame counters are shared, so switching sprites continues from the current counts.
     */
    private void drawAnimatedSprite(Graphics graphics, short spriteIndex, int x, int y, boolean isLeft) {
        short frameCount = (short) (activeDialog.layer3[spriteIndex].length >> 1);
        if (spriteIndex < activeDialog.layer3.length) {
            if (animX >= frameCount) {
                animX = 0;
            }
            if (animX < frameCount) {
                animY = (byte) activeDialog.layer3[spriteIndex][animX << 1];
                drawSprite(graphics, activeDialog, activeDialog.layer3[spriteIndex][(animX << 1) + 1], x, y, isLeft, 0);
                if (animSpeed < animY) {
                    animSpeed++;
                } else {
                    animSpeed = 1;
                    animX++;
                }
            }
        }
    }

    /** 全屏文本页 */
    private void drawTextPage(Graphics graphics, String string2, short que, short pos, short max) {
        // Fills the whole screen with the tiled background and frames it with edge bars and corner
        // pieces.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < screenHeight; i += backgroundImage.getHeight()) {
            graphics.drawImage(backgroundImage, 0, i, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int textY = 80;
        // Speaker types below 6 get the first portrait centered horizontally, pushing the text
        // down by its height. Without a portrait, text starts at y 130.
        if (que < 6) {
            short spriteIndex = 0;
            textY += activeDialog.layer2[spriteIndex][3];
            drawAnimatedSprite(graphics, spriteIndex, screenWidth >> 1, textY, false);
        }
        textY += 50;
        graphics.setColor(0x5a4627);
        graphics.fillRect(0, 0, screenWidth, 2);
        graphics.fillRect(0, screenHeight - 2, screenWidth, 2);
        graphics.fillRect(0, 0, 2, screenHeight);
        graphics.fillRect(screenWidth - 2, 0, 2, screenHeight);
        drawIcon(graphics, 0, 0, 0);
        drawIcon(graphics, 0, screenHeight - 22, 2);
        drawIcon(graphics, screenWidth - 27, 0, 1);
        drawIcon(graphics, screenWidth - 27, screenHeight - 22, 3);
        // Draws from scrollPos2 through max in lines of charsPerLine, centering the last partial
        // line. When max falls on a line boundary, the final pass draws an empty string.
        for (int start = scrollPos2; start <= max; start += charsPerLine) {
            if (max < start + charsPerLine) {
                int lineLen = max - start;
                int textX = 18;
                if (lineLen != 0) {
                    textX = (screenWidth >> 1) - (lineLen * charWidth >> 1);
                }
                drawOutlinedText(graphics, string2.substring(start, max), textX, textY, 0xffff00, 0xcc8f33);
            } else {
                drawOutlinedText(graphics, string2.substring(start, start + charsPerLine), 18, textY, 0xffff00, 0xcc8f33);
            }
            textY += lineHeight;
            // When the next line would pass the bottom, later lines restart at y 10, and
            // scrollPos2 moves to the line just drawn so the next frame begins there.
            if (textY > screenHeight - lineHeight) {
                textY = 10;
                scrollPos2 = (short) start;
            }
        }
    }

    /** 全屏滚动文本 */
    private void drawScrollText(Graphics graphics, String string2, int colorIndex, int p3) {
        // Clears the screen to black; text then starts at fallSpeed, so changing that value moves
        // the whole block.
        graphics.setColor(0);
        int textY = fallSpeed;
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The overlay is aligned to the bottom of the screen and drawn twice: once through
        // drawImageRegion with argument 2 at x 0, and once at x 160.
        if (backgroundImage2 != null) {
            int imageHeight = backgroundImage2.getHeight();
            int startY = screenHeight - imageHeight;
            drawImageRegion(graphics, backgroundImage2, 0, 0, backgroundImage2.getWidth(), imageHeight, 2, 0, startY, 0);
            drawImageAt(graphics, backgroundImage2, 160, startY, 0);
        }
        drawIcon(graphics, 0, 0, 0);
        drawIcon(graphics, 0, screenHeight - arrowImage.getHeight(), 2);
        drawIcon(graphics, screenWidth - 27, 0, 1);
        drawIcon(graphics, screenWidth - 27, screenHeight - arrowImage.getHeight(), 3);
        graphics.setColor(0x5a4627);
        int imgHeight = arrowImage.getHeight();
        int imgWidth = arrowImage.getWidth();
        graphics.fillRect(imgWidth - 5, 0, screenWidth - 45, 2);
        graphics.fillRect(imgWidth - 5, screenHeight - 2, screenWidth - 45, 2);
        graphics.fillRect(0, imgHeight - 5, 2, screenHeight - imgHeight + 5);
        graphics.fillRect(screenWidth - 1, imgHeight - 5, 2, screenHeight - imgHeight + 5);
        // Plain text uses palette[colorIndex] unless subState is 19.
        if (subState == 19) {
            graphics.setColor(0x181818);
        } else {
            graphics.setColor(palette[colorIndex]);
        }
        // Line breaking and page restarts work as in drawTextPage, with p3 as the end index.
        for (int start = scrollPos2; start <= p3; start += charsPerLine) {
            if (p3 < start + charsPerLine) {
                int lineLen = p3 - start;
                int textX = 18;
                if (lineLen != 0) {
                    textX = (screenWidth >> 1) - (lineLen * charWidth >> 1);
                }
                // Text is outlined in yellow when subState is 19 or an overlay image is present;
                // otherwise it is plain text in the color set above.
                if (subState == 19 || backgroundImage2 != null) {
                    drawOutlinedText(graphics, string2.substring(start, p3), textX, textY, 0xffff00, 0xcc8f33);
                } else {
                    graphics.drawString(string2.substring(start, p3), textX, textY, 0);
                }
            } else if (subState == 19 || backgroundImage2 != null) {
                drawOutlinedText(graphics, string2.substring(start, start + charsPerLine), 18, textY, 0xffff00, 0xcc8f33);
            } else {
                graphics.drawString(string2.substring(start, start + charsPerLine), 18, textY, 0);
            }
            textY += lineHeight;
            if (textY > screenHeight - lineHeight) {
                textY = 10;
                scrollPos2 = (short) start;
            }
        }
        drawLeftSoftKey(graphics);
    }

    /** 分阶段加载，每次调用执行一步 */
    private void runLoadStep(Graphics graphics) {
        // Progress is drawn before the step runs. With loadOffset 2 and phase 3, it shows 5 of 8.
        drawProgress(graphics, phase + loadOffset, 6 + loadOffset);
        // Every case sets the next phase before doing its work, so an early return still moves
        // loading on. Steps run in phase order 0, 1, 2, 3, 4, 5, whatever the order of the cases
        // in the source.
        switch (phase) {
            case 0:// 加载名称
                phase = 1;
                // The resource holds a short count followed by that many UTF strings.
                DataInputStream dataStream = new DataInputStream("".getClass().getResourceAsStream("/p.bin"));
                try {
                    short count = dataStream.readShort();
                    System.out.println("PR:" + count);
                    menuLabels = new String[count];
                    for (int i = 0; i < count; i++) {
                        menuLabels[i] = dataStream.readUTF();
                    }
                    dataStream.close();
                } catch (IOException ex) {
                    return;
                }
                break;

            case 5:// 播放音乐
                // The last step wraps the phase back to 0, then collects garbage and pauses
                // briefly.
                phase = 0;
                if (autoSave && soundPlayer.currentTrack != currentMusicId) {
                    soundPlayer.playMidi(currentMusicId);
                }
                System.gc();
                waitMillis(20L);
                break;
            case 1:// 加载角色资料
                phase = 2;
                // The stream returned by loadActorData is passed straight to loadMapObjects, so
                // the two must agree on the data layout.
                DataInputStream actorStream = loadActorData();
                loadMapObjects(actorStream);
                break;
            case 2:// 加载地图
                phase = 3;
                // The old map is released and collected, with a short pause, before the new map is
                // created.
                if (tileMap != null) {
                    tileMap.unload();
                }
                tileMap = null;
                System.gc();
                waitMillis(50L);
                tileMap = new TileMap();
                tileMap.load(new StringBuffer().append("/m").append(actorId).append("-RLE.map").toString());
                tileMap.mapName = actorName;

                // Text loads right after the new map, in the same step.
                loadText();
                break;
            case 3:
                phase = 4;
                // Scripts load in their own step, before the scene is refreshed in step 4.
                loadScripts();
                break;
            case 4:
                phase = 5;
                // The last working step before music playback and the wrap back to phase 0.
                refreshScene();
                break;
        }
    }
}
