package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameInfo;
import unnamed.ItemInfo;
import unnamed.SkillData;
import unnamed.TouchWheel;

/** A stage as a player meets it: from a new game into stage 1, moving, fighting, a boss, clearing, losing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
    private static int held;
    private static boolean chained;

    /** Holds one key; a new key press replaces the held one, as on the phone. */
    private static void hold(int key) {
        if (key != held) {
            if (held != 0) {
                cMIDlet.canvas.keyReleased(held);
            }
            held = key;
            if (key != 0) {
                cMIDlet.canvas.keyPressed(key);
            }
        }
    }

    private static BossState hero() {
        return GameState.sprites[0];
    }

    /**
     * One step of a player's fight: answers the stage's prompts (yes to going on, no to saving),
     * walks up to the nearest foe or prop still standing, faces it and strikes; with none left,
     * walks on to the right.
     */
    private static void step() {
        if (GameCanvas.dialogActive || GameState.storyDialogOpen) {
            hold(0);
            Game.press(!GameCanvas.dialogActive ? Game.FIRE
                    : GameCanvas.dialogMessage.indexOf("继续") >= 0 ? Game.LEFT_SOFT : Game.RIGHT_SOFT);
            return;
        }
        BossState foe = null;
        for (int i = 1; i < ObjectPool.propEnd; i++) {
            BossState a = GameState.sprites[i];
            if (a.flags[3] && a.hp > 0 && (foe == null || Math.abs(a.posX - hero().posX) < Math.abs(foe.posX - hero().posX))) {
                foe = a;
            }
        }
        int dx = foe == null ? 100 : (foe.posX - hero().posX) >> 8;
        int dy = foe == null ? 0 : (foe.posY - hero().posY) >> 8;
        if (dy > 10 || dy < -10) {
            hold(dy > 0 ? Game.DOWN : Game.UP);
        } else if (dx > 55 || dx < -55 || dx < 0 != hero().flags[0]) {
            hold(dx > 0 ? Game.RIGHT : Game.LEFT);
        } else {
            hold(0);
            Game.press(Game.FIRE);
            chained |= hero().action == 3;
            return;
        }
        Game.frames(1);
    }

    private static boolean shielded() {
        return ((Boolean) Steps.get(BossState.class, hero(), "shield")).booleanValue();
    }

    private static void fight(Game.Condition until) {
        long end = System.currentTimeMillis() + 50000;
        while (!until.holds() && System.currentTimeMillis() < end) {
            step();
        }
        hold(0);
        Game.waitFor(until, 10);
    }

    @Test
    public void a_animationFileGivesSequencesFramesAndSpeeds() throws Exception {
        // sequence 0: speed (3, -1), frame 1 for 4 ticks, frame 0 for 2; sequence 1: frame 1 for 5;
        // then 2 frame regions
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        out.writeShort(2);
        out.writeInt(3);
        out.writeInt(-1);
        out.writeLong(0);
        out.writeShort(1);
        out.writeByte(4);
        out.writeShort(0);
        out.writeByte(2);
        out.writeShort(1);
        out.write(new byte[16]);
        out.writeShort(1);
        out.writeByte(5);
        out.writeShort(2);
        out.write(new byte[24]);
        byte[] data = bytes.toByteArray();
        Animation anim = new Animation();
        anim.read(new DataInputStream(new ByteArrayInputStream(data)), 7);
        assertTrue(anim.loaded);
        assertEquals(2, anim.frameCounts[0]);
        assertEquals(1, anim.frameCounts[1]);
        assertEquals(3, anim.sequenceVelocities[0]);
        assertEquals(-1, anim.sequenceVelocities[1]);
        assertEquals(0, anim.frameId(0, 1));
        assertEquals(4, anim.frameDuration(0, 0));
        assertEquals(1, anim.frameId(1, 0));
        assertEquals(5, anim.frameDuration(1, 0));
    }

    @Test
    public void b_newGameEntersStageOneWhereKeysAndTheWheelMoveTheHero() {
        Steps.newGame(false);
        assertEquals(101, GameState.sceneId);
        int x = hero().posX;
        hold(Game.RIGHT);
        Game.waitFor(() -> hero().posX > x + (30 << 8) && !hero().flags[0], 5000);
        hold(Game.LEFT);
        Game.waitFor(() -> hero().posX < x && hero().flags[0], 5000);
        hold(0);
        // The first touch sets up the wheel; then a press above its centre walks up.
        Game.tap(320, 100);
        int y = hero().posY;
        cMIDlet.canvas.pointerPressed(TouchWheel.anchorX, TouchWheel.anchorY - 60);
        Game.waitFor(() -> hero().posY < y - (10 << 8), 5000);
        cMIDlet.canvas.pointerReleased(TouchWheel.anchorX, TouchWheel.anchorY - 60);
        // the fire button, drawn 100 px in from the right and 150 up, lights under a press
        cMIDlet.canvas.pointerPressed(640 - 100 + 28, 360 - 150 + 28);
        Game.waitFor(() -> Steps.get(TouchWheel.class, "fireButtonHovered").equals(Boolean.TRUE), 2000);
        cMIDlet.canvas.pointerReleased(640 - 100 + 28, 360 - 150 + 28);
    }

    @Test
    public void c_foesFallToCombosForExpAndGoldWhileTheShieldTakesBlowsOnMp() throws Exception {
        Steps.press('0', () -> shielded());
        int hp = SkillData.getHp(0);
        int mp = SkillData.getMp(0);
        Game.waitFor(() -> SkillData.getMp(0) <= mp - 20, 20000);
        assertEquals(hp, SkillData.getHp(0));
        Steps.press('0', () -> !shielded());
        int exp = SkillData.getExp(0);
        int gold = GameInfo.getGold();
        // Wave 1: two foes of type 1, 6 EXP and 4 gold each
        fight(() -> DialogPanel.foesLeft() == 0);
        assertTrue("a swing chained to the next", chained);
        assertEquals(exp + 12, SkillData.getExp(0));
        Game.waitFor(() -> GameCanvas.drops == null, 10000);
        assertEquals(gold + 8, GameInfo.getGold());
        // The row's first skill, learned as the skill page does, is cast by '7' for its MP once
        // per cooldown.
        Method learn = GameCanvas.class.getDeclaredMethod("learnSkill", int.class);
        learn.setAccessible(true);
        learn.invoke(null, 0);
        int full = SkillData.getMp(0);
        Steps.press('7', () -> hero().action == 10);
        int left = SkillData.getMp(0);
        assertTrue(left < full);
        Game.waitFor(() -> hero().action != 10, 5000);
        Game.press('7');
        assertEquals(left, SkillData.getMp(0));
    }

    @Test
    public void d_aClearedStageOpensTheMapAtTheNextPoint() {
        boolean[] locked = {false};
        fight(() -> {
            locked[0] |= DialogPanel.foesLeft() > 0 && GameState.mapWidth < 1920 && hero().posX >> 8 <= GameState.mapWidth - 20;
            return GameState.screenId != 7;
        });
        assertTrue("a wave holds the way on", locked[0]);
        // the banner shows, then the map (scene 1) loads with the next point selected
        assertEquals(13, GameState.screenId);
        assertEquals(1, GameState.sceneId);
        assertEquals(1, GameCanvas.selectedPoint);
    }

    @Test
    public void e_theMapLeadsOnToABossWithIntroAndBarWhoseFallRaisesTheLevel() {
        // On to the map's next point, stage 3
        Game.waitScreen(19, 30000);
        Steps.press(Game.RIGHT, () -> GameCanvas.selectedPoint == 2);
        Steps.press(Game.FIRE, Steps.screen(2));
        Game.waitScreen(7, 30000);
        assertEquals(103, GameState.sceneId);
        Steps.skipStory();
        // Straight to the stage's last wave, the boss at x 1600
        World.clearObjects();
        World.wavesSpawned = GameState.waveTable.length - 1;
        GameState.mapWidth = 1920;
        hero().posX = 1560 << 8;
        hold(Game.RIGHT);
        Game.waitFor(() -> GameState.bossIntroActive, 10000);
        hold(0);
        BossState boss = GameState.sprites[ObjectPool.enemyStart];
        assertEquals(9, boss.type);
        int x = boss.posX;
        Game.frames(2);
        assertEquals("the scene holds still under the intro", x, boss.posX);
        Game.waitFor(() -> !GameState.bossIntroActive, 10000);
        fight(() -> boss.hp < boss.maxHp);
        BossState bar = (BossState) Steps.get(GameCanvas.class, "activeMonster");
        assertEquals(9, bar.type);
        Game.waitFor(() -> bar.hp == boss.hp, 1000);
        int level = SkillData.getLevel(0);
        int exp = SkillData.getExp(0) + 190;
        int potions = Steps.count(3);
        boss.hp = 1;
        fight(() -> !boss.flags[3]);
        assertEquals(level + 1, SkillData.getLevel(0));
        assertEquals(exp - 100 * level, SkillData.getExp(0));
        assertEquals(SkillData.getMaxHp(0), SkillData.getHp(0));
        // its enchant material, HP potions and red gems (TextTable.getTips) drop into the bag
        Game.waitFor(() -> Steps.count(49) > 0 && Steps.count(3) > potions && Steps.count(52) + Steps.count(53) > 0, 10000);
    }

    @Test
    public void ea_theBossesRedGemInlaidInTheWeaponRaisesTheAttackOnTheAttributesPage() {
        Game.waitScreen(19, 30000);
        int attack = SkillData.getAttack(0);
        Steps.page(3);
        // the grid's cell frames show past the scroll bar's clip
        Game.waitFor(() -> StoryTest.pixel(220, 65) == 0xe4cac0, 5000);
        Steps.inlayIntoFirstSocket();
        Steps.press(Game.FIRE, Steps.is("activePanel", 9));
        int gem = SkillData.socketGems[0][0][0];
        assertTrue("a red gem: " + gem, gem == 52 || gem == 53);
        Steps.press(Game.RIGHT_SOFT, Steps.screen(19));
        Steps.page(4);
        assertEquals(attack + ItemInfo.requirements(gem)[5], SkillData.getAttack(0));
        Steps.press(Game.RIGHT_SOFT, Steps.screen(19));
    }

    @Test
    public void f_heroFelledByFoesIsOfferedARevivalThenTheGameIsLost() {
        Game.waitScreen(19, 30000);
        Steps.stage(110);
        Game.waitFor(HudPanel::isActive, 40000);
        assertEquals(0, SkillData.getHp(0));
        Steps.press(Game.LEFT_SOFT, Steps.screen(25));
        assertEquals(0, SkillData.getHp(0));
    }
}
