package main;

import javax.microedition.lcdui.Graphics;

import unnamed.TextRenderer;
import unnamed.TextUtil;
import unnamed.ImageDrawer;
import unnamed.TouchWheel;

/**
 * Draws modal prompts and reports a choice; call every frame while the prompt is up.
 * selectedButton survives between calls, so one instance keeps its highlight from frame to frame.
 * It also holds two short screen effects.
 */
public final class DialogBox {
    /**
     * Index of the highlighted button: 0 is left or first, 1 is right or second, and 2 is the
     * third button of the three-option dialog. It is set back to 0 whenever a choice is returned,
     * so the next dialog opens on the first button.
     */
    private int selectedButton = 0;
    
    /**
     * Frames left in the countdown started by triggerShake. It only ever starts at 3.
     */
    private byte shakeFrames = 0;
    
    /**
     * Frames left in the red border flash. It is also the border thickness in pixels for the next
     * draw.
     */
    private int flashFrames = 0;
    
    /**
     * Show dialog with title and two buttons
     * @param title Dialog title
     * @param leftButton Left button text
     * @param rightButton Right button text
     * @return 0=no selection, 1=left, 2=right
     */
    public final int showTitledDialog(String title, String leftButton, String rightButton) {
        // Centers the 126-pixel panel vertically, so a screen height of 320 gives dialogY 97. The
        // 300-pixel width is centered the same way.
        int dialogY = (GameCanvas.screenHeight - 126) >> 1;
        
        ImageDrawer.drawPanel(GameState.graphics, GameCanvas.dialogImages[2], 
            (GameCanvas.screenWidth - 300) >> 1, dialogY, 300, 126, 0);
        // Full-screen clip, so the title is not limited by any clip set before this call.
        GameState.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        
        // Shift binds looser than minus, so this is (24 - lineHeight) / 2, which centers one line
        // in the 24-pixel title band 5 pixels below the panel top. A lineHeight of 14 gives
        // dialogY + 10.
        int titleY = dialogY + 5 + (24 - TextUtil.lineHeight() >> 1);
        GameCanvas.textBox.drawText(GameState.graphics, title, 16776967, 
            ((GameCanvas.screenWidth - (298 - TextUtil.charWidth()) + 4) >> 1), 
            titleY, 300 - TextUtil.charWidth(), 60);
        
        // Buttons are 90x54 and sit 1 pixel above the panel bottom, at 126 - 54 - 1 = 71 below its
        // top.
        int buttonY = dialogY + 126 - 54 - 1;
        // The left button is 8 pixels in from the panel's left edge. The right one is 300 - 90 - 8
        // = 202 pixels in, so it also ends 8 pixels from the right edge.
        int leftButtonX = ((GameCanvas.screenWidth - 300) >> 1) + 8;
        
        // Left button selection highlight
        if (selectedButton == 0) {
            ImageDrawer.drawPanel(GameState.graphics, GameCanvas.dialogImages[3], 
                leftButtonX, buttonY, 90, 54, 0);
        }
        
        int rightButtonX = ((GameCanvas.screenWidth - 300) >> 1) + 300 - 90 - 8;
        
        // Right button selection highlight
        if (selectedButton == 1) {
            ImageDrawer.drawPanel(GameState.graphics, GameCanvas.dialogImages[3], 
                rightButtonX, buttonY, 90, 54, 0);
        }
        
        int textY = buttonY + 27;
        TextRenderer.drawOutlined(GameState.graphics, leftButton, 
            leftButtonX + 45 - TextUtil.charWidth() * leftButton.length() / 2, 
            textY, 16776967, 4600143, 6);

        TextRenderer.drawOutlined(GameState.graphics, rightButton, 
            rightButtonX + 45 + TextUtil.charWidth() * rightButton.length() / 2, 
            textY, 16776967, 4600143, 10);
        
        // Once the title is fully shown, key 10 first tries scrollDown. The textBox text is reset
        // only when scrollDown returns false.
        if (!GameCanvas.textBox.isScrolling() && GameCanvas.textBox.isFullyShown() && 
            GameCanvas.isActionHeld(10) && !GameCanvas.textBox.scrollDown()) {
            GameCanvas.textBox.reset(false);
        }

        // The first tap on a button only moves the highlight. A tap on the already highlighted
        // button commits it. Touch areas start at dialogY + 72, one pixel below the drawn
        // highlight.
        if (TouchWheel.consumePendingTap(leftButtonX, dialogY + 126 - 54, 90, 54)) {
            if (selectedButton == 0) {
                GameCanvas.textBox.reset(false);
                selectedButton = 0;
                return 1;
            }
            selectedButton = 0;
        } else if (TouchWheel.consumePendingTap(rightButtonX, dialogY + 126 - 54, 90, 54)) {
            if (selectedButton == 1) {
                GameCanvas.textBox.reset(false);
                selectedButton = 0;
                return 2;
            }
            selectedButton = 1;
        }

        // Mask 49184 commits the highlight: 1 for the left button, 2 otherwise.
        if (GameCanvas.isActionHeld(49184)) {
            GameCanvas.textBox.reset(false);
            if (selectedButton == 0) {
                selectedButton = 0;
                return 1;
            }
            selectedButton = 0;
            return 2;
        }
        // Mask 65536 always answers 2, whatever is highlighted.
        if (GameCanvas.isActionHeld(65536)) {
            GameCanvas.textBox.reset(false);
            selectedButton = 0;
            return 2;
        }
        
        // Directional selection
        if (GameCanvas.isActionHeld(4112)) {
            // Direction masks only move the highlight and never commit. There is no wrap-around.
            selectedButton = 0;
        } else if (GameCanvas.isActionHeld(8256)) {
            selectedButton = 1;
        }
        
        // 0 means no choice yet; the caller keeps calling each frame.
        return 0;
    }
    
    /**
     * Show dialog with two buttons
     * @param leftButton Left button text
     * @param rightButton Right button text
     * @return 0=no selection, 1=left, 2=right
     */
    public final int showYesNoDialog(String leftButton, String rightButton) {
        // 90-pixel panel, centered. Buttons sit 90 - 54 - 18 = 18 pixels below its top.
        int dialogTop = (GameCanvas.screenHeight - 90) >> 1;
        ImageDrawer.drawPanel(GameState.graphics, GameCanvas.dialogImages[1], 
            (GameCanvas.screenWidth - 300) >> 1, dialogTop, 300, 90, 0);
        
        int buttonY = dialogTop + 90 - 54 - 18;
        int leftButtonX = ((GameCanvas.screenWidth - 300) >> 1) + 8;
        
        // Left button selection
        if (selectedButton == 0) {
            ImageDrawer.drawPanel(GameState.graphics, GameCanvas.dialogImages[3], 
                leftButtonX, buttonY, 90, 54, 0);
        }
        
        // Here rightButtonX is the right button's center, 300 - 45 - 8 = 247 into the panel. The
        // highlight is drawn at rightButtonX - 45, which is 202, the same spot as in the titled
        // dialog.
        int rightButtonX = ((GameCanvas.screenWidth - 300) >> 1) + 300 - 45 - 8;
        
        // Right button selection
        if (selectedButton == 1) {
            ImageDrawer.drawPanel(GameState.graphics, GameCanvas.dialogImages[3], 
                rightButtonX - 45, buttonY, 90, 54, 0);
        }
        
        int textY = buttonY + 27;
        TextRenderer.drawOutlined(GameState.graphics, leftButton, 
            leftButtonX + (45 - TextUtil.charWidth() * leftButton.length() / 2), 
            textY, 15259487, 4600143, 6);

        TextRenderer.drawOutlined(GameState.graphics, rightButton, 
            rightButtonX + TextUtil.charWidth() * rightButton.length() / 2, 
            textY, 15259487, 4600143, 10);

        // Touch areas start 36 pixels below the panel top. The right one lies under its
        // highlight, 202 pixels from the panel's left edge.
        if (TouchWheel.consumePendingTap(leftButtonX, dialogTop + 90 - 54, 90, 54)) {
            if (selectedButton == 0) {
                GameCanvas.textBox.reset(false);
                selectedButton = 0;
                return 1;
            }
            selectedButton = 0;
        } else if (TouchWheel.consumePendingTap(rightButtonX - 45, dialogTop + 90 - 54, 90, 54)) {
            if (selectedButton == 1) {
                GameCanvas.textBox.reset(false);
                selectedButton = 0;
                return 2;
            }
            selectedButton = 1;
        }
        
        // There is no cancel mask in this dialog. On a frame where the commit mask is held,
        // direction keys are ignored. Direction keys step by one and stay within 0..1.
        if (GameCanvas.isActionHeld(49184)) {
            GameCanvas.textBox.reset(false);
            if (selectedButton == 0) {
                selectedButton = 0;
                return 1;
            }
            if (selectedButton == 1) {
                selectedButton = 0;
                return 2;
            }
        } else if (GameCanvas.isActionHeld(4112)) {
            if (selectedButton > 0) selectedButton--;
        } else if (GameCanvas.isActionHeld(8256) && selectedButton < 1) {
            selectedButton++;
        }
        
        return 0;
    }
    
    /**
     * Show dialog with title and three buttons
     * @param title Dialog title
     * @param leftButton First button text
     * @param middleButton Second button text
     * @param rightButton Third button text
     * @param maxOption Maximum selectable option index
     * @return 0=no selection, 1=first, 2=second, 3=third
     */
    public final int showThreeOptionDialog(String title, String leftButton, 
                                           String middleButton, String rightButton, int maxOption) {
        // 62-pixel box drawn as three nested framed boxes; the inner 24-pixel box holds the title.
        int dialogY = (GameCanvas.screenHeight - 62) >> 1;
        
        // Draw dialog background
        ImageDrawer.drawFramedBox(GameState.graphics, (GameCanvas.screenWidth - 176) >> 1, dialogY, 176, 62, 1778207, 14416364);
        ImageDrawer.drawFramedBox(GameState.graphics, (GameCanvas.screenWidth - 170) >> 1, dialogY + 3, 170, 56, 14416364, 10542272);
        ImageDrawer.drawFramedBox(GameState.graphics, -1, dialogY + 5, 166, 24, 10542272, 7581604);
        GameCanvas.textBox.drawText(GameState.graphics, title, 16776967, 
            ((GameCanvas.screenWidth - (174 - TextUtil.charWidth()) + 4) >> 1), 
            dialogY + 5 + (24 - TextUtil.lineHeight() >> 1), 176 - TextUtil.charWidth(), TextUtil.lineHeight());
        
        // Three 46x25 buttons side by side, from left to right at offsets 0, 46 and 92.
        int buttonY = dialogY + 62 - 32;
        int leftButtonX = ((GameCanvas.screenWidth - 176) >> 1) + 8;
        
        // Selected button highlight
        if (selectedButton == 0) {
            ImageDrawer.drawFramedBox(GameState.graphics, leftButtonX, buttonY, 46, 25, 0, 12630930);
        } else if (selectedButton == 1) {
            ImageDrawer.drawFramedBox(GameState.graphics, leftButtonX + 46, buttonY, 46, 25, 0, 12630930);
        } else if (selectedButton == 2) {
            ImageDrawer.drawFramedBox(GameState.graphics, leftButtonX + 92, buttonY, 46, 25, 0, 12630930);
        }
        
        // Draw button texts
        int textY = buttonY + (25 - TextUtil.lineHeight() >> 1);
        // Each label is centered in its 46-pixel cell, so a 30-pixel label starts 8 pixels in. The
        // outline color changes for buttons with an index above maxOption, because those cannot be
        // selected.
        TextRenderer.drawOutlined(GameState.graphics, leftButton, 
            leftButtonX + (46 - TextUtil.stringWidth(leftButton) >> 1), 
            textY, 15259487, maxOption < 0 ? 15263976 : 4600143, 20);
        TextRenderer.drawOutlined(GameState.graphics, middleButton, 
            leftButtonX + 46 + (46 - TextUtil.stringWidth(middleButton) >> 1), 
            textY, 15259487, maxOption < 1 ? 15263976 : 4600143, 20);
        TextRenderer.drawOutlined(GameState.graphics, rightButton, 
            leftButtonX + 92 + (46 - TextUtil.stringWidth(rightButton) >> 1), 
            textY, 15259487, maxOption < 2 ? 15263976 : 4600143, 20);
        
        // Keyboard navigation
        if (GameCanvas.isActionHeld(49184)) {
            // Commit returns the highlight index plus one, then resets the highlight to 0. This
            // dialog has no cancel mask.
            GameCanvas.textBox.reset(false);
            if (selectedButton == 0) {
                selectedButton = 0;
                return 1;
            }
            if (selectedButton == 1) {
                selectedButton = 0;
                return 2;
            }
            selectedButton = 0;
            return 3;
        }
        if (GameCanvas.isActionHeld(4112)) {
            if (selectedButton > 0) selectedButton--;
        } else if (GameCanvas.isActionHeld(8256)) {
            // Moving right stops at index 2 and never goes past maxOption. With a maxOption of 0
            // or less, the highlight stays on the first button.
            if (selectedButton < 2 && selectedButton < maxOption) {
                selectedButton++;
            }
        }
        
        return 0;
    }
    
    /**
     * Counts down the remaining frames, resetting the clip while any remain
     * @return true if a frame remained
     */
    final boolean updateShake() {
        // Each true return uses up one frame, so triggerShake yields exactly three true calls.
        if (shakeFrames <= 0) {
            return false;
        }
        GameState.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        shakeFrames--;
        return true;
    }
    
    /**
     * Starts a three-frame countdown if none is running
     */
    final void triggerShake() {
        // Ignored while a countdown runs, so repeated triggers do not extend it.
        if (shakeFrames != 0) {
            return;
        }
        shakeFrames = 3;
    }
    
    /**
     * Trigger flash effect
     */
    final void triggerFlash() {
        // Always restarts at 6, even mid-flash, unlike triggerShake.
        flashFrames = 6;
    }
    
    /**
     * Draws a red border inward from the screen edges that thins each frame
     * @return true if the border was drawn
     */
    final boolean updateFlash() {
        int i;
        if (flashFrames <= 0) {
            return false;
        }
        // Draws flashFrames nested one-pixel rectangles, each inset one more pixel. A border 6
        // pixels thick shrinks to 5, then 4, and so on down to 1, after which nothing is drawn.
        for (i = 0; i < flashFrames; i++) {
            ImageDrawer.drawRect(GameState.graphics, 0 + i, 0 + i, 
                GameCanvas.screenWidth - (i << 1), 
                GameCanvas.screenHeight - (i << 1), 16711680);
        }
        flashFrames--;
        // Keeps the counter from going below zero.
        if (flashFrames <= 0) {
            flashFrames = 0;
        }
        return true;
    }
    
    /**
     * Keeps only the parity of both scroll phases, advances them by twice the offset and sets the speed
     */
    static void advanceScroll(int offset, int speed) {
        // Java % keeps the sign, so each phase reduces to -1, 0 or 1. A phase of 5 with offset 3
        // becomes 1 + 6 = 7.
        GameState.scrollPhaseA %= 2;
        GameState.scrollPhaseB %= 2;
        int amount = offset * 2;
        GameState.scrollPhaseA += amount;
        GameState.scrollPhaseB += amount;
        GameState.scrollSpeed = speed;
    }
    /**
     * Same effect as advanceScroll(offset, speed); flag does not change the result.
     */
    static void advanceScrollFlagged(int offset, int speed, boolean flag) { advanceScroll(offset,speed); }
    
    /**
     * The second argument becomes the scroll speed, not a vertical offset.
     */
    public static void scrollBy(int offset, int speed) { advanceScroll(offset,speed); }
    
    private static int shakeCount = 0;
    private static int shakeSign = 0;
    private static boolean shakeEnabled = false;
    private static int offsetX, offsetY;
    
    public static void applyShake(Graphics g) {
        // Flips the sign every call, so a nonzero sign alternates between plus and minus. Once
        // shakeCount reaches 0, the sign is forced to 0.
        shakeSign = -shakeSign;
        if(shakeCount > 0) {
            shakeCount--;
        } else {
            shakeSign = 0;
            shakeCount = 0;
            offsetY = 0;
            offsetX = 0;
        }
        offsetX = shakeSign;
        offsetY = shakeSign;
        // Graphics.translate adds to the current translation, so each call shifts from wherever
        // the previous call left the origin.
        g.translate(offsetX, offsetY);
    }
}
