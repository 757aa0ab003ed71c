/*
 * Stand-in for the phone's SMS billing overlay, an outside service that cannot be had here. It
 * only lets the game's code run: every item stays unpaid, so the activation asked at New Game and
 * at the story's trial stop, 御剑飞行, 双倍经验 and 连升三级 all stay locked. show() opens a box
 * saying that billing is unavailable; any key closes it.
 */
import javax.microedition.lcdui.Graphics;

public final class AboutText {

    public static GameCanvas canvas;

    /** Logo sequence before the options page: 2 shows logo0 then logo1. */
    public static byte splashMode = 2;

    /** Label of the seventh title entry, which is left out of the cursor cycle. */
    public static String title = "";

    public static boolean wrapCursor = false;

    public static boolean initiallyActive = false;

    /** False: the system menu lists the purchase rows. */
    public static boolean billingDisabled = false;

    public static boolean loading = false;

    public static boolean playing = false;

    public static boolean ready = true;

    public static boolean leftKeyHeld;

    public static boolean rightKeyHeld;

    public static boolean upKeyHeld;

    public static boolean downKeyHeld;

    private static short width;

    private static short height;

    /** Paid for or unlocked; never set by this stand-in. */
    public boolean opened = false;

    public static void setScreenSize(short w, short h) {
        width = w;
        height = h;
        canvas.controller = new AboutText();
        canvas.bagMenu = new AboutText();
        canvas.shopMenu = new AboutText();
        canvas.mainMenu = new AboutText();
        canvas.itemMenu = new AboutText();
        canvas.smsPanel = new AboutText();
        canvas.dialogOverlay = new AboutText();
    }

    public static void show(AboutText item) {
        canvas.dialogOverlay = item;
        canvas.hasOverlay = true;
    }

    public void refresh() {
        if (leftKeyHeld || rightKeyHeld || upKeyHeld || downKeyHeld) {
            canvas.hasOverlay = false;
        }
        leftKeyHeld = false;
        rightKeyHeld = false;
        upKeyHeld = false;
        downKeyHeld = false;
    }

    public void paint(Graphics g, Object unused) {
        g.setClip(0, 0, width, height);
        g.setColor(0x142337);
        g.fillRect(20, (height >> 1) - 30, width - 40, 60);
        g.setColor(0xFED8A3);
        g.drawRect(20, (height >> 1) - 30, width - 41, 59);
        g.drawString("计费服务不可用", width >> 1, (height >> 1) - 20, Graphics.HCENTER | Graphics.TOP);
        g.drawString("按键返回", width >> 1, (height >> 1) + 2, Graphics.HCENTER | Graphics.TOP);
    }
}
