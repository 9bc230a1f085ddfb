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
    static Game.Condition is(String n, int v) { return Steps.is(GameCanvas.class, n, v); }
    @Test
    public void walk() {
        Steps.newGame(false);
        st("in game");
        p(Game.RIGHT_SOFT, "rsoft", Steps.screen(17));
        p(Game.FIRE, "fire skills", is("cooldown", 1));
        p(Game.FIRE, "fire learn", is("activePanel", 4));
        p(Game.LEFT_SOFT, "yes", is("activePanel", 5));
        p(Game.FIRE, "dismiss", is("activePanel", 0));
        p(Game.RIGHT_SOFT, "close billing", () -> HudPanel.getMode() == 0);
        GameInfo.addGold(1000);
        p(Game.FIRE, "fire learn2", is("activePanel", 4));
        p(Game.LEFT_SOFT, "yes2", is("activePanel", 0));
        p(Game.RIGHT_SOFT, "back", is("cooldown", 0));
        GameCanvas.flags3[2] = true; GameCanvas.flags3[3] = true;
        p(Game.DOWN, "down", is("attackTick", 1));
        p(Game.FIRE, "fire equip", is("cooldown", 2));
        p(Game.FIRE, "pick item", is("dropTimer", 1));
        p(Game.FIRE, "pick enhance", is("dropTimer", 2));
        p(Game.LEFT_SOFT, "confirm ls", is("dropTimer", 4));
        p(Game.FIRE, "ok", is("dropTimer", 1));
        p(Game.RIGHT_SOFT, "back", is("dropTimer", 0));
        p(Game.RIGHT_SOFT, "back2", is("cooldown", 0));
        GameInfo.addItem(52, 1, 0, 1); GameInfo.addItem(53, 1, 0, 1);
        p(Game.DOWN, "down", is("attackTick", 2));
        p(Game.FIRE, "fire gems", is("cooldown", 3));
        p(Game.FIRE, "list", is("activePanel", 1));
        p(Game.FIRE, "pick gem", is("activePanel", 3));
        p(Game.FIRE, "inlay", is("activePanel", 4));
        p(Game.FIRE, "socket0", is("activePanel", 9));
        System.out.println("T5 sockets " + SkillData.attributeTable[0][0][0] + " atk=" + SkillData.getAttack(0) + " gems=" + java.util.Arrays.toString(GameInfo.getItemList(14, 0)));
        p(Game.FIRE, "after9", is("activePanel", 1));
        p(Game.FIRE, "pick gem2", is("activePanel", 3));
        p(Game.FIRE, "inlay2", is("activePanel", 4));
        p(Game.FIRE, "socket0 again", is("activePanel", 5));
        p(Game.LEFT_SOFT, "replace", is("activePanel", 9));
        System.out.println("T5 sockets " + SkillData.attributeTable[0][0][0] + " atk=" + SkillData.getAttack(0) + " gems=" + java.util.Arrays.toString(GameInfo.getItemList(14, 0)));
        p(Game.FIRE, "after9", is("activePanel", 1));
        p(Game.RIGHT_SOFT, "back list", is("activePanel", 0));
        p(Game.RIGHT_SOFT, "back menu", is("cooldown", 0));
        p(Game.DOWN, "down", is("attackTick", 3));
        p(Game.FIRE, "attrs", is("cooldown", 4));
        Game.frames(5);
        p(Game.RIGHT_SOFT, "back menu", is("cooldown", 0));
        p(Game.RIGHT_SOFT, "close menu", Steps.screen(7));
        SkillData.setHp(0, 150); SkillData.setMp(0, 40);
        GameInfo.addItem(3, 1, 0, 1); GameInfo.addItem(4, 1, 0, 1);
        System.out.println("T5 hp " + SkillData.getHp(0) + "/" + SkillData.getMaxHp(0) + " mp " + SkillData.getMp(0) + "/" + SkillData.getMaxMp(0) + " hpl=" + java.util.Arrays.toString(GameInfo.getItemList(18, 1))+ " mpl=" + java.util.Arrays.toString(GameInfo.getItemList(19, 1)));
        Game.press('*'); Game.frames(5);
        Game.press('#'); Game.frames(5);
        System.out.println("T5 hp " + SkillData.getHp(0) + "/" + SkillData.getMaxHp(0) + " mp " + SkillData.getMp(0) + "/" + SkillData.getMaxMp(0) + " hpl=" + java.util.Arrays.toString(GameInfo.getItemList(18, 1))+ " mpl=" + java.util.Arrays.toString(GameInfo.getItemList(19, 1)));
        GameCanvas.addEffect(0, 5, 300, 200); GameCanvas.addEffect(1, 1, 300, 180); GameCanvas.addFloatText(300, 200, 52, 1, 1, 0, 0);
        Game.frames(60);
        st("drops");
        System.out.println("T5 inv " + java.util.Arrays.toString(GameInfo.getItemList(14, 0)) + " hp43=" + java.util.Arrays.toString(GameInfo.getItemList(18, 1)) + " platform=" + GameState.platform);
        GameInfo.spendGold(GameInfo.getGold() - 50);
        p(Game.RIGHT_SOFT, "rsoft", Steps.screen(17));
        p(Game.UP, "up", is("attackTick", 1));
        p(Game.FIRE, "fire equip", is("cooldown", 2));
        p(Game.FIRE, "pick item", is("dropTimer", 1));
        p(Game.FIRE, "pick enhance", is("dropTimer", 2));
        p(Game.LEFT_SOFT, "confirm ls", is("dropTimer", 5));
        p(Game.FIRE, "dismiss", Steps.screen(14));
        p(Game.LEFT, "cat0", () -> GameState.screenId == 14 && ((Integer) Steps.get(Shop.class, "category")).intValue() == 0);
        p(Game.FIRE, "buy", () -> Steps.get(Shop.class, "message") != null);
        System.out.println("T5 msg " + Steps.get(Shop.class, "message"));
        p(Game.FIRE, "ok", () -> Steps.get(Shop.class, "message") == null);
        GameInfo.addGold(200);
        p(Game.FIRE, "buy", () -> Steps.get(Shop.class, "message") != null);
        System.out.println("T5 msg " + Steps.get(Shop.class, "message") + " hpl=" + java.util.Arrays.toString(GameInfo.getItemList(18, 1)));
        p(Game.FIRE, "ok", () -> Steps.get(Shop.class, "message") == null);
        p(Game.RIGHT_SOFT, "back", () -> GameState.screenId != 14);
    }
}
