package main;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.TextUtil;
import unnamed.TextRenderer;
import unnamed.GameStateReset;
import unnamed.MusicPlayer;
import unnamed.ImageLoader;
import unnamed.BackgroundLoader;
import unnamed.EffectLayer;
import unnamed.GameInfo;
import unnamed.ImageDrawer;
import unnamed.MapRenderer;
import unnamed.Resources;
import unnamed.SceneManager;
import unnamed.SkillData;
import unnamed.TouchWheel;
import unnamed.ItemInfo;
import unnamed.EffectPool;
import unnamed.QuestManager;
import unnamed.SceneTable;
import unnamed.RandomUtil;
import java.io.IOException;
import javax.microedition.midlet.MIDlet;
import unnamed.ActorLog;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import unnamed.SoundPlayer;

/**
 * The frame loop: render draws one frame and dispatches on GameState.screenId. Most state is
 * static and shared with other screens through GameState.
 */
public final class GameCanvas extends GameState {
    /* fields */
    public static boolean[] classUnlocked;
    public static int screenWidth;
    public static int screenHeight;
    private static ScoreUploadScreen scoreUploadScreen;
    public static HudPanel currentView;
    public static MusicPlayer soundPlayer;
    public static DialogPanel actorLayer;
    public static DialogBox dialog;
    public static TextRenderer textBox;
    static Image[] hitNumberImages;
    private static Image[] splashImages;
    private static Image boxImage;
    private static Image bottomImage;
    private static Image logoImage;
    private static Image actorImage;
    static int slotMenuStep;
    private static boolean comboActive;
    static boolean comboLocked;
    static int gameDifficulty;
    public static int unlockedDifficulty;
    public static int arrowCount;
    public static int arrowsToHit;
    public static boolean arrowChallengeActive;
    private static SpriteAnimator storyAnim;
    private static int storyTextId;
    private static boolean storyOverlayVisible;
    private static int countdownTicks;
    private boolean isDragging = false;
    public static boolean isNewGame;
    public static Image[] dialogImages;
    private static Image itemIcon;
    private int loadStep;
    private int tipIndex = 0;
    private static int listIndex;
    private static Vector popupQueue;
    static Vector floatTexts;
    static int[][] drops;
    static String statusText;
    static boolean messageVisible;
    private static BossState[] actors;
    private static int actorStep;
    private boolean introShown = false;
    private int[][] orbRects = null;
    private int[] orbDrawOrder;
    public static int heroClass;
    private int scrollOffset;
    private static int panelMode;
    private static Image[] skillImages;
    private static boolean scrollPassRunning;
    private static boolean scrollBarShown;
    private static String[] scrollMessages;
    private static int[][] scrollMessageSettings;
    private static int scrollMessageIndex;
    private static int scrollBarLeft;
    private static int scrollBarTop;
    private static int scrollBarX;
    private static int scrollBarY;
    private static int scrollBarHeight;
    private static int scrollTextOffset;
    private static int scrollTextPhase;
    private static int scrollPauseTicks;
    private static int scrollSettingCount;
    public static int selectedPoint;
    /**
     * Each entry is {x, y} in world pixels. selectedPoint indexes it and must stay within its
     * length.
     */
    private static int[][] pointCoords;
    static boolean noticeOpen;
    private static String[] dialogs;
    public static boolean[] menuTabUnlocked;
    private static boolean menuFromBattle;
    private static int systemMenuCursor;
    private static int vSlide;
    private static int menuPhase;
    private static int menuSlide;
    private static int menuTabCursor;
    private static int selectedPanel;
    private static int subIndex;
    public static int activePanel;
    public static int[] learnedSkills;
    public static int[] skillRequiredLevels;
    private static int selectedColumn;
    private static int selectedRow;
    private static boolean[] skillRowLearned;
    private static int[] gemIds;
    private static int currentItemIndex;
    private static int equipmentState;
    private static int enhanceItem;
    private static int verticalMenuCursor;
    private static String[] equipmentNames;
    private static TextRenderer choiceBox;
    public static boolean[][] attributeEnabled;
    private static int itemRow;
    private static int verticalMenuX;
    private static int lastSlot;
    private static int[] selectedIndex;
    private static int materialSlot;
    private static BossState heroPreview;
    private static BossState copyActor;
    private static SpriteAnimator goldIcon;
    private static int statScroll;
    private static int[][] iconRects;
    private static int[] hpPotions;
    private static int[] mpPotions;
    public static int hpPotionCount;
    private static int mpPotionCount;
    private static int gridColumn;
    private static int gridRow;
    /**
     * First visible row of the item grid; gridRow is the cursor row within the visible rows and
     * gridColumn the cursor column.
     */
    private static int gridTopRow;
    // offset of the bobbing cursor arrow
    private static int cursorBob;
    private static boolean cursorBobRising;
    private static int tipScroll;
    private static int tipWidth;
    private static int tipHeight;
    private static int tipTargetWidth;
    private static int tipTargetHeight;
    private static boolean tipMeasured;
    private static int listCursor;
    private static int listRowSpacing;
    public static BattleScreen hitNumbers;
    static int storyTriggerRow;
    private static int[] menuItemWidths;
    private static int[][] gameMenuIcons;
    private static int[][] gameUiIcons;
    private static Image[] buttonImages;
    public static int selectedSlot;
    private static boolean saveMenuFromMainMenu;
    public static boolean saveSuccessPending;
    private int subStep;
    public static boolean confirmed;
    private int loadProgress;
    private boolean gameInProgress;
    private static byte infoPage;
    private static int letterboxHeight;
    private static int letterboxOffset;
    private static boolean letterboxFull;
    private static boolean letterboxDone;
    public static boolean confirmPending;
    public static String confirmText;
    public static boolean scriptFadePending;
    public static int scriptFadeMode;
    public static boolean isLocked;
    public static boolean dialogActive;
    public static String dialogMessage;
    public static int dialogResult;
    private static int bestScore;
    private static int gemCount;
    private static int coinCount;
    private static int keyCount;
    public static Image[] uiImages;
    private static Image[] iconImages;
    private static Image[] frameImages;
    private static Image[] enemyImages;
    private static Image[] hudButtonImages;
    static int[][] skillButtons;
    private static int bounceTimer;
    private static int selectionLock;
    private static BossState activeMonster;
    private static int displayTimer;
    static int bossId;
    private static int blinkTimer;
    static boolean bossBarVisible;
    private static long startTime;
    static int comboCount;
    static boolean comboStartPending;
    public static boolean isLoaded;
    private static boolean digitsDirty;
    public static boolean inBattle;
    private static SpriteAnimator comboOverlay;
    private static SpriteAnimator infoPanel;
    private static SpriteAnimator hundredsDigit;
    private static SpriteAnimator tensDigit;
    private static SpriteAnimator onesDigit;
    private int comboFrameCount;
    private static int[] comboSteps;
    private static int actorIndex;
    public static boolean comboActionLocked;
    /**
     * -1 means no trigger row is waiting for the dialog answer.
     */
    public static int pendingTriggerRow;
    private static SpriteAnimator comboButtons;
    private static long lastComboTime;
    private static long currentTime;
    private static int[][] popupSlots;
    private static String[] popupTexts;
    private static int lastPopupIndex;
    static int hpBlink;
    private static int mpBlink;
    static boolean hpEmptyWarned;
    private static boolean mpEmptyWarned;
    static int hpCooldown;
    private static boolean netBusy;
    private static int mpCooldown;
    private static int menuButtonCount;
    private static Image[] menuImages;
    private static Image[] menuGrayImages;
    private static int[][] menuButtons;
    static boolean busy;
    private int animTick;
    private boolean[] menuItemEnabled;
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
    private static int frameTick;
    private static Vector companionSlots;
    private static int maxCompanions;
    public static World world;
    private static boolean eventRunning;
    public static int menuIndex;
    public static Image[] icons;
    private static Image[] overlayImages;
    static boolean menuOpen;
    public static boolean[] unlocked;
    public static boolean sceneEnded;
    private boolean firstFrame;
    private static int introTimer;
    private static boolean needsLayout;
    private static boolean needsRefresh;
    static int[][] tileData;
    static int regionCount;
    public static boolean shopOpen;
    private static int focusedSprite;
    private static Vector sceneObjects;
    private static boolean quickLoad;
    private static int companionIndex = -1;
    public static Image[] images;
    public static boolean hudFlag;
    public static int frameCount;
    private static int activePanelIndex;
    private static int panelPage;
    private static int rowIndex;
    private static int tick;
    private static Image[] menuPanelImages;
    public static boolean slotPromptShown;

    static {
        // Three flags, and only the first starts true.
        boolean[] initialFlags = new boolean[3];
        initialFlags[0] = true;
        classUnlocked = initialFlags;
        // The screen size must be assigned before the skill buttons further down, because those rows
        // read screenWidth and screenHeight during class initialization.
        screenWidth = 640;
        screenHeight = 360;
        hitNumberImages = new Image[3];
        splashImages = new Image[6];
        comboActive = false;
        comboLocked = false;
        gameDifficulty = 0;
        unlockedDifficulty = 0;
        arrowCount = 0;
        arrowsToHit = 0;
        arrowChallengeActive = false;
        storyTextId = 0;
        storyOverlayVisible = false;
        countdownTicks = 0;
        isNewGame = true;
        listIndex = 0;
        // Initial capacity 1, growing by one element at a time.
        popupQueue = new Vector<>(1, 1);
        floatTexts = new Vector<>(1, 1);
        messageVisible = false;
        actorStep = 0;
        heroClass = 0;
        scrollPassRunning = false;
        scrollBarShown = false;
        scrollMessageIndex = 0;
        scrollBarLeft = 0;
        scrollBarTop = 0;
        scrollBarX = 0;
        scrollBarY = 0;
        scrollBarHeight = 0;
        scrollTextOffset = 0;
        scrollTextPhase = 0;
        scrollPauseTicks = 0;
        scrollSettingCount = 2;
        selectedPoint = 0;
        // Ten x/y pairs.
        pointCoords = new int[][]{{86, 86}, {135, 173}, {201, 267}, {286, 259}, {283, 138}, {345, 74}, {408, 141}, {426, 251},
                {533, 248}, {598, 139}};
        noticeOpen = false;
        dialogs = new String[10];
        menuFromBattle = false;
        String[][] upgradeTexts = {{"\u653b\u51fb", "\u589e\u5f3a\u4e3b\u89d2\u7684\u6218\u6597\u80fd\u529b"},
                {"\u66b4\u51fb", "\u589e\u5f3a\u4e3b\u89d2\u7684\u53cc\u500d\u653b\u51fb"},
                {"\u80fd\u91cf", "\u589e\u5f3a\u4e3b\u89d2\u7684\u9b54\u6cd5\u4e0a\u9650"},
                {"\u751f\u547d", "\u589e\u5f3a\u4e3b\u89d2\u7684\u8840\u91cf\u4e0a\u9650"},
                {"\u9632\u5fa1", "\u589e\u5f3a\u4e3b\u89d2\u7684\u62b5\u6297\u80fd\u529b"}};
        systemMenuCursor = 0;
        vSlide = 0;
        menuPhase = 0;
        menuSlide = 0;
        menuTabCursor = 0;
        selectedPanel = 0;
        subIndex = 0;
        activePanel = 0;
        learnedSkills = new int[10];
        skillRequiredLevels = new int[]{1, 5, 15, 25, 35};
        selectedColumn = 0;
        selectedRow = 0;
        currentItemIndex = 0;
        equipmentState = 0;
        // Starts at -1, which is outside any array index, as do lastSlot and pendingTriggerRow.
        enhanceItem = -1;
        verticalMenuCursor = 0;
        equipmentNames = new String[]{"\u708e\u9f99\u5251", "\u708e\u9f99\u7532", "\u708e\u9f99\u76d4"};
        choiceBox = new TextRenderer();
        itemRow = 0;
        verticalMenuX = 650;
        lastSlot = -1;
        selectedIndex = null;
        materialSlot = 0;
        statScroll = 0;
        // Nine four-value entries. Entries 0-7 take first values 0 or 29 and second values 0, 15,
        // 29 or 45, each with 29 and 15 last. Entry 8 uses 58 (twice 29) as its third value.
        int[][] iconRectTable = new int[9][];
        int[] iconRect0 = new int[4];
        iconRect0[2] = 29;
        iconRect0[3] = 15;
        iconRectTable[0] = iconRect0;
        int[] iconRect1 = new int[4];
        iconRect1[0] = 29;
        iconRect1[2] = 29;
        iconRect1[3] = 15;
        iconRectTable[1] = iconRect1;
        int[] iconRect2 = new int[4];
        iconRect2[1] = 15;
        iconRect2[2] = 29;
        iconRect2[3] = 15;
        iconRectTable[2] = iconRect2;
        iconRectTable[3] = new int[]{29, 15, 29, 15};
        int[] iconRect4 = new int[4];
        iconRect4[1] = 29;
        iconRect4[2] = 29;
        iconRect4[3] = 15;
        iconRectTable[4] = iconRect4;
        iconRectTable[5] = new int[]{29, 29, 29, 15};
        int[] iconRect6 = new int[4];
        iconRect6[1] = 45;
        iconRect6[2] = 29;
        iconRect6[3] = 15;
        iconRectTable[6] = iconRect6;
        iconRectTable[7] = new int[]{29, 45, 29, 15};
        int[] iconRect8 = new int[4];
        iconRect8[1] = 60;
        iconRect8[2] = 58;
        iconRect8[3] = 15;
        iconRectTable[8] = iconRect8;
        iconRects = iconRectTable;
        hpPotions = null;
        mpPotions = null;
        hpPotionCount = 0;
        mpPotionCount = 0;
        gridColumn = 0;
        gridRow = 0;
        gridTopRow = 0;
        int[] stepPattern = new int[32];
        stepPattern[4] = 2;
        stepPattern[9] = 1;
        stepPattern[12] = 2;
        stepPattern[17] = 2;
        stepPattern[20] = 2;
        stepPattern[25] = 3;
        stepPattern[28] = 2;
        cursorBob = 0;
        cursorBobRising = false;
        tipScroll = 0;
        tipWidth = 0;
        tipHeight = 0;
        tipTargetWidth = 0;
        tipTargetHeight = 0;
        tipMeasured = false;
        listCursor = 0;
        listRowSpacing = 0;
        // Rows differ in length. Every element not set explicitly is 0, which includes index 0 of
        // rows 1 to 5. A -1 stays as written.
        int[][] menuIconRows = new int[7][];
        menuIconRows[0] = new int[]{2, 3, 4, -1, 6, 18, 19};
        int[] menuIconRow1 = new int[8];
        menuIconRow1[1] = -1;
        menuIconRow1[2] = 11;
        menuIconRow1[3] = 13;
        menuIconRow1[4] = -1;
        menuIconRow1[5] = 3;
        menuIconRow1[6] = 20;
        menuIconRow1[7] = 12;
        menuIconRows[1] = menuIconRow1;
        int[] menuIconRow2 = new int[16];
        menuIconRow2[1] = 3;
        menuIconRow2[2] = 4;
        menuIconRow2[3] = 7;
        menuIconRow2[4] = 8;
        menuIconRow2[5] = 10;
        menuIconRow2[6] = 11;
        menuIconRow2[7] = 12;
        menuIconRow2[8] = 13;
        menuIconRow2[9] = 14;
        menuIconRow2[10] = 15;
        menuIconRow2[11] = 16;
        menuIconRow2[12] = 17;
        menuIconRow2[13] = 20;
        menuIconRow2[14] = 21;
        menuIconRow2[15] = 22;
        menuIconRows[2] = menuIconRow2;
        int[] menuIconRow3 = new int[16];
        menuIconRow3[1] = 3;
        menuIconRow3[2] = 4;
        menuIconRow3[3] = 7;
        menuIconRow3[4] = 8;
        menuIconRow3[5] = 10;
        menuIconRow3[6] = 11;
        menuIconRow3[7] = 12;
        menuIconRow3[8] = 13;
        menuIconRow3[9] = 14;
        menuIconRow3[10] = 15;
        menuIconRow3[11] = 16;
        menuIconRow3[12] = 17;
        menuIconRow3[13] = 20;
        menuIconRow3[14] = 21;
        menuIconRow3[15] = 22;
        menuIconRows[3] = menuIconRow3;
        int[] menuIconRow4 = new int[9];
        menuIconRow4[1] = 3;
        menuIconRow4[2] = 4;
        menuIconRow4[3] = 20;
        menuIconRow4[4] = 21;
        menuIconRow4[5] = 25;
        menuIconRow4[6] = 26;
        menuIconRow4[7] = 11;
        menuIconRow4[8] = 13;
        menuIconRows[4] = menuIconRow4;
        int[] menuIconRow5 = new int[6];
        menuIconRow5[1] = 7;
        menuIconRow5[2] = 11;
        menuIconRow5[3] = 13;
        menuIconRow5[4] = 15;
        menuIconRow5[5] = 3;
        menuIconRows[5] = menuIconRow5;
        menuIconRows[6] = new int[]{2, 23, 24, 19};
        gameMenuIcons = menuIconRows;
        // Only row 1 holds values ({0, 11}). The other rows are empty, so loops over them do
        // nothing.
        int[][] gameUiIconRows = new int[7][];
        gameUiIconRows[0] = new int[0];
        int[] gameUiIconRow1 = new int[2];
        gameUiIconRow1[1] = 11;
        gameUiIconRows[1] = gameUiIconRow1;
        gameUiIconRows[2] = new int[0];
        gameUiIconRows[3] = new int[0];
        gameUiIconRows[4] = new int[0];
        gameUiIconRows[5] = new int[0];
        gameUiIconRows[6] = new int[0];
        gameUiIcons = gameUiIconRows;
        selectedSlot = 0;
        saveMenuFromMainMenu = false;
        saveSuccessPending = false;
        // Two text line heights plus 20 pixels. TextUtil must already be usable while this class
        // initializes.
        letterboxHeight = (TextUtil.lineHeight() << 1) + 20;
        letterboxOffset = 0;
        letterboxFull = false;
        // Starts as done, so no fade is in progress at startup.
        letterboxDone = true;
        confirmPending = false;
        confirmText = "";
        scriptFadePending = false;
        scriptFadeMode = 0;
        isLocked = false;
        dialogActive = false;
        dialogResult = 0;
        bestScore = 0;
        gemCount = 0;
        coinCount = 0;
        keyCount = 0;
        // Two six-value rows. Values that are never assigned stay 0, because new int[6] starts
        // zeroed.
        int[][] skillButtonRows = new int[2][];
        int[] leftSkillButton = new int[6];
        leftSkillButton[0] = -1;
        leftSkillButton[1] = 147;
        leftSkillButton[2] = screenHeight;
        leftSkillButton[4] = Graphics.BOTTOM | Graphics.LEFT;
        skillButtonRows[0] = leftSkillButton;
        int[] rightSkillButton = new int[6];
        rightSkillButton[0] = -1;
        // Mirrors the left box's 147 from the right edge: 640 - 147 = 493.
        rightSkillButton[1] = screenWidth - 147;
        rightSkillButton[2] = screenHeight;
        rightSkillButton[3] = 1;
        rightSkillButton[4] = Graphics.BOTTOM | Graphics.RIGHT;
        skillButtonRows[1] = rightSkillButton;
        skillButtons = skillButtonRows;
        bounceTimer = 0;
        selectionLock = 0;
        displayTimer = 0;
        bossId = 0;
        blinkTimer = 0;
        bossBarVisible = false;
        comboStartPending = false;
        isLoaded = false;
        digitsDirty = false;
        inBattle = false;
        comboSteps = null;
        actorIndex = 0;
        comboActionLocked = false;
        pendingTriggerRow = -1;
        lastComboTime = 0L;
        currentTime = 0L;
        popupSlots = new int[10][3];
        popupTexts = new String[10];
        hpBlink = 0;
        mpBlink = 0;
        hpEmptyWarned = false;
        mpEmptyWarned = false;
        hpCooldown = 0;
        netBusy = false;
        mpCooldown = 0;
        menuButtonCount = 8;
        busy = false;
        frameTick = 0;
        String[] elementNames = {"\u91d1", "\u6728", "\u6c34", "\u706b", "\u571f"};
        int[][] elementCombos = new int[7][];
        elementCombos[0] = new int[1];
        elementCombos[1] = new int[]{1};
        elementCombos[2] = new int[]{2};
        elementCombos[3] = new int[]{3};
        elementCombos[4] = new int[]{4};
        int[] elementCombo5 = new int[4];
        elementCombo5[1] = 2;
        elementCombo5[2] = 3;
        elementCombo5[3] = 4;
        elementCombos[5] = elementCombo5;
        int[] elementCombo6 = new int[5];
        elementCombo6[1] = 1;
        elementCombo6[3] = 3;
        elementCombo6[4] = 4;
        elementCombos[6] = elementCombo6;
        sceneObjects = new Vector<>(1, 1);
        companionSlots = new Vector<>(1, 1);
        maxCompanions = 4;
    }

    /**
     * textBox is assigned only in the GameCanvas constructor, so this must not run before one has
     * been built. The argument is not used.
     */
    public static void openStoryOverlay(int unused) {
        tipScroll = -50;
        storyOverlayVisible = true;
        storyTextId = 0;
        textBox.reset(false);
    }

    public static void setCountdown(int seconds) {
        // Stores the countdown in ticks at 20 per second, and drawArrowPrompt divides by 20 again
        // to show seconds. For example, setCountdown(15) gives 300 ticks, and the prompt first
        // shows 15.
        countdownTicks = seconds * 20;
    }

    private static void drawArrowPrompt(Graphics graphics, int x, int y) {
        if (arrowChallengeActive && !GameState.scriptRunning) {
            String text = new StringBuffer("\u8fd8\u9700\u8981\u51fb\u4e2d").append(arrowsToHit).append("\u652f\u7bad").toString();
            int textWidth = TextUtil.stringWidth(text);
            int verticalPadding = 8;
            int lineGap = 2;
            int horizontalPadding = 10;
            // Centers the box on x. With a text width of 100, boxX is x - 56 and the width is 112,
            // so the box spans x - 56 to x + 56.
            int boxX = x - (horizontalPadding + textWidth) / 2 - 1;
            int boxWidth = textWidth + horizontalPadding + 2;
            // Room for two text lines plus 12 pixels of padding (8 + 2 + 2).
            int boxHeight = TextUtil.lineHeight() + verticalPadding + lineGap + TextUtil.lineHeight() + 2;
            graphics.setClip(boxX, 45, boxWidth, boxHeight);
            graphics.setColor(2460584);
            graphics.fillRect(boxX, 45, boxWidth, boxHeight);
            graphics.setColor(0);
            graphics.fillRect(boxX + 1, 46, boxWidth - 2, boxHeight - 2);
            graphics.setColor(16777215);
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so both lines are centered on the
            // middle of the box.
            TextUtil.drawString(graphics, text, boxX + boxWidth / 2, 49, 17);
            // The second line sits one line height plus 6 pixels below the box top at 45, which
            // keeps it under the first line drawn at 49.
            TextUtil.drawString(graphics, new StringBuffer("\u5269\u4e0b\u65f6\u95f4").append(countdownTicks / 20).append("\u79d2").toString(), boxX + boxWidth / 2, 45 + TextUtil.lineHeight() + lineGap + 4, 17);

            // The countdown only advances on draw calls that pass the check at the top, so it
            // holds still while arrowChallengeActive is false or GameState.scriptRunning is true.
            countdownTicks--;
            // Clamping at zero keeps the value from going negative, so the zero test below fires
            // on the tick the count runs out and on every later call until the challenge is
            // switched off.
            if (countdownTicks < 0) {
                countdownTicks = 0;
            }
            if (countdownTicks <= 0) {
                // Time is up: reset the flagged objects in both ranges and end the challenge
                for (int i = ObjectPool.enemyStart; i < ObjectPool.enemyEnd; i++) {
                    BossState enemy = GameState.sprites[i];
                    if (enemy.flags[3]) {
                        enemy.reset();
                    }
                }
                for (int i = ObjectPool.propStart; i < ObjectPool.propEnd; i++) {
                    BossState effect = GameState.sprites[i];
                    if (effect.flags[3]) {
                        effect.reset();
                    }
                }
                // Slot 95 is deactivated before it is cleared, and both happen before the counters
                // are zeroed and the challenge flag is dropped.
                ObjectPool.deactivate(95, false);
                ObjectPool.clearSlot(95);
                arrowCount = 0;
                arrowChallengeActive = false;
            }
        }
    }

    /**
     * Each construction replaces the shared static views, dialog, text box and music player.
     */
    public GameCanvas() {
        orbDrawOrder = new int[]{0, 1, 2};
        scrollOffset = 0;
        String[] promos = {"\u7cbe\u54c1\u6e38\u620f\u63a8\u8350", "\u300a\u5c11\u6797II\u300b", "\u300a\u60c5\u5251\u5929\u6daf\u300b"};
        subStep = 0;
        comboFrameCount = 0;
        animTick = 0;
        menuItemEnabled = new boolean[]{true, true, true, true, true, true, true, true, true, true};
        exitStep = 0;
        isBubbleReady = false;
        speakerSide = 0;
        scoreUploadScreen = new ScoreUploadScreen();
        currentView = new HudPanel();
        hitNumbers = new BattleScreen();
        actorLayer = new DialogPanel();
        world = new World();
        dialog = new DialogBox();
        textBox = new TextRenderer();
        // Runs after currentView has been assigned.
        HudPanel.init();
        soundPlayer = new MusicPlayer();
        soundPlayer.play("menu.mid", true, 1);
    }

    private static void loadStageImages(int stage) {
        BackgroundLoader.load(
                new StringBuffer("/m_image/m").append(GameStateReset.getStageInfo(stage)[0] / 100).append("_1.png").toString(),
                new StringBuffer("/m_image/m").append(GameStateReset.getStageInfo(stage)[0] / 100).append("_2.png").toString(),
                new StringBuffer("/m_image/m").append(GameStateReset.getStageInfo(stage)[0] / 100).append("_bk.png").toString()
        );

        // Both arrays are allocated fresh on every call, so the null checks below always pass and
        // all menuButtonCount images are loaded again each time.
        menuImages = new Image[menuButtonCount];
        menuGrayImages = new Image[menuButtonCount];
        for (int i = 0; i < menuImages.length; i++) {
            if (menuImages[i] == null) {
                // With menuButtonCount at 8, this loads /Point/jn0.png through jn7.png, and the
                // matching /PointRelease/r0.png through r7.png.
                menuImages[i] = ImageLoader.loadImage(new StringBuffer("/Point/jn").append(i).append(".png").toString());
            }
            if (menuGrayImages[i] == null) {
                menuGrayImages[i] = ImageLoader.loadImage(new StringBuffer("/PointRelease/r").append(i).append(".png").toString());
            }
        }

        // Each hit-number image is loaded only while its slot is empty. releaseImages empties the
        // slots, so the next stage load fetches them again.
        if (hitNumberImages[0] == null) {
            hitNumberImages[0] = ImageLoader.loadImage("/UI/hitnum1.png");
        }
        if (hitNumberImages[1] == null) {
            hitNumberImages[1] = ImageLoader.loadImage("/UI/hitnum2.png");
        }
        if (hitNumberImages[2] == null) {
            hitNumberImages[2] = ImageLoader.loadImage("/UI/hitnum3.png");
        }

        // A new gold icon animator replaces the previous one on every stage load.
        goldIcon = new SpriteAnimator();
        goldIcon.setupAnimation(63, 0);
        if (itemIcon == null) {
            itemIcon = ImageLoader.loadImage("/UI/GameMenuUI/ui8.png");
        }

        loadMenuSprites();
    }

    private static void loadMenuSprites() {
        // Created only once, until releaseImages sets it back to null.
        if (comboButtons == null) {
            comboButtons = new SpriteAnimator();
            comboButtons.setupAnimation(47, 0);
        }

        // Walk the sprite table with its stride and reset each listed animation not yet active
        for (int i = 0; i < GameState.spriteTable.length; i += GameState.typeRowLength) {
            int spriteId = GameState.spriteTable[i];
            if (GameState.animations[spriteId] != null) {
                if (!GameState.animations[spriteId].loaded) {
                    GameState.animations[spriteId].load();
                }
            }
        }
    }

    /**
     * Drops the references to images and sprites so System.gc can reclaim them. With isBattle
     * true, DialogPanel.dispose runs in place of the per-animation calls.
     */
    private static void releaseImages(boolean isBattle) {
        comboButtons = null;
        for (int i = 0; i < hitNumberImages.length; i++) {
            hitNumberImages[i] = null;
        }
        for (int i = 0; i < splashImages.length; i++) {
            splashImages[i] = null;
        }
        actorImage = null;
        // Outside battle, hasLooped is called on every non-null animation. The default animation
        // gets the call in both cases.
        if (!isBattle) {
            for (int i = 0; i < GameState.animations.length; i++) {
                if (GameState.animations[i] != null) {
                    GameState.animations[i].unload();
                }
            }
        } else {
            DialogPanel.dispose();
        }
        GameState.defaultAnim.unload();
        BackgroundLoader.releaseAll();
        System.gc();
    }

    public final void gameLoop() {
        Thread.yield();
        // Only screen 1 loads these two images. A failed load is swallowed and leaves the field as
        // it was.
        if (GameState.screenId == 1) {
            try {
                boxImage = Image.createImage("/box.png");
                logoImage = Image.createImage("/king86.png");
            } catch (Exception ignored) {
            }
        }
        // Runs until screenId becomes 0. While suspended is true, each pass only yields and
        // skips the frame's logic.
        while (GameState.screenId != 0) {
            Thread.yield();
            if (GameState.suspended) {
                continue;
            }
            // Counts inputBlockFrames down by one per frame and never below zero.
            if (GameState.inputBlockFrames > 0) GameState.inputBlockFrames--;
            frameStartMillis = System.currentTimeMillis();
            scoreUploadScreen.checkTimeout();
            GameCanvas2.repaintNow();
            long elapsed;
            // Yields until 80 ms have passed since frameStartMillis. An elapsed reading of zero or
            // less also ends the wait.
            do {
                Thread.yield();
            } while ((elapsed = System.currentTimeMillis() - frameStartMillis) < 80L && elapsed > 0L);
        }
        // After the loop, sound stops before the MIDlet is destroyed unconditionally.
        soundPlayer.stop();
        cMIDlet.midlet.destroyApp(true);
    }

    public final void render(Graphics graphics) {
        // The shake is applied to the Graphics before anything else, so every draw in this frame
        // is offset by it.
        DialogBox.applyShake(graphics);
        // Advances by 10 every frame, whatever screen is shown.
        frameTick += 10;
        // Helper routines draw through the static GameState.graphics. It is valid only during
        // render and is set to null again at the end of the frame.
        GameState.graphics = graphics;
        ImageDrawer.setClip(graphics, 0, 0, screenWidth, screenHeight);
        GameState.graphics.setFont(TextUtil.getFont());
        try {
            // While the HUD panel blocks or the score upload screen is active, nothing is drawn
            // this frame. unseenReleases is still cleared here, and heldKeys is zeroed if a release
            // was pending, just as at the end of a normal frame.
            if (HudPanel.isBlocking() || scoreUploadScreen.updateAndDraw()) {
                if (GameState.unseenReleases != 0) {
                    GameState.heldKeys = 0;
                }
                GameState.unseenReleases = 0;
                GameState.graphics = null;
                return;
            }
            switch (GameState.screenId) {
                case 1: {
                    switch (GameState.platform) {
                        case 0: {
                            // screenFrames serves as the frame counter of the splash sequence. With
                            // one image, frames 0 to 19 show it and frame 20 moves to screen 8.
                            // With two images, the second shows on frames 20 to 39 and frame 40
                            // moves on. The counter and slotMenuStep are zeroed for the next
                            // screen.
                            if (++GameState.screenFrames < 20) {
                                GameState.graphics.setColor(16777215);
                                GameState.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                if (logoImage != null) {
                                    // Anchor 3 is HCENTER | VCENTER, so the image is centred on
                                    // the screen.
                                    GameState.graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
                                }
                                break;
                            }
                            GameState.screenId = 8;
                            GameState.screenFrames = 0;
                            slotMenuStep = 0;
                            break;
                        }
                        case 1: {
                            switch (subStep) {
                                case 0: {
                                    GameState.graphics.setColor(0);
                                    GameState.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                    TextRenderer.drawOutlined(GameState.graphics, "\u5173\u95ed\u97f3\u4e50\u6e38\u620f\u66f4\u52a0\u6d41\u7545",
                                            -1, screenHeight - (TextUtil.lineHeight() + 2) * 3, 16770143, 0, 20);
                                    TextRenderer.drawOutlined(GameState.graphics, "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", -1,
                                            screenHeight - (TextUtil.lineHeight() + 2 << 1), 16770143, 0, 20);
                                    TextRenderer.drawSoftKeys(GameState.graphics, "\u662f", "\u5426");
                                    // Bit 0x8000 answers yes and bit 0x10000 answers no. soundEnabled
                                    // carries the sound on/off choice: screen 11 picks its label
                                    // from it and toggles it through applySoundSetting.
                                    if ((GameState.keyCode & 0x8000) != 0) {
                                        GameState.soundEnabled = true;
                                        subStep = 1;
                                        break;
                                    }
                                    if ((GameState.keyCode & 0x10000) != 0) {
                                        GameState.soundEnabled = false;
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
                                    if (++GameState.screenFrames < 20) {
                                        GameState.graphics.setColor(16777215);
                                        GameState.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                        if (boxImage != null) {
                                            GameState.graphics.drawImage(boxImage, screenWidth >> 1, screenHeight >> 1, 3);
                                        }
                                        break;
                                    }
                                    if (GameState.screenFrames < 40) {
                                        GameState.graphics.setColor(16777215);
                                        GameState.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                        break;
                                    }
                                    GameState.screenId = 6;
                                    GameState.screenFrames = 0;
                                    slotMenuStep = 0;
                                    break;
                                }
                            }
                            break;
                        }
                        case 2:
                        case 3: {
                            if (++GameState.screenFrames < 20) {
                                GameState.graphics.setColor(16748800);
                                GameState.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                if (boxImage != null) {
                                    GameState.graphics.drawImage(boxImage, screenWidth >> 1, screenHeight >> 1, 3);
                                }
                                break;
                            }
                            if (GameState.screenFrames < 40) {
                                GameState.graphics.setColor(16777215);
                                GameState.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                if (logoImage != null) {
                                    GameState.graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
                                }
                                break;
                            }
                            GameState.screenId = 8;
                            GameState.screenFrames = 0;
                            slotMenuStep = 0;
                            break;
                        }
                        case 4: {
                            if (++GameState.screenFrames < 20) {
                                GameState.graphics.setColor(16777215);
                                GameState.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                if (boxImage != null) {
                                    GameState.graphics.drawImage(boxImage, screenWidth >> 1, screenHeight >> 1, 3);
                                }
                                break;
                            }
                            if (GameState.screenFrames < 40) {
                                GameState.graphics.setColor(16777215);
                                GameState.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                if (logoImage != null) {
                                    GameState.graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
                                }
                                break;
                            }
                            GameState.screenId = 8;
                            GameState.screenFrames = 0;
                            slotMenuStep = 0;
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
                    loadScene();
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
                            actors[0].setAction(0, false);
                            actorStep = 1;
                            break;
                        }
                        case 1: {
                            ImageDrawer.fillRect(GameState.graphics, 0, 0, screenWidth, screenHeight, 0);
                            actors[0].sprite.draw(screenWidth / 2, screenHeight / 2, actors[0].flags[0], actors[0].flags[1], actors[0].frame);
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
                    ImageDrawer.clear(GameState.graphics, 0);
                    ImageDrawer.setClip(GameState.graphics, 0, 0, screenWidth, screenHeight);
                    drawSplashBackground();
                    // The label sheet holds six labels stacked vertically
                    int labelHeight = splashImages[2].getHeight() / 6;
                    int labelWidth = splashImages[2].getWidth();
                    // menuItem is 1-based, so row i is highlighted when menuItem - 1 == i. Rows
                    // start at y = 35 and are spaced by the button height plus 15. With 50 px
                    // buttons that gives 35, 100, 165 and so on.
                    for (int i = 0; i < getMenuEntries().length; i++) {
                        ImageDrawer.drawImage(GameState.graphics, GameState.menuIndex - 1 == i ? splashImages[4] : splashImages[3], 430,
                                35 + i * (splashImages[3].getHeight() + 15), 0);
                        ImageDrawer.drawRegion(GameState.graphics, GameState.menuIndex - 1 == i ? splashImages[5] : splashImages[2],
                                430 + (splashImages[4].getWidth() - labelWidth >> 1),
                                35 + (splashImages[4].getHeight() - labelHeight >> 1) + i * (splashImages[3].getHeight() + 15), 0,
                                i * labelHeight, splashImages[2].getWidth(), labelHeight, 0);
                    }
                    SceneManager.updateInput();
                    for (int i = 0; i < getMenuEntries().length; i++) {
                        // The first tap on a row only selects it. A tap on the already selected
                        // row activates it, the same as the confirm key below.
                        if (TouchWheel.consumePendingTap(430, 35 + i * (splashImages[3].getHeight() + 15), splashImages[4].getWidth(),
                                splashImages[4].getHeight())) {
                            if (GameState.menuIndex != i + 1) {
                                GameState.menuIndex = i + 1;
                            } else {
                                GameState.rankingRequested = false;
                                switch (GameState.menuIndex) {
                                    case 1: {
                                        // Before a new game every save slot is checked.
                                        // saveMenuFromMainMenu then records the choice, and the save
                                        // menu on screen 18 follows.
                                        for (int slot = 0; slot < Settings.slotUsed.length; slot++) {
                                            Settings.checkSlot(slot);
                                        }
                                        saveMenuFromMainMenu = true;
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
                                        openInfoPage(GameState.menuIndex - 1);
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
                                // The frame counter and slotMenuStep restart so the next screen
                                // begins its own timing from zero.
                                GameState.screenFrames = 0;
                                slotMenuStep = 0;
                            }
                        }
                    }
                    if (isActionHeld(49184)) {
                        GameState.rankingRequested = false;
                        // Debug trace of the chosen menu item on standard output.
                        System.out.println(new StringBuffer("s_iMenuItem = ").append(GameState.menuIndex).toString());
                        switch (GameState.menuIndex) {
                            case 1: {
                                for (int slot = 0; slot < Settings.slotUsed.length; slot++) {
                                    Settings.checkSlot(slot);
                                }
                                saveMenuFromMainMenu = true;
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
                                openInfoPage(GameState.menuIndex - 1);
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
                        GameState.screenFrames = 0;
                        slotMenuStep = 0;
                    }
                    // 5140 moves the selection up and wraps from 1 to the last entry. The break
                    // stops the down check from undoing the move in the same frame. 10560 moves
                    // down and wraps from the last entry back to 1.
                    if (isActionHeld(5140)) {
                        if (--GameState.menuIndex < 1) {
                            GameState.menuIndex = getMenuEntries().length;
                        }
                        break;
                    }
                    if (isActionHeld(10560) && ++GameState.menuIndex > getMenuEntries().length) {
                        GameState.menuIndex = 1;
                    }
                    break;
                }
                case 6: {
                    runLoading();
                    break;
                }
                case 7: {
                    // The overlays below are tried in a fixed order and only the first one that
                    // applies runs this frame. The world update further down (SkillData,
                    // ChapterState, actorLayer) runs only when none of them is up, so each overlay
                    // freezes gameplay until it is dismissed.
                    if (GameState.bossIntroActive) {
                        updateBossIntro();
                        break;
                    }
                    if (dialogActive) {
                        MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                        actorLayer.draw();
                        drawTransition();
                        dialogResult = dialog.showTitledDialog(dialogMessage, "\u662f", "\u5426");
                        // A result of 0 means no answer yet; the dialog is shown again next frame.
                        // 1 is the first soft key and 2 the second.
                        if (dialogResult == 0) break;
                        // pendingTriggerRow is -1 when no row is pending. On either answer, column 7
                        // of that row is set to 99 and the row is removed. Yes fires the chapter
                        // trigger in column 2, no the one in column 3.
                        if (pendingTriggerRow >= 0) {
                            if (dialogResult == 1) {
                                int slot = pendingTriggerRow;
                                GameState.levelData[slot][7] = 99;
                                SceneScript.trigger(GameState.levelData[slot][2], true);
                                pendingTriggerRow = -1;
                                dialogActive = false;
                            } else if (dialogResult == 2) {
                                int slot = pendingTriggerRow;
                                GameState.levelData[slot][7] = 99;
                                SceneScript.trigger(GameState.levelData[slot][3], true);
                                pendingTriggerRow = -1;
                            }
                        }
                        dialogActive = false;
                        break;
                    }
                    // scriptFadeMode 0 waits for the fade to finish before advancing the chapter.
                    // scriptFadeMode 1 advances at once without a fade.
                    if (scriptFadePending) {
                        switch (scriptFadeMode) {
                            case 0: {
                                if (ImageDrawer.drawFade(GameState.graphics, true, 2, 1)) {
                                    scriptFadePending = false;
                                    SceneScript.update();
                                }
                                break;
                            }
                            case 1: {
                                scriptFadePending = false;
                                SceneScript.update();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        drawTransition();
                        break;
                    }
                    if (GameState.storyDialogOpen) {
                        MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                        actorLayer.draw();
                        ImageDrawer.drawOverlay(GameState.graphics);
                        drawTransition();
                        drawStoryDialog();
                        break;
                    }
                    if (isLocked) {
                        MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                        actorLayer.draw();
                        ImageDrawer.drawOverlay(GameState.graphics);
                        drawTransition();
                        // The popup stays until drawPopup returns true, and only then is the lock
                        // cleared.
                        if (!textBox.drawPopup(GameState.graphics, " ", 5, screenHeight / 2 - 64, screenWidth - 10, 128, 0, 16777215)) break;
                        isLocked = false;
                        break;
                    }
                    if (noticeOpen) {
                        MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                        actorLayer.draw();
                        ImageDrawer.drawOverlay(GameState.graphics);
                        drawTransition();
                        drawQueuedDialogs();
                        break;
                    }
                    if (comboLocked) {
                        MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                        actorLayer.draw();
                        ImageDrawer.drawOverlay(GameState.graphics);
                        drawTransition();
                        updateCombo();
                        drawTouchButtons();
                        break;
                    }
                    if (messageVisible) {
                        int lineHeight = TextUtil.lineHeight() + 1;
                        // The box is 30 px plus one line height per wrapped line after the first.
                        // For example, with a line height of 17 and three lines, 30 + 17 × 2 = 64.
                        int boxHeight = 30 + lineHeight * (textBox.wrap(statusText, screenWidth - TextUtil.charWidth()).length - 1);
                        ImageDrawer.drawPanel(GameState.graphics, dialogImages[1], screenWidth - screenWidth >> 1, screenHeight - boxHeight >> 1,
                                screenWidth, 60, 0);
                        GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
                        textBox.drawText(GameState.graphics, statusText, 16777215, screenWidth - (screenWidth - 2 - TextUtil.charWidth()) + 4 >> 1,
                                (screenHeight - boxHeight >> 1) + 5 + (20 - TextUtil.lineHeight() >> 1) + 3,
                                screenWidth - TextUtil.charWidth() - 10, TextUtil.lineHeight() * (54 / TextUtil.lineHeight()));
                        // Input is read only on a confirm key or a touch anywhere on the screen.
                        // Each press turns one page, and the press after the last page closes the
                        // message.
                        if (!isActionHeld(49184) && !TouchWheel.consumePendingTap(0, 0, screenWidth, screenHeight)) {
                            break;
                        }
                        if (textBox.isFullyShown()) {
                            // Closing the last page also puts the player sprite back to action 0
                            // and refills HP and MP to their maxima.
                            if (!textBox.nextPage()) {
                                textBox.reset(false);
                                statusText = null;
                                messageVisible = false;
                                GameState.sprites[0].setAction(0);
                                SkillData.setHp(0, SkillData.getMaxHp(0));
                                SkillData.setMp(0, SkillData.getMaxMp(0));
                            }
                            break;
                        }
                        textBox.advance();
                        break;
                    }
                    if (saveSuccessPending) {
                        // drawMessageAndWait returns false while the message is still shown, so
                        // the flag stays set until it is dismissed.
                        if (!drawMessageAndWait("\u5b58\u6863\u6210\u529f\uff01", 65280)) break;
                        saveSuccessPending = false;
                        textBox.reset(false);
                        break;
                    }
                    if (confirmPending) {
                        MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                        actorLayer.draw();
                        drawTransition();
                        dialogResult = dialog.showTitledDialog(confirmText, "\u662f", "\u5426");
                        if (dialogResult == 0) break;
                        // Both answers lead to resetGame; the prompt closes either way.
                        if (dialogResult == 1) {
                            resetGame(false);
                        } else if (dialogResult == 2) {
                            resetGame(false);
                        }
                        confirmPending = false;
                        break;
                    }
                    SkillData.update();
                    SceneScript.update();
                    actorLayer.update(true);
                    MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                    dialog.updateShake();
                    dialog.updateFlash();
                    actorLayer.draw();
                    // The updates above can switch screens. The HUD and the rest of the gameplay
                    // drawing are then skipped for this frame.
                    if (GameState.screenId != 7) break;
                    drawCoinFloaters();
                    drawFloatTexts();
                    drawSkillButtons();
                    ImageDrawer.drawOverlay(GameState.graphics);
                    hitNumbers.update();
                    int right = screenWidth;
                    // The HUD animators are created lazily the first time this screen is drawn and
                    // are kept across frames. The three digits share sheet 81 and start on action
                    // 10.
                    if (comboOverlay == null) {
                        comboOverlay = new SpriteAnimator();
                        comboOverlay.setupAnimation(79, 0);
                    }
                    if (infoPanel == null) {
                        infoPanel = new SpriteAnimator();
                        infoPanel.setupAnimation(80, 0);
                    }
                    if (hundredsDigit == null) {
                        hundredsDigit = new SpriteAnimator();
                        hundredsDigit.setupAnimation(81, 10);
                    }
                    if (tensDigit == null) {
                        tensDigit = new SpriteAnimator();
                        tensDigit.setupAnimation(81, 10);
                    }
                    if (onesDigit == null) {
                        onesDigit = new SpriteAnimator();
                        onesDigit.setupAnimation(81, 10);
                    }
                    // comboStartPending is a one-shot request: it starts action 1 on the info
                    // animator and clears itself.
                    if (comboStartPending) {
                        infoPanel.setSequence(1, true);
                        comboStartPending = false;
                    }
                    comboOverlay.drawAtOffset(right, screenHeight - 120);
                    infoPanel.drawAtOffset(right, screenHeight - 120 - 40);
                    hundredsDigit.drawAtOffset(right - 135 - 30, screenHeight - 120 + 20);
                    tensDigit.drawAtOffset(right - 115 - 30, screenHeight - 120 + 20);
                    onesDigit.drawAtOffset(right - 95 - 30, screenHeight - 120 + 20);
                    // Action 1 plays once and then returns to the idle action 0.
                    if (comboOverlay.sequence == 1 && comboOverlay.hasLooped()) {
                        comboOverlay.setSequence(0, true);
                    }
                    if (infoPanel.sequence == 1 && infoPanel.hasLooped()) {
                        infoPanel.setSequence(0, true);
                    }
                    // Each digit falls back to action 10 as soon as its current animation
                    // finishes. So a digit stays visible only while its animation plays.
                    if (hundredsDigit.sequence != 10 && hundredsDigit.hasLooped()) {
                        hundredsDigit.setSequence(10, true);
                    }
                    if (tensDigit.sequence != 10 && tensDigit.hasLooped()) {
                        tensDigit.setSequence(10, true);
                    }
                    if (onesDigit.sequence != 10 && onesDigit.hasLooped()) {
                        onesDigit.setSequence(10, true);
                    }
                    // Digit action 10 is the blank glyph; the counter hides after two seconds
                    if (comboCount >= 1) {
                        // Digits are recomputed only when digitsDirty is set. For example, a
                        // comboCount of 247 gives hundreds 2, tens 4, ones 7. A comboCount of 5
                        // shows only the ones digit, because tens and hundreds get action 10.
                        if (digitsDirty) {
                            if (comboCount < 0) {
                                onesDigit.setSequence(10, true);
                            } else {
                                onesDigit.setSequence(comboCount % 10, true);
                            }
                            if (comboCount < 10) {
                                tensDigit.setSequence(10, true);
                            } else {
                                tensDigit.setSequence(comboCount % 100 / 10, true);
                            }
                            if (comboCount < 100) {
                                hundredsDigit.setSequence(10, true);
                            } else {
                                hundredsDigit.setSequence(comboCount % 1000 / 100, true);
                            }
                            digitsDirty = false;
                        }
                        // The elapsed time since startTime is cast to int before the 2000 ms
                        // comparison.
                        if ((int) (System.currentTimeMillis() - startTime) >= 2000) {
                            comboCount = 0;
                        }
                    }
                    EffectLayer.draw(0, screenHeight / 3);
                    drawTransition();
                    updateCombo();
                    drawCornerPopupTexts();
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
                    drawScrollBar(0, 50);
                    ChapterState.updateChapter();
                    Graphics storyGraphics = GameState.graphics;
                    // Story overlay with scrolling text
                    if (storyOverlayVisible) {
                        storyGraphics.setClip(0, 0, screenWidth, screenHeight);
                        // -2013265920 is 0x88000000 as a signed int: black with alpha 0x88,
                        // dimming the scene behind the story overlay.
                        ImageDrawer.fillTranslucentRect(storyGraphics, 0, 0, screenWidth, screenHeight, -2013265920);
                        // On the first frame the overlay only creates and loads storyAnim. The
                        // text and the back label start on the next frame.
                        if (storyAnim == null) {
                            storyAnim = new SpriteAnimator();
                            storyAnim.setupAnimation(85, 0);
                        } else {
                            storyAnim.drawAt(screenWidth / 2 + 15, 130);
                            if (storyAnim.sequence == 1 && storyAnim.hasLooped()) {
                                storyAnim.setSequence(0, true);
                            }
                            int textWidth = screenWidth - 100;
                            storyGraphics.setColor(0);
                            storyGraphics.setClip(85, 185, textWidth - 12, 70);
                            int[] textBounds = textBox.drawText(storyGraphics, GameInfo.getStoryText(storyTextId), 16777215, 85, 185 - tipScroll,
                                    textWidth - 12, -1);
                            textBox.advance();
                            storyGraphics.setClip(0, 0, screenWidth, screenHeight);
                            storyGraphics.setColor(0);
                            TextUtil.drawString(storyGraphics, "\u8fd4\u56de", screenWidth, screenHeight, 40);
                            storyGraphics.setColor(16777215);
                            TextUtil.drawString(storyGraphics, "\u8fd4\u56de", screenWidth - 1, screenHeight - 1, 40);
                            // The text climbs 5 px per frame. Once it has moved past
                            // textBounds[2], tipScroll becomes -80, so the text is drawn at 185
                            // + 80 = 265. That is below the 70 px window, which ends at 255, so
                            // the text scrolls back in from the bottom.
                            if ((tipScroll += 5) > textBounds[2]) {
                                tipScroll = -80;
                            }
                            // Holding fire adds 10 on top of the normal 5, so the text moves 15 px
                            // per frame. Closing the overlay sets column 7 of
                            // levelData[storyTriggerRow] to 99 and clears the scroll offset, the
                            // animator and the overlay flag.
                            if (isFireHeld(false)) {
                                tipScroll += 10;
                            } else if (isActionHeld(65536) || TouchWheel.consumePendingTap(screenWidth - 100, screenHeight - 60, 100, 60)) {
                                GameState.levelData[storyTriggerRow][7] = 99;
                                storyTextId = 0;
                                storyAnim = null;
                                tipScroll = 0;
                                storyOverlayVisible = false;
                                textBox.reset(false);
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
                                    screenHeight - TextUtil.lineHeight() - 60, 16770143, 0, 20);
                            TextRenderer.drawOutlined(GameState.graphics, "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", -1,
                                    screenHeight - 53 + (26 - TextUtil.lineHeight() >> 1), 16770143, 0, 20);
                            TextRenderer.drawSoftKeys(GameState.graphics, "\u662f", "\u5426");
                            SceneManager.updateInput();
                            if ((GameState.keyCode & 0x8000) != 0) {
                                GameState.screenId = 6;
                                GameState.soundEnabled = true;
                                setMusicTrack(0);
                                subStep = 0;
                                break;
                            }
                            if ((GameState.keyCode & 0x10000) != 0) {
                                GameState.screenId = 6;
                                GameState.soundEnabled = false;
                                setMusicTrack(0);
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
                    runPauseMenu();
                    break;
                }
                case 11: {
                    // Backing out returns to the main menu, screen 5. When gameInProgress is set it
                    // instead goes to screen 17 with the frame counter zeroed and music track 6.
                    // The page scroll is reset so the next text page starts at the top.
                    if ((GameState.keyCode & 0x10000) != 0) {
                        if (!gameInProgress) {
                            GameState.screenId = 5;
                        } else {
                            GameState.screenFrames = 0;
                            setMusicTrack(6);
                            GameState.screenId = 17;
                        }
                        TextRenderer.resetScroll();
                        ImageDrawer.clear(GameState.graphics, 0);
                        break;
                    }
                    if (infoPage == 2) {
                        ImageDrawer.clear(GameState.graphics, 0);
                        // Shift binds looser than minus, so this is (30 - titleHeight) >> 1,
                        // centring the title in a 30 px band. For example, a title height of 20
                        // gives y = 5.
                        TextRenderer.drawOutlined(GameState.graphics, "\u6e38\u620f\u8bbe\u7f6e", -1, 30 - TextUtil.lineHeight() >> 1, 15597476,
                                6895442, 20);
                        String soundLabel = GameState.soundEnabled ? "\u6e38\u620f\u58f0\u97f3\uff1a\u5f00\u542f"
                                : "\u6e38\u620f\u58f0\u97f3\uff1a\u5173\u95ed";
                        // (screenWidth - width) >> 1 centres the label horizontally.
                        TextRenderer.drawOutlined(GameState.graphics, soundLabel, screenWidth - TextUtil.stringWidth(soundLabel) >> 1,
                                screenHeight >> 1, 0, 16777215, 20);
                        TextRenderer.drawSoftKeys(GameState.graphics, "\u66f4\u6539", "\u8fd4\u56de");
                        // Each confirm flips the setting and applies it immediately, so the label
                        // updates on the next frame.
                        if (isActionHeld(49184)) {
                            GameState.soundEnabled = !GameState.soundEnabled;
                            setMusicTrack(0);
                        }
                        break;
                    }
                    if (infoPage == 4) {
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
                        TextRenderer.drawOutlined(GameState.graphics, "\u6e38\u620f\u5173\u4e8e", -1, 30 - TextUtil.lineHeight() >> 1, 15597476,
                                6895442, 20);
                        if (isActionHeld(5140)) {
                            TextRenderer.scrollPagesUp();
                        }
                        if (isActionHeld(10560)) {
                            TextRenderer.scrollPagesDown();
                        }
                        break;
                    }
                    if (infoPage == 3) {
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
                        TextRenderer.drawOutlined(GameState.graphics, "\u6e38\u620f\u5e2e\u52a9", -1, 30 - TextUtil.lineHeight() >> 1, 15597476,
                                6895442, 20);
                        if (isActionHeld(5140)) {
                            TextRenderer.scrollPagesUp();
                        }
                        if (isActionHeld(10560)) {
                            TextRenderer.scrollPagesDown();
                        }
                    }
                    break;
                }
                case 13: {
                    EffectLayer.update();
                    break;
                }
                case 14: {
                    if (GameState.storyDialogOpen) {
                        MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                        actorLayer.draw();
                        ImageDrawer.drawOverlay(GameState.graphics);
                        drawTransition();
                        drawStoryDialog();
                        break;
                    }
                    Shop.update();
                    break;
                }
                case 16: {
                    TextUtil.fillBackground(GameState.graphics, 0, 0, screenWidth, screenHeight);
                    TextUtil.drawFrame(GameState.graphics, 0, 0, screenWidth, screenHeight);
                    if (textBox.drawScroll(GameState.graphics)) {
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
                        textBox.skip();
                    }
                    break;
                }
                case 17: {
                    MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                    actorLayer.draw();
                    // The treasure dialog chosen on the system page opens over the stage, like
                    // the left soft key there, and closing it returns to play.
                    if (ChapterState.isDialogOpen()) {
                        closeMenu(0);
                        break;
                    }
                    switch (panelMode) {
                        case 0: {
                            drawMenu(menuFromBattle);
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
                            if (drawFrame(equipmentState != 3 && equipmentState != 7 ? 1 : 5, "\u786e\u5b9a", "\u8fd4\u56de")) break;
                            int[] bounds = getCenterOffsets();
                            int panelX = bounds[0];
                            int panelY = bounds[1];
                            // Gem ids are loaded once. Entering inlay mode 3 clears them so they
                            // load again on return.
                            if (gemIds == null) {
                                gemIds = GameInfo.getItemList(0, 2);
                            }
                            if (equipmentState != 3 && equipmentState != 7) {
                                drawItemList(panelX, panelY + 15, equipmentNames);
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
                            // equipmentState is the state of this panel. 0 picks an item, 1 picks an
                            // action, 2 confirms the upgrade cost, 3 picks a socket, 4 reports
                            // success, 5 reports too little gold, 6 reports the maximum level, and
                            // 7 confirms replacing a gem.
                            switch (equipmentState) {
                                case 0: {
                                    if (isActionHeld(1028)) {
                                        // currentItemIndex stays within 0 to equipmentNames.length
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
                                        if (currentItemIndex < equipmentNames.length - 1) {
                                            ++currentItemIndex;
                                        } else {
                                            currentItemIndex = equipmentNames.length - 1;
                                        }
                                        choiceBox.reset(false);
                                        break;
                                    }
                                    if (isActionHeld(16416)) {
                                        choiceBox.reset(false);
                                        equipmentState = 1;
                                        break;
                                    }
                                    if (isActionHeld(65536)) {
                                        choiceBox.reset(false);
                                        equipmentState = 0;
                                        currentItemIndex = 0;
                                        enhanceItem = -1;
                                        setMode(0);
                                    }
                                    break;
                                }
                                case 1: {
                                    int choice = drawVerticalMenu(new String[]{"\u5f3a\u5316", "\u9576\u5d4c", "\u53d6\u6d88"}, panelY + 40,
                                            Resources.images[26].getWidth(), Resources.images[26].getHeight(), verticalMenuCursor);
                                    if (choice == 0) {
                                        choiceBox.reset(false);
                                        // Level 10 is the cap: choosing upgrade at level 10 or
                                        // above goes straight to the maximum level message.
                                        if (SkillData.equipment[currentItemIndex][1] - 1 >= 10) {
                                            equipmentState = 6;
                                            break;
                                        }
                                        equipmentState = 2;
                                        break;
                                    }
                                    if (choice == 1) {
                                        choiceBox.reset(false);
                                        equipmentState = 3;
                                        resetMenuSlide();
                                        break;
                                    }
                                    // Results 2 and 3 both cancel back to item selection. Any
                                    // other value keeps the menu open.
                                    if (choice != 2 && choice != 3) break;
                                    choiceBox.reset(false);
                                    equipmentState = 0;
                                    verticalMenuCursor = 0;
                                    resetMenuSlide();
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
                                                    equipmentState = 4;
                                                } else {
                                                    equipmentState = 6;
                                                }
                                            } else {
                                                equipmentState = 5;
                                            }
                                            textBox.reset(false);
                                            break;
                                        }
                                        case 2: {
                                            textBox.reset(false);
                                            equipmentState = 1;
                                            resetMenuSlide();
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
                                        textBox.reset(false);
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
                                        textBox.reset(false);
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
                                                verticalMenuCursor = 0;
                                                equipmentState = 7;
                                            } else {
                                                setMode(3);
                                                lastSlot = 1;
                                                equipmentState = 0;
                                                activePanel = 1;
                                                gemIds = null;
                                            }
                                        }
                                        choiceBox.reset(false);
                                        textBox.reset(false);
                                        break;
                                    }
                                    if (isActionHeld(65536)) {
                                        choiceBox.reset(false);
                                        textBox.reset(false);
                                        equipmentState = 0;
                                        currentItemIndex = 0;
                                        itemRow = 0;
                                        resetMenuSlide();
                                    }
                                    break;
                                }
                                case 4: {
                                    applyTierEffect(GameState.sprites[SkillData.equipIds[0]], SkillData.equipment[0][1] - 1);
                                    if (!drawMessageAndWait("\u5f3a\u5316\u6210\u529f!", 65280)) break;
                                    textBox.reset(false);
                                    equipmentState = 1;
                                    resetMenuSlide();
                                    break;
                                }
                                case 5: {
                                    if (!drawMessageAndWait("\u91d1\u5e01\u4e0d\u8db3!", 16711680)) break;
                                    textBox.reset(false);
                                    equipmentState = 1;
                                    resetMenuSlide();
                                    // After the message, the shop opens on category 1 when it is
                                    // enabled.
                                    if (Settings.networkEnabled) {
                                        Shop.selectCategory(1);
                                        Shop.open(3);
                                    }
                                    break;
                                }
                                case 6: {
                                    String[] slotNames = {"\u6b66\u5668", "\u94e0\u7532", "\u5934\u76d4"};
                                    if (drawMessageAndWait(new StringBuffer("\u5f3a\u5316").append(slotNames[currentItemIndex])
                                            .append("\u7b49\u7ea7\u5df2\u6ee1!").toString(), 16711680)) {
                                        textBox.reset(false);
                                        equipmentState = 1;
                                        resetMenuSlide();
                                    }
                                    break;
                                }
                                case 7: {
                                    int choice = dialog.showTitledDialog("\u66ff\u6362\u65b0\u7684\u5b9d\u77f3\u4f1a\u6467\u6bc1\u4ee5\u524d\u7684\u5b9d\u77f3\u662f\u5426\u7ee7\u7eed\u9576\u5d4c\uff1f",
                                            "\u786e\u5b9a", "\u53d6\u6d88");
                                    if (choice == 1) {
                                        lastSlot = 1;
                                        setMode(3);
                                        equipmentState = 0;
                                        activePanel = 1;
                                        gemIds = null;
                                        break;
                                    }
                                    if (choice == 2) {
                                        textBox.reset(false);
                                        equipmentState = 3;
                                        verticalMenuCursor = 0;
                                        resetMenuSlide();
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
                            updateGemInlayScreen();
                            break;
                        }
                        case 4: {
                            // Screen mode 4 has only a back key. The back key restores the menu
                            // through resetMenu.
                            if (drawFrame(3, null, "\u8fd4\u56de")) break;
                            int[] bounds = getCenterOffsets();
                            int panelX = bounds[0];
                            int panelY = bounds[1];
                            int panelW = bounds[2];
                            int panelH = bounds[3];
                            ImageDrawer.drawPanel(GameState.graphics, Resources.images[4], panelX + 20, panelY + 32, panelW - 40, panelH / 3 - 20, 0);
                            // copyActor takes heroPreview's position, action and frame before
                            // heroPreview advances, so both draw the same frame on top of each other
                            // this frame.
                            copyActor.flags[0] = heroPreview.flags[0];
                            copyActor.flags[3] = heroPreview.flags[3];
                            copyActor.posX = heroPreview.posX;
                            copyActor.posY = heroPreview.posY;
                            copyActor.action = heroPreview.action;
                            copyActor.frameIndex = heroPreview.frameIndex;
                            copyActor.frame = copyActor.sprite.frameId(copyActor.action, copyActor.frameIndex);
                            heroPreview.sprite.draw(panelX + panelW / 2, panelY + 90 - 5 + 20, heroPreview.flags[0], heroPreview.flags[1], heroPreview.frame);
                            copyActor.sprite.draw(panelX + panelW / 2, panelY + 90 - 5 + 20, copyActor.flags[0], copyActor.flags[1],
                                    copyActor.frame);
                            heroPreview.update(false);
                            ImageDrawer.drawImage(GameState.graphics, Resources.images[28], panelX + panelW / 2, panelY + 32 + panelH / 3 - 20, 0);
                            ImageDrawer.drawPanel(GameState.graphics, Resources.images[1], panelX + 9,
                                    panelY + 32 + panelH / 3 + Resources.images[28].getHeight() - 20, panelW - 18, panelH / 3 + 20, 0);
                            int textY = panelY + 32 + panelH / 3 + Resources.images[28].getHeight() + 10 - 20;
                            // The description text is drawn inside the lower panel, inset 8 px
                            // from its 9 px margin on each side.
                            drawStatPanel(Resources.images[7], uiImages[0], 0, -1, panelX + 9 + 8, textY, panelW - 18 - 16, panelH / 3 + 20, 0);
                            if (isActionHeld(65536)) {
                                resetMenu();
                            }
                            break;
                        }
                        case 5: {
                            updateSystemMenu();
                            break;
                        }
                        case 6: {
                            updateEnchant();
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
                    SceneScript.update();
                    MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                    dialog.updateShake();
                    if (Settings.showHint) {
                        GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
                        // A 134 × 28 black box with a 130 × 24 fill inset by 2 px, which leaves a
                        // 2 px border. Positions are in world pixels, so the camera offset is
                        // subtracted.
                        ImageDrawer.fillRect(GameState.graphics, 475 - GameState.cameraX, 43 - GameState.cameraY, 134, 28, 0);
                        ImageDrawer.fillRect(GameState.graphics, 477 - GameState.cameraX, 45 - GameState.cameraY, 130, 24, 15592398);
                        TextRenderer.drawOutlined(GameState.graphics, "\u4ece\u8fd9\u91cc\u5f00\u59cb\uff01", 482 - GameState.cameraX,
                                47 - GameState.cameraY, 0, 16777215, 0);
                    }
                    // Cross-hair through the selected point
                    ImageDrawer.fillRect(GameState.graphics, 0, pointCoords[selectedPoint][1] - GameState.cameraY, screenWidth, 1, 12975929);
                    // Two 1 px lines through the selected point form the cross-hair.
                    ImageDrawer.fillRect(GameState.graphics, pointCoords[selectedPoint][0] - GameState.cameraX, 0, 1, screenHeight, 12975929);
                    actorLayer.draw();
                    drawMenu(menuFromBattle);
                    drawMenuButtons();
                    drawPlayerPopupTexts();
                    drawTransition();
                    if (GameState.storyDialogOpen) {
                        drawStoryDialog();
                        break;
                    }
                    if (noticeOpen) {
                        drawQueuedDialogs();
                        break;
                    }
                    if (dialogActive) {
                        dialogResult = dialog.showTitledDialog(dialogMessage, "\u662f", "\u5426");
                        if (dialogResult == 0) break;
                        dialogActive = false;
                        break;
                    }
                    actorLayer.update(true);
                    int promptY = screenHeight - 50;
                    // Once the camera reaches the lowest position, the prompt moves from the
                    // bottom of the screen to y = 25.
                    if (GameState.cameraY >= DialogPanel.maxCameraY) {
                        promptY = 25;
                    }
                    drawScrollBar(0, promptY);
                    ChapterState.updateChapter();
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
                        menuTabCursor = 0;
                        menuFromBattle = false;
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
                                Shop.selectCategory(1);
                                Shop.selectItem(3);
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
                    drawAdPage();
                    break;
                }
                case 22: {
                    updateExitDialog();
                    break;
                }
                case 23: {
                    ImageDrawer.clear(GameState.graphics, 0);
                    ImageDrawer.setClip(GameState.graphics, 0, 0, screenWidth, screenHeight);
                    TextRenderer.drawOutlined(GameState.graphics, "\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", -1, screenHeight >> 1, 16777215,
                            0, 0);
                    TextRenderer.drawSoftKeys(GameState.graphics, "\u662f", "\u5426");
                    // Either answer drops the pause background and asks for garbage collection
                    // before leaving.
                    if (isActionHeld(32768)) {
                        resetGame(false);
                        loadSplashScreens();
                        backgroundImage = null;
                        System.gc();
                        break;
                    }
                    // Declining returns to screen 17 with music track 6 and the frame counter
                    // zeroed.
                    if (isActionHeld(65536)) {
                        GameState.screenFrames = 0;
                        setMusicTrack(6);
                        GameState.screenId = 17;
                        backgroundImage = null;
                        System.gc();
                    }
                    break;
                }
                case 24: {
                    scoreUploadScreen.drawRankings();
                    break;
                }
                case 25: {
                    MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
                    actorLayer.draw();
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
                        loadStep = 0;
                        if (Settings.checkSlot(selectedSlot)) {
                            quickLoad = false;
                            Settings.loadSlot(selectedSlot);
                            GameState.screenId = 2;
                            break;
                        }
                        quickLoad = true;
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
                    drawClassSelect();
                    break;
                }
                case 27: {
                    break;
                }
                case 28: {
                    drawExitConfirm();
                    break;
                }
                case 29: {
                    runSlotSelect();
                    break;
                }
                case 86: {
                    currentView.draw();
                    break;
                }
                default: {
                    break;
                }
            }
            // Every screen funnels here: flush the frame, drop key repeat and release the
            // Graphics.
            ImageDrawer.flush(GameState.graphics);
            if (GameState.unseenReleases != 0) {
                GameState.heldKeys = 0;
            }
            GameState.unseenReleases = 0;
            GameState.graphics = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	private void drawTipBox() {
		String tip = TextTable.getTips()[tipIndex];
		int charsPerLine = screenWidth / TextUtil.charWidth() - 1;
		String[] tipLines = TextRenderer.wrapText(tip, charsPerLine);
		int boxHeight = (tipLines.length + 1) * TextUtil.lineHeight() + 10;
		int boxY = (screenHeight - boxHeight) >> 1;
		boxY -= 10;
		ImageDrawer.drawFramedBox(graphics, 0, boxY, screenWidth, boxHeight, 1778207,
				11923888);
		ImageDrawer.drawFramedBox(graphics, 1, boxY + 1, screenWidth - 2, boxHeight - 2,
				11923888, 5280096);
		TextRenderer.drawShadowed(graphics, "小提示：", -1, boxY + 5, 15597476,
				6362880, 20);
		for (int j = 0; j < tipLines.length; j++)
			TextRenderer.drawShadowed(graphics, tipLines[j], -1, boxY + TextUtil.lineHeight() + 5
					+ j * 20, 15259487, 4600143, 20);
	}

	// Loads the current scene one step per call, fading out before and in after.
	private void loadScene() {
		// Each call runs one step and returns, so a load is spread over several frames. loadStep 0
		// is the idle/start state, and step 9 sets it back to 0.
		if (loadStep == 0) {
			// A run is loaded, so pages opened from it return to it rather than to the main menu.
			gameInProgress = true;
			System.out.println(new StringBuffer("场景ID:").append(sceneId).toString());
			System.out.println(new StringBuffer("地图ID:").append(SceneTable.lookup(sceneId)[0]).toString());
			System.out.println(new StringBuffer("精灵ID:").append(SceneTable.lookup(sceneId)[1]).toString());
			ImageDrawer.startFadeOut();
			MapRenderer.loaded = false;
			loadStep = 1;
			return;
		}
		if (loadStep == 1) {
			// Stays on step 1 until the fade-out finishes. Step 2 tears the scene down only after
			// the screen is dark.
			if (ImageDrawer.isFadeDone(1)) {
				loadStep = 2;
			}
			return;
		}
		if (loadStep == 2) {
			QuestManager.beginLoad();
			resetPanel();
			menuPhase = 0;
			sceneObjects.removeAllElements();
			EffectPool.clear();
			Settings.counter = 0;
			SceneScript.active = null;
			Settings.dirty = true;
			Stage.cleared = false;
			storyOverlayVisible = false;
			// Only column 0 of each popup slot is cleared. The other columns keep their values.
			for (int i = 0; i < popupSlots.length; i++) {
				popupSlots[i][0] = 0;
			}
			overlayImages = null;
			World.clearObjects();
			World.clearProps();
			clearBoss();
			companionSlots.removeAllElements();
			hitNumbers.reset();
			focusedSprite = -1;
			firstFrame = true;
			sceneEnded = false;
			MapRenderer.scrolling = false;
			eventRunning = false;
			setComboSequenceAndLock(-1, -1);
			textBox.reset(false);
			DialogBox.advanceScroll(0, 0);
			menuIndex = 0;
			World.resetView();
			inBattle = false;
			comboOverlay = null;
			infoPanel = null;
			hundredsDigit = null;
			tensDigit = null;
			onesDigit = null;
			shopOpen = false;
			loadStep = 3;
			return;
		}
		if (loadStep == 3) {
			ImageDrawer.clear(graphics, 0);
			if (!quickLoad) {
				drawTipBox();
				TextRenderer.drawShadowed(graphics, "装载中......", -1, screenHeight - 30, 16777215, 0, 20);
				// Moving to the next tip here means the next load shows a different tip. The
				// modulo wraps the index back to 0 after the last tip.
				tipIndex++;
				tipIndex %= TextTable.getTips().length;
			}
			loadStep = 4;
			return;
		}
		if (loadStep == 4) {
			loadUiImages();
			SceneScript.loadEvents(sceneId);
			SceneScript.loadTriggers(sceneId);
			loadStageImages(sceneId);
			world.load();
			introTimer = 0;
			needsRefresh = true;
			needsLayout = true;
			// pendingSlot -1 means no save is waiting. This runs after world.load(), so the saved
			// position, direction, wave count and map replace whatever the load set.
			if (Settings.pendingSlot != -1) {
				Settings.load(Settings.pendingSlot);
				World.posX = World.savedPosX;
				World.posY = World.savedPosY;
				World.direction = World.savedDirection;
				World.wavesSpawned = World.savedWavesSpawned;
				World.mapId = World.savedMapId;
				Settings.pendingSlot = -1;
			}
			for (int i = 0; i < SkillData.equipIds.length; i++) {
				if (SkillData.equipIds[i] >= 0 && SkillData.equipment[i] != null) {
					applyTierEffect(sprites[SkillData.equipIds[i]], SkillData.equipment[i][1] - 1);
				}
			}
			loadStep = 5;
			return;
		}
		if (loadStep == 5) {
			if (!quickLoad) {
				SceneScript.initEvents(sceneId);
				SceneScript.startEvents(sceneId, true);
				SceneScript.current = null;
				SceneScript.reset();
			}
			world.update();
			loadStep = 6;
			return;
		}
		if (loadStep == 6) {
			// While storyDialogOpen is set, loadStep stays at 6 and drawStoryDialog() runs on
			// every call. The fade-in starts only once the flag is clear.
			if (storyDialogOpen) {
				drawStoryDialog();
				return;
			}
			ImageDrawer.startFadeIn();
			// Step 7 is never used. The state goes straight from 6 to 8.
			loadStep = 8;
			return;
		}
		if (loadStep == 8) {
			MapRenderer.draw(cameraX, cameraY, graphics);
			world.update();
			// Only scene ids above 100 run the battle intro during the fade-in.
			if (sceneId > 100) {
				updateBattleIntro();
			}
			if (ImageDrawer.isFadeDone(1)) {
				loadStep = 9;
			}
			return;
		}
		if (loadStep == 9) {
			// Reset first so the next loadScene() call starts a new load. The code below can then
			// return early without leaving a stale step.
			loadStep = 0;
			setMusicTrack(1);
			GameCanvas.clearScrollMessages();
			QuestManager.refresh();
			QuestManager.updateTasks();
			QuestManager.updateMarkers();
			for (int i = 0; i < QuestManager.tasks.size(); i++) {
				if (sceneId == QuestManager.getStepScene(QuestManager.getTaskScript(QuestManager.getTaskQuest(i)),
						QuestManager.getTaskStep(i))) {
					QuestManager.setStepState(QuestManager.getTaskQuest(i), QuestManager.getTaskStep(i), 1);
				}
			}
			for (int i = 0; i < QuestManager.quests.size(); i++) {
				if (QuestManager.getQuestScene(QuestManager.getQuestId(QuestManager.getQuest(i))) == sceneId) {
					QuestManager.setQuestState((byte) QuestManager.getQuestId(QuestManager.getQuest(i)), 3, i);
				}
			}
			// Scenes below 100 go to state 19 with a menu overlay image. All other scenes go to
			// state 7.
			if (sceneId < 100) {
				screenId = 19;
				(overlayImages = new Image[1])[0] = ImageLoader.loadImage("/UI/GameMenuUI/ui15.png");
				return;
			}
			if (companionIndex != -1 && !sprites[companionIndex].flags[3]) {
				sprites[0].setAction(0, true, 33, 0, sprites[0].flags[0], 0, 1);
			}
			screenId = 7;
			return;
		}
	}

	public static void resumeMusic() {
		if (soundEnabled) {
			setMusicTrack(soundPlayer.track);
		}
	}

	private static void setMusicTrack(int track) {
		if (soundEnabled) {
			soundPlayer.track = track;
			// Only tracks 0 and 1 have music files. Any other track is stored but nothing plays.
			switch (track) {
				case 0:
					soundPlayer.play(TextTable.getMusicFiles()[0], true, 1);
					return;
				case 1:
					soundPlayer.play(TextTable.getMusicFiles()[1], true, 1);
					break;
				default:
					break;
			}
			return;
		}
		soundPlayer.stop();
	}

	public static void pauseGame() {
		if (screenId <= 0) {
			return;
		}
		// No pause while a popup menu or message box is open, in state 24, or when netBusy is
		// set. Setting paused makes the next mapKeyToAction() call swallow a key and restart the
		// music.
		if (!HudPanel.isActive() && !ScoreUploadScreen.visible && screenId != 24 && !netBusy) {
			paused = true;
			suspended = true;
			soundPlayer.stop();
		}
	}

	public static void clearSuspended() {
		suspended = false;
	}

	public static void clearKeys(int code) {
		unseenReleases = 0;
		lastKey = 0;
		keyCode = 0;
		heldKeys = 0;
	}

	// Maps a device key code to the game's key bit mask.
	public static int mapKeyToAction(int code) {
		// The first key after an interruption is consumed: it redraws the screen, resumes the
		// music and returns no key bits.
		if (paused) {
			GameCanvas2.musicResumePending = true;
			paused = false;
			if (soundEnabled) {
				soundPlayer.play(soundPlayer.currentFile, soundPlayer.looping, 1);
			}
			return 0;
		}
		// Digit keys '0' to '9' map to 1 << digit. Each negative navigation code sets its own bit
		// plus the bit of a digit key. For example, -1 gives 1024 | 4, the same bit as '2'. This
		// lets the direction tests below accept either key.
		switch (code) {
			case -22:
			case -7:
				return 65536;
			case -21:
			case -6:
				return 32768;
			case -5:
				return 16416;
			case -4:
				return 8256;
			case -3:
				return 4112;
			case -2:
				return 2304;
			case -1:
				return 1028;
			default:
				switch (code) {
					case 35:
						return 524288;
					case 42:
						return 262144;
					case 48:
						return 1;
					case 49:
						return 2;
					case 50:
						return 4;
					case 51:
						return 8;
					case 52:
						return 16;
					case 53:
						return 32;
					case 54:
						return 64;
					case 55:
						return 128;
					case 56:
						return 256;
					case 57:
						return 512;
					default:
						return 0;
				}
		}
	}

	public static boolean isActionHeld(int mask) {
		if (!ImageDrawer.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if ((keyCode & mask) != 0)
			return true;
		return false;
	}

	public static boolean isFireHeld(boolean fromKeyCode) {
		if (!ImageDrawer.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.storyDialogOpen || GameState.inputDisabled)
			return false;
		// fromKeyCode picks between the keyCode and lastKey fields. The digit-key tests below
		// always read keyCode.
		int keys = fromKeyCode ? keyCode : lastKey;
		if (isKeyBlocked(keys))
			return false;
		// 0x4020 is 16384 | 32: code -5 or digit '5'.
		return (keys & 0x4020) != 0;
	}

	public static boolean isDownHeld(boolean fromKeyCode) {
		if (!ImageDrawer.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.storyDialogOpen || GameState.inputDisabled)
			return false;
		int keys = fromKeyCode ? keyCode : lastKey;
		if (isKeyBlocked(keys))
			return false;
		// 0x900 is 2048 | 256: code -2 or digit '8'.
		return (keys & 0x900) != 0;
	}

	public static boolean isUpHeld(boolean fromKeyCode) {
		if (!ImageDrawer.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.storyDialogOpen || GameState.inputDisabled)
			return false;
		int keys = fromKeyCode ? keyCode : lastKey;
		if (isKeyBlocked(keys))
			return false;
		// 0x404 is 1024 | 4: code -1 or digit '2'.
		return (keys & 0x404) != 0;
	}

	public static boolean isLeftHeld(boolean fromKeyCode) {
		if (!ImageDrawer.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.storyDialogOpen || GameState.inputDisabled)
			return false;
		int keys = fromKeyCode ? keyCode : lastKey;
		if (isKeyBlocked(keys))
			return false;
		// 0x1010 is 4096 | 16: code -3 or digit '4'.
		return (keys & 0x1010) != 0;
	}

	public static boolean isRightHeld(boolean fromKeyCode) {
		if (!ImageDrawer.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.storyDialogOpen || GameState.inputDisabled)
			return false;
		int keys = fromKeyCode ? keyCode : lastKey;
		if (isKeyBlocked(keys))
			return false;
		// 0x2040 is 8192 | 64: code -4 or digit '6'.
		return (keys & 0x2040) != 0;
	}

	public static boolean isKey1Pressed(boolean ignored) {
		if (!ImageDrawer.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.storyDialogOpen || GameState.inputDisabled)
			return false;
		int keys = keyCode;
		if (isKeyBlocked(keys))
			return false;
		return (keys & 2) != 0;
	}

	public static boolean isKey3Pressed(boolean ignored) {
		if (!ImageDrawer.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.storyDialogOpen || GameState.inputDisabled)
			return false;
		int keys = keyCode;
		if (isKeyBlocked(keys))
			return false;
		return (keys & 8) != 0;
	}

	public static boolean isKey7Pressed(boolean ignored) {
		if (!ImageDrawer.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.storyDialogOpen || GameState.inputDisabled)
			return false;
		int keys = keyCode;
		if (isKeyBlocked(keys))
			return false;
		return (keys & 0x80) != 0;
	}

	public static boolean isKey9Pressed(boolean ignored) {
		if (!ImageDrawer.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.storyDialogOpen || GameState.inputDisabled)
			return false;
		int keys = keyCode;
		if (isKeyBlocked(keys))
			return false;
		return (keys & 0x200) != 0;
	}

	public static boolean isKey0Pressed(boolean ignored) {
		if (!ImageDrawer.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.storyDialogOpen || GameState.inputDisabled)
			return false;
		int keys = keyCode;
		if (isKeyBlocked(keys))
			return false;
		return (keys & 1) != 0;
	}

	public static boolean isStarPressed(boolean ignored) {
		if (!ImageDrawer.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.storyDialogOpen || GameState.inputDisabled)
			return false;
		int keys = keyCode;
		if (isKeyBlocked(keys))
			return false;
		return (keys & 0x40000) != 0;
	}

	public static boolean isPoundPressed(boolean ignored) {
		if (!ImageDrawer.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.storyDialogOpen || GameState.inputDisabled)
			return false;
		int keys = keyCode;
		if (isKeyBlocked(keys))
			return false;
		return (keys & 0x80000) != 0;
	}

	private static boolean isKeyBlocked(int keys) {
		if (!ImageDrawer.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		return false;
	}

	private static boolean isInputLocked() {
		// A cutsceneActor of -1 means no actor is set, so input is not locked.
		if (SceneScript.cutsceneActor != -1
				&& !GameState.sprites[SceneScript.cutsceneActor].controllable)
			return true;
		return false;
	}

	public static void addPopupText(String text, int color) {
		popupQueue.addElement(new PopupText(cMIDlet.instance, text, color));
	}

	private static int getPopupOffset(int index) {
		return ((PopupText) (popupQueue.elementAt(index))).offset;
	}

	private static void setPopupOffset(int index, int offset) {
		((PopupText) (popupQueue.elementAt(index))).offset = offset;
	}

	private static int getPopupTimer(int index) {
		return ((PopupText) (popupQueue.elementAt(index))).timer;
	}

	/**
	 * Popup texts are drawn above sprites[0] and move 5 px per frame. Phase 0 rises to offset -15.
	 * Phase 1 stacks the texts so the last one added stays at -15 and each older one sits 25 px
	 * higher. For example, with 3 texts, index 0 stops at -65.
	 */
	private static void drawPlayerPopupTexts() {
		ImageDrawer.setClip(graphics, 0, 0, screenWidth, screenHeight, 0);
		int size = popupQueue.size();
		if (size > 0) {
			BossState player = sprites[0];
			for (int i = 0; i < size; i++) {

				ImageDrawer.drawText(graphics, ((PopupText)popupQueue.elementAt(i)).text, (player.getX() >> 8) - cameraX,
								(player.getY() >> 8) - cameraY + getPopupOffset(i) - 30,((PopupText)popupQueue
											.elementAt(i)).color, 0,1,1,33);

				switch (((PopupText) popupQueue.elementAt(i)).phase) {
					case 0:
						if (getPopupOffset(i) > -15) {
							setPopupOffset(i, getPopupOffset(i) - 5);
							break;
						} else {
							((PopupText) popupQueue.elementAt(i)).phase = 1;
							continue;
						}
					case 1:
						if (getPopupOffset(i) > -15 - (size - 1 - i) * 25)
							setPopupOffset(i, getPopupOffset(i) - 5);
						((PopupText) popupQueue.elementAt(i)).timer = getPopupTimer(i) + 1;
						// A text is removed once its timer passes 5, after 6 frames in phase 1.
						if (getPopupTimer(i) <= 5)
							continue;
						popupQueue.removeElementAt(i);
						size = popupQueue.size();
						// The index steps back after a removal so the element that moved into slot
						// i is not skipped. size is reread for the same reason.
						i--;
						continue;
				}
			}
		}
	
	}

	public static void addFloatText(int x, int y, int type, int count, int category, int grade,
			int affix) {
		floatTexts.addElement(new FloatText(cMIDlet.instance, x, y, type, count, category,
				grade, affix));
	}

	private static void setFloatY(int i, int value) {
		((FloatText) (floatTexts.elementAt(i))).y = value;
	}

	private static int getFloatX(int i) {
		return ((FloatText) (floatTexts.elementAt(i))).x;
	}

	private static int getFloatY(int i) {
		return ((FloatText) (floatTexts.elementAt(i))).y;
	}

	private static int getFloatType(int i) {
		return ((FloatText) (floatTexts.elementAt(i))).type;
	}

	private static int getFloatCount(int i) {
		return ((FloatText) (floatTexts.elementAt(i))).count;
	}

	private static int getFloatGrade(int i) {
		return ((FloatText) (floatTexts.elementAt(i))).color;
	}

	private static void setFloatPhase(int i, int value) {
		((FloatText) (floatTexts.elementAt(i))).phase = value;
	}

	private static void setFloatTimer(int i, int value) {
		((FloatText) (floatTexts.elementAt(i))).timer = value;
	}

	private static int getFloatTimer(int i) {
		return ((FloatText) (floatTexts.elementAt(i))).timer;
	}

	private static void drawFloatTexts() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < floatTexts.size(); i++) {
			String text = "";
			if (getFloatCount(i) > 1)
				text = (new StringBuffer()).append("X")
						.append(getFloatCount(i)).toString();
			ImageDrawer.drawText(graphics, (new StringBuffer())
					.append(ItemInfo.getName(getFloatType(i)))
							.append(text).toString(), getFloatX(i), getFloatY(i),
					ItemInfo.gradeColor(getFloatGrade(i)),0, 1, 1, 33);
			// Phase 0 rises 10 px per frame until y drops below the value held in timer, and then
			// timer is reused as a frame counter. Phase 1 holds for 11 frames. Phase 2 moves
			// toward (20, 30) in 10 px steps.
			switch (((FloatText) (floatTexts.elementAt(i))).phase) {
				case 0:
					setFloatY(i, getFloatY(i)-10);
					if (getFloatY(i) < getFloatTimer(i)) {
						setFloatPhase(i, 1);
						setFloatTimer(i, 0);
					}
					break;
				case 1:
					setFloatTimer(i, getFloatTimer(i) + 1);
					if (getFloatTimer(i) > 10)
						setFloatPhase(i, 2);
					break;
				case 2:
					if (getFloatX(i) > 20)
						((FloatText) (floatTexts.elementAt(i))).x = getFloatX(i)-10;
					if (getFloatY(i) > 30)
						setFloatY(i, getFloatY(i)-10);
					break;
			}
			// When the text reaches the top-left corner, the item is added to GameInfo and the
			// entry is removed from the queue.
			if (getFloatX(i) <= 20 && getFloatY(i) <= 30) {
				GameInfo.addItem(getFloatType(i),
						((FloatText) (floatTexts.elementAt(i))).category, 0,
						getFloatCount(i), getFloatGrade(i),
						((FloatText) (floatTexts.elementAt(i))).source);
				floatTexts.removeElementAt(i);
				i--;
			}
		}
	}

	/**
	 * Each call grows the array by one row. Existing rows are kept by reference, not copied. Row
	 * layout: kind, amount, x, y, 0, y - 20. For example, a y of 100 stores 80 in
	 * column 5. A null array means there are no drops.
	 */
	public static void addDrop(int kind, int amount, int x, int y) {
		if (drops == null) {
			drops = new int[1][6];
			drops[0][0] = kind;
			drops[0][1] = amount;
			drops[0][2] = x;
			drops[0][3] = y;
			drops[0][4] = 0;
			drops[0][5] = y - 20;
		} else {
			int[][] grownDrops = new int[drops.length + 1][6];
			for (int i = 0; i < drops.length; i++)
				grownDrops[i] = drops[i];

			grownDrops[drops.length][0] = kind;
			grownDrops[drops.length][1] = amount;
			grownDrops[drops.length][2] = x;
			grownDrops[drops.length][3] = y;
			grownDrops[drops.length][4] = 0;
			grownDrops[drops.length][5] = y - 20;
			drops = grownDrops;
		}
	}

	private static void removeDrop(int index) {
		// Removing the last remaining row sets the array back to null, which addDrop() treats as
		// empty.
		if (drops.length <= 1) {
			drops = null;
		} else {
			// The four-wide rows made here are all replaced by existing rows below, so the kept
			// rows still have six columns.
			int shrunkDrops[][] = new int[drops.length - 1][4];
			for (int j = 0; j < index; j++)
				shrunkDrops[j] = drops[j];

			for (int k = index; k < shrunkDrops.length; k++)
				shrunkDrops[k] = drops[k + 1];

			drops = shrunkDrops;
		}
	}


    public static void showToast(String text, int duration) {
        addScrollMessage(text, duration, 6);
    }


    //金币效果
    private void drawCoinFloaters() {
        // Each drop row is {kind, amount, x, y, phase, n}; kind 0 is gold, 1 and 2 are the healing
        // item. Phase 0 rises 10 px a frame until y passes n. Phase 1 reuses n as a frame count
        // and waits 11 frames. Phase 2 slides up and left by 10 px a frame.
        if (drops == null) return;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        loop:
        for (int i = 0; i < drops.length; i++) {
            switch (drops[i][0]) {
                case 0:
                    graphics.setColor(0);
                    // The black copy one pixel down-right is a shadow, so it must be drawn before
                    // the coloured text.
                    TextUtil.drawString(graphics, new StringBuffer(String.valueOf(drops[i][1])).append("金币").toString(), drops[i][2] + 1, drops[i][3] + 1, 33);
                    graphics.setColor(0xf3ac3e);
                    TextUtil.drawString(graphics, new StringBuffer(String.valueOf(drops[i][1])).append("金币").toString(), drops[i][2], drops[i][3], 33);
                    switch (drops[i][4]) {
                        case 0:
                            drops[i][3] -= 10;
                            if (drops[i][3] < drops[i][5]) {
                                drops[i][4] = 1;
                                drops[i][5] = 0;
                            }
                            break;
                        case 1:
                            drops[i][5] += 1;
                            if (drops[i][5] > 10) {
                                drops[i][4] = 2;
                            }
                            break;
                        case 2:
                            // This is the horizontal stop point; with a 12 px font it is 5 + 9 + 1
                            // = 15.
                            if (drops[i][2] > 5 + (TextUtil.lineHeight() + 6) / 2 + 1) {
                                drops[i][2] -= 10;
                            }

                            if (drops[i][3] > 31) {
                                drops[i][3] -= 10;
                            }
                            break;
                    }
                    // Entering the top-left 40 x 80 corner collects the drop. This check runs in
                    // every phase, not only phase 2.
                    if (drops[i][2] <= 40 && drops[i][3] <= 80) {
                        // The payout scales with unlockStage while the label shows the base
                        // amount. For example, a drop of 5 at unlockStage 2 adds 15 gold.
                        GameInfo.addGold((ChapterState.unlockStage + 1) * drops[i][1]);
                        // Stepping i back makes the loop's increment revisit this slot. When row 0
                        // is the one collected, the pass ends here, and the remaining rows are
                        // drawn and moved on the next call.
                        removeDrop(i--);
                        if (i < 0) {
                            return;
                        }
                    }
                    continue;
                case 1:
                case 2:
                    graphics.setColor(0);
                    TextUtil.drawString(graphics, new StringBuffer("金疮药 X").append(drops[i][1]).toString(), drops[i][2] + 1, drops[i][3] + 1, 33);
                    graphics.setColor(0xff12);
                    TextUtil.drawString(graphics, new StringBuffer("金疮药 X").append(drops[i][1]).toString(),drops[i][2], drops[i][3], 33);
                    switch (drops[i][4]) {
                        case 0:
                            drops[i][3] -= 10;
                            if (drops[i][3] < drops[i][5]) {
                                drops[i][4] = 1;
                                drops[i][5] = 0;
                            }
                            break;
                        case 1:
                            drops[i][5] += 1;
                            if (drops[i][5] > 10) {
                                drops[i][4] = 2;
                            }
                            break;
                        case 2:
                            if (drops[i][2] > 5 + (TextUtil.lineHeight() + 6) / 2 + 1) {
                                drops[i][2] -= 10;
                            }
                            if (drops[i][3] > 31) {
                                drops[i][3] -= 10;
                            }
                            break;
                    }
                    if (drops[i][2] <= 40 && drops[i][3] <= 80) {
                        // Unlike gold, the item amount is granted unscaled; adding it refreshes
                        // hpPotionCount.
                        GameInfo.addItem(43,1,0,drops[i][1]);
                        addCornerPopupText(new StringBuffer("获得金疮药X+").append(drops[i][1]).toString(), 0xff12);
                        removeDrop(i--);
                        if (i < 0) {
                            return;
                        }
                        continue loop;
                    }
                    continue;
            }
            continue;
        }
        return;
    }

    /**
     * This is the class picker. Three orbs rotate between one front slot and two raised back
     * slots, and the selected class's description scrolls below them.
     */
    private void drawClassSelect() {
        int realWidth;
        int realHeight;
        // The panel is capped at 176 x 208 only when both sides exceed it; otherwise it takes the
        // whole screen.
        if (screenWidth > 176 && screenHeight > 208) {
            realWidth = 176;
            realHeight = 208;
        } else {
            realWidth = screenWidth;
            realHeight = screenHeight;
        }

        // Shift binds looser than minus, so this centres the panel. A 240 x 320 screen gives
        // panelX 32 and panelY 56.
        int panelX = screenWidth - realWidth >> 1;
        int panelY = screenHeight - realHeight >> 1;

        // 每项：x, y, 宽, 高, x步长, y步长
        int[][] orbTargetPos = new int[][]{
                {panelX + realWidth / 2 - 30, panelY, 60, 60, 0, 0},
                {panelX + realWidth / 2 - 25 - 44, panelY - 25, 44, 44, 0, 0},
                {panelX + realWidth / 2 + 25, panelY - 25, 44, 44, 0, 0}};
        // On the first frame the orbs start exactly on their targets. Later frames keep the orbs'
        // own positions while the targets are rebuilt.
        if (orbRects == null) {
            orbRects = orbTargetPos;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        ImageDrawer.fillRect(graphics, panelX - 2, panelY + 30 - 2, realWidth + 4, realHeight - 30 + 4, 0x17aa6);
        ImageDrawer.fillRect(graphics, panelX, panelY + 30, realWidth, realHeight - 30, 0xfcf3ea);

        // This orders the orbs by y, so the raised back ones are drawn first and the front orb
        // covers them.
        for (int i = 1; i < orbDrawOrder.length; i++) {
            int position = 0;
            for (int j = 0; j < i; j++) {
                if (orbRects[orbDrawOrder[i]][1] < orbRects[orbDrawOrder[j]][1]) {
                    position = orbDrawOrder[i];
                    orbDrawOrder[i] = orbDrawOrder[j];
                    orbDrawOrder[j] = position;
                }
            }
        }


        for (int i = 0; i < orbDrawOrder.length; i++) {
            // Orb k heads for slot (heroClass + k) % 3 by its stored step, clamped so it never
            // overshoots the target.
            if (orbRects[orbDrawOrder[i]][0] < orbTargetPos[(heroClass + orbDrawOrder[i]) % 3][0]) {
                orbRects[orbDrawOrder[i]][0] += orbRects[orbDrawOrder[i]][4];
                if (orbRects[orbDrawOrder[i]][0] >= orbTargetPos[(heroClass + orbDrawOrder[i]) % 3][0]) {
                    orbRects[orbDrawOrder[i]][0] = orbTargetPos[(heroClass + orbDrawOrder[i]) % 3][0];
                }
            } else if (orbRects[orbDrawOrder[i]][0] > orbTargetPos[(heroClass + orbDrawOrder[i]) % 3][0]) {
                orbRects[orbDrawOrder[i]][0] -= orbRects[orbDrawOrder[i]][4];
                if (orbRects[orbDrawOrder[i]][0] <= orbTargetPos[(heroClass + orbDrawOrder[i]) % 3][0]) {
                    orbRects[orbDrawOrder[i]][0] = orbTargetPos[(heroClass + orbDrawOrder[i]) % 3][0];
                }
            }
            if (orbRects[orbDrawOrder[i]][1] < orbTargetPos[(heroClass + orbDrawOrder[i]) % 3][1]) {
                orbRects[orbDrawOrder[i]][1] += orbRects[orbDrawOrder[i]][5];
                if (orbRects[orbDrawOrder[i]][1] >= orbTargetPos[(heroClass + orbDrawOrder[i]) % 3][1]) {
                    orbRects[orbDrawOrder[i]][1] = orbTargetPos[(heroClass + orbDrawOrder[i]) % 3][1];
                }
            } else if (orbRects[orbDrawOrder[i]][1] > orbTargetPos[(heroClass + orbDrawOrder[i]) % 3][1]) {
                orbRects[orbDrawOrder[i]][1] -= orbRects[orbDrawOrder[i]][5];
                if (orbRects[orbDrawOrder[i]][1] <= orbTargetPos[(heroClass + orbDrawOrder[i]) % 3][1]) {
                    orbRects[orbDrawOrder[i]][1] = orbTargetPos[(heroClass + orbDrawOrder[i]) % 3][1];
                }
            }
            // Size follows height: on the front slot it is 60, and on a back slot 25 px higher it
            // is 60 - 12 = 48.
            orbRects[orbDrawOrder[i]][2] = 60 - (orbTargetPos[0][1] - orbRects[orbDrawOrder[i]][1]) / 2;
            orbRects[orbDrawOrder[i]][3] = 60 - (orbTargetPos[0][1] - orbRects[orbDrawOrder[i]][1]) / 2;
            ImageDrawer.fillRect(graphics, orbRects[orbDrawOrder[i]][0] - 2, orbRects[orbDrawOrder[i]][1] - 2, orbRects[orbDrawOrder[i]][2] + 4, orbRects[orbDrawOrder[i]][3] + 4, 0x284c);
            ImageDrawer.fillRect(graphics, orbRects[orbDrawOrder[i]][0], orbRects[orbDrawOrder[i]][1], orbRects[orbDrawOrder[i]][2], orbRects[orbDrawOrder[i]][3], 0x138dc6);
            // Labels follow the orb index, not the slot the orb sits in.
            String[] schoolNames = new String[]{"圣力", "风暴", "灵能"};
            String[] titleNames = new String[]{"驱魔使", "阴阳师", "除妖师"};
            TextRenderer.drawOutlined(graphics, schoolNames[orbDrawOrder[i]], orbRects[orbDrawOrder[i]][0] + orbRects[orbDrawOrder[i]][2] / 2, orbRects[orbDrawOrder[i]][1] + orbRects[orbDrawOrder[i]][3] / 2 - 1, 0xffffff, 0x62d5f0, 33);
            TextRenderer.drawOutlined(graphics, titleNames[orbDrawOrder[i]], orbRects[orbDrawOrder[i]][0] + orbRects[orbDrawOrder[i]][2] / 2, orbRects[orbDrawOrder[i]][1] + orbRects[orbDrawOrder[i]][3] / 2 + 1, 0xffffff, 0x62d5f0, 17);
        }
        animTick++;
        animTick %= 12;
        // animTick runs 0..11, so animTick / 3 % 3 gives 0, 1, 2, 0 and the arrows shift outwards
        // by up to 2 px.
        TextRenderer.drawOutlined(graphics, "<<", panelX + realWidth / 2 - 35 - animTick / 3 % 3, panelY + 10 + 15, 0x621295, 56567, 24);
        TextRenderer.drawOutlined(graphics, ">>", panelX + realWidth / 2 + 35 + animTick / 3 % 3, panelY + 10 + 15, 0x621295, 56567, 20);
        String[] desc = new String[]{
                "0x0000ff<圣力驱魔使>^\n0xFF0000未开启^\n元力：升级+25生命\n金刚：升级+1抵抗\n圣盾：每秒恢复1%魔力\n0xff0000绝地风暴：被攻击时13%几率不受伤害并用驱魔掌反击敌人。^\n评价：综合素质较高的战士类驱魔使，特点是生命较高。",
                "0x0000ff<圣力驱魔使>^\n元力：升级+25生命\n金刚：升级+1抵抗\n圣盾：每秒恢复1%魔力\n0xff0000绝地风暴：被攻击时13%几率不受伤害并用驱魔掌反击敌人。^\n评价：综合素质较高的战士类驱魔使，特点是生命较高。",
                "0x0000ff<灵能除妖师>^\n0xFF0000未开启^\n灵能：升级+15生命\n充沛：每秒恢复2%魔力\n0xff0000麻痹：所有伤害都有3%的几率让敌人晕厥。^\n评价：虽然生命较低，但源源不断的魔力是释放大量技能的基础，具有强大控制力的职业。\n使用需求：需要圣力驱魔使40级之后即可开启。",
                "0x0000ff<灵能除妖师>^\n灵能：升级+15生命\n充沛：每秒恢复2%魔力\n0xff0000麻痹：所有伤害都有3%的几率让敌人晕厥。^\n评价：虽然生命较低，但源源不断的魔力是释放大量技能的基础，具有强大控制力的职业。",
                "0x0000ff<风暴阴阳师>^\n0xFF0000未开启^\n生命：升级+22点生命\n发挥：升级+1幸运\n圣盾：每秒恢复1%魔力。\n0xff0000风暴使者：所有技能没有冷却时间。^\n评价：风暴驱魔师是神秘的职业，因为极少有人掌握它们。\n使用需求：需要游戏通关即可开启。",
                "0x0000ff<风暴阴阳师>^\n生命：升级+22点生命\n发挥：升级+1幸运\n圣盾：每秒恢复1%魔力。\n0xff0000风暴使者：所有技能没有冷却时间。^\n评价：风暴驱魔师是神秘的职业，因为极少有人掌握它们。"
        };
        // Each class has two texts: even entries carry the locked notice, and odd ones are shown
        // once classUnlocked marks the class unlocked. For example, class 2 unlocked reads desc[5].
        int unlockedOffset = classUnlocked[heroClass] ? 1 : 0;
        int textHeight = 0;
        graphics.setClip(panelX + 10, panelY + 70, realWidth, realHeight - 70 - 30);
        int[] textSize = textBox.drawText(graphics, desc[(heroClass << 1) + unlockedOffset], 0x8f2e38, panelX + 20, panelY + 70 + scrollOffset, realWidth - 20 - 20, realHeight + 300 - 70 - 30);
        TextRenderer.drawSoftKeys(graphics, "确定", "返回");
        textHeight = textSize[1];
        // Only text that nearly fills the box scrolls, at 1 px a frame. Once it has moved wholly
        // above the top, it restarts from the bottom of the box.
        if (textHeight >= realHeight - 70 - 30 - 20) {
            scrollOffset--;
            if (scrollOffset < -textHeight) {
                scrollOffset = realHeight - 70 - 30;
            }
        }
        // While the notice is open, every other key is ignored until the closing key is held.
        if (noticeOpen) {
            ImageDrawer.drawFramedBox(graphics, panelX + realWidth / 2 - 64, panelY + realHeight / 2 - 20, 128, 40, 1778207, 11923888);
            ImageDrawer.drawFramedBox(graphics, panelX + realWidth / 2 - 64 + 3, panelY + realHeight / 2 - 20 + 3, 128 - 3 - 3, 40 - 3 - 3, 11923888, 5280096);
            graphics.setColor(0);
            TextUtil.drawString(graphics, "未开启", panelX + realWidth / 2 + 1, panelY + realHeight / 2 + 1 + 10, 33);
            graphics.setColor(0xffffff);
            TextUtil.drawString(graphics, "未开启", panelX + realWidth / 2, panelY + realHeight / 2 + 10, 33);
            if (isActionHeld(114720)) {
                noticeOpen = false;
            }
        } else {
            if (isActionHeld(4112)) {
                heroClass--;
                // Every class change restarts the description scroll 20 px down.
                scrollOffset = 20;
                if (heroClass < 0) {
                    heroClass = 2;
                }
                for (int i = 0; i < orbDrawOrder.length; i++) {
                    // The step is a fifth of the remaining distance, rounded up, so each orb arrives
                    // in about five frames. The +3 does not change the slot, since the sum is never
                    // negative.
                    orbRects[orbDrawOrder[i]][4] = (Math.abs(orbTargetPos[(heroClass + orbDrawOrder[i] + 3) % 3][0] - orbRects[orbDrawOrder[i]][0]) + 4) / 5;
                    orbRects[orbDrawOrder[i]][5] = (Math.abs(orbTargetPos[(heroClass + orbDrawOrder[i] + 3) % 3][1] - orbRects[orbDrawOrder[i]][1]) + 4) / 5;
                }
                textBox.reset(true);
            } else if (isActionHeld(8256)) {
                scrollOffset = 20;
                heroClass++;
                if (heroClass > 2) {
                    heroClass = 0;
                }
                for (int i = 0; i < orbDrawOrder.length; i++) {
                    orbRects[orbDrawOrder[i]][4] = (Math.abs(orbTargetPos[(heroClass + orbDrawOrder[i] + 3) % 3][0] - orbRects[orbDrawOrder[i]][0]) + 4) / 5;
                    orbRects[orbDrawOrder[i]][5] = (Math.abs(orbTargetPos[(heroClass + orbDrawOrder[i] + 3) % 3][1] - orbRects[orbDrawOrder[i]][1]) + 4) / 5;
                }
                textBox.reset(true);
            } else if (isActionHeld(49184)) {
                // Only an unlocked class goes on to the slot list's difficulty choice (state 8),
                // which starts the stage; a locked class opens the notice instead.
                if (classUnlocked[heroClass]) {
                    textBox.reset(true);
                    screenId = 18;
                    slotMenuStep = 8;
                    return;
                }
                noticeOpen = true;
            } else if (isActionHeld(65536)) {
                textBox.reset(true);
                // Every Settings entry is reset before leaving for the other screen.
                for (int j = 0; j < Settings.slotUsed.length; j++) {
                    Settings.checkSlot(j);
                }
                saveMenuFromMainMenu = true;
                screenId = 18;
            }
        }
        return;
    }

    // Skill selection screen: draws both skill columns and handles choosing, learning and switching skills.
    private static void drawSkillMenu() {
        // When drawButtonPrompt returns true, nothing else on this screen is drawn or handled this
        // frame.
        if (drawButtonPrompt(0, "确定", "返回", false)) {
            return;
        }
        int[] bounds = getCenterOffsets();
        int left = bounds[0];
        int top = bounds[1];
        int boxWidth = bounds[2];
        int boxHeight = bounds[3];
        ImageDrawer.drawImage(graphics, Resources.images[3], left, top + 40, 0);
        ImageDrawer.drawPanel(graphics, Resources.images[4], left + 5, top + 40 + Resources.images[3].getHeight() + 5, 156, 160, 0);
        ImageDrawer.drawTransformed(graphics, Resources.images[3], left + boxWidth - Resources.images[3].getWidth(), top + 40, 1, 0);
        ImageDrawer.drawPanel(graphics, Resources.images[4], left + (boxWidth - 156 - 5), top + 40 + Resources.images[3].getHeight() + 5, 156, 160, 0);
        ImageDrawer.drawPanel(graphics, Resources.images[4], left + boxWidth / 2, top + 40 + Resources.images[3].getHeight() + 5 + 80, 78, 160, 3);
        ImageDrawer.drawRegion(graphics, Resources.images[17], left + Resources.images[3].getWidth() / 2 + 5, top + 40 + Resources.images[3].getHeight() / 2, Resources.images[17].getWidth() / 2, 0, Resources.images[17].getWidth() / 2, Resources.images[17].getHeight(), 6);
        ImageDrawer.drawRegion(graphics, Resources.images[17], left + screenWidth - Resources.images[3].getWidth() + Resources.images[17].getWidth() / 2 + 5, top + 40 + Resources.images[3].getHeight() / 2, 0, 0, Resources.images[17].getWidth() / 2, Resources.images[17].getHeight(), 10);
        String levelLabel = "等级需求";
        ImageDrawer.drawPanel(graphics, left + boxWidth / 2, top + 32 + 10 + 10, TextUtil.stringWidth(levelLabel) + 2, TextUtil.lineHeight() + 2, 3);
        ImageDrawer.drawText(graphics, levelLabel, left + boxWidth / 2, top + 32 + 10 + 10, 16777215, 0, 3);
        // Works out to screenWidth - 162, the x distance between the two columns. For example, a
        // width of 240 gives 78, so the right highlight sits at 156.
        int columnSpacing = screenWidth - 156 - 12 + 6;
        for (int i = 0; i < 5; ++i) {
            if (selectedRow == i) {
                // Each row's highlight is drawn only for the current selection. The row step is
                // (image 18 height + 50) / 5 pixels.
                ImageDrawer.fillRect(graphics, 78 + selectedColumn * columnSpacing, top + 40 + Resources.images[3].getHeight() + 5 + selectedRow * (Resources.images[18].getHeight() + 50) / 5 + 23, Resources.images[18].getWidth() / 2 + 10, Resources.images[18].getHeight() / 5 + 3, 1348864, 3);
                ImageDrawer.drawRect(graphics, 78 + selectedColumn * columnSpacing - 1, top + 40 + Resources.images[3].getHeight() + 5 + selectedRow * (Resources.images[18].getHeight() + 50) / 5 + 23, Resources.images[18].getWidth() / 2 + 10, Resources.images[18].getHeight() / 5 + 3, 0, 3);
            }
            // learnedSkills is laid out as row * 2 + column (index 0..9), with 1 meaning learned;
            // descriptions uses the same index.
            if (learnedSkills[i << 1] == 0) {
                ImageDrawer.drawRegion(graphics, Resources.images[19], 78 - Resources.images[19].getWidth() / 4, top + 40 + Resources.images[3].getHeight() + 5 + i * (Resources.images[19].getHeight() + 50) / 5 + 23, 0, i * Resources.images[19].getHeight() / 5, Resources.images[19].getWidth() / 2, Resources.images[19].getHeight() / 5, 6);
            } else {
                ImageDrawer.drawRegion(graphics, Resources.images[18], 78 - Resources.images[19].getWidth() / 4, top + 40 + Resources.images[3].getHeight() + 5 + i * (Resources.images[18].getHeight() + 50) / 5 + 23, 0, i * Resources.images[18].getHeight() / 5, Resources.images[18].getWidth() / 2, Resources.images[18].getHeight() / 5, 6);
                // Here skillRowLearned entries are only ever set to true, so a row keeps its
                // change price once any skill in it has been learned.
                skillRowLearned[i] = true;
            }
            if (learnedSkills[(i << 1) + 1] == 0) {
                ImageDrawer.drawRegion(graphics, Resources.images[19], screenWidth - 78 + Resources.images[17].getWidth() / 2 - 5, top + 40 + Resources.images[3].getHeight() + 5 + i * (Resources.images[19].getHeight() + 50) / 5 + 23, Resources.images[19].getWidth() / 2, i * Resources.images[19].getHeight() / 5, Resources.images[19].getWidth() / 2, Resources.images[19].getHeight() / 5, 10);
            } else {
                ImageDrawer.drawRegion(graphics, Resources.images[18], screenWidth - 78 + Resources.images[17].getWidth() / 2 - 5, top + 40 + Resources.images[3].getHeight() + 5 + i * (Resources.images[18].getHeight() + 50) / 5 + 23, Resources.images[18].getWidth() / 2, i * Resources.images[18].getHeight() / 5, Resources.images[18].getWidth() / 2, Resources.images[18].getHeight() / 5, 10);
                skillRowLearned[i] = true;
            }
            ImageDrawer.drawNumber(graphics, uiImages[0], skillRequiredLevels[i], left + boxWidth / 2, top + 40 + Resources.images[3].getHeight() + 5 + i * (Resources.images[18].getHeight() + 50) / 5 + 23, 3);
        }
        String[] descriptions = new String[]{"习得泰坦重拳，点击屏幕左下方拳头图标挥动重拳给敌人造成伤害并且带有击飞效果。", "习得冥火之弓，点击屏幕左下方弓箭图标拉动冥弓对远处的敌人造成连续的伤害。", "习得治愈之灵，血药瓶的回复量加倍。", "习得魔源之魂，魔瓶的回复量加倍。", "习得神武归一，每点连击都会增加2%伤害。", "习得魔源返无，能量罩的吸收效果变强，消耗变少。", "习得封魔斩帖，点击屏幕右下方火焰图标最强的攻击技能，对大范围的敌人造成巨大的伤害。", "习得冰雷禁锢，点击屏幕右下方冰雪图标将范围内的敌人定身，使敌人在一段时间内无法行动。", "习得技巧大师，技能的冷却时间减半。", "习得机关大师，大幅度减少机关对主角的伤害。"};
        ImageDrawer.drawPanel(graphics, Resources.images[1], left + boxWidth / 2, top + boxHeight - 23 - 5 - 26, boxWidth - 36, 60, 33);
        ImageDrawer.drawPanel(graphics, left + boxWidth / 2, top + boxHeight - 23 - 5 - 26 - 2, boxWidth - 36, 60, 33);
        // The skill description is drawn only while browsing. activePanel values 1 to 5 are the
        // message and dialog states.
        if (activePanel != 1 && activePanel != 2 && activePanel != 3 && activePanel != 4 && activePanel != 5) {
            textBox.drawText(graphics, descriptions[selectedColumn + (selectedRow << 1)], 16777215, 10 + left + boxWidth / 2 - (boxWidth - 36) / 2, top + boxHeight - 23 + 10 - 68 - 30 + 5 - 2, boxWidth - 36 - 20, 60);
            if (!textBox.isScrolling() && textBox.isFullyShown() && GameCanvas.isActionHeld(13) && !textBox.scrollDown()) {
                textBox.reset(false);
            }
        }
        // skillRowLearned must already be updated by the drawing loop above. A row with either column
        // learned is charged SkillData.changeCosts; otherwise the price is skillRequiredLevels squared times
        // 10, e.g. a required level of 3 gives 90 gold.
        int cost = skillRowLearned[selectedRow] ? SkillData.changeCosts[selectedRow] : skillRequiredLevels[selectedRow] * skillRequiredLevels[selectedRow] * 10;
        if (activePanel == 0) {
            for (int i = 0; i < 2; ++i) {
                for (int j = 0; j < 5; ++j) {
                    // Touch hit boxes use fixed screen coordinates (x 35 plus column spacing, y 95
                    // plus 28 per row), not left/top, so they must be moved by hand if the layout
                    // changes.
                    if (TouchWheel.consumePendingTap(35 + i * columnSpacing, 95 + j * 28, Resources.images[18].getWidth() / 2 + 10, Resources.images[18].getHeight() / 5 + 3)) {
                        // A tap on an unselected cell only selects it. A tap on the selected cell
                        // acts like the confirm key below.
                        if (selectedColumn != i || selectedRow != j) {
                            selectedColumn = i;
                            selectedRow = j;
                            textBox.reset(false);
                            // This break leaves only the row loop; the column loop still runs.
                            break;
                        }
                        // This is the same decision order as the key confirm below: level
                        // check first, then neither learned (buy), then this column learned, then
                        // the other column learned (change). Keep both paths in step.
                        if (skillRequiredLevels[selectedRow] <= SkillData.getLevel(0)) {
                            if (learnedSkills[selectedRow << 1] == 0 && learnedSkills[(selectedRow << 1) + 1] == 0) {
                                activePanel = 4;
                                textBox.reset(false);
                            } else if (learnedSkills[(selectedRow << 1) + selectedColumn] == 1) {
                                activePanel = 3;
                                textBox.reset(false);
                            } else {
                                activePanel = 2;
                                textBox.reset(false);
                            }
                        } else {
                            activePanel = 1;
                            textBox.reset(false);
                        }
                    }
                }
            }
        }
        // activePanel states: 0 browse, 1 level too low, 2 change-skill dialog, 3 already learned,
        // 4 buy dialog, 5 not enough gold. Every message or dialog returns to 0.
        switch (activePanel) {
            case 0: {
                // Leaving the screen clears the selection, so the menu reopens on row 0, left
                // column.
                if (isActionHeld(65536)) {
                    selectedColumn = 0;
                    selectedRow = 0;
                    setMode(0);
                    return;
                }
                if (isActionHeld(4112)) {
                    selectedColumn = 0;
                    textBox.reset(false);
                    return;
                }
                if (isActionHeld(8256)) {
                    selectedColumn = 1;
                    textBox.reset(false);
                    return;
                }
                if (isActionHeld(1028)) {
                    // The row index is clamped to 0..4, with no wrap-around.
                    if (--selectedRow < 0) {
                        selectedRow = 0;
                    }
                    textBox.reset(false);
                    return;
                }
                if (isActionHeld(2304)) {
                    textBox.reset(false);
                    if (++selectedRow > 4) {
                        selectedRow = 4;
                        return;
                    }
                    return;
                } else if (isActionHeld(49184)) {
                    if (skillRequiredLevels[selectedRow] > SkillData.getLevel(0)) {
                        activePanel = 1;
                        textBox.reset(false);
                        return;
                    }
                    if (learnedSkills[selectedRow << 1] == 0 && learnedSkills[(selectedRow << 1) + 1] == 0) {
                        activePanel = 4;
                        textBox.reset(false);
                        return;
                    }
                    // The check above already excluded the case where neither column is learned, so
                    // falling through means only the other column of this row is learned.
                    if (learnedSkills[(selectedRow << 1) + selectedColumn] == 1) {
                        activePanel = 3;
                        textBox.reset(false);
                        return;
                    }
                    activePanel = 2;
                    textBox.reset(false);
                    return;
                } else {
                    return;
                }
            }
            case 1: {
                if (drawMessageAndWait("等级不足", 16711680)) {
                    activePanel = 0;
                    textBox.reset(false);
                    return;
                }
                return;
            }
            case 2: {
                // Only results 1 (yes) and 2 (no) change state. Any other result leaves
                // activePanel at 2, so the dialog is shown again on the next call.
                switch (dialog.showTitledDialog(new StringBuffer("两边技能只能学习一个,是否花费").append(cost).append("金币更改技能?").toString(), "是", "否")) {
                    case 1: {
                        // Gold is checked before anything changes. On a shortfall, neither skill
                        // nor gold is touched, and the not-enough-gold message follows.
                        if (cost <= GameInfo.getGold()) {
                            int otherColumn = selectedColumn == 0 ? 1 : 0;
                            // Only one skill per row may be learned: unlearn the one in the other column first.
                            if (learnedSkills[(selectedRow << 1) + otherColumn] == 1) {
                                switch (((selectedRow << 1) + otherColumn)) {
                                    case 0: {
                                        skillButtons[0][0] = 7;
                                        SkillData.setUnlocked(7, false);
                                        SkillData.assignSlot(7, -1);
                                        break;
                                    }
                                    case 1: {
                                        skillButtons[0][0] = 6;
                                        SkillData.setUnlocked(6, false);
                                        SkillData.assignSlot(6, -1);
                                        break;
                                    }
                                    case 6: {
                                        skillButtons[1][0] = 4;
                                        SkillData.setUnlocked(4, false);
                                        SkillData.assignSlot(4, -1);
                                        break;
                                    }
                                    case 7: {
                                        skillButtons[1][0] = 5;
                                        SkillData.setUnlocked(5, false);
                                        SkillData.assignSlot(5, -1);
                                        break;
                                    }
                                }
                                // The other column's counter is cleared only after its skill state
                                // is undone, and before the chosen skill is learned.
                                learnedSkills[(selectedRow << 1) + otherColumn] = 0;
                            }
                            learnSkill((selectedRow << 1) + selectedColumn);
                            textBox.reset(false);
                            // Gold is spent only after the skill is learned, and by the price
                            // computed above as cost.
                            GameInfo.spendGold(cost);
                            activePanel = 0;
                            textBox.reset(false);
                            return;
                        }
                        activePanel = 5;
                        textBox.reset(false);
                        return;
                    }
                    case 2: {
                        activePanel = 0;
                        textBox.reset(false);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 3: {
                if (drawMessageAndWait("已经学习", 63022)) {
                    activePanel = 0;
                    textBox.reset(false);
                    return;
                }
                return;
            }
            case 4: {
                switch (dialog.showTitledDialog(new StringBuffer("是否花费").append(skillRequiredLevels[selectedRow] * skillRequiredLevels[selectedRow] * 10).append("金币学习技能?").toString(), "是", "否")) {
                    case 1: {
                        // The buy path always uses the base price skillRequiredLevels squared times 10. It is
                        // reached only when neither column of the row is learned.
                        if (skillRequiredLevels[selectedRow] * skillRequiredLevels[selectedRow] * 10 <= GameInfo.getGold()) {
                            learnSkill((selectedRow << 1) + selectedColumn);
                            textBox.reset(false);
                            GameInfo.spendGold(skillRequiredLevels[selectedRow] * skillRequiredLevels[selectedRow] * 10);
                            activePanel = 0;
                            textBox.reset(false);
                            return;
                        }
                        activePanel = 5;
                        textBox.reset(false);
                        return;
                    }
                    case 2: {
                        activePanel = 0;
                        textBox.reset(false);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 5: {
                if (drawMessageAndWait("金币不足", 16711680)) {
                    activePanel = 0;
                    textBox.reset(false);
                    // After the not-enough-gold message is dismissed, this path switches the
                    // screen and starts chapter 3, but only when payments are enabled.
                    if (Settings.networkEnabled) {
                        Shop.selectCategory(1);
                        ChapterState.startChapter(3);
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Marks skill n learned. Only indices 0, 1, 6 and 7 also unlock a skill and assign it a slot.
     * Row 0 shares slot 7 and row 3 shares slot 9, so each row's two skills occupy one slot. The
     * other indices only set the counter.
     */
    private static void learnSkill(int n) {
        learnedSkills[n] = 1;
        switch (n) {
            case 0: {
                // skillButtons[0][0] holds the skill id learned in row 0 and skillButtons[1][0] the one in
                // row 3. The unlearn code in drawSkillMenu writes the same cells.
                skillButtons[0][0] = 7;
                SkillData.setUnlocked(7, true);
                SkillData.assignSlot(7, 7);
                return;
            }
            case 1: {
                skillButtons[0][0] = 6;
                SkillData.setUnlocked(6, true);
                SkillData.assignSlot(6, 7);
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                return;
            }
            case 4: {
                return;
            }
            case 5: {
                return;
            }
            case 6: {
                skillButtons[1][0] = 4;
                SkillData.setUnlocked(4, true);
                SkillData.assignSlot(4, 9);
                return;
            }
            case 7: {
                skillButtons[1][0] = 5;
                SkillData.setUnlocked(5, true);
                SkillData.assignSlot(5, 9);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Forwards to the overload with true as its first argument. The other arguments pass through
     * unchanged.
     */
    private static int[] drawItemGrid(int[] items, int x, int y, int width, int height, boolean handleKeys) {
        return drawItemGrid(true, items, x, y, width, height, handleKeys);
    }

    /**
     * Runs once per frame. activePanel picks the step of the flow (0 to 10), and each case below
     * moves it on or leaves the screen.
     */
    private static void updateGemInlayScreen() {
        // Panels 4 and above use prompt mode 5, and lower panels use 2.
        int buttonMode = activePanel > 3 ? 5 : 2;
        String backLabel = "返回";
        String okLabel = "确定";
        if (drawButtonPrompt(buttonMode, okLabel, backLabel, false)) {
            return;
        }
        int[] offsets = getCenterOffsets();
        int originX = offsets[0];
        int originY = offsets[1];
        int areaWidth = offsets[2];
        // The list holds at most the first 4 entries of item list 14 for the current tab. It is
        // refetched lazily whenever something sets gemIds to null.
        if (gemIds == null) {
            gemIds = GameInfo.copyRange(GameInfo.getItemList(14, currentItemIndex), 0, 4);
        }

        boolean keysEnabled = activePanel == 0;
        boolean showTabs = activePanel < 4;
        int listTop = originY + 50;
        // -1 while nothing has been chosen, 0 to confirm, 1 to leave
        int action;
        // Tapping the tab that is already current breaks out with action 0, which skips the key
        // handling for this frame. Tapping any other tab switches to it and drops back to panel 0.
        tabs: {
            if (showTabs) {
                int height = Resources.images[3].getHeight();
                // With lastSlot 1, only one tab is drawn, showing the current tab's frame, and tab
                // taps are not read.
                if (lastSlot != 1) {
                    for (int tab = 0; tab < 3; tab++) {
                        ImageDrawer.drawImage(graphics, Resources.images[3], 0, listTop + tab * (height + 5), 0);
                        // images[34] holds three frames side by side, and tab n shows the frame at
                        // n * width / 3.
                        ImageDrawer.drawRegion(graphics, Resources.images[34],
                                Resources.images[3].getWidth() - Resources.images[34].getWidth() / 3 - 5,
                                listTop + tab * (height + 5) + 5, tab * Resources.images[34].getWidth() / 3, 0,
                                Resources.images[34].getWidth() / 3, Resources.images[34].getHeight(), 0, 20);
                        if (currentItemIndex == tab) {
                            ImageDrawer.drawImage(graphics, Resources.images[23],
                                    Resources.images[3].getWidth() - Resources.images[23].getWidth(),
                                    listTop + currentItemIndex * (height + 5) - 1, 0);
                        }
                    }

                    for (int tab = 0; tab < 3; tab++) {
                        if (TouchWheel.consumePendingTap(Resources.images[3].getWidth() - Resources.images[23].getWidth(),
                                listTop + tab * (height + 5) - 1, Resources.images[23].getWidth(),
                                Resources.images[23].getHeight())) {
                            if (currentItemIndex == tab) {
                                action = 0;
                                break tabs;
                            }

                            currentItemIndex = tab;
                            activePanel = 0;
                            gemIds = null;
                            choiceBox.reset(false);
                            textBox.reset(false);
                        }
                    }
                } else {
                    ImageDrawer.drawImage(graphics, Resources.images[3], 0, listTop + 0 * (height + 5), 0);
                    ImageDrawer.drawRegion(graphics, Resources.images[34],
                            Resources.images[3].getWidth() - Resources.images[34].getWidth() / 3 - 5,
                            listTop + 0 * (height + 5) + 5, currentItemIndex * Resources.images[34].getWidth() / 3, 0,
                            Resources.images[34].getWidth() / 3, Resources.images[34].getHeight(), 0, 20);
                }

                // Keys act only in panel 0. The first mask steps toward tab 0 and the second
                // toward tab 2, clamped to 0..2. Both clear gemIds so the new tab's list loads
                // next frame.
                if (keysEnabled) {
                    if (isActionHeld(1028)) {
                        if (currentItemIndex > 0) {
                            --currentItemIndex;
                        } else {
                            currentItemIndex = 0;
                        }

                        gemIds = null;
                        choiceBox.reset(false);
                        textBox.reset(false);
                        action = -1;
                    } else if (isActionHeld(2304)) {
                        if (currentItemIndex < 2) {
                            ++currentItemIndex;
                        } else {
                            currentItemIndex = 2;
                        }

                        gemIds = null;
                        choiceBox.reset(false);
                        textBox.reset(false);
                        action = -1;
                    } else if (isActionHeld(49184)) {
                        action = 0;
                    } else if (isActionHeld(65536)) {
                        action = 1;
                    } else {
                        action = -1;
                    }
                } else {
                    action = -1;
                }
            } else {
                action = -1;
            }
        }

        // resetSelection() nulls gemIds, so every GameInfo.inlayGem(gemIds[selectedIndex[0]], ...)
        // below has to run before resetSelection() in the same branch, or it would index a null
        // array.
        selectedIndex = drawItemGrid(gemIds, originX + (screenWidth - 320) / 2, originY + 50, 320, 128, activePanel == 1);
        int highlightedItem = -1;
        if ((activePanel == 1 || activePanel == 3 || activePanel == 6) && gemIds != null) {
            // The list can be shorter than 4, so an index past its end means nothing is
            // highlighted.
            highlightedItem = selectedIndex[0] < gemIds.length ? gemIds[selectedIndex[0]] : -1;
        }

        // The flag is true in panels 0 to 3 and false in 4 to 10.
        drawItemPanel(Resources.images[1], highlightedItem, originX + areaWidth / 2, originY + screenHeight - 30, 340, 130,
                activePanel != 4 && activePanel != 5 && activePanel != 6 && activePanel != 7
                        && activePanel != 8 && activePanel != 9 && activePanel != 10, 33);
        // From panel 4 on, this image sits 12 pixels lower.
        ImageDrawer.drawImage(graphics, Resources.images[28], screenWidth / 2,
                originY + 40 + 128 + Resources.images[28].getHeight() / 2 + (activePanel < 4 ? 0 : 12), 3);
        System.out.println("BuyState = " + activePanel);
        // Shift binds looser than subtraction, so this is (screenWidth - 340) / 2, the left edge
        // of a centred 340-wide menu; a 480-wide screen gives 70.
        int slotMenuX = screenWidth - 340 >> 1;
        int choice;
        switch(activePanel) {
        case 0:
            // Action 0 opens the list in panel 1. Action 1 leaves the screen and clears lastSlot
            // and the selection.
            if (action == 0) {
                activePanel = 1;
                return;
            }

            if (action == 1) {
                lastSlot = -1;
                selectedIndex = null;
                setMode(0);
                textBox.reset(false);
                choiceBox.reset(false);
            }
            break;
        case 1:
            // Panel 1 adds nothing here. drawItemGrid above is interactive only in this panel.
            return;
        case 2:
            // Panel 2 lasts a single frame, then returns to panel 1 with the menu closed.
            activePanel = 1;
            textBox.reset(false);
            return;
        case 3:
            // The option menu is shown only when the second selection value is not 1.
            if (selectedIndex[1] != 1) {
                String[] options = new String[]{"镶嵌", "丢弃", "取消"};
                if ((choice = drawVerticalMenu(options, originY + 64, Resources.images[26].getWidth(), Resources.images[26].getHeight(), verticalMenuCursor)) == 0) {
                    // lastSlot decides where confirming goes: 0 to panel 6, 1 to panel 8 after
                    // inlaying into itemRow, 2 leaves through setMode(2), and any other value,
                    // such as -1, to panel 4.
                    if (lastSlot == 0) {
                        activePanel = 6;
                    } else if (lastSlot == 1) {
                        activePanel = 8;
                        GameInfo.inlayGem(gemIds[selectedIndex[0]], itemRow);
                    } else if (lastSlot == 2) {
                        setMode(2);
                        equipmentState = 3;
                        currentItemIndex = enhanceItem;
                    } else {
                        activePanel = 4;
                    }

                    choiceBox.reset(false);
                    resetSelection();
                } else if (choice == 1) {
                    // Discarding sets the item level to -1 and returns to the list at row 0.
                    GameInfo.setItemLevel(gemIds[selectedIndex[0]], -1);
                    resetSelection();
                    itemRow = 0;
                    activePanel = 1;
                } else if (choice == 2 || choice == 3) {
                    activePanel = 2;
                    resetSelection();
                }
            }
            break;
        case 4:
            choice = drawSlotMenu(slotMenuX, 40, 340, 150, true);
            if (choice == 0) {
                // Confirming a disabled row only clears the selection. A row holding a gem asks for
                // replacement (panel 5) unless lastSlot is 1 or more. A free row is filled and
                // moves to panel 9.
                if (attributeEnabled[currentItemIndex][itemRow]) {
                    if (SkillData.hasGem(currentItemIndex, itemRow)) {
                        if (lastSlot < 1) {
                            activePanel = 5;
                        } else {
                            itemRow = 0;
                            activePanel = 1;
                            lastSlot = 0;
                        }
                    } else {
                        GameInfo.inlayGem(gemIds[selectedIndex[0]], itemRow);
                        activePanel = 9;
                    }
                }

                resetSelection();
                choiceBox.reset(false);
                textBox.reset(false);
            } else if (choice == 1) {
                itemRow = 0;
                activePanel = 1;
                gridColumn = 0;
                gridRow = 0;
                gridTopRow = 0;
                resetSelection();
                choiceBox.reset(false);
            }
            break;
        case 5:
            drawSlotMenu(slotMenuX, 40, 340, 150, true);
            choice = dialog.showTitledDialog("替换新的宝石会摧毁以前的宝石是否继续镶嵌？", "确定", "取消");
            if (choice == 1) {
                // The dialog returns 1 for its first button and 2 for its second. On cancel with
                // lastSlot below 1, the state still moves to panel 9, but nothing is purchased.
                if (lastSlot < 1) {
                    // gemIds may still be null on this frame, since the previous frame's
                    // resetSelection() cleared it.
                    if (gemIds != null) {
                        GameInfo.inlayGem(gemIds[selectedIndex[0]], itemRow);
                    }

                    activePanel = 9;
                } else if (lastSlot >= 1) {
                    activePanel = 1;
                    gridColumn = 0;
                    gridRow = 0;
                    gridTopRow = 0;
                }

                resetSelection();
                choiceBox.reset(false);
            } else if (choice == 2) {
                if (lastSlot < 1) {
                    activePanel = 9;
                } else {
                    activePanel = 8;
                }

                gridColumn = 0;
                gridRow = 0;
                gridTopRow = 0;
                resetSelection();
                choiceBox.reset(false);
            }
            break;
        case 6:
            if ((choice = drawSlotMenu(slotMenuX, 40, 340, 150, true)) == 0) {
                if (attributeEnabled[currentItemIndex][itemRow]) {
                    if (SkillData.hasGem(currentItemIndex, itemRow)) {
                        activePanel = 5;
                    } else {
                        GameInfo.inlayGem(gemIds[selectedIndex[0]], itemRow);
                        activePanel = 7;
                    }
                }

                choiceBox.reset(false);
                textBox.reset(false);
                resetSelection();
            } else if (choice == 1) {
                gridColumn = 0;
                gridRow = 0;
                gridTopRow = 0;
                activePanel = 1;
                itemRow = 0;
                resetSelection();
                choiceBox.reset(false);
                textBox.reset(false);
            }
            break;
        case 7:
            if ((choice = drawSlotMenu(slotMenuX, 40, 340, 150, true)) == 0 || choice == 1) {
                if (attributeEnabled[currentItemIndex][itemRow]) {
                    // After this round with lastSlot 1, it becomes 2, so the next confirm in panel
                    // 3 leaves through setMode(2).
                    if (lastSlot == 1) {
                        lastSlot = 2;
                    }

                    itemRow = 0;
                    activePanel = 1;
                    gridColumn = 0;
                    gridRow = 0;
                    gridTopRow = 0;
                    resetSelection();
                    choiceBox.reset(false);
                }
            }
            break;
        case 8:
            if ((choice = drawSlotMenu(slotMenuX, 40, 340, 150, true)) == 0) {
                if (attributeEnabled[currentItemIndex][itemRow]) {
                    if (SkillData.hasGem(currentItemIndex, itemRow)) {
                        activePanel = 5;
                    } else {
                        activePanel = 2;
                    }
                }

                resetSelection();
                choiceBox.reset(false);
                textBox.reset(false);
            } else if (choice == 1) {
                // Cancelling here leaves the screen through setMode(2) with tab 0, lastSlot -1 and
                // equipmentState 0.
                currentItemIndex = 0;
                lastSlot = -1;
                setMode(2);
                equipmentState = 0;
            }
            break;
        case 9:
            if ((choice = drawSlotMenu(slotMenuX, 40, 340, 150, true)) == 0) {
                if (attributeEnabled[currentItemIndex][itemRow]) {
                    itemRow = 0;
                    activePanel = 1;
                    lastSlot = -1;
                    gridColumn = 0;
                    gridRow = 0;
                    gridTopRow = 0;
                }

                choiceBox.reset(false);
                textBox.reset(false);
                resetSelection();
            } else if (choice == 1) {
                gridColumn = 0;
                gridRow = 0;
                gridTopRow = 0;
                lastSlot = -1;
                itemRow = 0;
                activePanel = 1;
                choiceBox.reset(false);
                textBox.reset(false);
                resetSelection();
            }
            break;
        default:
            break;
        }
    }

    /**
     * This does not close choiceBox, so callers that need it closed do so themselves.
     */
    private static void resetSelection() {
        verticalMenuX = 650;
        verticalMenuCursor = 0;
        gemIds = null;
        textBox.reset(false);
    }

    // Returns 0 when the selected slot is confirmed, 1 when cancelled, -1 otherwise.
    private static int drawSlotMenu(int x, int y, int width, int height, boolean modal) {
        int rowHeight = Resources.images[24].getHeight();
        int slotHeight = Resources.images[3].getHeight();
        ImageDrawer.drawPanel(graphics, Resources.images[4], x, 40, 340, 150, 0);

        // A disabled slot shows images[33]. A slot holding a gem shows that gem's icon from the
        // icon sheet.
        for (int slot = 0; slot < 3; ++slot) {
            ImageDrawer.drawImage(graphics, Resources.images[3], 0, 50 + slot * (slotHeight + 10), 0);
            if (!attributeEnabled[currentItemIndex][slot]) {
                ImageDrawer.drawImage(graphics, Resources.images[33], Resources.images[3].getWidth() - Resources.images[23].getWidth() + 5, 50 + slot * (slotHeight + 10) + Resources.images[3].getHeight() / 2, 6);
            } else if (SkillData.hasGem(currentItemIndex, slot)) {
                ItemInfo.drawIcon(graphics, Resources.images[8], Resources.images[23].getWidth() + 9, 50 + slot * (slotHeight + 10) + Resources.images[3].getHeight() / 2, SkillData.socketGems[currentItemIndex][slot][0], 6);
            }

            if (itemRow == slot) {
                ImageDrawer.drawImage(graphics, Resources.images[23], Resources.images[3].getWidth() - Resources.images[23].getWidth(), 50 + itemRow * (slotHeight + 10) - 2, 20);
                ImageDrawer.drawPanel(graphics, Resources.images[24], screenWidth / 2, 50 + itemRow * (slotHeight + 10) + Resources.images[24].getHeight() / 2, 320, rowHeight, 3);
            }

            if (attributeEnabled[currentItemIndex][slot]) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (SkillData.hasGem(currentItemIndex, slot)) {
                    ImageDrawer.drawText(graphics, ItemInfo.getName(SkillData.socketGems[currentItemIndex][slot][0]), screenWidth / 2, 50 + slot * (slotHeight + 10) + rowHeight / 2, 0xFFFFFF, 3);
                } else {
                    ImageDrawer.drawText(graphics, "可镶嵌", screenWidth / 2, 50 + slot * (slotHeight + 10) + rowHeight / 2, 0xFFFFFF, 3);
                }
            }
        }

        // As with the tabs, a tap on a different row only moves the cursor, and a tap on the
        // current row confirms it.
        for (int slot = 0; slot < 3; ++slot) {
            if (TouchWheel.consumePendingTap(Resources.images[3].getWidth() - Resources.images[23].getWidth() + 1, 50 + slot * (slotHeight + 10) - 1,
                    Resources.images[3].getWidth() + 320, Resources.images[3].getHeight())) {
                if (itemRow == slot) {
                    return 0;
                }

                itemRow = slot;
                choiceBox.reset(false);
            }
        }

        String noAttributeText = "无属性";
        // The unlock level grows by 3 per row: row 0 reads +0, row 1 +3, row 2 +6.
        String lockedText = new StringBuffer("需强化").append(equipmentNames[currentItemIndex]).append("至 +").append(itemRow * 3).append("后开启").toString();
        // For a 640-high screen and a 20-high images[28], this gives 640 - 40 - 150 - 20 - 30 + 11
        // - 12 = 399.
        int infoHeight = screenHeight - 40 - 150 - Resources.images[28].getHeight() - 30 + 11 - 12;
        ImageDrawer.drawPanel(graphics, Resources.images[1], screenWidth / 2, 265 + Resources.images[28].getHeight() / 2 - 18, 340, infoHeight, 3);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (attributeEnabled[currentItemIndex][itemRow]) {
            if (SkillData.hasGem(currentItemIndex, itemRow)) {
                String description = ItemInfo.describe(SkillData.socketGems[currentItemIndex][itemRow][0], 1, true, false, -1, -1);
                choiceBox.drawText(graphics, description, 16777215, 180, 170 + Resources.images[28].getHeight() + 10 + 12, 284, infoHeight - 20);
                // The text box closes only once its text is done, key 13 is pressed and it is not
                // busy.
                if (choiceBox.isFullyShown() && GameCanvas.isActionHeld(13) && !choiceBox.scrollDown()) {
                    choiceBox.reset(false);
                }
            } else {
                ImageDrawer.drawText(graphics, noAttributeText, 180, 170 + Resources.images[28].getHeight() + 10 + 12, 16777215, 0);
            }
        } else {
            choiceBox.drawText(graphics, lockedText, 16777215, 180, 170 + Resources.images[28].getHeight() + 10 + 12, 294, infoHeight - 20);
            if (choiceBox.isFullyShown() && GameCanvas.isActionHeld(13) && !choiceBox.scrollDown()) {
                choiceBox.reset(false);
            }
        }

        // The cursor is clamped to rows 0..2. Closing choiceBox makes the text for the new row
        // start over.
        if (isActionHeld(1028)) {
            if (itemRow > 0) {
                --itemRow;
            } else {
                itemRow = 0;
            }

            choiceBox.reset(false);
        } else if (isActionHeld(2304)) {
            if (itemRow < 2) {
                ++itemRow;
            } else {
                itemRow = 2;
            }

            choiceBox.reset(false);
        } else {
            // Confirm and cancel are read only on frames where the cursor did not move.
            if (isActionHeld(49184)) {
                return 0;
            }

            if (isActionHeld(65536)) {
                return 1;
            }
        }

        return -1;
    }

    /**
     * Stores the lowest index whose item id is 49, so a duplicate later on is ignored. It stays -1
     * when the count is 0 or nothing matches.
     */
    public static void findItemIndex() {
        materialSlot = -1;
        int count = GameInfo.getCount();

        for (int index = 0; index < count; ++index) {
            if (GameInfo.getItemId(index) == 49) {
                materialSlot = index;
                return;
            }
        }

    }

    public static void updateEnchant() {
        String backLabel = "\u8fd4\u56de";
        String okLabel = "\u786e\u5b9a";
        if (drawButtonPrompt(2, okLabel, backLabel, false)) {
            return;
        }
        int[] rect = getCenterOffsets();
        int left = rect[0];
        int top = rect[1];
        int width = rect[2];
        int height = rect[3];
        // The list is cached until it is set back to null.
        if (gemIds == null) {
            gemIds = GameInfo.getItemList(0, 2);
        }
        // The list takes input only in state 1.
        int[] listState = drawItemGrid(gemIds, left + 20, top + 32, 135, 55, activePanel == 1);
        int selectedItem = -1;
        if (activePanel == 1 && gemIds != null) {
            // listState[0] is an index into gemIds. It is range checked because the list can
            // be shorter, and -1 leaves the panel empty.
            selectedItem = listState[0] < gemIds.length ? gemIds[listState[0]] : -1;
        }
        // Drops the remembered slot once it no longer holds item 49, which makes the count read as
        // 0.
        if (GameInfo.getItemId(materialSlot) != 49) {
            materialSlot = -1;
        }
        short materialCount;
        if (materialSlot != -1) {
            materialCount = GameInfo.getItemCount(materialSlot);
        } else {
            materialCount = 0;
        }
        String materialText = new StringBuffer(String.valueOf(ItemInfo.getName(49))).append(" X ").append(materialCount).toString();
        ImageDrawer.drawPanel(GameState.graphics, left + width / 2 - 1, top + 32 + 55 - 1, TextUtil.stringWidth(materialText) + 2,
                TextUtil.lineHeight() + 2, 17);
        ImageDrawer.drawText(GameState.graphics, materialText, left + width / 2, top + 32 + 55, 16777215, 0, 17);
        // The detail panel is hidden while the tooltip or the confirm dialog is open.
        drawItemPanel(Resources.uiImages[4], selectedItem, left + width / 2, top + height - 25, width - 36,
                height - 32 - 50 - 23 - 5 - 20 + 20 - 20, activePanel != 5 && activePanel != 4, 33);
        switch (activePanel) {
            case 0:
                activePanel = 1;
                if (isActionHeld(65536)) {
                    setMode(0);
                }
                textBox.reset(false);
                return;
            case 1:
                return;
            case 2:
                activePanel = 1;
                textBox.reset(false);
                return;
            case 3:
                // The popup is anchored at listState[2] and listState[3]. Any choice other than 0,
                // 1 or -2 keeps state 3, so the popup stays open.
                if (listState[1] != 1) {
                    int choice = updateListMenu(new String[]{"\u9644\u9b54", "\u67e5\u770b"}, listState[2], listState[3]);
                    if (choice == 0) {
                        activePanel = 5;
                        textBox.reset(false);
                        return;
                    }
                    if (choice == 1) {
                        activePanel = 4;
                        textBox.reset(false);
                        return;
                    }
                    if (choice == -2) {
                        activePanel = 2;
                        textBox.reset(false);
                        return;
                    }
                }
                break;
            case 4:
                {
                    // item tooltip
                    int tipX = listState[2];
                    int tipY = listState[3];
                    Graphics graphics = GameState.graphics;
                    int item = gemIds[listState[0]];
                    short itemId = GameInfo.getItemId(item);
                    short itemGrade = GameInfo.getItemGrade(item);
                    if (!tipMeasured) {
                        // measure the text without drawing it
                        graphics.setClip(0, 0, 0, 0);
                        int[] size = textBox.drawText(graphics, ItemInfo.describe(itemId, 1, true, true, itemGrade, item), 16777215,
                                tipX + 5, tipY + 5 - tipScroll, screenWidth / 2 - 12, -1);
                        tipMeasured = true;
                        tipTargetWidth = size[0] + 12;
                        tipTargetHeight = size[1] + 12;
                        // Caps the box at half the screen less an 8 px margin.
                        if (tipTargetWidth > screenWidth / 2) {
                            tipTargetWidth = screenWidth / 2 - 8;
                        }
                        if (tipTargetHeight > screenHeight / 2) {
                            tipTargetHeight = screenHeight / 2 - 8;
                        }
                    }
                    // flip the box to stay on screen; bit 0 = left, bit 1 = up
                    int corner = 0;
                    // Flips the box to the other side of the anchor with an 8 px gap. For example,
                    // screenWidth 240, tipX 200 and width 112 give tipX = 200 - 120 = 80.
                    if (tipX + tipTargetWidth > screenWidth) {
                        tipX -= tipTargetWidth + 8;
                        corner++;
                    }
                    if (tipY + tipTargetHeight > screenHeight) {
                        tipY -= tipTargetHeight + 8;
                        corner += 2;
                    }
                    int targetWidth = tipTargetWidth;
                    int targetHeight = tipTargetHeight;
                    int boxX = tipX;
                    int boxY = tipY;
                    // grow the box towards its target size
                    if (tipWidth < targetWidth && (tipWidth += 90) > targetWidth) {
                        tipWidth = targetWidth;
                    }
                    if (tipHeight < targetHeight && (tipHeight += 110) > targetHeight) {
                        tipHeight = targetHeight;
                    }
                    // On a flipped side the far edge stays fixed at tipX + targetWidth (or tipY +
                    // targetHeight), so the box grows back towards the anchor.
                    switch (corner) {
                        case 1:
                            boxX = tipX + targetWidth - tipWidth;
                            break;
                        case 2:
                            boxY = tipY + targetHeight - tipHeight;
                            break;
                        case 3:
                            boxX = tipX + targetWidth - tipWidth;
                            boxY = tipY + targetHeight - tipHeight;
                            break;
                        default:
                            break;
                    }
                    graphics.setClip(boxX, boxY, tipWidth, tipHeight);
                    graphics.setColor(11316396);
                    graphics.fillRect(boxX, boxY, tipWidth, tipHeight);
                    graphics.setColor(0);
                    graphics.fillRect(boxX + 1, boxY + 1, tipWidth - 2, tipHeight - 2);
                    graphics.setClip(boxX + 5, boxY + 5, tipWidth - 12, tipHeight - 10);
                    int[] textSize = textBox.drawText(graphics, ItemInfo.describe(itemId, 1, true, true, itemGrade, item), 16777215,
                            boxX + 5, boxY + 5 - tipScroll, targetWidth - 12, -1);
                    textBox.release();
                    // scroll bar
                    int barX = boxX + tipWidth - 3;
                    int viewHeight = tipHeight - 10;
                    int textHeight = textSize[2];
                    int scrollBefore = tipScroll;
                    // Thumb length is view² / text. A 100 px view over 400 px of text gives 25 px,
                    // and it is 0 when the text fits.
                    int barHeight = viewHeight * viewHeight / textHeight;
                    if (viewHeight >= textHeight) {
                        barHeight = 0;
                    }
                    int barY = scrollBefore * viewHeight / textHeight;
                    graphics.setColor(16711680);
                    graphics.setClip(barX, boxY + 5 + barY, 1, barHeight);
                    graphics.fillRect(barX, boxY + 5 + barY, 1, barHeight);
                    // Same geometry as the drawn bar, but not zeroed when the text fits. It is
                    // used only for hit areas.
                    int thumbY = tipScroll * (tipHeight - 10) / textSize[2];
                    int thumbHeight = (tipHeight - 10) * (tipHeight - 10) / textSize[2];
                    boolean closed;
                    // Checks run in this order. A press on the thumb strip is consumed and does
                    // nothing. Keys 1028 or a press above the thumb scroll up by 20. Keys 2304 or
                    // a press below it scroll down by 20. Otherwise a close key or a press in the
                    // box, apart from its right 40 px, closes the tooltip.
                    if (!TouchWheel.consumePendingTap(boxX + tipWidth - 3 - 10, boxY + 5 + thumbY, 20, thumbHeight)) {
                        if (!isActionHeld(1028) && !TouchWheel.consumePendingTap(boxX + tipWidth - 3 - 20, boxY + 5, 40, thumbY)) {
                            if (!isActionHeld(2304) && !TouchWheel.consumePendingTap(boxX + tipWidth - 3 - 20, boxY + 5 + thumbY + thumbHeight, 40,
                                    tipHeight - 10 - (thumbHeight + thumbY))) {
                                if (isActionHeld(16416) || isActionHeld(65536) || TouchWheel.consumePendingTap(boxX, boxY, tipWidth - 40, tipHeight)) {
                                    // Resets every tooltip field, so the next opening measures
                                    // again and grows from zero.
                                    tipScroll = 0;
                                    tipWidth = 0;
                                    tipHeight = 0;
                                    tipTargetWidth = 0;
                                    tipTargetHeight = 0;
                                    tipMeasured = false;
                                    textBox.reset(false);
                                    closed = true;
                                } else {
                                    closed = false;
                                }
                            } else {
                                // Scrolls only when the text is taller than the view. It stops
                                // when the last line reaches the bottom, at text height minus the
                                // view height.
                                if (textSize[2] > targetHeight - 10 && (tipScroll += 20) > textSize[2] - (targetHeight - 10)) {
                                    tipScroll = textSize[2] - (targetHeight - 10);
                                }
                                closed = false;
                            }
                        } else {
                            if ((tipScroll -= 20) < 0) {
                                tipScroll = 0;
                            }
                            closed = false;
                        }
                    } else {
                        closed = false;
                    }
                    if (closed) {
                        listCursor = 0;
                        listRowSpacing = 0;
                        activePanel = 1;
                        textBox.reset(false);
                        return;
                    }
                    break;
                }
            case 5:
                {
                    switch (dialog.showTitledDialog(new StringBuffer("\u9644\u9b54\u9700\u8981\"").append(ItemInfo.getName(49)).append("\"")
                            .append("\u662f\u5426\u9644\u9b54").toString(), "\u662f", "\u5426")) {
                        case 1:
                            {
                                // The material is checked only when the player confirms. A count
                                // of 0 leads to state 7 and then the hint in state 8.
                                if (materialCount <= 0) {
                                    activePanel = 7;
                                    return;
                                }
                                // roll random affixes
                                int affix = -1;
                                if (RandomUtil.chance(50)) {
                                    // Bounds grow with SkillData.getLevel(0). At level 20 this
                                    // bound is 1 + 100 = 101, and the next one is 10 + 100 = 110.
                                    affix = GameInfo.addAffix(-1, 1, RandomUtil.nextInt(1 + 100 * SkillData.getLevel(0) / 20));
                                }
                                if (RandomUtil.chance(70)) {
                                    int added = GameInfo.addAffix(affix, 2, RandomUtil.nextInt(10 + 100 * SkillData.getLevel(0) / 20));
                                    if (affix == -1) {
                                        affix = added;
                                    }
                                }
                                if (RandomUtil.chance(30)) {
                                    int added = GameInfo.addAffix(affix, 3, RandomUtil.nextInt(2 + SkillData.getLevel(0) / 6));
                                    if (affix == -1) {
                                        affix = added;
                                    }
                                }
                                if (RandomUtil.chance(20)) {
                                    int added = GameInfo.addAffix(affix, 6, RandomUtil.nextInt(2 + SkillData.getLevel(0) / 5));
                                    if (affix == -1) {
                                        affix = added;
                                    }
                                }
                                if (RandomUtil.chance(20)) {
                                    int added = GameInfo.addAffix(affix, 4, RandomUtil.nextInt(SkillData.getLevel(0) / 5 + 1));
                                    if (affix == -1) {
                                        affix = added;
                                    }
                                }
                                if (RandomUtil.chance(5)) {
                                    // This bound follows the item's first stat, capped at 20.
                                    int added = GameInfo.addAffix(affix, 11,
                                            RandomUtil.nextInt(1 + (ItemInfo.getStats(gemIds[listState[0]])[0] >= 20 ? 20
                                                    : ItemInfo.getStats(gemIds[listState[0]])[0])));
                                    if (affix == -1) {
                                        affix = added;
                                    }
                                }
                                // With no affix the item is left unchanged and nothing is saved.
                                // State 6 still follows, and it reports success and spends one
                                // material.
                                if (affix >= 0) {
                                    // grade the result by its weighted bonuses relative to the item level
                                    int score = (GameInfo.getHpBonus(affix) / 15 + GameInfo.getMpBonus(affix) / 10
                                            + GameInfo.getAttackBonus(affix) * 3 + (GameInfo.getDefenseBonus(affix) << 1)
                                            + (GameInfo.getSpeedBonus(affix) << 2) + (GameInfo.getLuckBonus(affix) << 3))
                                            / ItemInfo.getStats(gemIds[listState[0]])[0] << 1;
                                    int grade;
                                    // score is always even, so score + 1 is odd. 0 maps to grade
                                    // 1, 2 to grade 2, 4 to grade 3, and 6 or more to grade 4.
                                    switch (score + 1) {
                                        case 0:
                                        case 1:
                                        case 2:
                                            grade = 1;
                                            break;
                                        case 3:
                                        case 4:
                                            grade = 2;
                                            break;
                                        case 5:
                                            grade = 3;
                                            break;
                                        default:
                                            grade = 4;
                                            break;
                                    }
                                    // Field 5 stores the affix and field 4 the grade. The save
                                    // call makes both persist.
                                    GameInfo.setItemField(gemIds[listState[0]], 5, affix);
                                    GameInfo.setItemField(gemIds[listState[0]], 4, grade);
                                    GameInfo.save();
                                }
                                activePanel = 6;
                                return;
                            }
                        case 2:
                            activePanel = 1;
                            textBox.reset(true);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 6:
                {
                    if (drawMessageAndWait("\u9644\u9b54\u6210\u529f", 16711680)) {
                        // The material is spent only once the success message returns true.
                        // Clearing gemIds makes the next frame rebuild the list from the
                        // changed inventory.
                        gemIds = null;
                        GameInfo.changeItemCount(materialSlot, -1);
                        findItemIndex();
                        activePanel = 1;
                        textBox.reset(true);
                        return;
                    }
                    break;
                }
            case 7:
                {
                    if (drawMessageAndWait("\u6750\u6599\u4e0d\u8db3", 16711680)) {
                        if (GameState.soundEnabled) {
                            // Sound plays only when the setting is on.
                            SoundPlayer.play(5);
                        }
                        activePanel = 8;
                        textBox.reset(true);
                        return;
                    }
                    break;
                }
            case 8:
                {
                    if (drawMessageAndWait(new StringBuffer(String.valueOf(ItemInfo.getName(49)))
                            .append("\u53ef\u5728\u5927\u8718\u86db\u8eab\u4e0a\u83b7\u5f97").toString(), 16711680)) {
                        activePanel = 1;
                        textBox.reset(true);
                    }
                    break;
                }
            default:
                break;
        }
    }

    public static int[] getCenterOffsets() {
        final int[] rect;
        (rect = new int[4])[2] = screenWidth;
        rect[3] = screenHeight;
        // The width and height equal the screen size, so both offsets are always 0 and the rect
        // covers the whole screen.
        rect[0] = screenWidth - rect[2] >> 1;
        rect[1] = screenHeight - rect[3] >> 1;
        return rect;
    }

    public static boolean drawFrame(final int title, final String leftLabel, final String rightLabel) {
        return drawButtonPrompt(title, leftLabel, rightLabel, false);
    }

    public static boolean drawButtonPrompt(final int title, final String leftLabel, final String rightLabel, final boolean fullScreen) {
        loadMenuIcons(title);
        int left;
        int top;
        int width;
        int height;
        if (fullScreen) {
            left = 0;
            top = 0;
            width = screenWidth;
            height = screenHeight;
        } else {
            final int[] rect = getCenterOffsets();
            left = rect[0];
            top = rect[1];
            width = rect[2];
            height = rect[3];
        }
        ImageDrawer.drawImage(GameCanvas.graphics, Resources.uiImages[0], 0, 0, 0);
        int leftWidth;
        if (leftLabel != null) {
            leftWidth = TextUtil.stringWidth(leftLabel) + 16;
        }
        else {
            // Without a label the width comes from a fixed string, with no 16 px padding.
            leftWidth = TextUtil.stringWidth("\u4fe9\u5b5716");
        }
        int rightWidth;
        if (rightLabel != null) {
            rightWidth = TextUtil.stringWidth(rightLabel) + 16;
        }
        else {
            rightWidth = TextUtil.stringWidth("\u4fe9\u5b5716");
        }
        // Title 6 draws no money line.
        if (title != 6) {
            final String money = new StringBuffer().append(GameInfo.getGold()).toString();
            // Centres the money text in the gap between the two softkey areas.
            ImageDrawer.drawPanel(GameCanvas.graphics, left + leftWidth + (width - leftWidth - rightWidth + 12) / 2, top + height - 2 - 1,
                    width - leftWidth - rightWidth, TextUtil.lineHeight() + 2, 33);
            ImageDrawer.drawText(GameCanvas.graphics, money, left + leftWidth + (width - leftWidth - rightWidth + 12) / 2, top + height - 2, 16777165, 0, 33);

            GameCanvas.goldIcon.drawAt(screenWidth - TextUtil.stringWidth(money) - 10 >> 1, screenHeight - 5);
            // The icon goes back to sequence 0 once any other sequence has finished.
            if (GameCanvas.goldIcon.sequence != 0 && GameCanvas.goldIcon.looped) GameCanvas.goldIcon.setSequence(0, true);
        }
        // Both corner backgrounds are drawn whether or not there are labels. The clip is then
        // reset to the full screen.
        ImageDrawer.drawTransformed(GameCanvas.graphics, GameCanvas.buttonImages[2], 0, screenHeight, 1, 36);
        ImageDrawer.drawTransformed(GameCanvas.graphics, GameCanvas.buttonImages[2], screenWidth, screenHeight, 0, 40);
        GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
        if (leftLabel != null) {
            ImageDrawer.drawTransformed(GameCanvas.graphics, GameCanvas.buttonImages[0], 0, screenHeight, 0, 36);
            // buttonImages[1] holds four stacked labels. Row 2 is drawn on the left and row 3 on
            // the right.
            ImageDrawer.drawRegion(GameCanvas.graphics, GameCanvas.buttonImages[1], 4, screenHeight - 3, 0, 2 * GameCanvas.buttonImages[1].getHeight() / 4, GameCanvas.buttonImages[1].getWidth(), GameCanvas.buttonImages[1].getHeight() / 4, 0, 36);
        }
        if (rightLabel != null) {
            ImageDrawer.drawTransformed(GameCanvas.graphics, GameCanvas.buttonImages[0], screenWidth, screenHeight, 1, 40);
            ImageDrawer.drawRegion(GameCanvas.graphics, GameCanvas.buttonImages[1], screenWidth - 4, screenHeight - 3, 0, 3 * GameCanvas.buttonImages[1].getHeight() / 4, GameCanvas.buttonImages[1].getWidth(), GameCanvas.buttonImages[1].getHeight() / 4, 0, 40);
        }
        // uiImages[2] holds seven stacked titles, so title must be 0 to 6.
        ImageDrawer.drawRegion(GameCanvas.graphics, Resources.uiImages[2], left + width / 2, top + 18, 0, title * (Resources.uiImages[2].getHeight() / 7), Resources.uiImages[2].getWidth(), Resources.uiImages[2].getHeight() / 7, 0, 3);
        return false;
    }

    private static void drawStatPanel(final Image iconImage, final Image digitImage, final int mode, final int style, int x, int y, final int width, final int height, final int anchor) {
        switch (anchor) {
            case 3: {
                y -= height / 2;
                x -= width / 2;
                break;
            }
            case 17: {
                x -= width / 2;
                break;
            }
            case 6: {
                y -= height / 2;
                break;
            }
            case 10: {
                x -= width;
                y -= height / 2;
                break;
            }
            case 33: {
                x -= width / 2;
                y -= height;
                break;
            }
            case 36: {
                y -= height;
                break;
            }
            case 24: {
                x -= width;
                break;
            }
            case 40: {
                x -= width;
                y -= height;
                break;
            }
        }
        // values holds the numbers and iconIndices the matching iconRects index for each cell. Rows with
        // two cells split the width into two columns.
        int[][][] values = new int[1][][];
        int[][] iconIndices = new int[1][];
        if (mode == 0) {
            iconIndices = new int[][]{new int[1], {1}, {2, 3}, {4, 5}, {6, 7}, {8}};
            values = new int[][][]{{{SkillData.getLevel(0)}}, {{SkillData.getExp(0), 13, SkillData.getMaxExp()}}, {{SkillData.getAttack(0)}, {SkillData.getDefense(0)}}, {{SkillData.getAgility(0)}, {SkillData.getLuck(0)}}, {{SkillData.getHp(0), 13, SkillData.getMaxHp(0)}, {SkillData.getMp(0), 13, SkillData.getMaxMp(0)}}, {{GameInfo.getGold()}}};
        }
        else if (mode == 1) {
            iconIndices = new int[][]{{2, 3}, {4, 5}, {6}, {7}, {8}};
            values = new int[][][]{{{SkillData.getAttack(0)}, {SkillData.getDefense(0)}}, {{SkillData.getAgility(0)}, {SkillData.getLuck(0)}}, {{SkillData.getHp(0), 13, SkillData.getMaxHp(0)}}, {{SkillData.getMp(0), 13, SkillData.getMaxMp(0)}}, {{GameInfo.getGold()}}};
        }
        // rows scroll when they do not fit
        int scrollRange;
        // The scroll range is the row pitch times (rows - 1), for example (15 + 5) * 5 = 100. When
        // it exceeds the height, statScroll falls by 1 per call and wraps to 0 after -2 * range.
        // Otherwise it is pinned at -range, which cancels the + range below and keeps the rows
        // still.
        if ((scrollRange = (GameCanvas.iconRects[0][3] + 5) * (values.length - 1)) > height) {
            if (--GameCanvas.statScroll < -scrollRange << 1) {
                GameCanvas.statScroll = 0;
            }
        }
        else {
            GameCanvas.statScroll = -scrollRange;
        }
        for (int i = 0; i < values.length; ++i) {
            for (int j = 0; j < values[i].length; ++j) {
                final int rowTop = y + GameCanvas.statScroll + GameCanvas.iconRects[iconIndices[i][j]][3] / 2 + (GameCanvas.iconRects[iconIndices[i][j]][3] + 5) * i;
                final int rowY = rowTop + scrollRange;
                // Rows on or outside the panel edges are skipped rather than clipped.
                if (rowY <= y || rowY >= y + height) {
                    continue;
                }
                if (values[i][j].length == 1) {
                    ImageDrawer.drawSubImage(GameCanvas.graphics, iconImage, x + width / values[i].length * j, rowY, GameCanvas.iconRects[iconIndices[i][j]], 6);
                    ImageDrawer.drawNumber(GameCanvas.graphics, digitImage, values[i][j][0], x + GameCanvas.iconRects[iconIndices[i][j]][2] + width / values[i].length * j, rowY, 6);
                }
                else {
                    ImageDrawer.drawSubImage(GameCanvas.graphics, iconImage, x + width / values[i].length * j, rowY, GameCanvas.iconRects[iconIndices[i][j]], 6);
                    ImageDrawer.drawNumber(GameCanvas.graphics, digitImage, values[i][j][0], x + GameCanvas.iconRects[iconIndices[i][j]][2] + width / values[i].length * j, rowY, 6);
                    // A three value cell draws the value, glyph 13, then the second value. Each
                    // digit advances by digitImage's width / 16.
                    ImageDrawer.drawGlyph(GameCanvas.graphics, digitImage, values[i][j][1], x + GameCanvas.iconRects[iconIndices[i][j]][2] + ImageDrawer.digitCount(values[i][j][0]) * digitImage.getWidth() / 16 + width / values[i].length * j, rowY, 6);
                    ImageDrawer.drawNumber(GameCanvas.graphics, digitImage, values[i][j][2], x + GameCanvas.iconRects[iconIndices[i][j]][2] + (ImageDrawer.digitCount(values[i][j][0]) + 1) * digitImage.getWidth() / 16 + width / values[i].length * j, rowY, 6);
                }
            }
        }
    }

    private static void drawItemPanel(final Image image, int item, int x, int y, final int width, final int height, final boolean visible, final int anchor) {
        drawItemBox(true, image, item, x, y, width, height, visible, 33);
    }

    public static void drawItemBox(final boolean detailed, Image image, final int item, final int x, final int y, final int width, final int height, final boolean visible, final int anchor) {
        // Without an image only the details are drawn, whatever visible says. With an image, panel
        // and details appear only when visible, and the details sit 10 px higher and 20 px
        // smaller.
        if (image == null) {
            drawItemDetails(detailed, item, x, y, width, height, anchor);
            return;
        }
        if (visible) {
            ImageDrawer.drawPanel(GameCanvas.graphics, image, x, y, width, height, anchor);
            drawItemDetails(detailed, item, x, y - 10, width - 20, height - 20, anchor);
        }
    }

  private void loadUiImages() {
    uiImages = new Image[1];
    for (int i = 0; i < uiImages.length; i++)
      uiImages[i] = ImageLoader.loadImage("/UI/GameUI/ui" + i + ".png");
    loadHeroHeadImages();

    loadSkillImages();

    loadEnemyImages();

    loadMenuImages();
  }

  private static void loadHeroHeadImages() {
    frameImages = new Image[4];
    for (int i = 0; i < frameImages.length; i++)
      frameImages[i] = ImageLoader.loadImage("/UI/GameUI/HeroHead/ui" + i + ".png");
  }

  private static void loadSkillImages() {
    iconImages = new Image[4];
    for (int i = 0; i < iconImages.length; i++)
      iconImages[i] = ImageLoader.loadImage(
          "/UI/GameUI/skill/ui" + i + ".png");
  }

  private static void loadEnemyImages() {
    enemyImages = new Image[2];
    for (int i = 0; i < enemyImages.length; i++)
      enemyImages[i] = ImageLoader.loadImage("/UI/GameUI/Enemy/ui" + i + ".png");
  }

  private static void loadMenuImages() {
    hudButtonImages = new Image[7];
    for (int i = 0; i < hudButtonImages.length; i++) {
      System.out.println("ui" + i + "= ");
      hudButtonImages[i] = ImageLoader.loadImage("/UI/GameUI/menu/ui" + i + ".png");
    }
  }

  private static void drawMenuButtons() {
    // The buttons are hidden while storyDialogOpen or noticeOpen is set.
    if (!storyDialogOpen && !noticeOpen) {
      ImageDrawer.drawTransformed(graphics, hudButtonImages[2], 0, screenHeight, 1,
          Graphics.BOTTOM | Graphics.LEFT);
      ImageDrawer.drawTransformed(graphics, hudButtonImages[2], screenWidth, screenHeight, 0,
          Graphics.BOTTOM | Graphics.RIGHT);

      ImageDrawer.drawTransformed(graphics, hudButtonImages[3], screenWidth / 2, screenHeight, 1,
          Graphics.BOTTOM | Graphics.RIGHT);
      ImageDrawer.drawTransformed(graphics, hudButtonImages[3], screenWidth / 2, screenHeight, 0,
          Graphics.BOTTOM | Graphics.LEFT);

      ImageDrawer.drawTransformed(graphics, hudButtonImages[0], 0, screenHeight, 0,
          Graphics.BOTTOM | Graphics.LEFT);
      ImageDrawer.drawTransformed(graphics, hudButtonImages[0], screenWidth, screenHeight, 1,
          Graphics.BOTTOM | Graphics.RIGHT);

      // hudButtonImages[1] is a strip of four rows. The left label uses row 0, or row 2 when
      // screenId is 17, and the right label uses row 1 or row 3.
      ImageDrawer.drawRegion(graphics, hudButtonImages[1], 4, screenHeight - 3, 0, screenId == 17
          ? 2 * hudButtonImages[1].getHeight() / 4
          : 0, hudButtonImages[1].getWidth(), hudButtonImages[1].getHeight() / 4, 0,
          Graphics.BOTTOM | Graphics.LEFT);
      ImageDrawer.drawRegion(graphics, hudButtonImages[1], screenWidth - 4, screenHeight - 3, 0, screenId == 17
          ? 3 * hudButtonImages[1].getHeight() / 4
          : hudButtonImages[1].getHeight() / 4, hudButtonImages[1].getWidth(),
          hudButtonImages[1].getHeight() / 4, 0, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }

  /**
   * Each skillButtons row is {skill id, x, y, transform, anchor, icon set}. The set picks
   * iconImages[set*2] as the base and [set*2+1] as a strip of four frames. iconOffset has one row,
   * so the set must be 0 when the skill id is not negative.
   */
  private static void drawSkillButtons() {
    boolean yFlipped = false;
    int[][] iconOffset = {
        {4, 3, 23, 0}
    };
    if (skillButtons != null)
      for (int i = 0; i < skillButtons.length; i++) {
        ImageDrawer.drawTransformed(graphics,
            iconImages[skillButtons[i][5] * 2], skillButtons[i][1],
            skillButtons[i][2], skillButtons[i][3], skillButtons[i][4]);
        // Negative ids skip the frame and cooldown drawing.
        if (skillButtons[i][0] >= 0 && SkillData.isAvailable(skillButtons[i][0])) {
          int frameWidth = iconImages[skillButtons[i][5] * 2 + 1]
              .getWidth() / 4;
          int frameHeight = iconImages[skillButtons[i][5] * 2 + 1]
              .getHeight();

          // barHeight grows as the cooldown runs down: a frame height of 40, a maximum of 10 and a
          // cooldown of 4 give 24. A zero maximum counts as full.
          int barHeight = SkillData.getMaxCooldown(skillButtons[i][0]) == 0
              ? frameHeight
              : frameHeight
              * (SkillData.getMaxCooldown(skillButtons[i][0])
              - SkillData
              .getCooldown(skillButtons[i][0]))
              / SkillData.getMaxCooldown(skillButtons[i][0]);

          switch (skillButtons[i][4]) {
            case Graphics.TOP | Graphics.RIGHT :
              // Offsets are negated in place and the array lives for the whole call, so each row
              // sees the signs left by earlier rows.
              iconOffset[skillButtons[i][5]][0] = -iconOffset[skillButtons[i][5]][0];
              break;

            case Graphics.BOTTOM | Graphics.LEFT :
              iconOffset[skillButtons[i][5]][1] = -iconOffset[skillButtons[i][5]][1];
              // yFlipped records that y was already flipped by a BOTTOM|LEFT row, so a later BOTTOM|RIGHT
              // row does not flip it back.
              yFlipped = true;
              break;

            case Graphics.BOTTOM | Graphics.RIGHT :
              iconOffset[skillButtons[i][5]][0] = -iconOffset[skillButtons[i][5]][0];
              iconOffset[skillButtons[i][5]][1] = yFlipped
                  ? iconOffset[skillButtons[i][5]][1]
                  : -iconOffset[skillButtons[i][5]][1];
              iconOffset[skillButtons[i][5]][2] = 0;
              break;
          }

          ImageDrawer.drawRegion(graphics,
              iconImages[skillButtons[i][5] * 2 + 1],
              skillButtons[i][1] + iconOffset[skillButtons[i][5]][0],
              skillButtons[i][2] + iconOffset[skillButtons[i][5]][1],
              SkillData.getFrame(
                  skillButtons[i][0]) * frameWidth,
              0, frameWidth, frameHeight, 0, skillButtons[i][4]);

          // While cooling down, the two halves, iconImages 2 and 3, each move half of barHeight
          // away from the other, so they open wider as the cooldown runs down. Each half is
          // clipped to its own rectangle.
          if (SkillData.getCooldown(skillButtons[i][0]) != 0)
            switch (skillButtons[i][4]) {
              case Graphics.BOTTOM | Graphics.LEFT :
                ImageDrawer.setClipTransformed(graphics, skillButtons[i][1] + 5,
                    skillButtons[i][2] - iconImages[2].getHeight(),
                    iconImages[2].getWidth(),
                    iconImages[2].getHeight(), skillButtons[i][3],
                    skillButtons[i][4]);

                ImageDrawer.drawImage(graphics, iconImages[2],
                    skillButtons[i][1] + 5,
                    skillButtons[i][2] - iconImages[2].getHeight()
                        - barHeight / 2,
                    skillButtons[i][4]);

                ImageDrawer.setClipTransformed(graphics, skillButtons[i][1] + 5,
                    skillButtons[i][2] - 5, iconImages[3].getWidth(),
                    iconImages[3].getHeight(), skillButtons[i][3],
                    skillButtons[i][4]);

                ImageDrawer.drawImage(graphics, iconImages[3],
                    skillButtons[i][1] + 5,
                    skillButtons[i][2] - 5 + barHeight / 2,
                    skillButtons[i][4]);
                break;

              case Graphics.BOTTOM | Graphics.RIGHT :
                ImageDrawer.setClipTransformed(graphics, skillButtons[i][1] - 5,
                    skillButtons[i][2] - iconImages[2].getHeight(),
                    iconImages[2].getWidth(),
                    iconImages[2].getHeight(), skillButtons[i][3],
                    skillButtons[i][4]);

                ImageDrawer.drawImage(graphics, iconImages[2],
                    skillButtons[i][1] - 5,
                    skillButtons[i][2] - iconImages[2].getHeight()
                        - barHeight / 2,
                    skillButtons[i][4]);

                ImageDrawer.setClipTransformed(graphics, skillButtons[i][1] - 5,
                    skillButtons[i][2] - 5, iconImages[3].getWidth(),
                    iconImages[3].getHeight(), skillButtons[i][3],
                    skillButtons[i][4]);

                ImageDrawer.drawImage(graphics, iconImages[3],
                    skillButtons[i][1] - 5,
                    skillButtons[i][2] - 5 + barHeight / 2,
                    skillButtons[i][4]);
                break;
            }

        }
        // Id -1 draws the two halves closed, without clipping.
        if (skillButtons[i][0] == -1)
          switch (skillButtons[i][4]) {
            case Graphics.BOTTOM | Graphics.LEFT :
              ImageDrawer.drawTransformed(graphics, iconImages[2], skillButtons[i][1] + 5,
                  skillButtons[i][2] - iconImages[2].getHeight(),
                  skillButtons[i][3], skillButtons[i][4]);

              ImageDrawer.drawTransformed(graphics, iconImages[3], skillButtons[i][1] + 5,
                  skillButtons[i][2] - 5, skillButtons[i][3], skillButtons[i][4]);
              break;

            case Graphics.BOTTOM | Graphics.RIGHT :
              ImageDrawer.drawTransformed(graphics, iconImages[2], skillButtons[i][1] - 5,
                  skillButtons[i][2] - iconImages[2].getHeight(),
                  skillButtons[i][3], skillButtons[i][4]);

              ImageDrawer.drawTransformed(graphics, iconImages[3], skillButtons[i][1] - 5,
                  skillButtons[i][2] - 5, skillButtons[i][3], skillButtons[i][4]);
              break;
          }

      }
  }

  public static void resetBounce(int healTime) {
    bounceTimer = 2;
  }

  private static void drawHeroPanel(int baseX, int baseY) {
    // The panel is always drawn at the top left corner, shaken by the bounce timer
    int x = 0 + bounceTimer;
    int y = 5 + bounceTimer;
    // The shake decays by flipping sign and shrinking, so from 2 the offsets run 2, -1, then 0.
    if (bounceTimer != 0)
      if ((bounceTimer = -bounceTimer) < 0)
        bounceTimer++;
      else if (bounceTimer > 0)
        bounceTimer--;

    int hpBarWidth = frameImages[1].getWidth();
    int hpBarHeight = frameImages[1].getHeight();

    int mpBarWidth = frameImages[2].getWidth();
    int mpBarHeight = frameImages[2].getHeight();

    int expBarWidth = frameImages[3].getWidth();
    int expBarHeight = frameImages[3].getHeight();

    ImageDrawer.drawImage(graphics, frameImages[0], x, y, 0);
    // Bar width scales with the value: a 60-pixel bar at 30 of 120 HP shows 15 pixels. The maxima
    // must be nonzero.
    ImageDrawer.drawRegion(graphics, frameImages[1], x + 51, y + 20, 0,
        0, hpBarWidth * SkillData.getHp(0)
            / SkillData.getMaxHp(0),
        hpBarHeight, 0);

    ImageDrawer.drawRegion(graphics, frameImages[2], x + 40, y + 28, 0,
        0, mpBarWidth * SkillData.getMp(0)
            / SkillData.getMaxMp(0),
        mpBarHeight, 0);

    ImageDrawer.drawRegion(graphics, frameImages[3], x + 35, y + 34, 0,
        0, expBarWidth * SkillData.getExp(0)
            / SkillData.getMaxExp(),
        expBarHeight, 0);

    ImageDrawer.drawNumber(graphics, uiImages[0], SkillData.getLevel(0),
        45, 8, 8, uiImages[0].getHeight(),
        Graphics.TOP | Graphics.HCENTER);

    String text = new StringBuffer().append(GameInfo.getGold()).toString();

    ImageDrawer.setClip(graphics, 0, 0, screenWidth, screenHeight, 0);
    // A black copy one pixel lower is drawn first and gives the coloured text a shadow.
    graphics.setColor(0);
    TextUtil.drawString(graphics, text,
        x + 70 + 20, 1, 0);
    graphics.setColor(16175630);
    TextUtil.drawString(graphics,
        text,
        x + 70 + 20, 0, 0);
    goldIcon.drawAt(x + 70 + 5, 15);

    // A nonzero sequence plays once and then returns to sequence 0.
    if (goldIcon.sequence != 0)
      if (goldIcon.looped)
        goldIcon.setSequence(0, true);

  }

  private static void drawBossBar(int x, int y) {
    if (displayTimer > 0) {
      if (activeMonster.hp <= 0) {
        // A defeated boss blinks for a while before the bar disappears
        if (blinkTimer % 2 == 0)
          activeMonster.sprite.draw(x, 24,
              activeMonster.flags[0],
              activeMonster.flags[1],
              activeMonster.frame);

        // After 21 frames of blinking the timer is zeroed. The decrement below then takes it to
        // -1, so clearBoss runs in this same frame.
        if (++blinkTimer > 20) {
          displayTimer = 0;
          blinkTimer = 0;
        }
      } else {
        activeMonster.sprite.draw(x, 24, activeMonster.flags[0],
            activeMonster.flags[1],
            activeMonster.frame);
      }

      graphics.setColor(0);
      graphics.setClip(x - 90 + 6, 24, 90 - 6, 50);

      graphics.fillRect(x - 90 + 6, 24, 90 - 6, 11);

      graphics.setColor(14929860);
      graphics.fillRect(x - 1 - 82, 25, 82, 9);

      graphics.setColor(6956569);
      graphics.fillRect(x - 90 + 10, 26, 78, 7);

      graphics.setColor(0);
      graphics.fillRect(x - 90 + 11, 27, 76, 5);

      graphics.setColor(14897448);
      // maxHp is forced to 1 so the two widths below never divide by zero.
      if (activeMonster.maxHp <= 0)
        activeMonster.maxHp = 1;
      // The trailing bar is drawn first and the current HP on top of it; 76 is the inner width.
      graphics.fillRect(x - 90 + 11, 27, 76 * activeMonster.shownHp
          / activeMonster.maxHp, 5);

      graphics.setColor(5299476);
      graphics.fillRect(x - 90 + 11, 27,
          76 * activeMonster.hp / activeMonster.maxHp, 5);

      String name = "";
      // Enraged bosses show their name in red. Types not listed get an empty name.
      int nameColor = activeMonster.enraged ? 0xff0000 : 0xffffff;

      switch (activeMonster.type) {
        case 9 :
          name = "双流剑魁";
          break;
        case 16 :
          name = "小丑皇";
          break;
        case 17 :
          name = "腐鱼蚀骨";
          break;
        case 18 :
          name = "魔元祸胎";
          break;
        case 20 :
          name = "葬魂兽";
          break;
        case 72 :
          name = "影界王";
          break;
        case 41 :
          name = "巨石像";
          break;
        case 42 :
          name = "幼虫祸种";
          break;
      }

      TextRenderer.drawOutlined(graphics, name, x - 2, 24 + 13,
          nameColor, 0, Graphics.TOP | Graphics.RIGHT);

      if (activeMonster.shownHp > activeMonster.hp) {
        // The shown HP trails the real HP by a twentieth of the gap each frame, or by 2 when the
        // gap is under 20. A gap of 200 drops by 10, while a gap of 20 to 39 drops by 1.
        activeMonster.shownHp -= (activeMonster.shownHp
            - activeMonster.hp)
            / 20 == 0 ? 2
            : (activeMonster.shownHp - activeMonster.hp)
            / 20;
        // This clamp keeps the trailing bar from ending below the real one.
        if (activeMonster.shownHp <= activeMonster.hp)
          activeMonster.shownHp = activeMonster.hp;
      }

      activeMonster.update(false);
      --displayTimer;
      if (displayTimer <= 0) {
        clearBoss();
      }
    }
    // This flag is reset on every draw, so it is true only between a showBoss call and the next
    // draw.
    bossBarVisible = false;
  }

  /**
   * activeMonster is nulled together with displayTimer = 0, which keeps drawBossBar from touching
   * it.
   */
  private static void clearBoss() {
    activeMonster = null;
    displayTimer = 0;
    blinkTimer = 0;
    bossBarVisible = false;
  }

  /**
   * The same boss id only updates hp, so the trailing bar keeps its own shownHp. A new id, or no
   * boss at all, rebuilds the copy from monster and replays the intro. Every call refills the
   * display to 40 frames.
   */
  static void showBoss(BossState monster) {
    bossBarVisible = true;
    if (activeMonster != null) {
      if (bossId != monster.id) {
        activeMonster = null;
        activeMonster = new BossState();
        activeMonster.init((short) monster.type);
        activeMonster.hp = monster.hp;
        activeMonster.shownHp = monster.shownHp;
        bossId = monster.id;
        activeMonster.maxHp = monster.maxHp;
        activeMonster.level = monster.level;
        activeMonster.enraged = monster.enraged;
        activeMonster.flags[0] = false;
        playBossIntro((short) monster.type);
      } else
        activeMonster.hp = monster.hp;
    } else {
      activeMonster = null;
      activeMonster = new BossState();
      activeMonster.init((short) monster.type);
      activeMonster.hp = monster.hp;
      activeMonster.shownHp = monster.shownHp;
      bossId = monster.id;
      activeMonster.maxHp = monster.maxHp;
      activeMonster.level = monster.level;
      activeMonster.enraged = monster.enraged;
      activeMonster.flags[0] = false;
      playBossIntro((short) monster.type);
    }
    displayTimer = 40;
  }

  /**
   * Types 16 and 72 get their own intro action unless already in one of the listed actions. Type
   * 20 keeps action 24. All other types, and type 20 in any other action, get action 20.
   */
  private static void playBossIntro(int type) {
    switch (type) {
      case 16 :
        if (activeMonster.action != 23 && activeMonster.action != 24)
          activeMonster.setAction(19, false);
        return;
      case 20 :
        if (activeMonster.action == 24)
          return;
        break;
      case 72 :
        if (activeMonster.action != 19 && activeMonster.action != 20)
          activeMonster.setAction(12, false);
        return;
      default :
        break;
    }
    activeMonster.setAction(20, false);
  }

  /**
   * This runs only while no start is pending. Each start bumps comboCount and restarts the overlay
   * at sequence 1.
   */
  public static void startCombo() {
    if (!comboStartPending) {
      comboOverlay.setSequence(1, true);
      digitsDirty = true;
      startTime = System.currentTimeMillis();
      comboCount++;
      comboStartPending = true;
    }
  }

  public static boolean isComboActive() {
    return comboActive;
  }

  public static void showComboAction(int id, int actor,
      boolean lock) {
    setComboSequence(id, actor);
    GameCanvas.comboActionLocked = lock;
  }

  public static void setComboSequence(int id, int actor) {
    // Every new or cleared combo drops a pending lock; showComboAction sets it again after this
    // call.
    comboActionLocked = false;
    // A negative id clears the steps but keeps actorImage loaded.
    if (id < 0) {
      comboSteps = null;
      comboActive = false;
      return;
    }
    if (actorImage == null)
      actorImage = ImageLoader.loadImage("/m_s_image/Actor5.png");
    // A negative actor falls back to sprite 0.
    if (actor < 0) {
      actorIndex = 0;
    } else
      actorIndex = actor;
    // Each pair of decimal digits of the id is one combo step
    int divisor = 100;
    int len = 1;
    comboSteps = null;
    // This counts the two-digit pairs, so ids of up to eight digits give up to four steps.
    while (id / divisor > 0) {
      len++;
      divisor *= 100;
    }
    comboSteps = new int[len];
    for (int i = 0; i < comboSteps.length; i++) {
      // Steps are read from the highest pair down. For id 50811 the divisor grows to 1000000 with
      // len 3, giving steps 5, 8, 11. A zero pair becomes a step that is never drawn or waited
      // for.
      comboSteps[i] = id / (divisor / 100) % 100;
      divisor /= 100;
    }

    if (comboSteps.length == 1) {
      switch (comboSteps[0]) {
        case 5 :
          comboButtons.setSequence(3, false);
          break;
        case 8 :
          comboButtons.setSequence(1, false);
          break;
        case 11 :
          comboButtons.setSequence(1, false);
          break;
      }
    }
    comboActive = true;
  }

  /**
   * This works like setComboSequence but also sets comboLocked, so updateCombo reads input. A negative
   * id also drops actorImage and may release the pending trigger row. comboLocked is not touched
   * here.
   */
  public static void setComboSequenceAndLock(int id,
      int actor) {

    if (id < 0) {
      comboSteps = null;
      actorImage = null;
      comboActive = false;
      comboLocked = false;
      // Clearing a locked combo while scriptRunning is set also writes 99 into column 7 of the
      // pending trigger row and releases the row with -1.
      if (scriptRunning && pendingTriggerRow >= 0) {
        levelData[pendingTriggerRow][7] = 99;
        pendingTriggerRow = -1;
      }
      return;
    }
    if (actorImage == null)
      actorImage = ImageLoader.loadImage("/m_s_image/Actor5.png");
    if (actor < 0) {
      actorIndex = 0;
    } else
      actorIndex = actor;
    int divisor = 100;
    int len = 1;
    comboSteps = null;
    while (id / divisor > 0) {
      len++;
      divisor *= 100;
    }
    comboSteps = new int[len];
    for (int i = 0; i < comboSteps.length; i++) {
      comboSteps[i] = id / (divisor / 100) % 100;
      divisor /= 100;
    }
    // The button animation follows the step. A single 5 uses sequence 3, 8 uses 1, 11 uses 0 here
    // (1 in setComboSequence), and any two-step combo uses 0. Other lengths keep the current
    // sequence.
    if (comboSteps.length == 1) {
      switch (comboSteps[0]) {
        case 5 :
          comboButtons.setSequence(3, false);
          break;
        case 8 :
          comboButtons.setSequence(1, false);
          break;
        case 11 :
          comboButtons.setSequence(0, false);
          break;
      }
    } else if (comboSteps.length == 2)
      comboButtons.setSequence(0, false);

    comboActive = true;
    comboLocked = true;
  }

  private void updateCombo() {
    if (!comboActive)
      return;
    // Sprite coordinates carry 8 fraction bits, so the shift gives pixels before the camera is
    // subtracted.
    int startx = (sprites[actorIndex].getX() >> 8)
        - cameraX;
    int starty = (sprites[actorIndex].getY() >> 8)
        - cameraY;

    int x = 0;
    int y = 0;
    for (int i = 0; i < comboSteps.length; i++) {
      // Only steps not yet pressed are drawn.
      if (comboSteps[i] > 0) {
        int posX = startx;
        int posY = actorIndex == 0 ? starty - 70
            : starty - 48;

        int stepOffset = 0;
        // Icons sit 33 pixels apart. With an odd count x = posX - len/2 + 33*i, so three steps
        // land at posX-1, posX+32 and posX+65. An even count adds 21 to stepOffset, so two steps land at
        // posX-22 and posX+11.
        if ((comboSteps.length) % 2 == 0) {
          stepOffset = (comboSteps.length) / 2 - i * (32
              + 1) - 12 + 33;
        } else {
          stepOffset = (comboSteps.length) / 2 - i * (32
              + 1);
        }

        x = posX - stepOffset;
        y = posY;
        // 在头上显示的组合键

        comboButtons.drawAt(x + 3, y + 3);
      }
    }
    // Without comboLocked or comboActionLocked the steps are only drawn, and no input is read.
    if (comboLocked || comboActionLocked) {
      boolean allStepsDone = true;
      // Finished steps are stored negated, so the first positive step is the one awaited. Only
      // that step is tested each frame, and the combo ends only when no step is positive.
      for (int i = 0; i < comboSteps.length; i++)
        if (comboSteps[i] > 0) {

          // Too slow since the last step: the finished steps are reset
          if (i > 0
              && ((currentTime = System
                  .currentTimeMillis())
                  - lastComboTime > 400)) {
            // The first step is never timed, since the check needs i > 0. Each later step must
            // come within 400 ms of the previous press.
            lastComboTime = currentTime;
            // abs turns every finished step positive again, so the combo restarts from its first
            // step.
            for (int j = 0; j < i; j++)
              comboSteps[j] = Math
                  .abs(comboSteps[j]);
            allStepsDone = false;
            break;
          }
          switch (comboSteps[i]) {
            case 4 :
              if (isRightHeld(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;
            case 2 :
              if (isLeftHeld(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }

              break;
            case 1 :
              if (isDownHeld(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;
            case 3 :
              if (isUpHeld(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;
            case 5 :
              if (isFireHeld(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;
            case 6 :
              if (isKey7Pressed(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;

            case 7 :
              if (isKey9Pressed(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;
            case 8 :
              if (isKey0Pressed(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;
            case 9 :
              if (isStarPressed(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;

            case 10 :
              if (isPoundPressed(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;

            case 11 :
              if (isKey1Pressed(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;

            case 12 :
              if (isKey3Pressed(true)) {
                comboSteps[i] = -Math.abs(comboSteps[i]);
                lastComboTime = System
                    .currentTimeMillis();
                currentTime = System
                    .currentTimeMillis();
              }
              break;
          }

          allStepsDone = false;
          break;

        }
      // All steps done: the combo ends
      if (allStepsDone)

        if (comboActionLocked) {
          // A locked combo is cleared with the plain variant, so comboLocked and the pending trigger row
          // are left as they are.
          setComboSequence(-1, actorIndex);
        } else {
          setComboSequenceAndLock(-1, actorIndex);
        }
    }

    // This counts frames spent with a combo shown; the early return skips it otherwise.
    comboFrameCount++;
  }

    private static void drawCornerPopupTexts()
    {
        // Does nothing until popupTexts is allocated.
        if (popupTexts == null)
        {
            return;
        }

        GameState.graphics.setFont(TextUtil.getFont());
        ImageDrawer.resetClip(GameState.graphics);

        // Slot column 0 is the active flag, column 1 the vertical position and column 2 the colour
        // given to addCornerPopupText.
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

    public static void addCornerPopupText(final String text, final int color)
    {
        for (int i = 0; i < popupSlots.length; ++i)
        {
            if (popupSlots[i][0] == 0)
            {
                popupTexts[i] = text;
                popupSlots[i][0] = 1;
                popupSlots[i][1] = screenHeight;
                popupSlots[i][2] = color;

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

    private void drawTouchButtons()
    {
        // Row layout: [0] button id used by the switches below, [1] x, [2] y, [3] width, [4]
        // height. Column 5 is not read here.
        int[][] defaultButtons = {{1, 0, 0, 0, 0, 0}, {1, 115, 310, 0, 0, 0}, {3, 0, 0, 0, 0, 1}, {7, 0, 0, 0, 0, 2}, {9, 430, 310, 0, 0, 3}, {0, -80, -210, 0, 0, 2}, {11, -160, -120, 0, 0, 3}};
        int[][] buttons = defaultButtons;
        int i;
        int tapKey;

        // The table is built only once; later frames reuse it, and rows 1 to 4 are repositioned
        // every frame.
        if (menuButtons == null)
        {
            // negative positions are measured from the right and bottom edges
            for (i = 0; i < buttons.length; ++i)
            {
                if (buttons[i][1] < 0)
                {
                    buttons[i][1] = screenWidth + buttons[i][1];
                }

                if (buttons[i][2] < 0)
                {
                    buttons[i][2] = screenHeight + buttons[i][2];
                }
            }

            menuButtons = buttons;
        }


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

            // The rows 2 and 3 images switch to the gray versions while hpPotionCount or
            // mpPotionCount is zero.
            if (i == 2 || i == 3)
            {
                if (hpPotionCount > 0)
                {
                    ImageDrawer.drawImage(GameState.graphics, menuImages[2], menuButtons[2][1] + 15, menuButtons[2][2]);
                }
                else
                {
                    ImageDrawer.drawImage(GameState.graphics, menuGrayImages[0], menuButtons[2][1] + 15, menuButtons[2][2]);
                }

                if (mpPotionCount > 0)
                {
                    ImageDrawer.drawImage(GameState.graphics, menuImages[3], menuButtons[3][1] + 15, menuButtons[3][2]);
                }
                else
                {
                    ImageDrawer.drawImage(GameState.graphics, menuGrayImages[1], menuButtons[3][1] + 15, menuButtons[3][2]);
                }
            }
            else
            {
                ImageDrawer.drawImage(GameState.graphics, menuImages[i], menuButtons[i][1], menuButtons[i][2]);
            }
        }

        // Tapping button 6 starts action 12 on sprite 0, but only while its current action is not
        // negative.
        if (GameState.sprites[0].getAction() >= 0 && TouchWheel.consumePendingTap(menuButtons[6][1], menuButtons[6][2], menuButtons[6][3], menuButtons[6][4]))
        {
            GameState.sprites[0].setAction(0, 12);
            GameState.sprites[0].setDelay(GameState.sprites[0].frameDelays[0]);
        }

        if (menuButtons != null)
        {
            for (i = 0; i < menuButtons.length; ++i)
            {
                if (TouchWheel.isPointerInside(menuButtons[i][1], menuButtons[i][2], menuButtons[i][3], menuButtons[i][4]))
                {
                    // While any key is held, press handling stops for all remaining buttons this
                    // frame.
                    if (GameState.inputBlockFrames > 0)
                    {
                        return;
                    }

                    int heldKey = 0;

                    // Button id maps to a key code and then to action bits. Id 8 and unknown ids
                    // give code 0.
                    switch (menuButtons[i][0])
                    {
                    case 0:
                        heldKey = 48;
                        break;

                    case 1:
                        heldKey = 55;
                        break;

                    case 2:
                        heldKey = 50;
                        break;

                    case 3:
                        heldKey = 42;
                        break;

                    case 4:
                        heldKey = 52;
                        break;

                    case 5:
                        heldKey = 53;
                        break;

                    case 6:
                        heldKey = 54;
                        break;

                    case 7:
                        heldKey = 35;
                        break;

                    case 8:
                    default:
                        break;

                    case 9:
                        heldKey = 57;
                        break;

                    case 10:
                        heldKey = 42;
                    }

                    GameState.heldKeys = mapKeyToAction(heldKey);
                }
                else if (TouchWheel.consumePendingTap(menuButtons[i][1], menuButtons[i][2], menuButtons[i][3], menuButtons[i][4]))
                {
                    tapKey = 0;

                    switch (menuButtons[i][0])
                    {
                    case 0:
                        tapKey = 42;
                        break;

                    case 1:
                        tapKey = 42;
                        break;

                    case 2:
                        tapKey = 42;
                        break;

                    case 3:
                        tapKey = 42;
                        break;

                    case 4:
                        tapKey = 42;
                        break;

                    case 5:
                        tapKey = 42;
                        break;

                    case 6:
                        tapKey = 42;
                        break;

                    case 7:
                        tapKey = 42;
                        break;

                    case 8:
                    default:
                        break;

                    case 9:
                        tapKey = 42;
                        break;

                    case 10:
                        tapKey = 42;
                    }

                    tapKey = mapKeyToAction(tapKey);

                    // If the bit was already in lastKey it is cleared from heldKeys; otherwise it
                    // is added to unseenReleases.
                    if ((GameState.lastKey & tapKey) != 0)
                    {
                        GameState.heldKeys &= ~tapKey;
                    }
                    else
                    {
                        GameState.unseenReleases |= tapKey;
                    }
                }
            }
        }
    }

    private void initObjectSlots()
    {
        // 90 slots are allocated up front, and each slot's index equals its array position.
        GameState.animations = new Animation[90];

        for (int i = 0; i < 90; ++i)
        {
            GameState.animations[i] = new Animation();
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

    private static String[] getMenuEntries()
    {
        return new String[] {"\u5f00\u59cb\u6e38\u620f", "QQ\u6e38\u620f\u4e2d\u5fc3", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
    }

    private static void drawAdPage()
    {
        ImageDrawer.clear(GameState.graphics, 0);
        TextRenderer.drawOutlined(GameState.graphics, "\u8bf7\u767b\u9646\u7f51\u5740\uff1ahttp://g.3g.qq.com/g/s?ai", 5, 20, 16777215, 0, 0);
        TextRenderer.drawOutlined(GameState.graphics, "d=g_cp_adverseries=SERIES_ID", 5, 20 + TextUtil.lineHeight() + 5, 16777215, 0, 0);
        TextRenderer.drawSoftKeys(GameState.graphics, null, "\u8fd4\u56de");

        // Bit 65536 returns to screen 5 and clears the menu's finished state.
        if (isActionHeld(65536))
        {
            GameState.screenId = 5;
            textBox.reset(false);
        }
    }

    private void drawExitConfirm()
    {
        GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect(0, 0, screenWidth, screenHeight);
        TextRenderer.drawOutlined(GameState.graphics, "\u786e\u8ba4\u9000\u51fa\uff1f", -1, screenHeight >> 1, 16777215, 0, 0);
        TextRenderer.drawSoftKeys(GameState.graphics, "\u662f", "\u5426");

        // Bit 32768 and bit 65536 belong to the two soft keys drawn above, in that order.
        if (isActionHeld(32768))
        {
            exitStep = 0;
            GameState.screenId = 0;
        }
        else if (isActionHeld(65536))
        {
            // gameInProgress chooses between going back to screen 5 and going to screen 9 with the
            // frame counter cleared.
            if (!gameInProgress)
            {
                GameState.screenId = 5;
            }
            else
            {
                GameState.screenFrames = 0;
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
                TextRenderer.drawOutlined(GameState.graphics, "\u786e\u8ba4\u9000\u51fa\uff1f", -1, screenHeight >> 1, 16777215, 0, 0);
                TextRenderer.drawSoftKeys(GameState.graphics, "\u662f", "\u5426");

                if (isActionHeld(32768))
                {
                    exitStep = 1;
                }
                else if (isActionHeld(65536))
                {
                    if (!gameInProgress)
                    {
                        GameState.screenId = 5;
                    }
                    else
                    {
                        GameState.screenFrames = 0;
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
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                GameState.graphics.drawImage(backgroundImage, 0, 0, 20);
                TextRenderer.drawOutlined(GameState.graphics, "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", -1, (screenHeight - TextUtil.lineHeight() >> 1) - TextUtil.lineHeight(), 16777215, 0, 0);
                TextRenderer.drawOutlined(GameState.graphics, "\u5c3d\u5728\u6e38\u620f\u9891\u9053", -1, screenHeight - TextUtil.lineHeight() >> 1, 16777215, 0, 0);
                TextRenderer.drawOutlined(GameState.graphics, "wap.games.example", -1, (screenHeight - TextUtil.lineHeight() >> 1) + TextUtil.lineHeight(), 16777215, 0, 0);
                TextRenderer.drawSoftKeys(GameState.graphics, "\u786e\u5b9a", "\u9000\u51fa");

                if (isActionHeld(32768))
                {
                    try
                    {
                        MIDlet midlet = cMIDlet.midlet;
                        midlet.platformRequest("http://portal.example/go/game");
                    }
                    catch (Exception e) {}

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
            MIDlet midlet = cMIDlet.midlet;
            // platform indexes the URL table, so it must be 0 to 4. An out-of-range index throws,
            // and the catch swallows it.
            midlet.platformRequest(urls[GameState.platform]);
        }
        catch (Exception e) {}

        GameState.screenId = 0;
    }

    private static void openInfoPage(final int page)
    {
        GameState.screenFrames = 0;
        // The page is stored as a byte, so values above 127 wrap to negative.
        infoPage = (byte)page;
        GameState.screenId = 11;
    }

    void loadSplashScreens()
    {
        comboButtons = null;
        buttonImages = null;
        panelMode = 0;
        textBox.reset(false);
        releaseImages(true);

        // Only indices 1 to 5 are filled, so splashImages needs a length of at least 6.
        for (int i = 1; i <= 5; ++i)
        {
            splashImages[i] = ImageLoader.loadImage("/UI/splash" + i + ".png");
        }

        // Object slots are rebuilt after releaseImages and before screen 5 is shown.
        initObjectSlots();
        GameState.screenFrames = 0;
        GameState.menuIndex = 1;
        gameInProgress = false;
        loadStep = 0;
        GameState.screenId = 5;
        SceneManager.init();
    }

    final void resetGame(boolean newGame)
    {
        SkillData.reset();
        GameStateReset.reset();

        for (int i = 0; i < learnedSkills.length; ++i)
        {
            learnedSkills[i] = 0;
        }

        // The grid is created 3 by 3 only the first time. Later resets keep its shape, with column
        // 0 true and the rest false.
        if (attributeEnabled == null)
        {
            attributeEnabled = new boolean[3][3];
        }

        for (int i = 0; i < attributeEnabled.length; ++i)
        {
            for (int j = 0; j < attributeEnabled[i].length; ++j)
            {
                if (j == 0)
                {
                    attributeEnabled[i][j] = true;
                }
                else
                {
                    attributeEnabled[i][j] = false;
                }
            }
        }

        for (int i = 0; i < SkillData.skillLearned.length; ++i)
        {
            SkillData.skillLearned[i] = 0;
        }

        lastSlot = -1;
        itemRow = 0;
        // menuTabUnlocked has one entry more than there are tabs. The loop starts at 1, so entry 0 stays
        // false and entries 1, 4 and 5 are set true.
        menuTabUnlocked = new boolean[getMenuLabels().length + 1];

        for (int i = 1; i < menuTabUnlocked.length; ++i)
        {
            switch (i)
            {
            case 0:
            case 1:
            case 4:
            case 5:
                menuTabUnlocked[i] = true;
                break;

            default:
                menuTabUnlocked[i] = false;
            }
        }

        confirmed = false;
        GameState.bossIntroActive = false;
        GameState.storyDialogOpen = false;
        noticeOpen = false;
        loadStep = 0;
        Stage.resetRequested = true;
        Cache.clear();
        Cache.data = null;
        drops = null;
        selectedPoint = 0;

        // Only a new game sets isNewGame and scene 3801; the same newGame flag is passed on to
        // Settings.reset last.
        if (newGame)
        {
            isNewGame = true;
            GameState.sceneId = 3801;
        }

        Settings.reset(newGame);
    }

    public static void startDialog(final int index, final int dlgType)
    {
        // storyDialogOpen is set while a dialog is open, so a second call while a dialog is
        // showing is ignored.
        if (GameState.storyDialogOpen)
        {
            return;
        }

        dialogType = dlgType;
        dialogLine = 0;
        dialogIndex = index;
        GameState.storyDialogOpen = true;
        textBox.reset(false);

        // The units digit picks where the lines come from; drawStoryDialog uses the tens digit for the
        // layout. For example, type 10 loads from file and draws full-screen text.
        switch (dialogType % 10)
        {
        case 0:
            if ((dialogLines = ImageLoader.loadLines("/dalog_data/" + dialogIndex + ".t")) == null)
            {
                dialogLines = (new String[0][])[dialogIndex];
            }

            break;

        default:
            break;
        }
    }

    private void drawStoryDialog()
    {
        if (!GameState.storyDialogOpen)
        {
            return;
        }
        else
        {
            int textHeight = 60;
            int textColor = 15597476;
            int y = letterboxHeight;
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
                    int portraitFrame = 0;
                    int nameIndex = 0;

                    // the speaker's name runs up to the full-width colon
                    do
                    {
                        if (dialogLines[dialogLine].charAt(nameIndex) != '\uff1a')
                        {
                            speakerName += dialogLines[dialogLine].charAt(nameIndex);
                        }

                        tag = tag + dialogLines[dialogLine].charAt(nameIndex);
                    }
                    while (dialogLines[dialogLine].charAt(nameIndex++) != '\uff1a' && nameIndex < dialogLines[dialogLine].length());

                    int tagStart;

                    for (tagStart = 0; tagStart < dialogLines[dialogLine].length() && dialogLines[dialogLine].charAt(tagStart) != '<'; ++tagStart) {}

                    // the portrait number is written between < and >
                    String portraitText = "";
                    int j;

                    for (j = tagStart + 1; j < dialogLines[dialogLine].length() && dialogLines[dialogLine].charAt(j) != '>'; ++j)
                    {
                        portraitText += dialogLines[dialogLine].charAt(j);
                    }

                    if (portraitText != "")
                    {
                        // The number between < and > picks the portrait frame passed to setup.
                        portraitFrame = Integer.parseInt(portraitText);
                    }

                    dialogText = "";
                    boolean copying = false;
                    boolean pastColon = false;

                    // Text is collected only after the colon and outside <...>. The index jumps
                    // past the colon and the closing '>' so neither character is copied.
                    for (j = 0; j < dialogLines[dialogLine].length(); ++j)
                    {
                        if (dialogLines[dialogLine].charAt(j) == '\uff1a')
                        {
                            copying = true;
                            pastColon = true;
                            ++j;
                        }
                        else if (!pastColon)
                        {
                            portraitText = portraitText + dialogLines[dialogLine].charAt(j);
                        }

                        // the spoken text follows the colon and skips the <...> tag
                        if (dialogLines[dialogLine].charAt(j) == '<')
                        {
                            copying = false;
                        }
                        else if (dialogLines[dialogLine].charAt(j) == '>')
                        {
                            copying = true;
                            ++j;
                        }

                        if (copying)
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
                        dialogBubbleView.setup(1, portraitFrame, speakerSide == 2);
                    }
                    else if (tag.equals("\u7f8e\u771f\uff1a"))
                    {
                        speakerSide = 2;
                        dialogBubbleView.setup(2, portraitFrame, speakerSide == 2);
                    }
                    else if (tag.equals("\u5c0f\u4e11\u7687\uff1a"))
                    {
                        speakerSide = 2;
                        dialogBubbleView.setup(3, portraitFrame, speakerSide == 2);
                    }
                    else if (tag.equals("\u5f71\u754c\u738b\uff1a"))
                    {
                        speakerSide = 2;
                        dialogBubbleView.setup(4, portraitFrame, speakerSide == 2);
                    }
                    else
                    {
                        isBubbleReady = false;
                    }
                }

                if (isBubbleReady)
                {
                    dialogBubbleView.drawAtOffset(0, textHeight);
                }

                drawTransition();
                ImageDrawer.drawPanel(GameState.graphics, dialogImages[0], 0, screenHeight - textHeight, screenWidth, textHeight, 0);
                GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
                textBox.drawText(GameState.graphics, dialogText, textColor, screenWidth - textBoxWidth >> 1, screenHeight - textHeight + 5, textBoxWidth, textBoxHeight);

                // Side 0 puts the name box at the right edge with a right anchor. Any other side
                // puts it at the left. The box width is the name length times the char width plus
                // 24.
                if (speakerSide == 0)
                {
                    ImageDrawer.drawPanel(GameState.graphics, dialogImages[3], screenWidth - (speakerName.length() * TextUtil.charWidth() + 24), screenHeight - textHeight - dialogImages[3].getHeight(), speakerName.length() * TextUtil.charWidth() + 24, dialogImages[3].getHeight(), 0);
                    ImageDrawer.setClip(GameState.graphics, 0, 0, screenWidth, screenHeight);
                    TextUtil.setColor(GameState.graphics, 16777215);
                    TextUtil.drawString(GameState.graphics, speakerName, screenWidth - 11, screenHeight - textHeight - TextUtil.lineHeight() - 4, 24);
                }
                else
                {
                    ImageDrawer.drawPanel(GameState.graphics, dialogImages[3], 0, screenHeight - textHeight - dialogImages[3].getHeight(), speakerName.length() * TextUtil.charWidth() + 24, dialogImages[3].getHeight(), 0);
                    ImageDrawer.setClip(GameState.graphics, 0, 0, screenWidth, screenHeight);
                    TextUtil.setColor(GameState.graphics, 16777215);
                    TextUtil.drawString(GameState.graphics, speakerName, 13, screenHeight - textHeight - TextUtil.lineHeight() - 4, 20);
                }
            }
            else if (dialogType / 10 == 1)
            {
                ImageDrawer.clear(GameState.graphics, 0);
                dialogText = dialogLines[dialogLine];
                textBox.drawText(GameState.graphics, dialogText, 16777215, screenWidth - textBoxWidth >> 1, y - (TextUtil.lineHeight() << 1) >> 1, textBoxWidth, TextUtil.lineHeight() << 1);
            }

            // Advances only when the text renderer reports the current line finished; the key mask
            // 49184 or a tap anywhere on screen counts. After the last line the dialog flag
            // clears, so startDialog can open a new one.
            if ((isActionHeld(49184) || TouchWheel.consumePendingTap(0, 0, screenWidth, screenHeight)) && textBox.isFullyShown())
            {
                textBox.reset(false);
                ++dialogLine;
                isBubbleReady = false;
                System.gc();

                if (dialogLine >= dialogLines.length)
                {
                    dialogLine = 0;
                    GameState.storyDialogOpen = false;
                    dialogLines = null;
                }
            }

            return;
        }
    }

    /**
     * position is an index into companionSlots, not a sprite index. After removal every remaining sprite is
     * renumbered so its slotIndex equals its list position.
     */
    public static void removeSlot(final int position)
    {
        BossState sprite = GameState.sprites[getSlotIndex(position)];
        sprite.slotIndex = -1;
        companionSlots.removeElementAt(position);

        for (int i = 0; i < companionSlots.size(); ++i)
        {
            sprite = GameState.sprites[getSlotIndex(i)];
            sprite.slotIndex = i;
        }
    }

    private static int getSlotIndex(final int n)
    {
        return ((SlotEntry)companionSlots.elementAt(n)).slot;
    }

    public static boolean isSlotsFull()
    {
        if (companionSlots.size() >= maxCompanions)
        {
            return true;
        }

        return false;
    }

    public static void addSlot(final int spriteIndex)
    {
        BossState sprite;

        // Sprite types 37, 38, 43 and 45 never get a slot. slotIndex is set to the size before
        // adding, so it matches the new entry's position.
        if (!isSlotsFull() && (sprite = GameState.sprites[spriteIndex]).type != 37 && sprite.type != 38 && sprite.type != 43 && sprite.type != 45)
        {
            sprite.slotIndex = companionSlots.size();
            SlotEntry slotObj = new SlotEntry(cMIDlet.display, spriteIndex);
            companionSlots.addElement(slotObj);
        }
    }

    /**
     * Duplicates are detected by reference (==), not by content, so an equal string held in a
     * different object is still queued. On a duplicate, nothing changes, including scrollBarShown.
     */
    public static void addScrollMessage(String text, int repeatCount, int scrollSpeed)
    {
        if (scrollMessages != null) {
            for (int i = 0; i < scrollMessages.length; i++) {
                if (scrollMessages[i] == text) {
                    return;
                }
            }
        }

        // This flag is the gate that drawScrollBar checks before drawing; it is cleared only after
        // the bar has shrunk back to zero height.
        scrollBarShown = true;
        if (scrollMessages != null) {
            String[] array = new String[scrollMessages.length + 1];

            for (int i = 0; i < scrollMessages.length; i++) {
                array[i] = scrollMessages[i];
            }

            scrollMessages = null;
            array[array.length - 1] = text;
            scrollMessages = array;
        }
        else {
            String[] array = new String[1];

            array[0] = text;
            scrollMessages = array;
        }

        // Each row holds {repeat count, scroll speed}, so scrollSettingCount must be at least 2. Count -1
        // repeats forever, 0 removes the message after one pass, and n > 0 allows n more passes.
        if (scrollMessageSettings == null) {
            int[][] table = new int[1][scrollSettingCount];
            table[0][0] = repeatCount;
            table[0][1] = scrollSpeed;
            scrollMessageSettings = table;
        }
        else {
            int[][] array = new int[scrollMessageSettings.length + 1][scrollSettingCount];

            for (int i = 0; i < scrollMessageSettings.length; i++) {
                for (int j = 0; j < scrollMessageSettings[i].length; j++) {
                    array[i][j] = scrollMessageSettings[i][j];
                }
            }

            scrollMessageSettings = null;
            array[array.length - 1][0] = repeatCount;
            array[array.length - 1][1] = scrollSpeed;
            scrollMessageSettings = array;
        }
    }

    public static void clearScrollMessages() {
        scrollMessages = null;
        scrollMessageSettings = null;
        scrollMessageIndex = scrollTextPhase = scrollPauseTicks = 0;
    }

    /**
     * Requires scrollMessages and scrollMessageSettings to be non-null and index to be a valid entry. Removing
     * index 1 from {a, b, c} gives {a, c}. Removing the only entry clears both arrays.
     */
    public static void removeScrollMessage(int index)
    {
        if (scrollMessages.length == 1)
        {
            scrollMessages = null;
            scrollMessageSettings = null;
            scrollMessageIndex = scrollTextPhase = scrollPauseTicks = 0;
            return;
        }

        String[] names = new String[scrollMessages.length - 1];

        for (int i = 0; i < index && i < scrollMessages.length; i++) {
            names[i] = scrollMessages[i];
        }

        for (int i = index; i < names.length; i++) {
            names[i] = scrollMessages[i + 1];
        }

        scrollMessages = names;

        int[][] numbers = new int[scrollMessageSettings.length - 1][scrollSettingCount];

        for (int i = 0; i < index && i < scrollMessageSettings.length; i++) {
            for (int j = 0; j <scrollMessageSettings[i].length; j++) {
                numbers[i][j] = scrollMessageSettings[i][j];
            }
        }

        for (int i = index; i < numbers.length; i++) {
            for (int j = 0; j < scrollMessageSettings[i].length; j++) {
                numbers[i][j] = scrollMessageSettings[i + 1][j];
            }
        }

        scrollMessageSettings = numbers;
        // Playback restarts at the first entry, in the slide-in phase.
        scrollMessageIndex = scrollTextPhase = scrollPauseTicks = 0;
    }

    /**
     * Called once per frame. The bar's height grows by 4 per frame up to the font height + 8.
     * While it is active, the text goes through three phases (scrollTextPhase): slide in, pause, then
     * scroll off to the left.
     */
    private static void drawScrollBar(int x, int y)
    {
        if (!scrollBarShown) return;

        // If the bar is asked to draw at a different y, the current pass is abandoned and the bar
        // restarts there.
        if (scrollBarX != 0 || scrollBarY != y) {
            scrollPassRunning = false;
        }

        int barHeight = TextUtil.lineHeight() + 8;
        int width = screenWidth;
        // This keeps the growing bar vertically centred. For example, with barHeight 20 and scrollBarHeight
        // 8, the top is at scrollBarY + 6.
        scrollBarTop = scrollBarY + (barHeight - scrollBarHeight) / 2;
        scrollBarLeft = scrollBarX;

        if (scrollPassRunning) {
            if (scrollMessages == null) {
                scrollTextOffset = 0;
                scrollMessageIndex = 0;
                scrollPassRunning = false;
            }
            else if (scrollBarHeight < barHeight) {
                if ((scrollBarHeight += 4) > barHeight) {
                    scrollBarHeight = barHeight;
                }
            }
            else {
                if (scrollMessageIndex > scrollMessages.length - 1)
                    scrollMessageIndex = scrollMessages.length - 1;

                if (scrollTextPhase == 0) {
                    // Slides in 20 px per frame and stops 25 px short of the left edge.
                    if ((scrollTextOffset += 20) > width - 25) {
                        scrollTextOffset = width - 25;
                        scrollTextPhase = 1;
                    }
                }
                else if (scrollTextPhase == 1) {
                    // Holds the text still for 21 frames before it starts scrolling.
                    if (++scrollPauseTicks > 20) {
                        scrollPauseTicks = 0;
                        scrollTextPhase = 2;
                    }
                }
                else {
                    // Scroll speed comes from column 1 of the current entry.
                    scrollTextOffset += scrollMessageSettings[scrollMessageIndex][1];
                }

                // The pass ends only once the whole string has left the screen, e.g. after screen
                // width + text width pixels of travel.
                if (scrollTextOffset > width + TextUtil.stringWidth(scrollMessages[scrollMessageIndex])) {
                    if (scrollMessageSettings != null) {
                        if (scrollMessageIndex > scrollMessageSettings.length - 1) {
                            scrollMessageIndex = scrollMessageSettings.length - 1;
                        }

                        if (scrollMessageSettings[scrollMessageIndex][0] == -1) {
                            scrollMessageIndex++;
                            scrollTextPhase = 0;
                        }
                        else if (scrollMessageSettings[scrollMessageIndex][0] == 0) {
                            // removeScrollMessage also resets the phase and the index.
                            removeScrollMessage(scrollMessageIndex);
                        }
                        else if (scrollMessageSettings[scrollMessageIndex][0] > 0) {
                            scrollMessageSettings[scrollMessageIndex][0]--;
                            scrollMessageIndex++;
                            scrollTextPhase = 0;
                        }
                    }

                    scrollTextOffset = 0;
                    // After the last message, playback wraps to the first one.
                    if (scrollMessages == null || scrollMessageIndex >= scrollMessages.length) {
                        scrollMessageIndex = 0;
                    }

                    scrollPassRunning = false;
                }
            }
        }
        else if (scrollBarHeight > 0) {
            if (scrollMessages != null) {
                scrollBarX = 0;
                scrollBarY = y;

                scrollPassRunning = true;
                scrollTextOffset = 0;
            }
            else {
                // With no messages left, the bar shrinks by 4 per frame; reaching 0 stops all
                // drawing until addScrollMessage is called again.
                if ((scrollBarHeight -= 4) <= 0) {
                    scrollBarHeight = 0;
                    scrollBarShown = false;
                }
            }
        }
        else {
            scrollBarX = 0;
            scrollBarY = y;

            if (scrollMessages != null) {
                scrollPassRunning = true;
                scrollTextOffset = 0;
            }
        }

        // The clip is left set to the bar's rectangle, so later drawing must reset it.
        graphics.setClip(scrollBarLeft, scrollBarTop, width, scrollBarHeight);
        graphics.setColor(0x9CFF);
        graphics.fillRect(scrollBarLeft, scrollBarTop, width, scrollBarHeight);
        graphics.setColor(0x000000);
        // Inset by 1 px top and bottom, leaving the outer colour as a thin border line.
        graphics.fillRect(scrollBarLeft, scrollBarTop + 1, width, scrollBarHeight - 2);
        graphics.setColor(0xFFFFFF); //文字颜色
        if (scrollMessages != null) {
            // Anchor 20 is TOP | LEFT.
            TextUtil.drawString(graphics, scrollMessages[scrollMessageIndex], scrollBarX + width - scrollTextOffset, scrollBarY + 4, 20);
        }
    }

    public static void setActorTarget(int scene, int actor, int targetX, int targetY)
    {
        // Every call is logged; the sprite is changed only when scene equals sceneId.
        ActorLog.record(scene, 0, -1, -1, targetX, targetY);
        if (scene == sceneId) {
            // This always targets the first actor; the actor argument is not used.
            sprites[SceneScript.actorOffset + 0].moveTarget[0] = targetX;
            sprites[SceneScript.actorOffset + 0].moveTarget[1] = targetY;
        }
    }

    public static void setActorState(int scene, int actor, int state, boolean stateFlag)
    {
        ActorLog.record(scene, actor, state, stateFlag ? 1 : 0, -1, -1);
        if (scene == sceneId) {
            sprites[SceneScript.actorOffset + actor].state = state;
            sprites[SceneScript.actorOffset + actor].stateFlag = stateFlag ? 1 : 0;
        }
    }

    public static void setActorPosition(int scene, int actor, int x, int y)
    {
        ActorLog.record(scene, actor, x, y);
        if (scene == sceneId) {
            // Positions are stored in fixed point with 8 fractional bits, so 10 becomes 2560.
            sprites[SceneScript.actorOffset + actor].posX = x << 8;
            sprites[SceneScript.actorOffset + actor].posY = y << 8;
        }
    }

    public static void setActorDirection(int scene, int actor, int direction)
    {
        ActorLog.record(scene, actor, direction);
        if (scene == sceneId) {
            // The stored field is shifted like a position, but setDirection receives the raw
            // value.
            sprites[SceneScript.actorOffset + actor].direction = direction << 8;
            sprites[SceneScript.actorOffset + actor].setDirection(direction, true);
        }
    }

    /**
     * 游戏内置对话
     */
    private static void drawQueuedDialogs()
    {
        // Only the first pending dialog is drawn and handled each frame. noticeOpen is cleared
        // only when no dialogs remain.
        for (int i = 0; i < dialogs.length; i++) {
            if (dialogs[i] != null) {
                int lineHeight = TextUtil.lineHeight() + 1;
                String text = dialogs[i];
                int boxHeight = 30 + lineHeight * (textBox.wrap(text, screenWidth - TextUtil.charWidth()).length - 1);
                int boxWidth = screenWidth;
                int boxY = (screenHeight - boxHeight) >> 1;

                ImageDrawer.drawPanel(graphics, dialogImages[1], (screenWidth - boxWidth) >> 1, boxY, boxWidth, 60, 0);

                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The text height is rounded down to whole lines within 54 px; with a line height
                // of 16, that is 3 lines (48 px).
                textBox.drawText(graphics, dialogs[i], 0xFFFFFF, (screenWidth - (boxWidth - 2 - TextUtil.charWidth()) + 4) >> 1, boxY + 5 + ((20 - TextUtil.lineHeight()) >> 1) + 3, boxWidth - TextUtil.charWidth() - 10, TextUtil.lineHeight() * (54 / TextUtil.lineHeight()));
                if (isActionHeld(49184) || TouchWheel.consumePendingTap(0, 0, screenWidth, screenHeight)) {
                    // The first confirm completes the current page, and the next one advances.
                    // After the last page, the slot is freed.
                    if (!textBox.isFullyShown())
                        textBox.advance();
                    else {
                        if (!textBox.nextPage()) {
                            textBox.reset(false);
                            dialogs[i] = null;
                            if (scriptRunning && pendingTriggerRow >= 0) {
                                levelData[pendingTriggerRow][7] = 99;
                                // Reset to -1 so the level entry is written only once.
                                pendingTriggerRow = -1;
                            }
                        }
                    }
                }
                return;
            }
        }
        noticeOpen = false;
    }



    /**
     * Takes the first free slot. When every slot is full, the dialog is silently dropped.
     */
    public static void showDialog(String text) {
        for (int i = 0; i < dialogs.length; i++) {
            if (dialogs[i] == null) {
                dialogs[i] = text;
                noticeOpen = true;
                return;
            }
        }
    }

    private static void resetMenu() {
        setMode(0);
    }

    public static void setMode(int index)
    {
        resetPanel();
        menuPanelImages = null;
        screenId = 17;
        panelMode = index;
        releaseMenu();
        verticalMenuX = 650;
        verticalMenuCursor = 0;
        // Panel state is reset on every open, including when a panel is reopened.
        skillRowLearned = new boolean[]{false, false, false, false, false};

        switch (panelMode) {
            case 0: { //主菜单
                panelMode = 0;
                systemMenuCursor = 0;
                menuPhase = 1;
                menuSlide = 0;
                activePanelIndex = 0;
                gemIds = null;
                Resources.loadMenu(0); 
                break;
            }
            case 1: { //技能
                Resources.load(0);
                break;
            }
            case 2: { //装备
                Resources.load(1);
                break;
            }
            case 6: //附魔: finds the 魔种 stack, then loads the gem page's images
                findItemIndex();
            case 3: { //宝石
                Resources.load(4);
                break;
            }
            case 4: { //属性
                (heroPreview = new BossState()).init();
                heroPreview.setType((short)0);
                heroPreview.sprite.load();
                heroPreview.setDirection(0, false);

                (copyActor = new BossState()).init();
                applyTierEffect(copyActor, SkillData.equipment[0][1] - 1);

                Resources.load(2);
                break;
            }
            case 5: { //系统
                Resources.load(3);
                break;
            }
        }
    }

    private static String[] getMenuLabels()
    {
        return new String[]{"技能", "装备", "宝石", "属性", "系统", "附魔"};
    }

    private static void drawMenu(boolean drawStatus)
    {
        int labelCount = getMenuLabels().length;
        int menuItemHeight = TextUtil.lineHeight() + 8;
        int menuHeight = labelCount * menuItemHeight + 6 * (labelCount + 1);

        // Phase 0 draws nothing and ignores input. The drawStatus flag only controls drawing the hero
        // panel, boss bar and potions; the menu buttons are drawn either way.
        if (menuPhase != 0) {
            for (int i = getMenuLabels().length - 1; i >= 0; i--) {
                ImageDrawer.drawImage(graphics, Resources.images[2],
                        screenWidth + 3 - menuSlide,
                        screenHeight - 18 - menuItemHeight - 6 - (labelCount - i - 1) * (Resources.images[2].getHeight() + 6) - 63, 0);

                ImageDrawer.drawImage(graphics, menuTabCursor == i ? Resources.images[1] : Resources.images[0],
                        screenWidth + 3 - menuSlide + (Resources.images[2].getWidth() + Resources.images[1].getWidth()) / 2 - 12,
                        screenHeight - 18 - menuItemHeight - 6 - (labelCount - i - 1) * (Resources.images[2].getHeight() + 6) + Resources.images[2].getHeight() / 2 - 1 - 63, 10);

                ImageDrawer.drawText(graphics, getMenuLabels()[i],
                        screenWidth + 3 - menuSlide + Resources.images[2].getWidth() / 2 + (getMenuLabels()[i].length() * TextUtil.charWidth()) / 2 - 12,
                        screenHeight - 18 - menuItemHeight - 6 - (labelCount - i - 1) * (Resources.images[2].getHeight() + 6) + Resources.images[2].getHeight() / 2 - 1 - 63, 0xFFFFFF, 0, 10);
            }

            if (drawStatus) {
                drawHeroPanel(0, 5);
                drawBossBar(screenWidth, 0);
                drawPotions();
            }
            drawMenuButtons();
            drawSkillButtons();

            // 点击菜单项：第一次选中，再次点击进入
            for (int i = 0; i < getMenuLabels().length; i++) {
                // The hit width equals menuSlide, so items can only be tapped as far as they have
                // slid in.
                if (TouchWheel.consumePendingTap(screenWidth + 3 - menuSlide,
                            screenHeight - 18 - menuItemHeight - 6 - (labelCount - i - 1) * (Resources.images[2].getHeight() + 6) - 63,
                            menuSlide, Resources.images[1].getHeight())) {
                    if (menuTabCursor != i) {
                        menuTabCursor = i;
                    }
                    else {
                        selectedPanel = menuTabCursor + 1;
                        menuPhase = 4;
                    }
                }
            }
        }
        switch (menuPhase) {
            case 0: {
                break;
            } 
            case 1: { //菜单展开并滑入
                // The menu first grows vertically by 60 per frame to menuHeight, then slides in by
                // 35 per frame: 35, 70, 105, then 120, which takes four frames. For 5 items of
                // height 20, menuHeight is 5*20 + 6*6 = 136.
                if (vSlide < menuHeight) {
                    if ((vSlide += 60) > menuHeight) {
                        vSlide = menuHeight;
                    }
                }
                else {
                    if (menuSlide < 120 && (menuSlide += 35) >= 120) {
                        menuSlide = 120;
                    }

                    if (menuSlide >= 120) {
                        menuPhase = 2;
                    }
                }

                break; 
            }
            case 2: {
                int itemCount = labelCount;

                if (isActionHeld(65536)) { //关闭菜单
                    menuPhase = 3;
                }
                else if (isActionHeld(1028)) { //上一个菜单项
                    // Up and down wrap around between the first and last items.
                    if (--menuTabCursor < 0) {
                        menuTabCursor = itemCount - 1;
                    }
                }
                else if (isActionHeld(2304)) { //下一个菜单项
                    if (++menuTabCursor > itemCount - 1) {
                        menuTabCursor = 0;
                    }
                }
                else if (isActionHeld(49184)) { //确认选择
                    selectedPanel = menuTabCursor + 1;
                    menuPhase = 4;
                }
                break;
            }
            case 3: {
                closeMenu(120);
                break;
            }
            case 4: {
                vSlide = 0;

                // selectedPanel ranges from 1 to 6, so menuTabUnlocked needs at least 7 entries. Index 0 is
                // never read here.
                if (menuTabUnlocked[selectedPanel]) {
                    setMode(selectedPanel);
                }
                else {
                    // The menu stays in phase 4 until drawMessageAndWait returns true.
                    if (drawMessageAndWait("该功能未开启！", 0xFF0000)) {
                        menuPhase = 2;
                        textBox.reset(false);
                    }
                }
                break;
            }
        }
    }

    /*
     * 矩形框
     */
    private static void drawButton(Graphics g, String text, int x, int y, int width, int height, int bottomColor, int topColor, int highlightColor) {
        // A value of -1 for width or height means auto-size: the text width + 12 (e.g. 40 → 52)
        // and the font height + 6.
        if (width == -1) width = TextUtil.stringWidth(text) + 6 + 6;
        if (height == -1) height = 3 + TextUtil.lineHeight() + 3;

        ImageDrawer.fillRect(g, x, y, width, height, 0x000000);
        ImageDrawer.fillRect(g, x + 1, y + 1, width - 2, height - 2, 0x64768E);
        ImageDrawer.fillRect(g, x + 2, y + 2, width - 4, height - 4, 0x000000);
        ImageDrawer.fillRect(g, x + 3, y + 3, width - 6, height - 6, topColor);
        // The lower half gets the second fill colour, over the top of the first one.
        ImageDrawer.fillRect(g, x + 3, y + height / 2, width - 6, height / 2 - 5, bottomColor);
        ImageDrawer.fillRect(g, x + 3 + 3, y + 3, width - 6 - 3, 1, 0xFFD3C5);
        ImageDrawer.fillRect(g, x + 3 + 2, y + 3 + 1, width - 6 - 2, 1, highlightColor);

        if (text != null) {
            ImageDrawer.setClip(g, x + width / 2 + 3, y + height / 2, width - 6, height, 3);
            ImageDrawer.drawText(g, text, x + width / 2, y + height / 2, 0xFFFFFF, 3);
        }
    }

    private static void closeMenu(int unused) {
        vSlide = 0;
        releaseMenu();
        panelMode = 0;

        // The screen to return to depends on whether sceneId is below 100; the argument is not used.
        if (sceneId < 100) {
            screenId = 19;
        }
        else {
            screenId = 7;
        }

        menuPhase = 0;
    }

    public static void resetPanel() {
        panelMode = 0;
        Resources.images = null;
        panelPage = 
        rowIndex = 
        tick = 
        subIndex = 
        systemMenuCursor = 
        activePanel = 0;
    }

    private static void releaseMenu()
    {
        // The images are released here, so they must be reloaded through Resources before the
        // next menu is drawn.
        Resources.images = null;
        textBox.reset(false);
        systemMenuCursor = 0;
    }

   private static void drawItemDetails(boolean detailed, int itemId, int x, int y, int width, int height, int style) {
      String text;
      if(itemId >= 0) {
         if(detailed) {
            short kind = GameInfo.getItemId(itemId);
            text = ItemInfo.describe(kind, 1, true, false, GameInfo.getItemGrade(itemId), itemId);
         } else {
            StringBuffer buffer = new StringBuffer();
            buffer.append(ItemInfo.textPrefix(0)).append(ItemInfo.getName(itemId)).append("：^\n");
            // the level line turns red while the player is below the required level
            if(SkillData.getLevel(0) < ItemInfo.requirements(itemId)[0]) {
               buffer.append("0xff0000");
            }
            buffer.append("使用等级:").append(ItemInfo.requirements(itemId)[0]).append("^");
            buffer.append("\n");
            if(ItemInfo.price(itemId) > 0) {
               buffer.append("单价:").append(ItemInfo.price(itemId));
            }
            text = buffer.toString();
         }
      } else {
         text = activePanel == 0 ? "选择需要镶嵌的装备：" + equipmentNames[currentItemIndex] : "无信息";
      }

      ImageDrawer.drawPanel(GameState.graphics, x, y, width, height, style);
      int[] insets = ImageDrawer.frameInsets(width, height, style);
      TextRenderer box = activePanel == 0 ? choiceBox : textBox;
      box.drawText(GameState.graphics, text, 16777215, x + insets[0], y + insets[1], width, height);
      if(!box.isScrolling() && box.isFullyShown() && GameCanvas.isActionHeld(13) && !box.scrollDown()) {
         box.reset(false);
      }
   }

   /**
    * Entries are indexed 0–6 in labels, and systemMenuCursor holds that full index, not a position in
    * the shown list. All entries start visible, and the checks below can only hide entries 0–3,
    * so entries 4–6 are always selectable.
    */
   private static void updateSystemMenu() {
      drawButtonPrompt(4, "确定", "返回", true);
      int width = screenWidth;
      int areaHeight = screenHeight - 18;
      String[] labels = new String[]{"开启宝箱", "继续游戏", "QQ社区", "积分上传", "声音", "游戏帮助", "返回主菜单"};
      labels[4] = GameState.soundEnabled ? "声音：开" : "声音：关";
      boolean[] visible = new boolean[]{true, true, true, true, true, true, true};
      visible[4] = true;
      visible[5] = true;
      visible[6] = true;
      switch(GameState.platform) {
      case 2:
         // A cursor left on a hidden entry 0 is moved to entry 4 on platform 2. On any other
         // platform a cursor on entries 0–2 is moved to entry 1.
         if(!GameState.pendingNetwork && systemMenuCursor == 0) {
            systemMenuCursor = 4;
         }
         break;
      default:
         if(systemMenuCursor == 0 || systemMenuCursor == 1 || systemMenuCursor == 2) {
            systemMenuCursor = 1;
         }

         visible[2] = false;
      }

      if(!ScoreUploadScreen.enabled) {
         visible[2] = false;
         visible[3] = false;
      }

      if(!GameState.pendingNetwork) {
         visible[0] = false;
      }

      int visibleCount = 0;

      for(int i = 0; i < visible.length; ++i) {
         if(visible[i]) {
            ++visibleCount;
         }
      }

      String[] shown = new String[visibleCount];
      int next = 0;

      for(int i = 0; i < labels.length; ++i) {
         if(visible[i]) {
            shown[next] = labels[i];
            ++next;
         }
      }

      // cursor position among the visible entries only
      int cursor = systemMenuCursor;
      for(int i = 0; i < systemMenuCursor; ++i) {
         if(!visible[i]) {
            --cursor;
         }
      }

      // Offsets are sized once from the visible count; resetMenuAnim clears them so the next call
      // sizes them again.
      if(menuItemWidths == null) {
         menuItemWidths = new int[shown.length];

         for(int i = 0; i < menuItemWidths.length; ++i) {
            menuItemWidths[i] = 120;
         }
      }


      for(int i = 0; i < shown.length; ++i) {
         if(cursor == i) {
            // The highlighted row grows toward 150 and the others shrink back to 120, in steps of
            // 5, so a full swing takes 6 frames.
            if(menuItemWidths[i] < 150) {
               menuItemWidths[i] = menuItemWidths[i] + 5;
            }
         } else if(menuItemWidths[i] > 120) {
            menuItemWidths[i] = menuItemWidths[i] - 5;
         }

         // Rows are spread evenly over areaHeight. Example: screenHeight 320 gives areaHeight 302;
         // with 3 rows the step is 302/4 = 75, so the rows sit at y 77, 152 and 227.
         ImageDrawer.drawTransformed(GameState.graphics, Resources.menuImages[11], screenWidth / 2 - Resources.menuImages[11].getWidth() + 10, 0 + areaHeight / (shown.length + 1) * (i + 1) + 2, 1, 3);
         ImageDrawer.drawImage(GameState.graphics, Resources.menuImages[11], screenWidth / 2 + Resources.menuImages[11].getWidth() - 10, 0 + areaHeight / (shown.length + 1) * (i + 1) + 2, 3);
         ImageDrawer.drawImage(GameState.graphics, cursor == i?Resources.menuImages[13]:Resources.menuImages[12], screenWidth / 2, 0 + areaHeight / (shown.length + 1) * (i + 1) + 2, 3);
         GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
         ImageDrawer.drawText(GameState.graphics, shown[i], screenWidth / 2 - 1, 0 + areaHeight / (shown.length + 1) * (i + 1) - 9, 16777215, cursor == i?16449536:15530752, 0, 4, 17);
      }

      int touchCount = 0;

      for(int i = 0; i < visible.length; ++i) {
         if(visible[i]) {
            ++touchCount;
         }
      }

      int[] slots = new int[touchCount];
      next = 0;

      for(int i = 0; i < visible.length; ++i) {
         if(visible[i]) {
            slots[next] = i;
            ++next;
         }
      }

      for(int i = 0; i < touchCount; ++i) {
         // Touch boxes are 190 wide and centred. They start at y 68 and step by the image height
         // plus 46, so they follow their own layout, not the drawn rows. Tapping the selected
         // entry runs it; tapping another entry only moves the cursor there.
         if(TouchWheel.isPointerInside((width - 190) / 2, 68 + i * (Resources.menuImages[13].getHeight() + 46), 190, Resources.menuImages[13].getHeight())) {
            if(systemMenuCursor == slots[i]) {
               GameState.rankingRequested = false;
               // This switch must stay in step with the key-confirm switch below.
               switch(systemMenuCursor) {
               case 0:
                  ChapterState.setDialogOpen(true);
                  break;
               case 1:
                  resetMenuAnim();
                  // The menu strip of the stage's HUD stays closed, as closeMenu leaves it.
                  menuPhase = 0;
                  clearKeys(0);
                  clearSuspended();
                  GameState.screenId = 7;
                  GameState.screenFrames = 0;
                  setMusicTrack(1);
                  break;
               case 2:
                  GameState.rankingRequested = true;
                  scoreUploadScreen.requestRankings();
                  break;
               case 3:
                  ScoreUploadScreen.show();
                  break;
               case 4:
                  GameState.soundEnabled = !GameState.soundEnabled;
                  setMusicTrack(1);
                  break;
               case 5:
                  GameState.screenId = 11;
                  infoPage = 3;
                  break;
               case 6:
                  GameState.screenId = 23;
               }
            } else {
               systemMenuCursor = slots[i];
            }
         }
      }

      // The down key moves to the previous index and wraps past the hidden entries. The loop ends
      // because entries 4–6 are always visible.
      if(isDownHeld(true)) {
         if(--systemMenuCursor < 0) {
            systemMenuCursor = labels.length - 1;
         }

         while(!visible[systemMenuCursor]) {
            if(--systemMenuCursor < 0) {
               systemMenuCursor = labels.length - 1;
            }
         }
      }

      if(isUpHeld(true)) {
         if(++systemMenuCursor > labels.length - 1) {
            systemMenuCursor = 0;
         }

         while(!visible[systemMenuCursor]) {
            if(++systemMenuCursor > labels.length - 1) {
               systemMenuCursor = 0;
            }
         }
      }

      touchCount = 0;

      for(int i = 0; i < visible.length; ++i) {
         if(visible[i]) {
            ++touchCount;
         }
      }

      slots = new int[touchCount];
      next = 0;

      for(int i = 0; i < visible.length; ++i) {
         if(visible[i]) {
            slots[next] = i;
            ++next;
         }
      }

      // 49184 is the same mask that picks an entry in updateListMenu and the save menu; 65536
      // leaves the menu.
      if(isActionHeld(49184)) {
         GameState.rankingRequested = false;
         switch(systemMenuCursor) {
         case 0:
            ChapterState.setDialogOpen(true);
            return;
         case 1:
            resetMenuAnim();
            menuPhase = 0;
            clearKeys(0);
            clearSuspended();
            GameState.screenId = 7;
            GameState.screenFrames = 0;
            setMusicTrack(1);
            return;
         case 2:
            GameState.rankingRequested = true;
            scoreUploadScreen.requestRankings();
            return;
         case 3:
            ScoreUploadScreen.show();
            return;
         case 4:
            GameState.soundEnabled = !GameState.soundEnabled;
            setMusicTrack(1);
            return;
         case 5:
            GameState.screenId = 11;
            infoPage = 3;
            return;
         case 6:
            GameState.screenId = 23;
         }
      } else if(isActionHeld(65536)) {
         setMode(0);
      }

   }

   /**
    * Returns -1 while nothing is chosen, the row index on confirm, and -2 on cancel. Both of the
    * last two reset the cursor and the opening animation for the next list.
    */
   public static int updateListMenu(String[] items, int x, int y) {
      // Shifts the box left when a two-glyph-wide box plus margins would run past the right edge.
      if(x + (TextUtil.stringWidth("我我") + 10) + 20 > screenWidth) {
         x -= TextUtil.stringWidth("我我") + 10 + 20;
      }

      // Moves the list up by its full height when the rows would run past the bottom.
      if(y + items.length * (TextUtil.lineHeight() + 6) > screenHeight) {
         y -= items.length * (TextUtil.lineHeight() + 6);
      }

      // Example: a line height of 16 gives rowHeight 22, so listRowSpacing goes 10, 20, 22 over three
      // frames.
      int rowHeight = TextUtil.lineHeight() + 6;
      // rows slide open until they reach the full line height
      if(listRowSpacing < rowHeight && (listRowSpacing = listRowSpacing + 10) > rowHeight) {
         listRowSpacing = rowHeight;
      }

      for(int i = 0; i < items.length; ++i) {
         drawButton(GameState.graphics, items[i], x, y + i * listRowSpacing, -1, -1, i == listCursor?1248335:5638917, i == listCursor?3811964:8729122, i == listCursor?8154790:11302761);
      }

      // Masks 1028 and 2304 move the cursor up and down, wrapping at both ends.
      if(isActionHeld(1028)) {
         --listCursor;
         if(listCursor < 0) {
            listCursor = items.length - 1;
         }

         return -1;
      } else if(isActionHeld(2304)) {
         ++listCursor;
         if(listCursor >= items.length) {
            listCursor = 0;
         }

         return -1;
      } else if(isActionHeld(49184)) {
         int chosen = listCursor;
         listCursor = 0;
         listRowSpacing = 0;
         return chosen;
      } else if(isActionHeld(65536)) {
         listCursor = 0;
         listRowSpacing = 0;
         return -2;
      } else {
         return -1;
      }
   }

   public static void resetMenuAnim() {
      menuItemWidths = null;
      Resources.menuImages = null;
   }

   /**
    * Icons load only once; a negative id leaves its slot null. The result is true either way.
    */
   private static boolean loadMenuIcons(int unused) {
      if(buttonImages == null) {
         buttonImages = new Image[gameMenuIcons[6].length + gameUiIcons[6].length];

         for(int i = 0; i < gameMenuIcons[6].length; ++i) {
            if(gameMenuIcons[6][i] >= 0) {
               buttonImages[i] = ImageLoader.loadImage(new StringBuffer("/UI/GameMenuUI/ui").append(gameMenuIcons[6][i]).append(".png").toString());
            }
         }

         for(int i = 0; i < gameUiIcons[6].length; ++i) {
            if(gameUiIcons[6][i] >= 0) {
               buttonImages[i + gameMenuIcons[6].length] = ImageLoader.loadImage(new StringBuffer("/UI/GameUI/ui").append(gameUiIcons[6][i]).append(".png").toString());
            }
         }

         return true;
      } else {
         return true;
      }
   }

   /**
    * slotMenuStep drives this screen. 0 is the slot list, 1 the store/load choice, 2 the load
    * confirm, 3 the delete confirm, 4 the overwrite confirm, 5 the load/delete choice, 6 the
    * new-game confirm, 7 the save-to-empty confirm and 8 the difficulty choice. saveMenuFromMainMenu picks
    * the load path (5/6) over the save path (1/7).
    */
   private void drawSaveMenu() {
      ImageDrawer.clear(GameState.graphics, 0);
      drawSplashBackground();
      TextRenderer.drawSoftKeys(GameState.graphics, "确定", "返回");
      int boxHeight = screenHeight / 4 - 10;
      int left = screenWidth - 176 - 35;

      for(int slot = 0; slot < 3; ++slot) {
         // Minutes are padded to two digits, so 1 hour 5 minutes shows as "1:05".
         String[] lines = new String[]{Settings.slotLevels[slot][0] + "级", "战斗评分" + Settings.slotScores[slot], Settings.slotHours[slot] + ":" + (Settings.slotMinutes[slot] < 10?"0":"") + Settings.slotMinutes[slot]};
         GameState.graphics.setColor(0);
         ImageDrawer.drawPanel(GameState.graphics, selectedSlot == slot?dialogImages[4]:dialogImages[5], left, screenHeight / 4 / 2 + slot * screenHeight / 4, 176, boxHeight, 0);
         String[] classNames = new String[]{"圣力驱魔使", "灵能除妖师", "风暴阴阳师"};
         String emptyText = "无存档记录";
         if(selectedSlot == slot) {
            if(Settings.slotUsed[slot]) {
               for(int line = 0; line < lines.length; ++line) {
                  // A line is drawn only if it fits in the box, so short screens show fewer lines.
                  if(boxHeight > 2 + TextUtil.lineHeight() * (line + 1)) {
                     TextRenderer.drawOutlined(GameState.graphics, lines[line], left + 10, screenHeight / 4 / 2 + 2 + slot * screenHeight / 4 + TextUtil.lineHeight() * line + 10, 15597476, 7553536, 0);
                  }
               }
            } else {
               // Centres the text by glyph count. Example: with 5 glyphs of width 12, the offset
               // is (176 - 60) / 2 = 58.
               TextRenderer.drawOutlined(GameState.graphics, emptyText, left + (176 - emptyText.length() * TextUtil.charWidth()) / 2, screenHeight / 4 / 2 + (boxHeight - TextUtil.lineHeight() >> 1) + slot * screenHeight / 4, 15597476, 7553536, 0);
            }
         } else if(Settings.slotUsed[slot]) {
            for(int line = 0; line < lines.length; ++line) {
               if(boxHeight > 2 + TextUtil.lineHeight() * (line + 1)) {
                  TextRenderer.drawOutlined(GameState.graphics, lines[line], left + 10, screenHeight / 4 / 2 + 2 + slot * screenHeight / 4 + TextUtil.lineHeight() * line + 10, 12369084, 0, 0);
               }
            }
         } else {
            TextRenderer.drawOutlined(GameState.graphics, emptyText, left + (176 - emptyText.length() * TextUtil.charWidth()) / 2, screenHeight / 4 / 2 + (boxHeight - TextUtil.lineHeight() >> 1) + slot * screenHeight / 4, 12369084, 0, 0);
         }
      }

      TextRenderer.drawSoftKeys(GameState.graphics, "确定", "返回");
      int choice;
      switch(slotMenuStep) {
      case 0:
         for(int slot = 0; slot < 3; ++slot) {
            // Tapping the selected slot acts like the confirm key; tapping another slot only
            // selects it.
            if(TouchWheel.isPointerInside(left, screenHeight / 4 / 2 + slot * screenHeight / 4, 176, boxHeight)) {
               if(selectedSlot == slot) {
                  if(Settings.slotUsed[selectedSlot]) {
                     textBox.reset(false);
                     if(saveMenuFromMainMenu) {
                        slotMenuStep = 5;
                     } else {
                        slotMenuStep = 1;
                     }
                  } else if(saveMenuFromMainMenu) {
                     slotMenuStep = 6;
                  } else {
                     slotMenuStep = 7;
                  }
               } else {
                  selectedSlot = slot;
               }
               break;
            }
         }

         if(isActionHeld(49184)) {
            if(Settings.slotUsed[selectedSlot]) {
               textBox.reset(false);
               if(saveMenuFromMainMenu) {
                  slotMenuStep = 5;
               } else {
                  slotMenuStep = 1;
               }
            } else if(saveMenuFromMainMenu) {
               slotMenuStep = 6;
            } else {
               slotMenuStep = 7;
            }
         } else if(isActionHeld(65536)) {
            // Back on screen 18 with saveMenuFromMainMenu set returns to screen 5. Every path clears
            // saveMenuFromMainMenu.
            if(GameState.screenId == 18) {
               if(saveMenuFromMainMenu) {
                  GameState.screenId = 5;
               } else {
                  textBox.reset(false);
                  panelMode = 0;
               }
            } else {
               panelMode = 0;
            }

            saveMenuFromMainMenu = false;
         }

         // Slot selection wraps within 0–2.
         if(isActionHeld(5140)) {
            if(--selectedSlot < 0) {
               selectedSlot = 2;
            }
         } else if(isActionHeld(10560)) {
            if(++selectedSlot > 2) {
               selectedSlot = 0;
            }
         }
         break;
      case 1:
         choice = dialog.showYesNoDialog("存储", "读取");
         // Choice 2 is the second label and leads to the load confirm; choice 1 leads to the
         // overwrite confirm.
         if(choice == 2) {
            textBox.reset(false);
            slotMenuStep = 2;
         } else if(choice == 1) {
            textBox.reset(false);
            slotMenuStep = 4;
         }

         // In every dialog state, the back key returns to the slot list.
         if(isActionHeld(65536)) {
            textBox.reset(false);
            slotMenuStep = 0;
         }
         break;
      case 2:
         choice = dialog.showTitledDialog("读取此存档记录？", "确定", "取消");
         if(choice == 1) {
            if(GameState.screenId == 17) {
               panelMode = 0;
            }

            // The reset runs before loadSlot, so the loaded data is not overwritten by the reset.
            resetGame(false);
            Settings.loadSlot(selectedSlot);
            textBox.reset(false);
            GameState.screenId = 2;
            slotMenuStep = 0;
            saveMenuFromMainMenu = false;
         } else if(choice == 2) {
            slotMenuStep = 0;
            textBox.reset(false);
         }

         if(isActionHeld(65536)) {
            textBox.reset(false);
            slotMenuStep = 0;
         }
         break;
      case 3:
         choice = dialog.showTitledDialog("删除此存档记录？", "确定", "取消");
         if(choice == 1) {
            try {
               // The store name is recordStoreName followed by the slot index. A failed delete is
               // ignored, and the slot is still marked empty.
               RecordStore.deleteRecordStore(new StringBuffer(String.valueOf(Settings.recordStoreName)).append(selectedSlot).toString());
            } catch (RecordStoreException ignored) {
            }

            Settings.slotUsed[selectedSlot] = false;
            textBox.reset(false);
            slotMenuStep = 0;
         } else if(choice == 2) {
            slotMenuStep = 0;
            textBox.reset(false);
         }

         if(isActionHeld(65536)) {
            textBox.reset(false);
            slotMenuStep = 0;
         }
         break;
      case 4:
         choice = dialog.showTitledDialog("覆盖此存档记录？", "确定", "取消");
         if(choice == 1) {
            textBox.reset(false);
            Settings.saveSlot(selectedSlot);
            slotMenuStep = 0;
         } else if(choice == 2) {
            slotMenuStep = 0;
            textBox.reset(false);
         }

         if(isActionHeld(65536)) {
            textBox.reset(false);
            slotMenuStep = 0;
         }
         break;
      case 5:
         choice = dialog.showYesNoDialog("读取", "删除");
         if(choice == 1) {
            textBox.reset(false);
            slotMenuStep = 2;
         } else if(choice == 2) {
            textBox.reset(false);
            slotMenuStep = 3;
         }

         if(isActionHeld(65536)) {
            textBox.reset(false);
            slotMenuStep = 0;
         }
         break;
      case 6:
         choice = dialog.showTitledDialog("开始新的游戏？", "确定", "取消");
         if(choice == 1) {
            textBox.reset(true);
            // A new game picks its class on screen 26, which hands on to the difficulty choice.
            GameState.screenId = 26;
            slotMenuStep = 0;
            ImageDrawer.reset();
         } else if(choice == 2) {
            slotMenuStep = 0;
            textBox.reset(false);
         }

         if(isActionHeld(65536)) {
            textBox.reset(false);
            slotMenuStep = 0;
         }
         break;
      case 7:
         choice = dialog.showTitledDialog("保存游戏记录？", "确定", "取消");
         if(choice == 1) {
            textBox.reset(false);
            Settings.saveSlot(selectedSlot);
            slotMenuStep = 0;
         } else if(choice == 2) {
            slotMenuStep = 0;
            textBox.reset(false);
         }

         if(isActionHeld(65536)) {
            textBox.reset(false);
            slotMenuStep = 0;
         }
         break;
      case 8:
         // The current unlockedDifficulty is passed in as the preselected option. gameDifficulty becomes
         // 0–2 from choices 1–3, and any other result leaves it unchanged.
         choice = dialog.showThreeOptionDialog("难度选择", "普通", "地狱", "天尊", unlockedDifficulty);
         if(choice == 1) {
            gameDifficulty = choice - 1;
            enterStage();
         } else if(choice == 2) {
            gameDifficulty = choice - 1;
            enterStage();
         } else if(choice == 3) {
            gameDifficulty = choice - 1;
            enterStage();
         }

         if(isActionHeld(65536)) {
            textBox.reset(false);
            slotMenuStep = 0;
         }
      }

   }

	/*
	 * Equipment screen drawing: the item grid with its scroll bar, the skill list, the three attribute
	 * slots per item and a slide-in action menu. State is kept in static fields, so only one such
	 * screen is active at a time.
	 */
	public static int[] drawItemGrid(boolean itemRecords, int[] items, int x, int y, int width, int height, boolean handleKeys) {
		// Cells are 33 px apart, and 15 px on the right are kept for the scroll bar. For example,
		// width 200 gives (200 - 25) / 33 = 5 columns, gridWidth 172 and offsetX (185 - 172) / 2 =
		// 6.
		int cols = (width - 15 - 10) / 33;
		int rows = (height - 10) / 33;
		int gridWidth = cols * 33 + 7;
		int gridHeight = rows * 33 + 7;
		int offsetX = (width - 15 - gridWidth) / 2;
		int offsetY = (height - gridHeight) / 2;
		int totalRows;
		if (items == null) {
			totalRows = 0;
		} else {
			// Rounds up, so 11 items in 5 columns need 3 rows.
			totalRows = items.length / cols + (items.length % cols == 0 ? 0 : 1);
		}
		// Clamp to the last full page first, then to 0. With fewer rows than fit, totalRows - rows
		// is negative and the second check brings it to 0, so the order matters.
		if (gridTopRow >= (totalRows - rows)) {
			gridTopRow = totalRows - rows;
		}
		if (gridTopRow < 0) {
			gridTopRow = 0;
		}
		int cursorRow = gridRow + gridTopRow;
		// Index into items of the cursor cell, counted before this frame's key handling.
		int selected = gridRow * cols + gridColumn + gridTopRow * cols;
		ImageDrawer.drawPanel(GameState.graphics, Resources.images[4], x - 2, y - 2, width + 4, height + 4, 0);
		Graphics g = GameState.graphics;
		// scroll bar at the right edge
		final int barHeight = height - (offsetY << 1);
		final int barY = y + offsetY;
		final int barX = x + width - 13;
		g.setClip(barX, barY, 5, barHeight);
		g.setColor(2296579);
		g.fillRect(barX, barY, 5, barHeight);
		g.setColor(7088903);
		g.fillRect(barX + 1, barY + 1, 3, barHeight - 2);
		// The track is split into one slot per scroll position, at least 1 px each. For example,
		// barHeight 100, 6 rows and 4 visible give 98 / 3 = 32.
		int thumbHeight = (barHeight - 2) / (totalRows - rows <= 0 ? 1 : totalRows - rows + 1) >= 1 ? (barHeight - 2) / (totalRows - rows <= 0 ? 1 : totalRows - rows + 1) : 1;
		int thumbIndex = cursorRow - gridRow <= 0 ? 0 : cursorRow - gridRow;
		g.setColor(1863255);
		g.setClip(barX + 1, barY + thumbIndex * thumbHeight + 1, 3, thumbHeight);
		g.fillRect(barX + 1, barY + thumbIndex * thumbHeight + 1, 3, thumbHeight);
		g.setColor(3990501);
		g.setClip(barX + 2, barY + thumbIndex * thumbHeight + 1 + 1, 1, thumbHeight - 2);
		g.fillRect(barX + 2, barY + thumbIndex * thumbHeight + 1 + 1, 1, thumbHeight - 2);
		// Empty cell frames are drawn for every visible position, filled or not.
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				int cellX = x + col * (gridWidth / cols) + gridWidth / cols / 2;
				int cellY = y + row * (gridHeight / rows) + gridHeight / rows / 2;
				ImageDrawer.fillRect(GameState.graphics, cellX + offsetX, cellY + offsetY, 26, 26, 338182, 3);
				ImageDrawer.drawRect(GameState.graphics, cellX + offsetX, cellY + offsetY, 26, 26, 14994112, 3);
			}
		}

		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				int cellX = x + col * (gridWidth / cols) + gridWidth / cols / 2;
				int cellY = y + row * (gridHeight / rows) + gridHeight / rows / 2;
				// Tapping the cursor cell again opens panel 1 from panel 0; from any other panel
				// it opens panel 3, but only for a real item. Tapping another cell moves the
				// cursor there and shows panel 1.
				if (TouchWheel.consumePendingTap(cellX, cellY, 26, 26)) {
					if (gridColumn == col && gridRow == row) {
						if (activePanel == 0) {
							activePanel = 1;
						} else if (items != null && selected < items.length && GameInfo.getItemId(items[selected]) != -1) {
							activePanel = 3;
						}
					} else {
						activePanel = 1;
						gridColumn = col;
						gridRow = row;
						textBox.reset(false);
					}
				}
			}
		}

		if (items != null) {
			int drawn = 0;
			for (int index = 0; index < items.length; index++) {
				// Items above the scroll offset are skipped. drawn counts only the visible ones,
				// and the loop stops once the page is full.
				if (index < gridTopRow * cols) {
					continue;
				}
				int col = drawn % cols;
				int row = drawn / cols;
				int shiftX = 0;
				int shiftY = 0;
				int cellX = x + col * (gridWidth / cols) + gridWidth / cols / 2;
				int cellY = y + row * (gridHeight / rows) + gridHeight / rows / 2;
				int id;
				int cellColor;
				// With records, the icon and tier come from GameInfo. Plain ids are drawn on
				// colour 0.
				if (itemRecords) {
					id = GameInfo.getItemId(items[index]);
					cellColor = ItemInfo.gradeColor(GameInfo.getItemGrade(items[index]));
				} else {
					id = items[index];
					cellColor = 0;
				}
				ImageDrawer.fillRect(GameState.graphics, cellX + offsetX, cellY + offsetY, 24, 24, cellColor, 3);
				ItemInfo.drawIcon(GameState.graphics, Resources.images[8], cellX + offsetX, cellY + offsetY, id, 3);
				drawn++;
				if (drawn >= cols * rows) {
					break;
				}
			}

		}
		boolean handled = false;
		if (handleKeys) {
			ImageDrawer.drawRegion(GameState.graphics, Resources.images[10], x + offsetX + 26 + gridColumn * 33 + cursorBob, y + offsetY + 26 + gridRow * 33 + cursorBob, 0, 0, 12, 8, 3);
			// The arrow bobs between 0 and 3 px, one step per frame.
			if (cursorBobRising) {
				cursorBob++;
				if (cursorBob > 2) {
					cursorBobRising = false;
				}
			} else {
				cursorBob--;
				if (cursorBob <= 0) {
					cursorBobRising = true;
				}
			}
			if (isActionHeld(1028)) {
				gridRow--;
				// Moving up past the top row scrolls up and does not wrap.
				if (gridRow < 0) {
					gridRow = 0;
					gridTopRow--;
					if (gridTopRow < 0) {
						gridTopRow = 0;
					}
				}
				textBox.reset(false);
				handled = true;
			} else if (isActionHeld(2304)) {
				gridRow++;
				// Moving down past the last row scrolls down. Past the end of the list the cursor
				// and scroll jump back to the first cell.
				if (gridRow >= rows) {
					gridRow = rows - 1;
					gridTopRow++;
					if (gridTopRow > totalRows - rows) {
						gridTopRow = totalRows - rows;
						textBox.reset(false);
						gridColumn = 0;
						gridRow = 0;
						gridTopRow = 0;
					} else if (gridTopRow < 0) {
						gridTopRow = 0;
					}
				}
				textBox.reset(false);
				handled = true;
			} else if (isActionHeld(4112)) {
				gridColumn--;
				// Left and right wrap within the row.
				if (gridColumn < 0) {
					gridColumn = cols - 1;
				}
				textBox.reset(false);
				handled = true;
			} else if (isActionHeld(8256)) {
				gridColumn++;
				if (gridColumn >= cols) {
					gridColumn = 0;
				}
				textBox.reset(false);
				handled = true;
			} else if (isActionHeld(65536)) {
				// lastSlot > 0 means the grid was opened from an empty attribute slot. Back
				// returns to mode 2 with the remembered item and clears lastSlot so this happens
				// once. Otherwise the cursor is reset and panel 0 shown.
				if (lastSlot > 0) {
					equipmentState = 3;
					currentItemIndex = enhanceItem;
					lastSlot = -1;
					setMode(2);
				} else {
					textBox.reset(false);
					gridColumn = 0;
					gridRow = 0;
					gridTopRow = 0;
					activePanel = 0;
				}
				handled = true;
			} else if (isActionHeld(16416) || isActionHeld(32768)) {
				// Panel 3 opens only for an occupied cell. handled stays false when items is null.
				if (itemRecords) {

					if (items != null) {
						if (selected < items.length && GameInfo.getItemId(items[selected]) != -1) {
							activePanel = 3;
						}
						handled = true;
						textBox.reset(false);
					}
				} else if (items != null) {
					if (selected < items.length && items[selected] != -1) {
						activePanel = 3;
					}
					handled = true;
					textBox.reset(false);
				}
			}
		}
		// Returns the cursor index after this frame's moves, 1 if a key was handled, and the
		// cursor arrow's x and y.
		return new int[] {
			gridRow * cols + gridColumn + gridTopRow * cols, (handled ? 1 : 0), x + offsetX + 26 + gridColumn * 33, y + offsetY + 26 + gridRow * 33
		};
	}

	/**
	 * Returns true on a confirm key or a tap anywhere, so it must be called each frame until then.
	 */
	public static boolean drawMessageAndWait(String text, int textColor) {
		boolean result = false;
		ImageDrawer.drawPanel(GameState.graphics, dialogImages[0], screenWidth / 2, screenHeight / 2, screenWidth, TextUtil.lineHeight() + 20, 3);
		GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
		ImageDrawer.drawText(GameState.graphics, text, screenWidth / 2, screenHeight / 2, textColor, 1785939, 3);

		if (isActionHeld(16416) || isActionHeld(32768))
			result = true;
		else if (TouchWheel.consumePendingTap(0, 0, screenWidth, screenHeight))
			result = true;
		return result;
	}


	private static void applyTierEffect(BossState boss, int tier) {
		// Tiers map in pairs (8 to 10 share one) to a phase. Other tiers leave the boss untouched.
		switch (tier) {
			case 0:
			case 1:
				boss.flags[0] = true;
				boss.setAction(3, 0);
				return;
			case 2:
			case 3:
				boss.flags[0] = true;
				boss.setAction(2, 0);
				return;
			case 4:
			case 5:
				boss.flags[0] = true;
				boss.setAction(19, 0);
				return;
			case 6:
			case 7:
				boss.flags[0] = true;
				boss.setAction(62, 0);
				return;
			case 8:
			case 9:
			case 10:
				boss.flags[0] = true;
				boss.setAction(67, 0);
				break;
			default:
				break;
		}
	}

	/**
	 * One row per entry of names. Row i draws frame i of images[34], whose width is cut into thirds.
	 */
	private static void drawItemList(int x, int y, String names[]) {
		int textWidth = screenWidth - 320;
		ImageDrawer.drawPanel(GameState.graphics, Resources.images[4], x + screenWidth / 2, y + 140 - 3 * 15, textWidth, 140, 3);
		for (int i = 0; i < names.length; i++) {
			ImageDrawer.drawImage(GameState.graphics, Resources.images[3], x + 5, y + 30 + i * (Resources.images[3].getHeight() + 10), 0);

			ImageDrawer.drawRegion(GameState.graphics, Resources.images[34], x + Resources.images[3].getWidth() - Resources.images[34].getWidth() / 3, y + 30 + i * (Resources.images[3].getHeight() + 10) + 5, i * Resources.images[34].getWidth() / 3, 0, Resources.images[34].getWidth() / 3, Resources.images[34].getHeight(), 0, 20);

			if (currentItemIndex == i) {
				ImageDrawer.drawImage(GameState.graphics, Resources.images[23], x + Resources.images[3].getWidth() - Resources.images[23].getWidth() + 5, y + 30 + currentItemIndex * (Resources.images[3].getHeight() + 10) - 1, 0);
				ImageDrawer.drawPanel(GameState.graphics, Resources.images[24], x + screenWidth / 2, y + 70 - 20 + currentItemIndex * (Resources.images[3].getHeight() + 10), screenWidth - textWidth - 20, Resources.images[24].getHeight(), 3);
			}
			GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
			// The level is shown as an extra amount above 1: level 3 reads " + 2", level 1 shows
			// no suffix.
			ImageDrawer.drawText(GameState.graphics, names[i] + (SkillData.equipment[i][1] - 1 > 0 ? " + " + (SkillData.equipment[i][1] - 1) : ""), x + screenWidth / 2, y + 70 - 20 + i * (Resources.images[3].getHeight() + 10), 16777215, 3);
		}

		for (int i = 0; i < names.length; i++) {
			if (TouchWheel.consumePendingTap(x + Resources.images[3].getWidth() - Resources.images[23].getWidth() + 5, y + 40 + i * (Resources.images[3].getHeight() + 10) - 1, Resources.images[23].getWidth() + screenWidth - textWidth - 20, Resources.images[3].getHeight())) {
				// The first tap selects a row. A tap on the selected row sets equipmentState to 1.
				if (currentItemIndex != i) {
					currentItemIndex = i;
					choiceBox.reset(false);
				} else {
					choiceBox.reset(false);
					equipmentState = 1;
				}
			}
		}

		ImageDrawer.drawTransformed(GameState.graphics, Resources.images[28], x + screenWidth / 2, y + 140 - 3 * 15 + 70 + Resources.images[28].getHeight() / 2, 1, 3);
		int textHeight = (screenHeight - 30 - 140 - Resources.images[28].getHeight() - 30) + 11 - 18;
		ImageDrawer.drawPanel(GameState.graphics, Resources.images[1], x + screenWidth / 2, y + 140 - 3 * 15 + 140 + Resources.images[28].getHeight() - 18, textWidth, textHeight, 3);
		String message = ItemInfo.describe(SkillData.equipment[currentItemIndex][0], SkillData.equipment[currentItemIndex][1], false, false, -1, -1);

		GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
		choiceBox.drawText(GameState.graphics, message, 16777215, x + textWidth / 2 + 10, y + 30 + 140 + Resources.images[28].getHeight() + 10 - 18, textWidth - TextUtil.charWidth(), textHeight);
		// Enter on fully shown text restarts the box.
		if (!choiceBox.isScrolling() && choiceBox.isFullyShown() && GameCanvas.isActionHeld('\r') && !choiceBox.scrollDown()) {
			choiceBox.reset(false);
		}
	}

	private static void drawAttributeList(int x, int y) {
		int textWidth = screenWidth - 320;
		int realTextWidth = textWidth - 20;
		int highlightHeight = Resources.images[24].getHeight();
		int rowHeight = Resources.images[3].getHeight() + 10;
		GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
		ImageDrawer.drawPanel(GameState.graphics, Resources.images[4], x + screenWidth / 2, y + 75 + 30, textWidth, 150, 3);
		// Each item has three slots: locked shows a lock, filled shows its gem icon and tier name,
		// and an unlocked empty slot shows the fixed placeholder text.
		for (int i = 0; i < 3; i++) {
			ImageDrawer.drawImage(GameState.graphics, Resources.images[3], x, y + 40 + i * (Resources.images[3].getHeight() + 10), 0);
			if (!attributeEnabled[currentItemIndex][i]) {
				ImageDrawer.drawImage(GameState.graphics, Resources.images[33], x + Resources.images[3].getWidth() - Resources.images[23].getWidth() + 5, y + 40 + Resources.images[3].getHeight() / 2 + i * rowHeight, 6);
			} else if (SkillData.hasGem(currentItemIndex, i)) {
				ItemInfo.drawIcon(GameState.graphics, Resources.images[8], x + Resources.images[23].getWidth() + 9, y + 40 + Resources.images[3].getHeight() / 2 + i * rowHeight, SkillData.socketGems[currentItemIndex][i][0], 6);
			}
			if (itemRow == i) {
				ImageDrawer.drawImage(GameState.graphics, Resources.images[23], x + Resources.images[3].getWidth() - Resources.images[23].getWidth(), y + 40 + itemRow * rowHeight - 2, 20);
				ImageDrawer.drawPanel(GameState.graphics, Resources.images[24], x + screenWidth / 2, y + 75 - 10 + itemRow * rowHeight, realTextWidth, highlightHeight, 3);
			}
			if (attributeEnabled[currentItemIndex][i]) {
				GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
				if (SkillData.hasGem(currentItemIndex, i)) {
					ImageDrawer.drawText(GameState.graphics, ItemInfo.getName(SkillData.socketGems[currentItemIndex][i][0]), x + screenWidth / 2, y + 75 - 10 + i * rowHeight + 1, 16777215, 3);
				} else {
					ImageDrawer.drawText(GameState.graphics, "无镶嵌", x + screenWidth / 2, y + 75 - 10 + i * rowHeight + 1, 16777215, 3);
				}
			}
		}

		for (int i = 0; i < 3; i++) {
			if (TouchWheel.consumePendingTap(x + Resources.images[3].getWidth() - Resources.images[23].getWidth() + 1, y + 40 + i * rowHeight - 1, Resources.images[23].getWidth() + realTextWidth, Resources.images[23].getHeight())) {
				if (itemRow != i) {
					itemRow = i;
				} else if (attributeEnabled[currentItemIndex][itemRow]) {
					enhanceItem = currentItemIndex;
					if (SkillData.hasGem(currentItemIndex, itemRow)) {
						verticalMenuCursor = 0;
						equipmentState = 7;
					} else {
						setMode(3);
						lastSlot = 1;
						equipmentState = 0;
						activePanel = 1;
						gemIds = null;
					}
				}
				// Both text boxes restart after any tap so the new text is shown from the start.
				choiceBox.reset(false);
				textBox.reset(false);
			}
		}

		String noAttribute = "无属性";
		// Slot unlock levels step by 3: slot 0 at +0, slot 1 at +3, slot 2 at +6.
		String needText = "需强化" + equipmentNames[currentItemIndex] + "至 +" + (itemRow * 3) + "后开启";
		ImageDrawer.drawTransformed(GameState.graphics, Resources.images[28], x + screenWidth / 2, y + 75 + 10 + 75 + Resources.images[28].getHeight(), 1, 3);
		int textHeight = screenHeight - 30 - 150 - Resources.images[28].getHeight() - 30 - 3;
		ImageDrawer.drawPanel(GameState.graphics, Resources.images[1], x + screenWidth / 2, y + 75 + 10 + 150 + Resources.images[28].getHeight() - 3, textWidth, textHeight, 3);
		String message = null;

		GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
		if (attributeEnabled[currentItemIndex][itemRow]) {
			if (SkillData.hasGem(currentItemIndex, itemRow)) {
				message = ItemInfo.describe(SkillData.socketGems[currentItemIndex][itemRow][0], 1, true, false, -1, -1);
				choiceBox.drawText(GameState.graphics, message, 16777215, x + textWidth / 2 + 10, y + 30 + 150 + 3 + 5 + Resources.images[28].getHeight() - 3, textWidth - 16, textHeight - 16);
				if (choiceBox.isFullyShown() && GameCanvas.isActionHeld('\r') && !choiceBox.scrollDown()) {
					choiceBox.reset(false);
				}
			} else {
				ImageDrawer.drawText(GameState.graphics, noAttribute, x + textWidth / 2 + 10, y + 30 + 150 + 3 + 5 + Resources.images[28].getHeight() - 3, 16777215, 0);
			}
		} else {
			textBox.drawText(GameState.graphics, needText, 16777215, x + textWidth / 2 + 10, y + 30 + 150 + 3 + 5 + Resources.images[28].getHeight() - 3, textWidth - 20, 70);
			if (!textBox.isScrolling() && textBox.isFullyShown() && GameCanvas.isActionHeld('\r') && !textBox.scrollDown()) {
				textBox.reset(false);
			}
		}
	}

	/**
	 * top is the y of the first row, height the row pitch less 10, and width the menu width. verticalMenuX is
	 * the menu's x.
	 */
	private static int drawVerticalMenu(String options[], int top, int width, int height, int selected) {
		for (int i = 0; i < options.length; i++) {
			ImageDrawer.drawImage(GameState.graphics, Resources.images[26], verticalMenuX, top + i * (height + 10), 0);
			if (selected == i) {
				ImageDrawer.drawImage(GameState.graphics, Resources.images[27], verticalMenuX, top + selected * (height + 10), 0);
			}
			GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
			ImageDrawer.drawText(GameState.graphics, options[i], verticalMenuX + width / 2 + 9, top + i * (height + 10) + height / 2, 16777215, 10);
		}

		// slide the menu in from the right edge
		if (verticalMenuX > 640 - (width + 4)) {
			// Slides 10 px a frame. On the frame it passes the stop x, it is snapped back to that
			// x.
			verticalMenuX -= 10;
		} else {
			verticalMenuX = 640 - (width + 4);
		}
		for (int i = 0; i < options.length; i++) {
			if (TouchWheel.consumePendingTap(verticalMenuX, top + i * (height + 10), Resources.images[27].getWidth(), Resources.images[27].getHeight())) {
				// As in the lists, the first tap selects and a second tap on the same row picks
				// it. Only rows 0 to 2 can be returned.
				if (verticalMenuCursor != i) {
					verticalMenuCursor = i;
				} else {
					switch (verticalMenuCursor) {
						case 0: {
							return 0;
						}
						case 1: {
							return 1;
						}
						case 2: {
							return 2;
						}
						default:
							break;
					}
				}
			}
		}
		if (isActionHeld(1028)) {
			if (verticalMenuCursor > 0) {
				verticalMenuCursor--;
			} else {
				verticalMenuCursor = options.length - 1;
			}
		} else if (isActionHeld(2304)) {
			if (verticalMenuCursor < options.length - 1) {
				verticalMenuCursor++;
			} else {
				verticalMenuCursor = 0;
			}
		} else if (isActionHeld(49184)) {
			switch (verticalMenuCursor) {
				case 0: {
					return 0;
				}
				case 1: {
					return 1;
				}
				case 2: {
					return 2;
				}
				default:
					break;
			}
		} else if (isActionHeld(65536)) {
			// Back returns 3 and -1 means nothing chosen this frame, so neither may be used as
			// option indexes.
			return 3;
		}
		return -1;
	}

	private static void resetMenuSlide() {
		// Starts 10 px right of x 640 so the next drawVerticalMenu call slides the menu in.
		verticalMenuX = 640 + 10;
	}

 /**
  * Draws three save slots, each a quarter of the screen apart. With a height of 320, each slot is
  * 70 tall at y 40, 120 and 200.
  */
 private void runSlotSelect() {
  ImageDrawer.clear(GameState.graphics, 0);
  drawSplashBackground();
  TextRenderer.drawSoftKeys(GameState.graphics, "确定", "返回");
  int slotHeight = screenHeight / 4 - 10;
  for (int slot = 0; slot < 3; slot++) {
   // Minutes below 10 are zero-padded, so 2 hours 5 minutes reads "2:05".
   final String[] lines = {new StringBuffer(String.valueOf(Settings.slotLevels[slot][0])).append("级").toString(), new StringBuffer("战斗评分").append(Settings.slotScores[slot]).toString(), new StringBuffer(String.valueOf(Settings.slotHours[slot])).append(":").append((Settings.slotMinutes[slot] < 10) ? "0" : "").append(Settings.slotMinutes[slot]).toString()};
   GameState.graphics.setColor(0);
   if (slot != selectedSlot) {
    ImageDrawer.fillTranslucentRect(GameState.graphics, (screenWidth - 176 >> 1), screenHeight / 4 / 2 + slot * screenHeight / 4, 176, slotHeight, 2130706432);
   } else {
    ImageDrawer.fillTranslucentRect(GameState.graphics, (screenWidth - 176 >> 1), screenHeight / 4 / 2 + slot * screenHeight / 4, 176, slotHeight, Integer.MAX_VALUE);
   }
   if (selectedSlot == slot) {
    GameState.graphics.setColor(16777215);
    GameState.graphics.drawRect((screenWidth - 176 >> 1), screenHeight / 4 / 2 + slot * screenHeight / 4, 176, slotHeight);
    if (Settings.slotUsed[slot]) {
     for (int line = 0; line < lines.length; line++) {
      // A line is drawn only if it fits the slot. With a height of 70 and a line height of 20,
      // lines need more than 22, 42 and 62 pixels.
      if (slotHeight > 2 + TextUtil.lineHeight() * (line + 1)) {
       TextRenderer.drawOutlined(GameState.graphics, lines[line], (screenWidth - 176 >> 1) + 2, screenHeight / 4 / 2 + 2 + slot * screenHeight / 4 + TextUtil.lineHeight() * line, 0, 12369084, 20);
      }
     }
    } else {
     TextRenderer.drawOutlined(GameState.graphics, "无存档记录", -1, screenHeight / 4 / 2 + (slotHeight - TextUtil.lineHeight() >> 1) + slot * screenHeight / 4, 0, 12369084, 20);
    }
   } else {
    GameState.graphics.setColor(0);
    GameState.graphics.drawRect((screenWidth - 176 >> 1), screenHeight / 4 / 2 + slot * screenHeight / 4, 176, slotHeight);
    if (Settings.slotUsed[slot]) {
     for (int line = 0; line < lines.length; line++) {
      if (slotHeight > 2 + TextUtil.lineHeight() * (line + 1)) {
       TextRenderer.drawOutlined(GameState.graphics, lines[line], (screenWidth - 176 >> 1) + 2, screenHeight / 4 / 2 + 2 + slot * screenHeight / 4 + TextUtil.lineHeight() * line, 15597476, 7553536, 20);
      }
     }
    } else {
     TextRenderer.drawOutlined(GameState.graphics, "无存档记录", -1, screenHeight / 4 / 2 + (slotHeight - TextUtil.lineHeight() >> 1) + slot * screenHeight / 4, 15597476, 7553536, 20);
    }
   }
  }
  TextRenderer.drawSoftKeys(GameState.graphics, "确定", "返回");
  switch (slotMenuStep) {
   case 0: {
    // This runs once per entry. An occupied slot asks before overwriting, while an empty one saves
    // directly through state 2. The flag is cleared only on leaving.
    if (!slotPromptShown) {
     if (Settings.slotUsed[selectedSlot]) {
      textBox.reset(false);
      slotMenuStep = 1;
     } else {
      slotMenuStep = 2;
     }
     slotPromptShown = true;
    }
    if (isActionHeld(65536)) {
     slotPromptShown = false;
     GameState.screenId = 7;
    }
    if (isActionHeld(5140)) {
     // The selection wraps within slots 0 to 2.
     if (--selectedSlot < 0) {
      selectedSlot = 2;
      return;
     }
    } else if (isActionHeld(10560) && ++selectedSlot > 2) {
     selectedSlot = 0;
     return;
    }
    break;
   }
   case 1: {
    int choice;
    if ((choice = dialog.showTitledDialog("覆盖此存档记录？", "确定", "取消")) == 1) {
     textBox.reset(false);
     // HP and MP are refilled before saving, so the slot stores a full player.
     SkillData.setHp(0, SkillData.getMaxHp(0));
     SkillData.setMp(0, SkillData.getMaxMp(0));
     Settings.saveSlot(selectedSlot);
     slotMenuStep = 0;
    } else if (choice == 2) {
     slotMenuStep = 0;
     textBox.reset(false);
    }
    if (isActionHeld(65536)) {
     textBox.reset(false);
     slotMenuStep = 0;
    }
    break;
   }
   case 2: {
    SkillData.setHp(0, SkillData.getMaxHp(0));
    SkillData.setMp(0, SkillData.getMaxMp(0));
    Settings.saveSlot(selectedSlot);
    slotMenuStep = 0;
    break;
   }
   default: {
    break;
   }
  }
 }

 private void enterStage() {
  // listIndex is reset only when the game is active from screen 17.
  if (GameState.screenId == 17) {
   listIndex = 0;
  }
  resetGame(true);
  textBox.reset(false);
  GameState.sceneId = 101;
  TouchWheel.anchorX = 113;
  TouchWheel.anchorY = 290;
  skillButtons = null;
  final int[][] zones = new int[2][];
  zones[0] = new int[]{-1, 147, screenHeight, 0, 36, 0};
  // The two zones mirror each other, at 147 pixels from the left and right edges.
  zones[1] = new int[]{-1, screenWidth - 147, screenHeight, 1, 40, 0};
  skillButtons = zones;
  TouchWheel.isCentered = true;
  GameState.screenId = 2;
  slotMenuStep = 0;
  saveMenuFromMainMenu = false;
 }

 public static void openExtraScreen() {
  GameState.screenId = 25;
  clearSuspended();
 }

 private void runPauseMenu() {
  String[] labels = new String[]{"开启宝箱", "继续游戏", "QQ社区", "声音", "游戏帮助", "返回主菜单"};
  labels[3] = GameState.soundEnabled ? "声音：开" : "声音：关";
  boolean[] enabled = {true, true, true, true, true, true};
  if (!ScoreUploadScreen.enabled) {
   enabled[2] = false;
  }
  if (!GameState.pendingNetwork) {
   enabled[0] = false;
  }
  int visibleCount = 0;
  for (int index = 0; index < enabled.length; index++) {
   if (enabled[index]) {
    visibleCount++;
   }
  }
  String[] visibleLabels = new String[visibleCount];
  int next = 0;
  for (int index = 0; index < labels.length; index++) {
   if (enabled[index]) {
    visibleLabels[next] = labels[index];
    next++;
   }
  }
  // position of the selection among the visible items only
  int visibleSelection = GameState.menuIndex;
  for (int index = 0; index < GameState.menuIndex; index++) {
   if (!enabled[index]) {
    visibleSelection--;
   }
  }
  int highlightedRow = visibleSelection;
  String[] items = visibleLabels;
  int panelWidth;
  int panelHeight;
  // The panel is a centred 176x220 area only when both screen dimensions exceed it. Otherwise it
  // fills the whole screen.
  if (screenWidth > 176 && screenHeight > 220) {
   panelWidth = 176;
   panelHeight = 220;
  } else {
   panelWidth = screenWidth;
   panelHeight = screenHeight;
  }
  int panelX = screenWidth - panelWidth >> 1;
  int panelY = screenHeight - panelHeight >> 1;
  // The cached widths are discarded when the number of visible items changes, such as when the
  // community entry is toggled.
  if (menuItemWidths != null && menuItemWidths.length != items.length) {
   menuItemWidths = null;
  }
  if (menuItemWidths == null) {
   menuItemWidths = new int[items.length];
   for (int row = 0; row < menuItemWidths.length; row++) {
    menuItemWidths[row] = (TextUtil.charWidth() << 3) + 10;
   }
  }
  // The selected row widens by 5 per frame up to panelWidth - 40. Other rows narrow by 5 while
  // they are wider than panelWidth - 60. For a 176 panel, that gives 136 and 116.
  for (int row = 0; row < items.length; row++) {
   if (highlightedRow == row) {
    if (menuItemWidths[row] < panelWidth - 40) {
     menuItemWidths[row] += 5;
    }
   } else if (menuItemWidths[row] > panelWidth - 60) {
    menuItemWidths[row] -= 5;
   }
   int rowHeight;
   if ((rowHeight = TextUtil.lineHeight() + 8) < 32) {
    rowHeight = 32;
   }
   // Row n is placed at panelY + panelHeight*(n+1)/(count+2). With 6 items and a height of 220,
   // rows start at 27, 55, 82 and so on.
   ImageDrawer.drawPanel(GameState.graphics, panelX + (panelWidth - menuItemWidths[row]) / 2, panelY + panelHeight * (row + 1) / (items.length + 2), menuItemWidths[row], rowHeight, 0);
   int rowX = panelX + (panelWidth - menuItemWidths[row]) / 2;
   int rowY = panelY + panelHeight * (row + 1) / (items.length + 2);
   int rowWidth = menuItemWidths[row];
   ImageDrawer.fillRect(GameState.graphics, rowX, rowY, rowWidth, rowHeight, 2395878);
   ImageDrawer.fillRect(GameState.graphics, panelX + (panelWidth - menuItemWidths[row]) / 2 + 4, panelY + panelHeight * (row + 1) / (items.length + 2) + 4, menuItemWidths[row] - 8, rowHeight - 8, (highlightedRow == row) ? 1188899 : 16444380);
   TextRenderer.drawOutlined(GameState.graphics, items[row], screenWidth / 2, panelY + panelHeight * (row + 1) / (items.length + 2) + (rowHeight - TextUtil.lineHeight()) / 2, (highlightedRow == row) ? 15597476 : 12377147, 6362880, 17);
  }
  boolean tapped = false;
  for (int row = 0; row < items.length; row++) {
   int rowHeight;
   if ((rowHeight = TextUtil.lineHeight() + 8) < 30) {
    rowHeight = 30;
   }
   // Hit rows use the same vertical formula as the drawn rows, but divide first and then multiply,
   // so integer rounding can make the two differ slightly. The touch height has a minimum of 30,
   // while drawn rows have a minimum of 32. A tap on the selected row confirms it; a tap on
   // another row selects that row's entry.
   if (TouchWheel.consumePendingTap(panelX + (panelWidth - 120) / 2, panelY + panelHeight / (items.length + 2) * (row + 1), 120, rowHeight)) {
    if (highlightedRow == row) {
     tapped = true;
    } else {
     for (int index = 0, shown = -1; shown < row; index++) {
      if (enabled[index] && ++shown == row) {
       GameState.menuIndex = index;
      }
     }
    }
   }
  }
  boolean[] enabledFlags = enabled;
  String[] allLabels = labels;
  // move the selection, skipping disabled items
  if (isUpHeld(true)) {
   if (--GameState.menuIndex < 0) {
    GameState.menuIndex = allLabels.length - 1;
   }
   while (!enabledFlags[GameState.menuIndex]) {
    if (--GameState.menuIndex < 0) {
     GameState.menuIndex = allLabels.length - 1;
    }
   }
  }
  if (isDownHeld(true)) {
   if (++GameState.menuIndex > allLabels.length - 1) {
    GameState.menuIndex = 0;
   }
   while (!enabledFlags[GameState.menuIndex]) {
    if (++GameState.menuIndex > allLabels.length - 1) {
     GameState.menuIndex = 0;
    }
   }
  }
  if (isActionHeld(49184) || tapped) {
   clearKeys(0);
   switch (GameState.menuIndex) {
    case 0:
     ChapterState.setDialogOpen(true);
     return;
    case 1:
     clearKeys(0);
     GameState.screenId = 7;
     GameState.screenFrames = 0;
     clearSuspended();
     setMusicTrack(GameState.sceneId);
     GameState.inputBlockFrames = 1;
     return;
    case 2:
     scoreUploadScreen.requestRankings();
     return;
    case 3:
     GameState.soundEnabled = !GameState.soundEnabled;
     return;
    case 4:
     GameState.screenId = 11;
     infoPage = 3;
     return;
    case 5:
     GameState.screenId = 23;
     break;
    default:
     break;
   }
   return;
  }
  if (isActionHeld(65536)) {
   clearKeys(0);
   GameState.screenId = 7;
   GameState.screenFrames = 0;
   clearSuspended();
   setMusicTrack(GameState.sceneId);
  }
 }

 /**
  * Each call advances by 10%, so loading takes eleven calls. Steps 0, 20 and 80 do work, and 100
  * finishes and resets the counter.
  */
 private void runLoading() {
  ImageDrawer.clear(GameState.graphics, 0);
  switch (loadProgress) {
   case 0: {
    // The menu images are released before System.gc so they can be reclaimed before new data
    // loads.
    releaseImages(true);
    bottomImage = null;
    boxImage = null;
    logoImage = null;
    System.gc();
    Settings.clearData();
    Settings.loadData();
    break;
   }
   case 20:
    dialogImages = new Image[6];
    for (int index = 0; index < dialogImages.length; index++) {
     if (dialogImages[index] == null) {
      dialogImages[index] = ImageLoader.loadImage(new StringBuffer("/UI/GameUI/Dalog/ui").append(index).append(".png").toString());
     }
    }
    break;
   case 80:
    SceneManager.init();
    break;
   case 100:
    loadProgress = 0;
    GameState.screenFrames = 1;
    loadSplashScreens();
    return;
   default:
    break;
  }
  ImageLoader.tick();
  TextRenderer.drawOutlined(GameState.graphics, new StringBuffer("装载中").append(loadProgress).append("%").toString(), -1, screenHeight - 30, 15597476, 6362880, 20);
  // The bar width is proportional, so 30% of 240 gives 72.
  int barWidth = screenWidth * loadProgress / 100;
  GameState.graphics.setColor(16711680);
  GameState.graphics.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
  GameState.graphics.setColor(16777215);
  GameState.graphics.drawLine(0, screenHeight - 1, barWidth, screenHeight - 1);
  loadProgress += 10;
 }

 /**
  * Finishing the highest unlocked level unlocks the next one and saves it at once.
  */
 static void prepareSplash() {
  if (gameDifficulty == unlockedDifficulty) {
   unlockedDifficulty++;
   Settings.saveProgress();
  }
  suspended = true;
  // Only indices 1 to 4 are filled, so splashImages needs a length of at least 5.
  for (int index = 1; index <= 4; index++) {
   splashImages[index] = ImageLoader.loadImage(new StringBuffer("/UI/splash").append(index).append(".png").toString());
  }
  GameState.screenId = 5;
  GameState.menuIndex = 1;
 }

 /**
  * Builds the sorted id lists of HP and MP potions and their total counts. When getItemList returns
  * null, the matching array stays null and its count is 0.
  */
 public static void refreshPotions() {
  hpPotions = null;
  if ((hpPotions = GameInfo.getItemList(18, 1)) != null) {
   for (int index = 0; index < hpPotions.length; index++) {
    hpPotionCount = 0;
   }
   for (int index = 0; index < hpPotions.length; index++) {
    // The count is read before the entry is overwritten with its id, because getItemCount needs the
    // original entry.
    hpPotionCount += GameInfo.getItemCount(hpPotions[index]);
    hpPotions[index] = GameInfo.getItemId(hpPotions[index]);
   }
   // This sorts ids in ascending order, so the lowest id is tried first when using a potion.
   for (int index = 1; index < hpPotions.length; index++) {
    for (int other = 0; other < index; other++) {
     if (hpPotions[other] > hpPotions[index]) {
      int swap = hpPotions[index];
      hpPotions[index] = hpPotions[other];
      hpPotions[other] = swap;
     }
    }
   }
  } else {
   hpPotionCount = 0;
  }
  mpPotions = null;
  if ((mpPotions = GameInfo.getItemList(19, 1)) != null) {
   for (int index = 0; index < mpPotions.length; index++) {
    mpPotionCount = 0;
   }
   for (int index = 0; index < mpPotions.length; index++) {
    mpPotionCount += GameInfo.getItemCount(mpPotions[index]);
    mpPotions[index] = GameInfo.getItemId(mpPotions[index]);
   }
   for (int index = 1; index < mpPotions.length; index++) {
    for (int other = 0; other < index; other++) {
     if (mpPotions[other] > mpPotions[index]) {
      int swap = mpPotions[index];
      mpPotions[index] = mpPotions[other];
      mpPotions[other] = swap;
     }
    }
   }
   // The early return keeps the zeroing below for the case where no MP potion is found.
   return;
  }
  mpPotionCount = 0;
 }

 // manual use on key press, otherwise auto-use when health falls below half
 private static boolean useHpPotion(boolean manual) {
  if (GameState.sprites[0].action != 14 && GameState.sprites[0].action != 41) {
   if (manual) {
    if (SkillData.getHp(0) < SkillData.getMaxHp(0)) {
     if (hpPotions != null) {
      for (int index = 0; index < hpPotions.length; index++) {
       if (GameInfo.useItem(hpPotions[index]) != 1) {
        addCornerPopupText(new StringBuffer("使用").append(ItemInfo.getName(hpPotions[index])).toString(), 65322);
        refreshPotions();
        // 30 ticks must pass before drawPotions tries another automatic use.
        hpCooldown = 30;
        return true;
       }
       if (!hpEmptyWarned) {
        hpEmptyWarned = true;
        hpBlink = 8;
       }
      }
      return false;
     }
    } else {
     addScrollMessage("生命已满", 1, 9);
    }
   } else if (SkillData.getHp(0) < SkillData.getMaxHp(0) / 2 && hpPotions != null) {
    int index = 0;
    while (true) {
     if (index >= hpPotions.length) {
      return false;
     }
     if (GameInfo.useItem(hpPotions[index]) != 1) {
      break;
     }
     if (!hpEmptyWarned) {
      hpEmptyWarned = true;
      hpBlink = 8;
     }
     index++;
    }
    addCornerPopupText(new StringBuffer("使用").append(ItemInfo.getName(hpPotions[index])).toString(), 65322);
    hpPotions = null;
    refreshPotions();
    hpCooldown = 30;
    return true;
   }
   return false;
  }
  return false;
 }

 // manual use on key press, otherwise auto-use when energy falls below a third
 private static boolean useMpPotion(boolean manual) {
  if (manual) {
   if (SkillData.getMp(0) < SkillData.getMaxMp(0)) {
    if (mpPotions != null) {
     for (int index = 0; index < mpPotions.length; index++) {
      if (GameInfo.useItem(mpPotions[index]) != 1) {
       addCornerPopupText(new StringBuffer("使用").append(ItemInfo.getName(mpPotions[index])).toString(), 65322);
       refreshPotions();
       mpCooldown = 30;
       return true;
      }
      if (!mpEmptyWarned) {
       mpEmptyWarned = true;
       mpBlink = 8;
      }
     }
     return false;
    }
   } else {
    addScrollMessage("能量已满", 1, 9);
   }
  } else if (SkillData.getMp(0) < SkillData.getMaxMp(0) / 3 && mpPotions != null) {
   int index = 0;
   while (true) {
    if (index >= mpPotions.length) {
     return false;
    }
    if (GameInfo.useItem(mpPotions[index]) != 1) {
     break;
    }
    if (!mpEmptyWarned) {
     mpEmptyWarned = true;
     mpBlink = 8;
    }
    index++;
   }
   addCornerPopupText(new StringBuffer("使用").append(ItemInfo.getName(mpPotions[index])).toString(), 65322);
   mpPotions = null;
   refreshPotions();
   mpCooldown = 30;
   return true;
  }
  return false;
 }

 /**
  * Runs automatic potion use once its cooldown expires, then draws both counters, then takes
  * manual use keys only during normal play.
  */
 private static void drawPotions() {
  if (hpCooldown <= 0) {
   if (hpPotionCount > 0) {
    useHpPotion(false);
   }
  } else if (--hpCooldown < 0) {
   hpCooldown = 0;
  }
  if (mpCooldown <= 0) {
   if (mpPotionCount > 0) {
    useMpPotion(false);
   }
  } else if (--mpCooldown < 0) {
   mpCooldown = 0;
  }
  GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
  // Odd blink values hide the counter, so a countdown from 8 makes it flash.
  if (hpBlink % 2 == 0) {
   GameState.graphics.setColor(0);
   TextUtil.drawString(GameState.graphics, new StringBuffer().append(hpPotionCount).toString(), 35, 61, 0);
   GameState.graphics.setColor(16175630);
   TextUtil.drawString(GameState.graphics, new StringBuffer().append(hpPotionCount).toString(), 35, 60, 0);
   // The icon sheet is treated as 13 columns by 2 rows. HP uses column 0 and MP uses column 1 of
   // the top row.
   ImageDrawer.drawRegion(GameState.graphics, itemIcon, 5, 55, 0, 0, itemIcon.getWidth() / 13, itemIcon.getHeight() / 2, 0);
  }
  if (mpBlink % 2 == 0) {
   GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
   GameState.graphics.setColor(0);
   TextUtil.drawString(GameState.graphics, new StringBuffer().append(mpPotionCount).toString(), 35, 86, 0);
   GameState.graphics.setColor(16175630);
   TextUtil.drawString(GameState.graphics, new StringBuffer().append(mpPotionCount).toString(), 35, 85, 0);
   ImageDrawer.drawRegion(GameState.graphics, itemIcon, 5, 80, itemIcon.getWidth() / 13, 0, itemIcon.getWidth() / 13, itemIcon.getHeight() / 2, 0);
  }
  // While the count is zero, the blink restarts at 8 each time it runs out, so it keeps flashing.
  // Blinking only starts after a failed use. Any stock clears it.
  if (hpPotionCount <= 0) {
   if (hpBlink > 0 && --hpBlink <= 0) {
    hpEmptyWarned = false;
    hpBlink = 8;
   }
  } else {
   hpBlink = 0;
  }
  if (mpPotionCount <= 0) {
   if (mpBlink > 0 && --mpBlink <= 0) {
    mpEmptyWarned = false;
    mpBlink = 8;
   }
  } else {
   mpBlink = 0;
  }
  if (!GameState.storyDialogOpen && !messageVisible && !busy && GameState.screenId == 7) {
   if (isActionHeld(262144)) {
    useHpPotion(true);
    return;
   }
   if (isActionHeld(524288)) {
    useMpPotion(true);
   }
  }
 }

 private static void drawTransition() {
  if (!letterboxDone || letterboxFull) {
   GameState.graphics.setClip(-20, 0, screenWidth + 40, screenHeight);
   GameState.graphics.setColor(0);
   if (letterboxFull) {
    GameState.graphics.fillRect(-20, 0, screenWidth + 40, letterboxOffset);
    GameState.graphics.fillRect(-20, screenHeight - letterboxOffset, screenWidth + 40, letterboxOffset);
   } else {
    GameState.graphics.fillRect(-20, 0, screenWidth + 20, letterboxHeight - letterboxOffset);
    GameState.graphics.fillRect(-20, screenHeight - (letterboxHeight - letterboxOffset), screenWidth + 40, letterboxHeight - letterboxOffset);
   }
   // The offset grows by 5 per frame and is clamped to letterboxHeight. In the non-full mode, the
   // bars are letterboxHeight - offset tall and shrink to nothing.
   if (!letterboxDone && (letterboxOffset += 5) > letterboxHeight) {
    letterboxDone = true;
    letterboxOffset = letterboxHeight;
   }
  }
 }

 public static void showNotice(String text) {
  dialogActive = true;
  textBox.reset(true);
  dialogMessage = text;
 }

 public static void hideNotice() {
  dialogActive = false;
  dialogResult = 0;
  textBox.reset(true);
  dialogMessage = null;
 }

 public static void hideHint() {
  confirmPending = false;
  textBox.reset(true);
  confirmText = null;
 }

 private void updateGameplay() {
  // While a scene is active or the game is busy, no HUD is drawn and potions are not auto-used
  // either.
  if (SceneManager.active) {
   return;
  }
  if (busy) {
   return;
  }
  if (!GameState.storyDialogOpen && !messageVisible && !busy && GameState.screenId == 7 && !ChapterState.isDialogOpen()) {
   if (isActionHeld(65536)) {
    menuTabCursor = 0;
    menuFromBattle = true;
    setMode(0);
   } else if (isActionHeld(32768)) {
    // The treasure screen opens only for reward types 1 to 4.
    switch (GameState.platform) {
     case 1:
     case 2:
     case 3:
     case 4: {
      SoundPlayer.play(3);
      ChapterState.setDialogOpen(true);
      break;
     }
     default:
      break;
    }
   }
  }
  BossState player = GameState.sprites[0];
  // progress bar above the player
  if (Settings.progress != 0) {
   int barX = (player.getX() >> 8) - GameState.cameraX + 5;
   int barY = (player.getY() >> 8) - GameState.cameraY;
   ImageDrawer.fillRect(GameState.graphics, barX - 15, barY + 4, 30, 7, 0);
   ImageDrawer.fillRect(GameState.graphics, barX - 15 + 1, barY + 4 + 1, 28, 5, 9276813);
   ImageDrawer.fillRect(GameState.graphics, barX - 15 + 1, barY + 4 + 1, 28 * Settings.progress / Settings.progressMax, 5, 3275785);
  }
  drawMenu(menuFromBattle);
  drawHeroPanel(0, 5);
  drawBossBar(screenWidth, 0);
  drawPotions();
  drawSkillButtons();
  ImageDrawer.drawOverlay(GameState.graphics);
  drawMenuButtons();
 }


    /**
     * Screen 7 while GameState.bossIntroActive: a boss has come on stage. Play holds while the cinema bars
     * close in over the still scene; then play goes on and the bars open again.
     */
    private static void updateBossIntro() {
        if (!letterboxFull) {
            letterboxFull = true;
            letterboxDone = false;
            letterboxOffset = 0;
        }
        MapRenderer.draw(GameState.cameraX, GameState.cameraY, GameState.graphics);
        actorLayer.draw();
        drawTransition();
        if (letterboxDone) {
            letterboxFull = false;
            letterboxDone = false;
            letterboxOffset = 0;
            GameState.bossIntroActive = false;
        }
    }

    /** Battle scenes open behind bars that draw back while the scene fades in. */
    private static void updateBattleIntro() {
        if (introTimer++ == 0) {
            letterboxFull = false;
            letterboxDone = false;
            letterboxOffset = 0;
        }
        drawTransition();
    }

    /** Drops the cached gem list, so the menus read the inventory again after items were granted. */
    public static void clearGemList() {
        gemIds = null;
    }
	/** A text that rises above the player and then stacks (addPopupText, drawPlayerPopupTexts). */
	static final class PopupText {
		String text;
		int color;
		int offset;
		int phase;
		int timer;

		// outer is the hidden outer-instance argument the callers pass; it is not needed
		PopupText(Object outer, String text, int color) {
			this.text = text;
			this.color = color;
		}
	}

	/** An item name that rises from where it was found and flies to the top-left corner. */
	static final class FloatText {
		int x;
		int y;
		int type;
		int count;
		int category;
		int color;
		int source;
		int phase;
		// in phase 0 the y to rise to, then a frame counter
		int timer;

		FloatText(Object outer, int x, int y, int type, int count, int category, int color, int source) {
			this.x = x;
			this.y = y;
			this.type = type;
			this.count = count;
			this.category = category;
			this.color = color;
			this.source = source;
			this.timer = y - 20;
		}
	}

	/** One companion in companionSlots: its index in GameState.sprites. */
	static final class SlotEntry {
		int slot;

		SlotEntry(Object outer, int slot) {
			this.slot = slot;
		}
	}
}
