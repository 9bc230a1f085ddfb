package main;

import org.junit.Test;
import unnamed.*;

public class ExploreT5Test {
    static void st(String s) {
        System.out.println("T5 " + s + " screen=" + GameState.screenId + " cooldown=" + f("cooldown") + " dropTimer=" + f("dropTimer") + " activePanel=" + f("activePanel") + " dlg=" + GameCanvas.dialogActive + " lc=" + GameState.levelComplete + " bf=" + GameCanvas.battleFlag + " msg=" + GameCanvas.messageVisible + " gold=" + GameInfo.getGold());
    }
    static Object f(String n) {
        try { java.lang.reflect.Field x = GameCanvas.class.getDeclaredField(n); x.setAccessible(true); return x.get(null); } catch (Exception e) { return e.toString(); }
    }
    @Test
    public void walk() {
        Game.start();
        Game.waitScreen(8, 20000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(5, 30000);
        Game.frames(5);
        Game.press(Game.FIRE);
        for (int i = 0; i < 60; i++) {
            st("i=" + i);
            if (GameState.screenId == 7 || GameState.screenId == 19) break;
            Game.press(Game.FIRE);
            Game.frames(5);
        }
        for (int i = 0; i < 30; i++) {
            st("j=" + i);
            if (GameState.screenId == 7 && !GameCanvas.dialogActive && !GameCanvas.battleFlag && !SceneManager.active && !GameState.levelComplete) break;
            Game.press(Game.FIRE);
            Game.frames(10);
        }
        Game.press(Game.RIGHT_SOFT);
        Game.frames(10);
        st("after rsoft");
    }
}
