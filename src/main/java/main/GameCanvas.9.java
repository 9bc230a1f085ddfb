package main;

import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.TextUtil;
import unnamed.TextRenderer;
import unnamed.GameStateReset;
import unnamed.MusicPlayer;
import unnamed.ImageLoader;
import unnamed.SceneManager;
import unnamed.TouchWheel;
import unnamed.SkillData;
import unnamed.ImageDrawer;
import unnamed.GfxUtil;

public final class GameCanvas extends GameState
{
    public static int screenWidth;
    public static int screenHeight;
    public static HudPanel currentView;
    public static MusicPlayer soundPlayer;
    public static TextRenderer menu;
    private static Image[] splashImages;
    static int frameCounter;
    public static int frameCount;
    public static boolean isNewGame;
    public static Image[] dialogImages;
    private int pageOffset;
    private static int[][] drops;
    static String statusText;
    private static int cooldown;
    public static int selectedPoint;
    static boolean battleFlag;
    public static boolean[] flags3;
    public static int[] counters;
    public static boolean[][] flagGrid;
    private static int itemRow;
    private static int lastSlot;
    public static int currency;
    private static int energyItemCount;
    private static Image[] buttonImages;
    public static boolean confirmed;
    private boolean resetPending;
    private static byte nextScene;
    private static int dialogTop;
    public static Image[] uiImages;
    private static SpriteAnimator comboButtons;
    private static int[][] popupSlots;
    private static String[] popupTexts;
    private static int lastPopupIndex;
    static boolean healthWarned;
    static int healthCooldown;
    private static Image[] menuImages;
    private static Image[] menuGrayImages;
    private static int[][] menuButtons;
    static boolean busy;
    private int exitStep;
    private Image backgroundImage;
    private static int dialogIndex;
    private static int dialogLine;
    private static int dialogType;
    private static String[] dialogLines;
    private SpriteAnimator dialogBubbleView;
    private boolean isBubbleReady;
    private String speakerName;
    private String dialogText;
    private byte speakerSide;
    private static Vector messageList;
    private static int maxSlots2;

    private static void drawPopupTexts()
    {
        // Does nothing until popupTexts is allocated.
        if (popupTexts == null)
        {
            return;
        }

        GameState.graphics.setFont(TextUtil.getFont());
        GfxUtil.resetClip(GameState.graphics);

        // Slot column 0 is the active flag, column 1 the vertical position and column 2 the width
        // given to addPopupText2.
        for (int i = 0; i < popupSlots.length; ++i)
        {
            if (popupSlots[i][0] == 1)
            {
                ImageDrawer.drawText(GameState.graphics, popupTexts[i], screenWidth, popupSlots[i][1], popupSlots[i][2], 0, 40);
                // Popups rise 2 pixels per frame and the slot is freed once above screenHeight -
                // 50. From screenHeight that takes 26 frames.
                popupSlots[i][1] -= 2;

                if (popupSlots[i][1] < screenHeight - 50)
                {
                    popupSlots[i][0] = 0;
                }
            }
        }
    }

    public static void addPopupText2(final String text, final int width)
    {
        for (int i = 0; i < popupSlots.length; ++i)
        {
            if (popupSlots[i][0] == 0)
            {
                popupTexts[i] = text;
                popupSlots[i][0] = 1;
                popupSlots[i][1] = screenHeight;
                popupSlots[i][2] = width;

                // keep a gap of at least 20 pixels below the previous popup
                if (screenHeight - popupSlots[lastPopupIndex][1] <= 20)
                {
                    // Example: screenHeight 320 and previous popup at 310 gives a gap of 10. The
                    // new popup starts at 320 + 20 - 10 = 330, which is 20 below it.
                    popupSlots[i][1] = screenHeight + 20 - (screenHeight - popupSlots[lastPopupIndex][1]);
                }

                lastPopupIndex = i;
                return;
            }
        }
    }

    private void drawMenuButtons2()
    {
        // Row layout: [0] button id used by the switches below, [1] x, [2] y, [3] width, [4]
        // height. Column 5 is not read here.
        int[][] defaultButtons = {{1, 0, 0, 0, 0, 0}, {1, 115, 310, 0, 0, 0}, {3, 0, 0, 0, 0, 1}, {7, 0, 0, 0, 0, 2}, {9, 430, 310, 0, 0, 3}, {0, -80, -210, 0, 0, 2}, {11, -160, -120, 0, 0, 3}};
        int[][] tmp = defaultButtons;
        int i;
        int j;

        // The table is built only once; later frames reuse it, and rows 1 to 4 are repositioned
        // every frame.
        if (menuButtons == null)
        {
            // negative positions are measured from the right and bottom edges
            for (i = 0; i < tmp.length; ++i)
            {
                if (tmp[i][1] < 0)
                {
                    tmp[i][1] = screenWidth + tmp[i][1];
                }

                if (tmp[i][2] < 0)
                {
                    tmp[i][2] = screenHeight + tmp[i][2];
                }
            }

            menuButtons = tmp;
        }

        int[] indices = new int[] {7, 3, 4, 1, 2, 0, 5};

        // Row 0 is never drawn, but the touch loop below still tests it.
        for (i = 1; i < menuButtons.length; ++i)
        {
            if (i < 5)
            {
                // Rows 1 to 4 sit in a bottom row spaced by image width + 30. Example: width 480
                // and image width 60 give x = 60, 150, 240, 330.
                menuButtons[i][1] = screenWidth / 2 - (menuImages[2].getWidth() + 30) * (2 - i + 1);
                menuButtons[i][2] = screenHeight - menuImages[2].getHeight();
                menuButtons[i][3] = menuImages[2].getWidth();
                menuButtons[i][4] = menuImages[2].getHeight();
            }
            else
            {
                menuButtons[i][3] = menuImages[i].getWidth();
                menuButtons[i][4] = menuImages[i].getHeight();
            }

            // The rows 2 and 3 images switch to the gray versions while currency or
            // energyItemCount is zero.
            if (i == 2 || i == 3)
            {
                if (currency > 0)
                {
                    GfxUtil.drawImage(GameState.graphics, menuImages[2], menuButtons[2][1] + 15, menuButtons[2][2]);
                }
                else
                {
                    GfxUtil.drawImage(GameState.graphics, menuGrayImages[0], menuButtons[2][1] + 15, menuButtons[2][2]);
                }

                if (energyItemCount > 0)
                {
                    GfxUtil.drawImage(GameState.graphics, menuImages[3], menuButtons[3][1] + 15, menuButtons[3][2]);
                }
                else
                {
                    GfxUtil.drawImage(GameState.graphics, menuGrayImages[1], menuButtons[3][1] + 15, menuButtons[3][2]);
                }
            }
            else
            {
                GfxUtil.drawImage(GameState.graphics, menuImages[i], menuButtons[i][1], menuButtons[i][2]);
            }
        }

        // Tapping button 6 starts action 12 on sprite 0, but only while its current action is not
        // negative.
        if (GameState.sprites[0].getAction() >= 0 && TouchWheel.isTapped(menuButtons[6][1], menuButtons[6][2], menuButtons[6][3], menuButtons[6][4]))
        {
            GameState.sprites[0].setAction(0, 12);
            GameState.sprites[0].setDelay(GameState.sprites[0].frameDelays[0]);
        }

        if (menuButtons != null)
        {
            for (i = 0; i < menuButtons.length; ++i)
            {
                if (TouchWheel.isPressed(menuButtons[i][1], menuButtons[i][2], menuButtons[i][3], menuButtons[i][4]))
                {
                    // While any key is held, press handling stops for all remaining buttons this
                    // frame.
                    if (GameState.keyHeld > 0)
                    {
                        return;
                    }

                    int o = 0;

                    // Button id maps to a key code and then to action bits. Id 8 and unknown ids
                    // give code 0.
                    switch (menuButtons[i][0])
                    {
                    case 0:
                        o = 48;
                        break;

                    case 1:
                        o = 55;
                        break;

                    case 2:
                        o = 50;
                        break;

                    case 3:
                        o = 42;
                        break;

                    case 4:
                        o = 52;
                        break;

                    case 5:
                        o = 53;
                        break;

                    case 6:
                        o = 54;
                        break;

                    case 7:
                        o = 35;
                        break;

                    case 8:
                    default:
                        break;

                    case 9:
                        o = 57;
                        break;

                    case 10:
                        o = 42;
                    }

                    GameState.menuScore = mapKeyToAction(o);
                }
                else if (TouchWheel.isTapped(menuButtons[i][1], menuButtons[i][2], menuButtons[i][3], menuButtons[i][4]))
                {
                    j = 0;

                    switch (menuButtons[i][0])
                    {
                    case 0:
                        j = 42;
                        break;

                    case 1:
                        j = 42;
                        break;

                    case 2:
                        j = 42;
                        break;

                    case 3:
                        j = 42;
                        break;

                    case 4:
                        j = 42;
                        break;

                    case 5:
                        j = 42;
                        break;

                    case 6:
                        j = 42;
                        break;

                    case 7:
                        j = 42;
                        break;

                    case 8:
                    default:
                        break;

                    case 9:
                        j = 42;
                        break;

                    case 10:
                        j = 42;
                    }

                    j = mapKeyToAction(j);

                    // If the bit was already in lastKey it is cleared from menuScore; otherwise it
                    // is added to keyRepeat.
                    if ((GameState.lastKey & j) != 0)
                    {
                        GameState.menuScore &= ~j;
                    }
                    else
                    {
                        GameState.keyRepeat |= j;
                    }
                }
            }
        }
    }

    private void initObjectSlots()
    {
        // 90 slots are allocated up front, and each slot's index equals its array position.
        GameState.animations = new AnimationState[90];

        for (int i = 0; i < 90; ++i)
        {
            AnimationState state = new AnimationState();
            GameState.animations[i] = state;
            GameState.animations[i].index = i;
        }
    }

    private static void drawSplashBackground()
    {
        if (splashImages[1] != null)
        {
            ImageDrawer.drawImage(GameState.graphics, splashImages[1], 0, 0, 0);
        }
    }

    private static String[] getMenuItems()
    {
        String[] items = {"\u5f00\u59cb\u6e38\u620f", "QQ\u6e38\u620f\u4e2d\u5fc3", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
        return items;
    }

    private static void drawAdPage()
    {
        GfxUtil.clearScreen(GameState.graphics, 0);
        TextRenderer.drawLine(GameState.graphics, "\u8bf7\u767b\u9646\u7f51\u5740\uff1ahttp://g.3g.qq.com/g/s?ai", 5, 20, 16777215, 0, 0);
        TextRenderer.drawLine(GameState.graphics, "d=g_cp_adverseries=SERIES_ID", 5, 20 + TextUtil.getLineHeight() + 5, 16777215, 0, 0);
        TextRenderer.drawSoftKeys(GameState.graphics, (String)null, "\u8fd4\u56de");

        // Bit 65536 returns to screen 5 and clears the menu's finished state.
        if (isActionHeld(65536))
        {
            GameState.screenId = 5;
            menu.setFinished(false);
        }
    }

    private void drawExitConfirm()
    {
        GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect(0, 0, screenWidth, screenHeight);
        TextRenderer.drawLine(GameState.graphics, "\u786e\u8ba4\u9000\u51fa\uff1f", -1, screenHeight >> 1, 16777215, 0, 0);
        TextRenderer.drawSoftKeys(GameState.graphics, "\u662f", "\u5426");

        // Bit 32768 and bit 65536 belong to the two soft keys drawn above, in that order.
        if (isActionHeld(32768))
        {
            exitStep = 0;
            GameState.screenId = 0;
        }
        else if (isActionHeld(65536))
        {
            // resetPending chooses between going back to screen 5 and going to screen 9 with lives
            // cleared.
            if (!resetPending)
            {
                GameState.screenId = 5;
            }
            else
            {
                GameState.playerLives = 0;
                GameState.screenId = 9;
            }

            exitStep = 0;
            // Dropping the image reference before gc lets the background's memory be reclaimed.
            backgroundImage = null;
            System.gc();
        }
    }

    private void updateExitDialog()
    {
        switch (exitStep)
        {
        case 0:
            // The background loads on the first frame and is drawn from the next. If loading
            // fails, every frame retries and nothing is drawn.
            if (backgroundImage == null)
            {
                try
                {
                    backgroundImage = Image.createImage("/gjlogo/exit_bg.png");
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                GameState.graphics.drawImage(backgroundImage, 0, 0, 0);
                TextRenderer.drawLine(GameState.graphics, "\u786e\u8ba4\u9000\u51fa\uff1f", -1, screenHeight >> 1, 16777215, 0, 0);
                TextRenderer.drawSoftKeys(GameState.graphics, "\u662f", "\u5426");

                if (isActionHeld(32768))
                {
                    exitStep = 1;
                }
                else if (isActionHeld(65536))
                {
                    if (!resetPending)
                    {
                        GameState.screenId = 5;
                    }
                    else
                    {
                        GameState.playerLives = 0;
                        GameState.screenId = 9;
                    }

                    exitStep = 0;
                    backgroundImage = null;
                    System.gc();
                }
            }

            break;

        case 1:
            if (backgroundImage == null)
            {
                try
                {
                    backgroundImage = Image.createImage("/gjlogo/exit_bg.png");
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
            else
            {
                GameState.graphics.drawImage(backgroundImage, 0, 0, 20);
                TextRenderer.drawLine(GameState.graphics, "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", -1, (screenHeight - TextUtil.getLineHeight() >> 1) - TextUtil.getLineHeight(), 16777215, 0, 0);
                TextRenderer.drawLine(GameState.graphics, "\u5c3d\u5728\u6e38\u620f\u9891\u9053", -1, screenHeight - TextUtil.getLineHeight() >> 1, 16777215, 0, 0);
                TextRenderer.drawLine(GameState.graphics, "wap.games.example", -1, (screenHeight - TextUtil.getLineHeight() >> 1) + TextUtil.getLineHeight(), 16777215, 0, 0);
                TextRenderer.drawSoftKeys(GameState.graphics, "\u786e\u5b9a", "\u9000\u51fa");

                if (isActionHeld(32768))
                {
                    try
                    {
                        MIDlet midlet = (MIDlet) cMIDlet.midlet;
                        midlet.platformRequest("http://portal.example/go/game");
                    }
                    catch (Exception e2) {}

                    GameState.screenId = 0;
                }
                else if (isActionHeld(65536))
                {
                    GameState.screenId = 0;
                }
            }

            break;

        default:
            break;
        }
    }

    private static void openWebPage()
    {
        String[] urls = {"", "http://portal.example/go/game", "", "http://g.uc.cn", "http://wapgame.189.cn"};

        try
        {
            MIDlet midlet = (MIDlet) cMIDlet.midlet;
            // platform indexes the URL table, so it must be 0 to 4. An out-of-range index throws,
            // and the catch swallows it.
            midlet.platformRequest(urls[GameState.platform]);
        }
        catch (Exception e) {}

        GameState.screenId = 0;
    }

    private static void setNextScene(final int scene)
    {
        GameState.playerLives = 0;
        // The scene is stored as a byte, so values above 127 wrap to negative.
        nextScene = (byte)scene;
        GameState.screenId = 11;
    }

    private void loadSplashScreens()
    {
        comboButtons = null;
        buttonImages = null;
        cooldown = 0;
        menu.setFinished(false);
        releaseImages(true);

        // Only indices 1 to 5 are filled, so splashImages needs a length of at least 6.
        for (int i = 1; i <= 5; ++i)
        {
            splashImages[i] = ImageLoader.loadImage("/UI/splash" + i + ".png");
        }

        // Object slots are rebuilt after releaseImages and before screen 5 is shown.
        initObjectSlots();
        GameState.playerLives = 0;
        GameState.difficulty = 1;
        resetPending = false;
        pageOffset = 0;
        GameState.screenId = 5;
        SceneManager.init();
    }

    final void resetGame(boolean flag)
    {
        SkillData.reset();
        GameStateReset.reset();

        for (int i = 0; i < counters.length; ++i)
        {
            counters[i] = 0;
        }

        // The grid is created 3 by 3 only the first time. Later resets keep its shape, with column
        // 0 true and the rest false.
        if (flagGrid == null)
        {
            flagGrid = new boolean[3][3];
        }

        for (int i = 0; i < flagGrid.length; ++i)
        {
            for (int j = 0; j < flagGrid[i].length; ++j)
            {
                if (j == 0)
                {
                    flagGrid[i][j] = true;
                }
                else
                {
                    flagGrid[i][j] = false;
                }
            }
        }

        for (int i = 0; i < SkillData.levels.length; ++i)
        {
            SkillData.levels[i] = 0;
        }

        lastSlot = -1;
        itemRow = 0;
        // flags3 has one entry more than there are tabs. The loop starts at 1, so entry 0 stays
        // false and entries 1, 4 and 5 are set true.
        flags3 = new boolean[getTabNames().length + 1];

        for (int i = 1; i < flags3.length; ++i)
        {
            switch (i)
            {
            case 0:
            case 1:
            case 4:
            case 5:
                flags3[i] = true;
                break;

            default:
                flags3[i] = false;
            }
        }

        confirmed = false;
        GameState.bossAlive = false;
        GameState.levelComplete = false;
        battleFlag = false;
        pageOffset = 0;
        Stage.resetRequested = true;
        Cache.clear();
        Cache.data = null;
        drops = null;
        selectedPoint = 0;

        // Only a new game sets isNewGame and progress 3801; the same flag is passed on to
        // Settings.reset last.
        if (flag)
        {
            isNewGame = true;
            GameState.progress = 3801;
        }

        Settings.reset(flag);
    }

    public static void startDialog(final int index, final int dlgType)
    {
        // levelComplete doubles as the "dialog open" flag, so a second call while a dialog is
        // showing is ignored.
        if (GameState.levelComplete)
        {
            return;
        }

        dialogType = dlgType;
        dialogLine = 0;
        dialogIndex = index;
        GameState.levelComplete = true;
        menu.setFinished(false);
        String[][] dialogPrevData;

        // The units digit picks where the lines come from; drawDialog uses the tens digit for the
        // layout. For example, type 10 loads from file and draws full-screen text.
        switch (dialogType % 10)
        {
        case 0:
            if ((dialogLines = ImageLoader.loadLines("/dalog_data/" + dialogIndex + ".t")) == null)
            {
                dialogLines = (dialogPrevData = new String[0][])[dialogIndex];
            }

            break;

        default:
            break;
        }
    }

    private void drawDialog()
    {
        if (!GameState.levelComplete)
        {
            return;
        }
        else
        {
            int textHeight = 60;
            int textColor = 15597476;
            int y = dialogTop;
            int textBoxWidth = screenWidth - 30;
            int textBoxHeight = 60;

            if (dialogType / 10 == 0)
            {
                // Parsing runs once per line; advancing to the next line resets isBubbleReady so
                // the next line gets parsed.
                if (!isBubbleReady)
                {
                    String tag = "";
                    speakerName = "";
                    int col2 = 0;
                    int cnt = 0;

                    // the speaker's name runs up to the full-width colon
                    do
                    {
                        if (dialogLines[dialogLine].charAt(cnt) != '\uff1a')
                        {
                            speakerName += dialogLines[dialogLine].charAt(cnt);
                        }

                        tag = tag + dialogLines[dialogLine].charAt(cnt);
                    }
                    while (dialogLines[dialogLine].charAt(cnt++) != '\uff1a' && cnt < dialogLines[dialogLine].length());

                    int k2;

                    for (k2 = 0; k2 < dialogLines[dialogLine].length() && dialogLines[dialogLine].charAt(k2) != '<'; ++k2) {}

                    // the portrait number is written between < and >
                    String tag2 = "";
                    int j;

                    for (j = k2 + 1; j < dialogLines[dialogLine].length() && dialogLines[dialogLine].charAt(j) != '>'; ++j)
                    {
                        tag2 += dialogLines[dialogLine].charAt(j);
                    }

                    if (tag2 != "")
                    {
                        // The number between < and > picks the portrait frame passed to setup.
                        col2 = Integer.parseInt(tag2);
                    }

                    dialogText = "";
                    boolean colon = false;
                    boolean flag = false;

                    // Text is collected only after the colon and outside <...>. The index jumps
                    // past the colon and the closing '>' so neither character is copied.
                    for (j = 0; j < dialogLines[dialogLine].length(); ++j)
                    {
                        if (dialogLines[dialogLine].charAt(j) == '\uff1a')
                        {
                            colon = true;
                            flag = true;
                            ++j;
                        }
                        else if (!flag)
                        {
                            tag2 = tag2 + dialogLines[dialogLine].charAt(j);
                        }

                        // the spoken text follows the colon and skips the <...> tag
                        if (dialogLines[dialogLine].charAt(j) == '<')
                        {
                            colon = false;
                        }
                        else if (dialogLines[dialogLine].charAt(j) == '>')
                        {
                            colon = true;
                            ++j;
                        }

                        if (colon)
                        {
                            dialogText += dialogLines[dialogLine].charAt(j);
                        }
                    }

                    isBubbleReady = true;
                    speakerSide = 2;
                    dialogBubbleView = new SpriteAnimator();

                    // Only these four tags set up a portrait. Any other speaker leaves
                    // isBubbleReady false, so the line is parsed again every frame and no portrait
                    // is drawn.
                    if (tag.equals("\u7098\u5357\uff1a"))
                    {
                        speakerSide = 0;
                        dialogBubbleView.setup(1, col2, speakerSide == 2);
                    }
                    else if (tag.equals("\u7f8e\u771f\uff1a"))
                    {
                        speakerSide = 2;
                        dialogBubbleView.setup(2, col2, speakerSide == 2);
                    }
                    else if (tag.equals("\u5c0f\u4e11\u7687\uff1a"))
                    {
                        speakerSide = 2;
                        dialogBubbleView.setup(3, col2, speakerSide == 2);
                    }
                    else if (tag.equals("\u5f71\u754c\u738b\uff1a"))
                    {
                        speakerSide = 2;
                        dialogBubbleView.setup(4, col2, speakerSide == 2);
                    }
                    else
                    {
                        isBubbleReady = false;
                    }
                }

                if (isBubbleReady)
                {
                    dialogBubbleView.draw(0, textHeight);
                }

                drawTransition();
                ImageDrawer.drawRegion(GameState.graphics, dialogImages[0], 0, screenHeight - textHeight, screenWidth, textHeight, 0);
                GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
                menu.drawWrapped(GameState.graphics, dialogText, textColor, screenWidth - textBoxWidth >> 1, screenHeight - textHeight + 5, textBoxWidth, textBoxHeight);

                // Side 0 puts the name box at the right edge with a right anchor. Any other side
                // puts it at the left. The box width is the name length times the char width plus
                // 24.
                if (speakerSide == 0)
                {
                    ImageDrawer.drawRegion(GameState.graphics, dialogImages[3], screenWidth - (speakerName.length() * TextUtil.getCharWidth() + 24), screenHeight - textHeight - dialogImages[3].getHeight(), speakerName.length() * TextUtil.getCharWidth() + 24, dialogImages[3].getHeight(), 0);
                    TextUtil.setClip(GameState.graphics, 0, 0, screenWidth, screenHeight);
                    TextUtil.setColor(GameState.graphics, 16777215);
                    TextUtil.drawString(GameState.graphics, speakerName, screenWidth - 11, screenHeight - textHeight - TextUtil.getFontHeight() - 4, 24);
                }
                else
                {
                    ImageDrawer.drawRegion(GameState.graphics, dialogImages[3], 0, screenHeight - textHeight - dialogImages[3].getHeight(), speakerName.length() * TextUtil.getCharWidth() + 24, dialogImages[3].getHeight(), 0);
                    TextUtil.setClip(GameState.graphics, 0, 0, screenWidth, screenHeight);
                    TextUtil.setColor(GameState.graphics, 16777215);
                    TextUtil.drawString(GameState.graphics, speakerName, 13, screenHeight - textHeight - TextUtil.getFontHeight() - 4, 20);
                }
            }
            else if (dialogType / 10 == 1)
            {
                GfxUtil.clearScreen(GameState.graphics, 0);
                menu.drawWrapped(GameState.graphics, dialogText, 16777215, screenWidth - textBoxWidth >> 1, y - (TextUtil.getFontHeight() << 1) >> 1, textBoxWidth, TextUtil.getFontHeight() << 1);
            }

            // Advances only when the text renderer reports the current line finished; the key mask
            // 49184 or a tap anywhere on screen counts. After the last line the dialog flag
            // clears, so startDialog can open a new one.
            if ((isActionHeld(49184) || TouchWheel.isTapped(0, 0, screenWidth, screenHeight)) && menu.isFinished())
            {
                menu.setFinished(false);
                ++dialogLine;
                isBubbleReady = false;
                System.gc();

                if (dialogLine >= dialogLines.length)
                {
                    dialogLine = 0;
                    GameState.levelComplete = false;
                    dialogLines = null;
                }
            }

            return;
        }
    }

    /**
     * xa is a position in messageList, not a sprite index. After removal every remaining sprite is
     * renumbered so its slotIndex equals its list position.
     */
    public static void removeSlot(final int xa)
    {
        BossState sprite = GameState.sprites[getSlotIndex(xa)];
        sprite.slotIndex = -1;
        messageList.removeElementAt(xa);

        for (int i = 0; i < messageList.size(); ++i)
        {
            sprite = GameState.sprites[getSlotIndex(i)];
            sprite.slotIndex = i;
        }
    }

    private static int getSlotIndex(final int n)
    {
        return ((SlotEntry)messageList.elementAt(n)).slot;
    }

    public static boolean isSlotsFull()
    {
        if (messageList.size() >= maxSlots2)
        {
            return true;
        }

        return false;
    }

    public static void addSlot(final int n)
    {
        BossState sprite;

        // Sprite types 37, 38, 43 and 45 never get a slot. slotIndex is set to the size before
        // adding, so it matches the new entry's position.
        if (!isSlotsFull() && (sprite = GameState.sprites[n]).type != 37 && sprite.type != 38 && sprite.type != 43 && sprite.type != 45)
        {
            sprite.slotIndex = messageList.size();
            SlotEntry slotObj = new SlotEntry(cMIDlet.display, n);
            messageList.addElement(slotObj);
        }
    }
}
