package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameInfo;
import unnamed.ImageDrawer;
import unnamed.ItemInfo;
import unnamed.RandomUtil;
import unnamed.Resources;
import unnamed.SkillData;
import unnamed.SmallImage;
import unnamed.TextRenderer;
import unnamed.TouchInput;

/**
 * Static screen state. enchantState drives the enchant screen: 0 starts it, 1 browses the list, 2
 * returns from the popup, 3 shows the popup, 4 the item tooltip, 5 the confirm dialog, 6 the
 * success message, and 7 and 8 the material shortage messages.
 */
public final class GameCanvas extends GameState {
    public static int screenWidth;
    public static int screenHeight;
    public static DialogBox dialog;
    public static TextRenderer menu;
    static int tickCount;
    public static Image[] imgScroll;
    public static int enchantState;
    private static int[] enchantItems;
    private static int materialSlot;
    private static SpriteAnimator sbar;
    private static int curSelect;
    private static int[][] iconRects;
    private static int tipScroll;
    private static int tipWidth;
    private static int tipHeight;
    private static int tipTargetWidth;
    private static int tipTargetHeight;
    private static boolean tipMeasured;
    private static int tipAnchorX;
    private static int tipAnchorY;
    private static Image[] softkeyImages;

    public static void updateEnchant() {
        String backLabel = "\u8fd4\u56de";
        String okLabel = "\u786e\u5b9a";
        if (drawFrameAt(2, okLabel, backLabel, false)) {
            return;
        }
        int[] rect = getScreenRect();
        int left = rect[0];
        int top = rect[1];
        int width = rect[2];
        int height = rect[3];
        // The list is cached until it is set back to null.
        if (enchantItems == null) {
            enchantItems = GameInfo.listItems(0, 2);
        }
        // The list takes input only in state 1.
        int[] listState = updateItemList(enchantItems, left + 20, top + 32, 135, 55, enchantState == 1);
        int selectedItem = -1;
        if (enchantState == 1 && enchantItems != null) {
            // listState[0] is an index into enchantItems. It is range checked because the list can
            // be shorter, and -1 leaves the panel empty.
            selectedItem = listState[0] < enchantItems.length ? enchantItems[listState[0]] : -1;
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
        ImageDrawer.fillTextBackground(GameState.graphics, left + width / 2 - 1, top + 32 + 55 - 1, SmallImage.stringWidth(materialText) + 2,
                SmallImage.getHeight() + 2, 17);
        ImageDrawer.drawOutlinedString(GameState.graphics, materialText, left + width / 2, top + 32 + 55, 16777215, 0, 17);
        // The detail panel is hidden while the tooltip or the confirm dialog is open.
        drawItemPanel(Resources.uiImages[4], selectedItem, left + width / 2, top + height - 25, width - 36,
                height - 32 - 50 - 23 - 5 - 20 + 20 - 20, enchantState != 5 && enchantState != 4, 33);
        switch (enchantState) {
            case 0:
                enchantState = 1;
                if (isKeyPressed(65536)) {
                    setFocus(0);
                }
                menu.reset(false);
                return;
            case 1:
                return;
            case 2:
                enchantState = 1;
                menu.reset(false);
                return;
            case 3:
                // The popup is anchored at listState[2] and listState[3]. Any choice other than 0,
                // 1 or -2 keeps state 3, so the popup stays open.
                if (listState[1] != 1) {
                    int choice = showPopupMenu(new String[]{"\u9644\u9b54", "\u67e5\u770b"}, listState[2], listState[3]);
                    if (choice == 0) {
                        enchantState = 5;
                        menu.reset(false);
                        return;
                    }
                    if (choice == 1) {
                        enchantState = 4;
                        menu.reset(false);
                        return;
                    }
                    if (choice == -2) {
                        enchantState = 2;
                        menu.reset(false);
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
                    int item = enchantItems[listState[0]];
                    short itemId = GameInfo.getItemId(item);
                    short itemGrade = GameInfo.getItemGrade(item);
                    if (!tipMeasured) {
                        // measure the text without drawing it
                        graphics.setClip(0, 0, 0, 0);
                        int[] size = menu.drawText(graphics, ItemInfo.describe(itemId, 1, true, true, itemGrade, item), 16777215,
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
                    int[] textSize = menu.drawText(graphics, ItemInfo.describe(itemId, 1, true, true, itemGrade, item), 16777215,
                            boxX + 5, boxY + 5 - tipScroll, targetWidth - 12, -1);
                    menu.release();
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
                    if (!TouchInput.isPressedIn(boxX + tipWidth - 3 - 10, boxY + 5 + thumbY, 20, thumbHeight)) {
                        if (!isKeyPressed(1028) && !TouchInput.isPressedIn(boxX + tipWidth - 3 - 20, boxY + 5, 40, thumbY)) {
                            if (!isKeyPressed(2304) && !TouchInput.isPressedIn(boxX + tipWidth - 3 - 20, boxY + 5 + thumbY + thumbHeight, 40,
                                    tipHeight - 10 - (thumbHeight + thumbY))) {
                                if (isKeyPressed(16416) || isKeyPressed(65536) || TouchInput.isPressedIn(boxX, boxY, tipWidth - 40, tipHeight)) {
                                    // Resets every tooltip field, so the next opening measures
                                    // again and grows from zero.
                                    tipScroll = 0;
                                    tipWidth = 0;
                                    tipHeight = 0;
                                    tipTargetWidth = 0;
                                    tipTargetHeight = 0;
                                    tipMeasured = false;
                                    menu.reset(false);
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
                        tipAnchorX = 0;
                        tipAnchorY = 0;
                        enchantState = 1;
                        menu.reset(false);
                        return;
                    }
                    break;
                }
            case 5:
                {
                    switch (dialog.confirm(new StringBuffer("\u9644\u9b54\u9700\u8981\"").append(ItemInfo.getName(49)).append("\"")
                            .append("\u662f\u5426\u9644\u9b54").toString(), "\u662f", "\u5426")) {
                        case 1:
                            {
                                // The material is checked only when the player confirms. A count
                                // of 0 leads to state 7 and then the hint in state 8.
                                if (materialCount <= 0) {
                                    enchantState = 7;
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
                                            RandomUtil.nextInt(1 + (ItemInfo.getStats(enchantItems[listState[0]])[0] >= 20 ? 20
                                                    : ItemInfo.getStats(enchantItems[listState[0]])[0])));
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
                                            / ItemInfo.getStats(enchantItems[listState[0]])[0] << 1;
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
                                    GameInfo.setItemField(enchantItems[listState[0]], 5, affix);
                                    GameInfo.setItemField(enchantItems[listState[0]], 4, grade);
                                    GameInfo.save();
                                }
                                enchantState = 6;
                                return;
                            }
                        case 2:
                            enchantState = 1;
                            menu.reset(true);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 6:
                {
                    if (showMessage("\u9644\u9b54\u6210\u529f", 16711680)) {
                        // The material is spent only once the success message returns true.
                        // Clearing enchantItems makes the next frame rebuild the list from the
                        // changed inventory.
                        enchantItems = null;
                        GameInfo.changeItemCount(materialSlot, -1);
                        refreshInventory();
                        enchantState = 1;
                        menu.reset(true);
                        return;
                    }
                    break;
                }
            case 7:
                {
                    if (showMessage("\u6750\u6599\u4e0d\u8db3", 16711680)) {
                        if (Settings.soundOn) {
                            // Sound plays only when the setting is on.
                            Sound.play(5);
                        }
                        enchantState = 8;
                        menu.reset(true);
                        return;
                    }
                    break;
                }
            case 8:
                {
                    if (showMessage(new StringBuffer(String.valueOf(ItemInfo.getName(49)))
                            .append("\u53ef\u5728\u5927\u8718\u86db\u8eab\u4e0a\u83b7\u5f97").toString(), 16711680)) {
                        enchantState = 1;
                        menu.reset(true);
                    }
                    break;
                }
            default:
                break;
        }
    }

    public static int[] getScreenRect() {
        final int[] array;
        (array = new int[4])[2] = screenWidth;
        array[3] = screenHeight;
        // The width and height equal the screen size, so both offsets are always 0 and the rect
        // covers the whole screen.
        array[0] = screenWidth - array[2] >> 1;
        array[1] = screenHeight - array[3] >> 1;
        return array;
    }

    public static boolean drawFrame(final int title, final String leftLabel, final String rightLabel) {
        return drawFrameAt(title, leftLabel, rightLabel, false);
    }

    public static boolean drawFrameAt(final int title, final String leftLabel, final String rightLabel, final boolean fullScreen) {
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
            final int[] rect = getScreenRect();
            left = rect[0];
            top = rect[1];
            width = rect[2];
            height = rect[3];
        }
        ImageDrawer.drawImage(GameCanvas.graphics, Resources.uiImages[0], 0, 0, 0);
        int leftWidth;
        if (leftLabel != null) {
            leftWidth = SmallImage.stringWidth(leftLabel) + 16;
        }
        else {
            // Without a label the width comes from a fixed string, with no 16 px padding.
            leftWidth = SmallImage.stringWidth("\u4fe9\u5b5716");
        }
        int rightWidth;
        if (rightLabel != null) {
            rightWidth = SmallImage.stringWidth(rightLabel) + 16;
        }
        else {
            rightWidth = SmallImage.stringWidth("\u4fe9\u5b5716");
        }
        SmallImage.getHeight();
        // Title 6 draws no money line.
        if (title != 6) {
            final String money = new StringBuffer().append(GameInfo.getMoney()).toString();
            // Centres the money text in the gap between the two softkey areas.
            ImageDrawer.fillTextBackground(GameCanvas.graphics, left + leftWidth + (width - leftWidth - rightWidth + 12) / 2, top + height - 2 - 1,
                    width - leftWidth - rightWidth, SmallImage.getHeight() + 2, 33);
            ImageDrawer.drawOutlinedString(GameCanvas.graphics, money, left + leftWidth + (width - leftWidth - rightWidth + 12) / 2, top + height - 2, 16777165, 0, 33);

            GameCanvas.sbar.drawAt(screenWidth - SmallImage.stringWidth(money) - 10 >> 1, screenHeight - 5);
            // The bar goes back to sequence 0 once any other sequence has finished.
            if (GameCanvas.sbar.currentSequence != 0 && GameCanvas.sbar.finished) GameCanvas.sbar.setSequence(0, true);
        }
        // Both corner backgrounds are drawn whether or not there are labels. The clip is then
        // reset to the full screen.
        ImageDrawer.drawImageTransformed(GameCanvas.graphics, GameCanvas.softkeyImages[2], 0, screenHeight, 1, 36);
        ImageDrawer.drawImageTransformed(GameCanvas.graphics, GameCanvas.softkeyImages[2], screenWidth, screenHeight, 0, 40);
        GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
        if (leftLabel != null) {
            ImageDrawer.drawImageTransformed(GameCanvas.graphics, GameCanvas.softkeyImages[0], 0, screenHeight, 0, 36);
            // softkeyImages[1] holds four stacked labels. Row 2 is drawn on the left and row 3 on
            // the right.
            ImageDrawer.drawRegion(GameCanvas.graphics, GameCanvas.softkeyImages[1], 4, screenHeight - 3, 0, 2 * GameCanvas.softkeyImages[1].getHeight() / 4, GameCanvas.softkeyImages[1].getWidth(), GameCanvas.softkeyImages[1].getHeight() / 4, 0, 36);
        }
        if (rightLabel != null) {
            ImageDrawer.drawImageTransformed(GameCanvas.graphics, GameCanvas.softkeyImages[0], screenWidth, screenHeight, 1, 40);
            ImageDrawer.drawRegion(GameCanvas.graphics, GameCanvas.softkeyImages[1], screenWidth - 4, screenHeight - 3, 0, 3 * GameCanvas.softkeyImages[1].getHeight() / 4, GameCanvas.softkeyImages[1].getWidth(), GameCanvas.softkeyImages[1].getHeight() / 4, 0, 40);
        }
        // uiImages[2] holds seven stacked titles, so title must be 0 to 6.
        ImageDrawer.drawRegion(GameCanvas.graphics, Resources.uiImages[2], left + width / 2, top + 18, 0, title * (Resources.uiImages[2].getHeight() / 7), Resources.uiImages[2].getWidth(), Resources.uiImages[2].getHeight() / 7, 0, 3);
        return false;
    }

    private static void drawStatPanel(final Image image, final Image image2, final int mode, final int style, int x, int y, final int width, final int height, final int anchor) {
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
        // array holds the values and array2 the matching iconRects index for each cell. Rows with
        // two cells split the width into two columns.
        int[][][] array = new int[1][][];
        int[][] array2 = new int[1][];
        if (mode == 0) {
            array2 = new int[][]{new int[1], {1}, {2, 3}, {4, 5}, {6, 7}, {8}};
            array = new int[][][]{{{SkillData.getLevel(0)}}, {{SkillData.getExp(0), 13, SkillData.getMaxExp()}}, {{SkillData.getAttack(0)}, {SkillData.getDefense(0)}}, {{SkillData.getAgility(0)}, {SkillData.getLuck(0)}}, {{SkillData.getHp(0), 13, SkillData.getMaxHp(0)}, {SkillData.getMp(0), 13, SkillData.getMaxMp(0)}}, {{SkillData.getGold()}}};
        }
        else if (mode == 1) {
            array2 = new int[][]{{2, 3}, {4, 5}, {6}, {7}, {8}};
            array = new int[][][]{{{SkillData.getAttack(0)}, {SkillData.getDefense(0)}}, {{SkillData.getAgility(0)}, {SkillData.getLuck(0)}}, {{SkillData.getHp(0), 13, SkillData.getMaxHp(0)}}, {{SkillData.getMp(0), 13, SkillData.getMaxMp(0)}}, {{SkillData.getGold()}}};
        }
        // rows scroll when they do not fit
        int scrollRange;
        // The scroll range is the row pitch times (rows - 1), for example (15 + 5) * 5 = 100. When
        // it exceeds the height, curSelect falls by 1 per call and wraps to 0 after -2 * range.
        // Otherwise it is pinned at -range, which cancels the + range below and keeps the rows
        // still.
        if ((scrollRange = (GameCanvas.iconRects[0][3] + 5) * (array.length - 1)) > height) {
            if (--GameCanvas.curSelect < -scrollRange << 1) {
                GameCanvas.curSelect = 0;
            }
        }
        else {
            GameCanvas.curSelect = -scrollRange;
        }
        for (int i = 0; i < array.length; ++i) {
            for (int j = 0; j < array[i].length; ++j) {
                final int rowTop = y + GameCanvas.curSelect + GameCanvas.iconRects[array2[i][j]][3] / 2 + (GameCanvas.iconRects[array2[i][j]][3] + 5) * i;
                final int rowY = rowTop + scrollRange;
                // Rows on or outside the panel edges are skipped rather than clipped.
                if (rowY <= y || rowY >= y + height) {
                    continue;
                }
                if (array[i][j].length == 1) {
                    ImageDrawer.drawSubImage(GameCanvas.graphics, image, x + width / array[i].length * j, rowY, GameCanvas.iconRects[array2[i][j]], 6);
                    ImageDrawer.drawNumber(GameCanvas.graphics, image2, array[i][j][0], x + GameCanvas.iconRects[array2[i][j]][2] + width / array[i].length * j, rowY, 6);
                }
                else {
                    ImageDrawer.drawSubImage(GameCanvas.graphics, image, x + width / array[i].length * j, rowY, GameCanvas.iconRects[array2[i][j]], 6);
                    ImageDrawer.drawNumber(GameCanvas.graphics, image2, array[i][j][0], x + GameCanvas.iconRects[array2[i][j]][2] + width / array[i].length * j, rowY, 6);
                    // A three value cell draws the value, glyph 13, then the second value. Each
                    // digit advances by image2's width / 16.
                    ImageDrawer.drawGlyph(GameCanvas.graphics, image2, array[i][j][1], x + GameCanvas.iconRects[array2[i][j]][2] + ImageDrawer.digitCount(array[i][j][0]) * image2.getWidth() / 16 + width / array[i].length * j, rowY, 6);
                    ImageDrawer.drawNumber(GameCanvas.graphics, image2, array[i][j][2], x + GameCanvas.iconRects[array2[i][j]][2] + (ImageDrawer.digitCount(array[i][j][0]) + 1) * image2.getWidth() / 16 + width / array[i].length * j, rowY, 6);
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
}
