package main;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import unnamed.ImageDrawer;
import unnamed.TextUtil;
import unnamed.TouchWheel;

public final class GameCanvas2 extends FullCanvas implements Runnable {

   public Display display;
   static boolean waitingForFrame = false;
   public static boolean fireKeyFree = true;
   public static boolean selectKeyFree = true;
   public static boolean rightKeyFree = true;
   public static boolean downKeyFree = true;
   public static boolean leftKeyFree = true;


   public GameCanvas2() {
      int[] keyCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 500};
      this.setFullScreenMode(true);
      this.display = Display.getDisplay(cMIDlet.midlet);
      GameCanvas.screenWidth = 640;
      GameCanvas.screenHeight = 360;
   }

   protected final void paint(Graphics g) {
      // keys that went down since the previous frame
      GameState.keyCode = ~GameState.lastKey & GameState.menuScore;
      GameState.lastKey = GameState.menuScore;
      // Music resumes only after a pause has ended. The flag clears only once playback has really
      // started, so a resume that fails is retried on the next frame.
      if(waitingForFrame && GameState.gameOver && !GameState.paused && !GameCanvas.soundPlayer.isPlaying()) {
         GameCanvas.resumeMusic();
         if(GameCanvas.soundPlayer.isPlaying()) {
            waitingForFrame = false;
         }
      }

      boolean skipRender = false;
      // While paused, the overlay replaces the stage render. The touch wheel is still drawn below.
      if(GameState.paused) {
         skipRender = true;
         Graphics graphics = g;
         ImageDrawer.clear(g, 0);
         String hint = "按任意键继续";
         int lineWidth = hint.length() * TextUtil.charWidth() + 40;
         // Centres the line, e.g. (640 - 200) >> 1 = 220 for a 200-pixel line.
         int lineX = GameCanvas.screenWidth - lineWidth >> 1;
         TextUtil.setColor(graphics, 16777215);
         TextUtil.drawLine(graphics, lineX, GameCanvas.screenHeight >> 1, lineX + lineWidth, GameCanvas.screenHeight >> 1);
         ImageDrawer.drawText(graphics, "游戏暂停", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 2, 16777215, 12189714, 33);
         ImageDrawer.drawText(graphics, hint, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 2, 16777215, 12189714, 17 | 16);
         // Same flush as at the end of paint. It runs here too, so input during a pause is cleared
         // on the frame it arrives.
         if(GameState.keyRepeat != 0) {
            GameState.menuScore = 0;
         }

         GameState.keyRepeat = 0;
      }

      if(!skipRender) {
         cMIDlet.stage.render(g);
      }

      TouchWheel.paint(g);
      // A key pressed and released between two frames stays set for the frame that just ran. It is
      // then cleared here, so a quick tap still registers once.
      if(GameState.keyRepeat != 0) {
         GameState.menuScore = 0;
      }

      GameState.keyRepeat = 0;
   }

   public final void run() {
      cMIDlet.stage.gameLoop();
   }

   public final void start2() {
      this.display.setCurrent(this);
      (new Thread(this)).start();
   }

   public final void stop() {
      this.display.setCurrent((Displayable)null);
   }

   /**
    * serviceRepaints blocks until the queued paint has finished.
    */
   public static void repaintNow() {
      cMIDlet.canvas.repaint();
      ((Canvas)cMIDlet.canvas).serviceRepaints();
   }

   public final void keyPressed(int key) {
      // Input is ignored while keyHeld is positive. Otherwise the mapped code replaces menuScore
      // outright, so only one action is held at a time.
      if(GameState.keyHeld <= 0) {
         int mapped = GameCanvas.mapKeyToAction(key);
         if(mapped == 4112 || mapped == 16) {
            selectKeyFree = false;
         }

         if(mapped == 8256 || mapped == 64) {
            rightKeyFree = false;
         }

         if(mapped == 1028 || mapped == 4) {
            downKeyFree = false;
         }

         if(mapped == 2304 || mapped == 256) {
            leftKeyFree = false;
         }

         if(mapped == 16416 || mapped == 32) {
            fireKeyFree = false;
         }

         GameState.menuScore = mapped;
      }
   }

   public final void keyReleased(int key) {
      int mapped = GameCanvas.mapKeyToAction(key);
      if(mapped == 4112 || mapped == 16) {
         selectKeyFree = true;
      }

      if(mapped == 8256 || mapped == 64) {
         rightKeyFree = true;
      }

      if(mapped == 1028 || mapped == 4) {
         downKeyFree = true;
      }

      if(mapped == 2304 || mapped == 256) {
         leftKeyFree = true;
      }

      if(mapped == 16416 || mapped == 32) {
         fireKeyFree = true;
      }

      // If the last frame saw this key, only its bit is dropped. A release the frame never saw is
      // recorded instead, for the flush in paint.
      if((GameState.lastKey & mapped) != 0) {
         GameState.menuScore &= ~mapped;
      } else {
         GameState.keyRepeat |= mapped;
      }

   }

   public final void keyRepeated(int key) {
      if(GameState.keyHeld <= 0) {
         GameState.menuScore = GameCanvas.mapKeyToAction(key);
      }
   }

   protected final void pointerPressed(int x, int y) {
      TouchWheel.onPointerPressed(x, y);
   }

   protected final void pointerReleased(int x, int y) {
      TouchWheel.onPointerReleased(x, y);
   }

   protected final void pointerDragged(int x, int y) {
      TouchWheel.onPointerDragged(x, y);
   }

   /**
    * Releases may not arrive while the canvas is hidden, so every key is marked free before the
    * pause is requested.
    */
   protected final void hideNotify() {
      fireKeyFree = true;
      selectKeyFree = true;
      rightKeyFree = true;
      downKeyFree = true;
      leftKeyFree = true;
      GameCanvas.pauseGame();
   }

   protected final void showNotify() {
      GameCanvas.clearSuspended();
   }

}
