/*
 * Builds, lays out, draws and drives a scrolling menu whose rows live in parallel arrays indexed
 * by row number. A caller fills rows after setup, then calls layout with the available size; paint
 * draws nothing until layout has run. Key and pointer handlers store at most one pending event,
 * which the caller collects by polling update. Layout records each row's offset and height, and
 * paint, pointer hit tests and focus scrolling all reuse them. Stepping a choice row changes its
 * text, so those paths lay the menu out again at the last requested size.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one UI widget: a titled list (style 0), text page (1) or dialog (2) of rows. A row is a
 * selectable entry (kind 0), a line of text (kind 1), a choice row or a text input. Keys and
 * pointer presses queue one event that update hands out: {0, command} for a soft-key command and
 * {1, value} for a chosen row.
 */
public final class Menu {
    private static final int MARGIN = 4;

    /**
     * 2 makes this a dialog, whose height can shrink to its content; it also centres text.
     */
    private int style;
    /**
     * Bit 1 centres row text in any style.
     */
    private int flags;
    private String title;
    /**
     * Every per-row array below has the same length, set by setup; layout and paint index them all
     * by the same row number.
     */
    private String[] texts;
    /**
     * -1 marks an unset row, which layout skips and focus never lands on.
     */
    private int[] kinds;
    private int[] values;
    /**
     * A nonzero state greys the row and prefixes its first line with "x ".
     */
    private int[] states;
    private Image[][] icons;
    private Sprite[] sprites;
    private String[][] options;
    private int[] choices;
    private String[] labels;
    private int[] inputModes;
    private int[] maxLengths;
    private String[][] lines;
    /**
     * Each row's offset from the top of the body, below the title, so the first row is at 0.
     */
    private int[] rowY;
    private int[] rowHeights;
    private String[] titleLines;
    /**
     * Left and right soft-key commands; -1 means that side has none.
     */
    private int[] commands = {-1, -1};
    private int width;
    private int height;
    /**
     * The height passed to layout, kept so that a choice change can re-run layout with the same
     * size.
     */
    private int layoutHeight;
    private int contentHeight;
    private int titleHeight;
    private int focus = -1;
    private int marked = -1;
    private int scroll;
    private int verticalAnchor;
    private boolean inputActive;
    /**
     * The single queued event; a newer one replaces an unread one.
     */
    private int[] event;

    public final void setup(int style, int rows, int flags) {
        this.style = style;
        this.flags = flags;
        // A zero-row menu still gets one slot, so the arrays are never empty.
        if (rows < 1) {
            rows = 1;
        }
        texts = new String[rows];
        kinds = new int[rows];
        values = new int[rows];
        states = new int[rows];
        icons = new Image[rows][];
        sprites = new Sprite[rows];
        options = new String[rows][];
        choices = new int[rows];
        labels = new String[rows];
        inputModes = new int[rows];
        maxLengths = new int[rows];
        for (int i = 0; i < rows; i++) {
            // Rows start unset, so rows the caller never fills take no space and cannot be
            // focused.
            kinds[i] = -1;
        }
    }

    public final void setTitle(String text, Image icon, int lineCount) {
        title = text;
    }

    public final void setItem(int row, int kind, String text, Image[] rowIcons, int value) {
        // Out-of-range rows are ignored silently.
        if (row < 0 || row >= texts.length) {
            return;
        }
        texts[row] = text;
        kinds[row] = kind;
        values[row] = value;
        icons[row] = rowIcons;
        // Cleared so a reused row does not keep an earlier choice list or input label.
        options[row] = null;
        labels[row] = null;
    }

    public final void setItem(int row, int kind, String text, Sprite sprite, int value) {
        setItem(row, kind, text, (Image[]) null, value);
        if (row >= 0 && row < texts.length) {
            sprites[row] = sprite;
        }
    }

    /**
     * Mode 2 and 3 take digits only (phone number, PIN); the others take any printable key.
     */
    public final void setInputItem(int row, int mode, String text, String label, Image[] rowIcons, int maxLength, int value) {
        // The text is the field's current contents; the label, if given, becomes the caption drawn
        // above the input box.
        setItem(row, 3, text == null ? "" : text, rowIcons, value);
        labels[row] = label;
        inputModes[row] = mode;
        maxLengths[row] = maxLength;
    }

    public final void addChoice(int row, String label, Image[] rowIcons, String[] rowOptions, Image[] optionIcons, int value) {
        setItem(row, 2, label, rowIcons, value);
        options[row] = rowOptions;
        // A new choice row always starts on its first option.
        choices[row] = 0;
    }

    /**
     * A choice row that starts on the stored setting with the given index.
     */
    public final void addPresetChoice(int row, String label, Image[] rowIcons, String[] rowOptions, int setting, int value) {
        addChoice(row, label, rowIcons, rowOptions, null, value);
        // setValue ignores an out-of-range setting, so the row then stays on option 0.
        setValue(row, Resources.getSetting(setting));
    }

    public final void setCommand(int command, int side) {
        commands[side] = command;
    }

    public final int getChoice(int row) {
        return choices[row];
    }

    public final void setValue(int row, int value) {
        if (options[row] != null && value >= 0 && value < options[row].length) {
            choices[row] = value;
        }
    }

    public final void setChecked(int row, int state) {
        states[row] = state;
    }

    public final String getText(int row) {
        return texts[row] == null ? "" : texts[row];
    }

    public final boolean hasInputField() {
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == 3) {
                return true;
            }
        }
        return false;
    }

    public final void setInputActive(boolean active) {
        inputActive = active;
    }

    public final void setFocus(int row) {
        focus = row;
        if (!isFocusable(focus)) {
            // If no row at or after the requested one can take focus, focus becomes -1.
            focus = nextFocusable(focus, 1);
        }
        keepFocusVisible();
    }

    public final void resetSelection() {
        // Starting from -1 finds the first focusable row.
        focus = nextFocusable(-1, 1);
        scroll = 0;
        event = null;
    }

    public final int getSelectedIndex() {
        return focus;
    }

    public final void setMarkedIndex(int row) {
        marked = row;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getContentHeight() {
        return contentHeight;
    }

    public final int topMargin() {
        // The body's offset from the menu top, the same sum paint and handlePointer use.
        return titleHeight + MARGIN;
    }

    public final void setAnchor(int horizontal, int vertical) {
        verticalAnchor = vertical;
    }

    public final void startTransition() {
        if (!isFocusable(focus)) {
            focus = nextFocusable(-1, 1);
        }
        keepFocusVisible();
    }

    /**
     * Row -1 scrolls to the top; the offset is added in pixels.
     */
    public final void scrollTo(int row, int offset) {
        // Before layout rowY is null, so any row scrolls to the top.
        scroll = (row < 0 || rowY == null ? 0 : rowY[row]) + offset;
        clampScroll();
    }

    /**
     * Scrolls the page on by one pixel for every 50 ms, for text that runs by itself.
     */
    public final void scrollBy(int ms) {
        // The division drops the remainder, so calls under 50 ms never move the page; 120 ms moves
        // it 2 pixels.
        scroll += ms / 50;
        clampScroll();
    }

    /**
     * Wraps the title and every row to the width. A page or list takes the whole size and rows past
     * its foot scroll; a dialog takes what its rows need, unless it has no rows or a row without
     * text keeps the space for the caller to fill.
     */
    public final void layout(int w, int h) {
        width = w;
        layoutHeight = h;
        Font font = Font.getDefaultFont();
        int textWidth = w - 2 * MARGIN;
        titleLines = title == null ? new String[0] : Painter.wrap(title, textWidth, 1);
        titleHeight = titleLines.length * font.getHeight() + (titleLines.length > 0 ? MARGIN : 0);
        lines = new String[texts.length][];
        rowY = new int[texts.length];
        rowHeights = new int[texts.length];
        int y = MARGIN + titleHeight;
        for (int i = 0; i < texts.length; i++) {
            // Unset rows still get an offset but no height, so they take no space.
            rowY[i] = y - titleHeight - MARGIN;
            if (kinds[i] == -1) {
                continue;
            }
            String text = texts[i] == null ? "" : texts[i];
            if (kinds[i] == 2) {
                // Example: label "Sound" with option "On" shows as "Sound: < On >".
                text = text + ": < " + options[i][choices[i]] + " >";
            } else if (kinds[i] == 3 && labels[i] != null) {
                text = labels[i];
            }
            lines[i] = Painter.wrap(text, textWidth - 2, 0);
            int rowHeight = lines[i].length * font.getHeight() + 2;
            if (kinds[i] == 3) {
                // Adds room for the white input box drawn under the caption.
                rowHeight += font.getHeight() + 4;
            }
            if (icons[i] != null && icons[i].length > 0 && icons[i][0] != null) {
                rowHeight += icons[i][0].getHeight() + 2;
            }
            if (sprites[i] != null) {
                rowHeight += sprites[i].getHeight() + 2;
            }
            rowHeights[i] = rowHeight;
            y += rowHeight;
        }
        // Includes the title and the top and bottom margins. Example: a one-line title with a
        // 16-pixel font gives titleHeight 20; two one-line rows of 18 each end at y 60, so
        // contentHeight is 64.
        contentHeight = y + MARGIN;
        height = h;
        // True when no row was laid out, or below when a text row has null text; either way a
        // dialog keeps the full height.
        boolean reserved = y == MARGIN + titleHeight;
        for (int i = 0; i < texts.length; i++) {
            reserved |= kinds[i] == 1 && texts[i] == null;
        }
        if (style == 2 && !reserved) {
            // Room is added for the soft-key bar so the last row is not hidden under it.
            height = Math.min(h, contentHeight + Resources.softKeyHeight);
        }
        if (!isFocusable(focus)) {
            focus = nextFocusable(-1, 1);
        }
        keepFocusVisible();
    }

    public final void paint(Graphics g, int x, int y) {
        if (lines == null) {
            return;
        }
        // Soft keys are rebound on every paint, so whichever menu is painted owns them.
        if (commands[0] != -1 || commands[1] != -1) {
            Resources.bindSoftKeys(commands[0], commands[1]);
        }
        Font font = Font.getDefaultFont();
        // The caller's clip is saved here and restored at the end, since both clipRect calls only
        // narrow it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, width, height);
        boolean centered = style == 2 || (flags & 1) != 0;
        int top = y + MARGIN;
        // Anchor 1 centres content vertically when it is shorter than the menu.
        if (verticalAnchor == 1 && contentHeight < height) {
            top += (height - contentHeight) >> 1;
        }
        g.setColor(0x402000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // Lines are spaced by the default font's height, the same height layout used for
        // titleHeight.
        for (int i = 0; i < titleLines.length; i++) {
            g.drawString(titleLines[i], x + (width >> 1), top + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        g.setFont(font);
        int bodyTop = top + titleHeight;
        // A second clip keeps scrolled rows from drawing over the title.
        g.clipRect(x, bodyTop, width, y + height - bodyTop);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] == null) {
                continue;
            }
            int rowTop = bodyTop + rowY[i] - scroll;
            // Rows wholly above or below the visible body are skipped.
            if (rowTop > y + height || rowTop + rowHeights[i] < bodyTop) {
                continue;
            }
            if (i == focus) {
                g.setColor(0xF0D090);
                g.fillRect(x + 2, rowTop, width - 4, rowHeights[i]);
            }
            g.setColor(states[i] != 0 ? 0x908070 : 0x201000);
            int lineY = rowTop + 1;
            for (int l = 0; l < lines[i].length; l++) {
                String line = lines[i][l];
                // When a row is both marked and checked, the "x " prefix ends up in front of the
                // "* " one.
                if (l == 0 && i == marked) {
                    line = "* " + line;
                }
                if (l == 0 && states[i] != 0) {
                    line = "x " + line;
                }
                if (centered) {
                    g.drawString(line, x + (width >> 1), lineY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString(line, x + MARGIN + 1, lineY, Graphics.TOP | Graphics.LEFT);
                }
                lineY += font.getHeight();
            }
            if (kinds[i] == 3) {
                g.setColor(0xFFFFFF);
                g.fillRect(x + MARGIN, lineY + 1, width - 2 * MARGIN, font.getHeight() + 2);
                g.setColor(0x201000);
                g.drawRect(x + MARGIN, lineY + 1, width - 2 * MARGIN, font.getHeight() + 2);
                // The underscore acts as a cursor, only on the focused field while typing is on.
                String text = getText(i) + (i == focus && inputActive ? "_" : "");
                g.drawString(text, x + MARGIN + 2, lineY + 2, Graphics.TOP | Graphics.LEFT);
                lineY += font.getHeight() + 4;
            }
            if (icons[i] != null) {
                int iconX = x + MARGIN;
                for (int k = 0; k < icons[i].length; k++) {
                    if (icons[i][k] != null) {
                        // Centred rows draw every icon at the same centre point; only left-aligned
                        // rows space them out.
                        g.drawImage(icons[i][k], centered ? x + (width >> 1) : iconX, lineY, Graphics.TOP | (centered ? Graphics.HCENTER : Graphics.LEFT));
                        iconX += icons[i][k].getWidth() + 2;
                    }
                }
            }
            if (sprites[i] != null) {
                sprites[i].draw(g, x + (width >> 1), lineY + sprites[i].getPivotY());
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Type 0 is a key press with the device key code, 1 its release, 2 a repeat; type 3 carries a
     * soft-key command id. The event is kept for update.
     */
    public final void handleKey(int keyCode, int type) {
        if (type == 3) {
            // Soft-key command 0 on a focusable row acts as the fire key; any other id passes
            // through as a command event.
            event = keyCode == 0 && isFocusable(focus) ? choose() : new int[]{0, keyCode};
        } else if (type == 0 || type == 2) {
            int[] result = handleKey(keyCode);
            // A press that yields nothing leaves an earlier unread event in place; releases (type
            // 1) are ignored.
            if (result != null) {
                event = result;
            }
        }
    }

    /**
     * Handles one key press and returns its event at once (null for none).
     */
    public final int[] handleKey(int keyCode) {
        // Soft-key bindings are checked before typing, so they keep working while an input row is
        // active.
        if (Resources.findKeyBinding(keyCode, 0) != null && commands[0] != -1) {
            return commands[0] == 0 && isFocusable(focus) ? choose() : new int[]{0, commands[0]};
        }
        if (Resources.findKeyBinding(keyCode, 1) != null && commands[1] != -1) {
            return new int[]{0, commands[1]};
        }
        // Keys the field accepts, or backspace, are consumed here and never reach navigation
        // below.
        if (focus >= 0 && kinds[focus] == 3 && inputActive && typeInto(focus, keyCode)) {
            return null;
        }
        int action = Resources.mapKey(keyCode);
        if (action == 50 || action == 56) {
            // 50 moves focus to the previous focusable row, 56 to the next; with none in that
            // direction the page scrolls one line instead.
            int next = nextFocusable(focus, action == 50 ? -1 : 1);
            if (next != -1) {
                focus = next;
            } else {
                scroll += action == 50 ? -Font.getDefaultFont().getHeight() : Font.getDefaultFont().getHeight();
                clampScroll();
            }
            keepFocusVisible();
        } else if ((action == 52 || action == 54) && focus >= 0 && kinds[focus] == 2) {
            int count = options[focus].length;
            // Adding count-1 steps back with wrap-around: with 3 options at 0, the back step gives
            // (0+2)%3 = 2.
            choices[focus] = (choices[focus] + (action == 52 ? count - 1 : 1)) % count;
            // The row's text changed width, so its wrapping and the offsets of the rows below are
            // redone.
            layout(width, layoutHeight);
            return new int[]{1, values[focus]};
        } else if (action == 53) {
            return choose();
        }
        return null;
    }

    /**
     * A press on a row focuses it and chooses it like the fire key; a press on the soft-key bar
     * gives that side's command.
     */
    public final void handlePointer(int x, int y) {
        // The bottom strip of the canvas is the soft-key bar; its left half gives the left
        // command.
        if (y >= Resources.canvas.getHeight() - Resources.softKeyHeight) {
            int side = x < Resources.canvas.getWidth() >> 1 ? 0 : 1;
            if (commands[side] != -1) {
                event = new int[]{0, commands[side]};
            }
            return;
        }
        for (int i = 0; rowY != null && i < rowY.length; i++) {
            // Same body offset as paint, minus the scroll, so a press lands on the row drawn
            // there.
            int top = MARGIN + titleHeight + rowY[i] - scroll;
            if (isFocusable(i) && y >= top && y < top + rowHeights[i]) {
                focus = i;
                event = choose();
                return;
            }
        }
    }

    /**
     * Hands out the pending event once and clears it; the tick is not used.
     */
    public final int[] update(int tick) {
        int[] result = event;
        event = null;
        return result;
    }

    /**
     * The fire key: a choice row steps on, an entry is chosen, an input row starts typing, and on
     * a page without entries the left command is given.
     */
    private int[] choose() {
        if (focus >= 0 && kinds[focus] == 2) {
            // The forward step wraps round to the first option after the last.
            choices[focus] = (choices[focus] + 1) % options[focus].length;
            layout(width, layoutHeight);
            return new int[]{1, values[focus]};
        }
        if (focus >= 0 && kinds[focus] == 0) {
            return new int[]{1, values[focus]};
        }
        if (focus >= 0 && kinds[focus] == 3) {
            // Starting to type gives no event; later keys go to typeInto.
            inputActive = true;
            return null;
        }
        if (commands[0] != -1) {
            return new int[]{0, commands[0]};
        }
        return null;
    }

    private boolean typeInto(int row, int keyCode) {
        String text = getText(row);
        // Backspace or delete removes the last character and is consumed even when the field is
        // empty.
        if (keyCode == 8 || keyCode == 127) {
            if (text.length() > 0) {
                texts[row] = text.substring(0, text.length() - 1);
            }
            return true;
        }
        boolean digit = keyCode >= '0' && keyCode <= '9';
        boolean printable = keyCode >= 32 && keyCode < 127;
        // Modes 2 and above accept only digits; a full field still consumes the key without adding
        // it.
        if ((inputModes[row] >= 2 ? digit : printable)) {
            if (text.length() < maxLengths[row]) {
                texts[row] = text + (char) keyCode;
            }
            return true;
        }
        return false;
    }

    private boolean isFocusable(int row) {
        return row >= 0 && row < kinds.length && (kinds[row] == 0 || kinds[row] == 2 || kinds[row] == 3);
    }

    private int nextFocusable(int from, int direction) {
        for (int i = from + direction; i >= 0 && i < kinds.length; i += direction) {
            if (isFocusable(i)) {
                return i;
            }
        }
        return -1;
    }

    private void keepFocusVisible() {
        if (rowY == null || focus < 0) {
            return;
        }
        // Visible body height. Example: height 200, titleHeight 20, margins 4 and a 20-pixel
        // soft-key bar leave 152, so a row at offset 160 with height 18 sets scroll to 178-152 =
        // 26.
        int view = height - titleHeight - 2 * MARGIN - Resources.softKeyHeight;
        if (rowY[focus] < scroll) {
            scroll = rowY[focus];
        } else if (rowY[focus] + rowHeights[focus] > scroll + view) {
            scroll = rowY[focus] + rowHeights[focus] - view;
        }
        clampScroll();
    }

    private void clampScroll() {
        // When content fits, max is negative and the second check below brings scroll to 0.
        // Example: contentHeight 64, soft keys 20, height 200 give max -116.
        int max = contentHeight + Resources.softKeyHeight - height;
        if (scroll > max) {
            scroll = max;
        }
        if (scroll < 0) {
            scroll = 0;
        }
    }

    public static void fillGradient(Graphics g, int x, int y, int w, int h, int rgbTop, int rgbBottom, int steps) {
        // Draws steps horizontal bands blending each channel linearly from top colour to bottom
        // colour. Example: black to 0xFF0000 in 3 steps gives red 0, 127, 255. Zero steps draws
        // nothing.
        for (int s = 0; s < steps; s++) {
            // Math.max avoids dividing by zero when steps is 1; that single band gets the top
            // colour.
            int r = ((rgbTop >> 16 & 255) * (steps - 1 - s) + (rgbBottom >> 16 & 255) * s) / Math.max(1, steps - 1);
            int gr = ((rgbTop >> 8 & 255) * (steps - 1 - s) + (rgbBottom >> 8 & 255) * s) / Math.max(1, steps - 1);
            int b = ((rgbTop & 255) * (steps - 1 - s) + (rgbBottom & 255) * s) / Math.max(1, steps - 1);
            g.setColor(r, gr, b);
            int top = y + h * s / steps;
            // Band edges come from h*s/steps, so the bands fill exactly h pixels with no gaps even
            // when h is not a multiple of steps.
            g.fillRect(x, top, w, y + h * (s + 1) / steps - top);
        }
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h, int rgbTop, int rgbBottom, int steps) {
        fillGradient(g, x, y, w, h, rgbTop, rgbBottom, steps);
        g.setColor(0x603010);
        // drawRect covers w+1 by h+1 pixels, so subtracting 1 keeps the outline on the filled
        // area.
        g.drawRect(x, y, w - 1, h - 1);
    }
}
