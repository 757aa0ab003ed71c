/*
 * Draws the game's full-screen menu panels: a task list with main and side tabs, task detail and
 * task-failed pages, a team panel and a member status page. Every page starts with drawBackground,
 * which frames the panel at panelX/panelY sized panelWidth × panelHeight, then places text and
 * icons through shared helpers. Each section narrows the clip for its own strip and then restores
 * it to screenWidth × screenHeight, so later drawing is not cut off. Cursors, visible-window
 * bounds and scroll offsets live in fields that the draw methods read, and the scroll fields also
 * change inside the draw calls, so each repaint can move the view.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Every method resets the clip to 0, 0, screenWidth, screenHeight after a clipped section, so
     * these must match the display or later drawing is cut off.
     */
    public static short screenWidth = 320;
    public static short screenHeight = 240;
    private byte subState = 0;
    private short scrollOffset = 0;
    private static byte difficulty2 = 2;
    /**
     * Pixel width of one character and height of one text line; wrapping divides by charWidth and
     * drawVerticalStripes steps by lineHeight + 10, so both must be set, charWidth non-zero,
     * before any panel is drawn.
     */
    public static byte charWidth = 0;
    public static byte lineHeight = 0;
    /**
     * Main tasks listed in tab 0 of drawTaskList; elements are cast to Snapshot.
     */
    private ObjectList activeList = null;
    /**
     * Side tasks listed in tab 1 of drawTaskList, also cast to Snapshot.
     */
    private ObjectList backRow = null;
    /**
     * Task shown by drawTaskFailed; it must be non-null whenever that page is drawn.
     */
    private Snapshot currentTask = null;

    private boolean loaded = false;
    private byte subState2 = 0;
    public Entity[] entities = null;
    /**
     * Its unitList holds Unit objects indexed by countAdjust, firstHeroIndex and listCount in the
     * team and status pages.
     */
    private StageLoader party = null;
    /**
     * Indexed by drawBackground as 0 top corner, 3 side border, 4 bottom corner, 5 bottom strip
     * and 6 top strip; drawTaskList uses 1 and 2 as the normal and selected row frames.
     */
    public static Image[] cursorImages = null;
    public static Image arrowImage = null;
    public static Image backgroundImage = null;
    public static Image buttonOnImage = null;
    public static Image buttonOffImage = null;
    private byte menuCursor = 0;
    private byte subCursor = 0;
    private byte aiState = 0;
    /**
     * Half-open slice [bagWindowStart, bagWindowEnd) of activeList drawn in tab 0; aiState is the
     * selected index within activeList.
     */
    private byte bagWindowStart = 0;
    private byte bagWindowEnd = 0;
    /**
     * Selected index in backRow for tab 1; deathTimer and backScroll bound its half-open visible
     * slice.
     */
    private byte actionIndex = 0;
    private byte deathTimer = 0;
    private byte backScroll = 0;
    /**
     * Index of the selected unit in party.unitList; firstHeroIndex and listCount bound the heroes
     * drawn in the portrait strip.
     */
    private byte countAdjust = 0;
    private byte firstHeroIndex = 0;
    private byte listCount = 0;
    private Image[] arrowImages = null;
    private Image menuImage = null;
    /**
     * Pixel scroll of the team description; drawTeamPanel sets it back to -3 when the text fits
     * and restarts it at -30 after scrolling past the end.
     */
    private short scrollOffset2 = -3;
    int panelWidth = 176;       // 面板宽
    int panelHeight = 240;      // 边框高
    int panelX = 0; // 对齐左边角位置x
    int panelY = 0;// 对齐顶边角位置y
    int centerX = 0; // 面板的水平中心
    /**
     * 0 draws the main-task tab and 1 the side-task tab; any other value leaves only the frame,
     * title and soft keys.
     */
    private byte listMode = 0;
    /**
     * Vertical text scroll shared by drawTaskFailed and drawTaskDetail; it moves in steps of 10,
     * and the upward step runs only while it is negative.
     */
    private int scrollY = 0;
    /**
     * When true, drawTeamPanel overlays errorText in a box at the screen center.
     */
    private boolean actionDone = false;

    private String errorText = "";

    /**
     * Draws the failure page for currentTask: its name, wrapped caption and retry prompt, shifted
     * by scrollY, then soft keys chosen by priority.
     */
    private void drawTaskFailed(Graphics graphics) {
        drawBackground(graphics, true);

        int x = this.panelX;
        int y = this.panelY;
        String caption = currentTask.caption;
        // Characters per wrapped line; with panelWidth 176 and charWidth 12 this is 136 / 12 = 11.
        int w = ((this.panelWidth - 40) / charWidth);
        int lineCount = 0;

        drawOutlinedTextAnchored(graphics, "任务失败", centerX, y + 10, 0xffff00, 0xcc8f33, 17);
        // The text area starts 40 px below the panel top and stops 20 px above its bottom; lines
        // are only shifted by scrollY and the clip hides whatever falls outside.
        graphics.setClip(x, y + 40, panelWidth, panelHeight - 60);

        int yCord = (int) (y + 40 + scrollY);
        graphics.setColor(0xffff00);
        graphics.drawString("任务名称：", x + 15, yCord, 0);
        yCord += lineHeight;
        lineCount++;
        graphics.drawString(currentTask.text, x + 20, yCord, 0);
        yCord += lineHeight;
        lineCount++;
        graphics.drawString("任务说明信息：", x + 15, yCord, 0);
        yCord += lineHeight;
        lineCount++;
        // Cuts the caption into w-character chunks: a 25-character caption with w = 11 yields
        // [0,11), [11,22), [22,25), three lines. w must be positive or i never advances.
        for (int i = 0; i < currentTask.caption.length();) {
            int endIndex;
            if (currentTask.caption.length() < (i + w)) {
                endIndex = currentTask.caption.length();
            } else {
                endIndex = i + w;
            }
            graphics.drawString(caption.substring(i, endIndex), x + 20, yCord, 0);

            yCord += lineHeight;
            i += w;
            lineCount++;
        }
        // Prompt is centered at centerX under the last caption line and is not counted in
        // lineCount.
        graphics.drawString("是否重新做此任务！", centerX, yCord, 17);

        // The upper marker appears only once scrolled; while isActionKey(1) reports true the text
        // moves back 10 px per frame.
        if (scrollY < 0) {
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 5, x + 158, y + 50, 0);
            if (isActionKey(1)) {
                scrollY += 10;
            }
        }
        // Lower limit lets the text scroll until its end reaches the clip bottom: with lineHeight
        // 16 and 15 lines, 240 − 180 = 60, so downward scrolling runs while scrollY > -60. Text
        // that fits gives a positive bound and no lower marker; a bound not divisible by 10 can be
        // passed by up to 9 px.
        if (scrollY > -(lineCount * lineHeight - (panelHeight - 60))) {
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 6, x + 158, y + 180, 0);
            if (isActionKey(6)) {
                scrollY -= 10;
            }
        }

        // Clip is restored before the soft keys so the text clip does not cut them.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Priority 0 gets only the left soft key, priority 1 both, other values none.
        if (currentTask.priority == 0) {
            drawLeftSoftKey(graphics);
        } else if (currentTask.priority == 1) {
            drawLeftSoftKey(graphics);
            drawRightSoftKey(graphics);
        }
    }

    /**
     * Builds a 164 px row frame from one image: the image itself at x, then its 82×20 top-left
     * region at x + 82 with transform value 2.
     */
    private static void drawImageFrame(Graphics graphics, Image image, int x, int y) {
        drawImageAt(graphics, image, x, y, 0);
        drawImageRegion(graphics, image, 0, 0, 82, 20, 2, x + 82, y, 0);
    }

    /**
     * Draws the task list: tab buttons, the visible window of the chosen list with the selected
     * row highlighted, a more-items marker, and both soft keys.
     */
    private void drawTaskList(Graphics graphics) {
        drawBackground(graphics, true);

        int panelLeft = this.panelX;
        int panelTop = this.panelY;
        graphics.setClip(panelLeft, panelTop, this.panelWidth, this.panelHeight);
        drawOutlinedTextAnchored(graphics, "任务", centerX, panelTop + 10, 0xffff00, 0xcc8f33, 17);

        int offset = 0;
        // 绘制类型选择框
        drawImageAt(graphics, menuImage, panelLeft + 15, panelTop + 38, 0);
        drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 2, panelLeft + 143, panelTop + 38, 0);
        // In tab 0 the main button uses buttonOnImage and the bright colors while the side button
        // uses the off look; tab 1 swaps the two.
        if (listMode == 0) {
            String[] labels = new String[] { "主线" };
            drawBox(graphics, buttonOnImage, labels, panelLeft + 39, panelTop + 35, 6, 0, 0x416c9e, 0xffff00, 0);
            labels[0] = "支线";
            drawBox(graphics, buttonOffImage, labels, panelLeft + 90, panelTop + 35, 6, 0, 0x244061, 0xfed8a3, 0);
            // Rows start at panelTop + lineHeight + 45 and sit 23 px apart; slot is an absolute
            // index into activeList, so the window bounds must stay within elements.length.
            for (int slot = bagWindowStart; slot < bagWindowEnd; slot++) {
                Snapshot item = (Snapshot) this.activeList.elements[slot];
                int color;
                if (slot == aiState) {
                    drawImageFrame(graphics, cursorImages[2], panelLeft + 6, (panelTop + (offset + lineHeight + 45)));

                    color = 0xffff00;
                } else {
                    drawImageFrame(graphics, cursorImages[1], panelLeft + 6, (panelTop + (offset + lineHeight + 45)));
                    // Unselected tasks whose paused flag is set get their own text color; the
                    // selected row is always yellow.
                    if (item.paused) {
                        color = 0xf4a460;
                    } else {
                        color = 0xfed8a3;
                    }
                }

                drawOutlinedTextAnchored(graphics, item.text, centerX, (panelTop + ((offset + lineHeight + 45) + 2)),
                        color, 0x142337, 17);
                offset += 23;
            }
            // With more than 5 tasks a marker is drawn below the last row: value 6 while the
            // cursor is not on the last entry, value 5 once it is.
            if (this.activeList != null && this.activeList.elements.length > 5) {
                if (aiState < this.activeList.elements.length - 1) {
                    drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 6, panelLeft + 143,
                            (panelTop + (offset + lineHeight + 45)), 0);
                } else {
                    drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 5, panelLeft + 143,
                            (panelTop + (offset + lineHeight + 45)), 0);
                }
            }
        } else if (listMode == 1) {
            String[] labels = new String[] { "主线" };
            drawBox(graphics, buttonOffImage, labels, panelLeft + 39, panelTop + 35,
                    6, 0, 0x244061, 0xfed8a3, 0);
            labels[0] = "支线";
            drawBox(graphics, buttonOnImage, labels, panelLeft + 90, panelTop + 35,
                    6, 0, 0x416c9e, 0xffff00, 0);
            // Side-task window runs from deathTimer to backScroll with actionIndex as the cursor;
            // these rows have no paused color.
            for (int slot = deathTimer; slot < backScroll; slot++) {
                Snapshot item = (Snapshot) this.backRow.elements[slot];
                int color;
                if (slot == actionIndex) {
                    drawImageFrame(graphics, cursorImages[2], panelLeft + 6, panelTop + offset + lineHeight + 45);
                    color = 0xffff00;
                } else {
                    drawImageFrame(graphics, cursorImages[1], panelLeft + 6, panelTop + offset + lineHeight + 45);
                    color = 0xfed8a3;
                }

                drawOutlinedTextAnchored(graphics, item.text, centerX, panelTop + offset + lineHeight + 45,
                        color, 0x142337, 17);
                offset += 23;
            }
            if (this.backRow != null && this.backRow.elements.length > 5) {
                if (actionIndex < this.backRow.elements.length - 1) {
                    drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 6, panelLeft + 143,
                            (panelTop + (offset + lineHeight + 45)), 0);
                } else {
                    drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 5, panelLeft + 143,
                            (panelTop + (offset + lineHeight + 45)), 0);
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Both soft keys are shown for either tab.
        drawLeftSoftKey(graphics);
        drawRightSoftKey(graphics);
    }

    /**
     * Draws one task's detail page: centered name, wrapped caption, progress when task.data is
     * present and a completion line, scrolled by scrollY with the same bounds as drawTaskFailed.
     */
    private void drawTaskDetail(Graphics graphics, Snapshot task) {
        drawBackground(graphics, true);

        int x = this.panelX;
        int y = this.panelY;
        int w = ((this.panelWidth - 40) / charWidth);
        String title = "";
        // Title comes from priority; any other value leaves the title empty.
        if (task.priority == 0) {
            title = "主线任务";
        } else if (task.priority == 1) {
            title = "支线任务";
        }
        int lineCount = 0;
        drawOutlinedTextAnchored(graphics, title, centerX, y + 10, 0xffff00, 0xcc8f33, 17);

        graphics.setClip(x, y + 40, panelWidth, panelHeight - 60);
        graphics.setColor(0xffff00);
        if (task != null) {
            int yCord = (int) (y + 40 + scrollY);
            // Centers the name from an estimated width of length × charWidth: 5 characters at
            // charWidth 12 with panelWidth 176 start at x + 88 − 30 = x + 58.
            graphics.drawString(task.text, x + (panelWidth >> 1) - (task.text.length() * charWidth) / 2, yCord, 0);
            yCord += lineHeight;
            lineCount++;

            graphics.setColor(0xffffff);
            graphics.drawString("任务说明信息：", x + 15, yCord, 0);
            yCord += lineHeight;
            lineCount++;
            for (int i = 0; i < task.caption.length();) {
                int endIndex;
                if (task.caption.length() < (i + w)) {
                    endIndex = task.caption.length();
                } else {
                    endIndex = i + w;
                }
                graphics.drawString(task.caption.substring(i, endIndex), x + 20, yCord, 0);

                yCord += lineHeight;
                i += w;
                lineCount++;
            }

            // Progress count is task.mode clamped to data[0], and the clamp writes back into
            // task.mode, so drawing changes the task: mode 7 with data[0] 5 becomes mode 5 and
            // shows "5/5".
            if (task.data != null) {
                short count;
                if ((count = (short) task.mode) > task.data[0]) {
                    task.mode = task.data[0];
                    count = (short) task.data[0];
                }
                // Tasks with flags 0x07 show progress out of 1, forced to 1/1 once paused is set.
                if (task.flags == 0x07) {
                    if (task.paused) {
                        count = 1;
                    }
                    graphics.drawString("任务完成度：" + count + "/" + 1, x + 15, yCord, 0);
                } else {
                    graphics.drawString("任务完成度：" + count + "/" + task.data[0], x + 15, yCord, 0);
                }
                yCord += lineHeight;
                lineCount++;
            }
            // Completion line reads yes or no from the paused flag.
            String info = "是否完成:";
            if (task.paused) {
                info = info + "是";
            } else {
                info = info + "否";
            }
            graphics.drawString(info, centerX, yCord, 17);
            // Counted only for the scroll bound; yCord is not advanced after the last line.
            lineCount++;
        }

        if (scrollY < 0) {
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 5, x + 158, y + 50, 0);
            if (isActionKey(1)) {
                scrollY += 10;
            }
        }
        if (scrollY > -(lineCount * lineHeight - (panelHeight - 60))) {
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 6, x + 158, y + 180, 0);
            if (isActionKey(6)) {
                scrollY -= 10;
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Only the right soft key is offered here.
        drawRightSoftKey(graphics);
    }

    /**
     * Frames the panel: tiled fill, four corners, top and bottom strips, and left and right
     * borders, each clipped to its own strip with the clip reset afterward.
     */
    public final void drawBackground(Graphics graphics, boolean drawCorners) {
        int offX = this.panelX;
        int offY = this.panelY;
        int pWidth = this.panelWidth;
        int pHeight = this.panelHeight;

        // 平铺背景
        drawVerticalStripes(graphics, offX, offY, pWidth, pHeight);

        // 顶左角
        graphics.drawImage(cursorImages[0], offX, offY, 0);
        // 顶右角
        drawImageRegion(graphics, cursorImages[0], 0, 0, 85, 32, 2, offX + pWidth - 85, offY, 0);

        // 顶横条，从左到右每 8 像素重复贴一个块
        int startX = offX + 85, endX = offX + pWidth - 85;
        // The top strip is 29 px high between the 85 px corners; for panelWidth 176 it spans only
        // 85 to 91, so one 8 px tile covers it and the clip trims the rest.
        int WList = 29;

        graphics.setClip(startX, offY, endX - startX, (WList));

        for (int x = startX; x < endX; x += 8) {
            graphics.drawImage(cursorImages[6], x, offY, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // 底左角
        graphics.drawImage(cursorImages[4], offX, offY + pHeight - 22, 0);
        // 底右角
        drawImageRegion(graphics, cursorImages[4], 0, 0, 26, 22, 2, offX + pWidth - 26,
                offY + pHeight - 22, 0);

        // 左侧边框
        int borderWidth = 5;
        // Borders run from below the 32 px top corners to above the 22 px bottom corners: 32 to
        // 218 for panelHeight 240.
        int currentY = offY + 32, endY = offY + pHeight - 22;
        graphics.setClip(
                offX,
                currentY,
                borderWidth,
                (endY - currentY)
                );
        graphics.drawImage(cursorImages[3], offX, currentY, 0);

        // 右侧边框
        graphics.setClip(offX + pWidth - borderWidth, currentY, borderWidth, (endY - currentY));
        // The right border reuses the 6×168 border image region with transform value 2.
        drawImageRegion(graphics, cursorImages[3], 0, 0, 6, 168, 2, offX + pWidth - borderWidth,
                currentY, 0);

        // 边框高于一张图时再贴一段
        if (currentY + 168 < endY) {
            // For panelHeight 240, 32 + 168 = 200 < 218, so currentY becomes 194 and the image is
            // drawn at 184; the clip starting at 194 hides its top 10 px so the segments join
            // without a gap.
            currentY += 162;
            graphics.setClip(
                    offX,
                    currentY,
                    borderWidth,
                    (endY - currentY));
            graphics.drawImage(cursorImages[3], offX, (currentY - 10), 0);

            graphics.setClip(
                    offX + pWidth - borderWidth,
                    currentY,
                    borderWidth,
                    (endY - currentY));
            drawImageRegion(graphics, cursorImages[3], 0, 0, 6, 168, 2, offX + pWidth - borderWidth,
                    currentY - 10, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // 底框区域
        int startBX = offX + 26, endBX = offX + pWidth - 26;
        // Bottom strip is 6 px high between the 26 px bottom corners and tiles every 129 px; for
        // panelWidth 176 one tile covers the 124 px gap.
        int boxHeight = 6;
        graphics.setClip(
                startBX,
                offY + pHeight - boxHeight,
                (endBX - startBX),
                boxHeight);
        for (int x = startBX; x < endBX; x += 129) {
            graphics.drawImage(cursorImages[5], x, offY + pHeight - boxHeight, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Tiles backgroundImage down the panel every lineHeight + 10 px, always at screen x 0, clipped
     * to the panel rectangle; the step must be positive for the loop to end.
     */
    private static void drawVerticalStripes(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        int stepY = lineHeight + 10;
        for (int cy = y; cy < y + height; cy += stepY) {
            graphics.drawImage(backgroundImage, 0, cy, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Status page for the unit at countAdjust: its character info plus a strip of hero sprites
     * where the selected one is boxed in white.
     */
    private void drawMemberStatus(Graphics graphics) {
        Unit mem = (Unit) party.unitList.elements[this.countAdjust];
        int x = this.panelX;
        int y = this.panelY;
        drawCharacterInfo(graphics, mem, "状态");

        // Strip start depends on party size: 70, 48 or 30 px in. With three units from panelX 0,
        // heroes sit at 30, 70 and 110 and the right marker at 154.
        if (party.unitList.elements.length == 1) { // 当前只有一个人参战
            x += 70;
        } else if (party.unitList.elements.length == 2) { // 当前只有二个人参战
            x += 48;
        } else {
            x += 30;
        }
        // Left marker sits 25 px before the first hero; the right one 4 px after the last, since x
        // has already advanced 40 past it.
        drawImageAt(graphics, menuImage, x - 25, y + 33, 0);
        for (int i = this.firstHeroIndex; i < listCount; i++) {
            Unit hero = (Unit) party.unitList.elements[i];
            drawImageAt(graphics, hero.sprite2, x, y + 30, 0);
            if (this.countAdjust == i) {
                graphics.setColor(0xffffff);
                graphics.drawRect(x, y + 30, hero.sprite2.getWidth(), hero.sprite2.getHeight());
            }
            x += 40;
        }
        drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 2, x + 4, y + 33, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        drawRightSoftKey(graphics);
    }

    /**
     * Shared character page; the unit must be a PlayerState because accessoryId, mode and level
     * are read through casts, and mode must be a valid index into GameText.attributeNames.
     */
    private void drawCharacterInfo(Graphics graphics, Unit unit, String title) {
        drawBackground(graphics, true);

        int panelX = this.panelX;
        int panelY = this.panelY;
        int panelWidth = this.panelWidth;
        int y = panelY + 10;

        graphics.setClip(panelX, panelY, panelWidth, panelHeight);
        drawOutlinedTextAnchored(graphics, title, centerX, y, 0xffff00, 0xcc8f33, 17);

        drawEffect(graphics, unit.effect, true, this.panelX + 30, this.panelY + 105);

        drawImageAt(graphics, unit.portrait, this.panelX + 50, this.panelY + 52, Sprite.TRANS_NONE);
        int lineY = this.panelY + 70;
        // Label and value pairs are read two at a time by the loop below, so each row needs both
        // entries.
        String[] lines = new String[] {
                "级别", String.valueOf(((PlayerState) unit).accessoryId),
                "属性", GameText.attributeNames[((PlayerState) unit).mode],
                "防御", String.valueOf(unit.defense),
        };
        int lineX = this.panelX + 70;
        int valueX = lineX + 60;

        for (int lineIdx = 0; lineIdx < lines.length; lineIdx += 2) {
            drawImageAt(graphics, arrowImages[0], lineX, lineY, Sprite.TRANS_NONE);
            drawOutlinedText(graphics, lines[lineIdx], lineX + 1, lineY + 2, 0x030101, 0xeeeff4);
            drawOutlinedText(graphics, lines[lineIdx + 1], valueX, lineY + 2, 0xa5ffd6, 0x263955);
            lineY += 20;
        }

        lineX = this.panelX + 9;
        valueX = lineX + 55;
        // Each bar draws the left image, then repeats the 24 px slice starting at x 64 of the same
        // image every 24 px up to clipRight, 5 px inside the right edge; the clip stops the last
        // slice from crossing the border.
        int duration = (lineX + arrowImages[0].getWidth() - 10);
        int clipRight = this.panelX + this.panelWidth - 5;
        graphics.setClip(this.panelX, this.panelY, this.panelWidth - 5, this.panelHeight);
        // 绘制生命
        drawImageAt(graphics, arrowImages[0], lineX, lineY, Sprite.TRANS_NONE);
        for (int i = duration; i < clipRight; i += 24) {
            drawImageRegion(graphics, arrowImages[0], 64, 0, 24, arrowImages[0].getHeight(), Sprite.TRANS_NONE, i,
                    lineY,
                    Sprite.TRANS_NONE);
        }
        drawOutlinedText(graphics, "生命", lineX + 1, lineY + 2, 0x030101, 0xeeeff4);
        drawOutlinedText(graphics, "" + unit.hp + "/" + ((PlayerState) unit).level, valueX, lineY + 2, 0xa5ffd6,
                0x263955);
        lineY += 20;

        // 绘制魔法
        drawImageAt(graphics, arrowImages[0], lineX, lineY, Sprite.TRANS_NONE);
        for (int i = duration; i < clipRight; i += 24) {
            drawImageRegion(graphics, arrowImages[0], 64, 0, 24, arrowImages[0].getHeight(), Sprite.TRANS_NONE, i,
                    lineY,
                    0);
        }
        drawOutlinedText(graphics, "魔法", lineX + 1, lineY + 2, 0x030101, 0xeeeff4);
        drawOutlinedText(graphics, "" + unit.mp + "/" + unit.mpMax, valueX, lineY + 2, 0xa5ffd6, 0x263955);
        lineY += 20;

        // 绘制经验
        graphics.setColor(0x8b2500);

        drawImageAt(graphics, arrowImages[0], lineX, lineY, Sprite.TRANS_NONE);
        for (int i = duration; i < clipRight; i += 24) {
            drawImageRegion(graphics, arrowImages[0], 64, 0, 24, arrowImages[0].getHeight(), Sprite.TRANS_NONE, i,
                    lineY,
                    0);
        }
        drawOutlinedText(graphics, "经验", lineX + 1, lineY + 2, 0x030101, 0xeeeff4);
        // Experience of 100000 or more moves the value 10 px left to make room for the longer
        // text.
        if (unit.exp >= 100000) {
            drawOutlinedText(graphics, "" + unit.exp + "/" + unit.expMax, valueX - 10, lineY + 2, 0xa5ffd6, 0x263955);
        } else {
            drawOutlinedText(graphics, "" + unit.exp + "/" + unit.expMax, valueX, lineY + 2, 0xa5ffd6, 0x263955);
        }
        lineY += 20;
        // 绘制攻击
        drawImageAt(graphics, arrowImages[0], lineX, lineY, Sprite.TRANS_NONE);
        for (int i = duration; i < clipRight; i += 24) {
            drawImageRegion(graphics, arrowImages[0], 64, 0, 24, arrowImages[0].getHeight(), Sprite.TRANS_NONE, i,
                    lineY,
                    0);
        }
        drawOutlinedText(graphics, "攻击", lineX + 1, lineY + 2, 0x030101, 0xeeeff4);
        drawOutlinedText(graphics, "" + unit.attack + "/" + unit.attackMax, valueX, lineY + 2, 0xa5ffd6, 0x263955);

    }

    /**
     * Team page: portrait of the selected unit, an auto-scrolling description, the hero strip with
     * effects and markers, and an optional error box.
     */
    private void drawTeamPanel(Graphics graphics) {
        drawBackground(graphics, true);

        int panelLeft = this.panelX;
        int panelTop = this.panelY;
        int panelWidth = this.panelWidth;
        drawOutlinedTextAnchored(graphics, "队伍", centerX, panelTop + 10, 0xffff00, 0xcc8f33, 17);

        Unit selected = (Unit) party.unitList.elements[this.countAdjust];
        drawImageAt(graphics, selected.portrait, panelLeft + 55, panelTop + 52, 0);

        int textYOffset = 10;
        int listYOffset = 160;
        // Divider at y 160: icons at both edges joined by a 2 px line between them.
        drawIcon(graphics, panelLeft + 3, listYOffset, 0);
        drawIcon(graphics, panelLeft + panelWidth - arrowImage.getWidth() - 3, listYOffset, 1);
        graphics.setColor(0x5a4627);
        graphics.fillRect(panelLeft + arrowImage.getWidth(), listYOffset, panelWidth - (arrowImage.getWidth() << 1), 2);
        listYOffset += textYOffset;
        // With panelTop 0 and panelHeight 240 the description area runs from 170 to the bottom, 70
        // px high; its clip starts 5 px higher.
        int listHeight = panelTop + panelHeight - listYOffset;
        // 绘制介绍界面
        graphics.setClip(panelLeft, listYOffset - textYOffset / 2, panelWidth, listHeight);
        graphics.setColor(0xffff00);
        String desc = selected.description;
        byte lineCount = 0;

        // Shadows the static field and holds characters per line, not pixels.
        int charWidth = (this.panelWidth - 40) / GameCanvas.charWidth;
        for (int i = 0; i < desc.length(); i += charWidth) {
            int endIndex;
            if (i + charWidth < desc.length()) {
                endIndex = i + charWidth;
            } else {
                endIndex = desc.length();
            }
            String line = desc.substring(i, endIndex);
            // Subtracting scrollOffset2 makes a growing offset move the text upward.
            graphics.drawString(line, panelLeft + 20, listYOffset - scrollOffset2 - textYOffset / 2, 0);
            listYOffset += lineHeight;
            lineCount++;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Text taller than the area scrolls 2 px per frame until the offset reaches the full text
        // height, then restarts at -30 so it re-enters from below: 6 lines at lineHeight 16 give
        // 96 > 70, restarting once the offset hits 96. Text that fits stays at -3.
        if (lineCount * lineHeight > listHeight) { // 超过可见区域
            if (scrollOffset2 >= lineCount * lineHeight) {
                scrollOffset2 = -30;
            } else {
                scrollOffset2 += 2;
            }
        } else {
            scrollOffset2 = -3;
        }

        if (party.unitList.elements.length == 1) { // 当前只有一个人参战
            panelLeft += 70;
        } else if (party.unitList.elements.length == 2) { // 当前只有二个人参战
            panelLeft += 48;
        } else {
            panelLeft += 30;
        }

        // The hero strip uses the same start offsets as drawMemberStatus and sits 30 px below the
        // panel top.
        listYOffset = panelTop + 30;
        drawImageAt(graphics, menuImage, panelLeft - 25, panelTop + textYOffset + 23, 0);
        for (int i = this.firstHeroIndex; i < this.listCount; i++) { // 显示参战人物列表
            Unit hero = (Unit) party.unitList.elements[i];
            drawImageAt(graphics, hero.sprite2, panelLeft, listYOffset, 0);

            // Horizontal offset of each hero's effect and markers by party size; with four or more
            // it uses the position within the visible window.
            int xVis = 0;
            if (this.party.unitList.elements.length == 1) { // 当前只有一个人参战
                xVis = 20;
            } else if (this.party.unitList.elements.length == 2) { // 当前只有二个人参战
                xVis = i * 40;
            } else if (this.party.unitList.elements.length == 3) { // 当前只有三个人参战
                xVis = i * 15;
            } else {
                xVis = (i - this.firstHeroIndex) * 15;
            }

            drawEffect(graphics, hero.effect, true, panelLeft + xVis, panelTop + 120);

            // The selected hero gets a white box and a value-5 marker at panelTop + 140; visible
            // heroes get a value-6 marker at panelTop + 65.
            if (this.countAdjust == i) {
                graphics.setColor(0xffffff);
                graphics.drawRect(panelLeft, listYOffset, hero.sprite2.getWidth(), hero.sprite2.getHeight());
                drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 5, panelLeft + xVis - 8, panelTop + 140,
                        Sprite.TRANS_NONE);
            }
            if (hero.visible) {
                drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 6, panelLeft + xVis - 8, panelTop + 65,
                        Sprite.TRANS_NONE);
            }
            panelLeft += 40;
        }

        drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 2, panelLeft + 4, panelTop + textYOffset + 23, 0);

        if (this.actionDone) {
            String[] labels = { errorText };
            // Centers the box on the text width: 6 characters at charWidth 12 give 72 px, pad 46,
            // so the box starts at 160 − 46 = 114 on a 320 px screen, one line plus 5 px above the
            // middle.
            int langCount = errorText.length() * GameCanvas.charWidth;
            int pad = (langCount >> 1) + 10;
            int centerX = (screenWidth >> 1) - pad;
            int centerY = (screenHeight >> 1) - lineHeight - 5;

            drawBox(graphics, buttonOnImage, labels, centerX, centerY, 10, 5, 0x244161, 0xffff00, 0);
        }

        // Both soft keys are drawn last, over the error box.
        drawLeftSoftKey(graphics);
        drawRightSoftKey(graphics);
    }

}
