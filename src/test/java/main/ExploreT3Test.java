package main;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class ExploreT3Test {
    static void shot(String name) {
        Game.frames(2);
        final Image img = Image.createImage(640, 360);
        final boolean[] done = {false};
        javax.microedition.lcdui.Display.getDisplay(cMIDlet.midlet).callSerially(new Runnable() { public void run() {
            cMIDlet.stage.render(img.getGraphics()); done[0] = true; }});
        while (!done[0]) Game.sleep(10);
        int[] px = new int[640 * 360];
        img.getRGB(px, 0, 640, 0, 0, 640, 360);
        BufferedImage b = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, 640, 360, px, 0, 640);
        try { javax.imageio.ImageIO.write(b, "png", new File("/tmp/t3-" + name + ".png")); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test
    public void walk() {
        Game.start();
        System.out.println("T3 screen " + GameState.screenId + " platform " + GameState.platform);
        shot("splash");
        Game.waitScreen(8, 20000);
        Game.frames(3);
        shot("sound");
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(6, 30000);
        shot("loading");
        Game.waitScreen(5, 30000);
        Game.frames(5);
        shot("menu");
        for (int item = 3; item <= 5; item++) {
            while (GameState.difficulty != item) Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            Game.waitScreen(11, 3000);
            shot("page" + item);
            for (int i = 0; i < 30; i++) Game.press(Game.DOWN);
            shot("pagedown" + item);
            Game.press(Game.RIGHT_SOFT);
            Game.waitScreen(5, 3000);
        }
        GameState.platform = 4;
        while (GameState.difficulty != 6) Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitScreen(28, 3000);
        shot("exit28");
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(5, 3000);
        GameState.platform = 1;
        Game.press(Game.FIRE);
        Game.waitScreen(22, 3000);
        Game.frames(5);
        shot("exit22");
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(5, 3000);
        System.out.println("T3 done");
    }
}
