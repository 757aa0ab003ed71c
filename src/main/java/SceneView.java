/*
 * Draws a scripted sequence of scenes chosen by the scene field. paint draws the current scene and
 * moves to nextScene when GameCanvas.fadeScreen returns true or a counter reaches its mark. With
 * nextScene starting at 2, the order is 1, 2, 3, 4, 3, 5, 6 and then 0, where scene 3 is the text
 * page reused between the picture scenes. stepAnimation and scrollLayers move the hero, enemy,
 * platform and target positions that paintLayers draws. phase and frame are shared counters that
 * each scene resets when it hands over.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneView {

    public Image background = null;
    public Image platform = null;
    public Image bubble = null;
    public Image banner = null;
    public Image hero = null;
    public Image[] enemies = null;
    public Sprite target = null;
    /**
     * In MIDP constants this is the system face, italic style and small size.
     */
    private Font font = Font.getFont(0, 2, 8);

    public String text = "";
    public short heroX = 0;
    public short heroY = 0;
    /**
     * Only scrollLayers changes scrollY, and it is the y offset the background is drawn at.
     */
    private short scrollY = 0;
    public short[] enemyX = null;
    public short[] enemyY = null;
    public byte scene = 0;
    public short platformX = 0;
    public short platformY = 0;
    public short bubbleX = 0;
    public short bubbleY = 0;
    public short bannerX = 0;
    public short bannerY = 0;
    public short textY = 0;
    public short speed = 0;
    public byte phase = 0;
    public boolean finished = false;
    public byte frame = 0;
    public byte previousScene = 0;
    /**
     * After a text page nextScene is set back to 3, so every picture scene but the last is
     * followed by a text page.
     */
    private byte nextScene = 2;

    /**
     * When phase steps through 1 to 6 once each, the hero and enemy moves cancel: heroX goes +1 +1
     * -2 +1 -1 and heroY goes +1 +1 -2, so a full cycle ends at the starting positions.
     */
    public final void stepAnimation() {
        int i;
        // Phases 1 to 6 need enemyY to be non-null, and phases 4 to 6 need enemyX as well.
        if (phase == 1) {
            heroX++;
            for (i = 0; i < enemyY.length; i++) {
                enemyY[i]++;
            }
        } else {
            if (phase == 2) {
                heroX++;
                for (i = 0; i < enemyY.length; i++)
                    enemyY[i]++;
            } else if (phase == 3) {
                heroX = (short) (heroX - 2);
                for (i = 0; i < enemyY.length; i++)
                    enemyY[i] = (short) (enemyY[i] - 2);
            } else if (phase == 4) {
                heroY++;
                for (i = 0; i < enemyX.length; i++)
                    enemyX[i]++;
            } else if (phase == 5) {
                heroY++;
                heroX++;
                // enemyX.length bounds the loop but enemyY is indexed too, so the two arrays must
                // have the same length.
                for (i = 0; i < enemyX.length; i++) {
                    enemyX[i]++;
                    enemyY[i]++;
                }
            } else if (phase == 6) {
                heroY = (short) (heroY - 2);
                heroX--;
                for (i = 0; i < enemyX.length; i++) {
                    enemyX[i] = (short) (enemyX[i] - 2);
                    enemyY[i]--;
                }
                // Resetting to 0 ends the cycle; phase 0 or a value above 6 moves nothing.
                phase = 0;
            }
        }
    }

    /**
     * background must be non-null. The hero, enemies and platform move down by speed, and the
     * background offset advances only until it reaches the image height.
     */
    public final void scrollLayers() {
        heroY = (short) (heroY + speed);
        if (scrollY < background.getHeight()) {
            scrollY = (short) (scrollY + speed);
        }
        // This clamp makes the offset cycle: with height 100 and speed 4, 98 becomes 102, which is
        // pulled back to 90, then 94, 98 and 90 again.
        if (scrollY >= background.getHeight()) {
            scrollY = (short) (background.getHeight() - 10);
        }
        if (enemyY != null) {
            for (int i = 0; i < enemyY.length; i++) {
                enemyY[i] = (short) (enemyY[i] + speed);
            }
        }
        // The target moves the other way, up by speed.
        if (target != null)
            target.y -= speed;
        platformY = (short) (platformY + speed);
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        switch (scene) {
            case 1:
                // Scene 1: layered picture; the soft key moves on to the next scene.
                paintLayers(g);
                // fadeScreen's second argument is 1 here and 0 at the exit points of the later
                // scenes.
                if (GameCanvas.fadeScreen(g, 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, GameCanvas.padding, GameCanvas.frameDelay, GameCanvas.tileSize)) {
                    scene = nextScene;
                    previousScene = nextScene;
                    nextScene = 3;
                }
                return;

            case 2:
                // Scene 2: once phase is past 60 the soft key sets the story
                // text and moves on to the next scene.
                paintLayers(g);
                // phase is a byte, so the mark above 60 can be reached before it wraps at 127.
                if (phase > 60 && GameCanvas.fadeScreen(g, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, GameCanvas.padding, GameCanvas.frameDelay, GameCanvas.tileSize)) {
                    scene = nextScene;
                    previousScene = nextScene;
                    text = "\u4e00\u6bb5\u60ca\u9669\u79bb\u5947\u7684\u7ecf\u5386\uff0c\u4e00\u573a\u7cbe\u5fc3\u7b56\u5212\u7684\u9634\u8c0b\uff0c\u4e00\u7fa4\u540c\u5fc3\u534f\u529b\u7684\u4f19\u4f34\uff0c\u8ba9\u521d\u4e0b\u897f\u6d0b\u7684\u90d1\u548c\u6b63\u9762\u4e34\u7740\u4e00\u573a\u5de8\u5927\u7684\u8003\u9a8c\u3002";
                    phase = 0;
                    nextScene = 4;
                    return;
                } else
                    return;

            case 3:
                // Scene 3: text page. Draws the text in fixed-length lines
                // starting at textY; phase counts up to 50 before the soft key
                // leaves the page.
                g.setColor(0xfac725);
                int xy = textY;
                // This draws slices of charsPerLine chars. With a length of 10 and 4 per line it
                // draws 0..4, 4..8 and 8..10. When the length is an exact multiple, the last pass
                // draws an empty string. charsPerLine must be above zero.
                for (int i = 0; i <= text.length(); i += GameCanvas.charsPerLine) {
                    int endPos = i + GameCanvas.charsPerLine;
                    if (endPos >= text.length()) {
                        g.drawString(text.substring(i, text.length()), 15, xy, 0);
                    } else {
                        g.drawString(text.substring(i, endPos), 15, xy, 0);
                    }
                    xy += GameCanvas.lineHeight + 5;
                }

                // phase waits at 0 for the opening fadeScreen, counts 1 to 49 by one per paint,
                // then waits at 50 for the closing fadeScreen.
                if (phase == 0) {
                    if (GameCanvas.fadeScreen(g, 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, GameCanvas.padding, GameCanvas.frameDelay, GameCanvas.tileSize)) {
                        phase = 1;
                        return;
                    }
                } else if (phase == 50) {
                    if (GameCanvas.fadeScreen(g, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, GameCanvas.padding, GameCanvas.frameDelay, GameCanvas.tileSize)) {
                        scene = nextScene;
                        previousScene = nextScene;
                        // nextScene 0 is kept so the text page can lead to scene 0; any other
                        // value becomes 3.
                        if (nextScene != 0)
                            nextScene = 3;
                        text = "";
                        phase = 0;
                        return;
                    }
                } else {
                    phase++;
                    return;
                }
                break;

            case 4:
                // Scene 4: counts frames up to 54, then the soft key sets the
                // next text and enters the next scene.
                paintLayers(g);
                if (phase == 0 && GameCanvas.fadeScreen(g, 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, GameCanvas.padding, GameCanvas.frameDelay, GameCanvas.tileSize))
                    phase = 1;

                // frame counts up by one per paint whatever phase is; at 54 the scene waits for
                // fadeScreen.
                if (frame == 54) {
                    if (GameCanvas.fadeScreen(g, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, GameCanvas.padding, GameCanvas.frameDelay, GameCanvas.tileSize)) {
                        scene = nextScene;
                        previousScene = nextScene;
                        text = "\u9762\u5bf9\u5f3a\u5927\u7684\u654c\u4eba\uff0c\u5230\u5e95\u662f\u653e\u5f03\u8fd8\u662f\u575a\u6301\uff0c\u5728\u8fd9\u573a\u529b\u91cf\u60ac\u6b8a\u7684\u751f\u6b7b\u8f83\u91cf\u4e4b\u4e2d\uff0c\u6b7b\u4ea1\u7684\u9634\u5f71\u7b3c\u7f69\u5728\u6bcf\u4e2a\u4eba\u7684\u5934\u4e0a\u3002";
                        nextScene = 5;
                        phase = 0;
                        frame = 0;
                        return;
                    } else
                        return;
                } else {
                    frame++;
                    return;
                }
            case 5:
                // Scene 5: tiled background and layers; switches to scene 6 at frame 26.
                for (int x = 0; x < 240; x += 40)
                    g.drawImage(background, x, 0, 0);
                paintLayers(g);
                if (frame == 0) {
                    if (GameCanvas.fadeScreen(g, 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, GameCanvas.padding, GameCanvas.frameDelay, GameCanvas.tileSize)) frame = 1;
                }
                // This switch happens at frame 26 without waiting for fadeScreen.
                if (frame == 26) {
                    scene = 6;
                    previousScene = 6;
                    nextScene = 0;
                    phase = 0;
                    frame = 0;
                    return;
                }
                break;

            case 6:
                // Scene 6: background, platform, bubble and banner; once phase
                // is 18 the soft key returns to scene 0.
                if (background != null) {
                    // Each column gets one copy at y 0 and one at scrollY.
                    for (int x = 0; x < 240; x += 40) {
                        g.drawImage(background, x, 0, 0);
                        g.drawImage(background, x, scrollY, 0);
                    }
                }
                if (platform != null) {
                    g.drawImage(platform, platformX, platformY, 0);
                    // A second copy of a fixed region is placed directly to the right, at
                    // platformX + 126.
                    GameCanvas.drawImageRegion(g, platform, 0, 0, 126, 505, 2, platformX + 126, platformY, 0);
                }
                int width, height;
                // The bubble appears only from phase 2 on.
                if (bubble != null && phase >= 2) {
                    g.drawImage(bubble, bubbleX, bubbleY, 0);
                    width = bubble.getWidth();
                    height = bubble.getHeight();
                    GameCanvas.drawImageRegion(g, bubble, 0, 0, width, height, 2, bubbleX + width, bubbleY, 0);
                }
                if (banner != null) {
                    g.drawImage(banner, bannerX, bannerY, 0);
                    width = banner.getWidth();
                    height = banner.getHeight();
                    GameCanvas.drawImageRegion(g, banner, 0, 0, width, height, 2, bannerX + width, bannerY, 0);
                }
                // Leaving for scene 0 also clears banner, so it is not drawn next time.
                if (phase == 18 && GameCanvas.fadeScreen(g, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, GameCanvas.padding, GameCanvas.frameDelay, GameCanvas.tileSize)) {
                    scene = 0;
                    previousScene = 0;
                    nextScene = 0;
                    phase = 0;
                    frame = 0;
                    banner = null;
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws background, platform, target, hero and enemies in that order, so each later layer
     * covers the earlier ones.
     */
    private void paintLayers(Graphics g) {
        if (background != null) {
            for (int x = 0; x < 240; x += 40)
                g.drawImage(background, x, scrollY, 0);
        }
        if (platform != null) {
            // Flash the screen white on a few frames.
            if (frame == 11 || frame == 13 || frame == 21 || frame == 25) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            g.drawImage(platform, platformX, platformY, 0);
            GameCanvas.drawImageRegion(g, platform, 0, 0, 126, 505, 2, platformX + 126, platformY, 0);
        }
        if (target != null) {
            GameCanvas.instance.drawEffect(g, target, true, 0, 0);
        }
        if (hero != null) {
            g.drawImage(hero, heroX, heroY, 0);
            GameCanvas.drawImageRegion(g, hero, 0, 0, 122, 192, 2, heroX + 122, heroY, 0);
        }
        if (enemies != null) {
            int i;
            // enemyX and enemyY need at least as many entries as enemies, and only index 3 gets
            // the extra copy to its right.
            for (i = 0; i < enemies.length; i++) {
                g.drawImage(enemies[i], enemyX[i], enemyY[i], 0);
                if (i == 3) {
                    GameCanvas.drawImageRegion(g, enemies[i], 0, 0, 43, 89, 2, enemyX[i] + 43, enemyY[i], 0);
                }
            }
        }

    }

    /**
     * Clears the background, platform, bubble and banner references but keeps hero and enemies,
     * then requests a collection and waits 10 ms.
     */
    public final void unloadImages() {
        background = null;
        platform = null;
        bubble = null;
        banner = null;
        System.gc();
        GameCanvas.waitMillis(10L);
    }
}
