/*
 * Paints the game's menu screens onto an LCDUI Graphics: an equipment page for one party member,
 * an item-use page, and a shop with a buy/sell chooser, a buy list and a sell list. Every page
 * reads shared fields: the panel rectangle, the party in party.unitList, cursors such as
 * cameraMode and equipCursor, and the static font metrics charWidth and lineHeight. Painting also
 * moves animation state (nameScroll, scrollOffset2, arrowOffset), so each repaint advances
 * scrolling text and bobbing arrows by one step. Equipment stats are laid out by drawEquipStats on
 * both the equipment page and the shop, and clips are narrowed for scrolling areas and reset to
 * the full screen before the soft keys are drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Full-screen size, used both to lay out the shop and as the clip that drawing returns to
     * after each scrolling region.
     */
    public static short screenWidth = 320;
    public static short screenHeight = 240;
    public static int tickCount = 0;
    private static String[] textLines = null;
    /**
     * Characters per wrapped line in the shop's item description box.
     */
    public static byte charsPerLine = 18;
    private byte[] itemCounts = new byte[255];
    private boolean[] switchFlags = new boolean[255];
    /**
     * Font cell size in pixels. Both start at 0 and must be set before painting, because
     * drawItemPage divides by charWidth and every line step adds lineHeight.
     */
    public static byte charWidth = 0;
    public static byte lineHeight = 0;
    private boolean dirty2 = false;
    private byte activeId = 0;
    private byte secondaryId = 0;
    public Unit[] units = null;
    public Item[] itemDefs = null;
    public Equipment[] equipDefs = null;
    private StageLoader party = null;
    public static Image arrowImage = null;
    public static Image backgroundImage = null;
    public static Image buttonOnImage = null;
    public static Image fontImage = null;
    private String[] tabNames = new String[]{"状 态", "装 备", "背 包", "队 伍",
            "任 务", "地 图", "系 统"};
    private byte tabIndex2 = 0;
    private byte menuCursor = 0;
    private byte aiState = 0;
    /**
     * Index into party.unitList of the member whose page is shown; the same member is outlined in
     * the portrait strip.
     */
    private byte cameraMode = 0;
    /**
     * The portrait strip draws party members from firstHeroIndex up to, but not including,
     * listCount.
     */
    private byte firstHeroIndex = 0;
    private byte listCount = 0;
    /**
     * Selected equipment slot, 0 to 4, in the same order as equipLabels and Unit.equipment.
     */
    private byte equipCursor = 0;
    private Image[] arrowImages = null;
    /**
     * Slot names; their order fixes which index of a unit's equipment array each row shows.
     */
    private String[] equipLabels = new String[]{"武器", "头盔", "盔甲", "饰品", "护腿"};
    private Image[] icons = null;
    private Image menuImage = null;
    /**
     * On the sell page these pick the list: bagPageA shows the medicine list, otherwise
     * confirmFlag shows the equipment list. If both are false, neither tab nor list is drawn.
     */
    private boolean bagPageA = true;
    private boolean confirmFlag = false;
    /**
     * Index into Unit.skillList of the item being used; drawItemPage reads it directly, so it must
     * be set to a valid index before that page is painted.
     */
    private byte selectedItem = -1;
    /**
     * When set, the item page overlays a success box.
     */
    private boolean confirmed = false;
    /**
     * Vertical scroll shared by the description areas; text is drawn at y minus this value, so
     * negative values push text down and hold it still briefly before it starts rising.
     */
    private short scrollOffset2 = -3;
    /**
     * gold is shown on both shop pages; costTotal is the buy total and bonus the sell income shown
     * in the cost boxes.
     */
    public int gold = 0;
    private int costTotal = 0;
    private int bonus = 0;
    private SceneView menuState = null;
    /**
     * Rectangle of the side panel used by the equipment and item pages; centerX is the x that
     * titles are anchored to.
     */
    int panelWidth = 176;
    int panelHeight = 240;
    int panelX = 0;
    int panelY = 0;
    int centerX = 0;
    /**
     * Horizontal scroll, in pixels, of the selected equipment name. It is one field for all slots,
     * and only the cursor's slot advances it.
     */
    private byte nameScroll = 0;
    private Image highlightImage = null;
    /**
     * Bobbing offset for the shop arrows, cycling 0 to 5 once per shop frame.
     */
    private byte arrowOffset = 0;
    /**
     * Shop title, centred by its length times charWidth.
     */
    private String scriptText = "";
    /**
     * Highlighted index into entryKinds on the buy page; -1 marks the list as not yet set up, and
     * the first buy frame resets it to 0.
     */
    private byte scrollPos = -1;
    /**
     * Loop bounds over entryKinds for the buy rows; rowCount is capped at 10 array slots, which is
     * five entries.
     */
    private byte firstRow = 0;
    private byte rowCount = 0;
    /**
     * Buy list as kind/index pairs, with entryCounts indexed by the same position holding the
     * amount chosen for each row.
     */
    private byte[] entryKinds = null;
    private byte[] entryCounts = null;
    /**
     * Shop page: 0 is the buy/sell chooser, 1 the buy list, 2 the sell list.
     */
    private byte shopPage = 0;
    /**
     * On the chooser, 0 highlights buy and 1 highlights sell.
     */
    private byte tradeMode = 0;
    /**
     * When set, a message box is drawn over the buy or sell list.
     */
    private boolean inShopPreview = false;

    /**
     * Draws the equipment page: the member's sprite and portrait, five slot rows with a cursor
     * arrow, stats for the slot under the cursor, and the party portrait strip.
     */
    private void drawEquipPage(Graphics graphics) {
        drawBackground(graphics, true);
        int startX = this.panelX;
        int startY = this.panelY;
        int width = this.panelWidth;
        graphics.setClip(startX, startY, width, this.panelHeight);
        drawOutlinedTextAnchored(graphics, "装备", this.centerX, startY + 10, 0xFFFF00,
                0xCC8F33, 17);

        // The member is chosen by cameraMode; the element is cast to Unit, so the list must hold
        // units.
        Unit unitObj = (Unit) this.party.unitList.elements[this.cameraMode];
        drawEffect(graphics, unitObj.sprite, true,
                startX + 30, startY + 115);
        drawImageAt(graphics, unitObj.portrait, startX + 55, startY + 52, 0);

        // Rows are 20 px apart; the slot under the cursor gets arrowImages[1] and the others
        // arrowImages[0].
        for (int i = 0; i < 5; i++) {
            if (i == this.equipCursor) {
                drawImageAt(graphics, arrowImages[1], startX + 70,
                        startY + 70 + (i * 20), 0);
            } else {
                drawImageAt(graphics, arrowImages[0], startX + 70,
                        startY + 70 + (i * 20), 0);
            }
            drawOutlinedText(graphics, equipLabels[i], startX + 71,
                    startY + 72 + (i * 20), 0x00030101, 0x00F7EFED);
            graphics.setColor(0x00F4A460);
            // Empty slots get only the arrow and label, with no name.
            if (unitObj.equipment[i] != null) {
                Equipment equip = unitObj.equipment[i];
                // Narrowing the clip to three characters wide cuts long names at the slot edge;
                // the panel clip is restored after each name so later rows and the stats area are
                // not cut.
                graphics.setClip(startX + 117,
                        startY + 72 + (i * 20), charWidth * 3, lineHeight);
                if (i == this.equipCursor) {
                    String label = equip.label;
                    // names longer than the slot scroll sideways inside the clip
                    if (label.length() > 2) {
                        drawOutlinedText(graphics, label,
                                (startX + 117) - this.nameScroll,
                                startY + 72 + (i * 20), 0x00A5FFD6, 0x00263955);
                        // The name moves 5 px left per frame. Once the offset reaches the text's
                        // pixel width, it jumps to minus that width so the name re-enters from the
                        // right. Example: 4 characters at charWidth 12 gives 48 px; the offset
                        // steps 0, 5, … 45, 50, then becomes -48.
                        int labelPixelW = label.length() * charWidth;
                        this.nameScroll += 5;
                        if (this.nameScroll >= labelPixelW) {
                            this.nameScroll = (byte) (-labelPixelW);
                        }
                    } else {
                        drawOutlinedText(graphics, label, startX + 117,
                                startY + 72 + (i * 20), 0x00A5FFD6,
                                0x00263955);
                    }
                } else {
                    drawOutlinedText(graphics, unitObj.equipment[i].label,
                            startX + 117, startY + 72 + (i * 20), 0x00A5FFD6,
                            0x00263955);
                }
                graphics.setClip(startX, startY, width, this.panelHeight);
            }
        }

        // The cursor slot may be empty; the stats block is drawn only when it holds equipment.
        Equipment selectedEquip = unitObj.equipment[this.equipCursor];
        drawIcon(graphics, startX + 3, 170, 0);
        drawIcon(graphics, ((startX + this.panelWidth)
                - arrowImage.getWidth()) - 3, 170, 1);
        graphics.setColor(0x005A4627);
        graphics.fillRect(startX + arrowImage.getWidth(), 170,
                this.panelWidth - (arrowImage.getWidth() << 1), 2);

        // Height of the stats area below the divider at y 170; with panelY 0 and panelHeight 240
        // it is 60 px.
        int descY = (startY + this.panelHeight) - 180;
        graphics.setClip(startX, 170, this.panelWidth, descY);
        if (selectedEquip != null) {
            drawEquipStats(graphics, selectedEquip, startX, 180, descY);
        }

        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The strip start moves right by party size (70 px for one member, 48 for two, 30
        // otherwise), and each portrait takes 40 px, so small parties sit nearer the middle.
        startX = this.panelX;
        int partyCount = this.party.unitList.elements.length;
        if (partyCount == 1) {
            startX += 70;
        } else if (partyCount == 2) {
            startX += 48;
        } else {
            startX += 30;
        }

        // menuImage frames the strip: once plainly before the first portrait, and once through
        // drawImageRegion with transform 2 after the last.
        drawImageAt(graphics, this.menuImage, startX - 25, startY + 33, 0);
        Unit entry = null;
        for (int i = this.firstHeroIndex; i < this.listCount; i++) {
            entry = (Unit) this.party.unitList.elements[i];
            drawImageAt(graphics, entry.sprite2, startX, startY + 30, 0);
            // The shown member's portrait gets a white outline the size of its sprite.
            if (this.cameraMode == i) {
                graphics.setColor(0x00FFFFFF);
                graphics.drawRect(startX, startY + 30,
                        entry.sprite2.getWidth(), entry.sprite2.getHeight());
            }
            startX += 40;
        }
        drawImageRegion(graphics, this.menuImage, 0, 0, 19, 13, 2,
                startX + 4, startY + 33, 0);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawLeftSoftKey(graphics);
        drawRightSoftKey(graphics);
    }

    /**
     * Lays out equipment stats as up to four lines of paired values (attack/evade, critical/hp,
     * magic/defense, agility/reduction). Each line starts at startY and moves down by lineHeight,
     * and it also updates the shared scrollOffset2.
     */
    private void drawEquipStats(Graphics graphics, Equipment equip, int startX, int startY, int height) {
        this.scrollOffset2 = 0;
        int visibleLines = 0;
        graphics.setColor(0x00FFFF00);
        String buffer = "";
        // Only positive stats are listed. The second stat of a pair gets leading spaces only when
        // the first was printed: attack 5 with evade 3 gives "攻击+5     躲避+3", while attack 0 with
        // evade 3 gives just "躲避+3".
        if (equip.attack > 0) {
            buffer = buffer + "攻击+" + equip.attack;
        }
        if (equip.evade > 0) {
            if (buffer.equals("")) {
                buffer = buffer + "躲避+" + equip.evade;
            } else {
                buffer = buffer + "     躲避+" + equip.evade;
            }
        }
        // A pair with nothing positive is skipped and y does not advance, so the lines stay packed
        // with no gaps.
        if (!buffer.equals("")) {
            visibleLines++;
            graphics.drawString(buffer, startX + 30, startY - this.scrollOffset2, 0);
            startY += lineHeight;
        }
        buffer = "";
        if (equip.critical > 0) {
            buffer = buffer + "暴击+" + equip.critical;
        }
        if (equip.hp > 0) {
            if (buffer.equals("")) {
                buffer = buffer + "生命+" + equip.hp;
            } else {
                buffer = buffer + "     生命+" + equip.hp;
            }
        }
        if (!buffer.equals("")) {
            visibleLines++;
            graphics.drawString(buffer, startX + 30, startY - this.scrollOffset2, 0);
            startY += lineHeight;
        }
        buffer = "";
        if (equip.magic > 0) {
            buffer = buffer + "魔法+" + equip.magic;
        }
        if (equip.defense > 0) {
            if (buffer.equals("")) {
                buffer = buffer + "防御+" + equip.defense;
            } else {
                buffer = buffer + "     防御+" + equip.defense;
            }
        }
        if (!buffer.equals("")) {
            visibleLines++;
            graphics.drawString(buffer, startX + 30, startY - this.scrollOffset2, 0);
            startY += lineHeight;
        }
        buffer = "";
        if (equip.agility > 0) {
            buffer = buffer + "敏捷+" + equip.agility;
        }
        if (equip.reduction > 0) {
            if (buffer.equals("")) {
                buffer = buffer + "伤减+" + equip.reduction;
            } else {
                buffer = buffer + "     伤减+" + equip.reduction;
            }
        }
        if (!buffer.equals("")) {
            visibleLines++;
            // The last line does not advance y, because nothing is drawn after it.
            graphics.drawString(buffer, startX + 30, startY - this.scrollOffset2, 0);
        }
        // When the lines are taller than the given height, the offset grows 2 per call and wraps
        // to -30 once it reaches the total text height; otherwise it is held at 0.
        if (visibleLines * lineHeight > height) {
            if (this.scrollOffset2 >= visibleLines * lineHeight) {
                this.scrollOffset2 = -30;
                return;
            }
            this.scrollOffset2 += 2;
        } else {
            this.scrollOffset2 = 0;
        }
    }

    /**
     * Draws the item-use page: the member's sprite, the healing and magic amounts the item would
     * give them, a revive flag, a wrapped description that scrolls, the portrait strip and an
     * optional success box.
     */
    private void drawItemPage(Graphics graphics) {
        int startX;
        int btnTextW;
        Item item = (Item) Unit.skillList.elements[this.selectedItem];
        // The same party element is read twice, as PlayerState for its stat values and below as
        // Unit for its images, so it must be castable to both.
        PlayerState selectedUnit = (PlayerState) this.party.unitList.elements[this.cameraMode];
        drawBackground(graphics, true);
        int startX2 = this.panelX;
        int startY2 = this.panelY;
        int panelW = this.panelWidth;

        drawOutlinedTextAnchored(graphics, "使用道具", this.centerX, startY2 + 10,
                0xFFFF00, 0xCC8F33, 17);

        Unit caster = (Unit) this.party.unitList.elements[this.cameraMode];
        drawEffect(graphics, caster.sprite, true, startX2 + 30, startY2 + 115);
        drawImageAt(graphics, caster.portrait, startX2 + 55, startY2 + 52, 0);

        graphics.setColor(0x00FFFF00);
        int textY = startY2 + 90;
        // percentage bonus of the unit's base value plus the flat bonus
        int effectVal = item.power > 0 ? (selectedUnit.level * item.power)
                / 100 : 0;
        // Example: level 40 and power 25 give 40*25/100 = 10, and speed 30 adds 30 for "生命+40".
        // The line is skipped when the total is not positive.
        if ((effectVal += item.speed) > 0) {
            graphics.drawString("生命+" + effectVal, startX2 + 60, textY, 0);
            textY += lineHeight;
        }

        // Same rule with posX as the base: posX 80 and defense 50 give 40, then weight is added
        // before the magic line is shown.
        effectVal = item.defense > 0 ? (selectedUnit.posX * item.defense)
                / 100
                : 0;
        if ((effectVal += item.weight) > 0) {
            graphics.drawString("魔法+" + effectVal, startX2 + 60, textY, 0);
            textY += lineHeight;
        }
        // The revive line is drawn at the current y without moving it, since it is the last stat
        // line.
        if (item.sold) {
            graphics.drawString("复活：是", startX2 + 60, textY, 0);
        }
        int lineY = 220;
        drawIcon(graphics, startX2 + 3, 210, 0);
        drawIcon(graphics, ((startX2 + this.panelWidth)
                - arrowImage.getWidth()) - 3, 210, 1);
        graphics.setColor(0x005A4627);
        graphics.fillRect(startX2 + arrowImage.getWidth(),
                210, this.panelWidth - (arrowImage.getWidth() << 1), 2);

        // Height of the description box under the divider at y 210; with panelY 0 and panelHeight
        // 240 it is 20 px.
        int descHeight = (startY2 + this.panelHeight) - 220;
        graphics.setClip(startX2, 210, this.panelWidth, descHeight);
        graphics.setColor(0x00FFFF00);
        String desc = item.description;
        int totalLines = 0;
        // Characters per description line: (176 - 40) / 12 = 11 with the default panel and
        // charWidth 12. charWidth must be non-zero, and the result at least 1, for the slicing
        // loop below to advance.
        int lineChars = (this.panelWidth - 40) / charWidth;

        // The description is cut into fixed-length slices; the last slice takes whatever remains.
        for (int i = 0; i < desc.length(); i += lineChars) {
            String line;
            if (i + lineChars < desc.length()) {
                line = desc.substring(i, i + lineChars);
            } else {
                line = desc.substring(i, desc.length());
            }
            graphics.drawString(line, startX2 + 20, lineY - this.scrollOffset2 - 10, 0);
            lineY += lineHeight;
            totalLines++;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Scroll only when the text overflows the box. Example: 6 lines at lineHeight 16 is 96 px,
        // more than 20, so the offset rises 2 per frame and wraps to -30 once it reaches 96.
        // Otherwise it rests at -3, the field's starting value.
        if (totalLines * lineHeight > descHeight) {
            if (this.scrollOffset2 >= totalLines * lineHeight) {
                this.scrollOffset2 = -30;
            } else {
                this.scrollOffset2 += 2;
            }
        } else {
            this.scrollOffset2 = -3;
        }

        // The strip here is laid out exactly as on the equipment page, using the same offsets and
        // 40 px steps.
        startX = this.panelX;
        int partyCount = this.party.unitList.elements.length;
        if (partyCount == 1) {
            startX += 70;
        } else if (partyCount == 2) {
            startX += 48;
        } else {
            startX += 30;
        }

        drawImageAt(graphics, this.menuImage, startX - 25, startY2 + 33, 0);
        Unit member = null;
        for (int i = this.firstHeroIndex; i < this.listCount; i++) {
            member = (Unit) this.party.unitList.elements[i];
            drawImageAt(graphics, member.sprite2, startX, startY2 + 30, 0);
            if (this.cameraMode == i) {
                graphics.setColor(0x00FFFFFF);
                graphics.drawRect(startX, startY2 + 30,
                        member.sprite2.getWidth(), member.sprite2.getHeight());
            }
            startX += 40;
        }
        drawImageRegion(graphics, this.menuImage, 0, 0, 19, 13, 2,
                startX + 4, startY2 + 33, 0);

        if (this.confirmed) {
            String[] message = new String[]{"使用道具成功！"};
            // Half the width of the seven-character message plus 10; with charWidth 12 that is 42
            // + 10 = 52, so with panelX 0 and width 176 the box starts at 88 - 52 = 36.
            btnTextW = (7 * charWidth >> 1) + 10;
            startX = (this.panelX + (panelW >> 1)) - btnTextW;
            drawBox(graphics, buttonOnImage, message, startX,
                    (startY2 + (this.panelHeight >> 1)) - lineHeight - 5, 10,
                    5, 2376033, 0x00FFFF00, 0);
        }
        drawLeftSoftKey(graphics);
        drawRightSoftKey(graphics);
    }

    /**
     * Draws the shop: a tiled background and frame, then the page picked by shopPage. It finishes
     * by advancing the arrow bob and drawing the soft keys.
     */
    private void drawShop(Graphics graphics) {
        int i;
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The background image is repeated down the screen every lineHeight + 10 pixels.
        for (i = 0; i < GameCanvas.screenHeight; i += lineHeight + 10) {
            graphics.drawImage(backgroundImage, 0, i, 0);
        }

        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Corner icons use indices 0 to 3 (top-left, top-right, bottom-left, bottom-right
        // placements), and the four filled bars join them along the edges.
        drawIcon(graphics, 0, 0, 0);
        drawIcon(graphics, 0, GameCanvas.screenHeight - arrowImage.getHeight(), 2);
        drawIcon(graphics, GameCanvas.screenWidth - 27, 0, 1);
        drawIcon(graphics, GameCanvas.screenWidth - 27, GameCanvas.screenHeight
                - arrowImage.getHeight(), 3);
        graphics.setColor(0x005A4627);
        int iconH = arrowImage.getHeight();
        int iconW = arrowImage.getWidth();
        graphics.fillRect(iconW - 5, 0, GameCanvas.screenWidth - 45, 2);
        graphics.fillRect(iconW - 5, GameCanvas.screenHeight - 2, GameCanvas.screenWidth - 45,
                2);
        graphics.fillRect(0, iconH - 5, 2, (GameCanvas.screenHeight - iconH) + 5);
        graphics.fillRect(GameCanvas.screenWidth - 1, iconH - 5, 2, (GameCanvas.screenHeight - iconH) + 5);

        if (this.shopPage == 0) {
            String[] lines = new String[]{this.scriptText};
            // The title box is centred from half the text length times charWidth, minus 10 for the
            // box padding.
            drawBox(graphics, buttonOnImage, lines, (GameCanvas.screenWidth >> 1)
                    - ((this.scriptText.length() / 2) * charWidth) - 10, 20,
                    10, 10, 2376033, 0x00FFFF00, 0);
            int startX = (GameCanvas.screenWidth >> 1) - (charWidth >> 1);
            int midY = GameCanvas.screenHeight >> 1;
            int startY;
            // The highlighted choice is drawn on buttonOnImage with yellow text, and the other on
            // fontImage with pale text; tradeMode only swaps which one gets each style.
            if (this.tradeMode == 0) {
                startY = midY - (lineHeight << 1);
                lines[0] = "买";
                drawBox(graphics, buttonOnImage, lines, startX - 12, startY, 10, 2,
                        0x00416C9E, 0x00FFFF00, 0);
                startY += lineHeight << 1;
                lines[0] = "卖";
                drawBox(graphics, fontImage, lines, startX - 12, startY, 10, 2,
                        2376033, 0x00FED8A3, 0);
            } else if (this.tradeMode == 1) {
                startY = midY - (lineHeight << 1);
                lines[0] = "买";
                drawBox(graphics, fontImage, lines, startX - 12, startY, 10, 2,
                        2376033, 0x00FED8A3, 0);
                startY += lineHeight << 1;
                lines[0] = "卖";
                drawBox(graphics, buttonOnImage, lines, startX - 12, startY, 10, 2,
                        0x00416C9E, 0x00FFFF00, 0);
            }
        } else if (this.shopPage == 1) {
            byte byteCount;
            drawOutlinedText(graphics, this.scriptText,
                    (GameCanvas.screenWidth >> 1) - ((this.scriptText.length() / 2) * charWidth),
                    10, 0x00FFFF00, 0x00CC8F33);
            // First frame of the buy list: it moves the cursor to the first slot and sets the row
            // bounds. If entryKinds is null, firstRow and rowCount keep their earlier values.
            if (this.scrollPos == -1) {
                this.scrollPos = (byte) 0;
                if (this.entryKinds != null) {
                    byteCount = (byte) this.entryKinds.length;
                    if (byteCount != 0) {
                        this.firstRow = (byte) 0;
                        if (byteCount > 10) {
                            this.rowCount = (byte) 10;
                        } else {
                            this.rowCount = byteCount;
                        }
                    } else {
                        this.rowCount = (byte) 0;
                        this.firstRow = (byte) 0;
                    }
                }
            }
            // Column headings sit at x 0, 80 and 160, matching the name, count and price columns
            // drawn in each row.
            int rowY = 20 + lineHeight;
            String[] headerLabel = new String[]{"物品名称"};
            drawBox(graphics, fontImage, headerLabel, 0, rowY, 5, 5, 0x00416C9E,
                    0x00FED8A3, 0);
            headerLabel[0] = "购买数量";
            drawBox(graphics, fontImage, headerLabel, 80, rowY, 5, 5, 0x00416C9E,
                    0x00FED8A3, 0);
            headerLabel[0] = "买入价格";
            drawBox(graphics, fontImage, headerLabel, 160, rowY, 5, 5, 0x00416C9E,
                    0x00FED8A3, 0);
            rowY += lineHeight;
            graphics.setColor(0x00FFFFFF);
            byteCount = (byte) 0;
            // entries are stored as pairs: kind (0 = item, 1 = equipment) and definition index
            for (i = this.firstRow; i < this.rowCount; i += 2) {
                rowY += lineHeight;
                String entryName = "";
                String entryDescription = "";
                String entryPrice = "";
                // Kind 0 reads from itemDefs and kind 1 from equipDefs, using the index stored in
                // the next slot. Other kinds leave the name, price and owned count blank or
                // unchanged.
                if (this.entryKinds[i] == 0) {
                    Item item = this.itemDefs[this.entryKinds[(i + 1)]];
                    entryName = item.label;
                    entryDescription = item.description;
                    entryPrice = String.valueOf(item.price);
                    // The owned count comes from parallel lists: the item's position in
                    // Unit.skillList indexes a Byte count in Unit.itemList, and equipment uses
                    // Unit.enemyList with Unit.effectList. Anything not found counts as 0.
                    int ownerIndex = Unit.skillList.indexOf(item);
                    if (ownerIndex != -1) {
                        byteCount = ((Byte) Unit.itemList.elements[ownerIndex]).byteValue();
                    } else {
                        byteCount = (byte) 0;
                    }
                } else if (this.entryKinds[i] == 1) {
                    Equipment equip = this.equipDefs[this.entryKinds[(i + 1)]];
                    entryName = equip.label;
                    entryDescription = equip.description;
                    entryPrice = String.valueOf(equip.price);
                    int ownerIndex = Unit.enemyList.indexOf(equip);
                    if (ownerIndex != -1) {
                        byteCount = ((Byte) Unit.effectList.elements[ownerIndex]).byteValue();
                    } else {
                        byteCount = (byte) 0;
                    }
                }

                // scrollPos is compared with the kind slot i, so only even values land on a row.
                if (i == this.scrollPos) {
                    drawImageAt(graphics, this.highlightImage, 0, rowY + 1, 0);
                    drawImageRegion(graphics, this.highlightImage, 0, 0, 120, 20, 2,
                            120, rowY + 1, 0);

                    drawOutlinedText(graphics, entryName, 10, rowY + 3,
                            0x00FFFF00, 0x00142337);
                    // The two arrows around the count move apart as arrowOffset grows, one drawn
                    // at 80 - offset and the mirrored one at 120 + charWidth + offset.
                    drawImageAt(graphics, this.menuImage, 80 - this.arrowOffset,
                            rowY + 6, 0);
                    // Shows the chosen amount over the total after purchase: owning 3 and choosing
                    // 2 prints " 2/5".
                    drawOutlinedText(graphics,
                            new StringBuffer().append(" ").append(this.entryCounts[i]).append("/")
                                    .append(byteCount + this.entryCounts[i]).toString(),
                            95, rowY + 3, 0x00FFFF00, 0x00142337);
                    drawImageRegion(graphics, this.menuImage, 0, 0, 19, 13, 2,
                            120 + charWidth + this.arrowOffset, rowY + 6, 0);
                    drawOutlinedText(graphics, entryPrice, 175, rowY + 3,
                            0x00FFFF00, 0x00142337);
                    // The highlighted entry also gets an info panel in the bottom 60 px, framed
                    // with stripes, lines and corner icons, and its text clipped to 50 px.
                    int infoY = GameCanvas.screenHeight - 50;
                    drawVerticalStripes(graphics, 0, infoY - 10, GameCanvas.screenWidth, 60);
                    graphics.setColor(0x003F2E15);
                    graphics.drawLine(0, infoY - 10, GameCanvas.screenWidth, infoY - 10);
                    graphics.setColor(0x005A4627);
                    graphics.drawLine(0, (infoY - 10) + 1, GameCanvas.screenWidth,
                            (infoY - 10) + 1);
                    drawIcon(graphics, -2, infoY - 10, 0);
                    drawIcon(graphics, ((GameCanvas.screenWidth
                            - arrowImage.getWidth()) + 2), infoY - 10, 1);
                    drawIcon(graphics, -2, GameCanvas.screenHeight - 20, 2);
                    drawIcon(graphics, (GameCanvas.screenWidth - 26),
                            GameCanvas.screenHeight - 20, 3);
                    graphics.setClip(0, infoY - 10, GameCanvas.screenWidth, 50);

                    if (this.entryKinds[i] == 0) {
                        byte descLines = (byte) 0;
                        graphics.setColor(0x00FFFF00);
                        // Item descriptions are cut into charsPerLine-sized slices, 18 by default.
                        for (int p = 0; p < entryDescription.length(); p += charsPerLine) {
                            String line2;
                            if (p + charsPerLine < entryDescription.length()) {
                                line2 = entryDescription.substring(p, p + charsPerLine);
                            } else {
                                line2 = entryDescription.substring(p,
                                        entryDescription.length());
                            }
                            graphics.drawString(line2, 5, infoY - this.scrollOffset2 - 5, 0);
                            infoY += lineHeight;
                            descLines++;
                        }
                        // Same scroll rule as the item page, measured against the 50 px box: it
                        // rises 2 per frame, wraps to -30, and rests at -3 when the text fits.
                        if (descLines * lineHeight > 50) {
                            if (this.scrollOffset2 >= descLines * lineHeight) {
                                this.scrollOffset2 = -30;
                            } else {
                                this.scrollOffset2 += 2;
                            }
                        } else {
                            this.scrollOffset2 = -3;
                        }
                    } else if (this.entryKinds[i] == 1) {
                        // Equipment rows show their stats instead of a description, fitted to the
                        // same 50 px height.
                        drawEquipStats(graphics,
                                this.equipDefs[this.entryKinds[(i + 1)]], 5, infoY,
                                50);
                    }
                    graphics.setClip(0, 0, GameCanvas.screenWidth,
                            GameCanvas.screenHeight);
                } else {
                    drawOutlinedText(graphics, entryName, 10, rowY + 3,
                            0x00FED8A3, 0x00142337);
                    drawOutlinedText(graphics,
                            new StringBuffer().append(" ").append(this.entryCounts[i])
                                    .append("/")
                                    .append(byteCount + this.entryCounts[i]).toString(),
                            95, rowY + 3, 0x00FED8A3, 0x00142337);
                    drawOutlinedText(graphics, entryPrice, 175, rowY + 3,
                            0x00FED8A3, 0x00142337);
                }
            }

            rowY += lineHeight + 5;
            String[] costLines = new String[2];
            costLines[0] = new StringBuffer().append("所需花费：").append(this.costTotal).toString();
            costLines[1] = new StringBuffer().append("持有金钱：").append(this.gold).toString();
            // The cost box is sized from the gold line and centred on the screen; the last drawBox
            // argument, 1, is the one used for these two-line boxes.
            int costBoxW = costLines[1].length() * charWidth + 10;
            drawBox(graphics, fontImage, costLines, (GameCanvas.screenWidth - costBoxW) >> 1, rowY, 5,
                    5, 0x00416C9E, 0x00FED8A3, 1);
            if (this.inShopPreview) {
                drawMessageBox(graphics);
            }
        } else if (this.shopPage == 2) {
            // The medicine/equipment tab is highlighted according to which list is active.
            if (this.bagPageA) {
                String[] typeLabel = new String[]{"药品"};
                drawBox(graphics, buttonOnImage, typeLabel, (GameCanvas.screenWidth >> 1)
                        - (charWidth << 2), 10, 5, 2, 0x00416C9E,
                        0x00FFFF00, 0);
                typeLabel[0] = "装备";
                drawBox(graphics, fontImage, typeLabel, (GameCanvas.screenWidth >> 1) + charWidth,
                        10, 5, 2, 2376033, 0x00FED8A3, 0);
            } else if (this.confirmFlag) {
                String[] typeLabel = new String[]{"药品"};
                drawBox(graphics, fontImage, typeLabel, (GameCanvas.screenWidth >> 1)
                        - (charWidth << 2), 10, 5, 2, 2376033, 0x00FED8A3, 0);
                typeLabel[0] = "装备";
                drawBox(graphics, buttonOnImage, typeLabel, (GameCanvas.screenWidth >> 1) + charWidth,
                        10, 5, 2, 0x00416C9E, 0x00FFFF00, 0);
            }

            int rowY = 20 + lineHeight;
            String[] headerLabel = new String[]{"物品名称"};
            drawBox(graphics, fontImage, headerLabel, 0, rowY, 5, 5, 0x00416C9E,
                    0x00FED8A3, 0);
            headerLabel[0] = "卖出数量";
            drawBox(graphics, fontImage, headerLabel, 80, rowY, 5, 5, 0x00416C9E,
                    0x00FED8A3, 0);
            headerLabel[0] = "卖出价格";
            drawBox(graphics, fontImage, headerLabel, 160, rowY, 5, 5, 0x00416C9E,
                    0x00FED8A3, 0);
            rowY += lineHeight;
            if (this.bagPageA) {
                // The list helpers draw their rows and return the y after the last row, which
                // places the income box below them.
                rowY = drawItemList(graphics, 5, rowY);
            } else if (this.confirmFlag) {
                rowY = drawPartList(graphics, 5, rowY);
            }

            rowY += lineHeight + 5;
            String[] costLines = new String[2];
            costLines[0] = new StringBuffer().append("卖出收入：").append(this.bonus).toString();
            costLines[1] = new StringBuffer().append("持有金钱：").append(this.gold).toString();
            int costBoxW = costLines[1].length() * charWidth + 10;
            drawBox(graphics, fontImage, costLines, (GameCanvas.screenWidth - costBoxW) >> 1, rowY, 5,
                    5, 0x00416C9E, 0x00FED8A3, 1);
            if (this.inShopPreview) {
                drawMessageBox(graphics);
            }
        }

        // The bob offset steps once per shop frame and wraps from 6 back to 0.
        this.arrowOffset++;
        if (this.arrowOffset > 5) {
            this.arrowOffset = (byte) 0;
        }
        drawLeftSoftKey(graphics);
        drawRightSoftKey(graphics);
    }

}
