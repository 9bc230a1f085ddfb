package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameCanvas;

/**
 * Draws the map behind the actors from the three images BackgroundLoader holds for the scene:
 * the backdrop (_bk) fixed on the screen, the far layer (_2) moving at half the camera's speed
 * and the near layer (_1) moving with the camera, both repeated across the map's width.
 */
public final class MapRenderer {
    /** The images of the current scene are taken; a scene load clears it so they are taken again. */
    public static boolean loaded;
    /** The camera follows the player smoothly; while false its next move jumps straight there. */
    public static boolean scrolling;
    private static Image backdrop;
    private static Image far;
    private static Image near;

    public static void draw(int cameraX, int cameraY, Graphics g) {
        if (!loaded) {
            backdrop = BackgroundLoader.backdrop;
            far = BackgroundLoader.layer2;
            near = BackgroundLoader.layer1;
            loaded = true;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (backdrop != null) {
            g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        drawLayer(g, far, cameraX / 2, cameraY);
        drawLayer(g, near, cameraX, cameraY);
    }

    private static void drawLayer(Graphics g, Image layer, int x, int y) {
        if (layer == null) {
            return;
        }
        int width = layer.getWidth();
        for (int left = -(x % width); left < GameCanvas.screenWidth; left += width) {
            g.drawImage(layer, left, -y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
