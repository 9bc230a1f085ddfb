package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It builds the canvas and the game once; the canvas thread then runs
 * GameCanvas.gameLoop, and every frame is painted through GameCanvas2.paint.
 */
public class cMIDlet extends MIDlet {
    public static cMIDlet midlet;
    public static cMIDlet instance;
    public static GameCanvas2 canvas;
    public static GameCanvas game;
    public static Display display;

    protected void startApp() {
        // startApp runs again after every pauseApp; the game is built only the first time.
        if (canvas == null) {
            midlet = instance = this;
            // The canvas needs midlet; the game's constructor needs canvas and its display.
            canvas = new GameCanvas2();
            display = canvas.display;
            game = new GameCanvas();
            canvas.start();
        }
    }

    protected void pauseApp() {
        GameCanvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
