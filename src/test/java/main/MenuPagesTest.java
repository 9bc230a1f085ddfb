package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The main menu's pages and the exit confirm, as a player opens them. */
public class MenuPagesTest {
    /** From the start, or back from a page of the menu. */
    static void toMenu() {
        Game.start();
        if (GameState.screenId < 5) {
            Game.waitScreen(8, 20000);
        }
        Steps.press(Game.RIGHT_SOFT, Steps.screen(5));
    }

    static void choose(int item, int screen) {
        while (GameState.menuIndex != item) {
            Game.press(Game.DOWN);
        }
        Steps.press(Game.FIRE, Steps.screen(screen));
    }

    /** Renders one frame, on the game's event thread, over a red image. */
    static int[] frame() {
        final Image img = Image.createImage(640, 360);
        final boolean[] done = {false};
        Display.getDisplay(cMIDlet.midlet).callSerially(new Runnable() {
            public void run() {
                Graphics g = img.getGraphics();
                g.setColor(0xFF0000);
                g.fillRect(0, 0, 640, 360);
                cMIDlet.stage.render(g);
                done[0] = true;
            }
        });
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return done[0];
            }
        }, 3000);
        int[] px = new int[640 * 360];
        img.getRGB(px, 0, 640, 0, 0, 640, 360);
        return px;
    }

    /** The whole screen is drawn over, and rows y0..y1 hold something besides the background. */
    static void assertText(int[] px, int y0, int y1) {
        int background = px[639];
        assertTrue(background != 0xFFFF0000);
        boolean text = false;
        for (int i = y0 * 640; i < y1 * 640; i++) {
            text |= px[i] != background;
        }
        assertTrue(text);
    }

    @Test
    public void helpPageOpensByTapScrollsToItsEndAndStartsOverNextTime() {
        toMenu();
        for (int i = 0; i < 10 && GameState.menuIndex != 4; i++) {
            Game.tap(520, 220);
        }
        assertEquals(5, GameState.screenId);
        for (int i = 0; i < 10 && GameState.screenId == 5; i++) {
            Game.tap(520, 220);
        }
        Game.waitScreen(11, 1000);
        int[] first = frame();
        assertText(first, 39, 360);
        for (int i = 0; i < 20; i++) {
            Game.press(Game.DOWN);
        }
        int[] end = frame();
        Game.press(Game.DOWN);
        assertTrue(Arrays.equals(end, frame()));
        Game.press(Game.UP);
        assertFalse(Arrays.equals(end, frame()));
        toMenu();
        choose(4, 11);
        assertTrue(Arrays.equals(first, frame()));
        toMenu();
    }

    @Test
    public void aboutPageShowsItsLines() {
        toMenu();
        choose(5, 11);
        assertText(frame(), 39, 100);
        toMenu();
    }

    @Test
    public void settingsPageTogglesTheSound() {
        toMenu();
        choose(3, 11);
        boolean sound = GameState.gameOver;
        int[] before = frame();
        assertText(before, 170, 200);
        Game.press(Game.FIRE);
        assertEquals(!sound, GameState.gameOver);
        assertFalse(Arrays.equals(before, frame()));
        toMenu();
    }

    @Test
    public void exitConfirmDrawsAndNoReturnsToTheMenu() {
        toMenu();
        GameState.platform = 4;
        choose(6, 28);
        assertText(frame(), 170, 200);
        toMenu();
        GameState.platform = 1;
        Steps.press(Game.FIRE, Steps.screen(22));
        Game.frames(2);
        assertText(frame(), 170, 200);
        toMenu();
        GameState.platform = 2;
    }
}
