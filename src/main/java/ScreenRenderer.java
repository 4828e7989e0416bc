/*
 * Draws one list, text or popup at a time, with all state held statically, so each setup call
 * replaces the previous screen and resets scrolling. Callers pick a mode, fill it through setItem
 * or setText, call scroll as the selection moves, and call paint each frame. contentTop and
 * visibleRows work out the layout from the fonts. scroll and paint share them, so both agree on
 * which rows are in view.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the menu screens: a list, a text or a popup in an area of the screen, with a title.
 * Areas are given as x, y, width and height; a width or height of -1 reaches the screen's edge.
 * Background style 0 leaves the background showing, any other style fills the area with a panel.
 */
public final class ScreenRenderer {
    /**
     * In NONE, paint draws nothing; clear returns to it.
     */
    private static final int NONE = 0, LIST = 1, TEXT = 2;

    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    private static int mode = NONE;
    private static Image background;
    private static String title;
    private static String header;
    private static int areaX, areaY, areaWidth, areaHeight;
    /**
     * -1 means no panel is filled and no borders are drawn.
     */
    private static int fillColor;
    /**
     * Entry i is drawn as a rectangle inset by i pixels; an entry of -1 is skipped.
     */
    private static int[] borders;

    private static String[] labels;
    private static Image[] icons;
    /**
     * A nonzero state draws the label grey.
     */
    private static int[] states;

    private static String text;
    /**
     * Starts empty so paint and isScrolledToEnd work before any text is set.
     */
    private static String[] lines = new String[0];
    // First list entry or text line shown
    private static int top;

    public static void setupList(int count, Image bg, String listTitle, int style, int x, int y, int width,
                                 int height, String headerText) {
        setup(LIST, bg, listTitle, style, x, y, width, height, headerText);
        // setItem indexes must stay below count.
        labels = new String[count];
        icons = new Image[count];
        states = new int[count];
    }

    public static void setItem(int index, Image icon, String label, int state) {
        icons[index] = icon;
        labels[index] = label;
        states[index] = state;
    }

    public static void setupText(Image bg, String textTitle, int style, int x, int y, int width, int height,
                                 String headerText) {
        setup(TEXT, bg, textTitle, style, x, y, width, height, headerText);
    }

    /** A text box at x, y of the given size, filled with grey level fillLevel and up to three borders. */
    public static void setupPopup(int x, int y, int width, int height, int fillLevel, int style, int[] borderColors) {
        setup(TEXT, null, null, style, x, y, width, height, null);
        // The popup always gets a panel, whatever style says. For example, fillLevel 0xC0 gives
        // 0xC0C0C0.
        fillColor = fillLevel << 16 | fillLevel << 8 | fillLevel;
        // Replaces the single default border that setup sets.
        borders = borderColors;
    }

    private static void setup(int newMode, Image bg, String newTitle, int style, int x, int y, int width,
                              int height, String headerText) {
        mode = newMode;
        background = bg;
        title = newTitle;
        header = headerText;
        areaX = x;
        areaY = y;
        // For example, x 10 with width -1 on a 176-pixel screen gives 166.
        areaWidth = width == -1 ? GameMIDlet.screenWidth - x : width;
        areaHeight = height == -1 ? GameMIDlet.screenHeight - y : height;
        fillColor = style != 0 ? 0xFFF4D6 : -1;
        borders = new int[] {0x604020};
        // Clearing text, lines and top stops a new screen from showing the previous one's lines or
        // scroll position.
        text = null;
        lines = new String[0];
        top = 0;
    }

    public static void setText(String newText) {
        text = newText;
        top = 0;
        // layout wraps only in TEXT mode, so a list keeps no lines from this text.
        layout();
    }

    /**
     * Lists keep GameState.selection in view; text scrolls by delta lines. 0 lays out again.
     */
    public static void scroll(int delta) {
        // Lays out again first, so that rows and lines.length match the current text.
        layout();
        int rows = visibleRows();
        if (mode == LIST) {
            // With 5 rows and top 0, selection 7 sets top to 3, which shows entries 3 to 7.
            if (GameState.selection < top) {
                top = GameState.selection;
            } else if (GameState.selection >= top + rows) {
                top = GameState.selection - rows + 1;
            }
        } else {
            // Clamped to the last full page. With 12 lines and 5 rows, top 6 plus delta 3 gives 7.
            // When the text fits in the area, the upper bound goes negative and max sets top to 0.
            top = Math.max(0, Math.min(top + delta, lines.length - rows));
        }
    }

    public static boolean isScrolledToEnd() {
        // Also true when the whole text fits in the area.
        return top + visibleRows() >= lines.length;
    }

    public static void clear() {
        mode = NONE;
        labels = null;
        text = null;
        lines = new String[0];
    }

    private static void layout() {
        if (mode == TEXT) {
            // 12 pixels are kept free of the area's width as margins.
            lines = text == null ? new String[0] : wrapText(text, areaWidth - 12, font);
        }
    }

    /**
     * Must add the same heights paint uses for the title and header, or rows would overlap them.
     */
    private static int contentTop() {
        int y = areaY + 4;
        if (title != null) {
            y += titleFont.getHeight() + 2;
        }
        if (header != null && header.length() > 0) {
            y += font.getHeight();
        }
        return y;
    }

    private static int rowHeight() {
        return font.getHeight() + 2;
    }

    private static int visibleRows() {
        // Never below 1, so even a very small area shows one row and scroll can still move.
        return Math.max(1, (areaY + areaHeight - 4 - contentTop()) / rowHeight());
    }

    public static void paint(Graphics g) {
        if (mode == NONE) {
            return;
        }
        // Widens the clip again, since earlier drawing may have narrowed it.
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        if (background != null) {
            g.drawImage(background, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        if (fillColor != -1) {
            g.setColor(fillColor);
            g.fillRect(areaX, areaY, areaWidth, areaHeight);
            for (int i = 0; i < borders.length; i++) {
                if (borders[i] != -1) {
                    g.setColor(borders[i]);
                    // Border 1 of an area 100 wide is drawn at x + 1 and is 97 wide.
                    g.drawRect(areaX + i, areaY + i, areaWidth - 1 - 2 * i, areaHeight - 1 - 2 * i);
                }
            }
        }
        int y = areaY + 4;
        int centre = areaX + areaWidth / 2;
        g.setColor(0x000000);
        if (title != null) {
            g.setFont(titleFont);
            g.drawString(title, centre, y, Graphics.TOP | Graphics.HCENTER);
            y += titleFont.getHeight() + 2;
        }
        g.setFont(font);
        if (header != null && header.length() > 0) {
            g.drawString(header, centre, y, Graphics.TOP | Graphics.HCENTER);
        }
        y = contentTop();
        int rows = visibleRows();
        // Text mode counts wrapped lines, not the source text.
        int count = mode == LIST ? labels.length : lines.length;
        for (int i = top; i < count && i < top + rows; i++, y += rowHeight()) {
            if (mode == TEXT) {
                g.setColor(0x000000);
                g.drawString(lines[i], centre, y, Graphics.TOP | Graphics.HCENTER);
                continue;
            }
            // Only list rows get the selection highlight; text lines continue above.
            if (i == GameState.selection) {
                g.setColor(0x20AFE8);
                g.fillRect(areaX + 4, y, areaWidth - 8, rowHeight());
            }
            int x = areaX + 8;
            if (icons[i] != null) {
                g.drawImage(icons[i], x, y, Graphics.TOP | Graphics.LEFT);
                x += icons[i].getWidth() + 2;
            }
            // Colour is set after the highlight so the label is drawn over it.
            g.setColor(states[i] != 0 ? 0x808080 : 0x000000);
            if (labels[i] != null) {
                g.drawString(labels[i], x, y + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Splits text at each \n written in it and wraps the parts at spaces to the given width. */
    public static String[] wrapText(String source, int width, Font textFont) {
        Vector result = new Vector();
        int start = 0;
        while (true) {
            // Looks for the two characters backslash and n, not a newline; start = end + 2 skips
            // both.
            int end = source.indexOf("\\n", start);
            String part = source.substring(start, end < 0 ? source.length() : end);
            while (textFont.stringWidth(part) > width) {
                int cut = part.length();
                // Backs cut off to the last space before it, or by one character when there is
                // none. Because cut stops at 1, each line takes at least one character, so a
                // character wider than width still becomes a line and the loop moves on.
                while (cut > 1 && textFont.substringWidth(part, 0, cut) > width) {
                    int space = part.lastIndexOf(' ', cut - 1);
                    cut = space > 0 ? space : cut - 1;
                }
                result.addElement(part.substring(0, cut));
                // trim drops the space at the cut, so the next line does not start with it.
                part = part.substring(cut).trim();
            }
            result.addElement(part);
            if (end < 0) {
                break;
            }
            start = end + 2;
        }
        String[] wrapped = new String[result.size()];
        result.copyInto(wrapped);
        return wrapped;
    }
}
