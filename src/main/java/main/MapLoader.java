package main;

import unnamed.MapRenderer;

/**
 * Shows the map afresh at the view (x, y, w, h) in world pixels: the renderer takes the scene's
 * images again and the camera centres the view within the map, then scrolls back to the player.
 */
public final class MapLoader {

    static void load(int x, int y, int w, int h) {
        MapRenderer.loaded = false;
        MapRenderer.scrolling = true;
        GameState.cameraX = Math.max(Math.min(x + w / 2 - GameCanvas.screenWidth / 2, GameState.mapWidth - GameCanvas.screenWidth), 0);
        GameState.cameraY = Math.max(Math.min(y + h / 2 - GameCanvas.screenHeight / 2, DialogPanel.maxCameraY), 0);
    }
}
