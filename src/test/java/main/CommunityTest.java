package main;

import static org.junit.Assert.assertEquals;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.SkillData;

/** Score upload from the system page and the ranking list, on the community stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommunityTest {
    private static final int SUCCESS = 3, BELOW_BEST = 8;
    private static int first, best;

    private static int state() {
        return ((Integer) Steps.get(ScoreUploadScreen.class, "state")).intValue();
    }

    /** "积分上传" on the system page, "免费上传", and back to the page; returns how the panel ended. */
    private static int upload() {
        Steps.systemRow(3);
        Steps.press(Game.FIRE, () -> ScoreUploadScreen.visible);
        Steps.press(Game.LEFT_SOFT, () -> state() == SUCCESS || state() == BELOW_BEST);
        int end = state();
        // every reply came at once, so the timeout has nothing left to fail
        for (int tick = 0; tick < 200; tick++) {
            ((ScoreUploadScreen) Steps.get(GameCanvas.class, "scoreUploadScreen")).checkTimeout();
        }
        assertEquals(end, state());
        Steps.press(Game.RIGHT_SOFT, () -> !ScoreUploadScreen.visible);
        return end;
    }

    @Test
    public void a_uploadStoresTheScoreAndALowerOneIsBelowTheBest() {
        Steps.newGame(false);
        first = SkillData.getScore();
        assertEquals(SUCCESS, upload());
        SkillData.upgrade(0, 2);
        best = SkillData.getScore();
        assertEquals(SUCCESS, upload());
        SkillData.upgrade(0, -2);
        assertEquals(BELOW_BEST, upload());
    }

    @Test
    public void b_rankingListShowsTheStoredScoresBestFirst() {
        Steps.systemRow(2);
        Steps.press(Game.FIRE, Steps.screen(24));
        String[][] rows = (String[][]) Steps.get(ScoreUploadScreen.class, Steps.get(GameCanvas.class, "scoreUploadScreen"), "rankings");
        assertEquals(2, rows.length);
        assertEquals(String.valueOf(best), rows[0][0]);
        assertEquals(String.valueOf(first), rows[1][0]);
        assertEquals("本机玩家", rows[1][1]);
        // the second row has its rule, below the first row's
        int rowHeight = unnamed.TextUtil.lineHeight() + 2;
        int[] px = MenuPagesTest.frame();
        assertEquals(14109, px[(34 + 2 * rowHeight) * 640 + 320] & 0xffffff);
    }

    @Test
    public void c_backFromTheListAndNoToQuittingLeadToThePauseMenuWhoseRowsAnswerTaps() {
        Steps.press(Game.RIGHT_SOFT, Steps.screen(5));
        GameState.platform = 4;
        MenuPagesTest.choose(6, 28);
        Steps.press(Game.RIGHT_SOFT, Steps.screen(9));
        GameState.platform = 2;
        // rows of the 176x220 panel, 声音 third from the end
        int rows = GameState.pendingNetwork ? 6 : 5;
        int y = 70 + 220 / (rows + 2) * (rows - 2) + 10;
        boolean sound = GameState.soundEnabled;
        // a tap the wheel takes after the menu has looked is lost, as on the phone
        for (int i = 0; i < 5 && GameState.menuIndex != 3; i++) {
            Game.tap(320, y);
        }
        assertEquals(3, GameState.menuIndex);
        for (int i = 0; i < 5 && GameState.soundEnabled == sound; i++) {
            Game.tap(320, y);
        }
        assertEquals(!sound, GameState.soundEnabled);
    }
}
