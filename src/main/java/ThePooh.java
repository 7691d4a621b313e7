/*
 * Entry point of the suite. The constructor publishes the instance statically so the canvas can
 * read app properties and end the app, and startApp builds the canvas and its loop thread once.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class ThePooh extends MIDlet {

    static ThePooh instance;

    boolean extraUnlocked;                    // set when the suite names an Extra-URL
    GameCanvas canvas;

    public ThePooh() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after each resume, so this check keeps one canvas and one loop
        // thread.
        if (canvas == null) {
            extraUnlocked = getAppProperty("Extra-URL") != null;
            canvas = new GameCanvas();
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Asks the phone to open the suite's Extra-URL. */
    final void showExtra() {
        try {
            platformRequest(getAppProperty("Extra-URL"));
        } catch (Exception ex) {
        }
    }
}
