package unnamed;

import main.GameCanvas;
import main.GameState;

/**
 * Keeps the input of one screen from acting on the next on the screens before the game (logos,
 * intro, main menu, sound prompt): a key or a tap is read only by the screen it was made on.
 */
public final class SceneManager {
    /** A scene holds the stage (a script drives it): the gameplay HUD is not drawn. */
    public static boolean active;
    private static int screen = -1;

    public static void init() {
        active = false;
        screen = -1;
    }

    /** The logos read no taps, so one made while they show is dropped. */
    public static void updateIntro() {
        dropTap();
    }

    /** On the first frame of a screen, the keys pressed and the tap left from the screen before are dropped. */
    public static void updateInput() {
        if (GameState.screenId != screen) {
            screen = GameState.screenId;
            GameState.keyCode = 0;
            dropTap();
        }
    }

    private static void dropTap() {
        TouchWheel.consumePendingTap(-1, -1, GameCanvas.screenWidth + 2, GameCanvas.screenHeight + 2);
    }
}
