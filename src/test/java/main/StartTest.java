/*
 * Boots the game, refuses sound at the prompt with the right soft key, and checks that the main
 * menu opens with sound off.
 */
package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughSoundPromptToMainMenu() {
        Game.start();
        Game.waitScreen(8, 20000);
        Steps.press(Game.RIGHT_SOFT, Steps.screen(6));
        Game.waitScreen(5, 30000);
        assertEquals(false, GameState.soundEnabled);
    }
}
