package unnamed;

import javax.microedition.lcdui.Graphics;

import main.GameCanvas;
import main.GameState;

/**
 * The banner layer over the stage: the first banner of EffectPool opens as a dark band across
 * the screen and shows its text ("第n关" when a stage starts, "过关" when it is cleared). Screen
 * 13 ends a stage: map and actors stand still under the banner, and once no banner is left the
 * next scene loads (screen 2).
 */
public final class EffectLayer {

    /** Draws the first banner with its band from x to the right edge, centred on y. */
    public static void draw(int x, int y) {
        if (EffectPool.isEmpty()) {
            return;
        }
        Graphics g = GameState.graphics;
        int width = GameCanvas.screenWidth - x;
        // The band opens 4 px a side per frame up to 20, and the text shows once it is open.
        int half = EffectPool.age < 5 ? EffectPool.age * 4 : 20;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(x, y - half, width, half * 2);
        if (half == 20) {
            TextRenderer.drawOutlined(g, EffectPool.first(), x + width / 2, y - g.getFont().getHeight() / 2, 0xffd040, 0,
                    Graphics.TOP | Graphics.HCENTER);
        }
        EffectPool.step();
    }

    public static void update() {
        MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
        GameCanvas.actorLayer.draw();
        draw(0, GameCanvas.screenHeight / 3);
        if (EffectPool.isEmpty()) {
            GameState.screenId = 2;
        }
    }
}
