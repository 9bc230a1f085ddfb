package main;

import unnamed.EffectPool;
import unnamed.GameStateReset;
import unnamed.SceneTable;

/**
 * The world of the scene being played (GameCanvas.world, used by loadScene): load() sets it up
 * from the stage table for scene GameState.sceneId, update() runs it while the scene fades in. The
 * player's place in it is kept here and saved with a game: posX/posY (pixels), direction (1 faces
 * left), wavesSpawned (how many waves of the stage have come) and mapId; the saved* copies are what a
 * loaded save brings back.
 */
public final class World extends DialogPanel {
    public static int posX;
    public static int posY;
    public static int direction;
    public static int wavesSpawned;
    public static int mapId;
    public static int savedPosX;
    public static int savedPosY;
    public static int savedDirection;
    public static int savedWavesSpawned;
    public static int savedMapId;

    public void load() {
        int scene = GameState.sceneId;
        int[] info = GameStateReset.getStageInfo(scene);
        // A new game starts with new objects.
        if (GameState.sprites == null || Stage.resetRequested) {
            GameState.sprites = ObjectPool.create();
            Stage.resetRequested = false;
        }
        BossState player = GameState.sprites[0];
        player.init((short) 0);
        player.flags[3] = true;
        fullWidth = GameState.mapWidth = info[1];
        maxCameraY = Math.max(info[2] - GameCanvas.screenHeight, 0);
        posX = info[3];
        posY = info[4];
        direction = 0;
        wavesSpawned = 0;
        mapId = SceneTable.lookup(scene)[0];
        int[][] waves = new int[(info.length - 6) / 3][];
        for (int i = 0; i < waves.length; i++) {
            waves[i] = new int[]{info[6 + 3 * i], info[7 + 3 * i], info[8 + 3 * i]};
        }
        GameState.waveTable = waves;
        placed = false;
        cleared = false;
        if (scene > 100) {
            EffectPool.add("第" + (scene - 100) + "关", 30);
        }
    }

    public void update() {
        update(false);
    }

    /** Every object but the player and the stage's props leaves play. */
    public static void clearObjects() {
        if (GameState.sprites == null) {
            return;
        }
        for (int i = 1; i < ObjectPool.SIZE; i++) {
            if (i < ObjectPool.propStart || i >= ObjectPool.propEnd) {
                ObjectPool.deactivate(i, false);
            }
        }
    }

    /** The stage's props leave play. */
    public static void clearProps() {
        if (GameState.sprites == null) {
            return;
        }
        for (int i = ObjectPool.propStart; i < ObjectPool.propEnd; i++) {
            ObjectPool.deactivate(i, false);
        }
    }

    /** The camera goes back to the map's top left corner. */
    public static void resetView() {
        GameState.cameraX = 0;
        GameState.cameraY = 0;
    }
}
