/*
 * Checks, inside a started game, how the text box pages and wraps, how the static wrap and split
 * helpers cut text, how lines load from resources, how the fade steps, and that angleOf inverts
 * polarPoint.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import unnamed.ImageDrawer;
import unnamed.ImageLoader;
import unnamed.RandomUtil;
import unnamed.TextRenderer;
import unnamed.TextUtil;

/** Rules that the text, loading, fade and angle helpers follow. */
public class TextRulesTest {
    @BeforeClass
    public static void device() {
        Game.start();
    }

    @Test
    public void textBoxTypesEachPageThenTurnsToTheNext() {
        TextRenderer box = new TextRenderer();
        Graphics g = Image.createImage(640, 360).getGraphics();
        int lineHeight = TextUtil.lineHeight();
        // The leading colour tag, a hex value up to ^, is dropped by wrap, so the first line is
        // "red one". Three lines in a box two lines high make two pages.
        String text = "0xFF0000red^ one\ntwo\nthree";
        int[] size = box.drawText(g, text, 0xFFFFFF, 0, 0, 300, 2 * lineHeight);
        // size[2] is the height of all three lines, not just the page shown.
        assertEquals(3 * lineHeight, size[2]);
        assertFalse(box.isFullyShown());
        // One advance here leaves the first page fully shown, and nextPage then turns to the
        // second.
        box.advance();
        assertTrue(box.isFullyShown());
        assertTrue(box.nextPage());
        box.drawText(g, text, 0xFFFFFF, 0, 0, 300, 2 * lineHeight);
        assertFalse(box.isFullyShown());
        box.advance();
        assertFalse(box.nextPage());
        assertArrayEquals(new String[] {"red one", "two", "three"}, box.wrap(text, 300));
        assertArrayEquals(new String[] {"aaa", "aa"}, box.wrap("aaaaa", 3 * TextUtil.getFont().charWidth('a')));
    }

    @Test
    public void staticTextIsWrappedByCharactersAndSplitBySeparator() {
        assertArrayEquals(new String[] {"abc", "def", "g", "hi"}, TextRenderer.wrapText("abcdefg\nhi", 3));
        // A trailing newline adds no empty line, but split keeps an empty last piece after the
        // final separator.
        assertArrayEquals(new String[] {"abc"}, TextRenderer.wrapText("abc\n", 3));
        assertArrayEquals(new String[] {"a", "b|c", ""}, TextRenderer.split("a|#|b|c|#|", "|#|"));
    }

    @Test
    public void loadLinesDropsBlankLinesAndLineEndsAndMissingFilesGiveNull() {
        assertArrayEquals(new String[] {"A\uff1ax", "B\uff1a<1>y"}, ImageLoader.loadLines("/lines.t"));
        assertNull(ImageLoader.loadLines("/dalog_data/none.t"));
    }

    @Test
    public void fadeRunsOnlyWhenSteppedAndEnds() {
        ImageDrawer.startFadeOut();
        for (int i = 0; i < 50; i++) {
            // A step of -1 only asks about the fade and never finishes it.
            assertFalse(ImageDrawer.isFadeDone(-1));
        }
        int steps = 0;
        while (!ImageDrawer.isFadeDone(1)) {
            assertTrue(++steps < 50);
        }
        Graphics g = Image.createImage(640, 360).getGraphics();
        steps = 0;
        // drawFade returns true within 50 calls; after that the fade reads done and a further
        // drawFade returns false.
        while (!ImageDrawer.drawFade(g, false, 2, 1)) {
            assertTrue(++steps < 50);
        }
        assertTrue(ImageDrawer.isFadeDone(-1));
        assertFalse(ImageDrawer.drawFade(g, false, 2, 1));
        // The fade state is static, so it is reset for the other tests.
        ImageDrawer.reset();
    }

    @Test
    public void angleOfFindsTheDirectionOfEachPolarPoint() {
        for (int deg = 0; deg < 360; deg += 15) {
            int[] p = RandomUtil.polarPoint(deg, 100);
            // A full turn is 23040 units, 64 per degree. Adding 23040 keeps the value positive,
            // and subtracting 5760 (90°) moves angleOf's zero onto polarPoint's.
            int angle = (RandomUtil.angleOf(p[0], p[1]) + 23040 - 5760) % 23040;
            // Adding 32 before >>6 rounds to the nearest degree: 991 gives 15.
            assertEquals(deg, (angle + 32 >> 6) % 360, 1);
        }
    }
}
