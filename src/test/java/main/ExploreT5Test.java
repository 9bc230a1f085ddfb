package main;

import org.junit.Test;
import unnamed.*;

public class ExploreT5Test {
    static void st(String s) {
        System.out.println("T5 " + s + " screen=" + GameState.screenId + " mode=" + f("cooldown") + " phase=" + f("menuPhase") + " tick=" + f("attackTick") + " dropTimer=" + f("dropTimer") + " activePanel=" + f("activePanel") + " lc=" + GameState.levelComplete + " gold=" + GameInfo.getGold() + " ctr=" + java.util.Arrays.toString(GameCanvas.counters) + " eq=" + SkillData.equipment[0][1]);
    }
    static Object f(String n) {
        try { java.lang.reflect.Field x = GameCanvas.class.getDeclaredField(n); x.setAccessible(true); return x.get(null); } catch (Exception e) { return e.toString(); }
    }
    static void p(int k, String s, Game.Condition c) { try { Steps.press(k, c); } catch (Throwable t) { System.out.println("T5 FAIL " + s); } st(s); }
    static Game.Condition is(String n, int v) { return Steps.is(GameCanvas.class, n, new Integer(v)); }
    @Test
    public void walk() {
        Steps.newGame(false);
        st("in game");
        p(Game.RIGHT_SOFT, "rsoft", Steps.screen(17));
        p(Game.FIRE, "fire skills", is("cooldown", 1));
        p(Game.FIRE, "fire learn", is("activePanel", 4));
        p(Game.LEFT_SOFT, "yes", is("activePanel", 5));
        p(Game.FIRE, "dismiss", is("activePanel", 0));
        GameInfo.addGold(1000);
        cMIDlet.canvas.keyPressed(Game.FIRE);
        for (int i = 0; i < 10; i++) { System.out.println("T5 f" + i + " mc=" + GameState.menuCursor + " ms=" + GameState.menuScore + " ap=" + f("activePanel") + " fade=" + ImageDrawer.isFadeDone(-1) + " cut=" + SceneScript.cutsceneActor+ " kh=" + GameState.keyHeld); Game.sleep(40); }
        cMIDlet.canvas.keyReleased(Game.FIRE);
        Game.frames(3);
        p(Game.FIRE, "fire learn2", is("activePanel", 4));
        p(Game.LEFT_SOFT, "yes2", is("activePanel", 0));
        p(Game.RIGHT_SOFT, "back", is("cooldown", 0));
        GameCanvas.flags3[2] = true; GameCanvas.flags3[3] = true;
        p(Game.DOWN, "down", is("attackTick", 1));
        p(Game.FIRE, "fire equip", is("cooldown", 2));
        p(Game.FIRE, "pick item", is("dropTimer", 1));
        p(Game.FIRE, "pick enhance", is("dropTimer", 2));
        p(Game.LEFT_SOFT, "confirm ls", is("dropTimer", 4));
        p(Game.FIRE, "ok", is("dropTimer", 0));
    }
}
