/*
 * Checks the main menu's pages by pressing keys and tapping, then reading the emulator's display
 * image as pixels. frame paints the display red and reads it back after the game loop has drawn
 * two frames, so red left in a pixel means nothing drew there. assertText takes the top-right
 * pixel as the background, requires it not to be red, and looks for any other colour in a band of
 * rows. Each test starts and ends at screen 5 through toMenu.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.awt.image.BufferedImage;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** The main menu's pages and the exit confirm, as a player opens them. */
public class MenuPagesTest {
    /** From the start, or back from a page of the menu. */
    static void toMenu() {
        Game.start();
        // Before screen 5 the game is still starting, so the test waits up to 20 seconds for
        // screen 8 before RIGHT_SOFT.
        if (GameState.screenId < 5) {
            Game.waitScreen(8, 20000);
        }
        Steps.press(Game.RIGHT_SOFT, Steps.screen(5));
    }

    static void choose(int item, int screen) {
        // DOWN is pressed until menuIndex equals the wanted item, then FIRE until the target
        // screen shows.
        while (GameState.menuIndex != item) {
            Game.press(Game.DOWN);
        }
        Steps.press(Game.FIRE, Steps.screen(screen));
    }

    /**
     * The screen as the game's own loop shows it: filled red, then read once the loop has drawn
     * two more frames, so that one whole frame was painted over the red.
     */
    static int[] frame() {
        // The buffer is row-major, with pixel (x, y) at index y * 640 + x.
        final int[] px = new int[640 * 360];
        Steps.serially(() -> {
            java.awt.Graphics g = screen().getGraphics();
            g.setColor(java.awt.Color.RED);
            g.fillRect(0, 0, 640, 360);
        });
        // Two frames are waited so that one whole frame has been drawn over the red, whichever
        // point of its loop the game was at.
        Game.frames(2);
        Steps.serially(() -> screen().getRGB(0, 0, 640, 360, px, 0, 640));
        return px;
    }

    static BufferedImage screen() {
        Object image = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        return (BufferedImage) ((J2SEMutableImage) image).getImage();
    }

    /** The whole screen is drawn over, and rows y0..y1 hold something besides the background. */
    static void assertText(int[] px, int y0, int y1) {
        // px[639] is the top-right pixel. getRGB returns opaque red as 0xFFFF0000, so a red corner
        // means the frame left it unpainted.
        int background = px[639];
        assertTrue(background != 0xFFFF0000);
        boolean text = false;
        // Checks rows y0 through y1 - 1: for 39..360 that is indices 24960 to 230399.
        for (int i = y0 * 640; i < y1 * 640; i++) {
            text |= px[i] != background;
        }
        assertTrue(text);
    }

    @Test
    public void helpPageOpensByTapScrollsToItsEndAndStartsOverNextTime() {
        toMenu();
        // Each tap at (520, 220) moves the cursor on, for at most 10 taps, until it reaches item
        // 4; once there, further taps open the page.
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
        // Twenty DOWN presses reach the end of the page, shown by a further DOWN leaving the frame
        // unchanged while UP changes it.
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
        // Opened again from the menu, the help page starts over and matches its first frame.
        assertTrue(Arrays.equals(first, frame()));
        toMenu();
    }

    @Test
    public void helpFromTheGameReturnsToItAndFromTheMenuToTheMenu() {
        toMenu();
        choose(1, 5); // the cursor on 开始游戏
        Steps.newGame(false);
        Steps.systemRow(5);
        Steps.press(Game.FIRE, Steps.screen(11));
        Steps.press(Game.RIGHT_SOFT, Steps.screen(17));
        // Leaving the help page opened from the game returns to screen 17 with scene 101 and its
        // map still loaded.
        assertEquals(101, GameState.sceneId);
        assertTrue(unnamed.MapRenderer.loaded);
        Steps.systemRow(6);
        Steps.press(Game.FIRE, Steps.screen(23));
        Steps.press(Game.LEFT_SOFT, Steps.screen(5));
        choose(4, 11);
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
        boolean sound = GameState.soundEnabled;
        int[] before = frame();
        assertText(before, 170, 200);
        Game.press(Game.FIRE);
        assertEquals(!sound, GameState.soundEnabled);
        assertFalse(Arrays.equals(before, frame()));
        toMenu();
    }

    @Test
    public void exitConfirmDrawsAndNoReturnsToTheMenu() {
        toMenu();
        // platform decides which exit confirm appears: 4 opens screen 28 from the menu item, and 1
        // gives screen 22 after FIRE. It is set back to 2 at the end.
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
