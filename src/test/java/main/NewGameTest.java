/*
 * Takes a new game through the class picker and the difficulty dialog, then finishes the last
 * stage and checks that the difficulty it unlocks survives a reload. notice waits for noticeOpen
 * to reach a given state. Test b plays on in the stage that test a entered.
 */
package main;

import static main.Steps.is;
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game's class picker and difficulty choice, and the difficulty that finishing the game opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    private static Game.Condition notice(final boolean open) {
        return () -> GameCanvas.noticeOpen == open;
    }

    @Test
    public void a_newGamePicksAClassThenADifficulty() {
        Steps.newGamePrompt(false);
        Steps.press(Game.FIRE, Steps.screen(26));
        // the two other classes are locked
        for (int level = 1; level <= 2; level++) {
            // For classes 1 and 2, FIRE opens a notice and the next FIRE closes it, leaving the
            // screen at 26.
            Steps.press(Game.RIGHT, is("heroClass", level));
            Steps.press(Game.FIRE, notice(true));
            Steps.press(Game.FIRE, notice(false));
            assertEquals(26, GameState.screenId);
        }
        Steps.press(Game.RIGHT, is("heroClass", 0));
        Steps.press(Game.RIGHT_SOFT, Steps.screen(18));
        assertEquals(0, GameCanvas.slotMenuStep);
        Steps.press(Game.FIRE, is("slotMenuStep", 6));
        Steps.press(Game.FIRE, Steps.screen(26));
        // with 地狱 open, it is the second choice
        GameCanvas.unlockedDifficulty = 1;
        Steps.press(Game.FIRE, is("slotMenuStep", 8));
        Steps.press(Game.RIGHT, () -> ((Integer) Steps.get(DialogBox.class, GameCanvas.dialog, "selectedButton")) == 1);
        Steps.press(Game.FIRE, Steps.screen(2));
        Game.waitScreen(7, 30000);
        assertEquals(101, GameState.sceneId);
        assertEquals(1, GameCanvas.gameDifficulty);
    }

    @Test
    public void b_finishingTheLastStageOpensTheNextDifficultyAndReturnsToTheMenu() {
        Steps.skipStory();
        Steps.stage(110);
        World.clearObjects();
        // Clearing the objects and marking every wave as spawned ends stage 110, which leads back
        // to screen 5.
        World.wavesSpawned = GameState.waveTable.length;
        Game.waitScreen(5, 30000);
        assertEquals(2, GameCanvas.unlockedDifficulty);
        // clearData followed by loadData reads the value back from storage, so 2 must have been
        // saved there.
        Settings.clearData();
        Settings.loadData();
        assertEquals(2, GameCanvas.unlockedDifficulty);
        // the menu runs on
        Steps.press(Game.FIRE, Steps.screen(18));
    }
}
