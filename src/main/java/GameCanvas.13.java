/*
 * Draws a loading screen. On the first call drawProgress loads two bar images and picks one tip
 * string from a resource, then every call clears the screen and draws a percentage, a partly
 * filled bar and the tip wrapped over several lines. release() drops the cached images and tip, so
 * the next drawProgress call loads them again. The static fields give the screen size and text
 * metrics used for layout.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static short screenWidth = 320;
    public static short screenHeight = 240;
    public static short tileSize = 50;
    private static String[] menuLabels = null;
    public static byte charsPerLine = 18;
    public static byte charWidth = 0;
    public static byte lineHeight = 0;

    private byte tabIndex2 = 0;
    private Image barBackground = null;
    private Image barFill = null;
    private String tipText = "";

    // 绘制读取进度条
    public final void drawProgress(Graphics g, int index, int total) {
        // barBackground also marks whether loading has happened, so the images and tip are read
        // once per release() cycle.
        if (barBackground == null) {
            barBackground = loadImage("/l1");
            barFill = loadImage("/l2");
            //  tips
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/info_bin.data"));
            try {
                // The resource holds a count byte followed by that many UTF strings; reading stops
                // at the chosen index, so later strings are never read.
                byte b = dis.readByte();
                int tip = randomInRange(2, 0, b);
                for (int i = 0; i < b; i++) {
                    String s = dis.readUTF();
                    if (i == tip) {
                        tipText = "小提示：" + s;
                        break;
                    }
                }
                dis.close();
            } catch (IOException ignored) {
            }
        }
        int barW = barBackground.getWidth();
        int barH = barBackground.getHeight();
        // The fill grows in steps of barW / total. For example, barW 200, total 8 and index 2
        // gives 25 * 3 = 75, and the clamp below keeps it within barW.
        int fillW = barW / total * (index + 1);
        if (fillW > barW) {
            fillW = barW;
        }
        g.setColor(0x181818);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        // With the numbers above, 75 * 100 / 200 gives 37.
        int percent = (fillW * 100 / barW);
        g.drawString(percent + "%", (screenWidth >> 1) - 10, (screenHeight >> 1) - 50, 0);
        if (barBackground != null) {
            int bx = (screenWidth >> 1) - (barW >> 1);
            int by = (screenHeight >> 1) - 20;
            drawImageAt(g, barBackground, bx, by, 0);
            if (fillW > 0) {
                // Only the left fillW pixels of barFill are drawn over the background.
                drawImageRegion(g, barFill, 0, 0, fillW, barH, 0, bx, by, 0);
            }
            int sy = by + (lineHeight + barBackground.getHeight());
            int len = tipText.length();
            // Full chunks of charsPerLine characters start at x = 15. The shorter last chunk is
            // roughly centred: with a screen width of 320, 6 characters and charWidth 12, it
            // starts at 160 - 3 * 12 = 124.
            for (int i = 0; i < len; i += charsPerLine) {
                //截取字符串写在两个参数之间 包头不包尾
                if (i + charsPerLine <= len) {
                    g.drawString(tipText.substring(i, i + charsPerLine), 15, sy, 0);
                } else {
                    g.drawString(tipText.substring(i, len), (screenWidth >> 1) - ((len - i) / 2 * charWidth), sy, 0);
                }
                sy += lineHeight;
            }
        }
        waitMillis(20L);
    }

    // 删除进度条图片
    public final void release() {
        // Clearing barBackground makes the next drawProgress reload the images and pick a new tip.
        barBackground = null;
        barFill = null;
        tipText = "";
        System.gc();
        waitMillis(10L);
    }

}
