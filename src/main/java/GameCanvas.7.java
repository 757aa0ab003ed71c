/*
 * Draws a fixed-resolution menu screen: bordered message boxes with a Yes/No choice, and scrolling
 * lists of Item and Equipment entries taken from the static lists on Unit, each with a description
 * or stats panel for the selected row. Each list keeps its own cursor plus a visible window
 * [first, end) of at most five rows. The window is set up lazily the first time the list is drawn,
 * when the cursor still holds -1. One scroll counter, scrollOffset2, is shared by every
 * description panel and is advanced by 2 on each draw, so a long description scrolls upward by
 * itself. The replace panel shows one party member's equipment slot, the candidates listed in
 * activeSkills and a result box chosen by two flags.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Screen metrics and text metrics are static, so drawBox and every instance share them;
     * charWidth and lineHeight start at 0 and must be set before anything measures text.
     */
    public static short screenWidth = 320;
    public static short screenHeight = 240;
    public static short infoPanelHeight = 50;
    public static byte defaultStep = 1;
    public static byte charsPerLine = 18;

    // Menu & UI components
    private byte[] itemCounts = new byte[0xFF];
    /**
     * Both arrays have 0xFF slots, so valid indices run from 0 to 254.
     */
    private boolean[] switchFlags = new boolean[0xFF];
    public static byte charWidth = 0;
    public static byte lineHeight = 0;
    private boolean dirty2 = false;
    private StageLoader party = null;
    public static Image[] cursorImages = null;
    public static Image arrowImage = null;
    public static Image buttonOnImage = null;
    /**
     * Seven tab captions; each escape pair is split by a space, so every caption is three
     * characters long.
     */
    private String[] tabNames = {"\u72b6 \u6001", "\u88c5 \u5907", "\u80cc \u5305", "\u961f \u4f0d", "\u4efb \u52a1", "\u5730 \u56fe", "\u7cfb \u7edf"};

    /**
     * Several fields are declared in comma chains; the comments above a chain can name a purpose
     * that differs from how the names are used below, so go by the code that reads each field.
     */
    private byte tabIndex2 = 0,
                 menuCursor = 0,
                 aiState = 0;

    // Equipment replacement result flags (success / failure message)
    private boolean battleReady = false,
                    battleStarted = false;

    // Equipment replacement: selected party member and slot
    private byte
                 countAdjust = 0,
                 equipCursor = 0;

    // Indices of the equipment candidates for replacement
    private ObjectList activeSkills = null;

    // Equipment slot labels: weapon, helmet, armor, accessory, leg guards
    private String[] equipLabels = {"\u6b66\u5668", "\u5934\u76d4", "\u76d4\u7532", "\u9970\u54c1", "\u62a4\u817f"};

    // UI Elements
    private Image[] icons = null;
    private Image menuImage = null;

    /**
     * A cursor of -1 marks a list whose window has not been set up yet; cursorCol and cursorRow
     * are the exclusive ends of the visible windows, not columns or rows.
     */
    private byte selectedItem = -1, firstVisibleItem = 0, cursorCol = 0;
    private byte cursorPart = -1, firstVisiblePart = 0, cursorRow = 0;
    /**
     * Shared by item and part panels; -3 is the resting offset used when the text fits, and the
     * counter climbs by 2 on each draw when it does not.
     */
    private short scrollOffset2 = -3;

    // Replacement candidate list: cursor and visible range
    private byte cursor = -1, firstVisibleSlot = 0, pageEnd = 0;

    /**
     * Layout of the side panel; detail and replace rows are placed relative to panelX and panelY,
     * and scroll arrows at panelX + panelWidth - 20.
     */
    int panelWidth = 176, panelHeight = 240;
    /**
     * centerX is the horizontal anchor for all HCENTER text and stays 0 until something assigns
     * it.
     */
    int panelX = 0, panelY = 0, centerX = 0;

    private Image highlightImage = null;
    private byte arrowOffset = 0;

    /**
     * Counts that run parallel to Unit.skillList (buyList) and Unit.enemyList (partCounts); they
     * are read with the same index i as the list element.
     */
    private byte[] buyList = null;
    private byte[] partCounts = null;

    /**
     * Text and highlight state for drawMessageBox; toggleOn true means the Yes option is shown in
     * yellow.
     */
    private String messageText = "";
    private boolean toggleOn = true;
    private boolean highlightToggle = false;

    /**
     * Static so that other code can draw a box without an instance; widestLine is the index of the
     * line whose length sets the box width, and the caller picks it.
     */
    public static void drawBox(Graphics g, Image img, String[] lines, int x, int y, int padX, int padY, int bgColor, int textColor, int widestLine) {
        g.setColor(bgColor);
        // Width is the character count of the widest line times charWidth, plus padX on both
        // sides. For example, 7 characters at charWidth 12 with padX 10 gives 84 + 20 = 104.
        int w = lines[widestLine].length() * charWidth + (padX << 1);
        int h = lineHeight * lines.length + (padY << 1);
        int pw = img.getWidth();
        int ph = img.getHeight();

        g.fillRect(x, y, w, h);
        g.setColor(0xF9D852);
        g.drawLine(x, y, x + w, y);
        g.drawLine(x, y + h, x + w, y + h);
        g.drawLine(x, y, x, y + h);
        g.drawLine(x + w, y, x + w, y + h);

        // One corner image is reused for all four corners: drawn plain at top-left, then passed to
        // drawImageRegion with transform codes 2, 1 and 3 for the top-right, bottom-left and
        // bottom-right corners.
        drawImageAt(g, img, x, y, 0);
        drawImageRegion(g, img, 0, 0, pw, ph, 2, x + w - pw, y, 0);
        drawImageRegion(g, img, 0, 0, pw, ph, 1, x, y + h - ph, 0);
        drawImageRegion(g, img, 0, 0, pw, ph, 3, x + w - pw, y + h - ph, 0);

        // Lines are drawn in order and y moves down one lineHeight per line; the 2-pixel offset
        // nudges the text down inside the top padding.
        for (int i = 0; i < lines.length; i++) {
            drawOutlinedText(g, lines[i], x + padX, y + padY + 2, textColor, 0x142337);
            y += lineHeight;
        }
    }

    /**
     * Draws a centred, bordered message box that splits messageText into chunks of charsPerLine
     * characters, then adds the Yes and No options below the text.
     */
    private void drawMessageBox(Graphics g) {
        // Despite its name, this counts rows. Integer division gives the full text rows, and 3 is
        // added for the options and rounding. For example, 40 characters at 18 per line gives 2 +
        // 3 = 5 rows, used for 3 text rows plus Yes and No.
        int maxWidth = messageText.length() / charsPerLine;
        int totalHeight = (maxWidth += 3) * lineHeight;
        int y = (screenHeight >> 1) - (totalHeight >> 1);
        int width = screenWidth - 20;

        int centerCol = 10;
        int imgW = arrowImage.getWidth();
        int imgH = arrowImage.getHeight();

        // Draw Box BG & Border
        g.setColor(0x050603);
        // The box is centred vertically on screenHeight; the corner image height is added to
        // totalHeight so that the lower corners sit inside the frame.
        g.fillRect(centerCol, y, width - centerCol, totalHeight + imgH);

        g.setColor(0x5A4627);
        g.fillRect(centerCol, y, width, 2);
        g.fillRect(centerCol, y + totalHeight + imgH - 2, width, 2);
        g.fillRect(centerCol, y, 2, totalHeight + imgH);
        // The right border is placed from screenWidth rather than from width, 2 pixels inside the
        // 10-pixel margin.
        g.fillRect(screenWidth - 12, y, 2, totalHeight + imgH);

        drawCorner(g, centerCol, y, 0);
        drawCorner(g, width - imgW, y, 1);
        drawCorner(g, centerCol, y + totalHeight, 2);
        drawCorner(g, width - imgW, y + totalHeight, 3);

        // Draw Text
        g.setColor(0xFFFFFF);
        // y is advanced before each draw, so the first text row sits one lineHeight below the top
        // of the box; the last chunk takes the remainder of the string.
        for (int i = 0; i < messageText.length(); i += charsPerLine) {
            y += lineHeight;
            if (i + charsPerLine < messageText.length()) {
                g.drawString(messageText.substring(i, i + charsPerLine), centerX, y, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(messageText.substring(i, messageText.length()), centerX, y, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // Draw Options (Yes/No)
        if (toggleOn) {
            // Exactly one of the two options is yellow; the branches differ only in which option
            // gets 0xFFFF00, chosen by toggleOn.
            y += lineHeight;
            g.setColor(0xFFFF00);
            g.drawString("是", centerX, y, Graphics.TOP | Graphics.HCENTER); // Yes
            y += lineHeight;
            g.setColor(0xFFFFFF);
            g.drawString("否", centerX, y, Graphics.TOP | Graphics.HCENTER); // No
        } else {
            y += lineHeight;
            g.setColor(0xFFFFFF);
            g.drawString("是", centerX, y, Graphics.TOP | Graphics.HCENTER); // Yes
            y += lineHeight;
            g.setColor(0xFFFF00);
            g.drawString("否", centerX, y, Graphics.TOP | Graphics.HCENTER); // No
        }
    }

    /**
     * Draws the visible rows of Unit.skillList starting one lineHeight below startY and returns
     * the y of the last row drawn; tabIndex is not read. The selected row also gets arrows, a
     * count and a scrolling description panel at the bottom of the screen.
     */
    private int drawItemList(Graphics g, int tabIndex, int startY) {

        // Lazy setup: the window is capped at five rows, so 8 items give rows 0..4 (cursorCol 5)
        // and 3 items give rows 0..2 (cursorCol 3). An empty list leaves an empty window.
        if (selectedItem == -1) {
            selectedItem = 0;
            if (Unit.skillList != null) {
                if (Unit.skillList.elements.length != 0) {
                    firstVisibleItem = 0;
                    if (Unit.skillList.elements.length > 5) {
                        cursorCol = 5;
                    } else {
                        cursorCol = (byte) Unit.skillList.elements.length;
                    }
                    scrollOffset2 = -3;
                } else {
                    cursorCol = 0;
                    firstVisibleItem = 0;
                }
            }
        }

        int drawY = startY;

        // Only rows inside [firstVisibleItem, cursorCol) are drawn; the index i is also used for
        // buyList and Unit.itemList, so those arrays must be at least as long as the window end.
        for (int i = firstVisibleItem; i < cursorCol; i++) {
            drawY += lineHeight;
            Item item = (Item) Unit.skillList.elements[i];
            boolean isSelected = (i == selectedItem);

            if (isSelected) {
                drawImageAt(g, highlightImage, 0, drawY + 1, 0);
                drawImageRegion(g, highlightImage, 0, 0, 120, 20, 2, 120, drawY + 1, 0); // Mirror highlight

                // highlightToggle switches the selected row between yellow and magenta; something
                // else flips it between frames to make the row blink.
                int color = highlightToggle ? 0xFFFF00 : 0xFF00FF;
                drawOutlinedText(g, item.label, 2 + 8, drawY + 3, color, 0x142337);
                drawImageAt(g, menuImage, 80 - arrowOffset, drawY + 6, 0);

                // The count is shown as "buyList/itemList" for the same index, which sits between
                // the two arrows.
                drawOutlinedText(g, " " + buyList[i] + "/" + Unit.itemList.elements[i], 80 + 15, drawY + 3, color, 0x142337);

                // The arrows move apart as arrowOffset grows: the left one is drawn at 80 -
                // arrowOffset and the mirrored right one at 120 + charWidth + arrowOffset.
                int cpx = 120 + charWidth + arrowOffset;
                drawImageRegion(g, menuImage, 0, 0, 19, 13, 2, cpx, drawY + 6, 0);
                drawOutlinedText(g, " " + item.cooldown, 175, drawY + 3, color, 0x142337);

                // Draw Description Panel
                short descY = (short) (screenHeight - 50);
                drawVerticalStripes(g, 0, descY - 10, screenWidth, 60);
                g.setColor(0x3F2E15);
                g.drawLine(0, descY - 10, screenWidth, descY - 10);
                g.setColor(0x5A4627);
                g.drawLine(0, descY - 10 + 1, screenWidth, descY - 10 + 1);

                drawCorner(g, -2, descY - 10, 0);
                drawCorner(g, screenWidth - arrowImage.getWidth() + 2, descY - 10, 1);
                drawCorner(g, -2, screenHeight - 20, 2);
                drawCorner(g, screenWidth - 26, screenHeight - 20, 3);

                g.setColor(0xFFFF00);
                // The clip keeps the description within the 50-pixel strip above the bottom edge;
                // it is reset to the full screen right after, so later drawing is not cut off.
                g.setClip(0, descY - 10, screenWidth, 50);

                byte lineCount = 0;
                String desc = item.description;
                for (int j = 0; j < desc.length(); j += charsPerLine) {
                    int endIdx = (j + charsPerLine < desc.length()) ? j + charsPerLine : desc.length();
                    // Raising scrollOffset2 moves every line up; at the resting -3 the first line
                    // sits 2 pixels below descY.
                    g.drawString(desc.substring(j, endIdx), 5, descY - scrollOffset2 - 5, 0);
                    descY += lineHeight;
                    lineCount++;
                }
                g.setClip(0, 0, screenWidth, screenHeight);

                // Scroll the description when it does not fit
                if (lineCount * lineHeight > 50) {
                    // With lineHeight 16 and 5 lines (80 > 50), the offset climbs by 2 up to 80,
                    // then jumps to -30 so the text comes back in from below.
                    if (scrollOffset2 >= lineCount * lineHeight) scrollOffset2 = -30;
                    else scrollOffset2 += 2;
                } else {
                    scrollOffset2 = -3;
                }
            } else {
                drawOutlinedText(g, item.label, 2 + 8, drawY + 3, 0xFED8A3, 0x142337);
                drawOutlinedText(g, " " + buyList[i] + "/" + Unit.itemList.elements[i], 95, drawY + 3, 0xFED8A3, 0x142337);
                drawOutlinedText(g, " " + item.cooldown, 175, drawY + 3, 0xFED8A3, 0x142337);
            }
        }
        return drawY;
    }

    /**
     * Equipment counterpart of drawItemList, using Unit.enemyList, partCounts and Unit.effectList.
     * It shows drawEquipStats in the bottom panel instead of a text description, so scrollOffset2
     * is reset here but never advanced.
     */
    private int drawPartList(Graphics g, int tabIndex, int startY) {

        // Same lazy five-row window setup as the item list, keyed on cursorPart, with cursorRow as
        // the exclusive end.
        if (cursorPart == -1) {
            cursorPart = 0;
            if (Unit.enemyList != null) {
                if (Unit.enemyList.elements.length != 0) {
                    firstVisiblePart = 0;
                    if (Unit.enemyList.elements.length > 5) {
                        cursorRow = 5;
                    } else {
                        cursorRow = (byte) Unit.enemyList.elements.length;
                    }
                    scrollOffset2 = -3;
                } else {
                    cursorRow = 0;
                    firstVisiblePart = 0;
                }
            }
        }

        int drawY = startY;

        for (int i = firstVisiblePart; i < cursorRow; i++) {
            drawY += lineHeight;
            Equipment part = (Equipment) Unit.enemyList.elements[i];
            boolean isSelected = (i == cursorPart);

            if (isSelected) {
                drawImageAt(g, highlightImage, 0, drawY + 1, 0);
                drawImageRegion(g, highlightImage, 0, 0, 120, 20, 2, 120, drawY + 1, 0);

                int color = highlightToggle ? 0xFFFF00 : 0xFF00FF;
                drawOutlinedText(g, part.label, 2 + 8, drawY + 3, color, 0x142337);
                drawImageAt(g, menuImage, 80 - arrowOffset, drawY + 6, 0);

                // partCounts and Unit.effectList are indexed in step with enemyList, so all three
                // must cover the visible window.
                drawOutlinedText(g, " " + partCounts[i] + "/" + Unit.effectList.elements[i], 80 + 15, drawY + 3, color, 0x142337);

                int cpx = 120 + charWidth + arrowOffset;
                drawImageRegion(g, menuImage, 0, 0, 19, 13, 2, cpx, drawY + 6, 0);
                drawOutlinedText(g, " " + part.value, 175, drawY + 3, color, 0x142337);

                // Draw Equip Stats Panel
                short statsY = (short) (screenHeight - 50);
                drawVerticalStripes(g, 0, statsY - 10, screenWidth, 60);
                g.setColor(0x3F2E15);
                g.drawLine(0, statsY - 10, screenWidth, statsY - 10);
                g.setColor(0x5A4627);
                g.drawLine(0, statsY - 10 + 1, screenWidth, statsY - 10 + 1);

                drawCorner(g, -2, statsY - 10, 0);
                drawCorner(g, screenWidth - arrowImage.getWidth() + 2, statsY - 10, 1);
                drawCorner(g, -2, screenHeight - 20, 2);
                drawCorner(g, screenWidth - 26, screenHeight - 20, 3);

                // The stats are clipped to the 50-pixel panel; the height 50 is passed on to
                // drawEquipStats as well.
                g.setClip(0, statsY - 10, screenWidth, 50);
                drawEquipStats(g, part, 5, statsY, 50);
                g.setClip(0, 0, screenWidth, screenHeight);
            } else {
                drawOutlinedText(g, part.label, 2 + 8, drawY + 3, 0xFED8A3, 0x142337);
                drawOutlinedText(g, " " + partCounts[i] + "/" + Unit.effectList.elements[i], 95, drawY + 3, 0xFED8A3, 0x142337);
                drawOutlinedText(g, " " + part.value, 175, drawY + 3, 0xFED8A3, 0x142337);
            }
        }
        return drawY;
    }

    /**
     * Panel-layout version of the item list: rows sit 20 pixels apart from startY + 60, each on a
     * cursor frame. The selected row also drives a clipped, self-scrolling description below row
     * area, and a scroll arrow appears when the list is longer than five.
     */
    private void drawItemDetail(Graphics g, int startX, int startY) {
        // Initialization logic
        if (selectedItem == -1) {
            selectedItem = 0;
            if (Unit.skillList != null) {
                if (Unit.skillList.elements.length != 0) {
                    firstVisibleItem = 0;
                    if (Unit.skillList.elements.length > 5) cursorCol = 5;
                    else cursorCol = (byte) Unit.skillList.elements.length;
                    scrollOffset2 = -3;
                } else {
                    cursorCol = 0;
                    firstVisibleItem = 0;
                }
            }
        }

        // cursorImages[2] frames the selected row and cursorImages[1] frames the others; row y is
        // (index - firstVisibleItem) * 20 past startY + 60, so the first visible row always lands
        // at the top.
        for (int i = firstVisibleItem; i < cursorCol; i++) {
            Item item = (Item) Unit.skillList.elements[i];
            boolean isSelected = (i == selectedItem);

            if (isSelected) {
                // Selected entry frame
                drawImageFrame(g, cursorImages[2], startX + 6, startY + 60 + (selectedItem - firstVisibleItem) * 20);

                // Use Outlined Text for Selected State
                drawOutlinedTextAnchored(g, item.label + "X" + Unit.itemList.elements[selectedItem],
                    centerX, startY + 62 + (selectedItem - firstVisibleItem) * 20,
                    0xFFFF00, 0x142337, Graphics.TOP | Graphics.HCENTER);

                // The description top is fixed at 170 + lineHeight and does not depend on startY.
                // With lineHeight 16 it is 186.
                short descTop = (short) (170 + lineHeight);

                // Draw Corner Icons
                drawCorner(g, startX + 3, descTop - 10, 0);
                drawCorner(g, startX + panelWidth - arrowImage.getWidth() - 3, descTop - 10, 1);

                // Draw Divider
                g.setColor(0x5A4627);
                g.fillRect(startX + arrowImage.getWidth(), descTop - 10, panelWidth - (arrowImage.getWidth() << 1), 2);

                // Description Text Area
                int descHeight = startY + panelHeight - descTop;
                g.setClip(startX, descTop - 5, panelWidth, descHeight);
                g.setColor(0xFFFF00);

                byte lineCount = 0;
                String desc = item.description;
                // This local width shadows the static charsPerLine and fits the panel minus 40
                // pixels of margin. With panelWidth 176 and charWidth 12 it gives 136 / 12 = 11
                // characters. charWidth must be nonzero here because it is the divisor.
                int charsPerLine = (panelWidth - 40) / charWidth;

                for (int j = 0; j < desc.length(); j += charsPerLine) {
                    int endIdx = (j + charsPerLine < desc.length()) ? j + charsPerLine : desc.length();
                    g.drawString(desc.substring(j, endIdx), startX + 20, descTop - scrollOffset2 - 10, 0);
                    descTop += lineHeight;
                    lineCount++;
                }
                g.setClip(0, 0, screenWidth, screenHeight);

                // descHeight is the space left under descTop. With startY 0, panelHeight 240 and
                // descTop 186 it is 54, so a description longer than 54 pixels scrolls in the same
                // loop as the list view.
                if (lineCount * lineHeight > descHeight) {
                    if (scrollOffset2 >= lineCount * lineHeight) scrollOffset2 = -30;
                    else scrollOffset2 += 2;
                } else {
                    scrollOffset2 = -3;
                }

            } else {
                // Draw Normal Item (Using Frame 1)
                drawImageFrame(g, cursorImages[1], startX + 6, startY + 60 + (i - firstVisibleItem) * 20);
                drawOutlinedTextAnchored(g, item.label + "X" + Unit.itemList.elements[i],
                    centerX, startY + 62 + (i - firstVisibleItem) * 20,
                    0xFED8A3, 0x142337, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // Draw scroll arrows if there are more items
        if (Unit.skillList.elements.length > 5) {
            // Transform code 6 is used while items remain below the cursor, and 5 once the cursor
            // reaches the last item.
            if (selectedItem < Unit.skillList.elements.length - 1) {
                drawImageRegion(g, menuImage, 0, 0, 19, 13, 6, panelX + panelWidth - 20, startY + 160, 0);
            } else {
                drawImageRegion(g, menuImage, 0, 0, 19, 13, 5, panelX + panelWidth - 20, startY + 160, 0);
            }
        }
    }

    /**
     * Equipment version of drawItemDetail. It reads Unit.enemyList and Unit.effectList with
     * cursorPart, firstVisiblePart and cursorRow, and shows the part's description instead of its
     * stats.
     */
    private void drawPartDetail(Graphics g, int startX, int startY) {
        // Same as drawItemDetail but for enemyList/effectList
        if (cursorPart == -1) {
            cursorPart = 0;
            if (Unit.enemyList != null) {
                if (Unit.enemyList.elements.length != 0) {
                    firstVisiblePart = 0;
                    if (Unit.enemyList.elements.length > 5) cursorRow = 5;
                    else cursorRow = (byte) Unit.enemyList.elements.length;
                    scrollOffset2 = -3;
                } else {
                    cursorRow = 0;
                    firstVisiblePart = 0;
                }
            }
        }

        // Unlike drawPartList, this view scrolls the description text, so scrollOffset2 is
        // advanced here as well.
        for (int i = firstVisiblePart; i < cursorRow; i++) {
            Equipment part = (Equipment) Unit.enemyList.elements[i];
            boolean isSelected = (i == cursorPart);

            if (isSelected) {
                drawImageFrame(g, cursorImages[2], startX + 6, startY + 60 + (cursorPart - firstVisiblePart) * 20);
                drawOutlinedTextAnchored(g, part.label + "X" + Unit.effectList.elements[cursorPart],
                    centerX, startY + 62 + (cursorPart - firstVisiblePart) * 20,
                    0xFFFF00, 0x142337, Graphics.TOP | Graphics.HCENTER);

                short descTop = (short) (170 + lineHeight);
                drawCorner(g, startX + 3, descTop - 10, 0);
                drawCorner(g, startX + panelWidth - arrowImage.getWidth() - 3, descTop - 10, 1);

                g.setColor(0x5A4627);
                g.fillRect(startX + arrowImage.getWidth(), descTop - 10, panelWidth - (arrowImage.getWidth() << 1), 2);

                int descHeight = startY + panelHeight - descTop;
                g.setClip(startX, descTop - 5, panelWidth, descHeight);
                g.setColor(0xFFFF00);

                byte lineCount = 0;
                String desc = part.description;
                // Same per-panel line width as in drawItemDetail: (panelWidth - 40) / charWidth
                // characters.
                int charsPerLine = (panelWidth - 40) / charWidth;

                for (int j = 0; j < desc.length(); j += charsPerLine) {
                    int endIdx = (j + charsPerLine < desc.length()) ? j + charsPerLine : desc.length();
                    g.drawString(desc.substring(j, endIdx), startX + 20, descTop - scrollOffset2 - 10, 0);
                    descTop += lineHeight;
                    lineCount++;
                }
                g.setClip(0, 0, screenWidth, screenHeight);

                // The scroll wrap rule is the same as for items: climb by 2 until the text height
                // is passed, then restart at -30. When the text fits, the offset rests at -3.
                if (lineCount * lineHeight > descHeight) {
                    if (scrollOffset2 >= lineCount * lineHeight) scrollOffset2 = -30;
                    else scrollOffset2 += 2;
                } else {
                    scrollOffset2 = -3;
                }
            } else {
                drawImageFrame(g, cursorImages[1], startX + 6, startY + 60 + (i - firstVisiblePart) * 20);
                drawOutlinedTextAnchored(g, part.label + "X" + Unit.effectList.elements[i],
                    centerX, startY + 62 + (i - firstVisiblePart) * 20,
                    0xFED8A3, 0x142337, Graphics.TOP | Graphics.HCENTER);
            }
        }

        if (Unit.enemyList.elements.length > 5) {
            if (cursorPart < Unit.enemyList.elements.length - 1) {
                drawImageRegion(g, menuImage, 0, 0, 19, 13, 6, panelX + panelWidth - 20, startY + 160, 0);
            } else {
                drawImageRegion(g, menuImage, 0, 0, 19, 13, 5, panelX + panelWidth - 20, startY + 160, 0);
            }
        }
    }

    /**
     * Shows the equipment slot chosen by equipCursor for party member countAdjust: the header, the
     * item now in that slot and a scrolling window of candidates. It adds a stats panel for the
     * candidate under the cursor, an optional result box and both soft keys.
     */
    private void drawReplacePanel(Graphics g) {
        drawBackground(g, true);
        int startX = panelX;
        int startY = panelY;
        int w = panelWidth;

        // Header: "Replace [Slot Name]"
        drawOutlinedTextAnchored(g, "\u66ff\u6362" + equipLabels[equipCursor],
            centerX, startY + 10,
            0xFFFF00, 0xCC8F33, Graphics.TOP | Graphics.HCENTER);

        // Show current equipped item for this slot
        Unit u = (Unit) party.unitList.elements[countAdjust];
        // equipCursor indexes both the unit's equipment array and the five equipLabels, so it must
        // stay within 0..4. An empty slot is null, in which case no current label is drawn.
        Equipment current = u.equipment[equipCursor];
        if (current != null) {
            // Centres the label within the panel. For example, with w 176, 4 characters and
            // charWidth 12, x = 88 - 24 = 64.
            drawOutlinedText(g, current.label,
                startX + (w >> 1) - (current.label.length() * charWidth >> 1),
                startY + 35, 0xFFFF00, 0x142337);
        }

        // List available equipment in inventory (enemyList)
        for (int i = firstVisibleSlot; i < pageEnd; i++) {
            // activeSkills holds boxed Byte indices into Unit.enemyList, so the candidate list
            // refers to inventory entries instead of copying them; effectList is read with the
            // same index.
            byte equipIdx = ((Byte) activeSkills.elements[i]).byteValue(); // This holds the index of the item in enemyList
            Equipment item = (Equipment) Unit.enemyList.elements[equipIdx];

            if (i == cursor) {
                 drawImageFrame(g, cursorImages[2], startX + 6, startY + 60 + (cursor - firstVisibleSlot) * 20);
                 drawOutlinedTextAnchored(g, item.label + "X" + Unit.effectList.elements[equipIdx],
                    centerX, startY + 62 + (cursor - firstVisibleSlot) * 20,
                    0xFFFF00, 0x142337, Graphics.TOP | Graphics.HCENTER);

                 // Show detailed stats of the item being looked at
                 drawCorner(g, startX + 3, 210, 0);
                 drawCorner(g, startX + w - arrowImage.getWidth() - 3, 210, 1);
                 g.setColor(0x5A4627);
                 g.fillRect(startX + arrowImage.getWidth(), 210, w - (arrowImage.getWidth() << 1), 2);

                 // The stats panel starts at the fixed y values 210 and 220 rather than relative
                 // to startY. With startY 0 and panelHeight 240, statsHeight is 20.
                 int statsHeight = startY + panelHeight - 220;
                 g.setClip(startX, 210, w, statsHeight);
                 drawEquipStats(g, item, startX, 220, statsHeight);
                 g.setClip(0, 0, screenWidth, screenHeight);
            } else {
                drawImageFrame(g, cursorImages[1], startX + 6, startY + 60 + (i - firstVisibleSlot) * 20);
                drawOutlinedTextAnchored(g, item.label + "X" + Unit.effectList.elements[equipIdx],
                    centerX, startY + 62 + (i - firstVisibleSlot) * 20,
                    0xFED8A3, 0x142337, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // battleReady is tested first, so when both flags are set, the first message box wins.
        if (battleReady) {
            String[] msg = {"\u66ff\u6362\u88c5\u5907\u6210\u529f\uff01"}; // Equipment Replaced Successfully!
            // This is half of the width drawBox will compute: the message is 7 characters, so 7 *
            // charWidth + 2 * 10 padding. Subtracting it from the panel centre centres the box; at
            // charWidth 12 the half-width is 52 and the box starts at x 36.
            int w_box = (7 * charWidth >> 1) + 10;
            int x_box = panelX + (w >> 1) - w_box;
            drawBox(g, buttonOnImage, msg, x_box, startY + (panelHeight >> 1) - lineHeight - 5, 10, 5, 0x244161, 0xFFFF00, 0);
        } else if (battleStarted) {
            String[] msg = {"\u66ff\u6362\u88c5\u5907\u5931\u8d25\uff01"}; // Equip Replace Failed!
            int w_box = (7 * charWidth >> 1) + 10;
            int x_box = panelX + (w >> 1) - w_box;
            drawBox(g, buttonOnImage, msg, x_box, startY + (panelHeight >> 1) - lineHeight - 5, 10, 5, 0x244161, 0xFFFF00, 0);
        }

        // The soft keys are drawn last so they stay on top of the list and any result box.
        drawLeftSoftKey(g);
        drawRightSoftKey(g);
    }

}
