package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import main.GameCanvas;

/**
 * Static drawing helpers on a MIDP Graphics: fills, outlines, clips, images and regions with a
 * transform and an anchor, stretched panels, bitmap numbers, outlined text, translucent fills,
 * gradients, and the screen fade.
 *
 * Transforms are Sprite.TRANS_* codes, except that 1 is the plain left-right mirror (Sprite's
 * TRANS_MIRROR) and 2 the top-bottom flip. So mirrored pairs pass 0 and 1, and the wheel arrows
 * pass 0, 1, 4 and 6 for right, left, down and up.
 */
public final class ImageDrawer {
	private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
	/** Side of the cached translucent tile. */
	private static final int TILE = 64;
	/** Number of fade levels between a clear and a black screen. */
	private static final int FADE_MAX = 16;

	private static Image alphaTile;
	private static int alphaTileColor;

	private static int fadeLevel = 0;
	/** 1 while fading out to black, -1 while fading in, 0 when no fade runs. */
	private static int fadeDir = 0;
	/** Frames drawFade still waits after its fade, -1 when no drawFade is running. */
	private static int fadeHold = -1;
	private static boolean fadeDrawn = false;

	private static int imageAnchor(int anchor) {
		return anchor == 0 ? TOP_LEFT : anchor;
	}

	private static int spriteTransform(int transform) {
		if (transform == 1) {
			return Sprite.TRANS_MIRROR;
		}
		if (transform == 2) {
			return Sprite.TRANS_MIRROR_ROT180;
		}
		return transform;
	}

	/** The offset from an anchor point to the top left corner of a w x h box. */
	public static int[] frameInsets(int w, int h, int anchor) {
		int dx = (anchor & Graphics.HCENTER) != 0 ? -(w >> 1) : (anchor & Graphics.RIGHT) != 0 ? -w : 0;
		int dy = (anchor & Graphics.VCENTER) != 0 ? -(h >> 1) : (anchor & Graphics.BOTTOM) != 0 ? -h : 0;
		return new int[]{dx, dy};
	}

	/** Fills the whole screen. */
	public static void clear(Graphics g, int rgb) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(rgb);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb) {
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
	}

	/** An anchored box draws on the whole screen, whatever narrower clip an earlier draw left. */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb, int anchor) {
		resetClip(g);
		int[] o = frameInsets(w, h, anchor);
		fillRect(g, x + o[0], y + o[1], w, h, rgb);
	}

	/** A one pixel outline covering exactly w x h pixels. */
	public static void drawRect(Graphics g, int x, int y, int w, int h, int rgb) {
		g.setColor(rgb);
		g.drawRect(x, y, w - 1, h - 1);
	}

	public static void drawRect(Graphics g, int x, int y, int w, int h, int rgb, int anchor) {
		resetClip(g);
		int[] o = frameInsets(w, h, anchor);
		drawRect(g, x + o[0], y + o[1], w, h, rgb);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int rgb) {
		g.setColor(rgb);
		g.drawLine(x1, y1, x2, y2);
	}

	/** A box with a one pixel border. x = -1 centres it on the screen. */
	public static void drawFramedBox(Graphics g, int x, int y, int w, int h, int borderRgb, int fillRgb) {
		if (x == -1) {
			x = GameCanvas.screenWidth - w >> 1;
		}
		fillRect(g, x, y, w, h, fillRgb);
		drawRect(g, x, y, w, h, borderRgb);
	}

	/**
	 * Fills with an 0xAARRGGBB colour. MIDP has no alpha fill, so a tile of that colour is made
	 * once with Image.createRGBImage and drawn over the rectangle.
	 */
	public static void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int argb) {
		int alpha = argb >>> 24;
		if (alpha == 0) {
			return;
		}
		if (alpha == 255) {
			fillRect(g, x, y, w, h, argb & 0xFFFFFF);
			return;
		}
		if (alphaTile == null || alphaTileColor != argb) {
			int[] pixels = new int[TILE * TILE];
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = argb;
			}
			alphaTile = Image.createRGBImage(pixels, TILE, TILE, true);
			alphaTileColor = argb;
		}
		tile(g, alphaTile, 0, 0, TILE, TILE, x, y, w, h);
	}

	/** A vertical gradient through the given colours, spaced evenly from top to bottom. */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int[] colors) {
		int segments = colors.length - 1;
		for (int i = 0; i < h; i++) {
			int pos = h > 1 ? i * segments * 256 / (h - 1) : 0;
			int k = Math.min(pos >> 8, segments - 1);
			int f = pos - (k << 8);
			int from = colors[k];
			int to = colors[k + 1];
			int r = ((from >> 16 & 0xFF) * (256 - f) + (to >> 16 & 0xFF) * f) >> 8;
			int gr = ((from >> 8 & 0xFF) * (256 - f) + (to >> 8 & 0xFF) * f) >> 8;
			int b = ((from & 0xFF) * (256 - f) + (to & 0xFF) * f) >> 8;
			fillRect(g, x, y + i, w, 1, r << 16 | gr << 8 | b);
		}
	}

	public static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public static void setClip(Graphics g, int x, int y, int w, int h, int anchor) {
		int[] o = frameInsets(w, h, anchor);
		g.setClip(x + o[0], y + o[1], w, h);
	}

	/** The clip of an image of w x h drawn with this transform and anchor. */
	public static void setClipTransformed(Graphics g, int x, int y, int w, int h, int transform, int anchor) {
		if ((transform & 4) != 0) {
			int t = w;
			w = h;
			h = t;
		}
		setClip(g, x, y, w, h, anchor);
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public static void drawImage(Graphics g, Image img, int x, int y) {
		g.drawImage(img, x, y, TOP_LEFT);
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		g.drawImage(img, x, y, imageAnchor(anchor));
	}

	public static void drawTransformed(Graphics g, Image img, int x, int y, int transform, int anchor) {
		drawRegion(g, img, x, y, 0, 0, img.getWidth(), img.getHeight(), transform, anchor);
	}

	/** Draws the source rectangle (sx, sy, sw, sh) at x, y. An empty rectangle draws nothing. */
	public static void drawRegion(Graphics g, Image img, int x, int y, int sx, int sy, int sw, int sh, int anchor) {
		drawRegion(g, img, x, y, sx, sy, sw, sh, 0, anchor);
	}

	public static void drawRegion(Graphics g, Image img, int x, int y, int sx, int sy, int sw, int sh, int transform,
			int anchor) {
		if (sw <= 0 || sh <= 0) {
			return;
		}
		g.drawRegion(img, sx, sy, sw, sh, spriteTransform(transform), x, y, imageAnchor(anchor));
	}

	/** Draws the rectangle {sx, sy, w, h} of img. */
	public static void drawSubImage(Graphics g, Image img, int x, int y, int[] rect, int anchor) {
		drawRegion(g, img, x, y, rect[0], rect[1], rect[2], rect[3], anchor);
	}

	/** Repeats a source rectangle over a destination rectangle. */
	private static void tile(Graphics g, Image img, int sx, int sy, int sw, int sh, int x, int y, int w, int h) {
		if (sw <= 0 || sh <= 0 || w <= 0 || h <= 0) {
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += sh) {
			for (int tx = x; tx < x + w; tx += sw) {
				g.drawRegion(img, sx, sy, sw, sh, Sprite.TRANS_NONE, tx, ty, TOP_LEFT);
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Stretches a panel skin to w x h: the corners (a third of the skin each way) are drawn as they
	 * are, the edges and the middle are repeated.
	 */
	public static void drawPanel(Graphics g, Image skin, int x, int y, int w, int h, int anchor) {
		int[] o = frameInsets(w, h, anchor);
		x += o[0];
		y += o[1];
		int iw = skin.getWidth();
		int ih = skin.getHeight();
		int cw = Math.min(iw / 3, w >> 1);
		int ch = Math.min(ih / 3, h >> 1);
		int mw = iw - 2 * cw;
		int mh = ih - 2 * ch;
		tile(g, skin, 0, 0, cw, ch, x, y, cw, ch);
		tile(g, skin, iw - cw, 0, cw, ch, x + w - cw, y, cw, ch);
		tile(g, skin, 0, ih - ch, cw, ch, x, y + h - ch, cw, ch);
		tile(g, skin, iw - cw, ih - ch, cw, ch, x + w - cw, y + h - ch, cw, ch);
		tile(g, skin, cw, 0, mw, ch, x + cw, y, w - 2 * cw, ch);
		tile(g, skin, cw, ih - ch, mw, ch, x + cw, y + h - ch, w - 2 * cw, ch);
		tile(g, skin, 0, ch, cw, mh, x, y + ch, cw, h - 2 * ch);
		tile(g, skin, iw - cw, ch, cw, mh, x + w - cw, y + ch, cw, h - 2 * ch);
		tile(g, skin, cw, ch, mw, mh, x + cw, y + ch, w - 2 * cw, h - 2 * ch);
	}

	/** The half-transparent dark background behind a label or a text box. */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int anchor) {
		int[] o = frameInsets(w, h, anchor);
		fillTranslucentRect(g, x + o[0], y + o[1], w, h, 0x80000000);
	}

	public static int digitCount(int value) {
		return String.valueOf(value).length();
	}

	/** One glyph of a strip of 16: the digits 0 to 9, then signs (13 is the slash). */
	public static void drawGlyph(Graphics g, Image strip, int glyph, int x, int y, int anchor) {
		int w = strip.getWidth() / 16;
		int h = strip.getHeight();
		int[] o = frameInsets(w, h, anchor);
		drawRegion(g, strip, x + o[0], y + o[1], glyph * w, 0, w, h, TOP_LEFT);
	}

	public static void drawNumber(Graphics g, Image strip, int value, int x, int y, int anchor) {
		drawNumber(g, strip, value, x, y, strip.getWidth() / 16, strip.getHeight(), anchor);
	}

	/** A number in digit glyphs of digitW x digitH, the anchor placing the whole number. */
	public static void drawNumber(Graphics g, Image strip, int value, int x, int y, int digitW, int digitH,
			int anchor) {
		String digits = String.valueOf(value);
		int[] o = frameInsets(digitW * digits.length(), digitH, anchor);
		for (int i = 0; i < digits.length(); i++) {
			drawRegion(g, strip, x + o[0] + i * digitW, y + o[1], (digits.charAt(i) - '0') * digitW, 0, digitW,
					digitH, TOP_LEFT);
		}
	}

	public static void drawText(Graphics g, String s, int x, int y, int rgb, int anchor) {
		g.setColor(rgb);
		TextUtil.drawString(g, s, x, y, anchor);
	}

	/** Text with a one pixel outline. */
	public static void drawText(Graphics g, String s, int x, int y, int rgb, int outlineRgb, int anchor) {
		drawText(g, s, x, y, rgb, outlineRgb, 0, 0, anchor);
	}

	/** Outlined text that also casts a copy in the outline colour, offset by (dx, dy). */
	public static void drawText(Graphics g, String s, int x, int y, int rgb, int outlineRgb, int dx, int dy,
			int anchor) {
		g.setColor(outlineRgb);
		if (dx != 0 || dy != 0) {
			TextUtil.drawString(g, s, x + dx, y + dy, anchor);
		}
		TextUtil.drawString(g, s, x - 1, y, anchor);
		TextUtil.drawString(g, s, x + 1, y, anchor);
		TextUtil.drawString(g, s, x, y - 1, anchor);
		TextUtil.drawString(g, s, x, y + 1, anchor);
		g.setColor(rgb);
		TextUtil.drawString(g, s, x, y, anchor);
	}

	/** Starts darkening the screen to black, one level per isFadeDone(1). */
	public static void startFadeOut() {
		fadeLevel = 0;
		fadeDir = 1;
	}

	/** Starts brightening the screen from black. */
	public static void startFadeIn() {
		fadeLevel = FADE_MAX;
		fadeDir = -1;
	}

	/**
	 * A fade ends on the step after it reaches its last level. The layer is then dropped, so a
	 * faded-out screen is not covered any more and can draw its own black screen.
	 */
	private static void stepFade(int step) {
		if (fadeDir == 0) {
			return;
		}
		if (fadeLevel == (fadeDir > 0 ? FADE_MAX : 0)) {
			fadeDir = 0;
			fadeLevel = 0;
			return;
		}
		fadeLevel = Math.max(0, Math.min(FADE_MAX, fadeLevel + fadeDir * step));
	}

	/**
	 * Moves the running fade on by step levels (a step below 1 only asks) and tells whether no fade
	 * runs any more.
	 */
	public static boolean isFadeDone(int step) {
		if (step > 0) {
			stepFade(step);
		}
		return fadeDir == 0;
	}

	private static void drawFadeLayer(Graphics g) {
		fadeDrawn = true;
		if (fadeDir != 0 && fadeLevel > 0) {
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			fillTranslucentRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,
					fadeLevel * 255 / FADE_MAX << 24);
		}
	}

	/**
	 * Runs a whole fade, out to black or in from black, step levels per call, and draws it. Returns
	 * true once the fade has ended and holdFrames more calls have passed.
	 */
	public static boolean drawFade(Graphics g, boolean out, int step, int holdFrames) {
		if (fadeHold < 0) {
			if (out) {
				startFadeOut();
			} else {
				startFadeIn();
			}
			fadeHold = holdFrames;
		}
		stepFade(step);
		drawFadeLayer(g);
		if (fadeDir != 0 || fadeHold-- > 0) {
			return false;
		}
		fadeHold = -1;
		return true;
	}

	/** Draws the fade layer at this point of the frame, below what is drawn after it. */
	public static void drawOverlay(Graphics g) {
		drawFadeLayer(g);
	}

	/** End of frame: draws the fade layer over the frame unless drawOverlay already did. */
	public static void flush(Graphics g) {
		if (!fadeDrawn) {
			drawFadeLayer(g);
		}
		fadeDrawn = false;
	}

	/** Drops any fade. */
	public static void reset() {
		fadeLevel = 0;
		fadeDir = 0;
		fadeHold = -1;
	}
}
