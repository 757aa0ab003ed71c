/*
 * MIDlet entry point: the constructor stores itself in the static instance field, takes the
 * Display and shows a new GameCanvas, so the lifecycle callbacks stay empty, and quit ends the
 * application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {

    public static MainMIDlet instance = null;
    private static Display display = null;

    public MainMIDlet() {
        instance = this;
        display = Display.getDisplay(this);
        display.setCurrent(new GameCanvas());
    }

    protected void startApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
    }

    public final void quit() {
        notifyDestroyed();
    }

}
