package main;

import unnamed.GfxUtil;
import unnamed.TextRenderer;
import unnamed.TextUtil;
import unnamed.GameInfo;

public final class GameCanvas extends GameState {

    /* fields */
    public static int screenWidth, screenHeight;
    static int frameCounter;
    public static int currency;

    //能力选项相关
    private static int[][] drops;

    private int[][] orbRects = null;        //三球对应位置
    private int[] levelOffsets;              //显示等级顺序排序的数组
    public static int playerLevel;        //当前选中的职业
    private int scrollOffset, animTick;            //滚动的偏移和点击页面的动画进度
    static boolean battleFlag;                        //是否显示未开启提示

    private static boolean dialogOpen;


    public static int activePanel;

    public static HudPanel currentView;
    public static boolean[] flags;
    public static int keyState;
    public static DialogBox dialog;
    public static TextRenderer menu;


    public static void showToast(String text, int duration) {
        addMessage(text, duration, 6);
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
                            if (drops[i][2] > 5 + (TextUtil.getFontHeight() + 6) / 2 + 1) {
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
                        removeEffect(i--);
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
                            if (drops[i][2] > 5 + (TextUtil.getFontHeight() + 6) / 2 + 1) {
                                drops[i][2] -= 10;
                            }
                            if (drops[i][3] > 31) {
                                drops[i][3] -= 10;
                            }
                            break;
                    }
                    if (drops[i][2] <= 40 && drops[i][3] <= 80) {
                        // Unlike gold, the item amount is granted unscaled and is also added to
                        // currency.
                        GameInfo.addItem(43,1,0,drops[i][1]);
                        addPopupText2(new StringBuffer("获得金疮药X+").append(drops[i][1]).toString(), 0xff12);
                        currency += drops[i][1];
                        removeEffect(i--);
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
    private void drawSkillSelect() {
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
        GfxUtil.fillPanel(graphics, panelX - 2, panelY + 30 - 2, realWidth + 4, realHeight - 30 + 4, 0x17aa6);
        GfxUtil.fillPanel(graphics, panelX, panelY + 30, realWidth, realHeight - 30, 0xfcf3ea);

        // This orders the orbs by y, so the raised back ones are drawn first and the front orb
        // covers them.
        for (int i = 1; i < levelOffsets.length; i++) {
            int position = 0;
            for (int j = 0; j < i; j++) {
                if (orbRects[levelOffsets[i]][1] < orbRects[levelOffsets[j]][1]) {
                    position = levelOffsets[i];
                    levelOffsets[i] = levelOffsets[j];
                    levelOffsets[j] = position;
                }
            }
        }


        for (int i = 0; i < levelOffsets.length; i++) {
            // Orb k heads for slot (playerLevel + k) % 3 by its stored step, clamped so it never
            // overshoots the target.
            if (orbRects[levelOffsets[i]][0] < orbTargetPos[(playerLevel + levelOffsets[i]) % 3][0]) {
                orbRects[levelOffsets[i]][0] += orbRects[levelOffsets[i]][4];
                if (orbRects[levelOffsets[i]][0] >= orbTargetPos[(playerLevel + levelOffsets[i]) % 3][0]) {
                    orbRects[levelOffsets[i]][0] = orbTargetPos[(playerLevel + levelOffsets[i]) % 3][0];
                }
            } else if (orbRects[levelOffsets[i]][0] > orbTargetPos[(playerLevel + levelOffsets[i]) % 3][0]) {
                orbRects[levelOffsets[i]][0] -= orbRects[levelOffsets[i]][4];
                if (orbRects[levelOffsets[i]][0] <= orbTargetPos[(playerLevel + levelOffsets[i]) % 3][0]) {
                    orbRects[levelOffsets[i]][0] = orbTargetPos[(playerLevel + levelOffsets[i]) % 3][0];
                }
            }
            if (orbRects[levelOffsets[i]][1] < orbTargetPos[(playerLevel + levelOffsets[i]) % 3][1]) {
                orbRects[levelOffsets[i]][1] += orbRects[levelOffsets[i]][5];
                if (orbRects[levelOffsets[i]][1] >= orbTargetPos[(playerLevel + levelOffsets[i]) % 3][1]) {
                    orbRects[levelOffsets[i]][1] = orbTargetPos[(playerLevel + levelOffsets[i]) % 3][1];
                }
            } else if (orbRects[levelOffsets[i]][1] > orbTargetPos[(playerLevel + levelOffsets[i]) % 3][1]) {
                orbRects[levelOffsets[i]][1] -= orbRects[levelOffsets[i]][5];
                if (orbRects[levelOffsets[i]][1] <= orbTargetPos[(playerLevel + levelOffsets[i]) % 3][1]) {
                    orbRects[levelOffsets[i]][1] = orbTargetPos[(playerLevel + levelOffsets[i]) % 3][1];
                }
            }
            // Size follows height: on the front slot it is 60, and on a back slot 25 px higher it
            // is 60 - 12 = 48.
            orbRects[levelOffsets[i]][2] = 60 - (orbTargetPos[0][1] - orbRects[levelOffsets[i]][1]) / 2;
            orbRects[levelOffsets[i]][3] = 60 - (orbTargetPos[0][1] - orbRects[levelOffsets[i]][1]) / 2;
            GfxUtil.fillPanel(graphics, orbRects[levelOffsets[i]][0] - 2, orbRects[levelOffsets[i]][1] - 2, orbRects[levelOffsets[i]][2] + 4, orbRects[levelOffsets[i]][3] + 4, 0x284c);
            GfxUtil.fillPanel(graphics, orbRects[levelOffsets[i]][0], orbRects[levelOffsets[i]][1], orbRects[levelOffsets[i]][2], orbRects[levelOffsets[i]][3], 0x138dc6);
            // Labels follow the orb index, not the slot the orb sits in.
            String[] name = new String[]{"圣力", "风暴", "灵能"};
            String[] name1 = new String[]{"驱魔使", "阴阳师", "除妖师"};
            TextRenderer.drawOutlinedText(graphics, name[levelOffsets[i]], orbRects[levelOffsets[i]][0] + orbRects[levelOffsets[i]][2] / 2, orbRects[levelOffsets[i]][1] + orbRects[levelOffsets[i]][3] / 2 - 1, 0xffffff, 0x62d5f0, 33);
            TextRenderer.drawOutlinedText(graphics, name1[levelOffsets[i]], orbRects[levelOffsets[i]][0] + orbRects[levelOffsets[i]][2] / 2, orbRects[levelOffsets[i]][1] + orbRects[levelOffsets[i]][3] / 2 + 1, 0xffffff, 0x62d5f0, 17);
        }
        animTick++;
        animTick %= 12;
        // animTick runs 0..11, so animTick / 3 % 3 gives 0, 1, 2, 0 and the arrows shift outwards
        // by up to 2 px.
        TextRenderer.drawOutlinedText(graphics, "<<", panelX + realWidth / 2 - 35 - animTick / 3 % 3, panelY + 10 + 15, 0x621295, 56567, 24);
        TextRenderer.drawOutlinedText(graphics, ">>", panelX + realWidth / 2 + 35 + animTick / 3 % 3, panelY + 10 + 15, 0x621295, 56567, 20);
        String[] desc = new String[]{
                "0x0000ff<圣力驱魔使>^\n0xFF0000未开启^\n元力：升级+25生命\n金刚：升级+1抵抗\n圣盾：每秒恢复1%魔力\n0xff0000绝地风暴：被攻击时13%几率不受伤害并用驱魔掌反击敌人。^\n评价：综合素质较高的战士类驱魔使，特点是生命较高。",
                "0x0000ff<圣力驱魔使>^\n元力：升级+25生命\n金刚：升级+1抵抗\n圣盾：每秒恢复1%魔力\n0xff0000绝地风暴：被攻击时13%几率不受伤害并用驱魔掌反击敌人。^\n评价：综合素质较高的战士类驱魔使，特点是生命较高。",
                "0x0000ff<灵能除妖师>^\n0xFF0000未开启^\n灵能：升级+15生命\n充沛：每秒恢复2%魔力\n0xff0000麻痹：所有伤害都有3%的几率让敌人晕厥。^\n评价：虽然生命较低，但源源不断的魔力是释放大量技能的基础，具有强大控制力的职业。\n使用需求：需要圣力驱魔使40级之后即可开启。",
                "0x0000ff<灵能除妖师>^\n灵能：升级+15生命\n充沛：每秒恢复2%魔力\n0xff0000麻痹：所有伤害都有3%的几率让敌人晕厥。^\n评价：虽然生命较低，但源源不断的魔力是释放大量技能的基础，具有强大控制力的职业。",
                "0x0000ff<风暴阴阳师>^\n0xFF0000未开启^\n生命：升级+22点生命\n发挥：升级+1幸运\n圣盾：每秒恢复1%魔力。\n0xff0000风暴使者：所有技能没有冷却时间。^\n评价：风暴驱魔师是神秘的职业，因为极少有人掌握它们。\n使用需求：需要游戏通关即可开启。",
                "0x0000ff<风暴阴阳师>^\n生命：升级+22点生命\n发挥：升级+1幸运\n圣盾：每秒恢复1%魔力。\n0xff0000风暴使者：所有技能没有冷却时间。^\n评价：风暴驱魔师是神秘的职业，因为极少有人掌握它们。"
        };
        // Each class has two texts: even entries carry the locked notice, and odd ones are shown
        // once flags marks the class unlocked. For example, class 2 unlocked reads desc[5].
        int i = flags[playerLevel] ? 1 : 0;
        int availableHeight = 0;
        graphics.setClip(panelX + 10, panelY + 70, realWidth, realHeight - 70 - 30);
        int[] ints = menu.drawWrappedText(graphics, desc[(playerLevel << 1) + i], 0x8f2e38, panelX + 20, panelY + 70 + scrollOffset, realWidth - 20 - 20, realHeight + 300 - 70 - 30);
        TextRenderer.drawSoftKeys(graphics, "确定", "返回");
        availableHeight = ints[1];
        // Only text that nearly fills the box scrolls, at 1 px a frame. Once it has moved wholly
        // above the top, it restarts from the bottom of the box.
        if (availableHeight >= realHeight - 70 - 30 - 20) {
            scrollOffset--;
            if (scrollOffset < -availableHeight) {
                scrollOffset = realHeight - 70 - 30;
            }
        }
        // While the notice is open, every other key is ignored until the closing key is held.
        if (battleFlag) {
            GfxUtil.drawFramedPanel(graphics, panelX + realWidth / 2 - 64, panelY + realHeight / 2 - 20, 128, 40, 1778207, 11923888);
            GfxUtil.drawFramedPanel(graphics, panelX + realWidth / 2 - 64 + 3, panelY + realHeight / 2 - 20 + 3, 128 - 3 - 3, 40 - 3 - 3, 11923888, 5280096);
            graphics.setColor(0);
            TextUtil.drawString(graphics, "未开启", panelX + realWidth / 2 + 1, panelY + realHeight / 2 + 1 + 10, 33);
            graphics.setColor(0xffffff);
            TextUtil.drawString(graphics, "未开启", panelX + realWidth / 2, panelY + realHeight / 2 + 10, 33);
            if (isActionHeld(114720)) {
                battleFlag = false;
            }
        } else {
            if (isActionHeld(4112)) {
                playerLevel--;
                // Every class change restarts the description scroll 20 px down.
                scrollOffset = 20;
                if (playerLevel < 0) {
                    playerLevel = 2;
                }
                for (int i1 = 0; i1 < levelOffsets.length; i1++) {
                    // The step is a fifth of the remaining distance, so each orb arrives in about
                    // five frames. The +3 does not change the slot, since the sum is never
                    // negative.
                    orbRects[levelOffsets[i1]][4] = Math.abs((orbTargetPos[(playerLevel + levelOffsets[i1] + 3) % 3][0] - orbRects[levelOffsets[i1]][0]) / 5);
                    orbRects[levelOffsets[i1]][5] = Math.abs((orbTargetPos[(playerLevel + levelOffsets[i1] + 3) % 3][1] - orbRects[levelOffsets[i1]][1]) / 5);
                }
                menu.reset(true);
            } else if (isActionHeld(8256)) {
                scrollOffset = 20;
                playerLevel++;
                if (playerLevel > 2) {
                    playerLevel = 0;
                }
                for (int i2 = 0; i2 < levelOffsets.length; i2++) {
                    orbRects[levelOffsets[i2]][4] = Math.abs((orbTargetPos[(playerLevel + levelOffsets[i2] + 3) % 3][0] - orbRects[levelOffsets[i2]][0]) / 5);
                    orbRects[levelOffsets[i2]][5] = Math.abs((orbTargetPos[(playerLevel + levelOffsets[i2] + 3) % 3][1] - orbRects[levelOffsets[i2]][1]) / 5);
                }
                menu.reset(true);
            } else if (isActionHeld(49184)) {
                // Only an unlocked class starts the stage and returns at once; a locked class
                // opens the notice instead.
                if (flags[playerLevel]) {
                    menu.reset(true);
                    enterStage();
                    return;
                }
                battleFlag = true;
            } else if (isActionHeld(65536)) {
                menu.reset(true);
                // Every Settings entry is reset before leaving for the other screen.
                for (int j = 0; j < Settings.entries.length; j++) {
                    Settings.resetEntry(j);
                }
                dialogOpen = true;
                screenId = 18;
            }
        }
        return;
    }
}
