/*
 * Draws and animates the game's on-screen interface on a MIDP canvas: a pause hook, framed message
 * screens, weather tints with a minimap marker and a sliding map-name banner, a warning box, a
 * quest panel that reveals text one character per frame, and a side menu whose tabs slide in and
 * out. Most animation state lives in fields that each draw method advances by one step per call,
 * so every draw call is also that element's frame update. Screen size, gameState, player, tileMap
 * and the shared images are static, and the draw methods read them directly. backgroundImage,
 * fontImage and cursorImages must be assigned before the methods that draw them run.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Screen size in pixels. All layout below is computed from these two values, for example
   * screenWidth >> 1 as the horizontal centre.
   */
  public static short screenWidth = 320;
  public static short screenHeight = 240;
  public static short padding = 20;
  /**
   * Current screen state. hideNotify sets it to 13 while paused, and drawMenu sets it to 7 once
   * the menu has fully slid out.
   */
  public static byte gameState = 1;
  private short charIndex = 0;
  private short scrollOffset = 0;
  private short scrollPos2 = 0;
  private static byte difficulty2 = 2;
  /**
   * Number of characters per text line in drawQuestPanel's reveal loop.
   */
  public static byte charsPerLine = 18;
  /**
   * Quest text colours, indexed by colorIndex, so colorIndex must stay within 0..3.
   */
  private int[] palette = new int[]{
            16777215, 15298562, 16169472, 16318471
  };
  /**
   * Glyph width and line height start at zero. Any widths or centring computed from them collapse
   * to their fixed margins until these are set.
   */
  public static byte charWidth = 0;
  public static byte lineHeight = 0;
  private ObjectList actorList = null;
  public static TileMap tileMap = null;
  private byte subState2 = 0;
  private byte activeId = 0;
  private static boolean busy2 = false;
  private static boolean autoMove = true;
  public static short cameraY = 0;
  public static Actor player = null;
  private boolean exiting = false;
  /**
   * drawMenu draws index 1 behind unselected tabs and index 2 behind the selected tab.
   */
  public static Image[] cursorImages = null;
  public static Image arrowImage = null;
  public static Image backgroundImage = null;
  public static Image fontImage = null;
  private String[] tabNames = {"状 态", "装 备", "背 包", "队 伍", "任 务",
            "地 图", "系 统"};
  private byte tabIndex2 = 0;
  private byte aiState = 0;
  private boolean actionsEnabled = false;
  private Image[] icons = null;
  private Image menuImage = null;
  /**
   * Text revealed by drawQuestPanel. Its length bounds charIndex, because the loop calls substring
   * up to charIndex.
   */
  private String curLabel = "";
  private byte colorIndex = 0;
  private byte warningCode = 0;
  private boolean effectActive = false;
  /**
   * Height of the black bars drawn at the top and bottom of the screen while effectActive is true.
   */
  private short effectCounter = 0;
  private SceneView menuState = null;
  private byte cutsceneStep = 0;
  private short panelY2 = 0;
  private short offsetX = 0;
  private short offsetTemp = 0;
  public static MusicPlayer soundPlayer = new MusicPlayer();
  public static byte currentMusicId = 1;
  public AboutText controller;
  public boolean hasOverlay = false;
  /**
   * gameState saved by hideNotify before it switches to the pause state 13.
   */
  private static byte returnState;
  /**
   * Parallel arrays of 12 entries, allocated by loadResources and released by unloadResources.
   * They are null outside that window.
   */
  private short[] bubbleX = null;
  private short[] bubbleY = null;
  private byte[] bubbleSpeedX = null;
  private byte[] bubbleSpeedY = null;
  /**
   * Chooses both the camera sway in updateWave and the tinted overlay in drawWeather. Zero
   * disables both.
   */
  private int weatherMode = 0;
  private boolean active = true;
  /**
   * Sway countdown for updateWave. active gives the direction, and this value is the step size
   * applied on the next frame.
   */
  private byte chapterTurns = 0;
  /**
   * Banner phase for the map title: 1 opens it, 2 closes it, 0 hides it. cameraDelay holds minus
   * half of the banner's visible width.
   */
  public byte cameraMode2 = 1;
  public short cameraDelay = 0;
  private Image backImage = null;
  /**
   * Per-tab slide distances for drawMenu. Setting it to null makes the next call rebuild the
   * staggered starting offsets.
   */
  public byte[] buffer = null;
  public boolean inBattle = false;
  /**
   * In drawMenu, 0 slides the tabs in and 1 slides them out. inBattle becomes true once they are
   * fully in, and that freezes the slide.
   */
  public byte battleTurn = 0;
  private Image mapImage = null;
  /**
   * Cached minimap marker position. markerX == 0 means it is not yet computed. lastPlayerX/Y
   * detect when the player's start position changes.
   */
  private int markerX = 0;
  private int markerY = 0;
  private int lastPlayerX = 0;
  private int lastPlayerY = 0;
  private boolean markerBlink = true;
  private Actor deadActor = null;
  public static boolean autoSave = false;

  /**
   * The platform calls this when the canvas is hidden. The early return keeps returnState from
   * being overwritten when the game is already paused or an overlay is active.
   */
  protected final void hideNotify() {
    if (gameState == 13 || hasOverlay == true) {
      return;
    }
    returnState = gameState;
    gameState = 13;
    // Saves the playing track id in currentMusicId before stopping it.
    if (soundPlayer.volumeLevel > 0 && soundPlayer.playing == true) {
      currentMusicId = (byte) soundPlayer.currentTrack;
      autoSave = false;
      soundPlayer.stop();
    }
    // Puts the player back into a resting cooldown and frame chosen by player.mode. Modes other
    // than 1, 2, 5 and 6 are left unchanged.
    if (actionsEnabled == true) {
      busy2 = false;
      autoMove = true;
      switch (player.mode) {
      case 1:
        player.cooldown = 0;
        player.animFrame = 1;
        break;

      case 2:
        player.cooldown = 1;
        player.animFrame = 2;
        break;

      case 5:
        player.cooldown = 0;
        player.animFrame = 2;
        break;

      case 6:
        player.cooldown = 0;
        player.animFrame = 0;
        break;
      }
    }
  }

  /**
   * Appends ".png" to the path. If an IOException occurs, it logs the path and returns null, so
   * callers get null instead of an exception.
   */
  public static Image loadImage(String path) {
    Image image = null;
    try {
      image = Image.createImage(path + ".png");
    } catch (IOException ex) {
      System.out.println("LoadImage Err:" + path);
    }
    return image;
  }

  public final void loadResources() {
    icons = new Image[6];
    for (int i = 0; i < icons.length; i++) {
      icons[i] = loadImage("/t" + i);
    }
    // Places the panel so that only the bottom 30 px of the first icon shows. For example, an icon
    // 80 px tall gives -50.
    panelY2 = (short) (-icons[0].getHeight() + 30);
    offsetX = 0;
    bubbleX = new short[12];
    bubbleY = new short[12];
    bubbleSpeedX = new byte[12];
    bubbleSpeedY = new byte[12];
    for (int i = 0; i < bubbleX.length; i++) {
      // Scatters the 12 bubbles around the screen's far edge. With a 320x240 screen, positions are
      // drawn from about 270..370 horizontally and 190..290 vertically.
      bubbleX[i] =
              (short) randomInRange(2, screenWidth - 50, screenWidth + 50);
      bubbleY[i] =
              (short) randomInRange(2, screenHeight - 50, screenHeight + 50);
      bubbleSpeedX[i] = (byte) randomInRange(2, 3, 10);
      bubbleSpeedY[i] = (byte) randomInRange(2, 3, 5);
    }
    // menuImage is loaded only once. unloadResources does not clear it, so it survives unload and
    // reload cycles.
    if (menuImage == null) {
      menuImage = loadImage("/menu-4");
    }
    cutsceneStep = 1;
  }

  /**
   * Reverses loadResources. It needs icons to be non-null, so loadResources must have run first.
   * The gc call and short wait give the released images a chance to be collected before the next
   * allocation.
   */
  private void unloadResources() {
    for (int i = 0; i < icons.length; i++) {
      icons[i] = null;
    }
    icons = null;
    panelY2 = 0;
    offsetX = 0;
    offsetTemp = 0;
    bubbleX = null;
    bubbleY = null;
    bubbleSpeedX = null;
    bubbleSpeedY = null;
    cutsceneStep = 0;
    System.gc();
    waitMillis(10L);
  }

  /**
   * Fills the screen, puts drawIcon pieces 0..3 at the top-left, bottom-left, top-right and
   * bottom-right corners, and joins them with 2 px border lines. arrowImage is loaded on first
   * use, and its size sets where the lines start. The local padding hides the static field of the
   * same name.
   */
  private static void drawMessageScreen(Graphics g, String message) {
    g.setColor(0x0166FB);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (arrowImage == null) {
      arrowImage = loadImage("/menu-2");
    }
    drawIcon(g, 0, 0, 0);
    drawIcon(g, 0, screenHeight - arrowImage.getHeight(), 2);
    drawIcon(g, screenWidth - 27, 0, 1);
    drawIcon(g, screenWidth - 27, screenHeight - arrowImage.getHeight(), 3);
    g.setColor(0x5A4627);
    int padding = arrowImage.getHeight();
    int lineSize = arrowImage.getWidth();
    int width = lineSize - 5;
    int y = 0;
    int w = screenWidth - 45;
    int h = 2;
    g.fillRect(width, y, w, h);
    g.fillRect(width, screenHeight - h, w, h);
    g.fillRect(0, padding - 5, h, screenHeight - padding + 5);
    g.fillRect(screenWidth - h, padding - 5, h, screenHeight - padding + 5);
    // Anchor 17 is HCENTER|TOP. Subtracting half the line height centres the single line
    // vertically.
    drawOutlinedTextAnchored(g, message, screenWidth >> 1,
            (screenHeight >> 1) - (lineHeight >> 1),
            0xffff00, 0xCC8F33, 17);
  }

  /**
   * Actors of kind 8 latch the first one found into deadActor, and only that actor is passed to
   * checkFocus. A kind 6 actor that shares the player's targetId is swapped so that it comes
   * before the player in actorList.
   */
  private void sortEntities() {
    for (int i = 0; i < actorList.elements.length; i++) {
      Actor index = (Actor) actorList.elements[i];
      if (index.kind == 8) {
        if (deadActor == null) {
          deadActor = index;
        }
        if (deadActor == index) {
          checkFocus(index);
        }
      } else if (index.kind == 6) {
        if (index.targetId == player.targetId) {
          int idx1 = actorList.indexOf(player);
          int idx2 = actorList.indexOf(index);
          if (idx1 < idx2) {
            actorList.set(idx1, index);
            actorList.set(idx2, player);
          }
        }
      }
    }
  }

  /**
   * Sways cameraY in a zero-sum cycle. In mode 1 with a start of 3, it moves +3, +2, +1, pauses
   * one frame to flip, then moves -3, -2, -1. Mode 2 does the same with steps of 2 and 1. Because
   * chapterTurns starts at 0, the first call only flips direction.
   */
  private void updateWave() {
    switch (weatherMode) {
    default:
    case 0:
      break;
    case 1:
      if (active) {
        if (chapterTurns > 0) {
          cameraY += chapterTurns;
          --chapterTurns;
        } else {
          active = false;
          chapterTurns = 3;
        }
      } else {
        if (chapterTurns > 0) {
          cameraY -= chapterTurns;
          --chapterTurns;
        } else {
          active = true;
          chapterTurns = 3;
        }
      }
      break;
    case 2:
      if (active) {
        if (chapterTurns > 0) {
          cameraY += chapterTurns;
          --chapterTurns;
        } else {
          active = false;
          chapterTurns = 2;
        }
      } else {
        if (chapterTurns > 0) {
          cameraY -= chapterTurns;
          --chapterTurns;
        } else {
          active = true;
          chapterTurns = 2;
        }
      }
      break;
    }
  }

  /**
   * Packs alpha into the top byte over the colour's low 24 bits. For example, black with alpha
   * 0xa0 gives 0xA0000000. The true flag keeps that alpha when the image is drawn.
   */
  private static Image createSolidImage(int color, int alpha, int width,
                                        int height) {
    int[] pixels = new int[width * height];
    int argb = alpha << 24 | color & 0x00FFFFFF;
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = argb;
    }
    return Image.createRGBImage(pixels, width, height, true);
  }

  private void drawWeather(Graphics g) {
    int x, y;
    switch (weatherMode) {
      case 0:
        break;
      case 1:
        // The band is built only while backImage is null. It therefore keeps the alpha of
        // whichever mode created it first.
        if (backImage == null) {
          backImage = createSolidImage(0x000000, 0xa0, screenWidth, 20);
        }
        String weatherText = "风暴";
        // Places a two-character label just left of the 69 px minimap. With charWidth 12: 320 - 24
        // - 71 = 225.
        x = screenWidth - (charWidth << 1) - 71;
        y = 2;
        drawOutlinedText(g, weatherText, x, y, 0xffff00, 0xCC8F33);
        if (backImage != null) {
          // Stacks the 20 px band down the whole screen, which takes 12 draws for a height of 240.
          // The label is drawn first, so the tint also covers it.
          for (y = 0; y < screenHeight; y += 20) {
            drawImageAt(g, backImage, 0, y, 0);
          }
        }
        break;
      case 3:
        if (backImage == null) {
          backImage = createSolidImage(0x000000, 0x78, screenWidth, 20);
        }
        weatherText = "夜晚";
        x = screenWidth - (charWidth << 1) - 71;
        y = 2;
        drawOutlinedText(g, weatherText, x, y, 0xffff00, 0xCC8F33);
        if (backImage != null) {
          for (y = 0; y < screenHeight; y += 20) {
            drawImageAt(g, backImage, 0, y, 0);
          }
        }
        break;
      case 5:
        if (backImage == null) {
          backImage = createSolidImage(0x000000, 0x64, screenWidth, 20);
        }
        weatherText = "树林";
        x = screenWidth - (charWidth << 1) - 71;
        y = 2;
        drawOutlinedText(g, weatherText, x, y, 0xffff00, 0xCC8F33);
        if (backImage != null) {
          for (y = 0; y < screenHeight; y += 20) {
            drawImageAt(g, backImage, 0, y, 0);
          }
        }
        break;
      case 7:
        if (backImage == null) {
          backImage = createSolidImage(0x000000, 0x50, screenWidth, 20);
        }
        weatherText = "夜晚";
        x = screenWidth - (charWidth << 1) - 71;
        y = 2;
        drawOutlinedText(g, weatherText, x, y, 0xffff00, 0xCC8F33);
        if (backImage != null) {
          for (y = 0; y < screenHeight; y += 20) {
            drawImageAt(g, backImage, 0, y, 0);
          }
        }
        break;
    }

    if (effectActive == true) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, effectCounter);
      g.fillRect(0, screenHeight - effectCounter, screenWidth, effectCounter);
    }

    // The marker is recomputed only after the player's start position changes. Because the clamped
    // result is always at least screenWidth - 45, markerX == 0 reliably means "stale" as long as
    // screenWidth exceeds 45.
    if (mapImage != null) {
      g.drawImage(mapImage, screenWidth - 69, 0, 0);
      if (lastPlayerX != player.startX || lastPlayerY !=
              player.startY) {
        markerX = 0;
        markerY = 0;
        lastPlayerX = player.startX;
        lastPlayerY = player.startY;
      }
      if (markerX == 0) {
        // Fixed-point scaling by 1024 onto a 42 px map. For example, startX 400 on a map 50
        // columns of 16 px wide: 409600 / 800 = 512, then 512 * 42 >> 10 = 21, then 21 + 275 =
        // 296.
        markerX = (player.startX << 10) / (tileMap.mapCols *
                tileMap.tileW);
        markerX = markerX * 42 >> 10;
        markerY = (player.startY << 10) / (tileMap.mapRows *
                tileMap.tileH);
        markerY = markerY * 42 >> 10;
        markerX += screenWidth - 45;
        markerY += 3;
        if (markerX < screenWidth - 45) {
          markerX = screenWidth - 45;
        } else if (markerX > screenWidth - 45 + 42) {
          markerX = screenWidth - 45 + 42;
        }

        if (markerY < 3) {
          markerY = 3;
        } else if (markerY > 3 + 42) {
          markerY = 3 + 42;
        }
      }

      // Toggles on every call, so the marker is drawn only on every other frame.
      if (markerBlink == true) {
        g.setColor(0xffff00);
        g.fillRect(markerX, markerY, 2, 2);
        markerBlink = false;
      } else {
        markerBlink = true;
      }
    }
    // The banner width is the name width plus 100 px, and i is half of that. Opening moves
    // cameraDelay down by 2 per frame until it reaches -i. Closing then moves it back up to 0 with
    // no hold between the two. A 4-character name with charWidth 12 gives i = 74, so each phase
    // lasts 37 frames.
    if (cameraMode2 == 1) {
      String tileMap1 = tileMap.mapName;
      x = tileMap1.length() * charWidth + 100;
      int i = x >> 1;
      drawScrollingTitle(g, tileMap1, x, i);
      if (i > -cameraDelay) {
        cameraDelay -= 2;
      } else {
        cameraDelay = (short) -i;
        cameraMode2 = 2;
      }
    } else if (cameraMode2 == 2) {
      String tileMap1 = tileMap.mapName;
      x = tileMap1.length() * charWidth + 100;
      int i = x >> 1;
      drawScrollingTitle(g, tileMap1, x, i);
      if (cameraDelay >= 0) {
        cameraDelay = 0;
        cameraMode2 = 0;
      } else {
        cameraDelay += 2;
      }
    }
  }

  /**
   * Draws the eight neighbouring offsets in the outline colour first and the fill last, so the
   * fill sits on top. Anchor 0 places the text by its top-left corner.
   */
  public static void drawOutlinedText(Graphics g, String text,
                                      int x, int y, int fillColor,
                                      int outlineColor) {
    g.setColor(outlineColor);
    g.drawString(text, x + 1, y + 1, 0);
    g.drawString(text, x - 1, y - 1, 0);
    g.drawString(text, x + 1, y - 1, 0);
    g.drawString(text, x - 1, y + 1, 0);
    g.drawString(text, x, y - 1, 0);
    g.drawString(text, x, y + 1, 0);
    g.drawString(text, x - 1, y, 0);
    g.drawString(text, x + 1, y, 0);
    g.setColor(fillColor);
    g.drawString(text, x, y, 0);
  }

  // The anchor argument is ignored; the text is always drawn with anchor 17.
  public static void drawOutlinedTextAnchored(Graphics g, String text, int x,
                                              int y,
                                              int fillColor,
                                              int outlineColor,
                                              int anchor) {
    g.setColor(outlineColor);
    g.drawString(text, x + 1, y + 1, 17);
    g.drawString(text, x - 1, y - 1, 17);
    g.drawString(text, x + 1, y - 1, 17);
    g.drawString(text, x - 1, y + 1, 17);
    g.drawString(text, x, y - 1, 17);
    g.drawString(text, x, y + 1, 17);
    g.drawString(text, x - 1, y, 17);
    g.drawString(text, x + 1, y, 17);
    g.setColor(fillColor);
    g.drawString(text, x, y, 17);
  }

  /**
   * The clip is centred on the banner and is -2 * cameraDelay wide, so at cameraDelay = -offset
   * the whole banner shows and at 0 nothing does. The four fontImage corners, mirrored or rotated
   * as needed, are placed at the clip's moving edges so the frame follows the opening. The clip is
   * reset at the end so later drawing is not cut off.
   */
  private void drawScrollingTitle(Graphics g, String title, int textWidth,
                                  int offset) {
    int centerX = (screenWidth >> 1) - offset;
    int scrollOffset = cameraDelay + offset;
    g.setClip(centerX + scrollOffset, 0, -cameraDelay << 1,
            30);
    g.setColor(0x400201);
    int imgW = fontImage.getWidth();
    int imgH = fontImage.getHeight();
    g.fillRect(centerX, 0, textWidth, 30);
    drawImageAt(g, fontImage, centerX + scrollOffset, 0, 0);
    drawImageRegion(g, fontImage, 0, 0, imgW, imgH, Sprite.TRANS_MIRROR,
            centerX - scrollOffset + textWidth - imgW, 0, 0);
    drawImageRegion(g, fontImage, 0, 0, imgW, imgH, Sprite.TRANS_MIRROR_ROT180, centerX + scrollOffset, 30 - imgH, 0);
    drawImageRegion(g, fontImage, 0, 0, imgW, imgH, Sprite.TRANS_ROT180,
            centerX - scrollOffset + textWidth - imgW, 30 - imgH, 0);
    g.setColor(0xF4A460);
    // Shifting by 50 px skips the left half of the 100 px margin. Because >> binds looser than -,
    // the y value is (30 - lineHeight) / 2.
    g.drawString(title, centerX + 50, 30 - lineHeight >> 1, 0);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Draws a 50 px box ending 20 px below screen centre, which is 90..140 on a 240 px screen, tiled
   * with backgroundImage. The tiling loop needs that image loaded. Warning codes other than 1..5
   * leave the box empty.
   */
  private void drawWarning(Graphics g) {
    int hOffset = (screenHeight >> 1) + 20;
    g.setClip(20, hOffset - 50, screenWidth - 40, 50);
    for (int y = hOffset - 50; y < hOffset;
         y += backgroundImage.getHeight()) {
      g.drawImage(backgroundImage, 20, y, 0);
    }

    String msg = null;
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0xffff00);
    g.drawRect(20, hOffset - 50, screenWidth - 40, 50);
    if (warningCode == 1) {
      msg = "还未开启御剑飞行";
      drawOutlinedTextAnchored(g, msg, screenWidth >> 1,
              hOffset - 35, 0xffff00,
              0xCC8F33, 17);
    } else if (warningCode == 2) {
      msg = "该地图无法飞行";
      drawOutlinedTextAnchored(g, msg, screenWidth >> 1,
              hOffset - 35, 0xffff00,
              0xCC8F33, 17);
    } else if (warningCode == 3) {
      msg = "该功能尚未开启！";
      drawOutlinedTextAnchored(g, msg, screenWidth >> 1,
              hOffset - 35, 0xffff00,
              0xCC8F33, 17);
    } else if (warningCode == 4) {
      msg = "脚伤无法御剑飞行";
      drawOutlinedTextAnchored(g, msg, screenWidth >> 1,
              hOffset - 35, 0xffff00,
              0xCC8F33, 17);
    } else if (warningCode == 5) {
      msg = "已开启此功能";
      drawOutlinedTextAnchored(g, msg, screenWidth >> 1,
              hOffset - 35, 0xffff00,
              0xCC8F33, 17);
    }

  }

  /**
   * Draws a 50 px panel at the bottom of the screen. It reads arrowImage without loading it, so
   * drawMessageScreen or other code must have loaded it first.
   */
  private void drawQuestPanel(Graphics g) {
    int y2;
    int h;
    g.setClip(0, screenHeight - 50, screenWidth, 50);

    for (y2 = screenHeight - 50; y2 <
            screenHeight; y2 += backgroundImage.getHeight()) {
      g.drawImage(backgroundImage, 0, y2, 0);
    }

    g.setClip(0, 0, screenWidth, screenHeight);
    drawIcon(g, 0, screenHeight - 50, 0);
    drawIcon(g, 0, screenHeight - 22, 2);
    drawIcon(g, screenWidth - 27, screenHeight - 50, 1);
    drawIcon(g, screenWidth - 27, screenHeight - 22, 3);
    h = arrowImage.getHeight();
    int lineX = arrowImage.getWidth() - 5;
    g.setColor(0x5A4627);
    g.fillRect(lineX, screenHeight - 50, screenWidth - 45, 2);
    g.fillRect(lineX, screenHeight - 2, screenWidth - 45, 2);
    g.fillRect(0, screenHeight - 50 + h, 2, 6);
    g.fillRect(screenWidth - 1, screenHeight - 50 + h, 2,
            6);
    String title = "剧情任务提示";
    // The tab is sized for the six-character title plus a 10 px margin.
    int w = 6 * charWidth + 10;
    y2 = screenHeight - 50 - lineHeight - 10;
    drawImageRegion(g, backgroundImage, 0, 0, w, lineHeight + 10,
            Sprite.TRANS_NONE, 0, y2, 0);
    g.setColor(0x5A4627);
    g.drawRoundRect(0, y2, w, lineHeight + 10, 5,
            5);
    drawOutlinedText(g, title, 5, y2 + 5, 0xffff00, 0xCC8F33);
    g.setColor(palette[colorIndex]);
    y2 = screenHeight - 42;
    // Typewriter effect: lines up to charIndex, the unfinished last line centered
    for (h = scrollPos2; h <= charIndex; h += charsPerLine) {
      int strX = 15;
      if (charIndex < h + charsPerLine) {
        int lineWidth = charIndex - h;
        if (lineWidth != 0) {
          strX = (screenWidth >> 1) - (lineWidth * charWidth >>
                  1);
        }

        g.drawString(curLabel.substring(h, charIndex),
                strX, y2, 0);
      } else {
        g.drawString(curLabel.substring(h, h + charsPerLine),
                15, y2, 0);
      }
      y2 += lineHeight;
    }

    // Reveals one more character per frame until charIndex reaches scrollOffset, which acts as the
    // reveal limit.
    if (charIndex < scrollOffset) {
      ++charIndex;
    }
  }

  public static void drawImageAt(Graphics g, Image image, int x, int y,
                                 int anchor) {
    g.drawImage(image, x, y, anchor);
  }

  /**
   * Thin wrapper over drawRegion. transform takes the Sprite TRANS_* constants.
   */
  public static void drawImageRegion(Graphics g, Image image, int srcX,
                                     int srcY,
                                     int width, int height, int transform,
                                     int x, int y, int anchor) {
    g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
  }

  private void drawMenu(Graphics g) {
    int count = tabNames.length;
    // Starting offsets 0, -5, -10 … -30 put lower tabs further off the right edge, so they arrive
    // staggered. Each tab's x is screenWidth minus its offset.
    if (buffer == null) {
      buffer = new byte[count];
      byte num = 0;
      for (int i2 = 0; i2 < count; i2++) {
        buffer[i2] = num;
        num = (byte) (num - 5);
      }

    }

    int y = screenHeight - count * 22;
    for (int i = 0; i < count; i++) {
      int x = screenWidth - buffer[i];
      if (i == tabIndex2) {
        drawImageAt(g, cursorImages[2], x - 10, y, 0);
        drawOutlinedText(g, tabNames[i], x + 20, y + 2, 0xffff00, 0x142337);
      } else {
        drawImageAt(g, cursorImages[1], x, y, 0);
        drawOutlinedText(g, tabNames[i], x + 30, y + 2, 0xFED8A3, 0x142337);
      }
      y += 22;
      if (!inBattle) {
        if (battleTurn == 0) {
          // Each tab moves 10 px per frame and is clamped at 75. Tab 0 needs 8 frames and the last
          // tab, starting at -30, needs 11. All offsets stay within byte range.
          if (buffer[i] < 75) {
            buffer[i] += 10;
            if (buffer[i] >= 75) {
              buffer[i] = 75;
            }
          }
        } else if (battleTurn == 1) {
          if (buffer[i] > 0) {
            buffer[i] -= 10;
            if (buffer[i] <= 0) {
              buffer[i] = (byte) 0;
            }
          }
        }
      }
    }
    // The last tab is the slowest to arrive and reaches 0 together with the others when closing,
    // so its offset alone decides when the slide has finished.
    --count;
    if (inBattle) {
      drawLeftSoftKey(g);
    } else {
      if (battleTurn == 0) {
        if (buffer[count] >= 75) {
          buffer[count] = 75;
          inBattle = true;
          battleTurn = 1;
        }
      } else if (battleTurn == 1) {
        // Closing has finished. Clearing buffer makes the next opening start from the staggered
        // offsets again.
        if (buffer[count] <= 0) {
          buffer[count] = 0;
          battleTurn = 0;
          exiting = false;
          battleTurn = 0;
          buffer = null;
          gameState = 7;
        }
      }
    }
  }

}
