/*
 * Checks scene-script rules on test scene 9001, set up by hand with the game's loop suspended, so
 * only explicit SceneScript.update calls move it. stand places the one player sprite at pixel
 * coordinates, stored shifted left by 8, and runs a single update. The prompt and walk-in tests
 * share that sprite and the loaded levelData. A third test reads every script file and checks each
 * dialog it starts.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ImageLoader;
import unnamed.QuestManager;

/** The rules of scene scripts: levelData rows, their prompts and walk-in events, the dialog data. */
public class SceneScriptTest {
    /** The emulator gives the game its fonts; its frame loop is then held, and the test plays scene 9001. */
    @BeforeClass
    public static void scene() {
        Game.start();
        Game.waitScreen(8, 20000);
        // After the fonts are loaded, suspended holds the frame loop, and screen and scene are
        // then set directly.
        GameState.suspended = true;
        Game.frames(3);
        GameState.screenId = 7;
        GameState.sceneId = 9001;
        // The single sprite is the player at index 0, the one that stand moves.
        GameState.sprites = new BossState[] {new BossState()};
        SceneScript.loadEvents(9001);
        SceneScript.loadTriggers(9001);
        SceneScript.initEvents(9001);
    }

    static void stand(int x, int y) {
        GameState.sprites[0].posX = x << 8;
        GameState.sprites[0].posY = y << 8;
        SceneScript.update();
    }

    @Test
    public void promptRowAsksUntilAnsweredAndStaysAnsweredThroughRevisitSaveAndNewGame() throws Exception {
        // Row 0 as loaded, with field 7 at 0 until the prompt is answered.
        assertArrayEquals(new short[] {100, 50, 1, -1, 40, 30, 0, 0}, GameState.levelData[0]);
        assertEquals(-1, GameState.levelData[1][6]);
        stand(110, 60);
        assertEquals(true, GameCanvas.dialogActive);
        assertEquals("要进去吗？", GameCanvas.dialogMessage);
        assertEquals(0, GameCanvas.pendingTriggerRow);
        // answered as screen 7 does it: the row is marked and the prompt closes
        GameState.levelData[0][7] = 99;
        GameCanvas.dialogActive = false;
        stand(112, 60);
        assertEquals(false, GameCanvas.dialogActive);
        // Reloading the triggers keeps field 7 at 99. A QuestManager save written before
        // reset(true), which brings it back to 0, restores 99 once read back.
        SceneScript.loadTriggers(9001);
        assertEquals(99, GameState.levelData[0][7]);
        ByteArrayOutputStream save = new ByteArrayOutputStream();
        QuestManager.writeTo(new DataOutputStream(save));
        Settings.reset(true);
        SceneScript.loadTriggers(9001);
        assertEquals(0, GameState.levelData[0][7]);
        QuestManager.readFrom(new DataInputStream(new ByteArrayInputStream(save.toByteArray())));
        SceneScript.loadTriggers(9001);
        assertEquals(99, GameState.levelData[0][7]);
    }

    @Test
    public void walkInRowFiresItsEventOncePerEntry() {
        BossState player = GameState.sprites[0];
        // Entering the area sets player.state to 7. A move inside it does not fire again, while
        // leaving to x 500 and coming back does.
        stand(310, 60);
        assertEquals(7, player.state);
        player.state = 0;
        stand(320, 70);
        assertEquals(0, player.state);
        stand(500, 60);
        stand(310, 60);
        assertEquals(7, player.state);
    }

    @Test
    public void everyDialogAScriptStartsHasLinesOfASpeaker() {
        // The path is relative to the working directory, so the test must run from the project
        // root.
        File[] scripts = new File("src/main/resources/script").listFiles();
        int dialogs = 0;
        for (int s = 0; s < scripts.length; s++) {
            String[] lines = ImageLoader.loadLines("/script/" + scripts[s].getName());
            for (int i = 0; i < lines.length; i++) {
                if (!lines[i].startsWith("dialog ")) {
                    continue;
                }
                dialogs++;
                // substring(7) removes "dialog " to leave the dialog's name, which is looked up as
                // /dalog_data/<name>.t.
                String[] spoken = ImageLoader.loadLines("/dalog_data/" + lines[i].substring(7).trim() + ".t");
                assertTrue(lines[i], spoken != null && spoken.length > 0);
                for (int k = 0; k < spoken.length; k++) {
                    String line = spoken[k];
                    // Each line needs a full-width colon with a speaker before it and text after
                    // it. A '<' after the colon must open a number closed by '>', or parseInt
                    // throws and the test fails.
                    int colon = line.indexOf('：');
                    assertTrue(line, colon > 0 && colon < line.length() - 1);
                    if (line.indexOf('<') > colon) {
                        Integer.parseInt(line.substring(line.indexOf('<') + 1, line.indexOf('>')));
                    }
                }
            }
        }
        assertTrue(dialogs > 0);
    }
}
