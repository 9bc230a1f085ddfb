package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import main.GameCanvas;
import main.Settings;

/**
 * The inventory and the gold. The inventory is a list of slot records, each a short[6] of the
 * fields {id, category, level, count, grade, affix}; a slot index is a position in that list.
 * Affixes are the enchant bonus records, {hp, mp, attack, defence, agility, luck}; affix ids
 * start at 1, and 0 or -1 means none.
 */
public final class GameInfo {
    private static final int ID = 0, LEVEL = 2, COUNT = 3, GRADE = 4, AFFIX = 5;
    /** Affix kinds, in the order of an affix record. */
    private static final int[] AFFIX_KINDS = {1, 2, 3, 4, 6, 11};

    private static Vector items = new Vector();
    private static Vector affixes = new Vector();
    private static int gold;

    private static short[] record(int slot) {
        return (short[]) items.elementAt(slot);
    }

    /** A new game: no gold, no affixes, and the hero's three pieces of equipment. */
    static void reset() {
        items.removeAllElements();
        affixes.removeAllElements();
        gold = 0;
        for (int piece = 0; piece < SkillData.equipment.length; piece++) {
            addItem(SkillData.equipment[piece][0], 1, 0, 1);
        }
        GameCanvas.refreshPotions();
    }

    /** The slots whose item is of the given kind and sub (see ItemInfo), or null when none. */
    public static int[] getItemList(int kind, int sub) {
        int n = 0;
        for (int i = 0; i < items.size(); i++) {
            if (ItemInfo.kindOf(record(i)[ID]) == kind && ItemInfo.subOf(record(i)[ID]) == sub) {
                n++;
            }
        }
        if (n == 0) {
            return null;
        }
        int[] slots = new int[n];
        n = 0;
        for (int i = 0; i < items.size(); i++) {
            if (ItemInfo.kindOf(record(i)[ID]) == kind && ItemInfo.subOf(record(i)[ID]) == sub) {
                slots[n++] = i;
            }
        }
        return slots;
    }

    /** At most n entries of a from index from on; null stays null. */
    public static int[] copyRange(int[] a, int from, int n) {
        if (a == null) {
            return null;
        }
        if (n > a.length - from) {
            n = a.length - from;
        }
        int[] part = new int[n];
        System.arraycopy(a, from, part, 0, n);
        return part;
    }

    public static int getCount() {
        return items.size();
    }

    /** The item id in a slot, or -1 when there is no such slot. */
    public static short getItemId(int slot) {
        return slot < 0 || slot >= items.size() ? -1 : record(slot)[ID];
    }

    public static short getItemCount(int slot) {
        return record(slot)[COUNT];
    }

    public static short getItemGrade(int slot) {
        return record(slot)[GRADE];
    }

    static int getItemAffix(int slot) {
        return record(slot)[AFFIX];
    }

    public static void addItem(int id, int category, int level, int count) {
        addItem(id, category, level, count, 0, -1);
    }

    /**
     * Adds to the stack of the same item and grade, or opens a new slot. New potions refresh the
     * potion lists of the HUD.
     */
    public static void addItem(int id, int category, int level, int count, int grade, int affix) {
        boolean stacked = false;
        if (affix <= 0 && ItemInfo.kindOf(id) != ItemInfo.EQUIPMENT) {
            for (int i = 0; i < items.size() && !stacked; i++) {
                short[] r = record(i);
                if (r[ID] == id && r[GRADE] == grade && r[AFFIX] <= 0) {
                    r[COUNT] += count;
                    stacked = true;
                }
            }
        }
        if (!stacked) {
            items.addElement(new short[]{(short) id, (short) category, (short) level, (short) count, (short) grade,
                    (short) affix});
        }
        if (ItemInfo.kindOf(id) == ItemInfo.HP_POTION || ItemInfo.kindOf(id) == ItemInfo.MP_POTION) {
            GameCanvas.refreshPotions();
        }
    }

    /** Changes a stack by delta; a stack that runs out frees its slot. */
    public static void changeItemCount(int slot, int delta) {
        short[] r = record(slot);
        r[COUNT] += delta;
        if (r[COUNT] <= 0) {
            items.removeElementAt(slot);
        }
    }

    /**
     * Drinks one potion of the given id: HP potions restore their percent of the maximum HP, MP
     * potions of the maximum MP, twice as much once the matching skill (治愈之灵, 魔源之魂) is
     * learned. Returns 0 when one was used and 1 when there was none.
     */
    public static int useItem(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (record(i)[ID] == id) {
                int percent = ItemInfo.valueOf(id);
                if (ItemInfo.kindOf(id) == ItemInfo.HP_POTION) {
                    percent *= GameCanvas.learnedSkills[2] == 1 ? 2 : 1;
                    SkillData.setHp(0, SkillData.getHp(0) + SkillData.getMaxHp(0) * percent / 100);
                } else {
                    percent *= GameCanvas.learnedSkills[3] == 1 ? 2 : 1;
                    SkillData.setMp(0, SkillData.getMp(0) + SkillData.getMaxMp(0) * percent / 100);
                }
                changeItemCount(i, -1);
                return 0;
            }
        }
        return 1;
    }

    /** Sets one field of a slot record: 4 is the grade, 5 the affix. */
    public static void setItemField(int slot, int field, int value) {
        record(slot)[field] = (short) value;
    }

    /** A level of -1 discards the item. */
    public static void setItemLevel(int slot, int level) {
        record(slot)[LEVEL] = (short) level;
        if (level < 0) {
            items.removeElementAt(slot);
        }
    }

    /**
     * Inlays the gem of a slot into a socket of the piece its colour fits. A gem already there is
     * destroyed.
     */
    public static void inlayGem(int gemSlot, int socket) {
        short id = getItemId(gemSlot);
        SkillData.socketGems[ItemInfo.subOf(id)][socket][0] = id;
        changeItemCount(gemSlot, -1);
    }

    /**
     * Adds value to the bonus of the given kind (1 HP, 2 MP, 3 attack, 4 defence, 6 agility, 11
     * luck) of an affix; affix -1 starts a new one. Returns the affix id.
     */
    public static int addAffix(int affix, int kind, int value) {
        if (affix <= 0) {
            affixes.addElement(new int[AFFIX_KINDS.length]);
            affix = affixes.size();
        }
        int[] bonus = (int[]) affixes.elementAt(affix - 1);
        for (int i = 0; i < AFFIX_KINDS.length; i++) {
            if (AFFIX_KINDS[i] == kind) {
                bonus[i] += value;
            }
        }
        return affix;
    }

    /** The bonus of the given kind of an affix, 0 for none. */
    static int getBonus(int affix, int kind) {
        if (affix <= 0) {
            return 0;
        }
        int[] bonus = (int[]) affixes.elementAt(affix - 1);
        for (int i = 0; i < AFFIX_KINDS.length; i++) {
            if (AFFIX_KINDS[i] == kind) {
                return bonus[i];
            }
        }
        return 0;
    }

    public static int getHpBonus(int affix) {
        return getBonus(affix, 1);
    }

    public static int getMpBonus(int affix) {
        return getBonus(affix, 2);
    }

    public static int getAttackBonus(int affix) {
        return getBonus(affix, 3);
    }

    public static int getDefenseBonus(int affix) {
        return getBonus(affix, 4);
    }

    public static int getSpeedBonus(int affix) {
        return getBonus(affix, 6);
    }

    public static int getLuckBonus(int affix) {
        return getBonus(affix, 11);
    }

    /** The enchant bonus of the given kind on the inventory record of an item id. */
    static int getItemBonus(int id, int kind) {
        for (int i = 0; i < items.size(); i++) {
            if (record(i)[ID] == id) {
                return getBonus(record(i)[AFFIX], kind);
            }
        }
        return 0;
    }

    /** Writes the current game into the selected save slot. */
    public static void save() {
        applySlot(GameCanvas.selectedSlot);
    }

    /** Writes the current game, items included, into a save slot. */
    public static void applySlot(int slot) {
        Settings.saveSlot(slot);
    }

    public static int getGold() {
        return gold;
    }

    public static void addGold(int amount) {
        gold += amount;
    }

    public static void spendGold(int amount) {
        gold -= amount;
    }

    /** The story page shown over the map; the prologue built from the opening lines. */
    public static String getStoryText(int page) {
        return new String[]{main.TextTable.getLine(0) + "\n" + main.TextTable.getLine(3) + "\n"
                + main.TextTable.getLine(7)}[page];
    }

    public static void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(gold);
        out.writeInt(items.size());
        for (int i = 0; i < items.size(); i++) {
            for (int f = 0; f < 6; f++) {
                out.writeShort(record(i)[f]);
            }
        }
        out.writeInt(affixes.size());
        for (int i = 0; i < affixes.size(); i++) {
            for (int k = 0; k < AFFIX_KINDS.length; k++) {
                out.writeInt(((int[]) affixes.elementAt(i))[k]);
            }
        }
    }

    public static void readFrom(DataInputStream in) throws IOException {
        gold = in.readInt();
        items.removeAllElements();
        for (int i = in.readInt(); i > 0; i--) {
            short[] r = new short[6];
            for (int f = 0; f < 6; f++) {
                r[f] = in.readShort();
            }
            items.addElement(r);
        }
        affixes.removeAllElements();
        for (int i = in.readInt(); i > 0; i--) {
            int[] bonus = new int[AFFIX_KINDS.length];
            for (int k = 0; k < bonus.length; k++) {
                bonus[k] = in.readInt();
            }
            affixes.addElement(bonus);
        }
        GameCanvas.refreshPotions();
    }
}
