/*
 * Draws the game's menu screens onto a MIDP Canvas: a three-slot save/load list, a scrolling about
 * page, a scrolling help page, a settings page with volume bars, and the actor layer of the map
 * view. Each menu painter first calls drawBackground and then lays its content out from the shared
 * panel fields panelX, panelY, panelWidth, panelHeight and centerX. The about and help pages share
 * scrollY, clip drawing to the panel body, change scrollY by 10 while painting when isActionKey
 * reports 1 or 6, and then restore the full-screen clip. Sprite painting walks actorList twice so
 * that kind-7 actors land on top, then draws the player and baseActor according to soundOn,
 * gameState, bonusA and bonusB.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: drawing code for the save/load, about, help and settings screens,
// the soft keys and the sprite layer.
public final class GameCanvas
        extends Canvas
        implements java.lang.Runnable {
    /**
     * Screen size used to place the soft keys and to restore the full clip after scrolling pages.
     */
    public static short screenWidth = 320;
    public static short screenHeight = 240;
    public static byte gameState = 1;
    private short scrollOffset;
    private StageData activeDialog;
    public Font font;
    /**
     * Divisor for the help page's characters per line, so it must be non-zero before paintHelp
     * runs.
     */
    public static byte charWidth;
    public static byte lineHeight;
    private ObjectList actorList;
    public static TileMap tileMap;
    public static short cameraX;
    public static short cameraY;
    public static Actor player;
    public static Image arrowImage;
    private byte tabIndex2;
    private byte aiState;
    private byte bagWindowEnd;
    private byte actionIndex;
    private byte deathTimer;
    private boolean archiveShown;
    private boolean detailOpen;
    /**
     * Selected save slot, 1-based, because paintSaveSlots compares it against a loop counter
     * running from 1 to 3.
     */
    private byte tabIndex = 1;
    /**
     * The three slot arrays are parallel and indexed by slot number minus one.
     */
    private java.lang.String[] choiceTexts = {"", "", ""};
    private byte[] slotLevels = {0, 0, 0};
    private Image[] slotIcons = new Image[3];
    private Image menuImage;
    int panelWidth = 176;
    int panelHeight = 240;
    int panelX;
    int panelY;
    int centerX;
    public static boolean soundOn;
    /**
     * bonusA at 1 makes paintSprites draw baseActor under the player, and it moves to 2 once
     * baseActor reports blocked.
     */
    private static byte bonusA;
    private byte bonusB;
    public static MusicPlayer soundPlayer = new MusicPlayer();
    /**
     * When this is 0, paintSprites prints the map name in the top-left corner, and the initial 1
     * hides it.
     */
    public byte cameraMode2 = 1;
    /**
     * Wrapped about text, built on the first paintAbout call and kept for later calls.
     */
    private java.lang.String[] aboutLines;
    /**
     * Scroll offset of the about and help pages; it starts at 0, moves in steps of 10 and is kept
     * at zero or below by the arrow conditions.
     */
    private int scrollY;
    Actor baseActor;
    /**
     * mapSprites and pendingList are swapped into player.stage by paintSprites.
     */
    private StageData mapSprites;
    private StageData pendingList;
    public static int sfxVolume;
    private static Image musicIcon;
    private static Image okImage;
    private static Image exitImage;
    /**
     * Settings row with the focus marker: 0 is the music row, 1 is the effects row.
     */
    private static byte optionFocus;
    /**
     * Stacks three 52-pixel slot boxes on a 58-pixel pitch starting 40 pixels below the panel top,
     * so with panelY 0 the boxes begin at y 40, 98 and 156. The title is drawn only when
     * archiveShown or detailOpen is set, and archiveShown wins if both are.
     */
    private void paintSaveSlots(final Graphics graphics) {
        drawBackground(graphics, true);
        final int panelX = this.panelX;
        int panelY = this.panelY;
        final int panelWidth = this.panelWidth;
        if (archiveShown) {
            drawOutlinedTextAnchored(graphics, "\u6e38\u620f\u5b58\u6863", centerX, panelY + 10, 0xffff00, 0xcc8f33, 0x11);
        } else if (detailOpen) {
            drawOutlinedTextAnchored(graphics, "\u6e38\u620f\u8bfb\u6863", centerX, panelY + 10, 0xffff00, 0xcc8f33, 0x11);
        }
        panelY += 40;
        int n = 0;
        int n2 = 0;
        for (int i = 1; i <= 3; ++i) {
            int textColor;
            int n3;
            // the selected slot is framed in white
            if (i == tabIndex) {
                textColor = 0xffff00;
                n3 = -1;
            } else {
                textColor = 0xfed8a3;
                n3 = 0;
            }
            // Graphics.setColor ignores the top byte, so -1 gives white and 0 gives black.
            graphics.setColor(n3);
            graphics.drawRect(panelX + 10, panelY, panelWidth - 20, 52);
            if (slotIcons[i - 1] != null) {
                graphics.drawImage(slotIcons[i - 1], panelX + 12, panelY + 2, 0);
                drawOutlinedText(graphics, new StringBuffer().append("\u7ea7\u522b\uff1a").append(slotLevels[i - 1]).toString(), panelX + 72, panelY + 10, textColor, 0x142337);
            } else {
                drawOutlinedText(graphics, "\u7ea7\u522b\uff1a--", panelX + 72, panelY + 10, textColor, 0x142337);
                // An empty slot has no icon, so its icon box is filled in the frame colour to show
                // a solid square.
                graphics.fillRect(panelX + 12, panelY + 2, 48, 48);
            }
            graphics.setColor(n3);
            graphics.drawRect(panelX + 12, panelY + 2, 48, 48);
            // The slot's second text line sits one lineHeight below the level line.
            drawOutlinedText(graphics, choiceTexts[i - 1], panelX + 72, panelY + lineHeight + 10, textColor, 0x142337);
            panelY += 58;
        }
        drawLeftSoftKey(graphics);
        drawRightSoftKey(graphics);
    }
    /**
     * Renders the about page, word-wrapping GameText.aboutText into pixel-limited lines on first
     * use.
     */
    private void paintAbout(final Graphics graphics) {
        drawBackground(graphics, true);
        // The wrapped lines are cached, so a later change to the font or text is not picked up
        // while aboutLines stays set.
        if (aboutLines == null) {
            // wrap the about text at line breaks and at 150 pixels
            final String s = GameText.aboutText;
            final Font font = this.font;
            final int n = 10;
            final int n2 = 150;
            final Vector<String> vector = new Vector<String>();
            int n3 = 0;
            final int length = s.length();
            while (n3 < length) {
                // A newline at the start of the remaining text produces an empty line.
                if (s.charAt(n3) == '\n') {
                    vector.addElement("");
                    n3++;
                    continue;
                }
                int n4 = 0;
                // Grows the candidate length n5 from 1 and stops at a newline, which is consumed
                // but not kept, or when n5+1 characters would be wider than 150 pixels. For
                // example, if 12 characters measure 148 and 13 measure 155, a 12-character line is
                // emitted. At least one character is always taken.
                for (int n5 = 1; n3 + n5 < length; ++n5) {
                    if (s.charAt(n3 + n5) == '\n') {
                        vector.addElement(s.substring(n3, n3 + n5));
                        n3 += n5 + 1;
                        n4 = 1;
                        break;
                    }
                    if (font.charsWidth(s.toCharArray(), n3, n5 + 1) > n2) {
                        vector.addElement(s.substring(n3, n3 + n5));
                        n3 += n5;
                        n4 = 1;
                        break;
                    }
                }
                // No newline or width break was found, so the rest of the text becomes the last
                // line.
                if (n4 == 0) {
                    vector.addElement(s.substring(n3));
                    break;
                }
            }
            final int size = vector.size();
            final String[] aboutLines = new String[size];
            for (int j = 0; j < size; ++j) {
                aboutLines[j] = vector.elementAt(j);
            }
            this.aboutLines = aboutLines;
        }
        final int panelX = this.panelX;
        final int panelY = this.panelY;
        final int panelWidth = this.panelWidth;
        drawOutlinedTextAnchored(graphics, "\u6e38\u620f\u5173\u4e8e", centerX, panelY + 10, 0xffff00, 0xcc8f33, 0x11);
        graphics.setColor(-1);
        drawRightSoftKey(graphics);
        // The first baseline is moved by scrollY, which is zero or negative, so the lines slide
        // upward as the page scrolls.
        int n11 = panelY + 40 + scrollY;
        // Lines are clipped to the panel body, which starts 40 pixels below the top and is
        // panelHeight minus 60 tall.
        graphics.setClip(panelX, panelY + 40, panelWidth, this.panelHeight - 60);
        byte b = 0;
        for (int k = 0; k < aboutLines.length; ++k) {
            graphics.drawString(aboutLines[k], centerX, n11, 0x11);
            n11 += lineHeight;
            ++b;
        }
        // scroll arrows
        if (scrollY < 0) {
            // The upper arrow shows only after scrolling down, and isActionKey(1) moves the page
            // back by 10.
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 5, (panelX + 158), (panelY + 50), 0);
            if (isActionKey(1)) {
                this.scrollY += 10;
            }
        }
        // The lower arrow shows while text remains below the visible area. With 20 lines of 16
        // pixels and a 180-pixel body, it shows while scrollY is above -140, so 10-pixel steps
        // stop exactly there. When the text fits, the limit is positive and the arrow never shows.
        if (scrollY > -(b * lineHeight - (this.panelHeight - 60))) {
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 6, (panelX + 158), (panelY + 180), 0);
            if (isActionKey(6)) {
                this.scrollY -= 10;
            }
        }
        // Restores the full-screen clip so later drawing is not cut to the panel.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    /**
     * Renders the help page, splitting each helpTexts entry into fixed-length character chunks
     * instead of measuring pixels, with the same clipping and scroll limits as the about page.
     */
    private void paintHelp(final Graphics graphics) {
        drawBackground(graphics, true);
        final int panelX = this.panelX;
        int panelY = this.panelY;
        final int panelWidth = this.panelWidth;
        drawOutlinedTextAnchored(graphics, "\u6e38\u620f\u5e2e\u52a9", centerX, panelY + 10, 0xffff00, 0xcc8f33, 0x11);
        graphics.setColor(-1);
        drawRightSoftKey(graphics);
        panelY = this.panelY + 40 + scrollY;
        // characters per line
        final int n = (panelWidth - 30) / charWidth;
        int n2 = 0;
        graphics.setClip(panelX, this.panelY + 40, panelWidth, this.panelHeight - 60);
        byte b = 0;
        for (int i = 0; i < helpTexts.length; ++i) {
            final String s = helpTexts[i];
            for (int j = 0; j < s.length(); j += n) {
                n2 = 0;
                // The last chunk of each entry is cut at the string's end.
                final int n3 = (j + n < s.length()) ? (j + n) : s.length();
                final String substring = s.substring(j, n3);
                graphics.drawString(substring, centerX, panelY, 0x11);
                panelY += lineHeight;
                ++b;
            }
        }
        if (scrollY < 0) {
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 5, (panelX + 158), (this.panelY + 50), 0);
            if (isActionKey(1)) {
                this.scrollY += 10;
            }
        }
        if (scrollY > -(b * lineHeight - (this.panelHeight - 60))) {
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 6, (panelX + 158), (this.panelY + 180), 0);
            if (isActionKey(6)) {
                this.scrollY -= 10;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    /**
     * The soft keys sit in the bottom 24 pixels, in the left and right corners.
     */
    public static void drawLeftSoftKey(final Graphics graphics) {
        drawImageAt(graphics, okImage, 0, screenHeight - 24, 0);
    }
    public static void drawRightSoftKey(final Graphics graphics) {
        drawImageAt(graphics, exitImage, screenWidth - 24, screenHeight - 24, 0);
    }
    /**
     * Draws the music and effects rows, each with an icon and a column of rising bars showing its
     * volume, and marks the focused row.
     */
    private void paintSettings(final Graphics graphics) {
        drawBackground(graphics, true);
        final int panelY = this.panelY;
        drawOutlinedTextAnchored(graphics, "\u6e38\u620f\u8bbe\u7f6e", centerX, panelY + 10, 0xffff00, 0xcc8f33, 0x11);
        // Images load on the first settings paint, and menuImage is loaded here only if it is
        // still null at that point.
        if (musicIcon == null) {
            musicIcon = loadImage("/music");
            if (menuImage == null) {
                menuImage = loadImage("/menu-4");
            }
        }
        // With a height of 240, the music row is at y 70 and the effects row 80 pixels lower, at
        // 150.
        int rowY = (screenHeight >> 1) - 50;
        final int iconX = (screenWidth - musicIcon.getWidth()) >> 1;
        drawOutlinedText(graphics, "\u97f3\u4e50\uff1a", centerX - 30, rowY - lineHeight - 10, 0xffff00, 0xcc8f33);
        if (optionFocus == 0) {
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 2, centerX - 50, rowY - 26, 0);
        }
        graphics.drawImage(musicIcon, iconX, rowY - 5, 0);
        graphics.setColor(65280);
        // one rising bar per ten volume points
        final int musicBars = soundPlayer.volumeLevel / 10;
        for (int i = 0; i < musicBars; ++i) {
            graphics.fillRect(iconX + 33 + i * 9, rowY + 39 - (i << 2), 6, i + 1 << 2);
        }
        rowY += 80;
        drawOutlinedText(graphics, "\u97f3\u6548\uff1a", centerX - 30, rowY - lineHeight - 10, 0xffff00, 0xcc8f33);
        if (optionFocus == 1) {
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 2, centerX - 50, rowY - 26, 0);
        }
        graphics.drawImage(musicIcon, iconX, rowY - 5, 0);
        graphics.setColor(65280);
        final int sfxBars = sfxVolume / 10;
        for (int i = 0; i < sfxBars; ++i) {
            graphics.fillRect(iconX + 33 + i * 9, rowY + 39 - (i << 2), 6, i + 1 << 2);
        }
        drawLeftSoftKey(graphics);
    }
    /**
     * Draws arrowImage whole for mode 0 and through drawImageRegion with arguments 2, 1 and 3 for
     * modes 1, 2 and 3. Any other mode draws nothing, and drawImageAligned applies the same
     * mapping to any image.
     */
    public static void drawIcon(final Graphics graphics, final int n, final int n2, final int n3) {
        final int width = arrowImage.getWidth();
        final int height = arrowImage.getHeight();
        if (n3 == 0) {
            drawImageAt(graphics, arrowImage, n, n2, 0);
        } else if (n3 == 1) {
            drawImageRegion(graphics, arrowImage, 0, 0, width, height, 2, n, n2, 0);
        } else if (n3 == 2) {
            drawImageRegion(graphics, arrowImage, 0, 0, width, height, 1, n, n2, 0);
        } else if (n3 == 3) {
            drawImageRegion(graphics, arrowImage, 0, 0, width, height, 3, n, n2, 0);
        }
    }
    public static void drawImageAligned(final Graphics graphics, final Image image, final int n, final int n2, final int n3) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        if (n3 == 0) {
            drawImageAt(graphics, image, n, n2, 0);
        } else if (n3 == 1) {
            drawImageRegion(graphics, image, 0, 0, width, height, 2, n, n2, 0);
        } else if (n3 == 2) {
            drawImageRegion(graphics, image, 0, 0, width, height, 1, n, n2, 0);
        } else if (n3 == 3) {
            drawImageRegion(graphics, image, 0, 0, width, height, 3, n, n2, 0);
        }
    }
    /**
     * Delegates to the static tileMap, which must be set before this runs.
     */
    private static void paintHud(final Graphics graphics) {
        tileMap.draw(graphics);
    }
    /**
     * Draws the actors in the camera frame, with b passed through to drawPlayer.
     */
    private void paintSprites(final Graphics graphics, final boolean b) {
        for (int i = 0; i < this.actorList.elements.length; ++i) {
            final Actor actor = (Actor) this.actorList.elements[i];
            if (actor.enabled && actor.kind != 7) {
                // With soundOn, the first pass skips the player except in gameState 8 or 12 with
                // bonusB 0.
                if (GameCanvas.soundOn && actor == GameCanvas.player) {
                    if ((GameCanvas.gameState == 8 || GameCanvas.gameState == 12) && this.bonusB == 0) {
                        // The player is drawn with its stage temporarily set to pendingList, and
                        // afterwards stage is left at mapSprites rather than at its earlier value.
                        GameCanvas.player.stage = this.pendingList;
                        drawPlayer(graphics, actor, b, GameCanvas.cameraX, GameCanvas.cameraY, 0);
                        GameCanvas.player.stage = this.mapSprites;
                    }
                } else {
                    drawPlayer(graphics, actor, b, GameCanvas.cameraX, GameCanvas.cameraY, 0);
                }
            }
        }
        // kind 7 is drawn on top of the others
        for (int j = 0; j < this.actorList.elements.length; ++j) {
            final Actor actor = (Actor) this.actorList.elements[j];
            if (actor.kind == 7 && actor.enabled) {
                drawPlayer(graphics, actor, b, GameCanvas.cameraX, GameCanvas.cameraY, 0);
            }
        }
        // With soundOn, the player is drawn after every other actor: in states 8 and 12 only when
        // bonusB is 1, otherwise whenever player is set.
        if (GameCanvas.soundOn) {
            if (GameCanvas.gameState == 8 || GameCanvas.gameState == 12) {
                if (this.bonusB == 1 && GameCanvas.player != null) {
                    drawPlayer(graphics, GameCanvas.player, b, GameCanvas.cameraX, GameCanvas.cameraY, 0);
                    if (GameCanvas.bonusA == 1) {
                        // baseActor is drawn at the player's start position offset by the camera,
                        // 10 pixels lower.
                        drawPlayer(graphics, this.baseActor, b, GameCanvas.player.startX + GameCanvas.cameraX, GameCanvas.player.startY + GameCanvas.cameraY + 10, 0);
                        // Once baseActor is blocked, bonusA becomes 2, which ends this overlay.
                        // The player's current stage is saved in pendingList for the first pass,
                        // and stage is replaced by mapSprites.
                        if (this.baseActor.blocked) {
                            GameCanvas.bonusA = 2;
                            this.pendingList = GameCanvas.player.stage;
                            GameCanvas.player.stage = this.mapSprites;
                        }
                    }
                }
            } else if (GameCanvas.player != null) {
                drawPlayer(graphics, GameCanvas.player, b, GameCanvas.cameraX, GameCanvas.cameraY, 0);
                if (GameCanvas.bonusA == 1) {
                    drawPlayer(graphics, this.baseActor, b, GameCanvas.player.startX + GameCanvas.cameraX, GameCanvas.player.startY + GameCanvas.cameraY + 10, 0);
                    if (this.baseActor.blocked) {
                        GameCanvas.bonusA = 2;
                        this.pendingList = GameCanvas.player.stage;
                        GameCanvas.player.stage = this.mapSprites;
                    }
                }
            }
        }
        // The map name is printed at (2, 2) only in camera mode 0.
        if (this.cameraMode2 == 0) {
            drawOutlinedText(graphics, GameCanvas.tileMap.mapName, 2, 2, 0xffff00, 0xcc8f33);
        }
    }
}
