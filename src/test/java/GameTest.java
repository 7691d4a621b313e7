/*
 * Drives the MIDlet end to end in MicroEmulator's headless host. start boots the suite from a
 * generated JAD and finds the game-loop thread, and press sends key codes through the emulated
 * buttons. settle blocks until each key has been taken and the loop is asleep again, so the
 * assertions can read the canvas, menu and display fields directly. Each test starts fresh and
 * stop ends the loop afterwards; the continue test uses the "file" store so progress survives a
 * restart.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;

/** Runs the MIDlet in MicroEmulator's headless host and presses its buttons as a user does. */
public class GameTest {

    /**
     * These match the codes GameDisplay.handleKey reads: SOFT1 and SOFT2 pause and FIRE takes a
     * step.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, SOFT1 = -6, SOFT2 = -7, CLEAR = -8;
    // menuTable rows
    static final int PRACTICE = 0, NEW_GAME = 1, INFO = 2, CONTINUE = 4, SLOTS = 5, SETTINGS = 7,
        HELP = 9, EXTRA = 10, ABOUT = 24, EXIT = 26, MAIN_MENU = 31;

    GameCanvas canvas;
    MenuController menu;
    GameDisplay display;
    Thread loop;

    /**
     * The JAD copies the built manifest and appends extra properties, so a test can set app
     * properties such as Extra-URL; rms picks the emulator's record store kind.
     */
    void start(String rms, String extraProperties) throws Exception {
        File jad = File.createTempFile("suite", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write(new String(Files.readAllBytes(Paths.get("target/classes/META-INF/MANIFEST.MF")), "UTF-8"));
            out.write(extraProperties);
        }
        ThePooh previous = ThePooh.instance;
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
            "--rms", rms, "--propertiesjad", jad.getPath(), "ThePooh"});
        // A different instance proves a new MIDlet was constructed rather than the previous test's
        // one being reused.
        assertNotSame(previous, ThePooh.instance);
        canvas = ThePooh.instance.canvas;
        menu = canvas.menu;
        display = canvas.display;
        // Polls every 10 ms, up to 5 s, for the thread whose stack holds GameCanvas.run; the loop
        // thread starts in startApp, possibly after Headless.main returns.
        for (int i = 0; i < 500 && loop == null; i++) {
            Thread.sleep(10);
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (runFrame(t.getStackTrace()) >= 0) {
                    loop = t;
                }
            }
        }
        settle();
    }

    void start() throws Exception {
        start("memory", "");
    }

    /** Presses and releases the phone's button for each key code, giving the loop time to take it. */
    void press(int... codes) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        // The first keyboard event adds the Clear (backspace) button that the device file lacks.
        J2SEDeviceButtonsHelper.getButton(ButtonName.BACK_SPACE);
        // Each code is matched to the first button with that key code; a code with no button is
        // skipped without failing.
        for (int code : codes) {
            for (Object b : DeviceFactory.getDevice().getButtons()) {
                J2SEButton button = (J2SEButton) b;
                if (button.getKeyCode() == code) {
                    input.buttonPressed(button, '\0');
                    input.buttonReleased(button, '\0');
                    break;
                }
            }
            settle();
        }
    }

    /**
     * Returns the stack index of GameCanvas.run, or -1. An index above 0 means run is calling
     * something, which settle checks for sleep.
     */
    static int runFrame(StackTraceElement[] stack) {
        for (int i = 0; i < stack.length; i++) {
            if (stack[i].getClassName().equals("GameCanvas") && stack[i].getMethodName().equals("run")) {
                return i;
            }
        }
        return -1;
    }

    /** Waits until the key has reached the canvas and the game loop has taken it and gone back to sleep, or ended. */
    void settle() throws Exception {
        CountDownLatch delivered = new CountDownLatch(1);
        // callSerially runs after earlier queued events on the event thread, so once the latch
        // opens the key has reached keyPressed.
        Display.getDisplay(ThePooh.instance).callSerially(delivered::countDown);
        delivered.await(5, TimeUnit.SECONDS);
        // Gives up after 500 tries, about 5 s, and returns at once once the loop has ended, as
        // after Exit.
        for (int i = 0; i < 500 && loop.isAlive(); i++) {
            // The flags are read before the stack, so a sleep seen is one that began after the key was taken.
            boolean taken = !GameCanvas.keyPending && !canvas.actionRequested;
            StackTraceElement[] stack = loop.getStackTrace();
            int run = runFrame(stack);
            // The frame just above run being sleep means the loop has finished its handling and
            // repaint for this key.
            if (taken && run > 0 && stack[run - 1].getMethodName().equals("sleep")) {
                return;
            }
            Thread.sleep(10);
        }
    }

    int row() {
        // Maps the selected visible index to its menuTable row, the numbering of the row
        // constants.
        return menu.visibleItems[menu.selected];
    }

    /** Moves down to a row of the current page and selects it. */
    void choose(int row) throws Exception {
        // At most ten presses; the assert then fails if the row could not be reached on this page.
        for (int i = 0; i < 10 && row() != row; i++) {
            press(DOWN);
        }
        assertEquals(row, row());
        press(FIRE);
    }

    /** Starts a new game, takes steps, pauses and leaves for the main menu by Clear and Yes. */
    void playSteps(int steps) throws Exception {
        choose(NEW_GAME);
        for (int i = 0; i < steps; i++) {
            press(FIRE);
        }
        press(SOFT1, CLEAR, FIRE);
        // Page 1 is the main menu.
        assertEquals(1, menu.menuType);
    }

    void assertPlaying(int stage, int step) {
        assertFalse(display.menuShown);
        assertEquals(2, display.state);
        assertEquals(stage, display.stage);
        assertEquals(step, display.step);
    }

    int pixel(int x, int y) {
        // Reads one pixel of the emulator's screen image and masks off alpha so it compares with
        // plain colours.
        int[] rgb = new int[1];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()
            .getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @After
    public void stop() throws Exception {
        // Ending the loop and joining for up to 5 s leaves no loop thread behind; tests also call
        // this mid-test to restart the suite.
        if (loop != null) {
            canvas.actionRequested = true;
            loop.join(5000);
            loop = null;
        }
    }

    @Test
    public void startShowsMainMenuWithContinueGreyAndExtraHidden() throws Exception {
        start();
        assertTrue(display.menuShown);
        assertEquals(1, menu.menuType);
        assertEquals(10, menu.visibleCount);
        // With no progress the Continue row is greyed (bit 1); with no Extra-URL the Extra row is
        // hidden (bit 2).
        assertEquals(1, menu.itemFlags[CONTINUE] & 1);
        assertEquals(2, menu.itemFlags[EXTRA] & 2);
        assertEquals(PRACTICE, row());
    }

    @Test
    public void movingSkipsGreyAndHiddenRowsAndWraps() throws Exception {
        start();
        // Key 56 moves down like DOWN. From Practice: New Game, Info, then Slots, skipping the
        // greyed Continue.
        press(DOWN, 56, DOWN);
        assertEquals(SLOTS, row());
        press(UP);
        assertEquals(INFO, row());
        // Key 50 moves up like UP; one more UP from Practice wraps to Exit.
        press(50, 50);
        assertEquals(PRACTICE, row());
        press(UP);
        assertEquals(EXIT, row());
        // From Exit, two ups pass About and land on Help, skipping the hidden Extra row; two downs
        // go back to Exit and one more wraps to Practice.
        press(50, 50);
        assertEquals(HELP, row());
        press(DOWN, DOWN);
        assertEquals(EXIT, row());
        press(56);
        assertEquals(PRACTICE, row());
    }

    @Test
    public void soundRowTurnsSoundAndMusicOffAndOn() throws Exception {
        start();
        choose(SETTINGS);
        assertEquals(3, menu.menuType);
        // Flag 0x8 marks sound on and 0x10 sound off; switching off also stops and drops the
        // player.
        assertEquals(0x8, menu.itemFlags[row()]);
        press(FIRE);
        assertFalse(GameCanvas.soundOn);
        assertEquals(0x10, menu.itemFlags[row()]);
        assertNull(display.sound.player);
        press(FIRE);
        assertTrue(GameCanvas.soundOn);
        assertEquals(0x8, menu.itemFlags[row()]);
        assertEquals(Player.STARTED, display.sound.player.getState());
        press(SOFT2);
        assertEquals(1, menu.menuType);
    }

    @Test
    public void helpTopicsOpenScrollAndGoBack() throws Exception {
        start();
        choose(HELP);
        assertEquals(4, menu.menuType);
        // Menu pages opened by successive help topics; after each one, SOFT2 returns to page 4 and
        // DOWN moves to the next topic.
        int[] pages = {5, 15, 6, 7, 8, 9};
        for (int i = 0; i < pages.length; i++) {
            press(FIRE);
            assertEquals(pages[i], menu.menuType);
            if (i == 0) {
                press(DOWN, DOWN);
                // In the first topic each DOWN scrolls one text line, so two downs give twice the
                // font height and UP takes one back.
                assertEquals(2 * display.textFont.getHeight(), menu.targetScroll);
                press(UP);
                assertEquals(display.textFont.getHeight(), menu.targetScroll);
            }
            press(SOFT2, DOWN);
            assertEquals(4, menu.menuType);
        }
        press(CLEAR);
        assertEquals(1, menu.menuType);
    }

    @Test
    public void aboutShowsTheSuiteVersion() throws Exception {
        start();
        // Two ups from Practice wrap to Exit and then reach About.
        press(UP, UP, FIRE);
        assertEquals(11, menu.menuType);
        // The row's wrapped lines are joined with spaces, so the check does not depend on where
        // the text wrapped.
        String text = String.join(" ", menu.itemTextLines[row()]);
        assertTrue(text, text.startsWith("Version 1.0.0."));
    }

    @Test
    public void slotListShowsWhatEachSlotHolds() throws Exception {
        start();
        // Four steps give progress 4, shown as stage 2, step 2 in slot 0; slot 1 was never
        // written.
        playSteps(4);
        choose(SLOTS);
        assertEquals(14, menu.menuType);
        assertEquals("Stage 2, step 2", display.slotNames[0]);
        assertEquals("", display.slotNames[1]);
        press(SOFT2);
        assertEquals(1, menu.menuType);
    }

    @Test
    public void infoOpensAtOnceWithoutProgressElseAfterYes() throws Exception {
        start();
        // With no progress Info opens straight away, and any key closes the popup.
        choose(INFO);
        assertFalse(display.menuShown);
        assertEquals(7, display.state);
        press(DOWN);
        assertTrue(display.menuShown);
        playSteps(1);
        choose(INFO);
        // With progress saved, Info first asks on page 18; SOFT2 declines and FIRE accepts.
        assertEquals(18, menu.menuType);
        press(SOFT2);
        assertEquals(1, menu.menuType);
        choose(INFO);
        press(FIRE);
        assertFalse(display.menuShown);
        assertEquals(7, display.state);
    }

    @Test
    public void exitAsksAndEndsTheMidletOnYes() throws Exception {
        start();
        // Clear on the main menu asks to exit on page 12; UP from Practice reaches Exit, which
        // asks the same.
        press(CLEAR);
        assertEquals(12, menu.menuType);
        press(SOFT2);
        assertEquals(1, menu.menuType);
        press(UP, FIRE);
        assertEquals(12, menu.menuType);
        press(FIRE);
        assertTrue(canvas.actionRequested);
        // After Yes the loop ends and the emulator no longer holds this MIDlet.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof ThePooh);
    }

    @Test
    public void newGameStartsAtStageZeroWithoutProgress() throws Exception {
        start();
        playSteps(2);
        choose(NEW_GAME);
        assertPlaying(0, 0);
        // Two steps had saved progress 2; a new game clears it.
        assertEquals(0, display.progress);
    }

    @Test
    public void playTakesStepsThroughTheStagesToTheEnd() throws Exception {
        start();
        choose(NEW_GAME);
        // Key 53 steps like FIRE. Three steps finish stage 0, so progress is 3 at stage 1, step 0;
        // five more give progress 8 at stage 2, step 2.
        press(FIRE, 53, FIRE);
        assertPlaying(1, 0);
        assertEquals(3, display.progress);
        press(FIRE, FIRE, FIRE, FIRE, FIRE);
        assertPlaying(2, 2);
        // The ninth step ends the game, resetting progress and greying Continue again.
        press(FIRE);
        assertTrue(display.menuShown);
        assertEquals(1, menu.menuType);
        assertEquals(0, display.progress);
        assertEquals(1, menu.itemFlags[CONTINUE] & 1);
    }

    @Test
    public void pauseThenResumeKeepsStageAndStep() throws Exception {
        start();
        choose(NEW_GAME);
        // Four steps reach stage 1, step 1 (progress 4); SOFT2 opens the pause page and FIRE on
        // its first row resumes.
        press(FIRE, FIRE, FIRE, FIRE, SOFT2);
        assertTrue(display.menuShown);
        assertEquals(2, menu.menuType);
        assertTrue(display.resumeMenu);
        press(FIRE);
        assertPlaying(1, 1);
    }

    @Test
    public void pauseThenMainMenuEnablesContinue() throws Exception {
        start();
        choose(NEW_GAME);
        press(FIRE, SOFT1);
        choose(MAIN_MENU);
        assertEquals(1, menu.menuType);
        assertFalse(display.resumeMenu);
        // One step saved progress 1, so Continue is enabled and three downs from Practice reach
        // it.
        assertEquals(0, menu.itemFlags[CONTINUE]);
        press(DOWN, DOWN, DOWN);
        assertEquals(CONTINUE, row());
    }

    @Test
    public void continueAfterRestartLoadsTheSavedStageAndStep() throws Exception {
        start("file", "");
        choose(NEW_GAME);
        // Five steps save progress 5 to the file store; after the restart it is read back and
        // Continue resumes at stage 1, step 2.
        press(FIRE, FIRE, FIRE, FIRE, FIRE);
        stop();
        start("file", "");
        assertEquals(5, display.progress);
        choose(CONTINUE);
        assertPlaying(1, 2);
    }

    @Test
    public void practicePlaysTheFirstStageWithoutTouchingProgress() throws Exception {
        start();
        // One step of play leaves progress 1; practice's three steps end it without saving, so
        // slot 0 still shows stage 1, step 2.
        playSteps(1);
        choose(PRACTICE);
        assertEquals(10, display.state);
        assertEquals(0, display.stage);
        press(FIRE, FIRE);
        assertEquals(2, display.step);
        press(FIRE);
        assertTrue(display.menuShown);
        assertEquals(1, display.progress);
        assertEquals("Stage 1, step 2", display.slotNames[0]);
    }

    @Test
    public void extraRowAsksTheHostToOpenTheUrl() throws Exception {
        final List<String> messages = new ArrayList<String>();
        // The headless host reports platformRequest as a message, which this listener collects.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        start("memory", "Extra-URL: http://localhost/extra\n");
        // With an Extra-URL set, the Extra row is visible and three ups from Practice reach it;
        // FIRE asks on page 19 and a second FIRE passes the URL to the host.
        assertEquals(0, menu.itemFlags[EXTRA]);
        press(UP, UP, UP);
        assertEquals(EXTRA, row());
        press(FIRE);
        assertEquals(19, menu.menuType);
        press(FIRE);
        assertTrue(messages.toString(), messages.toString().contains("http://localhost/extra"));
    }

    @Test
    public void arrowSheetDrawsWhereListsAndTextsOverflow() throws Exception {
        start();
        SpriteSheet arrow = display.arrow;
        assertEquals(2, arrow.frameCount);
        assertEquals(22, arrow.width);
        // Column five pixels in from the left of an arrow centred on the list; upY is just above
        // the list box and downY just below it.
        int arrowX = menu.boxX + ((menu.listWidth - arrow.width) >> 1) + 5;
        int upY = menu.boxY - arrow.height;
        int downY = menu.boxY + menu.boxHeight + 5;
        // The main menu overflows both ways, so both arrows are drawn; the first help topic starts
        // at its top and shows only the down arrow until twenty downs reach its end.
        assertEquals(0xfee440, pixel(arrowX, upY));
        assertEquals(0xfee440, pixel(arrowX, downY));
        choose(HELP);
        press(FIRE);
        assertEquals(0xfee440, pixel(arrowX, downY));
        assertNotEquals(0xfee440, pixel(arrowX, upY));
        for (int i = 0; i < 20; i++) {
            press(DOWN);
        }
        assertEquals(0xfee440, pixel(arrowX, upY));
        assertNotEquals(0xfee440, pixel(arrowX, downY));

        // A stream that hands over one byte a call, and a first frame 100 wide and high (137 scaled).
        byte[] sheet = Files.readAllBytes(Paths.get("target/classes/arrow.bin"));
        sheet[4 + 86 + 12] = sheet[4 + 86 + 14] = 100;
        // The stream returns at most one byte per read call, so SpriteSheet must cope with short
        // reads.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(sheet) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        // Built the same way GameDisplay builds it: the length int first, then the rest of the
        // stream.
        SpriteSheet wide = new SpriteSheet(in, in.readInt());
        assertEquals(2, wide.frameCount);
        assertEquals(137, wide.maxWidth);
        assertEquals(137, wide.maxHeight);
    }
}
