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

public final class GameCanvas extends GameState {
    public static boolean[] flags;
    public static int screenWidth;
    public static int screenHeight;
    private static ScoreUploadScreen menuHandler;
    public static HudPanel currentView;
    public static MusicPlayer soundPlayer;
    public static DialogPanel config;
    public static DialogBox dialog;
    public static TextRenderer menu;
    static Image[] hitNumberImages;
    private static Image[] splashImages;
    private static Image boxImage;
    private static Image bottomImage;
    private static Image frameImage;
    private static Image actorImage;
    static int frameCounter;
    private static boolean comboActive;
    static boolean active;
    private static int difficulty2;
    public static int difficultyLevel;
    public static int arrowCount;
    public static int arrowsToHit;
    public static boolean arrowChallengeActive;
    private static SpriteAnimator backButton;
    private static int backImageId;
    private static boolean backPanelVisible;
    private static int countdownTicks;
    private boolean isDragging = false;
    public static boolean isNewGame;
    public static Image[] dialogImages;
    private static Image itemIcon;
    private int pageOffset;
    private int animFrame = 0;
    private static int listIndex;
    private static Vector pendingItems;
    private static Vector eventQueue;
    private static int[][] drops;
    static String statusText;
    static boolean messageVisible;
    private static BossState[] actors;
    private static int actorStep;
    private boolean introShown = false;
    private int[][] orbRects = null;
    private int[] levelOffsets;
    public static int playerLevel;
    private int scrollOffset;
    private static int cooldown;
    private static Image[] skillImages;
    private static boolean bossSpawned;
    private static boolean bossDefeated;
    private static String[] itemNames;
    private static int[][] itemTable;
    private static int comboCount;
    private static int maxCombo;
    private static int damageTotal;
    private static int healTotal;
    private static int goldCount;
    private static int expCount;
    private static int keyHeld2;
    private static int lastKey2;
    private static int hitStreak;
    private static int maxLives;
    public static int selectedPoint;
    private static int[][] pointCoords;
    static boolean battleFlag;
    private static String[] dialogs;
    public static boolean[] flags3;
    private static boolean attackPressed;
    private static int attackPower;
    private static int magicPower;
    private static int hpBonus;
    private static int defenseBonus;
    private static int attackTick;
    private static int mpBonus;
    private static int counter;
    public static int activePanel;
    public static int[] counters;
    public static int[] counts;
    private static int selectedColumn;
    private static int rewardCounter;
    private static boolean[] flags2;
    private static int[] gemIds;
    private static int currentItemIndex;
    private static int dropTimer;
    private static int enhanceItem;
    private static int bossPhase;
    private static String[] equipmentNames;
    private static TextRenderer secondaryRenderer;
    public static boolean[][] slotFlags;
    private static int slideOffset;
    private static int slideTarget;
    private static int selectedEntry;
    private static int[] entryIds;
    private static int entryCount;
    private static Stage leftMenu;
    private static Stage copyActor;
    private static SpriteAnimator scrollBar;
    private static int pageIndex;
    private static int[][] iconRects;
    private static int[] animFrames;
    private static int[] energyItemIds;
    public static int currency;
    private static int energyItemCount;
    private static int animOffset;
    private static int animStep;
    private static int animTicks;
    private static int cursorBlinkOffset;
    private static boolean cursorBlinkUp;
    private static int listScrollY;
    private static int popupWidth;
    private static int flashTicks;
    private static int popupOffsetX;
    private static int popupOffsetY;
    private static boolean colorMode;
    private static int listCursor;
    private static int mapRow;
    public static BattleScreen itemList;
    static int menuOffset;
    private static int[] itemOffsets;
    private static int[][] gameMenuIcons;
    private static int[][] effectTable;
    private static Image[] buttonImages;
    static int selectedSlot;
    private static boolean dialogOpen;
    public static boolean autoFire;
    private int subStep;
    public static boolean confirmed;
    private int loadProgress;
    private boolean resetPending;
    private static byte nextScene;
    private static int dialogTop;
    private static int fadeStep;
    private static boolean fadeOut;
    private static boolean fadeDone;
    public static boolean confirmPending;
    public static String confirmText;
    public static boolean isVictory;
    public static int keyState;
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
    private static Image[] cardImages;
    private static Image[] buttonImages2;
    static int[][] hitBoxes;
    private static int bounceTimer;
    private static int selectionLock;
    private static BossState activeMonster;
    private static int displayTimer;
    static int pendingCount;
    private static int blinkTimer;
    static boolean bossBarVisible;
    private static long startTime;
    static int countdown;
    static boolean isPlaying;
    public static boolean isLoaded;
    private static boolean exitRequested;
    public static boolean inBattle;
    private static SpriteAnimator menuOverlay;
    private static SpriteAnimator infoPanel;
    private static SpriteAnimator hundredsButton;
    private static SpriteAnimator battlePanel;
    private static SpriteAnimator onesButton;
    private int instanceOffset;
    private static int[] comboSteps;
    private static int actorIndex;
    public static boolean animationPending;
    public static int selectedSlot2;
    private static SpriteAnimator comboButtons;
    private static long lastComboTime;
    private static long currentTime;
    private static int[][] popupSlots;
    private static String[] popupTexts;
    private static int lastPopupIndex;
    static int healthFlashTimer;
    private static int energyFlashTimer;
    static boolean healthWarned;
    private static boolean energyWarned;
    static int healthCooldown;
    private static boolean netBusy;
    private static int energyCooldown;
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
    private static Vector messageList;
    private static int maxSlots2;

    static {
        // Three flags, and only the first starts true.
        boolean[] initialFlags = new boolean[3];
        initialFlags[0] = true;
        flags = initialFlags;
        // The screen size must be assigned before the hit boxes further down, because those rows
        // read screenWidth and screenHeight during class initialization.
        screenWidth = 640;
        screenHeight = 360;
        hitNumberImages = new Image[3];
        splashImages = new Image[6];
        comboActive = false;
        active = false;
        difficulty2 = 0;
        difficultyLevel = 0;
        arrowCount = 0;
        arrowsToHit = 0;
        arrowChallengeActive = false;
        backImageId = 0;
        backPanelVisible = false;
        countdownTicks = 0;
        isNewGame = true;
        listIndex = 0;
        // Initial capacity 1, growing by one element at a time.
        pendingItems = new Vector<>(1, 1);
        eventQueue = new Vector<>(1, 1);
        messageVisible = false;
        actorStep = 0;
        playerLevel = 0;
        bossSpawned = false;
        bossDefeated = false;
        comboCount = 0;
        maxCombo = 0;
        damageTotal = 0;
        healTotal = 0;
        goldCount = 0;
        expCount = 0;
        keyHeld2 = 0;
        lastKey2 = 0;
        hitStreak = 0;
        maxLives = 2;
        selectedPoint = 0;
        // Ten x/y pairs.
        pointCoords = new int[][]{{86, 86}, {135, 173}, {201, 267}, {286, 259}, {283, 138}, {345, 74}, {408, 141}, {426, 251},
                {533, 248}, {598, 139}};
        battleFlag = false;
        dialogs = new String[10];
        attackPressed = false;
        String[][] upgradeTexts = {{"\u653b\u51fb", "\u589e\u5f3a\u4e3b\u89d2\u7684\u6218\u6597\u80fd\u529b"},
                {"\u66b4\u51fb", "\u589e\u5f3a\u4e3b\u89d2\u7684\u53cc\u500d\u653b\u51fb"},
                {"\u80fd\u91cf", "\u589e\u5f3a\u4e3b\u89d2\u7684\u9b54\u6cd5\u4e0a\u9650"},
                {"\u751f\u547d", "\u589e\u5f3a\u4e3b\u89d2\u7684\u8840\u91cf\u4e0a\u9650"},
                {"\u9632\u5fa1", "\u589e\u5f3a\u4e3b\u89d2\u7684\u62b5\u6297\u80fd\u529b"}};
        attackPower = 0;
        magicPower = 0;
        hpBonus = 0;
        defenseBonus = 0;
        attackTick = 0;
        mpBonus = 0;
        counter = 0;
        activePanel = 0;
        counters = new int[10];
        counts = new int[]{1, 5, 15, 25, 35};
        selectedColumn = 0;
        rewardCounter = 0;
        currentItemIndex = 0;
        dropTimer = 0;
        // Starts at -1, which is outside any array index, as do selectedEntry and selectedSlot2.
        enhanceItem = -1;
        bossPhase = 0;
        equipmentNames = new String[]{"\u708e\u9f99\u5251", "\u708e\u9f99\u7532", "\u708e\u9f99\u76d4"};
        secondaryRenderer = new TextRenderer();
        slideOffset = 0;
        slideTarget = 650;
        selectedEntry = -1;
        entryIds = null;
        entryCount = 0;
        pageIndex = 0;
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
        animFrames = null;
        energyItemIds = null;
        currency = 0;
        energyItemCount = 0;
        animOffset = 0;
        animStep = 0;
        animTicks = 0;
        int[] stepPattern = new int[32];
        stepPattern[4] = 2;
        stepPattern[9] = 1;
        stepPattern[12] = 2;
        stepPattern[17] = 2;
        stepPattern[20] = 2;
        stepPattern[25] = 3;
        stepPattern[28] = 2;
        cursorBlinkOffset = 0;
        cursorBlinkUp = false;
        listScrollY = 0;
        popupWidth = 0;
        flashTicks = 0;
        popupOffsetX = 0;
        popupOffsetY = 0;
        colorMode = false;
        listCursor = 0;
        mapRow = 0;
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
        int[][] effectRows = new int[7][];
        effectRows[0] = new int[0];
        int[] effectRow1 = new int[2];
        effectRow1[1] = 11;
        effectRows[1] = effectRow1;
        effectRows[2] = new int[0];
        effectRows[3] = new int[0];
        effectRows[4] = new int[0];
        effectRows[5] = new int[0];
        effectRows[6] = new int[0];
        effectTable = effectRows;
        selectedSlot = 0;
        dialogOpen = false;
        autoFire = false;
        // Two text line heights plus 20 pixels. TextUtil must already be usable while this class
        // initializes.
        dialogTop = (TextUtil.lineHeight() << 1) + 20;
        fadeStep = 0;
        fadeOut = false;
        // Starts as done, so no fade is in progress at startup.
        fadeDone = true;
        confirmPending = false;
        confirmText = "";
        isVictory = false;
        keyState = 0;
        isLocked = false;
        dialogActive = false;
        dialogResult = 0;
        bestScore = 0;
        gemCount = 0;
        coinCount = 0;
        keyCount = 0;
        // Two six-value rows. Values that are never assigned stay 0, because new int[6] starts
        // zeroed.
        int[][] hitBoxRows = new int[2][];
        int[] leftHitBox = new int[6];
        leftHitBox[0] = -1;
        leftHitBox[1] = 147;
        leftHitBox[2] = screenHeight;
        leftHitBox[4] = 36;
        hitBoxRows[0] = leftHitBox;
        int[] rightHitBox = new int[6];
        rightHitBox[0] = -1;
        // Mirrors the left box's 147 from the right edge: 640 - 147 = 493.
        rightHitBox[1] = screenWidth - 147;
        rightHitBox[2] = screenHeight;
        rightHitBox[3] = 1;
        rightHitBox[4] = 40;
        hitBoxRows[1] = rightHitBox;
        hitBoxes = hitBoxRows;
        bounceTimer = 0;
        selectionLock = 0;
        displayTimer = 0;
        pendingCount = 0;
        blinkTimer = 0;
        bossBarVisible = false;
        isPlaying = false;
        isLoaded = false;
        exitRequested = false;
        inBattle = false;
        comboSteps = null;
        actorIndex = 0;
        animationPending = false;
        selectedSlot2 = -1;
        lastComboTime = 0L;
        currentTime = 0L;
        popupSlots = new int[10][3];
        popupTexts = new String[10];
        healthFlashTimer = 0;
        energyFlashTimer = 0;
        healthWarned = false;
        energyWarned = false;
        healthCooldown = 0;
        netBusy = false;
        energyCooldown = 0;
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
        new Vector<>(1, 1);
        messageList = new Vector<>(1, 1);
        maxSlots2 = 4;
        new Vector<>(1, 1);
        new Vector<>(1, 1);
    }

    /**
     * menu is assigned only in the GameCanvas constructor, so this must not run before one has
     * been built. The argument is not used.
     */
    public static void openBackPanel(int i) {
        listScrollY = -50;
        backPanelVisible = true;
        backImageId = 0;
        menu.setActive(false);
    }

    public static void setCountdown(int seconds) {
        // Stores the countdown in ticks at 20 per second, and drawArrowPrompt divides by 20 again
        // to show seconds. For example, setCountdown(15) gives 300 ticks, and the prompt first
        // shows 15.
        countdownTicks = seconds * 20;
    }

    private static void drawArrowPrompt(Graphics graphics, int x, int y) {
        if (arrowChallengeActive && !GameState.musicMuted) {
            String text = new StringBuffer("\u8fd8\u9700\u8981\u51fb\u4e2d").append(arrowsToHit).append("\u652f\u7bad").toString();
            int textWidth = TextUtil.stringWidth(text);
            int iA = 8;
            int iB = 2;
            int iC = 10;
            // Centers the box on x. With a text width of 100, boxX is x - 56 and the width is 112,
            // so the box spans x - 56 to x + 56.
            int boxX = x - (iC + textWidth) / 2 - 1;
            int boxWidth = textWidth + iC + 2;
            // Room for two text lines plus 12 pixels of padding (8 + 2 + 2).
            int boxHeight = TextUtil.lineHeight() + iA + iB + TextUtil.lineHeight() + 2;
            graphics.setClip(boxX, 45, boxWidth, boxHeight);
            graphics.setColor(2460584);
            graphics.fillRect(boxX, 45, boxWidth, boxHeight);
            graphics.setColor(0);
            graphics.fillRect(boxX - 1, 46, boxWidth - 2, boxHeight - 2);
            graphics.setColor(16777215);
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so both lines are centered on the
            // middle of the box.
            TextUtil.drawString(graphics, text, boxX + boxWidth / 2, 49, 17);
            // The second line sits one line height plus 6 pixels below the box top at 45, which
            // keeps it under the first line drawn at 49.
            TextUtil.drawString(graphics, new StringBuffer("\u5269\u4e0b\u65f6\u95f4").append(countdownTicks / 20).append("\u79d2").toString(), boxX + boxWidth / 2, 45 + TextUtil.lineHeight() + iB + 4, 17);

            // The countdown only advances on draw calls that pass the check at the top, so it
            // holds still while arrowChallengeActive is false or GameState.musicMuted is true.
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
                    BossState enemy = GameState.actors[i];
                    if (enemy.flags[3]) {
                        enemy.reset();
                    }
                }
                for (int i = ObjectPool.effectStart; i < ObjectPool.effectEnd; i++) {
                    BossState effect = GameState.actors[i];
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
     * Each construction replaces the shared static views, dialog, menu and music player.
     */
    public GameCanvas() {
        levelOffsets = new int[]{0, 1, 2};
        scrollOffset = 0;
        String[] promos = {"\u7cbe\u54c1\u6e38\u620f\u63a8\u8350", "\u300a\u5c11\u6797II\u300b", "\u300a\u60c5\u5251\u5929\u6daf\u300b"};
        subStep = 0;
        instanceOffset = 0;
        animTick = 0;
        menuItemEnabled = new boolean[]{true, true, true, true, true, true, true, true, true, true};
        exitStep = 0;
        isBubbleReady = false;
        speakerSide = 0;
        menuHandler = new ScoreUploadScreen();
        currentView = new HudPanel();
        itemList = new BattleScreen();
        config = new DialogPanel();
        dialog = new DialogBox();
        menu = new TextRenderer();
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

        // A new scroll bar animator replaces the previous one on every stage load.
        scrollBar = new SpriteAnimator();
        scrollBar.setupAnimation(63, 0);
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
        for (int i = 0; i < GameState.spriteTable.length; i += GameState.textLineHeight) {
            int spriteId = GameState.spriteTable[i];
            if (GameState.animations[spriteId] != null) {
                // This local shadows the static active field, so the field is not changed here.
                boolean active = GameState.animations[spriteId].frameTick;
                if (!active) {
                    GameState.animations[spriteId].reset();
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
                    GameState.animations[i].hasLooped();
                }
            }
        } else {
            DialogPanel.dispose();
        }
        GameState.defaultAnim.hasLooped();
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
                frameImage = Image.createImage("/king86.png");
            } catch (Exception ignored) {
            }
        }
        // Runs until screenId becomes 0. While loadingDone is true, each pass only yields and
        // skips the frame's logic.
        while (GameState.screenId != 0) {
            Thread.yield();
            if (GameState.loadingDone) {
                continue;
            }
            // Counts keyHeld down by one per frame and never below zero.
            if (GameState.keyHeld > 0) GameState.keyHeld--;
            frameStartMillis = System.currentTimeMillis();
            menuHandler.checkTimeout();
            GameLogic.tick();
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
}
