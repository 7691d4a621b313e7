/*
 * Holds the game's state and save slots and draws the game screen. The canvas loop sends keys here
 * while the menu is hidden, and the menu controller drives it through the flag setters and the
 * game actions. Progress counts the steps taken, stage * 3 + step, and is stored as one byte per
 * slot in a five-record store, where slot i is record i + 1. In play (state 2) each step saves
 * progress + 1, three steps advance the stage, and finishing the last stage resets progress to 0
 * and returns to the main menu. Practice (state 10) moves steps without saving, and state 7 shows
 * a word-wrapped info popup.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameDisplay {

    // The game has three stages, each of three progress steps.
    static final int STAGE_COUNT = 3;

    /**
     * Source of the string table and of the menu controller that showMenu drives.
     */
    private final GameCanvas canvas;
    final Sound sound = new Sound();

    // ===== Drawing =====
    Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    Image[] headerImages = new Image[1];      // [0] is the bar that page titles sit on
    SpriteSheet arrow;                        // frame 0 points down, frame 1 up

    /**
     * Rectangle that drawPopupFrame fills and drawPopupText clips to.
     */
    int popupX, popupY, popupWidth, popupHeight;
    /**
     * popupLineGap is the vertical advance per line, popupPage is the index of the first line
     * drawn, and popupScroll is how many pixels the text is shifted up.
     */
    int popupLineGap, popupPage, popupScroll;
    String[] popupLines;
    int popupLineCount;
    boolean showLastText = false;

    // ===== Game =====
    boolean menuShown, paused, running, resumeMenu;
    int state;                                // 2 play, 7 info, 10 practice
    int stage, step;
    int progress;                             // steps done, kept in the slot in use
    int savedStage, savedState;               // stage and state kept by the pause

    // ===== Save slots =====
    String[] slotNames = new String[5];
    /**
     * -1 until a slot is picked; applySelectedSlot copies it into slotChoice.
     */
    int selectedSlot = -1;
    int slotChoice = 0;                       // the slot in use
    /**
     * If opening fails this stays null, and every read then falls into readSlot's catch and gives
     * 0.
     */
    private RecordStore slots;

    GameDisplay(GameCanvas canvas) {
        this.canvas = canvas;
        try {
            headerImages[0] = Image.createImage("/header.png");
            // The arrow sheet is an int giving the image's length, the image, then the frames.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/arrow.bin"));
            arrow = new SpriteSheet(in, in.readInt());
            in.close();
            // The store is created if absent; the loop after it tops it up to five one-byte zero
            // records and leaves records already present untouched.
            slots = RecordStore.openRecordStore("slots", true);
            for (int i = slots.getNumRecords(); i < 5; i++) {
                slots.addRecord(new byte[1], 0, 1);
            }
        } catch (Exception ex) {
        }
        // These names are built outside the try, so they are filled even if loading failed;
        // unreadable slots show as empty.
        for (int i = 0; i < 5; i++) {
            slotNames[i] = slotName(readSlot(i));
        }
        // slotChoice starts at 0, so the first slot's progress is in effect until another is
        // applied.
        progress = readSlot(slotChoice);
    }

    // =============================================================
    // Slots
    // =============================================================

    private int readSlot(int slot) {
        try {
            // Records are numbered from 1, hence slot + 1; any failure, such as a missing store or
            // record, reads as 0, meaning no progress.
            return slots.getRecord(slot + 1)[0];
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Memory, store and cached name are updated in that order; a failed write still leaves
     * progress and the slot name changed in memory.
     */
    private void saveProgress(int p) {
        progress = p;
        try {
            slots.setRecord(slotChoice + 1, new byte[] {(byte) p}, 0, 1);
        } catch (Exception ex) {
        }
        slotNames[slotChoice] = slotName(p);
    }

    private String slotName(int p) {
        // 0 shows as empty. Otherwise, for example, p = 4 gives stage 1, step 1, shown 1-based as
        // stage 2, step 2, which the slot test expects as "Stage 2, step 2".
        return (p == 0) ? "" : progressText(p / 3, p % 3);
    }

    private String progressText(int atStage, int atStep) {
        // Strings 25 and 26 surround the 1-based stage and step numbers.
        return canvas.strings[25] + (atStage + 1) + canvas.strings[26] + (atStep + 1);
    }

    final void applySelectedSlot() {
        slotChoice = selectedSlot;
        progress = readSlot(slotChoice);
    }

    // =============================================================
    // Flags the menu sets
    // =============================================================

    final void setMenuShown(boolean shown) {
        menuShown = shown;
    }

    final void setPaused(boolean pause) {
        paused = pause;
    }

    final void setRunning(boolean run) {
        running = run;
    }

    // =============================================================
    // Game
    // =============================================================

    final void newGame() {
        // The slot is cleared before stage 0 is loaded, so Continue greys once the menu is next
        // shown.
        saveProgress(0);
        loadStage(0, true);
        step = 0;
    }

    /** The stages need nothing loaded beyond their number; the step is left alone. */
    final void loadStage(int newStage, boolean fromMenu) {
        stage = newStage;
    }

    final void restoreProgress(int p) {
        // Only the step comes from p; the stage must be set separately, as through loadStage. For
        // example, p = 5 gives step 2.
        step = p % 3;
    }

    /**
     * The stage is not changed here, so practice runs whichever stage was last loaded.
     */
    final void startFirstStage() {
        step = 0;
        state = 10;
    }

    final void enterState(int s) {
        state = s;
    }

    final void showInfo() {
        // The menu is hidden first so the loop sends the next key to handleKey, where state 7
        // leads back to the main menu.
        setMenuShown(false);
        state = 7;
        resumeSpecialState();
    }

    final void resumeSpecialState() {
        // Wraps string 5 to 85% of the screen width, for example 204 px on a 240 px screen.
        popupLines = GameCanvas.wrapText(canvas.strings[5], textFont, GameCanvas.screenWidth * 85 / 100);
        popupLineCount = popupLines.length;
    }

    /** Clears the menu's stack and shows its page; page 2 is the pause menu. */
    private void showMenu(int page) {
        // The flag is 1 when no progress is saved and 0 otherwise, and it is recomputed on every
        // showing, so it follows progress changed during play.
        canvas.menu.clearSlots();
        canvas.menu.selectMenu((byte) page);
        canvas.menu.setFlag(1, 5, (progress == 0) ? 1 : 0);
        resumeMenu = (page == 2);
        setMenuShown(true);
    }

    private void doStep() {
        // Only play saves; practice steps leave the slot alone. The save comes before the step
        // moves, so progress is one ahead of the step already counted.
        if (state == 2) {
            saveProgress(progress + 1);
        }
        // Steps 0 and 1 just advance. The third press wraps: at stage 0, step 2 the press saves
        // progress 3 and loads stage 1 at step 0.
        if (++step < 3) {
            return;
        }
        step = 0;
        // Practice never takes this branch, so it ends after one stage; play ends after stage
        // STAGE_COUNT - 1.
        if (state == 2 && stage + 1 < STAGE_COUNT) {
            loadStage(stage + 1, false);
        } else {
            // The game is done, or practice's one stage.
            if (state == 2) {
                // Finishing the game clears the slot so Continue greys again.
                saveProgress(0);
            }
            setRunning(false);
            showMenu(1);
        }
    }

    final void handleKey() {
        // The flag is cleared first, so the loop does not handle the same key twice.
        GameCanvas.keyPending = false;
        // In the info popup any key returns to the main menu.
        if (state == 7) {
            showMenu(1);
        } else if (GameCanvas.keyCode == -6 || GameCanvas.keyCode == -7) {
            savedState = state;
            savedStage = stage;
            setPaused(true);
            showMenu(2);
        } else if (GameCanvas.keyCode == -5 || GameCanvas.keyCode == 53) {
            doStep();
        }
    }

    final void paint() {
        final Graphics g = GameCanvas.graphics;
        // The clip is reset first because drawPopupText leaves a narrower clip behind.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0x5fb35d);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (state == 7) {
            drawPopupFrame(popupX, popupY, popupWidth, popupHeight);
            drawPopupText();
            // The clip is widened again so the soft-key label at the bottom is not cut off by the
            // popup rectangle.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawSoftKeys(-1, 10);
            return;
        }
        final int x = GameCanvas.screenWidth >> 1;
        g.setFont(titleFont);
        g.setColor(0xfee440);
        // String 28 titles practice and string 27 titles play.
        g.drawString(canvas.strings[(state == 10) ? 28 : 27], x, GameCanvas.screenHeight / 4,
            Graphics.TOP | Graphics.HCENTER);
        g.drawString(progressText(stage, step), x, GameCanvas.screenHeight * 2 / 5,
            Graphics.TOP | Graphics.HCENTER);
        g.setFont(textFont);
        g.drawString(canvas.strings[29], x, GameCanvas.screenHeight * 3 / 5,
            Graphics.TOP | Graphics.HCENTER);
        drawSoftKeys(30, -1);
    }

    // =============================================================
    // Drawing helpers
    // =============================================================

    final void drawBackground(boolean mainPage) {
        // Page 1 has no title, so no title bar.
        if (!mainPage) {
            // The bar is centred at the top edge.
            GameCanvas.graphics.drawImage(headerImages[0], GameCanvas.screenWidth >> 1, 0,
                Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Draws the text one pixel down and right in the current colour; the caller draws it over. */
    static void drawTextShadow(String text, int x, int y, int anchor) {
        GameCanvas.graphics.drawString(text, x + 1, y + 1, anchor);
    }

    final void drawPopupFrame(int x, int y, int w, int h) {
        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.graphics.setColor(0x955001);
        GameCanvas.graphics.fillRoundRect(x, y, w, h, 20, 20);
        GameCanvas.graphics.setColor(0xcf7806);
        // The outline is drawn at w - 1 and h - 1 so it falls inside the filled area.
        GameCanvas.graphics.drawRoundRect(x, y, w - 1, h - 1, 20, 20);
    }

    /** Draws the popup's lines from popupPage on, centred in the popup. */
    final void drawPopupText() {
        GameCanvas.graphics.setClip(popupX, popupY, popupWidth, popupHeight);
        GameCanvas.graphics.setFont(textFont);
        GameCanvas.graphics.setColor(0xfeee7f);
        // Centres the remaining lines vertically. For example, a height of 200 with 5 lines at a
        // gap of 20 starts 50 px below popupY, minus the scroll; with more lines than fit, the
        // start moves above the popup and the clip cuts the excess.
        int y = popupY + ((popupHeight - (popupLineCount - popupPage) * popupLineGap) >> 1) - popupScroll;
        for (int i = popupPage; i < popupLineCount; i++) {
            GameCanvas.graphics.drawString(popupLines[i], popupX + (popupWidth >> 1), y,
                Graphics.TOP | Graphics.HCENTER);
            y += popupLineGap;
        }
    }

    /** Draws strings[left] bottom left and strings[right] bottom right; -1 draws nothing. */
    final void drawSoftKeys(int left, int right) {
        if (left != -1) {
            GameCanvas.graphics.drawString(canvas.strings[left], 2, GameCanvas.screenHeight - 2,
                Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != -1) {
            GameCanvas.graphics.drawString(canvas.strings[right], GameCanvas.screenWidth - 2,
                GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
