package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.EffectLayer;
import unnamed.GameInfo;
import unnamed.GfxUtil;
import unnamed.ImageDrawer;
import unnamed.MapRenderer;
import unnamed.Resources;
import unnamed.SceneManager;
import unnamed.SkillData;
import unnamed.TextRenderer;
import unnamed.TextUtil;
import unnamed.TouchWheel;

/**
 * The frame loop: render draws one frame and dispatches on GameState.screenId. Most state is
 * static and shared with other screens through GameState.
 */
public final class GameCanvas extends GameState {
    public static boolean[] switchFlags;
    public static int screenWidth;
    public static int screenHeight;
    private static ScoreUploadScreen menuHandler;
    public static HudPanel hudPanel;
    public static DialogPanel config;
    public static DialogBox dialog;
    public static TextRenderer menu;
    static Image[] spriteImages;
    private static Image[] menuButtonImages;
    private static Image boxImage;
    private static Image frameImage;
    static int screenTimer;
    static boolean active;
    /**
     * menuItem, held in GameState, is 1-based. menuValue and counterValue are not touched by
     * render.
     */
    public static int menuValue;
    public static int counterValue;
    private static SpriteAnimator storyAnim;
    private static int selectedSlot;
    private static boolean music;
    public static Image[] dialogImages;
    private int pageOffset;
    static String statusText;
    static boolean messageVisible;
    private static BossState[] actors;
    private static int actorStep;
    private static int panelMode;
    public static int selectedPoint;
    /**
     * Each entry is {x, y} in world pixels. selectedPoint indexes it and must stay within its
     * length.
     */
    private static int[][] pointCoords;
    static boolean battleFlag;
    public static boolean[] itemFlags;
    private static boolean attackPressed;
    private static int attackTick;
    public static int activePanel;
    public static int[] valueTable;
    private static int[] gemIds;
    private static int currentItemIndex;
    private static int dropTimer;
    private static int enhanceItem;
    private static int bossPhase;
    private static String[] attributeNames;
    private static TextRenderer choiceBox;
    public static boolean[][] attributeEnabled;
    private static int itemRow;
    private static int lastSlot;
    private static Stage leftMenu;
    private static Stage copyActor;
    private static int listScrollY;
    public static ItemList itemList;
    static int menuOffset;
    static int currentLevel;
    private static boolean newGameStarted;
    public static boolean autoFire;
    private int subStep;
    private boolean resetPending;
    private static byte nextScene;
    public static boolean confirmPending;
    public static String confirmText;
    public static boolean isVictory;
    public static int keyState;
    public static boolean isLocked;
    public static boolean dialogActive;
    public static String dialogMessage;
    public static int dialogResult;
    public static Image[] panelImages;
    static int[][] pathTable;
    private static long startTime;
    static int countdown;
    public static boolean animationPending;
    private static boolean digitsDirty;
    public static boolean inBattle;
    private static SpriteAnimator currentView;
    private static SpriteAnimator infoScreen;
    private static SpriteAnimator hundredsDigit;
    private static SpriteAnimator tensDigit;
    private static SpriteAnimator onesDigit;
    public static boolean showExtras;
    /**
     * -1 means no slot is waiting for the dialog answer.
     */
    public static int selectedSlot2;
    static int scrollValue;
    static int scrollLimit;
    static boolean scrollEnabled;
    private int animTick;
    private boolean[] menuItemEnabled;
    private Image pauseBackground;
    private static int frameTick;

    public final void render(Graphics graphics) {
        // The shake is applied to the Graphics before anything else, so every draw in this frame
        // is offset by it.
        DialogBox.applyShake(graphics);
        // Advances by 10 every frame, whatever screen is shown.
        frameTick += 10;
        // Helper routines draw through the static GameState.graphics. It is valid only during
        // render and is set to null again at the end of the frame.
        GameState.graphics = graphics;
        GfxUtil.resetClip(graphics, 0, 0, screenWidth, screenHeight);
        GameState.graphics.setFont(TextUtil.getFont());
        try {
            // While the HUD panel blocks or the score upload screen is active, nothing is drawn
            // this frame. Key repeat is still cleared here, and menuScore is zeroed if a repeat
            // was pending, just as at the end of a normal frame.
            if (HudPanel.isBlocking() || menuHandler.isActive()) {
                if (GameState.keyRepeat != 0) {
                    GameState.menuScore = 0;
                }
                GameState.keyRepeat = 0;
                GameState.graphics = null;
                return;
            }
            switch (GameState.screenId) {
                case 1: {
                    switch (GameState.platform) {
                        case 0: {
                            // playerLives serves as the frame counter of the splash sequence. With
                            // one image, frames 0 to 19 show it and frame 20 moves to screen 8.
                            // With two images, the second shows on frames 20 to 39 and frame 40
                            // moves on. The counter and screenTimer are zeroed for the next
                            // screen.
                            if (++GameState.playerLives < 20) {
                                GameState.graphics.setColor(16777215);
                                GameState.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                if (frameImage != null) {
                                    // Anchor 3 is HCENTER | VCENTER, so the image is centred on
                                    // the screen.
                                    GameState.graphics.drawImage(frameImage, screenWidth >> 1, screenHeight >> 1, 3);
                                }
                                break;
                            }
                            GameState.screenId = 8;
                            GameState.playerLives = 0;
                            screenTimer = 0;
                            break;
                        }
                        case 1: {
                            switch (subStep) {
                                case 0: {
                                    GameState.graphics.setColor(0);
                                    GameState.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                    TextRenderer.drawOutlined(GameState.graphics, "\u5173\u95ed\u97f3\u4e50\u6e38\u620f\u66f4\u52a0\u6d41\u7545",
                                            -1, screenHeight - (TextUtil.getHeight() + 2) * 3, 16770143, 0, 20);
                                    TextRenderer.drawOutlined(GameState.graphics, "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", -1,
                                            screenHeight - (TextUtil.getHeight() + 2 << 1), 16770143, 0, 20);
                                    TextRenderer.drawSoftKeys(GameState.graphics, "\u662f", "\u5426");
                                    // Bit 0x8000 answers yes and bit 0x10000 answers no. gameOver
                                    // carries the sound on/off choice: screen 11 picks its label
                                    // from it and toggles it through applySoundSetting.
                                    if ((GameState.menuCursor & 0x8000) != 0) {
                                        GameState.gameOver = true;
                                        subStep = 1;
                                        break;
                                    }
                                    if ((GameState.menuCursor & 0x10000) != 0) {
                                        GameState.gameOver = false;
                                        subStep = 1;
                                    }
                                    break;
                                }
                                // Once answered, subStep 1 draws nothing and waits for another
                                // part of the program to move on.
                                case 1: {
                                    break;
                                }
                                default: {
                                    if (++GameState.playerLives < 20) {
                                        GameState.graphics.setColor(16777215);
                                        GameState.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                        if (boxImage != null) {
                                            GameState.graphics.drawImage(boxImage, screenWidth >> 1, screenHeight >> 1, 3);
                                        }
                                        break;
                                    }
                                    if (GameState.playerLives < 40) {
                                        GameState.graphics.setColor(16777215);
                                        GameState.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                        break;
                                    }
                                    GameState.screenId = 6;
                                    GameState.playerLives = 0;
                                    screenTimer = 0;
                                    break;
                                }
                            }
                            break;
                        }
                        case 2:
                        case 3: {
                            if (++GameState.playerLives < 20) {
                                GameState.graphics.setColor(16748800);
                                GameState.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                if (boxImage != null) {
                                    GameState.graphics.drawImage(boxImage, screenWidth >> 1, screenHeight >> 1, 3);
                                }
                                break;
                            }
                            if (GameState.playerLives < 40) {
                                GameState.graphics.setColor(16777215);
                                GameState.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                if (frameImage != null) {
                                    GameState.graphics.drawImage(frameImage, screenWidth >> 1, screenHeight >> 1, 3);
                                }
                                break;
                            }
                            GameState.screenId = 8;
                            GameState.playerLives = 0;
                            screenTimer = 0;
                            break;
                        }
                        case 4: {
                            if (++GameState.playerLives < 20) {
                                GameState.graphics.setColor(16777215);
                                GameState.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                if (boxImage != null) {
                                    GameState.graphics.drawImage(boxImage, screenWidth >> 1, screenHeight >> 1, 3);
                                }
                                break;
                            }
                            if (GameState.playerLives < 40) {
                                GameState.graphics.setColor(16777215);
                                GameState.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                if (frameImage != null) {
                                    GameState.graphics.drawImage(frameImage, screenWidth >> 1, screenHeight >> 1, 3);
                                }
                                break;
                            }
                            GameState.screenId = 8;
                            GameState.playerLives = 0;
                            screenTimer = 0;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    SceneManager.updateIntro();
                    break;
                }
                case 2: {
                    updateStartup();
                    break;
                }
                case 4: {
                    switch (actorStep) {
                        case 0: {
                            // Each step of this intro lasts one frame, except step 1. Step 1 plays
                            // the type-61 stage animation centred on a black screen until isDone.
                            actors = new BossState[1];
                            actors[0] = new Stage();
                            actors[0].init();
                            actors[0].setType((short) 61);
                            actors[0].sprite.load();
                            actors[0].setState(0, false);
                            actorStep = 1;
                            break;
                        }
                        case 1: {
                            ImageDrawer.fillRect(GameState.graphics, 0, 0, screenWidth, screenHeight, 0);
                            actors[0].sprite.draw(screenWidth / 2, screenHeight / 2, actors[0].frameData[0], actors[0].frameData[1], actors[0].frame);
                            actors[0].update(false);
                            if (actors[0].isDone()) {
                                actorStep = 2;
                            }
                            break;
                        }
                        // Flash white, red, then black before leaving
                        case 2: {
                            ImageDrawer.fillRect(GameState.graphics, 0, 0, screenWidth, screenHeight, 16777215);
                            actorStep = 3;
                            break;
                        }
                        case 3: {
                            ImageDrawer.fillRect(GameState.graphics, 0, 0, screenWidth, screenHeight, 16711680);
                            actorStep = 4;
                            break;
                        }
                        case 4: {
                            ImageDrawer.fillRect(GameState.graphics, 0, 0, screenWidth, screenHeight, 0);
                            actorStep = 5;
                            break;
                        }
                        case 5: {
                            // The actor is released before the splash screens load, and actorStep
                            // goes back to 0 so the intro can run again from the start.
                            actors = null;
                            actorStep = 0;
                            loadSplashScreens();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    SceneManager.updateInput();
                    break;
                }
                case 5: {
                    switch (GameState.platform) {
                        case 0: {
                            menuItemEnabled[0] = true;
                            menuItemEnabled[1] = false;
                            menuItemEnabled[2] = false;
                            menuItemEnabled[3] = false;
                            menuItemEnabled[4] = false;
                            menuItemEnabled[5] = false;
                            menuItemEnabled[6] = true;
                            menuItemEnabled[7] = true;
                            menuItemEnabled[8] = true;
                            break;
                        }
                        case 1: {
                            menuItemEnabled[0] = true;
                            menuItemEnabled[1] = false;
                            menuItemEnabled[2] = false;
                            menuItemEnabled[3] = false;
                            menuItemEnabled[4] = true;
                            menuItemEnabled[5] = false;
                            menuItemEnabled[6] = true;
                            menuItemEnabled[7] = true;
                            menuItemEnabled[8] = true;
                            break;
                        }
                        case 2: {
                            menuItemEnabled[0] = true;
                            menuItemEnabled[1] = false;
                            menuItemEnabled[2] = false;
                            menuItemEnabled[3] = true;
                            menuItemEnabled[4] = false;
                            menuItemEnabled[5] = true;
                            menuItemEnabled[6] = true;
                            menuItemEnabled[7] = true;
                            menuItemEnabled[8] = true;
                            break;
                        }
                        case 3: {
                            menuItemEnabled[0] = true;
                            menuItemEnabled[1] = false;
                            menuItemEnabled[2] = false;
                            menuItemEnabled[3] = false;
                            menuItemEnabled[4] = true;
                            menuItemEnabled[5] = false;
                            menuItemEnabled[6] = true;
                            menuItemEnabled[7] = true;
                            menuItemEnabled[8] = true;
                            break;
                        }
                        case 4: {
                            menuItemEnabled[0] = true;
                            menuItemEnabled[1] = false;
                            menuItemEnabled[2] = false;
                            menuItemEnabled[3] = false;
                            menuItemEnabled[4] = true;
                            menuItemEnabled[5] = true;
                            menuItemEnabled[6] = true;
                            menuItemEnabled[7] = true;
                            menuItemEnabled[8] = true;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // The platform table is applied first and then overridden. Entries 1 and 2 are
                    // off whenever score upload is disabled, whatever the platform.
                    if (!ScoreUploadScreen.enabled) {
                        menuItemEnabled[1] = false;
                        menuItemEnabled[2] = false;
                    }
                    GfxUtil.clear(GameState.graphics, 0);
                    GfxUtil.resetClip(GameState.graphics, 0, 0, screenWidth, screenHeight);
                    drawMenuBackground();
                    // The label sheet holds six labels stacked vertically
                    int labelHeight = menuButtonImages[2].getHeight() / 6;
                    int labelWidth = menuButtonImages[2].getWidth();
                    // menuItem is 1-based, so row i is highlighted when menuItem - 1 == i. Rows
                    // start at y = 35 and are spaced by the button height plus 15. With 50 px
                    // buttons that gives 35, 100, 165 and so on.
                    for (int i = 0; i < getMenuEntries().length; i++) {
                        ImageDrawer.drawImage(GameState.graphics, GameState.menuItem - 1 == i ? menuButtonImages[4] : menuButtonImages[3], 430,
                                35 + i * (menuButtonImages[3].getHeight() + 15), 0);
                        ImageDrawer.drawRegion(GameState.graphics, GameState.menuItem - 1 == i ? menuButtonImages[5] : menuButtonImages[2],
                                430 + (menuButtonImages[4].getWidth() - labelWidth >> 1),
                                35 + (menuButtonImages[4].getHeight() - labelHeight >> 1) + i * (menuButtonImages[3].getHeight() + 15), 0,
                                i * labelHeight, menuButtonImages[2].getWidth(), labelHeight, 0);
                    }
                    SceneManager.updateInput();
                    for (int i = 0; i < getMenuEntries().length; i++) {
                        // The first tap on a row only selects it. A tap on the already selected
                        // row activates it, the same as the confirm key below.
                        if (TouchWheel.isTouched(430, 35 + i * (menuButtonImages[3].getHeight() + 15), menuButtonImages[4].getWidth(),
                                menuButtonImages[4].getHeight())) {
                            if (GameState.menuItem != i + 1) {
                                GameState.menuItem = i + 1;
                            } else {
                                GameState.menuOpen = false;
                                switch (GameState.menuItem) {
                                    case 1: {
                                        // Before a new game every save slot is checked.
                                        // newGameStarted then records the choice, and the save
                                        // menu on screen 18 follows.
                                        for (int slot = 0; slot < Settings.slots.length; slot++) {
                                            Settings.checkSlot(slot);
                                        }
                                        newGameStarted = true;
                                        GameState.screenId = 18;
                                        break;
                                    }
                                    case 2: {
                                        HudPanel.open();
                                        break;
                                    }
                                    case 3:
                                    case 4:
                                    case 5: {
                                        openSettingsPage(GameState.menuItem - 1);
                                        break;
                                    }
                                    case 6: {
                                        // The touch path always leaves to screen 0. The key path
                                        // below picks the exit screen per platform.
                                        GameState.screenId = 0;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                // The frame counter and screenTimer restart so the next screen
                                // begins its own timing from zero.
                                GameState.playerLives = 0;
                                screenTimer = 0;
                            }
                        }
                    }
                    if (isActionHeld(49184)) {
                        GameState.menuOpen = false;
                        // Debug trace of the chosen menu item on standard output.
                        System.out.println(new StringBuffer("s_iMenuItem = ").append(GameState.menuItem).toString());
                        switch (GameState.menuItem) {
                            case 1: {
                                for (int slot = 0; slot < Settings.slots.length; slot++) {
                                    Settings.checkSlot(slot);
                                }
                                newGameStarted = true;
                                GameState.screenId = 18;
                                break;
                            }
                            case 2: {
                                HudPanel.open();
                                break;
                            }
                            case 3:
                            case 4:
                            case 5: {
                                openSettingsPage(GameState.menuItem - 1);
                                break;
                            }
                            case 6: {
                                switch (GameState.platform) {
                                    case 0:
                                    case 3: {
                                        GameState.screenId = 0;
                                        break;
                                    }
                                    case 1: {
                                        GameState.screenId = 22;
                                        break;
                                    }
                                    case 2: {
                                        GameState.screenId = 0;
                                        break;
                                    }
                                    case 4: {
                                        GameState.screenId = 28;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        GameState.playerLives = 0;
                        screenTimer = 0;
                    }
                    // 5140 moves the selection up and wraps from 1 to the last entry. The break
                    // stops the down check from undoing the move in the same frame. 10560 moves
                    // down and wraps from the last entry back to 1.
                    if (isActionHeld(5140)) {
                        if (--GameState.menuItem < 1) {
                            GameState.menuItem = getMenuEntries().length;
                        }
                        break;
                    }
                    if (isActionHeld(10560) && ++GameState.menuItem > getMenuEntries().length) {
                        GameState.menuItem = 1;
                    }
                    break;
                }
                case 6: {
                    updateLoading();
                    break;
                }
                case 7: {
                    // The overlays below are tried in a fixed order and only the first one that
                    // applies runs this frame. The world update further down (SkillData,
                    // ChapterState, config) runs only when none of them is up, so each overlay
                    // freezes gameplay until it is dismissed.
                    if (GameState.bossAlive) {
                        updateHud();
                        break;
                    }
                    if (dialogActive) {
                        MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                        config.draw();
                        drawTransition();
                        dialogResult = dialog.showTitledDialog(dialogMessage, "\u662f", "\u5426");
                        // A result of 0 means no answer yet; the dialog is shown again next frame.
                        // 1 is the first soft key and 2 the second.
                        if (dialogResult == 0) break;
                        // selectedSlot2 is -1 when no slot is pending. On either answer, column 7
                        // of that slot is set to 99 and the slot is removed. Yes fires the chapter
                        // trigger in column 2, no the one in column 3.
                        if (selectedSlot2 >= 0) {
                            if (dialogResult == 1) {
                                int slot = selectedSlot2;
                                GameState.levelData[slot][7] = 99;
                                ChapterState.trigger(GameState.levelData[slot][2], true);
                                removeSlot();
                                selectedSlot2 = -1;
                                dialogActive = false;
                            } else if (dialogResult == 2) {
                                int slot = selectedSlot2;
                                GameState.levelData[slot][7] = 99;
                                ChapterState.trigger(GameState.levelData[slot][3], true);
                                removeSlot();
                                selectedSlot2 = -1;
                            }
                        }
                        dialogActive = false;
                        break;
                    }
                    // keyState 0 waits for the fade to finish before advancing the chapter.
                    // keyState 1 advances at once without a fade.
                    if (isVictory) {
                        switch (keyState) {
                            case 0: {
                                if (GfxUtil.drawFade(GameState.graphics, true, 2, 1)) {
                                    isVictory = false;
                                    ChapterState.update();
                                }
                                break;
                            }
                            case 1: {
                                isVictory = false;
                                ChapterState.update();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        drawTransition();
                        break;
                    }
                    if (GameState.levelComplete) {
                        MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                        config.draw();
                        GfxUtil.drawOverlay(GameState.graphics);
                        drawTransition();
                        openResultScreen();
                        break;
                    }
                    if (isLocked) {
                        MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                        config.draw();
                        GfxUtil.drawOverlay(GameState.graphics);
                        drawTransition();
                        // The popup stays until drawPopup returns true, and only then is the lock
                        // cleared.
                        if (!menu.drawPopup(GameState.graphics, " ", 5, screenHeight / 2 - 64, screenWidth - 10, 128, 0, 16777215)) break;
                        isLocked = false;
                        break;
                    }
                    if (battleFlag) {
                        MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                        config.draw();
                        GfxUtil.drawOverlay(GameState.graphics);
                        drawTransition();
                        drawerState();
                        break;
                    }
                    if (active) {
                        MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                        config.draw();
                        GfxUtil.drawOverlay(GameState.graphics);
                        drawTransition();
                        updateCombo();
                        drawMenuButtons2();
                        break;
                    }
                    if (messageVisible) {
                        int lineHeight = TextUtil.getHeight() + 1;
                        TextRenderer messageBox = menu;
                        String message = statusText;
                        TextUtil.getFont();
                        // The box is 30 px plus one line height per wrapped line after the first.
                        // For example, with a line height of 17 and three lines, 30 + 17 × 2 = 64.
                        int boxHeight = 30 + lineHeight * (messageBox.wrap(message, screenWidth - TextUtil.getPadding()).length - 1);
                        ImageDrawer.drawPanel(GameState.graphics, dialogImages[1], screenWidth - screenWidth >> 1, screenHeight - boxHeight >> 1,
                                screenWidth, 60, 0);
                        GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
                        menu.drawText(GameState.graphics, statusText, 16777215, screenWidth - (screenWidth - 2 - TextUtil.getPadding()) + 4 >> 1,
                                (screenHeight - boxHeight >> 1) + 5 + (20 - TextUtil.getHeight() >> 1) + 3,
                                screenWidth - TextUtil.getPadding() - 10, TextUtil.getHeight() * (54 / TextUtil.getHeight()));
                        // Input is read only on a confirm key or a touch anywhere on the screen.
                        // Each press turns one page, and the press after the last page closes the
                        // message.
                        if (!isActionHeld(49184) && !TouchWheel.isTouched(0, 0, screenWidth, screenHeight)) {
                            break;
                        }
                        if (menu.isPageComplete()) {
                            // Closing the last page also puts the player sprite back to action 0
                            // and refills HP and MP to their maxima.
                            if (!menu.hasNextPage()) {
                                menu.reset(false);
                                statusText = null;
                                messageVisible = false;
                                BossState sprite = GameState.sprites[0];
                                sprite.setAction(0);
                                SkillData.setHp(0, SkillData.getMaxHp(0));
                                SkillData.setMp(0, SkillData.getMaxMp(0));
                            }
                            break;
                        }
                        menu.advance();
                        break;
                    }
                    if (autoFire) {
                        // drawMessageAndWait returns false while the message is still shown, so
                        // the flag stays set until it is dismissed.
                        if (!drawMessageAndWait("\u5b58\u6863\u6210\u529f\uff01", 65280)) break;
                        autoFire = false;
                        menu.reset(false);
                        break;
                    }
                    if (confirmPending) {
                        MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                        config.draw();
                        drawTransition();
                        dialogResult = dialog.showTitledDialog(confirmText, "\u662f", "\u5426");
                        if (dialogResult == 0) break;
                        // Both answers lead to resetGame; the prompt closes either way.
                        if (dialogResult == 1) {
                            resetGame();
                        } else if (dialogResult == 2) {
                            resetGame();
                        }
                        confirmPending = false;
                        break;
                    }
                    SkillData.update();
                    ChapterState.update();
                    config.update(true);
                    MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                    dialog.update();
                    dialog.render();
                    config.draw();
                    // The updates above can switch screens. The HUD and the rest of the gameplay
                    // drawing are then skipped for this frame.
                    if (GameState.screenId != 7) break;
                    drawCoinFloaters();
                    drawFloatTexts();
                    drawEffects();
                    GfxUtil.drawOverlay(GameState.graphics);
                    itemList.update();
                    int right = screenWidth;
                    // The HUD animators are created lazily the first time this screen is drawn and
                    // are kept across frames. The three digits share sheet 81 and start on action
                    // 10.
                    if (currentView == null) {
                        currentView = new SpriteAnimator();
                        currentView.load(79, 0);
                    }
                    if (infoScreen == null) {
                        infoScreen = new SpriteAnimator();
                        infoScreen.load(80, 0);
                    }
                    if (hundredsDigit == null) {
                        hundredsDigit = new SpriteAnimator();
                        hundredsDigit.load(81, 10);
                    }
                    if (tensDigit == null) {
                        tensDigit = new SpriteAnimator();
                        tensDigit.load(81, 10);
                    }
                    if (onesDigit == null) {
                        onesDigit = new SpriteAnimator();
                        onesDigit.load(81, 10);
                    }
                    // animationPending is a one-shot request: it starts action 1 on the info
                    // animator and clears itself.
                    if (animationPending) {
                        infoScreen.setAction(1, true);
                        animationPending = false;
                    }
                    currentView.draw(right, screenHeight - 120);
                    infoScreen.draw(right, screenHeight - 120 - 40);
                    hundredsDigit.draw(right - 135 - 30, screenHeight - 120 + 20);
                    tensDigit.draw(right - 115 - 30, screenHeight - 120 + 20);
                    onesDigit.draw(right - 95 - 30, screenHeight - 120 + 20);
                    // Action 1 plays once and then returns to the idle action 0.
                    if (currentView.action == 1 && currentView.isFinished()) {
                        currentView.setAction(0, true);
                    }
                    if (infoScreen.action == 1 && infoScreen.isFinished()) {
                        infoScreen.setAction(0, true);
                    }
                    // Each digit falls back to action 10 as soon as its current animation
                    // finishes. So a digit stays visible only while its animation plays.
                    if (hundredsDigit.action != 10 && hundredsDigit.isFinished()) {
                        hundredsDigit.setAction(10, true);
                    }
                    if (tensDigit.action != 10 && tensDigit.isFinished()) {
                        tensDigit.setAction(10, true);
                    }
                    if (onesDigit.action != 10 && onesDigit.isFinished()) {
                        onesDigit.setAction(10, true);
                    }
                    // Digit action 10 is the blank glyph; the counter hides after two seconds
                    if (countdown >= 1) {
                        // Digits are recomputed only when digitsDirty is set. For example, a
                        // countdown of 247 gives hundreds 2, tens 4, ones 7. A countdown of 5
                        // shows only the ones digit, because tens and hundreds get action 10.
                        if (digitsDirty) {
                            if (countdown < 0) {
                                onesDigit.setAction(10, true);
                            } else {
                                onesDigit.setAction(countdown % 10, true);
                            }
                            if (countdown < 10) {
                                tensDigit.setAction(10, true);
                            } else {
                                tensDigit.setAction(countdown % 100 / 10, true);
                            }
                            if (countdown < 100) {
                                hundredsDigit.setAction(10, true);
                            } else {
                                hundredsDigit.setAction(countdown % 1000 / 100, true);
                            }
                            digitsDirty = false;
                        }
                        // The elapsed time since startTime is cast to int before the 2000 ms
                        // comparison.
                        if ((int) (System.currentTimeMillis() - startTime) >= 2000) {
                            countdown = 0;
                        }
                    }
                    EffectLayer.draw(0, screenHeight / 3);
                    drawTransition();
                    updateCombo();
                    drawPopupTexts();
                    if (inBattle) {
                        GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
                        // 17 is TOP | HCENTER in the usual anchor encoding, centring the notice 10
                        // px below the top edge.
                        ImageDrawer.drawText(GameState.graphics, "\u573a\u666f\u5df2\u89e3\u9501", screenWidth / 2, 10, 16777215, 17);
                        ++animTick;
                        // animTick cycles 0 to 11 while inBattle is set.
                        animTick %= 12;
                    }
                    updateGameplay();
                    setCountdown(0, 50);
                    ChapterState.draw();
                    Graphics storyGraphics = GameState.graphics;
                    // Story overlay with scrolling text
                    if (music) {
                        storyGraphics.setClip(0, 0, screenWidth, screenHeight);
                        // -2013265920 is 0x88000000 as a signed int: black with alpha 0x88,
                        // dimming the scene behind the story overlay.
                        GfxUtil.fillTranslucentRect(storyGraphics, 0, 0, screenWidth, screenHeight, -2013265920);
                        // On the first frame the overlay only creates and loads storyAnim. The
                        // text and the back label start on the next frame.
                        if (storyAnim == null) {
                            storyAnim = new SpriteAnimator();
                            storyAnim.load(85, 0);
                        } else {
                            storyAnim.drawAt(screenWidth / 2 + 15, 130);
                            if (storyAnim.action == 1 && storyAnim.isFinished()) {
                                storyAnim.setAction(0, true);
                            }
                            int textWidth = screenWidth - 100;
                            storyGraphics.setColor(0);
                            storyGraphics.setClip(85, 185, textWidth - 12, 70);
                            int[] textBounds = menu.drawText(storyGraphics, GameInfo.getStoryText(selectedSlot), 16777215, 85, 185 - listScrollY,
                                    textWidth - 12, -1);
                            menu.advance();
                            storyGraphics.setClip(0, 0, screenWidth, screenHeight);
                            storyGraphics.setColor(0);
                            TextUtil.drawString(storyGraphics, "\u8fd4\u56de", screenWidth, screenHeight, 40);
                            storyGraphics.setColor(16777215);
                            TextUtil.drawString(storyGraphics, "\u8fd4\u56de", screenWidth - 1, screenHeight - 1, 40);
                            // The text climbs 5 px per frame. Once it has moved past
                            // textBounds[2], listScrollY becomes -80, so the text is drawn at 185
                            // + 80 = 265. That is below the 70 px window, which ends at 255, so
                            // the text scrolls back in from the bottom.
                            if ((listScrollY += 5) > textBounds[2]) {
                                listScrollY = -80;
                            }
                            // Holding fire adds 10 on top of the normal 5, so the text moves 15 px
                            // per frame. Closing the overlay sets column 7 of
                            // levelData[menuOffset] to 99 and clears the scroll offset, the
                            // animator and the music flag.
                            if (isFireHeld(false)) {
                                listScrollY += 10;
                            } else if (isActionHeld(65536) || TouchWheel.isTouched(screenWidth - 100, screenHeight - 60, 100, 60)) {
                                GameState.levelData[menuOffset][7] = 99;
                                selectedSlot = 0;
                                storyAnim = null;
                                listScrollY = 0;
                                music = false;
                                menu.reset(false);
                            }
                        }
                    }
                    drawArrowPrompt(GameState.graphics, screenWidth / 2, 50);
                    break;
                }
                case 8: {
                    switch (subStep) {
                        case 0: {
                            initObjectSlots();
                            subStep = 1;
                            break;
                        }
                        case 1: {
                            ImageDrawer.clear(GameState.graphics, 0);
                            TextRenderer.drawOutlined(GameState.graphics, "\u5173\u95ed\u97f3\u4e50\u6e38\u620f\u66f4\u52a0\u6d41\u7545", -1,
                                    screenHeight - TextUtil.getHeight() - 60, 16770143, 0, 20);
                            TextRenderer.drawOutlined(GameState.graphics, "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", -1,
                                    screenHeight - 53 + (26 - TextUtil.getHeight() >> 1), 16770143, 0, 20);
                            TextRenderer.drawSoftKeys(GameState.graphics, "\u662f", "\u5426");
                            SceneManager.updateInput();
                            if ((GameState.menuCursor & 0x8000) != 0) {
                                GameState.screenId = 6;
                                GameState.gameOver = true;
                                applySoundSetting(0);
                                subStep = 0;
                                break;
                            }
                            if ((GameState.menuCursor & 0x10000) != 0) {
                                GameState.screenId = 6;
                                GameState.gameOver = false;
                                subStep = 0;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case 9: {
                    updateOptionsMenu();
                    break;
                }
                case 11: {
                    // Backing out returns to the main menu, screen 5. When resetPending is set it
                    // instead goes to screen 17 with the frame counter zeroed and music track 6.
                    // The page scroll is reset so the next text page starts at the top.
                    if ((GameState.menuCursor & 0x10000) != 0) {
                        if (!resetPending) {
                            GameState.screenId = 5;
                        } else {
                            GameState.playerLives = 0;
                            setMusicTrack(6);
                            GameState.screenId = 17;
                        }
                        TextRenderer.resetScroll();
                        GfxUtil.clear(GameState.graphics, 0);
                        break;
                    }
                    if (nextScene == 2) {
                        GfxUtil.clear(GameState.graphics, 0);
                        // Shift binds looser than minus, so this is (30 - titleHeight) >> 1,
                        // centring the title in a 30 px band. For example, a title height of 20
                        // gives y = 5.
                        TextRenderer.drawOutlined(GameState.graphics, "\u6e38\u620f\u8bbe\u7f6e", -1, 30 - TextUtil.getTitleHeight() >> 1, 15597476,
                                6895442, 20);
                        String soundLabel = GameState.gameOver ? "\u6e38\u620f\u58f0\u97f3\uff1a\u5f00\u542f"
                                : "\u6e38\u620f\u58f0\u97f3\uff1a\u5173\u95ed";
                        // (screenWidth - width) >> 1 centres the label horizontally.
                        TextRenderer.drawOutlined(GameState.graphics, soundLabel, screenWidth - TextUtil.stringWidth(soundLabel) >> 1,
                                screenHeight >> 1, 0, 16777215, 20);
                        TextRenderer.drawSoftKeys(GameState.graphics, "\u66f4\u6539", "\u8fd4\u56de");
                        // Each confirm flips the setting and applies it immediately, so the label
                        // updates on the next frame.
                        if (isActionHeld(49184)) {
                            GameState.gameOver = !GameState.gameOver;
                            applySoundSetting(0);
                        }
                        break;
                    }
                    if (nextScene == 4) {
                        String[] lines;
                        // Platforms 0 to 3 share one set of about lines and platform 4 has a
                        // longer set. Any other platform gets a single empty line.
                        switch (GameState.platform) {
                            case 0:
                            case 1:
                            case 2:
                            case 3: {
                                lines = new String[]{"\u5185\u5bb9\u63d0\u4f9b",
                                        "\u6837\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4",
                                        "(samplegame)", "\u5ba2\u670d\u7535\u8bdd", "000-00000000", "(\u8f6c0000)",
                                        "support@mail.example"};
                                break;
                            }
                            case 4: {
                                lines = new String[]{"\u5e94\u7528\u540d\u79f0:",
                                        "\u5c60\u9b54\u4e09\u56fd-\u65e0\u53cc\u6218\u7eaa",
                                        "\u5e94\u7528\u7c7b\u578b:\u52a8\u4f5c", "\u7248\u672c\u53f7:V1.0",
                                        "\u6837\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4",
                                        "(samplegame)", "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000",
                                        "(\u8f6c0000)", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "support@mail.example",
                                        "\u514d\u8d23\u58f0\u660e", "\u672c\u6e38\u620f\u7248\u6743\u5f52",
                                        "\u6837\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4",
                                        "(samplegame)\u6240\u6709,",
                                        "\u6e38\u620f\u4e2d\u7684\u6587\u5b57\u3001\u56fe\u7247\u7b49",
                                        "\u5185\u5bb9\u5747\u4e3a\u6e38\u620f\u7248\u6743\u6240\u6709",
                                        "\u8005\u7684\u4e2a\u4eba\u6001\u5ea6\u6216\u7acb\u573a,",
                                        "\u793a\u4f8b\u8fd0\u8425\u5546\u5bf9\u6b64\u4e0d\u627f\u62c5\u4efb",
                                        "\u4f55\u6cd5\u5f8b\u8d23\u4efb"};
                                break;
                            }
                            default: {
                                lines = new String[]{""};
                                break;
                            }
                        }
                        TextRenderer.drawPages(GameState.graphics, lines, screenWidth / 2, 39, screenHeight, null, null);
                        TextRenderer.drawOutlined(GameState.graphics, "\u6e38\u620f\u5173\u4e8e", -1, 30 - TextUtil.getTitleHeight() >> 1, 15597476,
                                6895442, 20);
                        if (isActionHeld(5140)) {
                            TextRenderer.scrollUp();
                        }
                        if (isActionHeld(10560)) {
                            TextRenderer.scrollDown();
                        }
                        break;
                    }
                    if (nextScene == 3) {
                        TextRenderer.drawPages(GameState.graphics,
                                new String[]{"<\u64cd\u4f5c\u5e2e\u52a9>", "",
                                "\u89e6\u6478\u65b9\u5411\u952e\u4e0a\u5de6\u53f3\u4e0b",
                                "=\u63a7\u5236\u4e0a\u5de6\u53f3\u4e0b\u79fb\u52a8",
                                "\u89e6\u6478\u6b66\u5668\u56fe\u6807", "=\u653b\u51fb",
                                "\u89e6\u6478\u76fe\u724c\u56fe\u6807", "=\u5f00\u542f\u80fd\u91cf\u7f69",
                                "\u5f00\u542f\u80fd\u91cf\u7f69\u540e\u518d\u6b21\u89e6\u6478\u76fe\u724c\u56fe\u6807",
                                "=\u5173\u95ed\u80fd\u91cf\u7f69", "\u89e6\u6478\u51b2\u523a\u56fe\u6807 ",
                                "=\u51b2\u523a", "\u51b2\u523a\u4e2d\u89e6\u6478\u6b66\u5668\u56fe\u6807",
                                "=\u51b2\u523a\u653b\u51fb",
                                "\u653b\u51fb\u4e2d\u89e6\u6478\u53cd\u65b9\u5411\u952e", "=\u540e\u8df3",
                                "\u5de6\u4e0b\u89d2\u56fe\u6807\u548c\u53f3\u4e0b\u89d2\u56fe\u6807",
                                "=\u5bf9\u5e94\u5b66\u4e60\u7684\u6280\u80fd",
                                "\u89e6\u6478\u5546\u57ce\u56fe\u6807", "=\u6e38\u620f\u5546\u57ce",
                                "\u89e6\u6478\u83dc\u5355\u56fe\u6807", "=\u6e38\u620f\u83dc\u5355",
                                "\u89e6\u6478\u7ea2\u8272\u836f\u74f6\u56fe\u6807",
                                "=\u4f7f\u7528\u8840\u74f6\u8865\u5145\u751f\u547d",
                                "\u89e6\u6478\u84dd\u8272\u836f\u74f6\u56fe\u6807",
                                "=\u4f7f\u7528\u5145\u80fd\u74f6\u8865\u5145\u80fd\u91cf"}, screenWidth / 2, 39, screenHeight, null,
                                null);
                        TextRenderer.drawOutlined(GameState.graphics, "\u6e38\u620f\u5e2e\u52a9", -1, 30 - TextUtil.getTitleHeight() >> 1, 15597476,
                                6895442, 20);
                        if (isActionHeld(5140)) {
                            TextRenderer.scrollUp();
                        }
                        if (isActionHeld(10560)) {
                            TextRenderer.scrollDown();
                        }
                    }
                    break;
                }
                case 13: {
                    EffectLayer.update();
                    break;
                }
                case 14: {
                    if (GameState.levelComplete) {
                        MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                        config.draw();
                        GfxUtil.drawOverlay(GameState.graphics);
                        drawTransition();
                        openResultScreen();
                        break;
                    }
                    Resources.update();
                    break;
                }
                case 16: {
                    TextUtil.fillBackground(GameState.graphics, 0, 0, screenWidth, screenHeight);
                    TextUtil.drawFrame(GameState.graphics, 0, 0, screenWidth, screenHeight);
                    if (menu.drawScroll(GameState.graphics)) {
                        // When the scroll ends it moves to pendingScreen. Returning to screen 5
                        // goes through loadSplashScreens instead of a direct switch.
                        if (GameState.pendingScreen == 5) {
                            loadSplashScreens();
                            break;
                        }
                        GameState.screenId = GameState.pendingScreen;
                        break;
                    }
                    // 65536 skips the rest of the scrolling text.
                    if (isActionHeld(65536)) {
                        menu.skip();
                    }
                    break;
                }
                case 17: {
                    MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                    config.draw();
                    switch (panelMode) {
                        case 0: {
                            drawMenu(attackPressed);
                            break;
                        }
                        case 1: {
                            drawSkillMenu();
                            break;
                        }
                        case 2: {
                            // While the prompt reports that it handled the frame, the panel below
                            // is not drawn. States 3 and 7 use prompt style 5 and all other states
                            // use style 1.
                            if (showTwoButtonPrompt(dropTimer != 3 && dropTimer != 7 ? 1 : 5, "\u786e\u5b9a", "\u8fd4\u56de")) break;
                            int[] bounds = getCenterOffsets();
                            int panelX = bounds[0];
                            int panelY = bounds[1];
                            // Gem ids are loaded once. Entering inlay mode 3 clears them so they
                            // load again on return.
                            if (gemIds == null) {
                                gemIds = GameInfo.loadIds(0, 2);
                            }
                            if (dropTimer != 3 && dropTimer != 7) {
                                drawItemList(panelX, panelY + 15, attributeNames);
                            } else {
                                drawAttributeList(panelX, panelY + 10);
                            }
                            // Upgrade levels unlock the second and third gem sockets
                            if (SkillData.equipment[currentItemIndex][1] - 1 >= 3 && SkillData.equipment[currentItemIndex][1] - 1 < 6) {
                                attributeEnabled[currentItemIndex][1] = true;
                            } else if (SkillData.equipment[currentItemIndex][1] - 1 >= 6) {
                                attributeEnabled[currentItemIndex][1] = true;
                                attributeEnabled[currentItemIndex][2] = true;
                            }
                            // dropTimer is the state of this panel. 0 picks an item, 1 picks an
                            // action, 2 confirms the upgrade cost, 3 picks a socket, 4 reports
                            // success, 5 reports too little gold, 6 reports the maximum level, and
                            // 7 confirms replacing a gem.
                            switch (dropTimer) {
                                case 0: {
                                    if (isActionHeld(1028)) {
                                        // currentItemIndex stays within 0 to attributeNames.length
                                        // - 1. State 6 indexes a three-entry name array with it.
                                        if (currentItemIndex > 0) {
                                            --currentItemIndex;
                                        } else {
                                            currentItemIndex = 0;
                                        }
                                        choiceBox.reset(false);
                                        break;
                                    }
                                    if (isActionHeld(2304)) {
                                        if (currentItemIndex < attributeNames.length - 1) {
                                            ++currentItemIndex;
                                        } else {
                                            currentItemIndex = attributeNames.length - 1;
                                        }
                                        choiceBox.reset(false);
                                        break;
                                    }
                                    if (isActionHeld(16416)) {
                                        choiceBox.reset(false);
                                        dropTimer = 1;
                                        break;
                                    }
                                    if (isActionHeld(65536)) {
                                        choiceBox.reset(false);
                                        dropTimer = 0;
                                        currentItemIndex = 0;
                                        enhanceItem = -1;
                                        setMode(0);
                                    }
                                    break;
                                }
                                case 1: {
                                    int choice = drawVerticalMenu(new String[]{"\u5f3a\u5316", "\u9576\u5d4c", "\u53d6\u6d88"}, panelY + 40,
                                            Resources.images[26].getWidth(), Resources.images[26].getHeight(), bossPhase);
                                    if (choice == 0) {
                                        choiceBox.reset(false);
                                        // Level 10 is the cap: choosing upgrade at level 10 or
                                        // above goes straight to the maximum level message.
                                        if (SkillData.equipment[currentItemIndex][1] - 1 >= 10) {
                                            dropTimer = 6;
                                            break;
                                        }
                                        dropTimer = 2;
                                        break;
                                    }
                                    if (choice == 1) {
                                        choiceBox.reset(false);
                                        dropTimer = 3;
                                        resetScreen();
                                        break;
                                    }
                                    // Results 2 and 3 both cancel back to item selection. Any
                                    // other value keeps the menu open.
                                    if (choice != 2 && choice != 3) break;
                                    choiceBox.reset(false);
                                    dropTimer = 0;
                                    bossPhase = 0;
                                    resetScreen();
                                    break;
                                }
                                case 2: {
                                    String prompt = new StringBuffer("\u5f3a\u5316\u6240\u9700\u8981\uff1a\u91d1\u94b1")
                                            .append(SkillData.getUpgradeCost(currentItemIndex)).append("\uff0c\u662f\u5426\u786e\u5b9a\uff1f")
                                            .toString();
                                    switch (dialog.showTitledDialog(prompt, "\u662f", "\u5426")) {
                                        case 1: {
                                            // The upgrade goes through only when gold is strictly
                                            // greater than the cost; equal gold leads to state 5.
                                            // The cap is checked again before any gold is spent.
                                            if (GameInfo.getGold() > SkillData.getUpgradeCost(currentItemIndex)) {
                                                if (SkillData.equipment[currentItemIndex][1] - 1 < 10) {
                                                    GameInfo.spendGold(SkillData.getUpgradeCost(currentItemIndex));
                                                    SkillData.upgrade(currentItemIndex, 1);
                                                    dropTimer = 4;
                                                } else {
                                                    dropTimer = 6;
                                                }
                                            } else {
                                                dropTimer = 5;
                                            }
                                            menu.reset(false);
                                            break;
                                        }
                                        case 2: {
                                            menu.reset(false);
                                            dropTimer = 1;
                                            currentItemIndex = 0;
                                            resetScreen();
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    drawAttributeList(panelX, panelY + 10);
                                    if (isActionHeld(1028)) {
                                        if (itemRow > 0) {
                                            --itemRow;
                                        } else {
                                            itemRow = 0;
                                        }
                                        choiceBox.reset(false);
                                        menu.reset(false);
                                        break;
                                    }
                                    if (isActionHeld(2304)) {
                                        // itemRow stays within the three sockets, 0 to 2.
                                        if (itemRow < 2) {
                                            ++itemRow;
                                        } else {
                                            itemRow = 2;
                                        }
                                        choiceBox.reset(false);
                                        menu.reset(false);
                                        break;
                                    }
                                    if (isActionHeld(49184)) {
                                        // Confirming on a locked socket does nothing but reset the
                                        // text boxes. An empty socket opens inlay mode 3 directly.
                                        // A filled socket first asks for confirmation in state 7,
                                        // because a new gem replaces the old one.
                                        if (attributeEnabled[currentItemIndex][itemRow]) {
                                            enhanceItem = currentItemIndex;
                                            if (SkillData.hasGem(currentItemIndex, itemRow)) {
                                                bossPhase = 0;
                                                dropTimer = 7;
                                            } else {
                                                setMode(3);
                                                lastSlot = 1;
                                                dropTimer = 0;
                                                activePanel = 1;
                                                gemIds = null;
                                            }
                                        }
                                        choiceBox.reset(false);
                                        menu.reset(false);
                                        break;
                                    }
                                    if (isActionHeld(65536)) {
                                        choiceBox.reset(false);
                                        menu.reset(false);
                                        dropTimer = 0;
                                        currentItemIndex = 0;
                                        itemRow = 0;
                                        resetScreen();
                                    }
                                    break;
                                }
                                case 4: {
                                    applyTierEffect(GameState.sprites[SkillData.equipIds[0]], SkillData.equipment[0][1] - 1);
                                    if (!drawMessageAndWait("\u5f3a\u5316\u6210\u529f!", 65280)) break;
                                    menu.reset(false);
                                    dropTimer = 1;
                                    resetScreen();
                                    break;
                                }
                                case 5: {
                                    if (!drawMessageAndWait("\u91d1\u5e01\u4e0d\u8db3!", 16711680)) break;
                                    menu.reset(false);
                                    dropTimer = 1;
                                    resetScreen();
                                    // After the message, the shop opens on category 1 when it is
                                    // enabled.
                                    if (Settings.shopEnabled) {
                                        Resources.selectCategory(1);
                                        Shop.open(3);
                                    }
                                    break;
                                }
                                case 6: {
                                    String[] slotNames = {"\u6b66\u5668", "\u94e0\u7532", "\u5934\u76d4"};
                                    if (drawMessageAndWait(new StringBuffer("\u5f3a\u5316").append(slotNames[currentItemIndex])
                                            .append("\u7b49\u7ea7\u5df2\u6ee1!").toString(), 16711680)) {
                                        menu.reset(false);
                                        dropTimer = 1;
                                        resetScreen();
                                    }
                                    break;
                                }
                                case 7: {
                                    int choice = dialog.showTitledDialog("\u66ff\u6362\u65b0\u7684\u5b9d\u77f3\u4f1a\u6467\u6bc1\u4ee5\u524d\u7684\u5b9d\u77f3\u662f\u5426\u7ee7\u7eed\u9576\u5d4c\uff1f",
                                            "\u786e\u5b9a", "\u53d6\u6d88");
                                    if (choice == 1) {
                                        lastSlot = 1;
                                        setMode(3);
                                        activePanel = 1;
                                        gemIds = null;
                                        break;
                                    }
                                    if (choice == 2) {
                                        menu.reset(false);
                                        dropTimer = 3;
                                        bossPhase = 0;
                                        resetScreen();
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        case 3: {
                            drawInlayPanel();
                            break;
                        }
                        case 4: {
                            // Screen mode 4 has only a back key. The back key restores the menu
                            // through resetMenu.
                            if (showTwoButtonPrompt(3, null, "\u8fd4\u56de")) break;
                            int[] bounds = getCenterOffsets();
                            int panelX = bounds[0];
                            int panelY = bounds[1];
                            int panelW = bounds[2];
                            int panelH = bounds[3];
                            ImageDrawer.drawPanel(GameState.graphics, Resources.images[4], panelX + 20, panelY + 32, panelW - 40, panelH / 3 - 20, 0);
                            // copyActor takes leftMenu's position, action and frame before
                            // leftMenu advances, so both draw the same frame on top of each other
                            // this frame.
                            copyActor.frameData[0] = leftMenu.frameData[0];
                            copyActor.frameData[3] = leftMenu.frameData[3];
                            copyActor.posX = leftMenu.posX;
                            copyActor.posY = leftMenu.posY;
                            copyActor.action = leftMenu.action;
                            copyActor.frameIndex = leftMenu.frameIndex;
                            copyActor.frame = copyActor.sprite.getFrame(copyActor.action, copyActor.frameIndex);
                            leftMenu.sprite.draw(panelX + panelW / 2, panelY + 90 - 5 + 20, leftMenu.frameData[0], leftMenu.frameData[1], leftMenu.frame);
                            copyActor.sprite.draw(panelX + panelW / 2, panelY + 90 - 5 + 20, copyActor.frameData[0], copyActor.frameData[1],
                                    copyActor.frame);
                            leftMenu.update(false);
                            ImageDrawer.drawImage(GameState.graphics, Resources.images[28], panelX + panelW / 2, panelY + 32 + panelH / 3 - 20, 0);
                            ImageDrawer.drawPanel(GameState.graphics, Resources.images[1], panelX + 9,
                                    panelY + 32 + panelH / 3 + Resources.images[28].getHeight() - 20, panelW - 18, panelH / 3 + 20, 0);
                            int textY = panelY + 32 + panelH / 3 + Resources.images[28].getHeight() + 10 - 20;
                            // The description text is drawn inside the lower panel, inset 8 px
                            // from its 9 px margin on each side.
                            drawTextPanel(Resources.images[7], panelImages[0], 0, -1, panelX + 9 + 8, textY, panelW - 18 - 16, panelH / 3 + 20, 0);
                            if (isActionHeld(65536)) {
                                resetMenu();
                            }
                            break;
                        }
                        case 5: {
                            updateMainMenu();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case 18: {
                    drawSaveMenu();
                    break;
                }
                case 19: {
                    SkillData.update();
                    ChapterState.update();
                    MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                    dialog.update();
                    if (Settings.showHint) {
                        GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
                        // A 134 × 28 black box with a 130 × 24 fill inset by 2 px, which leaves a
                        // 2 px border. Positions are in world pixels, so the camera offset is
                        // subtracted.
                        GfxUtil.fillRect(GameState.graphics, 475 - GameState.cameraX, 43 - GameState.cameraY, 134, 28, 0);
                        GfxUtil.fillRect(GameState.graphics, 477 - GameState.cameraX, 45 - GameState.cameraY, 130, 24, 15592398);
                        TextRenderer.drawOutlined(GameState.graphics, "\u4ece\u8fd9\u91cc\u5f00\u59cb\uff01", 482 - GameState.cameraX,
                                47 - GameState.cameraY, 0, 16777215, 0);
                    }
                    // Cross-hair through the selected point
                    ImageDrawer.fillRect(GameState.graphics, 0, pointCoords[selectedPoint][1] - GameState.cameraY, screenWidth, 1, 12975929);
                    // Two 1 px lines through the selected point form the cross-hair.
                    ImageDrawer.fillRect(GameState.graphics, pointCoords[selectedPoint][0] - GameState.cameraX, 0, 1, screenHeight, 12975929);
                    config.draw();
                    drawMenu(attackPressed);
                    drawSkillSelect();
                    drawPopupTexts2();
                    drawTransition();
                    if (GameState.levelComplete) {
                        openResultScreen();
                        break;
                    }
                    if (battleFlag) {
                        drawerState();
                        break;
                    }
                    if (dialogActive) {
                        dialogResult = dialog.showTitledDialog(dialogMessage, "\u662f", "\u5426");
                        if (dialogResult == 0) break;
                        dialogActive = false;
                        break;
                    }
                    config.update(true);
                    int promptY = screenHeight - 50;
                    // Once the camera reaches the lowest position, the prompt moves from the
                    // bottom of the screen to y = 25.
                    if (GameState.cameraY >= DialogPanel.maxCameraY) {
                        promptY = 25;
                    }
                    setCountdown(0, promptY);
                    ChapterState.draw();
                    // Sprite positions have 8 fractional bits. For example, a point x of 100
                    // becomes 25600.
                    GameState.sprites[0].posX = pointCoords[selectedPoint][0] << 8;
                    GameState.sprites[0].posY = pointCoords[selectedPoint][1] << 8;
                    // selectedPoint stays within 0 to pointCoords.length - 1. 4112 moves to the
                    // previous point and 8256 to the next.
                    if (isActionHeld(4112)) {
                        if (selectedPoint > 0) {
                            --selectedPoint;
                        } else {
                            selectedPoint = 0;
                        }
                    } else if (isActionHeld(8256)) {
                        if (selectedPoint < pointCoords.length - 1) {
                            ++selectedPoint;
                        } else {
                            selectedPoint = pointCoords.length - 1;
                        }
                    }
                    if (isActionHeld(65536)) {
                        attackTick = 0;
                        attackPressed = false;
                        resetMenu();
                        break;
                    }
                    // 32768 opens the shop only on platforms 1 to 4.
                    if (isActionHeld(32768)) {
                        switch (GameState.platform) {
                            case 1:
                            case 2:
                            case 3:
                            case 4: {
                                Resources.selectCategory(1);
                                Resources.selectItem(3);
                                Shop.open(true);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    break;
                }
                case 21: {
                    updateBonusScreen();
                    break;
                }
                case 22: {
                    updateExitDialog();
                    break;
                }
                case 23: {
                    GfxUtil.clear(GameState.graphics, 0);
                    GfxUtil.resetClip(GameState.graphics, 0, 0, screenWidth, screenHeight);
                    TextRenderer.drawOutlined(GameState.graphics, "\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", -1, screenHeight >> 1, 16777215,
                            0, 0);
                    TextRenderer.drawSoftKeys(GameState.graphics, "\u662f", "\u5426");
                    // Either answer drops the pause background and asks for garbage collection
                    // before leaving.
                    if (isActionHeld(32768)) {
                        leaveGame(0);
                        loadSplashScreens();
                        pauseBackground = null;
                        System.gc();
                        break;
                    }
                    // Declining returns to screen 17 with music track 6 and the frame counter
                    // zeroed.
                    if (isActionHeld(65536)) {
                        GameState.playerLives = 0;
                        setMusicTrack(6);
                        GameState.screenId = 17;
                        pauseBackground = null;
                        System.gc();
                    }
                    break;
                }
                case 24: {
                    menuHandler.draw();
                    break;
                }
                case 25: {
                    MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                    config.draw();
                    Graphics failGraphics = GameState.graphics;
                    int textY = screenHeight >> 1;
                    String failText = "\u6e38\u620f\u5931\u8d25";
                    int textX = (screenWidth - TextUtil.stringWidth(failText)) / 2;
                    failGraphics.setFont(TextUtil.getFont());
                    failGraphics.setClip(0, 0, screenWidth, screenHeight);
                    // White outline, then the black text on top
                    failGraphics.setColor(16777215);
                    TextUtil.drawString(failGraphics, failText, textX + 1, textY, 20);
                    TextUtil.drawString(failGraphics, failText, textX - 1, textY, 20);
                    TextUtil.drawString(failGraphics, failText, textX, textY + 1, 20);
                    TextUtil.drawString(failGraphics, failText, textX, textY - 1, 20);
                    failGraphics.setColor(0);
                    TextUtil.drawString(failGraphics, failText, textX, textY, 20);
                    updateGameplay();
                    TextRenderer.drawSoftKeys(GameState.graphics, "\u9000\u51fa", "\u7ee7\u7eed\u6e38\u620f");
                    // Continuing reloads the current level's save slot when checkSlot accepts it.
                    // Otherwise it refills HP and MP and keeps the current state. Both paths
                    // restart through screen 2.
                    if (isActionHeld(65536)) {
                        pageOffset = 0;
                        if (Settings.checkSlot(currentLevel)) {
                            isEnabledFlag(false);
                            Settings.loadSlot(currentLevel);
                            GameState.screenId = 2;
                            break;
                        }
                        isEnabledFlag(true);
                        SkillData.setMp(0, SkillData.getMaxMp(0));
                        SkillData.setHp(0, SkillData.getMaxHp(0));
                        GameState.screenId = 2;
                        break;
                    }
                    // 32768 abandons the run and returns to the splash screens.
                    if (isActionHeld(32768)) {
                        loadSplashScreens();
                    }
                    break;
                }
                case 26: {
                    drawSkillScreen();
                    break;
                }
                case 27: {
                    updateRewardScreen();
                    break;
                }
                case 28: {
                    drawExitConfirm();
                    break;
                }
                case 29: {
                    updateSaveSlots();
                    break;
                }
                case 86: {
                    hudPanel.draw();
                    break;
                }
                default: {
                    break;
                }
            }
            // Every screen funnels here: flush the frame, drop key repeat and release the
            // Graphics.
            GfxUtil.flush(GameState.graphics);
            if (GameState.keyRepeat != 0) {
                GameState.menuScore = 0;
            }
            GameState.keyRepeat = 0;
            GameState.graphics = null;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
