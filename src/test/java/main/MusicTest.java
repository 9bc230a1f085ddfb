/*
 * Checks that soundPlayer follows the sound setting and the pause, with SilentSynth standing in so
 * that the MIDI player runs without an audio device. playing turns the expected state into a
 * condition for Steps.press and Game.waitFor. Test b relies on the game test a started, which the
 * name order guarantees.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The music follows the sound setting and the pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
    private static Game.Condition playing(final boolean on) {
        return () -> GameCanvas.soundPlayer.isPlaying() == on;
    }

    @Test
    public void a_soundSettingStartsAndStopsTheMusic() {
        // use is called before Game.start, so the system properties are in place when the game
        // first opens its synthesizer.
        SilentSynth.use();
        Game.start();
        Game.waitScreen(8, 20000);
        Steps.press(Game.LEFT_SOFT, Steps.screen(6));
        Game.waitScreen(5, 30000);
        assertTrue(GameCanvas.soundPlayer.isPlaying());
        assertEquals("menu.mid", GameCanvas.soundPlayer.currentFile);
        Steps.press(Game.DOWN, Steps.is(GameState.class, "menuIndex", 3));
        Steps.press(Game.FIRE, Steps.screen(11));
        // On the settings page FIRE toggles the sound: the first press stops the music and the
        // second restarts it.
        Steps.press(Game.FIRE, playing(false));
        Steps.press(Game.FIRE, playing(true));
    }

    @Test
    public void b_pauseStopsTheMusicAndTheFirstKeyResumesIt() {
        // hideNotify pauses and stops the music; after showNotify, it is the next key that resumes
        // it.
        cMIDlet.canvas.hideNotify();
        assertTrue(GameState.paused);
        Game.waitFor(playing(false), 1000);
        cMIDlet.canvas.showNotify();
        Steps.press(Game.FIRE, playing(true));
        // the key only resumed: the setting it would have changed is as it was
        assertTrue(GameState.soundEnabled);
    }
}
