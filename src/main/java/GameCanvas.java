/*
 * Runs the game on a full-screen canvas with its own loop thread. keyPressed stores the key and
 * raises a flag. The loop passes that key to the menu controller or to the game display, whichever
 * is shown, then repaints, waits for the paint to finish and sleeps 40 ms. paint is routed the
 * same way and publishes the current Graphics in a static field for the other classes to draw
 * through. The constructor loads the line-indexed string table, then builds the display and menu
 * and shows the menu first.
 */
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Screen size is read once in the constructor; the display and menu lay out from these
     * statics.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * Valid only while a paint call is running; the drawing code must not use it from the loop
     * thread.
     */
    static Graphics graphics;                 // the Graphics being painted
    static int keyCode;                       // last key pressed
    /**
     * Only one key is held: a second press before the loop takes the first overwrites keyCode, so
     * the first is lost.
     */
    static boolean keyPending = false;        // set by keyPressed, cleared by the handler
    static boolean soundOn = true;

    String[] strings;                         // line N of /strings.txt is string N
    String placeholderText;                   // replaces '#' in string 8
    boolean actionRequested = false;          // ends the loop and the MIDlet
    final GameDisplay display;
    final MenuController menu;

    GameCanvas() {
        // Full-screen mode is set before the size is read, so the width and height cover the whole
        // screen.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        strings = readStrings("/strings.txt");
        placeholderText = ThePooh.instance.getAppProperty("MIDlet-Version");
        // The display is built before the menu, which takes it; buildMenu must run before the menu
        // is shown.
        display = new GameDisplay(this);
        menu = new MenuController(this, display);
        menu.buildMenu();
        display.setMenuShown(true);
    }

    private String[] readStrings(String name) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            // Characters are decoded as UTF-8 and read one at a time; '\n' ends a line and '\r' is
            // dropped, so CRLF files give the same lines.
            Reader in = new InputStreamReader(getClass().getResourceAsStream(name), "UTF-8");
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (Exception ex) {
        }
        // Text after the last newline is always kept. A file ending in a newline therefore gives a
        // trailing empty string, and a failed read keeps whatever was gathered so far.
        lines.addElement(line.toString());
        return toArray(lines);
    }

    private static String[] toArray(Vector lines) {
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Greedy word wrap: as many words a line as fit in width. */
    static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        // Using <= takes the final word after the last space: for "ab cd" the words are "ab"
        // (0..2) and "cd" (3..5), then start becomes 6 and the loop stops.
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            // A word is moved to a new line only when the line already holds text, so a word wider
            // than width is never split and sits on its own line.
            if (line.length() > 0 && font.stringWidth(line + " " + word) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = (line.length() > 0) ? line + " " + word : word;
            }
            start = end + 1;
        }
        // The last line is always added, so empty text gives one empty line.
        lines.addElement(line);
        return toArray(lines);
    }

    /**
     * Sound.play stops any playing track first and loops the new one without end, so only one
     * track plays at a time.
     */
    final void playEffect(byte track) {
        if (soundOn) {
            display.sound.play(track);
        }
    }

    final void changeMusic(byte track) {
        playEffect(track);
    }

    public void run() {
        while (!actionRequested) {
            // The key is handled here on the loop thread, not in keyPressed, so game and menu
            // state change only between paints.
            if (keyPending) {
                if (display.menuShown) {
                    menu.handleKey();
                } else {
                    display.handleKey();
                }
            }
            repaint();
            // serviceRepaints blocks until paint has run, so each frame is drawn before the loop
            // sleeps.
            serviceRepaints();
            try {
                Thread.sleep(40);
            } catch (InterruptedException ex) {
            }
        }
        // Reached only after actionRequested is set; it ends the MIDlet from the loop thread.
        ThePooh.instance.notifyDestroyed();
    }

    protected void keyPressed(int code) {
        keyCode = code;
        keyPending = true;
    }

    /**
     * The same menuShown test as in run picks the painter, so the screen shown is always the one
     * that handles keys.
     */
    protected void paint(Graphics g) {
        graphics = g;
        if (display.menuShown) {
            menu.paint();
        } else {
            display.paint();
        }
    }
}
