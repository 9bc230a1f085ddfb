package main;

import org.junit.Test;
import unnamed.*;

public class ExploreT4Test {
    static void st(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < GameState.sprites.length; i++) {
            BossState a = GameState.sprites[i];
            if (a.flags[3]) b.append(" [" + i + " t" + a.type + " x" + (a.posX >> 8) + " y" + (a.posY >> 8) + " hp" + a.hp + " act" + a.action + " fi" + a.frameIndex + " done" + a.isDone() + "]");
        }
        System.out.println("T4 " + s + " screen=" + GameState.screenId + " coins=" + GameState.coins + " lc=" + GameState.levelComplete + " da=" + GameCanvas.dialogActive + " boss=" + GameState.bossAlive + " mw=" + GameState.mapWidth + " cam=" + GameState.cameraX + " st=" + World.state + " exp=" + SkillData.getExp(0) + " lv=" + SkillData.getLevel(0) + " gold=" + GameInfo.getGold() + " hpS=" + SkillData.getHp(0) + " mv=" + GameCanvas.messageVisible + " hud=" + HudPanel.isActive() + b);
    }
    @Test
    public void walk() {
        Steps.newGame(false);
        st("in game");
        cMIDlet.canvas.keyPressed(Game.RIGHT);
        for (int i = 0; i < 60; i++) {
            Game.frames(5);
            st("r" + i);
            if (GameCanvas.dialogActive) { cMIDlet.canvas.keyReleased(Game.RIGHT); Steps.press(Game.LEFT_SOFT, () -> !GameCanvas.dialogActive); Steps.skipStory(); cMIDlet.canvas.keyPressed(Game.RIGHT);}
            if (GameState.levelComplete) { cMIDlet.canvas.keyReleased(Game.RIGHT); Steps.skipStory(); cMIDlet.canvas.keyPressed(Game.RIGHT);}
            if (DialogPanel.foesLeft() > 0) { cMIDlet.canvas.keyReleased(Game.RIGHT); break; }
        }
        for (int i = 0; i < 200; i++) {
            Game.frames(3);
            st("d" + i + " hudmode=" + HudPanel.getMode());
            if (GameState.screenId != 7) break;
            if (HudPanel.isActive()) { Steps.press(Game.LEFT_SOFT, () -> !HudPanel.isActive()); }
        }
        Game.frames(10);
        st("end");
    }
}
