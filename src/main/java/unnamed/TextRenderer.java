package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.GameCanvas;

/**
 * Text drawing. The static part draws outlined, shadowed and soft-key text, wraps and splits
 * strings, and shows the scrollable help/about pages. An instance is a paging text box that types
 * its text out a few characters per drawn frame: GameCanvas.textBox and choiceBox are such boxes.
 * Box text may hold line breaks and colour spans written "0xRRGGBB...^".
 */
public final class TextRenderer {
    // characters typed per drawText call
    private static final int TYPE_SPEED = 2;
    // pixels a scroll step moves per frame
    private static final int SCROLL_SPEED = 4;

    // first shown line of the drawPages text
    private static int pageScroll;

    private String text;
    private int width = -1;
    private char[][] lines;
    private int[][] colors;
    // index of the first character of each line, plus the total at the end
    private int[] lineStart;
    private int firstLine;
    private int pageLines;
    // characters shown so far, counted from the start of the text
    private int shown;
    // pixel offset of a scroll step still under way
    private int scrollOffset;
    // the next text is shown at once instead of being typed
    private boolean instant;
    // drawScroll position in pixels
    private int creditY;

    private static Font font() {
        return TextUtil.getFont();
    }

    // x = -1 centres the text on the screen
    private static int centerX(String s, int x, int anchor) {
        if (x != -1) {
            return x;
        }
        int w = font().stringWidth(s);
        if ((anchor & Graphics.HCENTER) != 0) {
            return GameCanvas.screenWidth >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return GameCanvas.screenWidth + w >> 1;
        }
        return GameCanvas.screenWidth - w >> 1;
    }

    /** Text with a one-pixel outline on all sides. */
    public static void drawOutlined(Graphics g, String s, int x, int y, int rgb, int outlineRgb, int anchor) {
        ImageDrawer.drawText(g, s, centerX(s, x, anchor), y, rgb, outlineRgb, anchor);
    }

    /** Text with a shadow one pixel down and to the right. */
    public static void drawShadowed(Graphics g, String s, int x, int y, int rgb, int shadowRgb, int anchor) {
        x = centerX(s, x, anchor);
        g.setColor(shadowRgb);
        TextUtil.drawString(g, s, x + 1, y + 1, anchor);
        g.setColor(rgb);
        TextUtil.drawString(g, s, x, y, anchor);
    }

    /** Plain text in one colour. */
    public static void drawColoredString(Graphics g, String s, int rgb, int x, int y, int anchor) {
        ImageDrawer.drawText(g, s, centerX(s, x, anchor), y, rgb, anchor);
    }

    /** The two soft-key labels in the bottom corners; a null label is left out. */
    public static void drawSoftKeys(Graphics g, String left, String right) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (left != null) {
            drawOutlined(g, left, 2, GameCanvas.screenHeight - 2, 16777215, 0, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            drawOutlined(g, right, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, 16777215, 0,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /** Splits s at every occurrence of sep. */
    public static String[] split(String s, String sep) {
        Vector parts = new Vector();
        int from = 0;
        int at;
        while ((at = s.indexOf(sep, from)) >= 0) {
            parts.addElement(s.substring(from, at));
            from = at + sep.length();
        }
        parts.addElement(s.substring(from));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Breaks s into lines of at most charsPerLine characters, and at every line break. */
    public static String[] wrapText(String s, int charsPerLine) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                if (i > start || i < s.length()) {
                    parts.addElement(s.substring(start, i));
                }
                start = i + 1;
            } else if (i - start == charsPerLine) {
                parts.addElement(s.substring(start, i));
                start = i;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * On a black screen, centred lines from y = top down to bottom, starting at the line the scroll
     * keys reached. The arrow images, when given, mark that more text lies above or below.
     */
    public static void drawPages(Graphics g, String[] pageLines, int cx, int top, int bottom, Image upArrow, Image downArrow) {
        ImageDrawer.clear(g, 0);
        int lineHeight = font().getHeight() + 2;
        int rows = (bottom - top) / lineHeight;
        if (pageScroll > pageLines.length - rows) {
            pageScroll = Math.max(0, pageLines.length - rows);
        }
        g.setClip(0, top, GameCanvas.screenWidth, bottom - top);
        for (int i = 0; i < rows && pageScroll + i < pageLines.length; i++) {
            drawOutlined(g, pageLines[pageScroll + i], cx, top + i * lineHeight, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
        }
        if (upArrow != null && pageScroll > 0) {
            g.drawImage(upArrow, cx, top, Graphics.TOP | Graphics.HCENTER);
        }
        if (downArrow != null && pageScroll + rows < pageLines.length) {
            g.drawImage(downArrow, cx, bottom, Graphics.BOTTOM | Graphics.HCENTER);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static void scrollPagesUp() {
        if (pageScroll > 0) {
            pageScroll--;
        }
    }

    // drawPages keeps the last page from leaving the screen
    public static void scrollPagesDown() {
        pageScroll++;
    }

    public static void resetScroll() {
        pageScroll = 0;
    }

    // Lays text out in lines no wider than w: characters and their colours, line by line.
    private void layout(String s, int rgb, int w) {
        Font f = font();
        Vector lineChars = new Vector();
        Vector lineColors = new Vector();
        StringBuffer chars = new StringBuffer();
        Vector charColors = new Vector();
        int color = rgb;
        int lineWidth = 0;
        int i = 0;
        while (i <= s.length()) {
            char c = i < s.length() ? s.charAt(i) : '\n';
            if (c == '0' && i + 8 <= s.length() && s.charAt(i + 1) == 'x' && isHex(s, i + 2)) {
                color = Integer.parseInt(s.substring(i + 2, i + 8), 16);
                i += 8;
                continue;
            }
            if (c == '^') {
                color = rgb;
                i++;
                continue;
            }
            int cw = f.charWidth(c);
            if (c == '\n' || (w > 0 && lineWidth + cw > w && chars.length() > 0)) {
                char[] line = new char[chars.length()];
                chars.getChars(0, line.length, line, 0);
                int[] lineColor = new int[line.length];
                for (int k = 0; k < line.length; k++) {
                    lineColor[k] = ((Integer) charColors.elementAt(k)).intValue();
                }
                lineChars.addElement(line);
                lineColors.addElement(lineColor);
                chars.setLength(0);
                charColors.removeAllElements();
                lineWidth = 0;
                if (c == '\n') {
                    i++;
                    continue;
                }
            }
            chars.append(c);
            charColors.addElement(new Integer(color));
            lineWidth += cw;
            i++;
        }
        lines = new char[lineChars.size()][];
        lineChars.copyInto(lines);
        colors = new int[lineColors.size()][];
        lineColors.copyInto(colors);
        lineStart = new int[lines.length + 1];
        for (int k = 0; k < lines.length; k++) {
            lineStart[k + 1] = lineStart[k] + lines[k].length;
        }
    }

    private static boolean isHex(String s, int from) {
        for (int k = from; k < from + 6; k++) {
            if (Character.digit(s.charAt(k), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    private int pageEnd() {
        return Math.min(lines.length, firstLine + pageLines);
    }

    /**
     * Draws text in the box at x, y, w wide and h high (h = -1: as high as the text, all of it
     * shown at once) and types a little more of the current page. A new text starts over.
     * Returns {widest line, height drawn, height of the whole text}.
     */
    public int[] drawText(Graphics g, String s, int rgb, int x, int y, int w, int h) {
        int lineHeight = font().getHeight();
        if (lines == null || !s.equals(text) || w != width) {
            layout(s, rgb, w);
            text = s;
            width = w;
            firstLine = 0;
            scrollOffset = 0;
            shown = instant || h < 0 ? lineStart[lines.length] : 0;
        }
        pageLines = h < 0 ? lines.length : Math.max(1, h / lineHeight);
        shown = Math.max(shown, lineStart[firstLine]);
        if (shown < lineStart[pageEnd()]) {
            shown = Math.min(shown + TYPE_SPEED, lineStart[pageEnd()]);
        }
        if (scrollOffset > 0) {
            scrollOffset = Math.max(0, scrollOffset - SCROLL_SPEED);
        } else if (scrollOffset < 0) {
            scrollOffset = Math.min(0, scrollOffset + SCROLL_SPEED);
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, pageLines * lineHeight);
        g.setFont(font());
        int widest = 0;
        for (int i = Math.max(0, firstLine - 1); i < Math.min(lines.length, pageEnd() + 1); i++) {
            int lineY = y + (i - firstLine) * lineHeight + scrollOffset;
            int count = Math.min(lines[i].length, Math.max(0, shown - lineStart[i]));
            int lineX = x;
            int run = 0;
            while (run < count) {
                int end = run;
                while (end < count && colors[i][end] == colors[i][run]) {
                    end++;
                }
                g.setColor(colors[i][run]);
                g.drawChars(lines[i], run, end - run, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                lineX += font().charsWidth(lines[i], run, end - run);
                run = end;
            }
        }
        for (int i = 0; i < lines.length; i++) {
            widest = Math.max(widest, font().charsWidth(lines[i], 0, lines[i].length));
        }
        g.setClip(clipX, clipY, clipW, clipH);
        return new int[]{widest, (pageEnd() - firstLine) * lineHeight, lines.length * lineHeight};
    }

    /** Lines text would take in a box pixelWidth wide. */
    public String[] wrap(String s, int pixelWidth) {
        char[][] kept = lines;
        int[][] keptColors = colors;
        int[] keptStart = lineStart;
        layout(s, 0, pixelWidth);
        String[] result = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            result[i] = new String(lines[i]);
        }
        lines = kept;
        colors = keptColors;
        lineStart = keptStart;
        return result;
    }

    /** Starts the box over: the next text is typed again from its first page. */
    public void reset(boolean showAtOnce) {
        text = null;
        lines = null;
        firstLine = 0;
        scrollOffset = 0;
        shown = 0;
        creditY = 0;
        instant = showAtOnce;
    }

    /** Drops the layout after a measured draw; the next draw lays the text out again. */
    public void release() {
        text = null;
        lines = null;
        colors = null;
        lineStart = null;
    }

    /** The current page is typed out in full. */
    public boolean isFullyShown() {
        return lines != null && shown >= lineStart[pageEnd()];
    }

    /** A scroll step is still moving the text. */
    public boolean isScrolling() {
        return scrollOffset != 0;
    }

    /** Shows the rest of the current page at once. */
    public void advance() {
        if (lines != null) {
            shown = Math.max(shown, lineStart[pageEnd()]);
        }
    }

    /** Turns to the next page; false when the current page is the last one. */
    public boolean nextPage() {
        if (lines == null || pageEnd() >= lines.length) {
            return false;
        }
        firstLine = pageEnd();
        return true;
    }

    /** Scrolls the text up by one line; false when its last line is already in view. */
    public boolean scrollDown() {
        if (lines == null || pageEnd() >= lines.length) {
            return false;
        }
        firstLine++;
        scrollOffset += font().getHeight();
        return true;
    }

    /** Scrolls the text back down by one line. */
    public void scrollUp() {
        if (lines != null && firstLine > 0) {
            firstLine--;
            scrollOffset -= font().getHeight();
        }
    }

    /**
     * A box of colour bgRgb with the text typed in fgRgb. Once the text is shown, a confirm key or a
     * tap closes it: then the box starts over and true is returned.
     */
    public boolean drawPopup(Graphics g, String s, int x, int y, int w, int h, int bgRgb, int fgRgb) {
        g.setColor(bgRgb);
        g.fillRect(x, y, w, h);
        g.setColor(fgRgb);
        g.drawRect(x, y, w - 1, h - 1);
        drawText(g, s, fgRgb, x + 5, y + 5, w - 10, h - 10);
        if (isFullyShown() && (GameCanvas.isActionHeld(49184) || TouchWheel.consumePendingTap(x, y, w, h))) {
            reset(false);
            return true;
        }
        return false;
    }

    /** The box text rising up the screen, centred; true once its last line has left the top. */
    public boolean drawScroll(Graphics g) {
        if (text == null) {
            return true;
        }
        int lineHeight = font().getHeight() + 2;
        String[] rows = wrap(text, GameCanvas.screenWidth - 40);
        creditY++;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int i = 0; i < rows.length; i++) {
            drawOutlined(g, rows[i], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - creditY + i * lineHeight,
                    16777215, 0, Graphics.TOP | Graphics.HCENTER);
        }
        return creditY > GameCanvas.screenHeight + rows.length * lineHeight;
    }

    /** Ends drawScroll at once. */
    public void skip() {
        creditY = Integer.MAX_VALUE >> 1;
    }
}
