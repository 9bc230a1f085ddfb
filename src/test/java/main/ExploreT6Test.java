package main;

import java.awt.image.BufferedImage;
import java.io.File;
import org.junit.Test;

public class ExploreT6Test {
    static Object f(String name) {
        try { java.lang.reflect.Field fl = GameCanvas.class.getDeclaredField(name); fl.setAccessible(true);
            return fl.get(java.lang.reflect.Modifier.isStatic(fl.getModifiers()) ? null : cMIDlet.stage); } catch (Exception e) { return e.toString(); }
    }
    static void shot(String name) {
        org.microemu.device.j2se.J2SEDeviceDisplay d = (org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
        final BufferedImage src0 = (BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) d.getDisplayImage()).getImage();
        final BufferedImage src = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        final boolean[] done = {false};
        javax.microedition.lcdui.Display.getDisplay(cMIDlet.midlet).callSerially(new Runnable() { public void run() { src.getGraphics().drawImage(src0, 0, 0, null); done[0] = true; }});
        while (!done[0]) Game.sleep(5);
        try { javax.imageio.ImageIO.write(src, "png", new File("/tmp/t6/" + name + ".png")); } catch (Exception e) { throw new RuntimeException(e); }
    }
    static void st(String tag) {
        System.out.println("T6 " + tag + " screen=" + GameState.screenId + " coins=" + GameState.coins + " dlg=" + GameCanvas.dialogActive + " lc=" + GameState.levelComplete + " active=" + SceneScript.active + " step=" + f("loadStep") + " line=" + f("dialogLine") + " vic=" + GameCanvas.isVictory + " xy=" + (GameState.sprites != null && GameState.sprites[0] != null ? (GameState.sprites[0].getX() >> 8) + "," + (GameState.sprites[0].getY() >> 8) : "-"));
    }
    @Test
    public void walk() {
        Game.start();
        Game.waitScreen(8, 20000);
        Game.frames(4);
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(5, 30000);
        Game.frames(5);
        Game.press(Game.FIRE);
        for (int i = 0; i < 40; i++) {
            st("i" + i);
            if (GameState.screenId == 2) break;
            Game.press(Game.FIRE);
            Game.frames(2);
        }
        for (int i = 0; i < 60 && GameState.screenId == 2; i++) {
            st("L" + i); shot("load" + i); Game.frames(1);
        }
        for (int i = 0; i < 12; i++) {
            st("j" + i); shot("s7_" + i);
            Game.frames(4);
        }
        for (int i = 0; i < 8; i++) {
            Game.press(Game.FIRE); Game.frames(6);
            st("k" + i); shot("d" + i);
        }
        cMIDlet.canvas.keyPressed(Game.RIGHT);
        for (int i = 0; i < 30; i++) { Game.frames(3); st("r" + i); if (GameCanvas.dialogActive) break; }
        cMIDlet.canvas.keyReleased(Game.RIGHT);
        Game.frames(3); shot("prompt");
        Game.press(Game.LEFT_SOFT); Game.frames(4); st("yes"); shot("yes");
        for (int i = 0; i < 3; i++) { Game.press(Game.FIRE); Game.frames(6); st("y" + i); shot("y" + i); }
        for (int i = 0; i < 12; i++) { Game.frames(1); st("z" + i); shot("z" + i); System.out.println("T6 float=" + f("eventQueue") + " pend=" + f("pendingItems")); }
    }
}
