/*
 * Runs a table-driven, multi-page menu. buildMenu turns every menuTable row into a flag word, a
 * label and optional pre-wrapped lines, then opens page 1; selectMenu collects the rows whose
 * parent type equals a page type into visibleItems. paint draws that page as a row list, a
 * scrolling text box or a popup. handleKey moves the selection or scroll, pushes and pops pages on
 * a five-slot stack, then runs the chosen row's action code against GameDisplay and GameCanvas.
 * buildMenu must run first, because the other methods index the itemFlags and label arrays it
 * allocates.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuController {

    private GameDisplay display;

    // ===== Static menu config table =====
    // Each row: {parentMenuType, titleStringIdx, action, childMenuType, flags}
    static final int[][] menuTable = {
        {1, 19, 10, 0,  64},
        {1, 1,  4,  0,  64},
        {1, 38, 11, 18, 64},
        {18,14, 12, 0,  32},
        {1, 2,  5,  0,  64},
        {1, 20, 13, 14, 64},
        {14,0,  1,  0,  68},
        {1, 3,  1, 3,  64},
        {3, 4,  2, 0,  8},
        {1, 6,  1, 4,  64},
        {1, 87, 17, 19, 64},
        {19, 88, 18, 0, 32},
        {4, 15, 1, 5,  64},
        {5, 16, 1, 0,  4},
        {4, 49, 1, 15, 64},
        {15, 50, 1, 0, 68},
        {4, 17, 1, 6,  64},
        {6, 18, 1, 0,  4},
        {4, 43, 1, 7,  64},
        {7, 44, 1, 0,  4},
        {4, 45, 1, 8,  64},
        {8, 46, 1, 0,  4},
        {4, 47, 1, 9,  64},
        {9, 48, 1, 0,  68},
        {1, 7,  1, 11, 64},
        {11,8,  1, 0,  68},
        {1, 9,  1, 12, 64},
        {12,58, 8, 0,  32},
        {2, 11, 6, 0,  64},
        {2, 3,  1, 3,  64},
        {2, 6,  1, 4,  64},
        {2, 12, 1, 13, 64},
        {13,59, 7, 0,  32},
        // Tail sentinel
        {0, 0,  1, 0,  64},
    };

    // ===== Per-instance data =====
    GameCanvas canvas;
    byte menuType = 0;                        // current page type
    int itemCount = 0;                        // total item count
    /**
     * The three saved* arrays act as one stack. Slot i holds a page type, its selection and its
     * list scroll, and a type of 0 marks an empty slot. pushMenu fills the lowest free slot and
     * popMenu takes the highest used one.
     */
    int[] savedTypes;                         // parent page type stack
    int[] savedSelections;                    // parent page selection stack
    int[] savedScrolls;                       // parent page scroll stack
    /**
     * Sized to ten in the constructor, which page 1 fills exactly, since ten table rows have
     * parent type 1.
     */
    int[] visibleItems;                       // filtered visible items
    int visibleCount = 0;                     // count of visible items
    /**
     * Index into visibleItems, not into menuTable.
     */
    int selected = 0;                         // highlighted item index
    /**
     * Hidden means flag 0x2. drawItems uses this count to correct the selected row's position,
     * because hidden rows take no vertical space.
     */
    int lockedCount = 0;                   // hidden item count
    /**
     * One flag word per table row, copied from column 4 and later overwritten whole by setFlag and
     * the sound toggle. As the code reads them: 0x1 greys a row and makes it unselectable, 0x2
     * hides it, 0x4 makes the page a scrolling text box, 0x8 and 0x10 append strings 21 or 22, and
     * 0x20 shows it as a popup.
     */
    int[] itemFlags;
    String[] itemLabels;
    String[][] itemTextLines;                 // pre-wrapped text lines
    /**
     * For a 0x4 row with no label this is 6, the number of slot lines drawItemText lays out.
     */
    int[]   itemTextCounts;                   // pre-wrapped line count
    /**
     * Pixel offset of the row list, adjusted in drawItems so the selected row stays inside the
     * box.
     */
    int scrollOffset = 0;                     // list scroll offset
    /**
     * Used only by text pages. moveUp and moveDown change targetScroll by one font line, and paint
     * moves currentScroll 4 pixels toward it each frame.
     */
    int currentScroll = 0;                    // smooth scroll current
    int targetScroll = 0;                     // smooth scroll target
    int marginLeft = 0;                       // padding
    int marginRight = 0;                      // padding
    int marginTop = 0;                        // padding
    int marginBottom = 0;                     // padding

    // Layout
    int boxX = 0, boxY = 0, boxWidth = 0, boxHeight = 0;
    /**
     * rowHeight is a third of the list box, so three rows fit when the title font is not taller
     * than that.
     */
    int listWidth = 0, listHeight = 0, rowHeight = 0;
    /**
     * Widths of the row boxes for the selected, disabled and other rows.
     */
    int selectedWidth = 0, disabledWidth = 0, normalWidth = 0;

    // =============================================================
    // Constructor + Init + Build
    // =============================================================

    public MenuController(GameCanvas canvas, GameDisplay display) {
        this.canvas = canvas;
        this.display = display;
        // Five levels of page nesting. Once all five are used, pushMenu returns without changing
        // page.
        this.savedTypes = new int[5];
        this.savedSelections = new int[5];
        this.savedScrolls = new int[5];
        for (int i = 0; i < 5; i++) {
            savedTypes[i] = 0;
            savedSelections[i] = 0;
            savedScrolls[i] = 0;
        }
        this.visibleItems = new int[10];
        this.marginLeft = 5;
        this.marginRight = 5;
        this.marginTop = 1;
        this.marginBottom = 1;
    }

    /** Build items from static table */
    final void buildMenu() {
        // Layout scales with the screen. On a 240x320 screen boxX is 12, boxHeight 144, rowHeight
        // 48 and boxWidth 216, while boxY stays fixed at 50.
        boxX = GameCanvas.screenWidth * 5 / 100;
        boxY = 50;
        boxHeight = GameCanvas.screenHeight * 45 / 100;
        rowHeight = boxHeight / 3;
        boxWidth = GameCanvas.screenWidth * 90 / 100;
        listWidth = boxWidth;
        listHeight = boxHeight;
        
        // The selected row box is 10 percent of the screen wider than the others, and drawItems
        // centres the narrower ones.
        selectedWidth = GameCanvas.screenWidth * 90 / 100;
        disabledWidth = GameCanvas.screenWidth * 80 / 100;
        normalWidth = GameCanvas.screenWidth * 80 / 100;

        // Counts rows up to the first one whose parent type is 0. n then includes that terminating
        // row, so it gets an item slot too (33 rows plus the terminator give n = 34).
        int i = 0;
        int realN = 0;
        while (menuTable[i][0] != 0) {
            realN++;
            i++;
        }
        int n = realN + 1;    // +1 tail sentinel

        if (0 != n) {
            itemFlags = new int[n];
            itemLabels = new String[n];
            itemTextLines = new String[n][];
            itemTextCounts = new int[n];

            int stringOffset = 0;
            for (int j = 0; j < n; j++) {
                itemFlags[j] = menuTable[j][4];
                // A title index of 0 means no label (the row on page 14), so strings[0] is never
                // used as a label.
                if (menuTable[j][1] > 0) {
                    String str = canvas.strings[menuTable[j][1]];
                    // String 8 has its first '#' replaced by canvas.placeholderText.
                    if (menuTable[j][1] == 8) {
                        int idx = str.indexOf("#");
                        str = str.substring(0, idx) + canvas.placeholderText + str.substring(idx + 1);
                    }
                    itemLabels[j] = str;
                } else {
                    itemLabels[j] = null;
                }

                // Text pages wrap to the list's inner width and popups wrap to 85 percent of the
                // screen. Items with neither flag keep no lines and a count of 0.
                if ((itemFlags[j] & 0x4) != 0 && itemLabels[j] != null) {
                    itemTextLines[j] =
                        GameCanvas.wrapText(itemLabels[j],
                                          display.textFont, listWidth - marginRight - marginLeft);
                    itemTextCounts[j] = itemTextLines[j].length;
                } else if ((itemFlags[j] & 0x4) != 0 && itemLabels[j] == null) {
                    // The unlabelled text row gets a fixed count of six with no lines.
                    // drawItemText uses that count only for layout.
                    itemTextCounts[j] = 6;
                } else if ((itemFlags[j] & 0x20) != 0) {
                    itemTextLines[j] =
                        GameCanvas.wrapText(itemLabels[j],
                                          display.textFont, GameCanvas.screenWidth * 85 / 100);
                    itemTextCounts[j] = itemTextLines[j].length;
                } else {
                    itemTextCounts[j] = 0;
                    itemTextLines[j] = null;
                }
            }
            itemCount = n;

            // Tail sentinel text
            itemLabels[n - 1] = canvas.strings[86];
            System.out.println("MenuItem_text[count-1] = " + itemLabels[n - 1]);
            itemTextLines[n - 1] = GameCanvas.wrapText(itemLabels[n - 1],
                display.textFont, GameCanvas.screenWidth * 60 / 100);
            System.out.println("gc.strings = " + canvas.strings.length);
            itemTextCounts[n - 1] = itemTextLines[n - 1].length;
            System.out.println("MenuItem_textStringsCount[count-1] = " + itemTextCounts[n - 1]);
        }

        // setFlag replaces the whole flag word. The sound row gets 0x8 or 0x10 so its trailing
        // string matches soundOn. The continue row (page 1, action 5) becomes 1, i.e. disabled,
        // when progress is 0, and 0 otherwise. The action-17 row is hidden with 0x2 until
        // extraUnlocked is set.
        setFlag(3, 2, GameCanvas.soundOn ? 0x8 : 0x10);
        setFlag(1, 5, (0 == display.progress) ? 1 : 0);
        setFlag(1, 17, ThePooh.instance.extraUnlocked ? 0x0 : 0x2);

        // Opens the top page and leaves the navigation stack as it is.
        selectMenu((byte) 1);
    }

    // =============================================================
    // Reset
    // =============================================================

    /** Clear 5-level navigation stack */
    final void clearSlots() {
        // Empties the stack without changing the current page or selection.
        for (int i = 0; i < 5; i++) {
            savedTypes[i] = 0;
            savedSelections[i] = 0;
            savedScrolls[i] = 0;
        }
    }

    // =============================================================
    // Page switching
    // =============================================================

    /**
     * Switch to a menu page by type.
     * Filters table entries by parent type, builds visibleItems, resets selection.
     */
    final void selectMenu(byte type) {
        // Scroll state is left alone here; pushMenu zeroes it and popMenu restores it afterwards.
        menuType = type;

        // Filter: find entries with parentType == type
        int count = 0;
        // Scans every item slot, including the terminator, and keeps table order. currentTitle
        // relies on that order when it maps a saved selection back to a row.
        for (int i = 0; i < itemFlags.length; i++) {
            if (menuTable[i][0] == type) {
                visibleItems[count++] = i;
            }
        }
        visibleCount = count;

        // Count hidden items among visible
        lockedCount = 0;
        for (int s = 0; s < visibleCount; s++) {
            if ((itemFlags[visibleItems[s]] & 0x2) != 0) {
                lockedCount++;
            }
        }

        // Select first enabled item (skip hidden/disabled)
        for (int s = 0; s < visibleCount; s++) {
            // A row is selectable only if neither 0x2 nor 0x1 is set. If no row qualifies,
            // selected falls back to 0 even if that row is hidden or disabled.
            if ((itemFlags[visibleItems[s]] & 0x2) == 0 &&
                (itemFlags[visibleItems[s]] & 0x1) == 0) {
                selected = s;
                return;
            }
        }
        selected = 0;
    }

    // =============================================================
    // Flag helpers
    // =============================================================

    /** Get flags for the item matching parentType + action */
    private int flagOf(int parentType, int action) {
        // Returns the first match in table order, or 0 when no row has that parent and action.
        for (int i = 0; i < itemFlags.length; i++) {
            if (menuTable[i][0] == parentType && menuTable[i][2] == action) {
                return itemFlags[i];
            }
        }
        return 0;
    }

    /**
     * Overwrites, rather than ORs, the flag word of every row with that parent and action. All
     * other bits of that word, including 0x40, are replaced.
     */
    final void setFlag(int parentType, int action, int flag) {
        for (int i = 0; i < itemFlags.length; i++) {
            if (menuTable[i][0] == parentType && menuTable[i][2] == action) {
                itemFlags[i] = flag;
            }
        }
    }

    // =============================================================
    // Title
    // =============================================================

    private String currentTitle() {
        // Starts from the highest used slot, which holds the page that opened the current one, and
        // returns the label of the row that was selected there. Example: on page 1, selection 8 is
        // the row with child page 11, so page 11's title is string 7. Returns "" when the stack is
        // empty.
        for (int i = 4; i >= 0; i--) {
            if (savedTypes[i] != 0) {
                int sel = savedSelections[i];
                int count = 0;
                for (int j = 0; j < itemLabels.length; j++) {
                    if (menuTable[j][0] == savedTypes[i]) {
                        if (count == sel) return itemLabels[j];
                        count++;
                    }
                }
            }
        }
        return "";
    }

    // =============================================================
    // Paint
    // =============================================================

    public final void paint() {
        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.graphics.setColor(0x5fb35d);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Page 1 uses the alternate background and no title. Other pages draw a shadowed title
        // unless the selected row is a popup.
        if (menuType == 1) {
            display.drawBackground(true);
        } else {
            display.drawBackground(false);

            if ((itemFlags[visibleItems[selected]] & 0x20) == 0) {  // not popup
                GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameCanvas.graphics.setFont(display.titleFont);
                GameCanvas.graphics.setColor(0x2b484e);
                final int titleX = GameCanvas.screenWidth >> 1;
                // Centres the title vertically within the first header image.
                final int titleY = ((display.headerImages[0].getHeight() - display.titleFont.getHeight()) >> 1);
                String title;
                // Page 2 has a fixed title, string 80, instead of the parent entry's label.
                if (menuType == 2) {
                    title = canvas.strings[80];
                } else {
                    title = currentTitle();
                }
                GameDisplay.drawTextShadow(title, titleX, titleY, Graphics.TOP | Graphics.HCENTER);
                GameCanvas.graphics.setColor(0xfee440);
                GameCanvas.graphics.drawString(title, titleX, titleY, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // Eases currentScroll toward targetScroll by 4 pixels per frame, clamping so it lands
        // exactly. From 0 to 18 it goes 4, 8, 12, 16, 18.
        if (targetScroll > currentScroll) {
            currentScroll += 4;
            if (currentScroll > targetScroll) currentScroll = targetScroll;
        } else if (targetScroll < currentScroll) {
            currentScroll -= 4;
            if (currentScroll < targetScroll) currentScroll = targetScroll;
        }

        // The selected row's flags decide how the whole page is drawn. On text and popup pages
        // that single row's bit chooses the branch.
        int curItemFlag = itemFlags[visibleItems[selected]];
        if ((curItemFlag & 0x4) != 0) {
            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.graphics.setColor(0x955001);
            GameCanvas.graphics.fillRoundRect(boxX, boxY, listWidth, listHeight, 20, 20);
            GameCanvas.graphics.setColor(0xcf7806);
            GameCanvas.graphics.drawRoundRect(boxX, boxY, listWidth, listHeight - 1, 20, 20);
            // Clips to the box minus its margins, so lines never draw over the border.
            GameCanvas.graphics.setClip(boxX + marginLeft, boxY + marginTop,
                listWidth - marginLeft - marginRight,
                listHeight - marginTop - marginBottom);
            drawItemText();
        } else if ((curItemFlag & 0x20) != 0) {
            // The popup draws from display.popupLines. showLastText swaps in the terminator's text
            // built in buildMenu.
            int itemIdx = visibleItems[selected];
            display.popupLines = itemTextLines[itemIdx];
            if (display.showLastText) {
                display.popupLines = itemTextLines[itemCount - 1];
            }
            display.popupLineCount = display.popupLines.length;
            display.drawPopupFrame(display.popupX, display.popupY, display.popupWidth, display.popupHeight);
            display.drawPopupText();
        } else {
            GameCanvas.graphics.setClip(boxX, boxY, boxWidth, boxHeight);
            drawItems();
        }

        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.graphics.setColor(0xffff00);
        GameCanvas.graphics.setFont(display.textFont);

        // Soft key labels are string indices passed to drawSoftKeys. A text page shows a different
        // pair depending on whether a slot has been picked (selectedSlot not -1).
        if ((curItemFlag & 0x20) != 0) {
            display.drawSoftKeys(23, 24);
        } else if ((curItemFlag & 0x4) != 0 && display.selectedSlot == -1) {
            display.drawSoftKeys(-1, 10);
        } else if ((curItemFlag & 0x4) != 0 && display.selectedSlot != -1) {
            display.drawSoftKeys(61, -1);
        } else if (menuType == 1 || menuType == 2) {
            display.drawSoftKeys(13, -1);
        } else {
            display.drawSoftKeys(13, 10);
        }
    }

    /**
     * Draws the selected text row's lines inside the text box, shifted up by currentScroll. It
     * sets up or down arrows when lines fall outside the box.
     */
    private void drawItemText() {
        boolean upArrowVisible = false;
        boolean downArrowVisible = false;
        final int currentItemIdx = visibleItems[selected];
        int lineY;

        // A row on page 14 draws the five display.slotNames entries instead of wrapped text.
        if (menuTable[visibleItems[selected]][0] != 14) {
            GameCanvas.graphics.setColor(0xfeee7f);
            GameCanvas.graphics.setFont(display.textFont);
            lineY = -display.textFont.getHeight();
            for (int i = 0; i < itemTextCounts[currentItemIdx]; i++) {
                lineY += display.textFont.getHeight();
                final int lineX = listWidth >> 1;
                final int drawY = marginTop + lineY - currentScroll;
                // Lines scrolled above the top are skipped but still advance lineY. The first line
                // that would cross the bottom stops the loop, so at most one box of lines is
                // drawn.
                if (drawY < marginTop) {
                    upArrowVisible = true;
                } else if (drawY + display.textFont.getHeight() > listHeight - marginBottom) {
                    downArrowVisible = true;
                    break;
                } else {
                    GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    GameCanvas.graphics.drawString(itemTextLines[currentItemIdx][i],
                        boxX + lineX, boxY + drawY,
                        Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else {
            lineY = -display.textFont.getHeight();
            // Six rows are laid out but only five are drawn. The sixth only decides whether the
            // down arrow shows.
            for (int i = 0; i < 6; i++) {
                final int lineTop = marginTop + (lineY += display.textFont.getHeight()) - currentScroll;
                if (lineTop < marginTop) {
                    upArrowVisible = true;
                } else if (lineTop + display.textFont.getHeight() > listHeight - marginBottom) {
                    downArrowVisible = true;
                    break;
                } else {
                    // Text starts about a quarter of the way across: half of (listWidth -
                    // marginRight), halved again when drawn.
                    final int textX = (listWidth - marginRight) >> 1;
                    GameCanvas.graphics.setFont(display.textFont);
                    // The slot equal to display.selectedSlot is drawn in red.
                    if (display.selectedSlot != i) {
                        GameCanvas.graphics.setColor(0xfeee7f);
                    } else {
                        GameCanvas.graphics.setColor(0xff0000);
                    }
                    if (i < 5) {
                        GameCanvas.graphics.drawString(" " + (i + 1) + ".  " + display.slotNames[i],
                            boxX + (textX / 2), boxY + lineTop + 5,
                            Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        // Arrow frame 1 is drawn above the box and frame 0 below it.
        if (upArrowVisible) {
            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            display.arrow.currentFrame = 1;
            display.arrow.drawFrame(boxX + ((listWidth - display.arrow.width) >> 1),
                boxY - (display.arrow.height + marginTop) - 1);
        }
        if (downArrowVisible) {
            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            display.arrow.currentFrame = 0;
            display.arrow.drawFrame(boxX + ((listWidth - display.arrow.width) >> 1),
                boxY + boxHeight + marginTop + 1);
        }
    }

    // =============================================================
    // drawItems
    // =============================================================

    private void drawItems() {
        // Layout
        final int rowStep = (display.titleFont.getHeight() > rowHeight)
            ? display.titleFont.getHeight() : rowHeight;
        // rowStep is the larger of the title font height and rowHeight, and boxTop is the selected
        // row's top in list space. Hidden rows take no space, so when the selection is within
        // lockedCount+1 of the end, the hidden rows are treated as lying before it and their
        // height is removed. Example: page 1 with the action-17 row hidden at position 7
        // (visibleCount 10, lockedCount 1). Selecting position 8 gives 8+1+1 >= 10, so boxTop is
        // 7*rowStep, which is where that row is drawn.
        int boxTop = selected * rowStep;
        if (selected + lockedCount + 1 >= visibleCount) {
            boxTop -= lockedCount * rowStep;
        }
        final int boxBottom = boxTop + rowStep;
        int yOff = boxY;

        // Pad top
        GameCanvas.graphics.setClip(boxX, boxY, boxWidth, boxHeight);
        // When all rows fit, hidden ones included, the list is centred vertically. Otherwise both
        // arrows are drawn every frame.
        if (visibleCount * rowStep <= boxHeight) {
            yOff += ((boxHeight - visibleCount * rowStep) >> 1);
        } else {
            // Overflow indicators
            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            display.arrow.currentFrame = 1;
            display.arrow.drawFrame(boxX + ((boxWidth - display.arrow.width) >> 1),
                boxY - (display.arrow.height + marginTop) - 1);
            display.arrow.currentFrame = 0;
            display.arrow.drawFrame(boxX + ((boxWidth - display.arrow.width) >> 1),
                boxY + boxHeight + marginTop + 1);
        }
        // Moves scrollOffset only as far as needed to keep the selected row inside the box.
        // Example: with boxHeight 144 and rowStep 48, selecting position 5 spans 240 to 288, so
        // scrollOffset becomes 144 and positions 3 to 5 show.
        if (boxBottom - scrollOffset > boxHeight) scrollOffset = boxBottom - boxHeight;
        if (boxTop - scrollOffset < 0) scrollOffset = boxTop;
        yOff -= scrollOffset;

        // Center diffs
        int boxOffsetY = 0 > (display.titleFont.getHeight() - rowHeight) >> 1
            ? 0 : (display.titleFont.getHeight() - rowHeight) >> 1;
        // Like boxOffsetY, this is max(0, half the height difference). The row box drops when the
        // font is taller than rowHeight; the text drops when the row is taller.
        int textOffsetY = 0 > (rowHeight - display.titleFont.getHeight()) >> 1
            ? 0 : (rowHeight - display.titleFont.getHeight()) >> 1;

        // Paint loop
        for (int k = 0; k < visibleCount; k++) {
            final int itemFlag = itemFlags[visibleItems[k]];
            final String label = itemLabels[visibleItems[k]];

            // Hidden rows are skipped entirely, including the yOff step at the end of this block.
            if ((itemFlag & 0x2) == 0) {
                // Trailing text
                String trailing = "";
                int trailW = 0;
                // If both 0x8 and 0x10 were set, string 22 would show, because it is assigned
                // second.
                if ((itemFlag & 0x8) != 0) {
                    trailing = canvas.strings[21];
                    trailW = display.titleFont.stringWidth(trailing);
                }
                if ((itemFlag & 0x10) != 0) {
                    trailing = canvas.strings[22];
                    trailW = display.titleFont.stringWidth(trailing);
                }

                final int labelW = display.titleFont.stringWidth(label);
                // The label and trailing string are centred together as one run.
                final int textX = boxX + ((boxWidth - labelW - trailW) >> 1);

                // Paint highlight box
                if (yOff >= boxY && yOff + rowHeight - 3 < boxY + boxHeight) {
                    // Row boxes are drawn only when the whole row lies inside the box, with three
                    // pixels of slack at the bottom. The selected box starts at boxX and is
                    // selectedWidth-1 wide.
                    if (k == selected) {
                        GameCanvas.graphics.setClip(boxX, boxY, boxWidth, boxHeight);
                        GameCanvas.graphics.setColor(0xf59807);
                        GameCanvas.graphics.fillRoundRect(boxX, yOff + boxOffsetY + 1,
                            selectedWidth - 1, rowHeight - 2, 10, 10);
                        GameCanvas.graphics.setColor(0xab5f14);
                        GameCanvas.graphics.drawRoundRect(boxX, yOff + boxOffsetY + 1,
                            selectedWidth - 1, rowHeight - 2, 10, 10);
                    } else if ((itemFlag & 0x1) != 0) {
                        GameCanvas.graphics.setClip(boxX, boxY, boxWidth, boxHeight);
                        // rdx centres a narrower box and is clamped at 0. On a 240-wide screen,
                        // boxWidth 216 and width 192 give rdx 12.
                        int rdx = 0 > boxWidth - disabledWidth >> 1
                            ? 0 : boxWidth - disabledWidth >> 1;
                        GameCanvas.graphics.setColor(0x736b5b);
                        GameCanvas.graphics.fillRoundRect(boxX + rdx, yOff + boxOffsetY + 1,
                            disabledWidth, rowHeight - 2, 10, 10);
                        GameCanvas.graphics.setColor(0x303a33);
                        GameCanvas.graphics.drawRoundRect(boxX + rdx, yOff + boxOffsetY + 1,
                            disabledWidth, rowHeight - 2, 10, 10);
                    } else {
                        GameCanvas.graphics.setClip(boxX, boxY, boxWidth, boxHeight);
                        int rdx = 0 > boxWidth - normalWidth >> 1
                            ? 0 : boxWidth - normalWidth >> 1;
                        GameCanvas.graphics.setColor(0x8b4910);
                        GameCanvas.graphics.fillRoundRect(boxX + rdx, yOff + boxOffsetY + 1,
                            normalWidth, rowHeight - 2, 10, 10);
                        GameCanvas.graphics.setColor(0x8f5015);
                        GameCanvas.graphics.drawRoundRect(boxX + rdx, yOff + boxOffsetY + 1,
                            normalWidth, rowHeight - 2, 10, 10);
                    }
                }

                // Paint text ( disabled=grey, current=yellow, other=orange )
                if ((itemFlag & 0x1) != 0) {
                    GameCanvas.graphics.setColor(0xb0b0b0);
                } else if (k == selected) {
                    GameCanvas.graphics.setColor(0xf9ed6b);
                } else {
                    GameCanvas.graphics.setColor(0xfba93e);
                }

                // Text is drawn whenever the row's top is inside the box. This test is looser than
                // the one for the box, so a label can appear clipped without its box.
                if (yOff >= boxY && yOff < boxY + boxHeight) {
                    GameCanvas.graphics.setClip(boxX, boxY, boxWidth, boxHeight);
                    GameCanvas.graphics.setFont(display.titleFont);
                    GameCanvas.graphics.drawString(label, textX, yOff + textOffsetY,
                        Graphics.TOP | Graphics.LEFT);
                    // This is a reference comparison. trailing is still the same "" literal when
                    // neither bit is set, so the empty draw is skipped.
                    if (trailing != "") {
                        GameCanvas.graphics.drawString(trailing, textX + labelW, yOff + textOffsetY,
                            Graphics.TOP | Graphics.LEFT);
                    }
                }

                yOff += rowStep;
            }
        }

        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // =============================================================
    // Key handling
    // =============================================================

    public final void handleKey() {
        // The flags are read before any key changes the selection, and they decide how back and
        // select behave.
        int itemFlag = itemFlags[visibleItems[selected]];
        byte action = 0;

        // Codes 50, 52, 53, 54 and 56 are the MIDP key codes for the digits 2, 4, 5, 6 and 8.
        switch (GameCanvas.keyCode) {
        case -1:
        case 50:
            moveUp();
            break;

        case -2:
        case 56:
            moveDown();
            break;

        case -8:
        case -7:
            // On pages 1 and 2, code -7 does nothing and -8 goes on.
            if (menuType == 1 || menuType == 2) {
                if (GameCanvas.keyCode == -7) break;
            }
            if ((itemFlag & 0x20) != 0) {
                popMenu();
                break;
            }
            // A text page closes on back only when display.slotChoice is not -1; otherwise the key
            // is ignored.
            if ((itemFlag & 0x4) != 0) {
                if (display.slotChoice != -1) {
                    popMenu();
                }
                break;
            }
            // When the stack is empty, resetAndPop returns false. Code -8 then opens page 13 from
            // page 2, or page 12 from any other page; each of these holds a single popup row.
            if (resetAndPop()) break;
            if (GameCanvas.keyCode == -8) {
                if (menuType == 2) {
                    pushMenu((byte) 13, (byte) 1);
                } else {
                    pushMenu((byte) 12, (byte) 1);
                }
            }
            break;

        case -6:
        case -5:
        case 53:
            if ((itemFlag & 0x20) != 0) {
                display.showLastText = false;
            }
            final int itemIdx = visibleItems[selected];
            // With display.resumeMenu set, selecting the row that leads to page 13 skips that
            // page. It takes the action of the next table row, which is page 13's own row (action
            // 7).
            if (display.resumeMenu && menuTable[itemIdx][3] == 13) {
                action = (byte) menuTable[itemIdx + 1][2];
            } else {
                action = activateItem();
            }
            // Selecting on a text page after a slot has been picked closes the page.
            if ((itemFlag & 0x4) != 0 && display.selectedSlot != -1) {
                popMenu();
            }
            break;

        case -4:
        case -3:
        case 52:
        case 54:
            // Left and right on a popup give action 9. No case below handles 9, so nothing
            // follows.
            if ((itemFlag & 0x20) != 0) {
                action = 9;
            }
            break;

        default:
            break;
        }

        // Marks the key as consumed, on every path, before the action runs.
        GameCanvas.keyPending = false;

        // Action 1 means navigation only. The table uses it for rows that just open a child page.
        if (1 == action) return;
        switch (action) {

        case 2:  // sound on/off toggle
            GameCanvas.soundOn = !GameCanvas.soundOn;
            // Rewrites the selected row's flag so its trailing string changes at once. This action
            // belongs to the sound row on page 3.
            itemFlags[visibleItems[selected]] = GameCanvas.soundOn ? 0x8 : 0x10;
            canvas.playEffect((byte) 1);
            if (!GameCanvas.soundOn) {
                display.sound.stop();
            } else {
                display.sound.play(8);
            }
            return;

        case 4:
            display.setMenuShown(false);
            display.state = 2;
            display.setPaused(false);
            display.setRunning(true);
            display.newGame();
            display.sound.stop();
            return;

        case 5:
            display.setMenuShown(false);
            canvas.changeMusic((byte) 2);
            display.setPaused(false);
            display.setRunning(true);
            display.state = 2;
            // Three progress steps make one stage, so progress 7 loads stage 2, and then
            // restoreProgress applies the exact value.
            display.loadStage(display.progress / 3, true);
            display.restoreProgress(display.progress);
            return;

        case 6:
            display.setMenuShown(false);
            display.setPaused(false);
            display.setRunning(true);
            display.loadStage(display.savedStage, true);
            // Saved states 10, 6 and 9 are re-entered through enterState, and state 7 through
            // resumeSpecialState, before state is set back.
            if (display.savedState == 10 || display.savedState == 6 || display.savedState == 9) {
                display.enterState(display.savedState);
            } else if (display.savedState == 7) {
                display.resumeSpecialState();
            }
            display.state = display.savedState;
            display.sound.stop();
            return;

        case 7:
            // Returns to page 1 and refreshes the continue row's disabled bit from the current
            // progress.
            resetAndPop();
            selectMenu((byte) 1);
            canvas.changeMusic((byte) 2);
            setFlag(1, 5, (display.progress == 0 ? 1 : 0));
            display.resumeMenu = false;
            return;

        case 8:
            canvas.actionRequested = true;
            return;

        case 10:
            display.setMenuShown(false);
            display.setPaused(false);
            display.setRunning(true);
            display.loadStage(0, true);
            display.startFirstStage();
            return;

        case 11:
            // The page-1 row with action 11 already pushed page 18 in activateItem. The info is
            // shown only while the continue row is disabled, which happens when progress is 0.
            if ((flagOf(1, 5) & 1) != 0) {
                display.showInfo();
            }
            return;

        case 12:
            display.showInfo();
            return;

        case 14:
            popMenu();
            display.applySelectedSlot();
            return;

        case 16:
            resetAndPop();
            return;

        case 18:
            openThePooh();
            return;

        default:
            return;
        }
    }

    // =============================================================
    // openThePooh dispatch
    // =============================================================

    private static void openThePooh() {
        ThePooh.instance.showExtra();
    }

    // =============================================================
    // Navigation helpers
    // =============================================================

    /** Activate selected item — push various sub-state */
    private byte activateItem() {
        // Pushes the row's child page (column 3) if it has one, then returns its action code
        // (column 2) for handleKey to run. On an empty page it returns 1, the navigation-only
        // action.
        if (visibleCount > 0) {
            final int itemIdx = visibleItems[selected];
            if (0 != menuTable[itemIdx][3]) {
                pushMenu((byte) menuTable[itemIdx][3], (byte) 1);
            }
            return (byte) menuTable[itemIdx][2];
        }
        return 1;
    }

    /**
     * Push parent page selection to stack, navigate to child page.
     */
    final void pushMenu(byte targetType, byte savedSelection) {
        // Uses the lowest empty slot. If all five are taken, nothing happens.
        for (int i = 0; i < 5; i++) {
            if (savedTypes[i] == 0) {
                int sel = selected;
                // A savedSelection other than 1 stores the position of the row whose action equals
                // it, in place of the current selection. Every call shown passes 1.
                if (savedSelection != 1) {
                    for (int j = 0; j < visibleCount; j++) {
                        if (menuTable[visibleItems[j]][0] == menuType &&
                            menuTable[visibleItems[j]][2] == savedSelection) {
                            sel = j;
                            break;
                        }
                    }
                }
                savedSelections[i] = sel;
                savedTypes[i] = menuType;
                // Saves the parent's list scroll and zeroes all scroll state for the child.
                savedScrolls[i] = scrollOffset;
                scrollOffset = 0;
                currentScroll = 0;
                targetScroll = 0;
                selectMenu(targetType);
                // Popup: auto-set paging params
                if ((itemFlags[visibleItems[selected]] & 0x20) != 0) {
                    display.popupX = GameCanvas.screenWidth * 5 / 100;
                    display.popupY = GameCanvas.screenHeight * 5 / 100;
                    display.popupWidth = GameCanvas.screenWidth * 90 / 100;
                    display.popupHeight = GameCanvas.screenHeight * 80 / 100;
                    display.popupLineGap = display.popupHeight * 10 / 100;
                    display.popupPage = 0;
                    display.popupScroll = 0;
                }
                return;
            }
        }
    }

    /** Pop back to parent page, restore selection & scroll */
    private boolean resetAndPop() {
        // Clears only targetScroll. currentScroll then eases back to 0 over the next frames.
        targetScroll = 0;
        return popMenu();
    }

    private boolean popMenu() {
        // Restores the most recent page. selectMenu rebuilds its rows and picks the first
        // selectable one, then the saved selection and scroll overwrite those. Returns false,
        // changing nothing, when the stack is empty.
        for (int i = 4; i >= 0; i--) {
            if (savedTypes[i] != 0) {
                selectMenu((byte) savedTypes[i]);
                selected = savedSelections[i];
                savedSelections[i] = 0;
                savedTypes[i] = 0;
                scrollOffset = savedScrolls[i];
                savedScrolls[i] = 0;
                if (display.selectedSlot != -1) {
                    display.selectedSlot = -1;
                }
                return true;
            }
        }
        return false;
    }

    private boolean moveDown() {
        int itemFlag = itemFlags[visibleItems[selected]];
        if ((itemFlag & 0x4) != 0) {
            // maxShift is how far the text overflows the inner box. Example: 10 lines of a
            // 16-pixel font in a 144-pixel box with 1-pixel margins give 160 - 142 = 18, so
            // presses move targetScroll to 16, then 18. At these sizes the six-line slot list (96
            // pixels) never scrolls.
            int maxShift = itemTextCounts[visibleItems[selected]]
                * display.textFont.getHeight()
                - (boxHeight - marginTop - marginBottom);
            if (maxShift > 0) {
                targetScroll += display.textFont.getHeight();
                if (targetScroll > maxShift) targetScroll = maxShift;
            }
            // Returns true on text pages even when nothing scrolled.
            return true;
        }

        // Steps forward with wrap-around at most visibleCount times and stops at the first row
        // that is neither hidden nor disabled. If none qualifies, the selection ends where it
        // started and false is returned.
        for (int i = 0; i < visibleCount; i++) {
            selected++;
            if (selected >= visibleCount) selected = 0;
            if ((itemFlags[visibleItems[selected]] & 0x2) == 0 &&
                (itemFlags[visibleItems[selected]] & 0x1) == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean moveUp() {
        int itemFlag = itemFlags[visibleItems[selected]];
        if ((itemFlag & 0x4) != 0) {
            // Scrolling up needs only a lower bound, 0; the upper limit is kept by moveDown.
            targetScroll -= display.textFont.getHeight();
            if (targetScroll < 0) targetScroll = 0;
            return true;
        }

        for (int i = 0; i < visibleCount; i++) {
            // Decrements with wrap-around, so from 0 it goes to visibleCount-1.
            selected = (0 != selected ? selected : visibleCount) - 1;
            if ((itemFlags[visibleItems[selected]] & 0x2) == 0 &&
                (itemFlags[visibleItems[selected]] & 0x1) == 0) {
                return true;
            }
        }
        return false;
    }
}
