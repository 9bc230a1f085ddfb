package main;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle's hit numbers. Every gameplay frame it compares each live actor's HP with the last
 * frame and shows the change as digits that rise from the actor and vanish. The digits come from
 * GameCanvas.hitNumberImages, ten to a strip: 0 damage dealt to foes, 1 damage taken by the
 * player, 2 healing.
 */
public final class BattleScreen {
	private int[] lastHp = new int[0];
	private boolean[] wasActive = new boolean[0];
	// each {x, y, value, strip, age}, in world pixels
	private Vector numbers = new Vector();

	/** Forgets the numbers and HP of the scene left behind. */
	public void reset() {
		lastHp = new int[0];
		wasActive = new boolean[0];
		numbers.removeAllElements();
	}

	public void update() {
		BossState[] sprites = GameState.sprites;
		if (lastHp.length != sprites.length) {
			lastHp = new int[sprites.length];
			wasActive = new boolean[sprites.length];
		}
		for (int i = 0; i < sprites.length; i++) {
			BossState s = sprites[i];
			boolean live = s != null && s.flags[3];
			int hp = live ? s.hp : 0;
			// an actor that has just appeared only sets its starting HP
			if (live && wasActive[i] && hp != lastHp[i]) {
				int change = hp - lastHp[i];
				numbers.addElement(new int[]{s.getX() >> 8, (s.getY() >> 8) - 70, change < 0 ? -change : change,
						change > 0 ? 2 : i == 0 ? 1 : 0, 0});
			}
			lastHp[i] = hp;
			wasActive[i] = live;
		}
		Graphics g = GameState.graphics;
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		for (int n = 0; n < numbers.size(); n++) {
			int[] number = (int[]) numbers.elementAt(n);
			Image strip = GameCanvas.hitNumberImages[number[3]];
			if (strip != null && strip.getWidth() >= 10) {
				String digits = String.valueOf(number[2]);
				int w = strip.getWidth() / 10;
				int x = number[0] - GameState.cameraX - digits.length() * w / 2;
				for (int d = 0; d < digits.length(); d++) {
					g.drawRegion(strip, (digits.charAt(d) - '0') * w, 0, w, strip.getHeight(), 0, x + d * w,
							number[1] - GameState.cameraY, Graphics.TOP | Graphics.LEFT);
				}
			}
			// rises 3 px a frame for 12 frames
			number[1] -= 3;
			if (++number[4] > 12) {
				numbers.removeElementAt(n--);
			}
		}
	}
}
