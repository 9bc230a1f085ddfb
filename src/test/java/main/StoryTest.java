package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.SkillData;

/** The first scene of a new game as a player meets it: loading, story dialogs, a prompt, popups. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /** The pixel on the phone's screen, as the loop last painted it. */
    static int pixel(int x, int y) {
        final int[] rgb = {0};
        Steps.serially(() -> rgb[0] = MenuPagesTest.screen().getRGB(x, y) & 0xffffff);
        return rgb[0];
    }

    /** Presses FIRE until the story dialog shows its next line or closes. */
    static void nextLine() {
        Object line = Steps.get(GameCanvas.class, "dialogLine");
        Steps.press(Game.FIRE, () -> !GameState.storyDialogOpen || !line.equals(Steps.get(GameCanvas.class, "dialogLine")));
    }

    @Test
    public void a_loadingShowsTipBoxThenFadesIn() {
        Steps.newGamePrompt(false);
        final Object tipShown = Steps.get(GameCanvas.class, cMIDlet.game, "tipIndex");
        Steps.press(Game.FIRE, Steps.screen(2));
        // the tip is drawn once as loading starts (the next tip is picked then): hold the frame loop to look at it
        Game.waitFor(() -> !tipShown.equals(Steps.get(GameCanvas.class, cMIDlet.game, "tipIndex")), 10000);
        GameState.suspended = true;
        Game.frames(2);
        boolean tip = false;
        // the tip box spans the screen's width, in its green fill
        for (int y = 100; y < 260 && !tip; y += 4) {
            tip = pixel(3, y) == 0x509160 && pixel(636, y) == 0x509160;
        }
        GameState.suspended = false;
        assertTrue("tip box", tip);
        Vector fade = new Vector();
        while (GameState.screenId == 2) {
            Integer sky = new Integer(pixel(320, 60) >> 8 & 255);
            if (!fade.contains(sky)) {
                fade.addElement(sky);
            }
        }
        // black, then ever brighter steps up to the stage itself
        assertTrue(fade.toString(), fade.size() >= 4);
        for (int i = 1; i < fade.size(); i++) {
            assertTrue(fade.toString(), ((Integer) fade.elementAt(i)).intValue() > ((Integer) fade.elementAt(i - 1)).intValue());
        }
        Game.waitScreen(7, 5000);
    }

    @Test
    public void b_storyDialogWithPortraitsPagesThroughAndCloses() {
        // the scene's entry event opens dialog 1: three lines, each with a speaker's portrait
        Game.waitFor(() -> GameState.storyDialogOpen, 10000);
        assertEquals(new Integer(1), Steps.get(GameCanvas.class, "dialogIndex"));
        for (int line = 0; line < 3; line++) {
            assertEquals(new Integer(line), Steps.get(GameCanvas.class, "dialogLine"));
            Game.frames(2);
            assertEquals(Boolean.TRUE, Steps.get(GameCanvas.class, cMIDlet.game, "isBubbleReady"));
            nextLine();
        }
        assertEquals(false, GameState.storyDialogOpen);
        Game.frames(3);
        assertEquals(null, SceneScript.active);
    }

    @Test
    public void c_yesNoPromptOfALevelDataRowFiresItsTrigger() {
        cMIDlet.canvas.keyPressed(Game.RIGHT);
        Game.waitFor(() -> GameCanvas.dialogActive, 20000);
        cMIDlet.canvas.keyReleased(Game.RIGHT);
        assertEquals("前方妖气冲天，是否继续深入？", GameCanvas.dialogMessage);
        Steps.press(Game.LEFT_SOFT, () -> !GameCanvas.dialogActive);
        // yes: the row is answered for good and its event 1 opens dialog 2
        assertEquals(99, GameState.levelData[0][7]);
        Game.frames(3);
        assertEquals(new Integer(2), Steps.get(GameCanvas.class, "dialogIndex"));
        while (GameState.storyDialogOpen) {
            nextLine();
        }
    }

    @Test
    public void d_popupsAndFloatingNumbersRiseAndVanish() {
        // event 1 gave a potion: its name rises from the player and flies to the inventory
        Vector items = (Vector) Steps.get(GameCanvas.class, "floatTexts");
        assertEquals(1, items.size());
        GameCanvas.FloatText item = (GameCanvas.FloatText) items.elementAt(0);
        int start = (GameState.sprites[0].getY() >> 8) - GameState.cameraY - 40;
        Game.waitFor(() -> item.y < start, 5000);
        Game.waitFor(Steps.is("hpPotionCount", 1), 10000);
        assertTrue(items.isEmpty());
        // drinking it: a toast rises from the bottom and the healing number from the player
        Vector numbers = (Vector) Steps.get(BattleScreen.class, GameCanvas.hitNumbers, "numbers");
        int[][] slots = (int[][]) Steps.get(GameCanvas.class, "popupSlots");
        // low enough that a foe's blow in the same frame can't cancel the healing out
        SkillData.setHp(0, SkillData.getMaxHp(0) * 3 / 5);
        Steps.press('*', () -> slots[0][0] == 1);
        int[][] heal = {null};
        Game.waitFor(() -> {
            for (int i = 0; i < numbers.size(); i++) {
                heal[0] = ((int[]) numbers.elementAt(i))[3] == 2 ? (int[]) numbers.elementAt(i) : heal[0];
            }
            return heal[0] != null;
        }, 10000);
        int y0 = heal[0][1];
        int toast = slots[0][1];
        Game.frames(2);
        assertTrue(slots[0][1] < toast);
        assertTrue(heal[0][1] < y0);
        Game.waitFor(() -> slots[0][0] == 0, 10000);
        assertTrue(!numbers.contains(heal[0]));
    }
}
