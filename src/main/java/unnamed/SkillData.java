package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import main.GameCanvas;

/**
 * The hero's stats, equipment and skills. The who argument is the character index; the game has
 * one character, 0. Stats are the level's base values plus the equipment (base and upgrades),
 * the inlaid gems and the enchant bonuses of the equipped items.
 */
public final class SkillData {
    /** Per equipment piece (0 weapon, 1 armour, 2 helmet): {item id, upgrade level}, level 1 = +0. */
    public static int[][] equipment = new int[3][2];
    /** Per piece and socket: {id of the inlaid gem}, -1 when empty. */
    public static int[][][] socketGems = new int[3][3][1];
    /** Gold to switch the learned skill of a skill row: twice the learning price. */
    public static int[] changeCosts = {20, 500, 4500, 12500, 24500};
    /** [0] is the index in GameState.sprites of the actor wearing the equipment. */
    public static int[] equipIds = {0};
    /** Per skill id: 1 once learned. */
    public static int[] skillLearned = new int[8];

    private static int[] hp = new int[1];
    private static int[] mp = new int[1];
    private static int[] exp = new int[1];
    private static int[] level = new int[1];
    /** Per skill id: quick slot ('7' or '9', -1 none), cooldown ticks left. */
    private static int[] slots = new int[8];
    private static int[] cooldowns = new int[8];
    /** Per skill id: full cooldown in ticks, MP cost and frame in the 4-frame skill strip. */
    private static final int[] COOLDOWNS = {0, 0, 0, 0, 300, 250, 150, 100};
    private static final int[] COSTS = {0, 0, 0, 0, 30, 25, 15, 10};
    private static final int[] FRAMES = {0, 0, 0, 0, 2, 3, 1, 0};

    static {
        start();
    }

    /** A new game: the hero as he starts, and the inventory he starts with. */
    public static void reset() {
        start();
        GameInfo.reset();
    }

    /** Level 1, the 炎龙 set at +0 without gems, no skill on a slot, full HP and MP. */
    private static void start() {
        level[0] = 1;
        exp[0] = 0;
        for (int piece = 0; piece < 3; piece++) {
            equipment[piece][0] = piece;
            equipment[piece][1] = 1;
            for (int socket = 0; socket < 3; socket++) {
                socketGems[piece][socket][0] = -1;
            }
        }
        for (int skill = 0; skill < slots.length; skill++) {
            slots[skill] = -1;
            cooldowns[skill] = 0;
        }
        hp[0] = getMaxHp(0);
        mp[0] = getMaxMp(0);
    }

    /** A piece's value for its stat at an upgrade level: each +1 adds a fifth of the base. */
    static int pieceValue(int id, int upgrade) {
        return ItemInfo.valueOf(id) * (4 + upgrade) / 5;
    }

    /** What equipment, gems and enchantments add to a stat kind (1 HP, 2 MP, 3 attack, ...). */
    private static int bonus(int stat) {
        int sum = 0;
        for (int piece = 0; piece < 3; piece++) {
            int id = equipment[piece][0];
            if (ItemInfo.statOf(id) == stat) {
                sum += pieceValue(id, equipment[piece][1]);
            }
            sum += GameInfo.getItemBonus(id, stat);
            for (int socket = 0; socket < 3; socket++) {
                if (hasGem(piece, socket) && ItemInfo.statOf(socketGems[piece][socket][0]) == stat) {
                    sum += ItemInfo.valueOf(socketGems[piece][socket][0]);
                }
            }
        }
        return sum;
    }

    public static int getLevel(int who) {
        return level[who];
    }

    public static int getExp(int who) {
        return exp[who];
    }

    /** EXP from the current level to the next. */
    public static int getMaxExp() {
        return 100 * level[0];
    }

    /** Every full bar of EXP is a level up, which refills HP and MP. */
    public static void addExp(int amount) {
        exp[0] += amount;
        while (exp[0] >= getMaxExp()) {
            exp[0] -= getMaxExp();
            level[0]++;
            hp[0] = getMaxHp(0);
            mp[0] = getMaxMp(0);
        }
    }

    public static int getMaxHp(int who) {
        return 200 + 20 * (level[who] - 1) + bonus(1);
    }

    public static int getMaxMp(int who) {
        return 100 + 5 * (level[who] - 1) + bonus(2);
    }

    public static int getHp(int who) {
        return hp[who] > getMaxHp(who) ? getMaxHp(who) : hp[who];
    }

    public static int getMp(int who) {
        return mp[who] > getMaxMp(who) ? getMaxMp(who) : mp[who];
    }

    /** HP stays within 0 and the maximum. */
    public static void setHp(int who, int value) {
        hp[who] = value < 0 ? 0 : value > getMaxHp(who) ? getMaxHp(who) : value;
    }

    public static void setMp(int who, int value) {
        mp[who] = value < 0 ? 0 : value > getMaxMp(who) ? getMaxMp(who) : value;
    }

    public static int getAttack(int who) {
        return 10 + 2 * (level[who] - 1) + bonus(3);
    }

    public static int getDefense(int who) {
        return 5 + (level[who] - 1) + bonus(4);
    }

    public static int getAgility(int who) {
        return 5 + (level[who] - 1) / 2 + bonus(6);
    }

    /** The chance in percent of a double hit. */
    public static int getLuck(int who) {
        return 5 + bonus(11);
    }

    /** The battle score, weighted as the enchant grades weigh bonuses. */
    public static int getScore() {
        return getMaxHp(0) / 15 + getMaxMp(0) / 10 + getAttack(0) * 3 + getDefense(0) * 2 + getAgility(0) * 4
                + getLuck(0) * 8 + level[0] * 10;
    }

    /** Gold for the next +1 of a piece. */
    public static int getUpgradeCost(int piece) {
        return 500 * equipment[piece][1];
    }

    public static void upgrade(int piece, int delta) {
        equipment[piece][1] += delta;
    }

    public static boolean hasGem(int piece, int socket) {
        return socketGems[piece][socket][0] >= 0;
    }

    public static void setUnlocked(int skill, boolean learned) {
        skillLearned[skill] = learned ? 1 : 0;
    }

    public static void assignSlot(int skill, int slot) {
        slots[skill] = slot;
    }

    public static boolean isAvailable(int skill) {
        return skillLearned[skill] > 0;
    }

    /** The full cooldown, halved once 技巧大师 is learned. */
    public static int getMaxCooldown(int skill) {
        return GameCanvas.learnedSkills[8] == 1 ? COOLDOWNS[skill] / 2 : COOLDOWNS[skill];
    }

    public static int getCooldown(int skill) {
        return cooldowns[skill];
    }

    public static int getFrame(int skill) {
        return FRAMES[skill];
    }

    /** Uses a skill when it is learned, cooled down and its MP is there: takes the MP, starts the cooldown. */
    public static boolean cast(int skill) {
        if (!isAvailable(skill) || cooldowns[skill] > 0 || mp[0] < COSTS[skill]) {
            return false;
        }
        mp[0] -= COSTS[skill];
        cooldowns[skill] = getMaxCooldown(skill);
        return true;
    }

    /** Once per gameplay tick: the cooldowns run down. */
    public static void update() {
        for (int skill = 0; skill < cooldowns.length; skill++) {
            if (cooldowns[skill] > 0) {
                cooldowns[skill]--;
            }
        }
    }

    public static void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(level[0]);
        out.writeInt(exp[0]);
        out.writeInt(hp[0]);
        out.writeInt(mp[0]);
        for (int piece = 0; piece < 3; piece++) {
            out.writeInt(equipment[piece][0]);
            out.writeInt(equipment[piece][1]);
            for (int socket = 0; socket < 3; socket++) {
                out.writeInt(socketGems[piece][socket][0]);
            }
        }
        for (int skill = 0; skill < skillLearned.length; skill++) {
            out.writeInt(skillLearned[skill]);
            out.writeInt(slots[skill]);
        }
    }

    public static void readFrom(DataInputStream in) throws IOException {
        level[0] = in.readInt();
        exp[0] = in.readInt();
        hp[0] = in.readInt();
        mp[0] = in.readInt();
        for (int piece = 0; piece < 3; piece++) {
            equipment[piece][0] = in.readInt();
            equipment[piece][1] = in.readInt();
            for (int socket = 0; socket < 3; socket++) {
                socketGems[piece][socket][0] = in.readInt();
            }
        }
        for (int skill = 0; skill < skillLearned.length; skill++) {
            skillLearned[skill] = in.readInt();
            slots[skill] = in.readInt();
            cooldowns[skill] = 0;
        }
    }
}
