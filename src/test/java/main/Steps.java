package main;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;

import unnamed.GameInfo;

/** Test helper: the player's steps that the save, music, community and billing tests share. */
final class Steps {
    private Steps() {
    }

    static Object get(Class owner, String name) {
        return get(owner, null, name);
    }

    /** A field of the given object, or a static one when of is null, whatever its access. */
    static Object get(Class owner, Object of, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(of);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Game.Condition screen(final int id) {
        return () -> GameState.screenId == id;
    }

    static Game.Condition is(final Class owner, final String name, final int value) {
        return () -> ((Integer) get(owner, name)).intValue() == value;
    }

    /** The GameCanvas field holds the value. */
    static Game.Condition is(final String name, final int value) {
        return is(GameCanvas.class, name, value);
    }

    /** Presses the key until the condition holds: a press on a frame that reads no keys is lost. */
    static void press(int key, Game.Condition condition) {
        for (int i = 0; i < 12 && !condition.holds(); i++) {
            Game.press(key);
            for (int wait = 0; wait < 8 && !condition.holds(); wait++) {
                Game.frames(1);
            }
        }
        Game.waitFor(condition, 10);
    }

    /** From the start or the main menu through slot 0, the first class and 普通 into the first stage. */
    static void newGame(boolean sound) {
        newGamePrompt(sound);
        press(Game.FIRE, screen(26));
        press(Game.FIRE, is("slotMenuStep", 8));
        press(Game.FIRE, screen(2));
        Game.waitScreen(7, 30000);
        skipStory();
    }

    /** From the start or the main menu to slot 0's "开始新的游戏？". */
    static void newGamePrompt(boolean sound) {
        Game.start();
        if (GameState.screenId != 5) {
            Game.waitScreen(8, 20000);
            press(sound ? Game.LEFT_SOFT : Game.RIGHT_SOFT, screen(6));
            Game.waitScreen(5, 30000);
        }
        press(Game.FIRE, screen(18));
        press(Game.FIRE, is("slotMenuStep", 6));
    }

    /** Pages through the story dialog a scene may open as it starts. */
    static void skipStory() {
        Game.frames(25);
        while (GameState.storyDialogOpen) {
            Game.press(Game.FIRE);
        }
    }

    /** Runs between two frames, on the game's event thread. */
    static void serially(Runnable r) {
        final boolean[] done = {false};
        Display.getDisplay(cMIDlet.midlet).callSerially(() -> {
            r.run();
            done[0] = true;
        });
        Game.waitFor(() -> done[0], 3000);
    }

    /** Loads a stage as its scene command does, between two frames so that none sees half of it. */
    static void stage(int scene) {
        serially(() -> {
            GameState.sceneId = scene;
            GameState.screenId = 2;
        });
        Game.waitScreen(7, 30000);
        skipStory();
    }

    /** Opens the system page of the in-game menu and puts its cursor on the row. */
    static void systemRow(int row) {
        if (GameState.screenId == 7) {
            press(Game.RIGHT_SOFT, screen(17));
            press(Game.UP, is("menuTabCursor", 4));
            press(Game.FIRE, is("panelMode", 5));
        }
        press(Game.UP, is("systemMenuCursor", row));
    }

    /** Opens page n of the in-game menu (1 skills, 2 equipment, 3 gems, 4 attributes, 6 enchant). */
    static void page(int n) {
        press(Game.RIGHT_SOFT, screen(17));
        press(Game.DOWN, is("menuTabCursor", n - 1));
        press(Game.FIRE, is("panelMode", n));
    }

    /** On the gem page: 镶嵌 for the gem under the cursor, up to the weapon's first socket (panel 4). */
    static void inlayIntoFirstSocket() {
        press(Game.FIRE, is("activePanel", 1));
        press(Game.FIRE, is("activePanel", 3));
        press(Game.FIRE, is("activePanel", 4));
    }

    /** How many of the item the bag holds. */
    static int count(int id) {
        int n = 0;
        for (int slot = 0; slot < GameInfo.getCount(); slot++) {
            n += GameInfo.getItemId(slot) == id ? GameInfo.getItemCount(slot) : 0;
        }
        return n;
    }
}
