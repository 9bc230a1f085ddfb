package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Item definitions and item text: names, kinds, levels, prices, stats, grade colours and icons.
 * Item ids are the ones the game code uses: 3 and 4 the potion packs, 43 the wound salve, 49 the
 * enchant material, 51 the emblem and 62 to 64 the gems of the gem pack.
 */
public final class ItemInfo {
    /**
     * Item kinds, as GameInfo.getItemList filters them by kind and sub: equipment (0, 2), gems
     * (14, piece they fit), HP potions (18, 1), MP potions (19, 1), materials (20, 0).
     */
    static final int EQUIPMENT = 0, GEM = 14, HP_POTION = 18, MP_POTION = 19, MATERIAL = 20;

    private static final short[] IDS = {0, 1, 2, 3, 4, 43, 49, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 62, 63, 64};
    private static final String[] NAMES = {"炎龙剑", "炎龙甲", "炎龙盔", "血瓶", "充能瓶", "金疮药", "魔种", "魔教徽记",
            "破碎的红宝石", "红宝石", "无暇的红宝石", "破碎的蓝宝石", "蓝宝石", "无暇的蓝宝石", "破碎的紫宝石", "紫宝石", "无暇的紫宝石",
            "战神的血凝石", "伊甸园的生命石", "虚无的混沌石"};
    /**
     * One row per entry of IDS: {level, price, kind, sub, stat, value}. level is the required
     * player level; stat uses the affix kinds of GameInfo.addAffix (1 HP, 2 MP, 3 attack, 4
     * defence, 6 agility, 11 luck); a potion's value is the percent of the maximum it restores.
     */
    private static final int[][] ROWS = {
            {5, 0, EQUIPMENT, 2, 3, 10}, {5, 0, EQUIPMENT, 2, 4, 5}, {5, 0, EQUIPMENT, 2, 1, 50},
            {1, 100, HP_POTION, 1, 1, 50}, {1, 100, MP_POTION, 1, 2, 30}, {1, 50, HP_POTION, 1, 1, 20},
            {1, 200, MATERIAL, 0, 0, 0}, {1, 200, MATERIAL, 0, 0, 0},
            {1, 300, GEM, 0, 3, 5}, {10, 1000, GEM, 0, 3, 15}, {20, 3000, GEM, 0, 3, 40},
            {1, 300, GEM, 1, 1, 50}, {10, 1000, GEM, 1, 1, 150}, {20, 3000, GEM, 1, 1, 400},
            {1, 300, GEM, 2, 11, 2}, {10, 1000, GEM, 2, 11, 5}, {20, 3000, GEM, 2, 11, 12},
            {1, 0, GEM, 0, 3, 200}, {1, 0, GEM, 1, 1, 2000}, {1, 0, GEM, 2, 11, 50}};
    private static final String[] PIECES = {"武器", "铠甲", "头盔"};
    /** Grade colours: plain, then the four enchant grades. */
    private static final int[] GRADE_COLORS = {0xC0C0C0, 0x00FF00, 0x0080FF, 0xC040FF, 0xFF8000};
    /** The icon sheet holds one cell per item id, 8 to a row. */
    private static final int ICON_COLUMNS = 8, ICON_ROWS = 9;

    private static int indexOf(int id) {
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public static String getName(int id) {
        return NAMES[indexOf(id)];
    }

    /** The item's row; [0] is the level needed to use it. */
    public static int[] requirements(int id) {
        return ROWS[indexOf(id)];
    }

    /** The row of the item in an inventory slot; [0] is its level. */
    public static int[] getStats(int slot) {
        return requirements(GameInfo.getItemId(slot));
    }

    public static int price(int id) {
        return ROWS[indexOf(id)][1];
    }

    static int kindOf(int id) {
        return ROWS[indexOf(id)][2];
    }

    static int subOf(int id) {
        return ROWS[indexOf(id)][3];
    }

    static int statOf(int id) {
        return ROWS[indexOf(id)][4];
    }

    static int valueOf(int id) {
        return ROWS[indexOf(id)][5];
    }

    public static int gradeColor(int grade) {
        return GRADE_COLORS[grade];
    }

    /** The colour markup that text boxes read: "0x" and six hex digits. */
    public static String textPrefix(int grade) {
        String hex = Integer.toHexString(gradeColor(grade));
        while (hex.length() < 6) {
            hex = "0" + hex;
        }
        return "0x" + hex;
    }

    static String statName(int stat) {
        switch (stat) {
            case 1:
                return "生命";
            case 2:
                return "能量";
            case 3:
                return "攻击";
            case 4:
                return "防御";
            case 6:
                return "敏捷";
            default:
                return "暴击";
        }
    }

    /**
     * The text of an item for a text box. level is an equipment piece's upgrade level (1 = +0),
     * withName adds the name line in the grade colour (grade -1 = plain), withAffix adds the
     * enchant bonuses of the item in inventory slot slot.
     */
    public static String describe(int id, int level, boolean withName, boolean withAffix, int grade, int slot) {
        StringBuffer text = new StringBuffer();
        if (withName) {
            text.append(textPrefix(grade < 0 ? 0 : grade)).append(getName(id));
            if (level > 1) {
                text.append(" +").append(level - 1);
            }
            text.append("^\n");
        }
        switch (kindOf(id)) {
            case EQUIPMENT:
                text.append(statName(statOf(id))).append("+").append(SkillData.pieceValue(id, level));
                break;
            case GEM:
                text.append("镶嵌于").append(PIECES[subOf(id)]).append("\n").append(statName(statOf(id))).append("+")
                        .append(valueOf(id));
                break;
            case HP_POTION:
                text.append("补充自身最大血量的").append(valueOf(id)).append("%");
                break;
            case MP_POTION:
                text.append("补充自身最大能量的").append(valueOf(id)).append("%");
                break;
            default:
                text.append(id == 49 ? "附魔装备所需的材料" : "强化所需的材料");
                break;
        }
        if (withAffix && slot >= 0) {
            int affix = GameInfo.getItemAffix(slot);
            int[] bonus = {GameInfo.getHpBonus(affix), GameInfo.getMpBonus(affix), GameInfo.getAttackBonus(affix),
                    GameInfo.getDefenseBonus(affix), GameInfo.getSpeedBonus(affix), GameInfo.getLuckBonus(affix)};
            int[] stats = {1, 2, 3, 4, 6, 11};
            for (int i = 0; i < bonus.length; i++) {
                if (bonus[i] > 0) {
                    text.append("\n").append(textPrefix(1)).append(statName(stats[i])).append("+").append(bonus[i])
                            .append("^");
                }
            }
        }
        return text.toString();
    }

    /** Draws the item's cell of the icon sheet. */
    public static void drawIcon(Graphics g, Image sheet, int x, int y, int id, int anchor) {
        int w = sheet.getWidth() / ICON_COLUMNS;
        int h = sheet.getHeight() / ICON_ROWS;
        g.drawRegion(sheet, id % ICON_COLUMNS * w, id / ICON_COLUMNS * h, w, h, Sprite.TRANS_NONE, x, y, anchor);
    }
}
