package main;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ButtonLayer;
import unnamed.EffectPool;
import unnamed.GameInfo;
import unnamed.GfxUtil;
import unnamed.ImageDrawer;
import unnamed.ImageLoader;
import unnamed.MapRenderer;
import unnamed.MusicPlayer;
import unnamed.Notifier;
import unnamed.PartyData;
import unnamed.QuestManager;
import unnamed.SceneTable;
import unnamed.ScriptRunner;
import unnamed.TextRenderer;
import unnamed.TextUtil;

public final class GameCanvas extends GameState {

	public static int screenWidth;
	public static int screenHeight;
	public static PopupMenu popupMenu;
	public static MusicPlayer music;
	public static World world;
	public static Dialog dialog;
	public static TextRenderer messageText;
	static int frameCounter;
	private static boolean eventRunning;
	static boolean battleFlag;
	public static int menuIndex;
	public static int counter;
	public static boolean inBattle;
	public static Image[] icons;
	private int loadStep;
	private int animFrame = 0;
	private static Vector pendingItems;
	private static Vector eventQueue;
	private static int[][] drops;
	static String statusText;
	private static Image[] overlayImages;
	static boolean menuOpen;
	public static boolean[] unlocked;
	public static Hud hud;
	public static boolean gameOver;
	private boolean firstFrame;
	private static int introTimer;
	private static boolean needsLayout;
	private static boolean needsRefresh;
	static int[][] tileData;
	static int regionCount;
	public static boolean shopOpen;
	private static SpriteAnimator menuOverlay;
	private static SpriteAnimator infoPanel;
	private static SpriteAnimator hundredsButton;
	private static SpriteAnimator battlePanel;
	private static SpriteAnimator onesButton;
	public static int selectedSlot;
	private static int[][] popupSlots;
	private static int focusedSprite;
	private static Vector sceneObjects;

	private void drawTipBox() {
		String tip = TextTable.getTips()[animFrame];
		int charsPerLine = screenWidth / TextUtil.getCharWidth() - 1;
		String[] tipLines = TextRenderer.wrapText(tip, charsPerLine);
		int lines = tipLines.length + 1;
		int boxHeight = lines * TextUtil.getLineHeight() + 10;
		int cy = (screenHeight - boxHeight) >> 1;
		cy -= 10;
		GfxUtil.fillGradientBox(graphics, 0, cy, screenWidth, boxHeight, 1778207,
				11923888);
		GfxUtil.fillGradientBox(graphics, 1, cy + 1, screenWidth - 2, boxHeight - 2,
				11923888, 5280096);
		TextRenderer.drawShadowed(graphics, "小提示：", -1, cy + 5, 15597476,
				6362880, 20);
		for (int j = 0; j < tipLines.length; j++)
			TextRenderer.drawShadowed(graphics, tipLines[j], -1, cy + TextUtil.getLineHeight() + 5
					+ j * 20, 15259487, 4600143, 20);
	}

	// Loads the current scene one step per call, fading out before and in after.
	private void loadScene() {
		// Each call runs one step and returns, so a load is spread over several frames. loadStep 0
		// is the idle/start state, and step 9 sets it back to 0.
		if (loadStep == 0) {
			System.out.println(new StringBuffer("场景ID:").append(sceneId).toString());
			System.out.println(new StringBuffer("地图ID:").append(SceneTable.lookup(sceneId)[0]).toString());
			System.out.println(new StringBuffer("精灵ID:").append(SceneTable.lookup(sceneId)[1]).toString());
			GfxUtil.startFadeOut();
			MapRenderer.loaded = false;
			loadStep = 1;
			return;
		}
		if (loadStep == 1) {
			// Stays on step 1 until the fade-out finishes. Step 2 tears the scene down only after
			// the screen is dark.
			if (GfxUtil.isFadeDone(1)) {
				loadStep = 2;
			}
			return;
		}
		if (loadStep == 2) {
			QuestManager.beginLoad();
			resetMenus();
			sceneObjects.removeAllElements();
			EffectPool.clear();
			SaveData.counter = 0;
			ScriptRunner.active = null;
			Settings.dirty = true;
			Overlay.visible = false;
			// Only column 0 of each popup slot is cleared. The other columns keep their values.
			for (int i = 0; i < popupSlots.length; i++) {
				popupSlots[i][0] = 0;
			}
			overlayImages = null;
			World.clearObjects();
			World.clearEffects();
			resetBattle();
			resetSlots();
			hud.reset();
			focusedSprite = -1;
			firstFrame = true;
			gameOver = false;
			MapRenderer.scrolling = false;
			eventRunning = false;
			selectTarget(-1, -1);
			messageText.setActive(false);
			Dialog.select(0, 0);
			menuIndex = 0;
			World.resetView();
			inBattle = false;
			menuOverlay = null;
			infoPanel = null;
			hundredsButton = null;
			battlePanel = null;
			onesButton = null;
			shopOpen = false;
			loadStep = 3;
			return;
		}
		if (loadStep == 3) {
			GfxUtil.fillScreen(graphics, 0);
			if (!quickLoad) {
				drawTipBox();
				TextRenderer.drawShadowed(graphics, "装载中......", -1, screenHeight - 30, 16777215, 0, 20);
				// Moving to the next tip here means the next load shows a different tip. The
				// modulo wraps the index back to 0 after the last tip.
				animFrame++;
				animFrame %= TextTable.getTips().length;
			}
			loadStep = 4;
			return;
		}
		if (loadStep == 4) {
			loadResources(true);
			SceneScript.loadEvents(sceneId);
			SceneScript.loadTriggers(sceneId);
			loadSceneData(sceneId);
			world.load();
			introTimer = 0;
			needsRefresh = true;
			needsLayout = true;
			// pendingSlot -1 means no save is waiting. This runs after world.load(), so the saved
			// position, direction, state and map replace whatever the load set.
			if (SaveData.pendingSlot != -1) {
				SaveData.load(SaveData.pendingSlot);
				World.posX = World.savedPosX;
				World.posY = World.savedPosY;
				World.direction = World.savedDirection;
				World.state = World.savedState;
				World.mapId = World.savedMapId;
				SaveData.pendingSlot = -1;
			}
			for (int i = 0; i < PartyData.members.length; i++) {
				if (PartyData.members[i] >= 0 && PartyData.stats[i] != null) {
					applyLevel(sprites[PartyData.members[0]], PartyData.stats[i][1] - 1);
				}
			}
			loadStep = 5;
			return;
		}
		if (loadStep == 5) {
			if (!quickLoad) {
				SceneScript.initEvents(sceneId);
				SceneScript.startEvents(sceneId, true);
				SceneScript.current = null;
				SceneScript.reset();
			}
			initScene();
			loadStep = 6;
			return;
		}
		if (loadStep == 6) {
			// While levelComplete is set, loadStep stays at 6 and handleLevelComplete() runs on
			// every call. The fade-in starts only once the flag is clear.
			if (levelComplete) {
				handleLevelComplete();
				return;
			}
			GfxUtil.startFadeIn();
			// Step 7 is never used. The state goes straight from 6 to 8.
			loadStep = 8;
			return;
		}
		if (loadStep == 8) {
			MapRenderer.draw(cameraX, cameraY, graphics);
			world.update();
			// Only scene ids above 100 run the battle intro during the fade-in.
			if (sceneId > 100) {
				updateBattleIntro();
			}
			if (GfxUtil.isFadeDone(1)) {
				loadStep = 9;
			}
			return;
		}
		if (loadStep == 9) {
			// Reset first so the next loadScene() call starts a new load. The code below can then
			// return early without leaving a stale step.
			loadStep = 0;
			playMusic(1);
			Notifier.reset();
			QuestManager.refresh();
			QuestManager.updateTasks();
			QuestManager.updateMarkers();
			for (int i = 0; i < QuestManager.tasks.size(); i++) {
				if (sceneId == QuestManager.getStepScene(QuestManager.getTaskScript(QuestManager.getTaskQuest(i)),
						QuestManager.getTaskStep(i))) {
					QuestManager.setStepState(QuestManager.getTaskQuest(i), QuestManager.getTaskStep(i), 1);
				}
			}
			for (int i = 0; i < QuestManager.quests.size(); i++) {
				if (QuestManager.getQuestScene(QuestManager.getQuestId(QuestManager.getQuest(i))) == sceneId) {
					QuestManager.setQuestState((byte) QuestManager.getQuestId(QuestManager.getQuest(i)), 3, i);
				}
			}
			// Scenes below 100 go to state 19 with a menu overlay image. All other scenes go to
			// state 7.
			if (sceneId < 100) {
				gameState = 19;
				(overlayImages = new Image[1])[0] = ImageLoader.loadImage("/UI/GameMenuUI/ui15.png");
				return;
			}
			if (companionIndex != -1 && !sprites[companionIndex].flags[3]) {
				sprites[0].setAction(0, true, 33, 0, sprites[0].flags[0], 0, 1);
			}
			gameState = 7;
			return;
		}
	}

	public static void resumeMusic() {
		if (musicOn) {
			playMusic(music.track);
		}
	}

	private static void playMusic(int track) {
		if (musicOn) {
			music.track = track;
			// Only tracks 0 and 1 have music files. Any other track is stored but nothing plays.
			switch (track) {
				case 0:
					music.play(TextTable.getMusicFiles()[0], true, 1);
					return;
				case 1:
					music.play(TextTable.getMusicFiles()[1], true, 1);
					break;
				default:
					break;
			}
			return;
		}
		music.stop();
	}

	public static void pauseGame() {
		if (gameState <= 0) {
			return;
		}
		// No pause while a popup menu or message box is open, in state 24, or when pauseBlocked is
		// set. Setting interrupted makes the next mapKey() call swallow a key and restart the
		// music.
		if (!PopupMenu.active && !MessageBox.open && gameState != 24 && !pauseBlocked) {
			interrupted = true;
			suspended = true;
			music.stop();
			return;
		}
	}

	public static void clearSuspended() {
		suspended = false;
	}

	public static void clearKeys(int code) {
		releasedKeys = 0;
		lastKey = 0;
		keyCode = 0;
		previousKeys = 0;
	}

	// Maps a device key code to the game's key bit mask.
	public static int mapKey(int code) {
		// The first key after an interruption is consumed: it redraws the screen, resumes the
		// music and returns no key bits.
		if (interrupted) {
			Renderer.fullRedraw = true;
			interrupted = false;
			if (musicOn) {
				music.play(music.currentFile, music.looping, 1);
			}
			return 0;
		}
		// Digit keys '0' to '9' map to 1 << digit. Each negative navigation code sets its own bit
		// plus the bit of a digit key. For example, -1 gives 1024 | 4, the same bit as '2'. This
		// lets the direction tests below accept either key.
		switch (code) {
			case -22:
			case -7:
				return 65536;
			case -21:
			case -6:
				return 32768;
			case -5:
				return 16416;
			case -4:
				return 8256;
			case -3:
				return 4112;
			case -2:
				return 2304;
			case -1:
				return 1028;
			default:
				switch (code) {
					case 35:
						return 524288;
					case 42:
						return 262144;
					case 48:
						return 1;
					case 49:
						return 2;
					case 50:
						return 4;
					case 51:
						return 8;
					case 52:
						return 16;
					case 53:
						return 32;
					case 54:
						return 64;
					case 55:
						return 128;
					case 56:
						return 256;
					case 57:
						return 512;
					default:
						return 0;
				}
		}
	}

	public static boolean isKeyPressed(int mask) {
		if (!GfxUtil.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if ((keyCode & mask) != 0)
			return true;
		return false;
	}

	public static boolean isFireHeld(boolean fromKeyCode) {
		if (!GfxUtil.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.levelComplete || GameState.soundOn)
			return false;
		// fromKeyCode picks between the keyCode and lastKey fields. The digit-key tests below
		// always read keyCode.
		int keys = fromKeyCode ? keyCode : lastKey;
		if (isKeyBlocked(keys))
			return false;
		// 0x4020 is 16384 | 32: code -5 or digit '5'.
		return (keys & 0x4020) != 0;
	}

	public static boolean isDownHeld(boolean fromKeyCode) {
		if (!GfxUtil.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.levelComplete || GameState.soundOn)
			return false;
		int keys = fromKeyCode ? keyCode : lastKey;
		if (isKeyBlocked(keys))
			return false;
		// 0x900 is 2048 | 256: code -2 or digit '8'.
		return (keys & 0x900) != 0;
	}

	public static boolean isUpHeld(boolean fromKeyCode) {
		if (!GfxUtil.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.levelComplete || GameState.soundOn)
			return false;
		int keys = fromKeyCode ? keyCode : lastKey;
		if (isKeyBlocked(keys))
			return false;
		// 0x404 is 1024 | 4: code -1 or digit '2'.
		return (keys & 0x404) != 0;
	}

	public static boolean isLeftHeld(boolean fromKeyCode) {
		if (!GfxUtil.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.levelComplete || GameState.soundOn)
			return false;
		int keys = fromKeyCode ? keyCode : lastKey;
		if (isKeyBlocked(keys))
			return false;
		// 0x1010 is 4096 | 16: code -3 or digit '4'.
		return (keys & 0x1010) != 0;
	}

	public static boolean isRightHeld(boolean fromKeyCode) {
		if (!GfxUtil.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.levelComplete || GameState.soundOn)
			return false;
		int keys = fromKeyCode ? keyCode : lastKey;
		if (isKeyBlocked(keys))
			return false;
		// 0x2040 is 8192 | 64: code -4 or digit '6'.
		return (keys & 0x2040) != 0;
	}

	public static boolean isKey1Pressed(boolean ignored) {
		if (!GfxUtil.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.levelComplete || GameState.soundOn)
			return false;
		int keys = keyCode;
		if (isKeyBlocked(keys))
			return false;
		return (keys & 2) != 0;
	}

	public static boolean isKey3Pressed(boolean ignored) {
		if (!GfxUtil.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.levelComplete || GameState.soundOn)
			return false;
		int keys = keyCode;
		if (isKeyBlocked(keys))
			return false;
		return (keys & 8) != 0;
	}

	public static boolean isKey7Pressed(boolean ignored) {
		if (!GfxUtil.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.levelComplete || GameState.soundOn)
			return false;
		int keys = keyCode;
		if (isKeyBlocked(keys))
			return false;
		return (keys & 0x80) != 0;
	}

	public static boolean isKey9Pressed(boolean ignored) {
		if (!GfxUtil.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.levelComplete || GameState.soundOn)
			return false;
		int keys = keyCode;
		if (isKeyBlocked(keys))
			return false;
		return (keys & 0x200) != 0;
	}

	public static boolean isKey0Pressed(boolean ignored) {
		if (!GfxUtil.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.levelComplete || GameState.soundOn)
			return false;
		int keys = keyCode;
		if (isKeyBlocked(keys))
			return false;
		return (keys & 1) != 0;
	}

	public static boolean isStarPressed(boolean ignored) {
		if (!GfxUtil.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.levelComplete || GameState.soundOn)
			return false;
		int keys = keyCode;
		if (isKeyBlocked(keys))
			return false;
		return (keys & 0x40000) != 0;
	}

	public static boolean isPoundPressed(boolean ignored) {
		if (!GfxUtil.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		if (GameState.levelComplete || GameState.soundOn)
			return false;
		int keys = keyCode;
		if (isKeyBlocked(keys))
			return false;
		return (keys & 0x80000) != 0;
	}

	private static boolean isKeyBlocked(int keys) {
		if (!GfxUtil.isFadeDone(-1))
			return false;
		if (isInputLocked())
			return false;
		return false;
	}

	private static boolean isInputLocked() {
		// A cutsceneActor of -1 means no actor is set, so input is not locked.
		if (SceneScript.cutsceneActor != -1
				&& !GameState.sprites[SceneScript.cutsceneActor].controllable)
			return true;
		return false;
	}

	public static void addPopupText(String text, int color) {
		PopupText popup = new PopupText(cMIDlet.instance, text, color);
		pendingItems.addElement(popup);
	}

	private static int getPopupOffset(int index) {
		return ((PopupText) (pendingItems.elementAt(index))).offset;
	}

	private static void setPopupOffset(int index, int offset) {
		((PopupText) (pendingItems.elementAt(index))).offset = offset;
	}

	private static int getPopupTimer(int index) {
		return ((PopupText) (pendingItems.elementAt(index))).timer;
	}

	/**
	 * Popup texts are drawn above sprites[0] and move 5 px per frame. Phase 0 rises to offset -15.
	 * Phase 1 stacks the texts so the last one added stays at -15 and each older one sits 25 px
	 * higher. For example, with 3 texts, index 0 stops at -65.
	 */
	private static void drawPopupTexts() {
		ImageDrawer.clip(graphics, 0, 0, screenWidth, screenHeight, 0);
		int size = pendingItems.size();
		if (size > 0) {
			BossState boss = sprites[0];
			for (int i = 0; i < size; i++) {

				ImageDrawer.drawText(graphics, ((PopupText)pendingItems.elementAt(i)).text, (boss.getX() >> 8) - cameraX,
								(boss.getY() >> 8) - cameraY + getPopupOffset(i) - 30,1,1,((PopupText)pendingItems
											.elementAt(i)).color, 0,33);

				switch (((PopupText) pendingItems.elementAt(i)).phase) {
					case 0:
						if (getPopupOffset(i) > -15) {
							setPopupOffset(i, getPopupOffset(i) - 5);
							break;
						} else {
							((PopupText) pendingItems.elementAt(i)).phase = 1;
							continue;
						}
					case 1:
						if (getPopupOffset(i) > -15 - (size - 1 - i) * 25)
							setPopupOffset(i, getPopupOffset(i) - 5);
						((PopupText) pendingItems.elementAt(i)).timer = getPopupTimer(i) + 1;
						// A text is removed once its timer passes 5, after 6 frames in phase 1.
						if (getPopupTimer(i) <= 5)
							continue;
						pendingItems.removeElementAt(i);
						size = pendingItems.size();
						// The index steps back after a removal so the element that moved into slot
						// i is not skipped. size is reread for the same reason.
						i--;
						continue;
				}
			}
		}
	
	}

	public static void addFloatText(int x, int y, int type, int count, int category, int color,
			int source) {
		FloatText floatText = new FloatText(cMIDlet.instance, x, y, type, count, category,
				color, source);
		eventQueue.addElement(floatText);
	}

	private static void setFloatY(int i, int value) {
		((FloatText) (eventQueue.elementAt(i))).y = value;
	}

	private static int getFloatX(int i) {
		return ((FloatText) (eventQueue.elementAt(i))).x;
	}

	private static int getFloatY(int i) {
		return ((FloatText) (eventQueue.elementAt(i))).y;
	}

	private static int getFloatType(int i) {
		return ((FloatText) (eventQueue.elementAt(i))).type;
	}

	private static int getFloatCount(int i) {
		return ((FloatText) (eventQueue.elementAt(i))).count;
	}

	private static int getFloatColor(int i) {
		return ((FloatText) (eventQueue.elementAt(i))).color;
	}

	private static void setFloatPhase(int i, int value) {
		((FloatText) (eventQueue.elementAt(i))).phase = value;
	}

	private static void setFloatTimer(int i, int value) {
		((FloatText) (eventQueue.elementAt(i))).timer = value;
	}

	private static int getFloatTimer(int i) {
		return ((FloatText) (eventQueue.elementAt(i))).timer;
	}

	private static void drawFloatTexts() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < eventQueue.size(); i++) {
			String text = "";
			if (getFloatCount(i) > 1)
				text = (new StringBuffer()).append("X")
						.append(getFloatCount(i)).toString();
			ImageDrawer.drawText(graphics, (new StringBuffer())
					.append(ButtonLayer.getName(getFloatType(i)))
							.append(text).toString(), getFloatX(i), getFloatY(i), 1,
					1, ButtonLayer.getColor(getFloatColor(i)),0, 33);
			// Phase 0 rises 10 px per frame until y drops below the value held in timer, and then
			// timer is reused as a frame counter. Phase 1 holds for 11 frames. Phase 2 moves
			// toward (20, 30) in 10 px steps.
			switch (((FloatText) (eventQueue.elementAt(i))).phase) {
				case 0:
					setFloatY(i, getFloatY(i)-10);
					if (getFloatY(i) < getFloatTimer(i)) {
						setFloatPhase(i, 1);
						setFloatTimer(i, 0);
					}
					break;
				case 1:
					setFloatTimer(i, getFloatTimer(i) + 1);
					if (getFloatTimer(i) > 10)
						setFloatPhase(i, 2);
					break;
				case 2:
					if (getFloatX(i) > 20)
						((FloatText) (eventQueue.elementAt(i))).x = getFloatX(i)-10;
					if (getFloatY(i) > 30)
						setFloatY(i, getFloatY(i)-10);
					break;
			}
			// When the text reaches the top-left corner, the item is added to GameInfo and the
			// entry is removed from the queue.
			if (getFloatX(i) <= 20 && getFloatY(i) <= 30) {
				GameInfo.addItem(getFloatType(i),
						((FloatText) (eventQueue.elementAt(i))).category, 0,
						getFloatCount(i), getFloatColor(i),
						((FloatText) (eventQueue.elementAt(i))).source);
				eventQueue.removeElementAt(i);
				i--;
				if (i < 0)
					return;
			}
		}
	}

	/**
	 * Each call grows the array by one row. Existing rows are kept by reference, not copied. Row
	 * layout: x, y, value, startY, 0, startY - 20. For example, a startY of 100 stores 80 in
	 * column 5. A null array means there are no effects.
	 */
	public static void addEffect(int x, int y, int value, int startY) {
		if (drops == null) {
			drops = new int[1][6];
			drops[0][0] = x;
			drops[0][1] = y;
			drops[0][2] = value;
			drops[0][3] = startY;
			drops[0][4] = 0;
			drops[0][5] = startY - 20;
			return;
		} else {
			int[][] arr = new int[drops.length + 1][6];
			for (int i = 0; i < drops.length; i++)
				arr[i] = drops[i];

			arr[drops.length][0] = x;
			arr[drops.length][1] = y;
			arr[drops.length][2] = value;
			arr[drops.length][3] = startY;
			arr[drops.length][4] = 0;
			arr[drops.length][5] = startY - 20;
			drops = arr;
			return;
		}
	}

	private static void removeEffect(int index) {
		// Removing the last remaining row sets the array back to null, which addEffect() treats as
		// empty.
		if (drops.length <= 1) {
			drops = null;
			return;
		} else {
			// The four-wide rows made here are all replaced by existing rows below, so the kept
			// rows still have six columns.
			int tmpDrops[][] = new int[drops.length - 1][4];
			for (int j = 0; j < index; j++)
				tmpDrops[j] = drops[j];

			for (int k = index; k < tmpDrops.length; k++)
				tmpDrops[k] = drops[k + 1];

			drops = tmpDrops;
			return;
		}
	}

}
