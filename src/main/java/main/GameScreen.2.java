package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.GameInfo;
import unnamed.GfxUtil;
import unnamed.ImageDrawer;
import unnamed.ImageLoader;
import unnamed.ItemData;
import unnamed.ItemTable;
import unnamed.Keys;
import unnamed.MusicPlayer;
import unnamed.Resources;
import unnamed.TextRenderer;
import unnamed.TextUtil;
import unnamed.TouchWheel;

public final class GameScreen extends GameState {
   public static boolean[] flags;
   public static int screenWidth;
   public static int screenHeight;
   private static ScoreUploadScreen menuHandler;
   public static HudPanel currentView;
   public static MusicPlayer soundPlayer;
   public static DialogPanel config;
   public static DialogBox dialog;
   public static TextRenderer menu;
   static int frameCounter;
   private static int difficulty2;
   public static int difficultyLevel;
   public static Image[] dialogImages;
   private static int cooldown;
   private static int attackPower;
   public static int activePanel;
   private static int currentItemIndex;
   private static String[] attributeNames;
   private static TextRenderer choiceBox;
   private static int listCursor;
   private static int mapRow;
   public static BattleScreen itemList;
   private static int[] itemOffsets;
   private static int[][] gameMenuIcons;
   private static int[][] effectTable;
   private static Image[] buttonImages;
   static int selectedSlot;
   private static boolean dialogOpen;
   private static byte nextScene;
   public static boolean confirmPending;
   public static String confirmText;
   public static int keyState;

   private static void drawItemInfo(boolean detailed, int itemId, int x, int y, int width, int height, int style) {
      String text;
      if(itemId >= 0) {
         if(detailed) {
            short kind = ItemTable.typeOf(itemId);
            text = ItemData.describe(kind, itemId, 1, true, false);
         } else {
            StringBuffer buffer = new StringBuffer();
            buffer.append(ItemData.textPrefix(0)).append(ItemData.itemName(itemId)).append("：^\n");
            // the level line turns red while the player is below the required level
            if(GameInfo.playerStats[0] < ItemData.requirements(itemId)[0]) {
               buffer.append("0xff0000");
            }
            buffer.append("使用等级:").append(ItemData.requirements(itemId)[0]).append("^");
            buffer.append("\n");
            if(ItemData.price(itemId) > 0) {
               buffer.append("单价:").append(ItemData.price(itemId));
            }
            text = buffer.toString();
         }
      } else {
         text = activePanel == 0 ? "选择需要镶嵌的装备：" + attributeNames[currentItemIndex] : "无信息";
      }

      ImageDrawer.drawFrame(GameState.graphics, x, y, width, height, style);
      int[] insets = ImageDrawer.frameInsets(width, height, style);
      TextRenderer box = activePanel == 0 ? choiceBox : menu;
      box.drawTextBox(GameState.graphics, text, 16777215, x + insets[0], y + insets[1], width, height);
      if(!box.isBusy() && box.isScrollable() && Keys.isKeyPressed(13) && !box.isLocked()) {
         box.reset(false);
      }
   }

   /**
    * Entries are indexed 0–6 in labels, and attackPower holds that full index, not a position in
    * the shown list. Only entries 4–6 start visible, and the checks below can only hide entries,
    * so entries 4–6 are always selectable.
    */
   private static void updateMainMenu() {
      drawButtonPrompt(4, "确定", "返回", true);
      int width = screenWidth;
      int areaHeight = screenHeight - 18;
      String[] labels = new String[]{"开启宝箱", "继续游戏", "QQ社区", "积分上传", "声音", "游戏帮助", "返回主菜单"};
      labels[4] = GameState.gameOver ? "声音：开" : "声音：关";
      boolean[] visible = new boolean[7];
      visible[4] = true;
      visible[5] = true;
      visible[6] = true;
      switch(GameState.platform) {
      case 2:
         // A cursor left on entries 0–2 is moved to entry 4 on platform 2 and to entry 1 on any
         // other platform.
         if(attackPower == 0 || attackPower == 1 || attackPower == 2) {
            attackPower = 4;
         }
         break;
      default:
         if(attackPower == 0 || attackPower == 1 || attackPower == 2) {
            attackPower = 1;
         }

         visible[2] = false;
      }

      if(!ScoreUploadScreen.enabled) {
         visible[2] = false;
         visible[3] = false;
      }

      if(!GameState.pendingNetwork) {
         visible[0] = false;
      }

      int visibleCount = 0;

      for(int i = 0; i < visible.length; ++i) {
         if(visible[i]) {
            ++visibleCount;
         }
      }

      String[] shown = new String[visibleCount];
      int next = 0;

      for(int i = 0; i < labels.length; ++i) {
         if(visible[i]) {
            shown[next] = labels[i];
            ++next;
         }
      }

      // cursor position among the visible entries only
      int cursor = attackPower;
      for(int i = 0; i < attackPower; ++i) {
         if(!visible[i]) {
            --cursor;
         }
      }

      // Offsets are sized once from the visible count; resetMenuAnim clears them so the next call
      // sizes them again.
      if(itemOffsets == null) {
         itemOffsets = new int[shown.length];

         for(int i = 0; i < itemOffsets.length; ++i) {
            itemOffsets[i] = 120;
         }
      }

      TextUtil.lineHeight();

      for(int i = 0; i < shown.length; ++i) {
         if(cursor == i) {
            // The highlighted row grows toward 150 and the others shrink back to 120, in steps of
            // 5, so a full swing takes 6 frames.
            if(itemOffsets[i] < 150) {
               itemOffsets[i] = itemOffsets[i] + 5;
            }
         } else if(itemOffsets[i] > 120) {
            itemOffsets[i] = itemOffsets[i] - 5;
         }

         // Rows are spread evenly over areaHeight. Example: screenHeight 320 gives areaHeight 302;
         // with 3 rows the step is 302/4 = 75, so the rows sit at y 77, 152 and 227.
         ImageDrawer.drawImageTransformed(GameState.graphics, Resources.menuImages[11], screenWidth / 2 - Resources.menuImages[11].getWidth() + 10, 0 + areaHeight / (shown.length + 1) * (i + 1) + 2, 1, 3);
         ImageDrawer.drawImage(GameState.graphics, Resources.menuImages[11], screenWidth / 2 + Resources.menuImages[11].getWidth() - 10, 0 + areaHeight / (shown.length + 1) * (i + 1) + 2, 3);
         ImageDrawer.drawImage(GameState.graphics, cursor == i?Resources.menuImages[13]:Resources.menuImages[12], screenWidth / 2, 0 + areaHeight / (shown.length + 1) * (i + 1) + 2, 3);
         GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
         ImageDrawer.drawOutlinedString(GameState.graphics, shown[i], screenWidth / 2 - 1, 0 + areaHeight / (shown.length + 1) * (i + 1) - 9, 16777215, cursor == i?16449536:15530752, 0, 4, 17);
      }

      int touchCount = 0;

      for(int i = 0; i < visible.length; ++i) {
         if(visible[i]) {
            ++touchCount;
         }
      }

      int[] slots = new int[touchCount];
      next = 0;

      for(int i = 0; i < visible.length; ++i) {
         if(visible[i]) {
            slots[next] = i;
            ++next;
         }
      }

      for(int i = 0; i < touchCount; ++i) {
         // Touch boxes are 190 wide and centred. They start at y 68 and step by the image height
         // plus 46, so they follow their own layout, not the drawn rows. Tapping the selected
         // entry runs it; tapping another entry only moves the cursor there.
         if(TouchWheel.isPointerInside((width - 190) / 2, 68 + i * (Resources.menuImages[13].getHeight() + 46), 190, Resources.menuImages[13].getHeight())) {
            if(attackPower == slots[i]) {
               GameState.rankingRequested = false;
               // This switch must stay in step with the key-confirm switch below.
               switch(attackPower) {
               case 0:
                  ChapterState.setDialogOpen(true);
                  break;
               case 1:
                  resetMenuAnim();
                  clearMenuState();
                  resumeGame();
                  GameState.screenId = 7;
                  GameState.playerLives = 0;
                  setMusicTrack(1);
                  break;
               case 2:
                  GameState.rankingRequested = true;
                  menuHandler.requestRankings();
                  break;
               case 3:
                  ScoreUploadScreen.show();
                  break;
               case 4:
                  GameState.gameOver = !GameState.gameOver;
                  setMusicTrack(1);
                  break;
               case 5:
                  GameState.screenId = 11;
                  nextScene = 3;
                  break;
               case 6:
                  GameState.screenId = 23;
               }
            } else {
               attackPower = slots[i];
            }
         }
      }

      // The down key moves to the previous index and wraps past the hidden entries. The loop ends
      // because entries 4–6 are always visible.
      if(isDownHeld(true)) {
         if(--attackPower < 0) {
            attackPower = labels.length - 1;
         }

         while(!visible[attackPower]) {
            if(--attackPower < 0) {
               attackPower = labels.length - 1;
            }
         }
      }

      if(isUpHeld(true)) {
         if(++attackPower > labels.length - 1) {
            attackPower = 0;
         }

         while(!visible[attackPower]) {
            if(++attackPower > labels.length - 1) {
               attackPower = 0;
            }
         }
      }

      touchCount = 0;

      for(int i = 0; i < visible.length; ++i) {
         if(visible[i]) {
            ++touchCount;
         }
      }

      slots = new int[touchCount];
      next = 0;

      for(int i = 0; i < visible.length; ++i) {
         if(visible[i]) {
            slots[next] = i;
            ++next;
         }
      }

      TextUtil.lineHeight();
      // 49184 is the same mask that picks an entry in updateListMenu and the save menu; 65536
      // leaves the menu.
      if(isActionHeld(49184)) {
         GameState.rankingRequested = false;
         switch(attackPower) {
         case 0:
            ChapterState.setDialogOpen(true);
            return;
         case 1:
            resetMenuAnim();
            clearMenuState();
            resumeGame();
            GameState.screenId = 7;
            GameState.playerLives = 0;
            setMusicTrack(1);
            return;
         case 2:
            GameState.rankingRequested = true;
            menuHandler.requestRankings();
            return;
         case 3:
            ScoreUploadScreen.show();
            return;
         case 4:
            GameState.gameOver = !GameState.gameOver;
            setMusicTrack(1);
            return;
         case 5:
            GameState.screenId = 11;
            nextScene = 3;
            return;
         case 6:
            GameState.screenId = 23;
         }
      } else if(isActionHeld(65536)) {
         setMode(0);
      }

   }

   /**
    * Returns -1 while nothing is chosen, the row index on confirm, and -2 on cancel. Both of the
    * last two reset the cursor and the opening animation for the next list.
    */
   public static int updateListMenu(String[] items, int x, int y) {
      // Shifts the box left when a two-glyph-wide box plus margins would run past the right edge.
      if(x + (TextUtil.stringWidth("我我") + 10) + 20 > screenWidth) {
         x -= TextUtil.stringWidth("我我") + 10 + 20;
      }

      // Moves the list up by its full height when the rows would run past the bottom.
      if(y + items.length * (TextUtil.lineHeight() + 6) > screenHeight) {
         y -= items.length * (TextUtil.lineHeight() + 6);
      }

      // Example: a line height of 16 gives rowHeight 22, so mapRow goes 10, 20, 22 over three
      // frames.
      int rowHeight = TextUtil.lineHeight() + 6;
      // rows slide open until they reach the full line height
      if(mapRow < rowHeight && (mapRow = mapRow + 10) > rowHeight) {
         mapRow = rowHeight;
      }

      for(int i = 0; i < items.length; ++i) {
         Graphics graphics = GameState.graphics;
         drawPanelBox(graphics, items[i], x, y + i * mapRow, -1, -1, i == listCursor?1248335:5638917, i == listCursor?3811964:8729122, i == listCursor?8154790:11302761);
      }

      // Masks 1028 and 2304 move the cursor up and down, wrapping at both ends.
      if(isActionHeld(1028)) {
         --listCursor;
         if(listCursor < 0) {
            listCursor = items.length - 1;
         }

         return -1;
      } else if(isActionHeld(2304)) {
         ++listCursor;
         if(listCursor >= items.length) {
            listCursor = 0;
         }

         return -1;
      } else if(isActionHeld(49184)) {
         int chosen = listCursor;
         listCursor = 0;
         mapRow = 0;
         return chosen;
      } else if(isActionHeld(65536)) {
         listCursor = 0;
         mapRow = 0;
         return -2;
      } else {
         return -1;
      }
   }

   public static void resetMenuAnim() {
      itemOffsets = null;
      Resources.menuCache = null;
   }

   /**
    * Icons load only once; a negative id leaves its slot null. The result is true either way.
    */
   private static boolean loadMenuIcons(int unused) {
      if(buttonImages == null) {
         buttonImages = new Image[gameMenuIcons[6].length + effectTable.length];

         for(int i = 0; i < gameMenuIcons[6].length; ++i) {
            if(gameMenuIcons[6][i] >= 0) {
               buttonImages[i] = ImageLoader.loadImage(new StringBuffer("/UI/GameMenuUI/ui").append(gameMenuIcons[6][i]).append(".png").toString());
            }
         }

         for(int i = 0; i < effectTable[6].length; ++i) {
            if(effectTable[6][i] >= 0) {
               buttonImages[i + gameMenuIcons[6].length] = ImageLoader.loadImage(new StringBuffer("/UI/GameUI/ui").append(effectTable[6][i]).append(".png").toString());
            }
         }

         return true;
      } else {
         return true;
      }
   }

   /**
    * frameCounter drives this screen. 0 is the slot list, 1 the store/load choice, 2 the load
    * confirm, 3 the delete confirm, 4 the overwrite confirm, 5 the load/delete choice, 6 the
    * new-game confirm, 7 the save-to-empty confirm and 8 the difficulty choice. dialogOpen picks
    * the load path (5/6) over the save path (1/7).
    */
   private void drawSaveMenu() {
      GfxUtil.clearScreen(GameState.graphics, 0);
      drawSplashBackground();
      TextRenderer.drawSoftKeys(GameState.graphics, "确定", "返回");
      int boxHeight = screenHeight / 4 - 10;
      int left = screenWidth - 176 - 35;

      for(int slot = 0; slot < 3; ++slot) {
         // Minutes are padded to two digits, so 1 hour 5 minutes shows as "1:05".
         String[] lines = new String[]{Settings.slotLevels[slot][0] + "级", "战斗评分" + Settings.slotScores[slot], Settings.playHours[slot] + ":" + (Settings.playMinutes[slot] < 10?"0":"") + Settings.playMinutes[slot]};
         GameState.graphics.setColor(0);
         ImageDrawer.drawImageBox(GameState.graphics, selectedSlot == slot?dialogImages[4]:dialogImages[5], left, screenHeight / 4 / 2 + slot * screenHeight / 4, 176, boxHeight, 0);
         String[] classNames = new String[]{"圣力驱魔使", "灵能除妖师", "风暴阴阳师"};
         String emptyText = "无存档记录";
         if(selectedSlot == slot) {
            if(Settings.slotUsed[slot]) {
               for(int line = 0; line < lines.length; ++line) {
                  // A line is drawn only if it fits in the box, so short screens show fewer lines.
                  if(boxHeight > 2 + TextUtil.fontHeight() * (line + 1)) {
                     TextRenderer.drawText(GameState.graphics, lines[line], left + 10, screenHeight / 4 / 2 + 2 + slot * screenHeight / 4 + TextUtil.fontHeight() * line + 10, 15597476, 7553536, 0);
                  }
               }
            } else {
               // Centres the text by glyph count. Example: with 5 glyphs of width 12, the offset
               // is (176 - 60) / 2 = 58.
               TextRenderer.drawText(GameState.graphics, emptyText, left + (176 - emptyText.length() * TextUtil.charWidth()) / 2, screenHeight / 4 / 2 + (boxHeight - TextUtil.fontHeight() >> 1) + slot * screenHeight / 4, 15597476, 7553536, 0);
            }
         } else if(Settings.slotUsed[slot]) {
            for(int line = 0; line < lines.length; ++line) {
               if(boxHeight > 2 + TextUtil.fontHeight() * (line + 1)) {
                  TextRenderer.drawText(GameState.graphics, lines[line], left + 10, screenHeight / 4 / 2 + 2 + slot * screenHeight / 4 + TextUtil.fontHeight() * line + 10, 12369084, 0, 0);
               }
            }
         } else {
            TextRenderer.drawText(GameState.graphics, emptyText, left + (176 - emptyText.length() * TextUtil.charWidth()) / 2, screenHeight / 4 / 2 + (boxHeight - TextUtil.fontHeight() >> 1) + slot * screenHeight / 4, 12369084, 0, 0);
         }
      }

      TextRenderer.drawSoftKeys(GameState.graphics, "确定", "返回");
      int choice;
      switch(frameCounter) {
      case 0:
         for(int slot = 0; slot < 3; ++slot) {
            // Tapping the selected slot acts like the confirm key; tapping another slot only
            // selects it.
            if(TouchWheel.isPointerInside(left, screenHeight / 4 / 2 + slot * screenHeight / 4, 176, boxHeight)) {
               if(selectedSlot == slot) {
                  if(Settings.slotUsed[selectedSlot]) {
                     menu.reset(false);
                     if(dialogOpen) {
                        frameCounter = 5;
                     } else {
                        frameCounter = 1;
                     }
                  } else if(dialogOpen) {
                     frameCounter = 6;
                  } else {
                     frameCounter = 7;
                  }
               } else {
                  selectedSlot = slot;
               }
               break;
            }
         }

         if(isActionHeld(49184)) {
            if(Settings.slotUsed[selectedSlot]) {
               menu.reset(false);
               if(dialogOpen) {
                  frameCounter = 5;
               } else {
                  frameCounter = 1;
               }
            } else if(dialogOpen) {
               frameCounter = 6;
            } else {
               frameCounter = 7;
            }
         } else if(isActionHeld(65536)) {
            // Back on screen 18 with dialogOpen set returns to screen 5. Every path clears
            // dialogOpen.
            if(GameState.screenId == 18) {
               if(dialogOpen) {
                  GameState.screenId = 5;
               } else {
                  menu.reset(false);
                  cooldown = 0;
               }
            } else {
               cooldown = 0;
            }

            dialogOpen = false;
         }

         // Slot selection wraps within 0–2.
         if(isActionHeld(5140)) {
            if(--selectedSlot < 0) {
               selectedSlot = 2;
            }
         } else if(isActionHeld(10560)) {
            if(++selectedSlot > 2) {
               selectedSlot = 0;
            }
         }
         break;
      case 1:
         choice = dialog.showYesNoDialog("存储", "读取");
         // Choice 2 is the second label and leads to the load confirm; choice 1 leads to the
         // overwrite confirm.
         if(choice == 2) {
            menu.reset(false);
            frameCounter = 2;
         } else if(choice == 1) {
            menu.reset(false);
            frameCounter = 4;
         }

         // In every dialog state, the back key returns to the slot list.
         if(isActionHeld(65536)) {
            menu.reset(false);
            frameCounter = 0;
         }
         break;
      case 2:
         choice = dialog.showTitledDialog("读取此存档记录？", "确定", "取消");
         if(choice == 1) {
            if(GameState.screenId == 17) {
               cooldown = 0;
            }

            // The reset runs before loadSlot, so the loaded data is not overwritten by the reset.
            resetGame(false);
            Settings.loadSlot(selectedSlot);
            menu.reset(false);
            GameState.screenId = 2;
            frameCounter = 0;
            dialogOpen = false;
         } else if(choice == 2) {
            frameCounter = 0;
            menu.reset(false);
         }

         if(isActionHeld(65536)) {
            menu.reset(false);
            frameCounter = 0;
         }
         break;
      case 3:
         choice = dialog.showTitledDialog("删除此存档记录？", "确定", "取消");
         if(choice == 1) {
            try {
               // The store name is recordStoreName followed by the slot index. A failed delete is
               // ignored, and the slot is still marked empty.
               RecordStore.deleteRecordStore(new StringBuffer(String.valueOf(Settings.recordStoreName)).append(selectedSlot).toString());
            } catch (RecordStoreException ignored) {
            }

            Settings.slotUsed[selectedSlot] = false;
            menu.reset(false);
            frameCounter = 0;
         } else if(choice == 2) {
            frameCounter = 0;
            menu.reset(false);
         }

         if(isActionHeld(65536)) {
            menu.reset(false);
            frameCounter = 0;
         }
         break;
      case 4:
         choice = dialog.showTitledDialog("覆盖此存档记录？", "确定", "取消");
         if(choice == 1) {
            menu.reset(false);
            Settings.saveSlot(selectedSlot);
            frameCounter = 0;
         } else if(choice == 2) {
            frameCounter = 0;
            menu.reset(false);
         }

         if(isActionHeld(65536)) {
            menu.reset(false);
            frameCounter = 0;
         }
         break;
      case 5:
         choice = dialog.showYesNoDialog("读取", "删除");
         if(choice == 1) {
            menu.reset(false);
            frameCounter = 2;
         } else if(choice == 2) {
            menu.reset(false);
            frameCounter = 3;
         }

         if(isActionHeld(65536)) {
            menu.reset(false);
            frameCounter = 0;
         }
         break;
      case 6:
         choice = dialog.showTitledDialog("开始新的游戏？", "确定", "取消");
         if(choice == 1) {
            menu.reset(true);
            enterStage();
            GfxUtil.reset();
         } else if(choice == 2) {
            frameCounter = 0;
            menu.reset(false);
         }

         if(isActionHeld(65536)) {
            menu.reset(false);
            frameCounter = 0;
         }
         break;
      case 7:
         choice = dialog.showTitledDialog("保存游戏记录？", "确定", "取消");
         if(choice == 1) {
            menu.reset(false);
            Settings.saveSlot(selectedSlot);
            frameCounter = 0;
         } else if(choice == 2) {
            frameCounter = 0;
            menu.reset(false);
         }

         if(isActionHeld(65536)) {
            menu.reset(false);
            frameCounter = 0;
         }
         break;
      case 8:
         // The current difficultyLevel is passed in as the preselected option. difficulty2 becomes
         // 0–2 from choices 1–3, and any other result leaves it unchanged.
         choice = dialog.showThreeOptionDialog("难度选择", "普通", "地狱", "天尊", difficultyLevel);
         if(choice == 1) {
            difficulty2 = choice - 1;
            enterStage();
         } else if(choice == 2) {
            difficulty2 = choice - 1;
            enterStage();
         } else if(choice == 3) {
            difficulty2 = choice - 1;
            enterStage();
         }

         if(isActionHeld(65536)) {
            menu.reset(false);
            frameCounter = 0;
         }
      }

   }
}
