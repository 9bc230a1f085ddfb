/*
 * Holds static state for a three-option modal menu and a set of numbered chapter effects. Each
 * updateChapter call does one of two things. With the dialog open, it draws and drives the menu,
 * and a confirmed option calls startChapter with the cursor plus two. On screen 7, it keeps HP and
 * MP full while the respawn and refill flags hold, and with networking on it starts chapter 1 the
 * first time the player dies in an uncleared stage. startChapter records the chapter,
 * onChapterStart applies that chapter's effect and onChapterStop ends it, and all three read the
 * shared chapter field.
 */
package main;

import unnamed.GameInfo;
import unnamed.ImageDrawer;
import unnamed.Resources;
import unnamed.SkillData;
import unnamed.SoundPlayer;
import unnamed.TextUtil;
import unnamed.TouchWheel;

public final class ChapterState {
   /**
    * Index into the six-entry tables of getIntro, getNote and startChapter, so only 0 to 5 reach
    * them without an ArrayIndexOutOfBoundsException.
    */
   static int chapter = 0;
   static int menuCursor = 0;
   static int spareCounter = 0;
   /**
    * Counts down by one on each updateChapter call made on screen 7; onChapterStart sets it to 100
    * for chapter 1.
    */
   private static int respawnTimer = 0;
   static boolean respawnPending = false;
   static boolean refillPending = false;
   static boolean flagSet = false;
   public static int unlockLevel = 0;
   public static int unlockStage = 0;
   public static boolean active = true;
   private static boolean dialogOpen = false;
   static int[] slotLevels = new int[]{1, -1, -1, -1, -1, -1};
   static int viewX = 0;
   static int viewY = 0;
   static int viewW = 0;
   static int viewH = 0;

   /**
    * Builds a six-entry table on every call and indexes it by the current chapter.
    */
   public static String getIntro() {
      return new String[]{"爽快的打击感、新颖的装备强化和宝石镶嵌功能、炫丽的技能和丰富的关卡，相信绝对不会让你失望！", "神之守护，原地复活且本关无敌！", "获得战神的血凝石（加200攻击力）、伊甸园的生命石（加2000血）和虚无的混沌石（加50暴击）！", "富可敌国，立刻获得20000金币！", "最强的补给后防，立刻获得50个血药、50个魔药！", "超值大礼包,赠送魔种、魔教徽记各50个！附魔强化后杀怪再无压力！"}[chapter];
   }

   public static String getNote() {
      return new String[]{"手持冰炎之剑，体验电光火石般的防守反击！附魔、炼金等多项功能打造百种以上不同武器，超巨型头目刺激紧张，超值购买全部关卡。", "", "", "", "", ""}[chapter];
   }

   public static void setDialogOpen(boolean open) {
      dialogOpen = open;
   }

   public static boolean isDialogOpen() {
      return dialogOpen;
   }

   public static void startChapter(int newChapter) {
      if(active) {
         chapter = newChapter;
         // Maps the chapter to a HUD level, so several chapters share one level: chapter 3 gives
         // level 3, while chapters 4 and 5 both give 2. When active is false, neither the chapter
         // nor the level changes.
         int[] levels = new int[]{0, 1, 2, 3, 2, 2};
         HudPanel.setLevel(levels[newChapter]);
      }
   }

   public static boolean updateChapter() {
      if(!active) {
         return false;
      } else {
         // Because active is true on this branch, the flag simply copies Settings.networkEnabled.
         GameState.pendingNetwork = Settings.networkEnabled?active:false;
         if(dialogOpen) {
            // The dialog draws the pause-menu buttons, which leaving the menu releases.
            Resources.load(3);
            // Rows are spaced by height/(n+1). With the 360-pixel height set by GameCanvas2,
            // height is 342, the step 342/4 is 85, and the rows sit at y 87, 172 and 257.
            int width = GameCanvas.screenWidth;
            int height = GameCanvas.screenHeight - 18;
            GameCanvas.drawButtonPrompt(6, "确定", "返回", true);
            String[] options = new String[]{"逆天宝石", "购买金钱", "药物大礼包"};
            TextUtil.getFont();

            for(int i = 0; i < options.length; ++i) {
               ImageDrawer.drawTransformed(GameState.graphics, Resources.images[11], (GameCanvas.screenWidth / 2 - Resources.images[11].getWidth()) + 10, 0 + height / (options.length + 1) * (i + 1) + 2, 1, 3);
               ImageDrawer.drawImage(GameState.graphics, Resources.images[11], (GameCanvas.screenWidth / 2 + Resources.images[11].getWidth()) - 10, 0 + height / (options.length + 1) * (i + 1) + 2, 3);
               ImageDrawer.drawImage(GameState.graphics, menuCursor == i?Resources.images[13]:Resources.images[12], GameCanvas.screenWidth / 2, 0 + height / (options.length + 1) * (i + 1) + 2, 3);
               GameState.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               ImageDrawer.drawText(GameState.graphics, options[i], GameCanvas.screenWidth / 2 - 1, 0 + height / (options.length + 1) * (i + 1) - 9, 16777215, menuCursor == i?16449536:15530752, 0, 4, 17);
            }

            for(int i = 0; i < options.length; ++i) {
               // Tap regions are 160 wide and centred, x = (640-160)>>1 = 240 on a 640 screen. A
               // tap on a row other than the cursor only moves the cursor, while a tap on the
               // cursor row confirms it, so row 1 starts chapter 3.
               if(TouchWheel.consumePendingTap(width - 160 >> 1, 70 + i * (Resources.images[12].getHeight() + 45), 160, Resources.images[12].getHeight())) {
                  if(menuCursor == i) {
                     SoundPlayer.play(1);
                     startChapter(menuCursor + 2);
                  } else {
                     menuCursor = i;
                  }
               }
            }

            // The mask checks are exclusive, so only one key action is handled per call. This one
            // clears the menu state, drops the loaded images and sounds and gives input back to
            // the touch wheel.
            if(GameCanvas.isActionHeld(65536)) {
               GameCanvas.resetMenuAnim();
               GameCanvas.textBox.reset(false);
               menuCursor = 0;
               Resources.images = null;
               Resources.sounds = null;
               TouchWheel.active = true;
               boolean selected = false;
               dialogOpen = false;
            } else if(GameCanvas.isActionHeld(49184)) {
               SoundPlayer.play(1);
               startChapter(menuCursor + 2);
            } else if(GameCanvas.isActionHeld(5140)) {
               if(--menuCursor < 0) {
                  menuCursor = options.length - 1;
               }
            } else if(GameCanvas.isActionHeld(10560) && ++menuCursor > options.length - 1) {
               menuCursor = 0;
            }

            return true;
         } else if(GameState.screenId == 7) {
            // While the timer runs or respawnPending is set, HP is restored to its maximum on each
            // call. The clamp keeps the timer at 0 rather than letting it go negative.
            if(respawnTimer > 0 || respawnPending) {
               --respawnTimer;
               if(respawnTimer < 0) {
                  respawnTimer = 0;
               }

               if(SkillData.getHp(0) < SkillData.getMaxHp(0)) {
                  SkillData.setHp(0, SkillData.getMaxHp(0));
               }
            }

            if(refillPending && SkillData.getMp(0) < SkillData.getMaxMp(0)) {
               SkillData.setMp(0, SkillData.getMaxMp(0));
            }

            // Without networking, a dead player only gets an on-screen message; with it, the
            // revive path below runs instead.
            if(!Settings.networkEnabled) {
               if(SkillData.getHp(0) <= 0) {
                  GameCanvas.statusText = "加油,你一定能战胜他！！！";
                  GameCanvas.messageVisible = true;
               }
            } else if(!Stage.cleared) {
               // The revive is offered once per scene, on the first frame the player is dead.
               if(SkillData.getHp(0) <= 0) {
                  SoundPlayer.play(1);
                  startChapter(1);
                  Stage.cleared = true;
                  return true;
               }
            }
         }

         // Returns true only when the menu was handled or the revive was started.
         return false;
      }
   }

   public static void onChapterStart() {
      switch(chapter) {
      case 0:
         Settings.networkEnabled = true;
         // The view fields are read only here and are passed straight to MapLoader.
         MapLoader.load(viewX, viewY, viewW, viewH);
         break;
      case 1:
         // Resets sprite 0's action and opens a 100-call window in which updateChapter keeps HP
         // full, then refills HP and MP at once.
         BossState boss = GameState.sprites[0];
         boss.setAction(0, 0);
         respawnTimer = 100;
         respawnPending = true;
         SkillData.setHp(0, SkillData.getMaxHp(0));
         SkillData.setMp(0, SkillData.getMaxMp(0));
         break;
      case 2:
         // Adds one each of items 62, 63 and 64, then applies the selected slot; cases 4 and 5 add
         // 50 of two items each in the same way.
         GameInfo.addItem(62, 1, 0, 1);
         GameInfo.addItem(63, 1, 0, 1);
         GameInfo.addItem(64, 1, 0, 1);
         GameInfo.applySlot(GameCanvas.selectedSlot);
         GameCanvas.clearGemList();
         break;
      case 3:
         GameInfo.addGold(20000);
         // The slot is saved right after the gold is added, so the new total is stored with it.
         Settings.saveSlot(GameCanvas.selectedSlot);
         break;
      case 4:
         GameInfo.addItem(3, 1, 0, 50);
         GameInfo.addItem(4, 1, 0, 50);
         GameInfo.applySlot(GameCanvas.selectedSlot);
         break;
      case 5:
         GameInfo.addItem(49, 1, 0, 50);
         GameInfo.addItem(51, 1, 0, 50);
         GameCanvas.findItemIndex();
         GameInfo.applySlot(GameCanvas.selectedSlot);
         break;
      case 6:
         // startChapter cannot set chapter 6, because its level table ends at index 5.
         unlockLevel = 1;
         unlockStage = 1;
         flagSet = true;
      }

   }

   public static void onChapterStop() {
      // The text box is reset for every chapter, including chapter 0, which then returns without
      // further work.
      GameCanvas.textBox.reset(false);
      switch(chapter) {
      case 0:
         return;
      case 1:
         // Marks the stage cleared, the same flag that stops updateChapter from offering another
         // revive, then opens the extra screen.
         Stage.cleared = true;
         GameCanvas.openExtraScreen();
         break;
      default:
         break;
      }
   }
}
