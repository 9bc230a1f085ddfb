/*
 * Provides a full-screen canvas that turns key and pointer events into the shared GameState key
 * state and paints each frame. keyPressed and keyRepeated replace heldKeys with one mapped code.
 * keyReleased either clears that code or, if no frame has seen the press yet, queues it in
 * unseenReleases. paint derives the newly pressed keys, renders, then applies any queued releases.
 * start shows the canvas and starts a thread running the game loop, and hideNotify pauses the
 * game.
 */
package main;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import unnamed.ImageDrawer;
import unnamed.TextUtil;
import unnamed.TouchWheel;

public final class GameCanvas2 extends FullCanvas implements Runnable {

   public Display display;
   static boolean musicResumePending = false;
   public static boolean fireKeyFree = true;
   public static boolean leftKeyFree = true;
   public static boolean rightKeyFree = true;
   public static boolean upKeyFree = true;
   public static boolean downKeyFree = true;


   public GameCanvas2() {
      this.setFullScreenMode(true);
      this.display = Display.getDisplay(cMIDlet.midlet);
      // The logical size is fixed at 640 by 360, whatever size the device reports.
      GameCanvas.screenWidth = 640;
      GameCanvas.screenHeight = 360;
   }

   protected final void paint(Graphics g) {
      // keys that went down since the previous frame
      GameState.keyCode = ~GameState.lastKey & GameState.heldKeys;
      GameState.lastKey = GameState.heldKeys;
      // Resuming the music is retried on each paint until the player reports it is playing.
      if(musicResumePending && GameState.soundEnabled && !GameState.paused && !GameCanvas.soundPlayer.isPlaying()) {
         GameCanvas.resumeMusic();
         if(GameCanvas.soundPlayer.isPlaying()) {
            musicResumePending = false;
         }
      }

      boolean skipRender = false;
      // While paused, the overlay replaces the game's render. The touch wheel is still drawn below.
      if(GameState.paused) {
         skipRender = true;
         ImageDrawer.clear(g, 0);
         String hint = "按任意键继续";
         int lineWidth = hint.length() * TextUtil.charWidth() + 40;
         // Centres the line: with a 12-pixel char width, the six-character hint gives a width of
         // 6*12+40 = 112 and x = (640-112)>>1 = 264.
         int lineX = GameCanvas.screenWidth - lineWidth >> 1;
         TextUtil.setColor(g, 16777215);
         TextUtil.drawLine(g, lineX, GameCanvas.screenHeight >> 1, lineX + lineWidth, GameCanvas.screenHeight >> 1);
         // Anchor 33 is BOTTOM|HCENTER and 17|16 is TOP|HCENTER, so the title sits above the line
         // and the hint below it.
         ImageDrawer.drawText(g, "游戏暂停", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 2, 16777215, 12189714, 33);
         ImageDrawer.drawText(g, hint, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 2, 16777215, 12189714, 17 | 16);
         if(GameState.unseenReleases != 0) {
            GameState.heldKeys = 0;
         }

         GameState.unseenReleases = 0;
      }

      if(!skipRender) {
         cMIDlet.game.render(g);
      }

      TouchWheel.paint(g);
      // A release that arrived before any frame saw its press clears all of heldKeys, but only
      // after this frame, so the press still counts once in keyCode.
      if(GameState.unseenReleases != 0) {
         GameState.heldKeys = 0;
      }

      GameState.unseenReleases = 0;
   }

   public final void run() {
      cMIDlet.game.gameLoop();
   }

   public final void start() {
      this.display.setCurrent(this);
      (new Thread(this)).start();
   }

   public final void stop() {
      this.display.setCurrent(null);
   }

   /**
    * serviceRepaints blocks until the pending paint has run, so the frame is drawn before this
    * method returns.
    */
   public static void repaintNow() {
      cMIDlet.canvas.repaint();
      cMIDlet.canvas.serviceRepaints();
   }

   public final void keyPressed(int key) {
      // Input is ignored while inputBlockFrames is positive. Otherwise the mapped code replaces heldKeys
      // outright, so only one action is held at a time.
      if(GameState.inputBlockFrames <= 0) {
         int mapped = GameCanvas.mapKeyToAction(key);
         // The code pairs tested here match those in keyReleased, so each flag stays false from a
         // press of its codes until their release.
         if(mapped == 4112 || mapped == 16) {
            leftKeyFree = false;
         }

         if(mapped == 8256 || mapped == 64) {
            rightKeyFree = false;
         }

         if(mapped == 1028 || mapped == 4) {
            upKeyFree = false;
         }

         if(mapped == 2304 || mapped == 256) {
            downKeyFree = false;
         }

         if(mapped == 16416 || mapped == 32) {
            fireKeyFree = false;
         }

         GameState.heldKeys = mapped;
      }
   }

   public final void keyReleased(int key) {
      int mapped = GameCanvas.mapKeyToAction(key);
      if(mapped == 4112 || mapped == 16) {
         leftKeyFree = true;
      }

      if(mapped == 8256 || mapped == 64) {
         rightKeyFree = true;
      }

      if(mapped == 1028 || mapped == 4) {
         upKeyFree = true;
      }

      if(mapped == 2304 || mapped == 256) {
         downKeyFree = true;
      }

      if(mapped == 16416 || mapped == 32) {
         fireKeyFree = true;
      }

      // If the last painted frame already saw the key, its bits are cleared now; otherwise
      // clearing waits until paint has counted the press.
      if((GameState.lastKey & mapped) != 0) {
         GameState.heldKeys &= ~mapped;
      } else {
         GameState.unseenReleases |= mapped;
      }

   }

   public final void keyRepeated(int key) {
      if(GameState.inputBlockFrames <= 0) {
         GameState.heldKeys = GameCanvas.mapKeyToAction(key);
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
    * Resets every free flag to true before pausing, so no flag stays false while the canvas is
    * hidden.
    */
   protected final void hideNotify() {
      fireKeyFree = true;
      leftKeyFree = true;
      rightKeyFree = true;
      upKeyFree = true;
      downKeyFree = true;
      GameCanvas.pauseGame();
   }

   protected final void showNotify() {
      GameCanvas.clearSuspended();
   }

}
