package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.ActorLog;
import unnamed.DataTables;
import unnamed.DrawUtil;
import unnamed.FontUtil;
import unnamed.MenuResources;
import unnamed.PointerInput;
import unnamed.TextBox;

public final class GameScreen extends GameCanvas
{
    public static int screenWidth;
    public static int screenHeight;
    public static GameLogic logic;
    public static TextBox menu;
    static int mode;
    static boolean pending;
    public static Image[] dialogImages;
    private static int combatState;
    private static boolean active;
    private static boolean bossDefeated;
    private static String[] itemNames;
    private static int[][] itemTable;
    private static int currentItem;
    private static int maxCombo;
    private static int damageTotal;
    private static int healTotal;
    private static int goldCount;
    private static int expCount;
    private static int keyHeld2;
    private static int lastKey2;
    private static int hitStreak;
    private static int maxLives;
    static boolean battleFlag;
    private static String[] dialogs;
    public static boolean[] flags3;
    private static int selectedRow;
    private static int vSlide;
    private static int menuPhase;
    private static int menuSlide;
    private static int menuCursor;
    private static int selectedPanel;
    private static int subIndex;
    public static int cursorIndex;
    public static int[] slotValues;
    private static boolean[] flags2;
    private static int[] listData;
    private static int vOffset;
    public static boolean[][] slotFlags;
    private static int hSlide;
    private static Actor heroPreview;
    private static Actor skillPreview;
    private static int activePanelIndex;
    public static int selectedSlot;
    private static int pageIndex;
    private static int rowIndex;
    private static int tick;
    public static Panel panel;
    private static Image[] panelImages;
    public static int counter;
    public static boolean optionEnabled;
    public static boolean optionChecked;
    public static int dialogResult;

    /**
     * Duplicates are detected by reference (==), not by content, so an equal string held in a
     * different object is still queued. On a duplicate, nothing changes, including bossDefeated.
     */
    public static void addScrollMessage(String parm1, int parm2, int parm3)
    {
        if (itemNames != null) {
            for (int i = 0; i < itemNames.length; i++) {
                if (itemNames[i] == parm1) {
                    return;
                }
            }
        }

        // This flag is the gate that drawScrollBar checks before drawing; it is cleared only after
        // the bar has shrunk back to zero height.
        bossDefeated = true;
        if (itemNames != null) {
            String[] array = new String[itemNames.length + 1];

            for (int i = 0; i < itemNames.length; i++) {
                array[i] = itemNames[i];
            }

            itemNames = null;
            array[array.length - 1] = parm1;
            itemNames = array;
        }
        else {
            String[] array = new String[1];

            array[0] = parm1;
            itemNames = array;
        }

        // Each row holds {repeat count, scroll speed}, so maxLives must be at least 2. Count -1
        // repeats forever, 0 removes the message after one pass, and n > 0 allows n more passes.
        if (itemTable == null) {
            int[][] array2 = new int[1][maxLives];
            array2[0][0] = parm2;
            array2[0][1] = parm3;
            itemTable = array2;
        }
        else {
            int[][] array = new int[itemTable.length + 1][maxLives];

            for (int i = 0; i < itemTable.length; i++) {
                for (int j = 0; j < itemTable[i].length; j++) {
                    array[i][j] = itemTable[i][j];
                }
            }

            itemTable = null;
            array[array.length - 1][0] = parm2;
            array[array.length - 1][1] = parm3;
            itemTable = array;
        }
    }

    public static void clearScrollMessages() {
        itemNames = null;
        itemTable = null;
        currentItem = lastKey2 = hitStreak = 0;
    }

    /**
     * Requires itemNames and itemTable to be non-null and parm1 to be a valid index. Removing
     * index 1 from {a, b, c} gives {a, c}. Removing the only entry clears both arrays.
     */
    public static void removeScrollMessage(int parm1)
    {
        if (itemNames.length == 1)
        {
            itemNames = null;
            itemTable = null;
            currentItem = lastKey2 = hitStreak = 0;
            return;
        }

        String[] names = new String[itemNames.length - 1];

        for (int i = 0; i < parm1 && i < itemNames.length; i++) {
            names[i] = itemNames[i];
        }

        for (int i = parm1; i < names.length; i++) {
            names[i] = itemNames[i + 1];
        }

        itemNames = names;

        int[][] numbers = new int[itemTable.length - 1][maxLives];

        for (int i = 0; i < parm1 && i < itemTable.length; i++) {
            for (int j = 0; j <itemTable[i].length; j++) {
                numbers[i][j] = itemTable[i][j];
            }
        }

        for (int i = parm1; i < numbers.length; i++) {
            for (int j = 0; j < itemTable[i].length; j++) {
                numbers[i][j] = itemTable[i + 1][j];
            }
        }

        itemTable = numbers;
        // Playback restarts at the first entry, in the slide-in phase.
        currentItem = lastKey2 = hitStreak = 0;
    }

    /**
     * Called once per frame. The bar's height grows by 4 per frame up to the font height + 8.
     * While it is active, the text goes through three phases (lastKey2): slide in, pause, then
     * scroll off to the left.
     */
    private static void drawScrollBar(int i1, int i2)
    {
        if (!bossDefeated) return;

        // If the bar is asked to draw at a different y, the current pass is abandoned and the bar
        // restarts there.
        if (healTotal != 0 || goldCount != i2) {
            active = false;
        }

        int rect_h = FontUtil.getHeight() + 8;
        int width = screenWidth;
        // This keeps the growing bar vertically centred. For example, with rect_h 20 and expCount
        // 8, the top is at goldCount + 6.
        damageTotal = goldCount + (rect_h - expCount) / 2;
        maxCombo = healTotal;

        if (active) {
            if (itemNames == null) {
                keyHeld2 = 0;
                currentItem = 0;
                active = false;
            }
            else if (expCount < rect_h) {
                if ((expCount += 4) > rect_h) {
                    expCount = rect_h;
                }
            }
            else {
                if (currentItem > itemNames.length - 1)
                    currentItem = itemNames.length - 1;

                if (lastKey2 == 0) {
                    // Slides in 20 px per frame and stops 25 px short of the left edge.
                    if ((keyHeld2 += 20) > width - 25) {
                        keyHeld2 = width - 25;
                        lastKey2 = 1;
                    }
                }
                else if (lastKey2 == 1) {
                    // Holds the text still for 21 frames before it starts scrolling.
                    if (++hitStreak > 20) {
                        hitStreak = 0;
                        lastKey2 = 2;
                    }
                }
                else {
                    // Scroll speed comes from column 1 of the current entry.
                    keyHeld2 += itemTable[currentItem][1];
                }

                // The pass ends only once the whole string has left the screen, e.g. after screen
                // width + text width pixels of travel.
                if (keyHeld2 > width + FontUtil.stringWidth(itemNames[currentItem])) {
                    if (itemTable != null) {
                        if (currentItem > itemTable.length - 1) {
                            currentItem = itemTable.length - 1;
                        }

                        if (itemTable[currentItem][0] == -1) {
                            currentItem++;
                            lastKey2 = 0;
                        }
                        else if (itemTable[currentItem][0] == 0) {
                            // removeScrollMessage also resets the phase and the index.
                            removeScrollMessage(currentItem);
                        }
                        else if (itemTable[currentItem][0] > 0) {
                            itemTable[currentItem][0]--;
                            currentItem++;
                            lastKey2 = 0;
                        }
                    }

                    keyHeld2 = 0;
                    // After the last message, playback wraps to the first one.
                    if (itemNames == null || currentItem >= itemNames.length) {
                        currentItem = 0;
                    }

                    active = false;
                }
            }
        }
        else if (expCount > 0) {
            if (itemNames != null) {
                healTotal = 0;
                goldCount = i2;

                if (itemNames != null) 
                {
                    active = true;
                    keyHeld2 = 0;
                }
            }
            else {
                // With no messages left, the bar shrinks by 4 per frame; reaching 0 stops all
                // drawing until addScrollMessage is called again.
                if ((expCount -= 4) < 0) {
                    expCount = 0;
                    bossDefeated = false;
                }
            }
        }
        else {
            healTotal = 0;
            goldCount = i2;

            if (itemNames != null) {
                active = true;
                keyHeld2 = 0;
            }
        }

        // The clip is left set to the bar's rectangle, so later drawing must reset it.
        graphics.setClip(maxCombo, damageTotal, width, expCount);
        graphics.setColor(0x9CFF);
        graphics.fillRect(maxCombo, damageTotal, width, expCount);
        graphics.setColor(0x000000);
        // Inset by 1 px top and bottom, leaving the outer colour as a thin border line.
        graphics.fillRect(maxCombo, damageTotal + 1, width, expCount - 2);
        graphics.setColor(0xFFFFFF); //文字颜色
        if (itemNames != null) {
            // Anchor 20 is TOP | LEFT.
            FontUtil.drawString(graphics, itemNames[currentItem], healTotal + width - keyHeld2, goldCount + 4, 20);
        }
    }

    public static void setActorTarget(int i1, int i2, int i3, int i4)
    {
        // Every call is logged; the sprite is changed only when i1 equals coins.
        ActorLog.record(i1, 0, -1, -1, i3, i4);
        if (i1 == coins) {
            // This always targets the first actor; i2 is not used.
            sprites[Scene.actorOffset + 0].moveTarget[0] = i3;
            sprites[Scene.actorOffset + 0].moveTarget[1] = i4;
        }
    }

    public static void setActorState(int i1, int i2, int i3, boolean b)
    {
        ActorLog.record(i1, i2, i3, b ? 1 : 0, -1, -1);
        if (i1 == coins) {
            sprites[Scene.actorOffset + i2].state = i3;
            sprites[Scene.actorOffset + i2].stateFlag = b ? 1 : 0;
        }
    }

    public static void setActorPosition(int i1, int i2, int i3, int i4)
    {
        ActorLog.record(i1, i2, i3, i4);
        if (i1 == coins) {
            // Positions are stored in fixed point with 8 fractional bits, so 10 becomes 2560.
            sprites[Scene.actorOffset + i2].posX = i3 << 8;
            sprites[Scene.actorOffset + i2].posY = i4 << 8;
        }
    }

    public static void setActorDirection(int i1, int i2, int i3)
    {
        ActorLog.record(i1, i2, i3);
        if (i1 == coins) {
            // The stored field is shifted like a position, but setDirection receives the raw
            // value.
            sprites[Scene.actorOffset + i2].direction = i3 << 8;
            sprites[Scene.actorOffset + i2].setDirection(i3, true);
        }
    }

    /**
     * 游戏内置对话
     */
    private static void drawDialogs()
    {
        // Only the first pending dialog is drawn and handled each frame. battleFlag is cleared
        // only when no dialogs remain.
        for (int i2 = 0; i2 < dialogs.length; i2++) {
            if (dialogs[i2] != null) {
                int lineHeight = FontUtil.getLineHeight() + 1;
                String text = dialogs[i2];
                FontUtil.prepare();
                int rect_h = 30 + lineHeight * (menu.wrapText(text, screenWidth - FontUtil.getCharWidth()).length - 1);
                int rect_w = screenWidth;
                int rect_y = (screenHeight - rect_h) >> 1;

                DrawUtil.drawImageBox(graphics, dialogImages[1], (screenWidth - rect_w) >> 1, rect_y, rect_w, 60, 0);

                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The text height is rounded down to whole lines within 54 px; with a line height
                // of 16, that is 3 lines (48 px).
                menu.drawText(graphics, dialogs[i2], 0xFFFFFF, (screenWidth - (rect_w - 2 - FontUtil.getCharWidth()) + 4) >> 1, rect_y + 5 + ((20 - FontUtil.getLineHeight()) >> 1) + 3, rect_w - FontUtil.getCharWidth() - 10, FontUtil.getLineHeight() * (54 / FontUtil.getLineHeight()));
                if (isKeyPressed(49184) || PointerInput.isTapped(0, 0, screenWidth, screenHeight)) {
                    // The first confirm completes the current page, and the next one advances.
                    // After the last page, the slot is freed.
                    if (!menu.isPageDone())
                        menu.finishPage();
                    else {
                        if (!menu.nextPage()) {
                            menu.setVisible(false);
                            dialogs[i2] = null;
                            if (musicMuted && dialogResult >= 0) {
                                levelData[dialogResult][7] = 99;
                                // Reset to -1 so the level entry is written only once.
                                dialogResult = -1;
                            }
                        }
                    }
                }
                return;
            }
        }
        battleFlag = false;
    }



    /**
     * Takes the first free slot. When every slot is full, the dialog is silently dropped.
     */
    public static void showDialog(String parm1) {
        for (int i = 0; i < dialogs.length; i++) {
            if (dialogs[i] == null) {
                dialogs[i] = parm1;
                battleFlag = true;
                return;
            }
        }
    }

    private static void openMainMenu() {
        openPanel(0);
    }

    public static void openPanel(int index)
    {
        resetPanel();
        panelImages = null;
        screenId = 17;
        combatState = index;
        releaseMenu();
        hSlide = 650;
        vOffset = 0;
        // Panel state is reset on every open, including when a panel is reopened.
        flags2 = new boolean[]{false, false, false, false, false};

        switch (combatState) {
            case 0: { //主菜单
                combatState = 0;
                selectedRow = 0;
                menuPhase = 1;
                menuSlide = 0;
                activePanelIndex = 0;
                listData = null;
                MenuResources.loadMenu(0); 
                break;
            }
            case 1: { //技能
                MenuResources.load(0);
                break;
            }
            case 2: { //装备
                MenuResources.load(1);
                break;
            }
            case 3: { //宝石
                MenuResources.load(4);
                break;
            }
            case 4: { //属性
                (heroPreview = new Actor()).init();
                heroPreview.setId((short)0);
                heroPreview.animation.reset();
                heroPreview.setDirection(0, false);

                (skillPreview = new Actor()).init();
                setupActor(skillPreview, DataTables.roles[0][1] - 1);

                MenuResources.load(2);
                break;
            }
            case 5: { //系统
                MenuResources.load(3);
                break;
            }
        }
    }

    private static String[] getMenuLabels()
    {
        return new String[]{"技能", "装备", "宝石", "属性", "系统"};
    }

    private static void drawMainMenu(boolean b)
    {
        int menuWidth = getMenuLabels().length;
        int menuItemHeight = FontUtil.getHeight() + 8;
        int menuHeight = menuWidth * menuItemHeight + 6 * (menuWidth + 1);

        // Phase 0 draws nothing and ignores input. The b flag only controls drawing the soft keys;
        // they are still handled either way.
        if (menuPhase != 0) {
            for (int i = getMenuLabels().length - 1; i >= 0; i--) {
                DrawUtil.drawImage(graphics, MenuResources.images[2],
                        screenWidth + 3 - menuSlide,
                        screenHeight - 18 - menuItemHeight - 6 - (menuWidth - i - 1) * (MenuResources.images[2].getHeight() + 6) - 63, 0);

                DrawUtil.drawImage(graphics, menuCursor == i ? MenuResources.images[1] : MenuResources.images[0],
                        screenWidth + 3 - menuSlide + (MenuResources.images[2].getWidth() + MenuResources.images[1].getWidth()) / 2 - 12,
                        screenHeight - 18 - menuItemHeight - 6 - (menuWidth - i - 1) * (MenuResources.images[2].getHeight() + 6) + MenuResources.images[2].getHeight() / 2 - 1 - 63, 10);

                DrawUtil.drawShadowedString(graphics, getMenuLabels()[i],
                        screenWidth + 3 - menuSlide + MenuResources.images[2].getWidth() / 2 + (getMenuLabels()[i].length() * FontUtil.getCharWidth()) / 2 - 12,
                        screenHeight - 18 - menuItemHeight - 6 - (menuWidth - i - 1) * (MenuResources.images[2].getHeight() + 6) + MenuResources.images[2].getHeight() / 2 - 1 - 63, 0xFFFFFF, 0, 10);
            }

            if (b) {
                drawLeftSoftKey(0, 5);
                drawRightSoftKey(screenWidth, 0);
                drawSoftKeyBar();
            }
            handleLeftSoftKey();
            handleRightSoftKey();

            // 点击菜单项：第一次选中，再次点击进入
            for (int i = 0; i < getMenuLabels().length; i++) {
                // The hit width equals menuSlide, so items can only be tapped as far as they have
                // slid in.
                if (PointerInput.isTapped(screenWidth + 3 - menuSlide,
                            screenHeight - 18 - menuItemHeight - 6 - (menuWidth - i - 1) * (MenuResources.images[2].getHeight() + 6) - 63,
                            menuSlide, MenuResources.images[1].getHeight())) {
                    if (menuCursor != i) {
                        menuCursor = i;
                    }
                    else {
                        selectedPanel = menuCursor + 1;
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
                int itemCount = menuWidth;

                if (isKeyPressed(65536)) { //关闭菜单
                    menuPhase = 3;
                }
                else if (isKeyPressed(1028)) { //上一个菜单项
                    // Up and down wrap around between the first and last items.
                    if (--menuCursor < 0) {
                        menuCursor = itemCount - 1;
                    }
                }
                else if (isKeyPressed(2304)) { //下一个菜单项
                    if (++menuCursor > itemCount - 1) {
                        menuCursor = 0;
                    }
                }
                else if (isKeyPressed(49184)) { //确认选择
                    selectedPanel = menuCursor + 1;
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

                // selectedPanel ranges from 1 to 5, so flags3 needs at least 6 entries. Index 0 is
                // never read here.
                if (flags3[selectedPanel]) {
                    openPanel(selectedPanel);
                }
                else {
                    // The menu stays in phase 4 until showMessage returns true.
                    if (showMessage("该功能未开启！", 0xFF0000)) {
                        menuPhase = 2;
                        menu.setVisible(false);
                    }
                }
                break;
            }
        }
    }

    /*
     * 矩形框
     */
    private static void drawButton(Graphics graphics2, String string, int i1, int i2, int parm3, int parm4, int parm5, int i6, int i7) {
        // A value of -1 for width or height means auto-size: the text width + 12 (e.g. 40 → 52)
        // and the font height + 6.
        if (parm3 == -1) parm3 = FontUtil.stringWidth(string) + 6 + 6;
        if (parm4 == -1) parm4 = 3 + FontUtil.getHeight() + 3;

        DrawUtil.fillRect(graphics2, i1, i2, parm3, parm4, 0x000000);
        DrawUtil.fillRect(graphics2, i1 + 1, i2 + 1, parm3 - 2, parm4 - 2, 0x64768E);
        DrawUtil.fillRect(graphics2, i1 + 2, i2 + 2, parm3 - 4, parm4 - 4, 0x000000);
        DrawUtil.fillRect(graphics2, i1 + 3, i2 + 3, parm3 - 6, parm4 - 6, i6);
        // The lower half gets the second fill colour, over the top of the first one.
        DrawUtil.fillRect(graphics2, i1 + 3, i2 + parm4 / 2, parm3 - 6, parm4 / 2 - 5, parm5);
        DrawUtil.fillRect(graphics2, i1 + 3 + 3, i2 + 3, parm3 - 6 - 3, 1, 0xFFD3C5);
        DrawUtil.fillRect(graphics2, i1 + 3 + 2, i2 + 3 + 1, parm3 - 6 - 2, 1, i7);

        if (string != null) {
            DrawUtil.clipRect(graphics, i1 + parm3 / 2 + 3, i2 + parm4 / 2, parm3 - 6, parm4, 3);
            DrawUtil.drawString(graphics, string, i1 + parm3 / 2, i2 + parm4 / 2, 0xFFFFFF, 3);
        }
    }

    private static void closeMenu(int i1) {
        vSlide = 0;
        releaseMenu();
        combatState = 0;

        // The screen to return to depends on whether coins is below 100; i1 is not used.
        if (coins < 100) {
            screenId = 19;
        }
        else {
            screenId = 7;
        }

        menuPhase = 0;
    }

    public static void resetPanel() {
        combatState = 0;
        MenuResources.panelData = null;
        pageIndex = 
        rowIndex = 
        tick = 
        subIndex = 
        selectedRow = 
        cursorIndex = 0;
    }

    private static void releaseMenu()
    {
        // The images are released here, so they must be reloaded through MenuResources before the
        // next menu is drawn.
        MenuResources.images = null;
        menu.setVisible(false);
        selectedRow = 0;
    }
}
