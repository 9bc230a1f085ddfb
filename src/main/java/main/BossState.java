package main;

import unnamed.RandomUtil;
import unnamed.SkillData;

/**
 * One live object of a stage: the player at GameState.sprites[0], enemies, bosses and breakable
 * props, and the display copies (boss bar, attribute preview, intro). Positions are world pixels
 * with 8 fraction bits. update(true) runs the object's behaviour and its animation, update(false)
 * only the animation. flags: [0] facing left (mirrored), [1] upside down, [3] in use on the stage.
 */
public class BossState {
    /** Walkable band of the stage floor, in pixels. */
    public static final int GROUND_TOP = 200;
    public static final int GROUND_BOTTOM = 350;

    /**
     * Type table, one row of GameState.typeRowLength (11) values per type: animation id, kind,
     * hp, attack, defense, speed (px per tick), reach (px), exp, gold, dropped item, level.
     */
    public static final short[] TYPES = new short[73 * 11];
    private static final int ANIM = 0, KIND = 1, HP = 2, ATTACK = 3, DEFENSE = 4, SPEED = 5, REACH = 6, EXP = 7, GOLD = 8,
            DROP = 9, LEVEL = 10;
    private static final int HERO = 0, ENEMY = 1, BOSS = 2, PROP = 3, SHOW = 4;
    /** Per type, the items a boss leaves besides its dropped item. */
    private static final short[][] LOOT = new short[73][0];

    static {
        for (int t = 0; t < 73; t++) {
            setRow(t, 1, ENEMY, 40 + 12 * t, 12 + 3 * t, t / 2, 3 + t % 3, 50, 4 + 2 * t, 3 + t, 0);
        }
        setRow(0, 0, HERO, 0, 0, 0, 6, 70, 0, 0, 0);
        int[] bosses = {9, 16, 17, 18, 20, 41, 42, 72};
        for (int i = 0; i < bosses.length; i++) {
            int t = bosses[i];
            // Bosses leave the enchant material 49.
            setRow(t, 4, BOSS, 600 + 60 * t, 15 + 3 * t, 5 + t / 2, 3, 90, 100 + 10 * t, 100 + 10 * t, 49);
        }
        // As the loading tips (TextTable.getTips) tell: 双流剑魁 leaves HP potions and red gems, 巨石像 HP
        // potions and blue gems, 腐鱼蚀骨 MP potions and purple gems, 魔元祸胎 every potion and every gem,
        // so the flawless gems come from a boss alone.
        LOOT[9] = new short[]{3, 52, 53};
        LOOT[41] = new short[]{3, 55, 56};
        LOOT[17] = new short[]{4, 58, 59};
        LOOT[18] = new short[]{3, 4, 43, 52, 53, 54, 55, 56, 57, 58, 59, 60};
        // The types GameCanvas.addSlot never lets attack: breakable props.
        int[] props = {37, 38, 43, 45};
        for (int i = 0; i < props.length; i++) {
            setRow(props[i], 5, PROP, 30, 0, 0, 0, 0, 0, 10, 0);
        }
        setRow(61, 61, SHOW, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    private static void setRow(int t, int anim, int kind, int hp, int attack, int defense, int speed, int reach, int exp,
            int gold, int drop) {
        int row = t * 11;
        TYPES[row + ANIM] = (short) anim;
        TYPES[row + KIND] = (short) kind;
        TYPES[row + HP] = (short) hp;
        TYPES[row + ATTACK] = (short) attack;
        TYPES[row + DEFENSE] = (short) defense;
        TYPES[row + SPEED] = (short) speed;
        TYPES[row + REACH] = (short) reach;
        TYPES[row + EXP] = (short) exp;
        TYPES[row + GOLD] = (short) gold;
        TYPES[row + DROP] = (short) drop;
        TYPES[row + LEVEL] = (short) (1 + t / 8);
    }

    // Actions, the sequence numbers of every actor animation.
    private static final int STAND = 0, WALK = 1, ATTACK1 = 2, ATTACK3 = 4, HURT = 5, BACK_JUMP = 6, SKILL = 7, DASH = 12,
            DASH_ATTACK = 13, DIE = 14, ROAR = 20, SMASH = 23, APPEAR = 33, DOWN = 41;

    private static int nextId;

    public Animation sprite;
    public boolean[] flags = new boolean[4];
    public int frame;
    public int frameIndex;
    public int action;
    public int posX, posY;
    public int direction;
    /** Script requests: an action to start (-1 none) and 1 to restart it even if running. */
    public int state, stateFlag;
    /** Script walk target in pixels, -1 when none. */
    public int[] moveTarget = new int[2];
    public int hp, maxHp, shownHp;
    public int level;
    public int type;
    public int id;
    public int slotIndex;
    public boolean enraged;
    public boolean controllable;
    /** [0] is how many ticks a dash lasts. */
    public int[] frameDelays = new int[1];

    private int kind, attack, defense, speed, reach;
    private int tick;
    /** Plays left of the current action: 0 loops, 1 is the last one. */
    private int repeat;
    private boolean finished;
    private boolean hitDone;
    private int delay;
    private int timer;
    private int invincible;
    private boolean appeared;
    private int homeX, homeY;
    private boolean shield;
    private boolean comboQueued;

    public void init() {
        sprite = null;
        for (int i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
        frame = frameIndex = action = 0;
        posX = posY = direction = 0;
        state = -1;
        stateFlag = 0;
        moveTarget[0] = moveTarget[1] = -1;
        hp = maxHp = shownHp = level = 0;
        type = -1;
        id = ++nextId;
        slotIndex = -1;
        enraged = false;
        controllable = true;
        frameDelays[0] = 8;
        kind = SHOW;
        attack = defense = speed = reach = 0;
        tick = delay = timer = invincible = 0;
        repeat = 0;
        finished = hitDone = appeared = shield = comboQueued = false;
    }

    public void init(short type) {
        init();
        setType(type);
    }

    /**
     * Takes the animation and the stats of the type. Enemies grow with the difficulty chosen for
     * the game (0 to 2).
     */
    public void setType(short type) {
        this.type = type;
        int row = type * 11;
        kind = TYPES[row + KIND];
        setAnimation(TYPES[row + ANIM]);
        int scale = 1 + GameCanvas.gameDifficulty;
        maxHp = hp = shownHp = TYPES[row + HP] * scale;
        if (kind == HERO) {
            maxHp = SkillData.getMaxHp(0);
            hp = shownHp = SkillData.getHp(0);
        }
        attack = TYPES[row + ATTACK] * (scale + 1) / 2;
        defense = TYPES[row + DEFENSE];
        speed = TYPES[row + SPEED];
        reach = TYPES[row + REACH];
        level = TYPES[row + LEVEL];
        setAction(STAND, true);
    }

    private void setAnimation(int animId) {
        sprite = GameState.animations[animId];
        if (!sprite.loaded) {
            sprite.load();
        }
    }

    public void setAction(int action) {
        setAction(action, true);
    }

    /**
     * Starts action; unless force is set, an action already running goes on. Standing, walking
     * and dashing loop; every other action plays once (isDone then turns true).
     */
    public void setAction(int action, boolean force) {
        if (!force && this.action == action && !finished) {
            return;
        }
        start(action, kind != SHOW && (action == STAND || action == WALK || action == DASH) ? 0 : 1, 0);
    }

    /**
     * Starts action from its first frame, after switching to animation animId (the same action
     * layout in another look, such as the hero's equipment tiers); animId 0 keeps the current one.
     */
    public void setAction(int animId, int action) {
        if (animId != 0) {
            setAnimation(animId);
        }
        setAction(action, true);
    }

    /**
     * The full form: animation (0 keeps the current one), force, action, first frame, facing,
     * ticks before standing again (0 keeps the action) and how many times it plays (0 loops).
     */
    public void setAction(int animId, boolean force, int action, int startFrame, boolean flipX, int delay, int plays) {
        if (animId != 0) {
            setAnimation(animId);
        }
        flags[0] = flipX;
        if (force || this.action != action) {
            start(action, plays, startFrame);
        }
        setDelay(delay);
    }

    private void start(int action, int plays, int startFrame) {
        this.action = action;
        repeat = plays;
        frameIndex = startFrame;
        tick = 0;
        finished = false;
        hitDone = false;
        frame = sprite.frameId(action, frameIndex);
    }

    /**
     * The current action lasts delay more ticks, then the object stands again. 0 clears it.
     */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * The current action, or -1 while the object cannot take a new one (hurt, knocked down,
     * jumping back, appearing or dying).
     */
    public int getAction() {
        if (hp <= 0 && kind != SHOW || action == HURT || action == DOWN || action == BACK_JUMP || action == APPEAR
                || action == DIE) {
            return -1;
        }
        return action;
    }

    /**
     * Direction 1 faces left, any other value right (2 and 3, up and down, face right too). With
     * turn false only the value is kept.
     */
    public void setDirection(int dir, boolean turn) {
        direction = dir << 8;
        if (turn) {
            flags[0] = dir == 1;
        }
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    public boolean isDone() {
        return finished;
    }

    /**
     * Back to where the object entered the stage, with full hit points, standing.
     */
    public void reset() {
        posX = homeX;
        posY = homeY;
        hp = shownHp = maxHp;
        enraged = false;
        timer = 0;
        setAction(STAND, true);
    }

    public void update(boolean behave) {
        if (sprite == null) {
            return;
        }
        if (!sprite.loaded) {
            sprite.load();
        }
        if (behave) {
            behave();
        }
        if (!finished && ++tick >= sprite.frameDuration(action, frameIndex)) {
            tick = 0;
            if (frameIndex + 1 < sprite.frameCounts[action]) {
                frameIndex++;
            } else if (repeat != 1) {
                if (repeat > 1) {
                    repeat--;
                }
                frameIndex = 0;
            } else {
                finished = true;
            }
        }
        frame = sprite.frameId(action, frameIndex);
    }

    private void behave() {
        if (!appeared) {
            appeared = true;
            homeX = posX;
            homeY = posY;
            if (kind == BOSS) {
                // Shows the boss intro (GameCanvas.updateBossIntro) and then the boss roars.
                GameState.bossIntroActive = true;
                setAction(ROAR, true);
            } else if (kind == ENEMY) {
                setAction(APPEAR, true);
            }
        }
        if (delay > 0 && --delay == 0) {
            setAction(STAND, true);
        }
        if (state >= 0) {
            setAction(state, stateFlag == 1);
            state = -1;
        }
        // Actions with a speed in the animation data (dash, jump back, knock down) carry the
        // object along its facing.
        int vx = sprite.sequenceVelocities[action << 2];
        int vy = sprite.sequenceVelocities[(action << 2) + 1];
        if ((vx != 0 || vy != 0) && !finished) {
            move(flags[0] ? -vx : vx, vy);
        }
        if (moveTarget[0] >= 0 && hp > 0) {
            walkTo(moveTarget[0], moveTarget[1]);
            return;
        }
        switch (kind) {
            case HERO:
                behaveHero();
                break;
            case ENEMY:
            case BOSS:
                behaveFoe();
                break;
            case PROP:
                if (hp <= 0 && finished) {
                    leave();
                }
                break;
        }
    }

    /**
     * Walks toward (x, y); there the target is cleared and the object stands.
     */
    private void walkTo(int x, int y) {
        int dx = x - (posX >> 8);
        int dy = y - (posY >> 8);
        if (dx == 0 && dy == 0) {
            moveTarget[0] = moveTarget[1] = -1;
            setAction(STAND, false);
            return;
        }
        int step = speed > 0 ? speed : 4;
        if (dx != 0) {
            flags[0] = dx < 0;
        }
        posX += clamp(dx, step) << 8;
        posY += clamp(dy, step) << 8;
        setAction(WALK, false);
    }

    private static int clamp(int value, int limit) {
        return value > limit ? limit : value < -limit ? -limit : value;
    }

    private void move(int dx, int dy) {
        int right = GameState.mapWidth > 0 ? GameState.mapWidth : GameCanvas.screenWidth;
        int x = (posX >> 8) + dx;
        int y = (posY >> 8) + dy;
        x = x < 20 ? 20 : x > right - 20 ? right - 20 : x;
        y = y < GROUND_TOP ? GROUND_TOP : y > GROUND_BOTTOM ? GROUND_BOTTOM : y;
        posX = x << 8;
        posY = y << 8;
    }

    private void behaveHero() {
        hp = SkillData.getHp(0);
        maxHp = SkillData.getMaxHp(0);
        if (invincible > 0) {
            invincible--;
        }
        if (GameState.screenId != 7) {
            return;
        }
        if (hp <= 0) {
            // Dead: once the fall has played, and no revive message holds the game, it is over.
            shield = false;
            if (action != DIE) {
                setAction(DIE, true);
                timer = 0;
            } else if (finished && ++timer > 25 && !GameCanvas.messageVisible) {
                GameCanvas.openExtraScreen();
            }
            return;
        }
        if (action == DIE) {
            setAction(STAND, true);
        }
        if (shield) {
            // The energy shield costs 1 MP every 5 ticks and drops when MP runs out.
            int mp = SkillData.getMp(0);
            if (++timer % 5 == 0) {
                SkillData.setMp(0, --mp < 0 ? 0 : mp);
            }
            if (mp <= 0) {
                shield = false;
            }
        }
        if (!controllable) {
            return;
        }
        if (GameCanvas.isKey0Pressed(true)) {
            shield = !shield && SkillData.getMp(0) > 0;
        }
        switch (action) {
            case HURT:
            case DOWN:
            case BACK_JUMP:
            case APPEAR:
                if (finished) {
                    setAction(STAND, true);
                }
                return;
            case DASH:
                if (GameCanvas.isFireHeld(true)) {
                    setAction(DASH_ATTACK, true);
                }
                return;
            case DASH_ATTACK:
                strikeOnce(reach, 2);
                if (finished) {
                    setAction(STAND, true);
                }
                return;
            case ATTACK1:
            case ATTACK1 + 1:
            case ATTACK3:
                strikeOnce(reach, action - ATTACK1 + 1);
                // Attack again while this swing runs to chain the next one; the opposite
                // direction jumps back out of the fight.
                if (GameCanvas.isFireHeld(true)) {
                    comboQueued = true;
                }
                if (flags[0] ? GameCanvas.isRightHeld(true) : GameCanvas.isLeftHeld(true)) {
                    comboQueued = false;
                    setAction(BACK_JUMP, true);
                    return;
                }
                if (finished) {
                    if (comboQueued) {
                        comboQueued = false;
                        setAction(action == ATTACK3 ? ATTACK1 : action + 1, true);
                    } else {
                        setAction(STAND, true);
                    }
                }
                return;
            case SKILL:
            case SKILL + 1:
            case SKILL + 2:
            case SKILL + 3:
                strikeOnce(reach * 5 / 2, 3);
                if (finished) {
                    setAction(STAND, true);
                }
                return;
        }
        if (GameCanvas.isFireHeld(true)) {
            comboQueued = false;
            setAction(ATTACK1, true);
            return;
        }
        // The skills learned for the '7' and '9' slots (GameCanvas.skillButtons rows 0 and 1).
        for (int slot = 0; slot < 2; slot++) {
            int skill = GameCanvas.skillButtons == null ? -1 : GameCanvas.skillButtons[slot][0];
            if ((slot == 0 ? GameCanvas.isKey7Pressed(true) : GameCanvas.isKey9Pressed(true)) && skill >= 0
                    && SkillData.cast(skill)) {
                setAction(SKILL + (skill & 3), true);
                return;
            }
        }
        int dx = (GameCanvas.isRightHeld(false) ? 1 : 0) - (GameCanvas.isLeftHeld(false) ? 1 : 0);
        int dy = (GameCanvas.isDownHeld(false) ? 1 : 0) - (GameCanvas.isUpHeld(false) ? 1 : 0);
        if (dx != 0) {
            flags[0] = dx < 0;
        }
        if (dx != 0 || dy != 0) {
            move(dx * speed, dy * speed / 2);
            setAction(WALK, false);
        } else {
            setAction(STAND, false);
        }
    }

    /**
     * The first tick an attack shows its second frame, it hits every foe in front within reach.
     * power multiplies the hero's attack; luck is the chance in percent of a double hit.
     */
    private void strikeOnce(int range, int power) {
        if (hitDone || frameIndex < 1) {
            return;
        }
        hitDone = true;
        int damage = SkillData.getAttack(0) * power;
        if (RandomUtil.chance(SkillData.getLuck(0))) {
            damage *= 2;
        }
        boolean hit = false;
        for (int i = 1; i < GameState.sprites.length; i++) {
            BossState foe = GameState.sprites[i];
            if (foe != null && foe.flags[3] && foe.hp > 0 && (foe.kind == ENEMY || foe.kind == BOSS || foe.kind == PROP)
                    && inReach(foe, range)) {
                foe.takeHit(damage - foe.defense, flags[0]);
                hit = true;
            }
        }
        if (hit) {
            GameCanvas.startCombo();
        }
    }

    private boolean inReach(BossState other, int range) {
        int ahead = (other.posX >> 8) - (posX >> 8);
        if (flags[0]) {
            ahead = -ahead;
        }
        int apart = (other.posY >> 8) - (posY >> 8);
        return ahead >= -10 && ahead <= range && apart >= -20 && apart <= 20;
    }

    /**
     * A foe loses damage (at least 1) and flinches, is pushed along leftward or not, and falls at
     * 0. Bosses flinch only now and then.
     */
    private void takeHit(int damage, boolean leftward) {
        hp -= damage < 1 ? 1 : damage;
        if (hp <= 0) {
            hp = 0;
            setAction(DIE, true);
            return;
        }
        if (kind != BOSS || RandomUtil.chance(25)) {
            setAction(HURT, true);
            move(leftward ? -6 : 6, 0);
        }
    }

    private void behaveFoe() {
        if (kind == BOSS) {
            GameCanvas.showBoss(this);
        }
        if (hp <= 0) {
            if (action != DIE) {
                setAction(DIE, true);
            } else if (finished) {
                leave();
            }
            return;
        }
        if (kind == BOSS && !enraged && hp < maxHp / 3) {
            enraged = true;
            speed++;
            setAction(ROAR, true);
        }
        if (timer > 0) {
            timer--;
        }
        switch (action) {
            case ATTACK1:
            case SMASH:
                hitHero(action == SMASH);
                // fall through
            case HURT:
            case ROAR:
            case APPEAR:
                if (finished) {
                    setAction(STAND, true);
                }
                return;
        }
        BossState hero = GameState.sprites[0];
        if (hero.hp <= 0 || !hero.flags[3]) {
            setAction(STAND, false);
            return;
        }
        int dx = (hero.posX >> 8) - (posX >> 8);
        int dy = (hero.posY >> 8) - (posY >> 8);
        flags[0] = dx < 0;
        // Only foes holding one of the GameCanvas target slots close in; the rest keep their
        // distance until a slot frees. Bosses always fight.
        if (kind == ENEMY && slotIndex < 0) {
            GameCanvas.addSlot(indexOf());
        }
        boolean engaged = kind == BOSS || slotIndex >= 0;
        if (engaged && dx <= reach && dx >= -reach && dy <= 12 && dy >= -12 && timer == 0) {
            setAction(enraged && RandomUtil.chance(30) ? SMASH : ATTACK1, true);
            timer = 20 + RandomUtil.nextInt(20);
            return;
        }
        int keep = engaged ? reach * 3 / 4 : 150;
        int stepX = clamp(dx + (dx < 0 ? keep : -keep), speed);
        int stepY = clamp(dy, (speed + 1) / 2);
        if (stepX == 0 && stepY == 0) {
            setAction(STAND, false);
            return;
        }
        move(stepX, stepY);
        setAction(WALK, false);
    }

    /**
     * A foe's attack lands on the hero once, on its second frame, if the hero stands in reach.
     */
    private void hitHero(boolean heavy) {
        if (hitDone || frameIndex < 1) {
            return;
        }
        hitDone = true;
        BossState hero = GameState.sprites[0];
        if (hero.flags[3] && inReach(hero, reach)) {
            hero.hurtHero(heavy ? attack * 2 : attack, heavy);
        }
    }

    /**
     * The hero is hit: the shield turns the blow into MP, otherwise half the defense softens it
     * and the hero flinches, or is knocked down by a heavy blow. A short grace time follows.
     */
    private void hurtHero(int power, boolean heavy) {
        if (invincible > 0 || hp <= 0 || action == BACK_JUMP || action == APPEAR) {
            return;
        }
        if (shield) {
            int mp = SkillData.getMp(0) - (power + 1) / 2;
            if (mp <= 0) {
                mp = 0;
                shield = false;
            }
            SkillData.setMp(0, mp);
            return;
        }
        int damage = power - SkillData.getDefense(0) / 2;
        int left = SkillData.getHp(0) - (damage < 1 ? 1 : damage);
        SkillData.setHp(0, left < 0 ? 0 : left);
        hp = left < 0 ? 0 : left;
        GameCanvas.resetBounce(0);
        invincible = 10;
        if (hp > 0) {
            setAction(heavy ? DOWN : HURT, true);
        } else {
            // The fall starts at once: the revive offer can stop the stage before the next update.
            setAction(DIE, true);
            timer = 0;
        }
    }

    /**
     * A fallen foe or prop leaves the stage: gold and a chance of a healing item fly to the HUD,
     * the type's item and a boss's loot drop, the hero gains its EXP and its target slot is freed.
     */
    private void leave() {
        int row = type * 11;
        int x = (posX >> 8) - GameState.cameraX;
        int y = (posY >> 8) - GameState.cameraY - 40;
        if (TYPES[row + GOLD] > 0) {
            GameCanvas.addDrop(0, TYPES[row + GOLD], x, y);
        }
        if (RandomUtil.chance(kind == PROP ? 50 : 10)) {
            GameCanvas.addDrop(1, 1, x, y - 20);
        }
        if (TYPES[row + DROP] > 0) {
            GameCanvas.addFloatText(x, y, TYPES[row + DROP], 1, 1, 0, 0);
        }
        for (int i = 0; i < LOOT[type].length; i++) {
            GameCanvas.addFloatText(x, y - 40 - 20 * i, LOOT[type][i], 1, 1, 0, 0);
        }
        if (TYPES[row + EXP] > 0) {
            SkillData.addExp(TYPES[row + EXP]);
        }
        if (slotIndex >= 0) {
            GameCanvas.removeSlot(slotIndex);
        }
        flags[3] = false;
    }

    private int indexOf() {
        for (int i = 0; i < GameState.sprites.length; i++) {
            if (GameState.sprites[i] == this) {
                return i;
            }
        }
        return -1;
    }
}
