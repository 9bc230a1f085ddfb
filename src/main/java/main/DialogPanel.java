package main;

import unnamed.EffectPool;
import unnamed.GameStateReset;
import unnamed.MapRenderer;

/**
 * The actor layer of the stages and the world map (GameCanvas.actorLayer). update(true) runs the
 * objects in play in GameState.sprites, brings in the waves of the stage table, keeps the camera
 * on the player and ends a stage once its foes are beaten; on the world map the confirm key
 * enters the stage of the selected point. draw() paints the objects over the map, the lower ones
 * in front.
 *
 * A wave locks the stage at the screen's right edge (GameState.mapWidth, the edge the actors
 * walk to) until its foes are beaten; then the way on opens, shown by GameCanvas.inBattle
 * ("场景已解锁").
 */
public class DialogPanel {
    /** The lowest camera y of the map: its height less the screen's. */
    public static int maxCameraY;
    /** The width of the current map; GameState.mapWidth is less while a wave locks the stage. */
    static int fullWidth;
    /** The player stands where World.posX/posY say; World.load clears it. */
    static boolean placed;
    static boolean cleared;
    private static final int[] order = new int[ObjectPool.SIZE];

    /** The actor types are the sprite table, so a scene load preloads their animations. */
    public DialogPanel() {
        GameState.spriteTable = BossState.TYPES;
    }

    public void update(boolean behave) {
        BossState[] objects = GameState.sprites;
        if (objects == null) {
            return;
        }
        if (!placed) {
            place();
        }
        boolean stage = GameState.sceneId > 100;
        if (behave && !stage && GameState.screenId == 19 && GameCanvas.isActionHeld(16416)) {
            // Stages 101 to 110 lie at the ten points of the world map.
            GameState.sceneId = 101 + GameCanvas.selectedPoint;
            GameState.screenId = 2;
            return;
        }
        if (behave && stage) {
            spawnWave();
        }
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].flags[3]) {
                objects[i].update(behave);
            }
        }
        followCamera();
        BossState player = objects[0];
        World.posX = player.posX >> 8;
        World.posY = player.posY >> 8;
        World.direction = player.flags[0] ? 1 : 0;
        if (behave && stage && !cleared) {
            checkWave();
        }
    }

    public void draw() {
        BossState[] objects = GameState.sprites;
        if (objects == null) {
            return;
        }
        // Objects in play sorted by their feet, so the lower stand in front.
        int count = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].flags[3] && objects[i].sprite != null) {
                int k = count++;
                while (k > 0 && objects[order[k - 1]].posY > objects[i].posY) {
                    order[k] = order[k - 1];
                    k--;
                }
                order[k] = i;
            }
        }
        GameState.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int k = 0; k < count; k++) {
            BossState object = objects[order[k]];
            object.sprite.draw((object.posX >> 8) - GameState.cameraX, (object.posY >> 8) - GameState.cameraY, object.flags[0],
                    object.flags[1], object.frame);
        }
    }

    /**
     * Leaving the game: every object but the player leaves play and the objects' animations are
     * released (they load again when next used).
     */
    public static void dispose() {
        BossState[] objects = GameState.sprites;
        if (objects == null) {
            return;
        }
        World.clearObjects();
        World.clearProps();
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].sprite != null) {
                objects[i].sprite.unload();
            }
        }
    }

    /** Puts the player where World.posX/posY/direction say; the camera jumps there. */
    private static void place() {
        BossState player = GameState.sprites[0];
        player.posX = World.posX << 8;
        player.posY = World.posY << 8;
        player.flags[0] = World.direction == 1;
        MapRenderer.scrolling = false;
        placed = true;
    }

    /** The camera centres the player within the map, closing a quarter of the gap a frame. */
    private static void followCamera() {
        BossState player = GameState.sprites[0];
        int x = clamp((player.posX >> 8) - GameCanvas.screenWidth / 2, GameState.mapWidth - GameCanvas.screenWidth);
        int y = clamp((player.posY >> 8) - GameCanvas.screenHeight / 2, maxCameraY);
        if (!MapRenderer.scrolling) {
            GameState.cameraX = x;
            GameState.cameraY = y;
            MapRenderer.scrolling = true;
            return;
        }
        GameState.cameraX += step(x - GameState.cameraX);
        GameState.cameraY += step(y - GameState.cameraY);
    }

    private static int clamp(int value, int max) {
        return value > max ? (max > 0 ? max : 0) : value < 0 ? 0 : value;
    }

    private static int step(int gap) {
        return gap / 4 != 0 ? gap / 4 : gap > 0 ? 1 : gap < 0 ? -1 : 0;
    }

    /**
     * The next wave comes once the player is past its x and no foe is left: its foes at the
     * screen's right and left edges in turn, its props ahead of the player.
     */
    private static void spawnWave() {
        int[][] waves = GameState.waveTable;
        if (waves == null || World.wavesSpawned >= waves.length || foesLeft() > 0) {
            return;
        }
        int[] wave = waves[World.wavesSpawned];
        int playerX = GameState.sprites[0].posX >> 8;
        if (playerX < wave[0]) {
            return;
        }
        World.wavesSpawned++;
        int span = BossState.GROUND_BOTTOM - BossState.GROUND_TOP - 20;
        boolean foes = false;
        for (int i = 0; i < wave[2]; i++) {
            int y = BossState.GROUND_TOP + 10 + i * 47 % span;
            if (isProp(wave[1])) {
                ObjectPool.spawn(ObjectPool.propStart, ObjectPool.propEnd, wave[1], Math.min(playerX + 160 + 60 * i, fullWidth - 20), y);
            } else {
                int x = i % 2 == 0 ? GameState.cameraX + GameCanvas.screenWidth - 30 : GameState.cameraX + 30;
                ObjectPool.spawn(ObjectPool.enemyStart, ObjectPool.enemyEnd, wave[1], Math.min(x, fullWidth - 20), y);
                foes = true;
            }
        }
        if (foes) {
            GameState.mapWidth = Math.min(GameState.cameraX + GameCanvas.screenWidth, fullWidth);
            GameCanvas.inBattle = false;
        }
    }

    /**
     * With its foes beaten a wave opens the way on; after the last one the stage is cleared: its
     * banner shows on screen 13 and the next scene of the table loads, the world map with the
     * next point selected; after the last stage the game returns to the main menu.
     */
    private static void checkWave() {
        if (foesLeft() > 0) {
            return;
        }
        int[][] waves = GameState.waveTable;
        if (GameState.mapWidth < fullWidth) {
            GameState.mapWidth = fullWidth;
            GameCanvas.inBattle = waves != null && World.wavesSpawned < waves.length;
        }
        // The coins and items of the last foes land in the HUD before the stage ends.
        if (waves == null || World.wavesSpawned < waves.length || GameState.sprites[0].hp <= 0 || GameCanvas.drops != null
                || !GameCanvas.floatTexts.isEmpty()) {
            return;
        }
        cleared = true;
        GameCanvas.inBattle = false;
        int point = GameState.sceneId - 100;
        if (point < 10) {
            GameCanvas.selectedPoint = point;
        } else {
            // The last stage ends the game: the next difficulty opens and the main menu returns.
            GameCanvas.prepareSplash();
            cMIDlet.game.loadSplashScreens();
            GameCanvas.clearSuspended();
            return;
        }
        EffectPool.add("\u8fc7\u5173", 40);
        GameState.sceneId = GameStateReset.getStageInfo(GameState.sceneId)[5];
        GameState.screenId = 13;
    }

    /** Foes in play in the enemy slots, dying ones included. */
    static int foesLeft() {
        int count = 0;
        for (int i = ObjectPool.enemyStart; i < ObjectPool.enemyEnd; i++) {
            if (GameState.sprites[i].flags[3]) {
                count++;
            }
        }
        return count;
    }

    /** The breakable props, the types GameCanvas.addSlot never lets fight; they go in the object slots. */
    private static boolean isProp(int type) {
        return type == 37 || type == 38 || type == 43 || type == 45;
    }
}
