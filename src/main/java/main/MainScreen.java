package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GfxUtil;
import unnamed.ImageDrawer;
import unnamed.ImageLoader;
import unnamed.Inventory;
import unnamed.ItemInfo;
import unnamed.PlayerStats;
import unnamed.ResourceLoader;
import unnamed.ResourcePack;
import unnamed.SceneManager;
import unnamed.SoundPlayer;
import unnamed.TextRenderer;
import unnamed.TextUtil;
import unnamed.TouchWheel;

public final class MainScreen extends GameState {

 public static int screenWidth;

 public static int screenHeight;

 private static CommunityLink communityLink;

 public static StatusBar statusBar;

 public static ResourcePack resourcePack;

 public static EffectLayer effectLayer;

 public static DialogBox dialogBox;

 public static TextRenderer textRenderer;

 private static Image[] splashImages;

 private static Image menuBackground;

 private static Image menuTitle;

 private static Image menuLogo;

 static int subState;

 static boolean started;

 private static int splashLevel;

 public static int unlockedLevel;

 public static int tickCount;

 public static Image[] dialogImages;

 private static Image potionIcons;

 private static int resumeStage;

 static boolean overlayOpen;

 private static boolean pauseRequested;

 private static int pauseTimer;

 private static int[] hpPotions;

 private static int[] mpPotions;

 public static int hpPotionCount;

 private static int mpPotionCount;

 private static int[] menuItemWidths;

 static int selectedSlot;

 private static boolean loadingStarted;

 public static boolean slotPromptShown;

 private int loadProgress;

 private static byte helpSource;

 private static int letterboxHeight;

 private static int letterboxOffset;

 private static boolean letterboxFull;

 private static boolean letterboxDone;

 public static boolean hintVisible;

 public static String hintText;

 public static boolean tipVisible;

 public static int tipTimer;

 public static boolean tipBlink;

 public static boolean noticeVisible;

 public static String noticeText;

 public static int noticeTimer;

 public static Image[] iconImages;

 static int[][] hitBoxes;

 public static boolean leftPressed;

 public static boolean rightPressed;

 static int hpBlink;

 private static int mpBlink;

 static boolean hpEmptyWarned;

 private static boolean mpEmptyWarned;

 static int hpCooldown;

 private static int mpCooldown;

 static boolean hudHidden;

 /**
  * Draws three save slots, each a quarter of the screen apart. With a height of 320, each slot is
  * 70 tall at y 40, 120 and 200.
  */
 private void runSlotSelect() {
  GfxUtil.clear(GameState.graphics, 0);
  drawBackground();
  TextRenderer.drawSoftKeys(GameState.graphics, "确定", "返回");
  int slotHeight = screenHeight / 4 - 10;
  for (int slot = 0; slot < 3; slot++) {
   // Minutes below 10 are zero-padded, so 2 hours 5 minutes reads "2:05".
   final String[] lines = {new StringBuffer(String.valueOf(Settings.slotLevels[slot][0])).append("级").toString(), new StringBuffer("战斗评分").append(Settings.slotScores[slot]).toString(), new StringBuffer(String.valueOf(Settings.slotHours[slot])).append(":").append((Settings.slotMinutes[slot] < 10) ? "0" : "").append(Settings.slotMinutes[slot]).toString()};
   GameState.graphics.setColor(0);
   if (slot != selectedSlot) {
    GfxUtil.fillAlphaRect(GameState.graphics, (screenWidth - 176 >> 1), screenHeight / 4 / 2 + slot * screenHeight / 4, 176, slotHeight, 2130706432);
   } else {
    GfxUtil.fillAlphaRect(GameState.graphics, (screenWidth - 176 >> 1), screenHeight / 4 / 2 + slot * screenHeight / 4, 176, slotHeight, Integer.MAX_VALUE);
   }
   if (selectedSlot == slot) {
    GameState.graphics.setColor(16777215);
    GameState.graphics.drawRect((screenWidth - 176 >> 1), screenHeight / 4 / 2 + slot * screenHeight / 4, 176, slotHeight);
    if (Settings.slotUsed[slot]) {
     for (int line = 0; line < lines.length; line++) {
      // A line is drawn only if it fits the slot. With a height of 70 and a line height of 20,
      // lines need more than 22, 42 and 62 pixels.
      if (slotHeight > 2 + TextUtil.lineHeight() * (line + 1)) {
       TextRenderer.drawOutlined(GameState.graphics, lines[line], (screenWidth - 176 >> 1) + 2, screenHeight / 4 / 2 + 2 + slot * screenHeight / 4 + TextUtil.lineHeight() * line, 0, 12369084, 20);
      }
     }
    } else {
     TextRenderer.drawOutlined(GameState.graphics, "无存档记录", -1, screenHeight / 4 / 2 + (slotHeight - TextUtil.lineHeight() >> 1) + slot * screenHeight / 4, 0, 12369084, 20);
    }
   } else {
    GameState.graphics.setColor(0);
    GameState.graphics.drawRect((screenWidth - 176 >> 1), screenHeight / 4 / 2 + slot * screenHeight / 4, 176, slotHeight);
    if (Settings.slotUsed[slot]) {
     for (int line = 0; line < lines.length; line++) {
      if (slotHeight > 2 + TextUtil.lineHeight() * (line + 1)) {
       TextRenderer.drawOutlined(GameState.graphics, lines[line], (screenWidth - 176 >> 1) + 2, screenHeight / 4 / 2 + 2 + slot * screenHeight / 4 + TextUtil.lineHeight() * line, 15597476, 7553536, 20);
      }
     }
    } else {
     TextRenderer.drawOutlined(GameState.graphics, "无存档记录", -1, screenHeight / 4 / 2 + (slotHeight - TextUtil.lineHeight() >> 1) + slot * screenHeight / 4, 15597476, 7553536, 20);
    }
   }
  }
  TextRenderer.drawSoftKeys(GameState.graphics, "确定", "返回");
  switch (subState) {
   case 0: {
    // This runs once per entry. An occupied slot asks before overwriting, while an empty one saves
    // directly through state 2. The flag is cleared only on leaving.
    if (!slotPromptShown) {
     if (Settings.slotUsed[selectedSlot]) {
      textRenderer.setActive(false);
      subState = 1;
     } else {
      subState = 2;
     }
     slotPromptShown = true;
    }
    if (isKeyPressed(65536)) {
     slotPromptShown = false;
     GameState.screenId = 7;
    }
    if (isKeyPressed(5140)) {
     // The selection wraps within slots 0 to 2.
     if (--selectedSlot < 0) {
      selectedSlot = 2;
      return;
     }
    } else if (isKeyPressed(10560) && ++selectedSlot > 2) {
     selectedSlot = 0;
     return;
    }
    break;
   }
   case 1: {
    int choice;
    if ((choice = dialogBox.ask("覆盖此存档记录？", "确定", "取消")) == 1) {
     textRenderer.setActive(false);
     // HP and MP are refilled before saving, so the slot stores a full player.
     PlayerStats.setHp(0, PlayerStats.getMaxHp(0));
     PlayerStats.setMp(0, PlayerStats.getMaxMp(0));
     Settings.saveSlot(selectedSlot);
     subState = 0;
    } else if (choice == 2) {
     subState = 0;
     textRenderer.setActive(false);
    }
    if (isKeyPressed(65536)) {
     textRenderer.setActive(false);
     subState = 0;
    }
    break;
   }
   case 2: {
    PlayerStats.setHp(0, PlayerStats.getMaxHp(0));
    PlayerStats.setMp(0, PlayerStats.getMaxMp(0));
    Settings.saveSlot(selectedSlot);
    subState = 0;
    break;
   }
   default: {
    break;
   }
  }
 }

 private void startNewGame() {
  // resumeStage is reset only when the game is started from screen 17.
  if (GameState.screenId == 17) {
   resumeStage = 0;
  }
  resetGame(true);
  textRenderer.setActive(false);
  GameState.coins = 101;
  ScreenConfig.originX = 113;
  ScreenConfig.originY = 290;
  hitBoxes = null;
  final int[][] zones = new int[2][];
  zones[0] = new int[]{-1, 147, screenHeight, 0, 36, 0};
  // The two zones mirror each other, at 147 pixels from the left and right edges.
  zones[1] = new int[]{-1, screenWidth - 147, screenHeight, 1, 40, 0};
  final int[][] layout = zones;
  hitBoxes = zones;
  ScreenConfig.ready = true;
  GameState.screenId = 2;
  subState = 0;
  loadingStarted = false;
 }

 public static void openExtraScreen() {
  GameState.screenId = 25;
  setSuspended(false);
 }

 private void runPauseMenu() {
  String[] labels = new String[]{"开启宝箱", "继续游戏", "QQ社区", "声音", "游戏帮助", "返回主菜单"};
  labels[3] = GameState.soundOn ? "声音：开" : "声音：关";
  boolean[] enabled = {true, true, true, true, true, true};
  if (!CommunityLink.enabled) {
   enabled[2] = false;
  }
  if (!GameState.chestEnabled) {
   enabled[0] = false;
  }
  int visibleCount = 0;
  for (int index = 0; index < enabled.length; index++) {
   if (enabled[index]) {
    visibleCount++;
   }
  }
  String[] visibleLabels = new String[visibleCount];
  int next = 0;
  for (int index = 0; index < labels.length; index++) {
   if (enabled[index]) {
    visibleLabels[next] = labels[index];
    next++;
   }
  }
  // position of the selection among the visible items only
  int visibleSelection = GameState.menuIndex;
  for (int index = 0; index < GameState.menuIndex; index++) {
   if (!enabled[index]) {
    visibleSelection--;
   }
  }
  int selectedRow = visibleSelection;
  String[] items = visibleLabels;
  int offsetX = 0;
  int offsetY = 0;
  int panelWidth;
  int panelHeight;
  // The panel is a centred 176x220 area only when both screen dimensions exceed it. Otherwise it
  // fills the whole screen.
  if (screenWidth > 176 && screenHeight > 220) {
   panelWidth = 176;
   panelHeight = 220;
  } else {
   panelWidth = screenWidth;
   panelHeight = screenHeight;
  }
  int panelX = screenWidth - panelWidth >> 1;
  int panelY = screenHeight - panelHeight >> 1;
  // The cached widths are discarded when the number of visible items changes, such as when the
  // community entry is toggled.
  if (menuItemWidths != null && menuItemWidths.length != items.length) {
   menuItemWidths = null;
  }
  if (menuItemWidths == null) {
   menuItemWidths = new int[items.length];
   for (int row = 0; row < menuItemWidths.length; row++) {
    menuItemWidths[row] = (TextUtil.charWidth() << 3) + 10;
   }
  }
  // The selected row widens by 5 per frame up to panelWidth - 40. Other rows narrow by 5 while
  // they are wider than panelWidth - 60. For a 176 panel, that gives 136 and 116.
  for (int row = 0; row < items.length; row++) {
   if (selectedRow == row) {
    if (menuItemWidths[row] < panelWidth - 40) {
     menuItemWidths[row] += 5;
    }
   } else if (menuItemWidths[row] > panelWidth - 60) {
    menuItemWidths[row] -= 5;
   }
   int rowHeight;
   if ((rowHeight = TextUtil.lineHeight() + 8) < 32) {
    rowHeight = 32;
   }
   // Row n is placed at panelY + panelHeight*(n+1)/(count+2). With 6 items and a height of 220,
   // rows start at 27, 55, 82 and so on.
   ImageDrawer.drawFrame(GameState.graphics, panelX + (panelWidth - menuItemWidths[row]) / 2, panelY + panelHeight * (row + 1) / (items.length + 2), menuItemWidths[row], rowHeight, 0);
   Graphics graphics = GameState.graphics;
   int rowX = panelX + (panelWidth - menuItemWidths[row]) / 2;
   int rowY = panelY + panelHeight * (row + 1) / (items.length + 2);
   int rowWidth = menuItemWidths[row];
   int rowIndex = row;
   GfxUtil.drawPanel(graphics, rowX, rowY, rowWidth, rowHeight, 2395878);
   GfxUtil.drawPanel(GameState.graphics, panelX + (panelWidth - menuItemWidths[row]) / 2 + 4, panelY + panelHeight * (row + 1) / (items.length + 2) + 4, menuItemWidths[row] - 8, rowHeight - 8, (selectedRow == row) ? 1188899 : 16444380);
   TextRenderer.drawOutlined(GameState.graphics, items[row], screenWidth / 2, panelY + panelHeight * (row + 1) / (items.length + 2) + (rowHeight - TextUtil.lineHeight()) / 2, (selectedRow == row) ? 15597476 : 12377147, 6362880, 17);
  }
  for (int row = 0; row < items.length; row++) {
   int rowHeight;
   if ((rowHeight = TextUtil.lineHeight() + 8) < 30) {
    rowHeight = 30;
   }
   // Hit rows use the same vertical formula as the drawn rows, but divide first and then multiply,
   // so integer rounding can make the two differ slightly. The touch height has a minimum of 30,
   // while drawn rows have a minimum of 32.
   if (TouchWheel.hitTest(panelX + (panelWidth - 120) / 2, panelY + panelHeight / (items.length + 2) * (row + 1), 120, rowHeight)) {
    if (ChapterState.selectedIndex == row) {
     ChapterState.startChapter(ChapterState.selectedIndex + 2);
    } else {
     ChapterState.selectedIndex = row;
    }
   }
  }
  boolean[] enabledFlags = enabled;
  String[] allLabels = labels;
  // move the selection, skipping disabled items
  if (upPressed(true)) {
   if (--GameState.menuIndex < 0) {
    GameState.menuIndex = allLabels.length - 1;
   }
   while (!enabledFlags[GameState.menuIndex]) {
    if (--GameState.menuIndex < 0) {
     GameState.menuIndex = allLabels.length - 1;
    }
   }
  }
  if (downPressed(true)) {
   if (++GameState.menuIndex > allLabels.length - 1) {
    GameState.menuIndex = 0;
   }
   while (!enabledFlags[GameState.menuIndex]) {
    if (++GameState.menuIndex > allLabels.length - 1) {
     GameState.menuIndex = 0;
    }
   }
  }
  if (isKeyPressed(49184)) {
   clearKeys();
   switch (GameState.menuIndex) {
    case 0:
     ChapterState.openTreasure(true);
     return;
    case 1:
     clearKeys();
     GameState.screenId = 7;
     GameState.loadState = 0;
     setSuspended(false);
     playTrack(GameState.coins);
     startTimer(1);
     return;
    case 2:
     communityLink.open();
     return;
    case 3:
     GameState.soundOn = !GameState.soundOn;
     return;
    case 4:
     GameState.screenId = 11;
     helpSource = 3;
     return;
    case 5:
     GameState.screenId = 23;
     break;
    default:
     break;
   }
   return;
  }
  // Unlike the continue item, this path also calls resume() on every entry in resumables.
  if (isKeyPressed(65536)) {
   clearKeys();
   GameState.screenId = 7;
   GameState.loadState = 0;
   setSuspended(false);
   playTrack(GameState.coins);
   for (int index = 0; index < GameState.resumables.length; index++) {
    GameState.resumables[index].resume();
   }
  }
 }

 /**
  * Each call advances by 10%, so loading takes eleven calls. Steps 0, 20 and 80 do work, and 100
  * finishes and resets the counter.
  */
 private void runLoading() {
  GfxUtil.clear(GameState.graphics, 0);
  switch (loadProgress) {
   case 0: {
    // The menu images are released before System.gc so they can be reclaimed before new data
    // loads.
    freeResources();
    menuTitle = null;
    menuBackground = null;
    menuLogo = null;
    System.gc();
    Settings.clearData();
    Settings.loadData();
    break;
   }
   case 20:
    dialogImages = new Image[6];
    for (int index = 0; index < dialogImages.length; index++) {
     if (dialogImages[index] == null) {
      dialogImages[index] = ImageLoader.load(new StringBuffer("/UI/GameUI/Dalog/ui").append(index).append(".png").toString());
     }
    }
    break;
   case 80:
    SceneManager.init();
    break;
   case 100:
    loadProgress = 0;
    GameState.loadState = 1;
    onLoaded();
    return;
   default:
    break;
  }
  ResourceLoader.tick();
  TextRenderer.drawOutlined(GameState.graphics, new StringBuffer("装载中").append(loadProgress).append("%").toString(), -1, screenHeight - 30, 15597476, 6362880, 20);
  // The bar width is proportional, so 30% of 240 gives 72.
  int barWidth = screenWidth * loadProgress / 100;
  GameState.graphics.setColor(16711680);
  GameState.graphics.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
  GameState.graphics.setColor(16777215);
  GameState.graphics.drawLine(0, screenHeight - 1, barWidth, screenHeight - 1);
  loadProgress += 10;
 }

 /**
  * Finishing the highest unlocked level unlocks the next one and saves it at once.
  */
 private static void prepareSplash() {
  if (splashLevel == unlockedLevel) {
   unlockedLevel++;
   Settings.saveProgress();
  }
  setSuspended(true);
  // Only indices 1 to 4 are filled, so splashImages needs a length of at least 5.
  for (int index = 1; index <= 4; index++) {
   splashImages[index] = ImageLoader.load(new StringBuffer("/UI/splash").append(index).append(".png").toString());
  }
  GameState.splashStage = 5;
  GameState.menuIndex = 1;
 }

 /**
  * Builds the sorted id lists of HP and MP potions and their total counts. When findItems returns
  * null, the matching array stays null and its count is 0.
  */
 public static void refreshPotions() {
  hpPotions = null;
  if (null == null) {
   if ((hpPotions = Inventory.findItems(18, 1)) != null) {
    for (int index = 0; index < hpPotions.length; index++) {
     hpPotionCount = 0;
    }
    for (int index = 0; index < hpPotions.length; index++) {
     // The count is read before the entry is overwritten with its id, because countOf needs the
     // original entry.
     hpPotionCount += Inventory.countOf(hpPotions[index]);
     hpPotions[index] = Inventory.idOf(hpPotions[index]);
    }
    // This sorts ids in ascending order, so the lowest id is tried first when using a potion.
    for (int index = 1; index < hpPotions.length; index++) {
     for (int other = 0; other < index; other++) {
      if (hpPotions[other] > hpPotions[index]) {
       int swap = hpPotions[index];
       hpPotions[index] = hpPotions[other];
       hpPotions[other] = swap;
      }
     }
    }
   } else {
    hpPotionCount = 0;
   }
  }
  mpPotions = null;
  if (null == null) {
   if ((mpPotions = Inventory.findItems(19, 1)) != null) {
    for (int index = 0; index < mpPotions.length; index++) {
     mpPotionCount = 0;
    }
    for (int index = 0; index < mpPotions.length; index++) {
     mpPotionCount += Inventory.countOf(mpPotions[index]);
     mpPotions[index] = Inventory.idOf(mpPotions[index]);
    }
    for (int index = 1; index < mpPotions.length; index++) {
     for (int other = 0; other < index; other++) {
      if (mpPotions[other] > mpPotions[index]) {
       int swap = mpPotions[index];
       mpPotions[index] = mpPotions[other];
       mpPotions[other] = swap;
      }
     }
    }
    // The early return keeps the zeroing below for the case where no MP potion is found.
    return;
   }
   mpPotionCount = 0;
  }
 }

 // manual use on key press, otherwise auto-use when health falls below half
 private static boolean useHpPotion(boolean manual) {
  if (GameState.actors[0].action != 14 && GameState.actors[0].action != 41) {
   if (manual) {
    if (PlayerStats.getHp(0) < PlayerStats.getMaxHp(0)) {
     if (hpPotions != null) {
      for (int index = 0; index < hpPotions.length; index++) {
       if (Inventory.useItem(hpPotions[index]) != 1) {
        showMessage(new StringBuffer("使用").append(ItemInfo.nameOf(hpPotions[index])).toString(), 65322);
        refreshPotions();
        // 30 ticks must pass before drawPotions tries another automatic use.
        hpCooldown = 30;
        return true;
       }
       if (!hpEmptyWarned) {
        hpEmptyWarned = true;
        hpBlink = 8;
       }
      }
      return false;
     }
    } else if (manual) {
     showTip("生命已满", 1, 9);
    }
   } else if (PlayerStats.getHp(0) < PlayerStats.getMaxHp(0) / 2 && hpPotions != null) {
    int index = 0;
    while (true) {
     if (index >= hpPotions.length) {
      return false;
     }
     if (Inventory.useItem(hpPotions[index]) != 1) {
      break;
     }
     if (!hpEmptyWarned) {
      hpEmptyWarned = true;
      hpBlink = 8;
     }
     index++;
    }
    showMessage(new StringBuffer("使用").append(ItemInfo.nameOf(hpPotions[index])).toString(), 65322);
    hpPotions = null;
    if (null == null) {
     refreshPotions();
    }
    hpCooldown = 30;
    return true;
   }
   return false;
  }
  return false;
 }

 // manual use on key press, otherwise auto-use when energy falls below a third
 private static boolean useMpPotion(boolean manual) {
  if (manual) {
   if (PlayerStats.getMp(0) < PlayerStats.getMaxMp(0)) {
    if (mpPotions != null) {
     for (int index = 0; index < mpPotions.length; index++) {
      if (Inventory.useItem(mpPotions[index]) != 1) {
       showMessage(new StringBuffer("使用").append(ItemInfo.nameOf(mpPotions[index])).toString(), 65322);
       refreshPotions();
       mpCooldown = 30;
       return true;
      }
      if (!mpEmptyWarned) {
       mpEmptyWarned = true;
       mpBlink = 8;
      }
     }
     return false;
    }
   } else if (manual) {
    showTip("能量已满", 1, 9);
   }
  } else if (PlayerStats.getMp(0) < PlayerStats.getMaxMp(0) / 3 && mpPotions != null) {
   int index = 0;
   while (true) {
    if (index >= mpPotions.length) {
     return false;
    }
    if (Inventory.useItem(mpPotions[index]) != 1) {
     break;
    }
    if (!mpEmptyWarned) {
     mpEmptyWarned = true;
     mpBlink = 8;
    }
    index++;
   }
   showMessage(new StringBuffer("使用").append(ItemInfo.nameOf(mpPotions[index])).toString(), 65322);
   mpPotions = null;
   if (null == null) {
    refreshPotions();
   }
   mpCooldown = 30;
   return true;
  }
  return false;
 }

 /**
  * Runs automatic potion use once its cooldown expires, then draws both counters, then takes
  * manual use keys only during normal play.
  */
 private static void drawPotions() {
  if (hpCooldown <= 0) {
   if (hpPotionCount > 0) {
    useHpPotion(false);
   }
  } else if (--hpCooldown < 0) {
   hpCooldown = 0;
  }
  if (mpCooldown <= 0) {
   if (mpPotionCount > 0) {
    useMpPotion(false);
   }
  } else if (--mpCooldown < 0) {
   mpCooldown = 0;
  }
  GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
  // Odd blink values hide the counter, so a countdown from 8 makes it flash.
  if (hpBlink % 2 == 0) {
   GameState.graphics.setColor(0);
   TextUtil.drawString(GameState.graphics, new StringBuffer().append(hpPotionCount).toString(), 35, 61, 0);
   GameState.graphics.setColor(16175630);
   TextUtil.drawString(GameState.graphics, new StringBuffer().append(hpPotionCount).toString(), 35, 60, 0);
   // The icon sheet is treated as 13 columns by 2 rows. HP uses column 0 and MP uses column 1 of
   // the top row.
   ImageDrawer.drawRegion(GameState.graphics, potionIcons, 5, 55, 0, 0, potionIcons.getWidth() / 13, potionIcons.getHeight() / 2, 0);
  }
  if (mpBlink % 2 == 0) {
   GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
   GameState.graphics.setColor(0);
   TextUtil.drawString(GameState.graphics, new StringBuffer().append(mpPotionCount).toString(), 35, 86, 0);
   GameState.graphics.setColor(16175630);
   TextUtil.drawString(GameState.graphics, new StringBuffer().append(mpPotionCount).toString(), 35, 85, 0);
   ImageDrawer.drawRegion(GameState.graphics, potionIcons, 5, 80, potionIcons.getWidth() / 13, 0, potionIcons.getWidth() / 13, potionIcons.getHeight() / 2, 0);
  }
  // While the count is zero, the blink restarts at 8 each time it runs out, so it keeps flashing.
  // Blinking only starts after a failed use. Any stock clears it.
  if (hpPotionCount <= 0) {
   if (hpBlink > 0 && --hpBlink <= 0) {
    hpEmptyWarned = false;
    hpBlink = 8;
   }
  } else {
   hpBlink = 0;
  }
  if (mpPotionCount <= 0) {
   if (mpBlink > 0 && --mpBlink <= 0) {
    mpEmptyWarned = false;
    mpBlink = 8;
   }
  } else {
   mpBlink = 0;
  }
  if (!GameState.inputLocked && !overlayOpen && !GameState.busy && GameState.screenId == 7) {
   if (isKeyPressed(262144)) {
    useHpPotion(true);
    return;
   }
   if (isKeyPressed(524288)) {
    useMpPotion(true);
   }
  }
 }

 private static void drawLetterbox() {
  if (!letterboxDone || letterboxFull) {
   GameState.graphics.setClip(-20, 0, screenWidth + 40, screenHeight);
   GameState.graphics.setColor(0);
   if (letterboxFull) {
    GameState.graphics.fillRect(-20, 0, screenWidth + 40, letterboxOffset);
    GameState.graphics.fillRect(-20, screenHeight - letterboxOffset, screenWidth + 40, letterboxOffset);
   } else {
    GameState.graphics.fillRect(-20, 0, screenWidth + 20, letterboxHeight - letterboxOffset);
    GameState.graphics.fillRect(-20, screenHeight - (letterboxHeight - letterboxOffset), screenWidth + 40, letterboxHeight - letterboxOffset);
   }
   // The offset grows by 5 per frame and is clamped to letterboxHeight. In the non-full mode, the
   // bars are letterboxHeight - offset tall and shrink to nothing.
   if (!letterboxDone && (letterboxOffset += 5) > letterboxHeight) {
    letterboxDone = true;
    letterboxOffset = letterboxHeight;
   }
  }
 }

 public static void showNotice(String text) {
  noticeVisible = true;
  textRenderer.setActive(true);
  noticeText = text;
 }

 public static void hideNotice() {
  noticeVisible = false;
  noticeTimer = 0;
  textRenderer.setActive(true);
  noticeText = null;
 }

 public static void hideHint() {
  hintVisible = false;
  textRenderer.setActive(true);
  hintText = null;
 }

 private void drawGameHud() {
  // While a scene is active or the game is busy, no HUD is drawn and potions are not auto-used
  // either.
  if (SceneManager.active) {
   return;
  }
  if (GameState.busy) {
   return;
  }
  if (!GameState.inputLocked && !overlayOpen && !GameState.busy && GameState.screenId == 7) {
   if (isKeyPressed(65536)) {
    pauseTimer = 0;
    pauseRequested = true;
    openPauseMenu(0);
   } else if (isKeyPressed(32768)) {
    // The treasure screen opens only for reward types 1 to 4.
    switch (GameState.rewardType) {
     case 1:
     case 2:
     case 3:
     case 4: {
      SoundPlayer.play(3);
      ChapterState.openTreasure(true);
      break;
     }
     default:
      break;
    }
   }
  }
  Actor player = GameState.actors[0];
  // progress bar above the player
  if (Settings.progress != 0) {
   int barX = (player.getX() >> 8) - GameState.cameraX + 5;
   int barY = (player.getY() >> 8) - GameState.cameraY;
   ImageDrawer.fillRect(GameState.graphics, barX - 15, barY + 4, 30, 7, 0);
   ImageDrawer.fillRect(GameState.graphics, barX - 15 + 1, barY + 4 + 1, 28, 5, 9276813);
   ImageDrawer.fillRect(GameState.graphics, barX - 15 + 1, barY + 4 + 1, 28 * Settings.progress / Settings.progressMax, 5, 3275785);
  }
  drawMenuButton(pauseRequested);
  drawLeftPanel(0, 5);
  drawRightPanel(screenWidth, 0);
  drawPotions();
  drawEffects();
  drawOverlay();
  drawControls();
 }

}
