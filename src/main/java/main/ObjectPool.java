package main;

/**
 * The slots of GameState.sprites: the player at 0, the enemies from enemyStart, the stage's
 * objects (breakable props) from propStart, and slot 95 for the object a script puts up. A
 * slot is in play while its flags[3] is set.
 */
public final class ObjectPool {
    public static final int SIZE = 96;
    public static final int enemyStart = 1;
    public static final int enemyEnd = 64;
    public static final int propStart = 64;
    public static final int propEnd = 95;

    /** A new array of empty objects for GameState.sprites. */
    static BossState[] create() {
        BossState[] objects = new BossState[SIZE];
        for (int i = 0; i < SIZE; i++) {
            objects[i] = new BossState();
            objects[i].init();
        }
        return objects;
    }

    /** Puts an object of type at (x, y) pixels in the first free slot from start to end; its index, or -1. */
    static int spawn(int start, int end, int type, int x, int y) {
        for (int i = start; i < end; i++) {
            BossState object = GameState.sprites[i];
            if (!object.flags[3]) {
                object.init((short) type);
                object.posX = x << 8;
                object.posY = y << 8;
                object.flags[3] = true;
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes the object at index in or out of play. Out of play it also leaves the target list
     * (GameCanvas.addSlot).
     */
    public static void deactivate(int index, boolean active) {
        BossState object = GameState.sprites[index];
        object.flags[3] = active;
        if (!active && object.slotIndex >= 0) {
            GameCanvas.removeSlot(object.slotIndex);
        }
    }

    /** Empties the slot: the object there is reset to nothing. */
    public static void clearSlot(int index) {
        GameState.sprites[index].init();
    }
}
