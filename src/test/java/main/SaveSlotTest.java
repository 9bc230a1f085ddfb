package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.SkillData;

/** Saving at a save point, the slot list, continuing, overwriting and deleting a save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveSlotTest {
    /** Walks into the stage's save point before the boss, says yes, and gets the slot screen. */
    private static void savePoint(int scene) {
        Steps.stage(scene);
        GameState.sprites[0].posX = 1500 << 8;
        Steps.press(Game.FIRE, Steps.screen(29));
    }

    /** Leaves the slot screen and closes its "存档成功！". */
    private static void backToStage() {
        Steps.press(Game.RIGHT_SOFT, Steps.screen(7));
        assertTrue(GameCanvas.saveSuccessPending);
        Steps.press(Game.FIRE, () -> !GameCanvas.saveSuccessPending);
    }

    /** Back to the main menu through the system page, then "开始游戏". */
    private static void slotList() {
        Steps.systemRow(6);
        Steps.press(Game.FIRE, Steps.screen(23));
        Game.press(Game.LEFT_SOFT);
        Game.waitScreen(5, 30000);
        Steps.press(Game.FIRE, Steps.screen(18));
    }

    private static void levelUp() {
        SkillData.addExp(SkillData.getMaxExp());
    }

    @Test
    public void a_savePointSavesAndTheSlotListShowsItAfterARestart() {
        Steps.newGame(false);
        levelUp();
        savePoint(103);
        backToStage();
        // A restarted MIDlet knows only what its record stores hold.
        Settings.slotUsed = new boolean[3];
        Settings.slotLevels = new int[3][1];
        slotList();
        assertTrue(Settings.slotUsed[0]);
        assertEquals(2, Settings.slotLevels[0][0]);
        assertFalse(Settings.slotUsed[1]);
    }

    @Test
    public void b_continueLoadsTheRunWhereItWasSaved() {
        levelUp();
        GameState.sceneId = 101;
        Steps.press(Game.FIRE, Steps.is("slotMenuStep", 5));
        Steps.press(Game.FIRE, Steps.is("slotMenuStep", 2));
        Steps.press(Game.FIRE, Steps.screen(2));
        Game.waitScreen(7, 30000);
        assertEquals(103, GameState.sceneId);
        assertEquals(1500, World.posX);
        assertEquals(2, SkillData.getLevel(0));
        assertEquals(0, Steps.get(GameCanvas.class, "menuPhase"));
    }

    @Test
    public void c_aLaterSavePointOverwritesTheSlot() {
        levelUp();
        savePoint(104);
        Steps.press(Game.FIRE, () -> Settings.slotLevels[0][0] == 3);
        backToStage();
    }

    @Test
    public void d_deleteEmptiesTheSlot() {
        slotList();
        Steps.press(Game.FIRE, Steps.is("slotMenuStep", 5));
        // a tap on 删除's right half selects it, and a second one chooses it
        Game.tap(440, 200);
        Game.tap(440, 200);
        Game.waitFor(Steps.is("slotMenuStep", 3), 2000);
        Steps.press(Game.FIRE, Steps.is("slotMenuStep", 0));
        assertFalse(Settings.slotUsed[0]);
        assertFalse(Settings.checkSlot(0));
    }

    @Test
    public void e_playTimeIsSavedAndGoesOnFromALoadedSave() throws Exception {
        java.lang.reflect.Field start = Settings.class.getDeclaredField("playStart");
        start.setAccessible(true);
        start.set(null, new Long(System.currentTimeMillis() - 125 * 60000L));
        Settings.saveSlot(2);
        Settings.slotUsed[2] = false;
        assertTrue(Settings.checkSlot(2));
        assertEquals(2, Settings.slotHours[2]);
        assertEquals(5, Settings.slotMinutes[2]);
        assertEquals(SkillData.getScore(), Settings.slotScores[2]);
        Settings.reset(false);
        Settings.loadSlot(2);
        Settings.saveSlot(1);
        assertEquals(125, Settings.slotHours[1] * 60 + Settings.slotMinutes[1]);
    }
}
