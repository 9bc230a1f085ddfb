package main;


import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once in MicroEmulator's headless host (a 640x360 device, record
 * stores in memory) and drives it the way a player does, through the canvas's key and pointer
 * events, waiting on the game's own frame loop.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started;

    private Game() {
    }

    static synchronized void start() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "--device",
                    "device/d640.xml", "--rms", "memory", "main.cMIDlet"});
        }
        waitFor(new Condition() {
            public boolean holds() {
                return cMIDlet.game != null;
            }
        }, 20000);
    }

    interface Condition {
        boolean holds();
    }

    /** Waits until the condition holds, or fails after the given milliseconds. */
    static void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screenId=" + GameState.screenId);
            }
            sleep(20);
        }
    }

    static void waitScreen(final int screenId, long millis) {
        waitFor(new Condition() {
            public boolean holds() {
                return GameState.screenId == screenId;
            }
        }, millis);
    }

    /**
     * Lets the frame loop run n frames: at least n times 90 ms, and on a slow machine until the
     * loop has drawn n more. A paused or hidden game draws none, so then time alone counts.
     */
    static void frames(int n) {
        long start = System.currentTimeMillis();
        int tick = tick();
        while (System.currentTimeMillis() - start < 90L * n
                || tick() - tick < 10 * n && !GameState.paused && cMIDlet.canvas.isShown()
                        && System.currentTimeMillis() - start < 2000L * n) {
            sleep(5);
        }
    }

    /** Goes up by 10 each time the loop draws a frame. */
    private static int tick() {
        return ((Integer) Steps.get(GameCanvas.class, "frameTick")).intValue();
    }

    /** Presses and releases a key, holding it for two frames. */
    static void press(int keyCode) {
        cMIDlet.canvas.keyPressed(keyCode);
        frames(2);
        cMIDlet.canvas.keyReleased(keyCode);
        frames(2);
    }

    static void tap(int x, int y) {
        cMIDlet.canvas.pointerPressed(x, y);
        frames(1);
        cMIDlet.canvas.pointerReleased(x, y);
        frames(2);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
