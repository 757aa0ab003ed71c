/*
 * Drives one game screen: it moves actors one tile at a time, either for story scripts or along a
 * found path, and scrolls the shared static camera so it stays inside the map. It also parses map
 * cells and the shop list from binary resources, and draws the sound options page with drifting
 * bubbles and volume bars. Screen size, tileMap, cameraX/cameraY and one Random are static and
 * shared by all methods. A tile step starts by setting an actor's phase to the tile size and
 * committing its new row and column at once. Each later tick subtracts the speed from phase until
 * it reaches zero.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static short screenWidth = 320;
    public static short screenHeight = 240;
    public static short tileSize = 50;
    public static short worldWidth = 20;
    private short scrollOffset = 0;
    public static byte charWidth = 0;
    public static byte lineHeight = 0;
    public static TileMap tileMap = null;
    /**
     * Camera offsets are zero or negative. The movers keep cameraX between -(mapCols*tileW -
     * screenWidth) and 0, and cameraY the same way with rows and height.
     */
    public static short cameraX = 0;
    public static short cameraY = 0;

    private byte tabIndex2 = 0;

    private byte menuCursor = 0;
    private byte aiState = 0;
    private byte listCount = 0;

    private Image menuImage = null;

    private byte firstVisibleSlot = 0;
    public static MusicPlayer soundPlayer = new MusicPlayer(); // 音乐播放器

    /**
     * Allocated lazily with 12 entries each the first time paintOptions runs, then moved every
     * frame.
     */
    private short[] bubbleX = null;
    private short[] bubbleY = null;
    private byte[] bubbleSpeedX = null;
    private byte[] bubbleSpeedY = null;

    private Image highlightImage = null;
    /**
     * updateScriptMove increments this when a scripted actor uses up its steps.
     */
    short scriptIndex = 0;// 剧情的序号索引
    /**
     * Cleared whenever a scripted move finishes, so the next script step can start.
     */
    boolean stepDone = false;
    public static int sfxVolume = 0; // 当前音效
    private static Random random = new Random(System.currentTimeMillis());// 伪随机数

    /**
     * loadShopData compares this against each record ID byte in the shop file.
     */
    private byte bgmId = 0; // 商店ID

    private String scriptText = "";

    /**
     * Filled from the comma list of the matched shop; entryCounts is given the same length, all
     * zeros.
     */
    private byte[] entryKinds = null;

    private byte[] entryCounts = null;

    /**
     * Sized from the current lengths of Unit.skillList and Unit.enemyList, one counter per entry.
     */
    private byte[] buyList = null;
    private byte[] partCounts = null;

    private static Image musicIcon = null; // 音乐图标

    private static Image backgroundImage3 = null; // 背景

    private static Image[] iconImages = null; // 气泡图片

    private static Image okImage = null; // 确定

    private static Image exitImage = null; // 退出

    private static byte optionFocus = 0; // 选项焦点

    // 剧情中按方向逐格移动角色，步数走完后恢复站立状态
    private void updateScriptMove(Actor actor) {
        // step is pixels per tick and phase is the pixels left in the current tile step. With
        // tileW 50 and speed 5 one tile takes 10 ticks. Direction 0 is left, 1 right, 2 up, 3
        // down; targetId is the row and ownerId the column.
        byte step = actor.moveSpeed;
        if(actor.moveDirection == 0) {
            // A new step begins only when the actor is idle between tiles, steps remain, the
            // target cell's block type is not 1 and no other actor stands there. Otherwise it
            // waits and tries again on the next tick.
            if(actor.phase == 0 && actor.moveSteps > 0 && tileMap.getBlockType(actor, 0, actor.targetId, actor.ownerId - 1) != 1 && findActorAt(actor, actor.targetId, actor.ownerId - 1, false) == null) {
                actor.phase = tileMap.tileW;
                actor.ownerId--;
                // turnMode 1 faces the walking direction, the same facing moveToTile uses.
                // turnMode 2 faces the other way. Any other value keeps the current animation.
                // Role 77 keeps its mirror flag.
                if(actor.turnMode == 1) {
                    if(actor.character.roleId != 77) {
                        actor.mirrored = 1;
                    }
                    actor.animState = 5;
                } else if(actor.turnMode == 2) {
                    actor.mirrored = 0;
                    actor.animState = 5;
                }
            }
            if(actor.phase > 0) {
                actor.startX -= step;
                actor.phase -= step;
                // flipped marks the actor the camera follows. The camera moves opposite to the
                // actor and is pinned at 0 once it passes the map edge, which also ends the
                // following.
                if(actor.flipped) {
                    if(cameraX > 0) {
                        cameraX = 0;
                        actor.flipped = false;
                    } else {
                        cameraX += step;
                    }
                }
                if(actor.phase == 0) {
                    actor.moveSteps--;
                }
            }
        } else if(actor.moveDirection == 1) {
            if(actor.phase == 0 && actor.moveSteps > 0 && tileMap.getBlockType(actor, 0, actor.targetId, actor.ownerId + 1) != 1 && findActorAt(actor, actor.targetId, actor.ownerId + 1, false) == null) {
                actor.phase = tileMap.tileW;
                actor.ownerId++;
                if(actor.turnMode == 1) {
                    actor.mirrored = 0;
                    actor.animState = 5;
                } else if(actor.turnMode == 2) {
                    actor.mirrored = 1;
                    actor.animState = 5;
                }
            }
            if(actor.phase > 0) {
                actor.startX += step;
                actor.phase -= step;
                if(actor.flipped) {
                    // The right limit is the map width minus the screen width. For example, 30
                    // columns of 32 px on a 320 px screen give -640.
                    if(cameraX < -(tileMap.mapCols * tileMap.tileW - screenWidth)) {
                        cameraX = (short)(-(tileMap.mapCols * tileMap.tileW - screenWidth));
                        actor.flipped = false;
                    } else {
                        cameraX -= step;
                    }
                }
                if(actor.phase == 0) {
                    actor.moveSteps--;
                }
            }
        } else if(actor.moveDirection == 2) {
            if(actor.phase == 0 && actor.moveSteps > 0 && tileMap.getBlockType(actor, 0, actor.targetId - 1, actor.ownerId) != 1 && findActorAt(actor, actor.targetId - 1, actor.ownerId, false) == null) {
                actor.phase = tileMap.tileH;
                actor.targetId--;
                if(actor.turnMode == 1) {
                    actor.mirrored = 0;
                    actor.animState = 4;
                } else if(actor.turnMode == 2) {
                    actor.mirrored = 0;
                    actor.animState = 3;
                }
            }
            if(actor.phase > 0) {
                actor.startY -= step;
                actor.phase -= step;
                if(actor.flipped) {
                    if(cameraY > 0) {
                        cameraY = 0;
                        actor.flipped = false;
                    } else {
                        cameraY += step;
                    }
                }
                if(actor.phase == 0) {
                    actor.moveSteps--;
                }
            }
        } else if(actor.moveDirection == 3) {
            if(actor.phase == 0 && actor.moveSteps > 0 && tileMap.getBlockType(actor, 0, actor.targetId + 1, actor.ownerId) != 1 && findActorAt(actor, actor.targetId + 1, actor.ownerId, false) == null) {
                actor.phase = tileMap.tileH;
                actor.targetId++;
                if(actor.turnMode == 1) {
                    actor.mirrored = 0;
                    actor.animState = 3;
                } else if(actor.turnMode == 2) {
                    actor.mirrored = 0;
                    actor.animState = 4;
                }
            }
            if(actor.phase > 0) {
                actor.startY += step;
                actor.phase -= step;
                if(actor.flipped) {
                    if(cameraY < -(tileMap.mapRows * tileMap.tileH - screenHeight)) {
                        cameraY = (short)(-(tileMap.mapRows * tileMap.tileH - screenHeight));
                        actor.flipped = false;
                    } else {
                        cameraY -= step;
                    }
                }
                if(actor.phase == 0) {
                    actor.moveSteps--;
                }
            }
        }
        // This also runs when moveSteps started at zero, so such a move ends at once. Walk
        // animations 3, 4 and 5 become standing 0, 1 and 2, and the actor's default behavior comes
        // back.
        if(actor.moveSteps <= 0) {
            if(actor.scripted) {
                scriptIndex++;
                stepDone = false;
            }
            // 行走动画切回对应的站立动画
            if(actor.animState == 3) {
                actor.animState = 0;
            } else if(actor.animState == 4) {
                actor.animState = 1;
            } else if(actor.animState == 5) {
                actor.animState = 2;
            }
            actor.actionState = 0;
            actor.scripted = false;
            actor.turnMode = 0;
            actor.flipped = false;
            actor.behavior = actor.defaultBehavior;
        }
    }

    // 向相邻格子迈出一步；格子被占用时放弃当前目标
    private void moveToTile(Actor actor, int row, int col, int pathIndex) {
        // row and col are expected to be one cell away. The path entry is removed only when the
        // step really starts.
        if(findActorAt(actor, row, col, false) == null) {
            actor.phase = tileMap.tileW;
            actor.pathFinder.path.removeAt(pathIndex);
            // sfx stores the direction for stepMove: 0 up, 1 down, 2 left, 3 right. A cell that
            // matches none of these keeps the old sfx and animation, but the indices still move.
            if(row < actor.targetId && col == actor.ownerId) {
                actor.sfx = 0;
                actor.animState = 4;
                actor.mirrored = 0;
            } else if(row > actor.targetId && col == actor.ownerId) {
                actor.sfx = 1;
                actor.animState = 3;
                actor.mirrored = 0;
            } else if(row == actor.targetId && col < actor.ownerId) {
                actor.sfx = 2;
                actor.animState = 5;
                actor.mirrored = 1;
            } else if(row == actor.targetId && col > actor.ownerId) {
                actor.sfx = 3;
                actor.animState = 5;
                actor.mirrored = 0;
            }
            // Grid indices are committed now; stepMove moves the pixel position toward them over
            // the next ticks.
            actor.targetId = (byte)row;
            actor.ownerId = (byte)col;
            return;
        }
        // When the cell is taken, the goal is dropped but the path entry stays.
        actor.moveTarget = null;
    }

    /**
     * Moves the actor one tick in the sfx direction. A following camera scrolls only while the
     * actor's cell, seen on screen, is past the screen center. Because >> binds tighter than < and
     * >, each test compares against half the screen. For example, with tileH 32, row 3 and cameraY
     * -64, 96-64=32 is below 120, so the camera scrolls up. An sfx outside 0..3 does nothing.
     */
    private static void stepMove(Actor actor, int step) {
        switch(actor.sfx) {
        case 0:
            if(actor.phase > 0) {
                actor.startY -= step;
                actor.phase -= step;
                if(actor.flipped) {
                    if(actor.targetId * tileMap.tileH + cameraY < screenHeight >> 1 && cameraY < (int)0)
                        cameraY += step;
                    if(cameraY > (int)0) {
                        cameraY = 0;
                        return;
                    }
                }
            }
            break;

        case 1:
            if(actor.phase > 0) {
                actor.startY += step;
                actor.phase -= step;
                if(actor.flipped) {
                    short temp = (short)(-(tileMap.mapRows * tileMap.tileH - screenHeight));
                    if(actor.targetId * tileMap.tileH + cameraY > screenHeight >> 1 && cameraY > temp)
                        cameraY -= step;
                    if(cameraY < (int)temp)
                        cameraY = temp;
                    return;
                }
            }
            break;

        case 2:
            if(actor.phase > 0) {
                actor.startX -= step;
                actor.phase -= step;
                if(actor.flipped) {
                    if(actor.ownerId * tileMap.tileW + cameraX < screenWidth >> 1 && cameraX < (int)0)
                        cameraX += step;
                    if(cameraX > (int)0) {
                        cameraX = 0;
                        return;
                    }
                }
            }
            break;

        case 3:
            if(actor.phase > 0) {
                actor.startX += step;
                actor.phase -= step;
                if(actor.flipped) {
                    short temp = (short)(-(tileMap.mapCols * tileMap.tileW - screenWidth));
                    if(actor.ownerId * tileMap.tileW + cameraX > screenWidth >> 1 && cameraX > temp)
                        cameraX -= step;
                    if(cameraX < (int)temp)
                        cameraX = temp;
                }
            }
            break;

        default:
        }
    }

    /**
     * Reads one cell record field by field. Unread values must still be consumed so that the
     * following fields stay aligned, so the read order must match the file exactly.
     */
    private static void readMapData(Cell cell, DataInputStream stream) {
        try {
            stream.readByte();
            stream.readBoolean();
            cell.frameIndex = stream.readByte();
            stream.readByte();
            cell.frameCount = stream.readByte();
            stream.readByte();
            stream.readBoolean();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readBoolean();
            cell.active = stream.readBoolean();
            // The two size bytes are present only when the active flag is true. They are unsigned,
            // 0 to 255.
            if(cell.active) {
                cell.sizeX = (short)stream.readUnsignedByte();
                cell.sizeY = (short)stream.readUnsignedByte();
            }
            short len = stream.readShort();
            cell.grid = new short[len][];
            for(int i = 0; i < len; i++) {
                // Each grid row stores its signed index byte in slot 0, followed by sublen
                // unsigned bytes. Index 4 with bytes 10 and 200 gives {4, 10, 200}.
                byte indx = stream.readByte();
                byte sublen = stream.readByte();
                cell.grid[i] = new short[sublen + 1];
                cell.grid[i][0] = indx;
                for(int j = 1; j < sublen + 1; j++) {
                    cell.grid[i][j] = (short)stream.readUnsignedByte();
                }
            }
        } catch(IOException e) {
            // On a read error the cell keeps whatever was filled in so far.
            System.out.println("ERR");
        }
    }

    /**
     * Cuts the source at each delimiter match found by indexOf. "1,2,3" with "," matches at 1 and
     * 3, giving "1" and "2", and the tail after the last match gives "3". Adjacent delimiters give
     * empty segments, and a source with no delimiter comes back as one segment.
     */
    public static String[] splitString(String source, String delimiter) {
        int i = 0;
        ObjectList segments = new ObjectList();
        Object o = null;
        int index = 0;
        int cursor = 0;
        cursor = source.indexOf(delimiter);
        int length = source.length();
        int sublen = delimiter.length();
        while(cursor < length && cursor != (int)-1) {
            segments.add(source.substring(index, cursor));
            index = cursor + sublen;
            cursor = source.indexOf(delimiter, cursor + sublen);
        }
        segments.add(source.substring(index + 1 - sublen));
        String[] segmentArray = new String[segments.elements.length];
        for(i = 0; i < segments.elements.length; i++) {
            segmentArray[i] = (String)segments.elements[i];
        }
        return segmentArray;
    }

    /**
     * max <= 0 returns 0, and max == min makes the % divide by zero, which throws
     * ArithmeticException. One value is discarded before the one that is used. With min 3 and max
     * 10, a positive draw gives 0..6 + 3, so 3..9. A negative draw gives -6..0 - 3, and the
     * absolute value gives 3..9 again.
     */
    public static int randomInRange(int seed, int min, int max) {
        int random_max = max;
        int random_min = min;
        if(max <= 0) {
            return 0;
        } else {
            int i;
            int result;
            random.nextInt();
            if((i = random.nextInt()) < 0) {
                result = i % (random_max - random_min) - random_min;
            } else {
                result = i % (random_max - random_min) + random_min;
            }
            if(result < 0) {
                result = -result;
            }
            return result;
        }
    }

    /**
     * Bounds given in reverse order are swapped first, so clamp(15, 10, 0) returns 10.
     */
    public static int clamp(int num, int lowerLimit, int upperLimit) {
        int temp;
        if(lowerLimit > upperLimit) {
            temp = lowerLimit;
            lowerLimit = upperLimit;
            upperLimit = temp;
        }
        if(num > upperLimit) {
            return upperLimit;
        }
        if(num < lowerLimit) {
            return lowerLimit;
        }
        return num;
    }

    // 读取下哪个商店的数据
    private void loadShopData() {
        int i;
        // Layout: a count byte, then for each shop an ID byte, a UTF name and a UTF comma list.
        // The ID is read unsigned and cast back to byte, so it compares with bgmId in the same
        // signed range.
        DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/shop_bin.data"));
        try {
            // This local hides the field of the same name, which stays unchanged.
            int listCount = dis.readUnsignedByte();
            for(i = 0; i < listCount; i++) {
                byte n;
                if(bgmId == (n = (byte)dis.readUnsignedByte())) {
                    scriptText = dis.readUTF();
                    System.out.println("ShopName:" + scriptText);
                    String list = dis.readUTF();
                    String[] lists;
                    lists = splitString(list, ",");
                    entryKinds = new byte[lists.length];
                    entryCounts = new byte[lists.length];
                    for(int j = 0; j < lists.length; j++) {
                        // A non-numeric entry throws NumberFormatException, which the IOException
                        // handler does not catch.
                        entryKinds[j] = Byte.parseByte((String)lists[j]);
                        entryCounts[j] = 0;// 初始都是0.
                    }
                    lists = null;
                    break;
                } else {
                    // Skips the name and list of a shop that does not match. If no shop matches,
                    // entryKinds and entryCounts keep their earlier values.
                    dis.readUTF();
                    dis.readUTF();
                }
            }
            dis.close();
            dis = null;
        } catch(IOException e) {}

        // Runs even after a read error, because the IOException is swallowed above.
        buyList = new byte[Unit.skillList.elements.length];

        partCounts = new byte[Unit.enemyList.elements.length];
        highlightImage = loadImage("/shop_1");
    }

    // 绘制选项菜单
    private void paintOptions(Graphics graphics) {
        final byte COLOR_WHITE = 0;
        final byte COLOR_YELLOW = 1;
        // 填充背景
        graphics.setColor(0x181818);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // 音乐界面初始化
        if(musicIcon == null) {
            musicIcon = loadImage("/music");
            backgroundImage3 = loadImage("/t1"); // 背景图
            iconImages = new Image[2];
            iconImages[0] = loadImage("/t4");
            iconImages[1] = loadImage("/t5");
            okImage = loadImage("/ok");
            exitImage = loadImage("/exit");

            // 为气泡分配
            bubbleX = new short[7 + 5];
            bubbleY = new short[7 + 5];
            bubbleSpeedX = new byte[7 + 5];
            bubbleSpeedY = new byte[7 + 5];
            for(int i = 0; i < bubbleX.length; i++) {
                // 气泡初始化
                bubbleX[i] = (short)randomInRange(2, screenWidth - 50, screenWidth + 50);
                bubbleY[i] = (short)randomInRange(2, screenHeight - 50, screenHeight + 50);
                bubbleSpeedX[i] = (byte)randomInRange(2, 3, 10);
                bubbleSpeedY[i] = (byte)randomInRange(2, 3, 5);
            }
            if(menuImage == null) {
                menuImage = loadImage("/menu-4");
            }
        }
        // Despite its name, fontHeight is the background image height. topY puts the image's
        // bottom edge on the screen bottom, and the image is drawn a second time at x 160.
        int fontHeight = backgroundImage3.getHeight();
        int topY = GameCanvas.screenHeight - fontHeight;// 顶部Y坐标
        drawImageRegion(graphics, backgroundImage3, 0, 0, backgroundImage3.getWidth(), fontHeight, 2, 0, topY, 0);
        drawImageAt(graphics, backgroundImage3, 160, topY, 0);
        // Every bubble moves up and to the left each frame, even off screen, but is drawn only
        // inside the screen. Even slots use the first icon and odd slots the second.
        for(int i = 0; i < bubbleX.length; i++) {
            // 只画出屏幕内的气泡
            if(bubbleX[i] >= 0 && bubbleX[i] <= GameCanvas.screenWidth) {
                if(bubbleY[i] >= 0 && bubbleY[i] <= GameCanvas.screenHeight) {
                    if(i % 2 == 0) {
                        drawImageAt(graphics, iconImages[0], bubbleX[i], bubbleY[i], 0);
                    } else {
                        drawImageAt(graphics, iconImages[1], bubbleX[i], bubbleY[i], 0);
                    }
                }
            }
            bubbleX[i] -= bubbleSpeedX[i];
            bubbleY[i] -= bubbleSpeedY[i];
            // A bubble that reaches the left edge respawns near the bottom-right corner with new
            // speeds. Its vertical range here starts 30 px above the bottom rather than 50.
            if(bubbleX[i] <= 0) {
                bubbleX[i] = (short)randomInRange(2, screenWidth - 50, screenWidth + 50);
                bubbleY[i] = (short)randomInRange(2, screenHeight - 30, screenHeight + 50);
                bubbleSpeedX[i] = (byte)randomInRange(2, 3, 10);
                bubbleSpeedY[i] = (byte)randomInRange(2, 3, 5);
            }
        }

        int offsetY = (GameCanvas.screenHeight >> 1) - 80;
        // Subtraction binds tighter than >>, so this centers musicIcon, then shifts right by two
        // character widths.
        int offsetX = (GameCanvas.screenWidth - musicIcon.getWidth() >> 1) + (GameCanvas.charWidth << 1);
        // 画出音乐选项
        drawOutlinedText(graphics, "音乐：", offsetX - GameCanvas.charWidth * 3, offsetY + 10 + 15, 0xFFFF00, 0xCC8F33);
        // The two constants are compared with optionFocus: 0 marks the music row and 1 the sound
        // effect row.
        if(optionFocus == COLOR_WHITE) {// 如果为音乐
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 2, offsetX - GameCanvas.charWidth * 3 - 30, offsetY + 10 + GameCanvas.lineHeight - 1, 0);
        }
        graphics.drawImage(musicIcon, offsetX, offsetY - 5, 0);
        graphics.setColor(0x00FF00);
        int ii = soundPlayer.volumeLevel / 10;
        // Draws one bar per 10 volume points. Bar i is 4(i+1) px tall and starts 4i px higher, so
        // all bottoms line up as a staircase. Volume 35 gives bars of 4, 8 and 12 px.
        for(int i = 0; i < ii; i++) {
            graphics.fillRect(offsetX + 33 + i * 9, offsetY + 39 - (i << 2), 6, (i + 1) << 2);
        }
        offsetY += 80;
        drawOutlinedText(graphics, "音效：", offsetX - GameCanvas.charWidth * 3, offsetY + 10 + 15, 0xFFFF00, 0xCC8F33);
        if(optionFocus == COLOR_YELLOW) {// 如果为音效
            drawImageRegion(graphics, menuImage, 0, 0, 19, 13, 2, offsetX - GameCanvas.charWidth * 3 - 30, offsetY + 10 + GameCanvas.lineHeight - 1, 0);
        }
        graphics.drawImage(musicIcon, offsetX, offsetY - 5, 0);
        graphics.setColor(0x00FF00);
        ii = sfxVolume / 10;
        for(int i = 0; i < ii; i++) {
            graphics.fillRect(offsetX + 33 + i * 9, offsetY + 39 - (i << 2), 6, (i + 1) << 2);
        }
        offsetY += 70;
        graphics.setColor(0xFFFFFF);
        // charWidth * 11 / 2 is half the width of the 11-character hint, so the text is centered.
        drawOutlinedText(graphics, "请按左右键调节音量大小", (GameCanvas.screenWidth >> 1) - GameCanvas.charWidth * 11 / 2, offsetY, 0xFFFF00, 0xCC8F33);
        drawLeftSoftKey(graphics);
    }

    // 物品效果：按百分比和固定值恢复两项数值，并更新对应的显示长度
    private static void applyItemEffect(PlayerState player, Item item) {
        // player.level caps seed and player.posX caps offsetX, so both must be nonzero. Example:
        // level 200, seed 50, power 10, speed 5 gives 50 + 20 + 5 = 75, which is under the cap.
        if(item.power > 0) {
            player.seed += player.level * item.power / 100;
        }
        player.seed += item.speed;
        if(player.seed > player.level) {
            player.seed = player.level;
        }
        // 超过上限的 2/10 时清除状态
        int _atk = (player.level << 1) / 10;
        // With level 200 the threshold is 40, so a seed of 75 clears the three sprite fields.
        if(player.seed > _atk) {
            player.sprite.stamina = 0;
            player.sprite.cooldown = 0;
            player.sprite.kind = 0;
        }
        // Scales seed to a length out of 50. Multiplying before dividing keeps precision:
        // 75*1000/200 = 375, then 375*50/1000 = 18.
        player.brightness = (short)(player.seed * 1000 / player.level * 50 / 1000);
        if(item.defense > 0) {
            player.offsetX += player.posX * item.defense / 100;
        }
        player.offsetX += item.weight;
        if(player.offsetX > player.posX) {
            player.offsetX = player.posX;
        }
        player.soundVolume = (short)(player.offsetX * 1000 / player.posX * 50 / 1000);
        // A sold item also sets active and always clears the same sprite fields.
        if(item.sold) {
            player.active = true;
            player.sprite.stamina = 0;
            player.sprite.cooldown = 0;
            player.sprite.kind = 0;
        }
    }

    /**
     * Copies every field of the original into a new Projectile, one by one, and prints posY2 and
     * speed2 to standard output. A field added to Projectile gets only its default value in the
     * copy unless an assignment for it is added here.
     */
    public static Projectile copyEntity(Projectile original) {
        Projectile snapshot = new Projectile();
        snapshot.weaponId = original.weaponId;
        snapshot.nameText = original.nameText;
        snapshot.armorId = original.armorId;
        snapshot.itemId = original.itemId;
        snapshot.descText = original.descText;
        snapshot.accessoryId = original.accessoryId;
        snapshot.hp = original.hp;
        snapshot.mp = original.mp;
        snapshot.attack = original.attack;
        snapshot.defense = original.defense;
        snapshot.agility = original.agility;
        snapshot.luck = original.luck;
        snapshot.maxHp = original.maxHp;
        snapshot.maxMp = original.maxMp;
        snapshot.exp = original.exp;
        snapshot.gold = original.gold;
        snapshot.level = original.level;
        snapshot.rank = original.rank;
        snapshot.stamina = original.stamina;
        snapshot.spirit = original.spirit;
        snapshot.title = original.title;
        snapshot.status = original.status;
        snapshot.element = original.element;
        snapshot.inventory = original.inventory;
        snapshot.posX = original.posX;
        snapshot.posY = original.posY;
        snapshot.speed = original.speed;
        snapshot.flags = original.flags;
        snapshot.equipSlots = original.equipSlots;
        snapshot.timer = original.timer;
        snapshot.score = original.score;
        snapshot.hits = original.hits;
        snapshot.kills = original.kills;
        snapshot.deaths = original.deaths;
        snapshot.combo = original.combo;
        snapshot.mode = original.mode;
        snapshot.stage = original.stage;
        snapshot.seed = original.seed;
        snapshot.offsetX = original.offsetX;
        snapshot.offsetY = original.offsetY;
        snapshot.sprite = original.sprite;
        snapshot.frames = original.frames;
        snapshot.scene = original.scene;
        snapshot.posX2 = original.posX2;
        snapshot.posY2 = original.posY2;
        snapshot.returnScene = original.returnScene;
        System.out.println("GoodJI:" + snapshot.posY2);
        snapshot.speed2 = original.speed2;
        System.out.println("ArmJI:" + snapshot.speed2);
        snapshot.alive = original.alive;
        return snapshot;
    }
}
