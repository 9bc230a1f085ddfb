package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game font and its metrics, and thin Graphics wrappers that draw text and lines with it. The
 * font is made on first use, so the metrics work while other classes are still initializing.
 */
public final class TextUtil {
	private static Font font;

	/** The game font; calling it as a statement just makes sure the font exists. */
	public static Font getFont() {
		if (font == null) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		}
		return font;
	}

	/** Width of one CJK glyph, the unit the code uses to estimate text widths and margins. */
	public static int charWidth() {
		return getFont().charWidth('\u4e2d');
	}

	/** Font height, used as the line pitch. */
	public static int lineHeight() {
		return getFont().getHeight();
	}

	public static int stringWidth(String s) {
		return getFont().stringWidth(s);
	}

	/**
	 * Draws s in the current colour with the game font. VCENTER, which MIDP allows only for
	 * images, centres the line on y; anchor 0 means TOP | LEFT.
	 */
	public static void drawString(Graphics g, String s, int x, int y, int anchor) {
		g.setFont(getFont());
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= lineHeight() >> 1;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
			anchor |= Graphics.TOP;
		}
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
			anchor |= Graphics.LEFT;
		}
		g.drawString(s, x, y, anchor);
	}

	public static void setColor(Graphics g, int rgb) {
		g.setColor(rgb);
	}

	/** A line in the current colour. */
	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	/** The black background of the scrolling text screen. */
	public static void fillBackground(Graphics g, int x, int y, int w, int h) {
		g.setColor(0);
		g.fillRect(x, y, w, h);
	}

	/** The two-line border of the scrolling text screen, in the colours of the framed boxes. */
	public static void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.setColor(1778207);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(11923888);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}
}
