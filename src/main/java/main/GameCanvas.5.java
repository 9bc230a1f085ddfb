package main;
import javax.microedition.lcdui.Image;
import unnamed.GameInfo;
import unnamed.ImageDrawer;
import unnamed.Keys;
import unnamed.Resources;
import unnamed.SkillData;
import unnamed.TextRenderer;
import unnamed.TextUtil;
import unnamed.TouchWheel;

public final class GameCanvas extends GameState {
    public static int screenWidth;
    public static int[] counters;
    public static DialogBox dialog;
    public static TextRenderer menu;
    public static int activePanel;
    static int frameCounter;
    public static int[] counts;
    private static boolean[] flags2;
    public static Image[] uiImages;
    private static int selectedColumn;
    private static int rewardCounter;
    static int menuOffset;
    static int[][] hitBoxes;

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
        Resources.images[3].getWidth();
        Resources.images[3].getHeight();
        ImageDrawer.drawImage(graphics, Resources.images[3], left, top + 40, 0);
        ImageDrawer.drawImageArea(graphics, Resources.images[4], left + 5, top + 40 + Resources.images[3].getHeight() + 5, 156, 160, 0);
        ImageDrawer.drawImageTransformed(graphics, Resources.images[3], left + boxWidth - Resources.images[3].getWidth(), top + 40, 1, 0);
        ImageDrawer.drawImageArea(graphics, Resources.images[4], left + (boxWidth - 156 - 5), top + 40 + Resources.images[3].getHeight() + 5, 156, 160, 0);
        ImageDrawer.drawImageArea(graphics, Resources.images[4], left + boxWidth / 2, top + 40 + Resources.images[3].getHeight() + 5 + 80, 78, 160, 3);
        ImageDrawer.drawRegion(graphics, Resources.images[17], left + Resources.images[3].getWidth() / 2 + 5, top + 40 + Resources.images[3].getHeight() / 2, Resources.images[17].getWidth() / 2, 0, Resources.images[17].getWidth() / 2, Resources.images[17].getHeight(), 6);
        ImageDrawer.drawRegion(graphics, Resources.images[17], left + screenWidth - Resources.images[3].getWidth() + Resources.images[17].getWidth() / 2 + 5, top + 40 + Resources.images[3].getHeight() / 2, 0, 0, Resources.images[17].getWidth() / 2, Resources.images[17].getHeight(), 10);
        String s = "等级需求";
        ImageDrawer.drawPanel(graphics, left + boxWidth / 2, top + 32 + 10 + 10, TextUtil.stringWidth(s) + 2, TextUtil.lineHeight() + 2, 3);
        ImageDrawer.drawString(graphics, s, left + boxWidth / 2, top + 32 + 10 + 10, 16777215, 0, 3);
        // Works out to screenWidth - 162, the x distance between the two columns. For example, a
        // width of 240 gives 78, so the right highlight sits at 156.
        int columnSpacing = screenWidth - 156 - 12 + 6;
        for (int i = 0; i < 5; ++i) {
            if (rewardCounter == i) {
                // Each row's highlight is drawn only for the current selection. The row step is
                // (image 18 height + 50) / 5 pixels.
                ImageDrawer.fillBox(graphics, 78 + selectedColumn * columnSpacing, top + 40 + Resources.images[3].getHeight() + 5 + rewardCounter * (Resources.images[18].getHeight() + 50) / 5 + 23, Resources.images[18].getWidth() / 2 + 10, Resources.images[18].getHeight() / 5 + 3, 1348864, 3);
                ImageDrawer.drawFrame(graphics, 78 + selectedColumn * columnSpacing - 1, top + 40 + Resources.images[3].getHeight() + 5 + rewardCounter * (Resources.images[18].getHeight() + 50) / 5 + 23, Resources.images[18].getWidth() / 2 + 10, Resources.images[18].getHeight() / 5 + 3, 0, 3);
            }
            // counters is laid out as row * 2 + column (index 0..9), with 1 meaning learned;
            // descriptions uses the same index.
            if (counters[i << 1] == 0) {
                ImageDrawer.drawRegion(graphics, Resources.images[19], 78 - Resources.images[19].getWidth() / 4, top + 40 + Resources.images[3].getHeight() + 5 + i * (Resources.images[19].getHeight() + 50) / 5 + 23, 0, i * Resources.images[19].getHeight() / 5, Resources.images[19].getWidth() / 2, Resources.images[19].getHeight() / 5, 6);
            } else {
                ImageDrawer.drawRegion(graphics, Resources.images[18], 78 - Resources.images[19].getWidth() / 4, top + 40 + Resources.images[3].getHeight() + 5 + i * (Resources.images[18].getHeight() + 50) / 5 + 23, 0, i * Resources.images[18].getHeight() / 5, Resources.images[18].getWidth() / 2, Resources.images[18].getHeight() / 5, 6);
                // In the shown code flags2 entries are only ever set to true, so a row keeps its
                // change price once any skill in it has been learned.
                flags2[i] = true;
            }
            if (counters[(i << 1) + 1] == 0) {
                ImageDrawer.drawRegion(graphics, Resources.images[19], screenWidth - 78 + Resources.images[17].getWidth() / 2 - 5, top + 40 + Resources.images[3].getHeight() + 5 + i * (Resources.images[19].getHeight() + 50) / 5 + 23, Resources.images[19].getWidth() / 2, i * Resources.images[19].getHeight() / 5, Resources.images[19].getWidth() / 2, Resources.images[19].getHeight() / 5, 10);
            } else {
                ImageDrawer.drawRegion(graphics, Resources.images[18], screenWidth - 78 + Resources.images[17].getWidth() / 2 - 5, top + 40 + Resources.images[3].getHeight() + 5 + i * (Resources.images[18].getHeight() + 50) / 5 + 23, Resources.images[18].getWidth() / 2, i * Resources.images[18].getHeight() / 5, Resources.images[18].getWidth() / 2, Resources.images[18].getHeight() / 5, 10);
                flags2[i] = true;
            }
            ImageDrawer.drawNumber(graphics, uiImages[0], counts[i], left + boxWidth / 2, top + 40 + Resources.images[3].getHeight() + 5 + i * (Resources.images[18].getHeight() + 50) / 5 + 23, 3);
        }
        String[] descriptions = new String[]{"习得泰坦重拳，点击屏幕左下方拳头图标挥动重拳给敌人造成伤害并且带有击飞效果。", "习得冥火之弓，点击屏幕左下方弓箭图标拉动冥弓对远处的敌人造成连续的伤害。", "习得治愈之灵，血药瓶的回复量加倍。", "习得魔源之魂，魔瓶的回复量加倍。", "习得神武归一，每点连击都会增加2%伤害。", "习得魔源返无，能量罩的吸收效果变强，消耗变少。", "习得封魔斩帖，点击屏幕右下方火焰图标最强的攻击技能，对大范围的敌人造成巨大的伤害。", "习得冰雷禁锢，点击屏幕右下方冰雪图标将范围内的敌人定身，使敌人在一段时间内无法行动。", "习得技巧大师，技能的冷却时间减半。", "习得机关大师，大幅度减少机关对主角的伤害。"};
        ImageDrawer.drawImageArea(graphics, Resources.images[1], left + boxWidth / 2, top + boxHeight - 23 - 5 - 26, boxWidth - 36, 60, 33);
        ImageDrawer.drawPanel(graphics, left + boxWidth / 2, top + boxHeight - 23 - 5 - 26 - 2, boxWidth - 36, 60, 33);
        // The skill description is drawn only while browsing. activePanel values 1 to 5 are the
        // message and dialog states.
        if (activePanel != 1 && activePanel != 2 && activePanel != 3 && activePanel != 4 && activePanel != 5) {
            menu.drawWrapped(graphics, descriptions[selectedColumn + (rewardCounter << 1)], 16777215, 10 + left + boxWidth / 2 - (boxWidth - 36) / 2, top + boxHeight - 23 + 10 - 68 - 30 + 5 - 2, boxWidth - 36 - 20, 60);
            if (!menu.isAnimating() && menu.isOverflowing() && Keys.isPressed(13) && !menu.isAtEnd()) {
                menu.reset(false);
            }
        }
        // flags2 must already be updated by the drawing loop above. A row with either column
        // learned is charged SkillData.changeCosts; otherwise the price is counts squared times
        // 10, e.g. counts 3 gives 90 gold.
        int cost = flags2[rewardCounter] ? SkillData.changeCosts[rewardCounter] : counts[rewardCounter] * counts[rewardCounter] * 10;
        if (activePanel == 0) {
            for (int i = 0; i < 2; ++i) {
                for (int j = 0; j < 5; ++j) {
                    // Touch hit boxes use fixed screen coordinates (x 35 plus column spacing, y 95
                    // plus 28 per row), not left/top, so they must be moved by hand if the layout
                    // changes.
                    if (TouchWheel.consumePendingTap(35 + i * columnSpacing, 95 + j * 28, Resources.images[18].getWidth() / 2 + 10, Resources.images[18].getHeight() / 5 + 3)) {
                        // A tap on an unselected cell only selects it. A tap on the selected cell
                        // acts like the confirm key below.
                        if (selectedColumn != i || rewardCounter != j) {
                            selectedColumn = i;
                            rewardCounter = j;
                            menu.reset(false);
                            // This break leaves only the row loop; the column loop still runs.
                            break;
                        }
                        // This is the same decision order as the key confirm at line 142: level
                        // check first, then neither learned (buy), then this column learned, then
                        // the other column learned (change). Keep both paths in step.
                        if (counts[rewardCounter] <= SkillData.getLevel(0)) {
                            if (counters[rewardCounter << 1] == 0 && counters[(rewardCounter << 1) + 1] == 0) {
                                activePanel = 4;
                                menu.reset(false);
                            } else if (counters[(rewardCounter << 1) + selectedColumn] == 1) {
                                activePanel = 3;
                                menu.reset(false);
                            } else {
                                activePanel = 2;
                                menu.reset(false);
                            }
                        } else {
                            activePanel = 1;
                            menu.reset(false);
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
                    rewardCounter = 0;
                    setMode(0);
                    return;
                }
                if (isActionHeld(4112)) {
                    selectedColumn = 0;
                    menu.reset(false);
                    return;
                }
                if (isActionHeld(8256)) {
                    selectedColumn = 1;
                    menu.reset(false);
                    return;
                }
                if (isActionHeld(1028)) {
                    // The row index is clamped to 0..4, with no wrap-around.
                    if (--rewardCounter < 0) {
                        rewardCounter = 0;
                    }
                    menu.reset(false);
                    return;
                }
                if (isActionHeld(2304)) {
                    menu.reset(false);
                    if (++rewardCounter > 4) {
                        rewardCounter = 4;
                        return;
                    }
                    return;
                } else if (isActionHeld(49184)) {
                    if (counts[rewardCounter] > SkillData.getLevel(0)) {
                        activePanel = 1;
                        menu.reset(false);
                        return;
                    }
                    if (counters[rewardCounter << 1] == 0 && counters[(rewardCounter << 1) + 1] == 0) {
                        activePanel = 4;
                        menu.reset(false);
                        return;
                    }
                    // Line 147 already excluded the case where neither column is learned, so
                    // falling through means only the other column of this row is learned.
                    if (counters[(rewardCounter << 1) + selectedColumn] == 1) {
                        activePanel = 3;
                        menu.reset(false);
                        return;
                    }
                    activePanel = 2;
                    menu.reset(false);
                    return;
                } else {
                    return;
                }
            }
            case 1: {
                if (drawMessageAndWait("等级不足", 16711680)) {
                    activePanel = 0;
                    menu.reset(false);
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
                            if (counters[(rewardCounter << 1) + otherColumn] == 1) {
                                switch (((rewardCounter << 1) + otherColumn)) {
                                    case 0: {
                                        hitBoxes[0][0] = 7;
                                        SkillData.setUnlocked(7, false);
                                        SkillData.assignSlot(7, -1);
                                        break;
                                    }
                                    case 1: {
                                        hitBoxes[0][0] = 6;
                                        SkillData.setUnlocked(6, false);
                                        SkillData.assignSlot(6, -1);
                                        break;
                                    }
                                    case 6: {
                                        hitBoxes[1][0] = 4;
                                        SkillData.setUnlocked(4, true);
                                        SkillData.assignSlot(4, -1);
                                        break;
                                    }
                                    case 7: {
                                        hitBoxes[1][0] = 5;
                                        SkillData.setUnlocked(5, false);
                                        SkillData.assignSlot(5, -1);
                                        break;
                                    }
                                }
                                // The other column's counter is cleared only after its skill state
                                // is undone, and before the chosen skill is learned.
                                counters[(rewardCounter << 1) + otherColumn] = 0;
                            }
                            learnSkill((rewardCounter << 1) + selectedColumn);
                            menu.reset(false);
                            // Gold is spent only after the skill is learned, and by the price
                            // computed at line 79.
                            GameInfo.spendGold(cost);
                            activePanel = 0;
                            menu.reset(false);
                            return;
                        }
                        activePanel = 5;
                        menu.reset(false);
                        return;
                    }
                    case 2: {
                        activePanel = 0;
                        menu.reset(false);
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
                    menu.reset(false);
                    return;
                }
                return;
            }
            case 4: {
                switch (dialog.showTitledDialog(new StringBuffer("是否花费").append(counts[rewardCounter] * counts[rewardCounter] * 10).append("金币学习技能?").toString(), "是", "否")) {
                    case 1: {
                        // The buy path always uses the base price counts squared times 10. It is
                        // reached only when neither column of the row is learned.
                        if (counts[rewardCounter] * counts[rewardCounter] * 10 <= GameInfo.getGold()) {
                            learnSkill((rewardCounter << 1) + selectedColumn);
                            menu.reset(false);
                            GameInfo.spendGold(counts[rewardCounter] * counts[rewardCounter] * 10);
                            activePanel = 0;
                            menu.reset(false);
                            return;
                        }
                        activePanel = 5;
                        menu.reset(false);
                        return;
                    }
                    case 2: {
                        activePanel = 0;
                        menu.reset(false);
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
                    menu.reset(false);
                    // After the not-enough-gold message is dismissed, this path switches the
                    // screen and starts chapter 3, but only when payments are enabled.
                    if (Settings.paymentEnabled) {
                        Resources.setScreen(1);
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
        counters[n] = 1;
        switch (n) {
            case 0: {
                // hitBoxes[0][0] holds the skill id learned in row 0 and hitBoxes[1][0] the one in
                // row 3. The unlearn code at line 179 writes the same cells.
                hitBoxes[0][0] = 7;
                SkillData.setUnlocked(7, true);
                SkillData.assignSlot(7, 7);
                return;
            }
            case 1: {
                hitBoxes[0][0] = 6;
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
                hitBoxes[1][0] = 4;
                SkillData.setUnlocked(4, true);
                SkillData.assignSlot(4, 9);
                return;
            }
            case 7: {
                hitBoxes[1][0] = 5;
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
    private static int[] adjustBounds(int[] values, int x, int y, int width, int height, boolean option) {
        return adjustBounds(true, values, x, y, width, height, option);
    }
}
